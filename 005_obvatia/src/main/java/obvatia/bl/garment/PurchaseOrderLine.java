/*
 * Persistent purchase order line. It records the product, size definition and quality grade
 * ordered, up to three modifications, supplier terms and codes, price and tax code. It also keeps
 * counters for ordered, confirmed, cancelled and received quantities, split into stock and
 * direct-issue parts. It points up to its PurchaseOrderHeader and holds two child lists,
 * PurchaseOrderLineDetail and POLineConfirmation, which, like this class, carry a dbFlag that
 * starts at 'X'. All members are stored fields with plain accessors. No method here computes a
 * quantity from another, checks ranges or links the lists back to this line, so callers must keep
 * these values consistent.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.product.AggSupplierOrderingTerms;
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class PurchaseOrderLine extends PersistentObject implements IPOChild {

    /**
     * Starts as 'X' on each new line and changes only through setDbFlag; the child classes keep
     * their own flags separately.
     */
    private char dbFlag = 'X';
    private AggSupplierProductSize aggSupplierProductSize;
    /**
     * Declared as a List, while poLineConfirmations is an ArrayList. Both start null, and the
     * getters return the stored lists, so changes made through them change this line.
     */
    private List<PurchaseOrderLineDetail> allPurchaseOrderLineDetail;
    /**
     * A primitive long, so an unset confirming user reads 0, while confirmedDate stays null.
     */
    private long confirmationUser_id;
    private Date confirmedDate;
    /**
     * A Timestamp, so unlike the header's java.sql.Date finExpDate it carries time of day, and
     * converting between the two drops or adds a time part.
     */
    private Timestamp finExpDate;
    /**
     * finExpQtyCancelled and finExpQtyOrdered are longs, separate from the int quantityCancelled
     * and quantityOrdered. Copying one into an int needs a cast, which wraps values above
     * 2147483647.
     */
    private long finExpQtyCancelled;
    private long finExpQtyOrdered;
    private Date lastReceiveDate;
    /**
     * A long line number kept apart from the persistent id; nothing here enforces that it is
     * unique within the header.
     */
    private long lineNumber;
    private MarketSegment marketSegment;
    /**
     * Three fixed slots rather than a list. Each may be null independently, so code that reads
     * them must check each one.
     */
    private Modification modification1;
    private Modification modification2;
    private Modification modification3;
    /**
     * outOfService and outOfServiceRestriction are separate; setting the flag does not clear or
     * fill the restriction text.
     */
    private boolean outOfService;
    private String outOfServiceRestriction;
    /**
     * packing and prewashBySupplier are int codes with no range check, and are 0 when unset.
     */
    private int packing;
    private ArrayList<POLineConfirmation> poLineConfirmations;
    private int prewashBySupplier;
    private Product product;
    /**
     * Back reference to the header. Setting it does not add this line to the header's
     * allPurchaseOrderLines, and adding the line to that list does not set it.
     */
    private PurchaseOrderHeader purchaseOrderHeader;
    /**
     * A double, so a price such as 0.1 is not stored exactly, and sums over many lines can pick up
     * rounding error.
     */
    private double purchasePrice;
    private QualityGrade qualityGrade;
    /**
     * All quantity counters are ints that start at 0 and are stored as given. For example, ordered
     * 10 and cancelled 3 leaves quantityOrdered at 10, not 7, so any open quantity must be worked
     * out by callers.
     */
    private int quantityCancelled;
    private int quantityConfirmed;
    private int quantityOrdered;
    /**
     * quantityOrderedDirrectIssue and quantityOrderedStock are not summed into quantityOrdered
     * here, so all three need to be set together.
     */
    private int quantityOrderedDirrectIssue;
    private int quantityOrderedStock;
    /**
     * quantityReceived and quantityReceivedDirectIssue are updated independently, and the received
     * flag is not set from them.
     */
    private int quantityReceived;
    private int quantityReceivedDirectIssue;
    private String remark;
    /**
     * The line holds both this SizeDefinition and supplierSizeCode, and nothing here checks that
     * they describe the same size.
     */
    private SizeDefinition sizeDefinition;
    /**
     * A day count with no check on its sign; 0 when unset.
     */
    private int supplierDeliveryDays;
    /**
     * The supplier ordering terms, the price terms and aggSupplierProductSize are separate
     * references, and purchasePrice is not read from supplierPriceTerms here.
     */
    private AggSupplierOrderingTerms supplierOrderingTerms;
    private AggSupplierPriceTerms supplierPriceTerms;
    private String supplierProductCode;
    private String supplierSizeCode;
    private String taxCode;
    /**
     * A long value that this class never recalculates; it stays at whatever the loader or caller
     * stored.
     */
    private long totalPendingOrdersQty;
    private TurnoverGroup turnoverGroup;
    private boolean uniqueitem;
    /**
     * Plain flag, false on a new line and independent of the received quantities.
     */
    private boolean received;

    /**
     * Builds a line with id -1 and dbFlag 'X', with references and lists null, numbers 0 and flags
     * false.
     */
    public PurchaseOrderLine() {
        this(-1);
    }

    public PurchaseOrderLine(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public AggSupplierProductSize getAggSupplierProductSize() {
        return aggSupplierProductSize;
    }

    public void setAggSupplierProductSize(AggSupplierProductSize aggSupplierProductSize) {
        this.aggSupplierProductSize = aggSupplierProductSize;
    }

    public List<PurchaseOrderLineDetail> getAllPurchaseOrderLineDetail() {
        return allPurchaseOrderLineDetail;
    }

    public void setAllPurchaseOrderLineDetail(List<PurchaseOrderLineDetail> allPurchaseOrderLineDetail) {
        this.allPurchaseOrderLineDetail = allPurchaseOrderLineDetail;
    }

    public long getConfirmationUser_id() {
        return confirmationUser_id;
    }

    public void setConfirmationUser_id(long confirmationUser_id) {
        this.confirmationUser_id = confirmationUser_id;
    }

    public Date getConfirmedDate() {
        return confirmedDate;
    }

    public void setConfirmedDate(Date confirmedDate) {
        this.confirmedDate = confirmedDate;
    }

    public Timestamp getFinExpDate() {
        return finExpDate;
    }

    public void setFinExpDate(Timestamp finExpDate) {
        this.finExpDate = finExpDate;
    }

    public long getFinExpQtyCancelled() {
        return finExpQtyCancelled;
    }

    public void setFinExpQtyCancelled(long finExpQtyCancelled) {
        this.finExpQtyCancelled = finExpQtyCancelled;
    }

    public long getFinExpQtyOrdered() {
        return finExpQtyOrdered;
    }

    public void setFinExpQtyOrdered(long finExpQtyOrdered) {
        this.finExpQtyOrdered = finExpQtyOrdered;
    }

    public Date getLastReceiveDate() {
        return lastReceiveDate;
    }

    public void setLastReceiveDate(Date lastReceiveDate) {
        this.lastReceiveDate = lastReceiveDate;
    }

    public long getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(long lineNumber) {
        this.lineNumber = lineNumber;
    }

    public MarketSegment getMarketSegment() {
        return marketSegment;
    }

    public void setMarketSegment(MarketSegment marketSegment) {
        this.marketSegment = marketSegment;
    }

    public Modification getModification1() {
        return modification1;
    }

    public void setModification1(Modification modification1) {
        this.modification1 = modification1;
    }

    public Modification getModification2() {
        return modification2;
    }

    public void setModification2(Modification modification2) {
        this.modification2 = modification2;
    }

    public Modification getModification3() {
        return modification3;
    }

    public void setModification3(Modification modification3) {
        this.modification3 = modification3;
    }

    public boolean isOutOfService() {
        return outOfService;
    }

    public void setOutOfService(boolean outOfService) {
        this.outOfService = outOfService;
    }

    public String getOutOfServiceRestriction() {
        return outOfServiceRestriction;
    }

    public void setOutOfServiceRestriction(String outOfServiceRestriction) {
        this.outOfServiceRestriction = outOfServiceRestriction;
    }

    public int getPacking() {
        return packing;
    }

    public void setPacking(int packing) {
        this.packing = packing;
    }

    public ArrayList<POLineConfirmation> getPoLineConfirmations() {
        return poLineConfirmations;
    }

    public void setPoLineConfirmations(ArrayList<POLineConfirmation> poLineConfirmations) {
        this.poLineConfirmations = poLineConfirmations;
    }

    public int getPrewashBySupplier() {
        return prewashBySupplier;
    }

    public void setPrewashBySupplier(int prewashBySupplier) {
        this.prewashBySupplier = prewashBySupplier;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public PurchaseOrderHeader getPurchaseOrderHeader() {
        return purchaseOrderHeader;
    }

    public void setPurchaseOrderHeader(PurchaseOrderHeader purchaseOrderHeader) {
        this.purchaseOrderHeader = purchaseOrderHeader;
    }

    public double getPurchasePrice() {
        return purchasePrice;
    }

    public void setPurchasePrice(double purchasePrice) {
        this.purchasePrice = purchasePrice;
    }

    public QualityGrade getQualityGrade() {
        return qualityGrade;
    }

    public void setQualityGrade(QualityGrade qualityGrade) {
        this.qualityGrade = qualityGrade;
    }

    public int getQuantityCancelled() {
        return quantityCancelled;
    }

    public void setQuantityCancelled(int quantityCancelled) {
        this.quantityCancelled = quantityCancelled;
    }

    public int getQuantityConfirmed() {
        return quantityConfirmed;
    }

    public void setQuantityConfirmed(int quantityConfirmed) {
        this.quantityConfirmed = quantityConfirmed;
    }

    public int getQuantityOrdered() {
        return quantityOrdered;
    }

    public void setQuantityOrdered(int quantityOrdered) {
        this.quantityOrdered = quantityOrdered;
    }

    public int getQuantityOrderedDirrectIssue() {
        return quantityOrderedDirrectIssue;
    }

    public void setQuantityOrderedDirrectIssue(int quantityOrderedDirrectIssue) {
        this.quantityOrderedDirrectIssue = quantityOrderedDirrectIssue;
    }

    public int getQuantityOrderedStock() {
        return quantityOrderedStock;
    }

    public void setQuantityOrderedStock(int quantityOrderedStock) {
        this.quantityOrderedStock = quantityOrderedStock;
    }

    public int getQuantityReceived() {
        return quantityReceived;
    }

    public void setQuantityReceived(int quantityReceived) {
        this.quantityReceived = quantityReceived;
    }

    public int getQuantityReceivedDirectIssue() {
        return quantityReceivedDirectIssue;
    }

    public void setQuantityReceivedDirectIssue(int quantityReceivedDirectIssue) {
        this.quantityReceivedDirectIssue = quantityReceivedDirectIssue;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public int getSupplierDeliveryDays() {
        return supplierDeliveryDays;
    }

    public void setSupplierDeliveryDays(int supplierDeliveryDays) {
        this.supplierDeliveryDays = supplierDeliveryDays;
    }

    public AggSupplierOrderingTerms getSupplierOrderingTerms() {
        return supplierOrderingTerms;
    }

    public void setSupplierOrderingTerms(AggSupplierOrderingTerms supplierOrderingTerms) {
        this.supplierOrderingTerms = supplierOrderingTerms;
    }

    public AggSupplierPriceTerms getSupplierPriceTerms() {
        return supplierPriceTerms;
    }

    public void setSupplierPriceTerms(AggSupplierPriceTerms supplierPriceTerms) {
        this.supplierPriceTerms = supplierPriceTerms;
    }

    public String getSupplierProductCode() {
        return supplierProductCode;
    }

    public void setSupplierProductCode(String supplierProductCode) {
        this.supplierProductCode = supplierProductCode;
    }

    public String getSupplierSizeCode() {
        return supplierSizeCode;
    }

    public void setSupplierSizeCode(String supplierSizeCode) {
        this.supplierSizeCode = supplierSizeCode;
    }

    public String getTaxCode() {
        return taxCode;
    }

    public void setTaxCode(String taxCode) {
        this.taxCode = taxCode;
    }

    public long getTotalPendingOrdersQty() {
        return totalPendingOrdersQty;
    }

    public void setTotalPendingOrdersQty(long totalPendingOrdersQty) {
        this.totalPendingOrdersQty = totalPendingOrdersQty;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    public boolean isUniqueitem() {
        return uniqueitem;
    }

    public void setUniqueitem(boolean uniqueitem) {
        this.uniqueitem = uniqueitem;
    }

    public boolean isReceived() {
        return received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }
}
