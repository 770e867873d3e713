package quasalor.admedfx.activities;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Pane;

import quasalor.admedfx.tables.Activity;
import quasalor.admedfx.tables.ActivityResult;
import quasalor.admedfx.tables.Appointment;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.editors.NotifyingEditorData2;

/**
 * Editor for the "History" activity of an appointment. Each text control is bound to the activity
 * result whose key equals the control's id.
 */
public class History extends NotifyingEditorData2<Activity, Appointment> {

    @FXML
    Pane rootNode;
    private Map<String, TextInputControl> fields;
    private Activity thisAct,
	    newActivity;

    @FXML
    void initialize() {
	fields = new HashMap<>();
	processPane(rootNode); // recurently find all TextFields inside rootNode, by their ID and place them in fields map, to carry on
    }

    private void processPane(Pane container) {
	for (Node node : container.getChildren()) {
	    if ((node instanceof TextField) || (node instanceof TextArea)) {
		// The control's id is the key into the results map. Two controls with the same id keep
		// only the later one in the map.
		fields.put(node.getId(), (TextInputControl) node);
	    } else if (node instanceof Pane) {
		processPane((Pane) node);
	    }
	}
    }

    @Override
    @Deprecated
    public void setData(Activity editInput) throws UnsupportedOperationException {
	throw new UnsupportedOperationException();
    }

    @Override
    public void setData(final Activity activity, final Appointment apt) {
	if (apt == null) { // no appointment: nothing to load
	    return;
	}
	thisAct = activity;
	// The results are loaded on a background thread. succeeded() and failed() run on the FX thread,
	// so they are the only places that touch the controls.
	new Thread(new Task<Map<String, ActivityResult>>() {
	    @Override
	    protected Map<String, ActivityResult> call() throws Exception {
		// thisAct was already set before the thread started, so a new activity is fetched only
		// when the caller passed none.
		if (thisAct == null) { // if we haven't got any previous data
		    newActivity = thisAct = apt.getNewActivity("History"); // GET a new activity of this editor
		}
		return thisAct.getResults();
	    }

	    @Override
	    protected void succeeded() {

		// Every collected field is written, so a field with no stored result is cleared instead of
		// keeping text from an earlier load.
		for (Map.Entry<String, TextInputControl> fieldEntry : fields.entrySet()) {
		    ActivityResult actRes = getValue().get(fieldEntry.getKey());
		    TextInputControl txtInputFld = fieldEntry.getValue();
		    if (actRes == null) {
			txtInputFld.clear(); // no stored result: blank field
		    } else {
			txtInputFld.setText(actRes.getValue());
		    }
		}
		StatusBar.setText(History.this.getTitle() + " Loaded.");
		StatusBar.stopProgress();
	    }

	    @Override
	    protected void failed() {
		for (TextInputControl txtInputFld : fields.values()) {
		    txtInputFld.clear();
		}
		StatusBar.setText(History.this.getTitle() + " not loaded.");
		StatusBar.stopProgress();
	    }
	}, "History.setData").start();
    }

    @Override
    public String getTitle() {
	return "History";
    }

    @Override
    public Node getView() {
	return rootNode;
    }

    @Override
    public boolean isReadOnly() {
	return true;
    }

    /**
     * dirty has three states: null means not yet known, and the check stops at the first field
     * that differs.
     */
    @Override
    public boolean isDirty() {
	if (dirty == null) {
	    dirty = Boolean.FALSE;
	}
	Map<String, ActivityResult> resultsMap = thisAct.getResults();
	for (Map.Entry<String, TextInputControl> fieldEntry : fields.entrySet()) {
	    String newValue = fieldEntry.getValue().getText();
	    ActivityResult actRes = resultsMap.get(fieldEntry.getKey());
	    if (actRes != null) {
		if (Objects.equals(actRes.getValue(), newValue)) {
		    continue; // values are same : check next
		} else {
		    dirty = Boolean.TRUE; // values are different : dirty, break out
		}
	    } else if (newValue.isBlank()) { // there is a new blank value, nothing relevant
		continue; // check next
	    } else {
		dirty = Boolean.TRUE; // there is a new VALUE to add, break out
	    }
	    break;
	}
	return dirty; // if IsDirty was true - it still is, there is something there
    }

    /** Update the results of the Activity */
    private boolean prepareSave() {
	String preValue = null;
	Map<String, ActivityResult> resultsMap = thisAct.getResults();
	for (Map.Entry<String, TextInputControl> fieldEntry : fields.entrySet()) {
	    ActivityResult actRes = resultsMap.get(fieldEntry.getKey());
	    String newValue = fieldEntry.getValue().getText();
	    if (actRes != null) {
		preValue = actRes.getValue();
	    } else if (!newValue.isBlank()) {
		actRes = thisAct.addToResults(fieldEntry.getKey());
		preValue = null;
	    }
	    if ((actRes != null) && !Objects.equals(preValue, newValue)) {
		actRes.setValue(newValue);
	    }
	}
	return true;
    }

    @Override
    public IEditor.EditorSaveResult save() {
	// Null means never checked, or a failed save reset it. When dirty is already FALSE, nothing is
	// written and SAVED is returned.
	if ((dirty == null) && !isDirty()) {
	    return IEditor.EditorSaveResult.NOT_SAVED; // nothing to save
	}
	// The field text must be copied into the results before thisAct.save() persists them.
	if (dirty && prepareSave() && thisAct.save()) {
	    if (newActivity != null) {
		notifyEditorUpdateListener(newActivity, NotifyType.ADD);
		newActivity = null;
	    }
	    dirty = Boolean.FALSE;
	}
	if (dirty) { // still dirty
	    dirty = null; // ERROR : set for checking isDirty again !!
	    return IEditor.EditorSaveResult.NOT_SAVED;
	}
	return IEditor.EditorSaveResult.SAVED;
    }

    @Override
    protected void doDispose() {
	// thisAct stays null when setData never received an appointment.
	if (thisAct != null) {
	    thisAct.close();
	}
	super.doDispose();
    }
}
