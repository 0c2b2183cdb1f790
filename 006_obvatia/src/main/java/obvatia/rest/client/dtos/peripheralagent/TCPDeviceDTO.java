package obvatia.rest.client.dtos.peripheralagent;

public class TCPDeviceDTO {

    private String ipAddress;
    private String password;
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
}
