/*
 * Carries a concentrator code with a host name and port, each a plain field read and written
 * through its getter and setter.
 */
package obvatia.dto.uhfconcentrator;

import obvatia.bl.PersistentObject;

public class ConcentratorRequestDTO extends PersistentObject {

	private String code;
	private String hostName;
	/**
	 * Any int is accepted; until setPort is called it stays 0.
	 */
	private int port;

	public ConcentratorRequestDTO() {
		this(-1);
	}

	public ConcentratorRequestDTO(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return port;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
