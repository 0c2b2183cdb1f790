/*
 * Maps SortTub objects to rows of SORTTUB and answers the tub-sorting queries about them. The
 * generic create, store, load and collection paths share one column list, and readRow and bindRow
 * follow its order; the query helpers reuse readRow through select over BillingSql. Most lookups
 * only see tubs with status OPEN. loadSortTubDetails and updateStatusAndRuleForSortTub work
 * directly by ID, and the update stamps the row with the session user and the current time.
 */
package obvatia.dal.scan.tubsorting;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.tubsorting.SortTub;
import obvatia.bl.scan.tubsorting.SortingRule;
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
import obvatia.bl.scan.tubsorting.SortTubDetailsDTO;
import obvatia.dal.billing.BillingSql;
import java.util.List;

@Repository
public class PDSortTub extends PersistenceDelegate<SortTub> {

	/**
	 * The order fixes the positions read by readRow and bound by bindRow and STORE.
	 */
	private static final String COLUMNS = "TUBNUMBER, STATUS, WORKSTATION_ID, SORTINGRULE_ID, PRIMARYID, WEIGHT, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDSortTub() {
		// Ten placeholders: SORTTUB_ID plus the nine COLUMNS.
		CREATE = "insert into SORTTUB (SORTTUB_ID, " + COLUMNS + ") values (" + getParams(10) + ")";
		STORE = "update SORTTUB set TUBNUMBER = ?, STATUS = ?, WORKSTATION_ID = ?, SORTINGRULE_ID = ?, PRIMARYID = ?, WEIGHT = ?, BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTTUB_ID = ?";
		LOAD = "select " + COLUMNS + " from SORTTUB where SORTTUB_ID = ?";
		REMOVE = "delete from SORTTUB where SORTTUB_ID = ?";
	}

	@Override
	public ArrayList<SortTub> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SortTub> list = new ArrayList<>();
		try {
			// 0 = 0 lets the optional filter be joined with "and" in every case.
			String sqlStatement = "select SORTTUB_ID, " + COLUMNS + " from SORTTUB where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by SORTTUB_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SortTub obj = new SortTub(rs.getLong(1));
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
		// Only id maps to SORTTUB_ID; otherwise sortingRule.id gives SORTINGRULE_ID and tubNumber
		// gives TUBNUMBER.
		if ("id".equals(property)) {
			return "SORTTUB_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SortTub obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row gives an SQLException with vendor code 1403.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, SortTub obj, int idx) throws SQLException {
		obj.setTubNumber(rs.getInt(idx++));
		obj.setStatus(rs.getInt(idx++));
		obj.setWorkstation(new Workstation(rs.getLong(idx++)));
		obj.setSortingRule(new SortingRule(rs.getLong(idx++)));
		obj.setPrimaryID(rs.getString(idx++));
		obj.setWeight(rs.getDouble(idx++));
		obj.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Binds the nine fields from idx on; references use setObject with Types.NUMERIC, so a missing
	 * reference becomes a typed NULL.
	 */
	private int bindRow(PreparedStatement stmt, SortTub obj, long sysUserID, int idx) throws SQLException {
		stmt.setInt(idx++, obj.getTubNumber());
		stmt.setInt(idx++, obj.getStatus());
		stmt.setObject(idx++, obj.getWorkstation() != null ? (Object) obj.getWorkstation().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getSortingRule() != null ? (Object) obj.getSortingRule().getID() : null, Types.NUMERIC);
		stmt.setString(idx++, obj.getPrimaryID());
		stmt.setDouble(idx++, obj.getWeight());
		stmt.setObject(idx++, obj.getBusinessUnit() != null ? (Object) obj.getBusinessUnit().getID() : null, Types.NUMERIC);
		// The user and time come from the caller and the clock, not from the object.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, SortTub obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "SORTTUB");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SortTub obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		// bindRow started at 1 returns 10, which is where STORE expects SORTTUB_ID.
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means the tub no longer exists, and this is raised like a failed load.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** A tub being filled; a released tub has status 2. */
	static final int OPEN = 1;

	/**
	 * The where text is appended as is, so it must carry its own order by; column 1 is the ID, so
	 * readRow starts at column 2.
	 */
	private ArrayList<SortTub> select(String where, Object... params) throws ServerArchipelException {
		return BillingSql.list("select SORTTUB_ID, " + COLUMNS + " from SORTTUB where " + where, rs -> {
			SortTub tub = new SortTub(rs.getLong(1));
			readRow(rs, tub, 2);
			return tub;
		}, params);
	}

	public boolean existsOpenSortTubForWorkstationAndTubNumber(long workstationID, int tubNumber) throws ServerArchipelException {
		// Tubs in any status other than OPEN do not count, so a tub number can be used again once
		// the earlier tub leaves OPEN.
		return BillingSql.exists("select 1 from SORTTUB where WORKSTATION_ID = ? and TUBNUMBER = ? and STATUS = ?", workstationID, tubNumber, OPEN);
	}

	public boolean existsSortTubLinkedToSortingRule(long sortingRuleID) throws ServerArchipelException {
		// Only an OPEN tub counts as a link to the rule.
		return BillingSql.exists("select 1 from SORTTUB where SORTINGRULE_ID = ? and STATUS = ?", sortingRuleID, OPEN);
	}

	public List<SortTub> getAllActiveSortTubsForWorkstation(long workstationID) throws ServerArchipelException {
		return select("WORKSTATION_ID = ? and STATUS = ? order by TUBNUMBER", workstationID, OPEN);
	}

	/** The open tubs of the workstation that contents can be moved to: for a merge only tubs holding items, else all open tubs. */
	public List<SortTub> getAvailableTubsForContentsMove(long workstationID, boolean forMerge) throws ServerArchipelException {
		// The exists subquery refers to the outer table by its name SORTTUB, because that select
		// has no alias; without forMerge the condition is left out entirely.
		return select("WORKSTATION_ID = ? and STATUS = ?" + (forMerge ? " and exists (select 1 from SORTTUBCONTENTS C where C.SORTTUB_ID = SORTTUB.SORTTUB_ID)" : "") + " order by TUBNUMBER",
				workstationID, OPEN);
	}

	/** All tubs of the workstation that are still there (open), with and without contents. */
	public List<SortTub> getExistingSortTubsForCurrentWorkstation(long workstationID) throws ServerArchipelException {
		// Delegates to getAllActiveSortTubsForWorkstation, so both methods return the same list.
		return getAllActiveSortTubsForWorkstation(workstationID);
	}

	public SortTub getSortTubForIDCodeAndBusinessUnit(String primaryID, long businessUnitID) throws ServerArchipelException {
		// Newest ID first: with tubs 7 and 12 for the same code and unit, 12 is returned; the
		// status is not checked.
		ArrayList<SortTub> tubs = select("PRIMARYID = ? and BUSINESSUNIT_ID = ? order by SORTTUB_ID desc", primaryID, businessUnitID);
		return tubs.isEmpty() ? null : tubs.get(0);
	}

	/** The tub with the number and weight of its contents. */
	public SortTubDetailsDTO loadSortTubDetails(long sortTubID) throws ServerArchipelException {
		// The count and the weight are computed from SORTTUBCONTENTS, not taken from
		// SORTTUB.WEIGHT; coalesce makes an empty tub report 0 items and a weight of 0.0.
		return BillingSql.first("select T.TUBNUMBER, T.STATUS, T.SORTINGRULE_ID, T.WORKSTATION_ID, (select count(*) from SORTTUBCONTENTS C where C.SORTTUB_ID = T.SORTTUB_ID),"
				+ " (select coalesce(sum(C.WEIGHT), 0) from SORTTUBCONTENTS C where C.SORTTUB_ID = T.SORTTUB_ID) from SORTTUB T where T.SORTTUB_ID = ?", rs -> {
					// The DTO takes the ID that was asked for, since the query does not select it.
					SortTubDetailsDTO dto = new SortTubDetailsDTO(sortTubID);
					dto.setTubNumber(rs.getInt(1));
					dto.setStatus(rs.getInt(2));
					dto.setSortingRuleID(rs.getLong(3));
					dto.setWorkstationID(rs.getLong(4));
					dto.setNumberOfItems(rs.getInt(5));
					dto.setWeight(rs.getDouble(6));
					return dto;
				}, sortTubID);
	}

	public void updateStatusAndRuleForSortTub(long sortTubID, int status, long sortingRuleID) throws ServerArchipelException {
		// A sortingRuleID of 0 or below is written as NULL, which clears the rule; for example 0
		// stores NULL and 5 stores 5.
		BillingSql.update("update SORTTUB set STATUS = ?, SORTINGRULE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTTUB_ID = ?",
				status, sortingRuleID > 0 ? sortingRuleID : null, getSysUserID(), new Timestamp(System.currentTimeMillis()), sortTubID);
	}
}
