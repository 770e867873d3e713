/*
 * Common view of a message, with a default query that loads the recent conversation between its
 * two users.
 */
package quasalor.admedfx.tables;

import java.util.Date;
import java.util.List;

import org.apache.cayenne.exp.Expression;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SelectQuery;
import org.apache.cayenne.query.SortOrder;

public interface MessageInterface
{
	Date getDateTime();
	String getFromUserID();
	String getToUserID();
	String getMessage();
	List<MessageAttachment> getAttachments();
	boolean isImportant();
	boolean isPinned();
	void setPinned(boolean pin);
	/**
	 * Implementations without read tracking are always treated as unread.
	 */
	default boolean isUnread()
	{
		return true;
	}
	default List<MessageInterface> getAssociatedMessages()
	{
		SelectQuery messagesQry = new SelectQuery(Message.class);
		// The setting counts 31-day months: a value of 3 gives 93 days, or 93 × 86,400,000
		// milliseconds.
		long days = 31 * Settings.getValue(Settings.IntValue.MESSAGE_HISTORY_TIMEFRAME);
		long millis = days * 24 * 60 * 60 * 1000;
		Date timeSpan = new Date(System.currentTimeMillis()- millis);
		// Both filters together keep messages in either direction between the two users.
		messagesQry.andQualifier(ExpressionFactory.inExp("toUserID", getFromUserID(), getToUserID()));
		messagesQry.andQualifier(ExpressionFactory.inExp("fromUserID", getFromUserID(), getToUserID()));
		// excludes messages a user sent to themselves
		messagesQry.andQualifier(Expression.fromString("toUserID != fromUserID"));
		messagesQry.andQualifier(ExpressionFactory.greaterExp("dateTime", timeSpan));
		// Messages with status D are excluded.
		messagesQry.andQualifier(ExpressionFactory.noMatchExp("fstatus", "D"));
		messagesQry.addOrdering("dateTime", SortOrder.ASCENDING);
		messagesQry.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
		// Attachments are fetched along with the messages rather than one message at a time.
		messagesQry.addPrefetch("attachments");
		return VisionsMap.getContext().performQuery(messagesQry);
	}

}
