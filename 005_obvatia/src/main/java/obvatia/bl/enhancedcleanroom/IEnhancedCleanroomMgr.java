/*
 * Declares no members of its own beyond those it inherits from IGenericManager.
 */
package obvatia.bl.enhancedcleanroom;

import obvatia.bl.IGenericManager;

public interface IEnhancedCleanroomMgr extends IGenericManager {
}
