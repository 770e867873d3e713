package quasalor.admedfx.spelling;

import javafx.beans.value.ChangeListener;
import javafx.scene.input.KeyEvent;

import org.fxmisc.richtext.StyleClassedTextArea;

/**
 * SpellCheck wrapper to turn on the General spelling checker for a StyleClassedTextArea
 * Only required if using a Spell checked RichTextArea control instead of TextArea or TextField
*/
public class SpellCheckedStyledTextArea extends StyleClassedTextArea {
    
    /**
     * Zero or less means no length limit.
     */
    private int maxLen = 0;
    
    public SpellCheckedStyledTextArea() {
        super(/*useInitialStyleForInsertion*/ false);
        StyledTextAreaSpellChecker.getInstance().configureControl(this);
        // Consumed so that only "'n" is inserted in place of the typed character with code point
        // 324.
        addEventFilter(KeyEvent.KEY_TYPED, KE->{ 
            if (KE.getCharacter().codePointAt(0) == 324) {
                insertText(getCaretPosition(), "'n");
                KE.consume();
            }
        });
   }

    /**
     * Goes through replaceText, so the length limit applies here too.
     */
    public void setText(String text) { replaceText(0, getLength(), text); }
    
    public void addTextChangeListener(ChangeListener<String> listener) {
        textProperty().addListener(listener);
    }
    
    public void removeTextChangeListener(ChangeListener<String> listener) {
        textProperty().removeListener(listener);
    }
    
    public void clearUndoHistory() { getUndoManager().forgetHistory(); }

    public void setMaxLength(int numOfChars) { maxLen = numOfChars; }

    @Override
    public void replaceText(int start, int end, String text) {
        super.replaceText(start, end, checkText(text, end - start));
    }

    /**
     * Example: with maxLen 10 and 8 characters left after the replaced range, "abcd" is cut to
     * "ab". Single characters are refused outright once the limit is reached.
     */
    protected String checkText(String text, int replaceLen) {
        if(maxLen < 1) return text;
        final int length = getLength() - replaceLen;
        if(text.length() > 1) { // multi char case: truncate to fit the max length
            if((length + text.length()) > maxLen) {
                text = text.substring(0, Math.max(0, maxLen - length));                
            }
        } else if(length >= maxLen) {
            return "";
        }
        return text;
    }
}
