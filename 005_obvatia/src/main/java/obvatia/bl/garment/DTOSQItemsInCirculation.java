/*
 * Holds one circulation-inventory row with the id it inherits from PersistentObject. The row has
 * product, size definition, finishing method and cost center ids, three double inventory figures
 * and a reference to its StatusQuoHeader. Every accessor reads or writes a single field directly,
 * so no figure here is derived from another.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class DTOSQItemsInCirculation extends PersistentObject {

    /**
     * cogCircInv, maxInv and totalCircInv are independent doubles that the class never relates to
     * one another. Any limit between totalCircInv and maxInv has to be kept by the code that fills
     * the row.
     */
    private double cogCircInv;
    private long costCenterID;
    private long finishingMethodID;
    private double maxInv;
    private long productID;
    private long sizeDefID;
    /**
     * The header is held as a reference that is null until set, while each id is a long that
     * defaults to 0.
     */
    private StatusQuoHeader statusQuoHeader;
    private double totalCircInv;

    /**
     * Forwards -1 to the id constructor, so both constructors set the inherited id through
     * super(id).
     */
    public DTOSQItemsInCirculation() {
        this(-1);
    }

    public DTOSQItemsInCirculation(long id) {
        super(id);
    }

    public double getCogCircInv() {
        return cogCircInv;
    }

    public void setCogCircInv(double cogCircInv) {
        this.cogCircInv = cogCircInv;
    }

    public long getCostCenterID() {
        return costCenterID;
    }

    public void setCostCenterID(long costCenterID) {
        this.costCenterID = costCenterID;
    }

    public long getFinishingMethodID() {
        return finishingMethodID;
    }

    public void setFinishingMethodID(long finishingMethodID) {
        this.finishingMethodID = finishingMethodID;
    }

    public double getMaxInv() {
        return maxInv;
    }

    public void setMaxInv(double maxInv) {
        this.maxInv = maxInv;
    }

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public long getSizeDefID() {
        return sizeDefID;
    }

    public void setSizeDefID(long sizeDefID) {
        this.sizeDefID = sizeDefID;
    }

    public StatusQuoHeader getStatusQuoHeader() {
        return statusQuoHeader;
    }

    public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
        this.statusQuoHeader = statusQuoHeader;
    }

    public double getTotalCircInv() {
        return totalCircInv;
    }

    public void setTotalCircInv(double totalCircInv) {
        this.totalCircInv = totalCircInv;
    }
}
