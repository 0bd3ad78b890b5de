/*
 * Neo4j user functions that round a number with MathX.round, roundDown or roundUp, passing roundBy
 * truncated to an int. Each mode has two forms: one takes the number directly and can be gated by
 * a condition, the other reads it from a Cypher query run in the injected transaction with
 * optional parameters. A null roundBy always gives null. Results that are whole numbers are
 * returned as Long.
 */
package rule.function;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.UserFunction;

import rule.excel.helpers.MathX;

public class Round {
	
	/**
	 * Supplied by Neo4j per call; the three query-based functions run through it.
	 */
	@Context
	public Transaction transaction;
	
	@UserFunction("rule.function.roundCypher")
	@Description("returns the rounded value")
	 public Number round(
			@Name("Round By") Number roundBy,
			@Name("cypher") String cypher,
			@Name("fieldsParam") Map<String, Object> fieldsParameter) {
		
		Number response=null;
		Number field=null;
		
		// A null roundBy or a blank query gives null without touching the database.
		if(cypher!=null && !cypher.trim().isEmpty() && roundBy!=null) {
			
			Map<String, Object> param=new HashMap<>();
			
			if(fieldsParameter!=null) {
				param=fieldsParameter;
			}
			
			try (Result result = transaction.execute(cypher, param)) {
				
				// Every row is read, so the value from the last row that has a non-blank column is
				// the one returned.
				while(result!=null && result.hasNext()) {
					
					Map<String, Object> row = result.next();
					
					// In each row, only the first non-blank column in the map's iteration order is
					// rounded; the rest of the row is skipped.
					for(Entry<String, Object> set:row.entrySet()) {
						
						if(set.getValue()!=null && !set.getValue().toString().trim().isEmpty()) {
							// Parsed from trimmed text as a double; non-numeric text throws
							// NumberFormatException.
							field=Double.parseDouble(set.getValue().toString().trim());
							response=MathX.round(field.doubleValue(),roundBy.intValue());
							break;
						}
						
					}
					
				}
			}
		}
		
		// A rounded 3.0 comes back as Long 3; 3.14 stays a Double.
		if(response!=null && response.longValue()==response.doubleValue()) {
			return response.longValue();
		}else {
			return response;
		}
		
	}
	
	@UserFunction("rule.function.roundCondition")
	@Description("returns the rounded value")
	 public Number round(
			@Name("Round By") Number roundBy,
			@Name("field") Number field,
			@Name("condition") Boolean condition) {
		
		Number response=null;
		
		// Needs both the number and roundBy; a null condition counts as true, and false gives
		// null.
		if(field!=null && roundBy!=null && (condition==null||condition==true)) {
			
			response=MathX.round(field.doubleValue(),roundBy.intValue());
			
		}
		
		if(response!=null && response.longValue()==response.doubleValue()) {
			return response.longValue();
		}else {
			return response;
		}
		
	}
	
	@UserFunction("rule.function.roundDownCypher")
	@Description("returns the rounded value")
	 public Number roundDown(
			@Name("Round By") Number roundBy,
			@Name("cypher") String cypher,
			@Name("fieldsParam") Map<String, Object> fieldsParameter) {
		
		Number response=null;
		Number field=null;
		
		if(cypher!=null && !cypher.trim().isEmpty() && roundBy!=null) {
			
			Map<String, Object> param=new HashMap<>();
			
			if(fieldsParameter!=null) {
				param=fieldsParameter;
			}
			
			try (Result result = transaction.execute(cypher, param)) {
				
				// As in round, later rows overwrite earlier ones, and only the first non-blank
				// column of a row is used.
				while(result!=null && result.hasNext()) {
					
					Map<String, Object> row = result.next();
					
					for(Entry<String, Object> set:row.entrySet()) {
						
						if(set.getValue()!=null && !set.getValue().toString().trim().isEmpty()) {
							field=Double.parseDouble(set.getValue().toString().trim());
							// roundBy is truncated by intValue, so 1.9 is passed as 1.
							response=MathX.roundDown(field.doubleValue(),roundBy.intValue());
							break;
						}
						
					}
					
				}
			}
		}
		
		if(response!=null && response.longValue()==response.doubleValue()) {
			return response.longValue();
		}else {
			return response;
		}
		
	}
	
	@UserFunction("rule.function.roundDownCondition")
	@Description("returns the rounded value")
	 public Number roundDown(
			@Name("Round By") Number roundBy,
			@Name("field") Number field,
			@Name("condition") Boolean condition) {
		
		Number response=null;
		
		// Any missing input or a false condition leaves the result null.
		if(field!=null && roundBy!=null && (condition==null||condition==true)) {
			
			response=MathX.roundDown(field.doubleValue(),roundBy.intValue());
			
		}
		
		if(response!=null && response.longValue()==response.doubleValue()) {
			return response.longValue();
		}else {
			return response;
		}
		
	}
	
	@UserFunction("rule.function.roundUpCypher")
	@Description("returns the rounded value")
	 public Number roundUp(
			@Name("Round By") Number roundBy,
			@Name("cypher") String cypher,
			@Name("fieldsParam") Map<String, Object> fieldsParameter) {
		
		Number response=null;
		Number field=null;
		
		if(cypher!=null && !cypher.trim().isEmpty() && roundBy!=null) {
			
			Map<String, Object> param=new HashMap<>();
			
			if(fieldsParameter!=null) {
				param=fieldsParameter;
			}
			
			try (Result result = transaction.execute(cypher, param)) {
				
				// The last row that has a non-blank column sets the result.
				while(result!=null && result.hasNext()) {
					
					Map<String, Object> row = result.next();
					
					for(Entry<String, Object> set:row.entrySet()) {
						
						if(set.getValue()!=null && !set.getValue().toString().trim().isEmpty()) {
							field=Double.parseDouble(set.getValue().toString().trim());
							// Same parsing and truncation of roundBy as the other query forms,
							// with MathX.roundUp doing the rounding.
							response=MathX.roundUp(field.doubleValue(),roundBy.intValue());
							break;
						}
						
					}
					
				}
			}
		}
		
		if(response!=null && response.longValue()==response.doubleValue()) {
			return response.longValue();
		}else {
			return response;
		}
		
	}
	
	@UserFunction("rule.function.roundUpCondition")
	@Description("returns the rounded value")
	 public Number roundUp(
			@Name("Round By") Number roundBy,
			@Name("field") Number field,
			@Name("condition") Boolean condition) {
		
		Number response=null;
		
		// A null condition counts as true; only an explicit false skips rounding.
		if(field!=null && roundBy!=null && (condition==null||condition==true)) {
			
			response=MathX.roundUp(field.doubleValue(),roundBy.intValue());
			
		}
		
		// Whole results are narrowed to Long, in line with the other functions here.
		if(response!=null && response.longValue()==response.doubleValue()) {
			return response.longValue();
		}else {
			return response;
		}
		
	}

}
