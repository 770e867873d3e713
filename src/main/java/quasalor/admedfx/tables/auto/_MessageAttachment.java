/*
 * Gives read-only access to an attachment row's typeName and typePK strings through Cayenne's
 * readProperty. There are no setters, and the key column is MES_L_ID.
 */
package quasalor.admedfx.tables.auto;

import org.apache.cayenne.CayenneDataObject;

public abstract class _MessageAttachment extends CayenneDataObject  {

	public static final String TYPE_NAME_PROPERTY = "typeName";
	public static final String TYPE_PK_PROPERTY = "typePK";

	public static final String MES_L_ID_PK_COLUMN = "MES_L_ID";

	public String getTypeName() {
		return (String)readProperty(TYPE_NAME_PROPERTY);
	}

	public String getTypePK() {
		return (String)readProperty(TYPE_PK_PROPERTY);
	}

}
