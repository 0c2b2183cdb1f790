/*
 * Stores and reads standard inventory rows, one product allocation per wearer function, and
 * handles what follows a write. The insert, update and delete SQL go to the PDPOChild base class,
 * and create and store bind their parameters in that same column order. After a create or store,
 * the default prices are saved and, for customers that use a garment dispenser, a GDTransaction is
 * written. Prices come from one of two places. When the customer's garmentrentspecification is 6,
 * takePriceFromPLPC sets the wearer function's customer and getPriceFromPLPC then looks up the
 * customer product price. Otherwise they are DefaultWearerInvPrice rows. A report feed, an upload
 * list and RA DTO exports read the same table.
 */
package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.contract.ContractStdInventory;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.DefaultWearerInvPrice;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.StandardInventory;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDSeason;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProduct;
import obvatia.dto.ra.StandardInventoryDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDStandardInventory extends PDPOChild<StandardInventory> {
	
  /**
   * Helper DAOs for default prices, the product's process business unit, product details, garment
   * dispenser codes, finishing methods and seasons; the bodies below call them without a null
   * check.
   */
  private PDDefaultWearerInvPrice pdDefaultWearerInvPrice;
  private PDCustomerActivities pdCustomerActivities;
  private PDProduct pdProduct;
  private PDGarmentDispenser pdGarmentDispenser;
  private PDCustomerGarmentDispenser pdCustomerGarmentDispenser;
  private PDFinishingMethod pdFinishingMethod;
  private PDSeason pdSeason;
  
  public PDStandardInventory() {
    // The insert lists 13 columns in the order that both create methods bind as 1 to 13. The
    // update sets 12 columns and takes the id as its 13th parameter, which matches the index
    // sequence in store.
    super("insert into STANDARDINVENTORY (standardinventory_id, wearerfunction_id, product_id, "
      + "emblemtemplate_id, putinuse, changesperweek, systemuser_id, timestamp, dispensecredit, "
      + "season_id, seasonchangemode, finishingmethod_id, fmchangemode) values (" + getParams(13) + ")",
      
      "update STANDARDINVENTORY set wearerfunction_id = ?, product_id = ?, emblemtemplate_id = ?, putinuse = ?, "
      + " \tchangesperweek = ?, systemuser_id = ?, timestamp = ?, dispensecredit = ? "
      + ",season_id = ?, seasonchangemode = ?, finishingmethod_id = ?, fmchangemode =? "
      + "  where standardinventory_id = ? ",
      
      "delete from STANDARDINVENTORY where standardinventory_id = ?");
      
    // LOAD reads the same 13 columns in the same order, and load reads them back by those fixed
    // positions 1 to 13.
    LOAD = "select standardinventory_id, wearerfunction_id, product_id, emblemtemplate_id, putinuse, changesperweek \t"
      + ", systemuser_id, timestamp, dispensecredit, season_id, seasonchangemode, finishingmethod_id,"
      + " fmchangemode from STANDARDINVENTORY where standardinventory_id = ? ";
  } // constructor
  
  /**
   * Resolves the status id for group "GD" and code "10" in the session locale. On any failure it
   * only logs and returns null, so the GD transaction is still created, just with a null status.
   */
  private Status getStatusNewGD() {
    Status statusNewGD = null;
    try {
      statusNewGD = new Status(appServerCache.getStatusID("GD", "10", getSession().getLocale()));
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "");
    } //catch
    return statusNewGD;
  }
  
  /**
   * Same as the two-argument form, but each product is loaded in full through genericLoad instead
   * of the minimal code and description.
   */
  @Override
  public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
    return getCollection(sc, false);
  }

  /**
   * Runs the joined query, appends the criteria's WHERE text, and turns each row into a
   * StandardInventory with emblem, season, finishing method, prices and product filled in. Each
   * row also triggers further lookups: the emblem load, the price queries and the product load.
   */
  public ArrayList getCollection(SelectionCriteria sc, boolean minimalInfoForProduct) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    try {      
        // Season, season type and its description are joined inside one left join. If no
        // season-type description exists in the session language, columns 14 to 17 come back NULL
        // even though SEASON_ID is set. Finishing method descriptions use their own inner left
        // join, so a missing description leaves only column 19 NULL.
        String sqlStatement = "SELECT A.STANDARDINVENTORY_ID,\n"
        + "       A.WEARERFUNCTION_ID,\n"
        + "       A.PRODUCT_ID,\n"
        + "       A.EMBLEMTEMPLATE_ID,\n"
        + "       A.PUTINUSE,\n"
        + "       A.CHANGESPERWEEK,\n"
        + "       A.SYSTEMUSER_ID,\n"
        + "       A.TIMESTAMP,\n"
        + "       A.DISPENSECREDIT,\n"
        + "       A.SEASON_ID,\n"
        + "       A.SEASONCHANGEMODE,\n"
        + "       A.FINISHINGMETHOD_ID,\n"
        + "       A.FMCHANGEMODE,\n"
        + "       S.CODE,\n"
        + "       ST.SEASONTYPE_ID,\n"
        + "       ST.CODE,\n"
        + "       SD.DESCRIPTION,\n"
        + "       FM.CODE,\n"
        + "       FMD.DESCRIPTION\n"
        + "  FROM STANDARDINVENTORY A\n"
        + "  LEFT OUTER JOIN(SEASON S\n"
        + "                  JOIN SEASONTYPE ST\n"
        + "                    ON ST.SEASONTYPE_ID = S.SEASONTYPE_ID\n"
        + "                  join seasontype_desc sd\n"
        + "                    on sd.seasontype_id = st.seasontype_id\n"
        + "                   and sd.language_id = ?) \n" 
        + "  ON S.SEASON_ID = A.SEASON_ID\n"
        + "  LEFT OUTER JOIN(FINISHINGMETHOD FM\n"
        + "               LEFT OUTER JOIN FINISHINGMETHOD_DESC FMD\n"
        + "                    ON FMD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n"
        + "                   and fmd.language_id = ?) \n" 
        + "  ON FM.FINISHINGMETHOD_ID = A.FINISHINGMETHOD_ID";
      String sqlWhere = this.getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" where " + sqlWhere);
      }
      stmt = con.prepareStatement(sqlStatement);
      // The session language id fills the two language placeholders inside the joins. The criteria
      // variables therefore start binding at index 3.
      int index = 1;
      long languageID = this.getSession().getCurrentLanguage().getID();
      stmt.setLong(index++, languageID);
      stmt.setLong(index++, languageID);
      if (sqlWhere != null) {
        this.doBindVariables(index, stmt, sc);
      }
      rs = stmt.executeQuery();
      // The fetch size is only the starting capacity; the list grows as rows are added.
      al = new ArrayList(rs.getFetchSize());
      int idx;
      while (rs.next()) {
        idx = 1;
        long id = rs.getLong(idx++);
        StandardInventory standardinventory = new StandardInventory(id);
        standardinventory.setWearerFunction(new WearerFunction(rs.getLong(idx++)));
        standardinventory.setProduct(new Product(rs.getLong(idx++)));
        long id4 = rs.getLong(idx++);
        // wasNull must be checked right after getLong, because getLong returns 0 for NULL. A NULL
        // emblem id therefore becomes a null reference rather than an EmblemTemplate with id 0.
        if (rs.wasNull()) {
          standardinventory.setEmblemTemplate(null);
        } else {
          standardinventory.setEmblemTemplate(new EmblemTemplate(id4));
          this.genericLoad(standardinventory.getEmblemTemplate());
        }
        standardinventory.setPutInUse(rs.getInt(idx++));
        standardinventory.setChangesPerWeek(rs.getShort(idx++));
        standardinventory.setSystemUserID(rs.getLong(idx++));
        standardinventory.setTimestamp(rs.getTimestamp(idx++));
        standardinventory.setDispenseCredit(rs.getInt(idx++));
        // Records the dispense credit as read. actionsAfterStore compares against it and writes a
        // type 41 GD transaction only when the credit has changed.
        standardinventory.setPrevDispenseCredit(standardinventory.getDispenseCredit());
        long id2 = rs.getLong(idx++);
        if (!rs.wasNull()) {
        	standardinventory.setSeason(new Season(id2));
        } else {
        	standardinventory.setSeason(null);
        }
        standardinventory.setSeasonChangeMode(rs.getInt(idx++));
        id2 = rs.getLong(idx++);
        if (!rs.wasNull()) {
        	standardinventory.setFinishingMethod(new FinishingMethod(id2));
        } else {
        	standardinventory.setFinishingMethod(null);
        }
        standardinventory.setFmChangeMode(rs.getInt(idx++));
        // The season columns 14 to 17 are consumed only when a season is present. Otherwise idx
        // jumps by 4, for example from 14 to 18, so the finishing method code and description are
        // still read from 18 and 19.
        if (standardinventory.getSeason() != null) {
            standardinventory.getSeason().setCode(rs.getString(idx++));
            standardinventory.getSeason().setSeasonType(new SeasonType(rs.getLong(idx++)));
            standardinventory.getSeason().getSeasonType().setCode(rs.getString(idx++));
            standardinventory.getSeason().getSeasonType().addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(idx++)));
        } else {
        	idx += 4;
        }
        if (standardinventory.getFinishingMethod() != null) {
        	standardinventory.getFinishingMethod().setCode(rs.getString(idx++));
        	standardinventory.getFinishingMethod().addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(idx++)));
        }
        // set prices
        if (this.takePriceFromPLPC(standardinventory)) {
            standardinventory.setActualPrice(this.getPriceFromPLPC(standardinventory));
        } else {
            standardinventory.setDefaultPrices(this.genericLoadAll(id, DefaultWearerInvPrice.class));
            standardinventory.setActualPrice(this.pdDefaultWearerInvPrice.getActualPrice(id));
        } //else
        // In minimal mode the product gets only its code, read through HelperService, and one
        // description in the current language. Otherwise the product is loaded in full.
        if (minimalInfoForProduct) {
          long productID = standardinventory.getProduct().getID();
          String code = (String)HelperService.getObjectByCode("PRODUCT", "CODE", 1, new String[]{"PRODUCT_ID"}, new Object[]{Long.valueOf(productID)});
          Product product = new Product(productID);
          product.setCode(code);
          DescriptionObject descriptionObject = new DescriptionObject();
          descriptionObject.setLanguage(this.getSession().getCurrentLanguage());
          descriptionObject.setDescription(this.pdProduct.getDescription(productID, languageID));
          product.setAllDescriptions(Arrays.asList(new DescriptionObject[]{descriptionObject}));
          standardinventory.setProduct(product);
        } else {
          this.genericLoad(standardinventory.getProduct());
        } //else
        al.add(standardinventory);
      } //while
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    } //finally
    return al;
  }
  
  @Override
  protected void actionsAfterCreate(StandardInventory obj) throws ServerArchipelException {
    StandardInventory si = obj;
    this.genericStoreAll(si.getID(), si.getDefaultPrices(), DefaultWearerInvPrice.class);
    if (si.getWearerFunction().getCustomer() != null 
    		&& si.getWearerFunction().getCustomer().isUsesGarmentDispenser()) { // if true, create new transaction
    	this.createGDTransactionsForWearerFunction(si, si.getWearerFunction().getCustomer().getID(), 
    			si.getWearerFunction().getCode(), 40);
    } //if
  }

  @Override
  protected void actionsAfterStore(StandardInventory obj) throws ServerArchipelException {
    StandardInventory si = obj;
    this.genericStoreAll(si.getID(), si.getDefaultPrices(), DefaultWearerInvPrice.class);    
    if (si.getWearerFunction().getCustomer() != null 
    		&& si.getWearerFunction().getCustomer().isUsesGarmentDispenser()
    		&& si.getPrevDispenseCredit() != si.getDispenseCredit()) { // if true, create new transaction
    	this.createGDTransactionsForWearerFunction(si, si.getWearerFunction().getCustomer().getID(), 
    			si.getWearerFunction().getCode(), 41);
    } //if
  }
  
  @Override
  public void load(StandardInventory obj) throws ServerArchipelException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      conn = Transaction.getConnection();
      stmt = conn.prepareStatement(this.LOAD);
      StandardInventory standardinventory = obj;
      stmt.setLong(1, standardinventory.getID());
      rs = stmt.executeQuery();
      // No row for the id raises an SQLException with vendor code 1403, and the catch below hands
      // it to ExceptionHandlerServer.
      if (rs.next()) {
        long id2 = rs.getLong(2);
        standardinventory.setWearerFunction(new WearerFunction(id2));
        long id3 = rs.getLong(3);
        standardinventory.setProduct(new Product(id3));
        long id4 = rs.getLong(4);
        if (rs.wasNull()) {
          standardinventory.setEmblemTemplate(null);
        } else {
          standardinventory.setEmblemTemplate(new EmblemTemplate(id4));
        }
        standardinventory.setPutInUse(rs.getInt(5));
        standardinventory.setChangesPerWeek(rs.getShort(6));
        standardinventory.setSystemUserID(rs.getLong(7));
        standardinventory.setTimestamp(rs.getTimestamp(8));
        standardinventory.setDispenseCredit(rs.getInt(9));
        // Column 9 is read into both the dispense credit and its previous value, so an unchanged
        // credit leads actionsAfterStore to skip the GD transaction.
        standardinventory.setPrevDispenseCredit(rs.getInt(9));
        long id = rs.getLong(10);
        if (!rs.wasNull()) {
        	standardinventory.setSeason(new Season(id));
        } else {
        	standardinventory.setSeason(null);
        }
        standardinventory.setSeasonChangeMode(rs.getInt(11));
        id = rs.getLong(12);
        if (!rs.wasNull()) {
        	standardinventory.setFinishingMethod(new FinishingMethod(id));
        } else {
        	standardinventory.setFinishingMethod(null);
        }
        standardinventory.setFmChangeMode(rs.getInt(13));
        // On the PLPC path the looked-up price also becomes a one-element default-price list, or
        // null when no price is found. On the other path only the stored default prices are
        // loaded, and the actual price is left as it was.
        if (this.takePriceFromPLPC(standardinventory)) {
            standardinventory.setActualPrice(this.getPriceFromPLPC(standardinventory));
            if (standardinventory.getActualPrice() != null) {
                ArrayList prices = new ArrayList();
                prices.add(standardinventory.getActualPrice());
                standardinventory.setDefaultPrices(prices);
            } else {
            	standardinventory.setDefaultPrices(null);
            }
        } else {
            standardinventory.setDefaultPrices(this.genericLoadAll(standardinventory.getID(), DefaultWearerInvPrice.class));
        }
        // Replaces the id-only product with the minimal product info. The season and finishing
        // method objects are then filled in place.
        standardinventory.setProduct(this.pdProduct.getProductMinimalInfo(standardinventory.getProduct().getID()));
        if (standardinventory.getFinishingMethod() != null) {
          this.pdFinishingMethod.loadFinishingMethodCodeAndDesc(standardinventory.getFinishingMethod());
        } //if
        if (standardinventory.getSeason() != null) {
          this.pdSeason.loadSeasonMinInfo(standardinventory.getSeason());
        }
      } else {
        throw new SQLException("", "", 1403);
      } //else
    } catch (SQLException ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      try {
        DbUtils.close(rs, stmt);
      } catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      } //catch
    } //finally
  }
  
  @Override
  public long create(PreparedStatement stmt, StandardInventory obj, long sysUserID) throws Exception {
    long id = 0;
    StandardInventory standardinventory = obj;
    id = getTableNextID(Transaction.getConnection(), "STANDARDINVENTORY");
    stmt.setLong(1, id);
    obj.setID(id);
    stmt.setLong(2, standardinventory.getWearerFunction().getID());
    stmt.setLong(3, standardinventory.getProduct().getID());
    if (standardinventory.getEmblemTemplate() == null) {
      // NULL as NUMERIC, the same type the other nullable id columns use.
      stmt.setNull(4, Types.NUMERIC);
    } else {
      stmt.setLong(4, standardinventory.getEmblemTemplate().getID());
    }
    stmt.setInt(5, standardinventory.getPutInUse());
    stmt.setShort(6, standardinventory.getChangesPerWeek());
    stmt.setLong(7, sysUserID);
    stmt.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
    stmt.setInt(9, standardinventory.getDispenseCredit());
    // Season and finishing method follow the same NULL handling as the emblem template: a missing
    // object is written as NUMERIC NULL.
    if (standardinventory.getSeason() == null) {
    	stmt.setNull(10, Types.NUMERIC);
    } else {
    	stmt.setLong(10, standardinventory.getSeason().getID());
    }
    stmt.setInt(11, standardinventory.getSeasonChangeMode());
    if (standardinventory.getFinishingMethod() == null) {
    	stmt.setNull(12, Types.NUMERIC);
    } else {
    	stmt.setLong(12, standardinventory.getFinishingMethod().getID());
    }
    stmt.setInt(13, standardinventory.getFmChangeMode());
    stmt.execute();
    return id;
  }
  
  @Override
  public long create(PreparedStatement stmt, long parentID, StandardInventory obj, long sysUserID) throws SQLException {
    long id = 0;
    // The ContractStdInventory id is captured before obj.setID below overwrites it with the new
    // STANDARDINVENTORY id. Both ids are needed for the link row.
    long contractStdInventoryID = (obj instanceof ContractStdInventory ? ((ContractStdInventory)obj).getID() : 0);
    StandardInventory standardinventory = obj;
    try {
      // A failure to get the next id is rethrown as an SQLException carrying the resource message
      // msgFail_to_get_nextID, to match this method's throws clause.
      id = getTableNextID(Transaction.getConnection(), "STANDARDINVENTORY");
    } catch (Exception ex) {
      throw new SQLException(this.getResourceBundle().getString("msgFail_to_get_nextID"), ex);
    } //catch
    stmt.setLong(1, id);
    obj.setID(id);
    stmt.setLong(2, parentID);
    stmt.setLong(3, standardinventory.getProduct().getID());
    if (standardinventory.getEmblemTemplate() == null) {
      stmt.setNull(4, Types.NUMERIC);
    } else {
      stmt.setLong(4, standardinventory.getEmblemTemplate().getID());
    }
    stmt.setInt(5, standardinventory.getPutInUse());
    stmt.setShort(6, standardinventory.getChangesPerWeek());
    stmt.setLong(7, sysUserID);
    stmt.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
    stmt.setInt(9, standardinventory.getDispenseCredit());
    if (standardinventory.getSeason() == null) {
    	stmt.setNull(10, Types.NUMERIC);
    } else {
    	stmt.setLong(10, standardinventory.getSeason().getID());
    }
    stmt.setInt(11, standardinventory.getSeasonChangeMode());
    if (standardinventory.getFinishingMethod() == null) {
    	stmt.setNull(12, Types.NUMERIC);
    } else {
    	stmt.setLong(12, standardinventory.getFinishingMethod().getID());
    }
    stmt.setInt(13, standardinventory.getFmChangeMode());
    stmt.execute();
    // Only ContractStdInventory instances with a positive id get a CONTRACTSTDINVENTORYCUST row
    // linking them to the new standard inventory. It is written after the main insert, so the new
    // id already exists.
    if (contractStdInventoryID > 0) {
      this.createContractStdInventoryCust(contractStdInventoryID, standardinventory.getID());
    }
    return id;
  }
  
  @Override
  public void store(PreparedStatement stmt, StandardInventory obj, long sysUserID) throws Exception {
    this.store(stmt, obj.getWearerFunction().getID(), obj, sysUserID);
  }
  
  @Override
  public void store(PreparedStatement stmt, long parentID, StandardInventory obj, long sysUserID) throws SQLException {
    StandardInventory standardinventory = obj;
    int index = 1;
    stmt.setLong(index++, parentID);
    stmt.setLong(index++, standardinventory.getProduct().getID());
    if (standardinventory.getEmblemTemplate() == null) {
      stmt.setNull(index++, Types.NUMERIC);
    } else {
      stmt.setLong(index++, standardinventory.getEmblemTemplate().getID());
    }
    stmt.setInt(index++, standardinventory.getPutInUse());
    stmt.setShort(index++, standardinventory.getChangesPerWeek());
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    stmt.setInt(index++, standardinventory.getDispenseCredit());
    if (standardinventory.getSeason() == null) {
    	stmt.setNull(index++, Types.NUMERIC);
    } else {
    	stmt.setLong(index++, standardinventory.getSeason().getID());
    }
    stmt.setInt(index++, standardinventory.getSeasonChangeMode());
    if (standardinventory.getFinishingMethod() == null) {
    	stmt.setNull(index++, Types.NUMERIC);
    } else {
    	stmt.setLong(index++, standardinventory.getFinishingMethod().getID());
    }
    stmt.setInt(index++, standardinventory.getFmChangeMode());
    stmt.setLong(index++, obj.getID());
    int rows = stmt.executeUpdate();
    if (rows == 0) {
      throw new SQLException("", "", 1403);
    }
  }
  
  @Override
  public ArrayList loadAll(long wearerFunctionID) throws ServerArchipelException {
    return this.loadAll(wearerFunctionID, false);
  }
  
  /**
   * Builds criteria on wearerfunction_id; getDBColumnByProperty maps that name to
   * A.WEARERFUNCTION_ID when the WHERE text is built. The result then goes through getCollection,
   * so prices and product are resolved the same way.
   */
  public ArrayList loadAll(long wearerFunctionID, boolean minimalInfo) throws ServerArchipelException {
    SelectionCriteria sc = new SelectionCriteria();
    sc.addCondition("wearerfunction_id", 1, Long.valueOf(wearerFunctionID), 9);
    return this.getCollection(sc, minimalInfo);
  }
  
  /**
   * A plain single-table read per wearer function. It does no emblem or product loading and no
   * PLPC check, and it does not set prevDispenseCredit. Prices always come from the
   * DefaultWearerInvPrice rows.
   */
  public ArrayList getStdInventories(long wearerFunctionID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    try {
      String sqlStatement = "SELECT STANDARDINVENTORY_ID,WEARERFUNCTION_ID,PRODUCT_ID,EMBLEMTEMPLATE_ID,PUTINUSE,CHANGESPERWEEK, "
    		  + "SYSTEMUSER_ID,TIMESTAMP,DISPENSECREDIT,SEASON_ID, SEASONCHANGEMODE, FINISHINGMETHOD_ID, FMCHANGEMODE "
    		  + "FROM STANDARDINVENTORY WHERE WEARERFUNCTION_ID = ? ";
      
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerFunctionID);
      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        long id = rs.getLong(1);
        StandardInventory standardinventory = new StandardInventory(id);
        standardinventory.setWearerFunction(new WearerFunction(rs.getLong(2)));
        standardinventory.setProduct(new Product(rs.getLong(3)));
        long id4 = rs.getLong(4);
        if (rs.wasNull()) {
          standardinventory.setEmblemTemplate(null);
        } else {
          standardinventory.setEmblemTemplate(new EmblemTemplate(id4));
        }
        standardinventory.setPutInUse(rs.getInt(5));
        standardinventory.setChangesPerWeek(rs.getShort(6));
        standardinventory.setSystemUserID(rs.getLong(7));
        standardinventory.setTimestamp(rs.getTimestamp(8));
        standardinventory.setDispenseCredit(rs.getInt(9));
        // The prices are loaded while id still holds the row's STANDARDINVENTORY_ID. The next
        // lines reuse id for the season and finishing method ids, so moving these calls below them
        // would load prices for the wrong id.
        standardinventory.setDefaultPrices(this.genericLoadAll(id, DefaultWearerInvPrice.class));
        standardinventory.setActualPrice(this.pdDefaultWearerInvPrice.getActualPrice(id));
        id = rs.getLong(10);
        if (!rs.wasNull()) {
        	standardinventory.setSeason(new Season(id));
        } else {
        	standardinventory.setSeason(null);
        }
        standardinventory.setSeasonChangeMode(rs.getInt(11));
        id = rs.getLong(12);
        if (!rs.wasNull()) {
        	standardinventory.setFinishingMethod(new FinishingMethod(id));
        } else {
        	standardinventory.setFinishingMethod(null);
        }
        standardinventory.setFmChangeMode(rs.getInt(13));
        al.add(standardinventory);
      } //while
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    } //finally
    return al;
  }
  
	/**
	 * Returns a lightweight list for one wearer function: id, wearer function, dispense credit and
	 * product with code and legacy code. The inner join with PRODUCT drops rows whose product is
	 * not found. The result is an empty list, not null, when nothing matches.
	 */
	public List<StandardInventory> getStdInventoriesForInitialUpload(long wearerFunctionID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<StandardInventory> al = new ArrayList<StandardInventory>();
		try {
			String sqlStatement = "SELECT S.STANDARDINVENTORY_ID, S.WEARERFUNCTION_ID, S.DISPENSECREDIT, "
					+ " S.PRODUCT_ID, P.CODE, P.LEGACYPRODUCTCODE "
					+ " FROM STANDARDINVENTORY S, PRODUCT P "
					+ " WHERE S.WEARERFUNCTION_ID = ? "
					+ "       AND P.PRODUCT_ID = S.PRODUCT_ID ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerFunctionID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				long id = rs.getLong(1);
				StandardInventory standardinventory = new StandardInventory(id);
				standardinventory.setWearerFunction(new WearerFunction(rs.getLong(2)));
				standardinventory.setDispenseCredit(rs.getInt(3));
				Product p = new Product(rs.getLong(4));
				p.setCode(rs.getString(5));
				p.setLegacyProductCode(rs.getString(6));
				standardinventory.setProduct(p);
				al.add(standardinventory);
			} // while
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		} // finally
		return al;
	}
  
  @Override
  protected String getErrorMessage(PersistentObject po) {
    // The message is the resource text for StandardInventory with the id appended directly.
    StandardInventory si = (StandardInventory)po;
    return this.getResourceBundle().getString("StandardInventory") + si.getID();
  }
  
  @Override
  protected long getParentID(PersistentObject po) {
    StandardInventory si = (StandardInventory)po;
    return si.getWearerFunction().getID();
  }
  
  @Override
  public String getDBColumnByProperty(String property) {
    if ("wearerfunction_id".equals(property) || property.equals("wearerFunction")) {
      return "A.WEARERFUNCTION_ID";
    }
    if (property.equals("product")) {
      return "A.PRODUCT_ID";
    }
    throw new IllegalArgumentException("Wrong property : " + property);
  }
  
  /**
   * Gives one StandardInventory per product of the wearer function, holding only the product id
   * and code and the summed PUTINUSE. The objects have no id. If the handler returns after an
   * error, the method returns null.
   */
  public ArrayList getStdInventoryWFTotal(long wearerFunctionID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select SI.PRODUCT_ID, P.CODE, SUM(SI.PUTINUSE) from STANDARDINVENTORY SI, PRODUCT P "
      	+ "where SI.WEARERFUNCTION_ID = ? and SI.PRODUCT_ID = P.PRODUCT_ID group by SI.PRODUCT_ID, P.CODE";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerFunctionID);
      rs = stmt.executeQuery();
      ArrayList result = new ArrayList();
      while (rs.next()) {
        StandardInventory si = new StandardInventory();
        si.setProduct(new Product(rs.getLong(1)));
        si.getProduct().setCode(rs.getString(2));
        si.setPutInUse(rs.getInt(3));
        result.add(si);
      }
      return result;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }
  
  /**
   * Builds report parameters in three passes and returns the run id from ReportParamCreator. It
   * returns -1 when there are no rows or on a handled error.
   */
  public long getStdInventoryForReport(Date date) throws ServerArchipelException {
	  PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
	  Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // For every standard inventory row, the subquery counts wearer employments in the same
      // function whose wearer belongs to the function's customer and is active on the given date.
      // The date is bound twice, once for each side of the active range.
      String sqlStatement = "SELECT SI.STANDARDINVENTORY_ID, (select count(xx.weareremployment_id) "
        + "from weareremployment xx, wearer yy where xx.wearer_id= yy.wearer_id and yy.customer_id= WEF.customer_id and yy.dateinactive >= ? and yy.dateactive <= ? and "
        + "xx.wearerfunction_id = wef.wearerfunction_id group by yy.customer_id) countfunctionempl, "
        + "SI.wearerfunction_id, SI.product_id, wef.customer_id from STANDARDINVENTORY SI, WEARERFUNCTION wef "
        + "WHERE WEF.WEARERFUNCTION_ID = SI.WEARERFUNCTION_ID order by SI.WEARERFUNCTION_ID ";
      
      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1, date);
      stmt.setDate(2, date);
      rs = stmt.executeQuery();
      ReportParam rp;
      List stdInv = new ArrayList();
      long reportRunID = 0;
      while (rs.next()) {
         long stdID = rs.getLong(1);
         long count = rs.getLong(2);
         long wearerFunctionID = rs.getLong(3);
         long productID = rs.getLong(4);
         long customerID = rs.getLong(5);
         // The price is the customer product price at the report date. A result of -999 is stored
         // as 0.0. Later passes read number2 as the wearer function, number3 as the price and
         // number4 as the product.
         double price = pdPrices.findCustomerProductPrice(customerID, productID, date);
         if (price == -999) {
           price = 0.0;
         }
         rp = new ReportParam(stdID, 0, "", count, wearerFunctionID, price, productID, 0.0);
         stdInv.add(rp);
      } //while
      if (stdInv.isEmpty() || stdInv == null) {
        reportRunID = -1;
      } else {
      List returnedList = new ArrayList();
      // The first statement and result set are closed here because the loop below reuses both
      // variables. The finally block only closes the last pair.
      stmt.close();
      rs.close();
      sqlStatement = "";
      for(Iterator it = stdInv.iterator(); it.hasNext();) {
        rp = (ReportParam)it.next();
        long wearerFunctionID = rp.getNumber2Value();
        double price = rp.getNumber3Value();
        long productID = rp.getNumber4Value();
        // For each parameter, the query returns one row per standard inventory with the same
        // wearer function and product, each holding that row's PUTINUSE times the price. Summing
        // them gives, for example, 2.5 × (4 + 6) = 25.0 stored as number5.
        sqlStatement = "select (select sum(s.putinuse)*(?) from standardinventory s "
        + " where s.standardinventory_id = sty.standardinventory_id "
        + " group by s.product_id) sum1,  sty.product_id from standardinventory sty "
        + " where sty.wearerfunction_id = ? and  sty.product_id = ? ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setDouble(1, price);
        stmt.setLong(2, wearerFunctionID);
        stmt.setLong(3, productID);
        rs = stmt.executeQuery();
        double sum1 = 0;
        while (rs.next()) {
          sum1 += rs.getDouble(1);
        }
        rp.setNumber5Value(sum1);
        returnedList.add(rp);
        stmt.close();
        rs.close();
      } // for
      stdInv = returnedList;
      } //else
      if (stdInv.isEmpty() || stdInv == null) {
        reportRunID = -1;
      } else {
      // The first query ordered rows by WEARERFUNCTION_ID, and pass two kept that order. Each run
      // of consecutive entries for one wearer function is therefore found with j. Every entry in
      // the run gets the run total in number5; for example, 25.0 and 40.0 for the same function
      // both become 65.0.
      List returnedList = new ArrayList();
      int leng = stdInv.size();
      for (int k = 0; k < leng;) {
        rp = (ReportParam)stdInv.get(k);
        long wfid = rp.getNumber2Value();
        double sumPerWearerFunction = rp.getNumber5Value();
        int j = k + 1;
        ReportParam rp1;
        if (j < leng) {
          rp1 = (ReportParam)stdInv.get(j);
        } else {
          rp1 = null;
        } //else
        while (j < leng && rp1.getNumber2Value() == wfid) {
          sumPerWearerFunction += rp1.getNumber5Value();
          if (++j < leng) {
            rp1 = (ReportParam)stdInv.get(j);
          } else {
            rp1 = null;
          } //else
        }
        for (int jj = k; jj < j; jj++) {
          ReportParam rp2 = (ReportParam)stdInv.get(jj);
          rp2.setNumber5Value(sumPerWearerFunction);
          returnedList.add(rp2);
        }
        // k jumps to the first entry of the next wearer function, so each entry is visited once
        // and appears once in returnedList.
        k = j;
      }
      stdInv = returnedList;
      } //else
      if (reportRunID != -1) {
        reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(stdInv);
      } //if
      return reportRunID;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return -1;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }
  
  /**
   * return true if the prices should be taken from the PLPC
   */
  public boolean takePriceFromPLPC(StandardInventory standardInventory) throws ServerArchipelException {
  	  // Reads the wearer function's customer and garment rent specification and replaces the
  	  // wearer function's customer with a new Customer holding that id. Returns true only when the
  	  // specification is 6. It returns false when no row is found or when the handler returns
  	  // after an error.
  	  Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
          String sqlStatement = null;
          sqlStatement = "select c.customer_id,c.garmentrentspecification from wearerfunction wf, customer c " +
          		"where wf.wearerfunction_id = ? and wf.customer_id = c.customer_id ";
          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, standardInventory.getWearerFunction().getID());
          rs = stmt.executeQuery();
          if (rs.next()) {
              standardInventory.getWearerFunction().setCustomer(new Customer(rs.getLong(1)));
              int rentSpecif = rs.getInt(2);
              return rentSpecif == 6; 
          }
        return false;
      } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
      }  finally {
          DbUtils.close(rs, stmt);
      }
      return false;
  }
  
  /**
   * Depends on the wearer function's customer having been set, which takePriceFromPLPC does. It
   * looks up the customer product price for today and returns null when the lookup gives -999 or
   * fails.
   */
  public DefaultWearerInvPrice getPriceFromPLPC(StandardInventory standardInventory) throws ServerArchipelException {
     try {
    	  PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
    	  double price = pdPrices.findCustomerProductPrice(standardInventory.getWearerFunction().getCustomer().getID(),
    			  standardInventory.getProduct().getID(), new java.sql.Date(System.currentTimeMillis()));
    	  if (price == -999) {
    		  return null;
    	  } //if
    	  DefaultWearerInvPrice defPrice = new DefaultWearerInvPrice();
    	  // The price object is built in memory with flag 'X', the looked-up price and today's
    	  // start date.
    	  defPrice.setDbFlag('X');
    	  defPrice.setPrice(price);
                  
      defPrice.setStartDate(new java.sql.Date(System.currentTimeMillis()));
    	  return defPrice;
      } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
      }  //catch
      return null;
  }
  
  /**
   * Builds and saves one GDTransaction of the given type for the customer and the standard
   * inventory's product. Callers pass type 40 from actionsAfterCreate and 41 from
   * actionsAfterStore.
   */
  public void createGDTransactionsForWearerFunction(StandardInventory si, long customerID, String functionCode, 
		  	int type) throws ServerArchipelException {
	  	GDTransaction gdt = new GDTransaction();
	  	long buID = -1;
	  	// The business unit is the product's process business unit for this customer. When there
	  	// is no product or the lookup returns a negative id, the session's current business unit
	  	// is used instead.
	  	if (si.getProduct() != null) {
	  		buID = pdCustomerActivities.getProcessBUForProduct(customerID, si.getProduct().getID());
	  	} //if
	  	gdt.setBusinessUnit(buID < 0 ? this.getSession().getCurrentBusinessUnit() : new BusinessUnit(buID));
	  	gdt.setCustomer(new Customer(customerID));
	  	gdt.setGdTransactionType(type);
	  	gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
	  	gdt.setStatus(this.getStatusNewGD()); // cap(New->1st GD Status)
	  	gdt.setGarmentDispenserCode(null);

	    // Only type 40 checks the pool-wearer dummy. If the customer has a customer garment
	    // dispenser of kind 3 or 4, the dummy wearer's first dispenser code is used. Errors in
	    // this block are handled there, so creation continues.
	    if( type ==  40 ) {
                  try {
                    
	  		if (si.getWearerFunction() != null && si.getWearerFunction().getDummyForPoolWearer() != null ) {
	  			if ( pdCustomerGarmentDispenser.existsCGDForCustomer(customerID, 3 ) ||
	  				pdCustomerGarmentDispenser.existsCGDForCustomer(customerID, 4 )) {
			  		gdt.setGarmentDispenserCode( pdGarmentDispenser.getFirstGarmentDispenserCodeFromWearer(si.getWearerFunction().getDummyForPoolWearer().getID()));
			  	}
	  		} //if

                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
	    }
	    // If no code was found, the customer's first garment dispenser code is taken, called with
	    // -1, -1 and false.
	    if( gdt.getGarmentDispenserCode() == null )  // 1st DD Code
	    gdt.setGarmentDispenserCode( pdGarmentDispenser.getFirstGarmentDispenserCode(customerID, -1, -1, false));
	  	gdt.setProductCode(si.getProduct() != null ? si.getProduct().getCode() : "");// Product code from STD inventory
	  	gdt.setCredit(si.getDispenseCredit());// ”Initial credit value”  from STD inventory  wf
	  	gdt.setChangesPerWeek(si.getChangesPerWeek());// ”Delivery frequency” from STD inventory  wf


          // The function code sent is the wearer function's export GD code. When that is null or
          // empty, the plain function code is sent instead.
          String expGDCode = getExportGDCode(customerID,  functionCode );

          if (expGDCode == null || "".equals(expGDCode)) {
                expGDCode = functionCode;
          }
            gdt.setFunctionCode(expGDCode); // , tell GD that there is new WF
	  	this.genericCreate(gdt);
  }

  /**
   * Returns the EXPORTGDCODE of the first wearer function matching this code and customer. It
   * returns "" when there is no row or the handler returns after an error, and the callers treat
   * "" and null the same.
   */
  private String getExportGDCode(long custID, String wearerfunccode) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String exportGDCode = "";
    try {
      String sqlStatement = null;
      sqlStatement = "select wf.exportgdcode from wearerfunction wf, customer c "
              + "where wf.code = ? and wf.customer_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setString(1, wearerfunccode);
      stmt.setLong(2, custID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        exportGDCode = rs.getString(1);
      }//if
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return exportGDCode;
  }

 
  /**
   * Variant keyed by a wearer. For type 40 it first reads the wearer's number and stores it on the
   * transaction. The dispenser code comes from the wearer, or from the customer's first dispenser
   * when that is null or empty. Product code, credit and changes per week are copied only for
   * types 40 and 42.
   */
  public void createGDTransactionsForWearerFunctionUNIMAT(long customerID, String functionCode, long wearerID,
		  int type, StandardInventory si) throws ServerArchipelException {
      GDTransaction gdt = new GDTransaction();
	  	Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    long wearerNumber = 0;
	    try {
	    	if (type == 40) {
	    		String sqlStatement = "SELECT W.WEARERNUMBER FROM WEARER W WHERE W.WEARER_ID = ? ";
			    stmt = con.prepareStatement(sqlStatement);
			      stmt.setLong(1, wearerID);
			      rs = stmt.executeQuery();
			      if (rs.next()) {
			    	  wearerNumber = rs.getLong(1);
			      } // if
	    	} //if
		    long buID = -1;
		  	if (si.getProduct() != null) {
		  		buID = pdCustomerActivities.getProcessBUForProduct(customerID, si.getProduct().getID());
		  	} //if
		  	gdt.setBusinessUnit(buID < 0 ? this.getSession().getCurrentBusinessUnit() : new BusinessUnit(buID));
		  	gdt.setCustomer(new Customer(customerID));
		  	gdt.setGdTransactionType(type);
		  	gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
		  	gdt.setStatus(this.getStatusNewGD()); // cap(New->1st GD Status)
		  	gdt.setGarmentDispenserCode( pdGarmentDispenser.getFirstGarmentDispenserCodeFromWearer(wearerID));
		    if( gdt.getGarmentDispenserCode() == null || 
		    		"".equals(gdt.getGarmentDispenserCode()))  { // 1st DD Code
		    	gdt.setGarmentDispenserCode( pdGarmentDispenser.getFirstGarmentDispenserCode(customerID, -1, -1, false));
		    } //if
		    if( type ==  40 ) {
		    	gdt.setWearerNumber(wearerNumber);
		    } //if
		    if (type == 40 || type == 42) {
			  	gdt.setProductCode(si.getProduct() != null ? si.getProduct().getCode() : "");// Product code from STD inventory
			  	gdt.setCredit(si.getDispenseCredit());// ”Initial credit value”  from STD inventory  wf
			  	gdt.setChangesPerWeek(si.getChangesPerWeek());// ”Delivery frequency” from STD inventory  wf
		    } //if
	          String expGDCode = getExportGDCode(customerID,  functionCode );
	          if (expGDCode == null || "".equals(expGDCode)) {
	                expGDCode = functionCode;
	          }//if
		    gdt.setFunctionCode(expGDCode); // , tell GD that there is new WF
		  	// Because genericCreate runs inside this try block, any failure while building or
		  	// saving the transaction goes to ExceptionHandlerServer rather than straight to the
		  	// caller.
		  	this.genericCreate(gdt);
	    } catch (Exception e) {
	      ExceptionHandlerServer.handle(e);
	    } finally {
	      DbUtils.close(rs, stmt);
	    }
  }
  
  /**
   * Returns the emblem template of the first standard inventory matching the wearer function and
   * product, or null if none matches. A NULL EMBLEMTEMPLATE_ID yields an EmblemTemplate with id 0,
   * because getLong returns 0 for NULL.
   */
  public EmblemTemplate getEmblemTemplate(long wearerFunctionID, long productID) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
          String sqlStatement = null;
          sqlStatement = "select SI.EMBLEMTEMPLATE_ID from STANDARDINVENTORY SI " +
                        "where SI.WEARERFUNCTION_ID = ? and SI.PRODUCT_ID = ? ";
          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, wearerFunctionID);
          stmt.setLong(2, productID);
  		  rs = stmt.executeQuery();
          if (rs.next()) {
              return new EmblemTemplate(rs.getLong(1));
          }
          return null;
      } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
      }  finally {
          DbUtils.close(rs, stmt);
      }
      return null;
  }

  /**
   * Returns null for a null or empty customer list, and also after a handled SQLException.
   */
  public List<StandardInventoryDTO> getAllStandardInventoryForRA(List<Long> customerIDList) throws ServerArchipelException {
		if( customerIDList == null || customerIDList.isEmpty() ) {
			return null;
		} //if
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<StandardInventoryDTO> list = null;
		String sqlStatement = null;
		try {
			// Selects standard inventories of the customers' wearer functions whose product is in
			// PRODUCTLISTPERCUSTOMER for those customers. The emblem template must be null or
			// belong to one of them. All three customer conditions are built from the same list by
			// prepareConditionsForSqlInSplitted.
			sqlStatement = "select SI.STANDARDINVENTORY_ID,\n" +
				"       SI.WEARERFUNCTION_ID, " + 
				"       SI.PRODUCT_ID, " + 
				"       SI.EMBLEMTEMPLATE_ID, " + 
				"       SI.PUTINUSE, " + 
				"       SI.CHANGESPERWEEK " +
				" from WEARERFUNCTION F, STANDARDINVENTORY SI " +
				" where SI.WEARERFUNCTION_ID = F.WEARERFUNCTION_ID " +
				" and " + prepareConditionsForSqlInSplitted("F.CUSTOMER_ID", customerIDList, customerIDList.size()) +
				" and SI.PRODUCT_ID in (select PL.PRODUCT_ID "+ 
				"                       from PRODUCTLISTPERCUSTOMER PL "+
				"                       where " + prepareConditionsForSqlInSplitted("PL.CUSTOMER_ID", customerIDList, customerIDList.size()) + ") " +
				" and (SI.EMBLEMTEMPLATE_ID in (select ET.EMBLEMTEMPLATE_ID from EMBLEMTEMPLATE ET " +
				" \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t  where " + prepareConditionsForSqlInSplitted("ET.CUSTOMER_ID", customerIDList, customerIDList.size()) + ") " +
				" \t\t or SI.EMBLEMTEMPLATE_ID is null)";
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			list = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				StandardInventoryDTO siDTO = new StandardInventoryDTO();
				siDTO.setId(rs.getLong(1));
				siDTO.setWearerFunctionID(rs.getLong(2));
				siDTO.setProductID(rs.getLong(3));
				// A NULL emblem template id reaches the DTO as 0, since no wasNull check follows.
				siDTO.setEmblemTemplateID(rs.getLong(4));
				siDTO.setPutInUse(rs.getInt(5));
				siDTO.setChangesPerWeek(rs.getInt(6));
				list.add(siDTO);
			} // while
			
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		} //finally
		return list;
	}
  
  /**
   * Inserts one link row between a contract standard inventory and a standard inventory, stamped
   * with the session user's id and the current time.
   */
  private void createContractStdInventoryCust(long contractStdInventoryID, long standardinventoryID) throws SQLException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    try {
      sqlStatement = "insert into CONTRACTSTDINVENTORYCUST (CONTRACTSTDINVENTORY_ID, STANDARDINVENTORY_ID, SYSTEMUSER_ID, " +
      		"TIMESTAMP) values ( " + getParams(4) + " )";
      stmt = con.prepareStatement(sqlStatement);
      
      int index = 1;
      stmt.setLong(index++, contractStdInventoryID);
      stmt.setLong(index++, standardinventoryID);
      stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      // A failed insert of the link row is propagated to the caller. The statement is
      // closed again in finally.
      try {
    	  // A failed insert closes the statement and rethrows the SQLException, so the caller's
    	  // create fails with the original error. The finally block then closes the statement
    	  // again.
    	  stmt.executeUpdate();
      } catch (SQLException se) {
    	  DbUtils.close(stmt);
    	  throw se;
      } //catch
    } finally {
      DbUtils.close(stmt);
    } //finally
  } //createContractStdInventoryCust()

} // class PDStandardInventory
