/*
 * Two Neo4j user functions average numbers and skip nulls. averageCypher adds every non-null
 * column of every row of an optional query, run in the caller's transaction, to the given values.
 * averageCondition averages only when the condition is null or true. Both return null when nothing
 * is counted, and a Long when the mean is whole.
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

/**
 * This class computes the average value of given set of data
 */

public class Average {

	@Context
	public Transaction transaction;

	/**
	 * Returns the average of the given values together with the values returned by the cypher
	 */
	@UserFunction("rule.function.averageCypher")
	@Description("returns the average of values for multiple columns in a node")
	public Number average(@Name("values") List<Number> values, @Name("cypher") String cypher,@Name("fieldsParam") Map<String, Object> fieldsParameter){
		
		Double sumValue = 0.0;
		Integer valueCount = 0;
		Number response = null;

		if(values != null && !values.isEmpty()) {
			sumValue = values.stream().filter(Objects::nonNull).mapToDouble(Number::doubleValue).sum();
			valueCount = (int) values.stream().filter(Objects::nonNull).count();
		}
		
		if(cypher != null && !cypher.trim().isEmpty()) {
			Map<String, Object> param = new HashMap<>();
			// A null parameter map falls back to an empty one; otherwise the caller's map is
			// passed as is.
			if(fieldsParameter != null)
				param = fieldsParameter;
			
			try ( Result result = transaction.execute( cypher, param )){
				while(result.hasNext()) {
					Map<String, Object> row = result.next();
					// Each column's string form must parse as a double. For example, values [2,4]
					// plus a row {a:6} give 12/3, returned as Long 4.
					sumValue = sumValue + row.values().stream().filter(Objects::nonNull).mapToDouble(i -> Double.parseDouble(i.toString())).sum();
					valueCount = valueCount + (int) row.values().stream().filter(Objects::nonNull).count();
				}
			}catch(Exception e) {
				e.printStackTrace();
				// A null sum makes the function return null even when the values list had entries.
				sumValue = null;
			}
		}
		
		if(sumValue != null && valueCount > 0)
			response = sumValue/valueCount.longValue();
		
		// 2.5 stays a Double, while 4.0 becomes Long 4.
		if(response != null && response.longValue() == response.doubleValue()) {
			return response.longValue();
		}else
			return response;
	}
	
	/**
	 * Returns the average of the given values when the condition is null or true
	 */
	@UserFunction("rule.function.averageCondition")
	@Description("returns the average of values for multiple columns in a node")
	public Number average(@Name("values") List<Number> values, @Name("condition") Boolean condition){
		
		Double sumValue = 0.0;
		Integer valueCount = 0;
		Number response = null;

		// A false condition returns null, not zero.
		if(values != null && !values.isEmpty() && (condition == null || condition)) {
			sumValue = values.stream().filter(Objects::nonNull).mapToDouble(Number::doubleValue).sum();
			valueCount = (int) values.stream().filter(Objects::nonNull).count();
			
			if(sumValue != null && valueCount > 0)
				response = sumValue/valueCount.longValue();
		}
		
		if(response != null && response.longValue() == response.doubleValue()) {
			return response.longValue();
		}else
			return response;
	}
}
