/*
 * Holds one row of circulation counts as a mutable bean. The row is linked to a customer,
 * department, distribution point, wearer employment, product, size, finishing method, emblem
 * template and StatusQuoHeader, plus an int yearWeek. Apart from yearWeek, each int count has a
 * variation partner: twenty pairs, covering total and cost-of-goods circulation, free-issued and
 * free-season inventory, maximum inventories, assigned, rent-stop, rented, replacement,
 * substitute, beyond-lifetime and changes-per-week counts. Every field is stored and returned
 * unchanged, so no count is derived from, or checked against, its partner or any other count. A
 * new instance reads zero for every count, false for the flag and null for every reference.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;

public class SQItemInCirculation extends PersistentObject {

    /**
     * All counts are ints that default to 0, so a count whose setter was never called reads as
     * zero, not as unknown.
     */
    private int beyondLifeTimeCirc;
    private int changesPerWeek;
    /**
     * The only boolean, and the only value with no variation partner besides yearWeek. It defaults
     * to false.
     */
    private boolean chargeAfterDepreciation;
    private int cogCircInv;
    private DistributionPoint distributionPoint;
    private EmblemTemplate emblemTemplate;
    private FinishingMethod finishingMethod;
    private int freeIssuedCircInv;
    private int freeSeasonCircInv;
    private int maxFreeInv;
    private int maxInv;
    private Product product;
    private int qtyAssigned;
    private int qtyCustomerRentStop;
    private int qtyRentEmblem;
    private int qtyRentStop;
    /**
     * Named with the Qty prefix, but its partner is variationRentedDepositStock without it. The
     * other, per-piece and per-piece-pool rented counts follow the same pattern, so search for
     * both spellings when renaming or mapping one of them.
     */
    private int qtyRentedDepositStock;
    private int qtyRentedMinRent;
    private int qtyRentedOther;
    private int qtyRentedPerPiece;
    private int qtyRentedPerPiecePool;
    private int qtyRentedReturnRent;
    private int qtyReplacement;
    private int qtySubstitute;
    private SizeDefinition sizeDefinition;
    private StatusQuoHeader statusQuoHeader;
    /**
     * Set on its own like every other count. Nothing here makes it equal to a sum of the assigned,
     * rented or other quantities.
     */
    private int totalCircInv;
    /**
     * The variation fields are ints with no sign check, so each can hold a negative value as
     * readily as a positive one.
     */
    private int variationBeyondLifeTimeCirc;
    private int variationChangesPerWeek;
    private int variationCogCircInv;
    private int variationFreeIssuedCircInv;
    private int variationFreeSeasonCircInv;
    private int variationMaxFreeInv;
    private int variationMaxInv;
    private int variationQtyAssigned;
    private int variationQtyCustomerRentStop;
    private int variationQtyRentEmblem;
    private int variationQtyRentStop;
    private int variationQtyRentedMinRent;
    private int variationQtyRentedReturnRent;
    private int variationQtyReplacement;
    private int variationQtySubstitute;
    /**
     * The four rented variations from here down drop the Qty prefix that their partners carry:
     * qtyRentedDepositStock, qtyRentedOther, qtyRentedPerPiece and qtyRentedPerPiecePool.
     */
    private int variationRentedDepositStock;
    private int variationRentedOther;
    private int variationRentedPerPiece;
    private int variationRentedPerPiecePool;
    private int variationTotalCircInv;
    /**
     * A single int. How year and week are packed into it is up to whoever calls setYearWeek;
     * nothing here splits, checks or orders it.
     */
    private int yearWeek;
    /**
     * Declared after yearWeek, apart from the other references, but they behave the same way: null
     * until their setters are called.
     */
    private Customer customer;
    private Department department;
    private WearerEmployment wearerEmployment;

    /**
     * Delegates with -1 as the id, leaving every count at 0 and every reference null.
     */
    public SQItemInCirculation() {
        this(-1);
    }

    /**
     * Passes the id straight to the superclass constructor. Nothing in this class reads or checks
     * it.
     */
    public SQItemInCirculation(long id) {
        super(id);
    }

    public int getBeyondLifeTimeCirc() {
        return beyondLifeTimeCirc;
    }

    public void setBeyondLifeTimeCirc(int beyondLifeTimeCirc) {
        this.beyondLifeTimeCirc = beyondLifeTimeCirc;
    }

    public int getChangesPerWeek() {
        return changesPerWeek;
    }

    public void setChangesPerWeek(int changesPerWeek) {
        this.changesPerWeek = changesPerWeek;
    }

    public boolean isChargeAfterDepreciation() {
        return chargeAfterDepreciation;
    }

    public void setChargeAfterDepreciation(boolean chargeAfterDepreciation) {
        this.chargeAfterDepreciation = chargeAfterDepreciation;
    }

    public int getCogCircInv() {
        return cogCircInv;
    }

    public void setCogCircInv(int cogCircInv) {
        this.cogCircInv = cogCircInv;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public EmblemTemplate getEmblemTemplate() {
        return emblemTemplate;
    }

    public void setEmblemTemplate(EmblemTemplate emblemTemplate) {
        this.emblemTemplate = emblemTemplate;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public int getFreeIssuedCircInv() {
        return freeIssuedCircInv;
    }

    public void setFreeIssuedCircInv(int freeIssuedCircInv) {
        this.freeIssuedCircInv = freeIssuedCircInv;
    }

    public int getFreeSeasonCircInv() {
        return freeSeasonCircInv;
    }

    public void setFreeSeasonCircInv(int freeSeasonCircInv) {
        this.freeSeasonCircInv = freeSeasonCircInv;
    }

    public int getMaxFreeInv() {
        return maxFreeInv;
    }

    public void setMaxFreeInv(int maxFreeInv) {
        this.maxFreeInv = maxFreeInv;
    }

    public int getMaxInv() {
        return maxInv;
    }

    public void setMaxInv(int maxInv) {
        this.maxInv = maxInv;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getQtyAssigned() {
        return qtyAssigned;
    }

    public void setQtyAssigned(int qtyAssigned) {
        this.qtyAssigned = qtyAssigned;
    }

    public int getQtyCustomerRentStop() {
        return qtyCustomerRentStop;
    }

    public void setQtyCustomerRentStop(int qtyCustomerRentStop) {
        this.qtyCustomerRentStop = qtyCustomerRentStop;
    }

    public int getQtyRentEmblem() {
        return qtyRentEmblem;
    }

    public void setQtyRentEmblem(int qtyRentEmblem) {
        this.qtyRentEmblem = qtyRentEmblem;
    }

    public int getQtyRentStop() {
        return qtyRentStop;
    }

    public void setQtyRentStop(int qtyRentStop) {
        this.qtyRentStop = qtyRentStop;
    }

    public int getQtyRentedDepositStock() {
        return qtyRentedDepositStock;
    }

    public void setQtyRentedDepositStock(int qtyRentedDepositStock) {
        this.qtyRentedDepositStock = qtyRentedDepositStock;
    }

    public int getQtyRentedMinRent() {
        return qtyRentedMinRent;
    }

    public void setQtyRentedMinRent(int qtyRentedMinRent) {
        this.qtyRentedMinRent = qtyRentedMinRent;
    }

    public int getQtyRentedOther() {
        return qtyRentedOther;
    }

    public void setQtyRentedOther(int qtyRentedOther) {
        this.qtyRentedOther = qtyRentedOther;
    }

    public int getQtyRentedPerPiece() {
        return qtyRentedPerPiece;
    }

    public void setQtyRentedPerPiece(int qtyRentedPerPiece) {
        this.qtyRentedPerPiece = qtyRentedPerPiece;
    }

    public int getQtyRentedPerPiecePool() {
        return qtyRentedPerPiecePool;
    }

    public void setQtyRentedPerPiecePool(int qtyRentedPerPiecePool) {
        this.qtyRentedPerPiecePool = qtyRentedPerPiecePool;
    }

    public int getQtyRentedReturnRent() {
        return qtyRentedReturnRent;
    }

    public void setQtyRentedReturnRent(int qtyRentedReturnRent) {
        this.qtyRentedReturnRent = qtyRentedReturnRent;
    }

    public int getQtyReplacement() {
        return qtyReplacement;
    }

    public void setQtyReplacement(int qtyReplacement) {
        this.qtyReplacement = qtyReplacement;
    }

    public int getQtySubstitute() {
        return qtySubstitute;
    }

    public void setQtySubstitute(int qtySubstitute) {
        this.qtySubstitute = qtySubstitute;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public StatusQuoHeader getStatusQuoHeader() {
        return statusQuoHeader;
    }

    public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
        this.statusQuoHeader = statusQuoHeader;
    }

    /**
     * Returns the stored value as set, not a total computed from the other quantity fields.
     */
    public int getTotalCircInv() {
        return totalCircInv;
    }

    public void setTotalCircInv(int totalCircInv) {
        this.totalCircInv = totalCircInv;
    }

    /**
     * Returns only what setVariationBeyondLifeTimeCirc stored. It is not computed from
     * beyondLifeTimeCirc, and the other variation getters below work the same way.
     */
    public int getVariationBeyondLifeTimeCirc() {
        return variationBeyondLifeTimeCirc;
    }

    public void setVariationBeyondLifeTimeCirc(int variationBeyondLifeTimeCirc) {
        this.variationBeyondLifeTimeCirc = variationBeyondLifeTimeCirc;
    }

    public int getVariationChangesPerWeek() {
        return variationChangesPerWeek;
    }

    public void setVariationChangesPerWeek(int variationChangesPerWeek) {
        this.variationChangesPerWeek = variationChangesPerWeek;
    }

    public int getVariationCogCircInv() {
        return variationCogCircInv;
    }

    public void setVariationCogCircInv(int variationCogCircInv) {
        this.variationCogCircInv = variationCogCircInv;
    }

    public int getVariationFreeIssuedCircInv() {
        return variationFreeIssuedCircInv;
    }

    public void setVariationFreeIssuedCircInv(int variationFreeIssuedCircInv) {
        this.variationFreeIssuedCircInv = variationFreeIssuedCircInv;
    }

    public int getVariationFreeSeasonCircInv() {
        return variationFreeSeasonCircInv;
    }

    public void setVariationFreeSeasonCircInv(int variationFreeSeasonCircInv) {
        this.variationFreeSeasonCircInv = variationFreeSeasonCircInv;
    }

    public int getVariationMaxFreeInv() {
        return variationMaxFreeInv;
    }

    public void setVariationMaxFreeInv(int variationMaxFreeInv) {
        this.variationMaxFreeInv = variationMaxFreeInv;
    }

    public int getVariationMaxInv() {
        return variationMaxInv;
    }

    public void setVariationMaxInv(int variationMaxInv) {
        this.variationMaxInv = variationMaxInv;
    }

    public int getVariationQtyAssigned() {
        return variationQtyAssigned;
    }

    public void setVariationQtyAssigned(int variationQtyAssigned) {
        this.variationQtyAssigned = variationQtyAssigned;
    }

    public int getVariationQtyCustomerRentStop() {
        return variationQtyCustomerRentStop;
    }

    public void setVariationQtyCustomerRentStop(int variationQtyCustomerRentStop) {
        this.variationQtyCustomerRentStop = variationQtyCustomerRentStop;
    }

    public int getVariationQtyRentEmblem() {
        return variationQtyRentEmblem;
    }

    public void setVariationQtyRentEmblem(int variationQtyRentEmblem) {
        this.variationQtyRentEmblem = variationQtyRentEmblem;
    }

    public int getVariationQtyRentStop() {
        return variationQtyRentStop;
    }

    public void setVariationQtyRentStop(int variationQtyRentStop) {
        this.variationQtyRentStop = variationQtyRentStop;
    }

    public int getVariationQtyRentedMinRent() {
        return variationQtyRentedMinRent;
    }

    public void setVariationQtyRentedMinRent(int variationQtyRentedMinRent) {
        this.variationQtyRentedMinRent = variationQtyRentedMinRent;
    }

    public int getVariationQtyRentedReturnRent() {
        return variationQtyRentedReturnRent;
    }

    public void setVariationQtyRentedReturnRent(int variationQtyRentedReturnRent) {
        this.variationQtyRentedReturnRent = variationQtyRentedReturnRent;
    }

    public int getVariationQtyReplacement() {
        return variationQtyReplacement;
    }

    public void setVariationQtyReplacement(int variationQtyReplacement) {
        this.variationQtyReplacement = variationQtyReplacement;
    }

    public int getVariationQtySubstitute() {
        return variationQtySubstitute;
    }

    public void setVariationQtySubstitute(int variationQtySubstitute) {
        this.variationQtySubstitute = variationQtySubstitute;
    }

    /**
     * The getter name follows the field, so it is getVariationRentedDepositStock and not
     * getVariationQtyRentedDepositStock. The other, per-piece and per-piece-pool variation getters
     * follow the same pattern.
     */
    public int getVariationRentedDepositStock() {
        return variationRentedDepositStock;
    }

    public void setVariationRentedDepositStock(int variationRentedDepositStock) {
        this.variationRentedDepositStock = variationRentedDepositStock;
    }

    public int getVariationRentedOther() {
        return variationRentedOther;
    }

    public void setVariationRentedOther(int variationRentedOther) {
        this.variationRentedOther = variationRentedOther;
    }

    public int getVariationRentedPerPiece() {
        return variationRentedPerPiece;
    }

    public void setVariationRentedPerPiece(int variationRentedPerPiece) {
        this.variationRentedPerPiece = variationRentedPerPiece;
    }

    public int getVariationRentedPerPiecePool() {
        return variationRentedPerPiecePool;
    }

    public void setVariationRentedPerPiecePool(int variationRentedPerPiecePool) {
        this.variationRentedPerPiecePool = variationRentedPerPiecePool;
    }

    public int getVariationTotalCircInv() {
        return variationTotalCircInv;
    }

    public void setVariationTotalCircInv(int variationTotalCircInv) {
        this.variationTotalCircInv = variationTotalCircInv;
    }

    public int getYearWeek() {
        return yearWeek;
    }

    /**
     * Stores the value unchanged; an out-of-range week or year is accepted as it is.
     */
    public void setYearWeek(int yearWeek) {
        this.yearWeek = yearWeek;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public WearerEmployment getWearerEmployment() {
        return wearerEmployment;
    }

    /**
     * Stores the reference as given and does not compare it with customer or department. Keeping
     * those three links consistent with each other is up to the caller.
     */
    public void setWearerEmployment(WearerEmployment wearerEmployment) {
        this.wearerEmployment = wearerEmployment;
    }
}
