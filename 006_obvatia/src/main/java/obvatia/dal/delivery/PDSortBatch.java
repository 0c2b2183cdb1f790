/*
 * Reads and writes sort batches in SORTBATCH. The generic delegate path covers whole rows, while
 * the named methods change status, counts, export and outscan times with single SQL statements
 * through BillingSql. A batch carries garment counts that the move and outscan methods adjust. Its
 * status is compared against the NEW and SORTED values defined here, which PDSortBatchContents
 * also uses. Batch preparation itself is left to a stored procedure in the database. Each update
 * stamps SYSTEMUSER_ID and TIMESTAMP with the current user and time.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.Day;
import obvatia.bl.delivery.SortBatch;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Color;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;
import obvatia.dal.billing.BillingSql;
import obvatia.dto.DTONumber;
import java.sql.CallableStatement;

@Repository
public class PDSortBatch extends PersistenceDelegate<SortBatch> {

	/**
	 * Nineteen columns; with SORTBATCH_ID they give the twenty placeholders of CREATE, and their
	 * order must match STORE, readRow and bindRow.
	 */
	private static final String COLUMNS = "BATCHDATE, BATCHNUMBER, NUMBEROFGARMENTSINSCAN, BYPASSSORTING, CLOSINGTIME, COLOR_ID, DAY_ID, DESCRIPTION, EXPORTTIME, NUMBEROFGARMENTS, NUMBEROFGARMENTSNOINSCAN, NUMBEROFGARMENTSTOTAL, OUTSCANTIME, PLANT_ID, SHAREDBUFFERRAIL, SORTBATCHDEFINITION_ID, STATUS, SYSTEMUSER_ID, TIMESTAMP";

	public PDSortBatch() {
		CREATE = "insert into SORTBATCH (SORTBATCH_ID, " + COLUMNS + ") values (" + getParams(20) + ")";
		STORE = "update SORTBATCH set BATCHDATE = ?, BATCHNUMBER = ?, NUMBEROFGARMENTSINSCAN = ?, BYPASSSORTING = ?, CLOSINGTIME = ?, COLOR_ID = ?, DAY_ID = ?, DESCRIPTION = ?, EXPORTTIME = ?, NUMBEROFGARMENTS = ?, NUMBEROFGARMENTSNOINSCAN = ?, NUMBEROFGARMENTSTOTAL = ?, OUTSCANTIME = ?, PLANT_ID = ?, SHAREDBUFFERRAIL = ?, SORTBATCHDEFINITION_ID = ?, STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTBATCH_ID = ?";
		LOAD = "select " + COLUMNS + " from SORTBATCH where SORTBATCH_ID = ?";
		REMOVE = "delete from SORTBATCH where SORTBATCH_ID = ?";
	}

	@Override
	public ArrayList<SortBatch> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SortBatch> list = new ArrayList<>();
		try {
			// Selecting SORTBATCH_ID first is why readRow below starts at index 2.
			String sqlStatement = "select SORTBATCH_ID, " + COLUMNS + " from SORTBATCH where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by SORTBATCH_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SortBatch obj = new SortBatch(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// Any failure, whether SQL or mapping, goes to ExceptionHandlerServer; the statement
			// and result set are still closed in finally.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			return "SORTBATCH_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SortBatch obj) throws Exception {
		ResultSet rs = null;
		try {
			// The LOAD query has one placeholder, the batch ID, and no ID column, so reading
			// starts at 1.
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, SortBatch obj, int idx) throws SQLException {
		obj.setBatchDate(rs.getDate(idx++));
		obj.setBatchNumber(rs.getLong(idx++));
		obj.setNumberOfGarmentsInscan(rs.getLong(idx++));
		// Any value other than "Y", NULL included, reads as false.
		obj.setByPasssorting("Y".equals(rs.getString(idx++)));
		obj.setClosingTime(rs.getTimestamp(idx++));
		// The references are built without a wasNull check, so a NULL COLOR_ID, DAY_ID, PLANT_ID
		// or SORTBATCHDEFINITION_ID gives an object with ID 0.
		obj.setColor(new Color(rs.getLong(idx++)));
		obj.setDay(new Day(rs.getLong(idx++)));
		obj.setDescription(rs.getString(idx++));
		obj.setExportTime(rs.getTimestamp(idx++));
		obj.setNumberOfGarments(rs.getLong(idx++));
		obj.setNumberOfGarmentsNoInscan(rs.getLong(idx++));
		obj.setNumberOfGarmentsTotal(rs.getLong(idx++));
		obj.setOutscanTime(rs.getTimestamp(idx++));
		obj.setPlant(new Plant(rs.getLong(idx++)));
		obj.setSharedBufferRail("Y".equals(rs.getString(idx++)));
		obj.setSortBatchDefinition(new SortBatchDefinition(rs.getLong(idx++)));
		obj.setStatus(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, SortBatch obj, long sysUserID, int idx) throws SQLException {
		stmt.setDate(idx++, obj.getBatchDate());
		stmt.setLong(idx++, obj.getBatchNumber());
		stmt.setLong(idx++, obj.getNumberOfGarmentsInscan());
		// Flags are written as "Y" or "N", the form readRow expects back.
		stmt.setString(idx++, obj.isByPasssorting() ? "Y" : "N");
		stmt.setTimestamp(idx++, obj.getClosingTime());
		// The cast to Object lets the conditional yield either the boxed ID or null, and a null is
		// bound as an SQL NULL of type NUMERIC.
		stmt.setObject(idx++, obj.getColor() != null ? (Object) obj.getColor().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getDay() != null ? (Object) obj.getDay().getID() : null, Types.NUMERIC);
		stmt.setString(idx++, obj.getDescription());
		stmt.setTimestamp(idx++, obj.getExportTime());
		stmt.setLong(idx++, obj.getNumberOfGarments());
		stmt.setLong(idx++, obj.getNumberOfGarmentsNoInscan());
		stmt.setLong(idx++, obj.getNumberOfGarmentsTotal());
		stmt.setTimestamp(idx++, obj.getOutscanTime());
		stmt.setObject(idx++, obj.getPlant() != null ? (Object) obj.getPlant().getID() : null, Types.NUMERIC);
		stmt.setString(idx++, obj.isSharedBufferRail() ? "Y" : "N");
		stmt.setObject(idx++, obj.getSortBatchDefinition() != null ? (Object) obj.getSortBatchDefinition().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getStatus());
		stmt.setLong(idx++, sysUserID);
		// The stored TIMESTAMP is the binding time, not the object's timestamp.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, SortBatch obj, long sysUserID) throws Exception {
		// The object's ID is not used; a new one is drawn for the table and returned.
		long id = getTableNextID(Transaction.getConnection(), "SORTBATCH");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SortBatch obj, long sysUserID) throws Exception {
		// bindRow returns 20, the position of SORTBATCH_ID in STORE's where clause.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** Sort batch statuses: new (1), exported to the sorter (2), sorted (3). */
	static final int NEW = 1;
	/**
	 * isSortBatchSorted relies on the numeric order of statuses, counting every status below 3 as
	 * not yet sorted.
	 */
	static final int SORTED = 3;

	/** True when no batch of the definition still has unsorted contents for the route stop. */
	public boolean isSortBatchSorted(long routeStopID, long sortBatchDefinitionID) throws ServerArchipelException {
		// For example, one contents row of the stop in a batch of the definition with status 2
		// makes exists true and the method false. With no contents for the stop at all, it returns
		// true.
		return !BillingSql.exists("select 1 from SORTBATCH SB, SORTBATCHCONTENTS SBC where SBC.SORTBATCH_ID = SB.SORTBATCH_ID and SBC.ROUTESTOP_ID = ?"
				+ " and SB.SORTBATCHDEFINITION_ID = ? and SB.STATUS < ?", routeStopID, sortBatchDefinitionID, SORTED);
	}

	/** Puts exported batches back to new, as if they were never exported. */
	public void resetSortBatchExportFlag(ArrayList batches) throws ServerArchipelException {
		// The list is untyped; each element is cast to SortBatch, and one update runs per batch,
		// clearing EXPORTTIME together with the status.
		for (Object o : batches) {
			BillingSql.update("update SORTBATCH set STATUS = ?, EXPORTTIME = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTBATCH_ID = ?", NEW, getSysUserID(),
					new Timestamp(System.currentTimeMillis()), ((SortBatch) o).getID());
		}
	}

	/** Changes the number of garments expected by in scan of the batch by the moved number (negative when they leave it). */
	public void updateSortBatchMoveStop(long sortBatchID, int moved) throws ServerArchipelException {
		// Both counts move by the same amount: moved -3 on counts of 10 and 12 leaves 7 and 9.
		BillingSql.update("update SORTBATCH set NUMBEROFGARMENTSINSCAN = NUMBEROFGARMENTSINSCAN + ?, NUMBEROFGARMENTSTOTAL = NUMBEROFGARMENTSTOTAL + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where SORTBATCH_ID = ?", moved, moved, getSysUserID(), new Timestamp(System.currentTimeMillis()), sortBatchID);
	}

	/** Per customer of the batch the number of wearers with garments in it (ID the customer, number the wearers). */
	public ArrayList getWearerCountPerSortBatch(long sortBatchID) throws ServerArchipelException {
		// Each DTONumber holds the customer ID and its count of distinct wearers; a wearer with
		// several garments in the batch counts once.
		return BillingSql.list("select CUSTOMER_ID, count(distinct WEARER_ID) from SORTBATCHCONTENTS where SORTBATCH_ID = ? group by CUSTOMER_ID order by CUSTOMER_ID",
				rs -> new DTONumber(rs.getLong(1), rs.getLong(2)), sortBatchID);
	}

	/** Prepares the sort batches of the plant for the coming days through the database package. */
	public void runSortBatchPreparation(long plantID) throws ServerArchipelException {
		CallableStatement stmt = null;
		try {
			// The procedure receives the plant and the current system user. Errors are passed to
			// ExceptionHandlerServer, and the call is closed either way.
			stmt = Transaction.getConnection().prepareCall("{call PACK_SORTBATCH.PREPARESORTBATCHES(?, ?)}");
			stmt.setLong(1, plantID);
			stmt.setLong(2, getSysUserID());
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** The batch of the definition for the batch date (a batch without date when none is given), or null. */
	public SortBatch getSortBatchForInscan(long sortBatchDefinitionID, Date batchDate) throws ServerArchipelException {
		// An SQL "= ?" never matches NULL, so a missing date switches to "is null" and the
		// parameter array drops the date, keeping placeholders and values equal in number.
		// Ordering by SORTBATCH_ID puts the lowest ID first when several batches match.
		return BillingSql.first("select SORTBATCH_ID, " + COLUMNS + " from SORTBATCH where SORTBATCHDEFINITION_ID = ? and "
				+ (batchDate == null ? "BATCHDATE is null" : "BATCHDATE = ?") + " order by SORTBATCH_ID", rs -> {
					SortBatch sb = new SortBatch(rs.getLong(1));
					readRow(rs, sb, 2);
					return sb;
				}, batchDate == null ? new Object[] { sortBatchDefinitionID } : new Object[] { sortBatchDefinitionID, batchDate });
	}

	/**
	 * Records the outscan of the item in the batches holding it that are not outscanned yet: with
	 * wholeBatch those batches get the outscan time; otherwise only the item leaves them, its
	 * contents removed and their in scan count lowered.
	 */
	public void updateSortBatchForOutscan(long uniqueItemID, boolean wholeBatch) throws ServerArchipelException {
		// One time value serves every update of the call, so OUTSCANTIME and TIMESTAMP agree.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The batch IDs are gathered before any row changes, since the partial path deletes the
		// very contents rows this join relies on. distinct keeps a batch that holds the item twice
		// from being processed twice.
		ArrayList<Long> batchIDs = BillingSql.list("select distinct SB.SORTBATCH_ID from SORTBATCH SB, SORTBATCHCONTENTS C where C.SORTBATCH_ID = SB.SORTBATCH_ID"
				+ " and C.UNIQUEITEM_ID = ? and SB.OUTSCANTIME is null", rs -> rs.getLong(1), uniqueItemID);
		for (Long sortBatchID : batchIDs) {
			if (wholeBatch) {
				BillingSql.update("update SORTBATCH set OUTSCANTIME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTBATCH_ID = ?", now, getSysUserID(), now, sortBatchID);
			} else {
				BillingSql.update("delete from SORTBATCHCONTENTS where SORTBATCH_ID = ? and UNIQUEITEM_ID = ?", sortBatchID, uniqueItemID);
				// The > 0 condition leaves a count already at zero unchanged instead of making it
				// negative.
				BillingSql.update("update SORTBATCH set NUMBEROFGARMENTSINSCAN = NUMBEROFGARMENTSINSCAN - 1, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
						+ " where SORTBATCH_ID = ? and NUMBEROFGARMENTSINSCAN > 0", getSysUserID(), now, sortBatchID);
			}
		}
	}

	/** A check point scan brings the item back: its contents in batches not outscanned yet count as in scanned again. */
	public void updateSortBatchForCheckPointScan(long uniqueItemID) throws ServerArchipelException {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Only contents in batches with no OUTSCANTIME are touched; all of the item's rows there
		// get EXPECTATIONLEVEL 2 and LASTSCANTIME set to now.
		BillingSql.update("update SORTBATCHCONTENTS set EXPECTATIONLEVEL = 2, LASTSCANTIME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?"
				+ " and SORTBATCH_ID in (select SORTBATCH_ID from SORTBATCH where OUTSCANTIME is null)", now, getSysUserID(), now, uniqueItemID);
	}
}
