/*
 * Maps UNIQUECURTAIN rows to UniqueCurtain objects for the generic persistence base and records
 * the events of a single curtain: scans, outscans, and rewash and repair counts. The constructor's
 * CRUD statements are filled by create, store and loadInfo through readRow and bindRow, which
 * follow the COLUMNS order. The event updates write columns outside COLUMNS, so store leaves them
 * untouched. getCurtain turns a digit-only ID code into a lookup by PRIMARYID, and
 * getCurtainIDByPrimaryID builds on it.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.UniqueCurtain;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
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
import java.util.ArrayList;
import org.springframework.stereotype.Repository;
import obvatia.dal.billing.BillingSql;
import obvatia.util.ABSStringUtils;

@Repository
public class PDUniqueCurtain extends PersistenceDelegate<UniqueCurtain> {

	private static final String COLUMNS = "BUSINESSUNIT_ID, DISTRIBUTIONPOINT_LINK_ID, LENGTH, PRIMARYID, WASHINGPROCESS_ID, WEIGHINGCATEGORY_ID, WEIGHT, WIDTH, SYSTEMUSER_ID, TIMESTAMP";

	public PDUniqueCurtain() {
		// Eleven placeholders: UNIQUECURTAIN_ID and the ten columns of COLUMNS.
		CREATE = "insert into UNIQUECURTAIN (UNIQUECURTAIN_ID, " + COLUMNS + ") values (" + getParams(11) + ")";
		STORE = "update UNIQUECURTAIN set BUSINESSUNIT_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, LENGTH = ?, PRIMARYID = ?, WASHINGPROCESS_ID = ?, WEIGHINGCATEGORY_ID = ?, WEIGHT = ?, WIDTH = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUECURTAIN_ID = ?";
		LOAD = "select " + COLUMNS + " from UNIQUECURTAIN where UNIQUECURTAIN_ID = ?";
		REMOVE = "delete from UNIQUECURTAIN where UNIQUECURTAIN_ID = ?";
	}

	@Override
	public ArrayList<UniqueCurtain> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<UniqueCurtain> list = new ArrayList<>();
		try {
			// 0 = 0 lets the criteria clause be appended with " and ".
			String sqlStatement = "select UNIQUECURTAIN_ID, " + COLUMNS + " from UNIQUECURTAIN where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by UNIQUECURTAIN_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueCurtain obj = new UniqueCurtain(rs.getLong(1));
				// The ID takes column 1, so the COLUMNS fields start at 2.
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
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			return "UNIQUECURTAIN_ID";
		}
		// The column carries a _LINK suffix, so the generic rule below would give
		// DISTRIBUTIONPOINT_ID instead.
		if ("distributionPoint.id".equals(property)) {
			return "DISTRIBUTIONPOINT_LINK_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueCurtain obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is reported as an SQLException with error code 1403.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, UniqueCurtain obj, int idx) throws SQLException {
		// There is no wasNull check: getLong returns 0 for SQL NULL, so a NULL reference column
		// becomes an object with ID 0, not null.
		obj.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
		obj.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
		obj.setLength(rs.getInt(idx++));
		obj.setPrimaryID(rs.getString(idx++));
		obj.setWashingProcess(new WashingProcess(rs.getLong(idx++)));
		obj.setWeighingCategory(new WeighingCategory(rs.getLong(idx++)));
		obj.setWeight(rs.getDouble(idx++));
		obj.setWidth(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, UniqueCurtain obj, long sysUserID, int idx) throws SQLException {
		// Only a null reference is bound as SQL NULL; a reference read back with ID 0 is written
		// as 0.
		stmt.setObject(idx++, obj.getBusinessUnit() != null ? (Object) obj.getBusinessUnit().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getDistributionPoint() != null ? (Object) obj.getDistributionPoint().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getLength());
		stmt.setString(idx++, obj.getPrimaryID());
		stmt.setObject(idx++, obj.getWashingProcess() != null ? (Object) obj.getWashingProcess().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getWeighingCategory() != null ? (Object) obj.getWeighingCategory().getID() : null, Types.NUMERIC);
		stmt.setDouble(idx++, obj.getWeight());
		stmt.setInt(idx++, obj.getWidth());
		stmt.setLong(idx++, sysUserID);
		// The timestamp is always the time of this write.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, UniqueCurtain obj, long sysUserID) throws Exception {
		// The key is fetched first because it fills placeholder 1; the columns follow from 2.
		long id = getTableNextID(Transaction.getConnection(), "UNIQUECURTAIN");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueCurtain obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means no curtain has that ID.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** The curtain with the ID code (its number), or null. */
	public UniqueCurtain getCurtain(String idCode) throws ServerArchipelException {
		// The guard keeps Long.valueOf from failing on letters; it checks characters only, so a
		// digit string beyond the long range would still throw NumberFormatException.
		if (!ABSStringUtils.containsJustDigits(idCode)) {
			return null;
		}
		// PRIMARYID is matched against a number here, though readRow reads it as a string.
		return BillingSql.first("select UNIQUECURTAIN_ID, " + COLUMNS + " from UNIQUECURTAIN where PRIMARYID = ?", rs -> {
			UniqueCurtain uc = new UniqueCurtain(rs.getLong(1));
			readRow(rs, uc, 2);
			return uc;
		}, Long.valueOf(idCode));
	}

	/** The ID of the curtain with the ID code, -1 when there is none. */
	public long getCurtainIDByPrimaryID(String idCode) throws ServerArchipelException {
		UniqueCurtain uc = getCurtain(idCode);
		// -1 covers both a code that is not all digits and a code with no curtain.
		return uc != null ? uc.getID() : -1;
	}

	public void registerUniqueCurtainScan(long uniqueCurtainID) throws ServerArchipelException {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// One now fills both LASTSCANTIMESTAMP and TIMESTAMP, so the two are equal after a scan.
		BillingSql.update("update UNIQUECURTAIN set LASTSCANTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUECURTAIN_ID = ?", now, getSysUserID(), now, uniqueCurtainID);
	}

	/** Counts one more rewash, or one more repair, of the curtain. */
	public void processRewashRepair(long uniqueCurtainID, boolean rewash) throws ServerArchipelException {
		// Only these two fixed names are ever concatenated into the statement.
		String counter = rewash ? "REWASHCOUNT" : "REPAIRCOUNT";
		// coalesce counts a NULL counter as 0, so the first rewash stores 1; the increment happens
		// in SQL, so no read is needed first.
		BillingSql.update("update UNIQUECURTAIN set " + counter + " = coalesce(" + counter + ", 0) + 1, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUECURTAIN_ID = ?", getSysUserID(),
				new Timestamp(System.currentTimeMillis()), uniqueCurtainID);
	}

	/** The curtain leaves the plant; it gets the stay when stayID > 0. */
	public void processOutscan(long uniqueCurtainID, long stayID) throws ServerArchipelException {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// stayID is bound twice, once for the test and once as the result: stayID 42 sets STAY_ID
		// to 42, while 0 or below keeps the stored stay.
		BillingSql.update("update UNIQUECURTAIN set OUTSCANTIMESTAMP = ?, STAY_ID = case when ? > 0 then ? else STAY_ID end, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUECURTAIN_ID = ?",
				now, stayID, stayID, getSysUserID(), now, uniqueCurtainID);
	}

	/** The customer's curtains scanned today. */
	public int getNumberOfScannedCurtainsPerCustomer(long customerID) throws ServerArchipelException {
		// Curtains reach the customer through distribution point and department. The bound date is
		// midnight today in the JVM's default time zone, so only scans since then count, and the
		// long count is narrowed to int.
		return (int) BillingSql.longValue("select count(*) from UNIQUECURTAIN UC, DISTRIBUTIONPOINT DP, DEPARTMENT D where DP.DISTRIBUTIONPOINT_ID = UC.DISTRIBUTIONPOINT_LINK_ID"
				+ " and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ? and UC.LASTSCANTIMESTAMP >= ?", customerID, java.sql.Date.valueOf(java.time.LocalDate.now()));
	}
}
