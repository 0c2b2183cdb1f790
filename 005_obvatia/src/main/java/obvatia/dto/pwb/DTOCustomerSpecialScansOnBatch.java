package obvatia.dto.pwb;

import java.io.Serializable;
import java.util.List;

public class DTOCustomerSpecialScansOnBatch implements Serializable {

    private List<Long> clientsInBatch;
    private List<Long> clientsSpecialScans;
    private String customerName;
    private long customerNumber;
    private long ID;
    private int neededBoxes;
    private int numberOfCDNs;
    private int totalCustomerSpecialScans;

    public void setClientsInBatch(List<Long> clientsInBatch) {
        this.clientsInBatch = clientsInBatch;
    }

    public List<Long> getClientsSpecialScans() {
        return clientsSpecialScans;
    }

    public void setClientsSpecialScans(List<Long> clientsSpecialScans) {
        this.clientsSpecialScans = clientsSpecialScans;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public long getID() {
        return ID;
    }

    public int getNeededBoxes() {
        return neededBoxes;
    }

    public void setNumberOfCDNs(int numberOfCDNs) {
        this.numberOfCDNs = numberOfCDNs;
    }

    public void setTotalCustomerSpecialScans(int totalCustomerSpecialScans) {
        this.totalCustomerSpecialScans = totalCustomerSpecialScans;
    }
}
