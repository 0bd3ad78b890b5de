/*
 * Neo4j user functions that return a 1-based substring, taken either from a given string or from
 * the single value of a one-row Cypher query, or from the string only when a condition allows it.
 * Both variants cut with extractValue, so a null start or count, or a start past the end, gives
 * null.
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

public class SubString {

    @Context
    public Transaction transaction;

    /**
     * A non-null field always wins, and the query runs only when field is null and cypher is
     * non-blank. The query must return exactly one row with exactly one column. A blank or null
     * value leaves the result null.
     */
    @UserFunction(value = "rule.function.subStringCypher")
    @Description("returns the subString of the String")
    public String subString(@Name("From Character to Extract") Number from,
            @Name("No. of Characters to extract") Number charsToExtract, @Name("field") String field,
            @Name("cypher") String cypher) {
        String response = null;
        if (field != null) {
            response = extractValue(field, from, charsToExtract);
        } else if (cypher != null && !cypher.trim().isEmpty()) {
            try (Result result = transaction.execute(cypher, Collections.emptyMap())) {
                int counter = 0;
                while (result.hasNext()) {
                    // A second row discards any value already taken, so a query returning several
                    // rows gives null.
                    if (++counter > 1) {
                        response = null;
                        break;
                    } else {
                        Map<String, Object> row = result.next();
                        if (row.keySet().size() == 1) {
                            for (String key : row.keySet()) {
                                if (row.get(key) != null && !row.get(key).toString().trim().isEmpty()) {
                                    // The value is trimmed before cutting, so " ABCDEF " from 2
                                    // for 3 yields "BCD".
                                    response = extractValue(row.get(key).toString().trim(), from, charsToExtract);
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
    @UserFunction(value = "rule.function.subStringCondition")
    @Description("returns the subString of the String")
    public String subString(@Name("From Character to Extract") Number from,
            @Name("No. of Characters to extract") Number charsToExtract, @Name("field") String field,
            @Name("condition") Boolean condition) {
        String response = null;
        if (field != null && (condition == null || condition)) {
            response = extractValue(field, from, charsToExtract);
        }
        return response;
    }

    /**
     * from is 1-based. With "ABCDEF", from 2 and 3 characters give "BCD", and from 5 and 10
     * characters give "EF". A null from or count, or a from past the end, returns null, and a
     * from below 1 makes substring throw.
     */
    private String extractValue(String text, Number from, Number charsToExtract) {
        String response = null;
        if (from != null && charsToExtract != null && from.intValue() <= text.length()) {
            int startIndex = from.intValue() - 1;
            int endIndex;
            if ((from.intValue() + charsToExtract.intValue()) > text.length()) {
                endIndex = text.length();
            } else {
                endIndex = startIndex + charsToExtract.intValue();
            }
            response = text.substring(startIndex, endIndex);
        }
        return response;
    }
}
