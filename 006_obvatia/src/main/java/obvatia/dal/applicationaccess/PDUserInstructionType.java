/*
 * Reads and writes user instruction types in USERINSTRUCTIONTYPE for the PersistenceDelegate base
 * class, which gets its insert, update, load and delete SQL from the constructor. loadInfo, create
 * and store fill the parameters of those statements. They use read for the columns after the ID
 * and bind for the fields shared by insert and update, so both keep one column order.
 * getCollection and a query for a clean room step return lists built with the same read.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.UserInstructionType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Kinds of user instructions.
 */
@Repository
public class PDUserInstructionType extends PersistenceDelegate<UserInstructionType> {

	/**
	 * read and the list queries rely on this column order: ID first, then code, description,
	 * system user and timestamp.
	 */
	private static final String SELECT = "select USERINSTRUCTIONTYPE_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from USERINSTRUCTIONTYPE";

	public PDUserInstructionType() {
		CREATE = "insert into USERINSTRUCTIONTYPE (USERINSTRUCTIONTYPE_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update USERINSTRUCTIONTYPE set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where USERINSTRUCTIONTYPE_ID = ?";
		LOAD = SELECT + " where USERINSTRUCTIONTYPE_ID = ?";
		REMOVE = "delete from USERINSTRUCTIONTYPE where USERINSTRUCTIONTYPE_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UserInstructionType obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// An empty result is reported with vendor code 1403, the same code store uses when
				// its update hits no row.
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads a row of SELECT into the object.
	 */
	static void read(ResultSet rs, UserInstructionType obj) throws SQLException {
		// Starts at column 2 because column 1, the ID, is already on the object or was given to
		// its constructor by the caller.
		int index = 2;
		obj.setCode(rs.getString(index++));
		obj.setDescription(rs.getString(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public void loadDetails(UserInstructionType obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, UserInstructionType obj, long sysUserID) throws Exception {
		// The new ID is fetched before the insert and also set on the object, so the object knows
		// it after the insert.
		long id = getTableNextID(Transaction.getConnection(), "USERINSTRUCTIONTYPE");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UserInstructionType obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 4 (code, description, system user, timestamp) and returns 5,
		// the position of the ID in the WHERE clause of STORE.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, UserInstructionType obj, long sysUserID, int index) throws SQLException {
		stmt.setString(index++, obj.getCode());
		stmt.setString(index++, obj.getDescription());
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is always the current server time, not the one held by the object;
		// the system user likewise comes from the caller.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<UserInstructionType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return query(sc, "CODE");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<UserInstructionType> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<UserInstructionType> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String where = getSQLWhere(sc);
			// Without criteria the WHERE clause is left out and every row is returned; orderBy is
			// appended as text, so it must be a column name of SELECT.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UserInstructionType obj = new UserInstructionType(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * The instruction types of the clean room batch step dialog that the step does not use yet.
	 */
	public List<UserInstructionType> getInstructionTypesForCleanRoomBatchStepDialog(long cleanRoomStepID) throws ServerArchipelException {
		// The alias T follows the FROM of SELECT, so the subquery can exclude every type that
		// already has a CLEANROOMSTEPINSTRUCTION row for the step.
		return SqlRunner.list(SELECT + " T where not exists (select 1 from CLEANROOMSTEPINSTRUCTION S where "
				+ "S.USERINSTRUCTIONTYPE_ID = T.USERINSTRUCTIONTYPE_ID and S.CLEANROOMSTEP_ID = ?) order by CODE", rs -> {
					UserInstructionType type = new UserInstructionType(rs.getLong(1));
					read(rs, type);
					return type;
				}, cleanRoomStepID);
	}

}
