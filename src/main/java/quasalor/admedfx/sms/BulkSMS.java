/*
 * Drives a tabbed JavaFX screen that sends appointment SMS messages in bulk and edits the settings
 * used to reach the SMS gateway API. setData locks the editor and starts LoadSettingsTask on a
 * background thread; its succeeded fills the fields from SmsSettings, unlocks editing and then
 * starts CreditBalanceTask to fetch the credit balance. Templates are SmsTemplate rows whose text
 * holds a JSON object keyed by language name plus a "marketing" flag, tracked through smsTemplate,
 * templates and tempText. The API settings tab is enabled only while a padlock proxy editor is
 * unlocked. isDirty rebuilds dirtyMap by comparing each field with SmsSettings, save writes that
 * map, and handleNext or handleSendTest swap the current tab's content for a SendBulk view until
 * its close listener puts it back.
 */
package quasalor.admedfx.sms;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.converter.DefaultStringConverter;

import quasalor.admedfx.spelling.SpellCheckedStyledTextArea;
import quasalor.admedfx.tables.AppointmentSms;
import quasalor.admedfx.tables.Language;
import quasalor.admedfx.tables.NonWorkDay;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.SmsSettingsBase.BooleanValue;
import quasalor.admedfx.tables.SmsSettingsBase.DoubleValue;
import quasalor.admedfx.tables.SmsSettingsBase.JsonValue;
import quasalor.admedfx.tables.SmsSettingsBase.SettingsItem;
import quasalor.admedfx.tables.SmsSettingsBase.StrValue;
import quasalor.admedfx.tables.SmsTemplate;
import quasalor.admedfx.tables.Specialist;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.broadcast.SendsMessage;
import quasalor.javafx.ComboPromptTextCell;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.FxmlBase;
import quasalor.javafx.IconManager;
import quasalor.javafx.NumberField;
import quasalor.javafx.NumberFieldTableCellFactory;
import quasalor.javafx.StatusBar;
import quasalor.javafx.TableRowStyler;
import quasalor.javafx.UpperCaseField;
import quasalor.javafx.editors.AbstractEditor;
import quasalor.javafx.editors.IEditor.EditorSaveResult;
import quasalor.javafx.editors.MessageAwareEditor;
import quasalor.javafx.editors.UnlockPrompt;
import quasalor.util.HttpService;

import others.controlsfx.control.Action;
import others.controlsfx.dialog.DialogAction;
import others.controlsfx.dialog.DialogType;
import others.controlsfx.dialog.ExceptionDialog;
import others.hansolo.enzo.Notifier;
import others.ralleytn.simple.json.JSONArray;
import others.ralleytn.simple.json.JSONFormatter;
import others.ralleytn.simple.json.JSONObject;
import others.ralleytn.simple.json.JSONParseException;
import others.ralleytn.simple.json.JSONParser;
import others.schudt.fxcontrols.calendar.DatePicker;
import others.security.PC_User;

public class BulkSMS extends MessageAwareEditor<Void> implements SendsMessage
{
    /**
     * Tab index 0 is selected when the padlock locks and index 1 when it unlocks; report tabs
     * added by showPatientList come after these.
     */
    @FXML private TabPane rootNode;

    @FXML private CheckBox skipNonWorkdays;

    @FXML private NumberField daysAhead;
    @FXML private NumberField creditBal;
    @FXML private DatePicker targetDate;

    @FXML private ComboBox<String> csvType;
    @FXML private TextField csvField;

    @FXML private TableView<SmsTemplate> tempList;
    @FXML private TableColumn<SmsTemplate, String> tempCol;
    @FXML private SpellCheckedStyledTextArea tempEditor;

    @FXML private ComboBox<Language> language;
    @FXML private TableView<Specialist> specPhones;
    @FXML private TableColumn<Specialist, String> drCol;
    @FXML private TableColumn<Specialist, String> telCol;
    @FXML private TableColumn<Specialist, String> placeCol;

    @FXML private ComboBox<String> postCombo;
    @FXML private TableView<SmsFieldMap> jsonKeyMappings;
    @FXML private TableColumn<SmsFieldMap, String> nameCol;
    @FXML private TableColumn<SmsFieldMap, String> pathCol;
    @FXML private TableColumn<SmsFieldMap, String> fieldCol;

    @FXML private TextField postJsonUrl;
    @FXML private TextField postHeader;
    @FXML private TextField tokenUrl;
    @FXML private TextField tokenHeader;
    @FXML private TextField tokenJsonPath;
    @FXML private TextField balanceUrl;
    @FXML private TextField balanceHeader;
    @FXML private TextField balanceJsonPath;
    @FXML private TextField checkCellUrl;
    @FXML private TextField checkCellHeader;
    @FXML private TextField checkCellJsonPath;
    @FXML private TextField deliveryUrl;
    @FXML private TextField deliveryHeader;
    @FXML private TextField deliveryJsonPath;

    @FXML private TextArea bulkTemplate;
    @FXML private TextArea messageTemplate;
    @FXML private Button nextBut;
    @FXML private Button sendTest;
    @FXML private Button saveTemplateBut;

    @FXML private ComboBox<String> archiveCombo;

    @FXML private Tab apiSettings;

    /**
     * Style class names added to a field to mark it as failing (TO_CHECK) or passing (PARSED) a
     * check; every check first removes both so only one mark is ever left.
     */
    private final String TO_CHECK = "check";
    private final String PARSED = "changed";

    /**
     * Public holidays for the year held in nwdYear, reloaded by isNonWorkDay whenever a date in
     * another year is checked; nwdYear starts at 0, so the first check always loads.
     */
    private List<NonWorkDay> publicDays;
    /**
     * Rebuilt from scratch on every isDirty call; save writes exactly the entries left here by the
     * isDirty call it makes itself.
     */
    private Map<SettingsItem, String> dirtyMap;
    /**
     * Language name used as the key into templates; fixed when a template is selected or created,
     * so text is stored under that language even if the combo changes later.
     */
    private String smsLanguage;
    /**
     * Editor text as it was last loaded or saved; handleTemplateSave compares against it and
     * returns without prompting when nothing changed.
     */
    private String tempText;
    /**
     * Template row currently being edited; null before any selection, after a delete, or when
     * "Create a new template" is chosen.
     */
    private SmsTemplate smsTemplate;
    /**
     * Parsed JSON of smsTemplate's stored text, keyed by language plus "marketing"; null after a
     * parse failure or a delete, in which case isMarketingSmsPrompt preselects marketing.
     */
    private JSONObject templates;
    /**
     * Whichever of bulkTemplate, messageTemplate or jsonKeyMappings is currently visible in the
     * POST settings area; handleValidateJson checks only this node when it is a text area.
     */
    private Node postSelection;
    /**
     * When non-null, showPatientList imports or exports this CSV file instead of sending directly;
     * cancelling the file chooser sets it back to null.
     */
    private File csvFile;
    private int nwdYear;

    @FXML
    private void initialize()
    {
        // Both listeners recompute the target date, so loading the settings in
        // LoadSettingsTask.succeeded also refreshes it.
        daysAhead.textProperty().addListener(observable -> setTargetDate());
        skipNonWorkdays.selectedProperty().addListener(observable -> setTargetDate());
        targetDate.setDateFormat(new SimpleDateFormat("EEE, dd MMM yyyy"));
        targetDate.setDateAlignment(Pos.CENTER);

        drCol.setCellValueFactory(new PropertyValueFactory<>("formalName"));

        // The reception number column edits through a numeric field cell; the location column
        // edits as plain text.
        telCol.setCellFactory(new NumberFieldTableCellFactory<>(10, 0, false, new DefaultStringConverter()));
        telCol.setCellValueFactory(new PropertyValueFactory<>("reception"));

        placeCol.setCellValueFactory(new PropertyValueFactory<>("location"));
        placeCol.setCellFactory(TextFieldTableCell.forTableColumn());

        specPhones.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        tempCol.setCellValueFactory(new PropertyValueFactory<>("description"));
        tempList.setItems(FXCollections.observableList(VisionsMap.getSmsTemplates()));
        // Pressing Delete in the template list asks to delete the template currently held in
        // smsTemplate.
        tempList.setOnKeyReleased(KE -> { if (KE.getCode() == KeyCode.DELETE) handleTemplateDelete(); });

        language.setItems(FXCollections.observableList(VisionsMap.getLanguages()));
        language.setValue(new Language("English"));

        // Saving stays possible while the editor has text even without a specialist or template
        // selected; it is disabled only when both the Next button is disabled and the editor is
        // empty.
        BooleanBinding templateEmpty = Bindings.createBooleanBinding(() -> tempEditor.getLength() == 0,
                tempEditor.lengthProperty());
        saveTemplateBut.disableProperty().bind(nextBut.disableProperty().and(templateEmpty));

        // Next needs at least one specialist selected in the multi-select table and a template
        // selected in the list.
        nextBut.disableProperty().bind(Bindings.isEmpty(specPhones.getSelectionModel().getSelectedItems())
                .or(tempList.getSelectionModel().selectedItemProperty().isNull()));

        nameCol.setCellValueFactory(new PropertyValueFactory<>("description"));
        pathCol.setCellValueFactory(new PropertyValueFactory<>("templatePath"));
        pathCol.setCellFactory(TextFieldTableCell.forTableColumn());
        fieldCol.setCellValueFactory(new PropertyValueFactory<>("templateField"));
        fieldCol.setCellFactory(TextFieldTableCell.forTableColumn());
        // One row per SmsFieldMap constant in declaration order; handleValidateJson relies on that
        // order when it switches to the bulk template or stops.
        jsonKeyMappings.setItems(FXCollections.observableArrayList(SmsFieldMap.values()));
        jsonKeyMappings.setRowFactory(table -> new TableRowStyler<>());

        archiveCombo.setButtonCell(new ComboPromptTextCell<>(archiveCombo));
        postSelection = messageTemplate;

        // Create a dummy editor to handle Padlock lock and unlock
        ImageView padLock = IconManager.getIconFor(IconManager.IconType.LOCKED);
        // The proxy carries no data and is never saved; only its editable property is used,
        // toggled by UnlockPrompt when the padlock label is clicked.
        AbstractEditor<Void> tabLockProxy = new AbstractEditor<>() {
            @Override public void setData(Void data) {}
            @Override public boolean isDirty() { return false; }
            @Override public EditorSaveResult save() { return null; }
            @Override public String getTitle() { return null; }
            @Override public Node getView() { return null; }
            @Override protected void doDispose() {}
        };
        Label iconLabel = new Label(null, padLock);
        // Clicking the padlock icon on the API tab header opens the unlock prompt for the proxy.
        iconLabel.setOnMouseClicked(new UnlockPrompt(tabLockProxy, padLock));
        // Switch the selected tab when the lock state changes
        tabLockProxy.editableProperty().addListener((ChangeListener<? super Boolean>)
                (observable, oldValue, newValue) ->
                        rootNode.getSelectionModel().select(newValue ? 1 : 0));
        // The API settings tab is unusable whenever the proxy is locked; isDirty and isApiTabOpen
        // read this disabled state.
        apiSettings.disableProperty().bind(tabLockProxy.editableProperty().not());
        apiSettings.setGraphic(iconLabel);

        // Starts locked, so the API tab stays disabled until the unlock prompt succeeds.
        tabLockProxy.setEditable(false);
    }

    /**
     * Without skipping, the result is simply today plus daysAhead. With skipping, a Saturday is
     * pushed two days and a Sunday one day to the following Monday, then the loop steps one day at
     * a time while the date is a public holiday, shifting weekends again each pass. Example: on a
     * Thursday with daysAhead 2 the first pass lands on Saturday and moves to Monday; if that
     * Monday is a holiday the next pass gives Tuesday.
     */
    private void setTargetDate()
    {
        LocalDate target = LocalDate.now();
        int addDays = daysAhead.getIntValue();

        if (!skipNonWorkdays.isSelected())
        {
            target = target.plusDays(addDays);
        } else do
        {
            target = target.plusDays(addDays);
            DayOfWeek weekDay = target.getDayOfWeek();
            if (weekDay == DayOfWeek.SATURDAY)
                target = target.plusDays(2);
            else if (weekDay == DayOfWeek.SUNDAY)
                target = target.plusDays(1);
            // After the first pass the step becomes a single day, so a holiday only moves the date
            // to the next day rather than another full daysAhead.
            addDays = 1;
        } while (isNonWorkDay(target));
        targetDate.setSelectedDate(Date.valueOf(target));
    }

    /**
     * Matches by comparing ISO yyyy-mm-dd strings: LocalDate.toString and java.sql.Date.toString
     * both use that form, so time of day in each holiday's start time is ignored.
     */
    private boolean isNonWorkDay(LocalDate date)
    {
        String targetDateStr = date.toString();
        int year = date.getYear();
        // Holidays are cached per year; a date in a new year, for example while skipping across a
        // year end, reloads the list for that year.
        if (year != nwdYear)
        {
            publicDays = new Specialist("Public Holidays").getNonWorkingDays(year, true);
            nwdYear = year;
        }
        return publicDays.stream().map(nwd -> new Date(nwd.getStartTime().getTimeInMillis()).toString())
                .anyMatch(nwdStr -> nwdStr.equals(targetDateStr));
    }

    /**
     * Any unsaved edits are offered for saving first; handleTemplateSave returns without prompting
     * when the text still matches tempText. When only the language changed, the same templates
     * object is reused and just that language's text is shown, or an empty editor when the
     * language has no entry.
     */
    @FXML
    void handleTemplateSelection()
    {
        if (!tempEditor.getText().isBlank())
            handleTemplateSave();
        smsLanguage = language.getValue().toString();
        SmsTemplate selected = tempList.getSelectionModel().getSelectedItem();
        if (selected != null && selected != smsTemplate)
        {
            try {
                smsTemplate = selected;
                // A stored value that parses to something other than a JSON object is wrapped as
                // the entry for the current language.
                Object obj = new JSONParser().parse(selected.getTemplates());
                if (obj instanceof JSONObject)
                    templates = (JSONObject) obj;
                else templates = new JSONObject(smsLanguage, obj);
            } catch (JSONParseException EX) {
                // On a parse failure the error message is shown in the editor and becomes
                // tempText, so the untouched message is not offered for saving.
                tempEditor.setText(EX.getMessage());
                EX.printStackTrace();
                templates = null;
            }
        }
        if (templates != null)
            tempEditor.setText(templates.getOrDefault(smsLanguage, "").toString());
        tempText = tempEditor.getText();
    }

    /**
     * Asks the marketing question first, then, when needed, whether to overwrite, rename or
     * create, and stores the editor text under smsLanguage together with the marketing flag in the
     * template's JSON. With no current template only "create new" is offered.
     */
    @FXML
    void handleTemplateSave()
    {
        String previousName = "";
        VBox promptContent = new VBox(6);
        RadioButton rename = new RadioButton(" Rename the template"),
                    createNew = new RadioButton(" Create a new template"),
                    overwrite = new RadioButton(" Save with current name");
        if (smsTemplate == null)
        {
            promptContent.getChildren().add(createNew);
            createNew.setSelected(true);
        } else
        {
            if (tempEditor.getText().equals(tempText))
                return;                         // Current edits are identical to previously saved text, no need to save
            promptContent.getChildren().addAll(overwrite, rename, createNew);
            previousName = smsTemplate.getDescription();
            overwrite.setSelected(true);
        }

        // Ask whether this is a marketing template
        Boolean forMarketing = isMarketingSmsPrompt(previousName);      // This will be null if the operation is canceled
        // Cancelling the marketing prompt abandons the save without changing anything.
        if (forMarketing == null) return;

        Action response;
        UpperCaseField nameField = new UpperCaseField();
        // An existing template whose text for this language was empty is saved straight under its
        // current name with no name dialog, because overwrite was preselected and response is set
        // to OK.
        if (smsTemplate == null || !tempText.isEmpty())
        {
            nameField.setMaxWidth(Double.MAX_VALUE);
            nameField.setPromptText("New Template Name");
            // The name field is only used for rename and create; it is disabled while overwrite is
            // selected.
            nameField.disableProperty().bind(overwrite.selectedProperty());
            promptContent.getChildren().add(nameField);
            ToggleGroup grp = new ToggleGroup();
            // All three buttons join one group so only one can be selected, even when just
            // createNew is shown.
            grp.getToggles().addAll(rename, createNew, overwrite);
            response = DialogWrapper.showCustomDialog(getView().getScene().getWindow(), promptContent, null,
                    "Save SMS Template " + previousName, DialogType.CONFIRMATION, DialogWrapper.OK_CANCEL);
        } else response = DialogAction.OK;

        if (response == DialogAction.OK)
        {
            // Choosing create drops the current template so a fresh row and an empty JSON object
            // are built below, keeping other languages of the old template out of the new one.
            if (createNew.isSelected()) smsTemplate = null;
            if (smsTemplate == null)
            {
                smsLanguage = language.getValue().toString();
                smsTemplate = SmsTemplate.createNew();
                templates = new JSONObject();
            }
            if (!overwrite.isSelected())
            {
                // By this point a newly created row may already have replaced smsTemplate, yet
                // nothing is saved when no name was typed.
                if (nameField.getText().isBlank())
                {
                    Notifier.INSTANCE.notifyWarning("Template NOT Saved !", "No template name given.");
                    return;
                }
                smsTemplate.setDescription(nameField.getText().trim());
            }
            tempText = tempEditor.getText();
            templates.put(smsLanguage, tempText);
            templates.put("marketing", forMarketing);
            smsTemplate.setTemplates(templates.toString());
            smsTemplate.save();
            StatusBar.setText(smsLanguage + " template " + smsTemplate.getDescription() + " saved successfully.");
            // The list is reloaded only when a name was changed or a row was added; an overwrite
            // keeps the same description.
            if (!overwrite.isSelected())
                tempList.setItems(FXCollections.observableList(VisionsMap.getSmsTemplates()));
        }
    }

    /**
     * Returns TRUE or FALSE for the chosen option, or null when the dialog is not confirmed with
     * OK. Marketing is preselected when no template JSON is loaded or its "marketing" flag is
     * true; otherwise the admin option is selected and given focus.
     */
    private Boolean isMarketingSmsPrompt(String previousName)
    {
        VBox promptContent = new VBox(6);
        ToggleGroup grp = new ToggleGroup();
        RadioButton marketing = new RadioButton(" This is a Marketing/Promotion SMS"),
                    other = new RadioButton(" This is an Admin/Clinical/Legal SMS");
        promptContent.getChildren().addAll(marketing, other);
        grp.getToggles().setAll(marketing, other);
        boolean forMarketing = templates == null || (boolean) templates.getOrDefault("marketing", false);
        if (!forMarketing) Platform.runLater(other::requestFocus);
        grp.selectToggle(forMarketing ? marketing : other);
        Action response = DialogWrapper.showCustomDialog(getView().getScene().getWindow(), promptContent, null,
                "Save SMS Template " + previousName, DialogType.CONFIRMATION, DialogWrapper.OK_CANCEL);
        if (response != DialogAction.OK) return null;
        return marketing.isSelected();
    }

    /**
     * Does nothing when no template is held. After a YES the row is deleted through
     * SmsTemplate.delete and then removed from the list, and the editor and state are cleared; any
     * exception leaves the state as it was and shows a warning notification.
     */
    private void handleTemplateDelete()
    {
        if (smsTemplate == null) return;
        Action response = DialogWrapper.showWarningDialog(getView().getScene().getWindow(), null,
                "Delete " + smsTemplate.getDescription(), "Delete Template Confirmation", DialogWrapper.YES_NO);
        if (response == DialogAction.YES)
        {
            try {
                smsTemplate.delete();
                tempList.getSelectionModel().clearSelection();
                tempList.getItems().remove(smsTemplate);
                tempEditor.clear();
                smsTemplate = null;
                templates = null;
            } catch (Exception EX) {
                Notifier.INSTANCE.notifyWarning("SMS Template Delete Failed !", "");
                EX.printStackTrace();
            }
        }
    }

    @FXML
    void handleSelectFile()
    {
        final FileChooser fc = new FileChooser();
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV File", "*.csv"));
        // The csvType choice decides between an open dialog for "Import" and a save dialog for
        // "Export"; any other value leaves csvFile as it was.
        switch (csvType.getValue())
        {
            case "Import":
                csvFile = fc.showOpenDialog(getView().getScene().getWindow());
                break;
            case "Export":
                csvFile = fc.showSaveDialog(getView().getScene().getWindow());
                break;
        }
        // A cancelled chooser returns null, which clears the path and takes showPatientList back
        // to direct sending.
        if (csvFile != null)
            csvField.setText(csvFile.getAbsolutePath());
        else csvField.clear();
    }

    @FXML
    void handleNext()
    {
        // The picked date is converted to java.sql.Date; a non-null date is what makes
        // showPatientList do a real send instead of a test.
        showPatientList(smsTemplate, new Date(targetDate.getSelectedDate().getTime()));
    }

    @FXML
    void handlePostChoice()
    {
        // Hides the current node before choosing the next; an unknown choice shows the same node
        // again.
        postSelection.setVisible(false);
        switch (postCombo.getValue())
        {
            case "JSON Bulk Template" :
                postSelection = bulkTemplate;
                break;
            case "JSON Message Template" :
                postSelection = messageTemplate;
                break;
            case "JSON Data Key Mapping" :
                postSelection = jsonKeyMappings;
        }
        postSelection.setVisible(true);
    }

    @FXML
    void handleTokenHelp()
    {
        // The 23 hours here matches the expiry applyApiToken sets when it stores a fresh token.
        String msg =
                "Use this if the API needs to periodically GET a\n" +
                "new session token. Use the {API_TOKEN} place-\n" +
                "holder in header attributes wherever required.\n" +
                "The token will be auto refreshed after 23 hours";
        Tooltip tp = new Tooltip(msg);
        Bounds b = tokenUrl.localToScreen(tokenUrl.getBoundsInLocal());
        tp.show(tokenUrl, b.getMinX() + 2, b.getMinY() + 3);
        tp.setAutoHide(true);
    }

    @FXML
    void handleTokenTest()
    {
        // A null result means the URL was invalid or an error dialog was already shown, so no
        // result dialog follows.
        String result = testURLget(tokenUrl, tokenHeader, tokenJsonPath);
        if (result != null)
        {
            DialogWrapper.showCustomDialog(getView().getScene().getWindow(), null,
                    "Token is: " + result, "API Token Request Test",
                    DialogType.INFORMATION, Collections.singletonList(DialogAction.OK));
        }
    }

    @FXML
    void handleBalanceTest()
    {
        String result = testURLget(balanceUrl, balanceHeader, balanceJsonPath);
        if (result != null)
        {
            DialogWrapper.showCustomDialog(getView().getScene().getWindow(), null,
                    "Balance is: " + result, "Balance Request Test",
                    DialogType.INFORMATION, Collections.singletonList(DialogAction.OK));
        }
    }

    /**
     * The URL is split at the first brace pair, limited to three parts, so text of the form
     * prefix{cellNo}suffix gives prefix, cellNo and suffix. The test runs only when that first
     * placeholder is cellNo, and entries of nine characters or fewer are ignored.
     */
    @FXML
    void handleCheckCellTest()
    {
        String url = checkCellUrl.getText();
        final String[] part = url.split("[{}]", 3);
        if (part.length > 2 && part[1].equals("cellNo"))
        {
            Optional<String> parameter = DialogWrapper.showInputDialog(getView().getScene().getWindow(), part[1],
                    "Enter a test value for the following parameter:",
                    "Check Cell Number Test", "", 11);
            parameter.filter(p -> p.length() > 9).ifPresent(cellNo ->
            {
                // A leading 0 is replaced by the configured country code, so 0821234567 becomes
                // the code followed by 821234567.
                if (cellNo.startsWith("0"))
                    cellNo = Settings.getValue(Settings.IntValue.TEL_COUNTRY_CODE) + cellNo.substring(1);

                // testURLget reads its URL from the text field, so the field holds the filled-in
                // URL during the call and is reset afterwards.
                checkCellUrl.setText(part[0] + cellNo + part[2]); // Temporarily update the URL text field
                String result = testURLget(checkCellUrl, checkCellHeader, checkCellJsonPath);
                if (result != null)
                {
                    // Common true or false answers are turned into a sentence; any other result is
                    // shown as returned.
                    switch (result.toLowerCase())
                    {
                        case "true": case "yes": case "1": case "valid":
                            result = cellNo + " is a valid cell number.";
                            break;
                        case "false": case "no": case "0": case "invalid":
                            result = cellNo + " is NOT a cell number.";
                    }
                    DialogWrapper.showCustomDialog(getView().getScene().getWindow(), null,
                            result, "Check Cell Number Test",
                            DialogType.INFORMATION, Collections.singletonList(DialogAction.OK));
                }
                checkCellUrl.setText(url); // Restore the URL text field to its original state
            });
        }
    }

    /**
     * Fills the first brace placeholder with a value the user types; with no placeholder the URL
     * is used unchanged. When that placeholder is startDate, the first {endDate} in the remainder
     * becomes the day after the entered date in ISO form; the entered date itself is passed on as
     * typed. Example: a short-format date for a Monday yields Tuesday's yyyy-mm-dd for endDate.
     */
    @FXML
    void handleDeliveryTest()
    {
        String url = deliveryUrl.getText();
        final String[] part = url.split("[{}]", 3);
        if (part.length > 2)
        {
            Optional<String> parameter = DialogWrapper.showInputDialog(getView().getScene().getWindow(), part[1],
                    "Enter a test value for the following parameter:",
                    "Delivery Report Test", "", 16);
            // Cancelling the input stops the test before the URL field is touched.
            if (!parameter.isPresent()) return;
            final String placeholder = part[1];
            part[1] = parameter.get();
            if (placeholder.equals("startDate"))
            {
                LocalDate endDate = LocalDate.now();
                DateTimeFormatter shortFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT);
                try {
                    // If the entry is not a short localized date, endDate stays today and becomes
                    // tomorrow below.
                    endDate = shortFormat.parse(part[1], LocalDate::from);      // Parse the start date, in original format
                } catch (DateTimeParseException e) { /*ignore exception if argument is not a date*/ }
                endDate = endDate.plusDays(1);
                part[2] = part[2].replaceFirst("\\{endDate\\}", endDate.toString());    // Use ISO8601 format
            }

            deliveryUrl.setText(part[0] + part[1] + part[2]);
        }
        String result = testURLget(deliveryUrl, deliveryHeader, deliveryJsonPath);
        if (result != null)
        {
            DialogWrapper.showCustomDialog(getView().getScene().getWindow(), new TextArea(result),
                    "Delivery Report Test", DialogType.INFORMATION, Collections.singletonList(DialogAction.OK));
        }
        deliveryUrl.setText(url);   // Restore the URL text field to its original state
    }

    private URI validateURL(String url)
    {
        try {
            // parseServerAuthority throws when the authority cannot be read as a host and port, so
            // such URLs count as invalid here too.
            return new URI(url).parseServerAuthority();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Sends a synchronous GET built from the three fields and marks each field with TO_CHECK or
     * PARSED. An invalid URL marks only the URL field and returns null without sending. The
     * caller's thread waits for the response; non-2xx statuses and parse or I/O errors are shown
     * in an ExceptionDialog and give null. Otherwise the body is returned, narrowed by the JSON
     * path when one is given.
     */
    private String testURLget(TextField urlField, TextField headerField, TextField jsonPathField)
    {
        ObservableList<String> fieldStyle = urlField.getStyleClass();
        // Check the validity of the URL
        fieldStyle.removeAll(TO_CHECK, PARSED);
        URI urlTest = validateURL(urlField.getText());
        if (urlTest != null)
        {
            fieldStyle.add(PARSED);
            HttpRequest.Builder request = HttpRequest.newBuilder(urlTest);
            // Check the validity of the header information
            fieldStyle = headerField.getStyleClass();
            fieldStyle.removeAll(TO_CHECK, PARSED);
            if (!headerField.getText().isBlank())
            {
                try {
                    // Header text is name=value pairs separated by semicolons, for example
                    // Accept=application/json;Authorization=Bearer {API_TOKEN}, split into the
                    // alternating name, value array that headers expects.
                    String header = applyApiToken(headerField.getText());
                    request = request.headers(header.split("[=;]"));
                    fieldStyle.add(PARSED);
                } catch (Exception e) {
                    // A header that cannot be applied is marked TO_CHECK, but the request is still
                    // sent without it because request keeps its earlier value.
                    fieldStyle.add(TO_CHECK);
                }
            }
            // Check the validity of the json path information
            fieldStyle = jsonPathField.getStyleClass();
            fieldStyle.removeAll(TO_CHECK, PARSED);
            try {
                HttpResponse<String> response = HttpService.getHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
                int status = response.statusCode();
                if (status < 200 || status > 299)
                    throw new IOException("Unexpected code " + response);
                String body = response.body();
                if (!jsonPathField.getText().isBlank())
                {
                    Object obj = new JSONParser().parse(body);
                    if (obj instanceof JSONObject)
                    {
                        // The trimmed path text is passed to get on the parsed object; when
                        // nothing is found the whole body is kept and the path field is marked
                        // TO_CHECK.
                        Object field = ((JSONObject) obj).get(jsonPathField.getText().trim());
                        if (field == null)
                            fieldStyle.add(TO_CHECK);
                        else {
                            fieldStyle.add(PARSED);
                            obj = field;
                        }
                        // Objects and arrays are pretty-printed with three-space indents; a
                        // missing path therefore returns the whole object, which starts with a
                        // brace, as applyApiToken checks.
                        if (obj instanceof JSONObject || obj instanceof JSONArray)
                        {
                            JSONFormatter formatter = new JSONFormatter();
                            formatter.setUseTabs(false);
                            formatter.setIndent(3);
                            obj = formatter.format(obj.toString());
                        }
                    }
                    // A body that parses to something other than a JSON object is returned as its
                    // own string form.
                    body = obj.toString();
                }
                return body;
            } catch (IOException | JSONParseException | InterruptedException EX) {
                new ExceptionDialog(getView().getScene().getWindow(), EX.getClass().getSimpleName(), EX).show();
            }
        } else
        {
            fieldStyle.add(TO_CHECK);
        }
        return null;
    }

    /**
     * Replaces {API_TOKEN} with the stored token, first fetching a new one through the token URL
     * when the stored expiry time in milliseconds has passed or is missing (treated as 0). If the
     * fetch fails or the path was not found, the stored value is used as it is.
     */
    private String applyApiToken(String header)
    {
        if (header.contains("{API_TOKEN}"))
        {
            JSONObject tokenMap = SmsSettings.getValue(JsonValue.TOKEN);
            if (System.currentTimeMillis() > tokenMap.getLong("expires", 0))
            {
                String result = testURLget(tokenUrl, tokenHeader, tokenJsonPath);
                if (result != null && !result.contains("{"))            // A '{' means the JSON path was not found
                {
                    tokenMap.put("value", result);
                    // 82800000 ms is 23 × 3600 × 1000, so the token is refetched at most once per
                    // 23 hours unless the fetch fails.
                    tokenMap.put("expires", System.currentTimeMillis() + 82800000);        // Set expiry time to 23 hours from now
                    SmsSettings.save(JsonValue.TOKEN, tokenMap.toString());
                }
            }
            header = header.replace("{API_TOKEN}", tokenMap.getString("value"));
        }
        return header;
    }

    /**
     * With a text area showing, only that area is parsed. Otherwise each key mapping row is
     * checked against the parsed message template, switching to the bulk template at
     * BULK_MESSAGE_LIST; reaching RESULT_REFERENCE or RESULT_LIST, or a template that failed to
     * parse, ends the loop. sendTest is re-enabled only when no row was counted as failing.
     */
    @FXML
    void handleValidateJson()
    {
        if (postSelection instanceof TextArea)
        {
            validateTextArea((TextArea) postSelection);
        } else
        {
            int failCount = 0;
            sendTest.setDisable(true);
            JSONObject json = validateTextArea(messageTemplate);
            for (SmsFieldMap mapping : jsonKeyMappings.getItems())
            {
                switch (mapping)
                {
                    case BULK_MESSAGE_LIST:
                        json = validateTextArea(bulkTemplate);
                        break;
                    case RESULT_REFERENCE: case RESULT_LIST:
                        json = null;
                }
                if (json == null) break;
                // A row already styled mandatory-cell counts as a failure and is not marked
                // PARSED, though its path and field are still checked.
                if (mapping.rowStyleProperty().getValue() == "mandatory-cell")
                    failCount++;
                else mapping.rowStyleProperty().set(PARSED);

                String field = mapping.templateFieldProperty().get();
                String path = mapping.templatePathProperty().get();
                if (path == null) path = "";
                // An empty field or one starting with a brace means the path must name an array;
                // for example path messages with field {x} passes only when getArray("messages")
                // finds one. Otherwise path.field is looked up, for example messages.text, or the
                // field alone when the path is empty.
                if (field == null || field.isEmpty() || field.charAt(0) == '{')
                {
                    if (!path.isEmpty() && json.getArray(path) == null)
                    {
                        mapping.rowStyleProperty().set("check-cell");
                        failCount++;
                    }
                } else if (json.get(path.isEmpty() ? field : path + "." + field) == null)
                {
                    mapping.rowStyleProperty().set("check-cell");
                    failCount++;
                }
            }
            sendTest.setDisable(failCount > 0);
        }
    }

    /**
     * Returns the parsed object or null. On failure a hidden area is brought forward by selecting
     * the postCombo entry named by the area's user data, the error is shown and the area is marked
     * TO_CHECK.
     */
    private JSONObject validateTextArea(TextArea area)
    {
        try {
            area.getStyleClass().removeAll(PARSED, TO_CHECK);
            JSONObject obj = new JSONObject(area.getText());
            area.getStyleClass().add(PARSED);
            return obj;
        } catch (Exception EX) {
            if (!area.isVisible())
                postCombo.getSelectionModel().select(area.getUserData().toString());
            new ExceptionDialog(getView().getScene().getWindow(), "JSON Parse Error", EX).show();
            area.getStyleClass().add(TO_CHECK);
            return null;
        }
    }

    /**
     * Saves changed settings first, then puts a SendBulk view into the current tab. A non-null
     * date loads that day's appointments for the selected specialists, filtered by the template's
     * marketing flag, or imports or exports the CSV file; a null date only sets up a send test.
     * The credit balance field is shared both ways with SendBulk.
     */
    private void showPatientList(SmsTemplate template, Date appointmentDate)
    {
        if (isDirty()) save();

        final Tab currentTab = rootNode.getSelectionModel().getSelectedItem();
        final Node prevContent = currentTab.getContent();
        final String tabTitle = currentTab.getText();
        final SendBulk send = FxmlBase.loadController(SendBulk.class);
        send.creditBal.textProperty().bindBidirectional(creditBal.textProperty());
        // On close the original content and title are restored; the content check keeps this from
        // running twice. A saved send moves its view into a new report tab that disposes SendBulk
        // when closed, and the listener is removed so closing that tab does not repeat this.
        send.setCloseListener(CL -> {
            if (currentTab.getContent() != prevContent)
            {
                currentTab.setText(tabTitle);
                currentTab.setContent(prevContent);
                if (send.saveStatus.get() == EditorSaveResult.SAVED)
                {
                    String newTitle = (appointmentDate != null ? appointmentDate.toString() : "Send Test") + " Report";
                    final Tab newTab = new Tab(newTitle, send.getView());
                    newTab.setOnClosed(EH -> send.dispose());
                    rootNode.getTabs().add(newTab);
                    rootNode.getSelectionModel().select(newTab);
                    send.setCloseListener(null);
                }
            }
        });
        currentTab.setContent(send.getView());
        if (appointmentDate != null)
        {
            currentTab.setText(send.getTitle());
            // The marketing flag comes from the templates JSON of the template selected in the
            // list, which is the template passed in here by handleNext.
            boolean marketing = (boolean) templates.getOrDefault("marketing", false);
            List<Specialist> specList = specPhones.getSelectionModel().getSelectedItems();
            List<AppointmentSms> items = VisionsMap.getSmsAppointments(appointmentDate, specList, marketing);
            if (csvFile == null) {
                send.setData(template, appointmentDate, items);
                // Close SMS send tab automatically, if the appointment date has already passed
                String today = new Date(System.currentTimeMillis()).toString();
                // ISO date strings sort like the dates they hold, so a string comparison finds
                // dates before today.
                if (appointmentDate.toString().compareTo(today) < 0)
                {
                    // Marking the result SAVED and firing cancel makes the close listener move the
                    // view into a report tab at once; disposal on close is switched off for that
                    // call so the view survives the move, then switched back on.
                    send.saveStatus.set(EditorSaveResult.SAVED);
                    send.setDisposeOnClose(false);
                    send.cancelBut.fire();
                    send.setDisposeOnClose(true);
                }
            } else
            {
                switch (csvType.getValue())
                {
                    case "Import":
                        send.setData(csvFile, template, marketing);
                        break;
                    case "Export":
                        send.setData(items, csvFile);
                }
            }
        } else
        {
            currentTab.setText("SMS Send Test");
            send.setData(template);
        }
    }

    @FXML
    void handleSendTest()
    {
        // handleValidateJson runs the full mapping check only when postSelection is not a text
        // area.
        postCombo.getSelectionModel().selectLast();
        handleValidateJson();
        if (!sendTest.isDisable())
        {
            Optional<SmsTemplate> temp = DialogWrapper.showChoiceDialog(getView().getScene().getWindow(),
                    "Select a Template", null, "SMS Template",
                    null, VisionsMap.getSmsTemplates());
            if (temp.isPresent())
                showPatientList(temp.get(), null);
        }
    }

    /**
     * Editing is locked while loading, so isDirty reports no changes and save writes nothing until
     * LoadSettingsTask.succeeded unlocks it. The doctors list is set here on the FX thread;
     * settings and holidays load on a low-priority daemon thread that will not keep the
     * application alive.
     */
    @Override
    public void setData(Void data)
    {
        setEditable(false);
        registerMessageListener(this);
        specPhones.setItems(FXCollections.observableList(VisionsMap.getAllDoctors()));
        final Thread load = new Thread(new LoadSettingsTask());
        load.setPriority(Thread.MIN_PRIORITY);
        load.setName("BulkSMS.setData");
        load.setDaemon(true);
        load.start();
    }

    @FXML
    void backupRestore()
    { String action;
        // Only Backup and Restore act; the combo is then cleared so it shows its prompt again,
        // while any other value returns without clearing.
        if ((action = archiveCombo.getValue()) == null) return;
        switch (action)
        {
            case "Backup" : handleBackup(); break;
            case "Restore": handleRestore(); break;
            default: return;
        }
        Platform.runLater(() -> archiveCombo.setValue(null));
    }

    /**
     * Returns true when a file was chosen and SmsSettings were written to it, false when the
     * chooser was cancelled.
     */
    private boolean handleBackup()
    {
        final FileChooser fc = new FileChooser();
        fc.setTitle("Backup / Export API");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("API File", "*.txt"));
        final File archiveFile = fc.showSaveDialog(getView().getScene().getWindow());
        if (archiveFile != null) SmsSettings.saveTo(archiveFile);
        if (archiveFile != null) return true; else return false;
    }

    private void handleRestore()
    {
        final FileChooser fc = new FileChooser();
        fc.setTitle("Restore / Import View");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("View File", "*.txt"));
        final File archiveFile = fc.showOpenDialog(getView().getScene().getWindow());
        if (archiveFile != null)
        {
            // Fields are filled from SmsSettings right after loadFrom and before loadFromDB, so
            // they show the file's values rather than whatever loadFromDB then leaves in
            // SmsSettings; isDirty later compares those fields with SmsSettings.
            SmsSettings.loadFrom(archiveFile);
            populateSmsSettingsFields();
            SmsSettings.loadFromDB();
        }
    }

    /**
     * Copies each API string setting into its field; isDirty's putIfChanged calls check the same
     * settings against these fields.
     */
    private void populateSmsSettingsFields()
    {
        postJsonUrl.setText(SmsSettings.getValue(StrValue.POST_URL));
        postHeader.setText(SmsSettings.getValue(StrValue.POST_HEADER));
        messageTemplate.setText(SmsSettings.getValue(StrValue.POST_MESSAGE_TEMPLATE));
        bulkTemplate.setText(SmsSettings.getValue(StrValue.POST_BULK_TEMPLATE));
        tokenUrl.setText(SmsSettings.getValue(StrValue.TOKEN_URL));
        tokenHeader.setText(SmsSettings.getValue(StrValue.TOKEN_HEADER));
        tokenJsonPath.setText(SmsSettings.getValue(StrValue.TOKEN_FIELD));
        balanceUrl.setText(SmsSettings.getValue(StrValue.BALANCE_URL));
        balanceHeader.setText(SmsSettings.getValue(StrValue.BALANCE_HEADER));
        balanceJsonPath.setText(SmsSettings.getValue(StrValue.BALANCE_FIELD));
        checkCellUrl.setText(SmsSettings.getValue(StrValue.CHECK_CELL_URL));
        checkCellHeader.setText(SmsSettings.getValue(StrValue.CHECK_CELL_HEADER));
        checkCellJsonPath.setText(SmsSettings.getValue(StrValue.CHECK_CELL_FIELD));
        deliveryUrl.setText(SmsSettings.getValue(StrValue.DELIVERY_URL));
        deliveryHeader.setText(SmsSettings.getValue(StrValue.DELIVERY_HEADER));
        deliveryJsonPath.setText(SmsSettings.getValue(StrValue.DELIVERY_FIELD));
    }

    /**
     * Records each setting whose field differs from SmsSettings and sets the inherited dirty flag.
     * While locked it returns false with an empty map and leaves dirty unchanged. API fields count
     * only while the API tab is unlocked.
     */
    @Override
    public boolean isDirty()
    {
        dirtyMap = new HashMap<>();
        if (!isEditable()) return false;

        // Visit each node and check to see if anything changed
        putIfChanged(StrValue.DAYS_AHEAD, daysAhead.getText());
        if (SmsSettings.getValue(BooleanValue.SKIP_WEEKENDS) != skipNonWorkdays.isSelected())
            dirtyMap.put(BooleanValue.SKIP_WEEKENDS, String.valueOf(skipNonWorkdays.isSelected()));

        // Each specialist's reception location is merged into the stored contact JSON by id;
        // hasChanged decides whether the whole JSON is recorded.
        JSONObject recPhoneMap = SmsSettings.getValue(JsonValue.CONTACT);
        specPhones.getItems().forEach(spec -> {
            recPhoneMap.update(spec.getId(), spec.getReceptionLocation());
        });
        if (recPhoneMap.hasChanged())
            dirtyMap.put(JsonValue.CONTACT, recPhoneMap.toString());

        if (!apiSettings.isDisabled())
        {
            putIfChanged(StrValue.POST_URL, postJsonUrl.getText());
            putIfChanged(StrValue.POST_HEADER, postHeader.getText());
            putIfChanged(StrValue.POST_MESSAGE_TEMPLATE, messageTemplate.getText());
            putIfChanged(StrValue.POST_BULK_TEMPLATE, bulkTemplate.getText());

            JSONObject fieldMap = SmsSettings.getValue(JsonValue.TEMPLATE_FIELD_MAP);
            // Mappings are merged by description into the stored field map, and the map is
            // recorded only when hasChanged reports a difference.
            jsonKeyMappings.getItems().forEach(field -> fieldMap.update(field.getDescription(), field.getMapping()));
            if (fieldMap.hasChanged())
                dirtyMap.put(JsonValue.TEMPLATE_FIELD_MAP, fieldMap.toString());

            putIfChanged(StrValue.TOKEN_URL, tokenUrl.getText());
            putIfChanged(StrValue.TOKEN_HEADER, tokenHeader.getText());
            putIfChanged(StrValue.TOKEN_FIELD, tokenJsonPath.getText());
            putIfChanged(StrValue.BALANCE_URL, balanceUrl.getText());
            putIfChanged(StrValue.BALANCE_HEADER, balanceHeader.getText());
            putIfChanged(StrValue.BALANCE_FIELD, balanceJsonPath.getText());
            putIfChanged(StrValue.CHECK_CELL_URL, checkCellUrl.getText());
            putIfChanged(StrValue.CHECK_CELL_HEADER, checkCellHeader.getText());
            putIfChanged(StrValue.CHECK_CELL_FIELD, checkCellJsonPath.getText());
            putIfChanged(StrValue.DELIVERY_URL, deliveryUrl.getText());
            putIfChanged(StrValue.DELIVERY_HEADER, deliveryHeader.getText());
            putIfChanged(StrValue.DELIVERY_FIELD, deliveryJsonPath.getText());
        }
        dirty = dirtyMap.size() > 0;
        return dirty;
    }

    /**
     * Records the value only when it differs from the stored string, so unchanged fields produce
     * no save.
     */
    private void putIfChanged(StrValue item, String value)
    {
        if (!SmsSettings.getValue(item).equals(value))
            dirtyMap.put(item, value);
    }

    @Override
    public EditorSaveResult save()
    {
        // The check runs now, so the map holds the current field values.
        if (isEditable() && isDirty())
        {
            // Save each changed setting
            for (Map.Entry<SettingsItem, String> item : dirtyMap.entrySet())
                SmsSettings.save(item.getKey(), item.getValue());

            // Other listeners are told about the save using this editor's topic ID and instance
            // signature.
            VisionsMap.notifyOthers(getTopicID(), getTopicSignature());
            return EditorSaveResult.SAVED;
        }
        // Returned when locked or when no field differs from the stored settings.
        return EditorSaveResult.NOT_SAVED;
    }

    @Override
    public String getTitle()
    {
        return "Bulk SMS";
    }

    @Override
    public Node getView()
    {
        return rootNode;
    }

    public boolean hasOpenSentTabs()
    {
        // True once any report tab has been added after the first two tabs.
        if (rootNode.getTabs().size() > 2)
            return true;
        return false;
    }

    public boolean isApiTabOpen()
    {
        // True only while the padlock proxy is unlocked, since the tab's disabled state is bound
        // to it.
        return !apiSettings.isDisabled();
    }

    @Override
    protected void doDispose()
    {
        // Clears the template and change map after the base disposal.
        super.doDispose();
        smsTemplate = null;
        dirtyMap = null;
    }

    @Override
    public String getTopicID() { return "BulkSMS"; }

    @Override
    public String getTopicSignature()
    {
        // Combines this object's hash code with the computer name, so each open instance on each
        // machine has its own signature.
        return hashCode() + "@" + PC_User.getComputerName();
    }

    @Override
    protected void handleRefreshAction()
    {
        // Reloads everything through setData, which locks editing again until the reload finishes.
        setData(null);
    }

    /**
     * call runs off the FX thread and returns the start times of the current year's public
     * holidays; succeeded runs on the FX thread to fill the controls.
     */
    private class LoadSettingsTask extends Task<List<java.util.Date>>
    {
        @Override
        protected List<java.util.Date> call() throws Exception
        {
            // Settings are loaded from scratch unless the inherited isBackgroundRefresh flag is
            // set.
            if (!isBackgroundRefresh) SmsSettings.load();
            // Fills publicDays without updating nwdYear, so the first isNonWorkDay call still
            // reloads the list.
            publicDays = new Specialist("Public Holidays").getNonWorkingDays(LocalDate.now().getYear(), true);
            return publicDays.stream().map(publicNwd -> publicNwd.getStartTime().getTime()).collect(Collectors.toList());
        }

        @Override
        protected void succeeded()
        {
            language.lookup(".list-cell").setStyle("-fx-font-weight: bold;");
            // Holiday dates become unselectable in the target date calendar.
            targetDate.getCalendarView().getDisabledDates().setAll(getValue());
            skipNonWorkdays.setSelected(SmsSettings.getValue(BooleanValue.SKIP_WEEKENDS));
            // Setting these fields fires their listeners, which recompute the target date from the
            // loaded settings.
            daysAhead.setText(SmsSettings.getValue(StrValue.DAYS_AHEAD));
            JSONObject recPhoneMap = SmsSettings.getValue(JsonValue.CONTACT);
            specPhones.getItems().forEach(spec -> spec.setReceptionLocation(recPhoneMap.getObject(spec.getId())));
            populateSmsSettingsFields();
            // Editing is unlocked only after every field holds a stored value, so isDirty does not
            // see half-loaded fields as changes.
            setEditable(true);

            // The balance request starts only after the settings are loaded, because it reads the
            // balance URL, header and field from them.
            Thread credit = new Thread(new CreditBalanceTask());
            credit.setPriority(Thread.MIN_PRIORITY);
            credit.setDaemon(true);
            credit.start();
        }
    }

    /**
     * Fetches the credit balance from the configured balance URL in the background and shows it in
     * creditBal, falling back to the stored balance on any failure.
     */
    private class CreditBalanceTask extends Task<Double>
    {
        @Override
        protected Double call() throws Exception
        {
            // The JSON result is read as a double under the key held in the BALANCE_FIELD setting.
            return SmsSettings.submitRequest(SmsSettings.getValue(StrValue.BALANCE_URL), StrValue.BALANCE_HEADER, null,
                    StrValue.BALANCE_FIELD).getDouble(SmsSettings.getValue(StrValue.BALANCE_FIELD));
        }

        @Override
        protected void succeeded()
        {
            final double credit = getValue();
            creditBal.setValue(credit);
            creditBal.setEditable(true);
            // The style names are the same as TO_CHECK and PARSED: a balance of 4 or less keeps
            // "check", above 4 switches to "changed", so 4.0 shows as check and 4.5 as changed.
            creditBal.getStyleClass().removeAll("check", "changed");
            creditBal.getStyleClass().add("check");
            if (credit > 4) {
                creditBal.getStyleClass().remove("check");
                creditBal.getStyleClass().add("changed");
            }
        }

        @Override
        protected void failed()
        {
            // Any exception in call, including a failed request or a missing field, shows the
            // stored CREDIT_BALANCE setting instead.
            creditBal.setValue(SmsSettings.getValue(DoubleValue.CREDIT_BALANCE));
            getException().printStackTrace();
        }
    }
}
