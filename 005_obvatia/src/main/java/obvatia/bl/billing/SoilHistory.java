/*
 * A flat persisted record of soil quantities for one product and size. It is tied to a customer
 * link, a distribution point, a bag tag and an invoice header, and carries separate processing and
 * invoicing business units, a receiving date, and a week, year and day number. It has no behaviour
 * beyond accessors. Every reference starts null and every number zero.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;

import java.sql.Date;

public class SoilHistory extends PersistentObject {
    private BagTag bagTag;
    private CustomerLink customerLink;
    /**
     * Kept apart from receivingDate. Nothing here derives dayNumber, week or year from that date
     * or checks that they agree, so whoever writes the record must set all four together.
     */
    private int dayNumber;
    private DistributionPoint distributionPoint;
    /**
     * There are two BusinessUnit fields: this one for invoicing and processBusinessUnit for
     * processing. They may point to the same unit or to different ones.
     */
    private BusinessUnit invoiceBusinessUnit;
    /**
     * Null unless a setter was called, so code that reads invoice details must check it first.
     */
    private InvoiceHeader invoiceHeader;
    private BusinessUnit processBusinessUnit;
    private ProductLink productLink;
    /**
     * The five quantity fields are independent ints. Nothing sums or compares them, or rejects
     * negatives, so a total must be worked out by the caller; for example, soil 10, clean return 2
     * and heavy soil 1 stay three separate numbers here.
     */
    private int quantityAbused;
    private int quantityCleanReturn;
    private int quantityHeavySoil;
    private int quantityLoss;
    private int quantitySoil;
    private Date receivingDate;
    private SizeDefinitionLink sizeDefinitionLink;
    /**
     * Both week and year default to 0, so an unset record reads as week 0 of year 0.
     */
    private int week;
    private int year;

    public SoilHistory() {
        this(-1);
    }

    public SoilHistory(long id) {
        super(id);
        fillDefaultValues();
    }

    public BagTag getBagTag() {
        return bagTag;
    }

    public void setBagTag(BagTag bagTag) {
        this.bagTag = bagTag;
    }

    public CustomerLink getCustomerLink() {
        return customerLink;
    }

    public void setCustomerLink(CustomerLink customerLink) {
        this.customerLink = customerLink;
    }

    public int getDayNumber() {
        return dayNumber;
    }

    public void setDayNumber(int dayNumber) {
        this.dayNumber = dayNumber;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public BusinessUnit getInvoiceBusinessUnit() {
        return invoiceBusinessUnit;
    }

    public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
        this.invoiceBusinessUnit = invoiceBusinessUnit;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public BusinessUnit getProcessBusinessUnit() {
        return processBusinessUnit;
    }

    public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
        this.processBusinessUnit = processBusinessUnit;
    }

    public ProductLink getProductLink() {
        return productLink;
    }

    public void setProductLink(ProductLink productLink) {
        this.productLink = productLink;
    }

    public int getQuantityAbused() {
        return quantityAbused;
    }

    public void setQuantityAbused(int quantityAbused) {
        this.quantityAbused = quantityAbused;
    }

    public int getQuantityCleanReturn() {
        return quantityCleanReturn;
    }

    public void setQuantityCleanReturn(int quantityCleanReturn) {
        this.quantityCleanReturn = quantityCleanReturn;
    }

    public int getQuantityHeavySoil() {
        return quantityHeavySoil;
    }

    public void setQuantityHeavySoil(int quantityHeavySoil) {
        this.quantityHeavySoil = quantityHeavySoil;
    }

    public int getQuantityLoss() {
        return quantityLoss;
    }

    public void setQuantityLoss(int quantityLoss) {
        this.quantityLoss = quantityLoss;
    }

    public int getQuantitySoil() {
        return quantitySoil;
    }

    public void setQuantitySoil(int quantitySoil) {
        this.quantitySoil = quantitySoil;
    }

    public Date getReceivingDate() {
        return receivingDate;
    }

    public void setReceivingDate(Date receivingDate) {
        this.receivingDate = receivingDate;
    }

    public SizeDefinitionLink getSizeDefinitionLink() {
        return sizeDefinitionLink;
    }

    public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink) {
        this.sizeDefinitionLink = sizeDefinitionLink;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    /**
     * Does not call any base version; only the fields declared here are reset.
     */
    public void fillDefaultValues() {
        bagTag = null;
        customerLink = null;
        dayNumber = 0;
        distributionPoint = null;
        invoiceBusinessUnit = null;
        invoiceHeader = null;
        processBusinessUnit = null;
        productLink = null;
        quantityAbused = 0;
        quantityCleanReturn = 0;
        quantityHeavySoil = 0;
        quantityLoss = 0;
        quantitySoil = 0;
        receivingDate = null;
        sizeDefinitionLink = null;
        week = 0;
        year = 0;
    }
}
