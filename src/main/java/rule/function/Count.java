/*
 * Two Cypher counting functions. countCypher runs a caller-supplied query and returns the "count"
 * column of its first row, while countCondition returns the size of a list. In both, a null
 * condition counts as true and false yields null.
 */
package rule.function;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.UserFunction;

public class Count {

  @Context
  public Transaction transaction;


  @UserFunction(value = "rule.function.countCypher")
  @Description("returns the count of values/rows")
  public Number count(@Name(value = "cypher") String cypher,
      @Name(value = "condition") Boolean condition,
      @Name(value = "fieldsParam") Map<String, Object> fieldsParameter) {

    Number count = null;

    // A null or blank query or a false condition returns null without touching the database.
    if (cypher != null && !cypher.trim().isEmpty() && ((condition == null) || condition)) {

      Map<String, Object> param = new HashMap<>();
      // When field1 is a list, the query is prefixed with UNWIND so it runs over each element
      // under the name fld, with every "$field1" replaced by fld.
      if(null != fieldsParameter && fieldsParameter.size() > 0 && fieldsParameter.getOrDefault("field1","") instanceof List){

         cypher ="unwind $field1 as fld " + cypher.replace("$field1","fld");
      }
      if (null != fieldsParameter) {
        param = fieldsParameter;
      }
      try (Result result = transaction.execute(cypher, param)) {
        if (result.hasNext()) {
          // The query must alias its result as count. A missing column gives null, and a
          // non-number fails the cast, which is printed and leaves null.
          count = (Number) result.next().get("count");
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return count;
  }

  @UserFunction(value = "rule.function.countCondition")
  @Description("returns the count of values/rows")

  public Number count(
      @Name(value = "field") List<Object> values,
      @Name(value = "condition") Boolean condition) {

    Number count = null;

    // An empty or null list returns null rather than 0.
    if (values != null && values.size() > 0 && ((condition == null) || condition)) {
      count = values.size();
    }
    return count;
  }
}
