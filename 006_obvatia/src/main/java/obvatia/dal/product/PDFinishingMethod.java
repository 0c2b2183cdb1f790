/*
 * Reads and writes finishing-method rows in FINISHINGMETHOD over JDBC, always using the connection
 * returned by Transaction.getConnection(). The constructor fills the inherited CREATE, STORE, LOAD
 * and REMOVE SQL strings, and create, store and loadInfo bind or read their parameters by position
 * in the same column order those strings list. After a create or store, hook methods bring related
 * data into line: special-charge links, the sort address, and the EMBLEMDEFAULT and
 * STOCKREPLENISHMENTDEFAULT flags, which are cleared on every other row when this row sets them.
 * Before a removal, those flags pass to another row. The remaining query methods build
 * finishing-method lists or single ids for web, contract, customer product-list and stock-charge
 * lookups, and most of them route errors to ExceptionHandlerServer instead of throwing them.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductConversionFM;
import obvatia.bl.garment.SQStockCharge;
import obvatia.bl.product.FinishingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDSpecialCharge;
import obvatia.dal.garment.PDSortAddressFinishingMethod;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.ra.FinishingMethodDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Spring registers this class as a repository. The description helper comes in through the
 * constructor and is bound to the FINISHINGMETHOD_DESC table in postConstruct, before any
 * description is read or written.
 */
@Repository
public class PDFinishingMethod extends PersistenceDelegate<FinishingMethod> {
  // Helpers
  private final DescriptionObjectPDHelper pdDescriptionObject;
  /**
   * Loads and updates the special-charge links in FINISHINGMETHODCHARGE, using the SQL constants
   * declared below.
   */
  private PDSpecialCharge pdSpecialCharge;
  /**
   * Supplies the id of the "*" size definition. That id is bound next to a concrete size so that
   * either one can match a product-list row.
   */
  private PDSizeDefinition pdSizeDefinition;
  /**
   * Reads and writes the sort address of a finishing method by id. getCollection, loadDetails and
   * loadSortAddress read it, and actionsAfterCreatePO writes it.
   */
  private PDSortAddressFinishingMethod pdSortAddressFinishingMethod;

  // Load 
  public static final String LOAD_FINISHINGMETHODCHARGE = "select FINISHINGMETHOD_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP from FINISHINGMETHODCHARGE where FINISHINGMETHOD_ID = ?";

  // Add - Remove
  public static final String ADD_FINISHINGMETHODCHARGE    = "insert into FINISHINGMETHODCHARGE(FINISHINGMETHOD_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
  /**
   * ADD and REMOVE are always passed together to updateRelatedChildren. Both take
   * FINISHINGMETHOD_ID before SPECIALCHARGE_ID.
   */
  public static final String REMOVE_FINISHINGMETHODCHARGE = "delete from FINISHINGMETHODCHARGE where FINISHINGMETHOD_ID = ? and SPECIALCHARGE_ID = ?";

  /**
   * PDWearerInventory builds the select expression once, when the class loads.
   * loadProductSizeFMDefined binds eight parameters in the order that this expression and the
   * trailing finishingmethod_id placeholder expect, and reads one Y/N column.
   */
  private static final String LOAD_FM_DEFINED =
      " select " + PDWearerInventory.getExistPLPCForWearerInventory(null, true, true)
          + " from FINISHINGMETHOD where finishingmethod_id = ? ";

  /**
   * The constant value for the <code>FinishingMethod</code> 
   * object representing the "star" value, if it exists.
   */
  private static long finishingMethodStarID = -1L;

  /**
   * Each SQL string set here fixes a positional parameter order. Adding a column means changing
   * both the string and the method that binds or reads it (create, store or loadInfo).
   */
  @Autowired
  public PDFinishingMethod(DescriptionObjectPDHelper pdDescriptionObject) {
    super();
    this.pdDescriptionObject = pdDescriptionObject;
    // Fourteen placeholders, with finishingmethod_id first, so create binds the new id before any
    // other column.
    CREATE =
        "insert into FINISHINGMETHOD (finishingmethod_id, code, active, systemuser_id, timestamp, washtype, printstickeratoutscan, "
            + " PRICEFACTOR, " + "CREDITFOAPALCODE, EMBLEMDEFAULT, " + "MAXSORT, COLOR, "
            + "STOCKREPLENISHMENTDEFAULT, " + "CHIPPED" + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    REMOVE = "delete from FINISHINGMETHOD where finishingmethod_id = ?";
    // finishingmethod_id comes last, as the WHERE key, so store binds po.getID() as parameter 14
    // after the 13 column values.
    STORE =
        "update FINISHINGMETHOD set code = ?, active = ?, systemuser_id = ?, " + " timestamp = ?, washtype = ?, printstickeratoutscan = ?, " + " PRICEFACTOR = ?, CREDITFOAPALCODE = ?, EMBLEMDEFAULT = ?, " + "MAXSORT = ?, COLOR =?," + " STOCKREPLENISHMENTDEFAULT = ?,"
            + " CHIPPED = ? " + "where finishingmethod_id = ?";

    // loadInfo binds the id as parameter 1 and then reads result columns 2 to 14 with the same
    // counter, so the order of this select list must match that method's reads.
    LOAD = "select finishingmethod_id, code, active, systemuser_id, timestamp, washtype, "
        + "printstickeratoutscan, PRICEFACTOR, CREDITFOAPALCODE, EMBLEMDEFAULT, MAXSORT, COLOR, STOCKREPLENISHMENTDEFAULT, CHIPPED "
        + "from FINISHINGMETHOD "
        + "where finishingmethod_id = ? ";
  }

  /**
   * Runs once after constructor injection. It points the description helper at
   * FINISHINGMETHOD_DESC, and every later description call depends on that.
   */
  @PostConstruct
  public void postConstruct() {
    pdDescriptionObject.initialize("FINISHINGMETHOD_DESC");
  }

  /**
   * Binds the 13 column values followed by the id, in STORE's order, with booleans written as "Y"
   * or "N". If the update touches no row, it throws SQLException with vendor code 1403, the same
   * no-data code loadInfo uses, and descriptions are not written. Descriptions are written only
   * after a successful row update.
   */
  @Override
  public void store(PreparedStatement stmt, FinishingMethod po, long sysUserID) throws Exception {
    FinishingMethod finishingMethod = po;

    // Set common attributes and increase co1
    int col = 1;
    stmt.setString(col++, finishingMethod.getCode());
    stmt.setString(col++, finishingMethod.isActive() ? "Y" : "N");
    stmt.setLong(col++, sysUserID);
    // The timestamp comes from the current server clock; any timestamp already held by the object
    // is ignored.
    stmt.setTimestamp(col++, Timestamp.valueOf(LocalDateTime.now()));
    stmt.setInt(col++, finishingMethod.getWashType());
    stmt.setString(col++, finishingMethod.isPrintStickerAtOutscan() ? "Y" : "N");
    stmt.setInt(col++, finishingMethod.getPriceFactor());
    stmt.setString(col++, finishingMethod.getCreditFoapalCode());
    stmt.setString(col++, finishingMethod.isEmblemDefault() ? "Y" : "N");
    stmt.setLong(col++, finishingMethod.getMaxSort());
    stmt.setString(col++, finishingMethod.getColor());
    stmt.setString(col++, finishingMethod.isStockReplenishmentDefault() ? "Y" : "N");
    stmt.setString(col++, finishingMethod.isChipped() ? "Y" : "N");
    // The id goes last to match the WHERE clause at the end of STORE.
    stmt.setLong(col++, po.getID());

    int rows = stmt.executeUpdate();

    // Zero rows means no row with this id exists. Throwing here skips the description write that
    // follows.
    if (rows == 0) {
      throw new SQLException("", "", 1403);
    }

    // Store revised description  
    pdDescriptionObject.storeDescriptions(finishingMethod.getID(), sysUserID, finishingMethod.getAllDescriptions());
  }

  /**
   * Sets EMBLEMDEFAULT to 'N' on every row other than fmId that has it set, and leaves fmId's own
   * flag as stored. Afterwards only fmId can still hold 'Y'. Only the statement is closed here;
   * the connection is not.
   */
  public void storeEmblemDefaultFM(long fmId) throws Exception {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;

    String sqlStatement =
        "UPDATE FINISHINGMETHOD FM SET FM.EMBLEMDEFAULT = 'N' WHERE FM.EMBLEMDEFAULT = 'Y' AND FM.FINISHINGMETHOD_ID != ?";

    try {
      stmt = conn.prepareStatement(sqlStatement);
      stmt.setLong(1, fmId);
      stmt.executeUpdate();
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Adds a WHERE clause from getSQLWhere(sc) only when it is non-null, and binds criteria only in
   * that case, so placeholders and bound values stay matched. Rows are ordered by CODE. Each row
   * also triggers two further lookups, one for its sort address and one for its descriptions. On
   * an SQLException, if the handler returns normally, the method returns whatever al holds at that
   * point, which is null if the query never ran.
   */
  @Override
  public ArrayList<FinishingMethod> getCollection(SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<FinishingMethod> al = null;
    try {
      String sqlStatement =
          "SELECT FINISHINGMETHOD_ID, CODE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP, WASHTYPE, PRINTSTICKERATOUTSCAN"
              + " , PRICEFACTOR, CREDITFOAPALCODE, EMBLEMDEFAULT, COLOR, STOCKREPLENISHMENTDEFAULT, CHIPPED " + "FROM FINISHINGMETHOD ";
      String sqlWhere = this.getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement += " WHERE " + sqlWhere;
      }
      sqlStatement += " ORDER BY CODE ";
      stmt = con.prepareStatement(sqlStatement);
      if (sqlWhere != null) {
        this.doBindVariables(stmt, sc);
      }

      rs = stmt.executeQuery();
      // getFetchSize is only a driver hint and is used here as the initial capacity. A value of
      // zero is still a valid capacity.
      al = new ArrayList<FinishingMethod>(rs.getFetchSize());
      while (rs.next()) {
        int col = 1;
        long id = rs.getLong(col++);
        String code = rs.getString(col++);
        FinishingMethod fm = new FinishingMethod(id);
        fm.setCode(code);
        // "Y" maps to true. Any other value, including SQL NULL, maps to false because
        // "Y".equals(null) is false.
        fm.setActive("Y".equals(rs.getString(col++)));
        // The sort address is read through a separate helper query keyed on the id just read. It
        // does not move the column counter col.
        fm.setSortAddress(pdSortAddressFinishingMethod.getSortAddress(id));
        fm.setSystemUserID(rs.getLong(col++));
        fm.setTimestamp(rs.getTimestamp(col++));
        fm.setWashType(rs.getInt(col++));
        fm.setPrintStickerAtOutscan("Y".equals(rs.getString(col++)));
        fm.setPriceFactor(rs.getInt(col++));
        fm.setCreditFoapalCode(rs.getString(col++));
        fm.setEmblemDefault("Y".equals(rs.getString(col++)));
        // This select list has no MAXSORT column, so COLOR directly follows EMBLEMDEFAULT, and
        // maxSort is not set on objects built here.
        fm.setColor(rs.getString(col++));
        fm.setStockReplenishmentDefault("Y".equals(rs.getString(col++)));
        fm.setChipped("Y".equals(rs.getString(col++)));
        fm.setAllDescriptions(pdDescriptionObject.loadDescriptions(fm.getID()));
        al.add(fm);
      }
    } catch (SQLException e) {
      // handle the error
      ExceptionHandlerServer.handle(e);
    } finally {
      // close all resources
      DbUtils.close(rs, stmt);
    }

    return al;
  }

  /**
   * One counter serves both the bind and the reads. After the id is bound as parameter 1, col is
   * 2, which matches CODE as the second select column of LOAD. No row raises SQLException with
   * code 1403. Descriptions come from a separate helper call made between the column reads.
   */
  @Override
  public void loadInfo(PreparedStatement stmt, FinishingMethod po) throws Exception {
    FinishingMethod finishingMethod = po;
    ResultSet rs = null;
    // Set common attributes and increase co1
    int col = 1;
    try {
      // After this bind col is 2, so the reads below start at CODE, not at the id column.
      stmt.setLong(col++, finishingMethod.getID());

      rs = stmt.executeQuery();
      if (!rs.next()) {
        // No data found: Oracle error code 1403
        throw new SQLException("", "", 1403);
      }
      finishingMethod.setCode(rs.getString(col++));
      finishingMethod.setActive("Y".equals(rs.getString(col++)));
      finishingMethod.setSystemUserID(rs.getLong(col++));
      finishingMethod.setTimestamp(rs.getTimestamp(col++));
      finishingMethod.setWashType(rs.getInt(col++));
      finishingMethod.setPrintStickerAtOutscan("Y".equals(rs.getString(col++)));
      finishingMethod.setPriceFactor(rs.getInt(col++));
      finishingMethod.setCreditFoapalCode(rs.getString(col++));
      finishingMethod.setEmblemDefault("Y".equals(rs.getString(col++)));
      finishingMethod.setAllDescriptions(pdDescriptionObject.loadDescriptions(finishingMethod.getID()));
      finishingMethod.setMaxSort(rs.getLong(col++));
      finishingMethod.setColor(rs.getString(col++));
      finishingMethod.setStockReplenishmentDefault("Y".equals(rs.getString(col++)));
      finishingMethod.setChipped("Y".equals(rs.getString(col++)));
    } finally {
      // Only the result set is closed; the caller passes in the statement and keeps it.
      DbUtils.close(rs);
    }
  }

  /**
   * Loads the child data that loadInfo leaves out: special charges through the link table query
   * LOAD_FINISHINGMETHODCHARGE, and the sort address. Both are keyed on fm.getID(), so the id must
   * be set before this call.
   */
  @Override
  public void loadDetails(FinishingMethod obj) throws ServerArchipelException {
    // Get reference
    FinishingMethod fm = obj;

    // Load childs (Special charges)
    fm.setSpecialCharges(pdSpecialCharge.loadRelatedChildren(LOAD_FINISHINGMETHODCHARGE, fm.getID(), "obvatia.bl.billing.SpecialCharge"));

    fm.setSortAddress(pdSortAddressFinishingMethod.getSortAddress(fm.getID()));
  }

  /**
   * Casts to FinishingMethod, so any other PersistentObject throws ClassCastException. Only the
   * sort address is loaded; other fields are left as they are.
   */
  public void loadSortAddress(PersistentObject obj) throws ServerArchipelException {
    // Get reference
    FinishingMethod fm = (FinishingMethod) obj;
    // Load sort address
    fm.setSortAddress(pdSortAddressFinishingMethod.getSortAddress(fm.getID()));
  }

  /**
   * Takes the next id for FINISHINGMETHOD from getTableNextID on the current transaction
   * connection and binds it as the first CREATE parameter. The remaining columns follow in the
   * same order and Y/N encoding as store. Descriptions are written under the new id after the
   * insert, and the method returns that id.
   */
  @Override
  public long create(PreparedStatement stmt, FinishingMethod po, long sysUserID) throws Exception {

    FinishingMethod finishingMethod = po;
    long id = 0;

    // Set common attributes and increase co1  
    int col = 1;

    // Set new record ID
    id = getTableNextID(Transaction.getConnection(), "FINISHINGMETHOD");
    stmt.setLong(col++, id);
    // The id is set on the object before the insert, so storeDescriptions and the after-create
    // hooks see it. It stays set even if the insert fails.
    po.setID(id);

    stmt.setString(col++, finishingMethod.getCode());
    stmt.setString(col++, finishingMethod.isActive() ? "Y" : "N");
    stmt.setLong(col++, sysUserID);
    stmt.setTimestamp(col++, Timestamp.valueOf(LocalDateTime.now()));
    stmt.setInt(col++, finishingMethod.getWashType());
    stmt.setString(col++, finishingMethod.isPrintStickerAtOutscan() ? "Y" : "N");
    stmt.setInt(col++, finishingMethod.getPriceFactor());
    stmt.setString(col++, finishingMethod.getCreditFoapalCode());
    stmt.setString(col++, finishingMethod.isEmblemDefault() ? "Y" : "N");
    stmt.setLong(col++, finishingMethod.getMaxSort());
    stmt.setString(col++, finishingMethod.getColor());
    stmt.setString(col++, finishingMethod.isStockReplenishmentDefault() ? "Y" : "N");
    stmt.setString(col++, finishingMethod.isChipped() ? "Y" : "N");
    // Create record      
    stmt.execute();

    // Store revised description
    pdDescriptionObject.storeDescriptions(finishingMethod.getID(), sysUserID, finishingMethod.getAllDescriptions());

    return finishingMethod.getID();

  }

  /**
   * Runs in this order: sync the special-charge links, store the sort address, clear the emblem
   * default on other rows if this row has it, then clear the stock-replenishment default on other
   * rows if this row has it. storeEmblemDefaultFM declares Exception, so its failures go to the
   * handler.
   */
  @Override
  protected void actionsAfterCreatePO(FinishingMethod obj) throws ServerArchipelException {

    // Get reference
    FinishingMethod fm = obj;

    // Update Childs (Special charges)
    pdSpecialCharge.updateRelatedChildren(ADD_FINISHINGMETHODCHARGE, REMOVE_FINISHINGMETHODCHARGE, fm.getID(), fm.getSpecialCharges());

    pdSortAddressFinishingMethod.storeSortAddress(fm.getID(), fm.getSortAddress());

    try {
      // The clearing runs only when this row is the emblem default. When the flag is unset, other
      // rows keep theirs, and it is possible that no row holds the flag.
      if (fm.isEmblemDefault()) {
        storeEmblemDefaultFM(fm.getID());
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    }

    // Returns without a query when this row's stock-replenishment flag is false.
    updateFinishingMethodsNotStockReplenishment(fm);
  }

  /**
   * A store runs the same follow-up steps as a create, so special charges, the sort address and
   * both default flags are brought in line after every update.
   */
  @Override
  protected void actionsAfterStorePO(FinishingMethod obj) throws ServerArchipelException {
    actionsAfterCreatePO(obj);
    updateFinishingMethodsNotStockReplenishment(obj);
  }

  /**
   * Runs before the row is deleted. It removes olditemtonewitem references to this id. If this row
   * holds the emblem default, it moves the flag to the lowest other id. It then loads the row and,
   * if it holds the stock-replenishment default, moves that flag to another row. Any exception
   * goes to ExceptionHandlerServer.
   */
  @Override
  protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    PreparedStatement stmt2 = null;
    ResultSet rs = null;

    try {
      // Deletes the olditemtonewitem rows that name this id as the new finishing method, before
      // the row itself is removed.
      String sqlStatement = "delete from olditemtonewitem where newfinishingmethod_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, id);
      stmt.executeUpdate();
      stmt.close();

      // The EXISTS test limits the update to the case where the row being removed has
      // EMBLEMDEFAULT 'Y'. Example: with ids 3, 5 and 8, removing 3 while it holds the flag gives
      // it to 5, and removing 5 while 3 holds it changes nothing. With no other row, MIN is NULL
      // and no row is updated.
      sqlStatement =
          "UPDATE FINISHINGMETHOD FM\n" + "   SET FM.EMBLEMDEFAULT = 'Y'\n" + " WHERE FM.FINISHINGMETHOD_ID =\n"
              + "       (SELECT MIN(FM2.FINISHINGMETHOD_ID) FROM FINISHINGMETHOD FM2 WHERE FM2.FINISHINGMETHOD_ID != ?)\n"
              + "   AND EXISTS (SELECT 1\n" + "          FROM FINISHINGMETHOD FM2\n" + "         WHERE FM2.EMBLEMDEFAULT = 'Y'\n"
              + "           AND FM2.FINISHINGMETHOD_ID = ?)";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, id);
      stmt.setLong(2, id);
      stmt.executeUpdate();
      stmt.close();

      // Loads the row's current flags. This must happen before the row is deleted.
      FinishingMethod fm = new FinishingMethod(id);
      this.load(fm);

      if (fm.isStockReplenishmentDefault()) {
        // Another finishing method takes over the stock replenishment default
        sqlStatement = "SELECT FM.FINISHINGMETHOD_ID FROM FINISHINGMETHOD FM WHERE FM.FINISHINGMETHOD_ID != ?";

        // The query has no ORDER BY, so the successor is whichever other row the database returns
        // first.
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, id);
        rs = stmt.executeQuery();

        if (rs.next()) {
          // The parameter id is reassigned here to the successor's id. From this point on it no
          // longer names the row being removed.
          id = rs.getLong(1);

          sqlStatement = "UPDATE FINISHINGMETHOD FM\r\n" + "   SET FM.STOCKREPLENISHMENTDEFAULT = 'Y'\r\n" + " WHERE FM.FINISHINGMETHOD_ID = ?";

          stmt2 = con.prepareStatement(sqlStatement);
          stmt2.setLong(1, id);
          stmt2.executeUpdate();
          stmt2.close();
        }

        stmt.close();
        rs.close();
      }
    } catch (Exception e) {
      // handle the error
      ExceptionHandlerServer.handle(e);
    } finally {
      // close all resources
      try {
        DbUtils.close(stmt);
      } catch (Exception e1) {
        ExceptionHandlerServer.handle(e1);
      }
    }
  }

  /**
   * Maps only the properties "code" and "active" to columns. Any other name throws
   * IllegalArgumentException, and a null property throws NullPointerException from the equals
   * call.
   */
  @Override
  public String getDBColumnByProperty(String property) {
    if (property.equals("code")) {
      return "CODE";
    } else if (property.equals("active")) {
      return "ACTIVE";
    }
    throw new IllegalArgumentException("Wrong property : " + property);
  }

  /**
   * Delegates to the description helper. If the helper fails and the handler returns normally, the
   * result is null.
   */
  public String getDescription(long parentID, long languageID) throws ServerArchipelException {
    try {
      return pdDescriptionObject.getDescription(parentID, languageID);
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    }
    return null;
  }

  /**
   * An inactive method is marked as not defined without running a query. Otherwise the parameters
   * bound are customer, product, size, the star size, the method id, today twice, and the method
   * id again. A first column equal to "Y" in any case means defined. No row raises
   * ExhaustedResultSetException, which is caught and handled, and the flag keeps its previous
   * value.
   */
  public void loadProductSizeFMDefined(FinishingMethod fm, long customerID, long prodID, long sizeID) throws ServerArchipelException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    if (!fm.isActive()) {
      fm.setProductFinishingMethodDefined(false);
      return;
    }

    // Today's date is computed once, so both date parameters get exactly the same value.
    java.sql.Date now = Date.valueOf(LocalDate.now());
    long sizeStarID = pdSizeDefinition.getSizeStarID();

    try {
      stmt = Transaction.getConnection().prepareStatement(LOAD_FM_DEFINED);

      int index = 1;
      stmt.setLong(index++, customerID);
      stmt.setLong(index++, prodID);
      stmt.setLong(index++, sizeID);
      stmt.setLong(index++, sizeStarID);
      stmt.setLong(index++, fm.getID());
      stmt.setDate(index++, now);
      stmt.setDate(index++, now);
      stmt.setLong(index++, fm.getID());

      rs = stmt.executeQuery();
      if (!rs.next()) {
        throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
      }
      fm.setProductFinishingMethodDefined("Y".equalsIgnoreCase(rs.getString(1)));
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex, "");
    } finally {
      try {
        DbUtils.close(rs, stmt);
      } catch (Exception ex) {
        ExceptionHandlerServer.handle(ex, "");
      }
    }
  }

  /**
   * Returns the distinct methods linked through productlistpercustomer to the customer, for
   * products whose typeofmerchandise equals the bound value 5, ordered by code. The two language
   * ids are bound first because the web description subselect comes before the WHERE clause. The
   * product filter and its bind are added together, only when productId > 0.
   */
  public ArrayList<FinishingMethod> getAllFinishingMethodsForPwbWeb(long customerId, long productId, WebLanguagesDTO languages)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<FinishingMethod> al = null;

    try {
      String sqlStatement =
          " SELECT DISTINCT f.finishingmethod_id, f.code," + this.getCFsDescriptionSubSelectForWeb("f.finishingmethod_id", "finishingmethod")
              + " FROM product p, productlistpercustomer plpc, finishingmethod f \n" + " WHERE p.product_id = plpc.product_id \n"
              + "      AND p.typeofmerchandise = ? \n" + "      AND plpc.finishingmethod_id = f.finishingmethod_id \n"
              + "      AND plpc.customer_id = ? \n" + (productId > 0 ? " AND plpc.product_id = ? \n" : " ") + " ORDER BY f.code ";

      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;

      stmt.setLong(idx++, languages.getWebUserLanguageID());
      stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
      stmt.setInt(idx++, 5);

      stmt.setLong(idx++, customerId);

      // For productId 0 or below, neither the product condition nor its bind exists, so methods
      // for all of the customer's products are returned.
      if (productId > 0) {
        stmt.setLong(idx++, productId);
      }

      FinishingMethod fm = null;
      rs = stmt.executeQuery();
      al = new ArrayList<FinishingMethod>(rs.getFetchSize());
      while (rs.next()) {
        idx = 1;
        fm = new FinishingMethod(rs.getLong(idx++));
        fm.setCode(rs.getString(idx++));
        // Each description is wrapped with a null language, since the text may come from either
        // the user or the plant language.
        fm.addDescription(new DescriptionObject('X', null, rs.getString(idx++)));

        al.add(fm);
      }
    } catch (Exception e) {
      // handle the error
      ExceptionHandlerServer.handle(e);
    } finally {
      // close all resources
      DbUtils.close(rs, stmt);
    }

    return al;
  }

  /**
   * The static cache uses two marker values: -1 means not yet looked up, and -999 means looked up
   * and no "*" row exists. Any other value is the cached id. The first call queries CODE = "*". A
   * hit is cached, and a miss stores -999 and returns -1. The cache is read outside the
   * synchronized blocks.
   */
  public long getFinishingMethodStarID() throws ServerArchipelException {
    if (finishingMethodStarID == -999) {
      return -1;
    } else if (finishingMethodStarID != -1) {
      return finishingMethodStarID;
    }

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long id = -1;

    try {
      String sqlStatement = "select FINISHINGMETHOD_ID from FINISHINGMETHOD where CODE = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setString(1, "*");
      rs = stmt.executeQuery();

      if (rs.next()) {
        id = rs.getLong(1);
      } else {
        synchronized (PDFinishingMethod.class) {
          // "*" not found: later calls return -1 without querying
          finishingMethodStarID = -999;
        }
        return -1;
      }
    } catch (Exception e) {
      // handle the error
      ExceptionHandlerServer.handle(e);
    } finally {
      // close all resources
      DbUtils.close(rs, stmt);
    }

    // After a handled query failure, id is still -1, so -1 is stored here and the next call
    // queries again.
    synchronized (PDFinishingMethod.class) {
      finishingMethodStarID = id;
    }

    return id;
  }

  /**
   * MIN over the table always yields one row. For an empty table the value is SQL NULL, which
   * getLong returns as 0, so the else branch runs only if the driver returns no row. The result is
   * -1 after a handled error.
   */
  public long getFinishingMethodMinID() throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long id = -1;
    try {
      String sqlStatement = "select min(FINISHINGMETHOD_ID) from FINISHINGMETHOD";
      stmt = con.prepareStatement(sqlStatement);
      rs = stmt.executeQuery();
      if (rs.next()) {
        id = rs.getLong(1);
      } else {
        throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
      }
    } catch (Exception e) {
      // handle the error
      ExceptionHandlerServer.handle(e);
    } finally {
      // close all resources
      DbUtils.close(rs, stmt);
    }
    return id;
  }

  /**
   * Takes one of two language variants. With null webLanguages it uses the session language and
   * one bound parameter. Otherwise it uses the web user and plant languages and two bound
   * parameters. Only rows active today are kept (dateactive <= today < dateinactive), sorted by
   * description.
   */
  public List<FinishingMethod> getFinishingMethodsPerProduct(long customerID, long idProduct, WebLanguagesDTO webLanguages)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<FinishingMethod> productFM = new ArrayList<FinishingMethod>();

    java.sql.Date today = Date.valueOf(LocalDate.now());
    long languageID = -1;

    // The session is asked for its language only in the non-web variant, and the same id is reused
    // for the Language attached to each description.
    if (webLanguages == null) {
      languageID = getSession().getCurrentLanguage().getID();
    }

    try {
      String sqlStatement = "select distinct "
          + " fm.finishingmethod_id,fm.code,\n"
          + (webLanguages == null ? getCFsDescriptionSubSelect("fm.finishingmethod_id", "finishingmethod")
              : getCFsDescriptionSubSelectForWeb("fm.finishingmethod_id", "finishingmethod"))
          + " descr "
          + "                              from productlistpercustomer plpc, finishingmethod fm\n"
          + "                            where plpc.product_id = ?\n"
          + "                            and plpc.customer_id = ?\n"
          + "                            and plpc.finishingmethod_id = fm.finishingmethod_id\n"
          + " \t\t\t\t\t\t\t\t\t\t\t\t   and plpc.dateactive <= ? and plpc.dateinactive>? \n" + " \t\t\t\t\t\t\t\t\t\torder by descr \n";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      // The number of language parameters bound must match the subselect chosen above. If it does
      // not, the product and customer ids shift to the wrong placeholders.
      if (webLanguages == null) {
        stmt.setLong(idx++, languageID);
      } else {
        stmt.setLong(idx++, webLanguages.getWebUserLanguageID());
        stmt.setLong(idx++, webLanguages.getWebUserPlantLanguageID());
      }
      stmt.setLong(idx++, idProduct);
      stmt.setLong(idx++, customerID);
      stmt.setDate(idx++, today);
      stmt.setDate(idx++, today);

      rs = stmt.executeQuery();
      while (rs.next()) {
        FinishingMethod finM = new FinishingMethod(rs.getLong(1));
        finM.setCode(rs.getString(2));
        finM.addDescription(new DescriptionObject('X', (webLanguages == null ? new Language(languageID) : null), rs.getString(3)));
        productFM.add(finM);
      }
    } catch (Exception e) {
      // handle the error
      ExceptionHandlerServer.handle(e);
    } finally {
      // close all resources
      DbUtils.close(rs, stmt);
    }

    return productFM;
  }

  /**
   * Finds finishing methods reachable through standard-delivery lines for the given distribution
   * point and department of the customer, the product (typeofmerchandise other than 5) and the
   * size. Only active distribution points and departments count, and only lines valid on
   * deliveryDate. The inner joins to standarddeliveryamount and DAY drop lines without amounts.
   * GROUP BY collapses rows per line, and DISTINCT then reduces the result to one row per method.
   */
  public ArrayList<FinishingMethod> getFinishingMethodsFromCPL(long customerID, long productID, long distribPointID, long departmentID,
      java.sql.Date deliveryDate, long sizeDefinitionID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<FinishingMethod> productFM = new ArrayList<FinishingMethod>();

    try {
      String sqlStatement = "select distinct "
          + " fm.finishingmethod_id,fm.code,\n"
          + "                           (select description  \n"
          + "                            from finishingmethod_desc  \n"
          + "                            where finishingmethod_desc.finishingmethod_id = fm.finishingmethod_id and \n"
          + "                                  finishingmethod_desc.language_id = ?) descr \n" + "      from  STANDARDDELIVERYLINE SDL \n"
          + "             left outer join deliveryscheme ds on ds.deliveryscheme_id = sdl.deliveryscheme_id ,\n"
          + "             STANDARDDELIVERY SD, \n"
          + "             standarddeliveryamount sda, \n"
          + "             DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, PRODUCTLISTPERDISTRIBPOINT PLPD ,\n"
          + "             PRODUCT P , SIZEDEFINITION SZ, FINISHINGMETHOD FM, DAY D  \n" + "      where \n"
          + "            SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID AND  \n" + "            DIP.ACTIVE = 'Y' AND  \n"
          + "            DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND \n" + "            DEP.ACTIVE = 'Y' AND       \n"
          + "            DEP.CUSTOMER_ID = ? AND SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID AND  \n"
          + "            SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID AND \n"
          + "            PLPD.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID AND      \n"
          + "            DIP.DISTRIBUTIONPOINT_ID = ? and \n" + "            DEP.DEPARTMENT_ID = ? and \n" + "            P.PRODUCT_ID = ? and \n"
          + "            P.TYPEOFMERCHANDISE <> 5 AND \n" + "            SZ.SIZEDEFINITION_ID = ? and \n"
          + "            SDL.DATEACTIVE <= ? AND SDL.DATEINACTIVE > ? AND \n"
          + "            PLPD.PRODUCT_ID = P.PRODUCT_ID AND \n" + "            PLPD.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID AND\n"
          + "            PLPD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID AND \n" + "            sda.standarddeliveryline_id = sdl.standarddeliveryline_id and \n"
          + "            sda.day_id = D.DAY_ID \n"
          + "            group by  SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID, SD.DISTRIBUTIONPOINT_ID, \n"
          + "            SDL.SEASON_ID, P.PRODUCT_ID, P.CODE,  \n" + "            SZ.SIZEDEFINITION_ID, SZ.CODE,  \n"
          + "            FM.FINISHINGMETHOD_ID, FM.CODE, DS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK\n";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
      stmt.setLong(idx++, customerID);
      stmt.setLong(idx++, distribPointID);
      stmt.setLong(idx++, departmentID);
      stmt.setLong(idx++, productID);
      stmt.setLong(idx++, sizeDefinitionID);
      // Both bounds use deliveryDate, giving dateactive <= deliveryDate < dateinactive.
      stmt.setDate(idx++, deliveryDate);
      stmt.setDate(idx++, deliveryDate);

      rs = stmt.executeQuery();
      while (rs.next()) {
        FinishingMethod finM = new FinishingMethod(rs.getLong(1));
        finM.setCode(rs.getString(2));
        String description = rs.getString(3);
        // A missing description in the session language falls back to the static helper lookup for
        // the same id and language.
        if (description == null) {
          description = DescriptionObjectPDHelper.getDescription("finishingmethod", finM.getID(), getSession().getCurrentLanguage().getID());
        }
        finM.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), description));
        productFM.add(finM);
      }
    } catch (Exception e) {
      // handle the error
      ExceptionHandlerServer.handle(e);
    } finally {
      // close all resources
      try {
        // Here the statement is closed before the result set, each in its own call.
        DbUtils.close(stmt);
        DbUtils.close(rs);
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    return productFM;
  }

  /**
   * Returns every finishing method, unordered, with its description in the session language, which
   * is null when no such description row exists. On an SQLException, if the handler returns
   * normally, the result is null.
   */
  public ArrayList<FinishingMethodDTO> getAllFinishingMethodsForRA() throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<FinishingMethodDTO> list = null;
    String sqlStatement = null;
    try {
      sqlStatement = "select f.finishingmethod_id,\n" + "       f.code,\n" + "       (select fd.description\n"
          + "          from finishingmethod_desc fd\n" + "         where fd.finishingmethod_id = f.finishingmethod_id\n"
          + "           and fd.language_id = ?) description\n" + "  from finishingmethod f\n";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, getSession().getCurrentLanguage().getID());
      rs = stmt.executeQuery();
      list = new ArrayList<FinishingMethodDTO>(rs.getFetchSize());
      while (rs.next()) {
        FinishingMethodDTO finMethDTO = new FinishingMethodDTO();
        finMethDTO.setId(rs.getLong(1));
        finMethDTO.setFinishingMethodCode(rs.getString(2));
        finMethDTO.setFinishingMethodDescription(rs.getString(3));
        list.add(finMethDTO);
      }
    } catch (SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return list;
  }

  /**
   * Sets only the code and a single description in the session language, replacing the object's
   * whole description list. If no row matches the id, the object is left unchanged.
   */
  public void loadFinishingMethodCodeAndDesc(PersistentObject obj) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    FinishingMethod fm = (FinishingMethod) obj;
    try {
      sqlStatement = "select f.finishingmethod_id,\n" + "       f.code,\n" + "       (select fd.description\n"
          + "          from finishingmethod_desc fd\n" + "         where fd.finishingmethod_id = f.finishingmethod_id\n"
          + "           and fd.language_id = ?) description\n" + "  from finishingmethod f where f.finishingmethod_id = ? \n";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, getSession().getCurrentLanguage().getID());
      stmt.setLong(2, fm.getID());
      rs = stmt.executeQuery();
      int idx = 1;
      if (rs.next()) {
        // idx jumps to 2 because column 1 is the id, which the object already holds.
        idx = 2;
        fm.setCode(rs.getString((idx++)));
        ArrayList descrFm = new ArrayList(1);
        DescriptionObject dobFm = new DescriptionObject();
        dobFm.setLanguage(new Language(getSession().getCurrentLanguage().getID()));
        dobFm.setDescription(rs.getString((idx++)));
        descrFm.add(dobFm);
        fm.setAllDescriptions(descrFm);
      }
    } catch (SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * customerField is inserted into the SQL as c.<customerField>, so it must be a plain identifier:
   * "CODE" passes, while "c.x" or null throws. Each matching method, current today in the
   * customer's product list for the product, is wrapped in a ProductConversionFM as its source
   * method, with db flag 'I'. Any failure, including a rejected field, returns null if the handler
   * returns normally.
   */
  public ArrayList getAllFinishingMethodsForConversion(long customerID, String customerField, long productID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList resultArrayList = null;
    String sqlStatement = null;
    try {
      // customerField is a column name and cannot be bound
      if (customerField == null || !customerField.matches("[A-Za-z_][A-Za-z0-9_]*")) {
        throw new IllegalArgumentException("Wrong customer field : " + customerField);
      }
      sqlStatement = "  select fm.finishingmethod_id, " + "         fm.code " + "    from finishingmethod fm " + "   where fm.finishingmethod_id in ("
          + "            select plpc.finishingmethod_id " + "              from productlistpercustomer plpc, customer c  "
          + "              where plpc.customer_id = c.customer_id "
          + "                and plpc.dateactive <= ? "
          + "                and plpc.dateinactive > ? "
          + "               and plpc.product_id = ? " + "               and c." + customerField + " = ?         " + ") ";

      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;

      stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
      stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
      stmt.setLong(idx++, productID);
      stmt.setLong(idx++, customerID);

      rs = stmt.executeQuery();
      resultArrayList = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        idx = 1;
        FinishingMethod fm = new FinishingMethod(rs.getLong(idx++));
        ProductConversionFM pcfm = new ProductConversionFM();
        pcfm.setSourceFM(fm);
        pcfm.setDbFlag('I');
        fm.setCode(rs.getString(idx++));
        resultArrayList.add(pcfm);
      }
    } catch (Exception e) {
      // handle the error
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return resultArrayList;
  }

  /**
   * Returns methods listed in productfinishingmethod for the product that the customer's product
   * list also holds for the given size or the "*" size, active on date with an inclusive upper
   * bound (dateinactive >= date). The description is stored both as a one-entry list in the web
   * user language and as the plain description field. Returns null after a handled error.
   */
  public ArrayList<FinishingMethod> getAllFMsForProduct(long customerID, long productID, long sizeID, WebLanguagesDTO languages, Date date)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<FinishingMethod> resultArrayList = null;
    String sqlStatement = null;
    try {
      sqlStatement = "  select distinct pf.finishingmethod_id, fm.code, \r\n"
          + getCFsDescriptionSubSelectForWeb("pf.finishingmethod_id", "finishingmethod") + "  from productfinishingmethod     pf,\r\n"
          + "       finishingmethod            fm\r\n"
          + " where fm.finishingmethod_id = pf.finishingmethod_id\r\n"
          + "   and pf.product_id = ? \r\n"
          + "   and exists (select 1\r\n"
          + "                from productlistpercustomer plpc\r\n"
          + "               where plpc.dateactive <= ? \r\n"
          + "                 and plpc.dateinactive >= ? \r\n"
          + "                 and plpc.customer_id = ? \r\n"
          + "                 and plpc.product_id = ? \r\n"
          + "                 and (plpc.sizedefinition_id = ? \r\n"
          + "                  or plpc.sizedefinition_id = (select s.sizedefinition_id\r\n"
          + "                                                 from sizedefinition s\r\n"
          + "                                                where s.code = '*'))\r\n"
          + "                 and plpc.finishingmethod_id = fm.finishingmethod_id)";

      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;

      // The two language ids come first because the description subselect sits in the select list,
      // before the product and date parameters.
      stmt.setLong(idx++, languages.getWebUserLanguageID());
      stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
      stmt.setLong(idx++, productID);
      stmt.setDate(idx++, date);
      stmt.setDate(idx++, date);
      stmt.setLong(idx++, customerID);
      stmt.setLong(idx++, productID);
      stmt.setLong(idx++, sizeID);

      rs = stmt.executeQuery();
      resultArrayList = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        idx = 1;
        FinishingMethod fm = new FinishingMethod(rs.getLong(idx++));
        fm.setCode(rs.getString(idx++));
        ArrayList<DescriptionObject> descrProd = new ArrayList<DescriptionObject>(1);
        DescriptionObject descObjProd = new DescriptionObject();
        descObjProd.setLanguage(new Language(languages.getWebUserLanguageID()));
        descObjProd.setDescription(rs.getString(3));
        descrProd.add(descObjProd);
        fm.setAllDescriptions(descrProd);
        fm.setDescription(rs.getString(3));
        resultArrayList.add(fm);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }

    return resultArrayList;
  }

  /**
   * Returns without a query when the flag is false. Otherwise it sets STOCKREPLENISHMENTDEFAULT to
   * 'N' on every other row and leaves this row's stored flag as it is.
   */
  private void updateFinishingMethodsNotStockReplenishment(PersistentObject obj) throws ServerArchipelException {
    FinishingMethod fm = (FinishingMethod) obj;
    if (!fm.isStockReplenishmentDefault()) {
      return;
    }

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    int rows = 0;

    try {
      String sqlStatement = " UPDATE FINISHINGMETHOD FM SET FM.STOCKREPLENISHMENTDEFAULT = 'N' WHERE FM.FINISHINGMETHOD_ID <> ? ";

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;

      stmt.setLong(index++, fm.getID());

      rows = stmt.executeUpdate();
    } catch (Exception e) {
      // handle the error
      ExceptionHandlerServer.handle(e);
    } finally {
      // close all resources
      try {
        DbUtils.close(stmt);
      } catch (Exception e1) {
        ExceptionHandlerServer.handle(e1);
      }
    }
  }

  /**
   * Returns null in three cases: no row for the id, a SQL NULL color (detected with wasNull), or a
   * handled error.
   */
  public String getFMColor(long fmID) throws ServerArchipelException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Connection con = Transaction.getConnection();
    String sqlStatement;
    sqlStatement = "select t.color from FINISHINGMETHOD t where t.finishingmethod_id = ?";
    String sColor;
    try {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, fmID);
      rs = stmt.executeQuery();

      if (!rs.next()) {
        return null;
      }
      sColor = rs.getString(1);
      if (!rs.wasNull()) {
        return sColor;
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  /**
   * Returns the id of the first row returned with STOCKREPLENISHMENTDEFAULT 'Y', or -1 when none
   * is found or an error was handled. The create and store hooks clear the flag on other rows
   * whenever they set it on one.
   */
  public long getFinishingMethodIDForStockReplenishment() throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long id = -1;

    try {
      String sqlStatement = "SELECT FM.FINISHINGMETHOD_ID FROM FINISHINGMETHOD FM WHERE FM.STOCKREPLENISHMENTDEFAULT = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setString(1, "Y");

      rs = stmt.executeQuery();

      if (rs.next()) {
        id = rs.getLong(1);
      }
    } catch (Exception e) {
      // handle the error
      ExceptionHandlerServer.handle(e);
    } finally {
      // close all resources
      DbUtils.close(rs, stmt);
    }

    return id;
  }

  /**
   * COALESCE tries two sources in turn. The first is the emblem-default method, used only if the
   * product's typeofmerchandise equals the bound 4. The second is the lowest method id linked to
   * the product when its type differs from 4. FROM DUAL guarantees one row, and when both are NULL
   * getLong returns 0. Example: a product of type 4 with method 7 as emblem default gives 7.
   */
  public long getFinishingMethodIDForPOLProduct(long polProductID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long id = -1;

    try {
      String sqlStatement = "SELECT COALESCE((SELECT FM.FINISHINGMETHOD_ID\r\n"
          + "                  FROM FINISHINGMETHOD FM\r\n"
          + "                 WHERE FM.EMBLEMDEFAULT = 'Y'\r\n"
          + "                   AND EXISTS (SELECT 1\r\n"
          + "                          FROM PRODUCT P\r\n"
          + "                         WHERE P.PRODUCT_ID = ?\r\n"
          + "                           AND P.TYPEOFMERCHANDISE = ?)),\r\n"
          + "                (SELECT MIN(PFM.FINISHINGMETHOD_ID)\r\n"
          + "                   FROM PRODUCTFINISHINGMETHOD PFM, PRODUCT P\r\n"
          + "                  WHERE PFM.PRODUCT_ID = ?\r\n"
          + "                    AND PFM.PRODUCT_ID = P.PRODUCT_ID\r\n"
          + "                    AND P.TYPEOFMERCHANDISE != ?))\r\n" + "  FROM DUAL";

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;

      stmt.setLong(index++, polProductID);
      // The same value, 4, is bound to both typeofmerchandise tests, so exactly one branch can
      // apply to a given product.
      stmt.setInt(index++, 4);
      stmt.setLong(index++, polProductID);
      stmt.setInt(index++, 4);

      rs = stmt.executeQuery();

      if (rs.next()) {
        id = rs.getLong(1);
      }
    } catch (Exception e) {
      // handle the error
      ExceptionHandlerServer.handle(e);
    } finally {
      // close all resources
      DbUtils.close(rs, stmt);
    }

    return id;
  }

  /**
   * Uses the same two language variants as getFinishingMethodsPerProduct, but for a single
   * product-list row, kept only if it is active today. The language parameters are bound first to
   * match the subselect.
   */
  public List<FinishingMethod> getFinishingMethodsForPLPC(long plpcID, WebLanguagesDTO webLanguages) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<FinishingMethod> productFM = new ArrayList<FinishingMethod>();

    long languageID = -1;

    if (webLanguages == null) {
      languageID = getSession().getCurrentLanguage().getID();
    }

    try {
      String sqlStatement = "select fm.finishingmethod_id,fm.code,\n"
          + (webLanguages == null ? getCFsDescriptionSubSelect("fm.finishingmethod_id", "finishingmethod")
              : getCFsDescriptionSubSelectForWeb("fm.finishingmethod_id", "finishingmethod"))
          + " descr "
          + "                              from productlistpercustomer plpc, finishingmethod fm\n"
          + "                            where plpc.productlistpercustomer_id = ?\n"
          + "                            and plpc.finishingmethod_id = fm.finishingmethod_id\n"
          + " \t\t\t\t\t\t\t\t\t\t\t\t\t and plpc.dateactive <= ? and plpc.dateinactive>? \n" + " order by descr \n";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      if (webLanguages == null) {
        stmt.setLong(idx++, languageID);
      } else {
        stmt.setLong(idx++, webLanguages.getWebUserLanguageID());
        stmt.setLong(idx++, webLanguages.getWebUserPlantLanguageID());
      }

      java.sql.Date today = Date.valueOf(LocalDate.now());

      stmt.setLong(idx++, plpcID);
      stmt.setDate(idx++, today);
      stmt.setDate(idx++, today);

      rs = stmt.executeQuery();
      while (rs.next()) {
        FinishingMethod finM = new FinishingMethod(rs.getLong(1));
        finM.setCode(rs.getString(2));
        finM.addDescription(new DescriptionObject('X', (webLanguages == null ? new Language(languageID) : null), rs.getString(3)));
        productFM.add(finM);
      }
    } catch (Exception e) {
      // handle the error
      ExceptionHandlerServer.handle(e);
    } finally {
      // close all resources
      DbUtils.close(rs, stmt);
    }

    return productFM;
  }

  /**
   * Collects the distinct method ids from released contract products for the contract and product
   * whose ENDDATE is after the database's sysdate. Each id is then filled through loadInfo, one
   * further query per method. SQLException goes to the handler, and the list gathered so far is
   * returned.
   */
  public List<FinishingMethod> getAvailableFinishingMethodsForContractProduct(long contractID, long productID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<FinishingMethod> resultArrayList = new ArrayList<>();
    String sqlStatement = null;
    FinishingMethod fm;
    try {
      sqlStatement = "select distinct CP.FINISHINGMETHOD_ID\n" + "  from CONTRACTPRODUCT CP\n" + "  join CONTRACT C\n"
          + "    on CP.CONTRACT_ID = C.CONTRACT_ID\n" + " where C.CONTRACT_ID = ?\n" + "   and CP.RELEASED = 'Y'\n" + "   and CP.PRODUCT_ID = ?\n"
          + "   and CP.ENDDATE > sysdate\n";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, contractID);
      stmt.setLong(2, productID);

      rs = stmt.executeQuery();
      resultArrayList = new ArrayList<>(rs.getFetchSize());
      while (rs.next()) {
        fm = new FinishingMethod(rs.getLong(1));
        loadInfo(fm);
        resultArrayList.add(fm);
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return resultArrayList;
  }

  /**
   * The SQL has no bind parameters. The language id is written into the description subselect as
   * text, and both id conditions come from helper-generated IN lists over the two sets. Because
   * the product ids pass through prepareConditionsForSqlInSplitted, the product set is written
   * into the SQL as generated text.
   */
  public List<FinishingMethod> getCommonFinishingMethodsForMultipleProductsExcludingAlreadyFMs(Set<Long> productIDs, Set<Long> finishingMethodIDs)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<FinishingMethod> finishingMethods = new ArrayList<FinishingMethod>();

    try {
      String sqlStatement = "select distinct FM.FINISHINGMETHOD_ID,\r\n" + "       FM.CODE,\r\n"
          + getCFsDescriptionSubSelect("PFM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf(getSession().getCurrentLanguage().getID()))
          + "  from PRODUCTFINISHINGMETHOD PFM, FINISHINGMETHOD FM\r\n" + " where PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\r\n" + "      and "
          + prepareConditionsForSqlInSplitted("PFM.PRODUCT_ID", productIDs.stream().collect(Collectors.toList()), productIDs.size()) + "      and "
          + getEquivalentINStatement("PFM.FINISHINGMETHOD_ID", finishingMethodIDs.stream().collect(Collectors.toList()), false, false);

      stmt = con.prepareStatement(sqlStatement);
      rs = stmt.executeQuery();

      while (rs.next()) {
        int index = 1;
        FinishingMethod fm = new FinishingMethod(rs.getLong(index++));
        fm.setCode(rs.getString(index++));
        // Two increments leave index at 3, the description column.
        fm.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index)));
        finishingMethods.add(fm);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return finishingMethods;
  }

  /**
   * Finds product-list rows for the customer and product, with the given size or the "*" size, a
   * BM1RENTCPWMAX of 0, and active today with an inclusive end date. Each distinct method id is
   * filled through loadInfo. After a handled error, the methods collected so far are returned.
   */
  public List<FinishingMethod> getFinishingMethodsWithNoRentBM1CPWMax(long customerID, long productID, long sizeID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<FinishingMethod> resultArrayList = new ArrayList<FinishingMethod>();

    try {
      String sqlStatement = "select distinct PLPC.FINISHINGMETHOD_ID\n" + "  from PRODUCTLISTPERCUSTOMER PLPC\n"
          + " where PLPC.CUSTOMER_ID = ?\n" + "   and PLPC.PRODUCT_ID = ?\n" + "   and PLPC.SIZEDEFINITION_ID in (?, ?)\n"
          + "   and PLPC.BM1RENTCPWMAX = 0\n" + "   and PLPC.DATEACTIVE <= ?\n" + "   and PLPC.DATEINACTIVE >= ?";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, customerID);
      stmt.setLong(idx++, productID);
      stmt.setLong(idx++, sizeID);
      stmt.setLong(idx++, pdSizeDefinition.getSizeStarID());
      stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
      stmt.setDate(idx, Date.valueOf(LocalDate.now()));

      rs = stmt.executeQuery();
      while (rs.next()) {
        FinishingMethod fm = new FinishingMethod(rs.getLong(1));
        this.loadInfo(fm);
        resultArrayList.add(fm);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return resultArrayList;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return resultArrayList;
  }

  /**
   * Looks only at stock charges with no invoice header (NULL or 0). It matches product-list rows
   * for the same customer and product, with the charge's size or the "*" size, active at date and
   * started no later than the status-quo date. Rows are sorted by dateactive descending, and only
   * the first row is read, so the most recently started entry wins. Returns null when nothing
   * matches or an error was handled.
   */
  public FinishingMethod getFinishingMethodCodeDescriptionInfo(long customerID, SQStockCharge sqStockCharge, java.sql.Date date)
      throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    FinishingMethod finMethod = null;
    try {
      con = Transaction.getConnection();

      String sqlStatement =
          "select F.FINISHINGMETHOD_ID,\r\n" + "       F.CODE,\r\n" + "       NVL((select FD.DESCRIPTION\r\n" + "             from FINISHINGMETHOD_DESC FD\r\n"
              + "            where FD.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID\r\n" + "              and FD.LANGUAGE_ID = C.LANGUAGE_ID\r\n"
              + "            fetch first 1 ROWS only),\r\n" + "           (select FD.DESCRIPTION\r\n" + "              from FINISHINGMETHOD_DESC FD\r\n"
              + "             where FD.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID\r\n" + "               and FD.LANGUAGE_ID = ?\r\n"
              + "             fetch first 1 ROWS only))\r\n" + "  from SQSTOCKCHARGE          SQ,\r\n" + "       STATUSQUOHEADER        SQH,\r\n"
              + "       PRODUCTLISTPERCUSTOMER PLPC,\r\n" + "       FINISHINGMETHOD        F,\r\n" + "       CUSTOMER               C\r\n"
              + " where NVL(SQ.INVOICEHEADER_ID, 0) = 0\r\n" + "   and SQ.STATUSQUOHEADER_ID = SQH.STATUSQUOHEADER_ID\r\n"
              + "   and SQ.PRODUCT_LINK_ID = PLPC.PRODUCT_ID\r\n" + "   and SQ.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\r\n"
              + "   and (PLPC.SIZEDEFINITION_ID = SQ.SIZEDEFINITION_LINK_ID or\r\n"
              + "        PLPC.SIZEDEFINITION_ID =\r\n"
              + "        (select S.SIZEDEFINITION_ID from SIZEDEFINITION S where S.CODE = '*'))\r\n"
              + "   and PLPC.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID\r\n" + "   and C.CUSTOMER_ID = SQ.CUSTOMER_LINK_ID\r\n"
              + "   and (PLPC.DATEACTIVE <= ?  and PLPC.DATEACTIVE <= SQH.STATUSQUODATE)\r\n" + "   and PLPC.DATEINACTIVE > ?\r\n"
              + "   and SQ.SQSTOCKCHARGE_ID = ?\r\n" + "   and SQ.CUSTOMER_LINK_ID = ?\r\n" + "   and SQ.PRODUCT_LINK_ID = ?\r\n"
              + "   and SQ.SIZEDEFINITION_LINK_ID = ?\r\n" + " order by PLPC.DATEACTIVE desc";

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;
      // The session language is the fallback argument of NVL, used when no description exists in
      // the customer's language. It is bound first because it sits in the select list.
      stmt.setLong(index++, getSession().getCurrentLanguage().getID());
      stmt.setDate(index++, date);
      stmt.setDate(index++, date);
      stmt.setLong(index++, sqStockCharge.getID());
      stmt.setLong(index++, customerID);
      stmt.setLong(index++, sqStockCharge.getProduct().getID());
      stmt.setLong(index, sqStockCharge.getSizeDefinition().getID());

      rs = stmt.executeQuery();

      if (!rs.next()) {
        return finMethod;
      }

      index = 1;

      finMethod = new FinishingMethod(rs.getLong(index++));
      finMethod.setCode(rs.getString(index++));
      finMethod.setDescription(rs.getString(index));

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return finMethod;
  }

  /**
   * COALESCE picks the first id whose description matches in the web user language, then in the
   * plant language, then in any language. Example: a text present only in the plant language
   * returns the id found by the second subquery. The outer query repeats once per matching
   * description row, and only the first row is read.
   */
  public long getFinishingMethodIdByDescription(String fmDescription, WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement =
          "select coalesce((select FM.FINISHINGMETHOD_ID \n"
              + "                  from FINISHINGMETHOD FM \n"
              + "                  join FINISHINGMETHOD_DESC FMD \n"
              + "                    on FM.FINISHINGMETHOD_ID = FMD.FINISHINGMETHOD_ID \n"
              + "                 where FMD.LANGUAGE_ID = ? \n"
              + "                   and FMD.DESCRIPTION = ? \n"
              + "                 fetch first row only), \n"
              + "                (select FM.FINISHINGMETHOD_ID \n"
              + "                   from FINISHINGMETHOD FM \n"
              + "                   join FINISHINGMETHOD_DESC FMD \n"
              + "                     on FM.FINISHINGMETHOD_ID = FMD.FINISHINGMETHOD_ID \n"
              + "                  where FMD.LANGUAGE_ID = ? \n"
              + "                    and FMD.DESCRIPTION = ? \n"
              + "                  fetch first row only), \n"
              + "                (select FM.FINISHINGMETHOD_ID \n"
              + "                   from FINISHINGMETHOD FM \n"
              + "                   join FINISHINGMETHOD_DESC FMD \n"
              + "                     on FM.FINISHINGMETHOD_ID = FMD.FINISHINGMETHOD_ID \n"
              + "                  where FMD.DESCRIPTION = ? \n"
              + "                  fetch first row only)) \n"
              + "  from FINISHINGMETHOD FM \n"
              + "  join FINISHINGMETHOD_DESC FMD \n"
              + "    on FM.FINISHINGMETHOD_ID = FMD.FINISHINGMETHOD_ID \n"
              + " where FMD.DESCRIPTION = ?";

      stmt = con.prepareStatement(sqlStatement);

      long webuserLanguageId = webLanguagesDTO.getWebUserLanguageID();
      long webuserPlantLanguageId = webLanguagesDTO.getWebUserPlantLanguageID();
      int idx = 1;

      stmt.setLong(idx++, webuserLanguageId);
      stmt.setString(idx++, fmDescription);
      stmt.setLong(idx++, webuserPlantLanguageId);
      stmt.setString(idx++, fmDescription);
      stmt.setString(idx++, fmDescription);
      stmt.setString(idx, fmDescription);

      rs = stmt.executeQuery();

      // The outer WHERE matches the description in any language, so an empty result means no
      // language has this text.
      if (!rs.next()) {
        return -1;
      }

      return rs.getLong(1);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return -1;
  }
}
