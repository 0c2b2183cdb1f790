/*
 * Maps WEIGHINGHISTORY rows to WeighingHistory objects and back for the generic persistence base;
 * each row books soil and clean weight per customer, department, distribution point, weighing
 * category, date and processing unit. Besides CRUD through readRow and bindRow in the COLUMNS
 * order, it finds the row for a full key and takes a client delivery note's net weight back off an
 * old date. It also sums weights for a report. Each extra query binds its arguments in placeholder
 * order, so the argument lists and the SQL must change together.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.WeighingHistory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategoryLink;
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
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.dal.billing.BillingSql;
import java.util.List;

@Repository
public class PDWeighingHistory extends PersistenceDelegate<WeighingHistory> {

	private static final String COLUMNS = "SOILWEIGHT, WEIGHINGDATE, CLEANWEIGHT, CUSTOMER_LINK_ID, DAYNUMBER, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, WEIGHINGWEEK, WEIGHINGCATEGORY_LINK_ID, WEIGHINGYEAR, SYSTEMUSER_ID, TIMESTAMP";

	public PDWeighingHistory() {
		// Fifteen placeholders: WEIGHINGHISTORY_ID and the fourteen columns of COLUMNS.
		CREATE = "insert into WEIGHINGHISTORY (WEIGHINGHISTORY_ID, " + COLUMNS + ") values (" + getParams(15) + ")";
		// The set columns follow COLUMNS, so bindRow fills positions 1 to 14 and store binds the
		// ID at 15.
		STORE = "update WEIGHINGHISTORY set SOILWEIGHT = ?, WEIGHINGDATE = ?, CLEANWEIGHT = ?, CUSTOMER_LINK_ID = ?, DAYNUMBER = ?, DEPARTMENT_LINK_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, INVOICEBUSINESSUNIT_ID = ?, PROCESSBUSINESSUNIT_ID = ?, WEIGHINGWEEK = ?, WEIGHINGCATEGORY_LINK_ID = ?, WEIGHINGYEAR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEIGHINGHISTORY_ID = ?";
		// The ID is not selected, so loadInfo reads from index 1.
		LOAD = "select " + COLUMNS + " from WEIGHINGHISTORY where WEIGHINGHISTORY_ID = ?";
		REMOVE = "delete from WEIGHINGHISTORY where WEIGHINGHISTORY_ID = ?";
	}

	@Override
	public ArrayList<WeighingHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WeighingHistory> list = new ArrayList<>();
		try {
			// 0 = 0 lets any criteria clause be appended with " and ".
			String sqlStatement = "select WEIGHINGHISTORY_ID, " + COLUMNS + " from WEIGHINGHISTORY where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by WEIGHINGHISTORY_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				WeighingHistory obj = new WeighingHistory(rs.getLong(1));
				// The ID takes column 1, so the COLUMNS fields start at 2.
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
		// Reference properties map by the generic rule, so invoiceBusinessUnit.id gives
		// INVOICEBUSINESSUNIT_ID.
		if ("id".equals(property)) {
			return "WEIGHINGHISTORY_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WeighingHistory obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is reported as an SQLException with error code 1403.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, WeighingHistory obj, int idx) throws SQLException {
		obj.setSoilWeight(rs.getDouble(idx++));
		obj.setWeighingDate(rs.getDate(idx++));
		obj.setCleanWeight(rs.getDouble(idx++));
		// Links are built without a wasNull check, so a NULL column yields ID 0, and NULL weights
		// read as 0.0.
		obj.setCustomerLink(new CustomerLink(rs.getLong(idx++)));
		obj.setDayNumber(rs.getInt(idx++));
		obj.setDepartmentLink(new DepartmentLink(rs.getLong(idx++)));
		obj.setDistributionPointLink(new DistributionPointLink(rs.getLong(idx++)));
		obj.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
		obj.setProcessBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
		// The object's week and year map to WEIGHINGWEEK and WEIGHINGYEAR.
		obj.setWeek(rs.getInt(idx++));
		obj.setWeighingCategoryLink(new WeighingCategoryLink(rs.getLong(idx++)));
		obj.setYear(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, WeighingHistory obj, long sysUserID, int idx) throws SQLException {
		stmt.setDouble(idx++, obj.getSoilWeight());
		stmt.setDate(idx++, obj.getWeighingDate());
		stmt.setDouble(idx++, obj.getCleanWeight());
		stmt.setObject(idx++, obj.getCustomerLink() != null ? (Object) obj.getCustomerLink().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getDayNumber());
		stmt.setObject(idx++, obj.getDepartmentLink() != null ? (Object) obj.getDepartmentLink().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getDistributionPointLink() != null ? (Object) obj.getDistributionPointLink().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getInvoiceBusinessUnit() != null ? (Object) obj.getInvoiceBusinessUnit().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getProcessBusinessUnit() != null ? (Object) obj.getProcessBusinessUnit().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getWeek());
		stmt.setObject(idx++, obj.getWeighingCategoryLink() != null ? (Object) obj.getWeighingCategoryLink().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getYear());
		stmt.setLong(idx++, sysUserID);
		// TIMESTAMP and SYSTEMUSER_ID always record this write, not the object's values.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, WeighingHistory obj, long sysUserID) throws Exception {
		// The key is fetched before binding because it fills placeholder 1.
		long id = getTableNextID(Transaction.getConnection(), "WEIGHINGHISTORY");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WeighingHistory obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means no row has that ID.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** The history row of customer, department, distribution point, weighing category, date and processing unit, or null. */
	public PersistentObject getUnique(long customerID, long departmentID, long distributionPointID, long weighingCategoryID, Date weighingDate, long processBusinessUnitID)
			throws ServerArchipelException {
		// Arguments follow the placeholders: customer, department, distribution point, category,
		// date, processing unit. The date must equal WEIGHINGDATE exactly, and the result is a
		// WeighingHistory typed as PersistentObject.
		return BillingSql.first("select WEIGHINGHISTORY_ID, " + COLUMNS + " from WEIGHINGHISTORY where CUSTOMER_LINK_ID = ? and DEPARTMENT_LINK_ID = ? and DISTRIBUTIONPOINT_LINK_ID = ?"
				+ " and WEIGHINGCATEGORY_LINK_ID = ? and WEIGHINGDATE = ? and PROCESSBUSINESSUNIT_ID = ?", rs -> {
					WeighingHistory wh = new WeighingHistory(rs.getLong(1));
					readRow(rs, wh, 2);
					return wh;
				}, customerID, departmentID, distributionPointID, weighingCategoryID, weighingDate, processBusinessUnitID);
	}

	/** Takes the weight of a resident's client delivery note off the weighing history of the old date (it is booked again on the new date). */
	public void updateWeighingHistoryForClientResident(long clientID, long clientDeliveryNoteID, long customerID, long weighingCategoryID, Date oldDate, Date newDate)
			throws ServerArchipelException {
		// Resident clients take their distribution point from CLIENTRESIDENT.
		unbook("CLIENTRESIDENT", clientID, clientDeliveryNoteID, customerID, weighingCategoryID, oldDate);
	}

	public void updateWeighingHistoryForClientPrivatePerson(long clientID, long clientDeliveryNoteID, long customerID, long weighingCategoryID, Date oldDate, Date newDate)
			throws ServerArchipelException {
		// Private persons take theirs from CLIENTPRIVATEPERSON; the update is otherwise the same.
		unbook("CLIENTPRIVATEPERSON", clientID, clientDeliveryNoteID, customerID, weighingCategoryID, oldDate);
	}

	private void unbook(String clientTable, long clientID, long clientDeliveryNoteID, long customerID, long weighingCategoryID, Date oldDate) throws ServerArchipelException {
		// Subtracts the note's net weight, gross minus tare, from every row of that customer,
		// category and old date at the client's distribution point, whatever the department or
		// processing unit. A note of 120.5 gross and 20.5 tare lowers 350 to 250, and coalesce
		// makes a NULL weight subtract 0. The table name is one of the two fixed names the callers
		// pass. The note ID comes first because its subquery opens the set clause, and the client
		// ID comes last.
		BillingSql.update("update WEIGHINGHISTORY set SOILWEIGHT = SOILWEIGHT - (select coalesce(N.GROSSWEIGHT - N.TAREWEIGHT, 0) from CLIENTDELIVERYNOTE N where N.CLIENTDELIVERYNOTE_ID = ?),"
				+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_LINK_ID = ? and WEIGHINGCATEGORY_LINK_ID = ? and WEIGHINGDATE = ?"
				+ " and DISTRIBUTIONPOINT_LINK_ID = (select C.DISTRIBUTIONPOINT_ID from " + clientTable + " C where C.CLIENT_ID = ?)",
				clientDeliveryNoteID, getSysUserID(), new Timestamp(System.currentTimeMillis()), customerID, weighingCategoryID, oldDate, clientID);
	}

	/**
	 * Soil and clean weight per customer (and department when showDepartments) and weighing
	 * category in the period: the customer number (number1), department number (number2), the
	 * category code (string), soil weight (number3) and clean weight (number5).
	 */
	public List<ReportParam> getWeightsForReport(long minCustomer, long maxCustomer, long minDepartment, long maxDepartment, String minWeighingCategory, String maxWeighingCategory,
			Date minDate, Date maxDate, boolean showDepartments) throws ServerArchipelException {
		// With showDepartments false, the literal 0 replaces the department number in both select
		// and group by. All departments in the range then merge into one row per customer and
		// category, with number2 set to 0.
		String department = showDepartments ? "D.DEPARTMENTNUMBER" : "0";
		// between keeps both bounds, and categories compare as strings. order by 2 sorts on the
		// second selected column, the department number or the 0.
		return BillingSql.list("select C.CUSTOMERNUMBER, " + department + ", WC.CODE, sum(WH.SOILWEIGHT), sum(WH.CLEANWEIGHT) from WEIGHINGHISTORY WH, CUSTOMER C, DEPARTMENT D, WEIGHINGCATEGORY WC"
				+ " where C.CUSTOMER_ID = WH.CUSTOMER_LINK_ID and D.DEPARTMENT_ID = WH.DEPARTMENT_LINK_ID and WC.WEIGHINGCATEGORY_ID = WH.WEIGHINGCATEGORY_LINK_ID"
				+ " and C.CUSTOMERNUMBER between ? and ? and D.DEPARTMENTNUMBER between ? and ? and WC.CODE between ? and ? and WH.WEIGHINGDATE between ? and ?"
				+ " group by C.CUSTOMERNUMBER, " + department + ", WC.CODE order by C.CUSTOMERNUMBER, 2, WC.CODE", rs -> {
					ReportParam rp = new ReportParam();
					rp.setNumber1Value(rs.getLong(1));
					rp.setNumber2Value(rs.getLong(2));
					rp.setStringValue(rs.getString(3));
					// getDouble reads a sum of only NULL weights as 0.0.
					rp.setNumber3Value(rs.getDouble(4));
					rp.setNumber5Value(rs.getDouble(5));
					return rp;
				}, minCustomer, maxCustomer, minDepartment, maxDepartment, minWeighingCategory, maxWeighingCategory, minDate, maxDate);
	}
}
