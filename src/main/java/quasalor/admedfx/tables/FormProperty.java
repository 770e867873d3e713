/*
 * Form property entity, created in an activity type's object context, with lifecycle callbacks
 * handed to FDataSetter and deletion done through its own context.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._FormProperty;

public class FormProperty extends _FormProperty {
    
	public static FormProperty createWith( ActivityType act ) {

		return act.getObjectContext().newObject( FormProperty.class );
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


	public void delete() {
		
		getObjectContext().deleteObjects(this);
	}

}
