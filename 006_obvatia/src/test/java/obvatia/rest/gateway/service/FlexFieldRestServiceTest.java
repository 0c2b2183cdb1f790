/*
 * Tests the static FlexFieldRestService.validateValues, called with data type, length, decimals,
 * minimum, maximum, default number and default string. Each test breaks one rule and expects a
 * RestBadRequestException carrying that rule's code. One test expects a valid number field to pass
 * without an exception.
 */
package obvatia.rest.gateway.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import obvatia.rest.gateway.exception.RestBadRequestException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The value rules of a new or changed flex field, each reported with its own code.
 */
class FlexFieldRestServiceTest {

	/**
	 * Runs the call, requires a RestBadRequestException and compares its error code with the
	 * expected one.
	 */
	private static void assertCode(String code, Executable executable) {
		assertEquals(code, assertThrows(RestBadRequestException.class, executable).getErrorCode());
	}

	@Test
	void numberFieldWithinItsRulesIsAccepted() {
		// Length 5 with 2 decimals leaves three digits before the point, so 999.99 is the widest
		// maximum that fits, and the default 12.5 lies inside 0.0 to 999.99.
		assertDoesNotThrow(() -> FlexFieldRestService.validateValues(1, 5, 2, 0.0, 999.99, 12.5, null));
	}

	@Test
	void unknownDataTypeIsRefused() {
		// Data types 1 and 2 are accepted in the other tests; 4 is refused with FLX002.
		assertCode("FLX002", () -> FlexFieldRestService.validateValues(4, 5, 2, 0.0, 10.0, null, null));
	}

	@Test
	void numberFieldNeedsALength() {
		assertCode("FLX003", () -> FlexFieldRestService.validateValues(1, null, 2, 0.0, 10.0, null, null));
	}

	@Test
	void decimalsMustLeaveOneDigitBeforeThePoint() {
		// Length 3 with 3 decimals leaves no digit before the point, so FLX034 is expected.
		assertCode("FLX034", () -> FlexFieldRestService.validateValues(1, 3, 3, 0.0, 0.5, null, null));
	}

	@Test
	void maximumBelowMinimumIsRefused() {
		assertCode("FLX025", () -> FlexFieldRestService.validateValues(1, 5, 2, 10.0, 5.0, null, null));
	}

	@Test
	void rangeMustFitLengthAndDecimals() {
		// Length 3 with 1 decimal allows values such as 99.9, but the maximum 1.25 needs two
		// decimals, so FLX015 is expected.
		assertCode("FLX015", () -> FlexFieldRestService.validateValues(1, 3, 1, 0.0, 1.25, null, null));
	}

	@Test
	void defaultNumberOutsideTheRangeIsRefused() {
		assertCode("FLX005", () -> FlexFieldRestService.validateValues(1, 5, 2, 0.0, 10.0, 11.0, null));
	}

	@Test
	void defaultStringLongerThanTheFieldIsRefused() {
		// Data type 2 with length 3 cannot hold the four-character default "abcd".
		assertCode("FLX006", () -> FlexFieldRestService.validateValues(2, 3, null, null, null, null, "abcd"));
	}
}
