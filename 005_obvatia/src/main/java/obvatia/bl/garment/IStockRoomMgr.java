/*
 * Extends IGenericManager without adding any methods of its own.
 */
package obvatia.bl.garment;

import obvatia.bl.IGenericManager;

public interface IStockRoomMgr extends IGenericManager {
}
