package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._ActivityResultField;

/*
 * A result field defined for an activity type, displayed by its result name.
 */

public class ActivityResultField extends _ActivityResultField implements ActivityTypeOrField, CayenneInterface {
	@Override
	public String toString() {
		// Shown by result name; activity types show their name instead.
		return getResultName();
	}
}
