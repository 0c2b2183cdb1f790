/*
 * Maps Day objects to rows of the DAY table. The constructor builds the SQL that the inherited
 * PersistenceDelegate flow runs, and the overrides bind parameters to those statements and read
 * columns back from them. create and store share bind, so the column order in TABLE_FIELDS, CREATE
 * and STORE must stay in step. loadInfo also reads the day's description in the session's current
 * language.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Day;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public class PDDay extends PersistenceDelegate<Day> {

	public PDDay() {
		TABLE_FIELDS = "DAY_ID, DAYNUMBER, SYSTEMUSER_ID, TIMESTAMP";
		// loadInfo binds the current language id as parameter 1, for the description sub-select
		// that comes before the where clause, and the day id as parameter 2.
		LOAD = "select " + TABLE_FIELDS + ", " + getCFsDescriptionSubSelect("DAY.DAY_ID", "DAY") + " from DAY where DAY_ID = ?";
		CREATE = "insert into DAY (" + TABLE_FIELDS + ") values (" + getParams(4) + ")";
		STORE = "update DAY set DAYNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DAY_ID = ?";
		REMOVE = "delete from DAY where DAY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DAY where DAY_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, Day obj, long sysUserID) throws Exception {
		// The id comes from getTableNextID before the insert and is written into obj, so obj and
		// the returned value carry the same id.
		long id = getTableNextID(Transaction.getConnection(), "DAY");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		// The id is parameter 1; bind fills parameters 2 to 4 in TABLE_FIELDS order.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Day obj, long sysUserID) throws Exception {
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			// No updated row means no DAY row has this id; it is reported as an SQLException with
			// vendor code 1403, as loadInfo does when the row is missing.
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, Day obj, long sysUserID, int idx) throws SQLException {
		stmt.setByte(idx++, obj.getDayNumber());
		stmt.setLong(idx++, sysUserID);
		// The timestamp is the current time on every create and every store.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Day obj) throws Exception {
		stmt.setLong(1, getSession().getCurrentLanguage().getID());
		stmt.setLong(2, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// readDataIntoObject starts at column 2, reads columns 2, 3 and 4, and returns 5,
			// which is the description sub-select column.
			obj.setDescription(rs.getString(readDataIntoObject(rs, obj, 2)));
			obj.addCode(new DescriptionObject('X', getSession().getCurrentLanguage(), obj.getDescription()));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, Day obj, int idx) throws SQLException {
		obj.setDayNumber(rs.getByte(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
