/*
 * Drives the week planner, the patient assignment dialog, the type editor and the shuffler on the
 * demo database, and uses the slot model directly to create, book, move, cancel and shuffle
 * appointments. Each test changes views only inside onFx and waits with waitFor for anything
 * asynchronous. It then reads the stored columns back with SQL through rows and appointmentColumn.
 * user and doctor are set once in demo() and shared, and each test picks its own weekday offset or
 * free-slot index so that its bookings land on separate slots.
 */
package quasalor.admedfx.organizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quasalor.admedfx.DemoFx.appointmentColumn;
import static quasalor.admedfx.DemoFx.onFx;
import static quasalor.admedfx.DemoFx.rows;
import static quasalor.admedfx.DemoFx.waitFor;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.SelectQuery;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import quasalor.admedfx.ConsultationFx;
import quasalor.admedfx.DemoFx;
import quasalor.admedfx.consultation.AppointmentTypeSelector;
import quasalor.admedfx.tables.AgendaAppointment;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.AppointmentOpen;
import quasalor.admedfx.tables.Specialist;
import quasalor.admedfx.tables.User;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.editors.IEditor;

import others.jfxtras.api.AgendaItem;
import others.jfxtras.control.Agenda;
import others.jfxtras.control.skin.AgendaWeekSkin.AbstractAppointmentPane;

/**
 * Day and week planner jobs on the demo database, through the planner's views (needs a display):
 * creating a slot, booking a patient, moving an appointment, cancelling a past one, shuffling a day,
 * the first available slot of a type.
 */
class PlannerJobsTest
{
	@AfterAll
	static void closeWindows() throws Exception
	{
		DemoFx.closeWindows(); // the windows this class opened
	}

	/**
	 * The logged-in demo user; doctor is the specialist with the same id, and get throws if no
	 * doctor matches it.
	 */
	private static User user;
	private static Specialist doctor;

	@BeforeAll
	static void demo() throws Exception
	{
		user = DemoFx.start();
		doctor = VisionsMap.getAllDoctors().stream().filter(spec -> spec.getId().equals(user.getId())).findFirst().get();
	}

	private static WeekPlanner showWeekPlanner() throws Exception
	{
		// The stage is shown before setData(user), so the planner gets its data with the view
		// already in a scene.
		return onFx(() -> {
			WeekPlanner week = FxmlBase.loadController(WeekPlanner.class);
			Stage stage = new Stage();
			stage.setScene(new Scene((Parent) week.getView(), 1400, 800));
			stage.show();
			week.setData(user);
			return week;
		});
	}

	/**
	 * Date.valueOf gives local midnight, so only hour and minute are set, with seconds and
	 * milliseconds zero; at(day, 17, 20) is 17:20.
	 */
	private static Calendar at(LocalDate day, int hour, int minute)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(Date.valueOf(day));
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		return cal;
	}

	private static int lastNumberOn(LocalDate day)
	{
		// max is null on a day with no appointments; it maps to 0, so the next created appointment
		// is expected to be number 1.
		Object last = rows("select max(APPOINT_NO) as V from APPOINTMENT where APPOINT_DATE = #bind($d)", "d", Date.valueOf(day)).get(0).get("V");
		return last == null ? 0 : ((Number) last).intValue();
	}

	private static AppointmentOpen openSlot(LocalDate day, int index)
	{
		List<AppointmentOpen> open = doctor.getOpenAppointments(Date.valueOf(day), "Consultation");
		// Skips booked slots, where the client id is null or empty, then takes the index-th free
		// one; get throws when there are fewer free slots.
		return open.stream().filter(slot -> slot.getClient_id() == null || slot.getClient_id().isEmpty()).skip(index).findFirst().get();
	}

	@Test
	void theCreateCallbackSavesASlotWithTheNextNumberAndRefusesOneBeforeTheGracePeriod() throws Exception
	{
		WeekPlanner week = showWeekPlanner();
		LocalDate day = DemoFx.weekday(21);
		int before = lastNumberOn(day);

		AgendaItem item = onFx(() -> week.createAppointmentCallback(new Agenda.CalendarRange(at(day, 17, 0), at(day, 17, 20))));

		assertNotNull(item);
		// The created slot must get the next number: if the day's highest was 12, row 13 must
		// start at 17:00.
		assertEquals("17:00", new java.text.SimpleDateFormat("HH:mm").format(appointmentColumn(Date.valueOf(day), before + 1, "TIME_FROM")));
		assertEquals(doctor.getId(), appointmentColumn(Date.valueOf(day), before + 1, "PERS_ID").toString().trim());
		assertEquals("Consultation", appointmentColumn(Date.valueOf(day), before + 1, "ACTIVITY_TYPE"));

		LocalDate longAgo = LocalDate.now().minusDays(60);
		int beforeOld = lastNumberOn(longAgo);
		// A null item and an unchanged highest number show the callback refused a slot 60 days
		// back and saved nothing.
		assertNull(onFx(() -> week.createAppointmentCallback(new Agenda.CalendarRange(at(longAgo, 17, 0), at(longAgo, 17, 0)))));
		assertEquals(beforeOld, lastNumberOn(longAgo));
	}

	/** The assignment dialog of this slot, shown. */
	private static PatientAppointmentAssignment assignmentDialog(Appointment slot) throws Exception
	{
		return onFx(() -> {
			PatientAppointmentAssignment dialog = FxmlBase.loadController(PatientAppointmentAssignment.class);
			Stage stage = new Stage();
			stage.setScene(new Scene((Parent) dialog.getView()));
			stage.show();
			dialog.setData(doctor, slot);
			return dialog;
		});
	}

	@Test
	void aBookingFromTheAssignmentDialogSetsTheFoundPatientOnTheSlot() throws Exception
	{
		Appointment slot = openSlot(DemoFx.weekday(22), 2).getAppointment();
		PatientAppointmentAssignment booking = assignmentDialog(slot);
		// OK stays disabled until a patient is chosen.
		assertTrue(onFx(() -> booking.okBut.isDisabled()), "OK before a patient is found");

		onFx(() -> {
			Node view = booking.getView();
			((RadioButton) view.lookup("#idRadio")).setSelected(true);
			TextField term = (TextField) view.lookup("#searchFor2");
			// replaceText edits as typing does; the ActionEvent stands for Enter and starts the
			// search.
			term.replaceText(0, term.getLength(), "8305095332083");
			term.fireEvent(new ActionEvent());
			return null;
		});
		// The search completes asynchronously, so the test waits for OK to enable.
		waitFor(() -> !booking.okBut.isDisabled(), "the ID search to select the patient");
		onFx(() -> { booking.okBut.fire(); return null; });

		assertEquals("105", appointmentColumn(slot, "CLEINT_NO").toString().trim());
	}

	@Test
	void aPatientFoundAfterGoingBackFromANewOneSavedInTheDialogIsTheOneSetOnTheSlot() throws Exception
	{
		Appointment slot = openSlot(DemoFx.weekday(22), 6).getAppointment();
		PatientAppointmentAssignment booking = assignmentDialog(slot);
		Node view = booking.getView();
		// The same button switches to the new-patient editor; its #surname field appears only once
		// that editor is shown.
		onFx(() -> { ((Button) view.lookup("#addPatientBut")).fire(); return null; });
		waitFor(() -> view.lookup("#surname") != null, "the new patient editor");
		onFx(() -> {
			for (String[] typed : new String[][] { { "title", "MR" }, { "surname", "NEWCOMER" }, { "initials", "QZ" }, { "telCell", "0821234567" }, { "dateOfBirth", "1977-03-14" } })
			{
				TextField field = (TextField) view.lookup("#" + typed[0]);
				field.requestFocus(); // the editor checks its mandatory fields as the focus leaves them
				field.replaceText(0, field.getLength(), typed[1]);
			}
			((Button) view.lookup("#applyBut")).fire();
			return null;
		});
		// Applying the new patient already enables OK, so the later wait watches the result list's
		// selection instead of the button.
		assertFalse(onFx(() -> booking.okBut.isDisabled()), "OK once the new patient is saved");

		onFx(() -> {
			((Button) view.lookup("#addPatientBut")).fire(); // back to the find view
			((RadioButton) view.lookup("#idRadio")).setSelected(true);
			TextField term = (TextField) view.lookup("#searchFor2");
			term.replaceText(0, term.getLength(), "8305095332083");
			term.fireEvent(new ActionEvent());
			return null;
		});
		waitFor(() -> ((javafx.scene.control.ListView<?>) view.lookup("#resultsListView")).getSelectionModel().getSelectedItem() != null, "the ID search to select the patient");
		onFx(() -> { booking.okBut.fire(); return null; });

		// The slot must carry the patient found afterwards, 105, and not the newcomer saved
		// earlier.
		assertEquals("105", appointmentColumn(slot, "CLEINT_NO").toString().trim());
	}

	@Test
	void theTypeEditorLoadedAgainShowsAndSavesTheRoomOfAnAppointmentWithoutStatus() throws Exception
	{
		// the demo appointment of 5 February 2024 stands 'Done 09:05 Room 1'; the next one only has a room
		SelectQuery qry = new SelectQuery(Appointment.class, ExpressionFactory.matchExp("appointmentDate", Date.valueOf("2024-02-05"))
				.andExp(ExpressionFactory.matchExp("appointmentNo", 1)));
		@SuppressWarnings("unchecked")
		Appointment done = ((List<Appointment>) user.getObjectContext().performQuery(qry)).get(0);
		Appointment roomOnly = ConsultationFx.patientAppointment(0);
		roomOnly.setLocation("ROOM 3");
		AppointmentTypeSelector editor = onFx(() -> FxmlBase.loadController(AppointmentTypeSelector.class));
		ConsultationFx.show(editor.getView());
		onFx(() -> { editor.setData(done); editor.setData(roomOnly); return null; }); // the planner's info popup reuses its editor

		TextField room = onFx(() -> (TextField) editor.getView().lookup("#waitLocation"));
		assertEquals("ROOM 3", onFx(room::getText));
		onFx(() -> { room.replaceText(0, room.getLength(), "ROOM 4"); return null; });
		assertEquals(IEditor.EditorSaveResult.SAVED, onFx(editor::save));
		// The room typed in the editor is stored in STATUS1.
		assertEquals("ROOM 4", appointmentColumn(roomOnly, "STATUS1"));
	}

	@Test
	void aMoveCarriesTheActivitiesAndFreesTheOldSlot() throws Exception
	{
		AppointmentOpen from = openSlot(DemoFx.weekday(23), 3);
		// Books client 10600 into the fourth free slot of that day and gives it one activity row
		// keyed by its date and number.
		from.setClient_id("10600");
		from.save();
		DemoFx.execute("insert into ACTIVITY (APPOINT_DATE, APPOINT_NO, EXAM_TYPE) values (#bind($d), #bind($n), 'History')",
				"d", from.getAppointmentDate(), "n", from.getAppointmentNo());
		Appointment previous = from.getAppointment();

		AppointmentOpen to = openSlot(DemoFx.weekday(24), 3);
		to.setClient_id("10600");
		to.save();
		// transferActivitiesFrom returns true; the counts below show the row moved rather than
		// copied.
		assertTrue(to.transferActivitiesFrom(previous));

		assertEquals(1L, ((Number) rows("select count(*) as V from ACTIVITY where APPOINT_DATE = #bind($d) and APPOINT_NO = #bind($n)",
				"d", to.getAppointmentDate(), "n", to.getAppointmentNo()).get(0).get("V")).longValue());
		assertEquals(0L, ((Number) rows("select count(*) as V from ACTIVITY where APPOINT_DATE = #bind($d) and APPOINT_NO = #bind($n)",
				"d", from.getAppointmentDate(), "n", from.getAppointmentNo()).get(0).get("V")).longValue());
		// The old slot's client is cleared, freeing it, and the new slot keeps 10600.
		assertNull(appointmentColumn(from.getAppointmentDate(), from.getAppointmentNo(), "CLEINT_NO"));
		assertEquals("10600", appointmentColumn(to.getAppointmentDate(), to.getAppointmentNo(), "CLEINT_NO").toString().trim());
	}

	@Test
	void cancellingAPastAppointmentFromItsButtonKeepsItAsCancelled() throws Exception
	{
		LocalDate day = LocalDate.now().minusDays(7);
		while (day.getDayOfWeek().getValue() > 5) day = day.plusDays(1);
		AppointmentOpen slot = openSlot(day, 0);
		slot.setClient_id("103");
		slot.save();
		final LocalDate shown = day;
		WeekPlanner week = showWeekPlanner();
		// Waits for the planner's first load of the current week before switching the date.
		waitFor(() -> !week.appTable.appointments().isEmpty(), "this week's appointments");
		onFx(() -> { week.dateFld.setSelectedDate(Date.valueOf(shown)); return null; });

		final Integer number = slot.getAppointmentNo();
		final Date date = slot.getAppointmentDate();
		waitFor(() -> pane(week, date, number) != null, "the booked appointment on the agenda");
		Button clear = onFx(() -> {
			AbstractAppointmentPane pane = pane(week, date, number);
			// A synthetic mouse-entered event, as a hover, is sent before the pane's item buttons
			// are looked up by their tooltip.
			pane.fireEvent(new MouseEvent(MouseEvent.MOUSE_ENTERED, 0, 0, 0, 0, MouseButton.NONE, 0,
					false, false, false, false, false, false, false, false, false, false, null));
			return (Button) pane.lookupAll(".agenda-item-button").stream()
					.filter(node -> ((Button) node).getTooltip().getText().equals("Clear/Cancel Appointment")).findFirst().get();
		});
		// The answer is queued before the button fires, because the cancel question comes up while
		// it fires.
		DemoFx.answerWith("Don't clear, just Cancel");
		onFx(() -> { clear.fire(); return null; });

		assertEquals("Cancelled", appointmentColumn(slot.getAppointmentDate(), number, "ACTIVITY_TYPE"));
		assertEquals("103", appointmentColumn(slot.getAppointmentDate(), number, "CLEINT_NO").toString().trim());
		// Cancelling keeps the row, with type Cancelled and the patient still on it.
		assertFalse(rows("select APPOINT_NO from APPOINTMENT where APPOINT_DATE = #bind($d) and APPOINT_NO = #bind($n)",
				"d", slot.getAppointmentDate(), "n", number).isEmpty());
	}

	@Test
	void aShuffleWithGapsMovesTheLastAppointmentFirstAndSavesTheNewTimes() throws Exception
	{
		LocalDate day = DemoFx.weekday(25);
		// All three indexes are taken before any booking, so they count the same free list and
		// leave free gap slots between them.
		AppointmentOpen first = openSlot(day, 1), second = openSlot(day, 4), last = openSlot(day, 7);
		for (AppointmentOpen slot : List.of(first, second, last))
		{
			slot.setClient_id("104");
			slot.save();
		}
		Object firstStart = appointmentColumn(first.getAppointmentDate(), first.getAppointmentNo(), "TIME_FROM");
		List<Integer> numbers = List.of(first.getAppointmentNo(), second.getAppointmentNo(), last.getAppointmentNo());
		// Copied into an ArrayList because Stream.toList returns an unmodifiable list.
		List<AgendaAppointment> booked = new java.util.ArrayList<>(doctor.getAppointmentsFor(Date.valueOf(day)).stream()
				.filter(apt -> numbers.contains(apt.getAppointmentNo())).toList());

		Button save = onFx(() -> {
			AppointmentShuffler shuffler = new AppointmentShuffler();
			shuffler.setData(booked);
			Stage stage = new Stage();
			stage.setScene(new Scene((Parent) shuffler.getView()));
			stage.show();
			@SuppressWarnings("unchecked")
			javafx.scene.control.TableView<AgendaAppointment> table = (javafx.scene.control.TableView<AgendaAppointment>) shuffler.getView().lookup(".table-view");
			// Removing the last row and inserting it at index 0 reorders the table as a drag to
			// the top would.
			AgendaAppointment moved = table.getItems().get(table.getItems().size() - 1);
			// as a drag and drop of the last row onto the first does it, past the gap rows
			table.getItems().removeAll(List.of(moved));
			table.getItems().add(0, moved);
			return (Button) shuffler.getView().lookupAll(".button").stream().filter(node -> "Save".equals(((Button) node).getText())).findFirst().get();
		});
		DemoFx.answerWith("Yes");
		onFx(() -> { save.fire(); return null; });

		// The moved appointment now starts at the first one's old time, and the first one starts
		// later.
		assertEquals(firstStart, appointmentColumn(last.getAppointmentDate(), last.getAppointmentNo(), "TIME_FROM"));
		assertTrue(((java.util.Date) appointmentColumn(first.getAppointmentDate(), first.getAppointmentNo(), "TIME_FROM")).after((java.util.Date) firstStart));
	}

	@Test
	void theFirstAvailableOfATypeShowsItsWeekAndHighlightsTheSlot() throws Exception
	{
		AppointmentOpen slot = openSlot(DemoFx.weekday(24), 10);
		// Retypes one free slot by SQL so that it is the slot the type search should find.
		DemoFx.execute("update APPOINTMENT set ACTIVITY_TYPE = 'Glaucoma Review' where APPOINT_DATE = #bind($d) and APPOINT_NO = #bind($n)",
				"d", slot.getAppointmentDate(), "n", slot.getAppointmentNo());
		WeekPlanner week = showWeekPlanner();
		waitFor(() -> !week.appTable.appointments().isEmpty(), "this week's appointments");

		onFx(() -> {
			@SuppressWarnings("unchecked")
			javafx.scene.control.ComboBox<quasalor.admedfx.tables.AppointmentOpenType> type =
					(javafx.scene.control.ComboBox<quasalor.admedfx.tables.AppointmentOpenType>) week.getView().lookup("#aptType");
			type.show(); // loads the specialist's open types
			type.hide();
			type.setValue(type.getItems().stream().filter(open -> open.getDescription().equals("Glaucoma Review")).findFirst().get());
			return null;
		});

		// Choosing the type moves the planner to the slot's date and then selects the slot.
		waitFor(() -> slot.getAppointmentDate().equals(week.dateFld.getSelectedDate()), "the week of the first Glaucoma Review slot");
		waitFor(() -> week.appTable.selectedAppointments().stream().anyMatch(item -> item instanceof AgendaAppointment
				&& slot.getAppointmentNo().equals(((AgendaAppointment) item).getAppointmentNo())), "the slot highlighted");
	}

	private static AbstractAppointmentPane pane(WeekPlanner week, Date date, Integer number)
	{
		// Scans every node of the view for the appointment pane whose AgendaAppointment has this
		// number and date; null while it is not yet shown.
		return week.getView().lookupAll("*").stream().filter(node -> node instanceof AbstractAppointmentPane)
				.map(node -> (AbstractAppointmentPane) node)
				.filter(pane -> pane.getAppointment() instanceof AgendaAppointment
						&& number.equals(((AgendaAppointment) pane.getAppointment()).getAppointmentNo())
						&& date.equals(((AgendaAppointment) pane.getAppointment()).getAppointmentDate()))
				.findFirst().orElse(null);
	}
}
