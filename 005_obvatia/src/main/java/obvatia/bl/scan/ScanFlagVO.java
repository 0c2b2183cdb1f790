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

	public ScanFlagVO(long id, String flagResponse) {
		this(id);
		this.flagResponse = flagResponse;
	}

	/**
	 * Reads a scan flag list element: a ScanFlagVO as it is, a ScanFlag through its value object;
	 * anything else gives null.
	 */
	public static ScanFlagVO extractVO(Object o) {
		// A value object is returned itself, not a copy, so changes to it show in the list. For a
		// ScanFlag a new one is made on each call.
		if (o instanceof ScanFlagVO) {
			return (ScanFlagVO) o;
		}
		if (o instanceof ScanFlag) {
			return ((ScanFlag) o).createVO();
		}
		return null;
	}
}
