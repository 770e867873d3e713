/*
 * Procedure code entity identified by its code. Equality and ordering use the code alone, and save
 * and delete commit every pending change in the entity's object context.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._ProcedureCode;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.FaultFailureException;
import org.apache.cayenne.PersistenceState;

/**
 * The Procedures (aka Procedure Codes) list, each entry with a code and a description.
 */
@SuppressWarnings("serial")
public class ProcedureCode extends _ProcedureCode implements ProcedureInterface,
		Comparable<ProcedureCode>
{

	public boolean isNew()
	{
		return getPersistenceState() == PersistenceState.NEW;
	}

	public void save()
	{
		getObjectContext().commitChanges();
	}

	public void delete()
	{
		getObjectContext().deleteObjects( this );
		getObjectContext().commitChanges();
	}

	/**
	 * Copies the Group into this code's context before assigning it.
	 */
	@Override
	public void setGroup( ProcedureGroup group )
	{
		// localObject gives the group's instance registered in this code's context, because a
		// relationship must link objects of one context.
		super.setGroup( getObjectContext().localObject( group ) );
	}

	@Override
	public boolean equals( Object obj )
	{
		// Also matches an AppointmentProcedure or a String with the same code. This lets
		// ArrayList.indexOf(procedureCode) find the code in a list of appointment procedures.
		if ( obj instanceof ProcedureCode )
		{
			return ((ProcedureCode) obj).getCode().equals( getCode() );
		} else if ( obj instanceof AppointmentProcedure )
		{
			return ((AppointmentProcedure) obj).getCode().equals( getCode() );
		} else if ( obj instanceof String )
		{
			return ((String) obj).equals( getCode() );
		} else
			return false;
	}

	@Override
	public int compareTo( ProcedureCode PC )
	{
		// Plain string order, so "10" sorts before "9".
		return getCode().compareTo( PC.getCode() );
	}

	@Override
	public String toString()
	{
		try
		{
			return getCode() + "  " + getDescription();
		} catch ( FaultFailureException e )
		{
			// If the row can't be fetched, the primary key is shown instead.
			return Cayenne.pkForObject( this ) + "  (Unknown Code ?)";
		}
	}
}
