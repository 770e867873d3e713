/*
 * Sends an appointment SMS from an editor view. setData loads the patient's cell number and picks
 * a template, handleTemplateSelection turns that template into message text, and save stores a
 * changed cell number before handing the message to a background SendTask. ValidateCellNumberTask
 * checks the number with a web service only while the configured check URL contains {cellNo}.
 * SendTask runs are serialized by a static one-permit semaphore and share one static bulk message
 * object, so messages left from a failed send, or reloaded from the not-sent file when the class
 * loads, go out with the next send. Permission to send is held in the editor's editable flag.
 */
package quasalor.admedfx.sms;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Semaphore;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

import quasalor.admedfx.tables.Appointment;
import quasalor.admedfx.tables.AppointmentSms;
import quasalor.admedfx.tables.Patient;
import quasalor.admedfx.tables.PatientDetail;
import quasalor.admedfx.tables.Settings;
import quasalor.admedfx.tables.SmsSettingsBase;
import quasalor.admedfx.tables.SmsTemplate;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.javafx.NumberField;
import quasalor.util.HttpService;

import others.controlsfx.dialog.Dialogs;
import others.hansolo.enzo.Notifier;
import others.ralleytn.simple.json.JSONArray;
import others.ralleytn.simple.json.JSONObject;
import others.ralleytn.simple.json.JSONParseException;

//************************************************************************************
public class SendSms extends SendBase<Appointment>
{
    @FXML
    private NumberField cellField;
    @FXML
    private ComboBox<SmsTemplate>   tempList;
    @FXML
    private TextArea                textBody;
    @FXML
    private Label                   status;

    /**
     * True only while handleApplyAction runs, so isDirty reports a pending send during an explicit
     * apply.
     */
    private boolean                 applyAction;
    /**
     * Taken from the patient's first-appointment flag in setData; together with the
     * SMS_NEW_PATIENTS setting it makes isDirty true without an apply.
     */
    private boolean                 newPatient;
    /**
     * Written by the cell field listener (zeroCell does not match and the text is at least 10
     * characters) and by ValidateCellNumberTask; save refuses to send while it is false and
     * checking is on.
     */
    private boolean                 validCell;
    /**
     * False when the selected template is a marketing one and the patient has no marketing
     * consent.
     */
    private boolean                 validTemplate;

    /**
     * Last template parsed; handleTemplateSelection skips reparsing when the same instance is
     * selected again.
     */
    private SmsTemplate             smsTemplate;
    /**
     * Message data for the current appointment; null until setData finds a stored cell number for
     * the patient.
     */
    private AppointmentSms         aptSms;
    private Patient                 pt;

    /**
     * Style classes set on cellField after a web-service check; both are removed before one is
     * added, so only one is present at a time.
     */
    private final static String     INVALID_CELL = "check";
    private final static String     VALID_CELL   = "changed";

    //********************************************************************************
    private class ValidateCellNumberTask extends Task<Boolean>
    {
        private final AppointmentSms smsData;

        public ValidateCellNumberTask(final AppointmentSms smsInfo)
        {
            super();
            smsData = smsInfo;
        }

        @Override
        protected Boolean call() throws Exception
        {
            // Numbers shorter than 10 characters fail at once, with no web-service call.
            if (smsData.getCellNo().length() < 10)
                return false;

            // Every {cellNo} placeholder in the configured URL is replaced by the number being
            // checked.
            String url = SmsSettings.getValue(SmsSettingsBase.StrValue.CHECK_CELL_URL);
            url = url.replace("{cellNo}", smsData.getCellNo());

            // call Sms WebService
            final JSONObject response = SmsSettings.submitRequest(url,
                SmsSettingsBase.StrValue.CHECK_CELL_HEADER,
                null, SmsSettingsBase.StrValue.CHECK_CELL_FIELD);

            // the response value to check against
            Boolean isValid = response.getBoolean(SmsSettings.getValue(SmsSettingsBase.StrValue.CHECK_CELL_FIELD));

            if (isValid == null) // fall back to the setting's own name as the response key
            {
                // When neither key holds a boolean this throws with the whole response in the
                // message, which sends the task to failed() and turns checking off there.
                isValid = Objects.requireNonNull(response.getBoolean(SmsSettingsBase.StrValue.CHECK_CELL_FIELD.name()), //
                        "Invalid " + SmsSettingsBase.StrValue.CHECK_CELL_FIELD + " for response: " + response);
            }

            // Also stored in the editor's flag, which save reads after it has waited for this
            // task.
            validCell = isValid;
            return isValid;
        }

        @Override
        protected void succeeded()
        {
            if (!getValue())
                Notifier.INSTANCE.notifyWarning("New Patient SMS", "INVALID cell number, please fix");

            // Style changes are applied only while the view is still in a scene.
            if (getView().getScene() != null)
            {
                cellField.getStyleClass().removeAll(INVALID_CELL, VALID_CELL);
                if (getValue())
                    cellField.getStyleClass().add(VALID_CELL);
                else cellField.getStyleClass().add(INVALID_CELL);
            }
        }

        @Override
        protected void failed()
        {
            // An I/O failure lets the number pass; any other failure turns checking off for every
            // editor, because checkCellNumber is static.
            final Throwable ex = getException();
            if (ex instanceof IOException)
                validCell = true;
            else checkCellNumber = false; // skip check from now on

            ex.printStackTrace();
        }
    }
    //********************************************************************************
    private static boolean checkCellNumber = SmsSettings.getValue(SmsSettingsBase.StrValue.CHECK_CELL_URL).contains("{cellNo}");

    //********************************************************************************
    // Sends are serialized through the semaphore; messages still pending are
    // collected into one bulk request.
    private class SendTask extends Task<JSONObject>
    {
        private final AppointmentSms smsData;

        private final String RESEND_NOTE = "iVory will try to resend this SMS on the next appointment allocation.";
        /**
         * Charge for this send: one message price times every message in the bulk request; it is
         * deducted from the stored balance on success.
         */
        private double cost;

        //****************************************************************************
        public SendTask(final AppointmentSms smsInfo)
        {
            // Runs on the thread that creates the task, so save() already sees SAVING_ON_THREAD
            // when it returns.
            super();
            setAllowSend(false);
            getView().setCursor(Cursor.WAIT);
            saveStatus.set(EditorSaveResult.SAVING_ON_THREAD);
            // The status label follows the task message until succeeded or failed unbinds it.
            status.textProperty().bind(messageProperty());
            updateMessage("Preparing SMS");
            smsData = smsInfo;
        }

        @Override
        protected JSONObject call() throws Exception
        {
            // Held until succeeded() or failed() releases it, so a second send waits until the
            // first has cleared or kept the shared bulk object.
            send.acquireUninterruptibly();

            // add to bulk array message
            final JSONObject sms = new JSONObject(SmsSettings.getValue(SmsSettingsBase.StrValue.POST_MESSAGE_TEMPLATE));
            SmsFieldMap.TO_CELL_NO.setField(sms, "+" + smsData.getCellNo());
            SmsFieldMap.MESSAGE_CONTENT.setField(sms, textBody.getText());

            cost = SmsSettings.getValue(SmsSettingsBase.DoubleValue.COST_PER_SMS);
            // Worked example: with a price of 0.25 and two messages already in the pending list,
            // cost becomes 0.25 × 3 = 0.75, because the whole list is sent again.
            if (messages == null)
                messages = new JSONObject(SmsSettings.getValue(SmsSettingsBase.StrValue.POST_BULK_TEMPLATE));
            else cost *= ((JSONArray) SmsFieldMap.BULK_MESSAGE_LIST.getField(messages)).size() + 1;

            // The new message joins the shared list; if the send fails it stays there and is also
            // written to notSentFile.
            SmsFieldMap.BULK_MESSAGE_LIST.setField(messages, sms);

            long deadline = System.currentTimeMillis() + 2000L; // 2 second timeout
            // Polls every 500 ms for at most 2 seconds while the credit status is still null, then
            // compares against whatever balance is held.
            while (creditTaskFailed == null && deadline > System.currentTimeMillis())
            {
                try
                {   // wait for the credit balance check to finish
                    Thread.sleep(500);
                } catch (final Exception e)
                { /* ignored */ }
            }

            // Throwing here goes through failed(), which saves the pending list for a later
            // resend.
            if (cost > creditBal.getDoubleValue())
                throw new Exception("Insufficient funds, please recharge.");

            updateMessage("Sending SMS");

            // send the bulk SMS
            return SmsSettings.submitRequest(SmsSettings.getValue(SmsSettingsBase.StrValue.POST_URL),
                SmsSettingsBase.StrValue.POST_HEADER, messages, SmsFieldMap.RESULT_REFERENCE);
        }

        @Override
        protected void succeeded()
        {
            // Each result whose recipient ends with the cell number sets the status text; the
            // suffix match lets a recipient returned with the '+' prefix still match, e.g.
            // +27821234567 ends with 27821234567.
            final JSONArray<?> results = (JSONArray) SmsFieldMap.RESULT_LIST.getField(getValue());
            if (results != null)
                for (int i = 0; i < results.size(); i++)
                {
                    final JSONObject resultItem = results.getObject(i);
                    final Object recipient = SmsFieldMap.RESULT_RECIPIENT.getField(resultItem);

                    if (recipient != null && recipient.toString().endsWith(smsData.getCellNo()))
                    {
                        String description = (String) SmsFieldMap.RESULT_STATUS_TEXT.getField(resultItem);
                        String code = (String) SmsFieldMap.RESULT_STATUS_CODE.getField(resultItem);
                        // A text T and a code C give "T (C)"; a missing part becomes empty text.
                        if (code != null && description != null)
                        {
                            code = " (" + code + ")";
                        } else // replace missing parts with empty text
                        {
                            if (description == null)
                                description = "";
                            if (code == null)
                                code = "";
                        }

                        updateMessage(description + code); // set response
                    } else System.err.println(SmsFieldMap.RESULT_RECIPIENT + ": " + recipient //
                            + " not found in: " + resultItem);
                }
            // When a delivery URL is configured, the shown status is replaced by "SMS Sent"; with
            // none, the per-recipient result text stays.
            final boolean responseInclDelivery = SmsSettings.getValue(SmsSettingsBase.StrValue.DELIVERY_URL).isEmpty();
            if (!responseInclDelivery)
                updateMessage("SMS Sent");

            getView().setCursor(Cursor.DEFAULT);
            status.textProperty().unbind();
            // The stored balance is reduced locally by the computed cost rather than read again
            // from the service.
            SmsSettings.save(SmsSettingsBase.DoubleValue.CREDIT_BALANCE,
                Double.toString(creditBal.getDoubleValue() - cost));
            saveStatus.set(EditorSaveResult.SAVED);

            // The list just sent included any reloaded messages, so the saved copy is no longer
            // needed.
            if (notSentFile.exists()) // delete file once sent
                notSentFile.delete();

            // Clearing the shared list before the semaphore is released makes the next send start
            // a fresh bulk object.
            messages = null;

            send.release();
        }

        @Override
        protected void failed()
        {
            status.textProperty().unbind();
            getView().setCursor(Cursor.DEFAULT);
            saveStatus.set(EditorSaveResult.ERROR);

            final Throwable ex = getException();
            String heading = null;
            String text = null;

            // Parse errors skip the resend file and the heading; other failures keep messages in
            // memory and on disk, so the next send or the next class load retries them.
            if (!(ex instanceof JSONParseException))
            {
                final File folder = notSentFile.getParentFile();
                if (folder != null && !folder.exists())
                    folder.mkdir();

                try (BufferedWriter saveSMS = new BufferedWriter(new FileWriter(notSentFile)))
                {
                    messages.write(saveSMS);
                } catch (final Exception saveEX)
                {
                    saveEX.printStackTrace();
                }
                heading = ex.getMessage();
                text = RESEND_NOTE;
            }

            // The dialog shows the exception with no action buttons and is owned by the editor
            // window while that is still shown.
            Dialogs.create() //
                    .styleClass("cross-platform").title("SMS Send Error !") //
                    .masthead(heading).message(text) //
                    .owner(getView().getScene() == null ? null : getView().getScene().getWindow()).actions(Collections.emptyList()) //
                    .showException(ex);

            // Released on failure too; otherwise every later send would block forever in call().
            send.release();
        }
    }
    //********************************************************************************
    private static final Semaphore send = new Semaphore(1);
    /**
     * Pending bulk request shared by all SendTasks; null means no messages are waiting.
     */
    private static JSONObject messages;
    /**
     * Holds the pending bulk request after a failed send, under temp in the working directory.
     */
    private static final File notSentFile = new File(System.getProperty("user.dir") + "/temp/notSentSms.json");
    
    static
    {
        // SMS settings are loaded only when new-patient SMS is enabled.
        if (Settings.getValue(Settings.BooleanValue.SMS_NEW_PATIENTS))
            SmsSettings.load();
        // Static initializers run in textual order, so the checkCellNumber field initializer above
        // ran before this load; the flag is recomputed here.
        checkCellNumber = SmsSettings.getValue(SmsSettingsBase.StrValue.CHECK_CELL_URL).contains("{cellNo}");

        // reload messages that could not be sent before
        if (notSentFile.exists())
        {
            try (BufferedReader savedSMS = new BufferedReader(new FileReader(notSentFile)))
            {
                // A file that cannot be read as JSON is deleted, so a corrupt copy is not tried
                // again.
                messages = new JSONObject(savedSMS);
            } catch (final Exception e)
            {
                notSentFile.delete();
            }
        }
    }

    //****************************************************************************
    @FXML
    @Override
    protected void initialize()
    {
        // An empty template list makes the editor read-only (see isReadOnly).
        tempList.setItems(FXCollections.observableList(VisionsMap.getSmsTemplates()));

        // Send is allowed only when the cell rule here and the template check in
        // handleTemplateSelection both hold; e.g. a 10-character number not matched by zeroCell
        // passes.
        cellField.textProperty().addListener((InvalidationListener) o -> {
            final String cellNo = cellField.getText();
            validCell = !zeroCell.test(cellNo) && cellNo.length() > 9;
            setAllowSend((validCell && validTemplate));
        });
        cellField.setText("");

        super.initialize();
    }

    //****************************************************************************
    @Override
    public boolean isReadOnly()
    {   // Override and DO NOT call super!!
        // Read-only means there is no template to send, and setData then does nothing.
        return tempList.getItems().isEmpty();
    }

    //****************************************************************************
    @FXML
    private void handleTemplateSelection()
    {
        final SmsTemplate selected = tempList.getValue();

        // Reparsed only when a different template instance is chosen; the text body is refreshed
        // either way.
        if (selected != null && selected != smsTemplate)
        {
            try
            {
                smsTemplate = selected;
                contentTemplate = new JSONObject(selected.getTemplates());

                // The marketing flag has to be read before the values below are split into arrays.
                final boolean marketing = (boolean) contentTemplate.getOrDefault("marketing", false);
                // A marketing template needs the patient's marketing consent.
                validTemplate = !marketing || pt.getDetails().isMarketing();
                status.getStyleClass().remove("boldcrimson");

                setAllowSend(validTemplate && validCell);
                if (validTemplate)
                    status.setText("");
                else
                {
                    status.setText("No marketing SMS consent");
                    status.getStyleClass().add("boldcrimson");
                }

                // Each template value becomes an array of pieces split at '#', '{' and '}', e.g.
                // "Hi #{name}" becomes ["Hi ", "", "name"].
                contentTemplate.replaceAll((k, v) -> v.toString().split("[#{}]"));
            } catch (final JSONParseException e)
            {
                // On bad template JSON no text is generated, and because smsTemplate is already
                // set, selecting the same template again does not retry.
                contentTemplate = null;
            }
        }

        if (contentTemplate != null && aptSms != null)
            textBody.setText(getSmsContent(aptSms));
    }

    //****************************************************************************
    @Override
    public void setData(final Appointment apt)
    {
        if (isReadOnly()) // no SMS templates available
            return;

        // All per-appointment state is reset first, so no number or message from the previous
        // patient remains.
        newPatient = false;
        aptSms = null;
        pt = null;
        cellField.getStyleClass().removeAll(INVALID_CELL, VALID_CELL);
        cellField.clear();
        textBody.clear();
        validCell = false;

        // Message data is built only for appointments with a client id and a stored cell number.
        if (apt != null && !apt.getClient_id().isEmpty())
        {
            pt = apt.getPatientInfo();
            final String dbCell = pt.getTelCell();
            if (dbCell != null && !dbCell.isEmpty())
            {
                cellField.setText(dbCell); // Setting cellNo obtained from data
                aptSms = new AppointmentSms(pt, dbCell, apt);
                // The first template is selected by default; the new-patient branch may change
                // this.
                tempList.getSelectionModel().clearAndSelect(0);

                // Uses the stored balance when the credit status is already set and the balance
                // exceeds 16; otherwise the balance is fetched again in the background.
                double credits = SmsSettings.getValue(SmsSettingsBase.DoubleValue.CREDIT_BALANCE);
                if (creditTaskFailed != null && credits > 16)
                    creditBal.setValue(credits);
                else HttpService.submitTask(new CreditBalanceTask(false));

                newPatient = pt.isFirstAppointment();
                if (newPatient)
                {
                    // Matched by the exact description NEW PATIENT; with no match, no template
                    // stays selected.
                    final Optional<SmsTemplate> newPtSms = tempList.getItems().stream().filter(tmp -> tmp.getDescription().equals("NEW PATIENT")).findFirst();

                    if (!newPtSms.isPresent())
                        tempList.getSelectionModel().clearSelection();
                    else
                    {
                        tempList.getSelectionModel().select(newPtSms.get());
                        if (checkCellNumber)
                        {
                            // Deferred so that the check sees the send permission after
                            // handleTemplateSelection below has judged the template and consent.
                            Platform.runLater(() -> {
                                if (isAllowSend() && Settings.getValue(Settings.BooleanValue.SMS_NEW_PATIENTS))
                                    HttpService.submitTask(new ValidateCellNumberTask(aptSms));
                            });
                        }
                    }
                }

                handleTemplateSelection();
            }
        }
    }

    //****************************************************************************
    private void setAllowSend(final boolean canSend)
    {
        // Permission to send is the editor's editable state; isAllowSend reads it back.
        setEditable(canSend);
    }

    //****************************************************************************
    private boolean isAllowSend()
    {
        return isEditable();
    }

    //****************************************************************************
    @FXML
    @Override
    protected void handleApplyAction()
    {
        // The flag spans only the base apply call, during which isDirty returns true if sending is
        // allowed.
        applyAction = true;
        super.handleApplyAction();
        applyAction = false;
    }

    //****************************************************************************
    @Override
    public boolean isDirty()
    {
        // Nothing counts as pending while sending is not allowed; otherwise an explicit apply, or
        // a new patient with new-patient SMS enabled, does.
        if (isAllowSend())
            return applyAction || newPatient && Settings.getValue(Settings.BooleanValue.SMS_NEW_PATIENTS);

        return false;
    }

    //****************************************************************************
    @Override
    public EditorSaveResult save()
    {
        // Precondition: setData has found a patient, since pt is used here without a check.
        String dbCell = pt.getTelCell();
        final String cellNo = cellField.getText();

        if (dbCell == null)
            dbCell = ""; // cell is null, so update

        // A number that differs from the stored one is checked before it is written to the patient
        // record.
        if (!dbCell.equals(cellNo))
        {
            try
            {
                aptSms.cellNoProperty().set(cellNo);

                // With checking on, this waits for the web-service check; an invalid number is not
                // stored, and the test below then stops the send.
                if (!checkCellNumber || Boolean.TRUE.equals(HttpService.submitTask(new ValidateCellNumberTask(aptSms)).get()))
                {   // cell number valid, so save in DB
                    final PatientDetail ptUpdate = pt.getDetails();
                    ptUpdate.setTelCell(cellNo);
                    ptUpdate.save();
                }
            } catch (final Exception e)
            {
                // Any failure while checking or storing ends save without sending.
                return EditorSaveResult.ERROR;
            }

        }

        // validCell also covers an unchanged number, as set by the field listener or an earlier
        // check.
        if (checkCellNumber && !validCell)
            saveStatus.set(EditorSaveResult.ERROR);
        else HttpService.submitTask(new SendTask(aptSms));

        // Sending stays disabled until a field edit or a template selection allows it again.
        setAllowSend(false);
        // Returns SAVING_ON_THREAD, set by the SendTask constructor, or ERROR; the task itself
        // later sets SAVED or ERROR.
        return saveStatus.get();
    }

    //****************************************************************************
    @Override
    public String getTitle()
    {
        return "Send SMS";
    }

    //****************************************************************************
    @Override
    protected void doDispose()
    {
        pt = null;
    }

}
