package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.ors.RecallPNLCBean;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

  private DeliveryService deliveryService;

  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


  /**
   * Updates the actual delivery of the customer packing note lines.
   *
   * @param pn PackingNote
   * @throws ServerArchipelException Exception
   */
  public void updateCustomerPN(final PackingNote pn) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmtUpdate = null;

    try {
      // The subquery sums ACTUALDELIVERY over the linked notes whose BULKPACKINGNOTE_ID points at
      // this customer note. It skips notes with origin 16 and cancelled notes, and matches on
      // product, size and finishing method. With no matching rows, NVL gives 0 rather than null.
      final String sqlUpdate =
          "update PACKINGNOTELINE CUSTOMERPNL\t\t set CUSTOMERPNL.ACTUALDELIVERY = "
              + "(SELECT NVL(SUM(PNL.ACTUALDELIVERY), 0)"
              + "    FROM PACKINGNOTE PN, PACKINGNOTELINE PNL"
              + "  WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID"
              + "   AND PN.BULKPACKINGNOTE_ID = CUSTOMERPNL.PACKINGNOTE_ID"
              + "   AND PN.ORIGIN <> ?"
              + "   AND PN.STATUS_ID <> ?"
              + "   AND CUSTOMERPNL.PRODUCT_ID = PNL.PRODUCT_ID"
              + "   AND CUSTOMERPNL.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID"
              + "   AND CUSTOMERPNL.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID)," + " \t\t\t\t CUSTOMERPNL.SYSTEMUSER_ID = ?,"
              + " \t\t\t\t CUSTOMERPNL.TIMESTAMP = ? " + " where CUSTOMERPNL.PRODUCT_ID = ? " + "and CUSTOMERPNL.SIZEDEFINITION_ID = ? and "
              + "CUSTOMERPNL.FINISHINGMETHOD_ID = ? and CUSTOMERPNL.PACKINGNOTE_ID = ?";

      stmtUpdate = con.prepareStatement(sqlUpdate);
      final List<PackingNoteLine> pnLines = pn.getAllPackingNoteLines();
      final long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());

      long productID = -1;
      long sizedefinitionID = -1;
      long finishingmethodID = -1;
      if (pnLines != null) {
        for (Iterator<PackingNoteLine> itForPNlines = pnLines.iterator(); itForPNlines.hasNext();) {
          PackingNoteLine pnl = itForPNlines.next();
          // Only lines flagged 'U' are recalculated, so new or deleted lines leave the customer
          // note untouched here. Each statement targets the customer line with the same product,
          // size and finishing method under pn.getBulkPackingNoteID().
          if (pnl.getDbFlag() == 'U') {
            productID = pnl.getProduct().getID();
            sizedefinitionID = pnl.getSizeDefinition().getID();
            finishingmethodID = pnl.getFinishingMethod().getID();

            int idx = 1;
            // The bind order follows the placeholders: origin, cancelled status, user, timestamp,
            // then the four WHERE keys.
            stmtUpdate.setLong(idx++, 16L);
            stmtUpdate.setLong(idx++, statusCancelled);
            stmtUpdate.setLong(idx++, getSysUserID());
            stmtUpdate.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmtUpdate.setLong(idx++, productID);
            stmtUpdate.setLong(idx++, sizedefinitionID);
            stmtUpdate.setLong(idx++, finishingmethodID);
            stmtUpdate.setLong(idx++, pn.getBulkPackingNoteID());
            stmtUpdate.executeUpdate();
          }
        }
      }


    } catch (final Exception e) {
      // Errors go to ExceptionHandlerServer rather than straight up from here. Rows already
      // updated in earlier loop passes stay in the caller's transaction.
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        if (stmtUpdate != null) {
          stmtUpdate.close();
        }
      } catch (final Exception e) {
        ExceptionHandlerServer.handle(e);
      }

    }

  }



  /**
   * Sets the status of the customer packing note to cancelled.
   *
   * @param pnID packing note id
   * @throws ServerArchipelException Exception
   */
  public void updateStatusCustomerPackingNote(Long pnID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try {
      final String sqlStatement = "update PACKINGNOTE PN   "
          + " set PN.STATUS_ID = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ? " + "\twhere PN.PACKINGNOTE_ID = ? AND PN.ORIGIN = ? ";
      stmt = con.prepareStatement(sqlStatement);

      int i = 1;
      // The WHERE clause only updates a note with origin 16, so a pnID of another origin changes
      // no row.
      stmt.setLong(i++, deliveryService.getStatus("PN", "40").getID());
      stmt.setLong(i++, getSysUserID());
      stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
      stmt.setLong(i++, pnID);
      stmt.setLong(i++, 16L);
      stmt.executeUpdate();

    } catch (final Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }


  /**
   * Checks whether a new or in-progress packing note is linked to the sales note.
   */
  public boolean hasPnNewInProgressLinked(long woID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
    long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
    try {
      // The status ids are concatenated into the SQL text, and only the sales note id is bound.
      String sqlStatement = "select 1\r\n" + "  from PACKINGNOTE PN\r\n" + "    where PN.SALESNOTE_ID = ?\r\n" + "  and PN.STATUS_ID in (" + statusNew
          + "," + statusInProgress + ")\r\n";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, woID);
      rs = stmt.executeQuery();
      // Any single new or in-progress note is enough to return true.
      return rs.next();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return false;
  }

  /**
   * Sums the delivered amount of the new and in-progress packing notes linked to the sales note.
   */
  public int getDeliveredAmtOnPnNewInProgressLinked(long woID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
    long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
    try {
      // SUM over no rows gives SQL NULL, and getInt reads that as 0. So a sales note with no open
      // notes returns 0, as does the fallback after an exception.
      String sqlStatement = "select sum(PNL.DELIVEREDAMOUNT)\r\n" + "  from PACKINGNOTE PN\r\n" + "  join PACKINGNOTELINE PNL\r\n"
          + "    on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID" + "    where PN.SALESNOTE_ID = ?\r\n" + "  and PN.STATUS_ID in (" + statusNew + ","
          + statusInProgress + ")\r\n";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, woID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        return rs.getInt(1);
      }

      return 0;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }

  /**
   * Cancels the new and in-progress packing notes linked to the sales note.
   */
  public void cancelPnNewInProgressLinked(long woID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
    long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
    long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
    try {
      // MERGE is used to cancel every new or in-progress note of the sales note in one statement.
      // The status ids are literals here, and the binds are ordered sales note, user, timestamp.
      String sqlStatement = "merge into PACKINGNOTE PN\r\n" + "using (select PN.PACKINGNOTE_ID\r\n" + "         from PACKINGNOTE PN\r\n"
          + "        where PN.SALESNOTE_ID = ?\r\n" + "          and PN.STATUS_ID in (" + statusNew + "," + statusInProgress + ")"
          + ") PN_NEW\r\n" + "on (PN_NEW.PACKINGNOTE_ID = PN.PACKINGNOTE_ID)\r\n" + "when matched then\r\n" + "  update set PN.STATUS_ID = "
          + statusCancelled + ", PN.SYSTEMUSER_ID = ? , PN.TIMESTAMP = ? ";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, woID);
      stmt.setLong(idx++, getSysUserID());
      stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

      // executeQuery is used to run the MERGE. The result set is only closed and never read.
      rs = stmt.executeQuery();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }


  private boolean hasCustomerPackingNote() {
    return systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERPACKINGNOTE);
  }

  /**
   * @param packingNoteID
   * @return <b><code>true</code></b> if the packing note is linked to A customer packing note
   * @throws ServerArchipelException
   */
  public boolean isLinkedToCustomerPackingNote(long packingNoteID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;

    try {
      // Returns true only when the note's BULKPACKINGNOTE_ID refers to a different note whose
      // origin is 16. A note pointing at itself does not count.
      sqlStatement =
          "SELECT 1 " + "  FROM PACKINGNOTE PN " + " WHERE PN.PACKINGNOTE_ID = ? " + "   AND PN.BULKPACKINGNOTE_ID IS NOT NULL "
              + "   AND PN.BULKPACKINGNOTE_ID = " + "       (SELECT PN1.PACKINGNOTE_ID " + "          FROM PACKINGNOTE PN1 " + "         WHERE PN1.PACKINGNOTE_ID = PN.BULKPACKINGNOTE_ID "
              + "           AND PN1.ORIGIN = 16 " + "          AND PN1.PACKINGNOTE_ID <> PN.PACKINGNOTE_ID " + ")";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, packingNoteID);
      rs = stmt.executeQuery();
      return rs.next();

    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
      // The SQLException is handled, then false is returned, so callers cannot tell a failure from
      // "not linked".
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }



  /**
   * @param customerPackingNoteID
   * @return <b><code>true</code></b> if the customer packing note has at least one processed linked packing note
   * @throws ServerArchipelException
   */
  public boolean isCustomerPNWithProcessedLinkedNotes(long customerPackingNoteID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;

    try {
      long processedPNStatusID = appServerCache.getStatusID("PN", "30", getSession().getLocale());

      // Only linked notes in status "30" count. One matching row is enough.
      sqlStatement =
          "SELECT 1  " + " FROM PACKINGNOTE PN  " + " WHERE PN.BULKPACKINGNOTE_ID = ?  " + " AND PN.STATUS_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerPackingNoteID);
      stmt.setLong(2, processedPNStatusID);
      rs = stmt.executeQuery();
      return rs.next();

    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }


  /**
   * Sets the customer packing notes whose linked notes are all cancelled to cancelled and recalculates
   * the ACTUALDELIVERY of their lines.
   * 
   * @param customerPNs customer packing notes list
   * @throws ServerArchipelException
   * 
   */

public void updateStatusCustomerPackingNoteWhenAllLinkedCancelled(List<Long> customerPNs) throws ServerArchipelException {
  Connection con = Transaction.getConnection();
  PreparedStatement stmt = null;
  String sqlStatement = null;
  Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
  try {
    long statusCancelledID = appServerCache.getStatusID("PN", "40", getSession().getLocale());
    // Status is concatenated into the SQL, while user and timestamp are binds, so the bind order
    // is user, timestamp, then one id per element of customerPNs. A customer note is cancelled
    // only if every linked note with another origin is cancelled. A note with no linked notes also
    // matches, because NOT EXISTS is true.
    sqlStatement = "update PACKINGNOTE PN\n" + 
        "set PN.STATUS_ID = " + statusCancelledID + ",\n "+
        "\t\t PN.SYSTEMUSER_ID = ?,\n" + 
        "\t\t PN.TIMESTAMP = ?\n" +"where PN.ORIGIN = 16\n" + 
        " and not exists (select 1 from PACKINGNOTE L\n" + 
        "         where L.ORIGIN <> 16\n"
        + "\t\t\t\t\t\tand L.BULKPACKINGNOTE_ID = PN.PACKINGNOTE_ID and L.STATUS_ID <> " + 
        statusCancelledID + ")\n " + 
        "\t\t\t\t\tand " + prepareConditionsForSqlInSplitted("PN.PACKINGNOTE_ID", customerPNs.size());
    stmt= con.prepareStatement(sqlStatement);
    int i = 1;
    stmt.setLong(i++, getSysUserID());
    stmt.setTimestamp(i++, timestamp);
    // The placeholder count built by prepareConditionsForSqlInSplitted must equal
    // customerPNs.size(). For two ids, indexes 3 and 4 carry them after user (1) and timestamp
    // (2).
    for (long l : customerPNs) {
      long pnID = l;
      stmt.setLong(i++, pnID);
    }
    stmt.executeUpdate();
    // The first statement is closed here because the variable is reused for the second one. The
    // finally block only closes whichever statement the variable holds last.
    stmt.close();
    //update customerPacking note
    sqlStatement = "update PACKINGNOTELINE CUSTOMERPNL\nset CUSTOMERPNL.ACTUALDELIVERY =  (select nvl(sum(PNL.ACTUALDELIVERY), 0)\n"
        + "   from PACKINGNOTE PN, PACKINGNOTELINE PNL\n"
        + " where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n"
        + "  and PN.BULKPACKINGNOTE_ID = CUSTOMERPNL.PACKINGNOTE_ID\n"
        + "  and PN.ORIGIN <> 16\n"
        + "  and PN.STATUS_ID <> " + statusCancelledID + "\n"
        + "  and CUSTOMERPNL.PRODUCT_ID = PNL.PRODUCT_ID\n"
        + "  and CUSTOMERPNL.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\n"
        + "  and CUSTOMERPNL.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID), "
        + " CUSTOMERPNL.SYSTEMUSER_ID = ?,\n"
        + "\tCUSTOMERPNL.TIMESTAMP = ?\n"
        + "where " + prepareConditionsForSqlInSplitted("CUSTOMERPNL.PACKINGNOTE_ID", customerPNs.size()); 
    stmt= con.prepareStatement(sqlStatement);
    i = 1;
    stmt.setLong(i++, getSysUserID());
    stmt.setTimestamp(i++, timestamp);
    for (long l : customerPNs) {
      long pnID = l;
      stmt.setLong(i++, pnID);
    }
    stmt.executeUpdate();
  } catch (SQLException e) {
    ExceptionHandlerServer.handle(e);
  }finally {
    DbUtils.close(stmt);
  }  
}


  /**
   * Updates DELIVEREDAMOUNT and DELIVEREDCOGQTY of the customer packing note lines from the linked packing note lines.
   * 
   * @param pnID CustomerPackingNoteID
   * @throws ServerArchipelException Exception
   */
  public void updateDeliveredQtyCustomerPackingNote(Long pnID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try {

      // Both subqueries filter the same way, which is why origin 16 and the cancelled status are
      // bound twice, in pairs, before the customer note id. With no matching linked lines, each
      // column becomes 0.
      String sqlStatement = "UPDATE PACKINGNOTELINE CUSTOMERPNL SET CUSTOMERPNL.DELIVEREDAMOUNT = "
          + "(SELECT NVL(SUM(PNL.DELIVEREDAMOUNT), 0) " + "   FROM PACKINGNOTE PN, PACKINGNOTELINE PNL"
          + "  WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID" + "   AND PN.BULKPACKINGNOTE_ID = CUSTOMERPNL.PACKINGNOTE_ID"
          + "   AND PN.ORIGIN <> ?" + "   AND PN.STATUS_ID <> ?"
          + "   AND CUSTOMERPNL.PRODUCT_ID = PNL.PRODUCT_ID"
          + "   AND CUSTOMERPNL.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID"
          + "   AND CUSTOMERPNL.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID), "
          + " CUSTOMERPNL.DELIVEREDCOGQTY = " + " (SELECT NVL(SUM(PNL.DELIVEREDCOGQTY), 0)"
          + "     FROM PACKINGNOTE PN, PACKINGNOTELINE PNL" + "    WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID"
          + "      AND PN.BULKPACKINGNOTE_ID = CUSTOMERPNL.PACKINGNOTE_ID" + "      AND PN.ORIGIN <> ?"
          + "      AND PN.STATUS_ID <> ?" + "      AND CUSTOMERPNL.PRODUCT_ID = PNL.PRODUCT_ID"
          + "      AND CUSTOMERPNL.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID"
          + "      AND CUSTOMERPNL.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID)"
          + "  WHERE CUSTOMERPNL.PACKINGNOTE_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      int i = 1;

      long statusCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());

      stmt.setLong(i++, 16L);
      stmt.setLong(i++, statusCancelled);
      stmt.setLong(i++, 16L);
      stmt.setLong(i++, statusCancelled);

      stmt.setLong(i++, pnID);

      stmt.executeUpdate();

    } catch (final Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }
  
  
  
  
  
  
  /**
   * @param processBUId the process business unit id
   * @param noRegularBags nr of regular bags
   * @return the number of extra bags the packing note must contain
   * @throws SQLException
   */
  public long getNumberOfExtraBags(long processBUId, int noRegularBags) throws SQLException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    long noExtraBags = 0;
    
    try {
      // An exact match on the bag count is used first. Failing that, the largest extra-bag value
      // among configured counts below noRegularBags is used, and otherwise 0. For example, with
      // rows for 10 and 20 bags and a request for 15, the value for 10 is returned. If both 10 and
      // 20 are stored with 2 and 3 extra bags, the max of rows below 15 is 2.
      String sqlStatement =
            "select coalesce((select e.numberofextrabags from extrabags e "
          + "             where e.businessunit_id = ? and e.numberofbags = ?),"
          + "            (select max(e.numberofextrabags) from extrabags e "
          + "             where e.businessunit_id = ? and e.numberofbags < ?),"
          + "            0) "
          + "  from dual ";
      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, processBUId);
      stmt.setInt(2, noRegularBags);
      stmt.setLong(3, processBUId);
      stmt.setLong(4, noRegularBags);


      rs = stmt.executeQuery();

      if (rs.next()) {
        // The query selects from dual, so exactly one row comes back and the value is never null,
        // because coalesce ends with 0.
        noExtraBags += rs.getInt(1);
      }

      return noExtraBags;

    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Gets the pack contents of the product of the packing note line from the <code>packcontents</code> table.
   * 
   * @param pnl packingNoteLine
   * @return An ArrayList
   */
  public ArrayList<RecallPNLCBean> getPackContentsForCreatePackingNote(PackingNoteLine pnl) throws SQLException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    RecallPNLCBean bean = null;
    ArrayList<RecallPNLCBean> contentLines = new ArrayList<>();

    String sqlPackContents = "select pc.product_id,\n" +
                             "       pc.sizedefinition_id,\n" + 
                             "       pc.finishingmethod_id,\n" +
                             "       pc.amount\n" +
                             "  from packcontents pc\n" + 
                             " where pc.pack_id = ?";


    try {
      stmt = con.prepareStatement(sqlPackContents);
      // The product of the line is used as the pack_id. Each content row found becomes one bean
      // for this line.
      stmt.setLong(1, pnl.getProduct().getID());
      rs = stmt.executeQuery();

      while (rs.next()) {
        bean = new RecallPNLCBean();
        bean.setPnlID(pnl.getID());
        bean.setProductID(rs.getLong(1));
        bean.setSizeID(rs.getLong(2));
        bean.setFmID(rs.getLong(3));
        bean.setSystemUser(getSysUserID());
        bean.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));

        // contains and indexOf depend on RecallPNLCBean.equals. Rows equal under it are merged by
        // adding their amounts, so duplicate product rows of 2 and 3 become one bean of 5. The
        // amount is set after the check, so it cannot affect the match.
        if (!contentLines.contains(bean)) {
          bean.setAmount(rs.getInt(4));

          contentLines.add(bean);
        } else {
          // add the amount to the line already in the list
          RecallPNLCBean existing = contentLines.get(contentLines.indexOf(bean));
          existing.setAmount(existing.getAmount() + rs.getInt(4));
        }
      }

      return contentLines;

    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Updates the pack contents in the table PACKINGNOTELINECONTENT
   * 
   * @param line PackingNoteLineContent
   * @return the total of rows updated
   */
  public int updatePackContentsForCreatePackingNote(RecallPNLCBean line) throws SQLException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    String sqlPNLCUpdate =
        "update PACKINGNOTELINECONTENT " + " set QUANTITY = ?, systemuser_id = ?, timestamp = ? "
            + "where PACKINGNOTELINE_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ?";

    try {
      stmt = con.prepareStatement(sqlPNLCUpdate);

      int index = 1;
      stmt.setDouble(index++, line.getAmount());
      stmt.setLong(index++, line.getSystemUser());
      stmt.setTimestamp(index++, line.getTimestamp());
      stmt.setLong(index++, line.getPnlID());
      stmt.setLong(index++, line.getProductID());
      stmt.setLong(index++, line.getSizeID());
      stmt.setLong(index++, line.getFmID());

      // The returned row count lets the caller decide whether an insert is needed. A result of 0
      // means no content row exists for that line and product key.
      return stmt.executeUpdate();

    } finally {
      DbUtils.close(stmt);
    }
  }


  /**
   * Inserts the pack contents into PACKINGNOTELINECONTENT
   * 
   * @param line PackingNoteLineContent
   */
  public void insertPackContentsForCreatePackingNote(RecallPNLCBean line) throws SQLException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    String sqlPNLCInsert = "insert into PACKINGNOTELINECONTENT"
        + "(PACKINGNOTELINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) "
        + "values (?, ?, ?, ?, ?, ?, ?) ";

    try {
      int index = 1;

      stmt = con.prepareStatement(sqlPNLCInsert);
      stmt.setLong(index++, line.getPnlID());
      stmt.setLong(index++, line.getProductID());
      stmt.setLong(index++, line.getSizeID());
      stmt.setLong(index++, line.getFmID());
      // The amount is written as a double, the same way as in the update above.
      stmt.setDouble(index++, line.getAmount());
      stmt.setLong(index++, line.getSystemUser());
      stmt.setTimestamp(index++, line.getTimestamp());

      stmt.execute();

    } finally {
      DbUtils.close(stmt);
    }
  }
}
