/*
 * Holds the settings of one stockroom as plain mutable state: its code and name, boolean switches
 * that say for which kinds of orders picking is registered, the business unit that manages it, and
 * a map of supply-chain rules keyed by an Integer. No method computes or checks anything; each
 * getter returns the field as last set, and each setter overwrites it without validation. Objects
 * are built through a constructor chain that ends in the PersistentObject constructor, so the id
 * is fixed there and the other fields are filled afterwards by setters or by the three-argument
 * constructor.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

import java.util.HashMap;

public class StockRoom extends PersistentObject {

    private String code;
    private boolean fixedStockroom;
    private String name;
    private boolean registerPickingForCustomerPool;
    private boolean registerPickingForGeneralPool;
    private boolean registerPickingForSalesNote;
    private boolean registerPickingForStockDeliver;
    private boolean registerPickingForWorkorder;
    private boolean volumeCheck;
    private BusinessUnit managedByBU;
    private boolean registerPickingFromStock;
    /**
     * Stored as a bare int with no range check; the class attaches no meaning to particular
     * values, so callers must agree on the encoding.
     */
    private int stockroomDefinedAtLevel;
    private boolean stockroomIsNotOfPLPC;
    private boolean useWorkorderPicking;
    /**
     * Null until setSupplyChainPerGradeCategory is called, so a caller that reads entries before
     * then must handle null.
     */
    private HashMap<Integer,DTOSupplyChainRules> supplyChainPerGradeCategory;

    /**
     * Delegates with -1 as the id, so a default-built stockroom goes through the same path as one
     * built with an explicit id.
     */
    public StockRoom() {
        this(-1);
    }

    public StockRoom(long id) {
        super(id);
    }

    /**
     * Runs the id constructor first, so the id reaches PersistentObject before code and name are
     * assigned; every boolean flag stays false and managedByBU stays null.
     */
    public StockRoom(long id, String code, String name) {
        this(id);
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isFixedStockroom() {
        return fixedStockroom;
    }

    public void setFixedStockroom(boolean fixedStockroom) {
        this.fixedStockroom = fixedStockroom;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRegisterPickingForCustomerPool() {
        return registerPickingForCustomerPool;
    }

    public void setRegisterPickingForCustomerPool(boolean registerPickingForCustomerPool) {
        this.registerPickingForCustomerPool = registerPickingForCustomerPool;
    }

    public boolean isRegisterPickingForGeneralPool() {
        return registerPickingForGeneralPool;
    }

    public void setRegisterPickingForGeneralPool(boolean registerPickingForGeneralPool) {
        this.registerPickingForGeneralPool = registerPickingForGeneralPool;
    }

    public boolean isRegisterPickingForSalesNote() {
        return registerPickingForSalesNote;
    }

    public void setRegisterPickingForSalesNote(boolean registerPickingForSalesNote) {
        this.registerPickingForSalesNote = registerPickingForSalesNote;
    }

    public boolean isRegisterPickingForStockDeliver() {
        return registerPickingForStockDeliver;
    }

    public void setRegisterPickingForStockDeliver(boolean registerPickingForStockDeliver) {
        this.registerPickingForStockDeliver = registerPickingForStockDeliver;
    }

    public boolean isRegisterPickingForWorkorder() {
        return registerPickingForWorkorder;
    }

    public void setRegisterPickingForWorkorder(boolean registerPickingForWorkorder) {
        this.registerPickingForWorkorder = registerPickingForWorkorder;
    }

    public boolean isVolumeCheck() {
        return volumeCheck;
    }

    public void setVolumeCheck(boolean volumeCheck) {
        this.volumeCheck = volumeCheck;
    }

    public BusinessUnit getManagedByBU() {
        return managedByBU;
    }

    public void setManagedByBU(BusinessUnit managedByBU) {
        this.managedByBU = managedByBU;
    }

    public boolean isRegisterPickingFromStock() {
        return registerPickingFromStock;
    }

    public void setRegisterPickingFromStock(boolean registerPickingFromStock) {
        this.registerPickingFromStock = registerPickingFromStock;
    }

    public int getStockroomDefinedAtLevel() {
        return stockroomDefinedAtLevel;
    }

    public void setStockroomDefinedAtLevel(int stockroomDefinedAtLevel) {
        this.stockroomDefinedAtLevel = stockroomDefinedAtLevel;
    }

    public boolean isStockroomIsNotOfPLPC() {
        return stockroomIsNotOfPLPC;
    }

    public void setStockroomIsNotOfPLPC(boolean stockroomIsNotOfPLPC) {
        this.stockroomIsNotOfPLPC = stockroomIsNotOfPLPC;
    }

    public boolean isUseWorkorderPicking() {
        return useWorkorderPicking;
    }

    public void setUseWorkorderPicking(boolean useWorkorderPicking) {
        this.useWorkorderPicking = useWorkorderPicking;
    }

    /**
     * Returns the stored map itself, not a copy, so puts or removes done by the caller change this
     * stockroom's rules directly.
     */
    public HashMap<Integer,DTOSupplyChainRules> getSupplyChainPerGradeCategory() {
        return supplyChainPerGradeCategory;
    }

    /**
     * Keeps the passed reference, so later changes to that map by the caller show up here; passing
     * null clears the rules.
     */
    public void setSupplyChainPerGradeCategory(HashMap<Integer,DTOSupplyChainRules> supplyChainPerGradeCategory) {
        this.supplyChainPerGradeCategory = supplyChainPerGradeCategory;
    }
}
