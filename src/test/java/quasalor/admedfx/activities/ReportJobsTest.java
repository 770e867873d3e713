/*
 * Drives the letter, prescription and sick note editors along one path: load the controller with
 * FxmlBase, show it, give it an appointment, fill it in, make the PDF, wait for the preview and
 * approve through approveOnly. latestDocument then reads the newest DOCUMENTS row for the patient,
 * and the test checks its status, reference, PDF text or stored XML. Dialog answers are registered
 * with DemoFx.answerWith before the action that raises the dialog. A last test saves an e-mailed
 * attachment and checks the file written to the temporary directory for the host's viewer.
 */
package quasalor.admedfx.activities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.concurrent.Worker;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Pagination;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.control.TreeItem;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.xml.bind.JAXB;

import org.apache.cayenne.DataRow;
import org.apache.commons.lang.StringEscapeUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import quasalor.admedfx.ConsultationFx;
import quasalor.admedfx.DemoFx;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.CorrespondenceMeta;
import quasalor.admedfx.tables.CorrespondenceNew;
import quasalor.admedfx.tables.DocumentMeta;
import quasalor.admedfx.tables.PrescriptionDetail;
import quasalor.admedfx.tables.SickNoteData;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.viewers.PdfViewer;

/**
 * Letters, prescriptions and sick notes as the consultation opens them, each made into
 * a PDF and approved; the approved letter is then shown in the PDF viewer. Another file is written
 * for the host's viewer. Needs a display.
 */
class ReportJobsTest
{
	@AfterEach
	void closeWindows() throws Exception
	{
		DemoFx.closeWindows(); // each test's windows, also when it failed
	}

	/** The latest document of this patient whose reference starts with the prefix. */
	private static DataRow latestDocument(String clientNo, String prefix)
	{
		// Rows come newest first by DOC_ID, so row 0 is the latest match; the prefix gets a
		// trailing % for a LIKE starts-with match, so "Script" also matches "Script - 12 - ...".
		// An empty result gives null.
		List<DataRow> rows = DemoFx.rows("select DOC_ID as ID, FSTATUS as S, DOC_PDF as P, DOC_INFO as I, DOC_REF as R from DOCUMENTS"
				+ " where CLEINT_NO = #bind($c) and DOC_REF like #bind($p) order by DOC_ID desc", "c", clientNo, "p", prefix + "%");
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Approves the shown PDF with "Approve Only !", as the Approve button does. */
	private static void approveOnly(ReportBase<?> editor) throws Exception
	{
		// The handler must be in place before handleApprove opens its dialog; when the dialog
		// shows, its "Approve Only !" box is ticked and the dialog is answered with OK.
		DemoFx.answerWith("OK", win -> ConsultationFx.find(win, CheckBox.class, box -> "Approve Only !".equals(box.getText())).setSelected(true));
		DemoFx.onFx(() -> { editor.handleApprove(); return null; });
	}

	private static void fire(Stage stage, String text) throws Exception
	{
		// The button is matched by its exact text anywhere under the stage; find gives null when
		// nothing matches, so a wrong label ends in a NullPointerException.
		DemoFx.onFx(() -> { ConsultationFx.find(stage, Button.class, b -> text.equals(b.getText())).fire(); return null; });
	}

	@Test
	void letterFromTemplateMadeIntoPdfAndApprovedIsStoredAndViewed() throws Exception
	{
		Appointment apt = ConsultationFx.patientAppointment(0);
		LetterEditor letter = DemoFx.onFx(() -> FxmlBase.loadController(LetterEditor.class));
		Stage stage = ConsultationFx.show(letter.getView());
		DemoFx.onFx(() -> { letter.setData(null, apt); return null; });
		WebView page = DemoFx.onFx(() -> (WebView) letter.dataPane.getCenter());
		// The template is chosen once the page has loaded, as a person would.
		DemoFx.waitFor(() -> page.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED, "the letter page");
		// Picks the first template whose name starts with "Clinical Report" and answers OK;
		// findFirst().get() throws when no such template is listed.
		DemoFx.answerWith("OK", win -> {
			ComboBox<Object> templates = ConsultationFx.find(win, ComboBox.class, c -> true);
			templates.setValue(templates.getItems().stream().filter(t -> t.toString().startsWith("Clinical Report")).findFirst().get());
		});
		// executeScript throws while the page's script objects are still undefined, and that
		// counts as not ready; a <hr in the contents marks the template body as inserted.
		DemoFx.waitFor(() -> {
			try { return (Boolean) page.getEngine().executeScript("editor !== null && !loading && getContents().indexOf('<hr') >= 0"); }
			catch (Exception notYet) { return false; }
		}, "the template in the letter page");

		DemoFx.onFx(() -> page.getEngine().executeScript("editor.focus(); insertHtml('<p>Please review the field test of this patient.</p>')"));
		// the editor takes the insert in its own time: the PDF is made once the page holds it
		DemoFx.waitFor(() -> String.valueOf(page.getEngine().executeScript("getContents()")).contains("Please review the field test of this patient."),
				"the text in the letter page");
		DemoFx.onFx(() -> page.getEngine().executeScript("command('MAKE_PDF')"));
		// Approval works on the shown PDF, so the test waits for previewPane to become visible
		// first.
		DemoFx.waitFor(() -> letter.previewPane.isVisible(), "the PDF preview");
		approveOnly(letter);

		DataRow doc = latestDocument(apt.getClient_id(), "Clinical Report");
		// After the approve-only path, FSTATUS must be "A"; the stored PDF bytes are turned into
		// text to find the typed sentence.
		assertEquals("A", doc.get("S"));
		assertTrue(ConsultationFx.pdfText((byte[]) doc.get("P")).contains("Please review the field test of this patient."));

		// The approved letter in the PDF viewer, as the Previous tab opens it.
		DemoFx.onFx(() -> { apt.refreshDocuments(); return null; });
		// refreshDocuments reloads the appointment's document list so that the new letter is in
		// it; the letter is matched by its reference, the R column of the row just read.
		DocumentMeta meta = apt.getDocuments().stream().filter(d -> d.getReference().equals(doc.get("R"))).findFirst().get();
		PdfViewer viewer = DemoFx.onFx(() -> FxmlBase.loadController(PdfViewer.class));
		Stage viewerStage = ConsultationFx.show(viewer.getView());
		DemoFx.onFx(() -> { viewer.setData(meta); return null; });
		BorderPane pane = (BorderPane) viewer.getView();
		// The viewer counts as loaded once its center holds a ScrollPane and the #pager reports
		// exactly one page.
		DemoFx.waitFor(() -> pane.getCenter() instanceof ScrollPane && ((Pagination) pane.lookup("#pager")).getPageCount() == 1, "the PDF page");
		ConsultationFx.close(viewerStage);
		ConsultationFx.close(stage);
	}

	@Test
	void prescriptionFromAPredefinedScriptListsItsItemsInItsPdf() throws Exception
	{
		Appointment apt = ConsultationFx.patientAppointment(1);
		PrescriptionEditor script = DemoFx.onFx(() -> FxmlBase.loadController(PrescriptionEditor.class));
		Stage stage = ConsultationFx.show(script.getView());
		// This answer must be registered before setData, because the question is asked while
		// setData runs.
		DemoFx.answerWith("No"); // a script approved today is offered for revision
		DemoFx.onFx(() -> { script.setData(null, apt); return null; });
		DemoFx.waitFor(() -> script.prevScripts.getRoot() != null, "the previous and predefined scripts");

		DemoFx.onFx(() -> {
			// The predefined script is looked up by its label among the children of the root's
			// first child; the first dosage tab is selected before the item is added.
			TreeItem<Object> predefined = script.prevScripts.getRoot().getChildren().get(0).getChildren().stream()
					.filter(item -> item.getValue().toString().equals("GLAUCOMA START")).findFirst().get();
			script.dosageTabs.getSelectionModel().select(0);
			script.prevScripts.getSelectionModel().select(predefined);
			script.addItemButton.fire();
			return null;
		});
		// The product names are collected right after the add so each can be searched for in the
		// PDF text; the assertFalse keeps an empty table from passing the loop unchecked.
		List<String> products = DemoFx.onFx(() -> script.itemTable.getItems().stream()
				.map(PrescriptionDetail::getDummyProductName).collect(Collectors.toList()));
		assertFalse(products.isEmpty());

		fire(stage, "Make PDF");
		DemoFx.waitFor(() -> script.previewPane.isVisible(), "the PDF preview");
		approveOnly(script);

		DataRow doc = latestDocument(apt.getClient_id(), "Script");
		// renamed from the template's {General:Reference Number}: "Script - <pk> - <doc id>-<apt no>-ddMMyyyy-<patient no>"
		assertTrue(((String) doc.get("R")).matches("Script - \\d+ - " + doc.get("ID") + "-" + apt.getAppointmentNo() + "-\\d{8}-" + apt.getClient_id()), (String) doc.get("R"));
		String text = ConsultationFx.pdfText((byte[]) doc.get("P"));
		for (String product : products)
			assertTrue(text.contains(product), product + " in " + text);
		ConsultationFx.close(stage);
	}

	@Test
	void sickNoteStoresWhatWasEnteredWithItsPdf() throws Exception
	{
		Appointment apt = ConsultationFx.patientAppointment(2);
		NewSickNote note = DemoFx.onFx(() -> FxmlBase.loadController(NewSickNote.class));
		Stage stage = ConsultationFx.show(note.getView());
		DemoFx.answerWith("No"); // a sick note approved today is offered for revision
		DemoFx.onFx(() -> { note.setData(apt); return null; });
		// Both dates are midnight in the system zone, the values compared with the stored XML
		// below; until is three days after from.
		Date from = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
		Date until = Date.from(LocalDate.now().plusDays(3).atStartOfDay(ZoneId.systemDefault()).toInstant());

		// Only the end date is set here, so after Make PDF the preview must stay hidden.
		DemoFx.onFx(() -> { note.dateTo.setSelectedDate(until); return null; }); // UNTIL without FROM is refused
		fire(stage, "Make PDF");
		assertFalse(DemoFx.onFx(() -> note.previewPane.isVisible()));

		DemoFx.onFx(() -> {
			note.reason.setText("Acute conjunctivitis");
			note.dateFrom.setSelectedDate(from);
			note.info.replaceText("Keep eyes clean & rest");
			return null;
		});
		fire(stage, "Make PDF");
		DemoFx.waitFor(() -> note.previewPane.isVisible(), "the PDF preview");
		approveOnly(note);

		DataRow doc = latestDocument(apt.getClient_id(), "Sick Note");
		// DOC_INFO holds the entered data as XML, which JAXB reads back into SickNoteData; the
		// info is unescaped before comparing, so an & stored as &amp; still matches.
		SickNoteData stored = JAXB.unmarshal(new StringReader((String) doc.get("I")), SickNoteData.class);
		assertEquals("Acute conjunctivitis", stored.getReason());
		assertEquals(from, stored.getDateFrom());
		assertEquals(until, stored.getDateTo());
		assertEquals("Keep eyes clean & rest", StringEscapeUtils.unescapeXml(stored.getInfo()));
		assertTrue(ConsultationFx.pdfText((byte[]) doc.get("P")).contains("Acute conjunctivitis"));
		ConsultationFx.close(stage);
	}

	@Test
	void anOtherFileIsWrittenForTheViewerUnderANameEndingInItsExtension() throws Exception
	{
		Appointment apt = ConsultationFx.patientAppointment(0);
		// stored as EmailEditor stores an e-mailed attachment: the extension without its dot
		CorrespondenceNew file = apt.getNewCorrespondence();
		file.setBlob("Visual field: full".getBytes());
		file.setGroup("emailed");
		file.setDescription("vf-results.txt");
		file.setExtension("txt");
		// The attachment is saved before the temporary directory is listed, so the only new
		// matching name can come from setData.
		file.save();
		CorrespondenceMeta meta = (CorrespondenceMeta) file.getBlobMeta();
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		// Names present now are left out below, so an older file with the same prefix does not
		// count.
		Set<String> before = Set.of(tmp.list());
		// the file is written, then handed to the program's HostServices, which this JVM (no AdMed started) lacks
		assertThrows(NullPointerException.class, () -> new OtherCorrespondence().setData(meta));
		// The extension was stored without its dot; exactly one new name starting with the
		// description is expected, and it must end in ".txt".
		List<String> written = Arrays.stream(tmp.list()).filter(name -> name.startsWith("vf-results.txt") && !before.contains(name))
				.collect(Collectors.toList());
		assertEquals(1, written.size(), written.toString());
		assertTrue(written.get(0).endsWith(".txt"), written.get(0));
	}
}
