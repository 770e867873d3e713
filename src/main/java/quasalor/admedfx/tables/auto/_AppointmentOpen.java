/*
 * Maps an open appointment for Cayenne: date, number, client id, description, location, start time
 * and the fuser field, all as plain attributes. The specialist is held as a raw specialist_id
 * string rather than a Specialist relationship, so no related object is loaded or linked. It has
 * no end time, and only update hooks are declared, leaving their bodies to the concrete subclass.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Date;
import java.sql.Time;

import org.apache.cayenne.CayenneDataObject;

public abstract class _AppointmentOpen extends CayenneDataObject {

    /**
     * Keys for readProperty and writeProperty; each must match the names in the Cayenne mapping.
     */
    public static final String APPOINTMENT_DATE_PROPERTY = "appointmentDate";
    public static final String APPOINTMENT_NO_PROPERTY = "appointmentNo";
    public static final String CLIENT_ID_PROPERTY = "client_id";
    public static final String DESCRIPTION_PROPERTY = "description";
    public static final String FUSER_PROPERTY = "fuser";
    public static final String LOCATION_PROPERTY = "location";
    public static final String SPECIALIST_ID_PROPERTY = "specialist_id";
    public static final String TIME_FROM_PROPERTY = "timeFrom";

    /**
     * Compound key columns, the same pair used by the other appointment classes.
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

    public void setClient_id(String client_id) {
        writeProperty(CLIENT_ID_PROPERTY, client_id);
    }
    public String getClient_id() {
        return (String)readProperty(CLIENT_ID_PROPERTY);
    }

    public void setDescription(String description) {
        writeProperty(DESCRIPTION_PROPERTY, description);
    }
    public String getDescription() {
        return (String)readProperty(DESCRIPTION_PROPERTY);
    }

    public void setFuser(String fuser) {
        writeProperty(FUSER_PROPERTY, fuser);
    }
    public String getFuser() {
        return (String)readProperty(FUSER_PROPERTY);
    }

    public void setLocation(String location) {
        writeProperty(LOCATION_PROPERTY, location);
    }
    public String getLocation() {
        return (String)readProperty(LOCATION_PROPERTY);
    }

    /**
     * A plain string write: no Specialist object is touched, and nothing here checks that the id
     * exists.
     */
    public void setSpecialist_id(String specialist_id) {
        writeProperty(SPECIALIST_ID_PROPERTY, specialist_id);
    }
    public String getSpecialist_id() {
        return (String)readProperty(SPECIALIST_ID_PROPERTY);
    }

    /**
     * Only a start time is mapped here; there is no matching end time in this class.
     */
    public void setTimeFrom(Time timeFrom) {
        writeProperty(TIME_FROM_PROPERTY, timeFrom);
    }
    public Time getTimeFrom() {
        return (Time)readProperty(TIME_FROM_PROPERTY);
    }


    /**
     * Update hooks for the concrete subclass; the mapping decides when they are called.
     */
    protected abstract void onPreUpdate();

    protected abstract void onPostUpdate();

}
