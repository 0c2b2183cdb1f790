/*
 * Models one line of a work order as a mutable bean: a product and size, quantities, prices and
 * dates, links to purchasing, inventory and sales records, and a back-reference to the owning
 * WorkOrder. Apart from the constructors, every member is a plain getter or setter that reads or
 * assigns one field. None of them validates, defaults or derives a value. Object references, lists
 * and dates are stored and returned as the same instances, so the caller and this line share them.
 * Identity comes from PersistentObject through the id passed to the constructor, and the class is
 * also typed as IPOChild.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * A freshly built instance has 'X' in dbFlag, zero or false in every other primitive field, and
 * null in every reference field, including all lists. Callers therefore have to populate the line
 * themselves before they read it.
 */
public class WorkOrderLine extends PersistentObject implements IPOChild {

    /**
     * This is the only field with an explicit initial value instead of the Java default. The
     * setter accepts any char, and nothing in this class interprets the value.
     */
    private char dbFlag = 'X';
    /**
     * Stays null until setAllEmblems is called. The getter returns the very list that was set, so
     * adding to or removing from it changes this line's emblems directly.
     */
    private List<WorkOrderLineEmblem> allEmblems;
    /**
     * Declared as a raw ArrayList, so the compiler enforces no element type. Code that reads it
     * must cast each element, and a wrong cast fails only at run time with ClassCastException.
     */
    private ArrayList allStockRooms;
    /**
     * Typed as the concrete ArrayList rather than List, so the setter accepts only an ArrayList
     * instance. Passing any other List implementation does not compile.
     */
    private ArrayList<WorkOrderLineModification> allWorkOrderLineModification;
    private int approvalStatus;
    private int auxiliaryStatus;
    private int availability;
    /**
     * java.sql.Timestamp is mutable, and the getter hands out the stored instance. Calling setTime
     * or setNanos on the returned object therefore changes this line's value without going through
     * the setter.
     */
    private Timestamp availabilityTimestamp;
    private boolean codeUniquely;
    /**
     * Like the other java.sql.Date fields in this class, the reference is stored and returned as
     * is, with no defensive copy. A change made through the Date's own mutators is visible to
     * every holder of the reference.
     */
    private Date completionDate;
    private Supplier defaultSupplier;
    private boolean directEmbroidery;
    private double discount;
    private EmblemTemplate emblemTemplate;
    private int executedBy;
    private boolean existsLinkedPOFromBackOrder;
    private Date expectedDate;
    private FinishingMethod finishingMethod;
    private boolean fromPLPC;
    /**
     * Boxed Integer, unlike the neighbouring int fields, so it can be null. For example, `int g =
     * line.getFulfillmentGroup();` throws NullPointerException on an unset line.
     */
    private Integer fulfillmentGroup;
    /**
     * Holds Long ids rather than loaded objects. The list is null until set, and it may contain
     * null elements because nothing filters them.
     */
    private ArrayList<Long> garmentSalesHistoryIDs;
    private int initialIssued;
    private String instructions;
    private Date internalShippingDate;
    private int manualPriceChange;
    private int maxInventoryIncrease;
    private WearerInventory oldWearerInventory;
    private WearerInventory phaseInWearerInventory;
    private int polSequenceNumber;
    private int prewash;
    private Product product;
    private PurchaseOrderLine purchaseOrderLine;
    /**
     * Despite the ID suffix, this field holds a PurchaseRequest object, not a number. Both
     * getPurchaseRequestID and setPurchaseRequestID pass that object.
     */
    private PurchaseRequest purchaseRequestID;
    /**
     * The quantity fields from here on are independent ints. No member keeps any relation between
     * them, such as filled plus cancelled against ordered, so setting one never adjusts another.
     * Negative values are accepted as well.
     */
    private int qtyFirstDelivery;
    private int qtyMounted;
    private int quantityCancelled;
    private int quantityFilled;
    private int quantityOrdered;
    private int quantityPendingOrder;
    private int quantityPhaseIn;
    private int quantityPicked;
    private int quantityReturned;
    private int quantitySubstitute;
    private int quantityTODO;
    private int quantityToBeCredited;
    private ReasonCode reasonCode;
    private RentalQuantityAdjustment rentalQuantityAdjustment;
    private int replaceOption;
    private int replenishmentSequenceNumber;
    private QualityGrade requestedGrade;
    /**
     * The field name starts with capitals. Because the first two letters of SLADeliveryDate are
     * upper-case, JavaBeans introspection leaves the property name unchanged as SLADeliveryDate.
     */
    private Date SLADeliveryDate;
    private Employee salesEmployee1;
    private Employee salesEmployee2;
    private boolean salesItem;
    private double salesPrice;
    private int salesPriceOrigin;
    private SalesWearer salesWearer;
    private SizeDefinition sizeDefinition;
    private Date startRentDate;
    private boolean startService;
    private boolean toBeMounted;
    /**
     * Stored exactly as given. Nothing here computes it from salesPrice, discount or the
     * quantities, so it does not change when those setters are called.
     */
    private double totalNetAmount;
    private int wearerGarmentBudgetValue;
    /**
     * Back-reference to the owning work order. Setting it does not add this line to any collection
     * on the WorkOrder, so keeping both sides in step is left to the caller.
     */
    private WorkOrder workOrder;
    private int qtyReserved;

    /**
     * Passes -1 as the id, the same value WorkOrderGenerationResult's no-argument constructor
     * uses. How that id is treated is decided in PersistentObject.
     */
    public WorkOrderLine() {
        this(-1);
    }

    /**
     * Hands the id straight to PersistentObject and sets nothing else, so every field except
     * dbFlag keeps its Java default.
     */
    public WorkOrderLine(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    /**
     * Overwrites the flag with any char, including the initial 'X'. There is no check against a
     * set of allowed values.
     */
    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    /**
     * Returns null before setAllEmblems has been called. Callers that iterate over the result need
     * a null check first.
     */
    public List<WorkOrderLineEmblem> getAllEmblems() {
        return allEmblems;
    }

    /**
     * Stores the caller's list, or null, without copying it. Later changes the caller makes to
     * that list show up here.
     */
    public void setAllEmblems(List<WorkOrderLineEmblem> allEmblems) {
        this.allEmblems = allEmblems;
    }

    /**
     * The raw return type means callers receive unchecked elements. Assigning the result to a
     * parameterized type produces a compiler warning rather than an error.
     */
    public ArrayList getAllStockRooms() {
        return allStockRooms;
    }

    public void setAllStockRooms(ArrayList allStockRooms) {
        this.allStockRooms = allStockRooms;
    }

    public ArrayList<WorkOrderLineModification> getAllWorkOrderLineModification() {
        return allWorkOrderLineModification;
    }

    public void setAllWorkOrderLineModification(ArrayList<WorkOrderLineModification> allWorkOrderLineModification) {
        this.allWorkOrderLineModification = allWorkOrderLineModification;
    }

    public int getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(int approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public int getAuxiliaryStatus() {
        return auxiliaryStatus;
    }

    public void setAuxiliaryStatus(int auxiliaryStatus) {
        this.auxiliaryStatus = auxiliaryStatus;
    }

    public int getAvailability() {
        return availability;
    }

    public void setAvailability(int availability) {
        this.availability = availability;
    }

    public Timestamp getAvailabilityTimestamp() {
        return availabilityTimestamp;
    }

    public void setAvailabilityTimestamp(Timestamp availabilityTimestamp) {
        this.availabilityTimestamp = availabilityTimestamp;
    }

    public boolean isCodeUniquely() {
        return codeUniquely;
    }

    public void setCodeUniquely(boolean codeUniquely) {
        this.codeUniquely = codeUniquely;
    }

    public Date getCompletionDate() {
        return completionDate;
    }

    public void setCompletionDate(Date completionDate) {
        this.completionDate = completionDate;
    }

    public Supplier getDefaultSupplier() {
        return defaultSupplier;
    }

    public void setDefaultSupplier(Supplier defaultSupplier) {
        this.defaultSupplier = defaultSupplier;
    }

    public boolean isDirectEmbroidery() {
        return directEmbroidery;
    }

    public void setDirectEmbroidery(boolean directEmbroidery) {
        this.directEmbroidery = directEmbroidery;
    }

    public double getDiscount() {
        return discount;
    }

    /**
     * Takes any double, including negative values and NaN. Nothing here says whether the discount
     * is a fraction or an amount, and nothing applies it to salesPrice.
     */
    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public EmblemTemplate getEmblemTemplate() {
        return emblemTemplate;
    }

    public void setEmblemTemplate(EmblemTemplate emblemTemplate) {
        this.emblemTemplate = emblemTemplate;
    }

    public int getExecutedBy() {
        return executedBy;
    }

    public void setExecutedBy(int executedBy) {
        this.executedBy = executedBy;
    }

    public boolean isExistsLinkedPOFromBackOrder() {
        return existsLinkedPOFromBackOrder;
    }

    public void setExistsLinkedPOFromBackOrder(boolean existsLinkedPOFromBackOrder) {
        this.existsLinkedPOFromBackOrder = existsLinkedPOFromBackOrder;
    }

    public Date getExpectedDate() {
        return expectedDate;
    }

    public void setExpectedDate(Date expectedDate) {
        this.expectedDate = expectedDate;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public boolean isFromPLPC() {
        return fromPLPC;
    }

    public void setFromPLPC(boolean fromPLPC) {
        this.fromPLPC = fromPLPC;
    }

    /**
     * May return null, so unboxing the result into an int needs a prior null check.
     */
    public Integer getFulfillmentGroup() {
        return fulfillmentGroup;
    }

    /**
     * Accepts null as well as any Integer, which is how an unassigned group can be represented,
     * unlike the int fields that always hold a number.
     */
    public void setFulfillmentGroup(Integer fulfillmentGroup) {
        this.fulfillmentGroup = fulfillmentGroup;
    }

    public ArrayList<Long> getGarmentSalesHistoryIDs() {
        return garmentSalesHistoryIDs;
    }

    /**
     * Keeps the given list reference. Ids that are later appended by the caller become part of
     * this line's history list too.
     */
    public void setGarmentSalesHistoryIDs(ArrayList<Long> garmentSalesHistoryIDs) {
        this.garmentSalesHistoryIDs = garmentSalesHistoryIDs;
    }

    public int getInitialIssued() {
        return initialIssued;
    }

    public void setInitialIssued(int initialIssued) {
        this.initialIssued = initialIssued;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public Date getInternalShippingDate() {
        return internalShippingDate;
    }

    public void setInternalShippingDate(Date internalShippingDate) {
        this.internalShippingDate = internalShippingDate;
    }

    public int getManualPriceChange() {
        return manualPriceChange;
    }

    public void setManualPriceChange(int manualPriceChange) {
        this.manualPriceChange = manualPriceChange;
    }

    public int getMaxInventoryIncrease() {
        return maxInventoryIncrease;
    }

    public void setMaxInventoryIncrease(int maxInventoryIncrease) {
        this.maxInventoryIncrease = maxInventoryIncrease;
    }

    public WearerInventory getOldWearerInventory() {
        return oldWearerInventory;
    }

    public void setOldWearerInventory(WearerInventory oldWearerInventory) {
        this.oldWearerInventory = oldWearerInventory;
    }

    public WearerInventory getPhaseInWearerInventory() {
        return phaseInWearerInventory;
    }

    public void setPhaseInWearerInventory(WearerInventory phaseInWearerInventory) {
        this.phaseInWearerInventory = phaseInWearerInventory;
    }

    public int getPolSequenceNumber() {
        return polSequenceNumber;
    }

    public void setPolSequenceNumber(int polSequenceNumber) {
        this.polSequenceNumber = polSequenceNumber;
    }

    public int getPrewash() {
        return prewash;
    }

    public void setPrewash(int prewash) {
        this.prewash = prewash;
    }

    public Product getProduct() {
        return product;
    }

    /**
     * Only stores the Product reference. The sizeDefinition, finishingMethod and price fields are
     * left as they were and are not checked against the new product.
     */
    public void setProduct(Product product) {
        this.product = product;
    }

    public PurchaseOrderLine getPurchaseOrderLine() {
        return purchaseOrderLine;
    }

    public void setPurchaseOrderLine(PurchaseOrderLine purchaseOrderLine) {
        this.purchaseOrderLine = purchaseOrderLine;
    }

    public PurchaseRequest getPurchaseRequestID() {
        return purchaseRequestID;
    }

    /**
     * Stores the PurchaseRequest object itself. Passing null clears the link.
     */
    public void setPurchaseRequestID(PurchaseRequest purchaseRequestID) {
        this.purchaseRequestID = purchaseRequestID;
    }

    public int getQtyFirstDelivery() {
        return qtyFirstDelivery;
    }

    public void setQtyFirstDelivery(int qtyFirstDelivery) {
        this.qtyFirstDelivery = qtyFirstDelivery;
    }

    public int getQtyMounted() {
        return qtyMounted;
    }

    public void setQtyMounted(int qtyMounted) {
        this.qtyMounted = qtyMounted;
    }

    public int getQuantityCancelled() {
        return quantityCancelled;
    }

    public void setQuantityCancelled(int quantityCancelled) {
        this.quantityCancelled = quantityCancelled;
    }

    public int getQuantityFilled() {
        return quantityFilled;
    }

    public void setQuantityFilled(int quantityFilled) {
        this.quantityFilled = quantityFilled;
    }

    public int getQuantityOrdered() {
        return quantityOrdered;
    }

    public void setQuantityOrdered(int quantityOrdered) {
        this.quantityOrdered = quantityOrdered;
    }

    public int getQuantityPendingOrder() {
        return quantityPendingOrder;
    }

    public void setQuantityPendingOrder(int quantityPendingOrder) {
        this.quantityPendingOrder = quantityPendingOrder;
    }

    public int getQuantityPhaseIn() {
        return quantityPhaseIn;
    }

    public void setQuantityPhaseIn(int quantityPhaseIn) {
        this.quantityPhaseIn = quantityPhaseIn;
    }

    public int getQuantityPicked() {
        return quantityPicked;
    }

    public void setQuantityPicked(int quantityPicked) {
        this.quantityPicked = quantityPicked;
    }

    public int getQuantityReturned() {
        return quantityReturned;
    }

    public void setQuantityReturned(int quantityReturned) {
        this.quantityReturned = quantityReturned;
    }

    public int getQuantitySubstitute() {
        return quantitySubstitute;
    }

    public void setQuantitySubstitute(int quantitySubstitute) {
        this.quantitySubstitute = quantitySubstitute;
    }

    public int getQuantityTODO() {
        return quantityTODO;
    }

    public void setQuantityTODO(int quantityTODO) {
        this.quantityTODO = quantityTODO;
    }

    public int getQuantityToBeCredited() {
        return quantityToBeCredited;
    }

    public void setQuantityToBeCredited(int quantityToBeCredited) {
        this.quantityToBeCredited = quantityToBeCredited;
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }

    public RentalQuantityAdjustment getRentalQuantityAdjustment() {
        return rentalQuantityAdjustment;
    }

    public void setRentalQuantityAdjustment(RentalQuantityAdjustment rentalQuantityAdjustment) {
        this.rentalQuantityAdjustment = rentalQuantityAdjustment;
    }

    public int getReplaceOption() {
        return replaceOption;
    }

    public void setReplaceOption(int replaceOption) {
        this.replaceOption = replaceOption;
    }

    public int getReplenishmentSequenceNumber() {
        return replenishmentSequenceNumber;
    }

    public void setReplenishmentSequenceNumber(int replenishmentSequenceNumber) {
        this.replenishmentSequenceNumber = replenishmentSequenceNumber;
    }

    public QualityGrade getRequestedGrade() {
        return requestedGrade;
    }

    public void setRequestedGrade(QualityGrade requestedGrade) {
        this.requestedGrade = requestedGrade;
    }

    public Date getSLADeliveryDate() {
        return SLADeliveryDate;
    }

    /**
     * The argument keeps the capitalised field name, so `this.` is what separates the field from
     * the parameter in the assignment.
     */
    public void setSLADeliveryDate(Date SLADeliveryDate) {
        this.SLADeliveryDate = SLADeliveryDate;
    }

    public Employee getSalesEmployee1() {
        return salesEmployee1;
    }

    public void setSalesEmployee1(Employee salesEmployee1) {
        this.salesEmployee1 = salesEmployee1;
    }

    public Employee getSalesEmployee2() {
        return salesEmployee2;
    }

    public void setSalesEmployee2(Employee salesEmployee2) {
        this.salesEmployee2 = salesEmployee2;
    }

    public boolean isSalesItem() {
        return salesItem;
    }

    public void setSalesItem(boolean salesItem) {
        this.salesItem = salesItem;
    }

    public double getSalesPrice() {
        return salesPrice;
    }

    /**
     * Stores the double unchanged, including NaN or infinity. Binary doubles cannot hold values
     * such as 0.1 exactly, so totals built from these prices can carry small rounding differences.
     */
    public void setSalesPrice(double salesPrice) {
        this.salesPrice = salesPrice;
    }

    public int getSalesPriceOrigin() {
        return salesPriceOrigin;
    }

    public void setSalesPriceOrigin(int salesPriceOrigin) {
        this.salesPriceOrigin = salesPriceOrigin;
    }

    public SalesWearer getSalesWearer() {
        return salesWearer;
    }

    public void setSalesWearer(SalesWearer salesWearer) {
        this.salesWearer = salesWearer;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public Date getStartRentDate() {
        return startRentDate;
    }

    public void setStartRentDate(Date startRentDate) {
        this.startRentDate = startRentDate;
    }

    public boolean isStartService() {
        return startService;
    }

    public void setStartService(boolean startService) {
        this.startService = startService;
    }

    public boolean isToBeMounted() {
        return toBeMounted;
    }

    public void setToBeMounted(boolean toBeMounted) {
        this.toBeMounted = toBeMounted;
    }

    public double getTotalNetAmount() {
        return totalNetAmount;
    }

    /**
     * Overwrites the stored total directly. Nothing in this class recomputes it, so it can
     * disagree with salesPrice times quantity if the caller does not keep them in line.
     */
    public void setTotalNetAmount(double totalNetAmount) {
        this.totalNetAmount = totalNetAmount;
    }

    public int getWearerGarmentBudgetValue() {
        return wearerGarmentBudgetValue;
    }

    public void setWearerGarmentBudgetValue(int wearerGarmentBudgetValue) {
        this.wearerGarmentBudgetValue = wearerGarmentBudgetValue;
    }

    public WorkOrder getWorkOrder() {
        return workOrder;
    }

    /**
     * Replaces the back-reference only. The previous WorkOrder, if any, is not told that the line
     * has left it.
     */
    public void setWorkOrder(WorkOrder workOrder) {
        this.workOrder = workOrder;
    }

    public int getQtyReserved() {
        return qtyReserved;
    }

    /**
     * Like every setter in this class, it takes any int, including negatives, and overwrites the
     * previous value. It does not check the value against quantityOrdered or any other quantity.
     */
    public void setQtyReserved(int qtyReserved) {
        this.qtyReserved = qtyReserved;
    }
}
