/*
 * Carries one inventory line of a wearer: product, size, finishing method, season, special grade,
 * active and inactive dates, weekly changes, dispense credit, maximum inventory, emblem template,
 * remark and a list of modifications. It extends GatewayRequestDTO. The line is named by
 * wearerNumber and sequenceNumber, both primitive long. Setters only assign and getters only
 * return, and nothing checks the dates, quantities or codes against each other.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

public class WearerInventoryDTO extends GatewayRequestDTO {

    /**
     * Integer, so an unset weekly change count is null, unlike maxInventory, which is a primitive
     * int and reads as 0.
     */
    private Integer changesPerWeek;
    /**
     * Primitive long dates default to 0 when unset, so a 0 can mean either never set or an
     * explicit zero.
     */
    private long dateActive;
    private long dateInactive;
    private Integer dispenseCredit;
    private String emblemTemplate;
    private String finishingMethodCode;
    /**
     * No upper or lower bound is checked, so a negative maximum is stored as given.
     */
    private int maxInventory;
    /**
     * The modification list is stored and returned by reference, and an empty list and null stay
     * distinct.
     */
    private List<ModificationDTO> modifications;
    private String productCode;
    private String remark;
    private String seasonCode;
    /**
     * Stored as long here, while WearerEmploymentDTO stores its sequence number as Short, so a
     * value above 32767 read from this field does not fit there without narrowing.
     */
    private long sequenceNumber;
    private String sizeCode;
    private String specialGrade;
    private long wearerNumber;

    public Integer getChangesPerWeek() {

        return changesPerWeek;
    } //method closure

    public void setChangesPerWeek(final Integer changesPerWeek) {

        this.changesPerWeek = changesPerWeek;
    } //method closure

    public long getDateActive() {

        return dateActive;
    } //method closure

    public void setDateActive(final long dateActive) {

        this.dateActive = dateActive;
    } //method closure

    public long getDateInactive() {

        return dateInactive;
    } //method closure

    public void setDateInactive(final long dateInactive) {

        this.dateInactive = dateInactive;
    } //method closure

    public Integer getDispenseCredit() {

        return dispenseCredit;
    } //method closure

    public void setDispenseCredit(final Integer dispenseCredit) {

        this.dispenseCredit = dispenseCredit;
    } //method closure

    public String getEmblemTemplate() {

        return emblemTemplate;
    } //method closure

    public void setEmblemTemplate(final String emblemTemplate) {

        this.emblemTemplate = emblemTemplate;
    } //method closure

    public String getFinishingMethodCode() {

        return finishingMethodCode;
    } //method closure

    public void setFinishingMethodCode(final String finishingMethodCode) {

        this.finishingMethodCode = finishingMethodCode;
    } //method closure

    public int getMaxInventory() {

        return maxInventory;
    } //method closure

    public void setMaxInventory(final int maxInventory) {

        this.maxInventory = maxInventory;
    } //method closure

    public List<ModificationDTO> getModifications() {

        return modifications;
    } //method closure

    /**
     * Assigns the caller's list itself, so later additions made by the caller are seen through
     * getModifications.
     */
    public void setModifications(final List<ModificationDTO> modifications) {

        this.modifications = modifications;
    } //method closure

    public String getProductCode() {

        return productCode;
    } //method closure

    public void setProductCode(final String productCode) {

        this.productCode = productCode;
    } //method closure

    public String getRemark() {

        return remark;
    } //method closure

    public void setRemark(final String remark) {

        this.remark = remark;
    } //method closure

    public String getSeasonCode() {

        return seasonCode;
    } //method closure

    public void setSeasonCode(final String seasonCode) {

        this.seasonCode = seasonCode;
    } //method closure

    public long getSequenceNumber() {

        return sequenceNumber;
    } //method closure

    public void setSequenceNumber(final long sequenceNumber) {

        this.sequenceNumber = sequenceNumber;
    } //method closure

    public String getSizeCode() {

        return sizeCode;
    } //method closure

    public void setSizeCode(final String sizeCode) {

        this.sizeCode = sizeCode;
    } //method closure

    public String getSpecialGrade() {

        return specialGrade;
    } //method closure

    public void setSpecialGrade(final String specialGrade) {

        this.specialGrade = specialGrade;
    } //method closure

    public long getWearerNumber() {

        return wearerNumber;
    } //method closure

    public void setWearerNumber(final long wearerNumber) {

        this.wearerNumber = wearerNumber;
    } //method closure
}//class closure
