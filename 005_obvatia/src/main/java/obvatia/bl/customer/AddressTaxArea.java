/*
 * Holds the tax area assigned to an address as a persistent object: its identifier, a confidence
 * indicator string, and a flag that marks the area to be set by hand.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class AddressTaxArea extends PersistentObject {

	public AddressTaxArea() {
		this(-1);
	}

	public AddressTaxArea(long id) {
		super(id);
	}

	private String taxAreaID;
	private boolean markedToSetManually;
	private String confidenceIndicator;

	public String getTaxAreaID() {
		return taxAreaID;
	}

	public void setTaxAreaID(String taxAreaID) {
		this.taxAreaID = taxAreaID;
	}

	public boolean isMarkedToSetManually() {
		return markedToSetManually;
	}

	public String getConfidenceIndicator() {
		return confidenceIndicator;
	}

	public void setConfidenceIndicator(String confidenceIndicator) {
		this.confidenceIndicator = confidenceIndicator;
	}

	/**
	 * The flag's setter goes by this name rather than setMarkedToSetManually;
	 * isMarkedToSetManually reads it back, false until called.
	 */
	public void markToSetManually(boolean markedToSetManually) {
		this.markedToSetManually = markedToSetManually;
	}
}
