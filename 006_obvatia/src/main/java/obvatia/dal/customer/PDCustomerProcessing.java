package obvatia.dal.customer;

import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Queries and database procedure calls of the scheduled customer processes (automatic settlement
 * of route controls, delivery scheme clean-up, exports and interface imports).
 */
@Repository
public class PDCustomerProcessing implements IPersistenceDelegateBasic {

	/**
	 * Each of these procedures takes two values, bound in order by callProcedure.
	 */
	public static final String PROC_USPS_IMPORT_CONTRACTPO = "{call PACK_USPS.IMPORT_CONTRACTPO(?, ?)}";
	public static final String PROC_USPS_IMPORT_CONTRACTPO_HEADER = "{call PACK_USPS.IMPORT_CONTRACTPO_HEADER(?, ?)}";
	public static final String PROC_USPS_IMPORT_FEDSTRIPPO = "{call PACK_USPS.IMPORT_FEDSTRIPPO(?, ?)}";

	/**
	 * Runs one of the procedure calls above with the values bound in order.
	 */
	public void callProcedure(String call, Object... values) throws ServerArchipelException {
		CallableStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareCall(call);
			for (int i = 0; i < values.length; i++) {
				// Parameter indexes are 1-based; setObject lets the driver choose the SQL type
				// from each value's Java type.
				stmt.setObject(i + 1, values[i]);
			}
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Unsettled route controls of the plant driven before the date whose route is set to automatic
	 * settlement, oldest first.
	 */
	public List<Long> getAutomaticSettlementRouteControls(long plantID, Date beforeDate) throws ServerArchipelException {
		// nvl counts a NULL status as 0, so route controls never settled are included while status
		// 3 is left out. Sorting by id after the date keeps controls of the same day in a fixed
		// order.
		return ids("select RC.ROUTECONTROL_ID from ROUTECONTROL RC join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID "
				+ " where RC.PLANT_ID = ? and RC.DRIVINGDATE < ? and nvl(RC.SETTLEMENTSTATUS, 0) != 3 and R.AUTOMATICSETTLEMENT = 'Y' "
				+ " order by RC.DRIVINGDATE, RC.ROUTECONTROL_ID", plantID, beforeDate);
	}

	/**
	 * Unsettled route controls of the plant driven before the date that have stops and only stops
	 * of subcontractor customers, oldest first.
	 */
	public List<Long> getSubcontractorRouteControls(long plantID, Date beforeDate) throws ServerArchipelException {
		// The first exists drops controls without stops; the not exists drops any control with a
		// stop of a customer whose SUBCONTRACTOR is NULL or 0.
		return ids("select RC.ROUTECONTROL_ID from ROUTECONTROL RC where RC.PLANT_ID = ? and RC.DRIVINGDATE < ? and nvl(RC.SETTLEMENTSTATUS, 0) != 3 "
				+ " and exists (select 1 from STOP S where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID) "
				+ " and not exists (select 1 from STOP S join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID "
				+ "   where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and nvl(C.SUBCONTRACTOR, 0) = 0) "
				+ " order by RC.DRIVINGDATE, RC.ROUTECONTROL_ID", plantID, beforeDate);
	}

	/**
	 * Sets the delivery schemes of the plant's customers that are inactive on the date inactive too;
	 * returns the number of rows changed.
	 */
	public int inactivateDeliverySchemesOfInactiveCustomers(long plantID, Date date, long sysUserID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// A customer counts as inactive when flagged 'N' or when its inactive date lies before
			// the given date. Only active schemes are touched, so a second run on the same data
			// changes no further rows.
			stmt = Transaction.getConnection().prepareStatement("update CUSTOMERDELIVERYSCHEME CDS set CDS.ACTIVE = 'N', CDS.SYSTEMUSER_ID = ?, CDS.TIMESTAMP = ? "
					+ " where CDS.ACTIVE = 'Y' and exists (select 1 from CUSTOMER C join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID "
					+ "   where C.CUSTOMER_ID = CDS.CUSTOMER_ID and BU.PLANT_ID = ? and (C.ACTIVE = 'N' or C.DATEINACTIVE < ?))");
			stmt.setLong(1, sysUserID);
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, plantID);
			stmt.setDate(4, date);
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return 0;
	}

	/**
	 * Active customers of the plant with their visit address and contact data, as rows of customer
	 * number, name, search name, street, zip code, city, phone, fax, e-mail and VAT number.
	 */
	public List<String[]> getCustomersForCobraExport(long plantID) throws ServerArchipelException {
		List<String[]> rows = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The outer join keeps customers without a visit address; their street, zip code and
			// city come back null.
			stmt = Transaction.getConnection().prepareStatement("select C.CUSTOMERNUMBER, C.NAME, C.SEARCHNAME, A.STREET, A.ZIPCODE, A.CITY, C.PHONENO, C.FAXNO, "
					+ " C.EMAIL, C.VATNUMBER from CUSTOMER C join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID "
					+ " left outer join ADDRESS A on A.ADDRESS_ID = C.VISITADDRESS_ID where BU.PLANT_ID = ? and C.ACTIVE = 'Y' order by C.CUSTOMERNUMBER");
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The width of 10 matches the ten selected columns; the two must change together.
				String[] row = new String[10];
				for (int i = 0; i < row.length; i++) {
					row[i] = rs.getString(i + 1);
				}
				rows.add(row);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rows;
	}

	/**
	 * Runs the query with the values bound in order and returns column 1 of each row as a long;
	 * the list is empty when there are no rows.
	 */
	private List<Long> ids(String sql, Object... values) throws ServerArchipelException {
		List<Long> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
