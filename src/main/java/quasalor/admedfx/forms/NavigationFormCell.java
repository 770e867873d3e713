/*
 * Renders one navigation list entry: panes as "Panel", other nodes by their id, with a warning
 * icon while the id is empty. Because the id is bound, the text and icon follow it live. Drag
 * entry and exit toggle an insert-indicator style class.
 */
package quasalor.admedfx.forms;

import javafx.beans.binding.When;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;

public class NavigationFormCell extends ListCell<Node> {

	private static final String INSERT_STYLE = "drag-insert-indicator";
	private static final Image IMPORTANT = new Image("/icons/important.png");

	public NavigationFormCell() {
		super();
		setOnDragExited((event) -> {
			getStyleClass().remove(INSERT_STYLE);
		});
		setOnDragEntered((event) -> {
			getStyleClass().add(INSERT_STYLE);
		});
	}

	@Override
	protected void updateItem(Node item, boolean empty) {
		// Cells are reused, and a bound property cannot be set, so both bindings are dropped
		// before anything is set.
		textProperty().unbind();
		graphicProperty().unbind();
		if (empty || item == null) // empty cell
		{
			setGraphic(null);
			setText(null);
		} else {
			if (item instanceof Pane) {
				setText("Panel");
				setGraphic(null);
			} else {
				textProperty().bind(new When(item.idProperty().isNotEmpty()).then(item.idProperty()).otherwise("No Data ID !?"));
				// The icon appears exactly when the text falls back to "No Data ID !?".
				graphicProperty().bind(new When(item.idProperty().isEmpty()).then(new ImageView(IMPORTANT)).otherwise((ImageView) null));
			}
		}
		
		super.updateItem(item, empty);
	}

}
