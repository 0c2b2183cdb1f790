/*
 * Reads and writes ARTRANSACTIONDETAIL rows, which hold an amount and a plant-currency amount per
 * AR transaction, business unit and turnover group. Single rows go through loadInfo,
 * readDataIntoObject and the shared createOrStore. As a child delegate it also loads, saves and
 * deletes all details of one AR transaction. storeAll drives writes by each detail's DB flag and
 * sets the parent reference before writing, so callers need not set it.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionDetail;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.IPDPOChild;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDARTransactionDetail extends PersistenceDelegate<ARTransactionDetail> implements IPDPOChild<ARTransactionDetail> {

	public PDARTransactionDetail() {
		// Eight columns: ID first, then the three references, the two amounts, and SYSTEMUSER_ID
		// and TIMESTAMP last. The indexes in the read and bind code follow this order.
		TABLE_FIELDS = "ARTRANSACTIONDETAIL_ID, ARTRANSACTION_ID, BUSINESSUNIT_ID, TURNOVERGROUP_ID, AMOUNT, AMOUNTINPLANTCURRENCY, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "ARTRANSACTIONDETAIL";
		TABLENAME_ID = "ARTRANSACTIONDETAIL_ID";
		LOAD = "select " + TABLE_FIELDS + " from ARTRANSACTIONDETAIL where ARTRANSACTIONDETAIL_ID = ?";
		CREATE = "insert into ARTRANSACTIONDETAIL (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		STORE = "update ARTRANSACTIONDETAIL set ARTRANSACTION_ID = ?, BUSINESSUNIT_ID = ?, TURNOVERGROUP_ID = ?, AMOUNT = ?, AMOUNTINPLANTCURRENCY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ARTRANSACTIONDETAIL_ID = ?";
		REMOVE = "delete from ARTRANSACTIONDETAIL where ARTRANSACTIONDETAIL_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ARTRANSACTIONDETAIL where ARTRANSACTIONDETAIL_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ARTransactionDetail po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ARTransactionDetail po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, ARTransactionDetail po, int idx) throws SQLException {
		long artransactionID = rs.getLong(idx++);
		// A NULL key becomes a null reference because wasNull is checked right after each getLong.
		po.setArtransaction(rs.wasNull() ? null : new ARTransaction(artransactionID));
		long businessUnitID = rs.getLong(idx++);
		po.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
		long turnoverGroupID = rs.getLong(idx++);
		po.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(turnoverGroupID));
		po.setAmount(rs.getDouble(idx++));
		po.setAmountInPlantCurrency(rs.getDouble(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, ARTransactionDetail po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "ARTRANSACTIONDETAIL");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		// Missing references are bound as NUMERIC NULL so they read back as null.
		if (po.getArtransaction() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getArtransaction().getID());
		}
		if (po.getBusinessUnit() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getBusinessUnit().getID());
		}
		if (po.getTurnoverGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getTurnoverGroup().getID());
		}
		stmt.setDouble(idx++, po.getAmount());
		stmt.setDouble(idx++, po.getAmountInPlantCurrency());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		// Create fills 1 to 8 with the new ID at 1. Store fills the seven fields at 1 to 7 and the
		// ID at 8 for the WHERE clause.
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// Only an update can find no row, which raises the 1403 SQLException. Store gets 0 back.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Unknown names, and ID, user and timestamp, give null.
		switch (property) {
		case "artransaction":
			return "ARTRANSACTION_ID";
		case "businessUnit":
			return "BUSINESSUNIT_ID";
		case "turnoverGroup":
			return "TURNOVERGROUP_ID";
		case "amount":
			return "AMOUNT";
		case "amountInPlantCurrency":
			return "AMOUNTINPLANTCURRENCY";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, ARTransactionDetail po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ARTransactionDetail po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	public List<ARTransactionDetail> loadAll(long arTransactionID) throws ServerArchipelException {
		// Ordered by detail ID. The ID in column 1 goes into the constructor, and the rest is read
		// from column 2. No rows give an empty list.
		return BillingSql.list("select " + TABLE_FIELDS + " from ARTRANSACTIONDETAIL where ARTRANSACTION_ID = ? order by ARTRANSACTIONDETAIL_ID", rs -> {
			ARTransactionDetail detail = new ARTransactionDetail(rs.getLong(1));
			readDataIntoObject(rs, detail, 2);
			return detail;
		}, arTransactionID);
	}

	@Override
	public void storeAll(long arTransactionID, List<ARTransactionDetail> objectList) throws ServerArchipelException {
		// Full writes: onlyInfo is false, so create and store are used.
		storeAll(arTransactionID, objectList, false);
	}

	/** Creates ('I'), stores ('U') or removes ('D') each detail by its DB flag, under the AR transaction. */
	@Override
	public void storeAll(long arTransactionID, List<ARTransactionDetail> objectList, boolean onlyInfo) throws ServerArchipelException {
		// A null list does nothing, and flags other than I, U and D leave a detail untouched.
		if (objectList == null) {
			return;
		}
		for (ARTransactionDetail detail : objectList) {
			// A D detail is removed by its own ID without checking which AR transaction it belongs
			// to.
			if (detail.getDbFlag() == 'D') {
				remove(detail.getID());
			} else if (detail.getDbFlag() == 'I' || detail.getDbFlag() == 'U') {
				// The parent reference is overwritten with arTransactionID before any write, so
				// the row always lands under the given transaction.
				detail.setArtransaction(new ARTransaction(arTransactionID));
				if (detail.getDbFlag() == 'I') {
					// The new ID from create or createInfo is stored back on the detail.
					detail.setID(onlyInfo ? createInfo(detail) : create(detail));
				} else if (onlyInfo) {
					storeInfo(detail);
				} else {
					store(detail);
				}
			}
		}
	}

	@Override
	public void remove(ARTransactionDetail po) throws ServerArchipelException {
		remove(po.getID());
	}

	@Override
	public void removeAll(long arTransactionID) throws ServerArchipelException {
		removeAll(arTransactionID, false);
	}

	@Override
	public void removeAll(long arTransactionID, boolean throwNoDataFound) throws ServerArchipelException {
		// Deletes every detail of the transaction in one statement. When none existed and
		// throwNoDataFound is set, a 1403 SQLException goes to the exception handler.
		if (BillingSql.update("delete from ARTRANSACTIONDETAIL where ARTRANSACTION_ID = ?", arTransactionID) == 0 && throwNoDataFound) {
			ExceptionHandlerServer.handle(new SQLException("", "", 1403));
		}
	}
}
