/*
 * Lets the user pick a data file either from a web page listing or from local disk, and hands the
 * chosen File to selection listeners. setData fills the form from the last UpdateMeta and at once
 * scans the page at the web address on a background Task for links ending in the chosen extension.
 * downloadAction resolves the selected link against that address and runs a DownloadService whose
 * message and progress stay bound to the label and progress bar until it succeeds, fails or is
 * cancelled. downLoader is the single current download that the pause, resume and cancel actions
 * act on.
 */
package quasalor.admedfx.settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.UpdateMeta;
import quasalor.javafx.DownloadService;
import quasalor.javafx.viewers.SelectionViewAbstract;

public class DownloadView extends SelectionViewAbstract<UpdateMeta, File> {
    @FXML
    private        VBox                       rootNode;
    @FXML
    private        TextField                  lastUpdateDate;
    @FXML
    private        TextField                  lastUpdateFile;
    @FXML
    private        TextField                  webAddress;
    @FXML
    private        TextField                  fileType;
    @FXML
    private        ListView<String>           fileList;
    @FXML
    private        Label                      foundProgressLabel;
    @FXML
    private        ProgressBar                progress;
    @FXML
    private        MenuItem                   pauseMenu;
    
    private        String                     foundText;
    /**
     * Set when scanning fails and placed in the list; downloadAction compares the selection to
     * this exact String instance.
     */
    private        String                     ERROR_MESSAGE;
    private final  String                     NONE_FOUND  = "None Found";
    private        DownloadService            downLoader;
    /**
     * The UpdateMeta from setData; a finished download writes the address and file name back into
     * it.
     */
    private        UpdateMeta                 lastUpdateData;

    @FXML
    private void initialize() {
        foundText = foundProgressLabel.getText();
    }

    @FXML
    private void findFilesAction() {
        // The page is read off the FX thread; succeeded runs on the FX thread, where the list can
        // be updated.
        new Thread(new Task<ArrayList<String>>() {
            @Override
            protected ArrayList<String> call() throws Exception {
                ArrayList<String>    csvFiles = new ArrayList<>();

                try {
                    try (BufferedReader br = new BufferedReader(new InputStreamReader((new URL(webAddress.getText())).openStream()))) {
                        String            line;
                        final String      EXTENSION = '.' + fileType.getText();
                        final String      HREF      = "href=\"";

                        while ( (line = br.readLine()) != null ) {
                            // Only the first extension match on each line is used. With ext "csv",
                            // the line <a href="data/list.csv"> finds ".csv", searches back to the
                            // nearest href=" and keeps "data/list.csv".
                            int    extPos = line.indexOf(EXTENSION);

                            if ( extPos > 0 ) {
                                int  hrefPos = line.lastIndexOf(HREF, extPos);

                                if ( hrefPos > 0 ) {
                                    hrefPos += HREF.length();
                                    extPos += EXTENSION.length();
                                    csvFiles.add(line.substring(hrefPos, extPos));
                                }
                            }
                        }
                    }
                }
                catch (Exception EX) {
                    // Any failure, including a malformed address, becomes one list entry so the
                    // user sees the reason in place of file names.
                    ERROR_MESSAGE = ("Error: " + EX.getMessage());
                    csvFiles.add(ERROR_MESSAGE);
                }
                if ( csvFiles.isEmpty() )  csvFiles.add(NONE_FOUND);
                return csvFiles;
            }

            @Override
            protected void succeeded() {
                fileList.setItems(FXCollections.observableList(getValue()));
            }
        }).start();
    }

    @FXML
    private void downloadAction() {
        String        selectedItem = fileList.getSelectionModel().getSelectedItem();

        // Reference comparison works because the placeholder entries are these same String
        // objects, which keeps them from being treated as files.
        if ( selectedItem != null && selectedItem != NONE_FOUND && selectedItem != ERROR_MESSAGE ) {
            String      webRoot  = webAddress.getText();
            int         lastSlash = webRoot.lastIndexOf('/');
            URL         fileURL;

            if ( lastSlash > "http://".length() ) webRoot = webRoot.substring(0, lastSlash);
            if ( !selectedItem.startsWith("/")) webRoot  += "/";
            try {
                fileURL    = new URL(new URL(webRoot), selectedItem.replace(" ", "%20"));
                downLoader = new DownloadService(fileURL);
                // The lambda keeps this instance, since cancelAction can set downLoader to null.
                final DownloadService service = downLoader;

                downLoader.setOnSucceeded(event -> {
                    foundProgressLabel.textProperty().unbind();
                    foundProgressLabel.setText(foundText);
                    progress.progressProperty().unbind();
                    progress.setVisible(false);

                    File downloadFile = service.getValue();

                    // The UpdateMeta is updated only after a file arrives, so a failed or
                    // cancelled download leaves the last recorded address and file name as they
                    // were.
                    if ( downloadFile != null ) {
                        notifySelectionListeners(downloadFile);
                        if ( lastUpdateData != null ) {
                            lastUpdateData.setWebAddress(webAddress.getText());
                            lastUpdateData.setFileName(downloadFile.getName());
                        }
                    }
                });
                downLoader.setOnFailed(event -> {
                    // After unbinding, the label keeps the last message from the service, which
                    // leaves any failure text visible.
                    foundProgressLabel.textProperty().unbind();
                    progress.progressProperty().unbind();
                    progress.setVisible(false);
                });
                downLoader.start();
                // The label and bar follow the service only from here on; each end path unbinds
                // them before setting its own text.
                foundProgressLabel.textProperty().bind(downLoader.messageProperty());
                progress.progressProperty().bind(downLoader.progressProperty());
                progress.setVisible(true);
            }
            catch (MalformedURLException EX) {
                foundProgressLabel.textProperty().unbind();
                foundProgressLabel.setText(EX.getMessage());
            }
        }
    }

    @FXML
    private void cancelAction() {
        // Clearing downLoader makes later pause and resume calls no-ops.
        if ( downLoader != null ) downLoader.cancel();
        pauseMenu.setDisable(false);
        foundProgressLabel.textProperty().unbind();
        foundProgressLabel.setText(foundText);
        progress.progressProperty().unbind();
        progress.setVisible(false);
        downLoader = null;
    }

    @FXML
    private void pauseAction() {
        if ( downLoader == null ) return;
        // The pause item stays disabled until resume or cancel enables it again.
        pauseMenu.setDisable(true);
        downLoader.pause();
    }

    @FXML
    private void resumeAction() {
        pauseMenu.setDisable(false);
        if ( downLoader != null ) downLoader.resume();
    }

    @FXML
    private void openFileAction() {
        String           ext = fileType.getText();
        FileChooser      fc  = new FileChooser();
        File             selectedFile;

        fc.setTitle("Select File to Import");
        fc.getExtensionFilters().add(
                new FileChooser.ExtensionFilter(ext.toUpperCase() + " Files", "*." + ext));
        // Needs the view already shown in a window.
        selectedFile = fc.showOpenDialog(getView().getScene().getWindow());
        if ( selectedFile != null ) notifySelectionListeners(selectedFile);
    }

    @Override
    public void setData(UpdateMeta lastUpdated) {
        if ( lastUpdated != null ) {
            lastUpdateData = lastUpdated;
            webAddress.setText(lastUpdateData.getWebAddress());
            lastUpdateDate.setText(Settings.getDateFormat().format(lastUpdateData.getFdate()));

            String    fileName = lastUpdateData.getFileName();
            // lastIndexOf yields -1 when there is no dot, so extStart is 0 and the extension field
            // keeps its value; "export.csv" gives 7 and "csv".
            int       extStart = fileName.lastIndexOf('.') + 1;

            if ( extStart > 0 )  fileType.setText(fileName.substring(extStart));
            lastUpdateFile.setText(fileName);
            // Refreshes the file list for the restored address and extension straight away.
            findFilesAction();
        }
    }

    @Override
    public String getTitle() {
        return "Download";
    }

    @Override
    public Node getView() {
        return rootNode;
    }
}
