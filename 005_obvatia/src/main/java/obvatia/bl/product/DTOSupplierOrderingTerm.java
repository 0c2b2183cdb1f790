package obvatia.bl.product;

import java.io.Serializable;

public class DTOSupplierOrderingTerm implements Serializable {

    private long aggSupplierOrderingTermsID;
    private int aggSupplierPriceTermLevel;
    private int recalcNeeded;
    private long supplierModelID;
    private long supplierProductID;
    private long supplierProductSizeID;
    private boolean volumePriceDefined;

    public long getAggSupplierOrderingTermsID() {
        return aggSupplierOrderingTermsID;
    }

    public int getAggSupplierPriceTermLevel() {
        return aggSupplierPriceTermLevel;
    }

    public void setRecalcNeeded(int recalcNeeded) {
        this.recalcNeeded = recalcNeeded;
    }

    public long getSupplierModelID() {
        return supplierModelID;
    }

    public long getSupplierProductID() {
        return supplierProductID;
    }

    public long getSupplierProductSizeID() {
        return supplierProductSizeID;
    }

    public boolean isVolumePriceDefined() {
        return volumePriceDefined;
    }
}
