/*
 * Edits the name, colour, group, category and resource of one appointment type, or of a new one
 * when setData gets null. initialize fills the three editable combo boxes from the values existing
 * types already use. setData loads the fields and records their starting values, reading each
 * combo through text so that typed text counts. isDirty compares the current values with those
 * records. save writes the form onto the type, stores it, and turns the store's result into an
 * editor result, with an error dialog when the save fails or the name is a duplicate.
 */
package quasalor.admedfx.settings.procedures;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import quasalor.admedfx.tables.AppointmentType;
import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.SafeTextField;
import quasalor.javafx.editors.IEditor;

/**
 * AppointmentTypeEditor: allows adding and editing of an Appointment Type.
 * The group, category and resource lists offer the values other types already use.
 */
public class AppointmentTypeEditor implements IEditor<AppointmentType>
{

    @FXML
    private VBox rootNode;
    @FXML
    private SafeTextField nameField;
    @FXML
    private ColorPicker colorPicker;
    @FXML
    private ComboBox<String> groupCombo;
    @FXML
    private ComboBox<String> categoryCombo;
    @FXML
    private ComboBox<String> resourceCombo;

    /**
     * Values as loaded by setData, used by isDirty to detect changes.
     */
    private String oldName, oldGroup, oldCategory, oldResource;
    private Color oldColor;

    private boolean editable = true;

    private AppointmentType aptType;

    @FXML
    private void initialize()
    {
        // The choices are read once, when the form loads; a save made here does not refresh them.
        List<AppointmentType> types = VisionsMap.getAppointmentTypes(false);
        groupCombo.setItems(FXCollections.observableList(valuesOf(types, AppointmentType::getGroup)));
        categoryCombo.setItems(FXCollections.observableList(valuesOf(types, AppointmentType::getCategory)));
        resourceCombo.setItems(FXCollections.observableList(valuesOf(types, AppointmentType::getResource)));
    }

    private static List<String> valuesOf(List<AppointmentType> types, Function<AppointmentType, String> field)
    {
        // Nulls and blanks are dropped and values are trimmed before duplicates are merged, so "
        // Laser", "Laser" and null give the single entry "Laser"; the list is in natural String
        // order, so upper case sorts first.
        return types.stream().map(field).filter(Objects::nonNull).map(String::trim)
                .filter(value -> !value.isEmpty()).distinct().sorted().collect(Collectors.toList());
    }

    @Override
    public void setData(AppointmentType data)
    {
        aptType = data;
        nameField.setText(data == null ? "" : data.nameProperty().get());
        colorPicker.setValue(data == null ? Color.BLACK : data.colorProperty().get());
        groupCombo.setValue(data == null ? null : data.getGroup());
        categoryCombo.setValue(data == null ? null : data.getCategory());
        resourceCombo.setValue(data == null ? null : data.getResource());

        // The starting values are taken after the controls are set, so they match what is shown;
        // going through text makes a null group and an empty one both "".
        oldName = nameField.getText();
        oldColor = colorPicker.getValue();
        oldGroup = text(groupCombo);
        oldCategory = text(categoryCombo);
        oldResource = text(resourceCombo);
    }

    /**
     * The value of an editable combo box, trimmed; never null. Once shown, the typed text is
     * committed first.
     */
    private static String text(ComboBox<String> combo)
    {
        // The commit is skipped before the skin exists; once the combo is shown, commitValue moves
        // the editor's typed text into the value, so text not yet confirmed with Enter still
        // counts.
        if (combo.getSkin() != null)
        {
            combo.commitValue();
        }
        String value = combo.getValue();
        return value == null ? "" : value.trim();
    }

    @Override
    public String getTitle()
    {
        return (aptType == null ? "New" : "Edit") + " Appointment Type";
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
        // Any single difference makes the form dirty; for example, changing only the group from ""
        // to "Laser" returns true.
        return !newName.trim().equals(oldName) || !colorPicker.getValue().equals(oldColor)
                || !text(groupCombo).equals(oldGroup) || !text(categoryCombo).equals(oldCategory)
                || !text(resourceCombo).equals(oldResource);
    }

    @Override
    public EditorSaveResult save()
    {
        if (aptType == null)
        {
            // A new object is made only on the first save; later saves from this editor update the
            // same object, and getTitle then reads "Edit".
            aptType = CayenneUtils.newObject(AppointmentType.class);
        }
        String newName = nameField.getText().trim();
        aptType.nameProperty().set(newName);
        // The stored colour is replaced only when a different colour was picked, so an unchanged
        // type keeps its colour value as loaded.
        if (!colorPicker.getValue().equals(oldColor))
        {
            aptType.colorProperty().set(colorPicker.getValue());
        }
        // Stored as empty text rather than null, as the type lists compare these values.
        aptType.setGroup(text(groupCombo));
        aptType.setCategory(text(categoryCombo));
        aptType.setResource(text(resourceCombo));

        // FAILED and HAS_CHANGED both give ERROR, a duplicate name gives NOT_SAVED, and every
        // other result counts as SAVED.
        switch (aptType.save())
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
                        newName + " already exists !",
                        "Save Error: Duplicate Appointment Type !");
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
