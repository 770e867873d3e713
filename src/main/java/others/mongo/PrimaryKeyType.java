/*
 * Maps PrimaryKey values to and from binary JDBC columns for Cayenne. On write a key is stored as
 * its byte array, or as SQL NULL when absent; when reading a result set, the column's bytes are
 * wrapped in a new PrimaryKey.
 */
package others.mongo;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.cayenne.access.types.ExtendedType;

public class PrimaryKeyType implements ExtendedType {

    @Override
    public String getClassName() {
        // Cayenne picks this type for attributes whose Java class name equals this string.
        return PrimaryKey.class.getName();
    }

    @Override
    public void setJdbcObject(PreparedStatement statement, Object value, int position, int type, int scale) throws Exception {
        if (value == null) {
            statement.setNull(position, type);
        } else {
            statement.setBytes(position, ((PrimaryKey)value).toByteArray());
        }
    }

    @Override
    public Object materializeObject(CallableStatement rs, int index, int type) throws Exception {
        return null;
    }

    @Override
    public Object materializeObject(ResultSet rs, int index, int type) throws Exception {
        return new PrimaryKey(rs.getBytes(index));
    }
    
    
}
