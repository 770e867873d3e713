/*
 * Gives a read-only view of an appointment's date, description and start time, keyed by the same
 * two columns as the other appointment classes. With getters only and no hooks, its values can
 * come only from rows Cayenne fetches.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Date;
import java.sql.Time;

import org.apache.cayenne.CayenneDataObject;

public abstract class _AppointmentOpenType extends CayenneDataObject {

    public static final String APPOINTMENT_DATE_PROPERTY = "appointmentDate";
    public static final String DESCRIPTION_PROPERTY = "description";
    public static final String TIME_FROM_PROPERTY = "timeFrom";

    public static final String APPOINT_DATE_PK_COLUMN = "APPOINT_DATE";
    public static final String APPOINT_NO_PK_COLUMN = "APPOINT_NO";

    public Date getAppointmentDate() {
        return (Date)readProperty(APPOINTMENT_DATE_PROPERTY);
    }

    public String getDescription() {
        return (String)readProperty(DESCRIPTION_PROPERTY);
    }

    public Time getTimeFrom() {
        return (Time)readProperty(TIME_FROM_PROPERTY);
    }

}
