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
 * Merchandise buy out charges of non unique items (table NONUNIQUEITEMMBYO). A line to invoice
 * travels as a DTONumber2: ID the buy out row, number the non unique item, number2 the invoice
 * line it was charged on once processed.
 */
@Repository
public class PDNonUniqueItemMBYO implements IPersistenceDelegateBasic {

	/** The customer's buy out rows not invoiced yet whose charge date has come. */
	public ArrayList<DTONumber2> getLinesToInvoice(long customerID, Date invoiceDate) throws ServerArchipelException {
		return BillingSql.list("select M.NONUNIQUEITEMMBYO_ID, M.NONUNIQUEITEM_ID from NONUNIQUEITEMMBYO M, NONUNIQUEITEM NUI, WEARERINVENTORY WI, WEAREREMPLOYMENT WE, WEARER W"
				+ " where NUI.NONUNIQUEITEM_ID = M.NONUNIQUEITEM_ID and WI.WEARERINVENTORY_ID = NUI.WEARERINVENTORY_ID and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID"
				+ " and W.WEARER_ID = WE.WEARER_ID and W.CUSTOMER_ID = ? and M.INVOICELINE_ID is null and M.CHARGEAFTERDATE <= ? order by M.NONUNIQUEITEMMBYO_ID",
				rs -> new DTONumber2(rs.getLong(1), rs.getLong(2), 0), customerID, invoiceDate);
	}

	/** Stores the invoice line (number2) the processed rows were charged on. */
	public void updateMBYOInvoiceLine(ArrayList processed) throws ServerArchipelException {
		if (processed == null) {
			return;
		}
		for (Object o : processed) {
			// Every element must be a DTONumber2. Its number2 is written as the invoice line
			// without a check, and SYSTEMUSER_ID is not updated.
			DTONumber2 line = (DTONumber2) o;
			BillingSql.update("update NONUNIQUEITEMMBYO set INVOICELINE_ID = ?, TIMESTAMP = ? where NONUNIQUEITEMMBYO_ID = ?",
					line.getNumber2(), new Timestamp(System.currentTimeMillis()), line.getID());
		}
	}
}
