package rule.excel.helpers;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Spreadsheet rounding: p is the number of digits after the point (negative: before it). The
 * number is taken as the decimal it prints as, so round(1.005, 2) is 1.01.
 */
public class MathX {

	// halves away from zero
	public static double round(double n, int p) {
		return new BigDecimal(Double.toString(n)).setScale(p, RoundingMode.HALF_UP).doubleValue();
	}

	// away from zero
	public static double roundUp(double n, int p) {
		return new BigDecimal(Double.toString(n)).setScale(p, RoundingMode.UP).doubleValue();
	}

	// toward zero
	public static double roundDown(double n, int p) {
		return new BigDecimal(Double.toString(n)).setScale(p, RoundingMode.DOWN).doubleValue();
	}
}
