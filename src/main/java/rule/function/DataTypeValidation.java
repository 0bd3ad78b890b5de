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

    /**
     * fields maps a property key to a type name. For each node id, which must be a Long, failing
     * fields are grouped by type, with "_stg" removed from their names. Null and empty values are
     * skipped. Only nodes with at least one failure are emitted. An exception stops the loop, and
     * what was gathered so far is returned.
     */
    @Procedure(name = "dataTypeValidation", mode = Mode.READ)
    public Stream<ErrorFields> dataTypeValidation(
            @Name("label") String label,
            @Name("fields") Map<String, String> fields,
            @Name("nflowsIds") List<Object> nflowsIds) {

        FieldCodePojo obj = new FieldCodePojo();
        List<ErrorFields> errorFields = new ArrayList<>();
        try {
            for (Object nflowsId : nflowsIds) {
                Node staggingrecord = transaction.getNodeById((long) nflowsId);

                fields.entrySet().forEach(field -> {
                    Object o = staggingrecord.getProperty(field.getKey(), null);
                    if ((o != null && !o.toString().isEmpty()) && !checkValidationType(o, field.getValue())) {
                        // If the type already has a list, the field is appended to it. Otherwise a
                        // new list is started. The working list is reset afterwards so the next
                        // type never shares it.
                        if (obj.getFieldWithDataType().containsKey(field.getValue())) {
                            obj.setFieldCode(obj.getFieldWithDataType().get(field.getValue()));
                            obj.getFieldCode().add(field.getKey().replace("_stg", ""));
                            obj.getFieldWithDataType().put(field.getValue(), obj.getFieldCode());
                            obj.setFieldWithDataType(obj.getFieldWithDataType());
                            obj.setFieldCode(new ArrayList<>());
                        } else {
                            obj.getFieldCode().add(field.getKey().replace("_stg", ""));
                            obj.getFieldWithDataType().put(field.getValue(), obj.getFieldCode());
                            obj.setFieldWithDataType(obj.getFieldWithDataType());
                            obj.setFieldCode(new ArrayList<>());
                        }
                    }
                });

                if(!obj.getFieldWithDataType().isEmpty()){
                    ErrorFields e = new ErrorFields();
                    e.nodeId = staggingrecord.getId();
                    e.fieldWithDataType = obj.getFieldWithDataType();
                    errorFields.add(e);
                }

                // The map is replaced rather than cleared because the emitted ErrorFields still
                // holds the previous map.
                obj.setFieldWithDataType(new HashMap<>());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return errorFields.stream();
    }

    /**
     * Unknown type names always pass. DATEANDTIME expects text like "02-Jan-2023 11:15:13".
     */
    private boolean checkValidationType(Object field, String type) {
        UserFunctions function = new UserFunctions();
        boolean isValidDataType = true;
        switch (type) {
            case "NUM":
                isValidDataType = function.isNumber(field);
                break;
            case "DATE":
                isValidDataType = function.isValidDate(field.toString());
                break;
            case "DATEANDTIME":
                isValidDataType = function.isValidDateWithFormat(field.toString(), "dd-MMM-yyyy HH:mm:ss");
                break;
            default:
                break;
        }
        return isValidDataType;
    }

}
