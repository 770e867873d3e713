/*
 * A visual designer for data-entry forms and letter templates, run by mouse and keyboard event
 * filters on an FXML-injected workspace, which is a free-layout pane for forms or a VBox of
 * sections for letters. The filters drive insertion, selection, rubber-band selection, move,
 * resize, alignment, relocation and clipboard copy and paste, all sharing the selectedItems list
 * and a set of mouse-state flags. Controls present at load are kept in nodeRegister, and controls
 * created later are kept in newControls. save() passes both lists to abstract database hooks in a
 * fixed order: create, modify, delete in reverse, then commit. On success it rebuilds the register
 * from the workspace.
 */
package quasalor.admedfx.forms;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventTarget;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import quasalor.admedfx.tables.Language;
import quasalor.admedfx.tables.SaveResult;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.NumberField;
import quasalor.javafx.StatusBar;
import quasalor.javafx.ToggleSplitButton;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyingEditor;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;
import others.hansolo.enzo.Notifier;

/**
 * Base controller that concrete form and letter editors extend. It keeps all editing state and
 * defines the save order, and subclasses supply only the four persistence hooks at the end.
 */
abstract class BaseEditor<T> extends NotifyingEditor<T> {

    @FXML
    BorderPane rootNode;
    @FXML
    Node workSpace;
    @FXML
    Node alignmentBox;
    @FXML
    ToggleButton leftAlign;
    @FXML
    ToggleButton rightAlign;
    @FXML
    ToggleButton topAlign;
    @FXML
    ToggleButton bottomAlign;
    @FXML
    ToggleButton sameHeight;
    @FXML
    ToggleButton sameWidth;
    @FXML
    ToggleButton cutAndPaste;
    @FXML
    ToggleButton addCheckbox;
    @FXML
    ToggleButton addTab;
    @FXML
    ToggleSplitButton addInputField;
    @FXML
    MenuItem addTextField;
    @FXML
    MenuItem addTextArea;
    @FXML
    MenuItem addNumberField;
    @FXML
    ToggleButton addImage;
    @FXML
    ToggleButton addLabel;
    @FXML
    ToggleButton addLine;
    @FXML
    ToggleButton addPane;
    @FXML
    ToggleButton importSection;
    @FXML
    ToggleGroup alignmenToggles;
    @FXML
    ToggleGroup inserToggles;
    @FXML
    Button sameSpacing;
    /**
     * Nested controller that shows and edits the attributes of the single clicked item; it is set
     * to null while a shortcut-extended multi-selection is built.
     */
    @FXML
    PropertyEditor attributeController;

    /**
     * Nested controller whose data follows the clicked item, or the containing pane when a forms
     * panel is selected.
     */
    @FXML
    NavigationEditor navigationController;

    /**
     * Nested controller that supplies the image preview inserted by the image insert toggle.
     */
    @FXML
    ImageSelector imagesController;

    // style names used to mark selected items
    // - make sure these names have matching CSS for user defined themes
    private final String SELECTED_STYLE = "accent-border";
    /**
     * Style used instead of SELECTED_STYLE when the selected item is a Labeled, as chosen in
     * handleSelection.
     */
    private final String SELECTED_LABEL = "accent-border-label";

    // selectedItems collection keeps track of all items with borders applied
    private final ListProperty<SelectedNode> selectedItems = new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * Guide lines exist once and are moved between parents; mouseEntered adds them to the hovered
     * node's pane and mouseExited removes them.
     */
    private final Line redLine1 = new Line(); // used for visual alignment change
    private final Line redLine2 = new Line(); // used for same height / same width alignment change
    /**
     * The field initializer runs before FXML injection, so workSpace is still null here;
     * initialize() assigns the real workspace.
     */
    private Node currentNode = workSpace; //the actual node the mouse is hovering over - used for cursor changes
    // The following private fields store mouse and dragging state information
    private double dragStartX, dragStartY;
    /**
     * canDrag is set when a selected node is pressed and cleared by handleSelection. hasChanged
     * lets the click that ends a drag or alignment leave the selection alone. itemInserted
     * suppresses the click that follows an insertion press. tabSelected records whether the
     * selection holds tabs. importing makes the next save recreate every item.
     */
    private boolean canDrag, hasChanged, itemInserted, tabSelected, importing;
    /**
     * Set on each press of a selected node, from how close the pointer is to each edge;
     * mouseDragged reads them to choose between a move and a resize.
     */
    private boolean bottomEdge, topEdge, rightEdge, leftEdge, move;
    /**
     * Non-null only while a rubber-band drag is in progress on an AnchorPane; mouseClicked
     * consumes it and resets it to null.
     */
    private Rectangle selectionBox = null;
    // the following value can be used to change how near the cursor needs to be
    // when clicked on the edge or border of a selected node
    private final int EDGE_WIDTH = 7;

    /**
     * Entries for controls and tabs that existed at load or after the last successful save.
     * registerChildren adds parents before their children, and save relies on that order when it
     * deletes in reverse.
     */
    protected final List<RegisterNode> nodeRegister = new ArrayList<>();
    /**
     * Controls and tabs created since the last save, in creation order. A container must come
     * before its contents, because save creates the items in list order.
     */
    protected final List<SelectedNode> newControls = new ArrayList<>();

    /*
     * Installs the keyboard and mouse handlers and registers the existing
     * controls of the workspace.
     */
    @FXML
    protected void initialize() {
        // The javaFX template places the forms workSpace node in the center BorderPane
        rootNode.getCenter().addEventFilter(KeyEvent.KEY_PRESSED, this::keyPressed);
        // Add selection / dragging handlers
        workSpace.addEventFilter(MouseEvent.MOUSE_CLICKED, this::mouseClicked);
        // The filters run before the controls' own handlers, so a press or click on a child
        // control can be consumed before that control reacts.
        workSpace.addEventFilter(MouseEvent.MOUSE_PRESSED, this::mousePressed);
        workSpace.addEventFilter(MouseEvent.MOUSE_DRAGGED, this::mouseDragged);
        workSpace.addEventFilter(MouseEvent.MOUSE_ENTERED_TARGET, this::mouseEntered);
        workSpace.addEventFilter(MouseEvent.MOUSE_EXITED_TARGET, this::mouseExited);
        // when cutAndPaste toggle is selected change cursor and
        // disable / enable appropriate editor controls
        currentNode = workSpace;
        // Listens to the relocate toggle and updates the cursors between the hovered node and the
        // workspace.
        cutAndPaste.selectedProperty().addListener(this::crossHairCursor);
        // Relocation needs a selection, and alignment needs at least two items: the box is
        // disabled while 1 > size.
        cutAndPaste.disableProperty().bind(selectedItems.emptyProperty());
        alignmentBox.disableProperty().bind(Bindings.greaterThan(1, selectedItems.sizeProperty()));

        // Both guide lines share one look; their geometry is set on each hover in mouseEntered.
        redLine1.setStyle("-fx-stroke: red;");
        redLine2.setStyle("-fx-stroke: red;");
        // Tooltip creation is deferred to a later pulse on the FX thread.
        Platform.runLater(() -> {
            cutAndPaste.setTooltip(new Tooltip("Relocate"));
            sameWidth.setTooltip(new Tooltip("Same Width"));
            sameHeight.setTooltip(new Tooltip("Same Height"));
            sameSpacing.setTooltip(new Tooltip("Same Vertical Spacing"));
            bottomAlign.setTooltip(new Tooltip("Align Bottom"));
            rightAlign.setTooltip(new Tooltip("Align Right"));
            leftAlign.setTooltip(new Tooltip("Align Left"));
            topAlign.setTooltip(new Tooltip("Align Top"));
        });

        // Builds nodeRegister from the loaded FXML, with top-level items registered without a tab.
        registerChildren(null, ((Pane) workSpace).getChildren());
    }

    private void crossHairCursor(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean isCutAndPaste) {
        // If the hovered node counts as selected, or is neither a pane nor an image, the cursor
        // walk starts one level up and that parent becomes the current node.
        Node n = currentNode;
        if (selectedItems.contains(n) ||
                !( n instanceof Pane || n instanceof ImageElement ) ) {
            n = n.getParent();
            currentNode = n;
        }
        Cursor cursorType = isCutAndPaste ? Cursor.CROSSHAIR : Cursor.DEFAULT;
        // Walks up to the workspace, setting each ancestor's cursor to a crosshair while
        // relocating and back to default otherwise; BorderPanes keep their own cursor.
        while (n != null && n != workSpace) {
            if (!(n instanceof BorderPane)) {
                n.setCursor(cursorType);
            }
            n = n.getParent();
        }
    }

    /**
     * Recursively registers nodes, carrying the enclosing tab down so that each entry knows which
     * tab holds it.
     */
    private void registerChildren(Tab tabParent, ObservableList<Node> nodeList) {
        for (Node n : nodeList) {
            // the association of userData properties should be done
            // only on the direct child nodes of the workspace
            if ((n.getParent() == workSpace)
                    && (n instanceof Pane || n instanceof TabPane) && n.getId() != null) {
                // The id is split at its first colon only. For example, "panel7:extra" becomes id
                // "panel7" with user data "extra", and an id without a colon is left as it is.
                String[] idParts = n.getId().split(":", 2);
                if (idParts.length > 1) {
                    n.setUserData(idParts[1]);
                    n.setId(idParts[0]);
                }
            }
            // Non-pane controls are always registered, and panes only when they have a non-empty
            // id. Children of anonymous panes are still visited below.
            if (!(n instanceof Pane) || (n.getId() != null && !n.getId().isEmpty())) {
                nodeRegister.add(new RegisterNode(tabParent, n));
            }
            if (n instanceof Pane) {
                registerChildren(tabParent, ((Pane) n).getChildren());
            } else if (n instanceof TabPane) {
                for (Tab t : ((TabPane) n).getTabs()) {
                    nodeRegister.add(new RegisterNode(t));
                    // Each tab's content is cast to Pane, so a tab whose content is not a Pane
                    // throws here.
                    registerChildren(t, ((Pane) t.getContent()).getChildren());
                    // link the tab content back to its Tab
                    t.getContent().setUserData(t);
                }
            }
        }
    }

    /**
     * Hides the button, removes it from layout so it leaves no gap, and disables it so it cannot
     * be fired.
     */
    protected void hideButton(ToggleButton tb) {
        tb.setVisible(false);
        tb.setManaged(false);
        tb.setDisable(true);
    }

    /**
     * Keyboard filter installed on the center of the root BorderPane. The shortcut variants act
     * only while that modifier is held.
     */
    private void keyPressed(KeyEvent KE) {
        switch (KE.getCode()) {
            case Z:
                // Shortcut+Z undoes every selected node and leaves relocate mode. A plain Z falls
                // through to adjustSelected, whose default branch returns without change.
                if (KE.isShortcutDown()) {
                    selectedItems.forEach((node) -> {
                        node.undo();
                    });
                    cutAndPaste.setSelected(false);
                    break;
                }
            case UP:
            case DOWN:
            case LEFT:
            case RIGHT:
                adjustSelected(KE);
                break;
            case C:
                if (KE.isShortcutDown()) {
                    copyToClipBoard();
                }
                break;
            case V:
                if (KE.isShortcutDown()) {
                    pasteFromClipBoard();
                }
                break;
            case X:
                // Cut is carried out by starting relocate mode, and only when relocation is
                // enabled, which needs a non-empty selection.
                if (KE.isShortcutDown() && !cutAndPaste.isDisabled()) {
                    cutAndPaste.fire();
                }
                break;
            case DELETE:
                // Deletes every selected node; the nodes stay in selectedItems, which is how
                // pasteControls later finds items to drop.
                selectedItems.forEach((node) -> {
                    node.delete();
                });
        }
    }

    /**
     * Builds an FXML document from each selected node's toFxml output and places it on the system
     * clipboard as plain text.
     */
    private void copyToClipBoard() {
        StringBuilder fxmlStr = new StringBuilder(256);
        for (SelectedNode node : selectedItems) {
            fxmlStr.append(node.toFxml());
        }
        // Several nodes are wrapped in an AnchorPane with no id; pasteFromClipBoard relies on that
        // missing id to tell the wrapper apart from a real panel.
        if (selectedItems.size() > 1) {
            fxmlStr.insert(0, "<AnchorPane>\n");
            fxmlStr.append("</AnchorPane>");
        }
        // Import headers are prepended so that the clipboard text loads with FXMLLoader without
        // further context.
        fxmlStr.insert(0, "<?import javafx.geometry.Insets?>\n"
                + "<?import javafx.scene.layout.*?>\n"
                + "<?import javafx.scene.control.*?>\n"
                + "<?import quasalor.admedfx.forms.ImageElement?>\n"
                + "<?import quasalor.javafx.NumberField?>\n");
        ClipboardContent content = new ClipboardContent();
        content.putString(fxmlStr.toString());
        Clipboard.getSystemClipboard().setContent(content);
        StatusBar.setText("Copied to clipboard");
    }

    /*
     * The clipboard holds FXML with either a single node / tab or an AnchorPane
     * without id wrapping several nodes. The loaded items replace the current
     * selection and relocate mode is started.
     */
    private void pasteFromClipBoard() {
        // A clipboard without text ends the paste silently.
        String text = Clipboard.getSystemClipboard().getString();
        if (text == null) {
            return;
        }
        ByteArrayInputStream contents
                = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        try {
            FXMLLoader loader = new FXMLLoader();
            Object paste = loader.load(contents);
            // The previous selection loses its highlight before the pasted items replace it.
            selectedItems.forEach((node) -> {
                node.removeStyle(SELECTED_STYLE);
            });
            selectedItems.clear();
            if (paste instanceof AnchorPane && ((Pane) paste).getId() == null) {
                ObservableList<Node> itemList = ((Pane) paste).getChildren();
                // The children are wrapped first and the wrapper's list is cleared afterwards,
                // which detaches them so that they can later be added to a real pane.
                itemList.stream().map((node) -> new SelectedNode(node)).forEach(selectedItems::add);
                itemList.clear();
            } else if (paste instanceof Node) {
                selectedItems.add(new SelectedNode((Node) paste));
            } else {
                // Any loaded object that is neither a wrapper nor a Node is treated as a Tab; a
                // different root type would fail this cast.
                selectedItems.add(new SelectedNode((Tab) paste));
                tabSelected = true;
            }
            // Firing the toggle switches on relocate mode, so the next insert-style press drops
            // the pasted items through pasteControls.
            cutAndPaste.fire();
        } catch (IOException ex) {
            ex.printStackTrace();
            // Text that does not parse as FXML ends here, and the selection has already been
            // cleared by this point.
            StatusBar.setText("The clipboard does not hold form controls");
        }
    }

    /**
     * Arrow keys nudge the selection: a plain arrow moves by one unit, the shortcut key resizes,
     * and shift changes position and size together. For example, Shift+Up gives deltaY -1 and
     * deltaH -1.
     */
    private void adjustSelected(KeyEvent KE) {
        int deltaX = 0, deltaY = 0, deltaH = 0, deltaW = 0;
        switch (KE.getCode()) {
            case LEFT:
                if (KE.isShortcutDown()) {
                    deltaW = -3;
                } else {
                    deltaX = -1;
                }
                if (KE.isShiftDown()) {
                    deltaW = -1;
                    deltaX = -1;
                }
                break;
            case RIGHT:
                if (KE.isShortcutDown()) {
                    deltaW = 1;
                } else {
                    deltaX = 1;
                }
                if (KE.isShiftDown()) {
                    deltaW = -3;
                    deltaX = 1;
                }
                break;
            case UP:
                if (KE.isShortcutDown()) {
                    deltaH = -3;
                } else {
                    deltaY = -1;
                }
                if (KE.isShiftDown()) {
                    deltaH = -1;
                    deltaY = -1;
                }
                break;
            case DOWN:
                if (KE.isShortcutDown()) {
                    deltaH = 1;
                } else {
                    deltaY = 1;
                }
                if (KE.isShiftDown()) {
                    deltaH = -3;
                    deltaY = 1;
                }
                break;
            default:
                return;
        }
        // Each item records its start geometry first, and the change methods then apply the deltas
        // to it in the order X, width, height, Y.
        for (SelectedNode item : selectedItems) {
            item.prepareForResizeOrMove();
            if (deltaX != 0) {
                item.changeX(deltaX);
            }
            if (deltaW != 0) {
                item.changeWidth(deltaW);
            }
            if (deltaH != 0) {
                item.changeHeight(deltaH);
            }
            if (deltaY != 0) {
                item.changeY(deltaY);
            }
        }
        // Consumed so the arrow key does not also reach the focused control.
        KE.consume();
    }

    /**
     * Shows red guide lines when multiple items are selected and a layout
     * alignment button is selected, otherwise sets the cursor. The actual
     * alignment job is performed inside mousePressed.
     *
     * @param ME
     */
    private void mouseEntered(MouseEvent ME) {
        // Records the hovered node for crossHairCursor and resolves the selectable control under
        // the pointer.
        currentNode = (Node) ME.getTarget();
        SelectedNode targetNode = getNode(ME);
        if (selectedItems.size() > 1 && alignmenToggles.getSelectedToggle() != null) {
            if (targetNode == null || targetNode.item == null
                    || !(targetNode.item.getParent() instanceof Pane)) {
                return;
            }
            // The defaults of 2 make a vertical line's endX and a horizontal line's endY equal 0,
            // so each line runs along a single axis across its parent.
            double x = 1, x2 = 1, width = 2, y = 1, y2 = 1, height = 2;
            Toggle selectedToggle = alignmenToggles.getSelectedToggle();
            Pane parent = (Pane) targetNode.item.getParent();
            targetNode.prepareForResizeOrMove();
            // Left and same-width use vertical lines at the hovered node's left edge, and
            // same-width adds a second one at its right edge. For example, with start x 40 and
            // width 100 the lines sit at 38.5 and 139.5.
            if (selectedToggle == leftAlign || selectedToggle == sameWidth) {
                x = targetNode.startLayoutX - 1.5;
                x2 = x + targetNode.startWidth + 1;
                height = parent.getHeight();
            } else if (selectedToggle == rightAlign) {
                x = targetNode.startLayoutX + targetNode.startWidth - 0.5;
                height = parent.getHeight();
            } else if (selectedToggle == topAlign || selectedToggle == sameHeight) {
                y = targetNode.startLayoutY - 1.5;
                y2 = y + targetNode.startHeight + 1;
                width = parent.getWidth();
            } else if (selectedToggle == bottomAlign) {
                y = targetNode.startLayoutY + targetNode.startHeight - 0.5;
                width = parent.getWidth();
            }
            redLine1.setLayoutY(y);
            redLine1.setEndY(height - 2);
            redLine1.setLayoutX(x);
            redLine1.setEndX(width - 2);
            // A line is re-parented only when the hovered node lives in a different pane; a JavaFX
            // node can have only one parent.
            if (redLine1.getParent() != parent) {
                parent.getChildren().add(redLine1);
            }
            if (selectedToggle == sameWidth || selectedToggle == sameHeight) {
                if (redLine2.getParent() != parent) {
                    parent.getChildren().add(redLine2);
                }
                redLine2.setLayoutY(y2);
                redLine2.setEndY(height - 2);
                redLine2.setLayoutX(x2);
                redLine2.setEndX(width - 2);
            }
        } else {
            Node n = (targetNode == null)
                    ? (Node) ME.getTarget() : targetNode.item;
            // In insert or relocate mode the crosshair marks valid drop targets: panes, tab panes
            // and, in forms, images. Anything else shows the DISAPPEAR cursor.
            if (inserToggles.getSelectedToggle() != null || cutAndPaste.isSelected()) {
                if ((n instanceof Pane || n instanceof TabPane)
                        || (!isLetterTemplate() && (n instanceof ImageElement))) {
                    n.setCursor(Cursor.CROSSHAIR);
                } else {
                    n.setCursor(Cursor.DISAPPEAR);
                }
            } else {
                // Without an active mode, controls show a hand to signal that they can be
                // selected, and tab panes keep the default cursor.
                if (n instanceof TabPane) {
                    n.setCursor(Cursor.DEFAULT);
                } else {
                    n.setCursor(Cursor.HAND);
                }
            }
        }
    }

    /**
     * Leaving a node removes the guide lines if they are shown; otherwise the node's cursor is
     * reset.
     */
    private void mouseExited(MouseEvent ME) {
        if (redLine1.getParent() != null) {
            Pane parent = (Pane) redLine1.getParent();
            parent.getChildren().removeAll(new Node[]{redLine1, redLine2});
        } else {
            ((Node) ME.getTarget()).setCursor(Cursor.DEFAULT);
        }
    }

    /*
     * With an insert toggle selected, a press on empty space, a panel or (in
     * forms) an image inserts a new control.
     * With an alignment toggle selected, the selection is aligned on the
     * pressed node.
     * A press on a selected node starts a move or a resize, depending on
     * which edge is hit.
     */
    private void mousePressed(MouseEvent ME) {

        // The hit node is resolved through getNode, which returns null for the workspace,
        // top-level panels and plain panes.
        SelectedNode target = getNode(ME);
        // START new shape insertion code block ~~~~~~~~~~~~~~~~~~~~~
        if (inserToggles.getSelectedToggle() != null) {
            // Empty space, a nested panel whose id starts with "panel" or, in forms, an image
            // counts as an insertion point. A press on another control falls through to selection.
            String id = (target == null) ? "" : target.item.getId();
            if (target == null || (id != null && id.startsWith("panel"))
                    || (!isLetterTemplate() && (target.item instanceof ImageElement))) {
                insertNewControl(ME);
                return;
            }
        }

        // Alignment acts only on an unmodified press on a resolved node while at least two items
        // are selected, the condition under which the alignment box is enabled.
        if (!ME.isShortcutDown() && target != null && !alignmentBox.isDisabled()
                && alignmenToggles.getSelectedToggle() != null) {
            selectedItems.forEach((node) -> {
                node.prepareForResizeOrMove();
            });
            alignNodesOn(target, ME.isAltDown(), ME.isShiftDown());
        } else if (!ME.isShortcutDown() && selectedItems.contains(target)) {
            selectedItems.forEach((node) -> {
                node.prepareForResizeOrMove();
            });
            // tab & labels et al cannot have heights adjusted
            boolean isNotFixedHeight = !(target.isFixedHeight());
            // The bounds are taken in screen coordinates to match the event's screen position. For
            // example, with maxX 200 a press at screen x 195 is within EDGE_WIDTH 7 and sets
            // rightEdge.
            Bounds b = target.item.localToScreen(target.item.getBoundsInLocal());
            bottomEdge = isNotFixedHeight
                    && Math.abs(b.getMaxY() - ME.getScreenY()) < EDGE_WIDTH;
            topEdge = isNotFixedHeight
                    && Math.abs(b.getMinY() - ME.getScreenY()) < EDGE_WIDTH;
            rightEdge
                    = Math.abs(b.getMaxX() - ME.getScreenX()) < EDGE_WIDTH;
            leftEdge
                    = Math.abs(b.getMinX() - ME.getScreenX()) < EDGE_WIDTH;
            move = false;
            // Corners are checked before single edges, and a press away from every edge becomes a
            // move.
            if (leftEdge && topEdge) {
                target.setCursor(Cursor.NW_RESIZE);
            } else if (leftEdge && bottomEdge) {
                target.setCursor(Cursor.SW_RESIZE);
            } else if (rightEdge && topEdge) {
                target.setCursor(Cursor.NE_RESIZE);
            } else if (rightEdge && bottomEdge) {
                target.setCursor(Cursor.SE_RESIZE);
            } else if (leftEdge || rightEdge) {
                target.setCursor(Cursor.H_RESIZE);
            } else if (topEdge || bottomEdge) {
                target.setCursor(Cursor.V_RESIZE);
            } else {
                move = true;
                target.setCursor(Cursor.MOVE);
            }
            // The drag start is kept in scene coordinates because mouseDragged measures deltas
            // against the scene position.
            dragStartX = ME.getSceneX();
            dragStartY = ME.getSceneY();
            canDrag = true;
            // END OF CONTROL DRAG / RESIZE / ALIGNMENT CODE BLOCKS  ~~~~~~~~~~~~
        } else {
            // Presses on unselected non-tab controls are consumed so that the control itself does
            // not react; the workspace then takes focus so that the key filter receives the keys.
            if (target != null && !target.isTab) {
                ME.consume();
            }
            Platform.runLater(() -> {
                workSpace.requestFocus();
            });
        }
    }

    /**
     * Either drags or resizes the selected items, or draws a rubber-band selection box when no
     * selected node was pressed.
     */
    private void mouseDragged(MouseEvent ME) {
        if (canDrag) {
            // Change layout for movement or resize using temporary boolean flags
            boolean changeY = move || topEdge, changeX = move || leftEdge, changeH = topEdge || bottomEdge, changeW = leftEdge || rightEdge;
            double deltaX = ME.getSceneX() - dragStartX, deltaY = ME.getSceneY() - dragStartY;
            // Dragging the left or top edge inverts the size delta. For example, dragging the left
            // edge 10 units left gives deltaX -10 and deltaW +10, so the right edge stays put.
            double deltaW = (leftEdge ? -1 : 1) * deltaX, deltaH = (topEdge ? -1 : 1) * deltaY;
            if (move && ME.isShiftDown()) {
                // Shift restricts a move to the dominant axis
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    deltaY = 0;
                } else {
                    deltaX = 0;
                }
            }
            // The deltas are measured from the press position, not from the previous drag event,
            // so each item applies them to its recorded start geometry.
            for (SelectedNode item : selectedItems) {
                if (changeX) {
                    item.changeX(deltaX);
                }
                if (changeW) {
                    item.changeWidth(deltaW);
                }
                if (changeH) {
                    item.changeHeight(deltaH);
                }
                if (changeY) {
                    item.changeY(deltaY);
                }
            }
            hasChanged = true;
        } else {
            // A rubber band starts only on an AnchorPane and is kept in that pane's local
            // coordinates.
            if (selectionBox == null) {
                Node target = (Node) ME.getTarget();
                if (target instanceof AnchorPane) {
                    Point2D p2d = target.sceneToLocal(ME.getSceneX(), ME.getSceneY());
                    dragStartX = p2d.getX();
                    dragStartY = p2d.getY();
                    selectionBox = new Rectangle(dragStartX, dragStartY, 1, 1);
                    selectionBox.setStyle("-fx-fill: transparent;"
                            + " -fx-stroke: -fx-accent;"
                            + " -fx-stroke-width: 1.5;"
                            + " -fx-stroke-dash-array: 4 4 4 4;");
                    ((AnchorPane) target).getChildren().add(selectionBox);
                    target.setCursor(Cursor.MOVE);
                }
            } else {
                // A negative extent is flipped and the origin moved to the pointer, so dragging up
                // or left still gives a positive size.
                Point2D p2d = selectionBox.getParent().sceneToLocal(ME.getSceneX(), ME.getSceneY());
                double height = p2d.getY() - dragStartY, width = p2d.getX() - dragStartX;
                if (height > 0) {
                    selectionBox.setHeight(height);
                } else {
                    selectionBox.setHeight(-height);
                    selectionBox.setY(p2d.getY());
                }
                if (width > 0) {
                    selectionBox.setWidth(width);
                } else {
                    selectionBox.setWidth(-width);
                    selectionBox.setX(p2d.getX());
                }
            }
        }
    }

    /**
     * A click either finishes a rubber band, selects the clicked control or, in forms, selects a
     * top-level panel.
     */
    private void mouseClicked(MouseEvent ME) {
        if (selectionBox != null) {
            Bounds selectBounds = selectionBox.getBoundsInParent();
            AnchorPane p = (AnchorPane) selectionBox.getParent();
            p.getChildren().remove(selectionBox);
            p.setCursor(Cursor.DEFAULT);
            for (Node n : p.getChildren()) {
                Bounds nodeBounds = n.getBoundsInParent();
                // Only children lying strictly inside the box are added to the selection, and each
                // is added as a shortcut-extended selection.
                if ((nodeBounds.getMinX() > selectBounds.getMinX())
                        && (nodeBounds.getMaxX() < selectBounds.getMaxX())
                        && (nodeBounds.getMinY() > selectBounds.getMinY())
                        && (nodeBounds.getMaxY() < selectBounds.getMaxY())) {
                    handleSelection(new SelectedNode(n), true);
                }
            }
            selectionBox = null;
        } else if (!itemInserted) {
            SelectedNode selected = getNode(ME);
            if (selected != null) {
                handleSelection(selected, ME.isShortcutDown());
            } else if (!isLetterTemplate()) {
                EventTarget target = ME.getTarget();
                if (target instanceof AnchorPane) {
                    // A top-level AnchorPane is selected as a panel on its own. Clicking it again
                    // while it is highlighted only removes its highlight.
                    if (((Pane) target).getParent() == workSpace) {
                        selected = new SelectedNode((Node) target);
                        if (!selected.removeStyle(SELECTED_STYLE)) {
                            selectedItems.forEach((node) -> {
                                node.removeStyle(SELECTED_STYLE);
                            });
                            attributeController.setData(selected);
                            selected.addStyle(SELECTED_STYLE);
                            selectedItems.setAll(selected);
                        }
                    }
                    // Any AnchorPane click updates the navigation view, whether or not it changed
                    // the selection.
                    navigationController.setData((Pane) target);
                }
            }
        }
        // The insertion marker lives for one click only.
        itemInserted = false;
    }

    /**
     * Creates the control chosen by the active insert toggle and places it at the pointer in the
     * target pane. Relocate mode instead hands over to pasteControls.
     */
    private void insertNewControl(MouseEvent ME) {
        Node newItem = null;
        Node targetNode = (Node) ME.getTarget();
        if (targetNode instanceof ImageElement) {
            targetNode = targetNode.getParent();
        }
        // An image is not a container, so a press on an image inserts into the image's parent.
        Pane target = (Pane) targetNode;
        Toggle insert = inserToggles.getSelectedToggle();
        if (insert == addLabel) {
            if (isLetterTemplate()) {
                newItem = new ReportTextElement("New text element / paragraph");
                newItem.getStyleClass().add("whitefill");
            } else {
                newItem = new Label("New Label");
                ((Label) newItem).setTextAlignment(TextAlignment.CENTER);
            }
            newItem.setStyle("-fx-font-weight: normal;");
            ((Label) newItem).setWrapText(true);
        } else if (insert == addCheckbox) {
            newItem = new CheckBox("Check Box");
            newItem.getStyleClass().add("dbFormCheckBox");
        } else if (insert == addInputField) {
            MenuItem menu = ((ToggleSplitButton) insert).getSelectedItem();
            if (menu == addNumberField) {
                newItem = new NumberField();
            } else if (menu == addTextField) {
                newItem = new TextField();
            } else if (menu == addTextArea) {
                newItem = new TextArea();
            }
        } else if (insert == addImage) {
            // The selected preview must be an ImageElement for the casts below. Confirming on an
            // existing image only changes that image's reference, and nothing is inserted.
            Optional<Label> imagePreview = imagesController.getSelectedImage();
            if (imagePreview.isPresent()) {
                newItem = imagePreview.get();
                if (ME.getTarget() instanceof ImageElement) {
                    Action replace = DialogWrapper.showConfirmDialog(
                            getView().getScene().getWindow(), null, "Image Replacement ?",
                            "Replace current image ?", DialogWrapper.YES_NO);
                    if (replace == DialogAction.YES) {
                        ImageElement replacement = (ImageElement) newItem;
                        ImageElement existing = (ImageElement) ME.getTarget();
                        if (replacement.isExternalImage()) {
                            existing.setImageRef(replacement.getImageFile());
                        } else {
                            existing.setImageRef(replacement.getImageDbRef());
                        }
                        newItem = null;
                    }
                }
            }
        } else if (insert == addLine) {
            Line ruler = new Line(0, 0, 600, 0);
            ruler.setStrokeWidth(2);
            newItem = ruler;
        } else if (insert == addPane) {
            // In letter templates a new section is inserted into the workspace VBox just before
            // the pressed section and recorded in newControls first. A text element is then placed
            // inside it.
            Pane panel = new AnchorPane();
            if (isLetterTemplate()) {
                panel.setPrefHeight(50);
                panel.setId("New Section");
                panel.getStyleClass().add("greyfill");
                ObservableList<Node> sectionList = ((VBox) workSpace).getChildren();
                int targetIndex = sectionList.indexOf(target);
                if (targetIndex > -1) {
                    newControls.add(new SelectedNode(panel));
                    sectionList.add(targetIndex, panel);
                    target = panel;
                    newItem = new ReportTextElement("New text element / paragraph");
                    newItem.setStyle("-fx-font-weight: normal;");
                    newItem.getStyleClass().add("whitefill");
                    ((Label) newItem).setWrapText(true);
                    Bounds b = workSpace.localToScene(workSpace.getBoundsInParent());    
                    // A synthetic event whose scene position is offset by 10 from the workspace
                    // bounds becomes the placement point that the shared code below uses for the
                    // new text element.
                    ME = new MouseEvent(
                            ME.getEventType(), 
                            b.getMinX() + 10, 
                            b.getMinY() + 10, 
                            0, 0, 
                            ME.getButton(),
                            ME.getClickCount(),
                            ME.isShiftDown(), 
                            ME.isControlDown(), 
                            ME.isAltDown(), 
                            ME.isMetaDown(),
                            ME.isPrimaryButtonDown(),
                            ME.isMiddleButtonDown(),
                            ME.isSecondaryButtonDown(),
                            ME.isSynthesized(),
                            ME.isPopupTrigger(),
                            ME.isStillSincePress(),
                            ME.getPickResult());
                }
            } else {
                panel.getStyleClass().add("bevel-grey");
                panel.setPadding(new Insets(0, 10, 8, 0));
                panel.setPrefSize(620, 420);
                panel.setId("panel");
                newItem = panel;
            }
        } else if (insert == addTab) {
            TabPane tp = null;
            // A click on a tab header (a StackPane with a "tab-header" style class) adds a tab to
            // the enclosing TabPane. A click on an AnchorPane creates a new TabPane.
            if (target instanceof StackPane
                    && target.getStyleClass().stream()
                    .anyMatch((s) -> s.startsWith("tab-header"))) {
                Parent p = ((StackPane) target).getParent();
                while (p != workSpace && !(p instanceof TabPane)) {
                    p = p.getParent();
                }
                if (p instanceof TabPane) {
                    if (!ME.isShortcutDown()) {
                        addTab.setSelected(false);
                    }
                    tp = (TabPane) p;
                }
            } else if (target instanceof AnchorPane) {
                tp = new TabPane();
                tp.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
                tp.setPrefSize(600, 400);
                newItem = tp;
            }
            if (tp != null) {
                // Tabs are numbered from the current count: a pane with 2 tabs gets "Tab 3".
                int tabNo = tp.getTabs().size() + 1;
                Tab newTab = new Tab(new StringBuilder("Tab ").append(tabNo).toString(), new AnchorPane());
                newTab.getContent().setUserData(newTab);
                // A tab added to an existing TabPane is recorded here. A new TabPane records its
                // first tab after itself, further down in this method.
                if (newItem == null) {
                    newControls.add(new SelectedNode(newTab));
                }
                tp.getTabs().add(newTab);
            }
        } else if (insert == cutAndPaste) {
            pasteControls(ME);
        }

        // Placement requires an AnchorPane target. Holding the shortcut keeps the insert toggle
        // active so that more controls can be inserted in a row.
        if (newItem != null && target instanceof AnchorPane) {
            if (!ME.isShortcutDown()) {
                target.setCursor(Cursor.DEFAULT);
                inserToggles.selectToggle(null);
            }
            SelectedNode newNode = new SelectedNode(newItem);
            handleSelection(newNode, ME.isShortcutDown());
            newControls.add(newNode);
            // A new TabPane is recorded before its first tab, so creation order has the container
            // before its content.
            if (newItem instanceof TabPane) {
                ObservableList<Tab> tabList = ((TabPane) newItem).getTabs();
                newControls.add(new SelectedNode(tabList.get(tabList.size() - 1)));
            }
            Point2D location = target.sceneToLocal(ME.getSceneX(), ME.getSceneY());
            newItem.setLayoutX(location.getX());
            newItem.setLayoutY(location.getY());
            target.getChildren().add(newItem);
            if (insert == addPane && !isLetterTemplate()) {
                navigationController.setData(target);
            } else {
                navigationController.setData(newNode);
            }
            itemInserted = true;
        }
    }

    /**
     * Letter templates use a VBox of sections as the workspace; forms use a free-layout pane.
     */
    private boolean isLetterTemplate() {
        return (workSpace instanceof VBox);
    }

    /**
     * Handler wired from FXML: records each selected node's start geometry, then deletes it.
     */
    @FXML
    private void cutControls() {
        selectedItems.stream().peek((node) -> {
            node.prepareForResizeOrMove();
        }).forEach((node) -> {
            node.delete();
        });
    }

    /**
     * Drops the deleted items of the selection at the pointer, either as tabs on a tab header or
     * as controls in a pane.
     */
    private void pasteControls(MouseEvent ME) {
        Parent target = (Parent) ME.getTarget();
        // Tabs can only be dropped on a tab header, and a drop anywhere else leaves relocate mode
        // on.
        if (tabSelected) {
            if (target instanceof StackPane
                    && target.getStyleClass().stream()
                    .anyMatch((s) -> s.startsWith("tab-header"))) {
                do {
                    target = target.getParent();
                } while (target != workSpace && !(target instanceof TabPane));
                if (target instanceof TabPane) {
                    ObservableList<Tab> tabs = ((TabPane) target).getTabs();
                    selectedItems.filtered(n -> n.isDeleted() && n.isTab)
                            .forEach((n) -> {
                                tabs.add(n.getTab());
                            });
                    cutAndPaste.setSelected(false);
                }
            }
        } else {
            if (target instanceof ImageElement) {
                target = target.getParent();
            }
            Point2D location = target.sceneToLocal(ME.getSceneX(), ME.getSceneY());
            // Finds the top-left corner of the group's start positions. Starting the reduction at
            // MAX_VALUE lets the first item always win.
            Point2D minXY = selectedItems.stream()
                    .filter(SelectedNode::isDeleted)
                    .map(n -> new Point2D(n.startLayoutX, n.startLayoutY))
                    .reduce(
                            new Point2D(Double.MAX_VALUE, Double.MAX_VALUE),
                            (Point2D p1, Point2D p2) -> {
                                double minX = Math.min(p1.getX(), p2.getX());
                                double minY = Math.min(p1.getY(), p2.getY());
                                return new Point2D(minX, minY);
                            });
            // The offset moves that corner onto the pointer. For example, items at (20,30) and
            // (50,40) dropped at (100,100) get offset (80,70), which lands them at (100,100) and
            // (130,110).
            Point2D offset = new Point2D(0, 0)
                    .subtract(minXY)
                    .add(location);
            ObservableList<Node> children = ((Pane) target).getChildren();
            // If the drop target is itself a new container, moved items that were recorded before
            // it are re-inserted right after it. This keeps the container ahead of its contents
            // for save's creation order.
            int pos = newControls.indexOf(new SelectedNode(target));
            selectedItems.stream()
                    .filter(SelectedNode::isDeleted)
                    .peek(node -> {
                        node.changeX(offset.getX());
                        node.changeY(offset.getY());
                        children.add(node.item);
                    })
                    .filter(n -> pos > 0)
                    .mapToInt(newControls::indexOf)
                    .filter(i -> (i > -1 && i < pos))
                    .forEach(i -> newControls.add(pos, newControls.remove(i)));

            cutAndPaste.setSelected(false);
            itemInserted = true;
        }

        // Once relocation has ended, items that are in neither list came from the clipboard and
        // are recorded as new, together with everything they contain.
        if (!cutAndPaste.isSelected()) {

            SelectedNode obj = selectedItems.get(0);
            RegisterNode reg = obj.isTab ? new RegisterNode(obj.getTab())
                    : new RegisterNode(null, obj.item);
            if (!nodeRegister.contains(reg)) {
                if (!newControls.contains(obj)) {
                    for (SelectedNode sn : selectedItems) {
                        if (sn.isTab) {
                            registerNewTabFromClipboard(sn.getTab());
                        } else {
                            registerNewControlFromClipboard(sn.item);
                        }
                    }
                }
            }
            target.setCursor(Cursor.DEFAULT);
        }
    }

    /**
     * Recursively records a pasted control and its contents in newControls, parents first.
     */
    private void registerNewControlFromClipboard(Node newNode) {
        newControls.add(new SelectedNode(newNode));
        if (newNode instanceof AnchorPane) {
            for (Node n : ((Pane) newNode).getChildren()) {
                registerNewControlFromClipboard(n);
            }
        } else if (newNode instanceof TabPane) {
            for (Tab t : ((TabPane) newNode).getTabs()) {
                registerNewTabFromClipboard(t);
            }
        }
    }

    private void registerNewTabFromClipboard(Tab t) {
        newControls.add(new SelectedNode(t));
        // A pasted tab's content must be a BorderPane whose center is a Pane, or these casts fail.
        // The content is linked back to its Tab, as registerChildren does for loaded tabs.
        BorderPane bp = (BorderPane) t.getContent();
        bp.setUserData(t);
        for (Node n : ((Pane) bp.getCenter()).getChildren()) {
            registerNewControlFromClipboard(n);
        }
    }

    /**
     * Aligns or sizes every selected node against the target's start geometry. Alt and shift
     * choose the variants.
     */
    private void alignNodesOn(SelectedNode target, boolean alt, boolean shift) {
        target.prepareForResizeOrMove();
        double targetRightX = target.startLayoutX + target.startWidth;
        double targetBottomY = target.startLayoutY + target.startHeight;
        Toggle action = alignmenToggles.getSelectedToggle();
        for (SelectedNode node : selectedItems) {
            // Same height sets each node to the target's height minus a small margin. For example,
            // a target of 30 and a node of 20 give changeHeight(30 - 20 - 2) = 8. Pairs of a text
            // input and a label use a margin of 1 or 3 instead.
            if (action == sameHeight) {
                if (node.item instanceof TextInputControl
                        && (target.item instanceof Labeled)) {
                    node.changeHeight(target.startHeight - node.startHeight - 1);
                } else if ((node.item instanceof Labeled)
                        && (target.item instanceof TextInputControl)) {
                    node.changeHeight(target.startHeight - node.startHeight - 3);
                } else {
                    node.changeHeight(target.startHeight - node.startHeight - 2);
                }
            } else if (action == sameWidth) {
                node.changeWidth(target.startWidth - node.startWidth - 2);
            } else if (action == bottomAlign) {
                // Shift stretches the node's bottom to the target's bottom. Alt moves the node so
                // that its top sits one unit above the target's bottom, and the plain case lines
                // up both bottoms.
                if (shift) {
                    node.changeHeight(targetBottomY - (node.startLayoutY + node.startHeight) - 2);
                } else {
                    node.changeY(targetBottomY - (node.startLayoutY + (alt ? 1 : node.startHeight)));
                }
            } else if (action == rightAlign) {
                if (shift) {
                    node.changeWidth(targetRightX - (node.startLayoutX + node.startWidth) - 2);
                } else {
                    node.changeX(targetRightX - (node.startLayoutX + (alt ? 1 : node.startWidth)));
                }
            } else if (action == leftAlign) {
                if (shift) {
                    node.changeWidth(node.startLayoutX - target.startLayoutX - 2);
                }
                // Alt places the node's right edge one unit past the target's left edge; otherwise
                // the left edges match.
                node.item.setLayoutX(target.startLayoutX - (alt ? node.startWidth - 1 : 0));
            } else if (action == topAlign) {
                if (shift) {
                    node.changeHeight(node.startLayoutY - target.startLayoutY - 2);
                }
                double newLayoutY = target.startLayoutY - (alt ? node.startHeight - 1 : 0);
                if (node.item instanceof TextInputControl
                        && (target.item instanceof Labeled)) {
                    node.item.setLayoutY(newLayoutY - 1);
                } else if ((node.item instanceof Labeled)
                        && (target.item instanceof TextInputControl)) {
                    node.item.setLayoutY(newLayoutY + 1);
                } else {
                    node.item.setLayoutY(newLayoutY);
                }
            }
        }
        // The toggle is cleared after one use, and hasChanged keeps the click that ends this press
        // from changing the selection.
        alignmenToggles.selectToggle(null);
        hasChanged = true;
    }

    /**
     * Handler wired from FXML: for each parent pane, spaces the selected children evenly between
     * the topmost top edge and the lowest bottom edge.
     */
    @FXML
    private void distributeVerticalSpacing() {
        // count & total rowHeight grouped by common parent
        Map<Parent, Double[]> statsMap = new HashMap<>();
        Map<Parent, Set<SelectedNode>> sortedNodes = selectedItems
                .stream()
                .peek((node) -> {
                    node.prepareForResizeOrMove();
                    // Each parent gets {min top, max bottom, total height, count - 1}. The counter
                    // starts at -1, so it ends as the number of gaps.
                    Double[] stats = statsMap.computeIfAbsent(node.item.getParent(),
                            (p) -> new Double[]{Double.MAX_VALUE, 0d, 0d, -1d});
                    double layoutY = node.startLayoutY;
                    if (layoutY < stats[0]) {
                        stats[0] = layoutY;
                    }
                    layoutY += node.startHeight;
                    if (layoutY > stats[1]) {
                        stats[1] = layoutY;
                    }
                    stats[2] += node.startHeight;
                    stats[3]++;
                })
                .collect(
                        Collectors.groupingBy(
                                n -> n.item.getParent(),
                                Collectors.toCollection(
                                        () -> new TreeSet<>((SelectedNode a, SelectedNode b) -> {
                                            // The comparator never returns 0, so nodes with equal
                                            // start Y are both kept rather than merged.
                                            return (a.startLayoutY > b.startLayoutY) ? 1 : -1;
                                        }))));
        for (Map.Entry<Parent, Double[]> statsEntry : statsMap.entrySet()) {
            Double[] stats = statsEntry.getValue();
            // For example, nodes at y 0 (h 10), y 30 (h 10) and y 100 (h 20) give (120 - 0 - 40) /
            // 2 = 40, which places them at 0, 50 and 100. A parent with one selected node keeps it
            // in place.
            double spacing = (stats[1] - stats[0] - stats[2]) / stats[3];
            double layoutY = stats[0];
            for (SelectedNode node : sortedNodes.get(statsEntry.getKey())) {
                node.item.setLayoutY(layoutY);
                layoutY += node.startHeight + spacing;
            }
        }
    }

    /**
     * Updates the selection after a click. Shortcut adds or removes an item of the same kind (tab
     * or control); any other click replaces the selection.
     */
    private void handleSelection(SelectedNode selected, boolean isControlDown) {
        if (selected == null) {
            return;
        }
        // The click that ends a drag or alignment only clears hasChanged, so the selection
        // survives the change.
        if (hasChanged) {
            hasChanged = false;
        } else {
            // Relocate mode ignores selection clicks.
            if (cutAndPaste.isSelected()) {
                return;
            } else if (isControlDown && !(selected.isTab ^ tabSelected)) {
                // ctrl key with a matching selection type extends the selection:
                // only the navigation tree & attribute editor views are cleared
                navigationController.clearSelection();
                attributeController.setData(null);
            } else {
                navigationController.setData(selected);
                if (!selected.removeStyle(SELECTED_STYLE)) {
                    attributeController.setData(selected);
                    // Request workSpace focus to apply updated style class
                } else if (isLetterTemplate()) {
                    workSpace.requestFocus();
                }
                selectedItems.forEach((node) -> {
                    node.removeStyle(SELECTED_STYLE);
                });
                selectedItems.clear();
            }
            tabSelected = selected.isTab;
            // Toggles the clicked item. An unhighlighted item is highlighted with the label or
            // border style and added; a highlighted one loses its style and is removed.
            if (!selected.removeStyle(SELECTED_STYLE)) {
                if (selected.item instanceof Labeled) {
                    selected.addStyle(SELECTED_LABEL);
                } else {
                    selected.addStyle(SELECTED_STYLE);
                }
                selectedItems.add(selected);
            } else {
                selectedItems.remove(selected);
            }
        }
        // Any click, including an ignored one, resets the item's cursor and ends the current drag.
        selected.setCursor(Cursor.DEFAULT);
        canDrag = false;
    }

    /**
     * Walks up the parent chain from the event target to the selectable
     * control, e.g. the Labeled owning a Text, the TextArea owning its skin
     * or the TabPane owning a tab header.
     *
     * @param ME
     * @return the selectable node, or null for the workspace and plain panes
     */
    protected SelectedNode getNode(MouseEvent ME) {
        // The source is used when it is a Control, and the event target otherwise.
        Node target = (Node) ((ME.getSource() instanceof Control)
                ? ME.getSource() : ME.getTarget());
        if (target instanceof Text || target instanceof Path) {
            do {
                target = target.getParent();
            } while (!(target instanceof Labeled) && !(target instanceof TextInputControl));
        } else if (target.toString().startsWith("TextAreaSkin")) {
            do {
                target = target.getParent();
            } while (target != workSpace && !(target instanceof TextArea));
        } else if (target instanceof Pane) {
            if (target.getParent() instanceof TextField) {
                target = target.getParent();
            } else if (target instanceof StackPane
                    && inserToggles.getSelectedToggle() == null) {
                do {
                    target = target.getParent();
                } while (target != workSpace && !(target instanceof TabPane));
            } else {
                // Other panes are selectable only as nested panels whose id starts with "panel".
                // Top-level panels and panes with any other id give null.
                String id = target.getId();
                if (id != null && target.getId().startsWith("panel")) {
                    if (target.getParent() == workSpace) {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        }
        if (target != null && target != workSpace) {
            return new SelectedNode(target);
        }
        return null;
    }

    @Override
    public Node getView() {
        return rootNode;
    }

    @Override
    public boolean isDirty() {
        // Sets the inherited dirty flag from whether any new controls are pending.
        dirty = newControls.isEmpty() ? false : true;
        return true;
    }

    /**
     * Persists the designer: an optional import preparation, then creation of new items,
     * modification of registered ones, reverse-order deletion, and a single commit.
     */
    @Override
    public IEditor.EditorSaveResult save() {
        List<RegisterNode> deletedNodes = new ArrayList<>();

        // In import mode every registered item is first moved to newControls, so all of them are
        // created fresh. A missing image reference stops the save.
        if (importing) {
            if (!prepareForImport()) {
                return IEditor.EditorSaveResult.ERROR;
            }
        }

        // if the top of the workspace is a panel then add it to 
        // newControls and allow the subsytem to handle it
        Node n = ((Pane) workSpace).getChildren().get(0);
        // A top-level node whose id ends with "panel" and which has non-empty user data is
        // recorded as new, at the front of the list, so the subclass creates it before everything
        // else.
        if (n.getUserData() != null && (n.getId() != null || !n.getUserData().toString().isEmpty())
                && n.getId().endsWith("panel") && !n.getUserData().toString().isEmpty()) {
            newControls.add(0, new SelectedNode(n));
        }
        // create new items first before any modifications take place
        for (SelectedNode newNode : newControls) {
            // Items that were inserted and then deleted before saving are never created.
            if ( !newNode.isDeleted() ) {
                createNewItemForDB(newNode);
            }
        }
        // modify the existing items and collect the deleted ones,
        // which are removed afterwards in reverse order
        for (RegisterNode item : nodeRegister) {
            if (item.isDeleted()) {
                deletedNodes.add(item);
            } else {
                compareAndModifyItem(item);
            }
        }
        // Deletion runs backwards through the register order, so children, which are registered
        // after their parents, are removed first.
        int x = deletedNodes.size();
        while (x > 0) {
            x--;
            deleteItemFromDB(deletedNodes.get(x));
        }

        switch (commitItemsToDB()) {
            case SUCEEDED:
                // After a successful commit both lists are rebuilt from the workspace, so the
                // saved state becomes the new baseline for the next comparison.
                newControls.clear();
                nodeRegister.clear();
                registerChildren(null, ((Pane) workSpace).getChildren());
                StatusBar.setText("Form / Letter Template Saved.");
                // Quick values are imported only after the imported form has been saved, and
                // import mode then ends.
                if (importing) {
                    importQuickValues();
                    importing = false;
                }
                return IEditor.EditorSaveResult.SAVED;
            case FAILED:
                Notifier.INSTANCE.notifyError("Save Failed !",
                        "The Form / Letter Template was NOT Saved !?");
                return IEditor.EditorSaveResult.ERROR;
        }
        // Any other commit result leaves everything pending and reports that nothing was saved.
        return IEditor.EditorSaveResult.NOT_SAVED;
    }

    /**
     * Turns every registered item into a new control and empties the register. Returns false, and
     * restores newControls to its earlier length, when an image has neither an external file nor a
     * database reference.
     */
    private boolean prepareForImport() {
        int newCount = newControls.size();
        // Only the first run of digits is stripped from Pane and TabPane ids, for example
        // "panel12" becomes "panel"; tab ids are cleared completely.
        final Pattern PK_ID_PATTERN = Pattern.compile("\\d+");
        for (RegisterNode node : nodeRegister) {
            SelectedNode newNode;
            if (node.isTab) {
                Tab t = (Tab) node.item;
                newNode = new SelectedNode(t);
                t.setId("");
            } else {
                Node n = (Node) node.item;
                newNode = new SelectedNode(n);
                if (n instanceof Pane || n instanceof TabPane) {
                    Matcher pkIdMatcher = PK_ID_PATTERN.matcher(n.getId());
                    n.setId(pkIdMatcher.replaceFirst(""));
                } else if (n instanceof ImageElement) {
                    ImageElement ie = (ImageElement) n;
                    if (!(ie.isExternalImage() || ie.getImageDbRef() != null)) {
                        DialogWrapper.showErrorDialog(getView().getScene().getWindow(), null,
                                "An embedded image is missing !", "Missing Image Reference");
                        // Both branches drop only the entries this method added; those present
                        // before the call are kept.
                        if (newCount == 0) {
                            newControls.clear();
                        } else {
                            newControls.subList(newCount, newControls.size()).clear();
                        }
                        return false;
                    }
                }
            }
            newControls.add(newNode);
        }
        nodeRegister.clear();
        return true;
    }

    /**
     * Loads quick values from temp/QuickValues.txt under the working directory; a missing file is
     * silently skipped.
     */
    private void importQuickValues() {
        java.nio.file.Path folder = Paths.get(System.getProperty("user.dir"), "temp");
        FileReader valuesFile;
        try {
            valuesFile = new FileReader(folder.resolve("QuickValues.txt").toFile());
        } catch (FileNotFoundException notFound) {
            return;
        }
        try (BufferedReader file = new BufferedReader(valuesFile)) {
            // Fields are split on a quote or on quote-comma-quote. For example, "a","b","c" splits
            // into "", a, b, c, so f[1] to f[3] are the first three values, and shorter lines are
            // skipped.
            Pattern fieldPat = Pattern.compile("\"(,\")?");
            file.lines().map(line -> fieldPat.split(line))
                    .filter(f -> f.length > 3)
                    .forEach(f
                            -> VisionsMap.addQuickValue(f[1], f[2], new Language(f[3])));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Marks the next save() as an import, which runs prepareForImport before the save and
     * importQuickValues after it.
     */
    public void setImporting(boolean value) {
        importing = value;
    }

    /**
     * Called by save for each new, non-deleted item in newControls order, before any modification
     * or deletion.
     */
    protected abstract void createNewItemForDB(SelectedNode newNode);

    /**
     * Called by save for each deleted registered item, in reverse register order.
     */
    protected abstract void deleteItemFromDB(RegisterNode node);

    /**
     * Called by save for each registered item that is still present, so the subclass can persist
     * its changes.
     */
    protected abstract void compareAndModifyItem(RegisterNode node);

    /**
     * Called once after all create, modify and delete calls; its result decides whether the save
     * succeeded.
     */
    protected abstract SaveResult commitItemsToDB();
}
