/*
 * Holds the SMS settings as shared static state: each constant of the four enums (text, JSON,
 * double and boolean) carries its storage key and a changeable current value that starts at a
 * default. populate fills these values from database rows owned by the SMS system user, from a
 * properties file, or from a broadcast sent by another instance. save writes one value to its row,
 * creating the row if needed, then updates the constant and broadcasts "signature=>key=>value" on
 * the settings topic. A blank value deletes the row instead, and saveTo exports some of the
 * settings to a file.
 */
package quasalor.admedfx.tables;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.cayenne.DataRow;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SelectQuery;

import quasalor.broadcast.Message;
import others.ralleytn.simple.json.JSONObject;
import others.ralleytn.simple.json.JSONParseException;
import others.security.PasswordHash;
import others.security.SettingsBase;

public class SmsSettingsBase extends SettingsBase {

	/**
	 * Common type that lets resetValue and save accept a constant from any of the four enums and
	 * branch with instanceof.
	 */
	public static interface SettingsItem { /*Marker for broadcastable, persistent app settings*/}

	/**
	 * Settings kept as raw text. populate and save overwrite value, so every caller in the process
	 * sees the latest value.
	 */
	public static enum StrValue implements SettingsItem {
		DAYS_AHEAD("daysAhead", "1"),
		BALANCE_URL("balanceGetUrl",""),
		BALANCE_HEADER("balanceGetHeader",""),
		BALANCE_FIELD("balanceJsonField","credits"),
		CHECK_CELL_URL("checkCellGetUrl",""),
		CHECK_CELL_HEADER("checkCellGetHeader",""),
		CHECK_CELL_FIELD("checkCellJsonField",""),
		POST_URL("messagePostUrl",""),
		POST_HEADER("postHeader",""),
		POST_MESSAGE_TEMPLATE("jsonMessageTemplate",""
				+ "{ \"cell\": \"\", \"text\": \"\" }"),
		POST_BULK_TEMPLATE("jsonBulkTemplate",""
				+ "{ \"messages\": [] }"),
		DELIVERY_URL("deliveryGetUrl",""),
		DELIVERY_HEADER("deliveryGetHeader",""),
		DELIVERY_FIELD("deliveryJsonField",""),
		/**
		 * The default is already in PasswordHash form, and save hashes any new value before
		 * storing it.
		 */
		SETTINGS_PASS("Settings Password", "7376:fKKp77tK6oS9RvPvL4fvTlFYl0/25DVw:vhEtndODvtrljXkVy+kqRwrh1ASnemXS"),
		TOKEN_URL("tokenGetUrl",""),
		TOKEN_HEADER("tokenGetHeader",""),
		TOKEN_FIELD("tokenJsonField","");

		private final String name;
		private String value;

		private StrValue(String keyName, String defaultValue) {
			value = defaultValue;
			name = keyName;
		}

		@Override
		public String toString() {
			// Shows the key and the current value, for example "daysAhead: 1".
			return name+": "+value; 
		}
	}


	/**
	 * Stored as text and parsed again on each getValue call. CONTACT and TOKEN default to null,
	 * which getValue returns as an empty object.
	 */
	public static enum JsonValue implements SettingsItem {
		CONTACT("contact", null),
		TEMPLATE_FIELD_MAP("fieldMappings", 
				"{"
				+ "\"Bulk Message Field\":{\"templatePath\":\"messages\",\"templateField\":null},"
				+ "\"Result Batch ID\":{\"templatePath\":\"SMS Provider Specified\",\"templateField\":null}"
				+ "}"),
		TOKEN("token", null);

		private final String name;
		private String value;

		private JsonValue(String keyName, String defaultValue) {
			value = defaultValue;
			name = keyName;
		}

		@Override
		public String toString() {
			return name+": "+value; 
		}
	}

	public static enum DoubleValue implements SettingsItem {
		COST_PER_SMS("costPerSms", 0.20),
		CREDIT_BALANCE("creditBal", 0);

		private final String name;
		private double value;

		private DoubleValue(String keyName, double defaultValue) {
			value = defaultValue;
			name = keyName;
		}

		@Override
		public String toString() {
			return name+": "+value; 
		}

	}

	public static enum BooleanValue implements SettingsItem {
		SKIP_WEEKENDS("skipWeekends",true);

		private final String name;
		private boolean value;

		private BooleanValue(String keyName, boolean defaultValue) {
			value = defaultValue;
			name = keyName;
		}

		@Override
		public String toString() {
			return name+": "+value; 
		}

	}

	/**
	 * Value of the user column that marks these settings; every query and every new row uses it.
	 */
	private static final String SMS_SYSTEM_ID = "Ivory SMS";

	/**
	 * Returned as the topic signature; processMessage ignores broadcasts whose first part equals
	 * it.
	 */
	private static String listenerID;

	public static String getValue(StrValue key) {
		return key.value;
	}

	public static double getValue(DoubleValue key) {
		return key.value;
	}

	public static boolean getValue(BooleanValue key) {
		return key.value;
	}

	/**
	 * A fresh object is built on each call, so editing the result does not change the stored text.
	 * Null or unparsable text gives an empty object.
	 */
	public static JSONObject getValue(JsonValue key) {
		if(key.value != null) {
			try {
				return new JSONObject(key.value);
			} catch (JSONParseException e) {}
		}
		return new JSONObject();
	}

	/**
	 * Keys the map by each row's DV_ID column. Keys with no row keep their current values, so with
	 * NO_DB nothing changes.
	 */
	public static void loadFromDB() {
		Properties settingsMap = new Properties();
		List<DataRow> settings = getSettings(null);
		for(DataRow settingRow : settings) {
			// Concatenating with an empty string turns each column into text, and a null column
			// becomes "null".
			settingsMap.setProperty(""+settingRow.get("DV_ID"), ""+settingRow.get("DV_VALUE"));
		}
		populate(settingsMap);
	}

	/**
	 * If reading fails, the error is printed and populate never runs, so the settings stay as they
	 * were.
	 */
	protected static void loadFrom(File importFile) {
		try (FileReader from = new FileReader(importFile)){
			Properties prop = new Properties();
			prop.load(from);
			populate(prop);
		} catch (IOException e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * For example, "abc=>costPerSms=>0.25" splits into three parts and sets costPerSms to 0.25
	 * unless "abc" is this instance's signature. With only two parts, the key gets an empty
	 * string.
	 */
	protected static void processMessage(Message message) {
		String[] part = message.getMessageData().split("=>");
		if (!part[0].equals(getTopicSignature())) {
			Properties single = new Properties();
			single.put(part[1], part.length>2? part[2] : "");
			populate(single);
		}
	}

	/**
	 * A null keyName returns every row. notLikeExp with "" leaves out rows whose value is exactly
	 * empty, and NO_CACHE makes each call read the database.
	 */
	private static List<DataRow> getSettings(String keyName) {
		if (VisionsMap.NO_DB) { return Collections.emptyList(); }
		SelectQuery settingsQuery = new SelectQuery(DefaultValue.class);
		settingsQuery.setQualifier(ExpressionFactory.matchExp("user", SMS_SYSTEM_ID));
		if (keyName != null) {
			settingsQuery.andQualifier(ExpressionFactory.matchExp("name", keyName));
		}
		settingsQuery.andQualifier(ExpressionFactory.notLikeExp("value", ""));
		settingsQuery.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
		settingsQuery.setFetchingDataRows(true);
		List<DataRow> settings = VisionsMap.getContext().performQuery(settingsQuery);
		return settings;
	}

	/**
	 * Only keys present in the map are applied. An unparsable double keeps its old value, any
	 * boolean text other than "true" (in any case) becomes false, and JSON text is stored without
	 * being checked.
	 */
	private static void populate(Properties settingsMap) {
		String dbValue;
		for(StrValue key : StrValue.values()) {
			dbValue = settingsMap.getProperty(key.name);
			if (dbValue != null) {
				key.value = dbValue;
			}
		}
		for(DoubleValue key : DoubleValue.values()) {
			dbValue = settingsMap.getProperty(key.name);
			if (dbValue != null) {
				try {
					key.value = Double.parseDouble(dbValue);
				} catch (NumberFormatException e) {}
			}
		}
		for(BooleanValue key : BooleanValue.values()) {
			dbValue = settingsMap.getProperty(key.name);
			if (dbValue != null) {
				key.value = Boolean.parseBoolean(dbValue);
			}
		}
		for(JsonValue key : JsonValue.values()) {
			dbValue = settingsMap.getProperty(key.name);
			if (dbValue != null) { key.value = dbValue; }
		}
	}

	/**
	 * Only the stored row is removed; the constant keeps its current value until the next load.
	 * Other SettingsItem types are ignored.
	 */
	public static void resetValue(SettingsItem item) {
		if (item instanceof DoubleValue) {
			DoubleValue key = (DoubleValue)item;
			delete(key.name);
		} else if (item instanceof StrValue) {
			StrValue key = (StrValue)item;
			delete(key.name);
		} else if(item instanceof BooleanValue) {
			BooleanValue key = (BooleanValue)item;
			delete(key.name);
		} else if(item instanceof JsonValue) {
			JsonValue key = (JsonValue)item;
			delete(key.name);
		}
	}

	/**
	 * Only the first matching row is deleted.
	 */
	private static void delete(String keyName) {
		List<DataRow> items = getSettings(keyName);
		if (items.size() > 0) {
			DefaultValue userSetting = VisionsMap.getContext().objectFromDataRow(DefaultValue.class, items.get(0));
			userSetting.delete();
		}
	}

	/**
	 * For doubles, the value is parsed before the write, so save(COST_PER_SMS, "abc") stores and
	 * broadcasts nothing.
	 */
	public static void save(SettingsItem item, String newValue) {
		if(newValue == null || newValue.isBlank()){
			resetValue(item);
		} else if(item instanceof StrValue) {
			if(item == StrValue.SETTINGS_PASS) {//StrValue.SETTINGS_PASS is the only StrValue requiring unique processing
				try {
					// The hash, not the entered text, is what gets written, cached and broadcast.
					newValue = PasswordHash.createHash(newValue);
				} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
					e.printStackTrace();
				} 
			}
			StrValue key = (StrValue)item;
			save(key.name, newValue);
			key.value = newValue;
		} else if(item instanceof BooleanValue) {
			BooleanValue key = (BooleanValue)item;
			key.value = Boolean.parseBoolean(newValue);
			save(key.name, newValue);
		} else if(item instanceof DoubleValue) {
			try {
				DoubleValue key = (DoubleValue)item;
				key.value = Double.parseDouble(newValue);
				save(key.name, newValue);
			} catch (NumberFormatException e) {}
		} else if(item instanceof JsonValue) {
			JsonValue key = (JsonValue)item;
			save(key.name, newValue);
			key.value = newValue;
		}
	}

	/**
	 * Updates the first matching row or inserts a new one, commits it, and then tells other
	 * instances.
	 */
	private static void save(String keyName, String value) {
		DefaultValue userSetting;
		List<DataRow> items = getSettings(keyName);
		if (items.size() == 0) {
			userSetting = VisionsMap.getContext().newObject(DefaultValue.class);
			userSetting.setUser(SMS_SYSTEM_ID);
			userSetting.setName(keyName);
			userSetting.setValue(value);
			userSetting.save();
		} else {
			userSetting = VisionsMap.getContext().objectFromDataRow(DefaultValue.class, items.get(0));
			userSetting.setValue(value);
			userSetting.save();
		}
		// The receiver splits this text on "=>" in processMessage, so the three parts must stay in
		// this order.
		VisionsMap.notifyOthers(getTopicID(), ""+getTopicSignature()+"=>"+keyName+"=>"+value);
	}

	/**
	 * Writes every text setting except DAYS_AHEAD and SETTINGS_PASS, plus the field map. The other
	 * JSON, double and boolean settings are left out.
	 */
	public static void saveTo(File backup) {
		Properties prop = new Properties();
		for(StrValue key : StrValue.values()) {
			if (key != StrValue.DAYS_AHEAD && key != StrValue.SETTINGS_PASS) { prop.setProperty(key.name, key.value); }
		}
		prop.setProperty(JsonValue.TEMPLATE_FIELD_MAP.name, JsonValue.TEMPLATE_FIELD_MAP.value);
		try (FileWriter tofile = new FileWriter(backup)) {
			prop.store(tofile, null);
		} catch (IOException e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Topic name shared by sender and receivers of setting changes.
	 */
	public static String getTopicID() { return "SmsSettings"; }

	public static String getTopicSignature() { return listenerID; }

}
