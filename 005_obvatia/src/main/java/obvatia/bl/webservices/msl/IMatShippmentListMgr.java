/*
 * Declares nothing itself; all of its methods come from IGenericManager.
 */
package obvatia.bl.webservices.msl;

import obvatia.bl.IGenericManager;

public interface IMatShippmentListMgr extends IGenericManager {
}
