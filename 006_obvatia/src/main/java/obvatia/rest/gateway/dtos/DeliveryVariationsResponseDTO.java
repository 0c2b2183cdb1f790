/*
 * Reports one delivery variation of a customer. It covers where it applies (customer, department,
 * consumption point) and what it concerns (product, size and finishing method, each with a code
 * and a description). It also covers the quantity, the delivery and end dates, the reason
 * (adjustment reason code, reference) and two flags. It extends GatewayResponseDTO, so it also
 * carries what that class declares. Numbers, quantity and flags are primitives that read 0 or
 * false when not set. Strings and the two java.sql.Date fields stay null, and every setter stores
 * its argument unchanged.
 */
package obvatia.rest.gateway.dtos;

import java.sql.Date;

public class DeliveryVariationsResponseDTO extends GatewayResponseDTO {

    /**
     * Only a reason code; unlike product, size and finishing method, it has no description field
     * beside it.
     */
    private String adjustmentReasonCode;
    private long consumptionPointNumber;
    private long customerNumber;
    /**
     * java.sql.Date, and the getter hands back the stored object itself, so calling setTime on it
     * changes this response too.
     */
    private Date deliveryDate;
    private long departmentNumber;
    private Date endDate;
    /**
     * The code and its description are separate fields set independently, and nothing here keeps
     * them in step.
     */
    private String finishingMethodCode;
    private String finishingMethodDesc;
    /**
     * Primitive boolean, so it is false both when unset and when explicitly set to false.
     */
    private boolean fixedDelivery;
    private String productCode;
    private String productDesc;
    /**
     * Primitive int, so it reads 0 if never set, and any int, negative ones included, is accepted.
     */
    private int quantity;
    private String reference;
    private String sizeCode;
    private String sizeDesc;
    /**
     * Read through isUpdateRentQuantity, following the is-prefix used for every boolean getter
     * here.
     */
    private boolean updateRentQuantity;

    public String getAdjustmentReasonCode() {

        return adjustmentReasonCode;
    } //method closure

    public void setAdjustmentReasonCode(final String adjustmentReasonCode) {

        this.adjustmentReasonCode = adjustmentReasonCode;
    } //method closure

    public long getConsumptionPointNumber() {

        return consumptionPointNumber;
    } //method closure

    public void setConsumptionPointNumber(final long consumptionPointNumber) {

        this.consumptionPointNumber = consumptionPointNumber;
    } //method closure

    public long getCustomerNumber() {

        return customerNumber;
    } //method closure

    public void setCustomerNumber(final long customerNumber) {

        this.customerNumber = customerNumber;
    } //method closure

    public Date getDeliveryDate() {

        return deliveryDate;
    } //method closure

    public void setDeliveryDate(final Date deliveryDate) {

        this.deliveryDate = deliveryDate;
    } //method closure

    public long getDepartmentNumber() {

        return departmentNumber;
    } //method closure

    public void setDepartmentNumber(final long departmentNumber) {

        this.departmentNumber = departmentNumber;
    } //method closure

    public Date getEndDate() {

        return endDate;
    } //method closure

    public void setEndDate(final Date endDate) {

        this.endDate = endDate;
    } //method closure

    public String getFinishingMethodCode() {

        return finishingMethodCode;
    } //method closure

    public void setFinishingMethodCode(final String finishingMethodCode) {

        this.finishingMethodCode = finishingMethodCode;
    } //method closure

    public String getFinishingMethodDesc() {

        return finishingMethodDesc;
    } //method closure

    public void setFinishingMethodDesc(final String finishingMethodDesc) {

        this.finishingMethodDesc = finishingMethodDesc;
    } //method closure

    public boolean isFixedDelivery() {

        return fixedDelivery;
    } //method closure

    public void setFixedDelivery(final boolean fixedDelivery) {

        this.fixedDelivery = fixedDelivery;
    } //method closure

    public String getProductCode() {

        return productCode;
    } //method closure

    public void setProductCode(final String productCode) {

        this.productCode = productCode;
    } //method closure

    public String getProductDesc() {

        return productDesc;
    } //method closure

    public void setProductDesc(final String productDesc) {

        this.productDesc = productDesc;
    } //method closure

    public int getQuantity() {

        return quantity;
    } //method closure

    public void setQuantity(final int quantity) {

        this.quantity = quantity;
    } //method closure

    public String getReference() {

        return reference;
    } //method closure

    public void setReference(final String reference) {

        this.reference = reference;
    } //method closure

    public String getSizeCode() {

        return sizeCode;
    } //method closure

    public void setSizeCode(final String sizeCode) {

        this.sizeCode = sizeCode;
    } //method closure

    public String getSizeDesc() {

        return sizeDesc;
    } //method closure

    public void setSizeDesc(final String sizeDesc) {

        this.sizeDesc = sizeDesc;
    } //method closure

    public boolean isUpdateRentQuantity() {

        return updateRentQuantity;
    } //method closure

    public void setUpdateRentQuantity(final boolean updateRentQuantity) {

        this.updateRentQuantity = updateRentQuantity;
    } //method closure
}//class closure
