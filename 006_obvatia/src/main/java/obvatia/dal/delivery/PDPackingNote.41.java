package obvatia.dal.delivery;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.dto.inwatec.DTOArticle;
import obvatia.dto.inwatec.DTOInwatecValidationInfo;
import obvatia.dto.inwatec.DTOPriorityListResponse;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

  // ***************************************************************************
  // get packing note list for inwatec on base of plant-department
  // ***************************************************************************
  public DTOPriorityListResponse getPackingPriorityList(long plantDepartmentID, long languageID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    DTOPriorityListResponse response = new DTOPriorityListResponse();

    try {
      // @formatter:off
			String sqlStatement = 

					// get routes
					"with ROUTEINFO as\r\n" + 
					" (select RT.ROUTE_ID, RT.ROUTENUMBER, RT.DESCRIPTION from ROUTE RT),\r\n" + 

					// get sizes
					"SIZEINFO as\r\n" + 
					" (select SZ.SIZEDEFINITION_ID, SZ.CODE, SZD.DESCRIPTION\r\n" + 
					"    from SIZEDEFINITION SZ\r\n" + 
					"    left outer join SIZEDEFINITION_DESC SZD\r\n" + 
					"      on SZ.SIZEDEFINITION_ID = SZD.SIZEDEFINITION_ID\r\n" + 
					"     and SZD.LANGUAGE_ID = ?),\r\n" + 

					// get finishing methods
					"FMINFO as\r\n" + 
					" (select FMD.FINISHINGMETHOD_ID, FMD.DESCRIPTION\r\n" + 
					"    from FINISHINGMETHOD_DESC FMD\r\n" + 
					"   where FMD.LANGUAGE_ID = ?),\r\n" + 

					// get transportarticle
					"TRANSPORTARTICLEINFO as\r\n" + 
					" (select TAD.TRANSPORTARTICLE_ID, TAD.DESCRIPTION\r\n" + 
					"    from TRANSPORTARTICLE_DESC TAD\r\n" + 
					"   where TAD.LANGUAGE_ID = ?)\r\n" + 

					"select PN.NOTENUMBER,\r\n" + 
					"       TO_CHAR(PN.PRODUCTIONDATE, 'YYYY-MM-DD'),\r\n" + 
					"       COALESCE(TO_CHAR(PN.DEADLINE, 'HH24:MI:SS'), ' '),\r\n" + 
					"       TO_CHAR(PN.CREATIONTIMESTAMP, 'YYYY-MM-DD HH24:MI:SS'),\r\n" + 
					"       C.CUSTOMERNUMBER,\r\n" + 
					"       C.NAME,\r\n" + 
					"       C.LINENREDUCEFACTOR,\r\n" + 
					"       DT.DEPARTMENTNUMBER,\r\n" + 
					"       DT.DESCRIPTION,\r\n" + 
					"       DP.DISTRIBUTIONPOINTNUMBER,\r\n" + 
					"       DP.DESCRIPTION,\r\n" + 
					"       ROUTEINFO.ROUTENUMBER,\r\n" + 
					"       ROUTEINFO.DESCRIPTION,\r\n" + 
					"       PN.DAYNUMBER,\r\n" + 
					"       COALESCE(PN.STOPNUMBER, 0),\r\n" + 
					"       TCI.DESCRIPTION,\r\n" + 
					"       COALESCE(TO_CHAR(PN.REFERENCENUMBER), ' '),\r\n" +
					"\t\t\t\tSD.COMBINEDTRANSPORTATIONNR,\r\n" +
					"\t\t\t\tBU.CODE,\r\n" +

					"       P.CODE,\r\n" + 
					"       COALESCE((select PD.DESCRIPTION\r\n" + 
					"                  from PRODUCT_DESC PD\r\n" + 
					"                 where PD.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
					"                   and PD.LANGUAGE_ID = ?),\r\n" + 
					"                ' '),\r\n" + 
					"       COALESCE(SIZEINFO.CODE, ' '),\r\n" + 
					"       COALESCE(SIZEINFO.DESCRIPTION, ' '),\r\n" + 
					"       COALESCE(FMINFO.DESCRIPTION, ' '),\r\n" + 
					"       PNL.TOBEDELIVEREDAMOUNT,\r\n" + 
					"       PNL.DELIVEREDAMOUNT / (case\r\n" + 
					"         when P.PACKINGAMOUNT > 0 then\r\n" + 
					"          P.PACKINGAMOUNT\r\n" + 
					"         else\r\n" + 
					"          1\r\n" + 
					"       end) as STACKQTY,\r\n" + 
					"       P.THEORETICALWEIGHT,\r\n" + 
					"       P.PACKINGAMOUNT * (case\r\n" + 
					"         when P.THEORETICALWEIGHT > 0 then\r\n" + 
					"          P.THEORETICALWEIGHT\r\n" + 
					"         else\r\n" + 
					"          1\r\n" + 
					"       end) as STACKWEIGHT\r\n" + 

					"  from PACKINGNOTE PN\r\n" +
					"\t join BUSINESSUNIT BU\r\n" +
					"\t\t on PN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\r\n" +
					"  join DISTRIBUTIONPOINT DP\r\n" + 
					"    on PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n" + 
					"  join DEPARTMENT DT\r\n" + 
					"    on DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\r\n" + 
					"  join CUSTOMER C\r\n" + 
					"    on DT.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + 
					"  join TRANSPORTARTICLEINFO TCI\r\n" + 
					"    on PN.TRANSPORTARTICLE_ID = TCI.TRANSPORTARTICLE_ID\r\n" + 
					"  left outer join ROUTEINFO\r\n" + 
					"    on PN.ROUTE_ID = ROUTEINFO.ROUTE_ID\r\n" + 
					"  left outer join PACKINGNOTELINE PNL\r\n" + 
					"    on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
					"  left outer join FMINFO\r\n" + 
					"    on PNL.FINISHINGMETHOD_ID = FMINFO.FINISHINGMETHOD_ID\r\n" + 
					"  left outer join PRODUCT P\r\n" + 
					"    on PNL.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
					"  left outer join SIZEINFO\r\n" + 
					"    on PNL.SIZEDEFINITION_ID = SIZEINFO.SIZEDEFINITION_ID\r\n" + 
					"  left outer join STANDARDDELIVERY SD\r\n" +
					"    on SD.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\r\n" +

					" where PN.EXPORTED = ?\r\n" + 
					"   and PN.STATUS_ID in (?, ?)\r\n" + 
					"   and PN.PLANTDEPARTMENT_ID = ?\r\n" + 

					" order by PN.PRODUCTIONDATE  asc,\r\n" + 
					"          PN.DEADLINE        asc,\r\n" + 
					"          PN.NOTENUMBER      asc,\r\n" + 
					"          P.PACKINGSEQUENCE  asc,\r\n" + 
					"          STACKWEIGHT        desc,\r\n" + 
					"          P.CODE             asc,\r\n" + 
					"          SIZEINFO.CODE      asc,\r\n" + 
					"          FMINFO.DESCRIPTION asc";
			// @formatter:on

      stmt = con.prepareStatement(sqlStatement);
      // The first four placeholders are all the language: SIZEINFO, FMINFO, TRANSPORTARTICLEINFO
      // and the product description subquery. The rest follow in SQL order: the EXPORTED flag, the
      // two status IDs, then the plant department.
      int index = 1;
      for (int i = 0; i < 4; i++) {
        stmt.setLong(index++, languageID);
      }
      stmt.setString(index++, "N");
      stmt.setLong(index++, appServerCache.getStatusID("PN", "10", getSession().getLocale()));
      stmt.setLong(index++, appServerCache.getStatusID("PN", "60", getSession().getLocale()));
      stmt.setLong(index, plantDepartmentID);

      rs = stmt.executeQuery();
      long previousNoteNumber = 0;
      obvatia.dto.inwatec.DTOPackingNote pn = new obvatia.dto.inwatec.DTOPackingNote();

      while (rs.next()) {
        index = 1;

        // Rows come sorted by production date, deadline and then note number, so all lines of one
        // note arrive one after another. A new header DTO starts only when the note number
        // changes; later rows of the same note add articles to the current DTO.
        long currentNoteNumber = rs.getLong(index++);
        if (currentNoteNumber != previousNoteNumber) {

          pn = new obvatia.dto.inwatec.DTOPackingNote();
          pn.setPackingNoteNumber(currentNoteNumber);
          pn.setProductionDate(rs.getString(index++));
          pn.setPackingDeadline(rs.getString(index++));
          pn.setPnCreationTimestamp(rs.getString(index++));
          pn.setCustomerNumber(rs.getLong(index++));
          pn.setCustomerName(rs.getString(index++));
          pn.setCustomerSmoothPrio(rs.getInt(index++));
          pn.setDepartmentNumber(rs.getLong(index++));
          pn.setDepartmentDesc(rs.getString(index++));
          pn.setConsumptionPointNumber(rs.getLong(index++));
          pn.setConsumptionPointDesc(rs.getString(index++));
          pn.setRouteNumber(rs.getLong(index++));
          pn.setRouteDesc(rs.getString(index++));
          pn.setRouteDrivingDay(rs.getInt(index++));
          pn.setRouteStopNumber(rs.getLong(index++));
          pn.setCarttype(rs.getString(index++));
          pn.setOrderReferece(rs.getString(index++));

          // Reading the header always consumes the combined transport number and the BU code,
          // whichever branch runs. This keeps the article columns starting at column 20.
          int combinedTransportNr = rs.getInt(index++);
          if (combinedTransportNr > 0) {
          	// The key joins the BU code, the production date with its dashes removed, the customer
          	// number and the combined number. For example, BU "X1", customer 4711 and number 2
          	// give "X1" + yyyyMMdd + "4711" + "2".
          	pn.setCombinedTransportNr(rs.getString(index++) + pn.getProductionDate().replace("-", "") + pn.getCustomerNumber() + combinedTransportNr);
          } else {
          	// A missing or zero STANDARDDELIVERY value reads as 0 and is sent as "0". The index++
          	// then skips the unread BU.CODE column.
          	pn.setCombinedTransportNr(String.valueOf(combinedTransportNr));
          	index++;
          }

          response.getNotes().add(pn);
          previousNoteNumber = currentNoteNumber;
        } else
          index += 18;

        // PACKINGNOTELINE and PRODUCT are outer joined, so a note with no lines gives one row with
        // a null product code. That note is still sent, with an empty article list.
        String productCode = rs.getString(index++);
        if (productCode != null && !productCode.isEmpty()) {
          DTOArticle article = new DTOArticle();
          article.setProductCode(productCode);
          article.setProductDesc(rs.getString(index++));
          article.setSizeCode(rs.getString(index++));
          article.setSizeDesc(rs.getString(index++));
          article.setFinishingMethodDesc(rs.getString(index++));
          article.setToBePackedQty(rs.getInt(index++));
          // STACKQTY divides by 1 when PACKINGAMOUNT is 0 or negative, which avoids a division by
          // zero in the query.
          article.setStackQty(rs.getInt(index++));
          article.setProductWeight(rs.getDouble(index++));
          // STACKWEIGHT uses a factor of 1 when the theoretical weight is not positive. In that
          // case the stack weight is just the packing amount, and lines are sorted by it
          // descending.
          article.setStackWeight(rs.getDouble(index));

          pn.getArticles().add(article);
        }
      }

    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);

    } finally {
      DbUtils.close(rs, stmt);
    }

    return response;
  }

  // ***************************************************************************
  // get list of packing notes for autoloadpacking
  // ***************************************************************************
  public List<Long> getListForCustomerAutoLoadPacking(List<Long> packingNoteIdList) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Long> packingNoteList = new ArrayList<Long>();

    // only notes with a reduce factor > 0
    String sqlStatement = "select PN.PACKINGNOTE_ID, PN.DISTRIBUTIONPOINT_ID, PN.DELIVERYDATE\n" + "  from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT DT, CUSTOMER C\n" + " where PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n" + "   and DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n" + "   and DT.CUSTOMER_ID = C.CUSTOMER_ID\n\t\tand PN.BULKPACKINGNOTE_ID is null\n" + "   and C.AUTOLOADPACKING = ?\n" + "   and PN.REDUCEFACTOR > ?\n" + "   and PN.PACKINGNOTE_ID in " + addMarksInSQLStatement(packingNoteIdList.size());

    try {
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      // The binds follow the SQL order: the Y flag, the zero reduce factor limit, then one ID per
      // placeholder in list order.
      stmt.setString(idx++, "Y");
      stmt.setInt(idx++, 0);
      for (int i = 0; i < packingNoteIdList.size(); i++)
        stmt.setLong(idx++, packingNoteIdList.get(i));

      rs = stmt.executeQuery();
      while (rs.next())
        packingNoteList.add(rs.getLong(1));

    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return packingNoteList;
  }

  // ***************************************************************************
  // Updates the status for a List of packing notes
  // ***************************************************************************
  public void updatePackingNoteStatusForList(List<Long> packingNoteIdList, long statusID) throws ServerArchipelException {
    // An empty list returns at once, so no update with an empty IN list is prepared.
    if (packingNoteIdList.isEmpty())
      return;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    String sqlStatement = "update PACKINGNOTE PN set PN.STATUS_ID = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ?\n" + " where PN.PACKINGNOTE_ID in " + addMarksInSQLStatement(packingNoteIdList.size());

    try {
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, statusID);
      stmt.setLong(idx++, getSysUserID());
      // All notes in the list get the same user and the same timestamp in one statement.
      stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
      for (int i = 0; i < packingNoteIdList.size(); i++)
        stmt.setLong(idx++, packingNoteIdList.get(i));

      stmt.executeUpdate();

    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  // ***************************************************************************
  // Build new delivery variations for cancelled prepacking records
  // ***************************************************************************
  public List<DeliveryVariations> buildDelVarForCancelledPrePackingNoteList(List<Long> packingNoteIdList) throws ServerArchipelException {
    ArrayList<DeliveryVariations> delVarList = new ArrayList<DeliveryVariations>();
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement = "select PN.PACKINGNOTE_ID, PN.REFERENCENUMBER, PN.DISTRIBUTIONPOINT_ID, PN.DELIVERYDATE,\n" + "PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID, PNL.REDUCEQUANTITY, PNL.STANDARDAMOUNT\n" + " from PACKINGNOTELINE PNL, PACKINGNOTE PN\n" + " where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" + "   and PN.PACKINGNOTE_ID in " + addMarksInSQLStatement(packingNoteIdList.size());
    try {
      stmt = con.prepareStatement(sqlStatement);
      // Placeholders are numbered from 1, so list element i binds to parameter i + 1.
      for (int i = 0; i < packingNoteIdList.size(); i++)
        stmt.setLong(i + 1, packingNoteIdList.get(i));

      rs = stmt.executeQuery();
      int idx = 1;
      while (rs.next()) {
        idx = 1;
        DeliveryVariations dv = new DeliveryVariations();
        dv.setOrigin(11);
        dv.setCauseNote(new PackingNote(rs.getLong(idx++)));
        String reference = rs.getString(idx++);
        // The reference is cut to its first 15 characters, so a 20 character reference keeps
        // characters 1 to 15. A null reference stays null.
        if (reference != null && reference.length() > 15) {
          reference = reference.substring(0, 15);
        }
        dv.setReference(reference);

        dv.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
        dv.setDeliveryDate(rs.getDate(idx++));
        dv.setProduct(new Product(rs.getLong((idx++))));
        dv.setSizeDefinition(new SizeDefinition(rs.getLong((idx++))));
        dv.setFinishingMethod(new FinishingMethod(rs.getLong((idx++))));

        // the reduce quantity is taken off again
        dv.setAmount(-rs.getInt(idx++));
        if (dv.getAmount() < 0) {
          delVarList.add(dv);
        }
        // The standard amount is read even when no reversal was added. A line with no reduce
        // quantity but a standard amount of 3 yields only the +3 record.
        int standardAmount = rs.getInt(idx);
        if (standardAmount > 0) {
          // create second record if there was a programmed amount. This has to be
          // added to delivery again
          DeliveryVariations dvStandard = (DeliveryVariations) dv.makeCopy();
          dvStandard.setOrigin(4);
          dvStandard.setAmount(standardAmount);
          delVarList.add(dvStandard);
        }
      }

    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return delVarList;
  }

  // ***************************************************************************
  // Get infos about packing notes for generation of new notes
  // ***************************************************************************
  public List<PackingNote> getPackingNoteInfoForRegenerate(List<Long> packingNoteIdList) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<PackingNote> packingNoteList = new ArrayList<PackingNote>();

    // Grouping collapses notes with the same distribution point, delivery date, production date
    // and deadline into one entry. Ten notes on two such combinations give two results, and each
    // result carries no note ID.
    String sqlStatement = "select PN.DISTRIBUTIONPOINT_ID, PN.DELIVERYDATE, PN.PRODUCTIONDATE, PN.DEADLINE\n" + "  from PACKINGNOTE PN\n" + " where PN.PACKINGNOTE_ID in " + addMarksInSQLStatement(packingNoteIdList.size()) + " group by PN.DISTRIBUTIONPOINT_ID,\n" + "          PN.DELIVERYDATE,\n" + "          PN.PRODUCTIONDATE,\n" + "          PN.DEADLINE";
    try {
      stmt = con.prepareStatement(sqlStatement);
      for (int i = 0; i < packingNoteIdList.size(); i++)
        stmt.setLong(i + 1, packingNoteIdList.get(i));

      rs = stmt.executeQuery();
      while (rs.next()) {
        int idx = 1;
        PackingNote pn = new PackingNote();
        pn.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
        pn.setDeliveryDate(rs.getDate(idx++));
        pn.setProductionDate(rs.getDate(idx++));
        pn.setDeadline(rs.getTime(idx));
        packingNoteList.add(pn);
      }

    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return packingNoteList;
  }

  // ***************************************************************************
  // Get infos about a note for inwatec update -> validatio of given notenr demand
  // ***************************************************************************
  public DTOInwatecValidationInfo getPackingNoteInfoForInwatec(long noteNumber, DTOInwatecValidationInfo validationInfo) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    ResultSet rs = null;

    try {
      // The first column tags each union part. Part 1 returns at most one note with the number, on
      // any plant department (rownum < 2). Part 2 returns one row per note with the number on the
      // requested plant department. Part 3 returns notes whose processing business unit belongs to
      // the current user's group. Ordering by the tag makes part 3 rows come last, so their
      // PACKINGNOTE_ID overwrites the one set by part 1.
      sqlStatement = "select 1, PN.PACKINGNOTE_ID, '', 0\n" + "  from PACKINGNOTE PN\n" + " where PN.NOTENUMBER = ? and rownum < 2\n" + "union all\n" + "select 2, 0, '', 0\n" + "  from PACKINGNOTE PNT\n" + " where PNT.NOTENUMBER = ?\n" + "   and PNT.PLANTDEPARTMENT_ID = ?\n" + "union all\n" + "select 3, PT.PACKINGNOTE_ID, S.CODE, PT.EXTERNALPACKINGSTATUS\n" + "  from PACKINGNOTE PT, STATUS S\n" + " where S.STATUS_ID = PT.STATUS_ID \n and PT.NOTENUMBER = ?\n" + "   and PT.PROCESSBUSINESSUNIT_ID in (select BUG.BUSINESSUNIT_ID\n" + "  from SYSTEMUSER SU, BUSINESSUNITSPERUSERGROUP BUG\n" + " where BUG.USERGROUP_ID = SU.USERGROUP_ID\n" + "   and SU.SYSTEMUSER_ID = ?)\n" +
          "\torder by 1";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, noteNumber);
      stmt.setLong(idx++, noteNumber);
      stmt.setLong(idx++, validationInfo.getPlantDepartmentID());
      stmt.setLong(idx++, noteNumber);
      stmt.setLong(idx, getSysUserID());

      rs = stmt.executeQuery();
      while (rs.next()) {
        idx = 1;
        // first column tells which part of the union the row comes from
        switch (rs.getInt(idx++)) {
        case 1:
          validationInfo.setPackingNoteID(rs.getLong(idx));
          break;
        case 2:
          validationInfo.setPackingNoteDefinedOnPlantDep(true);
          break;
        case 3:
          validationInfo.setPackingNoteProcessedByBU(true);
          validationInfo.setPackingNoteID(rs.getLong(idx++));
          validationInfo.setPackingNoteStatus(rs.getString(idx++));
          validationInfo.setPreviousExternalPackingStatus(rs.getInt(idx));
          break;
        }
      }

    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return validationInfo;
  }

  // ***************************************************************************
  // Update external packing status
  // ***************************************************************************
  public void updateExternalStatus(long packingNoteID, int packingStatus) throws ServerArchipelException {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {

      // Only packing statuses 1 and 3 move the note's status. Status 3 also records the parking
      // employee. Every call marks the note as exported.
      boolean shouldUpdateStatus = packingStatus == 1 || packingStatus == 3;

      boolean shouldAddParkedByEmployee = packingStatus == 3;

      // The optional STATUS_ID and PARKEDBYEMPLOYEE_ID assignments are added in the same order in
      // which they are bound below. Reordering either the SQL or the binds would shift the
      // parameters.
      String sqlStatement = "update PACKINGNOTE PN\n" + " set PN.EXPORTED = ?, PN.EXTERNALPACKINGSTATUS = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ?\n" + (shouldUpdateStatus ? ", PN.STATUS_ID = ?\n" : "") + (shouldAddParkedByEmployee ? ", PN.PARKEDBYEMPLOYEE_ID = ?\n" : "") + " where PN.PACKINGNOTE_ID = ?\n";

      stmt = conn.prepareStatement(sqlStatement);

      int index = 1;

      stmt.setString(index++, "Y");
      stmt.setInt(index++, packingStatus);
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

      if (shouldUpdateStatus)
        stmt.setLong(index++, appServerCache.getStatusID("PN", "20", getSession().getLocale()));

      if (shouldAddParkedByEmployee) {

        // A session user with no employee stores -1 as the parking employee.
        long employeeId = getSession().getSysUserProfile().getEmployee() != null ? getSession().getSysUserProfile().getEmployee().getID() : -1;

        stmt.setLong(index++, employeeId);
      }

      stmt.setLong(index, packingNoteID);

      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }
}
