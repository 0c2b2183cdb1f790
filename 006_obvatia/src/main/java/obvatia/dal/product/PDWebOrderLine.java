/*
 * Reads and writes rows of the WEBORDERLINE table and builds the order line views used by the web
 * ordering screens. The constructor fills the inherited statement fields with this table's SQL,
 * and create and store both go through createOrStore so they share one parameter order. When
 * getCollection, loadInfo or the distribution point query reads a NULL quantity, it marks the line
 * with status -1. createOrStore then writes NULL for that line, and updateWebOrderQuantity skips
 * it. Every query runs on the connection held by Transaction, and most methods pass errors to
 * ExceptionHandlerServer instead of throwing them.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.WebOrderLinesPerDistribPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WebOrder;
import obvatia.bl.product.WebOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring repository bean that maps WebOrderLine objects to WEBORDERLINE rows, plus several joined
 * read queries built around one web order and distribution point.
 */
@Repository
public class PDWebOrderLine extends PersistenceDelegate<WebOrderLine> {
  /**
   * Provides getSizeStarID, an id the distribution point query accepts in place of an exact size
   * match between the customer and distribution point product lists.
   */
  private PDSizeDefinition pdSizeDefinition;
  /**
   * Source of the SHOWLONGPRODUCTDESC setting and of the per-plant WEBWKSAVERAGEDELIVERY setting.
   */
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
  /**
   * Finds the plant of a web user, so the average delivery setting can be read for that plant.
   */
  private PDWEBUser pdWEBUser;
  /**
   * Builds the product description column fragment placed inside the distribution point query.
   */
  private PDProduct pdProduct;

  /**
   * Sets the inherited statement texts once, so each statement has a fixed column and parameter
   * order that loadInfo and createOrStore must match.
   */
  public PDWebOrderLine() {
    CREATE = getSQLInsert();
    STORE = getSQLUpdate();
    REMOVE = getSQLDelete();
    LOAD = getSQLSelectOneRecord();
    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }

  /**
   * Loads every line that matches the criteria, reading columns in the order given by
   * getSQLSelectAll. Any criteria are appended after its "where 0=0" with AND.
   */
  @Override
  public ArrayList<WebOrderLine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    CallableStatement callAllStmt = null;
    ResultSet rs = null;
    ArrayList<WebOrderLine> al = null;
    try {
      // The base query ends in "where 0=0", so a criteria clause can always be joined with " AND "
      // whether or not other conditions exist.
      String sql = getSQLSelectAll();
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) sql = sql.concat(" AND " + sqlWhere);
      stmt = con.prepareStatement(sql);
      // Variables are bound only when a where clause was produced, because without one the
      // statement has no placeholders.
      if (sqlWhere != null) doBindVariables(stmt, sc);
      rs = stmt.executeQuery();
      // The fetch size only sets the starting capacity. The list still grows with each row added.
      al = new ArrayList<>(rs.getFetchSize());
      while (rs.next()) {
        WebOrderLine weborderline;
        long id = rs.getLong(1);
        // Column 1 (the id) has already been read, so the index is moved to 2 before the foreign
        // keys are read in select order.
        int index = 1;
        index++;
        weborderline = new WebOrderLine(id);
        long weborder = rs.getLong(index++);
        // wasNull must be checked right after each getLong, because getLong returns 0 for a NULL
        // column and 0 cannot be told apart from a real id.
        if (rs.wasNull()) {
          weborderline.setWebOrder(null);
        }
        else {
          weborderline.setWebOrder(new WebOrder(weborder));
        }
        long distributionpointLink = rs.getLong(index++);
        if (rs.wasNull()) {
          weborderline.setDistributionPoint(null);
        }
        else {
          weborderline.setDistributionPoint(new DistributionPoint(distributionpointLink));
        }
        long productLink = rs.getLong(index++);
        if (rs.wasNull()) {
          weborderline.setProduct(null);
        }
        else {
          weborderline.setProduct(new Product(productLink));
        }
        long sizedefinitionLink = rs.getLong(index++);
        if (rs.wasNull()) {
          weborderline.setSizeDefinition(null);
        }
        else {
          weborderline.setSizeDefinition(new SizeDefinition(sizedefinitionLink));
        }
        long finishingmethod = rs.getLong(index++);
        if (rs.wasNull()) {
          weborderline.setFinishingMethod(null);
        }
        else {
          weborderline.setFinishingMethod(new FinishingMethod(finishingmethod));
        }
        // A NULL quantity gives status -1 and a present one gives status 0. getInt returns 0 for
        // NULL, so the quantity alone cannot show whether the column was empty.
        int quantityordered = rs.getInt(index++);
        if (rs.wasNull()) {
          weborderline.setStatus(-1);
        }
        else {
          weborderline.setStatus(0);
        }
        weborderline.setQuantityOrdered(quantityordered);
        long creationwebuser = rs.getLong(index++);
        if (rs.wasNull()) {
          weborderline.setCreationWebUser(null);
        }
        else {
          weborderline.setCreationWebUser(new WEBUser(creationwebuser));
        }
        long webuserID = rs.getLong(index++);
        if (rs.wasNull()) {
          weborderline.setWebUser(null);
        }
        else {
          weborderline.setWebUser(new WEBUser(webuserID));
        }
        // MAXORDERQTY, SYSTEMUSER_ID and TIMESTAMP are read without NULL checks, so NULL values
        // come back as 0, 0 and null.
        weborderline.setMaxOrderQty(rs.getInt(index++));
        weborderline.setSystemUserID(rs.getLong(index++));
        weborderline.setTimestamp(rs.getTimestamp(index++));
        al.add(weborderline);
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
   * Turns a selection-criteria property name into the column expression used in a where clause.
   * Names such as CUSTOMER_NUMBER map to columns qualified with C, D, DP, WO or BU, aliases that
   * appear only in the query of getWebOrderLinesPerDistribPointForReferenceDate. An unknown name
   * throws IllegalArgumentException.
   */
  @Override
  public String getDBColumnByProperty(String property) {
    switch (property) {
      case "WEBORDER_ID": return "weborder_id";
      case "DISTRIBUTIONPOINT_LINK_ID": return "DISTRIBUTIONPOINT_LINK_ID";
      case "PRODUCT_LINK_ID": return "PRODUCT_LINK_ID";
      case "SIZEDEFINITION_LINK_ID": return "SIZEDEFINITION_LINK_ID";
      case "FINISHINGMETHOD_ID": return "FINISHINGMETHOD_ID";
      case "WEBUSER_ID": return "WEBUSER_ID";
      case "CUSTOMER_NUMBER": return "C.CUSTOMERNUMBER";
      case "CUSTOMER_NAME": return "C.NAME";
      case "DEPARTMENT_NUMBER": return "D.DEPARTMENTNUMBER";
      case "DEPARTMENT_NAME": return "D.DESCRIPTION";
      case "CONSPOINT_NUMBER": return "DP.DISTRIBUTIONPOINTNUMBER";
      case "CONSPOINT_DESC": return "DP.DESCRIPTION";
      case "TIME": return "WO.TIMESTAMP";
      case "WEBORDER_NUMBER": return "WO.WEBORDERNUMBER";
      case "CUSTOMER_REFERENCE": return "WO.CUSTOMERREFERENCE";
      case "BUSINESSUNIT_CODE": return "BU.CODE";
      default: throw new IllegalArgumentException("Wrong property : " + property);        
    }
  }

  /**
   * Fills an existing line from the single-row select. The caller supplies the statement prepared
   * from the LOAD text, and the line's id must already be set.
   */
  @Override
  public void loadInfo(PreparedStatement stmt, WebOrderLine po) throws Exception {
    ResultSet rs = null;
    int index = 1;
    WebOrderLine weborderline = po;
    // The line's id fills the only placeholder, WEBORDERLINE_ID = ?.
    stmt.setLong(1, weborderline.getID());
    try {
      rs = stmt.executeQuery();
      // An empty result raises an SQLException with vendor code 1403, the same code createOrStore
      // uses when an update changes no rows.
      if (!rs.next())
        throw new SQLException("", "", 1403);

      // Reading starts at column 2 because column 1 is the id that was just bound.
      index = 2;
      long weborder = rs.getLong(index++);
      if (rs.wasNull()) {
        weborderline.setWebOrder(null);
      }
      else {
        weborderline.setWebOrder(new WebOrder(weborder));
      }
      long distributionpointLink = rs.getLong(index++);
      if (rs.wasNull()) {
        weborderline.setDistributionPoint(null);
      }
      else {
        weborderline.setDistributionPoint(new DistributionPoint(distributionpointLink));
      }
      long productLink = rs.getLong(index++);
      if (rs.wasNull()) {
        weborderline.setProduct(null);
      }
      else {
        weborderline.setProduct(new Product(productLink));
      }
      long sizedefinitionLink = rs.getLong(index++);
      if (rs.wasNull()) {
        weborderline.setSizeDefinition(null);
      }
      else {
        weborderline.setSizeDefinition(new SizeDefinition(sizedefinitionLink));
      }
      long finishingmethod = rs.getLong(index++);
      if (rs.wasNull()) {
        weborderline.setFinishingMethod(null);
      }
      else {
        weborderline.setFinishingMethod(new FinishingMethod(finishingmethod));
      }
      // NULL quantity handling matches getCollection: status -1 for NULL, otherwise 0.
      int quantityordered = rs.getInt(index++);
      if (rs.wasNull()) {
        weborderline.setStatus(-1);
      }
      else {
        weborderline.setStatus(0);
      }
      weborderline.setQuantityOrdered(quantityordered);
      long creationwebuser = rs.getLong(index++);
      if (rs.wasNull()) {
        weborderline.setCreationWebUser(null);
      }
      else {
        weborderline.setCreationWebUser(new WEBUser(creationwebuser));
      }
      long webuserID = rs.getLong(index++);
      if (rs.wasNull()) {
        weborderline.setWebUser(null);
      }
      else {
        weborderline.setWebUser(new WEBUser(webuserID));
      }
      weborderline.setMaxOrderQty(rs.getInt(index++));
      weborderline.setSystemUserID(rs.getLong(index++));
      weborderline.setTimestamp(rs.getTimestamp(index++));
    }
    finally {
      DbUtils.close(rs);
    }
  }

  /**
   * Binds a line's fields for either the insert text (12 placeholders, id first) or the update
   * text (11 set values, id last) and runs the statement. For an insert it takes a new id and
   * returns it. For an update it returns 0.
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
    long id = 0;
    int index = 1;
    WebOrderLine weborderline = (WebOrderLine) po;

    // On create, the new id is written into the line before binding, so the caller's object
    // carries its id after the insert.
    if (createOperation) {
      // get next id
      try {
        // getTableNextID supplies the next key for WEBORDERLINE on the current transaction's
        // connection.
        id = getTableNextID(Transaction.getConnection(), "WEBORDERLINE");
      }
      catch (Exception ex) {
        // Any failure to get an id is rethrown as SQLException with a message from the resource
        // bundle, keeping the original as the cause.
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
      }
      weborderline.setID(id);
      // The insert puts the id in placeholder 1, so the fields start at 2. On update the fields
      // start at 1. For example, the web order goes to placeholder 2 on create and placeholder 1
      // on update.
      stmt.setLong(1, weborderline.getID());
      index++;
    }
    if (weborderline.getWebOrder() == null) {
      stmt.setNull(index, Types.NUMERIC);
    }
    else {
      stmt.setLong(index, weborderline.getWebOrder().getID());
    }
    index++;
    if (weborderline.getDistributionPoint() == null) {
      stmt.setNull(index, Types.NUMERIC);
    }
    else {
      stmt.setLong(index, weborderline.getDistributionPoint().getID());
    }
    index++;
    if (weborderline.getProduct() == null) {
      stmt.setNull(index, Types.NUMERIC);
    }
    else {
      stmt.setLong(index, weborderline.getProduct().getID());
    }
    index++;
    if (weborderline.getSizeDefinition() == null) {
      stmt.setNull(index, Types.NUMERIC);
    }
    else {
      stmt.setLong(index, weborderline.getSizeDefinition().getID());
    }
    index++;
    if (weborderline.getFinishingMethod() == null) {
      stmt.setNull(index, Types.NUMERIC);
    }
    else {
      stmt.setLong(index, weborderline.getFinishingMethod().getID());
    }
    index++;
    // A status of -1 writes NULL instead of the quantity, so a line read with an empty quantity
    // stays empty when stored again.
    if (weborderline.getStatus() == -1) {
      stmt.setNull(index++, Types.NUMERIC);
    }
    else {
      stmt.setLong(index++, weborderline.getQuantityOrdered());
    }
    if (weborderline.getCreationWebUser() == null) {
      stmt.setNull(index, Types.NUMERIC);
    }
    else {
      stmt.setLong(index, weborderline.getCreationWebUser().getID());
    }
    index++;
    if (weborderline.getWebUser() == null) {
      stmt.setNull(index, Types.NUMERIC);
    }
    else {
      stmt.setLong(index, weborderline.getWebUser().getID());
    }
    index++;
    stmt.setInt(index++, weborderline.getMaxOrderQty());
    // The system user comes from the argument, not from the line, so whoever saves the line is
    // recorded.
    stmt.setLong(index++, sysUserID);
    // The timestamp is the application server's current local time, taken at the moment of
    // binding.
    stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
    // Only the update has the trailing WEBORDERLINE_ID = ? placeholder. On store it becomes
    // placeholder 12, after the timestamp at 11.
    if (!createOperation)
      stmt.setLong(index++, po.getID());
    int rows = stmt.executeUpdate();
    // An update that changes no rows raises vendor code 1403, so a missing row is reported as an
    // error. An insert is not checked this way.
    if (!createOperation && rows == 0)
      throw new SQLException("", "", 1403);
    return id;
  }
  
  /**
   * Insert path. Returns the new id from createOrStore.
   */
  @Override
  public long create(PreparedStatement stmt, WebOrderLine po, long sysUserID) throws Exception {
    return createOrStore(stmt, po, sysUserID, true);
  }

  /**
   * Update path. The returned 0 is discarded.
   */
  @Override
  public void store(PreparedStatement stmt, WebOrderLine po, long sysUserID) throws Exception {
    createOrStore(stmt, po, sysUserID, false);
  }

  /**
   * Selects columns in the order getCollection reads them. The trailing "where 0=0" lets callers
   * append conditions with AND.
   */
  private static String getSQLSelectAll() {
    return "select WEBORDERLINE_ID, WEBORDER_ID, DISTRIBUTIONPOINT_LINK_ID, " +
           "PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, QUANTITYORDERED, CREATIONWEBUSER_ID, WEBUSER_ID, " +
           "MAXORDERQTY, SYSTEMUSER_ID, TIMESTAMP from WEBORDERLINE  where 0=0";
  }

  /**
   * Same column order as getSQLSelectAll, limited to one id. loadInfo depends on this order.
   */
  private static String getSQLSelectOneRecord() {
    return "select WEBORDERLINE_ID, WEBORDER_ID, DISTRIBUTIONPOINT_LINK_ID, " +
           "PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, QUANTITYORDERED, CREATIONWEBUSER_ID, WEBUSER_ID," +
           " MAXORDERQTY, SYSTEMUSER_ID, TIMESTAMP from WEBORDERLINE where WEBORDERLINE_ID = ?";
  }

  /**
   * Twelve placeholders for twelve columns. createOrStore binds the id first and the timestamp
   * last.
   */
  private static String getSQLInsert() {
    return "insert into WEBORDERLINE (WEBORDERLINE_ID, WEBORDER_ID, " +
           "DISTRIBUTIONPOINT_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, " +
           "QUANTITYORDERED, CREATIONWEBUSER_ID, WEBUSER_ID, MAXORDERQTY, SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams(12) + " )";
  }

  /**
   * Eleven set values followed by the key, matching createOrStore's order when createOperation is
   * false.
   */
  private static String getSQLUpdate() {
    return "update WEBORDERLINE set WEBORDER_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, PRODUCT_LINK_ID = ?," +
           " SIZEDEFINITION_LINK_ID = ?, FINISHINGMETHOD_ID = ?, QUANTITYORDERED = ?, " +
           "CREATIONWEBUSER_ID = ?, WEBUSER_ID = ?, MAXORDERQTY = ?,  SYSTEMUSER_ID = ?, TIMESTAMP = ?  where WEBORDERLINE_ID = ? ";
  }

  private static String getSQLDelete() {
    return "delete from WEBORDERLINE where WEBORDERLINE_ID = ? ";
  }

  /**
   * Locks the row and returns its SYSTEMUSER_ID and TIMESTAMP with "for update". The row stays
   * locked until the surrounding transaction ends.
   */
  private static String getLockAndGetUpdateInfo() {
    return "select SYSTEMUSER_ID, TIMESTAMP from WEBORDERLINE where WEBORDERLINE_ID = ? for update ";
  }

  /**
   * Builds the lines of one web order at one distribution point for the web screen. Each line gets
   * localized finishing and size descriptions, a product description chosen from customer-specific
   * text, quantity ordered on other orders for the same delivery date, and an average delivery
   * from a stored function. Only lines that fit the web user's access flags, the customer's active
   * product list and an active standard delivery line are returned.
   */
  public ArrayList<WebOrderLine> getWebOrdersLinesForDistributionPoint(long customerID, long distributionID, long webOrderID, Date deliveryDate, WebLanguagesDTO webLanguagesDTO, long webuserID, boolean isCustomerDeliveryDate) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    CallableStatement callStmt = null;
    ArrayList<WebOrderLine> al = null;
    boolean showLongProductDescription;
    // If the setting cannot be read, the short product description is used.
    try {
      showLongProductDescription = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");
    }
    catch (Exception ex) {
      showLongProductDescription = false;
    }
    try {
      // Read once before the loop, because every row passes the same setting to the stored
      // function.
      int ssWebWksAverageDelivery = getWebWksAverageDelivery(webuserID);

      // The subselects pick, per line, the finishing and size descriptions in a language, the
      // customer's custom description and code valid on the delivery date, the product link code,
      // and the summed quantity of matching lines on other web orders with the same delivery date.
      // The where clause matches merchandise type 1, 2 or 3 against the customer option and web
      // user access flags of that type. It also accepts an exact size match, or the size id from
      // pdSizeDefinition when the customer has no row for the exact size still active on that
      // date.
      String sqlStatement = "select WOL.WEBORDERLINE_ID,\n" +
                            "       WOL.PRODUCT_LINK_ID,\n" +
                            "       WOL.SIZEDEFINITION_LINK_ID,\n" +
                            "       WOL.FINISHINGMETHOD_ID,\n" +
                            "       WOL.QUANTITYORDERED,\n" +
                            "       WOL.MAXORDERQTY,\n" +
                                    pdProduct.getProductDescription(showLongProductDescription, "P.PRODUCT_ID", "PRODUCT") +" ," +
                            "       (select FD.DESCRIPTION\n" +
                            "          from FINISHINGMETHOD_DESC FD\n" +
                            "         where FD.FINISHINGMETHOD_ID = WOL.FINISHINGMETHOD_ID\n" +
                            "           and FD.LANGUAGE_ID = ?),\n" +
                            "       (select SD.DESCRIPTION\n" +
                            "          from SIZEDEFINITION_DESC SD\n" +
                            "         where SD.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID\n" +
                            "           and SD.LANGUAGE_ID = ?),\n" +
                            "       (select PLPC.CUSTOMDESCRIPTION\n" +
                            "          from PRODUCTLISTPERCUSTOMER PLPC\n" +
                            "         where PLPC.PRODUCT_ID = WOL.PRODUCT_LINK_ID\n" +
                            "           and PLPC.FINISHINGMETHOD_ID = WOL.FINISHINGMETHOD_ID\n" +
                            "           and PLPC.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID\n" +
                            "           and PLPC.CUSTOMER_ID = ?\n" +
                            "           and PLPC.DATEACTIVE <= ?\n" +
                            "           and PLPC.DATEINACTIVE > ?),\n" +
                            "       (select PLPC.CUSTOMCODE\n" +
                            "          from PRODUCTLISTPERCUSTOMER PLPC\n" +
                            "         where PLPC.PRODUCT_ID = WOL.PRODUCT_LINK_ID\n" +
                            "           and PLPC.FINISHINGMETHOD_ID = WOL.FINISHINGMETHOD_ID\n" +
                            "           and PLPC.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID\n" +
                            "           and PLPC.CUSTOMER_ID = ?\n" +
                            "           and PLPC.DATEACTIVE <= ?\n" +
                            "           and PLPC.DATEINACTIVE > ?),\n" +
                            "       (select PL.CODE\n" +
                            "          from PRODUCT_LINK PL\n" +
                            "         where PL.PRODUCT_LINK_ID = WOL.PRODUCT_LINK_ID),\n" +
                            "       (select sum(WOL2.QUANTITYORDERED) PREV_ORDER_AMOUNT\n" +
                            "          from WEBORDER WO, WEBORDERLINE WOL2\n" +
                            "         where WOL2.WEBORDER_ID = WO.WEBORDER_ID\n" +
                            "           and WO.WEBORDER_ID != WOL.WEBORDER_ID\n" +
                            "           and WO.DELIVERYDATE = ?\n" +
                            "           and WOL2.DISTRIBUTIONPOINT_LINK_ID =\n" +
                            "               WOL.DISTRIBUTIONPOINT_LINK_ID\n" +
                            "           and WOL2.PRODUCT_LINK_ID = WOL.PRODUCT_LINK_ID\n" +
                            "           and WOL2.SIZEDEFINITION_LINK_ID = WOL.SIZEDEFINITION_LINK_ID\n" +
                            "           and WOL2.FINISHINGMETHOD_ID = WOL.FINISHINGMETHOD_ID)\n" +
                            "  from WEBORDERLINE               WOL,\n" +
                            "       PRODUCTLISTPERDISTRIBPOINT PLPD,\n" +
                            "       PRODUCT                    P,\n" +
                            "       PRODUCTLISTPERCUSTOMER     PLPC,\n" +
                            "       WEBUSER                    WU,\n" +
                            "       WEBUSERCUSTOMER            WUC,\n" +
                            "       CUSTOMERINTERNETOPTIONS    CIO,\n" +
                            "       STANDARDDELIVERYLINE       SDL\n" +
                            " where WOL.WEBORDER_ID = ?\n" +
                            "   and WOL.DISTRIBUTIONPOINT_LINK_ID = ?\n" +
                            "   and PLPD.DISTRIBUTIONPOINT_ID = WOL.DISTRIBUTIONPOINT_LINK_ID\n" +
                            "   and PLPD.PRODUCT_ID = WOL.PRODUCT_LINK_ID\n" +
                            "   and PLPD.FINISHINGMETHOD_ID = WOL.FINISHINGMETHOD_ID\n" +
                            "   and PLPD.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID\n" +
                            "   and CIO.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" +
                            "   and WU.WEBUSER_ID = WUC.WEBUSER_ID\n" +
                            "   and WUC.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" +
                            "   and ((CIO.ORDERLINEN = 'Y' and WU.ACCESSNONGARMENTS = 'Y' and\n" +
                            "       P.TYPEOFMERCHANDISE = 1) or\n" +
                            "       (CIO.ORDERGARMENTS = 'Y' and WU.ACCESSGARMENTS = 'Y' and\n" +
                            "       P.TYPEOFMERCHANDISE = 2) or\n" +
                            "       (CIO.ORDERSALESITEMS = 'Y' and WU.ACCESSSALESITEMS = 'Y' and\n" +
                            "       P.TYPEOFMERCHANDISE = 3))\n" +
                            "   and P.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                            "   and P.PRODUCT_ID = PLPD.PRODUCT_ID\n" +
                            "   and (case\n" +
                            "         when PLPC.SIZEDEFINITION_ID = PLPD.SIZEDEFINITION_ID then\n" +
                            "          1\n" +
                            "         when PLPC.SIZEDEFINITION_ID = ? and not exists\n" +
                            "          (select 1\n" +
                            "                 from PRODUCTLISTPERCUSTOMER A\n" +
                            "                where A.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                            "                  and A.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" +
                            "                  and A.SIZEDEFINITION_ID = PLPD.SIZEDEFINITION_ID\n" +
                            "                  and A.CUSTOMER_ID = ?\n" +
                            "                  and A.DATEINACTIVE >= ?) then\n" +
                            "          2\n" +
                            "         else\n" +
                            "          0\n" +
                            "       end) > 0\n" +
                            "   and PLPC.FINISHINGMETHOD_ID = PLPD.FINISHINGMETHOD_ID\n" +
                            "   and PLPD.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                            "   and PLPC.DATEACTIVE <= ?\n" +
                            "   and PLPC.DATEINACTIVE >= ?\n" +
                            "   and PLPC.CUSTOMER_ID = ?\n" +
                            "   and SDL.PRODUCTLISTPERDISTRIBPOINT_ID =\n" +
                            "       PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n" +
                            "   and SDL.DATEACTIVE <= ?\n" +
                            "   and SDL.DATEINACTIVE >= ?\n" +
                            "   and exists (select 1\n" +
                            "          from STANDARDDELIVERYAMOUNT SDA\n" +
                            "         where SDA.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID\n" + 
                         (isCustomerDeliveryDate ?
                            "  and SDA.DAY_ID = GETABSDAYNUMBER(?)\n"
                            : "") +
                            "       )\n" +
                            "   and WU.WEBUSER_ID = ?\n" +
                            " order by PLPD.COUNTSEQUENCE";
      // Values are bound by position, so these calls must follow the order of the ? markers in the
      // assembled text, including any inside the product description fragment.
      int i = 1;
      stmt = con.prepareStatement(sqlStatement);
      // The first four binds are languages: the web user's language, then the plant language, then
      // the web user's language twice. They fill the description parts that come before the first
      // customer id.
      stmt.setLong(i++, webLanguagesDTO.getWebUserLanguageID());
      stmt.setLong(i++, webLanguagesDTO.getWebUserPlantLanguageID());
      stmt.setLong(i++, webLanguagesDTO.getWebUserLanguageID());
      stmt.setLong(i++, webLanguagesDTO.getWebUserLanguageID());
      stmt.setLong(i++, customerID);
      stmt.setDate(i++, deliveryDate);
      stmt.setDate(i++, deliveryDate);
      stmt.setLong(i++, customerID);
      stmt.setDate(i++, deliveryDate);
      stmt.setDate(i++, deliveryDate);
      stmt.setDate(i++, deliveryDate);
      stmt.setLong(i++, webOrderID);
      stmt.setLong(i++, distributionID);
      // This size id is the alternative size in the case expression, used when the customer list
      // and distribution point list sizes differ.
      stmt.setLong(i++, pdSizeDefinition.getSizeStarID());
      stmt.setLong(i++, customerID);
      stmt.setDate(i++, deliveryDate);
      stmt.setDate(i++, deliveryDate);
      stmt.setDate(i++, deliveryDate);
      stmt.setLong(i++, customerID);
      stmt.setDate(i++, deliveryDate);
      stmt.setDate(i++, deliveryDate);
      // This bind exists only when the SDA.DAY_ID condition was added to the text. Otherwise the
      // web user id would shift into the wrong placeholder.
      if (isCustomerDeliveryDate) {
        stmt.setDate(i++, deliveryDate);
      }
      stmt.setLong(i++, webuserID);
      // The list is created before the query runs, so a query failure handled by
      // ExceptionHandlerServer leaves an empty list instead of null.
      al = new ArrayList<>();
      rs = stmt.executeQuery();

      // One callable statement is prepared before the loop and rebound for each row. This avoids
      // preparing the call once per line.
      callStmt = con.prepareCall("{? = call GetAverageDeliveryLastWeeks(?,?,?,?,?,?,?)}");
      while (rs.next()) {
        int index = 1;
        WebOrderLine line = new WebOrderLine(rs.getLong(index++));
        // The web order and distribution point are taken from the arguments, not the result set,
        // since the where clause fixes both.
        line.setWebOrder(new WebOrder(webOrderID));
        line.setDistributionPoint(new DistributionPoint(distributionID));
        line.setProduct(new Product(rs.getLong(index++)));
        line.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
        line.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
        // Only a NULL quantity sets status -1. A present quantity leaves the status as the
        // constructor left it.
        int qty = rs.getInt(index++);
        if (rs.wasNull()) {
          line.setStatus(-1);
        }
        line.setQuantityOrdered(qty);
        line.setMaxOrderQty(rs.getInt(index++));
        String prodDescr = rs.getString(index++);
        // The finishing and size descriptions are added with type 'X'. A NULL from their
        // subselect, when no row exists in that language, is added as is.
        line.getFinishingMethod().addDescription(new DescriptionObject('X', null, rs.getString(index++)));
        line.getSizeDefinition().addDescription(new DescriptionObject('X', null, rs.getString(index++)));
        String customDescr = rs.getString(index++);
        String customCode = rs.getString(index++);
        String code = rs.getString(index++);
        // getInt returns 0 when no other order has matching lines, because the sum subselect then
        // gives NULL.
        line.setPreviousQuantityOrdered(rs.getInt(index++));
        // Description priority is custom description, then custom code, then product description,
        // then link code. For example, an empty custom description with custom code "A1" shows
        // "A1". The link code is used even if it is null.
        if (customDescr != null && customDescr.length() > 0) {
          line.getProduct().addDescription(new DescriptionObject('X', null, customDescr));
        }
        else if (customCode != null && customCode.length() > 0) {
          line.getProduct().addDescription(new DescriptionObject('X', null, customCode));
        }
        else if (prodDescr != null && prodDescr.length() > 0) {
          line.getProduct().addDescription(new DescriptionObject('X', null, prodDescr));
        }
        else {
          line.getProduct().addDescription(new DescriptionObject('X', null, code));
        }
        // The function gets a Types.INTEGER out parameter at position 1, then distribution point,
        // product, size, finishing method, delivery date, a mode flag and the session language.
        int idx = 1;
        callStmt.registerOutParameter(idx++, Types.INTEGER);
        callStmt.setLong(idx++, line.getDistributionPoint().getID());
        callStmt.setLong(idx++, line.getProduct().getID());
        callStmt.setLong(idx++, line.getSizeDefinition().getID());
        callStmt.setLong(idx++, line.getFinishingMethod().getID());
        callStmt.setDate(idx++, deliveryDate);
        // A setting of 0 (also the value returned when the setting fails) sends mode 1. Any other
        // value sends mode 2.
        callStmt.setInt(idx++, (ssWebWksAverageDelivery == 0) ? 1 : 2);
        callStmt.setLong(idx++, getSession().getCurrentLanguage().getID());
        callStmt.execute();
        // The function result becomes the line's average delivery. It is read before the next row
        // rebinds the statement.
        int result = callStmt.getInt(1);
        line.setAverageDelivery(result);
        al.add(line);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
      // The callable statement is closed separately from the query's result set and statement.
      DbUtils.close(callStmt);
    }
    return al;
  }

  /**
   * Writes quantity, web user, system user and timestamp for each line in the list, one update per
   * line with a single prepared statement. Lines with status -1 are skipped, so a quantity read as
   * empty is not overwritten here.
   */
  public void updateWebOrderQuantity(ArrayList<WebOrderLine> webOrderLines) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      String sqlStatement = "update weborderline wol set \nwol.quantityordered=?,\nwol.webuser_id=?,\nwol.systemuser_id=?,\nwol.timestamp=?\nwhere wol.weborderline_id =?";
      stmt = con.prepareStatement(sqlStatement);
      for (int i=0; i<webOrderLines.size(); i++) {
        WebOrderLine wol = webOrderLines.get(i);
        if (wol.getStatus() != -1) {
          stmt.setInt(1, wol.getQuantityOrdered());
          // The web user is read from each line, so a line that is not skipped must have a web
          // user set.
          stmt.setLong(2, wol.getWebUser().getID());
          // The system user comes from the inherited session helper, not from the line.
          stmt.setLong(3, getSysUserID());
          stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
          stmt.setLong(5, wol.getID());
          stmt.executeUpdate();
        }
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Reads WEBWKSAVERAGEDELIVERY for the plant of the given web user. Any failure is logged only
   * and gives 0, which the distribution point query turns into mode 1.
   */
  private int getWebWksAverageDelivery(long webUserId) {
    try {
      return systemSettingsAndModulesMgr.getIntSettingValue(pdWEBUser.getWEBUserPlant(webUserId), "WEBWKSAVERAGEDELIVERY");
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "");
    }
    return 0;
  }
  
  /**
   * Finds a line by web order, distribution point, product, size, finishing method and web user,
   * then loads its full row. Returns null if nothing matches or if an error was handled.
   */
  public WebOrderLine getWebOrderLineForWeb(long webOrderId, long distributionPointId, long productId, long sizeDefinitionId, long finishingMethod, long webUserId) throws ServerArchipelException {
    Connection con;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    WebOrderLine webOrderLine = null;
    try {
       con = Transaction.getConnection();
          String sqlStatement = "select wol.weborderline_id from weborderline wol \n" +
                                "where wol.weborder_id = ? \n" +
                                " and wol.distributionpoint_link_id = ? \n" +
                                "and wol.product_link_id = ? \n" +
                                "and wol.sizedefinition_link_id = ? \n" +
                                "and wol.finishingmethod_id = ? \n" +
                                "and wol.webuser_id = ? \n";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, webOrderId);
      stmt.setLong(idx++, distributionPointId);
      stmt.setLong(idx++, productId);
      stmt.setLong(idx++, sizeDefinitionId);
      stmt.setLong(idx++, finishingMethod);
      stmt.setLong(idx++, webUserId);
      rs = stmt.executeQuery();
      // Only the first matching row is used. Any further matches are ignored.
      if (rs.next()) {   
        idx = 1;
        rs.getLong(1);
        webOrderLine = new WebOrderLine(rs.getLong(idx));
        // The inherited loadInfo(WebOrderLine) fills the remaining columns through the single-row
        // select, and it reports code 1403 if the row is missing.
        loadInfo(webOrderLine);
      }  
    }
    catch (Exception e) {
        ExceptionHandlerServer.handle(e);
    }
    finally {
      // Each close has its own try, so a failure closing the result set does not stop the
      // statement from being closed.
      try {
        DbUtils.close(rs);
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
      try {
        DbUtils.close(stmt);
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    return webOrderLine;  
  }
  
  /**
   * Lists web orders per distribution point for one reference date, either the delivery date or
   * the order entry date. It counts lines per order and distribution point in a WITH clause, then
   * joins customer, business unit, department and distribution point details. Status checkboxes
   * add filters, and orders in status 1 get a status derived from their packing notes.
   */
  public List<WebOrderLinesPerDistribPoint> getWebOrderLinesPerDistribPointForReferenceDate(SelectionCriteria sc, boolean isDeliveryDateSelected, Date referenceDate, boolean isOrderEntryInProgress, boolean isOrderReceived, boolean isOrderProcessed) throws ServerArchipelException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<WebOrderLinesPerDistribPoint> result = new ArrayList<>();
    String sqlFilterCriteria = null;
    try {
      Connection con = Transaction.getConnection();
      // Criteria are turned into a where clause only when they hold conditions. Otherwise no AND
      // clause is appended and nothing extra is bound.
      if (sc != null && sc.getNoConditions() > 0) {
        sqlFilterCriteria = getSQLWhere(sc);
      }
      // The only placeholder in the fixed text is the date in the WITH clause.
      // isDeliveryDateSelected decides whether it compares against DELIVERYDATE or ORDERENTRYDATE.
      String sqlStatement =
      "with WOLPERDP as\r\n" +
      " (select WO.WEBORDER_ID,\r\n" +
      "         WO.CUSTOMER_LINK_ID,\r\n" +
      "         WOL.DISTRIBUTIONPOINT_LINK_ID,\r\n" +
      "         count(WOL.WEBORDERLINE_ID) WEBORDERLINES_COUNT\r\n" +
      "    from WEBORDER WO, WEBORDERLINE WOL\r\n" +
      "   where WO.WEBORDER_ID = WOL.WEBORDER_ID\r\n" +
            (isDeliveryDateSelected ? 
      " and WO.DELIVERYDATE = ? ":
      " and WO.ORDERENTRYDATE = ? ") +
      "\r\n   group by WO.WEBORDER_ID,\r\n" +
      "            WO.CUSTOMER_LINK_ID,\r\n" +
      "            WOL.DISTRIBUTIONPOINT_LINK_ID)\r\n\r\n" +
      "select WOLPERDP.WEBORDER_ID,\r\n" +
      "       WO.WEBORDERNUMBER,\r\n" +
      "       WO.CUSTOMERREFERENCE,\r\n" +
      "       WO.DELIVERYDATE,\r\n" +
      "       GETDAYDESCRIPTION(WO.DELIVERYDATE) as DELIVERYDAYDESCRIPTION,\r\n" +
      "       WO.CUSTOMER_LINK_ID,\r\n" +
      "       C.CUSTOMERNUMBER,\r\n" +
      "       C.NAME,\r\n" +
      "       C.DEFAULTBUSINESSUNIT_ID,\r\n" +
      "       BU.CODE,\r\n" +
      "       BU.DESCRIPTION,\r\n" +
      "       D.DEPARTMENTNUMBER,\r\n" +
      "       D.DESCRIPTION,\r\n" +
      "       DP.DISTRIBUTIONPOINT_ID,\r\n" +
      "       DP.DISTRIBUTIONPOINTNUMBER,\r\n" +
      "       DP.DESCRIPTION,\r\n" +
      "       WOLPERDP.WEBORDERLINES_COUNT,\r\n" +
      "       WO.ORDERENTRYDATE,\r\n" +
      "       WO.ORIGIN,\r\n" +
      "       WO.STATUS,\r\n" +
      "       WO.TIMESTAMP\r\n" +
      "  from CUSTOMER     C,\r\n" +
      "       BUSINESSUNIT \tBU,\r\n" +
      "       DISTRIBUTIONPOINT DP,\r\n" +
      "       DEPARTMENT        D,\r\n" +
      "       WOLPERDP          WOLPERDP,\r\n" +
      "       WEBORDER          WO \r\n" +
      " where WO.WEBORDER_ID = WOLPERDP.WEBORDER_ID\r\n" +
      "   and C.CUSTOMER_ID = WOLPERDP.CUSTOMER_LINK_ID\r\n" +
      "   and C.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\r\n" +
      "   and DP.DISTRIBUTIONPOINT_ID = WOLPERDP.DISTRIBUTIONPOINT_LINK_ID\r\n" +
      "   and D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n";
      // The status filters contain no placeholders, so criteria binding can start right after the
      // date.
      sqlStatement = sqlStatement + getAdditionalFilters(isOrderEntryInProgress, isOrderReceived, isOrderProcessed);
      if (sqlFilterCriteria != null) sqlStatement = sqlStatement + " AND " + sqlFilterCriteria + " ";
      sqlStatement = sqlStatement + " ORDER BY WO.WEBORDERNUMBER DESC";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      // The reference date takes placeholder 1, and doBindVariables continues from index 2.
      stmt.setDate(index++, referenceDate);
      if (sqlFilterCriteria != null) doBindVariables(index, stmt, sc);
      rs = stmt.executeQuery();
      while (rs.next()) {
        int idx = 1;
        WebOrderLinesPerDistribPoint webOrderLinesPerDistribPoint = new WebOrderLinesPerDistribPoint();
        WebOrder webOrder = new WebOrder(rs.getLong(idx++));
        webOrderLinesPerDistribPoint.setWebOrder(webOrder);
        webOrder.setWebOrderNumber(rs.getLong(idx++));
        webOrder.setCustomerReference(rs.getString(idx++));
        webOrder.setDeliveryDate(rs.getDate(idx++));
        webOrderLinesPerDistribPoint.setDeliveryDayDescription(rs.getString(idx++));
        webOrder.setCustomer(new Customer(rs.getLong(idx++)));
        webOrder.getCustomer().setNumber(rs.getLong(idx++));
        webOrder.getCustomer().setName(rs.getString(idx++));
        webOrder.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
        webOrder.getCustomer().getDefaultBU().setCode(rs.getString(idx++));
        webOrder.getCustomer().getDefaultBU().setDescription(rs.getString(idx++));
        webOrderLinesPerDistribPoint.setDepartmentNumber(rs.getLong(idx++));
        webOrderLinesPerDistribPoint.setDepartmentDescription(rs.getString(idx++));
        webOrderLinesPerDistribPoint.setDistributionPointID(rs.getLong(idx++));
        webOrderLinesPerDistribPoint.setDistributionPointNumber(rs.getLong(idx++));
        webOrderLinesPerDistribPoint.setDistributionPointDescription(rs.getString(idx++));
        webOrderLinesPerDistribPoint.setWebOrderLinesCount(rs.getInt(idx++));
        webOrder.setOrderEntryDate(rs.getDate(idx++));
        webOrder.setOrigin(rs.getInt(idx++));
        int webOrderStatus = rs.getInt(idx++);
        webOrder.setStatus(webOrderStatus);
        // Status 1 is replaced by the result of getWebOrderStatus for this order and distribution
        // point, giving 1, 2, 3 or 4.
        if (webOrderStatus == 1) {
          webOrderLinesPerDistribPoint.getWebOrder().setStatus(getWebOrderStatus(webOrderLinesPerDistribPoint.getWebOrder().getID(), webOrderLinesPerDistribPoint.getDistributionPointID()));
        }
        // Statuses 2, 3 and 4 count as having a packing note. For example, an order whose notes
        // are all in the cancelled status becomes 4, which is flagged here.
        boolean isPNGenerated = webOrderLinesPerDistribPoint.getWebOrder().getStatus() == 2
                             || webOrderLinesPerDistribPoint.getWebOrder().getStatus() == 3
                             || webOrderLinesPerDistribPoint.getWebOrder().getStatus() == 4;
        webOrderLinesPerDistribPoint.setPackingNoteGenerated(isPNGenerated);
        // The timestamp is the last column, so idx is not incremented after it.
        webOrder.setTime(ABSDateUtils.fromTimestampToLong(rs.getTimestamp(idx)));
        result.add(webOrderLinesPerDistribPoint);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        DbUtils.close(rs, stmt);
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    return result;
  }
  
  /**
   * Turns the three status checkboxes into an SQL fragment. All three or none gives no filter.
   * Entry and received gives status 0 or status 1 without a packing note. Entry and processed
   * gives status 0 or status 1 with one. Received and processed gives status 1. A single box gives
   * status 0, status 1 without a note, or status 1 with a note.
   */
  private String getAdditionalFilters(boolean isOrderEntryInProgress, boolean isOrderReceived, boolean isOrderProcessed) {
    String sqlStatement = "";
    // Returns early, because each two-box test below would also be true when all three are set.
    if (isOrderEntryInProgress && isOrderReceived && isOrderProcessed) {
      return sqlStatement;
    }
    if (isOrderEntryInProgress && isOrderReceived) {
      sqlStatement = getSqlForInProgressAndConfirmedWebOrders(true);
    }
    if (isOrderEntryInProgress && isOrderProcessed) {
      sqlStatement = getSqlForInProgressAndConfirmedWebOrders(false);
    }
    if (isOrderReceived && isOrderProcessed) {
      sqlStatement = " and WO.STATUS = 1";
    }
    if (isOrderEntryInProgress && !isOrderReceived && !isOrderProcessed) {
      sqlStatement = " and WO.STATUS = 0";
    }
    if (isOrderReceived && !isOrderEntryInProgress && !isOrderProcessed) {
      sqlStatement = getSqlForConfirmedWebOrders(true);
    }
    if (isOrderProcessed && !isOrderReceived && !isOrderEntryInProgress) {
      sqlStatement = getSqlForConfirmedWebOrders(false);
    }
    return sqlStatement;
  }

  /**
   * Restricts to status 1 and, through switchNotExist, to orders with no delivery variation (true)
   * or with at least one (false) that has a packing note for a line of this order and distribution
   * point. The fragment starts without a space and relies on the preceding text ending in a line
   * break.
   */
  private String getSqlForConfirmedWebOrders(boolean switchNotExist) {
    return "and WO.STATUS = 1" +
      "   and " + (switchNotExist ? " not " : "") + " exists\r\n" +
      " (select 1\r\n" +
      "          from DELIVERYVARIATIONS DV\r\n" +
      "         where DV.PACKINGNOTE_ID > 0\r\n" +
      "           and DV.DISTRIBUTIONPOINT_ID = WOLPERDP.DISTRIBUTIONPOINT_LINK_ID\r\n" +
      "           and DV.WEBORDERLINE_ID in " + getWebOrderLineIDsPerWebOrderAndDistribPoint() + ")\r\n";
  }

  /**
   * Same packing note test as getSqlForConfirmedWebOrders, but status 0 orders also pass, in a
   * bracketed OR.
   */
  private String getSqlForInProgressAndConfirmedWebOrders(boolean switchNotExist) {
    return " and (WO.STATUS = 0" +
           " or (WO.STATUS = 1" +
           "   and " + (switchNotExist ? " not " : "") + " exists\r\n" +
           " (select 1\r\n" +
           "          from DELIVERYVARIATIONS DV\r\n" +
           "         where DV.PACKINGNOTE_ID > 0\r\n" +
           "           and DV.DISTRIBUTIONPOINT_ID = WOLPERDP.DISTRIBUTIONPOINT_LINK_ID\r\n" +
           "           and DV.WEBORDERLINE_ID in " + getWebOrderLineIDsPerWebOrderAndDistribPoint() + ")))\r\n";
  }

  /**
   * Subselect of line ids for the current WOLPERDP row. It is valid only inside the outer query,
   * where that alias is defined.
   */
  private String getWebOrderLineIDsPerWebOrderAndDistribPoint() {
    return " (select WOL.WEBORDERLINE_ID\r\n" +
      "                  from WEBORDERLINE WOL\r\n" +
      "                 where WOL.WEBORDER_ID = WOLPERDP.WEBORDER_ID \r\n" +
      "                   and WOL.DISTRIBUTIONPOINT_LINK_ID =\r\n" +
      "                       WOLPERDP.DISTRIBUTIONPOINT_LINK_ID)";
  }

  /**
   * Counts lines of a web order. It returns -1 only when no row comes back or after a handled
   * error, since count(*) otherwise always yields one row.
   */
  public int getWebOrderLinesCountForWebOrder(long webOrderID) throws ServerArchipelException {
     PreparedStatement stmt = null;
     ResultSet rs = null;
     try {
        Connection con = Transaction.getConnection();
        String sqlStatement = "select count(*) from WEBORDERLINE where WEBORDER_ID = ?";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, webOrderID);
        rs = stmt.executeQuery();
        if (!rs.next()) return -1;
        return rs.getInt(1);
    }
    catch (Exception e) {
        ExceptionHandlerServer.handle(e);
    }
    finally {
        DbUtils.close(rs, stmt);
    }
    return -1;
  }

  /**
   * Sets the quantity of every line of the web order to NULL and stamps them with the session's
   * system user and the current time. Loads that follow mark these lines with status -1.
   */
  public void resetWebOrderLinesQuantity(long webOrderID) throws ServerArchipelException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
       Connection con = Transaction.getConnection();
       // The subselect gives the same line set as a direct WEBORDER_ID condition.
       String sqlStatement = "update WEBORDERLINE WOL\r\n" +
                             "   set WOL.QUANTITYORDERED = NULL, WOL.SYSTEMUSER_ID = ?, WOL.TIMESTAMP = ?\r\n" +
                             " where WOL.WEBORDERLINE_ID in\r\n" +
                             "       (select WOL.WEBORDERLINE_ID\r\n" +
                             "          from WEBORDERLINE WOL\r\n" +
                             "         where WOL.WEBORDER_ID = ?)\r\n";
       stmt = con.prepareStatement(sqlStatement);
       int idx = 1;
       stmt.setLong(idx++, getSysUserID());
       stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
       stmt.setLong(idx, webOrderID);
       stmt.executeUpdate();
    }
    catch (Exception e) {
        ExceptionHandlerServer.handle(e);
    }
    finally {
        DbUtils.close(rs, stmt);
    }
  }
  
  /**
   * Lists lines of one web order at one distribution point with codes and current-language
   * descriptions for product, size and finishing method. The list is sorted by product code, size
   * code and finishing method code, and carries the order's OVERRULEDELSTD value and each line's
   * last system user and timestamp.
   */
  public List<WebOrderLine> getWebOrderLineDetailsPerDistribPoint(long webOrderID, long distributionPointID)throws ServerArchipelException{
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<WebOrderLine> webOrderLineDetails = new ArrayList<>();
    try{
      Connection con = Transaction.getConnection();
      // Each description subselect gets "?" as its third argument. The three binds of the session
      // language fill these placeholders in product, size, finishing order.
      String sqlStatement = "select WOL.WEBORDERLINE_ID,\r\n" +
                            "       WOL.PRODUCT_LINK_ID,\r\n" +
                            "       (select P.CODE\r\n" +
                            "          from PRODUCT P\r\n" +
                            "         where P.PRODUCT_ID = WOL.PRODUCT_LINK_ID) PRODCODE,\r\n" +
                                      getCFsDescriptionSubSelect("WOL.PRODUCT_LINK_ID", "PRODUCT","?") + ",\r\n" +
                            "       WOL.SIZEDEFINITION_LINK_ID,\r\n" +
                            "       (select SD.CODE\r\n" +
                            "          from SIZEDEFINITION SD\r\n" +
                            "         where SD.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID) SIZEDEFCODE,\r\n" +
                                        getCFsDescriptionSubSelect("WOL.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION","?") + ",\r\n" +
                            "       WOL.FINISHINGMETHOD_ID,\r\n" +
                            "       (select FM.CODE\r\n" +
                            "          from FINISHINGMETHOD FM\r\n" +
                            "         where FM.FINISHINGMETHOD_ID = WOL.FINISHINGMETHOD_ID) FMCODE,\r\n" +
                                        getCFsDescriptionSubSelect("WOL.FINISHINGMETHOD_ID", "FINISHINGMETHOD","?") + ",\r\n" +
                            "       WOL.QUANTITYORDERED,\r\n" +
                            "       WO.OVERRULEDELSTD,\r\n" +
                            "       WOL.SYSTEMUSER_ID,\r\n" +
                            "       WOL.TIMESTAMP\r\n" +
                            "  from WEBORDERLINE WOL\r\n" +
                            "  join WEBORDER WO\r\n" +
                            "    on WO.WEBORDER_ID = WOL.WEBORDER_ID\r\n" +
                            " where WOL.WEBORDER_ID = ?\r\n" +
                            "   and WOL.DISTRIBUTIONPOINT_LINK_ID = ?\r\n" +
                            " order by PRODCODE asc, SIZEDEFCODE asc, FMCODE asc";
                                  
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
      stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
      stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
      // The web order and distribution point fill the last two placeholders, after the three
      // language binds.
      stmt.setLong(idx++, webOrderID);
      stmt.setLong(idx, distributionPointID);
      rs = stmt.executeQuery();
      while(rs.next()){
        idx = 1;
        WebOrderLine wol = new WebOrderLine(rs.getLong(idx++));
        Product prod = new Product(rs.getLong(idx++));
        prod.setCode(rs.getString(idx++));
        prod.setDescription(rs.getString(idx++));
        wol.setProduct(prod);
        SizeDefinition sizeDef = new SizeDefinition(rs.getLong(idx++));
        sizeDef.setCode(rs.getString(idx++));
        sizeDef.setDescription(rs.getString(idx++));
        wol.setSizeDefinition(sizeDef);
        FinishingMethod fm = new FinishingMethod(rs.getLong(idx++));
        fm.setCode(rs.getString(idx++));
        fm.setDescription(rs.getString(idx++));
        wol.setFinishingMethod(fm);
        // A NULL quantity is read as 0 here, and no status -1 is set, unlike the other loaders.
        wol.setQuantityOrdered(rs.getInt(idx++));
        WebOrder wo = new WebOrder(webOrderID);
        wo.setOverruleDelStd(rs.getString(idx++));
        wol.setWebOrder(wo);
        wol.setSystemUserID(rs.getLong(idx++));
        // The timestamp is stored through setWolTimestamp as a long, read from the last column
        // without advancing idx.
        wol.setWolTimestamp(ABSDateUtils.fromTimestampToLong(rs.getTimestamp(idx)));
        webOrderLineDetails.add(wol);
      }
    }
    catch(Exception ex){
      ExceptionHandlerServer.handle(ex);
    }
    finally{
      DbUtils.close(rs, stmt);
    }
    return webOrderLineDetails;
  }

  /**
   * Derives a status for a status-1 order at one distribution point from the packing notes linked
   * through delivery variations to its lines. With no notes it returns 1. If any note is in
   * neither the processed nor the cancelled status, it returns 2. If all notes are cancelled, it
   * returns 4. If any note is processed, it returns 3. On a handled error it returns 1.
   */
  private int getWebOrderStatus(long webOrderID, long distributionPointID)throws ServerArchipelException{
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try{
      // Both comparison ids come from the inherited cache for status type "PN" in the session
      // locale.
      long pnProcessedStatus = appServerCache.getStatusID("PN", "30", getSession().getLocale());
      long pnCancelledStatus = appServerCache.getStatusID("PN", "40", getSession().getLocale());
      Connection con = Transaction.getConnection();
      String sqlStatement = "select PN.STATUS_ID\r\n" +
                            "  from PACKINGNOTE PN, DELIVERYVARIATIONS DV\r\n" +
                            " where PN.PACKINGNOTE_ID = DV.PACKINGNOTE_ID\r\n" +
                            "   and DV.WEBORDERLINE_ID in\r\n" +
                            "       (select WOL.WEBORDERLINE_ID\r\n" +
                            "          from WEBORDERLINE WOL\r\n" +
                            "         where WOL.WEBORDER_ID = ?\r\n" +
                            "           and WOL.DISTRIBUTIONPOINT_LINK_ID = ?)";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, webOrderID);
      stmt.setLong(2, distributionPointID);
      rs = stmt.executeQuery();
      // Duplicate statuses are collected once. For example, notes with statuses [processed,
      // processed, cancelled] give [processed, cancelled].
      List<Integer> result = new ArrayList<>();
      while (rs.next()){
        Integer pnStatus = rs.getInt(1);
        if(!result.contains(pnStatus)){
          result.add(pnStatus);
        }
      }
      if(result.isEmpty()){
        return 1;
      }
      else{
        // This test runs first, so any note outside processed and cancelled yields 2 even if other
        // notes are done. The Integer values unbox and widen to long for the comparison.
        boolean shouldBeStarted = result.stream()
                                         .anyMatch(status -> status != pnCancelledStatus && 
                                                             status != pnProcessedStatus);
        if(shouldBeStarted){
          return 2;
        }
        // When no note is in another status, all cancelled means 4. Otherwise at least one
        // processed note remains, so the next test gives 3.
        boolean shouldBeCancelled = result.stream()
                                               .allMatch(status -> status == pnCancelledStatus);
        if(shouldBeCancelled){
          return 4;
        }
        boolean shouldBeCompleted = result.stream()
                                          .anyMatch(status -> status == pnProcessedStatus);
        if(shouldBeCompleted){
          return 3;
        }
      }
    }
    catch (Exception ex){
      ExceptionHandlerServer.handle(ex);
    }
    finally{
      try {
        DbUtils.close(rs, stmt);
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    // Reached only after a handled exception, since any non-empty list returns 2, 4 or 3 above.
    return 1;
  }
}
