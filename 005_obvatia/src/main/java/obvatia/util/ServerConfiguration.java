package obvatia.util;

import java.io.Serializable;

/**
 * The address of an application server: the host of its naming service and the port.
 */
public class ServerConfiguration implements Serializable {

	private final String nsServer;
	private final int nsPort;

	/**
	 * The fields are final, so an address never changes. toString gives "host:port", the form the
	 * health check log shows.
	 */
	public ServerConfiguration(String nsServer, int nsPort) {
		this.nsServer = nsServer;
		this.nsPort = nsPort;
	}

	public String getNSServer() {
		return nsServer;
	}

	public int getNSPort() {
		return nsPort;
	}

	@Override
	public String toString() {
		return nsServer + ":" + nsPort;
	}
}
