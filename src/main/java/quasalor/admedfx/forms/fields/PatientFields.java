/*
 * Defines the Patient activity type, with one result field per patient display label. The
 * constructor builds a label-to-property map, then creates a field for each key, named "Patient"
 * and with the label as its resultName. The finished list is stored as the type's resultFields,
 * and the type is named "Patient".
 */
package quasalor.admedfx.forms.fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import quasalor.admedfx.tables.ActivityResultField;
import quasalor.admedfx.tables.ActivityType;

public class PatientFields extends ActivityType {

    // Patient Fields
    public PatientFields() {

        // A TreeMap sorts the labels, so "Patient Address" precedes "Patient Age" in the result
        // list.
        Map<String,String> patientFields = new TreeMap<>();

        patientFields.put("Patient Title","title");
        patientFields.put("Patient Initials","initials");
        patientFields.put("Patient Surname","surname");
        patientFields.put("Patient Name","names");
        patientFields.put("Patient Age","age");
        patientFields.put("Patient ID Number","idNo");
        patientFields.put("Patient Cell Number","telCell");
        patientFields.put("Patient Home Number","telHome");
        patientFields.put("Patient Work Number","telWork");
        patientFields.put("Patient Medical Scheme","medicalScheme");
        patientFields.put("Patient Medical Scheme Number","medNo");
        patientFields.put("Patient File Number","fileNo");

        //  Patient Details
        patientFields.put("Patient Address","details.postalAddress");
        patientFields.put("Patient Allergies/Conditions","allergies");

        patientFields.put("Patient Chronic Medication","medicalHistory.chronicMedicines");
        patientFields.put("Patient Family Notes","medicalHistory.familyNotes");
        patientFields.put("Patient Medical History","medicalHistory.medicalNotes");
        patientFields.put("Patient Previous Surgery","medicalHistory.previousOps");
        patientFields.put("Patient Specialist History","medicalHistory.specialistNotes");

        // The list is sized to the number of map entries, one field per label.
        List<ActivityResultField> fieldList = new ArrayList<>(patientFields.size());
        for (String key : patientFields.keySet()) {
            ActivityResultField field = new ActivityResultField();
            field.writePropertyDirectly("name", "Patient");
            field.writePropertyDirectly("resultName", key);

            fieldList.add(field);
        }

        // The field list is written before the type's name, using the same writePropertyDirectly
        // call as the fields.
        writePropertyDirectly("resultFields",fieldList);
        writePropertyDirectly("name","Patient");
    }

}
