package obvatia.dto.uhfconcentrator;

import obvatia.bl.PersistentObject;

public class ConcentratorRequestDTO extends PersistentObject {

	private String code;
	private String hostName;
	private UNKNOWN port;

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

	public UNKNOWN getPort() {
		return port;
	}
}
