package obvatia.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * An amount shown with a fixed number of decimals; it sorts by its value.
 */
public class ABSDouble implements Comparable<ABSDouble>, Serializable {

	private final double value;
	private final int decimals;
	private final boolean grouping;

	/**
	 * @param grouping write thousands separators
	 */
	public ABSDouble(double value, int decimals, boolean grouping) {
		this.value = value;
		this.decimals = decimals;
		this.grouping = grouping;
	}

	/**
	 * The amount rounded half up to the decimals and written with them, e.g. 1,234.50.
	 */
	public String getValue() {
		DecimalFormat format = new DecimalFormat();
		format.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance());
		format.setGroupingUsed(grouping);
		format.setMinimumFractionDigits(decimals);
		format.setMaximumFractionDigits(decimals);
		// BigDecimal.valueOf goes through the shortest decimal text of the double, so 2.675 rounds
		// half up to 2.68. The value is already at the scale, so DecimalFormat's own half-even
		// rounding never applies.
		return format.format(BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP));
	}

	@Override
	public int compareTo(ABSDouble other) {
		// Orders by the raw value only. Two amounts that print alike, such as 1.004 and 1.001 at
		// two decimals, still compare as different.
		return Double.compare(value, other.value);
	}

	@Override
	public String toString() {
		return getValue();
	}
}
