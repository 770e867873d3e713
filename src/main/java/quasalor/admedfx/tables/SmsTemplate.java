/*
 * Persistent SMS template entity: createNew registers an instance in the shared Cayenne context,
 * lifecycle callbacks pass each add, insert and update to FDataSetter, and save and delete commit
 * every pending change in that context.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._SmsTemplate;

public class SmsTemplate extends _SmsTemplate {

	public static SmsTemplate createNew() {
		return VisionsMap.getContext().newObject(SmsTemplate.class);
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

	public void save() {
		getObjectContext().commitChanges();
	}

	public void delete() {
		getObjectContext().deleteObjects(this);
		getObjectContext().commitChanges();
	}

	@Override
	public String toString() {
		return getDescription();
	}

}
