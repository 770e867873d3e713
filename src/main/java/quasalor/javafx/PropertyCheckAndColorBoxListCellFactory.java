/*
 * Builds check box list cells whose graphic is a row holding the cell's check box, a label and a
 * 16 by 16 colour swatch. Each time a cell is given an item, the label is bound to a named string
 * property and the swatch fill to a named colour property of that item through Bindings.select.
 * The bindings are dropped before the cell is reused for another item.
 */
package quasalor.javafx;

import javafx.beans.binding.Bindings;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class PropertyCheckAndColorBoxListCellFactory<T> extends PropertyCheckBoxListCellFactory<T> {
    /**
     * Name of the item property whose value fills the swatch. It is resolved by Bindings.select
     * whenever a cell gets a non-empty item.
     */
    private final String colorPropName;
        
    public PropertyCheckAndColorBoxListCellFactory(String textPropertyName, String booleanPropertyName, String colorPropertyName) {
        super(textPropertyName, booleanPropertyName);
        colorPropName = colorPropertyName;
    }

    @Override
    public CheckBoxListCell<T> call(ListView<T> listView) {
        return new CheckBoxListCell<T>(booleanCallback) {
            private Label text = new Label();
            private Rectangle color = new Rectangle(16, 16, Color.TRANSPARENT);

            {
                text.setStyle("-fx-font-size: 12px; -fx-font-weight: normal;");
                HBox.setHgrow(text, Priority.ALWAYS);
                text.setMaxWidth(Double.MAX_VALUE);
                // Graphic-only display keeps the cell's own text from appearing next to the row
                // built in updateItem.
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                if (isToggelOnLabelClick())
                    setOnMouseClicked((EventHandler<MouseEvent>) mouseEvent -> {
                        // Child 0 of the row is the check box placed first in updateItem. Calling
                        // fire toggles it just as a direct click would.
                        if (getGraphic() != null)
                            ((CheckBox) ((HBox) getGraphic()).getChildren().get(0)).fire();
                    });
            }

            @Override
            public void updateItem(T item, boolean empty) {
                // Unbinding first stops the label and swatch from following the previous item once
                // the cell is reused.
                if (text.textProperty().isBound()) 
                    text.textProperty().unbind();
                if (color.fillProperty().isBound()) 
                    color.fillProperty().unbind();
                super.updateItem(item, empty);
                if (!empty) {
                    text.textProperty().bind(Bindings.selectString(itemProperty(), txtPropName));
                    color.fillProperty().bind(Bindings.select(itemProperty(), colorPropName));
                    // getGraphic returns the check box that super.updateItem has just installed,
                    // and it is placed first so the click handler can find it at index 0.
                    setGraphic(new HBox(getGraphicTextGap(), getGraphic(), text, color));
                }
            }
        };
    }
}
