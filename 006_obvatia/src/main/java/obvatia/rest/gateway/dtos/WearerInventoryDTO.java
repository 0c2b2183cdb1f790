package obvatia.rest.gateway.dtos;

public class WearerInventoryDTO {

    private Object changesPerWeek;
    private Object customerNumber;
    private Object dateActive;
    private Object dateInactive;
    private Object dispenseCredit;
    private Object emblemTemplate;
    private Object finishingMethodCode;
    private Object maxInventory;
    private Object modifications;
    private Object productCode;
    private Object remark;
    private Object seasonCode;
    private Object sequenceNumber;
    private Object sizeCode;
    private Object specialGrade;
    private Object wearerNumber;

    public Object getChangesPerWeek() {

        return changesPerWeek;
    } //method closure

    public void setChangesPerWeek(final Object changesPerWeek) {

        this.changesPerWeek = changesPerWeek;
    } //method closure

    public Object getCustomerNumber() {

        return customerNumber;
    } //method closure

    public void setCustomerNumber(final Object customerNumber) {

        this.customerNumber = customerNumber;
    } //method closure

    public Object getDateActive() {

        return dateActive;
    } //method closure

    public void setDateActive(final Object dateActive) {

        this.dateActive = dateActive;
    } //method closure

    public Object getDateInactive() {

        return dateInactive;
    } //method closure

    public void setDateInactive(final Object dateInactive) {

        this.dateInactive = dateInactive;
    } //method closure

    public Object getDispenseCredit() {

        return dispenseCredit;
    } //method closure

    public void setDispenseCredit(final Object dispenseCredit) {

        this.dispenseCredit = dispenseCredit;
    } //method closure

    public Object getEmblemTemplate() {

        return emblemTemplate;
    } //method closure

    public void setEmblemTemplate(final Object emblemTemplate) {

        this.emblemTemplate = emblemTemplate;
    } //method closure

    public Object getFinishingMethodCode() {

        return finishingMethodCode;
    } //method closure

    public void setFinishingMethodCode(final Object finishingMethodCode) {

        this.finishingMethodCode = finishingMethodCode;
    } //method closure

    public Object getMaxInventory() {

        return maxInventory;
    } //method closure

    public void setMaxInventory(final Object maxInventory) {

        this.maxInventory = maxInventory;
    } //method closure

    public Object getModifications() {

        return modifications;
    } //method closure

    public void setModifications(final Object modifications) {

        this.modifications = modifications;
    } //method closure

    public Object getProductCode() {

        return productCode;
    } //method closure

    public void setProductCode(final Object productCode) {

        this.productCode = productCode;
    } //method closure

    public Object getRemark() {

        return remark;
    } //method closure

    public void setRemark(final Object remark) {

        this.remark = remark;
    } //method closure

    public Object getSeasonCode() {

        return seasonCode;
    } //method closure

    public void setSeasonCode(final Object seasonCode) {

        this.seasonCode = seasonCode;
    } //method closure

    public Object getSequenceNumber() {

        return sequenceNumber;
    } //method closure

    public void setSequenceNumber(final Object sequenceNumber) {

        this.sequenceNumber = sequenceNumber;
    } //method closure

    public Object getSizeCode() {

        return sizeCode;
    } //method closure

    public void setSizeCode(final Object sizeCode) {

        this.sizeCode = sizeCode;
    } //method closure

    public Object getSpecialGrade() {

        return specialGrade;
    } //method closure

    public void setSpecialGrade(final Object specialGrade) {

        this.specialGrade = specialGrade;
    } //method closure

    public Object getWearerNumber() {

        return wearerNumber;
    } //method closure

    public void setWearerNumber(final Object wearerNumber) {

        this.wearerNumber = wearerNumber;
    } //method closure
}//class closure
