/*
 * Describes a print server as a persistent record: its host name, web server port and protocol,
 * with a code and a description.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class LocalPrintServer extends PersistentObject {

	private String hostname;
	/**
	 * Stored as given: there is no range check, so a zero or negative port passes through, and the
	 * protocol string is not checked either.
	 */
	private int websrvPort;
	private String protocol;
	private String code;
	private String description;

	public LocalPrintServer() {
		this(-1);
	}

	public LocalPrintServer(long id) {
		super(id);
	}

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

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
