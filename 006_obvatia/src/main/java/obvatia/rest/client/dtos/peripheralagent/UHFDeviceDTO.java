package obvatia.rest.client.dtos.peripheralagent;

import java.io.Serializable;
import java.util.List;

/**
 * Configuration of one UHF reader as sent to a peripheral agent. Numeric settings are held exactly
 * as supplied, with no range checks, so the consumer has to check them, for example that minPower
 * does not exceed maxPower.
 */
public class UHFDeviceDTO implements Serializable  {

    /**
     * Each constant carries a one-letter code used when the type is stored or sent as a string: S
     * for SINGLE and M for MULTI.
     */
    public enum UHFDeviceType {
        SINGLE("S"), MULTI("M");

        private String value;
        UHFDeviceType(String value) {
            this.value = value;
        }

        /**
         * Reverse lookup from the code to the constant. Matching is exact and case-sensitive, so
         * "s" is rejected. Any unknown code throws instead of returning null, and a null argument
         * always throws as well, since equals(null) is false.
         */
        public static UHFDeviceType getValue(String value) {
            for(UHFDeviceType uhfDeviceType: values()) {
                if(uhfDeviceType.value.equals(value)) {
                    return uhfDeviceType;
                }
            }
            // The rejected value is included in the message so that a bad configuration row can be
            // identified.
            throw new IllegalArgumentException("Incorrect value for UHFDeviceType: " + value);
        }
    }

    private long uhfReaderConfigurationID;
    private String ipAddress;
    /**
     * An int here, while PeripheralAgentDTO keeps its port as a long.
     */
    private int portNumber;
    /**
     * Null until set; the enum is not filled in from a code automatically, so callers must convert
     * with getValue themselves.
     */
    private UHFDeviceType uhfDeviceType;
    private String description;
    /**
     * The brand is held both as a number and as a name, and nothing here keeps the two consistent
     * with each other.
     */
    private long brandNumber;
    private String brandName;
    private String model;
    private UHFRegionDTO region;
    /**
     * Stored as an int rather than a boolean, so it may carry more than two states; keep the type
     * when mapping.
     */
    private int freqAutoSet;
    /**
     * Not checked against the length of uhfAntennas, so the list may hold more or fewer entries
     * than this maximum.
     */
    private int maxNumberOfAntennas;
    private int readerMode;
    private int searchMode;
    private int sessionNumber;
    private int minPower;
    private int maxPower;
    /**
     * The only fractional power setting, allowing steps smaller than one unit between minPower and
     * maxPower.
     */
    private double incrementPower;
    /**
     * No time unit is defined in this class for either this value or the two ldc values below, so
     * the unit must be agreed with the consumer and not assumed.
     */
    private int timeoutPeriod;
    private int readerStartStopControl;
    /**
     * These two are longs while timeoutPeriod is an int; a conversion between them can overflow
     * for large values.
     */
    private long ldcEmptyFieldTimeout;
    private long ldcFieldPingInterval;
    /**
     * A primitive boolean that defaults to false, so an omitted value reads as no antenna hub.
     */
    private boolean antennaHub;
    /**
     * These lists are null until a setter is called, so a consumer must allow for a missing list
     * as well as an empty one.
     */
    private List<UHFAntennaDTO> uhfAntennas;
    private List<UHFFrequencyDTO> uhfFrequencies;

    /**
     * Gets uhf reader configuration id.
     *
     * @return the uhf reader configuration id
     */
    public long getUhfReaderConfigurationID() {
        return uhfReaderConfigurationID;
    }

    /**
     * Sets uhf reader configuration id.
     *
     * @param uhfReaderConfigurationID the uhf reader configuration id
     */
    public void setUhfReaderConfigurationID(long uhfReaderConfigurationID) {
        this.uhfReaderConfigurationID = uhfReaderConfigurationID;
    }

    /**
     * Gets ip address.
     *
     * @return the ip address
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Sets ip address.
     *
     * @param ipAddress the ip address
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Gets port number.
     *
     * @return the port number
     */
    public int getPortNumber() {
        return portNumber;
    }

    /**
     * Sets port number.
     *
     * @param portNumber the port number
     */
    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    /**
     * Gets uhf device type.
     *
     * @return the uhf device type
     */
    public UHFDeviceType getUhfDeviceType() {
        return uhfDeviceType;
    }

    /**
     * Sets uhf device type.
     *
     * @param uhfDeviceType the uhf device type
     */
    public void setUhfDeviceType(UHFDeviceType uhfDeviceType) {
        this.uhfDeviceType = uhfDeviceType;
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
     * Gets brand number.
     *
     * @return the brand number
     */
    public long getBrandNumber() {
        return brandNumber;
    }

    /**
     * Sets brand number.
     *
     * @param brandNumber the brand number
     */
    public void setBrandNumber(long brandNumber) {
        this.brandNumber = brandNumber;
    }

    /**
     * Gets brand name.
     *
     * @return the brand name
     */
    public String getBrandName() {
        return brandName;
    }

    /**
     * Sets brand name.
     *
     * @param brandName the brand name
     */
    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    /**
     * Gets model.
     *
     * @return the model
     */
    public String getModel() {
        return model;
    }

    /**
     * Sets model.
     *
     * @param model the model
     */
    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Gets region.
     *
     * @return the region
     */
    public UHFRegionDTO getRegion() {
        return region;
    }

    /**
     * Sets region.
     *
     * @param region the region
     */
    public void setRegion(UHFRegionDTO region) {
        this.region = region;
    }

    /**
     * Gets freq auto set.
     *
     * @return the freq auto set
     */
    public int getFreqAutoSet() {
        return freqAutoSet;
    }

    /**
     * Sets freq auto set.
     *
     * @param freqAutoSet the freq auto set
     */
    public void setFreqAutoSet(int freqAutoSet) {
        this.freqAutoSet = freqAutoSet;
    }

    /**
     * Gets max number of antennas.
     *
     * @return the max number of antennas
     */
    public int getMaxNumberOfAntennas() {
        return maxNumberOfAntennas;
    }

    /**
     * Sets max number of antennas.
     *
     * @param maxNumberOfAntennas the max number of antennas
     */
    public void setMaxNumberOfAntennas(int maxNumberOfAntennas) {
        this.maxNumberOfAntennas = maxNumberOfAntennas;
    }

    /**
     * Gets reader mode.
     *
     * @return the reader mode
     */
    public int getReaderMode() {
        return readerMode;
    }

    /**
     * Sets reader mode.
     *
     * @param readerMode the reader mode
     */
    public void setReaderMode(int readerMode) {
        this.readerMode = readerMode;
    }

    /**
     * Gets search mode.
     *
     * @return the search mode
     */
    public int getSearchMode() {
        return searchMode;
    }

    /**
     * Sets search mode.
     *
     * @param searchMode the search mode
     */
    public void setSearchMode(int searchMode) {
        this.searchMode = searchMode;
    }

    /**
     * Gets session number.
     *
     * @return the session number
     */
    public int getSessionNumber() {
        return sessionNumber;
    }

    /**
     * Sets session number.
     *
     * @param sessionNumber the session number
     */
    public void setSessionNumber(int sessionNumber) {
        this.sessionNumber = sessionNumber;
    }

    /**
     * Gets min power.
     *
     * @return the min power
     */
    public int getMinPower() {
        return minPower;
    }

    /**
     * Sets min power.
     *
     * @param minPower the min power
     */
    public void setMinPower(int minPower) {
        this.minPower = minPower;
    }

    /**
     * Gets max power.
     *
     * @return the max power
     */
    public int getMaxPower() {
        return maxPower;
    }

    /**
     * Sets max power.
     *
     * @param maxPower the max power
     */
    public void setMaxPower(int maxPower) {
        this.maxPower = maxPower;
    }

    /**
     * Gets increment power.
     *
     * @return the increment power
     */
    public double getIncrementPower() {
        return incrementPower;
    }

    /**
     * Sets increment power.
     *
     * @param incrementPower the increment power
     */
    public void setIncrementPower(double incrementPower) {
        this.incrementPower = incrementPower;
    }

    /**
     * Gets timeout period.
     *
     * @return the timeout period
     */
    public int getTimeoutPeriod() {
        return timeoutPeriod;
    }

    /**
     * Sets timeout period.
     *
     * @param timeoutPeriod the timeout period
     */
    public void setTimeoutPeriod(int timeoutPeriod) {
        this.timeoutPeriod = timeoutPeriod;
    }

    /**
     * Gets reader start stop control.
     *
     * @return the reader start stop control
     */
    public int getReaderStartStopControl() {
        return readerStartStopControl;
    }

    /**
     * Sets reader start stop control.
     *
     * @param readerStartStopControl the reader start stop control
     */
    public void setReaderStartStopControl(int readerStartStopControl) {
        this.readerStartStopControl = readerStartStopControl;
    }

    /**
     * Gets ldc empty field timeout.
     *
     * @return the ldc empty field timeout
     */
    public long getLdcEmptyFieldTimeout() {
        return ldcEmptyFieldTimeout;
    }

    /**
     * Sets ldc empty field timeout.
     *
     * @param ldcEmptyFieldTimeout the ldc empty field timeout
     */
    public void setLdcEmptyFieldTimeout(long ldcEmptyFieldTimeout) {
        this.ldcEmptyFieldTimeout = ldcEmptyFieldTimeout;
    }

    /**
     * Gets ldc field ping interval.
     *
     * @return the ldc field ping interval
     */
    public long getLdcFieldPingInterval() {
        return ldcFieldPingInterval;
    }

    /**
     * Sets ldc field ping interval.
     *
     * @param ldcFieldPingInterval the ldc field ping interval
     */
    public void setLdcFieldPingInterval(long ldcFieldPingInterval) {
        this.ldcFieldPingInterval = ldcFieldPingInterval;
    }

    /**
     * Is antenna hub boolean.
     *
     * @return the boolean
     */
    public boolean isAntennaHub() {
        return antennaHub;
    }

    /**
     * Sets antenna hub.
     *
     * @param antennaHub the antenna hub
     */
    public void setAntennaHub(boolean antennaHub) {
        this.antennaHub = antennaHub;
    }

    /**
     * Gets uhf antennas.
     *
     * @return the uhf antennas
     */
    public List<UHFAntennaDTO> getUhfAntennas() {
        return uhfAntennas;
    }

    /**
     * Sets uhf antennas.
     *
     * @param uhfAntennas the uhf antennas
     */
    public void setUhfAntennas(List<UHFAntennaDTO> uhfAntennas) {
        this.uhfAntennas = uhfAntennas;
    }

    /**
     * Gets uhf frequencies.
     *
     * @return the uhf frequencies
     */
    public List<UHFFrequencyDTO> getUhfFrequencies() {
        return uhfFrequencies;
    }

    /**
     * Sets uhf frequencies.
     *
     * @param uhfFrequencies the uhf frequencies
     */
    public void setUhfFrequencies(List<UHFFrequencyDTO> uhfFrequencies) {
        this.uhfFrequencies = uhfFrequencies;
    }
}
