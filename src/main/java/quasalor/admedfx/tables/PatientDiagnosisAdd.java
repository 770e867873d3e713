/*
 * Cayenne diagnosis addition record whose lifecycle hooks go to FDataSetter and whose dstatus is
 * read as a single character.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._PatientDiagnosisAdd;

public class PatientDiagnosisAdd extends _PatientDiagnosisAdd {

    @Override
    public char getDstatus() {
        // Returns the first character of the stored value's string form, e.g. "A" gives 'A', or
        // char 0 when the value is null.
        Object value = readProperty("dstatus");
        return value != null ? value.toString().charAt(0) : 0;
    }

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

}
