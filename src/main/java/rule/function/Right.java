/*
 * Neo4j user functions that return the last characters of a string, taken either from an argument
 * or from a one-row, one-column Cypher query. Both paths end in extractValue, which clamps the
 * count to the text length.
 */
package rule.function;

import java.util.Collections;
import java.util.Map;

import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.UserFunction;

public class Right {
	
	@Context
	public Transaction transaction;
	
	@UserFunction("rule.function.rightCypher")
	@Description("returns the chracters specified from right")
	 public String right(
			@Name("NumberOfCharacters") Number numberOfCharacters,
			@Name("field") String field,
			@Name("cypher") String cypher) {
		
		String response=null;
		
		// A non-null field wins even when a query is given; the query is used only when field is
		// null.
		if(field!=null) {
			
			response=extractValue(field,numberOfCharacters);
			
		}else if(cypher!=null && !cypher.trim().isEmpty()) {
			try (Result result = transaction.execute(cypher, Collections.emptyMap())) {
				
				int counter=0;
				
				while(result.hasNext()) {
					
					counter=counter+1;
					
					// A second row makes the result null and stops reading.
					if(counter>1) {
						response=null;
						break;
					}
					
					Map<String, Object> row = result.next();
					
					// A row with more than one column is ignored, so the result stays null.
					if(row.keySet().size()==1) {
						
						for(String key:row.keySet()) {
							// Only an empty value is skipped; whitespace-only text is kept and cut
							// like any other. Any type is used through its toString text.
							if(row.get(key)!=null && !row.get(key).toString().isEmpty()) {
								response=extractValue(row.get(key).toString(),numberOfCharacters);
							}
						}
						
					}
					
				}
				
			}
		}
		
		return response;
	}
	
	@UserFunction("rule.function.rightCondition")
	@Description("returns the chracters specified from right")
	 public String right(
			@Name("NumberOfCharacters") Number numberOfCharacters,
			@Name("field") String field,
			@Name("condition") Boolean condition) {
		
		String response=null;
		
		// A null condition counts as true; false or a null field gives null.
		if(field!=null && (condition==null||condition==true)) {
			
			response=extractValue(field,numberOfCharacters);
			
		}
		
		return response;
	}
	
	private String extractValue(String text,Number numberOfCharacters) {
		
		String response=null;
		
		// A null or negative count returns null, and a count at or beyond the length returns the whole
		// text. For "ABCDE", 2 gives "DE" and 9 gives "ABCDE". The count is truncated by intValue,
		// so 2.7 acts as 2.
		if(numberOfCharacters!=null && numberOfCharacters.intValue()>=0) {
			response=text.substring(
					(text.length()-(numberOfCharacters.intValue()>=text.length()?text.length():numberOfCharacters.intValue())),
					text.length()
				);
		}
		
		return response;
	}
	
}
