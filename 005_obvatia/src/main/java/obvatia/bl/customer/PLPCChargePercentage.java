package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class PLPCChargePercentage extends PersistentObject {

	public PLPCChargePercentage() {
		this(-1);
	}

	public PLPCChargePercentage(long id) {
		super(id);
	}

	private String lossChargePercentage;
	private String srChargePercentage;

	public String getLossChargePercentage() {
		return lossChargePercentage;
	}

	public void setLossChargePercentage(String lossChargePercentage) {
		this.lossChargePercentage = lossChargePercentage;
	}

	public String getSrChargePercentage() {
		return srChargePercentage;
	}

	public void setSrChargePercentage(String srChargePercentage) {
		this.srChargePercentage = srChargePercentage;
	}
}
