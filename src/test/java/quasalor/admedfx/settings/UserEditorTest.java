package quasalor.admedfx.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quasalor.admedfx.DemoFx.onFx;
import static quasalor.admedfx.DemoFx.waitFor;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import quasalor.admedfx.DemoFx;
import quasalor.admedfx.tables.User;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.FxmlBase;

/** Settings, Users tab, on the demo database (needs a display). */
class UserEditorTest
{
	@AfterAll
	static void closeWindows() throws Exception
	{
		DemoFx.closeWindows(); // the windows this class opened
	}

	private static TextField field(Node view, String id)
	{
		return (TextField) SettingsJobsFx.all(view).stream().filter(node -> id.equals(node.getId()) && node instanceof TextField).findFirst().get();
	}

	/** Logs in as LoginView does, then puts the demo user back as the current user. */
	private static boolean canLogIn(String name, String password)
	{
		User user = VisionsMap.getUser(name);
		boolean in = user != null && user.checkPassword(password);
		VisionsMap.getUser("Demo");
		return in;
	}

	/** Picks the user in the combo, as the Users tab's user picks it, and returns the e-mail field's text then. */
	private static String showUser(ComboBox<Object> users, Node view, String user) throws Exception
	{
		return onFx(() -> {
			users.getSelectionModel().select(users.getItems().stream().filter(item -> item.toString().equals(user)).findFirst().get());
			return SettingsJobsFx.fieldAfter(view, "E-mail:").getText();
		});
	}

	@SuppressWarnings("unchecked")
	@Test
	void aUserAddedCanLogInWithThePasswordSetAndNotOnceDeleted() throws Exception
	{
		DemoFx.start();
		UserEditor editor = onFx(() -> FxmlBase.loadController(UserEditor.class));
		Stage stage = onFx(() -> SettingsJobsFx.show(editor.getView()));
		Node view = editor.getView();
		Button save = (Button) view.lookup("#applyBut");
		// The editor opens on a new user; Save waits for the mandatory first name.
		assertTrue(onFx(save::isDisabled));
		onFx(() -> {
			field(view, "firstname").requestFocus();
			field(view, "firstname").setText("Tessa");
			field(view, "surname").requestFocus();
			field(view, "surname").setText("Settings");
			field(view, "title").setText("Ms");
			SettingsJobsFx.fieldAfter(view, "E-mail:").setText("tessa.settings@clinic.example");
			((PasswordField) view.lookup(".password-field")).setText("blue sky");
			field(view, "firstname").requestFocus();
			return null;
		});
		waitFor(() -> !save.isDisabled(), "Save to be enabled");
		onFx(() -> { save.fire(); return null; });
		assertTrue(canLogIn("Tessa Settings", "blue sky"));
		assertFalse(canLogIn("Tessa Settings", "red sky"));
		ComboBox<Object> users = (ComboBox<Object>) view.lookup("#userCombo");
		assertTrue(onFx(() -> users.getItems().stream().anyMatch(user -> user.toString().equals("Ms T Settings"))));
		assertEquals("tessa.settings@clinic.example", DemoFx.rows("select EMAIL as E from USERS where FIRSTNAME = 'Tessa'").get(0).get("E"));

		// Each user picked shows that user's own e-mail, or none.
		assertEquals("demo.doctor@clinic.example", showUser(users, view, "Dr D Doctor"));
		assertEquals("", showUser(users, view, "Mr A Brown"));
		assertEquals("tessa.settings@clinic.example", showUser(users, view, "Ms T Settings"));

		// Delete (answered Yes) marks the user deleted: no login any more.
		DemoFx.answerWith("Yes");
		onFx(() -> { SettingsJobsFx.button(view, "Delete").fire(); return null; });
		assertNull(VisionsMap.getUser("Tessa Settings"));
		assertNotNull(VisionsMap.getUser("Demo"));
		assertEquals(0L, onFx(() -> users.getItems().stream().filter(user -> user.toString().equals("Ms T Settings")).count()));
		onFx(() -> { stage.close(); return null; });
	}
}
