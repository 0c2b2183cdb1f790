/*
 * Persists dated prices of a whole contract emblem template in CONTRACTEMBTEMPPRICE through the
 * plain PersistenceDelegate, with the template as a nullable column. create and store share bind
 * for the template, price, start date, creation fields, ratification start date, acting user and
 * current time. loadInfo and readDataIntoObject read them back in that order.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractEmbTemp;
import obvatia.bl.contract.ContractEmbTempPrice;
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
public class PDContractEmbTempPrice extends PersistenceDelegate<ContractEmbTempPrice> {

	public PDContractEmbTempPrice() {
		TABLE_FIELDS = "CONTRACTEMBTEMPPRICE_ID, CONTRACTEMBTEMP_ID, PRICE, STARTDATE, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CONTRACTEMBTEMPPRICE where CONTRACTEMBTEMPPRICE_ID = ?";
		CREATE = "insert into CONTRACTEMBTEMPPRICE (" + TABLE_FIELDS + ") values (" + getParams(9) + ")";
		STORE = "update CONTRACTEMBTEMPPRICE set CONTRACTEMBTEMP_ID = ?, PRICE = ?, STARTDATE = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, RATIFICATIONSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTEMBTEMPPRICE_ID = ?";
		REMOVE = "delete from CONTRACTEMBTEMPPRICE where CONTRACTEMBTEMPPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTEMBTEMPPRICE where CONTRACTEMBTEMPPRICE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractEmbTempPrice obj, long sysUserID) throws Exception {
		// The id is set on obj before the insert, so the object holds its key once create returns.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTEMBTEMPPRICE");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		// bind fills parameters 2 to 9 after the id.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractEmbTempPrice obj, long sysUserID) throws Exception {
		// Starting at 1, bind ends at 9, where the key is bound.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Creation fields are copied from the object as they are, while the user and timestamp columns
	 * are always refreshed. The method returns idx plus eight.
	 */
	private int bind(PreparedStatement stmt, ContractEmbTempPrice obj, long sysUserID, int idx) throws SQLException {
		if (obj.getContractEmbTemp() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getContractEmbTemp().getID());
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
	public void loadInfo(PreparedStatement stmt, ContractEmbTempPrice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Reading from 2 skips only the key, because this reader does read the template
			// column.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ContractEmbTempPrice obj, int idx) throws SQLException {
		// Checked with wasNull right after getLong, so a NULL template becomes a null reference.
		// Started at 2, the method returns 10.
		long contractEmbTempID = rs.getLong(idx++);
		obj.setContractEmbTemp(rs.wasNull() ? null : new ContractEmbTemp(contractEmbTempID));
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
