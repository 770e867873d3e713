/*
 * Maps one PMB record row, keyed by PT_PMB_ID, to a Cayenne data object whose values live in the
 * inherited property map. Setters route through writeProperty so that the owning ObjectContext
 * tracks each change for the next commit. Getters go through readProperty, which resolves a hollow
 * object from the database first. The record links to one Appointment, while client_id and
 * appointmentDate remain plain attributes held beside that link. Subclasses provide the three
 * lifecycle hooks.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Date;
import java.sql.Timestamp;

import quasalor.admedfx.tables.Appointment;

import org.apache.cayenne.CayenneDataObject;

public abstract class _PatientPmbDetail extends CayenneDataObject {

    /**
     * Keys used in query expressions. Each must equal the literal string in its accessor, since
     * the accessors repeat the text rather than use these constants.
     */
    public static final String APPLICATION_REF_PROPERTY = "applicationRef";
    public static final String APPOINTMENT_DATE_PROPERTY = "appointmentDate";
    public static final String APPROVAL_REF_PROPERTY = "approvalRef";
    /**
     * The key keeps its underscore, so queries must use client_id exactly, and the accessors below
     * follow the same spelling.
     */
    public static final String CLIENT_ID_PROPERTY = "client_id";
    public static final String CONDITION_PROPERTY = "condition";
    public static final String FDATE_PROPERTY = "fdate";
    public static final String FSTATUS_PROPERTY = "fstatus";
    public static final String FUSER_PROPERTY = "fuser";
    public static final String ICD_CODE_PROPERTY = "icdCode";
    public static final String NOTES_PROPERTY = "notes";
    public static final String PMB_CODES_PROPERTY = "pmbCodes";
    public static final String PMB_PERIOD_PROPERTY = "pmbPeriod";

    public static final String APPOINTMENT_PROPERTY = "appointment";

    /**
     * PT_PMB_ID is the key column. No property maps it, so the value sits only in the ObjectId.
     * The same column name appears in _PatientPmbMeta.
     */
    public static final String PT_PMB_ID_PK_COLUMN = "PT_PMB_ID";

    public void setApplicationRef(String applicationRef) {
        writeProperty("applicationRef", applicationRef);
    }
    public String getApplicationRef() {
        return (String)readProperty("applicationRef");
    }

    public void setAppointmentDate(Date appointmentDate) {
        writeProperty("appointmentDate", appointmentDate);
    }
    public Date getAppointmentDate() {
        return (Date)readProperty("appointmentDate");
    }

    public void setApprovalRef(String approvalRef) {
        writeProperty("approvalRef", approvalRef);
    }
    public String getApprovalRef() {
        return (String)readProperty("approvalRef");
    }

    public void setClient_id(String client_id) {
        writeProperty("client_id", client_id);
    }
    public String getClient_id() {
        return (String)readProperty("client_id");
    }

    public void setCondition(String condition) {
        writeProperty("condition", condition);
    }
    public String getCondition() {
        return (String)readProperty("condition");
    }

    public void setFdate(Timestamp fdate) {
        writeProperty("fdate", fdate);
    }
    public Timestamp getFdate() {
        return (Timestamp)readProperty("fdate");
    }

    public void setFstatus(String fstatus) {
        writeProperty("fstatus", fstatus);
    }
    public String getFstatus() {
        return (String)readProperty("fstatus");
    }

    public void setFuser(String fuser) {
        writeProperty("fuser", fuser);
    }
    public String getFuser() {
        return (String)readProperty("fuser");
    }

    public void setIcdCode(String icdCode) {
        writeProperty("icdCode", icdCode);
    }
    public String getIcdCode() {
        return (String)readProperty("icdCode");
    }

    public void setNotes(String notes) {
        writeProperty("notes", notes);
    }
    public String getNotes() {
        return (String)readProperty("notes");
    }

    public void setPmbCodes(String pmbCodes) {
        writeProperty("pmbCodes", pmbCodes);
    }
    public String getPmbCodes() {
        return (String)readProperty("pmbCodes");
    }

    public void setPmbPeriod(String pmbPeriod) {
        writeProperty("pmbPeriod", pmbPeriod);
    }
    public String getPmbPeriod() {
        return (String)readProperty("pmbPeriod");
    }

    /**
     * With the final true, Cayenne also sets the inverse side on the Appointment when that
     * relationship is mapped. Setting the appointment does not change appointmentDate, which stays
     * a separate attribute.
     */
    public void setAppointment(Appointment appointment) {
        setToOneTarget("appointment", appointment, true);
    }

    public Appointment getAppointment() {
        return (Appointment)readProperty("appointment");
    }


    protected abstract void onPostAdd();

    protected abstract void onPreUpdate();

    protected abstract void onPrePersist();

}
