/*
 * Maps each SMS field the sender needs to a place in the provider's JSON, given by a path and a
 * field name. These are held as editable properties and stored through getMapping and setMapping.
 * getField reads a value from a request or a response, and setField writes one into a message or
 * appends it to a list. The first three constants are mandatory: their row style stays
 * "mandatory-cell" while path and field joined are blank, so a settings table can mark them.
 */
package quasalor.admedfx.sms;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;

import quasalor.admedfx.tables.SmsSettingsBase;
import quasalor.admedfx.tables.TableRowStyleInterface;

import others.ralleytn.simple.json.JSONArray;
import others.ralleytn.simple.json.JSONObject;

//************************************************************************************
public enum SmsFieldMap implements SmsSettingsBase.SettingsItem, TableRowStyleInterface
{
    // message object fields
    TO_CELL_NO("To Cell Field", true),
    MESSAGE_CONTENT("Message Field", true),
    // bulk message array and send response (json)
    BULK_MESSAGE_LIST("Bulk Message Field", true),
    /**
     * Non-mandatory constants start with no row style and get no listener.
     */
    RESULT_REFERENCE("Result Batch ID", false),
    RESULT_LIST("Result List", false),
    RESULT_RECIPIENT("Recipient Field", false),
    RESULT_STATUS_CODE("Result Status Code", false),
    RESULT_STATUS_TEXT("Result Status Text", false),
    // RESPONSE to delivery request array (json)
    DELIVERED_TO("Delivered To Field", false),
    DELIVERY_STATUS_CODE("Delivery Code", false),
    DELIVERY_STATUS_TEXT("Delivery Status Text", false);
    //********************************************************************************
    public final static String DESCRIPTION_PROPERTY = "description";
    public final static String FIELD_PROPERTY       = "templateField";
    public final static String PATH_PROPERTY        = "templatePath";

    //********************************************************************************
    private final StringProperty pathProp  = new SimpleStringProperty();
    private final StringProperty fieldProp = new SimpleStringProperty();

    private final String         description;

    //********************************************************************************
    private SmsFieldMap(final String name, final boolean mandatory)
    {
        description = name;
        // Mandatory constants start marked and watch both properties to update the mark.
        if (mandatory)
        {
            fieldProp.addListener(this::mandatoryListener);
            pathProp.addListener(this::mandatoryListener);
            styleProp.set("mandatory-cell");
        }
    }

    //********************************************************************************
    private void mandatoryListener(final ObservableValue<? extends String> observable, final String oldValue, final String newValue)
    {
        // Path and field are joined as text, e.g. path "" and field "to" give "to", which clears
        // the mark; when both are empty or blank the mark stays.
        String path = pathProp.get();
        if (path == null)
            path = "";
        final String field = fieldProp.get();
        if (field != null)
            path = path + field;

        // Only the mandatory mark is removed; any other row style is kept.
        if (path.isBlank())
            styleProp.set("mandatory-cell");
        else if (styleProp.get() == "mandatory-cell")
            styleProp.set(null);
    }

    //********************************************************************************
    public String getDescription()
    {
        return description;
    }

    //********************************************************************************
    public StringProperty templatePathProperty()
    {
        return pathProp;
    }

    //********************************************************************************
    public StringProperty templateFieldProperty()
    {
        return fieldProp;
    }

    //********************************************************************************
    public void setMapping(final JSONObject jsonObj)
    {
        // A null object leaves the current mapping unchanged.
        if (jsonObj != null)
        {
            templateFieldProperty().set(jsonObj.getString(FIELD_PROPERTY));
            templatePathProperty().set(jsonObj.getString(PATH_PROPERTY));
        }
    }

    //********************************************************************************
    public JSONObject getMapping()
    {
        // The inverse of setMapping, using the same two keys.
        final JSONObject jsonObj = new JSONObject();
        jsonObj.put(PATH_PROPERTY, templatePathProperty().get());
        jsonObj.put(FIELD_PROPERTY, templateFieldProperty().get());

        return jsonObj;
    }

    //********************************************************************************
    private final transient StringProperty styleProp = new SimpleStringProperty();

    @Override
    public StringProperty rowStyleProperty()
    {
        return styleProp;
    }

    //********************************************************************************
    public Object getField(final JSONObject json)
    {
        // Returns null for a null object, or when both field and path are empty.
        if (json != null)
        {
            String field = templateFieldProperty().get();
            String path = templatePathProperty().get();
            if (path == null)
                path = "";

            if (field == null || field.isEmpty())
            {
                // With no field, the path names a list, which is returned whole, e.g. the send
                // result list.
                if (!path.isEmpty())
                    return json.getArray(path);
            } else
            {
                // A field written as an object pattern is reduced to its bare name, e.g. {"id"}
                // becomes id.
                if (field.charAt(0) == '{')
                    field = field.replaceAll("[{}:\"]", ""); // remove patterns for JSONObject

                // A path and a field are read as one dotted key, e.g. path data and field id give
                // data.id.
                return json.get(path.isEmpty() ? field : (path + "." + field));
            }
        }

        return null;
    }

    //********************************************************************************
    public void setField(JSONObject json, Object value)
    {
        // Unlike getField, this needs a non-null json object.
        String field = templateFieldProperty().get();
        String path = templatePathProperty().get();
        Object obj = null;

        if (path != null && !path.isEmpty())
            obj = json.get(path);

        // With no field, the value is appended to the list at path; if path does not hold a list,
        // nothing is written.
        if (field == null || field.isEmpty())
        {
            if (obj instanceof JSONArray)
                ((JSONArray) obj).add(value);
        } else if (field.charAt(0) != '{')
        {
            // A plain field goes into the object at path when there is one, and otherwise straight
            // into json.
            if (obj instanceof JSONObject)
                json = (JSONObject) obj;

            json.put(field, value);
        } else if (obj instanceof JSONArray)
        {   // extract field name from object pattern e.g.: {"ID":"#Field"}
            // Only when path holds a list: the value is wrapped in a new object keyed by the bare
            // field name and appended; a pattern with no list writes nothing.
            field = field.replaceAll("[{}:\"]", ""); // remove patterns for JSONObject
            value = new JSONObject(field, value);

            ((JSONArray) obj).add(value);
        }
    }

}
