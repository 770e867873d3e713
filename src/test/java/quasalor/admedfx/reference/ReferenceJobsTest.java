/*
 * Opens the reference list editor, filters it down to one entry and selects it, then edits that
 * entry's e-mail address twice. A malformed address gets the "check" style when the field loses
 * focus and is refused on save, leaving the stored address unchanged. The corrected address clears
 * the style and is saved. Changes go through onFx, asynchronous effects are awaited with waitFor,
 * and storedEmail reads the stored column directly.
 */
package quasalor.admedfx.reference;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.Node;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import quasalor.admedfx.ConsultationFx;
import quasalor.admedfx.DemoFx;
import quasalor.admedfx.tables.Reference;
import quasalor.javafx.FxmlBase;

/**
 * The references (referring doctors, address book): the filter, a changed e-mail address
 * that is refused while malformed and saved once corrected. Needs a display.
 */
class ReferenceJobsTest
{
	@AfterAll
	static void closeWindows() throws Exception
	{
		DemoFx.closeWindows(); // the windows this class opened
	}

	private static String storedEmail()
	{
		// Reads row REF_ID 1; the assertions rely on this being the entry the filter leaves.
		return (String) DemoFx.rows("select REF_EMAIL as E from REFERRALS where REF_ID = 1").get(0).get("E");
	}

	@Test
	void filterFindsAReferenceAndABadEmailIsRefused() throws Exception
	{
		DemoFx.start();
		ReferenceListEditor references = DemoFx.onFx(() -> FxmlBase.loadController(ReferenceListEditor.class));
		Stage stage = ConsultationFx.show(references.getView());
		Node view = references.getView();
		@SuppressWarnings("unchecked")
		ListView<Reference> list = (ListView<Reference>) view.lookup("#refList");
		TextField filter = (TextField) view.lookup("#refFilter");
		TextField email = (TextField) view.lookup("#email");
		TextField cell = (TextField) view.lookup("#cellNo");
		Button save = (Button) view.lookup("#applyBut");

		DemoFx.onFx(() -> { filter.setText("moko"); return null; });
		assertEquals(1, (int) DemoFx.onFx(() -> list.getItems().size()));
		DemoFx.onFx(() -> { list.getSelectionModel().select(0); stage.requestFocus(); return null; });
		// The stage must hold focus first, so that focusing the field and then moving away
		// produces a real focus loss.
		DemoFx.waitFor(() -> stage.isFocused(), "the window's focus");

		// The address is checked when the field loses the focus.
		DemoFx.onFx(() -> { email.requestFocus(); return null; });
		DemoFx.waitFor(email::isFocused, "the e-mail field");
		// Moving focus to the cell field is what triggers the check on the e-mail field.
		DemoFx.onFx(() -> { email.setText("p.mokoena@@gp"); cell.requestFocus(); return null; });
		DemoFx.waitFor(() -> email.getStyleClass().contains("check"), "the e-mail check");
		DemoFx.onFx(() -> { save.fire(); return null; });
		// The refused save leaves the earlier address stored.
		assertEquals("p.mokoena@gp.example", storedEmail());

		DemoFx.onFx(() -> { stage.requestFocus(); return null; }); // the refusal's notice took it
		DemoFx.waitFor(() -> stage.isFocused(), "the window's focus");
		DemoFx.onFx(() -> { email.requestFocus(); return null; });
		DemoFx.waitFor(email::isFocused, "the e-mail field");
		DemoFx.onFx(() -> { email.setText("pmokoena@gp.example"); cell.requestFocus(); return null; });
		// The style class is removed once the address passes the check.
		DemoFx.waitFor(() -> !email.getStyleClass().contains("check"), "the corrected e-mail");
		DemoFx.onFx(() -> { save.fire(); return null; });
		assertEquals("pmokoena@gp.example", storedEmail());
		ConsultationFx.close(stage);
	}
}
