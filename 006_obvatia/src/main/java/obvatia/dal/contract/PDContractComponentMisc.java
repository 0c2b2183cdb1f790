/*
 * Maps the miscellaneous settings of one contract to and from its CONTRACTCOMPONENTMISC row, keyed
 * by CONTRACT_ID. create and store share the bind helper, and loadInfo reads through
 * readDataIntoObject. Both helpers follow the column order of TABLE_FIELDS.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentMisc;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractComponentMisc extends PersistenceDelegate<ContractComponentMisc> {

	public PDContractComponentMisc() {
		// Five columns with the key first, which matches getParams(5) and reading from column 2.
		TABLE_FIELDS = "CONTRACT_ID, SOILCOUNT, INTERNETORDERING, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CONTRACTCOMPONENTMISC where CONTRACT_ID = ?";
		CREATE = "insert into CONTRACTCOMPONENTMISC (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update CONTRACTCOMPONENTMISC set SOILCOUNT = ?, INTERNETORDERING = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?";
		REMOVE = "delete from CONTRACTCOMPONENTMISC where CONTRACT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTMISC where CONTRACT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractComponentMisc obj, long sysUserID) throws Exception {
		// No ID is generated; the contract ID already on the object is the key.
		long id = obj.getID();
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractComponentMisc obj, long sysUserID) throws Exception {
		// bind fills slots 1 to 4 and returns 5, where the key goes at the end of STORE.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			// Zero updated rows raises an SQLException with vendor code 1403.
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, ContractComponentMisc obj, long sysUserID, int idx) throws SQLException {
		// Both flags are stored as Y or N, followed by the audit user and the current time.
		stmt.setString(idx++, obj.isSoilCount() ? "Y" : "N");
		stmt.setString(idx++, obj.isInternetOrdering() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractComponentMisc obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ContractComponentMisc obj, int idx) throws SQLException {
		// Only the exact string Y reads as true.
		obj.setSoilCount("Y".equals(rs.getString(idx++)));
		obj.setInternetOrdering("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
