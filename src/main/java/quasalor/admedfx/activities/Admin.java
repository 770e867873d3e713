/*
 * Hosts the admin notes editor for one appointment: three spell-checked text areas (primary
 * complaint, management and summary) plus a nested diagnosis editor. setData loads the
 * appointment's admin record into the areas and keeps a baseline copy of each text. isDirty
 * compares the areas against those baselines, and save writes the changes back to the record. When
 * the store reports a concurrent change, save re-runs refreshAndShowConflicts, which merges or
 * flags clashes and retries a bounded number of times. F3 in an editable area opens a phrase
 * library popup whose entries are stored per field id and language.
 */
package quasalor.admedfx.activities;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventTarget;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import quasalor.admedfx.spelling.SpellCheckedStyledTextArea;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.AppointmentAdmin;
import quasalor.admedfx.tables.Language;
import quasalor.admedfx.tables.SaveResult;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.User;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.DragableTitledPanePopup;
import quasalor.javafx.GlowHandler;
import quasalor.javafx.IconManager;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.ClashAwareEditor;
import quasalor.javafx.editors.NotifyType;

import others.hansolo.enzo.Notifier;
import others.ngopal.control.PhraseBuilder;

/**
 * FXML Controller class
 */
public class Admin extends ClashAwareEditor<Appointment> {

    @FXML
    Pane rootNode;
    @FXML
    TitledPane primTP, diagTP, manTP, sumTP;
    @FXML
    SpellCheckedStyledTextArea primary, management, summary;
    @FXML
    DiagnosisEditor diagEditorController;

    /**
     * Baselines: the text each area held when last loaded, refreshed or saved; isDirty and
     * prepareSave compare the live text against them.
     */
    private String dbPrime, dbManage, dbSummary;
    /**
     * Re-entrancy guard shared by the two summary listeners, so a change pushed from the model to
     * the area (or back) is not echoed to its source again.
     */
    private final AtomicBoolean summaryUpdating = new AtomicBoolean();
    private ChangeListener<String> updateModelSummary, updateGuiSummary;
    protected AppointmentAdmin aptAdminNotes;
    protected Appointment theApt;
    private PhraseBuilder quickValueEntry;
    private DragableTitledPanePopup quickValuePopup;
    private SpellCheckedStyledTextArea currentField;
    private Language valueLanguage;
    /**
     * Normally true; save clears it briefly so isDirty recomputes the text state without the
     * diagnosis check, and prepareSave keeps clash highlighting while it is false.
     */
    protected boolean removeMarkup = true;
    /**
     * Counts HAS_CHANGED results within one save call; reset at the start of each save loop.
     */
    protected int saveAttempts;

    /**
     * Initializes the controller class.
     */
    @FXML
    protected void initialize() {
        primary.editableProperty().bind(editableProperty());
        management.editableProperty().bind(editableProperty());
        summary.editableProperty().bind(editableProperty());
        // Area-to-model direction: the summary text reaches the record only when busyLock can be
        // taken at once; otherwise this change is not copied, and prepareSave still writes the
        // area text at save time.
        updateModelSummary = (ov, oldTxt, newTxt) -> {
            if (summaryUpdating.compareAndSet(false, true)) {
                if (busyLock.tryAcquire()) {
                    aptAdminNotes.summaryProperty().set(newTxt);
                    busyLock.release();
                }
                summaryUpdating.set(false);
            }
        };
        // Model-to-area direction, attached to the record's summary property in setData and
        // switchData.
        updateGuiSummary = (ov, oldTxt, newTxt) -> {
            if (summaryUpdating.compareAndSet(false, true)) {
                summary.setText(newTxt);
                summaryUpdating.set(false);
            }
        };

        // A filter on the root sees F3 before the focused text area does, and consuming it keeps
        // the key from reaching the area; read-only editors and other targets are ignored.
        rootNode.addEventFilter(KeyEvent.KEY_PRESSED, (KeyEvent KV) -> {
            if (isEditable() && KV.getTarget() instanceof SpellCheckedStyledTextArea) {
                switch (KV.getCode()) {
                    case F3: //  insert a block of frequently used text
                        quickFieldValues(KV.getTarget());
                        KV.consume();
                        break;
                }
            }
        });

        // Hidden and unmanaged until showDiagnosis, so the pane takes no layout space.
        diagTP.setVisible(false);
        diagTP.setManaged(false);
        
        configureRefreshIcon();
    }

    /**
     * A new label is built for each call because a JavaFX node can have only one parent, and the
     * three areas each need their own.
     */
    private Label getTextAreaPlaceholder() {
        Label placeholderTip = new Label(" F3 for Phrasebuilder ");
        placeholderTip.getStyleClass().add("label-italic-grey");
        return placeholderTip;
    }
    
    /**
     * Puts a clickable refresh icon in the primary pane header, to the right of its title. The
     * auto-refresh toggle is shown only while messaging is active, and its initial state comes
     * from settings.
     */
    private void configureRefreshIcon() {
        ImageView refresh = IconManager.getIconFor(IconManager.IconType.REFRESH);
        refresh.setOnMouseClicked(this::refreshMouseHandler);
        GlowHandler glowHandler = new GlowHandler();
        refresh.setOnMouseEntered(glowHandler);
        refresh.setOnMousePressed(glowHandler);
        refresh.setOnMouseExited(glowHandler);
        
        primTP.setContentDisplay(ContentDisplay.RIGHT);
        primTP.setGraphicTextGap(12);
        primTP.setGraphic(refresh);
        
        // Deferred to a later pulse on the FX thread.
        Platform.runLater(() -> Tooltip.install(refresh, new Tooltip("Refresh")));
        
        autoRefresh.setVisible(VisionsMap.isMessagingActive());
        autoRefresh.setSelected(Settings.getValue(Settings.BooleanValue.AUTO_REFRESH));
        autoRefresh.setGraphic(IconManager.getIconFor(IconManager.IconType.REFRESH));
        autoRefresh.setContentDisplay(ContentDisplay.RIGHT);
    }
    
    /**
     * Does nothing before any record is loaded; the event is consumed either way so it does not
     * bubble to the titled pane header beneath.
     */
    private void refreshMouseHandler(MouseEvent ME) {
        if (ME.getEventType() == MouseEvent.MOUSE_CLICKED) {
            if (aptAdminNotes == null) return;
            
            refreshAndShowConflicts(true);
        }
        ME.consume();
    }

    @Override
    protected void handleRefreshAction() {
        if (theApt != null) {
            refreshAndShowConflicts(true);
        }
    }

    public void showDiagnosis() {
        diagTP.setVisible(true);
        diagTP.setManaged(true);
    }

    /**
     * If an appointment is already shown and its record cannot be refreshed, the call returns and
     * the old data stays. Otherwise the summary listener moves to the new record and all three
     * baselines come from setTextControl. A non-blank secondary complaint is joined to the primary
     * with a newline, for example "cough" and "fever" become "cough\nfever"; prepareSave splits it
     * again. dirty is reset to null so the next isDirty starts over.
     */
    @Override
    public void setData(Appointment app) {
        if (theApt != null && !aptAdminNotes.refresh()) {
            return;
        }
        if (aptAdminNotes != null) aptAdminNotes.summaryProperty().removeListener(updateGuiSummary);
        aptAdminNotes = app.getAdmin();
        aptAdminNotes.summaryProperty().addListener(updateGuiSummary);
        registerMessageListener(aptAdminNotes);
        if (aptAdminNotes.getComplaintSec() != null
                && !aptAdminNotes.getComplaintSec().isBlank()) {
            dbPrime = setTextControl(primary, aptAdminNotes.getComplaintPrime()
                    + "\n" + aptAdminNotes.getComplaintSec());
        } else {
            dbPrime = setTextControl(primary, aptAdminNotes.getComplaintPrime());
        }
        dbManage = setTextControl(management, aptAdminNotes.getManagement());
        dbSummary = setTextControl(summary, aptAdminNotes.getSummary());
        summary.addTextChangeListener(updateModelSummary);
        // Editability depends on the appointment date; the F3 hint placeholders are added only
        // when editing is possible.
        setEditable(Settings.isEditable(app.getAppointmentDate()));
        if (isEditable()) {
            primary.setPlaceholder(getTextAreaPlaceholder(), Pos.BOTTOM_LEFT);
            management.setPlaceholder(getTextAreaPlaceholder(), Pos.BOTTOM_RIGHT);
            summary.setPlaceholder(getTextAreaPlaceholder(), Pos.BOTTOM_RIGHT);
        }
        String langStr = app.getLanguage();
        // A missing or blank language falls back to English for the phrase library.
        if (langStr == null || langStr.isBlank()) {
            langStr = "English";
        }
        valueLanguage = new Language(langStr);
        
        diagEditorController.setData(app);
        
        theApt = app;
        dirty = null;
    }

    /**
     * Only rebinds the summary listener and the message listener, and passes the appointment to
     * the diagnosis editor; the text areas and baselines are left as they are.
     */
    @Override
    public void switchData(Appointment app) {
        aptAdminNotes.summaryProperty().removeListener(updateGuiSummary);
        aptAdminNotes = app.getAdmin();
        aptAdminNotes.summaryProperty().addListener(updateGuiSummary);
        registerMessageListener(aptAdminNotes);
        
        diagEditorController.switchData(app);

        theApt = app;
    }

    @Override
    public String getTitle() {
        return "Admin";
    }

    @Override
    public Node getView() {
        return rootNode;
    }

    /**
     * dirty is tri-state: null means not yet computed, and once TRUE it stays TRUE until setData
     * or a clash in save resets it to null. An unprocessed clash always counts as dirty.
     * blockBackgroundRefresh is set while comparing and then mirrors the result, so background
     * refreshes are held off while there are unsaved edits. Without a loaded record or summary
     * baseline the result is false.
     */
    @Override
    public boolean isDirty() {
        if (aptAdminNotes != null && dbSummary != null) {
            if (hasUnprocessedClash()) {
                dirty = Boolean.TRUE;
                return true;
            }
            blockBackgroundRefresh = true;
            if (dirty == null) {
                dirty = Boolean.FALSE;
            }
            if (primary.getText().compareTo(dbPrime) != 0) {
                dirty = Boolean.TRUE;
            }
            if (management.getText().compareTo(dbManage) != 0) {
                dirty = Boolean.TRUE;
            }
            if (summary.getText().compareTo(dbSummary) != 0) {
                dirty = Boolean.TRUE;
            }
            blockBackgroundRefresh = dirty;
            // The diagnosis check is skipped while save recomputes the state with removeMarkup
            // false.
            if (removeMarkup && diagEditorController.isDirty()) {
                return true;
            }
        } else {
            return false;
        }
        return dirty;
    }

    /**
     * Copies only the areas that differ from their baselines into the record, trimmed. A primary
     * text longer than the record's limit is split at the last newline at or before the limit.
     * Example with limit 10: "abc\ndefghijklm" gives primary "abc" and secondary "defghijklm",
     * while "abcdefghijkl" has no newline and gives "abcdefghij" and "kl".
     */
    private void prepareSave() {
        if (primary.getText().compareTo(dbPrime) != 0) {
            String newSecondary = "";
            String newPrimary = primary.getText().trim();
            int primaryMaxLen = aptAdminNotes.getPrimaryMaxLength();
            if (newPrimary.length() > primaryMaxLen) {
                int primaryEndPos = newPrimary.lastIndexOf("\n", primaryMaxLen);
                if (primaryEndPos < 0) {
                    // no line break to split at: cut at the maximum length
                    newSecondary = newPrimary.substring(primaryMaxLen);
                    newPrimary = newPrimary.substring(0, primaryMaxLen);
                } else {
                    newSecondary = newPrimary.substring(primaryEndPos + 1);
                    newPrimary = newPrimary.substring(0, primaryEndPos);
                }
            }
            aptAdminNotes.setComplaintPrime(newPrimary);
            aptAdminNotes.setComplaintSec(newSecondary);
        }
        if (management.getText().compareTo(dbManage) != 0) {
            aptAdminNotes.setManagement(management.getText().trim());
        }
        if (summary.getText().compareTo(dbSummary) != 0) {
            aptAdminNotes.setSummary(summary.getText().trim());
        }
        // Clash markup is cleared only once no clash remains: the focus listeners and all three
        // highlight classes in the normal case, just "not-saved" during a retry.
        if (showClash != null && !hasUnprocessedClash()) {
            if (removeMarkup) {
                primary.focusedProperty().removeListener(showClash);
                management.focusedProperty().removeListener(showClash);
                summary.focusedProperty().removeListener(showClash);
                primary.getStyleClass().removeAll("changed", "check", "not-saved");
                management.getStyleClass().removeAll("changed", "check", "not-saved");
                summary.getStyleClass().removeAll("changed", "check", "not-saved");
            } else {
                primary.getStyleClass().removeAll("not-saved");
                management.getStyleClass().removeAll("not-saved");
                summary.getStyleClass().removeAll("not-saved");
            }
        }
    }

    /**
     * Flow: skip if read-only or clean, then prepareSave, then loop on the record save. A "no
     * matching row" failure makes the editor read-only and reports an error; any other exception
     * is rethrown. After a successful text save the baselines take the area texts. The diagnosis
     * editor saves in every non-clash case, and only its SAVED result notifies listeners.
     */
    @Override
    public EditorSaveResult save() {
        if (!isEditable()) {
            return EditorSaveResult.NOT_SAVED;
        }
        EditorSaveResult diagSaveResult = EditorSaveResult.NOT_SAVED;
        if (!hasUnprocessedClash()) {
            // When dirty is null it is computed here; if dirty is already set, that value is used
            // as it is.
            if (dirty == null && !isDirty()) {
                return EditorSaveResult.NOT_SAVED;
            }
            if (dirty) {
                try {
                    prepareSave();
                } catch (Exception EX) {
                    if (EX.getMessage() != null && EX.getMessage().contains("no matching row")) {// appointment deleted by another user
                        String msg = "Appointment possibly deleted by another user !?";
                        Notifier.INSTANCE.notifyError("Appointment Error", msg);
                        StatusBar.setText(msg);
                        setEditable(false);
                        return EditorSaveResult.ERROR;
                    }
                    throw EX;
                }
                saveAttempts = 0;
                clashFound = false;
                SaveResult result = SaveResult.HAS_CHANGED;
                // HAS_CHANGED means the stored record changed underneath. The loop reloads it
                // without a refresh and compares. A clash ends the loop. Otherwise the dirty state
                // is recomputed and the save is tried again. Any other result also ends the loop.
                while (!clashFound && result == SaveResult.HAS_CHANGED) {
                    result = aptAdminNotes.save();
                    switch (result) {
                        case FAILED:
                            handleRefreshAction();
                            return EditorSaveResult.ERROR;
                        // Deliberate fall-through: a duplicate is handled like HAS_CHANGED, and
                        // resetting result keeps the loop going.
                        case DUPLICATE_ERROR:
                            result = SaveResult.HAS_CHANGED;
                        case HAS_CHANGED:
                            refreshAndShowConflicts(false);
                            if (clashFound) {
                                continue;
                            }
                            // The pre-increment means the fifth HAS_CHANGED in a row gives up, so
                            // at most five save calls are made.
                            if (++saveAttempts > 4) {   // Avoid infinite loops - give up at this point
                                Notifier.INSTANCE.notifyError("Save Failed !", "Patient Admin was NOT Saved !?");
                                StatusBar.setText("Patient Admin save Failed !");
                                return EditorSaveResult.ERROR;
                            }
                            // Still dirty => merge the changes and try again
                            removeMarkup = false;
                            isDirty();  // recompute the dirty state without the diagnosis check
                            removeMarkup = true;
                    }
                }
                if (!clashFound) {
                    dbPrime = primary.getText();
                    dbManage = management.getText();
                    dbSummary = summary.getText();
                }
            }
            diagSaveResult = diagEditorController.save();
            if (diagSaveResult == EditorSaveResult.SAVED) {
                notifyEditorUpdateListener(aptAdminNotes, NotifyType.UPDATE);
            }
        } else {
            // Clearing dirty makes the next isDirty recompute from scratch after the user reviews
            // the clash.
            clashFound = true;
            dirty = null;
        }
        blockBackgroundRefresh = false;
        if (clashFound) {
            StatusBar.setText("Patient Admin save Clash !");
            DialogWrapper.showWarningDialog(getView().getScene().getWindow(),
                    "Review & Edit fields highlighted in ORANGE and then Save again.",
                    User.getFormalName(aptAdminNotes.getFuser()) + " has saved changes !",
                    "Patient Admin Save Clash !");
            return EditorSaveResult.ERROR;
        }
        if (diagSaveResult == EditorSaveResult.ERROR) {
            return diagSaveResult;
        }
        if (dirty) {
            StatusBar.setText("Admin successfully saved.");
        }
        return EditorSaveResult.SAVED;
    }

    /**
     * With refresh true, the record and the diagnosis editor are reloaded from the store. A failed
     * reload means the appointment is gone: listeners get REMOVE, the editor becomes read-only,
     * and false is returned. Dialogs and status text appear only when the view is in a scene. Each
     * area is then passed to refreshTextControl with its old baseline, the stored value and the
     * name of the last saver, and the result becomes the new baseline. With refresh false, only
     * this comparison runs, against the record's current values.
     */
    protected boolean refreshAndShowConflicts(boolean refresh) {
        if (refresh) {
            if (!aptAdminNotes.refresh()) {
                if (getView().getScene() != null) {
                    DialogWrapper.showErrorDialog(getView().getScene().getWindow(), null,
                            "The Appointment has been cleared / moved !?", "Appointment Error !");
                    StatusBar.setText("Appointment cleared / moved !?");
                }
                notifyEditorUpdateListener(aptAdminNotes, NotifyType.REMOVE);
                setEditable(false);
                return false;
            } else if (getView().getScene() != null) {
                StatusBar.setText("Patient Admin Refreshed.");
            }
            diagEditorController.refresh();
        }

        // Cleared first so the save loop sees only what this pass reports.
        clashFound = false;
        String savedBy = User.getFormalName(aptAdminNotes.getFuser());
        if (aptAdminNotes.getComplaintSec() != null
                && !aptAdminNotes.getComplaintSec().isBlank()) {
            dbPrime = refreshTextControl(primary, dbPrime,
                    aptAdminNotes.getComplaintPrime() + "\n" + aptAdminNotes.getComplaintSec(),
                    savedBy);
        } else {
            dbPrime = refreshTextControl(primary, dbPrime,
                    aptAdminNotes.getComplaintPrime(), savedBy);
        }
        dbManage = refreshTextControl(management, dbManage,
                aptAdminNotes.getManagement(), savedBy);
        dbSummary = refreshTextControl(summary, dbSummary,
                aptAdminNotes.getSummary(), savedBy);
        return true;
    }

    /**
     * If the superclass refuses the change, the current editable state is pushed down instead, so
     * the diagnosis editor and the record's editing flag always match the editor. The result is
     * false if either part fails.
     */
    @Override
    public boolean setEditable(boolean tf) {
        boolean success = super.setEditable(tf);
        if (!success) {
            tf = editableProperty().get(); // fall back to the current editable state
        }
        success &= diagEditorController.setEditable(tf);
        aptAdminNotes.setEditing(tf);
        return success;
    }

    /**
     * An appointment whose client id is empty counts as cleared and is never editable; the
     * diagnosis editor and the record's editing flag are switched off as a side effect.
     */
    @Override
    public boolean isEditable() {
        if (super.isEditable()) {
            boolean cleared = theApt != null && theApt.getClient_id().isEmpty();
            if (cleared) {
                diagEditorController.setEditable(false);
                aptAdminNotes.setEditing(false);
            }
            return !cleared;
        }
        return false;
    }

    /**
     * Unsaved record changes are rolled back rather than saved. The bindings and summary listeners
     * added in initialize and setData are removed, and the nested editor is disposed and dropped.
     */
    @Override
    protected void doDispose() {
        theApt = null;
        super.doDispose();
        if (aptAdminNotes != null) {
            aptAdminNotes.summaryProperty().removeListener(updateGuiSummary);
            aptAdminNotes.setEditing(false);
            aptAdminNotes.rollbackChanges();
            aptAdminNotes = null;
        }
        primary.editableProperty().unbind();
        management.editableProperty().unbind();
        summary.editableProperty().unbind();
        summary.removeTextChangeListener(updateModelSummary);
        diagEditorController.dispose();
        diagEditorController = null;
    }

    /**
     * Configures the quickvalues popup and the list of quickvalues that is shown when the user presses F3
     */
    private void configureQuickValuesPopup() {
        quickValueEntry = new PhraseBuilder();
        quickValueEntry.getListview().setPrefHeight(200);
        quickValueEntry.getTextField().setPrefHeight(65);
        quickValueEntry.setFilterStyle(PhraseBuilder.FilterStyle.CONTAINS);
        quickValueEntry.setOptions(VisionsMap.getLanguages(),
                (ob, ov, nv) -> setQuickFieldLanguage((Language) nv));

        quickValueEntry.setOkAction((ActionEvent event) -> {
            currentField.setText(quickValueEntry.getText());
            currentField.requestFocus();
            quickValuePopup.hide();
        });
        quickValuePopup = new DragableTitledPanePopup("Phrase Library:", quickValueEntry.getView());
    }

    /**
     * Loads the phrases stored for this language and the current field's id. Each new list gets a
     * listener that writes added or removed phrases back to the store under the selected language;
     * only the first change batch of each notification is handled. While the popup is open, the
     * typed text gets a separator before the next phrase, for example "cough" becomes "cough, "
     * and "cough." becomes "cough. ".
     */
    private void setQuickFieldLanguage(Language setLanguage) {
        String text = quickValueEntry.getText().trim();
        quickValueEntry.setData(FXCollections.observableList(VisionsMap.getQuickValues(setLanguage, currentField.getId())));
        quickValueEntry.getData().addListener((ListChangeListener.Change<? extends String> changes) -> {
            if (changes.next()) {
                String fieldID = currentField.getId();
                Language lang = (Language) quickValueEntry.getSelectedOption();
                if (changes.wasRemoved()) {
                    for (String delVal : changes.getRemoved()) {
                        VisionsMap.deleteQuickValue(fieldID, delVal, lang);
                    }
                } else if (changes.wasAdded()) {
                    for (String addVal : changes.getAddedSubList()) {
                        VisionsMap.addQuickValue(fieldID, addVal, lang);
                    }
                }
            }
        });
        if (quickValuePopup != null && quickValuePopup.isShowing()) {
            if (!text.isEmpty() && !text.endsWith(",") && !text.endsWith(".")) {
                text += ",";
            }
            quickValueEntry.getTextField().setText(text + " ");
            quickValueEntry.getTextField().requestFocus();
        }
        //put cursor at end of String
        quickValueEntry.getTextField().end();
    }

    /**
     * Opens the popup to get quick values for the field
     *
     * @param source - field which is requesting quick values
     */
    protected void quickFieldValues(EventTarget source) {
        // Choosing a different language goes through the option control, whose listener from
        // configureQuickValuesPopup reloads the list. When the language already matches, no change
        // would fire, so the list is loaded directly. The field text is copied in afterwards, so
        // the separator logic never touches it on opening.
        if (source instanceof SpellCheckedStyledTextArea) {
            currentField = (SpellCheckedStyledTextArea) source;

            if (quickValuePopup == null) {
                configureQuickValuesPopup();
            }
            if (!valueLanguage.equals(quickValueEntry.getSelectedOption())) {
                quickValueEntry.setSelectedOption(valueLanguage);
            } else {
                setQuickFieldLanguage(valueLanguage);
            }
            quickValueEntry.getTextField().setText(currentField.getText());
            quickValuePopup.show(getView().getScene().getWindow());
            quickValueEntry.getTextField().requestFocus();
        }
    }
}
