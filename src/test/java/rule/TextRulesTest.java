/*
 * Calls the text rule functions from Cypher on the shared test database. A Condition form takes
 * its inputs as arguments, and a Cypher form reads them from a query string. The left, right,
 * length, lower, upper and substring Cypher forms need one row of one column, and a false flag
 * gives null.
 */
package rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Changed, Entity, HasValue, Left, Length, Lower, Right, SubString, Upper, Max and Min of text */
class TextRulesTest extends PluginTest {

	@Test
	void hasAFieldChanged() {
		// Record 1 has amount 10 and the selected dropdown value 5; record 2 has neither.
		rows("CREATE (:Invoice:EntityRecord{nflowsId: 1, amount: 10})-[:hasSelectedDropDownValue]->(:DropdownValues{nflowsId: 5}), "
				+ "(:Invoice:EntityRecord{nflowsId: 2})");
		// The given value is compared with the stored field: 10 is unchanged, 12 a change.
		assertEquals(List.of(false, true), value("RETURN [v IN [10, 12] | rule.function.changed('Invoice', 'amount', 'NUM', v, 1)]"));
		// A DRP value is compared by its nflowsId with the selected dropdown value: 5 is the same,
		// 6 a change.
		assertEquals(List.of(false, true), value("RETURN [v IN [{nflowsId: 5}, {nflowsId: 6}] | "
				+ "rule.function.changed('Invoice', 'status', 'DRP', v, 1)]"));
		// a record with no dropdown value yet
		assertEquals(List.of(true, false), value("RETURN [v IN [{nflowsId: 5}, null] | rule.function.changed('Invoice', 'status', 'DRP', v, 2)]"));
		assertEquals(true, value("RETURN rule.function.changedCypher('RETURN true AS changed')"));
	}

	@Test
	void idsOfTheRecordsAQueryFinds() {
		rows("UNWIND [1, 2] AS id CREATE (:Vendor{nflowsId: id, code: 'A'})");
		String query = "'MATCH (n:Vendor{code: $code}) RETURN n.nflowsId AS nflowsId ORDER BY nflowsId'";
		// A true flag returns every id found, in the query's order.
		assertEquals(List.of(1L, 2L), value("RETURN rule.function.Entity(" + query + ", {code: 'A'}, true)"));
		// a single-record selection finds nothing when the query finds several
		assertNull(value("RETURN rule.function.Entity(" + query + ", {code: 'A'}, false)"));
		assertNull(value("RETURN rule.function.Entity(' ', null, true)"));
	}

	@Test
	void hasAndDoesNotHaveValue() {
		// Empty text counts as a value, null has none, and a false flag gives null.
		assertEquals(Arrays.asList(true, false, null), value("RETURN [rule.function.hasValueCondition('', null), "
				+ "rule.function.hasValueCondition(null, true), rule.function.hasValueCondition('x', false)]"));
		// A null column makes the answer false; a field given with a blank query is true; empty
		// text over two rows still counts as present.
		assertEquals(Arrays.asList(false, true, true), value("RETURN [rule.function.hasValueCypher(null, 'RETURN 1 AS a, null AS b'), "
				+ "rule.function.hasValueCypher('x', ' '), rule.function.hasValueCypher(null, 'UNWIND [1, 2] AS a RETURN a, \"\" AS b')]"));
		assertEquals(Arrays.asList(false, true, null), value("RETURN [rule.function.doesNotHaveValueCondition('', null), "
				+ "rule.function.doesNotHaveValueCondition(null, true), rule.function.doesNotHaveValueCondition(null, false)]"));
		// The query decides even with 'x' as the field: a null column gives true, while rows null
		// then 1 give false.
		assertEquals(Arrays.asList(true, false), value("RETURN [rule.function.doesNotHaveValueCypher('x', 'RETURN null AS a'), "
				+ "rule.function.doesNotHaveValueCypher(null, 'UNWIND [null, 1] AS a RETURN a')]"));
	}

	@Test
	void leftAndRightCharacters() {
		// 2.9 takes 2 characters, 10 is more than the text and so gives all of it, and a negative
		// count gives null.
		assertEquals(Arrays.asList("ab", "abc", null), value("RETURN [n IN [2.9, 10, -1] | rule.function.leftCondition(n, 'abc', null)]"));
		assertEquals("AB", value("RETURN rule.function.leftCypher(2, null, 'RETURN \"ABCDE\" AS x')"));
		assertEquals(Arrays.asList("DE", "ABCDE", null), value("RETURN [n IN [2, 9, -1] | rule.function.rightCondition(n, 'ABCDE', true)]"));
		assertEquals("DE", value("RETURN rule.function.rightCypher(2, null, 'RETURN \"ABCDE\" AS x')"));
		assertNull(value("RETURN rule.function.rightCondition(2, 'ABCDE', false)"));
	}

	@Test
	void length() {
		// A given text wins, so '' has length 0 and the query is not used; null falls back to the
		// query's text.
		assertEquals(0, value("RETURN rule.function.lengthCypher('', 'RETURN \"ignored\" AS x')"));
		assertEquals(5, value("RETURN rule.function.lengthCypher(null, 'RETURN \"hello\" AS x')"));
		assertEquals(3, value("RETURN rule.function.lengthCondition('abc', null)"));
		assertNull(value("RETURN rule.function.lengthCondition('abc', false)"));
	}

	@Test
	void lowerAndUpperCase() {
		assertEquals("mixed case", value("RETURN rule.function.lowerCypher(null, 'RETURN \"MiXed CaSe\" AS x')"));
		assertEquals("abc", value("RETURN rule.function.lowerCondition('ABC', null)"));
		assertEquals("MIXED CASE", value("RETURN rule.function.upperCypher(null, 'RETURN \"MiXed CaSe\" AS x')"));
		assertEquals("ABC", value("RETURN rule.function.upperCondition('abc', true)"));
		assertNull(value("RETURN rule.function.upperCondition('abc', false)"));
	}

	@Test
	void subString() {
		// The start is 1-based and followed by a length: (2, 3) is 'BCD', (5, 10) is clipped to
		// 'EF', and a start past the end gives null.
		assertEquals(Arrays.asList("BCD", "EF", null), value("RETURN [p IN [[2, 3], [5, 10], [7, 1]] | "
				+ "rule.function.subStringCondition(p[0], p[1], 'ABCDEF', null)]"));
		// The query's text is trimmed first; without trimming, position 2 of '  ABCDEF ' would be
		// a space.
		assertEquals("BCD", value("RETURN rule.function.subStringCypher(2, 3, null, 'RETURN \"  ABCDEF \" AS x')"));
		assertNull(value("RETURN rule.function.subStringCondition(2, 3, 'ABCDEF', false)"));
	}

	@Test
	void maximumAndMinimumOfText() {
		// the text that sorts last, or first, of all the query returns
		assertEquals("c", value("RETURN rule.function.maxTextCypher('UNWIND [\"b\", \"c\", \"a\"] AS x RETURN x', null)"));
		// By text order, 'c' sorts last and 'a' first; the query's parameters are passed through.
		assertEquals("a", value("RETURN rule.function.minTextCypher('UNWIND $xs AS x RETURN x', {xs: ['b', 'a', 'c']})"));
	}

	@Test
	void cypherVariantsTakeOneRowOfOneColumn() {
		String twoRows = "'UNWIND [\"ab\", \"cd\"] AS x RETURN x'";
		String twoColumns = "'RETURN \"ab\" AS x, \"cd\" AS y'";
		// Both shapes, two rows or two columns, give null for each of the six functions.
		for (String cypher : List.of(twoRows, twoColumns)) {
			assertEquals(Arrays.asList(null, null, null, null, null, null), value("RETURN [rule.function.leftCypher(1, null, " + cypher
					+ "), rule.function.rightCypher(1, null, " + cypher + "), rule.function.lengthCypher(null, " + cypher
					+ "), rule.function.lowerCypher(null, " + cypher + "), rule.function.upperCypher(null, " + cypher
					+ "), rule.function.subStringCypher(1, 1, null, " + cypher + ")]"));
		}
	}
}
