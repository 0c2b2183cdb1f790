package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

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

    public StockRoom() {
        this(-1);
    }

    public StockRoom(long id) {
        super(id);
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isFixedStockroom() {
        return fixedStockroom;
    }

    public void setName(String name) {
        this.name = name;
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

    public boolean isVolumeCheck() {
        return volumeCheck;
    }
}
