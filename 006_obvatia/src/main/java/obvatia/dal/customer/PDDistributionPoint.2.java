package obvatia.dal.customer;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDDistributionPoint extends PDPOChild<DistributionPoint>
{

	/**
	 * Query to load distribution points for several departments
	 */
	public ArrayList<DistributionPoint> getDistributionPointsforMultipleDepartments(ArrayList departmentIDs, boolean onlyActive, boolean bLoadMore) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DistributionPoint> resultArrayList = null;
		String sqlStatement = null;

		try
		{
			// One placeholder is generated per department ID, so departmentIDs must be non-null.
			// An empty list gives "IN ()", which the database rejects. The inner join to
			// standarddelivery drops distribution points with no standard delivery row, and a
			// point with several such rows appears once per row.
			sqlStatement = "SELECT DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION, DP.REMARKONPACKINGNOTE, DP.PACKREMARKENDDATE, DP.REMARKONDELIVERYNOTE, DP.DELIVERREMARKENDDATE, DP.ACTIVE,  DP.DELIVERYPOINT_ID, DP.COSTCENTER_ID, DP.LEGACYDISTRIBUTIONPOINTNUMBER, DP.SYSTEMUSER_ID, DP.TIMESTAMP, DP.DRIVERINSTRUCTION, D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION, DP.LABELCOLOR, DP.NOOFTRANSPORTLABELS, sd.standarddelivery_id FROM DISTRIBUTIONPOINT DP JOIN DEPARTMENT D ON DP.DEPARTMENT_ID = D.DEPARTMENT_ID ,standarddelivery sd WHERE DP.DEPARTMENT_ID in (" + PersistenceDelegate.getParams(departmentIDs.size()) + ") AND dp.distributionpoint_id = sd.distributionpoint_id ";
			if(onlyActive) sqlStatement = sqlStatement.concat("AND DP.ACTIVE = 'Y' ");
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Each ID is bound through its string form, so elements may be Long, Integer or
			// String. A value that does not parse as a long throws NumberFormatException, which
			// ends up in the handler below.
			for(Object departmentID : departmentIDs)
				stmt.setLong(index++, Long.parseLong(departmentID.toString()));
			rs = stmt.executeQuery();
			resultArrayList = new ArrayList<DistributionPoint>(rs.getFetchSize());

			while (rs.next())
			{
				// Column positions here must follow the SELECT list exactly. Adding or moving a
				// column in the query means shifting every getter after it.
				int idx = 1;
				DistributionPoint dp = new DistributionPoint(rs.getLong(idx++));
				dp.setDistributionPointNumber(rs.getLong(idx++));
				dp.setDescription(rs.getString(idx++));
				dp.setRemarkOnPackingNote(rs.getString(idx++));
				dp.setPackRemarkEndDate(rs.getDate(idx++));
				dp.setRemarkOnDeliveryNote(rs.getString(idx++));
				dp.setDeliverRemarkEndDate(rs.getDate(idx++));
				dp.setActive("Y".equals(rs.getString(idx++)));
				dp.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
				dp.setCostCenter(new CostCenter(rs.getLong(idx++)));
				dp.setLegacyDistributionPointNumber(rs.getString(idx++));
				dp.setSystemUserID(rs.getLong(idx++));
				dp.setTimestamp(rs.getTimestamp(idx++));
				dp.setDriverInstruction(rs.getString(idx++));
				dp.setDepartment(new Department(rs.getLong(idx++)));
				dp.getDepartment().setNumber(rs.getLong(idx++));
				dp.getDepartment().setDescription(rs.getString(idx++));
				dp.setLabelColor(rs.getString(idx++));
				dp.setNoOfTransportLabels(rs.getInt(idx++));
				dp.setStandardDeliveryID(rs.getLong(idx++));
				if(bLoadMore)
				{
					genericLoadInfo(dp.getCostCenter());
					genericLoadInfo(dp.getDeliveryPoint());
				}
				fillProductionCustomerDetails(dp);
				resultArrayList.add(dp);
			}
		}
		catch (Exception e)
		{
			// The handler is expected to rethrow. If it does not, the method returns null or a
			// partly filled list.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return resultArrayList;
	}

	/**
	 * For internal use only: returns an identification of the distribution object for errors.
	 */
	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		DistributionPoint dp = (DistributionPoint) po;
		return getResourceBundle().getString("msgDistributionPoint") + " " + dp.getDistributionPointNumber();
	}

	/**
	 * Gets the parent id of the distribution point object
	 */
	@Override
	protected long getParentID(PersistentObject po)
	{
		DistributionPoint dp = (DistributionPoint) po;
		return dp.getDepartment().getID();
	}

	/**
	 * Query, which retrieves the first distribution point belonging to a department.
	 *
	 * @param departmentID
	 */
	public long getFirstDistributionPointOfDepartment(long departmentID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		long id = 0;

		try
		{
			sqlStatement = "SELECT DISTRIBUTIONPOINT_ID FROM DISTRIBUTIONPOINT WHERE DEPARTMENT_ID = ? and DISTRIBUTIONPOINT.ACTIVE ='Y' ORDER BY DISTRIBUTIONPOINTNUMBER ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, departmentID); // DEPARTMENT_ID
			rs = stmt.executeQuery();


			// With no active distribution point, the method falls back to the lowest-numbered
			// point regardless of the active flag. The first statement is closed before its
			// variables are reused, so it does not stay open.
			if (!rs.next())
			{

				DbUtils.close(rs, stmt);

				sqlStatement = "SELECT DISTRIBUTIONPOINT_ID FROM DISTRIBUTIONPOINT WHERE DEPARTMENT_ID = ? ORDER BY DISTRIBUTIONPOINTNUMBER ";


				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, departmentID); // DEPARTMENT_ID
				rs = stmt.executeQuery();


				if (!rs.next())
				{
					// The thrown exception is caught just below and passed to the handler. If the
					// handler returns, the method returns 0.
					throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
				}
			}

			// Only the first row is read; the ORDER BY makes it the lowest
			// DISTRIBUTIONPOINTNUMBER.
			id = rs.getLong(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return id;
	}

	/**
	 * Query, which retrieves the first distribution point belonging to a department.
	 *
	 * @param departmentID
	 * @param checkActive only consider active distribution points
	 * @return the ID of the first distribution point of the department
	 */
	public long getFirstDistributionPointOfDepartment(long departmentID, boolean checkActive) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		long id = 0;

		try
		{
			// Unlike the single-argument version, there is no fallback: with checkActive true and
			// no active point, this fails instead of taking an inactive one.
			sqlStatement = "SELECT DISTRIBUTIONPOINT_ID FROM DISTRIBUTIONPOINT WHERE DEPARTMENT_ID = ? " +
					(checkActive ? "and DISTRIBUTIONPOINT.ACTIVE ='Y' " : "") + "ORDER BY DISTRIBUTIONPOINTNUMBER ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, departmentID); // DEPARTMENT_ID
			rs = stmt.executeQuery();


			if (!rs.next())
			{
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}

			id = rs.getLong(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return id;
	}

	/**
	 * Query, which retrieves the link distribution points belonging to a department.
	 *
	 * @param customerNumber
	 * @param departmentNumber
	 * @return the distribution points belonging to a department
	 */
	public ArrayList getAllLinkDistributionPointsForDepartment(long customerNumber, long departmentNumber) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// -1 is used as the "no previous row" marker, so the first row is always kept as long as
		// no distribution point number equals -1.
		long lastDip = -1;

		try
		{

			// COSTCENTER appears in FROM with no join condition, so each row repeats once per cost
			// center. DISTINCT folds the exact duplicates, and the number check in the loop folds
			// rows that share a number but differ in other columns. If COSTCENTER is empty, no
			// rows are returned at all.
			String sqlStatement = "SELECT DISTINCT DIP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.DEPARTMENT_LINK_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION   FROM DISTRIBUTIONPOINT_LINK DIP, DEPARTMENT_LINK D, CUSTOMER_LINK C, COSTCENTER CC WHERE DIP.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID AND D.CUSTOMER_LINK_ID = C.CUSTOMER_LINK_ID     AND C.CUSTOMERNUMBER = ?  AND D.DEPARTMENTNUMBER = ? ORDER BY DIP.DISTRIBUTIONPOINTNUMBER ASC ";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, customerNumber); //  CUSTOMERNUMBER
			// idx is not incremented after the last bind, so any new parameter must add the
			// increment here.
			stmt.setLong(idx, departmentNumber); //  DEPARTMENTNUMBER

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next())
			{
				int index = 1;
				DistributionPoint dip = new DistributionPoint(rs.getLong(index++)); // DISTRIBUTIONPOINT_ID
				dip.setDistributionPointNumber(rs.getLong(index++)); // DISTRIBUTIONPOINTNUMBER
				dip.setDescription(rs.getString(index++)); // DESCRIPTION

				// The ID stored on the Department is DEPARTMENT_LINK_ID, not a DEPARTMENT_ID.
				dip.setDepartment(new Department(rs.getLong(index++))); //DEPARTMENT_LINK_ID
				dip.getDepartment().setNumber(rs.getLong(index++)); // DEPARTMENTNUMBER
				dip.getDepartment().setDescription(rs.getString(index)); // DESCRIPTION

				// the result is sorted on number; keep only the first row per distribution point number
				if (lastDip != dip.getDistributionPointNumber())
				{
					al.add(dip);
					lastDip = dip.getDistributionPointNumber();
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}


	/**
	 * Lists a customer's distribution points for the given date, leaving out departments that have
	 * a delivery day on that weekday or a non-business day on that date. Results are ordered by
	 * delivery point code, then department number, then distribution point number.
	 */
	public ArrayList buildDistributionPointsList(long customerID, Date date,
			boolean skipSCNotReceived, long minDepartmentNumber,
			long maxDepartmentNumber, long minDistributionPointNo,
			long maxDistributionPointNo) throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			con = Transaction.getConnection();
			stmt = null;
			rs = null;

			String sqlStatement = "select DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID, DISTRIBUTIONPOINT.DISTRIBUTIONPOINTNUMBER, DISTRIBUTIONPOINT.DELIVERYPOINT_ID, DISTRIBUTIONPOINT.REMARKONPACKINGNOTE, DISTRIBUTIONPOINT.DEPARTMENT_ID, DEPARTMENT.DEPARTMENTNUMBER , DEPARTMENT.OCCUPANCY  from DISTRIBUTIONPOINT, DEPARTMENT, DELIVERYPOINT where DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and DEPARTMENT.CUSTOMER_ID = ? and DISTRIBUTIONPOINT.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID and not exists (select * from DELIVERYDAY, DAY where DELIVERYDAY.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and DELIVERYDAY.DAY_ID = DAY.DAY_ID and DAY.DAYNUMBER = ?) and not exists (select * from NONBUSINESSDAY where NONBUSINESSDAY.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and NONBUSINESSDAY = ?) ";

			if (skipSCNotReceived)
			{
				sqlStatement = sqlStatement + " and exists (select * from DELIVERYVARIATIONS, DISTRIBUTIONPOINT where DELIVERYVARIATIONS.DISTRIBUTIONPOINT_ID = " +
						"DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " +
						"and nvl(DELIVERYVARIATIONS.PACKINGNOTE_ID, 0) = 0 and DELIVERYVARIATIONS.PROCESSED = 'N'" +
						" and DELIVERYVARIATIONS.DELIVERYDATE = ? and DELIVERYVARIATIONS.ORIGIN = 2)";
			}

			// -1 for minDepartmentNumber means no department filter. When min equals max, the
			// query narrows to that one department and the distribution point number range;
			// otherwise it filters only on the department number range, and the distribution point
			// bounds are ignored.
			if (minDepartmentNumber != -1)
			{
				if (minDepartmentNumber == maxDepartmentNumber)
				{
					sqlStatement = sqlStatement + " and DEPARTMENT.DEPARTMENTNUMBER = ? "
							+ " and DISTRIBUTIONPOINT.DISTRIBUTIONPOINTNUMBER >= ? "
							+ " and DISTRIBUTIONPOINT.DISTRIBUTIONPOINTNUMBER <= ? ";
				}
				else
				{
					sqlStatement = sqlStatement + " and DEPARTMENT.DEPARTMENTNUMBER >= ? "
							+ " and DEPARTMENT.DEPARTMENTNUMBER <= ? ";
				}
			}
			sqlStatement = sqlStatement + " order by DELIVERYPOINT.CODE, DEPARTMENT.DEPARTMENTNUMBER, DISTRIBUTIONPOINT.DISTRIBUTIONPOINTNUMBER ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID); // CUSTOMER_ID
			// The day number comes from ABSDateUtils, so it must use the same numbering as
			// DAY.DAYNUMBER.
			stmt.setLong(2, ABSDateUtils.getABSDayOfWeek(date)); // DAYNUMBER;
			stmt.setDate(3, date); // NONBUSINESSDAY;
			// Placeholders are numbered in the order they occur in the SQL text, so the optional
			// DELIVERYDATE bind comes before the department bounds. With skipSCNotReceived true
			// and min equal to max, the binds run 4 (date), 5 (department), 6 (min point) and 7
			// (max point).
			int nextBind = 4;
			if (skipSCNotReceived)
			{
				stmt.setDate(4, date); // DELIVERYDATE ;
				nextBind = 5;
			}
			if (minDepartmentNumber != -1)
			{
				if (minDepartmentNumber == maxDepartmentNumber)
				{
					stmt.setLong(nextBind, minDepartmentNumber);
					nextBind++;

					stmt.setLong(nextBind, minDistributionPointNo);
					nextBind++;

					stmt.setLong(nextBind, maxDistributionPointNo);
					nextBind++;
				}
				else
				{
					stmt.setLong(nextBind, minDepartmentNumber);
					nextBind++;

					stmt.setLong(nextBind, maxDepartmentNumber);
					nextBind++;
				}
			}
			rs = stmt.executeQuery();
			// One Customer instance is shared by every department in the result.
			Customer customer = new Customer(customerID);
			al = new ArrayList(rs.getFetchSize());
			while (rs.next())
			{
				DistributionPoint dip = new DistributionPoint(rs.getLong(1));
				dip.setDistributionPointNumber(rs.getLong(2)); //DISTRIBUTIONPOINTNUMBER
				dip.setDeliveryPoint(new DeliveryPoint(rs.getLong(3))); //DELIVERYPOINT_ID
				dip.setRemarkOnPackingNote(rs.getString(4)); // REMARKONPACKINGNOTE
				dip.setDepartment(new Department(rs.getLong(5))); // DEPARTMENT_ID
				dip.getDepartment().setNumber(rs.getLong(6)); // DEPARTMENT.DEPARTMENTNUMBER
				dip.getDepartment().setOccupancy(rs.getShort(7));//DEPARTMENT.OCCUPANCY
				dip.getDepartment().setCustomer(customer);
				al.add(dip);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Method getAllActiveDistrPointsInSCS get all distribution points, linked to a specified stock count schedule.
	 * The departments linked must be active and, for the specified webuser, must be accessible.
	 * Customer internet options are filled for each customer
	 *
	 * @param stockCountScheduleID long
	 * @param webUserID long
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllActiveDistrPointsInSCS(long stockCountScheduleID, long webUserID) throws ServerArchipelException
	{
		return getAllActiveDistrPointsInSCS(stockCountScheduleID, webUserID, false);
	}


	/**
	 * Method getAllActiveDistrPointsInSCS get all distribution points, linked to a specified stock count schedule.
	 * The departments linked must be active and, for the specified webuser, must be accessible.
	 * Customer internet options are filled for each customer
	 *
	 * @param stockCountScheduleID long
	 * @param webUserID long
	 * @param sortOnDepDip boolean
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllActiveDistrPointsInSCS(long stockCountScheduleID, long webUserID, boolean sortOnDepDip) throws ServerArchipelException
	{
		// -1 for both department bounds means no department-number filter.
		return getAllActiveDistrPointsInSCS(stockCountScheduleID, webUserID, sortOnDepDip, -1, -1);
	}

	public ArrayList getAllActiveDistrPointsInSCS(long stockCountScheduleID, long webUserID, boolean sortOnDepDip, long fromDepartmentNo, long toDepartmentNo) throws ServerArchipelException
	{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try
		{

			String sqlStatement = "select DIP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.OCCUPANCY, C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.STANDARDQTYDEFINITION, CIO.ORDERSALESITEMS, CIO.ORDERGARMENTS, CIO.ORDERLINEN, CIO.MAINTAINSTOCKLEVELS, CIO.MAINTAINSTDDEL, CIO.GARMENTSUSEFUNCTIONS from DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, STOCKCOUNTSCHEDULEDIST SCSDEP, CUSTOMER C "
					+ "LEFT OUTER JOIN CUSTOMERINTERNETOPTIONS CIO ON CIO.CUSTOMER_ID = C.CUSTOMER_ID "
					+ "where DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and DIP.ACTIVE = 'Y' and SCSDEP.STOCKCOUNTSCHEDULE_ID = ? and "
					+ "DIP.DISTRIBUTIONPOINT_ID = SCSDEP.DISTRIBUTIONPOINT_ID "
					+ "and DEP.ACTIVE = 'Y' and dep.customer_id = c.customer_id ";
			// -1 for webUserID skips the access check and returns all matching departments. The
			// bind block below must test exactly the same conditions in the same order as these
			// clauses.
			if (webUserID != -1)
			{
				sqlStatement = sqlStatement + " and exists (select * from WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST " +
						"where WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
						"and WCUST.WEBUSER_ID = ? and WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID " +
						"and WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID) ";
			}
			if (fromDepartmentNo != -1)
			{
				sqlStatement = sqlStatement + " and DEP.DEPARTMENTNUMBER >= ? ";
			}
			if (toDepartmentNo != -1)
			{
				sqlStatement = sqlStatement + " and DEP.DEPARTMENTNUMBER <= ? ";
			}
			if (sortOnDepDip)
			{
				sqlStatement = sqlStatement + " order by DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER ";
			}
			else
			{
				// By default, rows follow the schedule's count sequence; sortOnDepDip switches to
				// department and then distribution point number.
				sqlStatement = sqlStatement + " order by SCSDEP.COUNTSEQUENCE, DIP.DISTRIBUTIONPOINTNUMBER ";
			}

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, stockCountScheduleID); //  STOCKCOUNTSCHEDULE_ID
			if (webUserID != -1)
			{
				stmt.setLong(idx++, webUserID); //  WEBUSER_ID
			}
			if (fromDepartmentNo != -1)
			{
				stmt.setLong(idx++, fromDepartmentNo);//  DEPARTMENTNUMBER
			}
			if (toDepartmentNo != -1)
			{
				stmt.setLong(idx++, toDepartmentNo);//  DEPARTMENTNUMBER
			}
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next())
			{
				DistributionPoint dip = new DistributionPoint(rs.getLong(1)); //DISTRIBUTIONPOINT_ID
				dip.setDistributionPointNumber(rs.getLong(2)); //DISTRIBUTIONPOINTNUMBER
				dip.setDescription(rs.getString(3)); //DESCRIPTION
				dip.setDepartment(new Department(rs.getLong(4))); // DEPARTMENT_ID
				dip.getDepartment().setNumber(rs.getLong(5)); // DEPARTMENT.DEPARTMENTNUMBER
				dip.getDepartment().setDescription(rs.getString(6)); //DESCRIPTION
				dip.getDepartment().setOccupancy(rs.getShort(7)); // OCCUPANCY
				dip.getDepartment().setCustomer(new Customer(rs.getLong(8)));
				dip.getDepartment().getCustomer().setNumber(rs.getLong(9));
				dip.getDepartment().getCustomer().setName(rs.getString(10));
				dip.getDepartment().getCustomer().setStandardQtyDefinition(rs.getInt(11));
				// The internet options are left-joined, so a customer with no options row gets
				// NULL in every option column, and each flag then defaults to true. A present
				// value counts as true only when it is "Y".
				CustomerInternetOptions co = new CustomerInternetOptions();
				co.setID(dip.getDepartment().getCustomer().getID());
				String s = rs.getString(12);
				// wasNull must be checked straight after the getString of the same column, before
				// any other column is read.
				if (rs.wasNull())
				{
					co.setOrderSalesItems(true);
				}
				else
				{
					co.setOrderSalesItems("Y".equals(s));
				}
				s = rs.getString(13);
				if (rs.wasNull())
				{
					co.setOrderGarments(true);
				}
				else
				{
					co.setOrderGarments("Y".equals(s));
				}
				s = rs.getString(14);
				if (rs.wasNull())
				{
					co.setOrderLinen(true);
				}
				else
				{
					co.setOrderLinen("Y".equals(s));
				}
				s = rs.getString(15);
				if (rs.wasNull())
				{
					co.setMaintainStockLevels(true);
				}
				else
				{
					co.setMaintainStockLevels("Y".equals(s));
				}
				s = rs.getString(16);
				if (rs.wasNull())
				{
					co.setMaintainStdDeliv(true);
				}
				else
				{
					co.setMaintainStdDeliv("Y".equals(s));
				}
				s = rs.getString(17);
				if (rs.wasNull())
				{
					co.setGarmentsUseFunctions(true);
				}
				else
				{
					co.setGarmentsUseFunctions("Y".equals(s));
				}
				dip.getDepartment().getCustomer().setCustomerInternetOptions(co);
				al.add(dip);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return al;
	}

}
