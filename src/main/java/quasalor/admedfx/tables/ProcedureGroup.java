package quasalor.admedfx.tables;

import java.util.List;

import quasalor.admedfx.tables.auto._ProcedureGroup;

import org.apache.cayenne.DataObject;

/**
 * A group of Procedure Codes.
 */
@SuppressWarnings("serial")
public class ProcedureGroup extends _ProcedureGroup {

	@Override
	public String getPrefix() {
		return "N/A";
	}

	@Override
	public void addToProcedures( ProcedureCode newCode ) {
		// The code is given this group and committed first. Only then is it added to this group's
		// list, without setting the reverse side again.
		newCode.setGroup( newCode.getObjectContext().localObject( this ) );
		newCode.save();
		addToManyTarget( "procedures",
				(DataObject) getObjectContext().localObject( newCode ), false );
	}

	private Object proceduresFault;

	/**
	 * Keeps the first value read for the procedures relationship and writes it back on later calls.
	 */
	@Override
	public List<ProcedureCode> getProcedures() {
		// If the first read returns null, nothing is kept and every call reads again.
		if ( proceduresFault == null ) {
			proceduresFault = this.readPropertyDirectly( "procedures" );
		} else {
			writePropertyDirectly( "procedures", proceduresFault );
		}
		return super.getProcedures();
	}

	@Override
	public void removeFromProcedures( ProcedureCode delCode ) {
		// unlink from this Group, then delete the code itself
		removeToManyTarget( "procedures", delCode, false );
		// Commits at once through ProcedureCode.delete.
		delCode.delete();
	}

	@Override
	protected void onPostAdd() {
		FDataSetter.onPostAdd( this );
	}

	@Override
	protected void onPrePersist() {
		FDataSetter.onPrePersist( this );
	}

	@Override
	protected void onPreUpdate() {
		FDataSetter.onPreUpdate( this );
	}

	@Override
	public SaveResult save() {
		// Saving a group always reports FAILED and commits nothing.
		return SaveResult.FAILED;
	}

	@Override
	public String toString() {
		// nameProp falls back to the persisted name.
		return nameProp.get(); // use transient property
	}

}
