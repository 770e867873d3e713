/*
 * Adds a public holiday in the Settings "No Work Days" planner, checks that it is stored and shows
 * as a disabled day in every doctor's calendar, then deletes it. The day is opened by selecting it
 * in the November calendar, which brings up the editor popup. SettingsJobsFx reports and reads
 * that popup, and the test waits for it to appear or close between steps.
 */
package quasalor.admedfx.nonworkdays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quasalor.admedfx.DemoFx.onFx;
import static quasalor.admedfx.DemoFx.waitFor;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.TilePane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import others.schudt.fxcontrols.calendar.CalendarView;
import quasalor.admedfx.DemoFx;
import quasalor.admedfx.settings.SettingsJobsFx;
import quasalor.admedfx.tables.Specialist;
import quasalor.javafx.FxmlBase;

/** Settings, "No Work Days" tab, on the demo database (needs a display). */
class NonWorkDayPlannerTest
{
	@AfterAll
	static void closeWindows() throws Exception
	{
		DemoFx.closeWindows(); // the windows this class opened
	}

	@SuppressWarnings("unchecked")
	@Test
	void aPublicHolidayAddedIsShownForEveryDoctorAndDeletedAgain() throws Exception
	{
		DemoFx.start();
		// The year after the current one, and the assertion below checks that no appointment
		// exists on the chosen day.
		int year = LocalDate.now().getYear() + 1;
		Calendar cal = Calendar.getInstance();
		// clear resets every field, time of day included, so the Date compared later with the
		// calendar's disabled dates carries no hours.
		cal.clear();
		cal.set(year, Calendar.NOVEMBER, 2);
		Date day = cal.getTime();
		assertEquals(0, new Specialist("ALL").getAppointmentCount(new java.sql.Date(day.getTime()), false), "no appointments that day");

		NonWorkDayPlanner<?> planner = onFx(() -> FxmlBase.loadController(NonWorkDayPlanner.class));
		Stage stage = onFx(() -> SettingsJobsFx.show(planner.getView()));
		ListView<Specialist> people = (ListView<Specialist>) planner.getView().lookup("#speciaList");
		Spinner<Integer> years = (Spinner<Integer>) planner.getView().lookup("#yearSpinner");
		TilePane months = (TilePane) planner.getView().lookup("#monthsPane");
		// Index 0 must be the public holidays entry, with more than two entries in all, so that
		// the loop below visits at least two doctors.
		assertTrue(onFx(() -> people.getItems().get(0).toString().startsWith("Public Holidays") && people.getItems().size() > 2));
		onFx(() -> { people.getSelectionModel().select(0); years.getValueFactory().setValue(year); return null; });
		// The months pane holds one Group per month in Calendar order, starting at 0, and the
		// CalendarView is the first child of each group.
		CalendarView november = onFx(() -> (CalendarView) ((Group) months.getChildren().get(Calendar.NOVEMBER)).getChildren().get(0));

		// A click on the day opens the editor: "Just this year", a description, OK.
		onFx(() -> { november.setSelectedDate(day); return null; });
		// Selecting the date is what opens the day editor, so the test waits for the popup before
		// reading it.
		waitFor(() -> SettingsJobsFx.showingPopup() != null, "the day editor");
		Node editor = SettingsJobsFx.popupRoot();
		onFx(() -> {
			SettingsJobsFx.button(editor, "Just this year").fire();
			((TextField) editor.lookup("#description")).setText("Practice closure");
			SettingsJobsFx.button(editor, "OK").fire();
			return null;
		});
		// Read back through the model for the whole year, matched by description.
		assertTrue(new Specialist("Public Holidays").getNonWorkingDays(year, true).stream().anyMatch(nwd -> "Practice closure".equals(nwd.getDescription())));

		// Every doctor's calendar shows it as a day off (disabled).
		for (int i = 1; i < onFx(() -> people.getItems().size()); i++)
		{
			final int index = i;
			onFx(() -> { people.getSelectionModel().select(index); return null; });
			assertTrue(onFx(() -> november.getDisabledDates().contains(day)), "shown for " + onFx(() -> people.getItems().get(index)));
		}

		// Back on the public holidays, the editor deletes it.
		onFx(() -> { people.getSelectionModel().select(0); return null; });
		// Changing the selection closes the open editor; the test waits for that so the next popup
		// found is a new one.
		waitFor(() -> SettingsJobsFx.showingPopup() == null, "the editor to close");
		onFx(() -> { november.setSelectedDate(day); return null; });
		waitFor(() -> SettingsJobsFx.showingPopup() != null, "the day editor");
		Node again = SettingsJobsFx.popupRoot();
		onFx(() -> { SettingsJobsFx.button(again, "Delete").fire(); return null; });
		// After Delete, no entry with the description is left for the year.
		assertFalse(new Specialist("Public Holidays").getNonWorkingDays(year, true).stream().anyMatch(nwd -> "Practice closure".equals(nwd.getDescription())));
		onFx(() -> { stage.close(); return null; });
	}
}
