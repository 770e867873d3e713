/*
 * Saves the Preferences tab through its own controls, then checks that Settings.load reads the
 * values back and that the settings password is stored only as a hash. The current reason and
 * appointment length are read first and saved back in a finally block, so the demo database keeps
 * its values even if an assertion fails. Each save builds a fresh editor, shows it, fills the
 * fields, presses Save and closes the stage, all in one FX task.
 */
package quasalor.admedfx.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quasalor.admedfx.DemoFx.onFx;
import static quasalor.admedfx.DemoFx.rows;

import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import others.security.PasswordHash;
import quasalor.admedfx.DemoFx;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.Settings.IntValue;
import quasalor.admedfx.tables.Settings.StrValue;

/** Settings, Preferences tab, on the demo database (needs a display). */
class PreferencesEditorTest
{
	@AfterAll
	static void closeWindows() throws Exception
	{
		DemoFx.closeWindows(); // the windows this class opened
	}

	/**
	 * Holds the editor built by the latest call to saveFromTheTab.
	 */
	private static PreferencesEditor editor;

	/** Types the values into the system preferences as DocMain.showSettings shows them and presses Save. */
	private static void saveFromTheTab(String reason, String length, String settingsPassword) throws Exception
	{
		editor = onFx(() -> { PreferencesEditor prefs = new PreferencesEditor(); prefs.setData(null); return prefs; });
		Stage stage = onFx(() -> SettingsJobsFx.show(editor.getView()));
		onFx(() -> {
			SettingsJobsFx.fieldAfter(editor.getView(), "SickNote Default Reason:").setText(reason);
			SettingsJobsFx.fieldAfter(editor.getView(), "Default Appointment Length:").setText(length);
			TextInputControl password = SettingsJobsFx.fieldAfter(editor.getView(), "Settings Password:");
			// A null password leaves the field as the editor filled it.
			if (settingsPassword != null) password.setText(settingsPassword);
			SettingsJobsFx.button(editor.getView(), "Save Preferences").fire();
			stage.close();
			return null;
		});
	}

	@Test
	void aPreferenceSavedIsReadBackBySettingsLoadAndTheSettingsPasswordIsHashed() throws Exception
	{
		DemoFx.start();
		String oldReason = Settings.getValue(StrValue.SICKNOTE_DEFAULT_REASON);
		// The length is kept as text because it is typed back into a text field when restored.
		String oldLength = "" + Settings.getValue(IntValue.DEFAULT_APPOINTMENT_LENGTH);
		try
		{
			saveFromTheTab("Eye examination (test)", "25", "admin pass");
			// Settings.load overwrites the values held in memory with the database rows.
			assertTrue(Settings.load(null).contains(IntValue.DEFAULT_APPOINTMENT_LENGTH));
			assertEquals("Eye examination (test)", Settings.getValue(StrValue.SICKNOTE_DEFAULT_REASON));
			assertEquals(25, Settings.getValue(IntValue.DEFAULT_APPOINTMENT_LENGTH));
			String stored = (String) rows("select DV_VALUE as V from DEFAULT_VALUES where DV_USER = 'Ivory System' and DV_ID = 'Settings Password'").get(0).get("V");
			assertNotEquals("admin pass", stored);
			// The stored value differs from the plain text but still validates, both in the
			// database row and in the value held in memory.
			assertTrue(PasswordHash.validatePassword("admin pass", stored));
			assertTrue(PasswordHash.validatePassword("admin pass", Settings.getValue(StrValue.SETTINGS_PASS)));
		}
		finally
		{
			// Passing null restores only the reason and length; the password field keeps what the
			// editor shows.
			saveFromTheTab(oldReason, oldLength, null);
			Settings.load(null);
		}
		assertEquals(oldReason, Settings.getValue(StrValue.SICKNOTE_DEFAULT_REASON));
	}
}
