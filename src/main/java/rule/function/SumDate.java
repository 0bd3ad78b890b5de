/*
 * Neo4j user functions that add a summed number of days to a date-time and return it in UTC. The
 * Cypher variant runs a query first, and it adds the list only when that query returns exactly one
 * row with a date-time in its date1 column. Otherwise a non-null field is still returned in UTC
 * but shifted by zero days. The condition variant returns null unless field is set, values is
 * non-empty and the condition is true or null.
 */
package rule.function;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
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

public class SumDate {

    @Context
    public Transaction transaction;

    /**
     * fieldsParam supplies the query parameters, and an empty map is used when it is null. The
     * query's date1 value only decides whether values are added, while the returned date is always
     * derived from field.
     */
    @UserFunction(value = "rule.function.sumDateCypher")
    @Description("returns the sum of date values")
    public ZonedDateTime sumDate(@Name("field") ZonedDateTime field, @Name("values") List<Number> values,
            @Name("cypher") String cypher, @Name("fieldsParam") Map<String, Object> fieldsParameter) throws Exception {
        ZonedDateTime dateValue = null;
        ZonedDateTime date = null;
        Double sumNumberValue = 0.00;
        if (cypher != null && !cypher.trim().isEmpty()) {
            Map<String, Object> param = new HashMap<>();
            if (fieldsParameter != null) {
                param = fieldsParameter;
            }
            try (Result result = transaction.execute(cypher, param)) {
                int counter = 0;
                while (result.hasNext()) {
                    // On a second row date is reset, and because counter also exceeds 1 the values
                    // are not added.
                    if (++counter > 1) {
                        date = null;
                        break;
                    } else {
                        Map<String, Object> row = result.next();
                        if (row.get("date1") != null && !row.get("date1").toString().trim().isEmpty()
                                && (getValue("date1", row) != null)) {
                            date = getValue("date1", row);
                        }
                    }
                }
                if (counter == 1 && date != null) {

                    if (!(values == null || values.isEmpty())) {
                        // Each number is parsed from its string form, and null entries are
                        // skipped. For example, [1, 2.5] gives 3.5 days, which truncates to 3.
                        sumNumberValue = sumNumberValue
                                + (values.stream().filter(Objects::nonNull)
                                        .mapToDouble(i -> Double.parseDouble(i.toString())).sum());

                    }
                }
            }
        } else if (field != null && values != null) {
            sumNumberValue = values.stream().filter(Objects::nonNull)
                    .mapToDouble(i -> Double.parseDouble(i.toString())).sum() + sumNumberValue;
        }

        if (field != null) {
            // The same instant in UTC, so 10:00+02:00 becomes 08:00Z. longValue truncates toward
            // zero, so 2.9 adds 2 days.
            dateValue = field.withZoneSameInstant(ZoneOffset.UTC)
                    .plusDays(sumNumberValue.longValue());
        }
        return dateValue;
    }

    /**
     * Unlike the Cypher variant, this one reads each number's doubleValue directly.
     */
    @UserFunction(value = "rule.function.sumDateCondition")
    @Description("returns the sum of date values")
    public ZonedDateTime sumDate(@Name("field") ZonedDateTime field, @Name("values") List<Number> values,
            @Name("condition") Boolean condition) throws Exception {
        ZonedDateTime dateValue = null;
        Double value = 0.0;
        if (field != null && (values != null && !values.isEmpty()) && (condition == null || condition)) {
            value = values.stream().filter(Objects::nonNull).mapToDouble(Number::doubleValue).sum();
            if (value != null) {
                dateValue = field.withZoneSameInstant(ZoneOffset.UTC)
                        .plusDays(value.longValue());
            }
        }
        return dateValue;
    }

    /**
     * Returns null for a missing or blank entry. Any other value must already be a ZonedDateTime,
     * or the cast throws.
     */
    private ZonedDateTime getValue(String key, Map<String, Object> row) {
        ZonedDateTime returnValue = null;
        if (row.get(key) != null && !row.get(key).toString().trim().isEmpty()) {
            returnValue = (ZonedDateTime) row.get(key);

        }
        return returnValue;
    }

}
