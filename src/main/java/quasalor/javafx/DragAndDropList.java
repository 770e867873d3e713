package quasalor.javafx;

import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Text;
import javafx.stage.Popup;

/**
 * This class provides the logic to allow items in a ListView to allow
 * drag-drop behaviour.
 *
 *
 */
public class DragAndDropList
{

  // Popup that has an ImageView that is shown/hidden as needed... and looks pretty during the drag/drop operation
  private final Popup pop = new Popup();
  private final double SHIFT = 5.0;
  private double xVal;
  private double yVal;
  private Direction dragDirection = Direction.VERTICAL_ONLY;
  private String INSERT_STYLE = "drag-insert-indicator";

  /**
   * Creates a DragAndDropList that allows items in the target listView
   * to be dragged up and down the list.
   *
   * @param LV ListView whose cells are to be hooked
   */
  public DragAndDropList(ListView<?> LV)
  {
    // Handlers sit on the ListView itself, and each event target is resolved to the cell under the
    // pointer.
    LV.setOnDragDetected(this::dragDetected);
    LV.setOnDragOver(this::dragOver);
    LV.setOnDragDropped(this::dragDropped);
    LV.setOnDragDone((DragEvent event) -> pop.hide());
  }

  // drag was detected, start a drag-and-drop gesture
  // only the move transfer mode is allowed
  private void dragDetected(MouseEvent ME)
  {
    // Get drag source
    Node item = (Node) ME.getTarget();

    // Handle Text node
    if (item instanceof Text)
    {
      // A click on a cell's label lands on its Text node, and the Text's parent is taken as the
      // cell. Any other target that is not itself a ListCell starts no drag.
      item = ((Text) item).getParent();
    }

    if (!(item instanceof ListCell))
    {
      return;
    }

    ListCell<?> cell = (ListCell<?>) item;

    // Empty cells do not start a drag.
    if (cell.getItem() == null)
    {
      return;
    }

    // Turn drag on
    Dragboard board = cell.startDragAndDrop(TransferMode.MOVE);

    // Store reference to the item being draggeed
    ClipboardContent content = new ClipboardContent();
    // The dragboard carries only the source index as text; dragOver and dragDropped parse it back.
    content.putString(String.valueOf(cell.getIndex()));
    board.setContent(content);

    // Set the drag view image
    ImageView draggedIcon = new ImageView(cell.snapshot(null, null));
    draggedIcon.setMouseTransparent(true);
    draggedIcon.setOpacity(0.5);

    // Position the draggedIcon image view
    if (this.dragDirection == Direction.VERTICAL_ONLY)
    {
      // Window x minus the scene origin in cell coordinates is the window x plus the cell's scene
      // x. For example, a window at 100 and a cell at scene x 10 give 110, so the icon stays
      // aligned with the cell horizontally.
      xVal = cell.getScene().getWindow().getX();
      xVal -= cell.sceneToLocal(0, 0).getX();
    } else
    {
      xVal = ME.getScreenX() + SHIFT;
    }

    if (this.dragDirection == Direction.HORIZONTAL_ONLY)
    {
      yVal = cell.getScene().getWindow().getY();
      yVal -= cell.sceneToLocal(0, 0).getY();
    } else
    {
      yVal = ME.getScreenY() + SHIFT;
    }

    pop.getContent().setAll(draggedIcon);

    pop.show(cell, xVal, yVal);
    pop.setAutoHide(true);
  }

  // dragOver detected, target is the cell where the items "might" be dropped
  // we allow move only if the target cell index differs from the dragged one
  private void dragOver(DragEvent DE)
  {
    // Gets source of drag
    Node item = (Node) DE.getTarget();

    // Handle Text node
    if (item instanceof Text)
    {
      item = ((Text) item).getParent();
    }

    boolean isCell = item instanceof ListCell;
    ListCell<?> cell = isCell ? (ListCell<?>) item : null;
    int sourceNdx = Integer.parseInt(DE.getDragboard().getString());
    int itemCount = isCell ? cell.getListView().getItems().size() - 1 : -1;
    int index = isCell ? cell.getIndex() : -1;

    // A move is accepted only onto a different index. When the target cell has index -1, it is
    // also refused if the source is the last item.
    if (isCell && sourceNdx > -1 && sourceNdx != index)
    {
      // Prevent execution if drop is last item and is same
      if (sourceNdx < itemCount || index != -1)
      {
        DE.acceptTransferModes(TransferMode.MOVE);
      }
    }

    // Update draggedIcon image position
    if (dragDirection != Direction.HORIZONTAL_ONLY)
    {
      // The icon follows the pointer only along the allowed axis.
      pop.setY(DE.getScreenY() + SHIFT);
    }
    if (dragDirection != Direction.VERTICAL_ONLY)
    {
      pop.setX(DE.getScreenX() + SHIFT);
    }

  }

  // dragDropped detected, target is the cell where the items were dropped
  // do the actual reordering
  private void dragDropped(DragEvent DE)
  {
    // Gets source of drag and its data
    Node dragTarget = (Node) DE.getTarget();
    if (dragTarget instanceof Text)
    {
      dragTarget = ((Text) dragTarget).getParent();
    }

    ListCell<Object> cell = (ListCell<Object>) dragTarget;

    // Dropping on an empty cell leaves the list unchanged and the drop is not marked complete.
    if (cell.getItem() == null)
    {
      return;
    }

    int draggedIdx = Integer.parseInt(DE.getDragboard().getString());
    int newIndex = cell.getIndex();
    ListView<Object> lv = cell.getListView();
    ObservableList<Object> itemsList = lv.getItems();
    ObservableList<Object> items = itemsList;

    // For a FilteredList, both indices are mapped to the source list and the source is reordered.
    // The view is detached during the change and given the same filtered list back afterwards.
    if (items instanceof FilteredList)
    {
      FilteredList<Object> fl = (FilteredList<Object>) items;
      items = (ObservableList) fl.getSource();
      draggedIdx = fl.getSourceIndex(draggedIdx);
      newIndex = fl.getSourceIndex(newIndex);
      lv.setItems(null);
    }

    // fix index if drag from top to bottom
    if (newIndex > draggedIdx)
    {
      // Removing the dragged item first shifts later items up by one. For example, dragging index
      // 1 onto 4 removes it, then inserts at 3, just before the target item.
      newIndex--;
    }

    // Execute re-ordering
    items.add(newIndex, items.remove(draggedIdx));

    if (lv.getItems() == null)
    {
      lv.setItems(itemsList);
    }

    DE.setDropCompleted(true);

  }

  /**
   * Use to restrict the direction in which the item may be moved.
   */
  public void constrainDragMovement(Direction constraint)
  {
    // This only changes where the drag icon is drawn; drop handling is the same for every
    // direction.
    this.dragDirection = constraint;
  }

  /**
   * If you the insert location should be indicated in a certain fashion,
   * specify the style here. The calling context will needs to make sure that
   * any font/css is applied to the relevant style.
   *
   * @param styleName css Style Class Name - e.g "red-text"
   */
  public void setInsertIndicatorStyleClass(String styleName)
  {
    INSERT_STYLE = styleName;
  }

  /**
   * Items can be moved in any direction, horizontally only or vertically only.
   *
   */
  public enum Direction
  {
    FREE,
    HORIZONTAL_ONLY,
    VERTICAL_ONLY;
  }

}
