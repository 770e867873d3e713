/*
 * Exposes a patient's scheme option through read accessors only. Each getter casts the value
 * readProperty returns and fetches the row first if the object is hollow. The scheme property
 * links to one MedScheme, and the key column is CODE_NO. No setters or lifecycle hooks are
 * declared here.
 */
package quasalor.admedfx.tables.auto;

import quasalor.admedfx.tables.MedScheme;

import org.apache.cayenne.CayenneDataObject;

public abstract class _PatientScheme extends CayenneDataObject {

    public static final String OPTION_NAME_PROPERTY = "optionName";
    /**
     * option_id keeps its underscore in both the key and the getter name.
     */
    public static final String OPTION_ID_PROPERTY = "option_id";
    public static final String PLAN_NAME_PROPERTY = "planName";
    public static final String REMARK_PROPERTY = "remark";
    public static final String SCHEME_NAME_PROPERTY = "schemeName";

    public static final String SCHEME_PROPERTY = "scheme";

    public static final String CODE_NO_PK_COLUMN = "CODE_NO";

    public String getOptionName() {
        return (String)readProperty("optionName");
    }

    public String getOption_id() {
        return (String)readProperty("option_id");
    }

    public String getPlanName() {
        return (String)readProperty("planName");
    }

    public String getRemark() {
        return (String)readProperty("remark");
    }

    public String getSchemeName() {
        return (String)readProperty("schemeName");
    }

    public MedScheme getScheme() {
        return (MedScheme)readProperty("scheme");
    }


}
