/*
 * Declares no methods of its own beyond those of IGenericManager.
 */
package obvatia.bl.webservices.pal;

import obvatia.bl.IGenericManager;

public interface IPalletManagementMgr extends IGenericManager {
}
