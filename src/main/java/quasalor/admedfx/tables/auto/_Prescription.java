/*
 * Maps a prescription header, keyed by MS_ID, to a Cayenne data object whose values sit in the
 * inherited property map. Attribute setters go through writeProperty so the owning ObjectContext
 * records each change for commit, and getters go through readProperty, which faults the row in
 * when hollow. The header links to one Appointment and one DocumentNew and owns a to-many list of
 * PrescriptionDetail lines, changed through addToDetails and removeFromDetails. Six lifecycle
 * hooks, including post-persist, post-update and post-load, are left to the subclass.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.DocumentNew;
import quasalor.admedfx.tables.PrescriptionDetail;

import org.apache.cayenne.CayenneDataObject;

public abstract class _Prescription extends CayenneDataObject {

    public static final String APPOINTMENT_DATE_PROPERTY = "appointmentDate";
    public static final String APPOINTMENT_NO_PROPERTY = "appointmentNo";
    public static final String CLIENT_ID_PROPERTY = "client_id";
    public static final String DOC_ID_PROPERTY = "doc_id";
    public static final String FDATE_PROPERTY = "fdate";
    public static final String FSTATUS_PROPERTY = "fstatus";
    public static final String FUSER_PROPERTY = "fuser";
    public static final String SCRIPT_DATE_PROPERTY = "scriptDate";

    public static final String APPOINTMENT_PROPERTY = "appointment";
    public static final String DETAILS_PROPERTY = "details";
    public static final String DOCUMENT_PROPERTY = "document";

    public static final String MS_ID_PK_COLUMN = "MS_ID";

    public void setAppointmentDate(Date appointmentDate) {
        writeProperty("appointmentDate", appointmentDate);
    }
    public Date getAppointmentDate() {
        return (Date)readProperty("appointmentDate");
    }

    /**
     * appointmentNo and doc_id are plain attributes. Setting the appointment or document
     * relationship below does not change them here.
     */
    public void setAppointmentNo(Integer appointmentNo) {
        writeProperty("appointmentNo", appointmentNo);
    }
    public Integer getAppointmentNo() {
        return (Integer)readProperty("appointmentNo");
    }

    public void setClient_id(String client_id) {
        writeProperty("client_id", client_id);
    }
    public String getClient_id() {
        return (String)readProperty("client_id");
    }

    /**
     * doc_id is a Long, unlike the Integer appointmentNo, and a null result must be checked before
     * unboxing.
     */
    public void setDoc_id(Long doc_id) {
        writeProperty("doc_id", doc_id);
    }
    public Long getDoc_id() {
        return (Long)readProperty("doc_id");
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

    public void setScriptDate(Date scriptDate) {
        writeProperty("scriptDate", scriptDate);
    }
    public Date getScriptDate() {
        return (Date)readProperty("scriptDate");
    }

    public void setAppointment(Appointment appointment) {
        setToOneTarget("appointment", appointment, true);
    }

    public Appointment getAppointment() {
        return (Appointment)readProperty("appointment");
    }

    /**
     * The true flag also sets this prescription as the detail's prescription when that inverse is
     * mapped, so getPrescription on the detail reflects the add.
     */
    public void addToDetails(PrescriptionDetail obj) {
        addToManyTarget("details", obj, true);
    }

    public void removeFromDetails(PrescriptionDetail obj) {
        removeToManyTarget("details", obj, true);
    }

    @SuppressWarnings("unchecked")
    public List<PrescriptionDetail> getDetails() {
        return (List<PrescriptionDetail>)readProperty("details");
    }

    public void setDocument(DocumentNew document) {
        setToOneTarget("document", document, true);
    }

    public DocumentNew getDocument() {
        return (DocumentNew)readProperty("document");
    }


    protected abstract void onPostAdd();

    protected abstract void onPreUpdate();

    /**
     * Post-persist and post-update run after a commit writes the row, and post-load runs after the
     * object is fetched. These three hooks are declared here but not on the detail class.
     */
    protected abstract void onPostPersist();

    protected abstract void onPostUpdate();

    protected abstract void onPostLoad();

    protected abstract void onPrePersist();

}
