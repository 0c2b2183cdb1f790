/*
 * Carries a calculated weight and a real weight as doubles, the id of the system user who overrode
 * the weight, and a flag for checking product and product size weights. All four values are read
 * and written through plain accessors.
 */
package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;

public class DTOContainerWeightInfo extends PersistentObject {

	private double calculatedWeight;
	private double realWeight;
	private long weightOverrideSystemUserID;
	private boolean checkProductAndProductSizeWeights;

	public DTOContainerWeightInfo() {
		this(-1);
	}

	public DTOContainerWeightInfo(long id) {
		super(id);
	}

	public double getCalculatedWeight() {
		return calculatedWeight;
	}

	public void setCalculatedWeight(double calculatedWeight) {
		this.calculatedWeight = calculatedWeight;
	}

	public double getRealWeight() {
		return realWeight;
	}

	public void setRealWeight(double realWeight) {
		this.realWeight = realWeight;
	}

	public long getWeightOverrideSystemUserID() {
		return weightOverrideSystemUserID;
	}

	public void setWeightOverrideSystemUserID(long weightOverrideSystemUserID) {
		this.weightOverrideSystemUserID = weightOverrideSystemUserID;
	}

	/**
	 * This getter is named shouldCheck instead of isCheck, so tools that find bean properties by
	 * the JavaBeans get and is prefixes will not see the flag as a property.
	 */
	public boolean shouldCheckProductAndProductSizeWeights() {
		return checkProductAndProductSizeWeights;
	}

	public void setCheckProductAndProductSizeWeights(boolean checkProductAndProductSizeWeights) {
		this.checkProductAndProductSizeWeights = checkProductAndProductSizeWeights;
	}
}
