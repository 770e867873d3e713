package quasalor.admedfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quasalor.admedfx.DemoFx.onFx;
import static quasalor.admedfx.DemoFx.waitFor;

import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import quasalor.admedfx.tables.User;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.StatusBar;

/**
 * The program's start in demo mode, driven through the login form: AdMed is started
 * once for the class as the JavaFX launcher starts it (init, then start on a new stage), on the
 * toolkit the other UI tests share, so it can run in the same JVM as they do.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdMedStartTest
{
	private static Stage mainStage;
	private static boolean introShown;

	@BeforeAll
	static void startTheProgram() throws Exception
	{
		try { Platform.startup(() -> { }); } catch (IllegalStateException alreadyStarted) { }
		Platform.setImplicitExit(false);
		freshNotifier();
		AdMed app = new AdMed(); // after the toolkit: its version string reads javafx.version
		app.init();
		introShown = onFx(() -> {
			mainStage = new Stage();
			app.start(mainStage);
			return Window.getWindows().stream().anyMatch(win -> win instanceof Stage && win.isShowing() && String.valueOf(((Stage) win).getTitle()).endsWith("Starting ....")
					&& ((ProgressIndicator) win.getScene().getRoot().lookup("#progress")).getProgress() > 0);
		});
		waitFor(() -> loginStage() != null, "the login");
	}

	/**
	 * The start places the notification popups on the main window (Enzo's Notifier.setPopupLocation,
	 * which sets the owner of Enzo's own stage). JavaFX refuses an owner for a stage that has ever
	 * been shown, so once an earlier test in this JVM has shown a notification, the start would stop
	 * there, before closing its intro. The notifier is given a new, never shown stage, as a newly
	 * started program has.
	 */
	private static void freshNotifier() throws Exception
	{
		Class<?> type = eu.hansolo.enzo.notification.Notification.Notifier.class;
		java.lang.reflect.Field stage = type.getDeclaredField("stage");
		java.lang.reflect.Method initGraphics = type.getDeclaredMethod("initGraphics");
		stage.setAccessible(true);
		initGraphics.setAccessible(true);
		onFx(() -> {
			Object notifier = eu.hansolo.enzo.notification.Notification.Notifier.INSTANCE; // made on the FX thread: it makes a stage
			Stage used = (Stage) stage.get(notifier);
			if (used != null && used.isShowing())
				used.hide();
			initGraphics.invoke(notifier);
			return null;
		});
	}

	@AfterAll
	static void hideTheProgram() throws Exception
	{
		// the background preloading (demo appointments, lexicon) ends before other tests use the database
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("AdMed.LoadSceneTask.dataLoader"))
				thread.join(60_000);
		onFx(() -> {
			Stage login = loginStage();
			if (login != null)
				login.hide();
			mainStage.hide();
			return null;
		});
		DemoFx.closeWindows(); // the intro too, should the start have stopped before closing it
	}

	@Test
	@Order(1)
	void startsToTheLoginAndLogsInAsDemoButRefusesAWrongPassword() throws Exception
	{
		assertTrue(introShown, "the intro shows the start-up progress");
		Stage login = showLogin();
		assertTrue(onFx(() -> mainStage.isShowing() && mainStage.getTitle().startsWith("iVory")
				&& ((BorderPane) mainStage.getScene().getRoot()).getBottom() == StatusBar.getStatusBar()));
		waitFor(() -> Window.getWindows().stream().noneMatch(win -> win instanceof Stage && String.valueOf(((Stage) win).getTitle()).endsWith("Starting ....")), "the intro to close");
		Parent form = login.getScene().getRoot();
		TextField user = onFx(() -> (TextField) form.lookupAll(".text-field").stream().filter(node -> !(node instanceof PasswordField)).findFirst().get());
		PasswordField pass = onFx(() -> passwordFields(form).get(0));
		assertEquals("Demo", onFx(user::getText));
		assertEquals("password", onFx(pass::getText));

		long refused = System.currentTimeMillis();
		onFx(() -> {
			pass.setText("not the password");
			button(form, "OK").fire();
			return null;
		});
		assertTrue(onFx(() -> login.isShowing() && button(form, "OK").isDisabled() && button(form, "Cancel").isDisabled()));
		assertEquals("Incorrect !", onFx(pass::getPromptText));
		waitFor(() -> !button(form, "OK").isDisabled() && !button(form, "Cancel").isDisabled(), "the buttons to unlock");
		assertTrue(System.currentTimeMillis() - refused >= 2500, "the buttons stay locked for 3 s");

		onFx(() -> {
			pass.setText("password");
			button(form, "OK").fire();
			return null;
		});
		waitFor(() -> !login.isShowing() && statusText().startsWith("Logged in as Demo"), "Demo logged in");
		assertEquals("Demo", VisionsMap.getCurrentUser().getFirstname());
	}

	@Test
	@Order(2)
	void changingThePasswordKeepsToTheTwoWordRule() throws Exception
	{
		Stage login = showLogin();
		Parent form = login.getScene().getRoot();
		try
		{
			onFx(() -> {
				passwordFields(form).get(0).setText("password");
				((CheckBox) form.lookup(".check-box")).setSelected(true);
				button(form, "OK").fire();
				return null;
			});
			assertEquals(3, onFx(() -> passwordFields(form).size()), "the new-password fields are added");
			assertRefused(form, "bluesky", "bluesky", "any 0-9/!>+: between");
			assertRefused(form, "ab1cdef", "ab1cdef", "3 or more characters");
			assertRefused(form, "blue7sky", "blue7skx", "entries don't match.");

			onFx(() -> {
				passwordFields(form).get(1).setText("blue7sky");
				passwordFields(form).get(2).setText("blue7sky");
				button(form, "OK").fire();
				return null;
			});
			waitFor(() -> !login.isShowing() && statusText().startsWith("Logged in as Demo"), "Demo logged in with the new password");
			User demo = VisionsMap.getUser("Demo");
			assertTrue(demo.checkPassword("blue7sky"));
			assertFalse(demo.checkPassword("password"));
		}
		finally
		{
			User demo = VisionsMap.getUser("Demo");
			if (!demo.checkPassword("password"))
				assertTrue(demo.changePassword("blue7sky", "password"), "the demo password is restored");
		}
	}

	private static void assertRefused(Parent form, String newPassword, String again, String prompt) throws Exception
	{
		List<String> shown = onFx(() -> {
			List<PasswordField> fields = passwordFields(form);
			fields.get(1).setText(newPassword);
			fields.get(2).setText(again);
			button(form, "OK").fire();
			return List.of(String.valueOf(form.getScene().getWindow().isShowing()), fields.get(2).getPromptText());
		});
		assertEquals(List.of("true", prompt), shown, newPassword + " / " + again);
	}

	/** The login on the screen; after a login, Ctrl+L on the main window brings it back. */
	private static Stage showLogin() throws Exception
	{
		if (onFx(() -> loginStage()) == null)
		{
			onFx(() -> {
				Event.fireEvent(mainStage, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.L, false, true, false, false));
				return null;
			});
			waitFor(() -> loginStage() != null, "the login after Ctrl+L");
		}
		Stage login = onFx(() -> loginStage());
		assertNotNull(login);
		return login;
	}

	private static Stage loginStage()
	{
		return Window.getWindows().stream()
				.filter(win -> win instanceof Stage && win.isShowing() && win.getScene() != null && win.getScene().getRoot() instanceof TitledPane
						&& "Authentication".equals(((TitledPane) win.getScene().getRoot()).getText()))
				.map(win -> (Stage) win).findFirst().orElse(null);
	}

	private static List<PasswordField> passwordFields(Parent form)
	{
		return form.lookupAll(".password-field").stream().map(node -> (PasswordField) node).collect(Collectors.toList());
	}

	private static Button button(Parent form, String text)
	{
		for (Node node : form.lookupAll(".button"))
			if (node instanceof Button && text.equals(((Button) node).getText()))
				return (Button) node;
		throw new AssertionError("no button " + text);
	}

	private static String statusText()
	{
		return ((Label) StatusBar.getStatusBar().getLeft()).getText();
	}
}
