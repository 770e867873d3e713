/*
 * Builds a JavaFX Tab that at once shows a placeholder, then fills it with a view or editor
 * created on a separate named thread. Building the tab first wraps the given node, or a "Loading"
 * label, in a BorderPane. The background LoadTask then creates the view from a class name by
 * reflection, or else from an FXML URL through FxmlBase. On success, the task pushes data into the
 * view, attaches the listener and registers the view in the editor or view map before swapping it
 * in as the tab's content. On failure, the error replaces the placeholder's center. The fluent
 * setters must all be called before build().
 */
package quasalor.admedfx.consultation;

import java.util.Map;
import java.util.Optional;

import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.util.Builder;

import quasalor.javafx.FxmlBase;
import quasalor.javafx.IconManager;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.AbstractEditor;
import quasalor.javafx.editors.IData2;
import quasalor.javafx.editors.IEditor;
import quasalor.javafx.editors.NotifyingEditor;
import quasalor.javafx.editors.UnlockPrompt;
import quasalor.javafx.viewers.IView;
import quasalor.javafx.viewers.SelectionView;
import quasalor.javafx.viewers.TitlePaneWinItem;

/**
 * Builds a Tab whose view or editor is loaded on a background thread.
 *
 * @param <T> type of the data handed to the loaded view
 */
class TabViewBuilder<T> implements Builder<Tab> {

    /**
     * call() runs on the background thread, while Task invokes succeeded() and failed() on the
     * JavaFX Application Thread, so the tab can be changed there.
     */
    private class LoadTask extends Task<IView<T>> {

        @Override
        protected IView<T> call() throws Exception {
            Thread.yield();
            // The class name is checked first, so it wins when both sources are set; the class
            // needs an accessible no-argument constructor.
            if(className != null) {
                return (IView<T>) Class.forName(className).getDeclaredConstructor().newInstance();
            }
            else if(fxmlURL != null) {
                return (IView<T>) FxmlBase.loadController(fxmlURL);

            }
            // With neither source set, this exception reaches failed() and its message is shown in
            // the tab.
            throw new Exception("fxmlURL or className must be provided to TabViewBuilder.");
        }

        protected void succeeded() {
            if(getValue() == null) {
                displayFailure((fxmlURL != null ? fxmlURL : className)+" Module Not Found !?");
                return;
            }
            IView<T> view = getValue();
            // A null data field means the builder came from create(), so the data comes from the
            // activity, which must then be set.
            if(data == null) {
                // IData2 views get both item and appointment, either possibly null; other views
                // get the item if present, otherwise the appointment, or nothing at all.
                if(view instanceof IData2) {
                    ((IData2) view)
                            .setData(TabViewBuilder.this.activity.getItem().orElse(null),
                                    TabViewBuilder.this.activity.getAppointment().orElse(null));
                }
                else if(activity.getItem().isPresent())
                    view.setData((T) activity.getItem().get());
                else if(activity.getAppointment().isPresent())
                    view.setData((T) activity.getAppointment().get());
            }
            else {
                // An empty Optional means the data constructor was given null, and that is treated
                // as a failure rather than falling back to the activity.
                if(!data.isPresent()) {
                    displayFailure(title+" Data Not Available !?");
                    return;
                }
                view.setData(data.get());
            }
            // These checks are independent, so a view implementing several interfaces gets every
            // matching listener.
            if(view instanceof NotifyingEditor) {
                NotifyingEditor ctrl = (NotifyingEditor) view;
                ctrl.setEditorUpdateListener(listener);
            }
            if(view instanceof AbstractEditor) {
                AbstractEditor ctrl = (AbstractEditor<?>) view;
                ctrl.setCloseListener(listener);
            }
            if(view instanceof SelectionView)
                ((SelectionView) view).addSelectionListener(listener);
            // Editors are keyed by activity and plain views by tab, so each kind needs its map
            // supplied before build().
            if(view instanceof IEditor) {
                IEditor ctrl = (IEditor<?>) view;
                if(TabViewBuilder.this.openEditors == null)
                    throw new NullPointerException("No editorMap supplied, use .editors() to provide one.");
                TabViewBuilder.this.openEditors.put(activity, ctrl);
                // A non-editable editor shows a blocked icon if it is read-only, or else a padlock
                // whose click handler offers to unlock it.
                if (!ctrl.isEditable()) {
                    Label iconLabel = new Label();
                    if (ctrl.isReadOnly()) {
                        iconLabel.setGraphic(IconManager.getIconFor(IconManager.IconType.BLOCKED));
                        iconLabel.setTooltip(new Tooltip("Cannot be Edited."));
                    }
                    else {
                        ImageView padLock = IconManager.getIconFor(IconManager.IconType.LOCKED);
                        iconLabel.setOnMouseClicked(new UnlockPrompt(ctrl, padLock));
                        iconLabel.setTooltip(new Tooltip("Double Click to Unlock."));
                        iconLabel.setGraphic(padLock);
                    }
                    tabView.setGraphic(iconLabel);
                }
            }
            else {
                if(openViews == null)
                    throw new NullPointerException("No viewMap supplied, use .views() to provide one.");
                openViews.put(tabView, view);
            }
            if(activity != null) {
                String newTitle = "";
                // With formatted date D and label L, the title becomes "D - L"; with an empty date
                // it is just "L".
                if(!activity.getFormattedDate().isEmpty())
                    newTitle = activity.getFormattedDate() + " - ";
                tabView.setText(newTitle + activity.getLabel());
            }
            tabView.setContent(view.getView());
            // Dropping the reference leaves the builder without the tab once its content is in
            // place; a later build() makes a fresh tab.
            tabView = null;
        }

        protected void failed() {
            displayFailure(getException().getMessage());
            getException().printStackTrace();
        }

        /**
         * Relies on the tab content still being the BorderPane set in build(), so it must run
         * before the content is replaced.
         */
        private void displayFailure(String errMsg) {
            BorderPane bp = (BorderPane) tabView.getContent();
            bp.setCenter(new Label(errMsg));
            tabView = null;
            StatusBar.setText(errMsg);
            StatusBar.stopProgress();
        }
    }

    /**
     * Leaves data null, so the loaded view takes its data from the activity.
     */
    static TabViewBuilder<?> create() {
        return new TabViewBuilder<>();
    }

    private String title = "";
    private Tab tabView;
    private String fxmlURL;
    private String className;
    private Node initialContent;
    private Optional<T> data;
    private TitlePaneWinItem<?, ActivityWrapper<?>> listener;
    private ActivityWrapper<?> activity;
    private Map<ActivityWrapper<?>, IEditor<?>> openEditors;
    private Map<Tab, IView<?>> openViews;


    private TabViewBuilder() {
    }

    TabViewBuilder(T editOrViewData) {
        // ofNullable keeps a null argument distinguishable from the create() path, where data
        // stays null.
        this.data = Optional.ofNullable(editOrViewData);
    }

    public TabViewBuilder<?> title(String text) {
        title = text;
        return this;
    }

    public TabViewBuilder<?> loadContent(Node content) {
        initialContent = content;
        return this;
    }

    public TabViewBuilder<?> fxmlURL(String url) {
        fxmlURL = url;
        return this;
    }
    public TabViewBuilder<?> className(String classURL) {
        className = classURL;
        return this;
    }

    public TabViewBuilder<?> listener(TitlePaneWinItem<?, ActivityWrapper<?>> cv) {
        listener = cv;
        return this;
    }
    public TabViewBuilder<?> activity(ActivityWrapper<?> aw) {
        activity = aw;
        return this;
    }
    public TabViewBuilder<?> editors(Map<ActivityWrapper<?>, IEditor<?>> editorMap) {
        openEditors = editorMap;
        return this;
    }
    public TabViewBuilder<?> views(Map<Tab, IView<?>> viewMap) {
        openViews = viewMap;
        return this;
    }

    @Override
    public Tab build() {
        tabView = new Tab(title);
        BorderPane bp = new BorderPane(initialContent != null ? initialContent : new Label("Loading "+title+" ...."));
        tabView.setContent(bp);
        // The thread is named after the title and started before the tab is returned, so the
        // content may arrive after the caller has added the tab.
        new Thread(new LoadTask(), title).start();
        return tabView;
    }
}
