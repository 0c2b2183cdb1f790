/*
 * Reports one activity of a customer with its invoicing settings. These are an activity code, a
 * cut-off date, business unit codes for invoicing and for processing, an invoice frequency number
 * and three flags. All numbers and flags are primitives, so a value never set reads as 0 or false.
 * The setters accept any value without checks.
 */
package obvatia.rest.gateway.dtos;

public class CustomerActivityResponseDTO {

    private String activityCode;
    /**
     * The date is held as a primitive long, unlike the java.sql.Date fields of
     * ContractsPerCustomerDTO. Nothing here fixes its unit, and it reads 0 when not set.
     */
    private long cutOffDate;
    private boolean finalInvoiceCreated;
    /**
     * The getter uses the is-prefix, as every boolean getter here does, so JavaBeans-style mapping
     * exposes the property as includeNotActivityRelCharges.
     */
    private boolean includeNotActivityRelCharges;
    private String invoiceBusinessUnitCode;
    /**
     * Primitive int, so it defaults to 0, and the setter accepts zero or negative numbers as well.
     */
    private int invoiceFrequencyNumber;
    private String processBusinessUnitCode;
    private boolean separateInvoice;

    public String getActivityCode() {

        return activityCode;
    } //method closure

    public void setActivityCode(final String activityCode) {

        this.activityCode = activityCode;
    } //method closure

    public long getCutOffDate() {

        return cutOffDate;
    } //method closure

    public void setCutOffDate(final long cutOffDate) {

        this.cutOffDate = cutOffDate;
    } //method closure

    public boolean isFinalInvoiceCreated() {

        return finalInvoiceCreated;
    } //method closure

    public void setFinalInvoiceCreated(final boolean finalInvoiceCreated) {

        this.finalInvoiceCreated = finalInvoiceCreated;
    } //method closure

    public boolean isIncludeNotActivityRelCharges() {

        return includeNotActivityRelCharges;
    } //method closure

    public void setIncludeNotActivityRelCharges(final boolean includeNotActivityRelCharges) {

        this.includeNotActivityRelCharges = includeNotActivityRelCharges;
    } //method closure

    public String getInvoiceBusinessUnitCode() {

        return invoiceBusinessUnitCode;
    } //method closure

    public void setInvoiceBusinessUnitCode(final String invoiceBusinessUnitCode) {

        this.invoiceBusinessUnitCode = invoiceBusinessUnitCode;
    } //method closure

    public int getInvoiceFrequencyNumber() {

        return invoiceFrequencyNumber;
    } //method closure

    public void setInvoiceFrequencyNumber(final int invoiceFrequencyNumber) {

        this.invoiceFrequencyNumber = invoiceFrequencyNumber;
    } //method closure

    public String getProcessBusinessUnitCode() {

        return processBusinessUnitCode;
    } //method closure

    public void setProcessBusinessUnitCode(final String processBusinessUnitCode) {

        this.processBusinessUnitCode = processBusinessUnitCode;
    } //method closure

    public boolean isSeparateInvoice() {

        return separateInvoice;
    } //method closure

    public void setSeparateInvoice(final boolean separateInvoice) {

        this.separateInvoice = separateInvoice;
    } //method closure
}//class closure
