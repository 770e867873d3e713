package quasalor.javafx;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.stage.Popup;

/**
 * Primary class to facilitate drag and drop operation of {@link Node nodes} for a given {@link Pane}.
 * Once constructed on a {@link Pane} a 'Click &amp; Drag to change order.' {@link Tooltip} is created and method {@link #addNode(javafx.scene.Node)}
 * should be used for adding new nodes to the {@link Pane}.
 * Once a node is dragged, a semi-transparent snapshot image of the node follows the cursor.
 */
public class DragAndDropPane {

    /**
     * Drag direction options
     */
    public enum Direction {

        /* Drag in all directions */
        FREE,

        /* Drag on horizontal axis only*/
        HORIZONTAL_ONLY,

        /* Drag is limited to vertical axis only */
        VERTICAL_ONLY
    }

    /* Drag enter/exit events, set on each dragTarget added to the calling Pane */
    private final EventHandler<DragEvent> enterHandler = this::dragEnter;

    private final EventHandler<DragEvent> exitHandler = this::dragExit;

    /**
     * One tooltip instance is shared by every Control passed to addNode, so changing its text
     * changes it on all of them.
     */
    private final Tooltip tip = new Tooltip("Click & Drag to change order.");

    /**
     * A single popup is reused for every drag, and its content is replaced with the new snapshot
     * each time.
     */
    private final Popup pop = new Popup();

    /**
     * Offset in pixels between the pointer and the snapshot image on each unconstrained axis.
     */
    private final double SHIFT = 5.0;

    /**
     * Screen position of the snapshot, set at drag start; on a constrained axis it stays fixed for
     * the whole drag.
     */
    private double xVal;

    private double yVal;

    private final Pane parent;

    /**
      Create instance on the given {@link Pane container}
      @param container to handle DragAndDrop operations
     */
    public DragAndDropPane (Pane container) {
        parent = container;

        // Drag gestures are handled once on the container. Each child only gets the enter/exit
        // handlers that toggle the insert style.
        container.setOnDragDetected(this::dragDetected);
        container.setOnDragOver(this::dragOver);
        container.setOnDragDropped(this::dragDropped);
        container.setOnDragDone(this::dragDone);

        // Children already present get the enter/exit handlers but, unlike addNode, not the
        // tooltip.
        for (Node item : container.getChildren())
            configureItem(item);
    }

    /**
     * overload constructor for custom tooltip values
     * @param container as per base constructor
     * @param tipText to use as tooltip
     */
    public DragAndDropPane(Pane container, String tipText) {
        this(container);
        tip.setText(tipText);
    }

    /**
     * Set drag and drop event handler methods
     * @param item to configure for drag/drop
     */
    private void configureItem(Node item) {
        item.setOnDragEntered(enterHandler);
        item.setOnDragExited(exitHandler);
    }

    /**
     * Add a {@link Node} to this {@link Pane container}.
     * {@link Tooltip} var {@link #tip} is set if node is of {@link Control} type.
     * @param item node to be added to the calling {@link #parent}
     */
    public void addNode(Node item) {
        if (item instanceof Control)
            ((Control) item).setTooltip(tip);
        parent.getChildren().add(item);
        configureItem(item);
    }

    /* Direction property default */
    private Direction dragDirection = Direction.FREE;

    /**
     * Constrain the drag direction, default is {@link Direction#FREE}.
     * @param constraint to apply for drag based on available {@link Direction} type
     */
    public void constrainDragMovement(Direction constraint) {
        dragDirection = constraint;
    }

    /* Style to apply to indicate a re-sort insert position on the drag target */
    private String INSERT_STYLE = "drag-insert-indicator";

    public void setInsertIndicatorStyleClass(String styleName) {
        INSERT_STYLE = styleName;
    }

    /**
     * Handle {@link MouseEvent}
     * @param ME drag detected event from the container
     */
    private void dragDetected (MouseEvent ME) {
        // A press on a label's text picks the Text node, so step one level up to reach the pane's
        // child. Deeper targets give index -1 and start no drag.
        Node item = (Node) ME.getTarget();
        if (item instanceof Text)
            item = ((Text) item).getParent();

        ObservableList<?> itemList = parent.getChildren();
        int index = itemList.indexOf(item);
        // Only direct children start a drag; a press on the pane itself gives -1.
        if (index > -1 && index < itemList.size()) {
            Dragboard board = item.startDragAndDrop(TransferMode.MOVE);
            ClipboardContent content = new ClipboardContent();

            /* the source index of the dragged node is carried as a string */
            content.putString(String.valueOf(index));
            board.setContent(content);

            /* Create image to track user drag */
            ImageView dragImage = new ImageView(item.snapshot(null, null));
            dragImage.setMouseTransparent(true);
            dragImage.setOpacity(0.25);

            /* initial values for X and Y, for use with setting X and Y on drag over */
            if (dragDirection == Direction.VERTICAL_ONLY) {
                xVal = item.getScene().getWindow().getX();
                // sceneToLocal(0,0) is the negated scene offset of the item, so this yields window
                // X plus the item's scene X. For example, window at 100 and item at scene x 40
                // gives 140.
                xVal -= item.sceneToLocal(0,0).getX();
            } else
                xVal = ME.getScreenX() + SHIFT;
            if (dragDirection == Direction.HORIZONTAL_ONLY) {
                yVal = item.getScene().getWindow().getY();
                yVal -= item.sceneToLocal(0, 0).getY();
            } else
                yVal = ME.getScreenY() + SHIFT;

            /* add snapshot to the popup and display it */
            pop.getContent().setAll(dragImage);
            pop.show(item, xVal, yVal);
            pop.setAutoHide(true);
        }
    }

    /**
     * Handle {@link DragEvent}
     * @param DE event from {@link #enterHandler}
     */
    private void dragEnter (DragEvent DE) {
        Node item = (Node) DE.getSource();
        item.getStyleClass().add(INSERT_STYLE);
    }

    /**
     * Handle {@link DragEvent}
     * @param DE drag over event from the container
     */
    private void dragOver (DragEvent DE) {
        Node item = (Node) DE.getTarget();
        if (item instanceof Text)
            item = ((Text) item).getParent();

        ObservableList<?> itemList = parent.getChildren();
        int sourceNdx = Integer.parseInt(DE.getDragboard().getString());
        int index = itemList.indexOf(item);
        int itemCount = itemList.size() - 1;

        // Accept a drop over another item, or over a non-item only when the source is not the last
        // one. With 4 items, dragging index 3 over the pane background is refused.
        if (sourceNdx > -1 && sourceNdx != index && (sourceNdx < itemCount || index != -1))
            DE.acceptTransferModes(TransferMode.MOVE);

        // The popup follows the pointer only on the axes that are not constrained.
        if (dragDirection != Direction.HORIZONTAL_ONLY)
            pop.setY(DE.getScreenY() + SHIFT);
        if (dragDirection != Direction.VERTICAL_ONLY)
            pop.setX(DE.getScreenX() + SHIFT);
    }

    /**
     * Handle {@link DragEvent}
     * @param DE event from {@link #exitHandler}
     */
    private void dragExit (DragEvent DE) {
        Node item = (Node) DE.getSource();
        item.getStyleClass().remove(INSERT_STYLE);
    }

    /**
     * Handle {@link DragEvent}
     * @param DE drag dropped event from the container
     */
    private void dragDropped (DragEvent DE) {
        Object target = DE.getTarget();
        if (target instanceof Text)
            target = ((Text) target).getParent();

        ObservableList<Node> itemList = parent.getChildren();
        int newIndex = itemList.indexOf(target);
        // A drop on a node nested one level inside an item counts as a drop on that item. Anything
        // else maps to the end of the list.
        if (newIndex == -1 && target instanceof Node)
            newIndex = itemList.indexOf(((Node) target).getParent());

        int itemCount = itemList.size();
        if (newIndex < 0 || newIndex >= itemCount)
            newIndex = itemCount;

        int oldIndex = Integer.parseInt(DE.getDragboard().getString());
        // Removing the source first shifts later items left by one. With A,B,C,D, dropping A (0)
        // on C (2) inserts at 1, giving B,A,C,D, so the item lands before the target.
        if (newIndex > oldIndex)
            newIndex--;
        itemList.add(newIndex, itemList.remove(oldIndex));
        DE.setDropCompleted(true);
    }

    /**
     * Handle {@link DragEvent}
     * @param event drag done event from the container
     */
    private void dragDone (DragEvent event) {
        // Runs when the gesture ends, whether dropped or cancelled, so the snapshot never outlives
        // the drag.
        pop.hide();
    }
}
