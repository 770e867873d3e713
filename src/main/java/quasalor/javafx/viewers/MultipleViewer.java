/*
 * Lays out several views side by side as columns of a one-row TableView and saves them as one
 * editor. setData makes one column per map key, in the map's iteration order, and adds the map
 * itself as the only row. Each column's value factory looks up the column's title in that row, and
 * its cell factory shows the view's node. isDirty and save both prune columns as they go, so after
 * a save only editors that reported an error remain. The dirty field caches the last isDirty
 * result, and setData resets it.
 */
package quasalor.javafx.viewers;

import java.util.Iterator;
import java.util.Map;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

import quasalor.javafx.editors.AbstractEditor;
import quasalor.javafx.editors.IEditor;

/**
 * A class for displaying multiple panes of distinct information side by side
 * for convenience. Panes may be editable, so this class is also an
 * IEditor; though keep in mind it is a very cheap way to be one.
 * <p>
 * Each column holds one view; {@link #save()} saves every editor pane.
 * <p>
 * Usage:
 * <pre><code>
 *     Map&lt;String,IView&lt;?&gt;&gt; data = new LinkedHashMap&lt;&gt;();
 *     data.put("TitleForTab1", firstView);
 *     data.put("TitleForTab2", secondView);
 *     viewer.setData(data);
</code></pre>
 */
public class MultipleViewer extends AbstractEditor<Map<String,IView<?>>> implements WideView {

	private final TableView<Map<String,IView<?>>> table = new TableView<>();
	private final Callback<TableColumn<Map<String,IView<?>>,IView<?>>,TableCell<Map<String,IView<?>>,IView<?>>> cellFactory;
	private final Callback<TableColumn.CellDataFeatures<Map<String,IView<?>>,IView<?>>,ObservableValue<IView<?>>> valueFactory;

	public MultipleViewer() {
		table.getStyleClass().addAll("multipleview", "table-view");
		table.setPlaceholder(new Label("Waiting for Content ...."));
		table.setTableMenuButtonVisible(true);
		valueFactory = this::getTableValue;
		cellFactory = this::getTableCell;
	}

	private TableCell<Map<String,IView<?>>,IView<?>> getTableCell(TableColumn<Map<String, IView<?>>, IView<?>> column) {
		return new TableCell<Map<String, IView<?>>, IView<?>>() {
			{
				// Cells take the table's height less 30 pixels so the single row fills the view.
				prefHeightProperty().bind(table.heightProperty().subtract(30));
				setStyle("-fx-cell-hover-color: lightgrey; -fx-background-color: lightgrey; -fx-padding: 0;");
				setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
			}


            @Override
            public void updateItem(IView<?> item, boolean empty) {
            	if (!empty) {
	                setGraphic(item.getView());
            	} else {
	                setGraphic(null);
            	}
                super.updateItem(item, empty);
            }
		};
	}

	private ObservableValue<IView<?>> getTableValue(TableColumn.CellDataFeatures<Map<String, IView<?>>, IView<?>> cellData) {
		// The column title is the map key, so title and key must stay identical.
		String colKey = cellData.getTableColumn().getText();
		IView<?> view = cellData.getValue().get(colKey);
		return new SimpleObjectProperty<>(view);
	}

	@Override
	public String getTitle() {
		return "Multiple Selection View";
	}

	@Override
	public Node getView() {
		return table;
	}

	@Override
	public boolean isWideNeeded() {
		return true;
	}

	@Override
	public void setData(Map<String,IView<?>> data) {
		table.getItems().clear();
		table.getColumns().clear();

		for (String colTitle : data.keySet()) {
			TableColumn<Map<String,IView<?>>,IView<?>> col = new TableColumn<>(colTitle);
			col. setCellValueFactory(valueFactory);
			col.setCellFactory(cellFactory);
			col.setSortable(false);
			col.setPrefWidth(660);
			table.getColumns().add(col);
		}
		table.getItems().add(data);
		WideView.hideSidebar();
		// Resetting the cache makes the next save recompute it through isDirty.
		dirty = null;
	}

	/** Removes and disposes every column whose view has nothing to save. */
	@Override
	public boolean isDirty() {
		if (table.getItems().isEmpty()) {
			return false;
		}
		Iterator<TableColumn<Map<String,IView<?>>,?>> colIt = table.getColumns().iterator();
		while (colIt.hasNext()) {
			// Row 0 is the only row, so this is the column's view.
			IView<?> view = (IView<?>)colIt.next().getCellData(0);
			if (view != null) {
				if (!(view instanceof IEditor)  ||  !((IEditor<?>)view).isDirty()) {
					colIt.remove();
					try {
						view.dispose();
					} catch (Exception e) {
						// Do nothing here..
					}
				}
			}
		}
		// For example, three columns where only one holds a dirty editor leave that one column and
		// return true.
		dirty = !table.getColumns().isEmpty();
		return dirty;
	}

	@Override
	public  EditorSaveResult save() {
		if (!isEditable()) {
			return EditorSaveResult.NOT_SAVED;
		}
		// A cached value skips the pruning pass; when none is cached, isDirty fills it, and false
		// ends here.
		if (dirty == null  &&  !isDirty()) {
			return EditorSaveResult.NOT_SAVED;
		}
		if (dirty) {
			boolean saved = false;
			boolean error = false;
			Iterator<TableColumn<Map<String,IView<?>>,?>> colIt = table.getColumns().iterator();
			while (colIt.hasNext()) {
				IView<?> view = (IView<?>)colIt.next().getCellData(0);
				if (view instanceof IEditor) {
					IEditor<?> editor = (IEditor<?>)view;
					switch (editor.save()) {
					// SAVED and SAVING_ON_THREAD fall through to NOT_SAVED, so each of the three
					// removes and disposes its column; only ERROR keeps its column for another
					// attempt.
					case SAVED:
					case SAVING_ON_THREAD:
						saved = true;
					case NOT_SAVED:
						colIt.remove();
						try {
							view.dispose();
						} catch (Exception e) {
							// Do nothing here..
						}
						break;
					case ERROR:
						 error = true;
					}
				}
			}
			// Error wins over success: with results SAVED, ERROR, NOT_SAVED, the first and third
			// columns go, the second stays and ERROR is returned.
			if (error) {
				return EditorSaveResult.ERROR;
			}
			if (saved) {
				return EditorSaveResult.SAVED;
			}
		}
		return EditorSaveResult.NOT_SAVED;
	}

	@Override
	protected void doDispose() {
		table.getItems().clear();
		// Selection is cleared before the model is removed, and the model may already be null from
		// an earlier dispose.
		TableView.TableViewSelectionModel<?> sm = table.getSelectionModel();
		if (sm != null) {
			sm.clearSelection();
			table.setSelectionModel(null);
		}
		table.getColumns().clear();
	}

}
