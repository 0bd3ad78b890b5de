/*
 * Two user functions report whether a stored field differs from a given value. changed builds a
 * query on the EntityRecord node with the given label and nflowsId. It compares either a property
 * or, for "DRP", the nflowsId of the linked dropdown value. changedCypher runs a query from the
 * caller and reads its first column. Both return null when no row comes back, the value is null or
 * the query fails.
 */
package rule.function;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.UserFunction;

public class Changed {

	@Context
	public Transaction transaction;

	/**
	 * This method checks whether the field is changed or not
	 */
	@UserFunction("rule.function.changed")
	@Description("returns the TRUE/FALSE based if the value is changed")
	public Boolean changed(@Name("entityName") String entityName, @Name("entityField") String entityField, @Name("entityFieldType") String entityFieldType, @Name("fieldValue") Object value, @Name("recordId") Number recordId){
		
		Boolean response = null;
		Map<String, Object> params = new HashMap<>();
		params.put("recordId", recordId);
		params.put("fieldValue", value);
		
		String cypher = "";
		// Label and field are backquoted, while the value and id are passed as parameters.
		String label = quoteIdentifier(entityName);
		String field = quoteIdentifier(entityField);
		
		// A null type throws from the switch before any query runs. "REL_FLDS" and the default
		// build the same property comparison.
		switch(entityFieldType) {
		case "REL_FLDS":
			cypher = "MATCH (n:"+label+" :EntityRecord) " + 
					"WHERE n.nflowsId = $recordId RETURN NOT " + 
					"(COALESCE((n."+field+" = $fieldValue), false) or (n."+field+" is null and $fieldValue is null )) AS result";
			break;
		case "DRP":
			cypher = "MATCH (n:"+label+" :EntityRecord) WHERE n.nflowsId = $recordId " + 
					"OPTIONAL MATCH (n)-[:hasSelectedDropDownValue]->(d:DropdownValues) RETURN NOT " + 
					"(COALESCE((d.nflowsId IN [$fieldValue.nflowsId]), false) or (d is null and $fieldValue is null )) AS result";
			break;
		default:
			cypher = "MATCH (n:"+label+" :EntityRecord) " + 
					"WHERE n.nflowsId = $recordId RETURN NOT " + 
					"(COALESCE((n."+field+" = $fieldValue), false) or (n."+field+" is null and $fieldValue is null )) AS result";
			break;
		}
		
		try ( Result result = transaction.execute( cypher, params )){
			// When several rows come back, the last row's result wins.
			while(result.hasNext()) {
				Map<String, Object> row = result.next();
				if(row.get("result") == null) {
					response = null;
				}else {
					response = Boolean.parseBoolean(row.get("result").toString());
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}

	/**
	 * a`b becomes `a``b`, and null becomes `null`.
	 */
	public static String quoteIdentifier(String name) {
		return "`" + String.valueOf(name).replace("`", "``") + "`";
	}

	@UserFunction("rule.function.changedCypher")
	@Description("returns the TRUE/FALSE based if the value is changed")
	public Boolean changedCypher(@Name("cypher") String cypher){
		
		Boolean response = null;
		
		try ( Result result = transaction.execute( cypher, Collections.emptyMap() )){
			while(result.hasNext()) {
				Map<String, Object> row = result.next();
				// Meant for single-column queries; with several columns, which one counts as first
				// depends on the row map's key order.
				String[] keys = row.keySet().toArray(new String[row.keySet().size()]);
				
				if(keys.length > 0) {
					if(row.get(keys[0]) == null) {
						response = null;
					}else {
						// Only "true", in any case, gives true; any other text gives false.
						response = Boolean.parseBoolean(row.get(keys[0]).toString());
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}
}
