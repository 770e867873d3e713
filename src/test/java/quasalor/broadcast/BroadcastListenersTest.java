package quasalor.broadcast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.apache.cayenne.DataRow;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.SelectQuery;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import quasalor.admedfx.ConsultationFx;
import quasalor.admedfx.DemoFx;
import quasalor.admedfx.allergies.PatientAllergyNotes;
import quasalor.admedfx.consultation.ConsultationView;
import quasalor.admedfx.consultation.ReminderEditor;
import quasalor.admedfx.organizer.OpenAppointmentSelector;
import quasalor.admedfx.organizer.WeekPlanner;
import quasalor.admedfx.sms.SmsSettings;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.AppointmentOpen;
import quasalor.admedfx.tables.AgendaAppointment;
import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.SmsSettingsBase;
import quasalor.admedfx.tables.Specialist;
import quasalor.admedfx.tables.User;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.FxmlBase;
import quasalor.programs.ProgramRun;

import others.schudt.fxcontrols.calendar.CalendarView;

/**
 * What the listeners do with a message from another workstation, handed to them through
 * the Topic dispatch as the receiver hands on a datagram. The settings listeners, and the
 * consultation's and organizer's views on the demo database, here; the program's own listeners in a
 * started program (ProgramProbe --notify).
 */
class BroadcastListenersTest
{
	@AfterAll
	static void closeWindows() throws Exception
	{
		DemoFx.closeWindows();
	}

	/**
	 * Hands the message on until the view shows the change: a listener may still be registering
	 * (several are added on a thread of their own). Every 2.5 s, as the patient's allergies are read
	 * again only when they were not read in the last 2 s.
	 */
	private static void deliverUntil(String topic, String data, BooleanSupplier shown, String what) throws Exception
	{
		for (int i = 0; i < 8; i++)
		{
			TopicDispatch.deliver(topic, data);
			for (int j = 0; j < 25; j++)
			{
				if (DemoFx.onFx(shown::getAsBoolean))
					return;
				Thread.sleep(100);
			}
		}
		throw new AssertionError("Timed out waiting for " + what);
	}

	private static boolean showsLabel(Stage stage, String text)
	{
		return ConsultationFx.find(stage, Label.class, label -> String.valueOf(label.getText()).contains(text)) != null;
	}

	private static String pageText(WebView page)
	{
		return String.valueOf(page.getEngine().executeScript("document.body ? document.body.innerText : ''"));
	}

	/** The number of items in the branches of this name of the trees in the window. */
	private static int branchSize(Stage stage, String branch)
	{
		int size = 0;
		for (Node node : stage.getScene().getRoot().lookupAll("*"))
			if (node instanceof TreeView && ((TreeView<?>) node).getRoot() != null)
				size += branchSize(((TreeView<?>) node).getRoot(), branch);
		return size;
	}

	private static int branchSize(TreeItem<?> item, String branch)
	{
		int size = branch.equals(item.getValue()) ? item.getChildren().size() : 0;
		for (TreeItem<?> child : item.getChildren())
			size += branchSize(child, branch);
		return size;
	}

	/** A booking of demo patient 101 (allergies, visits) from today on, booked into an open slot when there is none. */
	private static Appointment bookingOfPatient101(User demo) throws Exception
	{
		SelectQuery qry = new SelectQuery(Appointment.class, ExpressionFactory.matchExp("client_id", "101"));
		qry.andQualifier(ExpressionFactory.betweenExp("appointmentDate", Date.valueOf(LocalDate.now()), Date.valueOf(LocalDate.now().plusDays(7))));
		@SuppressWarnings("unchecked")
		List<Appointment> apts = demo.getObjectContext().performQuery(qry);
		if (!apts.isEmpty())
			return apts.get(0);
		AppointmentOpen slot = openSlot(DemoFx.weekday(3), 0);
		slot.setClient_id("101");
		slot.save();
		return bookingOfPatient101(demo);
	}

	private static AppointmentOpen openSlot(LocalDate day, int index)
	{
		return VisionsMap.getAllDoctors().get(0).getOpenAppointments(Date.valueOf(day), "Consultation").stream()
				.filter(open -> open.getClient_id() == null || open.getClient_id().isEmpty()).skip(index).findFirst().get();
	}

	@Test
	void aConsultationFollowsChangesMadeElsewhere() throws Exception
	{
		User demo = DemoFx.start();
		Appointment apt = bookingOfPatient101(demo);
		Patient pt = apt.getPatientInfo();
		ConsultationView consultation = DemoFx.onFx(ConsultationView::new);
		consultation.setData(apt);
		Stage stage = ConsultationFx.show(consultation.getView());
		WebView summary = DemoFx.onFx(() -> ConsultationFx.find(stage, WebView.class, w -> true));
		DemoFx.waitFor(() -> pageText(summary).contains("Penicillin"), "the summary");
		DemoFx.waitFor(() -> branchSize(stage, "History") > 0, "the previous activities");

		// another workstation adds an allergy: the allergy notes reload it (PatientAllergyNotes), and
		// the patient's T&Cs topic rebuilds the summary, which then lists it (SummaryView)
		PatientAllergyNotes allergies = DemoFx.onFx(() -> FxmlBase.loadController(PatientAllergyNotes.class));
		Stage allergyStage = ConsultationFx.show(allergies.getView());
		DemoFx.onFx(() -> { allergies.setData(pt); return null; });
		DemoFx.waitFor(() -> showsLabel(allergyStage, "Penicillin"), "the allergies");
		Object[] other = DemoFx.rows("select ALL_ID as I, ALL_DESC as D from ALLERGIES where ALL_ID not in (select ALL_ID from PAT_ALLERGY where CLEINT_NO = '101') order by ALL_ID")
				.stream().map(row -> new Object[] { row.get("I"), row.get("D") }).findFirst().get();
		DemoFx.execute("insert into PAT_ALLERGY (ALL_ID, CLEINT_NO, PA_DATE) values (#bind($a), '101', CURRENT_DATE)", "a", other[0]);
		String added = String.valueOf(other[1]);
		deliverUntil(pt.getAllergiesTopicID(), "OtherWorkstation", () -> showsLabel(allergyStage, added), "the added allergy");
		assertFalse(DemoFx.onFx(() -> pageText(summary)).contains(added), "the summary before its reload");
		deliverUntil("PatienT&Cs:" + pt.getPatientNo(), "Signature:OtherWorkstation", () -> pageText(summary).contains(added), "the summary with the added allergy");
		ConsultationFx.close(allergyStage);

		// a reminder note saved elsewhere is shown (ReminderEditor, a MessageAwareEditor)
		ReminderEditor reminder = DemoFx.onFx(ReminderEditor::new);
		Stage reminderStage = ConsultationFx.show(new javafx.scene.layout.StackPane(reminder.getView()));
		DemoFx.onFx(() -> { reminder.setData(apt); return null; });
		DemoFx.waitFor(() -> reminder.getView().isVisible(), "the reminder note");
		DemoFx.execute("insert into RESULT (APPOINT_DATE, APPOINT_NO, RESULTNAME, VALUE) values (#bind($d), #bind($n), 'Reminder Note_GEN', 'Bring the drops along')",
				"d", apt.getAppointmentDate(), "n", apt.getAppointmentNo());
		deliverUntil("ReminderNote:" + pt.getPatientNo(), "101@OtherWorkstation",
				() -> ConsultationFx.find(reminderStage, TextArea.class, t -> "Bring the drops along".equals(t.getText())) != null, "the reminder saved elsewhere");
		ConsultationFx.close(reminderStage);

		// an activity added elsewhere appears in the previous activities (AppointmentBaseView)
		int histories = DemoFx.onFx(() -> branchSize(stage, "History"));
		DemoFx.execute("insert into ACTIVITY (APPOINT_DATE, APPOINT_NO, EXAM_TYPE) values (#bind($d), #bind($n), 'History')",
				"d", apt.getAppointmentDate(), "n", apt.getAppointmentNo());
		deliverUntil("ActivitiesFor:" + pt.getPatientNo(), "OtherWorkstation",
				() -> branchSize(stage, "History") > histories, "the activity added elsewhere");

		// an allergy added elsewhere without a notice; the patient's allergies are read again only when
		// not read in the last 2 s
		DataRow next = DemoFx.rows("select ALL_ID as I, ALL_DESC as D from ALLERGIES where ALL_ID not in (select ALL_ID from PAT_ALLERGY where CLEINT_NO = '101') order by ALL_ID").get(0);
		DemoFx.execute("insert into PAT_ALLERGY (ALL_ID, CLEINT_NO, PA_DATE) values (#bind($a), '101', CURRENT_DATE)", "a", next.get("I"));
		String unannounced = String.valueOf(next.get("D"));
		Thread.sleep(2100);

		// the appointment moved elsewhere: the consultation follows it to its new slot (ConsultationView;
		// the move's own notice may already come back through the loopback), and the History tab shows
		// the patient's allergies read again (PatientAllergyNotes, switched on the message's thread)
		AppointmentOpen to = openSlot(DemoFx.weekday(4), 1);
		to.setClient_id("101");
		to.save();
		assertTrue(to.transferActivitiesFrom(apt));
		Date toDate = to.getAppointmentDate();
		Integer toNo = to.getAppointmentNo();
		deliverUntil("AppointmentMoved:" + apt.getAppointmentDate() + "#" + apt.getAppointmentNo(), toDate + "#" + toNo,
				() -> toDate.equals(consultation.getData().getAppointmentDate()) && toNo.equals(consultation.getData().getAppointmentNo()), "the moved appointment");
		DemoFx.waitFor(() -> showsLabel(stage, unannounced), "the allergies of the moved consultation");
		ConsultationFx.close(stage);
	}

	@Test
	void theOrganizerFollowsStatusTypesAndBookingsMadeElsewhere() throws Exception
	{
		User demo = DemoFx.start();
		Specialist doctor = VisionsMap.getAllDoctors().stream().filter(spec -> spec.getId().equals(demo.getId())).findFirst().get();

		// a status colour changed elsewhere: the planner's listener drops the kept colour, so an
		// appointment of that status is drawn in the new one (AppointmentStatusType)
		DemoFx.onFx(() -> {
			WeekPlanner planner = FxmlBase.loadController(WeekPlanner.class);
			Stage stage = new Stage();
			stage.setScene(new Scene((Parent) planner.getView(), 1400, 800));
			stage.show();
			planner.setData(demo);
			return planner;
		});
		AgendaAppointment dilating = demo.getAppointmentsFor(Date.valueOf(LocalDate.now().minusDays(7)), Date.valueOf(LocalDate.now().plusDays(14))).stream()
				.filter(apt -> apt.getClient_id() != null && !apt.getClient_id().isEmpty() && apt.getDescription() != null && !apt.getDescription().startsWith("Cancel"))
				.findFirst().get();
		dilating.setLocation("Dilating 09:15");
		assertEquals("ffa500ff", dilating.getItemGroup().getBackground());
		DemoFx.execute("update APP_TYPE set APP_COLOR = '3cb371ff' where ACTIVITY_TYPE = 'Dilating'");
		assertEquals("ffa500ff", dilating.getItemGroup().getBackground(), "the kept colour before the notice");
		deliverUntil("AppointmentStatusType", "Dilating", () -> "3cb371ff".equals(dilating.getItemGroup().getBackground()), "the new status colour");

		// a slot booked elsewhere leaves the open times of the booking dialog (OpenAppointmentSelector)
		LocalDate day = DemoFx.weekday(5);
		OpenAppointmentSelector selector = DemoFx.onFx(() -> FxmlBase.loadController(OpenAppointmentSelector.class));
		Stage stage = ConsultationFx.show(new javafx.scene.layout.StackPane(selector.getView()));
		DemoFx.onFx(() -> { selector.setData(doctor); return null; });
		@SuppressWarnings("unchecked")
		ListView<AppointmentOpen> times = (ListView<AppointmentOpen>) DemoFx.onFx(() -> selector.getView().lookup("#aptTimes"));
		// the selector loads the specialist's types and months (twice: the specialist is set, then
		// selected) with Consultation chosen; the day is picked in the month shown last
		BooleanSupplier dayPicked = () -> {
			CalendarView month = ConsultationFx.find(stage, CalendarView.class, cal -> YearMonth.from(day).equals(monthOf(cal)));
			if (month != null && !Date.valueOf(day).equals(month.getSelectedDate()))
				month.setSelectedDate(Date.valueOf(day));
			return !times.getItems().isEmpty();
		};
		DemoFx.waitFor(dayPicked, "the open times of " + day);
		Thread.sleep(1500);
		DemoFx.waitFor(dayPicked, "the open times of " + day);
		Integer booked = DemoFx.onFx(() -> times.getItems().get(0).getAppointmentNo());
		DemoFx.execute("update APPOINTMENT set CLEINT_NO = '104' where APPOINT_DATE = #bind($d) and APPOINT_NO = #bind($n)", "d", Date.valueOf(day), "n", booked);
		deliverUntil(new AppointmentOpen().getTopicID(), doctor.getId().trim() + ":" + Date.valueOf(day) + ":OtherWorkstation",
				() -> times.getItems().stream().noneMatch(slot -> booked.equals(slot.getAppointmentNo())), "the booked slot to leave the open times");
		ConsultationFx.close(stage);
	}

	private static YearMonth monthOf(CalendarView cal)
	{
		java.util.Date shown = cal.currentDateProperty().get();
		return YearMonth.from(new Date(shown.getTime()).toLocalDate());
	}

	@Test
	void aSettingSavedElsewhereReplacesTheValueHere()
	{
		Settings.load(null);
		String before = Settings.getValue(Settings.StrValue.SMTP_SERVER);
		try
		{
			TopicDispatch.deliver("Settings", "OtherWorkstation=>Smtp Server=>mail.branch.example");
			assertEquals("mail.branch.example", Settings.getValue(Settings.StrValue.SMTP_SERVER));
		}
		finally
		{
			TopicDispatch.deliver("Settings", "OtherWorkstation=>Smtp Server=>" + before);
		}
		assertEquals(before, Settings.getValue(Settings.StrValue.SMTP_SERVER));
	}

	@Test
	void anSmsSettingSavedElsewhereReplacesTheValueHere()
	{
		SmsSettings.load();
		String before = SmsSettingsBase.getValue(SmsSettingsBase.StrValue.BALANCE_FIELD);
		try
		{
			TopicDispatch.deliver(SmsSettings.getTopicID(), "OtherWorkstation=>balanceJsonField=>balance.remaining");
			assertEquals("balance.remaining", SmsSettingsBase.getValue(SmsSettingsBase.StrValue.BALANCE_FIELD));
		}
		finally
		{
			TopicDispatch.deliver(SmsSettings.getTopicID(), "OtherWorkstation=>balanceJsonField=>" + before);
		}
	}

	@Test
	void aNewVersionNoticeShowsTheUpdatePrompt() throws Exception
	{
		ProgramRun run = ProgramRun.of("--fire=OK", "--notify=NewVersionReleased|NotifyUsers", "quasalor.admedfx.AdMed");
		assertTrue(run.has("TITLE:iVory Update"), run::toString);
		assertTrue(run.has("TEXT:Just to let you know a new version of iVory is available."), run::toString);
		assertTrue(run.has("TEXT:Thanks, Got It"), run::toString);
	}

	@Test
	void thePlannerReloadsItsDayWhenAnotherWorkstationChangesIt() throws Exception
	{
		// another workstation books patient 110 into patient 103's slot of today with Dr Doctor (id 1)
		String change = "--sql=update APPOINTMENT set CLEINT_NO = ? where CLEINT_NO = ? and APPOINT_DATE = CURRENT_DATE|110|103";
		ProgramRun unannounced = ProgramRun.of("--wait=5000", "--fire=OK", "--wait=3000", change, "--wait=3000", "quasalor.admedfx.AdMed");
		assertTrue(unannounced.has("CHANGED:1"), unannounced::toString);
		assertTrue(unannounced.has("TEXT:Ms  S  Smith") && !unannounced.has("TEXT:Mrs  T  Mokoena"), unannounced::toString);

		ProgramRun announced = ProgramRun.of("--wait=5000", "--fire=OK", "--wait=3000", change,
				"--notify=Appointments|1:" + LocalDate.now(), "--wait=3000", "quasalor.admedfx.AdMed");
		assertTrue(announced.has("TEXT:Mrs  T  Mokoena") && !announced.has("TEXT:Ms  S  Smith"), announced::toString);
	}

	@Test
	void aHiFromAnotherUserIsAnsweredWithAnAck() throws Exception
	{
		List<String> sent = new ArrayList<>();
		try (DatagramChannel broadcast = DatagramChannel.open(StandardProtocolFamily.INET))
		{
			broadcast.setOption(StandardSocketOptions.SO_REUSEADDR, true);
			broadcast.bind(new InetSocketAddress(System.getProperty("quasalor.broadcast.address", "127.0.0.1"), 15025));
			broadcast.configureBlocking(false);
			Thread listener = new Thread(() -> {
				ByteBuffer buffer = ByteBuffer.allocate(1500);
				while (!Thread.currentThread().isInterrupted())
				{
					try
					{
						buffer.clear();
						if (broadcast.receive(buffer) != null)
							synchronized (sent) { sent.add(new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8)); }
						else
							Thread.sleep(10);
					}
					catch (Exception stop)
					{
						return;
					}
				}
			});
			listener.start();
			ProgramRun run = ProgramRun.of("--fire=OK", "--wait=3000", "--notify=Messaging|Hi From:6@OtherWorkstation on JRE 17", "quasalor.admedfx.AdMed");
			listener.interrupt();
			listener.join();
			synchronized (sent)
			{
				assertTrue(sent.stream().anyMatch(m -> m.startsWith("Messaging< / >Hi From:1@")), () -> "the login's roll call: " + sent + "\n" + run);
				assertTrue(sent.stream().anyMatch(m -> m.startsWith("Messaging< / >Ack From:1@")), () -> "the answer to the Hi: " + sent + "\n" + run);
			}
		}
	}
}
