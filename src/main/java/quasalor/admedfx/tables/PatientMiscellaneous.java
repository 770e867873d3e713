/*
 * Cayenne record whose save commits its context and reports the outcome as a SaveResult, and whose
 * text form is its data value.
 */
package quasalor.admedfx.tables;

import java.util.Objects;

import quasalor.admedfx.tables.auto._PatientMiscellaneous;

import org.apache.cayenne.access.OptimisticLockException;

public class PatientMiscellaneous extends _PatientMiscellaneous implements CayenneInterface{

    public SaveResult save(){

        try {
            this.getObjectContext().commitChanges();
            return SaveResult.SUCEEDED;
        }catch (OptimisticLockException e) {
            return SaveResult.HAS_CHANGED;
        }catch (Exception e) {
            return SaveResult.FAILED;
        }
    }


    @Override
    public String toString() {
        // Null data displays as an empty string.
        return Objects.toString(getData(),"");
    }
}
