/*
 * Contract the monitor uses to check whether a login name belongs to an admin, get that user's
 * language and list plants for display. User lookups go by login name rather than by ID.
 */
package obvatia.bl.uhf;

import obvatia.bl.IGenericManager;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

/**
 * Log-in and plant data for the UHF monitor web app.
 */
public interface IUhfMonitorMgr extends IGenericManager {

	boolean isSysUserAdmin(String loginName) throws ServerArchipelException;

	Language getSystemUserLanguage(String loginName) throws ServerArchipelException;

	List<Plant> findAllPlantsForUhfMonitorDisplay() throws ServerArchipelException;
}
