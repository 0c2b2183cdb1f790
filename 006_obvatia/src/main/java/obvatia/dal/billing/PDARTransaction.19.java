package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.ARAgingControlDTO;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.CashApplication;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.OpenInvoiceDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.MobileAppCode;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSMobileUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IOpenAmountARTransaction {
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Returns -1 for a null or empty list, and for a failed query, so callers cannot tell these
	 * cases apart. MAX over no matching rows yields SQL NULL, which getLong reads as 0.
	 */
	public long getMaxInvNumberForDebitsInApplyCash(List<Long> arDebitIDs) throws ServerArchipelException {
		if (arDebitIDs == null || arDebitIDs.isEmpty()) {
			return -1;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The ID list is written as literal text inside the IN clause rather than bound, so
			// every element ends up in the statement text.
			String debitArtransactionIDs = "";
			StringBuilder builder = new StringBuilder("(");
			for (int i = 0; i < arDebitIDs.size(); i++) {
				ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[]{" ",
						String.valueOf(arDebitIDs.get(i)), i == arDebitIDs.size() - 1 ? "" : ", "});
				debitArtransactionIDs = builder.toString();
				debitArtransactionIDs = debitArtransactionIDs.substring(0, debitArtransactionIDs.length() - 1) + ")";
			}


			String sqlStatement = " SELECT MAX(AR.INVOICENUMBER)\n"
					+ " FROM ARTRANSACTION AR\n"
					+ " WHERE AR.ARTRANSACTION_ID IN " + debitArtransactionIDs;

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * Returns -1 when the route has no commission-payable driver. The join with invoiceheader
	 * returns one row per invoice on the route, but only the first is read.
	 */
	public long getDriverForInvoiceHeaderRoute(long routeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long driverID = -1;
		try {
			String sqlStatement = " select r.driver_id\n"
					+ "  from route r, invoiceheader ih\n"
					+ " where r.route_id = ih.route_id\n"
					+ "   and r.commissionpayabledriver = 'Y'\n"
					+ "   and ih.route_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				driverID = rs.getLong(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return driverID;
	}

	/**
	 * Only drivers of commission-payable routes are returned. The stop must be active on the date,
	 * within a window that includes dateactive and excludes dateinactive. When several routes
	 * match, the first row wins, and -1 means no match.
	 */
	public long getDriverForRoute(long delToCustomerID, Date arTransactionDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long driverID = -1;
		try {
			String sqlStatement = " select r.driver_id\n"
					+ "  from route r, routestop rs\n"
					+ " where r.route_id = rs.route_id\n"
					+ "   and r.commissionpayabledriver = 'Y'\n"
					+ "   and rs.customer_id = ?\n"
					+ "   and rs.dateactive <= ?\n"
					+ "   and rs.dateinactive > ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, delToCustomerID);
			stmt.setDate(2, arTransactionDate);
			stmt.setDate(3, arTransactionDate);

			rs = stmt.executeQuery();
			if (rs.next()) {
				driverID = rs.getLong(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return driverID;
	}

	/**
	 * Returns null when the customer has no external balance row. The 120-day and over-120 buckets
	 * are merged into Amount120, and open_balance is reported as the unapplied amount.
	 */
	public ARAgingControlDTO getAgingAmountsForAUS(long debtorID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ARAgingControlDTO arAgingDTO = null;
		try {
			String sqlStatement = " select earb.current_balance,\n"
					+ "       earb.\"30DAYS\",\n"
					+ "       earb.\"60DAYS\",\n"
					+ "       earb.\"90DAYS\",\n"
					+ "        earb.\"120DAYS\" + earb.\"120DAYSPLUS\",\n"
					+ "       earb.open_balance \n"
					+ "  from external_ar_balances earb\n"
					+ " where earb.customer_id = ? ";


			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, debtorID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				arAgingDTO = new ARAgingControlDTO();
				arAgingDTO.setAmountCurrent(rs.getDouble(1));
				arAgingDTO.setAmount30(rs.getDouble(2));
				arAgingDTO.setAmount60(rs.getDouble(3));
				arAgingDTO.setAmount90(rs.getDouble(4));
				arAgingDTO.setAmount120(rs.getDouble(5));
				arAgingDTO.setAmountUnapplied(rs.getDouble(6));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return arAgingDTO;
	}

	public void updateAfterCreateCashApplication(ARTransaction arTrans, CashApplication cashApplication) throws ServerArchipelException {
		loadInfo(arTrans);
		// With 2 decimals, an applied total of 99.999999 rounds to 100.00 and closes a transaction
		// of 100.
		int noOfDecimals = arTrans.getCurrency().getInvoiceAmountDecimals();
		double totalAppliedAmount = ABSNumberUtils.round((arTrans.getTotalAppliedAmount()
				+ cashApplication.getAmount()), noOfDecimals);

		arTrans.setIsOpen_YN(ABSNumberUtils.round(arTrans.getAmount(), noOfDecimals)
				!= totalAppliedAmount);
		arTrans.setTotalAppliedAmount(totalAppliedAmount);

		arTrans.setTimestamp(cashApplication.getApplyTimestamp());
		arTrans.setSystemUserID(cashApplication.getApplySystemUserID());
		// The invoice header is updated before store, so both carry the new applied state within
		// the same transaction.
		arTrans.updateInvoiceHeader();

		store(arTrans);
	}

	public void updateAfterDeleteCashApplication(ARTransaction arTrans, CashApplication cashApplication) throws ServerArchipelException {
		loadInfo(arTrans);
		int noOfDecimals = arTrans.getCurrency().getInvoiceAmountDecimals();
		double totalAppliedAmount = ABSNumberUtils.round((arTrans.getTotalAppliedAmount()
				+ cashApplication.getAmount()), noOfDecimals);

		arTrans.setIsOpen_YN(ABSNumberUtils.round(arTrans.getAmount(), noOfDecimals)
				!= totalAppliedAmount);
		arTrans.setTotalAppliedAmount(totalAppliedAmount);
		arTrans.setTimestamp(new Timestamp(System.currentTimeMillis()));
		store(arTrans);
	}

	public void updateAfterStoreCashApplication(ARTransaction arTrans, CashApplication newCashApplication, CashApplication oldCashApplication) throws ServerArchipelException {
		loadInfo(arTrans);
		int noOfDecimals = arTrans.getCurrency().getInvoiceAmountDecimals();
		double totalAppliedAmount = 0;

		// Totals are rounded to the currency's invoice decimals before comparison, so
		// floating-point residue does not keep a settled transaction open. Each branch also stamps
		// the user and time of the matching apply or unapply event.
		if (!oldCashApplication.isUnapplied_YN() && !newCashApplication.isUnapplied_YN()) {
			// applied -> applied: replace the old amount with the new one
			totalAppliedAmount = ABSNumberUtils.round((arTrans.getTotalAppliedAmount()
					- oldCashApplication.getAmount() + newCashApplication.getAmount()), noOfDecimals);
			arTrans.setIsOpen_YN(ABSNumberUtils.round(arTrans.getAmount(), noOfDecimals)
					!= totalAppliedAmount);
			arTrans.setTotalAppliedAmount(totalAppliedAmount);
			arTrans.setTimestamp(newCashApplication.getApplyTimestamp());
			arTrans.setSystemUserID(newCashApplication.getApplySystemUserID());
		} else if (!oldCashApplication.isUnapplied_YN() && newCashApplication.isUnapplied_YN()) {
			// applied -> unapplied: remove the old amount
			totalAppliedAmount = ABSNumberUtils.round((arTrans.getTotalAppliedAmount()
					- oldCashApplication.getAmount()), noOfDecimals);

			// A transaction whose rounded amount is 0 stays open after an unapply. Otherwise it
			// closes only when the remaining applied total equals the amount. For example, with
			// amount 100, applied 150 and 50 unapplied, the remaining total is 100, so it closes.
			boolean arTransClose = (ABSNumberUtils.round(arTrans.getAmount(), noOfDecimals) != 0)
					&& ABSNumberUtils.round(arTrans.getAmount(), noOfDecimals) == totalAppliedAmount;
			arTrans.setIsOpen_YN(!arTransClose);
			arTrans.setTotalAppliedAmount(totalAppliedAmount);
			arTrans.setTimestamp(newCashApplication.getUnapplyTimestamp());
			arTrans.setSystemUserID(newCashApplication.getUnapplySystemUserID());
		} else {
			// otherwise: add the new amount
			totalAppliedAmount = ABSNumberUtils.round((arTrans.getTotalAppliedAmount()
					+ newCashApplication.getAmount()), noOfDecimals);
			arTrans.setIsOpen_YN(ABSNumberUtils.round(arTrans.getAmount(), noOfDecimals)
					!= totalAppliedAmount);
			arTrans.setTotalAppliedAmount(totalAppliedAmount);
			arTrans.setTimestamp(newCashApplication.getApplyTimestamp());
			arTrans.setSystemUserID(newCashApplication.getApplySystemUserID());
		}
		store(arTrans);
	}

	public ARTransaction getArTransactionForCreditCardPortal(long buID, long billToCustID, Date arTransDate,
			String debitCredit, long arTransTypeID, String remitIdent, boolean isSetAlreadyPaid) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select ar.artransaction_id "
					+ "  from artransaction ar, remitbatch rb "
					+ " where ar.businessunit_id = ? "
					+ "   and ar.billtocustomer_link_id = ? "
					+ "   and ar.artransactiondate = ? "
					+ "   and ar.debitcredit = ? "
					+ "   and ar.artransactiontype_id = ? "
					+ "   and rb.remitbatch_id = ar.remitbatch_id "
					+ "   and rb.status_id = ? ";

			if (remitIdent != null) {
				sqlStatement += "   and ar.remitidentification = ? ";
			} else {
				// A null remitIdent matches only rows with no identification, because "= null"
				// would match nothing.
				sqlStatement += "   and ar.remitidentification is null ";
			}

			// In already-paid mode, only open transactions in a completed batch are searched.
			// Otherwise the search is limited to in-progress batches, whatever their open flag.
			if (isSetAlreadyPaid) {
				sqlStatement += "   and ar.isopen_yn = 'Y' ";
			}

			// Binding order follows the SQL text. The status placeholder comes before the optional
			// remit identification, which is bound only when the SQL contains its placeholder.
			// Reordering the appended clauses would shift the indexes.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, buID);
			stmt.setLong(index++, billToCustID);
			stmt.setDate(index++, arTransDate);
			stmt.setString(index++, debitCredit);
			stmt.setLong(index++, arTransTypeID);
			if (isSetAlreadyPaid) {
				long statusCompletedID = appServerCache.getStatusID("RB", "2", (getSession().getLocale()));
				stmt.setLong(index++, statusCompletedID);
			} else {
				long statusInProgressID = appServerCache.getStatusID("RB", "1", (getSession().getLocale()));
				stmt.setLong(index++, statusInProgressID);
			}
			if (remitIdent != null) {
				stmt.setString(index++, remitIdent);
			}

			rs = stmt.executeQuery();
			// Only the first matching row is loaded when several match.
			if (!rs.next()) {
				return null;
			}
			ARTransaction arTrans = new ARTransaction(rs.getLong(1));
			load(arTrans);
			return arTrans;

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;

	}

	/**
	 * Returns -1 when no transaction has this invoice number. When several do, the first row's
	 * customer is returned.
	 */
	public long getARTransBillToCustID(long invoicenr) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT ar.billtocustomer_link_id "
					+ "FROM artransaction ar "
					+ "WHERE ar.invoicenumber = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoicenr);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return -1;
			}
			return rs.getLong(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * Only credit transactions with type number 5 are returned, loaded with the ID, date, remit
	 * identification and amount alone.
	 */
	public List<ARTransaction> getAllArTransactionForCustomerForRa(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ARTransaction> arTransactionList = new ArrayList<>();
		try {
			String sqlStatement = "select AT.ARTRANSACTION_ID,\n"
					+ "					AT.ARTRANSACTIONDATE,\n"
					+ "					AT.REMITIDENTIFICATION,\n"
					+ "					AT.AMOUNT\n"
					+ " from ARTRANSACTION AT, ARTRANSACTIONTYPE ATT\n"
					+ " where AT.ARTRANSACTIONTYPE_ID = ATT.ARTRANSACTIONTYPE_ID\n"
					+ " and AT.BILLTOCUSTOMER_LINK_ID = ?\n"
					+ " and ATT.TYPENUMBER = 5\n"
					+ " and AT.DEBITCREDIT = 'C'";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;
				ARTransaction arTransaction = new ARTransaction(rs.getLong(index++));
				arTransaction.setArtransactionDate(rs.getDate(index++));
				arTransaction.setRemitIdentification(rs.getString(index++));
				arTransaction.setAmount(rs.getDouble(index++));
				arTransactionList.add(arTransaction);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return arTransactionList;
	}

	@Override
	public List<OpenInvoiceDTO> getOpenedInvoices(List<Long> customerIDList, double raVersion) throws ServerArchipelException {
		if (customerIDList == null || customerIDList.isEmpty()) {
			return new ArrayList<>();
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<OpenInvoiceDTO> openInvoiceDTOList = new ArrayList<>();
		try {
			String sqlStatement =
					"select A.ARTRANSACTION_ID,\n"
							+ "       A.BILLTOCUSTOMER_LINK_ID,\n"
							+ "       NVL(A.DELTOCUSTOMER_LINK_ID, IH.DELTOCUSTOMER_LINK_ID) as DELTOCUSTOMERID,\n"
							+ "       NVL(TO_CHAR(A.INVOICENUMBER), ART.CODE) as DESCRIPTION,\n"
							+ "       A.ARTRANSACTIONDATE,\n"
							+ "       A.DEBITCREDIT,\n"
							+ "       case\n"
							+ "         when A.DEBITCREDIT = ? then\n"
							+ "          (A.AMOUNT - A.TOTALAPPLIEDAMOUNT) * -1\n"
							+ "         else\n"
							+ "          A.AMOUNT - A.TOTALAPPLIEDAMOUNT\n"
							+ "       end as OPENAMOUNT,\n"
							+ "       case\n"
							+ "         when ART.TYPENUMBER = ? then\n"
							+ "          'Y'\n"
							+ "         else\n"
							+ "          'N'\n"
							+ "       end as INVOICEYN, "
							+ "      A.ARTRANSACTIONTYPE_ID, "
							+ "      A.ORIGIN, "
							+ "      A.PAYMENTTYPE\n"
							+ "  from ARTRANSACTION A\n"
							+ "  join ARTRANSACTIONTYPE ART\n"
							+ "    on A.ARTRANSACTIONTYPE_ID = ART.ARTRANSACTIONTYPE_ID\n"
							+ "  left outer join INVOICEHEADER IH\n"
							+ "    on A.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n"
							+ " where A.ISOPEN_YN = ?\n"
							+ "   and " + prepareConditionsForSqlInSplitted("A.BILLTOCUSTOMER_LINK_ID", customerIDList, customerIDList.size());
			stmt = con.prepareStatement(sqlStatement);

			// The three bound values must follow the order of the placeholders: the debit/credit
			// test in the first CASE, the type number in the second CASE, then ISOPEN_YN. The
			// customer ID condition adds none of its own here.
			stmt.setString(1, "C");
			stmt.setInt(2, 1/*invoice*/);
			stmt.setString(3, "Y");

			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;
				OpenInvoiceDTO openInvoiceDTO = new OpenInvoiceDTO();
				openInvoiceDTO.setId(rs.getLong(index++));
				openInvoiceDTO.setCustomerID(rs.getLong(index++));
				// A null DELTOCUSTOMERID reads as 0, not -1.
				openInvoiceDTO.setDelToCustomerID(rs.getLong(index++));
				openInvoiceDTO.setDescription(rs.getString(index++));
				openInvoiceDTO.setTransactionDate(ABSMobileUtils.fromLocalDateToLongForMobile(
						rs.getObject(index++, LocalDate.class),
						MobileAppCode.RA,
						raVersion));
				openInvoiceDTO.setDebitCredit(rs.getString(index++));
				openInvoiceDTO.setOpenAmount(rs.getDouble(index++));
				openInvoiceDTO.setInvoiceYN("Y".equalsIgnoreCase(rs.getString(index++)));
				boolean isARTransactionTypePayment = rs.getInt(index++) == 9/*payment*/;
				// Both values are 9 by coincidence, not the same code. The type ID column is
				// compared directly to 9, while the payment type column (read below) is compared
				// separately.
				int origin = rs.getInt(index++);
				boolean isOriginForUNFCUSTOM = origin == 3
						|| origin == 17;
				// This marks an over-payment only for payment-type rows. Without the UNFCUSTOM
				// module, every payment qualifies. With it, only origins 3 and 17 qualify.
				openInvoiceDTO.setOverPayment(isARTransactionTypePayment
						&& (!systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM)
						|| isOriginForUNFCUSTOM));
				int arTransactionPaymentType = rs.getInt(index);
				// A row counts as miscellaneous only when it is a debit and its payment type is 9.
				// Credits never qualify.
				openInvoiceDTO.setMiscellaneousTransaction("D".equalsIgnoreCase(openInvoiceDTO.getDebitCredit())
						&& arTransactionPaymentType == 9);
				openInvoiceDTOList.add(openInvoiceDTO);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return openInvoiceDTOList;
	}


	/**
	 * Only the ID is set on the returned object, and no other fields are loaded. The result is
	 * null when the row does not exist.
	 */
	@Override
	public ARTransaction getARTransactionByID(long aRTransactionID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ARTransaction arTransaction = null;
		try {
			String sqlStatement = "select A.ARTRANSACTION_ID from ARTRANSACTION A where A.ARTRANSACTION_ID = ?\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, aRTransactionID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				arTransaction = new ARTransaction();
				arTransaction.setID(aRTransactionID);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return arTransaction;
	}

	@Override
	public void updateARTransactionTotalAmount(long arTransactionID, double openAmount) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement = "update ARTRANSACTION ART\n"
					+ "   set ART.TOTALAPPLIEDAMOUNT = ART.TOTALAPPLIEDAMOUNT + ?,\n"
					+ "       ART.ISOPEN_YN = case\n"
					+ "                         when ART.TOTALAPPLIEDAMOUNT + ? = ART.AMOUNT then ?\n"
					+ "                         else ?\n"
					+ "                       end,\n"
					+ "       ART.TIMESTAMP = ?,\n"
					+ "       ART.SYSTEMUSER_ID = ?\n"
					+ " where ART.ARTRANSACTION_ID = ?\n";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// The amount is bound twice, because the SET expression and the CASE test each need
			// their own placeholder.
			stmt.setDouble(index++, openAmount);
			stmt.setDouble(index++, openAmount);
			stmt.setString(index++, "N");
			stmt.setString(index++, "Y");
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSysUserID());
			stmt.setLong(index++, arTransactionID);

			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns 0, not -1, when no transaction references the invoice header.
	 */
	@Override
	public long getARTransactionIDByInvoiceHeaderId(long invoiceHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long arTransactionID = 0;
		try {
			String sqlStatement = "select ART.ARTRANSACTION_ID\n"
					+ "  from ARTRANSACTION ART\n"
					+ " where ART.INVOICEHEADER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, invoiceHeaderID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				arTransactionID = rs.getLong(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return arTransactionID;
	}
}
