package obvatia.server;

import obvatia.bl.ABSModules;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSServerConfigurationManager;
import obvatia.util.ABSFolders;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * The system settings of the plants, as loaded into the server cache (setSystemSettingsHT), and
 * the modules the licence grants the plants. Without a plant, the plant of the current session
 * is meant. A setting that a plant does not have reads as empty: null, 0 or false.
 */
@Service
public class SystemSettingsAndModulesMgr implements ISystemSettingsAndModulesMgr, IABSServerConfigurationManager {

	private static final String DEBUG_SETTINGS_FILE = "DebugSystemSettings.properties";

	/**
	 * Keyed by plant ID. setSystemSettingsHT replaces the whole map at once, and nothing here
	 * changes it in place.
	 */
	private volatile Map<Long, Map<String, SystemSettingMin>> systemSettingsHT = new ConcurrentHashMap<>();
	/** Values that replace the plants' own for debugging, by "plant code.setting name". */
	private volatile Properties debugSettings = new Properties();

	private ServerMgr serverMgr;

	/**
	 * Replaces the cached settings (null empties the cache).
	 */
	public void setSystemSettingsHT(Map<Plant, Map<String, SystemSettingMin>> systemSettings) {
		// Filled before it is published, so readers never see a half-built map. If two plants have
		// the same ID, the later one wins. A null settings map for a plant throws, because
		// ConcurrentHashMap takes no null values.
		Map<Long, Map<String, SystemSettingMin>> byPlantID = new ConcurrentHashMap<>();
		if (systemSettings != null) {
			systemSettings.forEach((plant, settings) -> byPlantID.put(plant.getID(), settings));
		}
		systemSettingsHT = byPlantID;
	}

	private static Plant currentPlant() {
		Session session = ServerSessionMgr.getCurrentSession();
		// With no session or no current business unit, the plant is null, so every lookup that
		// relies on it finds nothing.
		if (session == null || session.getCurrentBusinessUnit() == null) {
			return null;
		}
		return session.getCurrentBusinessUnit().getPlant();
	}

	@Override
	public Map<String, SystemSettingMin> getSystemSettingsList(Plant plant) {
		Map<String, SystemSettingMin> settings = plant == null ? null : systemSettingsHT.get(plant.getID());
		// A known plant gets the cached map itself, not a copy. An unknown or null plant gets a
		// new empty map, and anything added to that map is not kept.
		return settings == null ? new HashMap<>() : settings;
	}

	/**
	 * Reads the settings that replace the plants' own, from DebugSystemSettings.properties in the
	 * configuration folder (lines "plant code.setting name=value"); none without that file.
	 */
	public void buildDebugSystemSettingsList() {
		Properties read = new Properties();
		File file = new File(ABSFolders.getInstance().getConfigFolder() + DEBUG_SETTINGS_FILE);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				read.load(in);
			} catch (IOException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "Reading " + file);
			}
		}
		// Replaced whole, so a reload without the file clears all debug values.
		debugSettings = read;
	}

	public boolean isImportedSSForDebug() {
		return !debugSettings.isEmpty();
	}

	@Override
	public Object getSettingValue(Plant plant, String settingName) throws ServerArchipelException {
		// A debug value beats the cached one and is always text. For example, plant code P1 with
		// setting TAXDEFINITION looks up the key "P1.TAXDEFINITION". With no plant, there is no
		// debug lookup.
		String debugValue = plant == null ? null : debugSettings.getProperty(plant.getCode() + "." + settingName);
		if (debugValue != null) {
			return debugValue;
		}
		SystemSettingMin setting = getSystemSettingsList(plant).get(settingName);
		return setting == null ? null : setting.getValue();
	}

	public Object getSettingValue(String settingName) throws ServerArchipelException {
		return getSettingValue(currentPlant(), settingName);
	}

	/**
	 * The cached setting of the current session's plant, or null.
	 */
	public SystemSettingMin getSystemSetting(String settingName) {
		return getSystemSettingsList(currentPlant()).get(settingName);
	}

	public int getIntSettingValue(Plant plant, String settingName) throws ServerArchipelException {
		Object value = getSettingValue(plant, settingName);
		if (value instanceof Number) {
			// Fractions are cut off, not rounded: 2.7 gives 2.
			return ((Number) value).intValue();
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		try {
			// Text is trimmed, so " 12 " gives 12. A missing setting gives 0, and other text
			// throws.
			return value == null ? 0 : Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			throw new ServerArchipelException("The system setting " + settingName + " is no number: " + value, "");
		}
	}

	public int getIntSettingValue(String settingName) throws ServerArchipelException {
		return getIntSettingValue(currentPlant(), settingName);
	}

	/**
	 * True for true, a number other than 0, or the text true, Y or 1.
	 */
	public boolean getBooleanSettingValue(Plant plant, String settingName) throws ServerArchipelException {
		Object value = getSettingValue(plant, settingName);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		if (value == null) {
			return false;
		}
		String text = value.toString().trim();
		// The text "true" and "Y" match in any case, but "1" only exactly. So the text "2" gives
		// false, while the number 2 gives true.
		return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("Y") || text.equals("1");
	}

	public boolean getBooleanSettingValue(String settingName) throws ServerArchipelException {
		return getBooleanSettingValue(currentPlant(), settingName);
	}

	public String getStringSettingValue(Plant plant, String settingName) throws ServerArchipelException {
		Object value = getSettingValue(plant, settingName);
		return value == null ? null : value.toString();
	}

	public String getStringSettingValue(String settingName) throws ServerArchipelException {
		return getStringSettingValue(currentPlant(), settingName);
	}

	public Float getFloatSettingValue(Plant plant, String settingName) throws ServerArchipelException {
		Object value = getSettingValue(plant, settingName);
		if (value instanceof Number) {
			return ((Number) value).floatValue();
		}
		try {
			// A missing setting gives 0. Text is trimmed before parsing, and anything that is not
			// a number throws.
			return value == null ? Float.valueOf(0) : Float.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			throw new ServerArchipelException("The system setting " + settingName + " is no number: " + value, "");
		}
	}

	public Float getFloatSettingValue(String settingName) throws ServerArchipelException {
		return getFloatSettingValue(currentPlant(), settingName);
	}

	/**
	 * Whether the plant takes the setting's default value rather than a value of its own.
	 */
	public boolean isSettingUsedAsDefault(Plant plant, String settingName) throws ServerArchipelException {
		SystemSettingMin setting = getSystemSettingsList(plant).get(settingName);
		// A setting the plant does not have counts as using the default.
		return setting == null || setting.isUsedAsDefault();
	}

	@Override
	public boolean isSettingUsedAsDefault(long plantID, String settingName) throws ServerArchipelException {
		// The lookup uses only the ID of this Plant, which is built from the ID alone.
		return isSettingUsedAsDefault(new Plant(plantID), settingName);
	}

	public boolean isTaxDefinitionUS(Session session) throws ServerArchipelException {
		// The session must have a current business unit. The comparison is case-sensitive, so only
		// exactly "US" matches.
		return "US".equals(getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "TAXDEFINITION"));
	}

	public boolean isSettlementActive(Session session) throws ServerArchipelException {
		return getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "SETTLEMENTACTIVE");
	}

	/*
	 * Modules.
	 */

	@Override
	public Map<String, Map<String, String>> retrieveModuleLists() {
		return serverMgr.cacheModuleLists();
	}

	/**
	 * The value of the module in the plant's licence; empty when the plant has no licence for it
	 * or the module no value, as the clients' proxy answers.
	 */
	public String getModuleValueForPlant(String plantCode, ABSModules module) {
		Map<String, String> modules = retrieveModuleLists().get(plantCode);
		String value = modules == null ? null : modules.get(module.name());
		// Empty text rather than null, whether the plant or the module is missing.
		return value == null ? "" : value;
	}

	public boolean hasModuleForPlant(String plantCode, ABSModules module) {
		Map<String, String> modules = retrieveModuleLists().get(plantCode);
		// Only the presence of the key counts. A module with a null or empty value still makes
		// this true, while getModuleValueForPlant gives "" for it.
		return modules != null && modules.containsKey(module.name());
	}

	private static String currentPlantCode() {
		Plant plant = currentPlant();
		return plant == null ? null : plant.getCode();
	}

	public String getModuleValue(ABSModules module) {
		return getModuleValueForPlant(currentPlantCode(), module);
	}

	public boolean hasModule(ABSModules module) {
		return hasModuleForPlant(currentPlantCode(), module);
	}

	public boolean hasOneOfModules(ABSModules... modules) {
		// Stops at the first module the plant has. With no modules passed, the answer is false.
		for (ABSModules module : modules) {
			if (hasModule(module)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the plant calculates internally (its own business unit processes for it).
	 */
	public boolean checkForInternalProcessingBU(String plantCode) {
		return hasModuleForPlant(plantCode, ABSModules.INTERNALCALC);
	}
}
