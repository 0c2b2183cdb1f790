/*
 * Holds the settings for one device on a serial port. These are the line parameters (baud rate,
 * data bits, parity, stop bits), framing characters held as int codes, an init string, and
 * positions and sizes for a weight and a verify string. The class only keeps these values; it
 * neither opens a port nor reads device output. Integer settings read 0, strings null and the
 * device type null until they are set.
 */
package obvatia.rest.client.dtos.peripheralagent;

public class SerialDeviceDTO {

    /** Type of the device on the serial port, stored by its name (SERIALDEVICE.DEVICETYPE): SRT a sorting system. */
    public enum SerialDeviceType {
        SRT
    }

    /**
     * Null until set; getDeviceType returns it as stored, and SRT is the only constant a caller
     * can pass.
     */
    private SerialDeviceType deviceType;
    private int baudRate;
    private String brand;
    /**
     * Stored as a plain int number, not as a port name string.
     */
    private int comPort;
    private int dataBits;
    /**
     * Each end character is held as an int character code rather than a char, so setters take a
     * number.
     */
    private int endChar1;
    private int endChar2;
    private int initChar1;
    private int initChar2;
    private int initChar3;
    private String initString;
    private String name;
    /**
     * A free String, unlike the int line settings, so no parity value is checked here.
     */
    private String parity;
    private int stopBits;
    /**
     * A plain int with no range check; the class does not compare it against weightStringSize or
     * the length of verifyString.
     */
    private int verifyPosition;
    private String verifyString;
    private int weightDecimals;
    private int weightPosition;
    private int weightStringSize;

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public int getComPort() {
        return comPort;
    }

    public void setComPort(int comPort) {
        this.comPort = comPort;
    }

    public int getDataBits() {
        return dataBits;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public int getEndChar1() {
        return endChar1;
    }

    public void setEndChar1(int endChar1) {
        this.endChar1 = endChar1;
    }

    public int getEndChar2() {
        return endChar2;
    }

    public void setEndChar2(int endChar2) {
        this.endChar2 = endChar2;
    }

    public int getInitChar1() {
        return initChar1;
    }

    public void setInitChar1(int initChar1) {
        this.initChar1 = initChar1;
    }

    public int getInitChar2() {
        return initChar2;
    }

    public void setInitChar2(int initChar2) {
        this.initChar2 = initChar2;
    }

    public int getInitChar3() {
        return initChar3;
    }

    public void setInitChar3(int initChar3) {
        this.initChar3 = initChar3;
    }

    public String getInitString() {
        return initString;
    }

    public void setInitString(String initString) {
        this.initString = initString;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParity() {
        return parity;
    }

    public void setParity(String parity) {
        this.parity = parity;
    }

    public int getStopBits() {
        return stopBits;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    public int getVerifyPosition() {
        return verifyPosition;
    }

    public void setVerifyPosition(int verifyPosition) {
        this.verifyPosition = verifyPosition;
    }

    public String getVerifyString() {
        return verifyString;
    }

    public void setVerifyString(String verifyString) {
        this.verifyString = verifyString;
    }

    public int getWeightDecimals() {
        return weightDecimals;
    }

    public void setWeightDecimals(int weightDecimals) {
        this.weightDecimals = weightDecimals;
    }

    public int getWeightPosition() {
        return weightPosition;
    }

    public void setWeightPosition(int weightPosition) {
        this.weightPosition = weightPosition;
    }

    public int getWeightStringSize() {
        return weightStringSize;
    }

    public void setWeightStringSize(int weightStringSize) {
        this.weightStringSize = weightStringSize;
    }

    public SerialDeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(SerialDeviceType deviceType) {
        this.deviceType = deviceType;
    }
}
