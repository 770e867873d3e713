/*
 * Holds an e-mail template. Its lifecycle hooks stamp a hex hash of the body, the current user and
 * a date rounded to the minute. save() commits the context. On an optimistic lock conflict it
 * either reloads the object and reports HAS_CHANGED, or, when the row is gone, copies the
 * description and body into a fresh template that getInstance() then returns.
 */
package quasalor.admedfx.tables;

import java.sql.Timestamp;

import quasalor.admedfx.tables.auto._EmailTemplate;

import org.apache.cayenne.FaultFailureException;
import org.apache.cayenne.access.OptimisticLockException;

import others.security.PC_User;

public class EmailTemplate extends _EmailTemplate {

    public static EmailTemplate createNew() {
        return VisionsMap.getContext().newObject(EmailTemplate.class);
    }
    /**
     * Set only when save() finds that the stored row no longer exists; otherwise it stays null.
     */
    private EmailTemplate deleteReplacement;

    public EmailTemplate getInstance() {
        return deleteReplacement;
    }

    public SaveResult save() {
        SaveResult result = SaveResult.FAILED;
        try {
            getObjectContext().commitChanges();
            result = SaveResult.SUCEEDED;
        } catch (OptimisticLockException e) {
            // Captured before invalidating, because invalidation drops the unsaved in-memory
            // values.
            String name = getDescription();
            String body = getBody();

            try {
                getObjectContext().invalidateObjects(this);
                // Reading a property after invalidation refetches the row, and if the row has been
                // deleted Cayenne throws FaultFailureException, which is handled below.
                System.err.println("Updated by: " + getFuser());
                result = SaveResult.HAS_CHANGED;

            } catch (FaultFailureException e2) {
                deleteReplacement = EmailTemplate.createNew();
                deleteReplacement.setDescription(name);
                deleteReplacement.setBody(body);
                // The replacement's own save result is not checked.
                deleteReplacement.save();

                result = SaveResult.SUCCEDED_NEW_INSTANCE;
            }
        }
        return result;
    }

    public void delete() {
        getObjectContext().deleteObjects(this);
        getObjectContext().commitChanges();
    }

    @Override
    protected void onPostAdd() {
        // A new template has no body yet, so the hash of a fixed text is stored instead.
        setF_Values("NONE".hashCode());
    }

    @Override
    protected void onPrePersist() {
        setF_Values(getBody().hashCode());
    }

    @Override
    protected void onPreUpdate() {
        setF_Values(getBody().hashCode());
    }

    private void setF_Values(int hashCode) {
        setHash(Integer.toHexString(hashCode));
        setFuser(VisionsMap.getCurrentUser().getId() + "@" + PC_User.getComputerNameAndUser());
        setSmallDateTime();
    }

    private void setSmallDateTime() {
        // Rounds to the nearest whole minute: 125 s has sec 5 and becomes 120, while 150 s has sec
        // 30 and becomes 180.
        long now = System.currentTimeMillis() / 1000L;
        long sec = (now %60);
        if (sec < 30) {
            now -= sec;
        } else {
            now += (60 - sec);
        }
        setFdate(new Timestamp(now*1000));
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
