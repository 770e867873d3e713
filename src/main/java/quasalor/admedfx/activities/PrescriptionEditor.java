/*
 * Runs the JavaFX editor in which a draft prescription for an appointment is built, saved and
 * turned into a PDF document. setData either creates a new script from the appointment or loads a
 * stored one. Background tasks then fill the previous-scripts tree and look for a recent approved
 * script to revise. Items are added through handleAddScriptItem from one of three dosage tabs and
 * kept both in thisScript and in itemTable. isModified, isNewScript and dosageError drive the
 * button bindings and block saving while any dosage is too long. The save, reload, build and PDF
 * paths each handle the SUCEEDED, SUCCEDED_NEW_INSTANCE, FAILED and HAS_CHANGED outcomes and keep
 * listeners in step through ADD, UPDATE and REMOVE notifications.
 */
package quasalor.admedfx.activities;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.Callback;
import javafx.util.converter.IntegerStringConverter;

import quasalor.admedfx.allergies.PatientAllergyNotes;
import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.DocumentMeta;
import quasalor.admedfx.tables.PatientDiagnosis;
import quasalor.admedfx.tables.PredefinedScript;
import quasalor.admedfx.tables.PredefinedScriptItem;
import quasalor.admedfx.tables.Prescription;
import quasalor.admedfx.tables.PrescriptionDetail;
import quasalor.admedfx.tables.PrescriptionMeta;
import quasalor.admedfx.tables.PrescriptionMetaItem;
import quasalor.admedfx.tables.Product;
import quasalor.admedfx.tables.Reference;
import quasalor.admedfx.tables.ReportSectionElement;
import quasalor.admedfx.tables.ReportTemplate;
import quasalor.admedfx.tables.ScriptInterface;
import quasalor.admedfx.tables.ScriptItemInterface;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.User;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.GlowHandler;
import quasalor.javafx.IconManager;
import quasalor.javafx.NumberFieldTableCellFactory;
import quasalor.javafx.SafeTextField;
import quasalor.javafx.StatusBar;
import quasalor.javafx.TableRowStyler;
import quasalor.javafx.editors.IData2;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;

import org.apache.commons.lang.StringUtils;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.Dialog;
import others.controlsfx.dialog.DialogAction;
import others.controlsfx.dialog.DialogType;
import others.hansolo.enzo.Notifier;
import others.ngopal.control.AutoFillTextBox;

/**
 * The appointment is the second data type: setData(meta, apt) opens either a stored prescription
 * or a new one, and switchData2 can move a new script onto another appointment.
 */
public class PrescriptionEditor extends ReportHtmlBase<PrescriptionMeta> implements IData2<PrescriptionMeta, Appointment>{
    @FXML BorderPane itemsPane;
    @FXML BorderPane transitionPane;
    @FXML BorderPane previewPane;
    @FXML
    TreeView<Object> prevScripts;
    @FXML
    AutoFillTextBox<Product> productField;
    private Product productItem;
    private Node prevScriptsContent;
    @FXML CheckBox mru;
    @FXML
    TabPane dosageTabs;
    @FXML
    ListView<String> dosageList;
    @FXML
    RadioButton hourlyOption;
    @FXML
    ComboBox<String> extraText;
    /**
     * Each toggle's userData string is copied into a matching label by ToggleListener, so these
     * groups fill pieces of the manual dosage text.
     */
    @FXML
    ToggleGroup timeGrp,na1grp,methodGrp,durationGrp;
    @FXML
    TextField qtyField, hourlyUnits, durationField, repeats;
    /**
     * These labels are concatenated in order in handleAddScriptItem's manual-entry branch to form
     * the dosage string, so their text must already hold any spacing it needs.
     */
    @FXML
    Label hourlyPrefix, when, na1, method, durationPrefix,
            duration, durationText, durationPlural;
    @FXML
    Label topDosageSelectedPreview;
    @FXML
    HBox manualDosagePreview;
    @FXML
    PatientAllergyNotes allergiesController;
    @FXML
    TableView<PrescriptionDetail> itemTable;
    @FXML
    TableColumn<PrescriptionDetail, String> itemProductCol;
    @FXML
    TableColumn<PrescriptionDetail, String> itemDosageCol;
    @FXML
    TableColumn<PrescriptionDetail, Integer> itemRepeatCol;
    @FXML
    TableColumn<PrescriptionDetail, Boolean> itemRemoveCol;
    @FXML
    Button addItemButton, modifyButton, saveButton, deleteDraftButton, reloadButton;

    /**
     * Set in setData and replaced by saveDraft, savePdf and preMakePdfCheck when the script
     * reports a new instance.
     */
    private Appointment thisApt;
    /**
     * The live prescription being edited; every add, remove, save, build and delete goes through
     * it.
     */
    private Prescription thisScript;
    /**
     * Stays null for a new script until the first successful save; listeners are told to ADD,
     * UPDATE or REMOVE this object.
     */
    private PrescriptionMeta metaScript;
    /**
     * Holds the predefined script last added whole or saved; while it is non-null, save() routes
     * through savePrompt so the user can overwrite it, and deleting that script clears it.
     */
    private PredefinedScript predefined;
    /**
     * True until the first save succeeds; it disables the delete and reload buttons, and
     * reloadDraft also sets it after finding the script deleted.
     */
    private final SimpleBooleanProperty isNewScript = new SimpleBooleanProperty(false);
    /**
     * Marks unsaved table changes; together with editableProperty it shows the save button, and
     * isDirty reports it first.
     */
    private final SimpleBooleanProperty isModified = new SimpleBooleanProperty(false);
    /**
     * Rows whose dosage text is longer than the row allows; while any remain, saveDraft returns
     * ERROR, no PDF is built and savePrompt leaves out the predefined option.
     */
    private final Set<PrescriptionDetail> dosageError = new HashSet<>();
    private ReportTemplate scriptTemplate;
    /**
     * Formats the current date as day, month and four-digit year between hyphens for the reference
     * number built in populateGeneralLine.
     */
    private final DateFormat dteFormatCode = new SimpleDateFormat("-ddMMyyyy-");
    
    /**
     * Static, so every editor instance shares these lists; each is loaded from Product only the
     * first time it is needed.
     */
    private static ObservableList<Product> allProductList, topProductList;
    /**
     * One tooltip instance is shared by every struck-through cell in the product list and the
     * tree.
     */
    private static final Tooltip tip = new Tooltip("Discontinued");
    private static final String STRIKE_THROUGH = "strikethrough";
    private static final boolean DEBUG = false;

    /**
     * FXML hook that wires all listeners, cell factories and button bindings before any data is
     * set.
     */
    @FXML
    @SuppressWarnings("unchecked")
    protected void initialize() {
        timeGrp.selectedToggleProperty().addListener(new PrescriptionEditor.ToggleListener(when));
        na1grp.selectedToggleProperty().addListener(new PrescriptionEditor.ToggleListener(na1));
        methodGrp.selectedToggleProperty().addListener(new PrescriptionEditor.ToggleListener(method));
        // Typing hourly units mirrors them into the prefix label and selects the hourly option;
        // clearing the field leaves the option as it is.
        hourlyUnits.textProperty().addListener((ChangeListener<String>)(ov, oldValue, newValue) -> {
            hourlyPrefix.setText(" "+newValue);
            if (!newValue.isEmpty())
                hourlyOption.fire();
        });
        hourlyOption.selectedProperty().addListener(this::hourlyOptionChanged);
        durationField.textProperty().addListener(this::durationFieldChanged);
        durationGrp.selectedToggleProperty().addListener(this::durationGroupChanged);
        allergiesController.setEditorUpdateListener(this::notifyEditorUpdateListener);
        // Lazy first load of the shared top-products list, which also becomes the default
        // autocomplete source.
        if (topProductList == null)
            topProductList = FXCollections.observableList(Product.getTopProducts());
        productField.setData(topProductList);                    
        productField.getTextField().setPromptText("Type Product Name");
        productField.getTextField().setOnAction(this::productChosenAction);
        productField.getListview().setCellFactory(this::getStrikeThroughCapableCell);
        productField.setFilterMode(false);
        productField.setListLimit(100);
        // Raw ListView reference so the items property can be watched whatever list productField
        // puts there.
        final ListView productList = productField.getListview();
        // Deferred with runLater so the check sees the list after the autocomplete has finished
        // updating it; an empty result fires mru, which makes handleMRUcheckbox swap the product
        // source, unless mru is indeterminate (diagnosis products loaded).
        productList.itemsProperty().addListener((InvalidationListener)ob->Platform.runLater(()->{
            if (productList.getItems().isEmpty() && !mru.isIndeterminate()){
                mru.fire();
            }
        }));
        dosageTabs.getSelectionModel().selectedIndexProperty().addListener(this::dosageTabsChanged);
        prevScripts.getSelectionModel().selectedItemProperty().addListener(this::previousScriptsItemChanged);
        prevScripts.setOnMouseClicked(this::previousScriptsMouseHandler);
        prevScripts.setCellFactory(this::previousScriptsCellFactory);
        dosageList.getSelectionModel().selectedItemProperty().addListener(this::dosageTableItemChanged);
        dosageList.setOnMouseClicked(this::dosageTableMouseHandler);

        // The table is editable only while the base editor is editable, so a locked editor also
        // locks cell edits.
        itemTable.editableProperty().bind(editableProperty());
        itemTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        itemTable.setRowFactory(tv -> new TableRowStyler<>());         

        // shrink the product column until all columns fit inside the table width
        itemProductCol.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> ob, Number oldVal, Number newVal) {
                double delta = itemTable.getWidth();
                delta -= itemTable.getColumns().stream().mapToDouble(TableColumnBase::getWidth).sum();
                if (delta > 11)
                    Platform.runLater(()->itemTable.resizeColumn(itemProductCol, -2));
                else
                    itemProductCol.widthProperty().removeListener(this);
            }
        });

        itemProductCol.setCellFactory(TextFieldTableCell.forTableColumn());
        itemProductCol.setCellValueFactory(new PropertyValueFactory("dummyProductName"));
        // The instance initializer captures the column's existing commit handler; the wrapper
        // flags a real change and then calls it, so the edited value still reaches the row.
        itemProductCol.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<PrescriptionDetail, String>>() {
            private final EventHandler<TableColumn.CellEditEvent<PrescriptionDetail, String>> editCommit;
            {editCommit = itemProductCol.getOnEditCommit();}
            @Override
            public void handle(TableColumn.CellEditEvent<PrescriptionDetail, String> edit) {
                if (!StringUtils.equals(edit.getNewValue(), edit.getOldValue()))
                    isModified.set(true);                                        
                editCommit.handle(edit);
            }
        });

        itemDosageCol.setCellFactory(TextFieldTableCell.forTableColumn());
        itemDosageCol.setCellValueFactory(new PropertyValueFactory("dosage"));
        // Same wrapping as the product column, with an added length check against the row's own
        // maximum.
        itemDosageCol.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<PrescriptionDetail, String>>() {
            private final EventHandler<TableColumn.CellEditEvent<PrescriptionDetail, String>> editCommit;
            {editCommit = itemDosageCol.getOnEditCommit();}
            @Override
            public void handle(TableColumn.CellEditEvent<PrescriptionDetail, String> edit) {
                // The overflow is the new length minus the row limit; a limit of 100 with 108
                // typed characters gives 8, shows the warning and adds the row to dosageError. The
                // value is still committed, and a later edit that fits takes the row out again.
                int dosageOverflow = edit.getNewValue().length() - edit.getRowValue().getDosageMaxLength();
                if (dosageOverflow > 0){
                    Notifier.INSTANCE.notifyWarning("Dosage Decsription", "Maximum length exceeded by: "+dosageOverflow);
                    itemTable.getSelectionModel().clearSelection();
                    dosageError.add(edit.getRowValue());
                } else
                    dosageError.remove(edit.getRowValue());
                if (edit.getNewValue().compareTo(edit.getOldValue()) != 0)
                    isModified.set(true);                                        
                editCommit.handle(edit);
            }
        });

        // Repeat counts are edited through the shared numeric cell factory with an integer
        // converter.
        final Callback<TableColumn<PrescriptionDetail, Integer>, TableCell<PrescriptionDetail, Integer>> repeatEditor
                = new NumberFieldTableCellFactory<>(2, 0,false, new IntegerStringConverter());
        itemRepeatCol.setCellFactory(repeatEditor);
        itemRepeatCol.setCellValueFactory(new PropertyValueFactory("repeat"));
        itemRepeatCol.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<PrescriptionDetail, Integer>>() {
            private final EventHandler<TableColumn.CellEditEvent<PrescriptionDetail, Integer>> editCommit;
            {editCommit = itemRepeatCol.getOnEditCommit();}
            @Override
            public void handle(TableColumn.CellEditEvent<PrescriptionDetail, Integer> edit) {
                // A null value (nothing parsed) does not mark the script modified, but the commit
                // is still passed on.
                if (edit.getNewValue() != null && edit.getNewValue().compareTo(edit.getOldValue()) != 0)
                    isModified.set(true);
                editCommit.handle(edit);
            }
        });

        // A ticked checkbox in this column removes the row; see getItemRemovalCell.
        itemRemoveCol.setCellFactory(this::getItemRemovalCell);
        itemRemoveCol.setCellValueFactory(new PropertyValueFactory("removeScriptDetail"));

        // Save shows only while editing with unsaved changes; reload is bound to the opposite
        // state, so the two buttons occupy the same slot.
        saveButton.visibleProperty().bind(editableProperty().and(isModified));
        saveButton.managedProperty().bind(editableProperty().and(isModified));
        saveButton.setGraphic(IconManager.getIconFor(IconManager.IconType.SAVE_DRAFT));
        // Deleting is blocked for an unsaved new script and for a locked editor.
        deleteDraftButton.disableProperty().bind(isNewScript.or(editableProperty().not()));
        deleteDraftButton.setGraphic(IconManager.getIconFor(IconManager.IconType.DELETE));
        reloadButton.disableProperty().bind(isNewScript);
        reloadButton.visibleProperty().bind(saveButton.visibleProperty().not());
        reloadButton.managedProperty().bind(saveButton.managedProperty().not());
        reloadButton.setGraphic(IconManager.getIconFor(IconManager.IconType.REFRESH));
        addItemButton.setGraphic(IconManager.getIconFor(IconManager.IconType.RIGHT));
    }

    /**
     * Cells are reused, so the strike-through style and tooltip are cleared on each update before
     * being added back for discontinued products.
     */
    private ListCell<Product> getStrikeThroughCapableCell(ListView<Product> pl){
        return new ListCell<Product>(){
            @Override public void updateItem(Product item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().remove(STRIKE_THROUGH);
                setTooltip(null);
                if (empty || item == null)
                    setText(null);
                else {
                    if(item.isDiscontinued()){
                        getStyleClass().add(STRIKE_THROUGH);
                        setTooltip(tip);
                    }
                    setText(item.toString());
                }
            }
        };
    }
    
    /**
     * A cleared selection (null) leaves the previous preview text in place.
     */
    private void dosageTableItemChanged(ObservableValue<? extends String> ov, String oldObj, String newObj){
        if (newObj != null)
            topDosageSelectedPreview.setText(newObj);
    }
    
    /**
     * A primary double-click on a top dosage adds it at once, the same as the add button.
     */
    private void dosageTableMouseHandler(MouseEvent ME){
        if (ME.getButton() == MouseButton.PRIMARY && ME.getClickCount() > 1)
            handleAddScriptItem();
    }

    /**
     * Tree cells for the previous-scripts tree: predefined scripts get hover icons for rename and
     * delete, and discontinued leaf items are struck through.
     */
    private TreeCell<Object> previousScriptsCellFactory(TreeView<Object> PREV_SCRIPTS_TREE){
        return new TreeCell<Object>(){
            private HBox iconBox;
            private double txtWidth;
            @Override
            @SuppressWarnings("null")
            public void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                // Reset all visual state first because the tree reuses cells for different items.
                getStyleClass().remove(STRIKE_THROUGH);
                setTooltip(null);
                setGraphic(null);
                setText(null);
                if (!empty) {
                    if (item instanceof PredefinedScript) {
                        if (iconBox == null) createIconBox();
                        // The label width is measured with the cell's font so the hover handler
                        // can push the icons to the right edge.
                        final Text txt = new Text(item.toString());
                        txt.setFont(getFont());
                        txtWidth = txt.getBoundsInLocal().getWidth();
                        setGraphic(iconBox);
                    } else if ((getTreeItem().isLeaf())
                            && (item instanceof ScriptItemInterface) && ((ScriptItemInterface)item).isDiscontinued()) {
                        getStyleClass().add(STRIKE_THROUGH);
                        setTooltip(tip);
                    }
                    setText(item+ "");
                }
            }
            // Built once per cell on the first predefined item it shows; the icons sit to the
            // right of the text and appear only while the mouse is over the cell.
            private void createIconBox(){
                iconBox = new HBox(6);
                iconBox.getChildren().addAll(getRename(), getDelete());
                iconBox.setVisible(false);
                setContentDisplay(ContentDisplay.RIGHT);
                addEventHandler(MouseEvent.ANY, ME->{
                    if ( ME.getEventType() == MouseEvent.MOUSE_ENTERED ) {
                        // The gap is the tree's inner width minus 39, the text width, the cell
                        // insets and the icon box width. A 300 px tree with 1 px side insets, 120
                        // px of text, 10 px cell insets and 40 px of icons gives
                        // 300-2-39-120-20-40 = 79 px.
                        setGraphicTextGap(PREV_SCRIPTS_TREE.getWidth()
                                - PREV_SCRIPTS_TREE.getInsets().getLeft() - PREV_SCRIPTS_TREE.getInsets().getRight()
                                - 39
                                - txtWidth - getInsets().getLeft() - getInsets().getRight() - iconBox.getWidth());
                        iconBox.setVisible(true);
                    } else if (ME.getEventType() == MouseEvent.MOUSE_EXITED)
                        iconBox.setVisible(false);
                });
            }
            
            private ImageView getRename() {
                final ImageView renameIcon = IconManager.getIconFor(IconManager.IconType.RENAME);
                Tooltip.install(renameIcon, new Tooltip("Rename"));
                renameIcon.addEventHandler(MouseEvent.ANY, new GlowHandler());
                // The new description is saved straight to the record. Because the TreeItem keeps
                // the same value object, a valueChangedEvent is fired by hand so the tree redraws
                // the label.
                renameIcon.setOnMouseClicked(ME->{
                    PredefinedScript stdScript = (PredefinedScript)getItem();
                    Optional<String> newName = DialogWrapper.showInputDialog(getView().getScene().getWindow(),
                            "New Name:",
                            "Enter the new name for this predefined prescription." ,
                            "Rename Predefined Prescription", stdScript.getDescription(), 50);
                    if (newName.isPresent()){
                        stdScript.setDescription(newName.get());
                        stdScript.save();
                        TreeItem<?> renamedItem = getTreeItem(); // representing our editted script
                        Event.fireEvent(renamedItem, new TreeItem.TreeModificationEvent(TreeItem.valueChangedEvent(), renamedItem));//fire a manual event
                    }
                });
                return renameIcon;
            }

            private ImageView getDelete() {
                final ImageView deleteIcon = IconManager.getIconFor(IconManager.IconType.DELETE);
                Tooltip.install(deleteIcon, new Tooltip("Delete"));
                deleteIcon.addEventHandler(MouseEvent.ANY, new GlowHandler());
                // After confirmation the node leaves the tree first; predefined is cleared if it
                // points to this script so a later save does not offer to overwrite a deleted
                // record.
                deleteIcon.setOnMouseClicked(ME->{
                    PredefinedScript stdScript = (PredefinedScript)getItem();
                    Action option = DialogWrapper.showWarningDialog(getView().getScene().getWindow(), null,
                            "Delete: " + stdScript.getDescription(),
                            "Delete Predefined Prescription", DialogWrapper.YES_NO);
                    if (option == DialogAction.YES) {
                        TreeItem<?> deletedItem = getTreeItem(); // representing the script to delete
                        deletedItem.getParent().getChildren().remove(deletedItem);
                        if (stdScript.equals(predefined))
                            predefined = null;
                        stdScript.delete();
                    }
                });
                return deleteIcon;
            }     
        };        
    }

    /**
     * Only item leaves carry a dosage; category and script nodes blank the preview.
     */
    private void previousScriptsItemChanged(ObservableValue<? extends TreeItem<?>> ov, TreeItem<?> oldItem, TreeItem<?> newItem){
        if (newItem == null || !(newItem.getValue() instanceof ScriptItemInterface))
            topDosageSelectedPreview.setText(""); //avoid leftover dosages from previous selection
        else
            topDosageSelectedPreview.setText(((ScriptItemInterface)newItem.getValue()).getDosage());
    }
    
    /**
     * Category nodes hold plain strings and are never added; script and item nodes are added, and
     * non-leaf nodes are also expanded.
     */
    private void previousScriptsMouseHandler(MouseEvent ME){
        if (ME.getButton() == MouseButton.PRIMARY && ME.getClickCount() > 1) {
            TreeItem<?> item = prevScripts.getSelectionModel().getSelectedItem();
            if (item == null) return;
            if (!(item.getValue() instanceof String)) handleAddScriptItem();
            if (!item.isLeaf()) item.setExpanded(true);
        }
    }

    /**
     * Tab 2 is manual entry and shows the composed preview; the other two tabs show the single
     * selected dosage.
     */
    private void dosageTabsChanged(ObservableValue<? extends Number> ov, Number oldVal, Number newVal){
        if (newVal.intValue() == 2) {
            topDosageSelectedPreview.setVisible(false);
            manualDosagePreview.setVisible(true);
            manualDosagePreview.toFront();
        } else {
            manualDosagePreview.setVisible(false);
            topDosageSelectedPreview.setVisible(true);
            topDosageSelectedPreview.toFront();
        }
    }
    
    /**
     * An empty unit clears the plural; otherwise "s" is set when the duration label holds a number
     * above 1. This branch does not clear the plural for a count of 1.
     */
    private void durationGroupChanged(ObservableValue<? extends Toggle> ov, Toggle oldVal, Toggle newVal){
        durationText.setText(newVal.getUserData().toString());
        if (durationText.getText().isEmpty())
            durationPlural.setText("");
        else if ((!duration.getText().isEmpty()) && (Integer.parseInt(duration.getText()) > 1))
            durationPlural.setText("s");
    }

    /**
     * Any count adds an "x" prefix. The plural is recomputed only when a unit is chosen, so "3"
     * gives "s" and "1" or an empty field gives "".
     */
    private void durationFieldChanged(ObservableValue<? extends String> ov, String oldVal, String newVal){
        if (newVal.isEmpty())
            durationPrefix.setText("");
        else
            durationPrefix.setText("x");
        if (!durationText.getText().isEmpty())
            if (!newVal.isEmpty() && Integer.parseInt(newVal) > 1)
                durationPlural.setText("s");
            else
                durationPlural.setText("");
    }

    /**
     * Acts only on the true-to-false transition, so leaving the hourly option removes its units
     * and prefix from the manual dosage.
     */
    private void hourlyOptionChanged(ObservableValue<? extends Boolean> ov, Boolean oldVal, Boolean newVal){
        if (oldVal && (!newVal)){
            hourlyUnits.setText("");
            hourlyPrefix.setText("");
        }
    }

    /**
     * Ticking the box removes the row. The removal is deferred with runLater so the item list is
     * not changed while the cell is still being updated.
     */
    private TableCell<PrescriptionDetail, Boolean> getItemRemovalCell(TableColumn<PrescriptionDetail, Boolean> param) {
        final CheckBoxTableCell<PrescriptionDetail, Boolean> removeCell = new CheckBoxTableCell<PrescriptionDetail, Boolean>() {
            {
                setTooltip(new Tooltip("Select to Remove item !"));
                getStyleClass().add("cell-center-alignment");
            }
            @Override public void updateItem(Boolean selected, boolean empty) {
                super.updateItem(selected, empty);
                if (selected != null && selected) {
                    final PrescriptionDetail removedDetail = getTableRow().getItem();
                    Platform.runLater(new Runnable() {
                        @Override public void run() {
                            Thread.yield();
                            itemTable.getItems().remove(removedDetail);
                            // The row is removed from the table and from the script, and any
                            // dosage error for it is dropped.
                            thisScript.removeFromDetails(removedDetail);
                            StatusBar.setText("Script Item Removed ! ");
                            dosageError.remove(removedDetail);                            
                            isModified.set(true);
                            // A new script that becomes empty has nothing to save, so the modified
                            // flag and any remembered predefined script are reset.
                            if (isNewScript.get() && itemTable.getItems().isEmpty()){
                                isModified.set(false);
                                predefined = null;
                            } else
                                isModified.set(true);
                        }
                    });
                }
            }
        };
        return removeCell;
    }
    
    /**
     * Choosing a product jumps to the top-dosages tab with that product's dosages, or to manual
     * entry when it has none. With no matching product and mru selected, mru is fired to widen the
     * search.
     */
    private void productChosenAction(ActionEvent event) {
        productItem = productField.getItem();
        if (productItem != null) {
            dosageTabs.getSelectionModel().select(1);
            ObservableList<String> topDosages = null;
            topDosages = FXCollections.observableList(productItem.getTopDosages());
            dosageList.getSelectionModel().clearSelection();
            dosageList.setItems(topDosages);
            if (topDosages.isEmpty())
                dosageTabs.getSelectionModel().select(2);
            else
                dosageList.requestFocus();
        } else if (mru.isSelected())
            mru.fire();
    }

    /**
     * Single-argument form passes no appointment, so scriptMeta must be non-null here; the
     * new-script branch reads the appointment.
     */
    @Override
    public void setData(PrescriptionMeta data) {
        setData(data, null);
    }

    @Override
    public void setData(PrescriptionMeta scriptMeta, Appointment apt) {
        // Cleared first so a script is treated as a revision only if findDocument later picks a
        // previous document.
        prevDoc = null;
        if (scriptMeta == null) {
            // New script: the appointment creates it, the table starts empty, and findDocument may
            // offer a recent approved script to revise.
            thisScript = apt.getNewScript();
            itemTable.getItems().clear();
            isNewScript.set(true);
            metaScript = null;
            thisApt = apt;
            findDocument();
        } else {
            // Stored script: the appointment comes from the script itself and the table shows its
            // details with product names taken from the meta.
            thisScript = scriptMeta.getPrescription();
            populateItemTable(scriptMeta, thisScript);
            thisApt = thisScript.getAppointment();
            isNewScript.set(false);
            metaScript = scriptMeta;
        }
        // When the appointment's diagnoses map to products, those replace the autocomplete list
        // and mru goes indeterminate, which also stops the empty-list listener from firing it.
        if (thisApt.getDiagnosis().size() > 0){
            List<Product> icdProductList = Product.getIcdProducts(thisApt.getDiagnosis());
            if (icdProductList.size() > 0) {
                productField.setData(FXCollections.observableList(icdProductList));
                mru.setIndeterminate(true);
            }
        }
        // With fewer than 9 top products, mru is fired after layout so handleMRUcheckbox switches
        // away from the short list.
        if (!mru.isIndeterminate() && topProductList.size() < 9){
            Platform.runLater(()->mru.fire());
        }
        allergiesController.setData(thisApt.getPatientInfo()); 
        displayRecentScripts(thisApt);
        setEditable(true);
    }

    /**
     * Names come from the meta items keyed by product code; a repeated code keeps the last name,
     * and a detail with no matching code gets a null name.
     */
    private void populateItemTable(PrescriptionMeta scriptMeta, Prescription fullScript) {
        Map<String, String> productMap = new HashMap<>();
        for (PrescriptionMetaItem item : scriptMeta.getItems()){
            productMap.put(item.getProductCode(), item.getProductName());
        }
        for (PrescriptionDetail detail : fullScript.getDetails()){
            detail.setDummyProductName(productMap.get(detail.getProductCode()));
        }
        itemTable.getItems().setAll(fullScript.getDetails());
    }

    /**
     * Only a new script moves to the other appointment's date and number; a saved script keeps its
     * own, though thisApt is always replaced.
     */
    @Override
    public void switchData2(Appointment data) {
        if (isNewScript.get()){
            thisScript.setAppointmentDate(data.getAppointmentDate());
            thisScript.setAppointmentNo(data.getAppointmentNo());
        }
        thisApt = data;
    }

    /**
     * busyLock allows one load at a time; a call made while a load is running returns without
     * loading. The lock is released in succeeded or failed.
     */
    private void displayRecentScripts(final Appointment apt) {
        if ( ! busyLock.tryAcquire()) return;
        new Thread(new Task<TreeItem<Object>>(){
            @Override
            protected TreeItem<Object> call() throws Exception {
                // Built off the FX thread: an optional "Predefined Standard Scripts" category with
                // collapsed predefined scripts, followed by the appointment's recent scripts
                // (requested with 4), which are expanded at top level.
                ObservableList<TreeItem<Object>> treeList = FXCollections.observableArrayList();
                // get predefined scripts
                TreeItem<Object> item = new TreeItem("Predefined Standard Scripts");
                getTreeItems(VisionsMap.getPredefinedScripts(), item.getChildren(), false);
                // add category to list
                if (!item.getChildren().isEmpty())
                    treeList.add(item);
                // get patients previous scripts
                getTreeItems(apt.getRecentScripts(4), treeList, true);
                // root contains list of categories
                TreeItem<Object> root = new TreeItem();
                root.getChildren().setAll(treeList);
                return root;
            }
            // for each category load up the underlying catalog items
            private void getTreeItems(List<? extends ScriptInterface> scriptList, ObservableList<TreeItem<Object>> itemList, boolean expand) {
                // loop through list of scripts for each category
                for (ScriptInterface script : scriptList) {
                    // for each item within the script, create an item/leaf
                    ObservableList<TreeItem<Object>> leafList = FXCollections.observableArrayList();
                    for (ScriptItemInterface detail : script.getItems()) {
                        leafList.add(new TreeItem(detail));
                    }
                    TreeItem<Object> item = new TreeItem(script);
                    item.getChildren().setAll(leafList);
                    item.setExpanded(expand);
                    itemList.add(item);
                }
            }

            // Runs on the FX thread. When there is content, the original tab-0 view is restored if
            // a placeholder had replaced it, then the root is set and the first row selected.
            @Override protected void succeeded() {
                if (!getValue().getChildren().isEmpty()) {
                    if (prevScriptsContent != null)
                        dosageTabs.getTabs().get(0).setContent(prevScriptsContent);
                    prevScripts.setRoot(getValue());
                    prevScripts.getSelectionModel().select(0);
                    prevScripts.requestFocus();
                } else { // no previous scripts, switch to the manual dosage tab
                    // No scripts at all: tab 0 gets a placeholder table, the original content is
                    // kept once in prevScriptsContent for a later restore, and focus moves to
                    // manual entry.
                    TableView<Void> emptyTable = new TableView();
                    emptyTable.setPlaceholder(new Label("No Previous Scripts."));
                    TableColumn<Void, Void> emptyCol = new TableColumn();
                    emptyTable.getColumns().add(emptyCol);
                    emptyCol.setPrefWidth(300);
                    if (prevScriptsContent == null)
                        prevScriptsContent = dosageTabs.getTabs().get(0).getContent();
                    dosageTabs.getTabs().get(0).setContent(emptyTable);
                    dosageTabs.getSelectionModel().select(2);
                    productField.requestFocus();
                }
                StatusBar.setText("Prescription Loaded.");
                busyLock.release();
            }
            @Override protected void failed() {
                busyLock.release();
            }
        }, "PrescriptionEditor.displayRecentScripts").start();
    }

    /**
     * Three states: selected shows the shared top products with starts-with filtering; unselected
     * loads all products once; indeterminate keeps the current (diagnosis) list and switches to
     * contains filtering with a "Find Text" label.
     */
    @FXML
    protected void handleMRUcheckbox(){
        AutoFillTextBox.FilterStyle filter = AutoFillTextBox.FilterStyle.STARTS_WITH;
        String text = "Most Used";
        if (mru.isSelected()) {
            productField.setData(topProductList);
        } else if (!mru.isIndeterminate()) {
            if (allProductList == null)
                allProductList = FXCollections.observableList(Product.getAllProducts());
            productField.setData(allProductList);
        } else {
            filter = AutoFillTextBox.FilterStyle.CONTAINS;
            text = "Find Text";
        }
        Platform.runLater(()->productField.requestFocus());
        productField.setFilterStyle(filter);
        mru.setText(text);
    }

    @FXML
    protected void handleChangeAllergies(){
        allergiesController.handleChangeAllergies(null);
    }

    /**
     * Runs validation first, then builds a dosage from the active tab. A non-null message at
     * either check stops before the final add, so tab 0 normally adds its items itself and reaches
     * the final add only when an alternate product was chosen.
     */
    @FXML
    protected void handleAddScriptItem() {
        String message = null;
        Product item = productItem;
        // Tab 0 needs a tree selection; the other tabs need a current product that is not
        // discontinued.
        if (dosageTabs.getSelectionModel().getSelectedIndex() == 0){ // previous script tab <- list trees
            if (prevScripts.getSelectionModel().getSelectedItem() == null){
                message = "Please select a Script or Item.";
                Notifier.INSTANCE.notifyWarning("No Script or Item was chosen !", message);
            }
        } else if (item == null){ // script items tab
            message = "Please select a Product.";
            Notifier.INSTANCE.notifyWarning("No Product was chosen !", message);                        
        } else if (item.isDiscontinued()){
            message = "Please select a different Product.";
            Notifier.INSTANCE.notifyWarning("Product Discontinued !", message);                                                        
        }
        if (message != null) {
            StatusBar.setText(message);
            return;
        }
        String dosageString = "";
        int repeatCnt = 0;
        // An empty repeats field means 0; the same count is used for every item added in this
        // call.
        if (!repeats.getText().isEmpty())
            repeatCnt = Integer.valueOf(repeats.getText());
        switch(dosageTabs.getSelectionModel().getSelectedIndex()){
            case 0: //Previous Script
                Object treeItem = prevScripts.getSelectionModel().getSelectedItem().getValue();
                // Category nodes set an empty message, which ends the call quietly with a blank
                // status and does not mark the script modified.
                if (treeItem == null || treeItem instanceof String){
                    message = "";
                    break;
                } else if (treeItem instanceof ScriptItemInterface) { //script items
                    ScriptItemInterface prevItem = (ScriptItemInterface) treeItem;
                    dosageString = prevItem.getDosage();
                    // The first word is checked as a product token; for "BD 1 tab" it is "BD",
                    // which getAlternateProduct returns unchanged.
                    String firstWord = dosageString.split(" ", 2)[0];
                    if (StringUtils.isAllUpperCase(firstWord))
                        dosageString = getAlternateProduct(firstWord, dosageString);
                    // The dosage still starts with the first word unless an alternate product was
                    // picked and the prefix stripped; in that case message stays null and the
                    // final add uses the new product and stripped dosage.
                    if (dosageString.startsWith(firstWord)){
                        Optional<PrescriptionDetail> scriptDetail = thisScript.addScriptDetail(prevItem, repeatCnt);
                        if (scriptDetail.isPresent())
                            itemTable.getItems().add(scriptDetail.get());
                        else {
                            message = " Discontinued item not added. ";
                            Notifier.INSTANCE.notifyWarning("Discontinued Product !", message);
                            break;
                        }
                        if (prevItem instanceof PredefinedScriptItem)
                            message = " Predefined Script Item Added. ";
                        else
                            message = " Previous Script Item Added. ";
                    }
                } else if (treeItem instanceof ScriptInterface) { //entire previous script
                    int itemCnt = 0;
                    for (ScriptItemInterface prevItem : ((ScriptInterface) treeItem).getItems()){
                        Optional<PrescriptionDetail> scriptDetail = thisScript.addScriptDetail(prevItem, repeatCnt);
                        if (scriptDetail.isPresent()) {
                            itemTable.getItems().add(scriptDetail.get());
                            itemCnt++;
                        } else {
                            message = prevItem.getProductName() + " not added. ";
                            Notifier.INSTANCE.notifyWarning("Discontinued Product !", message);
                        }
                    }if (itemCnt > 0) {
                        if (treeItem instanceof PredefinedScript) {
                            predefined = (PredefinedScript) treeItem;
                            message = " Predefined Prescription Added. ";
                        } else 
                            message = " Previous Prescription Added. ";
                    }
                }
                // Reached by every tab-0 path except the category and discontinued-item breaks.
                isModified.set(true);
                break;
            case 1: //top dosages
                if (dosageList.getSelectionModel().getSelectedItem() == null){
                    message = " Please select a Dosage.";
                    Notifier.INSTANCE.notifyWarning("No Dosage was Chosen !", message);
                    break;
                }
                // The chosen top dosage may also switch the product when its first word is an
                // upper-case product token.
                dosageString = dosageList.getSelectionModel().getSelectedItem();
                String firstWord = dosageString.split(" ", 2)[0];
                if (StringUtils.isAllUpperCase(firstWord))
                    dosageString = getAlternateProduct(firstWord, dosageString);
                break;
            case 2: //manual dosage entry
                // Parts are joined in a fixed order; the labels carry their own spacing. With
                // every part empty the result is a single space, which isBlank rejects.
                String extra = extraText.getValue();
                dosageString = qtyField.getText() + " " +
                        ((extra == null) ? "" : extra) +
                        hourlyPrefix.getText() + when.getText() +
                        na1.getText() + method.getText() +
                        durationPrefix.getText() + duration.getText() +
                        durationText.getText() + durationPlural.getText();
                if (dosageString.isBlank()){
                    message = " Please supply a Dosage.";
                    Notifier.INSTANCE.notifyWarning("No Dosage was specified !", message);
                }
                break;
        }

        if (message != null) {
            StatusBar.setText(message);
            return;
        }
        // Adds with the current productItem; an empty Optional adds nothing and leaves no message.
        Optional<PrescriptionDetail> scriptDetail = thisScript.addScriptDetail(productItem, dosageString, repeatCnt);
        if (scriptDetail.isPresent()){
            StatusBar.setText("Script Item Added.");
            itemTable.getItems().add(scriptDetail.get());
            isModified.set(true);
            productField.clear();
        }
    }

    /**
     * Treats an upper-case first word as a product token and lets the user pick a specific
     * product. The listed dosage abbreviations, or a token with no matching products, return the
     * dosage unchanged.
     */
    private String getAlternateProduct(final String firstWord, String dosage){
    switch (firstWord){
            case "AC",
                    "BD",
                    "CC",
                    "PC",
                    "QID",
                    "SDU",
                    "TDS",
                    "PLUS"   -> {
                return dosage;
            }
        }
        
        ListView<Product> altProducts = new ListView();
        altProducts.setItems(FXCollections.observableList(Product.getProductsMatching(firstWord)));
        if (altProducts.getItems().isEmpty())
            return dosage;
        DialogAction skipAction = new DialogAction("Skip", ButtonBar.ButtonData.CANCEL_CLOSE);
        // OK is consumed while nothing is selected, so the dialog stays open until a product is
        // picked or Skip is used.
        DialogAction okAction = new DialogAction("OK", ButtonBar.ButtonData.OK_DONE, event->{
            if (altProducts.getSelectionModel().getSelectedItem() == null) 
                    event.consume();
        });

        Dialog dlgStage = new Dialog(getView().getScene().getWindow(), "Select Specific Product:");
        dlgStage.getStyleClass().add("cross-platform");
        dlgStage.getActions().addAll(okAction, skipAction);
        dlgStage.setContent(altProducts);
        dlgStage.setIconifiable(false);
        dlgStage.setResizable(false);
        altProducts.setPrefSize(360, 200);
        // A double-click on a product closes the dialog as if OK were pressed.
        altProducts.setOnMouseClicked(ME->{
            if ( ME.getButton() == MouseButton.PRIMARY && ME.getClickCount() > 1
                    &&  altProducts.getSelectionModel().getSelectedItem() != null) 
                dlgStage.setResult(okAction);
        });
        // On OK the chosen product replaces productItem and the field text, and the dosage is cut
        // at its first digit: "ABC 2 tabs daily" becomes "2 tabs daily". With no digit, digitPos
        // equals the length and the dosage is kept whole.
        if (dlgStage.show() == okAction){
            Product selected = altProducts.getSelectionModel().getSelectedItem();
            if (selected != null) {
                productItem = selected;
                productField.setText(productItem.getName());
                // strip prefix from Dosage fragment
                int digitPos = 0;
                for (char ch : dosage.toCharArray()) {
                    if (Character.isDigit(ch)) break;
                    digitPos++;
                }
                if (digitPos < dosage.length())
                    dosage = dosage.substring(digitPos);
            }
        }
        return dosage;
    }

    /**
     * Returns from the PDF preview to the items pane only while the script is still a draft;
     * isStillDraft closes the editor otherwise.
     */
    @FXML
    protected void handleModifyItems(){
        if (isStillDraft()){
            previewPane.setVisible(false);
            itemsPane.setVisible(true);
            itemsPane.toFront();    
        }
    }

    @Override
    public String getTitle() {
        return "Draft Prescription";
    }

    @Override
    public Node getView() {
        return rootNode;
    }

    /**
     * Local table changes count first; otherwise the base editor decides.
     */
    @Override
    public boolean isDirty() {
        if (isModified.get())
            return true;
        return super.isDirty();
    }

    /**
     * Lets the user save the table as the patient's draft or as a named predefined script. With
     * dosage errors no dialog appears and saveDraft returns ERROR.
     */
    @FXML
    IEditor.EditorSaveResult savePrompt() {
        RadioButton saveDraft = new RadioButton("Save as Script for Patient");
        saveDraft.setMaxWidth(Double.MAX_VALUE);
        saveDraft.setSelected(true);
        if (dosageError.isEmpty()) {
            RadioButton savePredefined = new RadioButton("Save as Predefined Script");
            savePredefined.setMaxWidth(Double.MAX_VALUE);
            ToggleGroup tg = new ToggleGroup();
            tg.getToggles().addAll(saveDraft, savePredefined);
            TextField predefinedName = new SafeTextField(PredefinedScript.getDescriptionMaxLength());
            predefinedName.disableProperty().bind(savePredefined.selectedProperty().not());
            predefinedName.setPromptText("Predefined Script Name");
            // An existing predefined script pre-fills its name so saving under it overwrites that
            // script.
            if (predefined != null)
                predefinedName.setText(predefined.getDescription());
            else {
                // The mandatory style stays until at least 5 characters are typed; it is visual
                // only, and only a blank name is rejected on save.
                predefinedName.getStyleClass().add("mandatory");
                predefinedName.getStylesheets().add("/styles/base.css");
                predefinedName.textProperty().addListener((ChangeListener<String>)(ob, ov, nv)->{
                    predefinedName.getStyleClass().remove("mandatory");
                    if (nv.length() < 5)
                        predefinedName.getStyleClass().add("mandatory");
                });
            }
            predefinedName.setMaxWidth(367);
            VBox promptContent = new VBox(6);
            promptContent.getChildren().addAll(new HBox(36, savePredefined, saveDraft), predefinedName);
            Platform.runLater(()->saveDraft.requestFocus());
            Action response = DialogWrapper.showCustomDialog(getView().getScene().getWindow(), 
                    promptContent, "Please select save options:",
                    "Save Prescription", DialogType.CONFIRMATION, DialogWrapper.YES_NO_CANCEL);
            // Cancel or closing the dialog gives ERROR; No gives NOT_SAVED; Yes with the
            // predefined option saves only the predefined script and reports SAVED without saving
            // the draft.
            if (response == DialogAction.CANCEL || response == DialogAction.CLOSED) return IEditor.EditorSaveResult.ERROR;
            if (response == DialogAction.NO) return IEditor.EditorSaveResult.NOT_SAVED;
            if (savePredefined.isSelected()){
                if (predefinedName.getText().isBlank())
                    return IEditor.EditorSaveResult.ERROR;
                savePredefined(predefinedName.getText());
                return IEditor.EditorSaveResult.SAVED;
            }
        }
        if (saveDraft.isSelected())
            return saveDraft();
        return IEditor.EditorSaveResult.NOT_SAVED;
    }
    
    /**
     * A name matching the current predefined script, ignoring case, replaces that script's items;
     * any other name creates a new predefined script of group "Script".
     */
    private void savePredefined(String saveName) {
        if (saveName.isBlank()) return; // nothing to do, this method cannot get called when dosageError is not empty
        if (predefined != null && saveName.equalsIgnoreCase(predefined.getDescription()))
            predefined.deleteScriptItems();
        else {
            predefined = CayenneUtils.newObject(PredefinedScript.class);
            predefined.setGroupType("Script");
        }
        predefined.setDescription(saveName.trim());
        predefined.addScriptItems(itemTable.getItems());
        predefined.save();
        // The tree is reloaded, and a one-shot root listener expands the first top-level node once
        // the new root arrives; that is the predefined category when one exists.
        displayRecentScripts(thisApt);
        prevScripts.rootProperty().addListener(new ChangeListener<TreeItem<Object>>() {
            @Override
            public void changed(ObservableValue<? extends TreeItem<Object>> ob,
                    TreeItem<Object> ov, TreeItem<Object> nv) {
                prevScripts.rootProperty().removeListener(this);
                prevScripts.getTreeItem(0).setExpanded(true);
            }
        });

        // Cleared even though the patient draft itself was not saved here.
        isModified.set(false);
    }

    /**
     * Routes through the save prompt only after a predefined script was used or saved; otherwise
     * the draft is saved directly.
     */
    @Override
    public IEditor.EditorSaveResult save() {
        if (predefined != null)
            return savePrompt();
        return saveDraft();
    }

    /**
     * Saves only an editable draft with at least one item and no stored PDF; anything else returns
     * NOT_SAVED, and dosage errors return ERROR.
     */
    private IEditor.EditorSaveResult saveDraft() {
        if (!dosageError.isEmpty()) return IEditor.EditorSaveResult.ERROR;
        if (isEditable() && !isPdfSaved() && !itemTable.getItems().isEmpty()) {
            if (isStillDraft())
                switch(thisScript.saveDraft()) {
                    // The first save of a new script takes its meta and announces ADD; later saves
                    // announce UPDATE.
                    case SUCEEDED:
                        if (isNewScript.get()) {
                            metaScript = thisScript.getPrescriptionMeta();
                            notifyEditorUpdateListener(metaScript, NotifyType.ADD);
                            isNewScript.set(false);
                        } else
                            notifyEditorUpdateListener(metaScript, NotifyType.UPDATE);
                        break;
                    // The save produced a new script instance, so the old meta (if any) is
                    // removed, the new one added, and thisScript switched to the instance.
                    case SUCCEDED_NEW_INSTANCE:
                        if (!isNewScript.get())
                            notifyEditorUpdateListener(metaScript, NotifyType.REMOVE);
                        metaScript = thisScript.getInstance().getPrescriptionMeta();
                        notifyEditorUpdateListener(metaScript, NotifyType.ADD);
                        thisScript = thisScript.getInstance();
                        isNewScript.set(false);
                        break;
                    // Another user saved first: the editor is locked and the user is told to
                    // refresh.
                    case FAILED:
                        DialogWrapper.showWarningDialog(getView().getScene().getWindow(),
                                "Refresh to view changes. (This will discard your changes.)",
                                User.getFormalName(thisScript.getFuser()) + " has saved changes !",
                                "Prescription Save Clash !");
                        StatusBar.setText("Prescription not Saved.");
                        setEditable(false);
                        return IEditor.EditorSaveResult.ERROR;
                    // The stored script changed, so it is reloaded, which drops local edits.
                    case HAS_CHANGED:
                        Notifier.INSTANCE.notifyWarning("Prescription Reloaded !", User.getFormalName(thisScript.getFuser()) + " has Saved !");
                        StatusBar.setText("Prescription Reloaded.");
                        reloadScript();
                        return IEditor.EditorSaveResult.NOT_SAVED;
                }
            else
                return IEditor.EditorSaveResult.NOT_SAVED;
            // Reached only after SUCEEDED or SUCCEDED_NEW_INSTANCE.
            isModified.set(false);
            return IEditor.EditorSaveResult.SAVED;
        }
        return IEditor.EditorSaveResult.NOT_SAVED;
    }

    /**
     * Re-runs setData with fresh meta, taking the stored-script branch; nothing happens once the
     * PDF has been saved.
     */
    private void reloadScript(){
        if (!isPdfSaved()){
            setData(thisScript.getPrescriptionMeta());
            isModified.set(false);
        }
    }
    
    /**
     * A failed reload means the script is gone: listeners drop it, it is marked new so reload and
     * delete are disabled, and the editor is locked.
     */
    @FXML
    void reloadDraft(){
        if (isNewScript.get()) return;
        if (thisScript.reload())
            reloadScript();
        else {
            notifyEditorUpdateListener(metaScript, NotifyType.REMOVE);
            Notifier.INSTANCE.notifyError("Prescription Deleted !", "The Prescription has been Deleted.");
            StatusBar.setText("Prescription was Deleted.");
            isNewScript.set(true);
            setEditable(false);
        }
    }

    /**
     * Allowed only for an editable, saved draft. After confirmation the editor is locked and
     * closed whether the delete succeeded or not.
     */
    @FXML
    void deleteDraft(){
        if (!isEditable() || isNewScript.get() || !isStillDraft()) return;
        Action option = DialogWrapper.showWarningDialog(getView().getScene().getWindow(), null, "Please confirm that you want to Delete this Prescription ?",
                "Delete Draft Prescription", DialogWrapper.YES_NO);
        if (option == DialogAction.YES) {
            setEditable(false);
            if (thisScript.deleteDraft())
                notifyEditorUpdateListener(metaScript, NotifyType.REMOVE);
            else {
                DialogWrapper.showWarningDialog(getView().getScene().getWindow(),
                        "This Prescription will now close.",
                        User.getFormalName(thisScript.getFuser()) + " has saved changes !",
                        "Prescription Delete Failed !");
                StatusBar.setText("Prescription not Deleted.");
            }
            notifyCloseEditorListener();
        }
    }

    /**
     * Stores the approved PDF and returns its document meta, or null when nothing was stored.
     */
    @Override
    protected DocumentMeta savePdf() {
        if (!isEditable() || isPdfSaved()) return null;
        try {
            String revision = "";
            // Revision tags step a letter: info without "Revision=" gives
            // "Revision=A_PrevID=<id>", and an existing "Revision=B" gives
            // "Revision=C_PrevID=<id>".
            if (isRevision()) {
                revision = "Revision=";
                String info = prevDoc.getInfo().getData();
                int index = info.indexOf(revision);
                if (index < 0)
                    revision += "A";
                else {
                    char lastRev = info.charAt(index + revision.length());
                    revision += ++lastRev;
                }
                revision += "_PrevID=" + prevDoc.getID();
            }
            switch(thisScript.saveApproved(getPdfByteArray(), thisApt, revision)) {
                case SUCEEDED:
                    if (!isNewScript.get())
                        notifyEditorUpdateListener(metaScript, NotifyType.REMOVE);
                    DocumentMeta pdfMeta = thisScript.getDocumentMeta();
                    notifyEditorUpdateListener(pdfMeta, NotifyType.ADD);
                    return pdfMeta;
                // A new instance replaces the script, then the PDF is rebuilt and this method is
                // called again for the new instance.
                case SUCCEDED_NEW_INSTANCE:
                    if (!isNewScript.get())
                        notifyEditorUpdateListener(metaScript, NotifyType.REMOVE);
                    metaScript = thisScript.getInstance().getPrescriptionMeta();
                    notifyEditorUpdateListener(metaScript, NotifyType.ADD);
                    thisScript = thisScript.getInstance();
                    handleMakePdf(); // restart the creation process
                    return savePdf();
                case FAILED:
                    DialogWrapper.showWarningDialog(getView().getScene().getWindow(),
                            "Close prescription and reopen to review.",
                            User.getFormalName(thisScript.getFuser()) + " has saved changes !",
                            "Prescription Save Clash !");
                    StatusBar.setText("Prescription could not be Saved.");
                    setEditable(false);
                    return null;
                // The stored script changed; nothing is saved and the editor stays editable.
                case HAS_CHANGED:
                    StatusBar.setText("Prescription could not be Saved.");
                    return null;
            }
            StatusBar.setText("Prescription Document Saved.");
        } catch (IOException EX){
            Notifier.INSTANCE.notifyError(getTitle() + " Save Error !", EX.getMessage());
            StatusBar.setText("Prescription not Saved.");
            EX.printStackTrace();
        }
        return null;
    }

    /**
     * A revision retires the previous document: listeners drop it and it is cancelled.
     */
    @Override
    protected void postDocumentIssued(DocumentMeta pdfMeta) {
        if (isRevision()) {
            notifyEditorUpdateListener(prevDoc, NotifyType.REMOVE);
            prevDoc.cancel();
        }
    }

    /**
     * Releases the script and tree contents and nulls the references after the base disposal.
     */
    @Override
    protected void doDispose(){
        super.doDispose();
        allergiesController.dispose();
        thisScript.close();
        if (prevScripts.getSelectionModel() != null){
            prevScripts.getSelectionModel().clearSelection();
            prevScripts.setSelectionModel(null);
        }
        if (prevScripts.getRoot() != null)
            prevScripts.getRoot().getChildren().clear();
        predefined = null;
        productItem = null;
        metaScript = null;
        thisScript = null;
        scriptTemplate = null;
        thisApt = null;
    }

    /**
     * Resets the shared HTML buffer, then the base report steps fill it (via populateGeneralLine)
     * before the closed body is rendered.
     */
    @FXML
    private void handleMakePdf(){
        if (!preMakePdfCheck()) return;
        htmlText.delete(0, htmlText.length());
        htmlText.append("<body style=\"font-family: sans-serif; font-size: 11px;\">\n");
        analyseReport();
        buildReport();
        handleMakePdf(htmlText.append("</body>").toString());
    }
        
    @Override
    protected boolean preMakePdfCheck() {
        // Stops without side effects on dosage errors, a locked editor, an empty table or a script
        // that is no longer a draft; isStillDraft may close the editor here.
        if (!dosageError.isEmpty()) return false;
        if (!isEditable() || itemTable.getItems().size() == 0 || !isStillDraft()) return false;
        StatusBar.setText("Creating PDF:");
        StatusBar.startProgress();
        itemsPane.setVisible(false);
        transitionPane.setVisible(true);
        transitionPane.toFront();        
        // Builds the script before rendering. FAILED locks the editor and returns to the items
        // pane; HAS_CHANGED reloads the stored script.
        switch (thisScript.build()) {
            case FAILED:
                setEditable(false);
                Notifier.INSTANCE.notifyError("Save Error !", User.getFormalName(thisScript.getFuser()) + " has saved changes !");
                StatusBar.setText("PDF was not created.");
                StatusBar.stopProgress();
                transitionPane.setVisible(false);
                itemsPane.setVisible(true);
                itemsPane.toFront();
                break;
            case HAS_CHANGED:
                Notifier.INSTANCE.notifyWarning("Prescription Reloaded !", User.getFormalName(thisScript.getFuser()) + " has Saved !");
                StatusBar.setText("Prescription Reloaded.");
                reloadScript();
                break;
            // For a new instance the meta is swapped for listeners only when the script was
            // already saved; a new script just switches thisScript.
            case SUCCEDED_NEW_INSTANCE:
                if (!isNewScript.get()) {
                    notifyEditorUpdateListener(metaScript, NotifyType.REMOVE);
                    metaScript = thisScript.getInstance().getPrescriptionMeta();
                    notifyEditorUpdateListener(metaScript, NotifyType.ADD);
                }
                thisScript = thisScript.getInstance();
        }
        // On success the built script holds the changes, so modified becomes false; a lock from
        // FAILED sets it true and stops the PDF.
        isModified.set(!isEditable());
        return isEditable();
    }
        
    @Override
    protected ReportTemplate getReport() {
        // Loaded on first use and cached until dispose.
        if (scriptTemplate == null)
            scriptTemplate = Settings.getReportTemplate(Settings.Report.PRESCRIPTION);
        return scriptTemplate;
    }

    @Override
    protected void pdfMakeSucceeded(Image pdfImage) {
        ImageView imgView = new ImageView(pdfImage);
        // A narrower image is centred: with a root width of 800 and an image width of 600 it
        // shifts by 100. A wider image is scaled to the root width less 11 px, keeping its ratio.
        if (pdfImage.getWidth() < rootNode.getWidth())
            imgView.setTranslateX((rootNode.getWidth() - pdfImage.getWidth()) / 2);
        else {
            imgView.setSmooth(true);
            imgView.setPreserveRatio(true);
            imgView.setFitWidth(rootNode.getWidth() - 11);
        }
        ScrollPane scroll = new ScrollPane();
        Group imgGroup = new Group(imgView);
        scroll.setContent(imgGroup);
        transitionPane.setVisible(false);
        previewPane.setCenter(scroll);
        previewPane.setVisible(true);
        previewPane.toFront();
        StatusBar.setText("PDF Script Created.");
        StatusBar.stopProgress();
    }

    @Override
    protected Appointment getAppointment() {
        return thisApt;
    }
    
    /**
     * Supplies text for report tags; "Medication" falls through to "Script Medication", and
     * unknown tags give an empty string.
     */
    @Override
    @SuppressWarnings("fallthrough")
    protected String populateGeneralLine(String tag, ReportSectionElement tmpLine) {
        String text = "";
        switch (tag) {
            case "Diagnosis":
                // Numbers diagnoses only when there are several: the first is prefixed "1. " at
                // the end, so "A1" and "B2/C3" give "1. A1", then a new line with "2. B2 / C3".
                int diagCnt = 0;
                for (PatientDiagnosis diag : thisApt.getDiagnosis()){
                    if (++diagCnt > 1)
                        text +=  "\n" + diagCnt + ". ";
                    text += diag.getIcdCode();
                    if (diag.getSdxCodes() != null && !diag.getSdxCodes().isEmpty())
                        text += " / " + diag.getSdxCodes().replaceAll("/", " / ");
                }
                if (diagCnt > 1)
                    text = "1. " + text;
                return text;
            case "Reference Number":
                // Built only when the script has a document id, and also stored on that document:
                // "Script - " pk " - " doc id "-" appointment number, then the hyphen-wrapped
                // date, then the client id.
                if (thisScript.getDoc_id() != null) {
                    text += "Script - " + thisScript.getPK() + " - " + thisScript.getDoc_id() + "-" 
                            + thisApt.getAppointmentNo() + dteFormatCode.format(Calendar.getInstance().getTime()) + thisApt.getClient_id();
                    thisScript.getDocument().setReference(text);
                }
                return text; 
            case "Script Date":
                text += Settings.getDateFormat().format(Calendar.getInstance().getTime());
                return text; 
            case "Medication":
            case "Script Medication":
                int itemCnt = 0;
                // Lines longer than 120 characters are broken at the last space in the dosage that
                // still fits. A 20-character prefix with a 14-character repeat leaves room for 86,
                // so the dosage is split at its last space at or before index 86. With no space
                // the break is at 0 and the whole dosage moves to the next line.
                for (PrescriptionDetail pd : itemTable.getItems()){
                    String itemText = ++itemCnt + ". " + pd.getDummyProductName() + "  ";
                    int itemLen = itemText.length() + pd.getDosage().length();
                    String repeatText;
                    if (pd.getRepeat() > 0)
                        repeatText = "  (Repeat " + pd.getRepeat() + "X)";
                    else
                        repeatText = "";
                    itemLen += repeatText.length();
                    if (itemLen > 120) {
                        int breakPoint = 120 - itemText.length() - repeatText.length();
                        breakPoint = pd.getDosage().lastIndexOf(' ', breakPoint);
                        if (breakPoint < 0) breakPoint = 0;
                        itemText += pd.getDosage().substring(0, breakPoint);
                        itemText += "\n";
                        itemText += pd.getDosage().substring(breakPoint);
                    } else
                        itemText += pd.getDosage();
                    if (itemCnt > 1)
                        text += "\n";
                    text += itemText + repeatText;
                } return text;
        }
        return text;
    }
    
    /**
     * Disables further item changes; saving is allowed after a PDF is stored or while the script
     * is still a draft.
     */
    @Override
    protected boolean preSaveCheck() {
        modifyButton.setDisable(true);
        if (isPdfSaved() || isStillDraft())
            return true;
        return false;
    }
    
    /**
     * A script no longer in draft closes the editor: its meta is swapped for the document meta,
     * the editor is locked and closed, and a dialog appears only when the view is in a scene.
     * Callers must stop when this returns false.
     */
    private boolean isStillDraft(){
        if (!thisScript.isDraft()) {
            if (getView().getScene() != null)
                DialogWrapper.showErrorDialog(getView().getScene().getWindow(),
                        "This Prescription has been completed by " + User.getFormalName(thisScript.getFuser()),
                        "This Prescription has been Completed !?", "Prescription Status has Changed !");
            notifyEditorUpdateListener(metaScript, NotifyType.REMOVE);
            notifyEditorUpdateListener(thisScript.getDocumentMeta(), NotifyType.ADD);
            StatusBar.setText("Script completed by another user.");
            setEditable(false);
            notifyCloseEditorListener();
            return false;
        }
        return true;
    }

    /**
     * Looks on a low-priority thread for approved recent scripts and offers to revise one by
     * copying its items into the new script.
     */
    private void findDocument() {
        final Thread findDuplicate = new Thread(new Task<Void>() {
            private final List<PrescriptionMeta> duplicates = new ArrayList();
            @Override
            protected Void call() throws Exception {
                // Midnight at the start of the previous day, so only scripts dated yesterday or
                // today count as duplicates.
                final Timestamp PREVIOUS_DAY = Timestamp.valueOf(LocalDate.now().minusDays(1).atStartOfDay());
                for (PrescriptionMeta meta : thisApt.getRecentScripts(4)) {//return first four documents
                    // Only scripts whose status starts with 'A' qualify.
                    if (meta.getDocStatus().charAt(0) == 'A' && meta.getScriptDate().after(PREVIOUS_DAY))
                        duplicates.add(meta);
                }
                return null;
            }

            @Override protected void succeeded() {
                if (duplicates.isEmpty()) return;
                ListView<PrescriptionMeta> docList = new ListView();
                docList.setItems(FXCollections.observableList(duplicates));
                docList.getStylesheets().add("/styles/base.css");
                docList.setMaxHeight(100);
                Action result = DialogWrapper.showCustomDialog(getView().getScene().getWindow(),
                        new BorderPane(docList), "Do you want to revise a previous script ?",
                        "Duplicate Script Found ?", DialogType.WARNING, DialogWrapper.YES_NO);
                // Yes with a selection sets prevDoc, which the revision steps in savePdf and
                // postDocumentIssued read, and copies the items with their own repeat counts; Yes
                // without a selection does nothing.
                if (result == DialogAction.YES) {
                    PrescriptionMeta selectedPrevScript = docList.getSelectionModel().getSelectedItem();
                    if (selectedPrevScript != null){
                        prevDoc = selectedPrevScript.getPrescription().getDocumentMeta();
                        for (ScriptItemInterface prevItem : selectedPrevScript.getItems()){
                            Optional<PrescriptionDetail> scriptDetail = thisScript.addScriptDetail(prevItem, prevItem.getRepeat());
                            if (scriptDetail.isPresent()) {
                                itemTable.getItems().add(scriptDetail.get());
                            } else {
                                Notifier.INSTANCE.notifyWarning("Discontinued Product !", prevItem.getProductName() + " not added. ");
                            }
                        }
                    }
                }
            }
            @Override protected void failed() {
                getException().printStackTrace();
            }
        });
        findDuplicate.setName("Prescription.isRevision().findDuplicate");
        findDuplicate.setPriority(Thread.MIN_PRIORITY);
        findDuplicate.start();
    }

    @Override
    protected Reference getReferredTo() {
        return null;
    }

    /**
     * Copies the userData string of the newly selected toggle into its bound label, keeping each
     * manual-dosage label in step with its group.
     */
    private static class ToggleListener implements ChangeListener<Toggle> {
        private final Label boundLabel;

        public ToggleListener(Label boundLabel) {
            this.boundLabel = boundLabel;
        }

        @Override public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
            boundLabel.setText(newValue.getUserData().toString());
        }
    }
}
