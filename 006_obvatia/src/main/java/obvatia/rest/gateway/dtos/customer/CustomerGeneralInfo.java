/*
 * Holds a customer's general attributes as plain mutable fields. Each field is read and written
 * through one getter and one setter that store and return the value with no checks, conversion or
 * copying. Nothing ties fields to each other, so pairs such as a business unit code and its
 * description, or the active flag and the two dates, agree only if the code filling the object
 * sets them together. A new instance has every String null, every number 0 and the flag false
 * until setters run.
 */
package obvatia.rest.gateway.dtos.customer;

public class CustomerGeneralInfo {

    /**
     * Defaults to false, so an instance built without calling setActive reads as inactive. Its
     * accessor is isActive rather than getActive, following the JavaBeans pattern for primitive
     * boolean properties.
     */
    private boolean active;
    private String aquisitionCode;
    private String chainCode;
    private String cocNumber;
    /**
     * Numbers held as primitive long start at 0, so a 0 here cannot be told apart from a value
     * that was never set. The same holds for debtorID, debtorNumber and serviceEmployeeNumber.
     */
    private long commonCustomerNumber;
    /**
     * Country, currency and language codes are plain strings; their case and length are neither
     * normalised nor checked here.
     */
    private String countryCode;
    private String currencyCode;
    private String customerRanking;
    /**
     * An int with no range check, so 0 is both the default and a value a caller can set.
     */
    private int customerType;
    /**
     * Dates are kept as text with no parsing or format check, so whatever string a setter
     * receives, null included, is returned unchanged.
     */
    private String dateActive;
    /**
     * debtorID and debtorNumber are two separate long fields, and setting one never changes the
     * other.
     */
    private long debtorID;
    private long debtorNumber;
    /**
     * The default business unit code and its description are independent fields. Changing the code
     * does not clear or update the description, and the invoice business unit pair behaves the
     * same way.
     */
    private String defaultBusinessUnitCode;
    private String defaultBusinessUnitDesc;
    /**
     * The e-mail address, fax number and phone number are stored as given, with no format, length
     * or empty check.
     */
    private String emailAddress;
    private String faxNumber;
    /**
     * Not linked to active or dateActive: setting an inactive date leaves the active flag as it
     * is.
     */
    private String inactiveDate;
    private String invoiceBusinessUnitCode;
    private String invoiceBusinessUnitDesc;
    private String languageCode;
    private String marketSegmentCode;
    private String nationalAccountCode;
    private String phoneNumber;
    private String pnNumber;
    /**
     * Free text with no length limit in this class.
     */
    private String remark;
    private String salesAreaCode;
    private String salesEmployee1Name;
    private long serviceEmployeeNumber;
    private String sicCode;

    /**
     * Getter and setter names form the JavaBeans property names, so renaming one, for example
     * isActive, changes the property name seen through bean introspection.
     */
    public boolean isActive() {

        return active;
    } //method closure

    public void setActive(final boolean active) {

        this.active = active;
    } //method closure

    public String getAquisitionCode() {

        return aquisitionCode;
    } //method closure

    /**
     * Parameters are final, which only stops the method body from reassigning them; the value
     * itself is stored as passed, null included.
     */
    public void setAquisitionCode(final String aquisitionCode) {

        this.aquisitionCode = aquisitionCode;
    } //method closure

    public String getChainCode() {

        return chainCode;
    } //method closure

    public void setChainCode(final String chainCode) {

        this.chainCode = chainCode;
    } //method closure

    public String getCocNumber() {

        return cocNumber;
    } //method closure

    public void setCocNumber(final String cocNumber) {

        this.cocNumber = cocNumber;
    } //method closure

    public long getCommonCustomerNumber() {

        return commonCustomerNumber;
    } //method closure

    public void setCommonCustomerNumber(final long commonCustomerNumber) {

        this.commonCustomerNumber = commonCustomerNumber;
    } //method closure

    public String getCountryCode() {

        return countryCode;
    } //method closure

    public void setCountryCode(final String countryCode) {

        this.countryCode = countryCode;
    } //method closure

    public String getCurrencyCode() {

        return currencyCode;
    } //method closure

    public void setCurrencyCode(final String currencyCode) {

        this.currencyCode = currencyCode;
    } //method closure

    public String getCustomerRanking() {

        return customerRanking;
    } //method closure

    public void setCustomerRanking(final String customerRanking) {

        this.customerRanking = customerRanking;
    } //method closure

    public int getCustomerType() {

        return customerType;
    } //method closure

    public void setCustomerType(final int customerType) {

        this.customerType = customerType;
    } //method closure

    public String getDateActive() {

        return dateActive;
    } //method closure

    public void setDateActive(final String dateActive) {

        this.dateActive = dateActive;
    } //method closure

    public long getDebtorID() {

        return debtorID;
    } //method closure

    public void setDebtorID(final long debtorID) {

        this.debtorID = debtorID;
    } //method closure

    public long getDebtorNumber() {

        return debtorNumber;
    } //method closure

    public void setDebtorNumber(final long debtorNumber) {

        this.debtorNumber = debtorNumber;
    } //method closure

    /**
     * Returns the code alone; the matching description comes from getDefaultBusinessUnitDesc and
     * is not derived from this code.
     */
    public String getDefaultBusinessUnitCode() {

        return defaultBusinessUnitCode;
    } //method closure

    public void setDefaultBusinessUnitCode(final String defaultBusinessUnitCode) {

        this.defaultBusinessUnitCode = defaultBusinessUnitCode;
    } //method closure

    public String getDefaultBusinessUnitDesc() {

        return defaultBusinessUnitDesc;
    } //method closure

    public void setDefaultBusinessUnitDesc(final String defaultBusinessUnitDesc) {

        this.defaultBusinessUnitDesc = defaultBusinessUnitDesc;
    } //method closure

    public String getEmailAddress() {

        return emailAddress;
    } //method closure

    public void setEmailAddress(final String emailAddress) {

        this.emailAddress = emailAddress;
    } //method closure

    public String getFaxNumber() {

        return faxNumber;
    } //method closure

    public void setFaxNumber(final String faxNumber) {

        this.faxNumber = faxNumber;
    } //method closure

    public String getInactiveDate() {

        return inactiveDate;
    } //method closure

    public void setInactiveDate(final String inactiveDate) {

        this.inactiveDate = inactiveDate;
    } //method closure

    public String getInvoiceBusinessUnitCode() {

        return invoiceBusinessUnitCode;
    } //method closure

    public void setInvoiceBusinessUnitCode(final String invoiceBusinessUnitCode) {

        this.invoiceBusinessUnitCode = invoiceBusinessUnitCode;
    } //method closure

    public String getInvoiceBusinessUnitDesc() {

        return invoiceBusinessUnitDesc;
    } //method closure

    public void setInvoiceBusinessUnitDesc(final String invoiceBusinessUnitDesc) {

        this.invoiceBusinessUnitDesc = invoiceBusinessUnitDesc;
    } //method closure

    public String getLanguageCode() {

        return languageCode;
    } //method closure

    public void setLanguageCode(final String languageCode) {

        this.languageCode = languageCode;
    } //method closure

    public String getMarketSegmentCode() {

        return marketSegmentCode;
    } //method closure

    public void setMarketSegmentCode(final String marketSegmentCode) {

        this.marketSegmentCode = marketSegmentCode;
    } //method closure

    public String getNationalAccountCode() {

        return nationalAccountCode;
    } //method closure

    public void setNationalAccountCode(final String nationalAccountCode) {

        this.nationalAccountCode = nationalAccountCode;
    } //method closure

    public String getPhoneNumber() {

        return phoneNumber;
    } //method closure

    public void setPhoneNumber(final String phoneNumber) {

        this.phoneNumber = phoneNumber;
    } //method closure

    public String getPnNumber() {

        return pnNumber;
    } //method closure

    public void setPnNumber(final String pnNumber) {

        this.pnNumber = pnNumber;
    } //method closure

    public String getRemark() {

        return remark;
    } //method closure

    public void setRemark(final String remark) {

        this.remark = remark;
    } //method closure

    public String getSalesAreaCode() {

        return salesAreaCode;
    } //method closure

    public void setSalesAreaCode(final String salesAreaCode) {

        this.salesAreaCode = salesAreaCode;
    } //method closure

    public String getSalesEmployee1Name() {

        return salesEmployee1Name;
    } //method closure

    public void setSalesEmployee1Name(final String salesEmployee1Name) {

        this.salesEmployee1Name = salesEmployee1Name;
    } //method closure

    public long getServiceEmployeeNumber() {

        return serviceEmployeeNumber;
    } //method closure

    public void setServiceEmployeeNumber(final long serviceEmployeeNumber) {

        this.serviceEmployeeNumber = serviceEmployeeNumber;
    } //method closure

    public String getSicCode() {

        return sicCode;
    } //method closure

    public void setSicCode(final String sicCode) {

        this.sicCode = sicCode;
    } //method closure
}//class closure
