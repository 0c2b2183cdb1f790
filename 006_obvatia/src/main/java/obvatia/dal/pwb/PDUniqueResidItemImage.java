/*
 * Counts the images stored for one residential item by reading UNIQUERESIDITEMIMAGE directly
 * through BillingSql.
 */
package obvatia.dal.pwb;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Pictures taken of residential items (UNIQUERESIDITEMIMAGE).
 */
@Repository
public class PDUniqueResidItemImage implements IPersistenceDelegateBasic {

	public int getNumberOfImages(long uniqueResidentialItemID) throws ServerArchipelException {
		// count(*) gives 0, not null, for an item without images.
		return (int) BillingSql.longValue("select count(*) from UNIQUERESIDITEMIMAGE where UNIQUERESIDENTIALITEM_ID = ?", uniqueResidentialItemID);
	}
}
