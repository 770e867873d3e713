package quasalor.javafx.viewers;

import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import quasalor.javafx.editors.IEditor;

/**
 * A simple wrapper for a possibly lazy-loading IView that can leverage a Tab's listeners in a TabPane
 * to trigger the loading of data into the view only when the Tab is brought to the front (selected).
 * <p>
 * This is useful for conserving resources and speeding up loading of tabs that are never viewed.
 *
 * @param <T> Type of the data set into the wrapped view
 */
public class TabAwareViewWrapper<T> {

    private IView<T> theView;
    private Tab tabParent;
    private boolean isSet;
    private T theData;

    public TabAwareViewWrapper(IView<T> view, Tab container) {
        // The listener added here reads theView only when the selection changes, after the
        // constructor has finished.
        configureTab(Objects.requireNonNull(container));
        theView = view;
    }

    public TabAwareViewWrapper(IView<T> view) {
        // Without a given Tab, the owning Tab is looked up once the view is placed in a scene.
        view.getView().sceneProperty().addListener(new FindParentTab());
        theView = view;
    }

    private void configureTab(Tab container) {
        tabParent = container;
        tabParent.selectedProperty().addListener((ob, ov, selected) -> {
            // isSet makes the pending data load only once, so selecting the tab again does not
            // reload it.
            if (selected && !isSet) {
                theView.setData(theData);
                isSet = true;
            }
        });
    }

    public void setData(T data) {
        // If the view is in a tabbed IView, check that its tab is selected or ensure that
        // the data is only set when the Tab is changed to be the selected one.
        if ((tabParent != null && tabParent.isSelected()) || (tabParent == null && theView.getView().getScene() != null)) {
            theView.setData(data);
            isSet = true;
        }
        else {
            // The view is cleared so content from earlier data is not shown while the new data
            // waits for the tab.
            theView.setData(null);
            theData = data;
            isSet = false;
        }
    }

    public boolean isDirty() {
        return ((theView instanceof IEditor) ? ((IEditor) theView).isDirty() : false);
    }

    public void save() {
        if (theView instanceof IEditor) ((IEditor) theView).save();
    }

    private class FindParentTab implements ChangeListener<Scene> {

        @Override
        public void changed(ObservableValue<? extends Scene> ob, Scene ov, Scene newScene) {
            if (newScene != null) {
                Node content = theView.getView();
                // This is a one-shot lookup, removed at the first non-null scene.
                content.sceneProperty().removeListener(FindParentTab.this);
                // Looks two levels up from the content. If that is not a TabPane, no tab is
                // configured and setData falls back to the scene check.
                Parent p = content.getParent().getParent();
                if (p instanceof TabPane) {
                    for (Tab t : ((TabPane) p).getTabs()) {
                        // Tabs are matched by identity with the view's node.
                        if (t.getContent() == content) {
                            configureTab(t);
                            break;
                        }
                    }
                }
                if (!isSet && (tabParent == null || tabParent.isSelected())) {
                    theView.setData(theData);
                    isSet = true;
                }
            }
        }
    }
}
