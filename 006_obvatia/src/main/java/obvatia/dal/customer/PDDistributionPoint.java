package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.ProductionCustomer;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDProductionCustomer;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.awt.Color;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDDistributionPoint extends PDPOChild<DistributionPoint> {

	private PDLabelLayout pdLabelLayout;
	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;

	private PDDialogFlexFieldHelper<DistributionPoint> dialogFlexFieldPDHelper;

	private PDProductionCustomer pdProductionCustomer;

	private PDProductListPerCustomer pdProductListPerCustomer;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private PDWEBUserCustomer pdWEBUserCustomer;

	private static final String CREATELINK = "insert into distributionpoint_link ( \t\tdistributionpoint_link_id,  \t\tdistributionpoint_id,  \t\tdepartment_link_id,  \t\tdistributionpointnumber,  \t\tdescription,  \t\tlegacydistributionpointnumber,  \t\tsystemuser_id,  \t\ttimestamp) \tvalues ( ? , ? , ? , ? , ? , ? , ? , ? )";
	private static final String STORELINK = "update distributionpoint_link \t\t\tset distributionpointnumber = ?, description = ?,            SYSTEMUSER_ID = ?, TIMESTAMP = ?, LEGACYDISTRIBUTIONPOINTNUMBER = ? \t\t\twhere distributionpoint_id = ? ";

	public PDDistributionPoint() {
		// The insert takes 22 parameters. Parameter 1 is the new id and setStoreCreate binds 2 to
		// 22. The update binds the same values from 1 to 21 and the id as 22, so both lists must
		// keep the order of setStoreCreate.
		super("insert into DISTRIBUTIONPOINT ( distributionpoint_id, distributionpointnumber, "
				+ " description, remarkonpackingnote, remarkondeliverynote, packremarkenddate \t, deliverremarkenddate, active, department_id, deliverypoint_id, costcenter_id, legacydistributionpointnumber \t, systemuser_id, timestamp, proofofvisitbarcode, driverinstruction, labelcolor, internalRemarkForTranspLabel, "
				+ "transpLabInternalRemarkEndDate, externalRemarkForTranspLabel, transpLabExternalRemarkEndDate,  NoOfTransportLabels    )  "
				+ "values (" + getParams(22) + ")",
				"update DISTRIBUTIONPOINT set   distributionpointnumber = ?, description = ?, remarkonpackingnote = ?, remarkondeliverynote = ?,  \tpackremarkenddate = ?, deliverremarkenddate = ?, active = ?, department_id = ?, deliverypoint_id = ?, costcenter_id = ?,  \tlegacydistributionpointnumber = ?, systemuser_id = ?, timestamp = ?,  proofofvisitbarcode = ? ,  driverinstruction = ?, labelcolor = ?,   internalRemarkForTranspLabel = ?, transpLabInternalRemarkEndDate = ? , externalRemarkForTranspLabel = ? ,  transpLabExternalRemarkEndDate = ?, noOfTransportLabels =?  where distributionpoint_id = ? ",
				" delete from DISTRIBUTIONPOINT where distributionpoint_id = ? ");

		// The column order must match readDataIntoObject, which reads the columns by position
		// starting at the given index.
		TABLE_FIELDS = " distributionpoint_id, distributionpointnumber, description, remarkonpackingnote, remarkondeliverynote, packremarkenddate  \t \t, deliverremarkenddate, active, department_id, deliverypoint_id, costcenter_id, legacydistributionpointnumber  \t\t , systemuser_id, timestamp, proofofvisitbarcode , driverinstruction, labelcolor,  "
				+ "  internalRemarkForTranspLabel, transpLabInternalRemarkEndDate, externalRemarkForTranspLabel,   "
				+ "  transpLabExternalRemarkEndDate, noOfTransportLabels ";

		LOAD = "select  " + TABLE_FIELDS + " from DISTRIBUTIONPOINT where distributionpoint_id = ? ";

		// Takes a row lock on the record and returns the last writer and timestamp, for the
		// concurrency check done before an update.
		LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from DISTRIBUTIONPOINT where distributionpoint_id = ? for update";
	}

	@Override
	public ArrayList<DistributionPoint> getCollection(SelectionCriteria obj) throws ServerArchipelException {
		throw new UnsupportedOperationException("Method getCollection() not yet implemented.");
	}

	@Override
	public void store(PreparedStatement stmt, long departmentID, DistributionPoint obj, long sysUserID)
			throws SQLException {
		DistributionPoint dp = obj;
		setStoreCreate(stmt, departmentID, dp, sysUserID, 1);
		// setStoreCreate fills positions 1 to 21, so the id goes in the where clause at 22.
		stmt.setLong(22, dp.getID());
		int rows = stmt.executeUpdate();

		// no row updated: report it with vendor code 1403 (no data found)
		if (rows == 0) {
			throw new SQLException("", "", 1403);
		}

		// store link
		PreparedStatement stmtLink = null;
		try {
			// The link statement is prepared on the connection of the main statement so that it
			// runs in the same transaction. It is closed even when storeLink throws.
			stmtLink = stmt.getConnection()
					.prepareStatement("update distributionpoint_link \t\t\tset distributionpointnumber = ?, description = ?,            SYSTEMUSER_ID = ?, TIMESTAMP = ?, LEGACYDISTRIBUTIONPOINTNUMBER = ? \t\t\twhere distributionpoint_id = ? ");
			storeLink(stmtLink, dp, sysUserID);
		} finally {
			if (stmtLink != null) {
				stmtLink.close();
			}
		}

	}

	@Override
	public int readDataIntoObject(ResultSet rs, DistributionPoint po, int idx) throws SQLException {
		DistributionPoint dp = po;
		dp.setID(rs.getLong(idx++));
		dp.setDistributionPointNumber(rs.getLong(idx++));
		dp.setDescription(rs.getString(idx++));
		dp.setRemarkOnPackingNote(rs.getString(idx++));
		dp.setRemarkOnDeliveryNote(rs.getString(idx++));
		dp.setPackRemarkEndDate(rs.getDate(idx++));
		dp.setDeliverRemarkEndDate(rs.getDate(idx++));

		// Only "Y" counts as active. "N", null or any other value loads as inactive.
		boolean isActive = ("Y").equals(rs.getString(idx++));
		dp.setActive(isActive);
		// Department, delivery point and cost center are created holding only their id. Callers
		// that need more detail load it separately, as load does with genericLoadInfo.
		dp.setDepartment(new Department(rs.getLong(idx++)));
		dp.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
		dp.setCostCenter(new CostCenter(rs.getLong(idx++)));
		dp.setLegacyDistributionPointNumber(rs.getString(idx++));
		dp.setSystemUserID(rs.getLong(idx++));
		dp.setTimestamp(rs.getTimestamp(idx++));

		dp.setProofOfVisitBarcode(rs.getString(idx++));

		dp.setDriverInstruction(rs.getString(idx++));

		dp.setLabelColor(rs.getString(idx++));
		
		dp.setInternalRemarkForTranspLabel(rs.getString(idx++));

		dp.setTransLabInternalRemarkEndDate(rs.getDate(idx++));

		dp.setExternalRemarkForTranspLabel(rs.getString(idx++));

		dp.setTransLabExternalRemarkEndDate(rs.getDate(idx++));
		
		// getInt turns a null column into 0.
		dp.setNoOfTransportLabels(rs.getInt(idx++));
		try {
			fillProductionCustomerDetails(dp);
		} catch (ServerArchipelException ex) {
			// the overridden signature only allows SQLException, so the exception is only logged
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}

		// Returns the index just past the last column read, so a caller can go on reading joined
		// columns from the same row.
		return idx;
	}

	@Override
	public void load(DistributionPoint obj) throws ServerArchipelException {
		DistributionPoint dp = obj;
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(1, dp.getID());
			rs = stmt.executeQuery();
			if (rs.next())
			{
				readDataIntoObject(rs, dp, 1);
			} else {
				// A missing row is reported as vendor code 1403 (no data found), the same as in
				// store.
				throw new SQLException("", "", 1403);
			}
			
			genericLoadInfo(dp.getCostCenter());
			genericLoadInfo(dp.getDeliveryPoint());
			// This repeats the production customer lookup already done in readDataIntoObject.
			// Unlike that call, a failure here reaches the handler instead of being only logged.
			fillProductionCustomerDetails(dp);
			dialogFlexFieldPDHelper.loadFlexFields(dp, "Distributionpoint");	
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Only runs when the LINEN module is present. The three fields are copied only when a
	 * production customer exists and has a positive internal number. Otherwise the object keeps
	 * its previous values.
	 */
	private void fillProductionCustomerDetails(DistributionPoint dp) throws ServerArchipelException {
		if(!systemSettingsAndModulesMgr.hasModule(ABSModules.LINEN)) {
			return;
		}		
		ProductionCustomer productionCustomer = pdProductionCustomer.getProductionCustomerDetailsForDistributionPoint(dp.getID());

		if(productionCustomer != null && productionCustomer.getInternalCustomerNumber() > 0) {
			dp.setInternalCustomerNo(productionCustomer.getInternalCustomerNumber());
			dp.setDirectLoad(productionCustomer.isDirectLoad());
			dp.setPrintUBSticker(productionCustomer.isPrintUBSticker());			
		}
	}

	/**
	 * Binds the 21 shared values starting at idx: 2 for insert, 1 for update. The department comes
	 * from the departmentID argument, not from dp.getDepartment(). The delivery point and cost
	 * center must not be null.
	 */
	private void setStoreCreate(PreparedStatement stmt, long departmentID, DistributionPoint dp, long sysUserID,
			int idx) throws SQLException {
		stmt.setLong(idx++, dp.getDistributionPointNumber());

		stmt.setString(idx++, dp.getDescription());
		stmt.setString(idx++, dp.getRemarkOnPackingNote());
		stmt.setString(idx++, dp.getRemarkOnDeliveryNote());
		stmt.setDate(idx++, dp.getPackRemarkEndDate());
		stmt.setDate(idx++, dp.getDeliverRemarkEndDate());
		stmt.setString(idx++, (dp.isActive() ? "Y" : "N"));
		stmt.setLong(idx++, departmentID);
		stmt.setLong(idx++, dp.getDeliveryPoint().getID());
		stmt.setLong(idx++, dp.getCostCenter().getID());
		stmt.setString(idx++, dp.getLegacyDistributionPointNumber());
		stmt.setLong(idx++, sysUserID);
		// The timestamp is always the server's current time, not the one held on the object.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

		stmt.setString(idx++, dp.getProofOfVisitBarcode());

		stmt.setString(idx++, dp.getDriverInstruction());

		// Defaults are written back into dp as well as bound, so after saving, the object matches
		// the stored row.
		if (dp.getLabelColor() == null) {
			dp.setLabelColor(ABSStringUtils.getHexaCodeColor(Color.BLACK));
		}
		stmt.setString(idx++, dp.getLabelColor());

		stmt.setString(idx++, dp.getInternalRemarkForTranspLabel());
		
		// A missing end date is taken as the last possible date.
		if (dp.getTransLabInternalRemarkEndDate() == null) {
			dp.setTransLabInternalRemarkEndDate(ABSDateUtils.getABSMaxDate());
		}

		stmt.setDate(idx++, dp.getTransLabInternalRemarkEndDate());
		
		stmt.setString(idx++, dp.getExternalRemarkForTranspLabel());
		// a missing end date is taken as the last possible date
		if (dp.getTransLabExternalRemarkEndDate() == null) {
			dp.setTransLabExternalRemarkEndDate(ABSDateUtils.getABSMaxDate());
		}

		stmt.setDate(idx++, dp.getTransLabExternalRemarkEndDate());
		stmt.setInt(idx++, dp.getNoOfTransportLabels());
	}

	@Override
	public long create(PreparedStatement stmt, long departmentID, DistributionPoint obj, long sysUserID)
			throws SQLException {
		DistributionPoint dp = obj;

		long id = 0;
		try {
			// The id is taken from the table's sequence source before the insert, and set on obj
			// so that createLink can use it.
			id = getTableNextID(Transaction.getConnection(), "DISTRIBUTIONPOINT");
		} catch (Exception ex) {
			// Wraps the failure in an SQLException, because the overridden signature only allows
			// that type.
			throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
		}
		stmt.setLong(1, id);
		obj.setID(id);

		setStoreCreate(stmt, departmentID, dp, sysUserID, 2);
		stmt.execute();
		// store link
		PreparedStatement stmtLink = null;
		try {
			stmtLink = stmt.getConnection().prepareStatement(
							"insert into distributionpoint_link ( \t\tdistributionpoint_link_id,  \t\tdistributionpoint_id,  \t\tdepartment_link_id,  \t\tdistributionpointnumber,  \t\tdescription,  \t\tlegacydistributionpointnumber,  \t\tsystemuser_id,  \t\ttimestamp) \tvalues ( ? , ? , ? , ? , ? , ? , ? , ? )");
			createLink(stmtLink, dp, sysUserID);
		} finally {
			if (stmtLink != null) {
				stmtLink.close();
			}
		}
		return dp.getID();
	}

	/**
	 * Returns the highest number in the department plus one. An empty department gives 1, because
	 * a null max reads as 0. Two callers running at the same time can get the same number.
	 */
	public long getNextAvailableDistributionPointNumber(long departmentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		long id = 0;
		sqlStatement = "select max(t.distributionpointnumber) from distributionpoint t "
				+ "where t.department_id = ?";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, departmentID);
			rs = stmt.executeQuery();
			// The result of this aggregate query always has one row.
			if (rs.next())
				id = rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// If the query fails and the handler does not throw, this still returns 1.
		return ++id;
	}

	public ArrayList<DistributionPoint> loadAll(long departmentID, boolean onlyActive) throws ServerArchipelException {
		return loadAll(departmentID, onlyActive, true);
	}

	public ArrayList<DistributionPoint> loadAll(long departmentID, boolean onlyActive, boolean bLoadMore)
			throws ServerArchipelException {
		return loadAll(departmentID, onlyActive, bLoadMore, false);
	}
	/**
	 * When fromSalesOrder is false, the query inner-joins standarddelivery. Points with no
	 * standard delivery are then left out, and a point with several standard deliveries appears
	 * once per delivery. Columns 20 and 21 exist only in that case.
	 */
	public ArrayList<DistributionPoint> loadAll(long departmentID, boolean onlyActive, boolean bLoadMore, boolean fromSalesOrder)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DistributionPoint> resultArrayList = null;
		String sqlStatement = null;
		try {
			sqlStatement = "SELECT DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION, DP.REMARKONPACKINGNOTE, DP.PACKREMARKENDDATE, "
					+ "DP.REMARKONDELIVERYNOTE, DP.DELIVERREMARKENDDATE, DP.ACTIVE,  DP.DELIVERYPOINT_ID, DP.COSTCENTER_ID, DP.LEGACYDISTRIBUTIONPOINTNUMBER, DP.SYSTEMUSER_ID, DP.TIMESTAMP, DP.DRIVERINSTRUCTION, D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION, DP.LABELCOLOR, DP.NOOFTRANSPORTLABELS ";
			// The optional pieces are added in the order select, from, where so that the column
			// positions stay as read below.
			if(!fromSalesOrder)
			{
				sqlStatement += ", sd.standarddelivery_id, sd.combinedtransportationnr ";
			}

			sqlStatement += "FROM DISTRIBUTIONPOINT DP JOIN DEPARTMENT D ON DP.DEPARTMENT_ID = D.DEPARTMENT_ID ";
			if(!fromSalesOrder)
			{
				sqlStatement += ",standarddelivery sd ";
			}
			sqlStatement += " WHERE DP.DEPARTMENT_ID = ? ";
			if(!fromSalesOrder)
			{
				sqlStatement += " AND dp.distributionpoint_id = sd.distributionpoint_id ";
			}

			if (onlyActive){
				// This clause must come last, because each added part ends with a space before the
				// next one.
				sqlStatement = sqlStatement.concat("AND DP.ACTIVE = 'Y' ");
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, departmentID);
			rs = stmt.executeQuery();
			// The fetch size is used only as the starting capacity. It may be 0.
			resultArrayList = new ArrayList<DistributionPoint>(rs.getFetchSize());
			while (rs.next()) {
				DistributionPoint dp = new DistributionPoint(rs.getLong(1));
				dp.setDistributionPointNumber(rs.getLong(2));
				dp.setDescription(rs.getString(3));
				dp.setRemarkOnPackingNote(rs.getString(4));
				dp.setPackRemarkEndDate(rs.getDate(5));
				dp.setRemarkOnDeliveryNote(rs.getString(6));
				dp.setDeliverRemarkEndDate(rs.getDate(7));
				dp.setActive("Y".equals(rs.getString(8)));
				dp.setDeliveryPoint(new DeliveryPoint(rs.getLong(9)));
				dp.setCostCenter(new CostCenter(rs.getLong(10)));
				dp.setLegacyDistributionPointNumber(rs.getString(11));
				dp.setSystemUserID(rs.getLong(12));
				dp.setTimestamp(rs.getTimestamp(13));
				dp.setDriverInstruction(rs.getString(14));
				dp.setDepartment(new Department(rs.getLong(15)));
				dp.getDepartment().setNumber(rs.getLong(16));
				dp.getDepartment().setDescription(rs.getString(17));
				dp.setLabelColor(rs.getString(18));

				dp.setNoOfTransportLabels(rs.getInt(19));
				
				if(!fromSalesOrder)
				{
					dp.setStandardDeliveryID(rs.getLong(20));
					// wasNull keeps the combined transportation number unset when the column is
					// null, instead of storing 0.
					int nr = rs.getInt(21);
					if(!rs.wasNull())
					{
						dp.setCombinedTransportationNr(nr);						
					}
				}
				

				// Costs two extra lookups per row. Pass false when only the basic fields are
				// needed.
				if (bLoadMore) {
					genericLoadInfo(dp.getCostCenter());
					genericLoadInfo(dp.getDeliveryPoint());
				}
				
				fillProductionCustomerDetails(dp);
				resultArrayList.add(dp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Returns null if the query failed and the handler did not throw. Otherwise returns a
		// list, which may be empty.
		return resultArrayList;
	}

	@Override
	public ArrayList<DistributionPoint> loadAll(long departmentID) throws ServerArchipelException {
		return loadAll(departmentID, false);
	}
	
}
