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
}
