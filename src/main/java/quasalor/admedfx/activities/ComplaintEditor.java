/*
 * Edits an appointment's complaint text and authorisation number together with the patient's
 * medical-aid scheme, medical-aid number, main member and dependant number, and saves them while
 * watching for clashes with other users' saves. setData loads the admin record and patient and
 * keeps each loaded value in a db* field, while the medical-aid popup keeps the user's pick in the
 * new* fields. isDirty compares the controls and new* fields against that baseline, and save
 * writes the differences through prepareSave, then retries on HAS_CHANGED after merging the stored
 * values back in. refreshAndShowConflicts reloads the record and updates both the controls and the
 * baselines. The inherited dirty flag has three states: null means not yet checked since loading.
 */
package quasalor.admedfx.activities;

import java.util.Objects;

import javafx.animation.Interpolator;
import javafx.animation.TranslateTransition;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.stage.Window;
import javafx.util.Duration;

import quasalor.admedfx.consultation.ReminderEditor;
import quasalor.admedfx.medicalaid.MedicalAidWizard;
import quasalor.admedfx.spelling.SpellCheckedStyledTextArea;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.AppointmentAdmin;
import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.PatientDetail;
import quasalor.admedfx.tables.PatientScheme;
import quasalor.admedfx.tables.SaveResult;
import quasalor.admedfx.tables.User;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.DragableTitledPanePopup;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.ClashAwareEditor;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;
import others.hansolo.enzo.Notifier;

public class ComplaintEditor extends ClashAwareEditor<Appointment> {

    @FXML
    private StackPane rootNode;

    @FXML
    private SpellCheckedStyledTextArea primary;

    @FXML
    private TextField medScheme;

    @FXML
    private TextField medAidNo;

    @FXML
    private TextField authorisation;

    @FXML
    private Label medPlanRemark;

    @FXML
    private Pane remarkPane;

    @FXML
    private Button cancelApt;

    /**
     * Overlaid in the top-right corner of rootNode and given each appointment that loads
     * successfully in setData.
     */
    private ReminderEditor reminder;

    /**
     * Created on the first scrollRemark call and then reused; doDispose stops it and drops it.
     */
    private TranslateTransition tt;

    /**
     * Complaint text as last loaded, refreshed or saved. isDirty and prepareSave compare the
     * editor text against it. After a refresh it holds the primary and secondary parts joined by a
     * newline.
     */
    private String dbPrime;

    /**
     * Loaded values used as the comparison baseline; setData sets them to "" when there is no
     * usable appointment.
     */
    private String dbMedAidNo;
    private String dbAuthorisation;
    private String dbMainMember;
    private String dbDependantNo;

    /**
     * Only the popup's selection listener sets these. Null means nothing was picked since setData;
     * "" means the picked scheme is not for a dependant.
     */
    private String newMainMember;
    private String newDependantNo;
    /**
     * dbPtScheme is the patient's stored scheme; newScheme stays null until the user picks one in
     * the popup.
     */
    private PatientScheme dbPtScheme;
    private PatientScheme newScheme;

    private AppointmentAdmin aptAdminNotes;

    private Appointment theApt;

    private static final String MANDATORY = "mandatory";

    /**
     * When true, prepareSave strips the "changed", "check" and "not-saved" classes and the clash
     * focus listener from the complaint area; when false it strips only "not-saved".
     */
    private boolean removeMarkup = true;
    /**
     * Counts the merge-and-retry rounds within one save call; save resets it before its loop.
     */
    private int saveAttempts = 0;

    @FXML
    private void initialize() {

        primary.editableProperty().bind(editableProperty());

        medScheme.focusedProperty().addListener(new MedicalAidPopUp());
        // When the authorisation field loses focus, the scheme remark is evaluated again. The
        // check or mandatory style and its tooltip only stay while the field is blank, so typed
        // text clears them.
        authorisation.focusedProperty().addListener((ob,wasFocused,isFocused) -> {
           if ( wasFocused == true ) {
               // clear remark after user provides input
               setMedSchemeField((newScheme != null) ? newScheme : dbPtScheme);
           }
        });

        reminder = new ReminderEditor();
        reminder.setPinnable(false);
        Node reminderNode = reminder.getView();
        StackPane.setMargin(reminderNode, new Insets(6, 10, 0, 0));
        StackPane.setAlignment(reminderNode, Pos.TOP_RIGHT);

        rootNode.getChildren().add(reminderNode);

        // The clip follows remarkPane's size, so the remark label is hidden outside the pane as it
        // slides from the right edge past the left.
        Rectangle clipRect = new Rectangle();
        clipRect.heightProperty().bind(remarkPane.heightProperty());
        clipRect.widthProperty().bind(remarkPane.widthProperty());
        remarkPane.setClip(clipRect);
    }

    @Override
    protected void handleRefreshAction() {
        refreshAndShowConflicts(true);
    }

    @Override
    public void setData(Appointment app) {

        // Clears every trace of the previous appointment's scheme, remark and pending popup pick
        // before loading the new one.
        authorisation.setTooltip(null);
        authorisation.getStyleClass().removeAll("check", MANDATORY);

        newDependantNo = null;
        newMainMember = null;

        setTextControl(medScheme,"");
        medPlanRemark.setText("");

        dbPtScheme = null;
        newScheme = null;

        theApt = app;

        // A null appointment, an empty client id, or a failed admin refresh leaves the editor
        // read-only, with empty baselines and no message listener.
        if ( app == null || app.getClient_id().isEmpty() ||
                app.refreshAdmin() == false) {
             aptAdminNotes = null;
             dbPrime = setTextControl(primary,"");
             dbAuthorisation = setTextControl(authorisation,"");
             dbMedAidNo = setTextControl(medAidNo, "");

             dbDependantNo = "";
             dbMainMember = "";

            registerMessageListener(null);
            cancelApt.setDisable(true);
            setEditable(false);

        } else {
            // If loading fails part way, a full refresh is tried instead; that refresh turns
            // editing off when the admin record cannot be reloaded.
            try {
                aptAdminNotes = app.getAdmin();
                dbPrime = setTextControl(primary,aptAdminNotes.getComplaintPrime());
                dbAuthorisation = setTextControl(authorisation,aptAdminNotes.getAuthorisationNo());

                Patient pt = app.getPatientInfo();
                dbPtScheme = pt.getMedicalScheme();
                // The scheme field and its remark are filled later through DelayedFx rather than
                // at once.
                DelayedFx.runLater(250, () -> setMedSchemeField(dbPtScheme) );

                // Objects.toString turns null into "", so the equals checks against the popup's
                // values never meet a null baseline.
                dbDependantNo = Objects.toString(pt.getDependantNo(), "");
                dbMainMember = Objects.toString(pt.getMainMember(), "");
                dbMedAidNo = setTextControl(medAidNo,pt.getMedNo());

                registerMessageListener(aptAdminNotes);
                cancelApt.setDisable(false);

                reminder.setData(app);
                setEditable(true);
            }
            catch (Exception ex) {
                refreshAndShowConflicts(true);
            }
        }

        // Marks the new data as not yet checked, so save runs isDirty first.
        dirty = null;
    }

    /**
     * Swaps in another appointment and admin record without touching the controls or the
     * baselines.
     */
    @Override
    public void switchData(Appointment app) {

        aptAdminNotes = app.getAdmin();
        registerMessageListener(aptAdminNotes);

        theApt = app;
    }

    /**
     * Shows the scheme name and turns its remark into a style on the authorisation field. Example:
     * the remark "Appointment pre-authorisation mandatory" with a blank authorisation adds the
     * mandatory class and a tooltip, and the remark scrolls. If the authorisation already has
     * text, the style is skipped and the remark line is cleared, because that case falls into the
     * final else.
     */
    private void setMedSchemeField(PatientScheme scheme) {

        String remark = null;
        String style = null;
        if ( scheme == null ) {
            setTextControl(medScheme,"");
        } else {
            setTextControl(medScheme, scheme.getSchemeAndPlanName());
            remark = scheme.getRemark();
        }

        if (remark != null ) {
            switch (remark) {
                case "Appointment requires authorisation" :
                case "Appointment requires scheme reference" :
                    style = "check";
                    break;
                case "Appointment pre-authorisation mandatory" :
                    style = MANDATORY;
                    break;
            }
        }

        // Both classes are removed first, so at most one style is ever on the field.
        authorisation.getStyleClass().removeAll("check", MANDATORY);
        authorisation.setTooltip(null);

        if ( style != null && authorisation.getText().isBlank()) {
            authorisation.getStyleClass().add(style);
            authorisation.setTooltip(new Tooltip(remark));

            // wait for the scene graph to update
            this.medPlanRemark.setTranslateX(remarkPane.getWidth());
            DelayedFx.runLater(250, this::scrollRemark);
            this.medPlanRemark.setText(remark);
        } else if ( style == null && remark != null && remark.isEmpty() == false  ) {
            this.medPlanRemark.setTranslateX(remarkPane.getWidth());
            DelayedFx.runLater(250, this::scrollRemark);
            this.medPlanRemark.setText(remark);
        } else {
            this.medPlanRemark.setText("");
        }

    }

    /**
     * Recomputes both end points on every call because the label's width changes with its text.
     * Example: with a 200-wide pane and a 500-wide label, the label moves from x=200 to x=-500
     * over 6 seconds, and a cycle count of -1 repeats this without end.
     */
    private void scrollRemark() {
        if (tt != null ) {
            tt.stop();
        } else {
            tt = new TranslateTransition();
            tt.setCycleCount(-1);
            tt.setInterpolator(Interpolator.LINEAR);
            tt.setDuration(Duration.seconds(6));

            tt.setNode(medPlanRemark);
        }

        tt.setToX(-medPlanRemark.getWidth());
        tt.setFromX(remarkPane.getWidth());
        tt.play();
    }

    /**
     * Besides answering, this sets blockBackgroundRefresh, which stays on only while there are
     * unsaved changes. Once dirty is true this method never sets it back to false.
     */
    @Override
    public boolean isDirty() {

        // A read-only editor or one without an admin record never counts as changed.
        if (isEditable() == false || aptAdminNotes == null) return false;

        // If another user saved their changes, prevent all saves until user is processed and refreshed
        if ( hasUnprocessedClash() ) {
            dirty = true;
            return true;
        }

        // Background refresh is held off while the comparisons run.
        blockBackgroundRefresh = true;

        if (dirty == null) {
            dirty = false;
        }

        if (primary.getText().compareTo(dbPrime) != 0) {
            dirty = true;
        }

        // Scheme, dependant and main-member changes only count after a scheme has been picked in
        // the popup.
        if (newScheme != null) {

            if (dbPtScheme == null || dbPtScheme.getOption_id().equals(newScheme.getOption_id()) == false) {

                dirty = true;
            }

            if (newDependantNo != null && newDependantNo.equals(dbDependantNo) == false) {

                dirty = true;
            }

            if (newMainMember != null && newMainMember.equals(dbMainMember) == false) {

                dirty = true;
            }
        }

        if ( dbMedAidNo.equals(medAidNo.getText()) == false ) {
            dirty = true;
        }

        // A still-mandatory authorisation counts as a change even when the text is unchanged, so
        // save runs and reaches its cancel prompt.
        if ( dbAuthorisation.equals(authorisation.getText()) == false ||
             authorisation.getStyleClass().contains(MANDATORY)) {
            dirty = true;
        }

        blockBackgroundRefresh = dirty;
        return dirty;
    }

    /**
     * Copies each detected change into the admin record or the patient detail, using the same
     * tests as isDirty. Complaint text that is too long is split at the last newline within the
     * limit. Example with a limit of 10: "abcdef\nghijklmn" becomes "abcdef" and "ghijklmn", and
     * "abcdefghijklmno" becomes "abcdefghij" and "klmno". The secondary part is not
     * length-checked.
     */
    private void prepareSave() {

        if (primary.getText().compareTo(dbPrime) != 0) {
            String newSecondary = "";

            String newPrimary = primary.getText().trim();

            int primaryMaxLen = aptAdminNotes.getPrimaryMaxLength();
            if ( newPrimary.length() > primaryMaxLen)  {
                int primaryEndPos = newPrimary.lastIndexOf("\n", primaryMaxLen);

                if (primaryEndPos < 0) {
                    // no line break to split on, split at the maximum length
                    newSecondary = newPrimary.substring(primaryMaxLen);
                    newPrimary = newPrimary.substring(0, primaryMaxLen);
                } else {
                    newSecondary = newPrimary.substring(primaryEndPos +1);

                    newPrimary = newPrimary.substring(0, primaryEndPos);
                }
            }

            aptAdminNotes.setComplaintPrime(newPrimary);
            aptAdminNotes.setComplaintSec(newSecondary);
        }

        PatientDetail ptDetail = theApt.getPatientInfo().getDetails();

        if (newScheme != null ) {

            if (dbPtScheme == null || dbPtScheme.getOption_id().equals(newScheme.getOption_id()) == false) {
                ptDetail.setMedicalScheme(newScheme);
            }

            if (newDependantNo != null && newDependantNo.equals(dbDependantNo) == false) {
                ptDetail.setDependantNo(newDependantNo);
            }

            if (newMainMember != null && newMainMember.equals(dbMainMember) == false) {
                ptDetail.setMainMember(newMainMember);
            }
        }

        if ( dbMedAidNo.equals(medAidNo.getText()) == false ) {
            ptDetail.setMedNo(medAidNo.getText());
        }

        if ( dbAuthorisation.equals(authorisation.getText()) == false  ||
                authorisation.getStyleClass().contains(MANDATORY)) {
            aptAdminNotes.setAuthorisationNo(authorisation.getText());
        }

        // Markup is only removed once a clash listener exists and every clash has been dealt with.
        if (showClash != null && hasUnprocessedClash() == false) {
            if (removeMarkup) {
                primary.getStyleClass().removeAll("changed","check", "not-saved");
                primary.focusedProperty().removeListener(showClash);
            } else {
                primary.getStyleClass().removeAll("not-saved");
            }
        }
    }

    /**
     * Saves in a loop that runs until it succeeds, fails or finds a clash. An unprocessed clash
     * blocks saving entirely. If the busy lock is held, nothing is written and the call falls
     * through to the final checks.
     */
    @Override
    public IEditor.EditorSaveResult save() {
        if ( isEditable() == false) {
            return IEditor.EditorSaveResult.NOT_SAVED;
        }

        if (hasUnprocessedClash() == false) {
            // A null dirty flag means no check has run yet, so isDirty is asked here; an existing
            // true or false is used as it stands.
            if (dirty == null && isDirty() == false) {
                return IEditor.EditorSaveResult.NOT_SAVED;
            }

            SaveResult result = SaveResult.HAS_CHANGED;

            // use tryAcquire
            if ( dirty && busyLock.tryAcquire() ) {
                try {
                    prepareSave();

                    saveAttempts = 0;

                    clashFound = false;

                    while (clashFound == false && result == SaveResult.HAS_CHANGED) {

                        // When pre-authorisation is mandatory and still blank, the user is asked
                        // to cancel the appointment instead of saving. The result counts as
                        // success only if the client id is empty afterwards.
                        if ( authorisation.getStyleClass().contains(MANDATORY)) {
                            handleCancelAction();

                            if (theApt.getClient_id().isEmpty()) {
                                result = SaveResult.SUCEEDED;
                            } else {
                                result = SaveResult.FAILED;
                            }

                            dirty = false;
                        } else {
                            result = aptAdminNotes.save();
                        }

                        switch (result) {
                            case SUCCEDED_NEW_INSTANCE:
                            case SUCEEDED:
                                notifyEditorUpdateListener(aptAdminNotes, NotifyType.UPDATE);
                                break;

                            case FAILED:
                                return IEditor.EditorSaveResult.ERROR;

                            // A duplicate error is treated like HAS_CHANGED by falling through
                            // into its case.
                            case DUPLICATE_ERROR:
                                result = SaveResult.HAS_CHANGED;
                            case HAS_CHANGED:

                                // Merges the stored values into the controls without reloading,
                                // then the loop calls save again on the same admin record without
                                // running prepareSave again.
                                refreshAndShowConflicts(false);

                                if (clashFound == false) {
                                    saveAttempts += 1;

                                    // Each clash-free retry adds one, so the fifth HAS_CHANGED in
                                    // one call gives up with ERROR.
                                    if (saveAttempts > 4) {
                                        // prevent repeating same save attempt over and over
                                        StatusBar.setText("Patient Complaint save Failed !");
                                        return IEditor.EditorSaveResult.ERROR;
                                    }

                                    removeMarkup = false;
                                    isDirty();
                                    removeMarkup = true;
                                }
                        }
                    }

                    // After a clash-free save, the on-screen text becomes the new baseline for
                    // later isDirty checks.
                    if (clashFound == false) {
                        dbPrime = primary.getText();
                    }
                }
                finally {
                    busyLock.release();
                }
            }
        } else {
            clashFound = true;
            dirty = null;
        }

        blockBackgroundRefresh = false;

        if (clashFound) {
            StatusBar.setText("Patient Complaint save Clash !");
            DialogWrapper.showWarningDialog(getView().getScene().getWindow(), "Review & Edit and then Save again.",
                    User.getFormalName(aptAdminNotes.getFuser()) + " has saved changes !", "Patient Complaint save Clash !");
            return IEditor.EditorSaveResult.ERROR;
        }

        if ( dirty) {
            StatusBar.setText("Complaint successfully saved.");
        }

        return IEditor.EditorSaveResult.SAVED;
    }

    @Override
    public void hideOkCancel() {
        cancelApt.setVisible(false);
    }

    @FXML
    @Override
    protected void handleCancelAction() {
        // Only a YES answer cancels the appointment; a failed cancel just reports this on the
        // status bar.
        Action response = DialogWrapper.showConfirmDialog(getView().getScene().getWindow()
                , null, "Are you sure you want to CANCEL this appointment ?"
                , "Cancel Appointment", DialogWrapper.YES_NO);

        if (response == DialogAction.YES) {

            try {
                theApt.cancel();
                StatusBar.setText("Appointment has been Cancelled.");

                notifyCloseEditorListener();
            } catch (Exception e) {
                StatusBar.setText("Appointment clearing Failed ! ");
            }
        }
    }

    /**
     * With refresh true the admin record is reloaded first, and a failed reload disables editing
     * and stops here. Then the stored complaint, authorisation, scheme and medical-aid number are
     * passed through refreshTextControl together with the name of the last user who saved, and its
     * returns become the new baselines.
     */
    protected void refreshAndShowConflicts(boolean refresh) {

        if (refresh) {

            if (aptAdminNotes == null || aptAdminNotes.refresh() == false) {
                Notifier.INSTANCE.notifyError("Complaint Editor", "The Appointment has been cleared / deleted !?");
                setEditable(false);
                return;
            } else {
                if (this.getView().getScene() != null ) {
                    StatusBar.setText("Patient Complaint Refreshed.");
                }
            }
        }

        // Reset before the comparisons below; the save loop reads it afterwards to decide whether
        // to retry.
        clashFound = false;

        String savedBy = User.getFormalName(aptAdminNotes.getFuser());

        // Joins the secondary complaint after a newline, reversing the split done in prepareSave.
        if (aptAdminNotes.getComplaintSec() != null && aptAdminNotes.getComplaintSec().isBlank() == false) {
            dbPrime = refreshTextControl(primary,dbPrime, aptAdminNotes.getComplaintPrime()
                    + "\n" + aptAdminNotes.getComplaintSec(), savedBy);
        } else {
            dbPrime = refreshTextControl(primary,dbPrime, aptAdminNotes.getComplaintPrime(), savedBy);
        }

        dbAuthorisation = refreshTextControl(authorisation, dbAuthorisation, aptAdminNotes.getAuthorisationNo(),savedBy);

        String dbSchemeAndPlan = (dbPtScheme != null) ? dbPtScheme.getSchemeAndPlanName() : "";

        String refreshSchemeAndPlan = "";
        String refreshMedNo = "";
        PatientScheme refreshDbScheme = null;
        Patient ptInfo = theApt.getPatientInfo();
        if ( ptInfo != null ) {

            dbDependantNo = Objects.toString(ptInfo.getDependantNo(), "");
            dbMainMember = Objects.toString(ptInfo.getMainMember(), "");

            // The medical-aid number is only taken when the patient has a scheme; otherwise the
            // refreshed number is "".
            refreshDbScheme = ptInfo.getMedicalScheme();
            if (refreshDbScheme != null) {
                refreshSchemeAndPlan = refreshDbScheme.getSchemeAndPlanName();
                refreshMedNo = ptInfo.getMedNo();
            }
        }

            dbMedAidNo = refreshTextControl(medAidNo,dbMedAidNo, refreshMedNo, savedBy);

        // The return value is ignored because dbPtScheme is replaced just below.
        refreshTextControl(medScheme,dbSchemeAndPlan, refreshSchemeAndPlan, savedBy);
        // The remark and authorisation style are recomputed only when no popup pick is pending, so
        // a pending selection stays on screen.
        if (newScheme == null) {
            setMedSchemeField(refreshDbScheme);
        }

        dbPtScheme = refreshDbScheme;
    }

    @Override
    public String getTitle() {
        return "Complaint/Reminder";
    }

    @Override
    public Node getView() {
       return rootNode;
    }

    @Override
    protected void doDispose() {
        super.doDispose();

        if (tt != null) tt.stop();

        // A non-null dirty flag means a check ran since loading, so any changes not saved on the
        // appointment are rolled back.
        if (dirty != null) {
            theApt.rollbackChanges();
        }

        aptAdminNotes = null;
        dbPtScheme = null;
        newScheme = null;
        theApt = null;

        tt = null;
    }

    /**
     * On the first focus gain this loads the wizard and popup once, then places the popup on each
     * focus gain. It also hands the wizard the pending or stored scheme and member values.
     */
    private class MedicalAidPopUp implements ChangeListener<Boolean> {

        private MedicalAidWizard medViewCtrl;
        private DragableTitledPanePopup popup ;


        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean wasFocused, Boolean isFocused) {
            if (isFocused) {
                if (medViewCtrl == null) {
                    medViewCtrl = FxmlBase.loadController(MedicalAidWizard.class);
                    popup = new DragableTitledPanePopup(medViewCtrl.getTitle(), medViewCtrl.getView());
                    // Hiding the popup moves focus to the medical-aid number, so the scheme field
                    // loses focus and the next click reopens the popup.
                    popup.setOnHidden(event -> {
                        medAidNo.requestFocus();
                    });
                    popup.disableDragable();

                    // A selection records the scheme and member values as pending, updates the
                    // field and remark, and closes the popup.
                    medViewCtrl.addSelectionListener(newSelection -> {
                        newScheme = newSelection;
                        setMedSchemeField(newSelection);
                        if (medViewCtrl.isDependent()) {
                            newDependantNo = medViewCtrl.getDependantNo();
                            newMainMember = medViewCtrl.getMainMember();
                        } else {
                            newDependantNo = "";
                            newMainMember = "";
                        }

                        popup.hide();
                    });
                }

                if (medViewCtrl != null) {

                    Scene scene = rootNode.getScene();
                    Window win = scene.getWindow();
                    Point2D nodeCoord = medScheme.localToScene(0.0, 0.0);

                    // Screen position is the window origin plus the scene's offset in it plus the
                    // field's position in the scene, rounded to whole pixels.
                    double popX = Math.round(win.getX() + scene.getX() + nodeCoord.getX());
                    double popY = Math.round(win.getY() + scene.getY() + nodeCoord.getY() - 232);

                    popup.show(medScheme, popX, popY);

                    // A separate Patient object carries the pending values, falling back to the
                    // stored ones, into the wizard; the appointment's patient is left untouched.
                    Patient dummyPt = CayenneUtils.newObject(Patient.class);
                    dummyPt.writePropertyDirectly( "medicalScheme", (newScheme != null) ? newScheme : dbPtScheme);
                    dummyPt.writePropertyDirectly("dependantNo", (newDependantNo != null) ? newDependantNo : dbDependantNo);
                    dummyPt.writePropertyDirectly("mainMember", (newMainMember != null) ? newMainMember : dbMainMember);

                    medViewCtrl.setData(dummyPt);
                }
            }
        }
    }
}
