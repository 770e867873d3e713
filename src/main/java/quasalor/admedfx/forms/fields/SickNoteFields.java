/*
 * Defines the Sick Note activity type. Each map key becomes a result field's name and its value
 * the resultName, e.g. "Sick Leave From" with resultName "Sick From".
 */
package quasalor.admedfx.forms.fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import quasalor.admedfx.tables.ActivityResultField;
import quasalor.admedfx.tables.ActivityType;

public class SickNoteFields extends ActivityType {
    // Sick Note Fields
    public SickNoteFields() {

        // Sorted keys give the order Additional Info, Consultation Date, Sick Leave From, Sick
        // Leave Reason, Sick Leave Until.
        Map<String,String> sickNoteFields = new TreeMap<>(); //ActivityResultField name, ActivityResultField resultName
        sickNoteFields.put("Consultation Date","Sick DateAbsent");
        sickNoteFields.put("Sick Leave Reason","Sick Reason");
        sickNoteFields.put("Sick Leave From","Sick From");
        sickNoteFields.put("Sick Leave Until","Sick To");
        sickNoteFields.put("Additional Info","Sick Info");

        List<ActivityResultField> fieldList = new ArrayList<>(sickNoteFields.size());
        for (Map.Entry<String,String> fldEntry : sickNoteFields.entrySet()) {
            ActivityResultField field = new ActivityResultField();
            field.writePropertyDirectly("name", fldEntry.getKey());
            field.writePropertyDirectly("resultName", fldEntry.getValue());

            fieldList.add(field);
        }

        writePropertyDirectly("resultFields",fieldList);
        // The type name contains a space, "Sick Note", unlike the other single-word type names.
        writePropertyDirectly("name","Sick Note");
    }
}
