/*
 * Shows a ReferenceListEditor in a dialog and returns the reference the user picks. The
 * constructor loads the editor from FXML and wires double-click and the OK action to setResult.
 * setData preloads a reference; showAndWait builds a new Dialog, shows it, disposes the editor and
 * returns selectedRef.
 */
package quasalor.admedfx.reference;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import quasalor.admedfx.tables.Reference;
import quasalor.javafx.FxmlBase;

import others.controlsfx.dialog.Dialog;

/**
 *
 * Referral Person Dialog Utility class
 */
public class ReferenceDialog {

    private Dialog refDialog;

    private final ReferenceListEditor refListEd;

    private Reference selectedRef = null;

    public ReferenceDialog() throws IOException{
        this.refListEd = FxmlBase.loadController(ReferenceListEditor.class);
        // If loading yields no controller, the constructor stops before wiring any handlers.
        if(refListEd == null)return;
        initialize();
    }

    private void initialize() {
        ((Parent) refListEd.getView()).getStylesheets().add("/styles/base.css");
        refListEd.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() > 1){
                setResult();
            }
        });
        refListEd.setOnAction((ActionEvent event) -> {
            setResult();
        });
    }

    /**
     * Uses refDialog, which showAndWait creates, so these handlers depend on showAndWait having
     * run first.
     */
    private void setResult(){
        selectedRef = refListEd.getSelectedItem();
        refDialog.hide();
    }

    public void setData(Reference referralPers) {
           refListEd.setData(referralPers);
           // Stays the result when the dialog closes without a confirmed choice.
           selectedRef = referralPers;
    }

    /**
     * Returns selectedRef as it stands when show returns: the setData value, or the list selection
     * if setResult ran. The editor is disposed before returning.
     */
    public Reference showAndWait(Window owner) {
        refDialog = new Dialog(owner, "Please select a Reference");
        refDialog.getStyleClass().add("cross-platform");
        refDialog.setContent(refListEd.getView());
        refDialog.setIconifiable(false);
        refDialog.setResizable(false);
        refDialog.show();
        refListEd.dispose();
        return selectedRef;
    }

}
