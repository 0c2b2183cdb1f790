package obvatia.dal.scan;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem>{

	private PDProductListPerCustomer pdProductListPerCustomer;

	private PDWearerEmployment pdWearerEmployment;
	
	@Override
	public void storeInfo(UniqueItem obj) throws ServerArchipelException {
		super.storeInfo(obj);
		triggerAfterStore(obj);
	}

    // inventory conversion
    public ArrayList getWearerInventoriesForConversion(long minCustomerNr, long maxCustomerNr) throws ServerArchipelException{

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList invInfo = null;

        try{
            String sqlStatement = "select distinct uniqueitemnonpool.weareremployment_id,uniqueitem.product_id,"
                    + "uniqueitem.sizedefinition_id,uniqueitem.finishingmethod_id,customer.customer_id,customer.customernumber,"
                    + "product.code,sizedefinition.code,finishingmethod.code, wearer.dateactive, wearer.dateinactive "
                    + "from uniqueitem,uniqueitemnonpool,weareremployment ,wearer,customer,status,product,"
                    + "sizedefinition,finishingmethod "
                    + "where uniqueitem.uniqueitem_id = uniqueitemnonpool.uniqueitem_id and uniqueitem.finishingmethod_id is not null and "
                    + "uniqueitemnonpool.weareremployment_id = weareremployment.weareremployment_id and "
                    + "weareremployment.wearer_id = wearer.wearer_id and "
                    + "wearer.customer_id = customer.customer_id and customer.customernumber >= ? and customer.customernumber <= ? and "
                    + "uniqueitem.status_id = status.status_id and status.code != '10' and "
                    + "uniqueitem.product_id = product.product_id and "
                    + "uniqueitem.sizedefinition_id = sizedefinition.sizedefinition_id and "
                    + "uniqueitem.finishingmethod_id = finishingmethod.finishingmethod_id ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, minCustomerNr);
            stmt.setLong(2, maxCustomerNr);
            rs = stmt.executeQuery();

            // The fetch size is only a capacity hint; the list grows as rows are added.
            invInfo = new ArrayList(rs.getFetchSize());

            while (rs.next()){
                WearerInventory wi = new WearerInventory();

                long weareremployment_id = rs.getLong(1);
                wi.setWearerEmployment(new WearerEmployment(weareremployment_id));

                long product_id = rs.getLong(2);
                wi.setProduct(new Product(product_id));

                long size_id = rs.getLong(3);
                wi.setSizeDefinition(new SizeDefinition(size_id));

                wi.setFinishingMethod(new FinishingMethod(rs.getLong(4)));

                // Each row runs two extra count queries and a modification lookup, so the cost
                // grows with the number of distinct combinations.
                wi.setMaxInventory((int) countUniqueItemsInCircNoFreeOfCharge(weareremployment_id, product_id, size_id));
                wi.setFreeOfChargeQty((int) countUniqueItemsInCircFreeOfCharge(weareremployment_id, product_id, size_id));

                // Circulating inventory starts equal to the maximum, and the free-of-charge
                // maximum starts equal to the current free-of-charge count.
                wi.setCircInventory(wi.getMaxInventory());
                wi.setMaxFreeOfCharge(wi.getFreeOfChargeQty());

                wi.setSwingSuitStatus((short)0);

                long modif_id = getFirstModification(weareremployment_id, product_id, size_id);
                Date dateActive = rs.getDate(10);
                Date dateInactive = rs.getDate(11);

                wi.setDateActive(dateActive);
                wi.setDateInActive(dateInactive);


                // A modification id of 0 means none was found, so no modification list is
                // attached.
                if (modif_id > 0){
                    //create modification
                    WearerInventoryModification modification = new WearerInventoryModification(modif_id);
                    modification.setSequenceNumber((short)1);
                    modification.setDbFlag('I');

                    ArrayList modifications = new ArrayList();
                    modifications.add(modification);
                    wi.setAllModifications(modifications);
                }

                // The lookup uses today's date, the customer id from column 5 and the finishing
                // method from column 4.
                ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(Date.valueOf(LocalDate.now()),
                        rs.getLong(5),
                        product_id,
                        size_id,
                        rs.getLong(4));
                wi.setDbFlag('I');

                // Without a product list for the customer, the flag becomes 'P' and the ID holds
                // the customer number instead of an inventory id. The product, size and finishing
                // codes are copied so the list entry can be created later.
                if (plpc == null){//create new product list per customer
                    wi.setDbFlag('P');
                    wi.setID(rs.getLong(6));

                    wi.getProduct().setCode(rs.getString(7));
                    wi.getSizeDefinition().setCode(rs.getString(8));
                    wi.getFinishingMethod().setCode(rs.getString(9));

                }

                invInfo.add(wi);
            }
        }
        catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        return invInfo;
    }
		
	/**
	 * Returns the distinct flagged non-pool items in circulation for the employment, or null when
	 * there are none or the query fails.
	 */
	public ArrayList getGarmentsInCirc(SelectionCriteria sc, long weareremployment_id) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList garmentsInCirc = null;
		//status
		long statusIDInCirc = getStatusInCirculationID();

		try {
			String sqlStatement = "select distinct uif.uniqueitem_id from uniqueitem ui, uniqueitemnonpool uin, uniqueitemflag uif, \n"
					+ "automaticflag af, flag f\n"
					+ "where ui.uniqueitem_id = uin.uniqueitem_id\n"
					+"and uif.uniqueitem_id = ui.uniqueitem_id\n"
					+"and (uif.flag_id = f.flag_id or uif.flag_id = af.flag_id)\n"
					+"and ui.status_id = ? \n";

			// The status and employment placeholders come first, so any criteria placeholders are
			// bound after them.
			sqlStatement = sqlStatement+"and uin.weareremployment_id = ?";

			String sqlWhere = getSQLWhere(sc);
			if(sqlWhere != null ){
				sqlStatement = sqlStatement.concat(" AND "+sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			stmt.setLong(index++, statusIDInCirc);
			stmt.setLong(index++, weareremployment_id);
			if(sqlWhere != null ){
				// Criteria binding starts at index 3, after the status and employment parameters.
				doBindVariables(index++, stmt, sc);
			}

			rs = stmt.executeQuery();

			while(rs.next()){
				UniqueItemNonPool uniqueitem = new UniqueItemNonPool(rs.getLong(1));
				// A newly constructed object is never null, so every row is added.
				if (uniqueitem!= null){
					if (garmentsInCirc== null){
						garmentsInCirc = new ArrayList();
					}
					garmentsInCirc.add(uniqueitem);
				}
			}


		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return garmentsInCirc;
	}

	/**
	 * Returns 0 when there are no rows or when the query fails, so a failure and an empty result
	 * look the same.
	 */
	public long countGarmentsInCirc(SelectionCriteria sc, long weareremployment_id) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		//status
		long statusIDInCirc = getStatusInCirculationID();

		try {
			String sqlStatement = "select count(*) from uniqueitem, uniqueitemnonpool where " 
			+"uniqueitem.uniqueitem_id = uniqueitemnonpool.uniqueitem_id and uniqueitem.status_id = ? and uniqueitemnonpool.weareremployment_id = ?";

			String sqlWhere = getSQLWhere(sc);
			if(sqlWhere != null ){
				sqlStatement = sqlStatement.concat(" AND "+sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			stmt.setLong(index++, statusIDInCirc);
			stmt.setLong(index++, weareremployment_id);
			if(sqlWhere != null ){
				doBindVariables(index++, stmt, sc);
			}

			rs = stmt.executeQuery();

			if (!rs.next()) return 0;

			return rs.getLong(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return 0;		
	}

	/**
	 * Counts pool items in circulation for a customer through distribution point and department.
	 * The statement binds only two values (status and customer id) for its three placeholders.
	 */
	public long countNONGarmentsInCirc(SelectionCriteria sc, long customer_id) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		//status
		long statusIDInCirc = getStatusInCirculationID();

		try {
			String sqlStatement = "select count(*) from uniqueitem, DISTRIBUTIONPOINT, DEPARTMENT where " 
			+"uniqueitem.status_id = ? and POOLITEM = ?"
			+" uniqueitem.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and " 
			+"DEPARTMENT.CUSTOMER_ID = ? ";

			String sqlWhere = getSQLWhere(sc);
			if(sqlWhere != null ){
				sqlStatement = sqlStatement.concat(" AND "+sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			stmt.setLong(index++, statusIDInCirc);
			stmt.setLong(index++, customer_id);
			if(sqlWhere != null ){
				doBindVariables(index++, stmt, sc);
			}

			rs = stmt.executeQuery();

			if (!rs.next()) return 0;

			return rs.getLong(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return 0;		
	}

	/**
	 * Counts paid items in circulation, those with freeExtraGarment 'N', for one product and size
	 * of an employment.
	 */
	private long countUniqueItemsInCircNoFreeOfCharge(long weareremployment_id, 
			long product_id,
			long size_id ) throws ServerArchipelException{
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("freeExtraGarment", 1, "N", 9);
		sc.addCondition("product", 1, Long.valueOf(product_id), 9);
		sc.addCondition("sizeDefinition", 1, Long.valueOf(size_id), 9);
		return countGarmentsInCirc(sc, weareremployment_id);
	}

	/**
	 * Counts the free-of-charge items (freeExtraGarment 'Y') for the same product, size and
	 * employment.
	 */
	private long countUniqueItemsInCircFreeOfCharge(long weareremployment_id, 
			long product_id,
			long size_id ) throws ServerArchipelException{
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("freeExtraGarment", 1, "Y", 9);
		sc.addCondition("product", 1, Long.valueOf(product_id), 9);
		sc.addCondition("sizeDefinition", 1, Long.valueOf(size_id), 9);
		return countGarmentsInCirc(sc, weareremployment_id);
	}

	/**
	 * Returns the modification id of the first row the database yields, with no ordering, or 0
	 * when there is none.
	 */
	public long getFirstModification(long weareremployment_id, 
			long product_id,
			long size_id )throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select uniqueitemmodification.modification_id from uniqueitem,uniqueitemnonpool,"
					+"uniqueitemmodification where "
					+"uniqueitem.uniqueitem_id = uniqueitemnonpool.uniqueitem_id and"
					+" uniqueitem.uniqueitem_id = uniqueitemmodification.uniqueitem_id and"
					+" uniqueitemnonpool.weareremployment_id = ? and"
					+" uniqueitem.product_id = ? and"
					+" uniqueitem.sizedefinition_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, weareremployment_id);
			stmt.setLong(2, product_id);
			stmt.setLong(3, size_id);

			rs = stmt.executeQuery();

			if(!rs.next()) return 0;

			return rs.getLong(1);


		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}

		return 0;

	}

	/**
	 * Maximum inventory counts paid unique items plus all non-unique items of the inventory. For
	 * example, 3 paid unique items and 2 non-unique items give 5.
	 */
	public long getMaxInventoryFromUniqueItem(long wearereinventory_id)throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = 0;

		try {
			String sqlStatement = "select count(*) from uniqueitem ui, uniqueitemnonpool uinp "
				+"where ui.uniqueitem_id = uinp.uniqueitem_id "
				+"       and uinp.wearerinventory_id = ? "
				+"       and uinp.freeextragarment <> 'Y' ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearereinventory_id);
			rs = stmt.executeQuery();

			if (rs.next()){
				result = rs.getLong(1);
			}
			// The first result set and statement are closed before the variables are reused for
			// the second query; the finally block closes only the second pair.
			DbUtils.close(rs, stmt);

			//NON UNIQUEITEM
			sqlStatement = "select count(*) from nonuniqueitem nui where nui.wearerinventory_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearereinventory_id);
			rs = stmt.executeQuery();

			// If the second query fails, the unique-item count already stored in result is still
			// returned.
			if (rs.next()){
				result += rs.getLong(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}

		return result;

	}

	/**
	 * Counts only the free-of-charge items with freeExtraGarment 'Y'. Non-unique items are not
	 * included here.
	 */
	public long getMaxFreeOfChargeFromUniqueItem(long wearereinventory_id)throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select count(*) from uniqueitem ui, uniqueitemnonpool uinp "
				+"where ui.uniqueitem_id = uinp.uniqueitem_id "
				+"       and uinp.wearerinventory_id = ? "
				+"       and uinp.freeextragarment = 'Y' ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearereinventory_id);
			rs = stmt.executeQuery();

			if (!rs.next()) return 0;

			return rs.getLong(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return 0;		
	}	   
 
	public int updateFinishingMethodForWearerEmployment(long wearerEmployment_id, long product_id, long size_id,
			long finishingMethod_id, long flagID) throws ServerArchipelException {
		// Passes -1 as the inventory argument and returns whatever that overload returns.
		return updateFinishingMethodForWearerEmployment(wearerEmployment_id, product_id, size_id, -1, finishingMethod_id, flagID);
	}

	/**
	 * Sets the new finishing method and size on every unique item of the inventory with the given
	 * product. It then stores fixed info, optionally adds a flag, and records a scan for each
	 * item. Returns the number of items selected.
	 */
	public int updateFinishingMethodForWearerInv(long wearerEmpl_id, long wearerInv_id, long product_id, long size_id, 
			long newsize_id, long newFinMethod_ID, long flagID, long reasoncode_id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		PreparedStatement stmtUpd = null;
		ResultSet rs = null;
		int countUpdated = 0;
		Date today = Date.valueOf(LocalDate.now());

		try{
			String sqlStatement = null;
			Date currentDate = Date.valueOf(LocalDate.now());
			
			//first get the uniqueitem ids
			ArrayList uniqueItemIds = new ArrayList();
			// The ids are collected before the update because the update does not return the rows
			// it changed.
			sqlStatement =  "select u.uniqueitem_id from uniqueitem u, uniqueitemnonpool p " +
			                "where p.wearerinventory_id = ? and u.uniqueitem_id = p.uniqueitem_id and u.product_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInv_id);
			stmt.setLong(2, product_id);
			
			rs = stmt.executeQuery();
			
			//transfer the ids to a list
			while(rs.next()){
				uniqueItemIds.add(Long.valueOf(rs.getLong(1)));
			}
			
			//then do the update
			if(!uniqueItemIds.isEmpty()){
				// The update uses the same product and inventory filter as the select, so it
				// changes the same set of items.
				stmtUpd = con.prepareStatement("update uniqueitem set " +
						"finishingmethod_id = ?, sizedefinition_id = ?, "
						+ " iteminfoupdatedate=?, systemuser_id = ?, timestamp = ? " +
						" where " +
						" uniqueitem.product_id = ? and exists " +
						"(select p.uniqueitem_id "
						+ "                from uniqueitemnonpool p "
						+ "                where p.wearerinventory_id = ? and "
						+ "                       p.uniqueitem_id = uniqueitem.uniqueitem_id " +
								" )");
								
					stmtUpd.setLong(1, newFinMethod_ID);
					stmtUpd.setLong(2, newsize_id);
					stmtUpd.setDate(3, currentDate);
					stmtUpd.setLong(4, getSysUserID());
					stmtUpd.setTimestamp(5,Timestamp.valueOf(LocalDateTime.now()));
					stmtUpd.setLong(6, product_id);
					stmtUpd.setLong(7, wearerInv_id);
					
					stmtUpd.executeUpdate();
			}
			// This is the number of ids selected before the update, not the count reported by
			// executeUpdate.
			countUpdated = uniqueItemIds.size();
			
			//and now the scan
			Iterator idIterator = uniqueItemIds.iterator();
			long transactionTypeID = 0;
			
			// a size change uses a different transaction type
			if(newsize_id != size_id){
				transactionTypeID = 82;
			}
			else{
				transactionTypeID = 80;
			}

			WearerEmployment wearerEmployment = new WearerEmployment(wearerEmpl_id);
			// The employment is loaded once and shared by every item's scan.
			pdWearerEmployment.loadRelatedInfo(wearerEmployment);

			while(idIterator.hasNext()){
				long id = ((Long) idIterator.next()).longValue();
				UniqueItemNonPool ui = new UniqueItemNonPool(id);
				loadInfo(ui);
				genericLoadInfo(ui);
				
				UniqueItemFixedInfo fixedInfo = new UniqueItemFixedInfo(id);
				genericLoadInfo(fixedInfo);
				fixedInfo.setReasonCode(new ReasonCode(reasoncode_id));
				
				ui.setUniqueItemFixedInfo(fixedInfo);
				ui.setWearerEmployment(wearerEmployment);
				
				genericStore(fixedInfo);

				// A flagID of -1 means no flag is added to the items.
				if(flagID!=-1){
					try{
						UniqueItemFlag uiflag = new UniqueItemFlag(flagID);
						uiflag.setUniqueItemID(id);
						uiflag.setStartDate(today);
						genericCreate(uiflag);
					
					}catch(Exception e) {						
						// a failing flag creation is ignored
					}
				}
				
				//Create Scan			
				try{
					// The first attempt calls genericCreate with false. After a failure it waits
					// one second and retries with the one-argument overload. A second failure is
					// not caught here.
					Scan scan = ui.makeScan(getSession().toUserSession(), transactionTypeID);
					scan.setReasonCode(new ReasonCode(reasoncode_id));
					genericCreate(scan, false);
				}catch(Exception ex){
					try{  //wait and retry
						Thread.sleep(1000);
					}catch(Exception e){}
					Scan scan = ui.makeScan(getSession().toUserSession(), transactionTypeID);
					scan.setReasonCode(new ReasonCode(reasoncode_id));
					genericCreate(scan);
				}
		
			}
		}
		catch (SQLException e) {
			// Only SQLException is routed to the handler. Other exceptions from the loop, such as
			// a failed retry, propagate to the caller.
			ExceptionHandlerServer.handle(e);
		}
	    finally{
	        try {
	            DbUtils.close(rs, stmt);
	            DbUtils.close(stmtUpd);
	         }
	        catch(Exception e) { ExceptionHandlerServer.handle(e);}
	    }
		
		
		return countUpdated;
	}
}
