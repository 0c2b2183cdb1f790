package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import org.springframework.stereotype.Service;

/**
 * Purchase order steps with advanced purchasing: the details of a line (PURCHASEORDERLINEDETAIL,
 * the quantities per back order executed by the line), confirmation and the replenishment work
 * orders (origin 12) the order supplies.
 */
@Service
public class PurchaseOrderProcessing {

	/** Origin of replenishment (merchandise control) work orders. */
	private static final int ORIGIN_REPLENISHMENT = 12;

	/** Cancels what is not received yet of each detail of the line. */
	public void cancelAllPurchaseOrderLineDetails(PurchaseOrderLine pol) throws ServerArchipelException {
		// Overwrites any earlier cancelled quantity: ordered 10 and received 4 give cancelled 6.
		BillingSql.update("update PURCHASEORDERLINEDETAIL set QUANTITYCANCELLED = QUANTITYORDERED - QUANTITYRECEIVED, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where PURCHASEORDERLINE_ID = ?", PDRowSupport.sysUserID(), PDRowSupport.now(), pol.getID());
	}

	/**
	 * Takes back the confirmation of the order: it is ordered again (status 20) without confirm
	 * date, its lines lose their confirmed quantity and date, and the confirmations are removed.
	 */
	public void unconfirmPurchaseOrder(PurchaseOrderHeader po) throws ServerArchipelException {
		// Line confirmations are removed first, found through the order's lines, then the header
		// confirmation.
		BillingSql.update("delete from POLINECONFIRMATION where PURCHASEORDERLINE_ID in (select PURCHASEORDERLINE_ID from PURCHASEORDERLINE where PURCHASEORDERHEADER_ID = ?)",
				po.getID());
		BillingSql.update("delete from POHEADERCONFIRMATION where PURCHASEORDERHEADER_ID = ?", po.getID());
		// The maximum date stands for no date, and the confirmed quantity goes back to 0.
		BillingSql.update("update PURCHASEORDERLINE set QUANTITYCONFIRMED = 0, CONFIRMEDDATE = ?, CONFIRMATIONUSER_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where PURCHASEORDERHEADER_ID = ?", ABSDateUtils.getABSMaxDate(), PDRowSupport.sysUserID(), PDRowSupport.now(), po.getID());
		// The status is looked up by type PO and code 20.
		BillingSql.update("update PURCHASEORDERHEADER set STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'PO' and CODE = '20'), CONFIRMDATE = ?,"
				+ " CONFIRMEDUSER_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURCHASEORDERHEADER_ID = ?", ABSDateUtils.getABSMaxDate(), PDRowSupport.sysUserID(),
				PDRowSupport.now(), po.getID());
	}

	/**
	 * Puts the quantity the order was generated with (ordered less cancelled of the line details)
	 * in reception on the replenishment work order lines whose back orders the order executes.
	 */
	public void putGeneratedDiffPurchaseOrderQuantityOnReplenishment(long purchaseOrderHeaderID) throws ServerArchipelException {
		// Each matching line gets the sum over this order's details reached through its back
		// orders: details ordered 10, cancelled 2 and ordered 5, cancelled 0 give 13. The exists
		// clause limits the update to replenishment lines linked to this order, so other lines
		// keep their quantity. The header ID is bound twice, once for each subquery.
		BillingSql.update("update WORKORDERLINE WOL set QUANTITYINRECEPTION = (select coalesce(sum(POLD.QUANTITYORDERED - POLD.QUANTITYCANCELLED), 0)"
				+ " from PURCHASEORDERLINEDETAIL POLD join PURCHASEORDERLINE POL on POL.PURCHASEORDERLINE_ID = POLD.PURCHASEORDERLINE_ID"
				+ " join BACKORDERPURCHASEORDERWOL BOPO on BOPO.PURCHASEORDERLINEDETAIL_ID = POLD.PURCHASEORDERLINEDETAIL_ID"
				+ " join BACKORDEREXECUTIONWOL BOE on BOE.BACKORDEREXECUTIONWOL_ID = BOPO.BACKORDEREXECUTIONWOL_ID join BACKORDERWOL BO on BO.BACKORDERWOL_ID = BOE.BACKORDERWOL_ID"
				+ " where BO.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID and POL.PURCHASEORDERHEADER_ID = ?), SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where WOL.WORKORDER_ID in (select WORKORDER_ID from WORKORDER where ORIGIN = ?) and exists (select 1 from BACKORDERWOL BO"
				+ " join BACKORDEREXECUTIONWOL BOE on BOE.BACKORDERWOL_ID = BO.BACKORDERWOL_ID join BACKORDERPURCHASEORDERWOL BOPO on BOPO.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID"
				+ " join PURCHASEORDERLINEDETAIL POLD on POLD.PURCHASEORDERLINEDETAIL_ID = BOPO.PURCHASEORDERLINEDETAIL_ID join PURCHASEORDERLINE POL"
				+ " on POL.PURCHASEORDERLINE_ID = POLD.PURCHASEORDERLINE_ID where BO.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID and POL.PURCHASEORDERHEADER_ID = ?)",
				purchaseOrderHeaderID, PDRowSupport.sysUserID(), PDRowSupport.now(), ORIGIN_REPLENISHMENT, purchaseOrderHeaderID);
	}
}
