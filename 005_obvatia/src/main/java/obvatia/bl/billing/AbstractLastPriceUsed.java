package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.GenericPrice;

/**
 * The last price used for a customer link, with the invoice it came from and the kind of price
 * list.
 */
public abstract class AbstractLastPriceUsed extends PersistentObject implements IPOChild {
    private long creationInvoiceHeaderId;
    private long customerLinkId;
    private long generalPriceListId;
    private InvoiceHeader invoiceHeader;
    private double price;
    private int priceListType;
    private char dbFlag;

    public long getCreationInvoiceHeaderId() {
        return creationInvoiceHeaderId;
    }

    public void setCreationInvoiceHeaderId(long creationInvoiceHeaderId) {
        this.creationInvoiceHeaderId = creationInvoiceHeaderId;
    }

    public long getCustomerLinkId() {
        return customerLinkId;
    }

    public void setCustomerLinkId(long customerLinkId) {
        this.customerLinkId = customerLinkId;
    }

    public long getGeneralPriceListId() {
        return generalPriceListId;
    }

    public void setGeneralPriceListId(long generalPriceListId) {
        this.generalPriceListId = generalPriceListId;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getPriceListType() {
        return priceListType;
    }

    public void setPriceListType(int priceListType) {
        this.priceListType = priceListType;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    /**
     * Sets dbFlag to 'I'. The constructors here never call this method.
     */
    public void fillDefaultValues() {
        creationInvoiceHeaderId = 0;
        customerLinkId = 0;
        generalPriceListId = 0;
        invoiceHeader = null;
        price = 0;
        priceListType = 0;
        dbFlag = 'I';
    }

    public AbstractLastPriceUsed() {
        this(-1);
    }

    public AbstractLastPriceUsed(long id) {
        super(id);
    }

    /**
     * The kind of price list a price comes from: 1 for a price of the customer's own, 2 for a
     * price from a general price list.
     */
    public int getPriceListType(GenericPrice genericPrice) {
        // A null price and a price without a general price list both give 1. Only a price that has
        // a general list gives 2.
        return genericPrice == null || genericPrice.getGeneralPriceList() == null ? 1 : 2;
    }

    /**
     * Whether the other record is about the same priced thing for the same customer, so that it
     * is the same last-price record.
     */
    public abstract boolean objectMatching(AbstractLastPriceUsed other);

    /**
     * A new record, to be inserted, for the price just used on the invoice of the given info.
     */
    public AbstractLastPriceUsed createLastGenericPriceUsed(DTOLastPriceInfo lastPriceInfo) {
        // The cast needs makeCopy to return an AbstractLastPriceUsed. Only the price, list and
        // invoice fields are overwritten below; the rest stay as they are in the copy.
        AbstractLastPriceUsed created = (AbstractLastPriceUsed) makeCopy();
        // Id -1 with flag 'I' makes the copy a new record to insert, and this record is left as it
        // is.
        created.setID(-1);
        created.setDbFlag('I');
        created.setPrice(lastPriceInfo.getPrice());
        created.setPriceListType(lastPriceInfo.getPriceListType());
        created.setGeneralPriceListId(lastPriceInfo.getGeneralPriceListId());
        created.setInvoiceHeader(lastPriceInfo.getInvoiceHeader());
        // With no invoice header, creationInvoiceHeaderId keeps the value taken from the copy.
        if (lastPriceInfo.getInvoiceHeader() != null) {
            created.setCreationInvoiceHeaderId(lastPriceInfo.getInvoiceHeader().getID());
        }
        return created;
    }

    /**
     * One line for the invoice generation debug log.
     */
    public String toLog() {
        return getClass().getSimpleName() + " ID=" + getID() + ", customerLinkId=" + customerLinkId
                + ", priceListType=" + priceListType + ", generalPriceListId=" + generalPriceListId + ", price=" + price;
    }
}
