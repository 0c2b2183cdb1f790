/*
 * Checks left padding that keeps the last characters, generation of consecutive letter codes, and
 * number-aware comparison of digit strings.
 */
package obvatia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Padding, cutting and building of texts.
 */
class ABSStringUtilsTest {

	@Test
	void leftPadAndTrimKeepsTheLastCharacters() {
		assertEquals("0042", ABSStringUtils.LeftPadAndTrim("42", 4, '0'));
		assertEquals("3456", ABSStringUtils.LeftPadAndTrim("123456", 4, '0'));
		assertEquals("24", ABSStringUtils.fill2chars("2024"));
	}

	@Test
	void consecutiveCodesCarryAndSkipIOU() {
		List<String> codes = new ArrayList<>();
		ABSStringUtils.constructListOfConsecutiveString("AH", 3, true, codes, 1);
		assertEquals(List.of("AH", "AJ", "AK"), codes);
	}

	@Test
	void codesOfDigitsCompareAsNumbers() {
		assertEquals(-1, Integer.signum(ABSStringUtils.compareStrings("9", "10")));
	}
}
