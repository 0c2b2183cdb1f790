/*
 * Declares no methods of its own beyond what IGenericManager provides.
 */
package obvatia.bl.webportal;

import obvatia.bl.IGenericManager;

public interface IWebPortalMgr extends IGenericManager {
}
