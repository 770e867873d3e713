/*
 * Maps one procedure line of an appointment for Cayenne, with date, number, code and note
 * attributes, plus to-one links to the admin record and to a ProcedureCode. Unlike the appointment
 * classes, it is keyed by a single ID column. The date, number and code attributes are set
 * independently of the appointmentAdmin and procedure relationships, so nothing in this class
 * keeps an attribute and its matching link in step.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Date;

import quasalor.admedfx.tables.AppointmentAdmin;
import quasalor.admedfx.tables.ProcedureCode;

import org.apache.cayenne.CayenneDataObject;

public abstract class _AppointmentProcedure extends CayenneDataObject {

    public static final String APPOINTMENT_DATE_PROPERTY = "appointmentDate";
    public static final String APPOINTMENT_NO_PROPERTY = "appointmentNo";
    public static final String CODE_PROPERTY = "code";
    public static final String NOTE_PROPERTY = "note";
    public static final String APPOINTMENT_ADMIN_PROPERTY = "appointmentAdmin";
    public static final String PROCEDURE_PROPERTY = "procedure";

    /**
     * Single-column key, unlike the two-column key of the appointment classes.
     */
    public static final String ID_PK_COLUMN = "ID";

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

    /**
     * Stores the code as plain text; it does not set or check the procedure relationship.
     */
    public void setCode(String code) {
        writeProperty(CODE_PROPERTY, code);
    }
    public String getCode() {
        return (String)readProperty(CODE_PROPERTY);
    }

    public void setNote(String note) {
        writeProperty(NOTE_PROPERTY, note);
    }
    public String getNote() {
        return (String)readProperty(NOTE_PROPERTY);
    }

    /**
     * When an inverse such as the admin's procedures list is mapped, the true flag adds or removes
     * this object there too; null unlinks it.
     */
    public void setAppointmentAdmin(AppointmentAdmin appointmentAdmin) {
        setToOneTarget(APPOINTMENT_ADMIN_PROPERTY, appointmentAdmin, true);
    }

    public AppointmentAdmin getAppointmentAdmin() {
        return (AppointmentAdmin)readProperty(APPOINTMENT_ADMIN_PROPERTY);
    }


    /**
     * Links the ProcedureCode object; the code attribute is not changed by this call.
     */
    public void setProcedure(ProcedureCode procedure) {
        setToOneTarget(PROCEDURE_PROPERTY, procedure, true);
    }

    public ProcedureCode getProcedure() {
        return (ProcedureCode)readProperty(PROCEDURE_PROPERTY);
    }


}
