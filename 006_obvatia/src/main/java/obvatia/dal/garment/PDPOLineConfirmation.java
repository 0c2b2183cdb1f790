package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

import org.springframework.stereotype.Repository;

/** Confirmations of quantities of purchase order lines by the supplier (POLINECONFIRMATION), with advanced purchasing. */
@Repository
public class PDPOLineConfirmation implements IPersistenceDelegateBasic {

	/** Records the line's confirmed quantity and date, confirmed by the current user now. */
	public void createConfirmationForPOL(PurchaseOrderLine pol) throws ServerArchipelException {
		// This table takes its ID from its own sequence, read from DUAL before the insert, not
		// from getTableNextID.
		long id = BillingSql.longValue("select SEQ_POLINECONFIRMATION.nextval from DUAL");
		// The current user is written as both the confirming user and the system user, and the
		// current time as both timestamps.
		BillingSql.update("insert into POLINECONFIRMATION (POLINECONFIRMATION_ID, PURCHASEORDERLINE_ID, QUANTITYCONFIRMED, CONFIRMEDDATE, CONFIRMATIONUSER_ID,"
				+ " CONFIRMATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)", id, pol.getID(), pol.getQuantityConfirmed(), pol.getConfirmedDate(),
				PDRowSupport.sysUserID(), PDRowSupport.now(), PDRowSupport.sysUserID(), PDRowSupport.now());
	}

	/** The latest date confirmed for a line of the order, or null when none is confirmed. */
	public Date getPurchaseOrderLineConfirmationMaxDateForPO(long purchaseOrderHeaderID) throws ServerArchipelException {
		// max over no matching rows still returns one row holding null, so rs.getDate(1) gives
		// null when no line is confirmed.
		return BillingSql.first("select max(PLC.CONFIRMEDDATE) from POLINECONFIRMATION PLC join PURCHASEORDERLINE POL on POL.PURCHASEORDERLINE_ID = PLC.PURCHASEORDERLINE_ID"
				+ " where POL.PURCHASEORDERHEADER_ID = ?", rs -> rs.getDate(1), purchaseOrderHeaderID);
	}
}
