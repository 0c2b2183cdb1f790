/*
 * Maps ContractComponentGrmSettings objects to rows of CONTRACTCOMPONENTGRMSETTINGS, keyed by
 * CONTRACT_ID, through the PersistenceDelegate base. The constructor hands the base its insert,
 * update, delete, single-row select and lock SQL. loadInfo, create and store then bind and read
 * values on statements prepared from those strings, so their parameter and column order must
 * follow the SQL text exactly. getCollection and existsNameLabelLayout prepare their own
 * statements on the connection from Transaction. The Y/N column becomes a boolean, and the
 * nullable layout ID becomes a LabelLayout or null.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractComponentGrmSettings;
import obvatia.bl.garment.LabelLayout;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractComponentGrmSettings extends PersistenceDelegate<ContractComponentGrmSettings> {
	/**
	 * Fills the inherited SQL fields; the CREATE, STORE and LOAD texts fix the placeholder and
	 * column order that createOrStore and loadInfo depend on.
	 */
	public PDContractComponentGrmSettings() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Selects every row, narrowed by the criteria when getSQLWhere returns a clause. Variables are
	 * bound only in that case, so a null clause means an unfiltered query with no parameters.
	 */
	@Override
	public ArrayList<ContractComponentGrmSettings> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<ContractComponentGrmSettings> list = null;

		try {

			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();

			// The fetch size is only a capacity hint here; it can be 0 and the list still grows as
			// rows are added.
			list = new ArrayList<ContractComponentGrmSettings>(rs.getFetchSize());

			while (rs.next()) {
				// Columns are read in select-list order, so index must advance exactly once per
				// column: ID, flag, user, timestamp, layout.
				int index = 1;

				ContractComponentGrmSettings contractComponentGrmSettings = new ContractComponentGrmSettings(rs.getLong(index++));

				// Only the exact string "Y" gives true; "N", NULL or any other value gives false.
				contractComponentGrmSettings.setAllowAutomaticSales("Y".equals(rs.getString(index++)));
				contractComponentGrmSettings.setSystemUserID(rs.getLong(index++));
				contractComponentGrmSettings.setTimestamp(rs.getTimestamp(index++));

				// getLong returns 0 for SQL NULL, so wasNull, checked right after it, separates a
				// missing layout from an ID of 0.
				long nameLabelLayoutID = rs.getLong(index++);
				if (!rs.wasNull()) {
					contractComponentGrmSettings.setNameLabelLayout(new LabelLayout(nameLabelLayoutID));
				} else {
					contractComponentGrmSettings.setNameLabelLayout(null);
				}

				list.add(contractComponentGrmSettings);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return list;
	}

	/**
	 * Binds the ID as the only parameter, matching the single placeholder in the LOAD text, and
	 * copies the matching row into the given object. No row raises SQLException with vendor code
	 * 1403 before anything is changed. Only the result set is closed here; the statement stays
	 * with the caller.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, ContractComponentGrmSettings contractComponentGrmSettings) throws Exception {
		ResultSet rs = null;

		try {
			stmt.setLong(1, contractComponentGrmSettings.getID());
			rs = stmt.executeQuery();

			if (!rs.next())
				throw new SQLException("", "", 1403);

			int index = 1;

			contractComponentGrmSettings.setID(rs.getLong(index++));
			contractComponentGrmSettings.setAllowAutomaticSales("Y".equals(rs.getString(index++)));
			contractComponentGrmSettings.setSystemUserID(rs.getLong(index++));
			contractComponentGrmSettings.setTimestamp(rs.getTimestamp(index++));

			long nameLabelLayoutID = rs.getLong(index++);
			if (!rs.wasNull()) {
				contractComponentGrmSettings.setNameLabelLayout(new LabelLayout(nameLabelLayoutID));
			} else {
				contractComponentGrmSettings.setNameLabelLayout(null);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Shared by create and store. The ID is bound first for the insert and last for the update's
	 * where clause, with the other values in between: insert binds ID=1, flag=2, user=3, time=4,
	 * layout=5, while update binds flag=1, user=2, time=3, layout=4, ID=5. The timestamp is the
	 * JVM's current local time. An update that touches no row throws SQLException 1403; either way
	 * the object's own ID is returned, so it must be set beforehand.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		int index = 1;
		ContractComponentGrmSettings contractComponentGrmSettings = (ContractComponentGrmSettings) po;

		if (createOperation)
			stmt.setLong(index++, contractComponentGrmSettings.getID());

		stmt.setString(index++, contractComponentGrmSettings.isAllowAutomaticSales() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		// A missing layout is written as NUMERIC NULL, so the column stays empty rather than
		// holding 0.
		if (contractComponentGrmSettings.getNameLabelLayout() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, contractComponentGrmSettings.getNameLabelLayout().getID());
		}

		if (!createOperation)
			stmt.setLong(index++, contractComponentGrmSettings.getID());

		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);

		return contractComponentGrmSettings.getID();
	}

	@Override
	public long create(PreparedStatement stmt, ContractComponentGrmSettings contractComponentGrmSettings, long sysUserID) throws Exception {
		return createOrStore(stmt, contractComponentGrmSettings, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ContractComponentGrmSettings contractComponentGrmSettings, long sysUserID) throws Exception {
		createOrStore(stmt, contractComponentGrmSettings, sysUserID, false);
	}

	/**
	 * Ends with "where 0=0" so getCollection can always append " AND " plus the criteria clause.
	 */
	private static String getSQLSelectAll() {
		return " select CONTRACT_ID, ALLOWAUTOMATICSALES, SYSTEMUSER_ID, TIMESTAMP, "
				+ " NAMELABELLAYOUT_ID "
				+ " from CONTRACTCOMPONENTGRMSETTINGS "
				+ " where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		return " select CONTRACT_ID, ALLOWAUTOMATICSALES, SYSTEMUSER_ID, TIMESTAMP, NAMELABELLAYOUT_ID "
				+ " from CONTRACTCOMPONENTGRMSETTINGS "
				+ " where CONTRACT_ID = ? ";
	}

	private static String getSQLInsert() {
		return " insert into CONTRACTCOMPONENTGRMSETTINGS  (CONTRACT_ID, ALLOWAUTOMATICSALES, SYSTEMUSER_ID, TIMESTAMP, NAMELABELLAYOUT_ID ) "
				+ " values ( " + getParams(5) + " )";
	}

	private static String getSQLUpdate() {
		return " update CONTRACTCOMPONENTGRMSETTINGS "
				+ " set  "
				+ "ALLOWAUTOMATICSALES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, "
				+ " NAMELABELLAYOUT_ID = ?"
				+ " where CONTRACT_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from CONTRACTCOMPONENTGRMSETTINGS where CONTRACT_ID = ? ";
	}

	/**
	 * FOR UPDATE locks the row until the transaction ends and returns the stored user and
	 * timestamp.
	 */
	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTGRMSETTINGS where CONTRACT_ID = ? for update ";
	}

	/**
	 * Returns the contract's layout ID, or -1 when the contract has no row or its layout is NULL.
	 * A SQLException also yields -1 once the handler returns; other exceptions propagate.
	 */
	public long existsNameLabelLayout(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {

			String sqlStatement = " select CCGS.NAMELABELLAYOUT_ID " +
					"   from CONTRACTCOMPONENTGRMSETTINGS CCGS " +
					"  where CCGS.CONTRACT_ID = ? " +
					"    and CCGS.NAMELABELLAYOUT_ID is not null";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);

			rs = stmt.executeQuery();
			if (!rs.next())
				return -1;

			return rs.getLong(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
