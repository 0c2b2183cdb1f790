package plsql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Stand-in for the Oracle server's PL/SQL procedures that 006 only starts (imports, exports, plant
 * processes the database runs on its own tables): they take the call's parameters and do nothing.
 * Those with OUT parameters report that nothing was done: their OUT parameters come back NULL (read
 * as 0 by getInt: no rows processed, no errors; as null by getString: no message). The status quo
 * procedures that hand back the ID of the status quo they make (OUT parameter 1) make its header; its
 * lines are the database's own calculation.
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

	/**
	 * PACK_SQITEMSINCIRCULATION.CREATESQITEMSINCIRCULATION(OUT header, process business unit, invoice business unit,
	 * date, year, week, month, sub type, user, ..., log process job): the header of the status quo of the items in
	 * circulation (type 1).
	 */
	public static ResultSet createSqItemsInCirculation(Connection c, String header, Long processUnit, Long invoiceUnit, Date date, Integer year, Integer week,
			Integer month, Integer subType, Long user, String... more) throws SQLException {
		return header(c, 1, 20, processUnit, invoiceUnit, date, year, week, month, subType, user, more.length == 11 ? more[10] : null);
	}

	/** PACK_SQMAXITEMINCIRCULATION.CREATESQMAXITEMSINCIRCULATION(OUT header, process business unit, invoice business unit, date, year, week, user, check invoice unit): type 13. */
	public static ResultSet createSqMaxItemsInCirculation(Connection c, String header, Long processUnit, Long invoiceUnit, Date date, Integer year, Integer week,
			Long user, Integer checkInvoiceUnit) throws SQLException {
		return header(c, 13, 8, processUnit, invoiceUnit, date, year, week, null, 0, user, null);
	}

	/** PACK_SQWEARERINVENTORY.CREATESQWEARERINVENTORY(OUT header, process business unit, invoice business unit, date, year, week, user): type 16. */
	public static ResultSet createSqWearerInventory(Connection c, String header, Long processUnit, Long invoiceUnit, Date date, Integer year, Integer week,
			Long user) throws SQLException {
		return header(c, 16, 7, processUnit, invoiceUnit, date, year, week, null, 0, user, null);
	}

	private static ResultSet header(Connection c, int type, int params, Long processUnit, Long invoiceUnit, Date date, Integer year, Integer week,
			Integer month, Integer subType, Long user, String job) throws SQLException {
		Object[] row = new Object[params];
		if (!Db.template(c)) {
			BigDecimal id = Db.number(c, "select SEQ_STATUSQUOHEADER.nextval from dual");
			try (java.sql.PreparedStatement stmt = c.prepareStatement("insert into STATUSQUOHEADER (STATUSQUOHEADER_ID, STATUSQUOTYPE, SUBTYPE,"
					+ " PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, STATUSQUODATE, YEAR, WEEK, MONTH, TOTALQUANTITY, ABSLOGPROCESSJOB_ID, SYSTEMUSER_ID,"
					+ " TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?, ?)")) {
				Object[] values = { id, type, subType, processUnit, invoiceUnit, date, year, week,
						month != null ? month : date == null ? null : date.toLocalDate().getMonthValue(), job == null ? null : new BigDecimal(job), user,
						new Timestamp(System.currentTimeMillis()) };
				for (int i = 0; i < values.length; i++) {
					stmt.setObject(i + 1, values[i]);
				}
				stmt.executeUpdate();
			}
			row[0] = id;
		}
		return Db.row(row);
	}
}
