/*
 * Holds one product, size and finishing-method row of a pool scan-and-count batch, with counts for
 * items scanned out, rescanned, scanned in extra and approved. Codes and descriptions are both
 * kept as strings. Only qtyScannedOut can be read back through this class; every other field has
 * just a setter, which stores its argument without checks.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class MultiReadOutscanPoolScanAndCountBatchContents extends PersistentObject {

	private long qtyScannedOut;
	private String finishingMethodCode;
	private String finishingMethodDescription;
	private String productCode;
	private String productDescription;
	private long qtyRescanned;
	private long qtyScannedInExtra;
	private String sizeCode;
	private String sizeDescription;
	private long qtyApproved;

	public MultiReadOutscanPoolScanAndCountBatchContents() {
		// Passes -1 as the id; counts start at 0 and the strings at null until their setters run.
		this(-1);
	}

	public MultiReadOutscanPoolScanAndCountBatchContents(long id) {
		super(id);
	}

	public long getQtyScannedOut() {
		return qtyScannedOut;
	}

	public void setQtyScannedOut(long qtyScannedOut) {
		this.qtyScannedOut = qtyScannedOut;
	}

	public void setFinishingMethodCode(String finishingMethodCode) {
		this.finishingMethodCode = finishingMethodCode;
	}

	public void setFinishingMethodDescription(String finishingMethodDescription) {
		this.finishingMethodDescription = finishingMethodDescription;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public void setQtyRescanned(long qtyRescanned) {
		this.qtyRescanned = qtyRescanned;
	}

	public void setQtyScannedInExtra(long qtyScannedInExtra) {
		this.qtyScannedInExtra = qtyScannedInExtra;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}

	public void setQtyApproved(long qtyApproved) {
		this.qtyApproved = qtyApproved;
	}
}
