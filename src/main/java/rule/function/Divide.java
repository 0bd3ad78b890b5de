/*
 * Two Neo4j user functions divide one number by another and return a Long when the quotient is
 * whole, otherwise a Double. One takes its operands directly or, if either is null, from a
 * single-row Cypher result read through getValue. The other divides only when its condition is
 * null or true. Both return 0 for a zero dividend and null for a zero divisor.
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

public class Divide {
	private static final Logger LOGGER = Logger.getLogger(Divide.class.getName());
	@Context
	public Transaction transaction;

	// divide(Number dividend, Number divisor, String cypher) : returns the quotient of the divided value
	// field1 in the cypher statement is for dividend and field2 is for divisor
	// ****************************************************************************************************
	@UserFunction("rule.function.divideCypher")
	@Description("returns the quotient of the divided value")
	public Number divide(@Name("field") Number dividend, @Name("field") Number divisor,
			@Name("cypher") String cypher) {
		Number quotient = null;
		try 
		{
			// The direct arguments win, and the cypher runs only when at least one of them is
			// null.
			if(dividend != null && divisor!= null) 
			{
				// The dividend is tested first, so 0 divided by 0 gives 0, not null.
				if(dividend.doubleValue() == 0) 
				{
					quotient = 0;
				}
				else if(divisor.doubleValue() == 0) 
				{
					quotient = null;
				}
				else
				{
					quotient = dividend.doubleValue() / divisor.doubleValue();
				}
				
			}
			else if(cypher != null && !cypher.trim().isEmpty()) 
			{
				// No parameters are passed, so any values the query needs must be written into its
				// text.
				try (Result result = transaction.execute(cypher, Collections.emptyMap())) 
				{
					int counter = 0;
					while (result.hasNext()) 
					{
						// the cypher returned more than one record so return null
						if (++counter > 1) 
						{
							quotient = null;
							break;
						}
						// If a column is missing, null or blank, the matching argument keeps its
						// passed value. A caller can therefore give the dividend directly and let
						// the query supply only the divisor.
						Map<String, Object> row = result.next();
						if (row.get("field1") != null && !row.get("field1").toString().trim().isEmpty()) 
						{
							// A cell such as "abc" makes parseDouble throw. The inner catch prints
							// the exception and the quotient stays null.
							dividend = getValue("field1", row);
						}
						if (row.get("field2") != null && !row.get("field2").toString().trim().isEmpty()) 
						{
							divisor = getValue("field2", row);
						}
		
						if (counter == 1 && dividend != null && divisor != null) 
						{
							if(dividend.doubleValue() == 0) 
							{
								quotient = 0;
							}
							else if(divisor.doubleValue() == 0) 
							{
								quotient = null;
							}
							else
							{
								quotient = dividend.doubleValue() / divisor.doubleValue();
							}
						}
					}
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		
		//To return long if the response does not have decimals
		if (quotient != null) 
		{
			// For example, 6 / 3 = 2.0 returns 2 and 7 / 2 = 3.5 returns 3.5. A value beyond the
			// long range, such as 1e300, fails this comparison and stays a Double.
			if (quotient.longValue() == quotient.doubleValue()) 
			{
				return quotient.longValue();
			} 
			else 
			{
				return quotient;
			}
		} 
		else 
		{
			return quotient;
		}
		}
		catch(Exception e) 
		{
			LOGGER.log(Level.SEVERE, "Divide by zero error has occured");
		}
		return quotient;
	}

	// divide(Number dividend, Number divisor, Boolean condition) : returns the quotient of the divided value
	// *********************************************************************************************************
	@UserFunction("rule.function.divideCondition")
	@Description("returns the quotient of the divided value")
	public Number divide(@Name("field") Number dividend, @Name("field") Number divisor,
			@Name("condition") Boolean condition) {
		Number quotient = null;
		try 
		{
			// A false condition skips the division and returns null, while a null condition counts
			// as true.
			if (dividend != null && divisor != null && (condition == null || condition == true) )
			{
				if(dividend.doubleValue() == 0) 
				{
					quotient = 0;
				}
				else if(divisor.doubleValue() == 0) 
				{
					quotient = null;
				}
				else
				{
					quotient = dividend.doubleValue() / divisor.doubleValue();
				}
			}

			//To return long if the response does not have decimals
			if (quotient != null) 
			{
				if (quotient.longValue() == quotient.doubleValue()) 
				{
					return quotient.longValue();
				} 
				else 
				{
					return quotient;
				}
			} 
			else 
			{
				return quotient;
			}
		}
		catch(Exception e) 
		{
			LOGGER.log(Level.SEVERE, "Divide by zero error has occured");
		}
		// This line is reached only after an exception, and it returns null even if a quotient was
		// already computed.
		return null;		
	}

	/**
	 * Returns a Double parsed from the trimmed cell text, or null for a missing, null or blank
	 * cell. Text that cannot be parsed throws NumberFormatException to the caller.
	 */
	private Number getValue(String key, Map<String, Object> row) {
		Number returnValue = null;
		if (row.get(key) != null && !row.get(key).toString().trim().isEmpty()) {
			returnValue = Double.parseDouble(row.get(key).toString().trim());
		}
		return returnValue;
	}

}
