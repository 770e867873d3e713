/*
 * Edits comparison view templates: a view chosen in the combo has its detail rows shown in the
 * table, where a row's label is edited inline and its contents are picked in a popup field
 * selector. Rows can be inserted, deleted and dragged into a new order. Views can be created,
 * renamed and deleted, written to a text file of "label -> result" lines, and restored from such a
 * file into a new view. selectedView, isNewView and hasDeletedItems are shared by every action:
 * setData resets them, isDirty reads them, and save renumbers row orders and clears the flags.
 */
package quasalor.admedfx.settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

import quasalor.admedfx.forms.ReportFieldEditor;
import quasalor.admedfx.tables.CayenneUtils;
import quasalor.admedfx.tables.SummaryViewDetails;
import quasalor.admedfx.tables.SummaryViewTitle;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.ComboPromptTextCell;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.DragAndDropTableRowFactory;
import quasalor.javafx.DragableTitledPanePopup;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.SafeTextField;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.AbstractEditor;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.viewers.IView;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;
import others.controlsfx.dialog.DialogType;
import others.hansolo.enzo.Notifier;

public class ComparisonViewEditor extends AbstractEditor<SummaryViewTitle>
{
    @FXML
    private BorderPane rootNode;
    @FXML
    private ComboBox<SummaryViewTitle> viewCombo;
    @FXML
    private ComboBox<String> archiveCombo;
    @FXML
    private Button rename, delete;
    @FXML
    private TableView<SummaryViewDetails> table;
    @FXML
    private TableColumn<SummaryViewDetails, String> rowLabelCol;
    @FXML
    private TableColumn<SummaryViewDetails, String> rowContentCol;

    /**
     * isNewView stays true from addNewView until setData or save runs; hasDeletedItems is set by
     * deleteRow, cleared by setData and save, and read by isDirty.
     */
    private boolean isNewView, hasDeletedItems;
    /**
     * The view whose details back the table; it is assigned only in setData, and every row and
     * view action works on it.
     */
    private SummaryViewTitle selectedView;

    @FXML
    private void initialize()
    {
        // Rename and delete stay disabled while no view is selected in the combo.
        rename.disableProperty().bind(viewCombo.getSelectionModel().selectedItemProperty().isNull());
        delete.disableProperty().bind(viewCombo.getSelectionModel().selectedItemProperty().isNull());

        rowLabelCol.setCellValueFactory(new PropertyValueFactory<>("label"));
        rowLabelCol.setCellFactory(TextFieldTableCell.forTableColumn());
        rowLabelCol.setOnEditCommit(event ->
        {
            SummaryViewDetails row = event.getRowValue();
            row.setLabel(event.getNewValue());

            // A row that has no contents yet moves straight into editing its contents after its
            // label is committed, so a new row is asked for both parts in turn.
            if (row.getResult() == null) table.edit(event.getTablePosition().getRow(), rowContentCol);
        });

        rowContentCol.setCellValueFactory(new PropertyValueFactory<>("result"));
        // The contents column has no text cell editor: starting an edit opens the field selector
        // popup instead.
        rowContentCol.setOnEditStart(new ComparisonFieldEditor());

        table.setRowFactory(new DragAndDropTableRowFactory<>(table, "Double click to edit. Click & Drag to change order. "));
        // The help text shows whenever the table has no rows, including after setData(null) clears
        // its items.
        table.setPlaceholder(getHelpText());

        // The view list is loaded only here and reloaded in save after a new view is stored.
        viewCombo.setItems(FXCollections.observableList(VisionsMap.getSummaryViewTitles()));
        viewCombo.setButtonCell(new ComboPromptTextCell<>(viewCombo, item -> item.getName()));

        archiveCombo.setButtonCell(new ComboPromptTextCell<>(archiveCombo));
    }

    // Gives some advice on how to use the Comparison View editor
    public TextArea getHelpText()
    {
        TextArea text = new TextArea("\nDuring a series of consultations with a patient you may have captured various data points on a variety of forms, and it may be useful to see those values arranged side by side.\n\n" +
                "Here is where you can create templates specifying which data points you are interested in. These templates will then appear in all consultations in the [Previous] tab, on the right hand side. Double clicking on a template will open a spreadsheet like view populated with all the data points that you have chosen here, from each of the patient's appointments.\n\n" +
                "A template is comprised of a number of rows where each row has two parts, namely a row label (the left column above) and a data/value specification part (Row Contents on the right).");

        text.setStyle("-fx-background-radius: 0, 0, 0;");
        text.setEditable(false);
        text.setWrapText(true);

        return text;
    }

    @FXML
    private void deleteRow()
    {
        // A row that was never saved is not removed from the view's detail list, but every removed
        // row is deleted.
        SummaryViewDetails item = table.getSelectionModel().getSelectedItem();
        if (item != null)
        {
            table.getItems().remove(item);
            StatusBar.setText("View Item Removed !");

            if (!item.isNew()) selectedView.removeFromDetails(item);

            item.delete();
            // A new view emptied of all its rows has nothing left to store, so it is not marked as
            // having deletions; any other deletion makes isDirty report true.
            if (isNewView && table.getItems().isEmpty()) hasDeletedItems = false;
            else hasDeletedItems = true;
        }
    }

    @FXML
    private void addNewView()
    {
        addNewView(null);
    }

    // Return TRUE if a new view was added
    private boolean addNewView(String name)
    {
        if (name != null)
        {
            // Strips the last extension from a restored file's name, so "blood.txt" gives "blood"
            // and "a.b.txt" gives "a.b".
            int extPos = name.lastIndexOf('.');
            if (extPos > -1) name = name.substring(0, extPos);
        }

        // Show a dialog panel to enter the name
        Optional<String> newName = getNewViewName(name);
        newName.ifPresent(vname ->
        {
            SummaryViewTitle view = CayenneUtils.newObject(SummaryViewTitle.class);
            view.setName(vname);

            viewCombo.setValue(view);
            // The flag is set after the combo value changes, so it survives any reset setData
            // makes if that change reaches it.
            isNewView = true;
        });

        // Only a view created by hand (name is null) gets a first blank row; a restore fills in
        // its own rows.
        if (newName.isPresent() && name == null) insertNewRow();
        return newName.isPresent();
    }

    @FXML
    private void renameView()
    {
        if (selectedView != null)
        {
            Optional<String> newName = getNewViewName(selectedView.getName());
            if (newName.isPresent())
            {
                // An unsaved new view only takes the new name. An existing view is saved first if
                // dirty, and the rename is dropped if that save fails, for example when a row has
                // no contents.
                if (isNewView)
                    selectedView.setName(newName.get());
                else // Force RENAME & SAVE (if dirty)
                {
                    if (isDirty() && save() != IEditor.EditorSaveResult.SAVED) return;
                    selectedView.rename(newName.get());
                }
                // The combo still holds the same object with a changed name, so its button text is
                // updated directly.
                viewCombo.getButtonCell().setText(newName.get());
            }
        }
    }

    private Optional<String> getNewViewName(String oldName)
    {
        // The dialog title is prefixed "New ", "Rename " or "Restore ".
        String title = "New ";
        SafeTextField nameField = new SafeTextField();

        // Renaming or restoring a VIEW
        if (oldName != null)
        {
            title = "Restore".equals(archiveCombo.getValue()) ? "Restore " : "Rename ";
            nameField.setText(oldName);
        }

        HBox nameBox = new HBox(6);
        nameBox.setAlignment(Pos.CENTER_LEFT);
        nameBox.getChildren().addAll(new Label("View Name:"), nameField);

        Action response = DialogAction.OK;
        // The dialog shows again after each duplicate warning. The loop ends on cancel, on a blank
        // name, which counts as cancel, or on a unique name.
        while (response == DialogAction.OK)
        {
            response = DialogWrapper.showCustomDialog(getView().getScene().getWindow(), nameBox, title + getTitle(), DialogType.CONFIRMATION, DialogWrapper.OK_CANCEL);

            String viewName = nameField.getText().trim();
            if (viewName.isEmpty()) response = DialogAction.CANCEL;
            else if (response == DialogAction.OK)
            {
                boolean duplicate = false;
                for (SummaryViewTitle view : viewCombo.getItems())
                {
                    // Names are compared without regard to case against every view in the combo,
                    // so "BP" clashes with "bp".
                    if (view.getName().equalsIgnoreCase(viewName))
                    {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) return Optional.ofNullable(viewName);

                // Ask again for another name
                DialogWrapper.showWarningDialog(getView().getScene().getWindow(), null, "Duplicate Name Found", getTitle());
            }
        }

        return Optional.empty();
    }

    @FXML
    private void deleteView()
    {
        Action response = DialogWrapper.showWarningDialog(getView().getScene().getWindow(), null, "Are you sure you want to delete this VIEW !?", getTitle(), DialogWrapper.YES_NO);
        // A view is deleted only after it has been backed up. Cancelling the file dialog or
        // failing to write makes handleBackup return false, which keeps the view.
        if (response == DialogAction.YES && handleBackup())
        {
            SummaryViewTitle deleteView = selectedView;

            viewCombo.getItems().remove(deleteView);
            // An unsaved new view only needs removing from the list; a stored view is also
            // deleted.
            if (!isNewView) deleteView.delete();

            viewCombo.setValue(null);
        }
    }

    @FXML
    private void backupRestore()
    {
        String action = archiveCombo.getValue();
        if (action == null) return;

        switch (action)
        {
            case "Backup":
                handleBackup();
                break;
            case "Restore":
                handleRestore();
                break;

            default:
                return;
        }

        // The archive combo is reset on a later pulse rather than inside its own action handling,
        // so the same action can be picked again.
        Platform.runLater(() ->
        {
            archiveCombo.setValue(null); // Deselect action button
            table.requestFocus();
        });
    }

    // Archives the VIEW to disk
    private boolean handleBackup()
    {
        if (selectedView == null) return false;

        // Get SAVE_AS location
        FileChooser fc = new FileChooser();
        fc.setTitle("Backup / Export View");
        fc.setInitialFileName(selectedView.getName() + ".txt");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("View File", "*.txt"));

        File archiveFile = fc.showSaveDialog(getView().getScene().getWindow());
        if (archiveFile != null)
        {
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(archiveFile)))
            {
                // Writes one line per row in table order; a row labelled "Weight" with no contents
                // is written as "Weight -> ".
                for (SummaryViewDetails row : table.getItems())
                {
                    bw.write(row.getLabel() + " -> " + (row.getResult() == null ? "" : row.getResult()));
                    bw.newLine();
                }

                StatusBar.setText(selectedView.getName() + " backed up");
            }
            catch (IOException ex)
            {
                Notifier.INSTANCE.notifyError("Backup / Export Error", ex.getMessage());
                // Clearing the file makes the method return false after a write error, which also
                // stops deleteView.
                archiveFile = null;
            }
        }

        return archiveFile != null;
    }

    // RESTORE a VIEW from disk, results saved to a new VIEW
    private void handleRestore()
    {
        // Get readable file location
        FileChooser fc = new FileChooser();
        fc.setTitle("Restore / Import View");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("View File", "*.txt"));

        File archiveFile = fc.showOpenDialog(getView().getScene().getWindow());
        // The new view is created with the file's base name before anything is read; cancelling
        // the name dialog aborts the restore.
        if (archiveFile != null && addNewView(archiveFile.getName()))
        {
            try (BufferedReader br = new BufferedReader(new FileReader(archiveFile)))
            {
                final ObservableList<SummaryViewDetails> items = table.getItems();

                // The split limit of 2 splits only at the first " -> ", so "A -> B -> C" gives
                // label "A" and contents "B -> C". A line with no separator becomes a label with
                // null contents, and so does a line whose contents part is empty.
                br.lines().map(line -> line.split(" -> ", 2)).forEach(row ->
                {
                    SummaryViewDetails newRow = selectedView.addNewDetail();
                    // The new row has just been appended, so size - 1 is its own index, 0 for the
                    // first line read.
                    newRow.setOrder(items.size() - 1);
                    newRow.setResult(row.length > 1 && !row[1].isEmpty() ? row[1] : null);
                    newRow.setLabel(row[0]);

                    // addNewDetail has already appended the row; moving it through items lets the table see it.
                    items.add(items.remove(items.size() - 1));
                });

                StatusBar.setText(selectedView.getName() + " restored");
            }
            catch (IOException ex)
            {
                Notifier.INSTANCE.notifyError("Restore / Import Error", ex.getMessage());
            }
        }
    }

    @FXML
    private void displayView()
    {
        setData(viewCombo.getValue());
    }

    @Override
    public void setData(SummaryViewTitle data)
    {
        if (isDirty())
        {
            // Choosing No rolls back the current view's unsaved changes before the table switches
            // views.
            Action response = DialogWrapper.showWarningDialog(getView().getScene().getWindow(), null, "Save changes made to this View ?", getTitle(), DialogWrapper.YES_NO);
            if (response == DialogAction.YES) save();
            else selectedView.rollbackChanges();
        }

        // The table works on a list wrapping the view's own details, so adding or removing table
        // rows changes the view's detail list too.
        if (data == null) table.setItems(null);
        else table.setItems(FXCollections.observableList(data.getDetails()));

        // The flags are reset on every switch; addNewView sets isNewView again after its combo
        // change.
        isNewView = false;
        hasDeletedItems = false;
        selectedView = data;
    }

    @FXML
    private void insertNewRow()
    {
        if (selectedView == null) return;

        int insertRow;
        int itemCount = table.getItems().size();

        // A new row goes above the selected row, or at the end when none is selected. With 3 rows
        // and row 1 selected, the new row takes index 1 and order 1.
        insertRow = table.getSelectionModel().isEmpty() ? itemCount : table.getSelectionModel().getSelectedIndex();

        final SummaryViewDetails newRow = selectedView.addNewDetail();
        newRow.setOrder(insertRow);
        newRow.setLabel("");

        table.getSelectionModel().clearSelection();
        // addNewDetail appended the row at index itemCount; removing it and adding it back at
        // insertRow places it and lets the table see the change.
        table.getItems().add(insertRow, table.getItems().remove(itemCount));

        table.requestFocus();
        // Editing the new row's label starts after a short delay that follows the focus request.
        DelayedFx.runLater(250L, () ->
        {
            table.edit(insertRow, rowLabelCol);
        });
    }

    @Override
    public boolean isDirty()
    {
        if (selectedView == null) return false;

        // A new VIEW holding details is unsaved
        if (isNewView && table.getItems().size() > 0) return true;

        // We must check if the sequence of display order has been messed up or not
        if (selectedView.hasChanges() || hasDeletedItems) return true;
        else // Test to see the sequence of our listed items
        {
            // save numbers rows 0, 1, 2 in table order, so any drop in order means rows were
            // dragged: orders 0, 2, 1 fail at 2 > 1.
            int prevOrder = -1;
            for (SummaryViewDetails item : table.getItems())
            {
                int order = item.getOrder();
                if (prevOrder > order) return true;
                prevOrder = order;
            }
        }

        return false;
    }

    @Override
    public IEditor.EditorSaveResult save()
    {
        // Pass through our items and make sure none are blank
        int orderNo = 0;
        for (SummaryViewDetails item : table.getItems())
        {
            // A row with no contents blocks the save, and that row is selected so the user can fix
            // or delete it.
            if (item.getResult() == null)
            {
                Notifier.INSTANCE.notifyError(getTitle() + " NOT saved !", "Empty value is not allowed, delete row or edit");
                table.getSelectionModel().clearAndSelect(orderNo, rowContentCol);
                return IEditor.EditorSaveResult.ERROR;
            }
            // Orders are renumbered from 0 in table order, so a drag reorder is stored: orders 2,
            // 0, 1 become 0, 1, 2.
            item.setOrder(orderNo++);
        }

        selectedView.save(); // Save VIEW and all its modified details
        StatusBar.setText(getTitle() + " Saved.");

        if (isNewView) // Reload the View list so it holds the saved new entry
            viewCombo.setItems(FXCollections.observableList(VisionsMap.getSummaryViewTitles()));

        hasDeletedItems = false;
        isNewView = false;

        return IEditor.EditorSaveResult.SAVED;
    }

    @Override
    public String getTitle()
    {
        return "Summary View";
    }

    @Override
    public Node getView()
    {
        return rootNode;
    }

    @Override
    protected void doDispose()
    {
        // Releases the bindings made in initialize.
        rename.disableProperty().unbind();
        delete.disableProperty().unbind();
    }

    // Opens a field selector popup to edit a row's contents
    private class ComparisonFieldEditor implements EventHandler<CellEditEvent<SummaryViewDetails, String>>
    {
        private DragableTitledPanePopup editorPopup;
        private ReportFieldEditor fieldSelector;
        private SummaryViewDetails rowItem;

        @Override
        public void handle(CellEditEvent<SummaryViewDetails, String> event)
        {
            if (editorPopup == null)
            {
                fieldSelector = FxmlBase.loadController(ReportFieldEditor.class);
                fieldSelector.setEditorUpdateListener(this::updated);
                fieldSelector.setCloseListener(this::close);
                fieldSelector.setDisposeOnClose(false);
                editorPopup = new DragableTitledPanePopup("Comparison Fields", fieldSelector.getView());
            }

            editorPopup.show(rootNode.getScene().getWindow());
            // The selector is shown the cell's current contents; later updates go to the row
            // recorded next.
            fieldSelector.setData(event.getOldValue()); // Pass the old value to be shown on panel
            rowItem = event.getRowValue();
        }

        private void updated(Object newData, NotifyType type)
        {
            // Each update from the selector replaces the row's contents with the string form of
            // the new value.
            rowItem.resultProperty().set(newData.toString());
        }

        private void close(IView<?> editor)
        {
            // Closing with no contents only warns; the blank row stays until save rejects it or
            // the user deletes it.
            if (rowItem.getResult() == null)
                Notifier.INSTANCE.notifyWarning(getTitle(), "Empty value is not allowed, delete row or edit.");

            editorPopup.hide();
        }
    }
}
