/*
 * Describes a configurable field with its name, type, examType and parent, and owns a keyed set of
 * MiscellaneousProperty objects. Plain values are set and read by name through Cayenne. properties
 * is a to-many relationship returned as a Map from String to property. The paired add and remove
 * methods also keep the reverse side of each property in step. Subclasses supply three callbacks.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Timestamp;
import java.util.Map;

import quasalor.admedfx.tables.MiscellaneousProperty;

import org.apache.cayenne.CayenneDataObject;

public abstract class _MiscellaneousField extends CayenneDataObject  {

	public static final String EXAM_TYPE_PROPERTY = "examType";
	public static final String FDATE_PROPERTY = "fdate";
	public static final String FIELD_NAME_PROPERTY = "fieldName";
	public static final String FIELD_TYPE_PROPERTY = "fieldType";
	public static final String FSTATUS_PROPERTY = "fstatus";
	public static final String FUSER_PROPERTY = "fuser";
	public static final String PARENT_ID_PROPERTY = "parentID";
        
	public static final String PROPERTIES_PROPERTY = "properties";

	public static final String OBJ_ID_PK_COLUMN = "OBJ_ID";

	public void setExamType(String examType) {
		writeProperty(EXAM_TYPE_PROPERTY, examType);
	}
	public String getExamType() {
		return (String)readProperty(EXAM_TYPE_PROPERTY);
	}

	public void setFdate(Timestamp fdate) {
		writeProperty(FDATE_PROPERTY, fdate);
	}
	public Timestamp getFdate() {
		return (Timestamp)readProperty(FDATE_PROPERTY);
	}

	public void setFieldName(String fieldName) {
		writeProperty(FIELD_NAME_PROPERTY, fieldName);
	}
	public String getFieldName() {
		return (String)readProperty(FIELD_NAME_PROPERTY);
	}

	public void setFieldType(String fieldType) {
		writeProperty(FIELD_TYPE_PROPERTY, fieldType);
	}
	public String getFieldType() {
		return (String)readProperty(FIELD_TYPE_PROPERTY);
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
	 * The long is boxed to Long before it is stored, which matches the cast in getParentID.
	 */
	public void setParentID(long parentID) {
		writeProperty(PARENT_ID_PROPERTY, parentID);
	}
	public long getParentID() {
		// A missing value reads as 0, so an unset parent and a parent ID of 0 look the same. For
		// example, a new field on which setParentID was never called returns 0.
		Object value = readProperty(PARENT_ID_PROPERTY);
		return (value != null) ? (Long)value : 0;
	}

	public void addToProperties(MiscellaneousProperty obj) {
		// true also updates the reverse relationship on obj, if one is mapped.
		addToManyTarget(PROPERTIES_PROPERTY, obj, true);
	}
	public void removeFromProperties(MiscellaneousProperty obj) {
		removeToManyTarget(PROPERTIES_PROPERTY, obj, true);
	}
	@SuppressWarnings("unchecked")
	public Map<String,MiscellaneousProperty> getProperties() {
		// Returns the map Cayenne manages. Edit it through addToProperties and
		// removeFromProperties rather than put or remove, so the reverse side stays in step.
		return (Map<String,MiscellaneousProperty>)readProperty(PROPERTIES_PROPERTY);
	}


    protected abstract void onPostAdd();

    protected abstract void onPreUpdate();

    protected abstract void onPrePersist();

}
