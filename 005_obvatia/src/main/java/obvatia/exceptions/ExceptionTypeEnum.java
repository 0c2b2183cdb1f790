package obvatia.exceptions;

/**
 * Messages of server exceptions that a client tests for.
 */
public enum ExceptionTypeEnum {

	/**
	 * The string must equal the message the server throws. The client compares against it, so
	 * changing it silently breaks that test.
	 */
	ROUTE_CONTROL_SETTLED("ROUTE_CONTROL_SETTLED");

	private final String type;

	ExceptionTypeEnum(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
