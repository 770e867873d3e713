/*
 * Adapts the segment types to the rich-text library's TextOps: character access, length, slicing
 * and joining are delegated to the segments themselves, and every empty result is one shared empty
 * text segment.
 */
package quasalor.richtext;

import java.util.Optional;

import org.fxmisc.richtext.model.TextOps;

public class MySegmentOps implements TextOps<AbstractSegment<?>, String> {

    private final AbstractSegment<?> EMPTY = new TextSegment("");

    @Override
    public AbstractSegment<?> create(String text) {
        if (text == null || text.isEmpty()) return EMPTY;
        return new TextSegment(text);
    }

    @Override
    public AbstractSegment<?> createEmptySeg() {
        return EMPTY;
    }

    @Override
    public char charAt(AbstractSegment<?> seg, int index) {
        return seg.charAt(index);
    }

    @Override
    public String getText(AbstractSegment<?> seg) {
        return seg.getNavigationText();
    }

    @Override
    public int length(AbstractSegment<?> seg) {
        // A null segment counts as length 0.
        if (seg == null) return 0;
        return seg.length();
    }

    @Override
    public AbstractSegment<?> subSequence(AbstractSegment<?> seg, int start) {
        return subSequence(seg, start, seg.length());
    }

    @Override
    public AbstractSegment<?> subSequence(AbstractSegment<?> seg, int start, int end) {
        // Slices starting at the segment's end or ending at 0 are empty without asking the
        // segment: for a 5-character segment, (5,5) and (0,0) give the shared empty one, as does a
        // segment that returns no slice.
        if( start != seg.length() && end != 0 ) {
            return seg.subSequence(start, end).orElse(EMPTY);
        }
        return EMPTY;
    }

    @Override
    public Optional<AbstractSegment<?>> joinSeg(AbstractSegment<?> currentSeg, AbstractSegment<?> nextSeg) {
        return currentSeg.join(nextSeg);
    }
}
