/*
 * Stores and queries garment rows in UNIQUEITEMNONPOOL, each tied to a wearer inventory and a
 * wearer employment, and runs bulk loss-charge updates on them. The PersistenceDelegate base class
 * runs the constructor's SQL templates and calls loadInfo, create and store with statements it has
 * already prepared. create and store both go through createStatement, whose binding order must
 * match CREATE and STORE. The query and update methods take the current Transaction connection,
 * bind parameters in placeholder order, pass failures to ExceptionHandlerServer and close their
 * statements in finally blocks. moveGarmentToOriginalCustomer runs for a PlantProcess and writes a
 * ScheduledProcessLogFile while it moves garments back to their original wearer.
 */
package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.IUniqueItem;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItemNonPool extends PersistenceDelegate<UniqueItemNonPool>{

	/**
	 * Loads the related data of a wearer employment in loadDetails and
	 * moveGarmentToOriginalCustomer; both call it without a null check, so it must be set before
	 * either runs.
	 */
	private PDWearerEmployment pdWearerEmployment;
	/**
	 * Supplies the in-circulation status ID that the charged-for-loss updates bind as their status
	 * filter.
	 */
	private PDUniqueItem pdUniqueItem;
	/**
	 * Answers the module-licence check and reads the MOVEGARMENTPERIODDAY setting used by
	 * moveGarmentToOriginalCustomer.
	 */
	private SystemSettingsAndModulesMgr		systemSettingsAndModulesMgr;
	
	/**
	 * Sets the four SQL templates that the base class prepares. CREATE takes uniqueitem_id as its
	 * first placeholder and the sixteen data columns after it; createStatement depends on this
	 * order.
	 */
	public PDUniqueItemNonPool() {
		super();
		CREATE = "insert into UNIQUEITEMNONPOOL (" +
			"uniqueitem_id, garmentsequencenumber, wearerinventory_id, weareremployment_id, washesthisissue, repairsthisissue " +
			"	, rewashthisissue, replacementworkorderline_id, freeextragarment, enddatefreeextra, systemuser_id, timestamp, DEPOSITSTOCKLOCATION" +
			", originalweareremployment_id, originalwearerinventory_id, moveddate, chargedforloss) " +
			"values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
			
		// STORE binds the same sixteen data columns first and uniqueitem_id last, the reverse of
		// CREATE, so createStatement places the ID according to the operation.
		STORE = "update UNIQUEITEMNONPOOL set garmentsequencenumber = ?, wearerinventory_id = ?, weareremployment_id = ?, washesthisissue = ?, " +
			" repairsthisissue = ?, rewashthisissue = ?, replacementworkorderline_id = ?, freeextragarment = ?, enddatefreeextra = ?, systemuser_id = ?, " +
			" timestamp = ?, DEPOSITSTOCKLOCATION = ?, originalweareremployment_id = ?, originalwearerinventory_id = ?, moveddate = ?, chargedforloss = ?" +
			"  where uniqueitem_id = ?";
		// LOAD joins UNIQUEITEM, so column 12 is UNIQUEITEM.timestamp and not this table's
		// timestamp; loadInfo reads columns by position, so their order here must stay as it is.
		LOAD = "select UNIQUEITEMNONPOOL.uniqueitem_id, garmentsequencenumber, wearerinventory_id, " +
			"       weareremployment_id, washesthisissue, repairsthisissue, " +
			" 	      rewashthisissue, replacementworkorderline_id, freeextragarment, enddatefreeextra, " +
			" 	      UNIQUEITEMNONPOOL.systemuser_id, UNIQUEITEM.timestamp, DEPOSITSTOCKLOCATION, originalweareremployment_id"
			+ ", originalwearerinventory_id, moveddate, chargedforloss "+
			" from UNIQUEITEMNONPOOL, UNIQUEITEM " +
			" where UNIQUEITEMNONPOOL.uniqueitem_id = UNIQUEITEM.uniqueitem_id and UNIQUEITEMNONPOOL.uniqueitem_id = ? ";
		REMOVE ="delete from UNIQUEITEMNONPOOL where uniqueitem_id = ?";

	}
	/**
	 * Returns the rows that match the selection criteria and maps only the first twelve columns,
	 * by position. Because the query uses SELECT *, the table's own column order must match those
	 * positions. Deposit location, the original wearer links, moved date and charged-for-loss are
	 * left unset on the returned objects.
	 */
	@Override
	public ArrayList<UniqueItemNonPool> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<UniqueItemNonPool> al = null;
		try {
			// The constant 0=0 lets the criteria clause be appended with AND. When getSQLWhere
			// returns null the whole table is read and no parameters are bound.
			String sqlStatement = "SELECT * FROM UNIQUEITEMNONPOOL WHERE 0=0 ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// The fetch size only sets the starting capacity; the list grows as rows are read.
			al = new ArrayList<UniqueItemNonPool>(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);
				UniqueItemNonPool uniqueitemnonpool = new UniqueItemNonPool(id);
				uniqueitemnonpool.setGarmentSequenceNumber(rs.getInt(2));
				// getLong returns 0 for a NULL column, so wasNull decides whether the link is
				// absent. Every nullable foreign key below is read the same way.
				long wearerInventoryId = rs.getLong(3);
				if (rs.wasNull()) {
					uniqueitemnonpool.setWearerInventory(null);
				} else {
					uniqueitemnonpool.setWearerInventory(new WearerInventory(wearerInventoryId));
				}
				long wearerEmploymentId = rs.getLong(4);
				if (rs.wasNull()) {
					uniqueitemnonpool.setWearerEmployment(null);
				} else {
					uniqueitemnonpool.setWearerEmployment(new WearerEmployment(wearerEmploymentId));
				}
				uniqueitemnonpool.setWashesThisIssue(rs.getInt(5));
				uniqueitemnonpool.setRepairsThisIssue(rs.getInt(6));
				uniqueitemnonpool.setRewashThisIssue(rs.getInt(7));
				long workOrderLineId = rs.getLong(8);
				if (rs.wasNull()) {
					uniqueitemnonpool.setReplacementWorkOrderLine(null);
				} else {
					uniqueitemnonpool.setReplacementWorkOrderLine(new WorkOrderLine(workOrderLineId));
				}
				// Any value other than exactly "Y", NULL included, reads as false.
				uniqueitemnonpool.setFreeExtraGarment("Y".equals(rs.getString(9)));
				uniqueitemnonpool.setEndDateFreeExtra(rs.getDate(10));
				uniqueitemnonpool.setSystemUserID(rs.getLong(11));
				uniqueitemnonpool.setTimestamp(rs.getTimestamp(12));
				al.add(uniqueitemnonpool);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	/**
	 * Fills an existing object from the LOAD statement that the base class prepared, binding only
	 * its ID. A missing row raises an SQLException with vendor code 1403. Unlike getCollection,
	 * all seventeen columns are mapped, including the original wearer links that
	 * moveGarmentToOriginalCustomer reads.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemNonPool uniqueitemnonpool) throws Exception{
		ResultSet rs = null;
		try {
			stmt.setLong(1, uniqueitemnonpool.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			uniqueitemnonpool.setGarmentSequenceNumber(rs.getInt(2));
			long wearerInventoryId = rs.getLong(3);
			if (rs.wasNull()) {
				uniqueitemnonpool.setWearerInventory(null);
			} else {
				uniqueitemnonpool.setWearerInventory(new WearerInventory(wearerInventoryId));
			}
			long wearerEmploymentId = rs.getLong(4);
			if (rs.wasNull()) {
				uniqueitemnonpool.setWearerEmployment(null);
			} else {
				uniqueitemnonpool.setWearerEmployment(new WearerEmployment(wearerEmploymentId));
			}
			uniqueitemnonpool.setWashesThisIssue(rs.getInt(5));
			uniqueitemnonpool.setRepairsThisIssue(rs.getInt(6));
			uniqueitemnonpool.setRewashThisIssue(rs.getInt(7));
			long workOrderLineId = rs.getLong(8);
			if (rs.wasNull()) {
				uniqueitemnonpool.setReplacementWorkOrderLine(null);
			} else {
				uniqueitemnonpool.setReplacementWorkOrderLine(new WorkOrderLine(workOrderLineId));
			}
			uniqueitemnonpool.setFreeExtraGarment("Y".equals(rs.getString(9)));
			uniqueitemnonpool.setEndDateFreeExtra(rs.getDate(10));
			uniqueitemnonpool.setSystemUserID(rs.getLong(11));
			uniqueitemnonpool.setTimestamp(rs.getTimestamp(12));
			// Columns 13 to 17 are the move and loss-charge data that CREATE and STORE write last.
			uniqueitemnonpool.setDepositStockLocation(rs.getString(13));
			long originalWearerEmploymentId = rs.getLong(14);
			if (rs.wasNull()) {
				uniqueitemnonpool.setOriginalWearerEmployment(null);
			} else {
				uniqueitemnonpool.setOriginalWearerEmployment(new WearerEmployment(originalWearerEmploymentId));
			}
			long originalWearerInventoryId = rs.getLong(15);
			if (rs.wasNull()) {
				uniqueitemnonpool.setOriginalWearerInventory(null);
			} else {
				uniqueitemnonpool.setOriginalWearerInventory(new WearerInventory(originalWearerInventoryId));
			}
			uniqueitemnonpool.setMovedDate(rs.getDate(16));
			uniqueitemnonpool.setChargedForLoss("Y".equals(rs.getString(17)));
			
		} finally {
			// Only the result set is closed here; the statement belongs to the caller that passed
			// it in.
			DbUtils.close(rs);
		}

	}
	
	/**
	 * Loads the wearer employment graph of an item that is already loaded, updating the objects in
	 * place. loadRelatedInfo runs first, then the employment's flag, the wearer's flag, the
	 * locker, the delivery point and the garment dispenser are each loaded only when present. The
	 * item must have a wearer employment, and that employment a wearer, because both are
	 * dereferenced without checks.
	 */
	@Override
	public void loadDetails(UniqueItemNonPool po) throws ServerArchipelException {
		UniqueItemNonPool uniqueItemNonPool = po;
		WearerEmployment weareremployment = uniqueItemNonPool.getWearerEmployment();
		pdWearerEmployment.loadRelatedInfo(weareremployment);
		if(weareremployment.getFlag() != null){
		  	genericLoadInfo(weareremployment.getFlag());
		}
		if(weareremployment.getWearer().getFlag() != null){
		  	genericLoadInfo(weareremployment.getWearer().getFlag());
		}
		//wearer employment > locker
		if(weareremployment.getLocker() != null){
		  	genericLoadInfo(weareremployment.getLocker());
		}
		//wearer employment > delivery point
		if(weareremployment.getDeliveryPoint() != null){
			genericLoadInfo(weareremployment.getDeliveryPoint());
		}
		//wearer employment > garment dispenser
		if(weareremployment.getGarmentDispenser() != null){
			genericLoadInfo(weareremployment.getGarmentDispenser());
		}
	
		return;
	}
	

	/**
	 * Shared by create and store: binds every column through createStatement and executes once. An
	 * update that matches no row throws an SQLException with vendor code 1403; an insert is not
	 * checked this way. The returned ID is the object's own, so it must already be assigned before
	 * create is called.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		UniqueItemNonPool uniqueitemnonpool = (UniqueItemNonPool) po;
		createStatement(stmt, uniqueitemnonpool, sysUserID, createOperation);
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return uniqueitemnonpool.getID();
	}
	
	/**
	 * Binds all seventeen placeholders of CREATE or STORE without executing, so batch inserts can
	 * reuse it. The running index starts at 1. For an insert the ID takes index 1 and the data
	 * start at 2; for an update the data start at 1. NULL links become NUMERIC NULLs and booleans
	 * become Y or N.
	 */
	private void createStatement(PreparedStatement stmt, UniqueItemNonPool uniqueitemnonpool, long sysUserID, boolean createOperation) throws SQLException{
		int i = 1;
		if (createOperation) {
			stmt.setLong(i++, uniqueitemnonpool.getID());
		}
		stmt.setInt(i++, uniqueitemnonpool.getGarmentSequenceNumber());
		if (uniqueitemnonpool.getWearerInventory() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else {
			stmt.setLong(i++, uniqueitemnonpool.getWearerInventory().getID());
		}
		if (uniqueitemnonpool.getWearerEmployment() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else {
			stmt.setLong(i++, uniqueitemnonpool.getWearerEmployment().getID());
		}
		stmt.setInt(i++, uniqueitemnonpool.getWashesThisIssue());
		stmt.setInt(i++, uniqueitemnonpool.getRepairsThisIssue());
		stmt.setInt(i++, uniqueitemnonpool.getRewashThisIssue());
		if (uniqueitemnonpool.getReplacementWorkOrderLine() == null) {
			stmt.setNull(i++, Types.NUMERIC);
		} else {
			stmt.setLong(i++, uniqueitemnonpool.getReplacementWorkOrderLine().getID());
		}
		stmt.setString(i++, uniqueitemnonpool.isFreeExtraGarment() ? "Y" : "N");
		stmt.setDate(i++, uniqueitemnonpool.getEndDateFreeExtra());
		stmt.setLong(i++, sysUserID);
		// The row is always stamped with the current time; any timestamp already on the object is
		// ignored.
		stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(i++, uniqueitemnonpool.getDepositStockLocation());
		if (uniqueitemnonpool.getOriginalWearerEmployment() != null) {
			stmt.setLong(i++, uniqueitemnonpool.getOriginalWearerEmployment().getID());
		} else {
			stmt.setNull(i++, Types.NUMERIC);
		}
		if (uniqueitemnonpool.getOriginalWearerInventory() != null) {
			stmt.setLong(i++, uniqueitemnonpool.getOriginalWearerInventory().getID());
		} else {
			stmt.setNull(i++, Types.NUMERIC);
		}
		stmt.setDate(i++, uniqueitemnonpool.getMovedDate());
		stmt.setString(i++, uniqueitemnonpool.isChargedForLoss() ? "Y" : "N");
		// After sixteen data bindings the index is 17, which matches the where-clause placeholder
		// of STORE.
		if (!createOperation) {
			stmt.setLong(i, uniqueitemnonpool.getID());
		}
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemNonPool po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}
	@Override
	public void store(PreparedStatement stmt, UniqueItemNonPool po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Returns, ascending, each number that is one above a used garment sequence of the inventory
	 * and is not used itself. Example: used 1, 2 and 4 give 3 and 5. Gaps below the lowest used
	 * number are not reported, so used 2 and 3 give only 4. The final null is reached only after a
	 * failure passed to the handler.
	 */
	public ArrayList getAvailableSequencesWI(long wearerInventoryID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select distinct UINP.GARMENTSEQUENCENUMBER + 1" + "" +
			"            from UNIQUEITEMNONPOOL UINP" + "" +
			"            where UINP.WEARERINVENTORY_ID = ?" + "" +
			"            and not exists (select * from UNIQUEITEMNONPOOL UINP1 where UINP1.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID and UINP1.GARMENTSEQUENCENUMBER = (UINP.GARMENTSEQUENCENUMBER + 1))" + "" +
			"            order by 1";
						
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);

			rs = stmt.executeQuery();

			// The list holds Integer values; it is empty when the inventory has no rows.
			ArrayList al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				al.add(rs.getInt(1));
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Lists the inventory's garment sequence numbers in ascending order, repeats included if the
	 * table holds any. The final null is reached only after a failure passed to the handler.
	 */
	public ArrayList getUsedSequencesWI(long wearerInventoryID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select UINP.GARMENTSEQUENCENUMBER " +
			"            from UNIQUEITEMNONPOOL UINP " +
			"            where UINP.WEARERINVENTORY_ID = ? " +
			"            order by 1";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			rs = stmt.executeQuery();
			ArrayList al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				al.add(rs.getInt(1));
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}



	
	/**
	 * Moves garments back to their original wearer for one plant once the configured number of
	 * days has passed since the move. For each garment it takes one unit off the current inventory
	 * and points the item back at its original inventory and employment. It then clears the move
	 * data, adds one unit to the original inventory, records a scan and writes one log line.
	 * Nothing moves when the plant's licence lacks the TempMoveGarment module.
	 */
	public void moveGarmentToOriginalCustomer (PlantProcess process, ABSResourceBundle res) throws ServerArchipelException {
		
		ScheduledProcessLogFile log = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The log is opened before any other step, so the licence message, the result table
			// and any error text all land in it; the finally block ends it on every exit.
			log = new ScheduledProcessLogFile(
					process.getProcess().getLogFileName()
					,ABSStringUtils.getTimestampToString(
							process.getLastRun()
							) 
					,"" 
					,3
					,ScheduledProcessLogFile.getSettingLogDestination(process.getPlant())
			);
			// Returning here still runs the finally block, so the log is ended with only this
			// message.
			if (!systemSettingsAndModulesMgr.hasModuleForPlant(
					(process.getPlant().getCode())
					,ABSModules.TEMPMOVEGARMENT
			)) {
				log.addMessageLine("Module TempMoveGarment is not in the licence of the plant "+process.getPlant().getCode());
				return;
			}

			// If the setting cannot be read, the error is only logged and days stays 0, so the age
			// filter compares the date difference against zero.
			int days = 0;
			try {
				days = systemSettingsAndModulesMgr.getIntSettingValue(process.getPlant()
						,"MOVEGARMENTPERIODDAY"
				);
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}

			// garments of this plant that were moved to another wearer at least 'days' days ago
			String sqlStatement = "select a.uniqueitem_id" +
			"            	 ,c1.customernumber" +
			"            	 ,c2.customernumber" +
			"            	 ,c1.name" +
			"            	 ,c2.name" +
			"            	 ,p.code" +
				"            	 ,a.freeextragarment" +				
			"             from uniqueitemnonpool a" +
			"                , uniqueitem b" +
			"                , businessunit c" +
			"                , weareremployment we1, weareremployment we2" +
			"                , wearer w1, wearer w2 ,customer c1, customer c2" +
			"                , product p" +
			"            where a.uniqueitem_id = b.uniqueitem_id" +
			"              and b.businessunit_id = c.businessunit_id" +
			"              and c.plant_id  = ?" +
			"              and a.originalweareremployment_id is not null" +
			"              and a.originalwearerinventory_id is not null" +
			"              and a.moveddate is not null" +
			"              and getdatediff(?, a.moveddate) >= ?" +
			"              and we1.weareremployment_id = a.weareremployment_id" +
			"              and we1.wearer_id = w1.wearer_id" +
			"              and w1.customer_id = c1.customer_id" +
			"              and we2.weareremployment_id = a.originalweareremployment_id" +
			"              and we2.wearer_id = w2.wearer_id" +
			"              and w2.customer_id = c2.customer_id" +
			"              and b.product_id = p.product_id"
			;
				
			// Columns 2 and 4 come through the current employment (we1) and columns 3 and 5
			// through the original one (we2). The three binds are the plant ID, today's date and
			// the day threshold, in placeholder order.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, process.getPlant().getID());
			stmt.setDate(2, Date.valueOf(LocalDate.now()));
			stmt.setInt(3, days);

			rs = stmt.executeQuery();
			boolean first = true;
			while (rs.next()) {
				// The single-argument loadInfo is inherited. The original inventory and employment
				// read further down come from this loaded item, and column 7 then sets the
				// free-extra flag again.
				UniqueItemNonPool uinp = new UniqueItemNonPool(rs.getLong(1));
				loadInfo(uinp);
				long fromCustNr = rs.getLong(2);
				long toCustNr = rs.getLong(3);
				String fromCustName = rs.getString(4);
				String toCustName = rs.getString(5);
				String product = rs.getString(6);
				uinp.setFreeExtraGarment("Y".equals(rs.getString(7)));

				// Free extra garments adjust the free-of-charge counts and other garments adjust
				// the circulating and maximum inventory. Each decrement is floored at 0, so a
				// circInventory of 0 stays 0 and does not become -1.
				WearerInventory wi = uinp.getWearerInventory();
				genericLoadInfo(wi);
				if (uinp.isFreeExtraGarment()) {
					wi.setFreeOfChargeQty(wi.getFreeOfChargeQty() - 1);
					if (wi.getFreeOfChargeQty() < 0) {
						wi.setFreeOfChargeQty(0);
					}
					wi.setMaxFreeOfCharge(wi.getMaxFreeOfCharge() - 1);
					if (wi.getMaxFreeOfCharge() < 0) {
						wi.setMaxFreeOfCharge(0);
					}
				} else {
					wi.setCircInventory(wi.getCircInventory() - 1);
					if (wi.getCircInventory() < 0) {
						wi.setCircInventory(0);
					}
					wi.setMaxInventory(wi.getMaxInventory() - 1);
					if (wi.getMaxInventory() < 0) {
						wi.setMaxInventory(0);
					}						
				}
				// The current inventory is saved before the item is re-pointed, because wi is
				// reused below for the original inventory.
				genericStore(wi);
				// The original links replace the current ones and are then cleared together with
				// the moved date, so the item no longer matches this job's query on later runs.
				uinp.setWearerInventory(uinp.getOriginalWearerInventory());
				uinp.setWearerEmployment(uinp.getOriginalWearerEmployment());
				uinp.setOriginalWearerEmployment(null);
				uinp.setOriginalWearerInventory(null);
				uinp.setMovedDate(null);
				store(uinp);
				
				// wi now refers to the original inventory, which is reloaded and incremented with
				// no upper limit.
				wi = uinp.getWearerInventory();
				genericLoadInfo(wi);
				if (uinp.isFreeExtraGarment()) {
					wi.setFreeOfChargeQty(wi.getFreeOfChargeQty() + 1);
					wi.setMaxFreeOfCharge(wi.getMaxFreeOfCharge() + 1);
				} else {
					wi.setCircInventory(wi.getCircInventory() + 1);
					wi.setMaxInventory(wi.getMaxInventory() + 1);					
				}
				genericStore(wi);

				// Loads the UniqueItem fields, the fixed info with its quality grade, and the
				// employment's related data before makeScan builds the scan from the item.
				genericLoadInfo(uinp, UniqueItem.class);
				UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uinp.getID());
				genericLoadInfo(uif);
				if (uif.getQualityGrade() != null) {
					genericLoadInfo(uif.getQualityGrade());
				}
				uinp.setUniqueItemFixedInfo(uif);

				pdWearerEmployment.loadRelatedInfo(uinp.getWearerEmployment());

				// The scan is built with the session's user and the constant 89L, and takes its
				// business unit from the item loaded above.
				Scan scan = uinp.makeScan(getSession().toUserSession(), 89L);
				scan.setBusinessUnit ( uinp.getBusinessUnit() );
				
				genericCreate(scan);
				// The column headers and a 105-character rule are written once, before the first
				// garment line. The flag also tells the code after the loop whether any garment
				// was processed.
				if (first) {
					log.addMessageLine(
							ABSStringUtils.rightPad(getResourceBundle().getString("msgBarcode"), 25, ' ')+
							ABSStringUtils.rightPad(getResourceBundle().getString("Product"), 10, ' ')+
							ABSStringUtils.rightPad(getResourceBundle().getString("From_customer"), 50, ' ')+
							ABSStringUtils.rightPad(getResourceBundle().getString("To_customer"), 50, ' ')
					);
					log.addMessageLine(
							ABSStringUtils.rightPad("", 105, '-')
					
					);
					first = false;
				}
				log.addMessageLine(
						ABSStringUtils.rightPad(uinp.getPrimaryID(), 25, ' ')+
						ABSStringUtils.rightPad(product, 10, ' ')+
						ABSStringUtils.rightPad(fromCustNr+" "+fromCustName, 50, ' ')+
						ABSStringUtils.rightPad(toCustNr+" "+toCustName, 50, ' ')
				);
			}

			// first is still true only when the query returned no rows.
			if (first) {
				log.addMessageLine(
						getResourceBundle().getString("msgNoGarmentsFound")
				
				);
			}
			return;
		} catch (Exception ex) {
			// The error text is written to the log before the handler runs, so the log records why
			// the run stopped.
			log.addMessageLine(ex.getMessage());
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Ending the log and closing the resources share one try block, so a failure while
			// ending the log is handled the same way.
			try {
				if(log != null) log.end();
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}


	/**
	 * Returns items holding only an ID and a business unit, from the session's current business
	 * unit, filtered by status and stay. Explicit work order IDs replace the customer,
	 * wearer-number, work-order-number and assign-date filters, so customerID and the range
	 * arguments are then ignored. Results are ordered by wearer number, work order number, product
	 * code and size code.
	 */
	public ArrayList getUniqueItemsForOutscanWorkOrdersInBatch(long customerID, long minWearer, long maxWearer, long minWorkOrder, long maxWorkOrder, ArrayList workorderIDs, ArrayList shipmentListLineIDs, Date minAssignDate, Date maxAssignDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = " select a.uniqueitem_id " +
				"            , a.businessunit_id" +
				"             from uniqueitem a" +
				"                , uniqueitemnonpool b" +
				"                , uniqueitemfixedinfo c" +
				"                left outer join workorder wo on c.issuedbyworkorder_id = wo.workorder_id " +
				"                ,status st" +
				"                , weareremployment we" +
				"                , wearer w" +
				"                , product p" +
				"                , sizedefinition s" +
				"                , stay" +
				"            where a.businessunit_id = ?" +
				"              and a.uniqueitem_id = b.uniqueitem_id" +
				"              and b.uniqueitem_id = c.uniqueitem_id" +
				"              and a.product_id = p.product_id" +
				"              and a.sizedefinition_id = s.sizedefinition_id" +
				"              and a.status_id = st.status_id" +
				"              and a.stay_id = stay.stay_id" +
				"              and ((st.code = ?" +
				"                    and (stay.staynr < 20 or stay.staynr > 29))" +
				"                   or ((st.code = ?)" +
				"                       and (stay.staynr = 10)" +
				"                   )" +
				"              )" +
				"              and b.weareremployment_id = we.weareremployment_id" +
				"              and we.wearer_id = w.wearer_id ";
			// An item passes the shipment list filter when an issue history row links it through a
			// shipment list line and a work order line to its issuing work order. The binding loop
			// below supplies one value per ID, so the helper's fragment must hold exactly that
			// many placeholders.
			if (shipmentListLineIDs != null && !shipmentListLineIDs.isEmpty()) {
				sqlStatement += " and exists ( select 1 from  issuehistory ih, shipmentlistline sll, workorderline wol "+
				"\n   where ih.uniqueitem_link_id=a.uniqueitem_id and "+
				"\n   sll.shipmentlistline_id=ih.shipmentlistline_id"+ 
				"\n   and sll.workorderline_id=wol.workorderline_id"+
				"\n   and wol.workorder_id = wo.workorder_id "+
				"   and "+
				prepareConditionsForSqlInSplitted("sll.shipmentlist_id", shipmentListLineIDs.size()) +  
				" ) ";
			}
			//workorderids no connection to period date and customer interval
			if (workorderIDs != null && !workorderIDs.isEmpty()) {
				sqlStatement += " and "+prepareConditionsForSqlInSplitted("wo.workorder_id",workorderIDs.size());
			} else {
				// Each range bound is added only when positive, or non-null for dates, and the
				// binding block tests the same conditions in the same order, so the indexes stay
				// aligned. Example: minWearer 100 with maxWearer 0 adds only wearernumber >= ? and
				// binds 100.
				sqlStatement += "and w.customer_id = ? "+ 
				(minWearer > 0 ? "and w.wearernumber >= ? " : "")+
				(maxWearer > 0 ? "and w.wearernumber <= ? " : "")+
				(minWorkOrder > 0 ? "and wo.workordernumber >= ? " : "")+
				(maxWorkOrder > 0 ? "and wo.workordernumber <= ? " : "")+
				(minAssignDate != null ? "and c.lastissuedate >= ? " : "")+
				(maxAssignDate != null ? "and c.lastissuedate <= ? " : "");
			}
			sqlStatement += "order by w.wearernumber, wo.workordernumber, p.code, s.code ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The first placeholder takes the session's business unit, not a method argument. The
			// order after it is the two status codes, the shipment list IDs, then either the work
			// order IDs or the customer and range values.
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			// Status code 30 matches with any stay number outside 20–29; status code 20 matches
			// only with stay number 10.
			stmt.setString(index++, "30");
			stmt.setString(index++, "20");

			if (shipmentListLineIDs != null && !shipmentListLineIDs.isEmpty()) {
				Iterator itSLL = shipmentListLineIDs.iterator();
				while (itSLL.hasNext()) {
					// Shipment list entries must be DTONumber objects, or this cast fails.
					stmt.setLong(index++, ((DTONumber) itSLL.next()).getID());
				}
			}
				
			if (workorderIDs != null && !workorderIDs.isEmpty()) {
				Iterator itWO = workorderIDs.iterator();
				while (itWO.hasNext()) {
					// Work order entries must be Long values, or this cast fails.
					stmt.setLong(index++, ((Long) itWO.next()).longValue());
				}
			} else {
				stmt.setLong(index++, customerID);
				if (minWearer > 0) {
					stmt.setLong(index++, minWearer);
				}
				if (maxWearer > 0) {
					stmt.setLong(index++, maxWearer);
				}
				if (minWorkOrder > 0) {
					stmt.setLong(index++, minWorkOrder);
				}
				if (maxWorkOrder > 0) {
					stmt.setLong(index++, maxWorkOrder);
				}
				if (minAssignDate != null) {
					stmt.setDate(index++, minAssignDate);
				}
				if (maxAssignDate != null) {
					stmt.setDate(index++, maxAssignDate);
				}
			}
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);
				UniqueItemNonPool uniqueitemnonpool = new UniqueItemNonPool(id);
				id = rs.getLong(2);
				uniqueitemnonpool.setBusinessUnit(new BusinessUnit(id));
				al.add(uniqueitemnonpool);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Returns the highest unique item ID that points at the replacement work order line. MAX
	 * always returns one row, so with no match its NULL reads as 0 through getLong; -1 is returned
	 * only after a failure passed to the handler.
	 */
	public long getOneUniqueItemNonPoolForReplacementWorkOrderLine(long workOrderLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try {
			String sqlStatement = " select MAX(u.uniqueitem_id) from uniqueitemnonpool u "+
			"            where u.replacementworkorderline_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return id;
	}

	/**
	 * Returns the creation timestamp of the work order that owns the given line, but only when
	 * some unique item names that line as its replacement line; otherwise it returns null.
	 */
	public Timestamp isPosibleToScan(long workOrderLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Timestamp result = null;
		try {
			String sqlStatement = " select u.replacementworkorderline_id, w.creationtimestamp "+
			"\n from uniqueitemnonpool u, workorderline wol, workorder w"+
			"\n where u.replacementworkorderline_id = wol.workorderline_id and"+
			"\n wol.workorder_id = w.workorder_id "+
			" and u.replacementworkorderline_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getTimestamp(2);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			result = null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Marks in-circulation, non-customer-owned garments as charged for loss, per wearer inventory,
	 * in two passes. The first pass covers non-free garments of wearerInventories with stay type
	 * 1. The second covers wearerInventoriesReplacement garments that carry the getAutoFlag(4)
	 * flag, started by the invoice date. Only inventories with a loss charge invoice line are
	 * updated, and garments already marked are skipped.
	 */
	public void updateChargedForLoss (List wearerInventories, List wearerInventoriesReplacement, Date invoiceDate, boolean updateBasedOnStay)  throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatementUI = 
				"update uniqueitemnonpool unip"+ 
				"\nset unip.chargedforloss = 'Y',"+
				"\nunip.SYSTEMUSER_ID = ?, unip.TIMESTAMP = ? where unip.uniqueitem_id in ("+ 
                " select u1.uniqueitem_id from uniqueitemnonpool u1, uniqueitem u2, stay s"+  
                "\n   where u1.uniqueitem_id = u2.uniqueitem_id"+  
                "\n     and u2.stay_id = s.stay_id"+  
                "\n     and u2.customerowned = 'N'"+  
                "\n     and u1.chargedforloss = 'N'"+  
                "\n     and u1.freeextragarment = 'N' "+
                "\n     and s.staytype = 1" + ((updateBasedOnStay)?
                	"\n     and s.staynr in ( 20, 22, 23, 24, 25, 26, 29 )"
                	:" "
                ) + 
                "\n     and u2.status_id = ? \n and u1.wearerinventory_id = ? )";  
			// updateBasedOnStay narrows the first pass to the listed stay numbers; without it any
			// stay of type 1 qualifies. The same statement runs again for each inventory with
			// fresh user, time, status and inventory values.
			stmt = con.prepareStatement(sqlStatementUI);
			if (wearerInventories != null && !wearerInventories.isEmpty()) {
				Iterator it = wearerInventories.iterator();
				while(it.hasNext()) {
					WearerInventory wInv =  (WearerInventory) it.next();
					if (wInv.getLossChargeInvoiceLine() != null) {
						stmt.setLong(1, getSysUserID());
						stmt.setTimestamp(2,Timestamp.valueOf(LocalDateTime.now()));
						stmt.setLong(3, pdUniqueItem.getStatusInCirculationID(getSession()));
						stmt.setLong(4, wInv.getID());
						stmt.executeUpdate();
					}
				}
			}
            // An inventory already in the first list is skipped here so it is not updated twice;
            // contains uses WearerInventory's equality. This pass does not filter free extra
            // garments, and its stay join appears only when updateBasedOnStay is set.
            if( wearerInventoriesReplacement != null && !wearerInventoriesReplacement.isEmpty() ){
                sqlStatementUI = 
                    "update uniqueitemnonpool unip"+  
                    "\nset unip.chargedforloss = 'Y',"+ 
                    "\nunip.SYSTEMUSER_ID = ?, unip.TIMESTAMP = ? where unip.uniqueitem_id in ( "+  
                    "select UNP.uniqueitem_id"+
                    ((updateBasedOnStay)?    
                        " FROM UNIQUEITEMNONPOOL UNP, UNIQUEITEM UI, UNIQUEITEMFLAG UIF, STAY S" +   
                        " WHERE UI.UNIQUEITEM_ID = UNP.UNIQUEITEM_ID" + 
                        " AND UI.STAY_ID = S.STAY_ID"+ 
                        " AND S.STAYTYPE = 1" + 
                        "\nAND S.STAYNR IN ( 20, 22, 23, 24, 25, 26, 29" +  
                        " )" +   
                        "\nAND UI.STATUS_ID = ?"+  
                        " AND UI.customerowned = 'N'" +
                        " AND UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID" +  
                        " AND UIF.FLAG_ID = ?" +
                        " AND UIF.STARTDATE <= ?" +
                        " AND UNP.CHARGEDFORLOSS = 'N'"
                    :" FROM UNIQUEITEMNONPOOL UNP, UNIQUEITEM UI, UNIQUEITEMFLAG UIF"+  
                        " WHERE UI.UNIQUEITEM_ID = UNP.UNIQUEITEM_ID"+  
                        " AND UI.STATUS_ID = ?"+  
                        " AND UI.customerowned = 'N'"+  
                        " AND UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID"+  
                        " AND UIF.FLAG_ID = ?"+
                        " AND UIF.STARTDATE <= ?"+
                        " AND UNP.CHARGEDFORLOSS = 'N'"
                    )+
                    " and UNP.wearerinventory_id = ? )";
                // The first statement is closed before the variable is reassigned; the finally
                // block closes whichever statement is current.
                DbUtils.close(stmt);
                stmt = con.prepareStatement(sqlStatementUI);
                // The flag's ID is bound as parameter 4 and the invoice date as parameter 5, which
                // limits the pass to flags started on or before that date.
                Flag autoReplacementFlag = appServerCache.getAutoFlag(4);
                Iterator it = wearerInventoriesReplacement.iterator();
                while(it.hasNext()) {
                    WearerInventory wInv =  (WearerInventory) it.next();
                    if (wInv.getLossChargeInvoiceLine() != null && (wearerInventories == null || !wearerInventories.contains(wInv) ) ) {
                        stmt.setLong(1, getSysUserID());
                        stmt.setTimestamp(2,Timestamp.valueOf(LocalDateTime.now()));
                        stmt.setLong(3, pdUniqueItem.getStatusInCirculationID(getSession()));
                        stmt.setLong(4, autoReplacementFlag.getID());
                        stmt.setDate(5, invoiceDate);
                        stmt.setLong(6, wInv.getID());
                        stmt.executeUpdate();
                    }
                }
            }
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
    /**
     * Applies the same marking as the replacement pass of updateChargedForLoss, but for
     * inventories whose maximum was decreased, using the getAutoFlag(7) flag. STAY is always
     * joined, so garments without a matching stay row are left out even when updateBasedOnStay is
     * false. Free extra garments are not filtered here.
     */
    public void updateChargedForLossDecreaseMaxInv(List wearerInventoriesDecreaseMax, Date invoiceDate, boolean updateBasedOnStay)
        throws ServerArchipelException{
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatementUI = null;
        
        try{
            if( wearerInventoriesDecreaseMax != null && !wearerInventoriesDecreaseMax.isEmpty() ){
                 sqlStatementUI = 
                    "update uniqueitemnonpool unip"+  
                    "\nset unip.chargedforloss = 'Y',"+ 
                    "\nunip.SYSTEMUSER_ID = ?, unip.TIMESTAMP = ? where unip.uniqueitem_id in ( "+  
                    "select UNP.uniqueitem_id FROM UNIQUEITEMNONPOOL UNP, UNIQUEITEM UI, UNIQUEITEMFLAG UIF, STAY S"+    
                    " WHERE UI.UNIQUEITEM_ID = UNP.UNIQUEITEM_ID" + 
                    " AND UI.STAY_ID = S.STAY_ID " +
                    ((updateBasedOnStay)?
                        " AND S.STAYTYPE = 1" +
                        " AND S.STAYNR IN (20, 22, 23, 24, 25, 26, 29)"
                    :" "
                    )+
                    "AND UI.STATUS_ID = ? AND UI.customerowned = 'N'" + 
                    " AND UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID" +  
                    " AND UIF.FLAG_ID = ? AND UIF.STARTDATE <= ? AND UNP.CHARGEDFORLOSS = 'N' and UNP.wearerinventory_id = ? )";

                DbUtils.close(stmt);
                stmt = con.prepareStatement(sqlStatementUI);
                Flag autoDecreaseMaxInvFlag = appServerCache.getAutoFlag(7);
                Iterator it = wearerInventoriesDecreaseMax.iterator();
                while(it.hasNext()) {
                    WearerInventory wInv =  (WearerInventory) it.next();
                    if (wInv.getLossChargeInvoiceLine() != null) {
                        stmt.setLong(1, getSysUserID());
                        stmt.setTimestamp(2,Timestamp.valueOf(LocalDateTime.now()));
                        stmt.setLong(3, pdUniqueItem.getStatusInCirculationID(getSession()));
                        stmt.setLong(4, autoDecreaseMaxInvFlag.getID());
                        stmt.setDate(5, invoiceDate);
                        stmt.setLong(6, wInv.getID());
                        stmt.executeUpdate();
                    }
                }
            }
         } catch (Exception ex){
             ExceptionHandlerServer.handle(ex);
         } finally {
             DbUtils.close(stmt);
         }
         return;
    }
    
	/**
	 * Clears the charged-for-loss flag on one inventory's in-circulation, non-free,
	 * non-customer-owned garments that have no loss charge invoice line. chargeLossBasedOnStay
	 * further limits the garments by stay type and stay number. Returns the number of rows
	 * updated.
	 */
	public int updateChargedForLossToNo (long wearerInventoryID, boolean chargeLossBasedOnStay, double qty) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int result = 0;
		try {
			String sqlStatementUI = 
				"update uniqueitemnonpool unip"+ 
				"\nset unip.chargedforloss = 'N',"+
				"\nunip.SYSTEMUSER_ID = ?, unip.TIMESTAMP = ? where unip.uniqueitem_id in ("+ 
                " select u1.uniqueitem_id" +
                ((chargeLossBasedOnStay)?
                    "    from uniqueitemnonpool u1, uniqueitem u2, stay s, uniqueitemfixedinfo uifi\n"+
                    "   where u1.uniqueitem_id = u2.uniqueitem_id\n"+
                    "     and u2.status_id = ?\n"+
                    "     and u2.customerowned = 'N'\n"+
                    "     and u1.chargedforloss = 'Y'\n"+
                    "     and u2.stay_id = s.stay_id\n"+
                    "     and s.staytype = 1\n"+
                    "     and s.staynr in ( 20, 22, 23, 24, 25, 26, 29 )\n"+
                    "     and uifi.uniqueitem_id = u2.uniqueitem_id\n"+
                    "     and  nvl(uifi.losschargeinvoiceline_id, 0) = ?"+
                    "     and u1.freeextragarment = 'N' \n"
                :  "    from uniqueitemnonpool u1, uniqueitem u2, uniqueitemfixedinfo uifi \n"+
                   "   where u1.uniqueitem_id = u2.uniqueitem_id\n"+
                   "     and u2.status_id = ?\n"+
                   "     and u2.customerowned = 'N'\n"+
                   "     and u1.chargedforloss = 'Y'\n"+
                   "     and uifi.uniqueitem_id = u2.uniqueitem_id\n"+
                   "     and  nvl(uifi.losschargeinvoiceline_id, 0) = ?" +
                   "     and u1.freeextragarment = 'N' \n")+
                " and u1.wearerinventory_id = ? ) \n"+
                ((qty > 0)?
                  "  and rownum <= " + qty
                  :""
                );
			// A positive qty appends a rownum limit to the outer update, so at most that many rows
			// change. The double is joined into the text as is, so qty 2 gives rownum <= 2.0; zero
			// or a negative value means no limit.
			stmt = con.prepareStatement(sqlStatementUI);
			int index = 1;
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++,Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, pdUniqueItem.getStatusInCirculationID(getSession()));
			// Binding 0 matches garments whose loss charge invoice line is NULL or 0, because the
			// query compares nvl of that column.
			stmt.setLong(index++, 0);
			stmt.setLong(index, wearerInventoryID);
			result = stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return result;
	}
	
	/**
	 * Returns the customer of the wearer behind the item's current employment, or -1 when the
	 * item, employment or wearer row is missing.
	 */
	public long getCustomerForUINP(long uniqueItemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;
		try {
			String sqlStatement = " select w.customer_id"+
			"\n   from uniqueitemnonpool ui, weareremployment we, wearer w"+
			"\n  where ui.weareremployment_id = we.weareremployment_id"+
			"\n    and we.wearer_id = w.wearer_id"+
			"\n    and ui.uniqueitem_id = ? "
			;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Lists the unique items and the ragged items replaced by a work order; the constant in column
	 * 1 tells the two apart. Each becomes a UniqueItemNonPool or a RaggedItem with product, size
	 * and an optional description in the session language. Unique items without a
	 * UNIQUEITEMNONPOOL row still appear through the outer join, and their free-extra value reads
	 * as false.
	 */
	public ArrayList<IUniqueItem> getReplacedItemsForWorkOrder(long workOrderID) throws ServerArchipelException {
		String sqlStatement =
			"select 'UNIQUEITEM'" +
			"	, ui.uniqueitem_id, ui.primaryid, uinp.freeextragarment, ui.lastscandate" +
			"      , p.product_id, p.code," +
			getCFsDescriptionSubSelect("p.product_id","product")+
			"       , sd.sizedefinition_id, sd.code" +
			"   from uniqueitem ui" +
			"   left outer join uniqueitemnonpool uinp " +
			"    on uinp.uniqueitem_id = ui.uniqueitem_id" +
			"   join product p " +
			"    on ui.product_id = p.product_id" +
			"   join sizedefinition sd " +
			"    on ui.sizedefinition_id = sd.sizedefinition_id" +
			"  where ui.replacementworkorder_id = ? " +
			" UNION " +
			" select 'RAGGEDITEM'" +
			"	, ri.raggeditem_id, ri.primaryid, 'N', ri.ragtimestamp" +
			"      , p.product_id" + 
			"      , p.code," +
			getCFsDescriptionSubSelect("p.product_id","product")+
			"       , sd.sizedefinition_id" + 
			"      , sd.code " +
			"  from raggeditem ri " + 
			"  join product_link p" + 
			"    on ri.product_link_id = p.product_link_id" + 
			"  join sizedefinition_link sd" + 
			"    on ri.sizedefinition_link_id = sd.sizedefinition_link_id" + 
			"  where ri.replacementworkorder_id = ? ";

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<IUniqueItem> result = new ArrayList<IUniqueItem>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			// The binding order is language, work order, language, work order. Each description
			// sub-select takes the language ID before the work order ID of its branch of the
			// UNION.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, workOrderID);
			stmt.setLong(3, getSession().getCurrentLanguage().getID());
			stmt.setLong(4, workOrderID);
			rs = stmt.executeQuery();
			int i = 1;
			while(rs.next()) {
				// The column index is reset for every row, because the two branches read different
				// object types from the same positions.
				i = 1;
				String type = rs.getString(i++);
				if ("UNIQUEITEM".equals(type)) {
					UniqueItemNonPool uinp = new UniqueItemNonPool(rs.getLong(i++));
					uinp.setPrimaryID(rs.getString(i++));
					uinp.setFreeExtraGarment("Y".equals(rs.getString(i++)));
					Timestamp lastScanDate = rs.getTimestamp(i++);
					if (!rs.wasNull()) {
						uinp.setLastScanDate(lastScanDate);
					}
					uinp.setProduct(new Product(rs.getLong(i++)));
					uinp.getProduct().setCode(rs.getString(i++));
					String description = rs.getString(i++);
					if (!rs.wasNull()) {
						uinp.getProduct().addDescription(
								new DescriptionObject(
										'X'
										,getSession().getCurrentLanguage()
										,description
								)
						);
					}
					uinp.setSizeDefinition(new SizeDefinition(rs.getLong(i++)));
					uinp.getSizeDefinition().setCode(rs.getString(i++));
					result.add(uinp);
				} else {
					RaggedItem ri = new RaggedItem(rs.getLong(i++));
					ri.setPrimaryID(rs.getString(i++));
					// In the ragged branch column 4 is the constant 'N', so it is skipped.
					i++;
					Timestamp ragTimestam = rs.getTimestamp(i++);
					if (!rs.wasNull()) {
						ri.setRagTimestamp(ragTimestam);
					}
					ri.setProductLink(new ProductLink(rs.getLong(i++)));
					// The link and its Product both take the ID read from column 6; the size
					// definition link is handled the same way below.
					ri.getProductLink().setProduct(new Product(ri.getProductLink().getID()));
					ri.getProductLink().setCode(rs.getString(i++));
					
					String description = rs.getString(i++);
					if (!rs.wasNull()) {
						ri.getProductLink().addDescription(
								new DescriptionObject(
										'X'
										,getSession().getCurrentLanguage()
										,description
								)
						);
					}
					ri.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(i++)));
					ri.getSizeDefinitionLink().setSizeDefinition(new SizeDefinition(ri.getSizeDefinitionLink().getID()));
					ri.getSizeDefinitionLink().setCode(rs.getString(i++));
					result.add(ri);
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Counts the inventory's items whose status is the cached UI code 70. The result is 0 when
	 * there are none or after a failure passed to the handler.
	 */
	public int getNrOfReturnedItems(long wearerInventoryID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int nrOfRetItemsForWearerInv = 0;
		try {
			long statusUIReturned = appServerCache.getStatusID("UI", "70", getSession().getLocale());
			String sqlStatement = " select count(*) from uniqueitemnonpool uin, uniqueitem ui"+
			"\r\nwhere uin.wearerinventory_id = ?"+
			"\r\nand uin.uniqueitem_id = ui.uniqueitem_id"+
			"\r\nand ui.status_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			stmt.setLong(2, statusUIReturned);
			rs = stmt.executeQuery();
			if (rs.next()) {
				nrOfRetItemsForWearerInv = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return nrOfRetItemsForWearerInv;
	}
	
	/**
	 * Adds washesToAdd, which may be negative, to the item's wash count unless the total would
	 * fall below zero. Example: 2 washes plus -3 gives -1, so the where clause matches nothing and
	 * the count stays 2 with no error. The timestamp is taken once, when the method starts.
	 */
	public void updateByAddingToWashesThisIssue(long uniqueItemID, int washesToAdd) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		long currentTime = System.currentTimeMillis();

		try {
			con = Transaction.getConnection();
			String sqlStatement = "update UNIQUEITEMNONPOOL UI \n"+
			"   set UI.WASHESTHISISSUE = UI.WASHESTHISISSUE + ?, " +			
			"				UI.SYSTEMUSER_ID 	 = ?, " +			
			"				UI.TIMESTAMP 			 = ?  " +
			" where UI.UNIQUEITEM_ID = ?  " +
			"	and UI.WASHESTHISISSUE + ? >= 0 ";

		
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setInt(idx++, washesToAdd);
			// The user ID here comes from the session profile, while the loss-charge methods use
			// getSysUserID.
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, new Timestamp(currentTime));
			stmt.setLong(idx++, uniqueItemID);
			stmt.setInt(idx++, washesToAdd);

			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
		return;
	}
	/**
	 * True when any item's current employment belongs to the wearer; false when none does, or
	 * after a failure passed to the handler.
	 */
	public boolean existsUINPForWearer(long wearerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select 1" +
				"	from UNIQUEITEMNONPOOL UINP, WEAREREMPLOYMENT WE" +
				" where UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID " +
				"	and WE.WEARER_ID = ?" +
				"";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, wearerID);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;	
	}
	
	/**
	 * Returns one more than the highest IDCODESEQUENCENUMBER for the primary ID within the
	 * business unit. Example: a max of 3 gives 4; with no rows MAX is NULL, read as 0, giving 1.
	 * After a failure the starting -1 gives 0.
	 */
	public int getNextIdCodeSequenceNumber(String primaryID, long businessUnitID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int sequenceNumber = -1;
		try {
			String sqlStatement = "select max(UI.IDCODESEQUENCENUMBER)  " +
				" from UNIQUEITEM UI" +
				" where UI.PRIMARYID = ?  " +
				"  and UI.BUSINESSUNIT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, primaryID);
			stmt.setLong(index++, businessUnitID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				sequenceNumber = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ++sequenceNumber;
	}
	
	/**
	 * True when the wearer has an item with this primary ID under its current employment, and a
	 * route transaction of type 801 or 805 for the same wearer holds that primary ID in
	 * STRINGVALUE1.
	 */
	public boolean existsUINPForWearerCreatedByTheReplaceProcess(String idCode, long wearerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select 1" +
				"\n  from UNIQUEITEMNONPOOL UINP," +
				"\n       WEAREREMPLOYMENT  WE," +
				"\n       UNIQUEITEM        UI," +
				"\n       ROUTETRANSACTION  RT," +
				"\n       WEARER            W" +
				"\n where UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID" +
				"\n   and UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID" +
				"\n   and W.WEARER_ID = WE.WEARER_ID" +
				"\n   and W.WEARER_ID = RT.WEARER_ID" +
				"\n   and UI.PRIMARYID = RT.STRINGVALUE1" +
				"\n   and WE.WEARER_ID = ?" +
				"\n   and UI.PRIMARYID = ?" +
				"\n   and RT.ROUTETRANSACTIONTYPE_ID in (?, ?)";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, wearerID);
			stmt.setString(index++, idCode);
			stmt.setInt(index++, 801);
			stmt.setInt(index++, 805);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;	
	}
	
	/**
	 * Returns ID and primary ID of the inventory's items that have no replacement work order line
	 * and are in UI status 20 or 30. Items carrying either automatic flag from getAutoFlag(12) or
	 * getAutoFlag(7) are excluded. Results are sorted by last issue date, newest first. The cache
	 * lookups run before the try block, so their failures are not passed to the handler here.
	 */
	public List<DTOCode> getAllPrimaryIdsLinkedToWearerInventory(long wearerInventoryId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCode> al = new ArrayList<DTOCode>();
		
		long statusWOCancel = appServerCache.getStatusID("WO", "40", getSession().getLocale());
		long statusUIInCirc = appServerCache.getStatusID("UI", "20", getSession().getLocale());
		long statusUIAssign = appServerCache.getStatusID("UI", "30", getSession().getLocale());
		Flag automaticFlagSubstitute = appServerCache.getAutoFlag(12);
		Flag automaticFlagReturnToStock = appServerCache.getAutoFlag(7);
		
		try {
			String sqlStatement = "select UI.UNIQUEITEM_ID, UI.PRIMARYID"
				+ "\n  from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFI"
				+ "\n where UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
				+ "\n   and UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID"
				+ "\n   and UINP.REPLACEMENTWORKORDERLINE_ID is null"
				+ "\n   and UI.STATUS_ID in (?, ?)"
				+ "\n   and UINP.WEARERINVENTORY_ID = ?"
				+ "\n   and (case"
				+ "\n         when UINP.REPLACEMENTWORKORDERLINE_ID is null then 1"
				+ "\n         when exists"
				+ "\n          (select 1"
				+ "\n                 from WORKORDER W, WORKORDERLINE WOL"
				+ "\n                where WOL.WORKORDERLINE_ID = UINP.REPLACEMENTWORKORDERLINE_ID"
				+ "\n                  and W.WORKORDER_ID = WOL.WORKORDER_ID"
				+ "\n                  and W.STATUS_ID = ?) then 2"
				+ "\n         else 0"
				+ "\n       end) > 0"
				+ "\n" + ((automaticFlagSubstitute == null && automaticFlagReturnToStock == null) ? "" : 
						 "   and not exists (select 1"
						+ "\n          from UNIQUEITEMFLAG UIF"
						+ "\n         where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
						+ "\n           and UIF.FLAG_ID in (?, ?))"
						+ "\n")
				+ " order by UIFI.LASTISSUEDATE desc";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, statusUIInCirc);
			stmt.setLong(index++, statusUIAssign);
			stmt.setLong(index++, wearerInventoryId);
			stmt.setLong(index++, statusWOCancel);
			// This test matches the condition that added the flag filter to the text, so the
			// placeholder count stays aligned. A missing flag is bound as -1, so both IN
			// placeholders still get a value.
			if (automaticFlagSubstitute != null ||  automaticFlagReturnToStock != null) {
				stmt.setLong(index++, (automaticFlagReturnToStock != null) ? automaticFlagReturnToStock.getID() : -1);
				stmt.setLong(index++, (automaticFlagSubstitute != null) ? automaticFlagSubstitute.getID() : -1);
			}	
			rs = stmt.executeQuery();
			while (rs.next()) {
				al.add(new DTOCode(rs.getLong(1), rs.getString(2)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Clears the charged-for-loss flag for each inventory's garments that carry the automatic flag
	 * chosen by flag, started on or before the invoice date. Only flag values 7 and 4 do anything;
	 * any other value, a missing flag, or a null or empty list returns at once. A positive
	 * qtyUniqueReseted caps the rows per inventory through rownum inside the sub-select.
	 */
	public void resetChargedForLossFlag (List<WearerInventory> wearerInventories, boolean chargeLossBasedOnStay, int qtyUniqueReseted, Date invoiceDate, boolean invoiceAgain, int flag) throws ServerArchipelException {
		if(flag != 7 && flag != 4){
	        return;
	    }
	    Flag autoFlag = getAutoFlag(flag);
	    if(autoFlag == null || wearerInventories == null || wearerInventories.isEmpty() ){
	        return;
	    }
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatementUI = 
				"update uniqueitemnonpool unip"+ 
				"\nset unip.chargedforloss = 'N',"+
				"\nunip.SYSTEMUSER_ID = ?, unip.TIMESTAMP = ? where unip.uniqueitem_id in ( "+ 
                " select u1.uniqueitem_id" +
                ((chargeLossBasedOnStay)?
                    "    from uniqueitemnonpool u1, uniqueitem u2, stay s, uniqueitemfixedinfo uifi\n"+
                    "   where u1.uniqueitem_id = u2.uniqueitem_id\n"+
                    "     and u2.status_id = ?\n"+
                    "     and u2.customerowned = 'N'\n"+
                    "     and u1.chargedforloss = 'Y'\n"+
                    "     and u2.stay_id = s.stay_id\n"+
                    "     and s.staytype = 1\n"+
                    "     and s.staynr in ( 20, 22, 23, 24, 25, 26, 29 )\n"+
                    "     and uifi.uniqueitem_id = u2.uniqueitem_id\n"+
                    "     and  nvl(uifi.losschargeinvoiceline_id, 0) = ?"+
                    "     and u1.freeextragarment = 'N' \n"
                :  "    from uniqueitemnonpool u1, uniqueitem u2, uniqueitemfixedinfo uifi \n"+
                   "   where u1.uniqueitem_id = u2.uniqueitem_id\n"+
                   "     and u2.status_id = ?\n"+
                   "     and u2.customerowned = 'N'\n"+
                   "     and u1.chargedforloss = 'Y'\n"+
                   "     and uifi.uniqueitem_id = u2.uniqueitem_id\n"+
                   "     and  nvl(uifi.losschargeinvoiceline_id, 0) = ?" +
                   "     and u1.freeextragarment = 'N' \n")+
                " and u1.wearerinventory_id = ? " + 
                "\n and exists ( select 1"+
                "           from uniqueitemflag uif where uif.uniqueitem_id = u2.uniqueitem_id"+ 
                "           and uif.flag_id = ? and uif.startdate <= ? ) "+
                ((qtyUniqueReseted > 0)?" and rownum <= " + qtyUniqueReseted + ")" :")");
			stmt = con.prepareStatement(sqlStatementUI);
			if(wearerInventories == null || wearerInventories.isEmpty() ){
			    return;
			}
            Iterator it = wearerInventories.iterator();
            while(it.hasNext()) {
                WearerInventory wInv =  (WearerInventory) it.next();
                // An inventory is processed when it has a loss charge invoice line. It is also
                // processed when its dummy flag start date is set and either differs from the ABS
                // max date or its decrease quantity is positive.
                if (wInv.getLossChargeInvoiceLine() != null || 
                  (wInv.getDummyFlagStartDate() != null && (ABSDateUtils.compareSQLDates(wInv.getDummyFlagStartDate(), ABSDateUtils.getABSMaxDate())!=0 || wInv.getDecreaseInventory() > 0)) ) {
                	stmt.setLong(1, getSysUserID());
                    stmt.setTimestamp(2,Timestamp.valueOf(LocalDateTime.now()));
                    stmt.setLong(3, pdUniqueItem.getStatusInCirculationID(getSession()));
                    // Parameter 4 is compared with nvl(losschargeinvoiceline_id, 0). Normally it
                    // is the inventory's invoice line ID, so only garments charged on that line
                    // are reset. With invoiceAgain it is 0, so only garments with no invoice line
                    // are reset.
                    if(!invoiceAgain) {
                        stmt.setLong(4, (wInv.getLossChargeInvoiceLine() != null)?wInv.getLossChargeInvoiceLine().getID():0);
                    } else {
                        stmt.setLong(4, 0);
                    }
                    // Placeholders 5 to 7 follow the order of the text: the inventory, the flag,
                    // then the start-date limit.
                    stmt.setLong(5, wInv.getID());
                    stmt.setLong(6, autoFlag.getID());
                    stmt.setDate(7, invoiceDate);
                    stmt.executeUpdate();
                }
            }
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return;
	}
	
	/**
	 * Moves an item to the stay the cache returns for arguments 1 and 46, saving its current
	 * status and stay as the previous ones. It updates UNIQUEITEM, not this table, and writes the
	 * item's own stay change date and last scan date, so both must be set on the object first.
	 */
	public void updateUniqueItemNonPoolForOnSiteDelivery(UniqueItemNonPool uniqueItemNonPool) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int index = 1;
		try {
			String sqlStatement = "update UNIQUEITEM UI"+
			"\r\n   set UI.PREVSTATUS_ID  = ?," +	
			"\r\n       UI.PREVSTAY_ID    = ?," +	
			"\r\n       UI.STAY_ID        = ?," +	
			"\r\n       UI.STAYCHANGEDATE = ?," +	
			"\r\n       UI.LASTSCANDATE   = ?," +
			"\r\n       UI.SYSTEMUSER_ID  = ?," +
			"\r\n       UI.TIMESTAMP      = ?" +
			"\r\n where UI.UNIQUEITEM_ID = ?\r\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, uniqueItemNonPool.getStatus().getID());
			stmt.setLong(index++, uniqueItemNonPool.getStay().getID());
			stmt.setLong(index++, appServerCache.getStayID( 1, 46, this.getSession().getLocale() ));
			stmt.setTimestamp(index++, uniqueItemNonPool.getStayChangeDate());
			stmt.setTimestamp(index++, uniqueItemNonPool.getLastScanDate());
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, uniqueItemNonPool.getID());
			stmt.executeUpdate();
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} 
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Sets chargedforloss to Y on each UNIQUEITEMNONPOOL row whose item has one of the given
	 * primary IDs; IDs without a non-pool row are ignored by the merge. Only the three SET values
	 * are bound here, and the ID list goes to the helper along with its size.
	 */
	public void updateUniqueIemChargeForLoss (List<String> primaryIDs) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "merge into UNIQUEITEMNONPOOL UINP" + 
					"\r\n using (select UI.UNIQUEITEM_ID" + 
					"\r\n          from UNIQUEITEM UI" + 
					"\r\n         where " + prepareConditionsForSqlInSplitted("UI.PRIMARYID", primaryIDs, primaryIDs.size()) + 
					"\r\n) CALCQUERY" + 
					"\r\n on (UINP.UNIQUEITEM_ID = CALCQUERY.UNIQUEITEM_ID)" + 
					"\r\n when matched then" + 
					"\r\n   update" + 
					"\r\n      set UINP.CHARGEDFORLOSS = ?," + 
					"\r\n          UINP.SYSTEMUSER_ID  = ?," + 
					"\r\n          UINP.TIMESTAMP      = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, "Y");
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3,Timestamp.valueOf(LocalDateTime.now()));
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * True only when the item has a replacement work order line and a loss charge invoice line and
	 * is marked charged for loss; false otherwise, or after a failure passed to the handler.
	 */
	public boolean isChargedForLossAndHasReplacement(long uniqueItemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select 1" + 
					"\r\n  from UNIQUEITEMNONPOOL UINP" + 
					"\r\n  join UNIQUEITEMFIXEDINFO UIFI" + 
					"\r\n    on UINP.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID" + 
					"\r\n where UINP.REPLACEMENTWORKORDERLINE_ID > 0" + 
					"\r\n   and UIFI.LOSSCHARGEINVOICELINE_ID > 0" + 
					"\r\n   and UINP.CHARGEDFORLOSS = ?" + 
					"\r\n   and UINP.UNIQUEITEM_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, "Y");
			stmt.setLong(index, uniqueItemID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;	
	}
	
	/**
	 * Returns at once when the customer's isChargeLossCharge is true. Otherwise it marks the
	 * customer's in-circulation, non-free, non-customer-owned garments that have no loss charge
	 * invoice line as charged. A garment qualifies when its inventory still has maxinventory above
	 * the returned quantity and its inactive date is on or before the invoice date. A later
	 * inactive date also qualifies if automatic flag 4 or 7 started by then. Inventories with a
	 * NULL inactive date fail both comparisons and are left out.
	 */
	public void updateUniqueChargedForLossWhenCustomerIsGarmentNotChargeLoss(InvoiceHeader invoiceHeader) throws ServerArchipelException {
	    if(invoiceHeader.getCustomer().isChargeLossCharge()){
		  return;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatementUI =  "merge into UNIQUEITEMNONPOOL UI"+ 
				"\nusing ("+
				"\n  with WI as"+
				"\n   (select WINV.WEARERINVENTORY_ID,"+
				"\n           WINV.WEAREREMPLOYMENT_ID,"+
				"\n           WINV.DATEINACTIVE WIINACTIVE" +
				"\r\n      from WEARERINVENTORY WINV, WEARER W, WEAREREMPLOYMENT WEMP"+
				"\n     where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID"+
				"\n       and WEMP.WEARER_ID = W.WEARER_ID"+
				"\n       and W.CUSTOMER_ID = ?"+
				"\n       and WINV.MAXINVENTORY - WINV.RETURNEDQTY > 0),"+
				"\n  ITEMS as"+
				"\n   (select UI.UNIQUEITEM_ID, WI.WIINACTIVE, UIFI.LOSSCHARGEINVOICELINE_ID "+ 
				"\n      from UNIQUEITEMNONPOOL   UINP,"+
				"\n           UNIQUEITEM          UI,"+
				"\n           UNIQUEITEMFIXEDINFO UIFI,"+
				"\n           WI"+
				"\n     where UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"+
				"\n       and UI.STATUS_ID = ?"+
				"\n       and UI.CUSTOMEROWNED = 'N'"+
				"\n       and UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"+
				"\n       and NVL(UIFI.LOSSCHARGEINVOICELINE_ID, 0) = 0"+
				"\n       and UINP.CHARGEDFORLOSS = 'N'"+
				"\n       and UINP.FREEEXTRAGARMENT = 'N'"+
				"\n       and UINP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID"+
				"\n       and UINP.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID)"+
				"\n  select ITEMS.UNIQUEITEM_ID"+
				"\n    from ITEMS"+
				"\n   where ITEMS.WIINACTIVE <= ?"+
				"\n  union all"+
				"\n  select ITEMS.UNIQUEITEM_ID"+
				"\n    from ITEMS"+
				"\n   where ITEMS.WIINACTIVE > ?"+
				"\n     and NVL(ITEMS.LOSSCHARGEINVOICELINE_ID, 0) = 0"+
				"\n     and exists (select 1 from UNIQUEITEMFLAG UIF, AUTOMATICFLAG F"+
				"\n           where UIF.UNIQUEITEM_ID = ITEMS.UNIQUEITEM_ID"+
				"\n             and UIF.STARTDATE <= ?"+
				"\n             and UIF.FLAG_ID = F.FLAG_ID"+
				"\n     				and F.AUTOMATICFLAG_ID in (4, 7)"+
				"\n     )"+
				"\n     ) UINP"+
				"\n   on (UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID)"+
				"\n     when matched then "+
                "\n  		update "+
				"\n       set UI.CHARGEDFORLOSS = 'Y',"+
				"\n           UI.SYSTEMUSER_ID  = ?,"+
				"\n           UI.TIMESTAMP      = ?"; 
				stmt = con.prepareStatement(sqlStatementUI);
				int i =1;
				// Binds the customer, UI status 20, the invoice date three times (both
				// inactive-date comparisons and the flag start date), then the user and the time.
				stmt.setLong(i++, invoiceHeader.getCustomer().getID());
				stmt.setLong(i++, appServerCache.getStatusID("UI", "20", getSession().getLocale()));
				stmt.setDate(i++, invoiceHeader.getInvoiceDate());
				stmt.setDate(i++, invoiceHeader.getInvoiceDate());
				stmt.setDate(i++, invoiceHeader.getInvoiceDate());
				stmt.setLong(i++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(i,Timestamp.valueOf(LocalDateTime.now()));
				stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}	
	}	
	
	/**
	 * Resets chargedforloss to N for the items named in NUMBERVALUE1 of this inventory's route
	 * transactions of type 804 whose route control has settlement status 1 or 2. Returns the
	 * number of rows updated.
	 */
	public int resetChargedForLossFlagForReturnedItems (long wearerInventoryID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int result = 0;
		try {
			String sqlStatementUI = "update UNIQUEITEMNONPOOL UNIP"+
			"\n   set UNIP.CHARGEDFORLOSS = ?," +
			"\n       UNIP.SYSTEMUSER_ID  = ?," +
			"\n       UNIP.TIMESTAMP      = ?" +
			"\n where UNIP.UNIQUEITEM_ID in" +
			"\n       (select RT.NUMBERVALUE1" +
			"\n  from ROUTETRANSACTION RT" +
			"\n  join ROUTECONTROL RC" +
			"\n    on RT.ROUTECONTROL_ID = RC.ROUTECONTROL_ID" +
			"\n where RT.ROUTETRANSACTIONTYPE_ID = ?" +
			"\n   and RC.SETTLEMENTSTATUS in (?, ?)" +
			"\n   and RT.WEARERINVENTORY_ID = ?)";		
			stmt = con.prepareStatement(sqlStatementUI);
			int index = 1;
			stmt.setString(index++, "N");
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++,Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, 804L);
			stmt.setLong(index++, 1L);
			stmt.setLong(index++, 2L);
			stmt.setLong(index, wearerInventoryID);			
			result = stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}	
		return result;	
	}

	/**
	 * Inserts all items in one JDBC batch on the CREATE statement, then copies the inventory
	 * modifications onto each new item with one INSERT ... SELECT. The second statement must run
	 * after executeBatch because it reads the rows just inserted, and each item's ID must already
	 * be set. All rows share one sysUserID, while createStatement stamps each row with its own
	 * current time.
	 */
	public void insertAllUniqueItemNonPoolInBatch(List<UniqueItemNonPool> uniqueItemList) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtModification = null;
		try {
			long sysUserID = getSysUserID();

			stmt = con.prepareStatement(CREATE);

			for(UniqueItemNonPool uniqueItem : uniqueItemList) {
				createStatement(stmt, uniqueItem, sysUserID, true);
				stmt.addBatch();
			}
			stmt.executeBatch();

			stmtModification = con.prepareStatement("insert into UNIQUEITEMMODIFICATION"
					+ "\n  (UNIQUEITEM_ID, MODIFICATION_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP)"
					+ "\n  select UINP.UNIQUEITEM_ID, WIM.MODIFICATION_ID, WIM.SEQUENCENUMBER, ?, ?"
					+ "\n    from UNIQUEITEMNONPOOL UINP"
					+ "\n    join WEARERINVENTORYMODIFICATION WIM"
					+ "\n      on UINP.WEARERINVENTORY_ID = WIM.WEARERINVENTORY_ID"
					+ "\n   where " + prepareConditionsForSqlInSplitted("UINP.UNIQUEITEM_ID", uniqueItemList.size()));
			int idx = 1;
			stmtModification.setLong(idx++, sysUserID);
			stmtModification.setTimestamp(idx++,Timestamp.valueOf(LocalDateTime.now()));
			// The IDs are bound after the user and time placeholders, one per item in list order,
			// which matches the count passed to the helper.
			List<Long> uiIDList = uniqueItemList.stream().map( ui -> ui.getID()).collect(Collectors.toList());
			for(Long uiID : uiIDList) {
				stmtModification.setLong(idx++, uiID);
			}
			stmtModification.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
			DbUtils.close(stmtModification);
		}
	}

	/**
	 * Returns the inventory's highest garment sequence number. With no rows MAX is NULL and getInt
	 * reads it as 0, which is also the result after a failure.
	 */
	public int getMaxSequenceForWearerInventory(long wearerInventoryID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int sequence = 0;
		try {
			String sqlStatement = "select max(UINP.GARMENTSEQUENCENUMBER)" + 
					"\n  from UNIQUEITEMNONPOOL UINP" + 
					"\n where UINP.WEARERINVENTORY_ID = ?\n";
		
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, wearerInventoryID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				sequence = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return sequence;
	}
}
