package quasalor.richtext;

import javafx.scene.Node;
import javafx.scene.control.Label;

import quasalor.admedfx.forms.fields.FieldData;

/**
 * Segment that shows a report field as a Label. The label's user data is the
 * FieldData, so an editor can change the field through the clicked label.
 */
public class LabelSegment extends AbstractSegment<FieldData> {

    public LabelSegment(FieldData data) {
        super(data);
    }

    @Override
    public Node createNode(String style) {
        Label item = new Label(getData().toString());
        item.setUserData(getData());

        if( style != null && !style.isBlank() ) {
            item.getStyleClass().add(style);
        }
        return item;
    }
}
