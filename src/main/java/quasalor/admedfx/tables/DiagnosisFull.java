/*
 * Persistent diagnosis code row that exposes its stored used-by-practice flag as a JavaFX boolean
 * property for a checkbox, delegates its lifecycle callbacks to FDataSetter, and commits through
 * its object context.
 */
package quasalor.admedfx.tables;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;

import quasalor.admedfx.tables.auto._DiagnosisFull;

import org.apache.cayenne.PersistenceState;

public class DiagnosisFull extends _DiagnosisFull implements CayenneInterface
{
	public static final String CHECKBOX_PROPERTY = "checkBoxValue";

	/**
	 * get reads through to the stored flag after super.get() marks the property valid; set stores
	 * the flag before notifying listeners.
	 */
	private final transient Property<Boolean> usedByPractice = new SimpleBooleanProperty()
	{ // wrap 'usedByPractice' into Property-type
		@Override
		public boolean get() { super.get(); return getUsedByPractice(); }
		@Override
		public void set(boolean value) { setUsedByPractice(value); super.set(value); }
	};
	/**
	 * Both accessors return the same property, and the first follows JavaFX's nameProperty pattern
	 * for the checkBoxValue name.
	 */
	public Property<Boolean> checkBoxValueProperty() { return usedByPractice; }
	public Property<Boolean> getCheckBoxValue() { return usedByPractice; }

	public boolean isNew()
	{
		if (getPersistenceState() == PersistenceState.NEW) return true;
		return false;
	}

	@Override
	protected void onPostAdd() { FDataSetter.onPostAdd(this); }

	@Override
	protected void onPrePersist() { FDataSetter.onPrePersist(this); }

	@Override
	protected void onPreUpdate() { FDataSetter.onPreUpdate(this); }

	/**
	 * The commit covers every pending change in the context, not only this row.
	 */
	public void save()
	{
		this.getObjectContext().commitChanges();
	}

	@Override
	public String toString()
	{
		return this.getIcdCode() + "  " + this.getDescription();
	}
}
