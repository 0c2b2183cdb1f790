/*
 * Stores one setting value for one customer. Both the customer and the MUASettings record are
 * named by their numeric ids rather than by object references.
 */
package obvatia.bl.garment.mua;

import obvatia.bl.PersistentObject;

public class MUACustomerSettings extends PersistentObject {

    /**
     * Both ids are 0 until set and are not checked against existing records here. The value is
     * held as a String, and this class does no parsing of it.
     */
    private long customerId;
    private long muaSettingsId;
    private String settingValue;

    public MUACustomerSettings() {
        this(-1);
    }

    public MUACustomerSettings(long id) {
        super(id);
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public long getMuaSettingsId() {
        return muaSettingsId;
    }

    public void setMuaSettingsId(long muaSettingsId) {
        this.muaSettingsId = muaSettingsId;
    }

    public String getSettingValue() {
        return settingValue;
    }

    public void setSettingValue(String settingValue) {
        this.settingValue = settingValue;
    }
}
