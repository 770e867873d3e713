package quasalor.javafx;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.TableRow;

import quasalor.admedfx.tables.TableRowStyleInterface;

/**
 * TableRowStyler listens to changes in the rowStyleProperty class implementd by
 * the TableRowStyleInterface.  This can be used to change the style name of the row.
 * Each change will remove the style it had, and add the new style passed from
 * the TableRowStyleInterface's rowStyleProperty. 
 *
 */
public class TableRowStyler<T extends TableRowStyleInterface> extends TableRow<T> {
	
	private final StringProperty localCssStyleProp = new SimpleStringProperty();
	/**
	 * The old class is removed before the new one is added, so a row carries at most one class
	 * from this listener.
	 */
	private final ChangeListener<String> cssChange = (ob, oldValue, newValue) -> {
		getStyleClass().remove(oldValue);
		if (newValue != null) {
			getStyleClass().add(newValue);
		}
	};

	public TableRowStyler() {
        localCssStyleProp.addListener(cssChange);
	}
    
    @Override
    public void updateItem(T item, boolean empty) {
    	// Rows are reused, so the previous item must stop driving this row's style.
    	localCssStyleProp.unbind();
        if (item != null && !empty) {
        	// Binding takes the item's value at once, which fires the listener and swaps the style
        	// class.
        	localCssStyleProp.bind(item.rowStyleProperty());
        } else {
        	// Setting null removes the last item's style class from an empty row.
        	localCssStyleProp.set(null);
        }
        super.updateItem(item, empty);
    }
}
