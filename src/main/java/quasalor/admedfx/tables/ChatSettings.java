package quasalor.admedfx.tables;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.cayenne.DataRow;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.QueryCacheStrategy;
import org.apache.cayenne.query.SelectQuery;

import others.ralleytn.simple.json.JSONObject;
import others.ralleytn.simple.json.JSONParseException;
import others.security.SettingsBase;

/**
 * Holds the online support chat settings as static enum state, loaded once from rows stored under
 * one fixed user id, like SmsSettingsBase does for the SMS gateway.
 */
public class ChatSettings extends SettingsBase {

	public static interface SettingsItem { /*Marker for persistent chat settings*/}

	/**
	 * Each constant's value starts at its default and is replaced by the stored row of the same
	 * name, so it is shared state for the whole JVM.
	 */
	public static enum StrValue implements SettingsItem {
		CHAT_CANCELLED_CHECK_VALUE("chatCancelledCheckValue", ""),
		CHAT_DELETED_CHECK_VALUE("chatDeletedCheckValue", ""),
		CHAT_DELETED_FIELD("chatDeletedJsonField", ""),
		CREATE_CHAT_FIELD("createChatJsonField", ""),
		CREATE_CHAT_HEADER("createChatHeader", ""),
		CREATE_CHAT_TEMPLATE("createChatTemplate", ""),
		CREATE_CHAT_URL("createChatPostUrl", ""),
		FETCH_MESSAGES_FIELD("fetchMessagesJsonField", ""),
		FETCH_MESSAGES_HEADER("fetchMessagesHeader", ""),
		FETCH_MESSAGES_URL("fetchMessagesGetUrl", ""),
		IS_ONLINE_FIELD("isOnlineJsonField", ""),
		IS_ONLINE_HEADER("isOnlineHeader", ""),
		IS_ONLINE_URL("isOnlineGetUrl", ""),
		SEND_MESSAGE_FIELD("sendMessageJsonField", ""),
		SEND_MESSAGE_HEADER("sendMessageHeader", ""),
		SEND_MESSAGE_TEMPLATE("sendMessageTemplate", ""),
		SEND_MESSAGE_URL("sendMessagePostUrl", ""),
		TOKEN_FIELD("tokenJsonField", ""),
		TOKEN_HEADER("tokenGetHeader", ""),
		TOKEN_URL("tokenGetUrl", ""),
		VISITOR_ID_CHECK_VALUE("visitorIdCheckValue", "");

		private final String name;
		private String value;

		private StrValue(String keyName, String defaultValue) {
			value = defaultValue;
			name = keyName;
		}

		@Override
		public String toString() {
			return name+": "+value; 
		}
	}

	public static enum JsonValue implements SettingsItem {
		CHAT_CANCELLED_TEMPLATE("chatCancelledTemplate", null),
		CHAT_FIELD_MAP("fieldMappings", null),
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

	private static final String CHAT_SYSTEM_ID = "Online Support Chat";

	static {
		// A failed load keeps the defaults, so the chat is reported as unavailable.
		try {
			loadFromDB();
		} catch (Exception ex) {
			System.err.println("Chat settings not loaded: " + ex);
		}
	}

	public static String getValue(StrValue key) {
		return key.value;
	}

	/**
	 * A null or unparsable stored value yields an empty object. A new object is built on each
	 * call, so edits to it do not change the setting.
	 */
	public static JSONObject getValue(JsonValue key) {
		if(key.value != null) {
			try {
				return new JSONObject(key.value);
			} catch (JSONParseException e) {}
		}
		return new JSONObject();
	}

	private static void loadFromDB() {
		Properties settingsMap = new Properties();
		for(DataRow settingRow : getSettings()) {
			settingsMap.setProperty(""+settingRow.get("DV_ID"), ""+settingRow.get("DV_VALUE"));
		}
		populate(settingsMap);
	}

	private static List<DataRow> getSettings() {
		// With no database the list is empty, so every setting keeps its default.
		if (VisionsMap.NO_DB) { return Collections.emptyList(); }
		SelectQuery settingsQuery = new SelectQuery(DefaultValue.class);
		settingsQuery.setQualifier(ExpressionFactory.matchExp("user", CHAT_SYSTEM_ID));
		// Rows with an empty value are excluded, so they count as absent.
		settingsQuery.andQualifier(ExpressionFactory.notLikeExp("value", ""));
		settingsQuery.setCacheStrategy(QueryCacheStrategy.NO_CACHE);
		settingsQuery.setFetchingDataRows(true);
		@SuppressWarnings("unchecked")
		List<DataRow> settings = VisionsMap.getContext().performQuery(settingsQuery);
		return settings;
	}

	/**
	 * Only keys present in the map override. A missing key keeps its current value.
	 */
	private static void populate(Properties settingsMap) {
		String dbValue;
		for(StrValue key : StrValue.values()) {
			dbValue = settingsMap.getProperty(key.name);
			if (dbValue != null) { key.value = dbValue; }
		}
		for(JsonValue key : JsonValue.values()) {
			dbValue = settingsMap.getProperty(key.name);
			if (dbValue != null) { key.value = dbValue; }
		}
	}
}
