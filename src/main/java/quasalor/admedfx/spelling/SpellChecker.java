package quasalor.admedfx.spelling;

import java.io.Reader;

import javafx.scene.input.MouseEvent;

/**
 * General SpellChecker. 
 * Note that the symbols " ', " can be used within a word to indicate an abbreviation or contraction 
 * and a dash symbol can be used to link words into a composite, as such these are permitted in a valid word
 * 
 */
public interface SpellChecker<T> {
    /**
     * Callers get a working checker from the implementing class, such as
     * StyledTextAreaSpellChecker.getInstance().
     */
    public static SpellChecker<?> getInstance() {
        return null;
    }

    /**
     * Add a custom dictionary to the Checker
     */
    public void addDictionary(Reader wordList);
    
    /**
     * Configure the control for spell checking so that text changes trigger a check
     * and a valid Mouse Click event triggers the word suggestions
     */
    public void configureControl(T target);
    
    /**
     * Request a spell check on the text in the control
     */
    public void checkTextIn(T target);
    
    /** Listener for Mouse click event which triggers generating a Spelling Suggestions Popup */
    public void showWordSuggestions(MouseEvent ME);
    
}
