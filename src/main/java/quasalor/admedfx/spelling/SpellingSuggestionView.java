/*
 * Shows spelling suggestions for one misspelled word and reports the user's choice. setData loads
 * the word and its suggestions and brings the suggestion pane to the front. A click or key on the
 * list, or an action on the correction field, then goes through notifyChangeListeners, which sends
 * the old and new word to every change listener. Dictionary edits go to the update listeners as
 * ADD or REMOVE notices. The delete flow is showDeletePrompt, then either deleteWord or
 * hideDeletePrompt, with word2delete holding the candidate between those calls.
 */
package quasalor.admedfx.spelling;

import com.swabunga.spell.engine.Word;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import quasalor.javafx.GlowHandler;
import quasalor.javafx.IconManager;
import quasalor.javafx.editors.EditorUpdateListener;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.viewers.IView;

public class SpellingSuggestionView implements IView<String> {

    @FXML
    private Pane rootNode;
    @FXML
    private VBox suggestionPane;
    @FXML
    private VBox deletePane;
    @FXML
    private ListView<Word> suggestionList;
    @FXML
    private TextField correctionField;
    @FXML
    private Button addBut;
    @FXML
    private Label deletePrompt;

    /**
     * Set only by showDeletePrompt and reset to null by hideDeletePrompt, so it is non-null only
     * while the delete pane is in front.
     */
    private Word word2delete;

    /**
     * Looked up once by the first cell that needs it, then shared by every cell.
     */
    private ScrollBar vBar;
    /**
     * Passed as the bean of the observable value sent to change listeners, and cleared after one
     * replacement is reported.
     */
    private Region sourceCtrl;
    private String oldWord;
    protected final List<ChangeListener<String>> changeListeners = new ArrayList<>();
    protected final List<EditorUpdateListener<Object>> updateListeners = new ArrayList<>();

    @FXML
    private void initialize() {
        suggestionList.setCellFactory(this::cellFactory);
        suggestionList.setPlaceholder(new Label("No Suggestions"));
        addBut.setGraphic(IconManager.getIconFor(IconManager.IconType.ADD));
        addBut.setTooltip(new Tooltip("Add current word to dictionary."));

    }

    /**
     * Cells are reused, so each one builds its hover icon box once and then only updates its text
     * and measured width.
     */
    public ListCell<Word> cellFactory(ListView<Word> listView) {
        return new ListCell<>() {
            private HBox iconBox;
            private double txtWidth;

            @Override
            public void updateItem(Word item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setGraphic(null);
                    setText(null);
                } else {
                    if (iconBox == null) {
                        createIconBox();
                    }

                    Text nodeTxt = new Text(item.toString());
                    nodeTxt.setFont(getFont());
                    // The width is measured in the cell's own font so the hover handler can work
                    // out how far to push the icon box.
                    txtWidth = nodeTxt.getBoundsInLocal().getWidth();
                    setGraphic(iconBox);
                    setText(item + "");
                }
            }

            private void createIconBox() {
                iconBox = new HBox(6);
                iconBox.getChildren().addAll(getDeleteIcon());
                iconBox.setVisible(false);

                // With the graphic to the right of the text, the graphic-text gap decides where
                // the delete icon sits.
                setContentDisplay(ContentDisplay.RIGHT);

                addEventHandler(MouseEvent.ANY, mouseEvent -> {
                    if (mouseEvent.getEventType() == MouseEvent.MOUSE_ENTERED) {
                        // push the icon box against the right edge of the visible cell area
                        setGraphicTextGap(listView.getWidth() - listView.getInsets().getLeft() - listView.getInsets().getRight() -
                                txtWidth - getInsets().getLeft() - getInsets().getRight() - iconBox.getWidth() - getVBarWidth());
                        iconBox.setVisible(true);
                    } else if (mouseEvent.getEventType() == MouseEvent.MOUSE_EXITED) {
                        iconBox.setVisible(false);
                    }
                });
            }

            // Returns the vertical scrollbar width, or 1 when the bar is hidden. Example on hover:
            // list 300 wide with insets 1+1, text 80, cell insets 5+5, icon box 16, bar 12 gives a
            // gap of 300-2-80-10-16-12 = 180.
            private double getVBarWidth() {

                if (vBar == null) {
                    for (Node n : ((Region) suggestionList.lookup(".virtual-flow")).getChildrenUnmodifiable()) {
                        if (n instanceof ScrollBar && ((ScrollBar) n).getOrientation() == Orientation.VERTICAL) {
                            vBar = (ScrollBar) n;
                            break;
                        }
                    }
                }

                return vBar.isVisible() ? vBar.getWidth() : 1;

            }

            private ImageView getDeleteIcon() {
                ImageView deleteIcon = IconManager.getIconFor(IconManager.IconType.DELETE);
                Tooltip.install(deleteIcon, new Tooltip("Delete"));
                deleteIcon.addEventHandler(MouseEvent.ANY, new GlowHandler());
                // getItem is read at click time, so the prompt names whatever word the cell shows
                // then.
                deleteIcon.setOnMouseClicked(mouseEvent -> showDeletePrompt(getItem()));
                return deleteIcon;
            }
        };
    }

    /**
     * Trims the field and drops one trailing period. If the split on punctuation and space gives a
     * single part, the text is offered to the dictionary. The typed text is sent as the
     * replacement either way.
     */
    @FXML
    private void addNewWord(ActionEvent actionEvent) {
        String newText = correctionField.getText();
        if (newText != null) {
            newText = newText.trim();

            if (!newText.isEmpty()) {
                // Only one period is removed, so "etc.." becomes "etc.".
                if (newText.endsWith(".")) {
                    newText = newText.substring(0, newText.length() - 1);
                }
                /*
                 * after striping out the '.' a word not from the user might have special characters like ? or $ or others . If it
                 * does, then it was what it seems -> mistyping.
                 */
                if ((newText.split("[`~!@#$%^&*()_\\+={|}\\[\\]\\\\:;\"',<>?/ ]")).length == 1) {
                    // "well-known" sends ADD for "well-known", then "well" and "known". "cat" has
                    // no hyphen and sends only "cat".
                    String[] hyphenParts = newText.split("-");
                    if (hyphenParts.length > 1) {
                        notifyUpdateListeners(newText, NotifyType.ADD);
                    }
                    for (String word : hyphenParts) {
                        notifyUpdateListeners(word, NotifyType.ADD);
                    }
                }

                // Runs even when nothing was added, for example for "don't", whose apostrophe
                // splits it into two parts.
                notifyChangeListeners(actionEvent);
            }
        }
    }

    /**
     * A null candidate is ignored, as when DELETE is pressed with nothing selected.
     */
    private void showDeletePrompt(Word deleteCandidate) {
        if (deleteCandidate != null) {
            word2delete = deleteCandidate;
            deletePrompt.setText(deleteCandidate.getWord());
            deletePane.toFront();
        }
    }

    @FXML
    private void deleteWord() {
        suggestionList.getItems().remove(word2delete);
        // The prompt label still holds the word here, because hideDeletePrompt clears it only
        // afterwards.
        notifyUpdateListeners(deletePrompt.getText(), NotifyType.REMOVE);

        hideDeletePrompt();
    }

    @FXML
    private void hideDeletePrompt() {
        deletePane.toBack();
        correctionField.requestFocus();

        deletePrompt.setText(null);
        word2delete = null;
    }

    @Override
    public void setData(String badWord) {
       // No suggestions and no source control, so the list shows its placeholder.
       setData(badWord, null, null);
    }

    public void setData(String badWord, List<Word> suggestions, Region ctrl) {
        oldWord = badWord;
        // A null suggestion list becomes empty, which shows the "No Suggestions" placeholder.
        suggestionList.getItems().setAll(suggestions != null ? suggestions : new ArrayList<>());
        // badWord must not be null. The field starts with a lowercase copy, while oldWord keeps
        // the original case.
        correctionField.setText(badWord.toLowerCase());
        correctionField.requestFocus();
        suggestionPane.toFront();
        sourceCtrl = ctrl;
    }

    @Override
    public String getTitle() {
        return "Spelling Suggestions";
    }

    @Override
    public Node getView() {
        return rootNode;
    }

    @Override
    public void dispose() throws Exception {
    }

    /**
     * Returns without notifying when no replacement is found: a click or ENTER with no selection,
     * DELETE, which only opens the prompt, or any other key.
     */
    @FXML
    private void notifyChangeListeners(Event event) {
        Word replacement = null;
        if (event instanceof MouseEvent) {
            replacement = suggestionList.getSelectionModel().getSelectedItem();
        } else if (event instanceof KeyEvent) {
            switch (((KeyEvent) event).getCode()) {
                case ENTER -> replacement = suggestionList.getSelectionModel().getSelectedItem();
                case DELETE -> showDeletePrompt(suggestionList.getSelectionModel().getSelectedItem());
                default -> {
                }
            }
        } else if (event instanceof ActionEvent) {
            // The whole field text becomes the replacement; "well-known" stays "well-known".
            replacement = new Word(correctionField.getText(), 0);
        }

        if (replacement != null) {
            String newWord = replacement.getWord();
            // The property's own value stays null. Listeners get the words only through the old
            // and new arguments, and sourceCtrl is the bean.
            ObservableValue<String> ob = new SimpleStringProperty(sourceCtrl, "styledArea");
            changeListeners.forEach(listener -> listener.changed(ob, oldWord, newWord));
            // Clearing it means a later replacement without a fresh setData reports a null bean.
            sourceCtrl = null;
        }
    }

    public void addChangeListener(ChangeListener<String> listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(ChangeListener<String> listener) {
        changeListeners.remove(listener);
    }

    private void notifyUpdateListeners(Object newData, NotifyType type) {
        // Listeners are called in the order they were added.
        updateListeners.forEach(listener -> listener.updated(newData, type));
    }

    public void addUpdateListener(EditorUpdateListener<Object> listener) {
        updateListeners.add(listener);
    }

    public void removeUpdateListener(EditorUpdateListener<?> listener) {
        updateListeners.remove(listener);
    }

}
