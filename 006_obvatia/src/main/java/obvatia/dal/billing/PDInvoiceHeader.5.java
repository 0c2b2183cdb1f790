package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceHeader extends PDGenericInvoiceHeader implements IOpenAmountARTransaction {

	public boolean existsInvoiceNotSuccessfullyTaxed(final List<RouteControl> routeList) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {

			// The IN list gets one placeholder per route. The binding order is all route IDs
			// first, then the cancelled status, then the two excluded tax statuses.
			String sqlStatement = "select count(*) "
					+ "  from INVOICEHEADER ih "
					+ "  join INVOICEHEADEREXTRAINFO ihe on ihe.INVOICEHEADER_ID = ih.INVOICEHEADER_ID "
					+ " where ih.ROUTECONTROL_ID in (" + getParams(routeList.size()) + ")"
					+ "    and ih.STATUS_ID != ? "
					+ "   and ihe.TAXSTATUS not in (?, ?) ";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			for (RouteControl rc : routeList) {
				stmt.setLong(idx++, rc.getID());
			}

			// Facturile Anulate sunt excluse din interogare
			long statusInvoiceCancelled = appServerCache.getStatusID("IN", "3", getSession().getLocale());
			stmt.setLong(idx++, statusInvoiceCancelled);

			// With the line below, these are the tax statuses excluded by "not in".
			stmt.setInt(idx++, 2);

			stmt.setInt(idx++, 5);

			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1) > 0;
			}

		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);

		}

		return result;
	}

	public void updateTaxStatusForRouteControlID(final long routeControlID, final int taxStatus, final boolean routeOnlyDeliveryInvoices)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			// When the route has only delivery invoices, every invoice of the route is overwritten
			// whatever its current status. Otherwise only invoices at status 0 or 2 change. The
			// number of placeholders is 2 in the first case and 4 in the second, and the bindings
			// below must match.
			String sqlStatement = "update INVOICEHEADEREXTRAINFO IHE "
					+ "   set IHE.TAXSTATUS = ? "
					+ " where IHE.INVOICEHEADER_ID in "
					+ "        (select IH.INVOICEHEADER_ID "
					+ "          from INVOICEHEADER IH "
					+ "         where IH.ROUTECONTROL_ID = ?) " 
					+ (routeOnlyDeliveryInvoices? "" : "\tand IHE.TAXSTATUS in (?,?)");

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setInt(idx++, taxStatus);
			stmt.setLong(idx++, routeControlID);

			if (!routeOnlyDeliveryInvoices) {

				stmt.setInt(idx++, 0);

				stmt.setInt(idx, 2);
			}

			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Placeholder order follows the SQL text: the EXTEND flag, the status set when the invoice has
	 * no line with that flag, the status set otherwise, the route, then the two current statuses
	 * that allow the update. For example, an invoice of the route at status 0 whose lines are all
	 * unflagged becomes 5, while one with a "Y" line becomes 4. Invoices at any other status keep
	 * their value.
	 */
	public void updateTaxStatusForRouteControlIDBasedOnInvoiceLineExtend(final long routeControlID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			String sqlStatement = "update INVOICEHEADEREXTRAINFO IHE "
					+ "   set IHE.TAXSTATUS = case "
					+ "                          when not exists "
					+ "                                  (select 1 "
					+ "                                    from INVOICELINE IL "
					+ "                                   where IL.INVOICEHEADER_ID = "
					+ "                                         IHE.INVOICEHEADER_ID "
					+ "                                     and IL.EXTEND = ?) then "
					+ "                           ? "
					+ "                          else "
					+ "                           ? "
					+ "                        end "
					+ "  where IHE.INVOICEHEADER_ID in "
					+ "       (select IH.INVOICEHEADER_ID "
					+ "          from INVOICEHEADER IH "
					+ "         where IH.ROUTECONTROL_ID = ?) "
					+ "   and IHE.TAXSTATUS in (?, ?)";

			int idx = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(idx++, "Y"); // extend

			stmt.setInt(idx++, 5);
			stmt.setInt(idx++, 4);

			stmt.setLong(idx++, routeControlID);

			stmt.setInt(idx++, 0);

			stmt.setInt(idx++, 2);

			stmt.executeUpdate();

		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public void updateInvoiceCommentsForCredit(final String invoiceComment, final String internalRemark, final long invoiceHeaderID)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			// Each edit also stamps the current time and the session user on the header.
			String sqlStatement = "update INVOICEHEADER IH "
					+ "   set IH.INVOICECOMMENTS = ?, IH.INTERNALREMARK = ?, IH.TIMESTAMP = ?, IH.Systemuser_Id = ? "
					+ " where IH.INVOICEHEADER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setString(index++, invoiceComment);
			stmt.setString(index++, internalRemark);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());

			stmt.setLong(index++, invoiceHeaderID);

			stmt.executeUpdate();

		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {

			DbUtils.close(stmt);

		}

	}

	public java.sql.Date getCreditInvoiceDate(final long invoiceHeaderID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		java.sql.Date ciDate = null;

		try {

			// Self-join that gives the date of the invoice the given credit note credits. The
			// result is null when the given invoice credits nothing.
			String sqlStatement = "select IH.INVOICEDATE "
					+ "   from INVOICEHEADER IH "
					+ "   join INVOICEHEADER A "
					+ "     on IH.INVOICEHEADER_ID = A.CREDITEDINVOICEHEADER_ID "
					+ "    and A.INVOICEHEADER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeaderID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				ciDate = rs.getDate(1);
			}

		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {

			DbUtils.close(rs, stmt);

		}

		return ciDate;
	}

	public void updateOpenPaymentValueUsed(long invoiceHeaderID, double openPaymentValueUsed) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			// Overwrites the stored used amount instead of adding to it.
			String sqlStatement = "update INVOICEHEADEREXTRAINFO IHEI"
					+ " set IHEI.OPENPAYMENTVALUEUSED = ?"
					+ " where IHEI.INVOICEHEADER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setDouble(1, openPaymentValueUsed);
			stmt.setLong(2, invoiceHeaderID);

			stmt.executeUpdate();

		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns true when any line of the invoice has no tax area, when the invoice has no lines at
	 * all, and also when the query fails.
	 */
	public boolean existNullTaxAreaIdsForInvoiceLines(final long invoiceHeaderID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			// nvl turns a null TAXAREAID into -1 and the ascending sort puts it first, so the
			// single row that ROWNUM < 2 keeps is negative whenever any line lacks a tax area. For
			// example, lines with null and 17 give -1 and 17, and -1 is returned. A stored
			// negative TAXAREAID is treated the same as null.
			String sqlStatement = "select * \r\n"
					+ " from (select nvl(ILEI.TAXAREAID, -1)\r\n"
					+ "        from INVOICELINEEXTRAINFO ILEI, INVOICELINE IL\r\n"
					+ "       where ILEI.INVOICELINE_ID = IL.INVOICELINE_ID\r\n"
					+ "         and IL.INVOICEHEADER_ID = ?\r\n"
					+ "       order by 1 asc)\r\n"
					+ " where ROWNUM < 2\r\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeaderID);

			rs = stmt.executeQuery();

			// No row means the invoice has no lines with extra info, and this counts as missing.
			if (!rs.next()) {
				return true;
			}

			return rs.getLong(1) < 0L;

		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);
		}

		return true;
	}

	public void updateIHExtraInfoForInvoicesWithNoExtendedLines(final List<Long> noExtendedInvoiceLineHeaders, boolean isUsedForInvoicing)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			// The helper emits one placeholder per ID, so the ID count must equal the list size.
			// The tax status is bound first, ahead of the IDs.
			String sqlStatement = " update INVOICEHEADEREXTRAINFO IHEI\r\n"
					+ "    set IHEI.TAXSTATUS = ?\r\n"
					+ "  where "
					+ prepareConditionsForSqlInSplitted("IHEI.INVOICEHEADER_ID", noExtendedInvoiceLineHeaders.size());

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			// 2 - pentru a fi considerate la facturare, altfel 5
			stmt.setInt(idx++, isUsedForInvoicing ? 2 : 5);
			for (long ihID : noExtendedInvoiceLineHeaders) {
				stmt.setLong(idx++, ihID);
			}

			stmt.executeUpdate();

		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(stmt);
		}
	}

	public Date getOldestSettledInvoiceDate(InvoiceHeader invoiceHeader) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date foundInvoiceDate = null;

		try {

			String sqlStatement = getSqlOldestSettledInvoiceDate();

			stmt = con.prepareStatement(sqlStatement);
			setStmtOldestSettledInvoiceDate(stmt, invoiceHeader);

			rs = stmt.executeQuery();

			// min() always returns one row, so the result is null when no invoice matches, not
			// because the row is missing.
			if (rs.next()) {

				foundInvoiceDate = rs.getDate(1);
			}

		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);

		}

		return foundInvoiceDate;
	}

	/**
	 * Finds the oldest settled (status code '2') normal invoice of the same delivery customer
	 * dated on or after the given date. It must have a positive AR amount and not be a credit
	 * note. It must also be either uncredited or partly credited with relevant uncredited lines
	 * left.
	 */
	private String getSqlOldestSettledInvoiceDate() {

		return "     select min(IH.INVOICEDATE) "
				+ "      from INVOICEHEADER IH "
				+ "      join STATUS S on S.STATUS_ID = IH.STATUS_ID and S.CODE = '2' "
				+ "      join ARTRANSACTION AR on AR.INVOICEHEADER_ID = IH.INVOICEHEADER_ID and AR.AMOUNT > 0 "
				+ "     where IH.DOCUMENTTYPE = 1 "
				+ "       and IH.CREDITEDINVOICEHEADER_ID is null "
				+ "       and IH.INVOICEHEADER_ID != ? "
				+ "       and IH.INVOICEDATE >= ? "
				+ "       and IH.DELTOCUSTOMER_LINK_ID = ? "
				+ "       and (IH.CREDITED = 0 "
				+ "            or IH.CREDITED = 3 and exists ("
				+ getSqlCheckRelevantNonCreditedLinesInInvoice("IH.INVOICEHEADER_ID")
				+ "        ))";
	}

	/**
	 * Binds in the order of the placeholders in getSqlOldestSettledInvoiceDate: the excluded
	 * invoice ID, the lower date bound, then the customer matched against DELTOCUSTOMER_LINK_ID.
	 * Returns the next free index, 4, so further parameters could be appended.
	 */
	private int setStmtOldestSettledInvoiceDate(PreparedStatement stmt, InvoiceHeader invoiceHeader)
			throws ServerArchipelException, SQLException {

		int idx = 1;
		stmt.setLong(idx++, invoiceHeader.getID());
		stmt.setDate(idx++, invoiceHeader.getInvoiceDate());
		stmt.setLong(idx++, invoiceHeader.getCustomer().getID());
		return idx;
	}

	public Date getOldestInvoiceDateForAllContractCustomers(long contractID, long invoiceHeaderID, Date invoiceDate)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		Date foundInvoiceDate = null;

		try {

			// Same criteria as the single-customer query, widened to every customer of the
			// contract. Bind order is contract, date, excluded invoice.
			sqlStatement = "select min(IH.INVOICEDATE) "
					+ " from CONTRACTCUSTOMER CC "
					+ " join INVOICEHEADER IH "
					+ "   on IH.DELTOCUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID "
					+ " join ARTRANSACTION ART "
					+ "   on ART.INVOICEHEADER_ID = IH.INVOICEHEADER_ID "
					+ " join STATUS S "
					+ "   on S.STATUS_ID = IH.STATUS_ID"
					+ " where CC.CONTRACT_ID = ? "
					+ "  and S.CODE = '2' "
					+ "  and IH.INVOICEDATE >= ? "
					+ "  and IH.DOCUMENTTYPE = 1 "
					+ "  and ART.AMOUNT > 0 "
					+ "  and IH.INVOICEHEADER_ID != ? "
					+ "  and IH.CREDITEDINVOICEHEADER_ID is null "
					+ "  and (IH.CREDITED = 0 "
					+ "       or IH.CREDITED = 3 and exists ("
					+ getSqlCheckRelevantNonCreditedLinesInInvoice("IH.INVOICEHEADER_ID") + "   ))";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, invoiceDate);
			stmt.setLong(index++, invoiceHeaderID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				foundInvoiceDate = rs.getDate(1);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);
		}

		return foundInvoiceDate;
	}

	// obtain customer number and invoice number for invoices whose customer
	// requires a PO and that have no PO
	public List<DTONumber> getCustomerAndInvoiceNumberForMissingPO(List<InvoiceHeader> invoices) throws ServerArchipelException {

		// Returns early so no statement is built with an empty ID condition.
		if (ABSCollectionsUtils.isEmpty(invoices)) {
			return new ArrayList<DTONumber>();
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		List<DTONumber> result = new ArrayList<DTONumber>();

		try {

			sqlStatement = "select C.CUSTOMERNUMBER, IH.INVOICENUMBER "
					+ "  from INVOICEHEADER IH "
					+ " inner join CUSTOMER C "
					+ "    on C.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID "
					+ " where " + prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID", invoices.size())
					+ "   and C.POREQUIRED = 1"
					+ "   and IH.PURCHASEORDER is null";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			for (int j = 0; j < invoices.size(); j++) {
				stmt.setLong(index++, invoices.get(j).getID());
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				result.add(new DTONumber(rs.getLong(1), rs.getLong(2)));
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);
		}

		return result;
	}

	// true when every invoice line of the route is marked as not extended
	public boolean hasRouteOnlyDeliveryInvoices(long routeControlID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {

			// Subtracts the route's lines with EXTEND = 'N' from all its lines, so zero means no
			// line has any other value. For example, 7 lines with 7 'N' gives 0 and true, and 7
			// lines with 5 'N' gives 2 and false. A route with no invoice lines also gives 0 and
			// true.
			sqlStatement = "select ((select count(*)\n"
					+ "           from INVOICEHEADER IH, INVOICELINE IL\n"
					+ "          where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n"
					+ "            and IH.ROUTECONTROL_ID = ?) -\n"
					+ "       (select count(*)\n"
					+ "           from INVOICEHEADER IH, INVOICELINE IL\n"
					+ "          where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID\n"
					+ "            and IH.ROUTECONTROL_ID = ?\n"
					+ "            and IL.EXTEND = ?))\n" 
					+ "  from DUAL\n";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			stmt.setLong(idx++, routeControlID);
			stmt.setLong(idx++, routeControlID);
			// Both subqueries take the same route ID, bound twice, and the flag is the last
			// placeholder.
			stmt.setString(idx, "N");

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return false;
			}

			return rs.getInt(1) == 0;

		} catch (SQLException e) {

			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);
		}

		return false;
	}

	public int getRouteNumberForCancelInvoiceMoveToSelectedDay(final long routeControlID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;

		try {

			sqlStatement = " select R.ROUTENUMBER "
					+ "     from INVOICEHEADER IH "
					+ "     join ROUTECONTROL RC "
					+ "       on RC.ROUTECONTROL_ID = IH.ROUTECONTROL_ID "
					+ "     join ROUTE R "
					+ "       on R.ROUTE_ID = RC.ROUTE_ID "
					+ "    where IH.ROUTECONTROL_ID = ? "
					+ "      and IH.ADJUSTMENTREASON_ID in "
					+ "          (select RS.REASONCODE_ID "
					+ "             from REASONCODE RS "
					+ "            where RS.CANCELINVOICE = ?)";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			stmt.setLong(idx++, routeControlID);
			stmt.setInt(idx, 4); // cancel invoice, move to selected day

			rs = stmt.executeQuery();

			// -1 means no invoice of the route has a reason code with this cancel type. When
			// several match, the first row returned decides.
			if (!rs.next()) {
				return -1;
			}

			return rs.getInt(1);

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);

		}

		return -1;
	}

	// return unsettled invoice numbers for a specified route stop driven
	// after the first visited date
	public List<String> getUnsettledInvoices(long routeStopID, Date firstVisitedDate) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		List<String> result = new ArrayList<String>();

		try {

			// Only routes driven strictly after the first visited date count, so that day itself
			// is excluded.
			sqlStatement = "select IH.INVOICENUMBER\r\n"
					+ "  from ROUTECONTROL RC, STOP ST, INVOICEHEADER IH\r\n"
					+ " where ST.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
					+ "   and IH.STOP_ID = ST.STOP_ID\r\n"
					+ "   and IH.STATUS_ID = ?\r\n"
					+ "   and ST.ROUTESTOP_ID = ?\r\n"
					+ "   and RC.DRIVINGDATE > ?";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			// Status ID bound for the unsettled filter.
			stmt.setInt(idx++, Integer.parseInt("1"));
			stmt.setLong(idx++, routeStopID);
			stmt.setDate(idx, firstVisitedDate);

			rs = stmt.executeQuery();
			// Fetches in batches of 100 rows, since a stop can have many invoices.
			rs.setFetchSize(100);

			while (rs.next()) {
				result.add(rs.getString(1));
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);
		}

		return result;
	}

}
