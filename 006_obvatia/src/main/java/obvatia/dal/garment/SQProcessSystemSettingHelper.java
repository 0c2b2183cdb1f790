/*
 * Both public reads fetch the settings manager bean from Main on each call and pass it the plant
 * picked by the private plant method with the setting name. They share that one choice, so an int
 * and a boolean read for the same process and session look at the same plant.
 */
package obvatia.dal.garment;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

/** The system settings a status quo run reads: those of the plant of the process, else of the session's business unit. */
public final class SQProcessSystemSettingHelper {

	/**
	 * Private, so the class is only used through its static methods.
	 */
	private SQProcessSystemSettingHelper() {
	}

	public static int getIntValue(PlantProcess plantProcess, Session session, String settingName) throws ServerArchipelException {
		return Main.getBean(SystemSettingsAndModulesMgr.class).getIntSettingValue(plant(plantProcess, session), settingName);
	}

	public static boolean getBooleanValue(PlantProcess plantProcess, Session session, String settingName) throws ServerArchipelException {
		return Main.getBean(SystemSettingsAndModulesMgr.class).getBooleanSettingValue(plant(plantProcess, session), settingName);
	}

	private static Plant plant(PlantProcess plantProcess, Session session) {
		// A null process, or a process without a plant, falls back to the session's current
		// business unit, which must then be non-null.
		return plantProcess != null && plantProcess.getPlant() != null ? plantProcess.getPlant() : session.getCurrentBusinessUnit().getPlant();
	}
}
