/*
 * Neo4j user functions that upper-case a string, taken either from a given field or from the
 * single value of a one-row Cypher query, or from the field only when a condition allows it.
 * Conversion uses toUpperCase with the default locale.
 */
package rule.function;

import java.util.Collections;
import java.util.Map;

import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.UserFunction;

public class Upper {

    @Context
    public Transaction transaction;

    /**
     * In Cypher the query argument is named "condition". A non-null field wins, and the query runs
     * only when field is null and the query is non-blank. It must yield one row with exactly one
     * column.
     */
    @UserFunction(value = "rule.function.upperCypher")
    @Description("returns the string converted to upper case")
    public String upper(@Name("field") String field, @Name("condition") String cypher) {
        String response = null;
        if (field != null) {
            response = extractValue(field);
        } else if (cypher != null && !cypher.trim().isEmpty()) {
            try (Result result = transaction.execute(cypher, Collections.emptyMap())) {
                int counter = 0;
                while (result.hasNext()) {
                    // A second row clears the value and stops, so several rows give null.
                    if (++counter > 1) {
                        response = null;
                        break;
                    } else {
                        Map<String, Object> row = result.next();
                        if (row.keySet().size() == 1) {
                            for (String key : row.keySet()) {
                                // The value is not trimmed, so "  ab " becomes "  AB " and a
                                // whitespace-only value is still converted.
                                if (row.get(key) != null && !row.get(key).toString().isEmpty()) {
                                    response = extractValue(row.get(key).toString());
                                }
                            }
                        }
                    }
                }
            }
        }
        return response;
    }

    /**
     * A null condition counts as true, and only an explicit false returns null.
     */
    @UserFunction(value = "rule.function.upperCondition")
    @Description("returns the string converted to upper case")
    public String upper(@Name("field") String field, @Name("condition") Boolean condition) {
        String response = null;
        if (field != null && (condition == null || condition)) {
            response = extractValue(field);
        }
        return response;
    }

    private String extractValue(String text) {
        return text.toUpperCase();
    }
}
