/*
 * Displays a medical scheme with its plan, e.g. "Alpha" and "Plus" give "Alpha Plus", while names
 * equal ignoring case appear once.
 */
package quasalor.admedfx.tables;

import quasalor.admedfx.tables.auto._PatientScheme;

public class PatientScheme extends _PatientScheme implements CayenneInterface {

    public String getSchemeAndPlanName() {
        String scheme = getSchemeName();
        String plan = getPlanName();

        if (scheme.equalsIgnoreCase(plan))
            return scheme;

        return new StringBuilder(scheme).append(" ").append(plan).toString();
    }

    @Override
    public String toString() {
        return getSchemeAndPlanName();
    }
}
