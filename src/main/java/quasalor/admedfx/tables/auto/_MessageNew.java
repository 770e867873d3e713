/*
 * Holds a message that can be written. Unlike _Message, it has a setter for each field, and
 * writeProperty records each change in the object's Cayenne context until commit. Sender and
 * recipient are to-one links of different types, a User and a MessageUser. They are set with
 * setToOneTarget so the reverse side is updated too. Subclasses must supply five callbacks whose
 * names match Cayenne lifecycle events.
 */
package quasalor.admedfx.tables.auto;

import java.util.Date;

import quasalor.admedfx.tables.MessageUser;
import quasalor.admedfx.tables.User;

import org.apache.cayenne.CayenneDataObject;

public abstract class _MessageNew extends CayenneDataObject  {

	public static final String FDATE_PROPERTY = "fdate";
	public static final String FSTATUS_PROPERTY = "fstatus";
	public static final String FUSER_PROPERTY = "fuser";
	public static final String IMPORTANCE_PROPERTY = "importance";
	
	public static final String MESSAGE_PROPERTY = "message";
	public static final String TITLE_PROPERTY = "title";
	public static final String FROM_WHOM_PROPERTY = "fromWhom";
	public static final String TO_WHOM_PROPERTY = "toWhom";

	public static final String MES_ID_PK_COLUMN = "MES_ID";

	/**
	 * fdate here is a java.util.Date, while the other classes here type fdate as Timestamp.
	 */
	public void setFdate(Date fdate) {
		writeProperty(FDATE_PROPERTY, fdate);
	}
	public Date getFdate() {
		return (Date)readProperty(FDATE_PROPERTY);
	}

	public void setFstatus(String fstatus) {
		writeProperty(FSTATUS_PROPERTY, fstatus);
	}
	public String getFstatus() {
		return (String)readProperty(FSTATUS_PROPERTY);
	}

	public void setFuser(String fuser) {
		writeProperty(FUSER_PROPERTY, fuser);
	}
	public String getFuser() {
		return (String)readProperty(FUSER_PROPERTY);
	}

	public void setImportance(String importance) {
		writeProperty(IMPORTANCE_PROPERTY, importance);
	}
	public String getImportance() {
		return (String)readProperty(IMPORTANCE_PROPERTY);
	}

	public void setMessage(String message) {
		writeProperty(MESSAGE_PROPERTY, message);
	}
	public String getMessage() {
		return (String)readProperty(MESSAGE_PROPERTY);
	}

	public void setTitle(String title) {
		writeProperty(TITLE_PROPERTY, title);
	}
	public String getTitle() {
		return (String)readProperty(TITLE_PROPERTY);
	}
	
	public void setFromWhom(User fromWhom) {
		// true asks Cayenne to update the reverse relationship on fromWhom as well, if one is
		// mapped. Passing null clears the link.
		setToOneTarget(FROM_WHOM_PROPERTY, fromWhom, true);
	}
	public User getFromWhom() {
		return (User)readProperty(FROM_WHOM_PROPERTY);
	}

	public void setToWhom(MessageUser toWhom) {
		setToOneTarget(TO_WHOM_PROPERTY, toWhom, true);
	}
	public MessageUser getToWhom() {
		return (MessageUser)readProperty(TO_WHOM_PROPERTY);
	}	

    /**
     * Concrete subclasses must implement all five of these hooks. Nothing in this class calls
     * them.
     */
    protected abstract void onPostAdd();

    protected abstract void onPreUpdate();

    protected abstract void onPostPersist();

    protected abstract void onPostUpdate();

    protected abstract void onPrePersist();
}
