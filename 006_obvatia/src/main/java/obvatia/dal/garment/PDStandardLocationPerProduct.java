/*
 * Maps rows of STANDARDLOCATIONPERPRODUCT to and from StandardLocationPerProduct objects and their
 * DTOs, and answers yes/no questions about them. Each row ties a product to a stockroom location,
 * with a priority, an optional customer, a customer-owned flag, an allowed-grade code, a per-size
 * flag, an active flag and a standard truck load. The parent class receives the insert, update and
 * delete SQL in the constructor, and createOrStore binds values in that same column order. The
 * collection readers build one large select, add caller conditions and, on request, a UNION ALL of
 * unassigned products, then read columns by position into objects. Each query takes its connection
 * from Transaction, sends failures to ExceptionHandlerServer and closes its statement in a finally
 * block.
 */
package obvatia.dal.garment;

import obvatia.dal.billing.BillingSql;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.LocationType;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StandardLocationPerProduct;
import obvatia.bl.garment.StandardLocationPerSize;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.Product;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.garment.DTOStandardLocationPerProduct;
import obvatia.dto.garment.DTOStockroomLocation;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the PO {@link StandardLocationPerProduct}
 */
@Repository
public class PDStandardLocationPerProduct extends PDPOChild<StandardLocationPerProduct> {

  /**
   * Used only by load, to turn a stored customer ID into a Customer holding minimal information.
   */
  private PDCustomer pdCustomer;
  
  /**
   * Twelve columns in a fixed order: the ID, the parent stockroom location, product, priority,
   * customer-owned, customer, allowed grade, per-size, active, system user, timestamp and standard
   * truck load. createOrStore binds its values in exactly this order when creating, so any column
   * change here must be made there too.
   */
  private final static String INSERT =
    "insert into STANDARDLOCATIONPERPRODUCT\r\n" + "  (" + "STANDARDLOCATIONPERPRODUCT_ID" + ",\r\n" + "   " +
    "STOCKROOMLOCATION_ID" + ",\r\n" + "   " + "PRODUCT_ID" +
    ",\r\n" + "   " + "PRIORITY" + ",\r\n" + "   " + "CUSTOMEROWNED" + ",\r\n" + "   " + "CUSTOMER_ID" + ",\r\n" + "   " +
    "ALLOWEDGRADE" + ",\r\n" + "   " + "DEFINEPERSIZE" + ",\r\n" + "   " + "ACTIVE" + ",\r\n" + "   " + "SYSTEMUSER_ID" +
    ",\r\n" + "   " + "timestamp" + "" +
    ",\r\n" + "   " + "STANDARDTRUCKLOAD" + ")\r\nvalues(" + getParams(12) + ")"; 
  /**
   * Sets the same eleven non-key columns as INSERT, in the same order, with the row ID as the
   * twelfth and last placeholder in the WHERE clause. createOrStore relies on this when it skips
   * the ID at the start on update and binds it at the end.
   */
  private final static String UPDATE =
    "update STANDARDLOCATIONPERPRODUCT\r\n" + "   set " + "STOCKROOMLOCATION_ID" + " = ?,\r\n       " + "PRODUCT_ID" +
    "           = ?,\r\n       " + "PRIORITY" + "             = ?,\r\n       " + "CUSTOMEROWNED" +
    "        = ?,\r\n       " + "CUSTOMER_ID" + "          = ?,\r\n       " + "ALLOWEDGRADE" +
    "         = ?,\r\n       " + "DEFINEPERSIZE" + "        = ?,\r\n       " + "ACTIVE" +
    "               = ?,\r\n       " + "SYSTEMUSER_ID" + "        = ?,\r\n       " + "timestamp" + "            = ?" +
    "" + ",\r\n       " + "STANDARDTRUCKLOAD" + "    = ?\r\n" + " where " + "STANDARDLOCATIONPERPRODUCT_ID" + " = ?\r\n";
  /**
   * Removes a single row by primary key; the parent class receives this statement through the
   * constructor.
   */
  private final static String DELETE =
    "delete from STANDARDLOCATIONPERPRODUCT\r\n" + " where " + "STANDARDLOCATIONPERPRODUCT_ID" + " = ? ";

  /**
   * The three write statements go to the parent constructor. LOAD is an inherited field, so it can
   * only be assigned once super has run.
   */
  public PDStandardLocationPerProduct() {
    super(INSERT, UPDATE, DELETE);
    // LOAD reads the same twelve columns as INSERT, with the ID first. load therefore starts
    // reading at column 2, because it already knows the ID it bound.
    LOAD =
      "select " + "STANDARDLOCATIONPERPRODUCT_ID" + ",\r\n       " + "STOCKROOMLOCATION_ID" + ",\r\n       " +
      "PRODUCT_ID" + ",\r\n       " + "PRIORITY" + ",\r\n       " +
      "CUSTOMEROWNED" + ",\r\n       " + "CUSTOMER_ID" + ",\r\n       " + "ALLOWEDGRADE" + ",\r\n       " +
      "DEFINEPERSIZE" + ",\r\n       " + "ACTIVE" + ",\r\n       " + "SYSTEMUSER_ID" + ",\r\n       " + "timestamp" + "" +
      ",\r\n       " + "STANDARDTRUCKLOAD\r\n" +
      "  from STANDARDLOCATIONPERPRODUCT\r\n" + " where " + "STANDARDLOCATIONPERPRODUCT_ID" + " = ? ";
  }

  /**
   * Removes three pseudo-conditions (notAssignedProducts, noEmblems, useDtoObjects) from the
   * criteria before any SQL is built. None of them has a mapping in getDBColumnByProperty, which
   * throws for unknown names. The criteria object is changed in place, so the caller's instance
   * loses these conditions.
   */
  public ArrayList getCollection(SelectionCriteria selcrit) throws ServerArchipelException {
    // check if 'notAssignedProducts' is set
    boolean notAssignedProducts = false;
    // -1 is only a placeholder. The stockroom ID is used only when notAssignedProducts is set, and
    // then it is read from the condition's value.
    long stockRoomID = -1;
    // This flag is found only when it is the condition at field index 0, while the other two flags
    // are looked up by name anywhere in the criteria. Its value must be a Long holding the
    // stockroom whose unassigned products are wanted.
    if ((selcrit != null) && "notAssignedProducts".equals(selcrit.getField(0))) {
      stockRoomID = (Long) selcrit.getValue(0);
      selcrit.removeCondition(selcrit.getConditionForField("notAssignedProducts"));
      notAssignedProducts = true;
    }
    // check if 'noEmblems' is set
    boolean noEmblems = false;
    // Only the presence of this condition counts; its value is never read. It matters only for the
    // UNION ALL branch that lists unassigned products.
    if ((selcrit != null) && (selcrit.getConditionForField("noEmblems") != null)) {
      noEmblems = true;
      selcrit.removeCondition(selcrit.getConditionForField("noEmblems"));
    }
    // Presence alone selects the DTO reader instead of the reader that builds full persistent
    // objects.
    boolean useDtoObjects = false;
    if(selcrit != null && selcrit.getConditionForField("useDtoObjects") != null){
      useDtoObjects = true;
      selcrit.removeCondition(selcrit.getConditionForField("useDtoObjects"));
    }
    
    // Both readers receive the already-stripped criteria plus the three decoded flags, and they
    // return rows in the same column layout.
    if(useDtoObjects){
      return getDTOCollection(selcrit, notAssignedProducts, stockRoomID, noEmblems);
    }else{
      return getCollection(selcrit, notAssignedProducts, stockRoomID, noEmblems);
    }
  }
 
  /**
   * Builds the same query as the persistent-object reader and returns a list of
   * DTOStandardLocationPerProduct. It also accepts a zeroQuantitiesOnly condition, which it
   * applies in Java after fetching rather than in SQL. Recognised conditions are turned into SQL
   * text and removed from the criteria. What is left goes through getSQLWhere and doBindVariables.
   */
  public ArrayList getDTOCollection(SelectionCriteria selcrit, boolean notAssignedProducts, long stockRoomID,
                                      boolean noEmblems) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList al = null;

      // Kept after the condition is consumed, because the UNION ALL branch has its own WHERE
      // clause and must repeat the product-group filter.
      long productGroupID = -1;
      boolean zeroQuantityOnly = false;

      // The select returns twenty columns, and the read loop relies on this order. The last column
      // is a correlated sum of stock at the location. It counts only stock definitions with the
      // same product, the same customer (NVL makes two nulls equal through 0) and the same
      // customer-owned flag. The grade must also fit the allowed-grade code: N is new and not
      // defective, U is not new and not defective, B is any non-defective grade and D is
      // defective. When the standard location lists sizes, only those sizes count. When it lists
      // none, every size counts.
      try {
          // statement with conditions
          String sqlStatement = "SELECT A.STANDARDLOCATIONPERPRODUCT_ID, A.STOCKROOMLOCATION_ID, A.PRODUCT_ID, A.PRIORITY," +
          "A.CUSTOMEROWNED, A.CUSTOMER_ID, A.ALLOWEDGRADE, A.DEFINEPERSIZE, A.ACTIVE, A.SYSTEMUSER_ID, A.TIMESTAMP, " +
          "P.CODE," + PersistenceDelegate.getCFsDescriptionSubSelect("A.PRODUCT_ID", "PRODUCT") +
          ", C.CUSTOMERNUMBER, LOC.ROWCODE, LOC.LOCATIONCODE, LOC.AREACODE, P.TYPEOFMERCHANDISE," +
          " A.STANDARDTRUCKLOAD, (SELECT sum(SQ.QtyUnique + SQ.QtyUniqueWithModifications +\n" +
          "            SQ.QtyNonUnique)\n" +
          "   FROM StockQuantity            SQ,\n" +
          "        StockReservationPerGrade SRG,\n" +
          "        QualityGrade             QG,\n" +
          "        StockDefinitionPerItem   SDI\n" +
          "  WHERE SQ.StockroomLocation_ID = A.STOCKROOMLOCATION_ID\n" +
          "    And SRG.StockReservationPerGrade_ID =\n" +
          "        SQ.StockReservationPerGrade_ID\n" +
          "    And QG.QualityGrade_ID = SRG.QualityGrade_ID\n" +
          "    And SDI.StockDefinitionPerItem_ID = SRG.StockDefinitionPerItem_ID\n" +
          "    And SDI.Product_ID = A.PRODUCT_ID\n" +
          "    And NVL(SDI.Customer_ID, 0) = NVL(A.CUSTOMER_ID, 0)\n" +
          "    And SDI.CustomerOwned = A.CUSTOMEROWNED\n" +
          "    And (((A.Allowedgrade = 'N') AND (QG.NEWGARMENT = 'Y') AND\n" +
          "        (QG.Defectitem = 'N')) OR\n" +
          "        ((A.Allowedgrade = 'U') AND (QG.NEWGARMENT = 'N') AND\n" +
          "        (QG.Defectitem = 'N')) OR\n" +
          "        ((A.Allowedgrade = 'B') AND (QG.Defectitem = 'N')) OR\n" +
          "        ((A.Allowedgrade = 'D') AND (QG.Defectitem = 'Y')))\n" +
          "    AND ((NOT EXISTS\n" +
          "         (SELECT 1\n" +
          "             from StandardLocationPerSize SLPZ\n" +
          "            where SLPZ.Standardlocationperproduct_Id =\n" +
          "                  A.Standardlocationperproduct_Id)) OR\n" +
          "        (EXISTS\n" +
          "         (SELECT 1\n" +
          "             from StandardLocationPerSize SLPZ\n" +
          "            where SLPZ.Standardlocationperproduct_Id =\n" +
          "                  A.Standardlocationperproduct_Id\n" +
          "              AND SLPZ.Sizedefinition_Id = SDI.sizedefinition_id))))" +
          " FROM STANDARDLOCATIONPERPRODUCT A " + // parent table
          "        left outer join CUSTOMER C on A.CUSTOMER_ID = C.CUSTOMER_ID , PRODUCT P, STOCKROOMLOCATION LOC " +
          "WHERE " + "A.PRODUCT_ID = P.PRODUCT_ID " +
          "AND A.STOCKROOMLOCATION_ID = LOC.STOCKROOMLOCATION_ID ";

          // add conditions
          if (selcrit != null) {
              // check for 'customer_id'
              if (selcrit.getConditionForField("customer") != null) {
                  // Customer values are written into the SQL text, not bound, so they add no
                  // placeholder. A value above 0 matches that customer exactly. Zero or a negative
                  // value matches rows with no customer, because NVL turns a null CUSTOMER_ID into
                  // 0. For example, customer 0 returns only general locations.
                  long value = ((Long) selcrit.getConditionForField("customer").getValue()).longValue();
                  if (value > 0) {
                      sqlStatement += " AND A.CUSTOMER_ID = " + value + " ";
                  } else {
                      sqlStatement += " AND nvl(A.CUSTOMER_ID, 0) = 0 ";
                  }
                  // Removed here so that getSQLWhere does not see the condition a second time.
                  selcrit.removeCondition(selcrit.getConditionForField("customer"));
              }
              // check for 'productGroup_id'
              if (selcrit.getConditionForField("productGroup") != null) {
                  // Filters on the joined PRODUCT row, because the product group lives on PRODUCT
                  // and not on the standard-location table.
                  productGroupID = ((Long) selcrit.getConditionForField("productGroup").getValue()).longValue();
                  sqlStatement += " AND P.PRODUCTGROUP_ID   = " + productGroupID + " ";
                  selcrit.removeCondition(selcrit.getConditionForField("productGroup"));
              }
              if (selcrit.getConditionForField("productGroup") != null) {
                  productGroupID = ((Long) selcrit.getConditionForField("productGroup").getValue()).longValue();
                  sqlStatement += " AND P.PRODUCTGROUP_ID   = " + productGroupID + " ";
                  selcrit.removeCondition(selcrit.getConditionForField("productGroup"));
              }
              // Only presence counts. The filter is applied row by row in the read loop, after the
              // current stock has been read.
              if(selcrit.getConditionForField("zeroQuantitiesOnly") != null){
                zeroQuantityOnly = true;
                selcrit.removeCondition(selcrit.getConditionForField("zeroQuantitiesOnly"));
              }
          }
          // get WHERE SQL
          String sqlWhere = getSQLWhere(selcrit);
          // A null result means no conditions remain. Otherwise the fragment's placeholders come
          // after the language placeholder, which is why binding below starts them at index 2.
          if (sqlWhere != null) {
              sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
          }
          // Appends products flagged RECORDPASSIVESTOCK = 'Y' that have no standard location in
          // any location of the given stockroom. Each becomes a row with ID 0, location 0,
          // priority 0, no customer, grade B, per-size and active set, truck load 0 and stock 0.
          // These literals must keep the same twenty-column shape as the main select. The
          // remaining criteria conditions apply only to the first branch. The product-group and
          // noEmblems filters are repeated by hand in this branch.
          if (notAssignedProducts) {
              // add 'not assigned' products to the list
              sqlStatement =
                  sqlStatement + " union all select 0, 0, P.PRODUCT_ID, 0, 'N', null, 'B', 'Y', 'Y', 0, " +
                  "null, P.CODE," + PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", "" + getSession().getCurrentLanguage().getID()) +
                  ", 0, null, null, null, P.TYPEOFMERCHANDISE, 0, 0 " +
                  " from PRODUCT P where P.RECORDPASSIVESTOCK = 'Y' " +
                  ((productGroupID > 0) ? // check for product group
                      (" and P.PRODUCTGROUP_ID  = " + productGroupID + " ") : "") + 
                   ((noEmblems) ? // exclude emblems
                    (" and P.TYPEOFMERCHANDISE <> 4 ") : "") +
                     "and not exists (select 1 from STANDARDLOCATIONPERPRODUCT A ,STOCKROOMLOCATION LOC "+
                     "WHERE A.PRODUCT_ID = P.PRODUCT_ID "+
                     "and A.STOCKROOMLOCATION_ID = LOC.STOCKROOMLOCATION_ID "+
                     "and LOC.STOCKROOM_ID = " + stockRoomID + ")";
          }

          // Placeholder 1 is the session language ID, which the description sub-select of the main
          // branch uses. The union branch gets the language ID as text inside its sub-select, so
          // it adds no placeholder.
          stmt = con.prepareStatement(sqlStatement);
          int i = 1;
          stmt.setLong(i++, getSession().getCurrentLanguage().getID());
          if (sqlWhere != null) {
              // Passes the starting position 2 (i++ hands over the value before the increment) so
              // the criteria values follow the language parameter.
              doBindVariables(i++, stmt, selcrit);
          }

          // execute statement
          rs = stmt.executeQuery();
          // create the collection
          al = new ArrayList(rs.getFetchSize());
          // Columns are read strictly by position with a running index. Reordering the select list
          // or the union literals without changing these reads would shift every later field.
          DTOStandardLocationPerProduct dtoObject = null;

          while (rs.next()) {
              int index = 1;
              dtoObject = new DTOStandardLocationPerProduct(rs.getLong(index++));
              // stockroom location
              dtoObject.setStockRoomLocation(new DTOStockroomLocation(rs.getLong(index++)));
              dtoObject.setDtoProduct(new DTOCodeDesc(rs.getLong(index++)));
              dtoObject.setPriority(rs.getInt(index++));
              dtoObject.setCustomerOwned("Y".equals(rs.getString(index++)));
              // getLong returns 0 for SQL NULL, so wasNull is what tells a missing customer apart
              // from ID 0. Union rows always carry null here and therefore get no customer.
              long customerID = rs.getLong(index++); // reference
              if (rs.wasNull()) {
                  dtoObject.setDtoCustomer(null);
              } else {
                  dtoObject.setDtoCustomer(new DTONumber(customerID));
              }
              dtoObject.setAllowedGrade(rs.getString(index++));
              dtoObject.setDefinePerSize("Y".equals(rs.getString(index++)));
              dtoObject.setActive("Y".equals(rs.getString(index++)));
              dtoObject.setSystemUserID(rs.getLong(index++));
              dtoObject.setTimestamp(rs.getTimestamp(index++));
              // get product
              dtoObject.getDtoProduct().setCode(rs.getString(index++));
              // The product description column is attached as a description in the session's
              // current language, with the fixed type code shown.
              dtoObject.getDtoProduct().addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(index++)));
              // get customer
              if (dtoObject.getDtoCustomer() != null) {
                  dtoObject.getDtoCustomer().setNumber(rs.getLong(index++));
              } else {
                  index++;
              }
              dtoObject.getStockRoomLocation().setRowCode(rs.getString(index++));
              dtoObject.getStockRoomLocation().setLocationCode(rs.getString(index++));
              dtoObject.getStockRoomLocation().setAreaCode(rs.getString(index++));
              dtoObject.setProductTypeOfMerchandise(rs.getInt(index++));
              dtoObject.setStandardTruckLoad(rs.getInt(index++)); // standard truck load
              // A SUM over no matching stock rows is SQL NULL, which getInt reads as 0. A location
              // with no matching stock therefore reports 0, not an error.
              dtoObject.setCurrentStock(rs.getInt(index++)); // current stock

              // With the filter on, only rows whose stock is below 1 are kept. Union rows always
              // carry 0 stock, so they always pass. Without the filter every row is kept.
              if(!zeroQuantityOnly || (zeroQuantityOnly && dtoObject.getCurrentStock() < 1)){
                al.add(dtoObject);
              }
          }

      } catch (Exception e) {
          // Any exception goes to the server handler. If the handler returns instead of throwing,
          // the method returns whatever the list holds at that point: null if the failure came
          // before the list was created.
          ExceptionHandlerServer.handle(e);
      } finally {
          DbUtils.close(rs, stmt);
      }
      return al;
  }

  /**
   * Builds the same twenty-column query as the DTO reader, but it also accepts a 'product'
   * condition and returns StandardLocationPerProduct objects. Their Product, StockRoomLocation and
   * Customer parts are built from IDs and filled only with the codes read in the same row.
   */
  public ArrayList getCollection(SelectionCriteria selcrit, boolean notAssignedProducts, long stockRoomID,
                                      boolean noEmblems) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList al = null;

      getSession().getCurrentLanguage().getID();

      long productGroupID = -1;
      long productID = -1;

      try {
          // statement with conditions
          String sqlStatement =
              "SELECT A.STANDARDLOCATIONPERPRODUCT_ID, A.STOCKROOMLOCATION_ID, A.PRODUCT_ID, A.PRIORITY, " +
              "A.CUSTOMEROWNED, A.CUSTOMER_ID, A.ALLOWEDGRADE, A.DEFINEPERSIZE, A.ACTIVE, A.SYSTEMUSER_ID, A.TIMESTAMP, " +
              "P.CODE," + PersistenceDelegate.getCFsDescriptionSubSelect("A.PRODUCT_ID", "PRODUCT") +
              ", C.CUSTOMERNUMBER, LOC.ROWCODE, LOC.LOCATIONCODE, LOC.AREACODE, P.TYPEOFMERCHANDISE," +
              " A.STANDARDTRUCKLOAD, (SELECT sum(SQ.QtyUnique + SQ.QtyUniqueWithModifications +\n" +
              "            SQ.QtyNonUnique)\n" +
              "   FROM StockQuantity            SQ,\n" +
              "        StockReservationPerGrade SRG,\n" +
              "        QualityGrade             QG,\n" +
              "        StockDefinitionPerItem   SDI\n" +
              "  WHERE SQ.StockroomLocation_ID = A.STOCKROOMLOCATION_ID\n" +
              "    And SRG.StockReservationPerGrade_ID =\n" +
              "        SQ.StockReservationPerGrade_ID\n" +
              "    And QG.QualityGrade_ID = SRG.QualityGrade_ID\n" +
              "    And SDI.StockDefinitionPerItem_ID = SRG.StockDefinitionPerItem_ID\n" +
              "    And SDI.Product_ID = A.PRODUCT_ID\n" +
              "    And NVL(SDI.Customer_ID, 0) = NVL(A.CUSTOMER_ID, 0)\n" +
              "    And SDI.CustomerOwned = A.CUSTOMEROWNED\n" +
              "    And (((A.Allowedgrade = 'N') AND (QG.NEWGARMENT = 'Y') AND\n" +
              "        (QG.Defectitem = 'N')) OR\n" +
              "        ((A.Allowedgrade = 'U') AND (QG.NEWGARMENT = 'N') AND\n" +
              "        (QG.Defectitem = 'N')) OR\n" +
              "        ((A.Allowedgrade = 'B') AND (QG.Defectitem = 'N')) OR\n" +
              "        ((A.Allowedgrade = 'D') AND (QG.Defectitem = 'Y')))\n" +
              "    AND ((NOT EXISTS\n" +
              "         (SELECT 1\n" +
              "             from StandardLocationPerSize SLPZ\n" +
              "            where SLPZ.Standardlocationperproduct_Id =\n" +
              "                  A.Standardlocationperproduct_Id)) OR\n" +
              "        (EXISTS\n" +
              "         (SELECT 1\n" +
              "             from StandardLocationPerSize SLPZ\n" +
              "            where SLPZ.Standardlocationperproduct_Id =\n" +
              "                  A.Standardlocationperproduct_Id\n" +
              "              AND SLPZ.Sizedefinition_Id = SDI.sizedefinition_id))))" + 
              "FROM STANDARDLOCATIONPERPRODUCT A " + // parent table
              "        left outer join CUSTOMER C on A.CUSTOMER_ID = C.CUSTOMER_ID , PRODUCT P, STOCKROOMLOCATION LOC " +
              "WHERE " + "A.PRODUCT_ID = P.PRODUCT_ID " +
              "AND A.STOCKROOMLOCATION_ID = LOC.STOCKROOMLOCATION_ID ";

          // add conditions
          if (selcrit != null) {
              // check for 'customer_id'
              if (selcrit.getConditionForField("customer") != null) {
                  // Same customer rule as in the DTO reader: an ID above 0 matches exactly, and 0
                  // or less matches rows with no customer through NVL.
                  long value = ((Long) selcrit.getConditionForField("customer").getValue()).longValue();
                  if (value > 0) {
                      sqlStatement += " AND A.CUSTOMER_ID = " + value + " ";
                  } else {
                      sqlStatement += " AND nvl(A.CUSTOMER_ID, 0) = 0 ";
                  }
                  selcrit.removeCondition(selcrit.getConditionForField("customer"));
              }
              // check for 'productGroup_id'
              if (selcrit.getConditionForField("productGroup") != null) {
                  productGroupID = ((Long) selcrit.getConditionForField("productGroup").getValue()).longValue();
                  sqlStatement += " AND P.PRODUCTGROUP_ID   = " + productGroupID + " ";
                  selcrit.removeCondition(selcrit.getConditionForField("productGroup"));
              }
              if (selcrit.getConditionForField("productGroup") != null) {
                  productGroupID = ((Long) selcrit.getConditionForField("productGroup").getValue()).longValue();
                  sqlStatement += " AND P.PRODUCTGROUP_ID   = " + productGroupID + " ";
                  selcrit.removeCondition(selcrit.getConditionForField("productGroup"));
              }
              // check for 'product_id'
              if (selcrit.getConditionForField("product") != null) {
                  // The product ID is written into the main WHERE clause as a literal and is also
                  // placed inside the union branch's NOT EXISTS sub-query.
                  productID = ((Long) selcrit.getConditionForField("product").getValue()).longValue();
                  sqlStatement += " AND P.PRODUCT_ID   = " + productID + " ";
                  selcrit.removeCondition(selcrit.getConditionForField("product"));
              }
          }

          // get WHERE SQL
          String sqlWhere = getSQLWhere(selcrit);
          if (sqlWhere != null) {
              sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
          }
          // Same unassigned-product branch as the DTO reader, with the same twenty-column literal
          // row and the same product-group and noEmblems filters. Its NOT EXISTS test is limited
          // to standard locations inside the given stockroom.
          if (notAssignedProducts) {
              // add 'not assigned' products to the list
              sqlStatement =
                  sqlStatement + " UNION ALL SELECT 0,0,P.PRODUCT_ID,0,'N',null,'B','Y','Y',0,null,P.CODE," +
                  PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT",
                                                                 "" + getSession().getCurrentLanguage().getID()) +
                  ", 0,null,null,null,P.TYPEOFMERCHANDISE,0,0 FROM PRODUCT P WHERE P.RECORDPASSIVESTOCK = 'Y' " +
                  ((productGroupID > 0) ? // check for product group
                      (" AND P.PRODUCTGROUP_ID  = " + productGroupID + " ") : "") + 
                   ((noEmblems) ? // exclude emblems
                    (" AND P.TYPEOFMERCHANDISE <> 4 ") : "") +
                      "AND NOT EXISTS (SELECT * FROM STANDARDLOCATIONPERPRODUCT A, STOCKROOMLOCATION LOC " +
                      "WHERE A.PRODUCT_ID = P.PRODUCT_ID " +
                      ((productID > 0) ? // check for product
                      (" AND P.PRODUCT_ID  = " + productID + " ") :"") +
                      "AND A.STOCKROOMLOCATION_ID = LOC.STOCKROOMLOCATION_ID " +
                      "AND LOC.STOCKROOM_ID = " + stockRoomID + ")";
          }

          stmt = con.prepareStatement(sqlStatement);
          int i = 1;
          // The language ID is placeholder 1. The description sub-select of the main branch uses
          // it, and the criteria placeholders follow from index 2.
          stmt.setLong(i++, getSession().getCurrentLanguage().getID());
          if (sqlWhere != null) {
              doBindVariables(i++, stmt, selcrit);
          }

          // execute statement
          rs = stmt.executeQuery();
          // create the collection
          al = new ArrayList(rs.getFetchSize());

          while (rs.next()) {
              // Column 1 is read directly for the constructor. The index is then moved to 2 so the
              // shared reading sequence starts at the location column.
              long id = rs.getLong(1);
              int index = 1;
              index++;
              StandardLocationPerProduct standardlocationperproduct = new StandardLocationPerProduct(id);
              // stockroom location
              standardlocationperproduct.setStockRoomLocation(new StockRoomLocation(rs.getLong(index++)));
              // product
              standardlocationperproduct.setProduct(new Product(rs.getLong(index++)));
              standardlocationperproduct.setPriority(rs.getInt(index++));
              standardlocationperproduct.setCustomerOwned("Y".equals(rs.getString(index++)));
              // wasNull separates a NULL customer from a stored 0, so union rows and general
              // locations end up with a null customer.
              long customerID = rs.getLong(index++); // reference
              if (rs.wasNull()) {
                  standardlocationperproduct.setCustomer(null);
              } else {
                  standardlocationperproduct.setCustomer(new Customer(customerID));
              }
              standardlocationperproduct.setAllowedGrade(rs.getString(index++));
              standardlocationperproduct.setDefinePerSize("Y".equals(rs.getString(index++)));
              standardlocationperproduct.setActive("Y".equals(rs.getString(index++)));
              standardlocationperproduct.setSystemUserID(rs.getLong(index++));
              standardlocationperproduct.setTimestamp(rs.getTimestamp(index++));
              // get product
              standardlocationperproduct.getProduct().setCode(rs.getString(index++));
              // Sets the product's description for the session language from the sub-select
              // column.
              standardlocationperproduct.getProduct().setAllDescriptions(getSession().getCurrentLanguage(),
                                                                         rs.getString(index++));
              // get customer
              if (standardlocationperproduct.getCustomer() != null) {
                  // The customer number from the outer join is read only when a customer exists.
                  // Otherwise its column is skipped so the location codes stay in place.
                  standardlocationperproduct.getCustomer().setNumber(rs.getLong(index++));
              } else {
                  index++;
              }
              standardlocationperproduct.getStockRoomLocation().setRowCode(rs.getString(index++));
              standardlocationperproduct.getStockRoomLocation().setLocationCode(rs.getString(index++));
              standardlocationperproduct.getStockRoomLocation().setAreaCode(rs.getString(index++));

              // The type of merchandise is stored on the Product object rather than on the
              // standard location, unlike in the DTO reader.
              standardlocationperproduct.getProduct().setTypeOfMerchandise(rs.getInt(index++));
              standardlocationperproduct.setStandardTruckLoad(rs.getInt(index++)); // standard truck load
              standardlocationperproduct.setCurrentStock(rs.getInt(index++)); // current stock

              al.add(standardlocationperproduct);
          }

      } catch (SQLException e) {
          // Only SQLException is routed to the handler in this reader. Other exceptions, such as a
          // ClassCastException from a condition value that is not a Long, propagate to the caller.
          ExceptionHandlerServer.handle(e);
      } finally {
          DbUtils.close(rs, stmt);
      }
      return al;
  }

  /**
   * Fills an existing object whose ID is already set. It first reads the row, then loads the size
   * list, the full product, the location codes and the current stock. If no row exists, an
   * SQLException with vendor code 1403 is raised and passed to the handler like any other SQL
   * failure.
   */
  public void load(StandardLocationPerProduct po) throws ServerArchipelException {
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      Connection con = Transaction.getConnection();
      stmt = con.prepareStatement(LOAD);
      int index = 1;
      StandardLocationPerProduct standardlocationperproduct = po;
      stmt.setLong(1, standardlocationperproduct.getID());
      index++;
      rs = stmt.executeQuery();

      if (!rs.next()) {
        throw new SQLException("", "", 1403);
      }

      // Reading restarts at column 2, because column 1 is the ID that was bound.
      index = 2; // get the information now
      // stockroom location
      standardlocationperproduct.setStockRoomLocation(new StockRoomLocation(rs.getLong(index++)));
      // product
      standardlocationperproduct.setProduct(new Product(rs.getLong(index++)));
      standardlocationperproduct.setPriority(rs.getInt(index++));
      standardlocationperproduct.setCustomerOwned("Y".equals(rs.getString(index++)));
      long customerID = rs.getLong(index++); // reference
      if (rs.wasNull()) {
        standardlocationperproduct.setCustomer(null);
      } else {
        // Unlike the collection readers, which create a bare Customer from its ID, load asks the
        // customer delegate for a customer filled with minimal data.
        standardlocationperproduct.setCustomer((pdCustomer.getCustomerMinimalInfo(customerID)));
      }
      standardlocationperproduct.setAllowedGrade(rs.getString(index++));
      standardlocationperproduct.setDefinePerSize("Y".equals(rs.getString(index++)));
      standardlocationperproduct.setActive("Y".equals(rs.getString(index++)));
      standardlocationperproduct.setSystemUserID(rs.getLong(index++));
      standardlocationperproduct.setTimestamp(rs.getTimestamp(index++));
      // standard truck load
      standardlocationperproduct.setStandardTruckLoad(rs.getInt(index++));

      // load collection
      standardlocationperproduct.setAllSizes(genericLoadAll(standardlocationperproduct.getID(), StandardLocationPerSize.class));

      // get all the info for product
      genericLoadInfo(standardlocationperproduct.getProduct());
      // get all the info for stockroom location
      getStockRoomLocationMinimalInfo(standardlocationperproduct.getStockRoomLocation());
      // get current stock for this StandardLocation
      standardlocationperproduct.setCurrentStock(getCurrentStockForStandardLocationPerProduct(standardlocationperproduct.getID()));

    } catch (SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Binds one row for either INSERT or UPDATE with a single sequence. On create it binds a new ID
   * first, then eleven values, twelve placeholders in all. On update it binds the same eleven
   * values at positions 1 to 11 and the existing ID at 12. It returns the new ID on create and 0
   * on update.
   */
  public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {
    long id = 0;
    int index = 1;
    StandardLocationPerProduct standardlocationperproduct = (StandardLocationPerProduct)po;
    if (createOperation) { // if new standardlocationperproduct
      try {
        // The ID comes from the table's next-ID source before the insert. Any failure there is
        // rethrown as an SQLException with a localised message and the original cause.
        id = getTableNextID(Transaction.getConnection(), "STANDARDLOCATIONPERPRODUCT"); // get next ID
      } catch (Exception ex) {
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
      }
      stmt.setLong(index++, id); //pk
      // The object gets its new ID before the insert runs, so it holds that ID even if
      // executeUpdate fails.
      po.setID(id);
    }
    // The parent ID fills the STOCKROOMLOCATION_ID column. This matches getParentID, which returns
    // the stock room location's ID.
    stmt.setLong(index++, parentID); //fk
    stmt.setLong(index++, standardlocationperproduct.getProduct().getID());
    stmt.setInt(index++, standardlocationperproduct.getPriority());
    stmt.setString(index++, ((standardlocationperproduct.isCustomerOwned()) ? "Y" : "N"));

    // customer can be null
    if (standardlocationperproduct.getCustomer() == null) {
      stmt.setNull(index++, Types.NUMERIC);
    } else {
      stmt.setLong(index++, standardlocationperproduct.getCustomer().getID());
    }
    stmt.setString(index++, standardlocationperproduct.getAllowedGrade());
    stmt.setString(index++, ((standardlocationperproduct.isDefinePerSize()) ? "Y" : "N"));
    stmt.setString(index++, ((standardlocationperproduct.isActive()) ? "Y" : "N"));
    stmt.setLong(index++, sysUserID); // systemuser_id
    // The timestamp is the server clock at the time of writing, not the timestamp held by the
    // object.
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis())); // timestamp
    // standard truck load
    stmt.setInt(index++, standardlocationperproduct.getStandardTruckLoad());

    if (!createOperation) {
      // On update the ID goes to the twelfth placeholder. That is the WHERE clause in UPDATE,
      // after the eleven SET values.
      stmt.setLong(index, po.getID());
    }
    int rows = stmt.executeUpdate();
    // An update that changes no row, such as one for a row already deleted, raises an SQLException
    // with vendor code 1403. A create never takes this path.
    if (!createOperation && rows == 0) {
      throw new SQLException("", "", 1403);
    }
    return id;
  }

  public long create(PreparedStatement stmt, long parentID, StandardLocationPerProduct po, long sysUserID) throws SQLException {
    // Passes true so that createOrStore gets a new ID and follows the INSERT column order.
    return createOrStore(stmt, parentID, po, sysUserID, true); // just tell it is a creation
  }

  public void store(PreparedStatement stmt, long parentID, StandardLocationPerProduct po, long sysUserID) throws SQLException {
    // Passes false so that createOrStore binds the existing ID last, as UPDATE expects. The
    // returned 0 is ignored.
    createOrStore(stmt, parentID, po, sysUserID, false); // just tell it is an update
  }

  protected String getErrorMessage(PersistentObject po) {
    StandardLocationPerProduct obj = (StandardLocationPerProduct)po;
    // The message relies on the object's toString for its detail.
    return "StandardLocationPerProduct " + obj.toString();
  }

  protected long getParentID(PersistentObject po) {
    StandardLocationPerProduct obj = (StandardLocationPerProduct)po;
    // The parent is the stockroom location. A standard location without one throws a
    // NullPointerException here.
    return obj.getStockRoomLocation().getID();
  }

  public ArrayList loadAllStandardLocationPerProducts(SelectionCriteria selcrit) throws ServerArchipelException {
    // Passes the criteria straight to the persistent-object reader with every flag off, so none of
    // the pseudo-conditions handled by getCollection(selcrit) are removed first.
    return getCollection(selcrit, false, -1, false);
  }

  /**
   * ArrayList of StandardLocationPerProduct
   */
  public ArrayList loadAll(long parentID) throws ServerArchipelException {
   SelectionCriteria sc = new SelectionCriteria();
   // Filters by the stockRoomLocation property, which getDBColumnByProperty maps to
   // A.STOCKROOMLOCATION_ID. No unassigned products are added.
   sc.addCondition("stockRoomLocation", 1, Long.valueOf(parentID), 9);
   return getCollection(sc, false, -1, false); 
  }

  /**
   * Maps criteria property names to columns of the collection query. A is the standard-location
   * table and LOC the joined stockroom location, so "stockRoom" can filter through the join. Any
   * other name throws IllegalArgumentException.
   */
  public String getDBColumnByProperty(String property) {
    if (property.equals("stockRoomLocation")) {
      return "A.STOCKROOMLOCATION_ID";
    } else if (property.equals("stockRoom")) {
      return "LOC.STOCKROOM_ID";
    } else if (property.equals("product")) {
      return "A.PRODUCT_ID";
    } else if (property.equals("customerOwned")) {
      return "A.CUSTOMEROWNED";
    } else {
      throw new IllegalArgumentException("Wrong property : " + property);
    }
  }

  /**
   * Runs after the insert, once the object carries its new ID, so the size rows are saved under
   * that ID as their parent.
   */
  protected void actionsAfterCreate(StandardLocationPerProduct po) throws ServerArchipelException {
    StandardLocationPerProduct obj = po;
    // store collection
    genericStoreAll(obj.getID(), obj.getAllSizes());
  }

  /**
   * Saves the size collection again after every update, under the same parent ID.
   */
  protected void actionsAfterStore(StandardLocationPerProduct po) throws ServerArchipelException {
    // store all sizes
    StandardLocationPerProduct obj = po;
    // store collection
    genericStoreAll(obj.getID(), obj.getAllSizes());
 }

  /**
   * Fills the given location in place with its row, location and area codes and a LocationType
   * built from its ID alone. If no row matches, the location is left unchanged. Errors go to the
   * handler.
   */
  public void getStockRoomLocationMinimalInfo(StockRoomLocation location) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement =
        "select ROWCODE, LOCATIONCODE, AREACODE, LOCATIONTYPE_ID\r\n" + "  from STOCKROOMLOCATION\r\n" +
        " where STOCKROOMLOCATION_ID = ?\r\n";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, location.getID());

      // execute statement
      rs = stmt.executeQuery();
      if (rs.next()) {

        // fill the location
        int index = 1;
        location.setRowCode(rs.getString(index++));
        location.setLocationCode(rs.getString(index++));
        location.setAreaCode(rs.getString(index++));
        location.setLocationType(new LocationType(rs.getLong(index)));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   *    isLocationDefinedAsStandard(StockQuantity stockQuantity)
   */
  public boolean isLocationDefinedAsStandard(StockQuantity squant) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement =
        "select A.STANDARDLOCATIONPERPRODUCT_ID\r\n" + "  from STANDARDLOCATIONPERPRODUCT A\r\n" +
        " where A.STOCKROOMLOCATION_ID = ?\r\n" + "   and A.PRODUCT_ID = ?\r\n" + "   and nvl(A.CUSTOMER_ID, 0) = ?\r\n" +
        "   and A.CUSTOMEROWNED = ?\r\n" + "   and A.ALLOWEDGRADE " +
        ((squant.getStockReservationPerGrade().getQualityGrade().isNewGarment()) ? " = ? " : " != ? ") +
        "   and A.ALLOWEDGRADE " +
        ((squant.getStockReservationPerGrade().getQualityGrade().isDefectItem()) ? " = ? " : " != ? ") +
        "   and (A.DEFINEPERSIZE = 'N' or\r\n" + "       (A.DEFINEPERSIZE = 'Y' and exists\r\n" +
        "        (select B.STANDARDLOCATIONPERPRODUCT_ID\r\n" + "            from STANDARDLOCATIONPERSIZE B\r\n" +
        "           where B.STANDARDLOCATIONPERPRODUCT_ID =\r\n" +
        "                 A.STANDARDLOCATIONPERPRODUCT_ID\r\n" + "             and B.SIZEDEFINITION_ID = ?)))";

      // Placeholders in order: location, product, customer ID, customer-owned flag, the two grade
      // letters and the size definition.
      int index = 1;
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(index++, squant.getStockRoomLocation().getID());
      stmt.setLong(index++,
                   squant.getStockReservationPerGrade().getStockDefinitionPerItem().getProduct().getID());

      // Customer-related stock sets customer-owned to 'Y'; otherwise 0 is bound, which matches a
      // location with no customer.
      if (squant.getStockReservationPerGrade().getStockDefinitionPerItem().getCustomer() != null) {
        stmt.setLong(index++,
                     squant.getStockReservationPerGrade().getStockDefinitionPerItem().getCustomer().getID());
        stmt.setString(index++, "Y");
      } else {
        stmt.setLong(index++, 0);
        stmt.setString(index++, "N");
      }
      // These two bind the letters compared by the two grade clauses. Whether each is an equality
      // or an inequality was decided when the SQL text was built.
      stmt.setString(index++, "N");
      stmt.setString(index++, "D");
      // The size is always bound. It only matters for rows with DEFINEPERSIZE = 'Y', which must
      // list this size.
      stmt.setLong(index, squant.getStockReservationPerGrade().getStockDefinitionPerItem().getSizeDefinition().getID());
      // execute statement
      rs = stmt.executeQuery();
      // Only the first row is checked. Any row with a positive ID makes the location count as
      // standard.
      if (rs.next() && rs.getLong(1) > 0) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      // On any failure the handler is called, and if it returns, the answer is false.
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  public boolean isLocationDefinedAsStandardAndActive(long stockRoomLocationID, boolean stockCustomerRelated, long stockCustomerRelatedID, 
                                //   stockCustomerRelated - if stock is customer-related                      
                                //   stockCustomerRelatedID - if stock is customer-related 
                                //   stockCustomerOwned - if customer-owned
                                //   bGeneralStock - general stock
                                      boolean stockCustomerOwned, boolean bGeneralStock, UniqueItem ui, QualityGrade qualgrade) 
                                      throws ServerArchipelException
  {
      // Isolate productID, sizeID, customerID and customerOwned from ui
      long productID = ui.getProduct().getID();
      // The size comes from the item itself. The quality grade below comes from the argument when
      // one is given and from the item otherwise.
      long sizeID = ui.getSizeDefinition().getID();  

      // Check if  Quality Grade provided, otherwise take the unique item quality.
      QualityGrade qg = (qualgrade != null) ? qualgrade : ui.getUniqueItemFixedInfo().getQualityGrade();

      // If item is not related then set -1
      long itemCustomerID = (ui.getRelatedCustomer() == null) ? -1 : ui.getRelatedCustomer().getID();
      
      // Item values are passed separately from the stock context, because the main check may
      // choose a different customer source depending on the stock flags.
      boolean bItemCustomerOwned = ui.isCustomerOwned();

      return isLocationDefinedAsStandardAndActive(stockRoomLocationID, stockCustomerRelated, stockCustomerRelatedID, stockCustomerOwned, bGeneralStock, 
                                                  productID, sizeID, qg, itemCustomerID, bItemCustomerOwned);
  }
  
  /**
   * Returns true when an active standard location exists for the location, product and size and
   * fits the grade. The customer clause depends on the context, checked in this order:
   * customer-related stock uses the stock's customer, general stock requires no customer, and any
   * other stock uses the item's customer.
   */
  public boolean isLocationDefinedAsStandardAndActive(long stockRoomLocationID, boolean stockCustomerRelated, long stockCustomerRelatedID, 
                                  //   stockCustomerRelated - if stock is customer-related                      
                                  //   stockCustomerRelatedID - if stock is customer-related 
                                  //   stockCustomerOwned - if customer-owned
                                  //   bGeneralStock - general stock
                                        boolean stockCustomerOwned, boolean bGeneralStock, long productID, long sizeDefinitionID, 
                                        QualityGrade qualGrade, long itemCustomerID, boolean itemCustomerOwned) 
      throws ServerArchipelException
  {
      //
      // stockCustomerRelated - if stock is customer-related
      // stockCustomerRelatedID - customer of the customer-related stock
      // stockCustomerOwned - if customer-owned in the stock-context
      //
      // productID,
      // sizeDefinitionID,
      // qualityGrade,
      // customerID of the item - it can be different from the related stock one
      // customerOwned from item  - it can be different from the stock one
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
          try {
            // Allowed-grade codes for the IN list. A new grade gives N and B, whatever its defect
            // flag. A used grade that is not defective gives U and B, and a used defective grade
            // gives D. The three tests cover every grade, so the list is never left empty. A null
            // grade throws inside the try and ends as false.
            String strIn = "";  // allowed grades
            if (qualGrade.isNewGarment()        )   strIn = "'N', 'B'"; 
            if (!qualGrade.isNewGarment() && !qualGrade.isDefectItem()  )   strIn = "'U', 'B'"; 
            if (!qualGrade.isNewGarment() &&  qualGrade.isDefectItem()  )   strIn = "'D'"; 
              
              String sqlStatement = " select slp.standardlocationperproduct_id \n" +
                                     " from standardlocationperproduct slp\n" +
                                     " where slp.active = 'Y' \n" +
                                     "      and slp.stockroomlocation_id = ? \n" +
                                     "      and slp.product_id = ? \n";
              if(stockCustomerRelated){
                if(stockCustomerRelatedID > 0) {
                  // A positive customer ID is written into the SQL as a literal. Zero or less
                  // matches rows with no customer through NVL.
                  sqlStatement += "      and slp.customer_id = " + stockCustomerRelatedID + " \n";
                } else {
                  sqlStatement += "      and nvl(slp.customer_id, 0) = 0 \n";
                }
              } else if(bGeneralStock){
                 // General stock must match only locations with no customer at all, tested with IS
                 // NULL rather than through NVL.
                 sqlStatement += "      and slp.customer_id is null  \n";
              } else { // use the customer of the item
                if(itemCustomerID > 0) {
                  sqlStatement += "      and slp.customer_id = " + itemCustomerID + " \n";
                } else {
                  sqlStatement += "      and nvl(slp.customer_id, 0) = 0 \n"; // default
                }
              }
              
              // The location must be customer-owned only when the item is customer-owned and the
              // stock is not general. For example, a customer-owned item in general stock matches
              // locations with customerowned = 'N'.
              sqlStatement += "      and slp.customerowned = '" + ((itemCustomerOwned && !bGeneralStock) ? "Y" : "N") + "' \n" +
                            "      and slp.allowedgrade in (" + strIn + ") \n" +
                            "      and ( (slp.definepersize = 'N') \n" +
                            "            OR \n" +
                            "            (slp.definepersize = 'Y' and \n" +
                            "             exists (select sds.sizedefinition_id from standardlocationpersize sds \n" +
                            "                     where sds.standardlocationperproduct_id = slp.standardlocationperproduct_id \n" +
                            "                     and sds.sizedefinition_id = ?) \n" +
                            "            ) \n" +
                            "          ) ";
              stmt = con.prepareStatement(sqlStatement);
              int idx = 1;
              // There are only three placeholders: location, product and size. Customer values and
              // grade codes are already in the SQL text.
              stmt.setLong(idx++, stockRoomLocationID);
              stmt.setLong(idx++, productID);
              stmt.setLong(idx++, sizeDefinitionID);

              rs = stmt.executeQuery();
              if (rs.next() && rs.getLong(1) > 0) {
                  return true;
              } else {
                  return false;
              }
          } catch (Exception e) {
              ExceptionHandlerServer.handle(e);
              return false;
          }
      } finally {
          DbUtils.close(rs, stmt);
      }
  }

  /**
   * Returns, as Long values, the IDs of standard locations for any of the given products, in
   * locations of stockrooms managed by any business unit of the plant. The product IDs fill the
   * IN-list placeholders first, and the plant ID is bound last. The list is null if the handler
   * returns after a failure.
   */
  public ArrayList getAllForPlantAndProduct(long plantId, long[] productIds) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    try {
      String sqlStatement = "select slpp.standardlocationperproduct_id\n" + "  from businessunit               b,\n" +
        "       stockroom                  s,\n" + "       stockroomlocation          sl,\n" +
        "       standardlocationperproduct slpp\n" + " where s.managedbybu_id = b.businessunit_id\n" +
        "   and sl.stockroom_id = s.stockroom_id\n" +
        "   and slpp.stockroomlocation_id = sl.stockroomlocation_id\n" + "   and slpp.product_id in " +
        PersistenceDelegate.addMarksInSQLStatement(productIds.length) + "   and b.plant_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      for (int i = 0; i < productIds.length; i++) {
        stmt.setLong(idx++, productIds[i]);
      }
      stmt.setLong(idx++, plantId);
      rs = stmt.executeQuery();
      al = new ArrayList();
      while (rs.next()) {
        al.add(Long.valueOf(rs.getLong(1)));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Finds the location by plant code and location unique ID, then takes the customer of just one
   * of its standard locations (ROWNUM <= 1), without a defined order. The result is true only when
   * that customer ID is above 0. A NULL customer reads as 0, so the answer is false. If the
   * sub-select finds more than one location, the database raises an error and the method returns
   * false through the handler.
   */
  public boolean isCustomerRelatedOrCustomerOwned(String idCode, String plantCode) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement =
        "select SLPP.CUSTOMER_ID\n" + "  from STANDARDLOCATIONPERPRODUCT SLPP\n" +
        " where SLPP.STOCKROOMLOCATION_ID =\n" + "(select SRL.STOCKROOMLOCATION_ID\n" +
        "          from STOCKROOMLOCATION SRL, STOCKROOM S, BUSINESSUNIT BU, PLANT P\n" +
        "         where SRL.STOCKROOM_ID = S.STOCKROOM_ID\n" + "           and S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID\n" +
        "           and BU.PLANT_ID = P.PLANT_ID\n" + "           and P.CODE = ?\n" + "           and SRL.UNIQUEID = ?)" +
        "   and ROWNUM <= 1\n";
      int index = 1;
      stmt = con.prepareStatement(sqlStatement);
      stmt.setString(index++, plantCode);
      stmt.setString(index, idCode);

      // execute statement
      rs = stmt.executeQuery();
      if (rs.next() && rs.getLong(1) > 0) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }
  
  /**
   * Whether the standard location with the unique ID, of a stock room managed by the business unit
   * with the code, is kept for a customer (customer related or customer owned stock).
   */
  public boolean isCustomerRelatedOrCustomerOwnedForBUCode(String idCode, String businessUnitCode) throws ServerArchipelException {
    // Unlike the plant-based check, this one looks at every standard location of the matching
    // location and is true if any of them has a customer ID above 0. The business-unit code is
    // passed before the unique ID to match the order of the placeholders.
    return BillingSql.exists("select 1 from STANDARDLOCATIONPERPRODUCT SLPP join STOCKROOMLOCATION SRL on SRL.STOCKROOMLOCATION_ID = SLPP.STOCKROOMLOCATION_ID"
        + " join STOCKROOM S on S.STOCKROOM_ID = SRL.STOCKROOM_ID join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = S.MANAGEDBYBU_ID"
        + " where BU.CODE = ? and SRL.UNIQUEID = ? and SLPP.CUSTOMER_ID > 0", businessUnitCode, idCode);
  }

  /**
   *  isProductFromCustomerOwnedLocation
   */
  public boolean isProductFromCustomerOwnedLocation(long stockroomLocationID, long productID, long customerID) throws ServerArchipelException 
  {
    // True if any row ties this product at this location to exactly this customer as
    // customer-owned. A customer ID of 0 never matches a NULL CUSTOMER_ID, because no NVL is used.
    // Failures return false.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement = "select 1\r\n" +
                            "  from STANDARDLOCATIONPERPRODUCT SLPP\r\n" +
                            " where SLPP.STOCKROOMLOCATION_ID = ?\r\n" +
                            "   and SLPP.PRODUCT_ID = ?\r\n" +
                            "   and SLPP.CUSTOMEROWNED = 'Y'\r\n" +
                            "   and SLPP.CUSTOMER_ID = ?\r\n";
      int idx =1;
      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(idx++, stockroomLocationID);
      stmt.setLong(idx++, productID);
      stmt.setLong(idx, customerID);

      rs = stmt.executeQuery();

      if (!rs.next()) {
        return false;
      } else {
        return true;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  
  /**
   * Appended to the MERGE's delete condition, so a stock-quantity row is deleted only when its
   * three quantities add up to zero.
   */
  private static final String CHECK_EMPTY_LOCATION_STOCKQUANTITY =
    "     and SQ_DEL.QTYUNIQUE + SQ_DEL.QTYUNIQUEWITHMODIFICATIONS +          SQ_DEL.QTYNONUNIQUE = 0 ";
  
    /**
     * Returns the location of the given standard location only when at least one other location in
     * the same stockroom also has a standard location for the same product. Otherwise it returns
     * nothing, and the MERGE that uses it changes no row.
     */
    private static final String CHECK_EQUAL_QUANTITIES_LOCATION_STOCKQUANTITY = 
    		"select SL.STOCKROOMLOCATION_ID " +
    		"         from STOCKROOMLOCATION SL, STANDARDLOCATIONPERPRODUCT SLPP " +
    		"        where SLPP.STOCKROOMLOCATION_ID = SL.STOCKROOMLOCATION_ID " +
    		"          and SLPP.STANDARDLOCATIONPERPRODUCT_ID = ? " +
    		"          and " +
    		"              (select count(1) " +
    		"                 from STOCKROOMLOCATION SL_COUNT " +
    		"                 join STANDARDLOCATIONPERPRODUCT SLPP_COUNT " +
    		"                   on SL_COUNT.STOCKROOMLOCATION_ID = " +
    		"                      SLPP_COUNT.STOCKROOMLOCATION_ID " +
    		"                 where SL_COUNT.STOCKROOM_ID = SL.STOCKROOM_ID " +
    		"                  and SL_COUNT.STOCKROOMLOCATION_ID != " +
    		"                      SL.STOCKROOMLOCATION_ID " +
    		"                  and SLPP_COUNT.PRODUCT_ID = SLPP.PRODUCT_ID " +
    		"                  ) " +
    		" \t\t\t\t> 0" ;
  
  /**
   * Deletes the empty STOCKQUANTITY rows of the location of the given standard location,
   * provided another location in the same stockroom is also standard for the product.
   */
  protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
    // Placeholders in order: the standard-location ID inside the USING query, then the system user
    // and timestamp for the update. All stock rows at the matched location get the new user and
    // timestamp, and the empty ones are then deleted. For example, if location L1 is being removed
    // and L2 in the same stockroom is also standard for the product, L1's zero rows are deleted
    // while its rows holding stock stay. If L1 is the only one, nothing happens.
    Connection con = Transaction.getConnection();
    PreparedStatement delQuantityStmt = null;
    int rows;

    try {
      String sqlStatement = 
    		  " merge into STOCKQUANTITY SQ_DEL " +
    		  "using (" + CHECK_EQUAL_QUANTITIES_LOCATION_STOCKQUANTITY + ") T on (SQ_DEL.STOCKROOMLOCATION_ID = T.STOCKROOMLOCATION_ID)" +
    		  " when matched then " + 
    		  "   update " + 
    		  "     set SQ_DEL.SYSTEMUSER_ID = ?," +
    		  "\t\t\tSQ_DEL.TIMESTAMP = ? " + 
    		  "  delete " + 
    		  "   where " + 
    		  "SQ_DEL.STOCKROOMLOCATION_ID = T.STOCKROOMLOCATION_ID " + 
    		  CHECK_EMPTY_LOCATION_STOCKQUANTITY
    		  ;

      delQuantityStmt = con.prepareStatement(sqlStatement);
      int index = 1;
      delQuantityStmt.setLong(index++, id);
      delQuantityStmt.setLong(index++, getSysUserID());
      delQuantityStmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

      rows = delQuantityStmt.executeUpdate();
      // Logs the number of rows touched by the MERGE, updated and deleted together.
      if (logger.isDebugEnabled()) logger.debug(" PDStandardLocationPerProduct.actionsAfterRemovePO, rows updated/deleted: " + rows);

    } catch (Exception e) {
      // Failures are only logged, so removing the standard location goes ahead even if this
      // cleanup fails.
      ExceptionHandlerServer.handleWithLogOnly(e, "");
    } finally {
      try {
        DbUtils.close(delQuantityStmt);
      } catch (Exception e) {
        // A failure while closing the statement goes to the full handler, unlike a failure of the
        // MERGE itself.
        ExceptionHandlerServer.handle(e);
      }
    }
  }
  
  /** Sums the unique and non-unique quantities stored in the location that match the product,
   *   customer, allowed grade and sizes of the given standard location.
   * @param standardlocationperproductId
   * @throws ServerArchipelException
   */
  private static int getCurrentStockForStandardLocationPerProduct(long standardlocationperproductId) throws ServerArchipelException 
  {
      // Uses the same matching rules as the stock column of the collection queries, but for a
      // single standard location chosen by ID.
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
          String sqlStatement = "select sum(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS + SQ.QTYNONUNIQUE)\n" +
                  "   from STOCKQUANTITY            SQ,\n" +
                  "        STOCKRESERVATIONPERGRADE SRG,\n" +
                  "        QUALITYGRADE             QG,\n" +
                  "        STOCKDEFINITIONPERITEM   SDI,\n" +
                  "        STANDARDLOCATIONPERPRODUCT A\n" +
                  "  where SQ.STOCKROOMLOCATION_ID = A.STOCKROOMLOCATION_ID\n" +
                  "    and SRG.STOCKRESERVATIONPERGRADE_ID =\n" +
                  "        SQ.STOCKRESERVATIONPERGRADE_ID\n" +
                  "    and QG.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID\n" +
                  "    and SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID\n" +
                  "    and SDI.PRODUCT_ID = A.PRODUCT_ID\r\n" + 
                  "    and nvl(SDI.CUSTOMER_ID, 0) = nvl(A.CUSTOMER_ID, 0)\n" +
                  "    and SDI.CUSTOMEROWNED = A.CUSTOMEROWNED\n" +
                  "    and A.STANDARDLOCATIONPERPRODUCT_ID = ? \n" +
                  "    and (((A.ALLOWEDGRADE = 'N') and (QG.NEWGARMENT = 'Y') and\n" +
                  "        (QG.DEFECTITEM = 'N')) or\n" +
                  "        ((A.ALLOWEDGRADE = 'U') and (QG.NEWGARMENT = 'N') and\n" +
                  "        (QG.DEFECTITEM = 'N')) or\n" +
                  "        ((A.ALLOWEDGRADE = 'B') and (QG.DEFECTITEM = 'N')) or\n" +
                  "        ((A.ALLOWEDGRADE = 'D') and (QG.DEFECTITEM = 'Y')))\n" +
                  "    and ((not exists\n" +
                  "         (select 1\n" +
                  "             from STANDARDLOCATIONPERSIZE SLPZ\n" +
                  "            where SLPZ.STANDARDLOCATIONPERPRODUCT_ID =\n" +
                  "                  A.STANDARDLOCATIONPERPRODUCT_ID)) or\n" +
                  "        (exists\n" +
                  "         (select 1\n" +
                  "             from STANDARDLOCATIONPERSIZE SLPZ\n" +
                  "            where SLPZ.STANDARDLOCATIONPERPRODUCT_ID =\n" +
                  "                  A.STANDARDLOCATIONPERPRODUCT_ID\n" +
                  "              and SLPZ.SIZEDEFINITION_ID = SDI.SIZEDEFINITION_ID)))";

          int index = 1;
          stmt = con.prepareStatement(sqlStatement);

          stmt.setLong(index, standardlocationperproductId);

          rs = stmt.executeQuery();
          if (!rs.next()) {
              return 0;
          } else {
              // A SUM with no matching rows is SQL NULL, which getInt returns as 0. A location
              // with no stock therefore reports 0.
              return rs.getInt(1);
          }

      } catch (SQLException e) {
          // Failures go to the handler, and if it returns, the stock is reported as 0.
          ExceptionHandlerServer.handle(e);
          return 0;
      } finally {
          DbUtils.close(rs, stmt);
      }
  }
}
