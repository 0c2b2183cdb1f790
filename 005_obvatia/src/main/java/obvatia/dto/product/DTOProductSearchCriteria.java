/*
 * Bundles the filters of a product search: a customer id, a business unit id, a raw list of
 * allowed merchandise types and five boolean switches. It holds values only and applies none of
 * them itself. It is Serializable, so the whole set of criteria can be passed as one object.
 */
package obvatia.dto.product;

import java.io.Serializable;
import java.util.ArrayList;

public class DTOProductSearchCriteria implements Serializable {

    /**
     * Every boolean switch starts false, and both ids start at 0, when not set.
     */
    private boolean allowedProdUniqueItemService;
    /**
     * Raw ArrayList with no element type fixed here, so writer and reader must agree on what it
     * holds; null and an empty list are both possible and are distinct cases.
     */
    private ArrayList allowedTypesOfMerchandise;
    private long businessUnitID;
    private boolean checkInvoiceBU;
    private long customerID;
    private boolean onlyActive;
    private boolean onlyNonPlpcBM6;

    public boolean isAllowedProdUniqueItemService() {
        return allowedProdUniqueItemService;
    }

    public void setAllowedProdUniqueItemService(boolean allowedProdUniqueItemService) {
        this.allowedProdUniqueItemService = allowedProdUniqueItemService;
    }

    /**
     * Returns the stored list itself, not a copy, so edits by the caller change these criteria.
     */
    public ArrayList getAllowedTypesOfMerchandise() {
        return allowedTypesOfMerchandise;
    }

    public void setAllowedTypesOfMerchandise(ArrayList allowedTypesOfMerchandise) {
        this.allowedTypesOfMerchandise = allowedTypesOfMerchandise;
    }

    public long getBusinessUnitID() {
        return businessUnitID;
    }

    public void setBusinessUnitID(long businessUnitID) {
        this.businessUnitID = businessUnitID;
    }

    public boolean isCheckInvoiceBU() {
        return checkInvoiceBU;
    }

    public void setCheckInvoiceBU(boolean checkInvoiceBU) {
        this.checkInvoiceBU = checkInvoiceBU;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public boolean isOnlyActive() {
        return onlyActive;
    }

    public void setOnlyActive(boolean onlyActive) {
        this.onlyActive = onlyActive;
    }

    public boolean isOnlyNonPlpcBM6() {
        return onlyNonPlpcBM6;
    }

    public void setOnlyNonPlpcBM6(boolean onlyNonPlpcBM6) {
        this.onlyNonPlpcBM6 = onlyNonPlpcBM6;
    }
}
