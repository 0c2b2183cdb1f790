package obvatia.dal.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Loads unique items and their modifications from the database.
 */
@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {
  private PDUniqueItemFlag pdUniqueItemFlag;
  private PDProductListPerCustomer pdProductListPerCustomer;

  /**
   * Returns the item's modifications ordered by sequence number. If the query fails, the exception
   * is passed to the handler and the list built so far is returned, which may be empty.
   */
  public ArrayList<UniqueItemModification> loadAllModifications(long uniqueItemID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    ArrayList<UniqueItemModification> uniqueItemModifications = new ArrayList<>();

    try {
      stmtLoadAll = con.prepareStatement(
          "select UNIQUEITEM_ID, MODIFICATION_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP from UNIQUEITEMMODIFICATION where UNIQUEITEM_ID = ? order by SEQUENCENUMBER");
      stmtLoadAll.setLong(1, uniqueItemID);
      rs = stmtLoadAll.executeQuery();
      while (rs.next()) {
        // Column 1, the unique item id, is not read; the row is read starting at the modification
        // id.
        int i = 2;
        UniqueItemModification uim = new UniqueItemModification(rs.getLong(i++));
        try {
          // If loading the modification's details fails, the error is handled here and the row is
          // still added with only its id set.
          genericLoadInfo(uim, Modification.class);
        }
        catch (ServerArchipelException sae) {
          ExceptionHandlerServer.handle(sae);
        }
        uim.setSequenceNumber(rs.getShort(i++));
        uim.setSystemUserID(rs.getLong(i++));
        uim.setTimestamp(rs.getTimestamp(i));
        uniqueItemModifications.add(uim);
      }
    }
    catch (Exception sqle) {
      ExceptionHandlerServer.handle(sqle);
    }
    finally {
      DbUtils.close(rs, stmtLoadAll);
    }
    return uniqueItemModifications;
  }

  /**
   * Loads the non-pool garments issued to one wearer whose status code is '20' or '30'.
   * Descriptions are loaded in the session's current language only. Each item comes with its
   * modifications and its active and all flags. The method returns null, not an empty list, when
   * no rows match or the query fails.
   */
  public ArrayList getUniqueGarmentsPerWearer(long wearer_id, short emplSeqNr, WearerInventory wi) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    long languageID = getSession().getCurrentLanguage().getID();

    try {
      String sqlStatement =
          "SELECT A.UNIQUEITEM_ID,D.SECONDARYID,E.WEARERFUNCTION_ID, A.PRIMARYID,A.IDCODESEQUENCENUMBER,A.STATUSCHANGEDATE,A.STAYCHANGEDATE,A.LASTINSCANDATE,A.LASTOUTSCANDATE,A.LASTSCANDATE,A.ITEMINFOUPDATEDATE,A.POOLITEM,A.WASHESTOTAL,A.REPAIRSTOTAL,A.REWASHTOTAL,A.CUSTOMEROWNED,A.BUSINESSUNIT_ID,A.STATUS_ID,A.PREVSTATUS_ID,A.PREVSTAY_ID,A.STAY_ID,A.PRODUCT_ID,A.SIZEDEFINITION_ID,A.FINISHINGMETHOD_ID,A.RELATEDCUSTOMER_ID,A.DISTRIBUTIONPOINT_ID,A.LASTDISTRIBUTIONPOINT_LINK_ID,A.PLANNEDDELIVERYDATE,A.DELIVERYFROMSTOCK,A.STARTRENTFROM,A.SYSTEMUSER_ID,A.TIMESTAMP, PRODUCT.CODE, "
              + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))
              + ", SIZEDEFINITION.CODE, "
              + getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID))
              + ", FINISHINGMETHOD.CODE, "
              + getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(languageID))
              + ", STATUS.CODE, "
              + getCFsDescriptionSubSelect("STATUS.STATUS_ID", "STATUS", String.valueOf(languageID))
              + ", STATUS2.CODE, "
              + getCFsDescriptionSubSelect("STATUS2.STATUS_ID", "STATUS", String.valueOf(languageID))
              + ", STAY.STAYNR, "
              + getCFsDescriptionSubSelect("STAY.STAY_ID", "STAY", String.valueOf(languageID))
              + ", STAY2.STAYNR, "
              + getCFsDescriptionSubSelect("STAY2.STAY_ID", "STAY", String.valueOf(languageID))
              + ", B.LASTISSUEDATE,B.QUALITYGRADE_ID,QUALITYGRADE.CODE, "
              + getCFsDescriptionSubSelect("QUALITYGRADE.QUALITYGRADE_ID", "QUALITYGRADE", String.valueOf(languageID))
              + ", BUSINESSUNIT.CODE,BUSINESSUNIT.DESCRIPTION, C.WEAREREMPLOYMENT_ID, C.GARMENTSEQUENCENUMBER, C.WASHESTHISISSUE, C.REPAIRSTHISISSUE, C.REWASHTHISISSUE, C.FREEEXTRAGARMENT, C.ENDDATEFREEEXTRA, PRODUCT.IMAGE_ID,C.REPLACEMENTWORKORDERLINE_ID,WORKORDER.WORKORDERNUMBER "
              + ", " + "E.SEQUENCENUMBER "
              + ", B.REASONCODE_ID, REASONCODE.CODE, "
              + getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID", "REASONCODE", String.valueOf(languageID))
              + " , W.CUSTOMER_ID, A.leaseweeks"
              + " , C.WEARERINVENTORY_ID, E.WEARER_ID, C.CHARGEDFORLOSS" +
              " from UNIQUEITEM A " +
              "         left outer join STATUS STATUS2 on A.PREVSTATUS_ID = STATUS2.STATUS_ID " +
              "         left outer join STAY STAY2 on A.PREVSTAY_ID = STAY2.STAY_ID " +
              "         left outer join FINISHINGMETHOD on A.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID " +
              "         left outer join SECONDARYUNIQUEITEM D on A.UNIQUEITEM_ID = D.UNIQUEITEM_ID " +
              "      , UNIQUEITEMFIXEDINFO B " +
              "         left outer join QUALITYGRADE on B.QUALITYGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID " +
              "         left outer join REASONCODE on B.REASONCODE_ID = REASONCODE.REASONCODE_ID " +
              "      , UNIQUEITEMNONPOOL C left outer join (WORKORDERLINE left outer join WORKORDER on WORKORDER.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID)  on C.REPLACEMENTWORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID" +
              ", PRODUCT, SIZEDEFINITION," +
              "        WEAREREMPLOYMENT E, STATUS , STAY, BUSINESSUNIT, WEARER W " +
              "where A.UNIQUEITEM_ID = B.UNIQUEITEM_ID AND A.UNIQUEITEM_ID = C.UNIQUEITEM_ID AND C.WEAREREMPLOYMENT_ID = E.WEAREREMPLOYMENT_ID and E.WEARER_ID = W.WEARER_ID and E.WEARER_ID = ?" +
              " AND A.STATUS_ID = STATUS.STATUS_ID AND (STATUS.CODE = '20' OR STATUS.CODE = '30') AND A.STAY_ID = STAY.STAY_ID AND A.PRODUCT_ID = PRODUCT.PRODUCT_ID AND A.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID " +
              "AND A.BUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID ";

      // The wearer id always binds to parameter 1. The employment sequence number binds to
      // parameter 2, and only when it is positive. A value of zero or below loads garments across
      // all of the wearer's employments.
      if (emplSeqNr > 0)
      {
        sqlStatement += "AND E.SEQUENCENUMBER =  ? ";
      }

      // The inventory id is concatenated into the statement text rather than bound as a parameter,
      // so it adds no placeholder to the statement.
      if (wi != null)
        sqlStatement += "AND C.WEARERINVENTORY_ID = " + wi.getID();

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearer_id);
      if (emplSeqNr > 0) {
        stmt.setShort(2, emplSeqNr);
      }

      Timestamp ts;
      long id;
      rs = stmt.executeQuery();

      int i = 0;
      while (rs.next())
      {
        i = 1;
        id = rs.getLong(i++);
        UniqueItemNonPool obj = new UniqueItemNonPool(id);

        obj.setUniqueItemFixedInfo(new UniqueItemFixedInfo(id));
        obj.setSecondaryID(rs.getString(i++));

        // wearer function column, read further below
        i++;
        obj.setPrimaryID(rs.getString(i++));
        obj.setIdCodeSequenceNumber(rs.getInt(i++));

        // For each optional date, rs.wasNull() is checked immediately after the read that it
        // applies to. Any further read on the row would reset the null flag.
        ts = rs.getTimestamp(i++);
        if (rs.wasNull()) obj.setStatusChangeDate(null);
        else obj.setStatusChangeDate(ts);
        ts = rs.getTimestamp(i++);
        if (rs.wasNull()) obj.setStayChangeDate(null);
        else obj.setStayChangeDate(ts);
        ts = rs.getTimestamp(i++);
        if (rs.wasNull()) obj.setLastInScanDate(null);
        else obj.setLastInScanDate(ts);
        ts = rs.getTimestamp(i++);
        if (rs.wasNull()) obj.setLastOutScanDate(null);
        else obj.setLastOutScanDate(ts);
        ts = rs.getTimestamp(i++);
        if (rs.wasNull()) obj.setLastScanDate(null);
        else obj.setLastScanDate(ts);
        Date date = rs.getDate(i++);
        if (rs.wasNull()) obj.setItemInfoUpdateDate(null);
        else obj.setItemInfoUpdateDate(date);
        // Numeric total columns are read with getInt, so a null value in any of them becomes 0.
        obj.setPoolItem(rs.getInt(i++));
        obj.setWashesTotal(rs.getInt(i++));
        obj.setRepairsTotal(rs.getInt(i++));
        obj.setRewashTotal(rs.getInt(i++));
        // Y/N flags are true only for an exact "Y". Any other value, including null, is treated as
        // false.
        obj.setCustomerOwned("Y".equals(rs.getString(i++)));

        id = rs.getLong(i++);
        if (rs.wasNull()) obj.setBusinessUnit(null);
        else obj.setBusinessUnit(new BusinessUnit(id));

        id = rs.getLong(i++);
        if (rs.wasNull()) obj.setStatus(null);
        else obj.setStatus(new Status(id));

        id = rs.getLong(i++);
        if (rs.wasNull()) obj.setPrevStatus(null);
        else obj.setPrevStatus(new Status(id));

        id = rs.getLong(i++);
        if (rs.wasNull()) obj.setPrevStay(null);
        else obj.setPrevStay(new Stay(id));

        id = rs.getLong(i++);
        if (rs.wasNull()) obj.setStay(null);
        else obj.setStay(new Stay(id));

        id = rs.getLong(i++);
        if (rs.wasNull()) obj.setProduct(null);
        else obj.setProduct(new Product(id));

        id = rs.getLong(i++);
        if (rs.wasNull()) obj.setSizeDefinition(null);
        else obj.setSizeDefinition(new SizeDefinition(id));

        id = rs.getLong(i++);
        if (rs.wasNull()) obj.setFinishingMethod(null);
        else obj.setFinishingMethod(new FinishingMethod(id));

        id = rs.getLong(i++);
        if (rs.wasNull()) obj.setRelatedCustomer(null);
        else obj.setRelatedCustomer(new Customer(id));

        // distribution point columns are not used
        i++;
        i++;

        obj.setPlannedDeliveryDate(rs.getDate(i++));
        obj.setDeliveryFromStock("Y".equals(rs.getString(i++)));
        obj.setStartRentFrom(rs.getInt(i++));
        obj.setSystemUserID(rs.getLong(i++));
        obj.setTimestamp(rs.getTimestamp(i++));

        // Product, size definition, status and stay are reached through inner joins, so these
        // objects are always non-null at this point. Only the outer-joined lookups are checked for
        // null.
        obj.getProduct().setCode(rs.getString(i++));
        // Each description object is built with type 'U' and the session language. It replaces all
        // of the object's descriptions with this single entry.
        DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
        ArrayList descr = new ArrayList();
        descr.add(dob);
        obj.getProduct().setAllDescriptions(descr);

        obj.getSizeDefinition().setCode(rs.getString(i++));
        dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
        descr = new ArrayList();
        descr.add(dob);
        obj.getSizeDefinition().setAllDescriptions(descr);

        if (obj.getFinishingMethod() != null) {
          obj.getFinishingMethod().setCode(rs.getString(i++));
          dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
          descr = new ArrayList();
          descr.add(dob);
          obj.getFinishingMethod().setAllDescriptions(descr);
        }
        else
        {
          // When there is no finishing method, its code and description columns are skipped
          // without being read. This keeps the running index aligned with the columns that follow.
          i++;
          i++;
        }
        obj.getStatus().setCode(rs.getString(i++));
        dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
        descr = new ArrayList();
        descr.add(dob);
        obj.getStatus().setAllDescriptions(descr);

        if (obj.getPrevStatus() != null) {
          obj.getPrevStatus().setCode(rs.getString(i++));
          dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
          descr = new ArrayList();
          descr.add(dob);
          obj.getPrevStatus().setAllDescriptions(descr);
        }
        else
        {
          i++;
          i++;
        }

        obj.getStay().setStayNr(rs.getInt(i++));
        dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
        descr = new ArrayList();
        descr.add(dob);
        obj.getStay().setAllDescriptions(descr);

        if (obj.getPrevStay() != null) {
          obj.getPrevStay().setStayNr(rs.getInt(i++));
          dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
          descr = new ArrayList();
          descr.add(dob);
          obj.getPrevStay().setAllDescriptions(descr);
        }
        else
        {
          i++;
          i++;
        }

        obj.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(i++));

        long qualityGradeID = rs.getLong(i++);
        if (rs.wasNull())
        {
          // When there is no quality grade, its code and description columns are skipped so that
          // the business unit columns still line up with the index.
          obj.getUniqueItemFixedInfo().setQualityGrade(null);
          i++;
          i++;
        }
        else
        {
          obj.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(qualityGradeID));
          obj.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(i++));
          dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
          descr = new ArrayList();
          descr.add(dob);
          obj.getUniqueItemFixedInfo().getQualityGrade().setAllDescriptions(descr);
        }

        obj.getBusinessUnit().setCode(rs.getString(i++));
        obj.getBusinessUnit().setDescription(rs.getString(i++));
        obj.setWearerEmployment(new WearerEmployment(rs.getLong(i++)));
        obj.setGarmentSequenceNumber(rs.getInt(i++));
        obj.setWashesThisIssue(rs.getInt(i++));
        obj.setRepairsThisIssue(rs.getInt(i++));
        obj.setRewashThisIssue(rs.getInt(i++));
        obj.setFreeExtraGarment("Y".equals(rs.getString(i++)));

        obj.setEndDateFreeExtra(rs.getDate(i++));

        // The wearer function id is read by its absolute position, column 3, which the loop
        // skipped near the top. That makes this read independent of the running index, which at
        // this point has already moved past it.
        long id3 =  rs.getLong(3);
        if (rs.wasNull())
          obj.getWearerEmployment().setWearerFunction(null);
        else
          obj.getWearerEmployment().setWearerFunction(new WearerFunction(id3));

        long imageID = rs.getLong(i++);
        if (rs.wasNull())
        {
          obj.getProduct().setImage(null);
        }
        else
        {
          obj.getProduct().setImage(new Image(imageID));
        }

        long workOrderLineID = rs.getLong(i++);
        if (rs.wasNull())
        {
          // When there is no replacement work order line, the work order number column is skipped.
          // The outer join leaves that column null in this case anyway.
          obj.setReplacementWorkOrderLine(null);
          i++;
        }
        else
        {
          obj.setReplacementWorkOrderLine(new WorkOrderLine(workOrderLineID));
          obj.getReplacementWorkOrderLine().setWorkOrder(new WorkOrder());
          obj.getReplacementWorkOrderLine().getWorkOrder().setWorkOrderNumber(rs.getLong(i++));
        }


      //load modifications and flags
      obj.setAllUniqueItemModifications(this.loadAllModifications(obj.getID()));
      obj.setAllUniqueItemActiveFlags(this.pdUniqueItemFlag.loadAll(obj.getID(), true));
      obj.setAllUniqueItemFlags(this.pdUniqueItemFlag.loadAll(obj.getID(), false));

      // The wearer employment sequence number is read only after the modification and flag loads
      // have run. Those loads run their own statements, so the current row has to be left open and
      // still positioned while they do.
      obj.getWearerEmployment().setSequenceNumber(rs.getShort(i++));

      long reasonCodeID = rs.getLong(i++);
      if (rs.wasNull())
      {
        // When there is no reason code, its code and description columns are skipped. This keeps
        // the customer id column next in line for the index.
        obj.getUniqueItemFixedInfo().setReasonCode(null);
        i++;
        i++;
      }
      else
      {
        obj.getUniqueItemFixedInfo().setReasonCode(new ReasonCode(reasonCodeID));
        obj.getUniqueItemFixedInfo().getReasonCode().setCode(rs.getString(i++));
        dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(i++));
        descr = new ArrayList();
        descr.add(dob);
        obj.getUniqueItemFixedInfo().getReasonCode().setAllDescriptions(descr);
      }

        // The customer id column is consumed only on this branch. The else branch advances the
        // index past it so that the lease weeks read stays correctly aligned.
        if (isBNL()) {
          // The product list is looked up for today's date. When there is no finishing method, -1
          // is passed in its place. If no entry is found, the allow-to-replace flag is left
          // unchanged.
          ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(Date.valueOf(LocalDate.now()), rs.getLong(i++),
                  obj.getProduct().getID(),
                  obj.getSizeDefinition().getID(),
                  obj.getFinishingMethod() != null ? obj.getFinishingMethod().getID() : -1L);

          if (plpc != null)
            obj.setAllowToReplaceInActivePLPC(plpc.isAllowToReplace());
        }
        else
        {
          ++i;
        }

        // A null lease weeks value is stored as null rather than 0, which is what getInt would
        // otherwise return for a null column.
        int leaseWeeks = rs.getInt(i++);
        if (!rs.wasNull())
          obj.setLeaseWeeks(leaseWeeks);
        else
          obj.setLeaseWeeks(null);

        obj.setWearerInventory(new WearerInventory(rs.getLong(i++)));
        obj.getWearerEmployment().setWearer(new Wearer(rs.getLong(i++)));
        obj.setChargedForLoss("Y".equals(rs.getString(i++)));

        // The result list is created lazily on the first row, so a query that returns no rows
        // leaves it null.
        if (al == null)
          al = new ArrayList ();
        al.add(obj);
      }
    }
    catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return (al);
  }

}
