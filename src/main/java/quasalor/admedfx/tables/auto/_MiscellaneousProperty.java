/*
 * Holds one name/value pair of strings belonging to a MiscellaneousField, together with fdate,
 * fstatus and fuser columns. All of them are read and written by name through Cayenne. The link to
 * the owning field is a to-one relationship set with reverse updating. Subclasses supply three
 * callbacks.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Timestamp;

import quasalor.admedfx.tables.MiscellaneousField;

import org.apache.cayenne.CayenneDataObject;

public abstract class _MiscellaneousProperty extends CayenneDataObject  {

	public static final String FDATE_PROPERTY = "fdate";
	public static final String FSTATUS_PROPERTY = "fstatus";
	public static final String FUSER_PROPERTY = "fuser";
	public static final String NAME_PROPERTY = "name";
	public static final String VALUE_PROPERTY = "value";
        
	public static final String MISC_FIELD_PROPERTY = "miscField";

	/**
	 * With two key columns the primary key is compound: a row is identified by OBJ_ID and OBJ_PROP
	 * together.
	 */
	public static final String OBJ_ID_PK_COLUMN = "OBJ_ID";
	public static final String OBJ_PROP_PK_COLUMN = "OBJ_PROP";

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

	public void setName(String name) {
		writeProperty(NAME_PROPERTY, name);
	}
	public String getName() {
		return (String)readProperty(NAME_PROPERTY);
	}

	public void setValue(String value) {
		writeProperty(VALUE_PROPERTY, value);
	}
	public String getValue() {
		return (String)readProperty(VALUE_PROPERTY);
	}

	public void setMiscField(MiscellaneousField miscField) {
		// true asks Cayenne to update the reverse side on miscField too, if one is mapped. Passing
		// null detaches this property from its field.
		setToOneTarget(MISC_FIELD_PROPERTY, miscField, true);
	}
	public MiscellaneousField getMiscField() {
		return (MiscellaneousField)readProperty(MISC_FIELD_PROPERTY);
	}


    protected abstract void onPostAdd();

    protected abstract void onPreUpdate();

    protected abstract void onPrePersist();
}
