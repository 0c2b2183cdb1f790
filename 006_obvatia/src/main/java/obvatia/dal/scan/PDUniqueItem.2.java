package obvatia.dal.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem
    extends PersistenceDelegate<UniqueItem> {

  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void triggerAfterInsertOrUpdateOrDelete(long uniqueItemID, int qty, Timestamp returnFromCustomerDate)
		throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		boolean checkInvoiceBU = true;
		CallableStatement stmt = null;
		
		try {
			// A missing or unreadable setting is logged and the code falls back to true, so the
			// procedure still runs.
			checkInvoiceBU = systemSettingsAndModulesMgr.getBooleanSettingValue("CHECKINVOICEBUSINESSUNIT");
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLogOnly("System setting checkInvoiceBU not found !");
			checkInvoiceBU = true;
		}
			
		try {
			// The four placeholders are bound by position: item id, quantity, return date, check
			// flag.
			stmt = conn.prepareCall("{call PACK_SQMaxItemInCirculation.createOrStoreOnTrigger_UI(?, ?, ?, ?)}");
			stmt.setLong(1, uniqueItemID);
			stmt.setInt(2, qty);
			// A null returnFromCustomerDate throws here. The exception is passed to
			// ExceptionHandlerServer.handle, so the call is never executed. The value is bound as
			// a SQL DATE.
			Date d = new Date(returnFromCustomerDate.getTime());
			stmt.setDate(3, d);
			// The procedure gets 1 when the check is on and 2 when it is off, not 1 and 0.
			stmt.setInt(4, checkInvoiceBU ? 1 : 2);
			stmt.execute();
		}
		catch (Exception e) {	
			ExceptionHandlerServer.handle(e);
		}
		finally {				
			// The statement is closed whether or not execution failed. The connection belongs to
			// the transaction and is left open.
			DbUtils.close(stmt);
		} 
	}    

  public void storeLink(UniqueItem uniqueitem) throws ServerArchipelException {

    // This uses the transaction's current connection and the session user.
    storeLink(Transaction.getConnection(), uniqueitem, getSysUserID());

  }

  public void storeLink(Connection con, UniqueItem uniqueitem, long sysUserID) throws ServerArchipelException {
    PreparedStatement stmt = null;
    try {
      // The parameter order is fixed by the helper that binds it: item id, user, timestamp, link
      // id.
      stmt = con.prepareStatement("update UNIQUEITEM_LINK set UNIQUEITEM_ID = ?," +
                                  "SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_LINK_ID = ? ");
      storeLink(stmt, uniqueitem, sysUserID);
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        DbUtils.close(stmt);
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
  }

  public void storeLink(PreparedStatement stmt, UniqueItem uniqueitem, long sysUserID) throws SQLException {
    stmt.setLong(1, uniqueitem.getID());
    stmt.setLong(2, sysUserID);
    // The timestamp is taken from the application server clock at execution time, not from the
    // database.
    stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
    // Both the new UNIQUEITEM_ID and the WHERE key are the item's own id. A row is updated only if
    // a link row with that id exists, and zero matching rows is not reported.
    stmt.setLong(4, uniqueitem.getID());
    stmt.executeUpdate();
    // The statement is closed here. The close in the caller's finally block then acts on an
    // already closed statement, which JDBC allows as a no-op.
    stmt.close();
  }

  @Override
  public ArrayList<UniqueItem> getCollection(SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<UniqueItem> al = null;
    try {
      // The column order here is the order the loop reads with idx. Inserting or removing a column
      // means updating the reads and the skip lines below.
      String sqlStatement =
          "select UNIQUEITEM_ID,\r\n" +
          "       PRIMARYID,\r\n" +
          "       IDCODESEQUENCENUMBER,\r\n" +
          "       STATUSCHANGEDATE,\r\n" +
          "       STAYCHANGEDATE,\r\n" +
          "       LASTINSCANDATE,\r\n" +
          "       LASTOUTSCANDATE,\r\n" +
          "       LASTSCANDATE,\r\n" +
          "       ITEMINFOUPDATEDATE,\r\n" +
          "       WASHESTOTAL,\r\n" +
          "       REPAIRSTOTAL,\r\n" +
          "       REWASHTOTAL,\r\n" +
          "       CUSTOMEROWNED,\r\n" +
          "       BUSINESSUNIT_ID,\r\n" +
          "       STATUS_ID,\r\n" +
          "       PREVSTATUS_ID,\r\n" +
          "       PREVSTAY_ID,\r\n" +
          "       STAY_ID,\r\n" +
          "       PRODUCT_ID,\r\n" +
          "       SIZEDEFINITION_ID,\r\n" +
          "       FINISHINGMETHOD_ID,\r\n" +
          "       RELATEDCUSTOMER_ID,\r\n" +
          "       DISTRIBUTIONPOINT_ID,\r\n" +
          "       LASTDISTRIBUTIONPOINT_LINK_ID,\r\n" +
          "       SYSTEMUSER_ID,\r\n" +
          "       TIMESTAMP,\r\n" +
          "       PLANNEDDELIVERYDATE,\r\n" +
          "       POOLITEM\r\n" +
          "  from UNIQUEITEM\r\n" +
          " where 0 = 0";

      // The base condition 0 = 0 lets any extra criteria always be appended with AND.
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      stmt = con.prepareStatement(sqlStatement);

      // Variables are bound only when a WHERE fragment was produced. Otherwise the statement has
      // no placeholders.
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }
      rs = stmt.executeQuery();
      // The fetch size is only an initial capacity hint. It may be 0, and the list still grows as
      // rows are added.
      al = new ArrayList<>(rs.getFetchSize());
      while (rs.next()) {
        // The id goes to the constructor, so reading starts at column 2.
        long id = rs.getLong(1);
        UniqueItemNonPool uniqueitem = new UniqueItemNonPool(id);
        int idx = 2;
        uniqueitem.setPrimaryID(rs.getString(idx++));
        uniqueitem.setIdCodeSequenceNumber(rs.getInt(idx++));
        Timestamp time4 = rs.getTimestamp(idx++);
        if (rs.wasNull()) {
          uniqueitem.setStatusChangeDate(null);
        }
        else {
          uniqueitem.setStatusChangeDate(time4);
        }
        Timestamp time5 = rs.getTimestamp(idx++);
        if (rs.wasNull()) {
          uniqueitem.setStayChangeDate(null);
        }
        else {
          uniqueitem.setStayChangeDate(time5);
        }
        Timestamp time6 = rs.getTimestamp(idx++);
        if (rs.wasNull()) {
          uniqueitem.setLastInScanDate(null);
        }
        else {
          uniqueitem.setLastInScanDate(time6);
        }
        Timestamp time7 = rs.getTimestamp(idx++);
        if (rs.wasNull()) {
          uniqueitem.setLastOutScanDate(null);
        }
        else {
          uniqueitem.setLastOutScanDate(time7);
        }
        Timestamp time8 = rs.getTimestamp(idx++);
        if (rs.wasNull()) {
          uniqueitem.setLastScanDate(null);
        }
        else {
          uniqueitem.setLastScanDate(time8);
        }
        // ITEMINFOUPDATEDATE is read with getDate, so any time of day is dropped.
        uniqueitem.setItemInfoUpdateDate(rs.getDate(idx++));
        uniqueitem.setWashesTotal(rs.getInt(idx++));
        uniqueitem.setRepairsTotal(rs.getInt(idx++));
        uniqueitem.setRewashTotal(rs.getInt(idx++));
        // Only the exact string "Y" counts as customer owned. Null, "y" or "N" give false.
        uniqueitem.setCustomerOwned("Y".equals(rs.getString(idx++)));
        long id15 = rs.getLong(idx++);
        if (rs.wasNull()) {
          uniqueitem.setBusinessUnit(null);
        }
        else {
          uniqueitem.setBusinessUnit(new BusinessUnit(id15));
        }
        long id16 = rs.getLong(idx++);
        if (rs.wasNull()) {
          uniqueitem.setStatus(null);
        }
        else {
          uniqueitem.setStatus(new Status(id16));
        }
        long id17 = rs.getLong(idx++);
        if (rs.wasNull()) {
          uniqueitem.setPrevStatus(null);
        }
        else {
          uniqueitem.setPrevStatus(new Status(id17));
        }
        long id18 = rs.getLong(idx++);
        if (rs.wasNull()) {
          uniqueitem.setStay(null);
        }
        else {
          uniqueitem.setStay(new Stay(id18));
        }
        uniqueitem.setStay(new Stay(rs.getLong(idx++)));
        long id20 = rs.getLong(idx++);
        if (rs.wasNull()) {
          uniqueitem.setProduct(null);
        }
        else {
          uniqueitem.setProduct(new Product(id20));
        }
        long id21 = rs.getLong(idx++);
        if (rs.wasNull()) {
          uniqueitem.setSizeDefinition(null);
        }
        else {
          uniqueitem.setSizeDefinition(new SizeDefinition(id21));
        }
        long id22 = rs.getLong(idx++);
        if (rs.wasNull()) {
          uniqueitem.setFinishingMethod(null);
        }
        else {
          uniqueitem.setFinishingMethod(new FinishingMethod(id22));
        }
        long id23 = rs.getLong(idx++);
        if (rs.wasNull()) {
          uniqueitem.setRelatedCustomer(null);
        }
        else {
          uniqueitem.setRelatedCustomer(new Customer(id23));
        }
        // These increments only keep idx pointing at the next selected column. The values are not
        // read.
        idx++;   // DISTRIBUTIONPOINT_ID is skipped
        idx++;   // LASTDISTRIBUTIONPOINT_LINK_ID is skipped
        uniqueitem.setSystemUserID(rs.getLong(idx++));
        uniqueitem.setTimestamp(rs.getTimestamp(idx++));
        idx++;   // PLANNEDDELIVERYDATE is skipped
        // POOLITEM is read with getInt, so a NULL becomes 0.
        uniqueitem.setPoolItem(rs.getInt(idx++));
        al.add(uniqueitem);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      // Only the result set and statement are released. The transaction owns the connection.
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  public ArrayList<DTOUniqueItemForUndoOutScan> getCollectionUniqueItemORPack(SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<DTOUniqueItemForUndoOutScan> al = null;
    long languageID = getSession().getCurrentLanguage().getID();
    long packingNoteId = -1L;

    // the packing note is bound directly, so its condition is taken out of the criteria
    SelectionCriteria.ConditionObject co = sc.getConditionForField("packingnote_id");
    if(co != null) {
      // The condition value is cast to Long, so it must hold a Long. Any other type throws before
      // the try block.
      packingNoteId = (Long)co.getValue();
      sc.removeCondition(co);
    }

    try {
      String sqlStatement =
          // select unique item and its basic info
          "select ui.uniqueitem_id,  \n" +
              "       ui.primaryid,\n" +
              "       ui.expirationdate, \n" +
              "       (select sr.chargenumber from uniqueorpacksterile uorp, sterilizationrun sr where\n" +
              "             ui.uniqueitem_id=uorp.uniqueitem_id\n" +
              "             and uorp.sterilizationrun_id=sr.sterilizationrun_id) batchnumber,\n" +
              "       ui.product_id, \n" +
              "       p.code, \n"
                  + getCFsDescriptionSubSelect("p.product_id", "product", String.valueOf("?"))
                  + ",        ui.sizedefinition_id,\n" +   
              "       s.code,\n" +
                   getCFsDescriptionSubSelect("s.sizedefinition_id", "sizedefinition", String.valueOf("?"))
                   + ",        ui.finishingmethod_id,\n" +   
              "       fm.code,\n"
                  + getCFsDescriptionSubSelect("fm.finishingmethod_id", "finishingmethod", String.valueOf("?"))
                  + ",        pnl.packingnoteline_id, " +
          // select ORPack and join Treatment Type
          "      porp.treatmenttype_id, \n" +
              "       tt.code, \n"
                  + getCFsDescriptionSubSelect("tt.treatmenttype_id", "treatmenttype", String.valueOf("?"))
                  + "  from uniqueitem      ui\n" +
                 "\t left outer join finishingmethod fm \n" +
                 "    on fm.finishingmethod_id = ui.finishingmethod_id, \n" +
          "       product         p,\n" +
              "       sizedefinition  s,\n" +
              "       deliveryscan    ds,\n" +
              "       packingnote     pn,\n" +
              "       packingnoteline pnl, \n" +
          "       productorpack porp \n" +
              "  left outer join treatmenttype tt \n" +
              "    on tt.treatmenttype_id = porp.treatmenttype_id \n" +
          " where pnl.product_id = p.product_id\n" +
              "   and ds.uniqueitem_link_id = ui.uniqueitem_id\n" +
              "   and ds.packingnote_id = pnl.packingnote_id\n" +
              "   and pnl.packingnote_id = pn.packingnote_id\n" +
              "   and ds.product_link_id=pnl.product_id\n" +
              "   and ds.sizedefinition_link_id=pnl.sizedefinition_id\n" +
              "   and ds.finishingmethod_id=pnl.finishingmethod_id\n" +
          "   and p.product_id = ui.product_id " +
              "   and p.product_id = porp.product_id \n" +
              "   and s.sizedefinition_id = ui.sizedefinition_id " +
              "   and ui.poolitem = ? \n" +
              "   and p.packtype= ? \n" +
              "   and pn.packingnote_id = ? \n" +
              "   and (p.orpackcontentsallowed = 0 or \n" +
              "         not exists (select 1 \n" +
              "  \t\t\t\t\t\t\t\t\t\tfrom deliveryscan dsa \n" +
              "  \t\t\t\t\t\t\t\t\t\tjoin uniqueitem uia \n" +
              "  \t\t\t\t\t\t\t\t\t\t  on dsa.uniqueitem_link_id = uia.uniqueitem_id \n" +
              "  \t\t\t\t\t\t\t\t\t\tjoin uniqueorpackcontents uop \n" +
              "   \t\t\t\t\t\t\t\t\t  on uop.uniqueitem_id = uia.uniqueitem_id \n" +
              "  \t\t\t\t\t\t\t\t\t\tjoin uniqueorpackuniquecontents c \n" +
              "    \t\t\t\t\t\t\t\t\t\ton c.uniqueorpackcontents_id = uop.uniqueorpackcontents_id \n" +
              " \t\t\t\t\t\t\t\t\t where dsa.packingnote_id = pn.packingnote_id \n" +
              "   \t\t\t\t\t\t\t\t\t and c.uniqueitem_id = ui.uniqueitem_id \n" +
              "   \t\t\t\t\t\t\t\t\t and uia.poolitem = ?) \n" +
              "         ) ";
      stmt = con.prepareStatement(sqlStatement);
      // Bind order must follow the placeholders in the SQL text. First come the four description
      // sub selects (product, size, finishing method, treatment type). Then the unique item
      // poolitem, the pack type, the packing note, and finally the poolitem inside the NOT EXISTS.
      // Adding a column with a description sub select shifts every later index.
      int idx = 1;
      // bind the language for sub selects
      stmt.setLong(idx++, languageID);
      stmt.setLong(idx++, languageID);
      stmt.setLong(idx++, languageID);
      stmt.setLong(idx++, languageID);

      // bind the poolitem value
      stmt.setLong(idx++, 3L);

      // bind the pack type
      stmt.setLong(idx++, 2L);
      // bind the packingnote_id
      stmt.setLong(idx++, packingNoteId);
      // bind the poolitem value of the sub select
      stmt.setLong(idx++, 3L);

      rs = stmt.executeQuery();
      DTOUniqueItemForUndoOutScan dto = null;
      
      // An empty result gives an empty list. The list stays null only if an error occurs before
      // this line and handle returns.
      al = new ArrayList<>();
      while (rs.next()) {
        // Each code column is read as a triple: id, code, description. The row cursor idx must
        // advance by exactly three per triple.
        idx = 1;
        dto = new DTOUniqueItemForUndoOutScan(rs.getLong(idx++));
        dto.setUiPrimaryID(rs.getString(idx++));
        dto.setExpirationDate(rs.getDate(idx++));
        dto.setBatchNumber(rs.getString(idx++));
        dto.setProduct(new DTOCode(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++)));
        dto.setSize(new DTOCode(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++)));
        // Finishing method is an outer join, so its id can be null. The two skipped columns keep
        // idx aligned with the treatment type columns that follow.
        long id = rs.getLong(idx++);
        if(!rs.wasNull()) {
          dto.setFinishingMethod(new DTOCode(id, rs.getString(idx++), rs.getString(idx++)));
        }else{
          idx += 2;
        }
        // The line is keyed by the packing note id taken from the criteria, not by a value read
        // from the row.
        DTONumber packingNoteLine = new DTONumber(rs.getLong(idx++), packingNoteId);
        dto.setPackingNoteLine(packingNoteLine);
        // Treatment type is also outer joined. Skipping two columns on null keeps the layout
        // consistent, even though these are the last columns.
        id = rs.getLong(idx++);
        if(!rs.wasNull()) {
          dto.setTreatmentType(new DTOCode(id, rs.getString(idx++), rs.getString(idx++)));
        }else{
          idx += 2;
        }
        al.add(dto);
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
   * Counts the unique items of OR pack products on the packing note.
   *
   * @param packingNoteID the packing note
   * @return the expected number of Unique Items for the packingNote.
   * @throws ServerArchipelException
   */
  public int getCountUniqueItemORPack(long packingNoteID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int noOfUniqueItems = 0;

    try {
      String sqlStatement =
          // select NR of unique item
          "select count(ui.uniqueitem_id)   from uniqueitem      ui,\n" +
              "       product         p,\n" +
              "       deliveryscan    ds,\n" +
              "       packingnote     pn,\n" +
              "       packingnoteline pnl\n" +
              " where pnl.product_id = p.product_id\n" +
              "   and ds.uniqueitem_link_id = ui.uniqueitem_id\n" +
              "   and ds.packingnote_id = pnl.packingnote_id\n" +
              "   and pnl.packingnote_id = pn.packingnote_id\n" +
              "   and ds.product_link_id=pnl.product_id\n" +
              "   and ds.sizedefinition_link_id=pnl.sizedefinition_id\n" +
              "   and ds.finishingmethod_id=pnl.finishingmethod_id     \n" +
              "   and p.product_id = ui.product_id     \n" +
              "   and ui.poolitem = ? \n" +
              "   and p.packtype= ? \n" +
              "   and pn.packingnote_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      // bind the poolitem value
      int idx = 1;
      stmt.setLong(idx++, 3L);

      // bind the pack type
      stmt.setLong(idx++, 2L);
      // bind the packingnote_id
      stmt.setLong(idx++, packingNoteID);

      rs = stmt.executeQuery();

      // A count query returns one row. The initial 0 is returned only when an error is handled
      // without rethrowing.
      if(rs.next()) {
        noOfUniqueItems = rs.getInt(1);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return noOfUniqueItems;
  }


}
