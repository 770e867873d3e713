/*
 * Shows one FindView for the whole class and drives it through search(). search() selects a mode,
 * sets the year slider, fills both search fields and fires Enter, then waits for the result list
 * to be replaced and maps each hit to a patient number. The first test runs each search mode
 * against known demo patients. The second inserts two patients whose ID numbers differ only in the
 * last digit and books one of them into a slot. It then checks the coded file-number form, merges
 * that patient into the other, and verifies the rows.
 */
package quasalor.admedfx.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quasalor.admedfx.DemoFx.onFx;
import static quasalor.admedfx.DemoFx.rows;
import static quasalor.admedfx.DemoFx.waitFor;

import java.sql.Date;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import others.security.DammCheckSum;
import quasalor.admedfx.DemoFx;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.AppointmentOpen;
import quasalor.admedfx.tables.CayenneInterface;
import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.FxmlBase;

/** The search panel's modes and the patient merge on the demo database (needs a display). */
class FindViewJobsTest
{
	@AfterAll
	static void closeWindows() throws Exception
	{
		DemoFx.closeWindows(); // the windows this class opened
	}

	/**
	 * Shared by both tests; each search replaces the previous one's results.
	 */
	private static FindView find;

	@BeforeAll
	static void showSearch() throws Exception
	{
		DemoFx.start();
		find = onFx(() -> {
			FindView view = FxmlBase.loadController(FindView.class);
			Stage stage = new Stage();
			stage.setScene(new Scene((Parent) view.getView()));
			stage.show();
			return view;
		});
	}

	/** Types into the search fields as the user does and returns the patient numbers of the results. */
	private static List<String> search(String mode, String first, String term) throws Exception
	{
		@SuppressWarnings("unchecked")
		ListView<CayenneInterface> results = onFx(() -> (ListView<CayenneInterface>) find.getView().lookup("#resultsListView"));
		// The current items list is kept so the wait below can compare identity; this relies on
		// the view setting a new list for each search, even when it finds nothing.
		Object before = onFx(() -> results.getItems());
		onFx(() -> {
			Node view = find.getView();
			((RadioButton) view.lookup("#" + mode)).setSelected(true);
			((Slider) view.lookup("#yearSlider")).setValue(20);
			TextField field1 = (TextField) view.lookup("#searchFor1"), field2 = (TextField) view.lookup("#searchFor2");
			field1.replaceText(0, field1.getLength(), first);
			field2.replaceText(0, field2.getLength(), term);
			field2.fireEvent(new ActionEvent());
			return null;
		});
		waitFor(() -> results.getItems() != before, mode + " results for " + term);
		// Appointment hits give their client id and patient hits their patient number; nulls are
		// dropped and the rest trimmed.
		return onFx(() -> results.getItems().stream()
				.map(item -> item instanceof Appointment ? ((Appointment) item).getClient_id() : ((Patient) item).getPatientNo())
				.filter(no -> no != null).map(String::trim).collect(Collectors.toList()));
	}

	@Test
	void everySearchModeFindsTheDemoPatientItShould() throws Exception
	{
		assertTrue(search("idRadio", "", "8305095332083").contains("105"), "ID number");
		assertTrue(search("cellRadio", "", "0615550105").contains("105"), "cell number");
		assertTrue(search("fileRadio", "", "F105").contains("105"), "file number");
		assertTrue(search("fundRadio", "", "90010104").contains("104"), "medical-aid number");
		// The diagnosis mode takes its code in the first field, with the second left empty.
		assertTrue(search("diagnosisRadio", "H40", "").containsAll(List.of("101", "10600")), "ICD-10 code");
		assertTrue(search("medRadio", "", "LATANOPROST").contains("101"), "medication");
		assertTrue(search("appTypeRadio", "", "GLAUCOMA").contains("101"), "appointment type");
		assertTrue(search("nameRadio", "S", "NKOSI").contains("105"), "initials and surname");
		// An unknown ID must still replace the list, with an empty one.
		assertEquals(List.of(), search("idRadio", "", "0000000000000"), "an unknown ID finds nobody");
	}

	@Test
	void theFileNumberCodeFormAndTheMergeLeaveOnePatientWithTheOthersAppointments() throws Exception
	{
		DemoFx.execute("insert into PATIENT (CLEINT_NO, SURNAME, INITIALS, ID_NO, FSTATUS) values ('2000', 'MERGETEST', 'A', '7001015009081', 'I')");
		DemoFx.execute("insert into PATIENT (CLEINT_NO, SURNAME, INITIALS, ID_NO, FSTATUS) values ('2001', 'MERGETEST', 'A', '7001015009082', 'I')");
		// Takes the first free slot and books it for 2001, the patient about to be merged away.
		AppointmentOpen slot = VisionsMap.getAllDoctors().get(0).getOpenAppointments(Date.valueOf(DemoFx.weekday(25)), "Consultation")
				.stream().filter(open -> open.getClient_id() == null).findFirst().get();
		slot.setClient_id("2001");
		slot.save();

		// the SMS reference as SendBase writes it: "#", the Damm check digit and the base-36 patient number; demo patient 10600 is "86g"
		assertEquals(List.of("10600"), search("fileRadio", "", "#" + DammCheckSum.calculateCheckSumDigit(10600L) + Long.toString(10600L, 36)));

		// The twelve-digit prefix matches both new patients; sorting removes the dependence on
		// result order.
		assertEquals(List.of("2000", "2001"), search("idRadio", "", "700101500908").stream().sorted().collect(Collectors.toList()));
		@SuppressWarnings("unchecked")
		List<CayenneInterface> found = onFx(() -> ((ListView<CayenneInterface>) find.getView().lookup("#resultsListView")).getItems());
		Patient keep = (Patient) found.stream().filter(pt -> ((Patient) pt).getPatientNo().equals("2000")).findFirst().get();
		Patient merged = (Patient) found.stream().filter(pt -> ((Patient) pt).getPatientNo().equals("2001")).findFirst().get();
		merged.moveTo(keep);

		// After the merge the slot belongs to 2000, 2001 no longer exists, and 2000 exists exactly
		// once.
		assertEquals("2000", DemoFx.appointmentColumn(slot.getAppointmentDate(), slot.getAppointmentNo(), "CLEINT_NO").toString().trim());
		assertEquals(0L, ((Number) rows("select count(*) as V from PATIENT where CLEINT_NO = '2001'").get(0).get("V")).longValue());
		assertEquals(1L, ((Number) rows("select count(*) as V from PATIENT where CLEINT_NO = '2000'").get(0).get("V")).longValue());
	}
}
