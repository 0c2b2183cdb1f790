/*
 * Collects search inputs: three business unit IDs, five recent customer IDs and one recent route
 * ID, plus seven boolean switches for filtering and for including recent entries. The class only
 * stores these values, and nothing here ties a flag to its ID.
 */
package obvatia.rest.client.dtos;

public class SmartSearchInputParamsDTO {

    /**
     * Each business unit ID has a matching filterOn flag below. Setting the ID alone leaves its
     * flag false, and setting the flag alone leaves the ID at 0.
     */
    private long defaultBusinessUnitID;
    private long invoiceBusinessUnitID;
    private long processBusinessUnitID;
    /**
     * Recent customers are held in five fixed slots rather than a list, so at most five can be
     * passed. Unused slots read 0, which this class does not tell apart from a real ID of 0, and
     * filling slot 3 without slots 1 and 2 is accepted as is.
     */
    private long recentCustomerID1;
    private long recentCustomerID2;
    private long recentCustomerID3;
    private long recentCustomerID4;
    private long recentCustomerID5;
    private long recentRouteID;
    /**
     * Every flag defaults to false, so each switch reads off until its setter is called.
     */
    private boolean filterOnActiveFlag;
    private boolean filterOnCustomerRelated;
    private boolean filterOnDefaultBusinessUnit;
    private boolean filterOnInvoiceBusinessUnit;
    private boolean filterOnProcessBusinessUnit;
    /**
     * Both include flags are kept apart from the recent IDs; for example, true with all five
     * customer slots at 0 is stored without complaint.
     */
    private boolean includeRecentCustomers;
    private boolean includeRecentRoute;

    public long getDefaultBusinessUnitID() {
        return defaultBusinessUnitID;
    }

    public void setDefaultBusinessUnitID(long defaultBusinessUnitID) {
        this.defaultBusinessUnitID = defaultBusinessUnitID;
    }

    public long getInvoiceBusinessUnitID() {
        return invoiceBusinessUnitID;
    }

    public void setInvoiceBusinessUnitID(long invoiceBusinessUnitID) {
        this.invoiceBusinessUnitID = invoiceBusinessUnitID;
    }

    public long getProcessBusinessUnitID() {
        return processBusinessUnitID;
    }

    public void setProcessBusinessUnitID(long processBusinessUnitID) {
        this.processBusinessUnitID = processBusinessUnitID;
    }

    public long getRecentCustomerID1() {
        return recentCustomerID1;
    }

    /**
     * The five slot setters are independent, so setting slot 1 twice overwrites it rather than
     * moving the old value into slot 2.
     */
    public void setRecentCustomerID1(long recentCustomerID1) {
        this.recentCustomerID1 = recentCustomerID1;
    }

    public long getRecentCustomerID2() {
        return recentCustomerID2;
    }

    public void setRecentCustomerID2(long recentCustomerID2) {
        this.recentCustomerID2 = recentCustomerID2;
    }

    public long getRecentCustomerID3() {
        return recentCustomerID3;
    }

    public void setRecentCustomerID3(long recentCustomerID3) {
        this.recentCustomerID3 = recentCustomerID3;
    }

    public long getRecentCustomerID4() {
        return recentCustomerID4;
    }

    public void setRecentCustomerID4(long recentCustomerID4) {
        this.recentCustomerID4 = recentCustomerID4;
    }

    public long getRecentCustomerID5() {
        return recentCustomerID5;
    }

    public void setRecentCustomerID5(long recentCustomerID5) {
        this.recentCustomerID5 = recentCustomerID5;
    }

    public long getRecentRouteID() {
        return recentRouteID;
    }

    public void setRecentRouteID(long recentRouteID) {
        this.recentRouteID = recentRouteID;
    }

    public boolean isFilterOnActiveFlag() {
        return filterOnActiveFlag;
    }

    public void setFilterOnActiveFlag(boolean filterOnActiveFlag) {
        this.filterOnActiveFlag = filterOnActiveFlag;
    }

    public boolean isFilterOnCustomerRelated() {
        return filterOnCustomerRelated;
    }

    public void setFilterOnCustomerRelated(boolean filterOnCustomerRelated) {
        this.filterOnCustomerRelated = filterOnCustomerRelated;
    }

    public boolean isFilterOnDefaultBusinessUnit() {
        return filterOnDefaultBusinessUnit;
    }

    public void setFilterOnDefaultBusinessUnit(boolean filterOnDefaultBusinessUnit) {
        this.filterOnDefaultBusinessUnit = filterOnDefaultBusinessUnit;
    }

    public boolean isFilterOnInvoiceBusinessUnit() {
        return filterOnInvoiceBusinessUnit;
    }

    public void setFilterOnInvoiceBusinessUnit(boolean filterOnInvoiceBusinessUnit) {
        this.filterOnInvoiceBusinessUnit = filterOnInvoiceBusinessUnit;
    }

    public boolean isFilterOnProcessBusinessUnit() {
        return filterOnProcessBusinessUnit;
    }

    public void setFilterOnProcessBusinessUnit(boolean filterOnProcessBusinessUnit) {
        this.filterOnProcessBusinessUnit = filterOnProcessBusinessUnit;
    }

    public boolean isIncludeRecentCustomers() {
        return includeRecentCustomers;
    }

    public void setIncludeRecentCustomers(boolean includeRecentCustomers) {
        this.includeRecentCustomers = includeRecentCustomers;
    }

    public boolean isIncludeRecentRoute() {
        return includeRecentRoute;
    }

    public void setIncludeRecentRoute(boolean includeRecentRoute) {
        this.includeRecentRoute = includeRecentRoute;
    }
}
