/*
 * Read-only base for a quick-value entity, a pair of field name and field value identified by a
 * three-column composite key; no setters are declared here.
 */
package quasalor.admedfx.tables.auto;

import org.apache.cayenne.CayenneDataObject;

public abstract class _ActivityQuickValue extends CayenneDataObject {

    public static final String FIELD_NAME_PROPERTY = "fieldName";
    public static final String FIELD_VALUE_PROPERTY = "fieldValue";

    public static final String C_SYNTAX_ID_PK_COLUMN = "C_SYNTAX_ID";
    public static final String DIC_LANG_PK_COLUMN = "DIC_LANG";
    public static final String RESULT_NAME_PK_COLUMN = "RESULT_NAME";

    public String getFieldName() {
        return (String)readProperty("fieldName");
    }

    public String getFieldValue() {
        return (String)readProperty("fieldValue");
    }

}
