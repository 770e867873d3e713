/*
 * Runs the miscellaneous patient editor alone in a window for manual testing, loading a test user
 * before launch and giving the editor a small JSON sample once the stage is shown.
 */
package quasalor.admedfx.patient;

import javafx.application.Application;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import quasalor.admedfx.tables.VisionsMap;

/** Standalone test for Editor.
 *
 */
public class PatientMiscTest extends Application {
    public static void main(String[] args) {
        System.setProperty("javafx.userAgentStylesheetUrl", "CASPIAN");    // or "MODENA"
        VisionsMap.getUser("testuser");
        launch(args);
    }

    @Override public void start(Stage primaryStage) throws Exception {
        PatientMiscellaneousEditor ptMiscEd = new PatientMiscellaneousEditor();
        primaryStage.setScene(new Scene((Parent) ptMiscEd.getView(), 480, 350));
        primaryStage.getScene().getStylesheets().add("/styles/base.css");
        primaryStage.setTitle("Patient Miscellaneous Editor Test");
        primaryStage.show();

        // The sample holds a text, a boolean and a choice value, one for each field type the
        // editor shows.
        ptMiscEd.setData("{ \"TextField Test\": \"Test 123\", \"CheckBox Test\": true, \"Choice Test\": \"Old Item\" }");
    }
}
