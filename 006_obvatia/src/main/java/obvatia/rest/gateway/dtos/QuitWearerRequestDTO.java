package obvatia.rest.gateway.dtos;

public class QuitWearerRequestDTO {

    private long customerNumber;
    private long dateInactive;
    private long wearerNumber;
    private boolean cancelWorkOrders;
    private boolean releaseLocker;

    public long getCustomerNumber() {

        return customerNumber;
    } //method closure

    public void setCustomerNumber(final long customerNumber) {

        this.customerNumber = customerNumber;
    } //method closure

    public long getDateInactive() {

        return dateInactive;
    } //method closure

    public void setDateInactive(final long dateInactive) {

        this.dateInactive = dateInactive;
    } //method closure

    public long getWearerNumber() {

        return wearerNumber;
    } //method closure

    public void setWearerNumber(final long wearerNumber) {

        this.wearerNumber = wearerNumber;
    } //method closure

    public boolean isCancelWorkOrders() {

        return cancelWorkOrders;
    } //method closure

    public void setCancelWorkOrders(final boolean cancelWorkOrders) {

        this.cancelWorkOrders = cancelWorkOrders;
    } //method closure

    public boolean isReleaseLocker() {

        return releaseLocker;
    } //method closure

    public void setReleaseLocker(final boolean releaseLocker) {

        this.releaseLocker = releaseLocker;
    } //method closure
}//class closure
