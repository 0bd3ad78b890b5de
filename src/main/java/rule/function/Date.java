/*
 * Cypher functions that return the month, year or day of month of a date-time. The Cypher variants
 * use field when given; otherwise they run the query through getValue, which reads a single-row,
 * single-column result. The Condition variants return the part only when condition is null or
 * true. When neither a value nor a usable query is available, the result is null.
 */
package rule.function;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Map;

import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.UserFunction;

public class Date {

  @Context
  public Transaction transaction;


  @UserFunction(value = "rule.function.monthCypher")
  @Description("returns the month of the date")
  public Number month(
      @Name(value = "field") ZonedDateTime field,
      @Name(value = "cypher") String cypher) {

    Number month = null;

    // A non-null field wins and the query is not run.
    if (field != null) {
      month = field.getMonthValue();
    } else if (cypher != null && !cypher.trim().isEmpty()) {
      month = getValue(cypher, Constants.MONTH);

    }
    return month;
  }

  @UserFunction(value = "rule.function.monthCondition")
  @Description("returns the month of the date")
  public Number month(
      @Name(value = "field") ZonedDateTime field,
      @Name(value = "condition") Boolean condition) {

    Number month = null;

    if (field != null && ((condition == null) || condition)) {
      month = field.getMonthValue();
    }
    return month;
  }

  @UserFunction(value = "rule.function.yearCypher")
  @Description("returns the year of the date")
  public Number year(
      @Name(value = "field") ZonedDateTime field,
      @Name(value = "cypher") String cypher) {

    Number year = null;

    if (field != null) {
      year = field.getYear();
    } else if (cypher != null && !cypher.trim().isEmpty()) {
      year = getValue(cypher, Constants.YEAR);

    }
    return year;
  }

  @UserFunction(value = "rule.function.yearCondition")
  @Description("returns the year of the date")
  public Number year(
      @Name(value = "field") ZonedDateTime field,
      @Name(value = "condition") Boolean condition) {

    Number year = null;

    if (field != null && ((condition == null) || condition)) {
      year = field.getYear();
    }
    return year;
  }

  @UserFunction(value = "rule.function.dateCypher")
  @Description("returns the date of the date")
  public Number date(
      @Name(value = "field") ZonedDateTime field,
      @Name(value = "cypher") String cypher) {

    Number dateVal = null;

    if (field != null) {
      dateVal = field.getDayOfMonth();
    } else if (cypher != null && !cypher.trim().isEmpty()) {
      dateVal = getValue(cypher, Constants.DATE);

    }
    return dateVal;
  }

  @UserFunction(value = "rule.function.dateCondition")
  @Description("returns the date of the date")
  public Number date(
      @Name(value = "field") ZonedDateTime field,
      @Name(value = "condition") Boolean condition) {

    Number dateVal = null;

    if (field != null && ((condition == null) || condition)) {
      dateVal = field.getDayOfMonth();
    }
    return dateVal;
  }

  /**
   * Runs the query with no parameters and extracts the part named by type, comparing
   * case-insensitively after trimming. Example: a query returning datetime('2023-01-02T00:00Z')
   * with Constants.MONTH yields 1. Rows with more than one column are ignored, and blank values
   * are skipped.
   */
  private Number getValue(String cypher, String type) {

    Number returnValue = null;

    int counter = 0;

    try {
      try (Result result = transaction.execute(cypher, Collections.emptyMap())) {

        while (result.hasNext()) {
          // A second row forces null even when the first row produced a value.
          if (++counter > 1) {
            returnValue = null;
            break;
          }
          Map<String, Object> row = result.next();
          if (row.keySet().size() == 1) {
            for (String key : row.keySet()) {
              if (row.get(key) != null) {
                if (!row.get(key).toString().trim().isEmpty()) {
                  try {
                    // Neo4j hands DateTime values over as ZonedDateTime. Any other type, such as a
                    // plain date, fails this cast and gives null.
                    ZonedDateTime date = (ZonedDateTime) row.get(key);

                    if (type.trim().equalsIgnoreCase(Constants.MONTH)) {
                      returnValue = date.getMonthValue();
                    }

                    if (type.trim().equalsIgnoreCase(Constants.YEAR)) {
                      returnValue = date.getYear();
                    }

                    if (type.trim().equalsIgnoreCase(Constants.DATE)) {
                      returnValue = date.getDayOfMonth();
                    }
                  } catch (Exception e) {
                    returnValue = null;
                  }

                }
              }
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return returnValue;
  }
}
