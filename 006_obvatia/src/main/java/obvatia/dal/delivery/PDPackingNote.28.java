package obvatia.dal.delivery;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

  /**
   * For a given date get the route controls in which the selected customers are included
   *
   * @param deliveryDate date when products are delivered
   * @param customers    IDs of the customers to filter on; null or empty for no filter
   */
  public ArrayList<RouteControl> getRouteControlForSelectedDeliveryDate(Date deliveryDate, List<Long> customers) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    RouteControl rc = null;
    ArrayList<RouteControl> routeControls = new ArrayList<>();
    int index = 1;
    String sqlIn = "";
    StringBuilder result = new StringBuilder("");
    // IDs are placed in the SQL text as numbers, not bound; with no customers the IN clause is
    // left out and every stop on that date counts.
    if (customers != null && !customers.isEmpty()) {
      ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{" AND s.customer_link_id IN ("});
      for (int i = 0; i < customers.size(); i++) {
        ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{String.valueOf(customers.get(i)) + (i == customers.size() - 1 ? "" : ", ")});
      }
      ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{") "});
    }
    sqlIn = sqlIn + result.toString();
    try {
      String sqlStatement = " SELECT DISTINCT (rc.routecontrol_id),\n" +
              "                rc.pocketpcstatus,\n" +
              "                rc.packingstatus,\n" +
              "                rc.soilcountstatus,\n" +
              "                rc.route_id,\n" +
              "                rc.invoicesgenerated,\n" +
              "                rc.plant_id,\n" +
              "                (SELECT r.routenumber\n" +
              "                   FROM route r\n" +
              "                  WHERE r.route_id = rc.route_id) routeNo, \n" +
              "                (SELECT r.description\n" +
              "                   FROM route r\n" +
              "                  WHERE r.route_id = rc.route_id) routeDesc \n" +
              "  FROM routecontrol rc,\n" +
              "       stop         s\n" +
              " WHERE rc.routecontrol_id = s.routecontrol_id\n" +
              "   AND rc.originaldrivingdate = ? \n" + sqlIn;
      stmt = con.prepareStatement(sqlStatement);
      // Only the date is bound here; index is reset for every row that is read.
      stmt.setDate(index, deliveryDate);
      rs = stmt.executeQuery();
      // DISTINCT on routecontrol_id removes the duplicates the stop join would otherwise give, one
      // per stop.
      while (rs.next()) {
        index = 1;
        rc = new RouteControl(rs.getLong(index++));
        rc.setPocketPCStatus(rs.getInt(index++));
        rc.setPackingstatus(rs.getInt(index++));
        rc.setSoilcountstatus(rs.getInt(index++));
        rc.setRoute(new Route(rs.getLong(index++)));
        rc.setInvoicesGenStatus(rs.getInt(index++));
        rc.setPlant(new Plant(rs.getInt(index++)));
        rc.getRoute().setRouteNumber(rs.getInt(index++));
        rc.getRoute().setDescription(rs.getString(index));
        routeControls.add(rc);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return routeControls;
  }

  public ArrayList getCollectionForSalesOrders(SelectionCriteria sc)
          throws ServerArchipelException {
    // Invoice status IDs are looked up per locale and placed into the SQL as literals when a test
    // or final invoice condition is present.
    long testInvoiceStatus = appServerCache.getStatusID("IN", "1", getSession().getLocale());
    long finalInvoiceStatus = appServerCache.getStatusID("IN", "2", getSession().getLocale());
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ArrayList al = null;
    ResultSet rs = null;
    try {
      String sqlStatement1 = "select distinct (A.PACKINGNOTE_ID),\r\n" +
              "                A.ORIGIN,\r\n" +
              "                A.NOTENUMBER,\r\n" +
              "                A.TIMESTAMP,\r\n" +
              "                A.CREATIONTIMESTAMP,\r\n" +
              "                A.INVOICESTATUS,\r\n" +
              "                A.EMAILSTATUS,\r\n" +
              "                A.EMAILMAYBESENT,\r\n" +
              "                A.DELIVERYDATE,\r\n" +
              "                A.PRODUCTIONDATE,\r\n" +
              "                A.STATUS_ID,\r\n" +
              "                PNL.INVOICEHEADER_ID,\r\n" +
              "                (select IH.INVOICENUMBER\r\n" +
              "                   from INVOICEHEADER IH\r\n" +
              "                  where IH.INVOICEHEADER_ID = PNL.INVOICEHEADER_ID),\r\n" +
              "                CP.DISTRIBUTIONPOINT_ID,\r\n" +
              "                CP.DISTRIBUTIONPOINTNUMBER,\r\n" +
              "                CP.DESCRIPTION,\r\n" +
              "                DEPT.DEPARTMENT_ID,\r\n" +
              "                DEPT.DEPARTMENTNUMBER,\r\n" +
              "                DEPT.DESCRIPTION,\r\n" +
              "                C.CUSTOMER_ID,\r\n" +
              "                C.CUSTOMERNUMBER,\r\n" +
              "                C.NAME,\r\n" +
              "                DV.DELIVERYPOINT_ID,\r\n" +
              "                DV.CODE,\r\n" +
              "                DV.DESCRIPTION,\r\n" +
              "                PLANT.PLANTDEPARTMENT_ID,\r\n" +
              "                PLANT.CODE,\r\n" +
              "                PLANT.DESCRIPTION,\r\n" +
              "                A.EMPLOYEE_ID,\r\n" +
              "                (select EMP.NAME\r\n" +
              "                   from EMPLOYEE EMP\r\n" +
              "                  where EMP.EMPLOYEE_ID = A.EMPLOYEE_ID),\r\n" +
              "                A.INVOICEBUSINESSUNIT_ID,\r\n" +
              "                A.PARCELTRACECODE\r\n" +
              "  from WORKORDERLINE WL\r\n" +
              "  join WORKORDER WO\r\n" +
              "    on WO.WORKORDER_ID = WL.WORKORDER_ID\r\n" +
              "  join PACKINGNOTE A\r\n" +
              "    on A.SALESNOTE_ID = WO.WORKORDER_ID\r\n" +
              "  join PACKINGNOTELINE PNL\r\n" +
              "    on PNL.PACKINGNOTE_ID = A.PACKINGNOTE_ID\r\n" +
              "   and PNL.PRODUCT_ID = WL.PRODUCT_LINK_ID\r\n" +
              "   and PNL.SIZEDEFINITION_ID = WL.SIZEDEFINITION_LINK_ID\r\n" +
              "   and PNL.FINISHINGMETHOD_ID = WL.FINISHINGMETHOD_ID,\r\n" +
              " DISTRIBUTIONPOINT CP, DEPARTMENT DEPT, CUSTOMER C, DELIVERYPOINT DV,\r\n" +
              " PLANTDEPARTMENT PLANT\r\n" +
              " where CP.DISTRIBUTIONPOINT_ID = A.DISTRIBUTIONPOINT_ID\r\n" +
              "   and DEPT.DEPARTMENT_ID = CP.DEPARTMENT_ID\r\n" +
              "   and DEPT.CUSTOMER_ID = C.CUSTOMER_ID\r\n" +
              "   and DV.DELIVERYPOINT_ID = A.DELIVERYPOINT_ID\r\n" +
              "   and PLANT.PLANTDEPARTMENT_ID = A.PLANTDEPARTMENT_ID\r\n";
      // This branch reaches packing note lines through GARMENTSALESHISTORY, while sqlStatement1
      // matches lines to work order lines by product, size definition and finishing method; the
      // results of both are combined.
      String sqlStatement = " SELECT distinct(A.PACKINGNOTE_ID), A.ORIGIN, A.NOTENUMBER, A.TIMESTAMP, A.CREATIONTIMESTAMP, A.INVOICESTATUS, A.EMAILSTATUS, A.EMAILMAYBESENT, \n" +
              "                  A.DELIVERYDATE, A.PRODUCTIONDATE, A.STATUS_ID,  \n" +
              "                  PNL.INVOICEHEADER_ID, (SELECT IH.INVOICENUMBER FROM INVOICEHEADER IH WHERE IH.INVOICEHEADER_ID = PNL.INVOICEHEADER_ID),\n" +
              "                  CP.DISTRIBUTIONPOINT_ID, CP.DISTRIBUTIONPOINTNUMBER, CP.DESCRIPTION,\n" +
              "                  DEPT.DEPARTMENT_ID, DEPT.DEPARTMENTNUMBER, DEPT.DESCRIPTION, \n" +
              "                  C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME,       \n" +
              "                  DV.DELIVERYPOINT_ID, DV.CODE, DV.DESCRIPTION, \n" +
              "                  PLANT.PLANTDEPARTMENT_ID, PLANT.CODE, PLANT.DESCRIPTION, \n" +
              "                  A.EMPLOYEE_ID,   (SELECT EMP.NAME FROM EMPLOYEE EMP WHERE EMP.EMPLOYEE_ID = A.EMPLOYEE_ID), A.INVOICEBUSINESSUNIT_ID, A.PARCELTRACECODE \n" +
              "           FROM WORKORDERLINE WL ,GARMENTSALESHISTORY GH,  \n" +
              "                PACKINGNOTE A ,\n" +
              "                PACKINGNOTELINE PNL ,\n" +
              "                DISTRIBUTIONPOINT CP, DEPARTMENT DEPT, CUSTOMER C, DELIVERYPOINT DV, PLANTDEPARTMENT PLANT \n" +
              "           WHERE GH.WORKORDERLINE_ID = WL.WORKORDERLINE_ID \n" +
              "                 AND PNL.PACKINGNOTELINE_ID = GH.PACKINGNOTELINE_ID \n" +
              "                 AND A.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID \n" +
              "                 AND CP.DISTRIBUTIONPOINT_ID = A.DISTRIBUTIONPOINT_ID \n" +
              "                 AND DEPT.DEPARTMENT_ID = CP.DEPARTMENT_ID \n" +
              "                 AND DEPT.CUSTOMER_ID = C.CUSTOMER_ID \n" +
              "                 AND DV.DELIVERYPOINT_ID = A.DELIVERYPOINT_ID \n" +
              "                 AND PLANT.PLANTDEPARTMENT_ID = A.PLANTDEPARTMENT_ID";
      // Each special condition is turned into literal SQL and then removed from sc, so getSQLWhere
      // and doBindVariables never see it; removing it after building the where clause would leave
      // the binding counts wrong.
      SelectionCriteria.ConditionObject co = null;
      if (sc != null) {
        co = sc.getConditionForField("testinvoice");
        if (co != null) {
          sqlStatement = sqlStatement + " AND EXISTS (SELECT 1 \n" +
                  "             FROM PACKINGNOTELINE PNL, INVOICEHEADER M \n" +
                  "             WHERE PNL.PACKINGNOTE_ID = A.PACKINGNOTE_ID \n" +
                  "                   AND PNL.INVOICEHEADER_ID = M.INVOICEHEADER_ID \n" +
                  "                   AND M.STATUS_ID = " + testInvoiceStatus + " ) ";
          sc.removeCondition(co);
        }
        co = sc.getConditionForField("finalinvoice");
        if (co != null) {
          sqlStatement = sqlStatement + " AND EXISTS (SELECT 1 \n" +
                  "             FROM PACKINGNOTELINE L, INVOICEHEADER M \n" +
                  "             WHERE L.PACKINGNOTE_ID = A.PACKINGNOTE_ID \n" +
                  "                   AND L.INVOICEHEADER_ID = M.INVOICEHEADER_ID \n" +
                  "                   AND M.STATUS_ID = " + finalInvoiceStatus + " ) ";
          sc.removeCondition(co);
        }
        co = sc.getConditionForField("invoiceNumberForPackingNote");
        long invoiceNumberForPackingNote = -1L;
        if (co != null) {
          // A missing value or a negative number means no invoice number filter, but the condition
          // is still removed.
          invoiceNumberForPackingNote = co.getValue() != null ? (Long) co.getValue() : -1L;
          if (invoiceNumberForPackingNote >= 0L) {
            sqlStatement = sqlStatement + " AND EXISTS (SELECT 1 \n" +
                    "             FROM PACKINGNOTELINE PNL, INVOICEHEADER M \n" +
                    "             WHERE PNL.PACKINGNOTE_ID = A.PACKINGNOTE_ID \n" +
                    "                   AND PNL.INVOICEHEADER_ID = M.INVOICEHEADER_ID \n" +
                    "                   AND M.INVOICENUMBER = " + invoiceNumberForPackingNote + ") \n ";
          }
          sc.removeCondition(co);
        }
      }
      String sqlWhere = getSQLWhere(sc);
      // The same where clause is appended to both statements, so its conditions must refer only to
      // aliases both share (A, PNL, CP, DEPT, C, DV, PLANT, WL).
      sqlStatement1 = addSqlWhereToStatement(sqlStatement1, sqlWhere);
      sqlStatement = addSqlWhereToStatement(sqlStatement, sqlWhere);
      // UNION ALL keeps duplicates across both branches; repeats are dropped later by the contains
      // check on the list, not by the database.
      sqlStatement = sqlStatement + " union all\r\n" + sqlStatement1;
      // The text now holds sqlStatement's parameters followed by sqlStatement1's, so the same
      // conditions are bound twice; the second round starts right after the count of markers the
      // first round used.
      stmt = con.prepareStatement(sqlStatement);
      // When there is no where clause, nothing is bound, so no condition may carry a parameter
      // marker in that case.
      if (sqlWhere != null) {
        int i = 1;
        doBindVariables(i, stmt, sc);
        doBindVariables(sc.getNoOfConditionsUsedToBindVariables() + i, stmt, sc);
      }
      rs = stmt.executeQuery();
      al = new ArrayList();
      while (rs.next()) {
        int idx = 1;
        long id = rs.getLong(idx++);
        PackingNote packingNote = new PackingNote(id);
        packingNote.setOrigin(rs.getInt(idx++));
        packingNote.setNoteNumber(rs.getLong(idx++));
        packingNote.setTimestamp(rs.getTimestamp(idx++));
        packingNote.setCreationTimestamp(rs.getTimestamp(idx++));
        packingNote.setInvoiceStatus(rs.getInt(idx++));
        packingNote.setEmailStatus(rs.getInt(idx++));
        packingNote.setEmailMayBeSent("Y".equals(rs.getString(idx++)));
        packingNote.setDeliveryDate(rs.getDate(idx++));
        packingNote.setProductionDate(rs.getDate(idx++));
        packingNote.setStatus(new Status(rs.getLong(idx++)));
        genericLoadInfo(packingNote.getStatus());
        // The invoice header id and invoice number are two columns; when the id is null the number
        // column is skipped with idx++ so the following reads stay aligned.
        id = rs.getLong(idx++);
        if (rs.wasNull()) {
          packingNote.setInvoiceHeaderShortCut(null);
          idx++;
        } else {
          packingNote.setInvoiceHeaderShortCut(new InvoiceHeader(id));
          packingNote.getInvoiceHeaderShortCut().setInvoiceNumber(rs.getLong(idx++));
        }
        packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
        packingNote.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
        packingNote.getDistributionPoint().setDescription(rs.getString(idx++));
        packingNote.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
        packingNote.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
        packingNote.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
        packingNote.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(idx++)));
        packingNote.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(idx++));
        packingNote.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(idx++));
        packingNote.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
        packingNote.getDeliveryPoint().setCode(rs.getString(idx++));
        packingNote.getDeliveryPoint().setDescription(rs.getString(idx++));
        packingNote.setPlantDepartment(new PlantDepartment(rs.getLong(idx++)));
        packingNote.getPlantDepartment().setCode(rs.getString(idx++));
        packingNote.getPlantDepartment().setDescription(rs.getString(idx++));
        // Same null handling as for the invoice header: with no employee the name column is
        // skipped to keep the column index in step.
        id = rs.getLong(idx++);
        if (rs.wasNull()) {
          packingNote.setEmployee(null);
          idx++;
        } else {
          packingNote.setEmployee(new Employee(id));
          packingNote.getEmployee().setName(rs.getString(idx++));
        }
        packingNote.setInvoiceBU(new BusinessUnit(rs.getLong(idx++)));
        packingNote.setParcelTraceCode(rs.getString(idx++));
        // This drops notes already present in the list; it only works if PackingNote equality
        // compares ids. Each contains call scans the whole list, so the cost grows with the square
        // of the row count.
        if (!al.contains(packingNote)) {
          al.add(packingNote);
        }
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    // Returns null if an SQLException was handled before the list was created.
    return al;
  }

  public boolean isTransportCostCalculated(long idSalesNote)
          throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean result = false;
    try {
      con = Transaction.getConnection();
      String sqlStatement = "SELECT 1 FROM PACKINGNOTE PN WHERE PN.ORIGIN = ? AND PN.CALCULATETRANSPORTCOSTS = ? AND PN.SALESNOTE_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      // Only notes with origin 11 and CALCULATETRANSPORTCOSTS 'Y' count; true if at least one
      // matches the sales note.
      stmt.setLong(1, 11L);
      stmt.setString(2, "Y");
      stmt.setLong(3, idSalesNote);

      rs = stmt.executeQuery();
      result = rs.next();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  /**
   * get the packing notes of the given work orders for which the transport costs were not calculated yet
   *
   * @param workOrders IDs of the work orders
   * @param startDate  starting date
   * @param endDate    ending date
   */
  public ArrayList getPackingNotesForTransportCost(ArrayList workOrders, Date startDate, Date endDate)
          throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ArrayList al = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select distinct \n" +
              " pn.salesnote_id, pn.packingnote_id,\n" +
              "       pn.notenumber,\n" +
              "       pn.deliverydate,\n" +
              "       pn.processbusinessunit_id\n" +
              "  from packingnote pn, packingnoteline pnl, garmentsaleshistory gsh\n" +
              " where pn.packingnote_id = pnl.packingnote_id\n" +
              "   and pnl.packingnoteline_id = gsh.packingnoteline_id\n" +
              "   and gsh.invoiceheader_id is null\n" +
              "   and pn.salesnote_id in ( " + getParams(workOrders.size()) + " )\n" +
              "   and pn.calculatetransportcosts = 'Y'\n" +
              "   and not exists (select 1 from garmentsaleshistory gsh1, workorderline wol1 where gsh1.invoiceheader_id is not null \n" +
              "           and gsh1.workorderline_id = wol1.workorderline_id and wol1.workorder_id = pn.salesnote_id )\n" +
              "        \n" +
              ((startDate != null) && (endDate != null) ? " and pn.deliverydate >= ? and pn.deliverydate <= ? " : "") +
              "     order by pn.salesnote_id, pn.packingnote_id";
      stmt = con.prepareStatement(sqlStatement);

      int j;
      for (j = 0; j < workOrders.size(); j++) {
        stmt.setLong(j + 1, (Long) workOrders.get(j));
      }
      // After the loop j equals the list size, so the increment makes it size + 1, the first
      // position after the work order markers. For example, with 3 work orders the dates go into
      // positions 4 and 5.
      j++;
      if (startDate != null && endDate != null) {
        stmt.setDate(j++, startDate);
        stmt.setDate(j++, endDate);
      }
      rs = stmt.executeQuery();

      al = new ArrayList();
      while (rs.next()) {
        int idx = 1;

        long salesNoteid = rs.getLong(idx++);
        PackingNote packingNote = new PackingNote(rs.getLong(idx++));
        packingNote.setSalesNote(new WorkOrder(salesNoteid));
        packingNote.setNoteNumber(rs.getLong(idx++));
        packingNote.setDeliveryDate(rs.getDate(idx++));
        packingNote.setProcessBU(new BusinessUnit(rs.getLong(idx++)));
        al.add(packingNote);

      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return al;
  }

  /**
   * creates a collection of bagTags for the specified route control
   *
   * @param rc          reference to route control
   * @param minPlantDep lowest plant department code, or null for no lower bound
   * @param maxPlantDep highest plant department code, or null for no upper bound
   */
  public ArrayList getBagTagsForRouteControl(RouteControl rc, String minPlantDep, String maxPlantDep) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long statusIDCANCELLED = appServerCache.getStatusID("PN", "40", getSession().getLocale());
    long statusIDPrepackingnote = appServerCache.getStatusID("PN", "60", getSession().getLocale());
    // Parameter order follows the text: the two status markers in the subquery come first, then
    // the optional plant department bounds, then the statuses again, then the route control id.
    // The bind sequence below must match this order.
    String sqlStatement = "SELECT PN.NOTENUMBER, PN.DELIVERYPOINT_ID, SUBSTR( BT.PRIMARYID, -2, 2), BT.EXTRABAG, (SELECT COUNT(1) FROM PACKINGNOTE PNN, BAGTAG BTT WHERE PNN.ROUTECONTROL_ID=PN.ROUTECONTROL_ID AND PNN.DELIVERYPOINT_ID =PN.DELIVERYPOINT_ID AND BTT.PACKINGNOTE_ID=PNN.PACKINGNOTE_ID AND PNN.STATUS_ID NOT IN (?, ?) AND BTT.EXTRABAG='N') FROM PACKINGNOTE PN, PLANTDEPARTMENT PD, BAGTAG BT WHERE PN.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID " +
            (minPlantDep != null ? (" AND LEFTPAD(PD.CODE, " + getCodeLength() + ", '0') >= ? ") : " ") +
            (maxPlantDep != null ? (" AND LEFTPAD(PD.CODE, " + getCodeLength() + ", '0') <= ? ") : " ") +
            "AND BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STATUS_ID NOT IN (?, ?) AND PN.ROUTECONTROL_ID = ? ORDER BY PN.DELIVERYPOINT_ID, PN.NOTENUMBER ";
    try {

      stmt = con.prepareStatement(sqlStatement);
      int i = 1;
      stmt.setLong(i++, statusIDCANCELLED);
      stmt.setLong(i++, statusIDPrepackingnote);
      if (minPlantDep != null) {
        stmt.setString(i++, (String) lpadForCode("code", minPlantDep));
      }
      if (maxPlantDep != null) {
        stmt.setString(i++, (String) lpadForCode("code", maxPlantDep));
      }
      stmt.setLong(i++, statusIDCANCELLED);
      stmt.setLong(i++, statusIDPrepackingnote);
      stmt.setLong(i++, rc.getID());
      ArrayList al = new ArrayList();
      rs = stmt.executeQuery();
      while (rs.next()) {
        i = 1;
        BagTag bt = new BagTag();
        bt.setPackingNote(new PackingNote());
        bt.getPackingNote().setNoteNumber(rs.getLong(i++));
        bt.getPackingNote().setDeliveryPoint(new DeliveryPoint(rs.getLong(i++)));
        bt.setPrimaryID(rs.getString(i++));
        bt.setExtraBag("Y".equals(rs.getString(i++)));
        bt.setPriority(rs.getInt(i++));
        al.add(bt);
      }
      return al;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // After a handled exception the caller receives null, not an empty list.
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

}
