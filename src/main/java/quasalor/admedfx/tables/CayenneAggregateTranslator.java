/*
 * Rewrites the SQL built by Cayenne's SelectTranslator into an aggregate query, replacing the
 * selected columns with one call of the given function over the parameter, optionally DISTINCT.
 */
package quasalor.admedfx.tables;

import org.apache.cayenne.access.trans.SelectTranslator;

public class CayenneAggregateTranslator extends SelectTranslator {
    private final String function;
    private final String parameter;
    private final boolean distinct;

    public CayenneAggregateTranslator(String function, String parameter, boolean distinct) {
        this.function = function;
        this.parameter = parameter;
        this.distinct = distinct;
    }

    public String getFunction() {
        return function;
    }

    public String getParameter() {
        return parameter;
    }

    public boolean isDistinct() {
        return distinct;
    }

    @Override public String createSqlString() throws Exception {
        // Example: COUNT, "t0.ID", true yields "SELECT COUNT(DISTINCT t0.ID)" plus the parent SQL
        // from its first " FROM "; without one, substring throws.
        String sql = super.createSqlString();
        return new StringBuilder("SELECT ")
            .append(function).append("(").append(distinct ? "DISTINCT " : "").append(parameter).append(")")
            .append(sql.substring(sql.indexOf(" FROM "))).toString();
    }
}
