package quasalor.admedfx.tables;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.CayenneDataObject;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.SQLTemplate;
import org.apache.cayenne.query.SelectQuery;
import org.apache.cayenne.query.SortOrder;

@SuppressWarnings("serial")
public abstract class ProcedureAbstract extends CayenneDataObject implements
		ProcedureActivityInterface {

	/**
	 * This transient property is used by Visions, while 'name' is used by Cayenne...
	 */
	protected final transient StringProperty nameProp = new SimpleStringProperty() {
		/**
		 * falls back to the persisted name while no value has been set
		 */
		@Override
		public String get() {
			// Once a value is set, even an empty string, the persisted name is no longer shown.
			// Setting null brings the fallback back.
			if ( super.get() != null )
				return super.get();
			return ProcedureAbstract.this.getName();
		}
	};

	@Override
	public StringProperty nameProperty() {
		return nameProp;
	}

	// @formatter:off
	@Override
	@Deprecated
	public void setName( String name) {
		// Names change only through nameProperty. getName still reads the persisted value.
		throw new UnsupportedOperationException("Use nameProperty !");
	} // @formatter:on

	private List<ProcedureCode> procedures;

	@Override
	public List<ProcedureCode> getProcedures() {
		// Loaded once per instance and then cached. Later database changes are not seen, only
		// changes made through addToProcedures and removeFromProcedures.
		if ( procedures == null ) {
			// Links are keyed by prefix plus name, so renaming changes which links match.
			var activity = getPrefix() + getName();

			var sq = new SelectQuery( ProcedureCode.class );
			sq.setQualifier( ExpressionFactory.matchExp( "dependents.activityReference", activity ) );
			sq.addOrdering( "code", SortOrder.ASCENDING );
			procedures = getObjectContext().performQuery( sq );

		}
		return procedures;
	}

	@Override
	public void addToProcedures( ProcedureCode code ) {
		// Relies on the cached list that getProcedures loads.
		var newLink = getObjectContext()
				.newObject( ProcedureLink.class );
		// Copies the code into this object's context so the link and the code share one context.
		newLink.setProcedureCodeRel( getObjectContext()
				.localObject( code ) );
		newLink.setActivityReference( getPrefix() + getName() );
		procedures.add( code );
	}

	@Override
	public void removeFromProcedures( ProcedureCode code ) {
		// The keys are the column names of the link's compound primary key.
		var pkMap = new HashMap<String, String>();
		pkMap.put( "SAMA_CODES", code.getCode() );
		pkMap.put( "ACTIVITY_TYPE", getPrefix() + getName() );

		// A link that is not yet committed has only a temporary id. So the context's new objects
		// are searched first, and only then the committed link by key.
		var link = getObjectContext().newObjects().stream()
				.filter( obj -> obj instanceof ProcedureLink ).map( obj -> (ProcedureLink) obj )
				.filter( PL -> PL.getProcedureCodeRel().getCode().equals( code.getCode() ) )
				.filter( PL -> PL.getActivityReference().equals( pkMap.get( "ACTIVITY_TYPE" ) ) )
				.findFirst().orElseGet( () -> Cayenne
						.objectForPK( getObjectContext(), ProcedureLink.class, pkMap ) );

		getObjectContext().deleteObjects( link );
		// Removes by code, because ProcedureCode.equals compares codes.
		procedures.remove( code );
	}

	/**
	 * Runs a non-selecting SQL statement against the given table.
	 * 
	 * @param clazz
	 *            - the entity class whose table is addressed
	 * @param sql
	 *            - the SQL statement to run
	 * @param parameters
	 *            - Map<String, String> containing the SQL parameter values
	 */
	protected void updateReferencesIn( Class<? extends CayenneDataObject> clazz, String sql,
			Map<String, String> parameters ) {
		// Runs through the VisionsMap context, not this object's context.
		var renameQry = new SQLTemplate( (Class) clazz, sql );
		renameQry.setParameters( parameters );
		VisionsMap.getContext().performNonSelectingQuery( renameQry );
	}

}
