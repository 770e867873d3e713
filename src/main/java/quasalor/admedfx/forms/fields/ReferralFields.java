/*
 * Defines the Referral activity type, with one result field per referral display label. Each field
 * is named "Referral" and takes the label as its resultName.
 */
package quasalor.admedfx.forms.fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import quasalor.admedfx.tables.ActivityResultField;
import quasalor.admedfx.tables.ActivityType;

public class ReferralFields extends ActivityType {

    // Referral Fields
    public ReferralFields() {

        // Sorted keys put "Referral Address" first and "Referral Title" last, with "Referral
        // Telephone Number" just before it.
        Map<String,String> referralFields = new TreeMap<>();
        referralFields.put("Referral Address","postalAddress");
        referralFields.put("Referral Email Address","email");
        referralFields.put("Referral Telephone Number","workTel");
        referralFields.put("Referral Cell Number","cellNo");
        referralFields.put("Referral Initials","initials");
        referralFields.put("Referral Letter Heading","letterHeading");
        referralFields.put("Referral Surname","surname");
        referralFields.put("Referral Title","title");


        List<ActivityResultField> fieldList = new ArrayList<>(referralFields.size());
        for (String key : referralFields.keySet()) {
            ActivityResultField field = new ActivityResultField();
            field.writePropertyDirectly("name", "Referral");
            field.writePropertyDirectly("resultName", key);

            fieldList.add(field);
        }

        // Stores the list as the type's resultFields, then names the type "Referral".
        writePropertyDirectly("resultFields",fieldList);
        writePropertyDirectly("name","Referral");
    }

}
