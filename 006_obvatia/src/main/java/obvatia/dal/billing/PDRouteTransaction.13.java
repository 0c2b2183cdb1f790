package obvatia.dal.billing;
import obvatia.bl.billing.RouteTransaction;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.dto.billing.DTOServiceRouteTransaction;
import obvatia.dto.billing.DTOVertexTaxRecalculationOnWebX;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> {

  @SuppressWarnings("unused")
  private static void getDTOVertexTaxRecalculationOnWebXFromRS(final ResultSet rs, final List<DTOVertexTaxRecalculationOnWebX> routeTransactionsList, int index)
      throws SQLException {
    // Columns are read in a fixed order starting at the given index, so the select feeding this
    // must list them in exactly this sequence; the last column is read without advancing the
    // index.
    final DTOVertexTaxRecalculationOnWebX dtoVertexTax = new DTOVertexTaxRecalculationOnWebX();
    dtoVertexTax.setInvoiceHeaderID(rs.getLong(index++));
    dtoVertexTax.setRouteControlID(rs.getLong(index++));
    dtoVertexTax.setStopID(rs.getLong(index++));
    dtoVertexTax.setInvoiceLineID(rs.getLong(index++));
    dtoVertexTax.setInvoiceLineTypeID(rs.getInt(index++));
    dtoVertexTax.setAmount(rs.getDouble(index++));
    // Flag columns hold "Y" for true; any other value, NULL included, becomes false.
    dtoVertexTax.setExtend("Y".equals(rs.getString(index++)));
    dtoVertexTax.setTotalTaxPercentage(rs.getDouble(index++));
    dtoVertexTax.setTotalTax(rs.getDouble(index++));
    dtoVertexTax.setRouteTransactionID(rs.getLong(index++));
    dtoVertexTax.setDoubleValue1(rs.getDouble(index++));
    dtoVertexTax.setDoubleValue6(rs.getDouble(index++));
    dtoVertexTax.setRouteTransactionTypeID(rs.getInt(index++));
    dtoVertexTax.setInvoiceAmountDecimals(rs.getInt(index++));
    dtoVertexTax.setRouteTransactionLinkedToExistingInvoiceLine("Y".equals(rs.getString(index)));
    routeTransactionsList.add(dtoVertexTax);
  }

  public void updateRouteTransactionForTaxLine(double doubleValue1, int routeTransactionType, long routeTransactionID, long reasonCodeID)
      throws ServerArchipelException {

    // The connection belongs to the surrounding transaction, so only the statement is closed here
    // and nothing is committed.
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      final String sqlStatement = " update ROUTETRANSACTION RT\n" + //
          "   set RT.DOUBLEVALUE1            = ?,\n" + //
          "       RT.ROUTETRANSACTIONTYPE_ID = ?,\n" + //
          "       RT.SYSTEMUSER_ID           = ?,\n" + //
          "       RT.TIMESTAMP               = ?,\n" + //
          "       RT.REASONCODE_ID           = ?\n" + //
          " where RT.ROUTETRANSACTION_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setDouble(index++, doubleValue1);
      stmt.setInt(index++, routeTransactionType);
      stmt.setLong(index++, getSysUserID());
      // The audit time is the application clock at call time, not the database clock.
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(index++, reasonCodeID);
      stmt.setLong(index, routeTransactionID);
      stmt.executeUpdate();
    } catch (final SQLException ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  public void updateApprovalStatusRouteTransaction(long routeTransactionId) throws ServerArchipelException {
    // IDs of zero or less are skipped without a database call.
    if (routeTransactionId <= 0) {
      return;
    }
    final Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      // The status 0 condition makes this a no-op for rows already approved or rejected, so
      // calling it twice keeps the first approver and time.
      final String sqlStatement = "update ROUTETRANSACTION RT\n" + //
          "   set RT.APPROVALSTATUS          = 1 ,\n" + //
          "       RT.APPROVEDBYSYSTEMUSER_ID = ?,\n" + //
          "       RT.APPROVALTIMESTAMP       = ?,\n" + //
          "       RT.SYSTEMUSER_ID \t\t\t\t\t = ?,\n" + //
          "       RT.TIMESTAMP       \t\t\t\t = ?\n" + //
          " where RT.ROUTETRANSACTION_ID = ? and RT.APPROVALSTATUS = 0";
      stmt = conn.prepareStatement(sqlStatement);
      int index = 1;
      // The same user ID is bound as approver and as last modifier; the two timestamps come from
      // separate clock reads and may differ by a millisecond.
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(index, routeTransactionId);
      stmt.executeUpdate();
    } catch (final SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  public void updateRouteTransactionsMultipleApprovalStatus(List<DTOServiceRouteTransaction> routeTransactions) throws ServerArchipelException {
    // An empty list returns before a connection or statement is touched; a null list is not
    // checked here.
    if (routeTransactions.isEmpty()) {
      return;
    }
    PreparedStatement stmt = null;
    final Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
    try {
      final Connection con = Transaction.getConnection();
      final String sqlStatement = "update ROUTETRANSACTION RT \n\r" + "set RT.APPROVALSTATUS = ?, " + //
          "\tRT.APPROVEDBYSYSTEMUSER_ID = ?, " + //
          " RT.APPROVALTIMESTAMP = ?, " + //
          " RT.SYSTEMUSER_ID = ?, " + //
          " RT.TIMESTAMP = ?" + //
          "\n\r where RT.ROUTETRANSACTION_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      for (final DTOServiceRouteTransaction rt : routeTransactions) {
        // The statement is prepared once and reused for every row, so the parameter index restarts
        // at 1 for each transaction; one shared timestamp keeps the whole batch on the same time.
        index = 1;
        stmt.setInt(index++, rt.getApprovalStatus());
        // The approver and approval time are stamped only when the new status is 1; any other
        // status clears both columns to NULL, so setting a row back to 0 also removes its earlier
        // approval.
        if (rt.getApprovalStatus() == 1) {
          stmt.setLong(index++, getSysUserID());
          stmt.setTimestamp(index++, timestamp);
        } else {
          stmt.setNull(index++, Types.NUMERIC);
          stmt.setNull(index++, Types.TIMESTAMP);
        }
        stmt.setLong(index++, getSysUserID());
        stmt.setTimestamp(index++, timestamp);
        stmt.setLong(index, rt.getID());
        stmt.executeUpdate();
      }
    } catch (final SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  public List<DTONumber> getDTOCountsOfRouteTransactionsToBeCancelledList(long stopID) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    final List<DTONumber> list = new ArrayList<>();
    try {
      // Parameter order follows the text: the language ID is bound into the description sub-select
      // first, and the stop ID in the shared FROM/WHERE fragment second. Reordering the SELECT
      // parts would shift these indexes.
      final String sqlStatement = "select RTT.ROUTETRANSACTIONTYPE_ID,        count(RTT.ROUTETRANSACTIONTYPE_ID),  \t\t\t" + //
          "NVL(" + getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", " ? ") + //
          " , RTT.FACTORYDESCRIPTION) ROUTETRANSACTIONTYPE_DESC " + getSqlRouteTransactionsToBeCancelled() + //
          " group by RTT.ROUTETRANSACTIONTYPE_ID, RT.ROUTETRANSACTIONTYPE_ID, RTT.FACTORYDESCRIPTION";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
      stmt.setLong(idx, stopID);
      rs = stmt.executeQuery();
      while (rs.next()) {
        // Each row carries the type ID, how many pending transactions of that type the stop has,
        // and the description, which falls back to the factory text when the sub-select gives
        // NULL.
        list.add(new DTONumber(rs.getLong(1), rs.getLong(2), rs.getString(3)));
      }
    } catch (final SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return list;
  }

  /**
   * Shared FROM/WHERE fragment for the count query and the reject update, so both act on the same
   * rows: transactions on one stop, with a category other than 1, still at approval status 0. It
   * holds one placeholder, the stop ID.
   */
  private static String getSqlRouteTransactionsToBeCancelled() {
    return "  from ROUTETRANSACTION RT" + //
        "   join ROUTETRANSACTIONTYPE RTT" + //
        "     on RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID" + //
        "  where RT.STOP_ID = ?" + //
        "    and RTT.ROUTETRANSACTIONCATEGORY_ID <> 1" + //
        "   and RT.APPROVALSTATUS = 0";
  }

  public void rejectRTWearerMaintenance(long stopID) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      // The inner select reuses the fragment, so only pending transactions of that stop are set to
      // status 2; rows already approved or rejected are left alone.
      stmt = con.prepareStatement("update ROUTETRANSACTION RT " + //
          "   set RT.APPROVALSTATUS          = 2," + //
          "        RT.APPROVEDBYSYSTEMUSER_ID = ?," + //
          "        RT.APPROVALTIMESTAMP       = ?," + //
          "         RT.SYSTEMUSER_ID \t\t\t\t\t = ?," + //
          "        RT.TIMESTAMP               = ?" + //
          "  where RT.ROUTETRANSACTION_ID in" + //
          "        (select RT.ROUTETRANSACTION_ID " + //
          getSqlRouteTransactionsToBeCancelled() + //
          "\t\t\t\t)");
      int idx = 1;
      final Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
      stmt.setLong(idx++, getSysUserID());
      stmt.setTimestamp(idx++, timestamp);
      stmt.setLong(idx++, getSysUserID());
      stmt.setTimestamp(idx++, timestamp);
      stmt.setLong(idx, stopID);
      stmt.executeUpdate();
      stmt.close();
    } catch (final SQLException ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(stmt);
    }
  }

  public boolean isLossAdjustOrDamageChargeInvoiceLine(long invoiceLineID) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean result = false;
    try {
      final String sqlStatement = "select 1" + //
          "  from ROUTETRANSACTION RT\r\n" + //
          "  join ROUTETRANSACTIONTYPE RTT on RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID\r\n" + //
          " where RT.INVOICELINE_ID = ?\r\n" + //
          "   and RTT.ROUTETRANSACTIONCATEGORY_ID = ?\r\n" + //
          "   and RT.ROUTETRANSACTIONTYPE_ID in (?, ?)\r\n" + //
          "   and RT.APPROVALSTATUS = ?";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, invoiceLineID);
      // Category, the two type IDs and the approval status are bound as parameters rather than
      // written into the SQL text; only the invoice line varies between calls.
      stmt.setInt(index++, 1);
      stmt.setInt(index++, 703);
      stmt.setInt(index++, 705);
      stmt.setInt(index, 1);
      rs = stmt.executeQuery();
      // True when at least one matching row exists; the row content is never read.
      result = rs.next();
    } catch (final SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  public void updateNewRouteForUndeliverableStop(List<Long> rtIds) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      final String sqlStatement = "UPDATE routetransaction rt" + //
          "    SET rt.numbervalue3 = 0," + //
          "        rt.systemuser_id      = ?," + //
          "        rt.timestamp          = ?" + //
          "  WHERE " + prepareConditionsForSqlInSplitted("rt.routetransaction_id", rtIds, rtIds.size());
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(idx, Timestamp.valueOf(LocalDateTime.now()));
      stmt.executeUpdate();
    } catch (final Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  public Map<Integer, List<Long>> getCustomerNumbersByRouteTransactionCategory(long rcId) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    final Map<Integer, List<Long>> result = new HashMap<>();
    try {
      final String sqlStatement = "select RTC.ROUTETRANSACTIONCATEGORY_ID," + //
          "        nvl(CS.CUSTOMERNUMBER, CR.CUSTOMERNUMBER)" + //
          "   from ROUTETRANSACTION RT" + //
          "   join ROUTETRANSACTIONTYPE RTT on RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID" + //
          "   join ROUTETRANSACTIONCATEGORY RTC on RTC.ROUTETRANSACTIONCATEGORY_ID = RTT.ROUTETRANSACTIONCATEGORY_ID" + //
          "   left join STOP S on RT.STOP_ID = S.STOP_ID" + //
          "   left join CUSTOMER CS on S.CUSTOMER_LINK_ID = CS.CUSTOMER_ID" + //
          "   left join CUSTOMER CR on RT.CUSTOMER_LINK_ID = CR.CUSTOMER_ID" + //
          "  where RT.ROUTECONTROL_ID = ?" + //
          "    and RT.PROCESSEDSTATUS = 3" + //
          "  group by RTC.ROUTETRANSACTIONCATEGORY_ID, nvl(CS.CUSTOMERNUMBER, CR.CUSTOMERNUMBER)";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, rcId);
      rs = stmt.executeQuery();
      while (rs.next()) {
        int idx = 1;
        final int rtCategId = rs.getInt(idx++);
        // Rows come grouped by category and customer number, so each list holds distinct customer
        // numbers for its category. A NULL customer number from both outer joins is read by
        // getLong as 0.
        final List<Long> custNbList = result.computeIfAbsent(rtCategId, k -> new ArrayList<>());
        custNbList.add(rs.getLong(idx));
      }
    } catch (final Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }


  /**
   * Sets NUMBERVALUE6 to 18 (deleted) on the RouteTransactions linked to the given invoice lines.
   *
   * @param invoiceLineIDs the IDs of the invoice lines
   *
   * @throws ServerArchipelException
   */
  public void updateRouteTransactionsForDeletedInvoiceTaxLines(List<Long> invoiceLineIDs) throws ServerArchipelException {

    // Null or empty input returns early, which also avoids building an empty IN condition.
    if (ABSCollectionsUtils.isEmpty(invoiceLineIDs)) {
      return;
    }

    final Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    // One timestamp is taken before the statement is built and is shared by every updated row.
    final Timestamp timestamp = new Timestamp(System.currentTimeMillis());

    try {
      final String sqlStatement = " update ROUTETRANSACTION RT" + //
          "     set RT.NUMBERVALUE6        = 18," + //
          "         RT.SYSTEMUSER_ID       = ?," + //
          "         RT.TIMESTAMP           = ?" + //
          "   where " + prepareConditionsForSqlInSplitted("RT.INVOICELINE_ID", invoiceLineIDs, invoiceLineIDs.size());

      stmt = conn.prepareStatement(sqlStatement);

      int index = 1;
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index, timestamp);
      stmt.executeUpdate();

    } catch (SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);
    } finally {
      DbUtils.close(stmt);
    }
  }
}
