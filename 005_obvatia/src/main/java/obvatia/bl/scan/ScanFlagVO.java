package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class ScanFlagVO extends PersistentObject {

	private String flagResponse;
	private boolean includeInCompletnessCheck;

	public ScanFlagVO() {
		this(-1);
	}

	public ScanFlagVO(long id) {
		super(id);
	}

	public String getFlagResponse() {
		return flagResponse;
	}

	public boolean isIncludeInCompletnessCheck() {
		return includeInCompletnessCheck;
	}
}
