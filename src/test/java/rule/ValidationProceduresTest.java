/*
 * Tests four database procedures by creating nodes with Cypher, calling each procedure and reading
 * the results back. The two relationship procedures are checked through the ERRORS query, which
 * reads the links they made. The validation tests compare each returned row with the fields
 * expected to fail, through sorted, so the order of fields does not matter.
 */
package rule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** The procedures CreateRelationship, CreateRelationshipMultiple, dataTypeValidation and staticValidation */
class ValidationProceduresTest extends PluginTest {

	/**
	 * For each staging node, lists its message ids with the field codes on each link, in message
	 * order, plus its ignore flag and the hasError flags on its incoming entity links.
	 */
	private static final String ERRORS = "MATCH (s:Staging)-[r:hasError]->(m) WITH s, m, r ORDER BY m.order "
			+ "RETURN collect([id(m), [c IN r.field_code | c]]) AS errors, s.ignoredForRuleExecution AS ignored, "
			+ "[(s)<-[h:hasEntityStagingRecord]-() | h.hasError] AS flagged";

	@Test
	void linkStagingRecordsToErrorMessages() {
		// The staging id and second message id come back as strings because the procedures take
		// them as map keys; the first message id stays a number.
		Map<String, Object> ids = rows("CREATE (:Entity)-[:hasEntityStagingRecord]->(s:Staging), (m:Messages{order: 1}), (n:Messages{order: 2}) "
				+ "RETURN toString(id(s)) AS s, id(m) AS m, toString(id(n)) AS n").get(0);
		rows("CALL CreateRelationship($errors, $m)", "errors", Map.of(ids.get("s"), List.of("F1", "F2")), "m", ids.get("m"));
		List<Map<String, Object>> found = rows(ERRORS);
		assertEquals(List.of(List.of(ids.get("m"), List.of("F1", "F2"))), found.get(0).get("errors"));
		assertEquals(true, found.get(0).get("ignored"));
		assertEquals(List.of(true), found.get(0).get("flagged"));

		// The nested map goes from staging id to message id to field codes. The new link joins the
		// first, and ordering by message order puts n after m, with n's id compared as a Long.
		rows("CALL CreateRelationshipMultiple($errors)", "errors", Map.of(ids.get("s"), Map.of(ids.get("n"), List.of("F3"))));
		assertEquals(List.of(List.of(ids.get("m"), List.of("F1", "F2")), List.of(Long.valueOf((String) ids.get("n")), List.of("F3"))),
				rows(ERRORS).get(0).get("errors"));
	}

	@Test
	void dataTypeValidationListsTheFailingFieldsByType() {
		// Record a has bad numbers and a year-first date, b has a time without seconds, and c
		// passes every check, so only a and b get rows; a's empty note is not reported under NUM.
		List<Object> ids = list("CREATE (a:Staging{amount_stg: 'abc', price_stg: '1x', due_stg: '2023-01-02', at_stg: '02-Jan-2023 11:15:13', "
				+ "note_stg: ''}), (b:Staging{amount_stg: '12.5', due_stg: '02-Jan-2023', at_stg: '02-Jan-2023 11:15'}), "
				+ "(c:Staging{amount_stg: '-3', due_stg: '31-Dec-2023'}) RETURN [s IN [a, b, c] | id(s)]");
		// The keys carry the _stg suffix, which the results drop; other_stg is on no node and so
		// yields nothing.
		Map<String, String> types = Map.of("amount_stg", "NUM", "price_stg", "NUM", "due_stg", "DATE", "at_stg", "DATEANDTIME",
				"note_stg", "NUM", "other_stg", "ST");
		List<Map<String, Object>> found = rows("CALL dataTypeValidation('Staging', $types, $ids)", "types", types, "ids", ids);
		assertEquals(2, found.size());
		assertEquals(ids.get(0), found.get(0).get("nodeId"));
		assertEquals(ids.get(1), found.get(1).get("nodeId"));
		assertEquals(Map.of("NUM", List.of("amount", "price"), "DATE", List.of("due")), sorted(found.get(0).get("fieldWithDataType")));
		assertEquals(Map.of("DATEANDTIME", List.of("at")), sorted(found.get(1).get("fieldWithDataType")));
	}

	/** The lists of the map, in order: the fields come in the order of a map's keys */
	@SuppressWarnings("unchecked")
	private static Object sorted(Object lists) {
		// Copying into a TreeMap and sorting each list lets the comparison ignore the order of
		// keys and fields.
		Map<String, List<String>> map = new TreeMap<>((Map<String, List<String>>) lists);
		map.replaceAll((type, fields) -> fields.stream().sorted().toList());
		return map;
	}

	@Test
	void staticValidationListsMandatoryLengthAndPrecisionErrors() {
		// Record a breaks all three rules: '12345.678' fails a length of 4 and has three decimals,
		// 'abcd' exceeds 3, code is empty and status is missing. Record b passes, though '1234.5'
		// has six characters and its code is a single space.
		List<Object> ids = list("CREATE (a:Staging{primarynflowsId: 1, headersList: ['amount_stg', 'name_stg', 'code_stg', 'status_stg'], "
				+ "amount_stg: '12345.678', qty_stg: '12', name_stg: 'abcd', code_stg: ''}), "
				+ "(b:Staging{primarynflowsId: 2, headersList: ['amount_stg', 'name_stg', 'code_stg', 'status_stg'], "
				+ "amount_stg: '1234.5', qty_stg: '1.25', rate_stg: '5.', name_stg: 'abc', code_stg: ' ', status_stg: '11'}) "
				+ "RETURN [s IN [a, b] | id(s)]");
		List<Map<String, Object>> found = rows("CALL staticValidation($precision, $length, $fields, $ids, $mandatory, $codes)",
				"precision", Map.of("amount_stg", 2, "qty_stg", 2, "rate_stg", 2), "length", Map.of("amount_stg", 4, "name_stg", 3),
				"fields", Map.of("amount_stg", "NUM", "name_stg", "ST", "code_stg", "ST", "status_stg", "DRP"),
				"ids", ids, "mandatory", List.of("name_stg", "code_stg", "status_stg"),
				"codes", Map.of(" Mandatory ", 1L, " Length ", 2L, " Precision ", 3L));
		Map<String, Object> first = found.get(0);
		assertEquals(ids.get(0), first.get("id"));
		assertEquals(Map.of("mandatory", List.of("code", "status"), "length", List.of("amount", "name"), "precision", List.of("amount")),
				sorted(Map.of("mandatory", first.get("mandatoryFields"), "length", first.get("lengthErrorFields"), "precision",
						first.get("precisionErrorFields"))));
		// Each code is the value the codes map gives for that kind of error.
		assertEquals(List.of(1L, 2L, 3L), List.of(first.get("mandatoryErrorCode"), first.get("lengthErrorCode"), first.get("precisionErrorCode")));
		// a record without errors still has its row, with empty lists and no codes
		Map<String, Object> second = found.get(1);
		assertEquals(ids.get(1), second.get("id"));
		assertEquals(Arrays.asList(List.of(), List.of(), List.of(), null, null, null), Arrays.asList(second.get("mandatoryFields"),
				second.get("lengthErrorFields"), second.get("precisionErrorFields"), second.get("mandatoryErrorCode"),
				second.get("lengthErrorCode"), second.get("precisionErrorCode")));
	}
}
