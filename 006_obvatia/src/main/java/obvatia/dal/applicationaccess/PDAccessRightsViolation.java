/*
 * Persists access-rights violation records using the CREATE, STORE, LOAD and REMOVE statements set
 * in the constructor. create draws a new ID for the table and writes the calling user with the
 * current time, so each row records who triggered the violation and when it was written.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AccessRightsViolation;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

/**
 * Logged attempts to use a function without the access right to it: who tried and when.
 */
@Repository
public class PDAccessRightsViolation extends PersistenceDelegate<AccessRightsViolation> {

	public PDAccessRightsViolation() {
		CREATE = "insert into ACCESSRIGHTSVIOLATION (ACCESSRIGHTSVIOLATION_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?)";
		STORE = "update ACCESSRIGHTSVIOLATION set SYSTEMUSER_ID = ?, TIMESTAMP = ? where ACCESSRIGHTSVIOLATION_ID = ?";
		LOAD = "select SYSTEMUSER_ID, TIMESTAMP from ACCESSRIGHTSVIOLATION where ACCESSRIGHTSVIOLATION_ID = ?";
		REMOVE = "delete from ACCESSRIGHTSVIOLATION where ACCESSRIGHTSVIOLATION_ID = ?";
	}

	/**
	 * Fills the given violation in place with the user and timestamp of its row, via
	 * SqlRunner.first on LOAD with the violation's ID. A null result means no row has that ID, and
	 * that is reported as an SQLException with vendor code 1403.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, AccessRightsViolation violation) throws Exception {
		AccessRightsViolation loaded = SqlRunner.first(LOAD, rs -> {
			violation.setSystemUserID(rs.getLong(1));
			violation.setTimestamp(rs.getTimestamp(2));
			return violation;
		}, violation.getID());
		if (loaded == null) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadDetails(AccessRightsViolation violation) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, AccessRightsViolation violation, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "ACCESSRIGHTSVIOLATION");
		violation.setID(id);
		stmt.setLong(1, id);
		stmt.setLong(2, sysUserID);
		// The stored time is the server clock at the moment of writing, not a value carried by the
		// violation; store does the same, so each store moves the timestamp forward.
		stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, AccessRightsViolation violation, long sysUserID) throws Exception {
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(3, violation.getID());
		// A zero update count means no row has the violation's ID; it fails with the same 1403
		// SQLException as loadInfo instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}
}
