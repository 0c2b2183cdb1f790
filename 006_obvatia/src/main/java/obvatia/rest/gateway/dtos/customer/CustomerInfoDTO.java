/*
 * Groups one customer's data into section objects plus a list of delivery days, each reached
 * through a plain getter and setter. Only mainInfo starts as an empty object; every other section,
 * and the list, stays null until its setter is called, so readers must expect null for any part
 * that was not filled. Setters store the passed reference itself, so the container and whoever
 * built a section share the same object.
 */
package obvatia.rest.gateway.dtos.customer;

import java.util.List;

public class CustomerInfoDTO {

    private CustomerBillInfo billingInfo;
    private CustomerContainerInfo containerInfo;
    private CustomerDeliveryInfo deliveryInfo;
    private CustomerEDIInfo ediInfo;
    private CustomerGarmentInfo garmentInfo;
    private CustomerGeneralInfo generalInfo;
    private CustomerLockerManagementInfo lockerManagementInfo;
    /**
     * Created eagerly so that getMainInfo returns an object on a fresh instance and callers can
     * fill it without a null check. setMainInfo can still replace it with null.
     */
    private CustomerMainInfo mainInfo = new CustomerMainInfo();
    private MasterAccountInfo masterAccInfo;
    private CustomerOrderingInfo orderingInfo;
    private CustomerSpecialInfo specialInfo;
    private CustomerWEBPortalInfo webPortalInfo;
    private CustomerAddressesInfo customerAddresses;
    /**
     * Null by default rather than empty, so a missing list and an empty list are different states.
     */
    private List<CustomerDeliveryDaysInfo> deliveryDaysInfo;

    public CustomerBillInfo getBillingInfo() {

        return billingInfo;
    } //method closure

    public void setBillingInfo(final CustomerBillInfo billingInfo) {

        this.billingInfo = billingInfo;
    } //method closure

    public CustomerContainerInfo getContainerInfo() {

        return containerInfo;
    } //method closure

    public void setContainerInfo(final CustomerContainerInfo containerInfo) {

        this.containerInfo = containerInfo;
    } //method closure

    public CustomerDeliveryInfo getDeliveryInfo() {

        return deliveryInfo;
    } //method closure

    public void setDeliveryInfo(final CustomerDeliveryInfo deliveryInfo) {

        this.deliveryInfo = deliveryInfo;
    } //method closure

    public CustomerEDIInfo getEdiInfo() {

        return ediInfo;
    } //method closure

    public void setEdiInfo(final CustomerEDIInfo ediInfo) {

        this.ediInfo = ediInfo;
    } //method closure

    public CustomerGarmentInfo getGarmentInfo() {

        return garmentInfo;
    } //method closure

    public void setGarmentInfo(final CustomerGarmentInfo garmentInfo) {

        this.garmentInfo = garmentInfo;
    } //method closure

    /**
     * Unlike getMainInfo, this returns null until setGeneralInfo has been called.
     */
    public CustomerGeneralInfo getGeneralInfo() {

        return generalInfo;
    } //method closure

    public void setGeneralInfo(final CustomerGeneralInfo generalInfo) {

        this.generalInfo = generalInfo;
    } //method closure

    public CustomerLockerManagementInfo getLockerManagementInfo() {

        return lockerManagementInfo;
    } //method closure

    public void setLockerManagementInfo(final CustomerLockerManagementInfo lockerManagementInfo) {

        this.lockerManagementInfo = lockerManagementInfo;
    } //method closure

    public CustomerMainInfo getMainInfo() {

        return mainInfo;
    } //method closure

    /**
     * Replaces the eager instance; values already set on the old CustomerMainInfo are lost to this
     * container unless the caller passes that same object back.
     */
    public void setMainInfo(final CustomerMainInfo mainInfo) {

        this.mainInfo = mainInfo;
    } //method closure

    public MasterAccountInfo getMasterAccInfo() {

        return masterAccInfo;
    } //method closure

    public void setMasterAccInfo(final MasterAccountInfo masterAccInfo) {

        this.masterAccInfo = masterAccInfo;
    } //method closure

    public CustomerOrderingInfo getOrderingInfo() {

        return orderingInfo;
    } //method closure

    public void setOrderingInfo(final CustomerOrderingInfo orderingInfo) {

        this.orderingInfo = orderingInfo;
    } //method closure

    public CustomerSpecialInfo getSpecialInfo() {

        return specialInfo;
    } //method closure

    public void setSpecialInfo(final CustomerSpecialInfo specialInfo) {

        this.specialInfo = specialInfo;
    } //method closure

    public CustomerWEBPortalInfo getWebPortalInfo() {

        return webPortalInfo;
    } //method closure

    public void setWebPortalInfo(final CustomerWEBPortalInfo webPortalInfo) {

        this.webPortalInfo = webPortalInfo;
    } //method closure

    public CustomerAddressesInfo getCustomerAddresses() {

        return customerAddresses;
    } //method closure

    public void setCustomerAddresses(final CustomerAddressesInfo customerAddresses) {

        this.customerAddresses = customerAddresses;
    } //method closure

    public List<CustomerDeliveryDaysInfo> getDeliveryDaysInfo() {

        return deliveryDaysInfo;
    } //method closure

    /**
     * Keeps the caller's list rather than a copy, so items added or removed through either
     * reference appear in both.
     */
    public void setDeliveryDaysInfo(final List<CustomerDeliveryDaysInfo> deliveryDaysInfo) {

        this.deliveryDaysInfo = deliveryDaysInfo;
    } //method closure
}//class closure
