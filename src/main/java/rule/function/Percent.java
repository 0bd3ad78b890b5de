/*
 * Neo4j user functions that compute (field1 − field2) / field2 × 100 from two number arguments or
 * from a one-row Cypher query. The query is read by column names field1 and field2, through
 * getValue. extractValue does the arithmetic and returns null when field2 is zero or missing.
 * Whole-number results are returned as Long.
 */
package rule.function;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.UserFunction;

public class Percent {
	
	/**
	 * Used only by extractValue when its arithmetic throws.
	 */
	private static final Logger LOGGER = Logger.getLogger(Percent.class.getName());
	
	@Context
	public Transaction transaction;
	
	@UserFunction("rule.function.percentCypher")
	@Description("returns the percent of two field values")
	 public Number percent(
			@Name("field1") Number field1,
			@Name("field2") Number field2,
			@Name("cypher") String cypher) {
		
		Number response=null;
		
		// Both arguments present means the query is ignored; if either is missing, the query is
		// tried.
		if(field1!=null && field2!=null) {
			
			response=extractValue(field1,field2);
			
		}else if(cypher!=null && !cypher.trim().isEmpty()) {
			// Runs with an empty parameter map, so the query cannot refer to parameters.
			try (Result result = transaction.execute(cypher, Collections.emptyMap())) {
				
				int counter=0;
				
				while(result.hasNext()) {
					
					counter=counter+1;
					
					// With a second row the counter passes one, so the check after the loop leaves
					// the result null.
					if(counter>1) {
						response=null;
						break;
					}
					
					Map<String, Object> row = result.next();
					
					// Only columns named field1 and field2 are read. A missing or blank column
					// keeps the argument as passed, so the caller can give one value and the query
					// the other.
					if(row.get("field1")!=null && !row.get("field1").toString().trim().isEmpty()) {
						field1=getValue("field1",row);
					}
					
					if(row.get("field2")!=null && !row.get("field2").toString().trim().isEmpty()) {
						field2=getValue("field2",row);
					}
					
				}
				
				// Field1 120 and field2 100 give 20; field1 50 gives -50.
				if(counter==1 && field1!=null && field2!=null) {
					response=extractValue(field1,field2);
				}
				
			}
		}
		
		// 20.0 comes back as Long 20, while 12.5 stays a Double.
		if(response!=null && response.longValue()==response.doubleValue()) {
			return response.longValue();
		}else {
			return response;
		}
	}
	
	@UserFunction("rule.function.percentCondition")
	@Description("returns the percent of two field values")
	 public Number percent(
			@Name("field1") Number field1,
			@Name("field2") Number field2,
			@Name("condition") Boolean condition) {
		
		Number response=null;
		
		// A null condition counts as true; a false condition gives null.
		if(field1!=null && field2!=null && (condition==null||condition==true)) {
			
			response=extractValue(field1,field2);
			
		}
		
		if(response!=null && response.longValue()==response.doubleValue()) {
			return response.longValue();
		}else {
			return response;
		}
	}
	
	private Number getValue(String key, Map<String, Object> row) {
		
		Number returnValue=null;
		
		if(row.get(key)!=null && !row.get(key).toString().trim().isEmpty()) {
			// Parsed from trimmed text, so "42 " becomes 42.0; non-numeric text throws
			// NumberFormatException.
			returnValue=Double.parseDouble(row.get(key).toString().trim());
		}
		
		return returnValue;
	}

	// percentage change of field1 relative to field2
	private Number extractValue(Number field1,Number field2) {
		Number response=null;
		try {
			// A zero or null base gives null instead of a division.
			if(field2!=null && field2.doubleValue()!=0) {
				response=((field1.doubleValue()-field2.doubleValue())/field2.doubleValue())*100;
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Divide by zero error has occured");
		}
		return response;
	}
}
