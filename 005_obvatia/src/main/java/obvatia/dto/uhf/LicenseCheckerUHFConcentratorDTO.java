/*
 * Holds two license figures for a UHF concentrator, a fractional exceeded value and a whole-number
 * maximum, each set and read on its own; nothing here compares one with the other.
 */
package obvatia.dto.uhf;

import obvatia.bl.PersistentObject;

public class LicenseCheckerUHFConcentratorDTO extends PersistentObject {

	private double licenseExceededValue;
	private int licenseMaxValue;

	public LicenseCheckerUHFConcentratorDTO() {
		// -1 is passed on as the ID through the long constructor.
		this(-1);
	}

	public LicenseCheckerUHFConcentratorDTO(long id) {
		super(id);
	}

	public void setLicenseExceededValue(double licenseExceededValue) {
		this.licenseExceededValue = licenseExceededValue;
	}

	public void setLicenseMaxValue(int licenseMaxValue) {
		this.licenseMaxValue = licenseMaxValue;
	}

	public double getLicenseExceededValue() {
		return licenseExceededValue;
	}

	public int getLicenseMaxValue() {
		return licenseMaxValue;
	}
}
