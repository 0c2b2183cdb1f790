package obvatia.dal.billing;
import obvatia.bl.billing.ARTransLedgerAccounts;
import obvatia.bl.billing.ARTransaction;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.stereotype.Repository;

/**
 * Delegate class for persist ARTransaction objects to Database.
 * 
 */
@Repository
public class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IOpenAmountARTransaction {

	/**
	 * Sets exportstatus to 1 for each given transaction and for the transactions of its child
	 * invoices. Both statements run per element, so each transaction costs two round trips. The
	 * row counts are not checked, so an unknown ID passes silently.
	 */
	private void resetExportedFlagFibu(ArrayList transactions) throws ServerArchipelException {
		PreparedStatement stmt = null;
		PreparedStatement stmtChild = null;

		try {
			Connection con = Transaction.getConnection();

			// Marks as exported only a transaction whose invoice is not a child of a consolidated
			// invoice, meaning its invoice header is its own parent or it has no invoice header at
			// all. A child transaction passed in directly is skipped here.
			String updateStmt = "UPDATE artransaction " + " SET exportstatus = " + String.valueOf(1)
					+ " WHERE artransaction_id = ? " + "\t\t\t  and not exists (select ar.artransaction_id"
					+ "                        from artransaction ar, invoiceheader ih      "
					+ "\t\t\t\t\t\t\t\t\twhere ar.artransaction_id = artransaction.artransaction_id and      "
					+ "\t\t\t\t\t\t\t\t\t\t\t\tar.invoiceheader_id = ih.invoiceheader_id and      "
					+ "\t\t\t\t\t\t\t\t\t\t\t\tih.invoiceheader_id != ih.parentinvoiceheader_id)";
			stmt = con.prepareStatement(updateStmt);

			// For the given parent transaction, marks every transaction booked on a child invoice
			// (header different from its parent header) of that parent's invoice header. A
			// non-consolidated transaction matches no rows.
			String updateChildStmt = "UPDATE artransaction  " + " SET exportstatus = " + String.valueOf(1)
					+ " where exists (select arc.artransaction_id "
					+ "\t\t\t\t\t\t\t\t\tfrom artransaction ar, invoiceheader ih, artransaction arc "
					+ "\t\t\t\t\t\t\t\t\twhere ar.artransaction_id = ? and "
					+ "\t\t\t\t\t\t\t\t\t\t\t\tar.invoiceheader_id = ih.parentinvoiceheader_id and "
					+ "\t\t\t\t\t\t\t\t\t\t\t\tih.invoiceheader_id != ih.parentinvoiceheader_id and "
					+ "\t\t\t\t\t\t\t\t\t\t\t\tih.invoiceheader_id = arc.invoiceheader_id and "
					+ "\t\t\t\t\t\t\t\t\t\t\t\tarc.artransaction_id = artransaction.artransaction_id)";

			stmtChild = con.prepareStatement(updateChildStmt);
			Iterator it = transactions.iterator();
			int rows = 0;
			while (it.hasNext()) {
				ARTransaction at = (ARTransaction) it.next();

				// set parameters in the statement
				stmt.setLong(1, at.getID());

				// execute the statement
				rows = stmt.executeUpdate();

				// handles the child transactions
				stmtChild.setLong(1, at.getID());
				rows = stmtChild.executeUpdate();
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
			DbUtils.close(stmtChild);
		}
	}

	public void resetExportedFlagOther(ArrayList transactions, int bookKeepingSystem) throws ServerArchipelException {
		resetExportedFlagOther(transactions, bookKeepingSystem, false);
	}

	/**
	 * When updateStatusToProcessed is true, or the system is neither 7 nor 8, only exportstatus is
	 * set to 1. Otherwise the user and timestamp are stamped as well, and the parameter order
	 * shifts.
	 */
	public void resetExportedFlagOther(ArrayList transactions, int bookKeepingSystem, boolean updateStatusToProcessed)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			Connection con = Transaction.getConnection();

			String updateStmt = "UPDATE artransaction SET exportstatus = ? "
					+ ((bookKeepingSystem == 7 || bookKeepingSystem == 8)
							&& !updateStatusToProcessed ? ", systemuser_id = ?, timestamp = ? " : "")
					+ "WHERE  artransaction_id = ? ";

			stmt = con.prepareStatement(updateStmt);
			// The position of the ID parameter depends on the SQL built above. It is 2 with the
			// short form and 4 when systemuser_id and timestamp are included. The condition below
			// must stay identical to the one in the SQL.
			int idx = 2;
			if ((bookKeepingSystem == 7 || bookKeepingSystem == 8)
					&& !updateStatusToProcessed) {
				// bookkeeping systems 7 and 8 get their own negative export status
				stmt.setInt(1, bookKeepingSystem == 7 ? -2 : -1);
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				idx = 4;
			} else
				stmt.setInt(1, 1);

			// A null list is allowed and updates nothing. The statement is still prepared and
			// closed.
			if (transactions != null) {
				Iterator it = transactions.iterator();
				while (it.hasNext()) {
					ARTransaction at = (ARTransaction) it.next();
					// set parameters in the statement
					stmt.setLong(idx, at.getID());
					stmt.execute();
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Sums the open debits of a customer with payment type 0 and either of the two transaction
	 * types. Rows with a null closing transaction count as open through nvl.
	 */
	public double getSumOfCashDelays(long customerID, long arTypeD1, long arTypeD2) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		double amount = 0.0;

		try {
			stmt = con.prepareStatement("select sum(amount) " + "\tfrom artransaction a "
					+ "\twhere a.billtocustomer_link_id = ? and " + "\t\t\t\ta.debitcredit = 'D' and "
					+ "\t\t\t\t(a.artransactiontype_id = ? or a.artransactiontype_id = ?) and "
					+ "\t\t\t\ta.paymenttype = 0 and "
					+ "\t\t\t\tnvl(a.closingtransaction_id, 0) = 0");
			stmt.setLong(1, customerID);
			stmt.setLong(2, arTypeD1);
			stmt.setLong(3, arTypeD2);

			rs = stmt.executeQuery();
			// An aggregate without GROUP BY always returns one row. When nothing matches, the sum
			// is SQL NULL, which getDouble reads as 0.0, so the else branch is not reached in
			// practice.
			if (rs.next()) {
				amount = rs.getDouble(1);
			} else {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return amount;
	}

	/**
	 * Fills cashDelays with the other open cash-delay debits of the customer, leaving out
	 * debitTransID. It returns true when their outstanding total equals amount, compared through
	 * compareDoubles rather than ==. For example, open debits of 100 with 40 applied and 50 with 0
	 * applied give 110. cashDelays is appended to even when false is returned, so the caller owns
	 * the list.
	 */
	public boolean canCloseCashDelaysTransactions(long customerID, long arTypeD1, double amount, long debitTransID,
			List<ARTransaction> cashDelays) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = con.prepareStatement(" select artransaction_id, amount, totalAppliedAmount  \n" + " from artransaction  \n"
					+ "\twhere billtocustomer_link_id = ? and " + "\t\t\t\tdebitcredit = 'D' and "
					+ "\t\t\t\tartransactiontype_id = ? and "
					+ "\t\t\t\tisOpen_yn = 'Y' and        artransaction_id <> ? and        paymentType = 0 ");
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, arTypeD1);
			stmt.setLong(idx++, debitTransID);

			rs = stmt.executeQuery();
			double remainingValueToPay = 0.0;
			while (rs.next()) {
				ARTransaction ar = new ARTransaction();
				ar.setID(rs.getLong(1));
				ar.setAmount(rs.getDouble(2));
				ar.setTotalAppliedAmount(rs.getDouble(3));

				// The outstanding part of each debit is amount minus the total already applied.
				remainingValueToPay += ar.getAmount() - ar.getTotalAppliedAmount();
				cashDelays.add(ar);
			}

			return ABSNumberUtils.compareDoubles(remainingValueToPay, amount) == 0;

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;
	}

	/**
	 * True when the ledger account belongs to a turnover group that has at least one tax group.
	 */
	public boolean isVATLineFIBU(long atLedgerAccID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {
			stmt = con.prepareStatement(
					"select taxgroup.taxgroup_id from taxgroup \n" + "where taxgroup.turnovergroup_id in \n"
							+ "(select ledgeracctsperturnovergroup.turnovergroup_id \n"
							+ "from ledgeraccounts, ledgeracctsperturnovergroup \n"
							+ "where ledgeraccounts.ledgeraccounts_id = ledgeracctsperturnovergroup.ledgeraccounts_id \n"
							+ "and ledgeraccounts.ledgeraccounts_id = ?)");
			stmt.setLong(1, atLedgerAccID);
			rs = stmt.executeQuery();
			if (rs.next())
				result = true;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Returns [export code, tax rate, isVATLine] from the first matching row, or an empty list
	 * when nothing matches. When the ledger account has a tax group and the customer's country
	 * differs from that tax group's country, the export code and rate come from the tax group with
	 * the same code in the customer's country. A missing export code is replaced by "0".
	 */
	public ArrayList getTaxInfo(long arTransactionId, long ledgerAccountId, boolean isConsolidated)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList taxInfo = new ArrayList();

		String sqlStatement = "select la.taxgroup_id,       c.country_id,       tg1.exportcode,       tg1.taxrate,       tg1.country_id,"
				+ "       (select tg2.exportcode          from taxgroup tg2         where tg2.code = tg1.code           and tg2.country_id = c.country_id) foreign_cust_tgCode,"
				+ "       (select tg2.taxrate          from taxgroup tg2         where tg2.code = tg1.code           and tg2.country_id = c.country_id) foreign_cust_tgRate,"
				+ "        (select 1          from taxgroup tg3, ledgeracctsperturnovergroup latg          where latg.ledgeraccounts_id = la.ledgeraccounts_id            and latg.turnovergroup_id = tg3.turnovergroup_id and rownum = 1) isVATLine"
				+ "     from artransaction         ar,       artransledgeraccounts atla,       customer              c,       ledgeraccounts        la"
				+ "  left outer join taxgroup tg1 on tg1.taxgroup_id = la.taxgroup_id where ar.artransaction_id = atla.artransaction_id   and atla.ledgeraccounts_id = la.ledgeraccounts_id   and ar.billtocustomer_link_id = c.customer_id"
				+ (isConsolidated
								? "   and ar.parentartransaction_id = ?"
								: " and ar.artransaction_id = ?")
				+ "   and la.ledgeraccounts_id = ?";

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, arTransactionId);
			stmt.setLong(2, ledgerAccountId);
			rs = stmt.executeQuery();

			if (rs.next()) {
				long taxId = rs.getLong(1);
				// A null or 0 tax group means no foreign lookup is possible, so the tax group's
				// own values are used.
				if (!rs.wasNull() && taxId != 0 && rs.getLong(2) != rs.getLong(5)) {
					String exportCode = rs.getString(6);
					if (rs.wasNull())
						taxInfo.add("0");
					else
						taxInfo.add(exportCode);
					// A missing foreign tax group gives a rate of 0.0, because getDouble maps NULL
					// to 0.
					taxInfo.add(rs.getDouble(7));

				} else {
					String exportCode = rs.getString(3);
					if (rs.wasNull())
						taxInfo.add("0");
					else
						taxInfo.add(exportCode);

					taxInfo.add(rs.getDouble(4));
				}
				// isVATLine is 1 when the subquery finds a row. If it is null, getInt returns 0.
				taxInfo.add(rs.getInt(8));
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return taxInfo;
	}

	/**
	 * Returns [export code, rate] of the tax group assigned directly to the ledger account, or
	 * null when it has none.
	 */
	public ArrayList getTaxInfoLedgerAccount(ARTransLedgerAccounts atLedgerAcc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = " select " + " taxgroup.exportcode," + " taxgroup.taxrate" + " from taxgroup";

		sqlStatement = sqlStatement + ", ledgeraccounts "
				+ "where ledgeraccounts.ledgeraccounts_id = ? and ledgeraccounts.taxgroup_id = taxgroup.taxgroup_id ";

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, atLedgerAcc.getLedgerAccount().getID());
			rs = stmt.executeQuery();

			if (rs.next()) {
				ArrayList taxInfo = new ArrayList(2);
				String code = rs.getString(1);
				double rate = rs.getDouble(2);

				taxInfo.add(0, code);
				taxInfo.add(1, Double.valueOf(rate));

				return taxInfo;
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	/**
	 * Same result shape as getTaxInfoLedgerAccount, but resolved through the account's turnover
	 * groups. When several tax groups match, the first row returned wins, because the query has no
	 * ORDER BY.
	 */
	public ArrayList getTaxInfoViaTurnoverGroup(ARTransLedgerAccounts atLedgerAcc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = " select tx.exportcode, tx.taxrate  from taxgroup tx "
				+ " where tx.turnovergroup_id in " + "       (select lat.turnovergroup_id "
				+ "           from ledgeracctsperturnovergroup lat " + "          where lat.ledgeraccounts_id = ?)";

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, atLedgerAcc.getLedgerAccount().getID());
			rs = stmt.executeQuery();

			if (rs.next()) {
				ArrayList taxInfo = new ArrayList(2);
				String code = rs.getString(1);
				double rate = rs.getDouble(2);

				taxInfo.add(0, code);
				taxInfo.add(1, Double.valueOf(rate));

				return taxInfo;
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	/**
	 * Returns the transaction amount minus the sum of its details when they differ by more than
	 * 1e-7. Returns 0 when they balance or when there are no details, because the join then yields
	 * no group.
	 */
	public double getNotInBalanceAmount(long arTransactionID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		double result = 0;

		try {
			stmt = con.prepareStatement("select a.amount - sum(ad.amount) "
					+ "\tfrom artransaction a, artransactiondetail ad "
					+ "\twhere a.artransaction_id = ad.artransaction_id and        a.artransaction_id = ? "
					+ "\tgroup by a.artransaction_id, a.amount "
					+ "\thaving abs(a.amount - sum(ad.amount)) > 0.0000001");
			stmt.setLong(1, arTransactionID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				result = rs.getDouble(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Sums the amounts of the children of the given parent, leaving out the parent row itself.
	 * Returns 0.0 when there are no children. The caller supplies the connection.
	 */
	public double getAmountChildRecords(Connection con, long arTransactionID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		double result = 0;

		try {
			stmt = con.prepareStatement("select sum(a.amount) " + "\tfrom artransaction a "
					+ "\twhere a.parentartransaction_id <> a.artransaction_id and  a.parentartransaction_id = ? ");
			stmt.setLong(1, arTransactionID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				result = rs.getDouble(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	public ArrayList getARTransactionsforChildInvoiceOfConsolidatedInvoice(long parentARTransactionID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = null;
		try {
			// FOR UPDATE locks the child transactions until the surrounding transaction ends.
			String sqlStatement = "select ar.artransaction_id " + "\tfrom artransaction arp, invoiceheader ih, artransaction ar "
					+ "\twhere arp.invoiceheader_id = ih.parentinvoiceheader_id and " + "\t\t\t\tih.parentinvoiceheader_id != ih.invoiceheader_id and "
					+ "\t\t\t\tih.invoiceheader_id = ar.invoiceheader_id and " + "\t\t\t\tarp.artransaction_id = ? for update of ar.artransaction_id";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, parentARTransactionID);
			rs = stmt.executeQuery();
			data = new ArrayList<ARTransaction>();
			while (rs.next()) {
				ARTransaction arTrans = new ARTransaction(rs.getLong(1));
				data.add(arTrans);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return data;
	}

	/**
	 * Unclosed transactions of one debit/credit side linked through statement lines of the invoice
	 * header, oldest transaction date first. Each one is fully loaded, at one extra load per row.
	 */
	public ArrayList getAllForCreditCardTransaction(long invoiceHeaderID, String creditDebit)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = null;

		try {
			String sqlStatement = "select a.artransaction_id from artransaction a, statementline b where b.invoiceheader_id = ? and "
					+ "b.artransaction_id = a.artransaction_id and nvl(a.closingtransaction_id, 0) = 0 and "
					+ "a.debitcredit = ? order by b.transactiondate asc ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeaderID);
			stmt.setString(2, creditDebit);

			rs = stmt.executeQuery();
			data = new ArrayList<ARTransaction>();
			while (rs.next()) {
				ARTransaction artransaction = new ARTransaction(rs.getLong(1));
				loadInfo(artransaction);
				data.add(artransaction);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return data;

	}

	public ArrayList getAllOpenForInvoiceHeader(long invoiceHeaderID, String creditDebit) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = null;

		try {
			String sqlStatement = "select a.artransaction_id from artransaction a where a.invoiceheader_id = ? and "
					+ "nvl(a.closingtransaction_id, 0) = 0 and " + "a.debitcredit = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeaderID);
			stmt.setString(2, creditDebit);

			rs = stmt.executeQuery();
			data = new ArrayList<ARTransaction>();
			while (rs.next()) {
				ARTransaction artransaction = new ARTransaction(rs.getLong(1));
				loadInfo(artransaction);
				data.add(artransaction);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return data;

	}

	/**
	 * True only when the customer in the business unit has an open credit of transaction type
	 * number 5 and at least one open transaction of any kind. SQL errors yield false.
	 */
	public boolean existsOpenCreditsDebits(long customerID, long buID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT AR.ARTRANSACTION_ID FROM  ARTRANSACTION AR, ARTRANSACTIONTYPE ART "
					+ "WHERE AR.BILLTOCUSTOMER_LINK_ID = ? AND AR.BUSINESSUNIT_ID = ? " + "AND AR.DEBITCREDIT = 'C' "
					+ "AND AR.ARTRANSACTIONTYPE_ID = ART.ARTRANSACTIONTYPE_ID " + "AND ART.TYPENUMBER = ? " + "AND ART.DEBITCREDIT = 'C' "
					+ "AND AR.ISOPEN_YN = 'Y' ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, buID);
			stmt.setInt(3, 5);
			rs = stmt.executeQuery();

			// no open credit of the requested type
			if (!rs.next() || rs.getLong(1) <= 0) {
				return false;
			}

			// Closing the first statement also closes its result set, so rs can be reassigned. The
			// finally block only closes the second pair.
			stmt.close();
			sqlStatement = "SELECT AR.ARTRANSACTION_ID FROM  ARTRANSACTION AR "
					+ " WHERE AR.BILLTOCUSTOMER_LINK_ID = ? AND AR.BUSINESSUNIT_ID = ? " + " AND AR.ISOPEN_YN = 'Y' ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, buID);
			rs = stmt.executeQuery();

			if (!rs.next() || rs.getLong(1) <= 0) {
				return false;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return true;
	}

}
