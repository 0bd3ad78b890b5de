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
 * Neo4j user functions testing presence. Any non-null value, including an empty string, counts as
 * having a value.
 */
public class HasValue {
	@Context
	public Transaction transaction;

	// HAS VALUE - hasValue(Object field, String cypher) : returns whether the field has value or not
	// *********************************************************************************************
	@UserFunction("rule.function.hasValueCypher")
	@Description("returns whether the field has value")
	public Boolean hasValue(@Name("field") Object field, @Name("cypher") String cypher) {
		Boolean hasValue = null;
		// With a non-blank cypher, the field argument is ignored.
		if(cypher != null && !cypher.trim().isEmpty()) {
			try (Result result = transaction.execute(cypher, Collections.emptyMap())) {
				// Reading stops at the first row with a null column, giving false. If every column
				// of every row is non-null, the result is true; if no rows come back, it stays null.
				while (result.hasNext() && (hasValue == null || hasValue == true)) 
				{
					Map<String, Object> row = result.next();
					hasValue = true;
					for(String key : row.keySet()) 
					{
						if(row.get(key) == null) 
						{
							hasValue = false;
						}
					}
				}
			}
		}
		else if(field == null) 
		{
			hasValue = false;
		}
		else
		{
			hasValue = true;
		}
		return hasValue;
	}
	
	// HAS VALUE - hasValue(Object field, Boolean condition) : returns whether the field has value or not
	// *********************************************************************************************
	@UserFunction("rule.function.hasValueCondition")
	@Description("returns whether the field has value")
	public Boolean hasValue(@Name("field") Object field, @Name("condition") Boolean condition) {
		Boolean hasValue = null;
		// A false condition gives null, not false. A null condition counts as true.
		if(condition == null || condition == true) 
		{
			hasValue = checkHasValue(field);
		}
		return hasValue;
	}

	private Boolean checkHasValue(Object field) {
		Boolean hasValue = null;
		if(field == null) 
		{
			hasValue = false;
		}
		else
		{
			hasValue = true;
		}
		return hasValue;
	}
	
	

	// DOES NOT HAVE VALUE - doesNotHaveValue(Object field, String cypher) : returns whether the field has value or not
	// *****************************************************************************************************************
	@UserFunction("rule.function.doesNotHaveValueCypher")
	@Description("returns whether the field does not have value")
	public Boolean doesNotHaveValue(@Name("field") Object field, @Name("cypher") String cypher) {
		// Starts true, so an empty result or rows with only null columns answer true.
		Boolean doesNotHaveValue = true;
		if(cypher != null && !cypher.trim().isEmpty()) {
			try (Result result = transaction.execute(cypher, Collections.emptyMap())) {
				// Stops after the first row holding any non-null column.
				while (result.hasNext() && doesNotHaveValue ) {
					Map<String, Object> row = result.next();
					for(String key : row.keySet()) 
					{
						if(row.get(key) != null) 
						{
							doesNotHaveValue = false;
						}
					}
				}
			}
		}
		else if(field != null) 
		{
			doesNotHaveValue = false;
		}
		return doesNotHaveValue;
	}
	
	// DOES NOT HAVE VALUE - doesNotHaveValue(Object field, Boolean condition) : returns whether the field has value or not
	// *****************************************************************************************************************
	@UserFunction("rule.function.doesNotHaveValueCondition")
	@Description("returns whether the field does not have value")
	public Boolean doesNotHaveValue(@Name("field") Object field, @Name("condition") Boolean condition) {
		Boolean doesNotHaveValue = null;
		// A false condition gives null, not true or false. A null condition counts as true.
		if(condition == null || condition == true) 
		{
			doesNotHaveValue = checkDoesNotHaveValue(field);
		}
		return doesNotHaveValue;
	}

	private Boolean checkDoesNotHaveValue(Object field) {
		Boolean doesNotHaveValue = null;
		if(field != null) 
		{
			doesNotHaveValue = false;
		}
		else
		{
			doesNotHaveValue = true;
		}
		return doesNotHaveValue;
	}	

}
