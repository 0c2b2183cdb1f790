package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class PhaseOutCPL extends PersistentObject {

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
}
