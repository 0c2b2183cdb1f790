/*
 * Persists cash applications in CASHAPPLICATION; each links a debit AR transaction to a credit one
 * for an amount and keeps apply and unapply audit data. The constructor builds the SQL the base
 * delegate runs, and loadInfo, create and store read and bind it in TABLE_FIELDS order. The create
 * and store hooks both call PDARTransaction so the linked debit and credit transactions are
 * updated, and the store hook first reloads the row as the database holds it. The finders go
 * through read and readFirst and, except getWriteOffCashApplicationTransaction, return only
 * applications whose UNAPPLIED_YN is N.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.CashApplication;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDCashApplication extends PersistenceDelegate<CashApplication> {

	/**
	 * Used by both hooks below, once for the debit side and then once for the credit side of the
	 * application.
	 */
	private PDARTransaction pdARTransaction;

	public PDCashApplication() {
		// Fourteen columns with the ID first, matching getParams(14); apply and unapply each come
		// as a date, a timestamp and a user ID.
		TABLE_FIELDS = "CASHAPPLICATION_ID, DEBITARTRANSACTION_ID, CREDITARTRANSACTION_ID, AMOUNT, APPLYDATE, APPLYTIMESTAMP, APPLYSYSTEMUSER_ID, UNAPPLIED_YN, UNAPPLYDATE, UNAPPLYTIMESTAMP, UNAPPLYSYSTEMUSER_ID, ORIGIN, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "CASHAPPLICATION";
		TABLENAME_ID = "CASHAPPLICATION_ID";
		LOAD = "select " + TABLE_FIELDS + " from CASHAPPLICATION where CASHAPPLICATION_ID = ?";
		CREATE = "insert into CASHAPPLICATION (" + TABLE_FIELDS + ") values (" + getParams(14) + ")";
		// The ID sits in the WHERE, after 13 SET values, and createOrStore binds in the same
		// order.
		STORE = "update CASHAPPLICATION set DEBITARTRANSACTION_ID = ?, CREDITARTRANSACTION_ID = ?, AMOUNT = ?, APPLYDATE = ?, APPLYTIMESTAMP = ?, APPLYSYSTEMUSER_ID = ?, UNAPPLIED_YN = ?, UNAPPLYDATE = ?, UNAPPLYTIMESTAMP = ?, UNAPPLYSYSTEMUSER_ID = ?, ORIGIN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CASHAPPLICATION_ID = ?";
		REMOVE = "delete from CASHAPPLICATION where CASHAPPLICATION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CASHAPPLICATION where CASHAPPLICATION_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CashApplication po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// When no row has the ID, an SQLException with vendor code 1403 is thrown before
				// anything is read.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CashApplication po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, CashApplication po, int idx) throws SQLException {
		long debitARTransactionID = rs.getLong(idx++);
		// getLong gives 0 for NULL, so wasNull is checked right after it to set a null reference
		// rather than a transaction with ID 0.
		po.setDebitARTransaction(rs.wasNull() ? null : new ARTransaction(debitARTransactionID));
		long creditARTransactionID = rs.getLong(idx++);
		po.setCreditARTransaction(rs.wasNull() ? null : new ARTransaction(creditARTransactionID));
		po.setAmount(rs.getDouble(idx++));
		po.setApplyDate(rs.getDate(idx++));
		po.setApplyTimestamp(rs.getTimestamp(idx++));
		// The apply and unapply user IDs have no wasNull check, so a NULL reads as 0.
		po.setApplySystemUserID(rs.getLong(idx++));
		// Only an exact "Y" means unapplied; "N" and NULL both read as false.
		po.setUnapplied_YN("Y".equals(rs.getString(idx++)));
		po.setUnapplyDate(rs.getDate(idx++));
		po.setUnapplyTimestamp(rs.getTimestamp(idx++));
		po.setUnapplySystemUserID(rs.getLong(idx++));
		po.setOrigin(rs.getByte(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Reading from 2 returns 15, the index after TIMESTAMP.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, CashApplication po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "CASHAPPLICATION");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		// A missing debit or credit side is written as SQL NULL of type NUMERIC, which the wasNull
		// reads turn back into null.
		if (po.getDebitARTransaction() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getDebitARTransaction().getID());
		}
		if (po.getCreditARTransaction() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getCreditARTransaction().getID());
		}
		stmt.setDouble(idx++, po.getAmount());
		// The apply and unapply dates, timestamps and users are copied from po as they are, while
		// TIMESTAMP below always gets the current time.
		stmt.setDate(idx++, po.getApplyDate());
		stmt.setTimestamp(idx++, po.getApplyTimestamp());
		stmt.setLong(idx++, po.getApplySystemUserID());
		stmt.setString(idx++, po.isUnapplied_YN() ? "Y" : "N");
		stmt.setDate(idx++, po.getUnapplyDate());
		stmt.setTimestamp(idx++, po.getUnapplyTimestamp());
		stmt.setLong(idx++, po.getUnapplySystemUserID());
		stmt.setByte(idx++, po.getOrigin());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			// On update the ID takes the 14th placeholder, the WHERE, after the 13 SET values.
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			// An update that matched no row throws vendor code 1403, so a deleted application is
			// not passed over in silence.
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// The eleven data properties map to columns, and the ID and audit fields give null.
		switch (property) {
		case "debitARTransaction":
			return "DEBITARTRANSACTION_ID";
		case "creditARTransaction":
			return "CREDITARTRANSACTION_ID";
		case "amount":
			return "AMOUNT";
		case "applyDate":
			return "APPLYDATE";
		case "applyTimestamp":
			return "APPLYTIMESTAMP";
		case "applySystemUserID":
			return "APPLYSYSTEMUSER_ID";
		case "unapplied_YN":
			return "UNAPPLIED_YN";
		case "unapplyDate":
			return "UNAPPLYDATE";
		case "unapplyTimestamp":
			return "UNAPPLYTIMESTAMP";
		case "unapplySystemUserID":
			return "UNAPPLYSYSTEMUSER_ID";
		case "origin":
			return "ORIGIN";
		default:
			return null;
		}
	}

	/** The applied totals and open flags of the debit and credit follow each new application. */
	@Override
	protected void actionsAfterCreatePO(CashApplication po) throws ServerArchipelException {
		// The same call runs for the debit transaction and then the credit one, each passed the
		// new application.
		pdARTransaction.updateAfterCreateCashApplication(po.getDebitARTransaction(), po);
		pdARTransaction.updateAfterCreateCashApplication(po.getCreditARTransaction(), po);
	}

	/** The applied totals of the debit and credit follow a changed or unapplied application. */
	@Override
	protected void actionsBeforeStorePO(CashApplication po) throws ServerArchipelException {
		// A fresh object with the same ID is filled from the database, so stored holds the values
		// the row has when this hook runs while po holds the new ones; both go to PDARTransaction
		// for each side.
		CashApplication stored = new CashApplication(po.getID());
		loadInfo(stored);
		pdARTransaction.updateAfterStoreCashApplication(po.getDebitARTransaction(), po, stored);
		pdARTransaction.updateAfterStoreCashApplication(po.getCreditARTransaction(), po, stored);
	}

	@Override
	public long create(PreparedStatement stmt, CashApplication po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CashApplication po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	private ArrayList<CashApplication> read(String where, Object... params) throws ServerArchipelException {
		// where holds everything after the CA alias, joins included, and params bind in the order
		// given. The mapper reads the ID from column 1 and the rest from 2, so the CA column list
		// must keep TABLE_FIELDS order.
		return BillingSql.list("select " + getTableFields("CA") + " from CASHAPPLICATION CA " + where, rs -> {
			CashApplication ca = new CashApplication(rs.getLong(1));
			readDataIntoObject(rs, ca, 2);
			return ca;
		}, params);
	}

	private CashApplication readFirst(String where, Object... params) throws ServerArchipelException {
		ArrayList<CashApplication> list = read(where, params);
		// Reads the whole list and takes its first element, so the ORDER BY in the where text
		// decides which row wins; an empty result gives null.
		return list.isEmpty() ? null : list.get(0);
	}

	/** @return the applications still applied from that credit (payment) transaction */
	public ArrayList<CashApplication> getAppliedCashApplications(long creditARTransactionID) throws ServerArchipelException {
		// Unapplied rows are left out, and the result is in ascending application ID order.
		return read("where CA.CREDITARTRANSACTION_ID = ? and CA.UNAPPLIED_YN = 'N' order by CA.CASHAPPLICATION_ID", creditARTransactionID);
	}

	/** @return the application of the write-off credit to the debit; only a still-applied one when asked */
	public CashApplication getWriteOffCashApplicationTransaction(long debitARTransactionID, long writeOffARTransactionID, boolean onlyApplied)
			throws ServerArchipelException {
		// Sorted by descending ID, so when several applications link the pair, readFirst returns
		// the one with the highest ID.
		return readFirst("where CA.DEBITARTRANSACTION_ID = ? and CA.CREDITARTRANSACTION_ID = ? and (? = 'N' or CA.UNAPPLIED_YN = 'N') "
				+ "order by CA.CASHAPPLICATION_ID desc", debitARTransactionID, writeOffARTransactionID, onlyApplied);
	}

	/** @return the still-applied applications of the payment to the debit; only the given one when its ID is positive */
	public List<CashApplication> getCashApplicationsForSelectedPayment(long debitARTransactionID, long paymentID, long cashApplicationID)
			throws ServerArchipelException {
		// cashApplicationID is bound twice: 0 or a negative value makes ? <= 0 true and keeps
		// every applied row of the pair, while a positive value such as 57 keeps only application
		// 57.
		return read("where CA.DEBITARTRANSACTION_ID = ? and CA.CREDITARTRANSACTION_ID = ? and CA.UNAPPLIED_YN = 'N' "
				+ "and (? <= 0 or CA.CASHAPPLICATION_ID = ?) order by CA.CASHAPPLICATION_ID",
				debitARTransactionID, paymentID, cashApplicationID, cashApplicationID);
	}

	/** @return the still-applied application of the payment to a discount debit (debit type number 4) */
	public CashApplication getDiscountDebit(long paymentID) throws ServerArchipelException {
		// The joins go from the debit side to its AR transaction and on to its type; "D" with
		// TYPENUMBER 4 selects the discount debit, and the lowest-ID match is returned.
		return readFirst("join ARTRANSACTION AR on AR.ARTRANSACTION_ID = CA.DEBITARTRANSACTION_ID "
				+ "join ARTRANSACTIONTYPE ART on ART.ARTRANSACTIONTYPE_ID = AR.ARTRANSACTIONTYPE_ID "
				+ "where CA.CREDITARTRANSACTION_ID = ? and CA.UNAPPLIED_YN = 'N' and ART.DEBITCREDIT = 'D' and ART.TYPENUMBER = 4 "
				+ "order by CA.CASHAPPLICATION_ID", paymentID);
	}

	/** @return the still-applied application of a discount credit (credit type number 4) to the debit */
	public CashApplication getDiscountCredit(long debitARTransactionID) throws ServerArchipelException {
		// Mirrors getDiscountDebit from the credit side: it joins the credit transaction's type
		// and keeps "C" with type number 4.
		return readFirst("join ARTRANSACTION AR on AR.ARTRANSACTION_ID = CA.CREDITARTRANSACTION_ID "
				+ "join ARTRANSACTIONTYPE ART on ART.ARTRANSACTIONTYPE_ID = AR.ARTRANSACTIONTYPE_ID "
				+ "where CA.DEBITARTRANSACTION_ID = ? and CA.UNAPPLIED_YN = 'N' and ART.DEBITCREDIT = 'C' and ART.TYPENUMBER = 4 "
				+ "order by CA.CASHAPPLICATION_ID", debitARTransactionID);
	}

	/** @return the still-applied application between that debit and credit, or null */
	public CashApplication getExistingCashApplication(long debitARTransactionID, long creditARTransactionID) throws ServerArchipelException {
		// With no ORDER BY, when more than one applied row links the pair, the database decides
		// which comes first.
		return readFirst("where CA.DEBITARTRANSACTION_ID = ? and CA.CREDITARTRANSACTION_ID = ? and CA.UNAPPLIED_YN = 'N'",
				debitARTransactionID, creditARTransactionID);
	}
}
