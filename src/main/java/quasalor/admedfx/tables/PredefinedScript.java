/*
 * Holds a reusable prescription template whose items are copied from prescription lines. Its save
 * and delete helpers commit the object's whole context. Lifecycle callbacks hand the object to
 * FDataSetter. Equality and hashing follow the permanent primary key once the object has one.
 */
package quasalor.admedfx.tables;

import java.util.List;
import java.util.SortedMap;

import quasalor.admedfx.tables.auto._PredefinedScript;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.ObjectId;
import org.apache.cayenne.PersistentObject;
import org.apache.cayenne.map.ObjAttribute;

public class PredefinedScript extends _PredefinedScript implements ScriptInterface {
    private static int maxDescriptionLength = -1;

    /**
     * Reads the length limit of the description attribute of the NoteMeta entity once, through a
     * throwaway object in the shared context, and caches it in a static field where -1 means not
     * yet read.
     */
    public static int getDescriptionMaxLength() {
        if (maxDescriptionLength < 0) {
            final NoteMeta tmp = VisionsMap.getContext().newObject(NoteMeta.class);
            final SortedMap<String, ObjAttribute> attribMap = Cayenne.getObjEntity(tmp).getAttributeMap();
            ObjAttribute fldAttrib = attribMap.get("description");
            maxDescriptionLength = fldAttrib.getMaxLength();
        }
        return maxDescriptionLength;
    }

    @Override
    public String toString() {
        return getDescription();
    }

    /**
     * Each prescription line becomes a new detail in this script's context carrying code, dosage
     * and repeat; nothing is committed until save.
     */
    public void addScriptItems(List<PrescriptionDetail> detailItems) {
        for (PrescriptionDetail detail : detailItems) {
            final PredefinedScriptDetail newItem = getObjectContext().newObject(PredefinedScriptDetail.class);
            newItem.setProductCode(detail.getProductCode());
            newItem.setDosage(detail.getDosage());
            newItem.setRepeat(detail.getRepeat());
            newItem.setPredefinedScript(this);
            addToNewItems(newItem);
        }
    }
    /**
     * Deprecated and should not be used; items are added through addScriptItems.
     */
    @Override
    @Deprecated
    public void addToItems(PredefinedScriptItem item) {
        // do nothing
    }
    @Override
    protected void onPostAdd() {
        FDataSetter.onPostAdd(this);
    }
    @Override
    protected void onPrePersist() {
        FDataSetter.onPrePersist(this);
    }
    @Override
    protected void onPreUpdate() {
        FDataSetter.onPreUpdate(this);
    }
    /**
     * Commits every pending change in the context, not only this script.
     */
    public void save() {
        getObjectContext().commitChanges();
    }
    public void delete() {
        getObjectContext().deleteObjects(this);
        getObjectContext().commitChanges();
    }
    /**
     * Only marks the items deleted; a later save commits it.
     */
    public void deleteScriptItems() {
        getObjectContext().deleteObjects(getItems());
    }
    /**
     * Compares with any persistent object by integer primary key; objects without a permanent id
     * equal only themselves.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PersistentObject)) return false;
        if (!hasPermanentId(this) || !hasPermanentId((PersistentObject) obj)) return false;
        return (Cayenne.intPKForObject(this) == Cayenne.intPKForObject((PersistentObject) obj));
    }
    /**
     * An unsaved object hashes by identity and switches to its key after commit, so its hash
     * changes at that point.
     */
    @Override
    public int hashCode() {
        if (hasPermanentId(this)) return Cayenne.intPKForObject(this);
        return super.hashCode();
    }
    private static boolean hasPermanentId(PersistentObject o) {
        final ObjectId id = o.getObjectId();
        return id != null && !id.isTemporary();
    }
}
