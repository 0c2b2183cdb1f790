/*
 * Adds no methods; it only extends IGenericManager.
 */
package obvatia.bl.webservices.mua;

import obvatia.bl.IGenericManager;

public interface IMyUniformAssistantMgr extends IGenericManager {
}
