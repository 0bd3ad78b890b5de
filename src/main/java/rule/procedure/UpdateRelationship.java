/*
 * Replaces, per index of five parallel lists, the hasSelectedRelationshipValue links a node holds
 * for one field key, and passes the caller's parameters map along with each query. Each index
 * deletes the old links and clears the field and its _stg copy, then creates new ones. The value
 * mode links EntityRecord nodes listed in toValueField, and the copy mode takes over toNode's
 * selections. The function mode treats toValueField as a Cypher expression whose result list picks
 * the records. The distinct field keys passed in are returned.
 */
package rule.procedure;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.Procedure;

import rule.function.Changed;

public class UpdateRelationship {
private static final Logger LOGGER = Logger.getLogger(UpdateRelationship.class.getName());
@Context
public Transaction transaction;

@Procedure(value = "rule.procedure.updateRelationship", mode = Mode.WRITE)
@Description("create relationship between the records")
public Stream<UpdateRelationship.Output> updateRelationship(@Name("fromNode") List<Number> relFieldFromNodeList,
	@Name("fromNodeFieldKey") List<String> relFieldFromNodeFieldKeyList, @Name("toNode") List<Number> relFieldToNodeList, 
	@Name("toValueField") List<String> relFieldToValueList, @Name("toNodeFieldKey") List<String> relFieldToNodeFieldKeyList,@Name("parameters") Map<String, Object> params) {
	if (relFieldFromNodeList != null) {
		IntStream.range(0, relFieldFromNodeList.size()).forEach(idx -> {
		    Map<String, Object> param = new HashMap<>();
		    // Caller parameters are copied first so that the per-index keys put next override any
		    // caller key with the same name.
		    if(params != null) {
		    	param.putAll(params);
		    }
		    param.put("fromNode", relFieldFromNodeList.get(idx));
		    param.put("fromNodeFieldKey", relFieldFromNodeFieldKeyList.get(idx));
		    param.put("toNode", relFieldToNodeList.get(idx));
		    param.put("toValueField", relFieldToValueList.get(idx));
		    param.put("toNodeFieldKey", relFieldToNodeFieldKeyList.get(idx));
		    String field = "fNode." + Changed.quoteIdentifier(relFieldFromNodeFieldKeyList.get(idx)), stagedField = "fNode." + Changed.quoteIdentifier(relFieldFromNodeFieldKeyList.get(idx) + "_stg");
			// A null toNode selects the value or function mode; the other branch needs all four of
			// fromNode, toNode and both field keys.
			if (relFieldFromNodeList.get(idx) != null && relFieldToNodeList.get(idx) == null && relFieldFromNodeFieldKeyList.get(idx) != null && ("value".equals(relFieldToNodeFieldKeyList.get(idx)) || "function".equals(relFieldToNodeFieldKeyList.get(idx)))) {
				String deleteQuery = " MATCH (fNode) WHERE ID(fNode) = $fromNode MATCH (fNode)-[r:hasSelectedRelationshipValue{fieldKey:$fromNodeFieldKey}]->(fNodeValue) SET " + field + " = null , " + stagedField + " = null DELETE r ";
				// Only EntityRecord nodes with isDeleted false are linked; "12, 40" is split and
				// trimmed to [12, 40], and the field stores the raw string.
				String createQuery = " MATCH (fNode) WHERE ID(fNode) = $fromNode MATCH (toNode:EntityRecord{isDeleted:false}) WHERE toNode.nflowsId IN [id IN split($toValueField, ',') | toInteger(trim(id))] CREATE (fNode)-[:hasSelectedRelationshipValue{fieldKey:$fromNodeFieldKey}]->(toNode) SET " + field + " = $toValueField , " + stagedField + " = $toValueField";
				if(relFieldToNodeFieldKeyList.get(idx).equals("function")) {
					// the leading run of single quotes and the last single quote of the function expression become double quotes
					createQuery = " MATCH (fNode) WHERE ID(fNode) = $fromNode with fNode," + relFieldToValueList.get(idx).replaceFirst("(?:')+", "\"").replaceAll("'(?=[^']*$)", "\"") + " as funresult MATCH (toNode:EntityRecord{isDeleted:false}) ";
					// The expression is evaluated for fNode as funresult and can refer to the
					// caller's parameters as $name, since they are passed with the query; every
					// live EntityRecord whose nflowsId is in funresult is linked.
					createQuery += " WHERE toNode.nflowsId IN funresult ";
					createQuery += " CREATE (fNode)-[:hasSelectedRelationshipValue{fieldKey:$fromNodeFieldKey}]->(toNode) SET " + field;
					// The stored value is the string form of funresult with everything but digits
					// and commas removed, so a result of [12, 40] ends as "12,40".
					createQuery += " = apoc.text.replace(apoc.convert.toString(funresult), '[^0-9,\\,]', '') , " + stagedField;
					createQuery += " = apoc.text.replace(apoc.convert.toString(funresult), '[^0-9,\\,]', '')";
					// Old links are removed only when the expression is not null for fNode, so a
					// null result leaves the earlier selection and properties in place.
					deleteQuery = " MATCH (fNode) WHERE ID(fNode) = $fromNode MATCH (fNode)-[r:hasSelectedRelationshipValue{fieldKey:$fromNodeFieldKey}]->(fNodeValue) where " + relFieldToValueList.get(idx).replaceFirst("(?:')+", "\"").replaceAll("'(?=[^']*$)", "\"") + " is not null SET " + field + " = null , " + stagedField + " = null DELETE r ";
				}
				try {
					// The delete runs before the create so old links do not remain beside new
					// ones; each failure is logged with its query text and rethrown.
					transaction.execute(deleteQuery, param);
				} catch (Exception e) {
				    LOGGER.log(Level.SEVERE, "Having issue while deleting relationship --> "+ deleteQuery + " ");
					throw e;
				}
				try {
					transaction.execute(createQuery, param);
				} catch (Exception e) {
				    LOGGER.log(Level.SEVERE, "Having issue while creating relationship --> "+ createQuery);
					throw e;
				}
			} else if (relFieldFromNodeList.get(idx) != null && relFieldToNodeList.get(idx) != null && relFieldFromNodeFieldKeyList.get(idx) != null && relFieldToNodeFieldKeyList.get(idx) != null) {
				String deleteQuery = " MATCH (fNode) WHERE ID(fNode) = $fromNode MATCH (fNode)-[r:hasSelectedRelationshipValue{fieldKey:$fromNodeFieldKey}]->(fNodeValue) SET " + field + " = null, " + stagedField + " = null DELETE r ";
				// The node takes over every record toNode has selected under toNodeFieldKey,
				// storing their nflowsIds joined by commas, such as "4,9"; if toNode has none, no
				// row reaches the aggregation and the fields stay as the delete left them.
				String createQuery = " MATCH (fNode) WHERE ID(fNode) = $fromNode MATCH (toNode) WHERE ID(toNode) = $toNode MATCH (toNode)-[:hasSelectedRelationshipValue{fieldKey:$toNodeFieldKey}]->(toNodeValue) CREATE (fNode)-[:hasSelectedRelationshipValue{fieldKey:$fromNodeFieldKey}]->(toNodeValue) WITH COLLECT(toString(toNodeValue.nflowsId)) AS collectedIds,fNode SET " + field + " = apoc.text.join(collectedIds,','), " + stagedField + " = apoc.text.join(collectedIds,',') ";
				try {
					transaction.execute(deleteQuery, param);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Having issue while deleting relationship --> "+ deleteQuery + " ");
					throw e;
				}
				try {
					transaction.execute(createQuery, param);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Having issue while creating relationship --> "+ createQuery);
					throw e;
				}
			}
		});
	}
	// Returns one row per distinct field key passed in, whether or not its index matched a mode.
	return relFieldFromNodeFieldKeyList.stream().distinct().map(data->new Output(data));
}

public class Output {
    public String out;
 
    public Output(String out) {
        this.out = out;
    }
}
}
