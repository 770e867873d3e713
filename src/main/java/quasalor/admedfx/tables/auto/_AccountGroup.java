/*
 * Cayenne-backed base for an account group entity whose one persisted attribute, name, also fills
 * the name accessors declared by ProcedureAbstract.
 */
package quasalor.admedfx.tables.auto;

import quasalor.admedfx.tables.ProcedureAbstract;

public abstract class _AccountGroup extends ProcedureAbstract {

    public static final String NAME_PROPERTY = "name";
    public static final String NAME_PK_COLUMN = "NAME";

    @Override
    public void setName(String name) {
        writeProperty("name", name);
    }
    @Override
    public String getName() {
        return (String)readProperty("name");
    }


}
