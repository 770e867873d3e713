/*
 * Edits a string that lays out a comparison view as an ordered row of items: free text,
 * appointment fields, result fields and labeled result fields. setData parses the string into
 * Labels inside a drag-and-drop FlowPane, each tagged with its FieldType as user data. The user
 * adds items by double-clicking fields in the activity tree or typing text, reorders them
 * horizontally, and clicks an item to select, edit, relabel or remove it. isDirty turns the Labels
 * back into a string and compares it with the loaded one, and save sends that string to the editor
 * listeners.
 */
package quasalor.admedfx.settings;

import java.util.List;
import java.util.function.Predicate;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import quasalor.admedfx.forms.fields.AppointmentFields;
import quasalor.admedfx.tables.ActivityResultField;
import quasalor.admedfx.tables.ActivityType;
import quasalor.admedfx.tables.ActivityTypeOrField;
import quasalor.javafx.CayenneTreeItem;
import quasalor.javafx.DragAndDropPane;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.editors.NotifyingEditor;

public class ComparisonViewField extends NotifyingEditor<String> {
    @FXML
    private        VBox                                 rootNode;
    @FXML
    private        FlowPane                             itemsBox;
    @FXML
    private        Label                                textLabel;
    @FXML
    private        TextField                            textField;
    @FXML
    private        TextField                            searchField;
    @FXML
    private        CheckBox                             resultCheckBox;
    @FXML
    private        TreeTableView<ActivityTypeOrField>   fieldTree;

    /**
     * Graphic for the small remove button that addNewItem attaches to the right of every item.
     */
    private final  Image                                REMOVE_ICON  = new Image("/icons/exit-small.png");
    private        DragAndDropPane                      dndPane;
    /**
     * Prefix shown on labeled result items; LABEL_LEN is how many characters are stripped to
     * recover the bare result name, e.g. "Labeled: Sodium" gives "Sodium".
     */
    private final  String                               LABEL        = "Labeled: ";
    private final  int                                  LABEL_LEN    = LABEL.length();
    private final  String                               ITEM_STYLE   = "summaryViewEditor-item";
    private final  String                               SELECTED_STYLE  = "summaryViewEditor-item-selected";
    private final  ActivityType                         APPOINTMENT_ACTIVITY = new AppointmentFields();
    private        List<ActivityType>                   actList;
    /**
     * Holds the prompt text read from textLabel at initialization, so it can be restored after the
     * label is switched to "Edit Text:".
     */
    private        String                               ADD_TEXT;
    /**
     * The string last loaded by setData ("" when null was passed), which isDirty compares against.
     */
    private        String                               fieldData;
    /**
     * Serialized form built by isDirty; save reuses it rather than rebuilding it.
     */
    private        String                               changedData;
    /**
     * The item currently highlighted with SELECTED_STYLE, or null; the click, text-field and
     * checkbox handlers all read and reset it.
     */
    private        Label                                selectedItem;

    /**
     * Stored as the user data of each item Label; this decides how the item is shown, edited and
     * serialized.
     */
    private enum FieldType { APPOINTMENT, LABELED_RESULT, RESULT, TEXT}

    @FXML
    private void initialize() {
        dndPane  = new DragAndDropPane(itemsBox);
        dndPane.constrainDragMovement(DragAndDropPane.Direction.HORIZONTAL_ONLY);
        ADD_TEXT = textLabel.getText();
        actList  = ActivityType.getTypes();
        // The appointment pseudo-type goes first so appointment fields head the tree; handlers
        // recognize it by reference against APPOINTMENT_ACTIVITY.
        actList.add(0, APPOINTMENT_ACTIVITY);
        fieldTree.setRoot(new CayenneTreeItem<>((List) actList, new String[]{"resultFields"}));
        fieldTree.setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY);
    }

    @FXML
    private void handleResultLabel() {
        if ( selectedItem != null ) {
            String    text  = selectedItem.getText();

            // Only result items react: LABELED_RESULT falls to the unlabel step below, RESULT is
            // given the prefix when the box is ticked, and TEXT or APPOINTMENT items leave
            // unchanged.
            switch ( (FieldType)selectedItem.getUserData()) {
                case LABELED_RESULT :    break;
                case RESULT :
                    if ( resultCheckBox.isSelected() ) {
                        selectedItem.setUserData(FieldType.LABELED_RESULT);
                        selectedItem.setText(LABEL + text);
                    }
                    break;
                default     : return;
            }
            if ( !resultCheckBox.isSelected() ) {
                selectedItem.setText(text.substring(LABEL_LEN));
                selectedItem.setUserData(FieldType.RESULT);
            }
        }
    }

    @FXML
    private void handleTextField() {
        String    text = textField.getText();

        // With a text item selected the field edits that item in place, and an empty entry deletes
        // it; otherwise a non-empty entry appends a new text item and clears the field.
        if ( selectedItem != null && selectedItem.getUserData() == FieldType.TEXT ) {
            if ( text == null || text.isEmpty() ) {
                itemsBox.getChildren().remove(selectedItem);
                selectedItem = null;
            }
            else selectedItem.setText(text);
        }
        else
            if ( text != null && !text.isEmpty() ) {
                addNewItem(text, FieldType.TEXT);
                textField.setText(null);
            }
    }

    /**
     * Builds an item as a Label whose graphic is a second Label holding the remove icon; both
     * share mouseClickHandler, which tells them apart because only the item carries a FieldType in
     * its user data.
     */
    private void addNewItem(String text, FieldType ft) {
        Label   removeIcon = new Label(null, new ImageView(REMOVE_ICON));
        Label   newItem;

        removeIcon.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        removeIcon.setOnMouseClicked(this::mouseClickHandler);
        newItem    = new Label(text, removeIcon);
        newItem.setContentDisplay(ContentDisplay.RIGHT);
        newItem.setOnMouseClicked(this::mouseClickHandler);
        newItem.getStyleClass().add(ITEM_STYLE);
        newItem.setUserData(ft);
        dndPane.addNode(newItem);
    }

    private void mouseClickHandler(MouseEvent ME) {
        Label    item = (Label)ME.getSource();

        // The remove icon carries no user data: remove the item it belongs to
        if ( item.getUserData() == null ) {
            item = (Label)item.getParent();
            itemsBox.getChildren().remove(item);
            item.setGraphic(null);
            ME.consume();
            if ( item != selectedItem ) return;
        }
        if ( item == selectedItem ) {
            selectedItem = null;
            item.getStyleClass().remove(SELECTED_STYLE);
            // Deselect branch: the item was clicked a second time, or it was the selected item
            // being removed.
            resultCheckBox.setSelected(item.getUserData() != FieldType.LABELED_RESULT);
            textLabel.setText(ADD_TEXT);
            textField.setText(null);
        }
        else {
            resultCheckBox.setSelected(false);
            // Cases fall through on purpose. TEXT loads the text for editing and then disables the
            // checkbox like APPOINTMENT; LABELED_RESULT ticks the box, then runs the RESULT reset
            // of the prompt and field, then the default that enables the box.
            switch ( (FieldType)item.getUserData()) {
                case TEXT               : textField.setText(item.getText());
                                          textLabel.setText("Edit Text:");
                                          textField.requestFocus();
                case APPOINTMENT        : resultCheckBox.setDisable(true); break;
                case LABELED_RESULT     : resultCheckBox.setSelected(true);
                case RESULT             : textLabel.setText(ADD_TEXT);
                                          textField.setText(null);
                default                 : resultCheckBox.setDisable(false); break;
            }
            if ( selectedItem != null )  selectedItem.getStyleClass().remove(SELECTED_STYLE);
            item.getStyleClass().add(SELECTED_STYLE);
            selectedItem = item;
        }
    }

    @FXML
    private void handleSelection(MouseEvent ME) {
        TreeItem<ActivityTypeOrField> item = fieldTree.getSelectionModel().getSelectedItem();

        if ( item == null ) return;
        if ( ME.getClickCount() == 1 ) {
            // For a field row the checkbox state depends on its parent activity type.
            if ( item.isLeaf() ) item = item.getParent();
            // Labeling applies only to results, so the box is disabled for the appointment type
            // unless a result item is currently selected.
            resultCheckBox.setDisable(item.getValue() == APPOINTMENT_ACTIVITY &&
                             ( selectedItem == null || selectedItem.getUserData() == FieldType.TEXT ||
                               selectedItem.getUserData() == FieldType.APPOINTMENT ));
        }
        else if ( ME.getClickCount() > 1 && item.isLeaf() && item.getValue() instanceof ActivityResultField ) {
                String    text    = ((ActivityResultField)item.getValue()).getResultName();
                FieldType fldTyp = null;

                // A double-clicked field under the appointment type becomes an appointment item;
                // any other field becomes a result, labeled if the checkbox is ticked.
                if ( item.getParent().getValue() == APPOINTMENT_ACTIVITY )
                    fldTyp  = FieldType.APPOINTMENT;
                else {
                    if ( resultCheckBox.isSelected() ) {
                        fldTyp  = FieldType.LABELED_RESULT;
                        text    = LABEL + text;
                    }
                    else fldTyp  = FieldType.RESULT;
                }
                addNewItem(text, fldTyp);
            }
    }

    @FXML
    private void searchActivityFields() {
        String                                 searchTerm = searchField.getText();
        Predicate<ActivityTypeOrField>         filter     = null;

        // Activity types always pass so that matching fields keep their parent rows; an empty term
        // leaves the filter null.
        if ( !searchTerm.isEmpty() )  filter = cdo -> (cdo instanceof ActivityType) || cdo.toString().contains(searchTerm);
        fieldTree.setRoot(new CayenneTreeItem<>((List) actList, new String[]{"resultFields"}, filter));
    }

    @Override
    public void setData(String data) {
        fieldData = data == null ? "" : data;
        itemsBox.getChildren().clear();
        selectedItem  = null;
        changedData   = null;
        if ( data != null ) {
            // Brackets are dropped and the string is split on braces, so
            // "{Result:Glucose}Hello{Label Result:Na}" yields "Result:Glucose", "Hello" and "Label
            // Result:Na", with empty pieces skipped.
            for(String f : data.replaceAll("[\\[\\]]", "").split("[{}]")) {
                if ( f != null && !f.isEmpty() ) {
                    String[]    part   = f.split("[:]");
                    FieldType   fldTyp = null;
                    String      text   = null;

                    // A piece with exactly one colon is a field reference: no "Result" in the
                    // source means appointment, a source starting with "Label" means labeled
                    // result, and anything else a plain result. Any other piece becomes a text
                    // item.
                    if ( part.length == 2 ) {
                        text = part[1];
                        if ( part[0].indexOf("Result") < 0 )
                            fldTyp = FieldType.APPOINTMENT;
                        else
                            if ( part[0].startsWith("Label")) {
                                fldTyp = FieldType.LABELED_RESULT;
                                text   = LABEL + text;
                            }
                            else fldTyp = FieldType.RESULT;
                    }
                    else {
                        fldTyp  = FieldType.TEXT;
                        text    = f;
                    }
                    addNewItem(text, fldTyp);
                }
            }
        }
    }

    @Override
    public boolean isDirty() {
        changedData  = "";
        // Items are read in their current on-screen order, so dragging items to new places alone
        // makes the editor dirty.
        for(Node item : itemsBox.getChildren()) {
            String    text = ((Label)item).getText();

            switch ( (FieldType)item.getUserData() ) {
                // Appointment items are written with the category that AppointmentFields reports
                // for their text, in place of the word "Result".
                case APPOINTMENT    : String source = AppointmentFields.getCategory(text);
                                      changedData += '{' + source + ':' + text + '}';
                                      break;
                case LABELED_RESULT : changedData += "{Label Result:" + text.substring(LABEL_LEN) + '}';
                                      break;
                case RESULT         : changedData += "{Result:" + text + '}';
                                      break;
                case TEXT           : changedData += text;
                                      break;
            }
        }
        if ( fieldData.compareTo(changedData) != 0 ) return true;
        return false;
    }

    @Override
    public IEditor.EditorSaveResult save() {
        // Once isDirty has run, changedData is non-null and the listeners get it without another
        // check.
        if ( changedData == null && !isDirty() )  return IEditor.EditorSaveResult.NOT_SAVED;
        notifyEditorUpdateListener(changedData, NotifyType.UPDATE);
        return IEditor.EditorSaveResult.SAVED;
    }

    @Override
    public String getTitle() {
        return "Comparison View Field Editor";
    }

    @Override
    public Node getView() {
        return rootNode;
    }
}
