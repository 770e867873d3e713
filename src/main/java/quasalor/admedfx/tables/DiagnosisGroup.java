/*
 * Persistent group row in the middle of the diagnosis tree, with JavaFX properties over its stored
 * selected and indeterminate flags. getSection searches the group's loaded sections by code prefix
 * and, when none matches, creates a new section in the same context linked to this group, so
 * callers always get a section back. isNew tells whether the row has yet to be committed.
 */
package quasalor.admedfx.tables;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;

import quasalor.admedfx.tables.auto._DiagnosisGroup;

import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.exp.Expression;
import org.apache.cayenne.exp.ExpressionFactory;

public class DiagnosisGroup extends _DiagnosisGroup implements CayenneInterface
{
	public static final String SELECTED_PROPERTY = "selectedProperty";
	public static final String INDETERMINATE_PROPERTY = "someSelectedProperty";

	/**
	 * get always answers from the stored flag and set writes it before listeners are notified, so
	 * the entity field stays authoritative.
	 */
	private final transient Property<Boolean> selected = new SimpleBooleanProperty()
	{ // wrap 'selected' into Property-type
		@Override
		public boolean get() { return isSelected(); }
		@Override
		public void set(boolean value) { setSelected(value); super.set(value); }
	};
	public Property<Boolean> getSelectedProperty() { return selected; }

	private final transient Property<Boolean> someSelected = new SimpleBooleanProperty()
	{ // wrap 'indeterminate'->'someSelected' into Property-type
		@Override
		public boolean get() { return isIndeterminate(); }
		@Override
		public void set(boolean value) {
			// A partly selected group cannot stay fully selected: setting true clears selected
			// first, while setting false leaves selected as it was.
			if (value == true && isSelected()) setSelected(false);
			setIndeterminate(value); super.set(value);
		}
	};
	public Property<Boolean> getSomeSelectedProperty() { return someSelected; }

	public DiagnosisSection getSection(String icd3Code)
	{
		// The trailing % turns this into a prefix match, and first() takes the first match in list
		// order; e.g. "A01" matches shortCode "A01" and also "A015".
		Expression sectionFilter = ExpressionFactory.likeExp("shortCode", icd3Code+"%");
		DiagnosisSection iSection = sectionFilter.first(getIcdSections());
		// A new section gets this group's number, the requested code and both flags false, and it
		// is stored only when the context is committed.
		if (iSection == null)
		{
			iSection = this.getObjectContext().newObject(DiagnosisSection.class);
			iSection.setIndeterminate(false);
			iSection.setGroupNo(getGroupNo());
			iSection.setShortCode(icd3Code);
			iSection.setSelected(false);
			iSection.setIcdGroup(this);
		}
		return(iSection);
	}

	public boolean isNew()
	{
		if (getPersistenceState() == PersistenceState.NEW) return true;
		return false;
	}

	@Override
	public String toString()
	{
		return this.getGroupName() + " " + this.getCodeRange();
	}
}
