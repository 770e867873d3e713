package quasalor.richtext;

import java.util.Optional;

import javafx.scene.Node;

/**
 * Base of the segments held by a StyledSegmentTextArea. A segment carries its data
 * and makes the node that shows it. By default a segment is one object in the text:
 * it takes a single position, reads as the object replacement character and
 * cannot be split or joined. TextSegment overrides this for plain text.
 */
public abstract class AbstractSegment<T> {

    /**
     * The character that stands for an object segment in the navigation text, as
     * TextFlow counts every non-Text node as one character.
     */
    public static final char OBJECT_REPLACEMENT = '\ufffc';

    private final T data;

    public AbstractSegment(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public abstract Node createNode(String style);

    public char charAt(int index) {
        return OBJECT_REPLACEMENT;
    }

    public String getNavigationText() {
        return String.valueOf(OBJECT_REPLACEMENT);
    }

    public int length() {
        return 1;
    }

    /**
     * An object segment is either wholly inside the range or not at all.
     */
    public Optional<AbstractSegment<?>> subSequence(int start, int end) {
        if (start <= 0 && end >= length()) {
            return Optional.of(this);
        }
        return Optional.empty();
    }

    /**
     * An empty result keeps the two segments separate.
     */
    public Optional<AbstractSegment<?>> join(AbstractSegment<?> next) {
        return Optional.empty();
    }

    @Override
    public String toString() {
        return String.valueOf(data);
    }
}
