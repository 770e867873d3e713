package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._ActivityResult;

/**
 * A class that is a "result" of a single function in a single activity of an
 * appointment. It is related to a specific appointment by date and number, and
 * specifically to a function in an activity for that particular appointment by
 * field name.
 * 
 *
 */
public class ActivityResult extends _ActivityResult {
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
     * Results also get an audit record on update, which the other tables here do not override.
     */
    @Override
    protected void auditUpdate() {
        FDataAudit.auditUpdate(this);
    }
}
