/*
 * Runs a background daemon that polls the online support chat for one user and saves each new
 * message as a local record. The constructor starts the thread at once, and run() loops until
 * cancel() is called or the server reports the chat closed. Each pass fetches messages after the
 * chat's stored last-message ID and saves them with sender and receiver set by who wrote them. It
 * then advances that ID and notifies listeners once if anything arrived. trigger() refreshes the
 * online flag and forces an immediate pass.
 */
package quasalor.admedfx.messaging;

import java.util.function.Consumer;

import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.ChatSettings;
import quasalor.admedfx.tables.MessageNew;
import quasalor.admedfx.tables.MessageSupport;
import quasalor.admedfx.tables.MessageUser;
import quasalor.admedfx.tables.MessageUserInterface;
import quasalor.admedfx.tables.User;
import quasalor.broadcast.Message;

import others.ralleytn.simple.json.JSONArray;
import others.ralleytn.simple.json.JSONObject;

class OnlineChatCheckThread extends Thread {
	
	private MessageUser supportUser;
	/**
	 * Chooses the polling interval; it is set only in the constructor and trigger(), so a change
	 * in support availability is seen only after trigger().
	 */
	private volatile boolean online = false;
	private volatile boolean cancelled = false;
	private volatile boolean triggered = false;
	private User curentUser;
	/**
	 * Compared with the server's chat-closed value; a match stops polling and marks the local chat
	 * closed.
	 */
	private String CHAT_CANCELLED = ChatSettings.getValue(ChatSettings.StrValue.CHAT_CANCELLED_CHECK_VALUE);
	/**
	 * Sender ID that marks a message as written by the visitor, meaning the current user, rather
	 * than by support staff.
	 */
	private String VISITOR_ID = ChatSettings.getValue(ChatSettings.StrValue.VISITOR_ID_CHECK_VALUE);
	private Consumer<Message> newMessagesNotifier;
	/**
	 * Holds 0 before the first wait and after trigger(); otherwise it is an absolute deadline in
	 * epoch milliseconds.
	 */
	private volatile long nextCheckTime;
	
	public OnlineChatCheckThread(User current,MessageUser support,Consumer<Message> notifier) {
		curentUser = current;
		supportUser = support;
		newMessagesNotifier = notifier;
		online = support.isOnline();
		setName("OnlineSupportMessagesCheck");
		setPriority(Thread.MIN_PRIORITY);
		setDaemon(true);
		// Every field is assigned above this call, because the new thread may read them straight
		// away.
		start();
	}
	
	@Override
	public void run() {
		while(!cancelled) {
			// A nextCheckTime of 0 means the first pass or a trigger() call, so messages are fetched once
			// even while support is offline.
			if(online || nextCheckTime == 0 || triggered) {
				triggered = false;
				MessageSupport chat = curentUser.getSupportChat();
				// An empty Optional from a failed request skips this pass, and the next attempt
				// comes after the normal interval.
				OnlineChatService.fetchMessages(chat).ifPresent(result ->{
					processNewMessages(OnlineFields.MESSAGE_LIST.getArray(result));
					chat.setLastMessage(OnlineFields.LAST_MESSAGE_ID.getString(result));
					if(OnlineFields.CHAT_CLOSED.getString(result).equals(CHAT_CANCELLED)) {
						// The wait loop also checks cancelled, so the thread exits right after
						// this pass.
						cancelled = true;
						chat.setChatStatus("C");
					}
					chat.save();
				});
			}
			// Online polls every 20 s and offline every 20 min (1,200,000 ms). nextCheckTime becomes an
			// absolute deadline.
			nextCheckTime = online ? 20000 : 1200000l;
			nextCheckTime += System.currentTimeMillis();
			while(!cancelled && !triggered && System.currentTimeMillis() < nextCheckTime) {
				try {
					// Short sleeps let cancel() or trigger() (nextCheckTime = 0) end the wait within about 4
					// s.
					Thread.sleep(4096);
				} catch (InterruptedException ignore) { }
			}
		}
		// Clears the references once the loop ends, while the finished thread object may still be
		// held through isCancelled().
		supportUser = null;
		curentUser = null;
	}

	private void processNewMessages(JSONArray<JSONObject> messages) {
		for(JSONObject messageItem : messages) {
			String supportPerson;
			MessageUserInterface sender, reciever;
			// A match means the user wrote it, so the user is sender and there is no prefix;
			// otherwise the staff name is prefixed, e.g. "<name>: hello".
			if(OnlineFields.MESSAGE_FROM_ID.getString(messageItem).equals(VISITOR_ID)) {
				supportPerson = "";
				sender = curentUser;
				reciever = supportUser;
			} else {
				supportPerson = OnlineFields.MESSAGE_FROM_NAME.getString(messageItem) + ": ";
				sender = supportUser;
				reciever = curentUser;
			}
			MessageNew dbMsg = CayenneUtils.newObject(MessageNew.class);
			dbMsg.setMessage(supportPerson+OnlineFields.MESSAGE_TEXT.getString(messageItem));
			dbMsg.setFromToSupport(sender, reciever);
			dbMsg.setImportance("N");
			dbMsg.save();
		}
		// A batch of two messages gives two saves but only one notification, carrying the user's
		// topic ID and the support user's topic signature.
		if(messages.size() > 0) 
			newMessagesNotifier.accept(new Message(curentUser.getTopicID(),supportUser.getTopicSignature()));
	}
	
	public boolean isCancelled() {
		// Also true once run() has exited for any reason, such as an uncaught exception.
		return cancelled || getState() == Thread.State.TERMINATED;
	}
	
	public void cancel() {
		cancelled = true;
	}
	
	/**
	 * The next pass fetches even if support is still offline, because nextCheckTime is 0.
	 */
	public void trigger() {
		online = supportUser.isOnline();
		triggered = true;
		nextCheckTime = 0;
	}
}
