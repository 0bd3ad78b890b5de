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

/**
 * Neo4j user functions that subtract numbers left to right: the first non-null value minus each
 * later one. Null entries are skipped. An empty or all-null input gives null.
 */
public class DifferenceNumber {
	@Context
	public Transaction transaction;
	
	// SUBTRACT - differenceNumber(List<Number> values, String cypher) : returns the difference of numeric values
    //*****************************************************************************************************
    @UserFunction("rule.function.differenceNumberCypher")
    @Description("returns the difference of number values")
    public Number differenceNumber(@Name("values") List<Number> values,@Name("cypher") String cypher) {
    	Number response = null;
    	// A non-blank cypher takes precedence, and values is then ignored even when given.
    	if(cypher != null && !cypher.trim().isEmpty()) {
    	try (Result result = transaction.execute(cypher, Collections.emptyMap())) {
			int counter = 0;
			Map<String, Object> row = null;
			// A second row stops reading and leaves the result null.
			while (result.hasNext() ) {
				// the cypher returned more than one record so return null
				if (++counter > 1) {
					response = null;
					break;
				}
				row = result.next();
			}
			if (counter == 1 && row != null) {
				// Columns are subtracted in the row map's iteration order, and null or blank cells
				// are skipped. A cell that Double.parseDouble rejects makes the result null through
				// the catch below.
				for (Map.Entry<String, Object> map : row.entrySet()) {
					if (map.getValue() != null && !map.getValue().toString().trim().isEmpty()) {
						if (response ==null) {
							response = Double.parseDouble(map.getValue().toString().trim());
						} else {
							response =  response.doubleValue() - Double.parseDouble(map.getValue().toString().trim());
						}
					}
				}
			}
    	}catch(Exception e) {
    		e.printStackTrace();
    		response = null;
    	}
    	}else if(values != null && values.size() > 0 ) {
    	
		// Example: [10, null, 3, 2.5] gives 10 - 3 - 2.5 = 4.5.
		for (Number value : values) {
			if (value != null) {
				if (response == null) {
					response = value.doubleValue();
				} else {
					response = response.doubleValue() - value.doubleValue();
				}
			}
		}
    	}
    	//To return long if the response does not have decimals
    	if(response != null ) {
    		// A whole result comes back as a long, so 10 - 4 = 6.0 returns 6. Doubles beyond the
    		// long range clamp in longValue, fail this test and stay double.
    		if(response.longValue() == response.doubleValue() ) {
    			return response.longValue();
    		}else {
    			return response;
    		}
    	}else {
    		return response;
    	}
        
    }
    
    // SUBTRACT - differenceNumber(List<Number> values, Boolean condition) : returns the difference of numeric values
    //*****************************************************************************************************
    @UserFunction("rule.function.differenceNumberCondition")
    @Description("returns the difference of number values")
    public Number differenceNumber(@Name("values") List<Number> values,@Name("condition") Boolean condition) {
    	Number response = null;
    	// A false condition skips the subtraction and returns null. A null condition counts as
    	// true.
    	if(values != null && values.size() > 0 && (condition == null || condition == true)) {
		for (Number value : values) {
			if (value != null) {
				if (response == null) {
					response = value.doubleValue();
				} else {
					response = response.doubleValue() - value.doubleValue();
				}
			}
		}
    	}
    	//To return long if the response does not have decimals
    	if(response != null ) {
    		if(response.longValue() == response.doubleValue() ) {
    			return response.longValue();
    		}else {
    			return response;
    		}
    	}else {
    		return response;
    	}
        
    }

}
