/*
 * Contract product variant with two charge percentages and the id of a contract product,
 * implementing IPOChild through its dbFlag accessors.
 */
package obvatia.bl.contract;

import obvatia.bl.IPOChild;

public class ContractProductPricing extends ContractProduct implements IPOChild {

	public ContractProductPricing() {
		this(-1);
	}

	public ContractProductPricing(long id) {
		super(id);
	}

	private double lossChargePercentage;
	private double srChargePercentage;
	/**
	 * Holds an id as a plain long, 0 until set, rather than a ContractProduct reference.
	 */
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

	/**
	 * Starts as 'X' in every new instance; nothing in the class changes it except setDbFlag.
	 */
	private char dbFlag = 'X';

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
