/*
 * Describes a kind of container: its code, description, default tare weight, maximum theoretical
 * weight, an active flag and whether it must be disinfected before delivery. Each accessor reads
 * or writes one field with no checks.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObjectDesc;

public class ContainerType extends PersistentObjectDesc {

	/**
	 * Only a default, since Container keeps its own tareWeight, which this value does not update.
	 */
	private double defaultTareWeight;
	/**
	 * Read through getActive rather than an is-prefixed getter, and starts false.
	 */
	private boolean active;
	private String code;
	private double maxTheoreticalWeight;
	private boolean disinfectBeforeDelivery;
	private String description;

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

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setMaxTheoreticalWeight(double maxTheoreticalWeight) {
		this.maxTheoreticalWeight = maxTheoreticalWeight;
	}

	public String getCode() {
		return code;
	}

	public boolean isDisinfectBeforeDelivery() {
		return disinfectBeforeDelivery;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean getActive() {
		return active;
	}

	public double getMaxTheoreticalWeight() {
		return maxTheoreticalWeight;
	}

	public void setDisinfectBeforeDelivery(boolean disinfectBeforeDelivery) {
		this.disinfectBeforeDelivery = disinfectBeforeDelivery;
	}
}
