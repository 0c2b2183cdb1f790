/*
 * Checks how ABSNumberUtils rounds doubles and turns values into numbers, falling back to a
 * default when the input is text.
 */
package obvatia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Rounding rules of amounts and quantities.
 */
class ABSNumberUtilsTest {

	@Test
	void roundsHalfUpOnTheDecimalValue() {
		// The double nearest 2.675 lies just below it, yet the result is 2.68, so rounding goes by
		// the decimal value.
		assertEquals(2.68, ABSNumberUtils.round(2.675, 2));
		assertEquals(1.05, ABSNumberUtils.round5(1.03));
	}

	@Test
	void roundUpIgnoresFloatingPointNoise() {
		// 20.0 plus 1e-12 stays 20, while a real fraction such as 1.5 still goes up to 2.
		assertEquals(20, ABSNumberUtils.roundUp(40 * 50 / 100.0 + 1e-12));
		assertEquals(2, ABSNumberUtils.roundUp(1.5));
	}

	@Test
	void multipleOfStepIsNotBelowTheValue() {
		assertEquals(20, ABSNumberUtils.getMultipleOfBiggerThan(10, 14));
		assertEquals(20, ABSNumberUtils.getMultipleOfBiggerThan(10, 20));
	}

	@Test
	void anythingButANumberGivesTheDefault() {
		assertEquals(-1, ABSNumberUtils.toLong("abc", -1));
		assertEquals(7, ABSNumberUtils.toInt(new java.math.BigDecimal("7"), 0));
	}
}
