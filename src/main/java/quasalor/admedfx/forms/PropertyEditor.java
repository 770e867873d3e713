/*
 * Shows and edits the properties of one selected node in a JavaFX form designer: alignment,
 * decimal places, result id, text, font and a per-type option flag. setData loads the selection
 * into the controls while settingData is true, and every FXML change handler except changeText
 * checks that flag, so the change events fired by loading are ignored. After loading, each handler
 * writes one control's value back onto the selected node. initialize fills the font and result
 * lists on background threads and adds a Delete/undo shortcut to the text field. Result id changes
 * are reported to the listener given to setEditorUpdateListener.
 */
package quasalor.admedfx.forms;

import java.util.EnumSet;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

import quasalor.admedfx.tables.ActivityResultField;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.AutoCompleteCombo;
import quasalor.javafx.NumberField;
import quasalor.javafx.editors.EditorUpdateListener;
import quasalor.javafx.editors.NotifyType;
import quasalor.javafx.viewers.IView;

import others.hansolo.enzo.Notifier;

/**
 * Property Editor UI
 */
public class PropertyEditor implements IView<SelectedNode> {

    @FXML
    private Node rootNode;
    @FXML
    private ComboBox<Enum<?>> alignment;
    @FXML
    private TextField text;
    @FXML
    private TextField fontSize;
    @FXML
    private TextField decimals;
    @FXML
    private Label boldLabel;
    @FXML
    private Label optionLabel;
    @FXML
    private Label textLabel;
    @FXML
    private CheckBox fontBold;
    @FXML
    private CheckBox fontItalic;
    @FXML
    private CheckBox textOption;
    @FXML
    private AutoCompleteCombo<ActivityResultField> result;
    @FXML
    private ComboBox<String> fontName;
    /**
     * Upper limit enforced by changeText: longer text is refused with a warning and the text field
     * is marked with the CHECK style class until the next attempt.
     */
    private final int MAX_TEXT_LEN = 100;
    private final String CHECK = "check"; // StyleClass Name
    /**
     * Set by setEditorUpdateListener and cleared by dispose; only changeResultID sends
     * notifications through it.
     */
    private EditorUpdateListener<Object> updateListener;
    /**
     * Current selection, or null when setData judged the node not editable; all change handlers
     * read the node from here.
     */
    private SelectedNode selecteData;
    /**
     * True only while setData is copying the selection into the controls.
     */
    private boolean settingData;

    @FXML
    private void initialize() {
        // Delete pressed at the end of the text with nothing selected has no characters left to
        // remove, so it deletes the selected node itself; the shortcut plus Z undoes that while
        // the node is still deleted.
        text.setOnKeyPressed((KE) -> {
            if (KE.getCode() == KeyCode.DELETE) {
                if (text.getCaretPosition() == text.getLength() && text.getSelectedText().isEmpty()) {
                    selecteData.delete();
                }
            } else if (KE.getCode() == KeyCode.Z && KE.isShortcutDown() && selecteData.isDeleted()) {
                selecteData.undo();
                // Consumed so the undo shortcut goes no further once it has restored the node.
                KE.consume();
            }
        });
        this.fontName.setCellFactory(this::fontCellFactory);

        // Font.getFamilies runs off the FX thread; Task.succeeded runs on the FX application
        // thread, so the combo items can be set there. Until it finishes the list is empty.
        new Thread(new Task<List<String>>() {
            @Override
            public List<String> call() {
                return javafx.scene.text.Font.getFamilies();
            }

            @Override
            protected void succeeded() {
                fontName.setItems(FXCollections.observableList(this.getValue()));
            }
        }).start();

        // Same background pattern for the result field list, which comes from VisionsMap.
        new Thread(new Task<List<ActivityResultField>>() {
            @Override
            public List<ActivityResultField> call() {
                return VisionsMap.getActivityResultFields();
            }

            @Override
            protected void succeeded() {
                result.setItems(FXCollections.observableList(this.getValue()));
            }
        }).start();
        result.setFilterMode(AutoCompleteCombo.AutoCompleteMode.CONTAINING);
        result.setCellFactory(this::resultFieldFactory);
    }

    /**
     * Each family name is drawn in its own font as a preview; empty cells get null text so a
     * reused cell shows no stale name.
     */
    private ListCell<String> fontCellFactory(ListView<String> param) {
        return new ListCell<>() {
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    this.setText(null);
                } else {
                    this.setFont(javafx.scene.text.Font.font(item));
                    this.setText(item);
                }
            }
        };
    }

    /**
     * Cells read "resultName (name)", e.g. an item with result name Glucose and name GLU shows
     * "Glucose (GLU)".
     */
    private ListCell<ActivityResultField> resultFieldFactory(ListView<ActivityResultField> param) {
        return new ListCell<>() {
            protected void updateItem(ActivityResultField item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    this.setText(null);
                } else {
                    this.setText(new StringBuilder(String.valueOf(item.getResultName())).append(" (").append(item.getName()).append(")").toString());
                }
            }
        };
    }

    /**
     * Panes, Lines and ImageElements are editable only when their parent is a BorderPane;
     * otherwise the selection becomes null, which clears and disables the controls in each of the
     * four setters below.
     */
    @Override
    public void setData(SelectedNode data) {
        if (data != null) { // Single reference node. Either Normal Node || child in tab
            Node item = data.item;
            if (item instanceof Pane || item instanceof Line || item instanceof ImageElement) { // discard as non-edit unless placed in a BorderPane
                if (!(item.getParent() instanceof BorderPane)) {
                    data = null;
                }
            }
        }
        this.settingData = true;
        this.selecteData = data;
        setAlignment(data);
        setDecimals(data);
        setResultID(data);
        setText(data);
        this.settingData = false;
    }

    /**
     * Offers values that fit the node: Side for tabs and tab panes, and Pos ranges by enum order
     * otherwise. CENTER_LEFT..CENTER_RIGHT gives 3 values for a NumberField;
     * TOP_LEFT..BOTTOM_RIGHT gives 9 for a Labeled, leaving out the BASELINE values.
     */
    private void setAlignment(SelectedNode data) {
        if (data != null && (data.item instanceof Labeled || data.item instanceof TabPane || data.item instanceof NumberField)) {
            EnumSet<?> options = null;
            Enum<?> value = null;
            // The tab case is tested first, so a tab is edited through its TabPane's side.
            if (data.isTab || data.item instanceof TabPane) {
                options = EnumSet.allOf(Side.class);
                TabPane tp = data.isTab ? data.getTab().getTabPane() : (TabPane) data.item;
                value = tp.getSide();
            } else if (data.item instanceof NumberField) {
                options = EnumSet.range(Pos.CENTER_LEFT, Pos.CENTER_RIGHT);
                value = ((NumberField) data.item).getAlignment();
            } else {
                options = EnumSet.range(Pos.TOP_LEFT, Pos.BOTTOM_RIGHT);
                value = ((Labeled) data.item).getAlignment();
            }
            alignment.setDisable(false);
            alignment.setItems(FXCollections.observableArrayList(options));
            alignment.setValue(value);
        } else {
            alignment.setValue(null);
            alignment.setDisable(true);
        }
    }

    /**
     * amt stays empty unless the node is a NumberField, and the empty string both clears and
     * disables the field; two decimal places show as "2".
     */
    private void setDecimals(SelectedNode data) {
        String amt = "";
        if (data != null) { // Single reference node. Either Normal Node || child in tab
            if (data.item instanceof NumberField) {
                amt += ((NumberField) data.item).getDecimalPlaces();
            }
        }
        decimals.setDisable(amt.isEmpty());
        decimals.setText(amt);
    }

    /**
     * The node's id serves as the result id, and only text inputs and check boxes can carry one.
     */
    private void setResultID(SelectedNode data) {
        if (data != null) { // Single reference node. Either Normal Node || child in tab
            if (data.item instanceof TextInputControl || data.item instanceof CheckBox) {
                result.setText(data.item.getId());
                result.setDisable(false);
            } else {
                result.setDisable(true);
                result.setValue(null);
            }
        } else {
            result.setDisable(true);
            result.setValue(null);
        }
    }

    /**
     * Works in two passes: a Labeled first fills the text and font controls, then a TextField,
     * TabPane or BorderPane child relabels the text field and takes over its value and the option
     * box.
     */
    private void setText(SelectedNode data) {
        textLabel.setText("Text:");
        // The option box starts enabled only while the font family combo is visible ("Hide if
        // Empty" mode); the TextField pass below re-enables it in either mode.
        textOption.setDisable(!fontName.isVisible());
        textOption.setSelected(false);
        if (data != null && data.item instanceof Labeled) {
            Labeled label = (Labeled) data.item;
            text.setText(label.getText());
            text.setDisable(false);
            Font font = label.getFont();
            fontName.setValue(font.getFamily());
            fontName.setDisable(data.isTab);
            // Bold and italic are read from the font's style name, e.g. "Bold Italic" ticks both
            // boxes.
            fontBold.setSelected(font.getStyle().contains("Bold"));
            fontBold.setDisable(data.isTab);
            fontItalic.setSelected(font.getStyle().contains("Italic"));
            fontItalic.setDisable(data.isTab);
            fontSize.clear();
            // Size shown as a double, e.g. 12 becomes "12.0", which changeFont parses back with
            // Double.parseDouble.
            fontSize.setText(font.getSize() + "");
            fontSize.setDisable(data.isTab);
            if (label instanceof ReportTextElement) {
                textOption.setSelected(((ReportTextElement) label).getDeleteOnEmpty());
            }
        } else {
            fontName.setValue(null);
            fontName.setDisable(true);
            fontBold.setSelected(false);
            fontBold.setDisable(true);
            fontItalic.setSelected(false);
            fontItalic.setDisable(true);
            fontSize.setDisable(true);
            fontSize.setText(null);
            text.setDisable(true);
            text.setText(null);
        }
        if (data != null) {
            // A TextField is not Labeled, so the first pass disabled the text field; here it shows
            // the prompt text as a default value and the option box means read only.
            if (data.item instanceof TextField) {
                textLabel.setText("Default:");
                TextField field = (TextField) data.item;
                text.setText(field.getPromptText());
                textOption.setSelected(!field.isEditable());
                textOption.setDisable(false);
                text.setDisable(false);
            } else if (data.item instanceof TabPane || data.item.getParent() instanceof BorderPane) {
                textLabel.setText("Controller:");
                Object user = data.item.getUserData();
                text.setText((user == null) ? "" : user.toString());
                textOption.setDisable(true);
                textOption.setSelected(false);
                text.setDisable(false);
            }
        }
    }

    /**
     * A Side applies to the tab pane; a Pos applies to a NumberField or a Labeled, and for a
     * Labeled its horizontal part also sets the text alignment.
     */
    @FXML
    private void changeAlignment() {
        if (!this.settingData && this.selecteData != null) {
            Enum<?> value = alignment.getValue();
            if (value instanceof Side && (selecteData.isTab || selecteData.item instanceof TabPane)) {
                Side tabSide = (Side) value;
                TabPane tp = selecteData.isTab ? selecteData.getTab().getTabPane() : (TabPane) selecteData.item;
                tp.setSide(tabSide);
            } else if (value instanceof Pos) {
                if (selecteData.item instanceof NumberField) {
                    ((NumberField) selecteData.item).setAlignment((Pos) value);
                } else if (selecteData.item instanceof Labeled) {
                    ((Labeled) selecteData.item).setAlignment((Pos) value);
                    TextAlignment textAlignment;
                    // E.g. BOTTOM_CENTER gives CENTER; JUSTIFY is left for the BASELINE values,
                    // which the Labeled range in setAlignment does not offer.
                    switch ((Pos) value) {
                    case TOP_LEFT:
                    case CENTER_LEFT:
                    case BOTTOM_LEFT:
                        textAlignment = TextAlignment.LEFT;
                        break;
                    case TOP_CENTER:
                    case CENTER:
                    case BOTTOM_CENTER:
                        textAlignment = TextAlignment.CENTER;
                        break;
                    case TOP_RIGHT:
                    case CENTER_RIGHT:
                    case BOTTOM_RIGHT:
                        textAlignment = TextAlignment.RIGHT;
                        break;
                    default:
                        textAlignment = TextAlignment.JUSTIFY;
                    }
                    ((Labeled) selecteData.item).setTextAlignment(textAlignment);
                }
            }
        }
    }

    /**
     * The decimals text is parsed with Integer.parseInt, so it must hold a whole number.
     */
    @FXML
    private void changeDecimals() {
        if (!this.settingData && this.selecteData != null && selecteData.item instanceof NumberField) {
            ((NumberField) selecteData.item).setDecimalPlaces(Integer.parseInt(decimals.getText()));
        }
    }

    /**
     * Rebuilds the font from the four font controls, then checks whether the family has bold and
     * italic faces and disables the box for any face it lacks.
     */
    @FXML
    private void changeFont() {
        if (!this.settingData && this.selecteData != null && selecteData.item instanceof Labeled) {
            // Any failure, such as an unparsable size, ends the update with a warning.
            try {
                double size = Double.parseDouble(fontSize.getText());
                // Inline style and the "label" style class are removed so CSS cannot set the font
                // over the one set in code.
                selecteData.item.setStyle("");
                selecteData.item.getStyleClass().remove("label");
                FontWeight weight = fontBold.isSelected() ? FontWeight.BOLD : FontWeight.NORMAL;
                FontPosture posture = fontItalic.isSelected() ? FontPosture.ITALIC : FontPosture.REGULAR;
                javafx.scene.text.Font newFont = javafx.scene.text.Font.font(fontName.getValue(), weight, posture, size);
                ((Labeled) selecteData.item).setFont(newFont);
                // Asking for a bold face of a family that has none gives back a font whose style
                // name lacks "bold", so canDoBold is false and the box is cleared and disabled.
                javafx.scene.text.Font boldTest = javafx.scene.text.Font.font(fontName.getValue(), FontWeight.BOLD, size);
                boolean canDoBold = boldTest.getStyle().toLowerCase().contains("bold");
                fontBold.setSelected(canDoBold && weight == FontWeight.BOLD);
                boldLabel.setDisable(!canDoBold);
                fontBold.setDisable(!canDoBold);
                if (selecteData.item instanceof Label) {
                    // For labels whose grandparent is not a VBox, bold is also shown through the
                    // greylabel style class, removed first so it is never added twice.
                    if (!(selecteData.item.getParent().getParent() instanceof VBox)) { // CSS Labels
                        selecteData.item.getStyleClass().remove("greylabel");
                        if (fontBold.isSelected()) {
                            selecteData.item.getStyleClass().add("greylabel");
                        }
                    }
                }
                javafx.scene.text.Font italicTest = javafx.scene.text.Font.font(fontName.getValue(), FontPosture.ITALIC, size);
                boolean canDoItalic = italicTest.getStyle().toLowerCase().contains("italic");
                fontItalic.setSelected(canDoItalic && posture == FontPosture.ITALIC);
                fontItalic.setDisable(!canDoItalic);
            } catch (Exception e) {
                Notifier.INSTANCE.notifyWarning("Font", String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * The option box means read only for a TextField (the inverse of editable) and hide-if-empty
     * for a ReportTextElement, matching the label set by setFontFamilyVisible.
     */
    @FXML
    private void changeOption() {
        if (!this.settingData && this.selecteData != null) {
            if (selecteData.item instanceof TextField) {
                ((TextField) selecteData.item).setEditable(!textOption.isSelected());
            }
            if (selecteData.item instanceof ReportTextElement) {
                ((ReportTextElement) selecteData.item).setDeleteOnEmpty(textOption.isSelected());
            }
        }
    }

    /**
     * The characters &, >, < and \ are replaced in the combo rather than stored; the id is set and
     * the listener told only when the text needed no replacement. E.g. "a&b" becomes "a+b" in the
     * combo with the id unchanged, and committing "a+b" then sets it.
     */
    @FXML
    private void changeResultID(ActionEvent AE) {
        if (!this.settingData && this.selecteData != null) {
            String resulText = result.getText();
            if (resulText != null) {
                if (resulText.contains("&")) {
                    result.setText(resulText.replace('&', '+'));
                }
                if (resulText.contains(">")) {
                    result.setText(resulText.replace('>', '+'));
                }
                if (resulText.contains("<")) {
                    result.setText(resulText.replace('<', '-'));
                }
                if (resulText.contains("\\")) {
                    result.setText(resulText.replace('\\', '/'));
                }
                // Any replacement above changed the combo text, so equality means the text was
                // already acceptable.
                if (resulText.equals(result.getText())) {
                    selecteData.item.setId(resulText);
                    notifyEditorUpdateListener(this.selecteData, NotifyType.UPDATE);
                }
            }
        }
    }

    /**
     * Does nothing when no listener is set or the data is null.
     */
    private void notifyEditorUpdateListener(Object newData, NotifyType type) {
        if (updateListener != null && newData != null) {
            updateListener.updated(newData, type);
        }
    }

    public void setEditorUpdateListener(EditorUpdateListener<Object> ESL) {
        this.updateListener = ESL;
    }

    /**
     * The length check comes first: 101 characters gives the warning "Text exceeds 100 characters
     * by 1" and nothing is applied.
     */
    @FXML
    private void changeText() {
        text.getStyleClass().remove(CHECK);
        if (text.getText().length() > MAX_TEXT_LEN) {
            Notifier.INSTANCE.notifyWarning("Value to Long !",
                    new StringBuilder("Text exceeds ").append(MAX_TEXT_LEN).append(" characters by ").append(text.getText().length() - MAX_TEXT_LEN).toString());
            text.getStyleClass().add(CHECK);
            return;
        }
        // Branch order matters: a tab is renamed before any node test, and a Labeled inside a
        // BorderPane skips the text branch and falls through to the controller branch.
        if (selecteData.isTab) {
            selecteData.getTab().setText(text.getText());
        } else if (selecteData.item instanceof Labeled && !(selecteData.item.getParent() instanceof BorderPane)) {
            ((Labeled) selecteData.item).setText(text.getText());
        } else if (selecteData.item instanceof TextField) {
            ((TextField) selecteData.item).setPromptText(text.getText());
        } else if (selecteData.item instanceof TabPane) {
            selecteData.item.setUserData(text.getText());
        } else if (selecteData.item.getParent() instanceof BorderPane) { // Controller name
            String id = selecteData.item.getId();
            if (id != null && !id.isEmpty()) {
                if (text.getText().isBlank()) {
                    if (id.endsWith("panel")) {
                        selecteData.item.setId(null);
                    } else {
                        selecteData.item.setId("");
                    }
                }
            } else if (!text.getText().isBlank()) {
                selecteData.item.setId("panel");
            }
            selecteData.item.setUserData(text.getText());
        }
        // An enabled, empty result id defaults to the text just entered.
        if (!result.isDisabled() && (result.getText() == null || result.getText().isEmpty())) {
            result.setText(text.getText());
        }
    }

    /**
     * Switches the option box's meaning; setText enables that box only while the family combo is
     * visible.
     */
    protected void setFontFamilyVisible(boolean visible) {
        if (visible) {
            optionLabel.setText("Hide if Empty:");
        } else {
            optionLabel.setText("Read Only:");
        }
        fontName.setVisible(visible);
    }

    @Override
    public String getTitle() {
        return "Control Attribute Editor";
    }

    @Override
    public Node getView() {
        return rootNode;
    }

    /**
     * Drops the listener and the selection; the controls keep their last values.
     */
    @Override
    public void dispose() throws Exception {
        this.updateListener = null;
        this.selecteData = null;
    }

}
