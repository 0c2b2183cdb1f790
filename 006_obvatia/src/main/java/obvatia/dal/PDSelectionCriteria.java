/*
 * Reads users' saved grid filters and their conditions from SELECTIONCRITERIA and
 * SELECTIONCONDITION through Transaction.getConnection(), marks a filter converted, and deletes a
 * system user's filters. Once convertSelectionCriteria sets CONVERTED to 'Y',
 * getSelectionCriteriasForGrid no longer returns that filter. Each method passes exceptions to
 * ExceptionHandlerServer and closes its statement, and any result set, in finally.
 */
package obvatia.dal;

import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCondition;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The filters users saved for the grids of the former client (SELECTIONCRITERIA with its
 * conditions in SELECTIONCONDITION), read once to turn them into grid views.
 */
@Repository
public class PDSelectionCriteria implements IPersistenceDelegateBasic {

	/**
	 * The saved filters of the grid not yet turned into views, with name, owner and global flag.
	 */
	public List<SelectionCriteria> getSelectionCriteriasForGrid(String gridName) throws ServerArchipelException {
		// The connection belongs to the transaction and is not closed here; only the statement and
		// result set are.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SelectionCriteria> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select SELECTIONCRITERIA_ID, NAME, ISGLOBAL, SYSTEMUSER_ID from SELECTIONCRITERIA "
					+ "where GRIDNAME = ? and CONVERTED = 'N' order by SELECTIONCRITERIA_ID");
			stmt.setString(1, gridName);
			rs = stmt.executeQuery();
			while (rs.next()) {
				SelectionCriteria sc = new SelectionCriteria();
				sc.setID(rs.getLong(1));
				sc.setName(rs.getString(2));
				// ISGLOBAL is handed on as the stored string, not turned into a boolean.
				sc.setIsGlobal(rs.getString(3));
				sc.setSystemUserID(rs.getLong(4));
				result.add(sc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// DbUtils.close works in argument order, so the result set closes before its
			// statement.
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public List<SelectionCondition> getSelectionConditionsForSelectionCriteriaByID(long selectionCriteriaID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SelectionCondition> result = new ArrayList<>();
		try {
			// Ordering by SELECTIONCONDITION_ID returns the conditions in a stable order across
			// calls.
			stmt = con.prepareStatement("select FIELD, OPERATOR, VALUE from SELECTIONCONDITION where SELECTIONCRITERIA_ID = ? "
					+ "order by SELECTIONCONDITION_ID");
			stmt.setLong(1, selectionCriteriaID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				SelectionCondition condition = new SelectionCondition();
				condition.setField(rs.getString(1));
				condition.setOperator(rs.getInt(2));
				condition.setValue(rs.getString(3));
				result.add(condition);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Marks the filter as turned into a grid view.
	 */
	public void convertSelectionCriteria(long selectionCriteriaID) throws ServerArchipelException {
		execute("update SELECTIONCRITERIA set CONVERTED = 'Y' where SELECTIONCRITERIA_ID = ?", selectionCriteriaID);
	}

	/**
	 * Removes the filters of the system user with their conditions.
	 */
	public void removeRecordsForSystemUser(long systemUserID) throws ServerArchipelException {
		// The conditions go first, found through a subquery on the user's filters; once the
		// SELECTIONCRITERIA rows are deleted, that subquery would find nothing and the conditions
		// would remain.
		execute("delete from SELECTIONCONDITION where SELECTIONCRITERIA_ID in "
				+ "(select SELECTIONCRITERIA_ID from SELECTIONCRITERIA where SYSTEMUSER_ID = ?)", systemUserID);
		execute("delete from SELECTIONCRITERIA where SYSTEMUSER_ID = ?", systemUserID);
	}

	/**
	 * Binds the single long to the only placeholder; the changed row count is ignored, so a
	 * missing ID raises no error.
	 */
	private static void execute(String sql, long id) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			stmt.setLong(1, id);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
