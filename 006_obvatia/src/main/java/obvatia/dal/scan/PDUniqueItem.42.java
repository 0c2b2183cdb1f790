package obvatia.dal.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem>  {

    private PDUniqueItemFlag pdUniqueItemFlag;

	/**
	 * Gets the packing note in progress for a given uniqueitem (with the given id).
	 * Parameter:
	 * 		long uniqueItemID: unique item's id.
	 * @return long: the packing note in progress.
	 * @throws ServerArchipelException
	 */
	public long getPackingNoteInProgressForUniqueItem(long uniqueItemID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt 	= null;
		ResultSet rs 			= null;
		String sqlStatement		= null;
		int index				= 0;
		long ret				= 0;
		try {
			long statusPackingNoteInProgress = this.appServerCache.getStatusID( 
					"PN", "20", this.getSession().getLocale());
			// The in-progress status id comes from the cache as a long and is concatenated into
			// the SQL, so only the item and business unit are bound; the binding order below must
			// follow the four placeholders in text order.
			sqlStatement =
				"with PNDET as\n" +
				" (select PN.PACKINGNOTE_ID, PN.NOTENUMBER\n" +
				"    from PACKINGNOTE PN\n" +
				"   where PN.STATUS_ID = " + statusPackingNoteInProgress + ")\n" +
				"select max(PNDET.NOTENUMBER) from PNDET\n" +
				" where exists (select 1\n" +
				"          from DELIVERYSCAN DS\n" +
				"         where PNDET.PACKINGNOTE_ID = DS.PACKINGNOTE_ID\n" +
				"           and DS.UNIQUEITEM_LINK_ID = ?\n" +
				"           and DS.BUSINESSUNIT_ID = ?)\n" +
				"    or exists (select 1\n" +
				"          from SCAN S\n" +
				"           where PNDET.NOTENUMBER = S.DELIVERYNOTENUMBER\n" +
				"           and S.UNIQUEITEM_LINK_ID = ?\n" +
				"           and S.BUSINESSUNIT_ID = ?)";
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, uniqueItemID);
			stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, uniqueItemID);
			stmt.setLong(index, this.getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();
			// An aggregate with no GROUP BY always yields one row, so next() is not checked; when
			// no packing note matches, max is SQL NULL and getLong returns 0, which the caller
			// receives.
			rs.next();
			ret = rs.getLong(1);

		}catch( Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return ret;


	}

	/**
	 * Get the unique items for the given fabric charge from UNIQUEITEM table
	 * @param fabricChargeID - the fabric charge id
	 *  
	 * @return ArrayList<UniqueItemPool>
	 * @throws ServerArchipelException
	 */
	 public ArrayList<UniqueItemPool> getUniqueItemsPerFabricCharge(long fabricChargeID)
	 throws ServerArchipelException
	{
	 	Connection con				= null;
		PreparedStatement stmt		= null;
		ResultSet rs				= null;
		String sqlCountStatement	= null;
		ArrayList<UniqueItemPool> al = new ArrayList<UniqueItemPool>();
		UniqueItemPool ui = null;
		int index		= 1;
		try
		{
			con = Transaction.getConnection();
			Language language = this.getSession().getCurrentLanguage();
			sqlCountStatement 
			= "select UI.UNIQUEITEM_ID, " 
			+ "       UI.PRIMARYID, " 
			+ "       P.PRODUCT_ID, " 
			+ "       P.CODE, " 
			+ PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") 
			+ ", " 
			+ "       SD.SIZEDEFINITION_ID, " 
			+ "\t\t\t\tSD.CODE, " 
			+ PersistenceDelegate.getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION") 
			+ ", " 
			+ "       FM.FINISHINGMETHOD_ID, " 
			+ "       FM.CODE, " 
			+ PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD") 
			+ ", " 
			+ "       ST.STAY_ID, " 
			+ "       ST.STAYNR, " 
			+ PersistenceDelegate.getCFsDescriptionSubSelect("ST.STAY_ID", "STAY") 
			+ ", " 
			+ "       DIP.DISTRIBUTIONPOINT_ID, " 
			+ "       DIP.DISTRIBUTIONPOINTNUMBER, " 
			+ "       DIP.DESCRIPTION, " 
			+ "       D.DEPARTMENT_ID, " 
			+ "       C.CUSTOMER_ID, " 
			+ "       C.CUSTOMERNUMBER, " 
			+ "       C.NAME, " 
			+ "       S.STATUS_ID, " 
			+ "       S.CODE," 
			+ PersistenceDelegate.getCFsDescriptionSubSelect("S.STATUS_ID", "STATUS") 
			+ "," 
			+ "       UI.LASTSCANDATE, " 
			+ "       UIFC.SYSTEMUSER_ID, " 
			+ "       UIFC.TIMESTAMP " 
			+ "  from UNIQUEITEMFABRICCHARGE UIFC, UNIQUEITEM UI " 
			+ "  left outer join FINISHINGMETHOD FM on UI.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID " 
			+ "  left outer join (DISTRIBUTIONPOINT DIP join DEPARTMENT D on DIP.DEPARTMENT_ID = D.DEPARTMENT_ID " 
			+ "  \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tjoin CUSTOMER C on D.CUSTOMER_ID = C.CUSTOMER_ID) " 
			+ "\t on UI.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID, " 
			+ "\tPRODUCT P, SIZEDEFINITION SD, STATUS S, STAY ST " 
			+ " where UIFC.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID " 
			+ "   and UI.PRODUCT_ID = P.PRODUCT_ID " 
			+ "   and UI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID " 
			+ "   and UI.STATUS_ID = S.STATUS_ID " 
			+ "   and UI.STAY_ID = ST.STAY_ID " 
			+ "   and UIFC.FABRICCHARGE_ID = ? " 
			+ "\t\tand UI.POOLITEM in (?, ?) " 
			+ " order by UI.PRIMARYID";

			// Placeholders are numbered in text order, so the five description sub-selects in the
			// select list take positions 1 to 5 and the where clause starts at 6; adding a
			// sub-selected column shifts every later index.
			stmt = con.prepareStatement(sqlCountStatement);

			// the five description sub-selects take the language id
			for(int count=1; count<=5;count++)
				stmt.setLong(count,language.getID());

			index = 6;
			stmt.setLong(index++,  fabricChargeID);
			// POOLITEM in (0, 1) limits the result to those two pool item types; other values such
			// as 3 are left out.
			stmt.setLong(index++,  0L);
			stmt.setLong(index++,  1L);
			rs = stmt.executeQuery();														
            while( rs.next()){
				index = 1;					
				ui = new UniqueItemPool(rs.getLong(index++));
				ui.setPrimaryID(rs.getString(index++));
				ui.setProduct(new Product(rs.getLong(index++)));
				ui.getProduct().setCode(rs.getString(index++));
				DescriptionObject dob = new DescriptionObject('X', language, rs.getString(index++));
				ArrayList descr = new ArrayList();
				descr.add(dob);
				ui.getProduct().setAllDescriptions(descr);
				ui.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				ui.getSizeDefinition().setCode(rs.getString(index++));
				dob = new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(index++));
				descr = new ArrayList();
				descr.add(dob);
				ui.getSizeDefinition().setAllDescriptions(descr);
				// Finishing method comes from a left outer join; wasNull tells an item without one
				// apart from id 0, and the code and description columns must still be stepped over
				// to keep the index aligned.
				long id = rs.getLong(index++);					
				if( !rs.wasNull() )
				{
					ui.setFinishingMethod(new FinishingMethod(id));
					ui.getFinishingMethod().setCode(rs.getString(index++));
					dob = new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(index++));
					descr = new ArrayList();
					descr.add(dob);
					ui.getFinishingMethod().setAllDescriptions(descr);
				}
				else
				{
					// Skips the finishing method code and description columns.
					index++;
					index++;
				}
				ui.setStay(new Stay(rs.getLong(index++)));
				ui.getStay().setStayNr(rs.getInt(index++));
				dob = new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(index++));
				descr = new ArrayList();
				descr.add(dob);
				ui.getStay().setAllDescriptions(descr);
				// The distribution point, department and customer come from one outer-joined
				// group, so they are present or absent together.
				id = rs.getLong(index++);
				if( !rs.wasNull() )
				{
					ui.setDistributionPoint(new DistributionPoint(id));
					ui.getDistributionPoint().setDistributionPointNumber(rs.getLong(index++));
					ui.getDistributionPoint().setDescription(rs.getString(index++));
					ui.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
					ui.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(index++)));
					ui.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(index++));
					ui.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(index++));
				}
				else
					index+=6;
				ui.setStatus(new Status(rs.getLong(index++)));
				ui.getStatus().setCode(rs.getString(index++));
				dob = new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(index++));
				descr = new ArrayList();
				descr.add(dob);
				ui.getStatus().setAllDescriptions(descr);
				ui.setLastScanDate(rs.getTimestamp(index++));
				ui.setSystemUserID(rs.getLong(index++));
				ui.setTimestamp(rs.getTimestamp(index++));
				// Loads the active flags with a separate query for each row, so the cost grows
				// with the number of items on the fabric charge.
				ui.setAllUniqueItemActiveFlags(this.pdUniqueItemFlag.loadAll(ui.getID(), true));			
	            al.add(ui);

			}
		}
		catch ( Exception ex ){
			ExceptionHandlerServer.handle(ex);
			return null;
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return al;
    }

	/**
	 * Stamps the delivery date and note number on every unique item with a delivery scan on a
	 * packing note carrying this note number.
	 */
	public void updateUniquePoolItemsDeliveryDate(long notenumber, Date date)
		throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		String sqlStatement = null;
		int idx = 1;
		try {
			con = Transaction.getConnection();
			sqlStatement = 
				"update uniqueitem ui\r\n" + 
				" set ui.lastdeliverydate = ?,  ui.lastdeliverynotenumber = ?\r\n" +
				" where uniqueitem_id in (select ds.uniqueitem_link_id\r\n" + 
				"                          from deliveryscan ds\r\n" + 
				"                          join packingnote pn on pn.packingnote_id = ds.packingnote_id\r\n" + 
				"                          where pn.notenumber=?\r\n" + 
				")";
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setDate(idx++, date);
			// The note number is bound twice: once as the value written and once as the packing
			// note filter.
			stmt.setLong(idx++, notenumber);
			stmt.setLong(idx++, notenumber);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Sets the stay back to the item's previous stay and moves the last out-scan date back to the
	 * latest type-2 scan strictly before the current one; NVL keeps the current date when no
	 * earlier such scan exists.
	 */
	public void updateUniqueItemPreviousStayAndLastOutScanDate(UniqueItem uniqueItem) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		String sqlStatement = null;
		int idx = 1;
		// One clock reading feeds both STAYCHANGEDATE and TIMESTAMP so the two columns agree.
		long currentTime = System.currentTimeMillis();
		try {
			con = Transaction.getConnection();
			sqlStatement = 
					"update UNIQUEITEM UI "
				+"    set UI.STAY_ID         = ?, "
				+"\t\t\t\t UI.STAYCHANGEDATE  = ?,"
				+"         UI.LASTOUTSCANDATE = NVL((select max(S.SCANTIMESTAMP)"
				+"                                    from SCAN S"
				+"                                   where S.TRANSACTIONTYPE_ID = ?"
				+"                                     and S.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID"
				+"                                     and S.SCANTIMESTAMP < UI.LASTOUTSCANDATE),"
				+"                                  UI.LASTOUTSCANDATE), "
				+ (uniqueItem.getPoolItem() == 1 ? " UI.DISTRIBUTIONPOINT_ID = ?, " : "")
				+"        UI.SYSTEMUSER_ID   = ?,"
				+"         UI.TIMESTAMP       = ?"
				+"   where UI.UNIQUEITEM_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx++, uniqueItem.getPrevStay().getID());
			stmt.setDate(idx++, new Date(currentTime));
			// Transaction type filter for the LASTOUTSCANDATE sub-select.
			stmt.setLong(idx++, 2L);
			if (uniqueItem.getPoolItem() == 1) {
				stmt.setNull(idx++, Types.NULL);
			}
			stmt.setLong(idx++, this.getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, new Timestamp(currentTime));
			
			//where:
			stmt.setLong(idx++, uniqueItem.getID());
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Moves the unique items of the given packing note container to the dispatched stay,
	 * keeping the current stay as previous stay, for the items last scanned before the scan time.
	 * @param packingNoteContainerID  the packing note container id.
	 * @param scanDateTime  the unload scan time.
	 */
	public void updatePackingNoteContainerContentUIForUnloadScan(long packingNoteContainerID, Timestamp scanDateTime) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt 	= null;
		String sqlStatement		= null;
		int index				= 0;
		// In an SQL update every right-hand side sees the row's values before the update, so
		// PREVSTAY_ID receives the stay held before STAY_ID is overwritten.
		sqlStatement = "update UNIQUEITEM UI\n" +
		"   set UI.PREVSTAY_ID    = UI.STAY_ID,\n" +
		"       UI.STAY_ID        = ?,\n" +
		"       UI.STAYCHANGEDATE = ?\n" +
		" where UI.UNIQUEITEM_ID in\n" +
		"       (select PNCC.UNIQUEITEM_LINK_ID\n" +
		"          from PACKINGNOTECONTAINERCONTENT PNCC\n" +
		"         where PNCC.PACKINGNOTECONTAINER_ID = ?)\n" +
		"   and UI.LASTSCANDATE < ?";
		try {
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			//set values to update
			stmt.setLong(index++, this.appServerCache.getStayID(1, 
					27, this.getSession().getLocale()));
			stmt.setTimestamp(index++, scanDateTime);
			//condition:
			stmt.setLong(index++, packingNoteContainerID);
			stmt.setTimestamp(index++, scanDateTime);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Method for update the unique items in the removed delivery scans by packing note cancelation. 
	 * @param pnNoteNumber  The packing note number for the delivery scans.
	 */
	public void updateUniqueItemsForCancelPackingNote(long pnNoteNumber, long businessUnitID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt 	= null;
		String sqlStatement		= null;
		int idx = 1;
		try {
			con = Transaction.getConnection();
			// The previous stay is copied as stored; running this twice for the same items leaves
			// stay equal to previous stay.
			sqlStatement = 
				"update uniqueitem ui\r\n" +
				"   set ui.stay_id                = ui.prevstay_id,\r\n" + 
				"       ui.staychangedate         = sysdate,\r\n" + 
				"       ui.lastdeliverynotenumber = null,\r\n" +
				"       ui.distributionpoint_id   = null\r\n" + 
				" where exists (select 1\r\n" +
				"          from scan s\r\n" +
				"         where s.deliverynotenumber = ?\r\n" +
				"         and s.businessunit_id = ?\r\n" + 
				"         and s.uniqueitem_link_id = ui.uniqueitem_id\r\n" +
				"         and s.transactiontype_id = ?)";
			
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx++, pnNoteNumber);
			stmt.setLong(idx++, businessUnitID);
			stmt.setLong(idx++, 2L);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Method for restoring the previous status of the unique items with pool item type 3 in the delivery scans for cancel packing note.
	 * @param pnNoteNumber  The packing note number for the delivery scans.
	 */
	public void updateUniqueORPacksForCancelPackingNote(long pnNoteNumber, long businessUnitID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt 	= null;
		String sqlStatement		= null;
		int idx = 1;
		try {
			con = Transaction.getConnection();
			sqlStatement = 
				"update uniqueitem ui\r\n" +
				"   set ui.status_id = ui.prevstatus_id, ui.statuschangedate = sysdate\r\n" + 
				" where exists (select 1\r\n" +
				"          from scan s\r\n" +
				"         where s.deliverynotenumber = ?\r\n" +
				"         and s.businessunit_id = ?\r\n" +
				"         and s.uniqueitem_link_id = ui.uniqueitem_id\r\n" +
				"         and s.transactiontype_id = ?)\r\n" + 
				"   and ui.poolitem = 3";
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx++, pnNoteNumber);
			stmt.setLong(idx++, businessUnitID);
			stmt.setLong(idx++, 2L);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	/**
	 * Method for update the unique items in for the delivery scans for delete in the cancel packing note process.
	 * @param packingNoteID  The packing note id for the delivery scans.
	 */
	public void updateUIforDeleteDeliveryScansForCancelPackingNote(long packingNoteID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt 	= null;
		String sqlStatement		= null;
		try {
			con = Transaction.getConnection();
			sqlStatement = 
				"update uniqueitem ui\r\n" +
				"   set ui.stay_id                = ui.prevstay_id,\r\n" + 
				"       ui.staychangedate         = sysdate,\r\n" + 
				"       ui.lastdeliverynotenumber = null,\r\n" +
				"       ui.distributionpoint_id   = null\r\n" +
				" where exists (select 1\r\n" +
				"          from deliveryscan ds\r\n" +
				"         where ds.uniqueitem_link_id = ui.uniqueitem_id\r\n" + 
				"           and ds.packingnote_id = ?\r\n" +
				"           and ds.weareremployment_link_id is null)";
			
				stmt = con.prepareStatement(sqlStatement);
				int	idx = 1;
				stmt.setLong(idx++, packingNoteID);
				stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	/**
	 * Method for restoring the previous status of the unique items with pool item type 3 in the delivery scans for delete in the cancel packing note process.
	 * @param packingNoteID  The packing note id for the delivery scans.
	 */
	public void updateUniqueORPacksforDeleteDeliveryScansForCancelPackingNote(long packingNoteID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt 	= null;
		String sqlStatement		= null;
		try {
			con = Transaction.getConnection();
			sqlStatement = 
				"update uniqueitem ui\r\n" +
				"   set ui.status_id = ui.prevstatus_id, ui.statuschangedate = sysdate\r\n" + 
				" where exists (select 1\r\n" +
				"          from deliveryscan ds\r\n" +
				"         where ds.uniqueitem_link_id = ui.uniqueitem_id\r\n" +
				"           and ds.packingnote_id = ?\r\n" +
				"           and ds.weareremployment_link_id is null)\r\n" + 
				"   and ui.poolitem = 3";
			
					stmt = con.prepareStatement(sqlStatement);
					int	idx = 1;
					stmt.setLong(idx++, packingNoteID);
				stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Get the smart barcode for an MBYO unique item assigned to a wearerInventoryID
	 * Parameters:
	 *  ReasonCode adjustmentReason: the adjustment reason
	 *  RagReason ragReason: ragging reason
	 *  long wearerInventoryID: wearer inventory iD
	 * @return long: unique item link id
	 * 
	 */
	public long getSmartBarcodeMBYOForRagging(ReasonCode adjustmentReason, 
			RagReason ragReason, long wearerInventoryID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt 	= null;
		ResultSet rs 			= null;
		try {
			con = Transaction.getConnection();
			stmt = con.prepareStatement(
				"select UI.UNIQUEITEM_LINK_ID\n" +
				"  from UNIQUEITEMMBYO UI\n" +
				"  join UNIQUEITEMNONPOOL UINP\r\n" +
				"    on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_LINK_ID\n" +
				"  join WEARERINVENTORY WI\n" +
				"    on UINP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID\n" +
				"  join UNIQUEITEMFLAG UIF\n" +
				"    on UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_LINK_ID\n" +
				" where WI.WEARERINVENTORY_ID = ?\n" +
				"   and UIF.FLAG_ID = ?\n" +
				"   and ROWNUM <= 1");
			stmt.setLong(1, wearerInventoryID);
			stmt.setLong(2, getAutoFlag(4).getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return -1;
			}
			return rs.getLong(1);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the exception handler returns instead of rethrowing.
		return -1;
	}
	
	/**
	 * Method for retrieving the unique item with the minimum id code sequence number for a primary id in the current plant
	 * @param idCode - the primary id of the unique item
	 */
	public long getUniqueItemIdWithMinimumSequence(String idCode) 
	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long uniqueItemID = -1;
		try {
				String sqlStatement = 
					"select UI.UNIQUEITEM_ID " +
					"  from UNIQUEITEM UI " +
					" where UI.PRIMARYID = ? " +
					"   and exists (select 1\n" +
					"\t\t\t\t\t\t\t\tfrom businessunit bu \n" +
					"\t\t\t\t\t\t\t\twhere bu.plant_id = ? \n" +
               "               and bu.businessunit_id = UI.BUSINESSUNIT_ID) " +
					" order by UI.IDCODESEQUENCENUMBER ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setString(1,  idCode);
				stmt.setLong(2, this.getSession().getCurrentBusinessUnit().getPlant().getID());
				rs = stmt.executeQuery();
				if (rs.next()) {
					uniqueItemID = rs.getLong(1);
				}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueItemID;
	}
	
	/**
	 * True when the item is a non-pool item whose wearer employment belongs to a wearer marked
	 * DUMMYFORPOOL = 'Y'; false when not, and also when the handler returns after an error.
	 */
	public boolean existsDummyForPoolWearer(long uniqueItemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt 	= null;
		ResultSet rs = null;
		try {
			String sqlStatement	= 
				"select 1\n" + 
				"  from UNIQUEITEM UI, UNIQUEITEMNONPOOL UINP, WEAREREMPLOYMENT WE, WEARER W\n" + 
				" where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\n" + 
				"   and UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\n" + 
				"   and WE.WEARER_ID = W.WEARER_ID\n" +
				"   and W.DUMMYFORPOOL = 'Y'\n" +
				"   and UI.UNIQUEITEM_ID = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			// Only the presence of a row matters; the selected constant is not read.
			if (!rs.next()) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	

}
