package quasalor.admedfx.settings.procedures;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quasalor.admedfx.DemoFx.onFx;
import static quasalor.admedfx.DemoFx.waitFor;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import others.ngopal.control.AutoFillTextBox;
import quasalor.admedfx.DemoFx;
import quasalor.admedfx.settings.SettingsJobsFx;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.FxmlBase;

/** Settings, "Accounts, Activities, Appointments, Images" tab (job 66), on the demo database (needs a display). */
class ProcedureCodeAssignmentsTest
{
	@AfterAll
	static void closeWindows() throws Exception
	{
		DemoFx.closeWindows(); // the windows this class opened
	}

	private static boolean linked(String type, String code)
	{
		return VisionsMap.getAppointmentTypes(true).stream().filter(apt -> apt.toString().equals(type))
				.flatMap(apt -> apt.getProcedures().stream()).anyMatch(proc -> proc.getCode().equals(code));
	}

	@SuppressWarnings("unchecked")
	@Test
	void aProcedureCodeLinkedToAnAppointmentTypeIsListedForItAndUnlinkedAgain() throws Exception
	{
		DemoFx.start();
		ProcedureCodeAssignments tab = onFx(() -> FxmlBase.loadController(ProcedureCodeAssignments.class));
		Stage stage = onFx(() -> SettingsJobsFx.show(tab.getView()));
		ComboBox<Object> group = (ComboBox<Object>) tab.getView().lookup("#activityGroup");
		ListView<Object> types = (ListView<Object>) tab.getView().lookup("#activities");
		ListView<Object> codes = (ListView<Object>) tab.getView().lookup("#activityProcedures");
		AutoFillTextBox<Object> codeBox = (AutoFillTextBox<Object>) tab.getView().lookup("#procedure");
		waitFor(() -> !codeBox.getData().isEmpty(), "the procedure code list");
		assertFalse(linked("Glaucoma Review", "3017"));

		// Choose the appointment types and Glaucoma Review, type a code and press Enter.
		onFx(() -> { group.getSelectionModel().select(group.getItems().stream().filter(grp -> grp.toString().startsWith("Appointment")).findFirst().get()); return null; });
		onFx(() -> { types.getSelectionModel().select(types.getItems().stream().filter(apt -> apt.toString().equals("Glaucoma Review")).findFirst().get()); return null; });
		onFx(() -> { codeBox.getTextField().setText("3017"); codeBox.getTextField().fireEvent(new ActionEvent()); return null; });
		assertTrue(onFx(() -> codes.getItems().stream().anyMatch(code -> code.toString().startsWith("3017"))));
		// Choosing another type commits the links of the previous one.
		onFx(() -> { types.getSelectionModel().select(0); return null; });
		assertTrue(linked("Glaucoma Review", "3017"));

		// Back on Glaucoma Review, the Delete key unlinks the selected code; the save on closing commits it.
		onFx(() -> { types.getSelectionModel().select(types.getItems().stream().filter(apt -> apt.toString().equals("Glaucoma Review")).findFirst().get()); return null; });
		onFx(() -> {
			codes.getSelectionModel().select(codes.getItems().stream().filter(code -> code.toString().startsWith("3017")).findFirst().get());
			Event.fireEvent(codes, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DELETE, false, false, false, false));
			return null;
		});
		assertFalse(onFx(() -> codes.getItems().stream().anyMatch(code -> code.toString().startsWith("3017"))));
		onFx(() -> { tab.save(); stage.close(); return null; });
		assertFalse(linked("Glaucoma Review", "3017"));
	}
}
