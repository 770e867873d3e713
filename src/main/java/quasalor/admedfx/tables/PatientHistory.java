/*
 * Patient history record that saves through its context and broadcasts a change notice keyed by
 * patient number. save maps commit outcomes to SaveResult: success notifies others, an
 * optimistic-lock conflict invalidates the object and reports HAS_CHANGED, and other failures roll
 * back and are checked for duplicates. isNew and isDeleted read the persistence state, and
 * isDeleted also checks that an unsaved record's patient still exists.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._PatientHistory;
import quasalor.broadcast.SendsMessage;

import org.apache.cayenne.FaultFailureException;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.access.OptimisticLockException;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.SelectQuery;

public class PatientHistory extends _PatientHistory implements CayenneInterface, SendsMessage {

    public PatientHistory() {
        super();
    }

    public boolean isNew() {
        if (getPersistenceState() == PersistenceState.NEW)
            return true;
        else
            return false;
    }

    public boolean isDeleted() {
        // A new history whose patient number matches no Patient row counts as deleted; the count
        // runs in the shared VisionsMap context, not this object's.
        if (getPersistenceState() == PersistenceState.NEW) {
            SelectQuery ptExists = new SelectQuery(Patient.class);
            ptExists.setQualifier(ExpressionFactory.matchExp("patientNo", getPatientNo()));
            if (CayenneAggregateUtils.count(VisionsMap.getContext(), ptExists) == 0) return true;
            else return false;
        } else if (getPersistenceState() == PersistenceState.TRANSIENT)
            return true;
        else
            return false;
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

    @Override
    protected void auditUpdate() {
        FDataAudit.auditUpdate(this);
    }

    public SaveResult save() {
        if (getPersistenceState() != PersistenceState.TRANSIENT) {
            try {
                getObjectContext().commitChanges();
                // Sent only after a successful commit, with topic "History:<patientNo>" and a
                // signature naming this object and context.
                VisionsMap.notifyOthers(getTopicID(), getTopicSignature());
                return SaveResult.SUCEEDED;
            } catch (OptimisticLockException e) {
                // Invalidating makes the next read refetch the other user's values; if reading the
                // updating user faults, the object is detached and FAILED returned.
                getObjectContext().invalidateObjects(this);
                try {
                    System.err.println("Updated by: " + FDataAudit.checkUser(getFuser()));
                } catch (FaultFailureException fe) {
                    setObjectContext(null);
                    return SaveResult.FAILED;
                }
                return SaveResult.HAS_CHANGED;
            } catch (Exception ex) {
                // Any other failure rolls back all changes in the context; a duplicate-key failure
                // gives DUPLICATE_ERROR, anything else is printed and gives FAILED.
                getObjectContext().rollbackChanges();
                if (VisionsMap.isDuplicateFailure(ex)) {
                    return SaveResult.DUPLICATE_ERROR;
                } else {
                    ex.printStackTrace();
                }
            }
        }
        return SaveResult.FAILED;
    }

    @Override
    public String getTopicID() {
        return "History" + ":" + getPatientNo();
    }

    @Override
    public String getTopicSignature() {
        // Combines this object's hashCode with its context's, e.g. "12345@67890".
        return hashCode() + "@" + getObjectContext().hashCode();
    }
}
