/*
 * Base persistent class for one result entry of an appointment. field and value hold the entry,
 * appointmentDate and appointmentNo are plain attributes beside the appointment relationship, and
 * fdate, fstatus and fuser are carried with it. Every value passes through Cayenne's readProperty
 * and writeProperty, so changes are tracked until commit. Concrete subclasses implement the four
 * abstract callbacks.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Date;
import java.sql.Timestamp;

import quasalor.admedfx.tables.Appointment;

import org.apache.cayenne.CayenneDataObject;

public abstract class _ActivityResult extends CayenneDataObject {

    public static final String APPOINTMENT_DATE_PROPERTY = "appointmentDate";
    public static final String APPOINTMENT_NO_PROPERTY = "appointmentNo";
    public static final String FDATE_PROPERTY = "fdate";
    public static final String FIELD_PROPERTY = "field";
    public static final String FSTATUS_PROPERTY = "fstatus";
    public static final String FUSER_PROPERTY = "fuser";
    public static final String VALUE_PROPERTY = "value";

    public static final String APPOINTMENT_PROPERTY = "appointment";

    /**
     * The three key columns together identify a row, so two results that share APPOINT_DATE and
     * APPOINT_NO must differ in RESULTNAME.
     */
    public static final String APPOINT_DATE_PK_COLUMN = "APPOINT_DATE";
    public static final String APPOINT_NO_PK_COLUMN = "APPOINT_NO";
    public static final String RESULTNAME_PK_COLUMN = "RESULTNAME";

    public void setAppointmentDate(Date appointmentDate) {
        writeProperty("appointmentDate", appointmentDate);
    }
    public Date getAppointmentDate() {
        return (Date)readProperty("appointmentDate");
    }

    /**
     * The int is autoboxed to an Integer before Cayenne stores it.
     */
    public void setAppointmentNo(int appointmentNo) {
        writeProperty("appointmentNo", appointmentNo);
    }
    /**
     * Unboxing a null would throw, so a missing value is returned as 0; for example, a new object
     * with no number set reads as 0, and callers cannot tell that apart from a stored 0.
     */
    public int getAppointmentNo() {
        Object value = readProperty("appointmentNo");
        return (value != null) ? (Integer)value : 0;
    }

    public void setFdate(Timestamp fdate) {
        writeProperty("fdate", fdate);
    }
    public Timestamp getFdate() {
        return (Timestamp)readProperty("fdate");
    }

    public void setField(String field) {
        writeProperty("field", field);
    }
    public String getField() {
        return (String)readProperty("field");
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

    public void setValue(String value) {
        writeProperty("value", value);
    }
    public String getValue() {
        return (String)readProperty("value");
    }

    /**
     * true asks Cayenne to keep the reverse side of the relationship in step with this one.
     */
    public void setAppointment(Appointment appointment) {
        setToOneTarget("appointment", appointment, true);
    }

    public Appointment getAppointment() {
        return (Appointment)readProperty("appointment");
    }


    /**
     * Concrete subclasses must implement these; unlike Activity, this set has auditUpdate where
     * Activity has onPostUpdate.
     */
    protected abstract void onPostAdd();

    protected abstract void auditUpdate();

    protected abstract void onPreUpdate();

    protected abstract void onPrePersist();

}
