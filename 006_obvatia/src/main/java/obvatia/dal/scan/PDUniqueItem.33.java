package obvatia.dal.scan;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.scan.FinalInspectionScannedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem>  {

  /**
   * Maps a display column index to the SQL expression used for sorting or filtering unique items.
   * A null entry means the column has no database expression, and an unknown index, including 29
   * and 46, gives an empty string.
   */
  public String getDBColumnNameByIndexUniqueItem(final int index) {
    long languageID = this.getSession().getCurrentLanguage().getID();
    switch(index) {
    case 0: return "A.PRIMARYID";
    case 1: return "PRODUCT.CODE";
    case 2: return "SIZEDEFINITION.CODE";
    // The description subselect is built with the session language, so the expression changes when
    // the user switches language.
    case 3: return PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID));
    case 4: return "E.SEQUENCENUMBER";
    case 5: return "UIFI.LASTISSUEDATE";
    case 6: return null;
    case 7: return null;
    case 8: return null;
    case 9: return PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID));
    case 10: return "BUSINESSUNIT.CODE";
    case 11: return "BUSINESSUNIT.DESCRIPTION";
    case 12: return "A.WASHESTOTAL";
    case 13: return "A.REPAIRSTOTAL";
    case 14: return "A.REWASHTOTAL";
    case 15: return "A.LASTINSCANDATE";
    case 16: return "A.LASTOUTSCANDATE";
    case 17: return "A.LASTSCANDATE";
    case 18: return "A.ITEMINFOUPDATEDATE";
    case 19: return "STATUS.CODE";
    case 20: return PersistenceDelegate.getCFsDescriptionSubSelect("STATUS.STATUS_ID", "STATUS", String.valueOf(languageID));
    case 21: return "A.STATUSCHANGEDATE";
    case 22: return "STATUS2.CODE";
    case 23: return PersistenceDelegate.getCFsDescriptionSubSelect("STATUS2.STATUS_ID", "STATUS", String.valueOf(languageID));
    case 24: return "STAY.STAYNR";
    case 25: return PersistenceDelegate.getCFsDescriptionSubSelect("STAY.STAY_ID", "STAY", String.valueOf(languageID));
    case 26: return "A.STAYCHANGEDATE";
    case 27: return "STAY2.STAYNR";
    case 28: return PersistenceDelegate.getCFsDescriptionSubSelect("STAY2.STAY_ID", "STAY", String.valueOf(languageID));

    case 30: return "FINISHINGMETHOD.CODE";
    case 31: return PersistenceDelegate.getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(languageID));
    case 32: return "QUALITYGRADE.CODE";
    case 33: return PersistenceDelegate.getCFsDescriptionSubSelect("QUALITYGRADE.QUALITYGRADE_ID", "QUALITYGRADE", String.valueOf(languageID));
    case 34: return "C.GARMENTSEQUENCENUMBER";
    case 35: return "C.WASHESTHISISSUE";
    case 36: return "C.REPAIRSTHISISSUE";
    case 37: return "C.REWASHTHISISSUE";
    case 38: return "C.FREEEXTRAGARMENT";
    case 39: return "C.ENDDATEFREEEXTRA";
    case 40: return "D.SECONDARYID";
    case 41: return "A.SYSTEMUSER_ID";
    case 42: return "A.TIMESTAMP";

    case 43: return "WORKORDER.WORKORDERNUMBER";
    
    case 44: return "REASONCODE.CODE";
    case 45: return PersistenceDelegate.getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID", "REASONCODE", String.valueOf(languageID));
    case 47: return "C.CHARGEDFORLOSS";

    default: return "";
    }   
  } 
  
  /**
   * In this mapping "&&" joins two expressions, one for PRODUCT or SIZEDEFINITION and one for the
   * P2 or S2 alias; code that reads these strings must split on "&&" before using them in SQL.
   */
  public String getDBColumnNameByIndexNonUniqueItem(final int index) {
    long languageID = this.getSession().getCurrentLanguage().getID();
    switch(index) {
    case 1: return "PRODUCT.CODE&&P2.CODE";
    case 2: return "SIZEDEFINITION.CODE&&S2.CODE";
    case 3: return PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + "&&" + PersistenceDelegate.getCFsDescriptionSubSelect("P2.PRODUCT_ID", "PRODUCT", String.valueOf(languageID));
    case 4: return "WEAREREMPLOYMENT.SEQUENCENUMBER";
    case 5: return "A.ISSUEDATE";
    case 6: return null;
    case 7: return "FLAG.CODE";
    case 8: return PersistenceDelegate.getCFsDescriptionSubSelect("FLAG.FLAG_ID", "FLAG", String.valueOf(languageID));
    case 9: return PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID)) + "&&" + PersistenceDelegate.getCFsDescriptionSubSelect("S2.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID));
    case 30: return "FINISHINGMETHOD.CODE";
    case 31: return PersistenceDelegate.getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(languageID));
    case 32: return "QUALITYGRADE.CODE";
    case 33: return PersistenceDelegate.getCFsDescriptionSubSelect("QUALITYGRADE.QUALITYGRADE_ID", "QUALITYGRADE", String.valueOf(languageID));
    case 34: return "A.SEQUENCENUMBER";
    case 41: return "A.SYSTEMUSER_ID";
    case 42: return "A.TIMESTAMP";
    case 43: return "WORKORDER.WORKORDERNUMBER";
    
    case 44: return "REASONCODE.CODE";
    case 45: return PersistenceDelegate.getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID", "REASONCODE", String.valueOf(languageID));
    case 46: return "A.STARTRENTDATE";
    case 47: return "A.CHARGEDFORLOSS";

   default: return "";
    }   
  } 
  
  /**
   * Rag items are read under the R alias; several indexes here differ from the unique item
   * mapping, for example 22 returns the status code rather than the second status.
   */
  public String getDBColumnNameByIndexRagItem(final int index) {
    long languageID = this.getSession().getCurrentLanguage().getID();
    switch(index) {
    case 0: return "R.PRIMARYID";
    case 1: return "PRODUCT.CODE";
    case 2: return "SIZEDEFINITION.CODE";
    case 3: return PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID));
    case 4: return "WE.SEQUENCENUMBER";
    case 5: return "R.LASTISSUEDATE";
    case 9: return PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID));
    case 10: return "BUSINESSUNIT.CODE";
    case 11: return "BUSINESSUNIT.DESCRIPTION";
    case 12: return "R.WASHESTOTAL";
    case 13: return "R.REPAIRSTOTAL";
    case 14: return "R.REWASHTOTAL";
    case 22: return "STATUS.CODE";
    case 23: return PersistenceDelegate.getCFsDescriptionSubSelect("STATUS.STATUS_ID", "STATUS", String.valueOf(languageID));
    case 27: return "STAY.STAYNR";
    case 28: return PersistenceDelegate.getCFsDescriptionSubSelect("STAY.STAY_ID", "STAY", String.valueOf(languageID));
    case 29: return "R.CUSTOMEROWNED";
    case 32: return "QUALITYGRADE.CODE";
    case 33: return PersistenceDelegate.getCFsDescriptionSubSelect("QUALITYGRADE.QUALITYGRADE_ID", "QUALITYGRADE", String.valueOf(languageID));
    case 34: return "WE.SEQUENCENUMBER";
    case 40: return "R.SECONDARYID";
    case 41: return "R.SYSTEMUSER_ID";
    case 42: return "R.TIMESTAMP";
    // Index 43 uses a correlated subselect, so the workorder number is looked up per row from the
    // replacement workorder of the rag item.
    case 43: return "(select WO.WORKORDERNUMBER from WORKORDER WO where WO.WORKORDER_ID = R.REPLACEMENTWORKORDER_ID)";
    
    case 44: return "RAGREASON.CODE";

   default: return "";
    }   
  }
  
  /**
   * Pool garments shift the numbering from 29 onward compared with unique items, so the same index
   * can point at different columns in the two mappings.
   */
  public String getDBColumnNameByIndexUniquePoolGarment(final int index) {
    long languageID = this.getSession().getCurrentLanguage().getID();
    switch(index) {
    case 0: return "A.PRIMARYID";
    case 1: return "PRODUCT.CODE";
    case 2: return "SIZEDEFINITION.CODE";
    case 3: return PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID));
    case 4: return "WTA.ISSUETOWEARERDATE";
    case 5: return "UIFI.LASTISSUEDATE";
    case 6: return "WTA.RETURNFROMWEARERDATE";
    case 7: return null;
    case 8: return null;
    case 9: return PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID));
    case 10: return "BUSINESSUNIT.CODE";
    case 11: return "BUSINESSUNIT.DESCRIPTION";
    case 12: return "A.WASHESTOTAL";
    case 13: return "A.REPAIRSTOTAL";
    case 14: return "A.REWASHTOTAL";
    case 15: return "A.LASTINSCANDATE";
    case 16: return "A.LASTOUTSCANDATE";
    case 17: return "A.LASTSCANDATE";
    case 18: return "A.ITEMINFOUPDATEDATE";
    case 19: return "STATUS.CODE";
    case 20: return PersistenceDelegate.getCFsDescriptionSubSelect("STATUS.STATUS_ID", "STATUS", String.valueOf(languageID));
    case 21: return "A.STATUSCHANGEDATE";
    case 22: return "STATUS2.CODE";
    case 23: return PersistenceDelegate.getCFsDescriptionSubSelect("STATUS2.STATUS_ID", "STATUS", String.valueOf(languageID));
    case 24: return "STAY.STAYNR";
    case 25: return PersistenceDelegate.getCFsDescriptionSubSelect("STAY.STAY_ID", "STAY", String.valueOf(languageID));
    case 26: return "A.STAYCHANGEDATE";
    case 27: return "STAY2.STAYNR";
    case 28: return PersistenceDelegate.getCFsDescriptionSubSelect("STAY2.STAY_ID", "STAY", String.valueOf(languageID));

    case 29: return "FINISHINGMETHOD.CODE";
    case 30: return PersistenceDelegate.getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(languageID));
    case 31: return "QUALITYGRADE.CODE";
    case 32: return PersistenceDelegate.getCFsDescriptionSubSelect("QUALITYGRADE.QUALITYGRADE_ID", "QUALITYGRADE", String.valueOf(languageID));
    case 33: return "D.SECONDARYID";
    case 34: return "A.SYSTEMUSER_ID";
    case 35: return "A.TIMESTAMP";
    default: return "";
    }
  }

  /**
   * Picks the mapping by item type: 1 unique, 2 non-unique, 3 rag, 4 unique pool garment; any
   * other type gives an empty string for every index.
   */
  @Override
  public String getDBColumnNameByIndex(int index) {
    switch (getItemType()) {
    case 1:
        return getDBColumnNameByIndexUniqueItem(index);
    case 2:
        return getDBColumnNameByIndexNonUniqueItem(index);
    case 3:
        return getDBColumnNameByIndexRagItem(index);
    case 4:
        return getDBColumnNameByIndexUniquePoolGarment(index);
    default: return "";
    }
  }

  /**
   * Retrieve the PackingNote of the given unique item
   */
  public PackingNote getPackingNoteForUniqueItem(long uniqueItemID) throws ServerArchipelException{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    PackingNote pn = null;
    String sqlStatement = null;

    try {
      
      sqlStatement =
                 "  select pn.packingnote_id, pn.notenumber \n" +
                 "  from packingnote pn, deliveryscan ds, uniqueitem_link uil \n" +
                 " where ds.packingnote_id = pn.packingnote_id \n" +
                 "   and ds.uniqueitem_link_id = uil.uniqueitem_link_id \n" +
                 "   and uil.uniqueitem_id = ? \n"; 

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, uniqueItemID);

      rs = stmt.executeQuery();
      // Only the first matching row is used; if the item was on several delivery scans, which
      // packing note comes back is not fixed, since the query has no ORDER BY. No match returns
      // null.
      if (rs.next()) {
        pn = new PackingNote(rs.getLong(1));
        pn.setNoteNumber(rs.getLong(2));
      }
    } catch (Exception e) {
      // Any failure is passed to the handler and null is returned, so callers cannot tell an error
      // from an item with no packing note.
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return pn;
  }

  /**
   * Special query for final inspection OutScan.
   *
   * Gets all Unique-Items having lastoutdate/plannedoutdate equal to given outRouteDate,
   * and lastoutroute/plannedoutroute equal to given outRouteId
   * AND wearer_id = wearerId AND NOT IN (scannedUniqueItemIds).
   * Note about scannedUniqueItemIds:
   * If the number of IDs is less than 1000, they will be added as an IN-clause
   * else, every recond having wearer_id = wearerId is returned (ID will be checked while fetching the records)
   *
   */
  public ArrayList<FinalInspectionScannedItem> getMissingUniqueItemsForFinalInspection(final ArrayList<Long> scannedIds,
        final long wearerId,
        final long outRouteId,
        final Date outRouteDate) throws ServerArchipelException {
    ArrayList<FinalInspectionScannedItem> data = null;
    FinalInspectionScannedItem obj;
    String sqlStatement = null;
    Connection conn = null;
    PreparedStatement stmt = null;
    PreparedStatement stmt2 = null;
    ResultSet rs = null;
    ResultSet rs2 = null;
    int idx = 0;
    long id;
    boolean useInClause;
    boolean checkWhileFetchingRecords;

    sqlStatement =
        "SELECT ui.uniqueitem_id, ui.primaryid \n" +
        "       , (SELECT pd.description FROM product_desc pd WHERE pd.product_id = ui.product_id AND pd.language_id = ?) \n" +
        "       , w.wearer_id, w.wearernumber, w.fullname \n" +
        "       , c.customer_id, c.customernumber, c.name \n" +
          "FROM uniqueitem ui, uniqueitemroute uir, uniqueitemnonpool uin, weareremployment we, wearer w, customer c \n" +
          "WHERE ui.uniqueitem_id = uir.uniqueitem_id \n" +
          "      AND ui.uniqueitem_id = uin.uniqueitem_id \n" +
          "      AND uin.weareremployment_id = we.weareremployment_id \n" +
          "      AND we.wearer_id = w.wearer_id \n" +
          "      AND w.customer_id = c.customer_id \n" +
          "      AND w.wearer_id = ? \n" +
          "      AND COALESCE(uir.lastoutroute_id, uir.plannedoutroute_id, -1) = ? \n" +
          "      AND COALESCE(uir.lastoutdate, uir.plannedoutdate) = ? \n";
    // The IN-list is used only for 1 to 999 ids, so the statement never carries 1000 or more bind
    // values; larger lists are filtered in Java while reading rows instead.
    useInClause = (scannedIds != null && !scannedIds.isEmpty() && scannedIds.size() < 1000);

    // null or empty ignored
    // when 1000 or more items: check in code, not in the IN-clause
    checkWhileFetchingRecords = (scannedIds != null && !scannedIds.isEmpty() && !useInClause);
    if (useInClause) {
      sqlStatement += "      AND ui.uniqueitem_id NOT IN (";
      StringBuilder result = new StringBuilder("");
      for (int i = 0; i < scannedIds.size(); ++i) {
        ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] {
            (i == 0 ? "" : ", "),
            "?" });
      }
      sqlStatement += result.toString() + ")";
    }

    try {
      conn = Transaction.getConnection();
      stmt = conn.prepareStatement(sqlStatement);
      // Bind order must follow the placeholders: language, wearer, route id, route date, then the
      // scanned ids of the IN-list.
      idx = 1;
      stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());
      stmt.setLong(idx++, wearerId);
      stmt.setLong(idx++, outRouteId);
      stmt.setDate(idx++, outRouteDate);

      if (useInClause) {
        for (int i = 0; i < scannedIds.size(); ++i) {
          stmt.setLong(idx++, scannedIds.get(i));
        }
      }
      rs = stmt.executeQuery();

      // get the system date of the application
      java.sql.Date sysDate = java.sql.Date.valueOf(LocalDate.now());

      data = new ArrayList<FinalInspectionScannedItem>();
      obj = null;

      // The flag query is prepared once, outside the loop, and only its parameters are reset per
      // item, so each row costs one execution rather than one prepare.
      sqlStatement =
          "SELECT f.code \n" +
          "FROM uniqueitemflag uif, flag f \n" +
          "WHERE uif.flag_id = f.flag_id \n" +
          "      AND uif.uniqueitem_id = ? \n" +
          "      AND uif.startdate <= ? \n" +
          "      AND 'Y' = (SELECT fo.show FROM flagoptions fo, dialogs d WHERE fo.flag_id = f.flag_id AND fo.dialog_id = d.dialog_id AND d.code = ?) \n" +
          "ORDER BY f.priority ASC";
      stmt2 = conn.prepareStatement(sqlStatement);

      while (rs.next()) {
        idx = 1;
        id = rs.getLong(idx++);
        // With a large scanned list the query returns every matching item of the wearer, and
        // scanned ids are skipped here; ArrayList.contains is linear, so this check costs about
        // rows times ids, for example 500 rows against 2000 ids means up to a million comparisons.
        if (checkWhileFetchingRecords && scannedIds.contains(id)) {
          continue;
        }
        obj = new FinalInspectionScannedItem(id);
        obj.setRouteDate(outRouteDate);
        obj.setRouteId(outRouteId);

        obj.setIdCode(rs.getString(idx++));
        obj.setProductDescription(rs.getString(idx++));
        obj.setWearerId(rs.getLong(idx++));
        obj.setWearerNumber(rs.getLong(idx++));
        obj.setWearerFullName(rs.getString(idx++));
        obj.setCustomerId(rs.getLong(idx++));
        obj.setCustomerNumber(rs.getLong(idx++));
        obj.setCustomerName(rs.getString(idx++));

        // Get the flag with the highest priority, valid for a certain dialog
        idx = 1;
        stmt2.clearParameters();
        stmt2.setLong(idx++, obj.getID());
        // Flags count only once their start date is on or before today's date on the application
        // server, not the database date.
        stmt2.setDate(idx++, sysDate);
        stmt2.setString(idx++, "OutScan");
        rs2 = stmt2.executeQuery();
        // Only the first row is read, and the query orders by priority ascending, so the flag with
        // the lowest priority value wins; an item with no visible flag keeps its flag code unset.
        if (rs2.next()) {
          obj.setFlagCode(rs2.getString(1));
        }

        data.add(obj);
      }// while
    } catch (SQLException e) {
      ExceptionHandlerServer.handleWithLogOnly(e,e.getMessage());
    } finally {
      DbUtils.close(rs, stmt);
      // Only the last result set of the flag query is closed here, because each earlier one is
      // replaced when the next row runs the query again.
      DbUtils.close(rs2, stmt2);
    }
    return data;
  }
  
}
