/*
 * Runs the date rule functions through Cypher on the shared in-process database and compares the
 * first returned value with a ZonedDateTime, number or list. Most functions come as a Condition
 * form that takes its inputs as arguments and a Cypher form that reads them from a query string.
 * In several of them, a false flag as the last argument makes the result null. The graph is
 * emptied before each test, so each test builds the calendar nodes it needs.
 */
package rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.neo4j.graphdb.Transaction;

import rule.function.ConvertDataType;

/** BusinessDate, ConvertDataType, Date, DifferenceDate, SumDate, Max and Min of dates */
class DateRulesTest extends PluginTest {

	private static ZonedDateTime at(String text) {
		return ZonedDateTime.parse(text);
	}

	@Test
	void businessDaysSkipTheCalendarsWeekendsAndHolidays() {
		// The weekend names differ in case, 'Saturday' and 'SUNDAY', yet both days are skipped
		// below, so day names match regardless of case.
		rows("CREATE (c:BusinessCalendars{nflowsId: 1, isDeleted: false}), (c)-[:hasWeekend]->(:DropdownValues{dropDownValue: 'Saturday'}), "
				+ "(c)-[:hasWeekend]->(:DropdownValues{dropDownValue: 'SUNDAY'}), "
				+ "(c)-[:hasHoliday]->(:BusinessCalendarHolidays{holidayDate: '2023-01-09'})");
		// Friday 6 January: the weekend and the Monday holiday are passed over, both ways
		assertEquals(at("2023-01-10T10:00Z"), value("RETURN rule.function.businessDate(1, 1, datetime('2023-01-06T10:00Z'), null)"));
		// Three days from Friday 6 January are Tuesday 10, Wednesday 11 and Thursday 12; a true
		// flag acts like null.
		assertEquals(at("2023-01-12T10:00Z"), value("RETURN rule.function.businessDate(1, 3, datetime('2023-01-06T10:00Z'), true)"));
		// Two days back from Tuesday 10: Monday 9 is the holiday and 8 and 7 are the weekend, so
		// Friday 6 counts one and Thursday 5 two.
		assertEquals(at("2023-01-05T10:00Z"), value("RETURN rule.function.businessDate(1, -2, datetime('2023-01-10T10:00Z'), null)"));
		// A false flag returns the start date unchanged rather than null.
		assertEquals(at("2023-01-06T10:00Z"), value("RETURN rule.function.businessDate(1, 1, datetime('2023-01-06T10:00Z'), false)"));
		// a calendar whose holidays can't be read gives no date (its failed query leaves the transaction to roll back)
		rows("CREATE (:BusinessCalendars{nflowsId: 2, isDeleted: false})-[:hasHoliday]->(:BusinessCalendarHolidays{holidayDate: '09/01/2023'})");
		// The holiday '09/01/2023' is not in the ISO form the first calendar uses; the transaction
		// is opened by hand and closed without commit, so it is rolled back on close.
		try (Transaction tx = db.beginTx()) {
			assertNull(tx.execute("RETURN rule.function.businessDate(2, 1, datetime('2023-01-06T10:00Z'), null) AS d").next().get("d"));
		}
	}

	@Test
	void convertBetweenDataTypes() {
		// Whole numbers come back as Long and others as Double; text that is no number gives null,
		// which is why Arrays.asList is used here rather than List.of.
		assertEquals(Arrays.asList(12.5, 42L, null), value("RETURN [x IN ['12.50', '42', 'x'] | rule.function.cast(x, 'ST', 'NUM', null, false, null)]"));
		// with the regex flag, currency signs and thousands separators go
		assertEquals(-1234.5, value("RETURN rule.function.cast('-$1,234.50', 'ST', 'NUM', null, true, null)"));
		assertEquals(at("2023-01-02T00:00Z"), value("RETURN rule.function.cast('02/01/2023', 'ST', 'DATE', 'dd/MM/yyyy', false, null)"));
		// The fraction and the +05:30 offset after the pattern are still read, and the offset is
		// kept in the result.
		assertEquals(at("2023-01-02T11:15:13.5+05:30"), value("RETURN rule.function.cast('02-01-2023 11:15:13.5+05:30', 'ST', "
				+ "'DATEANDTIME', 'dd-MM-yyyy HH:mm:ss', false, null)"));
		assertEquals("1234.5", value("RETURN rule.function.cast(1234.5, 'NUM', 'ST', null, false, null)"));
		String date = "datetime('2023-01-02T11:15:13.5Z')";
		assertEquals("02/01/2023 11:15:13.5", value("RETURN rule.function.cast(" + date + ", 'DATEANDTIME', 'ST', 'dd/MM/yyyy HH:mm:ss', false, null)"));
		// The instant is formatted in UTC, so 11:15 at +05:30 becomes 05:45, and the half second
		// is appended after the seconds.
		assertEquals("02/01/2023 05:45:13.5", value("RETURN rule.function.cast(datetime('2023-01-02T11:15:13.5+05:30'), 'DATEANDTIME', 'ST', "
				+ "'dd/MM/yyyy HH:mm:ss', false, null)"));
		// The digits read as yyyyMMddHHmmssSSS: 2023 01 02 11 15 13 500 gives 20230102111513500.
		assertEquals(20230102111513500L, value("RETURN rule.function.cast(" + date + ", 'DATE', 'NUM', null, false, null)"));
		assertNull(value("RETURN rule.function.cast('42', 'ST', 'NUM', null, false, false)"));
		// a pair with no conversion
		assertNull(value("RETURN rule.function.cast(5, 'NUM', 'DATE', null, false, null)"));
	}

	@Test
	void mainPrintsASampleDateTime() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The finally block puts System.out back even when main throws, so later output is not
		// captured.
		System.setOut(new PrintStream(printed, true));
		try {
			ConvertDataType.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("2023-01-02T11:15:13Z", printed.toString().trim());
	}

	@Test
	void monthYearAndDayOfADate() {
		// Month 3, year 2023 and day of month 4 of 4 March 2023; a true flag works like null.
		assertEquals(List.of(3, 2023, 4), value("WITH datetime('2023-03-04T10:00Z') AS d RETURN [rule.function.monthCondition(d, null), "
				+ "rule.function.yearCondition(d, true), rule.function.dateCondition(d, null)]"));
		assertNull(value("RETURN rule.function.monthCondition(datetime(), false)"));
		String cypher = "'RETURN datetime(\"2023-03-04T10:00Z\") AS d'";
		// With a null field, each Cypher form takes its date from the one row and one column of
		// the query.
		assertEquals(List.of(3, 2023, 4), value("RETURN [rule.function.monthCypher(null, " + cypher + "), "
				+ "rule.function.yearCypher(null, " + cypher + "), rule.function.dateCypher(null, " + cypher + ")]"));
		// A given field wins over the query: December, not the query's March.
		assertEquals(12, value("RETURN rule.function.monthCypher(datetime('2023-12-01T00:00Z'), " + cypher + ")"));
		// Two rows give null, as do two columns below.
		assertNull(value("RETURN rule.function.yearCypher(null, 'UNWIND [1, 2] AS x RETURN datetime() AS d')"));
		assertNull(value("RETURN rule.function.dateCypher(null, 'RETURN datetime() AS d, 1 AS x')"));
	}

	@Test
	void differenceOfDates() {
		// field1 minus field2 in days, or field1 less the whole days of the values
		assertEquals(1.5f, value("RETURN rule.function.differenceDateCondition(datetime('2023-01-03T12:00Z'), datetime('2023-01-02T00:00Z'), null, null)"));
		// The values 1.5 and 2 count as 1 and 2 days, so 2 January less 3 days is 30 December.
		assertEquals(at("2022-12-30T00:00Z"), value("RETURN rule.function.differenceDateCondition(datetime('2023-01-02T00:00Z'), null, [1.5, 2], true)"));
		assertNull(value("RETURN rule.function.differenceDateCondition(datetime(), datetime(), null, false)"));
		// The query's columns fill both fields in order: a less b is minus half a day.
		assertEquals(-0.5f, value("RETURN rule.function.differenceDateCypher(null, null, null, "
				+ "'RETURN datetime(\"2023-01-02T00:00Z\") AS a, datetime(\"2023-01-02T12:00Z\") AS b')"));
		// With numeric columns after the date, 10 January less 2 and 1 days is 7 January.
		assertEquals(at("2023-01-07T00:00Z"), value("RETURN rule.function.differenceDateCypher(null, null, null, "
				+ "'RETURN datetime(\"2023-01-10T00:00Z\") AS a, 2 AS b, 1 AS c')"));
	}

	@Test
	void addDaysToADate() {
		// whole days, from the same instant in UTC
		assertEquals(at("2023-01-05T08:00Z"), value("RETURN rule.function.sumDateCondition(datetime('2023-01-02T10:00+02:00'), [1, null, 2.9], null)"));
		assertNull(value("RETURN rule.function.sumDateCondition(datetime(), [1], false)"));
		assertEquals(at("2023-01-04T10:00Z"), value("RETURN rule.function.sumDateCypher(datetime('2023-01-02T10:00Z'), [2], null, null)"));
		// the values count once when a query gives its one date, none without values, and there is no date without a field
		assertEquals(at("2023-01-04T10:00Z"), value("RETURN rule.function.sumDateCypher(datetime('2023-01-02T10:00Z'), [2], 'RETURN datetime() AS date1', null)"));
		assertEquals(at("2023-01-02T10:00Z"), value("RETURN rule.function.sumDateCypher(datetime('2023-01-02T10:00Z'), null, null, null)"));
		assertNull(value("RETURN rule.function.sumDateCypher(null, [2], null, null)"));
	}

	@Test
	void maximumAndMinimumOfDates() {
		// 10:00 at +02:00 is 08:00 UTC and 06:00 at -03:00 is 09:00 UTC, so the later instant has
		// the earlier clock time; null is skipped.
		String dates = "[datetime('2023-01-01T10:00+02:00'), null, datetime('2023-01-01T06:00-03:00')]";
		// the later and the earlier instant, in UTC
		assertEquals(at("2023-01-01T09:00Z"), value("RETURN rule.function.maxDateCondition(" + dates + ", null)"));
		assertEquals(at("2023-01-01T08:00Z"), value("RETURN rule.function.minDateCondition(" + dates + ", null)"));
		assertNull(value("RETURN rule.function.maxDateCondition(" + dates + ", false)"));
		String cypher = "'RETURN datetime(\"2023-02-01T00:00Z\") AS d'";
		// The listed date and the query's date are compared together: 1 February is the maximum,
		// and 1 January the minimum below.
		assertEquals(at("2023-02-01T00:00Z"), value("RETURN rule.function.maxDateCypher([datetime('2023-01-01T00:00Z')], " + cypher + ", null)"));
		assertEquals(at("2023-01-01T00:00Z"), value("RETURN rule.function.minDateCypher([datetime('2023-01-01T00:00Z')], " + cypher + ", null)"));
		assertEquals(at("2023-02-01T00:00Z"), value("RETURN rule.function.getMaxDate('RETURN $d AS max', {d: datetime('2023-02-01T00:00Z')})"));
	}
}
