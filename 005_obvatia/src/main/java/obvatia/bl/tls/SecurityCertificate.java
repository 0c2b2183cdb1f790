package obvatia.bl.tls;

import obvatia.bl.PersistentObject;

/**
 * A TLS certificate stored in the database for the application server.
 */
public class SecurityCertificate extends PersistentObject {

	/**
	 * Fixed serial version; change it only on an incompatible change of the serialized form.
	 */
	private static final long serialVersionUID = 1L;

	public SecurityCertificate() {
		super();
	}

	public SecurityCertificate(long id) {
		super(id);
	}
}
