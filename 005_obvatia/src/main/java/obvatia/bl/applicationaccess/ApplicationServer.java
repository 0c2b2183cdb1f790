/*
 * Names one application server by name, key and port, as a PersistentObject implementing the load
 * balancer's IApplicationServer; AppServerClusterContent extends it for cluster membership.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.loadbalancer.IApplicationServer;

public class ApplicationServer extends PersistentObject implements IApplicationServer {

	private String serverName;
	private String serverKey;

	/**
	 * Any int is stored; the port range is not checked here.
	 */
	private int serverPort;
	public ApplicationServer() {
		this(-1);
	}

	public ApplicationServer(long id) {
		super(id);
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getServerKey() {
		return serverKey;
	}

	public void setServerKey(String serverKey) {
		this.serverKey = serverKey;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}
}
