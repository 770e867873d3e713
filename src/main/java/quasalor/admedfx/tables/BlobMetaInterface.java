/*
 * Declares what a blob record offers: its appointment, description, extension and group, a stream
 * over its content, and delete, close and save.
 */
package quasalor.admedfx.tables;

import java.io.InputStream;
import java.sql.SQLException;

public interface BlobMetaInterface {
    Appointment getAppointment();

    void setDescription(String desc);

    String getDescription();

    void setExtension(String ext);

    String getExtension();

    void setGroup(String group);

    String getGroup();

    InputStream getBlobStream() throws SQLException;

    public void delete();

    void close();

    public void save();
}
