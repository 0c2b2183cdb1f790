package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;

public class DTOContainerWeightInfo extends PersistentObject {

	private UNKNOWN calculatedWeight;
	private UNKNOWN realWeight;
	private long weightOverrideSystemUserID;
	private boolean checkProductAndProductSizeWeights;

	public DTOContainerWeightInfo() {
		this(-1);
	}

	public DTOContainerWeightInfo(long id) {
		super(id);
	}

	public UNKNOWN getCalculatedWeight() {
		return calculatedWeight;
	}

	public void setCalculatedWeight(UNKNOWN calculatedWeight) {
		this.calculatedWeight = calculatedWeight;
	}

	public UNKNOWN getRealWeight() {
		return realWeight;
	}

	public void setRealWeight(UNKNOWN realWeight) {
		this.realWeight = realWeight;
	}

	public long getWeightOverrideSystemUserID() {
		return weightOverrideSystemUserID;
	}

	public void setWeightOverrideSystemUserID(long weightOverrideSystemUserID) {
		this.weightOverrideSystemUserID = weightOverrideSystemUserID;
	}

	public void setCheckProductAndProductSizeWeights(boolean checkProductAndProductSizeWeights) {
		this.checkProductAndProductSizeWeights = checkProductAndProductSizeWeights;
	}
}
