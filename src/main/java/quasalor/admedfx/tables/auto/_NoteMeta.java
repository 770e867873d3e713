/*
 * Holds a description and the fdate, fstatus and fuser columns, plus a to-one link to an
 * Appointment. Each is read and written by name through Cayenne. Its key column, MED_NT_ID, has
 * the same name as the one in _NoteClob. Subclasses supply three callbacks.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Timestamp;

import quasalor.admedfx.tables.Appointment;

import org.apache.cayenne.CayenneDataObject;

public abstract class _NoteMeta extends CayenneDataObject  {

	public static final String DESCRIPTION_PROPERTY = "description";
	public static final String FDATE_PROPERTY = "fdate";
	public static final String FSTATUS_PROPERTY = "fstatus";
	public static final String FUSER_PROPERTY = "fuser";
        
	public static final String APPOINTMENT_PROPERTY = "appointment";

	public static final String MED_NT_ID_PK_COLUMN = "MED_NT_ID";

	public void setDescription(String description) {
		writeProperty(DESCRIPTION_PROPERTY, description);
	}
	public String getDescription() {
		return (String)readProperty(DESCRIPTION_PROPERTY);
	}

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

	public void setAppointment(Appointment appointment) {
		// true asks Cayenne to update the reverse relationship on appointment too, if one is
		// mapped. Passing null clears the link.
		setToOneTarget(APPOINTMENT_PROPERTY, appointment, true);
	}
	public Appointment getAppointment() {
		return (Appointment)readProperty(APPOINTMENT_PROPERTY);
	}


    protected abstract void onPostAdd();

    protected abstract void onPreUpdate();

    protected abstract void onPrePersist();

}
