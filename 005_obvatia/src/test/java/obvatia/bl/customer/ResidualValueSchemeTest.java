/*
 * Checks how a residual value scheme turns an item's age into a percentage. The calculation basis
 * decides whether age is counted in washes or from an issue date to a given date. The definition
 * whose range holds the age gives the percentage, and determineResidualValue returns a list with
 * the age first and the percentage second.
 */
package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The residual value percentage of an item by its age under a scheme's definitions.
 */
class ResidualValueSchemeTest {

	/**
	 * Builds a definition of type 2, which the assertions treat as a straight line from the start
	 * percentage at rangeStart to the end percentage at rangeEnd.
	 */
	private static ResValSchemeDefinition linear(int from, int to, double start, double end) {
		ResValSchemeDefinition def = new ResValSchemeDefinition(1);
		def.setDefinitionType(2);
		def.setRangeStart(from);
		def.setRangeEnd(to);
		def.setStartPercentage(start);
		def.setEndPercentage(end);
		return def;
	}

	@Test
	void percentageByAgeInWashes() {
		ResidualValueScheme scheme = new ResidualValueScheme(1);
		scheme.setCalculationBasis(2);
		scheme.setDefinitions(Arrays.asList(linear(1, 10, 90, 50)));
		ArrayList result = scheme.determineResidualValue(null, 6, null, 0);
		assertEquals(6, result.get(0));
		// Age 6 lies five steps into the nine steps from 1 to 10, so 90 drops by 40 * 5 / 9, about
		// 22.22, to about 67.78.
		assertEquals(90 - 40 * 5 / 9.0, (Double) result.get(1), 1e-9);
		// an item never washed keeps its full value; beyond the definitions it has none
		assertEquals(100.0, scheme.determineResidualValue(null, 0, null, 0).get(1));
		// Age 11 is past every range, so no definition is found and the percentage is 0.0.
		assertEquals(0.0, scheme.determineResidualValue(null, 11, null, 0).get(1));
		assertNull(scheme.getProperDefinition(11));
	}

	@Test
	void ageInWeeksFromTheIssueDate() {
		ResidualValueScheme scheme = new ResidualValueScheme(1);
		scheme.setCalculationBasis(1);
		scheme.setDefinitions(Arrays.asList(linear(1, 4, 80, 80)));
		// The 16 days from 1 to 17 January 2024 are expected to give an age of 3.
		assertEquals(3, scheme.determineResidualValue(Date.valueOf("2024-01-01"), 0, Date.valueOf("2024-01-17"), 0).get(0));
	}
}
