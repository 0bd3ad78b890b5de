/*
 * Mirror of the maximum functions, returning the smallest number, date or text from a list
 * argument, from a Cypher query run in the injected transaction, or from both. Query rows feed
 * every non-blank column into the list. getMinNumberValue or getMinDateValue then drop nulls and
 * pick the smallest. Text minimums are found while the rows are streamed, by comparing toString
 * values. Whole-number results come back as Long.
 */
package rule.function;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.chrono.ChronoZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.UserFunction;

public class Min {
	/**
	 * Set by Neo4j for each call; all query-based functions here execute through it.
	 */
	@Context
	public Transaction transaction;
	
	@UserFunction("rule.function.minNumberCypher")
	@Description("returns the maximum value in a list")
	 public Number minNumber(
			@Name("field") List<Number> fieldValues,
			@Name("cypher") String cypher,
			@Name("fieldsParam") Map<String, Object> fieldsParameter) {
		
		Number min=null;
		
		// Creates a list when none is given, so rows from the query have somewhere to go.
		if(fieldValues==null) {
			fieldValues=new ArrayList<>();
		}
		
		if(cypher!=null && !cypher.trim().isEmpty()) {
			
			Map<String, Object> param=new HashMap<>();
			
			if(fieldsParameter!=null) {
				param=fieldsParameter;
			}
			
			// With no parameters given, the query runs with an empty map.
			try (Result result = transaction.execute(cypher, param)) {
			
				while(result.hasNext()) {
					
					Map<String, Object> row = result.next();
					
					for(String key: row.keySet()) {
						if(row.get(key)!=null && !row.get(key).toString().trim().isEmpty()) {
							// Any column, whatever its name, is parsed from its trimmed text as a
							// double; non-numeric text throws NumberFormatException.
							fieldValues.add(Double.parseDouble(row.get(key).toString().trim()));
						}
					}
					
				}
			}
		}
		
		min=getMinNumberValue(fieldValues);
		
		// A minimum of -3.0 is returned as Long -3; -3.25 stays a Double.
		if(min!=null && min.longValue()==min.doubleValue()) {
			return min.longValue();
		}else {
			return min;
		}
	}
	
	@UserFunction("rule.function.minTextCypher")
	@Description(" returns the minimum of text fields")
	 public Object minText(
			@Name("cypher") String cypher,
			@Name("fieldsParam") Map<String, Object> fieldsParameter) {
		
		Object min=null;
		
		if(cypher!=null && !cypher.trim().isEmpty()) {
			
			Map<String, Object> param=new HashMap<>();
			
			if(fieldsParameter!=null) {
				param=fieldsParameter;
			}
			
			try (Result result = transaction.execute(cypher, param)) {
			
				while(result.hasNext()) {
					
					Map<String, Object> row = result.next();
					
					// Unlike the number functions, nothing is parsed, so values of any type take
					// part through their text.
					for(String key: row.keySet()) {
						if(row.get(key)!=null && !row.get(key).toString().trim().isEmpty()) {
							// The text that sorts first of all non-blank values is returned.
							if(min==null || row.get(key).toString().compareTo(min.toString())<0) {
								// The value keeps its original type; only the comparison uses its
								// text.
								min=row.get(key);
							}
						}
					}
				}
			}
		}
		
		return min;
	}
	
	@UserFunction("rule.function.minNumberCondition")
	@Description("returns the maximum value in a list")
	 public Number minNumber(
			@Name("field") List<Number> fieldValues,
			@Name("condition") Boolean condition) {
		
		Number min=null;
		
		// A null condition is treated as true; false or an empty list leaves the result null.
		if(fieldValues!=null && fieldValues.size()>0 && (condition==null||condition==true)) {
			
			min=getMinNumberValue(fieldValues);
			
		}
		
		if(min!=null && min.longValue()==min.doubleValue()) {
			return min.longValue();
		}else {
			return min;
		}
	}
	
	@UserFunction("rule.function.minDateCypher")
	@Description("returns the maximum value in a list")
	 public ZonedDateTime minDate(
			@Name("field") List<ZonedDateTime> fieldValues,
			@Name("cypher") String cypher,
			@Name("fieldsParam") Map<String, Object> fieldsParameter) {
		
		ZonedDateTime min=null;
		
		if(fieldValues==null) {
			fieldValues=new ArrayList<>();
		}
		
		if(cypher!=null && !cypher.trim().isEmpty()) {
			
			Map<String, Object> param=new HashMap<>();
			
			if(fieldsParameter!=null) {
				param=fieldsParameter;
			}
			
			try (Result result = transaction.execute(cypher, param)) {
			
				while(result.hasNext()) {
					
					Map<String, Object> row = result.next();
					
					for(String key: row.keySet()) {
						if(row.get(key)!=null && !row.get(key).toString().trim().isEmpty()) {
							// Values must be ZonedDateTime; another type throws
							// ClassCastException.
							fieldValues.add((ZonedDateTime)row.get(key));
						}
					}
					
				}
			}
		}
		
		// The winner keeps its own offset; only minDateCondition converts it to UTC.
		min=getMinDateValue(fieldValues);
		
		return min;
	}
	
	@UserFunction("rule.function.minDateCondition")
	@Description("returns the maximum value in a list")
	 public ZonedDateTime minDate(
			@Name("field") List<ZonedDateTime> fieldValues,
			@Name("condition") Boolean condition) {
		
		ZonedDateTime min=null;
		
		if(fieldValues!=null && fieldValues.size()>0 && (condition==null||condition==true)) {
			
			min=getMinDateValue(fieldValues);
			
			if(min!=null) {
				// The same instant in UTC, so 10:00+02:00 becomes 08:00Z.
				min=min.withZoneSameInstant(ZoneOffset.UTC);
			}
			
		}
		
		return min;
	}
	
	private Number getMinNumberValue(List<Number> fieldValues) {
		// Removes every null in place, so an all-null list becomes empty and yields null.
		fieldValues.removeAll(Collections.singleton(null));
		
		if(fieldValues.isEmpty()) {
			return null;
		}else {
			// Comparison is done on doubles, so [4L, 2.5, 9] gives 2.5, and a whole-number minimum
			// is a Double until the caller turns it into a Long.
			return fieldValues.stream().mapToDouble(v -> v.doubleValue()).min().orElseGet(null);
		}
		
	}
	
	private ZonedDateTime getMinDateValue(List<ZonedDateTime> fieldValues) {
		fieldValues.removeAll(Collections.singleton(null));
		
		if(fieldValues.isEmpty()) {
			return null;
		}else {
			// Orders by instant, then local time, so 09:00Z sorts before 10:00+00:30.
			return fieldValues.stream().min(ChronoZonedDateTime::compareTo).orElse(null);
		}
	}
}
