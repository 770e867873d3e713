/*
 * Maps each logical field of a chat reply to its location in the server's JSON, so the poller
 * reads replies without knowing the API's layout. The static block loads CHAT_FIELD_MAP when the
 * enum is first used. It gives each constant a field name and an optional dotted path from the
 * entry keyed by the constant's description. getArray and getString then read path.field, the path
 * alone or the field alone, and return null when neither is configured or the JSON is null.
 */
package quasalor.admedfx.messaging;

import quasalor.admedfx.tables.ChatSettings;

import others.ralleytn.simple.json.JSONArray;
import others.ralleytn.simple.json.JSONObject;

enum OnlineFields {
	
	CHAT_CLOSED("Chat Closed"),
	LAST_MESSAGE_ID("Last Message ID"),
	MESSAGE_FROM_ID("Message From ID"),
	MESSAGE_FROM_NAME("Message From Name"),
	MESSAGE_LIST("Message List"),
	MESSAGE_TEXT("Message Text");
	
	private final String description;
	/**
	 * path defaults to empty and field to null, so a constant with no map entry always returns
	 * null.
	 */
	private String path = "", field;
	
	OnlineFields(String name) {
		description = name;
	}
	
	public String getDescription() {return description; }
	
	/**
	 * A null entry keeps the defaults, and a missing templatePath becomes empty.
	 */
	private void setMapping(JSONObject jsonObj) {
		if(jsonObj != null) {
			field = jsonObj.getString("templateField");
			path = jsonObj.getString("templatePath");
			if(path == null) 
				path = "";
		}
	}
	
	public JSONArray<JSONObject> getArray(JSONObject json) {
		if(json != null) {
			if(field != null && !field.isEmpty()) {
				// field may be given as a JSON fragment; strip it down to the bare name
				if(field.charAt(0) == '{') field = field.replaceAll("[{}:\"]", "");
				// e.g. path "data" and field "messages" read "data.messages".
				return json.getArray(path.isEmpty() 
						? field
						: path + "." + field);
			}else if(!path.isEmpty()) {
				return json.getArray(path);
			}
		}
		return null;
	}
	
	public String getString(JSONObject json) {
		if(json != null) {
			if(field != null && !field.isEmpty()) {
				// This rewrites field once, so later calls skip the stripping.
				if(field.charAt(0) == '{') field = field.replaceAll("[{}:\"]", "");
				return json.getString(path.isEmpty() 
						? field
						: path + "." + field);
			}else if(!path.isEmpty()) {
				return json.getString(path);
			}
		}
		return null;
	}

	static {
		JSONObject fieldMap = ChatSettings.getValue(ChatSettings.JsonValue.CHAT_FIELD_MAP);
		for(OnlineFields current : values()) {
			current.setMapping(fieldMap.getObject(current.getDescription()));
		}
	}
}
