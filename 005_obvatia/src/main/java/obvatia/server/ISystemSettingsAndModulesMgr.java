package obvatia.server;

import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ServerArchipelException;

import java.util.Map;

/**
 * System settings per plant and the licensed modules per plant.
 */
public interface ISystemSettingsAndModulesMgr {

    /** Per plant code, the licensed module names with their values. */
    Map<String, Map<String, String>> retrieveModuleLists() throws ServerArchipelException;

    /**
     * Typed as Object, so the caller must know the type of the setting it asks for.
     */
    Object getSettingValue(Plant plant, String settingName) throws ServerArchipelException;

    /**
     * Takes the plant's ID, where the other methods take a Plant.
     */
    boolean isSettingUsedAsDefault(long plantID, String settingName) throws ServerArchipelException;

    /** The plant's settings by name. */
    Map<String, SystemSettingMin> getSystemSettingsList(Plant plant) throws ServerArchipelException;
}
