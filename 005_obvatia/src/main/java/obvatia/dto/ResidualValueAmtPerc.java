package obvatia.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The residual value to charge for an item, entered either as a percentage of the replacement
 * price or as a custom amount. Either way it gives the amount and the percentage for a price.
 */
public class ResidualValueAmtPerc implements Serializable {

	private static final long serialVersionUID = 1L;

	private final double enteredPercentage;
	private final double amount;
	private final boolean customAmount;

	/**
	 * A residual value of 0 %.
	 */
	public ResidualValueAmtPerc() {
		this(0d);
	}

	/**
	 * @param enteredPercentage percentage of the replacement price (0 to 100)
	 */
	public ResidualValueAmtPerc(double enteredPercentage) {
		// The 0 to 100 range is not checked. Values outside it pass straight into getAmount and
		// getPercentage.
		this.enteredPercentage = enteredPercentage;
		this.amount = 0d;
		this.customAmount = false;
	}

	public double getEnteredPercentage() {
		return enteredPercentage;
	}

	/**
	 * @return true when an amount was entered instead of a percentage
	 */
	public boolean isCustomAmount() {
		return customAmount;
	}

	/**
	 * @return the custom amount
	 */
	public double getAmount() {
		return amount;
	}

	/**
	 * @return the amount to charge for the replacement price: the custom amount, or the entered
	 *         percentage of the price
	 */
	public double getAmount(double replacementPrice) {
		// For example, a price of 40 at 25 % gives 40 * 25 / 100 = 10.
		return customAmount ? amount : replacementPrice * enteredPercentage / 100d;
	}

	/**
	 * @return getAmount(replacementPrice) rounded half up to the given number of decimals
	 */
	public double getRoundedAmount(double replacementPrice, int decimals) {
		// BigDecimal.valueOf goes through the double's shortest decimal text, so 12.345 at 2
		// decimals gives 12.35 rather than the 12.34 its binary value would round to.
		return BigDecimal.valueOf(getAmount(replacementPrice)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * @return the percentage of the replacement price that is charged: the entered percentage, or
	 *         what the custom amount is of the price (0 for a price of 0)
	 */
	public double getPercentage(double replacementPrice) {
		if (!customAmount) {
			return enteredPercentage;
		}
		// A price of 0 returns 0 instead of dividing by zero, which would give Infinity or NaN.
		// Example: an amount of 10 at a price of 40 is 25 %.
		return replacementPrice == 0d ? 0d : amount * 100d / replacementPrice;
	}
}
