/*
 * Controls an import panel loaded from FXML: a file chooser from an embedded DownloadView, a log,
 * a progress bar, a status label and a single button that both cancels and restarts. setData must
 * be called before a file is picked, because picking one asks the stored factory for an
 * ImportTaskBase. The controller then binds the progress bar and status label to that task and
 * runs it on a daemon thread. The button cancels a running task and otherwise brings the file
 * chooser back for another import.
 */
package quasalor.admedfx.settings;

import java.io.File;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

import quasalor.admedfx.tables.UpdateMeta;
import quasalor.admedfx.updates.ImportTaskBase;
import quasalor.javafx.editors.IData2;
import quasalor.javafx.viewers.IView;

/**
 * View Controller to allow new updates to be imported via a file chooser.
 * The Task performing the import should be set (via a factory)
 * in order to able to show UI feedback on progress and status.
 */
public class ImportUpdateView implements IView<Void>, IData2<UpdateMeta, Callback<File, ImportTaskBase>> {

    @FXML private StackPane rootNode;
    @FXML private TextArea log;
    @FXML private ProgressBar progress;
    @FXML private Button cancelBut;
    @FXML private Label status;
    @FXML private DownloadView downloadController;

    private UpdateMeta lastUpdateData;
    private Callback<File, ImportTaskBase> taskFactory;
    private ImportTaskBase updateTask;
    private String cancelText;
    
    private final String IMPORT_UPDATE = "New Import / Update";

    @FXML
    private void initialize() {
        // Stores the button's FXML label so it can be restored each time a new import starts.
        cancelText = cancelBut.getText();
        StackPane.setMargin(downloadController.getView(), new Insets(0, 0, 30.0, 0));
        downloadController.addSelectionListener(updateFile -> {
            updateTask = taskFactory.call(updateFile);
            // Copied to a local so the success handler saves this import's record even if dispose
            // later clears the field.
            final UpdateMeta updateData = lastUpdateData;
            updateTask.addLogListener((ob, ov, nv) -> Platform.runLater(() -> log.appendText("\n " +nv)));
            // Unbinding on success leaves the final progress and message showing.
            updateTask.setOnSucceeded(OK -> {
                cancelBut.setText(IMPORT_UPDATE);
                progress.progressProperty().unbind();
                status.textProperty().unbind();
                updateData.save();
            });

            progress.progressProperty().bind(updateTask.progressProperty());
            status.textProperty().bind(updateTask.messageProperty());
            cancelBut.setText(cancelText);
            downloadController.getView().setVisible(false);

            final Thread update = new Thread(updateTask);
            // As a daemon, the thread does not keep the JVM alive if the window closes during an
            // import.
            update.setDaemon(true);
            update.start();
        });
    }

    @Override
    public void setData(UpdateMeta lastUpdate, Callback<File, ImportTaskBase> taskProvider) {
        downloadController.setData(lastUpdate);
        lastUpdateData = lastUpdate;
        this.taskFactory = taskProvider;
    }

    @Deprecated @Override
    public void setData(Void data) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @FXML
    private void cancelAction() {
        // A task that has succeeded, failed or been cancelled is not running, so the same click
        // shows the file chooser again. Unbinding comes before setText because a bound label
        // cannot be set.
        if (updateTask != null && updateTask.isRunning()) {
            status.textProperty().unbind();
            progress.progressProperty().unbind();
            cancelBut.setText(IMPORT_UPDATE);
            status.setText("Update Cancelled. ");
            updateTask.cancel();
            updateTask = null;
        } else downloadController.getView().setVisible(true);
    }

    @Override
    public String getTitle() {
        return IMPORT_UPDATE;
    }

    @Override
    public Node getView() {
        return rootNode;
    }

    @Override
    public void dispose() throws Exception {
        downloadController.dispose();
        lastUpdateData = null;
    }
}
