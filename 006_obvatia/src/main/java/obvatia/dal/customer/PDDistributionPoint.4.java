package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.ProductionCustomer;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDProductionCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDDistributionPoint extends PDPOChild<DistributionPoint> {

	private PDProductionCustomer pdProductionCustomer;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void loadRelatedInfoLink(DistributionPointLink dipLink) throws ServerArchipelException {
		if (dipLink == null) {
			return;
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			// The left outer join keeps the row when CUSTOMER has no match for the link, so the
			// link still loads; VARIABLESERVICES then reads as SQL NULL and getInt turns it into
			// 0.
			String sqlStatement = "select DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, "
				+ "DIP.DEPARTMENT_LINK_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.CUSTOMER_LINK_ID, "
				+ "CUST.CUSTOMERNUMBER, CUST.NAME, CUSTOMER.VARIABLESERVICES "
				+ "from DISTRIBUTIONPOINT_LINK DIP, DEPARTMENT_LINK DEP , CUSTOMER_LINK CUST "
				+ "left outer join CUSTOMER on CUSTOMER.CUSTOMER_ID = CUST.CUSTOMER_LINK_ID "
				+ "where DIP.DISTRIBUTIONPOINT_LINK_ID  = ? and DIP.DEPARTMENT_LINK_ID = DEP.DEPARTMENT_LINK_ID "
				+ "and DEP.CUSTOMER_LINK_ID = CUST.CUSTOMER_LINK_ID  ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, dipLink.getID());
			rs = stmt.executeQuery();

			// A missing link row is an error here, unlike the finder methods below, which return
			// null.
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}

			int index = 1;
			dipLink.setDistributionPointNumber(rs.getLong(index++));
			dipLink.setDescription(rs.getString(index++));

			DepartmentLink deptLink = new DepartmentLink(rs.getLong(index++));
			deptLink.setDepartmentNumber(rs.getLong(index++));
			deptLink.setDescription(rs.getString(index++));

			CustomerLink custLink = new CustomerLink(rs.getLong(index++));
			custLink.setCustomerNumber(rs.getLong(index++));
			custLink.setName(rs.getString(index++));
			custLink.setVariableServices(rs.getInt(index));

			deptLink.setCustomerLink(custLink);

			dipLink.setDepartmentLink(deptLink);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	private ProductionCustomer createProductionCustomer(DistributionPoint distributionPoint) {
		ProductionCustomer productionCustomer = new ProductionCustomer();

		productionCustomer.setDistributionPoint(distributionPoint);
		productionCustomer.setInternalCustomerNumber(distributionPoint.getInternalCustomerNo());
		productionCustomer.setDirectLoad(distributionPoint.isDirectLoad());
		productionCustomer.setBusinessUnit(getSession().getCurrentBusinessUnit());
		productionCustomer.setPrintUBSticker(distributionPoint.isPrintUBSticker());
		// Creation time is taken from the server clock at the moment of the save.
		productionCustomer.setCreationTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		productionCustomer.setCreationUserID(getSysUserID());

		return productionCustomer;
	}

	@Override
	protected void actionsBeforeStore(DistributionPoint distributionPoint) throws ServerArchipelException {
		// Without the linen module no production customer data is kept, so nothing is checked or
		// written.
		if (!systemSettingsAndModulesMgr.hasModule(ABSModules.LINEN)) {
			return;
		}

		ProductionCustomer productionCustomer = pdProductionCustomer.getProductionCustomerDetailsForDistributionPoint(distributionPoint.getID());
		
		// An internal customer number of zero or less means the distribution point has no linen
		// production customer; an existing one with a positive number is removed.
		if (distributionPoint.getInternalCustomerNo() <= 0) {
			if (productionCustomer != null && productionCustomer.getInternalCustomerNumber() > 0) {
				pdProductionCustomer.removeProductionCustomerPerDistributionPoint(distributionPoint.getID());
			}
			return;
		}

		// The duplicate check runs before create or store, so a number already used by another
		// distribution point stops the save with a warning.
		checkIfInternalCustomerNumberExists(distributionPoint);

		if (productionCustomer == null) {
			ProductionCustomer newProductionCustomer = createProductionCustomer(distributionPoint);

			pdProductionCustomer.create(newProductionCustomer);
		} else if (productionCustomer.getInternalCustomerNumber() != distributionPoint.getInternalCustomerNo() 
				|| productionCustomer.isDirectLoad() != distributionPoint.isDirectLoad() 
				|| productionCustomer.isPrintUBSticker() != distributionPoint.isPrintUBSticker()) {
			pdProductionCustomer.storeProductionCustomerDetailsPerDistributionPoint(distributionPoint);
		}
	}

	private void checkIfInternalCustomerNumberExists(DistributionPoint distributionPoint) throws ServerArchipelException {
		DistributionPoint existingDp = pdProductionCustomer.getDistributionPointForInternalCustomerNo(distributionPoint.getInternalCustomerNo());
		
		// The distribution point's own record is excluded, so re-saving with an unchanged number
		// raises no warning.
		if (existingDp != null && existingDp.getID() != distributionPoint.getID()) {
			String warningMessage = MessageFormat.format(getResourceBundle().getString("msgInternalCustomerAlreadyInUse"), 
					distributionPoint.getInternalCustomerNo(), existingDp.getDistributionPointNumber(), 
					existingDp.getDepartment().getNumber(), existingDp.getDepartment().getCustomer().getNumber());							

			throw new WarningException(warningMessage, warningMessage);
		}
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// The production customer is removed before the department check, so both changes
			// depend on the surrounding transaction if the check then refuses the delete.
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.LINEN)) {
				// Stop linens service for the distribution point being removed
				pdProductionCustomer.removeProductionCustomerPerDistributionPoint(id);
			}

			// Search for another distribution point of the same department
			stmt = conn.prepareStatement("select b.distributionpoint_id "
				+ "\tfrom distributionpoint a, distributionpoint b "
				+ "\twhere a.distributionpoint_id != b.distributionpoint_id and "
				+ "\t\t\t\ta.department_id = b.department_id and "
				+ " \t\t\t\ta.distributionpoint_id = ?");

			stmt.setLong(1, id);

			rs = stmt.executeQuery();

			// A distribution point may only be removed while its department keeps at least one
			// other distribution point.
			if (!rs.next()) {
				// No other distribution point in the department: the distribution point cannot be deleted
				throw new ExhaustedResultSetException(getResourceBundle().getString(
					"msgError_delete_DIP"));
			}

			// Only the existence of a second row matters; the id it holds is not needed to detach
			// the links.
			rs.getLong(1);
			rs.close();
			stmt.close();

			// Detach all distribution point links from the distribution point being deleted
			String sqlStatement = "update distributionpoint_link "
				+ "set distributionpoint_id = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? "
				+ "where distributionpoint_id = ?";

			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, id);

			stmt.executeUpdate();

			stmt.close();
		} catch (ExhaustedResultSetException erse) {
			throw erse;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Counts every distribution point of the customer, active or not.
	 */
	public int getNoDistrPointsPerCustomer(long customerID) throws ServerArchipelException {
		return getNoDistrPointsPerCustomer(customerID, false);
	}

	public int getNoDistrPointsPerCustomer(long customerID, boolean isDistrPointActive) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "select count(*) " +
                     "\tfrom DISTRIBUTIONPOINT, DEPARTMENT " +
                     "\twhere DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and " +
					 "\t\t\t\tDEPARTMENT.CUSTOMER_ID = ?";
			// Only the distribution point flag is filtered; the department's ACTIVE flag is not
			// checked in this count.
			if (isDistrPointActive) {
				sqlStatement += " AND DISTRIBUTIONPOINT.ACTIVE = 'Y' ";
			}

			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}

			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Reached only when the exception handler returns instead of throwing.
		return 0;
	}

	public DistributionPoint getFirstDistributionPointOfCustomer(long customerID) throws ServerArchipelException {
		// Defaults: sorted, no delivery point filter, active and inactive, with full info loaded.
		return getFirstDistributionPointOfCustomer(customerID, false, 0);
	}

	public DistributionPoint getFirstDistributionPointOfCustomer(long customerID, boolean noSorting) throws ServerArchipelException {
		return getFirstDistributionPointOfCustomer(customerID, noSorting, 0);
	}

	public DistributionPoint getFirstDistributionPointOfCustomer(long customerID, boolean noSorting, long deliveryPointID) throws ServerArchipelException {
		return getFirstDistributionPointOfCustomer(customerID, noSorting, deliveryPointID, false);
	}

	public DistributionPoint getFirstDistributionPointOfCustomer(long customerID, boolean noSorting, long deliveryPointID, boolean onlyActive) throws ServerArchipelException {
		return getFirstDistributionPointOfCustomer(customerID, noSorting, deliveryPointID, onlyActive, true);
	}

	public DistributionPoint getFirstDistributionPointOfCustomer(long customerID, boolean noSorting, long deliveryPointID, boolean onlyActive, boolean loadInfo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "SELECT DISTRIBUTIONPOINT_ID "
				+ "FROM DISTRIBUTIONPOINT, DEPARTMENT "
				+ "WHERE DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID "
				+ "AND DEPARTMENT.CUSTOMER_ID = ? ";
			

			// A delivery point id of zero or less means no delivery point filter.
			if (deliveryPointID > 0) {
				sqlStatement += " AND DISTRIBUTIONPOINT.DELIVERYPOINT_ID = ? ";
			}

			if (onlyActive) {
				sqlStatement += " AND DISTRIBUTIONPOINT.ACTIVE = 'Y' AND DEPARTMENT.ACTIVE = 'Y' ";
			}

			// Without sorting, "first" is whatever row the database returns first.
			if (!noSorting) {
				sqlStatement += "ORDER BY DEPARTMENTNUMBER, DISTRIBUTIONPOINTNUMBER ";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			// Parameter 2 exists only when the delivery point clause was appended; the two
			// conditions must stay identical.
			if (deliveryPointID > 0) {
				stmt.setLong(2, deliveryPointID);
			}
			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			DistributionPoint dip = new DistributionPoint(rs.getLong(1));
			// With loadInfo false only the id is set on the returned object.
			if (loadInfo) {
				loadInfo(dip);
			}

			return dip;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	/**
	 * Returns the id of the customer the distribution point belongs to, or -1 if none is found.
	 */
	public long getCustomerOfDistributionPoint(long dipID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long customerID = -1;

		try {
			stmt = con.prepareStatement("select dep.customer_id from distributionpoint dip, department dep "
				+ " where dip.department_id = dep.department_id and dip.distributionpoint_id = ?");

			stmt.setLong(1, dipID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				customerID = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return customerID;
	}

	public void storeLink(DistributionPoint dp) throws ServerArchipelException {
		storeLink(Transaction.getConnection(), dp, getSysUserID());
	}

	/**
	 * The given connection is used instead of the current transaction's, so the update commits or
	 * rolls back with whatever owns that connection.
	 */
	public void storeLink(Connection con, DistributionPoint dp, long sysUserID) throws ServerArchipelException {
		PreparedStatement stmt = null;

		try {
			stmt = con.prepareStatement("update distributionpoint_link "
				+ "\t\t\tset distributionpointnumber = ?, description = ?, "
				+ "           SYSTEMUSER_ID = ?, TIMESTAMP = ?, LEGACYDISTRIBUTIONPOINTNUMBER = ? "
				+ "\t\t\twhere distributionpoint_id = ? ");

			storeLink(stmt, dp, sysUserID);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Bind order must match the update in storeLink(Connection, ...): number, description, user,
	 * timestamp, legacy number, then the id in the where clause.
	 */
	public void storeLink(PreparedStatement stmt, DistributionPoint dp, long sysUserID) throws SQLException {

		int index = 1;

		stmt.setLong(index++, dp.getDistributionPointNumber());
		stmt.setString(index++, dp.getDescription());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(index++, dp.getLegacyDistributionPointNumber());
		stmt.setLong(index, dp.getID());

		stmt.executeUpdate();

		// The statement is closed here, and the calling overload closes it again in its finally
		// block.
		stmt.close();
	}

	public void createLink(DistributionPoint dp) throws ServerArchipelException {
		createLink(Transaction.getConnection(), dp, getSysUserID());
	}

	public void createLink(Connection con, DistributionPoint dp, long sysUserID) throws ServerArchipelException {
		PreparedStatement stmt = null;

		try {
			stmt = con.prepareStatement("insert into distributionpoint_link ( "
				+ "\t\tdistributionpoint_link_id,  "
				+ "\t\tdistributionpoint_id,  "
				+ "\t\tdepartment_link_id,  "
				+ "\t\tdistributionpointnumber,  "
				+ "\t\tdescription,  "
				+ "\t\tlegacydistributionpointnumber,  "
				+ "\t\tsystemuser_id,  "
				+ "\t\ttimestamp) "
				+ "\tvalues ( ? , ? , ? , ? , ? , ? , ? , ? )");

			createLink(stmt, dp, sysUserID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Parameters are bound in the column order of the insert built in createLink(Connection, ...);
	 * both must change together.
	 */
	public void createLink(PreparedStatement stmt, DistributionPoint dp, long sysUserID) throws SQLException {

		int index = 1;

		// The link row reuses the distribution point id as its own id, so both tables share the
		// key for one distribution point.
		stmt.setLong(index++, dp.getID());
		stmt.setLong(index++, dp.getID());
		stmt.setLong(index++, dp.getDepartment().getID());
		stmt.setLong(index++, dp.getDistributionPointNumber());
		stmt.setString(index++, dp.getDescription());
		stmt.setString(index++, dp.getLegacyDistributionPointNumber());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		stmt.executeUpdate();

		stmt.close();
	}

	/**
	 * Only rows where both department and distribution point are active qualify; the lowest
	 * department number, then distribution point number, is returned, with only ids and numbers
	 * filled in.
	 */
	public DistributionPoint getFirstActiveDistrbutionPoints(long customerID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select dip.distributionpoint_id, dip.distributionpointnumber, dep.department_id, dep.departmentnumber, "
				+ "dip.costcenter_id, dip.deliverypoint_id  "
				+ "from department dep, distributionpoint dip  "
				+ "where dep.department_id = dip.department_id and "
				+ "       dep.active = 'Y' and dip.active = 'Y' and "
				+ "       dep.customer_id = ?  "
				+ "order by dep.departmentnumber, dip.distributionpointnumber ";

			stmt = conn.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, customerID);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			DistributionPoint dip = new DistributionPoint(rs.getLong(1));
			dip.setDistributionPointNumber(rs.getLong(2));
			dip.setDepartment(new Department(rs.getLong(3)));
			dip.getDepartment().setNumber(rs.getLong(4));
			dip.setCostCenter(new CostCenter(rs.getLong(5)));
			dip.setDeliveryPoint(new DeliveryPoint(rs.getLong(6)));

			return dip;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	/**
	 * A range filter is applied only when both its min and max id are greater than -1; the codes
	 * are the bounds used in the between clauses.
	 */
	public ArrayList getAllActiveDistrbutionPointsForSelection(long customerID, long minDepID, long maxDepID, long minDepCode,
		long maxDepCode, long minDipID, long maxDipID, long minDipCode, long maxDipCode) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlStatement = "select dip.distributionpoint_id, dip.distributionpointnumber, dep.department_id, dep.departmentnumber, "
				+ "dip.costcenter_id, dip.deliverypoint_id "
				+ "\tfrom department dep, distributionpoint dip "
				+ "\twhere dep.department_id = dip.department_id and "
				+ "\t\t\t\tdep.active = 'Y' and dip.active = 'Y' and "
				+ "\t\t\t\tdep.customer_id = ? "
				+ (minDepID > -1 && maxDepID > -1 ? "and dep.departmentnumber between ? and ? " : "")
				+ (minDipID > -1 && maxDipID > -1 ? "and dip.distributionpointnumber between ? and ? " : "")
				+ "\torder by dep.departmentnumber, dip.distributionpointnumber";

			stmt = conn.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, customerID);

			// These checks must match the ones that added the between clauses, or the placeholder
			// count and bound values differ.
			if (minDepID > -1 && maxDepID > -1) {
				stmt.setLong(i++, minDepCode);
				stmt.setLong(i++, maxDepCode);
			}

			if (minDipID > -1 && maxDipID > -1) {
				stmt.setLong(i++, minDipCode);
				stmt.setLong(i++, maxDipCode);
			}

			rs = stmt.executeQuery();
			// The fetch size only sizes the list initially; the list grows as rows are read.
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				DistributionPoint dip = new DistributionPoint(rs.getLong(1));
				dip.setDistributionPointNumber(rs.getLong(2));
				dip.setDepartment(new Department(rs.getLong(3)));
				dip.getDepartment().setNumber(rs.getLong(4));
				dip.setCostCenter(new CostCenter(rs.getLong(5)));
				dip.setDeliveryPoint(new DeliveryPoint(rs.getLong(6)));

				al.add(dip);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Stays null when the query fails and the exception handler returns instead of throwing.
		return al;
	}

}
