package obvatia.bl.session;

/**
 * How a session was opened: a regular interactive login, or a transparent session opened for a
 * web or REST client on the user's behalf.
 */
public enum SessionType {
	/**
	 * Java serializes enum constants by name, so renaming one breaks reading stored or sent
	 * UserSession objects.
	 */
	REGULAR,
	TRANSPARENT
}
