package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;

public class MiscellaneousCharge extends PersistentObject {
    private CostCenter costCenter;

    public MiscellaneousCharge() {
        this(-1);
    }

    public MiscellaneousCharge(long id) {
        super(id);
        fillDefaultValues();
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public void fillDefaultValues() {
        costCenter = null;
    }
}
