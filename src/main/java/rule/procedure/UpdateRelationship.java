package rule.procedure;

import java.util.Collections;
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
		    if(params != null) {
		    	param = params;
		    }
			if (relFieldFromNodeList.get(idx) != null && relFieldToNodeList.get(idx) == null && relFieldFromNodeFieldKeyList.get(idx) != null && (relFieldToNodeFieldKeyList.get(idx).equals("value") || relFieldToNodeFieldKeyList.get(idx).equals("function"))) {
				String deleteQuery = " MATCH (fNode) WHERE ID(fNode) = " + relFieldFromNodeList.get(idx) + " MATCH (fNode)-[r:hasSelectedRelationshipValue{fieldKey:'" + relFieldFromNodeFieldKeyList.get(idx) + "'}]->(fNode" + relFieldFromNodeFieldKeyList.get(idx) + ") SET fNode." + relFieldFromNodeFieldKeyList.get(idx) + " = null , fNode." + relFieldFromNodeFieldKeyList.get(idx) + "_stg = null DELETE r ";
				String createQuery = " MATCH (fNode) WHERE ID(fNode) = " + relFieldFromNodeList.get(idx) + " MATCH (toNode:EntityRecord{isDeleted:false}) WHERE toNode.nflowsId IN [" + relFieldToValueList.get(idx) + "] CREATE (fNode)-[:hasSelectedRelationshipValue{fieldKey:'" + relFieldFromNodeFieldKeyList.get(idx) + "'}]->(toNode) SET fNode." + relFieldFromNodeFieldKeyList.get(idx) + " = '" + relFieldToValueList.get(idx) + "' , fNode." + relFieldFromNodeFieldKeyList.get(idx) + "_stg = '" + relFieldToValueList.get(idx) + "'";
				if(relFieldToNodeFieldKeyList.get(idx).equals("function")) {
					// the leading run of single quotes and the last single quote of the function expression become double quotes
					createQuery = " MATCH (fNode) WHERE ID(fNode) = " + relFieldFromNodeList.get(idx) + " with fNode," + relFieldToValueList.get(idx).replaceFirst("(?:')+", "\"").replaceAll("'(?=[^']*$)", "\"") + " as funresult MATCH (toNode:EntityRecord{isDeleted:false}) ";
					createQuery += " WHERE toNode.nflowsId IN funresult ";
					createQuery += " CREATE (fNode)-[:hasSelectedRelationshipValue{fieldKey:'" + relFieldFromNodeFieldKeyList.get(idx) + "'}]->(toNode) SET fNode." + relFieldFromNodeFieldKeyList.get(idx);
					createQuery += " = apoc.text.replace(apoc.convert.toString(funresult), '[^0-9,\\,]', '') , fNode." + relFieldFromNodeFieldKeyList.get(idx) + "_stg";
					createQuery += " = apoc.text.replace(apoc.convert.toString(funresult), '[^0-9,\\,]', '')";
					deleteQuery = " MATCH (fNode) WHERE ID(fNode) = " + relFieldFromNodeList.get(idx) + " MATCH (fNode)-[r:hasSelectedRelationshipValue{fieldKey:'" + relFieldFromNodeFieldKeyList.get(idx) + "'}]->(fNode" + relFieldFromNodeFieldKeyList.get(idx) + ") where " + relFieldToValueList.get(idx).replaceFirst("(?:')+", "\"").replaceAll("'(?=[^']*$)", "\"") + " is not null SET fNode." + relFieldFromNodeFieldKeyList.get(idx) + " = null , fNode." + relFieldFromNodeFieldKeyList.get(idx) + "_stg = null DELETE r ";
				}
				try {
					transaction.execute(deleteQuery, param);
				} catch (Exception e) {
				    LOGGER.log(Level.SEVERE, "Having issue while deleting relationship --> "+ deleteQuery + " ");
				}
				try {
					transaction.execute(createQuery, param);
				} catch (Exception e) {
				    LOGGER.log(Level.SEVERE, "Having issue while creating relationship --> "+ createQuery);
				}
			} else if (relFieldFromNodeList.get(idx) != null && relFieldToNodeList.get(idx) != null && relFieldFromNodeFieldKeyList.get(idx) != null && relFieldToNodeFieldKeyList.get(idx) != null) {
				String deleteQuery = " MATCH (fNode) WHERE ID(fNode) = " + relFieldFromNodeList.get(idx) + " MATCH (fNode)-[r:hasSelectedRelationshipValue{fieldKey:'" + relFieldFromNodeFieldKeyList.get(idx) + "'}]->(fNode" + relFieldFromNodeFieldKeyList.get(idx) + ") SET fNode." + relFieldFromNodeFieldKeyList.get(idx) + " = null, fNode." + relFieldFromNodeFieldKeyList.get(idx) + "_stg = null DELETE r ";
				String createQuery = " MATCH (fNode) WHERE ID(fNode) = " + relFieldFromNodeList.get(idx) + " MATCH (toNode) WHERE ID(toNode) = " + relFieldToNodeList.get(idx)+" MATCH (toNode)-[:hasSelectedRelationshipValue{fieldKey:'" + relFieldToNodeFieldKeyList.get(idx) + "'}]->(toNode" + relFieldToNodeFieldKeyList.get(idx)+") CREATE (fNode)-[:hasSelectedRelationshipValue{fieldKey:'" + relFieldFromNodeFieldKeyList.get(idx) + "'}]->(toNode" + relFieldToNodeFieldKeyList.get(idx)+") WITH COLLECT(toString(toNode" + relFieldToNodeFieldKeyList.get(idx) + ".nflowsId)) AS collectedIds,fNode SET fNode." + relFieldFromNodeFieldKeyList.get(idx) + " = apoc.text.join(collectedIds,','), fNode." + relFieldFromNodeFieldKeyList.get(idx) + "_stg = apoc.text.join(collectedIds,',') ";
				try {
					transaction.execute(deleteQuery, Collections.emptyMap());
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Having issue while deleting relationship --> "+ deleteQuery + " ");
				}
				try {
					transaction.execute(createQuery, Collections.emptyMap());
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Having issue while creating relationship --> "+ createQuery);
				}
			}
		});
	}
	return relFieldFromNodeFieldKeyList.stream().distinct().map(data->new Output(data));
}

public class Output {
    public String out;
 
    public Output(String out) {
        this.out = out;
    }
}
}
