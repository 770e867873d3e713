package quasalor.javafx;

import javafx.beans.binding.Bindings;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

/**
 * PropertyListCellFactory is a wrapper around a ListCell that 
 * allows a String property to be used for display without the 
 * need to subclass the ListCell. The text of each cell is bound
 * by property name to its item.
 */
public class PropertyListCellFactory<T> implements Callback<ListView<T>, ListCell<T>> {
	
	private final String txtPropName;
	
	public PropertyListCellFactory(String textPropertyName) {
		txtPropName = textPropertyName;
	}
	
	@Override
	public ListCell<T> call(ListView<T> param) {
		return new ListCell<T>() {		
			@Override
			public void updateItem(T item, boolean empty) {	
				// Unbind first, because setting a bound text property throws, and cells are reused
				// for other items.
				if(textProperty().isBound()) textProperty().unbind();
				super.updateItem(item, empty);
				if(!empty) {	
					// The binding follows the item property, so later changes to the item's text
					// show without another updateItem.
					textProperty().bind(Bindings.selectString(itemProperty(), txtPropName));
				} else {
					setText(null);
				}
			}
		};
	}
}
