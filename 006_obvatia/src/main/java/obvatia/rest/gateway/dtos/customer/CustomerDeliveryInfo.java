/*
 * Holds a customer's delivery settings as a mutable bean of fourteen private fields. Each field
 * has a get or is accessor and a set method that stores the argument without checks. An object
 * created through the implicit constructor reads false, 0 or null everywhere until the setters
 * fill it, and no field is derived from or kept in step with another.
 */
package obvatia.rest.gateway.dtos.customer;

public class CustomerDeliveryInfo {

    /**
     * An int code stored as given, with no mapping to named values in this class. It reads 0 until
     * set.
     */
    private int allocationMethod;
    /**
     * Starts false, like every boolean in this class, so an unfilled object reports each delivery
     * option as off.
     */
    private boolean bulkPacking;
    private boolean completenessCheckContainer;
    /**
     * Bean property names follow the accessor spelling, so this property is
     * consigmentNoteLayoutCode while the next one is consignmentNoteLevel. Any lookup by property
     * name must match each of them exactly.
     */
    private String consigmentNoteLayoutCode;
    /**
     * An int level that is independent of the layout code above; setting one does not touch the
     * other.
     */
    private int consignmentNoteLevel;
    /**
     * correctOverDeliveries and correctionShortages are separate flags, so either can be enabled
     * without the other.
     */
    private boolean correctOverDeliveries;
    private boolean correctionShortages;
    /**
     * An int, not a boolean, so it can hold more values than on and off. No range is enforced.
     */
    private int delNoteForBulkPutUpItems;
    /**
     * A layout code string that is separate from suppressPrintDelNote; suppressing the print does
     * not clear this code.
     */
    private String deliveryNoteLayoutCode;
    /**
     * Starts false, so a delivery note is reported without prices until this is set to true.
     */
    private boolean deliveryNoteWithPrices;
    private boolean passerByCustomer;
    private boolean signatureRequired;
    /**
     * Separate from suppressPrintDelNoteBatch in CustomerGarmentInfo; the two objects share no
     * state.
     */
    private boolean suppressPrintDelNote;
    private boolean useBundles;

    public int getAllocationMethod() {

        return allocationMethod;
    } //method closure

    public void setAllocationMethod(final int allocationMethod) {

        this.allocationMethod = allocationMethod;
    } //method closure

    public boolean isBulkPacking() {

        return bulkPacking;
    } //method closure

    public void setBulkPacking(final boolean bulkPacking) {

        this.bulkPacking = bulkPacking;
    } //method closure

    public boolean isCompletenessCheckContainer() {

        return completenessCheckContainer;
    } //method closure

    public void setCompletenessCheckContainer(final boolean completenessCheckContainer) {

        this.completenessCheckContainer = completenessCheckContainer;
    } //method closure

    public String getConsigmentNoteLayoutCode() {

        return consigmentNoteLayoutCode;
    } //method closure

    /**
     * Stores whatever string is passed, null included, so a caller that clears the code reads null
     * back.
     */
    public void setConsigmentNoteLayoutCode(final String consigmentNoteLayoutCode) {

        this.consigmentNoteLayoutCode = consigmentNoteLayoutCode;
    } //method closure

    public int getConsignmentNoteLevel() {

        return consignmentNoteLevel;
    } //method closure

    public void setConsignmentNoteLevel(final int consignmentNoteLevel) {

        this.consignmentNoteLevel = consignmentNoteLevel;
    } //method closure

    public boolean isCorrectOverDeliveries() {

        return correctOverDeliveries;
    } //method closure

    public void setCorrectOverDeliveries(final boolean correctOverDeliveries) {

        this.correctOverDeliveries = correctOverDeliveries;
    } //method closure

    public boolean isCorrectionShortages() {

        return correctionShortages;
    } //method closure

    public void setCorrectionShortages(final boolean correctionShortages) {

        this.correctionShortages = correctionShortages;
    } //method closure

    public int getDelNoteForBulkPutUpItems() {

        return delNoteForBulkPutUpItems;
    } //method closure

    public void setDelNoteForBulkPutUpItems(final int delNoteForBulkPutUpItems) {

        this.delNoteForBulkPutUpItems = delNoteForBulkPutUpItems;
    } //method closure

    public String getDeliveryNoteLayoutCode() {

        return deliveryNoteLayoutCode;
    } //method closure

    public void setDeliveryNoteLayoutCode(final String deliveryNoteLayoutCode) {

        this.deliveryNoteLayoutCode = deliveryNoteLayoutCode;
    } //method closure

    public boolean isDeliveryNoteWithPrices() {

        return deliveryNoteWithPrices;
    } //method closure

    public void setDeliveryNoteWithPrices(final boolean deliveryNoteWithPrices) {

        this.deliveryNoteWithPrices = deliveryNoteWithPrices;
    } //method closure

    public boolean isPasserByCustomer() {

        return passerByCustomer;
    } //method closure

    public void setPasserByCustomer(final boolean passerByCustomer) {

        this.passerByCustomer = passerByCustomer;
    } //method closure

    public boolean isSignatureRequired() {

        return signatureRequired;
    } //method closure

    public void setSignatureRequired(final boolean signatureRequired) {

        this.signatureRequired = signatureRequired;
    } //method closure

    public boolean isSuppressPrintDelNote() {

        return suppressPrintDelNote;
    } //method closure

    public void setSuppressPrintDelNote(final boolean suppressPrintDelNote) {

        this.suppressPrintDelNote = suppressPrintDelNote;
    } //method closure

    public boolean isUseBundles() {

        return useBundles;
    } //method closure

    /**
     * A plain assignment like every setter here, with no side effects on other fields.
     */
    public void setUseBundles(final boolean useBundles) {

        this.useBundles = useBundles;
    } //method closure
}//class closure
