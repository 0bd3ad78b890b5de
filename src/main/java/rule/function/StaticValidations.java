/*
 * A Neo4j read procedure that checks staged nodes against mandatory, length and decimal-precision
 * rules and streams one error record per node id. For each id, staticValidation loads the node
 * from the injected transaction and runs the three checks in turn. Each check returns the
 * offending property names with "_stg" and double quotes removed. A list and its error code are
 * set on the record only when that list is non-empty. A node that passes every check still yields
 * a record that carries just its id.
 */
package rule.function;

import java.util.ArrayList;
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

public class StaticValidations {

    /**
     * Neo4j injects both context fields on each call, and only transaction is read here.
     */
    @Context
    public GraphDatabaseService graphDb;

    @Context
    public Transaction transaction;

    /**
     * Output records follow the order of nflowsIds. fields maps property names to a type tag such
     * as "NUM", "DRP" or "REL_FLDS", and both the mandatory and the length checks read it.
     */
    @Procedure(name = "staticValidation", mode = Mode.READ)
    public Stream<ErrorFieldsList> staticValidation(@Name("fieldsAndPrecision") Map<String, Object> fieldsAndPrecision,
            @Name("fieldsAndLength") Map<String, Object> fieldsAndLength, @Name("fields") Map<String, Object> fields,
            @Name("nflowsIds") List<Long> nflowsIds, @Name("mandatoryListIds") List<String> mandatoryListIds,
            @Name("errorCodeList") Map<String, Object> errorCodeList) {
        List<ErrorFieldsList> errorFields = new ArrayList<>();

        for (Object nflowsId : nflowsIds) {
            // getNodeById throws if no node has this id, which aborts the whole procedure call
            // rather than skipping the id.
            Node entityStagingRecord = transaction.getNodeById((Long) nflowsId);

            List<String> mandatoryLists = mandatoryValidation(entityStagingRecord, fields, mandatoryListIds);
            List<String> lengthFieldErrorLists = fieldLengthValidation(entityStagingRecord, fieldsAndLength, fields);
            List<String> precisionFieldErrorLists = numberPrecisionValidation(entityStagingRecord, fieldsAndPrecision);

            ErrorFieldsList errorFieldsList = new ErrorFieldsList();
            errorFieldsList.setId(entityStagingRecord.getId());
            if (mandatoryLists != null && !mandatoryLists.isEmpty()) {
                errorFieldsList.setMandatoryFields(mandatoryLists);
                // Error codes are looked up by these exact keys, spaces included, and a missing
                // key leaves the code null. A value that is not a Long, as Cypher integers are,
                // makes the cast throw.
                errorFieldsList.setMandatoryErrorCode((Long) errorCodeList.get(" Mandatory "));
            }
            if (lengthFieldErrorLists != null && !lengthFieldErrorLists.isEmpty()) {
                errorFieldsList.setLengthErrorFields(lengthFieldErrorLists);
                errorFieldsList.setLengthErrorCode((Long) errorCodeList.get(" Length "));
            }
            if (precisionFieldErrorLists != null && !precisionFieldErrorLists.isEmpty()) {
                errorFieldsList.setPrecisionErrorFields(precisionFieldErrorLists);
                errorFieldsList.setPrecisionErrorCode((Long) errorCodeList.get(" Precision "));
            }
            // The record is added whether or not any list was set.
            errorFields.add(errorFieldsList);
        }
        return errorFields.stream();
    }

    /**
     * Returns the names of required properties that are absent or empty. A property is checked
     * only if it appears in the node's headersList, in mandatoryListIds and as a key of fields.
     * Properties tagged "DRP" or "REL_FLDS" are always checked, while any other tag is checked
     * only when the node has a primarynflowsId property.
     */
    public List<String> mandatoryValidation(Node entityStagingRecord, Map<String, Object> fields,
            List<String> mandatoryListIds) {
        List<String> mandatoryList = new ArrayList<String>();
        // This read has no default, so a node without a headersList string array makes getProperty
        // throw.
        String[] headerList = (String[]) entityStagingRecord.getProperty("headersList");
        List<String> data = new ArrayList<>();
        for (String headerField : headerList) {
            if (mandatoryListIds.contains(headerField)) {
                data.add(headerField);
            }
        }
        fields.entrySet().stream().filter(r -> data.contains(r.getKey())).forEach(field -> {
            Object primarynFlowsId = entityStagingRecord.getProperty("primarynflowsId", null);
            if (primarynFlowsId != null && data.contains(field.getKey()) && !field.getValue().equals("DRP")
                    && !field.getValue().equals("REL_FLDS")) {
                Object currentField = entityStagingRecord.getProperty(field.getKey(), null);
                if (!mandatoryCheck(currentField)) {
                    // For example, a key "\"price_stg\"" is reported as price.
                    mandatoryList.add(field.getKey().replace("_stg", "").replace("\"", ""));
                }
            } else if (mandatoryListIds != null && mandatoryListIds.contains(field.getKey())
                    && (field.getValue().equals("DRP") || field.getValue().equals("REL_FLDS"))) {
                Object currentField = entityStagingRecord.getProperty(field.getKey(), null);
                if (!mandatoryCheck(currentField)) {
                    mandatoryList.add(field.getKey().replace("_stg", "").replace("\"", ""));
                }
            }
        });
        return mandatoryList;
    }

    /**
     * fields maps each property to the largest allowed number of fraction digits, and properties
     * the node lacks are skipped.
     */
    public List<String> numberPrecisionValidation(Node entityStagingRecord, Map<String, Object> fields) {
        List<String> precisionFieldErrorLists = new ArrayList<String>();
        fields.entrySet().forEach(field -> {
            Object currentField = entityStagingRecord.getProperty(field.getKey(), null);
            if (currentField != null && (exceedsPrecision(currentField, field.getValue()))) {
                precisionFieldErrorLists.add(field.getKey().replace("_stg", "").replace("\"", ""));
            }
        });
        return precisionFieldErrorLists;
    }

    /**
     * fields maps each property to its maximum length, and fieldTypes supplies its type tag. Every
     * key checked here must also be a key of fieldTypes, because its tag is dereferenced directly.
     */
    public List<String> fieldLengthValidation(Node entityStagingRecord, Map<String, Object> fields,
            Map<String, Object> fieldTypes) {
        List<String> lengthFieldErrorLists = new ArrayList<String>();
        fields.entrySet().forEach(field -> {
            Object currentField = entityStagingRecord.getProperty(field.getKey(), null);
            if (currentField != null) {
                // A "NUM" value is measured by its integer part alone, while any other value is
                // measured by its full string length.
                if (fieldTypes.get(field.getKey()).equals("NUM")
                        && exceedsLength(currentField, field.getValue(), fieldTypes.get(field.getKey()).toString())) {
                    lengthFieldErrorLists.add(field.getKey().replace("_stg", "").replace("\"", ""));
                } else if (exceedsLength(currentField, field.getValue(), fieldTypes.get(field.getKey()).toString())) {
                    lengthFieldErrorLists.add(field.getKey().replace("_stg", "").replace("\"", ""));
                }
            }
        });
        return lengthFieldErrorLists;
    }

    /**
     * A value counts as present unless it is null or its string form is empty, so a blank "  "
     * passes.
     */
    private boolean mandatoryCheck(Object currentField) {
        boolean isValuePresent = true;
        if (currentField == null) {
            isValuePresent = false;
        } else if (currentField.toString().length() == 0) {
            isValuePresent = false;
        }
        return isValuePresent;
    }

    private boolean exceedsPrecision(Object currentField, Object precision) {
        boolean exceedsPrecision = false;
        if (currentField != null && currentField.toString().contains(".")) {
            // With limit -1 the split keeps a trailing empty part. "12.345" with precision 2 gives
            // "345", and since 3 > 2 it exceeds. "12." gives "", which never exceeds. A value with
            // no dot never exceeds.
            String numberField = currentField.toString().split("\\.", -1)[1];
            exceedsPrecision = numberField.length() > Long.valueOf(precision.toString());
        }
        return exceedsPrecision;
    }

    /**
     * Limits are parsed from their string form, so 4 and "4" behave alike. For example, "NUM" with
     * "12345.67" and limit 4 compares "12345", and since 5 > 4 it exceeds. A text "abc" with limit
     * 3 does not exceed.
     */
    private boolean exceedsLength(Object currentField, Object length, String dataType) {
        boolean exceedsLength = true;
        if (dataType.equals("NUM")) {
            String numberField = currentField.toString().split("\\.")[0];
            exceedsLength = numberField.length() > Long.valueOf(length.toString());
        } else {
            exceedsLength = currentField.toString().length() > Long.valueOf(length.toString());
        }

        return exceedsLength;
    }
}
