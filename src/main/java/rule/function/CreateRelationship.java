/*
 * Write procedures that flag records as erroneous. Each record node gets a new hasError
 * relationship to an error-message node, holding the failing field codes as field_code. Then the
 * record's incoming hasEntityStagingRecord relationship is set to hasError=true and the node to
 * ignoredForRuleExecution=true. CreateRelationship links many records to one error node, while
 * CreateRelationshipMultiple maps each record to several error nodes with their own field codes.
 */
package rule.function;

import java.util.List;
import java.util.Map;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.Procedure;

public class CreateRelationship {

    @Context
    public GraphDatabaseService graphDb;
    @Context
    public Transaction transaction;

    @Procedure(name = "CreateRelationship", mode = Mode.WRITE)
    public void createRelationship(@Name("id") Map<String, List<String>> id, @Name("errMsgNode") long errorMsgNodeId) {
        Node errMsgNode = transaction.getNodeById(errorMsgNodeId);

        id.entrySet().forEach(map -> {
            Node fromNode = transaction.getNodeById(Long.parseLong(map.getKey()));
            // Locking the record first makes concurrent calls on the same node wait for each
            // other.
            transaction.acquireWriteLock(fromNode);
            Relationship errorRel = fromNode.createRelationshipTo(errMsgNode, RelationshipType.withName("hasError"));
            setFieldCode(errorRel, map.getValue());
            // Requires exactly one incoming hasEntityStagingRecord relationship. With none the
            // result is null and setProperty fails; with several, Neo4j throws. Each call adds a
            // new hasError relationship, even when one already exists.
            Relationship entityStagingRecordRel = fromNode.getSingleRelationship(RelationshipType.withName("hasEntityStagingRecord"), Direction.INCOMING);
            entityStagingRecordRel.setProperty("hasError", true);
            fromNode.setProperty("ignoredForRuleExecution", true);
        });

    }

    @Procedure(name = "CreateRelationshipMultiple", mode = Mode.WRITE)
    public void createRelationship(@Name("id") Map<String, Map<String, List<String>> > batchMap) {

        batchMap.entrySet().forEach(map -> {
            Node fromNode = transaction.getNodeById(Long.parseLong(map.getKey()));
            Map<String, List<String>> errorFieldsKeys = map.getValue();
            transaction.acquireWriteLock(fromNode);
            errorFieldsKeys.entrySet().forEach(errorKeys -> {
                Node errMsgNode = transaction.getNodeById(Long.parseLong(errorKeys.getKey()));
                Relationship errorRel = fromNode.createRelationshipTo(errMsgNode, RelationshipType.withName("hasError"));
                setFieldCode(errorRel, errorKeys.getValue());
            });
            Relationship entityStagingRecordRel = fromNode.getSingleRelationship(RelationshipType.withName("hasEntityStagingRecord"), Direction.INCOMING);
            entityStagingRecordRel.setProperty("hasError", true);
            fromNode.setProperty("ignoredForRuleExecution", true);
        });
    }


    /**
     * Neo4j properties accept arrays rather than lists, so the codes are copied into a String[].
     * An empty list stores an empty array.
     */
    private void setFieldCode(Relationship errorRel, List<String> value) {
        String[] fieldCodeArray = new String[value.size()];
        for (int i = 0; i < value.size(); i++) {
            fieldCodeArray[i] = value.get(i);
        }
        errorRel.setProperty("field_code", fieldCodeArray);
    }


}
