/*
 * Loads the PMB Summary editor on the first PMB summary of a chosen demo appointment and checks
 * the ICD code it shows. It then types the notes, fires the Save button and reads the notes
 * straight from the PATIENT_PMB table. The @AfterAll hook closes any windows still open when a
 * test stops early.
 */
package quasalor.admedfx.activities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Date;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.SelectQuery;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import quasalor.admedfx.ConsultationFx;
import quasalor.admedfx.DemoFx;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.PatientPmbMeta;
import quasalor.javafx.FxmlBase;

/** The PMB summary of a condition: a detail changed and saved is read back. Needs a display. */
class PmbSummaryJobTest
{
	@AfterAll
	static void closeWindows() throws Exception
	{
		DemoFx.closeWindows(); // the windows this class opened
	}

	@Test
	void pmbDetailSavedIsReadBack() throws Exception
	{
		DemoFx.start();
		// The demo PMB summary: glaucoma of patient 10600, from the appointment of 10 June 2024.
		SelectQuery qry = new SelectQuery(Appointment.class, ExpressionFactory.matchExp("appointmentDate", Date.valueOf("2024-06-10"))
				.andExp(ExpressionFactory.matchExp("client_id", "10600")));
		// The query returns a raw List, hence the unchecked cast; get(0) assumes that the demo
		// data holds a matching appointment with at least one PMB summary.
		@SuppressWarnings("unchecked")
		Appointment apt = ((List<Appointment>) DemoFx.start().getObjectContext().performQuery(qry)).get(0);
		PatientPmbMeta pmb = apt.getPmbSummaries().get(0);

		PMB_Summary editor = DemoFx.onFx(() -> FxmlBase.loadController("/quasalor/admedfx/activities/PMB Summary.fxml"));
		Stage stage = ConsultationFx.show(editor.getView());
		DemoFx.onFx(() -> { editor.setData(pmb, apt); return null; });
		assertEquals("H40.1", DemoFx.onFx(() -> ((javafx.scene.control.TextField) editor.getView().lookup("#icdCode")).getText()));

		DemoFx.onFx(() -> {
			((TextArea) editor.getView().lookup("#pmbNotes")).setText("Field test approved for 2024.");
			((Button) editor.getView().lookup("#applyBut")).fire(); // Save
			return null;
		});
		// The read goes through SQL instead of the object context, so the check sees what the save
		// wrote; it assumes the edited summary has key 1.
		assertEquals("Field test approved for 2024.", DemoFx.rows("select PMB_NOTES as N from PATIENT_PMB where PT_PMB_ID = 1").get(0).get("N"));
		ConsultationFx.close(stage);
	}
}
