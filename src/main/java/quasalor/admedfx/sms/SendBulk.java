/*
 * A JavaFX editor that loads appointment SMS rows into a table, then either sends them to an SMS
 * provider as one bulk request or writes them to a CSV file. Rows come from one of four setData
 * overloads: one row per doctor, a dated appointment list, a CSV import, or a list meant for CSV
 * export. save() picks the path: it posts through SendTask on a background thread when a template
 * was parsed, otherwise it writes the export file. After a send, the provider's batch reference is
 * kept in batchID. TrackDeliveryTask later reads that reference (or a date window) to fetch the
 * delivery report and write each row's status. When the report arrives, CountDownTask holds the
 * refresh button disabled for a visible countdown, and CreditBalanceTask runs alongside it.
 */
package quasalor.admedfx.sms;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Date;
import java.sql.Time;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.util.Duration;
import javafx.util.converter.DefaultStringConverter;

import quasalor.admedfx.tables.AppointmentSms;
import quasalor.admedfx.tables.SmsSettingsBase;
import quasalor.admedfx.tables.SmsTemplate;
import quasalor.admedfx.tables.Specialist;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.DelayedFx;
import quasalor.javafx.DialogWrapper;
import quasalor.javafx.NumberFieldTableCellFactory;
import quasalor.javafx.editors.IEditor;

import org.apache.commons.lang.WordUtils;

import others.controlsfx.dialog.ExceptionDialog;
import others.hansolo.enzo.Notifier;
import others.ralleytn.simple.json.JSONArray;
import others.ralleytn.simple.json.JSONObject;
import others.ralleytn.simple.json.JSONParseException;

/**
 * Shares contentTemplate, costPerSms, smsCount, recPhoneMap, okBut and saveStatus with SendBase.
 * One of the setData overloads must run before save(), because save() and both tasks read the
 * table items and parsed template that setData leaves behind.
 */
public class SendBulk extends SendBase<SmsTemplate> {

    // table controls
    @FXML
    private TableView<AppointmentSms> patientList;
    @FXML
    private TableColumn<AppointmentSms, String> patientCol, cellCol, docCol, statusCol;
    @FXML
    private TableColumn<AppointmentSms, Calendar> dateTimeCol;
    @FXML
    private TableColumn<AppointmentSms, Boolean> skipCol;

    @FXML
    private ProgressBar progress;
    @FXML
    private ProgressIndicator countDown;
    @FXML
    private Button refreshBut, resendBut;
    @FXML
    private Label statusLabel;

    /**
     * the status string returned in cases where the patient can't be found on the delivery
     * report
     */
    private final String NO_RECORD = "No Record ?";

    /**
     * Starts true, so it only blocks editing when setData finds a future list long enough to
     * scroll. setEditable ANDs with it, so while it is false no caller can make the editor
     * editable until the list has been scrolled to the bottom.
     */
    private boolean smsListHasBeenReviewed = true;

    /**
     * if initialised with an export file,instead of an SMS template then save appointment
     * details to this file rather than sending them
     */
    private File csvExportFile;

    /**
     * the batch id returned from the SMS provider in order to get delivery report (send-bulk only)
     */
    private Object batchID;

    /**
     * The base class sets up first, and the columns here are then bound to AppointmentSms
     * properties by name through PropertyValueFactory.
     */
    @FXML
    @Override
    protected void initialize() {
        super.initialize();
        // Multiple selection matters because the resend branch of save() sends only the selected
        // rows.
        patientList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        patientCol.setCellValueFactory(new PropertyValueFactory<>("titleName"));
        patientCol.setCellFactory(TextFieldTableCell.forTableColumn());
        // Cell numbers are edited through NumberFieldTableCellFactory with a string converter, so
        // the cell value stays a String for the send and export code.
        cellCol.setCellFactory(new NumberFieldTableCellFactory<>(13, 0, false,
            new DefaultStringConverter()));
        cellCol.setCellValueFactory(new PropertyValueFactory<>("cellNo"));
        docCol.setCellValueFactory(new PropertyValueFactory<>("specialistInfo"));
        dateTimeCol.setCellValueFactory(new PropertyValueFactory<>("dateTime"));
        statusCol.setCellValueFactory(new PropertyValueFactory<>("sendStatus"));
        skipCol.setCellValueFactory(new PropertyValueFactory<>("skip"));
        // The skip column shows a CheckBox per row. A mouse-release handler keeps the SMS count
        // and cost in step with ticks and clears.
        skipCol.setCellFactory(col -> new CheckBoxTableCell<AppointmentSms, Boolean>() {
            private boolean initialized = false;

            @Override
            public void updateItem(Boolean selected, boolean empty) {
                super.updateItem(selected, empty);
                // The CheckBox graphic exists only after super.updateItem has run for a non-empty
                // row. Table cells are reused for many rows, and the flag stops a second handler
                // being added on each update.
                if (!initialized && getGraphic() instanceof CheckBox) {
                    CheckBox cb = (CheckBox) getGraphic();
                    // Passes +1 when the box ends up ticked and -1 when it is cleared;
                    // adjustSmsCount in the base class applies the delta to the running count.
                    cb.addEventHandler(MouseEvent.MOUSE_RELEASED, me -> adjustSmsCount(cb.isSelected() ? 1 : -1));
                    initialized = true;
                }
            }
        });
    }

    @Override
    public void setData(SmsTemplate template) {
        List<AppointmentSms> items = VisionsMap.getAllDoctors().stream()
            .map(spec -> new AppointmentSms(spec)).collect(Collectors.toList());
        setData(Optional.of(template), items);
    }

    /**
     * For a dated appointment list, aptDate decides the mode. Past dates get a read-only status
     * view, with a delivery refresh when a delivery URL is configured. Today and later get an
     * editable list that must be reviewed first.
     */
    public void setData(SmsTemplate template, Date aptDate, List<AppointmentSms> items) {
        setData(Optional.of(template), items);
        // With no rows nothing can be sent, so editing is switched off and neither branch runs.
        if (items.isEmpty())
            setEditable(false);
        else {
            // java.sql.Date.toString gives zero-padded yyyy-mm-dd, so comparing the strings gives
            // date order. Only dates strictly before today take the past branch; today counts as a
            // future list.
            String today = new Date(System.currentTimeMillis()).toString();
            if (aptDate.toString().compareTo(today) < 0) {
                // past apts - adjust layout and refresh delivery status
                patientCol.setPrefWidth(patientCol.getPrefWidth() - 30);
                docCol.setPrefWidth(docCol.getPrefWidth() - 26);
                statusCol.setVisible(true);
                skipCol.setVisible(false);
                okBut.setVisible(false);
                // The delivery report window runs from five days before the appointment date up to
                // that date. The task replaces the URL's first placeholder with the start date and
                // its {endDate} placeholder with the end date.
                if (!SmsSettings.getValue(SmsSettingsBase.StrValue.DELIVERY_URL).isEmpty()) {
                    LocalDate endDate = aptDate.toLocalDate();
                    LocalDate startDate = endDate.minusDays(5);
                    Thread deliveryTask = new Thread(new TrackDeliveryTask(startDate, endDate));
                    deliveryTask.setName("SendBulk.setData: past delivery report");
                    deliveryTask.setDaemon(true);
                    deliveryTask.start();
                }
            } else {
                // future apts - enable editing once list is reviewed
                Platform.runLater(() -> {
                    // the list must be scrolled to the end before editing is allowed
                    ScrollBar scroll = (ScrollBar) patientList.lookup(".scroll-bar:vertical");
                    // A scroll bar with positive visible amount means the list does not fit, so
                    // the lock applies. The listener unlocks once the thumb reaches the bottom,
                    // where the value is 1.0.
                    if (scroll != null && scroll.getVisibleAmount() > 0) {
                        Notifier.INSTANCE.notifyWarning("Bulk SMS", "Review ALL items for duplicates and correctness");
                        scroll.valueProperty().addListener((ob, ov, nv) -> {
                            if (!isEditable() && nv.doubleValue() == 1.0) {
                                smsListHasBeenReviewed = true;
                                setEditable(true);
                            }
                        });
                        // The flag is cleared before setEditable(false), and setEditable(true) in
                        // the listener runs only after the flag is set back to true. Otherwise the
                        // AND in setEditable would block the unlock.
                        smsListHasBeenReviewed = false;
                        setEditable(false);
                    }
                });
            }
        }
    }

    /**
     * Shared setup for every overload: it parses the optional template, reads the cost per SMS,
     * installs the rows and recomputes the count and cost.
     */
    private void setData(Optional<SmsTemplate> template, List<AppointmentSms> items) {
        // split each template into parts on the # { } markers
        if (template.isPresent()) {
            try {
                // Each template value is split into an array on any '#', '{' or '}' character. For
                // example, "Dear #name, bye" becomes ["Dear ", "name, bye"]. On a parse error the
                // warning is shown and contentTemplate keeps whatever it held before.
                contentTemplate = new JSONObject(template.get().getTemplates());
                contentTemplate.replaceAll((k, v) -> v.toString().split("[#{}]"));
            } catch (JSONParseException e) {
                e.printStackTrace();
                Notifier.INSTANCE.notifyWarning("Bulk SMS", "Invalid SMS template: " + e.getMessage());
            }
        }
        costPerSms = SmsSettings.getValue(SmsSettingsBase.DoubleValue.COST_PER_SMS);
        patientList.setItems(FXCollections.observableList(items));
        // smsCount is set to the full row count, and adjustSmsCount(0) then refreshes the shown
        // count and cost without changing it.
        smsCount = patientList.getItems().size();
        adjustSmsCount(0);
    }

    /**
     * Export appointments to a CSV file instead of sending them
     *
     * @param items the list of appointments
     * @param csvExport the file to export to
     */
    public void setData(List<AppointmentSms> items, File csvExport) {
        // No template is parsed here, so save() reaches the export branch only while
        // contentTemplate is still null.
        setData(Optional.empty(), items);
        okBut.setText("Export / Save");
        csvExportFile = csvExport;
    }

    /**
     * Marketing sms and bulk import from a CSV file
     * @param csvFile exported upcoming appointment file
     * @param template SMS template (ie: marketing message)
     * @param marketingSms SMS content is for marketing
     */
    public void setData(File csvFile, SmsTemplate template, boolean marketingSms) {
        // Reads the CSV file line by line. It rebuilds rows and refreshes each doctor's reception
        // and location in the CONTACT settings map. Doctors not in the known list are created on
        // the fly.
        List<AppointmentSms> items = new ArrayList<>();
        Map<String, Specialist> specMap = VisionsMap.getAllDoctors().stream()
            .collect(Collectors.toMap(s -> s.toString(), s -> s));
        // recPhoneMap is the CONTACT settings object, and entries below are changed in place under
        // each specialist id.
        recPhoneMap = SmsSettings.getValue(SmsSettingsBase.JsonValue.CONTACT);

        // Splits on a comma with optional surrounding quotes and an optional space, or on a lone
        // quote. For example, 123,"Ann Lee",true becomes ["123", "Ann Lee", "true"]. A line that
        // starts with a quote gives an empty first field.
        Pattern separator = Pattern.compile("\"?, ?\"?|\"");
        Specialist spec = null;
        try {
            for (String line : Files.readAllLines(csvFile.toPath())) {
                String[] field = separator.split(line);
                // Lines with fewer than seven fields, such as blank lines, are skipped without a
                // message.
                if (field.length > 6) {
                    try {
                        // [0]CellNo  [1]PatientName  [2]Consent  [3]Date  [4]Time  [5]Doctor  [6]Reception  [7]Location  [8]Language
                        String ptCell = field[0];
                        // Space and hyphen both start a new word, so "mary-ann SMITH" becomes
                        // "Mary-Ann Smith".
                        String ptName = WordUtils.capitalizeFully(field[1], new char[]{' ', '-'});
                        boolean marketingConsent = Boolean.parseBoolean(field[2]);
                        // dateDisplay and timeDisplay are the base-class formats, the same ones
                        // the export branch of save() writes with, so exported files read back in.
                        Date aptDate = new Date(dateDisplay.parse(field[3]).getTime());
                        Time aptTime = new Time(timeDisplay.parse(field[4]).getTime());
                        String language = field.length > 8 ? field[8] : null;
                        // The doctor lookup and contact update run only when the doctor column
                        // differs from the previous parsed line. Runs of rows for one doctor reuse
                        // spec.
                        if (spec == null || !spec.toString().equals(field[5])) {
                            // Unknown doctor names get a new Specialist, which is stored in
                            // specMap so later lines with the same name get the same object.
                            spec = specMap.computeIfAbsent(field[5], k -> new Specialist(k));
                            // get or create the contact entry for this specialist
                            JSONObject json = (JSONObject) recPhoneMap.computeIfAbsent(spec.getId(), id -> new JSONObject());
                            // store location if present
                            if (field.length > 7)
                                json.put("location", field[7]);
                            json.put("reception", field[6]);
                        }
                        // The consent filter comes after the contact update, so lines without
                        // marketing consent still refresh reception and location data.
                        if (marketingSms && !marketingConsent)
                            continue;

                        items.add(new AppointmentSms(ptName, ptCell, aptDate, aptTime, spec, language));
                    } catch (NumberFormatException | ParseException e) {
                        System.err.println(e.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            // readAllLines fails before the loop runs, so items is empty here and the table ends
            // up with no rows.
            Notifier.INSTANCE.notifyWarning("Bulk SMS", "Unable to read " + csvFile.getName() + ": " + e.getMessage());
        }

        setData(Optional.of(template), items);
    }

    @Override
    public boolean setEditable(boolean tf) {
        return super.setEditable(tf && smsListHasBeenReviewed);
    }

    @Override
    public boolean isDirty() {
        if (patientList.getItems().size() > 0)
            return true;
        return false;
    }

    @Override
    public IEditor.EditorSaveResult save() {
        if (okBut.isVisible() || resendBut.isVisible()) {
            // check that no cells are in an edit state
            if (patientList.getEditingCell() != null) {
                TablePosition<AppointmentSms, ?> cell = patientList.getEditingCell();
                DialogWrapper.showWarningDialog(getView().getScene().getWindow(), null,
                    "Please confirm / cancel " + cell.getTableColumn().getText() + " edit.", getTitle());
                patientList.scrollTo(cell.getRow());
                patientList.requestFocus();
                return IEditor.EditorSaveResult.ERROR;
            }
            // With a parsed template, the send button sends every row. Otherwise the resend path
            // sends only the selected rows, and smsCount is reset to the selection size so the
            // cost matches.
            if (contentTemplate != null) {
                if (okBut.isVisible()) {
                    new Thread(new SendTask(patientList.getItems()),
                        "SendBulk.save: sending SMS").start();
                } else {
                    ObservableList<AppointmentSms> resendList = patientList.getSelectionModel().getSelectedItems();
                    smsCount = resendList.size();
                    adjustSmsCount(0);
                    Thread resend = new Thread(new SendTask(resendList));
                    resend.setName("SendBulk.save: resending SMS");
                    resend.start();
                }
                // The real result arrives later through saveStatus, which SendTask sets in
                // succeeded or failed.
                return IEditor.EditorSaveResult.SAVING_ON_THREAD;
            } else if (csvExportFile != null) {
                int count = 0;
                // Contact settings are reloaded so the reception and location written out match
                // what is stored now.
                recPhoneMap = SmsSettings.getValue(SmsSettingsBase.JsonValue.CONTACT);
                try (BufferedWriter bw = new BufferedWriter(new FileWriter(csvExportFile))) {
                    for (AppointmentSms aptSms : patientList.getItems()) {
                        if (!aptSms.skipProperty().get()) {
                            // Contact values are read by the specialist id plus a dotted key, such
                            // as id + ".location".
                            final String specID = aptSms.getSpecialistInfo().getId() + ".";
                            final String location = recPhoneMap.getString(specID + "location");
                            // Fields are written in the order the CSV import reads them: cell,
                            // name, marketing flag, date, time, doctor, reception, location,
                            // language. Text fields are quoted, and the cell number and flag are
                            // not.
                            bw.append(aptSms.getCellNo()).append(",\"");
                            bw.append(aptSms.titleNameProperty().get()).append("\",");
                            bw.append(Boolean.toString(aptSms.isMarketing())).append(",");
                            bw.append("\"").append(dateDisplay.format(aptSms.getAppointmentDate())).append("\",");
                            bw.append("\"").append(timeDisplay.format(aptSms.getAppointmentTime())).append("\",");
                            bw.append("\"").append(aptSms.getSpecialistInfo().toString()).append("\",");
                            bw.append("\"").append(recPhoneMap.getString(specID + "reception")).append("\",");
                            // A missing location is written as an empty quoted field, so every row
                            // keeps nine columns.
                            bw.append("\"").append(location == null ? "" : location).append("\",");
                            bw.append("\"").append(extractLanguage(aptSms.getLanguage(), aptSms.getTitle())).append("\"");
                            bw.newLine();
                            count++;
                        }
                    }
                } catch (IOException ex) {
                    new ExceptionDialog(getView().getScene().getWindow(), "Export Save Error !", ex).show();
                    return IEditor.EditorSaveResult.ERROR;
                }
                // The count includes only rows whose skip box was clear.
                statusLabel.setText(count + " Appoitments exported successfully.");
                progress.setVisible(false);
                okBut.setVisible(false);
                return IEditor.EditorSaveResult.SAVED;
            } else
                return IEditor.EditorSaveResult.NOT_SAVED;
        } else
            return IEditor.EditorSaveResult.NOT_SAVED;
    }

    //============= Delivery Report Task ======================================

    @FXML
    private void handleDeliveryReport() {
        Thread deliveryTask = new Thread(new TrackDeliveryTask());
        deliveryTask.setName("SendBulk.handleDeliveryReport");
        deliveryTask.setDaemon(true);
        deliveryTask.start();
    }
    /*
     * fetch the delivery report from the configured delivery url and cross reference it
     * with the sms appointment list to update the delivery status of each message.
     */
    private class TrackDeliveryTask extends Task<JSONArray<Object>> {
        private LocalDate startDate, endDate;

        public TrackDeliveryTask() {
            refreshBut.setVisible(false);
            statusLabel.setText("Fetching delivery status report");
            getView().setCursor(Cursor.WAIT);
        }

        /**
         * Sets the window used for a date placeholder. It is ignored when the URL's first
         * placeholder is batchid.
         */
        public TrackDeliveryTask(LocalDate start, LocalDate end) {
            this();
            this.startDate = start;
            this.endDate = end;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected JSONArray<Object> call() throws Exception {
            String urlString = SmsSettings.getValue(SmsSettingsBase.StrValue.DELIVERY_URL);
            // At most three parts. For "r?from={start}&to={endDate}", part[0] is "r?from=",
            // part[1] is "start" and part[2] is "&to={endDate}". A URL without braces is used
            // unchanged.
            String[] part = urlString.split("[{}]", 3);
            if (part.length > 2) {
                // The placeholder name is compared case-insensitively, and batchid takes the
                // stored batch reference. Any other name is replaced by the start date.
                if (part[1].toLowerCase().equals("batchid"))
                    part[1] = batchID + "";
                else {
                    // With no window given, the report covers today through tomorrow.
                    if (startDate == null || endDate == null) {
                        startDate = LocalDate.now();
                        endDate = startDate.plusDays(1);
                    }
                    part[2] = part[2].replaceFirst("\\{endDate\\}", endDate.toString());
                    part[1] = startDate.toString();
                }
                urlString = part[0] + part[1] + part[2];
            }
            JSONObject json = SmsSettings.submitRequest(urlString,
                SmsSettingsBase.StrValue.DELIVERY_HEADER, null, SmsSettingsBase.StrValue.DELIVERY_FIELD);

            // The report entries sit under the configured DELIVERY_FIELD name in the response.
            return json.getArray(SmsSettings.getValue(SmsSettingsBase.StrValue.DELIVERY_FIELD));
        }

        @Override
        protected void succeeded() {
            // Skipped rows were never sent, so only rows without the skip flag are matched to the
            // report.
            List<AppointmentSms> smsList = patientList.getItems().filtered(a -> !a.skipProperty().get());
            JSONArray<Object> results = getValue();
            if (results != null) {
                // compares delivery results and appointments by recipient
                Comparator<Object> comp = (a, b) -> {
                    AppointmentSms recipientA = null, recipientB = null;
                    if (a instanceof JSONObject)
                        recipientA = new AppointmentSms(SmsFieldMap.DELIVERED_TO.getField((JSONObject) a));
                    else if (a instanceof AppointmentSms)
                        recipientA = (AppointmentSms) a;
                    if (b instanceof JSONObject)
                        recipientB = new AppointmentSms(SmsFieldMap.DELIVERED_TO.getField((JSONObject) b));
                    else if (b instanceof AppointmentSms)
                        recipientB = (AppointmentSms) b;

                    return recipientA.compareTo(recipientB);
                };
                // firstly sort the delivery status report
                results.sort(comp);
                // then cross refrence with sms appointment list
                for (AppointmentSms aptSms : smsList) {
                    int found = Collections.binarySearch(results, aptSms, comp);
                    // A negative result is an insertion point, meaning no entry for this
                    // recipient.
                    if (found > -1) {
                        JSONObject resultItem = results.getObject(found);
                        String description = (String) SmsFieldMap.DELIVERY_STATUS_TEXT.getField(resultItem);
                        String code = (String) SmsFieldMap.DELIVERY_STATUS_CODE.getField(resultItem);
                        // Text "Delivered" with code "D1" becomes "Delivered (D1)". With only a
                        // code, the status becomes "SMS Sent" plus the bare code. With only text,
                        // the text is used alone.
                        if (code != null && description != null)
                            code = " (" + code + ")";
                        else {
                            if (description == null || description.isEmpty())
                                description = "SMS Sent";
                            if (code == null)
                                code = "";
                        }
                        aptSms.sendStatusProperty().set(description + code);
                    } else if (aptSms.sendStatusProperty().get() == null)
                        aptSms.sendStatusProperty().set(NO_RECORD);
                }
            }
            Thread countDownThread = new Thread(new CountDownTask());
            countDownThread.setName("SendBulk.TrackDeliveryTask: countDown");
            countDownThread.setPriority(Thread.MIN_PRIORITY);
            countDownThread.setDaemon(true);
            countDownThread.start();
            // The argument is read before the line below makes the table editable, so it reflects
            // the state while the report was loading.
            Thread creditTask = new Thread(new CreditBalanceTask(!patientList.isEditable()));
            creditTask.setName("SendBulk.TrackDeliveryTask: creditBalance");
            creditTask.setPriority(Thread.MIN_PRIORITY);
            creditTask.start();
            statusLabel.setText("SMS delivery status updated.");
            getView().setCursor(Cursor.DEFAULT);
            patientList.setEditable(true);
            progress.setVisible(false);
        }

        @Override
        protected void failed() {
            patientList.setEditable(true);
            getView().setCursor(Cursor.DEFAULT);
            new ExceptionDialog(SendBulk.this.getView().getScene().getWindow(),
                "Delivery Report Error", getException()).show();
        }
    }

    //============= Send SMS Task ======================================
    private class SendTask extends Task<JSONObject> {
        private final ObservableList<AppointmentSms> smsAppointments;
        private final Timeline progressUpdater = new Timeline();
        private int msgCount;

        public SendTask(ObservableList<AppointmentSms> smsList) {
            this.smsAppointments = smsList;
            okBut.setVisible(false);
            refreshBut.setVisible(false);
            patientList.setEditable(false);
            getView().setCursor(Cursor.WAIT);
            // The label is bound to the task message, so updateMessage calls from the worker
            // thread show up in it. It is unbound in both succeeded and failed.
            statusLabel.textProperty().bind(messageProperty());
            updateMessage("Preparing to Send");

            progress.setVisible(true);
            // Progress depends only on time: the bar animates to full over 95 seconds, whatever
            // the request is doing.
            progressUpdater.getKeyFrames().add(
                new KeyFrame(Duration.millis(95000),
                    new KeyValue(progress.progressProperty(), 1.0)));
            progressUpdater.play();
        }

        /**
         * builds the bulk request from the message templates, one message per
         * appointment that is not skipped and has a valid cell number, and posts it
         */
        @Override
        protected JSONObject call() throws Exception {
            // The message template is parsed afresh for each message, so every entry in the bulk
            // list is a separate JSON object.
            String smsTemplate = SmsSettings.getValue(SmsSettingsBase.StrValue.POST_MESSAGE_TEMPLATE);
            JSONObject bulk = new JSONObject(SmsSettings.getValue(SmsSettingsBase.StrValue.POST_BULK_TEMPLATE));
            String MESSAGE_LIST = SmsFieldMap.BULK_MESSAGE_LIST.templatePathProperty().get();

            for (AppointmentSms aptSms : smsAppointments) {
                // call() runs off the JavaFX thread, so row statuses are changed through
                // Platform.runLater.
                if (aptSms.skipProperty().get())
                    Platform.runLater(() -> aptSms.sendStatusProperty().set("Skipped"));
                else if (inValidCell(aptSms))
                    Platform.runLater(() -> aptSms.sendStatusProperty().set("Bad CellNo"));
                else {
                    JSONObject sms = new JSONObject(smsTemplate);
                    // Stored cell numbers carry no plus sign, and one is added for the provider.
                    // The result check in succeeded depends on this.
                    SmsFieldMap.TO_CELL_NO.setField(sms, "+" + aptSms.getCellNo());
                    SmsFieldMap.MESSAGE_CONTENT.setField(sms, getSmsContent(aptSms));
                    bulk.getArray(MESSAGE_LIST).add(sms);
                }
            }
            msgCount = bulk.getArray(MESSAGE_LIST).size();
            updateMessage("Sending " + msgCount + " SMS's");
            // With nothing to send, no request is made and the task succeeds with a null value.
            if (msgCount == 0)
                return null;
            else
                return SmsSettings.submitRequest(SmsSettings.getValue(SmsSettingsBase.StrValue.POST_URL),
                    SmsSettingsBase.StrValue.POST_HEADER, bulk, SmsFieldMap.RESULT_REFERENCE);
        }

        /**
         * A number shorter than 10 characters is rejected, as is any number that zeroCell matches.
         * For example, "082123" has 6 characters and fails.
         */
        private boolean inValidCell(AppointmentSms aptSms) {
            String cell = aptSms.getCellNo();
            return (cell.length() < 10 || zeroCell.test(cell));
        }

        /**
         * Runs on the JavaFX thread after the request returns, so rows and controls can be changed
         * directly.
         */
        @Override
        protected void succeeded() {
            // handle POST return data - [reference, results] and loop through
            // each result to update the send status of each record
            batchID = SmsFieldMap.RESULT_REFERENCE.getField(getValue());
            // Result entries are matched to the posted appointments (not skipped, valid cell) by
            // position, in list order.
            List<AppointmentSms> smsList = smsAppointments.filtered(a -> !a.skipProperty().get() && !inValidCell(a));
            // The filter on the line above repeats the one in call(), so result i maps to the i-th
            // posted row.
            JSONArray<?> results = (JSONArray<?>) SmsFieldMap.RESULT_LIST.getField(getValue());
            if (results != null) {
                for (int i = 0; i < results.size(); i++) {
                    AppointmentSms aptSms = smsList.get(i);
                    JSONObject resultItem = results.getObject(i);
                    Object recipient = SmsFieldMap.RESULT_RECIPIENT.getField(resultItem);
                    // ensure that we haven't got our indexes confused
                    if (recipient != null && recipient.toString().endsWith(aptSms.getCellNo())) {
                        String description = (String) SmsFieldMap.RESULT_STATUS_TEXT.getField(resultItem);
                        String code = (String) SmsFieldMap.RESULT_STATUS_CODE.getField(resultItem);
                        // Both present gives "text (code)". Otherwise the missing part is left
                        // out, with no "SMS Sent" default as in the delivery report.
                        if (code != null && description != null)
                            code = " (" + code + ")";
                        else {
                            if (description == null)
                                description = "";
                            if (code == null)
                                code = "";
                        }
                        aptSms.sendStatusProperty().set(description + code);
                    } else
                        System.err.println(SmsFieldMap.RESULT_RECIPIENT + ": " + recipient + " not found in: " + resultItem);
                }
            }
            // allow delivery report check only if a delivery url is present
            if (msgCount > 0 && !SmsSettings.getValue(SmsSettingsBase.StrValue.DELIVERY_URL).isEmpty()) {
                DelayedFx.runLater(90000L, () -> handleDeliveryReport());
                updateMessage("Waiting for Delivery Report");
            } else {
                if (batchID == null && results == null && msgCount > 0)
                    System.err.println(getValue());

                new Thread(new CreditBalanceTask(true), "SendBulk.SendTask: creditBalance").start();
                // Jumping to the end of the animation shows the bar as full at once.
                progressUpdater.jumpTo(Duration.millis(95000));
                getView().setCursor(Cursor.DEFAULT);
                updateMessage("Send Finished");
                patientList.setEditable(true);
            }
            // A bound label cannot be set directly, so the binding must go before
            // TrackDeliveryTask writes its own status text.
            statusLabel.textProperty().unbind();
            // make room for the status column
            patientCol.setPrefWidth(patientCol.getPrefWidth() - 30);
            docCol.setPrefWidth(docCol.getPrefWidth() - 26);
            statusCol.setVisible(true);
            skipCol.setVisible(false);
            // This completes the save that returned SAVING_ON_THREAD.
            saveStatus.set(IEditor.EditorSaveResult.SAVED);
        }

        @Override
        protected void failed() {
            // The send button comes back so the user can try again, and ERROR completes the
            // pending save.
            okBut.setVisible(true);
            patientList.setEditable(true);
            getView().setCursor(Cursor.DEFAULT);
            statusLabel.textProperty().unbind();
            progressUpdater.stop();
            new ExceptionDialog(SendBulk.this.getView().getScene().getWindow(), "Send Error", getException()).show();
            saveStatus.set(IEditor.EditorSaveResult.ERROR);
        }
    }

    //============= Count Down Task ======================================
    private class CountDownTask extends Task<Void> implements ChangeListener<Number> {
        private Text countDownText;

        public CountDownTask() {
            refreshBut.setDisable(true);
            refreshBut.setVisible(true);
            // The listener is added after the binding and before the first updateProgress, so the
            // first value 0.99 already shows as "99 sec" instead of "99%".
            countDown.progressProperty().bind(progressProperty());
            countDown.progressProperty().addListener(this);

            // initialise text
            updateProgress(99, 100);
        }

        @Override
        public void changed(ObservableValue<? extends Number> ob, Number ov, Number nv) {
            // The ".percentage" Text belongs to the indicator's skin, so it is looked up on first
            // use, once the skin exists.
            if (countDownText == null)
                countDownText = (Text) countDown.lookup(".percentage");
            countDownText.setText(countDownText.getText().replace("%", " sec"));
        }

        @Override
        protected Void call() throws Exception {
            // count down one second at a time before the refresh button is enabled
            for (int t = 98; t > 0; t--) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                } finally {
                    updateProgress(t, 100);
                }
            }
            return null;
        }

        @Override
        protected void succeeded() {
            // The listener is removed before the unbind, so the label stops being rewritten. The
            // refresh button is then enabled for a manual delivery check.
            countDown.progressProperty().removeListener(this);
            countDown.progressProperty().unbind();
            refreshBut.setDisable(false);
        }
    }

    @Override
    public String getTitle() {
        return "SMS Patients";
    }

    @Override
    protected void doDispose() {
    }
}
