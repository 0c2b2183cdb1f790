package obvatia.dal;

import obvatia.bl.AmountPerDay;
import obvatia.bl.customer.Day;
import obvatia.bl.session.Session;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the amounts per weekday of a row (delivery amounts, norm stock, maximum order
 * quantities). The insert takes parent ID, day ID, amount, previous amount, system user and
 * timestamp; the delete and the select take the parent ID, the select returning day ID, day
 * number, amount and previous amount first.
 */
public class AmountPerDayPDHelper {

	private final String insertSql;
	private final String deleteSql;
	private final String selectSql;
	private final Session session;

	/**
	 * The statements must bind their parameters in the order given above. The session may be null;
	 * 0 is then stored as the system user.
	 */
	public AmountPerDayPDHelper(String insertSql, String deleteSql, String selectSql, Session session) {
		this.insertSql = insertSql;
		this.deleteSql = deleteSql;
		this.selectSql = selectSql;
		this.session = session;
	}

	public ArrayList<AmountPerDay> loadAll(Connection con, long parentID) throws SQLException {
		ArrayList<AmountPerDay> amounts = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(selectSql);
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Columns are read as 1 day ID, 2 day number, 3 amount, 4 previous amount.
				AmountPerDay amount = new AmountPerDay(new Day(rs.getLong(1)), rs.getInt(3));
				amount.setDayNumber(rs.getByte(2));
				amount.setPreviousAmount(rs.getInt(4));
				amounts.add(amount);
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
		return amounts;
	}

	public void storeAll(Connection con, long parentID, List<AmountPerDay> amounts) throws SQLException {
		storeAll(con, parentID, amounts, false);
	}

	/**
	 * Replaces the stored amounts of the row with the given ones.
	 * @param onlyNonZero store only the days with an amount other than 0 (no row means none)
	 */
	public void storeAll(Connection con, long parentID, List<AmountPerDay> amounts, boolean onlyNonZero) throws SQLException {
		PreparedStatement delete = null;
		PreparedStatement insert = null;
		try {
			// The delete always runs first, so the stored rows are replaced. A null list leaves
			// the row with no amounts at all.
			delete = con.prepareStatement(deleteSql);
			delete.setLong(1, parentID);
			delete.executeUpdate();
			if (amounts == null) {
				return;
			}
			insert = con.prepareStatement(insertSql);
			// One timestamp and one system user are used for every row of this call.
			Timestamp now = Timestamp.valueOf(LocalDateTime.now());
			long sysUserID = session == null || session.getSysUserProfile() == null ? 0 : session.getSysUserProfile().getID();
			for (AmountPerDay amount : amounts) {
				// With onlyNonZero a day of 0 gets no row, and loadAll then returns no entry for
				// it.
				if (onlyNonZero && amount.getAmount() == 0) {
					continue;
				}
				insert.setLong(1, parentID);
				// The day ID bound here is the amount's getID.
				insert.setLong(2, amount.getID());
				insert.setInt(3, amount.getAmount());
				insert.setInt(4, amount.getPreviousAmount());
				insert.setLong(5, sysUserID);
				insert.setTimestamp(6, now);
				insert.executeUpdate();
			}
		} finally {
			DbUtils.close(insert, delete);
		}
	}
}
