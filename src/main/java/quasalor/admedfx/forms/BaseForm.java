/*
 * Turns an activity form into an editor with keyboard shortcuts, zooming and panning, a shortcut
 * help bar and automatic fitting to the available space. One key filter on the root node serves
 * all keys. It remaps Enter and Tab into synthetic key presses and sends F3 to F9 to handlers the
 * superclass inherits, but only while the form is editable. Ctrl/Cmd with plus or minus, the two
 * magnify buttons and mouse dragging all go through magnifyAndMove, which keeps the shared scale
 * field in step with the node it zooms or moves. setData hands the activity to the superclass and
 * then to the optional embedded dbFormController. isWideNeeded may shrink the content to fit
 * before it reports whether a wide view is still required.
 */
package quasalor.admedfx.forms;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

import quasalor.admedfx.activities.ActivityEditorAbstract;
import quasalor.admedfx.tables.Activity;
import quasalor.admedfx.tables.Settings;
import quasalor.javafx.IconManager;
import quasalor.javafx.viewers.IView;
import quasalor.javafx.viewers.WideView;

public class BaseForm extends ActivityEditorAbstract implements WideView {

    @FXML
    BorderPane       buttonPane;
    @FXML
    Button           languageBut;
    @FXML
    Button           refreshBut;

    @FXML
    IView<Activity>  dbFormController;

    // Zoom support
    private double scale = 1.0;
    /**
     * Scene position at the previous drag event, rewritten on every drag so each move applies only
     * the distance since the last event.
     */
    private double dragStartX;
    private double dragStartY;
    /**
     * Set only when a press lands directly on an AnchorPane and cleared on any release, so
     * dragging that starts on a field or button never pans.
     */
    private boolean dragActive = false;

    @Override
    @FXML
    protected void initialize() {

        // Allow the main form pane to shrink to any height
        rootNode.setMinHeight(0);

        // ------------------
        // Set up the buttonbar
        // ------------------

        refreshBut.setGraphic(IconManager.getIconFor(IconManager.IconType.REFRESH));
        languageBut.setGraphic(IconManager.getIconFor(IconManager.IconType.TEXT));

        // ---------
        // Add key handler for all the "F" keys to do shortcuts. If one of below keys triggered, consume the event so it does not bubble any further
        // ---------

        rootNode.addEventFilter(KeyEvent.KEY_PRESSED, keyEvent -> {

            // Enter/Tab remapping and the F-key actions work only in edit mode; the zoom shortcuts
            // below still work when the form is read-only.
            if (isEditable()) {

                switch (keyEvent.getCode()) {
                    case ENTER:
                        // Make Enter behave the same as Tab, but not in a multi-line capable field
                        if ((!(keyEvent.getTarget() instanceof TextArea))) {
                            // The synthetic Tab moves focus to the next field, and consuming the
                            // real Enter keeps the field from also acting on it.
                            eventRobot.keyPress(KeyCode.TAB);
                            eventRobot.keyRelease(KeyCode.TAB);
                            keyEvent.consume();
                        }
                        break;
                    case TAB:
                        // Make Tab behave the same as ctrl + Tab, but only for multi-line capable fields like TextArea
                        if ((keyEvent.getTarget() instanceof TextArea) && (!keyEvent.isControlDown())) {
                            // The synthetic press carries Ctrl, so when it comes back through this
                            // filter the isControlDown test lets it pass instead of remapping it
                            // again.
                            eventRobot.keyPress(KeyCode.CONTROL);
                            eventRobot.keyPress(KeyCode.TAB);
                            eventRobot.keyRelease(KeyCode.TAB);
                            eventRobot.keyRelease(KeyCode.CONTROL);
                            keyEvent.consume();
                        }
                        break;
                    // The F-key handlers receive the event target, normally the focused field, and
                    // each consumes the key so no other node sees it.
                    case F3: {
                        quickFieldValues(keyEvent.getTarget());
                        keyEvent.consume();
                    }
                    break;
                    case F4: {
                        copyValueFrom(keyEvent.getTarget());
                        keyEvent.consume();
                    }
                    break;
                    case F6: {
                        previousFieldValue(keyEvent.getTarget());
                        keyEvent.consume();
                    }
                    break;
                    case F7: {
                        loadDefaultValues(keyEvent.getTarget());
                        keyEvent.consume();
                    }
                    break;
                    case F8: {
                        previousActivityValues(keyEvent.getTarget());
                        keyEvent.consume();
                    }
                    break;
                    case F9: {
                        acceptValue(keyEvent.getTarget(), true);
                        keyEvent.consume();
                    }
                    break;
                }
            }

            // isShortcutDown is Ctrl, or Command on macOS; keypad keys and the main-row minus and
            // equals keys both zoom, in steps of 0.1.
            if(keyEvent.isShortcutDown()) {
                switch (keyEvent.getCode()) {
                    case SUBTRACT:
                    case MINUS:
                        magnifyAndMove(-0.1, 0, 0);
                        keyEvent.consume();
                        break;
                    case ADD:
                    case EQUALS:
                        magnifyAndMove(0.1, 0, 0);
                        keyEvent.consume();
                        break;
                }
            }
        });

        rootNode.addEventFilter(MouseEvent.MOUSE_PRESSED, mouseEvent -> {
            if (mouseEvent.getTarget() instanceof AnchorPane) {
                dragStartX = mouseEvent.getSceneX();
                dragStartY = mouseEvent.getSceneY();
                dragActive = true;
            }
        });

        rootNode.addEventFilter(MouseEvent.MOUSE_RELEASED, mouseEvent -> {
            dragActive = false;
        });

        rootNode.addEventFilter(MouseEvent.MOUSE_DRAGGED, mouseEvent -> {
            if (dragActive) {
                // Incremental delta: press at x=100, then drags to 110 and 115, move the content
                // by 10 and then by 5.
                double deltaX = mouseEvent.getSceneX() - dragStartX;
                double deltaY = mouseEvent.getSceneY() - dragStartY;
                magnifyAndMove(0, deltaX, deltaY);
                dragStartX = mouseEvent.getSceneX();
                dragStartY = mouseEvent.getSceneY();
            }
        });

        // ------
        // Set up the popup of previous activities and show the help bar
        // ------

        Platform.runLater(() -> {
            // Deferred with runLater so the popup and help bar are set up after this method and
            // super.initialize have returned.
            configurePreviousActivitiesPopup();
            showHelpBar();
        });

        super.initialize();
    }

    // Handle buttons in the bottom button bar

    @FXML
    private void handleMagnifyForm() {
        magnifyAndMove(0.1, 0, 0);
    }

    @FXML
    private void handleDemagnifyForm() {
        magnifyAndMove(-0.1, 0, 0);
    }

    /**
     * A non-zero factor zooms and ignores the move values, while a zero factor pans by
     * moveX/moveY. With a TabPane only the center of the selected tab's BorderPane changes; one
     * scale field serves every tab.
     */
    private void magnifyAndMove(double factor, double moveX, double moveY) {
        List<Node> zoomList = new ArrayList<>();

        Node centerNode = ((BorderPane)rootNode).getCenter();
        if (centerNode instanceof TabPane) {
            Tab t = ((TabPane)centerNode).getSelectionModel().getSelectedItem();
            zoomList.add(((BorderPane)t.getContent()).getCenter());
        }
        else
            zoomList.add(centerNode);

        // Refuses a step that would take the scale below 0.05: at 0.1, a -0.1 step gives 0.0 and
        // returns unchanged.
        if (factor < 0 && scale + factor < 0.05)
            return;

        // For pure pans the factor is 0, so the scale stays the same.
        scale += factor;

        for(Node zoomNode : zoomList) {
            if (factor != 0)
                scale(zoomNode, factor);
            else {
                double currentMoveY = zoomNode.getTranslateY();
                double currentMoveX = zoomNode.getTranslateX();
                zoomNode.setTranslateY(currentMoveY + moveY);
                zoomNode.setTranslateX(currentMoveX + moveX);
            }
        }
    }

    /**
     * Adds to the current node scale rather than multiplying it, so three +0.1 steps from 1.0 give
     * 1.3.
     */
    private void scale(Node zoomNode, double factor) {

        // Reset any translations
        zoomNode.setTranslateX(0);
        // Any earlier panning is discarded, so each zoom step starts again at the origin.
        zoomNode.setTranslateY(0);

        // Scale in both X and Y (preserving aspect ratio)
        zoomNode.setScaleX(zoomNode.getScaleX() + factor);
        zoomNode.setScaleY(zoomNode.getScaleY() + factor);

        // force the top exactly to the top of the AP
        Bounds bounds = zoomNode.getBoundsInParent();

        // JavaFX scales around the node's centre, so a 400-high node at 1.1 grows by 40 and its
        // top moves to -20; translating by +20 puts its top back at the parent's top.
        if (bounds.getMinY() != 0)
            zoomNode.setTranslateY(-1.0 * bounds.getMinY());
    }

    // ----------------
    // Show a help bar at the top explaining how to use the "F" shortcut keys
    // ---------------

    private void showHelpBar() {
        // Spacing of 24 between labels and 8 of bottom padding keep it apart from the buttons
        // below.
        HBox box = new HBox(24);
        box.setPadding(new Insets(0, 0, 8, 0));
        box.setAlignment(Pos.CENTER);
        box.getChildren().addAll(new Node[] {
                buildLabel("F3 - Quick Value", "Press F3 in a Field to choose or build a phrase."),
                buildLabel("F4 - Copy Across", "Press F4 in a Field to copy its contents across to its matching Field."),
                buildLabel("F6 - Previous Values", "Press F6 in a Field to see a list of relevant previous values for this Patient."),
                buildLabel("F7 - Normal Values", "Press F7 anywhere to fill any empty Fields with Normal values."),
                buildLabel("F8 - Previous Results", "Press F8 anywhere to fill any empty Fields with previous Results for this Patient."),
                buildLabel("F9 - Accept Value", "Press F9 in a Field to accept / confirm its value.")
        });
        buttonPane.setTop(box);


        // Only show this bar when in edit mode
        box.visibleProperty().bind(editableProperty());
    }

    /**
     * Each label shows the short key name and gives the longer explanation as a tooltip.
     */
    private Label buildLabel(String text, String tip) {
        Label label = new Label(text);
        label.getStyleClass().add("label-plain");
        label.setTooltip(new Tooltip(tip));
        return label;
    }


    @Override
    public void setData(Activity activity) {

        // The superclass runs first, so the check below sees the language state after the new
        // activity is loaded.
        super.setData(activity);

        // If relevant, prompt user to choose a language to use to populate fields
        if (languageBut.isVisible() && valueLanguage == null)
            Platform.runLater(this::handleLanguageAction);

        // dbFormController is present only when the FXML injects it.
        if (dbFormController != null)
            dbFormController.setData(activity);
    }

    @Override
    public String getTitle() {
        // activityData must already be set by setData.
        return this.activityData.getExamType();
    }

    @Override
    public boolean isWideNeeded() {
        // A zero width means the parent has not been laid out yet, so no wide view is requested.
        double parentWidth = getView().getParent().getBoundsInParent().getWidth();
        if (parentWidth == 0)
            return false;

        boolean wide = rootNode.getWidth() > parentWidth;

        // If this is a scalable form, then see if scaling it down makes it long and narrow enough not to need a wide screen
        if (scale == 1.0) {
            BorderPane root = (BorderPane) rootNode;
            double buttonBarHeight = ((Region) root.getBottom()).getHeight();
            double availableHeight = root.getHeight() - buttonBarHeight;

            double scaleH = 1.0;

            Node centerNode = root.getCenter();
            if (centerNode instanceof TabPane) {
                // The tab's usable height is the tab content area's height less 6.
                availableHeight = ((Region) centerNode.lookup(".tab-content-area")).getHeight() - 6;
                for (Tab t : ((TabPane) centerNode).getTabs()) {
                    Region content = ((Region) ((BorderPane) t.getContent()).getCenter());
                    // This is negative only when the content is taller than the space. For
                    // example, 600 / 800 - 1 = -0.25 takes the scale from 1 to 0.75. Every tab is
                    // fitted, and the scale field records the smallest scale applied.
                    scaleH = availableHeight / content.getHeight() - 1;
                    if (scaleH < 0) {
                        scale(content, scaleH);
                        // The scale field keeps the smallest tab scale, for example 0.75 when one
                        // tab is 600/800 and another 700/800.
                        scale = Math.min(scale, 1 + scaleH);
                    }
                }
            }
            else {
                // Example: available height 600 and content 800 give 0.75; parent width 1000 and
                // form 1200 give 0.833; the smaller factor, 0.75, is used.
                scaleH = availableHeight / ((Region) centerNode).getHeight();
                double scaleW = getView().getParent().getBoundsInParent().getWidth() / rootNode.getWidth();

                double factor = Math.min(scaleH, scaleW);

                if (factor < 1) {
                    // With that factor, 1200 × 0.75 = 900 fits within 1000, so no wide view is
                    // needed, and the content shrinks by 0.25.
                    wide = rootNode.getWidth() * factor > getView().getParent().getBoundsInParent().getWidth();
                    magnifyAndMove(factor - 1, 0, 0);
                } else {
                    // The form already fits; when the visions setting is on it is enlarged by one
                    // 0.1 step.
                    if (!wide && Settings.getValue(Settings.BooleanValue.VISIONS_PRESENT))
                        magnifyAndMove(0.1, 0, 0);
                }
            }
        }
        return wide;
    }


    @Override
    public void doDispose() {
        // The superclass disposes first, and any failure in the embedded controller is printed
        // rather than thrown, so callers always complete disposal.
        super.doDispose();

        if (dbFormController != null) {
            try {
                dbFormController.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
