/*
 * Binds the text controls and check boxes inside an FXML-built pane to the result map of an
 * Activity, keyed by each control's fx:id, and tracks edits against what was last loaded.
 * initialize walks the scene graph into the fields and chkBoxFields maps. setData fills the
 * controls and records the shown values in archive as the baseline. isDirty and prepareSave
 * compare the controls with the stored results, and save writes them through the Activity. After a
 * failed save or a refresh, the markup methods compare three values per field (archive, the
 * freshly stored value, the current content) and style clashes, outside changes and unsaved edits.
 * copyData offers another activity's values in empty fields as prompt text, which the focus and
 * text listeners let the user accept or drop.
 */
package quasalor.admedfx.activities;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Pane;

import quasalor.admedfx.tables.Activity;
import quasalor.admedfx.tables.ActivityResult;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.User;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.MessageAwareEditor;
import quasalor.javafx.editors.NotifyType;

/**
 * Base {@link IEditor} for the results of an {@link Activity}.
 * <p>
 * Subclasses build their view in FXML. Every {@link TextInputControl} and {@link CheckBox} below
 * {@link #rootNode} that has an fx:id is bound to the activity result with the same name.
 */
public abstract class ActivityResultEditor extends MessageAwareEditor<Activity> implements Initializable {

    /**
     * Injected by the FXML loader before initialize runs; processPane searches it, and getView
     * returns it or its parent.
     */
    @FXML
    protected Pane rootNode;

    /**
     * Check boxes by fx:id; a HashMap, so the order in which boxes are visited is unspecified.
     */
    protected Map<String, CheckBox> chkBoxFields;
    /**
     * LinkedHashMap keeps scene-graph discovery order, so dirty checks and clash markup visit text
     * fields in that order; markupTextClashes returns the last clashing field in it.
     */
    protected Map<String, TextInputControl> fields;
    /**
     * Field name to value as shown after the last load or clash merge; the baseline for clash
     * detection. Check box entries hold "true" or "false" from Boolean.toString, which
     * convert2Boolean reads back through the first character 't'.
     */
    protected Map<String, String> archive;

    /**
     * Kept as one instance so populateFields and doDispose can remove it by identity; the lambda
     * passes the old and then the new focus value.
     */
    private final ChangeListener<Boolean> focusListener = (ov, focusLost, focusGained) ->
            focusChanged(ov, focusLost, focusGained);

    /**
     * One shared instance for the same reason: removeListener needs the identical object that was
     * added.
     */
    private final InvalidationListener textListener = this::textChanged;
    /**
     * Created lazily by markupTextClashes; while it is null, populateFields and prepareSave skip
     * the clash-style cleanup, since no markup can exist yet.
     */
    private ChangeListener<Boolean> showTip;
    /**
     * True while a copyData result is being applied on the FX thread; the copy task's worker
     * thread spins until it is false, so a second copy waits for the first to finish.
     */
    private boolean processing = false;
    /**
     * The activity being edited; null before the first setData and after doDispose, which makes
     * isDirty return false and handleRefreshAction return early.
     */
    protected Activity activityData;

    // constant styles
    public static final String NOT_SAVED = "not-saved";
    /**
     * UNCONFIRMED marks a value offered but not accepted (a copied value or a clash); READ_ONLY is
     * added while the editor is not editable; DB_CHANGED marks a value replaced by a newer stored
     * one; TO_CHECK marks a clash with the user's own edit.
     */
    public static final String UNCONFIRMED = "unconfirmed";
    public static final String READ_ONLY = "read-only";
    public static final String DB_CHANGED = "changed";
    public static final String TO_CHECK = "check";

    /**
     * It is in this method that all the GUI fx:control items get mapped into maps that can then be indexed by field name
     */
    @Override
    public final void initialize(URL location, ResourceBundle resources) {
        // Maps must exist before processPane fills them; initialize is called by the FXML loader
        // after rootNode is injected.
        fields = new LinkedHashMap<>();
        chkBoxFields = new HashMap<>();
        archive = new HashMap<>();
        processPane(rootNode);
        // Runs only when the editable value changes, so controls keep their FXML state until the
        // first change; save and setData rely on it through setEditable.
        editableProperty().addListener( (ob, ov, nv) -> {
            // Check boxes have no editable flag, so they are disabled instead.
            chkBoxFields.values().forEach(fld -> fld.setDisable(!nv));
            fields.values().forEach(fld -> {
            // Removing first keeps the style class present at most once however often the value
            // toggles.
            fld.getStyleClass().remove(READ_ONLY);
            if(!nv) {
                fld.getStyleClass().add(READ_ONLY);
            }
            fld.setEditable(nv);
            });
        });

        // Subclass hook, called once the field maps are complete.
        initialize();
    }

    /**
     * Recursively find all data entry controls by walking the AppointmentResult Scene Graph
     *
     * @param container The root container which will be searched recursively for collecting all TextInputControl entry controls
     */
    private void processPane(Parent container) {
        // Depth-first walk; text inputs and check boxes are treated as leaves and their own
        // children are not searched.
        for (Node nd : container.getChildrenUnmodifiable()) {
            if (nd instanceof TextInputControl) {
                // Controls without an fx:id land under a null key, and a later control with the
                // same id replaces an earlier one.
                fields.put(nd.getId(), (TextInputControl)nd);
                continue;
            }
            if (nd instanceof CheckBox) {
                chkBoxFields.put(nd.getId(), (CheckBox)nd);
                continue;
            }
            
            if (nd instanceof TabPane) {
                TabPane tp = (TabPane)nd;
                // Tab contents are reached through getTabs rather than the child list, so the
                // content of every tab is searched.
                for (Tab t : tp.getTabs()) {
                    if (t.getContent() instanceof Parent) 
                        processPane((Parent) t.getContent());
                }
                continue;
            }
            
            if (nd instanceof Parent)
                processPane((Parent)nd);
        }
        // Drops the null-key entries collected from controls without an fx:id; it runs at the end
        // of each recursive call, which is harmless.
        chkBoxFields.remove(null);
        fields.remove(null);
    }
    
    /**
     * No-op hook for subclasses, called at the end of initialize.
     */
    protected void initialize() {    }

    /**
     * Same as the two-argument form with no callback.
     */
    protected void copyData(Activity fromExam) {
        copyData(fromExam, null);
    }
    /**
     * Loads another activity's results on a worker thread, then on the FX thread offers them in
     * copy mode: only fields whose own stored value is blank and whose text is empty receive a
     * prompt. onSucceeded, if given, receives the text field map afterwards.
     */
    protected void copyData(Activity fromActivity, Consumer<Map<String, TextInputControl>> onSucceeded) {
        StatusBar.startProgress();
        StatusBar.setText("Loading values:");
        if(fromActivity != null) {
             Task task = new Task<Void>() {
                @Override
                protected Void call() {
                    // The result is discarded; the call runs on the worker thread so whatever work
                    // getResults does happens off the FX thread, and succeeded reads it again.
                    fromActivity.getResults();
                    // Waits until setData has set activityData, which populateFields reads in copy
                    // mode, and until no earlier copy is still being applied.
                    while (activityData == null || processing) { Thread.yield(); }
                    return null;
                }

                @Override
                protected void succeeded() {
                    // Cleared by finish, so the flag covers the whole populate and callback step.
                    processing = true;
                    // true selects copy mode in both populate methods: the source map supplies
                    // values while activityData's own results decide which fields are skipped.
                    populateFields(fromActivity.getResults(), true);
                    populateCheckBoxes(fromActivity.getResults(), true);
                    if (onSucceeded != null)
                        onSucceeded.accept(fields);
                    // For example an exam type plus a non-null appointment date gives "Values
                    // loaded from <type> <date>".
                    String actTypeAndDate = fromActivity.getExamType();
                    if (fromActivity.getAppointmentDate() != null) {
                        actTypeAndDate += " " + fromActivity.getAppointmentDate();
                    }
                    finish("Values loaded from " + actTypeAndDate);
                }

                @Override
                protected void failed() { finish(getException().getMessage());  }

                private void finish(String message) {
                    StatusBar.setText(message);
                    StatusBar.stopProgress();
                    processing = false;
                }

            };
            // Each call starts its own thread, so overlapping copies serialise only through the
            // processing flag.
            new Thread(task, "ActivityResultEditor.copyData").start();
        }
    
    }

    /**
     * Set Data Content for this Editor. NOT NULL
     *
     * @param activity the activity whose results are shown
     */
    @Override
    public void setData(Activity activity) {
        // A null activity is rejected before any state is touched.
        if (activity == null)
            throw new NullPointerException("Parameter Activity may NOT be null !");
        // Runs even when the same activity is passed again, as save does after a successful write.
        if (activityData != null)
            activityData.rollbackChanges();

        // Editable is recomputed only for a different activity: new activities are editable,
        // others as Settings decides for the appointment date.
        if (activity != activityData) {
            setEditable(activity.isNew() || Settings.isEditable(activity.getAppointmentDate()));
            activityData = activity;
        }
        
        // isDirty keeps a TRUE once set, so resetting to null is what lets the next check start
        // clean.
        dirty = null;
        // Cleared here and refilled by the populate calls with the values actually shown.
        archive.clear();
        // Populate the check boxes and text fields
        populateCheckBoxes(activity.getResults(), false);
        populateFields(activity.getResults(), false);
        // registerMessageListener is inherited; it receives the activity now being edited.
        registerMessageListener(activity);
        StatusBar.setText(activity.getExamType() + " Loaded.");
           
        StatusBar.stopProgress();
    }

    /**
     * Load mode (copyData false) writes stored values into unbound fields and records them in
     * archive. Copy mode offers results' values as prompt text in empty fields whose own stored
     * value is blank.
     */
    private void populateFields(Map<String, ActivityResult> results, boolean copyData) {
        String setValue;
        ActivityResult actRes;
        String newValue;

        int len = 0;
        for (Entry<String, TextInputControl> aFld : fields.entrySet()) {
            // Copy mode looks at the stored value of the activity being edited, not the field
            // text, to decide whether to leave the field alone.
            if (copyData) {
                actRes = activityData.getResults().get(aFld.getKey());
                if (actRes != null) {
                    setValue = actRes.getValue();
                    if (setValue != null && !setValue.isBlank())
                        continue;   // already has a new value, don't copy stuff.
                }
            }
            // results is the source map: the copied activity's in copy mode, the loaded activity's
            // otherwise.
            actRes = results.get(aFld.getKey());
            TextInputControl txtInputFld = aFld.getValue();
            // Both prompt listeners are removed first so a later add cannot register them twice;
            // in load mode they are not added back.
            txtInputFld.focusedProperty().removeListener(focusListener);
            txtInputFld.textProperty().removeListener(textListener);
            
            // Clash markup is cleared only on a real load, and only once markupTextClashes has
            // created showTip.
            if (!copyData && showTip != null) {
                txtInputFld.focusedProperty().removeListener(showTip);
                txtInputFld.getStyleClass().removeAll(new String[]{DB_CHANGED, TO_CHECK, NOT_SAVED});
                txtInputFld.setUserData(null);
            }
            
            // Any pending prompt is dropped; if focus had already copied it into the text without
            // it being accepted, the text goes too. For example prompt "12" and text "12" leave an
            // empty field.
            String promptText = txtInputFld.getPromptText();
            if (promptText != null) {
                if (promptText.equals(txtInputFld.getText()))
                    txtInputFld.clear();
                txtInputFld.getStyleClass().removeAll(new String[]{UNCONFIRMED, TO_CHECK});
                txtInputFld.setPromptText(null);
            }
            
            // No stored result: load mode empties unbound fields, while copy mode leaves the field
            // as it is.
            if (actRes == null) {
                if (!copyData && !txtInputFld.textProperty().isBound()) {
                    txtInputFld.clear();
                }
                continue;
            }
            newValue = actRes.getValue();
            // A null stored value leaves the field's text as it is and adds no archive entry.
            if (newValue == null)
                continue;

            // len is the index of the last character, so one trailing '0' is dropped only from
            // decimal numbers of five characters or more: "37.50" shows as "37.5", while "3.50"
            // keeps its zero.
            len = newValue.length() - 1;
            // Only one zero goes per load, so "120.00" shows as "120.0"; "1000" is untouched
            // because the pattern requires a dot.
            if (len > 3 && newValue.matches("-?\\d*\\.\\d+") && (newValue.charAt(len) == '0'))
                    newValue = newValue.substring(0, len);

            // A copied value becomes a prompt, not text, so isDirty and prepareSave ignore it
            // until focusChanged accepts it.
            if (copyData) {
                if (txtInputFld.getText().isEmpty() && !newValue.isBlank()) {
                    txtInputFld.focusedProperty().addListener(focusListener);
                    txtInputFld.textProperty().addListener(textListener);
                    txtInputFld.getStyleClass().add(UNCONFIRMED);
                    txtInputFld.setPromptText(newValue);
                    // A field that already has focus gets no focus-change event, so the value is
                    // filled in at once.
                    if (txtInputFld.isFocused()) {
                        txtInputFld.setText(newValue);
                    }
                }
            } else {
                // Bound fields are neither set nor archived.
                if (!txtInputFld.textProperty().isBound()) {
                    txtInputFld.setText(newValue);
                    // Archives the text as the control holds it after setText, which
                    // markupTextClashes later compares with the normalised stored value.
                    archive.put(aFld.getKey(), txtInputFld.getText());
                }
            }
        }
    }
    
    /**
     * Check box counterpart of populateFields, with the same two modes; an indeterminate box
     * stands for an unaccepted value.
     */
    private void populateCheckBoxes(Map<String, ActivityResult> results, boolean copyData) {
        String setValue;
        ActivityResult actRes;
        Boolean newValue;

        for (Entry<String, CheckBox> aFld : chkBoxFields.entrySet()) {
            if (copyData) {
                actRes = activityData.getResults().get(aFld.getKey());
                if (actRes != null) {
                    setValue = actRes.getValue();
                    if (setValue != null && !setValue.isBlank())
                        continue;   // already has a new value, don't copy stuff.
                }
            }
            actRes = results.get(aFld.getKey());
            CheckBox chkBoxFld = aFld.getValue();
            if (!copyData && showTip != null) {
                chkBoxFld.getStyleClass().removeAll(new String[]{DB_CHANGED, TO_CHECK, NOT_SAVED});
                chkBoxFld.setUserData(null);
                chkBoxFld.setTooltip(null);
            }
            // A pending copied or clash value is dropped before the box is reloaded.
            if (chkBoxFld.isIndeterminate()) {
                chkBoxFld.getStyleClass().removeAll(new String[]{UNCONFIRMED, TO_CHECK});
                chkBoxFld.setIndeterminate(false);
            }
            if (actRes == null) {
                if (!copyData && !chkBoxFld.selectedProperty().isBound()) {
                    chkBoxFld.setSelected(false);
                }
                continue;
            }
            // Stored text becomes a Boolean through convert2Boolean, so "Y", "1" or "true" select
            // the box.
            newValue = convert2Boolean(actRes.getValue());

            if (copyData) {
                // Only unselected boxes take a copied value. A source "Y" makes the box selected
                // and indeterminate (pending); a source "N" leaves it plain and unselected, which
                // isDirty sees as no change.
                if (!chkBoxFld.isSelected()) {
                    chkBoxFld.getStyleClass().add(UNCONFIRMED);
                    chkBoxFld.setIndeterminate(newValue);
                    chkBoxFld.setSelected(newValue);
                }
            } else {
                if (!chkBoxFld.selectedProperty().isBound()) {
                    // Stored as "true" or "false", which convert2Boolean reads back from the first
                    // character.
                    archive.put(aFld.getKey(), newValue.toString());
                    chkBoxFld.setSelected(newValue);
                }
            }
        }
    }
    
    /**
     * Decides on the first character alone: "yes", "True" and "10" give TRUE; "N", "0", an empty
     * string and null give FALSE.
     */
    private Boolean convert2Boolean(String value) {
        if (value == null || value.isEmpty())
            return Boolean.FALSE;
        switch (value.charAt(0)) {
            case 'y':
            case 'Y':
            case '1':
            case 't':
            case 'T':
                return Boolean.TRUE;
            default:
                return Boolean.FALSE;
        }
    }

    @Override
    public boolean isDirty() {
        // A read-only editor or one without data never reports changes.
        if (isEditable() && (activityData != null)) {
            // blockBackgroundRefresh is inherited; it is held during the check and then left equal
            // to the result, so a dirty editor keeps blocking it.
            blockBackgroundRefresh = true;
            String newValue;
            boolean newSelection, prevSelection;
            
            Map<String, ActivityResult> resultsMap = activityData.getResults();
            // A TRUE from an earlier call stays TRUE here, and then the check box loop is skipped;
            // only setData or markupClashes reset it to null.
            dirty = dirty != null ? dirty : Boolean.FALSE;
            for (Entry<String, TextInputControl> aFld : fields.entrySet()) {
                ActivityResult actRes = resultsMap.get(aFld.getKey());

                // A field with a prompt holds an unaccepted copy or clash value and is not
                // compared.
                if (aFld.getValue().getPromptText() != null)
                    continue;
                // Trimmed before comparing, so typing "abc " over a stored "abc" is not a change.
                newValue = aFld.getValue().getText().trim();
                if (actRes != null) {
                    if (Objects.equals(actRes.getValue(), newValue))
                        continue;
                } else {
                    // With no stored result, only non-blank text counts as a change.
                    if (newValue.isBlank())
                        continue;
                }
                dirty = Boolean.TRUE;
                break;
            }
            
            if (!dirty) {
                for (Entry<String, CheckBox> aFld : chkBoxFields.entrySet()) {
                    ActivityResult actRes = resultsMap.get(aFld.getKey());
                    // Indeterminate boxes hold unaccepted values and are skipped.
                    if (aFld.getValue().isIndeterminate())
                        continue;
                    // A box without a stored result is compared against unselected.
                    prevSelection = Boolean.FALSE;
                    newSelection = aFld.getValue().isSelected();

                    if (actRes != null) {
                        prevSelection = convert2Boolean(actRes.getValue());
                    }
                    if (prevSelection != newSelection) {
                        dirty = Boolean.TRUE;
                        break;
                    }
                }
            }
            blockBackgroundRefresh = dirty;
            return dirty;
        }
        return false;
    }

    /**
     * Writes control values into the activity's result objects without saving them. A result is
     * created only for non-blank text or a selected box, and setValue is called only when the
     * value differs.
     */
    private void prepareSave() {
        String newValue, preValue = null;
        boolean newSelection, prevSelection;
        
        Map<String, ActivityResult> resultsMap = activityData.getResults();
        for (Entry<String, TextInputControl> aFld : fields.entrySet()) {
            ActivityResult actRes = resultsMap.get(aFld.getKey());
            // Fields with a prompt (unaccepted copy or clash values) are not written.
            if (aFld.getValue().getPromptText() == null) {
                newValue = aFld.getValue().getText().trim();
                if (actRes != null) {
                    preValue = actRes.getValue();
                } else {
                    if (!newValue.isBlank()) {
                        // A blank field with no stored result creates nothing, so actRes stays
                        // null and the field is skipped.
                        actRes = activityData.addToResults(aFld.getKey());
                        preValue = null;
                    }
                }
                if (actRes != null) {
                    if (!Objects.equals(preValue, newValue))
                        actRes.setValue(newValue);
                }
            }
            // Clears clash markup once showTip exists; a field still marked TO_CHECK was not
            // written above and gets the stored value back as its text.
            if (showTip != null) {
                TextInputControl txtCtrl = aFld.getValue();
                txtCtrl.focusedProperty().removeListener(showTip);
                txtCtrl.getStyleClass().removeAll(new String[]{DB_CHANGED, NOT_SAVED});
                if (txtCtrl.getStyleClass().remove(TO_CHECK)) 
                    txtCtrl.setText(actRes.getValue());
            }
        }
        for (Entry<String, CheckBox> aFld : chkBoxFields.entrySet()) {
            ActivityResult actRes = resultsMap.get(aFld.getKey());
            // Indeterminate boxes hold unaccepted values and are not written.
            if (!aFld.getValue().isIndeterminate()) {
                prevSelection = Boolean.FALSE;
                newSelection = aFld.getValue().isSelected();

                if (actRes != null) {
                    prevSelection = convert2Boolean(actRes.getValue());
                } else if (newSelection)
                    actRes = activityData.addToResults(aFld.getKey());
                if (actRes != null) {
                    if (prevSelection != newSelection)
                        actRes.setValue(newSelection ? "Y" : "N");
                }
            }

            // A box still marked TO_CHECK is reset to the stored selection.
            if (showTip != null) {
                CheckBox txtCtrl = aFld.getValue();
                txtCtrl.getStyleClass().removeAll(new String[]{DB_CHANGED, NOT_SAVED});
                txtCtrl.setTooltip(null);
                if (txtCtrl.getStyleClass().remove(TO_CHECK)) {
                    txtCtrl.setSelected(convert2Boolean(actRes.getValue()));
                }
            }
        }
    }
    

    
    /**
     *
     * @return EditorSaveResult.SAVED if the data was successfully saved.
     *
     *         EditorSaveResult.NOT_SAVED if the editor is read only, nothing
     *         was changed, or the save failed without a clashing field.
     *
     *         EditorSaveResult.ERROR if the save failed and a field clashing
     *         with a change saved by someone else was marked for review.
     */
    @Override
    public EditorSaveResult save() {
        if (!isEditable())
            return EditorSaveResult.NOT_SAVED;
        
        // isDirty() always rechecks, since a FALSE left by an earlier call may no longer hold.
        if (!isDirty())
            return EditorSaveResult.NOT_SAVED;
        
        // dirty is TRUE here, since isDirty just returned true.
        if (dirty) {
            prepareSave();
            // When the activity's save returns false, markupClashes compares against fresh stored
            // values; a clashing control turns the result into ERROR, otherwise NOT_SAVED.
            if (!activityData.save()) {
                // could be a record clash, so review clash details.
                Control clashFound = markupClashes();
                blockBackgroundRefresh = false;
                return (clashFound == null) ? EditorSaveResult.NOT_SAVED : EditorSaveResult.ERROR;
            }
            // A new activity is attached to its appointment and listeners get ADD before it is
            // flagged not new.
            if (activityData.isNew()) {
                activityData.getAppointment().addToActivities(activityData);
                notifyEditorUpdateListener(activityData, NotifyType.ADD);
                activityData.setNew(false);
            }
            // Reloads the controls and archive from the saved results and resets dirty.
            setData(activityData);
            // Refreshes the stored values and marks any differences from the reloaded view.
            handleRefreshAction();
             blockBackgroundRefresh = false;
        }
        StatusBar.setText("Saved " + getTitle());
        return EditorSaveResult.SAVED;
    }

    @Override
    @FXML
    protected void handleRefreshAction() {
        if (activityData == null)
            return;
        // Reloads the stored results, which the markup methods then compare with archive and the
        // controls.
        activityData.refreshResults();
                 // Status text only while the view is shown in a scene.
                 if (getView().getScene() != null)
                    StatusBar.setText("Refreshed " + getTitle());

        markupClashes();
    }

    /**
     * Runs text and check box markup (both always run) and returns the control to draw attention
     * to, preferring a text clash over a check box clash.
     */
    private Control markupClashes() {
        Control textClash = markupTextClashes();
        CheckBox box = markupCheckBoxClashes();
        Node node = (textClash != null) ? textClash :
                 (box != null) ? box : null;
        if (node != null) {
            // Tab selection changes the scene graph, so it runs on the FX thread, directly when
            // already there.
            Runnable r = () -> {
                selectTab(rootNode, (Control) node);
            };
            if (Platform.isFxApplicationThread()) { r.run();
            } else { Platform.runLater(r); }
            
            // The dialog and focus change happen only on a refresh that is not a background one
            // (isBackgroundRefresh is inherited) and only while the view is shown in a scene.
            if (!isBackgroundRefresh && getView().getScene() != null) {
                showClashPrompt();
                // Focus is requested later through DelayedFx with 50 rather than at once.
                DelayedFx.runLater(50, () -> { node.requestFocus(); });
                
            }
            // Makes the next isDirty recompute from scratch.
            dirty = null;
        }
        return (Control)node;
    }
    
    /**
     * Depth-first search for c that selects each tab of a TabPane in turn and stops on the tab
     * whose content holds c. For example, with tabs A and B and c on B, A is selected and
     * searched, then B is selected and true is returned.
     */
    private boolean selectTab(Parent p, Control c) {
        if (p instanceof TabPane) {
            TabPane tp = (TabPane) p;
            for (Tab t : tp.getTabs()) {
                Node n = t.getContent();
                tp.getSelectionModel().select(t);
                if (n != c) {
                    // Non-container content cannot hold c, so the next tab is tried.
                    if (!(n instanceof Parent))
                        continue;
                    if (!selectTab((Parent)n, c))
                        continue;
                }
                return true;
            }
        } else {
            // Ordinary containers are searched through their children, which reaches nested tab
            // panes.
            for (Node n : p.getChildrenUnmodifiable()) { // recurse thru the Nested Tab Pane
                if (n != c) {
                   if (!(n instanceof Parent))
                        continue;
                   if (!selectTab((Parent)n, c))
                        continue;
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Compares, per field, the archived value (old), the freshly stored value (db) and the current
     * text. db differs from old and the text differs from old: clash. db differs from old only:
     * outside change, so the text is replaced. db equals old but differs from the text: an unsaved
     * edit. For example, with old "5" and db "7", text "6" is a clash, while text "5" becomes "7"
     * marked DB_CHANGED.
     */
    private TextInputControl markupTextClashes() {
        String txtValue, dbText, oldText;
        
        if (showTip == null)
            showTip = new ShowTipFocusListener();

        TextInputControl clashingCtrl = null;
        // A fresh TextArea per call, used only to pass the stored value through a text control's
        // setText and getText.
        TextArea normalizer = new TextArea();
        ActivityResult freshRes;
        for (Entry<String, TextInputControl> aFld : fields.entrySet()) {
            freshRes = activityData.getResults().get(aFld.getKey());
            TextInputControl textCtrl = aFld.getValue();
            if (freshRes != null) {
                txtValue = textCtrl.getText();
                // DB_CHANGED markup from an earlier run is cleared before the field is re-judged.
                if (textCtrl.getStyleClass().remove(DB_CHANGED)) {
                    textCtrl.focusedProperty().removeListener(showTip);     // remove old tip.
                    textCtrl.setPromptText(null);
                }
                oldText = archive.get(aFld.getKey());
                // A missing archive entry counts as empty text.
                if (oldText == null)
                    oldText = "";

                normalizer.setText(freshRes.getValue());      // normalise the stored text the same way a text control does
                dbText = normalizer.getText();
                if (dbText.compareTo(oldText) != 0) {
                    if (txtValue.compareTo(oldText) != 0) {
                        // Show Updated by Tooltip, and bold entry to indicate data clash, also show your new value.
                        clashingCtrl = textCtrl;

                        clashingCtrl.focusedProperty().removeListener(showTip);
                        clashingCtrl.getStyleClass().removeAll(new String[]{NOT_SAVED, TO_CHECK, UNCONFIRMED});
                        // Removing first keeps each style class present only once; the user's text
                        // is kept in the prompt for the tip.
                        clashingCtrl.getStyleClass().addAll(new String[]{TO_CHECK, UNCONFIRMED});
                        clashingCtrl.focusedProperty().addListener(showTip);
                        clashingCtrl.setPromptText(txtValue);
                        clashingCtrl.setUserData(null);
                    } else {
                        // external DB Update has been made, so update locaState and show a changed state indicator.
                        textCtrl.focusedProperty().removeListener(showTip);
                        textCtrl.getStyleClass().removeAll(new String[]{TO_CHECK, UNCONFIRMED});
                        // An empty field takes the new value quietly, without the changed marker
                        // or tip.
                        if (!txtValue.isEmpty()) {
                            textCtrl.focusedProperty().addListener(showTip);
                            textCtrl.getStyleClass().add(DB_CHANGED);
                            textCtrl.setPromptText(txtValue);
                            // userData holds the replaced text, so the tip can show who changed it
                            // and the earlier content.
                            textCtrl.setUserData(oldText);
                        }
                        textCtrl.setText(dbText);
                    }
                    // Advances the baseline, so the same stored change is not reported again on
                    // the next refresh.
                    archive.put(aFld.getKey(), dbText);

                } else if (dbText.compareTo(txtValue) != 0) {
                    textCtrl.focusedProperty().removeListener(showTip);
                    textCtrl.getStyleClass().removeAll(new String[]{NOT_SAVED, TO_CHECK});
                    // A field still UNCONFIRMED held an unaccepted copied value, so the stored
                    // value replaces it and the copied text moves to the prompt.
                    if (textCtrl.getStyleClass().remove(UNCONFIRMED)) {
                        textCtrl.getStyleClass().add(DB_CHANGED);
                        textCtrl.setPromptText(txtValue);
                        textCtrl.setUserData(null);
                        textCtrl.setText(dbText);
                    } else {
                        textCtrl.getStyleClass().add(NOT_SAVED);
                    }
                    textCtrl.focusedProperty().addListener(showTip);
                }
            } else {
                // Text typed where nothing is stored is flagged NOT_SAVED, unless it is only an
                // unaccepted prompt value.
                if (!textCtrl.getText().isEmpty() && textCtrl.getPromptText() == null) {
                    textCtrl.focusedProperty().removeListener(showTip);
                    textCtrl.getStyleClass().removeAll(new String[]{NOT_SAVED, TO_CHECK});
                    textCtrl.getStyleClass().add(NOT_SAVED);
                    textCtrl.focusedProperty().addListener(showTip);
                }
            }
        }
        return clashingCtrl;
    }
    
    /**
     * Check box counterpart of markupTextClashes, with the same three-way comparison of archive,
     * stored value and selection; boxes without a stored result are skipped, so they never get
     * NOT_SAVED.
     */
    private CheckBox markupCheckBoxClashes() {
        // Check CheckBoxes
        CheckBox clashingCtrl = null;
        
        for (Entry<String, CheckBox> aFld : chkBoxFields.entrySet()) {
            ActivityResult freshRes = activityData.getResults().get(aFld.getKey());
            if (freshRes == null)
                continue;

            CheckBox chkBox = aFld.getValue();
            Boolean selectValue = chkBox.isSelected();
            // Clears the outside-change marker from an earlier run before re-judging the box.
            if (chkBox.getStyleClass().remove(DB_CHANGED)) {
                chkBox.setIndeterminate(false);
                chkBox.setTooltip(null);
            }
                

            // A missing archive entry converts to FALSE.
            Boolean oldValue = convert2Boolean(archive.get(aFld.getKey()));
            Boolean dbValue = convert2Boolean(freshRes.getValue());
            // != on Boolean compares identity; it works because convert2Boolean returns only the
            // Boolean.TRUE or FALSE constants and boxing isSelected yields the same constants.
            if (dbValue != oldValue) {
                if (selectValue != oldValue) {
                    // Show Updated by Tooltip, and bold entry to indicate data clash, also show your new value.
                    clashingCtrl = chkBox;
                    clashingCtrl.getStyleClass().removeAll(new String[]{NOT_SAVED, TO_CHECK, UNCONFIRMED});
                    clashingCtrl.getStyleClass().addAll(new String[]{TO_CHECK, UNCONFIRMED});
                    clashingCtrl.setTooltip(new Tooltip("F9 to Confirm change."));
                    clashingCtrl.setIndeterminate(true);
                    clashingCtrl.setUserData(null);
                } else {
                    // external DB Update has been made, so update locaState and show a changed state indicator.
                    chkBox.getStyleClass().removeAll(new String[]{TO_CHECK, UNCONFIRMED});
                    chkBox.setTooltip(new Tooltip("New Value"));
                    chkBox.getStyleClass().add(DB_CHANGED);
                    chkBox.setUserData(oldValue);
                    chkBox.setSelected(dbValue);
                }
                // Advances the baseline as "true" or "false", matching what populateCheckBoxes
                // stores.
                archive.put(aFld.getKey(), dbValue.toString());
            } else if (dbValue != selectValue) {
                chkBox.setTooltip(null);
                chkBox.getStyleClass().removeAll(new String[]{NOT_SAVED, TO_CHECK});
                // A still unaccepted copied value gives way to the stored value.
                if (chkBox.getStyleClass().remove(UNCONFIRMED)) {
                    chkBox.getStyleClass().add(DB_CHANGED);
                    chkBox.setTooltip(new Tooltip("New Value"));
                    chkBox.setIndeterminate(false);
                    chkBox.setSelected(dbValue);
                    chkBox.setUserData(null);
                    
                } else {
                    chkBox.setTooltip(new Tooltip("Not Saved !"));
                    chkBox.getStyleClass().add(NOT_SAVED);
                }
            }
        }
        return clashingCtrl;
    }

    
    /**
     * Needs a window: markupClashes calls this only when the view is in a scene.
     */
    private void showClashPrompt() {
        StatusBar.setText(getTitle() + " save Clash !");
        DialogWrapper.showWarningDialog(getView().getScene().getWindow(),
                "Each ORANGE value needs to be confirmed for it to be saved. To confirm a value, select the field and then press the F9 function key.",
                "Review " + getTitle() + " highlighted fields before Saving.",
                getTitle() + " Refresh / Save Conflict");
    }
    
    /**
     * Override this method to trigger any required cleanup code to implement a graceful and tidy destruction.
     */
    @Override
    public void doDispose() {
        // Removes every listener this class added to the fields, so they no longer refer back to
        // this editor.
        for (TextInputControl txtInputFld :fields.values()) {
            if (showTip != null)
                txtInputFld.focusedProperty().removeListener(showTip);
            
            txtInputFld.focusedProperty().removeListener(focusListener);
            txtInputFld.textProperty().removeListener(textListener);
        }
        if (activityData != null) {
            activityData.close();
            // A deleted activity is reported as REMOVE before the reference is dropped.
            if (activityData.isDeleted())
                notifyEditorUpdateListener(activityData, NotifyType.REMOVE);
            activityData = null;
        }
        archive.clear();
        chkBoxFields.clear();
        fields.clear();
        // Subclass and inherited cleanup runs after the maps are emptied.
        super.doDispose(); 
    }
    
    /**
     * One instance serves every text field and shares one tooltip, so at most one clash tip shows
     * at a time. The control is found from the property bean, so it must be added only to
     * focusedProperty of a TextInputControl.
     */
    private class ShowTipFocusListener implements ChangeListener<Boolean> {
        private final Tooltip clashTip;

        ShowTipFocusListener() {
            clashTip = new Tooltip();
        }

        @Override
        public void changed(ObservableValue<? extends Boolean> ov, Boolean wasFocused, Boolean isFocused) {
            // The bean of a focusedProperty is the control that owns it.
            ReadOnlyProperty<? extends Boolean> prop = (ReadOnlyProperty<? extends Boolean>) ov;
            TextInputControl txtCtrl = (TextInputControl) prop.getBean();
            // On focus gain the tip text follows the field's style: an outside change (with the
            // user who saved it and the earlier content, or your own earlier text from the
            // prompt), an unsaved edit, or otherwise a clash showing the stored value.
            if (!clashTip.isShowing() && isFocused) {
                ActivityResult clashRes = activityData.getResults().get(txtCtrl.getId());
                if (txtCtrl.getStyleClass().contains(DB_CHANGED)) {
                     if (txtCtrl.getUserData() != null)
                         clashTip.setText("Updated by: " + User.getFormalName(clashRes.getFuser()) + "\n" +
                                    "Previous content was:\n" + txtCtrl.getUserData() + " ");
                     else
                         clashTip.setText("Your previous content was:\n" +  txtCtrl.getPromptText() + " ");
                } else if (txtCtrl.getStyleClass().contains(NOT_SAVED)){
                        clashTip.setText("Your changes to this entry have NOT been saved ! ");
                } else
                         clashTip.setText(User.getFormalName(clashRes.getFuser()) + " Saved:\n" + clashRes.getValue() +
                                 "\n[Press F9 to confirm Your entry.] ");

                // The tip is placed at the right edge of the control, level with its top, in
                // screen coordinates.
                double screenX = txtCtrl.localToScreen(0, 0).getX() + txtCtrl.getWidth();
                double screenY = txtCtrl.localToScreen(0, 0).getY();
                clashTip.show(txtCtrl, screenX, screenY);
            } else {
                if (wasFocused && !isFocused) {
                    if (clashTip.isShowing()) 
                        clashTip.hide();
                    // once the text differs from the stored value, drop the changed marker.
                    if (txtCtrl.getStyleClass().contains(DB_CHANGED)) {
                        String newText = txtCtrl.getText();
                        String dbText = archive.get(txtCtrl.getId());
                        // Compared with the archived stored value; any difference means the user
                        // edited after the outside change, so the marker and tip go.
                        if (newText.compareTo(dbText) != 0) {
                            txtCtrl.focusedProperty().removeListener(this);
                            txtCtrl.getStyleClass().remove(DB_CHANGED);
                            txtCtrl.setPromptText(null);
                        }
                    }
                }
            }

        } 
    };
    
    
    
    /**
     * For a field showing a copied value as prompt text: fills the prompt in when an empty field gains focus,
     * and clears or accepts it when the field loses focus.
     */
    private void focusChanged(ObservableValue<? extends Boolean> ov, Boolean focusLost, Boolean focusGained) {
        // The bean of a focusedProperty is the control that owns it.
        ReadOnlyProperty<? extends Boolean> property = (ReadOnlyProperty<? extends Boolean>) ov;
        TextInputControl field = (TextInputControl)property.getBean();
        String promptText = field.getPromptText();
        // Only fields showing an offered value as prompt are handled; others return at once.
        if ((promptText == null) || promptText.isEmpty()) 
            return;

        // For example, with prompt "7" an empty field gains focus and its text becomes "7".
        // Leaving with "7" unchanged clears it again, while typing "8" and leaving keeps "8" and
        // drops the prompt.
        if (focusGained && (field.getText().isEmpty())) {
            field.setText(promptText);
        } else if (focusLost) {
            if (promptText.equals(field.getText()) 
                    && !field.getStyleClass().contains(DB_CHANGED)) {
                field.clear();
            } else {
                field.getStyleClass().removeAll(new String[]{DB_CHANGED, UNCONFIRMED, TO_CHECK});
                // With no prompt, isDirty and prepareSave treat the text as the user's entry.
                field.setPromptText(null);  // triggers save
            }
        }
    }

    /**
     * Keeps UNCONFIRMED in step with the text: an edit away from the prompt value removes it, and
     * text equal to the prompt again restores it. The cast only serves to reach getBean.
     */
    private void textChanged(Observable ov) {
        ReadOnlyProperty<? extends Boolean> property = (ReadOnlyProperty<? extends Boolean>) ov;
        TextInputControl field = (TextInputControl)property.getBean();
        String promptText = field.getPromptText();
        String fieldText = field.getText();
        // Empty text or no prompt means there is no offered value to track.
        if (fieldText.isEmpty() || promptText == null)
            return;
        if (!promptText.equals(fieldText)) {
            field.getStyleClass().removeAll(new String[]{UNCONFIRMED, TO_CHECK});
        } else if (!field.getStyleClass().contains(UNCONFIRMED)) {
            field.getStyleClass().add(UNCONFIRMED);
        }
    }
    
    @Override
    public Node getView() {
        // When rootNode has been placed in a container, the parent is returned as the view, so
        // scene and window lookups use it.
        if (rootNode.getParent() == null)
            return rootNode;
        return rootNode.getParent();
    }


}
