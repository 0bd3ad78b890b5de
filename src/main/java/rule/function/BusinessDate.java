/*
 * Shifts a date forward or backward by a number of business days using a calendar stored in the
 * graph. One query loads the calendar's weekend day names and holiday dates. The date then moves a
 * day at a time and counts down only on days that are neither. The date comes back unchanged if
 * any input is null, the condition is false or the count is zero, and null if the query fails.
 */
package rule.function;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.UserFunction;

public class BusinessDate {
	@Context
	public Transaction transaction;
	
	/**
	 * Moves the date by the given number of business days, skipping the calendar's weekends and holidays
	 */
	@UserFunction("rule.function.businessDate")
	@Description("returns the business date based on them parameters provided")
	public ZonedDateTime businessDate(@Name("businessCalendar") Number businessCalendarId, @Name("numberOfBusinessDays") Number numberOfBusinessDays, @Name("field") ZonedDateTime dateField, @Name("condition") Boolean condition){
		if(dateField != null && numberOfBusinessDays != null && businessCalendarId != null &&(condition == null || condition)) { 
			// The calendar id is concatenated into the query as a long. The optional matches give
			// one row per weekend and holiday pair, and the sets drop the duplicates.
			String cypher = "MATCH (n:BusinessCalendars{nflowsId:"+businessCalendarId.longValue()+", isDeleted:FALSE})\r\n" + 
					"OPTIONAL MATCH (n)-[:hasWeekend]" + 
					"->(wk:DropdownValues)\r\n" + 
					"OPTIONAL MATCH (n)-[:hasHoliday]->(bch:BusinessCalendarHolidays)\r\n" + 
					"RETURN wk.dropDownValue AS `weekend`, datetime(bch.holidayDate) AS `holiday`;";
			Set<String> weekends = new HashSet<>();
			Set<LocalDate> holidays = new HashSet<>();
			try ( Result result = transaction.execute( cypher, Collections.emptyMap() )){
				while(result.hasNext()) {
					Map<String, Object> row = result.next();
					if(row.get("weekend") != null)
						weekends.add(row.get("weekend").toString().toLowerCase());
					if(row.get("holiday") != null)
						holidays.add(((ZonedDateTime) row.get("holiday")).toLocalDate());
				}
			}catch(Exception e) {
				e.printStackTrace();
				return null;
			}
			
			long valueToAdd;
			// The int value sets the direction and drops fractions, so 2.7 takes two steps and 0.5
			// takes none.
			if(numberOfBusinessDays.intValue()>0)
				valueToAdd=1;
			else
				valueToAdd=-1;
			boolean isBusinessDay = false;
			// Friday plus 1, with Saturday and Sunday as the weekend, skips both and stops on
			// Monday.
			while(numberOfBusinessDays.intValue() != 0) {
				dateField = dateField.plusDays(valueToAdd);
				
				if(!weekends.contains(dateField.getDayOfWeek().toString().toLowerCase()) && !holidays.contains(dateField.toLocalDate()))
					isBusinessDay = true;
				else
					isBusinessDay = false;
				
				if(isBusinessDay) {
					// The count becomes a Long and moves one step toward zero.
					numberOfBusinessDays = numberOfBusinessDays.intValue()-valueToAdd;
				}
			}
		}
		return dateField;
	}
}
