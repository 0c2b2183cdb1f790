/*
 * Persistent concentrator record holding a code, description, host name, HTTP port, owning plant
 * and an access switch. Each is set and read through plain accessors with no validation. The
 * no-argument constructor gives ID -1, the port stays 0, and the strings and plant stay null until
 * set.
 */
package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class UHFConcentrator extends PersistentObject {

	private boolean accessibleFromCentral;
	private String code;
	private String description;
	private String hostName;
	/**
	 * No range check; any int, including 0 or a negative value, is stored as given.
	 */
	private int httpPortNumber;
	/**
	 * Held as a full Plant object rather than a plant ID, unlike the workstation link in
	 * HFReaderConfiguration.
	 */
	private Plant plant;

	public UHFConcentrator() {
		this(-1);
	}

	public UHFConcentrator(long id) {
		super(id);
	}

	public void setAccessibleFromCentral(boolean accessibleFromCentral) {
		this.accessibleFromCentral = accessibleFromCentral;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setHttpPortNumber(int httpPortNumber) {
		this.httpPortNumber = httpPortNumber;
	}

	public boolean isAccessibleFromCentral() {
		return accessibleFromCentral;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public String getHostName() {
		return hostName;
	}

	public int getHttpPortNumber() {
		return httpPortNumber;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}
}
