/*
 * Turns an Enter key press or a primary-button double-click on a ListView, TableView or TreeView
 * into a selection notification. Both event handlers pass the event to handleSelectionEvent, which
 * reads the selected item from the source's selection model and hands it to
 * notifySelectionListeners. Listeners are kept in an ordered list that dispose empties.
 */
package quasalor.javafx.viewers;

import java.util.ArrayList;
import java.util.List;

import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Abstract implementation of a SelectionView that supports selection by both double-click and
 * enter/return pressed events on ListView, TableView or TreeView items.
 *
 * @param <T> Type of the data that will be viewed
 * @param <S> Type of the data to be observed as selected
 */
public abstract class SelectionViewAbstract<T, S> implements IView<T>, SelectionView<S> {

    protected List<ViewSelectionListener<S>> listenerList = new ArrayList<>();

    @Override
    public void addSelectionListener(ViewSelectionListener<S> VSL) {
        // Duplicate registrations are kept, so a listener added twice is notified twice and remove
        // drops only the first copy.
        listenerList.add(VSL);
    }

    @Override
    public void removeSelectionListener(ViewSelectionListener<S> VSL) {
        listenerList.remove(VSL);
    }

    protected void notifySelectionListeners(S newSelection) {
        // A null selection notifies nobody, so listeners only hear of an actual item; they are
        // called in registration order.
        if (newSelection != null) listenerList.iterator().forEachRemaining((VSL) -> VSL.selectionChanged(newSelection));
    }

    @FXML
    protected void enterPressedHandler(KeyEvent KE) {
        if (KE.getCode() == KeyCode.ENTER) {
            try { handleSelectionEvent(KE); } catch (ClassNotFoundException ex) { ex.printStackTrace(); }
        }
    }

    @FXML
    protected void doubleClickHandler(MouseEvent ME) {
        // A click count above one also fires on triple or later clicks.
        if (ME.getButton() == MouseButton.PRIMARY && ME.getClickCount() > 1) {
            try {
                handleSelectionEvent(ME);
            }
            catch (ClassNotFoundException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The casts are unchecked, so the control's items must really be of type S. In a TreeView only
     * a leaf counts, so selecting a branch leaves item null and notifies nobody.
     */
    protected void handleSelectionEvent(Event EV) throws ClassNotFoundException {
        Object src = EV.getSource();
        S item = null;
        if (src instanceof ListView) {
            item = (S)((ListView) src).getSelectionModel().getSelectedItem();
        }
        else if (src instanceof TableView) {
            item = (S)((TableView) src).getSelectionModel().getSelectedItem();
        }
        else if (src instanceof TreeView) {
            TreeItem<S> ti = (TreeItem<S>)((TreeView) src).getSelectionModel().getSelectedItem();
            if (ti != null && ti.isLeaf()) {
                item = ti.getValue();
            }
        }
        else {
            // Both handlers catch this and print the stack trace instead of passing it on.
            throw new ClassNotFoundException("Source is not a ListView, TableView or TreeView !");
        }
        notifySelectionListeners(item);
    }

    @Override
    public void dispose() {
        listenerList.clear();
    }
}
