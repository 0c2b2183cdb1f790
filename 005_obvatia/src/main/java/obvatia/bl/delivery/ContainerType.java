package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class ContainerType extends PersistentObject {

	private double defaultTareWeight;
	private String active;
	private String code;
	private double maxTheoreticalWeight;

	public ContainerType() {
		this(-1);
	}

	public ContainerType(long id) {
		super(id);
	}

	public double getDefaultTareWeight() {
		return defaultTareWeight;
	}

	public void setDefaultTareWeight(double defaultTareWeight) {
		this.defaultTareWeight = defaultTareWeight;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setMaxTheoreticalWeight(double maxTheoreticalWeight) {
		this.maxTheoreticalWeight = maxTheoreticalWeight;
	}
}
