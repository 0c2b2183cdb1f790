package obvatia.rest.client.dtos.peripheralagent;

import java.io.Serializable;
import java.util.List;

/**
 * DTO object representing a peripheral agent with its workstation and devices.
 */
public class PeripheralAgentDTO implements Serializable {
    /**
     * Plain serializable data holder; none of the fields are validated here, and the lists stay
     * null until a setter assigns them.
     */
    private long plantID;
    private String code;
    private String description;
    private String hostname;
    /**
     * Held as a long even though a TCP port fits in an int; the UHF device DTO stores its port as
     * an int, so converting between the two needs a range check.
     */
    private long portNumber;
    private long connectionTimeoutTime;
    /**
     * Carries the workstation together with the three device lists, so a single object describes
     * everything attached to this agent.
     */
    private PeripheralAgentWorkstationDTO workstation;
    /**
     * Devices are kept in separate lists by kind, serial, TCP and UHF, rather than in one mixed
     * list; a consumer has to read all three to see every device.
     */
    private List<SerialDeviceDTO> serialDevices;
    private List<TCPDeviceDTO> tcpDevices;
    private List<UHFDeviceDTO> uhfDevices;

    /**
     * Gets plant id.
     *
     * @return the plant id
     */
    public long getPlantID() {
        return plantID;
    }

    /**
     * Sets plant id.
     *
     * @param plantID the plant id
     */
    public void setPlantID(long plantID) {
        this.plantID = plantID;
    }

    /**
     * Gets code.
     *
     * @return the code
     */
    public String getCode() {
        return code;
    }

    /**
     * Sets code.
     *
     * @param code the code
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Gets description.
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets description.
     *
     * @param description the description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets hostname.
     *
     * @return the hostname
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * Sets hostname.
     *
     * @param hostname the hostname
     */
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * Gets port number.
     *
     * @return the port number
     */
    public long getPortNumber() {
        return portNumber;
    }

    /**
     * Sets port number.
     *
     * @param portNumber the port number
     */
    public void setPortNumber(long portNumber) {
        this.portNumber = portNumber;
    }

    /**
     * Gets connection timeout time.
     *
     * @return the connection timeout time
     */
    public long getConnectionTimeoutTime() {
        return connectionTimeoutTime;
    }

    /**
     * Sets connection timeout time.
     *
     * @param connectionTimeoutTime the connection timeout time
     */
    public void setConnectionTimeoutTime(long connectionTimeoutTime) {
        this.connectionTimeoutTime = connectionTimeoutTime;
    }

    /**
     * Gets workstation.
     *
     * @return the workstation
     */
    public PeripheralAgentWorkstationDTO getWorkstation() {
        return workstation;
    }

    /**
     * Sets workstation.
     *
     * @param workstation the workstation
     */
    public void setWorkstation(PeripheralAgentWorkstationDTO workstation) {
        this.workstation = workstation;
    }

    /**
     * Gets serial devices.
     *
     * @return the serial devices
     */
    public List<SerialDeviceDTO> getSerialDevices() {
        // Returns the stored list itself, not a copy, so changes made through it by the caller are
        // visible in this object.
        return serialDevices;
    }

    /**
     * Sets serial devices.
     *
     * @param serialDevices the serial devices
     */
    public void setSerialDevices(List<SerialDeviceDTO> serialDevices) {
        this.serialDevices = serialDevices;
    }

    /**
     * Gets tcp devices.
     *
     * @return the tcp devices
     */
    public List<TCPDeviceDTO> getTcpDevices() {
        return tcpDevices;
    }

    /**
     * Sets tcp devices.
     *
     * @param tcpDevices the tcp devices
     */
    public void setTcpDevices(List<TCPDeviceDTO> tcpDevices) {
        this.tcpDevices = tcpDevices;
    }

    /**
     * Gets uhf devices.
     *
     * @return the uhf devices
     */
    public List<UHFDeviceDTO> getUhfDevices() {
        return uhfDevices;
    }

    /**
     * Sets uhf devices.
     *
     * @param uhfDevices the uhf devices
     */
    public void setUhfDevices(List<UHFDeviceDTO> uhfDevices) {
        this.uhfDevices = uhfDevices;
    }
}
