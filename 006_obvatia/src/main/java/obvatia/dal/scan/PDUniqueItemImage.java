/*
 * Counts the stored pictures of one unique item.
 */
package obvatia.dal.scan;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The pictures taken of a unique item (table UNIQUEITEMIMAGE).
 */
@Repository
public class PDUniqueItemImage implements IPersistenceDelegateBasic {

	/**
	 * count(*) yields 0 for an item with no images, and the long result is narrowed to int.
	 */
	public int getNumberOfImages(long uniqueItemID) throws ServerArchipelException {
		return (int) BillingSql.longValue("select count(*) from UNIQUEITEMIMAGE where UNIQUEITEM_ID = ?", uniqueItemID);
	}
}
