package obvatia.dal.garment;

import obvatia.bl.garment.WearerInventory;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Quantities delivered per wearer inventory line (DELIVEREDQTYPERINVENTORY) that are invoiced per
 * delivery.
 */
@Repository
public class PDDeliveredQtyPerInventory implements IPersistenceDelegateBasic {

	/** Links the deliveries of the inventory lines up to the driving date, not invoiced yet, to the invoice. */
	public void setLinesToInvoiced(long invoiceHeaderID, List<WearerInventory> wearerInventories, Date drivingDate) throws ServerArchipelException {
		// An empty list would produce "in ()", which is not valid SQL, so nothing is built or run.
		if (wearerInventories == null || wearerInventories.isEmpty()) {
			return;
		}
		List<Long> ids = new ArrayList<>();
		for (WearerInventory wi : wearerInventories) {
			ids.add(wi.getID());
		}
		// "INVOICEHEADER_ID is null" keeps rows that are already invoiced on their first invoice.
		// Running this twice does not move them.
		BillingSql.update("update DELIVEREDQTYPERINVENTORY set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEHEADER_ID is null and DELIVERYDATE <= ?"
				+ " and WEARERINVENTORY_ID in (" + BillingSql.marks(ids) + ")", BillingSql.params(ids, invoiceHeaderID, PDRowSupport.sysUserID(), PDRowSupport.now(), drivingDate));
	}
}
