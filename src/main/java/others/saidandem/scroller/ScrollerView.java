/*
 * A JavaFX control that holds the settings and entries for a scroller and its popup menu, and has
 * no drawing or input code of its own. Its four properties are created only when first asked for,
 * with defaults of menu direction DOWN, menu shown, spacing 10 and popup item count 10. Entries
 * are kept in an observable map of nodes to strings that keeps insertion order. The constructor
 * sets the style class and the minimum height.
 */
package others.saidandem.scroller;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.geometry.VerticalDirection;
import javafx.scene.Node;
import javafx.scene.control.Control;

public class ScrollerView<T extends Node> extends Control {
	
	private final String DEFAULT_STYLE_CLASS = "button-scroller";
	
	private final Double DEFAULT_MIN_HEIGHT = 30.0;

	private ObjectProperty<VerticalDirection> menuDirection;

	private SimpleBooleanProperty showMenu;

	private SimpleDoubleProperty spacing;
	
	/**
	 * The LinkedHashMap keeps entries in the order they were first added, and the observable
	 * wrapper tells listeners of every change.
	 */
	private ObservableMap<T, String> items = FXCollections.observableMap(new LinkedHashMap<>());
	
	private SimpleIntegerProperty defaultMenuItemsCount;
	
    public ScrollerView() {
		this(null);
	}
    
    public ScrollerView(Map<T, String> itemMap){
    	// A null or empty map leaves the entry map empty.
    	if(itemMap != null && !itemMap.isEmpty()){
    		setItems(itemMap);
    	}
    	
    	// setAll replaces the whole style class list, so only "button-scroller" is left on the
    	// control.
    	getStyleClass().setAll(DEFAULT_STYLE_CLASS);
    	setMinHeight(DEFAULT_MIN_HEIGHT);
    }

	// Loads the stylesheet named after the concrete class, e.g. ScrollerView.css
	@Override
    public String getUserAgentStylesheet() {
        return getClass().getResource(getClass().getSimpleName() + ".css").toExternalForm();
    }
     
    public final ObjectProperty<VerticalDirection> menuDirectionProperty() {
        if (menuDirection == null) {
        	// The property names this control as its bean and "menuDirection" as its name, and
        	// starts at DOWN.
        	menuDirection = new SimpleObjectProperty<VerticalDirection>(
                    ScrollerView.this, "menuDirection", VerticalDirection.DOWN);
        }
        return menuDirection;
    }

    public final void setMenuDirection(VerticalDirection paramMenuDirection) {
    	// A null argument fails on the equals call with a NullPointerException.
    	if(paramMenuDirection.equals(VerticalDirection.UP) || paramMenuDirection.equals(VerticalDirection.DOWN))
    		menuDirectionProperty().setValue(paramMenuDirection);
    	else 
    		throw new UnsupportedOperationException();
    		
    }
    
    public final VerticalDirection getMenuDirection() {
        // If the property has not been created yet, this returns DOWN, its initial value, without
        // creating it.
        return menuDirection == null ? VerticalDirection.DOWN : menuDirection.getValue();
    }
    
    public final SimpleBooleanProperty showMenuProperty() {
        if (showMenu == null) {
        	// Starts as true. Unlike menuDirection, this property has no bean or name.
        	showMenu = new SimpleBooleanProperty(true);
        }
        return showMenu;
    }

    public final void setShowMenu(Boolean paramShowMenu) {
    	showMenuProperty().setValue(paramShowMenu);
    }
    
    public final Boolean getShowMenu() {
        return showMenuProperty().getValue();
    }
    
    public final SimpleDoubleProperty spacingProperty() {
    	if(spacing == null) {
    		spacing = new SimpleDoubleProperty(10.d);
    	}
    	return spacing;
    }
    
    public final void setSpacing(Double paramSpacing) {
    	spacingProperty().setValue(paramSpacing);
    }
    
    public final Double getSpacing() {
    	return spacingProperty().getValue();
    }
    
    public final SimpleIntegerProperty defaultPopupMenuItemsCountProperty(){
    	if(defaultMenuItemsCount== null) {
    		defaultMenuItemsCount = new SimpleIntegerProperty(10);
    	}
    	return defaultMenuItemsCount;
    }
    
    public final void setDefaultPopupMenuItemsCount(Integer paramCount) {
    	// Rejects null and any value below 1. For example, 0 throws and 1 is stored.
    	if(paramCount == null || paramCount < 1)
    		throw new UnsupportedOperationException("Menu Items Count cannot be null or less than 1.");
    		
    	defaultPopupMenuItemsCountProperty().setValue(paramCount);
    }
    
    public final Integer getDefaultPopupMenuItemsCount(){
    	return defaultPopupMenuItemsCountProperty().getValue();
    }
    
    public final void setItems(Map<T, String> items){
    	// A null or empty map clears all entries. Otherwise the entries are merged in: keys
    	// already present keep their place and get the new text, new keys are added at the end,
    	// and keys not in the argument stay.
    	if(items == null || items.size() <= 0){
    		this.items.clear();
    	}else {
    		this.items.putAll(items);
    	}
    }
    
    /**
     * Returns the live map, so changes made through it reach this control and its listeners.
     */
    public final ObservableMap<T, String> getItems(){
    	return this.items;
    }
}
