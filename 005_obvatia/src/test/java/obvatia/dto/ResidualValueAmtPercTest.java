package obvatia.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Residual value entered as a percentage, charged for a replacement price.
 */
class ResidualValueAmtPercTest {

	@Test
	void percentageGivesAmountOfPrice() {
		ResidualValueAmtPerc perc = new ResidualValueAmtPerc(40d);
		// 40 % of 25 is 10; 33.3333 % of 10 rounds to 3.33 at 2 decimals.
		assertEquals(10.0, perc.getAmount(25d), 1e-9);
		assertEquals(3.33, new ResidualValueAmtPerc(33.3333d).getRoundedAmount(10d, 2), 1e-9);
		assertEquals(40d, perc.getPercentage(25d), 1e-9);
	}
}
