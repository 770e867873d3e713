/*
 * Editable allergy or chronic-condition entry: lifecycle callbacks are passed to FDataSetter, and
 * the group codes set are 3 for chronic and 1 for allergy, before the context is committed.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._AllergyOrConditionAdd;

public class AllergyOrConditionAdd extends _AllergyOrConditionAdd {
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

	public void markAsChronicCondition() {
		setGroup(3L);
	}

	public void markAsAllergy() {
		setGroup(1L);
	}

	public void save() {
		getObjectContext().commitChanges();
	}
}
