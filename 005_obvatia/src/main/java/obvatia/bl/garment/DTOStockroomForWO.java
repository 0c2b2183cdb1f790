/*
 * Describes a stockroom as work-order handling sees it: the id inherited from PersistentObject,
 * the managing business unit id, and five booleans. Each boolean says whether picking is
 * registered for one flow: customer pool, general pool, sales note, stock delivery or work order.
 * The flags are independent fields, so any combination of the five can be set at once, and no
 * method reads one flag to decide another.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class DTOStockroomForWO extends PersistentObject {

    private long managedByBUId;
    /**
     * Each flag starts false, so a stockroom built without calling these setters reports false for
     * all five flows.
     */
    private boolean registerPickingForCustomerPool;
    private boolean registerPickingForGeneralPool;
    private boolean registerPickingForSalesNote;
    private boolean registerPickingForStockDeliver;
    private boolean registerPickingForWorkorder;

    /**
     * Forwards -1 to the id constructor, so both constructors end in super(id), while
     * managedByBUId stays 0 until set.
     */
    public DTOStockroomForWO() {
        this(-1);
    }

    public DTOStockroomForWO(long id) {
        super(id);
    }

    public long getManagedByBUId() {
        return managedByBUId;
    }

    public void setManagedByBUId(long managedByBUId) {
        this.managedByBUId = managedByBUId;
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
}
