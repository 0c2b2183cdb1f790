/*
 * Maps weighing ticket lines to WEIGHINGTICKETLINE rows belonging to a ticket. All reads go
 * through readRow: loadAll, load and getLinesToInvoice. All writes go through bindRow: create and
 * store. Both methods walk the columns in COLUMNS order, so the column list, the insert and update
 * texts, readRow and bindRow must stay aligned. The two billing queries join the lines to
 * WEIGHINGTICKET through BillingSql instead of the inherited statements.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;
import obvatia.dal.billing.BillingSql;
import obvatia.dto.DTODouble;
import java.sql.Date;

/**
 * Rows of WEIGHINGTICKETLINE kept under their parent (WEIGHINGTICKET_ID).
 */
@Repository
public class PDWeighingTicketLine extends PDPOChild<WeighingTicketLine> {

	/**
	 * One column list shared by the insert, LOAD, loadAll and getLinesToInvoice. readRow and
	 * bindRow follow it by position, so adding, removing or reordering a column means changing
	 * both methods and the update text together.
	 */
	private static final String COLUMNS = "CONTAINER_ID, CONTAINERTYPE_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, GROSSWEIGHT, SOILPORTION, TAREWEIGHT, WEIGHINGCATEGORY_ID, WEIGHINGSEQUENCENR, WEIGHINGTIMESTAMP, WEIGHTDECIMALS, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP";

	public PDWeighingTicketLine() {
		// getParams(16) covers WEIGHINGTICKETLINE_ID and WEIGHINGTICKET_ID plus the fourteen
		// columns of COLUMNS. The update's fifteenth placeholder is the line ID, which store binds
		// after bindRow.
		super("insert into WEIGHINGTICKETLINE (WEIGHINGTICKETLINE_ID, WEIGHINGTICKET_ID, " + COLUMNS + ") values (" + getParams(16) + ")",
				"update WEIGHINGTICKETLINE set CONTAINER_ID = ?, CONTAINERTYPE_ID = ?, DEPARTMENT_ID = ?, DISTRIBUTIONPOINT_ID = ?, GROSSWEIGHT = ?, SOILPORTION = ?, TAREWEIGHT = ?, WEIGHINGCATEGORY_ID = ?, WEIGHINGSEQUENCENR = ?, WEIGHINGTIMESTAMP = ?, WEIGHTDECIMALS = ?, SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEIGHINGTICKETLINE_ID = ?",
				"delete from WEIGHINGTICKETLINE where WEIGHINGTICKETLINE_ID = ?");
		LOAD = "select " + COLUMNS + " from WEIGHINGTICKETLINE where WEIGHINGTICKETLINE_ID = ?";
		// Keyed by the parent ticket ID, not the line ID, so it deletes every line of one ticket.
		REMOVE_ALL = "delete from WEIGHINGTICKETLINE where WEIGHINGTICKET_ID = ?";
	}

	@Override
	public ArrayList<WeighingTicketLine> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WeighingTicketLine> list = new ArrayList<>();
		try {
			// The ID is column 1, so readRow starts at 2; a ticket without lines gives an empty
			// list.
			stmt = con.prepareStatement("select WEIGHINGTICKETLINE_ID, " + COLUMNS + " from WEIGHINGTICKETLINE where WEIGHINGTICKET_ID = ? order by WEIGHINGTICKETLINE_ID");
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				WeighingTicketLine obj = new WeighingTicketLine(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// Any failure goes to the handler; if that returns, the lines read so far are
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Only the result set and statement are closed here; the connection comes from
			// Transaction.
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public void load(WeighingTicketLine obj) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row becomes an SQLException, so it reaches the same handler as any
				// other failure.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, WeighingTicketLine obj, int idx) throws SQLException {
		// wasNull must directly follow the getLong of the same column, so each nullable reference
		// is read and tested in this order. A NULL then yields a null reference rather than an
		// object with ID 0.
		long containerID = rs.getLong(idx++);
		obj.setContainer(rs.wasNull() ? null : new Container(containerID));
		// Container type has no wasNull test, so a NULL column gives getLong's 0 and an object
		// with ID 0.
		obj.setContainerType(new ContainerType(rs.getLong(idx++)));
		long departmentID = rs.getLong(idx++);
		obj.setDepartment(rs.wasNull() ? null : new Department(departmentID));
		long distributionPointID = rs.getLong(idx++);
		obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(distributionPointID));
		obj.setGrossWeight(rs.getDouble(idx++));
		obj.setSoilPortion(rs.getDouble(idx++));
		obj.setTareWeight(rs.getDouble(idx++));
		long weighingCategoryID = rs.getLong(idx++);
		obj.setWeighingCategory(rs.wasNull() ? null : new WeighingCategory(weighingCategoryID));
		obj.setWeighingSequenceNr(rs.getString(idx++));
		obj.setWeighingTimestamp(rs.getTimestamp(idx++));
		obj.setWeightDecimals(rs.getInt(idx++));
		obj.setSequenceNumber(rs.getShort(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, WeighingTicketLine obj, long sysUserID, int idx) throws SQLException {
		// setObject with NUMERIC lets a null reference write SQL NULL, matching the wasNull tests
		// in readRow.
		stmt.setObject(idx++, obj.getContainer() != null ? (Object) obj.getContainer().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getContainerType() != null ? (Object) obj.getContainerType().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getDepartment() != null ? (Object) obj.getDepartment().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getDistributionPoint() != null ? (Object) obj.getDistributionPoint().getID() : null, Types.NUMERIC);
		stmt.setDouble(idx++, obj.getGrossWeight());
		stmt.setDouble(idx++, obj.getSoilPortion());
		stmt.setDouble(idx++, obj.getTareWeight());
		stmt.setObject(idx++, obj.getWeighingCategory() != null ? (Object) obj.getWeighingCategory().getID() : null, Types.NUMERIC);
		stmt.setString(idx++, obj.getWeighingSequenceNr());
		stmt.setTimestamp(idx++, obj.getWeighingTimestamp());
		stmt.setInt(idx++, obj.getWeightDecimals());
		stmt.setShort(idx++, obj.getSequenceNumber());
		// User and time come from the sysUserID argument and the clock, not from the object, so
		// TIMESTAMP records this write.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, WeighingTicketLine obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "WEIGHINGTICKETLINE");
		stmt.setLong(1, id);
		stmt.setLong(2, parentID);
		// Positions 1 and 2 hold the line and ticket IDs, so bindRow fills 3 to 16.
		bindRow(stmt, obj, sysUserID, 3);
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, WeighingTicketLine obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		// Started at 1, bindRow returns 15, the where-clause placeholder for the line ID.
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means no line has this ID; the SQLException leaves store for the
		// caller.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// A line with no ticket yields -1 as its parent ID.
		return ((WeighingTicketLine) po).getWeighingTicket() != null ? ((WeighingTicketLine) po).getWeighingTicket().getID() : -1;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po.toString();
	}

	/** The lines of the ticket with their distribution points, for the maintenance screen. */
	public ArrayList<WeighingTicketLine> loadAllForMaintain(long weighingTicketID) throws ServerArchipelException {
		// Delegates unchanged to loadAll, so lines come ordered by ID with each reference holding
		// only its ID.
		return loadAll(weighingTicketID);
	}

	/** The net weight (number2) the container came back with clean: its newest line on a clean ticket. */
	public DTODouble getCleanReturnWeight(long containerID) throws ServerArchipelException {
		// Only lines of tickets with SOILTICKET = 'N' count, and the rows come newest weighing
		// first. The net weight is gross minus tare: gross 1250.0 and tare 250.0 give 1000.0.
		DTODouble weight = BillingSql.first("select L.WEIGHINGTICKETLINE_ID, L.GROSSWEIGHT - L.TAREWEIGHT from WEIGHINGTICKETLINE L, WEIGHINGTICKET T"
				+ " where T.WEIGHINGTICKET_ID = L.WEIGHINGTICKET_ID and L.CONTAINER_ID = ? and T.SOILTICKET = 'N' order by L.WEIGHINGTIMESTAMP desc", rs -> new DTODouble(rs.getLong(1), containerID,
						rs.getDouble(2), null), containerID);
		// With no clean weighing, it returns ID -1 and weight 0 instead of null.
		return weight != null ? weight : new DTODouble(-1, containerID, 0, null);
	}

	/** The customer's lines of soil (or clean) tickets with the status of the processing unit up to the date that are not invoiced yet. */
	public ArrayList<WeighingTicketLine> getLinesToInvoice(long customerID, long statusID, boolean soil, long businessUnitID, Date invoiceDate) throws ServerArchipelException {
		// replace prefixes every column after the first with "L.", while the first gets it from
		// the literal. For example, "CONTAINER_ID, CONTAINERTYPE_ID" becomes "L.CONTAINER_ID,
		// L.CONTAINERTYPE_ID", so each name resolves to the line table in the join.
		return BillingSql.list("select L.WEIGHINGTICKETLINE_ID, L." + COLUMNS.replace(", ", ", L.") + " from WEIGHINGTICKETLINE L, WEIGHINGTICKET T where T.WEIGHINGTICKET_ID = L.WEIGHINGTICKET_ID"
				+ " and T.CUSTOMER_ID = ? and T.STATUS_ID = ? and T.SOILTICKET = ? and T.PROCESSBUSINESSUNIT_ID = ? and T.WEIGHINGDATE <= ? and L.INVOICEHEADER_ID is null"
				+ " order by T.WEIGHINGDATE, L.SEQUENCENUMBER", rs -> {
					WeighingTicketLine line = new WeighingTicketLine(rs.getLong(1));
					readRow(rs, line, 2);
					return line;
				}, customerID, statusID, soil, businessUnitID, invoiceDate);
	}
}
