package obvatia.util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Base of the row helpers of the tables. A helper is sent with the request to the server, which
 * builds the rows with it, so it is serializable.
 */
public abstract class TableRowHelper implements Serializable {

	protected TableRowHelper() {
	}

	public abstract ArrayList mapObjectToRow(Object obj);

	/** Whether the column index is inside the flags and flagged visible. */
	public static boolean isColumnShown(int colIndex, boolean[] columns) {
		// An index outside the array counts as hidden instead of throwing.
		return colIndex >= 0 && colIndex < columns.length && columns[colIndex];
	}

	/**
	 * The position of a visible column in a result set holding only the visible columns after
	 * addPos fixed ones: the visible columns before it plus addPos; -1 when it is not visible.
	 */
	public static int getIdxColumnShown(int colIndex, boolean[] columns, int addPos) {
		if (!isColumnShown(colIndex, columns)) {
			return -1;
		}
		int k = 0;
		// Example: flags [T, F, T, T], column 3 and addPos 1. Columns 0 and 2 are visible before
		// it, giving 3.
		for (int i = 0; i < colIndex; i++) {
			if (columns[i]) {
				k++;
			}
		}
		return k + addPos;
	}

	/**
	 * The text to bind for a condition with the relational operator: with the wildcards of the
	 * LIKE operators, booleans as Y/N; "" for the null tests, which bind nothing.
	 */
	public static String getBinding(Object value, int relOperator) {
		if (value instanceof Boolean) {
			// Converted before the switch, so the LIKE operators wrap "Y" or "N": true with 7
			// binds "%Y%".
			value = ((Boolean) value) ? "Y" : "N";
		}
		switch (relOperator) {
		case 7:
			return "%" + value + "%";
		case 8:
			return value + "%";
		case 11:
			// Here and for 12 and 16 the value must not be null, since toString is called on it.
			return ABSStringUtils.getUpperValueSpecialCasing(value.toString()) + "%";
		case 12:
			return "%" + ABSStringUtils.getUpperValueSpecialCasing(value.toString()) + "%";
		case 13:
		case 14:
			return "";
		case 15:
			return "%" + value;
		case 16:
			return ABSStringUtils.getUpperValueSpecialCasing(value.toString());
		default:
			// The other operators bind the plain text, and a null value binds "null".
			return String.valueOf(value);
		}
	}

	/** The SQL of the relational operator of a condition. */
	public static String getRelationalOperator(int relOperator) {
		switch (relOperator) {
		case 1:
			return "=";
		case 2:
			return "<>";
		case 3:
			return ">";
		case 4:
			return ">=";
		case 5:
			return "<=";
		case 6:
			return "<";
		case 13:
			return "IS NULL";
		case 14:
			return "IS NOT NULL";
		case 7:
		case 8:
		case 11:
		case 12:
		case 15:
		case 16:
			return "LIKE";
		default:
			// Any other code, such as the boolean operators 9 and 10, is rejected.
			throw new IllegalArgumentException("Wrong relational operator " + relOperator);
		}
	}
}
