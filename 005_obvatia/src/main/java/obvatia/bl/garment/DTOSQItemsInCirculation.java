package obvatia.bl.garment;

import java.io.Serializable;

public class DTOSQItemsInCirculation implements Serializable {

    private double cogCircInv;
    private long costCenterID;
    private long finishingMethodID;
    private double maxInv;
    private long productID;
    private long sizeDefID;
    private StatusQuoHeader statusQuoHeader;
    private double totalCircInv;

    public double getCogCircInv() {
        return cogCircInv;
    }

    public long getCostCenterID() {
        return costCenterID;
    }

    public long getFinishingMethodID() {
        return finishingMethodID;
    }

    public double getMaxInv() {
        return maxInv;
    }

    public long getProductID() {
        return productID;
    }

    public long getSizeDefID() {
        return sizeDefID;
    }

    public StatusQuoHeader getStatusQuoHeader() {
        return statusQuoHeader;
    }

    public double getTotalCircInv() {
        return totalCircInv;
    }
}
