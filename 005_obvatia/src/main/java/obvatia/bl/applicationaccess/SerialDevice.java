package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/** A device on a serial port of a workstation (SERIALDEVICE): its type (SRT a sorting system) and brand type. */
public class SerialDevice extends PersistentObject {

	/**
	 * Free strings: nothing here restricts the type to known codes or normalizes case.
	 */
	private String devicetype;
	private String brandtype;

	public SerialDevice() {
		this(-1);
	}

	public SerialDevice(long id) {
		super(id);
	}

	public String getDevicetype() {
		return devicetype;
	}

	public void setDevicetype(String devicetype) {
		this.devicetype = devicetype;
	}

	public String getBrandtype() {
		return brandtype;
	}

	public void setBrandtype(String brandtype) {
		this.brandtype = brandtype;
	}
}
