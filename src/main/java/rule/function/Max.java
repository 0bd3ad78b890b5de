/*
 * Neo4j user functions that return the largest number, date or text, taking values from a list
 * argument, from the rows of a Cypher query run in the caller's transaction, or from both. The
 * number and date functions that take a query add every non-blank column of every row to the list.
 * They then hand the list to getMaxNumberValue or getMaxDateValue, which drop nulls and pick the
 * largest. getMax and getMaxDate instead read a single column named max from the first row.
 * Whole-number results are returned as Long rather than Double.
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

public class Max {
	
	/**
	 * Injected by Neo4j on each call; every query-based function runs its Cypher through it,
	 * inside the same transaction as the calling query.
	 */
	@Context
	public Transaction transaction;
	
	@UserFunction("rule.function.maxNumberCypher")
	@Description("returns the maximum value in a list")
	 public Number maxNumber(
			@Name("field") List<Number> fieldValues,
			@Name("cypher") String cypher,
			@Name("fieldsParam") Map<String, Object> fieldsParameter) {
		
		Number max=null;
		
		// A null list is replaced so query values can still be added; a list that is passed in is
		// appended to directly.
		if(fieldValues==null) {
			fieldValues=new ArrayList<>();
		}
		
		// A null or blank query skips the database, so only the list values are compared.
		if(cypher!=null && !cypher.trim().isEmpty()) {
			
			Map<String, Object> param=new HashMap<>();
			
			// The caller's parameter map is passed as is; null means the query runs with an empty
			// map.
			if(fieldsParameter!=null) {
				param=fieldsParameter;
			}
			
			try (Result result = transaction.execute(cypher, param)) {
			
				while(result.hasNext()) {
					
					Map<String, Object> row = result.next();
					
					// Every column of every row is taken, whatever its name. Each value is parsed
					// from its trimmed text, so a stored 7 and a stored "7" both become 7.0. Text
					// that is not a number makes Double.parseDouble throw, and the call fails.
					for(String key: row.keySet()) {
						if(row.get(key)!=null && !row.get(key).toString().trim().isEmpty()) {
							fieldValues.add(Double.parseDouble(row.get(key).toString().trim()));
						}
					}
					
				}
			}
		}
		
		// A list that is empty once nulls are dropped gives null.
		max=getMaxNumberValue(fieldValues);
		
		// A maximum of 12.0 comes back as Long 12, while 12.5 stays a Double.
		if(max!=null && max.longValue()==max.doubleValue()) {
			return max.longValue();
		}else {
			return max;
		}
	}
	
	@UserFunction("rule.function.maxNumberCondition")
	@Description("returns the maximum value in a list")
	 public Number maxNumberCondition(
			@Name("field") List<Number> fieldValues,
			@Name("condition") Boolean condition) {
		
		Number max=null;
		
		if(fieldValues!=null && fieldValues.size()>0 && (condition==null||condition==true)) {
			
			max=getMaxNumberValue(fieldValues);
			
		}
		
		if(max!=null && max.longValue()==max.doubleValue()) {
			return max.longValue();
		}else {
			return max;
		}
	}
	
	@UserFunction("rule.function.maxDateCypher")
	@Description("returns the maximum value in a list")
	 public ZonedDateTime maxDate(
			@Name("field") List<ZonedDateTime> fieldValues,
			@Name("cypher") String cypher,
			@Name("fieldsParam") Map<String, Object> fieldsParameter) {
		
		ZonedDateTime max=null;
		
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
					
					// Each non-blank column value is cast to ZonedDateTime, so the query must
					// return zoned datetimes; any other type throws ClassCastException.
					for(String key: row.keySet()) {
						if(row.get(key)!=null && !row.get(key).toString().trim().isEmpty()) {
							fieldValues.add((ZonedDateTime)row.get(key));
						}
					}
					
				}
			}
		}
		
		// Unlike maxDateCondition, this keeps the offset of whichever value won.
		max=getMaxDateValue(fieldValues);
		
		return max;
	}
	
	@UserFunction("rule.function.maxDateCondition")
	@Description("returns the maximum value in a list")
	 public ZonedDateTime maxDate(
			@Name("field") List<ZonedDateTime> fieldValues,
			@Name("condition") Boolean condition) {
		
		ZonedDateTime max=null;
		
		// A false condition, or a null or empty list, gives null; a null condition counts as true.
		if(fieldValues!=null && fieldValues.size()>0 && (condition==null||condition==true)) {
			
			max=getMaxDateValue(fieldValues);
			
			if(max!=null) {
				// The same instant in UTC, so 10:00+02:00 becomes 08:00Z.
				max=max.withZoneSameInstant(ZoneOffset.UTC);
			}
			
		}
		
		return max;
	}
	
	@UserFunction("rule.function.getMax")
	@Description("returns the maximum value in a list")
	 public Number maxCypher(
			@Name("cypher") String cypher,
			@Name("fieldsParam") Map<String, Object> fieldsParameter) {
		
		Number max=null;
		
		if(cypher!=null && !cypher.trim().isEmpty()) {
			
			Map<String, Object> param=new HashMap<>();
			
			if(fieldsParameter!=null) {
				param=fieldsParameter;
			}
			
			try (Result result = transaction.execute(cypher, param)) {
			
				// Only the first row is read, and only its column named max; further rows are
				// ignored, and a missing column gives null.
				if(result.hasNext()) {
					
					max = (Number) result.next().getOrDefault("max", null);
				}
			}
		}
		
		return max;
	}
	
	@UserFunction("rule.function.maxTextCypher")
	@Description(" returns the maximum of text fields")
	 public Object maxText(
			@Name("cypher") String cypher,
			@Name("fieldsParam") Map<String, Object> fieldsParameter) {
		
		Object max=null;
		
		if(cypher!=null && !cypher.trim().isEmpty()) {
			
			Map<String, Object> param=new HashMap<>();
			
			if(fieldsParameter!=null) {
				param=fieldsParameter;
			}
			
			try (Result result = transaction.execute(cypher, param)) {
			
				while(result.hasNext()) {
					
					Map<String, Object> row = result.next();
					
					for(String key: row.keySet()) {
						// Values are compared by their toString text, so numbers compare as text
						// and "9" ranks above "10".
						if(row.get(key)!=null && !row.get(key).toString().trim().isEmpty()) {
							// The text that sorts last of all non-blank values is returned.
							if(max==null || row.get(key).toString().compareTo(max.toString())>0) {
								// The winning value keeps its own type rather than being turned
								// into its text.
								max=row.get(key);
							}
						}
					}
				}
			}
		}
		
		return max;
	}
	
	@UserFunction("rule.function.getMaxDate")
	@Description("returns the maximum value in a list")
	 public ZonedDateTime maxDateCypher(
			@Name("cypher") String cypher,
			@Name("fieldsParam") Map<String, Object> fieldsParameter) {
		
		ZonedDateTime max=null;
		
		if(cypher!=null && !cypher.trim().isEmpty()) {
			
			Map<String, Object> param=new HashMap<>();
			
			if(fieldsParameter!=null) {
				param=fieldsParameter;
			}
			
			try (Result result = transaction.execute(cypher, param)) {
			
				if(result.hasNext()) {
					
					// The max column must hold a zoned datetime or be absent; any other type
					// throws ClassCastException.
					max = (ZonedDateTime) result.next().getOrDefault("max", null);
				}
			}
		}
		
		return max;
	}
	
	private Number getMaxNumberValue(List<Number> fieldValues) {
		// Nulls are removed from the list in place before the largest value is picked.
		fieldValues.removeAll(Collections.singleton(null));
		
		if(fieldValues.isEmpty()) {
			return null;
		}else {
			// All values are compared as doubles, so the result is always a Double: [3, 7L, 5.5]
			// gives 7.0.
			return fieldValues.stream().mapToDouble(v -> v.doubleValue()).max().orElseGet(null);
		}
		
	}
	
	private ZonedDateTime getMaxDateValue(List<ZonedDateTime> fieldValues) {
		fieldValues.removeAll(Collections.singleton(null));
		
		if(fieldValues.isEmpty()) {
			return null;
		}else {
			// Dates are ordered by instant first, so 10:00+02:00 (08:00Z) ranks below 09:00Z.
			return fieldValues.stream().max(ChronoZonedDateTime::compareTo).orElse(null);
			
		}
	}
}
