/*
 * Manager type that declares no members beyond those of IGenericManager.
 */
package obvatia.bl.mobile;

import obvatia.bl.IGenericManager;

public interface IMobileApplicationAccessMgr extends IGenericManager {
}
