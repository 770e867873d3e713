/*
 * Wraps a string as a rich-text segment: createNode renders it as one TextExt, and length, charAt
 * and navigation text all read that string. subSequence and join return new segments for edits,
 * and join merges only with another TextSegment.
 */
package quasalor.richtext;

import java.util.Optional;

import javafx.scene.Node;

import org.fxmisc.richtext.TextExt;

/**
 * Segment of plain text
 */
public class TextSegment extends AbstractSegment<String> {

    public TextSegment(String text) {
        super(text);
    }

    @Override
    public Node createNode(String style) {
        TextExt item = new TextExt(getData());

        // A null or blank style adds no style class, so the node keeps only TextExt's defaults.
        if( style != null && !style.isBlank() ) {
            item.getStyleClass().add(style);
        }
        return item;
    }

    @Override
    public char charAt(int index) {
        return getData().charAt(index);
    }

    @Override
    public String getNavigationText() {
        return getData();
    }

    @Override
    public int length() {
        return getData().length();
    }

    @Override
    public Optional<AbstractSegment<?>> subSequence(int start, int end) {
        // Clamped, so a range running past either end gives the part that exists.
        start = Math.max(0, Math.min(start, length()));
        end = Math.min(length(), end);
        // The full range returns this same instance instead of a copy.
        if (start == 0 && end == length()) {
            return Optional.of(this);
        }
        // Math.max keeps an inverted range empty: for "hello", subSequence(3, 1) clamps end to 1
        // and yields substring(3, 3), which is "".
        return Optional.of(new TextSegment(getData().substring(start, Math.max(start, end))));
    }

    @Override
    public Optional<AbstractSegment<?>> join(AbstractSegment<?> next) {
        // Only neighbouring text merges, so field labels stay single objects.
        if (next instanceof TextSegment) {
            return Optional.of(new TextSegment(getData() + next.getData()));
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return getData();
    }
}
