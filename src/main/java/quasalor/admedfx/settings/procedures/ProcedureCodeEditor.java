/*
 * Edits one ProcedureCode in an FXML form: setData copies the record into the controls and stores
 * their starting values. isDirty compares the controls against those values, and save writes every
 * control back into the same record object. setData must run before isDirty or save, since both
 * rely on the stored record and baselines.
 */
package quasalor.admedfx.settings.procedures;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import quasalor.admedfx.tables.ProcedureCode;
import quasalor.admedfx.tables.ProcedureGroup;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.editors.IEditor;

public class ProcedureCodeEditor implements IEditor<ProcedureCode> {
    @FXML private Node rootNode;
    @FXML private ComboBox<ProcedureGroup> groupCombo;
    @FXML private TextField codeField;
    @FXML private TextField descriptionField;
    @FXML private TextField notePromptField;
    @FXML private CheckBox mandatoryNote;

    /**
     * isNew locks or unlocks the group and code and makes an untouched new record count as dirty;
     * needsNote holds the checkbox's starting state.
     */
    private boolean isNew, needsNote;
    private boolean editable = true;
    private String oldCode = "";
    private String oldDescription = "";
    private String oldPrompt = "";
    private ProcedureGroup oldGroup;
    private ProcedureCode procCode;


    @FXML private void initialize() {
        groupCombo.setItems(FXCollections.observableList(VisionsMap.getProcedureGroups()));
    }

    @Override
    public void setData(ProcedureCode data) {
        isNew = data.isNew();
        groupCombo.setDisable(isNew);
        groupCombo.setValue(data.getGroup());
        // Baselines are read back from the controls after setting them, so isDirty compares
        // control values with control values.
        oldGroup = groupCombo.getValue();

        descriptionField.setText(data.getDescription());
        // Deferred to a later run on the JavaFX thread instead of being requested while the form
        // is still being filled.
        Platform.runLater(() -> descriptionField.requestFocus());
        oldDescription = descriptionField.getText();

        codeField.setEditable(isNew);
        codeField.setText(data.getCode());
        oldCode = codeField.getText();

        needsNote = data.isNoteMandatory();
        mandatoryNote.setSelected(needsNote);

        notePromptField.setText(data.getNotePrompt());
        oldPrompt = notePromptField.getText();

        procCode = data;
    }

    @Override
    public String getTitle() {
        return "Procedure Code";
    }

    @Override
    public Node getView() {
        return rootNode;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean setEditable(boolean ed) {
        if (! isReadOnly()) editable = ed;
        // isReadOnly is always false here, so the flag is always taken and this always returns
        // true.
        return ed == editable? true : false;
    }

    @Override
    public boolean isEditable() {
        return ! isReadOnly() && editable? true : false;
    }

    @Override
    public boolean isDirty() {
        String newDescription = descriptionField.getText();
        // A blank description, or further down a blank code, reports clean whatever else changed;
        // entered text is trimmed first, e.g. "Scan " against a baseline of "Scan" counts as
        // unchanged.
        if (newDescription == null || newDescription.isBlank()) return false;
        if (! newDescription.trim().equals(oldDescription)) return true;

        ProcedureGroup newGroup = groupCombo.getValue();
        if (newGroup != null && ! newGroup.equals(oldGroup)) return true;

        String newCode = codeField.getText();
        if (newCode == null || newCode.isBlank()) return false;
        if (! newCode.trim().equals(oldCode)) return true;

        String newPrompt = notePromptField.getText();
        if (newPrompt != null && ! newPrompt.trim().equals(oldPrompt)) return true;

        if (mandatoryNote.isSelected() != needsNote) return true;

        // With every field unchanged, a new record still counts as dirty.
        return isNew;
    }

    @Override
    public EditorSaveResult save() {
        procCode.setGroup(groupCombo.getValue());
        procCode.setDescription(descriptionField.getText());
        procCode.setNoteMandatory(mandatoryNote.isSelected());
        procCode.setNotePrompt(notePromptField.getText());
        procCode.setCode(codeField.getText());
        // Only existing records are persisted here; a new record is updated in memory only, and
        // SAVED is returned in both cases.
        if (! isNew) procCode.save();
        return EditorSaveResult.SAVED;
    }

    @Override
    public void dispose() throws Exception {
    }

}
