/*
 * Joins a ReferenceList and a ReferenceEditor from nested FXML into one view: selecting a row in
 * the list feeds the editor, and the editor reports updates back to the list. It exposes the
 * list's selection, mouse-click and OK-button hooks so a host such as ReferenceDialog can react to
 * a choice.
 */
package quasalor.admedfx.reference;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

import quasalor.admedfx.tables.Reference;
import quasalor.javafx.viewers.IView;

/**
 *
 * Reference list and editor controller class
 */
public class ReferenceListEditor implements IView<Reference>{

    @FXML
    private Node rootNode;

    @FXML
    private ReferenceList refListController;
    @FXML
    private ReferenceEditor refEditorController;

    @FXML
    void initialize() {
        refListController.addSelectionListener(refEditorController);
        refEditorController.setEditorUpdateListener(refListController);
    }

    @Override
    public void setData(final Reference data) {
        // The list is filled on a later pass of the FX application thread, not during the caller's
        // call.
        Platform.runLater(() -> {
            Thread.yield();
            refListController.setData(data);
        });
    }

    public void setOnMouseClicked(EventHandler<MouseEvent> event) {
        // Passed straight through with no selection check, so a double-click can hand a null
        // selection to the host.
        refListController.refList.setOnMouseClicked(event);
    }

    public void setOnAction(EventHandler<ActionEvent> handler) {
        // Replaces any existing OK handler with one that ignores presses while nothing is
        // selected.
        refListController.okBut.setOnAction((event) -> {
            if(getSelectedItem() != null){
                handler.handle(event);
            }
        });
    }

    public Reference getSelectedItem(){
        return refListController.refList.getSelectionModel().getSelectedItem();
    }

    @Override
    public String getTitle() {
        return "References";
    }
    @Override
    public Node getView() {
        return rootNode;
    }

    @Override
    public void dispose() {
        // The editor is disposed before the list it was registered with.
        refEditorController.dispose();
        refListController.dispose();
    }

}
