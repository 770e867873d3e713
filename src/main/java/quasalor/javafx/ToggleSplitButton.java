/*
 * Provides a split menu button that acts as a toggle: choosing a drop-down item makes it the
 * button's current item, copying its text and graphic, and selects the button. Selection state is
 * kept in a boolean property whose invalidation updates the CSS selected pseudo-class, the owning
 * ToggleGroup and accessibility. Items get their action handler when they are added to the list,
 * so only items added after construction are wired.
 */
package quasalor.javafx;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.AccessibleAttribute;
import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;

/**
 * ToggleSplitButton behaves like a ToggleButton, but displays a menu of the
 * buttons available in the SplitMenuButton drop down list. 
 *
 */
public class ToggleSplitButton extends SplitMenuButton implements Toggle {
	private final static PseudoClass PSEUDO_CLASS_SELECTED = PseudoClass.getPseudoClass("selected");
	private final ObjectProperty<ToggleGroup> toggleGroupProp = new SimpleObjectProperty<>();
	private final ObjectProperty<MenuItem> selectedItemProp = new SimpleObjectProperty<>();
	
	/**
	 * Deselecting clears the group's selection by passing null to selectToggle, while selecting
	 * makes this button the group's selected toggle.
	 */
	private final BooleanProperty selectedProp = new SimpleBooleanProperty() {
		@Override
		protected void invalidated() {
			boolean selected = get();
			pseudoClassStateChanged(PSEUDO_CLASS_SELECTED, selected);
			if(getToggleGroup() != null) {
				getToggleGroup().selectToggle(selected ? ToggleSplitButton.this : null);
			}
			notifyAccessibleAttributeChanged(AccessibleAttribute.SELECTED);
		}
		public Object getBean() { return ToggleSplitButton.this; };
		public String getName() { return "selected"; }		
	};
	
	public ToggleSplitButton() {
		super();
		getStylesheets().add(getClass().getResource("ToggleSplitButton.css").toExternalForm());
		// Overwrites any action handler the added item already had; removed items keep this
		// handler.
		getItems().addListener((ListChangeListener<MenuItem>)chg -> {
			EventHandler<ActionEvent> action = (event) -> menuAction(event);
			while(chg.next()) {
				if(chg.wasAdded()) {
					chg.getAddedSubList().forEach(MI -> MI.setOnAction(action));
				}
			}
		});
	}
	
	/**
	 * Sets the item before selecting, so listeners on the selected state already see the new text
	 * and graphic.
	 */
	private void menuAction(ActionEvent AE) {
		setSelectedItem((MenuItem)AE.getSource());
		setSelected(true);
	}

	@Override
	public ToggleGroup getToggleGroup() { return toggleGroupProp.get(); }
	@Override
	public void setToggleGroup(ToggleGroup toggleGroup) {  toggleGroupProp.set(toggleGroup);  }
	@Override
	public ObjectProperty<ToggleGroup> toggleGroupProperty() { return toggleGroupProp;  }

	@Override
	public boolean isSelected() { return selectedProp.get(); }
	@Override
	public void setSelected(boolean selected) {  selectedProp.set(selected);  }
	@Override
	public BooleanProperty selectedProperty() { return selectedProp;  }

	/**
	 * Flips the selection on every call, then fires an action event; nothing happens while the
	 * button is disabled.
	 */
	@Override // as per ToggleButton
	public void fire() {
        if (!isDisabled()) {
        	setSelected(!isSelected());
            fireEvent(new ActionEvent());
        }
	}
	
	public MenuItem getSelectedItem() { return selectedItemProp.get(); }
	public void setSelectedItem(MenuItem item) { 
		setText(item.getText()); 
		selectedItemProp.set(item);
		Node graphic = item.getGraphic();
		// A JavaFX Node can have only one parent, so an ImageView graphic is rebuilt around the
		// same Image rather than moved out of the menu item; other graphic types are reused as
		// they are.
		if(graphic != null && graphic instanceof ImageView) {
			graphic = new ImageView(((ImageView)graphic).getImage());
		}
		setGraphic(graphic);
	}
	public ObjectProperty<MenuItem> selectedItemProperty() { return selectedItemProp; }
	
}
