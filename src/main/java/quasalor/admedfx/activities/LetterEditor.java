/*
 * Provides the letter editor, which loads a letter template or a stored draft into an embedded
 * HTML editor page, saves drafts, and turns the text into a PDF preview that can be approved and
 * saved. Commands from the page arrive through webPrompt and go to saveDraft, deleteDraft or
 * handleMakePdf. The inherited PDF flow calls preMakePdfCheck, then pdfMakeSucceeded, then
 * savePdf. docMeta stays null for an unsaved letter and holds the stored document after the first
 * save. isDraft is checked before most actions, and it can switch the editor to read-only once a
 * letter is found approved.
 */
package quasalor.admedfx.activities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Optional;
import java.util.zip.GZIPOutputStream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Pagination;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.PromptData;
import javafx.scene.web.WebView;

import quasalor.admedfx.reference.ReferenceDialog;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.DocumentMeta;
import quasalor.admedfx.tables.DocumentNew;
import quasalor.admedfx.tables.ImageBlob;
import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.PatientDiagnosis;
import quasalor.admedfx.tables.PrescriptionMeta;
import quasalor.admedfx.tables.PrescriptionMetaItem;
import quasalor.admedfx.tables.Reference;
import quasalor.admedfx.tables.ReportSectionElement;
import quasalor.admedfx.tables.ReportTemplate;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.Specialist;
import quasalor.admedfx.tables.User;
import quasalor.admedfx.tables.UserBlobs;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.CkEditor;
import quasalor.javafx.editors.IData2;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;
import others.hansolo.enzo.Notifier;

public class LetterEditor extends ReportHtmlBase<DocumentMeta> implements IData2<DocumentMeta, Appointment> {

	@FXML BorderPane dataPane;
	@FXML BorderPane transitionPane;
	@FXML BorderPane previewPane;
	@FXML Button modifyButton;
	@FXML Pagination pager;
	
	/**
	 * Null for a new letter until saveDraft or savePdf stores it. It is replaced whenever a save
	 * returns a new instance.
	 */
	private DocumentMeta docMeta;
	private Appointment theApt;
	private WebView htmlEditor;
	private ReportTemplate letter; 
	
	/**
	 * The group, scroll pane and image view are built once, on the first PDF preview, and are
	 * reused for later previews.
	 */
	private Group imgGroup;
	private ScrollPane scroll;
	private ImageView imgView;
	/**
	 * Per-page cache of rendered PDF pages. pdfMakeSucceeded recreates it with page 0 filled, and
	 * previewPageChanger renders the other pages on first view.
	 */
	private Image[] pgImage;
	
	/**
	 * Set after the first draft save in this session, so that saveDraftHistory records the opened
	 * version only once.
	 */
	private boolean draftSaved = false;
	private double zoomScale = 1.0;
	
	@FXML
	void initialize() {
		// The page listener only fires when the index actually changes, which is why
		// pdfMakeSucceeded displays page 0 directly when the pager is already at index 0.
		pager.currentPageIndexProperty().addListener((ChangeListener<? super Number>) this::previewPageChanger);
	}
	
	private void previewPageChanger(ObservableValue<? extends Number> ob, Number oldPg, Number newPg) {
		int imgNo = (int)newPg;
		// Pages are rendered lazily at scale 2.0 and kept in pgImage. If rendering fails, the
		// previous image stays on screen.
		if (pgImage[imgNo] == null) {
			try {
				pgImage[imgNo] = SwingFXUtils.toFXImage(pages.renderImage((int) newPg, 2.0f), null);
			} catch(IOException EX) {
				EX.printStackTrace();
				return;
			}
		} 
		displayPdfImage(pgImage[imgNo]);
	}
	
	/**
	 * Preview mode: fills the template with fixed sample patient, specialist and referral data,
	 * builds the PDF straight away and hides the preview's button panel, so the result cannot be
	 * modified or saved.
	 */
	public void setData(ReportTemplate report2Preview) {
		letter = report2Preview;
		
		Patient pt = new Patient();
		pt.writePropertyDirectly("surname", "Doe");
		pt.writePropertyDirectly("names", "Jane");
		pt.writePropertyDirectly("initials", "J");
		// The deprecated Date constructor counts years from 1900 and months from 0, so (100, 1,
		// 29) gives 29 February 2000.
		pt.writePropertyDirectly("dateOfBirth", new Date(100, 1, 29));
		pt.writePropertyDirectly("idNo", "0002291229000");
		
		Specialist spec = new Specialist();
		spec.writePropertyDirectly("surname", "Who");
		spec.writePropertyDirectly("initials", "A");
		spec.writePropertyDirectly("title", "Dr.");
		spec.writePropertyDirectly("password", "");
		spec.writePropertyDirectly("id", "?");
		
		referredTo = new Reference();
		referredTo.setLetterHeading("Dear Colleague");
		referredTo.setSurname("WhoTwo");
		referredTo.setInitials("B");
		referredTo.setTitle("Dr.");
		referredTo.setPobox("P.O. Box 1234");
		referredTo.setCity("Some City");  // No Street ?
		referredTo.setPostCode("9999");
	
		theApt = new Appointment();
		theApt.writePropertyDirectly("appointmentDate", new Date(System.currentTimeMillis()));
		theApt.writePropertyDirectly("scripts", new ArrayList<>());
		theApt.writePropertyDirectly("referralPerson", referredTo);
		theApt.writePropertyDirectly("specialistInfo", spec);
		theApt.writePropertyDirectly("patientInfo", pt);
		
		analyseReport();
		buildReport();

		// Strips empty tables, puts a small spacer after each table, drops the line break after a
		// rule, and turns apostrophes into &apos; before the HTML goes to the PDF maker.
		handleMakePdf(htmlText.append("</body>").toString()
				      .replace("<table width=\"100%\"><tbody></tbody></table>", "")
				      .replace("</table>", ("</table><div style=\"font-family: Arial;font-size: 10px;\">&nbsp;</div>"))
				      .replace("<hr/></div><br/>", "<hr/></div>").replace("'", "&apos;"));
		Node buttonPanel = previewPane.getBottom();
		buttonPanel.setVisible(false);
		buttonPanel.setManaged(false);
	}
	
	@Override
	public void setData(DocumentMeta letter2Edit) {
		setupWebView();
		docMeta = letter2Edit;
		theApt = docMeta.getAppointment();
		htmlEditor.getEngine().getLoadWorker().stateProperty().addListener(
				new ChangeListener<Worker.State>() {
		            public void changed(ObservableValue<? extends Worker.State> observable,
		                    Worker.State oldState, Worker.State newState) {
		                if (newState == Worker.State.SUCCEEDED) {
		                	     byte[] data = null;
		                	     // A document with no content has been deleted elsewhere, so the
		                	     // user is told and the editor closes.
		                	     if (docMeta.getDocument() == null) {
		                	    	 Notifier.INSTANCE.notifyError(docMeta.getReference(),"This Document has been Deleted.");
		                		     StatusBar.setText("Draft no longer available.");
		                	    	 notifyCloseEditorListener();
		                	     } else if(isDraft()) {
		                	    	 data = docMeta.getDocument().getData();
		                	    	 if (data != null) {
			                	    	 // Backslashes are escaped and apostrophes become &apos; so the draft
			                	    	 // passes whole into the single-quoted argument of setContents below.
			                	    	 StringBuilder dataStr = new StringBuilder(new String(data).replace("\\", "\\\\").replace("'", "&apos;"));
			                	    	 // Image sources are rewritten to temporary files before
			                	    	 // the HTML reaches the page.
			                	    	 extractDraftImages(dataStr);
			                	    	 try {
				                	    	 htmlEditor.getEngine().executeScript("setContents('"+dataStr+"')");
				                	    	 StatusBar.setText("Draft Letter Loaded ("+htmlEditor.getEngine().executeScript("version()").toString()+")");
				                	    	 docMeta.getInfo();
			                	    	 } catch (Exception EX) {
			                	    		 StatusBar.setText("Draft Load Failure: "+EX.getMessage());
			                	    		 System.err.println("\n"+dataStr+"\n");
			                	    		 EX.printStackTrace();
			                	    	 }
		                	    	 } else {
			                	    	 // A draft record without data bytes cannot be shown, so
			                	    	 // the editor closes instead of opening empty.
			                	    	 Notifier.INSTANCE.notifyWarning(docMeta.getReference(),"Draft letters created in Visions are not editable.");
			                		     StatusBar.setText("Draft not loaded.");
			                	    	 notifyCloseEditorListener();
		                	    	 }
		                	     }
		                	     // The listener removes itself after the first successful load, so
		                	     // later page loads do not push the draft again.
		                	     htmlEditor.getEngine().getLoadWorker().stateProperty().removeListener(this);
		                	     StatusBar.stopProgress();
		                }
		            }
		        });
	}

	/**
	 * Scans every src="..." attribute. Values split on '!' into at least two parts, such as
	 * "x!Signature!abc", name an image kind and key. The matching bytes are written to a temporary
	 * .jpeg, and the src is replaced with that file's path, whose root is replaced by '/' and
	 * whose backslashes become '/'. Sources without a '!' are left as they are.
	 */
	private void extractDraftImages(StringBuilder dataStr) {
		int imgStart = dataStr.indexOf(" src=\"");
		while(imgStart > -1) {
			imgStart += " src=\"".length();
			int imgEnd = dataStr.indexOf("\"", imgStart);
			String[] imgParts = dataStr.substring(imgStart, imgEnd).split("!");
			byte[] image = null;
			if(imgParts.length > 1) {
				UserBlobs docBlobs = null;
				switch(imgParts[1]) {
				case "Personnel Header" : case "Personnel_Header":
					// When signature authorization is required, the letterhead is still supplied
					// if its src begins within the first 200 characters of the draft.
					if (getAppointment() != null && (!Settings.getValue(Settings.BooleanValue.REQUIRE_SIGNATURE_AUTHORIZATION) || imgStart < 200)) {
						docBlobs = getAppointment().getSpecialistInfo().getLetterDecorations();
					}
					if(docBlobs != null) {
						image = docBlobs.getLetterHead();
					}
					break;
				case "Signature" : 
					// The signature is only inserted automatically when signature authorization is
					// not required.
					if (VisionsMap.getCurrentUser() != null && !Settings.getValue(Settings.BooleanValue.REQUIRE_SIGNATURE_AUTHORIZATION)) {
						image = VisionsMap.getCurrentUser().getSignature();
					}
					break;
				case "Image" : 
					image = ImageBlob.getImage(imgParts[2]);
					break;
				}
				FileOutputStream fos = null;
				try {
					String namePrefix = "!"+imgParts[1]+"!"+imgParts[2]+"!";
					File imgFile = File.createTempFile(namePrefix.replace(' ', '_'), ".jpeg");
					imgFile.deleteOnExit();
					fos = new FileOutputStream(imgFile);
					// When no bytes were found, the temporary file is left empty and recorded in
					// imageFiles under its kind, for later handling by the base class.
					if(image != null) {
						fos.write(image);
					} else {
						imageFiles.put(imgParts[1], imgFile);						
					}
					// For example, C:\Temp\!Signature!abc!1.jpeg becomes
					// /Temp/!Signature!abc!1.jpeg.
					String newPath = imgFile.getPath().replaceFirst("\\Q"+imgFile.toPath().getRoot()+"\\E","/").replace('\\', '/');
					dataStr.replace(imgStart, imgEnd, newPath);
					// After the replacement the end index moves past the new path and its closing
					// quote, so the next search starts after the edited attribute.
					imgEnd = imgStart + newPath.length() + 1;
				} catch (IOException EX ) {
					EX.printStackTrace();
				} finally {
					if(fos != null) {
						try { fos.close();
						} catch (IOException e) {}
					} // TODO maybe add exception handling (log?)
				}
			}
			imgStart = dataStr.indexOf(" src=\"", imgEnd);
		}
	}
	
	@Override
	public void setData(DocumentMeta dm, Appointment app) {
		StatusBar.setText("Loading Letter:");
		if (dm == null) {
			setupWebView();
			Scene theScene = getView().getScene();
			if (theScene == null) {
					getView().sceneProperty().addListener(new TemplatePrompt());
			} else { 
			  Platform.runLater(()-> {
					new TemplatePrompt().changed(null, null, theScene);
				});
			}
			theApt = app;
			return;
		}
		StatusBar.startProgress();
		setData(dm);
	}

	@Override
	public void switchData2(Appointment data) {
		theApt = data;
	}
	
	private void setupWebView() {
		// The editor page reports its commands through webPrompt.
		htmlEditor = CkEditor.getWebView("/html/letter_editor.html", this::webPrompt);
		dataPane.setCenter(htmlEditor);
	}
	
	/**
	 * 
	 * @param data - prompt from the editor page; defaultValue selects the command, message carries the letter html
	 * @return always returns null
	 */
	private String webPrompt(PromptData data) {
		if(isDraft()) {
			switch(data.getDefaultValue()) {
			case "SAVE_DRAFT" :
				// Drafts are stored with a 10 mm margin, while PDFs are made with a margin of 0.
				saveDraft(getHtmlText(10, data));
				break;
			case "DELETE_DRAFT" :
				deleteDraft();
				break;
			case "MAKE_PDF" :
				handleMakePdf(getHtmlText(0, data));
				break;
			}
		}
		return null;
	}

	private String getHtmlText(int margin, PromptData data) {
		// For example, a margin of 10 gives "margin: 10mm 10mm;". When Visions is present, the top
		// and bottom margins become -10 mm.
		String html = "<body style=\"font-family: sans-serif; font-size: 11px; ";
		if(Settings.getValue(Settings.BooleanValue.VISIONS_PRESENT)) {
			html += "margin: -10mm "+margin+"mm;\">\n";
		} else {
			html += "margin: "+margin+"mm "+margin+"mm;\">\n";
		}
		// Applies the same table and apostrophe cleanup as the preview path before wrapping the
		// result in the body.
		html += data.getMessage().replace("<table width=\"100%\"><tbody></tbody></table>", "")
				                 .replace("</table>&nbsp;", "</table><div style=\"font-family: Arial;font-size: 10px;\">&nbsp;</div>")
				                 .replace("'", "&apos;");
		return html+"</body>";
	}

	@Override
	protected ReportTemplate getReport() {
		return letter;
	}
	
	@Override
	protected Appointment getAppointment() {
		return theApt;
	}
	
	@Override
	protected boolean preMakePdfCheck() {
		if (!isDraft()) {
			return false;
		}
		StatusBar.setText("Creating PDF:");
		StatusBar.startProgress();
		dataPane.setVisible(false);
		transitionPane.setVisible(true);
		transitionPane.toFront();
		return true;
	}
	
	@Override
	protected void pdfMakeSucceeded(Image pdfImage) {
		if (imgView == null) {
			scroll = new ScrollPane();
			imgView = new ImageView();
			imgGroup = new Group(imgView);
			scroll.setContent(imgGroup);

			// Shortcut plus scroll zooms by a factor of 1.1 per step, so two steps up give 1.21. A
			// narrower image is centred: with a viewport of 800 and a width of 600 it is shifted
			// by 100. The event is consumed so the pane does not also scroll.
			scroll.addEventFilter(ScrollEvent.ANY, SE -> {
				if (SE.isShortcutDown()) {
					if (SE.getDeltaY() > 0 ) {
						zoomScale *= 1.1;
					} else if (SE.getDeltaY() < 0) {
						zoomScale /= 1.1;
					}
					imgView.setScaleX(zoomScale);
					imgView.setScaleY(zoomScale);
					double newWidth = imgView.getBoundsInParent().getWidth();
					double scrollWidth  = scroll.getViewportBounds().getWidth();
					if (newWidth < scrollWidth) {
						imgGroup.setTranslateX((scrollWidth-newWidth)/2);
					} else {
						imgGroup.setTranslateX(0);
					}
					SE.consume();
				}
			 });

		}
		int pgCount = pdfDoc.getNumberOfPages();
		pager.setPageCount(pgCount);
		pgImage = new Image[pgCount];
		pgImage[0] = pdfImage;
		// Changing the index triggers previewPageChanger, which shows the cached page 0. At index
		// 0 no change event fires, so the page is shown here.
		if(pager.getCurrentPageIndex() != 0) {
			pager.setCurrentPageIndex(0);
		} else {
			displayPdfImage(pdfImage);
		}
		transitionPane.setVisible(false);
		previewPane.setCenter(scroll);
		previewPane.setVisible(true);
		previewPane.toFront();
		StatusBar.setText("PDF Letter Created.");
		StatusBar.stopProgress();
	}
	
	private void displayPdfImage(Image pdfImage) {
		imgView.setImage(pdfImage);
		// An image narrower than the root is centred; a wider one is scaled to fit the root width
		// and offset by 60.
		if (pdfImage.getWidth() < rootNode.getWidth()) {
			imgView.setTranslateX((rootNode.getWidth() - pdfImage.getWidth()) / 2);
		} else {
			imgView.setSmooth(true);
			imgView.setPreserveRatio(true);
			imgView.setFitWidth(rootNode.getWidth() - 134); // -60-50-12-12
			imgGroup.setTranslateX(60);
		}
		scroll.setVvalue(0);
	}
	
	/**
	 * Returns from the PDF preview to the editor, unless the letter has been approved in the
	 * meantime.
	 */
	@FXML void handleModifyLetter() {
		if(isDraft()) {
			previewPane.setVisible(false);
			dataPane.setVisible(true);
			dataPane.toFront();
		}
	}
	
	@Override
	protected boolean preSaveCheck() {
		// Modifying is disabled once saving starts. Saving proceeds if the PDF is already saved or
		// the letter is still a draft.
		modifyButton.setDisable(true);
		return (isPdfSaved() || isDraft());
	}

	/**
	 * A status starting with 'A' marks an approved letter, which is what savePdf stores with "A".
	 * In that case the user is warned, listeners get REMOVE and then ADD to refresh the entry, and
	 * the editor becomes read-only. A new letter with no docMeta counts as a draft.
	 */
	private boolean isDraft() {
		if(docMeta != null && docMeta.getStatus().charAt(0) == 'A') {
			DialogWrapper.showErrorDialog(getView().getScene().getWindow(), 
					"A draft of this letter has been approved by "+User.getFormalName(docMeta.getUser()),
					docMeta.getReference()+"  has been Approved !?", "Letter Status has Changed !");
			notifyEditorUpdateListener(docMeta, NotifyType.REMOVE);
			notifyEditorUpdateListener(docMeta, NotifyType.ADD);
			setEditable(false);
			return false;
		}
		return true;
	}
	
	@Override
	public boolean isDirty() {
		if (isEditable() && !isPdfSaved()) {
		  // An unsaved new letter that already has a PDF counts as dirty. Otherwise the editor
		  // page decides.
		  if(pdfDoc != null && docMeta == null) {
			  return true;
		  }
		  return (boolean)htmlEditor.getEngine().executeScript("isDirty()");
		}
		return false;
	}
	
	@Override
	public IEditor.EditorSaveResult save() {
		String contents = (String)htmlEditor.getEngine().executeScript("getContents()");
		return saveDraft(getHtmlText(10, new PromptData(contents, "htmlText")));
	}
	
	/**
	 * Drafts are stored with status "P". A new letter creates its document on first save, and its
	 * owner becomes the referral's email when a reference was prompted.
	 */
	private IEditor.EditorSaveResult saveDraft(String html) {
		if(isEditable() && !isPdfSaved()) {

			// Newlines are removed before storing.
			html = html.replace("\n", "");
			
			if(docMeta != null) {
				// Before the first overwrite in this session, the previously stored version is
				// archived into the info record.
				if(!draftSaved) {
					saveDraftHistory();
				}
				switch(docMeta.save(html.getBytes(), "P")) {
				case SUCEEDED : 
					htmlEditor.getEngine().executeScript("saved()");
					notifyEditorUpdateListener(docMeta, NotifyType.UPDATE);
					break;
				// The store returned a new record, so listeners swap the old entry for the new one
				// and the editor continues with the new instance.
				case SUCCEDED_NEW_INSTANCE :
					htmlEditor.getEngine().executeScript("saved()");
					notifyEditorUpdateListener(docMeta, NotifyType.REMOVE); 
					notifyEditorUpdateListener(docMeta.getInstance(), NotifyType.ADD);
					docMeta = docMeta.getInstance();
					break;
				case FAILED: Notifier.INSTANCE.notifyError("Save Failed !", "The Letter was NOT Saved !?");
				             return IEditor.EditorSaveResult.ERROR;
				// Another user saved in the meantime, so the editor becomes read-only and the save
				// reports an error.
				case HAS_CHANGED: if(isDraft()) {
						DialogWrapper.showWarningDialog(getView().getScene().getWindow(), 
								"Close letter and reopen to review.",
								User.getFormalName(docMeta.getUser())+" has saved changes !", "Letter Save Clash !");
								StatusBar.setText("Letter not saved.");
								setEditable(false);
								return IEditor.EditorSaveResult.ERROR;
					} else {
						Notifier.INSTANCE.notifyError("Save Failed !", "The Letter was NOT Saved !?");
						return IEditor.EditorSaveResult.ERROR;
					}
				}
			} else {
				DocumentNew newDoc = theApt.getNewDocument(getReportName());
				if (referencePrompted && referredTo != null && referredTo.getEmail() != null) {
					newDoc.setOwner(referredTo.getEmail());
				}
				newDoc.setPdf(html.getBytes());
				newDoc.save("P");
				docMeta = newDoc.getDocumentMeta();
				theApt = docMeta.getAppointment();
				notifyEditorUpdateListener(docMeta, NotifyType.ADD);
				htmlEditor.getEngine().executeScript("saved()");
				draftSaved = true; 
			}
			return IEditor.EditorSaveResult.SAVED;
		}
		return IEditor.EditorSaveResult.NOT_SAVED;
	}
	
	/**
	 * Gzips the currently stored draft bytes, Base64-encodes them and appends them to the info
	 * data inside an <oldVersion user @ date> wrapper. draftSaved is set in finally, so a failure
	 * is not retried on later saves.
	 */
	private void saveDraftHistory() {
		try {
			byte[] opened = docMeta.getDocument().getData();
			// Compress
			ByteArrayOutputStream out = new ByteArrayOutputStream(opened.length);
			GZIPOutputStream zip = new GZIPOutputStream(out);
			zip.write(opened);
			zip.close();
			String infoStr = Base64.getEncoder().encodeToString(out.toByteArray());
			StringBuilder versionHist;
			String previous = docMeta.getInfo().getData();
			versionHist = new StringBuilder(previous.length()+infoStr.length());
			versionHist.append(previous);
			versionHist.append("<oldVersion "+User.getFormalName(docMeta.getUser())+" @ "+docMeta.getDate()+">");
			versionHist.append(infoStr);
			versionHist.append("</oldVersion>");
			docMeta.getInfo().setData(versionHist.toString());
		} catch (Exception IO) {
			IO.printStackTrace();
		} finally {
			draftSaved = true;
		}
	}
	
	/**
	 * Asks for confirmation before deleting. The editor closes after a confirmed attempt, whether
	 * or not the delete succeeded.
	 */
	private void deleteDraft() {
		if(isEditable() && docMeta != null) {
			Action option = DialogWrapper.showWarningDialog(getView().getScene().getWindow(), 
					"Are you sure you want to delete this draft ?", "Delete "+docMeta.getReference()+" ?", "Confirm Delete", DialogWrapper.YES_NO);
			if(option == DialogAction.YES) {
				if(docMeta.deleteDraft()) {
					notifyEditorUpdateListener(docMeta, NotifyType.REMOVE);
				} else if(isDraft()) {
					DialogWrapper.showWarningDialog(getView().getScene().getWindow(), 
							"This letter will now close. (Reopen to review.)",
							User.getFormalName(docMeta.getUser())+" has saved changes !", "Letter Delete Failed !");
					StatusBar.setText("Letter was not deleted.");
				}
				notifyCloseEditorListener();
			}
		}
	}
	
	@Override
	protected DocumentMeta savePdf() {
		if(!isEditable()) {
			return null;
		}
		
		if(docMeta == null) {
			DocumentNew newDoc = null;
			newDoc = theApt.getNewDocument(getReportName());
			try {
				if (referencePrompted && referredTo != null && referredTo.getEmail() != null) {
					newDoc.setOwner(referredTo.getEmail());
				}
				newDoc.setPdf(getPdfByteArray());
				newDoc.save("A");
				DocumentMeta newMeta = newDoc.getDocumentMeta();
				notifyEditorUpdateListener(newMeta, NotifyType.ADD);
				Notifier.INSTANCE.notifyInfo("PDF Saved:", newDoc.getReference());
				return newMeta;
			} catch(IOException e) {
				Notifier.INSTANCE.notifyError(getTitle()+" Save Error.", e.getMessage()); 
				StatusBar.setText("Letter not saved.");
				e.printStackTrace();
				return null;
			}
		} else {
			// The draft version history in info is cleared when the letter is approved.
			docMeta.getInfo().setData("");
			try {
				switch(docMeta.save(getPdfByteArray(), "A")) {
				case SUCEEDED : 
					notifyEditorUpdateListener(docMeta, NotifyType.REMOVE);
					notifyEditorUpdateListener(docMeta, NotifyType.ADD);
					break;
				case SUCCEDED_NEW_INSTANCE :
					notifyEditorUpdateListener(docMeta, NotifyType.REMOVE); 
					notifyEditorUpdateListener(docMeta.getInstance(), NotifyType.ADD);
					// The old instance is closed before the editor switches to the new one.
					docMeta.close();
					docMeta = docMeta.getInstance();
					break;
				// After the clash dialog this case has no break, so it continues into FAILED: it
				// shows the error notice and returns null.
				case HAS_CHANGED: if(isDraft()) {
						DialogWrapper.showWarningDialog(getView().getScene().getWindow(), 
								"Close letter and reopen to review.",
								User.getFormalName(docMeta.getUser())+" has saved changes !", "Letter Save Clash !");
								StatusBar.setText("Letter not saved.");
								setEditable(false);
					} 
				case FAILED: Notifier.INSTANCE.notifyError("Save Failed !", "The Letter was NOT Approved !?");
				             return null;
				case DUPLICATE_ERROR: return null;
				}
				Notifier.INSTANCE.notifyInfo("PDF Approved:", docMeta.getReference());
				return docMeta;
			} catch (IOException e) {
				Notifier.INSTANCE.notifyError(getTitle()+" Save Error.", e.getMessage());
				StatusBar.setText("Letter not saved.");
				e.printStackTrace();
				return null;
			}
		}
	}
	
	@Override
	public Node getView() {
		return rootNode;
	}

	@Override
	public String getTitle() {
		if(docMeta != null) {
			return docMeta.getReference();
		}
		return "New Letter";
	}
	
	@Override
	protected String populateGeneralLine(final String tag, final ReportSectionElement tmpLine) {
		StringBuilder text = new StringBuilder();
		int diagCnt;
		switch (tag) {
		case "Medication" :
		case "Script Medication" :
			int itemCnt = 0;
			for (PrescriptionMeta ps : theApt.getScripts()) {
				// Only prescriptions that have a document id are listed.
				if(ps.getDoc_id() != null) {
					for (PrescriptionMetaItem item : ps.getItems()) {
						if (++itemCnt > 1) {
							text.append("\n" + itemCnt + ". ");
						}
						text.append(item.getProductName() + " " + item.getDosage());
						if (item.getRepeat() > 1) {
							text.append("  (Repeat " + item.getRepeat() + "X)");
						}
					}
				}
			}
			if (itemCnt > 1) {
				text.insert(0, "1. ");
			}
			break;
		case "Diagnosis" :
			diagCnt = 0;
			for (PatientDiagnosis diag : theApt.getDiagnosis()) {
				if (++diagCnt > 1) {
					text.append("\n" + diagCnt + ". ");
				}
				text.append(diag.getIcdCode());
				if (diag.getSdxCodes() != null && !diag.getSdxCodes().isEmpty()) {
					text.append(" / "+diag.getSdxCodes().replace("/", " / "));
				}
				if (!diag.getLocation().isBlank()) {
					text.append("  (Location: "+diag.getLocation()+")");
				}
			}
			if (diagCnt > 1) {
				text.insert(0, "1. ");
			}
			break;
			}
		
		return text.toString();
	}

	@Override
	protected Reference getReferredTo() {
		try {
		StatusBar.stopProgress();
		ReferenceDialog refDialog = new ReferenceDialog();
		Reference referralPers = theApt.getReferralPerson();
		if (referralPers != null) {
			refDialog.setData(referralPers);
		}
		referralPers = refDialog.showAndWait(dataPane.getScene().getWindow());
		StatusBar.startProgress();
		return referralPers;
		} catch(IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected void postDocumentIssued(DocumentMeta pdfMeta) {
		// Not used - docMeta
	}
	
	@Override
	protected void doDispose() {
		super.doDispose();
		letter = null; 
		theApt = null;
		if(docMeta != null) {
			docMeta.close();
			docMeta = null;
		}
	}
	
	/**
	 * Prompts once for a letter template, then fills the editor with the built report, or closes
	 * the editor when no template is chosen.
	 */
	private class TemplatePrompt implements ChangeListener<Scene> {
				
		@Override
		public void changed(ObservableValue<? extends Scene> observable, Scene old, Scene newScene) {
			if (newScene == null) {
				return;
			}
			// The listener is removed first, so a later change of scene does not prompt again.
			getView().sceneProperty().removeListener(this);
			Optional<ReportTemplate> letterChoice = DialogWrapper.showChoiceDialog(
					newScene.getWindow(), "Templates:", "Please select a Letter Template",
					"Letter Templates", null, 
					VisionsMap.getLetterList(false));
			if(letterChoice.isPresent()) {
				StatusBar.startProgress();
				letter = letterChoice.get();
				String reportName = letter.getName();
				StatusBar.setText("Loading "+reportName+" Letter Template:");
				reportLanguage = letter.getLanguage();
				// Any language other than blank or English switches on translation of result
				// labels.
				if (reportLanguage != null && !reportLanguage.isBlank() && !reportLanguage.equals("English")) {
					translateResultLabel = true;
				}
				analyseReport();
				buildReport();
				try {
					// Backslashes, quotes, CR and LF are escaped so the HTML fits inside the
					// single-quoted JavaScript string argument.
					htmlEditor.getEngine().executeScript("setContents('" + htmlText.append("</body>").toString()
							.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n") + "')");
					StatusBar.setText(reportName+" Loaded ("+htmlEditor.getEngine().executeScript("version()").toString()+")");
				} catch (Exception EX) {
					StatusBar.setText("Template Load Failure: "+EX.getMessage());
						System.err.println("\n"+htmlText+"\n");
						EX.printStackTrace();
					}
				StatusBar.stopProgress();
			} else {
				notifyCloseEditorListener();
			}
		}
	}
}
