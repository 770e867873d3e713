package quasalor.admedfx.spelling;

import com.swabunga.spell.engine.SpellDictionaryHashMap;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Semaphore;

import javafx.beans.value.ObservableValue;

import quasalor.admedfx.tables.LexiconDbWord;
import quasalor.javafx.editors.NotifyType;

/**
 * Abstract class for core Spelling checker functionality
 * does the actual spell checking as checkTextIn is request (only re-spells on changed Text within activation window)
 * Controlled by a ConcurrentSkipListSet pool of checking input items and a Thread activation Timer, 
 * so your control just needs to activate it on text change 
 * 
 */
public abstract class SpellCheckerAbstract<T> extends Thread implements SpellChecker<T> {
    
    /**
     * Shared by all instances and replaced by each constructor.
     */
    protected static EditableSpellDictionary dictionary;
    
    /**
     * Held while the dictionary folder loads and released by the loader thread. Bulk dictionary
     * updates acquire it so they run after that load.
     */
    protected static final Semaphore initializing = new Semaphore(1);

    // Semaphore is used to activate/deactivate thread
    private final Semaphore runThread = new Semaphore(1);

    /**
     * A control queued again before it is checked is held only once.
     */
    private final ConcurrentSkipListSet<T> updated = new ConcurrentSkipListSet<>((a,b)->a.hashCode()-b.hashCode());
    
    protected SpellCheckerAbstract(){
        initializing.tryAcquire();
        try {
            dictionary = new EditableSpellDictionary();
        } catch (IOException ex) {}
        Thread initThread = new Thread(()->{
                // load every dictionary file found in the dictionaries folder
                File folder = new File("lib/dictionaries/");
                if(folder.exists()) {
                    for(File dictionaryFile : folder.listFiles()) {
                        initDictionary(dictionaryFile);
                    }
                } else {
                    System.err.println(new StringBuilder("SpellCheckerAbstract: ")
                                            .append(folder).append(" doesn't exist !?").toString());
                }
                initializing.release();
        });
        initThread.setName("SpellCheckerAbstract dictionary loader");
        initThread.setPriority(Thread.MIN_PRIORITY);
        initThread.start();
        // Takes the only permit so run() blocks until checkTextIn releases one.
        runThread.tryAcquire(); // don't run if no new keystroke activity
        setName("SpellCheckerAbstract");
        // Daemon, so this thread does not keep the application alive.
        setDaemon(true);
        start();
    }
    
    private void initDictionary(File dictName) {
        try(FileReader fr = new FileReader(dictName, StandardCharsets.UTF_8)) {
            dictionary.addDictionary(fr);
        } catch (IOException EX) {
            System.err.println(new StringBuilder("Exception in ")
                    .append(getClass())
                    .append(".initDictionary() loading: ")
                    .append(dictName).toString());
            System.err.println(EX.getMessage());
        }        
    }
    
    /** Add a custom dictionary to the Checker */
    @Override
    public void addDictionary(Reader wordList) {
        try {
            this.dictionary.addDictionary(wordList);
        } catch(IOException EX) {
            EX.printStackTrace();
        }
    }
    
    /**
     * t1 is when the grace period after the latest request ends.
     */
    private volatile long t0, t1; // used to set a wait time after each keytype to respond to typist delay
    
    @Override
    public void checkTextIn(T target) {
        updated.add(target); // queue up request
        // change the running status
        t0 = System.currentTimeMillis();
        // Each request moves the deadline to 500 ms after itself, so steady typing keeps
        // postponing the check.
        t1 = t0 + 500L; // n milliseconds grace period
        runThread.release();
    }
    
    /**
     * Adds new words into general lexicon. 
     * Only do this where ADD is requested and the word is not already in the dictionary
     */
    protected void addNewWord(Object wordStr, NotifyType type) { 
        if(type == NotifyType.ADD) {
            String newWord = wordStr.toString();
            // Words the dictionary already accepts are not stored in the lexicon again.
            if(!dictionary.isCorrect(newWord)) {
                LexiconDbWord.addWord(newWord);
                dictionary.addWord(newWord);
            }
        }
    }
    
    
    protected void removeWord(Object wordStr, NotifyType type) { 
        if(type == NotifyType.REMOVE) {
            String removeWord = wordStr.toString();
            LexiconDbWord.removeWord(removeWord);
            dictionary.removeWord(removeWord);
        }
    }
    
    /**
     * Waits for a request, then sleeps until 500 ms pass with no further request. A release during
     * that wait is picked up by tryAcquire and the loop continues. Each queued control is then
     * checked once.
     */
    @Override
    public void run() {
        do {
            runThread.acquireUninterruptibly();
            while(t0 < t1 || runThread.tryAcquire()) {
                // just keep this thread running until just waiting or release called again
                try {
                    Thread.sleep(t1 - t0);
                } catch(Exception EX) {
                    // ignore
                } finally {
                    // Refreshed after every sleep so the loop ends once the deadline passes.
                    t0 = System.currentTimeMillis();
                }
            }
            while (!updated.isEmpty()) {
                spellCheck(updated.pollFirst());
            }
        } while(true);
    }
    
    // call to do the text spell check and styling
    protected abstract void spellCheck(T target);
    
    protected abstract void replaceWord(ObservableValue<? extends String> ob, String oldWord, String newWord);
    
}
