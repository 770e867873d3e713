/*
 * Persistent title of a summary view that owns ordered detail rows and commits for its whole
 * object context. Details are created in the title's context through addNewDetail and come back
 * from getDetails sorted by their order attribute. Renaming a stored title goes through rename,
 * which commits the new name and then rewrites the name column of the detail table by SQL,
 * restoring the old name if that step fails.
 */
package quasalor.admedfx.tables;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quasalor.admedfx.tables.auto._SummaryViewTitle;

import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.query.Ordering;
import org.apache.cayenne.query.SQLTemplate;
import org.apache.cayenne.query.SortOrder;

public class SummaryViewTitle extends _SummaryViewTitle {

    private final Ordering newOrder = new Ordering("order", SortOrder.ASCENDING);

    public SummaryViewDetails addNewDetail() {
        SummaryViewDetails newDetail
                = getObjectContext().newObject(SummaryViewDetails.class);
        addToDetails(newDetail);
        return newDetail;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<SummaryViewDetails> getDetails() {
        List<SummaryViewDetails> details = super.getDetails();
        // Sorts the relationship list in place, ascending by the order property, so each call
        // returns the details in display order.
        newOrder.orderList(details);
        return details;
    }

    public boolean hasChanges() {
        return getObjectContext().hasChanges();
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

    public void save() {
        getObjectContext().commitChanges();
    }

    public void rollbackChanges() {
        getObjectContext().rollbackChanges();
    }

    public void delete() {
        getObjectContext().deleteObjects(this);
        getObjectContext().commitChanges();
    }

    public void rename(String newName) {
        String oldName = getName();
        // Pending edits on this title are refused with IllegalStateException rather than being
        // committed along with the rename.
        if (getPersistenceState() == PersistenceState.MODIFIED) {
            throw new IllegalStateException();
        } else if (getPersistenceState() == PersistenceState.COMMITTED) {
            boolean titleCommitted = false;
            try {
                // super.setName is used because this class's setName sends committed titles back
                // here, and after this call the title is MODIFIED, which setName would reject.
                super.setName(newName);
                getObjectContext().commitChanges();
                titleCommitted = true;

                Map<String, String> parameters = new HashMap<>();
                parameters.put("oldName", oldName);
                parameters.put("newName", newName);

                String sql = "update SUM_VIEW_DEATIAL set SV_NAME=#bind($newName) where SV_NAME=#bind($oldName)";
                SQLTemplate updDetailFK = new SQLTemplate(SummaryViewDetails.class, sql);

                VisionsMap.getContext().performNonSelectingQuery(updDetailFK.createQuery(parameters));

            } catch (Exception e) {
                rollbackChanges();
                // If the title was already committed, the old name is written back and committed
                // so that title and details stay consistent, and the failure is then rethrown
                // unchecked.
                if (titleCommitted) {
                    super.setName(oldName);
                    getObjectContext().commitChanges();
                }
                throw new RuntimeException(e);
            }
        } else {
            super.setName(newName);
        }
    }

    @Override
    public void setName(String newName) {
        if (getPersistenceState() == PersistenceState.COMMITTED) {
            rename(newName);
        } else if (getPersistenceState() == PersistenceState.MODIFIED) {
            throw new IllegalStateException();
        } else {
            super.setName(newName);
        }

    }

    @Override
    public String toString() {
        return getName();
    }

}
