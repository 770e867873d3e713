/*
 * Base persistent class for an activity row linked to one Appointment. Each setter writes a named
 * property through Cayenne, so the change is tracked until the next commit. Each getter reads the
 * property back, loading the data from the database first if it is not yet loaded. Concrete
 * subclasses must implement the four abstract callbacks declared at the end.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Date;
import java.sql.Timestamp;

import quasalor.admedfx.tables.Appointment;

import org.apache.cayenne.CayenneDataObject;

public abstract class _Activity extends CayenneDataObject {

    public static final String APPOINTMENT_DATE_PROPERTY = "appointmentDate";
    public static final String EXAM_TYPE_PROPERTY = "examType";
    public static final String FDATE_PROPERTY = "fdate";
    public static final String FSTATUS_PROPERTY = "fstatus";
    public static final String FUSER_PROPERTY = "fuser";

    public static final String APPOINTMENT_PROPERTY = "appointment";

    /**
     * ACTIVITY_ID has no matching property, so code here can neither read nor set the key
     * directly.
     */
    public static final String ACTIVITY_ID_PK_COLUMN = "ACTIVITY_ID";

    /**
     * appointmentDate is a java.sql.Date, which holds a day, while fdate below is a Timestamp,
     * which also holds the time of day.
     */
    public void setAppointmentDate(Date appointmentDate) {
        writeProperty("appointmentDate", appointmentDate);
    }
    public Date getAppointmentDate() {
        return (Date)readProperty("appointmentDate");
    }

    public void setExamType(String examType) {
        writeProperty("examType", examType);
    }
    public String getExamType() {
        return (String)readProperty("examType");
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

    /**
     * Passing true makes Cayenne also update the reverse relationship on the Appointment side, if
     * one is mapped.
     */
    public void setAppointment(Appointment appointment) {
        setToOneTarget("appointment", appointment, true);
    }

    public Appointment getAppointment() {
        return (Appointment)readProperty("appointment");
    }


    /**
     * These are abstract, so every concrete subclass must supply them; their names follow
     * Cayenne's post-add, pre-update, post-update and pre-persist lifecycle events.
     */
    protected abstract void onPostAdd();

    protected abstract void onPreUpdate();

    protected abstract void onPostUpdate();

    protected abstract void onPrePersist();

}
