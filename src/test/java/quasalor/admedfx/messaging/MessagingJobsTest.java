/*
 * Drives the messages panel as the demo user and checks the MESSAGES and MESSAGE_LINKS rows it
 * writes. Each test opens its own panel window with showMessages, acts through looked-up controls
 * on the FX thread, then queries the database with DemoFx.rows. Every message text ends in
 * System.nanoTime, so a query by description matches only the row from the current run even on a
 * reused database. The chat test also talks over HTTP to the support chat service that
 * StandInServers.supportChat provides.
 */
package quasalor.admedfx.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quasalor.admedfx.DemoFx.onFx;
import static quasalor.admedfx.DemoFx.rows;
import static quasalor.admedfx.DemoFx.waitFor;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.apache.cayenne.DataRow;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import quasalor.admedfx.DemoFx;
import quasalor.admedfx.StandInServers;
import quasalor.admedfx.spelling.SpellCheckedStyledTextArea;
import quasalor.admedfx.tables.ChatSettings;
import quasalor.admedfx.tables.Message;
import quasalor.admedfx.tables.MessageAttachment;
import quasalor.admedfx.tables.MessageNew;
import quasalor.admedfx.tables.MessageUser;
import quasalor.admedfx.tables.User;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.FxmlBase;

import others.ngopal.control.AutoFillTextBox;

/**
 * Internal messages and the online support chat through the messages panel on the
 * demo database; the chat talks to the support chat stand-in. Needs a display.
 */
class MessagingJobsTest
{
	@AfterAll
	static void closeWindows() throws Exception
	{
		DemoFx.closeWindows(); // the windows this class opened
	}

	/**
	 * Set once before all tests: the sender of every panel message, and the receiver of the
	 * inserted message and of the chat reply.
	 */
	private static User demo;

	@BeforeAll
	static void demo() throws Exception
	{
		demo = DemoFx.start();
	}

	/**
	 * Loads the panel, shows it on a new 420 by 700 stage, then hands it the demo user, all in one
	 * FX task; each call opens another window, which closeWindows closes at the end.
	 */
	private static MessagingView showMessages() throws Exception
	{
		return onFx(() -> {
			MessagingView view = FxmlBase.loadController(MessagingView.class);
			Stage stage = new Stage();
			stage.setScene(new Scene((Parent) view.getView(), 420, 700));
			stage.show();
			view.setData(demo);
			return view;
		});
	}

	/**
	 * lookup returns a Node, so the cast to the contact picker's generic type is unchecked.
	 */
	@SuppressWarnings("unchecked")
	private static AutoFillTextBox<MessageUser> contacts(MessagingView view)
	{
		return (AutoFillTextBox<MessageUser>) view.getView().lookup("#messagesFromTo");
	}

	/**
	 * The whole text is put in at once with replaceText, then the apply button is fired in the
	 * same FX task.
	 */
	private static void send(MessagingView view, String text) throws Exception
	{
		onFx(() -> {
			((SpellCheckedStyledTextArea) view.getView().lookup("#newMessage")).replaceText(text);
			((Button) view.getView().lookup("#applyBut")).fire();
			return null;
		});
	}

	@Test
	void aMessageSentIsStoredWithItsLinkAndListedForTheReceiver() throws Exception
	{
		// Takes the latest booked appointment; both a null and an empty client number count as
		// unbooked and are left out.
		DataRow booked = rows("select APPOINT_DATE as D, APPOINT_NO as N from APPOINTMENT where CLEINT_NO is not null and CLEINT_NO <> '' order by APPOINT_DATE desc").get(0);
		// The link is the day as java.sql.Date prints it (year-month-day), a comma, then the
		// appointment number; it is compared later with MES_L_ATT_ID as is.
		String link = new java.sql.Date(((java.util.Date) booked.get("D")).getTime()) + "," + booked.get("N");
		MessagingView view = showMessages();
		onFx(() -> {
			// the consultation on screen is offered as DocMain offers it
			MessageAttachment consultation = new MessageAttachment("Appointment", link);
			consultation.setDescription("Consultation " + link);
			view.setPotentialAttachment(consultation);
			// the contact is typed and picked
			AutoFillTextBox<MessageUser> box = contacts(view);
			// The name is typed, the first suggestion selected, and an ActionEvent on the field
			// confirms the pick.
			box.getTextField().setText("Anna Jacobs");
			box.getListview().getSelectionModel().select(0);
			box.getTextField().fireEvent(new ActionEvent());
			((ToggleButton) view.getView().lookup("#importance")).setSelected(true);
			((ToggleButton) view.getView().lookup("#attach")).setSelected(true);
			return null;
		});
		String text = "Please look at these results " + System.nanoTime();
		send(view, text);

		List<DataRow> sent = rows("select MES_ID as ID, PERS_ID as TO_ID, PERS_ID_FROM as FROM_ID, MES_IMP as IMP, FSTATUS as PINNED from MESSAGES where MES_DESC = #bind($t)", "t", text);
		assertEquals(1, sent.size());
		User anna = VisionsMap.getUser("Anna");
		VisionsMap.getUser("Demo");
		// Ids are trimmed before comparing, so trailing blanks in the stored value don't fail the
		// match.
		assertEquals(anna.getId(), sent.get(0).get("TO_ID").toString().trim());
		assertEquals(demo.getId(), sent.get(0).get("FROM_ID").toString().trim());
		assertEquals("Y", sent.get(0).get("IMP"));
		assertEquals("I", sent.get(0).get("PINNED"), "pinned to the patient's file");
		List<DataRow> links = rows("select MES_L_TYPE as T, MES_L_ATT_ID as L from MESSAGE_LINKS where MES_ID = #bind($id)", "id", sent.get(0).get("ID"));
		assertEquals(1, links.size());
		assertEquals("Appointment", links.get(0).get("T"));
		assertEquals(link, links.get(0).get("L"));

		// These checks read through the model objects, not SQL, so they cover the receiver's and
		// sender's lists as the panel fills them.
		assertTrue(anna.getMessageConversations().stream().anyMatch(msg -> msg.getMessage().equals(text) && msg.isUnread()),
				"listed, unread, in the receiver's conversations");
		assertTrue(demo.getMessagesSent().stream().anyMatch(msg -> msg.getMessage().equals(text)), "listed in the sender's sent items");
	}

	@Test
	void aChatMessageReachesTheStandInAndItsReplyIsStoredAsAMessage() throws Exception
	{
		// Given the configured create-chat URL, supportChat returns the base address that the GET
		// and POST below are built on.
		String chat = StandInServers.supportChat(ChatSettings.getValue(ChatSettings.StrValue.CREATE_CHAT_URL));
		MessagingView view = showMessages();
		// The support contact is found by its display text among the contacts.
		MessageUser support = onFx(() -> contacts(view).getData().stream()
				.filter(user -> user.toString().equals("*** Online Support ***")).findFirst().get());
		onFx(() -> { view.selectOnlineSupport(); return null; });
		waitFor(support::isOnline, "the chat service to report support on line");

		String question = "How do I send reminders " + System.nanoTime();
		send(view, question);
		// The body of a GET on the chats path must contain the question.
		assertTrue(StandInServers.get(chat + "/support/chats").toString().contains(question), "the question reached the chat service");

		String answer = "Use the Bulk SMS button " + System.nanoTime();
		// The reply is stored with the sender's name and a colon before the text, which is why the
		// queries below look for that prefix.
		StandInServers.post(chat + "/support/reply", "{\"name\":\"Sarah\",\"text\":\"" + answer + "\"}");
		// Polls about once a second, at most 45 times; if the row never appears the loop just ends
		// and the assertion below fails.
		for (int i = 0; i < 45 && rows("select MES_ID from MESSAGES where MES_DESC = #bind($t)", "t", "Sarah: " + answer).isEmpty(); i++)
			Thread.sleep(1000);

		List<DataRow> stored = rows("select PERS_ID as TO_ID, PERS_ID_FROM as FROM_ID from MESSAGES where MES_DESC = #bind($t)", "t", "Sarah: " + answer);
		assertEquals(1, stored.size(), "the reply is stored once");
		assertEquals(demo.getId(), stored.get(0).get("TO_ID").toString().trim());
		assertEquals(support.getId(), stored.get(0).get("FROM_ID").toString().trim());
		assertEquals(1, rows("select MES_ID from MESSAGES where MES_DESC = #bind($t)", "t", question).size(), "the question is stored once, from the chat");
	}

	@Test
	@SuppressWarnings("unchecked")
	void aReplyToAFoundMessageGoesToItsSender() throws Exception
	{
		User anna = VisionsMap.getUser("Anna");
		String text = "Can you see Mrs Smith today " + System.nanoTime();
		// Writes a message from the other user to the demo user straight into the table, with an
		// empty title and sender field, so the panel has something to find.
		org.apache.cayenne.query.SQLTemplate insert = new org.apache.cayenne.query.SQLTemplate(MessageNew.class,
				"insert into MESSAGES (FDATE,FSTATUS,FUSER,MES_DESC,MES_IMP,MES_TITLE,PERS_ID,PERS_ID_FROM)"
				+ " values (CURRENT_TIMESTAMP,'H','',#bind($t),'N','',#bind($to),#bind($from))");
		insert.setParameters(java.util.Map.of("t", text, "to", demo.getId(), "from", anna.getId()));
		anna.getObjectContext().performGenericQuery(insert);
		MessagingView view = showMessages();
		// The same ListView holds the conversations at first and the found messages after the
		// search.
		ListView<Message> found = onFx(() -> (ListView<Message>) view.getView().lookup("#conversations"));
		waitFor(() -> found.getItems().stream().anyMatch(msg -> msg.getMessage().equals(text)), "the conversations to load");

		onFx(() -> { // searched for, then opened from the found list with Enter
			((TextField) view.getView().lookup("#find")).setText(text);
			((Button) view.getView().lookup("#search")).fire();
			return null;
		});
		// The search has finished once the first tab is titled "Found Messages".
		waitFor(() -> "Found Messages".equals(((TabPane) view.getView().lookup("#messageTabs")).getTabs().get(0).getText()), "the search");
		onFx(() -> {
			found.getSelectionModel().select(0);
			// Releasing Enter on the selected row opens that message.
			found.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
			return null;
		});
		// Tab index 1 is where the opened message shows.
		waitFor(() -> ((TabPane) view.getView().lookup("#messageTabs")).getSelectionModel().getSelectedIndex() == 1, "the message to open");
		String reply = "Yes, after lunch " + System.nanoTime();
		send(view, reply);

		List<DataRow> sent = rows("select PERS_ID as TO_ID, PERS_ID_FROM as FROM_ID from MESSAGES where MES_DESC = #bind($t)", "t", reply);
		assertEquals(1, sent.size());
		// No contact is picked here, so the receiver can only come from the opened message's
		// sender.
		assertEquals(anna.getId(), sent.get(0).get("TO_ID").toString().trim(), "the reply goes to the sender");
		assertEquals(demo.getId(), sent.get(0).get("FROM_ID").toString().trim());
	}
}
