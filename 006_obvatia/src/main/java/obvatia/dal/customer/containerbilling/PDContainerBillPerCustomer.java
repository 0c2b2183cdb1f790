/*
 * Reads and writes CONTAINERBILLPERCUSTOMER rows, each tying a customer and container type to a
 * cost center, a rent delay, a free quantity and an active date range. The constructor sets the
 * statement texts for the inherited delegate. create, store and loadInfo share one column order
 * through bind and readDataIntoObject. The lookups go through select, which reads whole rows with
 * readRow, and filter on the active range and on CONTAINERPRICE rows. hasPriceOfType and
 * getCurrentPrice query CONTAINERPRICE directly.
 */
package obvatia.dal.customer.containerbilling;

import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.containerbilling.ContainerBillPerCustomer;
import obvatia.bl.delivery.ContainerType;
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
public class PDContainerBillPerCustomer extends PersistenceDelegate<ContainerBillPerCustomer> {

	public PDContainerBillPerCustomer() {
		TABLE_FIELDS = "CONTAINERBILLPERCUSTOMER_ID, CUSTOMER_ID, CONTAINERTYPE_ID, COSTCENTER_ID, RENTPERIODDELAYWEEKS, QTYALLOWEDFREEONSITE, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CONTAINERBILLPERCUSTOMER where CONTAINERBILLPERCUSTOMER_ID = ?";
		CREATE = "insert into CONTAINERBILLPERCUSTOMER (" + TABLE_FIELDS + ") values (" + getParams(10) + ")";
		STORE = "update CONTAINERBILLPERCUSTOMER set CUSTOMER_ID = ?, CONTAINERTYPE_ID = ?, COSTCENTER_ID = ?, RENTPERIODDELAYWEEKS = ?, QTYALLOWEDFREEONSITE = ?, DATEACTIVE = ?, DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTAINERBILLPERCUSTOMER_ID = ?";
		REMOVE = "delete from CONTAINERBILLPERCUSTOMER where CONTAINERBILLPERCUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTAINERBILLPERCUSTOMER where CONTAINERBILLPERCUSTOMER_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContainerBillPerCustomer obj, long sysUserID) throws Exception {
		// The id goes to placeholder 1 and onto obj; bind fills placeholders 2 to 10 of the 10 in
		// CREATE.
		long id = getTableNextID(Transaction.getConnection(), "CONTAINERBILLPERCUSTOMER");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContainerBillPerCustomer obj, long sysUserID) throws Exception {
		// bind fills placeholders 1 to 9 and returns 10, the index of the id in the where clause
		// of STORE.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * A missing customer, container type or cost center is written as NULL; the audit columns get
	 * the caller's user and the current time.
	 */
	private int bind(PreparedStatement stmt, ContainerBillPerCustomer obj, long sysUserID, int idx) throws SQLException {
		if (obj.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCustomer().getID());
		}
		if (obj.getContainerType() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getContainerType().getID());
		}
		if (obj.getCostCenter() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCostCenter().getID());
		}
		stmt.setInt(idx++, obj.getRentPeriodDelayWeeks());
		stmt.setInt(idx++, obj.getQtyAllowedFreeOnSite());
		stmt.setDate(idx++, obj.getDateActive());
		stmt.setDate(idx++, obj.getDateInactive());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContainerBillPerCustomer obj) throws Exception {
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
	public int readDataIntoObject(ResultSet rs, ContainerBillPerCustomer obj, int idx) throws SQLException {
		// getLong returns 0 for SQL NULL, so wasNull is checked right after each read to turn a
		// NULL reference back into null rather than into an object with id 0.
		long customerID = rs.getLong(idx++);
		obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		long containerTypeID = rs.getLong(idx++);
		obj.setContainerType(rs.wasNull() ? null : new ContainerType(containerTypeID));
		long costCenterID = rs.getLong(idx++);
		obj.setCostCenter(rs.wasNull() ? null : new CostCenter(costCenterID));
		// These integer columns read as 0 when NULL.
		obj.setRentPeriodDelayWeeks(rs.getInt(idx++));
		obj.setQtyAllowedFreeOnSite(rs.getInt(idx++));
		obj.setDateActive(rs.getDate(idx++));
		obj.setDateInactive(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is CONTAINERBILLPERCUSTOMER_ID.
	 */
	private ContainerBillPerCustomer readRow(ResultSet rs) throws SQLException {
		ContainerBillPerCustomer obj = new ContainerBillPerCustomer(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * The container price type that bills the invoice line subtype: 13 rent (subtype 0), 14
	 * delivery charge (subtype 1), 15 return fee (subtype 2).
	 */
	static int getPriceTypeForInvoiceLineSubtype(int invoiceLineSubtype) {
		// Any subtype other than 1 or 2 falls to 13: subtype 1 gives 14, 2 gives 15, and 0 or 7
		// both give 13.
		return invoiceLineSubtype == 1 ? 14 : invoiceLineSubtype == 2 ? 15 : 13;
	}

	private List<ContainerBillPerCustomer> select(String where, Object... values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContainerBillPerCustomer> result = new ArrayList<>();
		try {
			// The where text is pasted into the statement, so callers pass only fixed SQL and put
			// every value into values; ordering by id makes list.get(0) in callers the lowest
			// matching id.
			stmt = con.prepareStatement("select " + getTableFields("CBPC") + " from CONTAINERBILLPERCUSTOMER CBPC where " + where + " order by CBPC.CONTAINERBILLPERCUSTOMER_ID");
			for (int i = 0; i < values.length; i++) {
				// setObject binds each value in order, so values must match the placeholders of
				// where one to one, first to last.
				stmt.setObject(i + 1, values[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// readRow expects the id in column 1 and the other nine columns in TABLE_FIELDS
				// order from column 2.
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
	 * The container billing settings of the customer active on the date that have a price for
	 * the invoice line subtype (0 rent, 1 delivery charge, 2 return fee).
	 */
	public List<ContainerBillPerCustomer> getActiveContainerBillPerCustomerListForInvoiceLineSubtype(long customerID, Date date, int invoiceLineSubtype) throws ServerArchipelException {
		// The range is inclusive at both ends: a setting whose DATEACTIVE or DATEINACTIVE equals
		// the date still counts, and a NULL DATEINACTIVE means open ended. date is bound twice,
		// once for each bound.
		return select("CBPC.CUSTOMER_ID = ? and CBPC.DATEACTIVE <= ? and (CBPC.DATEINACTIVE is null or CBPC.DATEINACTIVE >= ?) "
				+ " and exists (select 1 from CONTAINERPRICE CP where CP.CONTAINERBILLPERCUSTOMER_ID = CBPC.CONTAINERBILLPERCUSTOMER_ID and CP.PRICETYPE = ?)",
				customerID, date, date, getPriceTypeForInvoiceLineSubtype(invoiceLineSubtype));
	}

	/**
	 * The container billing setting for containers of the type delivered to the distribution
	 * point on the date, or null.
	 */
	public ContainerBillPerCustomer getActiveContainerBillPerCustomerForDistributionPoint(long distributionPointID, long containerTypeID, Date date) throws ServerArchipelException {
		// The customer comes from the department of the distribution point; if the point is not
		// found, the comparison with NULL matches no row and the method returns null.
		List<ContainerBillPerCustomer> list = select("CBPC.CONTAINERTYPE_ID = ? and CBPC.DATEACTIVE <= ? and (CBPC.DATEINACTIVE is null or CBPC.DATEINACTIVE >= ?) "
				+ " and CBPC.CUSTOMER_ID = (select D.CUSTOMER_ID from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where DP.DISTRIBUTIONPOINT_ID = ?)",
				containerTypeID, date, date, distributionPointID);
		// With several active settings for the type, the one with the lowest id is returned.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * True when the container billing setting has a price of the type (13 rent, 14 delivery
	 * charge, 15 return fee).
	 */
	public boolean hasPriceOfType(long containerBillPerCustomerID, int priceType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select 1 from CONTAINERPRICE where CONTAINERBILLPERCUSTOMER_ID = ? and PRICETYPE = ?");
			stmt.setLong(1, containerBillPerCustomerID);
			stmt.setInt(2, priceType);
			rs = stmt.executeQuery();
			// One matching price row is enough; further rows do not change the result.
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the exception handler returns without throwing.
		return false;
	}

	/**
	 * The price of the type of the container billing setting in force on the date, or null.
	 */
	public GenericPrice getCurrentPrice(long containerBillPerCustomerID, Date date, int priceType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// STARTDATE <= date with newest first picks the price that started latest on or before
			// the date; a price starting on the date itself counts, and one starting the day after
			// does not.
			stmt = con.prepareStatement("select CONTAINERPRICE_ID, PRICE, STARTDATE from CONTAINERPRICE where CONTAINERBILLPERCUSTOMER_ID = ? and PRICETYPE = ? "
					+ " and STARTDATE <= ? order by STARTDATE desc");
			stmt.setLong(1, containerBillPerCustomerID);
			stmt.setInt(2, priceType);
			stmt.setDate(3, date);
			rs = stmt.executeQuery();
			if (rs.next()) {
				GenericPrice price = new GenericPrice(rs.getLong(1));
				price.setPrice(rs.getDouble(2));
				price.setStartDate(rs.getDate(3));
				return price;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached when no price started on or before the date, or when the handler returned.
		return null;
	}
}
