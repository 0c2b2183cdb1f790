/*
 * A row pairing a bundle id and a reason description with a long quantity, filled in through
 * setters.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class MultiReadExceptionReasonInfo extends PersistentObject {

	private String bundleId;
	/**
	 * A long, so counts above Integer.MAX_VALUE fit.
	 */
	private long quantity;
	private String reasonDescription;

	public MultiReadExceptionReasonInfo() {
		this(-1);
	}

	public MultiReadExceptionReasonInfo(long id) {
		super(id);
	}

	public void setBundleId(String bundleId) {
		this.bundleId = bundleId;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public void setReasonDescription(String reasonDescription) {
		this.reasonDescription = reasonDescription;
	}
}
