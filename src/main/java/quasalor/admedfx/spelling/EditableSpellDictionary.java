package quasalor.admedfx.spelling;

import com.swabunga.spell.engine.SpellDictionaryHashMap;

import java.io.IOException;
import java.util.List;

/**
 * Jazzy's in-memory dictionary plus the word removal that jazzy-core 0.5.2 lacks: a word is
 * dropped from the list kept under its phonetic code. A word list is loaded with exact-case
 * duplicates skipped, where jazzy skips "in" once "In" is listed and so marks "in" misspelt.
 */
public class EditableSpellDictionary extends SpellDictionaryHashMap {

    public EditableSpellDictionary() throws IOException {
    }

    @Override
    protected void putWordUnique(String word) {
        if (!getWords(getCode(word)).contains(word)) {
            putWord(word);
        }
    }

    public void removeWord(String word) {
        List<?> words = (List<?>) mainDictionary.get(getCode(word));
        if (words != null) {
            words.removeIf(entry -> word.equals(entry.toString()));
        }
    }
}
