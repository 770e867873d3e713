/*
 * Maps the administrative side of an appointment for Cayenne. This covers assistant, authorisation
 * number, primary and secondary complaint, management and summary text, the fuser, fdate and
 * fstatus fields, and a to-many list of procedures. It uses the same APPOINT_DATE and APPOINT_NO
 * key columns as the appointment class, whose admin relationship targets AppointmentAdmin. Values
 * flow through readProperty and writeProperty, so edits are tracked by the ObjectContext and saved
 * on commit. Three abstract hooks, one of them for auditing, are left to the concrete subclass.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

import quasalor.admedfx.tables.AppointmentProcedure;

import org.apache.cayenne.CayenneDataObject;

public abstract class _AppointmentAdmin extends CayenneDataObject {

    /**
     * Names must match the Cayenne mapping exactly; they are the keys for every read and write
     * below.
     */
    public static final String APPOINTMENT_DATE_PROPERTY = "appointmentDate";
    public static final String APPOINTMENT_NO_PROPERTY = "appointmentNo";
    public static final String ASSISTANT_PROPERTY = "assistant";
    public static final String AUTHORISATION_NO_PROPERTY = "authorisationNo";
    public static final String CLIENT_ID_PROPERTY = "client_id";
    public static final String COMPLAINT_PRIME_PROPERTY = "complaintPrime";
    public static final String COMPLAINT_SEC_PROPERTY = "complaintSec";
    public static final String FDATE_PROPERTY = "fdate";
    public static final String FSTATUS_PROPERTY = "fstatus";
    public static final String FUSER_PROPERTY = "fuser";
    public static final String MANAGEMENT_PROPERTY = "management";
    public static final String SUMMARY_PROPERTY = "summary";
    public static final String PROCEDURES_PROPERTY = "procedures";

    /**
     * Compound key columns, the same pair as the appointment class; an id for this object needs
     * both values.
     */
    public static final String APPOINT_DATE_PK_COLUMN = "APPOINT_DATE";
    public static final String APPOINT_NO_PK_COLUMN = "APPOINT_NO";

    public void setAppointmentDate(Date appointmentDate) {
        writeProperty(APPOINTMENT_DATE_PROPERTY, appointmentDate);
    }
    public Date getAppointmentDate() {
        return (Date)readProperty(APPOINTMENT_DATE_PROPERTY);
    }

    public void setAppointmentNo(Integer appointmentNo) {
        writeProperty(APPOINTMENT_NO_PROPERTY, appointmentNo);
    }
    public Integer getAppointmentNo() {
        return (Integer)readProperty(APPOINTMENT_NO_PROPERTY);
    }

    public void setAssistant(String assistant) {
        writeProperty(ASSISTANT_PROPERTY, assistant);
    }
    public String getAssistant() {
        return (String)readProperty(ASSISTANT_PROPERTY);
    }

    public void setAuthorisationNo(String authorisationNo) {
        writeProperty(AUTHORISATION_NO_PROPERTY, authorisationNo);
    }
    public String getAuthorisationNo() {
        return (String)readProperty(AUTHORISATION_NO_PROPERTY);
    }

    public void setClient_id(String client_id) {
        writeProperty(CLIENT_ID_PROPERTY, client_id);
    }
    public String getClient_id() {
        return (String)readProperty(CLIENT_ID_PROPERTY);
    }

    public void setComplaintPrime(String complaintPrime) {
        writeProperty(COMPLAINT_PRIME_PROPERTY, complaintPrime);
    }
    public String getComplaintPrime() {
        return (String)readProperty(COMPLAINT_PRIME_PROPERTY);
    }

    public void setComplaintSec(String complaintSec) {
        writeProperty(COMPLAINT_SEC_PROPERTY, complaintSec);
    }
    public String getComplaintSec() {
        return (String)readProperty(COMPLAINT_SEC_PROPERTY);
    }

    /**
     * fdate is a Timestamp, so unlike appointmentDate it keeps the time of day. Nothing in this
     * class fills it; callers or the subclass hooks must set it.
     */
    public void setFdate(Timestamp fdate) {
        writeProperty(FDATE_PROPERTY, fdate);
    }
    public Timestamp getFdate() {
        return (Timestamp)readProperty(FDATE_PROPERTY);
    }

    /**
     * Stored as a free string; this class checks no allowed values.
     */
    public void setFstatus(String fstatus) {
        writeProperty(FSTATUS_PROPERTY, fstatus);
    }
    public String getFstatus() {
        return (String)readProperty(FSTATUS_PROPERTY);
    }

    public void setFuser(String fuser) {
        writeProperty(FUSER_PROPERTY, fuser);
    }
    public String getFuser() {
        return (String)readProperty(FUSER_PROPERTY);
    }

    public void setManagement(String management) {
        writeProperty(MANAGEMENT_PROPERTY, management);
    }
    public String getManagement() {
        return (String)readProperty(MANAGEMENT_PROPERTY);
    }

    public void setSummary(String summary) {
        writeProperty(SUMMARY_PROPERTY, summary);
    }
    public String getSummary() {
        return (String)readProperty(SUMMARY_PROPERTY);
    }

    /**
     * If the mapping pairs this with AppointmentProcedure's appointmentAdmin relationship, the
     * true flag also sets that link on obj.
     */
    public void addToProcedures(AppointmentProcedure obj) {
        addToManyTarget(PROCEDURES_PROPERTY, obj, true);
    }
    /**
     * Unlinks the procedure without deleting it; deleting the row needs a separate call on the
     * context.
     */
    public void removeFromProcedures(AppointmentProcedure obj) {
        removeToManyTarget(PROCEDURES_PROPERTY, obj, true);
    }
    /**
     * Resolved from the database on first read. Changes should go through addToProcedures and
     * removeFromProcedures so the inverse side is kept up to date.
     */
    @SuppressWarnings("unchecked")
    public List<AppointmentProcedure> getProcedures() {
        return (List<AppointmentProcedure>)readProperty(PROCEDURES_PROPERTY);
    }


    /**
     * Hooks for the concrete subclass. Whether Cayenne calls auditUpdate and the update hooks, and
     * when, is set by the callbacks in the mapping.
     */
    protected abstract void auditUpdate();

    protected abstract void onPreUpdate();

    protected abstract void onPostUpdate();

}
