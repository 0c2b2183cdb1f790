/*
 * Persists dated prices of a contract wearer function in CONTRACTDEFAULTWEARERPRICE, as child rows
 * whose parent key is CONTRACTWEARERFUNCTION_ID. The insert, update and delete SQL is handed to
 * the PDPOChild constructor. create and store bind the parent id themselves and share bind for the
 * rest. The readers skip the parent column. getActualPrice relies on loadAll returning the newest
 * start date first.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractDefWearerPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractDefWearerPrice extends PDPOChild<ContractDefWearerPrice> {

	private static final String FIELDS = "CONTRACTDEFAULTWEARERPRICE_ID, CONTRACTWEARERFUNCTION_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP";

	public PDContractDefWearerPrice() {
		super("insert into CONTRACTDEFAULTWEARERPRICE (" + FIELDS + ") values (" + getParams(6) + ")",
				"update CONTRACTDEFAULTWEARERPRICE set CONTRACTWEARERFUNCTION_ID = ?, PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTDEFAULTWEARERPRICE_ID = ?",
				"delete from CONTRACTDEFAULTWEARERPRICE where CONTRACTDEFAULTWEARERPRICE_ID = ?");
		// Column order: 1 is the id, 2 the parent, 3 the price, 4 the start date, 5 the user and 6
		// the timestamp. Binds and reads depend on it.
		TABLE_FIELDS = FIELDS;
		LOAD = "select " + FIELDS + " from CONTRACTDEFAULTWEARERPRICE where CONTRACTDEFAULTWEARERPRICE_ID = ?";
		REMOVE_ALL = "delete from CONTRACTDEFAULTWEARERPRICE where CONTRACTWEARERFUNCTION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTDEFAULTWEARERPRICE where CONTRACTDEFAULTWEARERPRICE_ID = ? for update";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ContractDefWearerPrice obj, long sysUserID) throws Exception {
		// A new id is drawn for each insert and returned. obj itself is left without it here.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTDEFAULTWEARERPRICE");
		int idx = 1;
		stmt.setLong(idx++, id);
		stmt.setLong(idx++, parentID);
		// After the id and parent in parameters 1 and 2, bind fills parameters 3 to 6.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ContractDefWearerPrice obj, long sysUserID) throws Exception {
		// The parent goes to parameter 1 and bind fills 2 to 5. It returns 6, the position of the
		// key in the where clause.
		stmt.setLong(1, parentID);
		int idx = bind(stmt, obj, sysUserID, 2);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Returns idx plus four, the index just past the timestamp.
	 */
	private int bind(PreparedStatement stmt, ContractDefWearerPrice obj, long sysUserID, int idx) throws SQLException {
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void load(ContractDefWearerPrice obj) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Reading from 2 skips both the key and the parent column, so the wearer function
			// reference stays as the caller set it.
			readDataIntoObject(rs, obj, 2);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList<ContractDefWearerPrice> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractDefWearerPrice> result = new ArrayList<>();
		try {
			// The newest start date is first, which getActualPrice needs.
			stmt = con.prepareStatement("select " + FIELDS + " from CONTRACTDEFAULTWEARERPRICE where CONTRACTWEARERFUNCTION_ID = ? order by STARTDATE desc");
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(readRow(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ContractDefWearerPrice obj, int idx) throws SQLException {
		// Column 2, the parent id, is passed over. Started at 2, the price comes from column 3 and
		// 7 is returned.
		idx++;
		obj.setPrice(rs.getDouble(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is CONTRACTDEFAULTWEARERPRICE_ID and second the parent id.
	 */
	private ContractDefWearerPrice readRow(ResultSet rs) throws SQLException {
		// The id comes from column 1, and the remaining fields are read from column 3 on.
		ContractDefWearerPrice obj = new ContractDefWearerPrice(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		ContractDefWearerPrice obj = (ContractDefWearerPrice) po;
		// -1 is returned when no wearer function is set.
		return obj.getWearerFunction() == null ? -1 : obj.getWearerFunction().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po.toString();
	}

	/**
	 * The price of the contract wearer function in force today, or null.
	 */
	public ContractDefWearerPrice getActualPrice(long parentID) throws ServerArchipelException {
		// Compared with the current moment, so a price whose start date is today is already in
		// force.
		Date today = new Date(System.currentTimeMillis());
		// The first entry not starting after now wins, because the list is newest first. For
		// example, with prices starting next week and last week, the last-week one is returned. No
		// rows, or only future ones, give null.
		for (ContractDefWearerPrice price : loadAll(parentID)) {
			if (!price.getStartDate().after(today)) {
				return price;
			}
		}
		return null;
	}
}
