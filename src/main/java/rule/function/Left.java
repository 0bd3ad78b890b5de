package rule.function;

import java.util.Collections;
import java.util.Map;

import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.UserFunction;

/**
 * Neo4j user functions returning the first N characters of a string.
 */
public class Left {
	@Context
	public Transaction transaction;
	
	// Left(Number NumberOfCharacters, String field, String cypher) : returns the chracters specified from left
    //*****************************************************************************************************
    @UserFunction("rule.function.leftCypher")
    @Description("returns the chracters specified from left")
    public String left(@Name("NumberOfCharacters") Number numberOfCharacters, @Name("field") String field,@Name("cypher") String cypher) {
    	String response = null;
    	// A non-null field takes precedence, and the cypher is then not run.
    	if(field != null) 
    	{
    		response = extractValue(field, numberOfCharacters);
    	}
    	else if(cypher != null && !cypher.trim().isEmpty()) {
	    	try (Result result = transaction.execute(cypher, Collections.emptyMap())) 
	    	{
				int counter = 0;
				while (result.hasNext() ) 
				{
					// the cypher returned more than one record so return null
					if (++counter > 1) 
					{
						response = null;
						break;
					}
					// A row with zero or several columns is ignored, so the result stays null.
					Map<String, Object> row = result.next();
					// there is only one key(column) can be selected with condition which is same as "col of col == 1"
					if (row.keySet().size() == 1) 
					{
						for(String key : row.keySet())
						{
							// Whitespace-only cells are not skipped here and are cut like any
							// other text.
							if (row.get(key) != null && !row.get(key).toString().isEmpty()) 
							{
								response = extractValue(row.get(key).toString(),numberOfCharacters);
							}
						}
					}
				}
	    	}
    	}
        return response;
    }
    
 // Left(Number NumberOfCharacters, String field, boolean condition) : returns the chracters specified from left
    //*****************************************************************************************************
    @UserFunction("rule.function.leftCondition")
    @Description("returns the chracters specified from left")
    public String left(@Name("NumberOfCharacters") Number numberOfCharacters, @Name("field") String field,@Name("condition") Boolean condition) {
    	String response = null;
    	if(field != null && (condition == null || condition == true)) 
    	{
    		response = extractValue(field,numberOfCharacters);
    	}
        return response;
    }
    
    private String extractValue(String text, Number numberOfCharacters) {
    	String response = null;
       	// A null or negative count gives null, and a count past the end returns the whole text, e.g. 10 on
       	// "abc" gives "abc". intValue truncates, so 2.9 takes 2 characters.
       	if(numberOfCharacters != null && numberOfCharacters.intValue() >= 0 ) {
    	response = text.substring(0,numberOfCharacters.intValue() >= text.length()? text.length() : numberOfCharacters.intValue());
    	}
    	return response;
    }
}
