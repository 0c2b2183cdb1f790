/*
 * Adds nothing to IGenericManager; it declares no methods.
 */
package obvatia.bl.webservices.rere;

import obvatia.bl.IGenericManager;

public interface IRepairRegistrationMgr extends IGenericManager {
}
