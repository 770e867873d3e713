package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._ActivityQuickValue;

/**
 * A quick list value for a particular field in a particular activity.
 * 
 *
 */
public class ActivityQuickValue extends _ActivityQuickValue {
    @Override
    public String toString() {
        // The field value alone is the display text.
        return getFieldValue();
    }
}
