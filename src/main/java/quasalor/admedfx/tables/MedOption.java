/*
 * Plan option entity; each getPatientScheme call invalidates the related scheme so its fields
 * reload from the database on next access.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._MedOption;

public class MedOption extends _MedOption implements MedicalAidInterface
{
	@Override
	public PatientScheme getPatientScheme()
	{
		PatientScheme ps = super.getPatientScheme();
		getObjectContext().invalidateObjects(ps);
		return ps;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
