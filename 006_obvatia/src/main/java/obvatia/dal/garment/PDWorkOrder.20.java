package obvatia.dal.garment;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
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
public class PDWorkOrder extends PersistenceDelegate<WorkOrder>
{
 
  public ArrayList getAllWorkOrdersForMoveUniqueItems(long destEmploymentID, long productID, long sizeID, long destFinMethodID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList result = new ArrayList();

    try
    {
      String sqlStatement = 
      "select wo.workorder_id, wol.workorderline_id, wol.quantityordered - wol.quantityfilled - wol.quantitycancelled, wo.processingstockroom_id  \n" +
      " from workorder wo, status s, workorderline wol \n" +
      " where wo.workorder_id = wol.workorder_id \n" +
      "       and wo.status_id = s.status_id \n" +
      "       and s.code <> ? and s.code <> ? \n" +
      "       and wo.weareremployment_link_id = ? \n" +
      "       and wol.product_link_id = ? \n" +
      "       and wol.sizedefinition_link_id = ? \n" +
      "       and wol.finishingmethod_id = ? \n" +
      "       and wol.quantityordered - wol.quantityfilled - wol.quantitycancelled > 0 \n" +
      "       and not exists( \n" +
      "           select ui.uniqueitem_id from uniqueitemnonpool ui where ui.replacementworkorderline_id = wol.workorderline_id \n" +
      "       ) \n" +
      "       and not exists( \n" +
      "           select nui.nonuniqueitem_id from nonuniqueitem nui where nui.replacementworkorderline_id = wol.workorderline_id \n" +
      "       ) \n" +
      " order by wo.workorder_id, wol.workorderline_id ";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setString(idx++, "40");
      stmt.setString(idx++, "30");
      stmt.setLong(idx++, destEmploymentID);
      stmt.setLong(idx++, productID);
      stmt.setLong(idx++, sizeID);
      stmt.setLong(idx++, destFinMethodID);
      rs = stmt.executeQuery();

      WorkOrder wo = null;
      WorkOrderLine wol = null;
      long prevWOID = -1;

      while(rs.next())
      {
        idx = 1;
        long id = rs.getLong(idx++);
        if(id != prevWOID)
        {
          prevWOID = id;
          wo = new WorkOrder(id);
        }

        wol = new WorkOrderLine(rs.getLong(idx++));
        wol.setQuantityPendingOrder(rs.getInt(idx++));

        long srID = rs.getLong(idx++);

        if(wo != null)
        {
          if(!rs.wasNull())
          {
            wo.setProcessingStockRoom(new StockRoom(srID));
            genericLoadInfo(wo.getProcessingStockRoom());
          }
          else
            wo.setProcessingStockRoom(null);
          wol.setWorkOrder(wo);
        }
        result.add(wol);
    }
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return result;
  }


  public boolean existsMultipleWorkOrdersInProgress(long workOrderID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      String sqlStatement = "select count(*), " +
      "      sum(DECODE(WOL.PRODUCT_LINK_ID, " +
      "                 (select WI.PRODUCT_ID " +
      "                    from WEARERINVENTORY WI " +
      "                   where WI.WEARERINVENTORY_ID = WOL.OLDWEARERINVENTORY_ID), " +
      "                 1, " +
      "                 0)), " +
      "      sum(DECODE(WOL.SIZEDEFINITION_LINK_ID, " +
      "                 (select WI.SIZEDEFINITION_ID " +
      "                    from WEARERINVENTORY WI " +
      "                   where WI.WEARERINVENTORY_ID = WOL.OLDWEARERINVENTORY_ID), " +
      "                 1, " +
      "                 0)) " +
      " from WORKORDER WO " +
      " join WORKORDERLINE WOL " +
      "   on WO.WORKORDER_ID = WOL.WORKORDER_ID " +
      " join STATUS S " +
      "   on WO.STATUS_ID = S.STATUS_ID " +
      "where S.CODE != ? " +
      "  and S.CODE != ? " +
      "  and (WOL.QUANTITYFILLED + WOL.QUANTITYCANCELLED) < WOL.QUANTITYORDERED " +
      "  and WO.WORKORDER_ID in " +
      "      (select WO.WORKORDER_ID " +
      "         from WORKORDER WO " +
      "         join WORKORDERLINE WOL " +
      "           on WO.WORKORDER_ID = WOL.WORKORDER_ID " +
      "          and WOL.OLDWEARERINVENTORY_ID = " +
      "              (select WOL.OLDWEARERINVENTORY_ID " +
      "                 from WORKORDER WO " +
      "                 join WORKORDERLINE WOL " +
      "                   on WO.WORKORDER_ID = WOL.WORKORDER_ID " +
      "                where WO.WORKORDER_ID = ? and rownum = 1))";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setString(index++, "30");
      stmt.setString(index++, "40");
      stmt.setLong(index, workOrderID);

      rs = stmt.executeQuery();
      if(!rs.next())
        return false;
      else
      {
        // has more than 1 workorder In Progress  (not closed or completed) and at least 1 has either product or size different for the same wearerinventory.
        return rs.getInt(1) > 1 && (rs.getInt(2) > 0 || rs.getInt(3) > 0);
      }
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }




  public boolean isIncreasedOfMaxInventoryWO(long workOrderID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      String sqlStatement =
      "select 1 " +
      " from WORKORDER WO, WORKORDERLINE WOL, WEARERINVENTORY WI " +
      "where WO.WORKORDER_ID = ? " +
      "  and WOL.WORKORDER_ID = WO.WORKORDER_ID " +
      "  and WI.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID " +
      "  and WI.PRODUCT_ID = WOL.PRODUCT_LINK_ID " +
      "  and WI.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID " +
      "  and WO.REPLACEMENT = 'N' " +
      "  and WO.ORIGIN = ? " +
      "  and WOL.QUANTITYORDERED < WI.MAXINVENTORY " +
      "  and ROWNUM < 2";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, workOrderID);
      stmt.setInt(idx++, 1);

      rs = stmt.executeQuery();
      return rs.next();
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }
  
  
  
  public ArrayList getWorkOrdersForLindstromPoC(long custID, long wearerID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtWearer = null;
    PreparedStatement stmtWO = null;
    PreparedStatement stmtWOL = null;
    ResultSet rsWearer = null;
    ResultSet rsWO = null;
    ResultSet rsWOL = null;
    ArrayList listWearerEmp = null;
    try
    {
      //Wearer, WearerEmploymet, WorkOrderLine, WorkOrder
      
      String sqlStatementWearer =
      "select  \n" +
      "   w.wearer_id, wel.weareremployment_link_id, \n" +
      "   w.wearernumber, w.fullname, w.firstname, d.departmentnumber ,\n" +
      "   dp.distributionpointnumber, wf.wearerfunction_id, wf.code, lo.locker_id, lo.locker,   lo.bank, ga.garmentdispenser_id, ga.code  \n" +
      "from   wearer w, weareremployment we      \n" +
      "      left outer join locker lo on we.locker_id=lo.locker_id \n" +
      "      left outer join garmentdispenser ga on ga.garmentdispenser_id = we.garmentdispenser_id       \n" +
      "      left outer join wearerfunction wf on we.wearerfunction_id = wf.wearerfunction_id\n" +
      "    , weareremployment_link wel,  distributionpoint dp, department d \n" +
      "where\n" +
      "     we.wearer_id = w.wearer_id and wel.weareremployment_id = we.weareremployment_id      \n" +
      "     and we.distributionpoint_id = dp.distributionpoint_id and d.department_id = dp.department_id \n" +
      "     and d.customer_id = w.customer_id \n" +
      "     and  w.customer_id =? ";
      
      if(wearerID != -1){
          sqlStatementWearer = sqlStatementWearer + " and w.wearer_id = ? ";
      }
      else{
          sqlStatementWearer = sqlStatementWearer + " order by w.wearernumber";
      }
      
      String sqlStatementWO =
      " select wok.workorder_id, wok.workordernumber, wok.requestdate OrderDate,"
      +"          wok.referencenumber, wok.remark OrderRemark, \n"
      +"          wok.neededdate DeliveryDate,wok.expectedcompletedate ScheduledDelivery , \n"
      +"            st.status_id, st.code           \n"
      + "        from workorder wok, status st , customer_link cl, customer c \n"
      + "        where  \n"
      + "          wok.status_id = st.status_id and st.statustype = 'WO' and st.code <> '30' and st.code <> '40' and\n"
      + "          cl.customer_link_id = wok.customer_link_id and\n"
      + "          c.customer_id = cl.customer_id and \n"
      + "          c.customer_id = ? and  wok.weareremployment_link_id = ? \n"
      + "         order by wok.workordernumber  ";
      
      //this is the select statement
      stmtWO = con.prepareStatement(sqlStatementWO);
      //this is the 1st parameter
      stmtWO.setLong(1, custID);
      
      stmtWOL = con.prepareStatement("  select wokli.workorderline_id,\n"
      + "   prdlk.code ProdNr,     \n"
      + "  finishingmethod.code FinMethCode, szlk.code SizeCode, \n"
      + " ( wokli.quantityordered-wokli.quantitycancelled ) qOrder, wokli.quantityfilled qDone,\n"
      + " ( wokli.quantityordered-wokli.quantityfilled-wokli.quantitycancelled) qOpen  \n"
      + " from\n"
      + "  workorderline wokli   \n"
      + "    left outer join finishingmethod on wokli.finishingmethod_id = finishingmethod.finishingmethod_id\n"
      + "    left outer join sizedefinition_link szlk on wokli.sizedefinition_link_id = szlk.sizedefinition_link_id\n"
      + "    left outer join product_link prdlk on wokli.product_link_id = prdlk.product_link_id where wokli.workorder_id = ? \n");
      
      //this is the select statement
      stmtWearer = con.prepareStatement(sqlStatementWearer);
      //this is the 1st parameter
      stmtWearer.setLong(1, custID);

      if(wearerID != -1){
          stmtWearer.setLong(2, wearerID);
      }
      rsWearer = stmtWearer.executeQuery();
      listWearerEmp = new ArrayList(rsWearer.getFetchSize());
      while(rsWearer.next()){
          WearerEmployment we = new WearerEmployment(rsWearer.getLong(2));
          Wearer wearer = new Wearer(rsWearer.getLong(1));
          //read wearer details
          wearer.setWearerNumber(rsWearer.getLong(3));
          wearer.setFullName(rsWearer.getString(4));
          wearer.setFirstName(rsWearer.getString(5));
          //read wearer employment details
          we.setDistributionPoint(new DistributionPoint());
          we.getDistributionPoint().setDistributionPointNumber(rsWearer.getLong(7));
          we.getDistributionPoint().setDepartment(new Department());
          we.getDistributionPoint().getDepartment().setNumber(rsWearer.getLong(6));
          
          long id8 = rsWearer.getLong(8);
          if(!rsWearer.wasNull()){
              we.setWearerFunction(new WearerFunction(id8));
              we.getWearerFunction().setCode(rsWearer.getString(9));
          }
          
          long id10 = rsWearer.getLong(10);
          if(!rsWearer.wasNull()){
              we.setLocker(new Locker(id10));
              we.getLocker().setLocker(rsWearer.getString(11));
              we.getLocker().setBank(rsWearer.getString(12));
          }
          
          long id13 = rsWearer.getLong(13);
          if(!rsWearer.wasNull()){
              we.setGarmentDispenser(new GarmentDispenser(id13));
              we.getGarmentDispenser().setCode(rsWearer.getString(14));
          }
          
          we.setWearer(wearer);
          
          // read work order details
          stmtWO.setLong(2, we.getID());
          if(rsWO != null) rsWO.close();
          rsWO = stmtWO.executeQuery();

          ArrayList woList = new ArrayList();
          
          while(rsWO.next())
          {
              WorkOrder wo = new WorkOrder(rsWO.getLong(1));
              wo.setWorkOrderNumber(rsWO.getLong(2));
              wo.setRequestDate(rsWO.getDate(3));
              wo.setReferenceNumber(rsWO.getString(4));
              wo.setRemark(rsWO.getString(5));
              wo.setNeededDate(rsWO.getDate(6));
              wo.setExpectedCompleteDate(rsWO.getDate(7));            
              
              Status s = new Status(rsWO.getLong(8));
              s.setCode(rsWO.getString(9));
              wo.setStatus(s);
              // read work order lines
              stmtWOL.setLong(1, wo.getID());
              if(rsWOL != null) rsWOL.close();
              rsWOL = stmtWOL.executeQuery();

              wo.setAllWorkOrderLines(null);
              ArrayList woLinesList = new ArrayList();
              while(rsWOL.next()){
                  WorkOrderLine wol = new WorkOrderLine(rsWOL.getLong(1));
                  wol.setProduct(new Product());
                  wol.getProduct().setCode(rsWOL.getString(2));
                  // read product influence
                  wol.setFinishingMethod(new FinishingMethod());
                  wol.getFinishingMethod().setCode(rsWOL.getString(3));
                  wol.setSizeDefinition(new SizeDefinition());
                  wol.getSizeDefinition().setCode(rsWOL.getString(4));
                  //read qty ordered, filled and currently open
                  wol.setQuantityOrdered(rsWOL.getInt(5));
                  wol.setQuantityFilled(rsWOL.getInt(6));
                  wol.setQuantityReturned(rsWOL.getInt(7));
                  woLinesList.add(wol);
              }
              wo.setAllWorkOrderLines(woLinesList);            
              woList.add(wo);
          }
          
          if(woList != null && !woList.isEmpty()){
              we.setWorkOrderList(woList);
          }
          if(we.getWorkOrderList()!= null && !we.getWorkOrderList().isEmpty()){
              listWearerEmp.add(we);
          }
        }
      
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        if(rsWO != null) rsWO.close();
        if(stmtWO != null) stmtWO.close();
        if(rsWearer != null) rsWearer.close();
        if(stmtWearer != null) stmtWearer.close();
        if(rsWOL != null) rsWOL.close();
        if(stmtWOL != null) stmtWOL.close();
      }
      catch(Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
    return listWearerEmp;
  }


  public int confirmWorkOrderForPickListLine(long pickListID, int pickListOrigin) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    int noOfRecs = 0;


    try
    {
      long statusMOProgress = appServerCache.getStatusID("MO", "20", getSession().getLocale());
      long statusWOPicked = appServerCache.getStatusID("WO", "15", getSession().getLocale());
      long statusWO = statusWOPicked;

      String sqlStatement =
        "UPDATE WORKORDER\n" +
        "   SET WORKORDER.WORKORDERPICKED = 'Y', " +
        "       WORKORDER.SYSTEMUSER_ID   = ?, " +
        "       WORKORDER.TIMESTAMP       = ?, " +
        "       WORKORDER.STATUS_ID = DECODE (ORIGIN, 10, " + statusMOProgress + ", " + statusWO + ") WHERE WORKORDER.WORKORDER_ID IN " +
        " (" +
        "      (SELECT DISTINCT WO.WORKORDER_ID " +
        "          FROM PICKLISTLINEORIGIN PLO, PICKLISTLINE PLL, WORKORDERLINE WOL, WORKORDER WO " +
        "          WHERE PLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID " +
        "           AND WO.WORKORDER_ID = WOL.WORKORDER_ID " +
        "          AND PLL.PICKLIST_ID = ? " +
        "           AND UPPER(PLO.BASELINETABLE) = UPPER(?) " +
        "           AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID " +
        "           AND PLO.BASELINETYPE = WO.ORIGIN " +
        "       ) " +
        " UNION " +
        "       (SELECT DISTINCT WO.WORKORDER_ID " +
        "          FROM PICKLISTLINEORIGINAS PLOAS, PICKLISTLINEAS PLLAS, WORKORDERLINE WOL, WORKORDER WO " +
        "          WHERE PLOAS.PICKLISTLINEAS_ID = PLLAS.PICKLISTLINEAS_ID " +
        "           AND WO.WORKORDER_ID = WOL.WORKORDER_ID " +
        "          AND PLLAS.PICKLIST_ID = ? " +
        "           AND UPPER(PLOAS.BASELINETABLE) = UPPER(?) " +
        "           AND PLOAS.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID " +
        "           AND PLOAS.BASELINETYPE = WO.ORIGIN " +
        "         ) " +
        "     ) ";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

      stmt.setLong(idx++, pickListID);
      stmt.setString(idx++, "WORKORDERLINE");

      stmt.setLong(idx++, pickListID);
      stmt.setString(idx++, "WORKORDERLINE");

      noOfRecs = stmt.executeUpdate();
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }

    return noOfRecs;
  }

  public ArrayList getLinesForSalesNoteConfirmMountingOrder(long workOrderID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList data = new ArrayList();

    try
    {
      String sqlStatement =
      "SELECT L.WORKORDERLINE_ID, L.PRODUCT_LINK_ID, L.SIZEDEFINITION_LINK_ID, L.REQUESTEDGRADE_ID, L.REASONCODE_ID, \n" +
      "       L.QUANTITYMOUNTED, L.SALESITEM, L.SALESPRICE, L.STARTSERVICE, L.TOBEMOUNTED, L.QUANTITYFIRSTDELIVERY, \n" +
      "       L.FINISHINGMETHOD_ID, L.QUANTITYORDERED, L.SALESEMPLOYEE1_ID, L.SALESEMPLOYEE2_ID, L.rentalqtyadjustment_id \n" +
      "FROM WORKORDERLINE L \n" +
      "WHERE L.WORKORDER_ID = ? \n" +
      "      AND L.SALESITEM = 'Y' ";

      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;
      stmt.setLong(idx++, workOrderID);

      rs = stmt.executeQuery();
      WorkOrderLine wol = null;

      while(rs.next())
      {
        idx = 1;
        wol = new WorkOrderLine(rs.getLong(idx++));

        wol.setProduct(new Product(rs.getLong(idx++)));
        wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
        wol.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
        wol.setReasonCode(new ReasonCode(rs.getLong(idx++)));
        wol.setQtyMounted(rs.getInt(idx++));
        wol.setSalesItem("Y".equals(rs.getString(idx++)));
        wol.setSalesPrice(rs.getDouble(idx++));
        wol.setStartService("Y".equals(rs.getString(idx++)));
        wol.setToBeMounted("Y".equals(rs.getString(idx++)));
        wol.setQtyFirstDelivery(rs.getInt(idx++));

        wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));

        wol.setQuantityOrdered(rs.getInt(idx++));

        long id;
        id = rs.getLong(idx++);
        if (!rs.wasNull())
          wol.setSalesEmployee1(new Employee(id));
        else
          wol.setSalesEmployee1(null);

        id = rs.getLong(idx++);
        if (!rs.wasNull())
          wol.setSalesEmployee2(new Employee(id));
        else
          wol.setSalesEmployee2(null);

        id = rs.getLong(idx++);
        if (!rs.wasNull())
          wol.setRentalQuantityAdjustment(new RentalQuantityAdjustment(id));
        data.add(wol);
      }

    }
    catch(Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return data;
  }
}
