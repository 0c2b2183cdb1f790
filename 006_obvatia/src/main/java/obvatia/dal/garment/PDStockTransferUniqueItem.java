package obvatia.dal.garment;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The unique items of stock transfers (STOCKTRANSFERUNIQUEITEM).
 */
@Repository
public class PDStockTransferUniqueItem implements IPersistenceDelegateBasic {

	/** The number of the push order the item with the primary ID was last transferred for, or null. */
	public String getWOFromStockTransferUniqueItem(String primaryID) throws ServerArchipelException {
		// Only transfers with a work order join in, so purchase-order transfers are not found. The
		// highest item row ID comes first, taken as the latest transfer.
		return BillingSql.stringValue("select WO.WORKORDERNUMBER from STOCKTRANSFERUNIQUEITEM STUI join STOCKTRANSFERHEADER STH on STH.STOCKTRANSFERHEADER_ID = STUI.STOCKTRANSFERHEADER_ID"
				+ " join WORKORDER WO on WO.WORKORDER_ID = STH.WORKORDER_ID where STUI.PRIMARYID = ? order by STUI.STOCKTRANSFERUNIQUEITEM_ID desc", primaryID);
	}
}
