package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.DTOGarmentSalesHistory;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteLine extends PDPOChild<PackingNoteLine> {

  private DeliveryService deliveryService;

  /**
   * Sums the to-be-delivered amount of lines on the stop's packing notes whose product finishing
   * code is flagged as mat finishing. An aggregate query always returns one row, so an empty match
   * yields SQL NULL, which getInt reads as 0.
   */
  public int getDeliveredAmountForExportMatSortInfoPositek(long stopID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    try {
      sqlStatement = "select sum(pnl.tobedeliveredamount)\n" +
          "          from packingnote     pn,\n" +
          "               packingnoteline pnl,\n" +
          "               product         pr,\n" +
          "               finishingcode   fc\n" +
          "         where pn.packingnote_id = pnl.packingnote_id\n" +
          "           and pnl.product_id = pr.product_id\n" +
          "           and fc.finishingcode_id = pr.finishingcode_id\n" +
          "           and fc.matfinishingcode = 'Y' \n" +
          "           and pn.stop_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, stopID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        return rs.getInt(1);
      }
      else {
        return 0;
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }

  public boolean hasInternalCalc() {
    return systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
  }

  /**
   * Returns not-yet-invoiced packing note lines for the given work orders. Each line's amount is
   * the summed garment sales history amount that is also not yet invoiced. workOrders must hold
   * Long ids, because each element is cast to Long when bound. The result is null if the query
   * fails and the handler does not throw.
   */
  public List<PackingNoteLine> getPackingNoteLinesForSalesOrderDiscount(ArrayList workOrders, Date startDate, Date endDate,
      List<Long> deliveryNotesIDs) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    List<PackingNoteLine> al = null;
    ResultSet rs = null;
    String sqlStatement = null;
    try {
      // The select column order must match the idx++ reads in the loop below. The group by must
      // list every non-aggregated column.
      sqlStatement = "select pnl.packingnoteline_id, pnl.packingnote_id, pn.deliverydate, pnl.product_id, sum(gsh.amount), pn.distributionpoint_id, dp.costcenter_id, pn.processbusinessunit_id, wo.discountpercentage\n" +
          "  from packingnote pn, packingnoteline pnl, garmentsaleshistory gsh, distributionpoint dp, workorder wo\n" +
          " where pn.packingnote_id = pnl.packingnote_id\n" +
          " and pn.distributionpoint_id = dp.distributionpoint_id\n" + 
          " and pn.salesnote_id = wo.workorder_id\n" +
          " and pnl.invoiceheader_id is null \n" +
          "   and pn.salesnote_id in (" + PersistenceDelegate.getParams(workOrders.size()) + " )\n";
      if (deliveryNotesIDs != null && !deliveryNotesIDs.isEmpty()) {
        sqlStatement = sqlStatement + "   and pn.packingnote_id in (" + PersistenceDelegate.getParams(deliveryNotesIDs.size()) + " )\n";
      }
      // The optional delivery-note filter is appended before the date range, so its parameters are
      // bound before the dates. Both dates must be non-null for the date range to apply; if only
      // one is given, no date filter is used.
      sqlStatement = sqlStatement + 
                     "   and gsh.packingnoteline_id = pnl.packingnoteline_id\n" +
                     "   and gsh.invoiceheader_id is  null \n" +
                     (startDate != null && endDate != null ? " and pn.deliverydate >= ? and pn.deliverydate <= ? " : "") +
                     " group by pnl.packingnoteline_id, pnl.packingnote_id, pn.processbusinessunit_id ,wo.discountpercentage, pnl.product_id, pn.deliverydate, dp.costcenter_id, pn.distributionpoint_id";
      stmt = con.prepareStatement(sqlStatement);

      // After this loop j equals workOrders.size(), one below the next free 1-based index; the
      // increment below corrects that. Keep the binding order (work orders, then delivery notes,
      // then the two dates) the same as the order the placeholders are appended to the SQL.
      int j = 0;
      for (j = 0; j < workOrders.size(); j++) {
        stmt.setLong(j + 1, (Long)workOrders.get(j));
      }
      // move j to the first parameter index after the work order ids
      j++;
      if (deliveryNotesIDs != null && !deliveryNotesIDs.isEmpty()) {
        int k = 0;
        for (k = 0; k < deliveryNotesIDs.size(); k++) {
            stmt.setLong(j++, deliveryNotesIDs.get(k));
        }
      }    
      if (startDate != null && endDate != null) {
        stmt.setDate(j++, startDate);
        stmt.setDate(j++, endDate);
      }

      rs = stmt.executeQuery();
      al = new ArrayList<PackingNoteLine>();
      PackingNoteLine pnl = null;
      while (rs.next()) {
        int idx = 1;
          pnl = new PackingNoteLine(rs.getLong(idx++));
          pnl.setPackingNote(new PackingNote(rs.getLong(idx++)));
          pnl.getPackingNote().setDeliveryDate(rs.getDate(idx++));
          pnl.setProduct(new Product(rs.getLong(idx++)));
          pnl.setAmount(rs.getDouble(idx++));
          pnl.getPackingNote().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
          pnl.getPackingNote().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
          pnl.getPackingNote().setProcessBU(new BusinessUnit(rs.getLong(idx++)));
          // The ninth column is the work order's discount percentage, and it is stored in the
          // line's tax percentage field.
          pnl.setTaxPercentage(rs.getDouble(idx++));
          al.add(pnl);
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
   * Sets two totals on the work order. The quantity being packed is the to-be-delivered amount on
   * packing notes in the new or in-progress status. The quantity packed is the delivered amount on
   * printed packing notes. Notes in any other status are excluded by the IN filter.
   */
  public void fillPackedQuantitiesForSalesOrder(DTOWorkOrderSalesNotesTable workOrder) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;
    try {
      // The status ids are resolved before the SQL is built because they are concatenated into the
      // statement text rather than bound as parameters.
      long statusInProgressID = deliveryService.getStatus("PN", "20").getID();
      long statusNewID  = deliveryService.getStatus("PN", "10").getID();
      long statusPrintedID = deliveryService.getStatus("PN", "30").getID();
      sqlStatement = "select sum(case\r\n" + 
                     "             when PN.STATUS_ID = " + statusNewID + " or PN.STATUS_ID = " + statusInProgressID + " then\r\n" + 
                     "              PNL.TOBEDELIVEREDAMOUNT\r\n" + 
                     "             else\r\n" + 
                     "              0\r\n" + 
                     "           end),\r\n" + 
                     "       sum(case\r\n" + 
                     "             when PN.STATUS_ID = " + statusPrintedID + " then\r\n" + 
                     "              PNL.DELIVEREDAMOUNT\r\n" + 
                     "             else\r\n" + 
                     "              0\r\n" + 
                     "           end)\r\n" + 
                     "  from PACKINGNOTE PN, PACKINGNOTELINE PNL\r\n" + 
                     " where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\r\n" + 
                     "   and PN.SALESNOTE_ID = ? \r\n" + 
                     "   and PN.STATUS_ID in (" + statusNewID + ", " + statusInProgressID + ", " + statusPrintedID + ")\r\n";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, workOrder.getID());
      rs = stmt.executeQuery();
      // If no rows match, SUM gives SQL NULL, and getDouble returns 0 for it, so both quantities
      // become 0.
      if (rs.next()) {
        workOrder.setQuantityBeingPacked(rs.getDouble(1));
        workOrder.setQuantityPacked(rs.getDouble(2));
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Links every still-uninvoiced packing note line behind the given sales histories to the invoice
   * header. Lines that already carry an invoice header are left unchanged, so a repeated call does
   * not move lines to another invoice. An empty or null list does nothing.
   */
  public void setLinesToInvoicedForSalesOrder(List<DTOGarmentSalesHistory> arGarmentSalesHistories, InvoiceHeader invoiceHeader) 
  throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());

    try {
      if (arGarmentSalesHistories == null || arGarmentSalesHistories.isEmpty()) {
        return;
      }
      
      // The IN condition takes one placeholder per sales history. The placeholders are bound after
      // the three SET parameters, in list order.
      String sqlIn = "";
      sqlIn = sqlIn + " AND PNL.PACKINGNOTELINE_ID IN\n" + 
              "       (SELECT GSH.PACKINGNOTELINE_ID\n" +
              "          FROM GARMENTSALESHISTORY GSH\n" +
              "         WHERE " + prepareConditionsForSqlInSplitted("GSH.GARMENTSALESHISTORY_ID", arGarmentSalesHistories.size()) + " )" ;
      sqlStatement = "UPDATE PACKINGNOTELINE PNL \n" +
                     "                      SET PNL.INVOICEHEADER_ID = ? ,\n" +
                     "                          PNL.SYSTEMUSER_ID = ?, " + 
                     "                          PNL.TIMESTAMP = ? " +
                     " WHERE PNL.INVOICEHEADER_ID IS NULL \n" + sqlIn;
      stmt = con.prepareStatement(sqlStatement);

      // The binding order follows the statement: invoice header, user, timestamp, then the sales
      // history ids.
      int index = 1;
      stmt.setLong(index++, invoiceHeader.getID());
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, timestamp);
      
      for(int i = 0; i < arGarmentSalesHistories.size(); i++) {
        stmt.setLong(index++, arGarmentSalesHistories.get(i).getID());
      }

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
   * Returns the distinct packing note ids whose lines were linked to this invoice header through
   * the given sales histories. Call it after setLinesToInvoicedForSalesOrder, because it filters
   * on INVOICEHEADER_ID. An empty or null list gives an empty list, not null.
   */
  public List<Long> getPackingNoteFromSalesOrder(List<DTOGarmentSalesHistory> arGarmentSalesHistories, InvoiceHeader invoiceHeader) 
  throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;
    List<Long> packingNotesIDs = new ArrayList<Long>();

    try {
      if (arGarmentSalesHistories == null || arGarmentSalesHistories.isEmpty()) {
        return packingNotesIDs;
      } 
      
      sqlStatement = " select distinct PNL.PACKINGNOTE_ID " + 
                     "\t\tfrom PACKINGNOTELINE PNL " + 
                     "  where PNL.INVOICEHEADER_ID = ? " + 
                     " \t and PNL.PACKINGNOTELINE_ID in " + 
                     "       (select GSH.PACKINGNOTELINE_ID " + 
                     "          from GARMENTSALESHISTORY GSH " + 
                     "         where " + prepareConditionsForSqlInSplitted("GSH.GARMENTSALESHISTORY_ID", arGarmentSalesHistories.size()) + " " +  
                     "\t\t\t)";
      
      stmt = con.prepareStatement(sqlStatement);

      // The invoice header id fills the first placeholder; the sales history ids follow in list
      // order.
      int index = 1;
      stmt.setLong(index++, invoiceHeader.getID());
      for(int i = 0; i < arGarmentSalesHistories.size(); i++) {
        stmt.setLong(index++, arGarmentSalesHistories.get(i).getID());
      }

      rs = stmt.executeQuery();
      while (rs.next()) {
        packingNotesIDs.add(rs.getLong(1));
      }      
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return packingNotesIDs;
  }

  /**
   * Total to-be-delivered amount of extra-bag products on one packing note. The result is 0 when
   * there are none, because the SQL NULL sum reads as 0.
   */
  public int getExtraBagsQty(long pnId) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    try {
      sqlStatement = "select sum(pnl.tobedeliveredamount) " +
                     "  from packingnoteline pnl, product p " +
                     " where pnl.product_id = p.product_id " +
                     "   and pnl.packingnote_id = ? " +
                     "   and p.extrabag = 'Y' ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, pnId);
      rs = stmt.executeQuery();
      
      if (rs.next()) {
        return rs.getInt(1);
     }
      else return 0;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    
    return 0;
  }
  
  public boolean hasLoadOptimiser() {
    return systemSettingsAndModulesMgr.hasModule(ABSModules.LOADOPTIMIZER);
  }
  
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  /**
   * True if another printed packing note exists for the same delivery date and distribution point
   * with a line for the same product, size and finishing method and a non-zero auto-replacement
   * quantity. The line's own packing note is excluded by id. The packing note, distribution point,
   * size definition and finishing method must be set on pnl.
   */
  public boolean existsOtherProcessedPNWithAutoReplacement(PackingNoteLine pnl) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    // The printed status id is inlined into the SQL text, so it has to be resolved before the
    // statement is prepared.
    long statusPrintedID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
    try {
      sqlStatement = "select 1\n" +
                     "from PACKINGNOTE PN\n" +
                     "where PN.DELIVERYDATE = ?\n" +
                     "and PN.PACKINGNOTE_ID <> ?\n" +
                     "and PN.DISTRIBUTIONPOINT_ID = ?\n" +
                     "and PN.STATUS_ID = " + statusPrintedID + "\n" +
                     "and exists (select 1\n" + 
                     "          from PACKINGNOTELINE PNL\n" +
                     "          where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" +
                     "           and PNL.PRODUCT_ID = ?\n" +
                     "           and PNL.SIZEDEFINITION_ID = ?\n" +
                     "           and PNL.FINISHINGMETHOD_ID = ?\n" + 
                     "           and PNL.AUTOREPLACEMENTQTY <> 0)";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setDate(idx++, pnl.getPackingNote().getDeliveryDate());
      stmt.setLong(idx++, pnl.getPackingNote().getID());
      stmt.setLong(idx++, pnl.getPackingNote().getDistributionPoint().getID());
      stmt.setLong(idx++, pnl.getProduct().getID());
      stmt.setLong(idx++, pnl.getSizeDefinition().getID());
      stmt.setLong(idx, pnl.getFinishingMethod().getID());
      
      rs = stmt.executeQuery();
      
      return rs.next();
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

  /**
   * Returns the id of a line on the packing note matching product, size and finishing method, or
   * -1 if none exists. If several match, the first row returned is used, and its order is not
   * defined.
   */
  public long existsPackingNoteLineForPNAndUI(long pnID, long productID, long sizeDefID, long finMetID )  throws ServerArchipelException   {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    long pnlID = -1;
    try {
        sqlStatement = "SELECT PNL.PACKINGNOTELINE_ID\n" + 
                       "  FROM PACKINGNOTELINE PNL\n" + 
                       " WHERE PNL.PACKINGNOTE_ID = ?\n" + 
                       "   AND PNL.PRODUCT_ID = ?\n" + 
                       "   AND PNL.SIZEDEFINITION_ID = ?\n" + 
                       "   AND PNL.FINISHINGMETHOD_ID = ?\n";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, pnID);
        stmt.setLong(2, productID);
        stmt.setLong(3, sizeDefID);
        stmt.setLong(4, finMetID);
        rs = stmt.executeQuery();
        if (rs.next())  {            
          pnlID = rs.getLong(1);
        }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);              
    }

    return pnlID;
  }
  
  /**
   * Builds display-only lines for a packing note from its delivery scans, one per product code,
   * description, size and finishing method. The count of scans becomes the delivered amount. The
   * description comes from the given language and is null when no translation exists, because of
   * the outer join. The result is null if the query fails and the handler does not throw.
   */
  public ArrayList getPNLforPackingTS(long pnID, long languageID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    
    ArrayList al = null;
    
    try {
      sqlStatement = "select p.code, p_desc.description, sd.code, fm.code, count(1)\n" +
                     "  from deliveryscan ds, sizedefinition sd, finishingmethod fm, product p\n" +
                     "  left outer join product_desc p_desc\n" +
                     "    on p_desc.product_id = p.product_id\n" +
                     "    and p_desc.language_id = ?\n" +
                     " where ds.product_link_id = p.product_id\n" +
                     "   and ds.sizedefinition_link_id = sd.sizedefinition_id\n" +
                     "   and ds.finishingmethod_id = fm.finishingmethod_id\n" +
                     "   and ds.packingnote_id = ?\n" +
                     "   group by(p.code,p_desc.description, sd.code, fm.code)\n";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, languageID);
      stmt.setLong(2, pnID);

      rs = stmt.executeQuery();
      // The fetch size only sets the initial capacity; the list grows as rows are added.
      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        int idx = 1;
        PackingNoteLine pnl = new PackingNoteLine();
        Product p = new Product();
        SizeDefinition sd = new SizeDefinition();
        FinishingMethod fm = new FinishingMethod();
        
        p.setCode(rs.getString(idx++));
        p.setDescription(rs.getString(idx++));
        pnl.setProduct(p);
        
        sd.setCode(rs.getString(idx++));
        pnl.setSizeDefinition(sd);
        
        fm.setCode(rs.getString(idx++));
        pnl.setFinishingMethod(fm);
        
        pnl.setDeliveredAmount(rs.getInt(idx++));
        pnl.setOrigin(2);
        
        al.add(pnl);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    
    return al;
  }
  
  /**
   * Looks up the most recent issue history (highest id) for this product and size that records a
   * substitute. It returns a line carrying only the substitute product and size, or null if none
   * is found. Ids of 0 or below are treated as no substitute.
   */
  public PackingNoteLine getSubstituteItemForPNLProduct(long productID, long sdID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;
    PackingNoteLine pnl = null;

    try {
      sqlStatement = "select ih.substituteforproduct_id, ih.substituteforsizedefinition_id\n" + 
                     "  from DELIVERYSCAN ds, packingnote pn, issuehistory ih\n" + 
                     " where ds.packingnote_id = pn.packingnote_id\n" + 
                     "   and ds.uniqueitem_link_id = ih.uniqueitem_link_id\n" + 
                     "   and ds.customer_link_id = ih.customer_link_id\n" + 
                     "   and ih.substituteforproduct_id is not null\n" + 
                     "   and ih.substituteforsizedefinition_id is not null\n" + 
                     "   and ih.product_link_id = ?\n" + 
                     "   and ih.sizedefinition_link_id = ?\n" + 
                     " order by ih.issuehistory_id desc ";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, productID);
      stmt.setLong(index++, sdID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        long substituteProductID = rs.getLong(1);
        long substituteSizeID = rs.getLong(2);
        if (substituteProductID > 0 && substituteSizeID > 0) {
          pnl = new PackingNoteLine();
          pnl.setProduct(new Product(substituteProductID));
          pnl.setSizeDefinition(new SizeDefinition(substituteSizeID));
        }

      }
    }
    catch (SQLException ex) {
      ExceptionHandlerServer.handle(ex);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return pnl;
  }
  
  /**
   * Inserts one content row for the line. Use existsPackingNoteLineContentForPNL first to decide
   * between this and the update, since the same key is used by both.
   */
  public void createPackingNoteLineContents (PackingNoteLine pnl, long productID, long sizeDefID, long finMethodID, int amount) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());

    try {
      sqlStatement = "insert into PACKINGNOTELINECONTENT(PACKINGNOTELINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?) ";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, pnl.getID());
      stmt.setLong(index++, productID);
      stmt.setLong(index++, sizeDefID);
      stmt.setLong(index++, finMethodID);
      stmt.setInt(index++, amount);
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, timestamp);
      stmt.execute();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }
  
  
  /**
   * Overwrites the quantity rather than adding to it. If no content row matches the key, nothing
   * is updated and no error is raised.
   */
  public void updatePackingNoteLineContentsQuantity (PackingNoteLine pnl, long productID, long sizeDefID, long finMethodID, int quantity) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());

    try {
      sqlStatement = "update packingnotelinecontent pnlc\n" + 
                     "   set pnlc.quantity = ?, pnlc.systemuser_id = ?, pnlc.timestamp = ?\n" + 
                     " where pnlc.packingnoteline_id = ?\n" + 
                     "   and pnlc.product_id = ?\n" + 
                     "   and pnlc.sizedefinition_id = ?\n" + 
                     "   and pnlc.finishingmethod_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      
      int index = 1;
      stmt.setInt(index++, quantity);
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, timestamp);
      stmt.setLong(index++, pnl.getID());
      stmt.setLong(index++, productID);
      stmt.setLong(index++, sizeDefID);
      stmt.setLong(index++, finMethodID);
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }              
  }
  
  /**
   * True if a content row exists for this line, product, size and finishing method.
   */
  public boolean existsPackingNoteLineContentForPNL (long packingnotelineID, long productID, long sizeDefID, long finMethodID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    boolean result = false;
    try {
        sqlStatement = "select 1\n" +
                       " from packingnotelinecontent pnlc " +
                       " where pnlc.packingnoteline_id = ?\n" + 
                       "   and pnlc.product_id = ?\n" + 
                       "   and pnlc.sizedefinition_id = ?\n" + 
                       "   and pnlc.finishingmethod_id = ?";
        stmt = con.prepareStatement(sqlStatement);
        int index = 1;
        stmt.setLong(index++, packingnotelineID);
        stmt.setLong(index++, productID);
        stmt.setLong(index++, sizeDefID);
        stmt.setLong(index++, finMethodID);
        rs = stmt.executeQuery();
        if (rs.next())  {            
          result = true;
        }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);              
    }

    return result;
  }
}
