/*
 * Exposes the Cypher function rule.function.cast, which converts one scalar between the type codes
 * in DATATYPES: text to number, date or date-time; number to text; and date or date-time to text
 * or number. Dispatch runs in two steps. The input code picks a branch, then the output name is
 * looked up in that branch's nested enum, and a pair with no case returns null. Each converter
 * catches its own exceptions, logs them at SEVERE and returns null. Number-to-text runs a Cypher
 * query, so the injected transaction must be set before cast is called.
 */
package rule.function;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.EnumUtils;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.UserFunction;

public class ConvertDataType {

  /**
   * Injected by Neo4j for each call; only numberToSingleLine reads it.
   */
  @Context
  public Transaction transaction;

  private final static Logger LOGGER = Logger.getLogger(ConvertDataType.class.getName());
  /**
   * The ISO local date-time shape that LocalDateTime.parse accepts without a formatter, so
   * changeDateFormat's output can be parsed directly.
   */
  private static final String NEO4J_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

  /**
   * Names accepted as type codes. MT, RTF, DRP, REL_FLDS and AT pass the check in cast but have no
   * branch, so as inputs they give null.
   */
  enum DATATYPES {

    ST, MT, RTF, DRP, NUM, DATE, DATEANDTIME, REL_FLDS, AT
  }

  /**
   * The nested enums list the output names allowed for each input code. A DATEANDTIME input is
   * looked up in DATE_TO_OTHER, and cast never reads the CONVERT constant.
   */
  enum CONVERT_TO_TYPES {

    CONVERT;

    enum ST_TO_OTHER {

      MT, NUM, DATE, DATEANDTIME
    }

    enum NUM_TO_OTHER {

      ST, MT
    }

    enum DATE_TO_OTHER {

      NUM, ST
    }

    enum DATE_TIME_TO_OTHER {

      NUM, ST
    }

  }

  @UserFunction(value = "rule.function.cast")
  @Description("returns a scalar value with perferred output DataType given")
  public Object cast(@Name(value = "field") Object field,
      @Name(value = "inputDataType") String inputDataType,
      @Name(value = "outputDataType") String outputDataType,
      @Name(value = "inputFormat") String inputFormat,
      @Name(value = "isRegexNeeded") boolean isRegexBased,
      @Name(value = "condition") Boolean condition) {

    Object response = null;

    // A null condition counts as true. False yields null, not the field.
    if ((condition == null) || condition) {
      // EnumUtils.getEnum returns null for a null or unknown name and matches case-sensitively, so
      // "num" returns the field unchanged. A null field is also returned as is, which keeps the
      // converters from seeing null.
      if (EnumUtils.getEnum(DATATYPES.class, inputDataType) == null ||
          EnumUtils.getEnum(DATATYPES.class, outputDataType) == null ||
          field == null) {
        return field;
      }

      ConvertDataType.DATATYPES iDataType = EnumUtils.getEnum(ConvertDataType.DATATYPES.class,
          inputDataType);

      switch (iDataType) {

      // Example: inputDataType "ST", outputDataType "NUM" and field "12.50" give the Double 12.5.
      // "ST" to "MT" is a listed pair but hits default and gives null.
      case ST:
        CONVERT_TO_TYPES.ST_TO_OTHER sType = EnumUtils.getEnum(ConvertDataType.CONVERT_TO_TYPES.ST_TO_OTHER.class,
            outputDataType);
        if (sType == null) {
          break;
        }
        switch (sType) {

        case NUM:
          response = SingleLineToNumber(field, isRegexBased);
          break;
        case DATE:
          response = SingleLineToDate(field,inputFormat);
          break;
        case DATEANDTIME:
          response = SingleLineToDateTime(field,inputFormat);
         break;
        default:
          break;
        }
        break;
      case NUM:
        CONVERT_TO_TYPES.NUM_TO_OTHER nType = EnumUtils.getEnum(ConvertDataType.CONVERT_TO_TYPES.NUM_TO_OTHER.class,
            outputDataType);
        if (nType == null) {
          break;
        }
        switch (nType) {

        case ST:
          response = numberToSingleLine(field);
          break;
        default:
          break;
        }
        break;
      // DATEANDTIME falls through to DATE, so both inputs share the same output choices and
      // converters.
      case DATEANDTIME:
      case DATE:
        CONVERT_TO_TYPES.DATE_TO_OTHER dType = EnumUtils.getEnum(ConvertDataType.CONVERT_TO_TYPES.DATE_TO_OTHER.class,
            outputDataType);
        if (dType == null) {
          break;
        }
        switch (dType) {

        case ST:
          // For this direction inputFormat is used as the output pattern.
          response = dateOrDateTimeToSingleLine(field,inputFormat);
          break;
          case NUM:
              response = dateOrDateTimeToNumber(field, isRegexBased);
              break;
        default:
          break;
        }
        break;
      default:
        break;
      }
    }

    return response;
  }

  /**
   * Keeps only the digits of the value's text, so 2023-01-02T11:15:13Z becomes the Long
   * 20230102111513 and offset digits are included. Since no dot survives, the Long path always
   * runs. With nanoseconds the digit string exceeds the long range and the result is null.
   */
  private Number dateOrDateTimeToNumber(Object value,boolean isRegexBased){
    Number response = null;
    try{
     String data = String.valueOf(value);
     data = data.replaceAll("\\D+","").replaceAll("\\s","");
     response = SingleLineToNumber(data, isRegexBased);
   }catch(Exception e){
     LOGGER.log(Level.SEVERE, "Unparseable Number: Method dateOrDateTimeToNumber Input "+value.toString() + e.getMessage());
   }
        return response;
    }

  /**
   * Formats the instant in UTC with a SimpleDateFormat pattern. An empty pattern returns "". Any
   * fraction of a second is appended after the formatted text.
   */
  private String dateOrDateTimeToSingleLine(Object value,String outputFormat) {
    try {
      // Values that are not ZonedDateTime throw ClassCastException here, which is logged, and null
      // is returned.
      ZonedDateTime inputDate = ((ZonedDateTime) value);
      String date = "";
      String fraction = "";
      if (inputDate != null && outputFormat.length() > 0) {
          // Example: 12:00:00.25 with pattern "dd-MM-yyyy HH:mm:ss" yields "…12:00:00.25". The
          // fraction is appended raw, so a date-only pattern places it right after the date.
          if(inputDate.toString().contains(".")){
              // The nanoseconds as a plain decimal without its leading zero: ".5" for half a second.
              fraction = BigDecimal.valueOf(inputDate.getNano(), 9).stripTrailingZeros().toPlainString().substring(1);
          }
          SimpleDateFormat simpleDateFormat = new SimpleDateFormat(outputFormat);
          // Setting UTC makes the text show the instant in UTC, whatever the value's zone or the
          // JVM default.
          simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
          date = simpleDateFormat.format(java.util.Date.from(inputDate.toInstant()));
          date = !fraction.isEmpty() ?(date+=fraction):date;
      }
      return date;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Unparseable Number: Method dateOrDateTimeToSingleLine Input " + value.toString() + e.getMessage());
    }

    return null;
  }

  /**
   * Formats through APOC's apoc.number.format in an English locale. The '#' digits allow up to
   * fifteen fraction digits without padding zeros. An empty result or any failure yields null.
   */
  private String numberToSingleLine(Object value) {
      try {
          Map<String, Object> params = new HashMap<>();
          params.put("value", value);
          String query = "return apoc.number.format($value,'#.###############','en') as result";
          try (Result result = transaction.execute(query, params)) {
              if (!result.hasNext()) {
                  return null;
              }
              return result.next().get("result").toString();
          }
      } catch (Exception e) {
          LOGGER.log(Level.SEVERE,
                  "Unparseable Number: Method numberToSingleLine Input " + value.toString() + e.getMessage());
      }
      return null;
  }

  /**
   * Parses with the caller's pattern, then re-emits with the same formatter in NEO4J_DATE_FORMAT.
   * Both steps share the formatter's time zone, so the wall-clock fields carry over. Example:
   * "2-1-2023" with "d-M-yyyy" gives "2023-01-02T00:00:00". An empty string returns "", and parse
   * errors propagate to the caller.
   */
  private String changeDateFormat(String data, String inputDateFormat) throws Exception {
    String returnValue = "";
    if (data.length() > 0) {
      SimpleDateFormat formatter = new SimpleDateFormat(inputDateFormat);
      java.util.Date date = formatter.parse(data);
      formatter.applyPattern(NEO4J_DATE_FORMAT);
      returnValue = formatter.format(date);
    }
    return returnValue;
  }

  /**
   * Keeps the parsed wall-clock time and attaches UTC without shifting it. Empty text returns
   * null, and bad text or a bad pattern is logged and returns null.
   */
  private ZonedDateTime SingleLineToDate(Object value,String inputDateFormat) {
    ZonedDateTime response = null;
    try {
      String data = String.valueOf(value);
      if(data.isEmpty()){
          return response;
      }
      data = changeDateFormat(data,inputDateFormat);
      LocalDateTime ldt = LocalDateTime.parse(data);
      // Normalizing the "UTC" region gives the fixed offset Z, so results print as …Z instead of
      // with a region name.
      response = ldt.atZone(TimeZone.getTimeZone("UTC").toZoneId().normalized());
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Unparseable date: Method SingleLineToDate Input " + value.toString() + " InputFormat "+inputDateFormat+e.getMessage());
    }
    return response;
  }

    /**
     * Prints a sample parse. Swapping h for H turns the pattern into a 24-hour clock, and since
     * the sample has no offset it is read as zero, giving 2023-01-02T11:15:13Z.
     */
    public static void main(String[] args) throws Exception  {
        String param = "2-1-2023 11:15:13";
        String format = "d-M-yyyy hh:mm:ss";
        format = format.replace("h", "H");

        System.out.println(new ConvertDataType().SingleLineToDateTime(param,format));

    }


  /**
   * The caller's pattern is followed by an optional fraction of one to nine digits and an optional
   * +HH:mm offset, whose absence is read as zero. Example: "2-1-2023 11:15:13.25+05:30" with
   * "d-M-yyyy HH:mm:ss" gives 2023-01-02T11:15:13.250+05:30, keeping that fixed offset.
   */
  private ZonedDateTime SingleLineToDateTime( Object value, String inputDateFormat) {
    ZonedDateTime response = null;
    try {
      String data = String.valueOf(value);
      if (data.isEmpty()) {
        return response;
      }
      DateTimeFormatter formatter = new DateTimeFormatterBuilder()
          .appendPattern(inputDateFormat)
            .appendPattern("[.SSSSSSSSS][.SSSSSSSS][.SSSSSSS][.SSSSSS][.SSSSS][.SSSS][.SSS][.SS][.S]")// optional fractional seconds
            .appendOffset("+HH:mm","") // offset as +HH:mm, no text when zero
            .toFormatter();
      response = OffsetDateTime.parse(data,
          formatter)
          .toZonedDateTime();
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Unparseable date: Method SingleLineToDateOrDateTime Input " + value.toString() + " InputFormat "+inputDateFormat+e.getMessage());
    }
    return response;
  }

  /**
   * With isRegexRequired, only digits, dots and minus signs survive, so "$1,234.50" becomes
   * "1234.50" and yields the Double 1234.5, while "12 kg" yields the Long 12. BigDecimal rejects
   * malformed text such as "1-2", which gives null. Text without a dot goes to Long.parseLong, so
   * "1e5" or a value beyond the long range also gives null.
   */
  private Number SingleLineToNumber(Object value,boolean isRegexRequired) {
    Number response = null;
    try {
      String data = String.valueOf(value);
      data = (isRegexRequired)?data.replaceAll("[^\\d.-]","").replaceAll("\\s",""):data;
      if (data.isEmpty()) {
        return response;
      }
      BigDecimal b = new BigDecimal(data);
      if (data.contains(".")) {
        response = b.doubleValue();
      } else {
        response = Long.parseLong(data);
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Unparseable String: Method SingleLineToNumber Input " + value.toString() + e.getMessage());
    }
    return response;
  }

}
