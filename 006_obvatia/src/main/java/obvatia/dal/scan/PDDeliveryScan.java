package obvatia.dal.scan;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.GarmentBatch;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryScan extends PersistenceDelegate<DeliveryScan>
{
	private PDSizeDefinition pdSizeDefinition;
	private PDBusinessUnit pdBusinessUnit;
	private PDPackingNote pdPackingNote;
	private PDUniqueItemRoute pdUniqueItemRoute;
	private PDRouteControlExtraInfo pdRouteControlExtraInfo;
	private ContractService contractService;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private DatabaseSettingsCache databaseSettingsCache;

	public PDDeliveryScan()
	{
		// Column order here sets the bind order in createStatement and the read order in loadInfo;
		// the three key columns come first.
		CREATE = "insert into DELIVERYSCAN (businessunit_id, scantimestamp, uniqueitem_link_id, customer_link_id, weareremployment_link_id, distributionpoint_link_id \t, deliverypoint_link_id, product_link_id, sizedefinition_link_id, finishingmethod_id, routecontrol_id, packingnote_id \t, fromstock, previousstay_id, systemuser_id, timestamp, reasoncode_id, plantdepartment_id \t, chargewashing, locker_id, batchnumber, outscannodelivery, internalprocessingbu_id, PLANNEDDELIVERYDATE, SCANSTATION  , GARMENTBATCH_ID ) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? \t, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// The key columns sit at the end in the WHERE clause, so createStatement binds them after
		// all the other values.
		STORE = "update DELIVERYSCAN set customer_link_id = ?, weareremployment_link_id = ?,  \tdistributionpoint_link_id = ?, deliverypoint_link_id = ?, product_link_id = ?, sizedefinition_link_id = ?, finishingmethod_id = ?, routecontrol_id = ?,  \tpackingnote_id = ?, fromstock = ?, previousstay_id = ?, systemuser_id = ?, timestamp = ?, reasoncode_id = ?,  \tplantdepartment_id = ?, chargewashing = ?, locker_id = ?, batchnumber = ?, outscannodelivery = ?, internalprocessingbu_id = ?, PLANNEDDELIVERYDATE = ?,  SCANSTATION = ?,  GARMENTBATCH_ID = ?   where businessunit_id = ? and          scantimestamp = ? and          uniqueitem_link_id = ? ";
		// The select list mirrors CREATE so loadInfo can read columns by one running index.
		LOAD = "select businessunit_id, scantimestamp, uniqueitem_link_id, customer_link_id, weareremployment_link_id, distributionpoint_link_id \t, deliverypoint_link_id, product_link_id, sizedefinition_link_id, finishingmethod_id, routecontrol_id, packingnote_id \t, fromstock, previousstay_id, systemuser_id, timestamp, reasoncode_id, plantdepartment_id \t, chargewashing, locker_id, batchnumber, outscannodelivery, internalprocessingbu_id, PLANNEDDELIVERYDATE  , SCANSTATION, GARMENTBATCH_ID from DELIVERYSCAN where businessunit_id = ?  and \tscantimestamp = ?  and \tuniqueitem_link_id = ? ";
		// Rows are identified by the composite key of business unit, scan timestamp and unique
		// item link.
		REMOVE = "delete from DELIVERYSCAN where businessunit_id = ? and scantimestamp = ? and uniqueitem_link_id = ?";
	}

	/**
	 * Returns the scans matching the criteria. The WHERE 0=0 lets each filter be appended with
	 * AND. Any exception goes to the server exception handler, and the result may then be null.
	 */
	@Override
	public ArrayList<DeliveryScan> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		String sqlStatement;
		String sqlWhere;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DeliveryScan> al = null;

		try
		{
			sqlStatement = "SELECT BUSINESSUNIT_ID, SCANTIMESTAMP, UNIQUEITEM_LINK_ID, CUSTOMER_LINK_ID, WEAREREMPLOYMENT_LINK_ID,        DISTRIBUTIONPOINT_LINK_ID, DELIVERYPOINT_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID,        ROUTECONTROL_ID, PACKINGNOTE_ID, FROMSTOCK, PREVIOUSSTAY_ID,        SYSTEMUSER_ID, TIMESTAMP, REASONCODE_ID,  PLANTDEPARTMENT_ID, CHARGEWASHING, LOCKER_ID, BATCHNUMBER, OUTSCANNODELIVERY, INTERNALPROCESSINGBU_ID, PLANNEDDELIVERYDATE FROM DELIVERYSCAN WHERE 0=0 ";
			sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
			{
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
				sqlStatement = sqlStatement.concat("order by DISTRIBUTIONPOINT_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID");
			}
			stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when a WHERE fragment was added, so the placeholder count
			// matches the SQL text.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The fetch size serves only as a first capacity hint; the list grows as rows are
			// read.
			al = new ArrayList<DeliveryScan>(rs.getFetchSize());
			setDeliveryScansFields(rs, al);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return (al);
	}

	/**
	 * Reads rows by fixed column position, so it must stay in step with the select list in
	 * getCollection.
	 */
	private void setDeliveryScansFields(ResultSet rs, ArrayList<DeliveryScan> al) throws SQLException
	{
		while (rs.next())
		{
			long id = rs.getLong(1);

			DeliveryScan deliveryscan = new DeliveryScan();
			deliveryscan.setBusinessUnit(new BusinessUnit(rs.getLong(1)));
			deliveryscan.setScanTimeStamp(rs.getTimestamp(2));
			deliveryscan.setUniqueItemLink(new UniqueItemLink(rs.getLong(3)));
			deliveryscan.setCustomerLink(new CustomerLink(rs.getLong(4)));
				// For nullable IDs the code calls wasNull right after getLong, because getLong
				// returns 0 for SQL NULL and a 0 must not become a link.
				id = rs.getLong(5);
			if (rs.wasNull())
				deliveryscan.setWearerEmploymentLink(null);
			else
				deliveryscan.setWearerEmploymentLink(new WearerEmploymentLink(id));
			deliveryscan.setDistributionPointLink(new DistributionPointLink(rs.getLong(6)));
				id = rs.getLong(7);
			if (rs.wasNull())
				deliveryscan.setDeliveryPointLink(null);
			else
				deliveryscan.setDeliveryPointLink(new DeliveryPointLink(id));
			deliveryscan.setProductLink(new ProductLink(rs.getLong(8)));
			deliveryscan.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(9)));
			deliveryscan.setFinishingMethod(new FinishingMethod(rs.getLong(10)));
			long routeControlId = rs.getLong(11);
			if(rs.wasNull())
				deliveryscan.setRouteControl(null);
			else
				deliveryscan.setRouteControl(new RouteControl(routeControlId));
			long packingNoteId = rs.getLong(12);
			if(rs.wasNull())
				deliveryscan.setPackingNote(null);
			else
				deliveryscan.setPackingNote(new PackingNote(packingNoteId));
			// Flags are stored as "Y"/"N"; any other value, including NULL, reads as false.
			deliveryscan.setFromStock("Y".equals(rs.getString(13)));
			long previousStayId = rs.getLong(14);
			if(rs.wasNull())
				deliveryscan.setPreviousStay(null);
			else
				deliveryscan.setPreviousStay(new Stay(previousStayId));
			deliveryscan.setSystemUserID(rs.getLong(15));
			deliveryscan.setTimestamp(rs.getTimestamp(16));
			long reasonCodeId = rs.getLong(17);
			if(rs.wasNull())
				deliveryscan.setReasonCode(null);
			else
				deliveryscan.setReasonCode(new ReasonCode(reasonCodeId));
			long plantDepartmentId = rs.getLong(18);
			if(rs.wasNull())
				deliveryscan.setPlantDepartment(null);
			else
				deliveryscan.setPlantDepartment(new PlantDepartment(plantDepartmentId));
			deliveryscan.setChargeWashing("Y".equals(rs.getString(19)));
			long lockerId = rs.getLong(20);
			if(rs.wasNull())
				deliveryscan.setLocker(null);
			else
				deliveryscan.setLocker(new Locker(lockerId));
			deliveryscan.setBatchNumber(rs.getString(21));
			deliveryscan.setOutScanNoDelivery(rs.getInt(22));
			long internalProcessingBuId = rs.getLong(23);
			if(rs.wasNull())
				deliveryscan.setInternalProcessingBU(null);
			else
				deliveryscan.setInternalProcessingBU(new BusinessUnit(internalProcessingBuId));
			// Reading stops at the planned delivery date because getCollection does not select the
			// scan station or the garment batch.
			int idx = 24;
			deliveryscan.setPlannedDeliveryDate(rs.getDate(idx++));
			al.add(deliveryscan);
		}
	}

	/**
	 * Fills the given scan from its row found by the composite key that is already set on it.
	 * Columns are read in the order of LOAD.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryScan po) throws Exception
	{
		ResultSet rs = null;

		try
		{
			DeliveryScan deliveryscan = (DeliveryScan)po;
			stmt.setLong(1, deliveryscan.getBusinessUnit().getID());
			// The key timestamp is bound without milliseconds here, as the UPDATE and DELETE keys
			// are, so lookups match rows keyed on whole seconds.
			stmt.setTimestamp(2, removeMilliseconds(deliveryscan.getScanTimeStamp()));
			stmt.setLong(3, deliveryscan.getUniqueItemLink().getID());
			rs = stmt.executeQuery();

			if (rs.next())
			{
				int idx = 1;
				long id = rs.getLong(idx++);
				deliveryscan.setBusinessUnit(new BusinessUnit(id));
				deliveryscan.setScanTimeStamp(rs.getTimestamp(idx++));
				deliveryscan.setUniqueItemLink(new UniqueItemLink(rs.getLong(idx++)));
				deliveryscan.setCustomerLink(new CustomerLink(rs.getLong(idx++)));
					id = rs.getLong(idx++);
				if (rs.wasNull())
					deliveryscan.setWearerEmploymentLink(null);
				else
					deliveryscan.setWearerEmploymentLink(new WearerEmploymentLink(id));
				deliveryscan.setDistributionPointLink(new DistributionPointLink(rs.getLong(idx++)));
					id = rs.getLong(idx++);
				if (rs.wasNull())
					deliveryscan.setDeliveryPointLink(null);
				else
					deliveryscan.setDeliveryPointLink(new DeliveryPointLink(id));
				deliveryscan.setProductLink(new ProductLink(rs.getLong(idx++)));
				deliveryscan.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(idx++)));
				deliveryscan.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				long routeControlId = rs.getLong(idx++);
				if(rs.wasNull())
					deliveryscan.setRouteControl(null);
				else
					deliveryscan.setRouteControl(new RouteControl(routeControlId));
				long packingNoteId = rs.getLong(idx++);
				if(rs.wasNull())
					deliveryscan.setPackingNote(null);
				else
					deliveryscan.setPackingNote(new PackingNote(packingNoteId));
				deliveryscan.setFromStock("Y".equals(rs.getString(idx++)));
				long previousStayId = rs.getLong(idx++);
				if(rs.wasNull())
					deliveryscan.setPreviousStay(null);
				else
					deliveryscan.setPreviousStay(new Stay(previousStayId));
				deliveryscan.setSystemUserID(rs.getLong(idx++));
				deliveryscan.setTimestamp(rs.getTimestamp(idx++));
				long reasonCodeId = rs.getLong(idx++);
				if(rs.wasNull())
					deliveryscan.setReasonCode(null);
				else
					deliveryscan.setReasonCode(new ReasonCode(reasonCodeId));
				long plantDepartmentId = rs.getLong(idx++);
				if(rs.wasNull())
					deliveryscan.setPlantDepartment(null);
				else
					deliveryscan.setPlantDepartment(new PlantDepartment(plantDepartmentId));
				deliveryscan.setChargeWashing("Y".equals(rs.getString(idx++)));
				long lockerId = rs.getLong(idx++);
				if(rs.wasNull())
					deliveryscan.setLocker(null);
				else
					deliveryscan.setLocker(new Locker(lockerId));
				deliveryscan.setBatchNumber(rs.getString(idx++));
				deliveryscan.setOutScanNoDelivery(rs.getInt(idx++));
				long internalProcessingBuId = rs.getLong(idx++);
				if(rs.wasNull())
					deliveryscan.setInternalProcessingBU(null);
				else
					deliveryscan.setInternalProcessingBU(new BusinessUnit(internalProcessingBuId));
				deliveryscan.setPlannedDeliveryDate(rs.getDate(idx++));
				deliveryscan.setScanStation(rs.getString(idx++));
				long garmentBatchId = rs.getLong(idx++);
				if(rs.wasNull())
					deliveryscan.setGarmentBatch(null);
				else
					deliveryscan.setGarmentBatch(new GarmentBatch(garmentBatchId));				
			} else
				throw new SQLException("", "", 1403);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Shared body of create and store. The flag decides whether the key is bound first for an
	 * insert or last for an update.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
	{
		DeliveryScan deliveryscan = (DeliveryScan)po;
		createStatement(stmt, sysUserID, createOperation, deliveryscan); 
		
		int rows = stmt.executeUpdate();
		// An update that matches no row is raised as the 1403 "not found" error instead of passing
		// silently; inserts are not checked because they either add a row or throw.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);
		// No generated key exists for this table, since the key is business unit, scan time and
		// unique item, so zero is returned for both create and store.
		return 0;
	}

	private void createStatement(PreparedStatement stmt, long sysUserID, boolean createOperation, 	DeliveryScan deliveryscan) throws SQLException 
	{
		// One binder serves both CREATE and STORE. CREATE takes the three key columns first, and
		// STORE takes them last in its WHERE clause. Every value in between must stay in the same
		// order as the column lists in both SQL strings.
		int idx = 1;
		if (createOperation)
		{
			stmt.setLong(idx++, deliveryscan.getBusinessUnit().getID());
			stmt.setTimestamp(idx++, deliveryscan.getScanTimeStamp());
			stmt.setLong(idx++, deliveryscan.getUniqueItemLink().getID());
		}
		stmt.setLong(idx++, deliveryscan.getCustomerLink().getID());
		if (deliveryscan.getWearerEmploymentLink() != null)
			stmt.setLong(idx++, deliveryscan.getWearerEmploymentLink().getID());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		stmt.setLong(idx++, deliveryscan.getDistributionPointLink().getID());
		// A delivery point link with an ID of zero or less is written as NULL, so an empty link
		// placeholder never reaches the foreign key column.
		if (deliveryscan.getDeliveryPointLink() != null && deliveryscan.getDeliveryPointLink().getID() > 0)
			stmt.setLong(idx++, deliveryscan.getDeliveryPointLink().getID());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		stmt.setLong(idx++, deliveryscan.getProductLink().getID());
		stmt.setLong(idx++, deliveryscan.getSizeDefinitionLink().getID());
		stmt.setLong(idx++, deliveryscan.getFinishingMethod().getID());
		if (deliveryscan.getRouteControl() != null)
			stmt.setLong(idx++, deliveryscan.getRouteControl().getID());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		if (deliveryscan.getPackingNote() != null)
			stmt.setLong(idx++, deliveryscan.getPackingNote().getID());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		// Booleans are written as "Y"/"N" to match how they are read back.
		stmt.setString(idx++, deliveryscan.isFromStock() ? "Y" : "N");
		if (deliveryscan.getPreviousStay() != null)
			stmt.setLong(idx++, deliveryscan.getPreviousStay().getID());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		// The row timestamp is always set to the server's current time on each insert or update;
		// any timestamp already on the object is ignored.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (deliveryscan.getReasonCode() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, deliveryscan.getReasonCode().getID());
		if (deliveryscan.getPlantDepartment() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, deliveryscan.getPlantDepartment().getID());
		stmt.setString(idx++, deliveryscan.isChargeWashing() ? "Y" : "N");
		if (deliveryscan.getLocker() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, deliveryscan.getLocker().getID());
		stmt.setString(idx++, deliveryscan.getBatchNumber());
		stmt.setInt(idx++, deliveryscan.getOutScanNoDelivery());
		if (deliveryscan.getInternalProcessingBU() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, deliveryscan.getInternalProcessingBU().getID());
		stmt.setDate(idx++, deliveryscan.getPlannedDeliveryDate());
		stmt.setString(idx++, deliveryscan.getScanStation());
		if (deliveryscan.getGarmentBatch() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, deliveryscan.getGarmentBatch().getID());
		if (!createOperation)
		{
			stmt.setLong(idx++, deliveryscan.getBusinessUnit().getID());
			// The key timestamp for the WHERE clause has its milliseconds removed, matching how
			// LOAD binds it, so the update finds the row that LOAD would read.
			stmt.setTimestamp(idx++, removeMilliseconds(deliveryscan.getScanTimeStamp()));
			stmt.setLong(idx++, deliveryscan.getUniqueItemLink().getID());
		}
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryScan po, long sysUserID) throws Exception
	{
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryScan po, long sysUserID) throws Exception
	{
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Convenience overload that passes null for the final argument of the full variant.
	 */
	public void setDeliveryScansToProcess(long businessUnitID, long distributionPointID, long deliveryPointID, long routeControlID, long packingNoteID, long plantDepartmentID) throws ServerArchipelException 
	{
		setDeliveryScansToProcess(businessUnitID, distributionPointID, deliveryPointID, routeControlID, packingNoteID, plantDepartmentID, null);
	}
}
