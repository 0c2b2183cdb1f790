/*
 * Persists and queries DELIVERYSCAN rows, which record scanned items before and after they are put
 * on a packing note. Each row is keyed by business unit, scan timestamp and unique item link. The
 * constructor sets the CREATE, STORE, LOAD and REMOVE strings that the inherited persistence base
 * prepares; loadInfo, createOrStore and createStatement bind those strings in the column order
 * they list. Every other method builds its own SQL on the connection of the current Transaction to
 * select pending scans, link them to a packing note by setting PACKINGNOTE_ID, reroute them, count
 * them or delete them. Most dynamic queries add optional clauses and later bind parameters under
 * the same conditions, so the SQL-building code and the binding code must be changed together.
 */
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
import obvatia.bl.delivery.PackingNoteLine;
import java.sql.Date;
import java.util.Iterator;
import java.util.List;
import obvatia.bl.ABSModules;
import obvatia.bl.customer.DepartmentLink;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import java.time.LocalDate;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.util.Collections;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.Stop;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;
import java.text.SimpleDateFormat;
import obvatia.bl.POUpdateInfo;
import obvatia.exceptions.RecordChangedException;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.TransportArticle;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dto.delivery.DTODeliveryScan;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.scan.UniqueItemRoute;

/**
 * Spring repository bean that holds only collaborators and no per-call state; the fields below are
 * read by the query methods that need plant lookups, descriptions, packing note data, or module
 * and setting checks.
 */
@Repository
public class PDDeliveryScan extends PersistenceDelegate<DeliveryScan>
{
	/**
	 * Gives the size description in the plant language when the customer-language subselect in
	 * getDeliveryScansPerWearerToInvoice returns null.
	 */
	private PDSizeDefinition pdSizeDefinition;
	/**
	 * Maps a business unit ID to its plant ID; these plant IDs feed the plant-department filter
	 * binds and the soil-and-clean plant checks.
	 */
	private PDBusinessUnit pdBusinessUnit;
	/**
	 * Supplies the delivery date of a packing note and the list of packing notes of a stop.
	 */
	private PDPackingNote pdPackingNote;
	/**
	 * Determines the planned route, stop, route control and date used by
	 * setDeliveryScanDeliveryInfo.
	 */
	private PDUniqueItemRoute pdUniqueItemRoute;
	/**
	 * Reads the truck load status for a route and driving date in setDeliveryScanDeliveryInfo.
	 */
	private PDRouteControlExtraInfo pdRouteControlExtraInfo;
	/**
	 * Fallback source of the next delivery date when the unique item route gives no planned date.
	 */
	private ContractService contractService;
	/**
	 * Module and setting checks decide which SQL clauses and binds several methods build, so the
	 * same call can produce different statements on different installations.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	/**
	 * Provides the company short name that getAllNotProcessedDeliveryScans compares with three
	 * customer codes.
	 */
	private DatabaseSettingsCache databaseSettingsCache;

	public PDDeliveryScan()
	{
		// Inserts all 26 columns. The placeholder order is exactly the order in which
		// createStatement binds values on the create path, with the key columns first.
		CREATE = "insert into DELIVERYSCAN (businessunit_id, scantimestamp, uniqueitem_link_id, customer_link_id, weareremployment_link_id, distributionpoint_link_id \t, deliverypoint_link_id, product_link_id, sizedefinition_link_id, finishingmethod_id, routecontrol_id, packingnote_id \t, fromstock, previousstay_id, systemuser_id, timestamp, reasoncode_id, plantdepartment_id \t, chargewashing, locker_id, batchnumber, outscannodelivery, internalprocessingbu_id, PLANNEDDELIVERYDATE, SCANSTATION  , GARMENTBATCH_ID ) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? \t, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// Updates the 23 non-key columns and finds the row by the three key columns, which
		// createStatement binds last when createOperation is false.
		STORE = "update DELIVERYSCAN set customer_link_id = ?, weareremployment_link_id = ?,  \tdistributionpoint_link_id = ?, deliverypoint_link_id = ?, product_link_id = ?, sizedefinition_link_id = ?, finishingmethod_id = ?, routecontrol_id = ?,  \tpackingnote_id = ?, fromstock = ?, previousstay_id = ?, systemuser_id = ?, timestamp = ?, reasoncode_id = ?,  \tplantdepartment_id = ?, chargewashing = ?, locker_id = ?, batchnumber = ?, outscannodelivery = ?, internalprocessingbu_id = ?, PLANNEDDELIVERYDATE = ?,  SCANSTATION = ?,  GARMENTBATCH_ID = ?   where businessunit_id = ? and          scantimestamp = ? and          uniqueitem_link_id = ? ";
		// Selects the same 26 columns in the same order as CREATE. loadInfo reads them with a
		// running index, so adding a column means changing both places.
		LOAD = "select businessunit_id, scantimestamp, uniqueitem_link_id, customer_link_id, weareremployment_link_id, distributionpoint_link_id \t, deliverypoint_link_id, product_link_id, sizedefinition_link_id, finishingmethod_id, routecontrol_id, packingnote_id \t, fromstock, previousstay_id, systemuser_id, timestamp, reasoncode_id, plantdepartment_id \t, chargewashing, locker_id, batchnumber, outscannodelivery, internalprocessingbu_id, PLANNEDDELIVERYDATE  , SCANSTATION, GARMENTBATCH_ID from DELIVERYSCAN where businessunit_id = ?  and \tscantimestamp = ?  and \tuniqueitem_link_id = ? ";
		// Deletes one row by its composite key. deleteDuplicateNotProcessedDeliveryScans also
		// prepares this string and binds key values read from a select.
		REMOVE = "delete from DELIVERYSCAN where businessunit_id = ? and scantimestamp = ? and uniqueitem_link_id = ?";
	}

	/**
	 * Appends the criteria from getSQLWhere to a select that starts with WHERE 0=0, so any
	 * generated clause can simply be joined with AND. The rows are then mapped by
	 * setDeliveryScansFields.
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
			// The 24 columns here must stay in the positions that setDeliveryScansFields reads.
			// SCANSTATION and GARMENTBATCH_ID are not selected, so the returned objects leave
			// those fields unset.
			sqlStatement = "SELECT BUSINESSUNIT_ID, SCANTIMESTAMP, UNIQUEITEM_LINK_ID, CUSTOMER_LINK_ID, WEAREREMPLOYMENT_LINK_ID,        DISTRIBUTIONPOINT_LINK_ID, DELIVERYPOINT_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID,        ROUTECONTROL_ID, PACKINGNOTE_ID, FROMSTOCK, PREVIOUSSTAY_ID,        SYSTEMUSER_ID, TIMESTAMP, REASONCODE_ID,  PLANTDEPARTMENT_ID, CHARGEWASHING, LOCKER_ID, BATCHNUMBER, OUTSCANNODELIVERY, INTERNALPROCESSINGBU_ID, PLANNEDDELIVERYDATE FROM DELIVERYSCAN WHERE 0=0 ";
			sqlWhere = getSQLWhere(sc);
			// The ORDER BY is added only together with a criteria clause; without criteria the
			// rows come back in whatever order the database returns them.
			if (sqlWhere != null)
			{
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
				sqlStatement = sqlStatement.concat("order by DISTRIBUTIONPOINT_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID");
			}
			stmt = con.prepareStatement(sqlStatement);
			// doBindVariables fills the placeholders that getSQLWhere produced for the same
			// criteria object, so it runs only when a clause was appended.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The fetch size is only an initial capacity hint; the list grows as rows are added.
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
	 * Turns each row of a 24-column delivery scan select into a DeliveryScan and appends it to the
	 * given list. Nullable foreign keys are read with getLong and then checked with wasNull,
	 * because getLong returns 0 for SQL NULL; such keys become null references. Required link
	 * columns are wrapped directly, so a NULL there becomes a link with ID 0. The caller owns and
	 * closes the result set.
	 */
	private void setDeliveryScansFields(ResultSet rs, ArrayList<DeliveryScan> al) throws SQLException
	{
		while (rs.next())
		{
			long id = rs.getLong(1);

			DeliveryScan deliveryscan = new DeliveryScan();
			// Column 1 is read again here for the business unit; columns 1 to 3 form the key.
			deliveryscan.setBusinessUnit(new BusinessUnit(rs.getLong(1)));
			deliveryscan.setScanTimeStamp(rs.getTimestamp(2));
			deliveryscan.setUniqueItemLink(new UniqueItemLink(rs.getLong(3)));
			deliveryscan.setCustomerLink(new CustomerLink(rs.getLong(4)));
				// wasNull must be called right after the getLong it refers to; moving any other
				// read between them would test the wrong column.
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
			// Any value other than "Y", including NULL, gives false. The same rule holds for the
			// charge washing flag in column 19.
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
			// getInt returns 0 for NULL, so a NULL outscan no-delivery value reads as 0.
			deliveryscan.setOutScanNoDelivery(rs.getInt(22));
			long internalProcessingBuId = rs.getLong(23);
			if(rs.wasNull())
				deliveryscan.setInternalProcessingBU(null);
			else
				deliveryscan.setInternalProcessingBU(new BusinessUnit(internalProcessingBuId));
			// Column 24, the planned delivery date, is the last column this mapper reads; getDate
			// returns null for NULL.
			int idx = 24;
			deliveryscan.setPlannedDeliveryDate(rs.getDate(idx++));
			al.add(deliveryscan);
		}
	}

	/**
	 * Binds the three key values to the prepared LOAD statement and reads the single matching row
	 * into the given object. When no row matches it throws SQLException with vendor code 1403, the
	 * same code createOrStore raises when an update finds no row. The statement belongs to the
	 * caller; only the result set is closed here.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryScan po) throws Exception
	{
		ResultSet rs = null;

		try
		{
			DeliveryScan deliveryscan = po;
			stmt.setLong(1, deliveryscan.getBusinessUnit().getID());
			// The timestamp is bound with milliseconds removed. This is the same form the store
			// path uses in its WHERE clause and updatePNDeliveryScans uses for its lookups.
			stmt.setTimestamp(2, removeMilliseconds(deliveryscan.getScanTimeStamp()));
			stmt.setLong(3, deliveryscan.getUniqueItemLink().getID());
			rs = stmt.executeQuery();

			if (rs.next())
			{
				// Columns are read with a running index in the order of the LOAD string, so the
				// index must match that string position by position.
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
				// The last three columns (planned delivery date, scan station and garment batch)
				// exist only in the 26-column LOAD select, not in the 24-column mapper.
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
	 * Binds the object through createStatement and runs the insert or update. The return value is
	 * always 0 because the key comes from the object, not from a generated value. An update that
	 * changes no row raises SQLException with vendor code 1403; the row count of an insert is not
	 * checked.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
	{
		DeliveryScan deliveryscan = (DeliveryScan)po;
		createStatement(stmt, sysUserID, createOperation, deliveryscan); 
		
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);
		return 0;
	}

	/**
	 * Binds one DeliveryScan to either CREATE or STORE. On create the three key columns take
	 * positions 1 to 3 and the 23 value columns follow at 4 to 26. On store the value columns take
	 * 1 to 23 and the key goes to 24 to 26 for the WHERE clause. For example, the customer link is
	 * bound at 4 when creating and at 1 when storing. Optional references are bound as NULL of
	 * type NUMERIC when absent.
	 */
	private void createStatement(PreparedStatement stmt, long sysUserID, boolean createOperation, 	DeliveryScan deliveryscan) throws SQLException 
	{
		int idx = 1;
		if (createOperation)
		{
			stmt.setLong(idx++, deliveryscan.getBusinessUnit().getID());
			// On create the scan timestamp is bound as the object holds it; on store the key
			// timestamp is bound with milliseconds removed.
			stmt.setTimestamp(idx++, deliveryscan.getScanTimeStamp());
			stmt.setLong(idx++, deliveryscan.getUniqueItemLink().getID());
		}
		// Customer, distribution point, product, size definition and finishing method are
		// dereferenced without a null check, so all five must be set before create or store.
		stmt.setLong(idx++, deliveryscan.getCustomerLink().getID());
		if (deliveryscan.getWearerEmploymentLink() != null)
			stmt.setLong(idx++, deliveryscan.getWearerEmploymentLink().getID());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		stmt.setLong(idx++, deliveryscan.getDistributionPointLink().getID());
		// A delivery point link with ID 0 or below is stored as NULL. makeDeliveryScan can produce
		// ID -1 when getDeliveryPointForMakeDeliveryScan finds nothing, and that value lands here.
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
		// Booleans are stored as "Y" or "N".
		stmt.setString(idx++, deliveryscan.isFromStock() ? "Y" : "N");
		if (deliveryscan.getPreviousStay() != null)
			stmt.setLong(idx++, deliveryscan.getPreviousStay().getID());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		// The system user column takes the caller's sysUserID argument, not the value held in the
		// object.
		stmt.setLong(idx++, sysUserID);
		// The TIMESTAMP column always gets the current time of the write, whatever the object's
		// timestamp field holds.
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
		// The key columns for the STORE WHERE clause are bound last, after the 23 value columns.
		if (!createOperation)
		{
			stmt.setLong(idx++, deliveryscan.getBusinessUnit().getID());
			stmt.setTimestamp(idx++, removeMilliseconds(deliveryscan.getScanTimeStamp()));
			stmt.setLong(idx++, deliveryscan.getUniqueItemLink().getID());
		}
	}

	/**
	 * Inserts through the shared binder with the create layout.
	 */
	@Override
	public long create(PreparedStatement stmt, DeliveryScan po, long sysUserID) throws Exception
	{
		return createOrStore(stmt, po, sysUserID, true);
	}

	/**
	 * Updates through the shared binder with the store layout; a missing row raises SQLException
	 * with vendor code 1403.
	 */
	@Override
	public void store(PreparedStatement stmt, DeliveryScan po, long sysUserID) throws Exception
	{
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Same as the seven-argument version, but without the unique-item planned delivery date
	 * filter.
	 */
	public void setDeliveryScansToProcess(long businessUnitID, long distributionPointID, long deliveryPointID, long routeControlID, long packingNoteID, long plantDepartmentID) throws ServerArchipelException 
	{
		setDeliveryScansToProcess(businessUnitID, distributionPointID, deliveryPointID, routeControlID, packingNoteID, plantDepartmentID, null);
	}

	/**
	 * Links pending delivery scans to a packing note, one packing note line at a time. For each
	 * line, scans with no packing note that match the business unit, distribution point, delivery
	 * point, product, size definition and finishing method get PACKINGNOTE_ID, TIMESTAMP and
	 * SYSTEMUSER_ID set. Lines with any no-charge quantity use the second statement, which also
	 * sets CHARGEWASHING to "N". Nothing is updated when the packing note has no lines.
	 */
	public void setDeliveryScansToProcess(long businessUnitID, long distributionPointID, long deliveryPointID,
			long routeControlID, long packingNoteID, long plantDepartmentID, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt1 = null;
		PreparedStatement stmt2 = null;
		try {

			// Loads the lines of the packing note; each line gives the product, size and finishing
			// method to match.
			List<PackingNoteLine> pnl = this.genericLoadAll(packingNoteID, PackingNoteLine.class);
			if (!(pnl == null || pnl.isEmpty())) {
				// The Oracle hint asks the optimizer to use index XSPDELIVERYSCAN. The condition
				// nvl(packingnote_id, 0) = 0 matches scans whose packing note is NULL or 0.
				String sqlStatement1 = " update /*+ index(deliveryscan, XSPDELIVERYSCAN) */ deliveryscan "
						+ " set packingnote_id = ?, "
						+ "     timestamp = ?, "
						+ "     SYSTEMUSER_ID = ? "
						+ " where businessunit_id = ? "
						+ " and nvl(packingnote_id, 0) = 0 and distributionpoint_link_id = ? "
						+ " and deliverypoint_link_id = ? "
						+ " and product_link_id = ? "
						+ " and sizedefinition_link_id = ? "
						+ " and finishingmethod_id = ? ";
				// Optional filters: a positive plant department or a positive route control each
				// add a bound condition. A route control of -2 adds a literal condition for scans
				// without a route and needs no bind. Any other route value, such as -1, adds no
				// route filter.
				if (plantDepartmentID > 0) {
					sqlStatement1 += "and plantdepartment_id = ? ";
				}
				if (routeControlID > 0) {
					sqlStatement1 += "and routecontrol_id = ? ";
				}
				if (routeControlID == -2) {
					sqlStatement1 += "and nvl(routecontrol_id, 0) = 0 ";
				}
				// When a date is given, scans whose unique item is planned for delivery after that
				// date are left out.
				if (date != null) {
					sqlStatement1 += " and not exists(select 1 from uniqueitem ui where ui.uniqueitem_id = uniqueitem_link_id and ui.planneddeliverydate > ?) ";
				}

				// Same text as the first statement plus CHARGEWASHING. The extra placeholder
				// shifts every later bind by one, so the optional binds start at 11 here and at 10
				// in the first statement.
				String sqlStatement2 = " update /*+ index(deliveryscan, XSPDELIVERYSCAN) */ deliveryscan "
						+ " set packingnote_id = ?, "
						+ "     timestamp = ?, "
						+ "     SYSTEMUSER_ID = ?, "
						+ "     chargewashing = ? "
						+ " where businessunit_id = ? "
						+ " and nvl(packingnote_id, 0) = 0 and distributionpoint_link_id = ? "
						+ " and deliverypoint_link_id = ? "
						+ " and product_link_id = ? "
						+ " and sizedefinition_link_id = ? "
						+ " and finishingmethod_id = ? ";
				if (plantDepartmentID > 0) {
					sqlStatement2 += "and plantdepartment_id = ? ";
				}
				if (routeControlID > 0) {
					sqlStatement2 += "and routecontrol_id = ? ";
				}
				if (routeControlID == -2) {
					sqlStatement2 += "and nvl(routecontrol_id, 0) = 0 ";
				}
				if (date != null) {
					sqlStatement2 += " and not exists(select 1 from uniqueitem ui where ui.uniqueitem_id = uniqueitem_link_id and ui.planneddeliverydate > ?) ";
				}

				stmt1 = con.prepareStatement(sqlStatement1);
				stmt2 = con.prepareStatement(sqlStatement2);
				PackingNoteLine pl = null;
				// Each update sets PACKINGNOTE_ID, so a later line with the same product, size and
				// finishing method finds no pending scans left for that combination.
				for (Iterator<PackingNoteLine> it = pnl.iterator(); it.hasNext();) {
					pl = it.next();
					// lines with any free-of-charge quantity are marked as not charged for washing
					if (pl.getNoChargeActiveSeason() > 0 || pl.getNoChargeFirstIssue() > 0
							|| pl.getNoChargeFirstIssueCog() > 0) {
						stmt2.setLong(1, packingNoteID);
						stmt2.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
						// The system user comes from the session of this persistence delegate.
						stmt2.setLong(3, this.getSysUserID());
						stmt2.setString(4, "N");
						stmt2.setLong(5, businessUnitID);
						stmt2.setLong(6, distributionPointID);
						stmt2.setLong(7, deliveryPointID);
						stmt2.setLong(8, pl.getProduct().getID());
						stmt2.setLong(9, pl.getSizeDefinition().getID());
						stmt2.setLong(10, pl.getFinishingMethod().getID());
						// Example: plant department 5, route control 7 and a date give binds 5 at
						// 11, 7 at 12 and the date at 13. Without the plant department, 7 moves to
						// 11 and the date to 12.
						int idx = 11;
						if (plantDepartmentID > 0) {
							stmt2.setLong(idx++, plantDepartmentID);
						}
						if (routeControlID > 0) {
							stmt2.setLong(idx++, routeControlID);
						}
						if (date != null) {
							stmt2.setDate(idx++, date);
						}
						stmt2.executeUpdate();
					}
					else {
						stmt1.setLong(1, packingNoteID);
						stmt1.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
						stmt1.setLong(3, this.getSysUserID());
						stmt1.setLong(4, businessUnitID);
						stmt1.setLong(5, distributionPointID);
						stmt1.setLong(6, deliveryPointID);
						stmt1.setLong(7, pl.getProduct().getID());
						stmt1.setLong(8, pl.getSizeDefinition().getID());
						stmt1.setLong(9, pl.getFinishingMethod().getID());
						// Same optional bind order as the other branch, one position earlier
						// because this statement has no CHARGEWASHING placeholder.
						int idx = 10;
						if (plantDepartmentID > 0) {
							stmt1.setLong(idx++, plantDepartmentID);
						}
						if (routeControlID > 0) {
							stmt1.setLong(idx++, routeControlID);
						}
						if (date != null) {
							stmt1.setDate(idx++, date);
						}
						stmt1.executeUpdate();
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Both statements are closed inside their own try, so a close failure is reported
			// separately from a query failure.
			try {
				if (stmt1 != null) {
					stmt1.close();
				}
				if (stmt2 != null) {
					stmt2.close();
				}
			} catch (Exception e2) {
				ExceptionHandlerServer.handle(e2);
			}
		}
	}

 /**
   * Gets the deliveryscans pending to be sent to a delivery note.
   *
   * @return the pending deliveryscans
   * @throws ServerArchipelException
   */
  public List<DeliveryScan> getDeliveryScansForDeliveryNote(long processingBusinessUnitID, 
                                                            long customerID, 
                                                            long departmentID, 
                                                            long distributionPointID,
                                                            long routeControlID,
                                                            long processingPlantDepartmentID,
                                                            boolean calledFromScansAndCountsDialog,
                                                            boolean calledFromBatchDNDialog,
                                                            boolean calledFromOutscanDialog,
                                                            long deliveryPointID,
                                                            boolean soilAndClean,
                                                            Date deliveryDate,
                                                            long internalBusinessUnitId, 
                                                            long internalPlantDepartmentId, 
                                                            int plantDepartmentSelection, 
                                                            int    deliveryDateSelectionMode, 
                                                            ArrayList<Long> deliveryPoints, 
                                                            boolean useRouteDateOnly,
                                                            long garmentBatchID,
                                                            SelectionCriteria sc,
                                                            boolean fromOSB,
                                                            long cleanroomBatchID 
    ) throws ServerArchipelException
  {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    java.lang.String sqlStatement = null;
    java.lang.String lockStatement = ""; 
    // Raw list; the declared return type is List<DeliveryScan>, and only DeliveryScan objects are
    // added to it.
    java.util.ArrayList deliveryScanList = new java.util.ArrayList();
    // Set when the criteria carry the TSPacking marker; it adds a workstation condition and its
    // bind.
    boolean calledFromTSPacking = false;
    // These two module checks add the internal processing business unit condition and the batch
    // number condition, with their binds, in both the main query and the lock query.
    boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
    boolean hasCleanroomBatchesModule = systemSettingsAndModulesMgr.hasModule(ABSModules.CLEANROOMBATCHES);
    
    try {
      // Filter for planned delivery date only when called from one of the dialogs
      // and scanning by route is set.
      boolean applyRouteDateFilter = (calledFromScansAndCountsDialog ||
                                      calledFromBatchDNDialog ||
                                      calledFromOutscanDialog) && 
                                      systemSettingsAndModulesMgr.getBooleanSettingValue("SCANBYROUTE") &&
                                      deliveryDateSelectionMode == 1;
      
      // The processing plant feeds the plant-department filter binds. In the soil-and-clean
      // branches it is also the plant compared against when no plant department is given.
      long processingPlantID     = pdBusinessUnit.getPlantIdForBusinessUnitId(processingBusinessUnitID);
      // The internal plant is -1 without the internal calculation module; the scans-and-counts
      // override of plantDepartmentSelection tests for that value.
      long internalPlantId = hasInternalCalc ? pdBusinessUnit.getPlantIdForBusinessUnitId(internalBusinessUnitId) : -1;
      ArrayList<Long> shipmentListLineIDsClause = null;
      
      if (sc != null) {
        // Look for TSPacking condition. This indicates that we are coming from TSPacking.
        // We remove it from the collection as it is not a real filter.
        SelectionCriteria.ConditionObject co = sc.getConditionForField("TSPacking");
        if (co != null) {
          calledFromTSPacking = true;
          sc.removeCondition(co);
        }
        
        // If the selection criteria contains a shipmentlistline_id condition, the deliveryscans
        // are restricted to the uniqueitems issued on those shipmentlistlines.
        co = sc.getConditionForField("shipmentlistline_id");
        if (co != null) {
          // The condition value is taken as a list of shipment list line IDs.
          shipmentListLineIDsClause = (ArrayList)co.getValue();
          sc.removeCondition(co);
        }
      }
      
      
      // First branch: pending scans (packing note NULL or 0) with their delivery point code,
      // product packing sequence, distribution point remarks, department and customer numbers, and
      // flags. Column 22 is the constant 0 read as the delivery note adjustment. The left join
      // keeps scans whose item is not in UNIQUEITEM. Placeholders appear in this order: the route
      // date when applyRouteDateFilter holds, the business unit, then the internal business unit
      // when the module is active.
      sqlStatement = 
          "select d.customer_link_id, d.distributionpoint_link_id, d.routecontrol_id, d.scantimestamp, d.uniqueitem_link_id \n" +
          "       , d.deliverypoint_link_id, ddpy.code, d.product_link_id, d.sizedefinition_link_id, d.finishingmethod_id \n" +
          "       , s.deliverypoint_id, sdpy.code, p.packingsequence, s.distributionpointnumber ,s.remarkondeliverynote, s.remarkonpackingnote \n" +
          "       , e.departmentnumber, c.customernumber, d.chargewashing, d.fromstock, u.customerowned, 0, d.outscannodelivery \n" +
          " from deliveryscan d left outer join uniqueitem u  on d.uniqueitem_link_id = u.uniqueitem_id \n" +
          "     , distributionpoint s, product p, department e, customer c,  deliverypoint_link ddpy, deliverypoint sdpy \n" +
          " where nvl(d.packingnote_id, 0) = 0 \n" +
          "      and s.department_id = e.department_id \n" +
          "      and e.customer_id = c.customer_id \n" +
          "      and d.deliverypoint_link_id = ddpy.deliverypoint_link_id \n" +
          "      and s.deliverypoint_id = sdpy.deliverypoint_id \n" +
          ((applyRouteDateFilter)?
          " and NVL(d.planneddeliverydate, to_date('01-01-1900', 'dd-mm-yyyy')) <= ? \n":
          "") +
          "      and d.businessunit_id = ? " + 
          (hasInternalCalc ? " and d.internalprocessingbu_id = ? ": "") + "\n";
      
      // Each optional clause below is bound later in the same order: customer, route control,
      // distribution point, department, batch number, plant department filter, delivery point,
      // delivery point list, workstation, then the OSB date.
      if (customerID > 0) {
        sqlStatement += "      and d.customer_link_id = ? \n";
      }
      
      // A positive route control filters on that route only when useRouteDateOnly is false; with
      // useRouteDateOnly, any scan with a route qualifies.
      if (routeControlID > 0 && !useRouteDateOnly) {
        sqlStatement += "      and d.routecontrol_id = ? \n";
      }
      if (useRouteDateOnly) {
        sqlStatement += "      and d.routecontrol_id is not null \n";
      }
      // -2 selects the scans without a route.
      if (routeControlID == -2L) {
        sqlStatement += "      and nvl(d.routecontrol_id, 0) = 0 \n";
      }
      if (distributionPointID > 0) {
        sqlStatement += "      and d.distributionpoint_link_id = ? \n";
      }
      if (departmentID > 0) {
        sqlStatement += "      and s.department_id = ? \n";
      }
      // Both sides use nvl with -1, and the bound value is cleanroomBatchID itself. So scans with
      // no batch number match only when cleanroomBatchID is -1.
      if (hasCleanroomBatchesModule) {
        sqlStatement += "      and nvl(d.batchnumber,-1) = nvl(?,-1) \n" ;
      }
      
      // When we are called from one of the dialogs on the tstree we need to consider all
      // possible cases with plantdepartment and party settings like we have on the
      // scansandcounttree.
      if (!calledFromScansAndCountsDialog && !calledFromBatchDNDialog) {
        // Outside the two dialogs, only a positive processing plant department adds a filter.
        if (processingPlantDepartmentID > 0) {
          sqlStatement += "      and d.plantdepartment_id = ? \n";
        }
      } else {
        // If we come from an allowed party and we choose all parties, it is because we
        // have no parties and we only select our own plant.
        plantDepartmentSelection = ((calledFromScansAndCountsDialog && 
                                     internalPlantId != -1 && 
                                     internalPlantDepartmentId == -1) ? 
                                     4 : 
                                     plantDepartmentSelection);
        
        // The helper returns SQL with placeholders. bindVariablesForPlantDepartmentFilter later
        // fills them with the same selection and IDs and returns the next free index.
        sqlStatement += PDUniqueItemHelper.getSqlForPlantDepartmentFilter("d.plantdepartment_id", 
                                                                          hasInternalCalc, 
                                                                          internalPlantDepartmentId, 
                                                                          processingPlantDepartmentID, 
                                                                          plantDepartmentSelection);
      }

      if (deliveryPointID > 0) {
        sqlStatement += "      and d.deliverypoint_link_id = ? \n";
      }
      
      // One placeholder per delivery point ID, bound in list order.
      if(deliveryPoints != null && !deliveryPoints.isEmpty()){
        sqlStatement += "      and d.deliverypoint_link_id in (" + getParams(deliveryPoints.size() ) + ") \n";
      }

      sqlStatement += 
          "      and d.distributionpoint_link_id = s.distributionpoint_id \n" +
          "      and d.product_link_id = p.product_id \n";
          
      // The garment batch ID is concatenated as a numeric literal, so it needs no bind. Only scans
      // whose item has a garmentbatchscan of scantype 1 in that batch remain.
      if (garmentBatchID > 0) {
        sqlStatement += 
            "and exists (select 1 from garmentbatchscan gbsc where\n" +
            "gbsc.uniqueitem_id = d.uniqueitem_link_id\n" +
            "and gbsc.scantype=1\n" +
            "and gbsc.garmentbatch_id = " + garmentBatchID + ")\n";
      }

      if (calledFromTSPacking) {
        // When from TSPacking define also the workstation filter.
        sqlStatement += " and d.scanstation = ?";
      }
      
      // Restricts the result to items issued on the given shipment list lines; no parameter is
      // bound for this clause here.
      if (shipmentListLineIDsClause != null) {
        sqlStatement += " and exists (select 1 \n" + 
                        "          from issuehistory ih \n" +
                        "          join shipmentlistline shl \n" + 
                        "            on shl.shipmentlistline_id = ih.shipmentlistline_id \n" + 
                        "         where ih.uniqueitem_link_id = u.uniqueitem_id \n" + 
                        "           and " + prepareConditionsForOptimizedSqlIn("shl.shipmentlistline_id", shipmentListLineIDsClause) + ")";
      }

      // backup statement for lock
      lockStatement = sqlStatement.substring(0);
      
      // The OSB filter applies to the unique item's planned delivery date. It is appended after
      // lockStatement was copied, so it is not part of the lock query.
      if(fromOSB){
        sqlStatement +=
          "      and (u.planneddeliverydate <= ? or u.planneddeliverydate is null)\n";      
      }
      
      // With soilAndClean, two UNION branches add pending rows from DELIVERYVARIATIONS (origin 1
      // or 5) and from CLEANCOUNTDELIVERY dated on or before deliveryDate. Each row is added only
      // when no pending delivery scan exists for the same distribution point, product, size and
      // finishing method. Their columns are padded to match the first branch's 23: no route
      // control or item, "Y" for charge washing, "N" for the two flags, -1 as adjustment and 0 as
      // outscan value.
      if (soilAndClean) {
        
        sqlStatement += 
            " UNION \n" +
            "select d1.customer_id, a1.distributionpoint_id, null,a1.deliverydate,null,b1.deliverypoint_id, dpy.code,a1.product_id, a1.sizedefinition_id, \n" +
            "       a1.finishingmethod_id, b1.deliverypoint_id, dpy.code,p1.packingsequence, b1.distributionpointnumber, b1.remarkondeliverynote, b1.remarkonpackingnote, \n" +
            "       c1.departmentnumber, d1.customernumber, 'Y', 'N', 'N', -1, 0 \n" +
            "from deliveryvariations a1, distributionpoint b1, department c1, customer d1, product p1, deliverypoint dpy \n" +
            "where a1.origin in ( 1, 5) and nvl(a1.packingnote_id, 0) = 0 \n" +
            "      and a1.distributionpoint_id = b1.distributionpoint_id \n" +
            "      and b1.department_id = c1.department_id \n" +
            "      and dpy.deliverypoint_id = b1.deliverypoint_id \n" +
            "      and c1.customer_id = d1.customer_id \n" +
            "      and a1.product_id = p1.product_id \n";
        // Placeholders of the second branch, in text order: customer, department, delivery date,
        // plant department or plant, customer activities business units. Then come the not-exists
        // plant department or plant, business unit, internal business unit and distribution point.
        // The binds under "Second part" follow this order.
        if (customerID > 0) {
          sqlStatement += "      and d1.customer_id = ? ";
        }
        if (departmentID > 0) {
          sqlStatement += "      and c1.department_id = ? ";
        }
        sqlStatement += " AND a1.deliverydate <= ? ";
        // With internal calculation, the variation's plant department is compared with the
        // internal plant department, or with the internal plant when called from scans and counts.
        // Without the module, a NULL or 0 department also passes.
        if (hasInternalCalc) {
          if (internalPlantDepartmentId > 0) {
            sqlStatement += "                            and a1.plantdepartment_id = ? \n";
          } else if (calledFromScansAndCountsDialog) {
            sqlStatement += "      AND ? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = a1.plantdepartment_id) \n";
          }
        } else {
          if (processingPlantDepartmentID > 0) {
            sqlStatement += "                            and (NVL(a1.plantdepartment_id, 0) = 0 OR a1.plantdepartment_id = ?) \n" ;
          } else if (calledFromScansAndCountsDialog) {
            sqlStatement += "      AND (NVL(a1.plantdepartment_id, 0) = 0 OR (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = a1.plantdepartment_id)) ) \n";
          }
        }
         
        // Customeractivities check is only performed when we are called from the scansandcounts dialog
        // or from OSB. The processing business unit must exist in the customeractivities table.
        if (calledFromScansAndCountsDialog || fromOSB) {
          // The processing business unit is bound here. With internal calculation, the extra
          // PDCustomerActivities filter is filled by the bind code with the internal business unit
          // twice.
          sqlStatement += " \n" +
          "      and EXISTS (SELECT 1 \n" +
          "                  FROM customeractivities ca, productgroup pg \n" +
          "                  WHERE ca.customer_id = d1.customer_id \n" +
          "                        AND ca.activity_id = pg.activity_id \n" +
          "                        AND pg.productgroup_id = p1.productgroup_id \n" +
          "                        AND ca.processbusinessunit_id = ?" + 
          (hasInternalCalc ? " AND " + PDCustomerActivities.getInternalCalcFilterForAllowedSql() : "") + 
          "                 ) \n";
          } 
        // The not-exists part hides a variation when a pending delivery scan already covers its
        // distribution point and item type, so the same goods are not listed twice.
        sqlStatement +=
            "      and not exists (select 1 from deliveryscan ds, uniqueitem ui \n" +
            "                      where ds.distributionpoint_link_id = a1.distributionpoint_id \n" +
            "                            and nvl(ds.packingnote_id, 0) = 0 \n";
        if (processingPlantDepartmentID > 0) {
          sqlStatement += "                            and ds.plantdepartment_id = ? \n" ;
        } else if (calledFromScansAndCountsDialog) {
          sqlStatement += "      AND ? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = ds.plantdepartment_id) \n";
        }
        sqlStatement +=
            "and ds.businessunit_id = ?\n" + 
            (hasInternalCalc ? " and ds.internalprocessingbu_id = ? \n" : "") + 
            "                            and ds.uniqueitem_link_id = ui.uniqueitem_id \n" +
            "                            and ui.product_id = a1.product_id \n" +
            "                            and ui.sizedefinition_id = a1.sizedefinition_id \n" +
            "                            and ui.finishingmethod_id = a1.finishingmethod_id) \n";
        if (distributionPointID > 0) {
          sqlStatement += "      and a1.distributionpoint_id = ? ";
        }
        
        
        // Third branch: clean count deliveries, built like the variations branch but with the
        // customer activities check placed last, which is why its binds also come last.
        sqlStatement +=
          " UNION \n" + 
          "select d2.customer_id, a2.distributionpoint_id, null,a2.deliverydate,null,b2.deliverypoint_id, dpy.code,a2.product_id, a2.sizedefinition_id, \n" +
          "       a2.finishingmethod_id, b2.deliverypoint_id, dpy.code,p2.packingsequence, b2.distributionpointnumber, b2.remarkondeliverynote, b2.remarkonpackingnote, \n" +
          "       c2.departmentnumber, d2.customernumber, 'Y', 'N', 'N', -1, 0 \n" +
          "from cleancountdelivery a2, distributionpoint b2, department c2, customer d2, product p2, deliverypoint dpy \n" +
          "where nvl(a2.packingnote_id, 0) = 0 \n" +
          "      and a2.distributionpoint_id = b2.distributionpoint_id \n" +
          "      and b2.department_id = c2.department_id \n" +
          "      and dpy.deliverypoint_id = b2.deliverypoint_id \n" +
          "      and c2.customer_id = d2.customer_id \n" +
          "      and a2.product_id = p2.product_id \n" ;
        if (customerID > 0) {
          sqlStatement += "      and d2.customer_id = ? \n";
        }
        if (departmentID > 0) {
          sqlStatement += "      and c2.department_id = ? \n";
        }
        sqlStatement += "      and a2.deliverydate <= ? \n";
        sqlStatement +=
            "      and not exists (select 1 from deliveryscan ds2, uniqueitem ui2 \n" +
            "                      where ds2.distributionpoint_link_id = a2.distributionpoint_id \n" +
            "                            and nvl(ds2.packingnote_id, 0) = 0 \n";
        if (processingPlantDepartmentID > 0) {
          sqlStatement += "                            and ds2.plantdepartment_id = ? \n" ;
        } else if (calledFromScansAndCountsDialog) {
          sqlStatement += "      AND ? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = ds2.plantdepartment_id) \n";
        }
        sqlStatement +=
            " and ds2.businessunit_id = ? \n" + 
            (hasInternalCalc ? " and ds2.internalprocessingbu_id = ? " : "") + 
            "                            and ds2.uniqueitem_link_id = ui2.uniqueitem_id \n" +
            "                            and ui2.product_id = a2.product_id \n" +
            "                            and ui2.sizedefinition_id = a2.sizedefinition_id \n" +
            "                            and ui2.finishingmethod_id = a2.finishingmethod_id) \n";
        if (distributionPointID > 0) {
          sqlStatement += "      and a2.distributionpoint_id = ? \n";
        }
        // Customeractivities check is only performed when we are called from the scansandcounts dialog
        // or from OSB. The processing business unit must exist in the customeractivities table.
          
        if (calledFromScansAndCountsDialog || fromOSB) {
            sqlStatement += " \n" +
            "      and EXISTS (SELECT 1 \n" +
            "                  FROM customeractivities ca, productgroup pg, product p \n" +
            "                  WHERE ca.customer_id = d2.customer_id \n" +
            "                        AND ca.activity_id = pg.activity_id \n" +
            "                        AND pg.productgroup_id = p.productgroup_id \n" +
            "                        AND p.product_id = a2.product_id \n" +
            "                       AND ca.processbusinessunit_id = ? \n" + 
            (hasInternalCalc ? " AND " + PDCustomerActivities.getInternalCalcFilterForAllowedSql() : "") + 
            "                 ) \n";
        }      
        // A query with UNION must order by column positions: 2 distribution point, 6 delivery
        // point link, 10 finishing method, 7 delivery point code, 8 product, 9 size definition, 5
        // unique item.
        sqlStatement += " order by 2, 6, 10, 7, 8, 9, 5 ";
        
      } else { // Not a soilandclean search
        // Without the union, the same grouping is expressed by column names, ending with the
        // unique item.
        sqlStatement += "order by  d.distributionpoint_link_id, d.deliverypoint_link_id, s.deliverypoint_id, d.product_link_id, d.sizedefinition_link_id, d.finishingmethod_id, d.uniqueitem_link_id ";

      }

      stmt = con.prepareStatement(sqlStatement);
      // Binds follow the placeholders in text order. Every condition below repeats the condition
      // used while building the SQL, so changing one without the other shifts all later indexes.
      int index = 1;
      if (applyRouteDateFilter) {
        stmt.setDate(index++, deliveryDate);
      }
      stmt.setLong(index++, processingBusinessUnitID);

      if (hasInternalCalc) {
        stmt.setLong(index++, internalBusinessUnitId);
      }
      
      if (customerID > 0) {
        stmt.setLong(index++, customerID);
      }
      if (routeControlID > 0 && !useRouteDateOnly) {
        stmt.setLong(index++, routeControlID);
      }
      if (distributionPointID > 0) {
        stmt.setLong(index++, distributionPointID);
      }
      if (departmentID > 0) {
        stmt.setLong(index++, departmentID);
      }
      if(hasCleanroomBatchesModule) {
        stmt.setLong(index++, cleanroomBatchID);
      }
      // When we are called from one of the dialogs on the tstree we need to consider all
      // possible cases with plantdepartment and party settings like we have on the
      // scansandcounttree.
      if ((!calledFromScansAndCountsDialog && !calledFromBatchDNDialog)) {
        if (processingPlantDepartmentID > 0) {
          stmt.setLong(index++, processingPlantDepartmentID);
        }
      } else {
        // Returns the next free index after the plant-department placeholders; the last argument
        // is the plant of the session's current business unit.
        index = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, 
                                                                         index, 
                                                                         plantDepartmentSelection, 
                                                                         hasInternalCalc, 
                                                                         internalPlantDepartmentId, 
                                                                         processingPlantDepartmentID, 
                                                                         processingPlantID, 
                                                                         internalPlantId, 
                                                                         getSession().getCurrentBusinessUnit().getPlant().getID());
      }
      if (deliveryPointID > 0) {
        stmt.setLong(index++, deliveryPointID);
      }
      
      if(deliveryPoints != null && !deliveryPoints.isEmpty()) {
        for(Long delPointId : deliveryPoints) {
          stmt.setLong(index++, delPointId);
        }
      }

      if (calledFromTSPacking) {
        stmt.setString(index++, getSession().getWorkstationCode());
      }
      
      // The OSB date is bound after the workstation code because its clause was appended after the
      // shipment list condition and before the union branches.
      if(fromOSB){
        stmt.setDate(index++, deliveryDate);
      }

      if (soilAndClean) {
        // Second part.
        if (customerID > 0) {
          stmt.setLong(index++, customerID);
        }
        if (departmentID > 0) {
          stmt.setLong(index++, departmentID);
        }
        // The delivery date bound here limits the variations to those dated on or before it.
        stmt.setDate(index++, deliveryDate);
        
        if (hasInternalCalc) {
          if (internalPlantDepartmentId > 0) {
            stmt.setLong(index++, internalPlantDepartmentId);
          } else if (calledFromScansAndCountsDialog) {
            stmt.setLong(index++, internalPlantId);
          }
        } else {
          if (processingPlantDepartmentID > 0) {
            stmt.setLong(index++, processingPlantDepartmentID);
          } else if (calledFromScansAndCountsDialog) {
            stmt.setLong(index++, processingPlantID);
          }
        }

        // With internal calculation, the customer activities filter needs the internal business
        // unit twice after the processing business unit.
        if (calledFromScansAndCountsDialog || fromOSB){
          stmt.setLong(index++, processingBusinessUnitID);
          if (hasInternalCalc) {
            stmt.setLong(index++, internalBusinessUnitId);
            stmt.setLong(index++, internalBusinessUnitId);
          }
        }
        if (processingPlantDepartmentID > 0) {
          stmt.setLong(index++, processingPlantDepartmentID);
        } else if (calledFromScansAndCountsDialog) {
          stmt.setLong(index++, processingPlantID);
        }
        stmt.setLong(index++, processingBusinessUnitID);
        if (hasInternalCalc) {
          stmt.setLong(index++, internalBusinessUnitId);
        }
        if (distributionPointID > 0) {
          stmt.setLong(index++, distributionPointID);
        }
        // Third part.
        if (customerID > 0) {
          stmt.setLong(index++, customerID);
        }
        if (departmentID > 0) {
          stmt.setLong(index++, departmentID);
        }
        stmt.setDate(index++, deliveryDate);
        if (processingPlantDepartmentID > 0) {
          stmt.setLong(index++, processingPlantDepartmentID);
        } else if (calledFromScansAndCountsDialog) {
          stmt.setLong(index++, processingPlantID);
        }
        stmt.setLong(index++, processingBusinessUnitID);
        if (hasInternalCalc) {
          stmt.setLong(index++, internalBusinessUnitId);
        }
        if (distributionPointID > 0) {
          stmt.setLong(index++, distributionPointID);
        }
        
        if (calledFromScansAndCountsDialog || fromOSB){
          stmt.setLong(index++, processingBusinessUnitID);
          if (hasInternalCalc) {
            stmt.setLong(index++, internalBusinessUnitId);
            // The last bind does not advance the index because nothing follows.
            stmt.setLong(index, internalBusinessUnitId);
          }
        }
      }

      // Records whether the row's own delivery point was NULL, so the fallback columns 11 and 12
      // are used instead.
      boolean isNull = false;
      DeliveryScan ds = null;
      CustomerLink cl = null;
      DistributionPointLink dpl = null;
      DepartmentLink dl = null;
      rs = stmt.executeQuery();
      // Each row is read by position: customer, distribution point, route control, scan time,
      // item, delivery point and its code, product, size, finishing method. Then come the
      // distribution point's delivery point and code, and the remaining numbers and flags.
      while (rs.next()) {
        index = 1;
        ds = new DeliveryScan();
        cl = new CustomerLink(rs.getLong(index++));
        ds.setCustomerLink(cl);
        dpl = new DistributionPointLink(rs.getLong(index++));
        // The route may be null for scans created without a route.
        long id = rs.getLong(index++);
        if (rs.wasNull()) {
          ds.setRouteControl(null);
        } else {
          ds.setRouteControl(new RouteControl(id));
        }
        ds.setScanTimeStamp(rs.getTimestamp(index++));
        ds.setUniqueItemLink(new UniqueItemLink(rs.getLong(index++)));
        id = rs.getLong(index++);
        // Without a delivery point on the row, the one of the distribution point is used below.
        if (rs.wasNull()) {
          ds.setDeliveryPointLink(null);
          isNull = true;
        } else {
          ds.setDeliveryPointLink(new DeliveryPointLink(id));
          isNull = false;
        }
        // The code column is always read to keep the index in step, but it is kept only when the
        // row has a delivery point.
        String code = rs.getString(index++);
        if(ds.getDeliveryPointLink() != null){
          ds.getDeliveryPointLink().setCode(code);
        }
        ds.setProductLink(new ProductLink(rs.getLong(index++)));
        ds.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(index++)));
        ds.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
        // Column 11 is the distribution point's own delivery point. Example: a row with a NULL
        // delivery point and distribution point delivery point 42 gets link 42 with the code from
        // column 12; otherwise column 12 is skipped.
        id = rs.getLong(index++);
        if (isNull) {
          ds.setDeliveryPointLink( new DeliveryPointLink(id));
          ds.getDeliveryPointLink().setCode(rs.getString(index++));
        } else {
          index++;
        }
        ds.setTotalNumberOfPieces(rs.getInt(index++));
        // Column 15 (remark on delivery note) is stored as the description and column 16 (remark
        // on packing note) as the legacy distribution point number.
        dpl.setDistributionPointNumber(rs.getLong(index++));
        dpl.setDescription(rs.getString(index++));
        dpl.setLegacyDistributionPointNumber(rs.getString(index++));
        // The department link has ID -1; only its number and customer are filled.
        dl = new DepartmentLink(-1L);
        dl.setDepartmentNumber(rs.getLong(index++));
        cl.setCustomerNumber(rs.getLong(index++));
        dl.setCustomerLink(cl);
        dpl.setDepartmentLink(dl);
        ds.setDistributionPointLink(dpl);
        ds.setChargeWashing("Y".equals(rs.getString(index++)));
        ds.setFromStock("Y".equals(rs.getString(index++))); 
        ds.getUniqueItemLink().setCustomerOwned("Y".equals(rs.getString(index++)));
        ds.setDelNotAdjustment(rs.getInt(index++));
        ds.setOutScanNoDelivery(rs.getInt(index++));
        // The business unit comes from the argument, not from the row; union rows have no business
        // unit of their own.
        ds.setBusinessUnit(new BusinessUnit(processingBusinessUnitID));
        deliveryScanList.add(ds);
      }
      
      // Reference for lock.
      if(soilAndClean){
        // The first statement is closed before the variable is reused for the lock query.
        stmt.close();
        // Execute the same SQL, but doing the necessary stuff to create the lock.
        stmt = con.prepareStatement(lockStatement + " for update of d.packingnote_id nowait ");
        
        // The binds repeat the first branch's order and stop after the workstation code, because
        // the lock copy holds neither the OSB date nor the union branches.
        index = 1;
        if (applyRouteDateFilter) {
          stmt.setDate(index++, deliveryDate);
        }
        stmt.setLong(index++, processingBusinessUnitID);

        // This bind condition must match the placeholders that lockStatement actually contains.
        if (hasInternalCalc) {
          stmt.setLong(index++, internalBusinessUnitId);
        }
        
        if (customerID > 0) {
          stmt.setLong(index++, customerID);
        }
        if (routeControlID > 0 && !useRouteDateOnly) {
          stmt.setLong(index++, routeControlID);
        }
        if (distributionPointID > 0) {
          stmt.setLong(index++, distributionPointID);
        }
        if (departmentID > 0) {
          stmt.setLong(index++, departmentID);
        }
        if(hasCleanroomBatchesModule) {
          stmt.setLong(index++, cleanroomBatchID);
        }
        
        if ((!calledFromScansAndCountsDialog && !calledFromBatchDNDialog )) {
          if (processingPlantDepartmentID > 0) {
            stmt.setLong(index++, processingPlantDepartmentID);
          }
        } else {
          index = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, 
                                                                           index, 
                                                                           plantDepartmentSelection, 
                                                                           hasInternalCalc, 
                                                                           internalPlantDepartmentId, 
                                                                           processingPlantDepartmentID, 
                                                                           processingPlantID, 
                                                                           internalPlantId, 
                                                                           getSession().getCurrentBusinessUnit().getPlant().getID());
        }
        
        if (deliveryPointID > 0) {
          stmt.setLong(index++, deliveryPointID);
        }
        
        if(deliveryPoints != null && !deliveryPoints.isEmpty()) {
          for(Long delPointId : deliveryPoints) {
            stmt.setLong(index++, delPointId);
          }
        }

        if (calledFromTSPacking) {
          stmt.setString(index++, getSession().getWorkstationCode());
        }

        // The result is not read. Executing the FOR UPDATE NOWAIT query locks the first-branch
        // scan rows for the current transaction, and fails at once if another session holds any of
        // them.
        stmt.executeQuery();
      }
    } catch (SQLException | ServerArchipelException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return deliveryScanList;
  }

    /**
     * Deletes the item's scans that are on no packing note.
     */
    public void deleteAllDeliveryScansConectedToUniqueItem(long uniqueitemID)
        throws ServerArchipelException {
        deleteAllDeliveryScansConectedToUniqueItem(uniqueitemID, -1L);
    }
    
    /**
     * Deletes without keeping the rows whose outscan value is 8.
     */
    public void deleteAllDeliveryScansConectedToUniqueItem(long uniqueitemID, long packingNoteID)
        throws ServerArchipelException {
        deleteAllDeliveryScansConectedToUniqueItem(uniqueitemID, packingNoteID, false);
    }

    /**
     * Deletes the item's scans on one packing note, or on none when packingNoteID is -1. With a
     * real packing note, it then clears DELIVERYNOTENUMBER on the item's SCAN rows that carry that
     * note's number. Example: (5, 77, true) removes item 5's scans on note 77 except those with
     * OUTSCANNODELIVERY 8, then clears the note number on item 5's scan records for note 77.
     */
    public void deleteAllDeliveryScansConectedToUniqueItem(long uniqueitemID, long packingNoteID, boolean exceptOutscanNoDelivery8)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                "delete FROM DELIVERYSCAN where UNIQUEITEM_LINK_ID = ?  " +
                    ((packingNoteID != -1L) ? " and nvl(PACKINGNOTE_ID, 0) = ? " : " and nvl(PACKINGNOTE_ID, 0) = 0  ");
            // Rows whose OUTSCANNODELIVERY is NULL are kept as well, since <> is not true for
            // NULL.
            if (exceptOutscanNoDelivery8) sqlStatement += " and OUTSCANNODELIVERY <> ? ";  
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, uniqueitemID);
            if (packingNoteID != -1L) stmt.setLong(idx++, packingNoteID);
            if (exceptOutscanNoDelivery8) stmt.setInt(idx++, 8);
            stmt.executeUpdate();
            // The delete statement is closed before the variable is reused for the SCAN update.
            DbUtils.close(stmt);

            if (packingNoteID != -1L) {
                sqlStatement = "update SCAN S \n" +
                    "   set S.Deliverynotenumber = null \n" +
                    " where S.Uniqueitem_Link_Id = ? \n" +
                    "   and S.Deliverynotenumber = \n" +
                    "       (select PN.NOTENUMBER from PACKINGNOTE PN where PN.PACKINGNOTE_ID = ?)";
                stmt = con.prepareStatement(sqlStatement);

                idx = 1;
                stmt.setLong(idx++, uniqueitemID);
                stmt.setLong(idx++, packingNoteID);
                stmt.executeUpdate();
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns the IDs of unique items that have a pending from-stock delivery scan at the given
     * distribution and delivery point and whose status is the "UI" status with code "30". A
     * positive route control filters on that route; any other value keeps only scans without a
     * route, unlike methods where -1 means no route filter. The plant department is bound at 5
     * after a route control, otherwise at 4. After a handled failure, null is returned.
     */
    public ArrayList getDeliveryScansStatusNotAssigned(long businessUnitID, long distributionPointID, long deliveryPointID, long routeControlID, long plantDepartmentID)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        this.getSession().getCurrentLanguage().getID();

        try {
            String sqlStatement =
                "select u.uniqueitem_id from deliveryscan d, uniqueitem u, status s where d.uniqueitem_link_id = u.uniqueitem_id and nvl(d.packingnote_id, 0) = 0 and d.businessunit_id = ? and d.distributionpoint_link_id = ? and d.deliverypoint_link_id = ? " +
                    "and d.fromstock = 'Y' and u.status_id = s.status_id and s.statustype = 'UI' and s.code = '30' ";
            if (routeControlID > 0L)
                sqlStatement += "and d.routecontrol_id = ? ";
            else
                sqlStatement += "and nvl(d.routecontrol_id, 0) = 0 ";
            if (plantDepartmentID > 0L)
                sqlStatement += "and d.plantdepartment_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, businessUnitID);
            stmt.setLong(2, distributionPointID);
            stmt.setLong(3, deliveryPointID);
            if (routeControlID > 0L) {
                stmt.setLong(4, routeControlID);
                if (plantDepartmentID > 0L)
                    stmt.setLong(5, plantDepartmentID);
            } else if (plantDepartmentID > 0L) {
                stmt.setLong(4, plantDepartmentID);
            }
            ArrayList al = new ArrayList();
            rs = stmt.executeQuery();
            while (rs.next()) {
                al.add(rs.getLong(1));
            }
            return al;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /*
     * Given a routecontrol_id, this function returns the route_id, the routenumber of that route and the delivering day
     */
    public PersistentObject getDeliveryScanInfoForDispatchCards(long routeControlID, long langID)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Route r = null;
        try {
            // Reads the route of a route control with its number, driving day and the day code in
            // the given language. r stays null when the route control has no row.
            String sqlStatement =
                "select r.route_id, r.routenumber, r.drivingday_id, " +
                "        (select dd.code from day_desc dd where dd.day_id = r.drivingday_id and dd.language_id = ?) from routecontrol rc, route r where rc.routecontrol_id = ? and r.route_id = rc.route_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, langID);
            stmt.setLong(2, routeControlID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                r = new Route(rs.getLong(1));
                r.setRouteNumber(rs.getInt(2));
                Day d = new Day(rs.getLong(3));
                // The day code is wrapped as a description object with type 'X' and the given
                // language.
                d.addCode(new DescriptionObject('X', new Language(langID), rs.getString(4)));
                r.setDrivingDay(d);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return r;
    }

    /**
     * Counts the scans on the packing note that have a locker and an OUTSCANNODELIVERY of 0.
     * count(*) returns one row even when nothing matches, so 0 comes back as a normal result.
     */
    public int getNoOfGarmentsInLocker(long packingnoteID)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            String sqlStatement =
                "select count(*) from deliveryscan where packingnote_id = ? and locker_id is not null and outscannodelivery = 0";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, packingnoteID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                return 0;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Counts the distinct lockers among the packing note's scans; unlike the garment count, the
     * outscan value is not checked.
     */
    public int getNoOfLockers(long packingnoteID)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            String sqlStatement =
                "select count(distinct locker_id) from deliveryscan where packingnote_id = ? and locker_id is not null ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, packingnoteID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                return 0;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Maps a selection-criteria property name to its column. "packingNote" and "PACKINGNOTE_ID"
     * both give PACKINGNOTE_ID. The comparison is case-sensitive, so "batchnumber" matches only in
     * lower case. Any other name throws IllegalArgumentException.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("packingNote"))
            return "PACKINGNOTE_ID";
        else if (property.equals("batchnumber"))
            return "BATCHNUMBER";
        else if (property.equals("PRODUCT_LINK_ID"))
            return "PRODUCT_LINK_ID";
        else if (property.equals("UNIQUEITEM_LINK_ID"))
            return "UNIQUEITEM_LINK_ID";
        else if (property.equals("PACKINGNOTE_ID"))
            return "PACKINGNOTE_ID";

        else
            throw new IllegalArgumentException("Wrong property : " + property);
    }


    /**
     * Η ρουτίνα αυτή αποσυνδέει από το PackingNote όλα τα άρθρα του που είχαν καταχωρηθεί ως WEScan
     * (υπάρχει WeARE Employment).
     * @param packingNoteID PackingNote για το οποίο ακυρώνεται η διαδικασία δημιουργίας του
     * @param uniqueItemID αν είναι θετικό, η ενημέρωση περιορίζεται σε αυτό το άρθρο
     * @return Πλήθος Rows στο DELIVERYSCAN που ενημερώνονται
     * @throws ServerArchipelException Error
     */
    public int restoreAllForCancelPackingNote(long packingNoteID, long uniqueItemID)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            // Clears the packing note on the rows that have a wearer employment and records the
            // user and time. deleteDeliveryScansForCancelPackingNote removes the rows of the same
            // note that have none. A positive uniqueItemID adds a fourth placeholder.
            String sqlStatement = "UPDATE deliveryscan SET packingnote_id = NULL, systemuser_id = ?, timestamp = ? WHERE packingnote_id = ? AND weareremployment_link_id IS NOT NULL " +
                (uniqueItemID > 0L ? " AND uniqueitem_link_id = ? " : "");

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, this.getSysUserID());
            stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(3, packingNoteID);
            if(uniqueItemID > 0L) stmt.setLong(4, uniqueItemID);
            // Returns the number of updated rows; after a handled failure, 0 is returned.
            return stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Deletes every scan on the packing note, with or without a wearer employment.
     */
    public void removeAllForPackingNote(long packingNoteID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement =
                "delete from deliveryscan where packingnote_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            stmt.executeUpdate();
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Sums, over the given packing notes, the scans of one product, size and finishing method
     * delivered to a wearer employment. When customerID is not -1, scans without a wearer
     * employment at any distribution point of that customer's departments also count. Since AND
     * binds tighter than OR, the clause reads: wearer match OR (no wearer AND customer
     * distribution point). Only notes with a not-yet-invoiced line for the same item type count.
     * Example: three notes giving 2, 0 and 1 return 3.
     */
    public int getRealDeliveredQty(long wEmplID, long customerID, long productID, long sizeDefID, long finMethID, boolean checkForChargeWashing, List deliveryNotes)
        throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {            
            // An empty or null note list returns 0 before any statement is prepared.
            if (deliveryNotes == null || deliveryNotes.isEmpty()) return 0;
            String sqlStatement =
                " select count(A.PACKINGNOTE_ID)\r\n" +
                "   from DELIVERYSCAN A, PACKINGNOTELINE PNL " +
                "  where A.PACKINGNOTE_ID = ? \r\n" +
                "        and A.PRODUCT_LINK_ID = ? and A.SIZEDEFINITION_LINK_ID = ? and A.FINISHINGMETHOD_ID = ? " +
                "        and (A.WEAREREMPLOYMENT_LINK_ID = ? " + (customerID == -1L ? " ) " :
                    "        or nvl(A.WEAREREMPLOYMENT_LINK_ID, 0) = 0 and " +
                    "        A.DISTRIBUTIONPOINT_LINK_ID in (select dip.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT dip, DEPARTMENT dep " +
                    "                                    where dip.DEPARTMENT_ID = dep.DEPARTMENT_ID and dep.CUSTOMER_ID = ? )) ") +
                    (checkForChargeWashing ? "   and A.CHARGEWASHING = 'Y' " : " ") +
                "   and A.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\r\n" +
                "   and PNL.PRODUCT_ID = A.PRODUCT_LINK_ID\r\n" +
                "   and PNL.FINISHINGMETHOD_ID = A.FINISHINGMETHOD_ID\r\n" +
                "   and PNL.SIZEDEFINITION_ID = A.SIZEDEFINITION_LINK_ID\r\n" +
                "   and PNL.INVOICEHEADER_ID is null ";
            stmt = con.prepareStatement(sqlStatement);
            int totalDeliveryScans = 0;
            // The same prepared statement is rebound for each note; the customer placeholder
            // exists only when customerID is not -1.
            for (int i = 0; i < deliveryNotes.size(); i++) {
                int index = 1;
                long pnID = ((PackingNote)deliveryNotes.get(i)).getID();
                stmt.setLong(index++, pnID);
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefID);
                stmt.setLong(index++, finMethID);
                stmt.setLong(index++, wEmplID);
                if (customerID != -1L) {
                    stmt.setLong(index++, customerID);
                }

                rs = stmt.executeQuery();
                if (rs.next())
                    totalDeliveryScans += rs.getInt(1);
            }
            return totalDeliveryScans;
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns whether any scan matches the given IDs. Each filter is added and bound only for a
     * value above -1, in the order product, size, finishing method, packing note.
     */
    public boolean existsDeliveryScanforProduct(long productID, long sizeDefID, long finMethID, long pnID)
        throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                "select 1 from DUAL\n" +
                    "where exists\n" +
                    "(select 1 from DELIVERYSCAN A\n" +
                    " where " + ((productID > -1L) ? "A.PRODUCT_LINK_ID = ? and\n" : "") +
                    ((sizeDefID > -1L) ? "A.SIZEDEFINITION_LINK_ID = ? and\n" : "") +
                    ((finMethID > -1L) ? "A.FINISHINGMETHOD_ID = ? and\n" : "") +
                    ((pnID > -1L) ? "A.PACKINGNOTE_ID = ? " : "") + ")";
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            if (productID > -1L) stmt.setLong(index++, productID);
            if (sizeDefID > -1L) stmt.setLong(index++, sizeDefID);
            if (finMethID > -1L) stmt.setLong(index++, finMethID);
            if (pnID > -1L) stmt.setLong(index++, pnID);
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Looks for one SCAN row of transaction type 2 matching the given note number, product and
     * size. Each filter is used only for a value above -1. The fixed transaction type condition
     * ends the text, so every optional "and" is followed by a condition.
     */
    public boolean existsScanRecordProduct(long deliveryNoteNumber, long productLinkId, long sizeDefinitionLinkId)
        throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                "select 1 from SCAN S where " +
                    ((deliveryNoteNumber > -1L) ? "S.DELIVERYNOTENUMBER = ? and \n" : "") +
                    ((productLinkId > -1L) ? "S.PRODUCT_LINK_ID = ? and \n" : "") +
                    ((sizeDefinitionLinkId > -1L) ? "S.SIZEDEFINITION_LINK_ID = ? and \n" : "") +
                    " S.TRANSACTIONTYPE_ID = 2 and rownum = 1 ";
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            if (deliveryNoteNumber > -1L) stmt.setLong(index++, deliveryNoteNumber);
            if (productLinkId > -1L) stmt.setLong(index++, productLinkId);
            if (sizeDefinitionLinkId > -1L) stmt.setLong(index, sizeDefinitionLinkId);
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    /**
     * Returns one list per department number and product code, holding [department number, product
     * code, count], for the customer's scans at the business unit that are on no packing note. The
     * product code comes from the unique item's product, not from the scan's product link.
     */
    public ArrayList getOutstandingRecords(long customerID, long buID)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList();
        try {
            String sqlStatement =
                "select D.DEPARTMENTNUMBER, E.CODE, COUNT(*) " +
                    "from DELIVERYSCAN A, DISTRIBUTIONPOINT C, DEPARTMENT D, PRODUCT E, UNIQUEITEM U " +
                    "WHERE A.BUSINESSUNIT_ID = ? " +
                    "AND A.CUSTOMER_LINK_ID = ? " +
                    "AND A.UNIQUEITEM_LINK_ID = U.UNIQUEITEM_ID " +
                    "AND nvl(A.PACKINGNOTE_ID, 0) = 0 " +
                    "AND U.PRODUCT_ID = E.PRODUCT_ID " +
                    "AND A.DISTRIBUTIONPOINT_LINK_ID = C.DISTRIBUTIONPOINT_ID " +
                    "AND C.DEPARTMENT_ID = D.DEPARTMENT_ID " +
                    " group by D.DEPARTMENTNUMBER, E.CODE " +
                    " order by D.DEPARTMENTNUMBER, E.CODE ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, buID);
            stmt.setLong(index++, customerID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                ArrayList line = new ArrayList();
                line.add(rs.getInt(1));
                line.add(rs.getString(2));
                line.add(rs.getInt(3));

                result.add(line);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * For outScanNoDelivery 0, deletes the item's unpacked scans of the given day; for a positive
     * value, sets that value with the current user and time instead. The day is compared through
     * trunc(scantimestamp), so any time on that day matches. A null scanTime means today.
     */
    public void deleteOrUpdateDeliveryScansFromOutscanSortBatch(long uniqueitemID, java.sql.Timestamp scanTime, int outScanNoDelivery)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = null;
            if(outScanNoDelivery == 0){
                sqlStatement = "DELETE FROM DELIVERYSCAN ";
            }else{
                sqlStatement = "UPDATE DELIVERYSCAN SET OUTSCANNODELIVERY = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? ";
            }
            sqlStatement += " where uniqueitem_link_id = ? and trunc(scantimestamp) = ? and nvl(packingnote_id, 0) = 0";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The three update values come before the item and day binds because SET precedes
            // WHERE.
            if(outScanNoDelivery > 0){
                stmt.setInt(idx++, outScanNoDelivery);
                stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
                stmt.setLong(idx++, this.getSysUserID());
            }
            stmt.setLong(idx++, uniqueitemID);
            Date scanTimestamp = null;
            if(scanTime == null){
                scanTimestamp = Date.valueOf(LocalDate.now());
            }else{
                // The timestamp is turned into a java.sql.Date for comparison with the truncated
                // column.
                scanTimestamp = new Date(scanTime.getTime() + scanTime.getNanos() / 1000000);
            }
            stmt.setDate(idx++, scanTimestamp);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    /**
     * Finds the packing note of the item's latest scan and returns that note's delivery date. It
     * returns null when that scan has no packing note or no scan exists. The business unit is the
     * item's when uniqueItemBUID is positive, otherwise the session's current one; with neither,
     * no business unit filter is added. Example: uniqueItemBUID 0 and session business unit 3 bind
     * 3 in both the outer query and the max subquery.
     */
    public Date getDeliveryDateForDeliveryNoteOnDeliveryScans(long uniqueitemID, long uniqueItemBUID)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date deliveryDate = null;
        try {
            long buID = -1L;
            String sqlStatement = null;
            if (this.getSession().getCurrentBusinessUnit() != null)
                buID = this.getSession().getCurrentBusinessUnit().getID();
            if (uniqueItemBUID > 0L) buID = uniqueItemBUID;
            sqlStatement =
                " select ds.packingnote_id from deliveryscan ds " + 
                " where ds.uniqueitem_link_id = ? " + 
                ((buID < 0L) ? "" : " and ds.businessunit_id = ? ") + 
                "   and ds.scantimestamp = " + 
                "       (select max(d2.scantimestamp)\n" + 
                "          from deliveryscan d2\n" + 
                "         where d2.uniqueitem_link_id = ? " + 
                ((buID < 0L) ? "" : " and d2.businessunit_id = ? ") + ")";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, uniqueitemID);
            if (buID >= 0L) stmt.setLong(idx++, buID);
            stmt.setLong(idx++, uniqueitemID);
            if (buID >= 0L) stmt.setLong(idx++, buID);
            rs = stmt.executeQuery();
            // If several rows share the latest timestamp, the note of the last row read wins.
            while (rs.next()) {
                long id = rs.getLong(1);
                if (!rs.wasNull())
                    deliveryDate = pdPackingNote.getDeliveryDate(id);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return deliveryDate;
    }

	/**
	 * Deletes the item's latest scan that is on no packing note, or updates it when the value is
	 * non-zero. The business unit is chosen as in getDeliveryDateForDeliveryNoteOnDeliveryScans.
	 * When picking the latest timestamp, the subquery only looks at scans with a NULL packing
	 * note.
	 */
	public void deleteOrUpdateDeliveryScansFromRepairOrTreatmentScan(long uniqueitemID, int outScanNoDelivery, long uniqueItemBUID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		try {

			long buID = -1l;
			String sqlStatement = null;

			if (getSession().getCurrentBusinessUnit() != null) {
				buID = getSession().getCurrentBusinessUnit().getID();
			}

			if (uniqueItemBUID > 0) {
				buID = uniqueItemBUID;
			}

			if (outScanNoDelivery == 0) {
				sqlStatement = "DELETE FROM DELIVERYSCAN DS ";
			} else {
				sqlStatement = "UPDATE DELIVERYSCAN DS SET DS.OUTSCANNODELIVERY = ?, DS.TIMESTAMP = ?, DS.SYSTEMUSER_ID = ? ";
			}

			sqlStatement = sqlStatement + " where ds.uniqueitem_link_id = ? "
					+ (buID < 0 ? "" : " and ds.businessunit_id = ? ")
					+ "   and ds.scantimestamp =        (select max(d2.scantimestamp)\n" + "          from deliveryscan d2\n"
					+ "         where d2.uniqueitem_link_id = ? " + (buID < 0 ? "" : " and d2.businessunit_id = ? ") + "           and d2.packingnote_id is null)";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			// For the update form the SET binds come first; the delete form starts at the item ID.
			if (outScanNoDelivery != 0) {
				stmt.setInt(idx++, outScanNoDelivery);
				stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(idx++, getSysUserID());
			}

			stmt.setLong(idx++, uniqueitemID);

			if (buID >= 0) {
				stmt.setLong(idx++, buID);
			}

			stmt.setLong(idx++, uniqueitemID);

			if (buID >= 0) {
				stmt.setLong(idx++, buID);
			}

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(stmt);
		}

	}

	/**
	 * This method retrieves the delivery scan records that needs to be invoiced
	 * for the provided delivery notes selected by the user and per wearer
	 * employment link.
	 *
	 * @param deliveryNotes --the list of selected delivery notes to be invoiced
	 * @param plantLanguageID --the business unit (plant) language ID used to
	 * retrieve the proper description
	 * @param cust --the customer whose language is used for the description sub-select
	 * @return the delivery scans grouped per wearer employment link
	 */
	public ArrayList getDeliveryScansPerWearerToInvoice(ArrayList deliveryNotes, long plantLanguageID, Customer cust) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList delScans = new ArrayList();

		try {

			// Null or empty input returns an empty list without querying.
			if ((deliveryNotes == null) || deliveryNotes.isEmpty()) {
				return new ArrayList();
			}

			Iterator itdel = deliveryNotes.iterator();

			String inClause = "(";
			boolean first = true;
			PackingNote packNote = null;
			StringBuilder sb = new StringBuilder();

			while (itdel.hasNext()) {

				packNote = (PackingNote) itdel.next();

				// Notes flagged for delivered-not-invoiced quantity are skipped; if all are
				// skipped, the method returns an empty list.
				if (packNote.isForDeliveredNotInvoicedQty()) {
					continue;
				}

				// The packing note IDs are written into the IN list as numeric literals, so the
				// only bind is the language of the size description subselect.
				if (first) {
					sb.append(packNote.getID());
					first = false;
				} else {
					sb.append("," + packNote.getID());
				}
			}

			if (sb.toString().isEmpty()) {
				return new ArrayList();
			}

			inClause = inClause + sb + ")";

			String sqlStatement = "select A.PRODUCT_LINK_ID, A.SIZEDEFINITION_LINK_ID, A.FINISHINGMETHOD_ID, A.WEAREREMPLOYMENT_LINK_ID, ui.customerowned, SD.CODE, "
					+ getCFsDescriptionSubSelect("A.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION")
					+ ", count(*) from DELIVERYSCAN A, uniqueitem ui, SIZEDEFINITION SD "
					+ "WHERE A.CHARGEWASHING = 'Y' AND A.Weareremployment_Link_Id is not null AND a.uniqueitem_link_id = ui.uniqueitem_id and A.SIZEDEFINITION_LINK_ID = SD.SIZEDEFINITION_ID and A.PACKINGNOTE_ID in " + inClause + "group by A.PRODUCT_LINK_ID, A.SIZEDEFINITION_LINK_ID, A.FINISHINGMETHOD_ID, A.WEAREREMPLOYMENT_LINK_ID, ui.customerowned, SD.CODE ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, cust.getLanguage().getID());

			rs = stmt.executeQuery();

			DeliveryScan ds = null;

			while (rs.next()) {

				ds = new DeliveryScan();
				ds.setProductLink(new ProductLink(rs.getLong(1)));
				ds.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(2)));
				ds.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
				ds.setWearerEmploymentLink(new WearerEmploymentLink(rs.getLong(4)));
				ds.setChargeWashing("Y".equals(rs.getString(5)));

				ds.getSizeDefinitionLink().setSizeDefinition(new SizeDefinition(ds.getSizeDefinitionLink().getID()));
				ds.getSizeDefinitionLink().getSizeDefinition().setCode(rs.getString(6));

				String sizeDesc = rs.getString(7);

				// When no description exists in the customer's language, the plant language
				// description is used.
				if (sizeDesc == null) {
					sizeDesc = pdSizeDefinition.getDescription(ds.getSizeDefinitionLink().getID(), plantLanguageID);
				}

				ds.getSizeDefinitionLink().getSizeDefinition().addDescription(new DescriptionObject('X', null, sizeDesc));

				// The group count is stored as the total number of pieces.
				ds.setTotalNumberOfPieces(rs.getInt(8));

				delScans.add(ds);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);
		}

		return delScans;
	}

	/**
	 * Returns the pending scans of items issued by the given work order. A scan qualifies when its
	 * business unit (or, with internal calculation, its internal processing business unit) is the
	 * given one or the item's own business unit. With firstRecord, only the first row is returned.
	 * After a handled failure, an empty list is returned.
	 */
	public List<DeliveryScan> getDeliveryScansForWorkOrder(long businessUnitID, long workOrderID, boolean firstRecord) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		boolean hasINTERNALCALC = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);

		try {

			String sqlStatement = "select DS.PRODUCT_LINK_ID, DS.SIZEDEFINITION_LINK_ID, DS.FINISHINGMETHOD_ID, DS.UNIQUEITEM_LINK_ID, UI.CUSTOMEROWNED, DS.CHARGEWASHING, DS.FROMSTOCK, UI.STATUS_ID, DS.BUSINESSUNIT_ID, DS.INTERNALPROCESSINGBU_ID "
					+ "from DELIVERYSCAN DS, UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFI "
					+ "where DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID and nvl(DS.PACKINGNOTE_ID, 0) = 0 and "
					+ (hasINTERNALCALC ? "(DS.INTERNALPROCESSINGBU_ID = ? or DS.INTERNALPROCESSINGBU_ID = UI.BUSINESSUNIT_ID) and " : "(DS.BUSINESSUNIT_ID = ? or DS.BUSINESSUNIT_ID = UI.BUSINESSUNIT_ID) and ")
					+ "UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID and UIFI.ISSUEDBYWORKORDER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setLong(index++, businessUnitID);
			stmt.setLong(index, workOrderID);

			List<DeliveryScan> dsList = new ArrayList<DeliveryScan>();

			rs = stmt.executeQuery();

			DeliveryScan deliveryScan;
			long internalBUId;

			while (rs.next()) {

				deliveryScan = new DeliveryScan();

				index = 1;

				deliveryScan.setProductLink(new ProductLink(rs.getLong(index++)));
				deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(index++)));
				deliveryScan.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				deliveryScan.setUniqueItemLink(new UniqueItemLink(rs.getLong(index++)));

				deliveryScan.getUniqueItemLink().setCustomerOwned("Y".equals(rs.getString(index++)));

				deliveryScan.setChargeWashing("Y".equals(rs.getString(index++)));
				deliveryScan.setFromStock("Y".equals(rs.getString(index++)));

				deliveryScan.setPreviousStay(new Stay(rs.getLong(index++)));
				deliveryScan.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));

				// The last column is read without advancing the index; NULL leaves the internal
				// processing business unit unset.
				internalBUId = rs.getLong(index);

				if (!rs.wasNull()) {
					deliveryScan.setInternalProcessingBU(new BusinessUnit(internalBUId));
				}

				dsList.add(deliveryScan);

				if (firstRecord) {
					break;
				}

			}

			return dsList;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return Collections.emptyList();

		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Puts on the packing note the same set of scans that getDeliveryScansForWorkOrder selects:
	 * pending, with a matching business unit or the item's own, for items issued by the work
	 * order. Binds: note, time, user, business unit, work order.
	 */
	public void setDeliveryScansToProcess(long businessUnitID, long packingNoteID, long workOrderID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		boolean hasINTERNALCALC = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);

		try {

			String sqlStatement = "update DELIVERYSCAN DS set DS.PACKINGNOTE_ID = ?, DS.TIMESTAMP = ?, DS.SYSTEMUSER_ID = ? where nvl(DS.PACKINGNOTE_ID, 0) = 0 and "
					+ (hasINTERNALCALC ? "(DS.INTERNALPROCESSINGBU_ID = ? or DS.INTERNALPROCESSINGBU_ID =\n" + " (select UI.BUSINESSUNIT_ID\n"
							+ "           from UNIQUEITEM UI\n" + "          where UI.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID)) and " : "(DS.BUSINESSUNIT_ID = ? or DS.BUSINESSUNIT_ID =\n" +
							"\t\t(select UI.BUSINESSUNIT_ID\n           from UNIQUEITEM UI\n"
									+ "          where UI.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID)) and ")
					+ "DS.UNIQUEITEM_LINK_ID in (select UIFI.UNIQUEITEM_ID from UNIQUEITEMFIXEDINFO UIFI where UIFI.ISSUEDBYWORKORDER_ID = ? ) ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setLong(index++, packingNoteID);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSysUserID());
			stmt.setLong(index++, businessUnitID);
			stmt.setLong(index, workOrderID);

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(stmt);
		}

	}

	/**
	 * Lists the pending scans of a route control with the route stop they belong to, using three
	 * UNION ALL branches joined to the route control's stops for the same customer. The first
	 * takes stops without a route stop when no route-stop stop of the customer covers the scan's
	 * delivery point, and leaves column 1 NULL. The second takes stops whose delivery point equals
	 * the scan's. The third takes route stops without a delivery point when the customer has no
	 * route stop with one and no stop without a route stop.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ArrayList getOutstandingRecordsForRouteControl(long rcID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();

		try {

			String sqlStatement = "select null, d.customer_link_id, d.deliverypoint_link_id, d.product_link_id, d.sizedefinition_link_id, d.finishingmethod_id, d.uniqueitem_link_id, d.weareremployment_link_id, d.distributionpoint_link_id, p.TYPEOFMERCHANDISE, r.route_id, d.businessunit_id, d.scantimestamp "
					+ "  from DELIVERYSCAN D, Stop s, product p, route r, routecontrol rc "
					+ " WHERE D.ROUTECONTROL_ID = ? "
					+ "   AND nvl(d.packingnote_id, 0) = 0 "
					+ "   and d.product_link_id = p.product_id "
					+ "   and d.routecontrol_id = rc.routecontrol_id "
					+ "   and rc.route_id = r.route_id "
					+ "   and d.routecontrol_id = s.routecontrol_id "
					+ "   and d.customer_link_id = s.customer_link_id "
					+ "   and nvl(s.routestop_id, 0) = 0 "
					+ "   and not exists "
					+ " (select 1 "
					+ "          from Stop s1, routestop rs "
					+ "         where s1.routecontrol_id = d.routecontrol_id "
					+ "           and s1.customer_link_id = d.customer_link_id "
					+ "           and s1.routestop_id = rs.routestop_id "
					+ "           and rs.customer_id = d.customer_link_id "
					+ "           and (nvl(s1.deliverypoint_id, 0) = 0 or "
					+ "               s1.deliverypoint_id = d.deliverypoint_link_id)) "
					+ "union all "
					+ "select rs.routestop_id, d.customer_link_id, d.deliverypoint_link_id, d.product_link_id, d.sizedefinition_link_id, d.finishingmethod_id, d.uniqueitem_link_id, d.weareremployment_link_id, d.distributionpoint_link_id, p.TYPEOFMERCHANDISE, r.route_id, d.businessunit_id, d.scantimestamp "
					+ "  from DELIVERYSCAN D, Stop s, routestop rs, product p, route r "
					+ " WHERE D.ROUTECONTROL_ID = ? "
					+ "   AND nvl(d.packingnote_id, 0) = 0 "
					+ "   and d.product_link_id = p.product_id "
					+ "   and d.routecontrol_id = s.routecontrol_id "
					+ "   and d.customer_link_id = s.customer_link_id "
					+ "   and s.routestop_id = rs.routestop_id "
					+ "   and rs.customer_id = d.customer_link_id "
					+ "   and s.deliverypoint_id = d.deliverypoint_link_id "
					+ "   and rs.route_id = r.route_id "
					+ "union all "
					+ "select rs.routestop_id, d.customer_link_id, d.deliverypoint_link_id, d.product_link_id, d.sizedefinition_link_id, d.finishingmethod_id, d.uniqueitem_link_id, d.weareremployment_link_id, d.distributionpoint_link_id, p.TYPEOFMERCHANDISE, r.route_id, d.businessunit_id, d.scantimestamp "
					+ "  from DELIVERYSCAN D, Stop s, routestop rs, product p, route r "
					+ " WHERE D.ROUTECONTROL_ID = ? "
					+ "   AND nvl(d.packingnote_id, 0) = 0 "
					+ "   and d.product_link_id = p.product_id "
					+ "   and d.routecontrol_id = s.routecontrol_id "
					+ "   and d.customer_link_id = s.customer_link_id "
					+ "   and s.routestop_id = rs.routestop_id "
					+ "   and rs.customer_id = d.customer_link_id "
					+ "   and rs.route_id = r.route_id "
					+ "   and nvl(rs.deliverypoint_id, 0) = 0 "
					+ "   and not exists "
					+ "(select 1 "
					+ "          from stop s1, routestop rs1 "
					+ "         where s1.routecontrol_id = d.routecontrol_id "
					+ "           and s1.customer_link_id = d.customer_link_id "
					+ "           and s1.routestop_id = rs1.routestop_id "
					+ "           and rs1.customer_id = d.customer_link_id "
					+ "           and rs1.deliverypoint_id is not null) "
					+ "   and not exists "
					+ "(select 1 "
					+ "          from stop s2 "
					+ "         where s2.routecontrol_id = d.routecontrol_id "
					+ "           and s2.customer_link_id = d.customer_link_id "
					+ "           and nvl(s2.routestop_id, 0) = 0) "
					+ "order by 1 desc, 2             ";

			// Rows are ordered by route stop ID descending, then customer. In Oracle, NULLs come
			// first in descending order, so the rows without a route stop lead.
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// One route control placeholder per branch, each bound with the same value.
			stmt.setLong(index++, rcID);
			stmt.setLong(index++, rcID);
			stmt.setLong(index++, rcID);

			rs = stmt.executeQuery();

			DeliveryScan ds;

			long id = -1l;

			while (rs.next()) {

				ds = new DeliveryScan();

				id = rs.getLong(1);

				if (rs.wasNull()) {
					ds.setRouteStop(null);
				} else {
					ds.setRouteStop(new RouteStop(id));
				}

				ds.setCustomerLink(new CustomerLink(rs.getLong(2)));
				ds.setDeliveryPointLink(new DeliveryPointLink(rs.getLong(3)));
				ds.setProductLink(new ProductLink(rs.getLong(4)));
				ds.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(5)));
				ds.setFinishingMethod(new FinishingMethod(rs.getLong(6)));
				ds.setUniqueItemLink(new UniqueItemLink(rs.getLong(7)));
				// The wearer employment link is always created, so a NULL column gives a link with
				// ID 0.
				ds.setWearerEmploymentLink(new WearerEmploymentLink(rs.getLong(8)));
				ds.setDistributionPointLink(new DistributionPointLink(rs.getLong(9)));

				ds.getProductLink().setProduct(new Product(ds.getProductLink().getID()));
				ds.getProductLink().getProduct().setTypeOfMerchandise(rs.getInt(10));

				// The route control comes from the argument and carries the route read from column
				// 11.
				ds.setRouteControl(new RouteControl(rcID));
				ds.getRouteControl().setRoute(new Route(rs.getLong(11)));

				ds.setBusinessUnit(new BusinessUnit(rs.getLong(12)));
				ds.setScanTimeStamp(rs.getTimestamp(13));

				result.add(ds);
			}

			return result;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;

		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Sets only the route control (NULL when absent), plus user and time, on the row with the
	 * scan's key. The scan timestamp is bound as the object holds it, without removing
	 * milliseconds.
	 */
	public void updateRouteControlOnly(DeliveryScan ds) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		try {

			String sqlStatement1 = "UPDATE DELIVERYSCAN " + "SET routecontrol_id = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? " + "WHERE BUSINESSUNIT_ID = ? AND UNIQUEITEM_LINK_ID = ? AND scantimestamp = ? ";

			stmt = con.prepareStatement(sqlStatement1);

			if (ds.getRouteControl() == null) {
				stmt.setNull(1, Types.NUMERIC);
			} else {
				stmt.setLong(1, ds.getRouteControl().getID());
			}

			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, getSysUserID());

			stmt.setLong(4, ds.getBusinessUnit().getID());
			stmt.setLong(5, ds.getUniqueItemLink().getID());
			stmt.setTimestamp(6, ds.getScanTimeStamp());

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(stmt);
		}

	}
	
    /**
     * Delete the packed delivery scan records of the plant that are older than the given number of weeks.
    **/
	public void cleanUpDeliveryScans( PlantProcess plantprocess, int cleanUpdeliveryScans)
						throws ServerArchipelException {
        
        Connection       con    = Transaction.getConnection();
        PreparedStatement stmt  = null;
        String          sqlStatement    = null;
        String          sqlStatement1   = null;
        ResultSet            rs       = null;
        boolean   tooOldData     = false;
        
        AbsLogProcessJob absLogProcessJob   = plantprocess.getAbsLogProcessJob();
        long             absLogProcessJobID = -1;
        int              logDestination     = 1;
        ScheduledProcessLogFile logOk = null;
        
        try {
            // For the log, a job gives its ID and destination 2 when isWriteAlsoInFile is true,
            // else 0. Without a job, destination 1 and job ID -1 are passed on.
            if ( absLogProcessJob != null ) {
                absLogProcessJobID = absLogProcessJob.getID();
                logDestination     = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0;
            }
            logOk = new ScheduledProcessLogFile( plantprocess.getProcess().getLogFileName(),
                    									ABSStringUtils.getTimestampToString(plantprocess.getLastRun()),
                                                null /* systemusername */, 3, 
                                                absLogProcessJobID, logDestination );
             logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(getResourceBundle().getString( "msgCleanUpScans_1"), 40,' ')+ ": " + plantprocess.getPlant().getCode());
                                                     
            // Finds the oldest packed scan of the plant's business units plus 35 days (Oracle date
            // arithmetic adds whole days); the result caps how far one run deletes.
            sqlStatement1 = 
                " select \n" +
                "   min(ds.scantimestamp) + 35" +
                "    from deliveryscan ds" +
                "    where exists (select 1" +
                "           from businessunit b" +
                "          where b.businessunit_id = ds.businessunit_id" +
                "            and b.plant_id = ? )" +
                "    and ds.packingnote_id is not null";
                
            stmt = con.prepareStatement( sqlStatement1 );
            int ndx = 1;
            stmt.setLong(ndx++, plantprocess.getPlant().getID());	
            rs =  stmt.executeQuery();
            
            Date minDate  = null;
            Date currentDate =  Date.valueOf(LocalDate.now());
            if ( rs.next() ) {
                minDate = rs.getDate(1);
            }
            DbUtils.close( rs, stmt );
         
            // No packed scan in the plant gives NULL. The run logs that and stops, and the finally
            // block still ends the log.
            if ( minDate == null ) {
              logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(getResourceBundle().getString( "msgCleanUpDeliveryScans_5"), 40,' '));
              return;
            }
                  
            //
            // Calculate the maximum date to delete.
            //
            Date cleanUpDate     = ABSDateUtils.getDatePlusDays( currentDate, 1-(cleanUpdeliveryScans*7) );
            // The cutoff is today plus (1 − 7 × weeks) days. Example: 4 weeks gives 27 days back.
            // If the oldest packed scan is 100 days old, the cap is 65 days back, which is
            // earlier, so tooOldData is set. Only scans older than 65 days are then deleted, which
            // limits a run to 35 days of data.
            if ( minDate.compareTo( cleanUpDate ) < 0) {
                tooOldData = true;
            }

            // Deletes the plant's packed scans older than the chosen date; unpacked scans are not
            // touched here. The hint names index XSP1DELIVERYSCAN.
            sqlStatement = 
                " delete " +
                "/*+ index(ds, XSP1DELIVERYSCAN) */ " +
                "deliveryscan ds " +
                " where exists (select 1 " +
                            "from businessunit b " +
                            "where b.businessunit_id = ds.businessunit_id " +
                            "and b.plant_id = ?) " +
                "       and  ds.packingnote_id is not null " +
                "       and ds.scantimestamp < ?  ";
            stmt = con.prepareStatement( sqlStatement);

           	logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(getResourceBundle().getString( "msgCleanUpDeliveryScans_1"), 40,' ')+ ": " + cleanUpdeliveryScans);
            SimpleDateFormat df = new SimpleDateFormat( "dd-MM-yyyy"); 
            
            int ndx1 = 1;
            stmt.setLong(ndx1++, plantprocess.getPlant().getID());	
            String logDate;
            if ( !tooOldData ) {
                stmt.setDate(ndx1++, cleanUpDate);
                logDate    = df.format(cleanUpDate);
            }
            else {
                stmt.setDate(ndx1++, minDate );
                logDate    = df.format(minDate);
                logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(getResourceBundle().getString( "msgCleanUpDeliveryScans_4"), 40,' '));
            }
          	// The deleted row count is written to the log after the cutoff date.
          	int x =  stmt.executeUpdate();

            logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(getResourceBundle().getString( "msgCleanUpDeliveryScans_3"), 40,' ')+ ": " + logDate );
            logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(getResourceBundle().getString( "msgCleanUpDeliveryScans_2"), 40,' ')+ ": " + x );
          	
            
        } catch ( Exception e ) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close( rs, stmt);
                // The log is ended even after a failure or the early return.
                if ( logOk != null ) {
                    logOk.end();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        } 
    }	
 
    /**
     * Get the delivery scan records of a packing note for the unique items with the given pool flag.
     **/
    public List<DeliveryScan> getAllDeliveryScansForRestoreORPacks( long packingNoteID, int poolItem )
            throws ServerArchipelException {
           
        Connection        con                = Transaction.getConnection();
        PreparedStatement stmt               = null;
        ResultSet         rs                 = null;
        List<DeliveryScan> al                = new ArrayList<DeliveryScan>();

        try {
            // Returns one entry per distinct combination of item, customer, distribution point and
            // route control for the note's scans whose items have the given pool flag. The left
            // join keeps scans without a route control; those get a null route control and column
            // 5 is not read.
            String sqlStatement = "SELECT DISTINCT UI.UNIQUEITEM_ID,\n"+
                                  "                DS.CUSTOMER_LINK_ID,\n"+
                                  "                DS.DISTRIBUTIONPOINT_LINK_ID,\n"+
                                  "                RC.ROUTECONTROL_ID,\n"+
                                  "                RC.ROUTE_ID \n" + 
                                 "  FROM PACKINGNOTE PN, UNIQUEITEM UI , DELIVERYSCAN DS\n"+
                                 "  left outer join ROUTECONTROL RC on DS.ROUTECONTROL_ID = RC.ROUTECONTROL_ID \n" + 
                                 " WHERE DS.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n"+
                                  "   AND PN.PACKINGNOTE_ID = ? \n"+
                                  "   AND UI.POOLITEM = ? \n"+
                                  "   AND DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID";  
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, packingNoteID);
            stmt.setInt( 2, poolItem );
            rs = stmt.executeQuery();
            while ( rs.next() ) {
                DeliveryScan deliveryscan = new DeliveryScan();
                deliveryscan.setUniqueItemLink( new UniqueItemLink( rs.getLong(1) ));
                deliveryscan.setCustomerLink( new CustomerLink( rs.getLong(2) ));
                deliveryscan.setDistributionPointLink( new DistributionPointLink( rs.getLong(3) ));
                long id = rs.getLong(4);
                if (rs.wasNull())
                    deliveryscan.setRouteControl(null);
                else {
                    deliveryscan.setRouteControl( new RouteControl( id ));
                    deliveryscan.getRouteControl().setRoute( new Route( rs.getLong(5) ) );
                }
                al.add( deliveryscan );

            }
        } catch ( Exception e ) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close( rs, stmt);
        } 
        return al;
    }  
    
    /**
     * Updates the outscan no-delivery state of today's delivery scan of the item in the current
     * plant department, or creates a new delivery scan when none was updated.
     */
    public void createOrUpdateDeliveryScansFromOutscanSortBatch( UniqueItem uniqueItem) throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	try{
			// Needs a current batch job with a plant department; the update is limited to today's
			// scans of the item in that department.
			long plantDepID = getSession().getCurrentBatchJob().getPlantDepartment().getID();
			String sqlStatement = null;
			   // The outscan value cycles: 0 becomes 1, 3 becomes 2, and any other value becomes
			   // 0. Example: a scan at 3 turns into 2, and one at 1 turns into 0.
			   sqlStatement = "UPDATE DELIVERYSCAN DS " +
					"SET DS.OUTSCANNODELIVERY = ( CASE WHEN DS.OUTSCANNODELIVERY = 0 THEN 1   " +
					"                                                 \t\t\t\t\t\t\t\tELSE DECODE ( DS.OUTSCANNODELIVERY, 3, 2, 0 ) END )" +
	    	                                        "\t,TIMESTAMP = ?, SYSTEMUSER_ID = ? " +
					" WHERE TRUNC (DS.SCANTIMESTAMP) = ? AND DS.UNIQUEITEM_LINK_ID = ? AND DS.PLANTDEPARTMENT_ID = ? ";	
			   stmt = con.prepareStatement( sqlStatement );
			   int idx = 1;
			   stmt.setTimestamp( idx++, Timestamp.valueOf(LocalDateTime.now()) );
			   stmt.setLong( idx++, getSysUserID( )); 
			   stmt.setDate( idx++, ABSDateUtils.getTruncSysdate()  );
			   stmt.setLong( idx++, uniqueItem.getID() );
			   stmt.setLong( idx++, plantDepID);
				int rows = stmt.executeUpdate();
				// When no scan of today was updated, a new scan is built from the item and
				// inserted through the inherited create.
				if ( rows < 1 ) {
					 DeliveryScan ds = makeDeliveryScan( uniqueItem);
					create( ds );
				}
    	} catch ( Exception e ) {
    		ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close( stmt );
		}
    }
    
    /**
     * Builds an unsaved scan from a non-pool item: business unit from the session, scan time now,
     * the wearer employment, its distribution point and the delivery point found for it, plus
     * product, size and finishing method. The cast throws ClassCastException for any other item
     * type.
     */
    public DeliveryScan makeDeliveryScan (UniqueItem uniqueItem)throws ServerArchipelException{
    	 DeliveryScan deliveryScan =  new DeliveryScan();
    	 UniqueItemNonPool uinp = (UniqueItemNonPool)uniqueItem;
    	 Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
    	 deliveryScan.setBusinessUnit( getSession().getCurrentBusinessUnit());
    	 deliveryScan.setScanTimeStamp( timestamp);
    	 deliveryScan.setUniqueItemLink( new UniqueItemLink(uniqueItem.getID()));
    	 deliveryScan.setWearerEmploymentLink( new WearerEmploymentLink(uinp.getWearerEmployment().getID()));
    	 deliveryScan.setDistributionPointLink( new DistributionPointLink( uinp.getWearerEmployment().getDistributionPoint().getID()));
    	 // The lookup returns -1 when no delivery point is found; createStatement stores such a
    	 // link as NULL.
    	 deliveryScan.setDeliveryPointLink( new DeliveryPointLink(getDeliveryPointForMakeDeliveryScan( uinp.getWearerEmployment().getID())));
    	 deliveryScan.setProductLink( new ProductLink( uniqueItem.getProduct().getID()));
    	 deliveryScan.setSizeDefinitionLink( new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID( )));
    	 deliveryScan.setFinishingMethod( uniqueItem.getFinishingMethod());
    	 deliveryScan.setRouteControl( null);
    	 deliveryScan.setPackingNote( null);
    	 // A from-stock item gets fromStock true and no previous stay. Otherwise the item's
    	 // previous stay is kept and fromStock is left at the object's default.
    	 if (uniqueItem.isDeliveryFromStock()){
    		 deliveryScan.setFromStock( true);
    		 deliveryScan.setPreviousStay( null);
    	 }
    	 else{
    		 deliveryScan.setPreviousStay( uniqueItem.getPrevStay( ));	
    	 }
    	 deliveryScan.setReasonCode( null);
    	 long plantDepartmentID = -1;
    	 // The batch job's plant department is preferred; without a batch job or department, the
    	 // session's current one is used.
    	 if (getSession().getCurrentBatchJob()!=null && getSession().getCurrentBatchJob().getPlantDepartment()!=null)
    		 plantDepartmentID = getSession().getCurrentBatchJob().getPlantDepartment().getID();
    	 else plantDepartmentID = getSession().getCurrentPlantDepartmentID();
    	 deliveryScan.setPlantDepartment( new PlantDepartment(plantDepartmentID));
    	 // Washing is not charged only for a from-stock issue to a customer that does not charge
    	 // washing on first issue; every other case charges it.
    	 if (deliveryScan.isFromStock() && !uniqueItem.getCustomer().isChargeWashFirstIssue())
    		 deliveryScan.setChargeWashing( false);
    	 else deliveryScan.setChargeWashing( true);
    	 deliveryScan.setLocker( uinp.getWearerEmployment().getLocker());
    	 return deliveryScan;
    }
    
    /**
     * Returns a delivery point for a wearer employment: one equal to the delivery point of its
     * locker, its garment dispenser or its own, with COALESCE falling back to the distribution
     * point's. The left joins let any of the three be absent. -1 is returned when no row is found,
     * and if several rows match, the first one read is used.
     */
    public long getDeliveryPointForMakeDeliveryScan( long wearerEmployment_id )throws ServerArchipelException{
        Connection        con       = Transaction.getConnection();
        PreparedStatement stmt      = null;
        ResultSet         rs        = null;
        long deliverypointId = -1;
        try {
            String sqlStatement = null;
                sqlStatement = "SELECT COALESCE(WEDP.DELIVERYPOINT_ID, DIP.DELIVERYPOINT_ID) FROM " +
                				" DELIVERYPOINT WEDP, DISTRIBUTIONPOINT DIP, WEAREREMPLOYMENT WE LEFT OUTER JOIN LOCKER L ON L.LOCKER_ID = WE.LOCKER_ID " +
                    "    LEFT OUTER JOIN GARMENTDISPENSER G ON G.GARMENTDISPENSER_ID = WE.GARMENTDISPENSER_ID " +
                    "    LEFT OUTER JOIN DELIVERYPOINT D ON D.DELIVERYPOINT_ID = WE.DELIVERYPOINT_ID " +
                    "WHERE WE.WEAREREMPLOYMENT_ID = ? AND " +
                    "      (WEDP.DELIVERYPOINT_ID = L.DELIVERYPOINT_ID OR WEDP.DELIVERYPOINT_ID = G.DELIVERYPOINT_ID OR WEDP.DELIVERYPOINT_ID = D.DELIVERYPOINT_ID) " + 
                    "     AND WE.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID ";

            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, wearerEmployment_id );
            rs = stmt.executeQuery();
            if( rs.next()) 
            	deliverypointId = rs.getLong(1);
                         
        } catch ( Exception e ) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close( rs, stmt);
        } 
        return deliverypointId;
    }
    

 // Method to return quantity of delivery scans of given unique item, for no delivery outscan (no delivery or double scanned, not complete) and scanned today
    
    public  long  getDeliveryScanCountForNoDeliveryReason( long uniqueItemID, long plantDepartmentID )throws ServerArchipelException {
 		long countNormal = 0;
 		  	// Only values 0 and 2 are counted. The item and today's date come in as selection
 		  	// criteria that selectOneColumnGeneric binds. A result that cannot be converted gives
 		  	// -1.
 		  	String sqlString = " SELECT  COUNT (0) FROM DELIVERYSCAN DS WHERE DS.OUTSCANNODELIVERY in ( 0, 2 ) " ;
 			SelectionCriteria sc = new SelectionCriteria();
 			sc.addCondition("DS.UNIQUEITEM_LINK_ID",1,uniqueItemID,9);
 			sc.addCondition("TRUNC(DS.SCANTIMESTAMP)",1,Date.valueOf(LocalDate.now()),9);
 			countNormal = ABSNumberUtils.toInt( selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1 );
 			return countNormal;
 	}
    
    /**
     * Wraps the single stop into a list for the list version.
     */
    public void updateDeliveryScansForCancelOrMoveStop(
			long stopID, long newRouteControlId) throws ServerArchipelException {
		ArrayList stopList = new ArrayList();
    	stopList.add(new Stop(stopID));
    	updateDeliveryScansForCancelOrMoveStop(stopList, newRouteControlId);
    }
    
    
    /**
     * Updates the route control of the unpacked delivery scans that belong to the given stops.
     */
    public void updateDeliveryScansForCancelOrMoveStop(ArrayList stopList,
			long newRouteControlId) throws ServerArchipelException {
		
		// Null or empty lists return without touching the database.
		if ( stopList == null || stopList.isEmpty() ) {
			return;
		}
		
		Connection         con           = Transaction.getConnection();
		PreparedStatement  stmt          = null;
        PreparedStatement  stmtUpdate    = null;
        ResultSet          rs            = null;
        String             sqlStatement  = null;

        try {
        	
        	//
        	// Delivery scans with a packing note are skipped.
        	//
        	sqlStatement = 
        			"SELECT ds.businessunit_id, ds.uniqueitem_link_id, ds.scantimestamp \n" +
        			"FROM deliveryscan ds, STOP s \n" +
        			"WHERE ds.routecontrol_id = s.routecontrol_id \n" +
        			"      AND NVL(DS.PACKINGNOTE_ID, 0) = 0 \n" + 
        			"      AND ds.customer_link_id = s.customer_link_id \n" + 
        			"      AND (NVL(s.deliverypoint_id, 0) = 0 OR s.deliverypoint_id = ds.deliverypoint_link_id) \n" +
        			"      AND s.stop_id IN (" + getParams(stopList.size()) + ") ";
			// Selects the keys of pending scans on the stops' route controls for the same
			// customer, and for the same delivery point when the stop has one; there is one
			// placeholder per stop.
			stmt = con.prepareStatement( sqlStatement );
			 
			int i = 0;
			for (i=0; i < stopList.size(); i++){
				stmt.setLong(i + 1, ((Stop)stopList.get(i)).getID() );				
			}
			
            rs = stmt.executeQuery();
			
            // Each selected row is then updated by its full key, so the select and the update run
            // as two steps on the same connection.
            sqlStatement =
                "UPDATE deliveryscan ds \n" +
                "SET ds.routecontrol_id = ?, ds.systemuser_id = ?, ds.timestamp = ? \n" +
                "WHERE ds.businessunit_id = ? \n" +
                "      AND ds.uniqueitem_link_id = ? \n" +
                "      AND ds.scantimestamp = ? ";
            
            stmtUpdate = con.prepareStatement( sqlStatement );
            
            int ndx1 = 1;
            long businessUnitId = -1;
            long uniqueItemId = -1;
            Timestamp scanTimestamp = null;
            
            while (rs.next()){

                // Get the scan-record's primary-key so that we can update this record.
                ndx1 = 1;
                businessUnitId = rs.getLong(ndx1++);
                uniqueItemId =  rs.getLong(ndx1++);
                scanTimestamp = rs.getTimestamp(ndx1++);

                // Perform the update on the record.
                ndx1 = 1;
                stmtUpdate.clearParameters();
                // A route control of 0 or below is stored as NULL, which takes the scans off any
                // route.
                if (newRouteControlId > 0)
                	stmtUpdate.setLong( ndx1++, newRouteControlId );
                else
                	stmtUpdate.setNull( ndx1++, java.sql.Types.NUMERIC );
                
                // The user here comes from the session's system user profile.
                stmtUpdate.setLong( ndx1++, getSession().getSysUserProfile().getID() );
                stmtUpdate.setTimestamp( ndx1++, Timestamp.valueOf(LocalDateTime.now()) );
                stmtUpdate.setLong(ndx1++, businessUnitId);
                stmtUpdate.setLong(ndx1++, uniqueItemId);
                stmtUpdate.setTimestamp(ndx1++, scanTimestamp);
                stmtUpdate.executeUpdate();
            }
        } catch ( SQLException e ) {
        	// Only SQLException is caught here; other exceptions propagate after the finally block
        	// closes the statements.
        	ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close( rs, stmt);
                if (stmtUpdate != null) 
            	stmtUpdate.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        } 
    }

    /**
     * Updates one of today's scans of the item in the batch job's plant department whose outscan
     * value is not 0 or 2. A value of 3 becomes 2, anything else becomes 0, and the scan time
     * becomes the one held by ds. When a row changed, ds is refreshed with the latest of today's
     * scans and its value. Returns the number of updated rows.
     */
    public int updateDeliveryScansForRejectedOutscanSortBatch (UniqueItem uniqueItem, DeliveryScan ds) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int rows = 0;
		try{
			long plantDepID = getSession().getCurrentBatchJob().getPlantDepartment().getID();
			String sqlStatement = null;

			// rownum = 1 limits the change to a single row; SCANTIMESTAMP, which is part of the
			// key, is overwritten.
			sqlStatement = " UPDATE DELIVERYSCAN DS SET DS.OUTSCANNODELIVERY = DECODE ( DS.OUTSCANNODELIVERY, 3, 2, 0 )  ,TIMESTAMP = ?, SYSTEMUSER_ID = ?, DS.SCANTIMESTAMP = ?  WHERE TRUNC (DS.SCANTIMESTAMP) = ?  AND DS.UNIQUEITEM_LINK_ID = ?  AND DS.PLANTDEPARTMENT_ID = ?  AND DS.OUTSCANNODELIVERY NOT IN (0, 2)  AND rownum = 1";
			stmt = con.prepareStatement(sqlStatement);	

			// Index for PreparedStatement.setXXX()
			int idx = 1;
			java.sql.Timestamp executionTime = java.sql.Timestamp.valueOf(LocalDateTime.now());
			stmt.setTimestamp(idx++,executionTime);
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, ds.getScanTimeStamp()); 
			stmt.setDate(idx++, ABSDateUtils.getTruncSysdate());
			stmt.setLong(idx++, uniqueItem.getID());
			stmt.setLong(idx++, plantDepID);
			
			rows = stmt.executeUpdate();
			if (rows > 0) {
				DbUtils.close(stmt);
				// Sorted newest first, so the first row is the latest scan of today, which need
				// not be the one just updated.
				String sqlString = " select DS.SCANTIMESTAMP, DS.OUTSCANNODELIVERY  from DELIVERYSCAN DS  WHERE TRUNC (DS.SCANTIMESTAMP) = ?  AND DS.UNIQUEITEM_LINK_ID = ?  AND DS.PLANTDEPARTMENT_ID = ?  order by SCANTIMESTAMP desc";
				stmt = con.prepareStatement(sqlString);
				idx = 1;
				stmt.setDate(idx++, ABSDateUtils.getTruncSysdate());
				stmt.setLong(idx++, uniqueItem.getID());
				stmt.setLong(idx++, plantDepID);
				rs = stmt.executeQuery();
				if (rs.next()) {
					ds.setScanTimeStamp(rs.getTimestamp(1));
					ds.setOutScanNoDelivery(rs.getInt(2));
				}
			}
			logger.debug("updated deliveryscans for unique item "+uniqueItem.getPrimaryID()+": "+rows+" rows");
		} catch (Exception e){
				ExceptionHandlerServer.handle(e);
		}finally{
				DbUtils.close(rs, stmt);
		}
		return rows;
	}
	
	/**
	 * Links the passed delivery scans to the packing note, locking each scan row first.
	 */
	public void updatePNDeliveryScans(ArrayList deliveryScans, long packingNoteID, boolean chargeWashingUpdate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null; PreparedStatement stmtUpd1 = null; PreparedStatement stmtUpd2 = null;
		boolean hasCleanroomBatchesModule = systemSettingsAndModulesMgr.hasModule(ABSModules.CLEANROOMBATCHES);
		String sqlStatement = null;
		// A null list is logged with a stack trace and ignored; an empty list simply does nothing.
		if (deliveryScans == null) {
			ExceptionHandlerServer.addToLogOnly(" updatePNDeliveryScans, deliveryScans was null for packingNoteID="+packingNoteID+", please check...\n");
			ExceptionHandlerServer.addToLogOnly(ABSStringUtils.getPrintStackTrace(0, -1));
			return;
		}
		try {
			
			//important index hint
			sqlStatement = "update /*+ index(deliveryscan, XPKDELIVERYSCAN) */ deliveryscan DS \n" +
						   "set DS.packingnote_id = ?, DS.timestamp = ?, DS.SYSTEMUSER_ID = ? \n" +
						   "where DS.businessunit_id = ? \n" +
						   "   and DS.uniqueitem_link_id = ? \n" +
						   "   and DS.scantimestamp = ? \n" +
						   "   and nvl(DS.packingnote_id,0)=0 \n" + ( hasCleanroomBatchesModule ? ("   and nvl(DS.batchnumber,0) = nvl(?,0) \n") : "");
						   
			// With the cleanroom module the batch number must match too. Both sides use nvl with
			// 0, so a NULL column matches batch 0.
			stmtUpd1 = con.prepareStatement(sqlStatement);
			// The second update also sets charge washing to "N" and has no packing note or batch
			// condition; it runs only after the lock query has found the row pending.
			String sqlStatement1 = "update /*+ index(deliveryscan, XPKDELIVERYSCAN) */ deliveryscan \n" +
						    "set packingnote_id = ?, timestamp = ?, SYSTEMUSER_ID = ?, chargewashing = 'N' \n" +
						    "where businessunit_id = ?  \n" +
						    "   and uniqueitem_link_id = ? \n" +
						    "   and scantimestamp = ? ";
			stmtUpd2 = con.prepareStatement(sqlStatement1);
			// Locks the row with FOR UPDATE NOWAIT before updating, so a row held by another
			// session fails at once. A row already on another packing note is not returned and is
			// skipped.
			String sqlLockStmt = "select /*+ index(DS, XPKDELIVERYSCAN) */ DS.PACKINGNOTE_ID,DS.TIMESTAMP,DS.SYSTEMUSER_ID from deliveryscan DS \n" +
						 "where DS.businessunit_id = ? \n" +
						 "   and DS.uniqueitem_link_id = ? \n" +
						 "   and DS.scantimestamp = ? \n" +
						 "   and nvl(ds.packingnote_id, 0) = 0 \n" + ( hasCleanroomBatchesModule ? ("   and nvl(DS.batchnumber,0) = nvl(?,0) \n") : "") +
						 "   for update nowait ";

			stmt = con.prepareStatement(sqlLockStmt);
			DeliveryScan ds = null;
			for (Iterator it = deliveryScans.iterator(); it.hasNext();) {
				ds = (DeliveryScan) it.next();
				
				// Index for PreparedStatement.setXXX()
				int idx = 1;
				// Without a business unit on the scan, the session's current business unit is used
				// for the key.
				stmt.setLong(idx++, ds.getBusinessUnit() != null ? ds.getBusinessUnit().getID() : getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(idx++, ds.getUniqueItemLink().getID());
				stmt.setTimestamp(idx++, removeMilliseconds(ds.getScanTimeStamp()));
				
				if ( hasCleanroomBatchesModule ) {
					// The batch number string is parsed to a long, 0 when it is not a number.
					stmt.setLong(idx++, ABSNumberUtils.toLong(ds.getBatchNumber(), 0L));
				}
				ResultSet sqlRes = stmt.executeQuery();
				if (sqlRes.next()) {
					long dbPackingNoteId = sqlRes.getLong(1);
					if (!sqlRes.wasNull()) {
						// The lock query returns only rows whose packing note is NULL or 0. A
						// non-NULL value different from packingNoteID raises
						// RecordChangedException with the stored user and timestamp.
						if (dbPackingNoteId != packingNoteID) {
							POUpdateInfo updateInfo = new POUpdateInfo(sqlRes.getLong(3), sqlRes.getTimestamp(2));
							throw new RecordChangedException(updateInfo);
						}
					}
					// Charge washing is set to "N" only when chargeWashingUpdate is requested and
					// the scan is not charged; otherwise the stored flag is left as it is.
					if (ds.isChargeWashing() || !chargeWashingUpdate) { // Perform this update if we don't need to touch the
																		// charge_washing_field
						// Index for PreparedStatement.setXXX()
						int index = 1;
						stmtUpd1.setLong(index++, packingNoteID);
						stmtUpd1.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
						stmtUpd1.setLong(index++, getSysUserID());
						stmtUpd1.setLong(index++, ds.getBusinessUnit() != null ? ds.getBusinessUnit().getID() : getSession().getCurrentBusinessUnit().getID());
						stmtUpd1.setLong(index++, ds.getUniqueItemLink().getID());
						stmtUpd1.setTimestamp(index++, removeMilliseconds(ds.getScanTimeStamp()));
						if ( hasCleanroomBatchesModule ) {
							stmtUpd1.setLong(index++, ABSNumberUtils.toLong(ds.getBatchNumber(), 0L));
						}
						stmtUpd1.executeUpdate();						
					}
					else {
						// Index for PreparedStatement.setXXX()
						int index = 1;
						stmtUpd2.setLong(index++, packingNoteID);
						stmtUpd2.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
						stmtUpd2.setLong(index++, getSysUserID());
						stmtUpd2.setLong(index++, ds.getBusinessUnit() != null ? ds.getBusinessUnit().getID() : getSession().getCurrentBusinessUnit().getID());
						stmtUpd2.setLong(index++, ds.getUniqueItemLink().getID());
						stmtUpd2.setTimestamp(index++, removeMilliseconds(ds.getScanTimeStamp()));
						stmtUpd2.executeUpdate();						
					}

				}
			}
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			try {
				DbUtils.close(stmt);
				if (stmtUpd1 != null) {
					stmtUpd1.close();
				}
				if (stmtUpd2 != null) {
					stmtUpd2.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	/**
	 *  Delete deliver scans with packing note null and uniqueitem.
	 * @param uniqueitemID
	 */
	public void removeDeliveryScanNoPackingNote(long uniqueitemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try{
			// Only PACKINGNOTE_ID NULL counts as unlinked here; a 0 value, which the nvl-based
			// filters elsewhere treat as unlinked, is kept.
			String sqlStatement = "delete FROM DELIVERYSCAN where PACKINGNOTE_ID is null and UNIQUEITEM_LINK_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);			
			stmt.setLong(1, uniqueitemID);
			stmt.executeUpdate();
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
	}
	/**
	 * Deletes the item's scans with the given batch number string; a null batchNumber matches no
	 * row, since = is never true for NULL.
	 */
	public void deleteDeliveryScanForBatch(long uniqueitemID, String batchNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try{
			String sqlStatement = "delete from DELIVERYSCAN "+
								  " where BATCHNUMBER = ? "+
								  "   and UNIQUEITEM_LINK_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);			
			stmt.setString(1, batchNumber);
			stmt.setLong(2, uniqueitemID);
			stmt.executeUpdate();
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
	}
	/**
	 * Deletes the item's unlinked scans that are later than a scan already on packing note pnID
	 * with a wearer employment. Example: an item scanned at 08:00 onto note 9 for a wearer and
	 * scanned again at 10:00 without a note loses the 10:00 row. A positive uniqueItemID limits
	 * the check to that item.
	 */
	public void deleteDeliveryscanDuplicates(long pnID, long uniqueItemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try{
			String sqlStatement = "delete  from deliveryscan ds \n"+
								  "where\n"+
								  " ds.packingnote_id is null \n"+
								  " and ds.uniqueitem_link_id in \n"+
								  " (select dsc.uniqueitem_link_id \n"+
								  "    from deliveryscan dsc \n"+
								  "   where dsc.packingnote_id = ? \n"+
								  ( uniqueItemID > 0 ? ("     and dsc.uniqueitem_link_id = ? \n") : "")+
								  "     and dsc.weareremployment_link_id is not null \n" +
								  "      and dsc.scantimestamp < ds.scantimestamp) \n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pnID);
			if (uniqueItemID > 0 ) {
				stmt.setLong(2, uniqueItemID);
			}
			int rowsDeleted = stmt.executeUpdate();
			stmt.close();
			if (rowsDeleted > 0) {
				logger.debug("DELIVERYSCAN.deleteDeliveryDay: deleted " + rowsDeleted + " rows.");
			}
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	/**
	 * For gd scan out / receiving selecting zero or more selection chriteria 
	 * 
	 * @param sc selection criteria
	 * @return ArrayList collection of DeliveryScan vo's found, NULL if the query failed
	 * @throws ServerArchipelException
	 */
	public ArrayList getCollectionForGDTransSendToGD(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null; ResultSet rs = null; ArrayList al = null;
		try {
			// Wearer number and name come from the wearer, and the dispenser code from a scalar
			// subquery. Column 3, the item's washes total, is stored as total not delivered.
			String sqlStatement = "select ui.uniqueitem_id, ui.primaryid, ui.washestotal,\n" +
					   "       p.product_id, p.code,\n" +
					   "       sd.sizedefinition_id, sd.code,\n" +
		   		   	   "       we.weareremployment_id,\n" +
			   		   "       w.wearernumber, w.fullname,\n"+
		   		   	   "       (select gd.code from garmentdispenser gd where gd.garmentdispenser_id = we.garmentdispenser_id)\n"+
					   "  from deliveryscan        ds,\n"+
					   "       weareremployment    we,\n"+
					   "       wearer              w,\n"+
					   "       uniqueitem          ui,\n"+
					   "       product             p,\n"+
					   "       sizedefinition      sd\n"+
					   " where ds.weareremployment_link_id = we.weareremployment_id\n" +
		   		   	   "   and we.wearer_id = w.wearer_id\n" +
					   "   and ds.uniqueitem_link_id = ui.uniqueitem_id\n" +		   
					   "   and ds.product_link_id = p.product_id\n" +
					   "   and ds.sizedefinition_link_id = sd.sizedefinition_id\n";
			// The criteria are appended with AND and bound by doBindVariables only when
			// getSQLWhere returns a clause.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat( " AND " + sqlWhere);
			}
			stmt =  con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt,sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while(rs.next()) {
				DeliveryScan deliveryscan = new DeliveryScan();
				int index = 1;
				UniqueItemLink uil = new UniqueItemLink(rs.getLong(index++));
				uil.setPrimaryID(rs.getString(index++));
				deliveryscan.setUniqueItemLink(uil);
				deliveryscan.setTotalNotDelivered(rs.getInt(index++));
				ProductLink pl = new ProductLink(rs.getLong(index++));
				pl.setCode(rs.getString(index++));
				deliveryscan.setProductLink(pl);
				SizeDefinitionLink sdl = new SizeDefinitionLink(rs.getLong(index++));
				sdl.setCode(rs.getString(index++));
				deliveryscan.setSizeDefinitionLink(sdl);
				long weID = rs.getLong(index++);
				// Without a wearer employment, the two wearer columns are skipped to keep the
				// index aligned.
				if (rs.wasNull()) {
					deliveryscan.setWearerEmploymentLink(null);
					index += 2;
				}
				else {
					WearerEmploymentLink wel = new WearerEmploymentLink(weID);
					wel.setWearerNumber(rs.getLong(index++));
					wel.setWearerName(rs.getString(index++));
					deliveryscan.setWearerEmploymentLink(wel);
				}
				String gdCode = rs.getString(index++);
				// A NULL dispenser code leaves the transport article code null.
				if (rs.wasNull()) {
					deliveryscan.setTransportArticleCode(null);
				}
				else {
					deliveryscan.setTransportArticleCode(gdCode);
				}
				al.add(deliveryscan);
			}
		} catch (Exception e) {
			 ExceptionHandlerServer.handle(e);
		} finally {
			 DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Reads the first row that view V_TSPACKING yields for the station and business unit and
	 * builds a scan key from it: column 1 as item, 2 as business unit, 3 as scan time, 4 as
	 * department. When the workstation's DelNoteAllPlantDepartments is 0, the workstation's plant
	 * department is added as a filter.
	 */
	public DeliveryScan getOldestDSnotOnDN(String workstationCode, long buID, Date deliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DeliveryScan ds = null;
		try{
			String sqlStatement = "select * from V_TSPACKING v\n" +
								  " where v.scanstation = ?\n" +
								  "   and v.businessunit_id = ?\n" +
								  "   and rownum < 2 ";
			if (getSession().getWorkstation().getDelNoteAllPlantDepartments() == 0) {
				sqlStatement += "   and v.plantdepartment_id = ? ";
			}
			stmt = con.prepareStatement(sqlStatement);
			// Index for PreparedStatement.setXXX()
			int index = 1;
			stmt.setString(index++, workstationCode);
			stmt.setLong(index++, buID);
			
			if (getSession().getWorkstation().getDelNoteAllPlantDepartments() == 0) {
				stmt.setLong(index++, getSession().getWorkstation().getPlantDepartment().getID());
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				ds = new DeliveryScan(rs.getLong(1)); // UniqueItem ID 
				ds.setUniqueItemLink(new UniqueItemLink(rs.getLong(1))); 
				ds.setBusinessUnit(new BusinessUnit(rs.getLong(2)));
				ds.setScanTimeStamp(rs.getTimestamp(3));
				ds.setDepartmentLink(new DepartmentLink(rs.getLong(4)));
			}
		} catch (Exception e){
				 ExceptionHandlerServer.handle(e);
		}finally{
				try {
					// After the result set is closed, the found scan is passed to loadInfo with
					// the key just set.
					DbUtils.close(rs, stmt);
					if (ds != null) {
						loadInfo(ds);
					}
				} catch (Exception e) {
					 ExceptionHandlerServer.handle(e);
				}
		}
		return ds;
	}
	
	/**
	 * Sets only the outscan value on the row with the given key; dsID is the unique item link ID.
	 * TIMESTAMP and SYSTEMUSER_ID are not changed, unlike in the other updates.
	 */
	public void updateDS_Outscannodelivery (long buID, long dsID, Timestamp scanTimestamp, int value) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtUpd = null;
		try{
			String sqlStatement = "update deliveryscan ds set \n" +
								  "ds.outscannodelivery = ?\n" +
								  "where ds.businessunit_id = ? and ds.uniqueitem_link_id = ? and ds.scantimestamp = ?";
			
			stmtUpd = con.prepareStatement(sqlStatement);
			// Index for PreparedStatement.setXXX()
			int index = 1;
			stmtUpd.setInt(index++, value);
			stmtUpd.setLong(index++, buID);
			stmtUpd.setLong(index++, dsID);
			stmtUpd.setTimestamp(index++, scanTimestamp); 
			stmtUpd.executeUpdate();
		} catch (Exception e){
				 ExceptionHandlerServer.handle(e);
		}finally{
				try {
					if (stmtUpd != null) {
						stmtUpd.close();
					}
				} catch (Exception e) {
					 ExceptionHandlerServer.handle(e);
				}
		}
	}
	/**
	 * Checks if a record exists for the passed parameters
	 */
	public boolean existsDeliveryScanForPackingNoteAndUniqueItem(long packingNoteID,String IDCode) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null; ResultSet rs = null; 
		try{
			// Counts the note's scans for the item with the given primary ID; a count above 0
			// gives true.
			String sqlStatement = "select count(ds.uniqueitem_link_id) from deliveryscan ds, packingnote pn, uniqueitem ui\n" +
								  "where ds.packingnote_id = pn.packingnote_id\n" +
								  "and ds.uniqueitem_link_id = ui.uniqueitem_id\n" + 
								  "and pn.packingnote_id = ? \n" +
								  "and ui.primaryid = ? ";
			stmt = con.prepareStatement(sqlStatement);			
			stmt.setLong(1, packingNoteID);
			stmt.setString(2, IDCode);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1) > 0;
			}
		} catch (Exception e){
				ExceptionHandlerServer.handle(e);
		}finally{
				DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Check if the uniqueItem exists with packingNoteId or with outscan existence for corresponding delivery note
	 * @param packingNoteID
	 * @param IDCode
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean existsDeliveryScanOrScanForPackingNoteAndUniqueItem(long packingNoteID, String IDCode) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
	    ResultSet rs = null;		
	    
		try {
			String sqlStatement;
			
			// Adds the note's scans of the item to the item's SCAN rows of transaction type 2
			// whose delivery note number equals the note's number. A sum above 0 gives true; an
			// unknown primary ID gives no row and false.
			sqlStatement = "select (select count(DS.UNIQUEITEM_LINK_ID) " +
								"          from DELIVERYSCAN DS " +
								"         where DS.PACKINGNOTE_ID = ? " + 
								"           and DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID) " +
						   "          + " +
						   "       (select count(S.UNIQUEITEM_LINK_ID) " +
						   "          from SCAN S, PACKINGNOTE PN " +
						   "         where S.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID " +
						   "           and S.TRANSACTIONTYPE_ID = ? " +
					       "           and S.DELIVERYNOTENUMBER = PN.NOTENUMBER " +
					       "           and PN.PACKINGNOTE_ID = ?)" +
					       "   from UNIQUEITEM UI" +
					       "  where UI.PRIMARYID = ?";
			
			
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			
			stmt.setLong(index++, packingNoteID);
			stmt.setLong(index++, 2L);
			stmt.setLong(index++, packingNoteID);
			stmt.setString(index++, IDCode);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				return (rs.getLong(1) > 0);
			}
			
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
		
	}

	/**
	 * Checks if a delivery scan (optionally restricted to the input {@code uniqueItemID}) exists before the input
	 * timestamp and in the same week of the same year.
	 *  
	 * @param uniqueItemID
	 * @param scanTimestamp
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean existsDeliveryScanForFreeCleanChange(long uniqueItemID, Timestamp scanTimestamp) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
	    ResultSet rs = null;		
	    
		try {
			String sqlStatement;			
			
			// Reads every earlier scan with outscan value 0 or 2, for one item or for all items
			// when uniqueItemID is -1. Returns true at the first scan in the same week number and
			// week year as scanTimestamp. Example: a scan on Monday and a scanTimestamp on Friday
			// of that week give true.
			sqlStatement = "select DS.SCANTIMESTAMP " + 
					"from DELIVERYSCAN DS " + 
					"WHERE " + (uniqueItemID > -1L ? "DS.UNIQUEITEM_LINK_ID = ? AND \n " : "") +
					" DS.SCANTIMESTAMP < ? AND \n" +
					"  DS.OUTSCANNODELIVERY in ( 0, 2 ) "; 
			
			// Set the query
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			
			
			if (uniqueItemID > -1L) {
				stmt.setLong(index++, uniqueItemID);
			}
			stmt.setTimestamp(index++, scanTimestamp);
			
			rs = stmt.executeQuery();
			Timestamp scanTime = null;
			while (rs.next()){
				scanTime = rs.getTimestamp(1);
				if (ABSDateUtils.getYearNumberOfWeek(scanTime) == ABSDateUtils.getYearNumberOfWeek(scanTimestamp)
						&& ABSDateUtils.getWeekNumber(scanTime) == ABSDateUtils.getWeekNumber(scanTimestamp)) {
					// Check if exists a scan for the uniqueItem in the same week 
					return true;
				}
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
		
	}		
	

	/**
	 * Indicates whether the last delivery scan of the unique item without packing note is marked as from stock.
	 * 
	 * @param uniqueitemID
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean isFromStock(long uniqueitemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
	    ResultSet rs = null;			
		
		boolean isFromStock = false;
		
		try {
			// Takes the max of FROMSTOCK for the item's latest scan, which must have no packing
			// note. The aggregate returns one row even without matches, and nvl turns that into
			// "N". If the latest scan overall is on a packing note, the result is false. When rows
			// tie, "Y" sorts after "N", so max picks "Y".
			String sqlStatement = 
					"select nvl(max(ds.FROMSTOCK),'N')" +
					"\nfrom   DELIVERYSCAN ds" +
					"\nwhere  ds.UNIQUEITEM_LINK_ID = ?" +
					"\nand    ds.PACKINGNOTE_ID is null" +
					"\nand    ds.SCANTIMESTAMP = (select max(ds2.SCANTIMESTAMP) from DELIVERYSCAN ds2 where ds2.UNIQUEITEM_LINK_ID = ds.UNIQUEITEM_LINK_ID)";
			
			// Set the query
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueitemID);
			
			
			// Execute query.
			rs = stmt.executeQuery();
			
			rs.next();
			isFromStock = "Y".equals(rs.getString(1));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		
		return isFromStock;
		
		
	}

	/**
	 * Checks if the delivery scan of the unique item (on the input packing note, or the latest one without
	 * packing note) is linked to a wearer employment.
	 * @param uniqueItemID
	 * @param packingNoteID
	 * @return 
	 * @throws ServerArchipelException
	 */
	public boolean existsWearerEmploymentForDeliveryScan(long uniqueItemID, long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
	    ResultSet rs = null;		

	    boolean result = false;
	    
		try {
			// With a positive packing note, the scan on that note is checked; otherwise the item's
			// unlinked scans, newest first. Only the first row counts: the result is true when its
			// wearer employment is not NULL.
			String sqlStatement = "" +

					"select ds.weareremployment_link_id " + 
					"  from deliveryscan ds\n" + 
					" where uniqueitem_link_id = ? " + 
						(packingNoteID > 0L ? "   and nvl(packingnote_id, 0) = ? " :
							"   and nvl(packingnote_id, 0) = 0  order by ds.scantimestamp desc "
						);

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			
			stmt.setLong(index++, uniqueItemID);
			if(packingNoteID > 0L) {
				stmt.setLong(index++,  packingNoteID);
			}

			// Execute query.
			rs = stmt.executeQuery();
			if (rs.next()) {
				rs.getLong(1);
				result =  !rs.wasNull();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Create DeliveryScans in batches of 100
	 * @param deliveryScans the list of deliveryScans to insert
	 * @throws ServerArchipelException
	 */
	public void batchInsertDeliveryScans(List<DeliveryScan> deliveryScans) throws ServerArchipelException {
		
		
		Connection con = Transaction.getConnection();
		
		// Get the prepared statement
		java.sql.PreparedStatement stmt = null;
		int count = 0;
		// Rows are sent every 100 statements, and the remainder at the end. Example: 250 scans run
		// batches of 100, 100 and 50. Each row is bound through createStatement's create layout
		// with the session user.
		int batchSize = 100;
		try {
			stmt = con.prepareStatement(CREATE);
			for (DeliveryScan ds : deliveryScans) {
				
				createStatement(stmt, getSession().getSysUserProfile().getID(), true, ds);
				stmt.addBatch();
				count++;
				if (count % batchSize == 0) {
					stmt.executeBatch();
					stmt.clearBatch();
				}
			}
			stmt.executeBatch();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e1) {
				ExceptionHandlerServer.handle(e1);
			}
		}
		
	}
	

	/**
	 * Returns only scans not yet on a packing note.
	 */
	public ArrayList<DeliveryScan> getAllDeliveryScansForBatchAndDistributionPoint(long batchNumber, long distributionPointLinkId, long cleanroomBatchCustomerID) throws ServerArchipelException {
		return getAllDeliveryScansForBatchAndDistributionPoint(batchNumber, distributionPointLinkId, cleanroomBatchCustomerID, true);
	}
	
	public ArrayList<DeliveryScan> getAllDeliveryScansForBatchAndDistributionPoint(long batchNumber, long distributionPointLinkId, long cleanroomBatchCustomerID, boolean notLinkedOnPackingNote) throws ServerArchipelException {

		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
	    ResultSet rs = null;		
	    ArrayList<DeliveryScan> deliveryScanList = new ArrayList<DeliveryScan>();
		
		try {
			String sqlStatement = "";
			
			
			// Selects the same 24 columns in the same order as getCollection, so
			// setDeliveryScansFields can map them.
			sqlStatement = "SELECT distinct DS.BUSINESSUNIT_ID, DS.SCANTIMESTAMP, DS.UNIQUEITEM_LINK_ID, DS.CUSTOMER_LINK_ID, DS.WEAREREMPLOYMENT_LINK_ID, \n" + 
					"       DS.DISTRIBUTIONPOINT_LINK_ID, DS.DELIVERYPOINT_LINK_ID, DS.PRODUCT_LINK_ID, DS.SIZEDEFINITION_LINK_ID, DS.FINISHINGMETHOD_ID, \n" + 
					"       DS.ROUTECONTROL_ID, DS.PACKINGNOTE_ID, DS.FROMSTOCK, DS.PREVIOUSSTAY_ID, \n" + 
					"       DS.SYSTEMUSER_ID, DS.TIMESTAMP, DS.REASONCODE_ID,  DS.PLANTDEPARTMENT_ID, \n" + 
					"\t\t\t\tDS.CHARGEWASHING, DS.LOCKER_ID, DS.BATCHNUMBER, DS.OUTSCANNODELIVERY, DS.INTERNALPROCESSINGBU_ID, DS.PLANNEDDELIVERYDATE \n" + 
					" from DELIVERYSCAN DS \n";
	
			// With a cleanroom batch customer, only items whose batch content row has an outscan
			// record are kept; this placeholder comes first in the text and is bound first.
			if (cleanroomBatchCustomerID > 0) {
				sqlStatement += " join  CLEANROOMBATCHCONTENT CBC on CBC.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID " + 
								"     AND     CBC.OUTSCANRECORD_ID is not null \n " + 
								"    AND     CBC.CLEANROOMBATCHCUSTOMER_ID = ?  \n";
			}

			sqlStatement += " where \n DS.BATCHNUMBER = ? and DS.DISTRIBUTIONPOINT_LINK_ID = ? \n" + 
							(notLinkedOnPackingNote ? " and DS.PACKINGNOTE_ID is null \n" : 
								" ");
			
						sqlStatement += " order by DS.DISTRIBUTIONPOINT_LINK_ID, DS.DELIVERYPOINT_LINK_ID, DS.PRODUCT_LINK_ID, DS.SIZEDEFINITION_LINK_ID, DS.FINISHINGMETHOD_ID";
			
			// Set the query
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			if (cleanroomBatchCustomerID > 0) {
				stmt.setLong(idx++, cleanroomBatchCustomerID);
			}
			stmt.setLong(idx++, batchNumber);
			stmt.setLong(idx++, distributionPointLinkId);
			
			
			// Execute query.
			rs = stmt.executeQuery();

			setDeliveryScansFields(rs, deliveryScanList);
			
		} catch (Exception e) {
			// On failure the result is set to null before the handler runs.
			deliveryScanList = null;
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return deliveryScanList;
	}

	/**
	 * Checks if the input uniqueItem has been delivered to the input wearer employment 
	 *  
	 * @param uniqueItemID
	 * @param wearerEmploymentID
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean isUniqueItemDelivered(long uniqueItemID, long wearerEmploymentID) throws ServerArchipelException
	{
		long countProcessed = 0;
		
		// Counts scans on any packing note for the item and wearer employment. The two conditions
		// go into selection criteria that selectOneColumnGeneric binds; a value that cannot be
		// converted counts as 0.
		String sqlString=
		" SELECT COUNT(1) FROM DELIVERYSCAN DS JOIN UNIQUEITEM UI ON DS.UNIQUEITEM_LINK_ID=UI.UNIQUEITEM_ID WHERE DS.PACKINGNOTE_ID IS NOT NULL";
		
		// Create the selection criteria object and add the conditions to it
		SelectionCriteria sc = new SelectionCriteria();
		
		sc.addCondition("DS.UNIQUEITEM_LINK_ID", 1, Long.valueOf(uniqueItemID), 9);
		sc.addCondition("DS.WEAREREMPLOYMENT_LINK_ID", 1, Long.valueOf(wearerEmploymentID), 9);
		
		countProcessed = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), 0);
		
		return countProcessed > 0;
	}	
		
	
	/**
	 * Returns the delivery scan of the unique item on the packing note, or null if there is none
	 * @param packingNoteID
	 * @param uniqueItemID
	 * @return
	 * @throws ServerArchipelException
	 */
	public DeliveryScan getDeliveryScanForPackingNoteAndUniqueItem(long packingNoteID, long uniqueItemID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
	    ResultSet rs = null;		
	    
	    DeliveryScan ds = null;
	    
		try {
			String sqlStatement;			
			
			// Reads the key of the item's scan on the note and passes it to loadInfo. With several
			// matches only the first is used; with none, null is returned.
			sqlStatement = "select DS.UNIQUEITEM_LINK_ID, DS.BUSINESSUNIT_ID, DS.SCANTIMESTAMP \n" + 
								"  from DELIVERYSCAN DS \n" + 
								" where DS.PACKINGNOTE_ID = ? \n" +
								"   and DS.UNIQUEITEM_LINK_ID = ? "; 
			
			// Set the query
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteID);
			stmt.setLong(2, uniqueItemID);
			rs = stmt.executeQuery();
			if (rs.next()){
				ds = new DeliveryScan();
				ds.setUniqueItemLink(new UniqueItemLink(rs.getLong(1)));
				ds.setBusinessUnit(new BusinessUnit(rs.getLong(2)));
				ds.setScanTimeStamp(rs.getTimestamp(3));
				loadInfo(ds);
			} 
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return ds;
	}
	
	public boolean existsDeliveryScanForChildCustomerPackingNotes(long customerPackingNoteID, int scanLevel) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
	    ResultSet rs = null;		
	    
	    boolean exists = false;
	    
		try {
			
			// Gets the status ID for type "PN" code "40" from the cache; child notes with that
			// status are ignored.
			long cancelledPNStatus = appServerCache.getStatusID("PN", "40", getSession().getLocale());
			// Looks for any scan with the given scan level on a packing note whose bulk packing
			// note is the given one; ROWNUM < 2 stops at the first match.
			String sqlStatement = 
					
					"select 1\n" +
					"  from DELIVERYSCAN DS, PACKINGNOTE PN\n" +
					" where DS.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" +
					"   and PN.BULKPACKINGNOTE_ID = ?\n" +
					"   and PN.STATUS_ID <> ?\n" +
					"   and DS.SCANLEVEL = ?\n" +
					"   and ROWNUM < 2";
			
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerPackingNoteID);
			stmt.setLong(2, cancelledPNStatus);
			stmt.setInt(3, scanLevel);
			
			
			// Execute query.
			rs = stmt.executeQuery();
			
			while(rs.next()){
				exists = true;
				break;
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return exists;
		
	}
	
	
	
	/**
	 * Check if a delivery scan of the uniqueItem exists on one of the child packing notes of the input bulk packing note
	 * @param packingNoteID
	 * @param IDCode
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean existsDeliveryScanForLinkedCustomerPackingNoteAndUniqueItem(long packingNoteID, String IDCode) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
	    ResultSet rs = null;		
	    
		try {
			String sqlStatement;
			
			// Matches scans on child packing notes of the given bulk packing note for the item
			// with the given primary ID.
			sqlStatement = 
					"select 1 from deliveryscan ds, uniqueitem ui\n" + 
					"where ds.packingnote_id in  (select childpn.packingNote_ID from packingnote childpn where childpn.bulkPackingNote_ID = ?)\n" + 
					"and ds.uniqueitem_link_id = ui.uniqueitem_id\n" + 
					"and ui.primaryid = ? ";
	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteID);
			stmt.setString(2, IDCode);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			}
			
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
		
	}
	
	// Loads the delivery scans without a packing note, grouped by customer, department, distribution
	// point and delivery point, together with their delivery and route details.
	public synchronized ArrayList<DTODeliveryScan> getAllNotProcessedDeliveryScans(int tableType, SelectionCriteria conditions) throws ServerArchipelException {
		// Synchronized, so calls on this bean run one at a time. Rows come from a grouped subquery
		// per distribution point, customer, delivery point and planned date (the route control's
		// driving date when one is set). They are then folded into one DTO per customer,
		// department, distribution point and delivery point.
		ArrayList<DTODeliveryScan> ret = new ArrayList<>();
	
		boolean hasOutscanNoDelivery = systemSettingsAndModulesMgr.hasModule(ABSModules.OUTSCANNODELIVERY);
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		String customerCode = databaseSettingsCache.getCompanyShortName();
		
		// These three company codes switch the not-delivered counts to the customer-owned split
		// below.
		boolean isCustomerEUT = CustomerCode.EUT.getCode().equalsIgnoreCase(customerCode)
				|| CustomerCode.EUP.getCode().equalsIgnoreCase(customerCode)
				|| CustomerCode.URM.getCode().equalsIgnoreCase(customerCode);
		long routeId = -1;
		long customerId = -1;
		Date drivingDate = null;
		long processingPlantID = -1;
		long processingBusinessUnitID = -1;
		long internalPlantID = -1;
		long internalBusinessUnitID = -1;
		boolean isProcessingPlantDepartment = true;
		long plantDepartmentID = -1;
		Boolean showFromCurrentPlant = null;
		boolean isScheduledProcessGenerateGarmentDN = false;
		long scheduledProcessGenerateGarmentDNPlantId = -1;
		long routeControlID = -1;
		boolean isIncludeFuture = false;
		// Each condition value is cast to the expected type; a value of another type throws
		// ClassCastException.
		if(conditions != null){
			SelectionCriteria.ConditionObject co = null;
			co = conditions.getConditionForField("BDN_ROUTE_ID");
			if(co != null){
				routeId = ((Long)co.getValue()).longValue();
			}
			co = conditions.getConditionForField("BDN_CUSTOMER_ID");
			if(co != null){
				customerId = ((Long)co.getValue()).longValue();
			}
			co = conditions.getConditionForField("BDN_DATE");
			if(co != null){
				drivingDate = (Date)co.getValue();
			}
			co = conditions.getConditionForField("BDN_PROCESSING_BUSINESSUNIT_ID");
			if(co != null){
				processingBusinessUnitID = ((Long)co.getValue()).longValue();
			}
			co = conditions.getConditionForField("BDN_PROCESSING_PLANT_ID");
			if(co != null){
				processingPlantID = ((Long)co.getValue()).longValue();
			}
			if(hasInternalCalc){
				co = conditions.getConditionForField("BDN_INTERNAL_PLANT_ID");
				if(co != null){
					internalPlantID = ((Long)co.getValue()).longValue();
				}
				co = conditions.getConditionForField("BDN_INTERNAL_BUSINESSUNIT_ID");
				if(co != null){
					internalBusinessUnitID = ((Long)co.getValue()).longValue();
				}
			}
			co = conditions.getConditionForField("BDN_PLANT_DEPARTMENT_SELECTION_PROCESSING");
			if(co != null){
				isProcessingPlantDepartment = ((Boolean)co.getValue()).booleanValue();
			}
			
			co = conditions.getConditionForField("BDN_PLANT_DEPARTMENT_ID");
			if(co != null){
				plantDepartmentID = ((Long)co.getValue()).longValue();
			}
			co = conditions.getConditionForField("BDN_SHOW_CURRENT_PLANT");
			if(co != null){
				showFromCurrentPlant = ((Boolean)co.getValue());
			}
			
			co = conditions.getConditionForField("SCHEDULED_PROCESS_GENERATE_GARMENT_DN");
			if(co != null){
				isScheduledProcessGenerateGarmentDN = ((Boolean)co.getValue()).booleanValue();
			}
			
			
			co = conditions.getConditionForField("SCHEDULED_PROCESS_GENERATE_GARMENT_DN_PLANT_ID");
			if(co != null){
				scheduledProcessGenerateGarmentDNPlantId = ((Long)co.getValue()).longValue();
			}
			
			co = conditions.getConditionForField("BDN_ROUTE_CONTROL_ID");
			if(co!=null) {
				routeControlID = ((Long)co.getValue()).longValue();
			}
			
			co = conditions.getConditionForField("BDN_INCLUDE_FUTURE");
			if(co!=null) {
				isIncludeFuture = ((Boolean)co.getValue()).booleanValue();
			}
		}
		
		// Pieces to deliver count outscan values 0 and 2.
		String sqlTotalNumberOfPieces = ", count(case when D.OUTSCANNODELIVERY in (0, 2) then 1 end) TOTALNUMBEROFPIECES \n";
		String sqlTotalNotDelivered = ", 0 TOTALNOTDELIVERED \n";
		String sqlNotDeliveredCOG = ", 0 TOTALNOTDELIVEREDCOG \n";

		// With the outscan module, all other values count as not delivered; without it, the column
		// is the constant 0.
		if(hasOutscanNoDelivery){
			sqlTotalNotDelivered = ", count(case when D.OUTSCANNODELIVERY not in (0, 2) then 1 end) TOTALNOTDELIVERED \n";
		}
		// For these companies, not delivered counts only items that are not customer owned, and
		// COG counts value 8 on customer-owned items. Ownership is looked up in UNIQUEITEM or
		// RAGGEDITEM.
		if(isCustomerEUT){
			sqlTotalNotDelivered = ", count(case when d.outscannodelivery not in (0, 2) " +
											"and (('N' =\r\n" + 
											"                            (select UI.CUSTOMEROWNED\r\n" + 
											"                                 from UNIQUEITEM UI\r\n" + 
											"                                where UI.UNIQUEITEM_ID = D.UNIQUEITEM_LINK_ID)) or\r\n" + 
											"                            ('N' =\r\n" + 
											"                            (select RI.CUSTOMEROWNED\r\n" + 
											"                                 from RAGGEDITEM RI\r\n" + 
											"                                where RI.RAGGEDITEM_ID = D.UNIQUEITEM_LINK_ID))) then 1 end) TotalNotDelivered \n"; 
			sqlNotDeliveredCOG = ", count(case when d.outscannodelivery = 8 " +
											"and (('Y' =\r\n" + 
											"                            (select UI.CUSTOMEROWNED\r\n" + 
											"                                 from UNIQUEITEM UI\r\n" + 
											"                                where UI.UNIQUEITEM_ID = D.UNIQUEITEM_LINK_ID)) or\r\n" + 
											"                            ('Y' =\r\n" + 
											"                            (select RI.CUSTOMEROWNED\r\n" + 
											"                                 from RAGGEDITEM RI\r\n" + 
											"                                where RI.RAGGEDITEM_ID = D.UNIQUEITEM_LINK_ID))) then 1 end) TotalNotDeliveredCOG \n";		
		}
		
		String sqlWithDeliveryDate="";
		String sqlColumnsDeliveryDate ="";
		String sqlJoinDeliveryDate ="";
		if(drivingDate!=null) {
			// The STOPINFO block picks the stops of route controls driving on drivingDate for the
			// processing business unit's plant. Each stop must have a status among the two bound
			// values and a customer delivery day for that weekday. Per customer and delivery point
			// it keeps the highest route stop, and the stop of the first route stop with NULL
			// route stops last.
			sqlWithDeliveryDate = "with STOPINFO as ( \n" +
								"select distinct CUSTOMER_LINK_ID, \n" + 
								"                DELIVERYPOINT_ID, \n" + 
								"                max(ROUTESTOP_ID) over(partition by CUSTOMER_LINK_ID, DELIVERYPOINT_ID) ROUTESTOP_ID, \n" + 
								"                min(STOP_ID) keep(DENSE_RANK first order by ROUTESTOP_ID nulls last) over(partition by CUSTOMER_LINK_ID, DELIVERYPOINT_ID) STOP_ID, \n" + 
								"                RC.ROUTECONTROL_ID, \n" + 
								"                ROUTE.ROUTE_ID, \n" + 
								"                ROUTE.ROUTENUMBER, \n" + 
								"                ROUTE.DESCRIPTION, \n" +
								"          \t\t\t (select RINFO.TRUCKLOADSTATUS from ROUTECONTROLEXTRAINFO RINFO where RINFO.ROUTECONTROL_ID = RC.ROUTECONTROL_ID) TLSTATUS \n" +
								"  from STOP, ROUTECONTROL RC, ROUTE, BUSINESSUNIT \n" + 
								" where STOP.ROUTECONTROL_ID = RC.ROUTECONTROL_ID \n" + 
								"   and RC.ROUTE_ID = ROUTE.ROUTE_ID \n" + 
								"   and RC.DRIVINGDATE = ? \n" + 
								"   and STOP.STATUS in (?, ?) \n" + 
								"   and ROUTE.PLANT_ID = BUSINESSUNIT.PLANT_ID \n" +
								"\t\tand BUSINESSUNIT.BUSINESSUNIT_ID = ? \n" +
								"   and exists\r\n" + 
								"   (select *\r\n" + 
								"\t\tfrom CUSTOMERDELIVERYDAY\r\n" + 
								"\t\twhere CUSTOMERDELIVERYDAY.CUSTOMER_ID = CUSTOMER_LINK_ID\r\n" + 
								"\t\tand CUSTOMERDELIVERYDAY.DAY_ID = ?\r\n" + 
								"\t\tand CUSTOMERDELIVERYDAY.TYPEOFMERCHADISE = ?)\n" +
								")\n";
			// These eight extra columns are read only on the first row of each group.
			sqlColumnsDeliveryDate = "       ,SF.STOP_ID, \n" + 
								"       S.STOPNUMBER, \n" + 
								"       SF.ROUTECONTROL_ID, \n" + 
								"       SF.ROUTE_ID, \n" + 
								"       SF.ROUTENUMBER, \n" + 
								"       SF.DESCRIPTION, \n" + 
								"\t\t\t\tSF.TLSTATUS, \n" +
								"       (select RS.SOILTICKETS from ROUTESTOP RS where RS.ROUTESTOP_ID = SF.ROUTESTOP_ID) SOILTICKETS \n";
			// A scan joins the stop for its own delivery point, or a stop without a delivery point
			// when none exists for its delivery point.
			sqlJoinDeliveryDate = "left outer join STOPINFO SF on SF.CUSTOMER_LINK_ID = DS.CUSTOMER_LINK_ID  \n" + 
								"      and (SF.DELIVERYPOINT_ID = DS.DELIVERYPOINT_LINK_ID  \n" + 
								"      or (SF.DELIVERYPOINT_ID is null and not exists (select 1 from STOPINFO where CUSTOMER_LINK_ID = DS.CUSTOMER_LINK_ID and DELIVERYPOINT_ID = DS.DELIVERYPOINT_LINK_ID) )) \n" + 
								" left outer join STOP S on S.STOP_ID = SF.STOP_ID \n";
		}
		// Filter mode: an explicit plant department gives 0; showFromCurrentPlant true gives 6;
		// false gives 7 for the processing side and 4 otherwise; no flag gives -1, which adds no
		// filter and no binds.
		int plantDepartmentSelection = 0;
		String sqlDepartments = "";
		if(plantDepartmentID > 0L){
			plantDepartmentSelection = 0;
		}else if(showFromCurrentPlant != null){
			if(showFromCurrentPlant.booleanValue()){
				plantDepartmentSelection = 6;
			}else if(isProcessingPlantDepartment){
				plantDepartmentSelection = 7;
			}else{
				plantDepartmentSelection = 4;
			}
		}else{
			plantDepartmentSelection = -1;
		}

		if(plantDepartmentSelection != -1){
			// The same plant department ID is passed for both the internal and the processing
			// arguments.
			sqlDepartments = PDUniqueItemHelper.getSqlForPlantDepartmentFilter("D.PLANTDEPARTMENT_ID", hasInternalCalc, plantDepartmentID, plantDepartmentID, plantDepartmentSelection);
		}else{
			sqlDepartments = " ";
		}
		
		String sqlBusinessUnits = " and D.BUSINESSUNIT_ID = ? ";
		String sqlInternalBusinessUnit = (hasInternalCalc ? " and D.INTERNALPROCESSINGBU_ID = ? " : "");
		String sqlPlantId = "";
		// The business unit join is needed by the plant conditions used for the scheduled process
		// and for a route control.
		if(isScheduledProcessGenerateGarmentDN || routeControlID>0) {
			sqlPlantId = "join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = D.BUSINESSUNIT_ID";
		}
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			DescriptionObjectPDHelper pdDescriptionObject = 
					Main.getBean(DescriptionObjectPDHelper.class);
			pdDescriptionObject.initialize("TRANSPORTARTICLE_DESC");
			// Parts in text order, which is also the bind order: optional STOPINFO, optional
			// STOPROUTES, the language for the transport article description, the business unit or
			// plant, internal business unit, plant department filter, customer and route control.
			String sqlStatement = 
					(drivingDate != null ? sqlWithDeliveryDate : "")+
							retrieveSelectBasedOnUsage(isScheduledProcessGenerateGarmentDN, 1) +
         				"select C.CUSTOMER_ID, \n" + 
         				"       C.CUSTOMERNUMBER, \n" + 
         				"       C.NAME, \n" + 
         				"       DEP.DEPARTMENT_ID, \n" + 
         				"       DEP.DEPARTMENTNUMBER, \n" + 
         				"       DEP.DESCRIPTION, \n" + 
         				"       DP.DISTRIBUTIONPOINT_ID, \n" + 
         				"       DP.DISTRIBUTIONPOINTNUMBER, \n" + 
         				"       DP.DESCRIPTION, \n" + 
         				"       DELP.DELIVERYPOINT_ID, \n" + 
         				"       DELP.CODE, \n" + 
         				"       DELP.DESCRIPTION, \n" + 
         				"       ADR.ADDRESS_ID, \n" + 
         				"       ADR.STREET, \n" + 
         				"       ADR.ZIPCODE, \n" + 
         				"       ADR.CITY, \n" + 
         				"       TA.TRANSPORTARTICLE_ID, \n" + 
         				"       TA.CODE, \n" + 
         				getCFsDescriptionSubSelect("TA.TRANSPORTARTICLE_ID", "TRANSPORTARTICLE") +" TADESC,  \n" + 
         				"       DS.PLANNEDDELIVERYDATE, \n" + 
         				"       DS.TOTALNUMBEROFPIECES, \n" + 
         				"       DS.TOTALNOTDELIVERED, \n" +
         				"       DS.TOTALNOTDELIVEREDCOG \n" + 
         				(drivingDate != null ? sqlColumnsDeliveryDate : "") +
         				retrieveSelectBasedOnUsage(isScheduledProcessGenerateGarmentDN, 2) +
         				" from (select D.DISTRIBUTIONPOINT_LINK_ID, \n" + 
         				"               D.CUSTOMER_LINK_ID, \n" + 
         				"               D.DELIVERYPOINT_LINK_ID, \n" + 
         				"               nvl(RC2.DRIVINGDATE, D.PLANNEDDELIVERYDATE) PLANNEDDELIVERYDATE \n" + 
         				 sqlTotalNumberOfPieces + sqlTotalNotDelivered + sqlNotDeliveredCOG+
        				 "                  from DELIVERYSCAN D left outer join ROUTECONTROL RC2 on RC2.ROUTECONTROL_ID = D.ROUTECONTROL_ID \n"+
         				 (isScheduledProcessGenerateGarmentDN || routeControlID > 0 ?sqlPlantId: "")+
         				"                 where nvl(D.PACKINGNOTE_ID, 0) = 0 \n" + 
         				(isScheduledProcessGenerateGarmentDN ? " and BU.PLANT_ID = ?" : isInvoiceGenerationProcessing(routeControlID, sqlBusinessUnits)) + 
         				sqlInternalBusinessUnit +
         				sqlDepartments +
         				"\n"+
         				"\t\t\t\t\t\tgroup by D.DISTRIBUTIONPOINT_LINK_ID, \n" + 
         				"                  D.CUSTOMER_LINK_ID, \n" + 
         				"                  D.DELIVERYPOINT_LINK_ID, \n" + 
         				"                  NVL(RC2.DRIVINGDATE, D.PLANNEDDELIVERYDATE)) DS \n" + 
         				"  join DISTRIBUTIONPOINT DP \n" + 
         				"           left outer join STANDARDDELIVERY STD \n" + 
         				"                                   join TRANSPORTARTICLE TA \n" + 
         				"                                     on STD.TRANSPORTARTICLE_ID = TA.TRANSPORTARTICLE_ID \n" + 
         				"                                        and STD.SEQUENCENUMBER = (select min(STD1.SEQUENCENUMBER) \n" + 
         				"                                                                  from STANDARDDELIVERY STD1 \n" + 
         				"                                                                  where STD1.DISTRIBUTIONPOINT_ID = STD.DISTRIBUTIONPOINT_ID) \n" + 
         				"             on DP.DISTRIBUTIONPOINT_ID = STD.DISTRIBUTIONPOINT_ID \n" + 
         				"    on DP.DISTRIBUTIONPOINT_ID = DS.DISTRIBUTIONPOINT_LINK_ID \n" + 
         				"  join DEPARTMENT DEP \n" + 
         				"    on DEP.DEPARTMENT_ID = DP.DEPARTMENT_ID \n" + 
         				"  join DELIVERYPOINT DELP join ADDRESS ADR on ADR.ADDRESS_ID = DELP.DELIVERYADDRESS_ID \n" + 
         				"    on DELP.DELIVERYPOINT_ID = DS.DELIVERYPOINT_LINK_ID \n" + 
         				"  join CUSTOMER C \n" + 
         				"    on C.CUSTOMER_ID = DS.CUSTOMER_LINK_ID \n" +
         				(drivingDate!=null? sqlJoinDeliveryDate :"")+
         				retrieveSelectBasedOnUsage(isScheduledProcessGenerateGarmentDN, 3) +
         				(customerId > 0 ? " where DS.CUSTOMER_LINK_ID = ?\n" : "");
			
			// With isIncludeFuture for the scheduled process, only groups with a planned date are
			// kept.
			if(isIncludeFuture && isScheduledProcessGenerateGarmentDN) {
				sqlStatement+=" where DS.PLANNEDDELIVERYDATE is not null\n ";
			}
			
			// The route control condition needs the STOPINFO columns, so it is added only with a
			// driving date.
			if(drivingDate!=null && routeControlID>0) {
				sqlStatement+=(isIncludeFuture && isScheduledProcessGenerateGarmentDN ? " and " :" where ")+
						 " SF.ROUTECONTROL_ID = ?\n";
			}
         				
         	sqlStatement += " order by C.CUSTOMER_ID, DEP.DEPARTMENT_ID, DP.DISTRIBUTIONPOINT_ID, DELP.DELIVERYPOINT_ID";		 
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			long languageID = getSession().getCurrentLanguage().getID();
			
			// STOPINFO binds: the date, stop statuses 0 and 3, the business unit, the weekday of
			// the date and merchandise type 2.
			if(drivingDate != null){
				stmt.setDate(idx++, drivingDate);
				stmt.setInt(idx++, 0);
				stmt.setInt(idx++, 3);
				stmt.setLong(idx++, processingBusinessUnitID);
				stmt.setInt(idx++, ABSDateUtils.getABSDayOfWeek(drivingDate));
				stmt.setInt(idx++, 2); //garments type of merchandise
			}
			// STOPROUTES binds: today twice for the day window, the plant and merchandise type 2.
			if(isScheduledProcessGenerateGarmentDN) {
				stmt.setDate(idx++, ABSDateUtils.getTruncSysdate());
				stmt.setDate(idx++, ABSDateUtils.getTruncSysdate()); //same as current date
				stmt.setLong(idx++, scheduledProcessGenerateGarmentDNPlantId);
				stmt.setInt(idx++, 2); //garments type of merchandise
			}
			stmt.setLong(idx++, languageID);
			if(isScheduledProcessGenerateGarmentDN) {
				// For the scheduled process the plant condition takes the plant ID. Otherwise it
				// takes the business unit, which isInvoiceGenerationProcessing turns into its
				// plant when a route control is given.
				stmt.setLong(idx++, scheduledProcessGenerateGarmentDNPlantId);
			}else {
				stmt.setLong(idx++, processingBusinessUnitID);
			}
			if(hasInternalCalc){
				stmt.setLong(idx++, internalBusinessUnitID);
			}
			
			if(plantDepartmentSelection != -1){
				idx = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, idx, plantDepartmentSelection, hasInternalCalc, plantDepartmentID, plantDepartmentID, 
																					processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());
			}
			
			if(customerId > 0){
				stmt.setLong(idx++, customerId);
			}
			
			if(drivingDate != null && routeControlID>0) {
				stmt.setLong(idx++, routeControlID);
			}
			
			rs = stmt.executeQuery();
			// The first row always starts a new group; the empty starter is added only if its
			// customer ID is positive.
			DTODeliveryScan prevDtoDs = new DTODeliveryScan();
			boolean equalDates = false;
			while(rs.next()){
				DTODeliveryScan dtoDs = new DTODeliveryScan();
				idx = 1;
				dtoDs.setCustomer(new CustomerLink(rs.getLong(idx++)));
				dtoDs.getCustomer().setCustomerNumber(rs.getLong(idx++));
				dtoDs.getCustomer().setName(rs.getString(idx++));
				dtoDs.setDepartment(new DepartmentLink(rs.getLong(idx++)));
				dtoDs.getDepartment().setDepartmentNumber(rs.getLong(idx++));
				dtoDs.getDepartment().setDescription(rs.getString(idx++));
				dtoDs.setDistributionPoint(new DistributionPointLink(rs.getLong(idx++)));
				dtoDs.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
				dtoDs.getDistributionPoint().setDescription(rs.getString(idx++));
				dtoDs.setDeliveryPoint(new DeliveryPointLink(rs.getLong(idx++)));
				dtoDs.getDeliveryPoint().setCode(rs.getString(idx++));
				dtoDs.getDeliveryPoint().setDescription(rs.getString(idx++));
				dtoDs.setDeliveryAddress(new Address(rs.getLong(idx++)));
				dtoDs.getDeliveryAddress().setStreet(rs.getString(idx++));
				dtoDs.getDeliveryAddress().setZipCode(rs.getString(idx++));
				dtoDs.getDeliveryAddress().setCity(rs.getString(idx++));

				dtoDs.getDistributionPoint().setDepartmentLink(dtoDs.getDepartment());
				dtoDs.getDistributionPoint().setDeliveryPoint(dtoDs.getDeliveryPointFromDeliveryPointLink());
				dtoDs.getDepartment().setCustomerLink(dtoDs.getCustomer());

				long transportArticleId = rs.getLong(idx++);
				if(!rs.wasNull()){
					dtoDs.setTransportArticle(new TransportArticle(transportArticleId));
					dtoDs.getTransportArticle().setCode(rs.getString(idx++));
					dtoDs.getTransportArticle().setDescription(rs.getString(idx++));
				}else{
					idx += 2;
				}
				dtoDs.setPlannedDelDate(rs.getDate(idx++));
				dtoDs.setQtyTotal(rs.getInt(idx++));
				dtoDs.setQtyNotDelivered(rs.getInt(idx++));
				dtoDs.setQtyNotDeliveredCOG(rs.getInt(idx++));

				// Rows are ordered by customer, department, distribution point and delivery point,
				// so a change in any of the four closes the previous group.
				if(prevDtoDs.getCustomer().getID() != dtoDs.getCustomer().getID() 
						|| prevDtoDs.getDepartment().getID() != dtoDs.getDepartment().getID() 
						|| prevDtoDs.getDistributionPoint().getID() != dtoDs.getDistributionPoint().getID() 
						|| prevDtoDs.getDeliveryPoint().getID() != dtoDs.getDeliveryPoint().getID()){
					// A finished group is kept when no driving date was given, or when its next
					// delivery date equals the driving date and either no route was requested or
					// the group's route is that route.
					equalDates = ABSDateUtils.compareSQLDates(drivingDate, prevDtoDs.getNextDelDate()) == 0;
					if(prevDtoDs.getCustomer().getID() > 0
							&& (drivingDate == null ||
									(routeId <= 0 && equalDates) ||
									(prevDtoDs.getRoute() != null && routeId == prevDtoDs.getRoute().getID() && equalDates))){
						ret.add(prevDtoDs);
					}
					// The new group is a copy of the current row with its counts reset; the row's
					// own counts are added below.
					prevDtoDs = (DTODeliveryScan)dtoDs.makeCopy();
					prevDtoDs.setQtyNotDelivered(0);
					prevDtoDs.setQtyNotDeliveredCOG(0);
					prevDtoDs.setQtyTotal(0);
					// Route and stop columns are read once per group. Without a driving date or
					// the scheduled process, setDeliveryScanDeliveryInfo works them out instead.
					if(drivingDate != null || isScheduledProcessGenerateGarmentDN) {
						long stopId = rs.getLong(idx++);
						if(!rs.wasNull()){
							prevDtoDs.setNextDelDate(drivingDate);
							Stop stop = new Stop(stopId);
							stop.setStopNumber(rs.getInt(idx++));
							prevDtoDs.setStop(stop);
							prevDtoDs.setRouteControl(new RouteControl(rs.getLong(idx++)));
							Route deliveryRoute = new Route(rs.getLong(idx++));
							deliveryRoute.setRouteNumber(rs.getInt(idx++));
							deliveryRoute.setDescription(rs.getString(idx++));
							prevDtoDs.getRouteControl().setRoute(deliveryRoute); 
							prevDtoDs.getRouteControl().setDrivingDate(drivingDate);
							prevDtoDs.getRouteControl().setRouteControlExtraInfo(new RouteControlExtraInfo());						
							// The seventh extra column is the driving date for the scheduled
							// process and the truck load status otherwise.
							if(isScheduledProcessGenerateGarmentDN) {
								prevDtoDs.getRouteControl().setDrivingDate(rs.getDate(idx++));
							}else {
								prevDtoDs.getRouteControl().getRouteControlExtraInfo().setTruckLoadStatus(rs.getInt(idx++));
							}
							
							// The soil tickets column is stored as the number of dispatch cards.
							prevDtoDs.setNumberDispatchCards(rs.getInt(idx++));
						}
					}
					else{
						setDeliveryScanDeliveryInfo(processingPlantID, prevDtoDs);
					}
				}
				// Pieces without a planned date add to the no-date count. Otherwise they count as
				// future, on-date or late by comparing the group's next delivery date with the
				// planned date. Example: a next date of the 10th and a planned date of the 12th
				// compare as -1, so the pieces count as future.
				if(dtoDs.getPlannedDelDate() == null){
					prevDtoDs.setQtyNoDate(prevDtoDs.getQtyNoDate() + dtoDs.getQtyTotal());
				}else{
					switch(ABSDateUtils.compareSQLDates(prevDtoDs.getNextDelDate(), dtoDs.getPlannedDelDate())){
					case -1:
						prevDtoDs.setQtyFuture(prevDtoDs.getQtyFuture() + dtoDs.getQtyTotal());
						break;
					case 0:
						prevDtoDs.setQtyDelDate(prevDtoDs.getQtyDelDate() + dtoDs.getQtyTotal());
						break;
					case 1:
						prevDtoDs.setQtyLate(prevDtoDs.getQtyLate() + dtoDs.getQtyTotal());
						break;
					default:
						break;
					}
				}
				prevDtoDs.setQtyNotDelivered(prevDtoDs.getQtyNotDelivered() + dtoDs.getQtyNotDelivered());
				prevDtoDs.setQtyNotDeliveredCOG(prevDtoDs.getQtyNotDeliveredCOG() + dtoDs.getQtyNotDeliveredCOG());
				prevDtoDs.setQtyTotal(prevDtoDs.getQtyTotal() + dtoDs.getQtyTotal());
			}
			// The last group is checked with the same rule after the loop.
			equalDates = ABSDateUtils.compareSQLDates(drivingDate, prevDtoDs.getNextDelDate()) == 0;
			if(prevDtoDs.getCustomer().getID() > 0
					&& (drivingDate == null ||
							(routeId <= 0 && equalDates) ||
							(prevDtoDs.getRoute() != null && routeId == prevDtoDs.getRoute().getID() && equalDates))){
				ret.add(prevDtoDs);
			}
		} catch (SQLException e) {
			// On failure the result is null.
			ret = null;
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return ret;
	}

    /**
     * With a route control, the business unit condition becomes a plant condition using the plant
     * of the bound business unit; otherwise the plain business unit condition is used. Both forms
     * have one placeholder.
     */
    private String isInvoiceGenerationProcessing(long routeControlID, String sqlBusinessUnits) {
        return routeControlID > 0
                ? " and BU.PLANT_ID = ( select BU.PLANT_ID from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = ? ) "
                : sqlBusinessUnits;
    }

    /**
     * Returns the number of pending scans with outscan value 0 or 2 for one customer, distribution
     * point and delivery point, grouped per product and, depending on the tab, per date or per
     * item. Null conditions return null.
     */
    public synchronized ArrayList<DTODeliveryScan> getAllNotProcessedProducts(int tabNumber, SelectionCriteria conditions) throws ServerArchipelException {
        if (conditions == null) return null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTODeliveryScan> ret = new ArrayList<>();
        try {
            long processingPlantID = -1;
            long processingBusinessUnitID = -1;
            long internalPlantID = -1;
            long internalBusinessUnitID = -1;
            boolean isProcessingPlantDepartment = true;
            long plantDepartmentID = -1;
            Boolean showFromCurrentPlant = null;
            boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
            SelectionCriteria.ConditionObject co = null;

            // These six conditions are read without a null check, so each must be present.
            long customerId = (Long) conditions.getConditionForField("BDN_CUSTOMER_ID").getValue();
            long distributionPointId = (Long) conditions.getConditionForField("BDN_DISTRIBUTIONPOINT_ID").getValue();
            long deliveryPointId = (Long) conditions.getConditionForField("BDN_DELIVERYPOINT_ID").getValue();
            boolean includeNoDate = (Boolean) conditions.getConditionForField("BDN_INCLUDE_NODATE").getValue();
            boolean includeFuture = (Boolean) conditions.getConditionForField("BDN_INCLUDE_FUTURE").getValue();
            Date nextDelDate = (Date) conditions.getConditionForField("BDN_DATE").getValue();
            //Processing BusinessUnit
            co = conditions.getConditionForField("BDN_PROCESSING_BUSINESSUNIT_ID");
            if (co != null) processingBusinessUnitID = (Long) co.getValue();
            //Processing Plant
            co = conditions.getConditionForField("BDN_PROCESSING_PLANT_ID");
            if (co != null) processingPlantID = (Long) co.getValue();
            if (hasInternalCalc) {
                //Internal Plant
                co = conditions.getConditionForField("BDN_INTERNAL_PLANT_ID");
                if (co != null) internalPlantID = (Long) co.getValue();
                //Internal BusinessUnit
                co = conditions.getConditionForField("BDN_INTERNAL_BUSINESSUNIT_ID");
                if (co != null) internalBusinessUnitID = (Long) co.getValue();
            }
            co = conditions.getConditionForField("BDN_PLANT_DEPARTMENT_SELECTION_PROCESSING");
            if (co != null) isProcessingPlantDepartment = (Boolean) co.getValue();
            //Plant Department
            co = conditions.getConditionForField("BDN_PLANT_DEPARTMENT_ID");
            if (co != null) plantDepartmentID = (Long) co.getValue();
            //Show from current plant
            co = conditions.getConditionForField("BDN_SHOW_CURRENT_PLANT");
            if (co != null) showFromCurrentPlant = (Boolean) co.getValue();

            // -1 means no plant department filter at all
            int plantDepartmentSelection = 0;
            String sqlDepartments = "";
            // Same mode mapping as getAllNotProcessedDeliveryScans: 0 for an explicit department,
            // 6, 7 or 4 from the flags, and -1 for no filter.
            if (plantDepartmentID > 0) {
                plantDepartmentSelection = 0;
            } else if (showFromCurrentPlant != null) {
                if (showFromCurrentPlant) {
                    plantDepartmentSelection = 6;
                } else if (isProcessingPlantDepartment) {
                    plantDepartmentSelection = 7;
                } else {
                    plantDepartmentSelection = 4;
                }
            } else {
                plantDepartmentSelection = -1;
            }
            if (plantDepartmentSelection != -1) {
                sqlDepartments = PDUniqueItemHelper.getSqlForPlantDepartmentFilter("ds.plantdepartment_id", hasInternalCalc, plantDepartmentID, plantDepartmentID,
                        plantDepartmentSelection);
            }

            String sqlBusinessUnits = " and ds.businessunit_id = ? ";
            if (hasInternalCalc) {
                sqlBusinessUnits += " and ds.internalprocessingbu_id = ? ";
            }
            String sqlStatement = "";
            String whereCond = "where 1 = 1 ";
            // The date condition always includes dates up to nextDelDate; includeFuture adds later
            // dates and includeNoDate adds undated rows. Example: includeFuture true and
            // includeNoDate false keep every dated row.
            String delQtyCond =
                    "and (x.planneddeliverydate <= ? "
                    + (includeFuture ? " or x.planneddeliverydate > ?" : "")
                    + (includeNoDate ? " or x.planneddeliverydate is null" : "") + ")   \n";

            sqlStatement = "select ";
            // Tab 3 adds item columns, and every tab but 1 adds the planned date. The same lists
            // are repeated in the group by, so both must change together.
            if (tabNumber == 3) {
                sqlStatement +=
                        " x.uniqueitem_id, \n"
                        + " x.primaryid, \n"
                        + " x.secondaryid, \n"
                        + " x.scode, \n"
                        + " x.fmcode, \n";
            }
            if (tabNumber != 1) {
                sqlStatement +=
                        " x.planneddeliverydate,  \n";
            }
            sqlStatement +=
                    " x.product_link_id, \n"
                    + " x.code, \n"
                    + " x.proddesc, \n"
                    + " count(1) qtyDel"
                    + "   from (select ds.product_link_id, \n"
                    + " p.code, \n"
                    + PersistenceDelegate.getCFsDescriptionSubSelect("p.product_id", "product") + " proddesc,  \n";
            if (tabNumber == 3) {
                sqlStatement +=
                        " ui.uniqueitem_id, \n"
                        + " ui.primaryid, \n"
                        + " sui.secondaryid, \n"
                        + " sd.code scode, \n"
                        + " fm.code fmcode, \n";
            }
            sqlStatement +=
                    " nvl(rc.drivingdate, ds.planneddeliverydate) planneddeliverydate \n"
                    + "         from deliveryscan ds \n"
                    + "          left outer join routecontrol rc on rc.routecontrol_id = ds.routecontrol_id \n"
                    + "          join product p on p.product_id = ds.product_link_id \n";
            if (tabNumber == 3) {
                sqlStatement +=
                        "          join uniqueitem ui on ui.uniqueitem_id = ds.uniqueitem_link_id \n"
                        + "          left outer join secondaryuniqueitem sui on sui.uniqueitem_id = ds.uniqueitem_link_id \n"
                        + "          join sizedefinition sd on sd.sizedefinition_id = ds.sizedefinition_link_id \n"
                        + "          join finishingmethod fm on fm.finishingmethod_id = ds.finishingmethod_id \n";
            }
            sqlStatement +=
                    "         where ds.customer_link_id = ? \n"
                    + "           and ds.distributionpoint_link_id = ? \n"
                    + "           and ds.deliverypoint_link_id = ? \n"
                    + "           and ds.outscannodelivery in (0, 2) \n"
                    + "           and nvl(ds.packingnote_id, 0) = 0 \n"
                    + sqlBusinessUnits + sqlDepartments
                    + ") x \n"
                    + whereCond + (nextDelDate != null ? delQtyCond : "")
                    + " group by ";
            if (tabNumber == 3) {
                sqlStatement +=
                        " x.uniqueitem_id, \n"
                        + " x.primaryid, \n"
                        + " x.secondaryid, \n"
                        + " x.scode, \n"
                        + " x.fmcode, \n";
            }
            if (tabNumber != 1) {
                sqlStatement +=
                        " x.planneddeliverydate,  \n";
            }
            sqlStatement +=
                    " x.product_link_id,  \n"
                    + " x.code,  \n"
                    + "  x.proddesc \n";

            stmt = con.prepareStatement(sqlStatement);

            // The language is bound first because the product description subselect sits in the
            // inner select, before the WHERE placeholders.
            int idx = 1;
            long languageID = getSession().getCurrentLanguage().getID();

            // set language
            stmt.setLong(idx++, languageID);
            //CUSTOMER, DISTRIBUTIONPOINT, DELIVERYPOINT
            stmt.setLong(idx++, customerId);
            stmt.setLong(idx++, distributionPointId);
            stmt.setLong(idx++, deliveryPointId);
            stmt.setLong(idx++, processingBusinessUnitID);
            if (hasInternalCalc) {
                stmt.setLong(idx++, internalBusinessUnitID);
            }
            if (plantDepartmentSelection != -1) {
                idx = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, idx, plantDepartmentSelection, hasInternalCalc, plantDepartmentID, plantDepartmentID,
                        processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());
            }
            // The date is bound a second time for the future branch.
            if (nextDelDate != null) {
                stmt.setDate(idx++, nextDelDate);
                if (includeFuture) {
                    stmt.setDate(idx++, nextDelDate);
                }
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                long uiId = -1;
                idx = 1;
                DTODeliveryScan dtoDs = new DTODeliveryScan();
                if (tabNumber == 3) {
                    uiId = rs.getLong(idx++);
                }
                // Outside tab 3 the item ID stays -1 and only the product is filled.
                UniqueItemNonPool ui = new UniqueItemNonPool(uiId);
                if (tabNumber == 3) {
                    ui.setPrimaryID(rs.getString(idx++));
                    ui.setSecondaryID(rs.getString(idx++));
                    ui.setSizeDefinition(new SizeDefinition(-1));
                    ui.getSizeDefinition().setCode(rs.getString(idx++));
                    ui.setFinishingMethod(new FinishingMethod(-1));
                    ui.getFinishingMethod().setCode(rs.getString(idx++));
                }
                if (tabNumber != 1) {
                    dtoDs.setPlannedDelDate(rs.getDate(idx++));
                }
                ui.setProduct(new Product(rs.getLong(idx++)));
                ui.getProduct().setCode(rs.getString(idx++));
                ui.getProduct().setDescription(rs.getString(idx++));
                dtoDs.setUniqueItem(ui);
                dtoDs.setQtyToDeliver(rs.getInt(idx++));
                ret.add(dtoDs);
            }
        } catch (SQLException e) {
            ret = null;
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }

    /**
     * Loads the delivery scans of a customer that are not on a packing note yet and locks them for update.
     *
     * @param processingBusinessUnitID
     * @param customerID
     * @param departmentID (-1 to ignore)
     * @param distributionPointID (-1 to ignore)
     * @param processingPlantDepartmentID
     * @param referenceDate
     * @param internalBusinessUnitId
     * @param internalPlantDepartmentId
     * @param plantDepartmentSelection
     * @param deliveryDateSelectionMode
     * @param deliveryPoints
     * @param processPlantId
     */
    public List<DeliveryScan> getDeliveryScansForGarmentDN(long processingBusinessUnitID, long customerID, long departmentID, long distributionPointID,
            long processingPlantDepartmentID, Date referenceDate, long internalBusinessUnitId, long internalPlantDepartmentId, int plantDepartmentSelection,
            int deliveryDateSelectionMode, List<Long> deliveryPoints, long processPlantId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DeliveryScan> ret = new ArrayList<DeliveryScan>();
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        boolean hasCleanroomBatchesModule = systemSettingsAndModulesMgr.hasModule(ABSModules.CLEANROOMBATCHES);
        try {
            // A positive processPlantId is used as the processing plant; otherwise the plant is
            // looked up from the business unit.
            long processingPlantID = processPlantId > 0 ? processPlantId : pdBusinessUnit.getPlantIdForBusinessUnitId(processingBusinessUnitID);
            long internalPlantId = (hasInternalCalc ? pdBusinessUnit.getPlantIdForBusinessUnitId(internalBusinessUnitId) : -1);
            // With a process plant, all business units of that plant qualify; otherwise, the
            // business units in the customer's activities qualify. The single placeholder is bound
            // accordingly.
            String sqlBusinessUnits = processPlantId > 0 ? " and D.BUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?)"
                    : " and D.BUSINESSUNIT_ID in (select distinct CA.PROCESSBUSINESSUNIT_ID from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = ?) ";
            if (hasInternalCalc) {
                sqlBusinessUnits += " and d.internalprocessingbu_id = ? ";
            }
            String sqlDepartments = PDUniqueItemHelper.getSqlForPlantDepartmentFilter("d.plantdepartment_id", hasInternalCalc, internalPlantDepartmentId,
                    processingPlantDepartmentID, plantDepartmentSelection);
            String sqlDateSelection = "";
            // Date modes: 1 treats an undated scan as 01-01-1900, so it always passes; 3 keeps
            // dated scans up to the reference date; 4 keeps every dated scan; any other mode adds
            // no date filter. The reference date is bound only for modes 1 and 3.
            switch (deliveryDateSelectionMode) {
                case 1:
                    sqlDateSelection = " nvl(ds.planneddeliverydate, to_date('01-01-1900', 'dd-mm-yyyy')) <= ? ";
                    break;
                case 3:
                    sqlDateSelection = " ds.planneddeliverydate <= ? ";
                    break;
                case 4:
                    sqlDateSelection = " ds.planneddeliverydate is not null ";
                    break;
                default:
                    break;
            }
            // The item ID, primary ID and customer-owned flag come from UNIQUEITEM, or from
            // RAGGEDITEM when the scan's item is not a unique item.
            String sqlStatement =
                    "select c.customer_id, \n"
                    + "       c.customernumber, \n"
                    + "       c.name, \n"
                    + "       dep.department_id, \n"
                    + "       dep.departmentnumber, \n"
                    + "       dep.description, \n"
                    + "       dp.distributionpoint_id, \n"
                    + "       dp.distributionpointnumber, \n"
                    + "       dp.remarkondeliverynote, \n"
                    + "       dp.remarkonpackingnote, \n"
                    + "       delp.deliverypoint_id, \n"
                    + "       delp.code, \n"
                    + "       delp.description, \n"
                    + "       ds.planneddeliverydate, \n"
                    + "       p.product_id, \n"
                    + "       p.code, \n" + PersistenceDelegate.getCFsDescriptionSubSelect("p.product_id", "product") + " proddesc,  \n"
                    + "       sd.sizedefinition_id, \n"
                    + "       sd.code, \n"
                    + "       fm.finishingmethod_id, \n"
                    + "       fm.code, \n"
                    + "       case\r\n"
                    + "         when NVL(UI.UNIQUEITEM_ID, 0) = 0 then\r\n"
                    + "          RI.RAGGEDITEM_ID\r\n"
                    + "         else\r\n"
                    + "          UI.UNIQUEITEM_ID\r\n"
                    + "       end, \n"
                    + "       case\r\n"
                    + "         when UI.PRIMARYID is null then\r\n"
                    + "          RI.PRIMARYID\r\n"
                    + "         else\r\n"
                    + "          UI.PRIMARYID\r\n"
                    + "       end, \n"
                    + "       p.packingsequence, \n"
                    + "       case\r\n"
                    + "         when UI.CUSTOMEROWNED is null then\r\n"
                    + "          RI.CUSTOMEROWNED\r\n"
                    + "         else\r\n"
                    + "          UI.CUSTOMEROWNED\r\n"
                    + "       end, \n"
                    + "       ds.outscannodelivery, \n"
                    + "       ds.chargewashing, \n"
                    + "       ds.fromstock, \n"
                    + "       ds.scantimestamp, \n"
                    + "       ds.businessunit_id, \n"
                    + "       ds.packingnote_id \n"
                    + "    from (select d.distributionpoint_link_id, \n"
                    + "                       d.customer_link_id, \n"
                    + "                       d.deliverypoint_link_id, \n"
                    + "                       d.packingnote_id, \n"
                    + "                       d.product_link_id, \n"
                    + "                       d.uniqueitem_link_id, \n"
                    + "                       d.sizedefinition_link_id, \n"
                    + "                       d.finishingmethod_id, \n"
                    + "                       d.outscannodelivery, \n"
                    + "                       d.chargewashing,  \n"
                    + "                       d.fromstock, \n"
                    + "                       d.scantimestamp, \n"
                    + "                       d.businessunit_id, \n"
                    + "                       nvl(rc2.drivingdate, d.planneddeliverydate) planneddeliverydate \n"
                    + "                  from deliveryscan d left outer join routecontrol rc2 on rc2.routecontrol_id = d.routecontrol_id \n"
                    + "                  where nvl(d.packingnote_id, 0) = 0 \n"
                    + (hasCleanroomBatchesModule ? "   and nvl(D.BATCHNUMBER, 0) = 0 \n" : "")
                    + sqlBusinessUnits + sqlDepartments
                    + ") ds  \n"
                    + "  join distributionpoint dp on dp.distributionpoint_id = ds.distributionpoint_link_id \n"
                    + "  join department dep on dep.department_id = dp.department_id \n"
                    + "  join deliverypoint delp on delp.deliverypoint_id = ds.deliverypoint_link_id \n"
                    + "  join customer c on c.customer_id = ds.customer_link_id \n"
                    + "  join product p on p.product_id = ds.product_link_id \n"
                    + "  left outer join UNIQUEITEM UI\r\n"
                    + "    on UI.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID\r\n"
                    + "  left outer join RAGGEDITEM RI\r\n"
                    + "    on RI.RAGGEDITEM_ID = DS.UNIQUEITEM_LINK_ID \n"
                    + "  left outer join secondaryuniqueitem sui on sui.uniqueitem_id = ds.uniqueitem_link_id \n"
                    + "  join sizedefinition sd on sd.sizedefinition_id = ds.sizedefinition_link_id \n"
                    + "  join finishingmethod fm on fm.finishingmethod_id = ds.finishingmethod_id  \n"
                    + "  where c.customer_id = ? \n"
                    + ("".equals(sqlDateSelection) ? "" : "      and " + sqlDateSelection + "\n");

            if (distributionPointID > 0) {
                sqlStatement += "      and ds.distributionpoint_link_id = ? \n";
            }

            if (departmentID > 0) {
                sqlStatement += "      and dep.department_id = ? \n";
            }

            if (deliveryPoints != null && !deliveryPoints.isEmpty()) {
                sqlStatement += "      and ds.deliverypoint_link_id in (" + PersistenceDelegate.getParams(deliveryPoints.size()) + ") \n";
            }

            // FOR UPDATE locks the selected scan rows for the transaction and waits if another
            // session holds them.
            sqlStatement += " order by c.customer_id, dep.department_id, dp.distributionpoint_id, delp.deliverypoint_id"
                    + " for update of ds.BUSINESSUNIT_ID, ds.UNIQUEITEM_LINK_ID";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            long languageID = getSession().getCurrentLanguage().getID();
            // Bind order: language for the product description, plant or customer, internal
            // business unit, plant department filter, customer, reference date, distribution
            // point, department and delivery points.
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, processPlantId > 0 ? processPlantId : customerID);
            if (hasInternalCalc) {
                stmt.setLong(idx++, internalBusinessUnitId);
            }
            if (plantDepartmentSelection != -1) {
                idx = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, idx, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentId,
                        processingPlantDepartmentID, processingPlantID, internalPlantId, getSession().getCurrentBusinessUnit().getPlant().getID());
            }
            stmt.setLong(idx++, customerID);
            if (deliveryDateSelectionMode == 1 || deliveryDateSelectionMode == 3) {
                stmt.setDate(idx++, referenceDate);
            }

            if (distributionPointID > 0) {
                stmt.setLong(idx++, distributionPointID);
            }

            if (departmentID > 0) {
                stmt.setLong(idx++, departmentID);
            }

            if (deliveryPoints != null && !deliveryPoints.isEmpty()) {
                for (Long delPointId : deliveryPoints) {
                    stmt.setLong(idx++, delPointId);
                }
            }

            DeliveryScan ds = null;
            CustomerLink cl = null;
            DistributionPointLink dpl = null;
            DepartmentLink dl = null;
            DeliveryPointLink delp = null;
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                ds = new DeliveryScan();
                cl = new CustomerLink(rs.getLong(idx++));
                cl.setCustomerNumber(rs.getLong(idx++));
                cl.setName(rs.getString(idx++));
                ds.setCustomerLink(cl);

                dl = new DepartmentLink(rs.getLong(idx++));
                dl.setDepartmentNumber(rs.getLong(idx++));
                dl.setDescription(rs.getString(idx++));
                dl.setCustomerLink(cl);
                ds.setDepartmentLink(dl);

                dpl = new DistributionPointLink(rs.getLong(idx++));
                dpl.setDistributionPointNumber(rs.getLong(idx++));
                dpl.setDescription(rs.getString(idx++));
                dpl.setLegacyDistributionPointNumber(rs.getString(idx++));
                dpl.setDepartmentLink(dl);
                ds.setDistributionPointLink(dpl);

                delp = new DeliveryPointLink(rs.getLong(idx++));
                delp.setCode(rs.getString(idx++));
                delp.setDescription(rs.getString(idx++));
                ds.setDeliveryPointLink(delp);
                ds.setPlannedDeliveryDate(rs.getDate(idx++));
                ds.setProductLink(new ProductLink(rs.getLong(idx++)));
                ds.getProductLink().setCode(rs.getString(idx++));
                ds.getProductLink().setDescription(rs.getString(idx++));
                ds.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(idx++)));
                ds.getSizeDefinitionLink().setCode(rs.getString(idx++));
                ds.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                ds.getFinishingMethod().setCode(rs.getString(idx++));
                ds.setUniqueItemLink(new UniqueItemLink(rs.getLong(idx++)));
                ds.getUniqueItemLink().setPrimaryID(rs.getString(idx++));
                ds.setTotalNumberOfPieces(rs.getInt(idx++));
                ds.getUniqueItemLink().setCustomerOwned("Y".equals(rs.getString(idx++)));
                ds.setOutScanNoDelivery(rs.getInt(idx++));
                ds.setChargeWashing("Y".equals(rs.getString(idx++)));
                ds.setFromStock("Y".equals(rs.getString(idx++)));
                ds.setScanTimeStamp(rs.getTimestamp(idx++));
                ds.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));

                ret.add(ds);
            }

        } catch (SQLException | ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }


    /**
    * Method removes duplicate not processed DeliveryScans
    * @param businessUnitId
    **/
   public void deleteDuplicateNotProcessedDeliveryScans (long businessUnitId)
                                                             throws ServerArchipelException
   {
       Connection     con             = Transaction.getConnection();
       PreparedStatement  stmt        = null;
       PreparedStatement  deleteStmt = null;
       ResultSet          rs          = null;             

       try {
           // Prepares REMOVE so that each selected row is deleted by its key.
           deleteStmt = con.prepareStatement(REMOVE);
           // retrieve businessunit_id, scantimestamp, uniqueitem_link_id that should be removed           
           String sqlStatement =                   
                 "select t.businessunit_id, t.scantimestamp, t.uniqueitem_link_id \n" +
                 "  from deliveryscan t, \n" +
                 "       (select ds.businessunit_id, \n" +
                 "               ds.uniqueitem_link_id, \n" + 
                 "               max(ds.scantimestamp) max_scantimestamp \n" + 
                 "          from deliveryscan ds \n" + 
                 "         where nvl(ds.packingnote_id, 0) = 0 \n" + 
                 "           and ds.businessunit_id = ? \n" + 
                 "           and ds.outscannodelivery in (0, 2) \n" + 
                 "         group by ds.businessunit_id, ds.uniqueitem_link_id \n" +
                 "        having count(*) > 1) r \n" +
                 " where t.businessunit_id = r.businessunit_id \n" +
                 "   and t.uniqueitem_link_id = r.uniqueitem_link_id \n" +
                 "   and t.scantimestamp < r.max_scantimestamp \n" +                                    
                 "   and nvl(t.packingnote_id, 0) = 0 \n" + 
                 "   and t.outscannodelivery in (0, 2) \n" +
                 // Prevent selection of the same results through different parallel transactions
                 " for update of t.uniqueitem_link_id nowait \n";
             
           // For each item with more than one pending scan of value 0 or 2 in the business unit,
           // every such scan except the latest is selected. Example: scans at 08:00, 09:00 and
           // 10:00 lose the first two.
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(1,  businessUnitId);                      
           rs   = stmt.executeQuery();

           // delete retrieved rows
           while (rs.next()) {               
               deleteStmt.setLong    (1, rs.getLong(1));
               deleteStmt.setTimestamp(2, rs.getTimestamp(2));
               deleteStmt.setLong    (3, rs.getLong(3));           
               deleteStmt.execute();
           }
       } catch (Exception e) {
           ExceptionHandlerServer.handle(e);
       } finally {
           DbUtils.close(deleteStmt);
           DbUtils.close(rs, stmt);
       }
   }

    public DTORouteDeliveryDateInfo getDeliveryScanForUniqueItem( String IDCode) throws ServerArchipelException
    {
       Connection  con             = Transaction.getConnection();
       PreparedStatement stmt          = null;
       ResultSet         rs            = null;
       // Status ID for type "PN" code "20"; only scans on notes in that status are considered.
       long inProgressPNStatus = appServerCache.getStatusID("PN", "20", getSession().getLocale());
       DTORouteDeliveryDateInfo rc = null;

        try {

            // The route is the scan's route control's route, else the note's route control's
            // route, else the note's route. The date is the scan's planned date, else the note's
            // delivery date. Scans are sorted newest first and only the first row is used.
            String sqlStatement =
                   "select case\n" +
                   "     when DS.ROUTECONTROL_ID is not null then\n" +
                   "      (select RC.ROUTE_ID\n" +
                   "         from ROUTECONTROL RC\n" +
                   "        where RC.ROUTECONTROL_ID = DS.ROUTECONTROL_ID)\n" +
                   "     when PN.ROUTECONTROL_ID is not null then\n" +
                   "      (select RC.ROUTE_ID\n" +
                   "         from ROUTECONTROL RC\n" +
                   "        where RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID)\n" +
                   "\t\t\telse PN.ROUTE_ID\n" + // Use route from packing note
                   "   end case,\n" +
                   "   NVL(DS.PLANNEDDELIVERYDATE, PN.DELIVERYDATE)\n" +
                   "  from DELIVERYSCAN DS, PACKINGNOTE PN, UNIQUEITEM UI\n" +
                   " where DS.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" +
                   "   and DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID\n" +
                   "   and PN.STATUS_ID = ?\n" +
                   "   and UI.PRIMARYID = ?\n" +
                   " order by DS.SCANTIMESTAMP desc";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(  1, inProgressPNStatus);
            stmt.setString(2, IDCode);
            rs = stmt.executeQuery();
            if (rs.next()) {
                rc = new DTORouteDeliveryDateInfo(); //creation of summary object.
                // The DTO's ID holds the route ID.
                rc.setID(rs.getLong(1));
                rc.setDeliveryDate(rs.getDate(2));
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt );
        }

        return rc;
    }
    /**
    * Method removes deliveryscan for packingnote id
    * @param packingNoteID
    **/

    public void deleteDeliveryScansForCancelPackingNote(final long packingNoteID) throws ServerArchipelException
    {
        Connection con = null;
        PreparedStatement stmt = null;        

        try {
            con = Transaction.getConnection();
            // Deletes the note's scans without a wearer employment; restoreAllForCancelPackingNote
            // unlinks the ones that have one.
            String sqlStatement = "DELETE from deliveryscan WHERE packingnote_id = ? AND weareremployment_link_id IS NULL ";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {            
            DbUtils.close(stmt);
        }
    }



    /**
     * Returns an array with deliveryscan for a delivery load.
     * @param deliveryLoadID ID of the delivery load we need scans for.
     * @return ArrayList<DeliveryScan>, a collection of DeliveryScan objects.
    */
       public ArrayList<DeliveryScan> getDeliveryScansForUniqueItemDeliveryLoad(long deliveryLoadID) throws ServerArchipelException{

            Connection  con             = Transaction.getConnection();
             PreparedStatement stmt          = null;
             ResultSet         rs            = null;

            ArrayList<DeliveryScan> deliveryScans = new ArrayList<DeliveryScan>();

           try{
               // Scans of a delivery load are matched by item, scan time and the load's delivery
               // point, and department, distribution point and customer data are added.
               String sqlStatement =
               "select DS.BUSINESSUNIT_ID, \n" +
               "       DS.SCANTIMESTAMP, \n" +
               "       DS.UNIQUEITEM_LINK_ID, \n" +
               "       DS.CUSTOMER_LINK_ID, \n" +
               "       DS.WEAREREMPLOYMENT_LINK_ID, \n" +
               "       DS.DISTRIBUTIONPOINT_LINK_ID, \n" +
               "       DS.DELIVERYPOINT_LINK_ID, \n" +
               "       DS.PRODUCT_LINK_ID, \n" +
               "       DS.SIZEDEFINITION_LINK_ID, \n" +
               "       DS.FINISHINGMETHOD_ID, \n" +
               "       DS.ROUTECONTROL_ID, \n" +
               "       DS.PACKINGNOTE_ID, \n" +
               "       DS.FROMSTOCK, \n" +
               "       DS.PREVIOUSSTAY_ID, \n" +
               "       DS.SYSTEMUSER_ID, \n" +
               "       DS.TIMESTAMP, \n" +
               "       DS.REASONCODE_ID, \n" +
               "       DS.PLANTDEPARTMENT_ID, \n" +
               "       DS.CHARGEWASHING, \n" +
               "       DS.LOCKER_ID, \n" +
               "       DS.BATCHNUMBER, \n" +
               "       DS.OUTSCANNODELIVERY, \n" +
               "       DS.INTERNALPROCESSINGBU_ID, \n" +
               "       DS.PLANNEDDELIVERYDATE, \n" +
               "       DS.SCANSTATION, \n" +               
               "       D.DEPARTMENT_LINK_ID, \n" +
               "       DP.DISTRIBUTIONPOINT_ID, \n" +
               "       C.CUSTOMER_LINK_ID, \n" +
               "       C.CUSTOMERNUMBER \n" +
               "  from DELIVERYLOADDETAILSCAN DLDS, \n" +
               "       DELIVERYLOADDETAIL     DLD, \n" +
               "       DELIVERYLOAD           DL, \n" +
               "       DELIVERYSCAN           DS, \n" +
               "       DEPARTMENT_LINK        D, \n" +
               "       DISTRIBUTIONPOINT      DP, \n" +
               "       CUSTOMER_LINK          C \n" +
               " where DLD.DELIVERYLOADDETAIL_ID = DLDS.DELIVERYLOADDETAIL_ID \n" +
               "   and DLDS.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID \n" +
               "   and DS.CUSTOMER_LINK_ID = D.CUSTOMER_LINK_ID \n" +
               "   and DP.DEPARTMENT_ID = D.DEPARTMENT_LINK_ID \n" +
               "   and C.CUSTOMER_LINK_ID = D.CUSTOMER_LINK_ID \n" +
               "   and DL.DELIVERYLOAD_ID = DLD.DELIVERYLOAD_ID \n" +
               "   and DS.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID \n" +
               "   and DS.SCANTIMESTAMP = DLDS.SCANTIMESTAMP \n" +
               "   and DS.DELIVERYPOINT_LINK_ID = DL.DELIVERYPOINT_ID \n" +
               "   and DLD.DELIVERYLOAD_ID = ?";

               stmt = con.prepareStatement(sqlStatement);       // prepare statement
               int index = 1;

               stmt.setLong(index++, deliveryLoadID);
               rs = stmt.executeQuery();                       //execute statement

               while (rs.next()) {
                   index = 1;
                   DeliveryScan deliveryscan = new DeliveryScan();

                   // The first 25 columns follow the LOAD order up to SCANSTATION; nullable
                   // references use wasNull.
                   deliveryscan.setBusinessUnit(                   new BusinessUnit                   (rs.getLong   (index++)));
                   deliveryscan.setScanTimeStamp(                  rs.getTimestamp                              (index++));
                   deliveryscan.setUniqueItemLink(                 new UniqueItemLink                 (rs.getLong   (index++)));
                   deliveryscan.setCustomerLink(                   new CustomerLink                   (rs.getLong   (index++)));

                   long wearerEmplLinkID = rs.getLong  (index++);
                   deliveryscan.setWearerEmploymentLink(           (rs.wasNull() ? null : new WearerEmploymentLink          (wearerEmplLinkID)));

                   deliveryscan.setDistributionPointLink(          new DistributionPointLink         (rs.getLong (index++)));

                   long dpLinkID = rs.getLong  (index++);
                   deliveryscan.setDeliveryPointLink(              (rs.wasNull() ? null : new DeliveryPointLink              (dpLinkID)));

                   deliveryscan.setProductLink(                    new ProductLink                   (rs.getLong (index++)));
                   deliveryscan.setSizeDefinitionLink(             new SizeDefinitionLink            (rs.getLong (index++)));
                   deliveryscan.setFinishingMethod(                new FinishingMethod               (rs.getLong (index++)));

                   long rcID = rs.getLong   (index++);
                   deliveryscan.setRouteControl(                   (rs.wasNull() ? null : new RouteControl                   (rcID)));

                   long pnID = rs.getLong   (index++);
                   deliveryscan.setPackingNote(                    (rs.wasNull() ? null : new PackingNote                   (pnID)));

                   deliveryscan.setFromStock(                      "Y".equals(rs.getString       (index++)));

                   long prevStayID = rs.getLong   (index++);
                   deliveryscan.setPreviousStay(                    (rs.wasNull() ? null : new Stay                   (prevStayID)));

                   deliveryscan.setSystemUserID(                   rs.getLong                    (index++));
                   deliveryscan.setTimestamp(                      rs.getTimestamp                            (index++));

                   long reasonCodeID = rs.getLong   (index++);
                   deliveryscan.setReasonCode(                     (rs.wasNull() ? null : new ReasonCode                     (reasonCodeID)));

                   long plantDeparmentID = rs.getLong   (index++);
                   deliveryscan.setPlantDepartment(                (rs.wasNull() ? null : new PlantDepartment                (plantDeparmentID)));

                   deliveryscan.setChargeWashing(                  "Y".equals(rs.getString                     (index++)));

                   long lockerID = rs.getLong   (index++);
                   deliveryscan.setLocker(                         (rs.wasNull() ? null : new Locker                         (lockerID)));

                   deliveryscan.setBatchNumber(                    rs.getString                    (index++));
                   deliveryscan.setOutScanNoDelivery(              rs.getInt               (index++));

                   long internalProcessingBUID = rs.getLong    (index++);
                   deliveryscan.setInternalProcessingBU(           (rs.wasNull() ? null : new BusinessUnit    (internalProcessingBUID)));

                   deliveryscan.setPlannedDeliveryDate(            rs.getDate                      (index++));
                   deliveryscan.setScanStation(                    rs.getString                          (index++));
                   deliveryscan.setDepartmentLink   (              new DepartmentLink(rs.getLong    (index++)));
                   // The distribution point link is replaced with one built from column 27 so that
                   // it can carry the department link.
                   deliveryscan.setDistributionPointLink(new DistributionPointLink(rs.getLong    (index++)));

                   deliveryscan.getDistributionPointLink().setDepartmentLink(deliveryscan.getDepartmentLink());
                   deliveryscan.getDepartmentLink().setCustomerLink(new CustomerLink(rs.getLong    (index++)));

                   deliveryscan.getDepartmentLink().getCustomerLink().setCustomerNumber(rs.getLong(index++));

                   deliveryScans.add(deliveryscan);
               }

           } catch (Exception e) {
               ExceptionHandlerServer.handle(e);
           } finally {
               DbUtils.close(rs, stmt );
           }
           return deliveryScans;


       }


    /**
     * Returns the key of the item's scan on the route control that has no DELIVERYSCANEXTRAINFO
     * row with the same key, or null when there is none.
     */
    public DeliveryScan getDeliveryScanWithNoExtraInfo(long uniqueItemID, long routeControlID) throws ServerArchipelException
   {
      Connection         con             = Transaction.getConnection();
      PreparedStatement  stmt            = null;
      ResultSet          rs              = null;

      try
      {
         String sqlStatement =
            "select DS.BUSINESSUNIT_ID, DS.UNIQUEITEM_LINK_ID, DS.SCANTIMESTAMP " +
            "  from DELIVERYSCAN DS " +
            " where DS.UNIQUEITEM_LINK_ID = ? " +
            "   and DS.ROUTECONTROL_ID = ? " +
            "   and not exists " +
            " (select 1 " +
            "          from DELIVERYSCANEXTRAINFO DSEI " +
            "         where DSEI.BUSINESSUNIT_ID = DS.BUSINESSUNIT_ID " +
            "           and DSEI.UNIQUEITEM_LINK_ID = DS.UNIQUEITEM_LINK_ID " +
            "           and DSEI.SCANTIMESTAMP = DS.SCANTIMESTAMP) ";

         stmt = con.prepareStatement(sqlStatement);
         int index = 1;

         stmt.setLong(index++, uniqueItemID);
         stmt.setLong(index++, routeControlID);
         rs = stmt.executeQuery();

         if (!rs.next())
         {
             return null;
         }
         index = 1;

         DeliveryScan ds = new DeliveryScan();
         ds.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
         ds.setUniqueItemLink(new UniqueItemLink(rs.getLong(index++)));
         ds.setScanTimeStamp(rs.getTimestamp(index++));

         return ds;
      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e);
      }
      finally
      {
         DbUtils.close(rs, stmt);
      }
      return null;
   }
    public ArrayList<Long> getUniqueItemIdForDeliveryScanPackingNote(long packingNoteID) throws ServerArchipelException
   {
      Connection         con             = Transaction.getConnection();
      PreparedStatement  stmt            = null;
      ResultSet          rs              = null;

      ArrayList<Long> uniqueitemIds = new ArrayList<>();

      try
      {
         // Maps the scans' unique item links through UNIQUEITEM_LINK to unique item IDs.
         stmt = con.prepareStatement(
            "select UI.UNIQUEITEM_ID \n" +
            "  from DELIVERYSCAN DS, UNIQUEITEM_LINK UL, UNIQUEITEM UI \n" +
            " where DS.PACKINGNOTE_ID = ? \n" +
            "   and DS.UNIQUEITEM_LINK_ID = UL.UNIQUEITEM_LINK_ID \n" +
            "   and UL.UNIQUEITEM_ID = UI.UNIQUEITEM_ID");

         stmt.setLong(1, packingNoteID);
         rs = stmt.executeQuery();
         while (rs.next())
         {
            uniqueitemIds.add(Long.valueOf(rs.getInt(1)));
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
      return uniqueitemIds;
   }

	/**
	 * Fills the route, stop, route control, next delivery date, truck load status and dispatch
	 * card count of a group DTO when no driving date was given. It asks pdUniqueItemRoute for the
	 * planned route and stop, and falls back to the contract for the date. It then picks the first
	 * active delivery scheme route whose frequency delivers in that week.
	 */
	private void setDeliveryScanDeliveryInfo(long processingPlantID, DTODeliveryScan delScan)
			throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Get the delivery information for the scanned customer/department/stop/deliverydate
		long customerId = delScan.getCustomer().getID();
		long departmentId = delScan.getDepartment().getID();
		long distributionpointId = delScan.getDistributionPoint().getID();
		long deliverypointId = delScan.getDeliveryPoint().getID();
		Date currentDate = Date.valueOf(LocalDate.now());
		try {

			// Find out the route of the scan
			// check if a next delivery date exists
			// If not, no delivery information is gathered
			final String sqlNextDelDateNotNull =
					"select D.FREQUENCY, \n" +
							"       D.OFFSETWEEK, \n" +
							"       nvl(RUIR.ROUTE_ID, R.ROUTE_ID) ROUTE_ID, \n" +
							"       nvl(RUIR.ROUTENUMBER, R.ROUTENUMBER) ROUTENUMBER, \n" +
							"       nvl(RUIR.DESCRIPTION, R.DESCRIPTION) DESCRIPTION, \n" +
							"       nvl(SUIR.STOP_ID, -1) STOP_ID, \n" +
							"       nvl(SUIR.STOPNUMBER, RS.STOPNUMBER) STOPNUMBER, \n" +
							"       RS.SOILTICKETS \n" +
							"  from ROUTE R \n" +
							"  left outer join ROUTE RUIR on RUIR.ROUTE_ID = ? \n" +
							"  left outer join STOP SUIR on SUIR.STOP_ID = ?,  \n" +
							"    ROUTESTOP RS, CUSTOMERDELIVERYSCHEME C, DELIVERYSCHEME D \n" +
							" where R.ROUTE_ID = RS.ROUTE_ID \n" +
							"   and C.DELIVERYSCHEME_ID = D.DELIVERYSCHEME_ID \n" +
							"   and C.ACTIVE = 'Y' \n" +
							"   and C.CUSTOMER_ID = ? \n" +
							"   and C.DAY_ID = ? \n" +
							"   and R.PLANT_ID = ? \n" +
							"   and R.DRIVINGDAY_ID = C.DAY_ID \n" +
							"   and nvl(RS.DELIVERYPOINT_ID, ?) = ? \n" +
							"   and RS.DATEACTIVE <= ? and RS.DATEINACTIVE > ? \n" +
							"   and exists (select 1 \n" +
							"          from DELIVERYSCHEMESPERSTOP DSS \n" +
							"         where DSS.CUSTOMER_ID = C.CUSTOMER_ID \n" +
							"           and DSS.DELIVERYSCHEME_ID = D.DELIVERYSCHEME_ID \n" +
							"           and DSS.DAY_ID = C.DAY_ID \n" +
							"           and DSS.ROUTESTOP_ID = RS.ROUTESTOP_ID) \n" +
							"   order by D.FREQUENCY asc";

			// Check last delivery

			boolean checkSettlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE");
			// With SETTLEMENTACTIVE the route lookup gets 1, otherwise -1.
			int invoicesGenerated = checkSettlementActive ? 1 : -1;

			UniqueItemRoute uir = pdUniqueItemRoute.determineDeliveryDateRouteClean(processingPlantID, customerId,
					deliverypointId, departmentId, 2, currentDate, -1L, distributionpointId, null,
					false, invoicesGenerated);
			// -1 IDs make the outer joins on the unit route and stop find nothing, so the query
			// falls back to the route stop's route and number.
			long uirRouteId = uir.getPlannedOutRoute() != null ? uir.getPlannedOutRoute().getID() : -1L;
			long uirStopId = uir.getLastOutStop() != null ? uir.getLastOutStop().getID() : -1L;
			if (uir.getPlannedOutRouteControl() != null) {
				delScan.setRouteControl(uir.getPlannedOutRouteControl());
			}
			// Calculate next delivery date
			if (uir.getPlannedOutDate() == null)
			// Without a planned date of the UIR, the next delivery date is calculated from the contract
			{
				try {
					Date nextDelDate = contractService.getNextDeliveryDate(null, customerId, departmentId, 2, true);
					delScan.setNextDelDate(nextDelDate);
				} catch (ServerArchipelException ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, "Error calculating next delivery day");
				}
			} else
			// Otherwise use the determined driving date of the UIR if it is returned
			{
				delScan.setNextDelDate(uir.getPlannedOutDate());
			}
			// Without a next delivery date the DTO gets no route or stop information.
			if (delScan.getNextDelDate() == null) {
				logger.debug("No delivery date determined for customer id " + customerId + ", department id " + departmentId);
				return;
			}
			// Determine delivery information
			int index = 1;
			// Day, week and year come from the next delivery date determined above.
			int day = ABSDateUtils.getABSDayOfWeek(delScan.getNextDelDate());
			int week = ABSDateUtils.getWeekNumber(delScan.getNextDelDate());
			int year = ABSDateUtils.getYearNumberOfWeek(delScan.getNextDelDate());
			// Binds: unit route, unit stop, customer, weekday, plant, delivery point twice, date
			// twice. nvl(RS.DELIVERYPOINT_ID, ?) = ? with the same ID lets route stops without a
			// delivery point match any delivery point.
			stmt = con.prepareStatement(sqlNextDelDateNotNull);
			stmt.setLong(index++, uirRouteId);
			stmt.setLong(index++, uirStopId);
			stmt.setLong(index++, customerId);
			stmt.setInt(index++, day);
			stmt.setLong(index++, processingPlantID);
			stmt.setLong(index++, deliverypointId);
			stmt.setLong(index++, deliverypointId);
			stmt.setDate(index++, delScan.getNextDelDate());
			stmt.setDate(index++, delScan.getNextDelDate());

			rs = stmt.executeQuery();
			boolean deliveryInfoFound = false;
			// Rows come by ascending frequency; the first whose scheme delivers in the date's week
			// and year wins, and the rest are skipped.
			while (rs.next() && !deliveryInfoFound) {
				index = 1;
				int delSchemeFrequency = rs.getInt(index++);
				int delSchemeOffset = rs.getInt(index++);
				if (!Main.getBean(DeliverySchemeProcedures.class).isWeekDeliveryWeek(year, week, delSchemeFrequency, delSchemeOffset)) {
					continue;
				}
				Route deliveryRoute = new Route(rs.getLong(index++));
				deliveryRoute.setRouteNumber(rs.getInt(index++));
				deliveryRoute.setDescription(rs.getString(index++));
				delScan.getRouteControl().setRoute(deliveryRoute);
				Stop deliveryStop = new Stop(rs.getLong(index++));
				deliveryStop.setStopNumber(rs.getInt(index++));
				delScan.setStop(deliveryStop);
			delScan.setNumberDispatchCards(rs.getInt(index));
				deliveryInfoFound = true;
			}
			if (!deliveryInfoFound) {
				logger.debug("No delivery information determined for customer id " + customerId +
						", deliverypoint id " + deliverypointId +
						", deliverydate " + new SimpleDateFormat("dd-MM-yyyy").format(delScan.getNextDelDate()));
			}
			// The truck load status is looked up only after a route has been found.
			if (delScan.getRouteControl().getRoute() != null) {
				delScan.getRouteControl().setRouteControlExtraInfo(pdRouteControlExtraInfo.getTruckLoadStatusForRouteIdAndDrivingDate(delScan.getRouteControl().getRoute().getID(), delScan.getNextDelDate()));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns one of three SQL pieces for the scheduled garment delivery note process: 1 gives the
	 * STOPROUTES block, 2 the eight extra columns, 3 the join. Any other number, or a call for a
	 * non-scheduled process, gives an empty string.
	 */
	public String retrieveSelectBasedOnUsage(boolean isScheduledProcess, int noOfScript) {
		if (!isScheduledProcess) {
			return "";
		}
		switch (noOfScript) {
			case 1:
				// Keeps route controls with invoices generated whose route has a positive
				// DAYSBEFORETOGENERATEGARMDELN and whose driving date lies between today and that
				// many days ahead. Example: 2 days and today the 10th allow the 10th to the 12th.
				return "with STOPROUTES as\r\n" +
						" (select CUSTOMER_LINK_ID,\r\n" +
						"                  DELIVERYPOINT_ID,\r\n" +
						"                  max(ROUTESTOP_ID) OVER(partition by CUSTOMER_LINK_ID, DELIVERYPOINT_ID) ROUTESTOP_ID,\r\n" +
						"                  min(STOP_ID) KEEP(DENSE_RANK first order by ROUTESTOP_ID nulls last) OVER(partition by CUSTOMER_LINK_ID, DELIVERYPOINT_ID) STOP_ID,\r\n" +
						"                  ROUTECONTROL.ROUTECONTROL_ID,\r\n" +
						"                  ROUTE.ROUTE_ID,\r\n" +
						"                  ROUTE.ROUTENUMBER,\r\n" +
						"                  ROUTE.DESCRIPTION,\r\n" +
						"\t\t\t\t\t\t\t\t\t ROUTECONTROL.DRIVINGDATE\r\n" +
						"    from STOP, ROUTECONTROL, ROUTE\r\n" +
						"   where STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID\r\n" +
						"     and ROUTECONTROL.ROUTE_ID = ROUTE.ROUTE_ID\r\n" +
						"     and ROUTE.DAYSBEFORETOGENERATEGARMDELN > 0\r\n" +
						"     and TRUNC(ROUTECONTROL.DRIVINGDATE) - ? >= 0\r\n" +
						"     and TRUNC(ROUTECONTROL.DRIVINGDATE) - ? <= ROUTE.DAYSBEFORETOGENERATEGARMDELN\r\n" +
						"     and ROUTECONTROL.INVOICESGENERATED = \r\n" +
						"1\r\n" +
						"     and STOP.STATUS in (0,3)\r\n" +
						"     and ROUTE.PLANT_ID = ?\r\n" +
						"\t\t\tand exists\r\n" +
						"   (select *\r\n" +
						"            from CUSTOMERDELIVERYDAY\r\n" +
						"           where CUSTOMERDELIVERYDAY.CUSTOMER_ID = CUSTOMER_LINK_ID\r\n" +
						"             and CUSTOMERDELIVERYDAY.DAY_ID = ROUTE.DRIVINGDAY_ID\r\n" +
						"             and CUSTOMERDELIVERYDAY.TYPEOFMERCHADISE = ?) )";
			case 2:
				return ",\r\n" +
						"       SR.STOP_ID,\r\n" +
						"       S.STOPNUMBER,\r\n" +
						"       SR.ROUTECONTROL_ID,\r\n" +
						"       SR.ROUTE_ID,\r\n" +
						"       SR.ROUTENUMBER,\r\n" +
						"       SR.DESCRIPTION,\r\n" +
						"\t\t\t\tSR.DRIVINGDATE,\r\n" +
						"       (select RS.SOILTICKETS\r\n" +
						"          from ROUTESTOP RS\r\n" +
						"         where RS.ROUTESTOP_ID = SR.ROUTESTOP_ID) SOILTICKETS \r\n";
			case 3:
				return " join STOPROUTES SR\r\n" +
						"    on SR.CUSTOMER_LINK_ID = DS.CUSTOMER_LINK_ID\r\n" +
						"   and (SR.DELIVERYPOINT_ID = DS.DELIVERYPOINT_LINK_ID or\r\n" +
						"       (SR.DELIVERYPOINT_ID is null and not exists\r\n" +
						"        (select 1\r\n" +
						"            from STOPROUTES\r\n" +
						"           where CUSTOMER_LINK_ID = DS.CUSTOMER_LINK_ID\r\n" +
						"             and DELIVERYPOINT_ID = DS.DELIVERYPOINT_LINK_ID)))\r\n" +
						"  left outer join STOP S\r\n" +
						"    on S.STOP_ID = SR.STOP_ID \r\n";

			default:
				return "";
		}
	}

	/**
	 * For each stop with an ID and a route control, all scans on every packing note of that stop
	 * get the stop's route control.
	 */
	public void updateRouteControlOnlyForStops(ArrayList<Stop> stops) throws ServerArchipelException { //update deliveryscans related to packingnotes to that of the provided stops
		for (Stop stop : stops) {
			if (stop != null && stop.getID() > 0) {
				ArrayList<PackingNote> packingNoteListForStop = pdPackingNote.getPackingNotesForStop(stop);
				for (PackingNote pn : packingNoteListForStop) {
					if (pn != null && pn.getID() > 0 && stop.getRouteControl() != null && stop.getRouteControl().getID() > 0) {
						updateDeliveryScansWithoutRCForPn(pn.getID(), stop.getRouteControl().getID());
					}
				}
			}
		}
	}

	/**
	 * Sets the route control on every scan of the note, whatever it held before; failures are only
	 * logged.
	 */
	private void updateDeliveryScansWithoutRCForPn(long packingNoteId, long routeControlId) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement =
					"update DELIVERYSCAN DS \n" +
							"   set DS.ROUTECONTROL_ID = ?, DS.TIMESTAMP = ?, DS.SYSTEMUSER_ID = ? \n" +
							" where DS.PACKINGNOTE_ID = ? \n";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, routeControlId);
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, getSysUserID());
			stmt.setLong(idx, packingNoteId);

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Deletes the item's scans with the given batch number string.
	 */
	public void deleteEnhancedCleanroomBatchDeliveryScan(long uniqueItemId, String batchNo) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStmt = "delete from DELIVERYSCAN DS\r\n" +
					" where DS.UNIQUEITEM_LINK_ID = ?\r\n" +
					"   and DS.BATCHNUMBER = ?";
			stmt = con.prepareStatement(sqlStmt);
			int idx = 1;
			stmt.setLong(idx++, uniqueItemId);
			stmt.setString(idx, batchNo);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
