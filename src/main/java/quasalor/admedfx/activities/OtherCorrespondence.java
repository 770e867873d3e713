/*
 * Replaces reserved file-name characters in the description to form the temp file prefix, writes
 * the blob bytes, marks the file for deletion when the JVM exits and passes its URI to the service
 * host; getTitle and getView return null because no JavaFX node is produced.
 */
package quasalor.admedfx.activities;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.Node;

import quasalor.admedfx.AdMed;
import quasalor.admedfx.tables.CorrespondenceBlob;
import quasalor.admedfx.tables.CorrespondenceMeta;
import quasalor.javafx.viewers.IView;

import others.hansolo.enzo.Notifier;

/**
 * Shows Correspondence by writing it to a temporary file and handing that
 * file to the host's document viewer.
 */
public class OtherCorrespondence implements IView<CorrespondenceMeta> {

    @Override
    public void setData(CorrespondenceMeta data) {
        // The blob is closed after the write, including on failure.
        try (CorrespondenceBlob corBlob = data.getDocument();) {
            Path tempPath = Files.createTempFile(
                    data.getDescription().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_"),
                    "." + data.getExtension()
            );
            Files.write(tempPath, corBlob.getData());
            tempPath.toFile().deleteOnExit();
            AdMed.getServiceHost().showDocument(tempPath.toUri().toString());
        } catch (IOException ex) {
            // Write errors are shown as a notification titled with the description.
            Notifier.INSTANCE.notifyError(data.getDescription(), ex.getMessage());
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public Node getView() {
        return null;
    }

    @Override
    public void dispose() throws Exception {
        //NOP
    }

}
