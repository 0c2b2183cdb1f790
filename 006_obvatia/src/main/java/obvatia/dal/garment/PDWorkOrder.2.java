package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {

  public ArrayList getCollectionForLeanliftExport(long[] poWO) {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = new ArrayList();
    WearerEmployment we = null;
    Wearer w = null;
    StringBuilder ids = new StringBuilder("");

    for (int i = 0; i < poWO.length; i++) {
      ids.append(String.valueOf(poWO[i]) + ", ");
    }
    // the trailing -1 keeps the IN list valid when no ids are given
    ids.append("-1");

    try {
      String sqlStatement = "select coalesce(c.legacycustomernumber, to_char(c.customernumber)), " +
          "        coalesce(dep.legacydepartmentcode, to_char(dep.departmentnumber))," +
          "        w.wearernumber, wo.workordernumber," +
          "        coalesce(p.legacyproductcode, p.code), " +
          "        pd.description, " +
          "        coalesce(s.legacysizecode, s.code)," +
          "        (case when q.newgarment = 'Y' then 'N' else 'G' end), sum(wolr.quantity), "  +
          "        coalesce((select min(rpad(srl.rowcode, 12, ' ') || rpad(srl.locationcode, 12, ' '))" +
          "          from workorderline wolx, workorderlinereservation wolrx, stockquantity sq, stockroomlocation srl" +
          "          where wolx.workorderline_id = wolrx.workorderline_id and" +
          "                wolrx.stockreservationpergrade_id = sq.stockreservationpergrade_id and" +
          "                sq.stockroomlocation_id = srl.stockroomlocation_id and" +
          "                wolx.workorder_id = wo.workorder_id" +
          "          group by wolx.workorder_id), rpad(' ', 24)), w.remark " +
          "  from workorder wo, weareremployment we, wearer w, customer c, distributionpoint dip, department dep," +
          "        workorderline wol, workorderlinereservation wolr, stockreservationpergrade srpg, " +
          "        qualitygrade q, product p left outer join product_desc pd on p.product_id = pd.product_id and pd.language_id = ?, sizedefinition s" +
          "  where wo.weareremployment_link_id = we.weareremployment_id and" +
          "        we.wearer_id = w.wearer_id and" +
          "        w.customer_id = c.customer_id and" +
          "        we.distributionpoint_id = dip.distributionpoint_id and" +
          "        dip.department_id = dep.department_id and" +
          "        wo.workorder_id = wol.workorder_id and" +
          "        wol.workorderline_id = wolr.workorderline_id and" +
          "        wolr.stockreservationpergrade_id = srpg.stockreservationpergrade_id and" +
          "        srpg.qualitygrade_id = q.qualitygrade_id and" +
          "        wol.product_link_id = p.product_id and" +
          "        wol.sizedefinition_link_id = s.sizedefinition_id and" +
          "        p.recordpassivestock = 'Y' and" +
          "        p.active = 'Y' and" +
          "        p.volumeunits > 0 and" +
          "        wol.quantityordered - wol.quantitycancelled - wol.quantityfilled > 0 AND wo.WorkOrder_ID IN ("+ids.toString()+")" +
          "  group by wo.workorder_id, " +
          "        c.legacycustomernumber, c.customernumber," +
          "        dep.legacydepartmentcode, dep.departmentnumber, " +
          "        w.wearernumber, wo.workordernumber," +
          "        p.legacyproductcode, p.code, s.legacysizecode, s.code, p.product_id, pd.description, q.newgarment, w.remark" +
          " union all" +
          " select coalesce(c.legacycustomernumber, to_char(c.customernumber)), " +
          "        coalesce(dep.legacydepartmentcode, to_char(dep.departmentnumber)), " +
          "        0, wo.workordernumber, " +
          "        coalesce(p.legacyproductcode, p.code), " +
          "        pd.description, " +
          "        coalesce(s.legacysizecode, s.code)," +
          "        (case when q.newgarment = 'Y' then 'N' else 'G' end), sum(wolr.quantity), " +
          "        coalesce((select min(rpad(srl.rowcode, 12, ' ') || rpad(srl.locationcode, 12, ' '))" +
          "          from workorderline wolx, workorderlinereservation wolrx, stockquantity sq, stockroomlocation srl" +
          "          where wolx.workorderline_id = wolrx.workorderline_id and" +
          "                wolrx.stockreservationpergrade_id = sq.stockreservationpergrade_id and" +
          "                sq.stockroomlocation_id = srl.stockroomlocation_id and" +
          "                wolx.workorder_id = wo.workorder_id" +
          "          group by wolx.workorder_id), rpad(' ', 24)),'' " +
          "  from workorder wo, distributionpoint dip, department dep, customer c," +
          "        workorderline wol, workorderlinereservation wolr, stockreservationpergrade srpg, " +
          "        qualitygrade q,  product p left outer join product_desc pd on p.product_id = pd.product_id and pd.language_id = ?, sizedefinition s" +
          "  where nvl(wo.weareremployment_link_id, 0) = 0 and" +
          "        wo.distributionpoint_link_id = dip.distributionpoint_id and" +
          "        dip.department_id = dep.department_id and" +
          "        dep.customer_id = c.customer_id and" +
          "        wo.workorder_id = wol.workorder_id and" +
          "        wol.workorderline_id = wolr.workorderline_id and" +
          "        wolr.stockreservationpergrade_id = srpg.stockreservationpergrade_id and" +
          "        srpg.qualitygrade_id = q.qualitygrade_id and" +
          "        wol.product_link_id = p.product_id and" +
          "        wol.sizedefinition_link_id = s.sizedefinition_id and"+
          "        p.recordpassivestock = 'Y' and" +
          "        p.active = 'Y' and" +
          "        p.volumeunits > 0 and" +
          "        wol.quantityordered - wol.quantitycancelled - wol.quantityfilled > 0  AND wo.WorkOrder_ID IN ("+ids.toString()+")" +
          "  group by wo.workorder_id, " +
          "        c.legacycustomernumber, c.customernumber," +
          "        dep.legacydepartmentcode, dep.departmentnumber, " +
          "        wo.workordernumber," +
          "        p.legacyproductcode, p.code, s.legacysizecode, s.code, p.product_id, pd.description, q.newgarment" +
          " order by 1, 2, 3, 4, 5, 7 " +
          "        ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, getSession().getCurrentLanguage().getID());
      stmt.setLong(2, getSession().getCurrentLanguage().getID());
      rs = stmt.executeQuery();
      while (rs.next()) {
        WorkOrder wo = new WorkOrder();
        wo.setCustomer(new Customer());
        wo.getCustomer().setLegacyCustomerNumber(rs.getString(1));
        wo.setDepartment(new Department());
        wo.getDepartment().setLegacyDepartmentCode(rs.getString(2));
        we = new WearerEmployment(rs.getLong(3));
        wo.setWorkOrderNumber(rs.getLong(4));
        wo.setLineNumber(rs.getString(5));
        wo.setRemark(rs.getString(6));
        wo.setWebUserName(rs.getString(7));
        wo.setReplacement("N".equals(rs.getString(8)));
        wo.setDeliverFrom(rs.getLong(9));
        wo.getCustomer().setLegalName(rs.getString(10));
        w = new Wearer();
        w.setRemark(rs.getString(11));
        we.setWearer(w);
        wo.setWearerEmployment(we);
        al.add(wo);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "");
    }
    finally {
      try {
        DbUtils.close(rs, stmt);
      }
      catch (Exception e) {
        ExceptionHandlerServer.handleWithLogOnly(e, "");
      }
    }
    return al;
  }

  private String getStatusSelectSQL(ArrayList statusArrays, int relOperator) {
    String sqlConditionStatuses = "";
    // operator 10 joins with OR and uses the first entry of each status array, any other with AND and the second
    int idx = relOperator == 10 ? 0 : 1;
    String relOpStr = relOperator == 10 ? " OR " : " AND ";
    Iterator it = statusArrays.iterator();
    ArrayList statusArray = null;
    while (it.hasNext()) {
      statusArray = (ArrayList) it.next();
      if (statusArray != null && !"".equals(statusArray.get(idx))) {
        if (!"".equals(sqlConditionStatuses)) {
          sqlConditionStatuses = sqlConditionStatuses.concat(relOpStr);
        }
        sqlConditionStatuses = sqlConditionStatuses.concat((String)statusArray.get(idx));
      }
    }
    return sqlConditionStatuses;
  }

}
