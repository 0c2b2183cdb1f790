/*
 * Keeps the distribution points of stock count schedules as child rows of STOCKCOUNTSCHEDULEDIST,
 * filed under the schedule's ID. The PDPOChild base uses the insert, update and delete given to
 * the constructor, with a parent ID passed in or taken from getParentID. Each row holds only the
 * distribution point, the user and a timestamp. create and store bind them through bindRow, and
 * the loads read them through readRow, both in COLUMNS order. The remaining methods answer day
 * questions by joining these rows to the schedule's STOCKCOUNTSCHEDULEDAY rows, and one checks
 * internet orders for a confirmed count.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.StockCountScheduleDist;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;
import obvatia.bl.customer.Day;
import obvatia.dal.billing.BillingSql;
import java.sql.Date;
import java.util.List;

/**
 * Rows of STOCKCOUNTSCHEDULEDIST kept under their parent (STOCKCOUNTSCHEDULE_ID).
 */
@Repository
public class PDStockCountScheduleDist extends PDPOChild<StockCountScheduleDist> {

	private static final String COLUMNS = "DISTRIBUTIONPOINT_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDStockCountScheduleDist() {
		// Five placeholders: own ID, parent ID, then the three of COLUMNS. The update binds
		// COLUMNS first and the ID fourth.
		super("insert into STOCKCOUNTSCHEDULEDIST (STOCKCOUNTSCHEDULEDIST_ID, STOCKCOUNTSCHEDULE_ID, " + COLUMNS + ") values (" + getParams(5) + ")",
				"update STOCKCOUNTSCHEDULEDIST set DISTRIBUTIONPOINT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKCOUNTSCHEDULEDIST_ID = ?",
				"delete from STOCKCOUNTSCHEDULEDIST where STOCKCOUNTSCHEDULEDIST_ID = ?");
		LOAD = "select " + COLUMNS + " from STOCKCOUNTSCHEDULEDIST where STOCKCOUNTSCHEDULEDIST_ID = ?";
		// Deletes every child of one schedule in a single statement.
		REMOVE_ALL = "delete from STOCKCOUNTSCHEDULEDIST where STOCKCOUNTSCHEDULE_ID = ?";
	}

	@Override
	public ArrayList<StockCountScheduleDist> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<StockCountScheduleDist> list = new ArrayList<>();
		try {
			// Children come back in ID order; column 1 is the ID, so readRow starts at 2.
			stmt = con.prepareStatement("select STOCKCOUNTSCHEDULEDIST_ID, " + COLUMNS + " from STOCKCOUNTSCHEDULEDIST where STOCKCOUNTSCHEDULE_ID = ? order by STOCKCOUNTSCHEDULEDIST_ID");
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				StockCountScheduleDist obj = new StockCountScheduleDist(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public void load(StockCountScheduleDist obj) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row throws with vendor code 1403, as a zero-row update does in store.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, StockCountScheduleDist obj, int idx) throws SQLException {
		// Only the ID is set on the distribution point; an SQL NULL comes back as a point with ID
		// 0, because getLong returns 0.
		obj.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, StockCountScheduleDist obj, long sysUserID, int idx) throws SQLException {
		// A missing distribution point is written as SQL NULL of type NUMERIC.
		stmt.setObject(idx++, obj.getDistributionPoint() != null ? (Object) obj.getDistributionPoint().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		// The write time is stored, not the timestamp held on obj.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, StockCountScheduleDist obj, long sysUserID) throws Exception {
		// The ID is taken before the insert and returned as the child's ID.
		long id = getTableNextID(Transaction.getConnection(), "STOCKCOUNTSCHEDULEDIST");
		stmt.setLong(1, id);
		// The parent ID comes from the caller and goes to placeholder 2.
		stmt.setLong(2, parentID);
		bindRow(stmt, obj, sysUserID, 3);
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, StockCountScheduleDist obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		// bindRow returns 4, the placeholder of STOCKCOUNTSCHEDULEDIST_ID.
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// Returns -1 when the child holds no schedule.
		return ((StockCountScheduleDist) po).getStockCountSchedule() != null ? ((StockCountScheduleDist) po).getStockCountSchedule().getID() : -1;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po.toString();
	}

	/**
	 * Pairs each distribution-point row with each day row of the same schedule. The distribution
	 * point ID is the first placeholder, so callers append their conditions and bind those values
	 * after it.
	 */
	private static final String SCHEDULE_DAYS = " from STOCKCOUNTSCHEDULEDIST SCD, STOCKCOUNTSCHEDULEDAY SD where SD.STOCKCOUNTSCHEDULE_ID = SCD.STOCKCOUNTSCHEDULE_ID"
			+ " and SCD.DISTRIBUTIONPOINT_ID = ?";

	public boolean isDistribuionPointCounted(long distributionPointID) throws ServerArchipelException {
		// True when the point is in any schedule, whatever its days.
		return BillingSql.exists("select 1 from STOCKCOUNTSCHEDULEDIST where DISTRIBUTIONPOINT_ID = ?", distributionPointID);
	}

	/** The days the distribution point is counted on. */
	public ArrayList<Day> getCountingDaysForDistribuionPoint(long distributionPointID) throws ServerArchipelException {
		// distinct drops days that repeat across schedules or rows.
		return BillingSql.list("select distinct SD.DAY_ID" + SCHEDULE_DAYS + " order by SD.DAY_ID", rs -> new Day(rs.getLong(1)), distributionPointID);
	}

	/** The count days of the distribution point whose delivery day is the day. */
	public List<Integer> getCountDaysForDistributionPointIDAndDayID(long distributionPointID, int dayID) throws ServerArchipelException {
		// Binds in placeholder order: the point first, then the delivery day.
		return BillingSql.list("select distinct SD.DAY_ID" + SCHEDULE_DAYS + " and SD.DELIVERYDAY_ID = ? order by SD.DAY_ID", rs -> rs.getInt(1), distributionPointID, dayID);
	}

	/**
	 * {packed on the day, stock count found}: whether the distribution point is delivered from a
	 * count on the day, and if so whether a confirmed count (internet order, status 3 or higher)
	 * of the past week up to the production date exists.
	 */
	public ArrayList<Boolean> isDepartmentPackedOnDay_IsStockCountFound(long distributionPointID, int dayID, Date productionDate) throws ServerArchipelException {
		// One element when the point is not packed on the day, two when it is, so callers must
		// check the size before reading index 1.
		ArrayList<Boolean> result = new ArrayList<>();
		boolean packed = BillingSql.exists("select 1" + SCHEDULE_DAYS + " and SD.DELIVERYDAY_ID = ?", distributionPointID, dayID);
		result.add(packed);
		if (packed) {
			// 7 × 24 × 3600 × 1000 = 604,800,000 ms, so the window covers the seven days before
			// the production date, excluding its start and including the production date.
			result.add(BillingSql.exists("select 1 from INTERNETORDER where DISTRIBUTIONPOINT_LINK_ID = ? and ORDERDATE > ? and ORDERDATE <= ? and STATUS >= 3", distributionPointID,
					new Date(productionDate.getTime() - 7L * 24 * 3600 * 1000), productionDate));
		}
		return result;
	}
}
