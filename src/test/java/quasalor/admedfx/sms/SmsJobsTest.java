/*
 * Runs the SMS features against a gateway server whose address StandInServers.smsGateway returns
 * for the stored POST_URL, and reads back what that server received through its /api/messages
 * list. The demo database, the SMS settings and the gateway address are set up once for the class
 * and shared by all tests. Before acting, each test records how many messages the gateway holds
 * and then looks only at the messages after that count, so messages from earlier tests do not
 * count. bookedDay makes sure the next weekday has bookings, and sendable predicts which rows
 * should be posted. Several tests set SendSms's static cell-check flag by reflection first, so
 * their result does not depend on which class an earlier test used first.
 */
package quasalor.admedfx.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quasalor.admedfx.DemoFx.onFx;
import static quasalor.admedfx.DemoFx.waitFor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.SelectQuery;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import quasalor.admedfx.DemoFx;
import quasalor.admedfx.StandInServers;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.AppointmentOpen;
import quasalor.admedfx.tables.AppointmentSms;
import quasalor.admedfx.tables.SmsSettingsBase.StrValue;
import quasalor.admedfx.tables.SmsTemplate;
import quasalor.admedfx.tables.Specialist;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.NumberField;
import quasalor.javafx.editors.IEditor.EditorSaveResult;

import others.schudt.fxcontrols.calendar.DatePicker;

/**
 * SMS jobs on the demo database against the SMS gateway stand-in: appointment reminders for a date
 * with their delivery report, then the API settings unlocked, the CSV export read
 * back in and the cell number check of a single SMS and the new-patient SMS after a
 * booking. Needs a display.
 */
class SmsJobsTest
{
	@AfterAll
	static void closeWindows() throws Exception
	{
		DemoFx.closeWindows(); // the windows this class opened
	}

	/**
	 * The gateway's base address, set once in demo() and used by every gatewayMessages call.
	 */
	private static String gateway;

	@BeforeAll
	static void demo() throws Exception
	{
		DemoFx.start();
		SmsSettings.load(); // as opening Bulk SMS does
		// The address returned here is the prefix for the gateway's /api/messages query.
		gateway = StandInServers.smsGateway(SmsSettings.getValue(StrValue.POST_URL));
	}

	/**
	 * The next weekday, with booked patients. The demo start books patients up to two days after
	 * today only, so from a Friday the next weekday has none: then three demo patients are booked
	 * into its open slots, as the day planner books them, rather than relying on another test's rows.
	 */
	private static synchronized LocalDate bookedDay()
	{
		LocalDate day = DemoFx.weekday(1);
		// It only books when the day has no SMS appointments, so later calls from other tests
		// reuse the same rows; synchronized keeps two callers from both booking.
		if (VisionsMap.getSmsAppointments(Date.valueOf(day), VisionsMap.getAllDoctors(), false).isEmpty())
		{
			// Only the first doctor's free Consultation slots on that day are taken.
			List<AppointmentOpen> open = VisionsMap.getAllDoctors().get(0).getOpenAppointments(Date.valueOf(day), "Consultation").stream()
					.filter(slot -> slot.getClient_id() == null).collect(Collectors.toList());
			for (int i = 0; i < 3; i++)
			{
				// Takes free slots 1, 4 and 7 (1 + 3 * i) for client ids 101, 102 and 103; fewer
				// than eight free slots would throw IndexOutOfBoundsException.
				AppointmentOpen slot = open.get(1 + 3 * i);
				slot.setClient_id(String.valueOf(101 + i));
				// Each slot is saved at once, so the check in the next call finds the bookings.
				slot.save();
			}
		}
		return day;
	}

	private static boolean sendable(String cell)
	{
		// At least ten characters and no run of ten or more zeros: "0825550199" passes, while
		// "0000000000" and "082555" do not.
		return cell.length() >= 10 && !cell.matches(".*0{10,}.*");
	}

	private static List<JsonNode> gatewayMessages() throws Exception
	{
		List<JsonNode> list = new ArrayList<>();
		// Copies the gateway's messages array in the order received, so an index into it is a
		// count of messages.
		StandInServers.get(gateway + "/api/messages").get("messages").forEach(list::add);
		return list;
	}

	private static SmsTemplate template(String name)
	{
		// get() throws NoSuchElementException if no template has this description.
		return VisionsMap.getSmsTemplates().stream().filter(t -> t.getDescription().equals(name)).findFirst().get();
	}

	@Test
	@SuppressWarnings("unchecked")
	void aReminderRunPostsOneMessagePerBookedPatientAndTheDeliveryReportUpdatesTheirStatus() throws Exception
	{
		LocalDate day = bookedDay();
		// The window is built and shown on the FX thread, and setData(null) runs after show.
		BulkSMS bulk = onFx(() -> {
			BulkSMS view = FxmlBase.loadController(BulkSMS.class);
			Stage stage = new Stage();
			stage.setScene(new Scene((Parent) view.getView(), 640, 480));
			stage.show();
			view.setData(null);
			return view;
		});
		Node root = bulk.getView();
		// Both waits are needed because the URL field and the balance are filled some time after
		// setData, and the steps below need them.
		waitFor(() -> !((TextField) root.lookup("#postJsonUrl")).getText().isEmpty(), "the SMS settings to load");
		waitFor(() -> ((NumberField) root.lookup("#creditBal")).getDoubleValue() > 0, "the gateway's balance");
		// All steps run in one FX call: the reminder template is selected and
		// handleTemplateSelection is called directly, every doctor's row is selected, the date is
		// set, and Next moves the view to the send list.
		onFx(() -> {
			@SuppressWarnings("unchecked")
			TableView<SmsTemplate> templates = (TableView<SmsTemplate>) root.lookup("#tempList");
			templates.getSelectionModel().select(templates.getItems().stream()
					.filter(t -> t.getDescription().equals("APPOINTMENT REMINDER")).findFirst().get());
			bulk.handleTemplateSelection();
			((TableView<?>) root.lookup("#specPhones")).getSelectionModel().selectAll();
			((DatePicker) root.lookup("#targetDate")).setSelectedDate(Date.valueOf(day));
			((Button) root.lookup("#nextBut")).fire();
			return null;
		});
		// After Next, the send list is the content of tab 0.
		Node send = onFx(() -> ((TabPane) root).getTabs().get(0).getContent());
		@SuppressWarnings("unchecked")
		TableView<AppointmentSms> list = (TableView<AppointmentSms>) send.lookup("#patientList");
		List<AppointmentSms> rows = onFx(() -> new ArrayList<>(list.getItems()));
		// The number of rows must equal the booked appointments read straight from the database.
		assertEquals(VisionsMap.getSmsAppointments(Date.valueOf(day), VisionsMap.getAllDoctors(), false).size(), rows.size(),
				"one row per booked patient of the date");
		// the first row's cell edited to a number that is not sent, so posted rows follow an unposted one
		onFx(() -> { rows.get(0).cellNoProperty().set("0000000000"); return null; });
		// a row is skipped before Send, with its box in the Skip column
		AppointmentSms skipped = rows.stream().filter(row -> sendable(row.getCellNo())).findFirst().get();
		// The Skip box is found by matching its TableCell's index with the row's index; every
		// .check-box in the table must sit directly in a TableCell, or the cast fails.
		onFx(() -> {
			for (Node box : list.lookupAll(".check-box"))
				if (((TableCell<?, ?>) box.getParent()).getIndex() == rows.indexOf(skipped))
					((CheckBox) box).fire();
			return null;
		});
		assertTrue(onFx(() -> skipped.skipProperty().get()), "the list can be edited before Send");
		// The numbers expected at the gateway are those of rows that are neither skipped nor
		// unsendable, each with a "+" in front, and sorted so the order of sending does not
		// matter.
		List<String> expected = rows.stream().filter(row -> row != skipped).map(AppointmentSms::getCellNo).filter(SmsJobsTest::sendable)
				.map(cell -> "+" + cell).sorted().collect(Collectors.toList());
		assertFalse(expected.isEmpty());
		// Only messages posted after this count are examined.
		int before = gatewayMessages().size();

		onFx(() -> { ((Button) send.lookup("#okBut")).fire(); return null; });
		// A status text beginning with "Waiting" marks the end of the send.
		waitFor(() -> ((Label) send.lookup("#statusLabel")).getText().startsWith("Waiting"), "the send to finish");
		for (AppointmentSms row : rows)
			if (row != skipped && sendable(row.getCellNo()))
				assertTrue(String.valueOf(onFx(() -> row.sendStatusProperty().get())).matches("(Accepted|Rejected).*"), "the gateway's result for " + row.getCellNo());

		// Assumes that nothing else posts to the gateway between the count above and this read.
		List<JsonNode> posted = gatewayMessages().subList(before, before + expected.size());
		assertEquals(expected, posted.stream().map(m -> m.get("to").asText()).sorted().collect(Collectors.toList()));
		// Every message from the run carries the same batchId.
		assertEquals(1, posted.stream().map(m -> m.get("batchId").asText()).distinct().count(), "one bulk post");
		// No message beyond the expected ones was posted.
		assertEquals(before + expected.size(), gatewayMessages().size());
		// The text holds the date in dd MMM yyyy form, for example "14 Mar 2025", with the month
		// name in the default locale.
		assertTrue(posted.get(0).get("text").asText().contains(new java.text.SimpleDateFormat("dd MMM yyyy").format(Date.valueOf(day))));
		// the doctors' stored reception numbers, shown in Bulk SMS's table and saved back by Next
		assertTrue(posted.stream().allMatch(m -> m.get("text").asText().contains("Enquiries: 012 345 67")), posted.get(0).get("text").asText());

		// the delivery report (asked for at once instead of after the 90 s the program waits)
		for (int i = 0; i < 30 && gatewayMessages().subList(before, before + expected.size()).stream()
				.anyMatch(m -> m.get("code").asText().equals("2")); i++)
			Thread.sleep(1000);
		// Refresh asks for the delivery report once no posted message still shows code "2", or
		// after about 30 seconds of polling.
		onFx(() -> { ((Button) send.lookup("#refreshBut")).fire(); return null; });
		waitFor(() -> ((Label) send.lookup("#statusLabel")).getText().equals("SMS delivery status updated."), "the delivery report");
		// Each row ends in one of three states: skipped, delivered or failed for a sendable
		// number, and Bad CellNo for the zeroed number.
		for (AppointmentSms row : rows)
		{
			String status = onFx(() -> row.sendStatusProperty().get());
			if (row == skipped)
				assertEquals("Skipped", status);
			else if (sendable(row.getCellNo()))
				assertTrue(status.startsWith("Delivered") || status.startsWith("Failed"), row.getCellNo() + ": " + status);
			else
				assertEquals("Bad CellNo", status);
		}

		// the API settings open once the padlock's slide lock is dragged to its end
		Label padlock = onFx(() -> (Label) ((TabPane) root).getTabs().get(1).getGraphic());
		// The API settings tab starts disabled, so its content cannot be reached yet.
		assertTrue(onFx(() -> ((TabPane) root).getTabs().get(1).isDisabled()));
		// A synthesized double click (click count 2) on the padlock, with screen coordinates from
		// localToScreen, so handlers that use the screen position get real values.
		onFx(() -> {
			javafx.geometry.Point2D at = padlock.localToScreen(4, 4);
			padlock.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 4, 4, at.getX(), at.getY(), MouseButton.PRIMARY, 2,
					false, false, false, false, true, false, false, true, false, false, null));
			return null;
		});
		DemoFx.slideLock(1);
		assertFalse(onFx(() -> ((TabPane) root).getTabs().get(1).isDisabled()), "the API settings unlocked");
		// Unlocking also selects tab 1.
		assertEquals(1, onFx(() -> ((TabPane) root).getSelectionModel().getSelectedIndex()));

		// Send Test there with the reminder template, whose text holds the reference: one text per doctor to the number given
		DemoFx.answerWith("OK", win -> ((ComboBox<SmsTemplate>) win.getScene().getRoot().lookup(".combo-box")).setValue(template("APPOINTMENT REMINDER")));
		// The dialog that Send Test opens is answered by picking the reminder template in the
		// first .combo-box in its root.
		onFx(() -> { ((Button) root.lookup("#sendTest")).fire(); return null; });
		// The test send's rows are in the content of tab 1.
		Node test = onFx(() -> ((TabPane) root).getTabs().get(1).getContent());
		Label testStatus = (Label) test.lookup("#statusLabel");
		// Messages from the main run are not counted in the test send.
		int beforeTest = gatewayMessages().size();
		// Every test row is given the same valid number, so each doctor's text can be sent.
		onFx(() -> {
			((TableView<AppointmentSms>) test.lookup("#patientList")).getItems().forEach(row -> row.cellNoProperty().set("0825550199"));
			((Button) test.lookup("#okBut")).fire();
			return null;
		});
		waitFor(() -> testStatus.getText().startsWith("Waiting"), "the test send to finish");
		List<JsonNode> all = gatewayMessages();
		List<JsonNode> tests = all.subList(beforeTest, all.size());
		// One message per doctor.
		assertEquals(VisionsMap.getAllDoctors().size(), tests.size());
		// matches() requires the whole text to fit, so the message must begin with the greeting
		// and end with "Ref 00".
		assertTrue(tests.stream().allMatch(m -> m.get("text").asText().matches("Dear Ms Tester, .*Ref 00")), tests.get(0).get("text").asText());
	}

	@Test
	void theCsvExportReadsBackIn() throws Exception
	{
		LocalDate day = bookedDay();
		List<AppointmentSms> booked = VisionsMap.getSmsAppointments(Date.valueOf(day), VisionsMap.getAllDoctors(), false);
		// A temporary file, removed when the JVM exits.
		File csv = File.createTempFile("reminders", ".csv");
		csv.deleteOnExit();

		SendBulk export = onFx(() -> {
			SendBulk view = FxmlBase.loadController(SendBulk.class);
			new Stage().setScene(new Scene((Parent) view.getView()));
			((NumberField) view.getView().lookup("#creditBal")).setValue(250); // as bound to Bulk SMS's balance
			view.setData(booked, csv);
			// Firing OK writes one line per booked row to the file.
			view.okBut.fire();
			return view;
		});
		assertEquals(EditorSaveResult.SAVED, export.saveStatus.get());
		// Line count equals row count, so the export has no header line.
		assertEquals(booked.size(), Files.readAllLines(csv.toPath()).size());

		SendBulk imported = onFx(() -> {
			SendBulk view = FxmlBase.loadController(SendBulk.class);
			new Stage().setScene(new Scene((Parent) view.getView()));
			// Reads the same file back in with the reminder template.
			view.setData(csv, template("APPOINTMENT REMINDER"), false);
			return view;
		});
		@SuppressWarnings("unchecked")
		List<AppointmentSms> read = onFx(() -> new ArrayList<>(((TableView<AppointmentSms>) imported.getView().lookup("#patientList")).getItems()));
		assertEquals(booked.size(), read.size());
		// Compared row by row in the same order, on cell number, name, date and time, and doctor.
		for (int i = 0; i < booked.size(); i++)
		{
			AppointmentSms was = booked.get(i), now = read.get(i);
			assertEquals(was.getCellNo(), now.getCellNo());
			assertEquals(was.titleNameProperty().get(), now.titleNameProperty().get());
			assertEquals(was.getDateTime(), now.getDateTime());
			assertEquals(was.getSpecialistInfo().toString(), now.getSpecialistInfo().toString());
		}
	}

	@Test
	void anSmsToAnInvalidCellNumberIsRefusedByTheCheck() throws Exception
	{
		// Takes the first booked row with a sendable number.
		AppointmentSms booked = VisionsMap.getSmsAppointments(Date.valueOf(bookedDay()), VisionsMap.getAllDoctors(), false)
				.stream().filter(row -> sendable(row.getCellNo())).findFirst().get();
		// Fetches the Appointment entity that matches the row's date and client id; SendSms is
		// given the entity, not the row.
		SelectQuery query = new SelectQuery(Appointment.class, ExpressionFactory.matchExp("appointmentDate", booked.getAppointmentDate())
				.andExp(ExpressionFactory.matchExp("client_id", booked.getClient_id())));
		Appointment apt = (Appointment) VisionsMap.getAllDoctors().get(0).getObjectContext().performQuery(query).get(0);
		SendSms sms = onFx(() -> FxmlBase.loadController(SendSms.class));
		// Sets the cell-check flag before the editor is opened and used.
		checkCellsAsOpeningBulkSmsFirstDoes();
		onFx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene((Parent) sms.getView()));
			stage.show();
			sms.setData(apt);
			@SuppressWarnings("unchecked")
			ComboBox<SmsTemplate> templates = (ComboBox<SmsTemplate>) sms.getView().lookup("#tempList");
			templates.getSelectionModel().select(templates.getItems().stream()
					.filter(t -> t.getDescription().equals("APPOINTMENT REMINDER")).findFirst().get());
			return null;
		});
		// The cell field and the send button are read after the setup above has run on the FX
		// thread.
		TextField cell = (TextField) sms.getView().lookup("#cellField");
		Button send = (Button) sms.getView().lookup("#applyBut");
		int before = gatewayMessages().size();

		onFx(() -> { cell.setText("0215550100"); send.fire(); return null; }); // a landline
		// A refused number gets the style class "check", the save result is ERROR, and the gateway
		// count does not change.
		waitFor(() -> cell.getStyleClass().contains("check"), "the number to be marked");
		assertEquals(EditorSaveResult.ERROR, sms.saveStatus.get());
		assertEquals(before, gatewayMessages().size(), "nothing sent");

		// A mobile number passes the check and is sent.
		onFx(() -> { cell.setText("0825550123"); send.fire(); return null; });
		waitFor(() -> sms.saveStatus.get() == EditorSaveResult.SAVED, "the SMS to be sent");
		List<JsonNode> after = gatewayMessages();
		assertEquals(before + 1, after.size());
		// As posted, the leading 0 of 0825550123 is replaced by 27 and a "+" is put in front:
		// "+27825550123".
		assertEquals("+27825550123", after.get(after.size() - 1).get("to").asText());
		// The accepted number is written to the patient row, which is found by CLEINT_NO.
		assertEquals("0825550123", DemoFx.rows("select TEL_CELL as C from PATIENT where CLEINT_NO = #bind($p)", "p", booked.getClient_id()).get(0).get("C"),
				"the checked number saved to the patient");
	}

	@Test
	void aNewPatientsFirstBookingOffersTheNewPatientSmsAndSendsIt() throws Exception
	{
		// A new patient with no earlier appointments, so the booking below is the first.
		DemoFx.execute("insert into PATIENT (CLEINT_NO, TITLE, INITIALS, SURNAME, TEL_CELL, PT_LANG) values ('1950', 'Mr', 'N', 'Dlamini', '0825550177', 'English')");
		// Books the first free slot on DemoFx.weekday(3).
		AppointmentOpen slot = VisionsMap.getAllDoctors().get(0).getOpenAppointments(Date.valueOf(DemoFx.weekday(3)), "Consultation").stream()
				.filter(open -> open.getClient_id() == null).findFirst().get();
		slot.setClient_id("1950");
		slot.save();
		checkCellsAsOpeningBulkSmsFirstDoes();
		int before = gatewayMessages().size();

		// The editor that follows a booking is opened with the slot's appointment.
		quasalor.admedfx.organizer.ComplaintAndTypeEditor editor = onFx(() -> {
			quasalor.admedfx.organizer.ComplaintAndTypeEditor afterBooking = FxmlBase.loadController(quasalor.admedfx.organizer.ComplaintAndTypeEditor.class);
			Stage stage = new Stage();
			stage.setScene(new Scene((Parent) afterBooking.getView()));
			stage.show();
			afterBooking.setData(slot.getAppointment());
			return afterBooking;
		});
		// smsNotSent reports the pending new-patient SMS, and sendSms returns true when it starts
		// the send.
		assertTrue(onFx(() -> editor.smsNotSent()), "the new-patient SMS is pending");
		assertTrue(onFx(() -> editor.sendSms()));

		// gatewayMessages throws a checked exception, so the lambda turns any failure into false
		// and keeps polling.
		waitFor(() -> { try { return gatewayMessages().size() > before; } catch (Exception ex) { return false; } }, "the gateway to receive the SMS");
		// The first message after the recorded count is the new-patient SMS.
		JsonNode sent = gatewayMessages().get(before);
		assertEquals("+27825550177", sent.get("to").asText());
		assertTrue(sent.get("text").asText().startsWith("Welcome Mr Dlamini."), sent.get("text").asText());
	}

	/**
	 * SendSms reads whether to check cell numbers once, when its class is first used, and the
	 * settings are only loaded by then if Bulk SMS was opened earlier in the session. Another test in
	 * this JVM may have used the class first, so the flag is set as that order would have set it.
	 */
	private static void checkCellsAsOpeningBulkSmsFirstDoes() throws Exception
	{
		// The field is private and static, so reflection opens it and setBoolean takes null as the
		// instance; it is set true only when CHECK_CELL_URL contains the "{cellNo}" placeholder.
		Field check = SendSms.class.getDeclaredField("checkCellNumber");
		check.setAccessible(true);
		check.setBoolean(null, SmsSettings.getValue(StrValue.CHECK_CELL_URL).contains("{cellNo}"));
	}
}
