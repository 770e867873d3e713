/*
 * Exposes a stored message through Cayenne's property map, read-only except for its attachments.
 * Each getter fetches its value by name with readProperty and casts it, so the mapped type must
 * match or a ClassCastException follows. There are no setters for the plain fields. Only the
 * attachments collection can change, through its add and remove pair. Sender and recipient appear
 * twice: as String IDs and as MessageUser objects.
 */
package quasalor.admedfx.tables.auto;

import java.util.Date;
import java.util.List;

import quasalor.admedfx.tables.MessageAttachment;
import quasalor.admedfx.tables.MessageUser;

import org.apache.cayenne.CayenneDataObject;

public abstract class _Message extends CayenneDataObject   {

    /**
     * Property names passed to readProperty. Each must equal the mapped attribute or relationship
     * name exactly, because every lookup is by string.
     */
    public static final String DATE_TIME_PROPERTY = "dateTime";
    public static final String FROM_USER_ID_PROPERTY = "fromUserID";
    public static final String FSTATUS_PROPERTY = "fstatus";
    public static final String IMPORTANCE_PROPERTY = "importance";
    public static final String MESSAGE_PROPERTY = "message";
    public static final String READ_PROPERTY = "read";
    public static final String TITLE_PROPERTY = "title";
    public static final String TO_USER_ID_PROPERTY = "toUserID";
    public static final String ATTACHMENTS_PROPERTY = "attachments";
    public static final String FROM_USER_PROPERTY = "fromUser";
    public static final String TO_USER_PROPERTY = "toUser";

    /**
     * Names the primary-key column, which has no getter here.
     */
    public static final String MES_ID_PK_COLUMN = "MES_ID";

    public Date getDateTime() {
        return (Date)readProperty(DATE_TIME_PROPERTY);
    }

    public String getFromUserID() {
        return (String)readProperty(FROM_USER_ID_PROPERTY);
    }

    public String getFstatus() {
        return (String)readProperty(FSTATUS_PROPERTY);
    }

    public String getImportance() {
        return (String)readProperty(IMPORTANCE_PROPERTY);
    }

    public String getMessage() {
        return (String)readProperty(MESSAGE_PROPERTY);
    }

    /**
     * read holds a String, not a boolean, so callers compare string values.
     */
    public String getRead() {
        return (String)readProperty(READ_PROPERTY);
    }

    public String getTitle() {
        return (String)readProperty(TITLE_PROPERTY);
    }

    public String getToUserID() {
        return (String)readProperty(TO_USER_ID_PROPERTY);
    }

    public void addToAttachments(MessageAttachment obj) {
        // Passing true makes Cayenne also set the reverse relationship on obj, if one is mapped,
        // so both sides agree before commit.
        addToManyTarget(ATTACHMENTS_PROPERTY, obj, true);
    }
    public void removeFromAttachments(MessageAttachment obj) {
        removeToManyTarget(ATTACHMENTS_PROPERTY, obj, true);
    }
    @SuppressWarnings("unchecked")
    public List<MessageAttachment> getAttachments() {
        // Returns the list Cayenne manages, which may be fetched on first access. Change it
        // through addToAttachments and removeFromAttachments rather than list operations, so the
        // reverse side stays in step.
        return (List<MessageAttachment>)readProperty(ATTACHMENTS_PROPERTY);
    }

    /**
     * Separate from getFromUserID, which returns a String attribute instead of the related object.
     */
    public MessageUser getFromUser() {
        return (MessageUser)readProperty(FROM_USER_PROPERTY);
    }

    public MessageUser getToUser() {
        return (MessageUser)readProperty(TO_USER_PROPERTY);
    }

}
