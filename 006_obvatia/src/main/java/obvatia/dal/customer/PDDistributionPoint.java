/*
 * Maps DISTRIBUTIONPOINT rows to DistributionPoint objects and back, and answers the many lookups
 * other layers need about distribution points, their departments, customers and related link
 * tables. The constructor hands the insert, update and delete SQL to the PDPOChild parent, which
 * calls create and store with a prepared statement; both bind the same 21 columns through
 * setStoreCreate and then write the matching distributionpoint_link row on the same connection,
 * using the point's own id as the link id. When the LINEN module is active, production customer
 * details are read in fillProductionCustomerDetails and kept in sync in actionsBeforeStore,
 * actionsAfterCreate and actionsBeforeRemovePO. Almost every query method takes its connection
 * from Transaction.getConnection(), builds SQL whose bind positions depend on its flags, reads
 * columns by position, sends exceptions to ExceptionHandlerServer.handle and closes the result set
 * and statement in finally.
 */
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
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExhaustedResultSetException;
import java.sql.Date;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.exceptions.WarningException;
import java.text.MessageFormat;
import obvatia.bl.customer.ProductListPerCustomer;
import java.util.List;
import obvatia.bl.customer.DepartmentStockForWeb;
import obvatia.dto.id.ItemDispenseDistributionPointDTO;
import obvatia.dto.id.ItemDispenseWebUserDTO;
import obvatia.dto.la.LAConsumptionPointDTO;
import obvatia.bl.customer.DistribPointBgProtection;
import obvatia.bl.garment.MobileDevice;
import obvatia.dto.DTOTwoIntegers;
import obvatia.dto.ra.ConsumpPointProdDTO;
import obvatia.dto.ra.ConsumpPointProdDelDTO;
import obvatia.bl.scan.DistributionPointInfoDTO;
import obvatia.dto.multiread.VariableServiceShortcutDetails;
import java.util.HashMap;
import java.util.Map;

@Repository
public class PDDistributionPoint extends PDPOChild<DistributionPoint> {

	/**
	 * Used only by loadRelatedInfo, which falls back to default label layout 1 when the customer
	 * has no code label layout.
	 */
	private PDLabelLayout pdLabelLayout;
	/**
	 * Used only in getAllConsumptionPointProductsForRA, and only when the contract quantity
	 * management module is present, to raise the maximum circulating inventory by future rental
	 * quantity adjustments.
	 */
	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;

	/**
	 * Loads the flex fields in load and stores them in actionsAfterCreate and actionsAfterStore,
	 * always under the key "Distributionpoint".
	 */
	private PDDialogFlexFieldHelper<DistributionPoint> dialogFlexFieldPDHelper;

	/**
	 * Reads, creates, updates and removes the production customer row tied to a distribution
	 * point; every caller first checks that the LINEN module is active.
	 */
	private PDProductionCustomer pdProductionCustomer;

	/**
	 * Supplies the inner product-list-per-customer subquery for
	 * getAllConsumptionPointProductsForRA; the placeholders of that subquery are bound in that
	 * method, so its count must match what the subquery contains.
	 */
	private PDProductListPerCustomer pdProductListPerCustomer;

	/**
	 * Answers module checks (LINEN, CONTRACTQUANTITYMANAGEMENT) that switch production customer
	 * handling and the maximum inventory calculation on or off.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Tells whether a web user has an explicit department list for a customer; without one, the
	 * queries that use it do not restrict the user to departments.
	 */
	private PDWEBUserCustomer pdWEBUserCustomer;

	/**
	 * Eight placeholders in the order bound by createLink(PreparedStatement, ...): link id, point
	 * id, department link id, number, description, legacy number, user id and timestamp.
	 */
	private static final String CREATELINK = "insert into distributionpoint_link ( \t\tdistributionpoint_link_id,  \t\tdistributionpoint_id,  \t\tdepartment_link_id,  \t\tdistributionpointnumber,  \t\tdescription,  \t\tlegacydistributionpointnumber,  \t\tsystemuser_id,  \t\ttimestamp) \tvalues ( ? , ? , ? , ? , ? , ? , ? , ? )";
	/**
	 * Six placeholders in the order bound by storeLink(PreparedStatement, ...); the where clause
	 * uses distributionpoint_id, so every link row pointing at the point is updated.
	 */
	private static final String STORELINK = "update distributionpoint_link \t\t\tset distributionpointnumber = ?, description = ?,            SYSTEMUSER_ID = ?, TIMESTAMP = ?, LEGACYDISTRIBUTIONPOINTNUMBER = ? \t\t\twhere distributionpoint_id = ? ";

	/**
	 * The insert lists 22 columns with 22 placeholders: the new id goes to position 1 and
	 * setStoreCreate fills 2 to 22. The update has 21 settable columns followed by the id at
	 * position 22, so setStoreCreate starts at 1 there. Both column lists must keep the exact
	 * order setStoreCreate binds in, or values land in the wrong columns.
	 */
	public PDDistributionPoint() {
		super("insert into DISTRIBUTIONPOINT ( distributionpoint_id, distributionpointnumber, "
				+ " description, remarkonpackingnote, remarkondeliverynote, packremarkenddate \t, deliverremarkenddate, active, department_id, deliverypoint_id, costcenter_id, legacydistributionpointnumber \t, systemuser_id, timestamp, proofofvisitbarcode, driverinstruction, labelcolor, internalRemarkForTranspLabel, "
				+ "transpLabInternalRemarkEndDate, externalRemarkForTranspLabel, transpLabExternalRemarkEndDate,  NoOfTransportLabels    )  "
				+ "values (" + getParams(22) + ")",
				"update DISTRIBUTIONPOINT set   distributionpointnumber = ?, description = ?, remarkonpackingnote = ?, remarkondeliverynote = ?,  \tpackremarkenddate = ?, deliverremarkenddate = ?, active = ?, department_id = ?, deliverypoint_id = ?, costcenter_id = ?,  \tlegacydistributionpointnumber = ?, systemuser_id = ?, timestamp = ?,  proofofvisitbarcode = ? ,  driverinstruction = ?, labelcolor = ?,   internalRemarkForTranspLabel = ?, transpLabInternalRemarkEndDate = ? , externalRemarkForTranspLabel = ? ,  transpLabExternalRemarkEndDate = ?, noOfTransportLabels =?  where distributionpoint_id = ? ",
				" delete from DISTRIBUTIONPOINT where distributionpoint_id = ? ");

		// The 22 columns here are read back by readDataIntoObject in exactly this order; adding or
		// moving a column requires the same change there.
		TABLE_FIELDS = " distributionpoint_id, distributionpointnumber, description, remarkonpackingnote, remarkondeliverynote, packremarkenddate  \t \t, deliverremarkenddate, active, department_id, deliverypoint_id, costcenter_id, legacydistributionpointnumber  \t\t , systemuser_id, timestamp, proofofvisitbarcode , driverinstruction, labelcolor,  "
				+ "  internalRemarkForTranspLabel, transpLabInternalRemarkEndDate, externalRemarkForTranspLabel,   "
				+ "  transpLabExternalRemarkEndDate, noOfTransportLabels ";

		LOAD = "select  " + TABLE_FIELDS + " from DISTRIBUTIONPOINT where distributionpoint_id = ? ";

		// Locks the row with "for update" and returns its user id and timestamp; it is kept in the
		// inherited field for the parent class.
		LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from DISTRIBUTIONPOINT where distributionpoint_id = ? for update";
	}

	/**
	 * Not supported for any criteria; callers needing filtered lists use the specific query
	 * methods or getCollectionForSearchField.
	 */
	@Override
	public ArrayList<DistributionPoint> getCollection(SelectionCriteria obj) throws ServerArchipelException {
		throw new UnsupportedOperationException("Method getCollection() not yet implemented.");
	}

	/**
	 * Called with the update statement built in the constructor; the parent supplies the
	 * department id, which is bound in place of the point's own department object.
	 */
	@Override
	public void store(PreparedStatement stmt, long departmentID, DistributionPoint obj, long sysUserID)
			throws SQLException {
		DistributionPoint dp = obj;
		// Starting at 1 fills update positions 1 to 21, leaving 22 for the where-clause id bound
		// next.
		setStoreCreate(stmt, departmentID, dp, sysUserID, 1);
		stmt.setLong(22, dp.getID());
		// Zero updated rows means the id no longer exists; the exception carries vendor code 1403
		// with empty message and state so callers can tell it apart from other SQL errors.
		int rows = stmt.executeUpdate();

		// no row updated: report it with vendor code 1403 (no data found)
		if (rows == 0) {
			throw new SQLException("", "", 1403);
		}

		// store link
		PreparedStatement stmtLink = null;
		try {
			// The link statement comes from the same connection as the main update, so both writes
			// belong to one transaction. storeLink closes the statement itself; the second close
			// in finally has no effect on a closed JDBC statement.
			stmtLink = stmt.getConnection()
					.prepareStatement("update distributionpoint_link \t\t\tset distributionpointnumber = ?, description = ?,            SYSTEMUSER_ID = ?, TIMESTAMP = ?, LEGACYDISTRIBUTIONPOINTNUMBER = ? \t\t\twhere distributionpoint_id = ? ");
			storeLink(stmtLink, dp, sysUserID);
		} finally {
			if (stmtLink != null) {
				stmtLink.close();
			}
		}

	}

	/**
	 * Reads the 22 TABLE_FIELDS columns starting at idx and returns the index after the last one,
	 * so a caller reading a wider row can continue from there; starting at 1 it returns 23.
	 * Department, delivery point and cost center get only their ids here.
	 */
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

		// Only the exact string "Y" counts as active; "N", any other value and NULL give false.
		boolean isActive = ("Y").equals(rs.getString(idx++));
		dp.setActive(isActive);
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
		
		// A NULL label count is read as 0 by getInt.
		dp.setNoOfTransportLabels(rs.getInt(idx++));
		// With LINEN active this issues one more query per row to fill the internal customer
		// number, direct load and UB sticker flags.
		try {
			fillProductionCustomerDetails(dp);
		} catch (ServerArchipelException ex) {
			// the overridden signature only allows SQLException, so the exception is only logged
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}

		return idx;
	}

	/**
	 * Fills a point whose id is already set: reads the row, then loads cost center and delivery
	 * point in full, production customer details and flex fields. A missing row becomes a 1403
	 * SQLException that, like every other failure here, is passed to the handler.
	 */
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
			// The id is the primary key, so only the first row is read.
			if (rs.next())
			{
				readDataIntoObject(rs, dp, 1);
			} else {
				throw new SQLException("", "", 1403);
			}
			
			// readDataIntoObject created these with only an id; genericLoadInfo fills the rest of
			// their fields.
			genericLoadInfo(dp.getCostCenter());
			genericLoadInfo(dp.getDeliveryPoint());
			fillProductionCustomerDetails(dp);
			dialogFlexFieldPDHelper.loadFlexFields(dp, "Distributionpoint");	
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Does nothing without the LINEN module. The three fields are copied only when a production
	 * customer exists with an internal customer number above 0; otherwise whatever values the
	 * object already holds stay unchanged.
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
	 * Binds 21 values from idx onward in the column order of the constructor's insert and update;
	 * create passes 2 (id at 1) and store passes 1 (id at 22). It also writes defaults back into
	 * the object: label color black and both transport label end dates the maximum date when they
	 * are null, so the caller sees the stored values afterwards.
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
		// The department id comes from the parameter the parent passes, not from
		// dp.getDepartment().
		stmt.setLong(idx++, departmentID);
		// Delivery point and cost center must be set, since their ids are read unconditionally.
		stmt.setLong(idx++, dp.getDeliveryPoint().getID());
		stmt.setLong(idx++, dp.getCostCenter().getID());
		stmt.setString(idx++, dp.getLegacyDistributionPointNumber());
		stmt.setLong(idx++, sysUserID);
		// The stored timestamp is always the current time, not the timestamp held in the object.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

		stmt.setString(idx++, dp.getProofOfVisitBarcode());

		stmt.setString(idx++, dp.getDriverInstruction());

		if (dp.getLabelColor() == null) {
			// A point saved without a label color is stored with the hex code of black.
			dp.setLabelColor(ABSStringUtils.getHexaCodeColor(Color.BLACK));
		}
		stmt.setString(idx++, dp.getLabelColor());

		stmt.setString(idx++, dp.getInternalRemarkForTranspLabel());
		
		// A missing internal remark end date is stored as the maximum date, the same rule as for
		// the external remark.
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

	/**
	 * Reserves the next id, binds it at position 1 and fills 2 to 22 through setStoreCreate,
	 * inserts, then inserts the link row on the same connection. Returns the new id.
	 */
	@Override
	public long create(PreparedStatement stmt, long departmentID, DistributionPoint obj, long sysUserID)
			throws SQLException {
		DistributionPoint dp = obj;

		long id = 0;
		try {
			// The id is fetched on the transaction connection; any failure is wrapped into an
			// SQLException with the localized message and the original cause, since this signature
			// may throw only SQLException.
			id = getTableNextID(Transaction.getConnection(), "DISTRIBUTIONPOINT");
		} catch (Exception ex) {
			throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
		}
		stmt.setLong(1, id);
		// The id is set on the object before createLink runs, because the link row uses it both as
		// its own id and as the point id.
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
	 * Returns the highest distribution point number in the department plus one; for numbers 1, 2
	 * and 7 it returns 8. For a department without points max returns NULL, getLong reads 0, and
	 * the result is 1.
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
			if (rs.next())
				id = rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ++id;
	}

	/**
	 * Loads with related cost center and delivery point details and the standard delivery join.
	 */
	public ArrayList<DistributionPoint> loadAll(long departmentID, boolean onlyActive) throws ServerArchipelException {
		return loadAll(departmentID, onlyActive, true);
	}

	/**
	 * Delegates with fromSalesOrder false, so the standard delivery columns are included and
	 * points without a standard delivery are left out.
	 */
	public ArrayList<DistributionPoint> loadAll(long departmentID, boolean onlyActive, boolean bLoadMore)
			throws ServerArchipelException {
		return loadAll(departmentID, onlyActive, bLoadMore, false);
	}
	/**
	 * Lists points of one department. Unless fromSalesOrder is set, the query also joins
	 * standarddelivery, so only points with a standard delivery row appear, once per such row,
	 * with columns 20 and 21 filled from it. With fromSalesOrder the row has only 19 columns.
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
			// The select columns, the extra table and the join condition below are added under the
			// same flag; changing one without the others breaks the statement or the column count.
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

			// The base text ends with a space, so the appended condition joins cleanly.
			if (onlyActive){
				sqlStatement = sqlStatement.concat("AND DP.ACTIVE = 'Y' ");
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, departmentID);
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint; the list grows as needed.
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
					int nr = rs.getInt(21);
					// A NULL combined transportation number leaves the object's default untouched
					// instead of storing 0.
					if(!rs.wasNull())
					{
						dp.setCombinedTransportationNr(nr);						
					}
				}
				

				// bLoadMore costs two extra queries per row to fill cost center and delivery point
				// in full.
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
		return resultArrayList;
	}

	/**
	 * Loads all points of the department, inactive ones included.
	 */
	@Override
	public ArrayList<DistributionPoint> loadAll(long departmentID) throws ServerArchipelException {
		return loadAll(departmentID, false);
	}

	/**
	 * Query to load distribution points for several departments
	 */
	public ArrayList<DistributionPoint> getDistributionPointsforMultipleDepartments(ArrayList departmentIDs, boolean onlyActive, boolean bLoadMore) throws ServerArchipelException
	{
		// The department ids are inlined as a placeholder list of the same length, each bound from
		// its toString parsed as a long; a value that does not parse raises NumberFormatException,
		// which goes to the handler. Like loadAll, only points with a standard delivery row are
		// returned.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DistributionPoint> resultArrayList = null;
		String sqlStatement = null;

		try
		{
			sqlStatement = "SELECT DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION, DP.REMARKONPACKINGNOTE, DP.PACKREMARKENDDATE, DP.REMARKONDELIVERYNOTE, DP.DELIVERREMARKENDDATE, DP.ACTIVE,  DP.DELIVERYPOINT_ID, DP.COSTCENTER_ID, DP.LEGACYDISTRIBUTIONPOINTNUMBER, DP.SYSTEMUSER_ID, DP.TIMESTAMP, DP.DRIVERINSTRUCTION, D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION, DP.LABELCOLOR, DP.NOOFTRANSPORTLABELS, sd.standarddelivery_id FROM DISTRIBUTIONPOINT DP JOIN DEPARTMENT D ON DP.DEPARTMENT_ID = D.DEPARTMENT_ID ,standarddelivery sd WHERE DP.DEPARTMENT_ID in (" + PersistenceDelegate.getParams(departmentIDs.size()) + ") AND dp.distributionpoint_id = sd.distributionpoint_id ";
			if(onlyActive) sqlStatement = sqlStatement.concat("AND DP.ACTIVE = 'Y' ");
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			for(Object departmentID : departmentIDs)
				stmt.setLong(index++, Long.parseLong(departmentID.toString()));
			rs = stmt.executeQuery();
			resultArrayList = new ArrayList<DistributionPoint>(rs.getFetchSize());

			while (rs.next())
			{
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
		// The message text is the localized distribution point label followed by the point number.
		DistributionPoint dp = (DistributionPoint) po;
		return getResourceBundle().getString("msgDistributionPoint") + " " + dp.getDistributionPointNumber();
	}

	/**
	 * Gets the parent id of the distribution point object
	 */
	@Override
	protected long getParentID(PersistentObject po)
	{
		// The department must be set; its id is what the parent treats as the owning record.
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


			if (!rs.next())
			{

				// The first result set and statement are closed before the variables are reused,
				// so the finally block only has to close the second pair.
				DbUtils.close(rs, stmt);

				sqlStatement = "SELECT DISTRIBUTIONPOINT_ID FROM DISTRIBUTIONPOINT WHERE DEPARTMENT_ID = ? ORDER BY DISTRIBUTIONPOINTNUMBER ";


				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, departmentID); // DEPARTMENT_ID
				rs = stmt.executeQuery();


				if (!rs.next())
				{
					throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
				}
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
		// Works on the link tables, so the ids returned are distribution point link ids and the
		// Department objects carry department link ids.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		long lastDip = -1;

		try
		{

			// COSTCENTER is listed without any join condition and none of its columns is selected,
			// so every row repeats once per cost center and DISTINCT collapses the repeats.
			String sqlStatement = "SELECT DISTINCT DIP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.DEPARTMENT_LINK_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION   FROM DISTRIBUTIONPOINT_LINK DIP, DEPARTMENT_LINK D, CUSTOMER_LINK C, COSTCENTER CC WHERE DIP.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID AND D.CUSTOMER_LINK_ID = C.CUSTOMER_LINK_ID     AND C.CUSTOMERNUMBER = ?  AND D.DEPARTMENTNUMBER = ? ORDER BY DIP.DISTRIBUTIONPOINTNUMBER ASC ";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, customerNumber); //  CUSTOMERNUMBER
			stmt.setLong(idx, departmentNumber); //  DEPARTMENTNUMBER

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next())
			{
				int index = 1;
				DistributionPoint dip = new DistributionPoint(rs.getLong(index++)); // DISTRIBUTIONPOINT_ID
				dip.setDistributionPointNumber(rs.getLong(index++)); // DISTRIBUTIONPOINTNUMBER
				dip.setDescription(rs.getString(index++)); // DESCRIPTION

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
	 * Lists the customer's points for a date, keeping only departments that have no delivery day
	 * on that date's weekday and for which the date is not a non-business day. Rows come sorted by
	 * delivery point code, department number and point number, and every Department shares one
	 * Customer object holding only the id.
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
				// The subquery declares its own DISTRIBUTIONPOINT and ties it only to the
				// department, so a department qualifies when any of its points has an unprocessed
				// variation of origin 2 without packing note on that date.
				sqlStatement = sqlStatement + " and exists (select * from DELIVERYVARIATIONS, DISTRIBUTIONPOINT where DELIVERYVARIATIONS.DISTRIBUTIONPOINT_ID = " +
						"DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " +
						"and nvl(DELIVERYVARIATIONS.PACKINGNOTE_ID, 0) = 0 and DELIVERYVARIATIONS.PROCESSED = 'N'" +
						" and DELIVERYVARIATIONS.DELIVERYDATE = ? and DELIVERYVARIATIONS.ORIGIN = 2)";
			}

			// -1 disables the range filter. With equal bounds one department is selected and the
			// point number range applies; with different bounds only the department range applies
			// and the point range is ignored.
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
			stmt.setLong(2, ABSDateUtils.getABSDayOfWeek(date)); // DAYNUMBER;
			stmt.setDate(3, date); // NONBUSINESSDAY;
			// Bind positions shift with the optional clauses: with skipSCNotReceived and
			// department 5 given as both bounds and points 1 to 3, positions 4 to 8 receive the
			// date, 5, 1 and 3.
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
		return getAllActiveDistrPointsInSCS(stockCountScheduleID, webUserID, sortOnDepDip, -1, -1);
	}

	/**
	 * Lists active points in active departments that belong to a stock count schedule. An optional
	 * web user restriction keeps only departments in the user's department list; -1 for either
	 * department number bound disables that bound alone. Sorting is by department and point
	 * number, or by count sequence and point number.
	 */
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
				sqlStatement = sqlStatement + " order by SCSDEP.COUNTSEQUENCE, DIP.DISTRIBUTIONPOINTNUMBER ";
			}

			stmt = con.prepareStatement(sqlStatement);

			// Placeholders are bound in the order their clauses were appended: schedule, web user,
			// lower bound, upper bound, each optional one only when present.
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
				// The internet options come from a left outer join; when the customer has no
				// options row each column is NULL and every option is set to true, otherwise only
				// "Y" gives true.
				CustomerInternetOptions co = new CustomerInternetOptions();
				co.setID(dip.getDepartment().getCustomer().getID());
				String s = rs.getString(12);
				// wasNull must follow the getString it refers to, which is why each option is read
				// and tested in turn.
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
	
	/**
	 * Defaults to all cost centers, sorting by number, no department range and no stock filter.
	 */
	public ArrayList<DistributionPoint> getAllActiveDistrPointsForCust(long customerID, long webUserID) throws ServerArchipelException
	{
	     return this.getAllActiveDistrPointsForCust(customerID,webUserID,false,false);
	}
	
	public ArrayList<DistributionPoint> getAllActiveDistrPointsForCust(long customerID, long webUserID, boolean onlyBudgetRelevant) throws ServerArchipelException
	{
	     return this.getAllActiveDistrPointsForCust(customerID,webUserID,onlyBudgetRelevant,false);
	}
	
	public ArrayList<DistributionPoint> getAllActiveDistrPointsForCust(long customerID, long webUserID, boolean onlyBudgetRelevant, boolean sortOnDescription) throws ServerArchipelException
	{
	    return this.getAllActiveDistrPointsForCust(customerID,webUserID,onlyBudgetRelevant,sortOnDescription,-1,-1,false);	
	}
	
	public ArrayList<DistributionPoint> getAllActiveDistrPointsForCust(long customerID, long webUserID, boolean onlyBudgetRelevant, boolean sortOnDescription, boolean stockRelevant) throws ServerArchipelException
	{
	    return this.getAllActiveDistrPointsForCust(customerID,webUserID,onlyBudgetRelevant,sortOnDescription,-1,-1,stockRelevant);	
	}
	
	/**
	 * Defaults to no cost center filter and active points in active departments only.
	 */
	public ArrayList getAllDistrPontsForCustomerAndDepartment(long customerID, long departmentId) throws ServerArchipelException
	{
		 return this.getAllDistrPontsForCustomerAndDepartment(customerID, departmentId,-1,true);
	}
	
	/**
	 * Obtain a list of all distribution points for a specific customer and department
	 * @param customerID Customer identifier
	 * @param departmentId Department identifier
	 * @param costCenterID Cost center identifier
	 * @param activeOnly If true, only return active items
	 * @return A list of all distribution points for the customer and department.
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllDistrPontsForCustomerAndDepartment(long customerID, long departmentId,long costCenterID, boolean activeOnly) throws ServerArchipelException
	{
	    // Each filter is added only when its id is 0 or more, and the placeholders are bound in
	    // the same order the clauses appear: department, customer, cost center. With activeOnly
	    // both the point and its department must be active.
	    ArrayList al = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			String sqlStatement = 
				"select DIP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, CC.COSTCENTER_ID, CC.CODE,DIP.DELIVERYPOINT_ID "
					+ " FROM DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, COSTCENTER CC "
					+ "WHERE DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
					+ "AND CC.COSTCENTER_ID = DIP.COSTCENTER_ID "
					+ (departmentId >= 0 ? "AND DIP.DEPARTMENT_ID = ? " : "")
					+ (activeOnly ? "AND DIP.ACTIVE = 'Y' " : "")
					+ (customerID >= 0 ? "AND DEP.CUSTOMER_ID = ?  " : "")
					+ (activeOnly ? "AND DEP.ACTIVE = 'Y' " : "")+(costCenterID>=0?" AND CC.COSTCENTER_ID = ?":"") 
					+ " order by DIP.DISTRIBUTIONPOINTNUMBER";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			if (departmentId >= 0)
				stmt.setLong(idx++, departmentId);
			if (customerID >= 0)
				stmt.setLong(idx++, customerID);
			if (costCenterID >= 0)
				stmt.setLong(idx++, costCenterID);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next())
			{
				DistributionPoint dip = new DistributionPoint(rs.getLong(1));
				dip.setDistributionPointNumber(rs.getLong(2));
				dip.setDescription(rs.getString(3));
				dip.setCostCenter(new CostCenter(rs.getLong(4)));
				dip.getCostCenter().setCode(rs.getString(5));
				dip.setDeliveryPoint(new DeliveryPoint(rs.getLong(6)));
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
	 * Obtain a list of all active distribution points for a specific customer and department
	 * that are visible to the web user
	 * @param customerID Customer identifier
	 * @param departmentId Department identifier
	 * @param webUserId Web user identifier
	 * @param costCenterId Cost center identifier
	 * @return A list of all distribution points for the customer and department.
	 * @throws ServerArchipelException
	 */
	public ArrayList<DistributionPoint> getAllDistrPontsForCustomerAndDepartmentForWeb(long customerID, long departmentId, long webUserId, 
			long costCenterId) throws ServerArchipelException
	{
	    // All four ids are required. The department must be in the user's department list for that
	    // customer, or the user must have no department list for that customer at all; the join on
	    // webusercustomer also requires the user to be linked to the customer.
	    ArrayList al = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			String sqlStatement = 
				"select dp.distributionpoint_id, dp.distributionpointnumber, dp.description, cc.costcenter_id, cc.code \n" +
				"  from distributionpoint dp, webusercustomer wuc, department dpt, costcenter cc \n" +
				" where dpt.customer_id = wuc.customer_id\n"+
				"   and dp.department_id = dpt.department_id\n"+
				" and cc.costcenter_id = dp.costcenter_id"+
				"   and dpt.active = 'Y'\n"+
				"   and dp.active = 'Y'\n"+
				"   and wuc.customer_id = ?\n"+
				"   and wuc.webuser_id = ?\n"+
				"   and dpt.department_id = ?\n"+
				"   and cc.costcenter_id = ?\n"+
				"   and ((dpt.department_id in\n" +
				"       (select wd.department_id\n" +
				"            from webusercustomer wc, webuserdepartment wd\n" +
				"           where wd.webusercustomer_id = wc.webusercustomer_id\n" +
				"             and wc.customer_id = ?\n" +
				"             and wc.webuser_id = ?))\n" +
				"   or  (not exists (select 1\n" +
				"                      from webusercustomer wc, webuserdepartment wd\n" +
				"                     where wd.webusercustomer_id = wc.webusercustomer_id\n" +
				"                       and wc.customer_id = ?\n" +
				"                       and wc.webuser_id = ?)))\n";
				
			// Customer and web user are bound three times because the outer query and both
			// subqueries each need them.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, webUserId);
			stmt.setLong(idx++, departmentId);
			stmt.setLong(idx++, costCenterId);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, webUserId);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, webUserId);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next())
			{
				DistributionPoint dip = new DistributionPoint(rs.getLong(1));
				dip.setDistributionPointNumber(rs.getLong(2));
				dip.setDescription(rs.getString(3));
				dip.setCostCenter(new CostCenter(rs.getLong(4)));
				dip.getCostCenter().setCode(rs.getString(5));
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
	 * The base list is active points in active departments of the customer, with cost center and
	 * customer loaded. hasDepartments is queried before the try, so its failure is not routed
	 * through the handler.
	 */
	public ArrayList<DistributionPoint> getAllActiveDistrPointsForCust(long customerID, long webUserID, boolean onlyBudgetRelevant, boolean sortOnDescription, long fromDepartmentNo, long toDepartmentNo, boolean stockRelevant) throws ServerArchipelException
	{
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList<DistributionPoint> al = null;
		boolean hasDepartments;
		
		hasDepartments = pdWEBUserCustomer.hasWEBUserDepartments(webUserID,customerID);
	    try 
		{
	        // Column 16 joins the six internet option flags with '&' in a scalar subquery; it is
	        // NULL when the customer has no options row.
	        String sqlStatement = "select DIP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.OCCUPANCY, DEP.BULKDELIVERIESDEPT, DIP.COSTCENTER_ID, CC.CODE, CC.DESCRIPTION, C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.STANDARDQTYDEFINITION, " +
	            "(SELECT CIO.ORDERSALESITEMS ||'&'|| CIO.ORDERGARMENTS ||'&'|| CIO.ORDERLINEN ||'&'|| CIO.MAINTAINSTOCKLEVELS ||'&'|| CIO.MAINTAINSTDDEL ||'&'|| CIO.GARMENTSUSEFUNCTIONS  FROM CUSTOMERINTERNETOPTIONS CIO WHERE CIO.CUSTOMER_ID = C.CUSTOMER_ID )" +
	            "from DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, COSTCENTER CC, CUSTOMER C " + 
	            " where DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and DIP.COSTCENTER_ID = CC.COSTCENTER_ID"+
	            " and DIP.ACTIVE = 'Y' "+
				"and DEP.CUSTOMER_ID = ? "+
				"and DEP.CUSTOMER_ID = C.CUSTOMER_ID "+
				"and DEP.ACTIVE = 'Y' ";
			// Only cost centers flagged as budget relevant are kept.
			if (onlyBudgetRelevant)
			    sqlStatement += " AND CC.BUDGETRELEVANT = 'Y' ";
			// A user without a department list for the customer is not restricted; with one, only
			// departments in the list remain.
			if (webUserID != -1 && hasDepartments)
				sqlStatement  += " and exists (select * from WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST" +
				" where WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID" +
				" and WCUST.WEBUSER_ID = ?" +
				" and WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID" +
				" and WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID) ";
			if(fromDepartmentNo != -1)
				sqlStatement  += " and DEP.DEPARTMENTNUMBER >= ? ";
			if(toDepartmentNo != -1)
				sqlStatement  += " and DEP.DEPARTMENTNUMBER <= ? ";
			if (stockRelevant)
			{
			 // Keeps points that have a product list entry with ordering method 2, or with
			 // ordering method 1 and at least one norm stock amount.
			 sqlStatement += "and exists\n" +
			" (SELECT 1\n" +
			"          FROM productlistperdistribpoint plpd,\n" +
			"               product                    p,\n" +
			"               sizedefinition             s,\n" +
			"               finishingmethod            fm\n" +
			"         WHERE plpd.distributionpoint_id = DIP.Distributionpoint_Id\n" +
			"           AND plpd.product_id = p.product_id\n" +
			"           AND plpd.sizedefinition_id = s.sizedefinition_id\n" +
			"           AND plpd.finishingmethod_id = fm.finishingmethod_id\n" +
			"           AND ((plpd.orderingmethod = 2) OR\n" +
			"               ((plpd.orderingmethod = 1) AND\n" +
			"               (EXISTS (SELECT 1\n" +
			"                            FROM normstockamount n\n" +
			"                           WHERE n.productlistperdistribpoint_id =\n" +
			"                                 plpd.productlistperdistribpoint_id)))))\n";
			}
			if (sortOnDescription)
			    sqlStatement += " order by DEP.DESCRIPTION, DIP.DESCRIPTION ";
			else
			    sqlStatement += " order by DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1; 
			stmt.setLong(idx++, customerID);
			if (webUserID != -1 && hasDepartments)
				stmt.setLong(idx++, webUserID);
			if(fromDepartmentNo != -1)
				stmt.setLong(idx++, fromDepartmentNo);
			if(toDepartmentNo != -1)
				stmt.setLong(idx++, toDepartmentNo);
			rs = stmt.executeQuery();
			al = new ArrayList<DistributionPoint>(rs.getFetchSize());
			while (rs.next())
			{
			    DistributionPoint dip = new DistributionPoint(rs.getLong(1));
			    dip.setDistributionPointNumber(rs.getLong(2));
			    dip.setDescription(rs.getString(3));
			    dip.setDepartment(new Department(rs.getLong(4)));
			    dip.getDepartment().setNumber(rs.getLong(5));
			    dip.getDepartment().setDescription(rs.getString(6));
			    dip.getDepartment().setOccupancy(rs.getShort(7));
				dip.getDepartment().setBulkDeliveries("Y".equals(rs.getString(8)));
			    dip.setCostCenter(new CostCenter(rs.getLong(9)));
			    dip.getCostCenter().setCode(rs.getString(10));
			    dip.getCostCenter().setDescription(rs.getString(11));
			    dip.getDepartment().setCustomer(new Customer(rs.getLong(12)));
			    dip.getDepartment().getCustomer().setNumber(rs.getLong(13));
			    dip.getDepartment().getCustomer().setName(rs.getString(14));
			    dip.getDepartment().getCustomer().setStandardQtyDefinition(rs.getInt(15));
			    
			    CustomerInternetOptions co = new CustomerInternetOptions();
			    co.setID(dip.getDepartment().getCustomer().getID());
			    
			    String s = rs.getString(16);
			    // Interne opties zijn niet per se aanwezig. Dan blijven de standaard waarden staan.
			    if (!rs.wasNull())
			    {
				    // The six flags are read by position; "Y&N&Y&Y&N&Y" sets sales items true,
				    // garments false, linen true, stock levels true, standard deliveries false and
				    // garment functions true.
				    String[] customerInternetOptions = s.split("&");
				    if(customerInternetOptions != null && customerInternetOptions.length > 0)
				    { 
				    	co.setOrderSalesItems("Y".equals(customerInternetOptions[0]));
				    	co.setOrderGarments("Y".equals(customerInternetOptions[1]));
				    	co.setOrderLinen("Y".equals(customerInternetOptions[2]));
				    	co.setMaintainStockLevels("Y".equals(customerInternetOptions[3]));
				    	co.setMaintainStdDeliv("Y".equals(customerInternetOptions[4]));
				    	co.setGarmentsUseFunctions("Y".equals(customerInternetOptions[5]));
				    }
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
			DbUtils.close(rs,stmt);
		} 
		return al;
	}
	
	/**
	 * Fills number, description and department of a point whose id is set; the cost center
	 * attached is the department's own, taken from DEP.COSTCENTER_ID. A null point or a missing
	 * row leaves everything as it was.
	 */
	public void loadDepartmentInfo(DistributionPoint dip) throws ServerArchipelException
	{
		if (dip == null) return;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			String sqlStatement = 
				"select DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.DEPARTMENT_ID,\n"
				+ "\t\t\t\tDEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.COSTCENTER_ID,\n"
				+ "\t\t\t\t(select CC.CODE from COSTCENTER CC where CC.COSTCENTER_ID = DEP.COSTCENTER_ID)\n"
				+ "from DISTRIBUTIONPOINT DIP join DEPARTMENT DEP on DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n"
				+ "where DIP.DISTRIBUTIONPOINT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, dip.getID());
			rs = stmt.executeQuery();
			if (rs.next())
			{
				int idx = 1;
				dip.setDistributionPointNumber(rs.getLong(idx++));
				dip.setDescription(rs.getString(idx++));
				dip.setDepartment(new Department(rs.getLong(idx++)));
				dip.getDepartment().setNumber(rs.getLong(idx++));
				dip.getDepartment().setDescription(rs.getString(idx++));
				dip.getDepartment().setCostCenter(new CostCenter(rs.getLong(idx++)));
				dip.getDepartment().getCostCenter().setCode(rs.getString(idx));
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
		return;		
	}
	
	/**
	 * Vul een distributie-punt domeinobject met informatie uit de aan het dp
	 * gerelateerde domeinobjecten.
	 * @param dip 
	 * @throws ServerArchipelException
	 */
	public void loadRelatedInfo(DistributionPoint dip) throws ServerArchipelException
	{
		if (dip == null) return;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
            String sqlStatement = "  select DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.DEPARTMENT_ID,\n"
	 				+ "         DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.CUSTOMER_ID,\n"
		            + "         CUST.CUSTOMERNUMBER, CUST.NAME, CUST.RETURNGARMENTS, CUST.CODELABELLAYOUT_ID,\n"
		            + "         LLCUSTCODE.CODE, LLCUSTCODE.DESCRIPTION, DIP.DELIVERYPOINT_ID,\n"
		            + "         CUST.GARMENTINSURANCE, CUST.DELNOTEFORBULKPUTUPITEMS, CUST.LANGUAGE_ID, CUST.VARIABLESERVICES,\n"
	 				+ "         DEP.ACTIVE, DIP.ACTIVE, CUST.ACTIVE, CUST.DATEACTIVE,\n"
	 				+ "         CUST.DATEINACTIVE, CUST.DEBTOR_ID, CUST.MARKETSEGMENT_ID \n" 
	 				+ "      from DISTRIBUTIONPOINT DIP\n"
	 				+ "    join DEPARTMENT DEP on DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n"
	 				+ "    join CUSTOMER CUST on DEP.CUSTOMER_ID = CUST.CUSTOMER_ID\n" 
					+ "    left outer join LABELLAYOUT LLCUSTCODE " 
					+ " on LLCUSTCODE.LABELLAYOUT_ID = CUST.CODELABELLAYOUT_ID\n" 
	 				+ "   where DIP.DISTRIBUTIONPOINT_ID = ?";		
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, dip.getID());
			rs = stmt.executeQuery();
			if (rs.next())
			{
                int index = 1;
	 			dip.setDistributionPointNumber(rs.getLong(index++));
	 			dip.setDescription(rs.getString(index++));
	 			dip.setDepartment(new Department(rs.getLong(index++)));
	 			dip.getDepartment().setNumber(rs.getLong(index++));
	 			dip.getDepartment().setDescription(rs.getString(index++));
	 			dip.getDepartment().setCustomer(new Customer(rs.getLong(index++)));
	 			dip.getDepartment().getCustomer().setNumber(rs.getLong(index++));
	 			dip.getDepartment().getCustomer().setName(rs.getString(index++));
	 			dip.getDepartment().getCustomer().setReturnGarments(rs.getInt(index++));				
//	 			reference to label layout is not mandatory, so its values
			    // can be null.
	 			LabelLayout codeLabelLayout = null;
	 			// The layout id is column 10 with code and description at 11 and 12; when it is
	 			// NULL the two columns are skipped so both branches continue at 13 with the
	 			// delivery point.
	 			long id = rs.getLong(index++);
	 			if (!rs.wasNull())
	 			{
	 				codeLabelLayout = 
	 					new LabelLayout(id, rs.getString(index++),rs.getString(index++));
	 			}
	 			else
	 				index += 2;
	 			if (codeLabelLayout == null)
	 				codeLabelLayout = pdLabelLayout.getDefaultLabelLayout(1);
	 			dip.getDepartment().getCustomer().setCodeLabelLayout(codeLabelLayout);
	 			dip.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
				dip.getDepartment().getCustomer().setGarmentInsurance(rs.getInt(index++));
				dip.getDepartment().getCustomer().setDelnoteForBulkputupItems(rs.getInt(index++));
				dip.getDepartment().getCustomer().setLanguage(new Language(rs.getLong(index++)));
				dip.getDepartment().getCustomer().setVariableServices(rs.getInt(index++));
                dip.getDepartment().setActive("Y".equals(rs.getString(index++)));
                dip.setActive("Y".equals(rs.getString(index++)));
                dip.getDepartment().getCustomer().setActive("Y".equals(rs.getString(index++)));
                dip.getDepartment().getCustomer().setDateActive(rs.getDate(index++));
                dip.getDepartment().getCustomer().setDateInactive(rs.getDate(index++));
                dip.getDepartment().getCustomer().setDebtor(new Debtor(rs.getLong(index++)));
                dip.getDepartment().getCustomer().setMarketSegment(new MarketSegment(rs.getLong(index)));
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
		return;		
	}

	/**
	 * The same kind of load for a link record: number, description, department link and customer
	 * link. The left join takes variable services from CUSTOMER by the customer link id; without
	 * such a customer getInt reads 0. A missing link row raises the exhausted-result error.
	 */
	public void loadRelatedInfoLink(DistributionPointLink dipLink) throws ServerArchipelException {
		if (dipLink == null) {
			return;
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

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

	/**
	 * Builds a new production customer from the point's internal number and flags, stamped with
	 * the session's current business unit, the current user and the current time.
	 */
	private ProductionCustomer createProductionCustomer(DistributionPoint distributionPoint) {
		ProductionCustomer productionCustomer = new ProductionCustomer();

		productionCustomer.setDistributionPoint(distributionPoint);
		productionCustomer.setInternalCustomerNumber(distributionPoint.getInternalCustomerNo());
		productionCustomer.setDirectLoad(distributionPoint.isDirectLoad());
		productionCustomer.setBusinessUnit(getSession().getCurrentBusinessUnit());
		productionCustomer.setPrintUBSticker(distributionPoint.isPrintUBSticker());
		productionCustomer.setCreationTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		productionCustomer.setCreationUserID(getSysUserID());

		return productionCustomer;
	}

	/**
	 * Runs before a store with LINEN active. An internal number of 0 or less removes an existing
	 * production customer that had a positive number. A positive number is first checked for use
	 * elsewhere, then a production customer is created if none exists, or stored when number,
	 * direct load or UB sticker differs; with number 12 on both sides and only direct load
	 * changed, it is stored.
	 */
	@Override
	protected void actionsBeforeStore(DistributionPoint distributionPoint) throws ServerArchipelException {
		if (!systemSettingsAndModulesMgr.hasModule(ABSModules.LINEN)) {
			return;
		}

		ProductionCustomer productionCustomer = pdProductionCustomer.getProductionCustomerDetailsForDistributionPoint(distributionPoint.getID());
		
		if (distributionPoint.getInternalCustomerNo() <= 0) {
			if (productionCustomer != null && productionCustomer.getInternalCustomerNumber() > 0) {
				pdProductionCustomer.removeProductionCustomerPerDistributionPoint(distributionPoint.getID());
			}
			return;
		}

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

	/**
	 * Raises a WarningException when another point (different id) already holds the same internal
	 * customer number; the message shows the number, that point's number, its department number
	 * and its customer number, so the returned point must carry its department and customer.
	 */
	private void checkIfInternalCustomerNumberExists(DistributionPoint distributionPoint) throws ServerArchipelException {
		DistributionPoint existingDp = pdProductionCustomer.getDistributionPointForInternalCustomerNo(distributionPoint.getInternalCustomerNo());
		
		if (existingDp != null && existingDp.getID() != distributionPoint.getID()) {
			String warningMessage = MessageFormat.format(getResourceBundle().getString("msgInternalCustomerAlreadyInUse"), 
					distributionPoint.getInternalCustomerNo(), existingDp.getDistributionPointNumber(), 
					existingDp.getDepartment().getNumber(), existingDp.getDepartment().getCustomer().getNumber());							

			throw new WarningException(warningMessage, warningMessage);
		}
	}

	/**
	 * Runs before delete in this order: remove the production customer (LINEN only), refuse the
	 * delete if the department has no other point, then detach all link rows from the point.
	 */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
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

			// Deleting the department's last point is refused with the msgError_delete_DIP
			// message.
			if (!rs.next()) {
				// No other distribution point in the department: the distribution point cannot be deleted
				throw new ExhaustedResultSetException(getResourceBundle().getString(
					"msgError_delete_DIP"));
			}

			rs.getLong(1);
			// The first result set and statement are closed before the statement variable is
			// reused for the update.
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

	public int getNoDistrPointsPerCustomer(long customerID) throws ServerArchipelException {
		return getNoDistrPointsPerCustomer(customerID, false);
	}

	/**
	 * Counts the customer's points across all its departments, optionally active points only.
	 * count(*) yields one row even when nothing matches, so the result is then 0.
	 */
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

		return 0;
	}

	/**
	 * Defaults: sorted, no delivery point filter, active and inactive points, full load of the
	 * result.
	 */
	public DistributionPoint getFirstDistributionPointOfCustomer(long customerID) throws ServerArchipelException {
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

	/**
	 * Returns the point with the lowest department and point number, or null when none matches. A
	 * delivery point id of 0 or less disables that filter; onlyActive requires both point and
	 * department active. With noSorting the database chooses which row comes first; with loadInfo
	 * the inherited loadInfo fills the object.
	 */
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
			

			if (deliveryPointID > 0) {
				sqlStatement += " AND DISTRIBUTIONPOINT.DELIVERYPOINT_ID = ? ";
			}

			if (onlyActive) {
				sqlStatement += " AND DISTRIBUTIONPOINT.ACTIVE = 'Y' AND DEPARTMENT.ACTIVE = 'Y' ";
			}

			if (!noSorting) {
				sqlStatement += "ORDER BY DEPARTMENTNUMBER, DISTRIBUTIONPOINTNUMBER ";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			if (deliveryPointID > 0) {
				// The delivery point is always bound at position 2 because it is the only optional
				// placeholder.
				stmt.setLong(2, deliveryPointID);
			}
			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			DistributionPoint dip = new DistributionPoint(rs.getLong(1));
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

	/**
	 * Updates the link rows with the transaction connection and the current user.
	 */
	public void storeLink(DistributionPoint dp) throws ServerArchipelException {
		storeLink(Transaction.getConnection(), dp, getSysUserID());
	}

	/**
	 * Prepares the link update and hands it to storeLink(PreparedStatement, ...), which executes
	 * and closes it; failures, including one while closing, go to the handler.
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
	 * Binds the six values of the link update, executes it and closes the statement, so the caller
	 * must not reuse it. Without any link row for the point nothing is updated and no error is
	 * raised.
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

		stmt.close();
	}

	/**
	 * Inserts the link row with the transaction connection and the current user.
	 */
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
	 * The point id is used both as link id and as point id, and the department's id is written as
	 * department_link_id. The statement is executed and closed here.
	 */
	public void createLink(PreparedStatement stmt, DistributionPoint dp, long sysUserID) throws SQLException {

		int index = 1;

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
	 * Returns only the first active point of an active department by department and point number,
	 * with ids for department, cost center and delivery point, or null when the customer has none.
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
	 * Each ID pair only switches its range on when both values are above -1; the bounds themselves
	 * come from the matching Code pair. With minDepID 0, maxDepID 0 and codes 10 and 20 the filter
	 * is departments 10 to 20 inclusive.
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

			if (minDepID > -1 && maxDepID > -1) {
				stmt.setLong(i++, minDepCode);
				stmt.setLong(i++, maxDepCode);
			}

			if (minDipID > -1 && maxDipID > -1) {
				stmt.setLong(i++, minDipCode);
				stmt.setLong(i++, maxDipCode);
			}

			rs = stmt.executeQuery();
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

		return al;
	}

	/**
	 * Returns the active distribution points linked to the stops of a route control.
	 * Two queries are combined: the first one for stops linked to a route stop, the second one
	 * for stops without a route stop. Only stops with status 0 or 3 are taken into account.
	 * 
	 * @param routeControlID
	 * @param stop_id
	 *            the stop to restrict the result to, -1 for all stops
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList<DistributionPoint> getAllActiveDistrPointsForRouteControl(long routeControlID, long stop_id)
			throws ServerArchipelException {
		// The first half handles stops that have a route stop and matches them on delivery point,
		// or on any delivery point when the stop's delivery point is null or 0. The second half
		// handles stops without a route stop. Results are ordered by column position: customer,
		// department number, point number.
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DistributionPoint> al = null;

		try {
			String sqlStatement = "select distinct dip.distributionpoint_id, dip.distributionpointnumber, dep.department_id, dep.departmentnumber, dep.customer_id,"
					+ "        dep.description, dip.description, dip.deliverypoint_id "
					+ " from department dep, distributionpoint dip, stop, routestop "
					+ " where dep.department_id = dip.department_id and "
					+ " dep.active = ? and dip.active = ? and "
					+ " dep.customer_id = stop.customer_link_id and stop.ROUTECONTROL_ID = ? and "
					+ "       ( STOP.STATUS =  ?  or STOP.STATUS = ? ) and "
					+ " stop.routestop_id = routestop.routestop_id and"
					+ "        (stop.deliverypoint_id = dip.deliverypoint_id or nvl(stop.deliverypoint_id, ? ) = ?) ";
			if (stop_id != -1) {
				sqlStatement += " and stop.stop_id = ? ";
			}
			sqlStatement += " union all "
					+ "select distinct dip.distributionpoint_id, dip.distributionpointnumber, dep.department_id, dep.departmentnumber, dep.customer_id,"
					+ "        dep.description, dip.description, dip.deliverypoint_id "
					+ " from department dep, distributionpoint dip, stop "
					+ " where dep.department_id = dip.department_id and"
					+ " dep.active = ? and dip.active = ? and "
					+ " dep.customer_id = stop.customer_link_id and stop.ROUTECONTROL_ID = ? and "
					+ "       ( STOP.STATUS = ?  or STOP.STATUS = ? ) and nvl(stop.routestop_id, ? ) = ? ";
			if (stop_id != -1) {
				sqlStatement += " and stop.stop_id = ? ";
			}
			sqlStatement += " order by 5, 4, 2 ";
			stmt = conn.prepareStatement(sqlStatement);
			// Each half binds seven values (Y, Y, route control, statuses 0 and 3, then 0 and 0
			// for the nvl comparison) plus the stop id when one is given, so 14 binds for -1 and
			// 16 otherwise.
			int i = 1;
			stmt.setString(i++, "Y");
			stmt.setString(i++, "Y");
			stmt.setLong(i++, routeControlID);
			stmt.setLong(i++, 0L);
			stmt.setLong(i++, 3L);
			stmt.setLong(i++, 0L);
			stmt.setLong(i++, 0L);
			if (stop_id != -1) {
				stmt.setLong(i++, stop_id);
			}

			// 2nd sql
			stmt.setString(i++, "Y");
			stmt.setString(i++, "Y");
			stmt.setLong(i++, routeControlID);
			stmt.setLong(i++, 0L);
			stmt.setLong(i++, 3L);
			stmt.setLong(i++, 0L);
			stmt.setLong(i++, 0L);
			if (stop_id != -1) {
				stmt.setLong(i, stop_id);
			}
			rs = stmt.executeQuery();
			al = new ArrayList<DistributionPoint>(rs.getFetchSize());

			while (rs.next()) {
				DistributionPoint dip = new DistributionPoint(rs.getLong(1));
				// skip duplicates
				if (al.contains(dip)) {
					continue;
				}
				dip.setDistributionPointNumber(rs.getLong(2));
				dip.setDepartment(new Department(rs.getLong(3)));
				dip.getDepartment().setNumber(rs.getLong(4));
				dip.getDepartment().setCustomer(new Customer(rs.getLong(5)));
				dip.getDepartment().setDescription(rs.getString(6));
				dip.setDescription(rs.getString(7));
				dip.setDeliveryPoint(new DeliveryPoint(rs.getLong(8)));
				al.add(dip);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Returns the first point whose proof-of-visit barcode matches, with department and customer
	 * number and name, or null when none matches or the query fails.
	 */
	public DistributionPoint getDistributionPointForProofOfVisitBarcode(
			String barcode, boolean onlyActive) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		DistributionPoint dip = null;

		try {
			sqlStatement = "select dp.distributionpoint_id, dp.distributionpointnumber, dp.description, \n"
					+ "       d.department_id, d.departmentnumber, d.description, \n"
					+ "       c.customer_id, c.customernumber, c.name \n"
					+ "from distributionpoint dp, department d, customer c \n"
					+ "where dp.department_id = d.department_id \n"
					+ "      and d.customer_id = c.customer_id \n"
					+ (onlyActive ? "      and dp.active = 'Y' \n" : "")
					+ "      and dp.proofofvisitbarcode = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, barcode);
			rs = stmt.executeQuery();

			if (rs.next()) {
				int idx = 1;
				dip = new DistributionPoint(rs.getLong(idx++));
				dip.setDistributionPointNumber(rs.getLong(idx++));
				dip.setDescription(rs.getString(idx++));
				dip.setDepartment(new Department(rs.getLong(idx++)));
				dip.getDepartment().setNumber(rs.getLong(idx++));
				dip.getDepartment().setDescription(rs.getString(idx++));
				dip.getDepartment().setCustomer(new Customer(rs.getLong(idx++)));
				dip.getDepartment().getCustomer().setNumber(rs.getLong(idx++));
				dip.getDepartment().getCustomer().setName(rs.getString(idx++));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			dip = null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return dip;
	}

	/**
	 * <p>
	 * Retrieve distributionpoints based on Customer ID and optional Deliverypoint ID.
	 * </p>
	 * 
	 * @param custID
	 * @param delivPointID
	 * @param onlyActive
	 * @param bLoadMore
	 * @throws ServerArchipelException
	 */
	public List<DistributionPoint> getDistributionPointForCustomerDelivPoint(
			long custID, long delivPointID, boolean onlyActive,
			boolean bLoadMore) throws ServerArchipelException {
		// Returns the customer's points, optionally for one delivery point (id above 0) and active
		// only, with the delivery point code filled. There is no ORDER BY, and production customer
		// details are not loaded here.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DistributionPoint> resultArrayList = null;
		String sqlStatement = null;

		try {
			sqlStatement = "SELECT DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION \n"
					+ "       , DP.REMARKONPACKINGNOTE, DP.PACKREMARKENDDATE, DP.REMARKONDELIVERYNOTE, DP.DELIVERREMARKENDDATE \n"
					+ "       , DP.ACTIVE, DP.DELIVERYPOINT_ID, dpy.code, DP.COSTCENTER_ID, DP.LEGACYDISTRIBUTIONPOINTNUMBER \n"
					+ "       , DP.SYSTEMUSER_ID, DP.TIMESTAMP, DP.DRIVERINSTRUCTION, DP.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION \n"
					+ "FROM DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C, deliverypoint dpy \n"
					+ "WHERE DP.DEPARTMENT_ID = D.DEPARTMENT_ID \n"
					+ "      AND D.CUSTOMER_ID = C.CUSTOMER_ID \n"
					+ "      AND C.CUSTOMER_ID = ? \n"
					+ "      AND dp.deliverypoint_id = dpy.deliverypoint_id \n"
					+ (delivPointID > 0 ? "      AND DP.DELIVERYPOINT_ID = ? \n"
							: " ");

			if (onlyActive) {
				sqlStatement = sqlStatement.concat("      AND DP.ACTIVE = 'Y' \n");
			}

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, custID);
			if (delivPointID > 0) {
				stmt.setLong(idx++, delivPointID);
			}
			rs = stmt.executeQuery();
			resultArrayList = new ArrayList<DistributionPoint>();
			DistributionPoint dp = null;

			while (rs.next()) {
				idx = 1;
				dp = new DistributionPoint(rs.getLong(idx++));
				dp.setDistributionPointNumber(rs.getLong(idx++));
				dp.setDescription(rs.getString(idx++));
				dp.setRemarkOnPackingNote(rs.getString(idx++));
				dp.setPackRemarkEndDate(rs.getDate(idx++));
				dp.setRemarkOnDeliveryNote(rs.getString(idx++));
				dp.setDeliverRemarkEndDate(rs.getDate(idx++));
				dp.setActive("Y".equals(rs.getString(idx++)));
				dp.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
				dp.getDeliveryPoint().setCode(rs.getString(idx++));
				dp.setCostCenter(new CostCenter(rs.getLong(idx++)));
				dp.setLegacyDistributionPointNumber(rs.getString(idx++));
				dp.setSystemUserID(rs.getLong(idx++));
				dp.setTimestamp(rs.getTimestamp(idx++));
				dp.setDriverInstruction(rs.getString(idx++));

				dp.setDepartment(new Department(rs.getLong(idx++)));
				dp.getDepartment().setNumber(rs.getLong(idx++));
				dp.getDepartment().setDescription(rs.getString(idx++));

				if (bLoadMore) {
					genericLoadInfo(dp.getCostCenter());
					genericLoadInfo(dp.getDeliveryPoint());
				}

				resultArrayList.add(dp);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return resultArrayList;
	}

	/**
	 * <p>
	 * get list of distribution points linked to a product list per customer object
	 * </p>
	 * 
	 * @param plpc
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllDistrPointsForPLPC(ProductListPerCustomer plpc)
			throws ServerArchipelException {
		// Selects the customer's points whose product list has exactly the product, size and
		// finishing method of the given entry; only id and cost center id are filled.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlStatement = "select DIP.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID from PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP "
					+ " where PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and "
					+ "DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and DEP.CUSTOMER_ID = ? and "
					+ "PLPDP.PRODUCT_ID = ? and PLPDP.SIZEDEFINITION_ID = ? and PLPDP.FINISHINGMETHOD_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpc.getCustomerID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			stmt.setLong(4, plpc.getFinishingMethod().getID());

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				DistributionPoint dip = new DistributionPoint(rs.getLong(1));
				dip.setCostCenter(new CostCenter(rs.getLong(2)));
				al.add(dip);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * <p>
	 * Get all distributionpoints linked to costcenter
	 * </p>
	 * 
	 * @param costCenterID
	 * @param onlyActive
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllDistributionPointPerCostCenter(long costCenterID,
			boolean onlyActive) throws ServerArchipelException {
		// Returns the points of a cost center with full department data; department flags count as
		// true only for "Y".
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;

		try {
			sqlStatement = "SELECT DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION,  DP.DEPARTMENT_ID,  DP.ACTIVE,  DP.DELIVERYPOINT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION,  "
					+ " D.OCCUPANCY, D.STANDARDPACKAMOUNT, D.ACTIVE, D.LEGACYDEPARTMENTCODE "
					+ ", D.SORTADDRESS "
					+ " FROM DISTRIBUTIONPOINT DP , DEPARTMENT D "
					+ " WHERE DP.COSTCENTER_ID = ? AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID ";

			if (onlyActive) {
				sqlStatement = sqlStatement.concat("AND DP.ACTIVE = 'Y' ");
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, costCenterID);

			rs = stmt.executeQuery();
			resultArrayList = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				DistributionPoint dp = new DistributionPoint(rs.getLong(1));
				dp.setDistributionPointNumber(rs.getLong(2));
				dp.setDescription(rs.getString(3));
				dp.setDepartment(new Department(rs.getLong(4)));
				dp.setActive("Y".equals(rs.getString(5)));
				dp.setDeliveryPoint(new DeliveryPoint(rs.getLong(6)));

				dp.getDepartment().setNumber(rs.getLong(7));
				dp.getDepartment().setDescription(rs.getString(8));
				dp.getDepartment().setOccupancy(rs.getShort(9));
				dp.getDepartment().setStandardPackAmount("Y".equals(rs.getString(10)));
				dp.getDepartment().setActive("Y".equals(rs.getString(11)));
				dp.getDepartment().setLegacyDepartmentCode(rs.getString(12));

				dp.getDepartment().setSortAddress(rs.getString(13));

				resultArrayList.add(dp);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return resultArrayList;
	}

	/**
	 * 
	 * <p>
	 * Return all distribpoints for a delivery scan (both from existing packingnotes and packingnotes that will be generated later) based on
	 * customerID, routecontrolID, deliverypointID and driving date
	 * </p>
	 * 
	 * @param custID
	 * @param delivPointID
	 * @param drivingDate
	 * @param routecontrolId
	 * @param processingBusinessUnitId
	 * @throws ServerArchipelException
	 */
	public ArrayList getDistributionPointForDeliveryScan(long custID, long delivPointID, Date drivingDate, long routecontrolId,
			long processingBusinessUnitId) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;

		String sqlStatement = null;

		try {

			// The status id for code "20" of "PN" comes from the application cache in the session
			// locale and selects packing notes in the subquery below.
			long statusPackingNoteInProgress = appServerCache.getStatusID("PN", "20",
					getSession().getLocale());

			DeliveryPoint deliveryPoint = new DeliveryPoint(delivPointID);
			genericLoadInfo(deliveryPoint);

			// Scans qualify when their route control drives on or before the date, belongs to the
			// same route as the given route control (only if its id is above 0), and either have
			// no packing note or one of origin 2 with that status for the same point, delivery
			// point and date.
			sqlStatement = "select \n"
					+ "   distinct DELIVERYSCAN.DISTRIBUTIONPOINT_LINK_ID, DIPL.DISTRIBUTIONPOINTNUMBER, DIPL.DESCRIPTION"
					+ "           , DIPL.DEPARTMENT_LINK_ID, DEPL.DEPARTMENTNUMBER, DEPL.DESCRIPTION \n" + "    FROM DELIVERYSCAN, routecontrol rc \n"
					+ "         , DISTRIBUTIONPOINT_LINK DIPL, DEPARTMENT_LINK DEPL \n"
					+ "   WHERE DELIVERYSCAN.routecontrol_id = rc.routecontrol_id \n" + "     and rc.drivingdate <= ? \n"
					+ (routecontrolId > 0 ? " and rc.route_id = (select route_id from routecontrol where routecontrol_id = ?) \n" : " ")
					+ "     AND ( NVL(DELIVERYSCAN.PACKINGNOTE_ID, 0) IN \n" + "           (select 0 from dual \n"
					+ "             UNION ALL \n"
					+ "            SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n"
					+ "                 AND PN2.ORIGIN = 2 \n"
					+ "                 AND PN2.DISTRIBUTIONPOINT_ID = DELIVERYSCAN.distributionpoint_link_id \n"
					+ "                 AND PN2.DELIVERYPOINT_ID = DELIVERYSCAN.DELIVERYPOINT_LINK_ID \n"
					+ "                 AND PN2.DELIVERYDATE = ?) \n" + "         ) \n" + "     AND deliveryscan.businessunit_id = ? \n"
					+ "     and DELIVERYSCAN.CUSTOMER_LINK_ID = ? \n" + "     AND DELIVERYSCAN.DELIVERYPOINT_LINK_ID = ? \n"
					+ "     AND DELIVERYSCAN.DISTRIBUTIONPOINT_LINK_ID = DIPL.DISTRIBUTIONPOINT_LINK_ID \n"
					+ "     AND DIPL.DEPARTMENT_LINK_ID = DEPL.DEPARTMENT_LINK_ID ";

			stmt = con.prepareStatement(sqlStatement);
			// Bind order follows the text: driving date, optional route control, status id, date
			// again, business unit, customer, delivery point.
			int idx = 1;
			stmt.setDate(idx++, drivingDate);
			if (routecontrolId > 0) {
				stmt.setLong(idx++, routecontrolId);
			}
			stmt.setLong(idx++, statusPackingNoteInProgress);
			stmt.setDate(idx++, drivingDate);
			stmt.setLong(idx++, processingBusinessUnitId);
			stmt.setLong(idx++, custID);
			stmt.setLong(idx++, delivPointID);

			rs = stmt.executeQuery();

			resultArrayList = new ArrayList(rs.getFetchSize());
			DistributionPoint dp = null;

			while (rs.next()) {
				idx = 1;
				dp = new DistributionPoint(rs.getLong(idx++));
				dp.setDistributionPointNumber(rs.getLong(idx++));
				dp.setDescription(rs.getString(idx++));
				dp.setDepartment(new Department(rs.getLong(idx++)));
				dp.getDepartment().setNumber(rs.getLong(idx++));
				dp.getDepartment().setDescription(rs.getString(idx++));
				dp.setDeliveryPoint(deliveryPoint);

				resultArrayList.add(dp);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return resultArrayList;
	}

	/**
	 * 
	 * <p>
	 * Return the department that is linked to a distributionpoint, if exists.
	 * </p>
	 * 
	 * @param dipID
	 *            the id of the dip to return the department
	 * @return department ID of the department to which the dip is linked, -1 if not found
	 * @throws ServerArchipelException
	 */

	public long getDepartmentOfDistributionPoint(long dipID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long depID = -1;

		try {
			stmt = con.prepareStatement("select dip.department_id from distributionpoint dip " + " where  dip.distributionpoint_id = ?");

			stmt.setLong(1, dipID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				depID = rs.getLong(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return depID;
	}

	/**
	 * <p>
	 * Get all distibution points for delivery point
	 * </p>
	 * 
	 * @param deliveryPointID
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllDistributionPointsForDeliveryPoint(long deliveryPointID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		long lastDip = -1;

		try {
			String sqlStatement = "SELECT DIP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION \n"
					+ "FROM DISTRIBUTIONPOINT DIP\n" + "WHERE DIP.DELIVERYPOINT_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, deliveryPointID);

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			int idx = 1;
			while (rs.next()) {
				idx = 1;
				DistributionPoint dip = new DistributionPoint(rs.getLong(idx++));
				dip.setDistributionPointNumber(rs.getLong(idx++));
				dip.setDescription(rs.getString(idx++));

				al.add(dip);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	public ArrayList<DistributionPoint> getAllDistributionPointsForCustomer(List<Long> customerIDs)
			throws ServerArchipelException {
		return getAllDistributionPointsForCustomer(customerIDs, null, false);
	}

	public ArrayList<DistributionPoint> getAllDistributionPointsForCustomer(List<Long> customerIDs,
			String departemntDesc) throws ServerArchipelException {
		return getAllDistributionPointsForCustomer(customerIDs, departemntDesc, false);
	}
    
	/**
	 * The customer ids are written into the SQL text, so the only placeholder is the optional
	 * department description pattern at position 1. The description matches case-insensitively
	 * anywhere in the name, and % or _ typed by the user act as wildcards.
	 */
	public ArrayList<DistributionPoint> getAllDistributionPointsForCustomer(List<Long> customerIDs, String departemntDesc, boolean onlyFromActiveDepartment) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection(); 
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DistributionPoint> al = null;
		try
		{
			String sqlStatement = 
            "SELECT DIP.DISTRIBUTIONPOINT_ID,\n" +
            "       DIP.DISTRIBUTIONPOINTNUMBER,\n" +
            "       DIP.DESCRIPTION,\n" +
            "       DIP.DEPARTMENT_ID,\n" +
            "       DIP.DELIVERYPOINT_ID,\n" +
            "       DIP.PROOFOFVISITBARCODE,\n" +
            "       DIP.DRIVERINSTRUCTION,\n" +
            "       DIP.ACTIVE,\n" +
			"\t\t\t\tD.DEPARTMENTNUMBER,\n" +
			"\t\t\t\tD.DESCRIPTION,\n" +
			"\t\t\t\tD.CUSTOMER_ID\n" +
            "  FROM DISTRIBUTIONPOINT DIP, DEPARTMENT D\n" +
            " WHERE DIP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" +
            "   AND " + prepareConditionsForSqlInSplitted("D.CUSTOMER_ID", customerIDs, customerIDs.size()) +
            (onlyFromActiveDepartment ? " AND D.ACTIVE = 'Y'  ": " ") +
			(departemntDesc != null ? " and UPPER(d.description) like UPPER(?)" : ""); 
			 
			stmt = con.prepareStatement(sqlStatement);
			if (departemntDesc != null)
			{
				stmt.setString(1, "%" + departemntDesc + "%");
			}
			rs = stmt.executeQuery();
    
			al = new ArrayList<DistributionPoint>();
			int idx = 1;
			 while(rs.next())
			 {
			    idx = 1;
				DistributionPoint dip = new DistributionPoint(rs.getLong(idx ++));
				dip.setDistributionPointNumber(rs.getLong(idx ++));
				dip.setDescription(rs.getString(idx ++));
				dip.setDepartment(new Department(rs.getLong(idx ++)));
				dip.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx ++)));
				dip.setProofOfVisitBarcode(rs.getString(idx ++));
				dip.setDriverInstruction(rs.getString(idx ++));
				dip.setActive("Y".equals(rs.getString(idx ++)));
				dip.getDepartment().setNumber(rs.getLong(idx ++));
				dip.getDepartment().setDescription(rs.getString(idx ++));
				dip.getDepartment().setCustomer(new Customer(rs.getLong(idx)));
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
	 * Returns active consumption points of active departments for one customer.
	 */
	public  ArrayList<LAConsumptionPointDTO> getDepartmentsForLA(long customerID) throws ServerArchipelException
	{
		Connection conn = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList<LAConsumptionPointDTO> al = new ArrayList<LAConsumptionPointDTO>();
	    try 
	    {			
	    	// The scan code is the department number padded to 5 digits followed by the point
	    	// number padded to 3; department 42 and point 7 give "00042007".
	    	String sqlStatement = 
	    		"select dp.distributionpoint_id conspoint_id,\n" +
	    		"       d.customer_id,\n" +
	    		"       dp.department_id,\n" +
	    		"       d.departmentnumber,\n" +
	    		"       d.description departmentname,\n" +
	    		"       dp.distributionpointnumber conspointnumber,\n" +
	    		"       dp.description conspointname,\n" +
	    		"       to_char(d.departmentnumber,'FM00000') || to_char(dp.distributionpointnumber,'FM000') Scan_ID_Code,\n" +
	    		"       d.bulkdeliveriesdept isbulkdepartmentYN,\n" +
	    		"       d.occupancy\n" +
	    		" from distributionpoint dp, \n" +
	    		"      department d\n" +
	    		"where d.department_id = dp.department_id\n" +
	    		"  and dp.active='Y'\n" +
	    		"  and d.active='Y'\n" +
	    		"  and d.customer_id = ?";
	    	
		    stmt = conn.prepareStatement(sqlStatement);
		    stmt.setLong(1, customerID);
		    rs = stmt.executeQuery();
		    while (rs.next())
		    {
		    	int index = 1;
		        LAConsumptionPointDTO consumptionPoint = new LAConsumptionPointDTO();
		        consumptionPoint.setConsumptionPointID(rs.getLong(index++));
		        consumptionPoint.setCustomerID(rs.getLong(index++));
		        consumptionPoint.setDepartmentID(rs.getLong(index++));
		        consumptionPoint.setDepartmentNumber(rs.getLong(index++));
		        consumptionPoint.setDepartmentName(rs.getString(index++));
		        consumptionPoint.setConsumptionPointNumber(rs.getLong(index++));
		        consumptionPoint.setConsumptionPointName(rs.getString(index++));
		        consumptionPoint.setScanIDCode(rs.getString(index++));
		        consumptionPoint.setBulkDepartmentYN("Y".equalsIgnoreCase(rs.getString(index++)));
		        consumptionPoint.setOccupancy(rs.getInt(index));
		        al.add(consumptionPoint);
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
	 * Follows a unique item through its non-pool record and wearer employment to a point, then
	 * loads it fully; returns null when the item is not linked.
	 */
	public DistributionPoint getDistributionPointForUniqueItemCRBL(long uniqueItemID) throws ServerArchipelException
    {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DistributionPoint dip = null;
        try
        {
            String sqlStatement =
                "select dp.distributionpoint_id\n" +
                "  from distributionpoint dp, uniqueitemnonpool ui, weareremployment we\n" +
                " where we.weareremployment_id = ui.weareremployment_id\n" +
                "   and we.distributionpoint_id = dp.distributionpoint_id\n" +
                "   and ui.uniqueitem_id =\n" +
                "       (select ui.uniqueitem_id\n" +
                "          from uniqueitem ui\n" +
                "         where ui.uniqueitem_id = ?)\n";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();
            if (rs.next()) 
            {
                dip = new DistributionPoint(rs.getLong(1));
                this.load(dip);
            }
            return dip;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally 
        {
            DbUtils.close(rs, stmt);
        }
        return dip;
    }
    
    /**
     * Takes a department id and returns at most two elements: its first point fully loaded, then a
     * Customer holding only the id. The list is empty when the department has no points.
     */
    public ArrayList getDistributionPointAndCustomerForDeliveryPoint(long departmentID) throws ServerArchipelException
    {
        Connection conn = Transaction.getConnection(); 
        PreparedStatement stmt = null; 
        ResultSet rs = null; 
        ArrayList result = null;
        try
        {
            String sqlStatement = "select dp.distributionpoint_id, d.customer_id\n" +
                "  from department d, distributionpoint dp\n" +
                " where d.department_id = dp.department_id\n" +
                "   and d.department_id = ?\n";
            stmt = conn.prepareStatement(sqlStatement); 
            stmt.setLong(1, departmentID);
            rs = stmt.executeQuery(); 
            result = new ArrayList();
            if (rs.next()) 
            {
                DistributionPoint dip = new DistributionPoint(rs.getLong(1));
                this.load(dip);
                result.add(dip);
                Customer c = new Customer(rs.getLong(2));
                result.add(c);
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
        return result;
    }
    
    /**
     * Lists active points of a stock count schedule that have an internet order with at least one
     * line on the order date and at least one product list entry. ID is a running number starting
     * at 1, not a database id.
     */
    public ArrayList<DepartmentStockForWeb> getDistribPointsForWebStockCount(long stockCountID, long customerID, long webUserID, Date orderdate) throws ServerArchipelException
    {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DepartmentStockForWeb> al = new ArrayList<DepartmentStockForWeb>();
		try
		{
			Connection con = Transaction.getConnection();
			 String sqlStatement = 
		        "select dep.department_id," +
		            "       dp.distributionpoint_id," +
		            "       dep.departmentnumber," +
		            "       dep.description," +
		            "       dep.occupancy," +
		            "       dp.distributionpointnumber," +
		            "       dp.description," +
		            "       (select io.status" +
		            "           from internetorder io" +
		            "          where io.distributionpoint_link_id = dp.distributionpoint_id" +
		            "           and io.orderdate = ?) orderStatus," +
		    		"       (select io.EXTENDEDORDERDEADLINE from internetorder io where io.orderdate = ?" +
		    		"       \t\t     and io.distributionpoint_link_id = dp.distributionpoint_id) extendedorderdeadline, " +
		            "       (select io.skippedorder" +
		            "           from internetorder io" +
		            "          where io.distributionpoint_link_id = dp.distributionpoint_id" +
		            "           and io.orderdate = ?) skippedorder," +
		            " scsd.countsequence" +
		            "  from department dep, stockcountscheduledist scsd, distributionpoint dp" +
		            "  where dp.distributionpoint_id = scsd.distributionpoint_id" +
		            "  and dp.department_id = dep.department_id" +
		            "  and dp.active = 'Y'" +
		            "  and scsd.stockcountschedule_id = ?" +
		            "  and exists" +
		            "  (select 1" +
		            "           from internetorder io" +
		            "          where io.orderdate = ?" +
		            "            and io.distributionpoint_link_id = dp.distributionpoint_id" +
		            "            and exists" +
		            "          (select 1" +
		            "                   from internetorderline iol" +
		            "                  where iol.internetorder_id = io.internetorder_id))" +
		            "    and exists" +
		            "  (select 1" +
		            "           from productlistperdistribpoint plpd" +
		            "          where plpd.distributionpoint_id = dp.distributionpoint_id)\n";
		        // Both branches add a clause with web user and customer placeholders, so positions
		        // 6 and 7 are always bound. In the second branch either the user id is 0 or less,
		        // or the user has no department list, so the clause does not limit the result.
		        if(webUserID > 0 && pdWEBUserCustomer.hasWEBUserDepartments(webUserID, customerID)){
		        	sqlStatement += "   and dep.department_id in\n" +
		            "       (select wud.department_id\n" +
		            "          from webuserdepartment wud, webusercustomer wuc\n" +
		            "         where wud.webusercustomer_id = wuc.webusercustomer_id\n" +
		            "           and wuc.webuser_id = ?\n" +
		            "           and wuc.customer_id = ?)\n";
		        }
		        else
		        {
		        	sqlStatement += "   and not exists\n" + 
		            	" (select wud.department_id\n" +
		            	"          from webuserdepartment wud, webusercustomer wuc\n" +
		            	"         where wud.webusercustomer_id = wuc.webusercustomer_id\n" +
		            	"           and wuc.webuser_id = ?\n" +
		            	"           and wuc.customer_id = ?)\n";
		        }
		        sqlStatement +=  "      ORDER BY scsd.countsequence, dp.distributionpointnumber";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, orderdate);
			stmt.setDate(2, orderdate);
			stmt.setDate(3, orderdate);
			stmt.setLong(4, stockCountID);
			stmt.setDate(5, orderdate);
			stmt.setLong(6, webUserID);
			stmt.setLong(7, customerID);
			rs = stmt.executeQuery(); 
			int ID = 1;

			while (rs.next()) 
            {
                int idx = 1;
                DepartmentStockForWeb dep = new DepartmentStockForWeb();
                dep.setID(ID++);
				dep.setDepartmentID(rs.getLong(idx++));
                dep.setDistributionPointID(rs.getLong(idx++));
                dep.setDepartmentNumber(rs.getLong(idx++));
                dep.setDepartmentDescription(rs.getString(idx++));
                dep.setOccupancy(rs.getInt(idx++));
                dep.setDistributionNumber(rs.getLong(idx++));
                dep.setDistributionDescription(rs.getString(idx++));
                int sta = rs.getInt(idx++);
                // Without an order status the status and its description stay unset; otherwise the
                // description is looked up under "internetOrderStatus_" followed by the status.
                if (rs.wasNull()) 
                {
                    sta = -1;
                } 
                else
                {
                    dep.setStatus(sta);
                    dep.setStatusDescription(getResourceBundle("WebApplicationResources_Res").getString("internetOrderStatus_" + sta));
                }
                dep.setOrderingExtendedDeadlineTime(rs.getTime(idx++));
                dep.setSkipped(rs.getInt(idx++) == 1);
                al.add(dep);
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
     * Lists active points of the customer's active departments in any stock count schedule with
     * the allocation status of the given date. Without a schedule id (0 or less) a point appears
     * once per schedule it belongs to, sorted by department and point number; with one, only that
     * schedule is used and sorted by count sequence.
     */
    public  ArrayList<DepartmentStockForWeb> getAllActiveDistrPointsForCustWithAllocationStatus(long customerID, long stockCountScheduleId, Date allocationDate) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList<DepartmentStockForWeb> al = null;	  
	    String statusToDo = getResourceBundle("WebApplicationResources_Res").getString("column.allocatedeliveries.statusToDo");
		String statusInProgress = getResourceBundle("WebApplicationResources_Res").getString("column.allocatedeliveries.statusInProgress");
		String statusDone = getResourceBundle("WebApplicationResources_Res").getString("column.allocatedeliveries.statusDone");
	    try 
	    {
            String sqlStatement =
            "select DIP.DISTRIBUTIONPOINT_ID," +
            "       DIP.DISTRIBUTIONPOINTNUMBER," +
            "       DIP.DESCRIPTION," +
            "       DIP.DEPARTMENT_ID," +
            "       DEP.DEPARTMENTNUMBER," +
            "       DEP.DESCRIPTION," +
            "\t\t\t\tDEP.BULKDELIVERIESDEPT, " +
            "\t\t\t\tAL.WEBUSER_ID, " +
            "       W.LOGINNAME," +
            "       AL.status," +
            "       SCSD.stockcountschedule_id" +
            "   from DISTRIBUTIONPOINT      DIP," +
            "       DEPARTMENT             DEP," +
            "       STOCKCOUNTSCHEDULEDIST SCSD " +
            " left join ALLOCATIONSTATUS AL" +
            "    on AL.stockcountschedule_link_id = SCSD.stockcountschedule_id" +
            "    and al.distributionpoint_link_id = scsd.distributionpoint_id" +
            "     and al.allocationdate = ?" +
            "    left join WEBUSER W" +
            "    on AL.WEBUSER_ID = W.Webuser_Id" +
            "   and AL.distributionpoint_link_id = SCSD.distributionpoint_id" +
            " where DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID" +
            "   and DIP.distributionpoint_id = SCSD.distributionpoint_id" +
            "   and DIP.ACTIVE = 'Y'" +
            "   and DEP.CUSTOMER_ID = ?" +
            "   and DEP.ACTIVE = 'Y' ";
        	if (stockCountScheduleId > 0) 
        	{
        	    sqlStatement += " and scsd.stockcountschedule_id = ? " +
        	    " and exists " +
        	    "(select 1 " +
        	    "         from stockcountscheduledist scsd " +
        	    "        where scsd.stockcountschedule_id = ? " +
        	    "          and scsd.distributionpoint_id = dip.distributionpoint_id)" +
        	    " order by scsd.countsequence";
        	}
        	else
        	{
        	    sqlStatement += " order by DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER ";
        	}
            
    		stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDate(idx++, allocationDate);
            stmt.setLong(idx++, customerID);
            if (stockCountScheduleId > 0) 
            {
            	stmt.setLong(idx++, stockCountScheduleId);
                stmt.setLong(idx++, stockCountScheduleId);
            }
		    rs = stmt.executeQuery();
			  
			al = new ArrayList<DepartmentStockForWeb>(rs.getFetchSize());
			while(rs.next())
			{
				DepartmentStockForWeb dip = new DepartmentStockForWeb();
				dip.setDistributionPointID(rs.getLong(1));
				dip.setDistributionNumber(rs.getLong(2));
				dip.setDistributionDescription(rs.getString(3));
				dip.setDepartmentID(rs.getLong(4));
				dip.setDepartmentNumber(rs.getLong(5));
				dip.setDepartmentDescription(rs.getString(6));
				dip.setBulkDeliveriesDept("Y".equals(rs.getString(7)));
				dip.setWebUserId(rs.getLong(8));
				dip.setWebUserLoginName(rs.getString(9));
				dip.setStatus(rs.getInt(10));
				// A missing allocation row reads as 0 and shows the to-do text, 1 shows in
				// progress, 2 shows done; any other positive status keeps no description.
				if(dip.getStatus() > 0)
				{
					if(dip.getStatus() == 1)
					{
						dip.setStatusDescription(statusInProgress);
					}
					if(dip.getStatus() == 2)
					{
						dip.setStatusDescription(statusDone);
					}
				}
				else
				{				
					dip.setStatusDescription(statusToDo);
				}
				if (stockCountScheduleId > 0) 
            	{
					dip.setStockCountScheduleId(rs.getLong(11));
            	}			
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
     * Selects active points visible to the web user under the department list rule, in active
     * departments or as the user's default item dispense point. The DTO receives the list of
     * points and the method returns their ids in the same order.
     */
    public List<Long> getAllActiveDistrPointIdsAndUpdateWebUser(ItemDispenseWebUserDTO webUserDTO) throws ServerArchipelException
    {
        List<ItemDispenseDistributionPointDTO> activeDistrPoints = new ArrayList<ItemDispenseDistributionPointDTO>();
        List<Long> distributionPointIds = new ArrayList<Long>();
        Connection con = Transaction.getConnection(); 
        PreparedStatement stmt = null; 
        ResultSet rs = null;
        try 
        { 
            String sqlStatement = 
                    "select DIP.DISTRIBUTIONPOINT_ID, WUC.CUSTOMER_ID, DIP.DESCRIPTION \r\n" + 
                    "  from DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, WEBUSERCUSTOMER WUC, WEBUSER WU \r\n" + 
                    " where DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID \r\n" + 
                    "   and DEP.CUSTOMER_ID = WUC.CUSTOMER_ID \r\n" + 
                    "   and ((exists (select 1 \r\n" + 
                    "                   from WEBUSERDEPARTMENT WUD \r\n" + 
                    "                  where WUD.WEBUSERCUSTOMER_ID = WUC.WEBUSERCUSTOMER_ID \r\n" + 
                    "                    and WUD.DEPARTMENT_ID = DEP.DEPARTMENT_ID)) or \r\n" + 
                    "       (not exists \r\n" + 
                    "        (select 1 \r\n" + 
                    "            from WEBUSERDEPARTMENT WUD \r\n" + 
                    "           where WUD.WEBUSERCUSTOMER_ID = WUC.WEBUSERCUSTOMER_ID))) \r\n" + 
                    "   and DIP.ACTIVE = ? \r\n" + 
                    "   and (DEP.ACTIVE = ? OR WU.ITEMDISPENSEDEFAULTDP_ID = DIP.DISTRIBUTIONPOINT_ID) \r\n" + 
                    "   and WUC.WEBUSER_ID = ? \r\n" + 
                    "   AND WU.WEBUSER_ID = WUC.WEBUSER_ID \r\n" + 
                    " order by DIP.DISTRIBUTIONPOINT_ID, DIP.DESCRIPTION \r\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, String.valueOf('Y'));
            stmt.setString(2, String.valueOf('Y'));
            stmt.setLong(3, webUserDTO.getWebUserID());
            rs = stmt.executeQuery();
            while(rs.next())
            {
                ItemDispenseDistributionPointDTO distrPoint = new ItemDispenseDistributionPointDTO();
                distrPoint.setId(rs.getLong(1));
                distrPoint.setCustomerId(rs.getLong(2));
                distrPoint.setDescription(rs.getString(3));
                activeDistrPoints.add(distrPoint);
                distributionPointIds.add(distrPoint.getId());
            }
            webUserDTO.setDistributionPointList(activeDistrPoints);
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return distributionPointIds;
    }


    /**
     * Always limits to customers whose default business unit is the session's current one or that
     * have activities processed in it, which is why that id is bound twice.
     */
    @Override
    public List<DistributionPoint> getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DistributionPoint> list = new ArrayList<DistributionPoint>();
        DistributionPoint dp = null;
        String sqlSelect = "select DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION, C.CUSTOMERNUMBER, C.NAME, D.DEPARTMENTNUMBER, D.DESCRIPTION, C.CUSTOMER_ID, D.DEPARTMENT_ID \n";
        String sqlFrom = " from DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C \n";
        String sqlWhere =
                " where DP.DEPARTMENT_ID = D.DEPARTMENT_ID \n   and D.CUSTOMER_ID = C.CUSTOMER_ID \n   and (C.DEFAULTBUSINESSUNIT_ID = ? or exists \n        (select 1 \n           from CUSTOMERACTIVITIES CA \n          where CA.CUSTOMER_ID = C.CUSTOMER_ID \n            and CA.PROCESSBUSINESSUNIT_ID = ? \n         ))";

        // Fields are checked here and again when binding, in the same order; a new condition must
        // be added at the same place in both blocks or the positions shift.
        if (sc != null) {
            SelectionCriteria.ConditionObject co = sc
                    .getConditionForField("customer");
            if (co != null) {
                sqlWhere += " and C.CUSTOMER_ID = ? ";
            }

            co = sc.getConditionForField("active");
            if (co != null) {
                sqlWhere += " and D.ACTIVE = ? and DP.ACTIVE= ? ";
            }

            co = sc.getConditionForField("active_YN");
            if (co != null) {
                sqlWhere += " and C.ACTIVE = ? ";
            }

            co = sc.getConditionForField("description");
            if (co != null) {
                sqlWhere += " and lower(DP.DESCRIPTION) like ? ";
            }

            co = sc.getConditionForField("filterOnCleanroomBatchId");
            if (co != null) {
                sqlFrom += " , CLEANROOMBATCHCUSTOMER CRBCUST ";
                sqlWhere +=
                        " and CRBCUST.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID and CRBCUST.CLEANROOMBATCH_ID = ? ";
            }

            co = sc.getConditionForField("filterOnCustomerRelated");
            if (co != null) {
                // This condition has no placeholder and binds nothing.
                sqlWhere += " and c.customerrelated > 2 ";
            }
        }

        String sqlStatement = sqlSelect + sqlFrom + sqlWhere;
        try {
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());

            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc
                        .getConditionForField("customer");
                if (co != null) {
                    // The condition values must be Long; only SQLException is caught below, so a
                    // failing cast is not passed to the handler.
                    stmt.setLong(index++, (Long) co.getValue());
                }

                co = sc.getConditionForField("active");
                if (co != null) {
                    stmt.setString(index++, "Y");
                    stmt.setString(index++, "Y");
                }

                co = sc.getConditionForField("active_YN");
                if (co != null) {
                    stmt.setString(index++, "Y");
                }

                co = sc.getConditionForField("description");
                if (co != null) {
                    // Operator 11 binds the lowered value followed by %, so "ab" matches
                    // descriptions starting with "ab"; 12 wraps it in %; any other operator
                    // compares the whole lowered value.
                    if (co.getRelOperator() == 11) {
                        stmt.setString(index++, String.valueOf(co.getValue()).toLowerCase() + "%");
                    } else if (co.getRelOperator() == 12) {
                        stmt.setString(index++, "%" + String.valueOf(co.getValue()).toLowerCase() + "%");
                    } else {
                        stmt.setString(index++, String.valueOf(co.getValue()).toLowerCase());
                    }
                }

                co = sc.getConditionForField("filterOnCleanroomBatchId");
                if (co != null) {
                    stmt.setLong(index++, (Long) co.getValue());
                }

            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                dp = new DistributionPoint(rs.getLong(1));
                dp.setDistributionPointNumber(rs.getLong(2));
                dp.setDescription(rs.getString(3));

                Department dep = new Department();
                dep.setCustomer(new Customer());
                dep.getCustomer().setNumber(rs.getLong(4));
                dep.getCustomer().setName(rs.getString(5));
                dep.setNumber(rs.getLong(6));
                dep.setDescription(rs.getString(7));

                dep.getCustomer().setID(rs.getLong(8));
                dep.setID(rs.getLong(9));

                dp.setDepartment(dep);

                list.add(dp);
            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    /**
     * Returns the point's delivery point id, or -1 when the point does not exist.
     */
    public long getDeliveryPointForDistributionPoint(long distributionPointId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long deliveryPointId = -1;

        try {
            String sqlStatement = "SELECT DIP.DELIVERYPOINT_ID \n" +
                    "FROM DISTRIBUTIONPOINT DIP \n" +
                    "WHERE DIP.DISTRIBUTIONPOINT_ID= ?";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, distributionPointId);

            rs = stmt.executeQuery();

            if (rs.next()) deliveryPointId = rs.getLong(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return deliveryPointId;
    }

    /**
     * UNION merges items found by primary id and by secondary id and drops identical rows; the
     * first row wins and null is returned when none matches or the query fails.
     */
    public DistributionPoint getDistributionPointForPrimaryOrSecondaryID(String idCode)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                    "SELECT WE.DISTRIBUTIONPOINT_ID, DP.DESCRIPTION \n" +
                            "  FROM UNIQUEITEM        UI, \n" +
                            "       UNIQUEITEMNONPOOL UIN, \n" +
                            "       WEAREREMPLOYMENT  WE, \n" +
                            "       DISTRIBUTIONPOINT DP  \n" +
                            " WHERE UI.UNIQUEITEM_ID = UIN.UNIQUEITEM_ID \n" +
                            "   AND UIN.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID \n" +
                            "   AND WE.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID    " +
                            "AND UI.PRIMARYID = ? \n" +
                            "    \n" +
                            "UNION    \n" +
                            "   \n" +
                            "SELECT WE.DISTRIBUTIONPOINT_ID, DP.DESCRIPTION  \n" +
                            "  FROM UNIQUEITEM        UI, \n" +
                            "       UNIQUEITEMNONPOOL UIN, \n" +
                            "       WEAREREMPLOYMENT  WE, \n" +
                            "       SECONDARYUNIQUEITEM SUI, \n" +
                            "       DISTRIBUTIONPOINT DP  \n" +
                            " WHERE UI.UNIQUEITEM_ID = UIN.UNIQUEITEM_ID \n" +
                            "   AND UIN.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID \n" +
                            "   AND SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID \n" +
                            "   AND WE.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID    " +
                            "AND SUI.SECONDARYID = ?";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setString(1, idCode);
            stmt.setString(2, idCode);

            rs = stmt.executeQuery();

            if (!rs.next()) return null;

            DistributionPoint dp = new DistributionPoint(rs.getLong(1));
            dp.setDescription(rs.getString(2));

            return dp;

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return null;

        } finally {
            DbUtils.close(rs, stmt);
        }

    }//end getDistributionPointForPrimaryOrSecondaryID(String idCode)

    /**
     * After insert: creates the bag protection record under the new point id, stores flex fields
     * and, with LINEN and a positive internal number, checks uniqueness and creates the production
     * customer. Updates of the production customer are handled before store instead.
     */
    @Override
    protected void actionsAfterCreate(DistributionPoint distributionPoint) throws ServerArchipelException {
        if (distributionPoint.getDistribPointBgProtection() != null) {
            distributionPoint.getDistribPointBgProtection().setID(distributionPoint.getID());
            genericCreate(distributionPoint.getDistribPointBgProtection(), DistribPointBgProtection.class);
        }
        dialogFlexFieldPDHelper.storeFlexFields(distributionPoint,
                "Distributionpoint");
        //extension Linen
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.LINEN) && distributionPoint.getInternalCustomerNo() > 0) {
            checkIfInternalCustomerNumberExists(distributionPoint);
            ProductionCustomer productionCustomer = createProductionCustomer(distributionPoint);
            pdProductionCustomer.create(productionCustomer);
        }

    }

    @Override
    protected void actionsAfterStore(DistributionPoint distributionPoint) throws ServerArchipelException {
        // After update only bag protection and flex fields are written; production customer
        // changes were already applied in actionsBeforeStore.
        if (distributionPoint.getDistribPointBgProtection() != null) {
            genericStore(distributionPoint.getDistribPointBgProtection(), DistribPointBgProtection.class);
        }
        dialogFlexFieldPDHelper.storeFlexFields(distributionPoint,
                "Distributionpoint");
    }

    /**
     * Returns one entry per standard delivery line of the route controls' consumption points, each
     * with its list of per-day delivery amounts. An empty routeControlIDs string returns an empty
     * list without querying.
     */
    public List<ConsumpPointProdDTO> getAllConsumptionPointProductsForRA(String routeControlIDs,
                                                                         Date routeDate,
                                                                         MobileDevice mobileDevice,
                                                                         List<Integer> weekNumberList) throws ServerArchipelException {

        List<ConsumpPointProdDTO> consumpPointProdDTOs = new ArrayList<>();

        if(routeControlIDs.isEmpty()) {
            return consumpPointProdDTOs;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean hasContractQuantityManagementModule =
                systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTQUANTITYMANAGEMENT);

        try {
            // A customer product list entry whose size definition has CODE '*' joins every size of
            // the point's entry. Circulating inventory is the sum of rental adjustments up to the
            // route date. The season filter keeps lines without season, seasons with a week in
            // weekNumberList and seasons with no weeks.
            String sqlStatement =
                    "select SDL.STANDARDDELIVERYLINE_ID,\r\n" + "       DP.DISTRIBUTIONPOINT_ID,\r\n" +
                            "       PLPC.PRODUCTLISTPERCUSTOMER_ID,\r\n" +
                            "       PLPD.PRODUCTLISTPERDISTRIBPOINT_ID,\r\n" +
                            "       SDL.FIXEDRENTQUANTITY as BILLEDQTY,\r\n" +
                            "       sum(RQY.QUANTITY) as CIRCULATINGINVENTORY,\r\n" +
                            "       DS.FREQUENCY as DELIVERYFREQUENCY,\r\n" +
                            "       (case when exists (select 1\r\n" + "                 from RENTALQTYADJUSTMENT RQY2\r\n" +
                            "                where RQY2.PRODUCTLISTPERDISTRIBPOINT_ID =\r\n" +
                            "                      PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\r\n" +
                            "                  and RQY2.ADJUSTMENTDATE > ?) then 'Y'\r\n" +
                            "       else 'N' end) as FUTURECICHANGE,\r\n" +
                            "       (case when exists (select 1\r\n" + "                 from STANDARDDELIVERYLINE SDL2\r\n" +
                            "                where SDL2.PRODUCTLISTPERDISTRIBPOINT_ID =\r\n" +
                            "                      PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\r\n" +
                            "                  and SDL2.DATEACTIVE > ?) then 'Y'\r\n" +
                            "         else 'N' end) as FUTUREBQCHANGE,\r\n" + "       SDL.SEASON_ID,\r\n" +
                            "       SA.DAY_ID,\r\n" + "       SA.AMOUNT\r\n" + "  from DISTRIBUTIONPOINT DP\r\n" +
                            "  join DEPARTMENT D\r\n" + "    on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" +
                            "  join PRODUCTLISTPERDISTRIBPOINT PLPD\r\n" +
                            "    on DP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID\r\n" +
                            "  join PRODUCTLISTPERCUSTOMER PLPC\r\n" +
                            "    on (PLPD.PRODUCT_ID = PLPC.PRODUCT_ID and\r\n" +
                            "       PLPD.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID and\r\n" +
                            "       (PLPD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID or\r\n" +
                            "       PLPC.SIZEDEFINITION_ID =\r\n" +
                            "       (select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = '*')))" +
                            "  join STANDARDDELIVERYLINE SDL\r\n" +
                            "    on SDL.PRODUCTLISTPERDISTRIBPOINT_ID =\r\n" +
                            "       PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\r\n" + "  join DELIVERYSCHEME DS\r\n" +
                            "    on SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n" +
                            "  left outer join RENTALQTYADJUSTMENT RQY\r\n" +
                            "    on (PLPD.PRODUCTLISTPERDISTRIBPOINT_ID =\r\n" +
                            "       RQY.PRODUCTLISTPERDISTRIBPOINT_ID and " +
                            " RQY.ADJUSTMENTDATE <= ? )\r\n" +
                            "  left outer join STANDARDDELIVERYAMOUNT SA\r\n" +
                            "    on (SA.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID)\r\n" +
                            " where PLPC.CUSTOMER_ID = D.CUSTOMER_ID\r\n" +
                            "   and PLPC.PRODUCTLISTPERCUSTOMER_ID in (" +
                            pdProductListPerCustomer
                                    .getPlpcStatementForRA(true, routeControlIDs,
                                            mobileDevice.isLoadOffCycleCustomers()) +
                            ")   and SDL.DATEACTIVE <= ? \r\n" + "    and SDL.DATEINACTIVE > ? \r\n" +
                            " \t\tand (SDL.SEASON_ID is null or exists\r\n" + "        (select 1\r\n" +
                            "           from SEASONWEEK SW\r\n" +
                            "          where SW.SEASON_ID = SDL.SEASON_ID\r\n" + "            and " +
                            PersistenceDelegate
                                    .prepareConditionsForSqlInSplitted("SW.WEEKNUMBER", weekNumberList,
                                            weekNumberList.size()) + ") or not exists\r\n" +
                            "        (select 1 from SEASONWEEK SW where SW.SEASON_ID = SDL.SEASON_ID)) " +
                            "group by DP.DISTRIBUTIONPOINT_ID,\r\n" + "          PLPC.PRODUCTLISTPERCUSTOMER_ID,\r\n" +
                            "          PLPD.PRODUCTLISTPERDISTRIBPOINT_ID,\r\n" +
                            "          SDL.FIXEDRENTQUANTITY,\r\n" + "          DS.FREQUENCY,\r\n" +
                            "          SDL.STANDARDDELIVERYLINE_ID,\r\n" + "          SDL.SEASON_ID,\r\n" +
                            "          SA.DAY_ID,\r\n" + "          SA.AMOUNT\r\n" +
                            " order by DP.DISTRIBUTIONPOINT_ID,\r\n" +
                            "          PLPC.PRODUCTLISTPERCUSTOMER_ID,\r\n" +
                            "          PLPD.PRODUCTLISTPERDISTRIBPOINT_ID,\r\n" +
                            "          SDL.STANDARDDELIVERYLINE_ID";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // Bind order: three route dates (future inventory change, future billing change,
            // adjustments up to the date), then the placeholders of the product list subquery
            // (two, or eight with off-cycle customers), then the active window dates.
            stmt.setDate(index++, routeDate);
            stmt.setDate(index++, routeDate);
            stmt.setDate(index++, routeDate);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 3);

            if (mobileDevice.isLoadOffCycleCustomers()) {
                stmt.setDate(index++, routeDate);
                stmt.setDate(index++, routeDate);
                stmt.setLong(index++, mobileDevice.getID());
                stmt.setString(index++, "Y");
                stmt.setDate(index++, routeDate);
                stmt.setInt(index++, 3);
            }

            stmt.setDate(index++, routeDate);
            stmt.setDate(index, routeDate);

            rs = stmt.executeQuery();

            long previousStandardDeliveryLineID = -1;
            // Rows are ordered so all rows of one standard delivery line are adjacent, one row per
            // delivery day; a new line id starts a new DTO, a repeated id only adds another day to
            // the last DTO.
            while (rs.next()) {
                index = 1;
                long standardDeliveryLineID = rs.getLong(index++);
                if (previousStandardDeliveryLineID != standardDeliveryLineID) {
                    previousStandardDeliveryLineID = standardDeliveryLineID;
                    ConsumpPointProdDTO consumpPointProdDTO = new ConsumpPointProdDTO();
                    consumpPointProdDTO.setConsumptionPoint_id(rs.getLong(index++));
                    consumpPointProdDTO.setCustomerProduct_id(rs.getLong(index++));
                    consumpPointProdDTO.setPlpd_id(rs.getLong(index++));
                    consumpPointProdDTO.setBillingQuantity(rs.getInt(index++));
                    consumpPointProdDTO.setCirculatingInventory(rs.getInt(index++));
                    consumpPointProdDTO.setDeliveryFrequency(rs.getInt(index++));
                    consumpPointProdDTO.setFutureCIChange("Y".equals(rs.getString(index++)));
                    consumpPointProdDTO.setFutureBQChange("Y".equals(rs.getString(index++)));
                    consumpPointProdDTO.setSeasonID(rs.getLong(index++));
                    addConsumpPointProdDel(rs, index, consumpPointProdDTO);
                    // With the module, the maximum equals current inventory plus the second value
                    // of the future adjustments: 40 plus 10 gives 50. Without it the maximum is 0.
                    if (hasContractQuantityManagementModule) { // the maximum quantity that can be rented is set in the consumptionpoint product
                        DTOTwoIntegers futureRQAs =
                                pdRentalQuantityAdjustment.getFutureRentalQuantitiesForPLPD(consumpPointProdDTO.getPlpd_id());
                        consumpPointProdDTO.setMaxCircInventory(consumpPointProdDTO.getCirculatingInventory() +
                                ((futureRQAs != null) ? futureRQAs.getValue2() : 0));
                    } else {
                        consumpPointProdDTO.setMaxCircInventory(0);
                    }
                    consumpPointProdDTOs.add(consumpPointProdDTO);
                } else {
                    // After reading the line id the index is 2; skipping 9 columns reaches column
                    // 11, the day, which is where the first branch also ends.
                    index += 9;
                    ConsumpPointProdDTO consumpPointProdDTO = consumpPointProdDTOs.get(consumpPointProdDTOs.size() - 1);
                    addConsumpPointProdDel(rs, index, consumpPointProdDTO);
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return consumpPointProdDTOs;

        } finally {
            DbUtils.close(rs, stmt);
        }

        return consumpPointProdDTOs;
    }

    /**
     * Copies product list id and frequency from the parent entry and reads day and quantity from
     * index and index plus 1. Without delivery amounts both read as 0.
     */
    private void addConsumpPointProdDel(ResultSet rs, int index, ConsumpPointProdDTO consumpPointProdDTO)
            throws SQLException {
        ConsumpPointProdDelDTO consumpPointProdDelDTO = new ConsumpPointProdDelDTO();
        consumpPointProdDelDTO.setPlpd_id(consumpPointProdDTO.getPlpd_id());
        consumpPointProdDelDTO.setDeliveryFrequency(consumpPointProdDTO.getDeliveryFrequency());
        consumpPointProdDelDTO.setDay_id(rs.getInt(index++));
        consumpPointProdDelDTO.setQuantity(rs.getInt(index));
        consumpPointProdDTO.getConsumpPointProdDelList().add(consumpPointProdDelDTO);
    }

    /**
     * Returns the point's description, an empty string when the query fails; a missing point
     * raises the exhausted-result error.
     */
    public String getDistributionPointDesc(long dpID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        String desc = "";

        try {
            sqlStatement = "select dp.description\r\n" + "  from distributionpoint dp\r\n" +
                    " where dp.distributionpoint_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, dpID);

            rs = stmt.executeQuery();
            if (!rs.next())
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            desc = rs.getString(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return desc;
    }

	/**
	 * Reads only the point's own columns plus production customer details, without cost center,
	 * delivery point or flex fields as in load. A failure still returns the object, possibly
	 * holding only its id.
	 */
	public DistributionPoint getInfo(long dpID) throws ServerArchipelException {
		DistributionPoint dpObj = new DistributionPoint(dpID);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(1, dpObj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, dpObj, 1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return dpObj;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dpObj;
	}

	/**
	 * Looks up a point by department and point number; returns -1 when none exists.
	 */
	public long getDistributionPointIdByNumber(long depId, long dpNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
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

	/**
	 * Returns a point with only department id and customer id, name and number, or null when the
	 * point is missing or the query fails.
	 */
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
				stmt.setLong(1, Long.parseLong(idCode));
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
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

	/**
	 * Counts active points whose active delivery point belongs to the customer; the customer is
	 * taken from the delivery point, not from the department.
	 */
	public long getNumberOfActiveDistributionPointsForCustomerID(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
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

	/**
	 * Returns the transport article count of the first standard delivery row found for the
	 * customer's active points, not a total; without rows, or with NULL, the result is 0.
	 */
	public long getNumberOfTransportArticlesForCustomerID(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement =
			        "select SD.NUMBEROFTRANSPORTARTICLES\r\n" + "  from STANDARDDELIVERY SD\r\n"
			                + " where SD.DISTRIBUTIONPOINT_ID in\r\n" + "       (select DP.DISTRIBUTIONPOINT_ID\r\n"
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

	/**
	 * Binds each entry's point id, then copies numbers, descriptions and customer name onto every
	 * entry with that id, so repeated ids all get filled. Entries without a row stay unchanged;
	 * each entry needs point, department and customer objects.
	 */
	public List<VariableServiceShortcutDetails> getVSButtonsInfo(List<VariableServiceShortcutDetails> list)
	        throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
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

	/**
	 * Runs two counts: departments per customer and points per department. An entry whose
	 * department has more than one point gets 2; otherwise one whose customer has more than one
	 * department gets 1; any other entry keeps its value. A customer with three departments and a
	 * department with one point gives 1; two points give 2.
	 */
	public List<VariableServiceShortcutDetails> determineLabelInfoOptions(List<VariableServiceShortcutDetails> list)
	        throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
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

			// The first pair is closed before the variables are reused; finally closes the second.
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

			list.stream().forEach(c -> {
				if ((countDistribPerDept.containsKey(c.getDepartment().getID()))
				        && (countDistribPerDept.get(c.getDepartment().getID()) > 1)) {
					c.setTextToShowOnBtn(2);
				}
			});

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

	/**
	 * Updates either the packing note remark or the delivery note remark with its end date and
	 * stamps user and time. The where clause also requires the department id, so a point outside
	 * that department is left unchanged without error.
	 */
	public void updateRemarkOnDistributionPoint(boolean isPackingNoteRemark,
	        long distrPointID,
	        long depID,
	        String remark,
	        Date endDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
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
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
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

	/**
	 * Returns description, point and department active flags and customer name and dates, or null
	 * when the point does not exist; department and customer carry no ids.
	 */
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
			if (rs.next()) {
				int index = 1;
				distributionPoint = new DistributionPoint(distributionPointID);
				distributionPoint.setDescription(rs.getString(index++));
				distributionPoint.setActive("Y".equals(rs.getString(index++)));
				distributionPoint.setDepartment(new Department());
				distributionPoint.getDepartment().setActive("Y".equals(rs.getString(index++)));
				distributionPoint.getDepartment().setCustomer(new Customer());
				distributionPoint.getDepartment().getCustomer().setName(rs.getString(index++));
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
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Returns the department's active points sorted by description, each with its delivery point
	 * code, description and active flag; points whose delivery point row is missing are left out
	 * by the join.
	 */
	public List<DistributionPoint> getDistributionPointsForDepartment(long departmentID)
	        throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DistributionPoint> distribPointList = new ArrayList<>();
		try {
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
			// idx is 1 when binding the only placeholder and is then reused to read columns 1 and
			// 2.
			int idx = 1;
			stmt.setLong(idx, distributionPointId);

			rs = stmt.executeQuery();
			if (rs.next()) {
				distributionPoint = new DistributionPointInfoDTO();
				distributionPoint.setDistributionPointID(distributionPointId);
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
