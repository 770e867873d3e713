/*
 * Holds a large text body, data, alongside appointmentDate and appointmentNo, each stored and read
 * by name through Cayenne. Subclasses supply onPreUpdate and auditUpdate.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Date;

import org.apache.cayenne.CayenneDataObject;

public abstract class _NoteClob extends CayenneDataObject  {

	public static final String APPOINTMENT_DATE_PROPERTY = "appointmentDate";
	public static final String APPOINTMENT_NO_PROPERTY = "appointmentNo";
	public static final String DATA_PROPERTY = "data";

	public static final String MED_NT_ID_PK_COLUMN = "MED_NT_ID";

	public void setAppointmentDate(Date appointmentDate) {
		writeProperty(APPOINTMENT_DATE_PROPERTY, appointmentDate);
	}
	public Date getAppointmentDate() {
		return (Date)readProperty(APPOINTMENT_DATE_PROPERTY);
	}

	public void setAppointmentNo(Integer appointmentNo) {
		writeProperty(APPOINTMENT_NO_PROPERTY, appointmentNo);
	}
	/**
	 * Returns Integer, not int, so it gives null when no number is stored. The int getters
	 * elsewhere turn null into 0 instead.
	 */
	public Integer getAppointmentNo() {
		return (Integer)readProperty(APPOINTMENT_NO_PROPERTY);
	}

	public void setData(String data) {
		writeProperty(DATA_PROPERTY, data);
	}
	public String getData() {
		return (String)readProperty(DATA_PROPERTY);
	}


    protected abstract void onPreUpdate();

    protected abstract void auditUpdate();

}
