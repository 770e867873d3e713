package quasalor.javafx.viewers;

import java.util.Objects;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Pane;

/**
 * A very simple interface that provides the methods expected of a class to be
 * embedded in some other Controls.
 *
 * @param <T> Generic data type expected.
 *
 */
public interface IView<T> {

	/** Set the source data object to display or edit. */
	public void setData(T data);

	public String getTitle();

	public Node getView();

	public void dispose() throws Exception;

	/** Searches the given nodes, or this view's node if none are given, for the node with the given id. */
	public default Node lookup(String id, Node...nodes) {
		// With no nodes given the search starts at getView() and throws NullPointerException if
		// nothing matches.
		if (nodes.length == 0) {
			return Objects.requireNonNull(lookup(id, getView()),
					"Node with ID '"+id+"' not found !?");

		} else {
			for (Node n : nodes) {
				// Panes and TabPanes are searched through their children or tab contents; their
				// own id is never matched.
				if (n instanceof Pane) {
					n = lookup(id, ((Pane)n).getChildren().toArray(new Node[0]));
				} else if (n instanceof TabPane) {
					n = lookup(id, ((TabPane)n).getTabs().stream()
						.map(Tab::getContent).collect(Collectors.toList()).toArray(new Node[0]));
				} else if (!id.equals(n.getId())) {
					n = null;
				}
				// The first match in depth-first order is returned.
				if (n != null) {
					return n;
				}
			}
		}
		// Null only for an explicit node list with no match.
		return null;
	}

}
