package quasalor.javafx;

import java.util.Objects;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import quasalor.admedfx.tables.CayenneInterface;

/**
 * CayenneListCellFactory shows an attribute of a Cayenne Data Object in a
 * ListCell, without the need to subclass the ListCell. The attribute may use
 * dot notation to reach nested Cayenne Data Objects, as in
 * CayenneCellValueFactory.
 */
public class CayenneListCellFactory<T extends CayenneInterface> implements Callback<ListView<T>, ListCell<T>> {

	private final String key;

	public CayenneListCellFactory(String cayenneDataObjectAttributePath) {
		this.key = Objects.requireNonNull(cayenneDataObjectAttributePath);
	}

	@Override
	public ListCell<T> call(ListView<T> param) {
		return new ListCell<T>() {
			@Override
			public void updateItem(T item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
				} else {
					// It is the caller's responsibility to make sure the .toString method
					// returns something sensible.
					Object value = item.readNestedProperty(key);
					setText(value == null ? null : value.toString());
				}
			}
		};
	}
}
