package obvatia.dto.garment;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

public class DTOPurchaseOrderLine implements Serializable {

    private long confirmationUserID;
    private Date confirmedDate;
    private long ID;
    private boolean prewashedBySupplier;
    private int quantityCancelled;
    private int quantityConfirmed;
    private int quantityOrdered;
    private int quantityReceived;
    private String remark;
    private long systemUserID;
    private Timestamp timestamp;
    private boolean uniqueItem;

    public void setConfirmationUserID(long confirmationUserID) {
        this.confirmationUserID = confirmationUserID;
    }

    public void setConfirmedDate(Date confirmedDate) {
        this.confirmedDate = confirmedDate;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public void setPrewashedBySupplier(boolean prewashedBySupplier) {
        this.prewashedBySupplier = prewashedBySupplier;
    }

    public void setQuantityCancelled(int quantityCancelled) {
        this.quantityCancelled = quantityCancelled;
    }

    public void setQuantityConfirmed(int quantityConfirmed) {
        this.quantityConfirmed = quantityConfirmed;
    }

    public void setQuantityOrdered(int quantityOrdered) {
        this.quantityOrdered = quantityOrdered;
    }

    public void setQuantityReceived(int quantityReceived) {
        this.quantityReceived = quantityReceived;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSystemUserID(long systemUserID) {
        this.systemUserID = systemUserID;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public void setUniqueItem(boolean uniqueItem) {
        this.uniqueItem = uniqueItem;
    }
}
