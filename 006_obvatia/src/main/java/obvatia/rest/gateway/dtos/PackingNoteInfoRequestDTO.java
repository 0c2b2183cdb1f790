/*
 * Carries the values of a request for packing note information. Every field is a reference type,
 * so each may be null when the caller leaves it out, and the accessors apply no checks.
 */
package obvatia.rest.gateway.dtos;

import java.sql.Date;

public class PackingNoteInfoRequestDTO {

    private Long customerNumber;
    /**
     * java.sql.Date is mutable and the reference is stored as given, so later changes by the
     * caller show through.
     */
    private Date deliveryDate;
    private Long departmentNumber;
    private Long noteNumber;
    /**
     * Free-form string; no allowed values are checked here.
     */
    private String status;

    public Long getCustomerNumber() {

        return customerNumber;
    } //method closure

    public void setCustomerNumber(final Long customerNumber) {

        this.customerNumber = customerNumber;
    } //method closure

    public Date getDeliveryDate() {

        return deliveryDate;
    } //method closure

    public void setDeliveryDate(final Date deliveryDate) {

        this.deliveryDate = deliveryDate;
    } //method closure

    public Long getDepartmentNumber() {

        return departmentNumber;
    } //method closure

    public void setDepartmentNumber(final Long departmentNumber) {

        this.departmentNumber = departmentNumber;
    } //method closure

    public Long getNoteNumber() {

        return noteNumber;
    } //method closure

    public void setNoteNumber(final Long noteNumber) {

        this.noteNumber = noteNumber;
    } //method closure

    public String getStatus() {

        return status;
    } //method closure

    public void setStatus(final String status) {

        this.status = status;
    } //method closure
}//class closure
