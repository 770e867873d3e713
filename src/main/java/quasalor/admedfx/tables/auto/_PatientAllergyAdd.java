/*
 * Holds one row pairing a numeric allergy_id with a string client_id, along with the date added, a
 * note and the fdate, fstatus and fuser columns. Each is set and read by name through Cayenne. The
 * two IDs are plain attributes, not relationships, so nothing here checks that they match existing
 * rows. Subclasses supply three callbacks.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Date;
import java.sql.Timestamp;

import org.apache.cayenne.CayenneDataObject;

public abstract class _PatientAllergyAdd extends CayenneDataObject  {

	public static final String ALLERGY_ID_PROPERTY = "allergy_id";
	public static final String CLIENT_ID_PROPERTY = "client_id";
	public static final String DATE_ADDED_PROPERTY = "dateAdded";
	public static final String FDATE_PROPERTY = "fdate";
	public static final String FSTATUS_PROPERTY = "fstatus";
	public static final String FUSER_PROPERTY = "fuser";
	public static final String NOTE_PROPERTY = "note";

	public static final String PA_ID_PK_COLUMN = "PA_ID";

	/**
	 * Takes Long, not long, so null stays null, and Long is the boxed type getAllergy_id casts
	 * back to.
	 */
	public void setAllergy_id(Long allergy_id) {
		writeProperty(ALLERGY_ID_PROPERTY, allergy_id);
	}
	public Long getAllergy_id() {
		return (Long)readProperty(ALLERGY_ID_PROPERTY);
	}

	public void setClient_id(String client_id) {
		writeProperty(CLIENT_ID_PROPERTY, client_id);
	}
	public String getClient_id() {
		return (String)readProperty(CLIENT_ID_PROPERTY);
	}

	/**
	 * dateAdded is a java.sql.Date, while fdate below is a Timestamp.
	 */
	public void setDateAdded(Date dateAdded) {
		writeProperty(DATE_ADDED_PROPERTY, dateAdded);
	}
	public Date getDateAdded() {
		return (Date)readProperty(DATE_ADDED_PROPERTY);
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

	public void setNote(String note) {
		writeProperty(NOTE_PROPERTY, note);
	}
	public String getNote() {
		return (String)readProperty(NOTE_PROPERTY);
	}


    protected abstract void onPostAdd();

    protected abstract void onPreUpdate();

    protected abstract void onPrePersist();

}
