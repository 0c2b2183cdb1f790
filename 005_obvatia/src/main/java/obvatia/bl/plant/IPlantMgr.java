/*
 * Adds to IGenericManager one call that returns plant codes as a list of strings and may throw
 * ServerArchipelException.
 */
package obvatia.bl.plant;

import java.util.ArrayList;

import obvatia.bl.IGenericManager;
import obvatia.exceptions.ServerArchipelException;

public interface IPlantMgr extends IGenericManager {

	ArrayList<String> getPlantCodesList() throws ServerArchipelException;
}
