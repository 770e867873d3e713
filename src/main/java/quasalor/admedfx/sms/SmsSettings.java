package quasalor.admedfx.sms;

import java.io.File;
import java.util.Map;

import quasalor.admedfx.tables.SmsSettingsBase;
import quasalor.admedfx.tables.Specialist;
import quasalor.admedfx.tables.VisionsMap;
import quasalor.util.HttpService;

import others.ralleytn.simple.json.JSONObject;

/**
 * SmsSettings - Required extension of SmsSettingsBase to provide specialised implementation for admedFX
 *  Loads configuration settings and Template Maps from the DB and sets the reception location
 *  of each Doctor from the contact settings.
 *  Provides implementation for http submitRequest() using service config settings
 * 
 */
public class SmsSettings extends SmsSettingsBase {
    
    private static String listenerID;

    /**
     * Posts to urlString and reads the answer under one field name. A null or blank URL sends
     * nothing and returns that field set to false. The field name is the SmsFieldMap templatePath,
     * the stored value of a StrValue, or else the enum constant's name.
     */
    public static JSONObject submitRequest(String urlString, StrValue header, 
                                         Map<?, ?> postBody, 
                                         Enum<? extends SettingsItem> expectedField) throws Exception {
        String headerStr = null;
        // A header is only sent when set and non-blank, with any {API_TOKEN} placeholder filled in
        // first.
        if(header != null && !getValue(header).isBlank()) {
            headerStr = applyApiToken(getValue(header));
        }
        String field;
        if(expectedField instanceof SmsFieldMap) {
            field = ((SmsFieldMap)expectedField).getMapping().getString(SmsFieldMap.PATH_PROPERTY);
        } else if(expectedField instanceof StrValue){
            field = getValue((StrValue) expectedField);
        } else {
            field = expectedField.name();      
        }
        return (urlString == null || urlString.isBlank())? 
             new JSONObject("{\""+field+"\":false}")
            :HttpService.submitRequest(urlString, headerStr, postBody, field);
    }
    
    /**
     * Text without {API_TOKEN} comes back unchanged. Otherwise the cached token is substituted,
     * and it is refreshed first once the stored expiry (epoch milliseconds, 0 when absent) has
     * passed.
     */
    static String applyApiToken(String text) throws Exception {
        if(text.contains("{API_TOKEN}")) {
            JSONObject tokenMap = getValue(JsonValue.TOKEN);
            long now = System.currentTimeMillis();
            if(now > tokenMap.getLong("expires", 0L)) {
                // refresh the token
                JSONObject response = submitRequest(getValue(StrValue.TOKEN_URL),
                                                    StrValue.TOKEN_HEADER,
                                                    null,
                                                    StrValue.TOKEN_FIELD);
                String result = response.getString(getValue(StrValue.TOKEN_FIELD));
                // A result containing "{" is not stored as a token, and the previous value is
                // substituted instead.
                if(result != null && !result.contains("{")) {
                    tokenMap.put("value", result);
                    // 82800000 ms is 23 h × 3,600,000 ms.
                    now = System.currentTimeMillis() + 82800000L;   // nominally set as 23hr expiry date
                    tokenMap.put("expires", now);
                    save(JsonValue.TOKEN, tokenMap.toString());
                }
            }
            text = text.replace("{API_TOKEN}", tokenMap.getString("value"));
        }
        return text;        
    }

    public static void load() {
        loadFromDB();
        // set a handler to receive updates on saves made elsewhere
        if(listenerID == null) listenerID = VisionsMap.addMessageListener(getTopicID(), SmsSettingsBase::processMessage );
        JSONObject recPhoneMap = getValue(JsonValue.CONTACT);
        for(Specialist spec : VisionsMap.getAllDoctors()) {
            // The CONTACT map is keyed by doctor id.
            spec.setReceptionLocation(recPhoneMap.getObject(spec.getId()));
        }
        // initialise the values of the Map fields for SmsFieldMap
        JSONObject fieldMap = getValue(JsonValue.TEMPLATE_FIELD_MAP);
        for(SmsFieldMap field: SmsFieldMap.values()) {
            // submitRequest reads templatePath from these mappings, so load must run before
            // SmsFieldMap fields are used.
            field.setMapping(fieldMap.getObject(field.getDescription()));
        }
    }
    
    /**
     * Rebuilds only the field mappings. Reception locations and the listener are left as they
     * were.
     */
    protected static void loadFrom(File importFile) {
        SmsSettingsBase.loadFrom(importFile);
        // initialise the values of the Map fields for SmsFieldMap
        JSONObject fieldMap = getValue(JsonValue.TEMPLATE_FIELD_MAP);
        for(SmsFieldMap field: SmsFieldMap.values()) {
            field.setMapping(fieldMap.getObject(field.getDescription()));
        }
    }

}
