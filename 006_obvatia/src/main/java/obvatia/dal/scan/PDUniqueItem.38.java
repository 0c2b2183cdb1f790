package obvatia.dal.scan;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> { 


  /**
   * Finds the unique item with this primary id that was scanned out on the given packing note,
   * either through a delivery scan on that note or through a scan of transaction type 2 carrying
   * the note number. Returns null when nothing matches or when the query fails and the handler
   * does not throw.
   */
  public DTOUniqueItemForUndoOutScan getDTOUniqueItemForUndoOutScanByIDCode(String IDCode, long packingNoteId, boolean forORPack, boolean forCustomerPackingNote) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = 1;
        DTOUniqueItemForUndoOutScan dto = null;
        long languageID = getSession().getCurrentLanguage().getID();
        
        try {
            String sqlStatement =   "select ui.uniqueitem_id,  \n"
                                  + "       ui.primaryid,\n"
                                  + (forORPack ?   "       ui.expirationdate, \n" 
                                                  +"       (select sr.chargenumber from uniqueorpacksterile uorp, sterilizationrun sr where\n"
                                                  +"             ui.uniqueitem_id=uorp.uniqueitem_id\n"
                                                  +"             and uorp.sterilizationrun_id=sr.sterilizationrun_id) batchnumber,\n"
                                                   :"")
                                 +"       ui.product_id,\n"  
                                 +"       p.code, \n"  
                                 +getCFsDescriptionSubSelect("p.product_id", "product", "?") 
                                 +",        pnl.packingnoteline_id, \n"  
                                 +"       pn.packingnote_id\n"
                                 +"    from uniqueitem ui, product p, packingnote pn, packingnoteline pnl\r\n"
                                 +" where pnl.product_id = p.product_id\r\n"
                                 +"   and pnl.packingnote_id = pn.packingnote_id\r\n"
                                 +"   and pnl.sizedefinition_id = ui.sizedefinition_id\r\n"
                                 +"   and pnl.finishingmethod_id = ui.finishingmethod_id\r\n"
                                 +"   and (exists\r\n"
                                 +"        (select 1\r\n"
                                 +"           from deliveryscan ds\r\n"
                                 +"          where ds.uniqueitem_link_id = ui.uniqueitem_id\r\n"
                                 +"            and ds.packingnote_id = pn.packingnote_id) or exists\r\n"
                                 +"        (select 1\r\n"
                                 +"           from scan s\r\n"
                                 +"          where s.uniqueitem_link_id = ui.uniqueitem_id\r\n"
                                 +"            and s.transactiontype_id = 2\r\n"
                                 +"            and s.deliverynotenumber = pn.notenumber))"
                                 +"    and p.product_id = ui.product_id     \n"
                                 + (forORPack ?  "   and ui.poolitem = ? \n"
                                               + "    and p.packtype = ? \n"
                                              :  "   and (ui.poolitem = ? or ui.poolitem = ?) \n"
                                                +"   and (p.packtype = ? or p.packtype = ?) \n")
                                 +"   and ui.primaryid = ?"
                                 +(forCustomerPackingNote ? "  and pn.packingnote_id in (select childpn.packingnote_id from packingnote childpn where childpn.bulkpackingnote_id = ?)" :
                                                           "  and pn.packingnote_id = ? ");
            stmt = con.prepareStatement(sqlStatement);
            // Bind order follows the placeholders in the built SQL: the language id of the
            // description sub-select comes first, then the poolitem/packtype values, then
            // primaryid, then the packing note id.
            stmt.setLong(index++, languageID);
            // The OR-pack query has one poolitem and one packtype placeholder (poolitem 3,
            // packtype 2); the other branch has two of each (poolitem 1 or 2, packtype 0 or 3), so
            // the bind count differs by two.
            if (forORPack) {
              stmt.setLong(index++, 3L);
              stmt.setLong(index++, 2L);
            } else  {
              stmt.setLong(index++, 1L);
              stmt.setLong(index++, 2L);
              stmt.setLong(index++, 0L);
              stmt.setLong(index++, 3L);
            }    
            stmt.setString(index++, IDCode);
            // Last placeholder: with forCustomerPackingNote it is matched against
            // childpn.bulkpackingnote_id, so packingNoteId is the bulk note and any of its child
            // notes qualifies; otherwise it must equal pn.packingnote_id.
            stmt.setLong(index++, packingNoteId);
            rs = stmt.executeQuery();
            
            // Only the first matching row is used; with no match the method returns null.
            if (rs.next()) {
              // Column positions shift by two when forORPack, because expirationdate and
              // batchnumber are selected right after primaryid; reading must follow the same
              // branch as the SQL.
              index = 1;
              dto = new DTOUniqueItemForUndoOutScan(rs.getLong(index++));
              dto.setUiPrimaryID(rs.getString(index++));
              if (forORPack) {
                dto.setExpirationDate(rs.getDate(index++));
                dto.setBatchNumber(rs.getString(index++));
              }
              dto.setProduct(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
              // Reads packingnoteline_id and packingnote_id as one number pair, the last two
              // selected columns.
              DTONumber packingNoteLine = new DTONumber(rs.getLong(index++), rs.getLong(index++));
              dto.setPackingNoteLine(packingNoteLine); 
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dto;
    }

  /**
   * Moves the unique item to a new stay and keeps its previous stay. The returned timestamp is
   * produced even if the update fails and the handler only logs.
   */
  public Timestamp updateStayStatus(long uniqueItemID, long stayID, boolean updateSystemUserAndTimestamp)
      throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        // One timestamp, truncated to whole seconds, is written to STAYCHANGEDATE, LASTSCANDATE
        // and optionally TIMESTAMP, and is returned so the caller can reuse exactly the stored
        // value.
        Timestamp sysDate = Timestamp.valueOf(LocalDateTime.now());
        sysDate.setNanos(0);

        try {
            con = Transaction.getConnection();
            // PREVSTAY_ID takes the old STAY_ID in the same statement, because SQL evaluates
            // right-hand sides against the row before the update.
            String sqlStatement = "update UNIQUEITEM "
                                + "   set PREVSTAY_ID    = STAY_ID, "
                                + "       STAY_ID        = ?, "
                                + "       STAYCHANGEDATE = ?, "
                                + "       LASTSCANDATE   = ? "
                                + (updateSystemUserAndTimestamp ? ", SYSTEMUSER_ID = ?, TIMESTAMP = ? " : "")
                                + " where UNIQUEITEM_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, stayID);
            stmt.setTimestamp(index++, sysDate);
            stmt.setTimestamp(index++, sysDate);
            // The two optional placeholders sit before the WHERE placeholder, so they must be
            // bound before uniqueItemID.
            if(updateSystemUserAndTimestamp) {
              stmt.setLong(index++, getSysUserID());
              stmt.setTimestamp(index++, sysDate);
            }
            stmt.setLong(index++, uniqueItemID);

            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return sysDate;
    }

    /**
     * Verify if the unique item is already registered at the customer<br>
     * This currently means that its stay has staynr = 20
     * @param uniqueItemID - the unique item id
     * @return true if unique item is located at a customer
     * @throws ServerArchipelException
     */
    public boolean isAtCustomer(long uniqueItemID) throws ServerArchipelException
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = Transaction.getConnection();
            String sqlStatement = "select ui.uniqueitem_id\n"
                    + "  from uniqueitem ui, stay s\n"
                    + " where ui.uniqueitem_id = ?\n"
                    + "   and s.stay_id = ui.stay_id\n"
                    + "   and s.staynr = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItemID);
            // 20 is the staynr that counts as being at the customer, as stated in the method
            // comment.
            stmt.setInt(2, 20);
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Verify if the unique item is a pool item
     * @param uniqueItemID - the unique item id
     * @return true if unique item is a pool item otherwise false
     * @throws ServerArchipelException
     */
    public boolean isPoolItem(long uniqueItemID) throws ServerArchipelException
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = Transaction.getConnection();
            String sqlStatement = "select ui.poolitem\n"
                    + "  from uniqueitem ui \n"
                    + " where ui.uniqueitem_id = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();
            if(rs.next()) {
              // Only poolitem value 1 counts as a pool item; any other value or a missing row
              // gives false.
              if(rs.getInt(1) == 1)
                return true;
              else
                return false;
            } else {
              return false;
            }    
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Verify if the order is correct
     * 0 - the order is found, not accepted and status 35
     * 1 - accepted = Y or status <> 35
     * 2 - no order
     * @throws ServerArchipelException
     */
    public int checkValidityForStockTransfer(long puchaseOrderId, String ui) throws ServerArchipelException
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
                                                                      
        try {
            // Status "35" is looked up per call through the cache; the result compares against
            // UI.STATUS_ID below.
            final long statusTransferStockId = appServerCache.getStatusID("UI", "35", getSession().getLocale());
            con = Transaction.getConnection();
            String sqlStatement = "select STUI.ACCEPTED, UI.STATUS_ID\n" +
                "from STOCKTRANSFERHEADER     STH,\n" +
                "       STOCKTRANSFERLINE       STL,\n" +
                "       STOCKTRANSFERUNIQUEITEM STUI,\n" +
                "       UNIQUEITEM              UI\n" +
                "  left outer join SECONDARYUNIQUEITEM SUI\n" +
                "    on SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n" +
                " where STH.STOCKTRANSFERHEADER_ID = STL.STOCKTRANSFERHEADER_ID\n" +
                "   and STL.STOCKTRANSFERLINE_ID = STUI.STOCKTRANSFERLINE_ID\n" +
                "   and STUI.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID\n" +
                "   and STH.INTERNALPURCHASEORDERHEADER_ID = ?\n" +
                "   and (UI.PRIMARYID = ? OR SUI.SECONDARYID = ? )";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, puchaseOrderId);
            stmt.setString(index++, ui);
            // The same id is bound twice so it matches either the primary id or a secondary id of
            // the item.
            stmt.setString(index, ui);  

            rs = stmt.executeQuery();
            index = 1;
            if (rs.next()) {
                
                // Returns 1 when the line is already accepted or the item is not in status 35;
                // only a not-accepted item in status 35 gives 0. When several rows match, only the
                // first one decides.
                if (("Y".equals(rs.getString(index++))) || (rs.getLong(index) != statusTransferStockId)) {
                  return 1;
                } else {
                  return 0;
                }

            } else {
            return 2;
            }    
            
           
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // A failure is reported the same as a missing order, returning 2.
            return 2;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }





  public String getBusinessUnitInformationForUniqueItem(String IDCode) throws ServerArchipelException{
      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      String result = null;
      String query = " SELECT bu.code, bu.description\n"+
                     "   FROM uniqueitem ui, businessunit bu\n"+
                     "  WHERE ui.primaryid = ?\n"+
                     "    AND bu.businessunit_id = ui.businessunit_id\n"+
                     " UNION ALL\n"+
                     " SELECT bu.code, bu.description\n"+
                     "   FROM secondaryuniqueitem sui, businessunit bu\n"+
                     "  WHERE sui.secondaryid = ?\n"+
                     "    AND bu.businessunit_id = sui.businessunit_id";

      try {
          conn = Transaction.getConnection();
          // A scrollable result set is needed so last() can count the rows of the union.
          stmt = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
          int index = 1;
          stmt.setString(index++, IDCode);
          stmt.setString(index++, IDCode);
          rs = stmt.executeQuery();
          // The union can return one row from uniqueitem and more from secondaryuniqueitem; more
          // than one row gives the localized "multiple" marker instead of a code. No rows leaves
          // the result null.
          if(rs.last()) {
            if(rs.getRow() > 1) {
                  // Multiple        
                  result = "<" + getResourceBundle().getString("Multiple").toLowerCase() + ">";
            }else {
              index = 1;
              // Format is "code | description".
              result = rs.getString(index++) + " | " + rs.getString(index++);
            }             
          }  
      } catch (SQLException sqlException) {
          // Only SQL errors are caught, and they are only logged; the method then returns null.
          ExceptionHandlerServer.handleWithLogOnly(sqlException, sqlException.getMessage());
      } finally {
          DbUtils.close(rs, stmt);
      }
      return result; 
  }
    
  // start holiday logistics data methods         
  public void processScanforHolidayLogisticsPLSQLInscan(
      UniqueItemRoute uirFromScan,
      int transactiontp,
      UniqueItem ui,
      boolean scanByRoute,
      int ssDetermination)
      throws SQLException{
    
    Connection conn = Transaction.getConnection();
    CallableStatement stmt = null;
    try{    
      // The procedure takes 22 parameters; the order of set and registered parameters below must
      // match its signature exactly.
      stmt = conn.prepareCall("{call Pack_Sort_noCommit.processinscan_ReturnUIR(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
      int idx = 1;
      stmt.setInt(idx++, transactiontp);
      stmt.setString(idx++, ui.getPrimaryID());
      stmt.setInt(idx++, ui.getPoolItem());
      
      stmt.setString(idx++, ui.getSecondaryID()); 
      stmt.setLong(idx++, ui.getBusinessUnit().getPlant().getID());
      stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
      stmt.setLong(idx++, ui.getBusinessUnit().getID());

      stmt.setLong(idx++, ui.getID());
      
      stmt.setString(idx++, getSession().getWorkstation().getCode());
      
      // Fixed "I" and 0 inputs are passed as constants on every call.
      stmt.setString(idx++, "I");
      
      stmt.setString(idx++, scanByRoute ? "Y" : "N");
      
      stmt.setLong(idx++, getSession().getSysUserProfile().getID());
      stmt.setInt(idx++, 0);
      
      stmt.registerOutParameter(idx++, java.sql.Types.VARCHAR);
      stmt.registerOutParameter(idx++, java.sql.Types.VARCHAR);
      // Parameter 17 is passed as a null date.
      stmt.setNull(idx++, java.sql.Types.DATE);

      // paramOut marks the first of five outputs read after execution, in registration order: last
      // in route, last in date, planned out route, planned out date, planned out route stop.
      int paramOut = idx;
      stmt.registerOutParameter(idx++, oracle.jdbc.OracleTypes.NUMBER);
      stmt.registerOutParameter(idx++, oracle.jdbc.OracleTypes.DATE);
      stmt.registerOutParameter(idx++, oracle.jdbc.OracleTypes.NUMBER);
      stmt.registerOutParameter(idx++, oracle.jdbc.OracleTypes.DATE);
      stmt.registerOutParameter(idx++, oracle.jdbc.OracleTypes.NUMBER);
      
      stmt.setInt(idx++, ssDetermination);

      stmt.execute();
      // getLong returns 0 for a NULL number, so an absent route becomes a Route with id 0.
      uirFromScan.setLastInRoute(new Route(stmt.getLong(paramOut++)));
      uirFromScan.setLastInDate(stmt.getDate(paramOut++));
      uirFromScan.setPlannedOutRoute(new Route(stmt.getLong(paramOut++)));
      uirFromScan.setPlannedOutDate(stmt.getDate(paramOut++));
      uirFromScan.setPlannedOutRS(new RouteStop(stmt.getLong(paramOut++)));
    } finally {
      DbUtils.close(stmt);
    } 
  }
  
  public void processScanforHolidayLogisticsPLSQLOutscan(
      UniqueItemRoute uirFromScan,
      int transactiontp,
      UniqueItem ui,
      boolean scanByRoute,
      int ssDetermination)
      throws SQLException {
    
    Connection conn = Transaction.getConnection();
    CallableStatement stmt = null;
    int idx = 1;
    try{
      // This procedure takes 25 parameters; unlike the inscan call it takes the workstation id as
      // well as its code, and does not take the pool item.
      stmt = conn.prepareCall("{call Pack_Sort_noCommit.processoutscan_ReturnUIR(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,? ,? , ? )}");
      stmt.setInt(idx++, transactiontp);//1
      stmt.setString(idx++, ui.getPrimaryID());
      stmt.setString(idx++,ui.getSecondaryID());//3
      stmt.setLong(idx++, ui.getBusinessUnit().getPlant().getID());
      stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
      stmt.setLong(idx++, ui.getBusinessUnit().getID());

      stmt.setLong(idx++, ui.getID());//7
      stmt.setLong(idx++, getSession().getWorkstation().getID());
      stmt.setString(idx++, getSession().getWorkstation().getCode());
      
      stmt.setString(idx++, "I");//10
      
      stmt.setString(idx++, scanByRoute ? "Y" : "N");
      
      stmt.setLong(idx++, getSession().getSysUserProfile().getID());//12
      stmt.setInt(idx++, 0);
      
      stmt.registerOutParameter(idx++, java.sql.Types.VARCHAR);
      stmt.registerOutParameter(idx++, java.sql.Types.VARCHAR);

      // Parameter 15 is a null number and parameter 16 an output that is registered but never
      // read.
      stmt.setNull(idx++, java.sql.Types.NUMERIC);
      stmt.registerOutParameter(idx++, java.sql.Types.NUMERIC);
      // Seven outputs are read in order from here; the last two are the last out route and date,
      // which the inscan call does not return.
      int paramOut = idx;
      stmt.registerOutParameter(idx++, oracle.jdbc.OracleTypes.NUMBER);
      stmt.registerOutParameter(idx++, oracle.jdbc.OracleTypes.DATE);
      stmt.registerOutParameter(idx++, oracle.jdbc.OracleTypes.NUMBER);
      stmt.registerOutParameter(idx++, oracle.jdbc.OracleTypes.DATE);
      stmt.registerOutParameter(idx++, oracle.jdbc.OracleTypes.NUMBER);
      stmt.registerOutParameter(idx++, oracle.jdbc.OracleTypes.NUMBER);
      stmt.registerOutParameter(idx++, oracle.jdbc.OracleTypes.DATE);
      stmt.setInt(idx++, ssDetermination);
      stmt.execute();
      uirFromScan.setLastInRoute(new Route(stmt.getLong(paramOut++)));
      uirFromScan.setLastInDate(stmt.getDate(paramOut++));
      uirFromScan.setPlannedOutRoute(new Route(stmt.getLong(paramOut++)));
      uirFromScan.setPlannedOutDate(stmt.getDate(paramOut++));
      uirFromScan.setPlannedOutRS(new RouteStop(stmt.getLong(paramOut++)));
      uirFromScan.setLastOutRoute(new Route(stmt.getLong(paramOut++)));
      uirFromScan.setLastOutDate(stmt.getDate(paramOut++));
    } finally {
      DbUtils.close(stmt);
    }
  }
  // end holiday logistics data methods 

  public long getUniqueItemForReceivePushOrder(String IDCode,long targetStockroom) throws SQLException{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // -1 means no matching stock transfer item was found.
    long uniqueItemID=-1;
    try {
      String sqlStatement = "select ui.uniqueitem_id\n" + "  from stocktransferheader     sth,\n" +
                                                    "       workorder               wo,\n"+
                                                    "       stocktransferline       stl,\n" +
                                                    "       stocktransferuniqueitem stu,\n" +
                                                    "       uniqueitem              ui\n" +
                                                    " where sth.stockdeliveryworkorder_id = wo.workorder_id\n" +
                                                    "   and sth.stocktransferheader_id = stl.stocktransferheader_id\n" +
                                                    "   and stu.stocktransferline_id = stl.stocktransferline_id\n" + 
                                                    "   and stu.uniqueitem_link_id = ui.uniqueitem_id\n" +
                                                    "   and ui.primaryid = ?\n"  +
                                                    "   and sth.targetstockroom_id = ?\n" +
                                                    "   and sth.targetbusinessunit_id = ?\n" +
                                                    "   and stu.accepted = 'N'\n" +
                                                    "   and ui.businessunit_id = ?"; 
     
      stmt = con.prepareStatement(sqlStatement);
      stmt.setString(1, IDCode);
      stmt.setLong(2, targetStockroom);
      // The current business unit is bound twice: once as target business unit of the transfer and
      // once as owner of the unique item.
      stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
      stmt.setLong(4, getSession().getCurrentBusinessUnit().getID());
      
      rs = stmt.executeQuery();
      if (rs.next()) {
        uniqueItemID=rs.getLong(1);
      } 
    } finally {
      DbUtils.close(rs, stmt);
    }
    return uniqueItemID;
  }
  
  
  /**
   * Same lookup as the previous method, minus the check that the item belongs to the current
   * business unit. Despite the name, it still requires stu.accepted = 'N'.
   */
  public long getUniqueItemForReceivePushOrderAccepted(String IDCode,long targetStockroom) throws SQLException{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long uniqueItemID=-1;
    try {
      String sqlStatement = "select ui.uniqueitem_id\n" + "  from stocktransferheader     sth,\n" +
                                                    "       workorder               wo,\n"+
                                                    "       stocktransferline       stl,\n" +
                                                    "       stocktransferuniqueitem stu,\n" +
                                                    "       uniqueitem              ui\n" +
                                                    " where sth.stockdeliveryworkorder_id = wo.workorder_id\n" +
                                                    "   and sth.stocktransferheader_id = stl.stocktransferheader_id\n" +
                                                    "   and stu.stocktransferline_id = stl.stocktransferline_id\n" + 
                                                    "   and stu.uniqueitem_link_id = ui.uniqueitem_id\n" +
                                                    "   and ui.primaryid = ?\n"  +
                                                    "   and sth.targetstockroom_id = ?\n" +
                                                    "   and sth.targetbusinessunit_id = ?\n" +
                                                    "   and stu.accepted = 'N'\n";
     
      stmt = con.prepareStatement(sqlStatement);
      stmt.setString(1, IDCode);
      stmt.setLong(2, targetStockroom);
      stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
      
      rs = stmt.executeQuery();
      if (rs.next()) {
        uniqueItemID=rs.getLong(1);
      } 
    } finally {
      DbUtils.close(rs, stmt);
    }
    return uniqueItemID;
  }
  
  private boolean isMakeOnlyOnce() {
      // Stored in the session, so the flag survives between calls within one session; defaults to
      // false.
      return getSessionVariableBooleanType("makeOnlyOnce", Boolean.FALSE);
    }

    private void setMakeOnlyOnce(boolean makeOnlyOnce) {
      setSessionVariable("makeOnlyOnce", makeOnlyOnce);
    }
    
   private int getItemType() {
      // Session-scoped like the flag above; defaults to 0.
      return getSessionVariableIntegerType("itemType", 0);
    }
    private void setItemType(int itemType) {
      setSessionVariable("itemType", itemType);
    }
    
    /**
     * Get the pool item value of the unique item
     * @param uniqueItemID - the unique item id
     * @return the pool item value, or -1 if the unique item is not found or an error occurs
     * @throws ServerArchipelException
     */
    public int getPoolItem(long uniqueItemID) throws ServerArchipelException
      {
          Connection con = null;
          PreparedStatement stmt = null;
          ResultSet rs = null;

          try {
              con = Transaction.getConnection();
              String sqlStatement = "select ui.poolitem\n"
                      + "  from uniqueitem ui \n"
                      + " where ui.uniqueitem_id = ?\n";
              stmt = con.prepareStatement(sqlStatement);
              stmt.setLong(1, uniqueItemID);
              rs = stmt.executeQuery();
              if(rs.next()) {

                // The raw poolitem value is returned; -1 for a missing row or a failed query, so
                // callers cannot tell those two apart.
                return rs.getInt(1);
                
              } else {
                return -1;
              }    
          } catch (Exception ex) {
              ExceptionHandlerServer.handle(ex);
              return -1;
          } finally {
              DbUtils.close(rs, stmt);
          }
      }
    /**
     * Increments washestotal only when this is the item's single scan up to scanTimestamp and that
     * scan has no previous stay, meaning the first scan of a new item.
     */
    public void updateWashesTotal(long ui_id, Timestamp scanTimestamp) throws ServerArchipelException {
      Connection con = null;
      PreparedStatement stmt = null;
      try {
        
        long noOfPrevScans = 0;
        
        String sqlString = " select count(1) from scan s where 1 = 1 ";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("s.uniqueitem_link_id", 1,       ui_id, 9);
        sc.addCondition("s.scantimestamp", 6, scanTimestamp, 9);       
        // A count that cannot be converted becomes 0, so nothing is updated.
        noOfPrevScans = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(),sqlString,sc),0);   

        if (noOfPrevScans == 1) {      
          sqlString = " select nvl(s.prevstay_id, 0) from scan s  where 1 = 1 ";
          sc = new SelectionCriteria();
          sc.addCondition("s.uniqueitem_link_id", 1,    ui_id, 9);
          // The prevstay_id read is that of the first row returned for the item. NULL is turned
          // into 0 by nvl, and an unconvertible value becomes -999, which skips the update.
          long prevstayID = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(),sqlString,sc),-999);   
          if (prevstayID == 0) {
            con = Transaction.getConnection();
            String sqlStatement = "UPDATE uniqueitem UI SET ui.washestotal = ui.washestotal + 1 where ui.uniqueitem_id=?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, ui_id); 
            stmt.executeUpdate();
          }
        }
      } catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      } finally {
        DbUtils.close(stmt);
      }
    }

}
