package obvatia.exceptions;

import obvatia.bl.POUpdateInfo;

/**
 * Thrown when a record was changed or locked by another user since it was read; carries the
 * update information of the record.
 */
public class RecordChangedException extends ServerArchipelException {

	private final POUpdateInfo poUpdateInfo;

	public RecordChangedException(POUpdateInfo poUpdateInfo) {
		// Both texts are empty here, so getMessage returns an empty text and only the update info
		// tells what happened.
		super();
		this.poUpdateInfo = poUpdateInfo;
	}

	public RecordChangedException(POUpdateInfo poUpdateInfo, Throwable cause) {
		// A null cause gives an empty message rather than a NullPointerException. Otherwise the
		// original message is also the cause's message.
		super(cause == null ? "" : cause.getMessage(), cause);
		this.poUpdateInfo = poUpdateInfo;
	}

	public RecordChangedException(POUpdateInfo poUpdateInfo, String message, Throwable cause) {
		super(message, cause);
		this.poUpdateInfo = poUpdateInfo;
	}

	public POUpdateInfo getPOUpdateInfo() {
		return poUpdateInfo;
	}
}
