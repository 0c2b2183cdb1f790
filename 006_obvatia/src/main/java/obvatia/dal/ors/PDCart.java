package obvatia.dal.ors;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The carts that take OR packs through sterilization (CART).
 */
@Repository
public class PDCart implements IPersistenceDelegateBasic {

	/**
	 * Records the status the scan gave the cart and the sterilization run it is in (none when the
	 * run ID is not positive).
	 */
	public void updateCartStatusForScan(long cartID, long sterilizationRunID, String statusType) throws ServerArchipelException {
		// A run ID of 0 or less is stored as null, which detaches the cart from any sterilization
		// run.
		BillingSql.update("update CART set CARTSTATUS = ?, STERILIZATIONRUN_ID = ?, TIMESTAMP = ? where CART_ID = ?",
				statusType, sterilizationRunID > 0 ? sterilizationRunID : null, PDRowSupport.now(), cartID);
	}
}
