/*
 * Reads the database data needed to plan garment replacement or renewal runs for a customer's
 * wearers. It covers matching employments, their inventories with counts of circulating
 * customer-owned and leased unique items, candidate unique and non-unique garments, open work
 * orders and inventory modifications. Each query is built from the filters set on a
 * ReplacementRenewal: one placeholder is added per set filter, and the binding code must set
 * values in the same order the fragments add them. getSQLForEmployments and
 * getWhereClauseForInventories are shared by the list queries and by circInvDiffersFromMaxInv.
 * Every method uses the transaction's connection and closes only its own result set and statement.
 */
package obvatia.dal.billing;

import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository; each public method runs one query on the connection held by
 * Transaction, so it belongs to the caller's transaction.
 */
@Repository
public class PDReplacementRenewal implements IPersistenceDelegateBasic {
	
	/**
	 * Supplies the status ID for code "20" in the session locale and the two automatic flags used
	 * to exclude flagged items.
	 */
	private AppServerCache appServerCache;
	/**
	 * Fills in each inventory found by ID before the circulation counts from this class's own
	 * queries are set on it.
	 */
	private PDWearerInventory pdWearerInventory;
	/**
	 * Loads the details of each non-unique item that passes the ID filter in
	 * getAllNonUniqueGarments.
	 */
	private PDNonUniqueItem pdNonUniqueItem;

	//Get the wearer inventory for the destination product (and size)
	public WearerInventory getDestinationInventory(long employmentID, ReplacementRenewal replace) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The same status ID is bound to both subquery placeholders, so both counts include
			// only items in that status.
			long statusInCirculationID = appServerCache.getStatusID("UI", "20", ServerSessionMgr.getCurrentSession().getLocale());
			// The correlated subqueries count, per inventory row, customer-owned items (COUNTCOG)
			// and non-customer-owned items with lease weeks set (COUNTLEASE). Product and size IDs
			// are concatenated into the text, so the only placeholders are the two status IDs and
			// the employment ID.
			String sqlStatement = "select A.WEARERINVENTORY_ID,\n" + 
					"       (select count(UI.UNIQUEITEM_ID)\n" + 
					"          from UNIQUEITEM UI, UNIQUEITEMNONPOOL UINP\n" + 
					"         where UINP.WEARERINVENTORY_ID = A.WEARERINVENTORY_ID\n" + 
					"           and UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\n" + 
					"           and UI.CUSTOMEROWNED = 'Y'\n" + 
					"           and UI.STATUS_ID = ?) COUNTCOG,\n" + 
					"       (select count(UI.UNIQUEITEM_ID)\n" + 
					"          from UNIQUEITEM UI, UNIQUEITEMNONPOOL UINP\n" + 
					"         where UINP.WEARERINVENTORY_ID = A.WEARERINVENTORY_ID\n" + 
					"           and UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\n" + 
					"           and UI.CUSTOMEROWNED = 'N'\n" + 
					"           and UI.LEASEWEEKS is not null\n" + 
					"           and UI.STATUS_ID = ?) COUNTLEASE\n" + 
					"  from WEARERINVENTORY A\n" + 
					" where A.WEAREREMPLOYMENT_ID = ?\n" + 
					"   and A.PRODUCT_ID =" + replace.getDestProduct().getID();
			// Without a destination size any size of the product matches, and only the first row
			// returned is used.
			if (replace.getDestSize() != null) {
				sqlStatement += " and A.SIZEDEFINITION_ID = " + replace.getDestSize().getID();
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, statusInCirculationID);
			stmt.setLong(2, statusInCirculationID);
			stmt.setLong(3, employmentID);
			rs = stmt.executeQuery();
			// A null result lets the caller see that the employment has no inventory for the
			// destination product yet.
			if (!rs.next()) {
				return null;
			}
			long id = rs.getLong(1);
			WearerInventory wi = new WearerInventory(id);
			pdWearerInventory.load(wi);
			wi.setCircInvCOG(rs.getInt(2));
			wi.setCircInvLease(rs.getInt(3));
			return wi;
		}
		catch (Exception e) {
			// If the handler returns instead of throwing, the caller gets null, the same as for
			// "not found".
			ExceptionHandlerServer.handle(e, ServerSessionMgr.getCurrentSession().getSysUserProfile().getName());
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Returns the customer's employments whose wearer is still active (DATEINACTIVE after now),
	 * ordered by wearer number. Each row becomes a WearerEmployment with a new Wearer holding
	 * number, dates, name and pool flag. On an exception the rows read so far are returned.
	 */
	public List<WearerEmployment> getAllEmployments(long customerID, ReplacementRenewal replace) throws ServerArchipelException {
		List <WearerEmployment> dataArray = new ArrayList<WearerEmployment>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerEmployment we;
		int idx;
		try {
			String sqlStatement = "select B.WEAREREMPLOYMENT_ID,\n" + 
					"       AA.WEARERNUMBER,\n" + 
					"       B.SEQUENCENUMBER,\n" + 
					"       AA.DATEACTIVE,\n" + 
					"       AA.DATEINACTIVE,\n" + 
					"       AA.FULLNAME,\n" + 
					"       B.DELIVERYPOINT_ID,\n" + 
					"       AA.DUMMYFORPOOL,\n" + 
					"       B.EMBROIDERYLETTERINGLINE1,\n" + 
					"       B.EMBROIDERYLETTERINGLINE2,\n" + 
					"       B.EMBROIDERYLETTERINGLINE3\n" + 
					getSQLForEmployments(replace);
			// The leading spaces keep this condition apart from the last fragment of
			// getSQLForEmployments, which can end without whitespace.
			sqlStatement += "       and AA.DATEINACTIVE > sysdate";
			stmt = con.prepareStatement(sqlStatement + " order by AA.WEARERNUMBER");
			// Binding follows the fragment order of getSQLForEmployments: customer, then wearer
			// number, sequence number, department, function, start date. An unset filter adds no
			// placeholder and binds nothing.
			idx = 1;
			stmt.setLong(idx++, customerID);
			if (replace.getWearer() != null) {
				stmt.setLong(idx++, replace.getWearer().getWearerNumber());
			}
			if (replace.getEmploymentNr() > 0) {
				stmt.setLong(idx++, replace.getEmploymentNr());
			}
			if (replace.getDepartment() != null) {
				stmt.setLong(idx++, replace.getDepartment().getID());
			}
			if (replace.getFunction() != null) {
				stmt.setLong(idx++, replace.getFunction().getID());
			}
			if (replace.getStartDate() != null) {
				stmt.setDate(idx++, replace.getStartDate());
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				we = new WearerEmployment(rs.getLong(1));
				we.setWearer(new Wearer());
				we.getWearer().setWearerNumber(rs.getLong(2));
				we.setSequenceNumber(rs.getShort(3));
				we.getWearer().setDateActive(rs.getDate(4));
				we.getWearer().setDateInactive(rs.getDate(5));
				we.getWearer().setFullName(rs.getString(6));
				// wasNull is needed because getLong returns 0 for SQL NULL; a null column leaves
				// the employment without a DeliveryPoint instead of one with ID 0.
				long dpID = rs.getLong(7);
				if (rs.wasNull()) {
					we.setDeliveryPoint(null);
				}
				else {
					we.setDeliveryPoint(new DeliveryPoint(dpID));
				}
				// Only the exact string "Y" gives true; null or any other value gives false.
				we.getWearer().setDummyForPool("Y".equals(rs.getString(8)));
				we.setEmbroideryLetteringLine1(rs.getString(9));
				we.setEmbroideryLetteringLine2(rs.getString(10));
				we.setEmbroideryLetteringLine3(rs.getString(11));
				dataArray.add(we);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e, ServerSessionMgr.getCurrentSession().getSysUserProfile().getName());
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return dataArray;
	}
	
	/**
	 * Appends a placeholder for each inventory filter that is set. A zero for change count or max
	 * inventory means no filter. Callers bind the values in this exact order, the product ID
	 * first.
	 */
	private String getWhereClauseForInventories(ReplacementRenewal replace) {
		String sqlStatement = "";
		if (replace.getProduct() != null) {
			sqlStatement += " and A.PRODUCT_ID = ?";
		}
		if (replace.getSize() != null) {
			sqlStatement += " and A.SIZEDEFINITION_ID = ?";
		}
		if (replace.getFinishingMethod() != null) {
			sqlStatement += " and A.FINISHINGMETHOD_ID = ?";
		}
		if (replace.getNrChanges() > 0) {
			sqlStatement += " and A.CHANGESPERWEEK = ?";
		}
		if (replace.getMaxInventory() > 0) {
			sqlStatement += " and A.MAXINVENTORY = ?";
		}
		return sqlStatement;
	}
	
	/**
	 * Builds the FROM/WHERE part joining wearer, employment and distribution point, with the
	 * customer placeholder first and then one placeholder per set filter. The start date keeps
	 * wearers that became active on or before it, and an employment number of zero or less adds no
	 * filter. The same text serves as the body of getAllEmployments and as an IN subquery in
	 * circInvDiffersFromMaxInv, so both bind in this order.
	 */
	private String getSQLForEmployments(ReplacementRenewal replace) {
		String sqlStatement = "  from WEARER AA, WEAREREMPLOYMENT B, DISTRIBUTIONPOINT C\n" +
				" where AA.CUSTOMER_ID = ?\n" +
				"   and AA.WEARER_ID = B.WEARER_ID\n"+
				"   and B.DISTRIBUTIONPOINT_ID = C.DISTRIBUTIONPOINT_ID";
		if (replace.getWearer() != null) {
			sqlStatement += " and AA.WEARERNUMBER = ? ";
		}
		if (replace.getEmploymentNr() > 0) {
			sqlStatement += " and B.SEQUENCENUMBER = ? ";
		}
		if (replace.getDepartment() != null) {
			sqlStatement += " and C.DEPARTMENT_ID = ? ";
		}
		if (replace.getFunction() != null) {
			sqlStatement += " and B.WEARERFUNCTION_ID = ? ";
		}
		if (replace.getStartDate() != null) {
			sqlStatement += " and AA.DATEACTIVE <= ? ";
		}
		return sqlStatement;
	}
	
	/**
	 * Lists every inventory of one employment narrowed by the inventory filters, with the same two
	 * circulation counts as getDestinationInventory. Placeholders are the status ID twice, the
	 * employment ID, then the optional filters. On an exception the inventories read so far are
	 * returned.
	 */
	public List <WearerInventory> getAllInventories(long employmentID, ReplacementRenewal replace) throws ServerArchipelException {
		List <WearerInventory> dataArray = new ArrayList<WearerInventory>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerInventory wi;
		int idx;
		try {
			long statusInCirculationID = appServerCache.getStatusID("UI", "20", ServerSessionMgr.getCurrentSession().getLocale());	
			String sqlStatement = "select A.WEARERINVENTORY_ID,\n" + 
					"       (select count(UI.UNIQUEITEM_ID)\n" + 
					"          from UNIQUEITEM UI, UNIQUEITEMNONPOOL UINP\n" + 
					"         where UINP.WEARERINVENTORY_ID = A.WEARERINVENTORY_ID\n" + 
					"           and UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\n" + 
					"           and UI.CUSTOMEROWNED = 'Y'\n" + 
					"           and UI.STATUS_ID = ?) COUNTCOG,\n" + 
					"       (select count(UI.UNIQUEITEM_ID)\n" + 
					"          from UNIQUEITEM UI, UNIQUEITEMNONPOOL UINP\n" + 
					"         where UINP.WEARERINVENTORY_ID = A.WEARERINVENTORY_ID\n" + 
					"           and UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\n" + 
					"           and UI.CUSTOMEROWNED = 'N'\n" + 
					"           and UI.LEASEWEEKS is not null\n" + 
					"           and UI.STATUS_ID = ?) COUNTLEASE\n" + 
					"  from WEARERINVENTORY A\r\n" +
					" where A.WEAREREMPLOYMENT_ID = ?";
			sqlStatement += getWhereClauseForInventories(replace);
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx++, statusInCirculationID);
			stmt.setLong(idx++, statusInCirculationID);
			stmt.setLong(idx++, employmentID);
			if (replace.getProduct() != null) {
				stmt.setLong(idx++, replace.getProduct().getID());
			}
			if (replace.getSize() != null) {
				stmt.setLong(idx++, replace.getSize().getID());
			}
			if (replace.getFinishingMethod() != null) {
				stmt.setLong(idx++, replace.getFinishingMethod().getID());
			}
			if (replace.getNrChanges() > 0) {
				stmt.setLong(idx++, replace.getNrChanges());
			}
			if (replace.getMaxInventory() > 0) {
				stmt.setLong(idx++, replace.getMaxInventory());
			}
			rs = stmt.executeQuery();
			// Each row triggers its own pdWearerInventory.load, so N inventories cost N further
			// loads.
			while (rs.next()) {
				long id = rs.getLong(1);
				wi = new WearerInventory(id);
				pdWearerInventory.load(wi);
				wi.setCircInvCOG(rs.getInt(2));
				wi.setCircInvLease(rs.getInt(3));
				dataArray.add(wi);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e, ServerSessionMgr.getCurrentSession().getSysUserProfile().getName());
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return dataArray;
	}
	
	/**
	 * Checks the active inventories of the customer's filtered employments for one where
	 * circulating plus free-of-charge quantity differs from maximum plus maximum free-of-charge.
	 * The wearer DATEINACTIVE condition that getAllEmployments appends is not part of this
	 * subquery; only the inventory's own DATEINACTIVE is tested.
	 */
	public boolean circInvDiffersFromMaxInv(ReplacementRenewal replace, long custID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select A.CIRCINVENTORY, A.MAXINVENTORY\n" + 
					"  from WEARERINVENTORY A\n" + 
					" where A.WEAREREMPLOYMENT_ID in (select B.WEAREREMPLOYMENT_ID" + 
					getSQLForEmployments(replace) + ")" +
					getWhereClauseForInventories(replace) + 
					"   and A.CIRCINVENTORY + A.FREEOFCHARGEQTY <>\r\n" +
					"       A.MAXINVENTORY + A.MAXFREEOFCHARGE\r\n" + 
					"   and A.DATEINACTIVE > sysdate";
			stmt = con.prepareStatement(sqlStatement);
			// Employment filters are bound first because the subquery text comes before the
			// inventory filters in the statement.
			int idx = 1;
			stmt.setLong(idx++, custID);
			if (replace.getWearer() != null) {
				stmt.setLong(idx++, replace.getWearer().getWearerNumber());
			}
			if (replace.getEmploymentNr() > 0) {
				stmt.setLong(idx++, replace.getEmploymentNr());
			}
			if (replace.getDepartment() != null) {
				stmt.setLong(idx++, replace.getDepartment().getID());
			}
			if (replace.getFunction() != null) {
				stmt.setLong(idx++, replace.getFunction().getID());
			}
			if (replace.getStartDate() != null) {
				stmt.setDate(idx++, replace.getStartDate());
			}
			if (replace.getProduct() != null) {
				stmt.setLong(idx++, replace.getProduct().getID());
			}
			if (replace.getSize() != null) {
				stmt.setLong(idx++, replace.getSize().getID());
			}
			if (replace.getFinishingMethod() != null) {
				stmt.setLong(idx++, replace.getFinishingMethod().getID());
			}
			if (replace.getNrChanges() > 0) {
				stmt.setLong(idx++, replace.getNrChanges());
			}
			if (replace.getMaxInventory() > 0) {
				stmt.setLong(idx++, replace.getMaxInventory());
			}
			rs = stmt.executeQuery();
			// Only the first returned row is checked. For example, a first row with CIRCINVENTORY
			// 0 and MAXINVENTORY 5 gives false even if a later row has both values positive.
			return rs.next() && rs.getLong(1) > 0 && rs.getLong(2) > 0;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e, ServerSessionMgr.getCurrentSession().getSysUserProfile().getName());
			return false;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * True when the employment has a work order of status type WO, outside the two excluded codes,
	 * with a line for the product and size that is still partly open. Example: ordered 3, filled 1
	 * and cancelled 1 gives 2 < 3, so the line counts as open.
	 */
	public boolean existsWorkOrdersInProgress(long wearerEmploymentID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select 1\n" + 
					"  from WORKORDER WO\n" + 
					" where WO.WEAREREMPLOYMENT_LINK_ID = ?\n" + 
					"   and WO.STATUS_ID in (select S.STATUS_id\n" + 
					" \t\t\t\t\t\t\t\t\t\t\t   from STATUS S\n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\t  where S.STATUSTYPE = 'WO'\n" + 
					"\t\t\t\t\t\t\t\t\t\t\t\t    and S.CODE not in ('30', '40'))\n" + 
					"   and exists (select 1\n" + 
					" \t\t\t\t\t\t\tfrom WORKORDERLINE WOL\n" + 
					"  \t\t\t\t\t\t where WO.WORKORDER_ID = WOL.WORKORDER_ID\n" + 
					"                and WOL.PRODUCT_LINK_ID = ?\n" + 
					"   \t\t\t\t\t\t and WOL.SIZEDEFINITION_LINK_ID = ?\n" + 
					(finishingMethodID > 0 ? "and WOL.FINISHINGMETHOD_ID = ?\n" : "") + 
					"   \t\t\t\t\t\t and (WOL.QUANTITYFILLED + WOL.QUANTITYCANCELLED) < WOL.QUANTITYORDERED)";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, wearerEmploymentID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeID);
			// A finishing method of zero or less matches any finishing method; when set, it takes
			// the fourth and last placeholder.
			if (finishingMethodID > 0) {
				stmt.setLong(idx, finishingMethodID);
			}
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e, ServerSessionMgr.getCurrentSession().getSysUserProfile().getName());
			return false;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Finds the modification recorded on an inventory at a sequence number, but only when its
	 * modification group is set up for the destination product at that same sequence number.
	 * Returns the first match or null.
	 */
	public WearerInventoryModification getModification(long wearerInventoryID, long destProductID, short seqNr) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select A.MODIFICATION_ID\n" + 
					"  from WEARERINVENTORYMODIFICATION A, MODIFICATIONSPERGROUP B\n" + 
					" where A.WEARERINVENTORY_ID = ?\n" + 
					"   and A.SEQUENCENUMBER = ?\n" + 
					"   and A.MODIFICATION_ID = B.MODIFICATION_ID\n" + 
					"   and exists (select *\n" + 
					"          from PRODUCTMODIFICATIONGROUP C\n" + 
					"         where C.MODIFICATIONGROUP_ID = B.MODIFICATIONGROUP_ID\n" + 
					"           and C.SEQUENCENUMBER = A.SEQUENCENUMBER\n" + 
					"           and C.PRODUCT_ID = ?)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			stmt.setShort(2, seqNr);
			stmt.setLong(3, destProductID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			// Only the modification ID and the requested sequence number are carried over; nothing
			// else is loaded.
			WearerInventoryModification wim = new WearerInventoryModification(rs.getLong(1));
			wim.setSequenceNumber(seqNr);
			wim.setDbFlag('I');
			return wim;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e, ServerSessionMgr.getCurrentSession().getSysUserProfile().getName());
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	public List<UniqueItemNonPool> getAllUniqueGarments(WearerInventory wi, ReplacementRenewal replace, boolean hasSmartBarcodeModule, Status statusCancel) throws ServerArchipelException {
		// When only non-unique IDs are given, no unique item is selected; getAllNonUniqueGarments
		// mirrors this for the opposite case.
		if (replace.getNonUniqueIDs() != null && replace.getUniqueIDs() == null) {
			return new ArrayList<UniqueItemNonPool>();
		}//end if
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		int index;
		List <UniqueItemNonPool> al = new ArrayList<UniqueItemNonPool>();
		try {
			sqlStatement = "select A.UNIQUEITEM_ID,\n" +
					"\t\t\t\tB.DAYSINCIRCPREVISSUE,\n" +
					"\t\t\t\tB.LASTISSUEDATE,\n" +
					"\t\t\t\tA.PRIMARYID,\n" +
					"\t\t\t\tC.FREEEXTRAGARMENT,\n" +
					"\t\t\t\tA.CUSTOMEROWNED\n";
			// 2/3: oldest/newest garments, 4/5: most/least washed garments
			if (replace.getReplaceOption() == 2 || replace.getReplaceOption() == 3) {
				// The DAYS column is needed because the order clause for options 2 and 3 sorts by
				// it. Options 4 and 5 sort by WASHESTOTAL, which is selected here as well. Java
				// never reads the extra column.
				sqlStatement += ", B.DAYSINCIRCPREVISSUE + getdatediff(sysdate, B.LASTISSUEDATE) days ";
			}
			else if (replace.getReplaceOption() == 4 || replace.getReplaceOption() == 5) {
				sqlStatement += ", A.WASHESTOTAL ";
			}
			sqlStatement +=
					" from  UNIQUEITEM A,\n" +
					"\t\t\t\tUNIQUEITEMFIXEDINFO B,\n" +
					"\t\t\t\tUNIQUEITEMNONPOOL C,\n" +
					"\t\t\t\tSTATUS\n";
			sqlStatement += this.getAllUniqueGarmentsWhereClause(replace, hasSmartBarcodeModule);
			stmt = con.prepareStatement(sqlStatement);
			// The order must match getAllUniqueGarmentsWhereClause: inventory ID, optional
			// end-of-contract cutoff (today), optional issue date, the status from statusCancel,
			// then the two automatic flag IDs.
			stmt.setLong(1, wi.getID());
			index = 2;
			if (replace.isEndContractInPast()) {
				stmt.setDate(index++, new Date(System.currentTimeMillis()));
			}
			if (replace.getIssuedBefore() != null) {
				stmt.setDate(index++, replace.getIssuedBefore());
			}
			stmt.setLong(index++, statusCancel.getID());
			// When a flag is missing from the cache, -1 is bound in its place.
			stmt.setLong(index++, this.getAutoFlagDecreaseMaxInventoryFromDB());
			stmt.setLong(index++, this.getAutoFlagSubstituteFromDB());
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueItemNonPool uinp = new UniqueItemNonPool(rs.getLong(1));
				// Rows are filtered before other columns are read, so the list keeps the SQL order
				// minus skipped items.
				if (this.shouldIgnoreUniqueItem(replace, uinp, rs)) {
					continue;
				}
				uinp.setPrimaryID(rs.getString(4));
				uinp.setFreeExtraGarment("Y".equals(rs.getString(5)));
				uinp.setCustomerOwned("Y".equals(rs.getString(6)));
				al.add(uinp);
			}
		}
		catch (Exception e) {
			// Unlike most methods here, the handler gets no user name; items collected before the
			// failure are still returned.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Keeps items in status codes 20, 30 and 80, plus 70 when the smart barcode module is present.
	 * The wash minimum is concatenated as a number, so it does not shift placeholder indexes. An
	 * item is kept if it has no replacement work order line or that line's work order has the
	 * bound status. Items carrying either automatic flag are excluded.
	 */
	private String getAllUniqueGarmentsWhereClause(ReplacementRenewal replace, boolean hasSmartBarcodeModule) {
		String sqlStatement = " where A.UNIQUEITEM_ID = B.UNIQUEITEM_ID\n" + 
				"\t\tand A.UNIQUEITEM_ID = C.UNIQUEITEM_ID\n" + 
				"\t\tand C.WEARERINVENTORY_ID = ?\n" + 
				"\t\tand A.STATUS_ID = STATUS.STATUS_ID\n" + 
				"   and (STATUS.CODE = '20' or STATUS.CODE = '30' or STATUS.CODE = '80' " + 
				(hasSmartBarcodeModule ? " or STATUS.CODE = '70' )" : ")");
		if (replace.getNrWashes() > 0) {
			sqlStatement += " \tand A.WASHESTOTAL >= " + replace.getNrWashes();
		}
		if (replace.isEndContractInPast()) {
			sqlStatement += " \tand B.ENDDATEFULLRENT < ?\n";
		}
		if (replace.getIssuedBefore() != null) {
			sqlStatement += " \tand B.LASTISSUEDATE <= ?\n";
		}
		// nvl treats a null line ID as 0, so items never linked to a replacement line pass.
		sqlStatement += " \tand (nvl(C.REPLACEMENTWORKORDERLINE_ID, 0) = 0\n"+
				"       or exists (select 1\n" + 
				"            from WORKORDER W,\n" +
				"\t\t\t\t\t\t\t\t\tWORKORDERLINE WOL\n" +
				"           where WOL.WORKORDERLINE_ID = C.REPLACEMENTWORKORDERLINE_ID\n" +
				"             and W.WORKORDER_ID = WOL.WORKORDER_ID\n" +
				"             and W.STATUS_ID = ?))\n" +
				" \tand not exists (select *\n" + 
				"\t\tfrom UNIQUEITEMFLAG UIF\n" + 
				"\t where UIF.UNIQUEITEM_ID = A.UNIQUEITEM_ID\n" + 
				"\t\t and (UIF.FLAG_ID = ? or UIF.FLAG_ID = ?))\n" + 
				" order by ";
		sqlStatement += this.getAllUniqueGarmentsOrderByClause(replace);
			return sqlStatement;
	}
	
	/**
	 * Option 2 sorts by DAYS descending, 3 by DAYS ascending, 4 by washes descending and 5 by
	 * washes ascending. Ties are broken by item ID ascending.
	 */
	private String getAllUniqueGarmentsOrderByClause(ReplacementRenewal replace) {
		if (replace.getReplaceOption() == 2) {
			return "DAYS desc, C.UNIQUEITEM_ID asc";
		}
		else {
			return this.getAllUniqueGarmentsOrderByClauseForNewestItems(replace);
		}
	}
	
	private String getAllUniqueGarmentsOrderByClauseForNewestItems(ReplacementRenewal replace) {
		if (replace.getReplaceOption() == 3) {
			return "DAYS asc, C.UNIQUEITEM_ID asc";
		}
		else {
			return this.getAllUniqueGarmentsOrderByClauseForMostWashedItems(replace);
		}
	}
	
	private String getAllUniqueGarmentsOrderByClauseForMostWashedItems(ReplacementRenewal replace) {
		if (replace.getReplaceOption() == 4) {
			return "A.WASHESTOTAL desc, C.UNIQUEITEM_ID asc";
		}
		else {
			return this.getAllUniqueGarmentsOrderByClauseForLeastWashedItems(replace);
		}
	}
	
	private String getAllUniqueGarmentsOrderByClauseForLeastWashedItems(ReplacementRenewal replace) {
		if (replace.getReplaceOption() == 5) {
			return "A.WASHESTOTAL asc, C.UNIQUEITEM_ID asc";
		}
		else {
			// Any other option, including 0 or 1, sorts by last issue date only, ascending by SQL
			// default, with no tie-breaker.
			return "B.LASTISSUEDATE";
		}
	}
	
	/**
	 * Reads columns 2 and 3 of the current row, so it must run before the cursor moves on.
	 */
	private boolean shouldIgnoreUniqueItem(ReplacementRenewal replace, UniqueItemNonPool uinp, ResultSet rs) throws SQLException {
		// A non-null ID list keeps only listed items, so an empty list drops every item.
		if (replace.getUniqueIDs() != null) {
			if (!replace.getUniqueIDs().contains(uinp.getID())) {
				return true;
			}
		}
		if (replace.getNrWeeks() > 0) {
			// Integer division truncates. With 20 days in circulation before the last issue and
			// getDaysBetween yielding 10, 30 / 7 = 4, so a minimum of 4 keeps the item. At 27
			// days, 27 / 7 = 3, so it is ignored.
			int nrWeeks = (rs.getInt(2) + ABSDateUtils.getDaysBetween(new Date(System.currentTimeMillis()), rs.getDate(3))) / 7;
			if (nrWeeks < replace.getNrWeeks()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns an inventory's non-unique items that are not tied to a replacement work order line
	 * and carry neither automatic flag, oldest issue date first. The list can be limited by issue
	 * date and by an ID list, and each kept item is loaded through pdNonUniqueItem. On an
	 * exception the items read so far are returned.
	 */
	public List<NonUniqueItem> getAllNonUniqueGarments(long wearerInventoryID, ReplacementRenewal replace) throws ServerArchipelException {
		if (replace.getUniqueIDs() != null && replace.getNonUniqueIDs() == null) {
			return new ArrayList<NonUniqueItem>();
		}//end if
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		int index;
		List <NonUniqueItem> al = new ArrayList<NonUniqueItem>();
	    NonUniqueItem nui;
		try {
			sqlStatement = "select A.NONUNIQUEITEM_ID\n" +
					"\t from NONUNIQUEITEM A\n" +
					"\twhere A.WEARERINVENTORY_ID = ?\n";
			if (replace.getIssuedBefore() != null) {
				sqlStatement += " \tand A.ISSUEDATE <= ?\n";
			}
			// The nvl branch is needed because a NULL FLAG_ID makes both <> comparisons unknown,
			// which would otherwise drop unflagged items.
			sqlStatement += " \tand nvl(A.REPLACEMENTWORKORDERLINE_ID, 0) = 0\n" +
					"\t\tand ((A.FLAG_ID <> ? and A.FLAG_ID <> ?) or (nvl(A.FLAG_ID, 0) = 0))\n" +
					" order by A.ISSUEDATE";
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, wearerInventoryID);
			if (replace.getIssuedBefore() != null) {
				stmt.setDate(index++, replace.getIssuedBefore());
			}
			stmt.setLong(index++, this.getAutoFlagDecreaseMaxInventoryFromDB());
			stmt.setLong(index++, this.getAutoFlagSubstituteFromDB());
			rs = stmt.executeQuery();
			while (rs.next()) {
				nui = new NonUniqueItem(rs.getLong(1));
				// The ID filter runs in Java before loadInfo, so excluded items cost no load.
				if (replace.getNonUniqueIDs() != null) {
					if (!replace.getNonUniqueIDs().contains(nui.getID())) {
						continue;
					}
				}
				this.pdNonUniqueItem.loadInfo(nui);
				al.add(nui);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Returns the ID of cached automatic flag 7, or -1 when it is absent or the lookup throws;
	 * both cases are logged instead of propagated.
	 */
	private long getAutoFlagDecreaseMaxInventoryFromDB() {
	    try {
	        if (this.appServerCache.getAutoFlag(7) != null) {
	            return this.appServerCache.getAutoFlag(7).getID();
	        }
	        else {
	            ExceptionHandlerServer.addToLog("Automatic flag return to stock for decrease max inventory not found !");
	        }
	    }
	    catch (Exception e) {
	        ExceptionHandlerServer.handleWithLogOnly(e, "Automatic flag for decrease max inventory, substitute not found !");
	    }//end try-catch
	    
	    return -1;
	}
	
	/**
	 * Same lookup for automatic flag 12, also returning -1 on absence or failure.
	 */
	private long getAutoFlagSubstituteFromDB() {
		try {
	        if (this.appServerCache.getAutoFlag(12) != null) {
	            return this.appServerCache.getAutoFlag(12).getID();
	        }
	        else {
	            ExceptionHandlerServer.addToLog("Automatic flag for substitute not found !");
	        }
	    }
	    catch (Exception e) {
	        ExceptionHandlerServer.handleWithLogOnly(e, "Automatic flag for decrease max inventory, substitute not found !");
	    }//end try-catch
	    
	    return -1;
	}
   
}
