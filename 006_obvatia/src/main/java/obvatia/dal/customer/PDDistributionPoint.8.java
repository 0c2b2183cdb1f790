package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.scan.DistributionPointInfoDTO;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.multiread.VariableServiceShortcutDetails;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDDistributionPoint extends PDPOChild<DistributionPoint> {

	public DistributionPoint getInfo(long dpID) throws ServerArchipelException {
		DistributionPoint dpObj = new DistributionPoint(dpID);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Fails with an SQLException carrying error code 1403 when no row matches. The handler
			// receives it, and if it returns, the caller gets an object that holds only the ID.
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(1, dpObj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Mapping starts at column 1, so LOAD must list its columns in the order
			// readDataIntoObject reads them.
			readDataIntoObject(rs, dpObj, 1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return dpObj;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dpObj;
	}

	public long getDistributionPointIdByNumber(long depId, long dpNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -1 is returned when no distribution point has this number in the department, and also
		// when the handler absorbs an error.
		long dpID = -1;
		try {
			stmt =
					con.prepareStatement("select dp.distributionpoint_id from distributionpoint dp "
							+ "where dp.department_id = ? and dp.distributionpointnumber = ? ");
			stmt.setLong(1, depId);
			stmt.setLong(2, dpNumber);
			rs = stmt.executeQuery();
			if (rs.next()) {
				dpID = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return dpID;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dpID;
	}

	public DistributionPoint getDistributionPointInfo(long distributionPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select D.DEPARTMENT_ID, C.CUSTOMER_ID, C.NAME, C.CUSTOMERNUMBER\r\n"
			                      + "  from DEPARTMENT D, CUSTOMER C, DISTRIBUTIONPOINT DP\r\n"
			                      + " where C.CUSTOMER_ID = D.CUSTOMER_ID\r\n"
			                      + "   and DP.DEPARTMENT_ID = D.DEPARTMENT_ID\r\n"
			                      + "   and DP.DISTRIBUTIONPOINT_ID = ?\r\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, distributionPointID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}

			int index = 1;
			DistributionPoint dp = new DistributionPoint(distributionPointID);
			dp.setDepartment(new Department(rs.getLong(index++)));
			dp.getDepartment().setCustomer(new Customer(rs.getLong(index++)));
			dp.getDepartment().getCustomer().setName(rs.getString(index++));
			dp.getDepartment().getCustomer().setNumber(rs.getLong(index++));

			return dp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Looks up the truck loading position by container primary id or packing note number;
	 * the position is returned in the description of the distribution point.
	 */
	public DistributionPoint getConsumptionPointTruckLoadingPosition(boolean container, String idCode)
	        throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DistributionPoint dp = new DistributionPoint();
		try {
			// The container flag selects both the joined table and the filter column, so the join
			// and the where clause must always switch together.
			String sqlStatement =
			        "select SD.TRUCKLOADPOSITION\r\n"
			                + "  from STANDARDDELIVERY SD, DISTRIBUTIONPOINT DP\r\n"
			                + (container ? ("  left outer join CONTAINER C on C.DISTRIBUTIONPOINT_ID = "
			                        + "DP.DISTRIBUTIONPOINT_ID\r\n")
			                        : ("  left outer join PACKINGNOTE PN on PN.DISTRIBUTIONPOINT_ID = "
			                                + "DP.DISTRIBUTIONPOINT_ID\r\n"))
			                + " where SD.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n"
			                + (container ? "   and C.PRIMARYID = ?"
			                        : "   and PN.NOTENUMBER = ?\r\n");

			stmt = con.prepareStatement(sqlStatement);
			if (container) {
				stmt.setString(1, idCode);
			} else {
				// Packing note numbers are bound as long. A non-numeric idCode raises
				// NumberFormatException, which the catch block hands to the handler.
				stmt.setLong(1, Long.parseLong(idCode));
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				// The truck loading position is carried in the description. With no match the
				// returned object is empty rather than null.
				dp.setDescription(rs.getString(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return dp;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dp;
	}

	public long getNumberOfActiveDistributionPointsForCustomerID(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			// Counts only rows where both the distribution point and its delivery point have
			// ACTIVE = 'Y'.
			sqlStatement =
			        "select count(1)\r\n" + "  from DISTRIBUTIONPOINT DP, DELIVERYPOINT DELP\r\n"
			                + " where DP.DELIVERYPOINT_ID = DELP.DELIVERYPOINT_ID\r\n"
			                + "   and DELP.CUSTOMER_ID = ?\r\n" + "   and DP.ACTIVE = ?\r\n"
			                + "   and DELP.ACTIVE = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setString(2, "Y");
			stmt.setString(3, "Y");
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			}
			return rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public long getNumberOfTransportArticlesForCustomerID(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			// Only the first row is read. With no row the result is 0.
			sqlStatement =
			        "select SD.NUMBEROFTRANSPORTARTICLES\r\n" + "  from STANDARDDELIVERY SD\r\n"
			                + " where SD.DISTRIBUTIONPOINT_ID =\r\n" + "       (select DP.DISTRIBUTIONPOINT_ID\r\n"
			                + "          from DISTRIBUTIONPOINT DP, DELIVERYPOINT DELP\r\n"
			                + "         where DP.DELIVERYPOINT_ID = DELP.DELIVERYPOINT_ID\r\n"
			                + "           and DELP.CUSTOMER_ID = ?\r\n" + "           and DP.ACTIVE = ?\r\n"
			                + "           and DELP.ACTIVE = ?)\r\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setString(2, "Y");
			stmt.setString(3, "Y");
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			}
			return rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public List<VariableServiceShortcutDetails> getVSButtonsInfo(List<VariableServiceShortcutDetails> list)
	        throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			// The IN condition gets one placeholder per list entry, so the bind loop below must
			// run over the same list in the same order.
			sqlStatement =
			        "select DP.DISTRIBUTIONPOINT_ID,\r\n" + "       DP.DISTRIBUTIONPOINTNUMBER,\r\n"
			                + "       DP.DESCRIPTION,\r\n" + "       D.DEPARTMENTNUMBER,\r\n"
			                + "       D.DESCRIPTION,\r\n" + "       C.CUSTOMERNUMBER,\r\n" + "       C.NAME\r\n"
			                + "  from DISTRIBUTIONPOINT DP\r\n" + "  join DEPARTMENT D\r\n"
			                + "    on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" + "  join CUSTOMER C\r\n"
			                + "    on C.CUSTOMER_ID = D.CUSTOMER_ID\r\n" + "  where "
			                + prepareConditionsForSqlInSplitted("DP.DISTRIBUTIONPOINT_ID", list.size());
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			for (VariableServiceShortcutDetails d : list) {
				stmt.setLong(idx++, d.getDistributionPoint().getID());
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				int id = 1;
				final long dpID = rs.getLong(id++);
				final long dpNumber = rs.getLong(id++);
				final String dpDescription = rs.getString(id++);
				final long deptNumber = rs.getLong(id++);
				final String deptDescription = rs.getString(id++);
				final long custNumber = rs.getLong(id++);
				final String custName = rs.getString(id++);

				// Every list entry with this ID is filled, so duplicate IDs all get the same data.
				// Entries with no matching row keep their previous values.
				list.stream().filter(p -> p.getDistributionPoint().getID() == dpID).forEach(c -> {
					c.getDistributionPoint().setDistributionPointNumber(dpNumber);
					c.getDistributionPoint().setDescription(dpDescription);
					c.getDepartment().setNumber(deptNumber);
					c.getDepartment().setDescription(deptDescription);
					c.getCustomer().setNumber(custNumber);
					c.getCustomer().setName(custName);
				});
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return list;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	public List<VariableServiceShortcutDetails> determineLabelInfoOptions(List<VariableServiceShortcutDetails> list)
	        throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			// The customer count comes first. One placeholder is bound per list entry, so repeated
			// customer IDs repeat the same value.
			sqlStatement =
			        "select C.CUSTOMER_ID, count(D.DEPARTMENT_ID)\r\n" + "  from DEPARTMENT D\r\n"
			                + "  join CUSTOMER C\r\n" + "    on C.CUSTOMER_ID = D.CUSTOMER_ID\r\n" + " where "
			                + prepareConditionsForSqlInSplitted("C.CUSTOMER_ID", list.size())
			                + " group by C.CUSTOMER_ID";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			for (VariableServiceShortcutDetails d : list) {
				stmt.setLong(idx++, d.getCustomer().getID());
			}
			rs = stmt.executeQuery();
			final Map<Long, Integer> countDeptPerCustomer = new HashMap<>();
			while (rs.next()) {
				countDeptPerCustomer.put(rs.getLong(1), rs.getInt(2));
			}

			// The first statement and result set are closed here because both variables are reused
			// for the second query. The finally block closes only the last pair.
			DbUtils.close(rs, stmt);

			final Map<Long, Integer> countDistribPerDept = new HashMap<>();

			sqlStatement =
			        "select D.DEPARTMENT_ID, count(DP.DISTRIBUTIONPOINT_ID)\r\n" + "  from DEPARTMENT d\r\n"
			                + "  join DISTRIBUTIONPOINT dp\r\n" + "    on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n"
			                + " where " + prepareConditionsForSqlInSplitted("D.DEPARTMENT_ID", list.size())
			                + " group by D.DEPARTMENT_ID";
			stmt = con.prepareStatement(sqlStatement);

			idx = 1;
			for (VariableServiceShortcutDetails d : list) {
				stmt.setLong(idx++, d.getDepartment().getID());
			}
			rs = stmt.executeQuery();

			while (rs.next()) {
				countDistribPerDept.put(rs.getLong(1), rs.getInt(2));
			}

			// A department with more than one distribution point sets text option 2.
			list.stream().forEach(c -> {
				if ((countDistribPerDept.containsKey(c.getDepartment().getID()))
				        && (countDistribPerDept.get(c.getDepartment().getID()) > 1)) {
					c.setTextToShowOnBtn(2);
				}
			});

			// Option 1 applies only when the customer has more than one department and option 2 is
			// not already set. For example, a customer with 3 departments whose department has 2
			// distribution points keeps 2.
			list.stream().forEach(c -> {
				if ((countDeptPerCustomer.containsKey(c.getCustomer().getID()))
				        && (countDeptPerCustomer.get(c.getCustomer().getID()) > 1)
				        && (c.getTextToShowOnBtn() != 2)) {
					c.setTextToShowOnBtn(1);
				}
			});

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return list;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;

	}

	public void updateRemarkOnDistributionPoint(boolean isPackingNoteRemark,
	        long distrPointID,
	        long depID,
	        String remark,
	        Date endDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			// The flag picks either the packing note or the delivery note pair of remark and end
			// date. Both pairs take the same bind positions, so the binding below serves either
			// branch.
			sqlStatement = "update DISTRIBUTIONPOINT DP set ";
			if (isPackingNoteRemark) {
				sqlStatement += " DP.REMARKONPACKINGNOTE  = ?,\n DP.PACKREMARKENDDATE = ?,\n";
			} else {
				sqlStatement += " DP.REMARKONDELIVERYNOTE = ?,\n DP.DELIVERREMARKENDDATE = ?,\n";
			}
			sqlStatement +=
			        " DP.SYSTEMUSER_ID        = ?,\n"
			                + "              DP.TIMESTAMP            = ?\n"
			                + " where DP.DISTRIBUTIONPOINT_ID = ?\n   and DP.DEPARTMENT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setString(index++, remark);
			stmt.setDate(index++, endDate);
			stmt.setLong(index++, getSysUserID());
			// The timestamp comes from the application server clock, not the database.
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			// The department ID is also in the where clause, so the update changes nothing if the
			// distribution point belongs to a different department.
			stmt.setLong(index++, distrPointID);
			stmt.setLong(index, depID);

			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}

	public DistributionPoint getDistributionPointDetailsForECA(long distributionPointID)
	        throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DistributionPoint distributionPoint = null;
		try {
			String sqlStatement = "select DP.DESCRIPTION,\r\n" + "       DP.ACTIVE,\r\n" + "       D.ACTIVE,\r\n"
			        + "       C.NAME,\r\n" + "       C.DATEACTIVE,\r\n" + "       C.DATEINACTIVE\r\n"
			        + "  from CUSTOMER C, DEPARTMENT D, DISTRIBUTIONPOINT DP\r\n"
			        + " where DP.DEPARTMENT_ID = D.DEPARTMENT_ID\r\n" + "   and D.CUSTOMER_ID = C.CUSTOMER_ID\r\n"
			        + "   and DP.DISTRIBUTIONPOINT_ID = ?\r\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, distributionPointID);
			rs = stmt.executeQuery();
			// The result stays null when the ID is unknown.
			if (rs.next()) {
				int index = 1;
				distributionPoint = new DistributionPoint(distributionPointID);
				distributionPoint.setDescription(rs.getString(index++));
				distributionPoint.setActive("Y".equals(rs.getString(index++)));
				distributionPoint.setDepartment(new Department());
				distributionPoint.getDepartment().setActive("Y".equals(rs.getString(index++)));
				distributionPoint.getDepartment().setCustomer(new Customer());
				distributionPoint.getDepartment().getCustomer().setName(rs.getString(index++));
				// The customer's active and inactive dates come straight from the row and may be
				// null.
				distributionPoint.getDepartment().getCustomer().setDateActive(rs.getDate(index++));
				distributionPoint.getDepartment().getCustomer().setDateInactive(rs.getDate(index));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return distributionPoint;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return distributionPoint;
	}

	/**
	 * Returns a list of distribution points which are assigned to a department / customer.
	 * 
	 * @param customerNumber
	 *            Number of the customer (Customer.Number)
	 * @param departmentNumber
	 *            Number of the department (Department.DepartmentNumber)
	 * @return List holding the found distribution points
	 * @throws ServerArchipelException
	 *             Something may have happened during the execution
	 */
	public List<DistributionPoint> getAllDistributionPointsForDepartment(long customerNumber, long departmentNumber)
	        throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DistributionPoint> al = null;
		long lastDipNr = -1;
		try {
			String sqlStatement =
			        "select distinct DIP.DISTRIBUTIONPOINT_ID,\n"
			                + "DIP.DISTRIBUTIONPOINTNUMBER,\n" + "DIP.DESCRIPTION,\n"
			                + "DIP.DEPARTMENT_ID,\n" + "D.DEPARTMENTNUMBER,\n"
			                + "D.DESCRIPTION\n"
			                + "from DISTRIBUTIONPOINT DIP, DEPARTMENT D, CUSTOMER C, COSTCENTER CC\n"
			                + "where DIP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" + "and D.CUSTOMER_ID = C.CUSTOMER_ID\n"
			                + "and C.CUSTOMERNUMBER = ?\n" + "and D.DEPARTMENTNUMBER = ?\n"
			                + "order by DIP.DISTRIBUTIONPOINTNUMBER asc";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;

			stmt.setLong(idx++, customerNumber);
			stmt.setLong(idx, departmentNumber);
			rs = stmt.executeQuery();

			// The fetch size serves only as an initial capacity hint, not as a row count.
			al = new ArrayList<DistributionPoint>(rs.getFetchSize());

			while (rs.next()) {
				int index = 1;
				DistributionPoint dip = new DistributionPoint(rs.getLong(index++));
				dip.setDistributionPointNumber(rs.getLong(index++));
				dip.setDescription(rs.getString(index++));
				dip.setDepartment(new Department(rs.getLong(index++)));
				dip.getDepartment().setNumber(rs.getLong(index++));
				dip.getDepartment().setDescription(rs.getString(index));
				// distributionpoints could have 2 costcenters assigned
				// but we only need 1 entry per distributionpoint
				if (lastDipNr != dip.getDistributionPointNumber()) {
					al.add(dip);
					lastDipNr = dip.getDistributionPointNumber();
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On a handled error the list holds whatever was read before the failure, or null if
			// the query itself failed.
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	public List<DistributionPoint> getDistributionPointsForDepartment(long departmentID)
	        throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DistributionPoint> distribPointList = new ArrayList<>();
		try {
			// Only active distribution points are returned, sorted by description. Delivery points
			// are joined whether active or not, and their flag is copied onto the result.
			String sqlStatement =
			        "select DP.DISTRIBUTIONPOINT_ID,\r\n" + "       DP.DISTRIBUTIONPOINTNUMBER,\r\n"
			                + "       DP.DESCRIPTION,\r\n" + "       DELP.DELIVERYPOINT_ID,\r\n"
			                + "       DELP.CODE,\r\n" + "       DELP.DESCRIPTION,\r\n"
			                + "       DELP.ACTIVE\r\n" + "  from DISTRIBUTIONPOINT DP\r\n"
			                + "  join DELIVERYPOINT DELP\r\n"
			                + "    on DELP.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\r\n"
			                + " where DP.DEPARTMENT_ID = ?\r\n" + "   and DP.ACTIVE = ?\r\n"
			                + " order by DP.DESCRIPTION";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, departmentID);
			stmt.setString(index, "Y");

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				DistributionPoint distributionPoint = new DistributionPoint(rs.getLong(index++));
				distributionPoint.setDistributionPointNumber(rs.getLong(index++));
				distributionPoint.setDescription(rs.getString(index++));
				DeliveryPoint deliveryPoint = new DeliveryPoint(rs.getLong(index++));
				deliveryPoint.setCode(rs.getString(index++));
				deliveryPoint.setDescription(rs.getString(index++));
				deliveryPoint.setActive("Y".equals(rs.getString(index)));
				distributionPoint.setDeliveryPoint(deliveryPoint);
				distribPointList.add(distributionPoint);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return distribPointList;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return distribPointList;
	}

	public DistributionPointInfoDTO getDistributionPointMinimalInfo(long distributionPointId)
	        throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		DistributionPointInfoDTO distributionPoint = null;
		try {
			String sqlStatement =
			        "select DIP.DELIVERYPOINT_ID, DT.CUSTOMER_ID\n"
			                + "from DISTRIBUTIONPOINT DIP join DEPARTMENT DT on DT.DEPARTMENT_ID = DIP.DEPARTMENT_ID\n"
			                + "where DIP.DISTRIBUTIONPOINT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// idx is reused: it binds parameter 1, then reads column 1 and column 2.
			stmt.setLong(idx, distributionPointId);

			rs = stmt.executeQuery();
			if (rs.next()) {
				// The result stays null when no row is found.
				distributionPoint = new DistributionPointInfoDTO();
				distributionPoint.setDeliveryPointID(rs.getLong(idx++));
				distributionPoint.setCustomerID(rs.getLong(idx));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return distributionPoint;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return distributionPoint;
	}

}
