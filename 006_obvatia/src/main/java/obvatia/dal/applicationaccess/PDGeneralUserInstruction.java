/*
 * Maps GENERALUSERINSTRUCTION rows to GeneralUserInstruction objects and loads their per-language
 * texts from GENERALUSERINSTRUCTION_DESC. The constructor fills the CREATE, STORE, LOAD and REMOVE
 * statements of PersistenceDelegate; loadInfo, create and store receive statements prepared from
 * them, while query and the code lookup build their own select. read skips column 1, so every
 * caller sets the ID before reading. bind serves both create and store.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.GeneralUserInstruction;
import obvatia.bl.customer.Language;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Instructions shown to users at scans and counts, a text per language, valid for a period.
 */
@Repository
public class PDGeneralUserInstruction extends PersistenceDelegate<GeneralUserInstruction> {

	private static final String SELECT = "select GENERALUSERINSTRUCTION_ID, CODE, SYSTEMUSER_ID, TIMESTAMP from GENERALUSERINSTRUCTION";

	public PDGeneralUserInstruction() {
		CREATE = "insert into GENERALUSERINSTRUCTION (GENERALUSERINSTRUCTION_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		STORE = "update GENERALUSERINSTRUCTION set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GENERALUSERINSTRUCTION_ID = ?";
		LOAD = SELECT + " where GENERALUSERINSTRUCTION_ID = ?";
		REMOVE = "delete from GENERALUSERINSTRUCTION where GENERALUSERINSTRUCTION_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GeneralUserInstruction obj) throws Exception {
		// The statement is LOAD, whose only parameter is the ID; the statement and its result set
		// are closed in the finally, even when no row is found.
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No row for the ID ends in an SQLException with vendor code 1403.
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
	static void read(ResultSet rs, GeneralUserInstruction obj) throws SQLException {
		// Starts at 2 because column 1 is the ID: loadInfo already has it, and query and
		// getGeneralUserInstructionsForCode pass it to the constructor.
		int index = 2;
		obj.setCode(rs.getString(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public long create(PreparedStatement stmt, GeneralUserInstruction obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "GENERALUSERINSTRUCTION");
		obj.setID(id);
		stmt.setLong(1, id);
		// The ID takes parameter 1, and bind fills 2 to 4 with code, user and timestamp.
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, GeneralUserInstruction obj, long sysUserID) throws Exception {
		// With index 1, bind fills 1 to 3 and returns 4, the placeholder of the ID in the where
		// clause; when no row is updated, an SQLException follows.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * TIMESTAMP is set from the server clock on every write, not taken from the object.
	 */
	private static int bind(PreparedStatement stmt, GeneralUserInstruction obj, long sysUserID, int index) throws SQLException {
		stmt.setString(index++, obj.getCode());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<GeneralUserInstruction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return query(sc, "GENERALUSERINSTRUCTION_ID");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<GeneralUserInstruction> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<GeneralUserInstruction> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String where = getSQLWhere(sc);
			// Without criteria getSQLWhere yields null, and the select runs over all rows with
			// nothing bound. orderBy is inserted as SQL text.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				GeneralUserInstruction obj = new GeneralUserInstruction(rs.getLong(1));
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

	@Override
	public void loadDetails(GeneralUserInstruction instruction) throws ServerArchipelException {
		// The inner join to LANGUAGES drops texts whose language row is missing. Each text becomes
		// a DescriptionObject with a blank flag and a Language that holds only an ID and a code.
		instruction.setAllInstructions(new ArrayList<>(SqlRunner.list("select D.LANGUAGE_ID, L.CODE, D.DESCRIPTION from GENERALUSERINSTRUCTION_DESC D "
				+ "join LANGUAGES L on L.LANGUAGE_ID = D.LANGUAGE_ID where D.GENERALUSERINSTRUCTION_ID = ?", rs -> {
					Language language = new Language(rs.getLong(1));
					language.setCode(rs.getString(2));
					return new DescriptionObject(' ', language, rs.getString(3));
				}, instruction.getID())));
	}

	/**
	 * The instruction with this code that is valid on the date, null when there is none.
	 */
	public GeneralUserInstruction getGeneralUserInstructionsForCode(String code, Date date) throws ServerArchipelException {
		// Both ends of the period count: with DATEACTIVE on the 1st and DATEINACTIVE on the 10th,
		// both the 1st and the 10th match, and a NULL DATEINACTIVE leaves the period open. There
		// is no order by, so when several rows match, the row returned follows the database's
		// order.
		GeneralUserInstruction instruction = SqlRunner.first(SELECT + " where CODE = ? and DATEACTIVE <= ? and (DATEINACTIVE is null or DATEINACTIVE >= ?)",
				rs -> {
					GeneralUserInstruction found = new GeneralUserInstruction(rs.getLong(1));
					read(rs, found);
					return found;
				}, code, date, date);
		// Texts are loaded only for an instruction that was found.
		if (instruction != null) {
			loadDetails(instruction);
		}
		return instruction;
	}

}
