/*
 * Medical plan entity that creates options under itself with generated string keys and lists them
 * sorted by name.
 */
package quasalor.admedfx.tables;

import java.util.List;

import quasalor.admedfx.tables.auto._MedPlan;

import org.apache.cayenne.access.ToOneFault;
import org.apache.cayenne.query.Ordering;
import org.apache.cayenne.query.SortOrder;

import others.mongo.PrimaryKey;

public class MedPlan extends _MedPlan implements MedicalAidInterface
{
	private static final Ordering NAME_ORDER = new Ordering("name", SortOrder.ASCENDING);

	public MedOption createNewOption(String description)
	{
		String pkID = new PrimaryKey().toString();
		MedOption newOption = getObjectContext().newObject(MedOption.class);
		newOption.writePropertyDirectly("patientScheme", new ToOneFault());
		// The replacement id map makes this generated key the permanent id on commit.
		newOption.getObjectId().getReplacementIdMap().put("CODE_NO", pkID);
	    newOption.writeProperty("CODE_NO", pkID);
		newOption.setName(description);
		newOption.setPlan(this);
		// Unlike MedScheme.createNewPlan, the new option is committed at once, together with all
		// other pending changes in the context.
		save();
		return newOption;
	}

	@Override
	public List<MedOption> getOptions()
	{
		List<MedOption> options = super.getOptions();
		// orderList sorts the relationship list itself in place.
		NAME_ORDER.orderList(options);
		return options;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
