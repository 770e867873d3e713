/*
 * Medical fund entity that displays as its fund name.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._MedAid;

public class MedAid extends _MedAid
{
	@Override
	public String toString()
	{
		return getMedFund();
	}
}
