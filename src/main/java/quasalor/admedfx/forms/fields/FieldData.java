/*
 * Holds one form field's settings: its type, field name, custom label, suffix and hide-on-empty
 * flag. toString combines them into a display string.
 */
package quasalor.admedfx.forms.fields;

public class FieldData {
    private FieldType type;
    private String customLabel = "";
    private String fieldName;
    private String suffix = "";
    private boolean hideOnEmpty;

    public void setFieldType(FieldType ft){
        type = ft;
    }

    public FieldType getFieldType(){
        return type;
    }

    public void setFieldName(String field){
        fieldName = field;
    }

    public String getFieldName(){
        return fieldName;
    }

    public void setCustomLabel(String text){
        customLabel = text;
    }

    public String getCustomLabel(){
        // A labeled result always reports an empty custom label, whatever was set.
        if(type == FieldType.LABELED_RESULT)
            return "";
        return customLabel;
    }

    public void setSuffix(String text){
        suffix = text;
    }

    public String getSuffix(){
        return suffix;
    }

    public void setHideOnEmpty(boolean value){
        hideOnEmpty = value;
    }

    @Override
    public String toString(){
       // For example, custom label "Age: ", field "age", suffix " yrs" and hideOnEmpty give "[Age:
       // age yrs]". A labeled result uses the prefix "Labeled: " instead of its custom label.
       String result = (type == FieldType.LABELED_RESULT ? "Labeled: "  : customLabel) + fieldName + suffix;
       if(hideOnEmpty) result = "[" + result + "]";
       return result;
    }

    public boolean isHideOnEmpty() {
        return hideOnEmpty;
    }
}
