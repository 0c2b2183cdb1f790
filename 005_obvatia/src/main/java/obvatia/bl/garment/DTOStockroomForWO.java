package obvatia.bl.garment;

import java.io.Serializable;

public class DTOStockroomForWO implements Serializable {

    private long managedByBUId;
    private boolean registerPickingForCustomerPool;
    private boolean registerPickingForGeneralPool;
    private boolean registerPickingForSalesNote;
    private boolean registerPickingForStockDeliver;
    private boolean registerPickingForWorkorder;

    public void setManagedByBUId(long managedByBUId) {
        this.managedByBUId = managedByBUId;
    }

    public void setRegisterPickingForCustomerPool(boolean registerPickingForCustomerPool) {
        this.registerPickingForCustomerPool = registerPickingForCustomerPool;
    }

    public void setRegisterPickingForGeneralPool(boolean registerPickingForGeneralPool) {
        this.registerPickingForGeneralPool = registerPickingForGeneralPool;
    }

    public void setRegisterPickingForSalesNote(boolean registerPickingForSalesNote) {
        this.registerPickingForSalesNote = registerPickingForSalesNote;
    }

    public void setRegisterPickingForStockDeliver(boolean registerPickingForStockDeliver) {
        this.registerPickingForStockDeliver = registerPickingForStockDeliver;
    }

    public void setRegisterPickingForWorkorder(boolean registerPickingForWorkorder) {
        this.registerPickingForWorkorder = registerPickingForWorkorder;
    }
}
