/*
 * Exercises the settings tab that links procedure codes to activity types, and the image folder
 * pattern wizard, through their JavaFX views on the demo database. Each test starts the demo,
 * loads a controller with FxmlBase.loadController and shows its view with SettingsJobsFx.show,
 * both inside onFx so they run on the FX thread. It then finds controls by fx:id lookups and
 * drives them through further onFx calls. Results are checked in the view and also in data read
 * back through VisionsMap or ActivityType, which tells whether a change reached the stored data or
 * only the screen.
 */
package quasalor.admedfx.settings.procedures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quasalor.admedfx.DemoFx.onFx;
import static quasalor.admedfx.DemoFx.waitFor;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import others.ngopal.control.AutoFillTextBox;
import quasalor.admedfx.DemoFx;
import quasalor.admedfx.settings.SettingsJobsFx;
import quasalor.admedfx.tables.ActivityType;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.FxmlBase;

/** Settings, "Accounts, Activities, Appointments, Images" tab, on the demo database (needs a display). */
class ProcedureCodeAssignmentsTest
{
	@AfterAll
	static void closeWindows() throws Exception
	{
		DemoFx.closeWindows(); // the windows this class opened
	}

	/**
	 * Reads the stored appointment types, not the list on screen, so it only turns true once the
	 * link has been committed; a type name that matches nothing gives false.
	 */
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
		// onFx hands back the lambda's result, so the controller built on the FX thread can be
		// used from the test thread.
		ProcedureCodeAssignments tab = onFx(() -> FxmlBase.loadController(ProcedureCodeAssignments.class));
		Stage stage = onFx(() -> SettingsJobsFx.show(tab.getView()));
		// The casts are unchecked because only each item's toString is used below, never its real
		// type.
		ComboBox<Object> group = (ComboBox<Object>) tab.getView().lookup("#activityGroup");
		ListView<Object> types = (ListView<Object>) tab.getView().lookup("#activities");
		ListView<Object> codes = (ListView<Object>) tab.getView().lookup("#activityProcedures");
		AutoFillTextBox<Object> codeBox = (AutoFillTextBox<Object>) tab.getView().lookup("#procedure");
		// Waits until the code box holds its candidate codes, so the code typed below is not
		// entered into an empty box.
		waitFor(() -> !codeBox.getData().isEmpty(), "the procedure code list");
		// A precondition: if the link already existed, the later checks could pass without the tab
		// doing anything.
		assertFalse(linked("Glaucoma Review", "3017"));

		// Choose the appointment types and Glaucoma Review, type a code and press Enter.
		onFx(() -> { group.getSelectionModel().select(group.getItems().stream().filter(grp -> grp.toString().startsWith("Appointment")).findFirst().get()); return null; });
		onFx(() -> { types.getSelectionModel().select(types.getItems().stream().filter(apt -> apt.toString().equals("Glaucoma Review")).findFirst().get()); return null; });
		// An ActionEvent on the box's text field is the event that pressing Enter in a text field
		// fires.
		onFx(() -> { codeBox.getTextField().setText("3017"); codeBox.getTextField().fireEvent(new ActionEvent()); return null; });
		// The match is on a prefix because an entry's text begins with the code but may carry more
		// after it.
		assertTrue(onFx(() -> codes.getItems().stream().anyMatch(code -> code.toString().startsWith("3017"))));
		// Choosing another type commits the links of the previous one.
		onFx(() -> { types.getSelectionModel().select(0); return null; });
		// Checked against the stored types, so this proves the commit that selecting another type
		// makes, not just the list entry.
		assertTrue(linked("Glaucoma Review", "3017"));

		// Back on Glaucoma Review, the Delete key unlinks the selected code; the save on closing commits it.
		onFx(() -> { types.getSelectionModel().select(types.getItems().stream().filter(apt -> apt.toString().equals("Glaucoma Review")).findFirst().get()); return null; });
		// Selecting and pressing Delete happen in one FX call, so the key handler sees the code as
		// the selected item; the KeyEvent has no modifiers and goes straight to the list.
		onFx(() -> {
			codes.getSelectionModel().select(codes.getItems().stream().filter(code -> code.toString().startsWith("3017")).findFirst().get());
			Event.fireEvent(codes, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DELETE, false, false, false, false));
			return null;
		});
		// Gone from the view at once; the stored link is checked only after the explicit save
		// below.
		assertFalse(onFx(() -> codes.getItems().stream().anyMatch(code -> code.toString().startsWith("3017"))));
		// save() is called before the stage closes, and the next check reads the stored types to
		// see that the unlink was kept.
		onFx(() -> { tab.save(); stage.close(); return null; });
		assertFalse(linked("Glaucoma Review", "3017"));
	}

	@SuppressWarnings("unchecked")
	@Test
	void aNewActivityTypeWithAFormPackageLeavesTheBuiltInFormsInPlace() throws Exception
	{
		DemoFx.start();
		ProcedureCodeAssignments tab = onFx(() -> FxmlBase.loadController(ProcedureCodeAssignments.class));
		Stage stage = onFx(() -> SettingsJobsFx.show(tab.getView()));
		ComboBox<Object> group = (ComboBox<Object>) tab.getView().lookup("#activityGroup");
		ListView<Object> types = (ListView<Object>) tab.getView().lookup("#activities");
		// The new type is added while the Exams group is selected.
		onFx(() -> { group.getSelectionModel().select(group.getItems().stream().filter(grp -> grp.toString().startsWith("Exams")).findFirst().get()); return null; });

		// Add: a type named Fundus Photography with the eye forms' package, then OK
		DemoFx.answerWith("OK", win -> {
			((TextInputControl) win.getScene().lookup("#nameField")).setText("Fundus Photography");
			((ComboBox<String>) win.getScene().lookup("#fxmlPackage")).setValue("/quasalor/admedfx/activities/eye/");
		});
		// The answer for the dialog is registered beforehand because Add opens that dialog while
		// fire() is still running; the answer fills the name and package and presses OK.
		onFx(() -> { SettingsJobsFx.button(tab.getView(), "Add").fire(); return null; });
		// Polls the DEFAULT_VALUES row keyed by the new type's name, which is where its form
		// package is saved.
		DemoFx.waitFor(() -> !DemoFx.rows("select DV_VALUE as V from DEFAULT_VALUES where DV_ID = 'Fundus Photography'").isEmpty(), "the saved form package");

		// History still opens with its built-in form, in the consultation and in its editor here
		assertEquals(Optional.of("/quasalor/admedfx/activities/"), ActivityType.getFxmlPackage("History"));
		// History is selected so that Edit below opens the editor for it.
		onFx(() -> { types.getSelectionModel().select(types.getItems().stream().filter(type -> type.toString().equals("History")).findFirst().get()); return null; });
		// The dialog answer runs inside a lambda, so the value it reads is passed out through this
		// holder.
		AtomicReference<Object> shown = new AtomicReference<>();
		// Cancel closes the editor without changing anything, after the package it shows has been
		// recorded.
		DemoFx.answerWith("Cancel", win -> shown.set(((ComboBox<String>) win.getScene().lookup("#fxmlPackage")).getValue()));
		onFx(() -> { SettingsJobsFx.button(tab.getView(), "Edit").fire(); return null; });
		// The editor shows History's own package, not the one just stored for Fundus Photography.
		assertEquals("/quasalor/admedfx/activities/", shown.get());
		onFx(() -> { stage.close(); return null; });
	}

	/** A mouse click on the node: pressed, then released. */
	private static void click(Node node)
	{
		// Fires a press at (5, 5) with the primary button down, then a release with it up, both
		// with a click count of 1; a button arms on the press and fires on the release, so no
		// MOUSE_CLICKED is sent.
		Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_PRESSED, 5, 5, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, true, null));
		Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_RELEASED, 5, 5, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, false, false, false, false, false, true, null));
	}

	/** A key typed into whatever has the focus. */
	private static void type(Stage stage, KeyCode code, String character)
	{
		// Keys go to the scene's focus owner, so something must have the focus, or fireEvent gets
		// a null target.
		Node owner = stage.getScene().getFocusOwner();
		Event.fireEvent(owner, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
		// A text field inserts text on KEY_TYPED, while keys such as Home act on KEY_PRESSED, so a
		// null character sends only the press.
		if (character != null)
			Event.fireEvent(owner, new KeyEvent(KeyEvent.KEY_TYPED, character, "", KeyCode.UNDEFINED, false, false, false, false));
	}

	@Test
	void theFolderPatternWizardInsertsEachFieldAtTheCaret() throws Exception
	{
		DemoFx.start();
		ImageFolderPatternWizard wizard = onFx(() -> FxmlBase.loadController(ImageFolderPatternWizard.class));
		Stage stage = onFx(() -> SettingsJobsFx.show(wizard.getView()));
		TextField pattern = (TextField) wizard.getView().lookup("#patternField");
		// The wizard starts with an empty pattern, and the window asks for the focus because
		// type() sends keys to whatever has it.
		onFx(() -> { wizard.setData(""); stage.requestFocus(); return null; });
		waitFor(stage::isFocused, "the wizard's window to have the focus");

		// a field, a space typed after it, the next field after that; then Home, a field and a space before them
		onFx(() -> { click(SettingsJobsFx.button(wizard.getView(), "Surname")); type(stage, KeyCode.SPACE, " "); return null; });
		onFx(() -> { click(SettingsJobsFx.button(wizard.getView(), "Initials")); return null; });
		// Each field goes in at the caret, and the typed space lands after the first field, before
		// the second.
		assertEquals("[surname] [initials]", onFx(pattern::getText));
		// Home moves the caret to the start, so Title and its space go in ahead of the existing
		// text: "[title] " + "[surname] [initials]".
		onFx(() -> { type(stage, KeyCode.HOME, null); click(SettingsJobsFx.button(wizard.getView(), "Title")); type(stage, KeyCode.SPACE, " "); return null; });
		assertEquals("[title] [surname] [initials]", onFx(pattern::getText));
		// Closes the wizard's window so it does not stay open for later tests.
		onFx(() -> { stage.close(); return null; });
	}
}
