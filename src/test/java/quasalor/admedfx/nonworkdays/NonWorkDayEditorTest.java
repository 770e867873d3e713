/*
 * Checks that a public holiday entered in the non-work day editor for the demo doctor needs a
 * description before OK is enabled. Once saved, it adds one NWD row for the day and removes that
 * day's unbooked appointment slots.
 */
package quasalor.admedfx.nonworkdays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quasalor.admedfx.DemoFx.onFx;
import static quasalor.admedfx.DemoFx.rows;

import java.sql.Date;
import java.time.LocalDate;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import quasalor.admedfx.DemoFx;
import quasalor.admedfx.tables.Specialist;
import quasalor.admedfx.tables.User;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.FxmlBase;

/** The week planner's non-work day editor on the demo database (needs a display). */
class NonWorkDayEditorTest
{
	@AfterAll
	static void closeWindows() throws Exception
	{
		DemoFx.closeWindows(); // the windows this class opened
	}

	/**
	 * Binds the day to $d and reads column V of the first row as a Number, so each query passed in
	 * must alias its count as V.
	 */
	private static long count(String sql, Date day)
	{
		return ((Number) rows(sql, "d", day).get(0).get("V")).longValue();
	}

	@Test
	void aNewPublicHolidayIsSavedOnlyWithADescriptionAndDeletesTheOpenSlotsOfThatDay() throws Exception
	{
		User user = DemoFx.start();
		Specialist doctor = VisionsMap.getAllDoctors().stream().filter(spec -> spec.getId().equals(user.getId())).findFirst().get();
		// The test relies on this day having open slots and no booked ones, which the two
		// assertions below check before anything is changed.
		LocalDate day = DemoFx.weekday(16);
		Date date = Date.valueOf(day);
		assertTrue(count("select count(*) as V from APPOINTMENT where APPOINT_DATE = #bind($d) and CLEINT_NO is null", date) > 0);
		assertEquals(0L, count("select count(*) as V from APPOINTMENT where APPOINT_DATE = #bind($d) and CLEINT_NO is not null", date));

		NonWorkDayEditor editor = onFx(() -> {
			NonWorkDayEditor ed = FxmlBase.loadController(NonWorkDayEditor.class);
			Stage stage = new Stage();
			stage.setScene(new Scene((Parent) ed.getView()));
			stage.show();
			ed.setData(date, doctor);
			((RadioButton) ed.getView().lookup("#publicDay")).setSelected(true);
			return ed;
		});
		assertTrue(onFx(() -> editor.okBut.isDisabled()), "OK without a description");

		// Queued before OK so the confirmation shown on saving is answered Yes.
		DemoFx.answerWith("Yes");
		onFx(() -> {
			Node view = editor.getView();
			TextField description = (TextField) view.lookup("#description");
			// Replaces the whole field content, from 0 to its length, in one edit.
			description.replaceText(0, description.getLength(), "Test Day Off");
			editor.okBut.fire();
			return null;
		});

		assertEquals(1L, count("select count(*) as V from NWD where NWD_DATE = #bind($d)", date));
		assertEquals(0L, count("select count(*) as V from APPOINTMENT where APPOINT_DATE = #bind($d) and CLEINT_NO is null", date));
	}
}
