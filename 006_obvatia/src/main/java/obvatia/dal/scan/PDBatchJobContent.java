/*
 * Maps BATCHJOBCONTENT rows to BatchJobContent objects and back, and answers the lookups the scan
 * code needs by batch job, department, planned delivery date and status. COLUMNS fixes one column
 * order that LOAD, CREATE, STORE and every select share. readRow and bindRow walk that order with
 * a running index, so each caller only picks the index to start at. Inserts put the ID first,
 * updates put it last, and selects that also return the ID read it at 1 and the rest from 2. The
 * generic getCollection path and the private select helper build the same column list and differ
 * only in how the where clause is assembled.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.Department;
import obvatia.bl.scan.BatchJob;
import obvatia.bl.scan.BatchJobContent;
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
import obvatia.bl.scan.CustomerProcessListDetail;
import obvatia.dal.billing.BillingSql;
import java.util.List;

@Repository
public class PDBatchJobContent extends PersistenceDelegate<BatchJobContent> {

	/**
	 * The order here must match readRow, bindRow and STORE's set list; adding a column means
	 * changing all of them plus the placeholder count in CREATE.
	 */
	private static final String COLUMNS = "BATCHJOB_ID, DEPARTMENT_ID, PLANNEDDELIVERYDATE, STATUS, BULK, SYSTEMUSER_ID, TIMESTAMP";

	public PDBatchJobContent() {
		// getParams(8) gives one placeholder for the ID and seven for COLUMNS.
		CREATE = "insert into BATCHJOBCONTENT (BATCHJOBCONTENT_ID, " + COLUMNS + ") values (" + getParams(8) + ")";
		STORE = "update BATCHJOBCONTENT set BATCHJOB_ID = ?, DEPARTMENT_ID = ?, PLANNEDDELIVERYDATE = ?, STATUS = ?, BULK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BATCHJOBCONTENT_ID = ?";
		LOAD = "select " + COLUMNS + " from BATCHJOBCONTENT where BATCHJOBCONTENT_ID = ?";
		REMOVE = "delete from BATCHJOBCONTENT where BATCHJOBCONTENT_ID = ?";
	}

	@Override
	public ArrayList<BatchJobContent> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<BatchJobContent> list = new ArrayList<>();
		try {
			// "where 0 = 0" lets optional criteria be appended with " and " without checking
			// whether a where clause already exists.
			String sqlStatement = "select BATCHJOBCONTENT_ID, " + COLUMNS + " from BATCHJOBCONTENT where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by BATCHJOBCONTENT_ID");
			// Variables are bound only when the criteria produced a where fragment; otherwise the
			// statement has no placeholders to fill.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				BatchJobContent obj = new BatchJobContent(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the method goes on to return the rows
			// read so far.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// "id" maps to the table's own key; other names use the generic rule below, so
		// "plannedDeliveryDate" becomes PLANNEDDELIVERYDATE and "department.id" becomes
		// DEPARTMENT_ID.
		if ("id".equals(property)) {
			return "BATCHJOBCONTENT_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BatchJobContent obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row raises SQLException with vendor code 1403 rather than leaving obj half
			// filled.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// LOAD selects only COLUMNS, without the ID, so reading starts at index 1.
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, BatchJobContent obj, int idx) throws SQLException {
		// References carry only their ID; getLong returns 0 for SQL NULL, so a null column yields
		// an object with ID 0, not null.
		obj.setBatchJob(new BatchJob(rs.getLong(idx++)));
		obj.setDepartment(new Department(rs.getLong(idx++)));
		obj.setPlannedDeliveryDate(rs.getDate(idx++));
		obj.setStatus(rs.getInt(idx++));
		// Anything but "Y", null included, reads as false.
		obj.setBulk("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, BatchJobContent obj, long sysUserID, int idx) throws SQLException {
		// setObject with Types.NUMERIC lets a missing reference be written as SQL NULL, which
		// setLong cannot do.
		stmt.setObject(idx++, obj.getBatchJob() != null ? (Object) obj.getBatchJob().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getDepartment() != null ? (Object) obj.getDepartment().getID() : null, Types.NUMERIC);
		stmt.setDate(idx++, obj.getPlannedDeliveryDate());
		stmt.setInt(idx++, obj.getStatus());
		stmt.setString(idx++, obj.isBulk() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		// The timestamp is always the current time, not the one held by obj.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The returned index is the next free parameter; store binds the ID there.
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, BatchJobContent obj, long sysUserID) throws Exception {
		// The ID is taken from the table sequence and bound at parameter 1, matching CREATE's
		// first column.
		long id = getTableNextID(Transaction.getConnection(), "BATCHJOBCONTENT");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, BatchJobContent obj, long sysUserID) throws Exception {
		// bindRow fills parameters 1 to 7, so idx is 8, the where placeholder.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means the ID no longer exists, reported with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Expects the ID in column 1 followed by COLUMNS from column 2.
	 */
	private BatchJobContent readWithID(ResultSet rs) throws SQLException {
		BatchJobContent bjc = new BatchJobContent(rs.getLong(1));
		readRow(rs, bjc, 2);
		return bjc;
	}

	private ArrayList<BatchJobContent> select(String where, Object... params) throws ServerArchipelException {
		// The where fragment is concatenated into the SQL, so callers pass fixed text with
		// placeholders and the values in params.
		return BillingSql.list("select BATCHJOBCONTENT_ID, " + COLUMNS + " from BATCHJOBCONTENT where " + where + " order by BATCHJOBCONTENT_ID", this::readWithID, params);
	}

	public List<BatchJobContent> loadAll(long batchJobID) throws ServerArchipelException {
		return select("BATCHJOB_ID = ?", batchJobID);
	}

	/** The contents listed on the customer process list of the detail. */
	public ArrayList getAllBatchJobContentsForCPL(CustomerProcessListDetail cpld) throws ServerArchipelException {
		// Matches every detail row of the same process list, not only cpld's own content; cpld
		// must have a process list.
		return select("BATCHJOBCONTENT_ID in (select D.BATCHJOBCONTENT_ID from CUSTOMERPROCESSLISTDETAIL D where D.CUSTOMERPROCESSLIST_ID = ?)",
				cpld.getCustomerProcessList().getID());
	}

	/** The contents of the department for the planned delivery date that have no delivery note yet (status 4). */
	public List<BatchJobContent> getAllBatchJobContentsForDeliveryNote(long departmentID, Date plannedDeliveryDate) throws ServerArchipelException {
		return select("DEPARTMENT_ID = ? and PLANNEDDELIVERYDATE = ? and STATUS <> 4", departmentID, plannedDeliveryDate);
	}

	/** The contents of the department that are new (1) or in progress (2). */
	public ArrayList getAllBatchJobContentsForDepartment(long departmentID) throws ServerArchipelException {
		return select("DEPARTMENT_ID = ? and STATUS in (1, 2)", departmentID);
	}

	public int getNumberOfNewBatches(Date plannedDeliveryDate, long departmentID) throws ServerArchipelException {
		return (int) BillingSql.longValue("select count(*) from BATCHJOBCONTENT where PLANNEDDELIVERYDATE = ? and DEPARTMENT_ID = ? and STATUS = 1",
				plannedDeliveryDate, departmentID);
	}

	/** The batch number of another open content of the department for the date, or "" when there is none. */
	public String getOtherBatchLinkedToDepartment(long batchJobContentID, long departmentID, Date plannedDeliveryDate) throws ServerArchipelException {
		// min picks the alphabetically lowest batch number when several open contents match; the
		// given content is excluded, and no match turns null into "".
		String batchNumber = BillingSql.stringValue("select min(B.BATCHNUMBER) from BATCHJOBCONTENT C, BATCHJOB B where B.BATCHJOB_ID = C.BATCHJOB_ID"
				+ " and C.DEPARTMENT_ID = ? and C.PLANNEDDELIVERYDATE = ? and C.BATCHJOBCONTENT_ID <> ? and C.STATUS in (1, 2)", departmentID, plannedDeliveryDate, batchJobContentID);
		return batchNumber != null ? batchNumber : "";
	}

	/** The planned delivery date of the department's content in the batch job (the department being the customer's), or null. */
	public Date getPlannedDeliveryDate(long batchJobID, long departmentID, long customerID) throws ServerArchipelException {
		// The join with DEPARTMENT requires the department to belong to the customer; descending
		// ID order puts the newest content's date first.
		return BillingSql.first("select C.PLANNEDDELIVERYDATE from BATCHJOBCONTENT C, DEPARTMENT D where C.BATCHJOB_ID = ? and C.DEPARTMENT_ID = ?"
				+ " and D.DEPARTMENT_ID = C.DEPARTMENT_ID and D.CUSTOMER_ID = ? order by C.BATCHJOBCONTENT_ID desc", rs -> rs.getDate(1), batchJobID, departmentID, customerID);
	}

	/** True when the batch job still has a content without delivery note (status 4). */
	public boolean hasAnotherBatchJobContent(long batchJobID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from BATCHJOBCONTENT where BATCHJOB_ID = ? and STATUS <> 4", batchJobID);
	}

	/** The code of the other workstation whose batch job holds an open content of the department, or null. */
	public String useAtAnotherWorkstation(long departmentID) throws ServerArchipelException {
		// Without a session workstation, -1 is compared, so the query excludes only a workstation
		// whose ID is -1.
		long workstationID = getSession().getWorkstation() != null ? getSession().getWorkstation().getID() : -1;
		return BillingSql.stringValue("select min(W.CODE) from BATCHJOBCONTENT C, BATCHJOB B, WORKSTATION W where C.DEPARTMENT_ID = ? and C.STATUS in (1, 2)"
				+ " and B.BATCHJOB_ID = C.BATCHJOB_ID and W.WORKSTATION_ID = B.WORKSTATION_ID and W.WORKSTATION_ID <> ?", departmentID, workstationID);
	}

	/** The department's content in the batch job, or a content with ID -1 when there is none. */
	public BatchJobContent getBatchJobContentByBatchJobAndDepartment(long batchJobID, long departmentID) throws ServerArchipelException {
		// Several matches yield the one with the lowest ID; callers test for ID -1, not null.
		ArrayList<BatchJobContent> contents = select("BATCHJOB_ID = ? and DEPARTMENT_ID = ?", batchJobID, departmentID);
		return contents.isEmpty() ? new BatchJobContent(-1) : contents.get(0);
	}
}
