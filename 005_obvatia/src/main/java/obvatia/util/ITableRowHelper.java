package obvatia.util;

import java.util.ArrayList;

/**
 * Turns an object into the row of values a table shows for it.
 */
public interface ITableRowHelper {

	/**
	 * Returns a raw list, so callers get the column values untyped.
	 */
	ArrayList mapObjectToRow(Object obj);
}
