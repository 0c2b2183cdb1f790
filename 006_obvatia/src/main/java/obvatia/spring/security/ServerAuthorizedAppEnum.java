package obvatia.spring.security;

/**
 * The applications that may log in to the REST services of the server.
 */
public enum ServerAuthorizedAppEnum {
	/** Any REST client not naming its application. */
	GENERAL,
	/** The gateway of the mobile apps; it sends its credentials encrypted. */
	MOBILE_GATEWAY
}
