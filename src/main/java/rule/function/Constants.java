/*
 * Shared unit names and time constants: SECONDS_PER_DAY is 60×60×24 and DAY_MILLISECONDS is that
 * times 1000.
 */
package rule.function;

public interface Constants {

    String MONTH = "MONTH";
    String YEAR = "YEAR";
    String DATE = "DATE";
    int SECONDS_PER_MINUTE = 60;
    int MINUTES_PER_HOUR = 60;
    int HOURS_PER_DAY = 24;
    int SECONDS_PER_DAY = 86400;
    int BAD_DATE = -1;
    long DAY_MILLISECONDS = 86400000L;
}
