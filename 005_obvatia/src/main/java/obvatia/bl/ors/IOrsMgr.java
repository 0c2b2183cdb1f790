/*
 * A manager interface that adds no members to IGenericManager.
 */
package obvatia.bl.ors;

import obvatia.bl.IGenericManager;

public interface IOrsMgr extends IGenericManager {
}
