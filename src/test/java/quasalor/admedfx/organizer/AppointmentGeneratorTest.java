/*
 * Books one 30-minute appointment at 10:00 on a Tuesday two years ahead, then fills the
 * generator's form for that Monday-to-Sunday week on the JavaFX thread and fires OK. It checks
 * that the generator notifies once with the chosen type and closes. Day by day, it then compares
 * the doctor's open slots with a list built from weekdays without off days, leaving out the booked
 * Tuesday 10:00, and checks that appointment numbers stay unique.
 */
package quasalor.admedfx.organizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;

import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.SelectQuery;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.AppointmentNew;
import quasalor.admedfx.tables.AppointmentOpen;
import quasalor.admedfx.tables.AppointmentType;
import quasalor.admedfx.tables.Specialist;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.FxmlBase;

/**
 * Generates a week of 30 minute slots from 09:00 to 12:00 the way OpenAppointmentSelector opens
 * the generator, on a week where the doctor already has a 10:00 appointment on the Tuesday, and
 * checks the open slots Specialist lists and the appointment numbers. Needs a display (Xvfb).
 */
class AppointmentGeneratorTest
{
	@BeforeAll
	static void startFx()
	{
		// Platform.startup throws IllegalStateException when the toolkit is already running, so
		// this works whether or not another test class started it first.
		try
		{
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) { }
	}

	private static List<Integer> numbersOn(LocalDate day)
	{
		// Matches on the date alone, so the numbers come from every doctor's appointments that
		// day, in the order the query returns them.
		SelectQuery qry = new SelectQuery(Appointment.class, ExpressionFactory.matchExp("appointmentDate", Date.valueOf(day)));
		@SuppressWarnings("unchecked")
		List<Appointment> apts = VisionsMap.getAllDoctors().get(0).getObjectContext().performQuery(qry);
		return apts.stream().map(Appointment::getAppointmentNo).collect(Collectors.toList());
	}

	@Test
	void generatesTheSlotsAskedForBesideExistingAppointments() throws Exception
	{
		VisionsMap.getUser("Demo"); // records are stamped with the current user
		Specialist doctor = VisionsMap.getAllDoctors().get(0);
		AppointmentType type = VisionsMap.getAppointmentTypes(false).get(0);
		// TemporalAdjusters.next is strictly after, so this is always a Monday, and the seven days
		// from it end on Sunday.
		LocalDate monday = LocalDate.now().plusYears(2).with(TemporalAdjusters.next(DayOfWeek.MONDAY));
		LocalDate tuesday = monday.plusDays(1);

		// The calendar starts at midnight of the Tuesday; setting the hour to 10 with minutes left
		// at zero gives 10:00, which takes the 10:00 slot.
		Calendar cal = Calendar.getInstance();
		cal.setTime(Date.valueOf(tuesday));
		cal.set(Calendar.HOUR_OF_DAY, 10);
		AppointmentNew.addToBatch(cal, 30, doctor, "Existing");
		AppointmentNew.saveBatch();
		// Numbers taken before generating, so the test can later prove that generating kept them.
		List<Integer> existing = numbersOn(tuesday);

		List<Object> notified = new ArrayList<>();
		CountDownLatch closed = new CountDownLatch(1);
		// The controller is loaded and its fields filled inside a task posted with runLater; get
		// waits up to 60 seconds and rethrows anything the task threw.
		FutureTask<Void> generate = new FutureTask<>(() ->
		{
			AppointmentGenerator generator = FxmlBase.loadController(AppointmentGenerator.class);
			generator.setEditorUpdateListener((data, updType) -> notified.add(data));
			generator.setCloseListener(view -> closed.countDown());
			generator.setData(doctor, type);
			((DatePicker) generator.getView().lookup("#fromDate")).setValue(monday);
			((DatePicker) generator.getView().lookup("#toDate")).setValue(monday.plusDays(6));
			((TextField) generator.getView().lookup("#startTime")).setText("09:00");
			((TextField) generator.getView().lookup("#endTime")).setText("12:00");
			((TextField) generator.getView().lookup("#slotLength")).setText("30");
			generator.okBut.fire();
			return null;
		});
		Platform.runLater(generate);
		generate.get(60, TimeUnit.SECONDS);
		// Closing may happen after the task returns, so it is awaited on its own latch.
		assertTrue(closed.await(30, TimeUnit.SECONDS), "the generator closes after generating");
		assertEquals(1, notified.size());
		assertSame(type, notified.get(0));

		Set<LocalDate> offDays = doctor.getNonWorkingDays(Date.valueOf(monday), Date.valueOf(monday.plusDays(6))).stream()
				.map(nwd -> new Date(nwd.getStartTime().getTimeInMillis()).toLocalDate()).collect(Collectors.toSet());
		for (LocalDate day = monday; day.isBefore(monday.plusDays(7)); day = day.plusDays(1))
		{
			List<LocalTime> expected = new ArrayList<>();
			// getValue up to 5 is Monday to Friday; 09:00 to 11:30 gives six slots, or five on
			// Tuesday without 10:00.
			if (day.getDayOfWeek().getValue() <= 5 && !offDays.contains(day))
				for (LocalTime slot = LocalTime.of(9, 0); slot.isBefore(LocalTime.of(12, 0)); slot = slot.plusMinutes(30))
					if (!(day.equals(tuesday) && slot.equals(LocalTime.of(10, 0))))
						expected.add(slot);
			// assertEquals compares lists, so the open slots must also come back in ascending time
			// order.
			List<LocalTime> times = doctor.getOpenAppointments(Date.valueOf(day), type.getName()).stream()
					.map(AppointmentOpen::getTimeFrom).map(java.sql.Time::toLocalTime).collect(Collectors.toList());
			assertEquals(expected, times, day.toString());

			List<Integer> numbers = numbersOn(day);
			// A set the same size as the list means no number repeats on that day.
			assertEquals(numbers.size(), new HashSet<>(numbers).size(), "unique numbers on " + day);
		}
		assertTrue(numbersOn(tuesday).containsAll(existing));
		// Tuesday gains the five generated slots besides the existing booking, or none if it is an
		// off day.
		assertEquals(existing.size() + (offDays.contains(tuesday) ? 0 : 5), numbersOn(tuesday).size());
	}
}
