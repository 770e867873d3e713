/*
 * Lets a user choose a category (account groups, appointment types, exam/activity types, image
 * tags or procedure groups), pick one item from it, and link procedure codes to that item. In the
 * procedure-code category the list shows a group's own codes, which can also be created, edited
 * and permanently deleted. Choosing a category fills the item list, and choosing an item shows its
 * procedures. Entries typed into the autofill box are then added to that item. The fields
 * selectedGroup and selectedActivity carry this state between handlers, and an item is saved
 * whenever the selection moves away from it. The master code list is loaded on a background thread
 * and kept sorted, because lookups binary-search it.
 */
package quasalor.admedfx.settings.procedures;

import java.io.IOException;
import java.util.Collections;

import javafx.application.Application;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import quasalor.admedfx.consultation.ActivityEnum;
import quasalor.admedfx.tables.AccountGroup;
import quasalor.admedfx.tables.AppointmentType;
import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.ProcedureActivityInterface;
import quasalor.admedfx.tables.ProcedureCode;
import quasalor.admedfx.tables.ProcedureGroup;
import quasalor.admedfx.tables.ProcedureInterface;
import quasalor.admedfx.tables.SaveResult;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.SafeTextField;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.IEditor;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;
import others.controlsfx.dialog.DialogType;
import others.ngopal.control.AutoFillTextBox;

/**
 * Runs either embedded as an IEditor with no input data, or standalone through start and main.
 */
public class ProcedureCodeAssignments extends Application implements IEditor<Void> {

    /**
     * Owner of every dialog window opened here, and the node returned by getView.
     */
    @FXML
    private GridPane rootNode;

    @FXML
    private ComboBox<ActGrp> activityGroup;

    @FXML
    private ListView<ProcedureActivityInterface> activities;

    @FXML
    private Button addActivity, editActivity;

    /**
     * Shows the procedures of selectedActivity; its items wrap the list returned by getProcedures,
     * so sorting them reorders that list too.
     */
    @FXML
    private ListView<ProcedureCode> activityProcedures;

    /**
     * Holds the master list of all procedure codes as its data; masterLookUp and
     * postProcedureCodeEdit rely on that list staying sorted.
     */
    @FXML
    private AutoFillTextBox<ProcedureCode> procedure;

    /**
     * The item whose procedures are shown; it is committed when the selection changes, when the
     * category changes and on stop, and it is null until an item is first picked.
     */
    private ProcedureActivityInterface selectedActivity;
    /**
     * Category currently in use; addTypeAction reloads it from the combo box before acting.
     */
    private ActGrp selectedGroup;

    @FXML
    void initialize() {

        // The combo box shows each constant through its toString, so the labels come from the enum
        // bodies below.
        activityGroup.setItems(FXCollections.observableArrayList(ActGrp.values()));
        activityGroup.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> activityGroupChanged(observable, oldValue, newValue));
        // The account groups category is offered only when the admin screen's FXML URL ends with
        // "Extended.fxml".
        if ( !ActivityEnum.ADMIN.getFxmlUrl().endsWith("Extended.fxml") ) {
            activityGroup.getItems().remove(ActGrp.ACCOUNT_TYPES);
        }

        activities.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> activityChanged(observable, oldValue, newValue));
        // A double click on an item opens its editor, just like the edit button.
        activities.setOnMouseClicked(ME -> {
            if ( ME.getClickCount() > 1 ) editTypeAction();
        });
        activities.setCellFactory(listView -> getActivityCell(listView));

        // Double-click editing only acts in the procedure-code category, while the Delete key
        // unlinks, or deletes, the selected code.
        activityProcedures.setOnMouseClicked(event -> editProcedure(event));
        activityProcedures.setOnKeyPressed(event -> removeProcedure(event));
        activityProcedures.setPlaceholder(getHelpText());

        procedure.getTextField().setPromptText("Type procedure Code and/or Text to add to list below.");
        procedure.getTextField().setOnAction((event -> addProcedure()));
        procedure.setFilterStyle(AutoFillTextBox.FilterStyle.CONTAINS);
        procedure.setListLimit(100);
        // Kept disabled until an item is selected, because a code has nowhere to be linked before
        // then; activityChanged enables it.
        procedure.setDisable(true);

        // Fetches the codes off the FX thread; Task runs succeeded on the FX thread, where the
        // box's data can be replaced.
        new Thread(new Task<ObservableList<ProcedureCode>>() {

            @Override
            protected ObservableList<ProcedureCode> call() throws Exception {
                return FXCollections.observableList(VisionsMap.getProcedureCodes());
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void succeeded() {
                procedure.setData(getValue());
            }

        }).start();
    }



    /**
     * Builds the read-only, wrapping placeholder shown before any category is picked.
     */
    public TextArea getHelpText() {
        TextArea text = new TextArea("\n"
                                   + "This for the ADDITION and EDITING of Account Codes, Activities, Appointment Types, Image/PDF Tags, and Procedure Codes.\n" + "\n"
                                   + "Additionally each Account Code, Activity, Appointment Type, and Image/PDF Tag can be linked to one or more Procedure Codes so that whenever any of the former are used in an Appointment then the associated procedure codes will automatically be added.\n" + "\n"
                                   + "Take NOTE that a procedure code will only be added once to an appointment, even if multiple items reference it or if an item is used more than once. Duplicate procedure codes can however be added manually to an appointment if required.\n");
        text.setStyle("-fx-background-radius: 0, 0, 0;");
        text.setEditable(false);
        text.setWrapText(true);
        return text;
    }



    // =====================================================================================================================
    // Account/Activity Group Editing

    private void activityGroupChanged(ObservableValue<? extends ActGrp> observable, ActGrp oldGrp, ActGrp newGrp) {
        selectedGroup = newGrp;
        // Fetches a fresh list from the category each time, so new items created elsewhere appear.
        activities.setItems((ObservableList) newGrp.getItems());
        activityProcedures.setPlaceholder(newGrp.getHelpText());
        // Commits the item that was shown before it is dropped, so links added under the old
        // category are not lost.
        if ( selectedActivity!=null ) {
            selectedActivity.save();
            activityProcedures.setItems(FXCollections.emptyObservableList());
            selectedActivity = null;
        }
        activities.getSelectionModel().clearSelection();

        // Procedure groups are not created or renamed here, so both buttons are disabled for that
        // category.
        boolean noAddOrEdit = (selectedGroup==ActGrp.PROCEDURE_CODES);
        editActivity.setDisable(noAddOrEdit);
        addActivity.setDisable(noAddOrEdit);
    }



    /**
     * Also called directly by postProcedureCodeEdit with a null observable to force a save and
     * reload. A null newVal empties the procedure list but leaves selectedActivity pointing at the
     * previous item.
     */
    private void activityChanged(ObservableValue<? extends ProcedureActivityInterface> observable, ProcedureActivityInterface oldVal, ProcedureActivityInterface newVal) {
        if ( selectedActivity!=null ) {
            // commit the previous selected activity to the db
            selectedActivity.save();
        }
        else activityProcedures.setPlaceholder(new Label("No Procedures Found"));
        if ( newVal==null ) activityProcedures.setItems(FXCollections.emptyObservableList());
        else {
            // Enabled once and then left enabled.
            if ( procedure.isDisabled() ) procedure.setDisable(false);
            activityProcedures.setItems(FXCollections.observableList(newVal.getProcedures()));
            selectedActivity = newVal;
        }
    }



    /**
     * Cells are reused for different items, so any earlier bindings are undone before binding to
     * the new item. Without this, a cell would keep showing the old item's name or colour.
     */
    private ListCell<ProcedureActivityInterface> getActivityCell(@SuppressWarnings("unused") ListView<ProcedureActivityInterface> listView) {
        return new ListCell<ProcedureActivityInterface>() {
            @Override
            public void updateItem(ProcedureActivityInterface item, boolean empty) {
                if ( textProperty().isBound() ) textProperty().unbind();
                if ( textFillProperty().isBound() ) textFillProperty().unbind();
                super.updateItem(item, empty);
                if ( !empty ) {
                    textProperty().bind(item.nameProperty());
                    // Only appointment types carry a colour; every other item is drawn in black.
                    if ( item instanceof AppointmentType ) {
                        textFillProperty().bind(((AppointmentType)item).colorProperty());
                    }
                    else {
                        textFillProperty().set(Color.BLACK);
                    }
                }
                else {
                    // The text must be unbound before setText is called on an empty cell, which
                    // the unbinding at the top ensures.
                    setText(null);
                }
            }
        };
    }



    @FXML
    void addTypeAction() {
        // A null item passed to the editors means create a new one. PROCEDURE_CODES falls through
        // to default, matching its disabled button.
        selectedGroup = activityGroup.getValue();
        if ( selectedGroup==null ) return;

        switch (selectedGroup) {
            case ACCOUNT_TYPES:
                editAccountGroup(null);
                break;

            case APPOINTMENT_TYPES:
                edit(AppointmentTypeEditor.class, null);
                break;

            case ACTIVITY_TYPES:
                edit(ActivityTypeEditor.class, null);
                break;

            case IMAGE_TYPES:
                edit(ImageGroupEditor.class, null);
                break;

            default:
                break;

        }
    }



    @FXML
    void editTypeAction() {
        // Edits the selected item in the matching editor; the cast in the account case holds
        // because that list is filled from getAccountGroups.
        if ( selectedActivity==null ) return;

        switch (selectedGroup) {
            case ACCOUNT_TYPES:
                editAccountGroup((AccountGroup)selectedActivity);
                break;

            case APPOINTMENT_TYPES:
                edit(AppointmentTypeEditor.class, selectedActivity);
                break;

            case ACTIVITY_TYPES:
                edit(ActivityTypeEditor.class, selectedActivity);
                break;

            case IMAGE_TYPES:
                edit(ImageGroupEditor.class, selectedActivity);
                break;

            default:
                break;

        }
    }



    /**
     * Asks for a name in a small dialog, then creates or renames the group. With a null argument
     * the title becomes "New Account Code Group", since "Account Code Groups" has "Groups"
     * replaced by "Group"; otherwise it becomes "Edit Account Code Group".
     */
    private void editAccountGroup(AccountGroup accountGrp) {
        String title = selectedGroup.toString().replaceAll("Groups", "Group");
        String oldName = "";
        if ( accountGrp==null ) title = "New " + title;
        else {
            title = "Edit " + title;
            oldName = accountGrp.getName();
        }

        SafeTextField nameField = new SafeTextField(oldName);
        nameField.setPrefWidth(200);
        HBox nameBox = new HBox(6, new Label("Name:"), nameField);
        nameBox.getStylesheets().add("/styles/base.css");
        nameBox.setAlignment(Pos.CENTER_LEFT);

        Action response = DialogWrapper.showCustomDialog(rootNode.getScene().getWindow(), nameBox, title, DialogType.INPUT, DialogWrapper.OK_CANCEL);
        // Read after the dialog returns its response; surrounding spaces are dropped, so a name of
        // only spaces counts as empty.
        String newName = nameField.getText().trim();


        // Cancel or a blank name does nothing, and no new group object is created in that case.
        if ( response==DialogAction.OK && !newName.isEmpty() ) {
            if ( accountGrp==null ) {
                accountGrp = CayenneUtils.newObject(AccountGroup.class);
            }
            accountGrp.nameProperty().set(newName);
            // Each result is handled in turn: a FAILED save shows an error, DUPLICATE_ERROR is
            // handled below, and any other result counts as success.
            switch (accountGrp.save()) {
                case FAILED:
                    DialogWrapper.showErrorDialog(rootNode.getScene().getWindow(), null,
                            "The changes did not Save !?", "Save Error !");
                    break;

                case DUPLICATE_ERROR:
                    DialogWrapper.showErrorDialog(rootNode.getScene().getWindow(), newName + " already exists !", "Duplicate Account Group", "Save Error !");
                    // Reopens the dialog on the same object, which now has a name, so the retry is
                    // titled "Edit …". Once that call returns, a "New" outer call still refreshes
                    // the list.
                    editAccountGroup(accountGrp);
                    if ( title.startsWith("New") ) {
                        activities.setItems((ObservableList) selectedGroup.getItems());
                    }
                    break;

                default:
                    // New groups need the list fetched again; renamed ones already update through
                    // the cell's bound name property.
                    if ( title.startsWith("New") ) {
                        activities.setItems((ObservableList) selectedGroup.getItems());
                    }
                    break;
            }
        }
    }



    /**
     * Shows any item editor in an OK/Cancel dialog and saves it when confirmed and dirty. A null
     * item means create.
     */
    @SuppressWarnings("unchecked")
    private void edit(Class<? extends IEditor<? extends ProcedureInterface>> clazz, ProcedureInterface item) {
        IEditor<ProcedureInterface> editor = (IEditor) FxmlBase.loadController(clazz);
        // A controller that fails to load ends the action silently.
        if ( editor==null ) return;

        editor.setData(item);

        Action response = DialogWrapper.showCustomDialog(rootNode.getScene().getWindow(), editor.getView(),
                                                         editor.getTitle(), DialogType.INPUT, DialogWrapper.OK_CANCEL);

        if ( response==DialogAction.OK && editor.isDirty() ) {
            getView().setCursor(Cursor.WAIT);
            StatusBar.setText("Saving " + editor.getTitle());
            StatusBar.startProgress();
            // The 50 ms delay lets the wait cursor and status text be drawn before the save runs.
            DelayedFx.runLater(50, () -> {
                IEditor.EditorSaveResult saveResult = editor.save();
                StatusBar.setText(editor.getTitle() + " " + saveResult);
                getView().setCursor(Cursor.DEFAULT);
                StatusBar.stopProgress();
                try {
                    editor.dispose();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // The editor is reopened on the same item, so a new item reopens an empty editor.
                if ( saveResult==IEditor.EditorSaveResult.NOT_SAVED ) {
                    // not saved, so reopen the editor and let the user correct it.
                    DelayedFx.runLater(50, () -> edit(clazz, item));
                }
                else if ( clazz==ProcedureCodeEditor.class ) {
                    // Procedure code edits always go through postProcedureCodeEdit, which decides
                    // whether the code must be added to the lists.
                    postProcedureCodeEdit((ProcedureCode)item);
                }
                else if ( item==null ) {
                    // adding a new item so may need to be added to the lists.
                    activities.setItems((ObservableList) selectedGroup.getItems());
                }
            });
        }
        else try {
            // On cancel, or when nothing changed, the editor is disposed without saving; dispose
            // failures are printed, not rethrown.
            editor.dispose();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }



    @FXML
    void addProcedure() {
        // Uses the entry picked from the autofill list if there is one; otherwise the typed text
        // is interpreted below.
        ProcedureCode code = procedure.getItem();
        String input = procedure.getText();

        if ( code==null ) {
            // In the procedure-code category, typed text longer than five characters is treated as
            // a new code. The first five characters become the code and the rest the description;
            // see createNewProcedure.
            if ( selectedGroup==ActGrp.PROCEDURE_CODES && input.length()>5 ) {
                edit(ProcedureCodeEditor.class, createNewProcedure(input));
                return;
            }
            else if ( input.length()==4 ) {
                // maybe someone typed in and we can match it
                ProcedureCode dummy = new ProcedureCode();
                dummy.setCode(input);
                code = masterLookUp(dummy);
            }
        }

        // Links a code only when an item is selected and the code is not already shown.
        // binarySearch needs the shown list sorted, which the sort after each add and remove
        // keeps.
        if ( code!=null && selectedActivity!=null && Collections.binarySearch(activityProcedures.getItems(), code)<0) {
            selectedActivity.addToProcedures(code);
            FXCollections.sort(activityProcedures.getItems());
        }

        // Focus moves to the list and the box is cleared even when nothing was added.
        activityProcedures.requestFocus();
        procedure.clear();
    }


    /**
     * Requires input longer than five characters, which addProcedure checks. For "AB12 Lens
     * fitting", the id is "AB12" (from "AB12 " trimmed) and the description is "Lens fitting". The
     * cast holds because this path runs only in the procedure-code category.
     */
    private ProcedureCode createNewProcedure(String input) {
        String id = input.substring(0,5).trim();
        String text = input.substring(5).trim();
        ProcedureCode newCode = CayenneUtils.newObject(ProcedureCode.class);
        newCode.setGroup((ProcedureGroup)selectedActivity);
        newCode.setDescription(text);
        newCode.setCode(id);
        return newCode;
    }


    /**
     * A new code that already exists in the master list is rejected with a warning. Otherwise it
     * is inserted and re-sorted so that binary searches still work. It is then selected in the
     * autofill list so addProcedure links it to the current group.
     */
    private void postProcedureCodeEdit(ProcedureCode code) {
        // test whether we need to add it to the lists or not
        if ( code.isNew() ) {
            if ( masterLookUp(code)!=null ) {
                DialogWrapper.showWarningDialog(getView().getScene().getWindow(),
                                                null, "This procedure code " + code.getCode() + " already exists !", "Duplicate Code");
                return;
            }
            procedure.getData().add(code);
            FXCollections.sort(procedure.getData());
            procedure.getListview().getSelectionModel().select(code);
            addProcedure();
        }
        else {
            // For an existing code the current group is deselected and reselected: this commits
            // the group and reloads its list, so the edited code is shown again.
            ProcedureActivityInterface procAct = selectedActivity;
            activityChanged(null, selectedActivity, null);
            activityChanged(null, null, procAct);
        }
    }


    /**
     * Returns the instance held in the master list, not the search key, or null when absent or
     * while the master list is unsorted.
     */
    private ProcedureCode masterLookUp(ProcedureCode code) {
        int foundIndex = Collections.binarySearch(procedure.getData(), code);
        if ( foundIndex>-1 ) {
            return procedure.getData().get(foundIndex);
        }
        return null;
    }

    /**
     * Only the procedure-code category allows editing a code itself; elsewhere codes are merely
     * linked.
     */
    @FXML
    void editProcedure(MouseEvent ME) {
        if ( ME.getClickCount()>1 && selectedGroup == ActGrp.PROCEDURE_CODES ) {
            ProcedureCode code = activityProcedures.getSelectionModel().getSelectedItem();
            if ( code!=null ) {
                edit(ProcedureCodeEditor.class, code);
            }
        }
    }



    @FXML
    void removeProcedure(KeyEvent KE) {
        if ( KE.getCode()==KeyCode.DELETE ) {
            ProcedureCode code = activityProcedures.getSelectionModel().getSelectedItem();
            if ( code!=null ) {
                ObservableList<ProcedureCode> items = activityProcedures.getItems();
                if ( selectedGroup==ActGrp.PROCEDURE_CODES ) {
                    if ( code.getDependents().size()>0 ) {
                        DialogWrapper.showWarningDialog(getView().getScene().getWindow(), null,
                                                        "This procedure code is in use/linked.",
                                                        "Delete Procedure Code Error");
                        return;
                    }

                    Action response = DialogWrapper.showWarningDialog(getView().getScene().getWindow(), null,
                                                                      "Permanently delete procedure code " + code.getCode() + " ?",
                                                                      "Delete Procedure !", DialogWrapper.OK_CANCEL);
                    if ( response!=DialogAction.OK ) return;
                    procedure.getData().remove(code);
                }
                if ( items.size()==1 ) items.clear();
                selectedActivity.removeFromProcedures(code);
                // Re-sorting keeps the shown list ordered for the duplicate check in addProcedure.
                FXCollections.sort(items);
            }
        }
    }



    // =====================================================================================================================
    // The rest of the methods for FX setup etc

    public void start(Stage primaryStage) {
        FXMLLoader fxml = new FXMLLoader(this.getClass().getResource("/quasalor/admedfx/settings/procedures/ProcedureCodeAssignments.fxml"));
        try {
            Parent root = (Parent)fxml.load();
            Scene main = new Scene(root, 800, 400);
            main.getStylesheets().add("/styles/base.css");
            main.setFill(Color.LIGHTGREY);
            primaryStage.setTitle("Procedure Codes Assignments");
            primaryStage.setResizable(true);
            primaryStage.setScene(main);
            primaryStage.show();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }



    public static void main(String[] args) {
        launch(args);
    }



    /**
     * Commits the shown item before the JVM exits.
     */
    public void stop() {
        save();
        System.exit(0);
    }



    /**
     * Changes are not tracked, so any selected item counts as dirty.
     */
    @Override
    public boolean isDirty() {
        if ( selectedActivity!=null ) return true;
        return false;
    }


    /**
     * Commits the shown item; no EditorSaveResult is produced.
     */
    @Override
    public EditorSaveResult save() {
        if ( selectedActivity!=null ) {
            selectedActivity.save();
        }
        return null;
    }

    @Override
    public void setData(Void data) {
    }


    /**
     * Ignores the argument.
     */
    @Override
    public boolean setEditable(boolean editable) {
        return false;
    }


    @Override
    public String getTitle() {
        return "Procedure Code Assignments";
    }


    @Override
    public Node getView() {
        return rootNode;
    }


    @Override
    public boolean isEditable() {
        return true;
    }


    @Override
    public boolean isReadOnly() {
        return false;
    }


    /**
     * Drops the reference without saving, so callers that want pending links kept must call save
     * first.
     */
    @Override
    public void dispose() throws Exception {
        selectedActivity = null;
    }




    // =======================================================================================================================
    // ActGrp enum - a divide and conquer approach to handle the uniqueness of the different group types.

    private enum ActGrp {

        /**
         * Each constant supplies its own item fetch, its placeholder help node and its combo-box
         * label, so adding a category means adding a constant with those three members.
         */
        ACCOUNT_TYPES {

            ObservableList<? extends ProcedureActivityInterface> getItems() {
                // Wraps the fetched list rather than copying it, as do the next three categories.
                return FXCollections.observableList(VisionsMap.getAccountGroups(true));
            }

            Node getHelpText() {
                // Overwrites the shared info area; only one category's help is ever visible as the
                // placeholder at a time.
                info.setText("\n" +
                "The Day Planner can produce a report, for the accounts department, of all the patients that visited that day with their respective procedure codes.\n" + "\n" +
                "Accounts however may have there own code groups to simplify the capturing of all the procedure codes. So this is where those account groups can be created and the applicable procedure codes allocated to them.\n" + "\n" +
                "The Day Planner can then be printed with the best matching account codes appearing on the report instead, as well as any unmatched procedure codes.");
                return info;
            }

            public String toString() {
                return "Account Code Groups";
            }
        },




        APPOINTMENT_TYPES {

            ObservableList<? extends ProcedureActivityInterface> getItems() {
                return FXCollections.observableList(VisionsMap.getAppointmentTypes(true));
            }

            Node getHelpText() {
                info.setText("\n" +
                "Appointment types serve three functions:\n" + "\n" +
                "1. Their main purpose is to cater for appointments with differing procedure code allocations.\n" + "\n" +
                "2. They can be used to categorise appointments to search on or to book patients to.\n" + "\n" +
                "3. A type can be allocated a colour which is used in the [Previous] tab in an appointment.");
                return info;
            }

            public String toString() {
                return "Appointment / Surgery Types";
            }
        },




        ACTIVITY_TYPES {

            ObservableList<? extends ProcedureActivityInterface> getItems() {
                return FXCollections.observableList(VisionsMap.getActivityTypes(true));
            }

            Node getHelpText() {
                info.setText("\n" +
                "Each appointment can have one or more Examination forms, but only one of each.\n" + "\n" +
                "These forms are a way of capturing patient data in a structured way, which can then be compared to values from previous appointments or pulled into a reference letter.\n" + "\n" +
                "Editing an Exam/Activity will allow you to view the form and to either enable or disable it from appearing on the appointments action panel.");
                return info;
            }

            public String toString() {
                return "Exams / Activites";
            }
        },




        IMAGE_TYPES {

            ObservableList<? extends ProcedureActivityInterface> getItems() {
                return FXCollections.observableList(VisionsMap.getImageGroups(true));
            }

            Node getHelpText() {
                info.setText("\n" +
                "Image / PDF tags serve three functions:\n" + "\n" +
                "1. They can be used for costing, through procedure code allocations.\n" + "\n" +
                "2. They are used to group images in the [Previous] tab in an appointment.\n" + "\n" +
                "3. To aid importing of images by specifying a folder on your PC or network.");
                return info;
            }

            public String toString() {
                return "Image / PDF Tags";
            }
        },


        PROCEDURE_CODES {
            ObservableList<? extends ProcedureActivityInterface> getItems() {
                // Unlike the other categories, this copies the fetched groups into a new list.
                return FXCollections.observableArrayList(VisionsMap.getProcedureGroups());
            }

            Node getHelpText() {
                // No shared area here: a new label is built on each call.
                return new Label("No Procedure Group Selected");
            }

            public String toString() {
                return "Procedure Codes";
            }

        };

        /**
         * One text area shared by the four categories with written help, and styled once in the
         * static block below.
         */
        private static TextArea info = new TextArea();

        static {
            info.setStyle("-fx-background-radius: 0, 0, 0;");
            info.setEditable(false);
            info.setWrapText(true);
        }

        /**
         * Placeholder shown in the procedure list until an item of this category is selected.
         */
        abstract Node getHelpText();

        /**
         * Fresh list of the category's items for the item list; its elements must implement
         * ProcedureActivityInterface.
         */
        abstract ObservableList<? extends ProcedureActivityInterface> getItems();

    }

}
