/*
 * Describes one locker as a PersistentObject bean: its bank and locker strings, the customer and
 * delivery point it is tied to, the connected wearer employment, a short status code, its sort
 * group and tracking id link, and text fields such as remark, key combination and sort address.
 * IGarmentMgr.updateLockerStatus takes both a locker and an external locker of this type. The
 * accessors here only store and return values.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;

public class Locker extends PersistentObject {

    /**
     * The bank and locker values are separate strings that callers set one at a time, and both
     * start null.
     */
    private String bank;
    /**
     * The connectedWearerEmp and employmentNr fields have separate setters, and nothing here keeps
     * the number in step with the connected employment.
     */
    private WearerEmployment connectedWearerEmp;
    private Customer customer;
    private DeliveryPoint deliveryPoint;
    private String employmentNr;
    private String keyCombination;
    private String locker;
    private LockerSortGroup lockerSortGroup;
    /**
     * As a short, this holds values from -32768 to 32767, and a new locker starts at 0.
     */
    private short lockerStatus;
    private LockerTrackingIdLink lockerTrackingIdLink;
    private String remark;
    private String sortAddress;
    /**
     * Kept as a raw long id, not a Locker reference, so it reads 0 until set.
     */
    private long dummyExternalLockerID;

    /**
     * Chains to this(-1), so -1 is the id passed to PersistentObject(long).
     */
    public Locker() {
        this(-1);
    }

    public Locker(long id) {
        super(id);
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public WearerEmployment getConnectedWearerEmp() {
        return connectedWearerEmp;
    }

    public void setConnectedWearerEmp(WearerEmployment connectedWearerEmp) {
        this.connectedWearerEmp = connectedWearerEmp;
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

    public String getEmploymentNr() {
        return employmentNr;
    }

    public void setEmploymentNr(String employmentNr) {
        this.employmentNr = employmentNr;
    }

    public String getKeyCombination() {
        return keyCombination;
    }

    public void setKeyCombination(String keyCombination) {
        this.keyCombination = keyCombination;
    }

    public String getLocker() {
        return locker;
    }

    public void setLocker(String locker) {
        this.locker = locker;
    }

    public LockerSortGroup getLockerSortGroup() {
        return lockerSortGroup;
    }

    public void setLockerSortGroup(LockerSortGroup lockerSortGroup) {
        this.lockerSortGroup = lockerSortGroup;
    }

    public short getLockerStatus() {
        return lockerStatus;
    }

    public void setLockerStatus(short lockerStatus) {
        this.lockerStatus = lockerStatus;
    }

    public LockerTrackingIdLink getLockerTrackingIdLink() {
        return lockerTrackingIdLink;
    }

    public void setLockerTrackingIdLink(LockerTrackingIdLink lockerTrackingIdLink) {
        this.lockerTrackingIdLink = lockerTrackingIdLink;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getSortAddress() {
        return sortAddress;
    }

    public void setSortAddress(String sortAddress) {
        this.sortAddress = sortAddress;
    }

    public long getDummyExternalLockerID() {
        return dummyExternalLockerID;
    }

    public void setDummyExternalLockerID(long dummyExternalLockerID) {
        this.dummyExternalLockerID = dummyExternalLockerID;
    }
}
