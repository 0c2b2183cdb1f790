/*
 * Gathers one invoice request: the header ID and number, an address split into zip code, country,
 * city, street and house number, the invoice, period, finalization and tax fulfilment dates, three
 * amounts, a currency code with two decimal counts, and nested customer and credited-invoice
 * objects. Callers fill it through setters and read it back through getters, and Jackson can also
 * reach the private fields directly.
 */
package obvatia.dto.ws.taxhu;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Date;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DTOManageInvoiceRequest implements Serializable {

    private long invoiceHeaderID;
    private long invoiceNumber;
    /**
     * The address is kept as five separate strings, each set on its own; nothing checks that they
     * belong together.
     */
    private String zipCode;
    private String country;
    private String city;
    private String street;
    private String houseNumber;
    /**
     * These Date fields hold the caller's own objects: setters store the reference and getters
     * return it, so changing a returned Date changes this request too.
     */
    private Date invoiceDate;
    /**
     * startDate and endDate are set independently; no check keeps the start before the end.
     */
    private Date startDate;
    private Date endDate;
    private Date finalizationDate;
    /**
     * The three amounts are independent doubles; payThisAmount is not computed here from
     * totalAmountExclVAT and roundingAmount.
     */
    private double payThisAmount;
    private double totalAmountExclVAT;
    private double roundingAmount;
    private Date taxFulfilmentDate;
    /**
     * A nested DTOCustomerInfo, null until setCustomerInfo is called.
     */
    private DTOCustomerInfo customerInfo;
    /**
     * A currency code string kept as given, with no check against any list of codes.
     */
    private String currencyCode;
    /**
     * Two separate decimal counts, one for prices and one for invoice amounts, so the two may
     * differ; neither is applied to any amount in this class.
     */
    private int priceCurrencyDecimals;
    private int invoiceCurrencyDecimals;

    /**
     * Null unless setCreditedInvoiceInfo is called, and getCreditedInvoiceInfo then returns null
     * as well.
     */
    private DTOCreditedInvoiceInfo creditedInvoiceInfo;
    public void setInvoiceHeaderID(long invoiceHeaderID) {
        this.invoiceHeaderID = invoiceHeaderID;
    }

    public void setInvoiceNumber(long invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setFinalizationDate(Date finalizationDate) {
        this.finalizationDate = finalizationDate;
    }

    public void setPayThisAmount(double payThisAmount) {
        this.payThisAmount = payThisAmount;
    }

    public void setTotalAmountExclVAT(double totalAmountExclVAT) {
        this.totalAmountExclVAT = totalAmountExclVAT;
    }

    public void setRoundingAmount(double roundingAmount) {
        this.roundingAmount = roundingAmount;
    }

    public void setTaxFulfilmentDate(Date taxFulfilmentDate) {
        this.taxFulfilmentDate = taxFulfilmentDate;
    }

    public void setCustomerInfo(DTOCustomerInfo customerInfo) {
        this.customerInfo = customerInfo;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setPriceCurrencyDecimals(int priceCurrencyDecimals) {
        this.priceCurrencyDecimals = priceCurrencyDecimals;
    }

    public void setInvoiceCurrencyDecimals(int invoiceCurrencyDecimals) {
        this.invoiceCurrencyDecimals = invoiceCurrencyDecimals;
    }

    public void setCreditedInvoiceInfo(DTOCreditedInvoiceInfo creditedInvoiceInfo) {
        this.creditedInvoiceInfo = creditedInvoiceInfo;
    }

    public long getInvoiceHeaderID() {
        return invoiceHeaderID;
    }

    public long getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getFinalizationDate() {
        return finalizationDate;
    }

    public double getPayThisAmount() {
        return payThisAmount;
    }

    public double getTotalAmountExclVAT() {
        return totalAmountExclVAT;
    }

    public double getRoundingAmount() {
        return roundingAmount;
    }

    public Date getTaxFulfilmentDate() {
        return taxFulfilmentDate;
    }

    public DTOCustomerInfo getCustomerInfo() {
        return customerInfo;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public int getPriceCurrencyDecimals() {
        return priceCurrencyDecimals;
    }

    public int getInvoiceCurrencyDecimals() {
        return invoiceCurrencyDecimals;
    }

    public DTOCreditedInvoiceInfo getCreditedInvoiceInfo() {
        return creditedInvoiceInfo;
    }
}
