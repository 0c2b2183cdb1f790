/*
 * Gathers the inputs for one flag-processing step into a single holder. It carries a route
 * transaction, wearer, wearer inventory, customer extra info, current and route dates and two int
 * settings. It also has an error message slot that calling code can set and read back.
 */
package obvatia.dto.billing;

import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;

import java.io.Serializable;
import java.sql.Date;

public class FlagsProcessingDTO implements Serializable {
    /**
     * Serializing this holder also serializes each referenced object, and fails with
     * NotSerializableException if any non-null one is not Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Both dates are java.sql.Date, the JDBC date type, not java.util.Date.
     */
    private Date currentDate;
    private CustomerExtraInfo customerExtraInfo;
    /**
     * Null until set; no default message is supplied.
     */
    private String errorMessage;
    /**
     * Int settings are stored as given; their allowed values are not checked here.
     */
    private int makeCircEqualToMaxOnChangeMax;
    private Date routeDate;
    /**
     * Setters store the reference passed in, not a copy, so later changes to that object show
     * through the getter.
     */
    private RouteTransaction routeTransaction;
    private int settingFlagReturnItems;
    private Wearer wearer;
    private WearerInventory wearerInventory;

    public FlagsProcessingDTO() {
    }

    public Date getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(Date currentDate) {
        this.currentDate = currentDate;
    }

    public CustomerExtraInfo getCustomerExtraInfo() {
        return customerExtraInfo;
    }

    public void setCustomerExtraInfo(CustomerExtraInfo customerExtraInfo) {
        this.customerExtraInfo = customerExtraInfo;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getMakeCircEqualToMaxOnChangeMax() {
        return makeCircEqualToMaxOnChangeMax;
    }

    public void setMakeCircEqualToMaxOnChangeMax(int makeCircEqualToMaxOnChangeMax) {
        this.makeCircEqualToMaxOnChangeMax = makeCircEqualToMaxOnChangeMax;
    }

    public Date getRouteDate() {
        return routeDate;
    }

    public void setRouteDate(Date routeDate) {
        this.routeDate = routeDate;
    }

    public RouteTransaction getRouteTransaction() {
        return routeTransaction;
    }

    public void setRouteTransaction(RouteTransaction routeTransaction) {
        this.routeTransaction = routeTransaction;
    }

    public int getSettingFlagReturnItems() {
        return settingFlagReturnItems;
    }

    public void setSettingFlagReturnItems(int settingFlagReturnItems) {
        this.settingFlagReturnItems = settingFlagReturnItems;
    }

    public Wearer getWearer() {
        return wearer;
    }

    public void setWearer(Wearer wearer) {
        this.wearer = wearer;
    }

    public WearerInventory getWearerInventory() {
        return wearerInventory;
    }

    public void setWearerInventory(WearerInventory wearerInventory) {
        this.wearerInventory = wearerInventory;
    }
}
