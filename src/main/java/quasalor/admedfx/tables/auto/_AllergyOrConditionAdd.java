/*
 * Base persistent class for an allergy or condition entry holding a name, a numeric group, and the
 * fdate, fstatus and fuser values, each read and written through Cayenne's property calls.
 * Concrete subclasses must implement the three lifecycle callbacks.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Timestamp;

import org.apache.cayenne.CayenneDataObject;

public abstract class _AllergyOrConditionAdd extends CayenneDataObject {

    public static final String FDATE_PROPERTY = "fdate";
    public static final String FSTATUS_PROPERTY = "fstatus";
    public static final String FUSER_PROPERTY = "fuser";
    public static final String GROUP_PROPERTY = "group";
    public static final String NAME_PROPERTY = "name";

    /**
     * ALL_ID is the key column and has no property, so these accessors cannot set it.
     */
    public static final String ALL_ID_PK_COLUMN = "ALL_ID";

    public void setFdate(Timestamp fdate) {
        writeProperty("fdate", fdate);
    }
    public Timestamp getFdate() {
        return (Timestamp)readProperty("fdate");
    }

    public void setFstatus(String fstatus) {
        writeProperty("fstatus", fstatus);
    }
    public String getFstatus() {
        return (String)readProperty("fstatus");
    }

    public void setFuser(String fuser) {
        writeProperty("fuser", fuser);
    }
    public String getFuser() {
        return (String)readProperty("fuser");
    }

    /**
     * group is a boxed Long and can be null when no group is set, so unboxing it to a long without
     * a check would throw.
     */
    public void setGroup(Long group) {
        writeProperty("group", group);
    }
    public Long getGroup() {
        return (Long)readProperty("group");
    }

    public void setName(String name) {
        writeProperty("name", name);
    }
    public String getName() {
        return (String)readProperty("name");
    }


    protected abstract void onPostAdd();

    protected abstract void onPreUpdate();

    protected abstract void onPrePersist();

}
