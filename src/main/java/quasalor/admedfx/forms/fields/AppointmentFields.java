/*
 * Defines the Appointment activity type, with one result field per display label in a static
 * table. Each field is named "Appointment" and uses the label as its resultName. The static
 * lookups translate a label into its dotted field path or its category.
 */
package quasalor.admedfx.forms.fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import quasalor.admedfx.tables.ActivityResultField;
import quasalor.admedfx.tables.ActivityType;

public class AppointmentFields extends ActivityType {

    // Appointment fields
    public AppointmentFields() {

        // The map is a TreeMap, so the fields are listed in alphabetical order of label, from
        // "Appointment Date" to "Summary".
        List<ActivityResultField> fieldList = new ArrayList<>(appointmentFields.size());
        for (String key : appointmentFields.keySet()) {
            ActivityResultField field = new ActivityResultField();
            field.writePropertyDirectly("name", "Appointment");
            field.writePropertyDirectly("resultName", key);

            fieldList.add(field);
        }

        writePropertyDirectly("resultFields", fieldList);
        writePropertyDirectly("name", "Appointment");
    }

    // display label -> {field path, category}
    private static final Map<String,String[]> appointmentFields = new TreeMap<>();

    static {
        // Appointment Info
        appointmentFields.put("Appointment Date", new String[]{"appointmentDate","Appointment Info"});
        // Each value holds the field path at index 0 and the category at index 1, which getField
        // and getCategory read.
        appointmentFields.put("Appointment Type", new String[]{"description","Appointment Info"});
        appointmentFields.put("Assistant", new String[]{"admin.assistant","Appointment Info"});
        appointmentFields.put("Authorisation Number", new String[]{"admin.authorisationNo","Appointment Info"});
        appointmentFields.put("Primary Complaint", new String[]{"admin.complaintPrime","Appointment Info"});
        appointmentFields.put("Secondary Complaint", new String[]{"admin.complaintSec","Appointment Info"});
        appointmentFields.put("Management", new String[]{"admin.management","Appointment Info"});
        appointmentFields.put("Summary", new String[]{"admin.summary","Appointment Info"});

        // General and Personnel
        appointmentFields.put("Diagnosis", new String[]{"diagnosis","General"});
        // Two labels can share one path. Here "Diagnosis" and "Diagnosis (Sum)" both resolve to
        // "diagnosis", and "Medication" and "Script Medication" both resolve to "scripts.items".
        appointmentFields.put("Diagnosis (Sum)", new String[]{"diagnosis","General"});
        appointmentFields.put("Personnel Initials", new String[]{"specialistInfo.initials","Personnel"});
        appointmentFields.put("Personnel Name", new String[]{"specialistInfo.firstname","Personnel"});
        appointmentFields.put("Personnel Surname", new String[]{"specialistInfo.surname","Personnel"});
        appointmentFields.put("Personnel Title", new String[]{"specialistInfo.title","Personnel"});
        appointmentFields.put("Script Medication", new String[]{"scripts.items","General"});
        appointmentFields.put("Medication", new String[]{"scripts.items","General"});
        appointmentFields.put("Messages", new String[]{"messages","General"});

    }

    public static String getField(String label){
        String entry[] = appointmentFields.get(label);
        // An unknown label is returned unchanged, e.g. "Foo" gives "Foo", while "Assistant" gives
        // "admin.assistant".
        if(entry == null) return label;
        return entry[0];
    }

    // returns category, or null if the label is unknown.
    public static String getCategory(String label){
        String entry[] = appointmentFields.get(label);
        if(entry == null) return null;
        return entry[1];
    }
}
