package quasalor.richtext;

import org.fxmisc.richtext.GenericStyledArea;

/**
 * Rich text area whose content is a mix of plain text and other segments, such as
 * the field labels of a report template. Text and paragraph styles are style class
 * names; the empty string means no style.
 */
public class StyledSegmentTextArea extends GenericStyledArea<String, AbstractSegment<?>, String> {

    public StyledSegmentTextArea() {
        super("", (flow, paragraphStyle) -> { }, "", new MySegmentOps(),
                seg -> seg.getSegment().createNode(seg.getStyle()));
    }

    /**
     * Inserts the segment at pos with the initial text style.
     */
    public void insert(int pos, AbstractSegment<?> seg) {
        insert(pos, seg, getInitialTextStyle());
    }

    /**
     * Appends the segment at the end with the initial text style.
     */
    public void append(AbstractSegment<?> seg) {
        append(seg, getInitialTextStyle());
    }
}
