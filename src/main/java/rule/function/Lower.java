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
 * Neo4j user functions converting a string to lower case.
 */
public class Lower {
	@Context
	public Transaction transaction;
	
	// Lower(String field, String cypher) : returns the string converted into lower case
    //*****************************************************************************************************
    @UserFunction("rule.function.lowerCypher")
    @Description("returns the string converted to lower case")
    public String lower(@Name("field") String field,@Name("cypher") String cypher) throws Exception{
    	String response = null;
    	// A non-null field takes precedence, and the cypher is then not run.
    	if(field != null) 
    	{
    		response = extractValue(field);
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
					// A row with zero or several columns is ignored, and a second row returns
					// null.
					Map<String, Object> row = result.next();
					// there is only one key(column) can be selected with condition which is same as "col of col == 1"
					if (row.keySet().size() == 1) 
					{
						for(String key : row.keySet())
						{
							if (row.get(key) != null && !row.get(key).toString().isEmpty()) 
							{
								response = extractValue(row.get(key).toString());
							}
						}
					}
				}
	    	}
    	}
        return response;
    }
    
 // Lower(String field, Boolean condition) : returns the string converted into lower case
    //*****************************************************************************************************
    @UserFunction("rule.function.lowerCondition")
    @Description("returns the string converted to lower case")
    public String lower(@Name("field") String field,@Name("condition") Boolean condition) throws Exception{
    	String response = null;
    	// A null field or a false condition gives null. A null condition counts as true.
    	if(field != null && (condition == null || condition == true)) 
    	{
    		response = extractValue(field);
    	}
        return response;
    }
    
    private String extractValue(String text) {
       	// toLowerCase uses the JVM default locale, so results can differ between machines, e.g.
       	// for the Turkish dotted and dotless i.
       	return text.toLowerCase();
    }
   
}
