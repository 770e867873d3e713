/*
 * Medical scheme entity that creates schemes and their plans with generated string keys, leaving
 * them uncommitted, and lists plans sorted by name.
 */
package quasalor.admedfx.tables;

import java.util.List;

import quasalor.admedfx.tables.auto._MedScheme;

import org.apache.cayenne.query.Ordering;
import org.apache.cayenne.query.SortOrder;

import others.mongo.PrimaryKey;

public class MedScheme extends _MedScheme implements MedicalAidInterface
{
	private static final Ordering NAME_ORDER = new Ordering("name", SortOrder.ASCENDING);

	/**
	 * Creates a  new Medical scheme with default only a scheme name
	 * <br>Note: Not saved to database
	 */
	public static MedScheme createNewScheme(String description)
	{
		String pkID = new PrimaryKey().toString();
		MedScheme newScheme = VisionsMap.getContext().newObject(MedScheme.class);
		// Putting the generated key in the replacement id map makes it the permanent id when the
		// context commits.
		newScheme.getObjectId().getReplacementIdMap().put("CODE_S", pkID);
	    newScheme.writeProperty("CODE_S", pkID);
	    newScheme.setName(description);
	    return newScheme;
	}

	public MedPlan createNewPlan(String description)
	{
		String pkID = new PrimaryKey().toString();
		// The plan is created in this scheme's own context and stays unsaved until that context
		// commits.
		MedPlan newPlan = getObjectContext().newObject(MedPlan.class);
		newPlan.getObjectId().getReplacementIdMap().put("CODE_P", pkID);
	    newPlan.writeProperty("CODE_P", pkID);
		newPlan.setName(description);
		newPlan.setScheme(this);
		return newPlan;
	}

	@Override
	public List<MedPlan> getPlans()
	{
		List<MedPlan> plans = super.getPlans();
		// Sorting happens in place on the relationship list, so the stored list order changes too.
		NAME_ORDER.orderList(plans);
		return plans;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
