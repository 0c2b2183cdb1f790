/*
 * A serializable transfer object for one supplier ordering term: it carries related records as
 * numeric ids instead of object references, plus a price term level, a recalculation marker, a
 * volume-price switch, laundry product codes as one string and a price. Every field is a primitive
 * or a String, so a fresh object holds zeros, false and null until its setters run.
 */
package obvatia.bl.product;

import java.io.Serializable;

public class DTOSupplierOrderingTerm implements Serializable {

    private long aggSupplierOrderingTermsID;
    private int aggSupplierPriceTermLevel;
    /**
     * An int rather than a boolean, so callers may store values other than 0 and 1; nothing here
     * limits it.
     */
    private int recalcNeeded;
    private long supplierModelID;
    private long supplierProductID;
    private long supplierProductSizeID;
    private boolean volumePriceDefined;
    /**
     * A single String that this class neither splits into separate codes nor checks.
     */
    private String laundryProductCodes;
    /**
     * Stored as a double, so a value such as 0.1 is kept only approximately.
     */
    private double price;

    public long getAggSupplierOrderingTermsID() {
        return aggSupplierOrderingTermsID;
    }

    public void setAggSupplierOrderingTermsID(long aggSupplierOrderingTermsID) {
        this.aggSupplierOrderingTermsID = aggSupplierOrderingTermsID;
    }

    public int getAggSupplierPriceTermLevel() {
        return aggSupplierPriceTermLevel;
    }

    public void setAggSupplierPriceTermLevel(int aggSupplierPriceTermLevel) {
        this.aggSupplierPriceTermLevel = aggSupplierPriceTermLevel;
    }

    public int getRecalcNeeded() {
        return recalcNeeded;
    }

    public void setRecalcNeeded(int recalcNeeded) {
        this.recalcNeeded = recalcNeeded;
    }

    public long getSupplierModelID() {
        return supplierModelID;
    }

    public void setSupplierModelID(long supplierModelID) {
        this.supplierModelID = supplierModelID;
    }

    public long getSupplierProductID() {
        return supplierProductID;
    }

    public void setSupplierProductID(long supplierProductID) {
        this.supplierProductID = supplierProductID;
    }

    public long getSupplierProductSizeID() {
        return supplierProductSizeID;
    }

    public void setSupplierProductSizeID(long supplierProductSizeID) {
        this.supplierProductSizeID = supplierProductSizeID;
    }

    public boolean isVolumePriceDefined() {
        return volumePriceDefined;
    }

    public void setVolumePriceDefined(boolean volumePriceDefined) {
        this.volumePriceDefined = volumePriceDefined;
    }

    public String getLaundryProductCodes() {
        return laundryProductCodes;
    }

    public void setLaundryProductCodes(String laundryProductCodes) {
        this.laundryProductCodes = laundryProductCodes;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
