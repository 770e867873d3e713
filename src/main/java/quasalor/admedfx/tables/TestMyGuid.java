/*
 * Entity whose getItems runs an unqualified query through the shared context and returns every
 * stored row.
 */
package quasalor.admedfx.tables;

import java.util.List;

import quasalor.admedfx.tables.auto._TestMyGuid;

import org.apache.cayenne.query.SelectQuery;

public class TestMyGuid extends _TestMyGuid {

	public static List<TestMyGuid> getItems() {
		SelectQuery sq = new SelectQuery(TestMyGuid.class);
		return VisionsMap.getContext().performQuery(sq);
	 }
	 
}
