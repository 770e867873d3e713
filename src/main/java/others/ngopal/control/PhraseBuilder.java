/*
 * Builds a phrase-entry widget: a text control above a filterable list of stock phrases, with add,
 * delete and OK buttons and an optional choice box. Each edit runs textChanged, which filters the
 * master data against the text after the last comma or period. The down arrow moves focus into the
 * list. Moving the selection previews the phrase appended to the text typed so far. Enter, comma,
 * period or a mouse release commit it through selectList. temporaryTxt and phrasesBuilt carry a
 * snapshot of the typed text across list navigation and are cleared on every edit or commit.
 */
package others.ngopal.control;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

import org.apache.commons.lang.StringUtils;

public class PhraseBuilder implements AutoFillTextBoxFactoryInterface<String> {

    private final BorderPane bp;
    private final TextInputControl textbox;
    private final ListView<String> listview;
    private final Button okBut = new Button("  OK  ");
    /**
     * Created on the first setOptions call; until then it is null, which is why the option getter
     * and setter check it.
     */
    private ChoiceBox choices;

    /**
     * Master list from setData. The list view shows either this same instance or a filtered copy,
     * and code tests which by reference. textChanged and addToList dereference it, so setData must
     * come before the user types or adds.
     */
    private ObservableList<String> data;
    /**
     * When true, empty text or a blank last phrase shows the whole data list. When false, a blank
     * last phrase empties the list and empty text leaves it unchanged.
     */
    private boolean filterMode = true;
    private int listLimit = 100;
    /**
     * Kept in a field so the selection listener can detach and re-attach this exact instance
     * around its own text updates.
     */
    private final ChangeListener<? super String> changeListenr = this::textChanged;
    /**
     * Case-insensitive order, used both for the master list after an add and for each filtered
     * result.
     */
    private final Comparator<String> objectStringComparator = (str1, str2) -> 
            str1.compareToIgnoreCase(str2);
    /**
     * Snapshot of the user's own text, taken on the first selection change after an edit, so
     * repeated previews keep extending the same typed prefix; an empty string means no snapshot
     * yet.
     */
    private String temporaryTxt = "";
    /**
     * Part of the snapshot up to and including the last ',' or '.' and one following space; each
     * previewed phrase is appended to it.
     */
    private String phrasesBuilt = "";
    private FilterStyle filterMethod = FilterStyle.STARTS_WITH;
    
    public PhraseBuilder() {
        // The delegated constructor builds the whole layout; the cast below holds only because a
        // TextArea is passed here.
        this(new TextArea());
        ((TextArea)textbox).setWrapText(true);
        textbox.setPromptText("Tips: Type to filter the list. Press down arrow to navigate the list.\n\r"
                + "A ',' or '.' followed by a space resets the list for the next phrase.");
    }

    public PhraseBuilder(TextInputControl textControl) {

        // Registered on the control itself, so every edit, including programmatic setText calls,
        // re-runs the filter unless the listener is detached.
        textControl.textProperty().addListener(changeListenr);
        //down arrow on the textbox moves focus into the navigable list
        textControl.setOnKeyPressed(this::handleEvent);
        
        textbox = textControl;

        listview = new ListView<>();
        bp = new BorderPane();
        bp.setTop(textbox);
        bp.setCenter(listview);
        bp.setBottom(getButtons());
        bp.setPadding(new Insets(9));
        configureListView();
    }

    /**
     * Child order is add, delete, spacer, OK; setOptions inserts its choice box at index 2 and
     * casts the bottom node to HBox, so both depend on this layout.
     */
    private Node getButtons() {
        Button addBut = new Button("Add to List");
        addBut.setOnAction(this::addToList);
        Button delBut = new Button("Delete from List");
        delBut.setOnAction(this::deleteFromList);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox box = new HBox(11);
        box.getChildren().addAll(addBut, delBut, spacer, okBut);
        box.setPadding(new Insets(6, 0, 0, 0));
        box.setAlignment(Pos.CENTER);
        return box;
    }

    private void configureListView() {
        // Filters rather than handlers, so handleEvent sees keys and clicks before the ListView's
        // own handling and can consume typed keys.
        listview.addEventFilter(KeyEvent.ANY, this::handleEvent);
        listview.addEventFilter(MouseEvent.ANY, this::handleEvent);

        // Example: snapshot "red, gre" gives ',' at 3 so position 4, no '.', and a space at 4 so
        // 5. phrasesBuilt becomes "red, ", the text becomes "red, green", and range 5 to 10 is
        // selected. The prefix is captured only when the break lies past position 1.
        listview.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends String> ov, String oldValue, String newValue) -> {
            if (newValue != null) {
                int lastPhrasePos = 0;
                if (temporaryTxt.isEmpty()) {
                    temporaryTxt = textbox.getText();
                }
                if (!temporaryTxt.isEmpty()) {
                    lastPhrasePos = temporaryTxt.lastIndexOf(',') + 1;
                    int lastSentencePos = temporaryTxt.lastIndexOf('.') + 1;
                    lastPhrasePos = Math.max(lastPhrasePos, lastSentencePos);
                    if (temporaryTxt.length() > lastPhrasePos && temporaryTxt.charAt(lastPhrasePos) == ' ') {
                        lastPhrasePos++;
                    }
                    if (phrasesBuilt.isEmpty() && lastPhrasePos > 1) {
                        phrasesBuilt = temporaryTxt.substring(0, lastPhrasePos);
                    }
                }
                // Detaching stops textChanged from wiping the snapshot and re-filtering the list
                // while this preview is shown.
                textbox.textProperty().removeListener(changeListenr);
                textbox.textProperty().setValue(phrasesBuilt + newValue);
                textbox.textProperty().addListener(changeListenr);
                textbox.selectRange(lastPhrasePos, textbox.getLength());
            }
        });
    }

    /**
     * Duplicates are checked against the visible items, not the master list; the new item goes
     * into data, which is re-sorted, and also into the filtered copy when one is shown.
     */
    private void addToList(ActionEvent event) {
        String newItem = textbox.getText().trim();
        if (!listview.getItems().contains(newItem)) {
            data.add(newItem);
            FXCollections.sort(data, objectStringComparator);
            if (listview.getItems() != data) {
                listview.getItems().add(newItem);
            }
            textbox.requestFocus();
        }
    }

    /**
     * When a filtered copy is shown, the item is removed from the master list here and from the
     * copy below. Otherwise the visible list is data itself. Clearing the selection first hands
     * the listener null, which it ignores.
     */
    private void deleteFromList(ActionEvent event) {
        String delItem = listview.getSelectionModel().getSelectedItem();
        if (listview.getItems() != data) {
            data.remove(delItem);
        }
        listview.getSelectionModel().clearSelection();
        listview.getItems().remove(delItem);
    }

    // --------------------------- Public API ----------------------------

    public void setOkAction(EventHandler<ActionEvent> actionHandler) {
        okBut.setOnAction(actionHandler);
    }

    /**
     * Drops one trailing comma after trimming, e.g. "red, green," returns "red, green".
     */
    public String getText() {
        String retVal = textbox.getText().trim();
        int end = retVal.length();

        if (end > 0 && retVal.endsWith(",")) {
            return retVal.substring(0, end - 1);
        }

        return retVal;
    }


    public BorderPane getView() {
        return bp;
    }

    
    @Override
    public void setData(ObservableList<String> items) {
        data = items;
        listview.setItems(data);
        temporaryTxt = "";
        phrasesBuilt = "";
        textbox.clear();
    }

    @Override
    public ObservableList<String> getData() {
        return data;
    }

    @Override
    public ListView<String> getListview() {
        return listview;
    }

    @Override
    public TextInputControl getTextField() {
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
    
    /**
     * STARTS_WITH matches the last phrase as a prefix and CONTAINS anywhere, both ignoring case.
     * NONE leaves the list untouched while text is present.
     */
    public enum FilterStyle { STARTS_WITH, CONTAINS, NONE }
    
    public void setFilterStyle(FilterStyle style) {
        filterMethod = style;
    }
    
    public FilterStyle getFilterStyle() {
        return filterMethod;
    }

    /**
     * Adds a choice box with the given options to the button bar (created on
     * first use) and registers the listener on its selection. Use
     * getSelectedOption() to read the selected item.
     * @param options
     * @param listener 
     */
    public void setOptions(List options, ChangeListener<Object> listener) {
        // Repeated calls reuse the same box; each adds its listener without removing earlier ones.
        if (choices == null) {
            choices = new ChoiceBox();
            ((HBox) bp.getBottom()).getChildren().add(2, choices);
        }
        choices.getSelectionModel().selectedItemProperty()
                .addListener(listener);
        choices.setItems(FXCollections.observableList(options));
    }

    public void setSelectedOption(Object option) {
        if (choices != null) {
            choices.getSelectionModel().select(option);
        }
    }

    public Object getSelectedOption() {
        if (choices != null) {
            return choices.getSelectionModel().getSelectedItem();
        }
        return null;
    }

    /**
     * Shared by the text control's key-pressed handler and the list's filters; the event source
     * tells them apart.
     */
    private void handleEvent(Event evt) {
        if (evt.getSource() == textbox) {
            if (evt.getEventType() == KeyEvent.KEY_PRESSED && ((KeyEvent) evt).getCode() == KeyCode.DOWN) {
                listview.requestFocus();
                // Selecting index 0 fires the selection listener, so the first item is previewed
                // at once.
                listview.getSelectionModel().select(0);
            }

        } else if (evt.getEventType() == KeyEvent.KEY_TYPED) {
            //prevents any keypresses on listview from doing anything
            evt.consume();
            
        } else if (evt.getEventType() == KeyEvent.KEY_RELEASED) {
            KeyEvent key = (KeyEvent) evt;
            KeyCode code = key.getCode();
            if (code == KeyCode.ENTER) {
                selectList();
                
            } else if (code == KeyCode.COMMA || code == KeyCode.PERIOD) {
                selectList();
                String contents = textbox.getText();
                int len = contents.length() - 1;
                char lastChar = contents.charAt(len);
                if (key.getText().charAt(0) != lastChar) {
                    if (lastChar == ',' || lastChar == '.') {
                        contents = contents.substring(0, len);
                    }
                    textbox.setText(contents + key.getText());
                    textbox.end();
                }
            } else if (code == KeyCode.UP && listview.getSelectionModel().getSelectedIndex() == 0) {
                textbox.requestFocus();
            }

        } else if (evt.getEventType() == MouseEvent.MOUSE_RELEASED) {
            // Any mouse release commits the current selection; a double click also triggers the OK
            // button's action.
            selectList();
            if (((MouseEvent) evt).getClickCount() > 1) {
                okBut.fire();
            }
        }
    }

    /**
     * Example: snapshot "Red, gre" with "Green" selected gives ',' at 4 and no '.', so the phrase
     * is lowercased and the result is "Red," + " " + "green". With no comma, or a '.' after the
     * last comma, the phrase is capitalized instead. With an empty snapshot it stands alone.
     */
    public void selectList() {
        Object item = listview.getSelectionModel().getSelectedItem();
        //if there is an object selected
        if (item != null) {
            String phrase = listview.getSelectionModel().getSelectedItem();
            int lastSentencePos = temporaryTxt.lastIndexOf('.') + 1;
            int lastPhrasePos = temporaryTxt.lastIndexOf(',') + 1;
            if (lastPhrasePos == 0 || lastSentencePos > lastPhrasePos) {
                phrase = StringUtils.capitalize(phrase);
                lastPhrasePos = lastSentencePos;
            } else {
                phrase = StringUtils.uncapitalize(phrase);
            }
            if (lastPhrasePos > 0) {
                phrase = temporaryTxt.substring(0, lastPhrasePos) + " " + phrase;
            }
            // This setText runs through the change listener, so the list is re-filtered for the
            // new text.
            textbox.setText(phrase);
            textbox.requestFocus();
            textbox.requestLayout();
            textbox.end();
            temporaryTxt = "";
            phrasesBuilt = "";
            // Runs the text control's own action handlers, so a commit behaves like pressing Enter
            // in the field.
            textbox.fireEvent(new ActionEvent());
        }
    }

    /**
     * This is the control used inside the text field to filter out the the list
     * items.
     * @param ov
     * @param t
     * @param t1 
     */
    private void textChanged(ObservableValue<? extends String> ov, String t, String t1) {
        // Typed text changed, so the next navigation takes a fresh snapshot.
        temporaryTxt = "";
        phrasesBuilt = "";

        // Empty text falls to the final branch, which also applies in NONE mode.
        if (ov.getValue().length() > 0) {
            //no filtering in NONE mode
            if (filterMethod == FilterStyle.NONE) {
                return;
            }

            // The text after the last ',' or '.' is the phrase being typed. "red, gre" gives
            // "gre". split drops trailing empty strings, so "red," filters on "red" while "red, "
            // leaves a blank last phrase.
            String[] phrase = textbox.getText().split("[,.]");
            int matchCount = 0;
            if (phrase.length > 0 && phrase[phrase.length - 1].trim().length() > 0) {
                ObservableList<String> list = FXCollections.observableArrayList();
                String compare = phrase[phrase.length - 1].trim().toLowerCase();
                if (filterMethod == FilterStyle.STARTS_WITH) {
                    for (String item : data) {
                        String str = item.toLowerCase();
                        if (str.startsWith(compare)) {
                            list.add(item);
                            matchCount++;
                        }
                        // Checked after every item, so at most listLimit matches are collected.
                        if (matchCount == listLimit) {
                            break;
                        }
                    }
                } else {
                    for (String item : data) {
                        String str = item.toLowerCase();
                        if (str.contains(compare)) {
                            list.add(item);
                            matchCount++;
                        }
                        if (matchCount == listLimit) {
                            break;
                        }
                    }
                }

                // The list is replaced only when the match set differs in size or content, so an
                // unchanged result keeps the current items and selection.
                if (listview.getItems() == null
                        || listview.getItems().size() != list.size()
                        || !listview.getItems().containsAll(list)) {
                    listview.getSelectionModel().clearSelection();
                    FXCollections.sort(list, objectStringComparator);
                    listview.setItems(list);
                }
            } else {
                // The last phrase is blank, for example just after ", ".
                listview.getSelectionModel().clearSelection();
                if (filterMode) {
                    listview.setItems(data);
                } else {
                    listview.setItems(FXCollections.observableArrayList());
                }
            }

        } else {
            // With filter mode off, clearing the text leaves the list as it was.
            if (filterMode) {
                listview.getSelectionModel().clearSelection();
                listview.setItems(data);
            }
            phrasesBuilt = "";
            temporaryTxt = "";
        }
    }
}
