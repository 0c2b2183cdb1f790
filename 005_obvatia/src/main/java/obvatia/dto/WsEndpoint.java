package obvatia.dto;

/**
 * The mobile web service call a login is made for, where the login depends on it.
 */
public enum WsEndpoint {
	/**
	 * NONE is the value for a login that does not depend on any call.
	 */
	NONE,
	ROUTE_ASSISTANT_DOWNLOAD
}
