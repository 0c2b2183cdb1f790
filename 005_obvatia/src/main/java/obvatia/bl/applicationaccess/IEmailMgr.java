/*
 * Declares nothing beyond what it inherits from IGenericManager, so implementers meet only that
 * contract.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IGenericManager;

public interface IEmailMgr extends IGenericManager {

}
