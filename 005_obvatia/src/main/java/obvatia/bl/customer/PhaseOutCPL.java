/*
 * Persistent record that pairs a ProductConversion with a ProductListPerDistributionPoint held as
 * phaseInPLDP. Both references are null until set, and neither setter checks or links the other.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class PhaseOutCPL extends PersistentObject {

	private ProductConversion productConversion;

	public PhaseOutCPL() {
		this(-1);
	}

	public PhaseOutCPL(long id) {
		super(id);
	}

	private ProductListPerDistributionPoint phaseInPLDP;

	public void setPhaseInPLDP(ProductListPerDistributionPoint phaseInPLDP) {
		this.phaseInPLDP = phaseInPLDP;
	}

	public ProductListPerDistributionPoint getPhaseInPLDP() {
		return phaseInPLDP;
	}

	public ProductConversion getProductConversion() {
		return productConversion;
	}

	public void setProductConversion(ProductConversion productConversion) {
		this.productConversion = productConversion;
	}
}
