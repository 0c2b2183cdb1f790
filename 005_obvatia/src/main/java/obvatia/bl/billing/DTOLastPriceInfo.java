/*
 * Carries the inputs of one last-price lookup as a serializable object: invoice header and line,
 * customer id, general price list id and type, price, and a last generic price used. The
 * constructor fills seven fields; invoiceLineType, plpc and changesPerWeek can be filled
 * afterwards only through setters.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.ProductListPerCustomer;

import java.io.Serializable;

public class DTOLastPriceInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int changesPerWeek;
    private long generalPriceListId;
    private InvoiceHeader invoiceHeader;
    private InvoiceLine invoiceLine;
    private int invoiceLineType;
    /**
     * Typed by the abstract class, so an instance of any subclass can be passed.
     */
    private AbstractLastPriceUsed lastGenericPriceUsed;
    /**
     * Null until setPlpc is called, since the constructor does not take it.
     */
    private ProductListPerCustomer plpc;
    private double price;
    private int priceListType;
    private long customerID;

    public void setChangesPerWeek(int changesPerWeek) {
        this.changesPerWeek = changesPerWeek;
    }

    public long getGeneralPriceListId() {
        return generalPriceListId;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public InvoiceLine getInvoiceLine() {
        return invoiceLine;
    }

    public int getInvoiceLineType() {
        return invoiceLineType;
    }

    public void setInvoiceLineType(int invoiceLineType) {
        this.invoiceLineType = invoiceLineType;
    }

    public AbstractLastPriceUsed getLastGenericPriceUsed() {
        return lastGenericPriceUsed;
    }

    public ProductListPerCustomer getPlpc() {
        return plpc;
    }

    public void setPlpc(ProductListPerCustomer plpc) {
        this.plpc = plpc;
    }

    public double getPrice() {
        return price;
    }

    public int getPriceListType() {
        return priceListType;
    }

    public long getCustomerID() {
        return customerID;
    }

    /**
     * customerID and generalPriceListId are adjacent longs, so swapping them compiles silently.
     * The header, generic price and line are kept by reference, so later changes to those objects
     * show through the getters.
     */
    public DTOLastPriceInfo(InvoiceHeader invoiceHeader, long customerID, long generalPriceListId, int priceListType, double price,
            AbstractLastPriceUsed lastGenericPriceUsed, InvoiceLine invoiceLine) {
        this.invoiceHeader = invoiceHeader;
        this.customerID = customerID;
        this.generalPriceListId = generalPriceListId;
        this.priceListType = priceListType;
        this.price = price;
        this.lastGenericPriceUsed = lastGenericPriceUsed;
        this.invoiceLine = invoiceLine;
    }
}
