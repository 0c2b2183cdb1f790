/*
 * Persistent reason with a code, marked as a gain reason, a lost reason or both, since the two
 * booleans are independent. Its descriptions are added through the inherited addDescription.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.DescriptionObject;

public class GainLostReason extends PersistentObjectDesc {

	public GainLostReason() {
		this(-1);
	}

	public GainLostReason(long id) {
		super(id);
	}

	private boolean lostReason;
	private boolean gainReason;
	private String code;

	public boolean isLostReason() {
		return lostReason;
	}

	public void setLostReason(boolean lostReason) {
		this.lostReason = lostReason;
	}

	public boolean isGainReason() {
		return gainReason;
	}

	public void setGainReason(boolean gainReason) {
		this.gainReason = gainReason;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Sets the code and adds the one given description; both flags stay false.
	 */
	public GainLostReason(long id, String code, DescriptionObject description) {
		super(id);
		this.code = code;
		addDescription(description);
	}
}
