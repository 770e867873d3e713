package quasalor.admedfx.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quasalor.admedfx.DemoFx.onFx;
import static quasalor.admedfx.DemoFx.waitFor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import quasalor.admedfx.DemoFx;
import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.ReportSectionElement;
import quasalor.admedfx.tables.ReportTemplate;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.FxmlBase;

/**
 * Letter templates (job 60) on the demo database: an exported template file is imported into a new
 * template the way the Import button hands it to the template editor, saved, and opened again in
 * the editor page (html/template_editor.html in the working directory). Needs a display.
 */
class LetterTemplateJobsTest
{
	@AfterAll
	static void closeWindows() throws Exception
	{
		DemoFx.closeWindows(); // the windows this class opened
	}

	@BeforeAll
	static void demo() throws Exception
	{
		DemoFx.start();
	}

	private static HtmlEditor showEditor() throws Exception
	{
		return onFx(() -> {
			HtmlEditor editor = FxmlBase.loadController(HtmlEditor.class);
			Stage stage = new Stage();
			stage.setScene(new Scene((Parent) editor.getView(), 900, 700));
			stage.show();
			return editor;
		});
	}

	private static ReportTemplate stored(String name)
	{
		return VisionsMap.getLetterList(true).stream().filter(t -> t.getName().equals(name)).findFirst().get();
	}

	@Test
	void aTemplateSavedAndLoadedBackKeepsItsFields() throws Exception
	{
		String name = "Fields " + (System.nanoTime() % 100000);
		ReportTemplate template = CayenneUtils.newObject(ReportTemplate.class);
		template.setLanguage("English");
		template.setName(name);
		template.save();
		// a file as the editor's Export writes it
		Path exported = Files.createTempFile("letter", ".html");
		Files.writeString(exported, "<p>Dear <input readonly=\"readonly\" size=\"23\" value=\"{Patient:Patient Surname}\" />,</p>"
				+ "<p>Your next visit: <input readonly=\"readonly\" size=\"35\" value=\"[on {Appointment Info:Appointment Date}]\" /></p>");

		HtmlEditor importing = showEditor();
		onFx(() -> { importing.setData(template, exported); return null; });
		for (int i = 0; i < 100 && stored(name).getElements().isEmpty(); i++)
			Thread.sleep(100);

		String texts = stored(name).getElements().stream().map(ReportSectionElement::getText).collect(Collectors.joining());
		assertTrue(texts.contains("Dear {Patient:Patient Surname},"), texts);
		assertTrue(texts.contains("[on {Appointment Info:Appointment Date}]"), texts);

		HtmlEditor reopened = showEditor();
		ReportTemplate again = stored(name);
		onFx(() -> { reopened.setData(again); return null; });
		waitFor(() -> {
			WebView page = (WebView) reopened.getView().lookup("#htmlEditor");
			return page != null && String.valueOf(page.getEngine().executeScript("typeof getContents == 'function' ? getContents() : ''"))
					.contains("Appointment Info:Appointment Date");
		}, "the template to show in the editor page");
		String shown = onFx(() -> (String) ((WebView) reopened.getView().lookup("#htmlEditor")).getEngine().executeScript("getContents()"));
		assertTrue(shown.contains("value=\"{Patient:Patient Surname}\""), shown);
		assertTrue(shown.contains("value=\"[on {Appointment Info:Appointment Date}]\""), shown);
		assertEquals(Boolean.FALSE, onFx(() -> reopened.isDirty()), "a template just opened is not dirty");
	}
}
