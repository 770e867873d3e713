/*
 * Loads exam-form editors by activity type through loadEditor, fills fields found by their id
 * through field, saves, and checks what reached the RESULT table through results. The Clinical
 * tests open a second editor on the stored activity to see the saved values come back, and also
 * check the appointment summary and the dirty flag. The ORA test starts a device script and a
 * helper thread that acts as the operator, while the main thread presses Read ORA and waits. The
 * last test saves a Preparation form and makes a Surgery Report PDF without calling save.
 */
package quasalor.admedfx.activities.eye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.cayenne.DataRow;
import org.junit.jupiter.api.Test;

import quasalor.admedfx.ConsultationFx;
import quasalor.admedfx.DemoFx;
import quasalor.admedfx.tables.Activity;
import quasalor.admedfx.tables.ActivityType;
import quasalor.admedfx.tables.Appointment;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.IEditor.EditorSaveResult;

/**
 * The exam forms of the consultation as AppointmentBaseView opens them from their activity type:
 * the Clinical exam saves its values as activity results, reads them back and copies a
 * ticked field to the appointment summary; the ORA reading fills the IOP fields (with the
 * stand-in device); the Preparation form saves its results; the Surgery Report turns its details
 * into a PDF preview. Needs a display.
 */
class ExamFormJobsTest
{
	/** The editor of an activity type, loaded the way AppointmentBaseView loads it. */
	@SuppressWarnings("unchecked")
	private static <T> T loadEditor(String activityType) throws Exception
	{
		// The path is the type's FXML package string followed by the type name and ".fxml", so
		// "Clinical" ends in "Clinical.fxml".
		String fxml = ActivityType.getFxmlPackage(activityType).get() + activityType + ".fxml";
		// The cast to T is unchecked: because of erasure, a wrong target type fails only where the
		// caller assigns the result.
		return DemoFx.onFx(() -> (T) FxmlBase.loadController(fxml));
	}

	private static TextInputControl field(Window win, String id)
	{
		// Covers text fields and text areas alike; ids such as "Anterior Segment Lens_OD" hold
		// spaces, which a "#" CSS lookup cannot match.
		return ConsultationFx.find(win, TextInputControl.class, f -> id.equals(f.getId()));
	}

	private static Map<String, Object> results(Appointment apt)
	{
		List<DataRow> rows = DemoFx.rows("select RESULTNAME as N, VALUE as V from RESULT where APPOINT_DATE = #bind($d) and APPOINT_NO = #bind($n)",
				"d", apt.getAppointmentDate(), "n", apt.getAppointmentNo());
		// Keyed by result name; a null value becomes "", and a repeated name makes toMap throw
		// IllegalStateException.
		return rows.stream().collect(Collectors.toMap(r -> (String) r.get("N"), r -> r.get("V") == null ? "" : r.get("V")));
	}

	@Test
	void clinicalValuesAreSavedAsResultsReadBackAndCopiedToTheSummary() throws Exception
	{
		Appointment apt = ConsultationFx.patientAppointment(6);
		Activity exam = apt.getNewActivity("Clinical");
		Clinical clinical = loadEditor("Clinical");
		Stage stage = ConsultationFx.show(clinical.getView());
		DemoFx.onFx(() -> { clinical.setData(exam); return null; });
		DemoFx.onFx(() -> {
			field(stage, "VA_OD").setText("6/9");
			field(stage, "IOP_OD").setText("21");
			TextInputControl lens = field(stage, "Anterior Segment Lens_OD");
			// Clearing the "unconfirmed" and "check" classes and the prompt text makes the typed
			// value count as confirmed, and only a confirmed value enables the field's summary
			// box.
			lens.getStyleClass().removeAll("unconfirmed", "check");
			lens.setPromptText(null);
			lens.setText("NS2");
			return null;
		});
		// the summary box of a field is enabled once the field holds a confirmed value
		CheckBox lensBox = DemoFx.onFx(() -> ConsultationFx.find(stage, CheckBox.class, b -> "Anterior Segment Lens_OD".equals(b.getId())));
		// The test waits for the box to become enabled instead of ticking it at once.
		DemoFx.waitFor(() -> !lensBox.isDisabled(), "the Lens summary box");
		DemoFx.onFx(() -> { lensBox.setSelected(true); return null; });
		assertEquals(EditorSaveResult.SAVED, DemoFx.onFx(clinical::save));

		Map<String, Object> saved = results(apt);
		assertEquals("6/9", saved.get("VA_OD"));
		assertEquals("21", saved.get("IOP_OD"));
		assertEquals("NS2", saved.get("Anterior Segment Lens_OD"));
		// The ticked _OD lens field reaches SUMMARY under its label, here as "Right Lens: NS2".
		assertTrue(String.valueOf(DemoFx.appointmentColumn(apt, "SUMMARY")).contains("Right Lens: NS2"));

		// a new editor on the stored activity shows the saved values
		Activity stored = apt.checkForActivity("Clinical").get();
		Clinical again = loadEditor("Clinical");
		Stage second = ConsultationFx.show(again.getView());
		DemoFx.onFx(() -> { again.setData(stored); return null; });
		assertEquals("6/9", DemoFx.onFx(() -> field(second, "VA_OD").getText()));
		assertEquals("21", DemoFx.onFx(() -> field(second, "IOP_OD").getText()));
		ConsultationFx.close(second);
		ConsultationFx.close(stage);
	}

	@Test
	void storedValuesShowUnchangedAndALaterEditIsSaved() throws Exception
	{
		Appointment apt = ConsultationFx.patientAppointment(0);
		Clinical clinical = loadEditor("Clinical");
		Stage stage = ConsultationFx.show(clinical.getView());
		DemoFx.onFx(() -> { clinical.setData(apt.getNewActivity("Clinical")); return null; });
		DemoFx.onFx(() -> {
			// this patient's earlier exam is copied in as unconfirmed values; the typed one is confirmed
			TextInputControl va = field(stage, "VA_OD");
			// These are the same confirming steps as in the first test, so the save writes 20/200
			// instead of the copied value.
			va.getStyleClass().removeAll("unconfirmed", "check");
			va.setPromptText(null);
			va.setText("20/200");
			return null;
		});
		assertEquals(EditorSaveResult.SAVED, DemoFx.onFx(clinical::save));
		ConsultationFx.close(stage);

		// a new editor on the stored activity shows the value as saved and has nothing to save
		Activity stored = apt.checkForActivity("Clinical").get();
		Clinical again = loadEditor("Clinical");
		Stage second = ConsultationFx.show(again.getView());
		DemoFx.onFx(() -> { again.setData(stored); return null; });
		assertEquals("20/200", DemoFx.onFx(() -> field(second, "VA_OD").getText()));
		// A false isDirty shows that loading stored values alone leaves nothing to save.
		assertFalse(DemoFx.onFx(again::isDirty));

		// an edit made after that check is still written by the save
		DemoFx.onFx(() -> { field(second, "IOP_OD").setText("18"); return null; });
		assertEquals(EditorSaveResult.SAVED, DemoFx.onFx(again::save));
		Map<String, Object> saved = results(apt);
		assertEquals("18", saved.get("IOP_OD"));
		assertEquals("20/200", saved.get("VA_OD"));
		ConsultationFx.close(second);
	}

	@Test
	void oraReadingFillsTheIopFields() throws Exception
	{
		// basedir falls back to "../.." when the property is unset.
		Path script = Paths.get(System.getProperty("basedir", "../.."), "stubs", "ora", "ora-standin.sh");
		// assumeTrue skips the test instead of failing it when ora.ini, an executable script or
		// socat is missing.
		assumeTrue(new File("ora.ini").exists() && Files.isExecutable(script)
				&& new ProcessBuilder("sh", "-c", "command -v socat").start().waitFor() == 0, "the ORA stand-in needs socat and ora.ini");
		Path port = Paths.get("/tmp/ora-standin/ttyORA");
		// The device process is destroyed in the finally block, whatever the outcome.
		Process device = new ProcessBuilder(script.toString(), "start").redirectErrorStream(true).start();
		try
		{
			// Polls at most 50 times at 100 ms, about 5 seconds, for the port file to appear, then
			// goes on either way.
			for (int i = 0; i < 50 && !Files.exists(port); i++)
				Thread.sleep(100);
			Appointment apt = ConsultationFx.patientAppointment(1);
			Clinical clinical = loadEditor("Clinical");
			Stage stage = ConsultationFx.show(clinical.getView());
			DemoFx.onFx(() -> { clinical.setData(apt.getNewActivity("Clinical")); return null; });

			// when the reader's dialog shows, PRINT is pressed on the device and the report is accepted
			AtomicReference<String> report = new AtomicReference<>();
			// The operator runs on its own thread while the main thread fires Read ORA and then
			// waits in join.
			Thread operator = new Thread(() -> {
				try
				{
					TextArea serial = null;
					for (int i = 0; i < 100 && serial == null; i++)
					{
						Thread.sleep(100);
						// The reader's dialog is found as a text area styled blue in any showing
						// window other than the form, polled up to 100 times at 100 ms.
						serial = DemoFx.onFx(() -> Window.getWindows().stream().filter(w -> w != stage && w.isShowing())
								.map(w -> ConsultationFx.find(w, TextArea.class, t -> String.valueOf(t.getStyle()).contains("blue")))
								.filter(t -> t != null).findFirst().orElse(null));
					}
					// The print command makes the script send a reading; the text is then polled
					// until the "(L)" line has arrived, so the report holds both eyes.
					new ProcessBuilder(script.toString(), "print").start().waitFor();
					final TextArea view = serial;
					for (int i = 0; i < 100 && !DemoFx.onFx(() -> view.getText().contains("(L)")); i++)
						Thread.sleep(100);
					report.set(DemoFx.onFx(view::getText));
					DemoFx.onFx(() -> {
						ConsultationFx.find(view.getScene().getWindow(), Button.class, b -> "OK".equals(b.getText())).fire();
						return null;
					});
				} catch (Exception ex) { ex.printStackTrace(); }
			});
			// As a daemon, a thread stuck in its loops cannot keep the JVM running; join waits at
			// most 20 seconds, then the checks run with whatever report holds.
			operator.setDaemon(true);
			operator.start();
			DemoFx.onFx(() -> { ConsultationFx.find(stage, Button.class, b -> "Read ORA".equals(b.getText())).fire(); return null; });
			operator.join(20000);

			// report stays null when the operator thread failed or timed out, since its exceptions
			// are only printed.
			assertNotNull(report.get());
			// Columns are split on two or more horizontal spaces, so "(R)  a  b  c" gives ["(R)",
			// "a", "b", "c"]; index 1 must be in cciopR, 3 in oragR, and left 2 and 4 in
			// hysteresisL and oraScoreL.
			String[] right = report.get().lines().filter(l -> l.startsWith("(R)")).findFirst().get().split("\\h{2,}");
			String[] left = report.get().lines().filter(l -> l.startsWith("(L)")).findFirst().get().split("\\h{2,}");
			assertEquals(right[1], DemoFx.onFx(() -> field(stage, "cciopR").getText()));
			assertEquals(right[3], DemoFx.onFx(() -> field(stage, "oragR").getText()));
			assertEquals(left[2], DemoFx.onFx(() -> field(stage, "hysteresisL").getText()));
			assertEquals(left[4], DemoFx.onFx(() -> field(stage, "oraScoreL").getText()));
			// timeR must hold hours and minutes as two digits each.
			assertTrue(DemoFx.onFx(() -> field(stage, "timeR").getText()).matches("\\d\\d:\\d\\d"));
			ConsultationFx.close(stage);
		} finally
		{
			device.destroy();
		}
	}

	@Test
	void preparationAndSurgeryReportFormsSaveAndMakeTheReport() throws Exception
	{
		Appointment apt = ConsultationFx.patientAppointment(6);
		// Preparation has no class of its own: the generic form runs it
		IEditor<Activity> preparation = loadEditor("Preparation");
		Stage prep = ConsultationFx.show(preparation.getView());
		DemoFx.onFx(() -> {
			preparation.setData(apt.getNewActivity("Preparation"));
			field(prep, "Dilating Drops_OD").setText("Mydriacyl 1%");
			field(prep, "Drops Time").setText("09:30");
			return null;
		});
		assertEquals(EditorSaveResult.SAVED, DemoFx.onFx(preparation::save));
		Map<String, Object> saved = results(apt);
		assertEquals("Mydriacyl 1%", saved.get("Dilating Drops_OD"));
		assertEquals("09:30", saved.get("Drops Time"));
		ConsultationFx.close(prep);

		// the Surgery Report's details form is generated from the database, with SurgeryEditor behind it
		SurgeryReport report = loadEditor("Surgery Report");
		Stage stage = ConsultationFx.show(report.getView());
		DemoFx.onFx(() -> {
			// Unlike the other forms, this setData also takes the appointment.
			report.setData(apt.getNewActivity("Surgery Report"), apt);
			field(stage, "Surgery Procedure").setText("Phacoemulsification with lens implant");
			field(stage, "Surgery Eye").setText("Left");
			return null;
		});
		DemoFx.onFx(() -> { ConsultationFx.find(stage, Button.class, b -> "Make PDF".equals(b.getText())).fire(); return null; });
		// The preview counts as ready once it is visible and its center holds a ScrollPane.
		DemoFx.waitFor(() -> {
			BorderPane preview = ConsultationFx.find(stage, BorderPane.class, p -> "previewPane".equals(p.getId()));
			return preview.isVisible() && preview.getCenter() instanceof ScrollPane;
		}, "the surgery report preview");
		// Surgery Eye is in RESULT although save was never called, so making the PDF must also
		// store the form's fields.
		assertEquals("Left", results(apt).get("Surgery Eye"));
		ConsultationFx.close(stage);
	}
}
