/*
 * Runs a standalone JavaFX window for choosing which ICD-10 codes are marked for use and for
 * importing ICD-10 update files. The constructor builds the whole layout at once: a vertical split
 * with a check-box tree of chapters above a table of codes, and a row of buttons for import, view
 * toggle and save. Clicking a group or section in the tree fills the table with its codes, and
 * saving calls saveAll on the first chapter. The import button moves the centre between the ICD
 * split, a file-chooser panel and the log of a background update task, and the fields downloader
 * and updateTask record which of these stages is current.
 */
package quasalor.admedfx.settings;

import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.stage.Stage;

import quasalor.admedfx.tables.CayenneInterface;
import quasalor.admedfx.tables.DiagnosisChapter;
import quasalor.admedfx.tables.DiagnosisFull;
import quasalor.admedfx.tables.DiagnosisGroup;
import quasalor.admedfx.tables.DiagnosisSection;
import quasalor.admedfx.tables.UpdateMeta;
import quasalor.admedfx.updates.ICD_UpdateTask;
import quasalor.javafx.CayenneCheckBoxTreeItem;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.StatusBar;

/**
 * ICD Management tool - to import updates and administrate the ICD codes to display in
 * various GUI's.
 *
 */
public class ICD_Management extends Application {

    /**
     * Root layout whose centre is swapped between the ICD split, the downloader panel, the update
     * log and a stack of log and split; its top holds the status row only while an update is
     * shown.
     */
    private BorderPane rootPane;
    private TreeView<CayenneInterface> treeView;
    private TableView<DiagnosisFull> diagTable;
    private Button saveBut, updateBut;
    /**
     * Set when a file is chosen and cleared when the update button next returns to the ICD view;
     * handleAction uses it to tell whether there is a log to keep.
     */
    private ICD_UpdateTask updateTask;
    /**
     * Null means the next update click opens the downloader; non-null means the next click returns
     * to the ICD view.
     */
    private DownloadView downloader;
    /**
     * Stays hidden until an update log has been kept; its selected state then picks whether the
     * log or the ICD view is visible in the stack.
     */
    private ToggleButton switchBut;
    /**
     * Created once and reused for every update, so their bindings must be released before they are
     * rebound or set directly.
     */
    private final ProgressBar statusBar;
    private final Label status;
    /**
     * Null markers in the tree's property path table for the last level, which has no
     * partial-selection field and no children.
     */
    private final String NO_DB_FIELD = null;
    private final String NO_CHILDREN = null;

    /**
     * The controls are built here rather than in start, so getView returns a complete layout as
     * soon as the object exists.
     */
    public ICD_Management() {
        statusBar = new ProgressBar();
        status = new Label();
        initialize();
    }

    public static void main(String[] args) {
        launch(ICD_Management.class, args);
    }

    @Override
    public void start(Stage primaryStage) {
        // The cast relies on getView returning rootPane, a Parent; the scene is slightly larger
        // than rootPane's preferred 600 by 400.
        Scene rootScene = new Scene((Parent) getView(), 660.0d, 440.0d);
        rootScene.getStylesheets().add("/styles/base.css");

        primaryStage.setTitle("Diagnosis List Managment");
        primaryStage.setScene(rootScene);
        primaryStage.centerOnScreen();
        primaryStage.show();
    }

    private void initialize() {
        SplitPane split = new SplitPane();
        split.setOrientation(Orientation.VERTICAL);
        split.getItems().addAll(buildTree(), buildTable());
        updateBut = new Button("Import / Update");
        updateBut.setMaxWidth(Double.MAX_VALUE);
        updateBut.setMaxHeight(Double.MAX_VALUE);
        updateBut.setOnAction(event -> {
            handleAction(event);
        });
        switchBut = new ToggleButton("View ICD's / Log");
        switchBut.setMaxWidth(Double.MAX_VALUE);
        switchBut.setMaxHeight(Double.MAX_VALUE);
        switchBut.setVisible(false);

        saveBut = new Button("Save ICD Changes");
        saveBut.setMaxWidth(Double.MAX_VALUE);
        saveBut.setMaxHeight(Double.MAX_VALUE);
        saveBut.setOnAction(event -> {
            handleAction(event);
        });
        saveBut.setPrefHeight(24.0);
        // The 100-pixel horizontal gap separates three tiles of equal size, and the unbounded max
        // sizes set above let each button fill its tile.
        final TilePane buttonPane = new TilePane(100, 0);
        buttonPane.getChildren().addAll(updateBut, switchBut, saveBut);
        buttonPane.setAlignment(Pos.CENTER);

        rootPane = new BorderPane();
        rootPane.setPrefSize(600.0, 400.0);
        rootPane.setPadding(new Insets(12.0));
        rootPane.setStyle("-fx-background-color: lightgrey;");
        BorderPane.setMargin(buttonPane, new Insets(6.0, 0.0, 0.0, 0.0));
        rootPane.setBottom(buttonPane);
        rootPane.setCenter(split);
    }

    /**
     * Build and return a tree of all available ICD's.
     *
     * @return the ICD tree, or an empty tree if there are no chapters
     */
    private TreeView<CayenneInterface> buildTree() {
        // When the list is empty, treeView gets an empty hidden root and the early return skips
        // linking tree clicks to the table.
        final List<CayenneInterface> icd10Chapters = DiagnosisChapter.getChaptersAndGroups();
        if (icd10Chapters.isEmpty()) {
            treeView = new TreeView<>(new TreeItem<>());
            treeView.setShowRoot(false);
            return treeView;   // nothing to show
        }

        // Each row, passed with the chapter list to CayenneCheckBoxTreeItem, names a selection
        // property, a partial-selection property and the child list property. The rows follow
        // groups, sections and then codes, and the last row has only checkBoxValue, so items at
        // that level have no children.
        final String[][] paths = {{"selectedProperty", "someSelectedProperty", "icdGroups"},
        {"selectedProperty", "someSelectedProperty", "icdSections"},
        {"selectedProperty", "someSelectedProperty", "icdCodes"},
        {"checkBoxValue", NO_DB_FIELD, NO_CHILDREN}};
        final CheckBoxTreeItem<CayenneInterface> treeRoot = new CayenneCheckBoxTreeItem(icd10Chapters, paths);

        treeView = new TreeView<>();
        // CheckBoxTreeCell draws every item with a check box tied to its CheckBoxTreeItem's
        // selected state.
        treeView.setCellFactory(CheckBoxTreeCell.forTreeView());
        treeView.setShowRoot(false);
        // Set tree
        treeView.setRoot(treeRoot);
        // Only a populated tree gets the click handler, and it is attached after treeView is
        // assigned because the handler reads that field.
        linkTreeTable();
        return treeView;
    }

    /**
     * Build and return an empty table incl. placeholder
     *
     * @return the diagnosis table
     */
    private TableView<DiagnosisFull> buildTable() {
        diagTable = new TableView<>();
        diagTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // The table has no items until a group or section is clicked, so this help text fills it
        // at first and after every rebuild.
        diagTable.setPlaceholder(getHelpText());

        final TableColumn<DiagnosisFull, Boolean> diagUsed = new TableColumn<>("Use");
        // Uses the same checkBoxValue property that the last row of the tree's path table names.
        diagUsed.setCellValueFactory(new PropertyValueFactory<>("checkBoxValue"));
        diagUsed.setCellFactory(CheckBoxTableCell.forTableColumn(diagUsed));
        diagUsed.setSortable(false);
        diagUsed.setMaxWidth(200.0);

        final TableColumn<DiagnosisFull, String> icdCode = new TableColumn<>("Code");
        icdCode.setCellValueFactory(new PropertyValueFactory<>("icdCode"));
        icdCode.setMaxWidth(360.0);

        final TableColumn<DiagnosisFull, String> diagName = new TableColumn<>("Diagnosis Description");
        diagName.setCellValueFactory(new PropertyValueFactory<>("description"));

        diagTable.getColumns().addAll(diagUsed, icdCode, diagName);
        return diagTable;
    }

    public TextArea getHelpText() {
        final TextArea text = new TextArea(
                "\nIn a consultation there are two lists of ICD-10 codes available for you to select an appropriate "
                + "diagnosis from, namely the [Relevant] list and [All ICD].\n"
                + "\nAbove is where you can select which ICD-10 codes that are of interest to your discipline will "
                + "appear in the [Relevant] list.");
        text.setStyle("-fx-background-radius: 0, 0, 0;");
        text.setEditable(false);
        text.setWrapText(true);
        return text;
    }

    /**
     * Link the table and tree views. Works out if we have a section or group node and uses its
     * ICD codes to populate the table.
     */
    private void linkTreeTable() {
        // The handler runs on every click, including ones that change nothing, and reads the
        // current selection rather than the clicked cell. Only group and section items replace the
        // rows; chapter and code items leave the previous list showing. observableList wraps the
        // item's icdCodes list instead of copying it, so the rows are those same objects.
        treeView.setOnMouseClicked(ME -> {

            final TreeItem<CayenneInterface> item = treeView.getSelectionModel().getSelectedItem();
            if (item != null) {
                if (item.getValue() instanceof DiagnosisGroup) {
                    diagTable.setItems(FXCollections.observableList((List<DiagnosisFull>) item.getValue().readNestedProperty("icdCodes")));

                } else if (item.getValue() instanceof DiagnosisSection) {
                    diagTable.setItems(FXCollections.observableList((List<DiagnosisFull>) item.getValue().readNestedProperty("icdCodes")));

                }
            }
        });
    }

    /**
     * Perform some ICD-10 or update based action.
     *
     * @param AE the button action event
     */
    private void handleAction(ActionEvent AE) {
        // Get child selections and save to database.
        if (AE.getSource() == saveBut) {

            // The root is hidden, so its children are the chapters. Only the first chapter's
            // saveAll is called, and an empty tree saves nothing and leaves the status text
            // unchanged.
            final List<TreeItem<CayenneInterface>> icdChapters = treeView.getRoot().getChildren();
            if (!icdChapters.isEmpty()) {

                ((DiagnosisChapter) icdChapters.get(0).getValue()).saveAll();
                StatusBar.setText("ICD-10 changes saved.");
            }

        } else if (AE.getSource() == updateBut) {

            // The same button starts and ends the import flow: with no downloader it opens one,
            // and otherwise it returns to the ICD view.
            if (downloader == null) {
                showDownloadView();
            } else {
                // If the download panel is still present show diagnosis.
                final SplitPane split = new SplitPane();
                split.setOrientation(Orientation.VERTICAL);
                // Rebuilding reloads the chapters and replaces the treeView and diagTable fields,
                // so imported codes appear and later saves act on the new tree.
                split.getItems().addAll(buildTree(), buildTable());
                updateBut.setText("Import / Update");
                downloader = null;

                if (updateTask != null) {
                    // Bound properties cannot be set directly, so they are unbound before the
                    // cancel message is written; this also freezes the bar at its last value.
                    status.textProperty().unbind();
                    statusBar.progressProperty().unbind();

                    if (updateTask.isRunning()) {
                        status.setText("Update Cancelled. ");
                        updateTask.cancel();
                    }
                    updateTask = null;

                    // The centre here is the update log. It is stacked with the new split and the
                    // toggle chooses which one is visible, so the log can still be read after the
                    // import ends or is cancelled. Clearing the top removes the status row.
                    rootPane.getCenter().visibleProperty().bind(switchBut.selectedProperty());
                    split.visibleProperty().bind(switchBut.selectedProperty().not());
                    switchBut.setVisible(true);
                    final StackPane stack = new StackPane();
                    stack.getChildren().addAll(rootPane.getCenter(), split);
                    rootPane.setCenter(stack);
                    rootPane.setTop(null);

                } else {
                    // No file was chosen, so the downloader panel is simply replaced by the ICD
                    // view.
                    rootPane.setCenter(split);
                }
            }
        }
    }

    /**
     * Show the downloader panel.
     */
    private void showDownloadView() {
        // If loading fails nothing changes: downloader stays null and the button keeps its import
        // label.
        downloader = FxmlBase.loadController(DownloadView.class);
        if (downloader != null) {
            final UpdateMeta icdLastUpdate = UpdateMeta.getLastIcd10Update();
            downloader.setData(icdLastUpdate);
            // Runs when a file is picked: the log replaces the downloader, and the task's message
            // and progress drive the status row while the task runs on its own thread.
            downloader.addSelectionListener(csvFile -> {

                final TextArea log = new TextArea();
                updateTask = new ICD_UpdateTask(csvFile);
                // Task success handlers run on the JavaFX thread. This one saves the update record
                // read before the file was chosen and relabels the button; the next click still
                // leads to the stacked log and ICD view.
                updateTask.setOnSucceeded(event -> {
                    icdLastUpdate.save();
                    updateBut.setText("Browse");
                });
                updateTask.addLogListener((ob, ov, nv) -> {
                    // Log events may come from the worker thread, so each append is moved onto the
                    // JavaFX thread.
                    Platform.runLater(() -> {
                        log.appendText("\n " + nv);
                    });
                });

                status.textProperty().bind(updateTask.messageProperty());
                statusBar.progressProperty().bind(updateTask.progressProperty());
                statusBar.setMaxWidth(Double.MAX_VALUE);
                final HBox statusBox = new HBox(9.0);
                HBox.setHgrow(statusBar, Priority.ALWAYS);
                BorderPane.setMargin(statusBox, new Insets(6.0, 12.0, 6.0, 12.0));
                statusBox.getChildren().addAll(status, statusBar);
                statusBox.setAlignment(Pos.CENTER_LEFT);
                rootPane.setTop(statusBox);
                rootPane.setCenter(log);
                // Start update.
                new Thread(updateTask, "UpdateTask").start();
            });
            // Shown before any file is chosen; the toggle is hidden because there is no log to
            // switch to yet.
            rootPane.setCenter(downloader.getView());
            updateBut.setText("Cancel Update");
            switchBut.setVisible(false);
        }
    }

    public Node getView() {
        return rootPane;
    }
}
