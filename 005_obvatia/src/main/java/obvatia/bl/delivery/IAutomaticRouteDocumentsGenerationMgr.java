/*
 * Declares no methods of its own; its whole contract comes from IGenericManager.
 */
package obvatia.bl.delivery;

import obvatia.bl.IGenericManager;

public interface IAutomaticRouteDocumentsGenerationMgr extends IGenericManager {
}
