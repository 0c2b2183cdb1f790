package obvatia.dal.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

	private PDCustomerActivities pdCustomerActivities;

	/**
	 * Builds the buy-out query for one customer and product. The caller owns the returned
	 * statement and must close it. Every branch returns the same column layout, so the row reader
	 * can treat them alike.
	 */
	private PreparedStatement prepareGetUniqueItemsForBuyOut(Connection conn, ProductListPerCustomer plpc, long statusUICirc, long statusUIStock) throws Exception {
		// Five branches are joined by union all, so a row can come back once per branch it
		// matches. The leading 2 or 1 marks a non pool row or a pool row. Branches one to three
		// find circulating items through the current wearer employment, the last known
		// distribution point (pool item with no current point) or the current distribution point.
		// Branches four and five find stock items through the link tables and also return the
		// stockroom location and stockroom.
		PreparedStatement stmt = conn.prepareStatement(
				  // for non pool items
				  "select 2, dep.customer_id, dip.distributionpoint_id, we.weareremployment_id, ui.product_id, "+
				"\t\t\t\tui.uniqueitem_id, ui.primaryid, ui.businessunit_id, uifi.lastissuedate, uifi.reasoncode_id, "+
				"\t\t\t\tuifi.daysincircprevissue, uifi.enddatefullrent, ui.residualvalue, ui.residualvalueamount,  "+
				"\t\t\t\tui.customerowned, ui.relatedcustomer_id, uifi.currency_id, null, ui.status_id,        null, ui.sizedefinition_id, ui.finishingmethod_id "+
 				"\tfrom uniqueitem ui, uniqueitemnonpool uinp, uniqueitemfixedinfo uifi, weareremployment we, distributionpoint dip, department dep  "+
				"\twhere ui.status_id = ? and ui.leaseweeks is not null and  "+ // ?1
 				"\t\t\t\tui.uniqueitem_id = uinp.uniqueitem_id and  "+
 				"\t\t\t\tui.uniqueitem_id = uifi.uniqueitem_id and "+
				"\t\t\t\tuinp.weareremployment_id = we.weareremployment_id and  "+
 				"\t\t\t\twe.distributionpoint_id = dip.distributionpoint_id and  "+
 				"\t\t\t\tdip.department_id = dep.department_id and  "+
 				"\t\t\t\tdep.customer_id = ? and  "+
 				"\t\t\t\tui.product_id = ? "+ // ?2, ?3
				" union all "+
				" select 1, dep.customer_id, dip.distributionpoint_id, null, ui.product_id, "+
				"\t\t\t\tui.uniqueitem_id, ui.primaryid, ui.businessunit_id, uifi.lastissuedate, uifi.reasoncode_id, "+
				"\t\t\t\tuifi.daysincircprevissue, uifi.enddatefullrent, ui.residualvalue, ui.residualvalueamount,  "+
				"\t\t\t\tui.customerowned, ui.relatedcustomer_id, uifi.currency_id, null, ui.status_id,        null, ui.sizedefinition_id, ui.finishingmethod_id "+
 				"\tfrom uniqueitem ui, uniqueitemfixedinfo uifi, distributionpoint dip, department dep "+
				"\twhere ui.status_id = ? and ui.leaseweeks is not null and  "+ // ?4
 				"\t\t\t\tui.uniqueitem_id = uifi.uniqueitem_id and "+
				"\t\t\t\tui.poolitem = 1 and  "+
 				"\t\t\t\tnvl(ui.distributionpoint_id, 0) = 0 and  "+
				"\t\t\t\tui.lastdistributionpoint_link_id = dip.distributionpoint_id and  "+
 				"\t\t\t\tdip.department_id = dep.department_id and  "+
 				"\t\t\t\tdep.customer_id = ? and  "+
 				"\t\t\t\tui.product_id = ? "+ // ?5, ?6
				" union all "+
				" select 1, dep.customer_id, dip.distributionpoint_id, null, ui.product_id, "+
				"\t\t\t\tui.uniqueitem_id, ui.primaryid, ui.businessunit_id, uifi.lastissuedate, uifi.reasoncode_id, "+
				"\t\t\t\tuifi.daysincircprevissue, uifi.enddatefullrent, ui.residualvalue, ui.residualvalueamount,  "+
				"\t\t\t\tui.customerowned, ui.relatedcustomer_id, uifi.currency_id, null, ui.status_id,        null, ui.sizedefinition_id, ui.finishingmethod_id "+
 				"\tfrom uniqueitem ui, uniqueitemfixedinfo uifi, distributionpoint dip, department dep "+
				"\twhere ui.status_id = ? and ui.leaseweeks is not null and  "+ // ?7
 				"\t\t\t\tui.uniqueitem_id = uifi.uniqueitem_id and "+
				"\t\t\t\tui.poolitem = 1 and  "+
 				"\t\t\t\tui.distributionpoint_id = dip.distributionpoint_id and  "+
 				"\t\t\t\tdip.department_id = dep.department_id and  "+
 				"\t\t\t\tdep.customer_id = ? and  "+
 				"\t\t\t\tui.product_id = ? "+ // ?8, ?9
				" union all "+
				// for non pool items
				" select 2, dep.customer_link_id, dip.distributionpoint_link_id, we.weareremployment_link_id, ui.product_id, "+
				"\t\t\t\tui.uniqueitem_id, ui.primaryid, ui.businessunit_id, uifi.lastissuedate, uifi.reasoncode_id, "+
				"\t\t\t\tuifi.daysincircprevissue, uifi.enddatefullrent, ui.residualvalue, ui.residualvalueamount,  "+
				"\t\t\t\tui.customerowned, ui.relatedcustomer_id, uifi.currency_id, uifi.stockroomlocation_id, ui.status_id,        s.stockroom_id, ui.sizedefinition_id, ui.finishingmethod_id "+
 				"\tfrom uniqueitem ui,         uniqueitemfixedinfo uifi left outer join stockroomlocation s on uifi.stockroomlocation_id = s.stockroomlocation_id,         weareremployment_link we, distributionpoint_link dip, department_link dep "+
				"\twhere ui.status_id = ? and ui.leaseweeks is not null and   "+ // ?10
 				"\t\t\t\tui.uniqueitem_id = uifi.uniqueitem_id and "+
				"\t\t\t\tui.lastweareremployment_link_id = we.weareremployment_link_id and  "+
 				"\t\t\t\twe.distributionpoint_link_id = dip.distributionpoint_link_id and  "+
 				"\t\t\t\tdip.department_link_id = dep.department_link_id and   "+
 				"\t\t\t\tdep.customer_link_id = ? and   "+
 				"\t\t\t\tui.product_id = ? "+ // ?11, ?12
				" union all "+
				" select 1, dep.customer_link_id, dip.distributionpoint_link_id, null, ui.product_id, "+
				"\t\t\t\tui.uniqueitem_id, ui.primaryid, ui.businessunit_id, uifi.lastissuedate, uifi.reasoncode_id, "+
				"\t\t\t\tuifi.daysincircprevissue, uifi.enddatefullrent, ui.residualvalue, ui.residualvalueamount,  "+
				"\t\t\t\tui.customerowned, ui.relatedcustomer_id, uifi.currency_id, uifi.stockroomlocation_id, ui.status_id,        s.stockroom_id, ui.sizedefinition_id, ui.finishingmethod_id "+
 				"\tfrom uniqueitem ui,         uniqueitemfixedinfo uifi left outer join stockroomlocation s on uifi.stockroomlocation_id = s.stockroomlocation_id,         distributionpoint_link dip, department_link dep "+
				"\twhere ui.status_id = ? and ui.leaseweeks is not null and  "+ // ?13
 				"\t\t\t\tui.uniqueitem_id = uifi.uniqueitem_id and "+
				"\t\t\t\tui.lastdistributionpoint_link_id = dip.distributionpoint_link_id and  "+
 				"\t\t\t\tdip.department_link_id = dep.department_link_id and  "+
 				"\t\t\t\tdep.customer_link_id = ? and  "+
 				"\t\t\t\tui.product_id = ? "); // ?14, ?15

		// Parameters are bound in the order of the five union branches, three each: status,
		// customer, product. The first three branches use statusUICirc and the last two
		// statusUIStock, so a reordering of the branches must reorder these lines too.
		int i=1;
		stmt.setLong(i++, statusUICirc);
		stmt.setLong(i++, plpc.getCustomer().getID());
		stmt.setLong(i++, plpc.getProduct().getID());
		stmt.setLong(i++, statusUICirc);
		stmt.setLong(i++, plpc.getCustomer().getID());
		stmt.setLong(i++, plpc.getProduct().getID());
		stmt.setLong(i++, statusUICirc);
		stmt.setLong(i++, plpc.getCustomer().getID());
		stmt.setLong(i++, plpc.getProduct().getID());
		stmt.setLong(i++, statusUIStock);
		stmt.setLong(i++, plpc.getCustomer().getID());
		stmt.setLong(i++, plpc.getProduct().getID());
		stmt.setLong(i++, statusUIStock);
		stmt.setLong(i++, plpc.getCustomer().getID());
		stmt.setLong(i++, plpc.getProduct().getID());

		return stmt;
	}

	/**
	 * Builds the buy-out query for the non pool circulating items of one wearer inventory line.
	 * Items match only when both product and size definition equal the inventory line's. The
	 * column layout is the same as the customer and product variant, so one reader serves both.
	 */
	private PreparedStatement prepareGetUniqueItemsForBuyOut(Connection conn, WearerInventory wi, long statusUICirc) throws Exception {
		PreparedStatement stmt = conn.prepareStatement(
				  "select 2, dep.customer_id, we.distributionpoint_id, we.weareremployment_id, ui.product_id, "+
				"\t\t\t\tui.uniqueitem_id, ui.primaryid, ui.businessunit_id, uifi.lastissuedate, uifi.reasoncode_id, "+
				"\t\t\t\tuifi.daysincircprevissue, uifi.enddatefullrent, ui.residualvalue, ui.residualvalueamount,  "+
				"\t\t\t\tui.customerowned, ui.relatedcustomer_id, uifi.currency_id, null, ui.status_id,        null, ui.sizedefinition_id, ui.finishingmethod_id "+
 				"\tfrom uniqueitem ui, uniqueitemnonpool uinp, uniqueitemfixedinfo uifi, weareremployment we, wearerinventory wi, distributionpoint dip, department dep  "+
				"\twhere ui.status_id = ? and ui.leaseweeks is not null and  "+ // ?1
 				"\t\t\t\tui.uniqueitem_id = uinp.uniqueitem_id and  "+
 				"\t\t\t\tui.uniqueitem_id = uifi.uniqueitem_id and "+
				"\t\t\t\tuinp.weareremployment_id = we.weareremployment_id and  "+
 				"\t\t\t\twe.weareremployment_id = wi.weareremployment_id and  "+
 				"\t\t\t\twe.distributionpoint_id = dip.distributionpoint_id and  "+
 				"\t\t\t\tdip.department_id = dep.department_id and  "+
 				"\t\t\t\twi.wearerinventory_id = ?  "+ //?2
		        "and        wi.product_id = ui.product_id and "+
		        "       wi.sizedefinition_id = ui.sizedefinition_id "); 
		
		// Two parameters in order: the circulation status, then the wearer inventory id.
		int i=1;
		stmt.setLong(i++, statusUICirc);
		stmt.setLong(i++, wi.getID());

		return stmt;
	}
	
	/**
	 * Returns true as soon as one customer owned item, in circulation or assigned, is linked to
	 * the wearer employment given by wearer and sequence number. If the query fails, the exception
	 * goes to the handler and the method returns false unless the handler throws.
	 */
	public boolean existsCustomerOwnedGarmentsPerWearer(long wearer_id, short emplSeqNr) throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = "SELECT 1 from UNIQUEITEM A , UNIQUEITEMNONPOOL C,WEAREREMPLOYMENT E "
				+ "where A.UNIQUEITEM_ID = C.UNIQUEITEM_ID "
				+ "AND C.WEAREREMPLOYMENT_ID = E.WEAREREMPLOYMENT_ID and E.WEARER_ID = ? "
				+ "AND E.SEQUENCENUMBER =  ? "
				+ "AND ( A.STATUS_ID = ? OR A.STATUS_ID = ? ) "
				+ "AND A.Customerowned = 'Y' ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, wearer_id);
			stmt.setShort(idx++, emplSeqNr);
			// The status ids come from the base class, so this query does not depend on the status
			// codes used by the sibling queries.
			stmt.setLong(idx++, this.getStatusInCirculationID());
			stmt.setLong(idx++, this.getStatusAssignedID());
			rs = stmt.executeQuery();
			if ( rs.next() ){
				return true;
			}
		
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;		

	}

	/**
	 * @param wearer_id
	 * @return a list of Unique Items that are related to an Internal Wearer's customer owned garments.
	 * <br>
	 * NOTE: the customer owner Unique Item must have a value on their "related customer id" field
	 */
	public ArrayList getRelatedGarmentsPerWearer(long wearer_id, short emplSeqNr) throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		try{
			String sqlStatement = "SELECT A.UNIQUEITEM_ID, A.RELATEDCUSTOMER_ID "
				+ "from UNIQUEITEM A , UNIQUEITEMNONPOOL C,WEAREREMPLOYMENT E, STATUS "
				+ "where A.UNIQUEITEM_ID = C.UNIQUEITEM_ID "
				+ "AND C.WEAREREMPLOYMENT_ID = E.WEAREREMPLOYMENT_ID and E.WEARER_ID = ? "
				+ "AND E.SEQUENCENUMBER =  ? "
				+ "AND A.STATUS_ID = STATUS.STATUS_ID AND (STATUS.CODE = '20' OR STATUS.CODE = '30') "
				+ "AND A.RELATEDCUSTOMER_ID IS NOT NULL ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearer_id);
			stmt.setShort(2, emplSeqNr);
			rs = stmt.executeQuery();
			while ( rs.next() ){
				UniqueItemNonPool ui = new UniqueItemNonPool(rs.getLong(1));
				ui.setRelatedCustomer(new Customer(rs.getLong(2)));
				// The list is created lazily on the first row, which is why an empty result gives
				// null.
				if ( al == null ) 
					al = new ArrayList();
				al.add(ui);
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
	 * Moves every non pool item of the old wearer employment to the new one and stamps the user
	 * and time. No rows match when the old id has no items, and that is not reported.
	 */
	public void moveWearerGarments(long oldWearerEmploymentID, long newWearerEmploymentID) throws ServerArchipelException{	
	Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try{
			String sqlStatement = "UPDATE UNIQUEITEMNONPOOL " 
				+ "SET WEAREREMPLOYMENT_ID = ?,"
				+ "SYSTEMUSER_ID = ? , "
				+ "TIMESTAMP = ? "
				+ "WHERE WEAREREMPLOYMENT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, newWearerEmploymentID );
			stmt.setLong(2, this.getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, oldWearerEmploymentID );
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Sets the finishing method on every unique item whose non pool record points to the given
	 * wearer inventory line.
	 */
	public void changeUIFinishingMethodForMove(long oldWearerInventoryID, long finishingMethodID) throws ServerArchipelException{
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try{
			String sqlStatement = "UPDATE UNIQUEITEM\n" +
					   "   SET FINISHINGMETHOD_ID = ?\n" +
					   " WHERE UNIQUEITEM_ID IN\n" +
					   "       (SELECT UI.UNIQUEITEM_ID\n" +
					   "          FROM UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI\n" +
					   "         WHERE UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\n" +
					   "           AND UINP.WEARERINVENTORY_ID = ?)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, finishingMethodID );
			stmt.setLong(2, oldWearerInventoryID );
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	
	/**
	 * Moves every item of a wearer inventory line, plus their secondary unique items, to the
	 * processing business unit the new customer uses for the product. Nothing changes when that
	 * lookup returns -1.
	 */
	public void updateBusinessUnit(long wearerInventoryID, long newCustomerID, long productID) throws ServerArchipelException{
			
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;		
			long processBU_id = -1;
			int idx = 1;
			try{
				
				processBU_id = pdCustomerActivities.getProcessBUForProduct(newCustomerID, productID);
				// Returning before any statement is prepared leaves stmt and rs null for the
				// finally block.
				if ( processBU_id == -1 ) return;				
				
				String sqlStatement = "update UNIQUEITEM  \n set UNIQUEITEM.BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? \n " +
					" where UNIQUEITEM.UNIQUEITEM_ID in\n " +
					" ( select A.Uniqueitem_Id from  UNIQUEITEM A, UNIQUEITEMNONPOOL C\n" +
					"    where A.UNIQUEITEM_ID = C.UNIQUEITEM_ID \n" +
					"     and C.WEARERINVENTORY_ID = ? ) ";
				
				idx = 1;
				stmt = con.prepareStatement(sqlStatement);				
				stmt.setLong(idx++, processBU_id );
				stmt.setLong(idx++, this.getSysUserID());
				stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(idx, wearerInventoryID);
				stmt.executeUpdate();
				// The first statement is closed here because stmt is reused for the second update.
				// Only the last statement is closed in finally. If the first update fails, finally
				// closes that one instead.
				DbUtils.close(stmt);				
				
				// Secondary items are matched by unique item id directly through the non pool
				// table, with no join to UNIQUEITEM, so they get the same business unit as their
				// primary.
				sqlStatement = "update SECONDARYUNIQUEITEM set BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where UNIQUEITEM_ID in\n"+
											"\t( select C.UNIQUEITEM_ID from UNIQUEITEMNONPOOL C\n"+
											"\t\twhere C.WEARERINVENTORY_ID = ? ) ";
				idx = 1;
				stmt = con.prepareStatement(sqlStatement);				
				stmt.setLong(idx++, processBU_id );
				stmt.setLong(idx++, this.getSysUserID());
				stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(idx, wearerInventoryID);
				
				stmt.executeUpdate();
			}catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
			finally {
				DbUtils.close(rs, stmt);
			}			

		}

	
	/**
	 * Same as the wearer inventory variant but for a single unique item and its secondary items. A
	 * -1 processing business unit leaves both untouched.
	 */
	public void updateBuWithProcessingBuOfCustomer(long uniqueItemID, long newCustomerID, long productID) throws ServerArchipelException{
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		long processBuId = -1;
		int idx = 1;
		try {
			
			processBuId = pdCustomerActivities.getProcessBUForProduct(newCustomerID, productID);
			if ( processBuId == -1 ) return;		
			
			String sqlStatement = "update UNIQUEITEM  \n set UNIQUEITEM.BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? \n " +
					" where UNIQUEITEM.UNIQUEITEM_ID = ? ";
			
			idx = 1;
			stmt = con.prepareStatement(sqlStatement);				
			stmt.setLong(idx++, processBuId );
			stmt.setLong(idx++, this.getSysUserID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx, uniqueItemID);
			
			stmt.executeUpdate();
			// Closed before stmt is reused, so the finally block only has to close the second
			// statement.
			DbUtils.close(stmt);				
			
			sqlStatement = "update SECONDARYUNIQUEITEM set BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ? ";
			idx = 1;
			stmt = con.prepareStatement(sqlStatement);				
			stmt.setLong(idx++, processBuId );
			stmt.setLong(idx++, this.getSysUserID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx, uniqueItemID);
			stmt.executeUpdate();			
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}			
		
		
	}

	/**
	 * Clears the current distribution point and records the given one as the last distribution
	 * point. The buy-out query depends on this: its pool branch matches a zero or null current
	 * point against the last distribution point.
	 */
	public void updateDistributionPointForPoolItems(long uniqueItemID, long distributionPointID) throws ServerArchipelException{
		
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
		try{
			
    		String sqlStatement = "update UNIQUEITEM "+
    			"   set UNIQUEITEM.DISTRIBUTIONPOINT_ID = null,  "+
    			"\t\t\tUNIQUEITEM.LASTDISTRIBUTIONPOINT_LINK_ID = ?, " +
    			"       UNIQUEITEM.SYSTEMUSER_ID   = ?,"+
	            "        UNIQUEITEM.TIMESTAMP       = ? "+
	            " where UNIQUEITEM.UNIQUEITEM_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, distributionPointID);
			// The user id comes from the session profile here, where the sibling updates use
			// getSysUserID.
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, uniqueItemID);
			
			stmt.executeUpdate();

		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}			
		
		
	}

	/**
	 * Sets the related customer on customer owned non pool items of one wearer employment whose
	 * status code is 20 or 30. These are the same codes getRelatedGarmentsPerWearer reads back.
	 * This statement does not update the user or timestamp columns.
	 */
	public void updateRelatedCustomerID(long wearerEmploymentID, long relatedCustomerID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try{
			
			String sqlStatement = "UPDATE UNIQUEITEM \n" +
					"SET UNIQUEITEM.Relatedcustomer_Id = ?\n" +
					"WHERE UNIQUEITEM.UNIQUEITEM_ID in \n" +
					"( select A.Uniqueitem_Id from  UNIQUEITEM A, UNIQUEITEMNONPOOL C, STATUS\n" +
					" where A.UNIQUEITEM_ID = C.UNIQUEITEM_ID\n" +
                    "   AND C.WEAREREMPLOYMENT_ID =?\n" +
					"   AND A.STATUS_ID = STATUS.STATUS_ID\n" +
					"   AND (STATUS.CODE = '20' OR STATUS.CODE = '30')\n" +
					"   AND A.Customerowned = 'Y') ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, relatedCustomerID);
			stmt.setLong(2, wearerEmploymentID);
			
			stmt.executeUpdate();

		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}			
		
	}

	// true when the unique item belongs to a wearer employment served by a garment dispenser
	public boolean isUniqueItemConnectedToWearerWithGD(long uniqueItemID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			stmt = con.prepareStatement("select * from uniqueitemnonpool a, weareremployment b where a.uniqueitem_id = ? and a.weareremployment_id = b.weareremployment_id and b.garmentdispenser_id is not null ");
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			if ( rs.next() ){
				return true;
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
	}


}
