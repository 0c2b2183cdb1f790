/*
 * A last-price record keyed by customer link id plus six more keys: product, size definition,
 * finishing method, changes per week, invoice line subtype and invoice line type. All six are held
 * as plain numbers that default to 0.
 */
package obvatia.bl.billing;

public class LastProductPriceUsed extends AbstractLastPriceUsed {
    private int changesPerWeek;
    private long finishingMethodId;
    /**
     * Holds the subtype as a number, not as an InvoiceLineSubType object, so matching compares
     * these numbers only.
     */
    private long invoiceLineSubType;
    private int invoiceLineTypeId;
    private long productId;
    private long sizeDefinitionId;

    public LastProductPriceUsed() {
        this(-1);
    }

    public LastProductPriceUsed(long id) {
        super(id);
        fillDefaultValues();
    }

    public int getChangesPerWeek() {
        return changesPerWeek;
    }

    public void setChangesPerWeek(int changesPerWeek) {
        this.changesPerWeek = changesPerWeek;
    }

    public long getFinishingMethodId() {
        return finishingMethodId;
    }

    public void setFinishingMethodId(long finishingMethodId) {
        this.finishingMethodId = finishingMethodId;
    }

    public long getInvoiceLineSubType() {
        return invoiceLineSubType;
    }

    public void setInvoiceLineSubType(long invoiceLineSubType) {
        this.invoiceLineSubType = invoiceLineSubType;
    }

    public int getInvoiceLineTypeId() {
        return invoiceLineTypeId;
    }

    public void setInvoiceLineTypeId(int invoiceLineTypeId) {
        this.invoiceLineTypeId = invoiceLineTypeId;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public long getSizeDefinitionId() {
        return sizeDefinitionId;
    }

    public void setSizeDefinitionId(long sizeDefinitionId) {
        this.sizeDefinitionId = sizeDefinitionId;
    }

    public void fillDefaultValues() {
        super.fillDefaultValues();
        changesPerWeek = 0;
        finishingMethodId = 0;
        invoiceLineSubType = 0;
        invoiceLineTypeId = 0;
        productId = 0;
        sizeDefinitionId = 0;
    }

    /**
     * A match needs exactly the same class and all seven keys equal. One differing key, such as
     * changes per week 2 against 3 on otherwise equal records, gives false. The instanceof pattern
     * runs first, so a null argument returns false rather than throwing, and the fields of o are
     * read only once its type is known.
     */
    public boolean objectMatching(AbstractLastPriceUsed other) {
        return other instanceof LastProductPriceUsed o && o.getClass() == getClass() && o.getCustomerLinkId() == getCustomerLinkId()
                && o.productId == productId && o.sizeDefinitionId == sizeDefinitionId && o.finishingMethodId == finishingMethodId
                && o.changesPerWeek == changesPerWeek && o.invoiceLineSubType == invoiceLineSubType && o.invoiceLineTypeId == invoiceLineTypeId;
    }
}
