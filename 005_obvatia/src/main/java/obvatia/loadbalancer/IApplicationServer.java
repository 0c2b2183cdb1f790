package obvatia.loadbalancer;

/**
 * An application server of a cluster, reached at its server name and port.
 */
public interface IApplicationServer {

	long getID();

	/**
	 * The name and the port together give the address the server is reached at.
	 */
	String getServerName();

	int getServerPort();
}
