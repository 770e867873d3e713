/*
 * Lexicon word rows keyed by the word itself, soft-deleted with status D and reactivated with A.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._LexiconDbWord;

import org.apache.cayenne.Cayenne;

public class LexiconDbWord extends _LexiconDbWord
{
	public boolean isActive()
	{
		String status = getStatus();
		// An empty status throws StringIndexOutOfBoundsException; null counts as active.
		if (status != null && status.charAt(0) == 'D')
			return false;
		return true;
	}

	public static void addWord(String word)
	{
		LexiconDbWord newWord = Cayenne.objectForPK(VisionsMap.getContext(), LexiconDbWord.class, word);
		if (newWord == null)
			newWord = VisionsMap.getContext().newObject(LexiconDbWord.class);
		else
			newWord.setStatus("A");
		newWord.setWord(word);
		newWord.save();
	}
	public static void removeWord(String word)
	{
		LexiconDbWord removeWord = Cayenne.objectForPK(VisionsMap.getContext(), LexiconDbWord.class, word);
		if (removeWord == null)
		{
			// An unknown word is still stored, marked D.
			removeWord = VisionsMap.getContext().newObject(LexiconDbWord.class);
			removeWord.setWord(word.toString());
		}
		removeWord.setStatus("D");
		removeWord.save();
	}

	public void save()
	{
		try
		{
			getObjectContext().commitChanges();
		}
		catch (Exception NO_NEW_WORDS)
		{
			// Rollback drops every uncommitted change in the shared context before the failure is
			// rethrown.
			getObjectContext().rollbackChanges();
			throw NO_NEW_WORDS;
		}
	}
}
