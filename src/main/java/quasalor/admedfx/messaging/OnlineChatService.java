/*
 * Provides a static HTTP layer between the local support chat and a configurable online chat API.
 * Each URL, header, body template and response field name comes from ChatSettings. The code fills
 * placeholders such as {chatID}, {messageID}, {message} and {API_TOKEN}, then reads the named
 * field from the JSON reply. Every request goes through submitRequest, which puts a cached API
 * token into the header and refreshes it first when it has expired. fetchMessages feeds the
 * poller, sendMessage posts into an open chat or creates a new one, and isAvailable reports
 * whether support is present.
 */
package quasalor.admedfx.messaging;

import java.io.StringReader;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import quasalor.admedfx.tables.ChatSettings;
import quasalor.admedfx.tables.MessageNew;
import quasalor.admedfx.tables.MessageSupport;
import quasalor.util.HttpService;

import others.mongo.PrimaryKey;
import others.ralleytn.simple.json.JSONFormatter;
import others.ralleytn.simple.json.JSONObject;

class OnlineChatService {
	
	/**
	 * Any exception is printed and reported as offline (false).
	 */
	static boolean isAvailable() {
		try {
			return submitRequest(ChatSettings.getValue(ChatSettings.StrValue.IS_ONLINE_URL),
					ChatSettings.StrValue.IS_ONLINE_HEADER,
					null,ChatSettings.StrValue.IS_ONLINE_FIELD).getBoolean(ChatSettings.getValue(ChatSettings.StrValue.IS_ONLINE_FIELD));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	static Optional<JSONObject> fetchMessages(MessageSupport chat) {
		// The chat's stored last-message ID and chat ID fill the configured URL template.
		String fetchURL = ChatSettings.getValue(ChatSettings.StrValue.FETCH_MESSAGES_URL)
				.replace("{messageID}", chat.getLastMessage())
				.replace("{chatID}", chat.getChatID()); 
		try {
			JSONObject result = submitRequest(fetchURL,
					ChatSettings.StrValue.FETCH_MESSAGES_HEADER,
					null,ChatSettings.StrValue.FETCH_MESSAGES_FIELD);
			JSONObject retVal = result.getObject(ChatSettings.getValue(ChatSettings.StrValue.FETCH_MESSAGES_FIELD));
			// A reply without the messages field is one of two cases. If the server reports the
			// chat deleted, the configured cancelled-chat template is returned in its place.
			// Otherwise the reply is printed formatted and an exception ends the call with an
			// empty result.
			if(retVal == null) {
				String resultStr = result.getString(ChatSettings.getValue(ChatSettings.StrValue.CHAT_DELETED_FIELD));
				if(resultStr != null && resultStr.equals(ChatSettings.getValue(ChatSettings.StrValue.CHAT_DELETED_CHECK_VALUE))) {
					retVal = ChatSettings.getValue(ChatSettings.JsonValue.CHAT_CANCELLED_TEMPLATE);
				}else {
					System.err.println(new JSONFormatter().format(result.toString()));
					throw new NoSuchFieldException(ChatSettings.getValue(ChatSettings.StrValue.FETCH_MESSAGES_FIELD));
				}
			}
			return Optional.ofNullable(retVal);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return Optional.empty();		
	}
	
	/**
	 * Failures propagate to the caller instead of being printed.
	 */
	static void sendMessage(MessageNew msg) throws Exception {
		MessageSupport supportChat = msg.getFromWhom().getSupportChat();
		String postTemplate, url;
		ChatSettings.StrValue header, field;
		// An existing, open chat takes the message directly. A new or closed chat is created again
		// with a freshly generated visitor ID, the sender's first name and the message.
		if(!supportChat.isNew() && !supportChat.isClosed()) {
			postTemplate = ChatSettings.getValue(ChatSettings.StrValue.SEND_MESSAGE_TEMPLATE)
					.replace("{chatID}",supportChat.getChatID())
					.replace("{message}",escapeValue(msg.getMessage()));
			url = ChatSettings.getValue(ChatSettings.StrValue.SEND_MESSAGE_URL);
			header = ChatSettings.StrValue.SEND_MESSAGE_HEADER;
			field = ChatSettings.StrValue.SEND_MESSAGE_FIELD;
		}else {
			postTemplate = ChatSettings.getValue(ChatSettings.StrValue.CREATE_CHAT_TEMPLATE)
					.replace("{vistorID}",PrimaryKey.get().toHexString())
					.replace("{userName}",escapeValue(msg.getFromWhom().getFirstname()))
					.replace("{message}",escapeValue(msg.getMessage()));
			url = ChatSettings.getValue(ChatSettings.StrValue.CREATE_CHAT_URL);
			header = ChatSettings.StrValue.CREATE_CHAT_HEADER;
			field = ChatSettings.StrValue.CREATE_CHAT_FIELD;
		}
		Map<?,?> postBody;
		// Templates starting with { are parsed as JSON; anything else is read as
		// java.util.Properties lines such as "message=...".
		if(postTemplate.startsWith("{")) {
			postBody = new JSONObject(postTemplate);
		}else {
			Properties postProp = new Properties();
			postProp.load(new StringReader(postTemplate));
			postBody = postProp;
		}
		// The configured reply field holds the chat ID. A different ID means a chat was created,
		// so the local record restarts at message "0", becomes active ("A") and stores the new ID.
		String chatID = submitRequest(url, header, postBody, field).getString(ChatSettings.getValue(field));
		if(!chatID.equals(supportChat.getChatID())) {
			supportChat.setLastMessage("0");
			supportChat.setChatStatus("A");
			supportChat.setChatID(chatID);
			supportChat.save();
		}
	}
	
	/**
	 * A blank header setting sends no header, and the expected field is passed to HttpService by
	 * its enum name.
	 */
	private static JSONObject submitRequest(String urlString,ChatSettings.StrValue header, Map<?,?> postBody,Enum<? extends ChatSettings.SettingsItem> expectedField) throws Exception {
		String headerStr = null;
		if(header != null && !ChatSettings.getValue(header).isBlank()) {
			headerStr = applyApiToken(ChatSettings.getValue(header));
		}
		return HttpService.submitRequest(urlString, headerStr, postBody, expectedField.name());
	}
	
	/**
	 * Only text containing {API_TOKEN} touches the token. A missing expires value counts as 0, so
	 * it always refreshes first.
	 */
	private static String applyApiToken(String text) throws Exception {
		if(text.contains("{API_TOKEN}")) {
			JSONObject tokenMap = ChatSettings.getValue(ChatSettings.JsonValue.TOKEN);
			if(System.currentTimeMillis() > tokenMap.getLong("expires",0L)) {
				JSONObject response = submitRequest(ChatSettings.getValue(ChatSettings.StrValue.TOKEN_URL),
						ChatSettings.StrValue.TOKEN_HEADER,
						null,ChatSettings.StrValue.TOKEN_FIELD);
				String result = response.getString(ChatSettings.getValue(ChatSettings.StrValue.TOKEN_FIELD));
				// A reply still containing { is taken as an error body, and the previous value and
				// expiry are kept.
				if(result != null && !result.contains("{")) {
					tokenMap.put("value",result);
					// Set Expires to return time + 23 hours in millisecs
					tokenMap.put("expires",Long.valueOf(System.currentTimeMillis() + 82_800_000L));
				}
			}
			text = text.replace("{API_TOKEN}", tokenMap.getString("value"));
		}
		return text;
	}
	
	// Escapes text for a JSON string or a properties value; both formats read these escapes.
	private static String escapeValue(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for(char c : value.toCharArray()) {
			if(c == '\\' || c == '"') {
				sb.append('\\').append(c);
			}else if(c == '\n') {
				sb.append("\\n");
			}else if(c == '\r') {
				sb.append("\\r");
			}else if(c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			}else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
