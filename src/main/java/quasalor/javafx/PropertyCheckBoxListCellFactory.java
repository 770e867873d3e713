package quasalor.javafx;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

/**
 * PropertyCheckBoxListCellFactory is a wrapper around a CheckBoxListCell that 
 * allows a String property and a boolean property to be used for display
 * and selection without the need to subclass the ListCell.<br><br>
 * 
 * The text is bound by property name to each item, and the check box state is
 * taken from the item's method named after the boolean property name followed
 * by "Property".
 */
public class PropertyCheckBoxListCellFactory<T> implements Callback<ListView<T>, ListCell<T>> {
	
	/**
	 * Dotted property path looked up on each item by Bindings.selectString, so nested paths such
	 * as "owner.name" also work.
	 */
	protected final String txtPropName;
	protected final Callback<T, ObservableValue<Boolean>>booleanCallback;
	private final BooleanProperty toggelOnLabelClick = new SimpleBooleanProperty(true);
	private Consumer<T> action;
	
	public PropertyCheckBoxListCellFactory(String textPropertyName, String booleanPropertyName, boolean labelClickToggelsCheckBox) {
		this(textPropertyName, booleanPropertyName);
		toggelOnLabelClick.set(labelClickToggelsCheckBox);
	}
	
	public PropertyCheckBoxListCellFactory(String textPropertyName, String booleanPropertyName, Consumer<T> clickAction) {
		this(textPropertyName, booleanPropertyName);
		action = clickAction;
	}
	
	public PropertyCheckBoxListCellFactory(String textPropertyName, String booleanPropertyName) {
		txtPropName = textPropertyName;
		booleanCallback = new Callback<T, ObservableValue<Boolean>>() {
		private Method booleanPropMethod;
			@Override
			public ObservableValue<Boolean> call(T obj) {
				try {				
					// The method is found once, from the first item's class, and reused for every
					// later item, so all items must share that class. On any failure the stack
					// trace is printed and null is returned.
					if(booleanPropMethod == null) booleanPropMethod = obj.getClass().getMethod(booleanPropertyName + "Property");
					return (ObservableValue<Boolean>)booleanPropMethod.invoke(obj);
				} catch (Exception EX) {
					EX.printStackTrace();
				} 
				return null;
			}		
		};
	}
	
	@Override
	public CheckBoxListCell<T> call(ListView<T> param) {
		return new CheckBoxListCell<T>(booleanCallback) {
			{
				// Read once when each cell is built, so changing the flag later affects only cells
				// created afterwards.
				if(isToggelOnLabelClick()) {
					setOnMouseClicked(ME -> {
						// Empty cells have no check box graphic, so clicks on them are ignored.
						if(getGraphic() != null) {
							((CheckBox)getGraphic()).fire();
						}
					});
				}
				if(action != null) {
					// A filter runs before the cell's own handlers, and runLater defers the action
					// until the current click, including any label toggle, has been handled.
					addEventFilter(MouseEvent.MOUSE_CLICKED, event -> Platform.runLater(()-> action.accept(getItem())));
				}
			}
			
			@Override
			public void updateItem(T item, boolean empty) {	
				// Unbind first, because setting a bound text property throws, and both the
				// superclass and setText(null) set it when the cell is reused.
				if(textProperty().isBound()) textProperty().unbind();
				super.updateItem(item, empty);
				if(!empty) {	
					textProperty().bind(Bindings.selectString(itemProperty(), txtPropName));
				} else {
					setText(null);
				}
			}
		};
	}
	
	public BooleanProperty toggelOnLabelClickProperty() {
		return toggelOnLabelClick;
	}
	public void setToggelOnLabelClick(boolean value) {
		toggelOnLabelClick.set(value);
	}
	public boolean isToggelOnLabelClick() {
		return toggelOnLabelClick.get();
	}
}
