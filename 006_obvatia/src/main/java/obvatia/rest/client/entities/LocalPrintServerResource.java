/*
 * Holds the host name, web server port and protocol of a local print server for the client, plus
 * the ID and update info from PersistentResource.
 */
package obvatia.rest.client.entities;

import obvatia.bl.applicationaccess.LocalPrintServer;

/**
 * Client-side data holder for the LocalPrintServer a workstation prints through.
 */
public class LocalPrintServerResource extends PersistentResource<LocalPrintServer> {

	private String hostname;
	/**
	 * Kept apart from the host name and protocol, and nothing here joins them into an address.
	 */
	private int websrvPort;
	private String protocol;

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getWebsrvPort() {
		return websrvPort;
	}

	public void setWebsrvPort(int websrvPort) {
		this.websrvPort = websrvPort;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
}
