package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class ScanFlag extends PersistentObject {

	private String code;
	private String flagResponse;

	public ScanFlag() {
		this(-1);
	}

	public ScanFlag(long id) {
		super(id);
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setFlagResponse(String flagResponse) {
		this.flagResponse = flagResponse;
	}
}
