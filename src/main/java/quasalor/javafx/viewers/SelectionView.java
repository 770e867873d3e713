package quasalor.javafx.viewers;

/**
 * A viewer notifies listeners of a list item selection, such as the user (double)clicking on an
 * item in a JavaFX list or table.
 *
 * @param <S> The type of the selected item notification
 */
public interface SelectionView<S> {

    /**
     * Adds a listener that is told of each selected item of type S.
     */
    void addSelectionListener(ViewSelectionListener<S> VSL);
    void removeSelectionListener(ViewSelectionListener<S> VSL);
}
