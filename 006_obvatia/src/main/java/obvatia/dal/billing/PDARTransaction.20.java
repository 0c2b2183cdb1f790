package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ProcessCreditCardTransactionElectronicPayment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Repository;

@Repository
public class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IOpenAmountARTransaction {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Only originating transactions count, where the ID equals ORIGINALTRANSACTION_ID, so
	 * follow-up rows that point to an original are not added a second time.
	 */
	public double getOpenCreditAmount(long billToCustomerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		double openCredit = 0;
		try {
			//@formatter:off
			String sqlStatement = "select sum(AR.AMOUNT - AR.TOTALAPPLIEDAMOUNT)\n"
								+ "  from ARTRANSACTION AR, ARTRANSACTIONTYPE ART\n"
								+ " where AR.ARTRANSACTIONTYPE_ID = ART.ARTRANSACTIONTYPE_ID\n"
								+ " and AR.ARTRANSACTION_ID = AR.ORIGINALTRANSACTION_ID\n"
								+ " and AR.BILLTOCUSTOMER_LINK_ID = ?\n"
								+ " and AR.DEBITCREDIT = ?\n"
								+ " and AR.ISOPEN_YN = ?\n"
								+ "	and (ART.TYPENUMBER = ? or ART.PREDEFINED = ?)";
			//@formatter:on		
			stmt = con.prepareStatement(sqlStatement);
			// Parameters are bound in the order their placeholders appear, so reordering the where
			// clause means reordering these calls.
			int i = 1;
			stmt.setLong(i++, billToCustomerID);
			stmt.setString(i++, "C");
			stmt.setString(i++, "Y");
			// Credits qualify when the type number is 5 or the type is not predefined. The SQL
			// must keep this or inside parentheses, or it would bind looser than the and
			// conditions.
			stmt.setInt(i++, 5);
			stmt.setString(i++, "N");
			rs = stmt.executeQuery();
			// The query has no group by, so sum always returns one row. With no matching credits
			// the sum is SQL null, which getDouble reads as 0.
			rs.next();
			openCredit = rs.getDouble(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return openCredit;
	}

	@Override
	public String getColumnsForOpenAmountForInvoice() {
		return "select DEBIT_AR.AMOUNT - DEBIT_AR.TOTALAPPLIEDAMOUNT, DEBIT_AR.AMOUNT ";
	}

	public Map<ProcessCreditCardTransactionElectronicPayment.Amount, Double> getOpenDebitAmountPerInvoice(long invoiceHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<ProcessCreditCardTransactionElectronicPayment.Amount, Double> result = new EnumMap<>(ProcessCreditCardTransactionElectronicPayment.Amount.class);
		// Both keys start at 0.0, so callers get a full map even when the invoice has no row or
		// the query fails.
		result.put(ProcessCreditCardTransactionElectronicPayment.Amount.CHARGE, 0.0);
		result.put(ProcessCreditCardTransactionElectronicPayment.Amount.TOTAL, 0.0);
		try {
			// The invoice query comes from the shared base SQL with "?" as its single placeholder.
			// The columns returned by getColumnsForOpenAmountForInvoice set CHARGE from the open
			// amount and TOTAL from the full amount.
			stmt = con.prepareStatement(getSQLForOpenAmountForInvoice("?"));
			stmt.setLong(1, invoiceHeaderID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				result.put(ProcessCreditCardTransactionElectronicPayment.Amount.CHARGE, rs.getDouble(index++));
				result.put(ProcessCreditCardTransactionElectronicPayment.Amount.TOTAL, rs.getDouble(index++));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public double getDiscountAmount(List<Long> arTransactionIDList) throws ServerArchipelException {
		double discountAmount = 0;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The setting is narrowed to float before widening back to double, so the cap carries
			// float precision.
			double maxDiscountCahsAppl = systemSettingsAndModulesMgr.getFloatSettingValue("MAXDISCOUNTCASHAPPL").floatValue();

			//@formatter:off
			String sqlStatement = "select sum(case when ART.AMOUNT * IHE.PAYMENTDISCOUNT / 100 > ? then ?\n"
								+ "           else ART.AMOUNT * IHE.PAYMENTDISCOUNT / 100\n"
								+ "           end)\n"
								+ "  from ARTRANSACTION ART, INVOICEHEADEREXTRAINFO IHE\n"
								+ " where ART.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID\n"
								+ "   and IHE.PAYMENTTERMSDUEDATE > ?\n"
								+ "   and NVL(ART.TOTALAPPLIEDAMOUNT, 0) = ?  "
								+ " and ART.ARTRANSACTION_ID in ";
			//@formatter:on				
			StringBuilder arTransactionIDStr = new StringBuilder("(");
			// Each ID is appended with a trailing comma, which gives "(12,13,", and the next step
			// turns the last comma into ")" to get "(12,13)". The IDs are long values, so they
			// cannot break out of the SQL text.
			for (long artID : arTransactionIDList) {
				ABSStringUtils.concatenateStringsToStringBuilder(arTransactionIDStr, new String[] { artID + "," });
			}
			// An empty list leaves only "(" with no comma, so lastIndexOf returns -1 and replace
			// throws StringIndexOutOfBoundsException. Callers must pass at least one ID.
			arTransactionIDStr = arTransactionIDStr.replace(arTransactionIDStr.lastIndexOf(","), arTransactionIDStr.lastIndexOf(",") + 1, ")");

			sqlStatement += arTransactionIDStr.toString();
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The same cap is bound twice, once as the comparison limit and once as the value
			// returned when the limit is exceeded. For example, with an amount of 500, a discount
			// of 3 and a cap of 10, 15 is above 10, so 10 is counted.
			stmt.setDouble(idx++, maxDiscountCahsAppl);
			stmt.setDouble(idx++, maxDiscountCahsAppl);
			// The due date must be strictly after today, so an invoice due today gets no discount.
			stmt.setDate(idx++, java.sql.Date.valueOf(LocalDate.now()));
			// Only transactions with nothing applied yet qualify, and NVL in the query treats a
			// null applied amount as 0.
			stmt.setDouble(idx++, 0);
			rs = stmt.executeQuery();
			if (rs.next()) {
				discountAmount = rs.getDouble(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return discountAmount;
	}

	public List<ARTransaction> getOpenCreditARTransactionList(long billToCustomerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ARTransaction> openCreditTransactionList = new ArrayList<>();
		try {
			//@formatter:off
			String sqlStatement = "select AR.ARTRANSACTION_ID, AR.AMOUNT, AR.TOTALAPPLIEDAMOUNT\n"
								+ "  from ARTRANSACTION AR, ARTRANSACTIONTYPE ART\n"
								+ " where AR.ARTRANSACTIONTYPE_ID = ART.ARTRANSACTIONTYPE_ID\n"
								+ " and AR.ARTRANSACTION_ID = AR.ORIGINALTRANSACTION_ID\n"
								+ " and AR.BILLTOCUSTOMER_LINK_ID = ?\n"
								+ " and AR.DEBITCREDIT = ?\n"
								+ " and AR.ISOPEN_YN = ?\n"
								+ "	and (ART.TYPENUMBER = ? or ART.PREDEFINED = ?)\n"
								+ " order by AR.ARTRANSACTIONDATE";
			//@formatter:on
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, billToCustomerID);
			stmt.setString(i++, "C");
			stmt.setString(i++, "Y");
			stmt.setInt(i++, 5);
			stmt.setString(i++, "N");
			rs = stmt.executeQuery();
			// The index is reset for each row because the setup loop above used the same counter
			// for parameters.
			while (rs.next()) {
				i = 1;
				ARTransaction art = new ARTransaction(rs.getLong(i++));
				art.setAmount(rs.getDouble(i++));
				art.setTotalAppliedAmount(rs.getDouble(i));
				art.setIsOpen_YN(true);
				openCreditTransactionList.add(art);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return openCreditTransactionList;
	}

	public double getDiscountAmountART(long arTransactionID) throws ServerArchipelException {
		double discountAmount = 0;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			double maxDiscountCahsAppl = systemSettingsAndModulesMgr.getFloatSettingValue("MAXDISCOUNTCASHAPPL").floatValue();
			//@formatter:off
			String sqlStatement = "select case when ART.AMOUNT * IHE.PAYMENTDISCOUNT / 100 > ? then ?\n"
								+ "           else ART.AMOUNT * IHE.PAYMENTDISCOUNT / 100\n"
								+ "           end\n"
								+ "  from ARTRANSACTION ART, INVOICEHEADEREXTRAINFO IHE\n"
								+ " where ART.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID\n"
								+ "   and IHE.PAYMENTTERMSDUEDATE > ?\n"
								+ "   and ART.ARTRANSACTION_ID = ? ";
			//@formatter:on				
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setDouble(i++, maxDiscountCahsAppl);
			stmt.setDouble(i++, maxDiscountCahsAppl);
			stmt.setDate(i++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setLong(i, arTransactionID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				discountAmount = rs.getDouble(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return discountAmount;
	}

	public double getRemainingBalance(long arTransactionID) throws ServerArchipelException {
		double remainingBalance = 0;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select AR.AMOUNT - AR.TOTALAPPLIEDAMOUNT as REMAININGBALANCE \n" + "  from ARTRANSACTION AR \n" + " where AR.ARTRANSACTION_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index, arTransactionID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				remainingBalance = rs.getDouble(1);
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return remainingBalance;
	}

	public void updateARTransactionTotalAmountForInvoiceHeader(long invoiceHeaderID, double amountToApply) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// @formatter:off
			String sqlStatement = "update ARTRANSACTION ART\n" + "   set ART.TOTALAPPLIEDAMOUNT = ART.TOTALAPPLIEDAMOUNT + ?,\n"
					+ "       ART.ISOPEN_YN = case\n" + "                         when ART.TOTALAPPLIEDAMOUNT + ? = ART.AMOUNT then ?\n" + "                         else ?\n"
					+ "                       end,\n" + "       ART.TIMESTAMP = ?,\n" + "       ART.SYSTEMUSER_ID = ?\n" + " where ART.INVOICEHEADER_ID = ?";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDouble(index++, amountToApply);
			stmt.setDouble(index++, amountToApply);
			// The value 'N' goes with the "then" branch, which closes the row, and 'Y' goes with
			// the "else" branch, which keeps it open.
			stmt.setString(index++, "N");
			stmt.setString(index++, "Y");
			stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSysUserID());
			stmt.setLong(index, invoiceHeaderID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public ARTransaction getPaymentARTransactionfromRouteTransaction(int invoiceTransactionApplyPayment, long routeControlId, long customerId, long invoiceHeaderID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			try {
				String sqlStatement = "select RT.NUMBERVALUE16 " + "  from ROUTETRANSACTION RT " + " where RT.ROUTETRANSACTIONTYPE_ID = ? " + "   and RT.ROUTECONTROL_ID = ? "
						+ "   and RT.NUMBERVALUE15 = ? " + "   and RT.INVOICEHEADER_ID = ? " + "   and RT.NUMBERVALUE16 is not null";
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setInt(index++, invoiceTransactionApplyPayment);
				stmt.setLong(index++, routeControlId);
				stmt.setLong(index++, customerId);
				stmt.setLong(index++, invoiceHeaderID);
				rs = stmt.executeQuery();
				// The value -1 marks "not found". Only positive IDs are loaded, so a zero value
				// stored in NUMBERVALUE16 also returns null.
				long arTransId = -1;
				if (rs.next()) {
					arTransId = rs.getLong(1);
				}
				ARTransaction paymentTransaction = null;
				if (arTransId > 0) {
					paymentTransaction = new ARTransaction(arTransId);
					this.loadInfo(paymentTransaction);
				}
				return paymentTransaction;
			} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
		// This return is reached only after an SQLException has been handled without being thrown
		// again.
		return null;
	}

	public boolean hasIssuedTransactions(long customerID, String cardNumber) throws ServerArchipelException {
		// single quotes are doubled so the card number stays inside the SQL literal
		String sqlStatement = "select count(ART.ARTRANSACTION_ID) from ARTRANSACTION ART where ART.BILLTOCUSTOMER_LINK_ID = " + customerID
				+ " and ART.REMITIDENTIFICATION = '" + String.valueOf(cardNumber).replace("'", "''") + "'";
		Object cardIssuedTransactionCounter = selectOneColumnGeneric(Transaction.getConnection(), sqlStatement);
		// The count arrives as BigDecimal from the generic select, and the cast depends on that.
		return ((BigDecimal) cardIssuedTransactionCounter).intValue() > 0;
	}

	public void storeDetailsInProcessBCI(ARTransaction artrans) throws ServerArchipelException {
		genericStoreAll(artrans.getID(), artrans.getAllARTransactionDetails());
	}

	public Map<ProcessCreditCardTransactionElectronicPayment.Amount, Double> getOpenDebitAmountPerStatement(long invoiceHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<ProcessCreditCardTransactionElectronicPayment.Amount, Double> result = new EnumMap<>(ProcessCreditCardTransactionElectronicPayment.Amount.class);
		result.put(ProcessCreditCardTransactionElectronicPayment.Amount.CHARGE, 0.0);
		result.put(ProcessCreditCardTransactionElectronicPayment.Amount.TOTAL, 0.0);
		try {
			stmt = con.prepareStatement(getSQLForOpenAmountForStatement("?"));
			stmt.setLong(1, invoiceHeaderID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Only CHARGE is read for statements, so TOTAL stays 0.0.
				result.put(ProcessCreditCardTransactionElectronicPayment.Amount.CHARGE, rs.getDouble(1));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public boolean hasCustomerOpenPayments(long customerID) throws ServerArchipelException {
		return !getOpenPaymentsARTransactionListForCustomerID(customerID).isEmpty();
	}

	public List<ARTransaction> getOpenPaymentsARTransactionListForCustomerID(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ARTransaction> openPaymentsTransactionList = new ArrayList<>();
		// With the UNFCUSTOM module, open payments are matched by delivery customer instead of
		// bill-to customer.
		boolean hasUNFCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
		try {
			//@formatter:off
			String sqlStatement = "select A.ARTRANSACTION_ID,\n"
							+ "       A.INVOICENUMBER,\n"
							+ "       A.ARTRANSACTIONDATE,\n"
							+ "       A.DEBITCREDIT,\n"
							+ "       A.AMOUNT,\n"
							+ "       A.TOTALAPPLIEDAMOUNT,\n"
							+ "       A.AMOUNT - A.TOTALAPPLIEDAMOUNT as OPENAMOUNT\n"
							+ "  from ARTRANSACTION          A,\n"
							+ "       ARTRANSACTIONTYPE      ART\n"
							+ " where ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID\n"
							+ "   and "+ (hasUNFCUSTOM ? " A.DELTOCUSTOMER_LINK_ID = ?" : " A.BILLTOCUSTOMER_LINK_ID = ?")
							+ "   and A.ISOPEN_YN = ?\n"
							+ "   and ART.TYPENUMBER = ?\n"
							+ "   and A.ORIGIN in (?, ?)\n"
							+ " order by A.ARTRANSACTIONDATE";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setString(2, "Y");
			stmt.setInt(3, 5);
			// The ORIGIN values 3 and 17 are bound here as the two allowed origins.
			stmt.setInt(4, 3);
			stmt.setInt(5, 17);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ARTransaction art = new ARTransaction(rs.getLong(1));
				art.setInvoiceNumber(rs.getLong(2));
				art.setArtransactionDate(rs.getDate(3));
				art.setDebitCredit(rs.getString(4));
				art.setAmount(rs.getDouble(5));
				art.setTotalAppliedAmount(rs.getDouble(6));
				art.setAmountOpenDifference(rs.getDouble(7));
				art.setIsOpen_YN(true);
				openPaymentsTransactionList.add(art);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return openPaymentsTransactionList;
	}

	public void updateInvoiceHeaderOnARTransaction(long arTransactionID, long invoiceHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// @formatter:off
			String sqlStatement = " update ARTRANSACTION\n" + "    set INVOICEHEADER_ID = ?,\n" + "        TIMESTAMP = ?,\n" + "        SYSTEMUSER_ID = ?\n"
					+ "  where ARTRANSACTION_ID = ?";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, invoiceHeaderID);
			stmt.setTimestamp(idx++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, getSysUserID());
			stmt.setLong(idx, arTransactionID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public boolean isArTransHugeDebtorWithActiveDelCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isArTransHugeDebtorWithActiveDelCustomer = false;
		//@formatter:off
		String sqlStatement = "select count(ARTRANSACTION_ID) "
				+ " from ARTRANSACTION "
				+ "where BILLTOCUSTOMER_LINK_ID = ? "
				+ "  and ((select count(CUSTOMER_ID) "
				+ "          from CUSTOMER "
				+ "         where DEBTOR_ID = ARTRANSACTION.BILLTOCUSTOMER_LINK_ID "
				+ "           and ACTIVE = 'Y' "
				+ "           and ? between DATEACTIVE and DATEINACTIVE) > 1) "
				+ "  and ARTRANSACTIONDATE >= ? "
				+ "  and ARTRANSACTIONDATE < ?";
		//@formatter:on
		try {
			int idx = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, customerID);
			// The window runs from three months before today up to, but not including, today. The
			// nested count also requires more than one delivery customer under this debtor that is
			// active today.
			Date currDate = java.sql.Date.valueOf(LocalDate.now());
			stmt.setDate(idx++, currDate);
			stmt.setDate(idx++, ABSDateUtils.getDatePlusMonths(currDate, -3));
			stmt.setDate(idx++, currDate);
			rs = stmt.executeQuery();				
			if (rs.next()) {
				// The result is true only when there are more than 1000 transactions in that
				// window.
				isArTransHugeDebtorWithActiveDelCustomer = rs.getInt(1) > 1000;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return isArTransHugeDebtorWithActiveDelCustomer;
	}

	public boolean hasNegativeTotalForUnappliedCredits(long customerID) throws ServerArchipelException {
		boolean result = false;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			//@formatter:off
			String sqlStatement = "select sum(AMOUNT - TOTALAPPLIEDAMOUNT) " + 
								  "                   from ARTRANSACTION " + 
								  "                  where DEBITCREDIT = 'C' " + 
								  "                    and ISOPEN_YN = 'Y' " + 
								  "                    and BILLTOCUSTOMER_LINK_ID = ?";
			//@formatter:on
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// The sum covers every open credit row, with no filter on original transactions or
				// types. An empty set sums to null, which reads as 0, so the result is false.
				result = rs.getDouble(1) < 0;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

}
