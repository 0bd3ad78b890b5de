/*
 * Neo4j user functions that sum numbers and return the total as a Long when it is whole and as a
 * Double otherwise. The Cypher variant adds every non-null column of every row a query returns to
 * the list's sum. The condition variant sums the list only when the condition is true or null.
 */
package rule.function;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.UserFunction;

public class SumNumber {

    @Context
    public Transaction transaction;

    /**
     * With no values and no query this returns 0 rather than null, because the sum starts at 0.0.
     */
    @UserFunction(value = "rule.function.sumNumberCypher")
    @Description("returns the sum of values for multiple columns in a node")
    public Number sumNumber(@Name("values") List<Number> values, @Name("cypher") String cypher,
            @Name("fieldsParam") Map<String, Object> fieldsParameter) {
        Double sumValue = 0.0;
        Number response = null;
        if (!(values == null || values.isEmpty())) {
            sumValue = values.stream().filter(Objects::nonNull).mapToDouble(Number::doubleValue).sum();
        }
        if (cypher != null && !cypher.trim().isEmpty()) {
            Map<String, Object> param = new HashMap<>();
            if (fieldsParameter != null) {
                param = fieldsParameter;
            }
            try (Result result = transaction.execute(cypher, param)) {
                while (result.hasNext()) {
                    Map<String, Object> row = result.next();
                    // Every non-null column in the row is parsed from its string form and added.
                    // For example, values [1, 2.5] plus rows {a: 3, b: null} and {a: 0.5} give
                    // 7.0, so a non-numeric column makes parseDouble throw.
                    sumValue = sumValue + row.values().stream().filter(Objects::nonNull)
                            .mapToDouble(i -> Double.parseDouble(i.toString())).sum();
                }
            }
        }
        if (sumValue != null) {
            response = sumValue;
        }

        // A whole total such as 7.0 is returned as the Long 7, while 7.5 stays a Double.
        if (response != null && response.longValue() == response.doubleValue()) {
            return response.longValue();
        }
        return response;
    }

    @UserFunction(value = "rule.function.sumNumberCondition")
    @Description("returns the sum of values for multiple columns in a node")
    public Number sumNumber(@Name("values") List<Number> values, @Name("condition") Boolean condition) {
        Double sumValue = null;
        Number response = null;
        if ((values != null && !values.isEmpty()) && (condition == null || condition)) {
            sumValue = sumValues(values);
        }
        if (sumValue != null) {
            response = sumValue;
        }
        if (response != null && response.longValue() == response.doubleValue()) {
            return response.longValue();
        }
        return response;
    }

    private Double sumValues(List<Number> values) {
        return values.stream().filter(Objects::nonNull).mapToDouble(Number::doubleValue).sum();
    }
}
