package obvatia.util;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A code in a table cell that sorts as a number when it is one ("9" before "10") and as text
 * otherwise; numbers come before texts.
 */
public class StringAsNumber implements Comparable<StringAsNumber>, Serializable {

	private final String text;

	public StringAsNumber(String text) {
		this.text = text;
	}

	private BigDecimal number() {
		if (text == null) {
			return null;
		}
		try {
			// Trimmed, so " 12" counts as a number. The text is parsed again on every comparison.
			return new BigDecimal(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * equals is not overridden, so two codes that compare as 0 are still unequal objects.
	 */
	@Override
	public int compareTo(StringAsNumber other) {
		BigDecimal mine = number();
		BigDecimal theirs = other.number();
		if (mine != null && theirs != null) {
			// BigDecimal ignores scale here: "1.0" and "1" compare as equal, and "9" comes before
			// "10".
			return mine.compareTo(theirs);
		}
		if (mine != null || theirs != null) {
			// A number sorts before any text, so "99" comes before "A".
			return mine != null ? -1 : 1;
		}
		// A null text compares as the text "null".
		return String.valueOf(text).compareTo(String.valueOf(other.text));
	}

	/** Compares two codes the way StringAsNumber sorts them. */
	public static int compareStringsAsNumbers(String first, String second) {
		return new StringAsNumber(first).compareTo(new StringAsNumber(second));
	}

	@Override
	public String toString() {
		return text == null ? "" : text;
	}
}
