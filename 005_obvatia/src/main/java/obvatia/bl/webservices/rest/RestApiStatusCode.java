package obvatia.bl.webservices.rest;

/**
 * HTTP status codes the REST API answers with.
 */
public enum RestApiStatusCode {
	OK(200),
	NO_CONTENT(204),
	NOT_FOUND(404),
	INTERNAL_SERVER_ERROR(500);

	/**
	 * The numeric HTTP status; each constant's name matches the standard reason phrase.
	 */
	private final int value;

	RestApiStatusCode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
