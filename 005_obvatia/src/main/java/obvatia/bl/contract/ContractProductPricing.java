package obvatia.bl.contract;


public class ContractProductPricing extends ContractProduct {

	public ContractProductPricing() {
		this(-1);
	}

	public ContractProductPricing(long id) {
		super(id);
	}

	private double lossChargePercentage;
	private double srChargePercentage;
	private long contractProductID;

	public double getLossChargePercentage() {
		return lossChargePercentage;
	}

	public void setLossChargePercentage(double lossChargePercentage) {
		this.lossChargePercentage = lossChargePercentage;
	}

	public double getSrChargePercentage() {
		return srChargePercentage;
	}

	public void setSrChargePercentage(double srChargePercentage) {
		this.srChargePercentage = srChargePercentage;
	}

	public long getContractProductID() {
		return contractProductID;
	}

	public void setContractProductID(long contractProductID) {
		this.contractProductID = contractProductID;
	}
}
