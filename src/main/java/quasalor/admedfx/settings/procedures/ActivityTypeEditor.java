/*
 * Edits an activity type's name, form package and add-activity flag, and creates a new type when
 * setData is given null. setData fills the controls and then records their starting values, which
 * isDirty and save compare against. The name can be typed only for a new type, since setData
 * disables the field for an existing one. save writes the flag and any changed package, stores the
 * record, and turns the store's result into an editor result, with an error dialog for a failure
 * or a duplicate name.
 */
package quasalor.admedfx.settings.procedures;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.VBox;

import quasalor.admedfx.tables.ActivityType;
import quasalor.admedfx.tables.CayenneUtils;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.SafeTextField;
import quasalor.javafx.editors.IEditor;

/**
 * ActivityTypeEditor: allows adding and editing of an Activity Type (a form).
 * An existing type keeps its name, as ActivityType.save does not rename it.
 */
public class ActivityTypeEditor implements IEditor<ActivityType>
{

    @FXML
    private VBox rootNode;
    @FXML
    private SafeTextField nameField;
    @FXML
    private ComboBox<String> fxmlPackage;
    @FXML
    private CheckBox addActivity;

    private String oldName;
    private String oldPackage;
    private boolean oldAdd;

    private boolean editable = true;

    private ActivityType actType;

    @FXML
    private void initialize()
    {
        // The built-in form packages; any other package may be typed in.
        fxmlPackage.setItems(FXCollections.observableArrayList(
                "/quasalor/admedfx/activities/", "/quasalor/admedfx/activities/eye/"));
    }

    @Override
    public void setData(ActivityType data)
    {
        actType = data;
        nameField.setText(data == null ? "" : data.getName());
        nameField.setDisable(data != null);
        fxmlPackage.setValue(data == null ? null : data.getFxmlPackage().orElse(null));
        addActivity.setSelected(data == null || data.isAddActivity());

        // The snapshot is taken after the controls are filled, so isDirty is false straight after
        // setData; for a new type it holds "", "" and true.
        oldName = nameField.getText();
        oldPackage = getPackage();
        oldAdd = addActivity.isSelected();
    }

    @Override
    public String getTitle()
    {
        return (actType == null ? "New" : "Edit") + " Activity Type";
    }

    @Override
    public Node getView()
    {
        return rootNode;
    }

    @Override
    public boolean setEditable(boolean ed)
    {
        if (!isReadOnly())
        {
            editable = ed;
        }
        // Reports whether the asked-for state now holds; isReadOnly is false here, so the flag is
        // always set and this returns true.
        return ed == editable;
    }

    @Override
    public boolean isEditable()
    {
        return !isReadOnly() && editable;
    }

    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    @Override
    public boolean isDirty()
    {
        String newName = nameField.getText();
        // A blank name is never saved.
        if (newName == null || newName.isBlank())
        {
            return false;
        }
        // The trimmed name is compared, so typing "Biometry " over "Biometry" alone does not count
        // as a change.
        return !newName.trim().equals(oldName) || !getPackage().equals(oldPackage)
                || addActivity.isSelected() != oldAdd;
    }

    /**
     * The chosen package, trimmed; never null. Once shown, the typed text is committed first.
     */
    private String getPackage()
    {
        if (fxmlPackage.getSkin() != null)
        {
            // An editable ComboBox keeps typed text in its editor until it is committed, so
            // without this a typed package would be missed.
            fxmlPackage.commitValue();
        }
        String pkg = fxmlPackage.getValue();
        return pkg == null ? "" : pkg.trim();
    }

    @Override
    public EditorSaveResult save()
    {
        if (actType == null)
        {
            actType = CayenneUtils.newObject(ActivityType.class);
            // Trimmed the same way as in isDirty; an existing type's name is never set here.
            actType.nameProperty().set(nameField.getText().trim());
        }
        actType.setActProc(addActivity.isSelected() ? "Y" : "N");
        // An empty package clears the stored one: such a type uses the generated form.
        if (!getPackage().equals(oldPackage))
        {
            actType.setFxmlPackage(getPackage());
        }

        // FAILED and HAS_CHANGED both give ERROR, DUPLICATE_ERROR gives NOT_SAVED, and any other
        // result falls through to SAVED.
        switch (actType.save())
        {
            case FAILED:
            case HAS_CHANGED:
                DialogWrapper.showErrorDialog(rootNode.getScene().getWindow(),
                        null,
                        "The changes did not Save !?",
                        "Save Error !");
                return EditorSaveResult.ERROR;
            case DUPLICATE_ERROR:
                DialogWrapper.showErrorDialog(rootNode.getScene().getWindow(),
                        null,
                        nameField.getText().trim() + " already exists !",
                        "Save Error: Duplicate Activity Type !");
                return EditorSaveResult.NOT_SAVED;
            default:
        }
        return EditorSaveResult.SAVED;
    }

    @Override
    public void dispose() throws Exception
    {
        // Do nothing.
    }
}
