/*
 * Session bean that holds the user's preferences as a map keyed by preference name. The map is
 * loaded from the application server through the proxy and written back whole after each change.
 * The save methods create or update entries with putPreference and then send the entire map in a
 * SystemUserSettingsDTO, so whatever the map holds at that moment is what gets stored. The sidebar
 * overlay flag is kept only in the session.
 */
package obvatia.x.view;

import obvatia.bl.applicationaccess.Menu;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.dto.applicationaccess.webX.SystemUserSettingsDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.x.util.Utils;
import obvatia.x.util.WebClientLogger;

import jakarta.enterprise.context.SessionScoped;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The logged-in user's preferences (current workspot, workstation and business unit), kept on
 * the application server, and the layout state of the pages.
 */
@Named
@SessionScoped
public class GuestPreferences implements Serializable {

    private static final long serialVersionUID = 1L;

    private final WebClientLogger logger = new WebClientLogger(GuestPreferences.class);

    /**
     * Keys are preference names such as "CURRENT_BU". The values are mutable objects whose value
     * is overwritten in place.
     */
    private Map<String, SystemUserPreference> settingsMap = new HashMap<>();

    private boolean sidebarVisibleInOverlayMode;

    public Map<String, SystemUserPreference> getSettingsMap() {
        return settingsMap;
    }

    /**
     * Reads the user's preferences from the application server.
     */
    public void loadSettingsForUser() {
        try {
            Map<String, SystemUserPreference> loaded = Utils.getProxy().getApplicationAccessMgr()
                    .getSystemUserPreferences(Utils.getProxy().getSysUserProfile().getID());
            // A null result becomes an empty map. Later puts go into this copy, not into the map
            // the manager returned.
            settingsMap = loaded != null ? new HashMap<>(loaded) : new HashMap<>();
        } catch (ServerArchipelException e) {
            // On failure the previous map is left as it was, and no exception reaches the caller.
            logger.error("Cannot load the user preferences", e);
        }
    }

    /**
     * Stores the workspot of the session ("current_workspot") as the user's CURRENT_WORKSPOT.
     */
    public void saveCurrentWorkspot() {
        Menu workspot = (Menu) Utils.getHttpSessionAttr("current_workspot");
        if (workspot != null) {
            // The menu id is stored as a decimal string, so 42 is stored as "42". With no workspot
            // in the session, nothing is saved.
            putPreference("CURRENT_WORKSPOT", String.valueOf(workspot.getID()));
            save();
        }
    }

    public void saveWorkstationAndBusinessUnit(long workstationID, long businessUnitID) {
        // Both entries are updated before a single save, so the server is called only once.
        putPreference("CURRENT_WORKSTATION", String.valueOf(workstationID));
        putPreference("CURRENT_BU", String.valueOf(businessUnitID));
        save();
    }

    /**
     * An existing preference object is reused and only its value changes. A missing one is created
     * with the given name and added to the map.
     */
    private void putPreference(String name, String value) {
        SystemUserPreference preference = settingsMap.get(name);
        if (preference == null) {
            preference = new SystemUserPreference();
            preference.setName(name);
            settingsMap.put(name, preference);
        }
        preference.setValue(value);
    }

    private void save() {
        try {
            SystemUserSettingsDTO settings = new SystemUserSettingsDTO();
            settings.setSystemUserPreferences(settingsMap);
            Utils.getProxy().getApplicationAccessMgr().saveSettingsPreferencesForUser(settings);
        } catch (ServerArchipelException e) {
            // The in-memory map keeps the new values even when storing them fails.
            logger.error("Cannot save the user preferences", e);
        }
    }

    public boolean isSidebarVisibleInOverlayMode() {
        return sidebarVisibleInOverlayMode;
    }

    public void setSidebarVisibleInOverlayMode(boolean sidebarVisibleInOverlayMode) {
        this.sidebarVisibleInOverlayMode = sidebarVisibleInOverlayMode;
    }
}
