package obvatia.proxy;

import obvatia.bl.ABSModules;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ServerArchipelException;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server-wide values that the web client proxies read through the application server and keep,
 * since they are the same for every user of the web application: the system users' names, the
 * company short name, the reference week and year, the customer locale and the licensed modules
 * per plant.
 */
public final class ProxyUtils {

    /**
     * One instance per class loader, so the values are shared by every session of the web
     * application.
     */
    private static final ProxyUtils INSTANCE = new ProxyUtils();

    /**
     * volatile, so a value stored by one request thread is seen by the others. Check and store are
     * not atomic, so two threads may both ask the server, and each stores its own result.
     */
    private volatile Map<Long, String> sysUsersInfo;

    private volatile String companyShortName;

    /**
     * -1 means not read yet. Any value of zero or below is read again on the next call.
     */
    private volatile int referenceWeek = -1;

    private volatile int referenceYear = -1;

    private volatile Locale customerLocale;

    private final Map<String, Map<String, String>> licenseModuleValuesPerPlant = new ConcurrentHashMap<>();

    private volatile boolean moduleListsLoaded;

    private ProxyUtils() {
    }

    public static ProxyUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The name of the system user, or null when the user is unknown or the names cannot be read.
     */
    public String getSysUserName(IAbsProxy proxy, long sysUserID) {
        // If the read fails, the map stays null and the next call tries again.
        if (sysUsersInfo == null) {
            try {
                sysUsersInfo = proxy.getAppServerCache().getAllSysUsersInfo();
            } catch (ServerArchipelException e) {
                proxy.handle(e);
            }
        }
        return (sysUsersInfo == null) ? null : sysUsersInfo.get(sysUserID);
    }

    /**
     * The code of the current database; asked again while the server gives none.
     */
    public String getCompanyShortName(IAbsProxy proxy) {
        // Once non-empty, the name is kept and never read again.
        if (companyShortName == null || companyShortName.isEmpty()) {
            companyShortName = proxy.getDatabaseSettingsCache().getCompanyShortName();
        }
        return companyShortName;
    }

    /**
     * Kept only once positive, so an unset value is asked for again on the next call.
     */
    public int getReferenceWeek(IAbsProxy proxy) throws ServerArchipelException {
        if (referenceWeek <= 0) {
            referenceWeek = proxy.getDatabaseSettingsCache().getReferenceWeek();
        }
        return referenceWeek;
    }

    public int getReferenceYear(IAbsProxy proxy) throws ServerArchipelException {
        if (referenceYear <= 0) {
            referenceYear = proxy.getDatabaseSettingsCache().getReferenceYear();
        }
        return referenceYear;
    }

    public Locale getCustomerLocale(IAbsProxy proxy) {
        // A null locale from the server is asked for again on the next call.
        if (customerLocale == null) {
            customerLocale = proxy.getDatabaseSettingsCache().getCustomerLocale();
        }
        return customerLocale;
    }

    /**
     * True when the licence gives the module to the plant (any value counts, even an empty one).
     * The module lists are read from the server on first use; an error gives false.
     */
    public boolean hasModule(IAbsProxy proxy, String plantCode, ABSModules module) {
        try {
            // The flag is written after putAll. Because it is volatile, a thread that sees it true
            // also sees the entries. An exception leaves it false, so the next call retries.
            if (!moduleListsLoaded) {
                Map<String, Map<String, String>> moduleLists = proxy.getSystemSettingsAndModulesMgr().retrieveModuleLists();
                // A null result still sets the flag, so it is not asked for again.
                if (moduleLists != null) {
                    // ConcurrentHashMap takes no null keys or values. A null in the result throws
                    // here, and the call ends up returning false.
                    licenseModuleValuesPerPlant.putAll(moduleLists);
                }
                moduleListsLoaded = true;
            }
            // A null plantCode makes get throw, which is caught and gives false.
            Map<String, String> moduleValues = licenseModuleValuesPerPlant.get(plantCode);
            // The key is the enum constant's name, so renaming an ABSModules constant changes
            // which licence entry matches.
            return moduleValues != null && moduleValues.get(module.name()) != null;
        } catch (Exception ex) {
            proxy.handle(ex, "Cannot read the module list");
            return false;
        }
    }

    /**
     * The plant's value of the system setting, read from the server; null when it cannot be read.
     */
    public Object getSettingValue(IAbsProxy proxy, Plant plant, String settingName) {
        try {
            // Not kept: every call goes to the server.
            return proxy.getSystemSettingsAndModulesMgr().getSettingValue(plant, settingName);
        } catch (ServerArchipelException e) {
            proxy.handle(e, "Error getting system setting " + settingName);
            return null;
        }
    }
}
