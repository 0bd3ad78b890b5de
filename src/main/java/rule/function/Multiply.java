/*
 * Neo4j user functions that multiply numbers taken from a list argument or from the columns of a
 * single-row Cypher query. extractValue performs each step in double arithmetic. A null value in
 * the input makes the whole product null, and a whole-number product is returned as Long.
 */
package rule.function;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.UserFunction;

public class Multiply {
	@Context
	public Transaction transaction;
	
	@UserFunction("rule.function.multiplyCypher")
	@Description("returns the multiply of values for multiple columns in a node")
	 public Number multiply(
			@Name("values") List<Number> values,
			@Name("cypher") String cypher) {
		
		// Starts at 1, the identity, so with no list and a blank query, or with a false condition,
		// the result is 1.
		Number multiplyValue=1;
		
		// A non-empty list takes priority, and the query is then not run at all.
		if(values!=null && values.size()>0) {
			
			for(Number value: values) {
				if(value!=null) {
					multiplyValue=extractValue(multiplyValue,value);
				}else {
					// A null element makes the whole product null and stops the loop.
					multiplyValue=null;
					break;
				}
			}
			
		}else if(cypher!=null && !cypher.trim().isEmpty()) {
			
			// The query gets no parameters, unlike the query-based functions in the other files
			// here.
			try (Result result = transaction.execute(cypher, Collections.emptyMap())) {
				
				int counter=0;
				
				boolean isZero=false;
				
				// only a single result row is accepted
				while(result.hasNext()) {
					
					counter=counter+1;
					
					// A second row discards the product so far and returns null.
					if(counter>1) {
						multiplyValue=null;
						break;
					}
					
					Map<String, Object> row = result.next();
					
					for(String key: row.keySet()) {
						// Every column of the row multiplies in; a null or blank column makes the
						// product null.
						if(row.get(key)==null || row.get(key).toString().trim().isEmpty()) {
							multiplyValue=null;
							break;
						}else if(Double.parseDouble(row.get(key).toString())==0) {
							// A zero column returns 0 at once and also stops reading rows, so a
							// second row no longer turns the result into null.
							multiplyValue=0;
							isZero=true;
							break;
						}else {
							multiplyValue=extractValue(multiplyValue,Double.parseDouble(row.get(key).toString()));
						}
					}
					if(isZero) {
						break;
					}
				}
				
			}
		}
		
		// 2 × 3.5 = 7.0 comes back as Long 7; 2 × 3.25 = 6.5 stays a Double.
		if(multiplyValue!=null && multiplyValue.longValue()==multiplyValue.doubleValue()) {
			return multiplyValue.longValue();
		}else {
			return multiplyValue;
		}
	}

	@UserFunction("rule.function.multiplyCondition")
	@Description("returns the multiply of values for multiple columns in a node")
	 public Number multiply(
			@Name("values") List<Number> values,
			@Name("condition") Boolean condition) {
		
		Number multiplyValue=1;
		
		// A null condition counts as true; a false one leaves the product at 1.
		if(values!=null && values.size()>0 && (condition==null||condition==true)) {
			
			for(Number value: values) {
				if(value!=null) {
					multiplyValue=extractValue(multiplyValue,value);
				}else {
					multiplyValue=null;
					break;
				}
			}
			
		}
		
		if(multiplyValue!=null && multiplyValue.longValue()==multiplyValue.doubleValue()) {
			return multiplyValue.longValue();
		}else {
			return multiplyValue;
		}
	}
	
	private Number extractValue(Number multiplyValue, Number fieldValue) {
		
		// Both factors are taken as doubles, so the product is a Double from the first step
		// onward.
		multiplyValue=multiplyValue.doubleValue()*fieldValue.doubleValue();
		
		return multiplyValue;
	}

}
