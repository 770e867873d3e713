/*
 * Wraps an e-mail record so it can be stored and extended. Its lifecycle hooks hand the
 * bookkeeping columns to FDataSetter. save() commits the whole object context, and getEmailMeta()
 * finds the EmailMeta with the same primary key. addAttachment() adds new EmailAttachment rows in
 * the same context.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._EmailNew;
import quasalor.util.email.Attachment;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.PersistenceState;

public class EmailNew extends _EmailNew {
    /**
     * Set to true the first time save() runs while the object is still NEW, and from then on later
     * edits may be saved too. An object fetched from the database never sets it, so save() returns
     * FAILED for it.
     */
    private boolean canSaveUpdates = false;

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
     * Commits the message to the database. It does not send it.
     *
     * @return SUCEEDED if the commit worked, otherwise FAILED
     */
    public SaveResult save() {
        if (getPersistenceState() == PersistenceState.NEW) {
            canSaveUpdates = true;
        }
        if (canSaveUpdates) {
            try {
                // Commits every pending change in this object context, not only this message and
                // its attachments.
                getObjectContext().commitChanges();
                return SaveResult.SUCEEDED;
            } catch (Exception EX) {
                // Failures are printed and reported as FAILED, never rethrown to the caller.
                EX.printStackTrace();
            }
        }
        return SaveResult.FAILED;
    }

    public EmailInterface getEmailMeta() {
        if (getPersistenceState() == PersistenceState.NEW) {
            return null;//to new
        } else {
            // A NEW object has no primary key yet, which is why null is returned above; otherwise
            // this object's long key fetches the EmailMeta with the same key from the shared
            // VisionsMap context.
            return Cayenne.objectForPK(VisionsMap.getContext(), EmailMeta.class, Cayenne.longPKForObject(this));
        }
    }

    public void addAttachment(Attachment attachment) {
        // The attachment is created in this message's own context, so the next save() commits it
        // together with the message.
        EmailAttachment newAttach = getObjectContext().newObject(EmailAttachment.class);
        newAttach.setSource(attachment.getDbSource());
        newAttach.setSourceId(attachment.getSourceID());
        newAttach.setDescription(attachment.getName());
        newAttach.setSize(attachment.getSize());
        addToAttachments(newAttach);
    }
}
