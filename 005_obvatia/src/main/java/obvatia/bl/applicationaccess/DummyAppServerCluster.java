package obvatia.bl.applicationaccess;

import java.io.Serializable;

/**
 * Carries the shut-down messages of all application server clusters between client and server.
 */
public class DummyAppServerCluster implements Serializable {

	private static final long serialVersionUID = 1L;
}
