package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._MedOption;

import org.apache.cayenne.ObjectContext;

public class MedOption extends _MedOption implements MedicalAidInterface
{
	/**
	 * Invalidating the scheme makes its next property read come from the database, not the context
	 * cache.
	 */
	@Override
	public PatientScheme getPatientScheme()
	{
		PatientScheme ps = super.getPatientScheme();
		ObjectContext ctx = getObjectContext();
		ctx.invalidateObjects(ps);
		return ps;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
