package obvatia.util;

import java.io.Serializable;

/**
 * Gives the value of one column of the table row of an object.
 */
public interface IPOTableRowHelper extends Serializable {

	/**
	 * The interface extends Serializable, so the fields of an implementation must be serializable
	 * too.
	 */
	Object getValueAtColumn(Object obj, int col);
}
