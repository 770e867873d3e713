package quasalor.admedfx.spelling;

import com.swabunga.spell.event.DefaultWordFinder;
import com.swabunga.spell.event.Word;
import com.swabunga.spell.event.WordFinder;

import java.util.Collection;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.IndexRange;
import javafx.scene.input.MouseEvent;

import quasalor.admedfx.tables.LexiconDbWord;
import quasalor.javafx.DragableTitledPanePopup;
import quasalor.javafx.FxmlBase;

import org.fxmisc.richtext.StyleClassedTextArea;

/**
 * Singleton to turns on the General spelling checker for StyleClassedTextArea's
 * to use as a singleton call: StyledTextAreaSpellChecker.getInstance().configureControl(control) for each control you want to spell check
 * Adds a style class to each misspelt words to show they are in error and shows a popup on the control to choose alternative spelling
 * Note that the symbols " ', " can be used within a word to indicate an abbreviation or contraction 
 * and a dash symbol can be used to link words into a composite (these are permitted in a valid word)
 * 
 */
public class StyledTextAreaSpellChecker extends SpellCheckerAbstract<StyleClassedTextArea> {

    // static singleton instance
    private static final StyledTextAreaSpellChecker instance = new StyledTextAreaSpellChecker();
    
    /**
     * showWordSuggestions looks for this class to decide whether a word was marked.
     */
    private final String SPELL_ERROR = "spell-error";
    
    private DragableTitledPanePopup spellingPopup;
    private SpellingSuggestionView wordSelector;

    /**
     * Built only once, as the static instance, so dictionary loading and the checker thread start
     * when this class initialises.
     */
    private StyledTextAreaSpellChecker() { super(); }
    
    public static StyledTextAreaSpellChecker getInstance() { return instance; }
        
    /**
     * Waits on its own thread until the folder dictionaries have loaded. Lexicon entries then take
     * effect over those files, so inactive words are removed even if a file lists them.
     */
    public void addDictionary(List<LexiconDbWord> lexicon) {
        // add active words to the dictionary and remove inactive ones
        Thread initThread = new Thread(()->{
            initializing.acquireUninterruptibly();
            for(LexiconDbWord word : lexicon) {
                if(word.isActive()) {
                    dictionary.addWord(word.getWord());
                } else {
                    dictionary.removeWord(word.getWord());
                }     
            }
            initializing.release();
        });
        initThread.start();
    }
    
    @Override
    public void configureControl(StyleClassedTextArea area) {
        // configure spell checking
        area.textProperty().addListener((observable, oldText, newText) -> 
                getInstance().checkTextIn(area) 
        );
        // Replaces any onMouseClicked handler already set on the control.
        area.setOnMouseClicked(getInstance()::showWordSuggestions);  
        
    }
    
    /**
     * Spell check the text in the StyledTextArea
     */
    @Override
    protected void spellCheck(StyleClassedTextArea area) {
        // Runs on the checker thread, so all styling is queued with Platform.runLater.
        if(area.getLength() == 0) return;
        // Queued before any error styling below, so old styles are cleared first.
        Platform.runLater(() -> 
            area.clearStyle(0, area.getLength())
        );
        WordFinder finder = new DefaultWordFinder(area.getText());
        while(finder.hasNext()) {
            Word word = finder.next();
            char firstChar = word.getText().charAt(0);
            if(Character.isDigit(firstChar)){
                continue;
            } 
            // A capitalised word is checked only when it starts a sentence and is not all
            // capitals. Other capitalised words and acronyms are skipped.
            if(Character.isUpperCase(firstChar)){
                if(!finder.startsSentence()
                |   word.getText().chars().allMatch(Character::isUpperCase)) {
                    continue;
                }
            }
            if(!dictionary.isCorrect(word.getText())) {
                // mark the misspelt word as an Error Style Class
                final int start = word.getStart(), end = word.getEnd();
                Platform.runLater(() -> 
                    area.setStyleClass(Math.min(start, area.getLength()), 
                                       Math.min(end, area.getLength()), 
                                       SPELL_ERROR)
                );
            }
        }
    }
    
    /**
     * Listener for Mouse click event which triggers generating a popup with the spelling alternatives for the selected word
     * When you double click on the word and it is marked as an error then it creates/fills a popup with the Spelling Suggestions
     * Check the word style to see if it is a spell check error
     * If it isn't then do nothing, otherwise brings up a Spelling Helper Popup
     */
    @Override
    public void showWordSuggestions(MouseEvent ME) {
        // Reacts only to double or further clicks, and only on editable areas.
        if(ME.getClickCount() > 1) {
            StyleClassedTextArea area = (StyleClassedTextArea)ME.getSource();
            if(!area.isEditable()) return;
            IndexRange range = area.getSelection();
            int start = range.getStart(), end = range.getEnd();
            area.selectRange(start, end);
            Collection<String> style = area.getStyleAtPosition(start+1);
            if(style.contains(SPELL_ERROR) 
            || area.getStyleAtPosition(end).contains(SPELL_ERROR)) {
                String badWord = area.getSelectedText();                
                // Example: in "well-knwon", "well" is correct, so start moves 4 + 1 for the hyphen
                // and only "knwon" is selected.
                String[] compoundWord = badWord.split("-");
                if(compoundWord.length > 1) {
                    // check for hyphenated word having spelling error in subpart
                    for(String wordPart: compoundWord) {
                        if(!dictionary.isCorrect(wordPart)) {
                            // select only the misspelt part
                            end = start + wordPart.length();
                            area.selectRange(start, end);
                            badWord = wordPart;
                            break;
                        }
                        start += wordPart.length()+1;
                    }
                }
                List<com.swabunga.spell.engine.Word> suggestions = dictionary.getSuggestions(badWord, -1);
                // The popup and suggestion view are created on first use and reused afterwards.
                if(spellingPopup == null) {
                    wordSelector = FxmlBase.loadController(SpellingSuggestionView.class);
                    wordSelector.addChangeListener(this::replaceWord);
                    wordSelector.addUpdateListener(this::addNewWord);
                    wordSelector.addUpdateListener(this::removeWord);
                    spellingPopup = new DragableTitledPanePopup("Spelling Suggestions", wordSelector.getView());
                } 
                wordSelector.setData(badWord, suggestions, area);
                spellingPopup.show(area.getScene().getWindow());                
            }
        }
    }
    
    @Override
    protected void replaceWord(ObservableValue<? extends String> ob, String oldWord, String newWord) {
        // Keeps a capitalised word capitalised. A replacement with no characters would fail here.
        if(Character.isUpperCase(oldWord.trim().charAt(0))) {
            char[] letters = newWord.toCharArray();
            letters[0] = Character.toUpperCase(letters[0]);
            newWord = new String(letters);
        }
        // Expects a ReadOnlyProperty whose bean is the text area. It replaces the selection made
        // in showWordSuggestions.
        ReadOnlyProperty<String> prop = (ReadOnlyProperty<String>) ob;
        ((StyleClassedTextArea)prop.getBean()).replaceSelection(newWord);
        spellingPopup.hide();
    }
    
}
