/*
 * Holds two sides of one replacement-or-renewal case as a mutable bean. The current side has
 * product, size, finishing method, maximum inventory, wearer, employment and function. The "dest"
 * side has product, size, season, emblem template, price, dates, limits and special grade. It also
 * carries quantities, week and wash counts, option flags and two lists of item IDs. Plain setters
 * and getters store and return every value with no validation, so callers must keep the fields
 * consistent with each other. Two members go further: a fixed three-slot array of destination
 * modifications, filled at construction, and addUniqueID, which creates the unique-ID list on
 * first use.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.Season;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * Only the constructors, the modification-slot accessors and addUniqueID do more than store or
 * return a field.
 */
public class ReplacementRenewal extends PersistentObject {

    /**
     * Null until setAllPrices is called. The getter returns the stored list reference itself, so
     * changes made through it show up in this object.
     */
    private List<WearerInvPrice> allPrices;
    /**
     * These two are plain long IDs rather than object references. They start at 0, and nothing
     * here tells that default apart from a set value of 0.
     */
    private long alternativePhaseInDestEmblemTemplateID;
    private long alternativePhaseInDestSizeID;
    private Department department;
    private int destChangesPerWeek;
    private int destDispenseCredit;
    private EmblemTemplate destEmblemTemplate;
    private Date destEndDate;
    private FinishingMethod destFinishingMethod;
    private int destMaxInventory;
    /**
     * Stored apart from allPrices. Nothing in this class checks that destPrice is one of that
     * list's entries or keeps the two in step.
     */
    private WearerInvPrice destPrice;
    private Product destProduct;
    private Season destSeason;
    private SizeDefinition destSize;
    private QualityGrade destSpecialGrade;
    private Date destStartDate;
    /**
     * Declared as a short, so an employment number outside -32768 to 32767 cannot be stored
     * without a cast that changes its value.
     */
    private short employmentNr;
    private boolean endContractInPast;
    private FinishingMethod finishingMethod;
    private WearerFunction function;
    private WearerFunctionSubtype functionSubtype;
    private Date issuedBefore;
    private int maxInventory;
    /**
     * Has only a setter and getter, so it stays null until a whole list is set. uniqueIDs, by
     * contrast, can also grow one ID at a time through addUniqueID.
     */
    private List<Long> nonUniqueIDs;
    private int nrChanges;
    private int nrWashes;
    private int nrWeeks;
    /**
     * All boolean flags here default to false, so a new instance has every option switched off
     * until a setter is called.
     */
    private boolean nullPrice;
    private boolean orderOnlyNoReplace;
    private int orderedQty;
    private Product product;
    private boolean replaceOnlyQty;
    /**
     * An int option code. It is stored and returned as given, with no range check.
     */
    private int replaceOption;
    private SizeDefinition size;
    private Date startDate;
    private List<Long> uniqueIDs;
    private Wearer wearer;
    private WearerEmployment wearerEmployment;
    /**
     * A raw inventory ID kept beside the wearer and employment references. It defaults to 0 and is
     * not checked against either of them.
     */
    private long wearerInventoryId;

    /**
     * Delegates with -1 as the id. The three modification slots are still filled with new
     * Modification objects by the field initializer.
     */
    public ReplacementRenewal() {
        this(-1);
    }

    public ReplacementRenewal(long id) {
        super(id);
    }

    public List<WearerInvPrice> getAllPrices() {
        return allPrices;
    }

    public void setAllPrices(List<WearerInvPrice> allPrices) {
        this.allPrices = allPrices;
    }

    public long getAlternativePhaseInDestEmblemTemplateID() {
        return alternativePhaseInDestEmblemTemplateID;
    }

    public void setAlternativePhaseInDestEmblemTemplateID(long alternativePhaseInDestEmblemTemplateID) {
        this.alternativePhaseInDestEmblemTemplateID = alternativePhaseInDestEmblemTemplateID;
    }

    public long getAlternativePhaseInDestSizeID() {
        return alternativePhaseInDestSizeID;
    }

    public void setAlternativePhaseInDestSizeID(long alternativePhaseInDestSizeID) {
        this.alternativePhaseInDestSizeID = alternativePhaseInDestSizeID;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public int getDestChangesPerWeek() {
        return destChangesPerWeek;
    }

    public void setDestChangesPerWeek(int destChangesPerWeek) {
        this.destChangesPerWeek = destChangesPerWeek;
    }

    public int getDestDispenseCredit() {
        return destDispenseCredit;
    }

    public void setDestDispenseCredit(int destDispenseCredit) {
        this.destDispenseCredit = destDispenseCredit;
    }

    public EmblemTemplate getDestEmblemTemplate() {
        return destEmblemTemplate;
    }

    public void setDestEmblemTemplate(EmblemTemplate destEmblemTemplate) {
        this.destEmblemTemplate = destEmblemTemplate;
    }

    public Date getDestEndDate() {
        return destEndDate;
    }

    public void setDestEndDate(Date destEndDate) {
        this.destEndDate = destEndDate;
    }

    public FinishingMethod getDestFinishingMethod() {
        return destFinishingMethod;
    }

    public void setDestFinishingMethod(FinishingMethod destFinishingMethod) {
        this.destFinishingMethod = destFinishingMethod;
    }

    public int getDestMaxInventory() {
        return destMaxInventory;
    }

    public void setDestMaxInventory(int destMaxInventory) {
        this.destMaxInventory = destMaxInventory;
    }

    public WearerInvPrice getDestPrice() {
        return destPrice;
    }

    public void setDestPrice(WearerInvPrice destPrice) {
        this.destPrice = destPrice;
    }

    public Product getDestProduct() {
        return destProduct;
    }

    public void setDestProduct(Product destProduct) {
        this.destProduct = destProduct;
    }

    public Season getDestSeason() {
        return destSeason;
    }

    public void setDestSeason(Season destSeason) {
        this.destSeason = destSeason;
    }

    public SizeDefinition getDestSize() {
        return destSize;
    }

    public void setDestSize(SizeDefinition destSize) {
        this.destSize = destSize;
    }

    public QualityGrade getDestSpecialGrade() {
        return destSpecialGrade;
    }

    public void setDestSpecialGrade(QualityGrade destSpecialGrade) {
        this.destSpecialGrade = destSpecialGrade;
    }

    public Date getDestStartDate() {
        return destStartDate;
    }

    public void setDestStartDate(Date destStartDate) {
        this.destStartDate = destStartDate;
    }

    public short getEmploymentNr() {
        return employmentNr;
    }

    public void setEmploymentNr(short employmentNr) {
        this.employmentNr = employmentNr;
    }

    public boolean isEndContractInPast() {
        return endContractInPast;
    }

    public void setEndContractInPast(boolean endContractInPast) {
        this.endContractInPast = endContractInPast;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public WearerFunction getFunction() {
        return function;
    }

    public void setFunction(WearerFunction function) {
        this.function = function;
    }

    public WearerFunctionSubtype getFunctionSubtype() {
        return functionSubtype;
    }

    public void setFunctionSubtype(WearerFunctionSubtype functionSubtype) {
        this.functionSubtype = functionSubtype;
    }

    public Date getIssuedBefore() {
        return issuedBefore;
    }

    public void setIssuedBefore(Date issuedBefore) {
        this.issuedBefore = issuedBefore;
    }

    public int getMaxInventory() {
        return maxInventory;
    }

    public void setMaxInventory(int maxInventory) {
        this.maxInventory = maxInventory;
    }

    public List<Long> getNonUniqueIDs() {
        return nonUniqueIDs;
    }

    public void setNonUniqueIDs(List<Long> nonUniqueIDs) {
        this.nonUniqueIDs = nonUniqueIDs;
    }

    public int getNrChanges() {
        return nrChanges;
    }

    public void setNrChanges(int nrChanges) {
        this.nrChanges = nrChanges;
    }

    public int getNrWashes() {
        return nrWashes;
    }

    public void setNrWashes(int nrWashes) {
        this.nrWashes = nrWashes;
    }

    public int getNrWeeks() {
        return nrWeeks;
    }

    public void setNrWeeks(int nrWeeks) {
        this.nrWeeks = nrWeeks;
    }

    public boolean isNullPrice() {
        return nullPrice;
    }

    public void setNullPrice(boolean nullPrice) {
        this.nullPrice = nullPrice;
    }

    public boolean isOrderOnlyNoReplace() {
        return orderOnlyNoReplace;
    }

    public void setOrderOnlyNoReplace(boolean orderOnlyNoReplace) {
        this.orderOnlyNoReplace = orderOnlyNoReplace;
    }

    public int getOrderedQty() {
        return orderedQty;
    }

    public void setOrderedQty(int orderedQty) {
        this.orderedQty = orderedQty;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public boolean isReplaceOnlyQty() {
        return replaceOnlyQty;
    }

    public void setReplaceOnlyQty(boolean replaceOnlyQty) {
        this.replaceOnlyQty = replaceOnlyQty;
    }

    public int getReplaceOption() {
        return replaceOption;
    }

    public void setReplaceOption(int replaceOption) {
        this.replaceOption = replaceOption;
    }

    public SizeDefinition getSize() {
        return size;
    }

    public void setSize(SizeDefinition size) {
        this.size = size;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public List<Long> getUniqueIDs() {
        return uniqueIDs;
    }

    public void setUniqueIDs(List<Long> uniqueIDs) {
        this.uniqueIDs = uniqueIDs;
    }

    public Wearer getWearer() {
        return wearer;
    }

    public void setWearer(Wearer wearer) {
        this.wearer = wearer;
    }

    public WearerEmployment getWearerEmployment() {
        return wearerEmployment;
    }

    public void setWearerEmployment(WearerEmployment wearerEmployment) {
        this.wearerEmployment = wearerEmployment;
    }

    public long getWearerInventoryId() {
        return wearerInventoryId;
    }

    public void setWearerInventoryId(long wearerInventoryId) {
        this.wearerInventoryId = wearerInventoryId;
    }

    /**
     * The modifications wanted on the destination item, three positions; each one is a
     * Modification or a WearerInventoryModification, of which only the ID is used (-1, as
     * unset, keeps the current modification of that position; -2 leaves it out).
     */
    private PersistentObject[] destModifications = { new Modification(), new Modification(), new Modification() };

    /**
     * Indexes the array directly, so index must be 0, 1 or 2; any other value throws
     * ArrayIndexOutOfBoundsException. A slot never replaced returns the Modification created with
     * this object, not null.
     */
    public PersistentObject getDestModification(int index) {
        return destModifications[index];
    }

    /**
     * Replaces the object in the slot. A null argument is stored as null and handed back by
     * getDestModification. The same index rule applies, and the array always keeps three slots.
     */
    public void setDestModification(int index, PersistentObject modification) {
        destModifications[index] = modification;
    }

    /**
     * Creates an ArrayList the first time uniqueIDs is null, then appends. Duplicates are kept, so
     * adding ID 42 twice leaves two entries. A list given through setUniqueIDs is appended to in
     * place, so if that list is unmodifiable the add throws UnsupportedOperationException.
     */
    public void addUniqueID(long uniqueItemID) {
        if (uniqueIDs == null) {
            uniqueIDs = new ArrayList<>();
        }
        uniqueIDs.add(uniqueItemID);
    }
}
