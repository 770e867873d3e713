/*
 * Edits a sick note for one appointment: it collects a reason, dates and free text, checks them,
 * renders them through a report template into a PDF preview, and saves the PDF with its data as
 * XML in a new document of the appointment. setData resets the form and starts a background search
 * for a recent active sick note. If the user agrees to revise that note, its stored XML refills
 * the form and it becomes prevDoc. handleMakePdf checks the input, then builds the HTML, with
 * populateGeneralLine supplying the tag values. save stores the document, and postDocumentIssued
 * cancels the previous note when revising.
 */
package quasalor.admedfx.activities;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

import javax.xml.bind.JAXB;

import quasalor.admedfx.spelling.SpellCheckedStyledTextArea;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.DocumentMeta;
import quasalor.admedfx.tables.DocumentNew;
import quasalor.admedfx.tables.Reference;
import quasalor.admedfx.tables.ReportSectionElement;
import quasalor.admedfx.tables.ReportTemplate;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.SickNoteData;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;

import org.apache.commons.lang.StringEscapeUtils;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;
import others.hansolo.enzo.Notifier;
import others.schudt.fxcontrols.calendar.DatePicker;

public class NewSickNote extends ReportHtmlBase<Appointment> {

    private Appointment thisApt;
    /**
     * Used for the appointment label and for dates in the report text, separately from the
     * pickers' own display format.
     */
    private final DateFormat dateDisplay = Settings.getDateFormat();
    private ReportTemplate sickNoteTemplate;
    private SickNoteData sickData;
    @FXML
    Label aptDate,  noteVersion;
    @FXML
    BorderPane dataPane,  transitionPane,  previewPane;
    @FXML
    DatePicker dateAbsent,  dateFrom,  dateTo;
    @FXML
    SpellCheckedStyledTextArea info;
    @FXML
    TextField reason;
    @FXML
    Button modifyButton;

    @FXML
    void initialize() {
	// The pickers show weekday, day, month and year, and the consultation date defaults to today.
	DateFormat displayFormat = new SimpleDateFormat("EEE dd MMM yyyy");
	dateAbsent.setDateFormat(displayFormat);
	dateAbsent.setSelectedDate(new Date());
	dateFrom.setDateFormat(displayFormat);
	dateTo.setDateFormat(displayFormat);
    }

    @Override
    public void setData(Appointment apt) {
	thisApt = apt;
	aptDate.setText(dateDisplay.format(thisApt.getAppointmentDate()));
	reason.setText(Settings.getValue(Settings.StrValue.SICKNOTE_DEFAULT_REASON));
	StatusBar.setText("Sicknote Editor Loaded.");
	reason.requestFocus();
	// A fresh SickNoteData and a null prevDoc keep an earlier note's data and revision link from
	// carrying over; findDocument may replace both later.
	sickData = new SickNoteData();
	prevDoc = null;
	// The search runs on its own thread, so setData returns first, and the form can be overwritten
	// later if the user accepts a revision.
	findDocument(); // check for duplicate sick notes - for this appointment (& old)
    }

    @Override
    public void switchData(Appointment apt) {
	// Only the appointment is swapped; the form and sickData are left as they are.
	thisApt = apt;
    }

    @Override
    public String getTitle() {
	return "Sick Note";
    }

    @Override
    public Node getView() {
	return rootNode;
    }

    @Override
    protected Appointment getAppointment() {
	return thisApt;
    }

    @Override
    protected ReportTemplate getReport() {
	// Fetched on first use and cached until doDispose clears it.
	if (sickNoteTemplate == null) {
	    sickNoteTemplate = Settings.getReportTemplate(Settings.Report.SICK_NOTE);
	}
	return sickNoteTemplate;
    }

    @FXML
    private void handleMakePdf() {
	if (!preMakePdfCheck()) {
	    return;
	}
	// htmlText is reused, so it is emptied first; otherwise making the PDF again after Modify
	// would append to the old HTML.
	htmlText.delete(0, htmlText.length());
	htmlText.append("<body style=\"font-family: sans-serif; font-size: 11px;\">\n");
	analyseReport();
	buildReport();
	handleMakePdf(htmlText.append("</body>").toString());
    }

    @Override
    protected boolean preMakePdfCheck() {
	// Checks stop at the first failure with a warning, and sickData is filled as each check
	// passes, so a failed check can leave earlier fields already set.
	if (reason.getText().isEmpty()) {
	    Notifier.INSTANCE.notifyWarning("Sick Note", "Please fill in a Reason.");
	    return false;
	}
	sickData.setReason(reason.getText());
	// At least a valid consultation date or a from date is needed; for example, no consultation
	// date but a from date passes.
	if (((dateAbsent.getSelectedDate() == null) || dateAbsent.isInvalid()) && (dateFrom.getSelectedDate() == null)) {
	    Notifier.INSTANCE.notifyWarning("Sick Note", "Please provide a CONSULTATION or FROM date.");
	    return false;
	}
	sickData.setDateAbsent(dateAbsent.getSelectedDate());
	// An until date is rejected unless there is a valid from date.
	if (((dateFrom.getSelectedDate() == null) || dateFrom.isInvalid()) && (dateTo.getSelectedDate() != null)) {
	    Notifier.INSTANCE.notifyWarning("Sick Note", "Please provide the FROM date.");
	    return false;
	}
	sickData.setDateFrom(dateFrom.getSelectedDate()); // may be NULL (only CONSULTATION is reported)
	// A from date needs a valid until date.
	if ((dateFrom.getSelectedDate() != null) && ((dateTo.getSelectedDate() == null) || dateTo.isInvalid())) {
	    Notifier.INSTANCE.notifyWarning("Sick Note", "Please provide the UNTIL date.");
	    return false;
	}
	sickData.setDateTo(dateTo.getSelectedDate()); // may be NULL = (UNSPECIFIED) or equal to sicknote FROM
	// By the previous checks a non-null until date implies a non-null from date here; a same-day
	// range passes because before() is strict.
	if ((dateTo.getSelectedDate() != null) && dateTo.getSelectedDate().before(dateFrom.getSelectedDate())) {
	    Notifier.INSTANCE.notifyWarning("Check Leave Dates", "The UNTIL date is before the FROM date !");
	    return false;
	}
	// Stored XML-escaped and unescaped again in findDocument, while the report itself uses the raw
	// text.
	sickData.setInfo(StringEscapeUtils.escapeXml(info.getText()));
	StatusBar.setText("Creating PDF:");
	StatusBar.startProgress();
	// The transition pane shows while the PDF is built; pdfMakeSucceeded replaces it with the
	// preview.
	dataPane.setVisible(false);
	transitionPane.setVisible(true);
	transitionPane.toFront();
	return true;
    }

    @Override
    protected String populateGeneralLine(String tag, ReportSectionElement tmpLine) {
	String text = "";
	// Unknown tags and empty dates give an empty string rather than an error.
	switch (tag) {
	    case "Sick DateAbsent": {
		if (dateAbsent.getSelectedDate() != null) {
		    text += dateDisplay.format(dateAbsent.getSelectedDate());
		}
		break;
	    }
	    case "Sick Reason": {
		if (!reason.getText().isEmpty()) {
		    text += reason.getText();
		}
		break;
	    }
	    case "Sick Info": { // may also come from a revised previous note
		text += info.getText();
		break;
	    }
	    case "Sick From": {
		if (dateFrom.getSelectedDate() != null) {
		    text += dateDisplay.format(dateFrom.getSelectedDate());
		}
		break;
	    }
	    case "Sick To": {
		if (dateTo.getSelectedDate() != null) {
		    text += dateDisplay.format(dateTo.getSelectedDate());
		}
		break;
	    }
	    default:
	}
	return text;
    }

    @Override
    protected void pdfMakeSucceeded(Image pdfImage) {
	ImageView imgView = new ImageView(pdfImage);
	Group imgGroup = new Group(imgView);
	// A narrower image is centred by half the spare width (root 800, image 600 gives a shift of
	// 100); a wider one is scaled to the root width less 134, keeping its ratio, and shifted 60.
	if (pdfImage.getWidth() < rootNode.getWidth()) {
	    imgView.setTranslateX((rootNode.getWidth() - pdfImage.getWidth()) / 2);
	} else {
	    imgView.setSmooth(true);
	    imgView.setPreserveRatio(true);
	    imgView.setFitWidth(rootNode.getWidth() - 134);
	    imgGroup.setTranslateX(60);
	}
	ScrollPane scroll = new ScrollPane();
	scroll.setContent(imgGroup);
	transitionPane.setVisible(false);
	previewPane.setCenter(scroll);
	previewPane.setVisible(true);
	previewPane.toFront();
	StatusBar.setText(getTitle() + " PDF Created.");
	StatusBar.stopProgress();
    }

    @FXML
    void handleModifyNote() {
	previewPane.setVisible(false);
	dataPane.setVisible(true);
	dataPane.toFront();
    }

    @Override
    protected boolean preSaveCheck() {
	// Once saving starts, the form can no longer be reopened for changes.
	modifyButton.setDisable(true);
	return true;
    }

    @Override
    public IEditor.EditorSaveResult save() {
	// savePdf returns null both when the PDF was already saved and on an IO error, so both cases
	// report ERROR.
	if (savePdf() != null) {
	    return IEditor.EditorSaveResult.SAVED;
	}
	Notifier.INSTANCE.notifyError("Save Failed !", "The Sick Note was NOT Saved !?");
	return IEditor.EditorSaveResult.ERROR;
    }

    @Override
    protected DocumentMeta savePdf() {
	// Guards against storing a second document for the same PDF.
	if (!isPdfSaved()) {
	    try {
		String name = getTitle();
		// A revision's name carries the version read from the previous note, and the data records
		// the previous document's ID.
		if (isRevision()) {
		    name += " (rev:" + sickData.getVersion() + ")";
		    sickData.setPrevDocPK(prevDoc.getID());
		}
		Writer sickXml = new StringWriter();
		// The whole SickNoteData goes into the document info as XML, which findDocument reads back
		// for a later revision.
		JAXB.marshal(sickData, sickXml);
		DocumentNew sickNoteDoc = thisApt.getNewDocument(name);
		sickNoteDoc.setInfo(sickXml.toString());
		sickNoteDoc.setPdf(getPdfByteArray());
		// Status "A" is what findDocument looks for, so this note can itself be found as a
		// duplicate.
		sickNoteDoc.save("A");
		DocumentMeta sickMeta = sickNoteDoc.getDocumentMeta();
		notifyEditorUpdateListener(sickMeta, NotifyType.ADD);
		StatusBar.setText(getTitle() + " Saved.");
		return sickMeta;
	    } catch (IOException ex) {
		Notifier.INSTANCE.notifyError(getTitle() + " Save Error.", ex.getMessage());
		ex.printStackTrace();
	    }
	}
	return null;
    }

    @Override
    protected void postDocumentIssued(DocumentMeta pdfMeta) {
	// Listeners are told to drop the previous note before it is cancelled, so only the revision
	// remains listed.
	if (isRevision()) { // replace previous document with this revision
	    notifyEditorUpdateListener(prevDoc, NotifyType.REMOVE);
	    prevDoc.cancel(); // take previous document aside
	}
    }

    @Override
    protected void doDispose() {
	super.doDispose();
	sickNoteTemplate = null;
	thisApt = null;
    }

    private void findDocument() {
	Thread findDuplicate = new Thread(new Task<DocumentMeta>() {
	    @Override
	    protected DocumentMeta call() throws Exception {
		// Runs off the FX thread; the documents are refreshed first so that notes saved meanwhile
		// are seen.
		thisApt.refreshDocuments();
		// The cutoff is the start of yesterday, so active notes dated yesterday or today count.
		Timestamp PREVIOUS_DAY = Timestamp.valueOf(LocalDate.now().minusDays(1).atStartOfDay());
		for (DocumentMeta doc : thisApt.getDocuments()) {
		    // Matching is by reference prefix, which also catches revision names such as "Sick
		    // Note (rev:…)".
		    if (doc.getReference().startsWith(NewSickNote.this.getTitle())) {
			// The first matching active note in getDocuments order is returned.
			if ((doc.getStatus().charAt(0) == 'A') && doc.getDate().after(PREVIOUS_DAY)) {
			    return doc;
			}
		    }
		}
		// not found or older than 1 day: return null
		return null;
	    }

	    @Override
	    protected void succeeded() {
		// succeeded runs on the FX thread, so the dialog and controls are touched only here.
		if (getValue() == null) {
		    return;
		}
		Action result = DialogWrapper.showWarningDialog(getView().getScene().getWindow(), null, "Do you want to revise the previous sick note ?",
			"Duplicate Sick Note Found ?", DialogWrapper.YES_NO);
		// On No, the form keeps its defaults and prevDoc stays null, so the save is not a
		// revision.
		if (result == DialogAction.YES) {
		    prevDoc = getValue();
		    Reader sickXml = new StringReader(prevDoc.getInfo().getData());
		    // sickData is replaced by the previous note's data, its version included.
		    sickData = JAXB.unmarshal(sickXml, SickNoteData.class); // harvest info on how the previous note was created (the VERSION)
		    info.setText(StringEscapeUtils.unescapeXml(sickData.getInfo()));
		    noteVersion.setText("Revision: " + sickData.getVersion());
		    dateAbsent.setSelectedDate(sickData.getDateAbsent());
		    dateFrom.setSelectedDate(sickData.getDateFrom());
		    dateTo.setSelectedDate(sickData.getDateTo());
		    reason.setText(sickData.getReason());
		}
	    }

	    @Override
	    protected void failed() {
		// A failed search is only printed; the editor goes on as a new note.
		getException().printStackTrace();
	    }
	});
	findDuplicate.setName("NewSickNote.isRevision().findDuplicate");
	findDuplicate.setPriority(Thread.MIN_PRIORITY);
	findDuplicate.start();
    }

    @Override
    protected Reference getReferredTo() {
	return null;
    }
}
