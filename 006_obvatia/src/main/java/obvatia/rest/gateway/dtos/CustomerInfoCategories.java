package obvatia.rest.gateway.dtos;

/**
 * Groups of customer information a request can ask for by name (the "fields" parameter); each
 * name is the property of CustomerInfoDTO that holds the group.
 */
public enum CustomerInfoCategories {
    /**
     * Each constant is its categoryName upper-cased, e.g. "generalInfo" and GENERALINFO.
     * valueOf("generalInfo") throws IllegalArgumentException, so match request text against
     * getCategoryName.
     */
    GENERALINFO("generalInfo"),
    MASTERACCINFO("masterAccInfo"),
    WEBPORTALINFO("webPortalInfo"),
    ORDERINGINFO("orderingInfo"),
    DELIVERYINFO("deliveryInfo"),
    CONTAINERINFO("containerInfo"),
    BILLINGINFO("billingInfo"),
    GARMENTINFO("garmentInfo"),
    SPECIALINFO("specialInfo"),
    EDIINFO("ediInfo"),
    LOCKERMANAGEMENTINFO("lockerManagementInfo"),
    DELIVERYDAYSINFO("deliveryDaysInfo"),
    CUSTOMERADDRESSES("customerAddresses");

    private final String categoryName;

    CustomerInfoCategories(final String categoryName) {

        this.categoryName = categoryName;
    } //method closure

    public String getCategoryName() {

        return categoryName;
    } //method closure
}//class closure
