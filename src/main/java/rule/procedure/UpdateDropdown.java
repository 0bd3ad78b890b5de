package rule.procedure;

import java.util.Collections;
import java.util.List;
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

public class UpdateDropdown {
	private static final Logger LOGGER = Logger.getLogger(UpdateRelationship.class.getName());
	@Context
	public Transaction transaction;
	
	@Procedure(value = "rule.procedure.updateDropdown", mode = Mode.WRITE)
	@Description("Set dropdown value to the particular record")
	public Stream<UpdateDropdown.Output> updateDropdown(@Name("fromNode") List<Number> drpFieldFromNodeList,@Name("fromNodeFieldKey") List<String> drpFieldFromNodeFieldKeyList, @Name("toNode") List<Number> drpFieldToNodeList,@Name("toValueField") List<String> drpFieldToValueList,@Name("toNodeFieldKey") List<String> drpFieldToNodeFieldKeyList) {
		if (drpFieldFromNodeList != null) {
			IntStream.range(0, drpFieldFromNodeList.size()).forEach(idx -> {
				if (drpFieldFromNodeList.get(idx) != null && drpFieldToNodeList.get(idx) == null && drpFieldFromNodeFieldKeyList.get(idx) != null && drpFieldToNodeFieldKeyList.get(idx).equals("value")) {
					String deleteQuery = " MATCH (fNode) WHERE ID(fNode) = " + drpFieldFromNodeList.get(idx) + " MATCH (fNode)-[r:hasSelectedDropDownValue{fieldKey:'" + drpFieldFromNodeFieldKeyList.get(idx) + "'}]->(fNode" + drpFieldFromNodeFieldKeyList.get(idx) + ") SET fNode." + drpFieldFromNodeFieldKeyList.get(idx) + " = null , fNode." + drpFieldFromNodeFieldKeyList.get(idx) + "_stg = null DELETE r ";
					String createQuery = " MATCH (fNode) WHERE ID(fNode) = " + drpFieldFromNodeList.get(idx) + " MATCH (:Dropdowns)-[:hasDropdownValues]->(toNode:DropdownValues) WHERE toNode.nflowsId IN [" + drpFieldToValueList.get(idx) +"] CREATE (fNode)-[:hasSelectedDropDownValue{fieldKey:'" + drpFieldFromNodeFieldKeyList.get(idx) + "'}]->(toNode) SET fNode." + drpFieldFromNodeFieldKeyList.get(idx) + " = '" + drpFieldToValueList.get(idx) +"' , fNode." + drpFieldFromNodeFieldKeyList.get(idx) + "_stg = '" + drpFieldToValueList.get(idx) +"'";
					try {
						transaction.execute(deleteQuery, Collections.emptyMap());
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Having issue while deleting dropdown relationship --> "+ deleteQuery + " ");
					}
					try {
						transaction.execute(createQuery, Collections.emptyMap());
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Having issue while creating dropdown relationship --> "+ createQuery);
					}
				}
				else if (drpFieldFromNodeList.get(idx) != null && drpFieldToNodeList.get(idx) != null && drpFieldFromNodeFieldKeyList.get(idx) != null && drpFieldToNodeFieldKeyList.get(idx) != null) {
					String deleteQuery = " MATCH (fNode) WHERE ID(fNode) = " + drpFieldFromNodeList.get(idx) + " MATCH (fNode)-[r:hasSelectedDropDownValue{fieldKey:'" + drpFieldFromNodeFieldKeyList.get(idx) + "'}]->(fNode" + drpFieldFromNodeFieldKeyList.get(idx) + ") SET fNode." + drpFieldFromNodeFieldKeyList.get(idx) + " = null , fNode." + drpFieldFromNodeFieldKeyList.get(idx) + "_stg = null DELETE r ";
					String createQuery = " MATCH (fNode) WHERE ID(fNode) = " + drpFieldFromNodeList.get(idx) + " MATCH (toNode) WHERE ID(toNode) = " + drpFieldToNodeList.get(idx)+" MATCH (toNode)-[:hasSelectedDropDownValue{fieldKey:'" + drpFieldToNodeFieldKeyList.get(idx) + "'}]->(toNode" + drpFieldToNodeFieldKeyList.get(idx)+") CREATE (fNode)-[:hasSelectedDropDownValue{fieldKey:'" + drpFieldFromNodeFieldKeyList.get(idx) + "'}]->(toNode" + drpFieldToNodeFieldKeyList.get(idx)+") WITH COLLECT(toString(toNode" + drpFieldToNodeFieldKeyList.get(idx) + ".nflowsId)) AS collectedIds,fNode SET fNode." + drpFieldFromNodeFieldKeyList.get(idx) + " = apoc.text.join(collectedIds,','), fNode." + drpFieldFromNodeFieldKeyList.get(idx) + "_stg = apoc.text.join(collectedIds,',') ";
					try {
						transaction.execute(deleteQuery, Collections.emptyMap());
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Having issue while deleting dropdown relationship --> "+ deleteQuery + " ");
					}
					try {
						transaction.execute(createQuery, Collections.emptyMap());
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Having issue while creating dropdown relationship --> "+ createQuery);
					}
				}
			});
		}	  
		return drpFieldFromNodeFieldKeyList.stream().distinct().map(data->new Output(data));
	}
	
	public class Output {
	    public String out;
	 
	    public Output(String out) {
	        this.out = out;
	    }
	}
}
