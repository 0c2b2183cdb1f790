/*
 * Holds a maximum power and a UhfRegion, with getters only; the no-argument constructor passes -1
 * as the ID to PersistentObject.
 */
package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

public class UhfReaderConfiguration extends PersistentObject {

	private double maxPower;
	private UhfRegion uhfRegion;

	public UhfReaderConfiguration() {
		this(-1);
	}

	public UhfReaderConfiguration(long id) {
		super(id);
	}

	public double getMaxPower() {
		return maxPower;
	}

	public UhfRegion getUhfRegion() {
		return uhfRegion;
	}
}
