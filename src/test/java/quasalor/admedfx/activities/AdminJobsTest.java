package quasalor.admedfx.activities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.cayenne.DataRow;
import org.junit.jupiter.api.Test;

import others.ngopal.control.AutoFillTextBox;
import quasalor.admedfx.ConsultationFx;
import quasalor.admedfx.DemoFx;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.AppointmentProcedure;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.editors.IEditor.EditorSaveResult;

/**
 * The consultation's Admin tab as ConsultationView loads it: complaint, a procedure whose
 * note is mandatory (refused until the note is given) and a diagnosis with its side; the quick
 * value of a note field is kept; the tab of the consultation reopened shows them.
 * The audit of later edits is in ConsultationJobsTest. Needs a display.
 */
class AdminJobsTest
{
	private static List<DataRow> rows(String sql, Appointment apt)
	{
		return DemoFx.rows(sql + " where APPOINT_DATE = #bind($d) and APPOINT_NO = #bind($n)",
				"d", apt.getAppointmentDate(), "n", apt.getAppointmentNo());
	}

	/** Saves as the tab's Save button does. */
	private static EditorSaveResult apply(AdminExtended admin) throws Exception
	{
		return DemoFx.onFx(() -> { admin.applyBut.fire(); return admin.saveStatus.get(); });
	}

	/** The Admin tab of this appointment, once the procedure codes and the appointment's procedures are in. */
	private static AdminExtended showAdmin(Appointment apt) throws Exception
	{
		AdminExtended admin = DemoFx.onFx(() -> FxmlBase.loadController(AdminExtended.class));
		ConsultationFx.show(admin.getView());
		// the table is replaced once the appointment's procedures are loaded in the background
		Object unloaded = DemoFx.onFx(() -> { Object items = admin.procedureTable.getItems(); admin.setData(apt); return items; });
		DemoFx.waitFor(() -> !admin.procedureList.getData().isEmpty() && admin.procedureTable.getItems() != unloaded, "the procedure codes and the appointment's procedures");
		return admin;
	}

	/** Adds a procedure as typing its code in the entry field and pressing Add does. */
	private static void addProcedure(AdminExtended admin, String code) throws Exception
	{
		DemoFx.onFx(() -> { admin.procedureList.getTextField().setText(code); admin.handleAddProcedure(); return null; });
	}

	/** The row of this code; on the FX thread. */
	private static AppointmentProcedure procedure(AdminExtended admin, String code)
	{
		return admin.procedureTable.getItems().stream().filter(p -> code.equals(p.getCode())).findFirst().get();
	}

	/** The text of this code's note cell, as the table shows it; on the FX thread. */
	private static String noteText(Stage stage, AdminExtended admin, String code)
	{
		int row = admin.procedureTable.getItems().indexOf(procedure(admin, code));
		TableCell<?, ?> cell = ConsultationFx.find(stage, TableCell.class, c -> c.getTableColumn() == admin.procedureTable.getColumns().get(1) && c.getIndex() == row);
		return cell == null ? null : cell.getText();
	}

	/** Starts the edit of this code's note cell, as a double click on it does, and gives the cell's text field. */
	private static TextField editNote(Stage stage, AdminExtended admin, String code) throws Exception
	{
		DemoFx.onFx(() -> { admin.procedureTable.edit(admin.procedureTable.getItems().indexOf(procedure(admin, code)), admin.procedureTable.getColumns().get(1)); return null; });
		DemoFx.waitFor(() -> noteField(stage) != null, "the note cell's text field");
		return DemoFx.onFx(() -> noteField(stage));
	}

	private static TextField noteField(Stage stage)
	{
		return ConsultationFx.find(stage, TextField.class, field -> field.getParent() instanceof TableCell && field.isVisible());
	}

	@Test
	void adminSaveWritesComplaintProceduresAndDiagnosis() throws Exception
	{
		Appointment apt = ConsultationFx.patientAppointment(5);
		AdminExtended admin = showAdmin(apt);
		Stage stage = (Stage) admin.getView().getScene().getWindow();

		// a procedure whose note is mandatory is refused until the note is given
		DemoFx.onFx(() -> {
			admin.primary.setText("Blurred vision");
			admin.procedureList.getTextField().setText("3014");
			admin.handleAddProcedure();
			admin.procedureList.getTextField().setText("3027");
			admin.handleAddProcedure();
			return null;
		});
		DemoFx.answerWith("OK");
		assertEquals(EditorSaveResult.ERROR, apply(admin));
		assertTrue(rows("select SAMA_CODES as C from APPOINTMENT_PROCEDURE", apt).stream().noneMatch(r -> "3027".equals(r.get("C"))));

		DemoFx.onFx(() -> {
			procedure(admin, "3027").noteProperty().set("Left eye");
			return null;
		});
		assertEquals(EditorSaveResult.SAVED, apply(admin));
		List<String> procedures = rows("select SAMA_CODES as C, PROC_NOTE as N from APPOINTMENT_PROCEDURE", apt).stream()
				.map(r -> r.get("C") + ":" + r.get("N")).collect(Collectors.toList());
		assertTrue(procedures.contains("3014:") || procedures.contains("3014:null"), procedures.toString());
		assertTrue(procedures.contains("3027:Left eye"), procedures.toString());
		assertEquals("Blurred vision", DemoFx.appointmentColumn(apt, "COMPLAINT_PRIME"));

		// the primary diagnosis is picked by its code, with its side
		DemoFx.onFx(() -> {
			AutoFillTextBox<?> pdx = ConsultationFx.find(stage, AutoFillTextBox.class,
					box -> "Diagnosis Description or ICD10 Code".equals(box.getTextField().getPromptText()));
			pdx.getTextField().setText("H40.1");
			pdx.getTextField().fireEvent(new javafx.event.ActionEvent());
			ConsultationFx.find(stage, TextField.class, field -> "Side / Site".equals(field.getPromptText())).setText("Left");
			return null;
		});
		assertEquals(EditorSaveResult.SAVED, apply(admin));
		List<DataRow> diagnosis = DemoFx.rows("select ICD_CODE as C, DIAG_ANATOM_LOCATION as L, CD_NAME as N from PATIENT_DIAGNOSIS"
				+ " where CLEINT_NO = #bind($c) and DIAG_DATE = #bind($d)", "c", apt.getClient_id(), "d", apt.getAppointmentDate());
		assertTrue(diagnosis.stream().anyMatch(r -> "H40.1".equals(r.get("C")) && "Left".equals(r.get("L"))), diagnosis.toString());

		// a phrase kept for the complaint field is offered again
		VisionsMap.addQuickValue(admin.primary.getId(), "Floaters since last week", null);
		assertTrue(VisionsMap.getQuickValues(new quasalor.admedfx.tables.Language("English"), admin.primary.getId()).contains("Floaters since last week"));
		assertFalse(admin.isDirty());
		ConsultationFx.close(stage);

		// reopening the consultation loads its Admin tab on the consultation's loading thread
		// (TitlePaneWinManager), where nothing may fail (a listener's failure goes to the thread's
		// handler), and the tab shows the saved diagnosis
		AdminExtended reopened = DemoFx.onFx(() -> FxmlBase.loadController(AdminExtended.class));
		AtomicReference<Throwable> failure = new AtomicReference<>();
		Thread loading = new Thread(() -> reopened.setData(apt), "TitlePaneWinManager.selectionChanged");
		loading.setUncaughtExceptionHandler((thread, ex) -> failure.set(ex));
		loading.start();
		loading.join(30000);
		assertNull(failure.get());
		Stage again = ConsultationFx.show(reopened.getView());
		AutoFillTextBox<?> reopenedPdx = DemoFx.onFx(() -> ConsultationFx.find(again, AutoFillTextBox.class,
				box -> "Diagnosis Description or ICD10 Code".equals(box.getTextField().getPromptText())));
		DemoFx.waitFor(() -> !reopenedPdx.getData().isEmpty(), "the diagnosis list");
		assertEquals(diagnosis.stream().filter(r -> "H40.1".equals(r.get("C"))).findFirst().get().get("N"), DemoFx.onFx(reopenedPdx::getText));
		ConsultationFx.close(again);
	}

	@Test
	void removedNewProcedureLeavesALaterNoteChangeDirty() throws Exception
	{
		Appointment apt = ConsultationFx.patientAppointment(4);
		AdminExtended admin = showAdmin(apt);
		Stage stage = (Stage) admin.getView().getScene().getWindow();
		addProcedure(admin, "3014");
		assertEquals(EditorSaveResult.SAVED, apply(admin));

		// a new procedure given a note and removed again
		addProcedure(admin, "3017");
		TextField newNote = editNote(stage, admin, "3017");
		DemoFx.onFx(() -> { newNote.setText("Left eye"); newNote.fireEvent(new ActionEvent()); return null; });
		DemoFx.onFx(() -> { admin.procedureTable.getSelectionModel().select(procedure(admin, "3017")); admin.removeProcButton.fire(); return null; });

		// then the note of the saved procedure is changed
		TextField savedNote = editNote(stage, admin, "3014");
		DemoFx.onFx(() -> { savedNote.setText("Both eyes"); savedNote.fireEvent(new ActionEvent()); return null; });
		assertTrue(DemoFx.onFx(admin::isDirty), "the changed note of a saved procedure makes the tab dirty");
		assertEquals(EditorSaveResult.SAVED, apply(admin));
		List<String> procedures = rows("select SAMA_CODES as C, PROC_NOTE as N from APPOINTMENT_PROCEDURE", apt).stream()
				.map(r -> r.get("C") + ":" + r.get("N")).collect(Collectors.toList());
		assertTrue(procedures.contains("3014:Both eyes"), procedures.toString());
		assertTrue(procedures.stream().noneMatch(p -> p.startsWith("3017")), procedures.toString());
		ConsultationFx.close(stage);
	}

	@Test
	void mandatoryNotePromptIsShownButNeverEditedOrStored() throws Exception
	{
		Appointment apt = ConsultationFx.patientAppointment(3);
		AdminExtended admin = showAdmin(apt);
		Stage stage = (Stage) admin.getView().getScene().getWindow();
		addProcedure(admin, "3027");
		DemoFx.waitFor(() -> "Which eye ?".equals(noteText(stage, admin, "3027")), "the note prompt in the empty mandatory cell");

		// the edit starts empty, and committing it untouched stores no prompt
		TextField note = editNote(stage, admin, "3027");
		assertEquals("", DemoFx.onFx(note::getText), "the started edit's text field");
		DemoFx.onFx(() -> { note.fireEvent(new ActionEvent()); return null; });
		assertEquals("", DemoFx.onFx(() -> procedure(admin, "3027").noteProperty().get()), "the note committed untouched");
		assertEquals("mandatory-cell", DemoFx.onFx(() -> procedure(admin, "3027").rowStyleProperty().get()));

		// a cancelled edit shows the prompt again
		editNote(stage, admin, "3027");
		DemoFx.onFx(() -> { admin.procedureTable.edit(-1, null); return null; });
		DemoFx.waitFor(() -> "Which eye ?".equals(noteText(stage, admin, "3027")), "the note prompt after a cancelled edit");
		ConsultationFx.close(stage);
	}
}
