package obvatia.bl.applicationaccess;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One open use of a dialog kept in memory: the ID of its log row and when it was opened.
 */
public class DialogUseLogValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long id;
	private final Timestamp openTimestamp;

	/**
	 * The Timestamp is kept by reference, so a later change to it by the caller shows here too.
	 */
	public DialogUseLogValue(long id, Timestamp openTimestamp) {
		this.id = id;
		this.openTimestamp = openTimestamp;
	}

	public long getID() {
		return id;
	}

	public Timestamp getOpenTimestamp() {
		return openTimestamp;
	}
}
