/*
 * Reads and writes CONTAINERSCAN rows as ContainerScan objects and runs the container scan queries
 * of the delivery layer. The constructor sets the inherited CREATE, STORE, LOAD and REMOVE
 * statements. create, store, loadInfo and getCollection fill or read those statements through
 * bindRow and readRow, which walk the columns in COLUMNS order and return the next free parameter
 * index. The other methods use BillingSql to insert scans for new containers or a packing note,
 * count a customer's containers whose latest scan is not type 556, delete a container's scans and
 * find a container's latest or next scan.
 */
package obvatia.dal.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.TransactionType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;
import obvatia.bl.delivery.ContainerType;
import obvatia.dal.billing.BillingSql;
import java.util.List;

@Repository
public class PDContainerScan extends PersistenceDelegate<ContainerScan> {

	/**
	 * COLUMNS fixes the column order shared by readRow, bindRow, LOAD, CREATE and the select
	 * lists. STORE lists the same columns written out by hand, so adding or moving a column must
	 * change STORE, both row methods and the getParams count together.
	 */
	private static final String COLUMNS = "PREVSTAY_ID, STAY_ID, BUSINESSUNIT_ID, DISTRIBUTIONPOINT_LINK_ID, ROUTECONTROL_ID, SCANSTATION, SCANTIMESTAMP, CONTAINER_ID, TRANSACTIONTYPE_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDContainerScan() {
		CREATE = "insert into CONTAINERSCAN (CONTAINERSCAN_ID, " + COLUMNS + ") values (" + getParams(12) + ")";
		STORE = "update CONTAINERSCAN set PREVSTAY_ID = ?, STAY_ID = ?, BUSINESSUNIT_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, ROUTECONTROL_ID = ?, SCANSTATION = ?, SCANTIMESTAMP = ?, CONTAINER_ID = ?, TRANSACTIONTYPE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTAINERSCAN_ID = ?";
		LOAD = "select " + COLUMNS + " from CONTAINERSCAN where CONTAINERSCAN_ID = ?";
		REMOVE = "delete from CONTAINERSCAN where CONTAINERSCAN_ID = ?";
	}

	@Override
	public ArrayList<ContainerScan> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContainerScan> list = new ArrayList<>();
		try {
			// The always-true 0 = 0 lets any criteria clause be added with " and " without
			// checking whether it is the first condition.
			String sqlStatement = "select CONTAINERSCAN_ID, " + COLUMNS + " from CONTAINERSCAN where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by CONTAINERSCAN_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ContainerScan obj = new ContainerScan(rs.getLong(1));
				readRow(rs, obj, 2);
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
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			return "CONTAINERSCAN_ID";
		}
		// This column does not follow the general rule below, which would turn
		// "distributionPoint.id" into DISTRIBUTIONPOINT_ID.
		if ("distributionPoint.id".equals(property)) {
			return "DISTRIBUTIONPOINT_LINK_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContainerScan obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row raises an SQLException with vendor code 1403 instead of leaving obj
			// unfilled.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, ContainerScan obj, int idx) throws SQLException {
		// Each reference column is read with getLong, which gives 0 for SQL NULL. Every reference
		// object is therefore created, with ID 0 when its column is empty.
		obj.setPrevStay(new Stay(rs.getLong(idx++)));
		obj.setStay(new Stay(rs.getLong(idx++)));
		obj.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
		obj.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
		obj.setRouteControl(new RouteControl(rs.getLong(idx++)));
		obj.setScanStation(rs.getString(idx++));
		obj.setScanTimestamp(rs.getTimestamp(idx++));
		obj.setContainer(new Container(rs.getLong(idx++)));
		obj.setTransactionType(new TransactionType(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// The returned index is one past TIMESTAMP: 13 when reading starts at 2, as in
		// getCollection, where column 1 holds the ID.
		return idx;
	}

	/**
	 * Writes the fields in COLUMNS order from idx and returns the next index; starting at 1 it
	 * returns 12, where store binds the key. A null reference binds SQL NULL of type NUMERIC
	 * instead of an ID.
	 */
	private int bindRow(PreparedStatement stmt, ContainerScan obj, long sysUserID, int idx) throws SQLException {
		stmt.setObject(idx++, obj.getPrevStay() != null ? (Object) obj.getPrevStay().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getStay() != null ? (Object) obj.getStay().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getBusinessUnit() != null ? (Object) obj.getBusinessUnit().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getDistributionPoint() != null ? (Object) obj.getDistributionPoint().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getRouteControl() != null ? (Object) obj.getRouteControl().getID() : null, Types.NUMERIC);
		stmt.setString(idx++, obj.getScanStation());
		stmt.setTimestamp(idx++, obj.getScanTimestamp());
		stmt.setObject(idx++, obj.getContainer() != null ? (Object) obj.getContainer().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getTransactionType() != null ? (Object) obj.getTransactionType().getID() : null, Types.NUMERIC);
		// SYSTEMUSER_ID comes from the caller's sysUserID and TIMESTAMP from the clock at bind
		// time; the values obj holds for these two are not written.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, ContainerScan obj, long sysUserID) throws Exception {
		// The ID is taken from getTableNextID before the insert and bound at index 1, so bindRow
		// starts at 2. The caller gets this ID back.
		long id = getTableNextID(Transaction.getConnection(), "CONTAINERSCAN");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContainerScan obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update that touches no row raises the same 1403 SQLException as loadInfo, so storing
		// a scan whose row is gone fails instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** Registers the creation scan (transaction type 550) of the containers added in one go with the stay. */
	public void addContainersScanInBatch(List<Container> containers, ContainerType containerType, Stay stay) throws ServerArchipelException {
		if (containers == null) {
			return;
		}
		for (Container container : containers) {
			// Each container gets its own scan and its own insert. The given stay is set after
			// makeScan, and the ID from create is stored back on the scan.
			ContainerScan scan = container.makeScan(getSession().toUserSession(), 550L);
			scan.setStay(stay);
			scan.setID(create(scan));
		}
	}

	/** The containers of the customer that are at the plant: their last scan is not the send to customer scan (556). */
	public long getNrOfInscannedContainersByCustomer(long customerID) throws ServerArchipelException {
		// The joins run from the scan's distribution point through its department to the customer.
		// The correlated subquery keeps only scans at the container's latest SCANTIMESTAMP, and
		// count(distinct) counts a container once even when several of its scans share that time.
		return BillingSql.longValue("select count(distinct CS.CONTAINER_ID) from CONTAINERSCAN CS, DISTRIBUTIONPOINT DP, DEPARTMENT D"
				+ " where DP.DISTRIBUTIONPOINT_ID = CS.DISTRIBUTIONPOINT_LINK_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ? and CS.TRANSACTIONTYPE_ID <> 556"
				+ " and CS.SCANTIMESTAMP = (select max(CS2.SCANTIMESTAMP) from CONTAINERSCAN CS2 where CS2.CONTAINER_ID = CS.CONTAINER_ID)", customerID);
	}

	public void removeContainerScansForContainerID(long containerID) throws ServerArchipelException {
		BillingSql.update("delete from CONTAINERSCAN where CONTAINER_ID = ?", containerID);
	}

	/**
	 * Registers the out scan (transaction type 556) of the containers on the delivery note, with
	 * the stay and route control the containers got on out scan.
	 */
	public void updateContainerScanOutscanForPackingNote(long packingNoteID) throws ServerArchipelException {
		// Only distinct container IDs are read, so a container listed on several rows of the note
		// gets one out scan.
		for (Long containerID : BillingSql.list("select distinct CONTAINER_ID from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ?", rs -> rs.getLong(1), packingNoteID)) {
			Container container = new Container(containerID);
			// The lambda fills the container in place with its own stay and previous stay and with
			// the note's distribution point. The value that first returns is not used.
			BillingSql.first("select C.STAY_ID, C.PREVSTAY_ID, PN.DISTRIBUTIONPOINT_ID, PN.ROUTECONTROL_ID from CONTAINER C, PACKINGNOTE PN where C.CONTAINER_ID = ?"
					+ " and PN.PACKINGNOTE_ID = ?", rs -> {
						container.setStay(new Stay(rs.getLong(1)));
						container.setPrevStay(new Stay(rs.getLong(2)));
						container.setDistributionPoint(new DistributionPoint(rs.getLong(3)));
						return container;
					}, containerID, packingNoteID);
			ContainerScan scan = container.makeScan(getSession().toUserSession(), 556L);
			// The route control comes from a separate query on the packing note and is set on the
			// scan after makeScan.
			scan.setRouteControl(new RouteControl(BillingSql.longValue("select ROUTECONTROL_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", packingNoteID)));
			scan.setID(create(scan));
		}
	}

	/**
	 * whereAndOrder is appended as SQL text after the join, and params bind to its placeholders in
	 * order.
	 */
	private ContainerScan firstScan(String whereAndOrder, Object... params) throws ServerArchipelException {
		// The replace prefixes every column after the first with CS., and the literal prefixes the
		// first, turning "PREVSTAY_ID, STAY_ID, ..." into "CS.PREVSTAY_ID, CS.STAY_ID, ...".
		// CONTAINER also has STAY_ID and PREVSTAY_ID, so unqualified names would be ambiguous.
		return BillingSql.first("select CS.CONTAINERSCAN_ID, CS." + COLUMNS.replace(", ", ", CS.") + " from CONTAINERSCAN CS"
				+ " join CONTAINER C on C.CONTAINER_ID = CS.CONTAINER_ID " + whereAndOrder, rs -> {
					ContainerScan scan = new ContainerScan(rs.getLong(1));
					readRow(rs, scan, 2);
					return scan;
				}, params);
	}

	/** The first scan of the container (by primary ID) after the time, or null. */
	public ContainerScan getNextContainerScan(Timestamp after, String primaryID) throws ServerArchipelException {
		// The comparison is strict, so a scan at exactly the given time is skipped; ascending
		// order puts the earliest later scan first.
		return firstScan("where C.PRIMARYID = ? and CS.SCANTIMESTAMP > ? order by CS.SCANTIMESTAMP", primaryID, after);
	}

	/** Sets the stay the container came from on the scan. */
	public void updateNextContainerScan(long containerScanID, long prevStayID) throws ServerArchipelException {
		BillingSql.update("update CONTAINERSCAN set PREVSTAY_ID = ? where CONTAINERSCAN_ID = ?", prevStayID, containerScanID);
	}

	/** The latest scan of the container (by primary ID), with its stay and previous stay, or null. */
	public ContainerScan getCurrentAndPreviousStay(String primaryID) throws ServerArchipelException {
		// Scans with the same SCANTIMESTAMP go to the one with the higher CONTAINERSCAN_ID.
		return firstScan("where C.PRIMARYID = ? order by CS.SCANTIMESTAMP desc, CS.CONTAINERSCAN_ID desc", primaryID);
	}
}
