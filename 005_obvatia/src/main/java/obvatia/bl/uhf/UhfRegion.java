/*
 * Holds a region name, a flag that disables fixed frequency mode and a maximum power, each with a
 * plain getter and setter; the no-argument constructor passes -1 as the ID.
 */
package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

public class UhfRegion extends PersistentObject {

	private String name;
	private boolean disableFixedFreqMode;
	private double maxPower;

	public UhfRegion() {
		this(-1);
	}

	public UhfRegion(long id) {
		super(id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDisableFixedFreqMode() {
		return disableFixedFreqMode;
	}

	public void setDisableFixedFreqMode(boolean disableFixedFreqMode) {
		this.disableFixedFreqMode = disableFixedFreqMode;
	}

	public void setMaxPower(double maxPower) {
		this.maxPower = maxPower;
	}

	public double getMaxPower() {
		return maxPower;
	}
}
