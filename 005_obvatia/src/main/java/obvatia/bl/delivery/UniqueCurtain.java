/*
 * Describes one curtain by its primaryID, its size and weight, its washing process and weighing
 * category, and the business unit and distribution point it belongs to. Values are only stored, so
 * nothing here relates the measurements to each other.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;

public class UniqueCurtain extends PersistentObject {

	private BusinessUnit businessUnit;
	private DistributionPoint distributionPoint;
	/**
	 * length and width are ints and weight is a double, and the class records no unit for any of
	 * them. No area is derived from length times width.
	 */
	private int length;
	private String primaryID;
	private WashingProcess washingProcess;
	/**
	 * The weighing category is set separately from the weight, so changing the weight does not
	 * pick a new category.
	 */
	private WeighingCategory weighingCategory;
	/**
	 * A double can hold fractional weights, and a new object starts at 0.0.
	 */
	private double weight;
	private int width;

	public UniqueCurtain() {
		this(-1);
	}

	public UniqueCurtain(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public int getLength() {
		return length;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public WashingProcess getWashingProcess() {
		return washingProcess;
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public double getWeight() {
		return weight;
	}

	public int getWidth() {
		return width;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public void setWashingProcess(WashingProcess washingProcess) {
		this.washingProcess = washingProcess;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public void setWidth(int width) {
		this.width = width;
	}
}
