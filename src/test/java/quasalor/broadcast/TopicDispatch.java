package quasalor.broadcast;

/**
 * Hands a message to a topic's listeners the way BroadcastManager's receiver does for a datagram
 * from another workstation (wire form parsed, then Topic.notifyListeners). Used by the tests, where a
 * loopback broadcast address has no receiver.
 */
public final class TopicDispatch
{
	private TopicDispatch()
	{
	}

	public static void deliver(String topic, String data)
	{
		Message received = Message.parse(new Message(topic, data).toString());
		BroadcastManager.getInstance().getTopic(received.getTopicName()).notifyListeners(received);
	}
}
