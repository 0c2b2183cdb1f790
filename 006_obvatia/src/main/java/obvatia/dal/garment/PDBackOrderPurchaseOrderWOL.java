/*
 * Tells whether a work order line's back order has reached a purchase order, by joining the
 * purchase order links through the executions to the back orders.
 */
package obvatia.dal.garment;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** Back orders of work order lines executed by purchase order lines (BACKORDERPURCHASEORDERWOL). */
@Repository
public class PDBackOrderPurchaseOrderWOL implements IPersistenceDelegateBasic {

	/**
	 * True as soon as one purchase order link exists on any execution of any back order of the
	 * line.
	 */
	public boolean existsBackOrderPurchaseOrderWOLForWorkOrderLine(long workOrderLineID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from BACKORDERPURCHASEORDERWOL BOPO join BACKORDEREXECUTIONWOL BOE on BOE.BACKORDEREXECUTIONWOL_ID = BOPO.BACKORDEREXECUTIONWOL_ID"
				+ " join BACKORDERWOL BO on BO.BACKORDERWOL_ID = BOE.BACKORDERWOL_ID where BO.WORKORDERLINE_ID = ?", workOrderLineID);
	}
}
