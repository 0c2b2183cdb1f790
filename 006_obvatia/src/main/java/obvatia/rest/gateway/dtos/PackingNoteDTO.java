/*
 * Holds the header of a packing note: department, delivery point, distribution point, delivery
 * date, business unit, plant department, transport article, remark and reference number. It is
 * built on GatewayRequestDTO, and GetPackingNoteDTO extends it with the note's lines. Each field
 * is an object type that defaults to null, and each accessor only stores or returns the value as
 * given.
 */
package obvatia.rest.gateway.dtos;

import java.sql.Date;

public class PackingNoteDTO extends GatewayRequestDTO {

    /**
     * Boxed Long, so a missing department is null rather than 0.
     */
    private Long   departmentNumber;
    /**
     * The delivery point is identified by a String code, while the distribution point below uses a
     * numeric Long.
     */
    private String deliveryPointCode;
    private Long   distributionPointNumber;
    /**
     * java.sql.Date carries only a calendar date, whereas the delivery variation request uses a
     * Timestamp that also has a time of day.
     */
    private Date   deliveryDate;
    private String businessUnitCode;
    private String plantDepartmentCode;
    private String transportArticleCode;
    private String remark;
    /**
     * A String rather than a number, so values that are not numeric or that have leading zeros are
     * kept as given.
     */
    private String referenceNumber;

    public Long getDepartmentNumber() {

        return departmentNumber;
    } //method closure

    public void setDepartmentNumber(final Long departmentNumber) {

        this.departmentNumber = departmentNumber;
    } //method closure

    /**
     * The accessor order differs from the field order: the distribution point comes before the
     * delivery point. This has no effect on behaviour.
     */
    public Long getDistributionPointNumber() {

        return distributionPointNumber;
    } //method closure

    public void setDistributionPointNumber(final Long distributionPointNumber) {

        this.distributionPointNumber = distributionPointNumber;
    } //method closure

    public String getDeliveryPointCode() {

        return deliveryPointCode;
    } //method closure

    public void setDeliveryPointCode(final String deliveryPointCode) {

        this.deliveryPointCode = deliveryPointCode;
    } //method closure

    public Date getDeliveryDate() {

        return deliveryDate;
    } //method closure

    public void setDeliveryDate(final Date deliveryDate) {

        this.deliveryDate = deliveryDate;
    } //method closure

    public String getBusinessUnitCode() {

        return businessUnitCode;
    } //method closure

    public void setBusinessUnitCode(final String businessUnitCode) {

        this.businessUnitCode = businessUnitCode;
    } //method closure

    public String getPlantDepartmentCode() {

        return plantDepartmentCode;
    } //method closure

    public void setPlantDepartmentCode(final String plantDepartmentCode) {

        this.plantDepartmentCode = plantDepartmentCode;
    } //method closure

    public String getTransportArticleCode() {

        return transportArticleCode;
    } //method closure

    public void setTransportArticleCode(final String transportArticleCode) {

        this.transportArticleCode = transportArticleCode;
    } //method closure

    public String getRemark() {

        return remark;
    } //method closure

    public void setRemark(final String remark) {

        this.remark = remark;
    } //method closure

    public String getReferenceNumber() {

        return referenceNumber;
    } //method closure

    public void setReferenceNumber(final String referenceNumber) {

        this.referenceNumber = referenceNumber;
    } //method closure
}//class closure
