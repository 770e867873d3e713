/*
 * Maps a reusable script header, keyed by MSG_ID, with two to-many lists: items of
 * PredefinedScriptItem and newItems of PredefinedScriptDetail. Attribute accessors go through
 * writeProperty and readProperty, so the owning ObjectContext tracks changes and hollow objects
 * fault in on read. The add and remove methods change a list through Cayenne so that the change is
 * recorded for commit. Subclasses provide the lifecycle hooks.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Timestamp;
import java.util.List;

import quasalor.admedfx.tables.PredefinedScriptDetail;
import quasalor.admedfx.tables.PredefinedScriptItem;

import org.apache.cayenne.CayenneDataObject;

public abstract class _PredefinedScript extends CayenneDataObject {

    public static final String DESCRIPTION_PROPERTY = "description";
    public static final String FDATE_PROPERTY = "fdate";
    public static final String FSTATUS_PROPERTY = "fstatus";
    public static final String FUSER_PROPERTY = "fuser";
    public static final String GROUP_TYPE_PROPERTY = "groupType";

    public static final String ITEMS_PROPERTY = "items";
    public static final String NEW_ITEMS_PROPERTY = "newItems";

    public static final String MSG_ID_PK_COLUMN = "MSG_ID";

    public void setDescription(String description) {
        writeProperty("description", description);
    }
    public String getDescription() {
        return (String)readProperty("description");
    }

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

    public void setGroupType(String groupType) {
        writeProperty("groupType", groupType);
    }
    public String getGroupType() {
        return (String)readProperty("groupType");
    }

    /**
     * The true flag also updates the reverse to-one on the added object when one is mapped.
     * _PredefinedScriptItem declares no link back here, while _PredefinedScriptDetail does.
     */
    public void addToItems(PredefinedScriptItem obj) {
        addToManyTarget("items", obj, true);
    }

    public void removeFromItems(PredefinedScriptItem obj) {
        removeToManyTarget("items", obj, true);
    }

    @SuppressWarnings("unchecked")
    public List<PredefinedScriptItem> getItems() {
        return (List<PredefinedScriptItem>)readProperty("items");
    }

    public void addToNewItems(PredefinedScriptDetail obj) {
        addToManyTarget("newItems", obj, true);
    }

    public void removeFromNewItems(PredefinedScriptDetail obj) {
        removeToManyTarget("newItems", obj, true);
    }

    @SuppressWarnings("unchecked")
    public List<PredefinedScriptDetail> getNewItems() {
        return (List<PredefinedScriptDetail>)readProperty("newItems");
    }


    protected abstract void onPostAdd();

    protected abstract void onPreUpdate();

    protected abstract void onPrePersist();

}
