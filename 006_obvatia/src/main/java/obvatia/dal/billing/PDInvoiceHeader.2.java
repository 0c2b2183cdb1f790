package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Invoice header data access; every method works on the connection from
 * Transaction.getConnection() and closes only its statements and result sets, never the
 * connection.
 */
@Repository
public class PDInvoiceHeader extends PDGenericInvoiceHeader implements IOpenAmountARTransaction {

	/**
	 * Sets the clieop03 export date of the invoice to today.
	 */
	public void updateExportClieop03(long invoiceHeaderID)
			throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		String sqlString = "update invoiceheader " +
				"set exportclieop03 = ? " +
				"where invoiceheader_id = ?";
		try {
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlString);
			// Stores today's date only: java.sql.Date keeps the day and drops the time of day.
			stmt.setDate(1, new Date(new java.util.Date().getTime()));
			stmt.setLong(2, invoiceHeaderID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Checks the invoice number by returning a status indicating the invoice status. There is a check based on the CustomerID.
	 * The following return values are used:
	 * 0 invoice number exists and the corresponding invoice has been settled
	 * 1 given invoicenumber does not exist
	 * 2 given customer is not any party in the transaction
	 * 3 invoice exists, has no settlement yet
	 * 
	 * @param invoiceNumber the invoice number which needs to be checked
	 * @param customerID the Customer id entered. 
	 * 
	 * @return returns an integer corresponding with the description above. 
	 * @throws ServerArchipelException
	 */
	public int checkInvoiceNumber(long invoiceNumber, long customerID)
			throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlString = "select invh.invoiceheader_id,\n" +
				"       invh.invoicedate ,\n" +
				"       invh.billtocustomer_link_id,\n" +
				"       invh.deltocustomer_link_id,\n" +
				"       invh.status_id\n" +
				"from invoiceheader invh \n" +
				"where (invh.documenttype = 1 or invh.documenttype = 3)\n" + 
				"and invh.invoicenumber = ?";
		// Looked up before the try block, so a failure here is not routed through
		// ExceptionHandlerServer.
		long statusSettledInvoiceID = appServerCache.getStatusID("IN", "2", getSession().getLocale());
		
		try {
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, invoiceNumber);
			rs = stmt.executeQuery();
			// Only the first matching row is checked; with several invoices of type 1 or 3 sharing
			// the number, the rest are ignored.
			if (rs.next()) {
				long billtoCustomer = rs.getLong(3);
				long deltoCustomer = rs.getLong(4);
				long statusID = rs.getLong(5);
				// The party check comes before the status check, so a settled invoice of another
				// customer returns 2, not 0.
				if (billtoCustomer != customerID && deltoCustomer != customerID) {
					return 2;	// given customer is not any party in the transaction
				} else if (statusID == statusSettledInvoiceID) {
					return 0;	// invoice number exists and the corresponding invoice has been settled
				} else {
					return 3;	// invoice exists, has no settlement yet
				}
			} else {
				return 1;	// given invoicenumber does not exist
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after ExceptionHandlerServer.handle returns without throwing, so a failed
		// query then reads as "settled" (0).
		return 0;
	}
	
	public String loadInvoiceInfoForExportAspect4(long invoiceHeaderID)throws ServerArchipelException {
		
		Connection con = null;
		PreparedStatement stmtIHE = null;
		ResultSet  rsIHE = null;
		String sqlStringIHE = null;
		// Stays empty when there is no extra-info row or the stored code line is null.
		String ret="";

		try {
			con = Transaction.getConnection();

			sqlStringIHE = "SELECT IHE.ACCEPTGIROCODELINE FROM INVOICEHEADEREXTRAINFO IHE WHERE IHE.INVOICEHEADER_ID = ? ";
			stmtIHE = con.prepareStatement(sqlStringIHE);
			stmtIHE.setLong(1, invoiceHeaderID);
			rsIHE = stmtIHE.executeQuery();
			if (rsIHE.next()) {
				ret = rsIHE.getString(1);
				if (ret == null)
					ret = "";
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (rsIHE != null) { rsIHE.close(); }
				if (stmtIHE != null) { stmtIHE.close(); }
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return ret;
	}

	public void updateInvHeaderPaymentTermsDescWithInvoiceNo(long invoiceHeaderID, long invoiceNumber) 
		throws ServerArchipelException {
		
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlString = "select ihei.paymenttermsdescription\n" +
				"  from invoiceheaderextrainfo ihei\n" +
				" where ihei.invoiceheader_id = ?";
		// Starts empty, so a missing row or a null description skips the update below.
		String paymentTermsDesc;
		
		try {
			con = Transaction.getConnection();
			stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, invoiceHeaderID);
			rs = stmt.executeQuery();
			paymentTermsDesc = "";
			if (rs.next()) {
				paymentTermsDesc = rs.getString(1);
			}
			if (paymentTermsDesc != null) {
				// All three placeholders get the same invoice number, e.g. "pay [INV-NO]" with
				// 4711 becomes "pay 4711".
				paymentTermsDesc = paymentTermsDesc.replace("[0]", String.valueOf(invoiceNumber));
				paymentTermsDesc = paymentTermsDesc.replace("[-999]", String.valueOf(invoiceNumber));			
				paymentTermsDesc = paymentTermsDesc.replace("[INV-NO]", String.valueOf(invoiceNumber));
				// Any literal text "null" in the description, not just a leftover placeholder,
				// becomes "-".
				paymentTermsDesc = paymentTermsDesc.replace("null", String.valueOf("-"));			
			}
			// Closed here so the same variables can hold the update statement; the finally block
			// closes them again.
			DbUtils.close(rs, stmt);
			
			// A null description passes this test and is written back as null.
			if (!"".equals(paymentTermsDesc)) {
				sqlString = "update invoiceheaderextrainfo ihei\n" +
							"    set ihei.paymenttermsdescription = ?\n" +
							"  where ihei.invoiceheader_id = ?";
				stmt = con.prepareStatement(sqlString);
				stmt.setString(1, paymentTermsDesc);
				stmt.setLong(2, invoiceHeaderID);
				stmt.executeUpdate();
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public void updateInvoiceHeadersForShowOnWeb(ArrayList<InvoiceHeader> invoiceHeaders) throws ServerArchipelException {

		String sqlUpdate = "UPDATE invoiceheader SET showonweb = ?, emailstatus = ? ,  showonwebsystemuser_id = ?, showonwebtimestamp = ? WHERE invoiceheader_id = ? ";

		Connection con = null;
		PreparedStatement stmt = null;

		try {
			//Open connection
			con = Transaction.getConnection();

			//prepare statements
			stmt = con.prepareStatement(sqlUpdate);

            // One prepared statement is reused for all headers; parameters are overwritten on each
            // pass.
            for (InvoiceHeader ih : invoiceHeaders) {
                //Update
                stmt.setInt(1, ih.getShowOnWeb());
                stmt.setInt(2, ih.getEmailStatus());
                // A user ID of zero or less is stored as NULL.
                if (ih.getShowOnWebSystemUserId() > 0)
                    stmt.setLong(3, ih.getShowOnWebSystemUserId());
                else
                    stmt.setNull(3, java.sql.Types.NUMERIC);
                stmt.setTimestamp(4, ih.getShowOnWebTimestamp());
				stmt.setLong(5, ih.getID());
                int r = stmt.executeUpdate();
                // A header whose ID matches no row aborts the loop; headers already updated stay
                // updated within the transaction.
                if (r == 0)
                    throw new SQLException();
            }

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

	}

	/**
	 * Single-header variant; unlike the list version it leaves emailstatus unchanged and does not
	 * check the row count.
	 */
	public void updateInvoiceHeadersForShowOnWeb(InvoiceHeader ih) throws ServerArchipelException {

		String sqlUpdate = "update INVOICEHEADER set SHOWONWEB = ?, " +
				"SHOWONWEBSYSTEMUSER_ID = ?, " +
				"SHOWONWEBTIMESTAMP = ? "+
				"where INVOICEHEADER_ID = ? ";

		Connection con = null;
		PreparedStatement stmt = null;

		try {
			//Open connection
			con = Transaction.getConnection();

			//prepare statements
			stmt = con.prepareStatement(sqlUpdate);
            int idx = 1;
            stmt.setInt(idx++, ih.getShowOnWeb());
            if (ih.getShowOnWebSystemUserId() > 0)
                stmt.setLong(idx++, ih.getShowOnWebSystemUserId());
            else
                stmt.setNull(idx++, java.sql.Types.NUMERIC);
            stmt.setTimestamp(idx++, ih.getShowOnWebTimestamp());
            stmt.setLong(idx, ih.getID());
            stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public Date getLastCustomerInvoicedBillingDateforReplacement(long customerID) throws ServerArchipelException{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Date invoiceDate = null;
		long statusUnSettled = appServerCache.getStatusID("IN", "1", getSession().getLocale());
		long statusSettled = appServerCache.getStatusID("IN", "2", getSession().getLocale());

		// Status IDs are concatenated into the SQL; only the customer ID is a bind parameter.
		String sqlString="select max(IH.INVOICEDATE) from INVOICEHEADER IH\n" +
				"where IH.STATUS_ID in ("+statusUnSettled +", "+statusSettled+")\n" +
				" and IH.DOCUMENTTYPE = 1 and IH.INVOICETYPE = 1 and IH.INVOICEFREQUENCY_ID = 0 "+
				"and IH.DELTOCUSTOMER_LINK_ID = ?\n" +
				" and exists (select 1 from INVOICELINE IL where IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" +
				"   \tand IL.INVOICELINETYPE_ID = 7" +
				"   \tand IL.EXTEND = 'Y')";
		try {

			con = Transaction.getConnection();

			stmt = con.prepareStatement(sqlString);
			
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();

			// max() always returns one row, so the result is null when no invoice matches.
			if(rs.next()) {
				invoiceDate = rs.getDate(1);
			}
			return invoiceDate;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * Counts the invoices that belong to the given route controls.
	 * 
	 * @param routeControls
	 * @return
	 * @throws ServerArchipelException
	 */
	public int getNumberOfInvoicesForRoutes(List<Long> routeControls) throws ServerArchipelException{
		
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlString = "select count(*) from INVOICEHEADER IH "
				         + "where IH.ROUTECONTROL_ID in ";
		try {
			// Builds "(id1,id2,...)" and drops the trailing comma; e.g. [5, 9] gives "(5,9)".
			StringBuilder routeControlsWhereSql = new StringBuilder("(");
            for (Long routeControl : routeControls) {
            	ABSStringUtils.concatenateStringsToStringBuilder(routeControlsWhereSql, new String[] { routeControl + "," });
			}
            
            // An empty list leaves only "(", so substring yields "" and the SQL ends with "in )",
            // which fails to execute.
            sqlString += (routeControlsWhereSql.toString().substring(0, routeControlsWhereSql.length() - 1)+")");

			con = Transaction.getConnection();

			stmt = con.prepareStatement(sqlString);

			rs = stmt.executeQuery();

			if(rs.next()) {
				return rs.getInt(1);
			}
			return 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	public boolean hasDirectInvoicesForNonBusinessDay(long customerID,
			Date invoiceDate) throws ServerArchipelException {
		// The connection is taken outside the try block, and only SQLException is handled; other
		// exceptions propagate.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean result = false;

		try {
			long statusCancelledInvoiceID = appServerCache.getStatusID("IN", "3", getSession().getLocale());

			sqlStatement = "SELECT count(1) " +
			"FROM INVOICEHEADER IH, CUSTOMER C " +
					"WHERE IH.DELTOCUSTOMER_LINK_ID = C.CUSTOMER_ID " +
					"AND IH.INVOICEFREQUENCY_ID = ? " + 
					"AND IH.STATUS_ID <> ? " +
					"AND C.CUSTOMER_ID = ? " +
					"AND IH.INVOICEDATE = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int i = 1;
			
			stmt.setInt(i++, 0); // Direct
			stmt.setLong(i++, statusCancelledInvoiceID);
			stmt.setLong(i++, customerID);
			stmt.setDate(i++, invoiceDate);

			
			rs = stmt.executeQuery();
			
			// count(1) always yields one row, so the result of next() is not checked.
			rs.next();
			
			result = rs.getInt(1) > 0;

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			//Closing resources in reverse order they were opened
			DbUtils.close(rs, stmt);
		}
		return result;
	}	
	
	/**
	 * SQLException propagates to the caller; only failures while closing are logged without
	 * rethrowing.
	 */
	public int processLossForPoolItems(long plantProcessId) throws SQLException {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;

		int processingResult = 0;

		try {
			stmt = conn.prepareCall("{? = call pack_lossforpool.lossforpoolprocess(?)}");
			stmt.registerOutParameter(1, java.sql.Types.NUMERIC);

			stmt.setLong(2, plantProcessId);

			stmt.execute();

			processingResult = stmt.getInt(1);
		} finally {
			try { DbUtils.close(stmt); } catch (Exception e) { ExceptionHandlerServer.handleWithLogOnly(e, ""); }
		}

		return processingResult;
	}
	
	public int processWmuWebSales(boolean isImportProcess, long plantProcessId) throws SQLException {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;

		int processingResult = 0;

		try {
			// Selects which packaged function is called; the name comes from a fixed pair, never
			// from input.
			String procedure = "export";
			if (isImportProcess) 
				procedure = "import";
			
			stmt = conn.prepareCall("{? = call pack_webinterface_wmu." + procedure + "(?)}");
			stmt.registerOutParameter(1, java.sql.Types.NUMERIC);
			
			stmt.setLong(2, plantProcessId);
			
			stmt.execute();
			
			processingResult = stmt.getInt(1);
		} finally {
            try { DbUtils.close(stmt); } catch (Exception e) { ExceptionHandlerServer.handleWithLogOnly(e, ""); }
		}
		
		return processingResult;
	}
	
	public int genericPurge(long plantId, long plantProcessId) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		
		int processingResult = 0;
		
		try {
			stmt = conn.prepareCall("{? = call PACK_PURGE.GENERICPURGE(?, ?)}");
			int idx=1;
			stmt.registerOutParameter(idx++, java.sql.Types.NUMERIC);
			stmt.setLong(idx++, plantId);
			// A process ID of zero or less is passed as NULL to the purge function.
			if (plantProcessId > 0)
				stmt.setLong(idx++, plantProcessId);
			else
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			
			stmt.execute();
			
			processingResult = stmt.getInt(1);
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle(e);
		} finally {
            try { DbUtils.close(stmt); } catch (Exception e) { ExceptionHandlerServer.handle(e); }
		}
		
		return processingResult;
	}
	
	public int getNextInvoiceLineNumber(long invoiceHeaderID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String sqlStatement = null;
		int nextInvoiceLineNumber = 0;
		
		try {
			// First branch: highest line number, not of types 16, 17 or 18, whose next number is
			// free, i.e. the start of the first gap from the top. Second branch: overall highest
			// line number, used when the first is null.
			sqlStatement = 
				  "select max(IL.LINENUMBER) "
				+ "  from INVOICELINE IL "
				+ " where IL.INVOICEHEADER_ID = ? "
				+ "   and IL.INVOICELINETYPE_ID not in (16, 17, 18) "
				+ "   and IL.LINENUMBER + 1 not in "
				+ "       (select TIL.LINENUMBER "
				+ "          from INVOICELINE TIL "
				+ "         where TIL.INVOICEHEADER_ID = IL.INVOICEHEADER_ID) "
				+ "union all "
				+ "select max(IL.LINENUMBER) "
				+ "  from INVOICELINE IL "
				+ " where IL.INVOICEHEADER_ID = ? ";
			
			stmt = conn.prepareStatement(sqlStatement);
			
			int i = 1;
			
			stmt.setLong(i++, invoiceHeaderID);
			stmt.setLong(i++, invoiceHeaderID);

			rs = stmt.executeQuery();

			// Relies on the UNION ALL rows arriving in branch order.
			if (rs.next()) {
				nextInvoiceLineNumber = rs.getInt(1);
				
				// if first query was null, then return the 2nd max
				if(rs.wasNull()) {
					if(rs.next()) {
						nextInvoiceLineNumber = rs.getInt(1);
					}
				}
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Returns max + 1; an invoice with no lines yields 1, as getInt returns 0 for null. Lines
		// 1, 2, 5 of type 1 give 3, since 2 + 1 is free.
		return ++nextInvoiceLineNumber;
	}
	
	public Date getLastCustomerStatementDate(long customerID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Date lastCustomerStatementDate = null;
		
		String sqlString = 
			  "select max(IH.INVOICEDATE)\n"
			+ "  from INVOICEHEADER IH\n"
			+ "  where IH.STATUS_ID <> ?\n"
			+ "   and IH.DOCUMENTTYPE = ?\n"
			+ "   and IH.BILLTOCUSTOMER_LINK_ID = ?\n"
			+ "   and IH.INVOICEDATE > (\n"
			+ "     select CBI.STATEMENTHANDLINGSTARTDATE \n"
			+ "     from CUSTOMERBILLINGINFO CBI \n"
			+ "     where CBI.CUSTOMER_ID = IH.BILLTOCUSTOMER_LINK_ID)";
		
		try {
			long statusInvCancelled = appServerCache.getStatusID("IN", "3", getSession().getLocale());

			con = Transaction.getConnection();

			stmt = con.prepareStatement(sqlString);

			int idx = 1;
			
			stmt.setLong(idx++, statusInvCancelled);
			stmt.setInt(idx++, 2); // STATEMENT
			stmt.setLong(idx++, customerID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				lastCustomerStatementDate = rs.getDate(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return lastCustomerStatementDate;
	}
	
	public boolean existsGeneratedInvoiceInPeriod(long billToCustomerID, Date dateFrom, Date dateTo, long delToCustomerID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		boolean existsInvoice = false;
		
		String sqlString = "select 1\n" +
				"  from INVOICEHEADER IH, INVOICELINE IL\n" +
				" where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n" +
				"   and IH.STATUS_ID <> ?\n" +
				"   and IH.DOCUMENTTYPE = ?\n" +
				"   and IH.INVOICEDATE between ? and ?\n" +
				"   and IH.BILLTOCUSTOMER_LINK_ID = ?\n" +
				(delToCustomerID > 0 ? " and IH.DELTOCUSTOMER_LINK_ID = ?\n" : "") +
				"   and IH.INVOICETYPE = ?\n" +
				"   and IH.CREDITED = ?\n" +
				"   and NVL(IH.CREDITEDINVOICEHEADER_ID, 0) = 0\n" +
				"   and IL.INVOICELINETYPE_ID = ?\n" +
				"   and not exists(select 1 from ARTRANSACTION ART,\n" +
				"                  STATEMENTLINE SL where\n" +
				"                  ART.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" +
				"              and SL.ARTRANSACTION_ID = ART.ARTRANSACTION_ID)";

				
		try {
			long statusInvCancelled = appServerCache.getStatusID("IN", "3", getSession().getLocale());

			con = Transaction.getConnection();

			stmt = con.prepareStatement(sqlString);

			int idx = 1;
			
			stmt.setLong(idx++, statusInvCancelled);
			stmt.setInt(idx++, 1); // INVOICE
			stmt.setDate(idx++, dateFrom);
			stmt.setDate(idx++, dateTo);
			stmt.setLong(idx++, billToCustomerID);
			if (delToCustomerID > 0)
				stmt.setLong(idx++, delToCustomerID);
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 0); // not credited
			stmt.setInt(idx++, 33);

			rs = stmt.executeQuery();

			// Any one matching invoice line is enough.
			existsInvoice = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return existsInvoice;
		
	}
	
	/**
	 * Calls the dpcostspecification procedure for every invoice of the route whose
	 * bill-to customer has one of the DP invoice appendices.
	 * @param routeControlID 
	 * @param processLogId
	 * 
	 * @return the result of the last procedure call, 1 if none was made
	 * @throws ServerArchipelException
	 */
	public int generateDpCostSpecification(long routeControlID, long processLogId)  throws ServerArchipelException {
		
		Connection conn = null;
		CallableStatement stmt = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int returnValue = 1;
		long systemUserID = this.getSession().getSysUserProfile().getID();
		
		String sqlString =
			   "select ih.invoiceheader_id "
			+ "  from invoiceheader ih "
			+ " where ih.routecontrol_id = ? "
			+ "   and exists "
			+ " (select 1 "
			+ "           from invoiceappendixpercustomer iac, invoiceappendix ia "
			+ "          where iac.customer_id = ih.billtocustomer_link_id "
			+ "            and ia.invoiceappendix_id = iac.invoiceappendix_id "
			+ "            and ia.invoiceappendixtype in (?, ?))";
		
		try {
			conn = Transaction.getConnection();
		
			pstmt = conn.prepareStatement(sqlString);
			
			int idx = 1;
			
			pstmt.setLong(idx++, routeControlID);
			pstmt.setInt(idx++, 46); // DP COST SPECIFICATION
			pstmt.setInt(idx++, 47); // DP CONDITIONS
			
			rs = pstmt.executeQuery();

			// The procedure call is prepared once and reused for every invoice returned by the
			// query.
			stmt = conn.prepareCall("{call dpcostspecification(?, ?, ?, ?)}");
			
			while (rs.next()) {
				stmt.clearParameters();
				
				// Registered again after clearParameters so the output parameter stays bound on
				// each call.
				stmt.registerOutParameter(4, java.sql.Types.NUMERIC);		
				idx = 1;
				
				stmt.setLong(idx++, rs.getLong(1));
				stmt.setLong(idx++, processLogId);
				stmt.setLong(idx++, systemUserID);
				
				stmt.execute();

				// Only the last call's result is kept; earlier results are overwritten, and 1
				// remains when no invoice matched.
				returnValue = stmt.getInt(4);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The callable statement is closed separately before the query's result set and
			// statement.
			DbUtils.close(stmt);
			DbUtils.close(rs, pstmt);
		}

		return returnValue;
	}
}
