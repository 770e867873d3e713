/*
 * Holds the program's settings as mutable values inside enum constants, one enum per value type,
 * starting from defaults in code. load applies the system-level DefaultValue rows and then the
 * current user's rows. It remembers which keys the user overrode so they can return to their
 * defaults on the next load. Changes are written back as rows keyed by each setting's display
 * name. System-level changes are broadcast to other machines, and an incoming broadcast is applied
 * unless the current user overrides that key. All state is static, so every caller shares one set
 * of values.
 */
package quasalor.admedfx.tables;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quasalor.broadcast.Message;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.DataRow;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SelectQuery;

import others.security.PasswordHash;
import others.security.SettingsBase;

public class Settings extends SettingsBase {

    /**
     * Marker shared by the three value enums so that sets, save and resetValue can take any
     * setting.
     */
    public interface SettingsItem {
    }

    /**
     * Text settings. name doubles as the key of the stored rows, and toString yields "name:
     * value", e.g. "Date Format: dd MMM yyyy", which processMessage matches by prefix.
     */
    public enum StrValue implements SettingsItem {
        DATE_FORMAT("Date Format", "dd MMM yyyy"),
        DEFAULT_LANGUAGE("Default language for quick and normal popup values", "None"),
        EMAIL_SENDER("Email Sender", "demo@clinic.example"),
        SMTP_SERVER("Smtp Server", "smtp.saix.net"),
        SMTP_USER("Smtp Username", ""),
        SMTP_PASS("Smtp Password", ""),
        SICKNOTE_DEFAULT_REASON("SickNote Default Reason", "Oog Ondersoek / Eye Examination"),
        SETTINGS_PASS("Settings Password", "<SETTINGS_PASSWORD_HASH>");

        private final String name;
        private String value;
        private final String defaultValue;

        StrValue(String keyName, String defaultValue) {
            value = defaultValue;
            this.defaultValue = defaultValue;
            name = keyName;
        }

        @Override
        public String toString() {
            return name + ": " + value;
        }
    }

    /**
     * Whole-number settings; the two template entries hold primary keys that getReportTemplate
     * looks up.
     */
    public enum IntValue implements SettingsItem {
        SICKNOTE_TEMPLATE_ID("SickNote Template Name", 23),
        SCRIPT_TEMPLATE_ID("Script Template Name", 8),
        DAY_PLANNER_START("Day Planner Start Hour", 6),
        DAY_PLANNER_END("Day Planner End Hour", 21),
        DP_LOCATION_VISIBILITY_TIME("D.P. Location Visibilty Time", 1),
        DEFAULT_APPOINTMENT_LENGTH("Default Appointment Length", 15),
        MESSAGE_HISTORY_TIMEFRAME("Message History (in months)", 6),
        POST_CODE_LENGTH("!Postal Code Length", 5),
        TEL_COUNTRY_CODE("!Telephone Country Code", 27),
        EDITABLE_PERIOD("!View, Editing Period (in days)", 1);
        private final String name;
        private int value;
        private final int defaultValue;

        IntValue(String keyName, int defaultValue) {
            value = defaultValue;
            this.defaultValue = defaultValue;
            name = keyName;
        }

        @Override
        public String toString() {
            return name + ": " + value;
        }
    }

    public enum BooleanValue implements SettingsItem {
        AUTO_REFRESH("Auto Refresh", true),
        EMAIL_USES_SSL("Email uses SSL Connections", false),
        REQUIRE_PATIENT_TandCs("Require Patient T&C's", false),
        REQUIRE_SIGNATURE_AUTHORIZATION("Require Signature Authorization", true),        
        SMS_NEW_PATIENTS("Send SMS to new Patients", false),
        VISIONS_PRESENT("Visions Present", false);
        private final String name;
        private boolean value;
        private final boolean defaultValue;

        BooleanValue(String keyName, boolean defaultValue) {
            value = defaultValue;
            this.defaultValue = defaultValue;
            name = keyName;
        }

        @Override
        public String toString() {
            return name + ": " + value;
        }
    }

    /**
     * Report kinds. reportID names the IntValue holding the template key, and dbFilter is the name
     * keyword that toString returns for ReportTemplate.getReportsLike. SURGERY has no id setting.
     */
    public enum Report {
        PRESCRIPTION(IntValue.SCRIPT_TEMPLATE_ID, "script"),
        SICK_NOTE(IntValue.SICKNOTE_TEMPLATE_ID, "sick"),
        SURGERY(null, "Surgery Report");

        private final IntValue reportID;
        private final String dbFilter;

        Report(IntValue key, String keyword) {
            dbFilter = keyword;
            reportID = key;
        }

        @Override
        public String toString() {
            return dbFilter;
        }
    }

    /**
     * True when admed.ini exists in the working directory at class initialization.
     */
    public static final boolean isNotDemo = new File(System.getProperty("user.dir") + "/admed.ini").exists();

    /**
     * Set by the first load and by any loadSystemSetting that finds a row; it also keeps the
     * message listener from being registered twice.
     */
    private static boolean systemSettingsLoaded = false;
    private static final String SYSTEM = "Ivory System";
    /**
     * Passing null as the key name makes getSettings return every row of the given user.
     */
    private static final String ALL = null;
    /**
     * Keys that the loaded user's own rows set, or null when no user is loaded. It is used to
     * restore those keys on the next load, to let user values win over broadcasts, and by
     * resetValue.
     */
    private static Set<SettingsItem> userSet;
    /**
     * Id from the message listener registration, prefixed to outgoing messages so this machine
     * ignores its own broadcasts.
     */
    private static String listenerID;
    /**
     * Shared formatter, built at class initialization from the DATE_FORMAT default and rebuilt
     * when populate or restoreDefaults changes that setting.
     */
    private static DateFormat dateDisplay = new SimpleDateFormat(getValue(StrValue.DATE_FORMAT));

    public static DateFormat getDateFormat() {
        return dateDisplay;
    }

    public static String getValue(StrValue key) {
        return key.value;
    }

    public static int getValue(IntValue key) {
        return key.value;
    }

    public static boolean getValue(BooleanValue key) {
        return key.value;
    }

    /**
     * Looks up the template whose primary key is the current value of the report's id setting,
     * e.g. SCRIPT_TEMPLATE_ID for PRESCRIPTION.
     */
    public static ReportTemplate getReportTemplate(Report key) {
        return Cayenne.objectForPK(VisionsMap.getContext(), ReportTemplate.class, getValue(key.reportID));
    }

    /**
     * A date is editable only when it lies after today minus EDITABLE_PERIOD days. With a period
     * of 1 on day 10, the limit is day 9, so day 10 is editable and day 9 is not. dte must not be
     * null.
     */
    public static boolean isEditable(Date dte) {
        int editableDays = getValue(IntValue.EDITABLE_PERIOD);
        final LocalDate limitDate = LocalDate.now().minusDays(editableDays);
        return limitDate.isBefore(dte.toLocalDate());
    }

    public static boolean isSystemSettingsLoaded() {
        return systemSettingsLoaded;
    }

    public static Set<SettingsItem> load(User user) {
        // The previous user's keys return to their code defaults first. System rows are then
        // applied on every load, so user rows loaded afterwards overwrite the same constants.
        if (userSet != null) {
            restoreDefaults(userSet);
        }
        Set<SettingsItem> itemsSet = populate(getSettings(SYSTEM, ALL));
        // The listener is registered only once, on the first load.
        if (!systemSettingsLoaded) {
            listenerID = VisionsMap.addMessageListener("Settings", Settings::processMessage);
            systemSettingsLoaded = true;
        }
        // With no user, the set of keys found in system rows is returned, and nothing counts as a
        // user override.
        if (user == null) {
            userSet = null;
            return itemsSet;
        }
        // Only the keys set by the user's own rows are recorded and returned.
        userSet = populate(getSettings(user.getId(), ALL));
        return userSet;
    }

    /**
     * Puts each listed setting back to its code default and rebuilds the formatter when
     * DATE_FORMAT is among them; settings not listed keep their current values.
     */
    private static void restoreDefaults(Set<SettingsItem> items) {
        for (SettingsItem item : items) {
            if (item instanceof StrValue) {
                ((StrValue) item).value = ((StrValue) item).defaultValue;
            } else if (item instanceof IntValue) {
                ((IntValue) item).value = ((IntValue) item).defaultValue;
            } else if (item instanceof BooleanValue) {
                ((BooleanValue) item).value = ((BooleanValue) item).defaultValue;
            }
        }
        if (items.contains(StrValue.DATE_FORMAT)) {
            dateDisplay = new SimpleDateFormat(StrValue.DATE_FORMAT.defaultValue);
        }
    }

    /**
     * Messages arrive as sender=>key=>value, as written by the private save. split drops trailing
     * empty parts, so "L=>Date Format=>" yields two parts and the value becomes empty. A message
     * carrying this machine's own listener id is ignored, as is a key the current user overrides,
     * which is matched through toString.
     */
    private static void processMessage(Message MSG) {
        String[] part = MSG.getMessageData().split("=>");
        if (!part[0].equals(listenerID)) {
            if (userSet == null || userSet.stream().noneMatch(item -> item.toString().startsWith(part[1] + ": "))) {
                // The value goes through populate as a one-row result, so parsing, decryption and
                // formatter updates happen just as on load.
                DataRow row = new DataRow(4);
                row.put("DV_VALUE", part.length > 2 ? part[2] : "");
                row.put("DV_ID", part[1]);
                populate(Collections.singletonList(row));
            }
        }
    }

    /**
     * Reads the system row for one key. When it exists, the row is applied and system settings
     * count as loaded. Returns whether a row was found.
     */
    private static boolean loadSystemSetting(String keyName) {
        List<DataRow> valueList = getSettings(SYSTEM, keyName);
        if (valueList.size() > 0) {
            systemSettingsLoaded = true;
            populate(valueList);
            return true;
        }
        return false;
    }

    /**
     * Returns raw DefaultValue rows for a user, optionally for one key only. With NO_DB set the
     * list is empty, so callers keep their current values. A null user id means the system rows.
     */
    private static List<DataRow> getSettings(String userId, String keyName) {
        if (VisionsMap.NO_DB) {
            return Collections.emptyList();
        }
        userId = userId == null ? SYSTEM : userId;
        final SelectQuery settingsQuery = new SelectQuery(DefaultValue.class);
        settingsQuery.setQualifier(ExpressionFactory.matchExp("user", userId));
        if (keyName != null) {
            settingsQuery.andQualifier(ExpressionFactory.matchExp("name", keyName));
        }
        // Rows holding an empty string are left out, so an emptied value overrides nothing.
        settingsQuery.andQualifier(ExpressionFactory.notLikeExp("value", ""));
        // NO_CACHE with data rows gives the stored values as they are now, without registering
        // objects in the context.
        settingsQuery.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
        settingsQuery.setFetchingDataRows(true);
        return (List<DataRow>) VisionsMap.getContext().performQuery(settingsQuery);
    }

    /**
     * Applies rows to the enum values by matching DV_ID against each setting's name. Rows with
     * unknown names are ignored, and for a repeated name the last row wins. Returns the settings
     * actually set, which load records as user overrides.
     */
    private static Set<SettingsItem> populate(List<DataRow> settingsList) {
        Set<SettingsItem> itemsSet = new HashSet<>();
        Map<String, String> dbSettings = new HashMap<>();
        for (DataRow settingRow : settingsList) {
            dbSettings.put("" + settingRow.get("DV_ID"), "" + settingRow.get("DV_VALUE"));
        }

        //Now populate data
        String dbValue;
        for (StrValue key : StrValue.values()) {
            dbValue = dbSettings.get(key.name);
            if (dbValue != null) {
                key.value = dbValue;
                itemsSet.add(key);
                // An invalid pattern makes SimpleDateFormat throw. The formatter then falls back
                // to dd MMM yyyy, while value keeps the stored text.
                if (key == StrValue.DATE_FORMAT) {
                    try {
                        dateDisplay = new SimpleDateFormat(dbValue);
                    } catch (Exception e) {
                        dateDisplay = new SimpleDateFormat("dd MMM yyyy");
                    }
                } else if (key == StrValue.SMTP_PASS) {
                    // The row holds the encrypted text; the in-memory value is the decrypted form.
                    key.value = decrypt(dbValue);
                }
            }
        }
        for (IntValue key : IntValue.values()) {
            dbValue = dbSettings.get(key.name);
            if (dbValue != null) {
                // Text that is not a whole number leaves the value unchanged and keeps the key out
                // of the returned set.
                try {
                    key.value = Integer.parseInt(dbValue);
                    itemsSet.add(key);
                } catch (NumberFormatException e) {
                    //Do nothing...
                }
            }
        }
        for (BooleanValue key : BooleanValue.values()) {
            dbValue = dbSettings.get(key.name);
            if (dbValue != null) {
                // Any text other than true, ignoring case, gives false.
                key.value = Boolean.parseBoolean(dbValue);
                itemsSet.add(key);
            }
        }
        return itemsSet;
    }

    /**
     * Acts only when the item was in the user's override set. The user's row is deleted and the
     * system row, if any, is reapplied. Returns the new value as text, or null when nothing was
     * reset or no system row exists.
     */
    public static String resetValue(User user, SettingsItem item) {
        if (user != null && userSet != null && userSet.remove(item)) {
            if (item instanceof IntValue) {
                IntValue key = (IntValue) item;
                delete(user, key.name);
                if (!loadSystemSetting(key.name)) {
                    return null;
                }
                return key.value + "";
            } else if (item instanceof StrValue) {
                StrValue key = (StrValue) item;
                delete(user, key.name);
                if (!loadSystemSetting(key.name)) {
                    return null;
                }
                return key.value;
            } else if (item instanceof BooleanValue) {
                BooleanValue key = (BooleanValue) item;
                delete(user, key.name);
                if (!loadSystemSetting(key.name)) {
                    return null;
                }
                return key.value + "";
            }
        }
        return null;
    }

    /**
     * Deletes the first stored row for this user and key, if one exists.
     */
    private static void delete(User user, String keyName) {
        if (user != null) {
            List<DataRow> items = getSettings(user.getId(), keyName);
            if (items.size() > 0) {
                VisionsMap.getContext().objectFromDataRow(DefaultValue.class, items.get(0)).delete();
            }
        }
    }

    /**
     * Sets the in-memory value and stores it, for the user or, with a null user, system-wide. A
     * null value resets the user's override instead.
     */
    public static void save(User user, SettingsItem item, String newValue) {
        if (newValue == null) { //Unset value
            resetValue(user, item);
            return;
        }
        // Recorded as an override so that the next load restores its default and broadcasts do not
        // replace it.
        if (user != null && userSet != null) {
            userSet.add(item);
        }
        if (item instanceof StrValue) {
            if (item == StrValue.SMTP_PASS) {
                // The stored form is the encrypted text; key.value below holds it decrypted.
                newValue = encrypt(newValue);
            } else if (item == StrValue.SETTINGS_PASS) {
                // The hash is both stored and held as the in-memory value.
                try {
                    newValue = PasswordHash.createHash(newValue);
                } catch (NoSuchAlgorithmException | InvalidKeySpecException EX) {
                    EX.printStackTrace();
                }
            }
            StrValue key = (StrValue) item;
            save(user, key.name, newValue);
            key.value = item == StrValue.SMTP_PASS ? decrypt(newValue) : newValue;
        } else if (item instanceof BooleanValue) {
            BooleanValue key = (BooleanValue) item;
            key.value = Boolean.parseBoolean(newValue);
            save(user, key.name, newValue);
        } else if (item instanceof IntValue) {
            // Parsing comes before the write, so text that is not a whole number is neither
            // applied nor stored.
            try {
                IntValue key = (IntValue) item;
                key.value = Integer.parseInt(newValue);
                save(user, key.name, newValue);
            } catch (NumberFormatException e) {
                //Do nothing...
            }
        }
    }

    /**
     * Updates the first stored row for the user and key, or creates one when none exists; a null
     * user writes the system row.
     */
    private static void save(User user, String keyName, String value) {
        DefaultValue userSetting;
        String userId = user == null ? SYSTEM : user.getId();
        List<DataRow> items = getSettings(userId, keyName);
        if (items.size() == 0) {
            final DefaultValue newUserSetting = VisionsMap.getContext().newObject(DefaultValue.class);
            newUserSetting.setUser(userId);
            newUserSetting.setName(keyName);
            newUserSetting.setValue(value);
            newUserSetting.save();
        } else {
            userSetting = VisionsMap.getContext().objectFromDataRow(DefaultValue.class, items.get(0));
            userSetting.setValue(value);
            userSetting.save();
        }
        //if Setting was not a userSetting inform other machines
        if (userId == SYSTEM) {
            // Comparing by reference works because userId is the SYSTEM constant itself when user
            // is null. The sender=>key=>value form is what processMessage splits.
            VisionsMap.notifyOthers("Settings", listenerID + "=>" + keyName + "=>" + value);
            System.err.println("   UpdatedSetting: " + keyName);
        }
    }

}
