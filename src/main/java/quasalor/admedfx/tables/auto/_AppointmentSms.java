/*
 * Gives a read-only view, for Cayenne, of the data needed to message a client about an
 * appointment. This covers date, time, cell number, client id, language, surname, title, a
 * marketing flag and a to-one specialist link. It uses the same two key columns as the other
 * appointment classes. Every accessor is a getter, so values come only from fetched rows.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Date;
import java.sql.Time;

import quasalor.admedfx.tables.Specialist;

import org.apache.cayenne.CayenneDataObject;

public abstract class _AppointmentSms extends CayenneDataObject {

    public static final String APPOINTMENT_DATE_PROPERTY = "appointmentDate";
    public static final String APPOINTMENT_TIME_PROPERTY = "appointmentTime";
    public static final String CELL_NO_PROPERTY = "cellNo";
    public static final String CLIENT_ID_PROPERTY = "client_id";
    public static final String LANGUAGE_PROPERTY = "language";
    public static final String MARKETING_PROPERTY = "marketing";
    public static final String SURNAME_PROPERTY = "surname";
    public static final String TITLE_PROPERTY = "title";
    public static final String SPECIALIST_INFO_PROPERTY = "specialistInfo";

    public static final String APPOINT_DATE_PK_COLUMN = "APPOINT_DATE";
    public static final String APPOINT_NO_PK_COLUMN = "APPOINT_NO";

    public Date getAppointmentDate() {
        return (Date)readProperty(APPOINTMENT_DATE_PROPERTY);
    }

    public Time getAppointmentTime() {
        return (Time)readProperty(APPOINTMENT_TIME_PROPERTY);
    }

    public String getCellNo() {
        return (String)readProperty(CELL_NO_PROPERTY);
    }

    public String getClient_id() {
        return (String)readProperty(CLIENT_ID_PROPERTY);
    }

    public String getLanguage() {
        return (String)readProperty(LANGUAGE_PROPERTY);
    }

    /**
     * A null column is returned as false, so callers cannot tell an unset flag from an explicit
     * false. For example, a row with no value reads as not marketing.
     */
    public boolean isMarketing() {
        Boolean value = (Boolean)readProperty(MARKETING_PROPERTY);
        return value != null? value : false;
    }
    public String getSurname() {
        return (String)readProperty(SURNAME_PROPERTY);
    }

    public String getTitle() {
        return (String)readProperty(TITLE_PROPERTY);
    }

    public Specialist getSpecialistInfo() {
        return (Specialist)readProperty(SPECIALIST_INFO_PROPERTY);
    }


}
