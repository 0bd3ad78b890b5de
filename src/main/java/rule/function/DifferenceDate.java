/*
 * Cypher functions that either measure the days between two date-times or subtract a number of
 * days from one. extractValue does the arithmetic. The Cypher variant can take its inputs from a
 * single-row query result, while the Condition variant only checks that condition is null or true.
 */
package rule.function;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.UserFunction;

public class DifferenceDate {

    @Context
    public Transaction transaction;


    @UserFunction(value = "rule.function.differenceDateCypher")
    @Description("returns the difference of date values")
    public Object differenceDateCypher(
            @Name(value = "field1") ZonedDateTime field1,
            @Name(value = "field2") ZonedDateTime field2,
            @Name(value = "values") List<Number> values,
            @Name(value = "cypher") String cypher) throws Exception {

        Object response = null;
        // Without a query, the arguments go straight to extractValue.
        if (Objects.nonNull(cypher) && !cypher.trim().isEmpty()) {
            try (Result result = transaction.execute(cypher, Collections.emptyMap())) {

                int counter = 0;

                Map<String, Object> row = null;
                while (result.hasNext()) {
                    // More than one row yields null.
                    if (++counter > 1) {
                        response = null;
                        break;
                    }
                    row = result.next();
                }
                if (counter == 1 && row != null) {
                    // The first column must be a date-time, or the cast fails and null is
                    // returned. With three or more columns, the rest fill values only when the
                    // values argument is null, and a field2 argument still takes precedence. With
                    // two columns, the second becomes field2 if it is a date-time, and otherwise a
                    // single number of days.
                    String[] keys = row.keySet().toArray(new String[row.keySet().size()]);
                    field1 = (ZonedDateTime) row.get(keys[0]);

                    if (row.keySet().size() > 2) {
                        if (Objects.isNull(values)) {
                            values = new LinkedList<>();
                            for (int keyIndex = 1; keyIndex < keys.length; keyIndex++) {
                                // A non-numeric column throws here, and the function returns null.
                                values.add(Double.parseDouble(row.get(keys[keyIndex]).toString().trim()));
                            }
                        }
                    } else if (row.keySet().size() == 2) {
                        if (row.get(keys[1]) instanceof ZonedDateTime) {
                            field2 = (ZonedDateTime) row.get(keys[1]);
                        } else {
                            if (Objects.isNull(values)) {
                                values = new LinkedList<>();
                                values.add(Double.parseDouble(row.get(keys[1]).toString().trim()));
                            }
                        }
                    }
                    response = extractValue(field1, field2, values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            response = extractValue(field1, field2, values);
        }
        return response;
    }

    @UserFunction(value = "rule.function.differenceDateCondition")
    @Description("returns the difference of date values")
    public Object differenceDateCondition(
            @Name(value = "field1") ZonedDateTime field1,
            @Name(value = "field2") ZonedDateTime field2,
            @Name(value = "values") List<Number> values,
            @Name(value = "condition") Boolean condition) throws Exception {

        Object response = null;

        if ((Objects.isNull(condition) || condition)) {
            response = extractValue(field1, field2, values);
        }
        return response;
    }

    private Object extractValue(ZonedDateTime field1, ZonedDateTime field2, List<Number> values) throws Exception {
        // 86,400 seconds × 10^9 nanoseconds.
        float nanosPerDay = 8.64E13f;
        if (Objects.nonNull(field1)) {
            if (Objects.nonNull(field2)) {
                // Gives field1 minus field2 in days as a float. Example: field1 2023-01-03T12:00Z
                // and field2 2023-01-01T00:00Z give 2.5, and an earlier field1 gives a negative
                // value.
                return (float) Duration.between(field2, field1).toNanos() / nanosPerDay;
            } else if (Objects.nonNull(values) && !values.isEmpty()) {
                // Null entries are skipped, and the sum is truncated toward zero. Example: [1.5,
                // 2] sums to 3.5, so three days are subtracted. A negative sum moves the date
                // forward.
                long diffNum = (long) values
                        .stream()
                        .filter(Objects::nonNull)
                        .mapToDouble(Number::doubleValue)
                        .sum();
                return field1.minusDays(diffNum);
            }
        }

        // Reached when field1 is null, or when there is neither a field2 nor a non-empty values
        // list.
        return null;
    }
}
