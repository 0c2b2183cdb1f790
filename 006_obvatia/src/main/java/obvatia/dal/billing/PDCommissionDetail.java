/*
 * Persists commission details in COMMISSIONDETAIL. Each row ties an employee's commission role to
 * an AR transaction, an invoice line and a turnover group, with an amount, an over-amount and a
 * percentage. The constructor builds the SQL the base delegate runs, and loadInfo, create and
 * store read and bind it in TABLE_FIELDS order. Each of the four references is stored as a
 * nullable ID. existsCommissionDetail checks whether a detail already exists for one invoice line,
 * employee and role.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.CommissionDetail;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.plant.Employee;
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

import org.springframework.stereotype.Repository;

@Repository
public class PDCommissionDetail extends PersistenceDelegate<CommissionDetail> {

	public PDCommissionDetail() {
		// Eleven columns with the ID first, matching getParams(11); the four reference IDs follow
		// it in the order both readDataIntoObject and createOrStore use.
		TABLE_FIELDS = "COMMISSIONDETAIL_ID, ARTRANSACTION_ID, INVOICELINE_ID, EMPLOYEE_ID, TURNOVERGROUP_ID, COMMISSIONROLE, AMOUNT, OVERAMOUNT, PERCENTAGE, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "COMMISSIONDETAIL";
		TABLENAME_ID = "COMMISSIONDETAIL_ID";
		LOAD = "select " + TABLE_FIELDS + " from COMMISSIONDETAIL where COMMISSIONDETAIL_ID = ?";
		CREATE = "insert into COMMISSIONDETAIL (" + TABLE_FIELDS + ") values (" + getParams(11) + ")";
		// The ID is the 11th placeholder, in the WHERE after the ten SET values.
		STORE = "update COMMISSIONDETAIL set ARTRANSACTION_ID = ?, INVOICELINE_ID = ?, EMPLOYEE_ID = ?, TURNOVERGROUP_ID = ?, COMMISSIONROLE = ?, AMOUNT = ?, OVERAMOUNT = ?, PERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COMMISSIONDETAIL_ID = ?";
		REMOVE = "delete from COMMISSIONDETAIL where COMMISSIONDETAIL_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from COMMISSIONDETAIL where COMMISSIONDETAIL_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CommissionDetail po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// When no row has that ID, an SQLException with vendor code 1403 is thrown and po
				// stays unfilled.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CommissionDetail po, int idx, boolean loadAll) throws SQLException {
		// loadAll is ignored; both overloads read the same ten columns.
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, CommissionDetail po, int idx) throws SQLException {
		long artransactionID = rs.getLong(idx++);
		// Each reference ID is checked with wasNull right after getLong, so a NULL column gives a
		// null reference instead of an object with ID 0.
		po.setArtransaction(rs.wasNull() ? null : new ARTransaction(artransactionID));
		long invoiceLineID = rs.getLong(idx++);
		// The invoice line is built as an InvoiceLineProduct from its ID.
		po.setInvoiceLine(rs.wasNull() ? null : new InvoiceLineProduct(invoiceLineID));
		long employeeID = rs.getLong(idx++);
		po.setEmployee(rs.wasNull() ? null : new Employee(employeeID));
		long turnoverGroupID = rs.getLong(idx++);
		po.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(turnoverGroupID));
		// COMMISSIONROLE is read as a byte and bound back with setByte in createOrStore.
		po.setCommissionRole(rs.getByte(idx++));
		po.setAmount(rs.getDouble(idx++));
		po.setOverAmount(rs.getDouble(idx++));
		// Amount, over-amount and percentage are read as doubles, and a NULL in any of them reads
		// as 0.
		po.setPercentage(rs.getDouble(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Reading from 2 returns 12, the index after TIMESTAMP.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, CommissionDetail po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "COMMISSIONDETAIL");
			po.setID(id);
			// The new ID is set on po before binding, so create returns it and the caller's object
			// carries it even before the insert runs.
			stmt.setLong(idx++, id);
		}
		// Null references are written as SQL NULL of type NUMERIC, the reverse of the wasNull
		// reads.
		if (po.getArtransaction() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getArtransaction().getID());
		}
		if (po.getInvoiceLine() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getInvoiceLine().getID());
		}
		if (po.getEmployee() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getEmployee().getID());
		}
		if (po.getTurnoverGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getTurnoverGroup().getID());
		}
		stmt.setByte(idx++, po.getCommissionRole());
		stmt.setDouble(idx++, po.getAmount());
		stmt.setDouble(idx++, po.getOverAmount());
		stmt.setDouble(idx++, po.getPercentage());
		// SYSTEMUSER_ID takes the acting user passed in, and TIMESTAMP the current local time.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			// On update the ID binds the 11th placeholder, after the ten SET values.
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			// An update that matched no row throws vendor code 1403; an insert returns the new ID.
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// The eight data properties map to columns, and the ID and audit fields give null.
		switch (property) {
		case "artransaction":
			return "ARTRANSACTION_ID";
		case "invoiceLine":
			return "INVOICELINE_ID";
		case "employee":
			return "EMPLOYEE_ID";
		case "turnoverGroup":
			return "TURNOVERGROUP_ID";
		case "commissionRole":
			return "COMMISSIONROLE";
		case "amount":
			return "AMOUNT";
		case "overAmount":
			return "OVERAMOUNT";
		case "percentage":
			return "PERCENTAGE";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, CommissionDetail po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CommissionDetail po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	public boolean existsCommissionDetail(long invoiceLineID, long employeeID, byte commissionRole) throws ServerArchipelException {
		// BillingSql.exists decides from this select 1 whether any row matches all three values;
		// amount, transaction and turnover group play no part.
		return BillingSql.exists("select 1 from COMMISSIONDETAIL where INVOICELINE_ID = ? and EMPLOYEE_ID = ? and COMMISSIONROLE = ?",
				invoiceLineID, employeeID, commissionRole);
	}
}
