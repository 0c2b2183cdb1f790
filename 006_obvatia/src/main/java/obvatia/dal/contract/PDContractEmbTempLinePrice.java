/*
 * Persists dated prices of a contract emblem template line in CONTRACTEMBTEMPLINEPRICE through the
 * plain PersistenceDelegate. The line reference is therefore an ordinary nullable column, not a
 * parent key passed in. create and store share bind, which writes the line, price, start date,
 * creation fields, ratification start date, acting user and current time. loadInfo and
 * readDataIntoObject read the same order back.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractEmbTempLine;
import obvatia.bl.contract.ContractEmbTempLinePrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractEmbTempLinePrice extends PersistenceDelegate<ContractEmbTempLinePrice> {

	public PDContractEmbTempLinePrice() {
		TABLE_FIELDS = "CONTRACTEMBTEMPLINEPRICE_ID, CONTRACTEMBTEMPLINE_ID, PRICE, STARTDATE, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CONTRACTEMBTEMPLINEPRICE where CONTRACTEMBTEMPLINEPRICE_ID = ?";
		CREATE = "insert into CONTRACTEMBTEMPLINEPRICE (" + TABLE_FIELDS + ") values (" + getParams(9) + ")";
		STORE = "update CONTRACTEMBTEMPLINEPRICE set CONTRACTEMBTEMPLINE_ID = ?, PRICE = ?, STARTDATE = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, RATIFICATIONSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTEMBTEMPLINEPRICE_ID = ?";
		REMOVE = "delete from CONTRACTEMBTEMPLINEPRICE where CONTRACTEMBTEMPLINEPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTEMBTEMPLINEPRICE where CONTRACTEMBTEMPLINEPRICE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractEmbTempLinePrice obj, long sysUserID) throws Exception {
		// The new id is drawn and written into obj before binding, so the caller's object carries
		// the key after create.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTEMBTEMPLINEPRICE");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		// Parameter 1 holds the id and bind fills 2 to 9.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractEmbTempLinePrice obj, long sysUserID) throws Exception {
		// bind fills 1 to 8 and returns 9, the position of the key.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Creation user and creation timestamp come from the object unchanged, while SYSTEMUSER_ID and
	 * TIMESTAMP always get the acting user and the current time. The method returns idx plus
	 * eight.
	 */
	private int bind(PreparedStatement stmt, ContractEmbTempLinePrice obj, long sysUserID, int idx) throws SQLException {
		if (obj.getContractEmbTempLine() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getContractEmbTempLine().getID());
		}
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setLong(idx++, obj.getCreationUserID());
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setDate(idx++, obj.getRatificationStartDate());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractEmbTempLinePrice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the key already in obj, so reading begins at column 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ContractEmbTempLinePrice obj, int idx) throws SQLException {
		// Unlike the child delegates, the line column is read here. A NULL, detected by wasNull
		// straight after getLong, gives a null reference. Started at 2, the method returns 10.
		long contractEmbTempLineID = rs.getLong(idx++);
		obj.setContractEmbTempLine(rs.wasNull() ? null : new ContractEmbTempLine(contractEmbTempLineID));
		obj.setPrice(rs.getDouble(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setCreationUserID(rs.getLong(idx++));
		obj.setCreationTimestamp(rs.getTimestamp(idx++));
		obj.setRatificationStartDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
