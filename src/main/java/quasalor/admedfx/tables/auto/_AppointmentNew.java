/*
 * Maps a new appointment slot for Cayenne with date, number, description, from and to times, a
 * parallel date and number, the fuser, fdate and fstatus fields, and a to-one specialist link. It
 * shares the APPOINT_DATE and APPOINT_NO key columns with the other appointment classes but
 * declares no to-many relationships. Its abstract hooks are all creation-related (post-add,
 * pre-persist and post-persist), with none for updates.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import quasalor.admedfx.tables.Specialist;

import org.apache.cayenne.CayenneDataObject;

public abstract class _AppointmentNew extends CayenneDataObject {

    /**
     * Property names keyed into readProperty and writeProperty; each must match the Cayenne
     * mapping.
     */
    public static final String APPOINTMENT_DATE_PROPERTY = "appointmentDate";
    public static final String APPOINTMENT_NO_PROPERTY = "appointmentNo";
    public static final String DESCRIPTION_PROPERTY = "description";
    public static final String FDATE_PROPERTY = "fdate";
    public static final String FSTATUS_PROPERTY = "fstatus";
    public static final String FUSER_PROPERTY = "fuser";
    public static final String PARALLEL_DATE_PROPERTY = "parallelDate";
    public static final String PARALLEL_NO_PROPERTY = "parallelNo";
    public static final String TIME_FROM_PROPERTY = "timeFrom";
    public static final String TIME_TO_PROPERTY = "timeTo";
    public static final String SPECIALIST_INFO_PROPERTY = "specialistInfo";

    /**
     * Same compound key columns as the other appointment classes.
     */
    public static final String APPOINT_DATE_PK_COLUMN = "APPOINT_DATE";
    public static final String APPOINT_NO_PK_COLUMN = "APPOINT_NO";

    /**
     * Like the other scalar setters, this only records the value in memory until the context
     * commits; null is accepted as given.
     */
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

    public void setDescription(String description) {
        writeProperty(DESCRIPTION_PROPERTY, description);
    }
    public String getDescription() {
        return (String)readProperty(DESCRIPTION_PROPERTY);
    }

    /**
     * A Timestamp, so it keeps the time of day; nothing here sets it automatically.
     */
    public void setFdate(Timestamp fdate) {
        writeProperty(FDATE_PROPERTY, fdate);
    }
    public Timestamp getFdate() {
        return (Timestamp)readProperty(FDATE_PROPERTY);
    }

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

    /**
     * A second date and number pair with the same types as the key pair, stored as plain
     * attributes. Nothing in this class checks that they name an existing appointment.
     */
    public void setParallelDate(Date parallelDate) {
        writeProperty(PARALLEL_DATE_PROPERTY, parallelDate);
    }
    public Date getParallelDate() {
        return (Date)readProperty(PARALLEL_DATE_PROPERTY);
    }

    public void setParallelNo(Integer parallelNo) {
        writeProperty(PARALLEL_NO_PROPERTY, parallelNo);
    }
    public Integer getParallelNo() {
        return (Integer)readProperty(PARALLEL_NO_PROPERTY);
    }

    public void setTimeFrom(Time timeFrom) {
        writeProperty(TIME_FROM_PROPERTY, timeFrom);
    }
    public Time getTimeFrom() {
        return (Time)readProperty(TIME_FROM_PROPERTY);
    }

    public void setTimeTo(Time timeTo) {
        writeProperty(TIME_TO_PROPERTY, timeTo);
    }
    public Time getTimeTo() {
        return (Time)readProperty(TIME_TO_PROPERTY);
    }

    /**
     * When the relationship has a mapped inverse, the true flag keeps it in step; null unlinks the
     * specialist.
     */
    public void setSpecialistInfo(Specialist specialistInfo) {
        setToOneTarget(SPECIALIST_INFO_PROPERTY, specialistInfo, true);
    }

    public Specialist getSpecialistInfo() {
        return (Specialist)readProperty(SPECIALIST_INFO_PROPERTY);
    }


    /**
     * Bodies come from the concrete subclass; the mapping's callback settings decide when each
     * runs.
     */
    protected abstract void onPostAdd();

    protected abstract void onPostPersist();

    protected abstract void onPrePersist();

}
