/*
 * Holds one grid row for a route transaction. The row carries display texts and quantities that
 * whoever builds it fills in through the setters. The transaction itself is fixed at construction,
 * and its ID becomes the row's ID in the superclass. The class computes nothing: each getter
 * returns exactly what was last set, or the field's default.
 */
package obvatia.x.helper;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteTransaction;

/**
 * One row of the contract adjustments grids (billing and delivery), wrapping a route transaction;
 * rows are equal when they wrap the same transaction.
 */
public class ContractAdjustmentsTableObject extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * The field is final and has no setter, so a row stays tied to the transaction it was created
     * for. Showing another transaction needs a new row.
     */
    private final RouteTransaction rt;

    private String transactionTypeDesc;
    private String productCode;
    private String processStatusDesc;
    private String departmentDesc;
    private String consumptionPointDesc;
    /**
     * The billing and circulating-inventory fields are primitive longs, so a row whose setters
     * were never called shows 0 rather than a blank.
     */
    private long originalBillingQuantity;
    private long newBillingQuantity;
    /**
     * The change value is stored, not derived. The class never checks it against original and new
     * quantities, for example original 10 and new 12 giving 2. A caller that changes one of the
     * three must set the others to match.
     */
    private long changeInBillingQuantity;
    private long originalCircInventory;
    private long newCircInventory;
    private long changeInCircInvQuantity;
    /**
     * These seven quantities are boxed Longs, unlike the fields above. They stay null until set,
     * which lets a grid tell an unset quantity from an explicit 0.
     */
    private Long moQuantity;
    private Long tuQuantity;
    private Long weQuantity;
    private Long thQuantity;
    private Long frQuantity;
    private Long saQuantity;
    private Long suQuantity;

    /**
     * rt.getID() is read before anything else, so a null transaction fails here with a
     * NullPointerException and never produces a row.
     */
    public ContractAdjustmentsTableObject(RouteTransaction rt) {
        super(rt.getID());
        this.rt = rt;
    }

    /**
     * Returns the very transaction passed to the constructor, so any change made through it is
     * seen by every holder of that transaction.
     */
    public RouteTransaction getRt() {
        return rt;
    }

    public String getTransactionTypeDesc() {
        return transactionTypeDesc;
    }

    public void setTransactionTypeDesc(String transactionTypeDesc) {
        this.transactionTypeDesc = transactionTypeDesc;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProcessStatusDesc() {
        return processStatusDesc;
    }

    public void setProcessStatusDesc(String processStatusDesc) {
        this.processStatusDesc = processStatusDesc;
    }

    public String getDepartmentDesc() {
        return departmentDesc;
    }

    public void setDepartmentDesc(String departmentDesc) {
        this.departmentDesc = departmentDesc;
    }

    public String getConsumptionPointDesc() {
        return consumptionPointDesc;
    }

    public void setConsumptionPointDesc(String consumptionPointDesc) {
        this.consumptionPointDesc = consumptionPointDesc;
    }

    public long getOriginalBillingQuantity() {
        return originalBillingQuantity;
    }

    public void setOriginalBillingQuantity(long originalBillingQuantity) {
        this.originalBillingQuantity = originalBillingQuantity;
    }

    public long getNewBillingQuantity() {
        return newBillingQuantity;
    }

    public void setNewBillingQuantity(long newBillingQuantity) {
        this.newBillingQuantity = newBillingQuantity;
    }

    public long getChangeInBillingQuantity() {
        return changeInBillingQuantity;
    }

    public void setChangeInBillingQuantity(long changeInBillingQuantity) {
        this.changeInBillingQuantity = changeInBillingQuantity;
    }

    public long getOriginalCircInventory() {
        return originalCircInventory;
    }

    public void setOriginalCircInventory(long originalCircInventory) {
        this.originalCircInventory = originalCircInventory;
    }

    public long getNewCircInventory() {
        return newCircInventory;
    }

    public void setNewCircInventory(long newCircInventory) {
        this.newCircInventory = newCircInventory;
    }

    public long getChangeInCircInvQuantity() {
        return changeInCircInvQuantity;
    }

    public void setChangeInCircInvQuantity(long changeInCircInvQuantity) {
        this.changeInCircInvQuantity = changeInCircInvQuantity;
    }

    public Long getMoQuantity() {
        return moQuantity;
    }

    public void setMoQuantity(Long moQuantity) {
        this.moQuantity = moQuantity;
    }

    public Long getTuQuantity() {
        return tuQuantity;
    }

    public void setTuQuantity(Long tuQuantity) {
        this.tuQuantity = tuQuantity;
    }

    public Long getWeQuantity() {
        return weQuantity;
    }

    public void setWeQuantity(Long weQuantity) {
        this.weQuantity = weQuantity;
    }

    public Long getThQuantity() {
        return thQuantity;
    }

    public void setThQuantity(Long thQuantity) {
        this.thQuantity = thQuantity;
    }

    public Long getFrQuantity() {
        return frQuantity;
    }

    public void setFrQuantity(Long frQuantity) {
        this.frQuantity = frQuantity;
    }

    public Long getSaQuantity() {
        return saQuantity;
    }

    public void setSaQuantity(Long saQuantity) {
        this.saQuantity = saQuantity;
    }

    public Long getSuQuantity() {
        return suQuantity;
    }

    public void setSuQuantity(Long suQuantity) {
        this.suQuantity = suQuantity;
    }
}
