package quasalor.admedfx.activities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.cayenne.DataRow;
import org.junit.jupiter.api.Test;

import others.ngopal.control.AutoFillTextBox;
import quasalor.admedfx.ConsultationFx;
import quasalor.admedfx.DemoFx;
import quasalor.admedfx.tables.Appointment;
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

	@Test
	void adminSaveWritesComplaintProceduresAndDiagnosis() throws Exception
	{
		Appointment apt = ConsultationFx.patientAppointment(5);
		AdminExtended admin = DemoFx.onFx(() -> FxmlBase.loadController(AdminExtended.class));
		Stage stage = ConsultationFx.show(admin.getView());
		DemoFx.onFx(() -> { admin.setData(apt); return null; });
		DemoFx.waitFor(() -> !admin.procedureList.getData().isEmpty(), "the procedure codes");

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
			admin.procedureTable.getItems().stream().filter(p -> "3027".equals(p.getCode())).findFirst().get().noteProperty().set("Left eye");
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
}
