package obvatia.dal.billing;

import obvatia.bl.billing.ARTransLedgerAccounts;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.CashApplication;
import obvatia.bl.billing.LedgerAccount;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;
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

@Repository
public class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IOpenAmountARTransaction {

	private PDARTransactionType pdARTransactionType;

	private PDCashApplication pdCashApplication;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Compense a credit and a discount on debtor side
	 * @param at ARTransaction
	 * @param typeNo type number of the transaction
	 * @throws ServerArchipelException
	 */
	public void compensateDebitDiscount(ARTransaction at, int typeNo) throws ServerArchipelException {
		// Only debit transactions of type number 4 get a compensating discount credit; others are
		// left untouched.
		if ("D".equals(at.getDebitCredit())
				&& at.getARTransactionType().getTypeNumber() == 4) {
			ARTransaction atDC = new ARTransaction();
			atDC.setDebitCredit("C");
			atDC.setARTransactionType((ARTransactionType) pdARTransactionType.getARTransactionType("C", typeNo));
			atDC.setAmount(at.getAmount());
			atDC.setInvoiceNumber(0L);
			atDC.setInvoiceHeader(null);
			atDC.setBusinessUnit(at.getBusinessUnit());
			atDC.setBillToCustomerLinK(at.getBillToCustomerLinK());
			atDC.setCurrency(at.getCurrency());
			atDC.setArtransactionDate(at.getArtransactionDate());
			atDC.setPaymenttype(4);
			atDC.setExportStatus(0);

			// A matching credit for the same unit, date, customer, type, invoice 0, remit id and
			// side is reused instead of creating a duplicate.
			long otherArTransactionSimilarWithArDebitID = verifyIfAnyOtherTransactionExist(atDC.getBusinessUnit().getID(),
					atDC.getArtransactionDate(), atDC.getBillToCustomerLinK().getID(), atDC.getARTransactionType().getID(),
					atDC.getInvoiceNumber(), atDC.getRemitIdentification(), atDC.getDebitCredit());

			if (otherArTransactionSimilarWithArDebitID == -1L) {
				// First credit discount. Creating a new discount credit.
				create(atDC);
			} else {
				// A similar discount credit exists already. Add this amount to the existing one.
				atDC.setID(otherArTransactionSimilarWithArDebitID);
				ArrayList ar = new ArrayList();
				ar.add(Long.valueOf(otherArTransactionSimilarWithArDebitID));
				// Adds this debit's amount to the existing credit's open difference.
				updateAmountForOpenDiference(atDC.getAmount(), ar);
			}

			// creating cash application between discount transactions
			List<CashApplication> cashApplications = new ArrayList<CashApplication>();
			try {
				// The lookup uses atDC's id, which must already be set by create or setID above.
				cashApplications = pdCashApplication.getCashApplicationsForSelectedPayment(at.getID(), atDC.getID(), -1L);
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handle(e);
			}

			// The application is created only once per debit/credit pair, so repeated calls don't
			// double-apply. If the lookup failed, the list stays empty and an application is still
			// created.
			if (cashApplications.isEmpty()) {
				Date dateToday = new Date(System.currentTimeMillis());
				Timestamp timestampToday = new Timestamp(System.currentTimeMillis());
				long currentSystemUserID = getSession().getSysUserProfile().getID();

				CashApplication caDC = new CashApplication();
				caDC.setCreditARTransaction(atDC);
				caDC.setDebitARTransaction(at);
				caDC.setApplyDate(dateToday);
				caDC.setApplyTimestamp(timestampToday);
				caDC.setApplySystemUserID(currentSystemUserID);
				caDC.setAmount(at.getAmount());
				caDC.setUnapplyDate(null);
				caDC.setUnapplyTimestamp(null);
				caDC.setUnapplySystemUserID(-1L);
				caDC.setUnapplied_YN(false);
				caDC.setOrigin((byte) 1);
				genericCreate(caDC);
			}
		}
	}

	/**
	 * Compense a discount and a debit on debtor side
	 * @param at ARTransaction
	 * @param am amount
	 * @param typeNo type number of the transaction
	 * @throws ServerArchipelException
	 */
	public void compensateCreditDiscount(ARTransaction at, double am, int typeNo) throws ServerArchipelException {
		// Proceeds only if the open amount still covers am. Example: amount 100, applied 60, am 40
		// gives 0 and passes; am 41 is skipped.
		if (at.getAmount() - at.getTotalAppliedAmount() - am >= 0.0) {
			CashApplication ca = null;
			try {
				ca = pdCashApplication.getDiscountCredit(at.getID());
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handle(e);
			}
			if (ca != null) {
				// load the discount credit applied to the specified transaction
				ARTransaction atDC = ca.getCreditARTransaction();
				load(atDC);

				ARTransaction atDD = new ARTransaction();
				atDD.setDebitCredit("D");
				atDD.setARTransactionType((ARTransactionType) pdARTransactionType.getARTransactionType("D", typeNo));
				atDD.setAmount(atDC.getAmount());
				atDD.setInvoiceNumber(0L);
				atDD.setInvoiceHeader(null);
				atDD.setBusinessUnit(atDC.getBusinessUnit());
				atDD.setBillToCustomerLinK(atDC.getBillToCustomerLinK());
				atDD.setCurrency(atDC.getCurrency());
				atDD.setArtransactionDate(atDC.getArtransactionDate());
				atDD.setPaymenttype(4);
				atDD.setExportStatus(0);

				// The new debit must be created before caDD refers to it.
				create(atDD);

				Date dateToday = new Date(System.currentTimeMillis());
				Timestamp timestampToday = new Timestamp(System.currentTimeMillis());
				long currentSystemUserID = getSession().getSysUserProfile().getID();

				// The old discount application is unapplied, not deleted, so its history stays. A
				// new debit then takes over the full discount credit amount.
				ca.setUnapplied_YN(true);
				ca.setUnapplyDate(dateToday);
				ca.setUnapplySystemUserID(currentSystemUserID);
				ca.setUnapplyTimestamp(timestampToday);
				genericStore(ca);

				CashApplication caDD = new CashApplication();
				caDD.setCreditARTransaction(atDC);
				caDD.setDebitARTransaction(atDD);
				caDD.setApplyDate(dateToday);
				caDD.setApplyTimestamp(timestampToday);
				caDD.setApplySystemUserID(currentSystemUserID);
				caDD.setAmount(atDC.getAmount());
				caDD.setUnapplyDate(null);
				caDD.setUnapplyTimestamp(null);
				caDD.setUnapplySystemUserID(-1L);
				caDD.setUnapplied_YN(false);
				caDD.setOrigin((byte) 1);
				genericCreate(caDD);

				// the discount credit becomes its own original transaction
				atDC.setOriginalArtransaction(atDC.getID());

				store(atDC);
			}
		}
	}

	/**
	 * Returns the transaction's own origin for origin 20 with payment type 14, otherwise 1
	 * @param writeOffRTrans
	 */
	private static byte getOriginValue(ARTransaction writeOffRTrans) {
		// Origin 20 with payment type 14 keeps its own origin; everything else maps to 1.
		return (writeOffRTrans.getOrigin() == 20 &&
				writeOffRTrans.getPaymenttype() == 14 ? Integer.valueOf(writeOffRTrans.getOrigin()).byteValue()
						: (byte) 1);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps UI/filter property names to SQL column expressions of the list query. Aliases such
		// as A, C, CL1, CL2, H, IHC and VDELTOCUST must exist in that query. Unknown names throw
		// IllegalArgumentException.
		if (property.equals("ARTransactionID")) {
			return "A.ARTRANSACTION_ID";
		} else if (property.equals("BillToCustomerLinK")) {
			return "A.BILLTOCUSTOMER_LINK_ID";
		} else if (property.equals("DelToCustomerLink")) {
			return "A.DELTOCUSTOMER_LINK_ID";
		} else if ("customer".equals(property)) {
			return "CL1.CUSTOMER_ID";
		}  else if (property.equals("deltocustomer_number")) {
			return "CL2.CUSTOMERNUMBER";
		} else if (property.equals("deltocustomer_name")) {
			return "CL2.NAME";
		} else if (property.equals("currency_code")) {
			return "CURRENCY.CODE";
		} else if ("route_number".equals(property)) {
			return "ROUTE.ROUTENUMBER";
		} else if ("closingtrans_remit".equals(property)) {
			return "B.REMITIDENTIFICATION";
		} else if (property.equals("ArtransactionDate")) {
			return "A.ARTRANSACTIONDATE";
		} else if (property.equals("DebitCredit")) {
			return "A.DEBITCREDIT";
		} else if (property.equals("Amount")) {
			return "A.AMOUNT";
		} else if (property.equals("OpenAmount")) {
			// The open amount is computed in SQL as amount minus total applied.
			return "A.AMOUNT - A.TOTALAPPLIEDAMOUNT";
		} else if (property.equals("RemitIdentification")) {
			return "A.REMITIDENTIFICATION";
		} else if (property.equals("Paymenttype")) {
			return "A.PAYMENTTYPE";
		} else if (property.equals("InvoiceNumber")) {
			return "A.INVOICENUMBER";
		} else if (property.equals("Remark")) {
			return "A.REMARK";
		} else if (property.equals("ARTransactionType")) {
			return "C.TYPENUMBER";
		} else if (property.equals("RemitBatch")) {
			return "A.REMITBATCH_ID";
		} else if (property.equals("BusinessUnit")) {
			return "A.BUSINESSUNIT_ID";
		} else if ("type_predefined".equals(property)) {
			return "C.PREDEFINED";
		} else if ("id".equals(property)) {
			return "A.ARTRANSACTION_ID";
		} else if (property.equals("exportStatus")) {
			return "A.EXPORTSTATUS";
		} else if (property.equals("ArtransactionDate_trunc")) {
			return "TRUNC(A.ARTRANSACTIONDATE)";
		} else if (property.equals("billtocustomer_number")) {
			return "CL1.CUSTOMERNUMBER";
		} else if (property.equals("billtocustomer_name")) {
			return "CL1.NAME";
		} else if (property.equals("cluster")) {
			return "CC.CODE";
		} else if (property.equals("CLIENT_NR")) {
			return "IHC.CLIENTNUMBER";
		} else if (property.equals("CLIENT_NAME")) {
			return "IHC.NAME";
		} else if (property.equals("CLIENT_ROOM")) {
			return "IHC.ROOMNUMBER";
		} else if (property.equals("CLIENT_TYPE")) {
			return "IHC.CLIENTTYPE";
		} else if (property.equals("CLIENT_DEBITOR_NR")) {
			return "CBI.DEBTORNUMBER";
		} else if (property.equals("dueDate")) {
			return "(SELECT IHE.PAYMENTTERMSDUEDATE\n"
					+ "         FROM INVOICEHEADEREXTRAINFO IHE\n"
					+ "         WHERE H.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID)";
		} else if (property.equals("DaysPastDue")) {
			// Days past due is the absolute day difference between today and the invoice due date,
			// minus 1.
			return "abs(getDateDiff(sysdate, (SELECT IHE.PAYMENTTERMSDUEDATE\n"
					+ "         FROM INVOICEHEADEREXTRAINFO IHE\n"
					+ "         WHERE H.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID))-1)";
		} else if (property.equals("EXTENDED_DELTO_NUMBER")) {
			return "CL2.CUSTOMERNUMBER";
		} else if (property.equals("EXTENDED_DELTO_SEARCHANAME")) {
			return "VDELTOCUST.SEARCHNAME";
		} else if (property.equals("EXTENDED_BILLTO_NUMBER")) {
			return "CL1.CUSTOMERNUMBER";
		} else if (property.equals("EXTENDED_BILLTO_SEARCHANAME")) {
			return "(SELECT BILLTOCUST.SEARCHNAME FROM CUSTOMER BILLTOCUST WHERE BILLTOCUST.CUSTOMER_ID = A.BILLTOCUSTOMER_LINK_ID)";
		} else if (property.equals("EXTENDED_PAYBY_NUMBER")) {
			return "VPAYBY.CUSTOMERNUMBER";
		} else if (property.equals("EXTENDED_PAYBY_SEARCHANAME")) {
			return "VPAYBY.SEARCHNAME";
		} else if (property.equals("EXTENDED_COMMON_NUMBER")) {
			return "VDELTOCUST.COMMONCUSTNR";
		} else if (property.equals("EXTENDED_COMMON_SEARCHANAME")) {
			return "VDELTOCUST.COMMONSEARCHNAME";
		} else if (property.equals("EXTENDED_MASTERACC_NUMBER")) {
			return "VDELTOCUST.MACCUSTNR";
		} else if (property.equals("EXTENDED_MASTERACC_SEARCHANAME")) {
			return "VDELTOCUST.MACSEARCHNAME";
		} else if (property.equals("EXTENDED_CHAIN_CODE")) {
			return "VDELTOCUST.CHCODE";
		} else if (property.equals("EXTENDED_INVOICE_FREQUENCY")) {
			return "H.INVOICEFREQUENCY_ID";
		} else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * Get the amount distributed to the tax-groups for a specified ARTransaction
	 * @param artrans
	 * @throws ServerArchipelException
	 */
	public double getTaxAmount(ARTransaction artrans) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		double taxAmount = 0.0;

		artrans.getCurrency().getInvoiceAmountDecimals();
		String sqlStatement = null;
		try {
			// Sums detail amounts whose turnover group appears in any tax group. DISTINCT keeps a
			// turnover group used by several tax groups from being counted more than once.
			sqlStatement = "SELECT sum(AD.AMOUNT) FROM ARTRANSACTIONDETAIL AD, (select distinct taxgroup.turnovergroup_id from taxgroup) tg "
					+ "WHERE AD.TURNOVERGROUP_ID = tg.turnovergroup_id and AD.ARTRANSACTION_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, artrans.getID());
			rs = stmt.executeQuery();
			// An aggregate query always returns one row. When no detail matches, the SUM is NULL,
			// getDouble yields 0.0, and the else branch is not reached.
			if (rs.next()) {
				taxAmount = rs.getDouble(1);
			} else {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return taxAmount;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return taxAmount;
	}

	/**
	 * Distribute an ARTransaction to the ledger-accounts as defined in [TURNOVERGROUP -> LEDGERACCOUNT]
	 * and add some records in ARTRANSLEDGERACCOUNTS
	 * @param artrans
	 * @throws ServerArchipelException
	 */
	public double processTransaction(ARTransaction artrans) throws ServerArchipelException {
		double retValue = 0.0;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList arTransLedgerAccounts = new ArrayList();
		long previousTournoverGroup = -1L;
		double amountPerTournoverGroup = 0.0;
		double amount = 0.0;

		int noOfDecimals = artrans.getCurrency().getInvoiceAmountDecimals();
		String sqlStatement = null;
		// verify if for each tournoverGroup from arTransDet has at least one ledgeraccount defined
		try {
			// Lists turnover group codes of the transaction's details that have neither a generic
			// ledger account nor a country/market-segment specific link for the delivery customer.
			// Any hit aborts processing before anything is written.
			sqlStatement = "select t.code \n"
					+ "from artransactiondetail a, turnovergroup t\n"
					+ "where a.turnovergroup_id = t.turnovergroup_id and\n"
					+ "			a.artransaction_id = ? and\n"
					+ "			not exists (select l.turnovergroup_id from LEDGERACCTSPERTURNOVERGROUP l\n"
					+ "						where l.turnovergroup_id = a.turnovergroup_id  ";

			sqlStatement += "						union all\n"
					+ "						select s.turnovergroup_id from SPECIFICLEDGERACCOUNTLINK s, customer c, artransaction aa\n"
					+ "						where s.turnovergroup_id = a.turnovergroup_id and\n"
					+ "									a.artransaction_id = aa.artransaction_id and\n"
					+ "									aa.deltocustomer_link_id = c.customer_id and\n"
					+ "									s.country_id = c.country_id and\n"
					+ "									s.marketsegment_id = c.marketsegment_id)";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, artrans.getID());
			rs = stmt.executeQuery();
			StringBuilder msgSB = new StringBuilder();
			while (rs.next()) {
				msgSB.append(rs.getString(1) + ", ");
			}
			stmt.close();

			String msg = msgSB.toString();

			// The message ends with ", " after each code, and the last two characters are cut off
			// before reporting.
			if (msg.length() > 0) {
				throw new ServerArchipelException(getResourceBundle().getString("msgNo_LedgerAccounts_are_defined")
						+ " " + msg.substring(0, msg.length() - 2) + "!", "");
			}
			// The tax amount is rounded to the currency's invoice decimals and stored on the
			// transaction before the distribution.
			artrans.setTaxAmount(ABSNumberUtils.round(getTaxAmount(artrans), noOfDecimals));

			// Generic ledger accounts are used only when no specific link exists for the delivery
			// customer's country and market segment. The second branch supplies the specific ones,
			// so each detail is distributed by exactly one of the two sources.
			sqlStatement = "SELECT AD.ARTRANSACTION_ID, AD.TURNOVERGROUP_ID turnoverGroupID, AD.AMOUNT, LA.LEDGERACCOUNTS_ID,"
					+ " LA.PERCENTAGE, AD.BUSINESSUNIT_ID \n"
					+ "FROM ARTRANSACTIONDETAIL AD, LEDGERACCTSPERTURNOVERGROUP LA  , ARTRANSACTION AT "
					+ "left outer join CUSTOMER C on C.CUSTOMER_ID = AT.DELTOCUSTOMER_LINK_ID \n"
					+ "WHERE AD.TURNOVERGROUP_ID = LA.TURNOVERGROUP_ID AND \n"
					+ "        AD.ARTRANSACTION_ID = ? and\n"
					+ "        AD.ARTRANSACTION_ID = AT.ARTRANSACTION_ID and\n"
					+ "        NOT EXISTS (SELECT SLA.LEDGERACCOUNTS_ID FROM SPECIFICLEDGERACCOUNTLINK SLA "
					+ "WHERE  SLA.TURNOVERGROUP_ID = AD.TURNOVERGROUP_ID AND SLA.COUNTRY_ID = C.COUNTRY_ID AND  SLA.MARKETSEGMENT_ID = C.MARKETSEGMENT_ID) "
					+ " ";

			sqlStatement += " UNION ALL \n"
					+ "SELECT AD.ARTRANSACTION_ID, AD.TURNOVERGROUP_ID turnoverGroupID, AD.AMOUNT, SLA.LEDGERACCOUNTS_ID, SLA.PERCENTAGE, AD.BUSINESSUNIT_ID \n"
					+ "FROM ARTRANSACTIONDETAIL AD, SPECIFICLEDGERACCOUNTLINK SLA , ARTRANSACTION AT, CUSTOMER C \n"
					+ "WHERE AD.TURNOVERGROUP_ID = SLA.TURNOVERGROUP_ID AND \n"
					+ "        AD.ARTRANSACTION_ID = ? and\n"
					+ "        AD.ARTRANSACTION_ID = AT.ARTRANSACTION_ID and C.CUSTOMER_ID = AT.DELTOCUSTOMER_LINK_ID and\n"
					+ "        SLA.COUNTRY_ID = C.COUNTRY_ID AND SLA.MARKETSEGMENT_ID = C.MARKETSEGMENT_ID "
					+ "ORDER BY turnoverGroupID  ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, artrans.getID());
			// The same transaction id is bound once for each branch of the UNION.
			stmt.setLong(2, artrans.getID());

			rs = stmt.executeQuery();
			double X = 0.0;
			double percX = 100.0;

			while (rs.next()) {

				long tournoverGroup = rs.getLong(2);
				amount = rs.getDouble(3);
				long ledgerAccId = rs.getLong(4);
				double percentage = rs.getDouble(5);
				long buID = rs.getInt(6);
				ARTransLedgerAccounts tla = new ARTransLedgerAccounts();
				boolean bExist = false;
				Iterator it = arTransLedgerAccounts.iterator();

				while (it.hasNext()) {
					ARTransLedgerAccounts tlacc = (ARTransLedgerAccounts) it.next();

					// Rows for the same ledger account and business unit are merged into one
					// ARTransLedgerAccounts entry, so one record is written per account/unit pair
					// across all turnover groups.
					if (tlacc.getLedgerAccount().getID() == ledgerAccId && tlacc.getBusinessUnit().getID() == buID) {
						tla = tlacc;
						bExist = true;
						break;
					}
				}
				if (!bExist) {
					tla.setArtransaction(artrans);
					tla.setLedgerAccount(new LedgerAccount(ledgerAccId));
					tla.setBusinessUnit(new BusinessUnit(buID));
					arTransLedgerAccounts.add(tla);
				}

				tla.setDbFlag('I');
				// Each share is rounded to the invoice decimals. Example: amount 100.00 split
				// 33.33% / 33.33% / 33.34% gives 33.33, 33.33 and then 33.34 from the remainder,
				// so the group's shares sum exactly to its detail amount.
				double lX = ABSNumberUtils.round(amount * percentage/100.0,noOfDecimals);
				// Rows arrive ordered by turnover group, so a change of group id resets the
				// remainder X and the remaining percentage. This only works while the UNION keeps
				// its ORDER BY turnoverGroupID.
				if (tournoverGroup != previousTournoverGroup) {
					percX = 100.0;
					X = amount;
				} else {
					// the last share of a turnover group takes the remaining amount
					if ((percX - percentage) == 0.0)
						lX = X;
				}
				// Accumulated amounts are held at 6 decimals regardless of the currency's invoice
				// decimals.
				tla.setAmount(ABSNumberUtils.round(tla.getAmount() + lX, 6));
				X = X - lX;
				percX = percX - percentage;

				previousTournoverGroup = tournoverGroup;
			}

			// save the accounts distribution
			Iterator it = arTransLedgerAccounts.iterator();
			while (it.hasNext()) {
				ARTransLedgerAccounts tlacc = (ARTransLedgerAccounts) it.next();
				genericCreate(tlacc);
				retValue = ABSNumberUtils.round(retValue + tlacc.getAmount(), 6);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return retValue;

		} finally {
			DbUtils.close(rs, stmt);
		}

		return retValue;

	}

	/**
	 * Remove the distribution to ledger accounts for an ARTransaction and reset its export status
	 * @param transactions
	 * @throws ServerArchipelException
	 */
	public void resetProcessedFlag(ArrayList transactions) throws ServerArchipelException {

		// Both statements are reused for every transaction in the list. Deleting the ledger
		// distribution and resetting exportstatus to 0 lets processTransaction run again. SQL
		// errors go to the handler and are not rethrown.
		String sqlDel = "DELETE FROM artransledgeraccounts WHERE artransaction_id = ?";
		String sqlUpd = "UPDATE artransaction SET exportstatus = 0 WHERE  artransaction_id = ? ";

		Connection con = Transaction.getConnection();
		try (PreparedStatement stmtDel = con.prepareStatement(sqlDel); PreparedStatement stmtUpd = con.prepareStatement(sqlUpd)) {

			Iterator it = transactions.iterator();
			while (it.hasNext()) {
				ARTransaction at = (ARTransaction) it.next();
				stmtDel.setLong(1, at.getID());
				stmtDel.execute();

				stmtUpd.setLong(1, at.getID());
				stmtUpd.execute();
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Remove the EXPORTSTATUS from transactions
	 * @param transactions
	 * @param updateStatusToProcessed
	 * @throws ServerArchipelException
	 */
	public void resetExportedFlag(ArrayList transactions, boolean updateStatusToProcessed) throws ServerArchipelException {

		int bookKeepingSystem = systemSettingsAndModulesMgr.getIntSettingValue("BOOKKEEPINGSYSTEM");

		// Bookkeeping systems 2 and 3 use the Fibu reset; all others use the generic path, which
		// honours updateStatusToProcessed.
		if ((bookKeepingSystem == 2) || (bookKeepingSystem == 3)) {
			resetExportedFlagFibu(transactions);
		} else {
			resetExportedFlagOther(transactions, bookKeepingSystem, updateStatusToProcessed);
		}
	}

}
