/*
 * Summarizes special scans for one customer on a batch: the client ids in the batch, the client
 * ids with special scans, the customer's name and number, and three counts. The counts are stored
 * as given and are not computed from the two lists, so a caller that changes a list must update
 * the matching count itself.
 */
package obvatia.dto.pwb;

import obvatia.bl.PersistentObject;

import java.util.List;

public class DTOCustomerSpecialScansOnBatch extends PersistentObject {

    /**
     * Lists of boxed Long ids that stay null until set; the getters return the stored lists
     * themselves, not copies.
     */
    private List<Long> clientsInBatch;
    private List<Long> clientsSpecialScans;
    private String customerName;
    private long customerNumber;
    /**
     * These three ints are independent; nothing here checks them against each other or against the
     * list sizes.
     */
    private int neededBoxes;
    private int numberOfCDNs;
    private int totalCustomerSpecialScans;

    /**
     * Passes -1 to the base as the default id.
     */
    public DTOCustomerSpecialScansOnBatch() {
        this(-1);
    }

    public DTOCustomerSpecialScansOnBatch(long id) {
        super(id);
    }

    public List<Long> getClientsInBatch() {
        return clientsInBatch;
    }

    public void setClientsInBatch(List<Long> clientsInBatch) {
        this.clientsInBatch = clientsInBatch;
    }

    public List<Long> getClientsSpecialScans() {
        return clientsSpecialScans;
    }

    public void setClientsSpecialScans(List<Long> clientsSpecialScans) {
        this.clientsSpecialScans = clientsSpecialScans;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public long getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public int getNeededBoxes() {
        return neededBoxes;
    }

    public void setNeededBoxes(int neededBoxes) {
        this.neededBoxes = neededBoxes;
    }

    public int getNumberOfCDNs() {
        return numberOfCDNs;
    }

    public void setNumberOfCDNs(int numberOfCDNs) {
        this.numberOfCDNs = numberOfCDNs;
    }

    public int getTotalCustomerSpecialScans() {
        return totalCustomerSpecialScans;
    }

    public void setTotalCustomerSpecialScans(int totalCustomerSpecialScans) {
        this.totalCustomerSpecialScans = totalCustomerSpecialScans;
    }
}
