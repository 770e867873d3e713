/*
 * Form controls for an exam type, loaded as top-level controls (parentID 0) ordered by index, with
 * three levels of sub-controls and their properties prefetched. Each control also computes a
 * coordinated ID from its parent and position, or from its own id for tab pages. That ID is cached
 * and frozen once the control is modified or deleted. Lifecycle callbacks go to FDataSetter,
 * validation drops parent-related failures for top-level controls, and delete removes a control's
 * subtree.
 */
package quasalor.admedfx.tables;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import quasalor.admedfx.tables.auto._FormControl;

import org.apache.cayenne.Cayenne;
import org.apache.cayenne.PersistenceState;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.SelectQuery;
import org.apache.cayenne.query.SortOrder;
import org.apache.cayenne.validation.ValidationFailure;
import org.apache.cayenne.validation.ValidationResult;

public class FormControl extends _FormControl {

	/**
	 * Cache for getCoordindatedID. It is reused only while the control is MODIFIED or deleted.
	 */
	private transient String coordinatedID;

	/**
	 * Sub-controls are prefetched three levels deep, and properties for the control and its first
	 * two sub-levels.
	 */
	public static List<FormControl> getForm( String name ){
		
        SelectQuery formQry = new SelectQuery( FormControl.class );

        formQry.setQualifier(ExpressionFactory.matchExp("examType", name));
        formQry.andQualifier(ExpressionFactory.matchExp("parentID", 0));
        formQry.addOrdering("index", SortOrder.ASCENDING);
        formQry.addPrefetch("subControls");
        formQry.addPrefetch("subControls.subControls");
        formQry.addPrefetch("subControls.subControls.subControls");
        formQry.addPrefetch("subControls.subControls.properties");
        formQry.addPrefetch("subControls.properties");
        formQry.addPrefetch("properties");
        
        return VisionsMap.getContext().performQuery( formQry );
	}
	
	
	public long getID() {
		return Cayenne.longPKForObject(this);
	}

	
	/**
	 * A control with parentID 5, Left "120" and Top "40" gets "5@120:40"; a missing property
	 * counts as "0". A Tabpage with id 9 under parent 5 gets "5@9". While the control is MODIFIED
	 * or deleted, a cached key is returned, so the key from before a move or deletion stays.
	 * Otherwise it is recomputed on each call.
	 */
	public String getCoordindatedID() {
		
		int state = getPersistenceState();
		if( coordinatedID != null && ((state == PersistenceState.MODIFIED) || isDeleted()) )
			return coordinatedID;
		
		if( getControlType().equals("Tabpage") )
			coordinatedID = getParentID()+"@"+getID();
		else {

			String ZERO = "0";
			String x = ZERO, y = ZERO; 
			FormProperty prop = getProperties().get( "Left" );
			if( prop != null ) x = prop.getValue();

			prop = getProperties().get( "Top" );
			if( prop != null ) y = prop.getValue();
			
			coordinatedID = getParentID()+"@"+x+":"+y;
		}
		
		return coordinatedID;
	}
	
	

	@Override  //sub controls sorted by index
    public List< FormControl > getSubControls() { 

    	// Sorts the list returned by the superclass in place, by ascending index, before handing
    	// it out.
    	List< FormControl > subList = super.getSubControls();
		Collections.sort(subList, (a,b) -> a.getIndex() - b.getIndex() );
    	return subList;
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

	
	/**
	 * Collects the superclass failures apart from the result. A control with parentID above 0
	 * keeps every failure. For a top-level control, failures whose description contains "parent"
	 * are dropped.
	 */
	@Override
    protected void validateForSave(ValidationResult result) {
    	
		ValidationResult proxy = new ValidationResult();
		super.validateForSave(proxy);
		
		Iterator< ValidationFailure > it = proxy.getFailures().iterator();
        ValidationFailure fail;
		
        while( it.hasNext() ) {
        	
        	fail = it.next();
        	
        	if( getParentID() > 0 || !fail.getDescription().contains("parent") )
        		result.addFailure(fail);
        }
	}
	
	
	/**
	 * Creates the control in the activity type's object context, so both are saved through the
	 * same context.
	 */
	public static FormControl createWith( ActivityType act ) {

		return act.getObjectContext().newObject( FormControl.class );
	}
	
	
	/**
	 * A NEW control deletes all its sub-controls; a stored one deletes only those whose parentID
	 * equals its id. The id is read before deletion. The call after deleteObjects fills the cache
	 * if it is empty, and deletion freezes it.
	 */
	public void delete() {
		
		boolean isNew = getPersistenceState() == PersistenceState.NEW;
		long thisID = isNew ? 0 : getID();
		for( FormControl fc : getSubControls() )
			if( isNew || fc.getParentID() == thisID ) fc.delete();
		
		getObjectContext().deleteObjects( this );
		getCoordindatedID();
	}
	
	/**
	 * TRANSIENT counts as deleted because deleting a NEW object in Cayenne leaves it transient.
	 */
	public boolean isDeleted() {
		
		return getPersistenceState() == PersistenceState.DELETED || getPersistenceState() == PersistenceState.TRANSIENT;
	}
	
}
