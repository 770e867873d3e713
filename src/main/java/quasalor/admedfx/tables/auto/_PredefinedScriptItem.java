/*
 * Maps a script item keyed by MSGD_ID, the same key column name as _PredefinedScriptDetail. It
 * adds a product name and a discontinued value but has no fdate, fstatus or fuser, no relationship
 * and no lifecycle hooks. Every accessor stores or reads through the inherited property map.
 */
package quasalor.admedfx.tables.auto;

import org.apache.cayenne.CayenneDataObject;

public abstract class _PredefinedScriptItem extends CayenneDataObject {

    public static final String DISCONTINUED_PROPERTY = "discontinued";
    public static final String DOSAGE_PROPERTY = "dosage";
    public static final String PRODUCT_CODE_PROPERTY = "productCode";
    public static final String PRODUCT_NAME_PROPERTY = "productName";
    public static final String REPEAT_PROPERTY = "repeat";

    public static final String MSGD_ID_PK_COLUMN = "MSGD_ID";

    /**
     * discontinued is a String, so this class does not fix its allowed values.
     */
    public void setDiscontinued(String discontinued) {
        writeProperty("discontinued", discontinued);
    }
    public String getDiscontinued() {
        return (String)readProperty("discontinued");
    }

    public void setDosage(String dosage) {
        writeProperty("dosage", dosage);
    }
    public String getDosage() {
        return (String)readProperty("dosage");
    }

    public void setProductCode(String productCode) {
        writeProperty("productCode", productCode);
    }
    public String getProductCode() {
        return (String)readProperty("productCode");
    }

    public void setProductName(String productName) {
        writeProperty("productName", productName);
    }
    public String getProductName() {
        return (String)readProperty("productName");
    }

    /**
     * null is accepted, so callers unboxing getRepeat into an int must check for it first.
     */
    public void setRepeat(Integer repeat) {
        writeProperty("repeat", repeat);
    }
    public Integer getRepeat() {
        return (Integer)readProperty("repeat");
    }

}
