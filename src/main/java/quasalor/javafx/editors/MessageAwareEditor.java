/*
 * Keeps an editor subscribed to the message topic of its current data object and refreshes it on
 * the JavaFX thread when a qualifying message arrives. registerMessageListener swaps subscriptions
 * when the data object changes, doing the add on a worker thread. onMessage filters messages and
 * runs handleRefreshAction under busyLock, and doDispose unsubscribes. The data, topic and
 * listener id fields are guarded by this object's monitor.
 */
package quasalor.javafx.editors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.ToggleButton;

import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.broadcast.Message;
import quasalor.broadcast.SendsMessage;

/** A base class for Viewers that may need to display changes that occurred
 * outside of this session. Messages received on the data's topic trigger a
 * refresh while auto refresh is selected.
 * <p>
 * The auto refresh button, if present, is initialised from the settings.
 *
 */
public abstract class MessageAwareEditor<T> extends NotifyingEditor<T> {

	@FXML
	protected ToggleButton autoRefresh;

	protected boolean blockBackgroundRefresh = false;
	protected boolean isBackgroundRefresh = false;
	private String topic;
	private String topicListenerID;
	private SendsMessage data;

	protected synchronized void registerMessageListener(SendsMessage dataObj) {
		if (data != dataObj) {
			if (data != null && topicListenerID != null) {
				VisionsMap.removeMessageListener(topic, topicListenerID);
				topicListenerID = null;
			} else if (autoRefresh != null) {
				autoRefresh.setSelected(Settings.getValue(Settings.BooleanValue.AUTO_REFRESH));
			}
			data = dataObj;
			if (data != null) {
				final String newTopic = data.getTopicID();
				final SendsMessage registered = data;
				topic = newTopic;
				new Thread(() -> {
					String id = VisionsMap.addMessageListener(newTopic, this::onMessage);
					synchronized (this) {
						// If the data object changed while the add was running, the new listener
						// is removed at once so only the latest object stays subscribed.
						if (data == registered) {
							topicListenerID = id;
						} else {
							VisionsMap.removeMessageListener(newTopic, id);
						}
					}
				}).start();
			}
		}
	}

	protected void onMessage(Message remote) {
		if (!blockBackgroundRefresh
			&& data != null
			&& (autoRefresh == null  ||  autoRefresh.isSelected())
			&& !remote.getMessageData().equals(data.getTopicSignature())) {

			Platform.runLater(() -> {
				// A refresh that finds the editor busy is dropped, not queued.
				if (busyLock.tryAcquire()) {
					try {
						isBackgroundRefresh = true;
						handleRefreshAction();
					} finally {
						isBackgroundRefresh = false;
						busyLock.release();
					}
				}
			});
		}
	}

	protected abstract void handleRefreshAction();

	@Override
	protected void doDispose() {
		// Set before taking the lock so messages arriving during teardown are already ignored.
		blockBackgroundRefresh = true;
		synchronized (this) {
			if (topicListenerID != null) {
				VisionsMap.removeMessageListener(topic, topicListenerID);
				topicListenerID = null;
			}
			data = null;
		}
		super.doDispose();
	}

}
