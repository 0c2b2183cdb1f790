/*
 * Holds how to reach one network device: IP address, port, socket protocol, reader ID, username,
 * password and a sensor flag. The nested enum turns a stored protocol number into a constant.
 * Apart from that lookup the class only stores and returns values.
 */
package obvatia.rest.client.dtos.peripheralagent;

public class TCPDeviceDTO {

    /** Protocol of the socket to the device, stored by its number (WORKSTATION.SOCKETPROTOCOL): 0 TCP, 1 UDP. */
    public enum SocketProtocol {
        TCP(0), UDP(1);

        /**
         * Private and final with no getter, so only getValue's lookup reads it.
         */
        private final int value;

        SocketProtocol(int value) {
            this.value = value;
        }

        /** The protocol of the number; an unknown number throws. */
        public static SocketProtocol getValue(int value) {
            // Linear scan over the two constants. For example, getValue(1) skips TCP (0), matches
            // UDP and returns it, while getValue(2) matches neither and reaches the throw.
            for (SocketProtocol protocol : values()) {
                if (protocol.value == value) {
                    return protocol;
                }
            }
            throw new IllegalArgumentException("Incorrect value for SocketProtocol: " + value);
        }
    }

    /**
     * Null until set; the setter takes a constant, so a number must go through
     * SocketProtocol.getValue first.
     */
    private SocketProtocol socketProtocol;
    private String ipAddress;
    private String password;
    /**
     * Held as a long rather than an int, and no range check is done here.
     */
    private long portNumber;
    private String readerID;
    private boolean sensor;
    private String username;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(long portNumber) {
        this.portNumber = portNumber;
    }

    public String getReaderID() {
        return readerID;
    }

    public void setReaderID(String readerID) {
        this.readerID = readerID;
    }

    public boolean isSensor() {
        return sensor;
    }

    public void setSensor(boolean sensor) {
        this.sensor = sensor;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public SocketProtocol getSocketProtocol() {
        return socketProtocol;
    }

    public void setSocketProtocol(SocketProtocol socketProtocol) {
        this.socketProtocol = socketProtocol;
    }
}
