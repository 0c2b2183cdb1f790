package obvatia.dto;

import obvatia.bl.PersistentObject;

/**
 * The push notification token of a mobile device.
 */
public class DTOFirebaseToken extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public DTOFirebaseToken() {
		super(-1);
	}
}
