package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._ActivityQuickValueFull;

/*
 * A quick list value for a field in a particular language. Values are ordered
 * by field, then language, then value.
 */
public class ActivityQuickValueFull extends _ActivityQuickValueFull implements Comparable<ActivityQuickValueFull> {
    @Override
    protected void onPostAdd() {
        FDataSetter.onPostAdd(this);
    }

    @Override
    protected void onPrePersist() {
        FDataSetter.onPrePersist(this);
    }

    @Override
    protected void onPreUpdate() {
        FDataSetter.onPreUpdate(this);
    }

    @Override
    public int compareTo(ActivityQuickValueFull aqv) {
        // Sorts by field, then language, then value. All three must be non-null on both objects,
        // or a NullPointerException is thrown. The comparison is case-sensitive, so "Z" sorts
        // before "a".
        int result = getField().compareTo(aqv.getField());
        if (result == 0) {
            result = getLanguage().compareTo(aqv.getLanguage());
            if (result == 0) {
                result = getValue().compareTo(aqv.getValue());
            }
        }
        return result;
    }
}
