package obvatia.dal.billing;

import java.sql.Date;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.exceptions.ServerArchipelException;

/**
 * Statements: invoice headers of document type 2, numbered in the statement series of their business unit when they are created.
 */
@Repository
public class PDStatementHeader extends PDGenericInvoiceHeader {

	public PDStatementHeader() {
		// The statement number series prefix and document type 2, handed to the generic invoice
		// header handling.
		super("SEQ_STATEMENT_", 2);
	}

	/** Saves the statement and gives it the next statement number of its business unit when it has none. */
	@Override
	public long create(InvoiceHeader statement) throws ServerArchipelException {
		long id = super.create(statement);
		// The number is given after the row is saved. It is given only when the statement has none
		// yet (0 or less) and has a business unit; a preset number is kept.
		if (statement.getInvoiceNumber() <= 0 && statement.getInvoiceBusinessUnit() != null) {
			getInvoiceNumber(statement, statement.getInvoiceBusinessUnit());
		}
		return id;
	}

	/** @return the route number of the customer's first active route stop, 0 without one */
	public int getRouteNumberForCustomer(long customerID) throws ServerArchipelException {
		// Ordered by DATEACTIVE, so the earliest active route stop wins. A stop whose inactive
		// date lies in the future still counts as active.
		return (int) BillingSql.longValue("select R.ROUTENUMBER from ROUTESTOP RS join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID where RS.CUSTOMER_ID = ? "
				+ "and (RS.DATEINACTIVE is null or RS.DATEINACTIVE > sysdate) order by RS.DATEACTIVE", customerID);
	}

	/**
	 * @return the number of the statement already made on the cut-off date for the bill-to customer (and delivery customer, 0 for
	 *         any), 0 when there is none
	 */
	public long getDelToCustomerExistingStatement(long billToCustomerID, long delToCustomerID, Date cutOffDate) throws ServerArchipelException {
		// A delivery customer of 0 matches any, so its ID is bound twice, once per marker.
		// Cancelled statements are left out.
		return BillingSql.longValue("select INVOICENUMBER from INVOICEHEADER where DOCUMENTTYPE = 2 and BILLTOCUSTOMER_LINK_ID = ? "
				+ "and (? = 0 or DELTOCUSTOMER_LINK_ID = ?) and INVOICEDATE = ? and STATUS_ID <> " + STATUS_ID_OF_CODE, billToCustomerID, delToCustomerID,
				delToCustomerID, cutOffDate, STATUS_CANCELLED);
	}

	/** Adds the tax of the statement's tax lines to its amounts. */
	public void updateAmountForTaxLineStatement(long statementID, double taxAmount) throws ServerArchipelException {
		// nvl makes a NULL amount count as 0. Both amounts rise by the same tax; for example, 100
		// plus 7.5 tax gives 107.5 in each.
		BillingSql.update("update INVOICEHEADER set PAYTHISAMOUNT = nvl(PAYTHISAMOUNT, 0) + ?, PREBILLAMOUNT = nvl(PREBILLAMOUNT, 0) + ? "
				+ "where INVOICEHEADER_ID = ?", taxAmount, taxAmount, statementID);
	}
}
