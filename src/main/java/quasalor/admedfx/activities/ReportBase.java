/*
 * Builds a PDF report from a template's ordered elements, then lets the user approve, print or
 * email it, and saves the document once before it is issued. buildReport walks the template and
 * hands each element to an abstract draw method. Text elements are filled by populateLineTemplate
 * from the specialist, patient, appointment, referral, activity results or a subclass hook. The
 * approval, print and mail handlers share pdfDoc (the rendered document) and pdfItem (its saved
 * record), and each saves through preSaveCheck and savePdf only when nothing has been saved yet.
 * findDocument can set pdfItem from a background thread so that an earlier approved document is
 * reused.
 */
package quasalor.admedfx.activities;

import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.stage.Window;

import quasalor.admedfx.consultation.ActivityEnum;
import quasalor.admedfx.email.EmailEditor;
import quasalor.admedfx.tables.Activity;
import quasalor.admedfx.tables.ActivityResult;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.DocumentMeta;
import quasalor.admedfx.tables.Reference;
import quasalor.admedfx.tables.ReportSectionElement;
import quasalor.admedfx.tables.ReportTemplate;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.Specialist;
import quasalor.admedfx.tables.User;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.SafeTextField;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.NotifyingEditor;
import quasalor.util.email.Attachment;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;
import others.controlsfx.dialog.DialogType;
import others.hansolo.enzo.Notifier;

public abstract class ReportBase<T> extends NotifyingEditor<T> {

	@FXML Pane rootNode;
	/**
	 * The rendered document in memory; printing, emailing and the dirty check all read it, and
	 * closePdf releases it.
	 */
	protected PDDocument pdfDoc;
	/**
	 * A matching approved document that findDocument found from today or yesterday; isRevision
	 * compares it with pdfItem.
	 */
	protected DocumentMeta prevDoc;

	private final SafeTextField nameField = new SafeTextField();
	/**
	 * Selecting this disables the print and email boxes through the bindings in the constructor,
	 * so approving alone never also prints or emails.
	 */
	private final CheckBox approveOnly = new CheckBox("Approve Only !");
	private final CheckBox emailDoc = new CheckBox("Email Document");
	private final CheckBox printDoc = new CheckBox("Print Document");

	public ReportBase() {
		printDoc.disableProperty().bind( approveOnly.selectedProperty() );
		emailDoc.disableProperty().bind( approveOnly.selectedProperty() );
	}

	protected boolean translateResultLabel = false;
	protected String reportLanguage;

	/**
	 * Static and shared by every report editor. Report names listed here get their images
	 * collected and may prompt for field mappings; names not listed skip both.
	 */
	protected static Set<String> initialized = new HashSet<>();
	/**
	 * Image elements that have an image, grouped by full report name (description included), and
	 * created lazily in buildReport.
	 */
	protected static Map<String,Set<ReportSectionElement>> reportImageMap;


	protected abstract Appointment getAppointment();
	protected abstract ReportTemplate getReport();

	/**
	 * Example: template "Letter" and typed " 12 " gives "Letter : 12"; with no template and a
	 * blank description it gives "Freeform".
	 */
	protected final String getReportName() {
		String description = nameField.getText().trim();
		if ( !description.isEmpty() )
			description = " : " + description;
		return (getReport() != null ? getReport().getName() : "Freeform") + description;
	}

	protected abstract boolean preMakePdfCheck();
	protected abstract void pdfMakeSucceeded(Image previewImage);
	protected abstract boolean preSaveCheck();
	protected abstract DocumentMeta savePdf();


	private Optional<User> signatory = Optional.empty();
	/**
	 * A non-null pdfItem counts as saved; savePdf may return null, and the document then stays
	 * unsaved so the next action tries to save again.
	 */
	public boolean isPdfSaved() {
		if ( pdfItem != null )
			return true;
		return false;
	}
	@FXML
	protected void handleApprove() {

		// Starts as OK so that when mail is disabled the dialog is skipped and the document goes
		// straight to printing.
		Action response = DialogAction.OK;

		if ( !ActivityEnum.MAIL.disabledProperty().get() ) {
			// Once a document is saved, approve-only is no longer offered.
			approveOnly.setDisable( isPdfSaved() );
			nameField.clear();

			TextField prefix = new TextField( getReportName() );
			prefix.setMaxWidth(147);
			prefix.setDisable(true);
			// Sizes the description field to what remains of 97 columns after the fixed prefix.
			nameField.setPrefColumnCount( 97 - prefix.getLength() );
			nameField.setPromptText( "Optional Description" );
			nameField.setMaxWidth(237);
			HBox optionsBox = new HBox(30, printDoc, emailDoc, approveOnly );
			HBox descriptionBox = new HBox(3, prefix, new Label(":"), nameField);
			// The description box is hidden for report names that start with Siek, Sick, Script or
			// Voorskrif, and managed follows visibility so the hidden box takes up no space.
			descriptionBox.setVisible(!prefix.getText().matches("(Si[ec]k|Script|Voorskrif).*?"));
			descriptionBox.setManaged(descriptionBox.isVisible());
			descriptionBox.setAlignment(Pos.CENTER_LEFT);
			HBox.setHgrow(nameField, Priority.ALWAYS);
			BorderPane.setMargin( optionsBox, new Insets(0,18,6,18) );
			BorderPane.setMargin( descriptionBox, new Insets(6,40,0, 14) );
			BorderPane promptContent = new BorderPane(null, optionsBox, null, descriptionBox,null);

			response = DialogWrapper.showCustomDialog( getWindow(), promptContent,
					"Please select Approval output options:", "Approve Document",
					DialogType.CONFIRMATION, DialogWrapper.OK_CANCEL );
		}
		else
			printDoc.setSelected(true);

		// Print runs before mail. handlePrint leaves issuing to the mail editor when email is also
		// ticked, so the document is issued once.
		if ( response == DialogAction.OK ) {

			if ( approveOnly.isSelected() ) {
				if ( !isPdfSaved() && preSaveCheck() ) {
					pdfItem = savePdf();
				}
				if ( isPdfSaved() ) {
					postDocumentIssued( pdfItem );
					notifyCloseEditorListener();
				}
			}
			else {
				if ( printDoc.isSelected() )
					handlePrint();
				if ( emailDoc.isSelected() )
					handleMail();
			}
		}
	}
	protected abstract void postDocumentIssued( DocumentMeta document );

	@FXML
	protected void handleMail() {

		// Saves first if needed; if the check fails or the save returns null, nothing happens.
		if ( !isPdfSaved() && preSaveCheck() ) {
			pdfItem = savePdf();
		}
		if ( pdfItem != null )
			try {
				EmailEditor mail = (EmailEditor) FxmlBase.loadController( ActivityEnum.MAIL.getFxmlUrl() );
				if ( mail != null ) {
					mail.setData(null, getAppointment() );

					// The attachment carries the PDF bytes and keeps a link to the saved record
					// and its ID.
					String name = pdfItem.getReference()+ ".pdf";
					Object recordID = pdfItem.getID();
					mail.getEmailForm().addAttachment( new Attachment(getPdfByteArray(),
												name, "DOCUMENT", recordID, pdfItem) );
					// Fills in the recipient from the document's owner when one is set.
					String emailTo = pdfItem.getOwner();
					if ( emailTo != null )
						mail.getEmailForm().setToWhom(emailTo);

					// The document is counted as issued only when the mail editor reports an
					// update; this then forwards the update and closes this editor.
					mail.setEditorUpdateListener( (newData, type) -> {
						postDocumentIssued(pdfItem);
						notifyEditorUpdateListener( newData, type );
						notifyCloseEditorListener();
					});
					// The mail form is shown over the report inside rootNode and takes itself out
					// when it closes.
					mail.setCloseListener( (editor) -> rootNode.getChildren().remove(mail.getView()) );
					rootNode.getChildren().add( mail.getView() );
				}
				else
					Notifier.INSTANCE.notifyError( "Email Error", "Email Form Failure !?" );
			} catch (IOException e) {
				Notifier.INSTANCE.notifyError( "Email Error", "Document attachment failure !?" );
				e.printStackTrace();
			}
	}
	@FXML
	protected void handlePrint() {

		if ( !isPdfSaved() && preSaveCheck() ) {
			pdfItem = savePdf();
		}
		if ( pdfItem != null )
			try {

				// NO keeps the loop running, so answering "No" to the confirmation opens the print
				// dialog again.
				Action printed = DialogAction.NO;
				// A YES or CANCEL answer to the confirmation, or cancelling the print dialog, ends
				// this loop. Each pass builds a fresh job over the same pdfDoc.
				while ( printed == DialogAction.NO ) {

					PrinterJob job = PrinterJob.getPrinterJob();
					job.setPageable( new PDFPageable( pdfDoc ) );

					if (job.printDialog()) {

						job.print();

						// Uses the part of the reference before the first " - ", e.g. "Letter -
						// 12" becomes "Letter".
						String shortRef = pdfItem.getReference().split(" - ")[0];
						printed = DialogWrapper.showConfirmDialog( getWindow(), null, "Did the " + shortRef + " Print Correctly",
								shortRef + " Printed ?", DialogWrapper.YES_NO_CANCEL);
					}
					else
						printed = DialogAction.CANCEL;
				}
				// When email is also selected, handleMail issues the document after sending, so it
				// is not issued here.
				if ( printed == DialogAction.YES && !emailDoc.isSelected() ) {
					postDocumentIssued(pdfItem);
					notifyCloseEditorListener();
				}

			} catch (Exception e) {
				Notifier.INSTANCE.notifyError( "Print Error", "Document did not print !?" );
				e.printStackTrace();
			}
	}

	protected abstract String populateGeneralLine( String methodName, ReportSectionElement line );

	 /**
	  * Activity results keyed by field name. Loaded at most once per build, and only when the
	  * appointment has activities.
	  */
	 private Map<String, ActivityResult> resultMap = null;

	protected final void buildReport() {

		final String REPORT_NAME = getReportName();
		ReportSectionElement prevLine = null;
		int currentGroup = -1;
		// Clearing it makes each build read current results again.
		resultMap = null;

		for( final ReportSectionElement tmpLine : getReport().getElements() ) {

			// A change in order starts a new group. The last line of the previous group goes to
			// adjustTopOfForm before the new group is drawn; e.g. orders 1,1,2 pass the second
			// line before the third is drawn.
			if ( tmpLine.getOrder() != currentGroup ) {
				currentGroup = tmpLine.getOrder();
				if ( prevLine != null ) {
					adjustTopOfForm( prevLine );
				}
			}
			prevLine = tmpLine;

			switch( tmpLine.getType() ) {
			case "Line":
				drawLine(tmpLine);
				break;

			case "Signature":
				drawSignature(tmpLine);
				break;

			case "Personnel Header":
				drawLetterHead(tmpLine);
				break;

			case "Text":
				populateLineTemplate(tmpLine);
				break;

			case "Image":
				// Images are collected only while this report name is not in initialized.
				if ( !initialized.contains(REPORT_NAME) ) {
					if ( reportImageMap == null )
						reportImageMap = new HashMap<>();
					if ( !reportImageMap.containsKey(REPORT_NAME) )
						reportImageMap.put( REPORT_NAME, new HashSet<>() );
					if ( tmpLine.getImage() != null)
						reportImageMap.get(REPORT_NAME).add( tmpLine );
				}
				drawImage(tmpLine);
				break;
			}
		}
	}
	protected boolean getSignatureAuthorisation() {

		// Authorisation is needed when there is no template, when it has any Signature element, or
		// when a Personnel Header is outside order 1 or lower than top 2.
		boolean needsAuthorisation = false;
		if ( getReport() != null )
			for( final ReportSectionElement tmpLine : getReport().getElements() ) {
				switch( tmpLine.getType() ) {
				case "Signature":
					needsAuthorisation = true;
					break;

				case "Personnel Header":
					if ( tmpLine.getOrder() != 1 || tmpLine.getTop() > 2)
						needsAuthorisation = true;
					break;
				}
			}
		else
			needsAuthorisation = true;

		// A signatory found once is kept, so later calls skip the checks and the prompt.
		if ( needsAuthorisation && !signatory.isPresent() ) {
			signatory = Optional.ofNullable(VisionsMap.getCurrentUser());
			Specialist aptSpec = getAppointment().getSpecialistInfo();
			// The prompt is shown only when the current user is not the appointment's specialist
			// and the setting demands authorisation; otherwise the current user is kept as
			// signatory.
			if (!signatory.filter(sig -> sig.getId().equals(aptSpec.getId())).isPresent()
					&& Settings.getValue(Settings.BooleanValue.REQUIRE_SIGNATURE_AUTHORIZATION)) {

				// Progress is paused while the modal dialog waits and started again after it.
				StatusBar.stopProgress();
				ComboBox<Specialist> speciaList = new ComboBox<>();
				speciaList.setItems(FXCollections.observableList(VisionsMap.getAllDoctors()));
				speciaList.setMaxWidth(Double.MAX_VALUE);
				speciaList.setPrefHeight(26);
				speciaList.setValue( aptSpec );
				PasswordField passField = new PasswordField();
				passField.setPromptText("Doctor's Password");
				passField.setPrefHeight(27);
				HBox promptContent = new HBox(24, speciaList,passField);
				BorderPane.setMargin( promptContent, new Insets(0,0,0,48) );

				DialogWrapper.showCustomDialog( getWindow(), new BorderPane(promptContent),
						"Please authorise for signature to appear on the document", // Content
						"Signature Authorisation", // Title
						DialogType.CONFIRMATION,   // Icon
						FXCollections.singletonObservableList(DialogAction.OK) );

				// The chosen doctor becomes signatory only when the password matches; otherwise
				// the PDF goes ahead without a signature.
				if (speciaList.getValue().checkPassword(passField.getText()))
					signatory = Optional.of(speciaList.getValue());
				else {
					Notifier.INSTANCE.notifyWarning("PDF generated without a signature !", "Signature not Authorised");
					signatory = Optional.empty();
				}
				StatusBar.startProgress();
			}
			else
				if ( !signatory.isPresent() )
					Notifier.INSTANCE.notifyWarning("PDF generated without a signature !", "PC is not a registered user");
		}
		return signatory.isPresent();
	}

	protected final Optional<User> getSignatory() {
		return signatory;
	}
	protected abstract void adjustTopOfForm(float top);
	protected abstract void adjustTopOfForm(ReportSectionElement line);
	protected abstract void drawImage(ReportSectionElement line);
	protected abstract void drawLetterHead(ReportSectionElement line);
	protected abstract void drawLine(ReportSectionElement line);
	protected abstract void drawSignature(ReportSectionElement line);
	protected abstract void drawString(String text, ReportSectionElement line);

	protected abstract Reference getReferredTo();
	protected Reference referredTo;
	protected boolean referencePrompted = false;

	/**
	 * Each template element is {table, field, label, suffix}. Data fields add label + value +
	 * suffix, and literal parts add the field text. fieldCnt counts data fields tried and
	 * fieldsFilled counts those added, so a line set to delete on empty can be blanked when none
	 * of its data came through.
	 */
	protected void populateLineTemplate( ReportSectionElement tmpLine ) {

		final int TABLE = 0;
		final int FIELD = 1;
		final int LABEL = 2;
		final int SUFFIX = 3;

		int fieldCnt = 0;
		int fieldsFilled = 0;
		StringBuilder text = new StringBuilder();
		Object fieldValue = null;
		for ( String[] element : tmpLine.getTemplate() ) {
			switch ( element[TABLE] ) {
			case "Personnel":
				try {
					fieldCnt++;
					// If the lookup throws, the user is asked for a mapping. The answer is written
					// back into the template element, so later builds use it, and an empty answer
					// leaves the field out.
					fieldValue = getAppointment().getSpecialistInfo().readProperty(element[FIELD]);
				} catch (Exception e) {
					element[FIELD] = promptForProperty( element[TABLE], element[FIELD] );
					if( !element[FIELD].isEmpty() )
						fieldValue = getAppointment().getSpecialistInfo().readProperty(element[FIELD]);
				}
				if ( fieldValue != null ) {
					String persInfo = fieldValue.toString().trim();
					// An empty value is still added, label and suffix included, unless the line
					// deletes on empty.
					if ( ! persInfo.isEmpty() || ! tmpLine.isDeleteOnEmpty() ) {
						text.append( element[LABEL] + persInfo + element[SUFFIX] );
						fieldsFilled++;
					}
				}
				break;

			case "Result":
			case "Label Result":
				// With no activities, resultMap stays null and result fields are not counted, so
				// they cannot by themselves blank the line.
				if ( resultMap == null ) { // Don't search for Results if the Appointment has none.
					List<Activity> actList = getAppointment().getActivities();
					if ( actList != null && actList.size() > 0 )
						resultMap = getAppointment().getActivityResults();
				}
				if ( resultMap != null ) {
					fieldCnt++;
					ActivityResult actRes = resultMap.get(element[FIELD]);
					if ( actRes != null ) {
						fieldValue = actRes.getValue();
					}
				}
				if ( fieldValue != null ) {
					String resInfo = fieldValue.toString().trim();
					if ( ! resInfo.isEmpty() || ! tmpLine.isDeleteOnEmpty() ) {
						element[LABEL].contains("Compar");
						String result = element[LABEL];
						if ( translateResultLabel )
							result = translateLabel(result);
						result += resInfo + element[SUFFIX];
						text.append(result);
						fieldsFilled++;
					}
				}
				break;

			case "Referral":
				// getReferredTo is called at most once per editor, even when it returns null.
				if ( !referencePrompted && referredTo == null ) {
					referredTo = getReferredTo();
					referencePrompted = true;
				}
				if ( referredTo != null ) {
					try {
						fieldCnt++;
						fieldValue = referredTo.readNestedProperty(element[FIELD]);
					} catch (Exception e) {
						element[FIELD] = promptForProperty( element[TABLE], element[FIELD] );
						if( !element[FIELD].isEmpty() )
							fieldValue = referredTo.readNestedProperty(element[FIELD]);
					}
				}
				if ( fieldValue != null ) {
					String refInfo = fieldValue.toString().trim();
					if ( ! refInfo.isEmpty() || ! tmpLine.isDeleteOnEmpty() ) {
						text.append( element[LABEL] + refInfo + element[SUFFIX] );
						fieldsFilled++;
					}
				}
				break;

			case "Patient":
				try {
					fieldCnt++;
					fieldValue = getAppointment().getPatientInfo().readNestedProperty(element[FIELD]);
				} catch (Exception e) {
					element[FIELD] = promptForProperty( element[TABLE], element[FIELD] );
					if( !element[FIELD].isEmpty() )
						fieldValue = getAppointment().getPatientInfo().readNestedProperty(element[FIELD]);
				}
				if ( fieldValue != null ) {
					// List values are joined with ", ", e.g. [A, B] becomes "A, B".
					if ( fieldValue instanceof java.util.List<?> ) {
						fieldValue = ((List<?>) fieldValue).stream().map(x -> x.toString()).collect( Collectors.joining(", ") );
					}
					String ptInfo = fieldValue.toString().trim();
					if ( ! ptInfo.isEmpty() || ! tmpLine.isDeleteOnEmpty() ) {
						text.append( element[LABEL] + ptInfo + element[SUFFIX] );
						fieldsFilled++;
					}
				}
				break;

			case "Appointment Info":
				try {
					fieldCnt++;
					fieldValue = getAppointment().readNestedProperty(element[FIELD]);
				} catch (Exception e) {
					element[FIELD] = promptForProperty( element[TABLE], element[FIELD] );
					if( !element[FIELD].isEmpty() )
						fieldValue = getAppointment().readNestedProperty(element[FIELD]);
				}
				if ( fieldValue != null ) {
					String aptInfo = fieldValue.toString().trim();
					if ( ! aptInfo.isEmpty() || ! tmpLine.isDeleteOnEmpty() ) {
						text.append( element[LABEL] + aptInfo + element[SUFFIX] );
						fieldsFilled++;
					}
				}
				break;

			case "General":
				fieldCnt++;
				fieldValue = populateGeneralLine(element[FIELD], tmpLine);
				if ( fieldValue != null ) {
					String genInfo = fieldValue.toString().trim();
					if ( ! genInfo.isEmpty() || ! tmpLine.isDeleteOnEmpty() ) {
						text.append( element[LABEL] + genInfo + element[SUFFIX] );
						fieldsFilled++;
					}
				}
				break;

			default:
				// Any other table name is written out as literal text; names without TEXT are also
				// logged to stderr.
				if ( !element[TABLE].contains("TEXT")) {
					System.err.println( "populateLineTemplate: " + element[TABLE] + "\t  ->  " + element[FIELD] );
				}
				text.append(element[FIELD]);
				break;
			}
			// fieldValue is declared outside the loop, so it is reset here so that a lookup which
			// sets nothing cannot reuse the previous element's value.
			fieldValue = null;
		}

		// Example: "Tel: " + empty phone on a delete-on-empty line gives fieldCnt 1 and
		// fieldsFilled 0, so the literal parts are dropped too and an empty string is drawn.
		if ( fieldCnt > 0 && fieldsFilled == 0 && tmpLine.isDeleteOnEmpty() )
			text.setLength(0);

		drawString( text.toString(), tmpLine );
	}

	private String translateLabel(String text) {
		// A trailing ": " is kept out of the translation and added back, e.g. "Pressure: "
		// translates "Pressure" and then appends ": ".
		if ( text.endsWith(": ") ) {
			int txtLen = text.length() - 2;
			text = VisionsMap.translateLabel( text.substring(0,txtLen), reportLanguage);
			return text + ": ";
		}
		else
			return VisionsMap.translateLabel( text, reportLanguage);
	}

    /**
     * A field so that the dialog lambda can pass its answer back to the waiting thread.
     */
    private Optional<String> fieldName;
	private String promptForProperty( String tableName, String fieldDescription ) {

		System.err.println( "Exception in ReportBase for report: " + getReportName() );
		System.err.println( "Can't find / resolve field for: " + fieldDescription );
		System.err.println( "In the Object Entity for: " + tableName );

		// Reports not in initialized get no prompt, and the failing field is skipped.
		if ( ! initialized.contains( getReportName() ) )
			return "";

		fieldName = Optional.of("?");
		// The single permit is taken at once, so the second acquire waits until the dialog on the
		// JavaFX thread has returned and released it. This relies on being called off the JavaFX
		// application thread.
		Semaphore pauseThread = new Semaphore(1);
		pauseThread.acquireUninterruptibly();
		Platform.runLater(() -> {
			fieldName = DialogWrapper.showInputDialog( getWindow(), "Please supply the Mapping: ",
													"There is an Incorrect Mapping for: " + tableName +
													"\nWith regards to: " + fieldDescription,
													"Field Map Error !?", "",
													0);
			pauseThread.release();
		});
		pauseThread.acquireUninterruptibly();

		// A cancelled dialog yields an empty mapping.
		return fieldName.orElse("");
	}

	@Override
	public Node getView() {
		return rootNode;
	}
	protected Window getWindow() {
		// There is no window until the view has been placed in a scene; the dialogs then get a
		// null owner.
		if ( getView().getScene() == null )
			return null;
		return getView().getScene().getWindow();
	}

	@Override
	public boolean isDirty() {
		// Dirty means an editable report has a rendered PDF that has not been saved yet.
		if ( isEditable() && (pdfDoc != null && ! isPdfSaved()) )
				return true;
		return false;
	}
	protected byte[] getPdfByteArray() throws IOException {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        // Writes the whole current document to memory for use as an email attachment.
        pdfDoc.save(byteOutput);
        return byteOutput.toByteArray();
	}
	protected void closePdf() {
		if ( pdfDoc != null ) {
			try {
				pdfDoc.close();
				// The reference is cleared only if close succeeds; errors during close are
				// ignored.
				pdfDoc = null;
			} catch (Exception e) { }
		}
	}
	@Override
    protected void doDispose() {
		super.doDispose();
        prevDoc = null;
        pdfItem = null;
		closePdf();
	}

	protected DocumentMeta pdfItem;

	protected void findDocument(Timestamp prevSession) {
	    Thread findDuplicate = new Thread(() -> {
	        // Only documents dated after the start of yesterday count.
	        final Timestamp PREVIOUS_DAY = Timestamp.valueOf(LocalDate.now().minusDays(1).atStartOfDay());
	        getAppointment().refreshDocuments();
	        prevDoc = null;
	        // Matches need a reference starting with the title and a status beginning with 'A'.
	        // When several match, the last one in the list wins.
	        for( DocumentMeta doc : getAppointment().getDocuments() )
	            if ( doc.getReference().startsWith(getTitle()) &&
	                    doc.getStatus().charAt(0) == 'A' &&
	                    doc.getDate().after(PREVIOUS_DAY) )
	                prevDoc = doc;

	        // A match newer than prevSession is taken as already saved, so the approval handlers
	        // reuse it rather than save again.
	        if ( prevDoc != null && prevDoc.getDate().after(prevSession) )
	            pdfItem = prevDoc;
	    });
	    findDuplicate.setName("ReportBase.findDocument().findDuplicate");
	    // The search runs on a low-priority background thread, so prevDoc and pdfItem may change
	    // after this method returns.
	    findDuplicate.setPriority(Thread.MIN_PRIORITY);
	    findDuplicate.start();
	}
	protected boolean isRevision() {
		// A previous document counts as a revision only when it is not the record being issued
		// now.
		if ( prevDoc != null && prevDoc != pdfItem )
			return true;
		return false;
	}
}
