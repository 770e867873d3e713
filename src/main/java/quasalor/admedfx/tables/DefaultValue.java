package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._DefaultValue;

/**
 * One stored setting: a name and its value for a user id (or a system id such as "Ivory System").
 */
public class DefaultValue extends _DefaultValue {

	/**
	 * commitChanges commits every pending change in this object's context.
	 */
	public void save() {
		getObjectContext().commitChanges();
	}

	/**
	 * The deletion is committed at once.
	 */
	public void delete() {
		getObjectContext().deleteObjects(this);
		getObjectContext().commitChanges();
	}

	@Override
	public String toString() {
		return getName() + ": " + getValue();
	}

}
