/*
 * Read-only view of a person's firstname, surname and id strings, each fetched by name through
 * Cayenne's readProperty. The key column is named PERS_ID.
 */
package quasalor.admedfx.tables.auto;

import org.apache.cayenne.CayenneDataObject;

public abstract class _MessageUser extends CayenneDataObject  {

	public static final String FIRSTNAME_PROPERTY = "firstname";
	public static final String ID_PROPERTY = "id";
	public static final String SURNAME_PROPERTY = "surname";

	public static final String PERS_ID_PK_COLUMN = "PERS_ID";

	public String getFirstname() {
		return (String)readProperty(FIRSTNAME_PROPERTY);
	}

	public String getId() {
		return (String)readProperty(ID_PROPERTY);
	}

	public String getSurname() {
		return (String)readProperty(SURNAME_PROPERTY);
	}

}
