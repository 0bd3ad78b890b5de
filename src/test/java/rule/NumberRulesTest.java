/*
 * Calls the numeric rule functions from Cypher on the shared test database and checks each first
 * value. Whole results mostly come back as Long and others as Double. List arguments may hold
 * nulls, and a false flag as the last argument gives null in the Condition forms tried.
 */
package rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Average, Count, DifferenceNumber, Divide, Max and Min of numbers, Multiply, Percent, Round, SumNumber */
class NumberRulesTest extends PluginTest {

	@Test
	void average() {
		// the values and every column of every row count: (2 + 4 + 6 + 8) / 4
		assertEquals(5L, value("RETURN rule.function.averageCypher([2, 4], 'RETURN $a AS a, 8 AS b', {a: 6})"));
		assertEquals(1.5, value("RETURN rule.function.averageCondition([1, 2], null)"));
		// a column that is not a number gives no average
		assertNull(value("RETURN rule.function.averageCypher([2], 'RETURN \"x\" AS a', null)"));
		assertNull(value("RETURN rule.function.averageCondition([1, 2], false)"));
	}

	@Test
	void count() {
		rows("UNWIND [1, 2, 2] AS v CREATE (:Counted{v: v})");
		// The count column of the one query is the result; in the next call the counts per element
		// are added, 2 for v = 2 and 0 for v = 5.
		assertEquals(3L, value("RETURN rule.function.countCypher('MATCH (n:Counted) RETURN count(n) AS count', null, null)"));
		// a list in field1 runs the query once per element
		assertEquals(2L, value("RETURN rule.function.countCypher('MATCH (n:Counted) WHERE n.v = $field1 "
				+ "RETURN count(n) AS count', true, {field1: [2, 5]})"));
		assertNull(value("RETURN rule.function.countCypher('MATCH (n) RETURN count(n) AS count', false, null)"));
		// Every element counts, text and null included, and the count is an Integer; an empty list
		// gives null.
		assertEquals(3, value("RETURN rule.function.countCondition([1, 'a', null], null)"));
		assertNull(value("RETURN rule.function.countCondition([], null)"));
	}

	@Test
	void differenceOfNumbers() {
		// 10 - 3 - 2.5 = 4.5, with the null skipped.
		assertEquals(4.5, value("RETURN rule.function.differenceNumberCondition([10, null, 3, 2.5], null)"));
		// 10 - 4 = 6: the listed 1 takes no part once the query gives the columns.
		assertEquals(6L, value("RETURN rule.function.differenceNumberCypher([1], 'RETURN 10 AS a, 4 AS b')"));
		// Two rows, or a column that is not a number, give null.
		assertNull(value("RETURN rule.function.differenceNumberCypher(null, 'UNWIND [1, 2] AS a RETURN a')"));
		assertNull(value("RETURN rule.function.differenceNumberCypher(null, 'RETURN 10 AS a, \"x\" AS b')"));
	}

	@Test
	void divide() {
		// 7/2 = 3.5 and 6/3 = 2; a zero divisor gives null, but a zero dividend gives 0 even over
		// zero.
		assertEquals(Arrays.asList(3.5, 2L, null, 0L), value("RETURN [p IN [[7, 2], [6, 3], [5, 0], [0, 0]] | "
				+ "rule.function.divideCondition(p[0], p[1], null)]"));
		assertNull(value("RETURN rule.function.divideCondition(6, 3, false)"));
		// a column fills in the side whose argument is null
		assertEquals(2.5, value("RETURN rule.function.divideCypher(5, null, 'RETURN 2 AS field2')"));
		// Two rows in the query give null.
		assertNull(value("RETURN rule.function.divideCypher(null, null, 'UNWIND [1, 2] AS field1 RETURN field1, 1 AS field2')"));
	}

	@Test
	void maximumAndMinimumOfNumbers() {
		// the listed values and every column of every row of the query
		assertEquals(7L, value("RETURN rule.function.maxNumberCypher([1, 2.5], 'UNWIND [7, 3] AS x RETURN x', null)"));
		assertEquals(2.5, value("RETURN rule.function.maxNumberCondition([1, null, 2.5], null)"));
		assertNull(value("RETURN rule.function.maxNumberCondition([1, 2.5], false)"));
		assertEquals(9L, value("RETURN rule.function.getMax('RETURN $x AS max', {x: 9})"));
		assertEquals(-1L, value("RETURN rule.function.minNumberCypher([4], 'RETURN -1 AS a, 3 AS b', null)"));
		assertEquals(0.5, value("RETURN rule.function.minNumberCondition([3, null, 0.5], true)"));
		assertNull(value("RETURN rule.function.minNumberCondition([], null)"));
	}

	@Test
	void multiply() {
		// 2 x 3.5 = 7, a whole number and so a Long; below, an empty list leaves the product to
		// the columns, 2.5 x 3.
		assertEquals(7L, value("RETURN rule.function.multiplyCypher([2, 3.5], null)"));
		assertEquals(7.5, value("RETURN rule.function.multiplyCypher([], 'RETURN 2.5 AS a, 3 AS b')"));
		assertEquals(0L, value("RETURN rule.function.multiplyCypher(null, 'RETURN 0 AS a, 3 AS b')"));
		// A null element makes the product null, whereas sum skips it.
		assertNull(value("RETURN rule.function.multiplyCondition([2, null], null)"));
	}

	@Test
	void percentageChange() {
		// (150 - 120) / 120 x 100 = 25, so the second argument is the base.
		assertEquals(25L, value("RETURN rule.function.percentCondition(150, 120, null)"));
		// With field1 from the query, (70 - 80) / 80 x 100 = -12.5.
		assertEquals(-12.5, value("RETURN rule.function.percentCypher(null, 80, 'RETURN 70 AS field1')"));
		// A zero base gives null.
		assertNull(value("RETURN rule.function.percentCondition(150, 0, null)"));
	}

	@Test
	void roundUpAndDown() {
		// The digit count comes first: 2.25 to one place is 2.3.
		assertEquals(2.3, value("RETURN rule.function.roundCondition(1, 2.25, null)"));
		// The null column is skipped, and 2.5 to no places is 3.
		assertEquals(3L, value("RETURN rule.function.roundCypher(0, 'RETURN null AS a, 2.5 AS b', null)"));
		// Negative digits round left of the point: 1234 rounded up to hundreds is 1300.
		assertEquals(1300L, value("RETURN rule.function.roundUpCypher(-2, 'RETURN $x AS x', {x: 1234})"));
		// -2.99 rounded down to one place is -2.9, toward zero.
		assertEquals(-2.9, value("RETURN rule.function.roundDownCondition(1, -2.99, null)"));
		assertNull(value("RETURN rule.function.roundCondition(1, 2.25, false)"));
	}

	@Test
	void roundingDirectionsAreTheSpreadsheets() {
		// halves away from zero, and the decimal a double prints as
		assertEquals(List.of(-3L, 3L, 1.01), value("RETURN [p IN [[-2.5, 0], [2.5, 0], [1.005, 2]] | "
				+ "rule.function.roundCondition(p[1], p[0], null)]"));
		// up is away from zero, down toward it
		assertEquals(List.of(-1.3, 1.3, -1300L), value("RETURN [p IN [[-1.21, 1], [1.21, 1], [-1299, -2]] | "
				+ "rule.function.roundUpCondition(p[1], p[0], null)]"));
		// -1.29 and 1.29 to one place go to -1.2 and 1.2, and 1299 to hundreds goes to 1200.
		assertEquals(List.of(-1.2, 1.2, 1200L), value("RETURN [p IN [[-1.29, 1], [1.29, 1], [1299, -2]] | "
				+ "rule.function.roundDownCypher(p[1], 'RETURN $x AS x', {x: p[0]})]"));
	}

	@Test
	void sumOfNumbers() {
		assertEquals(6.5, value("RETURN rule.function.sumNumberCypher([1, 2], 'RETURN $a AS a, 0.5 AS b', {a: 3})"));
		assertEquals(3L, value("RETURN rule.function.sumNumberCondition([1, null, 2], null)"));
		assertNull(value("RETURN rule.function.sumNumberCondition([1, 2], false)"));
	}
}
