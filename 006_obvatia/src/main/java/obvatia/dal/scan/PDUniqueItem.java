package obvatia.dal.scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerEmploymentLink;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.ors.PDProductORPack;
import obvatia.dal.ors.PDUniqueORPack;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

	public static final String CREATELINK = 
		"insert into UNIQUEITEM_LINK"
			+ "(UNIQUEITEM_LINK_ID, UNIQUEITEM_ID, RAGGEDITEM_ID, SYSTEMUSER_ID, TIMESTAMP)"
			+ " values ( ?, ?, null, ?, ? ) ";

	public static final String STORELINK = 
		"update UNIQUEITEM_LINK"
			+ " set UNIQUEITEM_ID = ?,"
			+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_LINK_ID = ? ";

	public static final int CREATE_UI = 1;
	public static final int UPDATE_UI = 2;
	public static final int DELETE_UI = 3;

	private static final String LOAD_MODIFICATIONS = 
		"select UNIQUEITEM_ID, MODIFICATION_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP"
			+ " from UNIQUEITEMMODIFICATION where UNIQUEITEM_ID = ? order by SEQUENCENUMBER";

	private static final String ADD_MODIFICATION = 
		"insert into UNIQUEITEMMODIFICATION"
			+ " (UNIQUEITEM_ID, MODIFICATION_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP)"
			+ " values (?, ?, ?, ?, ?)";

	private static final String DELETE_MODIFICATION = 
		"delete from UNIQUEITEMMODIFICATION"
			+ " where UNIQUEITEM_ID = ?";

	/**
	 * This placeholder stands for "no date" in the session variables and the procedure arguments,
	 * so that null is never passed on.
	 */
	private static final Timestamp DEFAULT_TIMESTAMP =
		Timestamp.valueOf("1900-01-01 12:00:00");

	/**
	 * This is the upper bound for rows loaded in one batch.
	 */
	public static final int MAX_RECORDS_LOAD = 500;

	private PDUniqueItemNonPool pdUniqueItemNonPool;
	private PDStatus pdStatus;
	private PDCustomer pdCustomer;
	private PDSizeDefinition pdSizeDefinition;
	private PDWearerInventory pdWearerInventory;
	private PDBusinessUnit pdBusinessUnit;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDLabelLayout pdLabelLayout;
	private PDWearerEmployment pdWearerEmployment;
	private PDWearerEmploymentLink pdWearerEmploymentLink;
	private PDProductORPack pdProductORPack;
	private PDStockRoomLocation pdStockRoomLocation;
	private PDUniqueORPack pdUniqueORPack;
	private PDRaggedItem pdRaggedItem;
	private PDCustomerActivities pdCustomerActivities;
	private PDProduct pdProduct;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public PDUniqueItem() {
		LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from UNIQUEITEM where uniqueitem_id = ? for update";
		CREATE = "insert into UNIQUEITEM (uniqueitem_id, primaryid, idcodesequencenumber, statuschangedate, staychangedate, lastinscandate \t, lastoutscandate, lastscandate, iteminfoupdatedate, poolitem, washestotal, repairstotal \t, rewashtotal, customerowned, businessunit_id, status_id, prevstatus_id, prevstay_id \t, stay_id, product_id, sizedefinition_id, finishingmethod_id, relatedcustomer_id, distributionpoint_id \t, lastdistributionpoint_link_id, planneddeliverydate, deliveryfromstock, startrentfrom, unrelatedloan_id, systemuser_id \t, timestamp, residualvalue, replacementprice, residualvalueamount, activestocklocation_id, leaseweeks \t, lastweareremployment_link_id,currentuniquebundle_id, SUBSTITUTEFORPRODUCT_ID, SUBSTITUTEFORSIZEDEFINITION_ID, SUBSTITUTEWORKORDERLINE_ID , batchnumber, EXPIRATIONDATE, LASTDELIVERYNOTENUMBER, REPLACEMENTWORKORDER_ID ) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? \t, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? \t, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? \t, ?, ?, ?, ?, ?, ?)";
		STORE = "update UNIQUEITEM set primaryid = ?, idcodesequencenumber = ?, statuschangedate = ?, staychangedate = ?,  \tlastinscandate = ?, lastoutscandate = ?, lastscandate = ?, iteminfoupdatedate = ?, poolitem = ?, washestotal = ?,  \trepairstotal = ?, rewashtotal = ?, customerowned = ?, businessunit_id = ?, status_id = ?, prevstatus_id = ?,  \tprevstay_id = ?, stay_id = ?, product_id = ?, sizedefinition_id = ?, finishingmethod_id = ?, relatedcustomer_id = ?,  \tdistributionpoint_id = ?, lastdistributionpoint_link_id = ?, planneddeliverydate = ?, deliveryfromstock = ?, startrentfrom = ?, unrelatedloan_id = ?,  \tsystemuser_id = ?, timestamp = ?, residualvalue = ?, replacementprice = ?, residualvalueamount = ?, activestocklocation_id = ?,  \tleaseweeks = ?, lastweareremployment_link_id = ?, currentuniquebundle_id = ?,  SUBSTITUTEFORPRODUCT_ID = ?, SUBSTITUTEFORSIZEDEFINITION_ID = ?, SUBSTITUTEWORKORDERLINE_ID = ?, batchnumber = ?  , EXPIRATIONDATE = ?, LASTDELIVERYNOTENUMBER = ?, REPLACEMENTWORKORDER_ID = ?   where uniqueitem_id = ?";
		LOAD = "select uniqueitem_id, primaryid, idcodesequencenumber, statuschangedate, staychangedate, lastinscandate \t, lastoutscandate, lastscandate, iteminfoupdatedate, poolitem, washestotal, repairstotal \t, rewashtotal, customerowned, businessunit_id, status_id, prevstatus_id, prevstay_id \t, stay_id, product_id, sizedefinition_id, finishingmethod_id, relatedcustomer_id, distributionpoint_id \t, lastdistributionpoint_link_id, planneddeliverydate, deliveryfromstock, startrentfrom, unrelatedloan_id, systemuser_id \t, timestamp, residualvalue, replacementprice, residualvalueamount, activestocklocation_id, leaseweeks \t, lastweareremployment_link_id, currentuniquebundle_id  , SUBSTITUTEFORPRODUCT_ID, SUBSTITUTEFORSIZEDEFINITION_ID, SUBSTITUTEWORKORDERLINE_ID, batchnumber, EXPIRATIONDATE, LASTDELIVERYNOTENUMBER  , REPLACEMENTWORKORDER_ID from UNIQUEITEM where uniqueitem_id = ? ";
		REMOVE = "delete from UNIQUEITEM where uniqueitem_id = ?";
	}

	public String getCreateDeclaration() {
		return CREATE;
	}

	/**
	 * Returns the ID of the stay "at customer".
	 * 
	 * @return ID of the StayID found. 0 if none is found.
	 */
	public long getStayAtCustomerID() {
		// On a lookup failure 0 is returned. Callers comparing IDs then match nothing, because no
		// real ID is 0.
		try {
			// stayID=20 : InCustomer.
			return appServerCache.getStayID(1, 20, getSession().getLocale());
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Stay ID not found!");
			return 0;
		}
	}

	private long getStatusInStockID() {
		try {
			return appServerCache.getStatusID("UI", "10", getSession().getLocale());
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Status ID not found!");
			return 0;
		}
	}

	public long getStatusAssignedID() {
		try {
			return appServerCache.getStatusID("UI", "30", getSession().getLocale());
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Status ID not found!");
			return 0;
		}
	}

	public long getStatusInCirculationID() {
		return getStatusInCirculationID(getSession());
	}
	
	public long getStatusInCirculationID(final Session session) {
		try {
			return appServerCache.getStatusID("UI", "20", session.getLocale());
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Status ID not found!");
			return 0;
		}
	}

	@Override
	protected void actionsAfterCreatePO(UniqueItem obj) throws ServerArchipelException {
		UniqueItem uniqueitem = obj;

		//Instantiate the fixedInfoObject (Common to all types)
		uniqueitem.getUniqueItemFixedInfo().setID( uniqueitem.getID() );
		// The fixed info takes the item's ID, so it has to be assigned after the item row exists
		// and before it is persisted.
		UniqueItemFixedInfo uniqueItemFixedInfo = uniqueitem.getUniqueItemFixedInfo();
		// Persist it
		genericCreate( uniqueItemFixedInfo );

		// A pool item value of 2 marks a non-pool item. The cast assumes such an object is always
		// a UniqueItemNonPool.
		if (uniqueitem.getPoolItem() == 2) {
			UniqueItemNonPool uniqueitemnonpool = (UniqueItemNonPool) uniqueitem;
			genericCreate( uniqueitemnonpool );
		}

		// Store all Modifications!
		storeAllModifications((UniqueItem) uniqueitem);
		
		// Store all flags!
		genericStoreAll(uniqueitem.getID(), uniqueitem.getAllUniqueItemFlags());

		// Counting is done only for items that are in circulation and not customer owned.
		// setMakeOnlyOnce(true) marks the adjustment as done, so actionsAfterStorePO skips
		// triggerAfterStore for the same item in this session.
		if ((isLindstrom() || hasRENTBASEDONMAX()) && !isBDE() && uniqueitem.getStatus().getID() == getStatusInCirculationID()
			&& 	!uniqueitem.isCustomerOwned()) {
			if (isLindstrom()) {
				triggerAfterInsertOrUpdateOrDeleteForLinstrom(uniqueitem.getID(), CREATE_UI);
			} else {
				// An increment of 1 with DEFAULT_TIMESTAMP stands for "no return date" when an
				// item newly enters circulation.
				triggerAfterInsertOrUpdateOrDelete(uniqueitem.getID(), 1, DEFAULT_TIMESTAMP);
			}
			setMakeOnlyOnce(true);
		}
		// Link the web service transaction to the ID of the new item
		if(databaseSettingsCache.isUseWebServices()) {
			// The record ID is linked only when a customer is set, so items without a customer
			// leave the transaction untouched.
			if (uniqueitem.getCustomer() != null && uniqueitem.getWebServiceTransaction() != null) {
				uniqueitem.getWebServiceTransaction().setRecordID(uniqueitem.getID());
			}
		}
	}

	public void createLink(final UniqueItem uniqueitem) throws ServerArchipelException {
		createLink(Transaction.getConnection(), uniqueitem, getSysUserID());
	}
	
	public static void createLink(Connection con, final UniqueItem uniqueitem, final long sysUserID)
		throws ServerArchipelException {

		PreparedStatement stmt = null;

		try {
			stmt = con.prepareStatement(CREATELINK);

			createLink(stmt, uniqueitem, sysUserID);

			stmt.executeUpdate();
			// This explicit close happens only on success. The close in the finally block covers
			// the failure path.
			stmt.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public static void createLink(final PreparedStatement stmt, final UniqueItem uniqueitem, final long sysUserID) throws SQLException {
		
		stmt.setLong(1, uniqueitem.getID());
		// The link ID is the item ID itself, so each item has at most one link row. A second
		// createLink for the same item would reuse that ID.
		stmt.setLong(2, uniqueitem.getID());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
	}

	private void actionsBeforeStore(UniqueItem obj) throws ServerArchipelException {
		setUIOldValuesForTriggerAfterStore(obj.getID());
	}
 
	@Override
	protected void actionsAfterStorePO(UniqueItem obj) throws ServerArchipelException {
		UniqueItem uniqueitem = obj;

		UniqueItemFixedInfo uniqueItemFixedInfo = uniqueitem.getUniqueItemFixedInfo();
		// Persist it
		genericStore( uniqueItemFixedInfo );

		if (uniqueitem.getPoolItem() == 2) {
			UniqueItemNonPool uniqueitemnonpool = (UniqueItemNonPool) uniqueitem;
			// Non-pool data may be missing for items created before the item became non-pool, so
			// the row is created on demand instead of being updated.
			if(uniqueItemNonPoolExists(uniqueitem.getID()) ) {
				genericStore(uniqueitemnonpool);
			} else {
				//The relation between nonpool and item was not created so we need to create now
				genericCreate(uniqueitemnonpool);
			}
		}
		
		// Store all Modifications!
		storeAllModifications((UniqueItem) uniqueitem);
		
		// Store all flags!
		genericStoreAll(uniqueitem.getID(), uniqueitem.getAllUniqueItemFlags());
		
		// Once the create path or an earlier store has already adjusted the counter, the store
		// must not adjust it again, or the item would be counted twice.
		if(!isMakeOnlyOnce()) {
			triggerAfterStore(uniqueitem);
		}
		// The business unit of a secondary ID follows the item on every store.
		if(hasSecondaryId(uniqueitem.getID())){
			updateSecondaryIDBU(uniqueitem.getID(), uniqueitem.getBusinessUnit().getID());
		}		
	}
	
	private boolean hasSecondaryId(long uniqueItemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();				
		String sqlStatement = "";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		sqlStatement = "select 1 from SECONDARYUNIQUEITEM where UNIQUEITEM_ID = ?";					
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemID);					
			rs = stmt.executeQuery();		
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// This is reached only when the query failed and the handler did not rethrow. Such a
		// failure counts as "no secondary ID".
		return false;
	}

	public void setUIOldValuesForTriggerAfterStore(long objId) throws ServerArchipelException {
		// The old values are needed only by the rent-counter triggers, so the read is skipped when
		// none of those modes is active.
		if (!isBDE() && !hasRENTBASEDONMAX() && !isLindstrom()) {
			return;
		}
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = Transaction.getConnection();
			stmt = con.prepareStatement(
				"select UI.STATUS_ID, UI.STATUSCHANGEDATE, UI.LASTSCANDATE, UI.LASTINSCANDATE, UI.CUSTOMEROWNED" +
				" from UNIQUEITEM UI where UI.UNIQUEITEM_ID = ?");
			stmt.setLong(1,objId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				setSessionVariable("statusIDOld", rs.getLong(1));
				final Timestamp oldStatusChangeDate = rs.getTimestamp(2);
				// A null old status change date is stored as DEFAULT_TIMESTAMP, so the later casts
				// and date comparisons never see null.
				if( rs.wasNull() ) {
					// If the previous value is null set it as DEFAULT!
					setSessionVariable("statusChangeDateOld", DEFAULT_TIMESTAMP);
					setSessionVariable("returnFromCustomerDateOld", DEFAULT_TIMESTAMP);
				} else {
					setSessionVariable("statusChangeDateOld", oldStatusChangeDate);
					setSessionVariable("returnFromCustomerDateOld",
						getReturnFromCustomerDateOld(objId,oldStatusChangeDate));
				}
				setSessionVariable("lastScanDateOld", rs.getTimestamp(3));
				setSessionVariable("lastInScanDateOld", rs.getTimestamp(4));
				setSessionVariable("customerOwnedOld", "Y".equals(rs.getString(5)));
			}
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	public void triggerAfterStore(final UniqueItem uniqueitem)
		throws ServerArchipelException {

		if (hasRENTBASEDONMAX() && !isBDE()) {
			if (isLindstrom()) {
				triggerAfterInsertOrUpdateOrDeleteForLinstrom(uniqueitem.getID(), UPDATE_UI);
				setMakeOnlyOnce(true);
				return;
			}
			if (uniqueitem.isCustomerOwned()) {
				return; // Do nothing for UIs that belongs to customer
			}

			long statusIDOld = getSessionVariableLongType("statusIDOld",0);

			// Only the transition into circulation counts as +1. An item that was already in
			// circulation and is stored again keeps the counter unchanged.
			if (uniqueitem.getStatus().getID() == getStatusInCirculationID() && statusIDOld != getStatusInCirculationID()) {
				triggerAfterInsertOrUpdateOrDelete(uniqueitem.getID(), 1, DEFAULT_TIMESTAMP);
				// Unlike the other branches this leaves the flag false, so later stores of the
				// same item in this session still run the trigger.
				setMakeOnlyOnce(false);
			}
			
			// The move from circulation back into stock counts as -1. If the previous status
			// change happened on the same calendar day, DEFAULT_TIMESTAMP is passed instead of a
			// return date. For example, an item issued and returned on the same day carries no
			// return-from-customer date.
			if (statusIDOld == getStatusInCirculationID()
				&& uniqueitem.getStatus().getID() == getStatusInStockID()) {
				// This cast relies on setUIOldValuesForTriggerAfterStore having run first. That
				// method replaces a null status change date with DEFAULT_TIMESTAMP, so the value
				// is not null here when the old row existed.
				final Timestamp statusChangeDateOld = (Timestamp)getSessionVariable("statusChangeDateOld");
				boolean isStatusChangeDateOldToday = ABSDateUtils.compareSQLDates(
					new Date(statusChangeDateOld.getTime()),
					// without a status change date, today's date is compared with the old status change date
							uniqueitem.getStatusChangeDate() != null
									? new Date(uniqueitem.getStatusChangeDate().getTime())
									: Timestamp.valueOf(LocalDateTime.now()))
								== 0;
				if (isStatusChangeDateOldToday) {
					triggerAfterInsertOrUpdateOrDelete(uniqueitem.getID(), -1, DEFAULT_TIMESTAMP);
					setMakeOnlyOnce(true);
				} else {
					triggerAfterInsertOrUpdateOrDelete(uniqueitem.getID(), -1, getReturnFromCustomerDate());
					setMakeOnlyOnce(true);
				}
			}
		}
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {

		final Timestamp currentTime = Timestamp.valueOf(LocalDateTime.now());

		if (isLindstrom()) {
			triggerAfterInsertOrUpdateOrDeleteForLinstrom(id, DELETE_UI);
		} else if(isBDE() || hasRENTBASEDONMAX()) { 
			// The old values are read before the row is deleted, because afterwards there is
			// nothing left to read. The Boolean unboxing below requires that the row exists; if it
			// does not, customerOwnedOld is unset and this throws.
			setUIOldValuesForTriggerAfterStore(id);
			long statusIDOld = getSessionVariableLongType("statusIDOld",0);
			boolean isCustomerOwned = (Boolean)getSessionVariable("customerOwnedOld");
			if (statusIDOld == getStatusInCirculationID() && !isCustomerOwned) {
				final Timestamp statusChangeDateOld = (Timestamp)getSessionVariable("statusChangeDateOld");

				// On removal the return-from-customer date is computed against the current time,
				// not the stored status change date.
				setSessionVariable("returnFromCustomerDateOld",
					getReturnFromCustomerDateOld(id,currentTime));

				boolean isStatusChangeDateOldToday = ABSDateUtils.compareSQLDates(
					new Date(statusChangeDateOld.getTime()), 
						new Date(currentTime.getTime()))
								== 0;
				if(isStatusChangeDateOldToday){
					triggerAfterInsertOrUpdateOrDelete(id, -1, DEFAULT_TIMESTAMP);
				}else{
					triggerAfterInsertOrUpdateOrDelete(id, -1, getReturnFromCustomerDate());
				}
			}
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// Detach the item from its link
			String sqlStatement = "";
			
			// The UNIQUEITEM_LINK row keeps its ID but loses its item reference, so the link row
			// survives the removal. createLink uses the item ID as the link ID, which is why id is
			// matched against UNIQUEITEM_LINK_ID.
			sqlStatement = "update UNIQUEITEM_LINK set UNIQUEITEM_ID = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where UNIQUEITEM_LINK_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, currentTime);
			stmt.setLong(3, id);

			stmt.executeUpdate();
			stmt.close();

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

	public void triggerAfterInsertOrUpdateOrDeleteForLinstrom(final long uniqueItemID, final int operation) throws ServerArchipelException { 		
		final Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;		

		// The connection is obtained before this check, but nothing is prepared unless the
		// Lindstrom mode is active.
		if ( !isLindstrom() ) {
			return;
		}
		try {
			// The Lindstrom procedure always receives the old return-from-customer date. It falls
			// back to DEFAULT_TIMESTAMP when no earlier store or removal in this session set it,
			// so the date argument is never null.
			final Timestamp returnFromCustomerDateOld = (Timestamp)getSessionVariable("returnFromCustomerDateOld", DEFAULT_TIMESTAMP);
			if (operation == UPDATE_UI) {
				stmt = conn.prepareCall("{call adjust_sqmaxitemincirculation_LST(?, ?, ?, ?, ?, ?, ?)}");
				int index = 1;
				stmt.setLong(index++, uniqueItemID);
				stmt.setInt(index++, operation);
				// This cast unboxes statusIDOld, which only setUIOldValuesForTriggerAfterStore
				// sets. An UPDATE_UI call made without that preceding lookup fails here with a
				// NullPointerException, which is passed to the handler.
				stmt.setLong(index++, (Long)getSessionVariable("statusIDOld"));
				Timestamp lastScanDateOld = (Timestamp)getSessionVariable("lastScanDateOld");
				if (lastScanDateOld == null) {
					stmt.setNull(index++, java.sql.Types.DATE);
				} else {
					stmt.setDate(index++, new Date(lastScanDateOld.getTime()));
				}
				Timestamp lastInScanDateOld = (Timestamp)getSessionVariable("lastInScanDateOld");
				if (lastInScanDateOld == null) {
					stmt.setNull(index++, java.sql.Types.DATE);
				} else {
					stmt.setDate(index++, new Date(lastInScanDateOld.getTime()));
				}
				Timestamp statusChangeDateOld = (Timestamp)getSessionVariable("statusChangeDateOld");
				if (statusChangeDateOld == null) {
					stmt.setNull(index++, java.sql.Types.DATE);
				} else {
					stmt.setDate(index++, new Date(statusChangeDateOld.getTime()));
				}
				stmt.setDate(index++, new Date(returnFromCustomerDateOld.getTime()));
				stmt.execute();
			} else {
				// For create and delete there are no old values, so the status and the three scan
				// and status dates are passed as SQL NULL. Only the return-from-customer date is
				// filled.
				stmt = conn.prepareCall("{call adjust_sqmaxitemincirculation_LST(?, ?, ?, ?, ?, ?, ?)}");
				int index = 1;
				stmt.setLong(index++, uniqueItemID);
				stmt.setInt(index++, operation);
				stmt.setNull(index++, java.sql.Types.NUMERIC);
				stmt.setNull(index++, java.sql.Types.DATE);
				stmt.setNull(index++, java.sql.Types.DATE);
				stmt.setNull(index++, java.sql.Types.DATE);
				stmt.setDate(index, new Date(returnFromCustomerDateOld.getTime()));
				stmt.execute();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
}
