/*
 * Declares no methods; it only extends IGenericManager.
 */
package obvatia.bl.webservices.wof;

import obvatia.bl.IGenericManager;

public interface IWorkOrderFulfillmentMgr extends IGenericManager {
}
