package quasalor.admedfx.activities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.cayenne.DataRow;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.swabunga.spell.engine.Word;

import quasalor.admedfx.ConsultationFx;
import quasalor.admedfx.DemoFx;
import quasalor.admedfx.spelling.SpellCheckedStyledTextArea;
import quasalor.admedfx.tables.Appointment;
import quasalor.javafx.FxmlBase;

/**
 * A note written in the browser editor page is saved as a draft and deleted from the page's own
 * buttons; a word added from the spelling suggestions is accepted, and once removed again
 * it is marked again. Needs a display.
 */
class NoteAndSpellingJobsTest
{
	private static List<DataRow> notes(Appointment apt, String description)
	{
		return DemoFx.rows("select MED_NT_ID as I, MED_NT_DATA as D from MED_NOTES where APPOINT_DATE = #bind($d) and APPOINT_NO = #bind($n) and MED_NT_DESC = #bind($t)",
				"d", apt.getAppointmentDate(), "n", apt.getAppointmentNo(), "t", description);
	}

	@Test
	@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void noteDraftIsSavedAndDeletedFromTheEditorPage() throws Exception
	{
		Appointment apt = ConsultationFx.patientAppointment(2);
		NoteEditor note = DemoFx.onFx(() -> FxmlBase.loadController(NoteEditor.class));
		Stage stage = ConsultationFx.show(note.getView());
		DemoFx.onFx(() -> { note.setData(null, apt); return null; });
		DemoFx.waitFor(() -> ConsultationFx.find(stage, WebView.class, w -> true) != null, "the note editor page");
		WebView page = DemoFx.onFx(() -> ConsultationFx.find(stage, WebView.class, w -> true));
		DemoFx.waitFor(() -> Boolean.TRUE.equals(page.getEngine().executeScript("typeof editor != 'undefined' && editor.status == 'ready'")), "CKEditor");
		// the page's READY has queued the note's load; it goes in before any typing
		DemoFx.onFx(() -> null);
		DemoFx.waitFor(() -> Boolean.FALSE.equals(page.getEngine().executeScript("loading")), "the note loaded");
		DemoFx.onFx(() -> {
			note.description.setText("Drops review");
			page.getEngine().executeScript("insertHtml('<p>Latanoprost at night, review in 6 weeks.</p>')");
			page.getEngine().executeScript("editor.execCommand('saveDraft')");
			return null;
		});
		// the draft is saved once the page's prompt has returned
		DemoFx.onFx(() -> null);
		List<DataRow> saved = notes(apt, "Drops review");
		assertEquals(1, saved.size());
		assertTrue(String.valueOf(saved.get(0).get("D")).contains("review in 6 weeks"));

		// the toolbar's Delete, then Yes; the question shows once the page's prompt has returned (a
		// modal loop inside WebKit's prompt callback can hang the program)
		Object[] promptReturned = { null };
		DemoFx.answerWith("Yes", win -> promptReturned[0] = page.getEngine().executeScript("typeof clicked != 'undefined'"));
		Platform.runLater(() -> page.getEngine().executeScript("document.querySelector('.cke_button__deletedraft').click(); var clicked = true"));
		DemoFx.waitFor(() -> notes(apt, "Drops review").isEmpty(), "the note deleted");
		assertEquals(Boolean.TRUE, promptReturned[0]);
		ConsultationFx.close(stage);
	}

	@Test
	void wordAddedFromTheSuggestionsIsAcceptedAndFlaggedAgainOnceRemoved() throws Exception
	{
		DemoFx.start();
		SpellCheckedStyledTextArea area = DemoFx.onFx(SpellCheckedStyledTextArea::new);
		Stage stage = ConsultationFx.show(new StackPane(area));
		DemoFx.onFx(() -> { area.replaceText("Pressure in the vizon test"); return null; });
		int at = "Pressure in the ".length();
		// the word list loads on a thread of its own: a space now and then checks the text again until it is in
		int[] tries = { 0 };
		DemoFx.waitFor(() -> {
			if (++tries[0] % 10 == 0)
				area.appendText(" ");
			return area.getStyleAtPosition(at + 1).contains("spell-error") && !area.getStyleAtPosition(1).contains("spell-error");
		}, "the spelling mark");
		// "in" is listed after "IN" and "In"; it stays unmarked
		assertFalse(area.getStyleAtPosition("Pressure i".length()).contains("spell-error"));

		// a double click on the marked word opens the suggestions; "+" adds it to the dictionary
		DemoFx.onFx(() -> {
			area.selectRange(at, at + 5);
			area.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
					false, false, false, false, false, false, false, true, false, false, null));
			return null;
		});
		DemoFx.waitFor(() -> suggestionWindow() != null, "the spelling suggestions");
		Window popup = DemoFx.onFx(NoteAndSpellingJobsTest::suggestionWindow);
		DemoFx.onFx(() -> {
			ConsultationFx.find(popup, Button.class, b -> b.getTooltip() != null && b.getTooltip().getText().startsWith("Add current word")).fire();
			area.appendText(".");
			return null;
		});
		DemoFx.waitFor(() -> !area.getStyleAtPosition(at + 1).contains("spell-error"), "the added word accepted");
		assertFalse(DemoFx.rows("select WORD as W from LEXICON where WORD = 'vizon'").isEmpty());

		// deleting it from the suggestion list removes it, and the word is marked again
		DemoFx.onFx(() -> {
			Window win = popup;
			if (!win.isShowing())
				((javafx.stage.PopupWindow) win).show(stage);
			@SuppressWarnings("unchecked")
			ListView<Word> list = ConsultationFx.find(win, ListView.class, l -> true);
			list.getItems().setAll(new Word("vizon", 0));
			list.getSelectionModel().select(0);
			list.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DELETE, false, false, false, false));
			ConsultationFx.find(win, Button.class, b -> "Yes".equals(b.getText())).fire();
			area.appendText(".");
			return null;
		});
		DemoFx.waitFor(() -> area.getStyleAtPosition(at + 1).contains("spell-error"), "the removed word marked again");
		assertEquals("D", DemoFx.rows("select WORD_STATUS as S from LEXICON where WORD = 'vizon'").get(0).get("S"));
		ConsultationFx.close(stage);
	}

	/** The window of the spelling suggestions (the one with the correction field). */
	private static Window suggestionWindow()
	{
		for (Window win : Window.getWindows())
			if (win.isShowing() && ConsultationFx.find(win, TextField.class, f -> "vizon".equals(f.getText())) != null)
				return win;
		return null;
	}
}
