/*
 * Holds a set of independent on/off switches, one boolean per module or feature, each exposed
 * through an is/set pair. Every field starts false, so a freshly built instance reports every
 * module off until the matching setter is called. No field depends on another, and the class
 * enforces no combination, so turning one switch on changes none of the others.
 */
package obvatia.rest.client.dtos;

public class RestModulesDTO {

    /**
     * The fields and their accessors are kept in alphabetical order of field name, which makes a
     * missing accessor easy to spot. Adding a switch means adding a field plus an is/set pair in
     * the same style, because code that finds properties by JavaBeans naming sees it only through
     * those accessors.
     */
    private boolean inwatecCleanPacking;
    private boolean restAbssoluteStructures;
    private boolean restContactModule;
    private boolean restContractModule;
    private boolean restCreditCardPortalModule;
    private boolean restCustomerModule;
    private boolean restCustomerSpecialChargeModule;
    private boolean restDeliveryVariation;
    private boolean restFlagGarmentModule;
    private boolean restFlexFieldsModule;
    private boolean restFullPaymentOnDeliveryModule;
    private boolean restNonBusinessDayModule;
    private boolean restPackingNote;
    private boolean restPriceListsModule;
    private boolean restPrintReportModule;
    private boolean restProductListsPerCustomer;
    private boolean restPurchaseOrderModule;
    private boolean restRouteControlDocumentsModule;
    private boolean restRouteModule;
    private boolean restSalesNoteModule;
    private boolean restSurveyModule;
    private boolean restSystemUserModule;
    private boolean restWearerModule;
    /**
     * This field name begins with a lower-case u followed by capitals, and its accessors below are
     * named from the capitalised form.
     */
    private boolean uNFCustomModule;

    /**
     * Boolean getters use the is prefix, which JavaBeans introspection accepts as the read method
     * of a boolean property.
     */
    public boolean isInwatecCleanPacking() {
        return inwatecCleanPacking;
    }

    /**
     * Each setter assigns only its own field and sends no notification, so code that already read
     * a value does not see later changes.
     */
    public void setInwatecCleanPacking(boolean inwatecCleanPacking) {
        this.inwatecCleanPacking = inwatecCleanPacking;
    }

    /**
     * The getter and setter names copy the field name exactly, so the JavaBeans property here is
     * restAbssoluteStructures as spelled.
     */
    public boolean isRestAbssoluteStructures() {
        return restAbssoluteStructures;
    }

    public void setRestAbssoluteStructures(boolean restAbssoluteStructures) {
        this.restAbssoluteStructures = restAbssoluteStructures;
    }

    public boolean isRestContactModule() {
        return restContactModule;
    }

    public void setRestContactModule(boolean restContactModule) {
        this.restContactModule = restContactModule;
    }

    public boolean isRestContractModule() {
        return restContractModule;
    }

    public void setRestContractModule(boolean restContractModule) {
        this.restContractModule = restContractModule;
    }

    public boolean isRestCreditCardPortalModule() {
        return restCreditCardPortalModule;
    }

    public void setRestCreditCardPortalModule(boolean restCreditCardPortalModule) {
        this.restCreditCardPortalModule = restCreditCardPortalModule;
    }

    public boolean isRestCustomerModule() {
        return restCustomerModule;
    }

    public void setRestCustomerModule(boolean restCustomerModule) {
        this.restCustomerModule = restCustomerModule;
    }

    public boolean isRestCustomerSpecialChargeModule() {
        return restCustomerSpecialChargeModule;
    }

    public void setRestCustomerSpecialChargeModule(boolean restCustomerSpecialChargeModule) {
        this.restCustomerSpecialChargeModule = restCustomerSpecialChargeModule;
    }

    public boolean isRestDeliveryVariation() {
        return restDeliveryVariation;
    }

    public void setRestDeliveryVariation(boolean restDeliveryVariation) {
        this.restDeliveryVariation = restDeliveryVariation;
    }

    public boolean isRestFlagGarmentModule() {
        return restFlagGarmentModule;
    }

    public void setRestFlagGarmentModule(boolean restFlagGarmentModule) {
        this.restFlagGarmentModule = restFlagGarmentModule;
    }

    public boolean isRestFlexFieldsModule() {
        return restFlexFieldsModule;
    }

    public void setRestFlexFieldsModule(boolean restFlexFieldsModule) {
        this.restFlexFieldsModule = restFlexFieldsModule;
    }

    public boolean isRestFullPaymentOnDeliveryModule() {
        return restFullPaymentOnDeliveryModule;
    }

    public void setRestFullPaymentOnDeliveryModule(boolean restFullPaymentOnDeliveryModule) {
        this.restFullPaymentOnDeliveryModule = restFullPaymentOnDeliveryModule;
    }

    public boolean isRestNonBusinessDayModule() {
        return restNonBusinessDayModule;
    }

    public void setRestNonBusinessDayModule(boolean restNonBusinessDayModule) {
        this.restNonBusinessDayModule = restNonBusinessDayModule;
    }

    public boolean isRestPackingNote() {
        return restPackingNote;
    }

    public void setRestPackingNote(boolean restPackingNote) {
        this.restPackingNote = restPackingNote;
    }

    public boolean isRestPriceListsModule() {
        return restPriceListsModule;
    }

    public void setRestPriceListsModule(boolean restPriceListsModule) {
        this.restPriceListsModule = restPriceListsModule;
    }

    public boolean isRestPrintReportModule() {
        return restPrintReportModule;
    }

    public void setRestPrintReportModule(boolean restPrintReportModule) {
        this.restPrintReportModule = restPrintReportModule;
    }

    public boolean isRestProductListsPerCustomer() {
        return restProductListsPerCustomer;
    }

    public void setRestProductListsPerCustomer(boolean restProductListsPerCustomer) {
        this.restProductListsPerCustomer = restProductListsPerCustomer;
    }

    public boolean isRestPurchaseOrderModule() {
        return restPurchaseOrderModule;
    }

    public void setRestPurchaseOrderModule(boolean restPurchaseOrderModule) {
        this.restPurchaseOrderModule = restPurchaseOrderModule;
    }

    public boolean isRestRouteControlDocumentsModule() {
        return restRouteControlDocumentsModule;
    }

    public void setRestRouteControlDocumentsModule(boolean restRouteControlDocumentsModule) {
        this.restRouteControlDocumentsModule = restRouteControlDocumentsModule;
    }

    public boolean isRestRouteModule() {
        return restRouteModule;
    }

    public void setRestRouteModule(boolean restRouteModule) {
        this.restRouteModule = restRouteModule;
    }

    public boolean isRestSalesNoteModule() {
        return restSalesNoteModule;
    }

    public void setRestSalesNoteModule(boolean restSalesNoteModule) {
        this.restSalesNoteModule = restSalesNoteModule;
    }

    public boolean isRestSurveyModule() {
        return restSurveyModule;
    }

    public void setRestSurveyModule(boolean restSurveyModule) {
        this.restSurveyModule = restSurveyModule;
    }

    public boolean isRestSystemUserModule() {
        return restSystemUserModule;
    }

    public void setRestSystemUserModule(boolean restSystemUserModule) {
        this.restSystemUserModule = restSystemUserModule;
    }

    public boolean isRestWearerModule() {
        return restWearerModule;
    }

    public void setRestWearerModule(boolean restWearerModule) {
        this.restWearerModule = restWearerModule;
    }

    /**
     * java.beans.Introspector keeps the leading capitals when the text after the prefix starts
     * with two upper-case letters. This pair therefore describes a property named UNFCustomModule
     * rather than uNFCustomModule as the field is written, and renaming either side changes the
     * name that bean-based tools see.
     */
    public boolean isUNFCustomModule() {
        return uNFCustomModule;
    }

    /**
     * Stores the value only; like the other setters, it accepts either value at any time.
     */
    public void setUNFCustomModule(boolean uNFCustomModule) {
        this.uNFCustomModule = uNFCustomModule;
    }
}
