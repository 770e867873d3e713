package quasalor.admedfx.activities.eye;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Optional;

import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Pagination;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

import quasalor.admedfx.activities.ReportHtmlBase;
import quasalor.admedfx.forms.DB_FORM2FXML;
import quasalor.admedfx.tables.Activity;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.AppointmentAdmin;
import quasalor.admedfx.tables.DocumentMeta;
import quasalor.admedfx.tables.DocumentNew;
import quasalor.admedfx.tables.Reference;
import quasalor.admedfx.tables.ReportSectionElement;
import quasalor.admedfx.tables.ReportTemplate;
import quasalor.admedfx.tables.Settings;
import quasalor.javafx.IconManager;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.IData2;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;

import others.hansolo.enzo.Notifier;

/* Edits the surgery details of an activity and produces the Surgery Report PDF with a paged preview.
 */

public class SurgeryReport extends ReportHtmlBase<Activity> implements IData2<Activity, Appointment> {

  @FXML
  private BorderPane dataPane, transitionPane, previewPane;
  @FXML
  private Button modifyButton, languageBut;
  @FXML
  private Pagination pager;

  private SurgeryEditor surgeryController;
  private Appointment theApt;
  private ReportTemplate letter;
  private Group imgGroup;
  private ScrollPane scroll;
  private ImageView imgView;
  /**
   * One slot per PDF page. Pages are rendered on first view and then kept.
   */
  private Image[] pgImage; // seen by the Pagination listener
  private double zoomScale = 1.0;

  public SurgeryReport() {}

  @FXML
  void initialize() {

    // The pager is optional in the FXML.
    if(pager != null)
      pager.currentPageIndexProperty().addListener(this::previewPageChanger);
    // The data form is then loaded from temp/DbForm.fxml under the working directory.
    new DB_FORM2FXML("Surgery Report");
    // This will load our FXML file for the data
    try {
      final Path form = Paths.get(System.getProperty("user.dir"), "temp").resolve("DbForm.fxml");
      final FXMLLoader fxml = new FXMLLoader(form.toUri().toURL());

      dataPane.setCenter(fxml.load());
      // The form's controller must be a SurgeryEditor.
      surgeryController = fxml.getController();
      // .. and bind the editor's Editable Property to *OUR* Editable Property :-)
      surgeryController.editableProperty().bindBidirectional(editableProperty());

      languageBut.setOnAction((final ActionEvent event) -> {
        letter = null; // need to re-ferret out report as have a new language, which may not be the current one;

        surgeryController.handleLanguageAction();
      });
      languageBut.setGraphic(IconManager.getIconFor(IconManager.IconType.TEXT));

    } catch (final IOException IO) {
      IO.printStackTrace();
    }
  }

  private void previewPageChanger(final ObservableValue<? extends Number> ob, final Number oldPg, final Number newPg) {

    final int imgNo = newPg.intValue();
    // Each page is rendered at double scale only once, when first shown.
    if(pgImage[imgNo] == null)
      try {
        pgImage[imgNo] = SwingFXUtils.toFXImage(pages.renderImage(newPg.intValue(), 2.0F), null); // double scale
      } catch (final IOException e) {
        Notifier.INSTANCE.notifyError("PDF Preview Error", e.getMessage());
        return;
      }

    displayPdfImage(pgImage[imgNo]);
  }

  @Override
  public void setData(final Activity surgeryRep) {

    // The appointment is taken from the activity itself.
    setData(surgeryRep, surgeryRep.getAppointment());
  }

  @Override
  public void setData(final Activity surgeryRep, final Appointment forApt) {

    surgeryController.setData(surgeryRep);
    theApt = forApt;
    findDocument(surgeryRep.getFdate());
  }

  @Override
  protected ReportTemplate getReport() {

    // The template is kept until a language change clears letter. The first template with the
    // editor's language wins. If none is found, the user is notified and an exception is thrown.
    if(letter == null) {
      final String surgeryLanguage = surgeryController.getLanguage();
      final List<ReportTemplate> matches = ReportTemplate.getReportsLike(Settings.Report.SURGERY);
      final Optional<ReportTemplate> reportFound = matches.stream().filter(rep -> surgeryLanguage.equals(rep.getLanguage())).findFirst();
      if(reportFound.isPresent()) {
        letter = reportFound.get();
      } else {
        Notifier.INSTANCE.notifyError("Missing Surgery Report Template", "Sorry, No " + surgeryController.getLanguage() + " template found !");
        throw new MissingResourceException(surgeryController.getLanguage() + " \"Surgery Report\" template NOT found !", null, null);
      }
    }
    return letter;
  }

  @Override
  protected Appointment getAppointment() {

    return theApt;
  }

  @FXML
  void handleMakePdf() {

    // A revision whose details were edited must not reuse the earlier PDF.
    if(surgeryController.isDirty() && isRevision()) {
      pdfItem = null; // Must re-create if a revision and user has amended any details in the field
    }

    // Nothing is built when saving fails. The report uses the data just saved.
    if(surgeryController.save() != IEditor.EditorSaveResult.ERROR) { // make sure we have latest data.
      // The buffer is shared across builds, so it is emptied first.
      htmlText.delete(0, htmlText.length());
      htmlText.append("<body style=\"font-family: sans-serif; font-size: 11px;\">\n"); // nice & small

      analyseReport();
      buildReport();
      handleMakePdf(htmlText.append("</body>").toString());
    }
  }

  @Override
  protected boolean preMakePdfCheck() {

    StatusBar.setText("Creating PDF:");
    StatusBar.startProgress();
    dataPane.setVisible(false);
    transitionPane.setVisible(true);
    transitionPane.toFront();
    return true;
  }

  @Override
  protected void pdfMakeSucceeded(final Image pdfImage) {

    // The preview nodes are built once and reused for later PDFs.
    if(imgView == null) { // Setup view for the PDF Preview first time.
      scroll = new ScrollPane();
      imgView = new ImageView();
      imgGroup = new Group(imgView); // lets us centre the Image view in the ScrollPane
      scroll.setContent(imgGroup);

      scroll.addEventFilter(ScrollEvent.ANY, (final ScrollEvent event) -> {
              // Shortcut plus wheel zooms by 10% per step. When the scaled image is narrower than
              // the viewport, the group is centred; for example, a viewport of 800 and an image of
              // 600 shift it by 100.
              if(event.isShortcutDown()) {
                if(event.getDeltaY() > 0) {
                  zoomScale *= 1.1;
                } else if(event.getDeltaY() < 0) {
                  zoomScale /= 1.1;
                }
                imgView.setScaleX(zoomScale);
                imgView.setScaleY(zoomScale);

                final double newWidth = imgView.getBoundsInParent().getWidth();
                final double scrollWidth = scroll.getViewportBounds().getWidth();
                if(newWidth < scrollWidth) {
                  imgGroup.setTranslateX((scrollWidth - newWidth) / 2);
                } else {
                  imgGroup.setTranslateX(0);
                }
                event.consume();
              }
            });
    }

    final int pgCount = pdfDoc.getNumberOfPages();
    if(pager != null)
      pager.setPageCount(pgCount);

    // A fresh array drops renders of a previous PDF. Page 0 is the image already supplied.
    pgImage = new Image[pgCount];
    pgImage[0] = pdfImage;
    // Changing the index fires previewPageChanger, which displays page 0. If the index is already
    // 0 no event fires, so the page is shown here.
    if((pager != null) && (pager.getCurrentPageIndex() != 0)) {
      pager.setCurrentPageIndex(0);
    } else {
      displayPdfImage(pdfImage);
    }

    transitionPane.setVisible(false);
    previewPane.setCenter(scroll);
    previewPane.setVisible(true);
    previewPane.toFront();
    StatusBar.setText("PDF Report Created.");
    StatusBar.stopProgress();
  }

  private void displayPdfImage(final Image pdfImage) {

    imgView.setImage(pdfImage);
    final Pane rootNode = (Pane) getView(); // The scroll is inside this, in the dialog Pane
    // A narrow page is centred. A wide one is fitted to the pane width less 134.
    if(pdfImage.getWidth() < rootNode.getWidth()) {
      imgView.setTranslateX((rootNode.getWidth() - pdfImage.getWidth()) / 2);
    } else {
      imgView.setSmooth(true);
      imgView.setPreserveRatio(true);
      imgView.setFitWidth(rootNode.getWidth()-134); // Ratio breaks if not width change.
      imgGroup.setTranslateX(60); // 2*left margin
    }
    // Each page is shown from the top.
    scroll.setVvalue(0);
  }

  @FXML
  void handleModifyDetails() {

    previewPane.setVisible(false);
    dataPane.setVisible(true);
    dataPane.toFront();
  }

  @Override
  protected boolean preSaveCheck() {

    modifyButton.setDisable(true);
    return true;
  }

  @Override
  public boolean isDirty() {

    // A read-only report, or one whose PDF is already saved, is never dirty.
    if(isEditable() && !isPdfSaved()) {
      if(pdfDoc != null) // Report assembled Ok, own item must have been changed.
        return true;

      return surgeryController.isDirty();
    }
    return false;
  }

  @Override
  public IEditor.EditorSaveResult save() {

    return surgeryController.save();
  }

  /*
   * returns The PDFMeta item just created, so it can be displayed in the outer list view
   */
  @Override
  protected DocumentMeta savePdf() {

    if(!isEditable()) {
      return null; // saving a read-only report ?
    }

    String name = getReportName();
    String revision = "";
    // Revision letters start at A and go up by one. For example, previous info
    // "Revision=B_PrevID=42" gives C, the name gets " (rev:C)", and the info records the previous
    // document's ID.
    if(isRevision()) {
      /*
       * A revision is issued as a new document whose info records the next revision letter and the ID of the
       * previous document; the previous document is cancelled once the new one has been issued.
       */

      revision = "Revision=";
      final String info = prevDoc.getInfo().getData();
      final int index = info.indexOf(revision); // possibly already a revision...
      char revNo = 'A';

      if(index > -1) {
        final char lastRev = info.charAt(index + revision.length()); // last A - Z
        revNo = ((char) (lastRev + 1)); // Next Up.
      }
      revision += revNo + "_PrevID=" + prevDoc.getID();
      name += " (rev:" + revNo + ")";
    }

    // The admin summary is updated before the document is saved.
    updateAdminSummary(name); // note that it's either A new report or THIS revision

    try {
      final DocumentNew newDoc = theApt.getNewDocument(name);
      // An owner is set only when a referral was prompted and it has an email.
      if(referencePrompted && (referredTo != null) && (referredTo.getEmail() != null)) { // assign owner of the document
        newDoc.setOwner(referredTo.getEmail());
      }

      newDoc.setInfo(revision); // revision info
      newDoc.setPdf(getPdfByteArray());
      newDoc.save("A");
      Notifier.INSTANCE.notifyInfo("PDF Saved:", newDoc.getReference());
      final DocumentMeta newMeta = newDoc.getDocumentMeta();
      notifyEditorUpdateListener(newMeta, NotifyType.ADD);
      return newMeta;
    } catch (final IOException e) {
      Notifier.INSTANCE.notifyError(getTitle() + " Save Error.", e.getMessage());
      StatusBar.setText("Report not saved.");
      e.printStackTrace();
    }
    return null;
  }

  private void updateAdminSummary(final String labelAndRevision) {

    String summary = surgeryController.getSummary(); // A smaller summary of the key Surgery details
    // An empty editor summary leaves the admin record untouched.
    if(!summary.isEmpty()) {
      final AppointmentAdmin admin = theApt.getAdmin();

      summary = "\n<" + labelAndRevision + ">" + summary;
      summary = admin.summaryProperty().get() + summary; // append to any existing summary
      admin.summaryProperty().set(summary);
      // While the admin record is being edited, only the property changes, and that editor does
      // the save.
      if(!admin.isEditing()) { // usual case
        admin.setSummary(summary); // just in case data out of synch.
        admin.save();
      }
    }
  }

  @Override
  public String getTitle() {

    return "Surgery Report";
  }

  @Override
  protected String populateGeneralLine(final String tag, final ReportSectionElement tmpLine) {

    return ""; // No Treatment for a Surgery Report
  }

  @Override
  protected Reference getReferredTo() {

    return null;
  }

  @Override
  protected void postDocumentIssued(final DocumentMeta pdfMeta) {

    // The old document is cancelled only after the new one has been issued.
    if(isRevision()) { // notify edit listener that the old version has now been removed.
      notifyEditorUpdateListener(prevDoc, NotifyType.REMOVE);
      prevDoc.cancel();
    }
  }

  @Override
  protected void doDispose() {

    super.doDispose();
    // The handler is detached and the editor unbound before it is disposed, so no binding reaches
    // a disposed editor.
    languageBut.setOnAction(null);
    surgeryController.editableProperty().unbindBidirectional(editableProperty());
    surgeryController.dispose();
    surgeryController = null;

    letter = null;
    theApt = null;
  }
}
