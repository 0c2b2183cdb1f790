/*
 * Reads and updates STOCKQUANTITY rows, each keyed by a reservation-per-grade ID plus a stock room
 * location ID, and holding unique, unique-with-modifications and non-unique quantities along with
 * cycle-count data. The inherited PersistenceDelegate machinery runs the SQL strings set in the
 * constructor and calls back into loadInfo, create and store. The other methods build their own
 * SQL for availability sums, count corrections, moves between locations and the check-in monitor.
 * The hand-written queries take their connection from Transaction.getConnection, so they join the
 * caller's current transaction, and close their statements in a finally block. Several query
 * methods remove pseudo-conditions from the caller's SelectionCriteria before the rest becomes a
 * WHERE clause.
 */
package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.DTOPickListLineDetailsForMovingStop;
import obvatia.bl.garment.DTOStockReservationPerGradeForStockQuantity;
import obvatia.bl.garment.LocationType;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.issueworkordersinbatch.DTOProductSelected;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.garment.DTOCheckinMonitor;
import obvatia.dto.garment.DTOCheckinMonitorReplenishment;
import obvatia.dto.garment.DTOPurchaseOrderInformation;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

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

/**
 * Spring registers this delegate as a repository bean. The StockQuantity type argument lets the
 * inherited load, create and store paths hand typed objects to loadInfo, create and store below.
 */
@Repository
public class PDStockQuantity  extends PersistenceDelegate<StockQuantity>
{
	
	private StockRoomService stockRoomService;
	private PDStockTransaction pdStockTransaction;
	/**
	 * Supplies the put-away lines whose replenishment quantities getCheckinMonitorLines adds up
	 * for each monitor line.
	 */
	private PDReceiveInStockHistory pdReceiveInStockHistory;
	/**
	 * Read only by getAvailableStockQuantityForMounting, to fetch the USESTOCKROOMPRIORITY
	 * setting.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
    /**
     * Fills the inherited SQL templates. The placeholder order in each template must match the
     * order in which createOrStore, loadInfo and lockAndGetUpdateInfo bind and read values.
     */
    public PDStockQuantity()
    {
        // The two key IDs come first here, so createOrStore binds them before the quantities when
        // createOperation is true. The other nine values follow in the same order as the SET list
        // of STORE.
        CREATE = "insert into STOCKQUANTITY (stockreservationpergrade_id, stockroomlocation_id, qtyunique, qtyuniquewithmodifications, systemuser_id, timestamp, QTYCOUNTED, DATECOUNTED ,qtynonunique, stockdifference, lastcountuser_id ) values (?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?)";
        // The composite key sits at the end in the WHERE clause, which is why createOrStore binds
        // the two IDs last for an update.
        STORE = "update STOCKQUANTITY set qtyunique = ?,  qtyuniquewithmodifications = ?, systemuser_id = ?, timestamp = ?, QTYCOUNTED = ?, DATECOUNTED = ? ,qtynonunique =?, stockdifference = ?, lastcountuser_id = ? where stockreservationpergrade_id = ? and stockroomlocation_id = ? ";
        // The key columns come first and are already known to the caller, so loadInfo starts
        // reading at column 3.
        LOAD = "select stockreservationpergrade_id, stockroomlocation_id, qtyunique, qtyuniquewithmodifications, systemuser_id, timestamp, QTYCOUNTED, DATECOUNTED ,qtynonunique, stockdifference, lastcountuser_id from STOCKQUANTITY where stockreservationpergrade_id = ? and stockroomlocation_id = ? ";
        REMOVE = "delete from STOCKQUANTITY where stockreservationpergrade_id = ? and stockroomlocation_id = ?";
        // FOR UPDATE locks the row until the current transaction ends, so the user ID and
        // timestamp it returns cannot change before the caller's store.
        LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from STOCKQUANTITY where stockreservationpergrade_id = ? and stockroomlocation_id = ? for update";
        // Each entry is a list of numbers followed by a column expression. dynamicGetCollection
        // reads the customer, product, size definition and quality grade IDs through
        // extraColumns[0] to [3], in the same order as these entries.
        additionalColumnsByRowNum = new Object[][] {
            {10, 11, "SDPI.CUSTOMER_ID"},
            {4, 5, 20,"PRODUCT.PRODUCT_ID"},
            {6, 7, "SD.SIZEDEFINITION_ID"},
            {8, 9, "QG.QUALITYGRADE_ID"}
        };
    }

    /**
     * Returns one StockQuantity per row, joined to its stock room location and location type, and
     * filtered by the criteria. Location codes, type code, counted data and the standard-location
     * priority are filled in, but the reservation and location objects carry only their IDs.
     */
    public ArrayList getCollection(SelectionCriteria sc)
      throws ServerArchipelException
    {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList al = null;
      boolean useForPurchReqCalculation = false;
      // useForPurchReqCalculation is a flag, not a column. It is removed from the caller's
      // criteria, which changes that object, and turned into a location-type filter. getSQLWhere
      // then sees only real column conditions.
      SelectionCriteria.ConditionObject co = sc.getConditionForField("useForPurchReqCalculation");
      if (co != null) {
        sc.removeCondition(co);
        useForPurchReqCalculation = true;
      }

      try
      {
        // The scalar subselect finds the product's standard-location priority for this location.
        // When no standard location matches, it yields NULL, and getInt turns that into priority
        // 0.
        String sqlStatement = "SELECT A.STOCKRESERVATIONPERGRADE_ID,A.STOCKROOMLOCATION_ID,A.QTYUNIQUE,A.QTYUNIQUEWITHMODIFICATIONS,A.SYSTEMUSER_ID,A.TIMESTAMP,  STOCKROOMLOCATION.ROWCODE, STOCKROOMLOCATION.LOCATIONCODE,STOCKROOMLOCATION.AREACODE, A.QTYCOUNTED, A.DATECOUNTED ,A.QTYNONUNIQUE  ,L.LOCATIONTYPE_ID,L.CODE,  (SELECT SLP.PRIORITY  FROM STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI , STANDARDLOCATIONPERPRODUCT SLP WHERE   A.STOCKRESERVATIONPERGRADE_ID=SRG.STOCKRESERVATIONPERGRADE_ID AND SRG.STOCKDEFINITIONPERITEM_ID=SDI.STOCKDEFINITIONPERITEM_ID AND SDI.PRODUCT_ID=SLP.PRODUCT_ID AND STOCKROOMLOCATION.STOCKROOMLOCATION_ID=SLP.STOCKROOMLOCATION_ID ) ,A.STOCKDIFFERENCE, A.LASTCOUNTUSER_ID FROM STOCKQUANTITY A,STOCKROOMLOCATION, LOCATIONTYPE L WHERE A.STOCKROOMLOCATION_ID = STOCKROOMLOCATION.STOCKROOMLOCATION_ID  AND STOCKROOMLOCATION.LOCATIONTYPE_ID = L.LOCATIONTYPE_ID ";
        if (useForPurchReqCalculation)
          sqlStatement = sqlStatement + " AND L.USEFORPURCHREQCALCULATION = 1 ";
        String sqlWhere = getSQLWhere(sc);
        // Values are bound only when the criteria produced a WHERE fragment, because without one
        // the statement has no placeholders.
        if (sqlWhere != null) sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
        stmt = con.prepareStatement(sqlStatement);
        if (sqlWhere != null) doBindVariables(stmt, sc);
        rs = stmt.executeQuery();
        // The driver's fetch size is only the list's starting capacity and does not limit how many
        // rows are read.
        al = new ArrayList(rs.getFetchSize());
        while (rs.next())
        {
          long id = rs.getLong(1);
          // Column 1 has already been read into id, so index is moved to 2 before the sequential
          // reads begin.
          int index = 1;

          index++;

          StockQuantity stockquantity = new StockQuantity();
          stockquantity.setStockReservationPerGrade(new StockReservationPerGrade(id));
          stockquantity.setStockRoomLocation(new StockRoomLocation(rs.getLong(index++)));
          stockquantity.setQtyUnique(rs.getLong(index++));
          stockquantity.setQtyUniqueWithModifications(rs.getLong(index++));
          stockquantity.setSystemUserID(rs.getLong(index++));
          stockquantity.setTimestamp(rs.getTimestamp(index++));
          
          stockquantity.getStockRoomLocation().setRowCode(rs.getString(index++));
          stockquantity.getStockRoomLocation().setLocationCode(rs.getString(index++));
          stockquantity.getStockRoomLocation().setAreaCode(rs.getString(index++));
          stockquantity.setQtyCounted(rs.getLong(index++));
          // getLong returns 0 for a NULL QTYCOUNTED, and wasNull tells that apart from a real
          // count of 0, so an uncounted row keeps a null count.
          if (rs.wasNull()) {
            stockquantity.setQtyCounted(null);
            stockquantity.setLastCountUserID(null);
          }
          stockquantity.setDateCounted(rs.getTimestamp(index++));
          if (rs.wasNull()) stockquantity.setDateCounted(null);
          stockquantity.setQtyNonUnique(rs.getLong(index++));
          stockquantity.getStockRoomLocation().setLocationType(new LocationType(rs.getLong(index++)));
          stockquantity.getStockRoomLocation().getLocationType().setCode(rs.getString(index++));          
          stockquantity.getStockRoomLocation().setPriority(rs.getInt(index++));
          // The difference is set only when the column is not NULL, so rows that were never
          // counted keep whatever the new object's default is.
          long diff = rs.getLong(index++);
          if (!(rs.wasNull())) stockquantity.setStockDifference(diff);
          stockquantity.setLastCountUserID(rs.getLong(index++));
          al.add(stockquantity);
        }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      } finally {
        DbUtils.close(rs, stmt);
      }
      return al;
    }

  /**
   * Maps a criteria property name to the aliased column used in WHERE clauses. The aliases (A,
   * SRL, SDPI, SRPG, PRODUCT, SD, QG, C, L) must be present in the FROM clause of the query that
   * uses the criteria.
   */
  public String getDBColumnByProperty(String property)
  {
    if (property.equals("stockReservationPerGrade"))
      return "A.STOCKRESERVATIONPERGRADE_ID";
    if (property.equals("stockRoomLocation"))
      return "A.STOCKROOMLOCATION_ID";
    if (property.equals("stockRoom"))
      return "SRL.STOCKROOM_ID";
    if (property.equals("qtyCounted"))
      return "A.QTYCOUNTED";
    if (property.equals("product"))
      return "SDPI.PRODUCT_ID";
    if (property.equals("sizeDefinition"))
      return "SDPI.SIZEDEFINITION_ID";
    // The key really is the display text "Grade Code" with a space, so callers must pass it
    // exactly.
    if (property.equals("Grade Code"))
      return "SRPG.QUALITYGRADE_ID";

    if (property.equals("customer"))
      return "SDPI.CUSTOMER_ID";
    if (property.equals("customerOwned"))
      return "SDPI.CUSTOMEROWNED";
    if (property.equals("rowCode"))
      return "SRL.ROWCODE";
    if (property.equals("locationCode"))
      return "SRL.LOCATIONCODE";
    if (property.equals("cycleCountGroup"))
      return "SRL.CYCLECOUNTGROUP"; 
    if ("Product.CODE".equals(property))
      return "PRODUCT.CODE"; 
    if ("SizeDefinition.CODE".equals(property))
      return "SD.CODE"; 
    if ("QualityGrade.CODE".equals(property))
      return "QG.CODE"; 
    if (property.equals("customernumber"))
      return "C.CUSTOMERNUMBER";
    if (property.equals("dateCounted"))
      return "A.DATECOUNTED"; 
    if (property.equals("qtyNonUnique"))
      return "A.QTYNONUNIQUE"; 
    if (property.equals("pickingSequence"))
      return "SRL.PICKINGSEQUENCE";
    if ("LocationType.CODE".equals(property))
        return "L.CODE";
    if (property.equals("LastCountUser"))
        return "A.LASTCOUNTUSER_ID";
    // Any name not listed is rejected, so a new filterable property needs a branch here.
    throw new IllegalArgumentException("Wrong property : " + property);
  }

  /**
   * Fills an existing StockQuantity from the LOAD statement, using the key IDs it already carries
   * as the two bind values. Only the non-key columns are copied back.
   */
  public void loadInfo(PreparedStatement stmt, StockQuantity po)
    throws Exception
  {
    int index = 3;
    StockQuantity stockquantity = po;
    stmt.setLong(1, stockquantity.getStockReservationPerGrade().getID());
    stmt.setLong(2, stockquantity.getStockRoomLocation().getID());
    ResultSet rs = null;
    try {
      rs = stmt.executeQuery();
      // Throws an SQLException with error code 1403, which Oracle uses for "no data found", so the
      // caller's handler treats a missing row the same way the database does.
      if (!(rs.next())) throw new SQLException("", "", 1403);

      stockquantity.setQtyUnique(rs.getLong(index++));
      stockquantity.setQtyUniqueWithModifications(rs.getLong(index++));
      stockquantity.setSystemUserID(rs.getLong(index++));
      stockquantity.setTimestamp(rs.getTimestamp(index++));
      // A NULL count clears both the count and the last count user. The last count user is then
      // read again from its own column at the end.
      stockquantity.setQtyCounted(rs.getLong(index++));
      if (rs.wasNull())  {
        stockquantity.setQtyCounted(null);
        stockquantity.setLastCountUserID(null);
      }
      stockquantity.setDateCounted(rs.getTimestamp(index++));
      if (rs.wasNull()) {
        stockquantity.setQtyCounted(null);
        stockquantity.setLastCountUserID(null);
      }
      stockquantity.setQtyNonUnique(rs.getLong(index++));
      // STOCKDIFFERENCE is read as a primitive, and wasNull decides between the value and an
      // explicit null, so a NULL column never shows up as a difference of 0.
      long diff = rs.getLong(index++);
      if (!(rs.wasNull())) {
    	  stockquantity.setStockDifference(diff);
      } else{
    	  stockquantity.setStockDifference(null);
      }
      stockquantity.setLastCountUserID(rs.getLong(index++));
    } finally {
      DbUtils.close(rs);
    }
  }

  /**
   * Shared binder for insert and update. Placeholder positions move with createOperation: with
   * CREATE the two key IDs take positions 1 and 2 and the last count user ends at 11, while with
   * STORE the same nine values take positions 1 to 9 and the keys take 10 and 11.
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
    throws Exception
  {
    StockQuantity stockquantity = (StockQuantity)po;
    int idx = 1;
    if (createOperation) {
      stmt.setLong(idx++, stockquantity.getStockReservationPerGrade().getID());
      stmt.setLong(idx++, stockquantity.getStockRoomLocation().getID());
    }
    stmt.setLong(idx++, stockquantity.getQtyUnique());
    stmt.setLong(idx++, stockquantity.getQtyUniqueWithModifications());
    stmt.setLong(idx++, sysUserID);
    // The timestamp is always the current server time, not the object's own value, so each write
    // stamps when it happened.
    stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
    // The nullable columns (count, count date, difference, last count user) are bound as SQL NULL
    // when the object holds null. The placeholder index still advances, so later positions stay
    // aligned.
    if (stockquantity.getQtyCounted() != null)
      stmt.setLong(idx++, stockquantity.getQtyCounted().longValue());
    else
      stmt.setNull(idx++, Types.NUMERIC);
    if (stockquantity.getDateCounted() != null)
      stmt.setTimestamp(idx++, stockquantity.getDateCounted());
    else
      stmt.setNull(idx++, Types.DATE);
    stmt.setLong(idx++, stockquantity.getQtyNonUnique());
    if (stockquantity.getStockDifference() != null)
    	stmt.setLong(idx++, stockquantity.getStockDifference());
    else
    	stmt.setNull(idx++, Types.NUMERIC);
    if (stockquantity.getLastCountUserID() != null)
    	stmt.setLong(idx++, stockquantity.getLastCountUserID());
    else
    	stmt.setNull(idx++, Types.NUMERIC);
    

    if (!(createOperation)) {
      stmt.setLong(idx++, stockquantity.getStockReservationPerGrade().getID());
      stmt.setLong(idx++, stockquantity.getStockRoomLocation().getID());
    }

    int rows = stmt.executeUpdate();
    // An update that matches no row is turned into a 1403 error, so storing a row that does not
    // exist fails instead of passing silently. An insert is not checked this way.
    if ((!(createOperation)) && (rows == 0)) throw new SQLException("", "", 1403);

    // Returns only the reservation-per-grade half of the composite key, since the delegate API
    // returns a single long ID.
    return stockquantity.getStockReservationPerGrade().getID();
  }

  /**
   * Insert path used by the inherited create; the keys are bound first.
   */
  public long create(PreparedStatement stmt, StockQuantity po, long sysUserID)
    throws Exception
  {
    return createOrStore(stmt, po, sysUserID, true);
  }

  /**
   * Update path used by the inherited store. A missing row surfaces as the 1403 error from
   * createOrStore.
   */
  public void store(PreparedStatement stmt, StockQuantity po, long sysUserID)
    throws Exception
  {
    createOrStore(stmt, po, sysUserID, false);
  }

  /**
   * Deletes the one row for this key pair. When nothing is deleted, it raises error 1403 through
   * the handler, so a second removal of the same pair fails.
   */
  public void removeStockQuantity(long stockReservationPerGradeID, long stockRoomLocationID)
  throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try
    {
      stmt = con.prepareStatement(REMOVE);
      stmt.setLong(1, stockReservationPerGradeID);
      stmt.setLong(2, stockRoomLocationID);

      int rows = stmt.executeUpdate();
      if (rows == 0)
        throw new SQLException("", "", 1403); 
    } catch (Exception e) { ExceptionHandlerServer.handle(e); } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Sums unique and with-modifications quantities over all locations of one stock room for a
   * product, size, grade and ownership. The result is grouped per reservation-per-grade row, and
   * only the first group is read. Returns -1 when no quantity row matches.
   */
  public int getAvailableStockQuantity(long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, boolean customerOwned, long relatedCustomerID, boolean qtyWithModifications, boolean subtractReserved)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select SRG.STOCKRESERVATIONPERGRADE_ID, SRG.QTYUNIQUERESERVED, SRG.QTYUNIQUEWIITHMODIFRESERVED, SUM(SQ.QTYUNIQUE), SUM(SQ.QTYUNIQUEWITHMODIFICATIONS) from STOCKQUANTITY SQ, STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID and SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID and SDI.STOCKROOM_ID = ? and SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ? and SRG.QUALITYGRADE_ID = ? and SDI.CUSTOMEROWNED = ? and ";
      // A relatedCustomerID of -1 selects stock with no customer, where NVL makes a NULL customer
      // count as 0. Any other value must match exactly and adds a sixth placeholder.
      if (relatedCustomerID == -1L)
        sqlStatement = sqlStatement + "nvl(SDI.CUSTOMER_ID, 0) = 0 ";
      else
        sqlStatement = sqlStatement + " SDI.CUSTOMER_ID = ? ";

      sqlStatement = sqlStatement + "group by SRG.STOCKRESERVATIONPERGRADE_ID, SRG.QTYUNIQUERESERVED, SRG.QTYUNIQUEWIITHMODIFRESERVED ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, stockRoomID);
      stmt.setLong(2, productID);
      stmt.setLong(3, sizeDefinitionID);
      stmt.setLong(4, qualityGradeID);
      // CUSTOMEROWNED is stored as the text Y or N, not as a boolean.
      stmt.setString(5, customerOwned ? "Y" : "N");
      if (relatedCustomerID != -1L) stmt.setLong(6, relatedCustomerID);
      rs = stmt.executeQuery();
      if (!(rs.next())) {
        return -1;
      }

      // Column 5 holds the summed with-modifications quantity and column 3 its reservation;
      // columns 4 and 2 hold the same pair for plain unique stock. Example: a unique sum of 12
      // with 5 reserved returns 7 when subtractReserved is true, and 12 otherwise.
      if (qtyWithModifications)
      {
        if (subtractReserved)
          return rs.getInt(5) - rs.getInt(3);
        return rs.getInt(5);
      }

      if (subtractReserved) {
        return rs.getInt(4) - rs.getInt(2);
      }
      return rs.getInt(4);
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }

  /**
   * Works like getAvailableStockQuantity, but selects only the one quantity pair requested and
   * throws NoDataFoundException instead of returning -1 when nothing matches.
   */
  public int getAvailableStockQuantityIfExists(long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, boolean customerOwned, long relatedCustomerID, boolean qtyWithModifications, boolean subtractReserved)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select SRG.STOCKRESERVATIONPERGRADE_ID, ";
      // qtyWithModifications decides which reserved column and which sum become columns 2 and 3,
      // so the result reading below is the same for both kinds.
      if (qtyWithModifications)
        sqlStatement = sqlStatement + "SRG.QTYUNIQUEWIITHMODIFRESERVED, SUM(SQ.QTYUNIQUEWITHMODIFICATIONS) ";
      else {
        sqlStatement = sqlStatement + "SRG.QTYUNIQUERESERVED, SUM(SQ.QTYUNIQUE) ";
      }
      sqlStatement = sqlStatement + "from STOCKQUANTITY SQ, STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID and SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID and SDI.STOCKROOM_ID = ? and SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ? and SRG.QUALITYGRADE_ID = ? and SDI.CUSTOMEROWNED = ? and ";
      if (relatedCustomerID == -1L)
        sqlStatement = sqlStatement + " nvl(SDI.CUSTOMER_ID, 0) = 0 ";
      else {
        sqlStatement = sqlStatement + " SDI.CUSTOMER_ID = ? ";
      }
      if (qtyWithModifications)
        sqlStatement = sqlStatement + "group by SRG.STOCKRESERVATIONPERGRADE_ID, SRG.QTYUNIQUEWIITHMODIFRESERVED ";
      else {
        sqlStatement = sqlStatement + "group by SRG.STOCKRESERVATIONPERGRADE_ID, SRG.QTYUNIQUERESERVED";
      }
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, stockRoomID);
      stmt.setLong(2, productID);
      stmt.setLong(3, sizeDefinitionID);
      stmt.setLong(4, qualityGradeID);
      stmt.setString(5, customerOwned ? "Y" : "N");
      if (relatedCustomerID != -1L) stmt.setLong(6, relatedCustomerID);
      rs = stmt.executeQuery();
      if (!(rs.next())) {
        throw new NoDataFoundException("", "");
      }
      // Example: a summed quantity of 8 with 3 reserved gives 5 when subtractReserved is true.
      if (subtractReserved) {
        return rs.getInt(3) - rs.getInt(2);
      }
      return rs.getInt(3);
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }

    /**
     * Loads a row by the key pair on the object through the LOAD template. A missing row comes
     * back from loadInfo as error 1403, which goes to the exception handler.
     */
    public void loadInfoIfExists(StockQuantity obj) throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(LOAD);
            loadInfo(stmt, obj);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

  /**
   * Locks the row and returns its last writer and timestamp, which lets a caller compare them with
   * the object it holds before updating.
   */
  public POUpdateInfo lockAndGetUpdateInfo(StockQuantity obj)
    throws ServerArchipelException
  {
    // Guards against a subclass that left the lock template unset, since preparing a null
    // statement would fail less clearly.
    if (LOCK_AND_GET_UPD_INFO == null) {
      throw new ServerArchipelException("Stored procedure LOCK_AND_GET_UPD_INFO not specified in " + getClass().getName(), "");
    }
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      conn = Transaction.getConnection();
      stmt = conn.prepareStatement(LOCK_AND_GET_UPD_INFO);
      StockQuantity stockquantity = obj;
      stmt.setLong(1, stockquantity.getStockReservationPerGrade().getID());
      stmt.setLong(2, stockquantity.getStockRoomLocation().getID());

      rs = stmt.executeQuery();
      if (!(rs.next())) throw new SQLException("", "", 1403);

      // Column 1 is the system user ID and column 2 the timestamp, both taken from the locked row.
      return new POUpdateInfo(rs.getLong(1), rs.getTimestamp(2));
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      try {
        DbUtils.close(rs, stmt);
      } catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
    }
    return null;
  }

  /**
   * Sums unique plus with-modifications quantity at one location for the product, size, grade and
   * ownership given. Non-unique stock is not included.
   */
  public int getStockQuantityPerLocation(long stockRoomLocationID, long productID, long sizeDefinitionID, long qualityGradeID, boolean customerOwned, long customerID)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select  SUM(SQ.QTYUNIQUE+SQ.QTYUNIQUEWITHMODIFICATIONS) from STOCKQUANTITY SQ, STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI where SQ.STOCKROOMLOCATION_ID = ? and SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID and SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID and SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ? and SRG.QUALITYGRADE_ID = ? and SDI.CUSTOMEROWNED = ? and ";
      // A customerID of -1 means stock with no customer. Any other value adds a sixth placeholder.
      if (customerID == -1L)
        sqlStatement = sqlStatement + " nvl(SDI.CUSTOMER_ID, 0) = 0 ";
      else {
        sqlStatement = sqlStatement + " SDI.CUSTOMER_ID = ? ";
      }
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, stockRoomLocationID);
      stmt.setLong(2, productID);
      stmt.setLong(3, sizeDefinitionID);
      stmt.setLong(4, qualityGradeID);
      stmt.setString(5, customerOwned ? "Y" : "N");
      if (customerID != -1L) stmt.setLong(6, customerID);
      rs = stmt.executeQuery();
      // An aggregate without GROUP BY always returns one row. When nothing matches, SUM is NULL,
      // and getInt turns it into 0.
      if (!(rs.next())) {
        return 0;
      }
      return rs.getInt(1);
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }

  /**
   * Builds the full correction view: each quantity row joined to its location, reservation,
   * definition, optional customer, product, size, grade and product size. Descriptions come in the
   * session language. Several pseudo-conditions are taken out of the caller's criteria and turned
   * into fixed SQL before the rest becomes a WHERE fragment.
   */
  public ArrayList getCollectionForCorrection(SelectionCriteria sc)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    long productGroupID = -1L;
    String rowCode = null;
    try
    {
      // The three description subselects come before any other placeholder in this text, which is
      // why the session language ID is bound three times at positions 1 to 3. The left outer join
      // keeps stock that has no customer.
      String sqlStatement = "SELECT A.STOCKRESERVATIONPERGRADE_ID, A.STOCKROOMLOCATION_ID, A.QTYUNIQUE,A.QTYUNIQUEWITHMODIFICATIONS, A.SYSTEMUSER_ID, A.TIMESTAMP, A.QTYCOUNTED, A.DATECOUNTED, SRL.ROWCODE, SRL.LOCATIONCODE,SRL.AREACODE,  SDPI.STOCKDEFINITIONPERITEM_ID, SDPI.STOCKROOM_ID, SDPI.CUSTOMEROWNED, SDPI.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, SRPG.QTYNONUNIQUE, SRPG.QTYUNIQUERESERVED, SRPG.QTYNONUNIQUERESERVED, SRPG.QTYUNIQUEWIITHMODIFRESERVED, PRODUCT.PRODUCT_ID, PRODUCT.CODE, " + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT") + ", SD.SIZEDEFINITION_ID, SD.CODE, " + getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", QG.QUALITYGRADE_ID, QG.CODE, " + getCFsDescriptionSubSelect("QG.QUALITYGRADE_ID", "QUALITYGRADE") + ", SRL.PICKINGSEQUENCE, PS.SEQUENCENUMBER, SRL.STOCKROOM_ID, A.QTYNONUNIQUE, A.STOCKDIFFERENCE, A.LASTCOUNTUSER_ID FROM STOCKQUANTITY A, STOCKROOMLOCATION SRL, STOCKRESERVATIONPERGRADE SRPG, STOCKDEFINITIONPERITEM SDPI left outer join CUSTOMER C ON C.CUSTOMER_ID = SDPI.CUSTOMER_ID , PRODUCT, SIZEDEFINITION SD, QUALITYGRADE QG, PRODUCTSIZE PS where A.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID AND A.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID and SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID and SDPI.PRODUCT_ID = PRODUCT.PRODUCT_ID and SDPI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and SRPG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID and  SDPI.stockroom_id = srl.stockroom_id and PS.PRODUCT_ID = SDPI.PRODUCT_ID and SDPI.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID ";
	  if(sc != null)
      {
      	SelectionCriteria.ConditionObject co=null;
      	// differencesOnStock only needs to be present; its value is ignored and the filter keeps
      	// rows with a non-zero STOCKDIFFERENCE.
      	co = sc.getConditionForField("differencesOnStock");
      	if(co != null){
      		sqlStatement += " AND A.STOCKDIFFERENCE <> 0 ";
      		sc.removeCondition(co);
      	}
        // The product group and row code are pulled out so they can be bound by hand, since
        // getSQLWhere does not know these names.
        if (sc.getConditionForField("productgroup_id") != null) {
          productGroupID = ((Long)sc.getConditionForField("productgroup_id").getValue()).longValue();
          sc.removeCondition(sc.getConditionForField("productgroup_id"));
        }
        if (sc.getConditionForField("rowCode") != null) {
          rowCode = (String)sc.getConditionForField("rowCode").getValue();
          sc.removeCondition(sc.getConditionForField("rowCode"));
        }
        // showzeroqty keeps only rows whose reservation non-unique quantity and three location
        // quantities add up to 0.
        if (sc.getConditionForField("showzeroqty") != null){
        	sqlStatement += " AND (SRPG.QTYNONUNIQUE + A.QTYNONUNIQUE + A.QTYUNIQUE + A.QTYUNIQUEWITHMODIFICATIONS ) = 0 ";
        	sc.removeCondition(sc.getConditionForField("showzeroqty"));
        }
        // Keeps rows whose three quantities together differ from the counted quantity, for example
        // 4 + 0 + 2 against a count of 5.
        if (sc.getConditionForField("nonUniqueCorrectionWizard") != null){
        	sqlStatement += " and (A.QTYUNIQUE + A.QTYUNIQUEWITHMODIFICATIONS + A.QTYNONUNIQUE) <> A.QTYCOUNTED ";
        	sc.removeCondition(sc.getConditionForField("nonUniqueCorrectionWizard"));
        }
      }

      String sqlWhere = "";
      if (productGroupID > 0L) {
        sqlWhere = sqlWhere + " and ProductGroup_ID = ? ";
      }
      if (rowCode != null) {
        // A single space means "no row code". NVL maps a NULL row code to a space so both match,
        // and this case needs no bind value.
        if (" ".equals(rowCode))
          sqlWhere = sqlWhere + " and nvl(srl.rowcode, ' ') = ' ' ";
        else {
          sqlWhere = sqlWhere + " and srl.rowcode = ? ";
        }
      }

      if (!(sqlWhere.isEmpty())) {
        sqlStatement = sqlStatement.concat(sqlWhere);
      }

      String sqlWhereAdditional = null;
      sqlWhereAdditional = getSQLWhere(sc);
      if (sqlWhereAdditional != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhereAdditional);
      }

      // 1004 and 1007 are the JDBC constants for a scroll-insensitive, read-only result set.
      stmt = con.prepareStatement(sqlStatement, 1004, 1007);
      int indexBind = 1;
      stmt.setLong(indexBind++, getSession().getCurrentLanguage().getID());
      stmt.setLong(indexBind++, getSession().getCurrentLanguage().getID());
      stmt.setLong(indexBind++, getSession().getCurrentLanguage().getID());
      if (productGroupID > 0L) {
        stmt.setLong(indexBind++, productGroupID);
      }
      // The row code is bound only when the SQL above added its placeholder, that is when it is
      // not the single-space case.
      if ((rowCode != null) && (!(" ".equals(rowCode)))) {
        stmt.setString(indexBind++, rowCode);
      }

      if (sqlWhere != null)
      {
        // Criteria values are bound starting at the next free position, after the language,
        // product group and row code values.
        doBindVariables(indexBind++, stmt, sc);
      }
      rs = stmt.executeQuery();
      al = new ArrayList();
      while (rs.next())
      {
        int index = 1;
        StockQuantity stockquantity = new StockQuantity();
        stockquantity.setStockReservationPerGrade(new StockReservationPerGrade(rs.getLong(index++)));
        stockquantity.setStockRoomLocation(new StockRoomLocation(rs.getLong(index++)));
        stockquantity.setQtyUnique(rs.getLong(index++));
        stockquantity.setQtyUniqueWithModifications(rs.getLong(index++));
        stockquantity.setSystemUserID(rs.getLong(index++));
        stockquantity.setTimestamp(rs.getTimestamp(index++));
        // Here a NULL count is read as 0, not null, unlike getCollection.
        stockquantity.setQtyCounted(rs.getLong(index++));
        if (rs.wasNull()) {
          stockquantity.setQtyCounted(0L);
        }
        stockquantity.setDateCounted(rs.getTimestamp(index++));
        if (rs.wasNull()) {
          stockquantity.setDateCounted(null);
        }
        stockquantity.getStockRoomLocation().setRowCode(rs.getString(index++));
        stockquantity.getStockRoomLocation().setLocationCode(rs.getString(index++));
        stockquantity.getStockRoomLocation().setAreaCode(rs.getString(index++));

        stockquantity.getStockReservationPerGrade().setStockDefinitionPerItem(new StockDefinitionPerItem(rs.getLong(index++)));
        stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().setStockRoom(new StockRoom(rs.getLong(index++)));
        stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().setCustomerOwned("Y".equals(rs.getString(index++)));
        
        // Without a customer the reference is cleared, and the number and name columns are skipped
        // so later reads stay on the right positions.
        stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().setCustomer(new Customer(rs.getLong(index++)));
        if (rs.wasNull()) {
          stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().setCustomer(null);
          index++;
          index++;
        } else {
          stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getCustomer().setNumber(rs.getLong(index++));
          stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getCustomer().setName(rs.getString(index++));
        }

        stockquantity.getStockReservationPerGrade().setQtyNonUnique(rs.getLong(index++));
        stockquantity.getStockReservationPerGrade().setQtyUniqueReserved(rs.getLong(index++));
        stockquantity.getStockReservationPerGrade().setQtyNonUniqueReserved(rs.getLong(index++));
        stockquantity.getStockReservationPerGrade().setQtyUniqueWithModifReserved(rs.getLong(index++));

        stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().setProduct(new Product(rs.getLong(index++)));
        stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getProduct().setCode(rs.getString(index++));
        stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getProduct().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(index++)));

        stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
        stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getSizeDefinition().setCode(rs.getString(index++));
        stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getSizeDefinition().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(index++)));

        stockquantity.getStockReservationPerGrade().setQualityGrade(new QualityGrade(rs.getLong(index++)));
        stockquantity.getStockReservationPerGrade().getQualityGrade().setCode(rs.getString(index++));
        stockquantity.getStockReservationPerGrade().getQualityGrade().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(index++)));
        
        stockquantity.getStockRoomLocation().setPickingSequence(rs.getInt(index++));        
        // Only the product size sequence number is selected, so a one-element size list is
        // attached to the product to carry it.
        ProductSize ps = new ProductSize();
        ps.setSequenceNumber(rs.getShort(index++));
        ArrayList pSizes = new ArrayList();
        pSizes.add(ps);
        stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getProduct().setAllProductSizes(pSizes);
        
        stockquantity.getStockRoomLocation().setStockRoom(new StockRoom(rs.getLong(index++)));
        stockquantity.setQtyNonUnique(rs.getLong(index++));
        long diff = rs.getLong(index++);
        if (!(rs.wasNull())) stockquantity.setStockDifference(diff);
        stockquantity.setLastCountUserID(rs.getLong(index++));
        al.add(stockquantity);
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }


  /**
   * Maps a visible-column index of the dynamic grid to its SELECT expression. dynamicGetCollection
   * reads columns in this same index order, so both must change together. Indexes 24 and any
   * unknown index give an empty string.
   */
  public String getDBColumnNameByIndex(int index)
  {
    switch (index) {
    case 0:
      return "SRL.ROWCODE";
    case 1:
      return "SRL.LOCATIONCODE";
    case 2:
        return "SRL.CYCLECOUNTGROUP";
    case 3:
      return "SRL.AREACODE";
    case 4:
      return "PRODUCT.CODE";
    case 5:
      return getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT",
          String.valueOf(getSession().getCurrentLanguage().getID()));
    case 6:
      return "SD.CODE";
    case 7:
      return getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION",
          String.valueOf(getSession().getCurrentLanguage().getID()));
    case 8:
      return "QG.CODE";
    case 9:
      return getCFsDescriptionSubSelect("QG.QUALITYGRADE_ID", "QUALITYGRADE",
          String.valueOf(getSession().getCurrentLanguage().getID()));
    case 10:
      return "C.CUSTOMERNUMBER";
    case 11:
      return "C.NAME";
    case 12:
      return "SDPI.CUSTOMEROWNED";
	case 13:
    	// This index yields two columns, and dynamicGetCollection reads two values for it.
    	return "A.QTYUNIQUE, A.QTYUNIQUEWITHMODIFICATIONS";
    case 14:
		return "A.QTYNONUNIQUE";
	case 15:
		return "A.QTYCOUNTED";
    case 16:
    	return "A.DATECOUNTED";
    case 17:
    	return "A.SYSTEMUSER_ID";
    case 18:
    	return "A.TIMESTAMP";
    case 19:
      return "SRL.PICKINGSEQUENCE";
    case 20:
      return "PS.SEQUENCENUMBER";
    case 21:
      // This index yields three reserved columns, all read in sequence under columns[21].
      return "SRPG.QTYUNIQUERESERVED, SRPG.QTYNONUNIQUERESERVED, SRPG.QTYUNIQUEWIITHMODIFRESERVED";
    case 22:
        return getCFsLongDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT",
                String.valueOf(getSession().getCurrentLanguage().getID()));
    case 23:
  		return "A.STOCKDIFFERENCE";
    case 25:
		return "A.LASTCOUNTUSER_ID";
    default:
      return "";
    }
  }

  /**
   * Runs the grid query whose SELECT list is built from the visible columns. When the criteria ask
   * for a count, it returns a one-element list holding that count. Otherwise it returns
   * StockQuantity objects filled only for the columns that were selected.
   */
  public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    long productGroupID = -1L;
    String rowCode = null;
    try
    {
      String sqlStatement = " FROM STOCKQUANTITY A, STOCKROOMLOCATION SRL, STOCKRESERVATIONPERGRADE SRPG, STOCKDEFINITIONPERITEM SDPI left outer join CUSTOMER C ON C.CUSTOMER_ID = SDPI.CUSTOMER_ID , PRODUCT, SIZEDEFINITION SD, QUALITYGRADE QG, PRODUCTSIZE PS ";
      // Keeps a row when it holds any stock or a size row exists for its product and size. The PS
      // join at the end also requires a matching product size.
      String sqlWhere = " where A.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID AND A.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID and SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID and SDPI.PRODUCT_ID = PRODUCT.PRODUCT_ID and SDPI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and SRPG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID  and ((A.QTYUNIQUE + A.QTYUNIQUEWITHMODIFICATIONS + SRPG.QTYNONUNIQUE + A.QTYNONUNIQUE > 0) OR EXISTS (SELECT 1 FROM PRODUCTSIZE PS WHERE PS.PRODUCT_ID = SDPI.PRODUCT_ID and SDPI.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID))AND PS.PRODUCT_ID = SDPI.PRODUCT_ID and SDPI.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID ";
      
  	  if(sc != null)
      {
      	SelectionCriteria.ConditionObject co=null;
      	co = sc.getConditionForField("differencesOnStock");
      	if(co != null){
      		sqlWhere += " AND A.STOCKDIFFERENCE <> 0 ";
      		sc.removeCondition(co);
      	}
      	// max1000 caps the result with ROWNUM in the WHERE clause. Like the other
      	// pseudo-conditions, it is removed from the caller's criteria.
      	co = sc.getConditionForField("max1000");
      	if(co != null){
      		sqlWhere += " AND ROWNUM <= 1000 ";
      		sc.removeCondition(co);
      	}
        if (sc.getConditionForField("productgroup_id") != null) {
          productGroupID = ((Long)sc.getConditionForField("productgroup_id").getValue()).longValue();
          sc.removeCondition(sc.getConditionForField("productgroup_id"));
        }
        if (sc.getConditionForField("rowCode") != null) {
          rowCode = (String)sc.getConditionForField("rowCode").getValue();
          sc.removeCondition(sc.getConditionForField("rowCode"));
        }
        if (sc.getConditionForField("showzeroqty") != null){
        	sqlWhere += " AND (SRPG.QTYNONUNIQUE + A.QTYNONUNIQUE + A.QTYUNIQUE + A.QTYUNIQUEWITHMODIFICATIONS ) = 0 ";
        	sc.removeCondition(sc.getConditionForField("showzeroqty"));
        }
      }
      if (productGroupID > 0L) {
          sqlWhere = sqlWhere + " and ProductGroup_ID = ? ";
        }
        if (rowCode != null) {
          if (" ".equals(rowCode))
            sqlWhere = sqlWhere + " and nvl(srl.rowcode, ' ') = ' ' ";
          else {
            sqlWhere = sqlWhere + " and srl.rowcode = ? ";
          }
        }
      String whereClause = getSQLWhere(sc);
      if (whereClause != null)
          sqlWhere += " and " + whereClause;
      sqlStatement += sqlWhere;
      // The boolean arrays say which optional columns the dynamic SELECT includes. The loop below
      // checks them in the same order, so each read lands on the right column.
      boolean columns[] = getVisibleColumns(sc,65);
      boolean extraColumns[] = getVisibleAdditionalColumns(sc);
      // These five columns are passed as the fixed leading list, and every row reads them first in
      // this order.
      String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement,
              "A.STOCKRESERVATIONPERGRADE_ID, SDPI.STOCKDEFINITIONPERITEM_ID, A.STOCKROOMLOCATION_ID, SRL.STOCKROOM_ID, SRL.AREACODE",
              "A.STOCKRESERVATIONPERGRADE_ID", this);
      stmt = con.prepareStatement(sqlToExecute);
      int index = 1;
      if (productGroupID > 0L) {
          stmt.setLong(index++, productGroupID);
        }
        if ((rowCode != null) && (!(" ".equals(rowCode))))
          stmt.setString(index++, rowCode);
      // The criteria binds start after the product group and row code values. The row-load binds
      // then come from the criteria through the inherited helper.
      doBindVariables(index, stmt, sc);
      doBindRowLoadVariables(stmt, sc);
      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());
      // A count query returns only the count, without building any objects.
      if ((isCountSelect(sc)) &&
        (rs.next())) {
        al.add(Long.valueOf(rs.getLong(1)));
		return al;
	  }

      while (rs.next())
	  {
        int idx = 1;
        StockQuantity stockquantity = new StockQuantity();
        stockquantity.setStockReservationPerGrade(new StockReservationPerGrade(rs.getLong(idx++)));
        stockquantity.getStockReservationPerGrade().setStockDefinitionPerItem(new StockDefinitionPerItem(rs.getLong(idx++)));
        stockquantity.setStockRoomLocation(new StockRoomLocation(rs.getLong(idx++)));
        stockquantity.getStockRoomLocation().setStockRoom(new StockRoom(rs.getLong(idx++)));
        stockquantity.getStockRoomLocation().setAreaCode(rs.getString(idx++));
        // The optional ID columns are read before the visible columns. A NULL ID leaves the
        // related object null, so the guarded reads below skip its code and description.
        if (extraColumns[0]) {
        	long id= rs.getLong(idx++);
        	if (rs.wasNull()) {
        		stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().setCustomer(null);
            }
        	else 
        	   stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().setCustomer(new Customer(id));        		 
        }
        if (extraColumns[1]) { 
        	long id= rs.getLong(idx++);
        	if (rs.wasNull())
        		stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().setProduct(null);
        	else 
        		stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().setProduct(new Product(id));        		
        }
        if (extraColumns[2]) {
        	long id= rs.getLong(idx++);
        	if (rs.wasNull())
        		stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().setSizeDefinition(null);
        	else 
        		stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().setSizeDefinition(new SizeDefinition(id));        		
        }
        if (extraColumns[3]) { 
        	long id= rs.getLong(idx++);
        	if (rs.wasNull()) 
        		stockquantity.getStockReservationPerGrade().setQualityGrade(null);
        	else 
        		stockquantity.getStockReservationPerGrade().setQualityGrade(new QualityGrade(id));        		
        }
        if (columns[0]) 
            stockquantity.getStockRoomLocation().setRowCode(rs.getString(idx++));
        if (columns[1]) 
            stockquantity.getStockRoomLocation().setLocationCode(rs.getString(idx++));
        if (columns[2]) 
            stockquantity.getStockRoomLocation().setCycleCountGroup(rs.getString(idx++));
        if (columns[3]) 
            stockquantity.getStockRoomLocation().setAreaCode(rs.getString(idx++));
        // When the owning object is null, the index is still advanced, so the unread column does
        // not shift every later position.
        if (columns[4]) 
        	if (stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getProduct()!=null)
        		stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getProduct().setCode(rs.getString(idx++));
        	else
        		idx++;
        if (columns[5])
        	if (stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getProduct()!=null)
        		stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getProduct().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
        	else
        		idx++;
        if (columns[6]) 
            if (stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getSizeDefinition()!=null)
        		stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getSizeDefinition().setCode(rs.getString(idx++));
            else
            	idx++;
        if (columns[7]) 
            if (stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getSizeDefinition()!=null)
            	stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getSizeDefinition().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
            else
            	idx++;
        if (columns[8]) 
        	if (stockquantity.getStockReservationPerGrade().getQualityGrade()!=null)    	
        		stockquantity.getStockReservationPerGrade().getQualityGrade().setCode(rs.getString(idx++));
        	else
        		idx++;
        if (columns[9]) 
        	if (stockquantity.getStockReservationPerGrade().getQualityGrade()!=null)
        		stockquantity.getStockReservationPerGrade().getQualityGrade().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
        	else
        		idx++;
        if (columns[10])
        	if (stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getCustomer() != null)
        		stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getCustomer().setNumber(rs.getLong(idx++));
        	else
        		idx++;
        if (columns[11])
        	if (stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getCustomer() != null)
        		stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getCustomer().setName(rs.getString(idx++));
        	else
        		idx++;
        if (columns[12]) 
        	stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().setCustomerOwned("Y".equals(rs.getString(idx++)));
        // Index 13 selects two columns, so both unique quantities are read together.
        if (columns[13]) {
        	stockquantity.setQtyUnique(rs.getLong(idx++));
        	stockquantity.setQtyUniqueWithModifications(rs.getLong(idx++));
        }
        if (columns[14])
        	stockquantity.setQtyNonUnique(rs.getLong(idx++));
        // A NULL count is read as 0 here, matching getCollectionForCorrection.
        if (columns[15]) {
        	long id =rs.getLong(idx++);
        	if (rs.wasNull()) 
        		stockquantity.setQtyCounted(0L);
        	else
        		stockquantity.setQtyCounted(id);
        }
        if (columns[16]) {
        	Timestamp timeStamp= rs.getTimestamp(idx++);
        	if (rs.wasNull())
        		stockquantity.setDateCounted(null);
        	else
        		stockquantity.setDateCounted(timeStamp);
        }
        if (columns[17]) 
        	stockquantity.setSystemUserID(rs.getLong(idx++));
        if (columns[18]) 
     	   stockquantity.setTimestamp(rs.getTimestamp(idx++));
        if (columns[19]) 
        	stockquantity.getStockRoomLocation().setPickingSequence(rs.getInt(idx++));
        if (columns[20]) 
        	if (stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getProduct() != null) {
        		ProductSize ps = new ProductSize();
        		ps.setSequenceNumber(rs.getShort(idx++));
        		ArrayList pSizes = new ArrayList();
        		pSizes.add(ps);
        		stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getProduct().setAllProductSizes(pSizes);
        	}
        	else 
        		idx++;
        if (columns[21]) {
            stockquantity.getStockReservationPerGrade().setQtyUniqueReserved(rs.getLong(idx++));
            stockquantity.getStockReservationPerGrade().setQtyNonUniqueReserved(rs.getLong(idx++));
            stockquantity.getStockReservationPerGrade().setQtyUniqueWithModifReserved(rs.getLong(idx++));
        }
        if (columns[22])
        	if (stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getProduct()!=null)
        		stockquantity.getStockReservationPerGrade().getStockDefinitionPerItem().getProduct().addLongDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
        	else
        		idx++;
       if (columns[23]) {
    	   long diff = rs.getLong(idx++);
    	   if (!(rs.wasNull())) 
    		   stockquantity.setStockDifference(diff);
    	}
       // Index 24 is never read and index 25 comes right after 23, matching
       // getDBColumnNameByIndex.
       if (columns[25]) 
    	   stockquantity.setLastCountUserID(rs.getLong(idx++));
        al.add(stockquantity);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

	/**
	 * Records a count result on one row. The count date and timestamp are set to now, the current
	 * user becomes both the last writer and the last count user, and the quantities are left as
	 * they are.
	 */
	public void correctStockQty(StockQuantity stockQuantity) throws ServerArchipelException {
		Connection con = null;
    	PreparedStatement stmt = null;
    	
        try
        {
          con = Transaction.getConnection();
          String sqlStatement = "UPDATE STOCKQUANTITY SET QTYCOUNTED = ?, DATECOUNTED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, STOCKDIFFERENCE = ?,LASTCOUNTUSER_ID = ?  WHERE STOCKRESERVATIONPERGRADE_ID = ? AND STOCKROOMLOCATION_ID = ? ";
          stmt = con.prepareStatement(sqlStatement);
          if(stockQuantity.getQtyCounted() != null)
          	stmt.setLong(1, stockQuantity.getQtyCounted());
          else
        	stmt.setNull(1, Types.NUMERIC);
          // The count date is always the current time, whatever the object holds, so a correction
          // stamps when it was entered.
          stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
          stmt.setLong(3, getSysUserID());
          stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
          if(stockQuantity.getStockDifference() != null)
          	stmt.setLong(5, stockQuantity.getStockDifference()); 
          else
            stmt.setNull(5, Types.NUMERIC);
          stmt.setLong(6, getSysUserID());
          stmt.setLong(7, stockQuantity.getStockReservationPerGrade().getID());
          stmt.setLong(8, stockQuantity.getStockRoomLocation().getID());
          stmt.execute();
        }
        catch (Exception ex) {
          ExceptionHandlerServer.handle(ex);
        }
        finally
        {
        	DbUtils.close(stmt);
        }
	}

	/**
	 * Returns true when the same reservation-per-grade has a quantity row at any other location
	 * with a positive location ID. Only the first such row is checked.
	 */
	public boolean existAnotherStockQuantityForReservation(StockQuantity stockQuantity) throws ServerArchipelException {
		Connection con = null;
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
        try
        {
          con = Transaction.getConnection();
          String sqlStatement = "SELECT STOCKROOMLOCATION_ID FROM STOCKQUANTITY  WHERE STOCKRESERVATIONPERGRADE_ID = ? AND STOCKROOMLOCATION_ID != ? ";
          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, stockQuantity.getStockReservationPerGrade().getID());
          stmt.setLong(2, stockQuantity.getStockRoomLocation().getID());
          rs = stmt.executeQuery();
          if(rs.next())
          	if(rs.getLong(1) > 0)
          		return true;
          return false;
        }
        catch (Exception ex) {
          ExceptionHandlerServer.handle(ex);
        }
        finally
        {
        	DbUtils.close(rs, stmt);
        }
        return false;   
	}

	/**
	 * Sums the quantities of one reservation-per-grade across its locations and returns them on a
	 * new StockReservationPerGrade. Returns null when no quantity row matches.
	 */
	public PersistentObject getAvailableStockQuantity(long sgrID, boolean usePickingLocation)
      throws ServerArchipelException
    {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      StockReservationPerGrade srg=null;
      try {
        String sqlStatement = " select SRG.STOCKRESERVATIONPERGRADE_ID, SRG.QTYUNIQUERESERVED, SUM(SQ.QTYUNIQUEWITHMODIFICATIONS), SUM(SQ.QTYUNIQUE),  sum(SQ.QTYNONUNIQUE)   from STOCKQUANTITY SQ, STOCKRESERVATIONPERGRADE SRG   where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID and  SRG.STOCKRESERVATIONPERGRADE_ID = ? ";
        // With usePickingLocation, only locations whose location type has PICKINGLOCATION = 'Y'
        // are counted.
        if(usePickingLocation)
        	sqlStatement += " and (select lt.pickinglocation  from STOCKROOMLOCATION srl, LOCATIONTYPE lt where srl.STOCKROOMLOCATION_ID=SQ.STOCKROOMLOCATION_ID  and srl.LOCATIONTYPE_ID = lt.LOCATIONTYPE_ID  )='Y' ";

        sqlStatement = sqlStatement + " group by SRG.STOCKRESERVATIONPERGRADE_ID, SRG.QTYUNIQUERESERVED ";
        
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, sgrID);

        rs = stmt.executeQuery();
        if (rs.next()) {
          srg=new StockReservationPerGrade(rs.getLong(1));
          srg.setQtyNonUnique(rs.getLong(3));
          srg.setQtyUniqueOrdered(rs.getLong(4));
          srg.setQtyNonUniqueOrdered(rs.getLong(5));
          
        }
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      } finally {
        DbUtils.close(rs, stmt);
      }
      return srg;
    }

	/**
	 * Totals all three quantity kinds at one location. A reservation-per-grade ID of 0 or less
	 * drops that filter, so every reservation stored at the location counts.
	 */
	public int getAllStockQuantityPerLocation(long stockRoomLocationID, long stockReservationPerGradeID)
	throws ServerArchipelException
 {
   Connection con = Transaction.getConnection();
   PreparedStatement stmt = null;
   ResultSet rs = null;
   try {
     String sqlStatement = "SELECT SUM(SQ.QTYUNIQUE+SQ.QTYUNIQUEWITHMODIFICATIONS+ SQ.QTYNONUNIQUE) FROM STOCKQUANTITY SQ WHERE SQ.STOCKROOMLOCATION_ID = ? ";
     if (stockReservationPerGradeID > 0L) sqlStatement = sqlStatement + " AND SQ.STOCKRESERVATIONPERGRADE_ID = ? ";
     stmt = con.prepareStatement(sqlStatement);
     stmt.setLong(1, stockRoomLocationID);
     if (stockReservationPerGradeID > 0L) stmt.setLong(2, stockReservationPerGradeID);
     rs = stmt.executeQuery();
     // SUM without GROUP BY always returns a row. NULL for no match becomes 0 through getInt.
     if (!(rs.next())) {
       return 0;
     }

     return rs.getInt(1);
   }
   catch (Exception e) {
     ExceptionHandlerServer.handle(e);
   } finally {
     DbUtils.close(rs, stmt);
   }
   return 0;
 }

	/**
	 * Finds the quantity row at one location for a product, size, grade, ownership and customer
	 * within a given stock room. Returns the first match, or null when there is none.
	 */
	public StockQuantity getStockQuantityPerFields(long stockRoomLocationID, long productID, long sizeDefinitionID, long qualityGradeID, boolean customerOwned, long customerID, long stockroomID)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    StockQuantity sq= null;
    try {
      String sqlStatement = "SELECT  SQ.STOCKRESERVATIONPERGRADE_ID, SQ.STOCKROOMLOCATION_ID, SQ.QTYUNIQUE,  SQ.QTYUNIQUEWITHMODIFICATIONS, SQ.SYSTEMUSER_ID, SQ.TIMESTAMP, SQ.QTYCOUNTED, SQ.DATECOUNTED ,SQ.QTYNONUNIQUE FROM STOCKQUANTITY SQ, STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI WHERE SQ.STOCKROOMLOCATION_ID = ? AND SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID AND SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID AND SDI.PRODUCT_ID = ? AND SDI.SIZEDEFINITION_ID = ? AND SDI.STOCKROOM_ID = ? AND SRG.QUALITYGRADE_ID = ? AND SDI.CUSTOMEROWNED = ? AND ";
      if (customerID == -1L)
        sqlStatement = sqlStatement + " nvl(SDI.CUSTOMER_ID, 0) = 0 ";
      else
        sqlStatement = sqlStatement + " SDI.CUSTOMER_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, stockRoomLocationID);
      stmt.setLong(2, productID);
      stmt.setLong(3, sizeDefinitionID);
      // The stock room is the fourth placeholder, before the grade, which matches the order of the
      // WHERE clause rather than the order of the parameters.
      stmt.setLong(4, stockroomID);
      stmt.setLong(5, qualityGradeID);
      stmt.setString(6, customerOwned ? "Y" : "N");
      if (customerID != -1L) stmt.setLong(7, customerID);
      rs = stmt.executeQuery();
      if ((rs.next())) {
    	sq= new StockQuantity();
    	sq.setStockReservationPerGrade(new StockReservationPerGrade(rs.getLong(1)));
		sq.setStockRoomLocation(new StockRoomLocation(rs.getLong(2)));
	    sq.setQtyUnique(rs.getLong(3));
	    sq.setQtyUniqueWithModifications(rs.getLong(4));
	    sq.setSystemUserID(rs.getLong(5));
	    sq.setTimestamp(rs.getTimestamp(6));
	    // A NULL count is read as 0 here.
	    sq.setQtyCounted(rs.getLong(7));
	    sq.setDateCounted(rs.getTimestamp(8));
	    sq.setQtyNonUnique(rs.getLong(9));
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return sq;
	}
	
	/**
	 * Counts non-unique stock at picking locations for a product and size, over grades whose
	 * priority is at or below the given value. Each matching reservation's own non-unique quantity
	 * is added. The stock rooms searched are chosen by the rules that follow.
	 */
	public int getAvailableStockQuantityForMounting(long productID, long sizeDefinitionID, int qualityGradePriority, boolean customerOwned, long relatedCustomerID, boolean isBillToCustomer, long mountingOrderStockroomId)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean useStockroomPriority = false;
    String sqlStatement = "";
    long stockroomID = -1;
    try {
      // If the setting cannot be read, the failure is only logged and stock room priority stays
      // off.
      try { 
      	useStockroomPriority = systemSettingsAndModulesMgr.getBooleanSettingValue("USESTOCKROOMPRIORITY");
      }
      catch (Exception e) {
          ExceptionHandlerServer.handleWithLogOnly(e, "");
      }

      // A mounting-order stock room wins. Otherwise, with priority off and a customer given, the
      // customer's ordering stock room is used. In every other case stockroomID stays -1, and the
      // search covers the stock rooms that serve the session's business unit.
      if (mountingOrderStockroomId > 0)
    	  stockroomID = mountingOrderStockroomId;
      else if (!useStockroomPriority && relatedCustomerID > 0) {
        sqlStatement = "SELECT ORDERINGSTOCKROOM_ID FROM CUSTOMER WHERE CUSTOMER_ID = ? ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, relatedCustomerID);
        rs = stmt.executeQuery();
        if (rs.next()) {
          stockroomID = rs.getLong(1);
          if (rs.wasNull()) stockroomID = -1L;
        }
        // The lookup statement is closed right away because the variables are reused for the main
        // query, and the finally block closes only the last pair.
        rs.close();
        stmt.close();
      }

      sqlStatement = "SELECT SUM(SQ.QTYNONUNIQUE),SRG.STOCKRESERVATIONPERGRADE_ID, SRG.QTYNONUNIQUE FROM STOCKQUANTITY SQ, STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI, QUALITYGRADE Q ";
      // The STOCKROOMSSERVICINGBU join is added only when no single stock room was chosen, so the
      // first placeholder is either a business unit ID or a stock room ID.
      if (stockroomID == -1L) {
        sqlStatement = sqlStatement + ", STOCKROOMSSERVICINGBU SRBU ";
      }
      sqlStatement=sqlStatement + " , STOCKROOMLOCATION SL, LOCATIONTYPE LT ";
      sqlStatement = sqlStatement + " WHERE SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID AND SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID AND ";
      if (stockroomID == -1L)
      {
       sqlStatement = sqlStatement + " SRBU.BUSINESSUNIT_ID = ? AND SDI.STOCKROOM_ID = SRBU.STOCKROOM_ID AND ";
      }
      else sqlStatement = sqlStatement + " SDI.STOCKROOM_ID = ? AND ";

      sqlStatement = sqlStatement + "SDI.PRODUCT_ID = ? AND SDI.SIZEDEFINITION_ID = ? AND  SRG.QUALITYGRADE_ID = Q.QUALITYGRADE_ID AND Q.PRIORITY <= ? AND SDI.CUSTOMEROWNED = ? AND ";
      // Without a bill-to customer, only stock with no customer qualifies. With one, its ID
      // becomes the sixth bind.
      if (!isBillToCustomer)
        sqlStatement = sqlStatement + " nvl(SDI.CUSTOMER_ID, 0) = 0 ";
      else sqlStatement = sqlStatement + " SDI.CUSTOMER_ID = ? ";
	  sqlStatement = sqlStatement + " AND SQ.STOCKROOMLOCATION_ID = SL.STOCKROOMLOCATION_ID  AND SL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID  AND LT.PICKINGLOCATION = 'Y' ";
      sqlStatement = sqlStatement + " GROUP BY SRG.STOCKRESERVATIONPERGRADE_ID, SRG.QTYNONUNIQUE ";
      stmt = con.prepareStatement(sqlStatement);

      if (stockroomID == -1L)
        stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
      else stmt.setLong(1, stockroomID);
      stmt.setLong(2, productID);
      stmt.setLong(3, sizeDefinitionID);
      
      stmt.setInt(4, qualityGradePriority);
      stmt.setString(5, customerOwned ? "Y" : "N");
      if (isBillToCustomer) stmt.setLong(6, relatedCustomerID);

      rs = stmt.executeQuery();
      int qtyNonUnique=0;
      int nonUnique=0;
      // Each group adds its location sum plus the reservation's own non-unique quantity. Example:
      // groups (4, 2) and (3, 0) give 6 + 3 = 9.
      while (rs.next()) {
    	nonUnique=rs.getInt(1);    	  
    	nonUnique += rs.getInt(3);
    	qtyNonUnique += nonUnique;
      }
      return qtyNonUnique;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }

/**
 * Subtracts qty from either the unique or the non-unique quantity of one row. Only the non-unique
 * branch clamps at zero.
 */
public void decreaseQtyUniqueOrNotUnique(long srgID, long stockRoomLocationID, long qty, boolean unique) throws ServerArchipelException {
	    Connection con = null;
	    PreparedStatement stmt = null;
	    try
	    {
	      con = Transaction.getConnection();
	      String sqlStatement = "";      
	      // The column name comes from the boolean rather than from caller text, so only these two
	      // column names can appear in the SQL.
	      String field = unique ? "QTYUNIQUE": "QTYNONUNIQUE";
	      String value = field + " - ? ";
	      // The CASE uses qty twice, so the non-unique form needs two placeholders. Example: 3 - 5
	      // gives 0, and 7 - 5 gives 2.
	      if(!unique)
	    	  	value = " case when ("+ field +" - ? < 0) then 0 else " + field + " - ? end ";
	      sqlStatement = " UPDATE STOCKQUANTITY "
	      				+ "    SET " + field + " = " + value + ", "
	    		  		+ "        SYSTEMUSER_ID = ?, TIMESTAMP = ? "
	  					+ "  WHERE STOCKRESERVATIONPERGRADE_ID = ? "
	  					+ "    AND STOCKROOMLOCATION_ID = ? ";
	      
	      stmt = con.prepareStatement(sqlStatement);
	      int idx = 1;
	      stmt.setLong(idx++, qty);
	      // The second qty bind exists only for the CASE form, which shifts every later position
	      // by one.
	      if(!unique)
	    	  stmt.setLong(idx++, qty);
	      stmt.setLong(idx++, getSysUserID());
	      stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
	      stmt.setLong(idx++, srgID);
	      stmt.setLong(idx++, stockRoomLocationID);
	      stmt.execute();
	    }
	    catch (Exception ex) {
	      ExceptionHandlerServer.handle(ex);
	    }
	    finally {
	      DbUtils.close(stmt);
	    }
	}

	/**
	 * Sets the non-unique quantity to the given value, with no location chosen and no adding.
	 */
	public void updateQtyNONUniqueSQ(long stockReservationPerGradeID, int quantity) throws ServerArchipelException {
		updateQtyNONUniqueSQ(stockReservationPerGradeID, quantity, 0, false);
	}
	
	/**
	 * With addQuantity, quantity is added to QTYNONUNIQUE; otherwise it replaces it. A location ID
	 * of 0 lets the method look one up. If none is found, the update runs without a location
	 * filter and touches every row of the reservation-per-grade.
	 */
	public void updateQtyNONUniqueSQ(long stockReservationPerGradeID, int quantity, long stockRoomLocationID, boolean addQuantity) throws ServerArchipelException {
	    Connection con = null;
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    long locationID = stockRoomLocationID;
	    try
	    {
	      con = Transaction.getConnection();
	      String sqlStatement = "";
	   
	      // The lookup happens only for a positive quantity. It takes the first location whose
	      // LOCATIONTYPE_ID is 4 that holds this reservation.
	      if (quantity > 0 && locationID == 0) {
	        sqlStatement = "SELECT SQ.STOCKROOMLOCATION_ID FROM STOCKQUANTITY SQ, STOCKROOMLOCATION SRL WHERE SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID AND SQ.STOCKRESERVATIONPERGRADE_ID = ? AND SRL.LOCATIONTYPE_ID = 4";
	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, stockReservationPerGradeID);
	        rs = stmt.executeQuery();
	        if (rs.next()) locationID = rs.getLong(1);
	        rs.close();
	        stmt.close();
	      }

	      sqlStatement = "UPDATE STOCKQUANTITY SET QTYNONUNIQUE = "+ (addQuantity ? "QTYNONUNIQUE + " : "") +" ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE STOCKRESERVATIONPERGRADE_ID = ? ";
	      // The location placeholder is added only for a positive ID, so the fifth bind must
	      // follow the same test.
	      if (locationID > 0L) sqlStatement = sqlStatement + "AND STOCKROOMLOCATION_ID = ? ";
	      stmt = con.prepareStatement(sqlStatement);
	      stmt.setLong(1, quantity);
	      stmt.setLong(2, getSysUserID());
	      stmt.setDate(3, new java.sql.Date(System.currentTimeMillis()));
	      stmt.setLong(4, stockReservationPerGradeID);
	      if (locationID > 0L) stmt.setLong(5, locationID);
	      stmt.execute();
	    }
	    catch (Exception ex) {
	      ExceptionHandlerServer.handle(ex);
	    }
	    finally{
	      try { DbUtils.close(rs, stmt); } catch (Exception ex) { ExceptionHandlerServer.handle(ex); }
	    }
	}

	/**
	 * Collects, per stock type and source reservation-per-grade, the quantity to move for one work
	 * order or packing note. Each line is enriched with the source reservation's grade, product,
	 * size, customer, ownership and default supplier, so a matching reservation can be found in
	 * another stock room.
	 */
	public List<DTOPickListLineDetailsForMovingStop> getPickListLinesToMoveInDifferentStockroom(long documentId, int origin, boolean isPackingNote) throws ServerArchipelException {
	    Connection con = Transaction.getConnection();
	    ResultSet rs = null;
	    PreparedStatement stmt = null;
	    List<DTOPickListLineDetailsForMovingStop> pickListLineList = new ArrayList<>();
		int index = 1;
		try {
	      // The picking-line query is wrapped as the PLTOMOVE CTE. Its three placeholders stay
	      // first in the statement, and the outer select only joins to the reservation and
	      // definition tables.
	      String  sqlStatement = "with PLTOMOVE(STOCKTYPE, STOCKRESERVATIONPERGRADE_ID, QTYTOMOVE) as (" +
	    		  (isPackingNote ? getSqlForPickListLinesByPackingNoteIDs() : getSqlForPickListLinesByWorkOrderIDs()) +
	        	") select PLTM.STOCKTYPE, PLTM.STOCKRESERVATIONPERGRADE_ID, PLTM.QTYTOMOVE, SRG.QUALITYGRADE_ID, SDI.PRODUCT_ID, " +
	        		"SDI.SIZEDEFINITION_ID, SDI.CUSTOMER_ID, SDI.CUSTOMEROWNED, SDI.DEFAULTSUPPLIER_ID\n" +
	        		" from PLTOMOVE PLTM, STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI\n" +
	        		" where SRG.STOCKRESERVATIONPERGRADE_ID = PLTM.STOCKRESERVATIONPERGRADE_ID and SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID";
		  stmt = con.prepareStatement(sqlStatement);
		  // The baseline table name matches the document type, and origin fills the baseline type
		  // placeholder. The document ID is bound last.
		  stmt.setString(index++, isPackingNote ? "PACKINGNOTELINE" : "WORKORDERLINE");
		  stmt.setInt(index++, origin);
		  stmt.setLong(index, documentId);
		  rs = stmt.executeQuery();
		  while (rs.next()) {
			index = 1;
			DTOPickListLineDetailsForMovingStop pickListLine = new DTOPickListLineDetailsForMovingStop();
			pickListLine.setStockType(rs.getInt(index++));
			pickListLine.setSourceStockReservationPerGradeId(rs.getLong(index++));
			pickListLine.setQtyToMove(rs.getInt(index++));
            DTOStockReservationPerGradeForStockQuantity stockReservationPerGradeInfo = new DTOStockReservationPerGradeForStockQuantity();
            stockReservationPerGradeInfo.setQualityGradeID(rs.getInt(index++));
            stockReservationPerGradeInfo.setProductID(rs.getLong(index++));
            stockReservationPerGradeInfo.setSizeDefinitionID(rs.getLong(index++));
            stockReservationPerGradeInfo.setCustomerID(rs.getLong(index++));
            stockReservationPerGradeInfo.setCustomerOwned(rs.getString(index++));
            stockReservationPerGradeInfo.setDefaultSupplierId(rs.getLong(index));
            pickListLine.setStockReservationPerGradeInfo(stockReservationPerGradeInfo);
            pickListLineList.add(pickListLine);
		  }
		} catch (Exception e) {
		  ExceptionHandlerServer.handle(e);
		} finally {
		  DbUtils.close(rs, stmt);
		}
		    return pickListLineList;
	}
	
	/**
	 * Same grouping as the other-stockroom variant, but without the extra lookups, since the
	 * target uses the same reservation-per-grade and needs no definition data.
	 */
	public List<DTOPickListLineDetailsForMovingStop> getPickListLinesToMoveInSameStockroom(long documentId, int origin, boolean isPackingNote) throws ServerArchipelException {
	    Connection con = Transaction.getConnection();
	    ResultSet rs = null;
	    PreparedStatement stmt = null;
	    List<DTOPickListLineDetailsForMovingStop> pickListLineList = new ArrayList<>();
		int index = 1;
		try {
		  // The inner query runs directly here. Its three placeholders are the baseline table,
		  // baseline type and document ID.
		  stmt = con.prepareStatement(isPackingNote ? getSqlForPickListLinesByPackingNoteIDs() : getSqlForPickListLinesByWorkOrderIDs());
		  stmt.setString(index++, isPackingNote ? "PACKINGNOTELINE" : "WORKORDERLINE");
		  stmt.setInt(index++, origin);
		  stmt.setLong(index, documentId);
		  rs = stmt.executeQuery();
		  while (rs.next()) {
			index = 1;
			DTOPickListLineDetailsForMovingStop pickListLine = new DTOPickListLineDetailsForMovingStop();
			pickListLine.setStockType(rs.getInt(index++));
			pickListLine.setSourceStockReservationPerGradeId(rs.getLong(index++));
			pickListLine.setQtyToMove(rs.getInt(index));
            pickListLineList.add(pickListLine);
		  }
		} catch (Exception e) {
		  ExceptionHandlerServer.handle(e);
		} finally {
		  DbUtils.close(rs, stmt);
		}
		    return pickListLineList;
	}

	/**
	 * Adds the moved quantity to the target location's row under the target reservation-per-grade.
	 * Stock type 2 goes to unique, 1 to non-unique, and any other value to with-modifications; the
	 * other two amounts are bound as 0.
	 */
	public void increaseTargetTruckStockQuantityPerProduct(long targetStockromLocID,
			DTOPickListLineDetailsForMovingStop pickListLine) throws ServerArchipelException {
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    int index = 1;
		try {
		  stmt = con.prepareStatement(getSqlForIncreasingTargetStockQuantity());
		  stmt.setLong(index++, pickListLine.getStockType() == 2 ? pickListLine.getQtyToMove() : 0);
		  stmt.setLong(index++, pickListLine.getStockType() == 1 ? pickListLine.getQtyToMove() : 0);
		  stmt.setLong(index++, pickListLine.getStockType() != 1 && pickListLine.getStockType() != 2 ? pickListLine.getQtyToMove() : 0);
		  stmt.setLong(index++, targetStockromLocID);
		  stmt.setLong(index, pickListLine.getTargetStockReservationPerGradeId());
		  int row = stmt.executeUpdate();
		  // No row updated means the target row does not exist yet, so one is built with the same
		  // split and handed to the inherited create.
		  if (row == 0) {
			  StockQuantity sq = new StockQuantity();
			  sq.setStockReservationPerGrade(new StockReservationPerGrade(pickListLine.getTargetStockReservationPerGradeId()));
			  sq.setStockRoomLocation(new StockRoomLocation(targetStockromLocID));
			  sq.setQtyUnique(pickListLine.getStockType() == 2 ? pickListLine.getQtyToMove() : 0);
			  sq.setQtyNonUnique(pickListLine.getStockType() == 1 ? pickListLine.getQtyToMove() : 0);
			  sq.setQtyUniqueWithModifications(pickListLine.getStockType() != 1 && pickListLine.getStockType() != 2 ? pickListLine.getQtyToMove() : 0);
			  create(sq);
		    }
		} catch (Exception e) {
		  ExceptionHandlerServer.handle(e);
		} finally {
		  DbUtils.close(stmt);
		}
	}

	/**
	 * Takes the moved quantity off the source location's row using the same type split as the
	 * increase. Each column is clamped so it cannot go below zero.
	 */
	public void decreaseSourceTruckStockQuantityPerProduct(long sourceStockroomLocID,
			DTOPickListLineDetailsForMovingStop pickListLine) throws ServerArchipelException {
		    Connection con = Transaction.getConnection();
		    PreparedStatement stmt = null;
			try {
			  stmt = con.prepareStatement(getSqlForDecreasingSourceStockQuantity());
			  int index = 1;
			  // Every amount is bound twice because the DECODE expression uses it once in the sign
			  // test and once in the subtraction.
			  stmt.setLong(index++, pickListLine.getStockType() == 2 ? pickListLine.getQtyToMove() : 0);
			  stmt.setLong(index++, pickListLine.getStockType() == 2 ? pickListLine.getQtyToMove() : 0);
			  stmt.setLong(index++, pickListLine.getStockType() == 1 ? pickListLine.getQtyToMove() : 0);
			  stmt.setLong(index++, pickListLine.getStockType() == 1 ? pickListLine.getQtyToMove() : 0);
			  stmt.setLong(index++, pickListLine.getStockType() != 1 && pickListLine.getStockType() != 2 ? pickListLine.getQtyToMove() : 0);
			  stmt.setLong(index++, pickListLine.getStockType() != 1 && pickListLine.getStockType() != 2 ? pickListLine.getQtyToMove() : 0);
			  stmt.setLong(index++, sourceStockroomLocID);
			  stmt.setLong(index, pickListLine.getSourceStockReservationPerGradeId());
			  stmt.executeUpdate();
			} catch (Exception e) {
			  ExceptionHandlerServer.handle(e);
			} finally {
			  DbUtils.close(stmt);
			}
	}

	/**
	 * The three increments are bound in the order unique, non-unique, with-modifications, followed
	 * by the location ID and the reservation-per-grade ID.
	 */
	private static String getSqlForIncreasingTargetStockQuantity() {
		return "	update STOCKQUANTITY SQ\n" +
				"		set SQ.QTYUNIQUE = SQ.QTYUNIQUE + ?,\n" + 
				"			SQ.QTYNONUNIQUE = SQ.QTYNONUNIQUE + ?,\n" + 
				"			SQ.QTYUNIQUEWITHMODIFICATIONS = SQ.QTYUNIQUEWITHMODIFICATIONS + ?\n" + 
				"		where SQ.STOCKROOMLOCATION_ID = ? and SQ.STOCKRESERVATIONPERGRADE_ID = ?\n";
	}
	
	/**
	 * DECODE on SIGN gives 0 when the subtraction would be negative and the difference otherwise.
	 * Example: 2 - 5 becomes 0, and 5 - 2 becomes 3.
	 */
	private static String getSqlForDecreasingSourceStockQuantity() {
		return "	update STOCKQUANTITY SQ\n" +
				"		set SQ.QTYUNIQUE = decode(sign(SQ.QTYUNIQUE - ?),-1,0,SQ.QTYUNIQUE -?),\n" + 
				"			SQ.QTYNONUNIQUE = decode(sign(SQ.QTYNONUNIQUE - ?),-1,0,SQ.QTYNONUNIQUE -?),\n" + 
				"			SQ.QTYUNIQUEWITHMODIFICATIONS = decode(sign(SQ.QTYUNIQUEWITHMODIFICATIONS - ?),-1,0,SQ.QTYUNIQUEWITHMODIFICATIONS -?)\n" + 
				"		where SQ.STOCKROOMLOCATION_ID = ? and SQ.STOCKRESERVATIONPERGRADE_ID = ?\n";
	}
	
	/**
	 * For work orders, the amount to move is the summed picked quantity of the picking-line
	 * origins.
	 */
	private static String getSqlForPickListLinesByWorkOrderIDs() {
		return "select PL.STOCKTYPE, PL.STOCKRESERVATIONPERGRADE_ID, sum(PLO.QTYPICKED) QTYTOMOVE\n" +
			"from PICKLISTLINE PL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL\n" +
			"where PLO.PICKLISTLINE_ID = PL.PICKLISTLINE_ID\n" +
			"and PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID and PLO.BASELINETABLE = ? and PLO.BASELINETYPE = ?\n" +
			"and WOL.WORKORDER_ID  = ?\n" +
			"group by PL.STOCKTYPE, PL.STOCKRESERVATIONPERGRADE_ID";
	}

	/**
	 * For packing notes, the amount to move is the summed quantity to pick, not the picked
	 * quantity.
	 */
	private static String getSqlForPickListLinesByPackingNoteIDs() {
		return "select PL.STOCKTYPE, PL.STOCKRESERVATIONPERGRADE_ID, sum(PLO.QTYTOPICK) QTYTOMOVE\n" + 
				"from PICKLISTLINE PL, PICKLISTLINEORIGIN PLO, PACKINGNOTELINE PNL\n" + 
				"where PLO.PICKLISTLINE_ID = PL.PICKLISTLINE_ID\n" + 
				"and PLO.BASELINETABLE_LINK_ID = PNL.PACKINGNOTELINE_ID and PLO.BASELINETABLE = ? and PLO.BASELINETYPE = ?\n" + 
				"and PNL.PACKINGNOTE_ID = ?\n" + 
				"group by PL.STOCKTYPE, PL.STOCKRESERVATIONPERGRADE_ID";
	}

	/**
	 * Makes sure a row exists for the pair. If it is missing, a new StockQuantity with only its
	 * keys set goes to the inherited create, so its quantities start at the object's defaults.
	 */
	public void getOrCreateStockQuantityPerLocation(long stockRoomLocationID, long stockReservationPerGradeID)
	throws ServerArchipelException
 {
	   Connection con = Transaction.getConnection();
	   PreparedStatement stmt = null;
	   ResultSet rs = null;
	   try {
	     String sqlStatement = "select 1 from STOCKQUANTITY SQ where SQ.STOCKROOMLOCATION_ID = ? and SQ.STOCKRESERVATIONPERGRADE_ID = ? ";
	     stmt = con.prepareStatement(sqlStatement);
	     stmt.setLong(1, stockRoomLocationID);
	     stmt.setLong(2, stockReservationPerGradeID);
	     rs = stmt.executeQuery();
	     if (rs.next()) {
	       return;
	     }
	     StockQuantity sq = new StockQuantity();
	     sq.setStockRoomLocation(new StockRoomLocation(stockRoomLocationID));
	     sq.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
	     create(sq);
	   }
	   catch (Exception e) {
	     ExceptionHandlerServer.handle(e);
	   } finally {
	     DbUtils.close(rs, stmt);
	   }
 }
	
	/**
	 * Totals unique and non-unique quantities over the rows the criteria select, using the same
	 * location-type join and purchase-requisition flag as getCollection, and writes the totals
	 * onto the given reservation object.
	 */
	public void getSumQtyUniqueAndNonUnique(SelectionCriteria sc, StockReservationPerGrade srpg)
    throws ServerArchipelException
  {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      boolean useForPurchReqCalculation = false;
      // The flag condition is removed from the caller's criteria before getSQLWhere sees it, as in
      // getCollection.
      SelectionCriteria.ConditionObject co = sc.getConditionForField("useForPurchReqCalculation");
      if (co != null) {
        sc.removeCondition(co);
        useForPurchReqCalculation = true;
      }
      try
      {
        String sqlStatement = "SELECT SUM(A.QTYUNIQUE), SUM(A.QTYNONUNIQUE) FROM STOCKQUANTITY A,STOCKROOMLOCATION, LOCATIONTYPE L WHERE A.STOCKROOMLOCATION_ID = STOCKROOMLOCATION.STOCKROOMLOCATION_ID  AND STOCKROOMLOCATION.LOCATIONTYPE_ID = L.LOCATIONTYPE_ID ";
        if (useForPurchReqCalculation)
          sqlStatement = sqlStatement + " AND L.USEFORPURCHREQCALCULATION = 1 ";
        
        String sqlWhere = getSQLWhere(sc);
        if (sqlWhere != null) sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
        stmt = con.prepareStatement(sqlStatement);
        if (sqlWhere != null) doBindVariables(stmt, sc);
        rs = stmt.executeQuery();
        // SUM without GROUP BY returns a row even when nothing matches. NULL sums become 0 through
        // getLong.
        if (rs.next())
        {
        	srpg.setSumQtyUnique(rs.getLong(1));
        	srpg.setSumQtyNonUnique(rs.getLong(2));
        }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      } finally {
        DbUtils.close(rs, stmt);
      }
  }
	
	/**
	 * Returns one text line listing the definition's stock room, the location's stock room and
	 * both IDs, for a quantity row whose location lies in a different stock room than its
	 * definition. The reservation-per-grade ID is added as a criteria condition for
	 * selectOneColumnGeneric to apply.
	 */
	public String checkStockroomForSQ(long srgID)
		    throws ServerArchipelException
	{
		SelectionCriteria sc = new SelectionCriteria();
		String sql= " select ' sdi.stockroom_id / srl.Stockroom_Id / a.stockreservationpergrade_id / srl.stockroomlocation_id = ' || " + 
			   "       sdi.stockroom_id || ' / ' || srl.Stockroom_Id || ' / ' || " + 
			   "   a.stockreservationpergrade_id || ' / ' || srl.stockroomlocation_id " + 
			   "   from stockreservationpergrade srg, " + 
			   "       stockdefinitionperitem   sdi, " + 
			   "       STOCKQUANTITY            A, " + 
			   "       STOCKROOMLOCATION        SRL " + 
			   " WHERE A.STOCKROOMLOCATION_ID = srl.STOCKROOMLOCATION_ID " + 
			   "   and a.stockreservationpergrade_id = srg.stockreservationpergrade_id " + 
			   "   and sdi.stockdefinitionperitem_id = srg.stockdefinitionperitem_id " + 
			   "          and sdi.stockroom_id != srl.Stockroom_Id  \t      ";
	    sc.addCondition("srg.stockreservationpergrade_id",1,srgID, 9);
		return (String)selectOneColumnGeneric(sql, sc);
	}


	
	/**
	 * Reads the count and quantities of one row for the picking assistant. Returns null when the
	 * pair has no row.
	 */
	public StockQuantity getStockQuantityInfoForPickingAssistant(long stockRoomLocationID, long stockReservationPerGradeID)
		    throws ServerArchipelException
		  {
		    Connection con = Transaction.getConnection();
		    PreparedStatement stmt = null;
		    ResultSet rs = null;
		    StockQuantity sq = null;
		    try {
		      String sqlStatement = " select sq.qtycounted, \n" + 
		      "       sq.qtynonunique, sq.qtyunique, sq.qtyuniquewithmodifications, sq.systemuser_id, sq.timestamp \n" + 
		      "  from stockquantity sq \n" + 
		      " where sq.stockroomlocation_id = ? \n" + 
		      "   and sq.stockreservationpergrade_id = ? ";
		      
		      stmt = con.prepareStatement(sqlStatement);
		      stmt.setLong(1, stockRoomLocationID);
		      stmt.setLong(2, stockReservationPerGradeID);

		      rs = stmt.executeQuery();
		      if ((rs.next())) {
		    	sq= new StockQuantity();
		    	sq.setStockRoomLocation(new StockRoomLocation(stockRoomLocationID));
		    	sq.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
		    	// A NULL count is read as 0.
		    	sq.setQtyCounted(rs.getLong(1));
			    sq.setQtyNonUnique(rs.getLong(2));
			    sq.setQtyUnique(rs.getLong(3));
			    sq.setQtyUniqueWithModifications(rs.getLong(4));
			    sq.setSystemUserID(rs.getLong(5));
			    sq.setTimestamp(rs.getTimestamp(6));
		      }
		    }
		    catch (Exception e) {
		      ExceptionHandlerServer.handle(e);
		    } finally {
		      DbUtils.close(rs, stmt);
		    }
		    return sq;
	 }
	
	/**
	 * Adds difference to the stored STOCKDIFFERENCE instead of replacing it, and stamps the
	 * current user and time.
	 */
	public void updateStockDifference(StockQuantity stockQuantity, long difference)
			throws ServerArchipelException
	 {
			Connection con = null;
	    	PreparedStatement stmt = null;    	
	        try
	        {
	          con = Transaction.getConnection();
	          String sqlStatement = "UPDATE STOCKQUANTITY SET SYSTEMUSER_ID = ?, TIMESTAMP = ?, STOCKDIFFERENCE = STOCKDIFFERENCE + ?  WHERE STOCKRESERVATIONPERGRADE_ID = ? AND STOCKROOMLOCATION_ID = ? ";
	          stmt = con.prepareStatement(sqlStatement);
	          stmt.setLong(1, getSysUserID());
	          stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
	          stmt.setLong(3, difference);
	          stmt.setLong(4, stockQuantity.getStockReservationPerGrade().getID());
	          stmt.setLong(5, stockQuantity.getStockRoomLocation().getID());
	          stmt.execute();
	        }
	        catch (Exception ex) {
	          ExceptionHandlerServer.handle(ex);
	        }
	        finally
	        {
	        	DbUtils.close(stmt);
	        }
	 }

	
	/**
	 * Sums the non-unique quantity over picking locations of one reservation-per-grade, together
	 * with its reserved non-unique quantity. Returns null when it has no stock at a picking
	 * location.
	 */
	public StockReservationPerGrade getAvailableStockQuantityForEmblemReservations(long sgrID)
		      throws ServerArchipelException
		    {
		      Connection con = Transaction.getConnection();
		      PreparedStatement stmt = null;
		      ResultSet rs = null;
		      StockReservationPerGrade srg = null;
		      try {
		        // PICKINGLOCATION is bound as the text Y, so only picking location types count.
		        String sqlStatement = " SELECT SRG.STOCKRESERVATIONPERGRADE_ID,        SRG.QTYNONUNIQUERESERVED,        SUM(SQ.QTYNONUNIQUE)   FROM STOCKQUANTITY SQ, STOCKRESERVATIONPERGRADE SRG, STOCKROOMLOCATION SRL, LOCATIONTYPE LT  WHERE SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID    AND SRL.STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID    AND SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID \t\tAND LT.PICKINGLOCATION = ?    AND SRG.STOCKRESERVATIONPERGRADE_ID = ?  GROUP BY SRG.STOCKRESERVATIONPERGRADE_ID, SRG.QTYNONUNIQUERESERVED";
		        stmt = con.prepareStatement(sqlStatement);
		        int index = 1;
		        stmt.setString(index++, "Y");
		        stmt.setLong(index++, sgrID);
		        rs = stmt.executeQuery();
		        if (rs.next()) {
		          index = 1;
		          srg=new StockReservationPerGrade(rs.getLong(index++));
		          srg.setQtyNonUniqueReserved(rs.getLong(index++));
		          srg.setQtyNonUnique(rs.getLong(index++));		          
		        }
		      }
		      catch (Exception e) {
		        ExceptionHandlerServer.handle(e);
		      } finally {
		        DbUtils.close(rs, stmt);
		      }
		      return srg;
	}
	
	
	/**
	 * Builds check-in monitor lines for one check-in location, each with the quantity still held
	 * there, the quantity to issue and the quantity to put away. Each line fires further queries
	 * through getPurchaseOrderInformations, getCheckinWOLinesQuantities and
	 * pdReceiveInStockHistory.
	 */
	public ArrayList<DTOCheckinMonitor> getCheckinMonitorLines(long stockroomID, boolean showCompletedLines, long stockroomLocationID)
	        throws ServerArchipelException
    {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList<DTOCheckinMonitor> al = null;
      try
      {
        // QTYCHECKIN is the location's total stock minus what is prepared but not yet filled, for
        // both normal and emblem preparations tied to receipts at this location. Example: 10 - 3 -
        // 1 = 6. Only rows with a positive result are kept.
        String sqlStatement = "with SIZEDEF as\n" + 
        		" (select SZ.SIZEDEFINITION_ID, SZ.CODE, SZDESC.DESCRIPTION\n" + 
        		"    from SIZEDEFINITION SZ\n" + 
        		"    left outer join SIZEDEFINITION_DESC SZDESC\n" + 
        		"      on SZDESC.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID\n" + 
        		"     and SZDESC.LANGUAGE_ID = ?),\n" + 
        		"QGRADE as\n" + 
        		" (select QG.QUALITYGRADE_ID, QG.CODE, QGDESC.DESCRIPTION\n" + 
        		"    from QUALITYGRADE QG\n" + 
        		"    left outer join QUALITYGRADE_DESC QGDESC\n" + 
        		"      on QGDESC.QUALITYGRADE_ID = QG.QUALITYGRADE_ID\n" + 
        		"     and QGDESC.LANGUAGE_ID = ?)\n" + 
        		"select SDI.PRODUCT_ID,\n" + 
        		"       (select P.CODE from PRODUCT P where SDI.PRODUCT_ID = P.PRODUCT_ID) PRODCODE,\n" + 
        		"       (select DESCRIPTION\n" + 
        		"          from PRODUCT_DESC\n" + 
        		"         where PRODUCT_DESC.PRODUCT_ID = SDI.PRODUCT_ID\n" + 
        		"           and LANGUAGE_ID = ?) PDESC,\n" + 
        		"       (select P.TYPEOFMERCHANDISE\n" + 
        		"          from PRODUCT P\n" + 
        		"         where SDI.PRODUCT_ID = P.PRODUCT_ID),\n" + 
        		"       SIZEDEF.SIZEDEFINITION_ID,\n" + 
        		"       SIZEDEF.CODE SIZECODE,\n" + 
        		"       SIZEDEF.DESCRIPTION,\n" + 
        		"       QGRADE.QUALITYGRADE_ID,\n" + 
        		"       QGRADE.CODE,\n" + 
        		"       QGRADE.DESCRIPTION QGDESC,\n" + 
        		"       SRG.STOCKRESERVATIONPERGRADE_ID,\n" + 
        		"       T.QTYCHECKIN,\n" + 
        		"       T.SQTIME,\n" + 
        		"       T.SQSYS\n" + 
        		"  from (select SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS +\n" + 
        		"               SQ.QTYNONUNIQUE -\n" + 
        		"               NVL((select sum(WOLP.QTYPREPARED - WOLP.QTYFILLED)\n" + 
        		"                     from WORKORDERLINEPREPARATION WOLP,\n" + 
        		"                          RECEIVEINSTOCKHISTORY    RIS\n" + 
        		"                    where WOLP.RECEIVEINSTOCKHISTORY_ID =\n" + 
        		"                          RIS.RECEIVEINSTOCKHISTORY_ID\n" + 
        		"                      and RIS.STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID\n" + 
        		"                      and RIS.STOCKRESERVATIONPERGRADE_ID =\n" + 
        		"                          SQ.STOCKRESERVATIONPERGRADE_ID),\n" + 
        		"                   0) -\n" + 
        		"               NVL((select sum(WOLPE.QTYPREPARED - WOLPE.QTYFILLED)\n" + 
        		"                     from WORKORDERLINEEMBLEMPREP WOLPE,\n" + 
        		"                          RECEIVEINSTOCKHISTORY   RIS\n" + 
        		"                    where WOLPE.RECEIVEINSTOCKHISTORY_ID =\n" + 
        		"                          RIS.RECEIVEINSTOCKHISTORY_ID\n" + 
        		"                      and RIS.STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID\n" + 
        		"                      and RIS.STOCKRESERVATIONPERGRADE_ID =\n" + 
        		"                          SQ.STOCKRESERVATIONPERGRADE_ID),\n" + 
        		"                   0) QTYCHECKIN,\n" + 
        		"               SQ.STOCKRESERVATIONPERGRADE_ID,\n" + 
        		"               SQ.TIMESTAMP SQTIME,\n" + 
        		"               SQ.SYSTEMUSER_ID SQSYS\n" + 
        		"          from STOCKQUANTITY SQ\n" + 
        		"         where SQ.STOCKROOMLOCATION_ID = ?\n" + 
        		"           and SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS +\n" + 
        		"               SQ.QTYNONUNIQUE > 0) T,\n" + 
        		"       STOCKDEFINITIONPERITEM SDI\n" + 
        		"  join SIZEDEF\n" + 
        		"    on SDI.SIZEDEFINITION_ID = SIZEDEF.SIZEDEFINITION_ID,\n" + 
        		" STOCKRESERVATIONPERGRADE SRG\n" + 
        		"  join QGRADE\n" + 
        		"    on SRG.QUALITYGRADE_ID = QGRADE.QUALITYGRADE_ID\n" + 
        		" where T.QTYCHECKIN > 0\n" + 
        		"   and T.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID\n" + 
        		"   and SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID\n" + 
        		"   and SDI.STOCKROOM_ID = ?\n";
        
        stmt = con.prepareStatement(sqlStatement);
        int idx = 1;
        // The three language binds feed the size, grade and product description lookups, in that
        // order.
        stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
        stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
        stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
        stmt.setLong(idx++, stockroomLocationID);
        stmt.setLong(idx++, stockroomID);
        rs = stmt.executeQuery();
        al = new ArrayList<>(rs.getFetchSize());
        while (rs.next()) {
        	int index = 1;
  	        DTOCheckinMonitor line = new DTOCheckinMonitor();
  	        line.setProduct(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
  	        line.setTypeOfMerchandise(rs.getInt(index++));
  	        line.setSize(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
  	        line.setGrade(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
  	        line.setStockReservationPerGradeID(rs.getLong(index++));
  	        line.setQuantityInCheckIn(rs.getInt(index++));
  	        
  	        
  	        //QUANTITIES TO ISSUE
  	        int qtyToIssue=0;
  	        // The quantity to issue adds up open backorder quantities over every recent purchase
  	        // order line received at this location for the line's product, size and grade.
  	        ArrayList<DTOPurchaseOrderInformation> infoList= getPurchaseOrderInformations(stockroomLocationID, line.getProduct().getID(), line.getSize().getID(), line.getGrade().getID());
  	        for (DTOPurchaseOrderInformation info : infoList) {        			
  	        			qtyToIssue += getCheckinWOLinesQuantities(stockroomLocationID, info.getID(),
  	        					line.getStockReservationPerGradeID(), line.getTypeOfMerchandise());
  	        }
  	        line.setQuantityToIssue(qtyToIssue);
  	        
  	        //QUANTITIES TO PUT AWAY
  	        int qtyToPutAway=0;
  	        ArrayList<DTOCheckinMonitorReplenishment> putAwaylines =pdReceiveInStockHistory.getCheckinPutAwayLines(stockroomLocationID, line.getStockReservationPerGradeID(), line.getTypeOfMerchandise());
  	        for (DTOCheckinMonitorReplenishment info : putAwaylines )
  	        	qtyToPutAway += info.getReplenishmentQty();
  	        line.setQuantityToPutAway(qtyToPutAway);
  	        
  	        // The timestamp and user columns come after the quantity column, so they are read only
  	        // after the nested lookups have run.
  	        line.setTimestamp(rs.getTimestamp(index++));
  	        line.setSystemUserID(rs.getLong(index++));
  	        
  	        
  	        // Unless completed lines are requested, lines whose issue and put-away quantities are
  	        // equal are left out.
  	        if ((showCompletedLines) || (line.getQuantityToIssue()!=line.getQuantityToPutAway() ))
  		        al.add(line);
        }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      } finally {
        DbUtils.close(rs, stmt);
      }
      return al;
    }
	
	
	/**
	 * Lists the purchase order lines that have a receipt at this location for the product, size
	 * and grade, with a reservation set and a receive date in the last 14 days. Returns null if
	 * the query fails.
	 */
	public ArrayList<DTOPurchaseOrderInformation> getPurchaseOrderInformations(long stockroomLocationID, long productID, long sizeDefinitionID, long qualityGradeID)
	        throws ServerArchipelException
	    {
	      Connection con = Transaction.getConnection();
	      PreparedStatement stmt = null;
	      ResultSet rs = null;
	      ArrayList<DTOPurchaseOrderInformation> list= new ArrayList<DTOPurchaseOrderInformation>();
	      try
	      {
	        String sqlStatement = "select POL.PURCHASEORDERLINE_ID\n" + 
	        		"  from PURCHASEORDERLINE POL\n" + 
	        		" where exists (select 1\n" + 
	        		"          from RECEIVEINSTOCKHISTORY RIS\n" + 
	        		"         where RIS.STOCKROOMLOCATION_ID = ?\n" + 
	        		"           and RIS.STOCKRESERVATIONPERGRADE_ID is not null\n" + 
	        		"           and POL.PURCHASEORDERLINE_ID = RIS.PURCHASEORDERLINE_ID\n" + 
	        		"           and RIS.QUALITYGRADE_ID = ?\n" + 
	        		"           and RIS.PRODUCT_LINK_ID = ?\n" + 
	        		"           and RIS.SIZEDEFINITION_LINK_ID = ?\n" + 
	        		"           and RIS.RECEIVEDATE >= ?)\n";
	        
	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, stockroomLocationID); 
	        stmt.setLong(2, qualityGradeID);
	        stmt.setLong(3, productID);
	        stmt.setLong(4, sizeDefinitionID);
	        // The cutoff is today minus 14 days, as a date, so receipts from the 14th day back are
	        // still included.
	        stmt.setDate(5, ABSDateUtils.getDatePlusDays(new java.sql.Date(System.currentTimeMillis()), -14));
	        rs = stmt.executeQuery();
	        while (rs.next()) {
	        	int index = 1;
	  	        DTOPurchaseOrderInformation line = new DTOPurchaseOrderInformation();
	  	        line.setID(rs.getLong(index++));
	  	        
	    	  	list.add(line);
	        }
	      } catch (Exception sqle) {
	    	  ExceptionHandlerServer.handle(sqle);
	    	  return null;
	      } finally {
	        DbUtils.close(rs, stmt);
	      }
	      return list;
	    }
	
	
	/**
	 * Adds up, over backorder executions linked to one purchase order line, the gap between
	 * ordered-minus-filled and prepared-minus-filled. Only work orders whose origin is not 2, 6 or
	 * 12 are counted, and only with an open recent receipt at this location.
	 */
	public int getCheckinWOLinesQuantities(long stockroomLocationID, long purchaseOrderLineID, long stockReservationPerGradeID, int typeOfMerchandise)
	        throws ServerArchipelException
	    {
	      Connection con = Transaction.getConnection();
	      PreparedStatement stmt = null;
	      ResultSet rs = null;
	      int quantity=0;
	      try
	      {
	    	  String sqlStatement ="select        boe.quantityordered - boe.quantityfilled qtyBackorder,\r\n" + 
		      		"       nvl((select sum(wolp.qtyprepared - wolp.qtyfilled)\r\n" + 
		      		"             from workorderlinepreparation wolp, receiveinstockhistory rsh\r\n" + 
		      		"            where wolp.receiveinstockhistory_id =\r\n" + 
		      		"                  rsh.receiveinstockhistory_id\r\n" + 
		      		"              and rsh.purchaseorderline_id = pol.purchaseorderline_id\r\n" + 
		      		"\t\t\t\t\t\t\tand wolp.workorderline_id = wol.workorderline_id),\r\n" + 
		      		"           0) qtyPrepared\r\n" + 
		      		"  from stockreservationpergrade  srg,\r\n" + 
		      		"       purchaseorderline         pol,\r\n" + 
		      		"       BackOrderPurchaseOrderWOL bopo,\r\n" + 
		      		"       purchaseorderlinedetail pold,\r\n" + 
		      		"       BackOrderExecutionWOL   boe,\r\n" + 
		      		"       BackOrderWOL            bol,\r\n" + 
		      		"       workorderline           wol, \r\n" + 
		      		"       workorder wo\r\n" + 
		      		"  left outer join customer cu\r\n" + 
		      		"    on wo.customer_link_id = cu.customer_id\r\n" + 
		      		"  left outer join customerranking cr\r\n" + 
		      		"    on cu.customerranking_id = cr.customerranking_id\r\n" + 
		      		" where pol.purchaseorderline_id = pold.purchaseorderline_id\r\n" + 
		      		"   and bopo.purchaseorderlinedetail_id = pold.purchaseorderlinedetail_id\r\n" + 
		      		"   and boe.backorderexecutionwol_id = bopo.backorderexecutionwol_id\r\n" + 
		      		"   and boe.quantityordered - boe.quantityfilled >= 0\r\n" + 
		      		"   and bol.backorderwol_id = boe.backorderwol_id\r\n" + 
		      		"   and wol.workorderline_id = bol.workorderline_id\r\n" + 
		      		"   and wo.workorder_id = wol.workorder_id\r\n" + 
		      		"   and wo.origin not in (?, ?, ?)\r\n" + 
		      		"   and exists\r\n" + 
		      		"  (select 1 from receiveinstockhistory ris\r\n" + 
		      		"         where ris.stockroomlocation_id = ?\r\n" + 
		      		"      and ris.stockreservationpergrade_id = srg.stockreservationpergrade_id\r\n" + 
		      		"      and pol.purchaseorderline_id = ris.purchaseorderline_id\r\n" + 
		      		"      and ris.receivedate >= ?\r\n" + 
		      		"      and ris.checkedoutcompletely = 0)\r\n" + 
		      		"   and srg.stockreservationpergrade_id = ?\r\n" + 
		      		"   and pol.purchaseorderline_id = ?\r\n";
	          // For typeOfMerchandise 4 the emblem backorder tables are joined by UNION ALL, and
	          // the same seven values are bound a second time for the extra placeholders.
	          if (typeOfMerchandise == 4) {
	        	  sqlStatement+="union all \r\n" + 
	    	        		"select        boee.quantityordered - boee.quantityfilled qtyBackorder,\r\n" + 
	    		      		"       nvl((select sum(wolep.qtyprepared - wolep.qtyfilled)\r\n" + 
	    		      		"             from workorderlineemblemprep wolep, receiveinstockhistory rsh\r\n" + 
	    		      		"            where wolep.receiveinstockhistory_id =\r\n" + 
	    		      		"                  rsh.receiveinstockhistory_id\r\n" + 
	    		      		"              and rsh.purchaseorderline_id = pol.purchaseorderline_id\r\n" + 
	    		      		" \t\t\t\t\t\t\tand wolep.workorderlineemblem_id = wole.workorderlineemblem_id),\r\n" + 
	    		      		"           0) qtyPrepared\r\n" + 
	    		      		"  from stockreservationpergrade  srg,\r\n" + 
	    		      		"       purchaseorderline         pol,\r\n" + 
	    		      		"       BackOrderPurchaseOrderWOLE bopoe,\r\n" + 
	    		      		"       purchaseorderlinedetail pold,\r\n" + 
	    		      		"       BackOrderExecutionWOLE   boee,\r\n" + 
	    		      		"       BackOrderWOLE            bole,\r\n" + 
	    		      		"       workorderlineemblem           wole, \r\n" + 
	    		      		"        workorderline          wol, \r\n" + 
	    		      		"       workorder wo\r\n" + 
	    		      		"  left outer join customer cu\r\n" + 
	    		      		"    on wo.customer_link_id = cu.customer_id\r\n" + 
	    		      		"  left outer join customerranking cr\r\n" + 
	    		      		"    on cu.customerranking_id = cr.customerranking_id\r\n" + 
	    		      		" where pol.purchaseorderline_id = pold.purchaseorderline_id\r\n" + 
	    		      		"   and bopoe.purchaseorderlinedetail_id = pold.purchaseorderlinedetail_id\r\n" + 
	    		      		"   and boee.backorderexecutionwole_id = bopoe.backorderexecutionwole_id\r\n" + 
	    		      		"   and boee.quantityordered - boee.quantityfilled >= 0\r\n" + 
	    		      		"   and bole.backorderwole_id = boee.backorderwole_id\r\n" + 
	    		      		"   and wole.workorderlineemblem_id = bole.workorderlineemblem_id\r\n" + 
	    		      		"   and wole.workorderline_id = wol.workorderline_id\r\n" + 
	    		      		"   and wo.workorder_id = wol.workorder_id\r\n" + 
	    		      		"   and wo.origin not in (?, ?, ?)\r\n" + 
	    		      		"   and exists\r\n" + 
	    		      		"  (select 1 from receiveinstockhistory ris\r\n" + 
	    		      		"         where ris.stockroomlocation_id = ?\r\n" + 
	    		      		"      and ris.stockreservationpergrade_id = srg.stockreservationpergrade_id\r\n" + 
	    		      		"      and pol.purchaseorderline_id = ris.purchaseorderline_id\r\n" + 
	    		      		"      and ris.receivedate >= ?\r\n" + 
	    		      		"      and ris.checkedoutcompletely = 0)\r\n" + 
	    		      		"   and srg.stockreservationpergrade_id = ?\r\n" + 
	    		      		"   and pol.purchaseorderline_id = ?";
	          }
	        
	        
	        stmt = con.prepareStatement(sqlStatement);
	        int index = 1;
	        // The first three placeholders are the excluded work order origins, followed by
	        // location, cutoff date, reservation-per-grade and purchase order line.
	        stmt.setInt(index++, 2); 
	        stmt.setInt(index++, 6);
	        stmt.setInt(index++, 12);
	        stmt.setLong(index++, stockroomLocationID);
	        stmt.setDate(index++, ABSDateUtils.getDatePlusDays(new java.sql.Date(System.currentTimeMillis()), -14));
	        stmt.setLong(index++, stockReservationPerGradeID);
	        stmt.setLong(index++, purchaseOrderLineID);
	        if (typeOfMerchandise == 4) {
	            stmt.setInt(index++, 2); 
		        stmt.setInt(index++, 6);
		        stmt.setInt(index++, 12);
		        stmt.setLong(index++, stockroomLocationID);
		        stmt.setDate(index++, ABSDateUtils.getDatePlusDays(new java.sql.Date(System.currentTimeMillis()), -14));
		        stmt.setLong(index++, stockReservationPerGradeID);
		        stmt.setLong(index++, purchaseOrderLineID);
	        }
	        
	        rs = stmt.executeQuery();
	        // Each row adds the absolute gap between its two columns. Example: 10 ordered open and
	        // 4 prepared add 6, and the result does not depend on which column is read first.
	        while (rs.next()) {
	        	index = 1;
	  	        int qtyToPrepare = rs.getInt(index++);
	  	        int qtyBackorder = rs.getInt(index++);
	  	        quantity+=Math.abs(qtyBackorder-qtyToPrepare);
	        }
	      } catch (Exception sqle) {
	    	  ExceptionHandlerServer.handle(sqle);
	    	  return 0;
	      } finally {
	        DbUtils.close(rs, stmt);
	      }
	      return quantity;
	    }

	/**
	 * Reads only the non-unique quantity of one row. Returns null when the pair has no row.
	 */
	public StockQuantity getStockQuantityPerLocation(long stockRoomLocationID, long stockReservationPerGradeID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    StockQuantity stockQuantity=null;
	    try {
	        String sqlStatement = "select SQ.QTYNONUNIQUE\n" + 
	        		"  from STOCKQUANTITY SQ\n" + 
	        		" where SQ.STOCKROOMLOCATION_ID = ?\n" + 
	        		"   and SQ.STOCKRESERVATIONPERGRADE_ID = ?";
	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, stockRoomLocationID);
	        stmt.setLong(2, stockReservationPerGradeID);
	        rs = stmt.executeQuery();
	        if (rs.next()) {
	    	  	stockQuantity=new StockQuantity();
	          	stockQuantity.setStockRoomLocation(new StockRoomLocation(stockRoomLocationID));
	    		stockQuantity.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
	    		stockQuantity.setQtyNonUnique(rs.getLong(1));
	    	  }
	    }
	    catch (Exception e) {
	      ExceptionHandlerServer.handle(e);
	    } finally {
	      DbUtils.close(rs, stmt);
	    }
	    return stockQuantity;
	}

	/**
	 * Subtracts quantity from the non-unique quantity of one row, never going below zero, and
	 * stamps the current time and user.
	 */
	public void decreaseQtyNONUniqueSQ(long quantity, long stockReservationPerGradeID, long stockRoomLocationID)
	throws ServerArchipelException
	{
	    Connection con = null;
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    long locationID = stockRoomLocationID;
	    
	    try
	    {
	      con = Transaction.getConnection();

	      // The CASE uses the amount twice, which is why it is bound at positions 1 and 2.
	      // Example: 2 - 5 stores 0.
	      String sqlStatement = "update STOCKQUANTITY SQ\n" +
	      		"   set SQ.QTYNONUNIQUE = case when SQ.QTYNONUNIQUE - ? < 0 then 0\n" + 
	      		"                           else SQ.QTYNONUNIQUE - ?\n" + 
	      		"                         end,\n" + 
	      		"       SQ.TIMESTAMP     = ?,\n" + 
	      		"       SQ.SYSTEMUSER_ID = ?\n" + 
	      		" where SQ.STOCKRESERVATIONPERGRADE_ID = ?\n" + 
	      		"   and SQ.STOCKROOMLOCATION_ID = ? ";
	      
	      stmt = con.prepareStatement(sqlStatement);
	      int idx = 1;
	      stmt.setLong(idx++, quantity);
	      stmt.setLong(idx++, quantity);
	      stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
	      stmt.setLong(idx++, getSysUserID());
	      stmt.setLong(idx++, stockReservationPerGradeID);
	      stmt.setLong(idx, locationID);
	      stmt.execute();
	    }
	    catch (Exception ex) {
	      ExceptionHandlerServer.handle(ex);
	    } finally {
	      DbUtils.close(rs, stmt);
	    }
	}

	/**
	 * Totals stock for a product, size and grade over the stock rooms managed by one business
	 * unit. Each reservation's own non-unique quantity is added to its location quantities, with
	 * COALESCE turning reservations without location rows into 0.
	 */
	public long getTotalQtyOnStock(DTOStockReservationPerGradeForStockQuantity dtoSrg)
			throws ServerArchipelException {
		// A customer ID above zero restricts the total to stock owned by that customer and adds a
		// placeholder. Otherwise only stock that is not customer-owned counts.
		String sqlStatement = "select sum(SRG.QTYNONUNIQUE) +\n" + 
	      		"       sum(COALESCE((select sum(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS + SQ.QTYNONUNIQUE)\n" + 
	      		"                      from STOCKQUANTITY SQ\n" + 
	      		"                     where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID),\n" + 
	      		"                    0)) TOTAL\n" + 
	      		"  from STOCKRESERVATIONPERGRADE SRG,\n" + 
	      		"       STOCKDEFINITIONPERITEM   SDI,\n" + 
	      		"       STOCKROOM                S\n" + 
	      		" where SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID\n" + 
	      		"   and SDI.PRODUCT_ID = ?\n" + 
	      		"   and SDI.SIZEDEFINITION_ID = ?\n" + 
	      		"   and SDI.STOCKROOM_ID = S.STOCKROOM_ID\n" +
	      		(dtoSrg.getCustomerID() > 0 ? "and SDI.CUSTOMEROWNED = 'Y' and SDI.CUSTOMER_ID = ?\n" : "and SDI.CUSTOMEROWNED = 'N'\n") +
	      		"   and SRG.QUALITYGRADE_ID = ?\n" + 
	      		"   and S.MANAGEDBYBU_ID = ?";
		Connection con = null;
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    try {
	       con = Transaction.getConnection();
	       stmt = con.prepareStatement(sqlStatement);
	       int idx = 1;
	       stmt.setLong(idx++, dtoSrg.getProductID());
	       stmt.setLong(idx++, dtoSrg.getSizeDefinitionID());
	       // The optional customer bind sits between size and grade, so the grade and business
	       // unit positions depend on it.
	       if (dtoSrg.getCustomerID() > 0) {
	    	   stmt.setLong(idx++, dtoSrg.getCustomerID());
	       }
	       stmt.setLong(idx++, dtoSrg.getQualityGradeID());
	       stmt.setLong(idx, dtoSrg.getManagedByBUID());
	       rs = stmt.executeQuery();
	       if (!rs.next()) {
	          return 0;
	       }
	       return rs.getLong(1);
	    }
	    catch (Exception ex) {
	      ExceptionHandlerServer.handle(ex);
	    } finally {
	    	DbUtils.close(rs, stmt);
	    }
	    return 0;
	}

	/**
	 * Groups the non-unique quantities at picking locations of one stock room by
	 * reservation-per-grade ID. Each list holds one StockQuantity per location.
	 */
	public Map<Long, List<StockQuantity>> getStockQuantityForPickingStockroomLocationPerSRG(long stockRoomID, List<Long> srgIDList)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, List<StockQuantity>> sqPerSrgMap = new HashMap<>();
		try {
			String sqlStatement = "select SQ.STOCKRESERVATIONPERGRADE_ID, SQ.STOCKROOMLOCATION_ID, SQ.QTYNONUNIQUE\n" +
      				"  from STOCKQUANTITY SQ join STOCKROOMLOCATION SRL on SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID\n" + 
      				"  join LOCATIONTYPE LT on SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID\n" + 
      				" where LT.PICKINGLOCATION = 'Y'\n" + 
      				"   and SRL.STOCKROOM_ID = ?\n" + 
      				"   and " + prepareConditionsForSqlInSplitted("SQ.STOCKRESERVATIONPERGRADE_ID", srgIDList.size());
			// The split IN condition is expected to hold one placeholder per list element, which
			// are bound in list order after the stock room.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, stockRoomID);
			for (Long srgID : srgIDList) {
				stmt.setLong(idx++, srgID);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				StockQuantity sq = new StockQuantity();
				sq.setStockReservationPerGrade(new StockReservationPerGrade(rs.getLong(idx++)));
				sq.setStockRoomLocation(new StockRoomLocation(rs.getLong(idx++)));
				sq.setQtyNonUnique(rs.getLong(idx));
				// The list for a reservation is created the first time it appears, so reservations
				// without picking stock have no entry at all.
				sqPerSrgMap.computeIfAbsent(sq.getStockReservationPerGrade().getID(), k -> new ArrayList<>()).add(sq);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return sqPerSrgMap;
	}

	/**
	 * Subtracts, in one batch, each object's qtyNonUnique from its stored row, clamping at zero.
	 * The objects carry the amount to subtract, not the new value.
	 */
	public void updateStockQuantityNonUniqueInBatch(List<StockQuantity> sqList) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// GREATEST keeps the result at zero or above. Example: stored 5 with 8 to subtract
			// becomes 0.
			stmt = con.prepareStatement("update STOCKQUANTITY SQ\n" + 
			 		"set SQ.QTYNONUNIQUE = greatest(SQ.QTYNONUNIQUE - ?, 0), SQ.SYSTEMUSER_ID = ?, SQ.TIMESTAMP = ?\n" + 
			 		"where SQ.STOCKRESERVATIONPERGRADE_ID = ? and SQ.STOCKROOMLOCATION_ID = ? ");
			int index = 1;
			long sysUserID = getSysUserID();
			// One user ID and one timestamp are taken before the loop, so every row in the batch
			// gets the same stamp.
			Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
			for (StockQuantity stockQuantity : sqList) {
				index = 1;
				stmt.setLong(index++, stockQuantity.getQtyNonUnique());
				stmt.setLong(index++, sysUserID);
				stmt.setTimestamp(index++, currentTimestamp);
				stmt.setLong(index++, stockQuantity.getStockReservationPerGrade().getID());
				stmt.setLong(index++, stockQuantity.getStockRoomLocation().getID());
				stmt.addBatch();
			}
			stmt.executeBatch();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	 }

	/**
	 * Checks each requested product against non-unique stock in one stock room and grade. Stock
	 * with no customer counts for every product, and stock that is not customer-owned counts for
	 * every product. The first product whose sum falls short returns false.
	 */
	public boolean checkNonUniqueStockAvailable(Map<DTOProductSelected, Integer> issueQtyPerProduct, long stockRoomID, long issuedQualityGradeID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select sum(SQ.QTYNONUNIQUE)\n" + 
		    			"from STOCKDEFINITIONPERITEM SDI join STOCKRESERVATIONPERGRADE SRG on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID\n" + 
		    			" join STOCKQUANTITY SQ on SRG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID\n" + 
		    			"where SDI.STOCKROOM_ID = ?\n" + 
		    			" and SDI.PRODUCT_ID = ?\n" + 
		    			" and SDI.SIZEDEFINITION_ID = ?\n" + 
		    			" and nvl(SDI.CUSTOMER_ID, 0) in (?, ?)\n" + 
		    			" and SDI.CUSTOMEROWNED in (?, ?)\n" + 
		    			" and SRG.QUALITYGRADE_ID = ?");
			for (Map.Entry<DTOProductSelected, Integer> prodSelected : issueQtyPerProduct.entrySet()) {
				 DTOProductSelected prod = prodSelected.getKey();
				 int index = 1;
				 stmt.setLong(index++, stockRoomID);
				 stmt.setLong(index++, prod.getProductID());
				 stmt.setLong(index++, prod.getSizeDefinitionID());
				 // The two customer binds make NVL(customer, 0) match either the product's
				 // customer or no customer. With no related customer, both binds are 0.
				 stmt.setLong(index++, prod.getCustomerRelatedID() > 0 ? prod.getCustomerRelatedID() : 0);
				 stmt.setLong(index++, 0);
				 stmt.setString(index++, prod.isCustomerOwned() ? "Y" : "N");
				 stmt.setString(index++, "N");
				 stmt.setLong(index++, issuedQualityGradeID);
				 rs = stmt.executeQuery();
				 // A NULL sum reads as 0, so any positive request fails for a product with no
				 // matching stock.
				 if (rs.next() && rs.getInt(1) >= prodSelected.getValue()) {
				 		rs.close();
				 } else {
					 return false;
				 }
			}
			return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return true;
	}

	/**
	 * Totals the non-unique quantity of one reservation-per-grade over all its locations. A NULL
	 * sum, when no rows exist, becomes 0 through getLong.
	 */
	public long getAvailableNonUniqueStockQuantityPerSRG(long stockReservationPerGradeID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select sum(SQ.QTYNONUNIQUE) from STOCKQUANTITY SQ where SQ.STOCKRESERVATIONPERGRADE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockReservationPerGradeID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			}
			return rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
}
