/*
 * Holds one imported record as a persistent object: an id code, a processed flag and a message,
 * each set and read through plain accessors.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class ImportShuttleDataDTO extends PersistentObject {

	private String idCode;
	/**
	 * A primitive boolean, so a new instance reads false until setProcessed is called.
	 */
	private boolean processed;
	private String message;

	public ImportShuttleDataDTO() {
		this(-1);
	}

	public ImportShuttleDataDTO(long id) {
		super(id);
	}

	public String getIdCode() {
		return idCode;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
