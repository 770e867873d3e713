/*
 * Callback that Topic.notifyListeners invokes for each incoming message on its topic.
 */
package quasalor.broadcast;

public interface MessageListener
{
	public void onMessage(Message callbackMessage);
}
