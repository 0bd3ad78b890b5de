/*
 * Calls the id generator and the record procedures from Cypher on the shared test database, and
 * checks their output and the graph they leave. The selected helper reads back, for each Record,
 * the ids linked through relationships that carry a field key, together with the record's value
 * and _stg properties. The dropdown and relationship tests compare all three.
 */
package rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.neo4j.graphdb.QueryExecutionException;

/** getnFlowsId and the procedures sequence, uniqueAcrossRecords*, updateDropdown, updateRelationship and runInBatches */
class RecordProceduresTest extends PluginTest {

	@Test
	void newIdsKeepIncreasing() {
		// Three ids from one query are distinct and ascending in the order produced.
		List<Object> ids = list("UNWIND range(1, 3) AS i RETURN collect(rule.function.getnFlowsId())");
		assertEquals(3, ids.stream().distinct().count());
		assertEquals(ids.stream().map(Long.class::cast).sorted().toList(), ids);
	}

	@Test
	void sequenceGivesItsNextValue() {
		// Sequence 7 has no last number, so it starts at 100 and steps by 5; sequence 8 goes from
		// its last 41 by 2 to 43.
		rows("CREATE (:Sequence{nflowsId: 7, sequenceStartFrom: 100, sequenceIncrementBy: 5}), "
				+ "(:Sequence{nflowsId: 8, sequenceStartFrom: 1, sequenceIncrementBy: 2, sequenceLastGeneratedNo: 41})");
		String next = "CALL rule.procedure.sequence($id) YIELD out RETURN out";
		assertEquals(List.of(100L, 105L, 110L), List.of(value(next, "id", "7"), value(next, "id", "7"), value(next, "id", "7")));
		assertEquals(43L, value(next, "id", "8"));
		// An unknown id, a blank one and non-numeric text all give null.
		assertNull(value(next, "id", "9"));
		assertNull(value(next, "id", " "));
		assertNull(value(next, "id", "abc"));
	}

	@Test
	void distinctValuesOrRows() {
		// Duplicates go and first-seen order stays; a false flag or an empty list yields no rows.
		assertEquals(List.of(1L, 2L, 3L), value("CALL rule.procedure.uniqueAcrossRecordsCondition([1, 2, 2, 3], null) YIELD out RETURN collect(out)"));
		assertEquals(List.of(), rows("CALL rule.procedure.uniqueAcrossRecordsCondition([1, 2, 2, 3], false) YIELD out RETURN out"));
		assertEquals(List.of(), rows("CALL rule.procedure.uniqueAcrossRecordsCondition([], null) YIELD out RETURN out"));
		// A given list is deduplicated and the query's row doesn't appear; with null, the query's
		// rows are deduplicated as maps, so rows 1, 1 and 2 give two.
		assertEquals(List.of("a"), value("CALL rule.procedure.uniqueAcrossRecordsCypher(['a', 'a'], 'RETURN 1 AS x', null) YIELD out RETURN collect(out)"));
		assertEquals(List.of(Map.of("x", 1L, "y", "b"), Map.of("x", 2L, "y", "b")), value("CALL rule.procedure.uniqueAcrossRecordsCypher(null, "
				+ "'UNWIND [1, 1, 2] AS x RETURN x, $y AS y', {y: 'b'}) YIELD out RETURN collect(out)"));
	}

	/**
	 * OPTIONAL MATCH keeps records with no link, and the ids are ordered before collect so they
	 * compare as a list.
	 */
	private static final String SELECTED = "MATCH (r:Record) OPTIONAL MATCH (r)-[s]->(v) WHERE s.fieldKey = $key "
			+ "WITH r, v ORDER BY v.nflowsId RETURN r.name AS name, collect(v.nflowsId) AS selected, r[$key] AS value, r[$key + '_stg'] AS staged ORDER BY name";

	private static List<Object> selected(String key) {
		List<Object> found = new ArrayList<>();
		rows(SELECTED, "key", key).forEach(row -> found.add(Arrays.asList(row.get("name"), row.get("selected"),
				sortedIds(row.get("value")), sortedIds(row.get("staged")))));
		return found;
	}

	/** A value joins the ids in the order the graph hands out the links */
	private static List<String> sortedIds(Object value) {
		// Sorting the split ids makes the comparison independent of that order.
		return Arrays.stream(((String) value).split(",")).sorted().toList();
	}

	@Test
	void setADropdownValueOnARecord() {
		// Values 11, 12 and 13 hang off one dropdown; r1 starts linked to 12 under the field key
		// and r2 with nothing; the internal ids of r1 and r2 come back.
		List<Object> ids = list("CREATE (d:Dropdowns), (d)-[:hasDropdownValues]->(v11:DropdownValues{nflowsId: 11}), "
				+ "(d)-[:hasDropdownValues]->(v12:DropdownValues{nflowsId: 12}), (d)-[:hasDropdownValues]->(:DropdownValues{nflowsId: 13}), "
				+ "(r1:Record{name: 'r1', `order-status`: '12'})-[:hasSelectedDropDownValue{fieldKey: 'order-status'}]->(v12), (r2:Record{name: 'r2'}) "
				+ "RETURN [r IN [r1, r2] | id(r)]");
		// r1 by value, in place of its old value; r2 from the values that r1 has then
		assertEquals(List.of("order-status"), value("CALL rule.procedure.updateDropdown($from, ['order-status', 'order-status'], [null, $to], "
				+ "['11,13', null], ['value', 'order-status']) YIELD out RETURN collect(out)", "from", ids, "to", ids.get(0)));
		// The arguments are parallel lists, one entry per record: r1's '11,13' replaces its link
		// to 12 with links to 11 and 13, and r2 copies r1's links and text; out holds the field
		// key once.
		assertEquals(List.of(List.of("r1", List.of(11L, 13L), List.of("11", "13"), List.of("11", "13")),
				List.of("r2", List.of(11L, 13L), List.of("11", "13"), List.of("11", "13"))),
				selected("order-status"));
	}

	@Test
	void setARelationshipValueOnARecord() {
		// Four entity records, 24 of them deleted; the internal ids of r1, r2 and r3 come back.
		List<Object> ids = list("CREATE (:EntityRecord{nflowsId: 21, code: 'A', isDeleted: false}), "
				+ "(:EntityRecord{nflowsId: 22, code: 'B', isDeleted: false}), (:EntityRecord{nflowsId: 23, code: 'B', isDeleted: false}), "
				+ "(:EntityRecord{nflowsId: 24, code: 'A', isDeleted: true}), (r1:Record{name: 'r1'}), (r2:Record{name: 'r2'}), "
				+ "(r3:Record{name: 'r3'}) RETURN [r IN [r1, r2, r3] | id(r)]");
		// by value, by a function that finds the records, and from the records that r1 has then
		String function = "rule.function.Entity('MATCH (n:EntityRecord{code: $code}) RETURN n.nflowsId AS nflowsId', {code: $code}, true)";
		assertEquals(List.of("vendor-id"), value("CALL rule.procedure.updateRelationship($from, ['vendor-id', 'vendor-id', 'vendor-id'], "
				+ "[null, null, $to], ['21,24', $function, null], ['value', 'function', 'vendor-id'], {code: 'B'}) YIELD out RETURN collect(out)",
				"from", ids, "to", ids.get(0), "function", function));
		// r1 links only 21 because 24 is deleted, yet its text keeps '21,24'; code B finds 22 and
		// 23 for r2; r3 copies r1's links, so its text is just '21'.
		List<Object> expected = List.of(List.of("r1", List.of(21L), List.of("21", "24"), List.of("21", "24")),
				List.of("r2", List.of(22L, 23L), List.of("22", "23"), List.of("22", "23")), List.of("r3", List.of(21L), List.of("21"), List.of("21")));
		assertEquals(expected, selected("vendor-id"));
		// a function that gives one id, not a list, fails the call and leaves r3 as it was
		assertThrows(QueryExecutionException.class, () -> rows("CALL rule.procedure.updateRelationship([$from], ['vendor-id'], [null], [$function], "
				+ "['function'], null)", "from", ids.get(2), "function", "rule.function.getMax('RETURN 22 AS max', null)"));
		assertEquals(expected, selected("vendor-id"));
	}

	private static final String RUN_IN_BATCHES = "CALL com.cypher.runInBatches($query, {}, $settings) YIELD result RETURN result";

	@Test
	void runCypherInBatches() {
		rows("CREATE (:T{v: 1}), (:T{v: 2})");
		// A batchSize of 1 over two ordered ids runs the query twice; the rows come back in batch
		// order, and both nodes are marked.
		assertEquals(List.of(Map.of("v", 1L), Map.of("v", 2L)), value(RUN_IN_BATCHES, "query",
				"MATCH (n:T) WHERE id(n) IN $batchIds SET n.done = true RETURN n.v AS v ORDER BY v",
				"settings", Map.of("batchQuery", "MATCH (n:T) WITH n ORDER BY n.v RETURN Id(n) AS batchId", "batchSize", 1)));
		assertEquals(List.of(true, true), value("MATCH (n:T) RETURN collect(n.done)"));
	}

	@Test
	void batchesHoldBatchSizeIdsAndTheRestGoesLast() {
		rows("UNWIND range(1, 5) AS v CREATE (:T{v: v})");
		// Five ids in batches of 2, the size given as text, are counted 2, 2 and 1.
		assertEquals(List.of(Map.of("n", 2L), Map.of("n", 2L), Map.of("n", 1L)), value(RUN_IN_BATCHES,
				"query", "MATCH (n:T) WHERE id(n) IN $batchIds RETURN count(n) AS n",
				"settings", Map.of("batchQuery", "MATCH (n:T) RETURN Id(n) AS batchId", "batchSize", "2")));
		// without a batch query, or with a query that takes no $batchIds, it runs once
		assertEquals(List.of(Map.of("x", 1L), Map.of("x", 2L)), value(RUN_IN_BATCHES, "query", "UNWIND [1, 2] AS x RETURN x",
				"settings", Map.of("batchQuery", "MATCH (n:T) RETURN Id(n) AS batchId")));
		// Empty settings and a query matching nothing give an empty list.
		assertTrue(list(RUN_IN_BATCHES, "query", "MATCH (n:T) WHERE n.v > 9 RETURN n", "settings", Map.of()).isEmpty());
	}
}
