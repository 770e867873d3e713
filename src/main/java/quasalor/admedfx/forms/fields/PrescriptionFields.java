/*
 * Defines the Prescription activity type. Unlike the patient and referral types, each map key
 * becomes a field's name and its value the field's resultName. For example, "Script Items"
 * produces a field named "Script Items" with resultName "Script Medication".
 */
package quasalor.admedfx.forms.fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import quasalor.admedfx.tables.ActivityResultField;
import quasalor.admedfx.tables.ActivityType;

public class PrescriptionFields extends ActivityType {
    // Prescription Fields
    public PrescriptionFields() {

        // Keys are sorted, so the fields come out in the order Diagnosis, Prescription Date,
        // Script Items, Script Reference.
        Map<String,String> prescriptionFields = new TreeMap<>(); //ActivityResultField name, ActivityResultField resultName
        prescriptionFields.put("Prescription Date","Script Date");
        prescriptionFields.put("Script Reference","Reference Number");
        prescriptionFields.put("Diagnosis","Diagnosis");
        prescriptionFields.put("Script Items","Script Medication");

        List<ActivityResultField> fieldList = new ArrayList<>(prescriptionFields.size());
        for (Map.Entry<String,String> fldEntry : prescriptionFields.entrySet()) {
            ActivityResultField field = new ActivityResultField();
            field.writePropertyDirectly("name", fldEntry.getKey());
            field.writePropertyDirectly("resultName", fldEntry.getValue());

            fieldList.add(field);
        }

        // Stores the fields under "resultFields", then names the type "Prescription".
        writePropertyDirectly("resultFields",fieldList);
        writePropertyDirectly("name","Prescription");
    }
}
