package quasalor.javafx.viewers;

import java.io.NotActiveException;

import quasalor.javafx.editors.EditorUpdateListener;
import quasalor.javafx.editors.IEditor;

/**
 * Defines some of the common behavior of an item that can be displayed in a {@link TitlePaneWin}.
 * <p>
 * An item provides data to a window (TitlePaneWin), displays and/or collects data from the user,
 * and responds to window actions for closing, saving, and more.
 * 
 *
 * @param <T> Type of the data viewed and/or edited in this item
 * @param <S> Type of the interfacing data used for communicating with other panes or a container pane
 */
public interface TitlePaneWinItem<T, S> extends IEditor<T>, ViewSelectionListener<S>, EditorUpdateListener<Object>, CloseListener {

    T getData();
    String getShortTitle();
    /**
     * Save variant that tells the item whether it is saving while the dossier closes. It may throw
     * NotActiveException.
     */
    EditorSaveResult save(boolean dossierIsClosing) throws NotActiveException;
}
