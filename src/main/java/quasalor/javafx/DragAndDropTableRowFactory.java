package quasalor.javafx;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.stage.Popup;
import javafx.util.Callback;

/**
 * Row factory class that provides a one-liner for creating drag'n'drop support for
 * reordering rows in a TableView.<br>
 * <br>
 * The example below demonstrates the use of this class to reorder rows in a Table:
 *
 * <pre>
 * {@code
 * TableView<Person> table = new TableView<>();
 *
 * ...
 *
 * table.setRowFactory(new DragAndDropTableRowFactory<>(table));
 * }
 * </pre>
 *
 * The resulting rows can be dragged up or down to a new location in the table, or multiple selected rows
 * can be reordered using the UP or DOWN arrow keys (without SHIFT or the shortcut key).
 *
 * @param <T> Table value type.
 */
public class DragAndDropTableRowFactory<T> implements Callback<TableView<T>, TableRow<T>> {

  /**
   * Each handler is created once and shared by every row this factory builds, so the handlers take
   * the row from the event source and keep no per-row state.
   */
  private final EventHandler<MouseEvent> dragStartHandler = (MouseEvent event) -> dragDetected(event);
  private final EventHandler<DragEvent> enterHandler = (DragEvent event) -> dragEnter(event);
  private final EventHandler<DragEvent> dragOverHandler = (DragEvent event) -> dragOver(event);
  private final EventHandler<DragEvent> exitHandler = (DragEvent event) -> dragExit(event);
  private final EventHandler<DragEvent> dropHandler = (DragEvent event) -> dragDropped(event);
  private final EventHandler<DragEvent> cleanupHandler = (DragEvent event) -> dragDone(event);
  private final String INSERT_STYLE = "drag-insert-indicator";
  /**
   * This one Tooltip instance is set on every row, so changing its text changes it for all rows.
   */
  private final Tooltip tip = new Tooltip("Click & Drag to change order.");
  private final Popup pop = new Popup();
  private final double Y_SHIFT = 5.0;
  private double xVal;
  private final TableView<T> table;

  /**
   * Constructor without a Tooltip text param.
   *
   * @param table TableView to apply the Drag & Drop functionality to.
   */
  public DragAndDropTableRowFactory(TableView<T> table) {
    this.table = table;

    // An event filter runs before the table's own key handling, so consuming the event stops the
    // table from also moving the selection. SHIFT and shortcut presses pass through so range
    // selection keeps working.
    table.addEventFilter(KeyEvent.KEY_PRESSED, KE -> {
      if (!KE.isShiftDown() && !KE.isShortcutDown()) {
        switch (KE.getCode()) {
          case UP:
          case KP_UP:
            if (shiftRows(-1)) {
              KE.consume();
            }
            break;

          case DOWN:
          case KP_DOWN:
            if (shiftRows(1)) {
              KE.consume();
            }
            break;

          default:
            break;
        }
      }
    });
  }

  /**
   * Constructor with a custom Tooltip.
   *
   * @param table   TableView to apply the Drag & Drop functionality to.
   * @param tipText Custom String Tooltip to apply to each row.
   */
  public DragAndDropTableRowFactory(TableView<T> table, String tipText) {
    this(table);
    tip.setText(tipText);
  }

  /**
   * Allows the user to use keyboard shortcuts to move selected TableRows around.
   *
   * @param dir Negative or positive number of rows to move from the current index position.
   * @return If any rows were moved.
   */
  private boolean shiftRows(int dir) {
    ObservableList<Integer> selected = table.getSelectionModel().getSelectedIndices();
    // Only multi-row selections are moved. With one row selected, the arrow keys keep their normal
    // navigation. For example, with rows 3 to 5 selected, UP targets row 2.
    if (selected.size() > 1) {
      return moveRowsTo(selected.get(0), dir);
    }
    return false;
  }

  /**
   * Required implementation of TableRow base callback.
   *
   * @param tableView Table the rows are contained in.
   * @return TableRow of Type T.
   */
  @Override
  public TableRow<T> call(TableView<T> tableView) {
    TableRow<T> row = new TableRow<>();
    row.setOnDragDetected(dragStartHandler);
    row.setOnDragEntered(enterHandler);
    row.setOnDragOver(dragOverHandler);
    row.setOnDragExited(exitHandler);
    row.setOnDragDropped(dropHandler);
    row.setOnDragDone(cleanupHandler);
    row.setTooltip(tip);
    return row;
  }

  /**
   * Used to show the snapshot as you drag across the table to the new location.
   *
   * @param ME MouseEvent to get coordinates.
   */
  private void dragDetected(MouseEvent ME) {
    TableRow<T> row = (TableRow<T>)ME.getSource();
    TableView<T> table = row.getTableView();

    int itemCount = table.getItems().size();
    // Rows past the last item are blank, so they never start a drag.
    if ((itemCount > 0) && (row.getIndex() < itemCount)) {
      Dragboard board = row.startDragAndDrop(TransferMode.MOVE);
      ClipboardContent content = new ClipboardContent();
      content.putString(String.valueOf(row.getIndex()));
      board.setContent(content);

      // The snapshot is mouse transparent so it never takes the drag events meant for the rows
      // beneath it.
      ImageView dragImage = new ImageView(row.snapshot(null, null));

      dragImage.setMouseTransparent(true);
      dragImage.setOpacity(0.25);

      xVal = table.getScene().getWindow().getX();
      // sceneToLocal(0, 0) is the negated scene x of the table, so this adds the table's x offset
      // to the window's x.
      xVal -= table.sceneToLocal(0.0, 0.0).getX();

      pop.getContent().setAll(dragImage);

      pop.show(row, xVal, ME.getScreenY() + Y_SHIFT);
      pop.setAutoHide(true);
    }
  }

  /**
   * Called when a row is under the cursor but may not be a valid drop location.
   * Just add a style class.
   *
   * @param DE DragEvent.
   */
  private void dragEnter(DragEvent DE) {
    TableRow<T> row = (TableRow<T>)DE.getSource();
    row.getStyleClass().add(INSERT_STYLE);
  }

  /**
   * Called whenever the mouse is moved while inside a row.
   * Accepts the drag event under certain conditions.
   *
   * @param DE DragEvent.
   */
  private void dragOver(DragEvent DE) {
    if (DE.getGestureSource() instanceof TableRow) {
      int currentNdx = ((TableRow<T>)DE.getSource()).getIndex();
      int sourceNdx = ((TableRow<T>)DE.getGestureSource()).getIndex();
      // Drops onto a row that is currently selected are never accepted, and that includes the
      // dragged row itself.
      if ((sourceNdx > -1)
              && ((sourceNdx < (table.getItems().size() - 1)) || (currentNdx != -1))) {
        // Can't drop on self or on another row that is currently selected
        if (!table.getSelectionModel().getSelectedIndices().contains(currentNdx)) {
          DE.acceptTransferModes(TransferMode.MOVE);
        }
      }
    }

    pop.setY(DE.getScreenY() + Y_SHIFT);
  }

  /**
   * Called when the mouse exits a row.
   * Just removes the style class.
   *
   * @param DE DragEvent.
   */
  private void dragExit(DragEvent DE) {
    TableRow<T> row = (TableRow<T>)DE.getSource();
    row.getStyleClass().remove(INSERT_STYLE);
  }

  /**
   * Called when the user releases the mouse over a valid row.
   * Applies the move if the conditions are met.
   * Dropping on a blank row will move to the bottom.
   *
   * @param DE DragEvent.
   */
  private void dragDropped(DragEvent DE) {
    if (DE.getGestureSource() instanceof TableRow<?>) {
      // The move uses the current selection, not the index placed on the dragboard. A blank row's
      // index is past the end, so it is clamped to the bottom.
      moveRowsTo(((TableRow<T>)DE.getGestureTarget()).getIndex(), 0);
      DE.setDropCompleted(true);
    }
  }

  /**
   * Called whenever the user releases the mouse.
   * Just hides the snapshot.
   *
   * @param event DragEvent.
   */
  private void dragDone(DragEvent event) {
    // This runs whether or not the drop completed, so the snapshot never stays on screen.
    pop.hide();
  }

  /**
   * Moves the appropriate selected TableRows to a new row, renumbering other rows in the process.
   *
   * @param row   Index of the row the mouse is currently over to use as a part of the new row.
   * @param shift Offset from the current selection index to use as the new row.
   * @return                    If the rows were moved.
   */
  private boolean moveRowsTo(int row, int shift) {
    ObservableList<T> tableItems = table.getItems();
    TableView.TableViewSelectionModel<T> sm = table.getSelectionModel();
    // The items are copied because the live selected list changes once items are removed and the
    // selection is cleared.
    List<T> selectedItems = new ArrayList<>(sm.getSelectedItems());

    int maxRows = tableItems.size();
    int count = selectedItems.size();
    int start = sm.getSelectedIndices().get(0);

    if (shift != 0) {
      row += shift;    // Use specific shift (ignores mouse location)
    } else if (row > start) {
      // Removing the selection first pulls later rows up by count. For example, with 10 items,
      // rows 2 and 3 selected and a drop on row 6, the target becomes 4. That is still row 6's
      // item, and the moved items land just before it.
      row -= count;    // Avoid offsets created by removing the selected rows in the dest when moving down. Ignored if shift param used.
    }

    row = Math.max(0, Math.min(row, (shift != 0) ? maxRows : (maxRows - count)));  // Constrain to table

    // After removal the list holds maxRows - count items, and addAll accepts an index of at most
    // that size.
    if (row <= (maxRows - count)) {
      // Moves the items if valid, in the list, and selected, using the full range of the original order.
      tableItems.removeAll(selectedItems);
      sm.clearSelection();
      tableItems.addAll(row, selectedItems);
      // The end of the range is exclusive, so exactly count rows are selected.
      sm.selectRange(row, row + count);
      return true;
    }
    return false;
  }
}
