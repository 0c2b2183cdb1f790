package obvatia.dto.product;

import java.io.Serializable;

public class DTOProductSearchCriteria implements Serializable {

    private boolean allowedProdUniqueItemService;
    private boolean allowedTypesOfMerchandise;
    private long businessUnitID;
    private boolean checkInvoiceBU;
    private long customerID;
    private boolean onlyActive;
    private boolean onlyNonPlpcBM6;

    public boolean isAllowedProdUniqueItemService() {
        return allowedProdUniqueItemService;
    }

    public boolean getAllowedTypesOfMerchandise() {
        return allowedTypesOfMerchandise;
    }

    public long getBusinessUnitID() {
        return businessUnitID;
    }

    public boolean isCheckInvoiceBU() {
        return checkInvoiceBU;
    }

    public long getCustomerID() {
        return customerID;
    }

    public boolean isOnlyActive() {
        return onlyActive;
    }

    public boolean isOnlyNonPlpcBM6() {
        return onlyNonPlpcBM6;
    }
}
