/*
 * PMB detail record with a caller-set, non-persisted isNew flag that picks its broadcast topic,
 * and a lookup of the PatientPmbMeta that shares its primary key. save commits or rolls back the
 * whole context, and refresh invalidates this object so its values are refetched.
 */
package quasalor.admedfx.tables;

import java.sql.Timestamp;

import quasalor.admedfx.tables.auto._PatientPmbDetail;
import quasalor.broadcast.SendsMessage;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.FaultFailureException;
import org.apache.cayenne.PersistenceState;

public class PatientPmbDetail extends _PatientPmbDetail implements SendsMessage {

    /**
     * Not persisted; set by callers through setNew and used only to choose the topic ID.
     */
    private transient boolean isNew = false;

    public PatientPmbDetail() {
        super();
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean value) {
        isNew = value;
    }

    public PatientPmbMeta getPmbMeta() {
        // An unsaved record has no primary key yet, so null is returned; otherwise the meta row
        // with this object's long key is fetched.
        if (getPersistenceState() == PersistenceState.NEW)
            return null;
        else return Cayenne.objectForPK(getObjectContext(), PatientPmbMeta.class, Cayenne.longPKForObject(this));
    }

    // NB - Lifecycle events -------------------------------------------------------------------------------------------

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

    public boolean save() {
        // Any failure rolls back every change in the context and returns false.
        try {
            this.getObjectContext().commitChanges();
            return true;
        } catch (Exception e) {
            getObjectContext().rollbackChanges();
            return false;
        }
    }

    public void refresh() {
        // Invalidating makes the next property access refetch from the database.
        getObjectContext().invalidateObjects(PatientPmbDetail.this);
    }

    @Override
    public String getTopicID() {
        // New records use the client, e.g. "PMBSummary4Pt:<client_id>"; saved ones use the primary
        // key, "PMBSummary:<pk>".
        if (isNew) {
            return "PMBSummary4Pt:" + getClient_id();
        } else {
            return "PMBSummary:" + Cayenne.pkForObject(this);
        }
    }

    @Override
    public String getTopicSignature() {
        Timestamp lastUpdate = null;
        // If the last-update timestamp cannot be faulted in, the current time is used so a
        // signature is still produced.
        try {
            lastUpdate = getFdate();
        } catch (FaultFailureException e) {
            lastUpdate = new Timestamp(System.currentTimeMillis());
        }
        return hashCode() + "@" + lastUpdate;
    }
}
