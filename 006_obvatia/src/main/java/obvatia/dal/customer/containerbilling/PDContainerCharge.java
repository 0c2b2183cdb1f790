/*
 * Reads and writes CONTAINERCHARGE rows, each a charge of some type for a container on a date,
 * linked to a billing setting, a distribution point and, once billed, an invoice header. The
 * constructor sets the statement texts for the inherited delegate, and bind and readDataIntoObject
 * keep the column order that create, store and loadInfo rely on. The other methods find uninvoiced
 * charges of a period and check for a charge on a date. They also stamp charges with an invoice,
 * delete uninvoiced charges on a route control's date and move delivery charges to a new date. The
 * queries that test invoicing treat a NULL, zero or negative INVOICEHEADER_ID as not invoiced.
 */
package obvatia.dal.customer.containerbilling;

import obvatia.bl.customer.containerbilling.ContainerBillPerCustomer;
import obvatia.bl.customer.containerbilling.ContainerCharge;
import obvatia.bl.delivery.Container;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDContainerCharge extends PersistenceDelegate<ContainerCharge> {

	public PDContainerCharge() {
		TABLE_FIELDS = "CONTAINERCHARGE_ID, CONTAINER_ID, CHARGETYPE, CHARGECREATEDDATE, CONTAINERBILLPERCUSTOMER_ID, DISTRIBUTIONPOINT_LINK_ID, INVOICEHEADER_ID, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CONTAINERCHARGE where CONTAINERCHARGE_ID = ?";
		CREATE = "insert into CONTAINERCHARGE (" + TABLE_FIELDS + ") values (" + getParams(9) + ")";
		STORE = "update CONTAINERCHARGE set CONTAINER_ID = ?, CHARGETYPE = ?, CHARGECREATEDDATE = ?, CONTAINERBILLPERCUSTOMER_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTAINERCHARGE_ID = ?";
		REMOVE = "delete from CONTAINERCHARGE where CONTAINERCHARGE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTAINERCHARGE where CONTAINERCHARGE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContainerCharge obj, long sysUserID) throws Exception {
		// The id goes to placeholder 1 and onto obj; bind fills placeholders 2 to 9 of the 9 in
		// CREATE.
		long id = getTableNextID(Transaction.getConnection(), "CONTAINERCHARGE");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContainerCharge obj, long sysUserID) throws Exception {
		// bind fills placeholders 1 to 8 and returns 9, the index of the id in the where clause of
		// STORE.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, ContainerCharge obj, long sysUserID, int idx) throws SQLException {
		if (obj.getContainer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getContainer().getID());
		}
		stmt.setInt(idx++, obj.getChargeType());
		stmt.setDate(idx++, obj.getChargeCreatedDate());
		if (obj.getContainerBillPerCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getContainerBillPerCustomer().getID());
		}
		// Distribution point and invoice header are always bound as numbers, never NULL; the
		// invoicing queries accept any invoice header value of 0 or below as not invoiced.
		stmt.setLong(idx++, obj.getDistributionPointID());
		stmt.setLong(idx++, obj.getInvoiceHeaderID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContainerCharge obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ContainerCharge obj, int idx) throws SQLException {
		// wasNull right after getLong tells a NULL reference apart from id 0.
		long containerID = rs.getLong(idx++);
		obj.setContainer(rs.wasNull() ? null : new Container(containerID));
		obj.setChargeType(rs.getInt(idx++));
		obj.setChargeCreatedDate(rs.getDate(idx++));
		long containerBillPerCustomerID = rs.getLong(idx++);
		obj.setContainerBillPerCustomer(rs.wasNull() ? null : new ContainerBillPerCustomer(containerBillPerCustomerID));
		// These two columns have no wasNull check, so NULL reads as 0, which the nvl(..., 0) <= 0
		// tests also treat as not invoiced.
		obj.setDistributionPointID(rs.getLong(idx++));
		obj.setInvoiceHeaderID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is CONTAINERCHARGE_ID.
	 */
	private ContainerCharge readRow(ResultSet rs) throws SQLException {
		ContainerCharge obj = new ContainerCharge(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * The charges of the type (1 delivery, 2 return) of the container billing setting created in
	 * the period and not invoiced yet.
	 */
	public List<ContainerCharge> getContainerChargeForInvoice(int chargeType, long containerBillPerCustomerID, Date startDate, Date endDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContainerCharge> result = new ArrayList<>();
		try {
			// Both period bounds are inclusive; nvl maps NULL to 0, so NULL, 0 and negative
			// invoice ids all count as not invoiced. Rows come oldest charge date first.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from CONTAINERCHARGE where CHARGETYPE = ? and CONTAINERBILLPERCUSTOMER_ID = ? "
					+ " and CHARGECREATEDDATE >= ? and CHARGECREATEDDATE <= ? and nvl(INVOICEHEADER_ID, 0) <= 0 order by CHARGECREATEDDATE");
			stmt.setInt(1, chargeType);
			stmt.setLong(2, containerBillPerCustomerID);
			stmt.setDate(3, startDate);
			stmt.setDate(4, endDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(readRow(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * True when a charge of the type was already created for the container on the date.
	 */
	public boolean existsContainerCharge(long containerID, int chargeType, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The date must match exactly, and invoiced charges count too, unlike in the invoicing
			// queries.
			stmt = con.prepareStatement("select 1 from CONTAINERCHARGE where CONTAINER_ID = ? and CHARGETYPE = ? and CHARGECREATEDDATE = ?");
			stmt.setLong(1, containerID);
			stmt.setInt(2, chargeType);
			stmt.setDate(3, date);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Marks the charges as invoiced with the invoice.
	 */
	public void setContainerChargesToInvoiced(List<ContainerCharge> charges, long invoiceHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("update CONTAINERCHARGE set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTAINERCHARGE_ID = ?");
			// The statement is prepared once and all four parameters are set again for each
			// charge; an empty list runs no update. Each in-memory charge gets the invoice id
			// right after its own update, so if a later update fails, the charges before it are
			// already marked in the database and in memory.
			for (ContainerCharge charge : charges) {
				stmt.setLong(1, invoiceHeaderID);
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(4, charge.getID());
				stmt.executeUpdate();
				charge.setInvoiceHeaderID(invoiceHeaderID);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Removes the charges not yet invoiced that the container got on the delivery date of the
	 * route control (used when containers are merged).
	 */
	public void deleteContainerChargesForRouteControlAndContainer(long routeControlID, long containerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The subselect yields the DRIVINGDATE of the route control; if none exists, the
			// comparison with NULL matches no row and nothing is deleted. Charges of every type
			// are removed, but never invoiced ones.
			stmt = con.prepareStatement("delete from CONTAINERCHARGE where CONTAINER_ID = ? and nvl(INVOICEHEADER_ID, 0) <= 0 "
					+ " and CHARGECREATEDDATE = (select RC.DRIVINGDATE from ROUTECONTROL RC where RC.ROUTECONTROL_ID = ?)");
			stmt.setLong(1, containerID);
			stmt.setLong(2, routeControlID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Moves the delivery charges (type 1) of the containers at the distribution point from the
	 * previous to the new delivery date.
	 */
	public void updateContainerDeliveryChargeCreatedDate(List<Long> containerIDs, Date deliveryDate, Date previousDeliveryDate, long distributionPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("update CONTAINERCHARGE set CHARGECREATEDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CHARGETYPE = 1 "
					+ " and CHARGECREATEDDATE = ? and DISTRIBUTIONPOINT_LINK_ID = ? and nvl(INVOICEHEADER_ID, 0) <= 0 "
					+ " and CONTAINER_ID = ?");
			// There is one update per container. Only type 1 charges of that distribution point
			// still dated previousDeliveryDate and not invoiced are moved, so a second run with
			// the same arguments changes nothing unless the two dates are equal.
			for (Long containerID : containerIDs) {
				stmt.setDate(1, deliveryDate);
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				stmt.setDate(4, previousDeliveryDate);
				stmt.setLong(5, distributionPointID);
				stmt.setLong(6, containerID);
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
