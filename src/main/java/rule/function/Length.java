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
 * Neo4j user functions returning a string's character count as an Integer.
 */
public class Length {
	@Context
	public Transaction transaction;

	// Length(String field, String cypher) : returns the length of the provided
	// value
	// *****************************************************************************************************
	@UserFunction("rule.function.lengthCypher")
	@Description("returns the length of the provided value")
	public Number length(@Name("field") String field, @Name("cypher") String cypher) {
		Number response = null;
		// A non-null field wins, and "" gives 0. Blank cypher cells, by contrast, are skipped and
		// leave null.
		if (field != null) {
			response = extractValue(field);
		} else if (cypher != null && !cypher.trim().isEmpty()) {
			try (Result result = transaction.execute(cypher, Collections.emptyMap())) {
				int counter = 0;
				while (result.hasNext()) {
					// the cypher returned more than one record so return null
					if (++counter > 1) {
						response = null;
						break;
					}
					// A row with zero or several columns is ignored, so the result stays null.
					Map<String, Object> row = result.next();
					// there is only one key(column) can be selected with condition which is same as
					// "col of col == 1"
					if (row.keySet().size() == 1) {
						for (String key : row.keySet()) {
							if (row.get(key) != null && !row.get(key).toString().trim().isEmpty()) {
								response = extractValue(row.get(key).toString());
							}
						}
					}
				}
			}
		}
		return response;
	}
	

	// Length(String field, Boolean condition) : returns the length of the provided
	// value
	// *****************************************************************************************************
	@UserFunction("rule.function.lengthCondition")
	@Description("returns the length of the provided value")
	public Number length(@Name("field") String field, @Name("condition") Boolean condition) {
		Number response = null;
		// A null field or a false condition gives null. A null condition counts as true.
		if (field != null && (condition == null || condition == true)) {
			response = extractValue(field);
		}
		return response;
	}

	private Number extractValue(String text) {
		// Counts UTF-16 code units, so a character outside the Basic Multilingual Plane adds 2.
		return text.length();
	}

}
