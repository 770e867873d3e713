/*
 * Checks that Message.parse reads both the string that Message.toString produces and a tagged
 * form. Then checks that a listener added to a topic gets a published message, and gets nothing
 * once it is removed.
 */
package quasalor.broadcast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TopicDispatchTest
{
	@Test
	void parsesBothWireForms()
	{
		Message plain = Message.parse(new Message("Appointments", "42 changed").toString());
		assertEquals("Appointments", plain.getTopicName());
		assertEquals("42 changed", plain.getMessageData());

		// Here the data element comes before the topic element, and each value still comes back
		// from its own getter.
		Message xml = Message.parse("<messageData>7 deleted</messageData><topicName>Patients</topicName>");
		assertEquals("Patients", xml.getTopicName());
		assertEquals("7 deleted", xml.getMessageData());
	}

	@Test
	void publishedMessageReachesListenerUntilRemoved() throws InterruptedException
	{	// the tests point the broadcast at 127.0.0.1, so a message comes back to this workstation
		Topic topic = BroadcastManager.getInstance().getTopic("TopicDispatchTest");
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		String id = topic.addMessageListener(m -> received.add(m.getTopicName() + ":" + m.getMessageData()));

		topic.publish("first");
		assertEquals("TopicDispatchTest:first", received.poll(5, TimeUnit.SECONDS));

		topic.removeMessageListener(id);
		topic.publish("second");
		// Half a second with nothing queued is taken to mean the removed listener is no longer
		// called.
		assertNull(received.poll(500, TimeUnit.MILLISECONDS));
	}
}
