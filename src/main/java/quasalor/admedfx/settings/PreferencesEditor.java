/*
 * Builds and runs a JavaFX preferences form for one user, or for the system settings when the user
 * is null, from the Settings enums StrValue, IntValue and BooleanValue. setData loads the user's
 * items and calls initialize, which asks getRow for one row per key; each row's control is
 * recorded in fieldMap, comboMap or checkBoxMap under its SettingsItem. The Save button calls
 * isDirty, which compares each control with the stored "name: value" text of its key and fills
 * dirtyList, and then save, which writes those items through Settings.save and rebuilds the form.
 * setData must run before getView is shown, because rootNode is empty until initialize fills it.
 */
package quasalor.admedfx.settings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import quasalor.admedfx.tables.Language;
import quasalor.admedfx.tables.ReportTemplate;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.Settings.BooleanValue;
import quasalor.admedfx.tables.Settings.IntValue;
import quasalor.admedfx.tables.Settings.SettingsItem;
import quasalor.admedfx.tables.Settings.StrValue;
import quasalor.admedfx.tables.User;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.GlowHandler;
import quasalor.javafx.NumberField;
import quasalor.javafx.StatusBar;
import quasalor.javafx.editors.IEditor;

/**
 * Preferences dialog
 *
 */
public class PreferencesEditor  extends Application implements IEditor<User>{

    private final BorderPane rootNode = new BorderPane();
    /**
     * Text and password fields, including NumberFields, keyed by setting; isDirty and save read
     * their text.
     */
    private final Map<SettingsItem, TextInputControl> fieldMap = new HashMap<>();
    /**
     * Language and report-template combos; the template combos carry their Settings.Report as
     * userData, which resetAction uses to tell them apart.
     */
    private final Map<SettingsItem, ComboBox<?>> comboMap = new HashMap<>();
    private final Map<SettingsItem, CheckBox> checkBoxMap = new HashMap<>();
    /**
     * Filled only by isDirty and read by save, so save writes nothing new unless isDirty ran
     * first, as the Save button ensures.
     */
    private final List<SettingsItem> dirtyList = new ArrayList<>();
    private final GlowHandler glowHandler = new GlowHandler();
    /**
     * Icon on the per-row label that resets a user's setting.
     */
    private final Image GEAR = new Image("/icons/gear.png");
    private Tooltip tip;
    /**
     * Indexes into the key's toString split on ": ", where part 0 is the display name and part 1
     * the stored value.
     */
    private static final int NAME = 0;
    private static final int VALUE = 1;
    /**
     * Style class for values that need a look, such as a setting with no system value or one just
     * reset.
     */
    private static final String CHECK = "check";
    /**
     * Style class for invalid input; isDirty skips text fields carrying it, so such values are
     * never saved.
     */
    private static final String ERROR = "mandatory";

    /**
     * Items returned by Settings.load for the current user; a key in this set gets a reset label
     * when a user is set, and no warning when none is.
     */
    private Set<SettingsItem> userItems;
    private User user;
    private boolean editable = true;

    /**
     * sets up the form
     */
    @SuppressWarnings("unchecked")
    private void initialize() {
        final int INSET_VALUE = 12;

        ScrollPane scroll = new ScrollPane();
        VBox content = new VBox(9);
        content.setFillWidth(true);
        content.setPadding(new Insets(INSET_VALUE));
        // Keeps the content just narrower than the scroll pane, so with the horizontal bar turned
        // off nothing is clipped sideways.
        content.prefWidthProperty().bind(scroll.widthProperty().subtract(INSET_VALUE));
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setContent(content);

        ObservableList<Node> children = content.getChildren();
        // Rows follow the enum's declaration order.
        for(StrValue key : StrValue.values()) {
            switch (key) {
                case SETTINGS_PASS:
                    // added below, with the boolean settings
                    break;

                 // The password's controls are moved onto the end of the last row already added,
                 // so this key must not be the first one listed and joins the row of the key
                 // before it.
                 case SMTP_PASS:
                     HBox passBox = (HBox) getRow(key);
                    // add an indent
                    passBox.getChildren().add(0, new Label("  "));
                    ((HBox) children.get(children.size() - 1))
                            .getChildren().addAll(passBox.getChildren());
                    break;

               default:
                    children.add(getRow(key));
            }
        }

        // put rest on right hand side
        VBox intPrefBox = new VBox(9);
        // Number and template settings go in the left column, booleans in the right.
        for(IntValue key : IntValue.values()) {
            intPrefBox.getChildren().add(getRow(key));
        }

        VBox booleanPrefBox = new VBox(13);
        booleanPrefBox.setAlignment(Pos.BOTTOM_RIGHT);
        for(BooleanValue key : BooleanValue.values()) {
            booleanPrefBox.getChildren().add(getRow(key));
        }
        // needed for possible password changes
        booleanPrefBox.getChildren().add(getRow(StrValue.SETTINGS_PASS));

        children.add(new HBox(30, intPrefBox, new Separator(Orientation.VERTICAL), booleanPrefBox));

        // add listener to DAY_PLANNER_START/END, so validates on focus out
        ChangeListener<Boolean> valueCheck =
                (ObservableValue<? extends Boolean> ov,
                Boolean wasFocused, Boolean focused)
                -> dayPlannerValueCheck(ov, wasFocused, focused);

        // Both day-planner fields share one listener, so leaving either one checks the pair
        // together.
        fieldMap.get(IntValue.DAY_PLANNER_START).focusedProperty()
                .addListener(valueCheck);
        fieldMap.get(IntValue.DAY_PLANNER_END).focusedProperty()
                .addListener(valueCheck);

        // isDirty is called before save so dirtyList holds the current changes.
        Button saveBut = new Button("Save Preferences");
        saveBut.setOnAction((ActionEvent event) -> {
            if (isEditable() && isDirty()) {
                save();
            }
        });

        HBox buttonBox = new HBox();
        buttonBox.setAlignment(Pos.CENTER);
        buttonBox.getChildren().add(saveBut);
        buttonBox.setPadding(new Insets(INSET_VALUE, 0, 0, 0));
        content.getChildren().add(buttonBox);

        rootNode.getStylesheets().add("/styles/base.css");
        rootNode.setPadding(new Insets(INSET_VALUE));
        rootNode.setPrefSize(750, 400);
        // setBottom takes buttonBox out of content, so the Save button sits below the scroll area
        // rather than inside it.
        rootNode.setBottom(buttonBox);
        rootNode.setCenter(scroll);

        tip = new Tooltip("Clear user setting and revert to system setting.");
    }

    /**
     * check DAY_PLANNER_START/END are valid
     */
    private void dayPlannerValueCheck(ObservableValue<? extends Boolean> ov,
            Boolean wasFocused, Boolean focused) {
        // Empty start counts as 0 and empty end as 24; start above 23, end above 24, or start
        // after end marks the offending field with ERROR. For example, start 18 and end 8 mark
        // both fields, and start 9 with end 17 marks neither.
        TextInputControl startField = fieldMap.get(IntValue.DAY_PLANNER_START);
        TextInputControl endField = fieldMap.get(IntValue.DAY_PLANNER_END);
        // Clears CHECK as well, so the "no system value" mark goes away after the first focus
        // change.
        startField.getStyleClass().removeAll(CHECK, ERROR);
        endField.getStyleClass().removeAll(CHECK, ERROR);
        String startStr = startField.getText();
        String endStr = endField.getText();
        int dayStart = startStr.isEmpty() ? 0 : Integer.parseInt(startStr);
        int dayEnd = endStr.isEmpty() ? 24 : Integer.parseInt(endStr);
        if (dayStart > 23 || dayStart > dayEnd) {
            startField.getStyleClass().add(ERROR);
        }

        if (dayEnd > 24 || dayEnd < dayStart) {
            endField.getStyleClass().add(ERROR);
        }
    }

    /**
     * return row with SettingsItem key's value and the relevant control
     */
    private Node getRow(SettingsItem key) {
        // The label shows the name part; the control starts with the value part, or with empty
        // text when the key has no value part.
        HBox row = new HBox(6);
        row.setAlignment(Pos.CENTER_LEFT);
        String[] setting = key.toString().split(": ");
        row.getChildren().add(new Label(setting[NAME] + ":"));
        Node node = null;
        ComboBox<?> combo = null;
        if (key instanceof StrValue) {
            switch ((StrValue) key) {
                case DEFAULT_LANGUAGE:
                    List<Language> langList = VisionsMap.getLanguages();
                    // Both inserts go at index 0, so "From Patient" ends up first and "None /
                    // Prompt" second in the list.
                    langList.add(0, new Language("None / Prompt"));
                    langList.add(0, new Language("From Patient"));
                    combo = new ComboBox<>(
                            FXCollections.observableList(langList));
                    combo.getEditor().setText(setting.length > 1 ? setting[VALUE] : "");
                    combo.setEditable(true);
                    break;
                // Falls through to SMTP_PASS to get a PasswordField; the shown text becomes
                // "Password Hash", which isDirty also uses as the old value, so an untouched field
                // stays clean.
                case SETTINGS_PASS:
                    setting = new String[] {setting[NAME], "Password Hash"};
                case SMTP_PASS:
                    node = new PasswordField();
                    break;
                default:
                    node = new TextField();
            }
            if (node != null) {
                HBox.setHgrow(node, Priority.ALWAYS);
            }
        } else if (key instanceof BooleanValue) {
            // A check box is neither node nor combo, so the '!' disabling and the no-system-value
            // warning below never touch boolean rows.
            CheckBox check = new CheckBox();
            check.setSelected(Settings.getValue((BooleanValue) key));
            row.setAlignment(Pos.CENTER_RIGHT);

            row.getChildren().add(check);
            checkBoxMap.put(key, check);
        } else { // Integer
            switch ((IntValue) key) {
                case SICKNOTE_TEMPLATE_ID:
                    combo = getComboField(Settings.Report.SICK_NOTE);
                    break;
                case SCRIPT_TEMPLATE_ID:
                    combo = getComboField(Settings.Report.PRESCRIPTION);
                    break;
                default:
                    int len = key == IntValue.TEL_COUNTRY_CODE ? 3 : 2;
                    NumberField numField = new NumberField(len, 0);
                    numField.setAllowNegative(false);
                    node = numField;
            }
        }
        if (node != null) {
            ((TextInputControl) node).setText(setting.length > 1 ? setting[VALUE] : "");
            row.getChildren().add(node);
            fieldMap.put(key, (TextInputControl) node);
            // Only the date format row gets a live preview of today's date beside its pattern.
            if (key == StrValue.DATE_FORMAT) {
                row.getChildren().add(getDateFormatDisplay((TextInputControl) node));
            }
        } else if (combo != null) {
            row.getChildren().add(combo);
            comboMap.put(key, combo);
        }

        // add resetter for user settings
        if (user != null) {
            // With a user, names starting with '!' make the text control disabled, and settings
            // the user has overridden get a gear label carrying the key in its userData for
            // resetAction.
            if (setting[NAME].charAt(0) == '!') {
                if (node != null) {
                    ((TextInputControl) node).setDisable(true);
                }
            } else if (userItems.contains(key)) {
                Label reset = new Label();
                reset.setGraphic(new ImageView(GEAR));
                reset.addEventHandler(MouseEvent.ANY, glowHandler);
                reset.setOnMouseClicked((Event event) -> resetAction((MouseEvent) event));
                row.getChildren().add(reset);
                reset.setUserData(key);
                reset.setTooltip(tip);
            }
        } else {
            // Without a user, a key missing from userItems whose name does not start with '!' is
            // marked CHECK with a warning tooltip.
            if (!userItems.contains(key) && setting[NAME].charAt(0) != '!') {
                String MESSAGE = "No system DB value found, possible User value !";

                if (node != null) {
                    ((TextInputControl) node).setTooltip(new Tooltip(MESSAGE));
                    ((TextInputControl) node).getStyleClass().add(CHECK);
                } else if (combo != null) {
                    combo.setTooltip(new Tooltip(MESSAGE));
                    combo.getStyleClass().add(CHECK);
                }
            }
        }

        return row;
    }

    /**
     * setup a combobox that can be used to select user report templates
     */
    private ComboBox<ReportTemplate> getComboField(Settings.Report repType) {
        // When no report matches the type, the letter list is offered instead, so the combo still
        // has choices.
        List<ReportTemplate> reportList = ReportTemplate.getReportsLike(repType);
        if (reportList.isEmpty()) {
            reportList = VisionsMap.getLetterList(false);
        }

        ComboBox<ReportTemplate> combo = new ComboBox<>(
                FXCollections.observableList(reportList));
        combo.setValue(Settings.getReportTemplate(repType));
        // The report type stored here is how resetAction recognises a template combo and reloads
        // its template.
        combo.setUserData(repType);
        HBox.setHgrow(combo, Priority.ALWAYS);

        return combo;
    }

    /**
     * listen to change in DateFormat and put sample date in the following field
     */
    private Node getDateFormatDisplay(TextInputControl field) {
        // The preview starts with today's date in the current date format and is then kept up to
        // date by DateFormatCheck as the pattern is typed.
        String example = Settings.getDateFormat().format(new Date());
        TextField display = new TextField(example);
        HBox.setHgrow(display, Priority.ALWAYS);
        display.setEditable(false);
        DateFormatCheck formatCheck = new DateFormatCheck(field, display);
        field.focusedProperty().addListener(formatCheck);
        field.setOnKeyReleased(formatCheck);

        return display;
    }

    /**
     * remove current value and reset to System one
     */
    private void resetAction(MouseEvent mouseEvent) {
        // The glow handler feeds every mouse event to this label, but only a click resets; all
        // events are consumed at the end.
        if (mouseEvent.getEventType() == MouseEvent.MOUSE_CLICKED) {
            SettingsItem item = (SettingsItem) ((Label) mouseEvent.getSource()).getUserData();
            // A null result means no value to show, so the control is marked CHECK with a restart
            // hint and a "?" prompt.
            String newValue = Settings.resetValue(user, item);

            TextInputControl field = fieldMap.get(item);
            if (field != null) {
                field.setText(newValue);
                if (newValue == null) {
                    field.getStyleClass().add(CHECK);
                    field.setTooltip(new Tooltip("Need to restart program to see system value."));
                    field.setPromptText("?");
                }

            } else if (item instanceof BooleanValue) {
                // A check box is left as it is when there is no value to show.
                if (newValue != null) {
                    checkBoxMap.get(item).setSelected(Boolean.parseBoolean(newValue));
                }
            } else {
                ComboBox<?> combo = comboMap.get(item);
                if (newValue != null) {
                    // Template combos reload the now current template; the language combo shows
                    // the returned text in its editor.
                    if (combo.getUserData() instanceof Settings.Report) {
                        ReportTemplate comboValue
                                = Settings.getReportTemplate((Settings.Report) combo.getUserData());
                        ((ComboBox<ReportTemplate>) combo).setValue(comboValue);
                    } else {
                        combo.getEditor().setText(newValue);
                    }
                } else {
                    combo.getSelectionModel().clearSelection();
                    combo.setTooltip(new Tooltip("Need to restart program to see system value."));
                    combo.getStyleClass().add(CHECK);
                    combo.setPromptText("?");
                }
            }
            ((Label) mouseEvent.getSource()).setDisable(true);
        }
        mouseEvent.consume();
    }

    @Override
    public void setData(User data) {
        // Rebuilds the whole form for the given user; checkBoxMap is not cleared, but every
        // boolean key is put again, replacing the old entry.
        user = data;
        userItems = Settings.load(data);
        fieldMap.clear();
        comboMap.clear();
        dirtyList.clear();
        initialize();
    }

    @Override
    public boolean isDirty() {
        // A text field is dirty when the key's "name: value" text does not end with ": " plus the
        // field's text; for example "DATE_FORMAT: dd/MM/yyyy" with text "dd/MM/yyyy" stays clean.
        dirtyList.clear();
        String oldText, newText;
        for (Map.Entry<SettingsItem, TextInputControl> item : fieldMap.entrySet()) {
            if (!item.getValue().getStyleClass().contains(ERROR)) {
                if (item.getKey() == StrValue.SETTINGS_PASS) {
                    oldText = ": Password Hash";
                } else {
                    oldText = item.getKey().toString();
                }

                newText = ": " + item.getValue().getText();
                if (!oldText.endsWith(newText)) {
                    dirtyList.add(item.getKey());
                }
            }
        }

        // Combos count only when something is selected; a template is compared by its id, the
        // language by its editor text.
        for (Map.Entry<SettingsItem, ComboBox<?>> item : comboMap.entrySet()) {
            Object selected = item.getValue().getSelectionModel().getSelectedItem();
            if (selected != null) {
                oldText = item.getKey().toString();
                if (selected instanceof ReportTemplate) {
                    newText = ": " + ((ReportTemplate) selected).getId();
                } else {
                    newText = ": " + item.getValue().getEditor().getText();
                }
                if (!oldText.endsWith(newText)) {
                    dirtyList.add(item.getKey());
                }
            }
        }

        // Check boxes are compared with the boolean value Settings returns for the key.
        for (Map.Entry<SettingsItem, CheckBox> item : checkBoxMap.entrySet()) {
            if (item.getValue().isSelected() != Settings.getValue((Settings.BooleanValue) item.getKey())) {
                dirtyList.add(item.getKey());
            }
        }
        if (dirtyList.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public EditorSaveResult save() {
        // Each dirty item takes its value from its text field, its check box as "true" or "false",
        // or its combo as template id or editor text.
        for (SettingsItem setting : dirtyList) {
            TextInputControl dirtyField = fieldMap.get(setting);
            String newValue = null;
            if (dirtyField == null) {
                if (setting instanceof Settings.BooleanValue) {
                    newValue = checkBoxMap.get(setting).isSelected() + "";
                } else {
                    ComboBox<?> combo = comboMap.get(setting);
                    Object selected = combo.getValue();
                    if (selected instanceof ReportTemplate) {
                        newValue = ((ReportTemplate) selected).getId();
                    } else {
                        newValue = combo.getEditor().getText();
                    }
                }
            } else {
                newValue = dirtyField.getText();
            }

            Settings.save(user, setting, newValue);
        }

        StatusBar.setText(getTitle() + " Saved.");
        // Reloading rebuilds the rows so their stored values and reset labels match what was
        // saved; with no user the form is not rebuilt.
        if (user != null) {
            setData(user);
        }

        return EditorSaveResult.SAVED;
    }

    @Override
    public String getTitle() {
        // Gives "<formal name> Preferences" for a user and plain "Preferences" otherwise.
        String userName = user != null ? (user.getFormalName() + " ") : "";
        return userName + "Preferences";
    }

    @Override
    public Node getView() {
        return rootNode;
    }

    @Override
    public boolean setEditable(boolean ed) {
        // isReadOnly is always false, so editable always takes the requested value and the method
        // returns true.
        if (!isReadOnly()) {
            editable = ed;
        }
        if (ed == editable) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isEditable() {
        if (!isReadOnly() && editable) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Get/control/set a date format's pattern
     */
    private static class DateFormatCheck implements EventHandler<KeyEvent>,
            ChangeListener<Boolean> {

        private final TextInputControl patternField;
        private final TextInputControl testField;
        /**
         * Result of the last pattern test made on a key release; true until a pattern fails.
         */
        private boolean passed = true;

        public DateFormatCheck(TextInputControl pattern, TextInputControl test) {
            patternField = pattern;
            testField = test;
        }

        @Override
        public void handle(KeyEvent event) {
            try {
                // An invalid pattern makes SimpleDateFormat throw, and the exception message is
                // shown in the preview instead of a date.
                DateFormat test = new SimpleDateFormat(patternField.getText());
                testField.setText(test.format(new java.util.Date()));
                passed = true;
            } catch (Exception ex) {
                testField.setText(ex.getMessage());
                passed = false;
            }
        }

        @Override
        public void changed(ObservableValue<? extends Boolean> observable,
                Boolean wasFocused, Boolean focused) {
            // Any focus change clears the marks; on losing focus the field gets ERROR if the last
            // typed pattern failed, which keeps it out of isDirty.
            patternField.getStyleClass().removeAll(CHECK, ERROR);
            if (!focused) {
                if (!passed) {
                    patternField.getStyleClass().add(ERROR);
                }
            }

        }
    }

    @Override
    public void dispose() throws Exception {
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Runs the form standalone with a status bar and no user, so it edits the system settings.
        rootNode.setTop(StatusBar.getStatusBar());
        setData(null);

        Scene main = new Scene((Parent) getView(), 800, 600);
        main.getStylesheets().add("/styles/base.css");
        main.setFill(Color.LIGHTGREY);
        primaryStage.setTitle("Ivory Preferences");
        primaryStage.setResizable(true);
        primaryStage.setScene(main);
        primaryStage.show();
    }

    public static void main(String[] args) {
        launch(PreferencesEditor.class, args);
    }

}
