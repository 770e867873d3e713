/*
 * Edits the name and color of one appointment status. setData loads a record, or none when adding,
 * into the name field and color picker and keeps the loaded values as a baseline. isDirty compares
 * the fields with that baseline, and save writes them back, creating the record first when none
 * was loaded. The outcome is shown through the notifier, the status bar, a tooltip and style
 * classes on the name field, and listeners are told when a new status has been saved.
 */
package quasalor.admedfx.consultation;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Color;

import quasalor.admedfx.tables.AppointmentStatus;
import quasalor.admedfx.tables.CayenneUtils;
import quasalor.javafx.StatusBar;
import quasalor.javafx.UpperCaseField;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.editors.NotifyingEditorData2;

import others.hansolo.enzo.Notifier;

public class AppointmentStatusEditor extends NotifyingEditorData2<AppointmentStatus, String> {

    @FXML
    private Node rootNode;
    @FXML
    private UpperCaseField statusName;
    @FXML
    private ColorPicker statusColor;

    /**
     * Null while adding a new status; save creates the record and getTitle picks its wording from
     * this.
     */
    private AppointmentStatus statusType;
    /**
     * Baseline values for isDirty, reset on every setData call.
     */
    private Color oldColor = Color.TRANSPARENT;
    private String oldName = "";

    public AppointmentStatusEditor() {
    }

    @Override
    public void setData(AppointmentStatus data, String suggestedName) {
        setData(data);
        // The suggested name only fills the field when adding, so an existing record always shows
        // its own name.
        if (data == null && suggestedName != null) {
            statusName.setText(suggestedName);
        }
    }

    @Override
    public void setData(AppointmentStatus data) {
        statusType = data;
        oldName = "";
        oldColor = Color.TRANSPARENT;
        if (statusType != null) {
            oldName = statusType.getName();
            // A null or empty stored color leaves the baseline TRANSPARENT; otherwise Color.web
            // parses the stored string.
            if (statusType.getColor() != null && !statusType.getColor().isEmpty()) {
                oldColor = Color.web(statusType.getColor());
            }
        }
        statusColor.setValue(oldColor);
        // Clears marks and the tooltip left by an earlier failed or duplicate save.
        statusName.getStyleClass().removeAll("not-saved", "check");
        statusName.setText(oldName);
        statusName.setTooltip(null);
    }

    @Override
    public boolean isDirty() {
        String newName = statusName.getText();
        // A blank name never counts as a change, even if the color was changed.
        if (newName == null || newName.isBlank()) {
            return false;
        } else if (!newName.trim().equals(oldName)) {
            return true;
        } else {
            if (!oldColor.equals(statusColor.getValue())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IEditor.EditorSaveResult save() {

        if (statusType == null) {
            statusType = CayenneUtils.newObject(AppointmentStatus.class);
        }
        statusType.colorProperty().set(statusColor.getValue());
        // The name is stored as typed, without the trim that isDirty applies.
        statusType.nameProperty().set(statusName.getText());
        switch (statusType.save()) {
            case FAILED:
                String error = "The changes did not Save !?";
                Notifier.INSTANCE.notifyError("Status type save error! ", error);
                StatusBar.setText("Status type save error! " + error);
                statusName.setTooltip(new Tooltip(error));
                statusName.getStyleClass().add("not-saved");
                return IEditor.EditorSaveResult.ERROR;
            // A duplicate name returns NOT_SAVED instead of ERROR and marks the field with "check"
            // rather than "not-saved".
            case DUPLICATE_ERROR:
                error = "Duplicate Status Type";
                Notifier.INSTANCE.notifyWarning(error, statusName.getText() + " already exists !");
                StatusBar.setText(error + ": " + statusName.getText() + " already exists !");
                statusName.setTooltip(new Tooltip(error));
                statusName.getStyleClass().add("check");
                return IEditor.EditorSaveResult.NOT_SAVED;
            // Any other save result counts as success and clears both marks.
            default:
                statusName.getStyleClass().removeAll("not-saved", "check");
                statusName.setTooltip(null);
                // Listeners get an ADD only when the saved record reports isNew.
                if (statusType.isNew()) {
                    notifyEditorUpdateListener(statusType, NotifyType.ADD);
                }
                return IEditor.EditorSaveResult.SAVED;
        }
    }

    @Override
    public String getTitle() {
        return statusType != null ? "Edit Status Type" : "Add New Status Type";
    }

    @Override
    protected void doDispose() {

    }

    @Override
    public Node getView() {
        return rootNode;
    }

}
