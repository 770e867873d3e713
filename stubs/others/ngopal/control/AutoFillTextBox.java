/*
 * Stand-in for the ngopal AutoFillTextBox control that this project had copied in, written from
 * its callers in this project and from the first commit's PhraseBuilder, whose filtering it
 * follows: a text field whose popup list offers the items of getData() matching the typed text.
 * Down/Up move through the list, Enter or a click picks the selected item (the field then shows it
 * and fires its ActionEvent, so getItem() returns it in the field's onAction), Escape closes the
 * list. getItem() is the list's selected item; typing clears it.
 */
package others.ngopal.control;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.stage.Popup;

public class AutoFillTextBox<T> extends Region implements AutoFillTextBoxFactoryInterface<T> {

    public enum FilterStyle { STARTS_WITH, CONTAINS, NONE }

    private static final double ROW_HEIGHT = 24;
    private static final double DEFAULT_LIST_HEIGHT = 250;

    private final TextField textbox = new TextField();
    private final ListView<T> listview = new ListView<>();
    private final Popup popup = new Popup();

    private ObservableList<T> data = FXCollections.observableArrayList();
    private boolean filterMode = true;
    private int listLimit = 100;
    private FilterStyle filterMethod = FilterStyle.STARTS_WITH;
    /** Set while the text is changed by this control (a pick, setText, clear): no popup then. */
    private boolean quiet;
    /** Set while a pick puts the item's text in the field: the list and its selection stay. */
    private boolean picking;

    public AutoFillTextBox() {
        getStyleClass().add("autofill-text");
        getChildren().add(textbox);
        listview.setItems(data);

        textbox.textProperty().addListener((ov, oldText, newText) -> textChanged(newText));
        textbox.addEventFilter(KeyEvent.KEY_PRESSED, this::keyPressed);
        // The box counts as focused while its field is, so focus listeners on the box work.
        // The list closes when another node takes the focus (not when the window loses it).
        textbox.focusedProperty().addListener((ov, was, is) -> {
            setFocused(is);
            if (!is && (getScene() == null || getScene().getFocusOwner() != textbox)) popup.hide();
        });

        // A click on an item (not on the scroll bar) picks it.
        listview.addEventHandler(MouseEvent.MOUSE_CLICKED, me -> {
            Node n = me.getPickResult().getIntersectedNode();
            while (n != null && !(n instanceof ListCell)) n = n.getParent();
            if (me.getButton() == MouseButton.PRIMARY && n != null && !((ListCell<?>) n).isEmpty()) pick();
        });
        listview.setFocusTraversable(false);
        popup.getContent().add(listview);
        popup.setAutoHide(true);
        popup.setAutoFix(true);
    }

    // ------------------------------------------------------------ behaviour

    private void keyPressed(KeyEvent ke) {
        KeyCode code = ke.getCode();
        if (code == KeyCode.DOWN) {
            if (!popup.isShowing()) showPopup();
            if (popup.isShowing()) {
                int index = listview.getSelectionModel().getSelectedIndex();
                if (index < listview.getItems().size() - 1) {
                    listview.getSelectionModel().select(index + 1);
                    listview.scrollTo(Math.max(0, index - 3));
                }
            }
            ke.consume();
        } else if (code == KeyCode.UP && popup.isShowing()) {
            int index = listview.getSelectionModel().getSelectedIndex();
            if (index > 0) {
                listview.getSelectionModel().select(index - 1);
                listview.scrollTo(Math.max(0, index - 5));
            } else {
                listview.getSelectionModel().clearSelection();
            }
            ke.consume();
        } else if (code == KeyCode.ENTER && popup.isShowing() && getItem() != null) {
            // pick() fires the field's ActionEvent itself, so the field's own one is kept back
            ke.consume();
            pick();
        } else if (code == KeyCode.ENTER) {
            popup.hide();
        } else if (code == KeyCode.ESCAPE && popup.isShowing()) {
            popup.hide();
            ke.consume();
        }
    }

    /** Shows the picked item in the field and fires the field's ActionEvent with it selected. */
    private void pick() {
        T item = getItem();
        if (item == null) return;
        popup.hide();
        boolean wasQuiet = quiet;
        quiet = picking = true;
        try {
            textbox.setText(item.toString());
            picking = false;
            textbox.end();
            textbox.requestFocus();
            textbox.fireEvent(new ActionEvent());
        } finally {
            picking = false;
            quiet = wasQuiet;
        }
    }

    private void textChanged(String text) {
        if (picking) return;
        listview.getSelectionModel().clearSelection();
        if (text == null || text.isEmpty()) {
            // With filter mode off, empty text leaves the list as it was.
            if (filterMode) setListItems(data);
            // Callers also clear the text off the FX thread, where hide() throws even on a hidden popup.
            if (popup.isShowing()) popup.hide();
            return;
        }
        if (filterMethod != FilterStyle.NONE) {
            String compare = text.trim().toLowerCase();
            ObservableList<T> list = FXCollections.observableArrayList();
            for (T item : data) {
                String str = String.valueOf(item).toLowerCase();
                if (filterMethod == FilterStyle.STARTS_WITH ? str.startsWith(compare) : str.contains(compare)) {
                    list.add(item);
                    if (list.size() == listLimit) break;
                }
            }
            // Items are replaced only when the matches differ.
            if (listview.getItems().size() != list.size() || !listview.getItems().containsAll(list)) {
                setListItems(list);
            }
        }
        if (!quiet && textbox.isFocused()) showPopup();
    }

    private void setListItems(ObservableList<T> items) {
        listview.getSelectionModel().clearSelection();
        listview.setItems(items);
        sizeList();
    }

    private void sizeList() {
        double max = listview.getMaxHeight() > 0 && listview.getMaxHeight() < Double.MAX_VALUE
                ? listview.getMaxHeight() : DEFAULT_LIST_HEIGHT;
        listview.setPrefHeight(Math.min(max, Math.max(1, listview.getItems().size()) * ROW_HEIGHT + 4));
    }

    private void showPopup() {
        if (listview.getItems().isEmpty() || getScene() == null || getScene().getWindow() == null
                || !getScene().getWindow().isShowing()) {
            popup.hide();
            return;
        }
        sizeList();
        listview.setPrefWidth(Math.max(getWidth(), 150));
        Bounds b = textbox.localToScreen(textbox.getBoundsInLocal());
        if (b == null) return;
        if (popup.isShowing()) {
            popup.setX(b.getMinX());
            popup.setY(b.getMaxY());
        } else {
            listview.getStylesheets().setAll(sheetsReaching(this));
            popup.show(textbox, b.getMinX(), b.getMaxY());
        }
    }

    /** The style sheets that reach the given node: its scene's, then its own and its ancestors'
     *  from the root down, as a popup (a window of its own) does not get them. */
    static List<String> sheetsReaching(Node node) {
        List<String> sheets = new ArrayList<>();
        for (Node n = node; n != null; n = n.getParent())
            if (n instanceof Parent) sheets.addAll(0, ((Parent) n).getStylesheets());
        if (node.getScene() != null) sheets.addAll(0, node.getScene().getStylesheets());
        return sheets;
    }

    // ------------------------------------------------------------ layout

    @Override
    protected void layoutChildren() {
        Insets in = getInsets();
        textbox.resizeRelocate(in.getLeft(), in.getTop(),
                getWidth() - in.getLeft() - in.getRight(), getHeight() - in.getTop() - in.getBottom());
    }

    @Override
    protected double computePrefWidth(double height) {
        return getInsets().getLeft() + textbox.prefWidth(-1) + getInsets().getRight();
    }

    @Override
    protected double computePrefHeight(double width) {
        return getInsets().getTop() + textbox.prefHeight(-1) + getInsets().getBottom();
    }

    @Override
    protected double computeMinHeight(double width) {
        return getInsets().getTop() + textbox.minHeight(-1) + getInsets().getBottom();
    }

    @Override
    public void requestFocus() {
        textbox.requestFocus();
    }

    // ------------------------------------------------------------ public API

    /** A null list counts as an empty one. The typed text stays and filters the new list. */
    @Override
    public void setData(ObservableList<T> items) {
        data = items == null ? FXCollections.observableArrayList() : items;
        setListItems(data);
        String text = textbox.getText();
        if (text != null && !text.isEmpty()) {
            boolean wasQuiet = quiet;
            quiet |= !textbox.isFocused();
            try {
                textChanged(text);
            } finally {
                quiet = wasQuiet;
            }
        }
    }

    @Override
    public ObservableList<T> getData() {
        return data;
    }

    @Override
    public ListView<T> getListview() {
        return listview;
    }

    @Override
    public TextField getTextField() {
        return textbox;
    }

    @Override
    public void setListLimit(int limit) {
        listLimit = limit;
    }

    @Override
    public int getListLimit() {
        return listLimit;
    }

    @Override
    public void setFilterMode(boolean filter) {
        filterMode = filter;
    }

    @Override
    public boolean getFilterMode() {
        return filterMode;
    }

    public void setFilterStyle(FilterStyle style) {
        filterMethod = style;
    }

    public FilterStyle getFilterStyle() {
        return filterMethod;
    }

    /** The item picked (or selected) in the list, or null. */
    public T getItem() {
        return listview.getSelectionModel().getSelectedItem();
    }

    public String getText() {
        return textbox.getText();
    }

    public void setText(String text) {
        boolean wasQuiet = quiet;
        quiet = true;
        try {
            textbox.setText(text);
        } finally {
            quiet = wasQuiet;
        }
    }

    public void clear() {
        setText("");
    }
}
