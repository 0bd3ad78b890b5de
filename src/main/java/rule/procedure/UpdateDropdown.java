/*
 * For each index of five parallel lists, replaces the dropdown values a node has selected for one
 * field key, and returns the distinct field keys. Each index first deletes the node's
 * hasSelectedDropDownValue relationships with that fieldKey, nulling the field property and its
 * _stg twin, then creates new ones. When toNode is null and toNodeFieldKey is "value", the new
 * links come from the comma-separated nflowsId list in toValueField; when toNode is given,
 * toNode's selections for toNodeFieldKey are copied. Indices that fit neither case are skipped.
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

public class UpdateDropdown {
	private static final Logger LOGGER = Logger.getLogger(UpdateRelationship.class.getName());
	@Context
	public Transaction transaction;
	
	@Procedure(value = "rule.procedure.updateDropdown", mode = Mode.WRITE)
	@Description("Set dropdown value to the particular record")
	public Stream<UpdateDropdown.Output> updateDropdown(@Name("fromNode") List<Number> drpFieldFromNodeList,@Name("fromNodeFieldKey") List<String> drpFieldFromNodeFieldKeyList, @Name("toNode") List<Number> drpFieldToNodeList,@Name("toValueField") List<String> drpFieldToValueList,@Name("toNodeFieldKey") List<String> drpFieldToNodeFieldKeyList) {
		if (drpFieldFromNodeList != null) {
			// Every index is read from all five lists, so the other four must hold at least as
			// many entries as fromNode.
			IntStream.range(0, drpFieldFromNodeList.size()).forEach(idx -> {
				Map<String, Object> params = new HashMap<>();
				params.put("fromNode", drpFieldFromNodeList.get(idx));
				params.put("fromNodeFieldKey", drpFieldFromNodeFieldKeyList.get(idx));
				params.put("toNode", drpFieldToNodeList.get(idx));
				params.put("toValueField", drpFieldToValueList.get(idx));
				params.put("toNodeFieldKey", drpFieldToNodeFieldKeyList.get(idx));
				// Property keys cannot be Cypher parameters, so the field name and its staged
				// copy, the key with "_stg" appended, are quoted with Changed.quoteIdentifier and
				// spliced into the query text.
				String field = "fNode." + Changed.quoteIdentifier(drpFieldFromNodeFieldKeyList.get(idx)), stagedField = "fNode." + Changed.quoteIdentifier(drpFieldFromNodeFieldKeyList.get(idx) + "_stg");
				if (drpFieldFromNodeList.get(idx) != null && drpFieldToNodeList.get(idx) == null && drpFieldFromNodeFieldKeyList.get(idx) != null && "value".equals(drpFieldToNodeFieldKeyList.get(idx))) {
					String deleteQuery = " MATCH (fNode) WHERE ID(fNode) = $fromNode MATCH (fNode)-[r:hasSelectedDropDownValue{fieldKey:$fromNodeFieldKey}]->(fNodeValue) SET " + field + " = null , " + stagedField + " = null DELETE r ";
					// Only DropdownValues reached from a Dropdowns node are linked; "3, 7" is
					// split and trimmed to [3, 7], while the field keeps the raw string "3, 7".
					String createQuery = " MATCH (fNode) WHERE ID(fNode) = $fromNode MATCH (:Dropdowns)-[:hasDropdownValues]->(toNode:DropdownValues) WHERE toNode.nflowsId IN [id IN split($toValueField, ',') | toInteger(trim(id))] CREATE (fNode)-[:hasSelectedDropDownValue{fieldKey:$fromNodeFieldKey}]->(toNode) SET " + field + " = $toValueField , " + stagedField + " = $toValueField";
					try {
						// The delete runs before the create so old selections do not remain beside
						// new ones; when no relationship exists for the key, its MATCH finds no
						// row and nothing is cleared.
						transaction.execute(deleteQuery, params);
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Having issue while deleting dropdown relationship --> "+ deleteQuery + " ");
						throw e;
					}
					try {
						transaction.execute(createQuery, params);
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Having issue while creating dropdown relationship --> "+ createQuery);
						throw e;
					}
				}
				else if (drpFieldFromNodeList.get(idx) != null && drpFieldToNodeList.get(idx) != null && drpFieldFromNodeFieldKeyList.get(idx) != null && drpFieldToNodeFieldKeyList.get(idx) != null) {
					String deleteQuery = " MATCH (fNode) WHERE ID(fNode) = $fromNode MATCH (fNode)-[r:hasSelectedDropDownValue{fieldKey:$fromNodeFieldKey}]->(fNodeValue) SET " + field + " = null , " + stagedField + " = null DELETE r ";
					// Copies every value toNode has selected under toNodeFieldKey and stores their
					// nflowsIds joined by commas, so values 4 and 9 give "4,9"; if toNode has
					// none, no row reaches the aggregation and the fields are not set.
					String createQuery = " MATCH (fNode) WHERE ID(fNode) = $fromNode MATCH (toNode) WHERE ID(toNode) = $toNode MATCH (toNode)-[:hasSelectedDropDownValue{fieldKey:$toNodeFieldKey}]->(toNodeValue) CREATE (fNode)-[:hasSelectedDropDownValue{fieldKey:$fromNodeFieldKey}]->(toNodeValue) WITH COLLECT(toString(toNodeValue.nflowsId)) AS collectedIds,fNode SET " + field + " = apoc.text.join(collectedIds,','), " + stagedField + " = apoc.text.join(collectedIds,',') ";
					try {
						transaction.execute(deleteQuery, params);
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Having issue while deleting dropdown relationship --> "+ deleteQuery + " ");
						throw e;
					}
					try {
						transaction.execute(createQuery, params);
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Having issue while creating dropdown relationship --> "+ createQuery);
						throw e;
					}
				}
			});
		}	  
		// The result is the distinct list of field keys passed in, whether or not their index was
		// processed.
		return drpFieldFromNodeFieldKeyList.stream().distinct().map(data->new Output(data));
	}
	
	public class Output {
	    public String out;
	 
	    public Output(String out) {
	        this.out = out;
	    }
	}
}
