/*
 * Persistent section row at the bottom of the diagnosis tree, with JavaFX properties over its
 * stored selected and indeterminate flags. getDiagnosis resolves a code to a DiagnosisFull by
 * searching ever wider scopes before creating anything.
 */
package quasalor.admedfx.tables;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;

import quasalor.admedfx.tables.auto._DiagnosisSection;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.exp.Expression;
import org.apache.cayenne.exp.ExpressionFactory;

public class DiagnosisSection extends _DiagnosisSection implements CayenneInterface
{
	public static final String SELECTED_PROPERTY = "selectedProperty";
	public static final String INDETERMINATE_PROPERTY = "someSelectedProperty";

	private final transient Property<Boolean> selected = new SimpleBooleanProperty()
	{ // wrap 'selected' into Property-type
		@Override
		public boolean get() { return isSelected(); }
		@Override
		public void set(boolean value) { setSelected(value); super.set(value); }
	};
	public Property<Boolean> getSelectedProperty() { return selected; }

	/**
	 * Setting indeterminate to true clears a full selection first, matching the rule used for
	 * chapters and groups.
	 */
	private final transient Property<Boolean> someSelected = new SimpleBooleanProperty()
	{ // wrap 'indeterminate'->'someSelected' into Property-type
		@Override
		public boolean get() { return isIndeterminate(); }
		@Override
		public void set(boolean value) {
			if (value == true && isSelected()) setSelected(false);
			setIndeterminate(value); super.set(value);
		}
	};
	public Property<Boolean> getSomeSelectedProperty() { return someSelected; }

	/**
	 * Lookup order: this section's codes, then the whole group's codes, then the database by
	 * primary key using icdCode as the key. A new row is created only if all three fail. The new
	 * row is linked to the group and this section and added to this section's list, so a repeated
	 * call finds it at the first step.
	 */
	public DiagnosisFull getDiagnosis(String icdCode)
	{
		DiagnosisFull diag = null;
		Expression groupFilter = ExpressionFactory.matchExp("icdCode", icdCode);
		diag = groupFilter.first(getIcdCodes());
		if (diag == null)
		{
			diag = groupFilter.first(getIcdGroup().getIcdCodes());
			if (diag == null)
			{ // create new ICD for my section
				diag = Cayenne.objectForPK(this.getObjectContext(), DiagnosisFull.class, icdCode);
				if (diag == null)
				{
					diag = this.getObjectContext().newObject(DiagnosisFull.class);
					diag.setUsedByPractice(false);
					diag.setIcdGroup(this.getIcdGroup());
					diag.setGroupNo(getGroupNo());
					diag.setIcdCode(icdCode);
					diag.setIcdShort(this);
					this.addToIcdCodes(diag);
				}
			}
		}
		return(diag);
	}

	public boolean isNew()
	{
		if (getPersistenceState() == PersistenceState.NEW) return true;
		return false;
	}

	@Override
	public String toString()
	{
		// The short code is trimmed, so a padded "A01 " displays as "(A01)".
		return this.getShortName() + " (" + this.getShortCode().trim()+")";
	}
}
