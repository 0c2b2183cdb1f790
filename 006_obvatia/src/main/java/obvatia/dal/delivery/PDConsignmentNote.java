/*
 * Stores consignment notes in CONSIGNMENTNOTE and queries them together with the PACKINGNOTE rows
 * that point at them. The base-class CRUD path uses the constructor's SQL strings with readRow and
 * bindRow, both in COLUMNS order. select serves the listing methods and joins the business unit
 * for the code range and the route for route numbers. The link from a delivery note to its
 * consignment note is PACKINGNOTE.CONSIGNMENTNOTE_ID, which cancelConsignmentNote clears.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.ConsignmentNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;
import obvatia.dal.billing.BillingSql;
import obvatia.dto.product.DTOProductForConsNote;
import obvatia.util.ABSStringUtils;
import java.util.List;

@Repository
public class PDConsignmentNote extends PersistenceDelegate<ConsignmentNote> {

	/**
	 * There are thirteen columns, so CREATE has 14 placeholders: these plus the ID. STORE and
	 * bindRow use the same order.
	 */
	private static final String COLUMNS = "EMAILSTATUS, CONSIGNMENTNOTENUMBER, BUSINESSUNIT_ID, CUSTOMER_ID, DELIVERYDATE, DELIVERYPOINT_ID, DEPARTMENT_ID, EDISTATUS, EXTERNALORDERNUMBER, ROUTE_ID, STOPNUMBER, SYSTEMUSER_ID, TIMESTAMP";

	public PDConsignmentNote() {
		CREATE = "insert into CONSIGNMENTNOTE (CONSIGNMENTNOTE_ID, " + COLUMNS + ") values (" + getParams(14) + ")";
		STORE = "update CONSIGNMENTNOTE set EMAILSTATUS = ?, CONSIGNMENTNOTENUMBER = ?, BUSINESSUNIT_ID = ?, CUSTOMER_ID = ?, DELIVERYDATE = ?, DELIVERYPOINT_ID = ?, DEPARTMENT_ID = ?, EDISTATUS = ?, EXTERNALORDERNUMBER = ?, ROUTE_ID = ?, STOPNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONSIGNMENTNOTE_ID = ?";
		LOAD = "select " + COLUMNS + " from CONSIGNMENTNOTE where CONSIGNMENTNOTE_ID = ?";
		REMOVE = "delete from CONSIGNMENTNOTE where CONSIGNMENTNOTE_ID = ?";
	}

	@Override
	public ArrayList<ConsignmentNote> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ConsignmentNote> list = new ArrayList<>();
		try {
			// The "0 = 0" lets optional criteria be appended with " and ". Variables are bound
			// only when a clause exists.
			String sqlStatement = "select CONSIGNMENTNOTE_ID, " + COLUMNS + " from CONSIGNMENTNOTE where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by CONSIGNMENTNOTE_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ConsignmentNote obj = new ConsignmentNote(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns, the list holds the rows read before the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// For example, "route.id" gives ROUTE_ID and "deliveryDate" gives DELIVERYDATE.
		if ("id".equals(property)) {
			return "CONSIGNMENTNOTE_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ConsignmentNote obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, ConsignmentNote obj, int idx) throws SQLException {
		// References are built without a wasNull check, so a NULL column gives an object with ID
		// 0, because getLong returns 0 for NULL.
		obj.setEmailStatus(rs.getInt(idx++));
		obj.setNoteNumber(rs.getLong(idx++));
		obj.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
		obj.setCustomer(new Customer(rs.getLong(idx++)));
		obj.setDeliveryDate(rs.getDate(idx++));
		obj.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
		obj.setDepartment(new Department(rs.getLong(idx++)));
		obj.setEdiStatus(rs.getInt(idx++));
		obj.setExternalOrder(rs.getString(idx++));
		obj.setRoute(new Route(rs.getLong(idx++)));
		obj.setStopNumber(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, ConsignmentNote obj, long sysUserID, int idx) throws SQLException {
		// Writes in readRow's order. Null references bind a NUMERIC NULL, and TIMESTAMP always
		// gets the current time.
		stmt.setInt(idx++, obj.getEmailStatus());
		stmt.setLong(idx++, obj.getNoteNumber());
		stmt.setObject(idx++, obj.getBusinessUnit() != null ? (Object) obj.getBusinessUnit().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getCustomer() != null ? (Object) obj.getCustomer().getID() : null, Types.NUMERIC);
		stmt.setDate(idx++, obj.getDeliveryDate());
		stmt.setObject(idx++, obj.getDeliveryPoint() != null ? (Object) obj.getDeliveryPoint().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getDepartment() != null ? (Object) obj.getDepartment().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getEdiStatus());
		stmt.setString(idx++, obj.getExternalOrder());
		stmt.setObject(idx++, obj.getRoute() != null ? (Object) obj.getRoute().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getStopNumber());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, ConsignmentNote obj, long sysUserID) throws Exception {
		// The ID is drawn from the table counter before the insert and returned to the caller.
		long id = getTableNextID(Transaction.getConnection(), "CONSIGNMENTNOTE");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ConsignmentNote obj, long sysUserID) throws Exception {
		// bindRow fills parameters 1 to 13, so the WHERE ID goes at 14.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private List<ConsignmentNote> select(String where, Object... params) throws ServerArchipelException {
		// The inner join to BUSINESSUNIT drops notes without a business unit, while the left join
		// keeps notes without a route. The order by is appended after the caller's where text, so
		// callers must not add their own. The alias prefix works by replace, as in the clean count
		// queries, with the first column prefixed by the literal "CN.".
		return BillingSql.list("select CN.CONSIGNMENTNOTE_ID, CN." + COLUMNS.replace(", ", ", CN.") + " from CONSIGNMENTNOTE CN join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = CN.BUSINESSUNIT_ID"
				+ " left join ROUTE R on R.ROUTE_ID = CN.ROUTE_ID where " + where + " order by CN.CONSIGNMENTNOTENUMBER", rs -> {
					ConsignmentNote cn = new ConsignmentNote(rs.getLong(1));
					readRow(rs, cn, 2);
					return cn;
				}, params);
	}

	/**
	 * An inclusive range on the business unit code, compared as strings. For example, bounds "A"
	 * and "C" keep "B1" but not "D". Each caller binds the two bounds right after its own note
	 * conditions.
	 */
	private static final String BU_RANGE = " and BU.CODE >= ? and BU.CODE <= ?";

	public List<ConsignmentNote> getConsignmentNotesForRouteAndDate(Date deliveryDate, long routeID, String minBU, String maxBU) throws ServerArchipelException {
		// The parameters follow placeholder order: date, route, then the two codes.
		return select("CN.DELIVERYDATE = ? and CN.ROUTE_ID = ?" + BU_RANGE, deliveryDate, routeID, minBU, maxBU);
	}

	/** The notes of the date on the routes with numbers from fromRoute up to toRoute. */
	public List<ConsignmentNote> getConsignmentNotesForRouteAndDate(Date deliveryDate, int fromRoute, int toRoute, String minBU, String maxBU) throws ServerArchipelException {
		// between includes both ends, so route numbers 3 to 5 take routes 3, 4 and 5. Notes
		// without a route have no number and never match.
		return select("CN.DELIVERYDATE = ? and R.ROUTENUMBER between ? and ?" + BU_RANGE, deliveryDate, fromRoute, toRoute, minBU, maxBU);
	}

	/** The customer's notes of the date, narrowed to the external order reference when one is given. */
	public List<ConsignmentNote> getConsignmentNotesForCustomerAndDate(Date deliveryDate, long customerID, String minBU, String maxBU, String reference) throws ServerArchipelException {
		// When ABSStringUtils finds the reference empty, all of the customer's notes for the date
		// are listed.
		if (ABSStringUtils.isEmpty(reference)) {
			return select("CN.DELIVERYDATE = ? and CN.CUSTOMER_ID = ?" + BU_RANGE, deliveryDate, customerID, minBU, maxBU);
		}
		// The reference placeholder follows BU_RANGE, so it is bound after the two codes.
		return select("CN.DELIVERYDATE = ? and CN.CUSTOMER_ID = ?" + BU_RANGE + " and CN.EXTERNALORDERNUMBER = ?", deliveryDate, customerID, minBU, maxBU, reference);
	}

	/** The notes whose delivery notes are on the route control. */
	public List<Long> getConsignmentNotesForRouteControl(long routeControlID) throws ServerArchipelException {
		// distinct together with the not-null test gives each linked consignment note once, in ID
		// order.
		return BillingSql.list("select distinct CONSIGNMENTNOTE_ID from PACKINGNOTE where ROUTECONTROL_ID = ? and CONSIGNMENTNOTE_ID is not null order by CONSIGNMENTNOTE_ID",
				rs -> rs.getLong(1), routeControlID);
	}

	/** The status of the note with the number, -1 when there is none. */
	public long getConsignmentStateFroNoteNumber(long noteNumber) throws ServerArchipelException {
		// When notes share a number, the first row returned wins. A row whose STATUS_ID is NULL
		// reads as 0, not -1.
		Long statusID = BillingSql.first("select STATUS_ID from CONSIGNMENTNOTE where CONSIGNMENTNOTENUMBER = ?", rs -> rs.getLong(1), noteNumber);
		return statusID != null ? statusID : -1;
	}

	/** {cleanroom batch of a delivery note on the note, invoice of that batch's lines}, each -1 when absent. */
	public long[] hasCleanrommBatchPNAndInvoice(long consignmentNoteID) throws ServerArchipelException {
		long[] result = {-1, -1};
		// Without "having count(*) > 0", the aggregate would return one row with a NULL minimum,
		// which getLong reads as 0. With it, no match gives no row and so null. Of several
		// batches, the lowest ID is taken.
		Long batchID = BillingSql.first("select min(CLEANROOMBATCH_ID) from PACKINGNOTE where CONSIGNMENTNOTE_ID = ? and CLEANROOMBATCH_ID is not null having count(*) > 0",
				rs -> rs.getLong(1), consignmentNoteID);
		if (batchID != null) {
			result[0] = batchID;
			// The invoice is looked up only on lines of delivery notes with that batch. For
			// example, with batches 7 and 9 the batch is 7, and invoices on batch 9's lines are
			// not considered.
			Long invoiceID = BillingSql.first("select min(L.INVOICEHEADER_ID) from PACKINGNOTE PN, PACKINGNOTELINE L where L.PACKINGNOTE_ID = PN.PACKINGNOTE_ID"
					+ " and PN.CONSIGNMENTNOTE_ID = ? and PN.CLEANROOMBATCH_ID = ? and L.INVOICEHEADER_ID is not null having count(*) > 0", rs -> rs.getLong(1), consignmentNoteID, batchID);
			if (invoiceID != null) {
				result[1] = invoiceID;
			}
		}
		return result;
	}

	/** Takes the delivery notes off the cancelled consignment note. */
	public void cancelConsignmentNote(long consignmentNoteID) throws ServerArchipelException {
		// Only the delivery notes are detached; the CONSIGNMENTNOTE row itself stays.
		BillingSql.update("update PACKINGNOTE set CONSIGNMENTNOTE_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONSIGNMENTNOTE_ID = ?",
				getSysUserID(), new Timestamp(System.currentTimeMillis()), consignmentNoteID);
	}

	/** The products on the delivery notes of the consignment note. */
	public List<DTOProductForConsNote> getAllProductsOnConsignmentNote(long consignmentNoteID) throws ServerArchipelException {
		// Returns one DTO per distinct product, carrying only the product ID, in product ID order.
		return BillingSql.list("select distinct L.PRODUCT_ID from PACKINGNOTE PN, PACKINGNOTELINE L where L.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PN.CONSIGNMENTNOTE_ID = ?"
				+ " order by L.PRODUCT_ID", rs -> {
					DTOProductForConsNote dto = new DTOProductForConsNote();
					dto.setProductID(rs.getLong(1));
					return dto;
				}, consignmentNoteID);
	}

	public String getBuCodeForConsignmentNote(Long consignmentNoteID) throws ServerArchipelException {
		return BillingSql.stringValue("select BU.CODE from CONSIGNMENTNOTE CN, BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = CN.BUSINESSUNIT_ID and CN.CONSIGNMENTNOTE_ID = ?",
				consignmentNoteID);
	}

	/** The language code of the customer of the note with the number. */
	public String getLanguageCodeForConsignmentNote(long noteNumber) throws ServerArchipelException {
		// Looks up the note by its number, not its ID, and follows the customer to its language
		// row.
		return BillingSql.stringValue("select L.CODE from CONSIGNMENTNOTE CN, CUSTOMER C, LANGUAGE L where C.CUSTOMER_ID = CN.CUSTOMER_ID and L.LANGUAGE_ID = C.LANGUAGE_ID"
				+ " and CN.CONSIGNMENTNOTENUMBER = ?", noteNumber);
	}
}
