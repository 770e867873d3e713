/*
 * Exercises letter templates on the demo database. One test creates a template under a varying
 * name and hands an exported HTML file to HtmlEditor.setData. It polls until the template's
 * elements are stored, then reopens the template and reads the page back through its getContents()
 * script. The other builds HtmlLetters and switches to its Images tab. It drives the private
 * imageCtrl selector through reflection, setting imagePreview and prevSelect and calling
 * showPreview, which repeats what the import does after the file chooser. It then checks the
 * stored image and a rename in MED_IMAGES.
 */
package quasalor.admedfx.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quasalor.admedfx.DemoFx.onFx;
import static quasalor.admedfx.DemoFx.waitFor;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.apache.cayenne.DataRow;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import quasalor.admedfx.ConsultationFx;
import quasalor.admedfx.DemoFx;
import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.ImageMeta;
import quasalor.admedfx.tables.ReportSectionElement;
import quasalor.admedfx.tables.ReportTemplate;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.FxmlBase;

/**
 * Letter templates on the demo database: an exported template file is imported into a new
 * template the way the Import button hands it to the template editor, saved, and opened again in
 * the editor page (html/template_editor.html in the working directory). The Images tab stores an
 * image file it inserts and renames a stored image. Needs a display.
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
		// One demo start serves both tests of the class.
		DemoFx.start();
	}

	private static HtmlEditor showEditor() throws Exception
	{
		// Each call opens a 900 by 700 stage of its own; only the editor is returned.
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
		// Finds the template again by its name in the letter list; get() throws if it is missing.
		return VisionsMap.getLetterList(true).stream().filter(t -> t.getName().equals(name)).findFirst().get();
	}

	@Test
	void aTemplateSavedAndLoadedBackKeepsItsFields() throws Exception
	{
		// nanoTime keeps the name varying between runs on the same database, so the lookup by name
		// finds this run's template.
		String name = "Fields " + (System.nanoTime() % 100000);
		ReportTemplate template = CayenneUtils.newObject(ReportTemplate.class);
		template.setLanguage("English");
		template.setName(name);
		template.save();
		// a file as the editor's Export writes it
		Path exported = Files.createTempFile("letter", ".html");
		// Two read-only inputs carrying field placeholders; the second wraps its field in brackets
		// together with text.
		Files.writeString(exported, "<p>Dear <input readonly=\"readonly\" size=\"23\" value=\"{Patient:Patient Surname}\" />,</p>"
				+ "<p>Your next visit: <input readonly=\"readonly\" size=\"35\" value=\"[on {Appointment Info:Appointment Date}]\" /></p>");

		HtmlEditor importing = showEditor();
		onFx(() -> { importing.setData(template, exported); return null; });
		// Polls up to 100 times at 100 ms, about ten seconds. A timeout does not fail here; the
		// assertions below catch it.
		for (int i = 0; i < 100 && stored(name).getElements().isEmpty(); i++)
			Thread.sleep(100);

		// The texts of all elements are joined, so a field is found whichever element holds it.
		String texts = stored(name).getElements().stream().map(ReportSectionElement::getText).collect(Collectors.joining());
		assertTrue(texts.contains("Dear {Patient:Patient Surname},"), texts);
		assertTrue(texts.contains("[on {Appointment Info:Appointment Date}]"), texts);

		HtmlEditor reopened = showEditor();
		ReportTemplate again = stored(name);
		onFx(() -> { reopened.setData(again); return null; });
		waitFor(() -> {
			WebView page = (WebView) reopened.getView().lookup("#htmlEditor");
			// The typeof guard keeps the poll from failing before the editor page defines
			// getContents.
			return page != null && String.valueOf(page.getEngine().executeScript("typeof getContents == 'function' ? getContents() : ''"))
					.contains("Appointment Info:Appointment Date");
		}, "the template to show in the editor page");
		String shown = onFx(() -> (String) ((WebView) reopened.getView().lookup("#htmlEditor")).getEngine().executeScript("getContents()"));
		assertTrue(shown.contains("value=\"{Patient:Patient Surname}\""), shown);
		assertTrue(shown.contains("value=\"[on {Appointment Info:Appointment Date}]\""), shown);
		assertEquals(Boolean.FALSE, onFx(() -> reopened.isDirty()), "a template just opened is not dirty");
	}

	@Test
	@SuppressWarnings("unchecked")
	void theImagesTabStoresAnImportedFileAndRenamesAStoredImage() throws Exception
	{
		Path file = Files.createTempFile("letterhead", ".png");
		// A blank 120 by 40 PNG; its bytes are compared with the stored blob later.
		ImageIO.write(new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB), "png", file.toFile());
		HtmlLetters letters = onFx(() -> new HtmlLetters()); // as the Templates button builds it
		ConsultationFx.show(letters.getView());
		WebView page = (WebView) waitForNode(letters, "#htmlEditor");
		waitFor(() -> String.valueOf(page.getEngine().executeScript("typeof getContents == 'function' ? getContents() : ''")).contains("Letter templates"), "the tutorial page");
		// The private imageCtrl field is read by reflection to reach the selector and its list.
		Field selectorField = HtmlLetters.class.getDeclaredField("imageCtrl");
		selectorField.setAccessible(true);
		ImageSelector selector = (ImageSelector) selectorField.get(letters);
		ListView<ImageMeta> images = (ListView<ImageMeta>) selector.getView();
		// Tab index 1 is the Images tab, whose list has to show the demo image before the test
		// goes on.
		onFx(() -> { ((TabPane) letters.getView().lookup(".tab-pane")).getSelectionModel().select(1); return null; });
		waitFor(() -> images.getItems().stream().anyMatch(im -> "Practice Logo".equals(im.getDescription())), "the demo image");

		// What "Import External Image" does with the file the chooser returns, then the preview's button.
		DemoFx.answerWith("Insert image into template");
		onFx(() -> {
			ImageElement preview = new ImageElement();
			preview.setImageType("Image");
			preview.setImageRef(file.toFile());
			set(selector, "imagePreview", preview);
			set(selector, "prevSelect", images.getItems().get(0)); // "***  Import External Image  ***"
			// showPreview is private, so it is reached by reflection and called with the file name
			// as its argument.
			Method show = ImageSelector.class.getDeclaredMethod("showPreview", String.class);
			show.setAccessible(true);
			show.invoke(selector, file.getFileName().toString());
			return null;
		});
		String name = file.getFileName().toString();
		// The stored row takes the file's name as its description, which is how it is found.
		waitFor(() -> !DemoFx.rows("select MED_IM_ID from MED_IMAGES where MED_IM_DESC = #bind($d)", "d", name).isEmpty(), "the stored file image");
		DataRow row = DemoFx.rows("select MED_IM_ID as I, MIG_GROUP as G, MED_IM_BLOB as B from MED_IMAGES where MED_IM_DESC = #bind($d)", "d", name).get(0);
		assertEquals("Picture", row.get("G"));
		assertTrue(Arrays.equals(Files.readAllBytes(file), (byte[]) row.get("B")));
		String html = onFx(() -> (String) page.getEngine().executeScript("getContents()"));
		// The inserted image refers to the stored row through its id in the alt text.
		assertTrue(html.contains("alt=\"Image:" + row.get("I") + "\""), html);

		// Rename on the Images tab edits the selected stored image in place.
		onFx(() -> {
			images.getSelectionModel().select(images.getItems().stream().filter(im -> "Practice Logo".equals(im.getDescription())).findFirst().get());
			((Button) letters.getView().lookupAll(".button").stream().filter(b -> "Rename".equals(((Button) b).getText())).findFirst().get()).fire();
			return null;
		});
		TextField field = (TextField) waitForNode(letters, ".list-cell .text-field");
		// An ActionEvent on the field commits the edit, as Enter would.
		onFx(() -> { field.setText("Clinic Logo"); field.fireEvent(new ActionEvent()); return null; });
		// The demo's Practice Logo is expected to be the row with MED_IM_ID 1.
		waitFor(() -> "Clinic Logo".equals(DemoFx.rows("select MED_IM_DESC as D from MED_IMAGES where MED_IM_ID = 1").get(0).get("D")), "the renamed image");
	}

	private static void set(Object target, String name, Object value) throws Exception
	{
		// getDeclaredField looks only at the runtime class's own fields and throws
		// NoSuchFieldException for inherited ones.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	private static javafx.scene.Node waitForNode(HtmlLetters letters, String selector) throws Exception
	{
		// Polls until the node exists, then looks it up again on the FX thread to return it.
		waitFor(() -> letters.getView().lookup(selector) != null, selector);
		return onFx(() -> letters.getView().lookup(selector));
	}
}
