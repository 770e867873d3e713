/*
 * Shows a predefined script item as "name  :  dosage", using the product code, or the text null,
 * when the name is missing.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._PredefinedScriptItem;

public class PredefinedScriptItem extends _PredefinedScriptItem implements ScriptItemInterface {

    @Override
    public String toString() {
        if (getProductName() == null)
            return new StringBuilder(String.valueOf(getProductCode())).append("  :  ").append(getDosage()).toString();
        return new StringBuilder(getProductName()).append("  :  ").append(getDosage()).toString();
    }

}
