/*
 * Describes one delivery point of a customer: its code, description, active flag, break times,
 * business hours, contact person, delivery address and sort address, plus the number of the
 * customer it belongs to. Every value is stored and returned by a plain getter and setter, and
 * object fields and the list are kept by reference.
 */
package obvatia.rest.gateway.dtos.customer;

import java.util.List;

public class DeliveryPointInfoDTO {

    private boolean active;
    /**
     * Break times are text with no parsing. Nothing checks that breakStartTime comes before
     * breakEndTime, or that either one is set.
     */
    private String breakEndTime;
    private String breakStartTime;
    /**
     * An untyped list whose elements can be of any class, so readers must cast them. It is null
     * until set, not empty.
     */
    private List<Object> businessHours;
    private ContactPersonInfoDTO contactPerson;
    /**
     * A primitive long starting at 0; the DTO does not check that it matches any customer.
     */
    private long customerNumber;
    private AddressInfo deliveryAddress;
    private String deliveryPointCode;
    private String description;
    private String sortAddress;

    public boolean isActive() {

        return active;
    } //method closure

    public void setActive(final boolean active) {

        this.active = active;
    } //method closure

    public String getBreakEndTime() {

        return breakEndTime;
    } //method closure

    public void setBreakEndTime(final String breakEndTime) {

        this.breakEndTime = breakEndTime;
    } //method closure

    public String getBreakStartTime() {

        return breakStartTime;
    } //method closure

    public void setBreakStartTime(final String breakStartTime) {

        this.breakStartTime = breakStartTime;
    } //method closure

    public List<Object> getBusinessHours() {

        return businessHours;
    } //method closure

    /**
     * Stores the caller's list itself, so later changes to that list show through
     * getBusinessHours.
     */
    public void setBusinessHours(final List<Object> businessHours) {

        this.businessHours = businessHours;
    } //method closure

    public ContactPersonInfoDTO getContactPerson() {

        return contactPerson;
    } //method closure

    public void setContactPerson(final ContactPersonInfoDTO contactPerson) {

        this.contactPerson = contactPerson;
    } //method closure

    public long getCustomerNumber() {

        return customerNumber;
    } //method closure

    public void setCustomerNumber(final long customerNumber) {

        this.customerNumber = customerNumber;
    } //method closure

    public AddressInfo getDeliveryAddress() {

        return deliveryAddress;
    } //method closure

    public void setDeliveryAddress(final AddressInfo deliveryAddress) {

        this.deliveryAddress = deliveryAddress;
    } //method closure

    public String getDeliveryPointCode() {

        return deliveryPointCode;
    } //method closure

    public void setDeliveryPointCode(final String deliveryPointCode) {

        this.deliveryPointCode = deliveryPointCode;
    } //method closure

    public String getDescription() {

        return description;
    } //method closure

    public void setDescription(final String description) {

        this.description = description;
    } //method closure

    public String getSortAddress() {

        return sortAddress;
    } //method closure

    public void setSortAddress(final String sortAddress) {

        this.sortAddress = sortAddress;
    } //method closure
}//class closure
