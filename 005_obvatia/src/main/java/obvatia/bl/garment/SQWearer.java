/*
 * Holds one row of wearer statistics: counts of active and inactive wearers and employments, of
 * active wearers with garments or with a function, and of lockers in use, each paired with a
 * variation figure. A row is placed by its customer, department, distribution point and wearer
 * function, and tied to a StatusQuoHeader. The class computes nothing. Every value is set from
 * outside through the setters and read back unchanged, so any agreement between the figures must
 * be kept by the code that fills them.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;

public class SQWearer extends PersistentObject {

    /**
     * These counts are primitive ints and read 0 until set, so an unfilled count cannot be told
     * apart from a real zero.
     */
    private int activeEmployments;
    private int activeEmploymentsWithGarments;
    private int activeWearers;
    private int activeWearersWithFunction;
    private int activeWearersWithGarments;
    /**
     * Each reference stays null until its setter is called, and the getters hand back the same
     * object that was stored.
     */
    private Customer customer;
    private Department department;
    private DistributionPoint distributionPoint;
    private int inactiveEmployments;
    private int inactiveWearers;
    private int lockersInUse;
    /**
     * Link to the header that carries the date, period, type and business units for the row;
     * several rows may share one header object.
     */
    private StatusQuoHeader statusQuoHeader;
    private WearerFunction wearerFunction;
    /**
     * There is one variation field for each count above, with matching names. No method here
     * derives a variation from its count, so a caller that changes a count must also set its
     * variation if the two are to agree.
     */
    private int variationActiveEmployments;
    private int variationActiveEmploymentsWithGarments;
    private int variationActiveWearers;
    private int variationActiveWearersWithFunction;
    private int variationActiveWearersWithGarments;
    private int variationInactiveEmployments;
    private int variationInactiveWearers;
    private int variationLockersInUse;

    /**
     * Delegates to the id constructor with -1, so a new row and one built with a known id both
     * pass through PersistentObject's constructor.
     */
    public SQWearer() {
        this(-1);
    }

    /**
     * The id goes straight to PersistentObject, and this class keeps no copy of it.
     */
    public SQWearer(long id) {
        super(id);
    }

    public int getActiveEmployments() {
        return activeEmployments;
    }

    /**
     * Stores the value as given. Like every count setter here, it accepts negative values and does
     * no range check.
     */
    public void setActiveEmployments(int activeEmployments) {
        this.activeEmployments = activeEmployments;
    }

    public int getActiveEmploymentsWithGarments() {
        return activeEmploymentsWithGarments;
    }

    public void setActiveEmploymentsWithGarments(int activeEmploymentsWithGarments) {
        this.activeEmploymentsWithGarments = activeEmploymentsWithGarments;
    }

    public int getActiveWearers() {
        return activeWearers;
    }

    public void setActiveWearers(int activeWearers) {
        this.activeWearers = activeWearers;
    }

    public int getActiveWearersWithFunction() {
        return activeWearersWithFunction;
    }

    public void setActiveWearersWithFunction(int activeWearersWithFunction) {
        this.activeWearersWithFunction = activeWearersWithFunction;
    }

    public int getActiveWearersWithGarments() {
        return activeWearersWithGarments;
    }

    public void setActiveWearersWithGarments(int activeWearersWithGarments) {
        this.activeWearersWithGarments = activeWearersWithGarments;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public int getInactiveEmployments() {
        return inactiveEmployments;
    }

    public void setInactiveEmployments(int inactiveEmployments) {
        this.inactiveEmployments = inactiveEmployments;
    }

    public int getInactiveWearers() {
        return inactiveWearers;
    }

    public void setInactiveWearers(int inactiveWearers) {
        this.inactiveWearers = inactiveWearers;
    }

    public int getLockersInUse() {
        return lockersInUse;
    }

    public void setLockersInUse(int lockersInUse) {
        this.lockersInUse = lockersInUse;
    }

    public StatusQuoHeader getStatusQuoHeader() {
        return statusQuoHeader;
    }

    public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
        this.statusQuoHeader = statusQuoHeader;
    }

    public WearerFunction getWearerFunction() {
        return wearerFunction;
    }

    public void setWearerFunction(WearerFunction wearerFunction) {
        this.wearerFunction = wearerFunction;
    }

    public int getVariationActiveEmployments() {
        return variationActiveEmployments;
    }

    public void setVariationActiveEmployments(int variationActiveEmployments) {
        this.variationActiveEmployments = variationActiveEmployments;
    }

    public int getVariationActiveEmploymentsWithGarments() {
        return variationActiveEmploymentsWithGarments;
    }

    public void setVariationActiveEmploymentsWithGarments(int variationActiveEmploymentsWithGarments) {
        this.variationActiveEmploymentsWithGarments = variationActiveEmploymentsWithGarments;
    }

    public int getVariationActiveWearers() {
        return variationActiveWearers;
    }

    public void setVariationActiveWearers(int variationActiveWearers) {
        this.variationActiveWearers = variationActiveWearers;
    }

    public int getVariationActiveWearersWithFunction() {
        return variationActiveWearersWithFunction;
    }

    public void setVariationActiveWearersWithFunction(int variationActiveWearersWithFunction) {
        this.variationActiveWearersWithFunction = variationActiveWearersWithFunction;
    }

    public int getVariationActiveWearersWithGarments() {
        return variationActiveWearersWithGarments;
    }

    public void setVariationActiveWearersWithGarments(int variationActiveWearersWithGarments) {
        this.variationActiveWearersWithGarments = variationActiveWearersWithGarments;
    }

    public int getVariationInactiveEmployments() {
        return variationInactiveEmployments;
    }

    public void setVariationInactiveEmployments(int variationInactiveEmployments) {
        this.variationInactiveEmployments = variationInactiveEmployments;
    }

    public int getVariationInactiveWearers() {
        return variationInactiveWearers;
    }

    public void setVariationInactiveWearers(int variationInactiveWearers) {
        this.variationInactiveWearers = variationInactiveWearers;
    }

    public int getVariationLockersInUse() {
        return variationLockersInUse;
    }

    public void setVariationLockersInUse(int variationLockersInUse) {
        this.variationLockersInUse = variationLockersInUse;
    }
}
