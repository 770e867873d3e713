package quasalor.broadcast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TopicDispatchTest
{
	@Test
	void parsesBothWireForms()
	{
		Message plain = Message.parse(new Message("Appointments", "42 changed").toString());
		assertEquals("Appointments", plain.getTopicName());
		assertEquals("42 changed", plain.getMessageData());

		Message xml = Message.parse("<messageData>7 deleted</messageData><topicName>Patients</topicName>");
		assertEquals("Patients", xml.getTopicName());
		assertEquals("7 deleted", xml.getMessageData());
	}

	@Test
	void listenerReceivesUntilRemoved()
	{
		Topic topic = BroadcastManager.getInstance().getTopic("TopicDispatchTest");
		List<String> received = new ArrayList<>();
		String id = topic.addMessageListener(m -> received.add(m.getMessageData()));

		topic.notifyListeners(Message.parse(new Message("TopicDispatchTest", "first").toString()));
		topic.removeMessageListener(id);
		topic.notifyListeners(new Message("TopicDispatchTest", "second"));

		assertEquals(List.of("first"), received);
	}
}
