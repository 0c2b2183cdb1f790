/*
 * Declares nothing of its own, so implementations only need the contract inherited from
 * IGenericManager.
 */
package obvatia.bl.databasepackscaller;

import obvatia.bl.IGenericManager;

public interface IDatabasePacksCallerMgr extends IGenericManager {
}
