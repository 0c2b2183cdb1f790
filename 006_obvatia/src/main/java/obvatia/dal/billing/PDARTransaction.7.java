package obvatia.dal.billing;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.CashApplication;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RemitBatch;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.stereotype.Repository;

/**
 * Data access for AR transactions: each query builds its SQL, binds parameters in the same order
 * the optional clauses were appended, and maps result columns by a running index, so the select
 * list order and the reading order must stay in step.
 */
@Repository
public class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IOpenAmountARTransaction {

	@Override
	/**
	 * Get all debit ARTransactions which are applied to the credit
	 * ARTransaction paymentID, optionally restricted to a business unit
	 * (businessUnitID -1 means no restriction).
	 */
	public List<CashApplication> getDebitsForCredit(long paymentID, long custID, String remitID, Date date, long businessUnitID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CashApplication> al = null;
		try {
			
			// Only debit transactions linked through cash applications still applied count; the
			// type description is selected in the session's current language, so the result
			// depends on who calls.
			String sqlStatement = ""
					+ "select A.ARTRANSACTION_ID,\n"
					+ "       A.INVOICENUMBER,\n"
					+ "       A.TOTALAPPLIEDAMOUNT,\n"
					+ "       A.AMOUNT,\n"
					+ "       A.BUSINESSUNIT_ID,\n"
					+ "       A.BILLTOCUSTOMER_LINK_ID,\n"
					+ "       A.DELTOCUSTOMER_LINK_ID,\n"
					+ "       C.CUSTOMERNUMBER,\n"
					+ "       C.NAME,\n"
					+ "       A.ARTRANSACTIONDATE,\n"
					+ "       A.DEBITCREDIT,\n"
					+ "       A.CURRENCY_ID,\n"
					+ "       A.ROUTE_ID,\n"
					+ "       A.PAYMENTTYPE,\n"
					+ "       A.REMITIDENTIFICATION,\n"
					+ "       A.REMARK,\n"
					+ "       A.TIMESTAMP,\n"
					+ "       A.SYSTEMUSER_ID,\n"
					+ "       A.REMITBATCH_ID,\n"
					+ "       A.INVOICEHEADER_ID,\n"
					+ "       IH.PARENTINVOICEHEADER_ID,\n"
					+ "       A.ARTRANSACTIONTYPE_ID,\n"
					+ "       A1.TYPENUMBER,\n"
					+ getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", String.valueOf(getSession().getCurrentLanguage().getID()))
					+ " DESCR,"
					+ "        A.ISOPEN_YN,\n"
					+ "       CA.CASHAPPLICATION_ID,\n"
					+ "       CA.APPLYDATE,\n"
					+ "       CA.AMOUNT,\n"
					+ "       CA.UNAPPLIED_YN,\n"
					+ "       CA.APPLYTIMESTAMP,\n"
					+ "       CA.APPLYSYSTEMUSER_ID,\n"
					+ "       CA.UNAPPLYDATE,\n"
					+ "       CA.UNAPPLYSYSTEMUSER_ID,\n"
					+ "       CA.UNAPPLYTIMESTAMP,\n"
					+ "       CA.ORIGIN\n"
					+ "    from ARTRANSACTION A\n"
					+ "  left outer join CUSTOMER_LINK C\n"
					+ "    on C.CUSTOMER_LINK_ID = A.DELTOCUSTOMER_LINK_ID\n"
					+ "  left outer join INVOICEHEADER IH\n"
					+ "    on IH.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n"
					+ "  join ARTRANSACTIONTYPE A1\n"
					+ "    on A.ARTRANSACTIONTYPE_ID = A1.ARTRANSACTIONTYPE_ID\n"
					+ "  join CASHAPPLICATION CA\n"
					+ "    on A.ARTRANSACTION_ID = CA.DEBITARTRANSACTION_ID\n"
					+ " where A.DEBITCREDIT = 'D'\n"
					+ "   and CA.UNAPPLIED_YN = 'N'\n"
					+ "   and CA.CREDITARTRANSACTION_ID = ? "
					+ ((businessUnitID != -1) ? " and A.BUSINESSUNIT_ID = ? " : "")
					+ " order by A.INVOICENUMBER, A1.TYPENUMBER ";
			
			
			// Parameters are bound in clause order: the payment ID first, then the business unit
			// only when the filter was appended to the SQL.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, paymentID);
			if (businessUnitID != -1) {
				stmt.setLong(idx++, businessUnitID);	
			}
			
			rs = stmt.executeQuery();
			al = new ArrayList<CashApplication>();
			while (rs.next()) {
				idx = 1;
				ARTransaction artransaction = new ARTransaction(rs.getLong(idx++));
				artransaction.setInvoiceNumber(rs.getLong(idx++));
				artransaction.setTotalAppliedAmount(rs.getDouble(idx++));
				artransaction.setAmount(rs.getDouble(idx++));
				artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
				artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(idx++)));
				// Because of the outer join, the deliver-to link can be null; its customer number
				// and name are then skipped too, so the next read lands on the transaction date
				// column.
				long id = rs.getLong(idx++);
				if( !rs.wasNull() )
				{
					artransaction.setDelToCustomerLink(new CustomerLink(id));
					((CustomerLink)artransaction.getDelToCustomerLink()).setCustomerNumber(rs.getLong(idx++));
					((CustomerLink)artransaction.getDelToCustomerLink()).setName(rs.getString(idx++));
				}else
				{
					// Skips the customer number and name columns, which are not read when there is
					// no deliver-to link.
					idx += 2;
				}
				artransaction.setArtransactionDate(rs.getDate(idx++));
				artransaction.setDebitCredit(rs.getString(idx++));
				artransaction.setCurrency(new Currency(rs.getLong(idx++)));
				id = rs.getLong(idx++);
				if( !rs.wasNull() )
				{
					artransaction.setRoute(new Route(id));
				}
				artransaction.setPaymenttype(rs.getInt(idx++));
				artransaction.setRemitIdentification(rs.getString(idx++));
				artransaction.setRemark(rs.getString(idx++));
				artransaction.setTimestamp(rs.getTimestamp(idx++));
				artransaction.setSystemUserID(rs.getLong(idx++));
				id = rs.getLong(idx++);
				if( !rs.wasNull() )
				{
					artransaction.setRemitBatch(new RemitBatch(id));
				}
				// The parent invoice header is only read when an invoice header exists; otherwise
				// its column is skipped so the index stays aligned.
				id = rs.getLong(idx++);
				if( !rs.wasNull() )
				{
					artransaction.setInvoiceHeader(new InvoiceHeader(id));
					// A null parent invoice header is stored as -1.
					id = rs.getLong(idx++);
					((InvoiceHeader)artransaction.getInvoiceHeader()).setParentInvoiceHeaderID(rs.wasNull() ? -1 : id);
				}else
				{
					++idx;
				}
				artransaction.setARTransactionType( new ARTransactionType(rs.getLong(idx++)));
				artransaction.getARTransactionType().setTypeNumber(rs.getInt(idx++));
				ArrayList allDescriptions = new ArrayList();
				allDescriptions.add( new DescriptionObject('U',getSession().getCurrentLanguage(), rs.getString(idx++)));
				artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
				artransaction.setIsOpen_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
				CashApplication ca = new CashApplication(rs.getLong(idx++));
				ca.setApplyDate(rs.getDate(idx++));
				ca.setAmount(rs.getDouble(idx++));
				ca.setUnapplied_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
				ca.setApplyTimestamp(rs.getTimestamp(idx++));
				ca.setApplySystemUserID(rs.getLong(idx++));
				ca.setUnapplyDate(rs.getDate(idx++));
				ca.setUnapplySystemUserID(rs.getLong(idx++));
				ca.setUnapplyTimestamp(rs.getTimestamp(idx++));
				ca.setOrigin(rs.getByte(idx++));
				ca.setDebitARTransaction(artransaction);
				al.add(ca);
			}
		}
		catch (SQLException e) {
			// On SQL errors the handler is called and the method goes on; the returned list may
			// then be null if the failure came before it was created.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	* Purpose: Gets write Off Transaction.
	* 
	*/
	public ArrayList getWriteOffTransaction(long artransactionID, boolean findDebitTrans) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ARTransaction artransaction = null;
		ArrayList ar = new ArrayList();
		try {
			// Write-offs are credits or debits (per findDebitTrans) applied to the given debit, of
			// a non-predefined type, and not being their own original transaction.
			String sqlStatement = " SELECT WRITEOFF.ARTRANSACTION_ID \n"
							    + "          FROM CASHAPPLICATION   CA, \n"
							    + "                ARTRANSACTION     WRITEOFF, \n"
							    + "                ARTRANSACTIONTYPE ARTYPE  \n"
							    + "          WHERE WRITEOFF.ARTRANSACTION_ID = CA.CREDITARTRANSACTION_ID  \n"
							    + "            AND CA.UNAPPLIED_YN = 'N'  \n"
							    + "            AND ARTYPE.ARTRANSACTIONTYPE_ID = WRITEOFF.ARTRANSACTIONTYPE_ID  \n"
							    + "            AND ARTYPE.PREDEFINED = 'N'  \n"
							    + "            AND WRITEOFF.ARTRANSACTION_ID <> WRITEOFF.ORIGINALTRANSACTION_ID  \n"
							    + "            AND CA.DEBITARTRANSACTION_ID = ?  \n"
							    + "            AND WRITEOFF.DEBITCREDIT = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, artransactionID);
			stmt.setString(2, (findDebitTrans ? "D" : "C"));
			rs = stmt.executeQuery();

			while (rs.next()) {
				artransaction = new ARTransaction(rs.getLong(1));
				// Each hit is fully loaded with a separate query, one per row.
				load(artransaction);
				ar.add(artransaction);
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return ar;
	}
	
	
	/**
	* Purpose: Gets the debit transactions applied to the given credit
	* transaction, with the apply date and applied amount.
	* 
	*/
	public ArrayList getAppliedDebits(long artransactionID, long remitbatchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = null;
		try {
			// Without the newline, the amount column runs straight into the FROM keyword, so the
			// leading spaces of the next string are what keep the SQL valid.
			String sqlStatement = "SELECT D.ARTRANSACTION_ID \n"
				+ ",CA.APPLYDATE "
				+ ",CA.AMOUNT"
				+ "              FROM ARTRANSACTION   D, \n"
				+ "                 CASHAPPLICATION CA \n"
				+ "           WHERE D.ARTRANSACTION_ID = CA.DEBITARTRANSACTION_ID\n"
				+ "             AND CA.CREDITARTRANSACTION_ID = ? \n"
				+ "             AND CA.UNAPPLIED_YN = 'N' \n";	
			// A remit batch ID of zero or less means no batch filter; the same check decides below
			// whether a second parameter is bound.
			if (remitbatchID > 0){
				sqlStatement += " AND D.REMITBATCH_ID = ? ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, artransactionID);
			if (remitbatchID > 0){
				stmt.setLong(2, remitbatchID);
			}
			rs = stmt.executeQuery();
			data = new ArrayList();
			while (rs.next()) {
				ARTransaction artransaction = new ARTransaction(rs.getLong(1));
				// The loaded transaction is then given the apply date and amount of this
				// particular cash application, which load does not provide.
				load(artransaction);
				artransaction.setLastApplyDate(rs.getDate(2));
				artransaction.setAppliedAmount(rs.getDouble(3));
				data.add(artransaction);
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return data;
	}
@Override
	public ArrayList getAllOpenTransactions(long billToCustomerLinkID, Date cutOffDate) throws ServerArchipelException {
		return getAllOpenTransactions(billToCustomerLinkID, cutOffDate, false, false);
	}

	/**
	 * Passing -1 as the deliver-to ID means no deliver-to filter.
	 */
	public ArrayList getAllOpenTransactions(long billToCustomerLinkID, Date cutOffDate, boolean isAmm, boolean isStatementGeneration) throws ServerArchipelException {
		return getAllOpenTransactions(billToCustomerLinkID, -1, cutOffDate, isAmm, isStatementGeneration);
	}

	public ArrayList getAllOpenTransactions(long billToCustomerLinkID, long delTocustomerLinkID, Date cutOffDate, boolean isAmm, boolean isStatementGeneration) throws ServerArchipelException {
		return getAllOpenTransactions(billToCustomerLinkID, delTocustomerLinkID, cutOffDate, isAmm, false, isStatementGeneration);
	}
	
	/**
	 * The cutOffDate can be null if we do not want to use it in the select statement.
	 */
	@Override
	public ArrayList getAllOpenTransactions(long billToCustomerLinkID, long delTocustomerLinkID, Date cutOffDate, boolean isAmm, boolean hasPeriodStatment, boolean isStatementGeneration) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = null;
		try {
			
			// The billing info table is joined only when a period statement or statement
			// generation needs it; type number 2 is excluded, and only top-level or self-parented
			// transactions are returned.
			String sqlStatement = "select a.artransaction_id, a.debitcredit, a.artransactiontype_id, a.artransactiondate,        a.remitidentification, a.invoicenumber, a.deltocustomer_link_id, a.amount,       ihex.invoiceheader_id, ihex.paymenttermsduedate, a.totalappliedamount from  " +
					
			((hasPeriodStatment || isStatementGeneration)? "customerbillinginfo cbi , " :  " ") +
					" artransaction a    " +
					" left outer join invoiceheaderextrainfo ihex on a.invoiceheader_id = ihex.invoiceheader_id, " +
					" ARTRANSACTIONTYPE ARTYPE" +
					" where a.isOpen_yn = 'Y' and a.ARTRANSACTIONTYPE_ID = ARTYPE.ARTRANSACTIONTYPE_ID and ARTYPE.typenumber <> 2 and " +
					
					(isStatementGeneration ? "cbi.sendstatement <> 4 and cbi.customer_id = ? and " : " ") +
			 		"(nvl(a.parentartransaction_id, 0) = 0 or a.parentartransaction_id = a.artransaction_id) ";
			
			// For AMM the single customer parameter filters on the deliver-to link; otherwise it
			// filters on the bill-to link, with an optional deliver-to filter.
			sqlStatement += addCheckBillToDelToCustumer(delTocustomerLinkID, isAmm);

			if (cutOffDate != null) sqlStatement += "and a.artransactiondate <= ? ";
			
			if (hasPeriodStatment) sqlStatement += "and a.artransactiondate > cbi.statementcutoffdate and  a.billtocustomer_link_id = cbi.customer_id and a.debitcredit = 'D'";
				
			// Binding order must match the appended clauses: customer, optional deliver-to,
			// statement customer, cut-off date. The period statement clause adds no parameter.
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			// With isAmm set, this bill-to ID is compared against the deliver-to column.
			stmt.setLong(idx++, billToCustomerLinkID);
			// Must stay in step with the condition in addCheckBillToDelToCustumer. With isAmm and
			// a positive deliver-to ID, a parameter is bound that the SQL does not contain.
			if (delTocustomerLinkID > 0) {
				stmt.setLong(idx++, delTocustomerLinkID);
			}
			if (isStatementGeneration) stmt.setLong(idx++, billToCustomerLinkID);
			if (cutOffDate != null) stmt.setDate(idx++, cutOffDate);
			
			
			rs = stmt.executeQuery();
			data = new ArrayList();
			long id = -1;
			while (rs.next()) {
				idx = 1;
				ARTransaction artransaction = new ARTransaction(rs.getLong(idx++));
				artransaction.setDebitCredit(rs.getString(idx++));
				artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
				artransaction.setArtransactionDate(rs.getDate(idx++));
				artransaction.setRemitIdentification(rs.getString(idx++));
				artransaction.setInvoiceNumber(rs.getLong(idx++));
				id = rs.getLong(idx++);
				if (rs.wasNull()) {
					artransaction.setDelToCustomerLink(null);
				}
				else {
					artransaction.setDelToCustomerLink(new CustomerLink(id));
				}
				artransaction.setAmount(rs.getDouble(idx++));
				long invoiceHeaderId = rs.getLong(idx++);
				// Without an invoice header, its due date column is skipped so the applied amount
				// is read from the last column.
				if (rs.wasNull()) {
					artransaction.setInvoiceHeader(null);
					idx++;
				}
				else {
					artransaction.setInvoiceHeader(new InvoiceHeader(invoiceHeaderId));
					((InvoiceHeader)artransaction.getInvoiceHeader()).setPaymentTermsDueDate(rs.getDate(idx++));
				}
				artransaction.setTotalAppliedAmount(rs.getDouble(idx));
				data.add(artransaction);
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return data;
	}
	
	/**
	 * Returns the customer filter that decides how many customer parameters the caller must bind:
	 * one for AMM, one or two otherwise.
	 */
	private String addCheckBillToDelToCustumer(long delTocustomerLinkID, boolean isAmm){
		String sqlStatement = "";
		if (isAmm) {
			sqlStatement = sqlStatement + "and a.deltocustomer_link_id = ? ";
		} else {
			sqlStatement = sqlStatement + "and a.billtocustomer_link_id = ? ";
			if (delTocustomerLinkID > 0) sqlStatement = sqlStatement + "and a.deltocustomer_link_id = ? ";
		}
		return sqlStatement;
	}
	
	@Override
	/**
	 * Returns the transactions of the bill-to customer whose invoices were
	 * finalized between the two given dates and that are not yet on a statement.
	 */
	public ArrayList<ARTransaction> getAllTransactionsPreviousMonth(long billToCustomerLinkID, Date prevMonthFirstDay, Date currentMonthFirstDay) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ARTransaction> transactions = new ArrayList<ARTransaction>();
		try {
			// The date range is half-open: finalized on or after the first day of the previous
			// month and before the first day of the current month. Rows already on a statement
			// line are left out.
			String sqlStatement = ""
					+ "select a.artransaction_id, "
					+ "a.debitcredit, "
					+ "a.artransactiontype_id, "
					+ "a.artransactiondate, "
					+ "a.remitidentification, "
					+ "a.invoicenumber, "
					+ "a.deltocustomer_link_id, "
					+ "a.amount, "
					+ "a.totalappliedamount "
					+ "from   invoiceheader ih "
					+ "     inner join artransaction a on ih.invoiceheader_id = a.invoiceheader_id, "
					+ " customerbillinginfo cbi "
					+ "where ih.documentType = 1 "
					+ "and ih.finalizationTimestamp >= ? "
					+ "and ih.finalizationTimestamp < ? "
					+ "and cbi.sendstatement = 4 "
					+ "and cbi.customer_id = ? "
					+ "and a.billtocustomer_link_id = ? "
					+ "and NOT EXISTS (select stl.statementline_id from statementline stl where stl.artransaction_id = a.artransaction_id) ";
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			// The billing info customer and the bill-to link get the same ID, so the statement
			// setting checked is that customer's own.
			stmt.setDate(idx++, prevMonthFirstDay);
			stmt.setDate(idx++, currentMonthFirstDay);
			stmt.setLong(idx++, billToCustomerLinkID);
			stmt.setLong(idx, billToCustomerLinkID);
			rs = stmt.executeQuery();
			
			long id = -1;
			while (rs.next()) {
				idx = 1;
				ARTransaction artransaction = new ARTransaction(rs.getLong(idx++));
				artransaction.setDebitCredit(rs.getString(idx++));
				artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
				artransaction.setArtransactionDate(rs.getDate(idx++));
				artransaction.setRemitIdentification(rs.getString(idx++));
				artransaction.setInvoiceNumber(rs.getLong(idx++));
				id = rs.getLong(idx++);
				if (rs.wasNull()) {
					artransaction.setDelToCustomerLink(null);
				}
				else {
					artransaction.setDelToCustomerLink(new CustomerLink(id));
				}
				artransaction.setAmount(rs.getDouble(idx++));
				artransaction.setTotalAppliedAmount(rs.getDouble(idx));
				transactions.add(artransaction);
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return transactions;
	}
	
	@Override
	/**
	 * Closes the given AR transactions: each becomes its own closing
	 * transaction and is linked to the given invoice header.
	 */
	public void closeTransactions(ArrayList arTransactions, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		// One timestamp is shared by every row in this call.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		
		try {
			// Null or empty input returns before any statement is prepared.
			if (arTransactions == null || arTransactions.isEmpty())
			{
				return;
			}
			// Setting the closing transaction to the row's own ID marks each transaction as closed
			// by itself.
			String sqlStatement = "update ARTRANSACTION set CLOSINGTRANSACTION_ID = ARTRANSACTION_ID, INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ARTRANSACTION_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			
			Iterator it = arTransactions.iterator();
			while (it.hasNext()) {
				ARTransaction arTrans = (ARTransaction)it.next();
				// invoiceHeader must not be null once there is at least one transaction.
				stmt.setLong(1, invoiceHeader.getID());
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, timestamp);
				stmt.setLong(4, arTrans.getID());
				// One update runs per transaction, with no batching; a failure stops the loop, and
				// rows already updated are left to the surrounding transaction.
				stmt.executeUpdate();
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
}
