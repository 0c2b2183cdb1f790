/*
 * Holds the state of one product invoice line on top of the fields inherited from InvoiceLine:
 * quantities, prices, soil counts, delivery-scheme values, dates, and references to the product,
 * product group, size, finishing method, customer product lists, wearer employment and related
 * lines. The class has no logic beyond accessors, so callers fill it through setters and read it
 * back through getters. Both constructors go through the id constructor. That constructor lets the
 * superclass store the id and then calls fillDefaultValues, so every field starts from a known
 * default. Calling fillDefaultValues again later resets the whole line, child lists included.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;

import java.sql.Date;
import java.util.ArrayList;

public class InvoiceLineProduct extends InvoiceLine {
    /**
     * Counts such as abusedQuantity, invoiceQtyColumn, minQuantity and soilQuantity are longs.
     * Delivered, inventory, adjustment and over/under quantities are doubles and so can hold
     * fractions.
     */
    private long abusedQuantity;
    private double adjustmentDeliveredQty;
    /**
     * The three child lists start as null, not as empty lists, so a reader must check for null
     * before iterating. Their getters return the stored list itself, so changes a caller makes to
     * it are seen by this line.
     */
    private ArrayList<InvoiceLineClientRent> allInvoiceLineClientRents;
    private ArrayList<InvoiceLineClient> allInvoiceLineClients;
    private ArrayList<InvoiceLineDetail> allInvoiceLineDetails;
    private double basePrice;
    /**
     * Stored as a raw int that defaults to 0; no range check is made here, so any int a caller
     * passes is kept.
     */
    private int billingMethod;
    private InvoiceHeader correctedInvoiceHeader;
    /**
     * credit and fullCreditAmount are independent flags that both default to false; setting one
     * does not change the other.
     */
    private boolean credit;
    private int delayedEvenExchange;
    private double deliveredQty;
    private String deliverySchemeCode;
    private int deliverySchemeFrequency;
    /**
     * enddate and startdate are java.sql.Date values that are null by default, and the setters
     * accept null, so readers must allow for a missing date.
     */
    private Date enddate;
    private FinishingMethod finishingMethod;
    private boolean fullCreditAmount;
    private double inventoryQty;
    private InvoiceCorrectionType invoiceCorrectionType;
    private long invoiceQtyColumn;
    /**
     * minPercentage and minQuantity are stored separately, and neither is checked against the
     * other or against any quantity here.
     */
    private double minPercentage;
    private long minQuantity;
    private int numberOfWeeks;
    /**
     * plpc and productListPerCustomer are two separate fields of the same type with their own
     * accessors. Setting one leaves the other unchanged, so code must read the field it wrote:
     * getPLPC reads only plpc.
     */
    private ProductListPerCustomer plpc;
    private InvoiceLineType parentInvoiceLineType;
    private int priceFactor;
    private Product product;
    private ProductGroup productGroup;
    private ProductListPerCustomer productListPerCustomer;
    private double qtyOverUnderUse;
    private int relatedProduct;
    private int repairNumberOfMinutes;
    private double replacementPrice;
    private String salesWearerName;
    /**
     * Refers to another InvoiceLineProduct and is null by default; nothing here stops it from
     * pointing at this same object.
     */
    private InvoiceLineProduct setNewInvoiceLineProduct;
    private SizeDefinition sizeDefinition;
    /**
     * soil1, soil2 and soilAverage are stored independently, and soilAverage is not derived here.
     * For example, setting soil1 to 4 and soil2 to 6 leaves soilAverage at 0, not 5, until a
     * caller sets it.
     */
    private double soil1;
    private double soil2;
    private double soilAverage;
    private int soilCountMethod;
    private long soilQuantity;
    private boolean specialSizeGroupPrice;
    private Date startdate;
    private double swingSuitBilledQty;
    private WearerEmployment wearerEmployment;
    /**
     * A raw ArrayList, so its element type is not checked at compile time and readers must cast
     * the elements they take out.
     */
    private ArrayList weeksOfYear;
    private WeighingCategory weighingCategory;

    /**
     * Uses -1 as the id for a line that has none yet, then runs the same default filling as the id
     * constructor.
     */
    public InvoiceLineProduct() {
        this(-1);
    }

    /**
     * fillDefaultValues runs after the superclass constructor, so the defaults set here overwrite
     * whatever the fields held. The method is public and not final, so a subclass override would
     * also run at this point, before that subclass's own field initializers.
     */
    public InvoiceLineProduct(long id) {
        super(id);
        fillDefaultValues();
    }

    public long getAbusedQuantity() {
        return abusedQuantity;
    }

    public void setAbusedQuantity(long abusedQuantity) {
        this.abusedQuantity = abusedQuantity;
    }

    public double getAdjustmentDeliveredQty() {
        return adjustmentDeliveredQty;
    }

    public void setAdjustmentDeliveredQty(double adjustmentDeliveredQty) {
        this.adjustmentDeliveredQty = adjustmentDeliveredQty;
    }

    public ArrayList<InvoiceLineClientRent> getAllInvoiceLineClientRents() {
        return allInvoiceLineClientRents;
    }

    public void setAllInvoiceLineClientRents(ArrayList<InvoiceLineClientRent> allInvoiceLineClientRents) {
        this.allInvoiceLineClientRents = allInvoiceLineClientRents;
    }

    public ArrayList<InvoiceLineClient> getAllInvoiceLineClients() {
        return allInvoiceLineClients;
    }

    public void setAllInvoiceLineClients(ArrayList<InvoiceLineClient> allInvoiceLineClients) {
        this.allInvoiceLineClients = allInvoiceLineClients;
    }

    public ArrayList<InvoiceLineDetail> getAllInvoiceLineDetails() {
        return allInvoiceLineDetails;
    }

    public void setAllInvoiceLineDetails(ArrayList<InvoiceLineDetail> allInvoiceLineDetails) {
        this.allInvoiceLineDetails = allInvoiceLineDetails;
    }

    public double getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(double basePrice) {
        this.basePrice = basePrice;
    }

    public int getBillingMethod() {
        return billingMethod;
    }

    public void setBillingMethod(int billingMethod) {
        this.billingMethod = billingMethod;
    }

    public InvoiceHeader getCorrectedInvoiceHeader() {
        return correctedInvoiceHeader;
    }

    public void setCorrectedInvoiceHeader(InvoiceHeader correctedInvoiceHeader) {
        this.correctedInvoiceHeader = correctedInvoiceHeader;
    }

    public boolean isCredit() {
        return credit;
    }

    public void setCredit(boolean credit) {
        this.credit = credit;
    }

    public int getDelayedEvenExchange() {
        return delayedEvenExchange;
    }

    public void setDelayedEvenExchange(int delayedEvenExchange) {
        this.delayedEvenExchange = delayedEvenExchange;
    }

    public double getDeliveredQty() {
        return deliveredQty;
    }

    public void setDeliveredQty(double deliveredQty) {
        this.deliveredQty = deliveredQty;
    }

    public String getDeliverySchemeCode() {
        return deliverySchemeCode;
    }

    public void setDeliverySchemeCode(String deliverySchemeCode) {
        this.deliverySchemeCode = deliverySchemeCode;
    }

    public int getDeliverySchemeFrequency() {
        return deliverySchemeFrequency;
    }

    public void setDeliverySchemeFrequency(int deliverySchemeFrequency) {
        this.deliverySchemeFrequency = deliverySchemeFrequency;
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

    public boolean isFullCreditAmount() {
        return fullCreditAmount;
    }

    public void setFullCreditAmount(boolean fullCreditAmount) {
        this.fullCreditAmount = fullCreditAmount;
    }

    public double getInventoryQty() {
        return inventoryQty;
    }

    public void setInventoryQty(double inventoryQty) {
        this.inventoryQty = inventoryQty;
    }

    public InvoiceCorrectionType getInvoiceCorrectionType() {
        return invoiceCorrectionType;
    }

    public void setInvoiceCorrectionType(InvoiceCorrectionType invoiceCorrectionType) {
        this.invoiceCorrectionType = invoiceCorrectionType;
    }

    public long getInvoiceQtyColumn() {
        return invoiceQtyColumn;
    }

    public void setInvoiceQtyColumn(long invoiceQtyColumn) {
        this.invoiceQtyColumn = invoiceQtyColumn;
    }

    public double getMinPercentage() {
        return minPercentage;
    }

    public void setMinPercentage(double minPercentage) {
        this.minPercentage = minPercentage;
    }

    public long getMinQuantity() {
        return minQuantity;
    }

    public void setMinQuantity(long minQuantity) {
        this.minQuantity = minQuantity;
    }

    public int getNumberOfWeeks() {
        return numberOfWeeks;
    }

    public void setNumberOfWeeks(int numberOfWeeks) {
        this.numberOfWeeks = numberOfWeeks;
    }

    /**
     * Reads plpc, not productListPerCustomer.
     */
    public ProductListPerCustomer getPLPC() {
        return plpc;
    }

    public void setPLPC(ProductListPerCustomer plpc) {
        this.plpc = plpc;
    }

    public InvoiceLineType getParentInvoiceLineType() {
        return parentInvoiceLineType;
    }

    public void setParentInvoiceLineType(InvoiceLineType parentInvoiceLineType) {
        this.parentInvoiceLineType = parentInvoiceLineType;
    }

    public int getPriceFactor() {
        return priceFactor;
    }

    public void setPriceFactor(int priceFactor) {
        this.priceFactor = priceFactor;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public ProductGroup getProductGroup() {
        return productGroup;
    }

    public void setProductGroup(ProductGroup productGroup) {
        this.productGroup = productGroup;
    }

    public ProductListPerCustomer getProductListPerCustomer() {
        return productListPerCustomer;
    }

    public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
        this.productListPerCustomer = productListPerCustomer;
    }

    public double getQtyOverUnderUse() {
        return qtyOverUnderUse;
    }

    public void setQtyOverUnderUse(double qtyOverUnderUse) {
        this.qtyOverUnderUse = qtyOverUnderUse;
    }

    public int getRelatedProduct() {
        return relatedProduct;
    }

    public void setRelatedProduct(int relatedProduct) {
        this.relatedProduct = relatedProduct;
    }

    public int getRepairNumberOfMinutes() {
        return repairNumberOfMinutes;
    }

    public void setRepairNumberOfMinutes(int repairNumberOfMinutes) {
        this.repairNumberOfMinutes = repairNumberOfMinutes;
    }

    public double getReplacementPrice() {
        return replacementPrice;
    }

    public void setReplacementPrice(double replacementPrice) {
        this.replacementPrice = replacementPrice;
    }

    public String getSalesWearerName() {
        return salesWearerName;
    }

    public void setSalesWearerName(String salesWearerName) {
        this.salesWearerName = salesWearerName;
    }

    public InvoiceLineProduct getSetNewInvoiceLineProduct() {
        return setNewInvoiceLineProduct;
    }

    public void setSetNewInvoiceLineProduct(InvoiceLineProduct setNewInvoiceLineProduct) {
        this.setNewInvoiceLineProduct = setNewInvoiceLineProduct;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public double getSoil1() {
        return soil1;
    }

    public void setSoil1(double soil1) {
        this.soil1 = soil1;
    }

    public double getSoil2() {
        return soil2;
    }

    public void setSoil2(double soil2) {
        this.soil2 = soil2;
    }

    public double getSoilAverage() {
        return soilAverage;
    }

    public void setSoilAverage(double soilAverage) {
        this.soilAverage = soilAverage;
    }

    public int getSoilCountMethod() {
        return soilCountMethod;
    }

    public void setSoilCountMethod(int soilCountMethod) {
        this.soilCountMethod = soilCountMethod;
    }

    public long getSoilQuantity() {
        return soilQuantity;
    }

    public void setSoilQuantity(long soilQuantity) {
        this.soilQuantity = soilQuantity;
    }

    public boolean isSpecialSizeGroupPrice() {
        return specialSizeGroupPrice;
    }

    public void setSpecialSizeGroupPrice(boolean specialSizeGroupPrice) {
        this.specialSizeGroupPrice = specialSizeGroupPrice;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public double getSwingSuitBilledQty() {
        return swingSuitBilledQty;
    }

    public void setSwingSuitBilledQty(double swingSuitBilledQty) {
        this.swingSuitBilledQty = swingSuitBilledQty;
    }

    public WearerEmployment getWearerEmployment() {
        return wearerEmployment;
    }

    public void setWearerEmployment(WearerEmployment wearerEmployment) {
        this.wearerEmployment = wearerEmployment;
    }

    /**
     * Returns the stored raw list itself, which is null until one is set.
     */
    public ArrayList getWeeksOfYear() {
        return weeksOfYear;
    }

    public void setWeeksOfYear(ArrayList weeksOfYear) {
        this.weeksOfYear = weeksOfYear;
    }

    public WeighingCategory getWeighingCategory() {
        return weighingCategory;
    }

    public void setWeighingCategory(WeighingCategory weighingCategory) {
        this.weighingCategory = weighingCategory;
    }

    /**
     * Calls the superclass version first so the inherited InvoiceLine state is reset too, then
     * sets every field declared here. Numbers and flags become 0 and false, object references and
     * lists become null, and deliverySchemeCode and salesWearerName become empty strings. Those
     * two strings can then be used without a null check until a caller sets null. Calling this on
     * a filled line discards all its data.
     */
    public void fillDefaultValues() {
        super.fillDefaultValues();
        abusedQuantity = 0;
        adjustmentDeliveredQty = 0;
        // The lists are replaced with null rather than cleared, so a list a caller still holds
        // from an earlier getter call keeps its contents.
        allInvoiceLineClientRents = null;
        allInvoiceLineClients = null;
        allInvoiceLineDetails = null;
        basePrice = 0;
        billingMethod = 0;
        correctedInvoiceHeader = null;
        credit = false;
        delayedEvenExchange = 0;
        deliveredQty = 0;
        deliverySchemeCode = "";
        deliverySchemeFrequency = 0;
        enddate = null;
        finishingMethod = null;
        fullCreditAmount = false;
        inventoryQty = 0;
        invoiceCorrectionType = null;
        invoiceQtyColumn = 0;
        minPercentage = 0;
        minQuantity = 0;
        numberOfWeeks = 0;
        plpc = null;
        parentInvoiceLineType = null;
        priceFactor = 0;
        product = null;
        productGroup = null;
        productListPerCustomer = null;
        qtyOverUnderUse = 0;
        relatedProduct = 0;
        repairNumberOfMinutes = 0;
        replacementPrice = 0;
        salesWearerName = "";
        setNewInvoiceLineProduct = null;
        sizeDefinition = null;
        soil1 = 0;
        soil2 = 0;
        soilAverage = 0;
        soilCountMethod = 0;
        soilQuantity = 0;
        specialSizeGroupPrice = false;
        startdate = null;
        swingSuitBilledQty = 0;
        wearerEmployment = null;
        weeksOfYear = null;
        weighingCategory = null;
    }
}
