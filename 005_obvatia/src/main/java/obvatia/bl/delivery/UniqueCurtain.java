package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;

public class UniqueCurtain extends PersistentObject {

	private BusinessUnit businessUnit;
	private DistributionPoint distributionPoint;
	private int length;
	private long primaryID;
	private WashingProcess washingProcess;
	private WeighingCategory weighingCategory;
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

	public long getPrimaryID() {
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
}
