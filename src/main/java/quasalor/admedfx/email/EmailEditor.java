/*
 * Composes and sends an email for an appointment through an embedded EmailForm, lets the user
 * attach records picked from past appointments and activities, manages reusable body templates,
 * and opens attachments on demand. setData fills the form either from an existing mail, which then
 * becomes read-only, or from the appointment's specialist and referral person. save() asks the
 * form to send, and saveEmailPart, registered in initialize as the form's update listener, stores
 * the mail, turns file attachments into correspondence records and saves again. Attachments from
 * the history views load on a background Task and are added on the FX thread.
 */
package quasalor.admedfx.email;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.NoSuchElementException;

import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import quasalor.admedfx.AdMed;
import quasalor.admedfx.consultation.ActivityEnum;
import quasalor.admedfx.consultation.ActivityWrapper;
import quasalor.admedfx.consultation.PreviousActivities;
import quasalor.admedfx.consultation.PreviousAppointments;
import quasalor.admedfx.reference.ReferenceDialog;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.CorrespondenceMeta;
import quasalor.admedfx.tables.CorrespondenceNew;
import quasalor.admedfx.tables.DocumentBlob;
import quasalor.admedfx.tables.DocumentMeta;
import quasalor.admedfx.tables.EmailInterface;
import quasalor.admedfx.tables.EmailNew;
import quasalor.admedfx.tables.EmailTemplate;
import quasalor.admedfx.tables.ImageMeta;
import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.Reference;
import quasalor.admedfx.tables.Specialist;
import quasalor.admedfx.tables.User;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.StatusBar;
import quasalor.javafx.UpperCaseField;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.editors.NotifyingEditorData2;
import quasalor.javafx.viewers.SelectionView;
import quasalor.javafx.viewers.ViewSelectionListener;
import quasalor.util.email.Attachment;
import quasalor.util.email.PreviousAttachment;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;
import others.controlsfx.dialog.DialogType;
import others.hansolo.enzo.Notifier;

/**
 * Shows an Email form.
 */
public class EmailEditor extends NotifyingEditorData2<EmailInterface, Appointment> implements SelectionView<ActivityWrapper<?>> {

    @FXML Node rootNode;
    @FXML EmailForm emailController;
    @FXML ListView<EmailTemplate> templatesView;
    @FXML Tab appointmentsTab, activitiesTab;

    /**
     * Set by setData and switchData2; the address book, template loading and saveEmailPart all
     * read it, so setData must run before any of them.
     */
    private Appointment theApt;
    /**
     * Template last loaded, saved or deleted; null means the next template save can only create a
     * new one, and delete does nothing.
     */
    private EmailTemplate mailTemplate;
    private PreviousAppointments prevApt;
    private PreviousActivities prevAct;
    /**
     * Created on the first UPDATE callback and reused afterwards, so a later update re-saves the
     * same email record.
     */
    private EmailNew sentMail;

    /**
     * Receivers of the activity wrapper behind an opened attachment.
     */
    protected List<ViewSelectionListener<ActivityWrapper<?>>> listenerList = new ArrayList<>();

    @FXML
    void initialize() {
        // The form reports back through these hooks: updates go to saveEmailPart, address book
        // clicks to the Reference dialog, attachment selections to openAttachment.
        emailController.setEditorUpdateListener(this::saveEmailPart);
        emailController.setAddressBookHandler(this::showAddressBook);
        emailController.addSelectionListener(this::openAttachment);
        emailController.setCloseListener( editor -> notifyCloseEditorListener());

        // Bidirectional, so an ERROR set by saveEmailPart and the result of the form's send both
        // reach the editor's own status; doDispose undoes it before disposing the form.
        saveStatus.bindBidirectional(emailController.saveStatus);

		// ADD PAST CONSULTATION/APPOINTMENT VIEWER:
        EnumSet<ActivityEnum> activities2Display = EnumSet.of(
                ActivityEnum.CORRESPONDENCE_IMAGE
                ,ActivityEnum.CORRESPONDENCE_PDF
                ,ActivityEnum.DOCUMENT
                ,ActivityEnum.IMAGE_VIEW
        );
        // The appointment history lists only these four activity types; selecting one adds it as
        // an attachment.
        prevApt = new PreviousAppointments( activities2Display );
        prevApt.addSelectionListener( this::addAttachment );
        appointmentsTab.setContent( prevApt.getView() );

        // Its data is the tree view of prevApt, supplied in setData, so it only fills once a
        // patient is loaded.
        prevAct = new PreviousActivities();
        activitiesTab.setContent( prevAct.getView() );
        prevAct.addSelectionListener(this::addAttachment);
        prevAct.showComparisonViewItems(false);
        prevAct.showCheckBoxes(false);

        // Pressing Delete on the template list removes the last loaded template, not necessarily
        // the highlighted one.
        templatesView.setItems(FXCollections.observableList(VisionsMap.getEmailTemplates()));
        templatesView.setOnKeyReleased(keyEvent -> {
            if(keyEvent.getCode() == KeyCode.DELETE) handleDeleteTemplate();
        });

    }

    /**
     * Opens the Reference dialog prefilled with the appointment's referral person; if a reference
     * is returned, its email becomes the To address. Dialog IOExceptions are only printed.
     */
    private void showAddressBook( MouseEvent event) {
        try {
            ReferenceDialog refDialog = new ReferenceDialog();
            Reference referralPers = theApt.getReferralPerson();
            if( referralPers != null ) refDialog.setData(referralPers);
            referralPers = refDialog.showAndWait(getView().getScene().getWindow());
            if( referralPers != null ) emailController.setToWhom(referralPers.getEmail());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The single-argument form always throws; callers must pass the appointment as well.
     */
    @Deprecated
    @Override
    public void setData(EmailInterface data) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Use: setData( EmailMeta, Appointment) instead.");
    }

    /**
     * Loads the appointment's history, then fills the form: an existing mail supplies every field
     * and attachment and locks the editor, while a null mail gets From from the specialist and To
     * from the referral person.
     */
    @Override
    public void setData(EmailInterface mail, Appointment data) {
        theApt = data;
        Patient pt = theApt.getPatientInfo();
        // Without a patient the history views stay empty and the subject is not preset.
        if( pt != null ) {
            pt.refreshNextPrevAppointmentsRetrieval();
            prevApt.setData(pt);
            prevAct.setData((TreeView) prevApt.getView());
            // Default subject is the patient's formal name; an existing mail's subject replaces it
            // just below.
            emailController.setSubject( pt.getFormalName() );
        }
        if( mail != null ) {
            emailController.setFrom( mail.getFrom() );
            emailController.setToWhom( mail.getTo() );
            emailController.setSubject( mail.getSubject() );
            try {
                emailController.setBody( mail.getEmailBody() );
            } catch (SQLException e) {
                emailController.setBody("There was an error retrieving the mail body:<br>"+ e.getMessage() );
            }

            // Each stored attachment is rebuilt on its own; one that fails raises a notification
            // and is skipped while the rest still load.
            for( PreviousAttachment previous : mail.getAttachmentList() ) {
                try {
                    emailController.addAttachment(new Attachment(previous) );
                } catch (Exception e) {
                    Notifier.INSTANCE.notifyError("Email Attachment Fault",
                            "An attachment could not be loaded: " + e.getMessage());
                    e.printStackTrace();
                }
            }
            // Made read-only after the attachments are added, since setEditable(false) stops new
            // attachments from being added.
            setEditable(false); // prevent adding any new attachments !
        }
        else {
            Specialist spec = theApt.getSpecialistInfo();
            if( spec != null ) emailController.setFrom( spec.getEmail() );
            Reference ref = theApt.getReferralPerson();
            if( ref != null ) emailController.setToWhom( ref.getEmail() );
        }

        emailController.setData(null);

    }

    @Override
    public void switchData2(Appointment data) {
        // Only swaps the appointment; the history views, addresses and subject keep what the
        // previous setData loaded.
        theApt = data;
    }

    @Override
    public boolean setEditable(boolean tf) {
        // Succeeds only if both the base editor and the form accept the change; if the form
        // refuses, the base is put back. Example: editable, setEditable(false), base accepts, form
        // refuses, base reset to true, result false.
        boolean oldVal = isEditable();
        if( super.setEditable( tf ) ){
            if( emailController.setEditable( tf ) ) return true;
            super.setEditable( oldVal );
        }
        return false;
    }

    @Override
    public String getTitle() {
        return "Email Editor";
    }

    @Override
    public Node getView() {
        return rootNode;
    }

    public EmailForm getEmailForm() {
        return emailController;
    }

    @Override
    public boolean isDirty() {
        return emailController.isDirty();
    }

    @Override
    public EditorSaveResult save() {
        // The status set here is the form's send result, but saveEmailPart may change it to ERROR
        // afterwards, so the returned value is read back from saveStatus.
        saveStatus.set(emailController.send()); // email controller will call back saveEmailPart
        return saveStatus.get();
    }

    /**
     * Acts only on UPDATE notifications. The first block writes the form's fields to the email
     * record and saves it; the second links every attachment and saves again, notifying listeners
     * only if that second save succeeds.
     */
    private void saveEmailPart(Object obj, NotifyType type) {

        if( type == NotifyType.UPDATE ) {

            // MAIL META UPDATED:
            if( sentMail == null )
                sentMail = theApt.getNewEmail();
            sentMail.setFrom(emailController.getFrom());
            sentMail.setTo(emailController.getToWhom());
            sentMail.setSubject(emailController.getSubject());
            sentMail.setBody(emailController.getBody());
            // A failed first save sets ERROR but does not stop the attachment step below.
            switch (sentMail.save()) {
                case FAILED:
                    Notifier.INSTANCE.notifyError("Email Save Error !", "However the email WAS Sent.");
                    saveStatus.set(EditorSaveResult.ERROR);
                    break;
                case SUCEEDED:
                    break;
            }
        }

        if( type == NotifyType.UPDATE ) {
            // NOW SAVE THE ATTACHMENTS NON-LINKED FILE SOURCES:
            for (Attachment attachment : emailController.getAttachments()) {
                // A file-sourced attachment has no database record yet, so a correspondence record
                // in group "emailed" is created for it.
                if (attachment.isFileSource()) {
                    // IT WOULD BE THE NON-LINKED FILE SOURCE -
                    // FILL A NEW FILE AND NOTIFY IT ADDED TO COMMIT:
                    CorrespondenceNew newFile = theApt.getNewCorrespondence();
                    newFile.setBlob(attachment.getBytes());
                    newFile.setGroup("emailed");
                    String ext = "";
                    String name = attachment.getName();
                    // Extension is the text after the last dot, case kept: "scan.report.PDF" gives
                    // "PDF"; "notes" and ".bashrc" give "" because the dot must sit after position
                    // 0.
                    int extPos  = name.lastIndexOf('.');
                    if( extPos > 0 ) ext = name.substring(extPos+1);
                    newFile.setDescription(name);
                    newFile.setExtension(ext);
                    newFile.save();
                    // Storing the new record's key as the source id turns the attachment into a
                    // linked one, so addAttachment below treats it like the others.
                    attachment.setSourceId(CayenneUtils.getPKforObject(newFile)); // make it a linked source
                    // MAKE IT A DEPENDANCE OF THE EMAIL AND MAKE IT BE COMMITED VIA GROUP:
                    notifyEditorUpdateListener(newFile.getBlobMeta(), NotifyType.ADD );
                }
                sentMail.addAttachment( attachment ); // this will set the attachment source and flatten the table dependencies
            }

            // NOW SAVE THE WHOLE BAG OF TRICKS:
            switch (sentMail.save()) {
                case SUCEEDED:
                    notifyEditorUpdateListener(sentMail.getEmailMeta(),
                            NotifyType.ADD);    // NOT UPDATE !
                    break;
                case FAILED:
                    Notifier.INSTANCE.notifyError("Email Save Error !", "Email was Sent but Attachments not Saved !");
                    break;
            }
        }
    }

    @Override
    protected void doDispose() {
        // Listeners are cleared and the binding is removed before the form and both history views
        // are disposed, then the base class finishes.
        listenerList.clear();
        templatesView.getItems().clear();
        saveStatus.unbindBidirectional(emailController.saveStatus);
        emailController.dispose();
        prevApt.dispose();
        prevAct.dispose();
        super.doDispose();
    }

    /**
     * Called when a history view selects an activity with a present item. The wait cursor and
     * progress start on the FX thread; the record is read on a worker thread named
     * "EmailEditor.addAttachment".
     */
    private void addAttachment( final ActivityWrapper<?> newSelection ) {

        if( newSelection.getItem().isPresent() ) {

            StatusBar.startProgress();
            StatusBar.setText("Retrieving the Attachment:");
            getView().setCursor(Cursor.WAIT);

            new Thread(new Task<byte[]>() {

                // Filled in call() on the worker thread and read in succeeded(), which a JavaFX
                // Task runs on the FX thread after call() returns.
                private Object recordID;
                private String name = null;
                private String dbTable = null;
                private byte[] dataBytes = null;

                @Override
                protected byte[] call() throws Exception {

                    // Gives the FX thread a chance to show the wait cursor before the database
                    // read.
                    Thread.yield(); // prioritise the UI wait cursor.

                    Object item = newSelection.getItem().get();
                    // Primary key of the selected record, kept with the attachment as its source
                    // id.
                    recordID = CayenneUtils.getPKforObject(item);

                    switch (newSelection.getType()) {
                        case CORRESPONDENCE_IMAGE:
                        case CORRESPONDENCE_PDF:
                            CorrespondenceMeta corItem = (CorrespondenceMeta) item;
                            dataBytes = corItem.getDocument().getData();

                            // REMOVE THE EXTENSION FROM THE DESCRIPTION:
                            String ext = "." + corItem.getExtension().toLowerCase();
                            // Quoted, case-insensitive removal of every ".ext" in the description.
                            // Example: description "Scan.PDF", extension "PDF": ext ".pdf", name
                            // "Scan", shorter than 42 so "Scan (<formatted date>)" is built, then
                            // ".pdf" is appended.
                            name = corItem.getDescription().replaceAll("(?i)\\Q" + ext + "\\E", "");
                            // Descriptions of 42 characters or more get no date suffix.
                            if( name.length() < 42 ) {
                                name += " (" + newSelection.getFormattedDate() + ")";
                            }

                            name += ext;
                            dbTable = "CORRESPONDS";

                            corItem.close();
                            break;

                        case DOCUMENT:
                        case PRESCRIPTION:
                            DocumentMeta pdfItem = (DocumentMeta) item;
                            name = pdfItem.getReference();
                            // The reference is used as the file name, with ".pdf" appended unless
                            // it already ends with it in any case.
                            if( !name.toLowerCase().endsWith(".pdf") ) name += ".pdf";
                            DocumentBlob pdfBlob = pdfItem.getDocument();
                            dataBytes = pdfBlob.getData();
                            pdfBlob.close();
                            dbTable = "DOCUMENT";
                            break;

                        case IMAGE_VIEW:
                            ImageMeta imgItem = (ImageMeta) item;
                            dataBytes = imgItem.getImageBytes();

                            // REMOVE THE EXTENSION FROM THE DESCRIPTION:
                            ext = "."+ imgItem.getExtension().toLowerCase();
                            // An empty image extension leaves ext as "." of length 1, so ".jpg" is
                            // used instead.
                            if( ext.length() == 1 ) ext = ".jpg";
                            name = imgItem.getDescription().replaceAll("(?i)\\Q"+ext+"\\E", "");
                            if( name.length() < 42 ) {
                                name += " (" + newSelection.getFormattedDate() + ")";
                            }
                            name += ext;

                            dbTable = "MED_IMAGE";
                            imgItem.close();
                            break;

                        default:
                            // Any other type ends the task in failed(), which reports this
                            // message.
                            throw new Exception("Unhandled Activity Type: " + newSelection.getType());
                    }

                    return dataBytes;
                }

                protected void succeeded() {
                    // Without bytes no attachment is added, though the cursor and progress bar are
                    // still reset.
                    if(dataBytes != null) {
                        emailController.addAttachment(
                                new Attachment(dataBytes, name, dbTable, recordID, newSelection ));
                    }
                    getView().setCursor(Cursor.DEFAULT);
                    StatusBar.setText("Added Attachment: "+name);
                    StatusBar.stopProgress();
                }

                // Restores the cursor and shows the task's exception message as a notification and
                // in the status bar.
                protected void failed() {
                    getView().setCursor(Cursor.DEFAULT);
                    final String errTitle = "Add Attachment Error: ";
                    final String message = getException().getMessage();
                    getException().printStackTrace();
                    Notifier.INSTANCE.notifyError(errTitle, message );
                    StatusBar.setText(errTitle+message);
                    StatusBar.stopProgress();
                }
            },"EmailEditor.addAttachment").start();
        }
    }

    @FXML
    void handleLoadTemplate(Event event) {
        if( event instanceof KeyEvent ) {
            if( ((KeyEvent)event).getCode() != KeyCode.ENTER ) return;
        }
        else if( event instanceof MouseEvent ) {
            if( ((MouseEvent)event).getClickCount()  > 1 ) return;
        }

        EmailTemplate template = templatesView.getSelectionModel().getSelectedItem();
        // Nothing loads without a selected template and an appointment.
        if(template !=null && theApt != null) {
            // The template replaces the whole body, followed by a line break and the specialist's
            // formal name when a specialist is assigned.
            emailController.setBody(
                    template.getBody() + (theApt.getSpecialistInfo() == null ? ""
                            : "<br>" + theApt.getSpecialistInfo().getFormalName()));
            StatusBar.setText("Email Template "+ template.getDescription() + " Loaded.");
            // Remembered so a later save can overwrite or rename it and Delete can remove it.
            mailTemplate = template;
        }
    }

    /**
     * Asks how to save the current body: with no loaded template only "create new" is offered;
     * otherwise overwrite (the default), rename and create new, with rename hidden when the name
     * contains a backslash.
     */
    @FXML
    void handleSaveTemplate() {

        String previousName = "";
        VBox promptContent = new VBox(6);
        RadioButton rename = new RadioButton(" Rename the template");
        RadioButton createNew = new RadioButton(" Create a new template");
        RadioButton overwrite = new RadioButton(" Save with current name");

        if( mailTemplate == null ) {
            createNew.setSelected(true);
            promptContent.getChildren().addAll(createNew);
        } else {
            overwrite.setSelected(true);
            previousName = mailTemplate.getDescription();
            if( !previousName.contains("\\")) {
                promptContent.getChildren().addAll(
                        overwrite, rename, createNew);
            } else {
                // DO NOT ALLOW RENAMING A TEMPLATE WITH A '\' IN ITS NAME!
                promptContent.getChildren().addAll(
                        overwrite, createNew);
            }
        }

        // All three buttons join the group, even when rename is not displayed, so exactly one
        // stays selected.
        ToggleGroup grp = new ToggleGroup();
        grp.getToggles().addAll(rename, createNew, overwrite);

        TextField nameField = new UpperCaseField();
        nameField.setMaxWidth(Double.MAX_VALUE);
        nameField.setPromptText("New Template Name");
        // The name field is usable only when rename or create new is chosen.
        nameField.disableProperty().bind(overwrite.selectedProperty());
        promptContent.getChildren().add(nameField);

        Action response = DialogWrapper.showCustomDialog(this.getView().getScene().getWindow(),
                promptContent, "Save Template " + previousName,
                "Save Email Template",
                DialogType.CONFIRMATION, DialogWrapper.OK_CANCEL  );

        if( response == DialogAction.OK) {
            // Rename and create new both need a non-empty name; the prompt then closes without
            // saving.
            if( !overwrite.isSelected() && nameField.getText().isEmpty() ) {
                Notifier.INSTANCE.notifyWarning("Template NOT Saved !", "No template name given.");
                return;
            }
            // Create new drops the loaded template so a fresh one is made; rename keeps the same
            // template and only changes its description.
            if( createNew.isSelected() ) {
                mailTemplate = null;
            }
            if( mailTemplate == null ) {
                mailTemplate = EmailTemplate.createNew();
            }

            if( !overwrite.isSelected()) {
                mailTemplate.setDescription(nameField.getText().trim());
            }

            // IMPORTANT: REMOVE THE WEIRD '\n' !
            mailTemplate.setBody(emailController.getBody().replaceAll("\n", ""));
            // Only SUCEEDED and SUCCEDED_NEW_INSTANCE reach the list refresh; FAILED, HAS_CHANGED
            // and any other result return early, and HAS_CHANGED names the user whose save
            // conflicts.
            switch (mailTemplate.save()) {
                case SUCEEDED:
                    break;
                case SUCCEDED_NEW_INSTANCE:
                    mailTemplate = mailTemplate.getInstance();
                    break;
                case FAILED:
                    Notifier.INSTANCE.notifyError("Save Failed !", "The Template was NOT Saved !?");
                    return;
                case HAS_CHANGED:
                    DialogWrapper.showWarningDialog(getView().getScene().getWindow(),
                        "Please reload this Template to review the changes.",
                        User.getFormalName(mailTemplate.getFuser()) + " has saved changes to this Template !",
                        "Email Template Save Conflict !");
                    return;
                default:
                    return;
            }
            // Refreshes the list when the name changed or a new one was made, or when getInstance
            // returns a template.
            if( !overwrite.isSelected() || mailTemplate.getInstance() != null ) {
                // the template list must have changed, update it:
                templatesView.setItems(FXCollections.observableList(VisionsMap.getEmailTemplates()));
            }
            StatusBar.setText("Template "+ mailTemplate.getDescription() +" saved successfully.");
        }
    }

    /**
     * Deletes the last loaded or saved template after a Yes/No confirmation, then removes it from
     * the list and forgets it; a failure only warns and keeps everything as it was.
     */
    private void handleDeleteTemplate() {
        if(mailTemplate == null)
            return;

        Action response = DialogWrapper.showWarningDialog(this.getView().getScene().getWindow(),
                null, "Delete "+mailTemplate.getDescription(),
                "Delete Template Confirmation",
                DialogWrapper.YES_NO);

        if( response == DialogAction.YES) {
            try {
                mailTemplate.delete();
                templatesView.getSelectionModel().clearSelection();
                templatesView.getItems().remove(mailTemplate);
                mailTemplate = null;
            } catch (Exception e) {
                Notifier.INSTANCE.notifyWarning("Email Template Delete Failed !", "");
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens an attachment: images wrapped as activities and plain files are shown by the service
     * host, while other sources are mapped to an activity wrapper and passed to the selection
     * listeners.
     */
    private void openAttachment(Attachment anAttachment ) {

        ActivityWrapper<?> actWrap = null;

        Object attachmentObject = anAttachment.getSourceObject();

        // A missing source only shows an error; the null wrapper then notifies no one.
        if( attachmentObject == null ) {
            Notifier.INSTANCE.notifyError(
                    "Email Attachment Fault", "The file has been deleted !");
        } else {
            if (attachmentObject instanceof ActivityWrapper) {
                actWrap = (ActivityWrapper) attachmentObject;

                // IF AN IMAGE - OPEN IT - ALL THE OTHERS WILL
                // BE VIEWABLE AS AN ACTIVITY:
                if (actWrap.getType() == ActivityEnum.IMAGE_VIEW) {
                    try {

                        // The attachment name becomes the temp file's suffix with '*', '?' and '/'
                        // replaced by '_': "a/b?.jpg" becomes "a_b_.jpg".
                        Path tempPath = Files.createTempFile(" ", anAttachment.getName().replaceAll("[\\*?/]", "_") );
                        Files.write(tempPath, anAttachment.getBytes());
                        AdMed.getServiceHost().showDocument(tempPath.toUri().toString());
                        actWrap = null; // so that it doesn't send a double notification.

                    } catch (IOException e) {
                        Notifier.INSTANCE.notifyError(actWrap.getLabel(), e.getMessage());
                        actWrap = null;
                    }
                }
            } else if (attachmentObject instanceof File) {
                // Plain files are shown directly and, with no wrapper, notify no listeners.
                URI fileUri = ((File)attachmentObject).toURI();
                AdMed.getServiceHost().showDocument(fileUri.toString());
            } else {
                try {
                    // Other records are looked up in the appointment history; if none matches, an
                    // error is shown and nothing is notified.
                    actWrap = prevApt.findItemWrapper(attachmentObject).get();
                } catch (NoSuchElementException e) {
                    Notifier.INSTANCE.notifyError("Open Attachment Failed",
                            "The activity type couldn't be identified !?");
                    System.err.println(
                            attachmentObject.getClass() + ": " + attachmentObject.toString());
                    e.printStackTrace();
                    return;
                }
            }
        }
        notifySelectionListeners( actWrap );
    }

    /**
     * Null selections are ignored, which is how the image, file and error paths above avoid
     * notifying.
     */
    protected void notifySelectionListeners(ActivityWrapper<?> newSelection) {
        if( newSelection != null )
            listenerList.forEach(listener -> listener.selectionChanged(newSelection ));
    }

    @Override
    public void addSelectionListener( ViewSelectionListener<ActivityWrapper<?>> listener ) {
        listenerList.add(listener);
    }

    @Override
    public void removeSelectionListener( ViewSelectionListener<ActivityWrapper<?>> listener ) {
        listenerList.remove(listener);
    }
}
