/*
 * Describes a dispenser as a PersistentObject bean: its code, description and numbers, the
 * Customer and DeliveryPoint it is tied to, two sort address strings, interface and communication
 * settings held as ints, the time of its last import, and two flags. All members are plain
 * accessors, and nothing derives one field from another, so callers must keep related fields in
 * step themselves.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;

import java.sql.Timestamp;

public class GarmentDispenser extends PersistentObject {

    private String code;
    /**
     * The int settings communicationType, interfaceI and interfaceType start at 0 for a new object
     * and accept any int, since no setter checks a range.
     */
    private int communicationType;
    private Customer customer;
    /**
     * Customer and delivery point are set independently, and no check here ties the delivery point
     * to the customer.
     */
    private DeliveryPoint deliveryPoint;
    private String description;
    private int dispenserNumber;
    private int interfaceI;
    private int interfaceType;
    /**
     * As a java.sql.Timestamp, a set value keeps fractions of a second down to nanoseconds; it
     * stays null until set.
     */
    private Timestamp lastImportTimestamp;
    private int sequenceNumber;
    private String sortAddress1;
    private String sortAddress2;
    /**
     * Both flags start false from either constructor and change only through their setters.
     */
    private boolean useSecondaryID;
    private boolean usedForPool;

    /**
     * Chains to this(-1), so -1 is the id passed to PersistentObject(long).
     */
    public GarmentDispenser() {
        this(-1);
    }

    public GarmentDispenser(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getCommunicationType() {
        return communicationType;
    }

    public void setCommunicationType(int communicationType) {
        this.communicationType = communicationType;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public DeliveryPoint getDeliveryPoint() {
        return deliveryPoint;
    }

    public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
        this.deliveryPoint = deliveryPoint;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getDispenserNumber() {
        return dispenserNumber;
    }

    public void setDispenserNumber(int dispenserNumber) {
        this.dispenserNumber = dispenserNumber;
    }

    public int getInterfaceI() {
        return interfaceI;
    }

    public void setInterfaceI(int interfaceI) {
        this.interfaceI = interfaceI;
    }

    public int getInterfaceType() {
        return interfaceType;
    }

    public void setInterfaceType(int interfaceType) {
        this.interfaceType = interfaceType;
    }

    public Timestamp getLastImportTimestamp() {
        return lastImportTimestamp;
    }

    public void setLastImportTimestamp(Timestamp lastImportTimestamp) {
        this.lastImportTimestamp = lastImportTimestamp;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getSortAddress1() {
        return sortAddress1;
    }

    public void setSortAddress1(String sortAddress1) {
        this.sortAddress1 = sortAddress1;
    }

    public String getSortAddress2() {
        return sortAddress2;
    }

    public void setSortAddress2(String sortAddress2) {
        this.sortAddress2 = sortAddress2;
    }

    public boolean isUseSecondaryID() {
        return useSecondaryID;
    }

    public void setUseSecondaryID(boolean useSecondaryID) {
        this.useSecondaryID = useSecondaryID;
    }

    public boolean isUsedForPool() {
        return usedForPool;
    }

    public void setUsedForPool(boolean usedForPool) {
        this.usedForPool = usedForPool;
    }
}
