/*
 * Carries one cost center's history data for an invoice: links to the invoice header, cost center,
 * product, size, finishing method, delivery scheme and distribution point, plus a start date, a
 * day count and six lists. Every constructor ends in fillDefaultValues, so all references,
 * including the six lists, start null rather than empty. Code reading a list must set it first or
 * check for null. Setters keep the object they receive, so a list passed in stays shared with the
 * caller, and later changes on either side show through.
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
import java.util.ArrayList;

public class CostCenterHistInvData extends PersistentObject {
    /**
     * The six cc_ lists are raw ArrayLists, so the compiler fixes no element type. Readers must
     * cast each element to the type the writer stored, and a wrong cast fails only at run time
     * with a ClassCastException.
     */
    private ArrayList cc_actualdiscount;
    private ArrayList cc_actualprice;
    private ArrayList cc_actualquantity;
    private ArrayList cc_actualsampleqty;
    private ArrayList cc_calcprice;
    private ArrayList cc_rentstop;
    private CostCenter costCenter;
    /**
     * A plain int with no check; it is zero after construction, and nothing here keeps it in step
     * with startdate.
     */
    private int daysInPeriod;
    private DeliveryScheme deliveryScheme;
    private DistributionPoint distributionPoint;
    private FinishingMethod finishingMethod;
    private InvoiceHeader invoiceHeader;
    private int origin;
    private Product product;
    private SizeDefinition sizedefinition;
    /**
     * A java.sql.Date, the JDBC type for a date-only SQL value; it is null until set.
     */
    private Date startdate;

    public CostCenterHistInvData() {
        this(-1);
    }

    /**
     * Passes the ID to the parent and then resets the fields; the no-argument constructor routes
     * here with -1.
     */
    public CostCenterHistInvData(long id) {
        super(id);
        fillDefaultValues();
    }

    public ArrayList getCc_actualdiscount() {
        return cc_actualdiscount;
    }

    public void setCc_actualdiscount(ArrayList cc_actualdiscount) {
        this.cc_actualdiscount = cc_actualdiscount;
    }

    public ArrayList getCc_actualprice() {
        return cc_actualprice;
    }

    public void setCc_actualprice(ArrayList cc_actualprice) {
        this.cc_actualprice = cc_actualprice;
    }

    public ArrayList getCc_actualquantity() {
        return cc_actualquantity;
    }

    public void setCc_actualquantity(ArrayList cc_actualquantity) {
        this.cc_actualquantity = cc_actualquantity;
    }

    public ArrayList getCc_actualsampleqty() {
        return cc_actualsampleqty;
    }

    public void setCc_actualsampleqty(ArrayList cc_actualsampleqty) {
        this.cc_actualsampleqty = cc_actualsampleqty;
    }

    public ArrayList getCc_calcprice() {
        return cc_calcprice;
    }

    public void setCc_calcprice(ArrayList cc_calcprice) {
        this.cc_calcprice = cc_calcprice;
    }

    public ArrayList getCc_rentstop() {
        return cc_rentstop;
    }

    public void setCc_rentstop(ArrayList cc_rentstop) {
        this.cc_rentstop = cc_rentstop;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public int getDaysInPeriod() {
        return daysInPeriod;
    }

    /**
     * Accepts any int, including zero or negative values.
     */
    public void setDaysInPeriod(int daysInPeriod) {
        this.daysInPeriod = daysInPeriod;
    }

    public DeliveryScheme getDeliveryScheme() {
        return deliveryScheme;
    }

    public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
        this.deliveryScheme = deliveryScheme;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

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
     * Public and callable again: it drops all six lists and every link, so data set earlier is
     * lost rather than merged.
     */
    public void fillDefaultValues() {
        cc_actualdiscount = null;
        cc_actualprice = null;
        cc_actualquantity = null;
        cc_actualsampleqty = null;
        cc_calcprice = null;
        cc_rentstop = null;
        costCenter = null;
        daysInPeriod = 0;
        deliveryScheme = null;
        distributionPoint = null;
        finishingMethod = null;
        invoiceHeader = null;
        origin = 0;
        product = null;
        sizedefinition = null;
        startdate = null;
    }
}
