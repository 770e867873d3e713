/*
 * Holds one allergy-or-condition row as an Apache Cayenne data object. Each getter and setter
 * passes its string key to readProperty or writeProperty, so values live in Cayenne's property
 * store and changes are tracked for the next commit. Subclasses must supply the three audit hooks,
 * which nothing in this class calls.
 */
package quasalor.admedfx.tables.auto;

import org.apache.cayenne.CayenneDataObject;

public abstract class _PatientAllergyOrCondition extends CayenneDataObject {

    /**
     * These keys keep the snake_case of the mapped attributes and must match the mapping exactly,
     * or the paired accessors no longer reach the mapped attribute.
     */
    public static final String ALLERGY_ID_PROPERTY = "allergy_id";
    public static final String CLIENT_ID_PROPERTY = "client_id";
    public static final String GROUP_ID_PROPERTY = "group_id";
    public static final String NAME_PROPERTY = "name";
    public static final String NOTE_PROPERTY = "note";

    public static final String PA_ID_PK_COLUMN = "PA_ID";

    public void setAllergy_id(Long allergy_id) {
        writeProperty(ALLERGY_ID_PROPERTY, allergy_id);
    }

    public Long getAllergy_id() {
        return (Long) readProperty(ALLERGY_ID_PROPERTY);
    }

    public void setClient_id(String client_id) {
        writeProperty(CLIENT_ID_PROPERTY, client_id);
    }

    public String getClient_id() {
        return (String) readProperty(CLIENT_ID_PROPERTY);
    }

    public void setGroup_id(Long group_id) {
        writeProperty(GROUP_ID_PROPERTY, group_id);
    }

    public Long getGroup_id() {
        return (Long) readProperty(GROUP_ID_PROPERTY);
    }

    public void setName(String name) {
        writeProperty(NAME_PROPERTY, name);
    }

    public String getName() {
        return (String) readProperty(NAME_PROPERTY);
    }

    public void setNote(String note) {
        writeProperty(NOTE_PROPERTY, note);
    }

    public String getNote() {
        return (String) readProperty(NOTE_PROPERTY);
    }

    protected abstract void auditPreDelete();

    protected abstract void auditUpdate();

    protected abstract void auditPostDelete();

}
