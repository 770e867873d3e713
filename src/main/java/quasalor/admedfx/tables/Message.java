/*
 * Message entity whose flags are stored as one-letter codes, with the read state exposed as a
 * JavaFX property. Read and pinned changes go straight to the database by SQL and are mirrored
 * into the object without marking it changed.
 */
package quasalor.admedfx.tables;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import quasalor.admedfx.tables.auto._Message;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.query.SQLTemplate;

public class Message extends _Message implements MessageInterface, CayenneInterface
{
	public long getMsgID()
	{
		if (getPersistenceState() != PersistenceState.TRANSIENT)
			return Cayenne.longPKForObject(this);
		return -1L;  // not registered with a context, so no primary key yet
	}
	@Override
	public boolean isImportant()
	{
		return getImportance().startsWith("Y");
	}
	@Override
	public boolean isPinned()
	{
		// Only a status starting with H means hidden; U or any other code counts as pinned.
		return ! getFstatus().startsWith("H");  //hidden status
	}
	@Override
	public boolean isUnread()
	{
		return getRead().startsWith("N");
	}
	/**
	 * Until set, get falls back to the stored read column. set writes the read field directly,
	 * bypassing change tracking; setRead updates the row itself by SQL before calling it.
	 */
	private transient ObjectProperty<Boolean> unreadProp = new SimpleObjectProperty<>()
	{
		@Override
		public Boolean get()
		{
			Boolean val = super.get();
			if (val == null)
				return Message.this.isUnread();
			return val;
		}
		@Override
		public void set(Boolean val)
		{
			Message.this.writePropertyDirectly("read", val ? "N" : "Y");
			super.set(val);
		}
	};
	public ReadOnlyObjectProperty<Boolean> unreadProperty()
	{
		return unreadProp;
	}
	public void setRead(boolean isRead)
	{
		// A transient message has no key, so nothing is updated or notified.
		if (getPersistenceState() != PersistenceState.TRANSIENT)
		{
			long PK_ID = Cayenne.longPKForObject(this);
			String updateSql = new StringBuilder("update MESSAGES set MES_READSTATE='").append(isRead ? "Y" : "N").append("' where MES_ID = ").append(PK_ID).toString();
			SQLTemplate updateQry = new SQLTemplate(getClass(), updateSql);
			// Runs at once, outside commitChanges, so the update is not left pending in the
			// context.
			getObjectContext().performGenericQuery(updateQry);
			unreadProp.set(!isRead);
			VisionsMap.notifyOthers(getFromUser().getTopicID(), getToUser().getTopicSignature());
		}
	}
	@Override
	public void setPinned(boolean pin)
	{
		long PK_ID = Cayenne.longPKForObject(this);
		String updateSql = new StringBuilder("update MESSAGES set FSTATUS='").append(pin ? 'U' : 'H').append("' where MES_ID = ").append(PK_ID).toString();
		SQLTemplate updateQry = new SQLTemplate(getClass(), updateSql);
		getObjectContext().performGenericQuery(updateQry);
		writePropertyDirectly("fstatus", pin ? "U" : "H");
	}
	@Override
	public String toString()
	{
		MessageUser toUser = getToUser();
		String surname = toUser.getSurname();
		String first = toUser.getFirstname();
		String recipient = (first == null ? "" : first);
		if (surname != null)
			recipient += (recipient.isBlank() ? "" : " ")+surname;
		MessageUser fromUser = getFromUser();
		surname = fromUser.getSurname();
		first = fromUser.getFirstname();
		String sender = (first == null ? "" : first);
		if (surname != null)
			sender += (sender.isBlank() ? "" : " ")+surname;
		// Null name parts are skipped, so a recipient with only the surname Smith shows as
		// "Smith". Only the first run of newlines in the text becomes one space.
		return sender+" to "+recipient+": "+getMessage().replaceFirst("\\n+", " ");
	}
}
