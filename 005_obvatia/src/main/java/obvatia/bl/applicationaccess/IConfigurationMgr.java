/*
 * Adds no members of its own to those it inherits from IGenericManager.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IGenericManager;

public interface IConfigurationMgr extends IGenericManager {
}
