package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

public class StockTransferHeader extends PersistentObject {

    private BusinessUnit sourceBusinessUnit;
    private BusinessUnit targetBusinessUnit;

    public StockTransferHeader() {
        this(-1);
    }

    public StockTransferHeader(long id) {
        super(id);
    }

    public BusinessUnit getSourceBusinessUnit() {
        return sourceBusinessUnit;
    }

    public void setSourceBusinessUnit(BusinessUnit sourceBusinessUnit) {
        this.sourceBusinessUnit = sourceBusinessUnit;
    }

    public BusinessUnit getTargetBusinessUnit() {
        return targetBusinessUnit;
    }

    public void setTargetBusinessUnit(BusinessUnit targetBusinessUnit) {
        this.targetBusinessUnit = targetBusinessUnit;
    }
}
