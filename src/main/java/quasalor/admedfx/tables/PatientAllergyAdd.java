/*
 * Passes each lifecycle callback (after creation, before insert and before update) to FDataSetter
 * with this record.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._PatientAllergyAdd;

public class PatientAllergyAdd extends _PatientAllergyAdd {
    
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
