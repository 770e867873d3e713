/*
 * Maps one line of a predefined script, keyed by MSGD_ID, holding a product code, a dosage and a
 * repeat count plus fdate, fstatus and fuser, with a to-one link back to its PredefinedScript.
 * Values pass through writeProperty and readProperty, so changes are tracked by the owning
 * ObjectContext and hollow objects are fetched on first read.
 */
package quasalor.admedfx.tables.auto;

import java.sql.Timestamp;

import quasalor.admedfx.tables.PredefinedScript;

import org.apache.cayenne.CayenneDataObject;

public abstract class _PredefinedScriptDetail extends CayenneDataObject {

    public static final String DOSAGE_PROPERTY = "dosage";
    public static final String FDATE_PROPERTY = "fdate";
    public static final String FSTATUS_PROPERTY = "fstatus";
    public static final String FUSER_PROPERTY = "fuser";
    public static final String PRODUCT_CODE_PROPERTY = "productCode";
    public static final String REPEAT_PROPERTY = "repeat";

    public static final String PREDEFINED_SCRIPT_PROPERTY = "predefinedScript";

    public static final String MSGD_ID_PK_COLUMN = "MSGD_ID";

    public void setDosage(String dosage) {
        writeProperty("dosage", dosage);
    }
    public String getDosage() {
        return (String)readProperty("dosage");
    }

    public void setFdate(Timestamp fdate) {
        writeProperty("fdate", fdate);
    }
    public Timestamp getFdate() {
        return (Timestamp)readProperty("fdate");
    }

    public void setFstatus(String fstatus) {
        writeProperty("fstatus", fstatus);
    }
    public String getFstatus() {
        return (String)readProperty("fstatus");
    }

    public void setFuser(String fuser) {
        writeProperty("fuser", fuser);
    }
    public String getFuser() {
        return (String)readProperty("fuser");
    }

    public void setProductCode(String productCode) {
        writeProperty("productCode", productCode);
    }
    public String getProductCode() {
        return (String)readProperty("productCode");
    }

    /**
     * repeat is a boxed Integer and may be null, so unboxing a null return into an int throws
     * NullPointerException.
     */
    public void setRepeat(Integer repeat) {
        writeProperty("repeat", repeat);
    }
    public Integer getRepeat() {
        return (Integer)readProperty("repeat");
    }

    /**
     * With true, Cayenne also adds this detail to the matching to-many list on the script,
     * newItems in _PredefinedScript, when it is mapped as the inverse. Cayenne also removes it
     * from the previous script's list. Passing null detaches it.
     */
    public void setPredefinedScript(PredefinedScript predefinedScript) {
        setToOneTarget("predefinedScript", predefinedScript, true);
    }

    public PredefinedScript getPredefinedScript() {
        return (PredefinedScript)readProperty("predefinedScript");
    }


    protected abstract void onPostAdd();

    protected abstract void onPreUpdate();

    protected abstract void onPrePersist();

}
