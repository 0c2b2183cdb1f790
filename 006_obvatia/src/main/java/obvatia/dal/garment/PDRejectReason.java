/*
 * Maps reject reason records between the REJECTREASON table and RejectReason objects, with their
 * per-language texts kept in REJECTREASON_DESC through the injected description helper. The
 * constructor hands the static insert, update and delete SQL to the parent class and sets the
 * inherited single-row load and lock queries, and initialize must run before any description call.
 * Reads build objects column by column in select order, then attach descriptions. Writes bind
 * parameters in the insert or update column order, run the statement the caller prepared, then
 * store descriptions under the same ID. Each method works on the connection held by Transaction,
 * and each SQL failure goes to ExceptionHandlerServer.
 */
package obvatia.dal.garment;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.RejectReason;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRejectReason extends PDPOChild<RejectReason> {
	
	/**
	 * Reads and writes each reason's language texts keyed by the reason ID; every load and write
	 * path here goes through it.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDRejectReason(DescriptionObjectPDHelper pdDescriptionObject) {

		// The superclass receives the three statements first; LOAD and LOCK_AND_GET_UPD_INFO are
		// inherited fields assigned only after that call.
		super(PDRejectReason.getSQLInsert(),PDRejectReason.getSQLUpdate(),PDRejectReason.getSQLDelete());

		LOAD = PDRejectReason.getSQLSelectOneRecord();

		this.pdDescriptionObject = pdDescriptionObject;
		LOCK_AND_GET_UPD_INFO = PDRejectReason.getLockAndGetUpdateInfo();
	}

	@PostConstruct
	public void initialize() {
		// Runs once after injection and binds the helper to REJECTREASON_DESC, so later
		// description loads and stores use that table.
		pdDescriptionObject.initialize("REJECTREASON_DESC");
	}

	@Override
	public ArrayList<RejectReason> loadAll(long parentID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<RejectReason> al = null;

		try {
			// The parentID argument filters on the reason type, not on a parent row; the base
			// query ends in "where 0 = 0" so the clause can be appended with "and".
			String loadAll = PDRejectReason.getSQLSelectAll() + " and RR.REJECTREASONTYPE = ? ";

			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, parentID);

			rs = stmtLoadAll.executeQuery();

			al = new ArrayList<RejectReason>();
			while (rs.next()) {
				// Columns are read in select order from 1 to 10; the eleventh, the creating user's
				// name from the join, is not read. Because of the inner join, only reasons whose
				// creation user exists in SYSTEMUSER come back.
				int index = 1;

				RejectReason rejectReason = new RejectReason(rs.getLong(index++));
				rejectReason.setRejectReasonType(rs.getInt(index++));
				rejectReason.setCode(rs.getString(index++));
				rejectReason.setSequenceNumber(rs.getShort(index++));
				rejectReason.setAction(rs.getInt(index++));
				// Any value other than Y in either case, including null, becomes false.
				rejectReason.setShowOnWeb("Y".equalsIgnoreCase(rs.getString(index++)));
				rejectReason.setCreationSystemUserID(rs.getInt(index++));
				rejectReason.setCreationTimestamp(rs.getTimestamp(index++));
				rejectReason.setSystemUserID(rs.getLong(index++));
				rejectReason.setTimestamp(rs.getTimestamp(index++));
				rejectReason.setAllDescriptions(pdDescriptionObject.loadDescriptions(rejectReason.getID()));
				al.add(rejectReason);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			// If the handler returns rather than throws, the caller gets null when the failure
			// came before the list was made, or else the rows read so far.
			return al;
		} finally {
			DbUtils.close(rs, stmtLoadAll);
		}
		return al;
	}

	@Override
	public ArrayList<RejectReason> getCollection(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RejectReason> al = null;

		try {
			String sqlStatement = PDRejectReason.getSQLSelectAll();
			// With no clause from the criteria every reason is returned; otherwise the clause and
			// its bind values come from the inherited helpers, which resolve property names
			// through getDBColumnByProperty.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement += " AND " + sqlWhere;
			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null)
				// Set BindVariables
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();

			// The fetch size only sets the initial capacity; the list still grows with every row.
			al = new ArrayList<RejectReason>(rs.getFetchSize());
			while (rs.next()) {
				int index = 1;

				RejectReason rejectReason = new RejectReason(rs.getLong(index++));
				rejectReason.setRejectReasonType(rs.getInt(index++));
				rejectReason.setCode(rs.getString(index++));
				rejectReason.setSequenceNumber(rs.getShort(index++));
				rejectReason.setAction(rs.getInt(index++));
				rejectReason.setShowOnWeb("Y".equalsIgnoreCase(rs.getString(index++)));
				rejectReason.setCreationSystemUserID(rs.getInt(index++));
				rejectReason.setCreationTimestamp(rs.getTimestamp(index++));
				rejectReason.setSystemUserID(rs.getLong(index++));
				rejectReason.setTimestamp(rs.getTimestamp(index++));
				rejectReason.setAllDescriptions(pdDescriptionObject.loadDescriptions(rejectReason.getID()));
				al.add(rejectReason);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void load(RejectReason rejectReason) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(1, rejectReason.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Populate the object
				int index = 2;
				rejectReason.setRejectReasonType(rs.getInt(index++));
				rejectReason.setCode(rs.getString(index++));
				rejectReason.setSequenceNumber(rs.getShort(index++));
				rejectReason.setAction(rs.getInt(index++));
				rejectReason.setShowOnWeb("Y".equalsIgnoreCase(rs.getString(index++)));
				rejectReason.setCreationSystemUserID(rs.getInt(index++));
				rejectReason.setCreationTimestamp(rs.getTimestamp(index++));
				rejectReason.setSystemUserID(rs.getLong(index++));
				rejectReason.setTimestamp(rs.getTimestamp(index++));

				// The single description is resolved for the session's current language, and the
				// full set of language texts is attached as well.
				long languageID = getSession().getCurrentLanguage().getID();

				String description = pdDescriptionObject.getDescription(rejectReason.getID(), languageID);
				rejectReason.setDescription(description);

				rejectReason.setAllDescriptions(pdDescriptionObject.loadDescriptions(rejectReason.getID()));
			} else {
				// A missing row is turned into an SQLException with vendor code 1403 so it passes
				// through the same handler as other failures.
				throw new SQLException("", "", 1403);
			}
		} catch (Exception e) {
			// Catches any exception here, so failures from the session or the description helper
			// also go to the handler.
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Create or store object <br>
	 * 
	 * @return if createOperation is true, will return PO newly created ID <br>
	 *         else return 0
	 * @throws SQLException
	 */
	public long createOrStore(PreparedStatement stmt, RejectReason rejectReason, long sysUserID, boolean createOperation)
			throws SQLException {

		long id = 0;

		// Parameter positions depend on the operation: the insert binds the new ID at 1 and the
		// nine fields at 2 to 10, while the update binds the nine fields at 1 to 9 and the ID at
		// 10 for its where clause.
		int index = 1;

		// If create operation: get new PO ID <br>
		// and assign to rejectReason
		if (createOperation) {
			try {
				id = getTableNextID("REJECTREASON");
			} catch (ServerArchipelException ex) {
				logger.debug("Err on getTableNextID for REJECTREASON: %s", ex.getMessage());
				// A failure to get an ID is logged and rethrown as an SQLException with a
				// localized message, so callers deal with one exception type.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			// The new ID is written back to the object before the insert so the descriptions
			// stored below go under it.
			rejectReason.setID(id);

			stmt.setLong(index++, rejectReason.getID());
		}

		stmt.setInt(index++, rejectReason.getRejectReasonType());
		stmt.setString(index++, rejectReason.getCode());
		stmt.setLong(index++, rejectReason.getSequenceNumber());
		stmt.setInt(index++, rejectReason.getAction());
		stmt.setString(index++, rejectReason.isShowOnWeb() ? "Y" : "N");
		stmt.setLong(index++, rejectReason.getCreationSystemUserID());
		// Creation user and time come from the object on both insert and update, so an update must
		// carry the values loaded earlier or it overwrites them.
		stmt.setTimestamp(index++, rejectReason.getCreationTimestamp());
		// The modifying user is the argument and the modification time is the current clock, not
		// the object's own values.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if (!createOperation) {
			// After nine fields the index is 10, the where placeholder of the update.
			stmt.setLong(index, rejectReason.getID());
		}

		// Execute the insert/update
		int rows = stmt.executeUpdate();

		// An update that matches no row raises instead of doing nothing; the insert's row count is
		// not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}

		// storing all the descriptions
		pdDescriptionObject.storeDescriptions(rejectReason.getID(), sysUserID, rejectReason.getAllDescriptions());

		return id;

	}

	@Override
	public long create(PreparedStatement stmt, RejectReason rejectReason, long sysUserID) throws SQLException {
		return createOrStore(stmt, rejectReason, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, RejectReason rejectReason, long sysUserID) throws SQLException {
		createOrStore(stmt, rejectReason, sysUserID, false);
	}

	/**
	 * Create or store object <br>
	 * 
	 * @return if createOperation is true, will return PO newly created ID <br>
	 *         else return 0
	 * @throws SQLException
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, RejectReason rejectReason, long sysUserID,
			boolean createOperation) throws SQLException {

		// Matches the overload above except that parentID appears only in the debug message and
		// the sequence number is bound as a short.
		long id = 0;

		int index = 1;

		// If create operation: get new PO ID <br>
		// and assign to rejectReason
		if (createOperation) {
			try {
				id = getTableNextID("REJECTREASON");
			} catch (ServerArchipelException ex) {
				logger.debug("Err on getTableNextID for REJECTREASON: %s, parentID = %d", ex.getMessage(), parentID);
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			rejectReason.setID(id);

			stmt.setLong(index++, rejectReason.getID());
		}

		stmt.setInt(index++, rejectReason.getRejectReasonType());
		stmt.setString(index++, rejectReason.getCode());
		stmt.setShort(index++, rejectReason.getSequenceNumber());
		stmt.setInt(index++, rejectReason.getAction());
		stmt.setString(index++, rejectReason.isShowOnWeb() ? "Y" : "N");
		stmt.setLong(index++, rejectReason.getCreationSystemUserID());
		stmt.setTimestamp(index++, rejectReason.getCreationTimestamp());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if (!createOperation) {
			stmt.setLong(index, rejectReason.getID());
		}

		// Execute the insert/update
		int rows = stmt.executeUpdate();

		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}

		// Both branches pass the same ID, since the create path already set it on the object.
		if (createOperation) {
			pdDescriptionObject.storeDescriptions(id, sysUserID, rejectReason.getAllDescriptions());
		} else {
			pdDescriptionObject.storeDescriptions(rejectReason.getID(), sysUserID, rejectReason.getAllDescriptions());
		}

		return id;

	}

	@Override
	public long create(PreparedStatement stmt, long parentID, RejectReason rejectReason, long sysUserID)
			throws SQLException {
		// Overloads for callers that supply a parent ID, which this table does not store.
		return createOrStore(stmt, parentID, rejectReason, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, RejectReason rejectReason, long sysUserID)
			throws SQLException {
		createOrStore(stmt, parentID, rejectReason, sysUserID, false);
	}

	public short getNextSequenceForRejectReason(int rejectReasonType) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Starts at 1 and stays 1 if the query returns no row.
		short seq = 1;

		try {
			Connection con = Transaction.getConnection();
			// NVL turns an empty type into 0, so the first reason of a type gets 1; with a highest
			// number of 4 the result is 5.
			String sqlStatement = " select NVL(max(RR.SEQUENCENUMBER), 0) + 1   from REJECTREASON RR  where"
					+ " RR.REJECTREASONTYPE = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, rejectReasonType);

			rs = stmt.executeQuery();
			if (rs.next())
				seq = rs.getShort(1);
		} catch (SQLException ex) {
			// If the handler returns, the caller receives 1.
			seq = 1;
			ExceptionHandlerServer.handle(ex);
			return seq;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return seq;
	}

	@Override
	public void remove(long id) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(getSQLDelete());

			stmt.setLong(1, id);

			int rows = stmt.executeUpdate();

			if (rows == 0) {
				// Deleting an ID with no matching row raises through the handler.
				throw new SQLException("", "", 1403);
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}

	// ===========================================================================================
	// Helper methods
	// ============================================================================================

	@Override
	public long getParentID(PersistentObject po) {
		// Returns -1 for every object; reasons have no parent row in this mapping.
		return -1;
	}

	@Override
	public String getErrorMessage(PersistentObject po) {
		RejectReason rejectReason = (RejectReason) po;
		return rejectReason.toString();
	}

	/** Associates the property with its physical column in the database. */
	@Override
	public String getDBColumnByProperty(String property) {

		// Keys are compared case-sensitively as written: rejectReasonType in camel case, CODE and
		// ACTION in upper case; any other property throws.
		if (property.equals("rejectReasonType"))
			return "RR.REJECTREASONTYPE";
		if (property.equals("CODE"))
			return "RR.CODE";
		if (property.equals("ACTION"))
			return "RR.ACTION";

		throw new IllegalArgumentException("Wrong property : " + property);
	}

	private static String getSQLSelectAll() {

		return " select RR.REJECTREASON_ID, RR.REJECTREASONTYPE, RR.CODE, RR.SEQUENCENUMBER, RR.ACTION, RR.SHOWONWEB,"
				+ " RR.CREATIONSYSTEMUSER_ID, RR.CREATIONTIMESTAMP, RR.SYSTEMUSER_ID, RR.TIMESTAMP, CSU.USERNAME "
				+ " from REJECTREASON RR join SYSTEMUSER CSU\r\n" + "    on CSU.SYSTEMUSER_ID = RR.CREATIONSYSTEMUSER_ID"
				+ " where 0 = 0 ";
	}

	/**
	 * This query has no join with SYSTEMUSER, so load finds a row by ID whether or not its
	 * creation user exists.
	 */
	private static String getSQLSelectOneRecord() {

		return " select REJECTREASON_ID, REJECTREASONTYPE, CODE, SEQUENCENUMBER, ACTION, SHOWONWEB,"
				+ " CREATIONSYSTEMUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP "
				+ " from REJECTREASON "
				+ " where REJECTREASON_ID = ? ";
	}

	private static String getSQLInsert() {

		// getParams(10) must give ten placeholders, one per listed column, in the order
		// createOrStore binds them.
		return " insert into REJECTREASON "
				+ " (REJECTREASON_ID, REJECTREASONTYPE, CODE, SEQUENCENUMBER, ACTION, SHOWONWEB,"
				+ " CREATIONSYSTEMUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP ) "
				+ " values ( "
				+ getParams(10)
				+ " )";
	}

	private static String getSQLUpdate() {

		return " update REJECTREASON "
				+ " set  REJECTREASONTYPE = ?, CODE = ?, SEQUENCENUMBER = ?, ACTION = ?, SHOWONWEB = ?,"
				+ " CREATIONSYSTEMUSER_ID = ?, CREATIONTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " where REJECTREASON_ID = ? ";
	}

	private static String getSQLDelete() {

		return " delete from REJECTREASON "
				+ " where REJECTREASON_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {

		// Locks the row with for update for the rest of the transaction and returns who changed it
		// last and when.
		return " select SYSTEMUSER_ID, TIMESTAMP " + " from REJECTREASON " + " where REJECTREASON_ID = ? for update ";

	}

	public List<RejectReason> getRejectReasonsForServiceExceptions() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		List<RejectReason> rejectReasonsList = new ArrayList<RejectReason>();

		try {
			// formatted(0) puts the literal 0 in place of %s, so only type 0 reasons are returned;
			// the language is the only bind variable.
			String sqlStmt = """
				select RR.REJECTREASON_ID,
				      RR.REJECTREASONTYPE,
				      RR.ACTION,
				      RR.SEQUENCENUMBER,
				      RRD.DESCRIPTION
				 from REJECTREASON RR
				 join REJECTREASON_DESC RRD
				   on RR.REJECTREASON_ID = RRD.REJECTREASON_ID
				where RRD.LANGUAGE_ID = ?
				  and RR.REJECTREASONTYPE = %s
				""".formatted(0);

			stmt = con.prepareStatement(sqlStmt);

			stmt.setLong(1, getSession().getCurrentLanguage().getID());

			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;

				// Only ID, type, action, sequence and the current-language description are filled;
				// reasons with no description row in that language are dropped by the join.
				RejectReason rejectReason = new RejectReason(rs.getLong(index++));
				rejectReason.setRejectReasonType(rs.getInt(index++));
				rejectReason.setAction(rs.getInt(index++));
				rejectReason.setSequenceNumber(rs.getShort(index++));
				rejectReason.setDescription(rs.getString(index));

				rejectReasonsList.add(rejectReason);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return rejectReasonsList;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rejectReasonsList;
	}

    public POUpdateInfo swapRows(long sourceId, long destinationId) throws ServerArchipelException {
		PreparedStatement stmt = null;
        POUpdateInfo po = null;
        try {
            final Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
            final RejectReason source = new RejectReason(sourceId);
            final RejectReason destination = new RejectReason(destinationId);
            // The sequence numbers read from these objects below are the ones written back, so the
            // swap depends on loadInfo filling them.
            loadInfo(source);
            loadInfo(destination);
            Connection con = Transaction.getConnection();
            String sqlStatement = " update REJECTREASON set SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                    + "where REJECTREASON_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            // swap the sequence numbers of the two rows
            int idx = 1;
            // Parking the source at -1 first keeps the two rows from sharing a number between
            // statements. Example: source 3 and destination 5 become -1 and 5, then -1 and 3, then
            // 5 and 3.
            stmt.setShort(idx++, (short) -1); // assign a temporary sequence number to the source row
            stmt.setLong(idx++, this.getSysUserID());
            stmt.setTimestamp(idx++, timestamp);
            stmt.setLong(idx++, sourceId);
            stmt.execute();
            // destination row gets the source sequence:
            idx = 1;
            stmt.setShort(idx++, source.getSequenceNumber());
            stmt.setLong(idx++, this.getSysUserID());
            stmt.setTimestamp(idx++, timestamp);
            stmt.setLong(idx++, destinationId);
            stmt.execute();
            // source row gets the destination sequence:
            idx = 1;
            stmt.setShort(idx++, destination.getSequenceNumber());
            stmt.setLong(idx++, this.getSysUserID());
            stmt.setTimestamp(idx++, timestamp);
            stmt.setLong(idx++, sourceId);
            stmt.execute();
            // All three updates share one timestamp and user, which are returned so the caller can
            // refresh its copies; row counts are not checked.
            po = new POUpdateInfo(this.getSysUserID(), timestamp);
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
            return po;
        } finally {
            DbUtils.close(stmt);
        }
        return po;
    }
}
