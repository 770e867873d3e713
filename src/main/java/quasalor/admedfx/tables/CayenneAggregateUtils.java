package quasalor.admedfx.tables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.cayenne.CayenneRuntimeException;
import org.apache.cayenne.access.DataContext;
import org.apache.cayenne.access.DataNode;
import org.apache.cayenne.map.EntityResolver;
import org.apache.cayenne.query.SelectQuery;

/**
 * Aggregates over the rows a SelectQuery selects, run in the database through
 * CayenneAggregateTranslator instead of fetching the objects.
 */
public class CayenneAggregateUtils {

    /**  Disabled constructor for a static utility class. */
    private CayenneAggregateUtils() {}

    /**
     * Returns SELECT COUNT(*) for the query's root and qualifier. Orderings, limits
     * and prefetches of the query are not used.
     */
    public static long count(DataContext context, SelectQuery query) {
        // Only the root and qualifier are copied, so no ORDER BY column ends up beside the
        // aggregate.
        SelectQuery aggregateQuery = new SelectQuery();
        aggregateQuery.setRoot(query.getRoot());
        aggregateQuery.setQualifier(query.getQualifier());
        EntityResolver resolver = context.getEntityResolver();
        DataNode node = context.getParentDataDomain()
                .lookupDataNode(aggregateQuery.getMetaData(resolver).getDataMap());

        CayenneAggregateTranslator translator = new CayenneAggregateTranslator("COUNT", "*", false);
        try (Connection connection = node.getDataSource().getConnection()) {
            translator.setQuery(aggregateQuery);
            translator.setAdapter(node.getAdapter());
            translator.setEntityResolver(node.getEntityResolver());
            translator.setJdbcEventLogger(node.getJdbcEventLogger());
            translator.setConnection(connection);
            try (PreparedStatement statement = translator.createStatement();
                    ResultSet result = statement.executeQuery()) {
                result.next();
                return result.getLong(1);
            }
        } catch (Exception ex) {
            throw new CayenneRuntimeException("Count query failed", ex);
        }
    }
}
