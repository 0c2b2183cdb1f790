/*
 * Carries a delivery variation request: the department and consumption point, the product, size
 * and finishing method, the dates, two flags, a reason code, a reference and a quantity, on top of
 * GatewayRequestDTO. Every field uses a wrapper or object type, so each one starts as null and a
 * caller can leave it out. The getters and setters only store and return values; they do no checks
 * or conversion.
 */
package obvatia.rest.gateway.dtos;

import java.sql.Timestamp;

public class DeliveryVariationsRequestDTO extends GatewayRequestDTO {

    /**
     * Boxed Long rather than long, so an absent department is null instead of 0.
     */
    private Long      departmentNumber;
    private Long      consumptionPointNumber;
    private String    productCode;
    private String    sizeCode;
    private String    finishingMethodCode;
    /**
     * java.sql.Timestamp holds both date and time of day, unlike the date-only java.sql.Date used
     * by PackingNoteDTO.
     */
    private Timestamp deliveryDate;
    /**
     * Boolean wrapper with three states: true, false, or null when the request never set it.
     */
    private Boolean   fixedDelivery;
    private Boolean   updateRentQuantity;
    private String    adjustmentReasonCode;
    /**
     * Also a Timestamp. No ordering against deliveryDate is enforced here, so an end date earlier
     * than the delivery date is stored as given.
     */
    private Timestamp endDate;
    private String    reference;
    /**
     * Nullable Integer. Any int, including zero or a negative value, is accepted without a check.
     */
    private Integer   quantity;

    public Long getDepartmentNumber() {

        return departmentNumber;
    } //method closure

    public void setDepartmentNumber(final Long departmentNumber) {

        this.departmentNumber = departmentNumber;
    } //method closure

    public Long getConsumptionPointNumber() {

        return consumptionPointNumber;
    } //method closure

    public void setConsumptionPointNumber(final Long consumptionPointNumber) {

        this.consumptionPointNumber = consumptionPointNumber;
    } //method closure

    public String getProductCode() {

        return productCode;
    } //method closure

    public void setProductCode(final String productCode) {

        this.productCode = productCode;
    } //method closure

    public String getSizeCode() {

        return sizeCode;
    } //method closure

    public void setSizeCode(final String sizeCode) {

        this.sizeCode = sizeCode;
    } //method closure

    public String getFinishingMethodCode() {

        return finishingMethodCode;
    } //method closure

    public void setFinishingMethodCode(final String finishingMethodCode) {

        this.finishingMethodCode = finishingMethodCode;
    } //method closure

    public Timestamp getDeliveryDate() {

        return deliveryDate;
    } //method closure

    public void setDeliveryDate(final Timestamp deliveryDate) {

        this.deliveryDate = deliveryDate;
    } //method closure

    /**
     * Returns the wrapper, which may be null. Assigning the result to a primitive boolean then
     * throws NullPointerException during unboxing.
     */
    public Boolean isFixedDelivery() {

        return fixedDelivery;
    } //method closure

    public void setFixedDelivery(final Boolean fixedDelivery) {

        this.fixedDelivery = fixedDelivery;
    } //method closure

    /**
     * Same null rule as isFixedDelivery: unboxing an unset value throws.
     */
    public Boolean isUpdateRentQuantity() {

        return updateRentQuantity;
    } //method closure

    public void setUpdateRentQuantity(final Boolean updateRentQuantity) {

        this.updateRentQuantity = updateRentQuantity;
    } //method closure

    public String getAdjustmentReasonCode() {

        return adjustmentReasonCode;
    } //method closure

    public void setAdjustmentReasonCode(final String adjustmentReasonCode) {

        this.adjustmentReasonCode = adjustmentReasonCode;
    } //method closure

    public Timestamp getEndDate() {

        return endDate;
    } //method closure

    public void setEndDate(final Timestamp endDate) {

        this.endDate = endDate;
    } //method closure

    public String getReference() {

        return reference;
    } //method closure

    public void setReference(final String reference) {

        this.reference = reference;
    } //method closure

    public Integer getQuantity() {

        return quantity;
    } //method closure

    public void setQuantity(final Integer quantity) {

        this.quantity = quantity;
    } //method closure
}//class closure
