/*
 * Runs the caller's Cypher with the given parameter map and collects the nflowsId column of every
 * row into a list. When fieldSelectType is true, which is the default, any non-empty list is
 * returned. When it is false, only a list of exactly one element is returned. Every other case
 * gives null.
 */
package rule.function;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.UserFunction;

public class Entity{
	@Context
	public Transaction transaction;
	
    @UserFunction("rule.function.Entity")
    @Description("returns a nflowsId of satsified record")
	public List<Object> entity(@Name("cypherQuery") String cypher,@Name("fieldsParam") Map<String, Object> fieldsParameter,
			@Name(value = "fieldSelectType", defaultValue = "true") Boolean fieldSelectType) 
	{
    	// Used as the query parameters when fieldsParameter is null.
    	Map<String, Object> param= new HashMap<String, Object>();
    	List<Object> result = null;
    	if(cypher != null && !cypher.trim().isEmpty()) 
    	{
    		if(fieldsParameter != null) 
    		{
    			param = fieldsParameter;
    		}
    		// A row without an nflowsId column adds a null entry, so the list length equals the
    		// row count.
    		result= transaction.execute(cypher, param)
    				.stream()
    				.map(r -> (r.getOrDefault("nflowsId", null)))
    				.collect(Collectors.toList());
    		if(result.size() > 0) 
    		{
    			if(fieldSelectType) 
    			{
    				return result;
    			}
    			else if(result.size() == 1 && !fieldSelectType) 
    			{
    				return result;
    			}
    		}
    	}
    	return null;
		
	}

}
