/*
 * Maps SoilTicket objects to rows of the SOILTICKET table for the PersistenceDelegate base class.
 * It also adds set-based queries and updates that act on tickets by route control, stop, invoice
 * number or customer. loadInfo, create and store run the statements built in the constructor and
 * share readDataIntoObject and createOrStore, which walk the columns in TABLE_FIELDS order.
 * getCollection and the finder methods map each row the same way, with the ID from column 1 and
 * the rest from column 2. deleteSoilTickets and lockSoilTicketsAndLines also reach the
 * SOILTICKETLINE rows of the tickets they touch.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SoilTicket;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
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
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDSoilTicket extends PersistenceDelegate<SoilTicket> {

	public PDSoilTicket() {
		// 18 columns: the ID, then 17 columns in the order readDataIntoObject reads them and
		// createOrStore binds them. Any change must be made in both methods, in getParams and in
		// STORE.
		TABLE_FIELDS = "SOILTICKET_ID, SOILTICKET, CUSTOMER_ID, ROUTECONTROL_ID, STOP_ID, DISTRIBUTIONPOINT_ID, PROCESSBUSINESSUNIT_ID, EMPLOYEE_ID, COUNTDATE, LASTDELIVERYDATE, EXPORTDATE, IMPORTDATE, INVOICEDATE, INVOICENUMBER, PROCESSED, ROUTESTOPNUMBER, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "SOILTICKET";
		TABLENAME_ID = "SOILTICKET_ID";
		LOAD = "select " + TABLE_FIELDS + " from SOILTICKET where SOILTICKET_ID = ?";
		CREATE = "insert into SOILTICKET (" + TABLE_FIELDS + ") values (" + getParams(18) + ")";
		// The 17 non-ID columns in TABLE_FIELDS order, with the ID last for the WHERE clause.
		STORE = "update SOILTICKET set SOILTICKET = ?, CUSTOMER_ID = ?, ROUTECONTROL_ID = ?, STOP_ID = ?, DISTRIBUTIONPOINT_ID = ?, PROCESSBUSINESSUNIT_ID = ?, EMPLOYEE_ID = ?, COUNTDATE = ?, LASTDELIVERYDATE = ?, EXPORTDATE = ?, IMPORTDATE = ?, INVOICEDATE = ?, INVOICENUMBER = ?, PROCESSED = ?, ROUTESTOPNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOILTICKET_ID = ?";
		REMOVE = "delete from SOILTICKET where SOILTICKET_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SOILTICKET where SOILTICKET_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SoilTicket po) throws Exception {
		ResultSet rs = null;
		try {
			// LOAD takes the ID as its only parameter. The statement belongs to the caller, so
			// only the result set is closed.
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			// A missing row is reported as an SQLException with vendor code 1403.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SoilTicket po, int idx, boolean loadAll) throws SQLException {
		// loadAll is ignored; all columns are read.
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, SoilTicket po, int idx) throws SQLException {
		// The SOILTICKET column holds the ticket number, which is separate from the SOILTICKET_ID
		// key in column 1.
		po.setSoilTicketNumber(rs.getLong(idx++));
		// getLong returns 0 for both NULL and ID 0, so wasNull is what separates them. NULL leaves
		// the reference null.
		long customerID = rs.getLong(idx++);
		po.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		long routeControlID = rs.getLong(idx++);
		po.setRouteControl(rs.wasNull() ? null : new RouteControl(routeControlID));
		long stopID = rs.getLong(idx++);
		po.setStop(rs.wasNull() ? null : new Stop(stopID));
		long distributionPointID = rs.getLong(idx++);
		po.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(distributionPointID));
		long processBusinessUnitID = rs.getLong(idx++);
		po.setProcessBusinessUnit(rs.wasNull() ? null : new BusinessUnit(processBusinessUnitID));
		long employeeID = rs.getLong(idx++);
		po.setEmployee(rs.wasNull() ? null : new Employee(employeeID));
		// Date columns come back as null when NULL; the number columns come back as 0.
		po.setCountDate(rs.getDate(idx++));
		po.setLastDeliveryDate(rs.getDate(idx++));
		po.setExportDate(rs.getDate(idx++));
		po.setImportDate(rs.getDate(idx++));
		po.setInvoiceDate(rs.getDate(idx++));
		po.setInvoiceNumber(rs.getLong(idx++));
		// Only "Y" reads as processed. "N", NULL or any other text gives false.
		po.setProcessed("Y".equals(rs.getString(idx++)));
		po.setRouteStopNumber(rs.getInt(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Returns the next column index: starting from 2, the 17 columns use indexes 2 to 18 and
		// 19 is returned.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, SoilTicket po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The ID is set on po before the insert, so po keeps it even if the insert fails.
			id = getTableNextID(Transaction.getConnection(), "SOILTICKET");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		// The ticket number is bound as a plain long, so it is never stored as NULL.
		stmt.setLong(idx++, po.getSoilTicketNumber());
		if (po.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getCustomer().getID());
		}
		if (po.getRouteControl() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getRouteControl().getID());
		}
		if (po.getStop() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getStop().getID());
		}
		if (po.getDistributionPoint() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getDistributionPoint().getID());
		}
		if (po.getProcessBusinessUnit() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getProcessBusinessUnit().getID());
		}
		if (po.getEmployee() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getEmployee().getID());
		}
		stmt.setDate(idx++, po.getCountDate());
		stmt.setDate(idx++, po.getLastDeliveryDate());
		stmt.setDate(idx++, po.getExportDate());
		stmt.setDate(idx++, po.getImportDate());
		stmt.setDate(idx++, po.getInvoiceDate());
		stmt.setLong(idx++, po.getInvoiceNumber());
		// Written back as "Y" or "N", the two values that readDataIntoObject and the finder
		// queries tell apart.
		stmt.setString(idx++, po.getProcessed() ? "Y" : "N");
		stmt.setInt(idx++, po.getRouteStopNumber());
		// The stored user and time are sysUserID and the current time; po's own values are not
		// written.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			// Fills the 18th placeholder, the WHERE clause of STORE.
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row throws vendor code 1403. Inserts are not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Other names, among them the ID, systemUserID and timestamp, give null.
		switch (property) {
		case "soilTicketNumber":
			return "SOILTICKET";
		case "customer":
			return "CUSTOMER_ID";
		case "routeControl":
			return "ROUTECONTROL_ID";
		case "stop":
			return "STOP_ID";
		case "distributionPoint":
			return "DISTRIBUTIONPOINT_ID";
		case "processBusinessUnit":
			return "PROCESSBUSINESSUNIT_ID";
		case "employee":
			return "EMPLOYEE_ID";
		case "countDate":
			return "COUNTDATE";
		case "lastDeliveryDate":
			return "LASTDELIVERYDATE";
		case "exportDate":
			return "EXPORTDATE";
		case "importDate":
			return "IMPORTDATE";
		case "invoiceDate":
			return "INVOICEDATE";
		case "invoiceNumber":
			return "INVOICENUMBER";
		case "processed":
			return "PROCESSED";
		case "routeStopNumber":
			return "ROUTESTOPNUMBER";
		default:
			return null;
		}
	}

	@Override
	public ArrayList<SoilTicket> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// With no criteria the query reads every ticket and nothing is bound. Otherwise the
		// criteria values are bound to the WHERE clause built from them. Rows come back in ID
		// order.
		String where = getSQLWhere(sc);
		String sql = "select " + TABLE_FIELDS + " from SOILTICKET" + (where == null ? "" : " where " + where) + " order by SOILTICKET_ID";
		ArrayList<SoilTicket> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SoilTicket po = new SoilTicket(rs.getLong(1));
				readDataIntoObject(rs, po, 2);
				result.add(po);
			}
		} catch (Exception e) {
			// Any failure, from preparing the statement to reading rows, goes to
			// ExceptionHandlerServer. The statement and result set are closed in every case.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public long create(PreparedStatement stmt, SoilTicket po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, SoilTicket po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/** @return the route controls of the list that have no soil ticket yet */
	public List<RouteControl> getMissingSoilTicketRouteControls(List<Long> routeControlIDs) throws ServerArchipelException {
		List<RouteControl> result = new ArrayList<>();
		// Runs one existence query per ID. The result keeps the input order and lists an ID again
		// if it repeats in the input. Each route control is built from its ID alone.
		for (Long id : routeControlIDs) {
			if (!BillingSql.exists("select 1 from SOILTICKET where ROUTECONTROL_ID = ?", id)) {
				result.add(new RouteControl(id));
			}
		}
		return result;
	}

	/** Removes the soil tickets billed on the (cancelled) invoice with that number, with their lines. */
	public void deleteSoilTickets(long invoiceNumber) throws ServerArchipelException {
		// The lines go first because their subquery finds the tickets by invoice number. Deleting
		// the tickets first would leave their lines behind.
		BillingSql.update("delete from SOILTICKETLINE where SOILTICKET_ID in (select SOILTICKET_ID from SOILTICKET where INVOICENUMBER = ?)", invoiceNumber);
		BillingSql.update("delete from SOILTICKET where INVOICENUMBER = ?", invoiceNumber);
	}

	/** Moves the soil tickets of the invoice with that number to another route control and stop. */
	public void updateRouteControl(long invoiceNumber, RouteControl routeControl, Stop stop) throws ServerArchipelException {
		// A null route control or stop clears that column on every ticket of the invoice.
		BillingSql.update("update SOILTICKET set ROUTECONTROL_ID = ?, STOP_ID = ? where INVOICENUMBER = ?", routeControl == null ? null : routeControl.getID(),
				stop == null ? null : stop.getID(), invoiceNumber);
	}

	/** @return the numbers of the soil tickets of the route controls; only the ones not processed when asked */
	public ArrayList<Long> getSoilTicketNumbersForRouteControls(List<RouteControl> routeControls, boolean onlyNotProcessed) throws ServerArchipelException {
		ArrayList<Long> numbers = new ArrayList<>();
		// Runs one query per route control. Numbers are added one route control at a time, each
		// group in ticket number order.
		for (RouteControl rc : routeControls) {
			numbers.addAll(BillingSql.list("select SOILTICKET from SOILTICKET where ROUTECONTROL_ID = ? and (? = 'N' or coalesce(PROCESSED, 'N') = 'N') "
					+ "order by SOILTICKET", rs -> rs.getLong(1), rc.getID(), onlyNotProcessed));
		}
		return numbers;
	}

	/** Takes the stop off the soil tickets of the stop. */
	public void cleanRouteStopInfo(long stopID) throws ServerArchipelException {
		// The route stop number is reset to 0 along with the stop.
		BillingSql.update("update SOILTICKET set STOP_ID = null, ROUTESTOPNUMBER = 0 where STOP_ID = ?", stopID);
	}

	/** Locks the route control's soil tickets and their lines for this transaction. */
	public void lockSoilTicketsAndLines(long routeControlID) throws ServerArchipelException {
		// The rows read are discarded; the queries run only for their for update row locks.
		// Tickets are locked before lines, and the locks last until the transaction ends.
		BillingSql.list("select SOILTICKET_ID from SOILTICKET where ROUTECONTROL_ID = ? for update", rs -> rs.getLong(1), routeControlID);
		BillingSql.list("select SOILTICKETLINE_ID from SOILTICKETLINE where SOILTICKET_ID in (select SOILTICKET_ID from SOILTICKET where ROUTECONTROL_ID = ?) "
				+ "for update", rs -> rs.getLong(1), routeControlID);
	}

	/** Takes the customer's soil tickets of the invoice with that number off their route control. */
	public void disconnectSoilTicketFromRouteControl(long invoiceNumber, long customerID) throws ServerArchipelException {
		// Only tickets that match both the invoice number and the customer are changed.
		BillingSql.update("update SOILTICKET set ROUTECONTROL_ID = null, STOP_ID = null where INVOICENUMBER = ? and CUSTOMER_ID = ?", invoiceNumber, customerID);
	}

	/** @return the customer's soil tickets not processed yet counted between the days before the driving date */
	public ArrayList<SoilTicket> getSoilTicketsForAutoSoilProcessing(long customerID, int noDaysFrom, int noDaysTo, Date drivingDate) throws ServerArchipelException {
		// The day counts are turned into milliseconds with a long factor, so large counts do not
		// overflow int. Example: for driving day D, noDaysFrom 7 and noDaysTo 1 give from = D
		// minus 7 days and to = D minus 1 day.
		Date from = new Date(drivingDate.getTime() - noDaysFrom * 24L * 3600 * 1000);
		Date to = new Date(drivingDate.getTime() - noDaysTo * 24L * 3600 * 1000);
		return BillingSql.list("select " + TABLE_FIELDS + " from SOILTICKET where CUSTOMER_ID = ? and coalesce(PROCESSED, 'N') = 'N' "
				+ "and COUNTDATE between ? and ? order by COUNTDATE", rs -> {
					SoilTicket ticket = new SoilTicket(rs.getLong(1));
					readDataIntoObject(rs, ticket, 2);
					return ticket;
				}, customerID, from.before(to) ? from : to, from.before(to) ? to : from);
	}

	/** @return the customer's soil tickets of the business unit not processed yet */
	public ArrayList<SoilTicket> getOutstandingTickets(long customerID, long businessUnitID) throws ServerArchipelException {
		// A NULL PROCESSED counts as not processed, the same as 'N'. Tickets are ordered by ticket
		// number.
		return BillingSql.list("select " + TABLE_FIELDS + " from SOILTICKET where CUSTOMER_ID = ? and PROCESSBUSINESSUNIT_ID = ? "
				+ "and coalesce(PROCESSED, 'N') = 'N' order by SOILTICKET", rs -> {
					SoilTicket ticket = new SoilTicket(rs.getLong(1));
					readDataIntoObject(rs, ticket, 2);
					return ticket;
				}, customerID, businessUnitID);
	}
}
