package quasalor.richtext;

import javafx.scene.Node;
import javafx.scene.control.Label;

/**
 * Segment that can be indented to form a tree layout
 */
public class IndentSegment extends AbstractSegment<String> {

    public IndentSegment(String indentStr) {
        super(indentStr);
    }

    @Override
    public Node createNode(String style) {
        Label item = new Label(getData());

        if( style != null && !style.isBlank() ) {
            item.getStyleClass().add(style);
        }
        return item;
    }

    @Override
    public char charAt(int index) {
        // Every position in an indent reads as a form feed, so it is never taken for ordinary
        // text.
        return '\f'; //Indents are replaced by <FF>
    }

    @Override
    public String getNavigationText() {
        // Indents add no characters to navigation text.
        return "";
    }

    @Override
    public String toString() {
        return "";
    }
}
