package quasalor.admedfx.tables;

import java.util.List;

import javafx.beans.property.StringProperty;

public interface ProcedureActivityInterface extends ProcedureInterface {

	StringProperty nameProperty();

	void setName( String name );

	String getName();

	List<ProcedureCode> getProcedures();

	void addToProcedures( ProcedureCode code );

	void removeFromProcedures( ProcedureCode code );

	/**
	 * Joined with the name, this forms the activity reference stored on procedure links.
	 */
	String getPrefix();

	/**
	 * Persists any changes or additions
	 * 
	 * @return the outcome of the save
	 */
	SaveResult save();

}
