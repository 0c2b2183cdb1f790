/*
 * Tells whether a mat sort position still holds any mats, by checking MATSORTPOSITIONCONTENTS
 * through BillingSql.
 */
package obvatia.dal.delivery;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The mats kept at a mat sort position (table MATSORTPOSITIONCONTENTS).
 */
@Repository
public class PDMatSortPositionContents implements IPersistenceDelegateBasic {

	/**
	 * The result is true as soon as one contents row names the position, however many there are.
	 */
	public boolean existsContentForMatSortPosition(long matSortPositionID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from MATSORTPOSITIONCONTENTS where MATSORTPOSITION_ID = ?", matSortPositionID);
	}
}
