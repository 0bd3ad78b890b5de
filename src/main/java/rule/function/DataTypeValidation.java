/*
 * Read procedure that checks node properties against expected type codes. It streams one
 * ErrorFields for each node with failures, mapping each failed code to its field names with "_stg"
 * removed. Null or empty values are skipped. NUM, DATE and DATEANDTIME values are tested with
 * UserFunctions, and any other code passes. A single FieldCodePojo serves as scratch state across
 * nodes and is reset after each one.
 */
package rule.function;

import com.dalrara.nflows.server.framework.UserFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.Procedure;

public class DataTypeValidation {

    @Context
    public GraphDatabaseService graphDb;
    @Context
    public Transaction transaction;

    @Procedure(name = "dataTypeValidation", mode = Mode.READ)
    public Stream<ErrorFields> dataTypeValidation(
            @Name("label") String label,
            @Name("fields") Map<String, String> fields,
            @Name("nflowsIds") List<Object> nflowsIds) {

        FieldCodePojo failedFields = new FieldCodePojo();
        List<ErrorFields> errorFields = new ArrayList<>();
        try {
            for (Object nflowsId : nflowsIds) {
                // Ids must arrive as Long values. Any exception, such as a missing node, ends the
                // whole loop and is printed, and only the errors gathered so far are streamed.
                Node stagingRecord = transaction.getNodeById((long) nflowsId);

                fields.entrySet().forEach(field -> {
                    Object value = stagingRecord.getProperty(field.getKey(), null);
                    if ((value != null && !value.toString().isEmpty()) && !checkValidationType(value, field.getValue())) {
                        // Failures are grouped by type. An existing list is swapped into
                        // fieldCode, extended and stored back, then fieldCode is reset. Example:
                        // a_stg and b_stg both failing NUM give {NUM: [a, b]}.
                        if (failedFields.getFieldWithDataType().containsKey(field.getValue())) {
                            failedFields.setFieldCode(failedFields.getFieldWithDataType().get(field.getValue()));
                            failedFields.getFieldCode().add(field.getKey().replace("_stg", ""));
                            failedFields.getFieldWithDataType().put(field.getValue(), failedFields.getFieldCode());
                            failedFields.setFieldCode(new ArrayList<>());
                        } else {
                            failedFields.getFieldCode().add(field.getKey().replace("_stg", ""));
                            failedFields.getFieldWithDataType().put(field.getValue(), failedFields.getFieldCode());
                            failedFields.setFieldCode(new ArrayList<>());
                        }
                    }
                });

                if(!failedFields.getFieldWithDataType().isEmpty()){
                    ErrorFields e = new ErrorFields();
                    e.nodeId = stagingRecord.getId();
                    // The map is handed to the result, and a fresh map is installed below so the
                    // next node cannot alter it.
                    e.fieldWithDataType = failedFields.getFieldWithDataType();
                    errorFields.add(e);
                }

                failedFields.setFieldWithDataType(new HashMap<>());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return errorFields.stream();
    }

    /**
     * Returns true for codes outside the three checked ones. DATEANDTIME values must match
     * "dd-MMM-yyyy HH:mm:ss".
     */
    private boolean checkValidationType(Object field, String type) {
        UserFunctions userFunctions = new UserFunctions();
        boolean isValidDataType = true;
        switch (type) {
            case "NUM":
                isValidDataType = userFunctions.isNumber(field);
                break;
            case "DATE":
                isValidDataType = userFunctions.isValidDate(field.toString());
                break;
            case "DATEANDTIME":
                isValidDataType = userFunctions.isValidDateWithFormat(field.toString(), "dd-MMM-yyyy HH:mm:ss");
                break;
            default:
                break;
        }
        return isValidDataType;
    }

}
