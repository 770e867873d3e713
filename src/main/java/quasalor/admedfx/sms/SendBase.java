/*
 * Base for editors that send appointment SMS messages: it shows the credit balance and, where the
 * view has one, an estimated cost, and builds each message from a per-language template.
 * getSmsContent turns an AppointmentSms into text using contentTemplate and a lazily loaded
 * contact map. adjustSmsCount keeps the estimate at costPerSms times smsCount and blocks editing
 * through setEditable while it exceeds the balance. CreditBalanceTask fetches the balance off the
 * JavaFX thread, can derive costPerSms from the drop in balance, and reports back through
 * adjustSmsCount.
 */
package quasalor.admedfx.sms;

import static quasalor.admedfx.tables.SmsSettingsBase.DoubleValue.COST_PER_SMS;
import static quasalor.admedfx.tables.SmsSettingsBase.DoubleValue.CREDIT_BALANCE;
import static quasalor.admedfx.tables.SmsSettingsBase.JsonValue.CONTACT;
import static quasalor.admedfx.tables.SmsSettingsBase.StrValue.BALANCE_FIELD;
import static quasalor.admedfx.tables.SmsSettingsBase.StrValue.BALANCE_HEADER;
import static quasalor.admedfx.tables.SmsSettingsBase.StrValue.BALANCE_URL;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;

import quasalor.admedfx.tables.AppointmentSms;
import quasalor.admedfx.tables.Settings;
import quasalor.javafx.NumberField;
import quasalor.javafx.editors.AbstractEditor;

import others.ralleytn.simple.json.JSONObject;
import others.security.DammCheckSum;

abstract public class SendBase<T> extends AbstractEditor<T> {
    @FXML private VBox rootNode;
    @FXML protected NumberField creditBal;
    @FXML protected NumberField estimatedCost;

    protected final DateFormat dateDisplay = Settings.getDateFormat();
    protected final DateFormat timeDisplay = new SimpleDateFormat("HH:mm");
    protected final DecimalFormat currency = new DecimalFormat("#,##0.00");
    /**
     * Find-based predicate: true when ten or more consecutive zeros appear anywhere in the text.
     */
    protected final Predicate<String> zeroCell = Pattern.compile("0{10,}").asPredicate();
    // style classes marking an estimated cost above / within the credit balance:
    private final String ADD_FUNDS = "check";
    private final String FUNDS_OK = "changed";

    /**
     * Static, so shared by every instance: null until a balance task finishes, then whether the
     * latest one failed.
     */
    protected static Boolean creditTaskFailed = null;
    /**
     * Maps language names to String[] template parts; getSmsContent reads it, so it must be
     * assigned before that call.
     */
    protected JSONObject contentTemplate;
    protected JSONObject recPhoneMap;
    protected double costPerSms;
    protected int smsCount;


    @FXML protected void initialize() {
        if (estimatedCost != null) estimatedCost.setFormat(currency);
        creditBal.setFormat(currency);
        creditBal.setTooltip(new Tooltip("Double click to Refresh."));

        // A double click starts a fresh task on its own thread; Task is a Runnable, and its
        // succeeded and failed callbacks run on the JavaFX thread.
        creditBal.setOnMouseClicked(ME -> {
            if( ME.getClickCount() > 1) new Thread( new CreditBalanceTask(false),
                                                    "SendBulk.initialize: creditBalance" ).start();
        });
    }


    //==Message Construction===========================================================================================\
    /**
     *  Map the patient listed language to a language template.
     *  If there is no language listed, evaluate according to the title.
     * @param lang  - The registered patient/child language
     * @param title - The title
     * @return The language name, "English" or "Afrikaans" when derived
     */
    protected String extractLanguage(String lang, String title) {

        // A blank lang defaults to English and moves on to the title check; any non-blank value
        // returns from the else branch, so the title is used only when no language is recorded.
        if (lang == null || lang.toString().isBlank()) {
            lang = "English";
            if (title == null) return lang;
        } else {
            // Single letters: "A" gives Afrikaans and any other letter gives English; longer names
            // are returned unchanged.
            if (lang.length() == 1) switch (lang) {
                case "A":
                    lang = "Afrikaans";
                    break;
                default:
                    lang = "English";
                    break;
            }
            return lang;
        }

        // Case-insensitive: a title of "mnr" becomes "MNR" and gives Afrikaans, while "Dr" gives
        // English.
        switch (title.toUpperCase()) {                  // Titles mapped to Afrikaans:
            case "DS":
            case "MEV":
            case "KOL":
            case "MNR":
            case "MEJ":
                lang = "Afrikaans";
                break;
            default:
                lang = "English";
                break;
        }
        return lang;
    }


    protected String getSmsContent(AppointmentSms aptSms) {
        if (recPhoneMap == null)
            recPhoneMap = SmsSettings.getValue(CONTACT); // use non-nls key number to retrieve values
        // use language to retrieve template and replace filler names with actual values:
        String lang = extractLanguage(aptSms.getLanguage(), aptSms.getTitle());
        String[] parts = (String[]) contentTemplate.get(lang);                  // get template for the given language
        // A language without its own template uses the English parts, but lang itself is kept, so
        // languageCode still reflects it.
        if (parts == null) parts = (String[]) contentTemplate.get("English");   // for missing/invalid language setting
        // Contact keys are prefixed by the specialist id, e.g. id 7 reads "7.reception" and
        // "7.location".
        String specID = aptSms.getSpecialistInfo().getId() + ".";

        String content = parts[0];                                              // use first part as a starting point and fill in the blanks
        // parts[0] is literal text, and each later part is either a keyword replaced by data or
        // literal text; e.g. ["Dear ", "patientName", ", on ", "appointmentDate"] gives "Dear "
        // plus the name, ", on " and the formatted date.
        for (int i = 1; i < parts.length; i++) {
            switch (parts[i]) {                                         // compare each part with each case label
                case "patientName":
                    content += aptSms.titleNameProperty().get();
                    break;
                case "appointmentDate":
                    content += dateDisplay.format(aptSms.getAppointmentDate());
                    break;
                case "timeSlot":                                                // Appointment time slot format HH:mm
                    content += timeDisplay.format(aptSms.getAppointmentTime());
                    break;
                case "doctorName":
                    content += aptSms.getSpecialistInfo();
                    break;
                case "receptionTel":
                    content += recPhoneMap.getString(specID+"reception");
                    break;
                case "practiceLocation":
                    String location = recPhoneMap.getString(specID+"location");
                    if (location != null && ! location.isEmpty()) {
                        // A location that doesn't start with a space gets one, unless the text so
                        // far ends in a space or an opening character such as '('.
                        if (location.charAt(0) != ' ') {                        // if space char is not included in the CSV string
                            char lastChar = content.charAt(content.length()-1);
                            if (! isOpeningCharacter(lastChar)) location = " " + location;     // prepend a space char NOT IN front of opening parens, etc.
                        }
                        content += location;
                    }
                    break;
                case "languageCode":
                    // First two letters of the language name, e.g. "Afrikaans" gives "af".
                    content += lang.substring(0,2).toLowerCase();
                    break;
                case "smsReference":
                    long ref = Long.parseUnsignedLong(aptSms.getClient_id());           // use uniquely generated client id
                    content += DammCheckSum.calculateCheckSumDigit(ref);
                    // Damm check digit followed by the id in base 36; e.g. an id of 36 is written
                    // as "10" after its check digit.
                    content += Long.toString(ref, Character.MAX_RADIX);             // encode using alphanum charset
                    break;
                default:                                                        // not a keyword, just add the part as is:
                    content += parts[i];
            }
        }
        return content;
    }

    private boolean isOpeningCharacter(char test) {
        switch (test) {
            case ' ':
            case '\"':
            case '#':
            case '(':
            case '<':
            case '[':
            case '{':
                return true;
            default:
                return false;
        }
    }

    protected void adjustSmsCount(int by) {
        if (estimatedCost != null) {
            // smsCount is updated first and the cost is recomputed from it, and 0 only reprices:
            // costPerSms 0.25 with 10 counted and by 2 gives 12 and 3.00.
            estimatedCost.setValue(costPerSms * (smsCount += by));
            ObservableList<String> styles = estimatedCost.getStyleClass();
            styles.removeAll(ADD_FUNDS, FUNDS_OK);
            if (estimatedCost.getDoubleValue() > creditBal.getDoubleValue()) {
                styles.add(ADD_FUNDS);
                setEditable(false);
            } else {
                // The class must be added before setEditable, because the override checks for
                // FUNDS_OK.
                styles.add(FUNDS_OK);
                setEditable(true);
            }
        }
    }

    /**
     * Before the first adjustSmsCount, neither style class is set, so a view with a cost field
     * refuses to become editable.
     */
    @Override
    public boolean setEditable(boolean tf) {
        // editable only when no cost estimate is shown or the credit balance covers it:
        return super.setEditable( tf
                && (estimatedCost == null || estimatedCost.getStyleClass().contains(FUNDS_OK)));
    }
    //==/Message Construction==========================================================================================/

    @Override
    public Node getView() {
        return rootNode;
    }

    protected class CreditBalanceTask extends Task<Double> {
        private final boolean calcCostPerSms;

        public CreditBalanceTask( boolean calculateCostPerSms) {
            calcCostPerSms = calculateCostPerSms;
            // When the task is built from the double-click handler, this runs on the JavaFX
            // thread; succeeded or failed restores the cursor.
            creditBal.setCursor(Cursor.WAIT);
        }

        @Override
        protected Double call() throws Exception {
            JSONObject response = SmsSettings.submitRequest(SmsSettings.getValue(BALANCE_URL),
                    BALANCE_HEADER, null, BALANCE_FIELD);
            // The balance is read under the configured field name, then under the enum constant's
            // own name; if neither is present, requireNonNull throws and the task fails.
            Double newBal = response.getDouble(SmsSettings.getValue(BALANCE_FIELD));
            if (newBal == null)
                newBal = Objects.requireNonNull(response.getDouble(BALANCE_FIELD.name()),
                        "Invalid "+ BALANCE_FIELD +" for response: "+ response);


            if (calcCostPerSms && creditBal.getDoubleValue() > newBal) {
                // The balance drop is spread over the counted messages, e.g. 100.00 falling to
                // 97.00 over 12 gives 0.25; with no drop, costPerSms and the settings are left
                // unchanged.
                costPerSms = (creditBal.getDoubleValue() - newBal) / smsCount;
                SmsSettings.save(COST_PER_SMS, currency.format(costPerSms)); // persist these changes in settings
                SmsSettings.save(CREDIT_BALANCE, newBal.toString());
            }
            return newBal;
        }

        @Override
        protected void succeeded() {
            // When cost was derived, the new estimate is compared against the old displayed
            // balance; on a plain refresh, the balance is updated before the estimate is checked.
            if (calcCostPerSms) adjustSmsCount(0);
            creditBal.setValue(getValue());
            if (! calcCostPerSms) adjustSmsCount(0);
            creditBal.setCursor(Cursor.DEFAULT);
            creditBal.setPromptText(null);
            creditTaskFailed = false;
        }

        @Override
        protected void failed() {
            // Only a plain refresh falls back to the last stored balance; a cost calculation
            // leaves the displayed value as it is.
            if (! calcCostPerSms) // use historical values as initial response on error
                creditBal.setValue(SmsSettings.getValue(CREDIT_BALANCE));

            creditBal.setCursor(Cursor.DEFAULT);
            getException().printStackTrace();
            creditTaskFailed = true;
        }
    };
}
