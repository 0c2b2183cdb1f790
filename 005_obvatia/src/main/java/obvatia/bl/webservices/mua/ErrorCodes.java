package obvatia.bl.webservices.mua;

/**
 * Result codes the uniform assistant app receives. Success is "OK", as in the other mobile apps;
 * every failure is reported by its constant's name.
 */
public enum ErrorCodes {
	/**
	 * Only success differs from its constant's name: the app expects OK.
	 */
	CODE_OK("OK"),
	DATABASE_ERROR,
	GENERIC_ERROR,
	MYPROFILE_NOT_UNIQUE_EMAIL,
	NO_FLAG_FOUND_FOR_AUTOMATIC_EVENT,
	REPAIR_SCAN_GARMENT_ALREADY_FLAGGED,
	REPAIR_SCAN_GARMENT_NOT_IN_CIRCULATION,
	REPAIR_SCAN_INVALID_GARMENT,
	REPAIR_SCAN_NOT_VALID_COMBINATION;

	private final String errorCode;

	/**
	 * Failure codes send their constant name, so renaming a constant changes what the app
	 * receives.
	 */
	ErrorCodes() {
		this.errorCode = name();
	}

	ErrorCodes(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
