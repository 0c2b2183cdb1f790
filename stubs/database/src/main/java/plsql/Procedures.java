package plsql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the Oracle server's PL/SQL procedures that 006 only starts (imports, exports, plant
 * processes the database runs on its own tables): they take the call's parameters and do nothing.
 * Those with OUT parameters report that nothing was done: their OUT parameters come back NULL (read
 * as 0 by getInt: no rows processed, no errors; as null by getString: no message).
 */
public final class Procedures {

	private Procedures() {
	}

	/** A procedure without OUT parameters. */
	public static void run(String... params) {
	}

	/** A procedure with OUT parameters: all of them NULL. */
	public static ResultSet none(Connection c, String... params) throws SQLException {
		return Db.row(new Object[params.length]);
	}
}
