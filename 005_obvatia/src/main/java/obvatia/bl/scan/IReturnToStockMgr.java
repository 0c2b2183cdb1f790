package obvatia.bl.scan;

import obvatia.bl.IGenericManager;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.exceptions.ServerArchipelException;

/**
 * Return-to-stock decisions for unique items.
 */
public interface IReturnToStockMgr extends IGenericManager {

	/**
	 * Fills the values the server determines for returning the DTO's unique item to stock.
	 */
	DTOUniqueItemReturnToStock fillDeterminedValues(DTOUniqueItemReturnToStock dto) throws ServerArchipelException;
}
