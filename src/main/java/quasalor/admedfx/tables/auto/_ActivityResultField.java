/*
 * Read-only base for a result field entity that exposes a name and the result name it belongs to;
 * no setters are declared here.
 */
package quasalor.admedfx.tables.auto;

import org.apache.cayenne.CayenneDataObject;

public abstract class _ActivityResultField extends CayenneDataObject {

    public static final String NAME_PROPERTY = "name";
    public static final String RESULT_NAME_PROPERTY = "resultName";

    public static final String OBJ_ID_PK_COLUMN = "OBJ_ID";

    public String getName() {
        return (String)readProperty("name");
    }

    public String getResultName() {
        return (String)readProperty("resultName");
    }

}
