/*
 * Stores one detail row under an invoice line: the product, size, finishing method, cost center,
 * delivery scheme and distribution point it concerns, the date range it covers, and the quantity,
 * prices and discount used in invoicing. It keeps direct references to both its invoice line and
 * its invoice header, and these are set independently. The fields are plain storage accessed by
 * getters and setters. The id constructor calls fillDefaultValues, which sets every reference and
 * date to null and every number to zero.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

public class InvoiceLineDetail extends PersistentObject {
    /**
     * correctionType starts as null, so readers must handle a detail that has no correction type.
     */
    private InvoiceCorrectionType correctionType;
    private CostCenter costCenter;
    private DeliveryScheme deliveryScheme;
    /**
     * detailLineType and rentPeriodPriceType are bare int codes; nothing here restricts their
     * values, and both start at 0.
     */
    private int detailLineType;
    private DistributionPoint distributionPoint;
    /**
     * enddate and startdate are java.sql.Date values with no ordering check, and both stay null
     * until set.
     */
    private Date enddate;
    private FinishingMethod finishingMethod;
    /**
     * invCalcAmount, invCalcPrice, invPeriodPrice and invPeriodDiscount are stored as given; the
     * class never derives the amount from price, discount or quantity.
     */
    private double invCalcAmount;
    private double invCalcPrice;
    private double invPeriodDiscount;
    private double invPeriodPrice;
    /**
     * invQty is a long, unlike the double quantities of the sibling classes, so it holds only
     * whole units.
     */
    private long invQty;
    /**
     * invoiceHeader and invoiceLine are separate references; setting the line does not set the
     * header, so a caller filling in a detail must supply both when both are needed.
     */
    private InvoiceHeader invoiceHeader;
    private InvoiceLine invoiceLine;
    private Product product;
    private int rentPeriodPriceType;
    private SizeDefinition sizedefinition;
    private Date startdate;

    public InvoiceLineDetail() {
        this(-1);
    }

    public InvoiceLineDetail(long id) {
        super(id);
        fillDefaultValues();
    }

    public InvoiceCorrectionType getCorrectionType() {
        return correctionType;
    }

    public void setCorrectionType(InvoiceCorrectionType correctionType) {
        this.correctionType = correctionType;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public DeliveryScheme getDeliveryScheme() {
        return deliveryScheme;
    }

    public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
        this.deliveryScheme = deliveryScheme;
    }

    public int getDetailLineType() {
        return detailLineType;
    }

    public void setDetailLineType(int detailLineType) {
        this.detailLineType = detailLineType;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public double getInvCalcAmount() {
        return invCalcAmount;
    }

    public void setInvCalcAmount(double invCalcAmount) {
        this.invCalcAmount = invCalcAmount;
    }

    public double getInvCalcPrice() {
        return invCalcPrice;
    }

    public void setInvCalcPrice(double invCalcPrice) {
        this.invCalcPrice = invCalcPrice;
    }

    public double getInvPeriodDiscount() {
        return invPeriodDiscount;
    }

    public void setInvPeriodDiscount(double invPeriodDiscount) {
        this.invPeriodDiscount = invPeriodDiscount;
    }

    public double getInvPeriodPrice() {
        return invPeriodPrice;
    }

    public void setInvPeriodPrice(double invPeriodPrice) {
        this.invPeriodPrice = invPeriodPrice;
    }

    public long getInvQty() {
        return invQty;
    }

    public void setInvQty(long invQty) {
        this.invQty = invQty;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public InvoiceLine getInvoiceLine() {
        return invoiceLine;
    }

    public void setInvoiceLine(InvoiceLine invoiceLine) {
        this.invoiceLine = invoiceLine;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getRentPeriodPriceType() {
        return rentPeriodPriceType;
    }

    public void setRentPeriodPriceType(int rentPeriodPriceType) {
        this.rentPeriodPriceType = rentPeriodPriceType;
    }

    /**
     * The accessor names keep the lowercase spelling of sizedefinition, startdate and enddate, so
     * callers must match that spelling.
     */
    public SizeDefinition getSizedefinition() {
        return sizedefinition;
    }

    public void setSizedefinition(SizeDefinition sizedefinition) {
        this.sizedefinition = sizedefinition;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    /**
     * This method is public, so it can also reset an existing detail; it clears only the fields
     * declared in this class.
     */
    public void fillDefaultValues() {
        correctionType = null;
        costCenter = null;
        deliveryScheme = null;
        detailLineType = 0;
        distributionPoint = null;
        enddate = null;
        finishingMethod = null;
        invCalcAmount = 0;
        invCalcPrice = 0;
        invPeriodDiscount = 0;
        invPeriodPrice = 0;
        invQty = 0;
        invoiceHeader = null;
        invoiceLine = null;
        product = null;
        rentPeriodPriceType = 0;
        sizedefinition = null;
        startdate = null;
    }
}
