/*
 * Holds one stored patient image, with its raw bytes, a type string and the patient number, as an
 * Apache Cayenne data object whose accessors forward to readProperty and writeProperty. fdate is a
 * Timestamp, and subclasses must implement the three add, persist and pre-update hooks.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Timestamp;

import org.apache.cayenne.CayenneDataObject;

public abstract class _PatientImage extends CayenneDataObject {

    public static final String FDATE_PROPERTY = "fdate";
    public static final String FSTATUS_PROPERTY = "fstatus";
    public static final String FUSER_PROPERTY = "fuser";
    public static final String IMAGE_BYTES_PROPERTY = "imageBytes";
    public static final String PATIENT_NO_PROPERTY = "patientNo";
    public static final String TYPE_PROPERTY = "type";

    /**
     * Primary-key column name; no accessor here exposes it.
     */
    public static final String PI_ID_PK_COLUMN = "PI_ID";

    public void setFdate(Timestamp fdate) {
        writeProperty(FDATE_PROPERTY, fdate);
    }

    public Timestamp getFdate() {
        return (Timestamp) readProperty(FDATE_PROPERTY);
    }

    public void setFstatus(String fstatus) {
        writeProperty(FSTATUS_PROPERTY, fstatus);
    }

    public String getFstatus() {
        return (String) readProperty(FSTATUS_PROPERTY);
    }

    public void setFuser(String fuser) {
        writeProperty(FUSER_PROPERTY, fuser);
    }

    public String getFuser() {
        return (String) readProperty(FUSER_PROPERTY);
    }

    public void setImageBytes(byte[] imageBytes) {
        writeProperty(IMAGE_BYTES_PROPERTY, imageBytes);
    }

    /**
     * Returns null when no image has been stored, so callers must check before reading its length.
     */
    public byte[] getImageBytes() {
        return (byte[]) readProperty(IMAGE_BYTES_PROPERTY);
    }

    public void setPatientNo(String patientNo) {
        writeProperty(PATIENT_NO_PROPERTY, patientNo);
    }

    public String getPatientNo() {
        return (String) readProperty(PATIENT_NO_PROPERTY);
    }

    /**
     * type is free text; nothing here ties it to the actual format of the bytes.
     */
    public void setType(String type) {
        writeProperty(TYPE_PROPERTY, type);
    }

    public String getType() {
        return (String) readProperty(TYPE_PROPERTY);
    }

    protected abstract void onPostAdd();

    protected abstract void onPreUpdate();

    protected abstract void onPrePersist();

}
