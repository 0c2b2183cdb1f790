package obvatia.dal.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ga.GAUniqueItemDTO;
import obvatia.dto.la.LAUniqueItemDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate <UniqueItem> 
{
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    
    /**
     * Lists the ids of pool items (poolitem = 1) whose last distribution point belongs to the
     * given customer, via a department and a dispenser at the same delivery point. The customer
     * must have a general pool dispenser (generalpool = 'Y'). The result is a list of Long and is
     * empty if nothing matches.
     */
    public ArrayList getPoolItemsForInscanTransaction(long cust_id, Timestamp lastPlantProcessRun) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList uiids = new ArrayList();
        try
        {
            // The date filter and its second placeholder are appended only when
            // lastPlantProcessRun is non-null. The binding below must follow the same condition,
            // or the placeholder count will not match.
            String sqlStatement = "select ui.uniqueitem_id "
                                  + "\n from uniqueitem               ui, " 
                                  + "distributionpoint        dp, " 
                                  + " department               d, "
                                  + "customer                 c, "
                                  + "garmentdispenser         gd, "
                                  + "customergarmentdispenser cgd "
                                  + "where ui.poolitem = 1 " 
                                  + "and ui.lastdistributionpoint_link_id = dp.distributionpoint_id "
                                  + "and d.department_id = dp.department_id "
                                  + "and c.customer_id = d.customer_id "
                                  + "and c.customer_id = ? "
                                  + "and gd.customer_id = c.customer_id "
                                  + "and gd.deliverypoint_id = dp.deliverypoint_id "
                                  + "and cgd.customer_id = c.customer_id "
                                  + "and cgd.generalpool = 'Y'"
                                  + (lastPlantProcessRun != null ? "   and ui.lastinscandate > ?" : "");
            stmt = con.prepareStatement(sqlStatement);           
            // Bind in the order the placeholders appear: customer first, then the optional
            // timestamp.
            int index=1;
            stmt.setLong(index++, cust_id);
            if (lastPlantProcessRun != null) stmt.setTimestamp(index++, lastPlantProcessRun);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                long uiid = rs.getLong(1);
                uiids.add(Long.valueOf(uiid));
            }
        }
        catch (Exception e)
        {
            // If handle returns instead of throwing, the ids read before the error are still
            // returned.
            ExceptionHandlerServer.handle(e);
        }  
        finally
        {
            DbUtils.close(rs,stmt);
        }
        return uiids;
    }
    
    /**
     * Loads the fields the picking assistant needs for one item. Returns null when the id has no
     * row, or when an error is handled here.
     */
    public UniqueItem getUniqueItemForPickingAssistant(long uniqueItemID) throws ServerArchipelException
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        UniqueItem ui = null;
        try
        {
            con = Transaction.getConnection();
            // The left outer join keeps items without a uniqueitemfixedinfo row. For those, grade
            // and location read as SQL NULL, and getLong turns that into 0.
            String sqlStatement = "select ui.poolitem, \n " +
                                  "      ui.businessunit_id,\n " +
                                  "      ui.status_id,\n " +
                                  "      ui.product_id,\n " +
                                  "      ui.sizedefinition_id,\n " +
                                  "      ui.relatedcustomer_id,\n " +
                                  "      ui.customerowned,\n " +
                                  "      uifi.qualitygrade_id," +
                                  "\n " +
                                  "      uifi.stockroomlocation_id, \n " +
                                  "      ui.primaryid  " +
                                  " from uniqueitem ui left outer join uniqueitemfixedinfo uifi on uifi.uniqueitem_id = ui.uniqueitem_id\n " +
                                  "  where ui.uniqueitem_id = ? "; 

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItemID);        
            rs = stmt.executeQuery();         
            if (rs.next())
            {
                // The reads below must follow the select list order exactly, because columns are
                // read by position.
                int index=1;
                int type = rs.getInt(index++);
                // Poolitem values 1 and 3 both give a pool item. Every other value, including NULL
                // (read as 0), gives a non-pool item.
                if ((type == 1) || (type == 3))
                    ui = new UniqueItemPool(uniqueItemID);
                else
                    ui = new UniqueItemNonPool(uniqueItemID);
                ui.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
                ui.setStatus(new Status(rs.getLong(index++)));                                    
                // The status is loaded in full here, while the other referenced objects carry only
                // their ids.
                genericLoadInfo(ui.getStatus());                            
                ui.setProduct(new Product(rs.getLong(index++)));
                ui.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                ui.setRelatedCustomer(new Customer(rs.getLong(index++)));
                // Only the exact string "Y" counts as customer owned, so NULL and "N" both give
                // false.
                ui.setCustomerOwned("Y".equals(rs.getString(index++)));
                // The fixed info is built with id -1, not the database row id, and holds only the
                // grade and location read above.
                ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(-1L));
                ui.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(rs.getLong(index++)));
                ui.getUniqueItemFixedInfo().setStockRoomLocation(new StockRoomLocation(rs.getLong(index++)));
                ui.setPrimaryID(rs.getString(index++));
            }                        
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
            return null;
        } 
        finally
        {
            DbUtils.close(rs,stmt);
        }            
        return ui;
    }
    
    /**
     * Same as the three-argument form, without the modification filter.
     */
    public ArrayList getExpectedUniqueItemsForPickingAssistant(long stockroomLocationID, long stockReservationPerGradeID) throws ServerArchipelException 
    {
      return getExpectedUniqueItemsForPickingAssistant(stockroomLocationID, stockReservationPerGradeID, false);
    }
    
    /**
     * Returns ids of items that are in stock at the given stockroom location. Each must match the
     * product, size, grade, related customer and customer-owned flag defined for the reservation.
     */
    public ArrayList getExpectedUniqueItemsForPickingAssistant(long stockroomLocationID, long stockReservationPerGradeID, boolean isUIWithModification) throws ServerArchipelException 
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The in-stock status id is read before the query and concatenated into the SQL text, not
        // bound. So the statement has exactly two placeholders.
        long statusIDInStock = getStatusInStockID();
        ArrayList uniqueItemList = new ArrayList();
        try
        {
          // nvl(..., 0) on both sides makes an item with no related customer match a definition
          // with no customer. A plain equality would never match when both values are NULL.
          String sqlStatement = "select        ui.uniqueitem_id \n" +
                                "  from uniqueitem ui\n" +
                                "  left outer join secondaryuniqueitem sui\n" +
                                "    on ui.uniqueitem_id = sui.uniqueitem_id,\n" +
                                "     uniqueitemfixedinfo uifi,\n" +
                                "     stockroomlocation srl,\n" +
                                "     stockquantity sq,\n" +
                                "     stockreservationpergrade srg,\n" +
                                "     stockdefinitionperitem sdi\n" +
                                " where uifi.uniqueitem_id = ui.uniqueitem_id\n" +
                                "   and srl.stockroomlocation_id = uifi.stockroomlocation_id\n" +
                                "   and sq.stockroomlocation_id = srl.stockroomlocation_id\n" +
                                "   and srg.stockreservationpergrade_id = sq.stockreservationpergrade_id\n" +
                                "   and sdi.stockdefinitionperitem_id = srg.stockdefinitionperitem_id\n" +
                                "   and ui.product_id = sdi.product_id\n" +
                                "   and ui.sizedefinition_id = sdi.sizedefinition_id\n" +
                                "   and uifi.qualitygrade_id = srg.qualitygrade_id\n" +
                                "   and nvl(ui.relatedcustomer_id, 0) = nvl(sdi.customer_id, 0)\n" +
                                // Make the difference between customer-owned garment (Y) or not (N)
                                "   and ui.customerowned = sdi.customerowned\n" +
                                "   and ui.status_id = " + statusIDInStock +
                                "   and srl.stockroomlocation_id = ? \n" +
                                "   and srg.stockreservationpergrade_id = ? ";

          // When requested, only items that carry at least one modification with
          // stockwithstandardsize = 'N' are kept.
          if (isUIWithModification)
            sqlStatement += " and exists \n " +
                            "   (select 1\n " +
                            "    from uniqueitemmodification uim, modification m \n " +
                            "    where uim.modification_id = m.modification_id \n " +
                            "    and uim.uniqueitem_id = ui.uniqueitem_id \n " +
                            "    and m.stockwithstandardsize = 'N') ";

          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, stockroomLocationID);
          stmt.setLong(2, stockReservationPerGradeID);
          rs = stmt.executeQuery();         
          while (rs.next())
          {
              long uniqueItemID = rs.getLong(1);
              uniqueItemList.add(Long.valueOf(uniqueItemID));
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
        return uniqueItemList;
    }
    
    /**
     * Builds one DTO per customer product id. Its string buffer holds all primary ids, or
     * secondary ids, of that product as a comma-separated list. With downloadStockRotation each
     * entry also carries a day count, for example "A1;3,B2;0".
     */
    public Map<Long,LAUniqueItemDTO> getUniqueItemsPerProductLA(long customerID, long webUserID, boolean downloadStockRotation) throws ServerArchipelException 
    {
        Map<Long,LAUniqueItemDTO> uniqueItems = new HashMap<Long,LAUniqueItemDTO>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // These defaults apply when a setting lookup fails: use primary ids (1) and no scan date
        // filter (0).
        int PRIMARYORSECONDARYIDLA = 1;
        int DOWNLOADSCANDATEFILTERLA = 0;
        WEBUser webUser = null;
        try
        {            
            webUser = new WEBUser(webUserID);
            genericLoadInfo(webUser);
             
            try
            {
              // A missing setting is only logged, so the default above stays in force.
              PRIMARYORSECONDARYIDLA = systemSettingsAndModulesMgr.getIntSettingValue(webUser.getPlant(), "PRIMARYORSECONDARYIDLA");
            } 
            catch (Exception e)
            {
              ExceptionHandlerServer.addToLog("System setting PRIMARYORSECONDARYIDLA not found!");
            }

            try
            {
              DOWNLOADSCANDATEFILTERLA = systemSettingsAndModulesMgr.getIntSettingValue(webUser.getPlant(), "DOWNLOADSCANDATEFILTERLA");
            }
            catch (Exception e)
            {
              ExceptionHandlerServer.addToLog("System setting DOWNLOADSCANDATEFILERLA not found!");
            }
            String sqlStatement = null;            
            // Setting value 1 selects primaryid. Any other value selects secondaryid, and only
            // items with a secondaryuniqueitem row are included.
            if(PRIMARYORSECONDARYIDLA == 1)
            {
              // For this company short name a second query is added by union. It picks up pool
              // items that have no distribution point and are linked to the customer only through
              // lacustomerproduct. Both parts keep only 24-character primary ids.
              if (CustomerCode.CLO.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName()))
              {
                sqlStatement = "select (select a.lacustomerproduct_id\n" +
                               "          from lacustomerproduct a\n" +
                               "         where a.customer_id = d.customer_id\n" +
                               "           and a.product_id = u.product_id\n" +
                               "           and a.sizedefinition_id = u.sizedefinition_id\n" +
                               "           and a.finishingmethod_id = u.finishingmethod_id\n" +
                               "        ) lacustomerproduct_id,  \n" +
                               "       u.primaryid \n" +
                               (downloadStockRotation ? " , (CASE WHEN c.losschargetrigger = 1 " +
                                                        "       THEN trunc(sysdate) - trunc(u.lastscandate) " + 
                                                        "       ELSE trunc(sysdate) - trunc(u.lastoutscandate) " +
                                                        " END) days " : " \n") +
                               "  from uniqueitem u, \n" +
                               "       distributionpoint dp,\n" +
                               "       department d\n" + (downloadStockRotation ? " ,customer c \n " : " \n") + 
                               " where u.distributionpoint_id in\n" +
                               "       (select dp.distributionpoint_id\n" +
                               "          from distributionpoint dp, department d\n" +
                               "         where d.department_id = dp.department_id\n" +
                               "           and d.customer_id = ?)\n" +
                               "   and dp.distributionpoint_id = u.distributionpoint_id\n" +
                               (downloadStockRotation ? " and d.customer_id = c.customer_id  \n" : " \n") + 
                               "   and d.department_id = dp.department_id        \n";
                // The filter is a day count counted back from today's date. For example, 7 keeps
                // items scanned on or after the date seven days before today.
                if(DOWNLOADSCANDATEFILTERLA > 0)
                    sqlStatement += " and u.lastscandate >= trunc(sysdate) - " + DOWNLOADSCANDATEFILTERLA;
                //-- for CLO, pool garment are not linked to a DP, only to the customer
                sqlStatement += "\t\tand length(u.primaryid) = 24 \n" +
                                " union \n" +
                                " select a.lacustomerproduct_id,   \n" +
                                " u.primaryid " + 
                                (downloadStockRotation ? ", (CASE WHEN c.losschargetrigger = 1 " +
                                                         "       THEN trunc(sysdate) - trunc(u.lastscandate) " +
                                                         "       ELSE 0 " + 
                                                         "   END) days" : " \n") +
                                "  from uniqueitem u, lacustomerproduct a" + (downloadStockRotation ? ", customer c \n" : " \n") + 
                                " where u.distributionpoint_id is null \n" + 
                                "   and u.poolitem = 1 \n" + 
                                "   and a.customer_id = ? \n" + 
                                "   and a.product_id = u.product_id \n" + 
                                "   and a.sizedefinition_id = u.sizedefinition_id \n" + 
                                (downloadStockRotation ? " and a.customer_id = c.customer_id " : " \n") + 
                                "   and a.finishingmethod_id = u.finishingmethod_id \n";
                if(DOWNLOADSCANDATEFILTERLA > 0)
                    sqlStatement += " and u.lastscandate >= trunc(sysdate) - " + DOWNLOADSCANDATEFILTERLA;
                // The union is ordered by the product id alias, while the other branches order by
                // product, size and finishing method. The grouping below works with either order,
                // because it looks rows up in a map.
                sqlStatement += "   and length(u.primaryid) = 24 order by lacustomerproduct_id\n";
              }
              else
              {
                sqlStatement = "select (select a.lacustomerproduct_id\n" +
                               "          from lacustomerproduct a\n" +
                               "         where a.customer_id = d.customer_id\n" +
                               "           and a.product_id = u.product_id\n" +
                               "           and a.sizedefinition_id = u.sizedefinition_id\n" +
                               "           and a.finishingmethod_id = u.finishingmethod_id\n" +
                               "        ) lacustomerproduct_id,  \n" +
                               "       u.primaryid \n" +
                               (downloadStockRotation ? " ,  (CASE WHEN c.losschargetrigger = 1 " +
                                                        "       THEN trunc(sysdate) - trunc(u.lastscandate) " + 
                                                        "       ELSE trunc(sysdate) - trunc(u.lastoutscandate) " +
                                                        " END) days " : " \n") +
                               "  from uniqueitem u, \n" +
                               "       distributionpoint dp,\n" +
                               "       department d\n" + (downloadStockRotation ? " ,customer c \n" : " \n") + 
                               " where u.distributionpoint_id in\n" +
                               "       (select dp.distributionpoint_id\n" +
                               "          from distributionpoint dp, department d\n" +
                               "         where d.department_id = dp.department_id\n" +
                               "           and d.customer_id = ?)\n" +
                               "   and dp.distributionpoint_id = u.distributionpoint_id\n" +
                               (downloadStockRotation ? "   and d.customer_id = c.customer_id  \n" : " \n") + 
                               "   and d.department_id = dp.department_id        \n";
                if(DOWNLOADSCANDATEFILTERLA > 0)
                    sqlStatement += " and u.lastscandate >= trunc(sysdate) - " + DOWNLOADSCANDATEFILTERLA;
                sqlStatement += " order by  u.product_id,\n" +
                                "          u.sizedefinition_id,\n" +
                                "          u.finishingmethod_id";
              }
            }
            else
            {
            sqlStatement = "select (select a.lacustomerproduct_id\n" +
                           "          from lacustomerproduct a\n" +
                           "         where a.customer_id = d.customer_id\n" +
                           "           and a.product_id = u.product_id\n" +
                           "           and a.sizedefinition_id = u.sizedefinition_id\n" +
                           "           and a.finishingmethod_id = u.finishingmethod_id\n" +
                           "        ) lacustomerproduct_id,  \n" +
                           "       su.secondaryid \n" +
                           (downloadStockRotation ? " ,(CASE WHEN c.losschargetrigger = 1 " +
                                                    "       THEN trunc(sysdate) - trunc(u.lastscandate) " + 
                                                    "       ELSE trunc(sysdate) - trunc(u.lastoutscandate) " +
                                                    " END) days " : " \n") +
                           "  from uniqueitem u,\n" +
                           "       secondaryuniqueitem su, \n" +
                           "       distributionpoint dp,\n" +
                           "       department d \n " + (downloadStockRotation ? " ,customer c \n" : " \n") + 
                           " where u.distributionpoint_id in\n" +
                           "       (select dp.distributionpoint_id\n" +
                           "          from distributionpoint dp, department d\n" +
                           "         where d.department_id = dp.department_id\n" +
                           "           and d.customer_id = ?)\n" +
                           "   and dp.distributionpoint_id = u.distributionpoint_id\n" +
                           "   and d.department_id = dp.department_id\n" +
                           (downloadStockRotation ? " and d.customer_id = c.customer_id  \n" : " \n") + 
                           "   and su.uniqueitem_id = u.uniqueitem_id\n";
              if(DOWNLOADSCANDATEFILTERLA > 0)
                sqlStatement += " and u.lastscandate >= trunc(sysdate) - " + DOWNLOADSCANDATEFILTERLA;
              sqlStatement += " order by  u.product_id,\n" +
                              "          u.sizedefinition_id,\n" +
                              "          u.finishingmethod_id";
            }
            stmt = con.prepareStatement(sqlStatement);            
            // Every branch has one customer placeholder in the distribution point subquery. Only
            // the union branch has a second one, bound just below under the same condition used to
            // build it.
            stmt.setLong(1, customerID);            
            //-- for CLO, pool garment are not linked to a DP, only to the customer
            if(PRIMARYORSECONDARYIDLA == 1 && CustomerCode.CLO.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName()))
              stmt.setLong(2, customerID);            
            rs = stmt.executeQuery();
            // Columns are read by position. The day count is the third column only when
            // downloadStockRotation added it to the select list.
            int idx = 1;
            LAUniqueItemDTO uniqueItem = null;
            long productID = 0;
            String idCode = null;
            int nrOfDays = 0; 
            while (rs.next())
            {
                idx = 1;
                uniqueItem = new LAUniqueItemDTO();
                // getLong gives 0 for a NULL lacustomerproduct_id, so items with no matching
                // customer product are grouped together under key 0.
                productID = rs.getLong(idx++);
                idCode = rs.getString(idx++);              
                if (downloadStockRotation)
                  nrOfDays = rs.getInt(idx++);
                // put the product into our temporary uniqueitems
                uniqueItem.setCustomerProductID(productID);
                if (downloadStockRotation)
                {
                  uniqueItem.setUniqueItemsSB(new StringBuilder(idCode).append(";").append(nrOfDays));
                }
                else
                  uniqueItem.setUniqueItemsSB(new StringBuilder(idCode));
                // The first row for a product stores the new DTO. Later rows only append to that
                // DTO's buffer, and the DTO built for them is discarded.
                if (uniqueItems.containsKey(productID))
                {
                    LAUniqueItemDTO ui = uniqueItems.get(productID);
                    if (downloadStockRotation)
                      ui.getUniqueItemsSB().append(",").append(idCode).append(";").append(nrOfDays);
                    else
                      ui.getUniqueItemsSB().append(",").append(idCode);
                }
                else
                  uniqueItems.put(productID, uniqueItem);
            }
        }
        catch (SQLException e)
        {
            // Only SQLException is handled here. Other exceptions, for example from
            // genericLoadInfo, propagate to the caller.
            ExceptionHandlerServer.handle(e);
        }  
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return uniqueItems;
    }
                    
    /**
     * Groups items by customer product and, when lockerFeedScan > 0, by locker. The key is
     * "productId_lockerId", for example "12_5", or "12_0" when the locker id is NULL.
     */
    public Map<String,GAUniqueItemDTO> getUniqueItemsPerProductGA(long customerID, final int lockerFeedScan, final int lockerFeedDays, final String lockerFeedTime) throws ServerArchipelException 
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<String,GAUniqueItemDTO> uniqueItems = new HashMap<String,GAUniqueItemDTO>();
        String idCode = null;
        String thisDelivery = null;
        try
        {
            int index = 1;                         
            // The number of customer placeholders depends on lockerFeedScan and
            // hasTempAssignPoolGarments. The binding below must use the same conditions and order
            // as getSqlStatementForUniqueItemsPerGA does for these arguments.
            stmt = con.prepareStatement(getSqlStatementForUniqueItemsPerGA(lockerFeedScan, lockerFeedDays, lockerFeedTime).toString());            
            // Two customer ids are always bound first.
            stmt.setLong(index++, customerID);                        
            stmt.setLong(index++, customerID);                        
            // Modes 0 and 3 add two more customer placeholders.
            if ((lockerFeedScan == 0) || (lockerFeedScan == 3))
            {
                stmt.setLong(index++, customerID);
                stmt.setLong(index++, customerID);                        
            }            
            // Temporary pool assignment adds one placeholder for mode 1 or 3 and another for mode
            // 2 or 3. So mode 3 binds both, for up to six in all.
            if (hasTempAssignPoolGarments())
            {
                if ((lockerFeedScan == 1) || (lockerFeedScan == 3))
                    stmt.setLong(index++, customerID);
                if ((lockerFeedScan == 2) || (lockerFeedScan == 3))
                    stmt.setLong(index++, customerID);
            }            
            rs = stmt.executeQuery();            
            while (rs.next())
            {
                int idx = 1;
                StringBuilder productLockerKey = new StringBuilder();
                StringBuilder idCodeValue = new StringBuilder();             
                GAUniqueItemDTO uniqueItem = new GAUniqueItemDTO();
                uniqueItem.setCustomerProductID(rs.getLong(idx++));
                productLockerKey.append(uniqueItem.getCustomerProductID());
                // With a locker feed, the locker id and delivery columns come before the id code.
                // Without one, the id code is the second column.
                if (lockerFeedScan > 0) 
                {
                    long lockerId = rs.getLong(idx++);
                    // A locker id of 0 (NULL in the database) is stored as null on the DTO, but it
                    // still forms the "_0" part of the key.
                    uniqueItem.setLockerID(lockerId > 0 ? Long.valueOf(lockerId) : null);
                    productLockerKey.append("_").append(lockerId);
                    thisDelivery = rs.getString(idx++);
                }
                idCode = rs.getString(idx++);              
                // The delivery value is appended directly after the id code with no separator. For
                // example, id "A1" with delivery ";D" gives "A1;D".
                idCodeValue.append(idCode).append((lockerFeedScan > 0 && thisDelivery != null) ? thisDelivery : "");
                uniqueItem.setUniqueItemsSB(idCodeValue);
                // The first row for a key is stored. Later rows append ",entry" to that buffer, so
                // each map value lists all items of one product and locker.
                if (uniqueItems.containsKey(productLockerKey.toString()))
                {
                    GAUniqueItemDTO ui = uniqueItems.get(productLockerKey.toString());                
                    ui.getUniqueItemsSB().append(",").append(idCodeValue.toString());
                }
                else 
                    uniqueItems.put(productLockerKey.toString(), uniqueItem);
            }
        }
        catch (SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }  
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return uniqueItems;
    }    
    
}
