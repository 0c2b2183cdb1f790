package obvatia.bl.garment.mua;

import obvatia.bl.PersistentObject;

public class MUACustomerSettings extends PersistentObject {

    private long customerId;
    private long muaSettingsId;

    public MUACustomerSettings() {
        this(-1);
    }

    public MUACustomerSettings(long id) {
        super(id);
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public void setMuaSettingsId(long muaSettingsId) {
        this.muaSettingsId = muaSettingsId;
    }
}
