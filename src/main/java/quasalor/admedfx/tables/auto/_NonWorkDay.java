/*
 * Holds a dated record tied to a persId string, with an activity type, a description, an int id
 * and the fdate, fstatus and fuser columns. Each is stored by name through Cayenne's writeProperty
 * and read back with readProperty. Dates use java.sql types: date is a java.sql.Date and fdate a
 * Timestamp. Subclasses supply three callbacks.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Date;
import java.sql.Timestamp;

import org.apache.cayenne.CayenneDataObject;

public abstract class _NonWorkDay extends CayenneDataObject  {

	public static final String ACTIVITY_TYPE_PROPERTY = "activityType";
	public static final String DATE_PROPERTY = "date";
	public static final String DESCRIPTION_PROPERTY = "description";
	public static final String FDATE_PROPERTY = "fdate";
	public static final String FSTATUS_PROPERTY = "fstatus";
	public static final String FUSER_PROPERTY = "fuser";
	public static final String ID_PROPERTY = "id";
	public static final String PERS_ID_PROPERTY = "persId";

	/**
	 * Compound primary key: NWD_DATE and NWD_ID together identify a row.
	 */
	public static final String NWD_DATE_PK_COLUMN = "NWD_DATE";
	public static final String NWD_ID_PK_COLUMN = "NWD_ID";

	public void setActivityType(String activityType) {
		writeProperty(ACTIVITY_TYPE_PROPERTY, activityType);
	}
	public String getActivityType() {
		return (String)readProperty(ACTIVITY_TYPE_PROPERTY);
	}

	/**
	 * Takes java.sql.Date, the type imported here in place of java.util.Date, so callers must pass
	 * that type.
	 */
	public void setDate(Date date) {
		writeProperty(DATE_PROPERTY, date);
	}
	public Date getDate() {
		return (Date)readProperty(DATE_PROPERTY);
	}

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

	public void setId(int id) {
		// The int is boxed to Integer, the type getId casts back to.
		writeProperty(ID_PROPERTY, id);
	}
	public int getId() {
		Object value = readProperty(ID_PROPERTY);
		// Returns 0 when no value is stored, so an unset id and an id of 0 cannot be told apart.
		return (value != null) ? (Integer)value : 0;
	}

	public void setPersId(String persId) {
		writeProperty(PERS_ID_PROPERTY, persId);
	}
	public String getPersId() {
		return (String)readProperty(PERS_ID_PROPERTY);
	}


    protected abstract void onPostAdd();

    protected abstract void onPreUpdate();

    protected abstract void onPrePersist();

}
