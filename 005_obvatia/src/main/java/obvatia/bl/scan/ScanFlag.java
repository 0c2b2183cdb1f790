package obvatia.bl.scan;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.garment.Flag;

public class ScanFlag extends PersistentObjectDesc {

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

	/**
	 * A scan flag for a flag, answered with the given response ("Y", "N" or null).
	 */
	public ScanFlag(Flag flag, String flagResponse) {
		// The scan flag takes the ID and code of the flag itself, so two scan flags for the same
		// flag share an ID.
		this(flag.getID());
		this.code = flag.getCode();
		this.flagResponse = flagResponse;
	}

	/**
	 * Only the ID and the response go into the value object; the code is not carried.
	 */
	public ScanFlagVO createVO() {
		return new ScanFlagVO(getID(), flagResponse);
	}
}
