/*
 * Shared naming and saving contract for scheme, plan and option; save commits the whole object
 * context.
 */
package quasalor.admedfx.tables;

import org.apache.cayenne.ObjectContext;

public interface MedicalAidInterface
{
	void setName(String txt);
	String getName();
	ObjectContext getObjectContext();
	default void save()
	{
		getObjectContext().commitChanges();
	}
}
