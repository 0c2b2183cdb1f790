package obvatia.dal.scan;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Merchandise buy out charges of unique items (table UNIQUEITEMMBYO). A line to invoice
 * travels as a DTONumber2: ID the buy out row, number the unique item, number2 the invoice
 * line it was charged on once processed.
 */
@Repository
public class PDUniqueItemMBYO implements IPersistenceDelegateBasic {

	/** The customer's buy out rows not invoiced yet whose charge date has come. */
	public ArrayList<DTONumber2> getLinesToInvoice(long customerID, Date invoiceDate) throws ServerArchipelException {
		// The customer is reached through the item's wearer inventory, employment and wearer, so a
		// row whose item has no wearer inventory is never listed. number2 is 0 until the line is
		// charged.
		return BillingSql.list("select M.UNIQUEITEMMBYO_ID, M.UNIQUEITEM_LINK_ID from UNIQUEITEMMBYO M, UNIQUEITEMNONPOOL UINP, WEARERINVENTORY WI, WEAREREMPLOYMENT WE, WEARER W"
				+ " where UINP.UNIQUEITEM_ID = M.UNIQUEITEM_LINK_ID and WI.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID"
				+ " and W.WEARER_ID = WE.WEARER_ID and W.CUSTOMER_ID = ? and M.INVOICELINE_ID is null and M.CHARGEAFTERDATE <= ? order by M.UNIQUEITEMMBYO_ID",
				rs -> new DTONumber2(rs.getLong(1), rs.getLong(2), 0), customerID, invoiceDate);
	}

	/** Stores the invoice line (number2) the processed rows were charged on. */
	public void updateMBYOInvoiceLine(ArrayList processed) throws ServerArchipelException {
		if (processed == null) {
			return;
		}
		for (Object o : processed) {
			DTONumber2 line = (DTONumber2) o;
			// Each element must be a DTONumber2. SYSTEMUSER_ID is not updated.
			BillingSql.update("update UNIQUEITEMMBYO set INVOICELINE_ID = ?, TIMESTAMP = ? where UNIQUEITEMMBYO_ID = ?",
					line.getNumber2(), new Timestamp(System.currentTimeMillis()), line.getID());
		}
	}

	/** Sets the reason code on the buy out row made for the ragged item. */
	public void updateReasonCode(long raggedItemID, long reasonCodeID) throws ServerArchipelException {
		// Every buy out row of the ragged item gets the code.
		BillingSql.update("update UNIQUEITEMMBYO set REASONCODE_ID = ?, TIMESTAMP = ? where RAGGEDITEM_ID = ?", reasonCodeID, new Timestamp(System.currentTimeMillis()), raggedItemID);
	}

	/** Whether the buy out of the item was charged already (its buy out row is on an invoice line). */
	public boolean isBuyoutInvoiced(long uniqueItemID) throws ServerArchipelException {
		// One invoiced row is enough.
		return BillingSql.exists("select 1 from UNIQUEITEMMBYO where UNIQUEITEM_LINK_ID = ? and INVOICELINE_ID is not null", uniqueItemID);
	}
}
