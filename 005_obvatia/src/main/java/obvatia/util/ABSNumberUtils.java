package obvatia.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number utilities of the application. Rounding is half up, on the decimal value of the double
 * (2.675 rounds to 2.68).
 */
public final class ABSNumberUtils {

	/**
	 * Doubles closer than this are equal.
	 */
	private static final double EPSILON = 0.000001;

	private ABSNumberUtils() {
	}

	public static double round(double value, int decimals) {
		// BigDecimal.valueOf throws on NaN and infinity, so these are returned unchanged.
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		// valueOf uses the shortest decimal text of the double, so 2.675 becomes 2.68. new
		// BigDecimal(2.675) would hold 2.67499... and give 2.67.
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Rounds to the nearest 0.05 (1.02 gives 1.00, 1.03 gives 1.05).
	 */
	public static double round5(double value) {
		// Example: 1.025 first becomes 1.03; 1.03 * 20 = 20.6 rounds to 21; 21 / 20.0 gives 1.05.
		// The last round drops the noise of the division.
		return round(Math.round(round(value, 2) * 20) / 20.0, 2);
	}

	/**
	 * Rounds up to a whole number (1.2 gives 2, 2.0 gives 2).
	 */
	public static long roundUp(double value) {
		// Rounding to 6 decimals first turns 20.0000000001 into 20.0, so the ceiling gives 20 and
		// not 21.
		return (long) Math.ceil(round(value, 6));
	}

	/**
	 * Rounds an auto-replacement quantity up to a whole number; a value that is whole but for
	 * floating point noise (20.0000000001) stays whole.
	 */
	public static long roundUpAutoReplQty(double value) {
		return roundUp(value);
	}

	/**
	 * Rounds a gross weight computed from an area up to a whole number, so a started unit counts
	 * as a whole one.
	 */
	public static double roundingMethodSpecialWCPC(double value) {
		return roundUp(value);
	}

	/**
	 * The smallest multiple of the step that is not below the value (step 10: 14 gives 20, 20
	 * gives 20); the value itself when the step is not positive.
	 */
	public static long getMultipleOfBiggerThan(long step, long value) {
		if (step <= 0) {
			return value;
		}
		// Example: step 10 and value 14 give floorDiv(23, 10) = 2, so 20. floorDiv keeps negatives
		// right: -14 gives floorDiv(-5, 10) = -1, so -10.
		return Math.floorDiv(value + step - 1, step) * step;
	}

	/**
	 * Compares with a tolerance of 0.000001.
	 */
	public static int compareDoubles(double value1, double value2) {
		// The tolerance is not transitive: 0 equals 0.0000006, and 0.0000006 equals 0.0000012, but
		// 0 does not equal 0.0000012.
		if (Math.abs(value1 - value2) < EPSILON) {
			return 0;
		}
		return value1 < value2 ? -1 : 1;
	}

	public static int compareIntegers(int value1, int value2) {
		return Integer.compare(value1, value2);
	}

	public static int compareLongs(long value1, long value2) {
		return Long.compare(value1, value2);
	}

	/**
	 * @throws IllegalArgumentException when the value does not fit in an int
	 */
	public static int safeLongToInt(long value) {
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(value + " cannot be cast to int without changing its value");
		}
		return (int) value;
	}

	/**
	 * The int of a number or a numeric text; the default for null or anything else.
	 */
	public static int toInt(Object value, int defaultValue) {
		if (value instanceof Number) {
			// intValue drops the fraction, so 2.9 gives 2.
			return ((Number) value).intValue();
		}
		if (value != null) {
			try {
				// A numeric text with a fraction or exponent is accepted: "12.7" gives 12 and
				// "1e3" gives 1000.
				return new BigDecimal(value.toString().trim()).intValue();
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	/**
	 * The long of a number or a numeric text; the default for null or anything else.
	 */
	public static long toLong(Object value, long defaultValue) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value != null) {
			try {
				return new BigDecimal(value.toString().trim()).longValue();
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}
}
