/*
 * Describes a peripheral agent belonging to a plant: its code, description, host name, port number
 * and connection timeout. Plain setters store each of these as given.
 */
package obvatia.bl.peripheralagent;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class PeripheralAgent extends PersistentObject {

	private Plant plant;
	private String code;
	private String description;
	private String hostName;
	/**
	 * An int with no range check, so values outside the TCP port range of 0 to 65535 are stored
	 * unchanged.
	 */
	private int portNumber;
	/**
	 * The class sets no unit for this timeout; it stores and returns the value as a plain int,
	 * which reads 0 until set.
	 */
	private int connectionTimeout;

	public PeripheralAgent() {
		this(-1);
	}

	public PeripheralAgent(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public int getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

}
