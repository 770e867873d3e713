/*
 * Holds one diagnosis entry as an Apache Cayenne data object, with each accessor reading or
 * writing Cayenne's stored value under its string key. appointDate is a day-only java.sql.Date,
 * while fdate is a java.util.Date. Six hooks are declared abstract, covering add, persist, update
 * and delete, and subclasses must implement them all.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Date;

import org.apache.cayenne.CayenneDataObject;

public abstract class _PatientDiagnosis extends CayenneDataObject {

    public static final String APPOINT_DATE_PROPERTY = "appointDate";
    public static final String DESCRIPTION_PROPERTY = "description";
    public static final String FDATE_PROPERTY = "fdate";
    public static final String FSTATUS_PROPERTY = "fstatus";
    public static final String FUSER_PROPERTY = "fuser";
    public static final String ICD_CODE_PROPERTY = "icdCode";
    public static final String LOCATION_PROPERTY = "location";
    public static final String SDX_CODES_PROPERTY = "sdxCodes";

    /**
     * Primary-key column name; no property accessor here reads or writes it.
     */
    public static final String DIAG_ID_PK_COLUMN = "DIAG_ID";

    public void setAppointDate(Date appointDate) {
        writeProperty(APPOINT_DATE_PROPERTY, appointDate);
    }

    public Date getAppointDate() {
        return (Date) readProperty(APPOINT_DATE_PROPERTY);
    }

    public void setDescription(String description) {
        writeProperty(DESCRIPTION_PROPERTY, description);
    }

    public String getDescription() {
        return (String) readProperty(DESCRIPTION_PROPERTY);
    }

    /**
     * Written with the full java.util name because the java.sql.Date import already owns the short
     * name; any subclass, Timestamp included, is accepted.
     */
    public void setFdate(java.util.Date fdate) {
        writeProperty(FDATE_PROPERTY, fdate);
    }

    public java.util.Date getFdate() {
        return (java.util.Date) readProperty(FDATE_PROPERTY);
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

    /**
     * Stored as plain text with no format check.
     */
    public void setIcdCode(String icdCode) {
        writeProperty(ICD_CODE_PROPERTY, icdCode);
    }

    public String getIcdCode() {
        return (String) readProperty(ICD_CODE_PROPERTY);
    }

    public void setLocation(String location) {
        writeProperty(LOCATION_PROPERTY, location);
    }

    public String getLocation() {
        return (String) readProperty(LOCATION_PROPERTY);
    }

    public void setSdxCodes(String sdxCodes) {
        writeProperty(SDX_CODES_PROPERTY, sdxCodes);
    }

    public String getSdxCodes() {
        return (String) readProperty(SDX_CODES_PROPERTY);
    }

    /**
     * None of the hooks below is called from this class; they are abstract, so each concrete
     * subclass must define them.
     */
    protected abstract void onPostAdd();

    protected abstract void auditPreDelete();

    protected abstract void auditUpdate();

    protected abstract void onPreUpdate();

    protected abstract void auditPostDelete();

    protected abstract void onPrePersist();
}
