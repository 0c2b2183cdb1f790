package obvatia.proxy;

import obvatia.bl.applicationaccess.IConfigurationMgr;

/**
 * Client side helper over the configuration manager of one dialog.
 */
public class ConfigurationMgrHelper {

    /**
     * Set once at construction and never replaced.
     */
    private final IConfigurationMgr configurationMgr;

    public ConfigurationMgrHelper(IConfigurationMgr configurationMgr) {
        this.configurationMgr = configurationMgr;
    }
}
