package obvatia.dal.customer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.PDPOChild;
import obvatia.dal.delivery.PDStockCountScheduleDist;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;
import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.customer.SeasonWeek;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.WEBUser;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.HashMap;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.AmountPerDay;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.StandardDeliveryAmntDetails;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.customer.TemporaryRentStop;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.dal.AmountPerDayPDHelper;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Iterator;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.exceptions.LifeSpanException;
import obvatia.bl.customer.CPLTransition;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Activity;
import obvatia.bl.Main;
import obvatia.bl.customer.DeliverySchemeProcedures;
import java.util.Collections;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.FileWriter;
import java.io.IOException;
import obvatia.bl.customer.TransportArticle;
import obvatia.dto.customer.DeliverySchemeProceduresUtil;
import obvatia.bl.customer.Department;
import java.util.Map;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.dto.contract.DTOProductListPerCustomer;
import obvatia.util.ABSServerUtils;

/**
 * The generic argument ties the base class's create, store and load hooks to StandardDeliveryLine,
 * so the overridden hooks below receive typed lines. The class keeps no per-call state in fields.
 * Query methods prepare and close their own statements within the call, except
 * prepareStatementRouteStopsForRouteInfoExport, which hands its statement to the caller.
 */
@Repository
public class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine> {

	/**
	 * Collaborators for neighbouring tables. This class delegates to them instead of querying
	 * those tables itself: pdSeason for season weeks, pdCustomerDeliveryScheme for customer
	 * delivery days, pdTemporaryDeliveryStop and pdTemporaryRentStop for mapping stop rows, and
	 * pdProduct for the product description sub-select used in loadAll.
	 */
	private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private PDSeason pdSeason;
	private PDDistributionPoint pdDistributionPoint;
	private PDDepartment pdDepartment;
	private PDTemporaryDeliveryStop pdTemporaryDeliveryStop;
	private PDTemporaryRentStop pdTemporaryRentStop;
	/**
	 * Used only by the delivery-day variant of getStandardDeliveriesLines, to find the counting
	 * days of a distribution point.
	 */
	private PDStockCountScheduleDist pdStockCountScheduleDist;
	private PDFreeOfChargeAdjustment pdFreeOfChargeAdjustment;
	private PDStandardDeliveryAmntDetails pdStandardDeliveryAmntDetails;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDProduct pdProduct;
	/**
	 * Supplies the id of the star size definition. getLinesForAddAverageOrders binds it so that a
	 * product list per customer with that size matches a line of any size.
	 */
	private PDSizeDefinition pdSizeDefinition;
	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	/**
	 * Resolves the plant of a web user in storeStandardDeliveryLine, so the history setting is
	 * read for that plant rather than for the session's plant.
	 */
	private PDWEBUser pdWEBUser;
	
	/**
	 * Integer-only formatter without grouping or decimals. processRenewal uses it to print
	 * customer and distribution point numbers in the progress and log lines; for example 12345
	 * prints as "12345", with no thousands separator.
	 */
	private final NumberFormat nf0;
	/**
	 * Day-month-year pattern for the two date columns of the renewal report written by
	 * processRenewal.
	 */
	private final SimpleDateFormat dateFormatLog = new SimpleDateFormat("dd-MM-yyyy");
	
	/**
	 * Gives the reference week and year from which the delivery-day variant of
	 * getStandardDeliveriesLines computes the delivery weeks of a scheme.
	 */
	private DatabaseSettingsCache databaseSettingsCache;
	
	/**
	 * Answers module and setting checks. Several of them change the shape of generated SQL, so the
	 * same check must be repeated where the result set is read; loadAll and
	 * getSqlStatementForLoadAll show this pairing.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * The insert lists 25 columns and starts with the id. The update sets 24 columns and binds the
	 * id last, in its where clause. createOrStore binds values in exactly this order, so a column
	 * added here must be added there at the same position, and the getParams count must be raised.
	 */
	public PDStandardDeliveryLine() {
		super( "insert into STANDARDDELIVERYLINE (standarddeliveryline_id, standarddelivery_id  , productlistperdistribpoint_id, location \t, remarkforpackinginstructions, season_id, fixedrentquantity, dateactive, dateinactive, deliveryscheme_id \t, productlistpercustomer_id, systemuser_id, timestamp \t, qtyfreeofcharge, freeqtyfrequency, averagebasedstandard , renewal, renewalstartdate, renewalenddate, renewalstddeliveryline_id, webuser_id  , recalculateminstockqty, recalculatestddeliveryqty, minstockqty, maxstockqty) values ("+getParams(25) +")", 
				"update STANDARDDELIVERYLINE " +
				" set standarddelivery_id = ?, productlistperdistribpoint_id = ?, location = ?,  \t" +
				"remarkforpackinginstructions = ?, season_id = ?, fixedrentquantity = ?, dateactive = ?, dateinactive = ?,  \t" +
				"deliveryscheme_id = ?, productlistpercustomer_id = ?, systemuser_id = ?, timestamp = ?,  \t" +
				"qtyfreeofcharge = ?, freeqtyfrequency = ?, averagebasedstandard = ? ,  " +
				"renewal = ?, renewalstartdate = ? , renewalenddate = ?, renewalstddeliveryline_id = ?, webuser_id = ?,  " + 
				"recalculateminstockqty = ?, recalculatestddeliveryqty = ?, minstockqty = ?, maxstockqty = ?   " +				
				"where standarddeliveryline_id = ? ", 
				"delete from STANDARDDELIVERYLINE where standarddeliveryline_id = ? ");
		
		// LOAD returns the stored columns in a fixed order, which load() reads from column 2 on.
		// It also returns a derived renewal-done flag that is 'Y' when another line names this one
		// in RENEWALSTDDELIVERYLINE_ID. That flag sits between the renewal id and the stock
		// columns, so load() reads it at that position.
		LOAD = "select standarddeliveryline_id, standarddelivery_id, productlistperdistribpoint_id, location \t, remarkforpackinginstructions, season_id, fixedrentquantity, dateactive, dateinactive, deliveryscheme_id \t" +
				", productlistpercustomer_id, systemuser_id, timestamp \t, qtyfreeofcharge, freeqtyfrequency, averagebasedstandard, renewal, renewalstartdate, renewalenddate, renewalstddeliveryline_id  " + 
				", (case when exists (select 1 from standarddeliveryline sdl2 where sdl2.renewalstddeliveryline_id = STANDARDDELIVERYLINE.standarddeliveryline_id) then 'Y' else 'N' end)  " + 
				", recalculateminstockqty, recalculatestddeliveryqty, minstockqty, maxstockqty from STANDARDDELIVERYLINE where standarddeliveryline_id = ? ";
		
		// Takes a row lock with for update and returns the line's user id and timestamp; the
		// statement reaches the base class through this inherited field.
		LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from STANDARDDELIVERYLINE where standarddeliveryline_id = ? for update ";
		TABLENAME = "STANDARDDELIVERYLINE";
		TABLENAME_ID = "STANDARDDELIVERYLINE_ID";
		// These four settings make format produce plain digits: no decimals, no grouping
		// separators, and parsing stops at the integer part.
		nf0 = NumberFormat.getInstance();
		nf0.setMinimumFractionDigits(0);
		nf0.setMaximumFractionDigits(0);
		nf0.setParseIntegerOnly(true);
		nf0.setGroupingUsed(false);		
	}
	
	// Free-of-charge quantity and invoice frequency columns, or zero placeholders when not loaded
	private String sqlAditionalInfo(String plpdpID, boolean loadAditional){
		return !loadAditional ? " 0, 0 " :
				" (select sum(QUANTITY) " +
				"       from FREEOFCHARGEADJUSTMENT " +
				"      where PRODUCTLISTPERDISTRIBPOINT_ID = " + plpdpID + " " +
				"        and ADJUSTMENTDATE <= ?), " +
				" NVL( " +
				"(select invfreq.INVOICEFREQUENCYNUMBER " +
				"    from INVOICEFREQUENCY invfreq, CUSTOMERACTIVITIES ca, PRODUCT p, PRODUCTGROUP pg, " +
				"         PRODUCTLISTPERDISTRIBPOINT plpdp, DISTRIBUTIONPOINT dp, DEPARTMENT d" + 
				"    where invfreq.INVOICEFREQUENCY_ID = ca.INVOICEFREQUENCY_ID " + 
				"     and ca.CUSTOMER_ID = D.CUSTOMER_ID " + 
				"     and ca.ACTIVITY_ID = pg.ACTIVITY_ID " +
				"     and plpdp.PRODUCT_ID = p.PRODUCT_ID " +
				"     and p.PRODUCTGROUP_ID = pg.PRODUCTGROUP_ID " + 
				"    and plpdp.productlistperdistribpoint_id = " + plpdpID + " " +
				"     and plpdp.distributionpoint_id = dp.distributionpoint_id " + 
				"     and dp.department_id = d.department_id " +
				"     and rownum = 1 " +
				"), 0) ";	
	}
	
	// Invoice frequency column for the product list per customer, or nothing when not loaded
	private String sqlInvoiceFrequencyForPLPC(boolean loadInvoiceFrequencyForPLPC){
		// The fragment begins with its own comma and adds one column only when the flag is set, so
		// loadPLPCInfoForSDL must read that column under the same condition. coalesce turns "no
		// PLPC with INVOICEFREQRELATEDRENTPRICE = 'Y'" into 0. The fragment correlates on
		// sdl.productlistpercustomer_id, so it only fits a query that aliases the line table as
		// SDL.
		return !loadInvoiceFrequencyForPLPC ? "" : ", coalesce((select invfreq.INVOICEFREQUENCYNUMBER " + 
				"from INVOICEFREQUENCY invfreq, CUSTOMERACTIVITIES ca, PRODUCTLISTPERCUSTOMER plpc1, PRODUCT p, PRODUCTGROUP pg " + 
				"where invfreq.INVOICEFREQUENCY_ID = ca.INVOICEFREQUENCY_ID " + 
				"and ca.CUSTOMER_ID = plpc1.CUSTOMER_ID " + 
				"and  ca.ACTIVITY_ID = pg.ACTIVITY_ID " + 
				"and plpc1.PRODUCT_ID = p.PRODUCT_ID " + 
				"and p.PRODUCTGROUP_ID = pg.PRODUCTGROUP_ID " + 
				"and PLPC1.INVOICEFREQRELATEDRENTPRICE='Y' " + 
				"and plpc1.PRODUCTLISTPERCUSTOMER_ID = sdl.productlistpercustomer_id), 0) " ;				
	}
	
	/**
	 * Convenience form that loads by standard delivery id with the parameter object's defaults for
	 * mode, date and flags.
	 */
	@Override
	public ArrayList<StandardDeliveryLine> loadAll(long standardDeliveryID) throws ServerArchipelException{
		DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
		sdlLoadDTO.setId(standardDeliveryID);		
		return loadAll(sdlLoadDTO);
	}

  
  /**
   * Returns a list of all StandardDeliveryLines of this StandardDelivery. Also
   * fills deliveryscheme, season, plpd, product and plpc.
   * 
   * @param sdlLoadDTO the parameters that control what is loaded
   * @return the loaded standard delivery lines
   * @throws ServerArchipelException
   */
  public ArrayList<StandardDeliveryLine> loadAll(DTOStandardDeliveryLineLoadParameters sdlLoadDTO)
    throws ServerArchipelException
  {
    // Runs in stages. It binds and executes the wide query, then maps each row into a line while
    // caching delivery days, season weeks and department days. It then attaches stops, amounts,
    // details and PLPD quantities through batch queries keyed by the same id and date. If
    // ExceptionHandlerServer.handle returns after an SQL error, the method returns the list as far
    // as it was built, or null when the query never ran.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<StandardDeliveryLine> resultArrayList = null;
    // The setting is read once per call. It decides both whether the free-of-charge columns hold
    // real values and whether an extra date is bound, so the statement text and the bindings must
    // see the same value.
    boolean isFreeOfChargeInCplPerDate = isFreeOfChargeInCplPerDate();
    long currentBUId = getSession().getCurrentBusinessUnit().getID();
    // One date for the whole call, so the query, the filters and the follow-up loaders agree even
    // if the call runs across midnight.
    Date currentDate = Date.valueOf(LocalDate.now());
    boolean showLongProductDescription;
    try
    {
      // Long product descriptions apply only to web calls. Any failure reading the setting falls
      // back to short descriptions.
      showLongProductDescription = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC") && sdlLoadDTO.isFromWeb();
    }
    catch (Exception ex)
    {
      showLongProductDescription = false;
    }
    // A positive language id in the parameters overrides the session language for descriptions.
    // The id is bound into the SQL and the Language object tags the DescriptionObjects, so both
    // come from the same source, as here.
    long webUserLanguageID = (sdlLoadDTO.getWebUserLanguageID() > 0) ? sdlLoadDTO.getWebUserLanguageID() : getSession().getCurrentLanguage().getID();
    Language webUserLanguage = getSession().getCurrentLanguage();
    if (sdlLoadDTO.getWebUserLanguageID() > 0)
    {
      webUserLanguage = new Language(sdlLoadDTO.getWebUserLanguageID());
    }
    // The same override for the plant language, the second language under which each description
    // column is stored.
    long webUserPlanLanguageID = (sdlLoadDTO.getWebUserPlantLanguageID() > 0) ? sdlLoadDTO.getWebUserPlantLanguageID() : getSession().getCurrentLanguage().getID();
    Language webUserPlantLanguage = getSession().getCurrentLanguage();
    if (sdlLoadDTO.getWebUserPlantLanguageID() > 0)
    {
      webUserPlantLanguage = new Language(sdlLoadDTO.getWebUserPlantLanguageID());
    }
    try
    {
      // A customer id of -1 in the parameters means unknown. The id is then looked up from the
      // standard delivery or, in line mode, from the product list per customer, and stays -1 if
      // neither exists.
      long customerID = (sdlLoadDTO.getCustID() == -1) ? findCustomerID(sdlLoadDTO.getId(), sdlLoadDTO.isLine()) : sdlLoadDTO.getCustID();
      // The processing plant fills the two PLANT_ID placeholders of the packing department
      // coalesce. Without an explicit plant, the session business unit's plant is used.
      long processingPlantId = (sdlLoadDTO.getProcessingPlantID() > 0) ? sdlLoadDTO.getProcessingPlantID() : getSession().getCurrentBusinessUnit().getPlant().getID();
      // The statement text and the bindings below are driven by the same flags. Any placeholder
      // added to getSqlStatementForLoadAll or getSqlWhereForLoadAll needs a matching set call at
      // the same position here.
      stmt = con.prepareStatement(getSqlStatementForLoadAll(sdlLoadDTO, isFreeOfChargeInCplPerDate, showLongProductDescription));
      int idx = 1;
      // The language pairs follow the description sub-selects in select-list order: delivery
      // scheme and product here, then size definition and finishing method, then product group.
      // Each pair is the web language followed by the plant language.
      stmt.setLong(idx++, webUserLanguageID);// plpc
      stmt.setLong(idx++, webUserPlanLanguageID);// plpc
      stmt.setLong(idx++, webUserLanguageID);// plpc
      stmt.setLong(idx++, webUserPlanLanguageID);// plpc
      // Both plant placeholders of the coalesce. The product group's packing department for this
      // plant comes first; when it is absent, the plant's default department is used.
      stmt.setLong(idx++, processingPlantId);// plpc
      stmt.setLong(idx++, processingPlantId);// plpc
      // set language for productgroup
      stmt.setLong(idx++, webUserLanguageID);
      stmt.setLong(idx++, webUserPlanLanguageID);
      stmt.setLong(idx++, webUserLanguageID);
      stmt.setLong(idx++, webUserPlanLanguageID);
      // Reference date for the rental quantity adjustment sum. Without a date in the parameters,
      // the current date is used.
      stmt.setDate(idx++, (sdlLoadDTO.getDate() != null ? sdlLoadDTO.getDate() : currentDate));// plpc
      // Reference date for the on-site inventory sum, chosen the same way.
      stmt.setDate(idx++, (sdlLoadDTO.getDate() != null ? sdlLoadDTO.getDate() : currentDate));// product
      //set current date for plpc
      if (isFreeOfChargeInCplPerDate && sdlLoadDTO.isLoadAditional())
      {
        // The free-of-charge sum has a date placeholder only when sqlAditionalInfo was built in
        // its full form, and that happens under exactly this condition.
        stmt.setDate(idx++, currentDate);
      }
      stmt.setLong(idx++, webUserLanguageID);
      stmt.setLong(idx++, webUserPlanLanguageID);
      //sl
      if(sdlLoadDTO.getDate() != null)
      {
        // Date for the first-delivery quantity sum, the last placeholder of the select list.
        stmt.setDate(idx++, sdlLoadDTO.getDate());
      }
      else
      {
        stmt.setDate(idx++, currentDate);
      }
      // The first where placeholder: the standard delivery id, or the product list per customer id
      // in line mode, as chosen by getSqlWhereForLoadAll.
      stmt.setLong(idx++, sdlLoadDTO.getId());
      // A date in the parameters adds the active-window condition DATEACTIVE <= date and
      // DATEINACTIVE >= date, which takes the same date twice.
      if (sdlLoadDTO.getDate() != null)
      {
        stmt.setDate(idx++, sdlLoadDTO.getDate());
        stmt.setDate(idx++, sdlLoadDTO.getDate());
      }
      // This block mirrors the CUSTOMERACTIVITIES exists clause. Example: a call from the delivery
      // variation dialog without INTERNALCALC and with isEndPLPC set binds the customer, the
      // processing business unit and the current business unit, for "(PROCESSBUSINESSUNIT_ID = ?
      // or INVOICEBUSINESSUNIT_ID = ?)".
      if (sdlLoadDTO.isOnlyForProcBU() || sdlLoadDTO.isForInternalBU() || sdlLoadDTO.isCalledFromDelVarDlg())
      {
        stmt.setLong(idx++, customerID);
        if(sdlLoadDTO.isCalledFromDelVarDlg())
        {
          // With INTERNALCALC, only the internal processing unit is compared, so exactly one
          // business unit follows the customer.
          if(systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC))
          {
            //plpc from-bu contition
            stmt.setLong(idx++, currentBUId);
          }
          else
          {
            //plpc from-bu contition
            stmt.setLong(idx++, sdlLoadDTO.getProcessingBusinessUnitID());
            //plpc from-bu contition
            if(sdlLoadDTO.isEndPLPC())
            {
              stmt.setLong(idx++, currentBUId);
            }
          }
        }
        else
        {
          //plpc from-bu contition
          stmt.setLong(idx++, sdlLoadDTO.getProcessingBusinessUnitID());
          // When isForInternalBU and isEndPLPC are both set, the current business unit is bound
          // twice: once for the internal processing unit and once for the invoice unit.
          if (sdlLoadDTO.isForInternalBU())
          {
            //plpc to-bu contition
            stmt.setLong(idx++, currentBUId);
          }
          if (sdlLoadDTO.isEndPLPC())
          {
            //plpc to-bu contition
            stmt.setLong(idx++, currentBUId);
          }
        }
      }
      // Only-active mode keeps lines whose DATEINACTIVE is today or later. This placeholder is
      // always the last one.
      if (sdlLoadDTO.isOnlyActiveSDL())
      {
        stmt.setDate(idx++, currentDate);
      }
      rs = stmt.executeQuery();
      // The fetch size is only a capacity hint for the list, not a row count.
      resultArrayList = new ArrayList<>(rs.getFetchSize());
      // plpdp holds the PLPD object of the previous row. Rows arrive ordered by PLPD id, so
      // consecutive lines of one PLPD share a single object.
      ProductListPerDistributionPoint plpdp = null;
      StandardDelivery sd = null;
      StandardDeliveryLine sdl = null;

      // Per-call caches keyed by delivery scheme id, season id and department id. Each scheme's
      // days, each season's weeks and each department's days are loaded once per call rather than
      // once per row.
      HashMap<Long, ArrayList<Day>> sdlDeliveryDaysHM = new HashMap<>();
      HashMap<Long, Boolean> activeDeliverySchemeHM = new HashMap<>();
      HashMap<Long, ArrayList<SeasonWeek>> seasonHM = new HashMap<>();
      HashMap<Long, ArrayList<Day>> plpdDeliveryDaysHM = new HashMap<>();
      ArrayList<Long> plpdIds = new ArrayList<>();
      ArrayList<StandardDeliveryLine> sdlPLPD = new ArrayList<>();
      while (rs.next())
      {
        // A fresh StandardDelivery per row holds only the id and, in line mode, the distribution
        // point.
        sd = new StandardDelivery(-1);
        idx = 1;
        // The row is read strictly left to right. Every optional block either reads its columns or
        // advances idx by the same count, so idx always matches the select list.
        sdl = new StandardDeliveryLine(rs.getLong(idx++));// id
        sdl.setDateActive(rs.getDate(idx++));// dateactive
        sdl.setDateInactive(rs.getDate(idx++));// dateinactive
        sdl.setSystemUserID(rs.getLong(idx++));// systemuser
        sdl.setTimestamp(rs.getTimestamp(idx++));// timestamp
        // A NULL scheme id skips the scheme code and description columns, keeping idx aligned with
        // the column list.
        long idds = rs.getLong(idx++);
        if (rs.wasNull())
        {
          idx += 2;
        }
        else
        {
          sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(idds));// ids_id
          sdl.getDeliveryScheme().setCode(rs.getString(idx++));// ids_code
          // Reads the description without advancing idx, so the next statement reads the same
          // value again and stores it under the plant language as well.
          sdl.getDeliveryScheme().addDescription(new DescriptionObject('X', webUserLanguage, rs.getString(idx)));// ids_desc
          //set the desc. needed when non-reduced order (web shop)
          sdl.getDeliveryScheme().addDescription(new DescriptionObject('X', webUserPlantLanguage, rs.getString(idx++)));// ids_desc
          // The raw web language id from the parameters is passed, not the resolved one, so
          // delivery days are loaded only when no date is given or a web language was set
          // explicitly.
          loadDeliveryDaysOnSDL(sdlLoadDTO.getDate(), sdlLoadDTO.getWebUserLanguageID(), customerID, sdl, sdlDeliveryDaysHM, activeDeliverySchemeHM);
        }
        sdl.setLocation(rs.getString(idx++));// location
        sdl.setRemarkForPackingInstructions(rs.getString(idx++));//REMARKDELIVERYSLIP
        // A NULL season skips only the season code column.
        long idSeason = rs.getLong(idx++);// s_id
        if (rs.wasNull())
        {
          idx++;
        }
        else
        {
          sdl.setSeason(new Season(idSeason));
          sdl.getSeason().setCode(rs.getString(idx++));// row 'category1' in seasontype (=s_code)
          Long key = idSeason;
          ArrayList<SeasonWeek> seasons = seasonHM.get(key);
          // Season weeks are loaded once per season id and shared by all lines that use that
          // season.
          if (seasons == null)
          {
            seasons = pdSeason.loadAllSeasonWeeks(sdl.getSeason().getID());
            seasonHM.put(key, seasons);
          }
          sdl.getSeason().setAllWeeks(seasons);
          // With a reference date, a seasonal line whose season does not include that date's week
          // number is dropped. The continue comes before the PLPD tracking, so plpdp, plpdIds and
          // sdlPLPD are not changed by the dropped row.
          if (sdlLoadDTO.getDate() != null && !sdl.getSeason().containsWeek(ABSDateUtils.getWeekNumber(sdlLoadDTO.getDate())))
          {
            continue;
          }
        }
        // Fixed rent quantity comes from the line itself; getInt reads a NULL value as 0.
        sdl.setFixedRentQuantity(rs.getInt(idx++));// sl_fixedrentquantity
        long newPLPDpID = rs.getLong(idx++);// plpd_id
        // A new PLPD object is built only when the PLPD id changes. Example: rows with PLPD ids 7,
        // 7 and 9 build two objects; plpdIds becomes [7, 9], sdlPLPD holds the first and third
        // lines, and the second line shares the first line's object.
        if (plpdp == null || plpdp.getID() != newPLPDpID)
        {
          // createPLPD reads 21 columns from idx without moving idx, so idx is advanced by 21
          // here, and by one more after the distribution point column that loadPLPDExtraInfo
          // reads.
          plpdp = createPLPD(rs, webUserLanguage, newPLPDpID, idx);
          idx += 21;
          plpdIds.add(newPLPDpID);
          sdlPLPD.add(sdl);
          //plpd extra info
          loadPLPDExtraInfo(sdlLoadDTO.isLine(), rs, plpdp, sd, sdlDeliveryDaysHM, plpdDeliveryDaysHM, idx);
          idx++;
        }
        else
        {
          // A repeated PLPD reuses the cached object. In line mode its distribution point is still
          // set on this row's new StandardDelivery, and idx jumps over the same 22 columns without
          // reading them.
          if (sdlLoadDTO.isLine())
          {
            sd.setDistributionPoint(plpdp.getDistributionPoint());
          }
          idx += 22;
        }
        sdl.setProductListPerDistrPoint(plpdp);
        // The standard delivery id follows the PLPD block, and sd is attached to the line only
        // after its id is set.
        sd.setID(rs.getLong(idx++));// sd_id
        sdl.setStandardDelivery(sd);
        long plpcID = rs.getLong(idx++);// plpc_id
        // A NULL product list per customer is stored as -1, the value that createOrStore writes
        // back as NULL.
        sdl.setProductListPerCustomerID(rs.wasNull() ? -1 : plpcID);

        // Offset week and frequency are read only when a scheme was found; otherwise two columns
        // are skipped.
        if (sdl.getDeliveryScheme() != null)
        {
          sdl.getDeliveryScheme().setOffsetWeek(rs.getInt(idx++));// ids_offsetweek
          sdl.getDeliveryScheme().setFrequency(rs.getInt(idx++));// ids_frequency
        }
        else
        {
          idx += 2;
        }
        // Season type id and code, or two skipped columns when the line has no season.
        if (sdl.getSeason() != null)
        {
          sdl.getSeason().setSeasonType(new SeasonType(rs.getLong(idx++)));// st_id
          sdl.getSeason().getSeasonType().setCode(rs.getString(idx++));// st_code
        }
        else
        {
          idx += 2;
        }
        // The following setters write onto the PLPD and product objects, which all lines of the
        // same PLPD in this result share.
        sdl.getProductListPerDistrPoint().getProduct().setPutUpType(rs.getInt(idx++));// p_putuptype
        sdl.getProductListPerDistrPoint().setOnSiteQuantity(rs.getInt(idx++));// plpd_onsitequantity
        sdl.getProductListPerDistrPoint().getProduct().setMaxCartQty(rs.getInt(idx++));// p_maxcartqty
        sdl.setQtyFreeOfCharge(rs.getInt(idx++));// sl_qtyfreeofcharge
        sdl.setFreeQtyFrequency(rs.getInt(idx++));// sl_freeqtyfrequency
        // Stored flags are 'Y' or 'N'; anything other than "Y", including NULL, reads as false.
        sdl.setAverageBasedStandard("Y".equals(rs.getString(idx++)));// sl_avstandard
        sdl.getProductListPerDistrPoint().getProduct().setTypeOfMerchandise(rs.getInt(idx++));// p_typeofmerchandise
        sdl.setRenewal("Y".equals(rs.getString(idx++)));// sl_renewal
        sdl.setRenewalStartDate(rs.getDate(idx++));//sl_renewalstartdate
        sdl.setRenewalEndDate(rs.getDate(idx++));//sl_renewalenddate
        sdl.setRenewalStandardDeliveryLineID(rs.getLong(idx++));
        // These two columns come from sqlAditionalInfo. In the disabled form both are the literal
        // 0, so the free quantity is 0 and the invoice frequency maps through
        // getPriceInvoiceFreqFromInvFreq to 10.
        sdl.getProductListPerDistrPoint().setFreeOfChargeQuantity(rs.getInt(idx++));
        sdl.setInvFreqNo(getPriceInvoiceFreqFromInvFreq(rs.getInt(idx++)));//  sl_invfreqno
        sdl.getProductListPerDistrPoint().setFreeQtyFrequency(rs.getInt(idx++));// plpd_freeqtyfrequency
        sdl.getProductListPerDistrPoint().setContractPeriod(rs.getInt(idx++));// plpd_contractperiod
        sdl.getProductListPerDistrPoint().setProlongationPeriod(rs.getInt(idx++));// plpd_prolongationperiod
        sdl.getProductListPerDistrPoint().setCancelAdvancePeriod(rs.getInt(idx++));// plpd_CancelAdvancePeriod
        // Derived flag, 'Y' when another line names this line as its renewal source.
        sdl.setRenewalDone("Y".equalsIgnoreCase(rs.getString(idx++))); // sl_renewaldone
        sdl.getProductListPerDistrPoint().getProduct().setActive("Y".equalsIgnoreCase(rs.getString(idx++)));  //prod_active
        sdl.getProductListPerDistrPoint().getFinishingMethod().setActive("Y".equalsIgnoreCase(rs.getString(idx++)));  // fm_active          
        // Sum of the line's amount detail quantities; getInt reads a line without details as 0.
        sdl.setSdlDetailsQty(rs.getInt(idx++));// sdldetails_qty
        //product group of the plpd - important fields    
        sdl.getProductListPerDistrPoint().getProduct().getProductGroup().setCode(rs.getString(idx++));// pg_code
        sdl.getProductListPerDistrPoint().getProduct().getProductGroup().addDescription(new DescriptionObject('X', webUserLanguage, rs.getString(idx)));// pg_desc - for web language
        sdl.getProductListPerDistrPoint().getProduct().getProductGroup().addDescription(new DescriptionObject('X', webUserPlantLanguage, rs.getString(idx++)));// pg_desc - for plant language            
        sdl.getProductListPerDistrPoint().getProduct().setPackingGroup(rs.getInt(idx++)); // p_packinggroup
        sdl.getProductListPerDistrPoint().getProduct().setPackingProductType(rs.getInt(idx++));
        // Each module check repeats the one in getSqlStatementForLoadAll that added these columns.
        // Reading them without the module would shift every later column.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.WEBPLANNEDDATA))
        {
          sdl.getProductListPerDistrPoint().setDelQtyPrevYear(rs.getInt(idx++));// plpd delqtyprevyear
          sdl.getProductListPerDistrPoint().setPrevYear(rs.getInt(idx++));// plpd prevyear
          sdl.getProductListPerDistrPoint().setPlannedDelQtyCurrentYear(rs.getInt(idx++));// plpd PlannedDelQtyCurrentYear
        }

        if (systemSettingsAndModulesMgr.hasModule(ABSModules.AVERAGEBASEDSTANDARDS))
        {
          sdl.setRecalculateStdDeliveryQty("Y".equals(rs.getString(idx++)));
        }
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.AVERAGEBASEDNORMSTOCK))
        {
          sdl.setRecalculateMinStockQty("Y".equals(rs.getString(idx++)));
          int minAmt = rs.getInt(idx++);
          // getInt returns 0 for NULL, so wasNull is checked to keep "no minimum" as null instead
          // of 0; the maximum is handled the same way.
          sdl.setMinStockQty(rs.wasNull() ? null : minAmt);
          int maxAmt = rs.getInt(idx++);
          sdl.setMaxStockQty(rs.wasNull() ? null : maxAmt);
        }

        // The web user, first delivery and percentage columns are the last fixed columns and are
        // read only for lines with a product list per customer. Lines without one never read them,
        // and no skipping is needed because nothing after them is read for such lines.
        if (sdl.getProductListPerCustomerID() > 0)
        {
          //fill plpc
          sdl.setProductListPerCustomer(new ProductListPerCustomer(sdl.getProductListPerCustomerID()));
          // The web user id is NULL for lines not tied to a web user; its login name column is
          // then skipped.
          long webUserID = rs.getLong(idx++);
          if (!rs.wasNull())
          {
            // prepare the existing webuser only
            WEBUser webUser = new WEBUser(webUserID);
            webUser.setLoginName(rs.getString(idx++));// web_loginname
            sdl.setWebUser(webUser);
          }
          else
          {
            idx++;
          }
          // First-delivery quantity summed from rental adjustments up to the reference date, 0
          // when there are none.
          sdl.setQtyFirstDelivery(rs.getInt(idx++));// plpc_qtyfirstdelivery
          sdl.getProductListPerDistrPoint().setBillingPercentage(rs.getInt(idx++));// plpd_billingpercentage          
          sdl.getProductListPerDistrPoint().setDeliveryPercentage(rs.getInt(idx++));// plpd_deliverypercentage
          // idx now points at COUNT_TEM_DEL_STOP; loadPLPCInfoForSDL skips that column before it
          // reads the PLPC fields.
          loadPLPCInfoForSDL(sdlLoadDTO.isLoadAditional(), sdlLoadDTO.isLoadPLPC(), rs, isFreeOfChargeInCplPerDate, sdl, idx);
          ProductListPerCustomer plpc = sdl.getProductListPerCustomer();
          //show the show rent for specific plpc billingmethod
          sdl.setShowRent((plpc.getBillingMethod() == 1 && !plpc.isChangesPerWeek()));
          // A non-empty custom description replaces all product descriptions with one in the web
          // user language. The product object is shared by all lines of the PLPD, so the other
          // lines see the replacement too.
          if (sdl.getProductListPerCustomer().getCustomDescription() != null && !(sdl.getProductListPerCustomer().getCustomDescription()).isEmpty())
          {
            sdl.getProductListPerDistrPoint().getProduct().removeAllDescriptions();
            sdl.getProductListPerDistrPoint().getProduct().addDescription(new DescriptionObject('X', webUserLanguage, sdl.getProductListPerCustomer().getCustomDescription()));
          }
        }
        
        // Empty lists let fillTmpDeliveryStop and fillTmpRentStop append without null checks.
        sdl.setTemporaryDeliveryStops(new ArrayList());
        sdl.setTemporaryRentStops(new ArrayList());
        // Each line's product list per customer receives a Customer that carries only the resolved
        // customer id.
        sdl.getProductListPerCustomer().setCustomer(new Customer(customerID));
        resultArrayList.add(sdl);          
      }
      //fill tmp stop: just for this sdl (not all)
      fillTmpDeliveryStop(resultArrayList, sdlLoadDTO.getId(), sdlLoadDTO.isLine(), sdlLoadDTO.getDate());
      //fill allamount, this is the del. amount from a tmp stop to the next week
      String sqlDelAmount = getSqlDelAmount(getSDLSelectIn(sdlLoadDTO.isLine(), sdlLoadDTO.getDate()));
      // fillAllAmounts closes this method's main statement and result set before it runs its own
      // query; the finally block below closes them again through DbUtils.
      fillAllAmounts(resultArrayList, con, rs, stmt, sqlDelAmount, sdlLoadDTO.getId(), sdlLoadDTO.getDate());
      //fill all tmp rent stops
      fillTmpRentStop(resultArrayList,sdlLoadDTO.getId(), sdlLoadDTO.isLine(), sdlLoadDTO.getDate());
      // Amount details are attached by line id with the same id and date filter as the stops.
      fillStandardDeliveryAmntDetails(resultArrayList, sdlLoadDTO.getId(), sdlLoadDTO.isLine(), sdlLoadDTO.getDate());
      
      // The PLPD batch loaders run only when at least one PLPD was read. They fill the first line
      // of each PLPD, which also covers the later lines that share that object.
      if (!plpdIds.isEmpty())
      {
        fillPlpdAmounts(sdlPLPD, plpdIds);
        fillMaxOrderQty(sdlPLPD, plpdIds);
      }
      // One product conversion query per line, keyed by the line's PLPD id.
      for (StandardDeliveryLine standardDeliveryLine : resultArrayList)
      {
        fillPhaseInOutInfo(standardDeliveryLine);
      }
    }
    catch (SQLException e)
    {
      // SQL errors from any stage reach the handler; the list keeps whatever the earlier stages
      // produced.
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    // Null only when the failure happened before the main query ran.
    return resultArrayList;
  }

	/**
	 * Builds the select for loadAll. Its column order is the contract with the index reads in
	 * loadAll, createPLPD and loadPLPCInfoForSDL: a new column must be read or skipped at the same
	 * position there. A module-dependent column needs the same hasModule check on both sides.
	 */
	private String getSqlStatementForLoadAll(DTOStandardDeliveryLineLoadParameters sdlLoadDTO, boolean isFreeOfChargeInCplPerDate, boolean showLongProductDescription)
			throws ServerArchipelException {

		// With RELATEDLOANBILLING, a rental adjustment linked to a delivery variation is dated by
		// the variation's delivery date instead of its own adjustment date when summing up to the
		// reference date. When PLPC columns are selected (isLoadPLPC false), the size definition
		// join is an inner join, so a line without a matching product list per customer yields no
		// row.
		String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID, "
				+ "SDL.DATEACTIVE, "
				+ "SDL.DATEINACTIVE, "
				+ "SDL.SYSTEMUSER_ID, "
				+ "SDL.TIMESTAMP, "
				+ "SDL.DELIVERYSCHEME_ID, "
				+ "DS.CODE, "
				+ getCFsDescriptionSubSelectForWeb("SDL.DELIVERYSCHEME_ID", "DELIVERYSCHEME")
				+ ", SDL.LOCATION, "
				+ "SDL.REMARKFORPACKINGINSTRUCTIONS, "
				+ "SDL.SEASON_ID, "
				+ "SEASON.CODE, "
				+ "SDL.FIXEDRENTQUANTITY, " 
				+ "SDL.PRODUCTLISTPERDISTRIBPOINT_ID, "
				+ "PLPDP.COUNTSEQUENCE, "
				+ "PLPDP.HOLIDAYUSAGEFACTOR, "
				+ "PLPDP.ORDERINGMETHOD, "
				+ "PLPDP.PRODUCT_ID, "
				+ "PROD.CODE, " + pdProduct.getProductDescription(showLongProductDescription, "PLPDP.PRODUCT_ID", "PRODUCT") + ", "
				+ "PROD.PACKINGSEQUENCE, "
				+ "PROD.PACKINGAMOUNT, "
				+ "PROD.OCCUPANCYRELATED, "
				+ "PROD.PACK, "
				+ "PROD.UNIQUEPOOLITEM, "
				+ "PROD.PRODUCTGROUP_ID, "
				+ "PROD.PACKTYPE, "
				// packing department of the product group, else the plant's default department
				+ "coalesce((select PLANTDEPARTMENT_ID from PACKINGDEPARTMENTDEFINITION              where PRODUCTGROUP_ID = PROD.PRODUCTGROUP_ID and                    PLANT_ID = ?), "
				+ "           (select PLANTDEPARTMENT_ID from PLANTDEPARTMENT              where DEFAULTPLANTDEPARTMENT = 'Y' and                    PLANT_ID = ? )) PLANTDEP, "
				+ "PLPDP.SIZEDEFINITION_ID, "
				+ "(select SDEF.CODE from SIZEDEFINITION SDEF where SDEF.SIZEDEFINITION_ID = PLPDP.SIZEDEFINITION_ID), "
				+ getCFsDescriptionSubSelectForWeb("PLPDP.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", "
				+ "PLPDP.FINISHINGMETHOD_ID, "
				+ "FINMET.CODE, "
				+ getCFsDescriptionSubSelectForWeb("PLPDP.FINISHINGMETHOD_ID","FINISHINGMETHOD") + ", "
				+ (systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING) 
				?  "(select /*+ index (DV XPKDELIVERYVARIATIONS)*/"
				+ "   nvl(sum(RQA.QUANTITY), 0)"
				+ "    from RENTALQTYADJUSTMENT RQA"
				+ "    left outer join DELIVERYVARIATIONS DV"
				+ "      on RQA.DELIVERYVARIATIONS_ID = DV.DELIVERYVARIATIONS_ID"
				+ "   where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID"
				+ "   and (decode(nvl(RQA.DELIVERYVARIATIONS_ID, 0), 0, RQA.ADJUSTMENTDATE, DV.DELIVERYDATE) <= ?))"
				: "(select nvl(sum(RQA.QUANTITY), 0)"
				+ "             from RENTALQTYADJUSTMENT RQA"
				+ "             left outer join DELIVERYVARIATIONS DV"
				+ "               on RQA.DELIVERYVARIATIONS_ID = DV.DELIVERYVARIATIONS_ID"
				+ "           where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID"
				+ "             and RQA.ADJUSTMENTDATE <= ?)"
				) + ", "
				+ "PLPDP.DISTRIBUTIONPOINT_ID, "
				+ "SDL.STANDARDDELIVERY_ID, "
				+ "SDL.PRODUCTLISTPERCUSTOMER_ID, "
				+ "DS.OFFSETWEEK, "
				+ "DS.FREQUENCY, "
				+ "SEASON.SEASONTYPE_ID, "
				+ "(select CODE FROM SEASONTYPE where SEASONTYPE.SEASONTYPE_ID = SEASON.SEASONTYPE_ID), "
				+ "PROD.PUTUPTYPE, "
				+ "(select sum(ONSI.QUANTITY) from ONSITEINVENTORYADJUSTMENT ONSI "
				+ "    where ONSI.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID "
				+ "      and ONSI.INVENTORYDATE <= ?) ONSIQUANTITY, "
				+ "PROD.MAXCARTQTY, "
				+ "SDL.QTYFREEOFCHARGE, "
				+ "SDL.FREEQTYFREQUENCY, "
				+ "SDL.AVERAGEBASEDSTANDARD, "
				+ "PROD.TYPEOFMERCHANDISE, "
				+ "SDL.RENEWAL, "
				+ "SDL.RENEWALSTARTDATE, "
				+ "SDL.RENEWALENDDATE, "
				+ "SDL.RENEWALSTDDELIVERYLINE_ID, "
				+ sqlAditionalInfo("SDL.PRODUCTLISTPERDISTRIBPOINT_ID", sdlLoadDTO.isLoadAditional() && isFreeOfChargeInCplPerDate) + ", "
				+ "PLPDP.FREEQTYFREQUENCY, "
				+ "PLPDP.CONTRACTPERIOD, "
				+ "PLPDP.PROLONGATIONPERIOD, "
				+ "PLPDP.CANCELADVANCEPERIOD , "
				+ "(case when exists (select 1 from STANDARDDELIVERYLINE SDL2 where SDL2.RENEWALSTDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID) then 'Y' else 'N' end) , "
				+ "PROD.ACTIVE, "
				+ "FINMET.ACTIVE, "
				+ "(select sum(SDLD.QUANTITY) from STANDARDDELIVERYAMNTDETAILS SDLD where SDLD.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID), "
				+ "PG.CODE, "
				+ getCFsDescriptionSubSelectForWeb("PG.PRODUCTGROUP_ID","PRODUCTGROUP") + ", "
				+ "PROD.PACKINGGROUP, "
				+ "PROD.PACKINGPRODUCTTYPE "
				+ (systemSettingsAndModulesMgr.hasModule(ABSModules.WEBPLANNEDDATA)
						? ", PLPDP.DELQTYPREVYEAR, PLPDP.PREVYEAR, PLPDP.PLANNEDDELQTYCURRENTYEAR" : "")
				+ (systemSettingsAndModulesMgr.hasModule(ABSModules.AVERAGEBASEDSTANDARDS) ? ", SDL.RECALCULATESTDDELIVERYQTY " : "")
				+ (systemSettingsAndModulesMgr.hasModule(ABSModules.AVERAGEBASEDNORMSTOCK) ? ", SDL.RECALCULATEMINSTOCKQTY, SDL.MINSTOCKQTY, SDL.MAXSTOCKQTY" : "") + ", "
				+ "SDL.WEBUSER_ID, " 
				+ "(select WU.LOGINNAME from WEBUSER WU where WU.WEBUSER_ID = SDL.WEBUSER_ID), "
				+ "(select nvl(sum(RQA.QUANTITYFIRSTDELIVERY), 0)"
	            + "             from RENTALQTYADJUSTMENT RQA"
	            + "           where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID"
	            + "             and RQA.ADJUSTMENTDATE <= ?) " +
	            ", PLPDP.BILLINGPERCENTAGE, PLPDP.DELIVERYPERCENTAGE " 
	            + " , (select count('A') from TEMPORARYDELIVERYSTOP TDS where TDS.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID) COUNT_TEM_DEL_STOP "
	            + (!sdlLoadDTO.isLoadPLPC() ? ", PLPC.BM4ALLOWSALES, "
                			+ "PLPCSD.SIZEDEFINITION_ID PLPCSIZEID, "
                			+ "PLPCSD.CODE PLPCSIZECODE, "
                			+ "PLPC.BILLINGMETHOD, "
                			+ "PLPC.CHANGESPERWEEK" 
				:"")
				+ sqlInvoiceFrequencyForPLPC(!sdlLoadDTO.isLoadPLPC() && (!sdlLoadDTO.isLoadAditional() || !isFreeOfChargeInCplPerDate))
				+ " from STANDARDDELIVERYLINE SDL "
				+ " left outer join SEASON " 
				+ " on SDL.SEASON_ID = SEASON.SEASON_ID "
				+ " left outer join DELIVERYSCHEME DS on SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID "
				+ (!sdlLoadDTO.isLoadPLPC() ? " left outer join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = SDL.PRODUCTLISTPERCUSTOMER_ID "
						+ "join SIZEDEFINITION PLPCSD on PLPCSD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID " : "" )
				+ ", PRODUCTLISTPERDISTRIBPOINT PLPDP "
				+ ", PRODUCT PROD "
				+ ", PRODUCTGROUP PG "
				+ ", FINISHINGMETHOD FINMET ";

		// The where clause supplies the remaining placeholders, in the order loadAll binds them
		// after the first-delivery date.
		sqlStatement += getSqlWhereForLoadAll(sdlLoadDTO);
		// Ordering by PLPD id keeps each PLPD's lines adjacent, which loadAll's PLPD reuse relies
		// on. Within a PLPD, lines with more temporary delivery stops come first, so the first
		// line of each PLPD, which receives the PLPD data, is the one with the most stops.
		sqlStatement += " order by SDL.PRODUCTLISTPERDISTRIBPOINT_ID, COUNT_TEM_DEL_STOP desc ";

		return sqlStatement;
	}

	/**
	 * Placeholders in order: the id; two dates when a date is given; the customer and one to three
	 * business units for the activity filter; and the current date in only-active mode. The date
	 * form also requires a product list per customer, and web calls keep only active products.
	 */
	private String getSqlWhereForLoadAll(DTOStandardDeliveryLineLoadParameters sdlLoadDTO) {
		String sqlWhere = "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID "
				+ "and PLPDP.PRODUCT_ID = PROD.PRODUCT_ID "
				+ "and PLPDP.FINISHINGMETHOD_ID = FINMET.FINISHINGMETHOD_ID "
				+ "and PG.PRODUCTGROUP_ID = PROD.PRODUCTGROUP_ID "
				+ (!sdlLoadDTO.isLine() ? "and SDL.STANDARDDELIVERY_ID = ? " : "and SDL.PRODUCTLISTPERCUSTOMER_ID = ? ")
				+ (sdlLoadDTO.getDate() != null
						? "and SDL.DATEACTIVE <= ? " + "and SDL.DATEINACTIVE >= ? "
								+ "and SDL.PRODUCTLISTPERCUSTOMER_ID is NOT NULL "
						: "")
				+ (sdlLoadDTO.isFromWeb() ? " and PROD.ACTIVE = 'Y' " : "");
		// The exists clause keeps only lines whose product group activity the customer has with
		// the given business units. SQL evaluates and before or, so "PROCESSBUSINESSUNIT_ID = ?
		// and INTERNALPROCESSINGBU_ID = ? or INVOICEBUSINESSUNIT_ID = ?" means (process and
		// internal) or invoice.
		if (sdlLoadDTO.isOnlyForProcBU() || sdlLoadDTO.isForInternalBU() || sdlLoadDTO.isCalledFromDelVarDlg()) {
			sqlWhere += " and exists (select 1 from CUSTOMERACTIVITIES CA where"
					+ " CA.CUSTOMER_ID = ? and CA.ACTIVITY_ID = PG.ACTIVITY_ID ";
			if (sdlLoadDTO.isCalledFromDelVarDlg()) {
				if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)) {
					sqlWhere += " and CA.INTERNALPROCESSINGBU_ID = ? ";
				} else {
					sqlWhere += " and (CA.PROCESSBUSINESSUNIT_ID = ?"
							+ (sdlLoadDTO.isEndPLPC() ? " or CA.INVOICEBUSINESSUNIT_ID = ? " : "") + ")";
				}
			} else {
				sqlWhere += " and (CA.PROCESSBUSINESSUNIT_ID = ? "
						+ (sdlLoadDTO.isForInternalBU() ? " and CA.INTERNALPROCESSINGBU_ID = ? " : "")
						+ (sdlLoadDTO.isEndPLPC() ? " or CA.INVOICEBUSINESSUNIT_ID = ?" : "") + ")";
			}
			// Closes the parenthesis opened by "exists (".
			sqlWhere += ") ";
		}
		if (sdlLoadDTO.isOnlyActiveSDL()) {
			sqlWhere += " and SDL.DATEINACTIVE >= ? ";
		}
		return sqlWhere;
	}

	/**
	 * Loads the customer's delivery days for the line's scheme, cached per scheme id in
	 * sdlDeliveryDaysHM. The cache key ignores the customer, which holds because one loadAll call
	 * serves one customer. The scheme counts as active when any day is an active customer delivery
	 * day; an empty or null day list leaves it inactive, and activeDeliverySchemeHM gets an entry
	 * only for non-empty lists.
	 */
	private void loadDeliveryDaysOnSDL(Date date, long webUserLanguageID, long customerID,
			StandardDeliveryLine sdl, HashMap<Long, ArrayList<Day>> sdlDeliveryDaysHM,
			HashMap<Long, Boolean> activeDeliverySchemeHM) throws ServerArchipelException {
		if (date == null || webUserLanguageID > 0) {
			Long key = sdl.getDeliveryScheme().getID();
			ArrayList<Day> delDays = sdlDeliveryDaysHM.get(key);
			if (delDays == null) {
				delDays = pdCustomerDeliveryScheme.loadAllDeliveryDays(customerID, sdl.getDeliveryScheme().getID());
				sdlDeliveryDaysHM.put(key, delDays);
			}
			Boolean active = false;
			if (delDays != null && !delDays.isEmpty()) {
				active = delDays.stream().anyMatch(day -> day.isActiveCustomerDeliveryDay());
				activeDeliverySchemeHM.put(key, active);
			}
			sdl.getDeliveryScheme().setActive(active);
			sdl.getDeliveryScheme().setAllDays(delDays);
		}
	}

	/**
	 * Acts only in line mode. It reads the distribution point id at index, loads that point's
	 * related data, attaches the department's delivery days (cached per department id) and sets
	 * the distribution point on the row's StandardDelivery. In other modes it reads nothing, but
	 * the caller still moves past the column.
	 */
	private void loadPLPDExtraInfo(boolean line, ResultSet rs, ProductListPerDistributionPoint plpdp,
			StandardDelivery sd, HashMap<Long, ArrayList<Day>> sdlDeliveryDaysHM,
			HashMap<Long, ArrayList<Day>> plpdDeliveryDaysHM, int index) throws SQLException, ServerArchipelException {
		if (line) {
			plpdp.setDistributionPoint(new DistributionPoint(rs.getLong(index)));
			pdDistributionPoint.loadRelatedInfo(plpdp.getDistributionPoint());
			Long key = plpdp.getDistributionPoint().getDepartment().getID();
			ArrayList<Day> delDaysPLPD = plpdDeliveryDaysHM.get(key);
			if (delDaysPLPD == null) {
				delDaysPLPD = pdDepartment
						.loadDeliveryDays(plpdp.getDistributionPoint().getDepartment().getID());
				plpdDeliveryDaysHM.put(key, delDaysPLPD);
			}
			plpdp.getDistributionPoint().getDepartment().setAllDeliveryDays(delDaysPLPD);
			sd.setDistributionPoint(plpdp.getDistributionPoint());
		}
	}

	/**
	 * Maps 21 consecutive columns starting at index into a new PLPD with product, product group,
	 * size definition and finishing method. The last column, the rental quantity sum, is read
	 * without advancing index because the caller advances its own idx by 21. A NULL packing
	 * department, where neither the group's nor the plant's default exists, leaves the product
	 * group without a plant department. Descriptions are stored under the given language only.
	 */
	private ProductListPerDistributionPoint createPLPD(ResultSet rs, Language lang, long newPLPDpID, int index)
			throws SQLException {
		ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(newPLPDpID);
		plpdp.setCountSequence(rs.getShort(index++));
		plpdp.setHolydayUsageFactor(rs.getInt(index++));
		plpdp.setOrderingMethod(rs.getByte(index++));
		plpdp.setProduct(new Product(rs.getLong(index++)));
		plpdp.getProduct().setCode(rs.getString(index++));
		plpdp.getProduct().addDescription(new DescriptionObject('X', lang, rs.getString(index++)));
		plpdp.getProduct().setPackingSequence(rs.getInt(index++));
		plpdp.getProduct().setPackingAmount(rs.getShort(index++));
		plpdp.getProduct().setOccupancyRelated("Y".equals(rs.getString(index++)));
		plpdp.getProduct().setPack("Y".equals(rs.getString(index++)));
		plpdp.getProduct().setUniquePoolItem("Y".equals(rs.getString(index++)));
		plpdp.getProduct().setProductGroup(new ProductGroup(rs.getLong(index++)));
		plpdp.getProduct().setPackType(rs.getInt(index++));
		long pdID = rs.getLong(index++);
		if (!rs.wasNull()) {
			plpdp.getProduct().getProductGroup().setPlantDepartment(new PlantDepartment(pdID));
		}
		plpdp.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
		plpdp.getSizeDefinition().setCode(rs.getString(index++));
		plpdp.getSizeDefinition().addDescription(new DescriptionObject('X', lang, rs.getString(index++)));
		plpdp.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
		plpdp.getFinishingMethod().setCode(rs.getString(index++));
		plpdp.getFinishingMethod().addDescription(new DescriptionObject('X', lang, rs.getString(index++)));
		plpdp.setRentalQuantity(rs.getInt(index));
		return plpdp;
	}

	/**
	 * index arrives on COUNT_TEM_DEL_STOP, so the first increment skips it. Without full PLPC
	 * loading, it reads allow-sales, size id and code, billing method and changes-per-week from
	 * the columns added when isLoadPLPC is false. The invoice frequency column exists under the
	 * same condition used for sqlInvoiceFrequencyForPLPC, and its raw value, not passed through
	 * getPriceInvoiceFreqFromInvFreq, replaces the mapped value set earlier. With full loading,
	 * the PLPC is loaded separately instead.
	 */
	private void loadPLPCInfoForSDL(boolean loadAditional, boolean loadPLPC, ResultSet rs,
			boolean isFreeOfChargeInCplPerDate, StandardDeliveryLine sdl, int index) throws SQLException, ServerArchipelException {
		if (!loadPLPC && sdl.getProductListPerCustomer() != null) {
			index++;
			sdl.getProductListPerCustomer().setAllowSales(rs.getInt(index++));
			sdl.getProductListPerCustomer().setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
			sdl.getProductListPerCustomer().getSizeDefinition().setCode(rs.getString(index++));
			sdl.getProductListPerCustomer().setBillingMethod(rs.getInt(index++));
			sdl.getProductListPerCustomer().setChangesPerWeek(rs.getBoolean(index++));
			if (!loadAditional || !isFreeOfChargeInCplPerDate) {
				sdl.setInvFreqNo(rs.getInt(index));
			}
		}
		if (loadPLPC) {
			pdProductListPerCustomer.loadInfo(sdl.getProductListPerCustomer());
		}
	}

	/**
	 * Returns a sub-select of line ids with the same id and optional date placeholders as the main
	 * where clause, for use inside "in (...)". Callers bind the id at 1 and, with a date, the date
	 * at 2 and 3. It leaves out the activity, web and only-active filters, so it can return lines
	 * that loadAll dropped; the loaders therefore attach rows only to lines found in the result
	 * list.
	 */
	private String getSDLSelectIn(boolean line, Date date) {
		return " select SDL.STANDARDDELIVERYLINE_ID from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPDP, PRODUCT PROD, SIZEDEFINITION SDEF, FINISHINGMETHOD FINMET "
				+ "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID "
				+ "and PLPDP.PRODUCT_ID = PROD.PRODUCT_ID "
				+ "and PLPDP.SIZEDEFINITION_ID = SDEF.SIZEDEFINITION_ID "
				+ "and PLPDP.FINISHINGMETHOD_ID = FINMET.FINISHINGMETHOD_ID "
				+ (!line ? "and SDL.STANDARDDELIVERY_ID = ? " : "and SDL.PRODUCTLISTPERCUSTOMER_ID = ? ")
				+ (date != null
						? "and SDL.DATEACTIVE <= ? " + "and SDL.DATEINACTIVE >= ? "
								+ "and SDL.PRODUCTLISTPERCUSTOMER_ID is NOT NULL  "
						: "");
	}

	/**
	 * Fill all information for the temporary delivery stops using technique similar to filling all amounts
	 */
	private void fillTmpDeliveryStop(ArrayList<StandardDeliveryLine> resultArrayList, long id, boolean line, java.sql.Date date) throws ServerArchipelException {
		// Loads every temporary delivery stop of the selected lines in one query and attaches each
		// to its line. The line id is taken from column 2 of the generic field list. The lookup
		// uses contains and indexOf with a new line of that id, which relies on
		// StandardDeliveryLine equality comparing ids; each row scans the list twice.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlTmpDeliveryStop;
		try {
			sqlTmpDeliveryStop = "select " + getGenericTableFields(TemporaryDeliveryStop.class) + "from TEMPORARYDELIVERYSTOP "
					+ "where STANDARDDELIVERYLINE_ID in  (" + getSDLSelectIn(line, date) + ")";

			stmt = con.prepareStatement(sqlTmpDeliveryStop);
			// Binding order follows getSDLSelectIn: the id, then the date twice.
			stmt.setLong(1, id);
			if (date != null) {
				stmt.setDate(2, date);
				stmt.setDate(3, date);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				if (resultArrayList.contains(new StandardDeliveryLine(rs.getLong(2)))) {
					StandardDeliveryLine sdl = resultArrayList.get(resultArrayList.indexOf(new StandardDeliveryLine(rs.getLong(2))));
					if (sdl != null) {
						TemporaryDeliveryStop temporarydeliverystop = new TemporaryDeliveryStop();
						// The stop is mapped from column 1 of the generic field list onward.
						pdTemporaryDeliveryStop.readDataIntoObject(rs, temporarydeliverystop, 1);
						sdl.getTemporaryDeliveryStops().add(temporarydeliverystop);
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/*
	 * Fill all information for the temporary rent stops using technique similar to filling all amounts
	 */
	private void fillTmpRentStop(ArrayList<StandardDeliveryLine> resultArrayList, long id, boolean line, java.sql.Date date) throws SQLException,
			ServerArchipelException {
		// Same technique as fillTmpDeliveryStop, applied to rent stops: one query, column 2 as the
		// line id, and rows for lines outside the list are ignored.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlTmpRentStop;
		try {
			sqlTmpRentStop = "select  " + getGenericTableFields(TemporaryRentStop.class) + "from TEMPORARYRENTSTOP "
					+ "where STANDARDDELIVERYLINE_ID in (" + getSDLSelectIn(line, date) + ")";
			stmt = con.prepareStatement(sqlTmpRentStop);
			stmt.setLong(1, id);
			if (date != null) {
				stmt.setDate(2, date);
				stmt.setDate(3, date);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				if (resultArrayList.contains(new StandardDeliveryLine(rs.getLong(2)))) {
					StandardDeliveryLine sdl = resultArrayList.get(resultArrayList.indexOf(new StandardDeliveryLine(rs.getLong(2))));
					if (sdl != null) {
						TemporaryRentStop temporaryRentStop = new TemporaryRentStop();
						pdTemporaryRentStop.readDataIntoObject(rs, temporaryRentStop, 1);
						sdl.getTemporaryRentStops().add(temporaryRentStop);
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Fill all amounts per week into StandardDeliveryLine objects of the resultArrayList collection
	 * @param resultArrayList
	 * @param ID
	 * @throws SQLException
	 */
	public void fillAllAmounts(List<StandardDeliveryLine> resultArrayList, long ID) throws SQLException {
		// Fills the amounts of one line. getSqlDelAmount("?") yields "STANDARDDELIVERYLINE_ID in
		// (?)", so ID is a single line id. The private overload closes rs and stmt, runs the
		// statement again itself and closes its own; SQL errors propagate to the caller.
		Connection con = Transaction.getConnection();

		String sqlStatement = getSqlDelAmount("?");
		PreparedStatement stmt = con.prepareStatement(sqlStatement);
		stmt.setLong(1, ID);
		ResultSet rs = stmt.executeQuery();

		fillAllAmounts(resultArrayList, con, rs, stmt, sqlStatement, ID, null);
	}

	/**
	 * Fill all amounts per week into StandardDeliveryLine objects of the resultArrayList collection
	 * @param resultArrayList
	 * @param con
	 * @param rs
	 * @param stmt
	 * @param sql
	 * @param ID
	 * @param date
	 * @throws SQLException
	 */
	private void fillAllAmounts(List<StandardDeliveryLine> resultArrayList, Connection con, ResultSet rs, PreparedStatement stmt, String sql, long ID,
			java.sql.Date date) throws SQLException {
		// Releases the caller's statement and result set before the parameters are reused for a
		// new statement; only the new ones are closed in the finally block. The statement is
		// re-run with ID at placeholder 1 and, when date is set, the date at 2 and 3, matching
		// getSDLSelectIn.
		DbUtils.close(rs, stmt);
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, ID);
			if (date != null) {
				stmt.setDate(2, date);
				stmt.setDate(3, date);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column layout from getSqlDelAmount: line id, day id, day number, amount,
				// previous amount. A line with no amount rows keeps the list it already had.
				if (resultArrayList.contains(new StandardDeliveryLine(rs.getLong(1)))) {
					StandardDeliveryLine sdl = resultArrayList.get(resultArrayList.indexOf(new StandardDeliveryLine(rs.getLong(1))));
					if (sdl != null) {
						// Built from the day id and the amount; the day number and previous amount
						// are filled in after it.
						AmountPerDay amountPerDay = new AmountPerDay(new Day(rs.getLong(2)), rs.getInt(4));
						amountPerDay.setDayNumber(rs.getByte(3));
						int prevAmount = rs.getInt(5);
						// A NULL previous amount becomes 0.
						amountPerDay.setPreviousAmount(rs.wasNull() ? 0 : prevAmount);
						if (sdl.getAllAmounts() == null) {
							sdl.setAllAmounts(new java.util.ArrayList<AmountPerDay>());
						}
						sdl.getAllAmounts().add(amountPerDay);
					}
				}
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Fill all StandardDeliveryAmntDetails to StandardDeliveryLines
	 * use techique from similar fillTmpDeliveryStop
	 * @param resultArrayList
	 * @throws ServerArchipelException
	 */
	private void fillStandardDeliveryAmntDetails(ArrayList<StandardDeliveryLine> resultArrayList, long ID, boolean line, java.sql.Date date)
			throws ServerArchipelException {
		// Attaches amount detail rows to lines in the list by the line id in column 2, mapping
		// each row through pdStandardDeliveryAmntDetails from column 1 on. Each line's detail list
		// is created on its first row. No null check is made on the found line, because indexOf
		// after a successful contains returns a valid position.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlAllAmountsDetails;
		try {
			sqlAllAmountsDetails = "select STANDARDDELIVERYAMNTDETAILS_ID,STANDARDDELIVERYLINE_ID," + "  ITEMNUMBER, QUANTITY, INSTRUCTIONS, "
					+ "DAY_ID, SYSTEMUSER_ID, TIMESTAMP " + "   from STANDARDDELIVERYAMNTDETAILS " + "where STANDARDDELIVERYLINE_ID in ("
					+ getSDLSelectIn(line, date) + ")";
			stmt = con.prepareStatement(sqlAllAmountsDetails);
			stmt.setLong(1, ID);
			if (date != null) {
				stmt.setDate(2, date);
				stmt.setDate(3, date);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				if (resultArrayList.contains(new StandardDeliveryLine(rs.getLong(2)))) {
					StandardDeliveryLine sdl = resultArrayList.get(resultArrayList.indexOf(new StandardDeliveryLine(rs.getLong(2))));

					StandardDeliveryAmntDetails standardDeliveryAmntDetails = new StandardDeliveryAmntDetails(rs.getLong(1));
					pdStandardDeliveryAmntDetails.readDataIntoObject(rs, standardDeliveryAmntDetails, 1);
					if (sdl.getAllAmountsDetails() == null) {
						sdl.setAllAmountsDetails(new java.util.ArrayList<StandardDeliveryAmntDetails>());
					}
					sdl.getAllAmountsDetails().add(standardDeliveryAmntDetails);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Fill the phase-in/phase-out product codes and the conversion start date of the given line
	 * @throws ServerArchipelException
	 */
	private void fillPhaseInOutInfo(StandardDeliveryLine sdl) throws ServerArchipelException {
		// Looks up the product conversion with status 1 that includes this line's PLPD. Only the
		// first row is used: the destination product code becomes the phase-in code, the
		// conversion start date is stored, and the source product code becomes the phase-out code.
		// With no row, the line keeps its values. The split string literal joins to
		// PRODUCTLISTPERDISTRIBPOINT_ID.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlPhaseInOut;
		try {
			sqlPhaseInOut = "SELECT (SELECT P.CODE\n" + "          FROM PRODUCT P\n" + "         WHERE P.PRODUCT_ID = PC.DESTINATIONPRODUCT_ID),\n"
					+ "       PC.STARTDATE,\n" + "       (SELECT P.CODE\n" + "          FROM PRODUCT P\n" + "         WHERE P.PRODUCT_ID = PC.SOURCEPRODUCT_ID)\n"
					+ "  FROM PRODUCTCONVERSION PC, PRODUCTCONVERSIONCPL PCCPL\n"
					+ " WHERE PC.PRODUCTCONVERSION_ID = PCCPL.PRODUCTCONVERSION_ID\n" + "   AND PC.STATUS = ?\n"
					+ "   AND PCCPL.PRODUCTLISTPERDISTRIB" + "POINT_ID = ?";

			stmt = con.prepareStatement(sqlPhaseInOut);
			int idx = 1;
			stmt.setInt(idx++, 1);
			stmt.setLong(idx, sdl.getProductListPerDistrPoint().getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				idx = 1;
				sdl.setPhaseInProductCode(rs.getString(idx++));
				sdl.setProdConversionStartDate(rs.getDate(idx++));
				sdl.setPhaseOutProductCode(rs.getString(idx));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/** 
	 * Get the StandardDeliveryLines of the given PLPD and standard delivery, optionally restricted to a
	 * delivery scheme and a season (-1 means no restriction), with their temporary delivery and rent stops.
	 */
	public ArrayList getAllOverlapSDL(long plpdID, long sdID, long dsID, long sID) throws ServerArchipelException {
		// Returns the lines of one PLPD in one standard delivery, each with its temporary delivery
		// and rent stops loaded through two generic queries per line. A scheme or season id of -1
		// omits that condition together with its placeholder, so later bindings stay in order.
		// Returns null if the handler returns after an error.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Get the StandardDeliveryLine - One TO MANY
			String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID \n" + "        from STANDARDDELIVERYLINE SDL \n"
					+ "        where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = ? and \n" + "             SDL.STANDARDDELIVERY_ID = ? \n";

			if (dsID != -1) {
				sqlStatement += "  and SDL.DELIVERYSCHEME_ID = ? ";
			}
			if (sID != -1) {
				sqlStatement += " and SDL.SEASON_ID = ?";
			}

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, plpdID);
			stmt.setLong(idx++, sdID);

			if (dsID != -1) {
				stmt.setLong(idx++, dsID);
			}
			if (sID != -1) {
				stmt.setLong(idx, sID);
			}
			rs = stmt.executeQuery();

			ArrayList result = new ArrayList();
			while (rs.next()) {
				idx = 1;

				StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(idx));
				/* Get the list of temporary deliveryStops */
				sdl.setTemporaryDeliveryStops(genericLoadAll(sdl.getID(), TemporaryDeliveryStop.class));

				/* Get the list of temporary rentStops */
				sdl.setTemporaryRentStops(genericLoadAll(sdl.getID(), TemporaryRentStop.class));

				result.add(sdl);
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
	 * Get all ACTIVE StandardDeliveryLine objects (with some key attributes)
	 * for the given PLPC.ID, DS.ID, DP.ID.
	 * @param plpcID
	 * @param date
	 * @return ArrayList
	 * @throws ServerArchipelException
	 * @see obvatia.bl.customer.StandardDeliveryLine
	 */
	public ArrayList getMatchingSDL(long plpcID, long delSchemeID, long distrPointID, java.sql.Date date) throws ServerArchipelException {
		// Delegates with isDifferentDelScheme false, that is, the lines that use exactly the given
		// scheme.
		return getMatchingSDL(plpcID, delSchemeID, distrPointID, date, false);
	}

	/**
	 * Selects lines of the PLPC active on date at the given distribution point whose scheme equals
	 * delSchemeID, or differs from it when isDifferentDelScheme is set. The inner join to
	 * DELIVERYSCHEME excludes lines without a scheme. The 19 columns follow the layout of
	 * getStandardDeliveryLinesFromRS and end with the PLPC's invoice-frequency-related-rent-price
	 * flag and a literal 0 for allow-return-to-stock.
	 */
	public ArrayList getMatchingSDL(long plpcID, long delSchemeID, long distrPointID, java.sql.Date date, boolean isDifferentDelScheme)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID, SDL.PRODUCTLISTPERDISTRIBPOINT_ID, " + "PLPDP.DISTRIBUTIONPOINT_ID, "
					+ "DIP.COSTCENTER_ID, " + "PLPDP.PRODUCT_ID, PLPDP.SIZEDEFINITION_ID, "
					+ "PLPDP.FINISHINGMETHOD_ID, SDL.FIXEDRENTQUANTITY, SDL.DELIVERYSCHEME_ID, DS.FREQUENCY, " + "DS.OFFSETWEEK, DS.CODE, SDL.DATEACTIVE, "
					+ "SDL.DATEINACTIVE, SDL.SEASON_ID, SDL.QTYFREEOFCHARGE, SDL.FREEQTYFREQUENCY, "
					+ "(select plpc.invoicefreqrelatedrentprice\n"
					+ " from productlistpercustomer plpc\n"
					+ " where sdl.productlistpercustomer_id = plpc.productlistpercustomer_id), 0 \n"
					+ "from STANDARDDELIVERYLINE SDL, DELIVERYSCHEME DS, PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP "
					+ "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID and "
					+ "PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and SDL.PRODUCTLISTPERCUSTOMER_ID = ? and SDL.DATEACTIVE <= ? and "
					+ "SDL.DATEINACTIVE >= ? and DIP.DISTRIBUTIONPOINT_ID = ? " + (!isDifferentDelScheme ? "and DS.DELIVERYSCHEME_ID = ? " : "and DS.DELIVERYSCHEME_ID != ? ");

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, plpcID);
			stmt.setDate(idx++, date);
			stmt.setDate(idx++, date);
			stmt.setLong(idx++, distrPointID);
			stmt.setLong(idx, delSchemeID);

			rs = stmt.executeQuery();

			// A null statement makes the reader load season weeks through pdSeason for each
			// seasonal line.
			return getStandardDeliveryLinesFromRS(rs, (PreparedStatement) null);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Short form for readers with no free-of-charge statement, no date window and invoice
	 * frequency id -1.
	 */
	protected ArrayList getStandardDeliveryLinesFromRS(ResultSet rs, PreparedStatement stmtLoadAllSeasonWeeks) throws SQLException,
			ServerArchipelException {
		return getStandardDeliveryLinesFromRS(rs, stmtLoadAllSeasonWeeks, null, null, null, -1);
	}

	/**
	 * Maps a fixed 19-column layout: line, PLPD, distribution point, cost center, product, size,
	 * finishing method, fixed rent, scheme id, frequency, offset week, scheme code, both dates,
	 * season, free quantity, free frequency, rent price flag and allow-return-to-stock. A NULL
	 * scheme skips three columns. A season needs no skip because no season column follows its id.
	 * Each line costs two stop queries, plus season weeks and any free-of-charge adjustments.
	 */
	protected ArrayList getStandardDeliveryLinesFromRS(ResultSet rs, PreparedStatement stmtLoadAllSeasonWeeks,
			PreparedStatement stmtLoadAllFreeOfChargeAdjustmentLine, java.sql.Date startDate, java.sql.Date endDate, int invoiceFrequencyID)
			throws SQLException, ServerArchipelException {
		ArrayList result = new ArrayList();
		while (rs.next()) {
			int index = 1;
			StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(index++));
			sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(rs.getLong(index++)));
			sdl.getProductListPerDistrPoint().setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
			sdl.getProductListPerDistrPoint().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(index++)));
			sdl.getProductListPerDistrPoint().setProduct(new Product(rs.getLong(index++)));
			sdl.getProductListPerDistrPoint().setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
			sdl.getProductListPerDistrPoint().setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
			sdl.setFixedRentQuantity(rs.getInt(index++));
			long dsID = rs.getLong(index++);
			if (rs.wasNull()) {
				sdl.setDeliveryScheme(null);
				index += 3;
			} else {
				sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(dsID));
				sdl.getDeliveryScheme().setFrequency(rs.getInt(index++));
				sdl.getDeliveryScheme().setOffsetWeek(rs.getInt(index++));
				sdl.getDeliveryScheme().setCode(rs.getString(index++));
			}
			sdl.setDateActive(rs.getDate(index++));
			sdl.setDateInactive(rs.getDate(index++));
			long idSeason = rs.getLong(index++);
			if (rs.wasNull()) {
				sdl.setSeason(null);
			} else {
				sdl.setSeason(new Season(idSeason));
				// Without the prepared statement, season weeks are loaded as objects through
				// pdSeason. With it, they are loaded through loadAllSeasonWeeksAsInts on the
				// caller's statement, which getSDLToInvoice prepares for in-advance runs.
				if (stmtLoadAllSeasonWeeks == null) {
					sdl.getSeason().setAllWeeks(pdSeason.loadAllSeasonWeeks(sdl.getSeason().getID()));
				} else {
					sdl.getSeason().setAllWeeks(pdSeason.loadAllSeasonWeeksAsInts(stmtLoadAllSeasonWeeks, sdl.getSeason().getID()));
				}
			}
			sdl.setQtyFreeOfCharge(rs.getInt(index++));
			sdl.setFreeQtyFrequency(rs.getInt(index++));
			// The same invoice frequency id is set on every line's PLPD; the short overload passes
			// -1.
			sdl.getProductListPerDistrPoint().setFreeQtyFrequencyFromCustomerActivities(invoiceFrequencyID);
			// A PLPC without an id, carrying only the two flags read here.
			sdl.setProductListPerCustomer(new ProductListPerCustomer());
			sdl.getProductListPerCustomer().setInvoiceFreqRelatedRentPrice("Y".equals(rs.getString(index++)));
			sdl.getProductListPerCustomer().setAllowReturnToStock(rs.getInt(index++));

			/* Fill in the list of temporary-delivery-stops */
			sdl.setTemporaryDeliveryStops(genericLoadAll(sdl.getID(), TemporaryDeliveryStop.class));

			/* Fill in the list of rent-stops */
			sdl.setTemporaryRentStops(genericLoadAll(sdl.getID(), TemporaryRentStop.class));

			/* Fill in the list of free-of-charge adjustments */
			if (stmtLoadAllFreeOfChargeAdjustmentLine != null) {
				sdl.getProductListPerDistrPoint().setAllFreeOfChargeAdjustmentsPerWeeks(
						pdFreeOfChargeAdjustment.loadAllFreeOfChargeAdjustmentsPerWeeks(stmtLoadAllFreeOfChargeAdjustmentLine,
								sdl.getProductListPerDistrPoint().getID(), startDate, endDate));
			}
			result.add(sdl);
		}
		return result;
	}

	/**
	 * Ordinary invoicing: not in advance, and no extra condition for inactive product list lines.
	 */
	public ArrayList getSDLToInvoice(long plpcID, java.sql.Date startDate, java.sql.Date endDate) throws ServerArchipelException {
		return getSDLToInvoice(plpcID, startDate, endDate, false, 0);
	}
	
	/**
	 * Lines to invoice for a PLPC. A line qualifies when it is active on startDate or starts on or
	 * after it. By invoiceInactiveCPLProducts it also qualifies with positive non-sample rental
	 * quantity (1) or positive on-site inventory (2) up to the last day of endDate's week. Lines
	 * are matched to the PLPC through the PLPD's product, size and finishing method and the
	 * department's customer, not through the line's own PLPC id, and must start inside the PLPC's
	 * active period.
	 */
	public ArrayList getSDLToInvoice(long plpcID, Date startDate, Date endDate, boolean forInAdvanceBDE, int invoiceInactiveCPLProducts) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt  = null;
		ResultSet rs = null;
		PreparedStatement stmtLoadAllSeasonWeeks = null;
		boolean hasTextileControlling = systemSettingsAndModulesMgr.hasModule(ABSModules.TEXTILECONTROLLING);
		boolean hasBudgetMgmInvoicing= systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETMGMTINVOICING);
		try{
			// The season-week statement is needed for every seasonal line read, so it is closed
			// only in the finally block.
			if(forInAdvanceBDE) stmtLoadAllSeasonWeeks = con.prepareStatement("select WEEKNUMBER from SEASONWEEK where SEASON_ID = ? order by WEEKNUMBER");
			// Without TEXTILECONTROLLING and BUDGETMGMTINVOICING the last column is a literal 0.
			// With either module, it is 1 when the PLPC's budget definition lists the distribution
			// point's department as a no-budget department, else NULL, which getInt reads as 0;
			// the shared reader stores it as allow-return-to-stock. In-advance runs keep only
			// active distribution points and sort by scheme code instead of frequency.
			String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID, " +
							"SDL.PRODUCTLISTPERDISTRIBPOINT_ID, " +
							"PLPDP.DISTRIBUTIONPOINT_ID, " +
							"DIP.COSTCENTER_ID, " +
							"PLPDP.PRODUCT_ID, " +
							"PLPDP.SIZEDEFINITION_ID, " +
							"PLPDP.FINISHINGMETHOD_ID, " +
							"SDL.FIXEDRENTQUANTITY, " +
							"SDL.DELIVERYSCHEME_ID, " +
							"DS.FREQUENCY, " +
							"DS.OFFSETWEEK, " +
							"DS.CODE, " +
							"SDL.DATEACTIVE, " +
							"SDL.DATEINACTIVE, " +
							"SDL.SEASON_ID, " +
							"SDL.QTYFREEOFCHARGE, " +
							"SDL.FREEQTYFREQUENCY, " +
							"(select plpc.invoicefreqrelatedrentprice\n" +
							"                            from productlistpercustomer plpc\n" +
							"                            where sdl.productlistpercustomer_id = plpc.productlistpercustomer_id) "+
							(!hasTextileControlling&&!hasBudgetMgmInvoicing ? ", 0 " :
							",(select 1 from nobudgetdepartment nb, productlistpercustomer plpc \n" +
					"                            where nb.customerbudgetdefinition_id = plpc.customerbudgetdefinition_id\n" +
					"                            and plpc.productlistpercustomer_id = SDL.PRODUCTLISTPERCUSTOMER_ID\n" +
					"                            and nb.department_id = dip.department_id) ")+
							"from STANDARDDELIVERYLINE SDL " +
							" left outer join DELIVERYSCHEME DS " +
							" on SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID , " +
							"PRODUCTLISTPERDISTRIBPOINT PLPDP, " +
							"DISTRIBUTIONPOINT DIP, " +
							"department dep, productlistpercustomer plpc " +
							"where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID " +
							"and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " + 
							" and plpdp.product_id = plpc.product_id \n" +
							"  and (plpdp.sizedefinition_id = plpc.sizedefinition_id) \n" +
							"  and dip.department_id = dep.department_id \n" +
							"  and dep.customer_id = plpc.customer_id \n" + 
							"  and plpdp.finishingmethod_id = plpc.finishingmethod_id \n" +
							"  and plpc.productlistpercustomer_id = ? " + 
							" and ((SDL.DATEACTIVE <= ? and SDL.DATEINACTIVE >= ?) "+
							"or (SDL.DATEACTIVE >= ? ) " +
							(invoiceInactiveCPLProducts == 1 ? " or (select SUM(RQA.QUANTITY) from RENTALQTYADJUSTMENT RQA where RQA.ADJUSTMENTDATE <= ? and RQA.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID and RQA.SAMPLEITEM = ?) > 0 " : "") +
							(invoiceInactiveCPLProducts == 2 ? " or (select SUM(OSIA.QUANTITY) from ONSITEINVENTORYADJUSTMENT OSIA where OSIA.INVENTORYDATE <= ? and OSIA.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID) > 0 " : "") +
							") and sdl.dateactive >= plpc.dateactive and sdl.dateactive < plpc.dateinactive " +
							(forInAdvanceBDE ? "and DIP.ACTIVE = 'Y' " : "") +
							" order by "+
							(forInAdvanceBDE ? "DS.CODE" : "DS.FREQUENCY");
			// Placeholders: the PLPC id, then startDate three times (active-window start,
			// active-window end, later start), then the date and sample flag "N" for option 1, or
			// the date alone for option 2.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, plpcID);
			stmt.setDate(index++,startDate);
			stmt.setDate(index++,startDate);
			stmt.setDate(index++,startDate);
			if (invoiceInactiveCPLProducts == 1){
				stmt.setDate(index++, ABSDateUtils.getDateLastDayOfWeek(endDate));
				stmt.setString(index++, "N");
			}else if (invoiceInactiveCPLProducts == 2){
				stmt.setDate(index++, ABSDateUtils.getDateLastDayOfWeek(endDate));
			}
			
			rs = stmt.executeQuery();
			return getStandardDeliveryLinesFromRS(rs, stmtLoadAllSeasonWeeks);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);

		}finally {
			DbUtils.close(rs, stmt);
			DbUtils.close(stmtLoadAllSeasonWeeks);
		}
		return null;
	}
	
	/**
	 * @param ID the PLPC ID or the standard delivery ID
	 * @param line if true find the CUSTOMER_ID for a PLPC otherwise find for SD
	 * @return the customer ID, or -1 if none was found
	 * @throws ServerArchipelException
	 */
	public long findCustomerID(long ID, boolean line) throws ServerArchipelException{
		// Resolves the customer of a standard delivery through its distribution point and
		// department or, with line true, the customer of a product list per customer directly.
		// Returns the first row's customer id. Returns -1 when no row matches and, if the handler
		// returns, after an error.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
	try{
			if(!line){
				sqlStatement = "select DEPARTMENT.CUSTOMER_ID from STANDARDDELIVERY, DISTRIBUTIONPOINT, DEPARTMENT " +
							 "where STANDARDDELIVERY.STANDARDDELIVERY_ID = ? and " +
							 "STANDARDDELIVERY.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and "+
							 "DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID ";
			}else{ 
				sqlStatement = "select CUSTOMER_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ? ";
			}
			stmt=con.prepareStatement(sqlStatement);
			stmt.setLong(1, ID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			}
			return -1;
			
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return -1; 
			
		}finally{
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public ArrayList getCollection(SelectionCriteria sc)
			throws ServerArchipelException {
		// Always throws; no criteria-based selection exists for lines.
		throw new UnsupportedOperationException("Method PDStandardDeliveryLine.getCollection() not implemented"); 
	}
		
	/**
	 * Binds one line for the base class's insert (createOperation true) or update statement. On
	 * insert it fetches the next id, sets it on the line and resets each amount detail to id -1
	 * pointing at this line, before actionsAfterStore passes the details to createAll. NULL is
	 * written for a missing season, scheme or web user, a PLPC id of -1, a renewal line id of 0
	 * and null stock quantities. Returns the new id, or 0 for an update.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po,
			long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;
		int index = 1;
		StandardDeliveryLine sdl = (StandardDeliveryLine)po;
		if (createOperation) {
			try {
				id = getTableNextID(Transaction.getConnection(), "STANDARDDELIVERYLINE");
				if(sdl.getAllAmountsDetails()!=null){
					Iterator it3 = sdl.getAllAmountsDetails().iterator();
					while (it3.hasNext()) {
						StandardDeliveryAmntDetails sdld = (StandardDeliveryAmntDetails)it3.next();
						sdld.setStandardDeliveryLine(sdl);
						sdld.setID(-1);
					}
				}
			} catch (Exception ex) {
				// Any failure while fetching the id or preparing the details is rethrown as an
				// SQLException with a translated message, keeping the cause.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"),ex);
			}
			// The id is the first insert value; an update binds it last instead.
			stmt.setLong(index++, id);
			po.setID(id);
		}
		// The line must have a standard delivery and a PLPD; both ids are bound directly.
		stmt.setLong(index++, sdl.getStandardDelivery().getID());
		stmt.setLong(index++, sdl.getProductListPerDistrPoint().getID());
		stmt.setString(index++, sdl.getLocation());
		stmt.setString(index++, sdl.getRemarkForPackingInstructions());
		if(sdl.getSeason() == null){
			stmt.setNull(index++, Types.NUMERIC);
		}else{
			stmt.setLong(index++, sdl.getSeason().getID());
		}		
		stmt.setInt(index++, sdl.getFixedRentQuantity());
		stmt.setDate(index++, sdl.getDateActive());
		stmt.setDate(index++, sdl.getDateInactive());
		if(sdl.getDeliveryScheme() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, sdl.getDeliveryScheme().getID());	
		}
		// -1 is the in-memory marker for "no product list per customer" that the loaders set.
		if(sdl.getProductListPerCustomerID() == -1){
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, sdl.getProductListPerCustomerID());
		}
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is always taken here, not from the line object.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setInt(index++, sdl.getQtyFreeOfCharge());
		stmt.setInt(index++, sdl.getFreeQtyFrequency());
		stmt.setString(index++, sdl.isAverageBasedStandard() ? "Y" : "N");
		stmt.setString(index++, sdl.isRenewal() ? "Y" : "N");
		stmt.setDate(index++, sdl.getRenewalStartDate());
		stmt.setDate(index++, sdl.getRenewalEndDate());
		// 0 is the in-memory value for "not renewed from another line", written as NULL.
		if(sdl.getRenewalStandardDeliveryLineID() == 0){
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, sdl.getRenewalStandardDeliveryLineID());
		}
		if(sdl.getWebUser() == null){
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, sdl.getWebUser().getID());
		}
		stmt.setString(index++, sdl.isRecalculateMinStockQty() ? "Y" : "N");
		stmt.setString(index++, sdl.isRecalculateStdDeliveryQty() ? "Y" : "N");
		if(sdl.getMinStockQty() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setInt(index++, sdl.getMinStockQty());
		}
		if (sdl.getMaxStockQty() == null ) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setInt(index++, sdl.getMaxStockQty());
		}
		// The update's where clause takes the id as the 25th placeholder, after all set columns.
		if(!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that touches no row raises SQLException with vendor code 1403, the same code
		// load() raises when its follow-up row is missing.
		if(!createOperation && rows == 0) {
			throw new SQLException("","",1403);
		}
		return id;
	}
	
	@Override
	public long create(PreparedStatement stmt, long parentID, StandardDeliveryLine po,
			long sysUserID) throws SQLException {
		// The parent id is not used; the standard delivery id is taken from the line itself.
		return createOrStore(stmt, po, sysUserID, true);
	}

	/*
	 * (non-Javadoc)
	 * @see PDPOChild#store(java.sql.PreparedStatement, long, PersistentObject, long)
	 */
	@Override
	public void store(PreparedStatement stmt, long parentID, StandardDeliveryLine po,
			long sysUserID) throws SQLException {
		// Updates through the same binding as create; parentID is ignored here as well.
		createOrStore(stmt, po, sysUserID, false);
	}

	/* (non-Javadoc)
	 * @see PDPOChild#getErrorMessage(PersistentObject)
	 */
	@Override
	protected String getErrorMessage(PersistentObject po) {
		// The message is a translated label followed by the line id.
		StandardDeliveryLine sdl = (StandardDeliveryLine)po;
		return getResourceBundle().getString("StandardDeliveryHist") + sdl.getID();
	}

	/*
	 * (non-Javadoc)
	 * @see PDPOChild#getParentID(PersistentObject)
	 */
	@Override
	protected long getParentID(PersistentObject po) {
		// The parent is the line's standard delivery; a line without one fails here with a null
		// reference.
		StandardDeliveryLine sdl = (StandardDeliveryLine)po;
		return sdl.getStandardDelivery().getID();
	}

	/*
	 * (non-Javadoc)
	 * @see PDPOChild#load(obvatia.bl.PersistentObject)
	 */
	@Override
	public void load(StandardDeliveryLine obj) throws ServerArchipelException {
		// Fills a line by id: the stored columns from LOAD, then its amounts, amount details,
		// PLPD, the scheme with customer delivery days, the season with related lines, and both
		// stop lists. The renewal and stock columns are read from the same row after those loads,
		// so rs stays open throughout. With FREEOFCHARGEINCPLPERDATE set, a second query adds the
		// free-of-charge quantity and the mapped invoice frequency.
		StandardDeliveryLine sdl = obj;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Helper for STANDARDDELIVERYAMOUNT whose select orders amounts by day number; only its
		// loadAll is used here.
		AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper(
				"insert into STANDARDDELIVERYAMOUNT(" +
				" STANDARDDELIVERYLINE_ID," +
				"DAY_ID," +
				"AMOUNT," +
				"PREVIOUSAMOUNT," +
				"SYSTEMUSER_ID," +
				"TIMESTAMP)" +
				" values (" + getParams(6) + ")"
				,
				"delete from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ? "
					,
				"select STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, STANDARDDELIVERYAMOUNT.AMOUNT, STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, " +
						"STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, STANDARDDELIVERYAMOUNT.TIMESTAMP from STANDARDDELIVERYAMOUNT, DAY " +
						"where STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? and STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID " +
						" order by DAY.DAYNUMBER ",getSession());

		try {
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(1, sdl.getID());
			rs = stmt.executeQuery();
			// When the first read finds no row, the base class's reload supplies the result set;
			// the reads below assume it is positioned on a row.
			if (!rs.next()) rs = reload(stmt, obj);		
			// Column 1 is the id the caller already set, so reading starts at column 2.
			int idx = 2;
			sdl.setStandardDelivery(new StandardDelivery(rs.getLong(idx++)));
			sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(rs.getLong(idx++)));
			sdl.setLocation(rs.getString(idx++));
			sdl.setRemarkForPackingInstructions(rs.getString(idx++));		
			long seasonID = rs.getLong(idx++);
			if(rs.wasNull()){
				sdl.setSeason(null);
			}else{
				sdl.setSeason(new Season(seasonID));
			}
			sdl.setFixedRentQuantity(rs.getInt(idx++));
			sdl.setDateActive(rs.getDate(idx++));
			sdl.setDateInactive(rs.getDate(idx++));	
			long dsID = rs.getLong(idx++);
			if(rs.wasNull()){
				sdl.setDeliveryScheme(null);
			}else {
				sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(dsID));
			}
			long plpcID = rs.getLong(idx++);
			sdl.setProductListPerCustomerID(rs.wasNull() ? -1 : plpcID);
			sdl.setSystemUserID(rs.getLong(idx++));
			sdl.setTimestamp(rs.getTimestamp(idx++));
			sdl.setQtyFreeOfCharge(rs.getInt(idx++));
			sdl.setFreeQtyFrequency(rs.getInt(idx++));
			sdl.setAverageBasedStandard("Y".equals(rs.getString(idx++)));
			sdl.setAllAmounts(pdDeliverAmount.loadAll(con, sdl.getID()));
			sdl.setAllAmountsDetails(pdStandardDeliveryAmntDetails.loadAllStandardDeliveryAmntDetails(sdl.getID()));
			genericLoad(sdl.getProductListPerDistrPoint());
			// The customer is resolved only for lines with a scheme; seasonal lines without a
			// scheme pass -1 to loadRelatedLines.
			long customerID=-1;
			if(sdl.getDeliveryScheme()!=null){
				customerID = findCustomerID(sdl.getStandardDelivery().getID(), false);
				genericLoadInfo(sdl.getDeliveryScheme(), DeliveryScheme.class);
				sdl.getDeliveryScheme().setAllDays(pdCustomerDeliveryScheme.loadAllDeliveryDays(customerID, sdl.getDeliveryScheme().getID()));				
			}
			if(sdl.getSeason() != null) {
				genericLoadInfo(sdl.getSeason());
				genericLoadInfo(sdl.getSeason().getSeasonType());
				loadRelatedLines(sdl, customerID);
			}
			
			sdl.setTemporaryDeliveryStops(genericLoadAll(sdl.getID(), TemporaryDeliveryStop.class));
			sdl.setTemporaryRentStops(genericLoadAll(sdl.getID(), TemporaryRentStop.class));
	
			// These columns follow the free quantity and average flag in LOAD, after the columns
			// read above.
			sdl.setRenewal("Y".equals(rs.getString(idx++)));
			sdl.setRenewalStartDate(rs.getDate(idx++));
			sdl.setRenewalEndDate(rs.getDate(idx++));
			sdl.setRenewalStandardDeliveryLineID(rs.getLong(idx++));
			sdl.setRenewalDone("Y".equals(rs.getString(idx++)));
			sdl.setRecalculateMinStockQty("Y".equalsIgnoreCase(rs.getString(idx++)));
			sdl.setRecalculateStdDeliveryQty("Y".equalsIgnoreCase(rs.getString(idx++)));
			// wasNull keeps a missing minimum or maximum as null rather than 0.
			int minAmt = rs.getInt(idx++);
			sdl.setMinStockQty(rs.wasNull() ? null : minAmt); 
			int maxAmt = rs.getInt(idx++);
			sdl.setMaxStockQty(rs.wasNull() ? null : maxAmt);
			
			// The PLPD and today's date are added as conditions through SelectionCriteria.
			// coalesce turns an empty sum into 0, and toInt falls back to -1 for a value it cannot
			// convert.
			String sqlFirstDelivery = " select coalesce(sum(quantityfirstdelivery), 0 ) from RENTALQTYADJUSTMENT where 1 = 1 ";
			
			int qtyFirstDelivery = 0;
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("PRODUCTLISTPERDISTRIBPOINT_ID", 1, sdl.getProductListPerDistrPoint().getID(), 9);
			sc.addCondition("ADJUSTMENTDATE", 5, Date.valueOf(LocalDate.now()), 9);
			qtyFirstDelivery = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlFirstDelivery, sc), -1); 
			
			sdl.setQtyFirstDelivery(qtyFirstDelivery);	
			
			//necessary for module: BillingMethod6
			boolean hasBillingMethod6Module =  systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
			// With BILLINGMETHOD6, the full PLPC is loaded for lines that have one.
			if(hasBillingMethod6Module && sdl.getProductListPerCustomerID() > 0) {
				sdl.setProductListPerCustomer(new ProductListPerCustomer(sdl.getProductListPerCustomerID()));
				pdProductListPerCustomer.loadInfo(sdl.getProductListPerCustomer());
			}
		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Runs after the main result set and statement are closed, so the stmt variable is reused.
		// sqlAditionalInfo("?") places three placeholders, bound as PLPD id, today and PLPD id,
		// followed by the line id of the outer where clause. A missing row raises SQLException
		// code 1403, which goes to the handler.
		if(isFreeOfChargeInCplPerDate()) {
			ResultSet rs1 = null;
			try {
				stmt = con.prepareStatement("select " + sqlAditionalInfo("?", true) + "from STANDARDDELIVERYLINE where standarddeliveryline_id = ? ");
				int idx = 1;
				stmt.setLong(idx++, sdl.getProductListPerDistrPoint().getID());
				stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
				stmt.setLong(idx++, sdl.getProductListPerDistrPoint().getID());
				stmt.setLong(idx++, sdl.getID());
				rs1 = stmt.executeQuery();
				if (!rs1.next()) {
					throw new SQLException("","", 1403);
				}
				sdl.getProductListPerDistrPoint().setFreeOfChargeQuantity(rs1.getInt(1));
				sdl.setInvFreqNo(getPriceInvoiceFreqFromInvFreq(rs1.getInt(2)));
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs1, stmt);
			}
		}		
	}

   /**
    * Maps an invoice frequency number onto three values. 40 stays 40. Each number in the listed
    * set (105, 110, 111, 115, 120, 121, 130, 131, 140, 141, 160, 161, 170, 171) becomes 110.
    * Anything else, including 0 from an absent frequency, becomes 10. Example: 115 gives 110, and
    * 100 gives 10.
    */
   private int getPriceInvoiceFreqFromInvFreq(int invoiceFrequencyNumber) {
	   if (invoiceFrequencyNumber == 40) return 40;
	   else if (invoiceFrequencyNumber == 105 || invoiceFrequencyNumber == 110 || invoiceFrequencyNumber == 120 || invoiceFrequencyNumber == 130
			   || invoiceFrequencyNumber == 140 || invoiceFrequencyNumber == 160 || invoiceFrequencyNumber == 115 || invoiceFrequencyNumber == 111
			   || invoiceFrequencyNumber == 121 || invoiceFrequencyNumber == 131 || invoiceFrequencyNumber == 141 || invoiceFrequencyNumber == 161
			   || invoiceFrequencyNumber == 171 || invoiceFrequencyNumber == 170) return 110;
	   return 10;//default
   }
   /**
    * Finds the other lines of the same PLPD and standard delivery with exactly the same start and
    * end dates, excluding the line itself, and adds them through addRelatedLine. Each related line
    * shares the given line's PLPD, standard delivery, dates and PLPC id, takes its season type,
    * and loads its own season weeks, delivery days, amounts and stops. The comma join to
    * DELIVERYSCHEME keeps only lines that have a scheme.
    */
   private void loadRelatedLines(StandardDeliveryLine stdDelLine, long customerID) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      String sqlStatement = null;
      int index;
      // The same STANDARDDELIVERYAMOUNT helper as in load(); only its loadAll is used.
      AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper("insert into STANDARDDELIVERYAMOUNT( STANDARDDELIVERYLINE_ID,"+
                                                                       "DAY_ID,"+
                                                                       "AMOUNT,"+
                                                                       "PREVIOUSAMOUNT,"+
                                                                       "SYSTEMUSER_ID,"+
                                                                       "TIMESTAMP) values (" +
                                                                       getParams(6)+")",
                                                                       "delete from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ? ",
                                                                       "select STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, " +
                                                                       "STANDARDDELIVERYAMOUNT.AMOUNT, STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, "+
                                                                       "STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, STANDARDDELIVERYAMOUNT.TIMESTAMP "+
                                                                       "from STANDARDDELIVERYAMOUNT, DAY " +
                                                                       "where " +
                                                                       "STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? " +
                                                                       "and STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID " +
                                                                       " order by DAY.DAYNUMBER ",
                                                                       getSession()
                                                                      );
      
      try
      {
         sqlStatement =  "select SDL.STANDARDDELIVERYLINE_ID"+
            ", SDL.LOCATION"+
            ", SDL.REMARKFORPACKINGINSTRUCTIONS"+
            ", SDL.SEASON_ID"+
            ", SEASON.CODE"+
            ", SDL.FIXEDRENTQUANTITY"+
            
            ", SDL.DELIVERYSCHEME_ID"+
            ", DS.CODE"+
            ", "+getCFsDescriptionSubSelect("SDL.DELIVERYSCHEME_ID", "DELIVERYSCHEME")+
            ", DS.FREQUENCY"+
            
            ", SDL.SYSTEMUSER_ID"+
            ", SDL.TIMESTAMP"+
            ", SDL.RENEWAL"+
            ", SDL.RENEWALSTARTDATE"+
            ", SDL.RENEWALENDDATE"+
            ", SDL.RENEWALSTDDELIVERYLINE_ID"+
            " from STANDARDDELIVERYLINE SDL"+
            " left outer join SEASON"+
            " on SDL.SEASON_ID = SEASON.SEASON_ID"+
            
            " , DELIVERYSCHEME DS"+
            " where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = ?"+
            " and SDL.STANDARDDELIVERY_ID = ?"+
            " and SDL.DATEACTIVE = ?"+
            " and SDL.DATEINACTIVE = ?"+
            " and SDL.STANDARDDELIVERYLINE_ID != ?"+
            " and SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID ";

         // Placeholders after the language: PLPD, standard delivery, start date, end date and the
         // excluded line id.
         stmt = con.prepareStatement(sqlStatement);
         index = 1;
         // the description sub-select binds the current language first
         stmt.setLong(index++, getSession().getCurrentLanguage().getID());
         stmt.setLong(index++, stdDelLine.getProductListPerDistrPoint().getID());
         stmt.setLong(index++, stdDelLine.getStandardDelivery().getID());
         stmt.setDate(index++, stdDelLine.getDateActive());
         stmt.setDate(index++, stdDelLine.getDateInactive());
         stmt.setLong(index, stdDelLine.getID());

         rs = stmt.executeQuery();
         while (rs.next())
         {
            index = 1;
            StandardDeliveryLine sdl=new StandardDeliveryLine(rs.getLong(index++));

            sdl.setLocation(rs.getString(index++));
            sdl.setRemarkForPackingInstructions(rs.getString(index++));

            long seasonID = rs.getLong(index++);
            sdl.setSeason(rs.wasNull() ? null : new Season(seasonID));
            // A NULL season skips its code column, which leaves index on the scheme fields.
            if (sdl.getSeason() != null)
            {
               sdl.getSeason().setCode(rs.getString(index++));
               sdl.getSeason().setAllWeeks(pdSeason.loadAllSeasonWeeks(sdl.getSeason().getID()));
               // The season type is copied from the given line, which load() fills before calling
               // this method.
               sdl.getSeason().setSeasonType(stdDelLine.getSeason().getSeasonType());
            }
            else
            {
               index++;
            }
            sdl.setFixedRentQuantity(rs.getInt(index++));
            
            long delSchemeID = rs.getLong(index++);
            if (rs.wasNull())
            {
               index += 3;
            }
            else
            {
               sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(delSchemeID));
               sdl.getDeliveryScheme().setCode(rs.getString(index++));
               sdl.getDeliveryScheme().addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(),rs.getString(index++)));
               sdl.getDeliveryScheme().setFrequency(rs.getInt(index++));
               // Delivery days use the customerID passed in, which is -1 when load() had no scheme
               // to resolve it from.
               sdl.getDeliveryScheme().setAllDays(pdCustomerDeliveryScheme.loadAllDeliveryDays(customerID, sdl.getDeliveryScheme().getID()));
            }
            sdl.setSystemUserID(rs.getLong(index++));
            sdl.setTimestamp(rs.getTimestamp(index++));
            sdl.setRenewal("Y".equals(rs.getString(index++)));
            sdl.setRenewalStartDate(rs.getDate(index++));
            sdl.setRenewalEndDate(rs.getDate(index++));
            sdl.setRenewalStandardDeliveryLineID(rs.getLong(index));

            sdl.setProductListPerDistrPoint(stdDelLine.getProductListPerDistrPoint());
            sdl.setStandardDelivery(stdDelLine.getStandardDelivery());
            sdl.setDateActive(stdDelLine.getDateActive());
            sdl.setDateInactive(stdDelLine.getDateInactive());
            sdl.setProductListPerCustomerID(stdDelLine.getProductListPerCustomerID());
            
            sdl.setAllAmounts(pdDeliverAmount.loadAll(con,sdl.getID()));
            sdl.setTemporaryDeliveryStops(genericLoadAll(sdl.getID(),TemporaryDeliveryStop.class));
            sdl.setTemporaryRentStops(genericLoadAll(sdl.getID(),TemporaryRentStop.class));

            stdDelLine.addRelatedLine(sdl);
         }
      }
      catch (Exception ex)
      {
         ExceptionHandlerServer.handle(ex);
      }
      finally
      {
         DbUtils.close(rs,stmt);
      }
      
   }

   /**
    * After the usual store actions, creates the PLPD's free-of-charge adjustment when the PLPD
    * carries exactly one; with none or several, nothing is created. Errors in that step go to the
    * handler with its extra flags.
    */
   @Override
   protected void actionsAfterCreate(StandardDeliveryLine po) throws ServerArchipelException
   {
      actionsAfterStore(po);
      ProductListPerDistributionPoint plpd = po.getProductListPerDistrPoint();
      if (plpd != null && plpd.getID() > 0 && plpd.getAllFreeOfChargeAdjustments() != null
            && plpd.getAllFreeOfChargeAdjustments().size() == 1 ) 
      {
         try
         {
            FreeOfChargeAdjustment fca = plpd.getAllFreeOfChargeAdjustments().get(0);//only one adjustment possible
            fca.setProductListPerDistributionPoint(plpd);
            pdFreeOfChargeAdjustment.create(fca);
            pdFreeOfChargeAdjustment.actionsAfterCreateFromDialog(fca);
         }
         catch (ServerArchipelException ex)
         {
            ExceptionHandlerServer.handle(ex, null, null, false, false);
         }
      }
   }
   /**
    * Writes the line's dependent rows after the line row exists, since each needs the line id. The
    * order is: amounts per day, amount details, the PLPD's billing and delivery percentages with
    * its rental quantity adjustments (only for a saved PLPD, id above 0), then delivery and rent
    * stops.
    */
   @Override
   protected void actionsAfterStore(StandardDeliveryLine po) throws ServerArchipelException {
      StandardDeliveryLine sdl = po;
      updateAmountPerDay(sdl);

      try {
          // On insert, createOrStore has reset these details to id -1; createAll receives the line
          // id they belong to.
          pdStandardDeliveryAmntDetails.createAll(Transaction.getConnection(), sdl.getID(), sdl.getAllAmountsDetails());
      }
      catch (SQLException e)
      {
          ExceptionHandlerServer.handle(e);
      }
      // A PLPD that is not saved yet (id 0 or less) is left out of the percentage and adjustment
      // updates.
      if (sdl.getProductListPerDistrPoint() != null && sdl.getProductListPerDistrPoint().getID() > 0) {
          try {
              pdProductListPerDistributionPoint.updatePLPDForBillingAndDeliveryPercentage(sdl.getProductListPerDistrPoint().getID(), sdl.getProductListPerDistrPoint().getBillingPercentage(), sdl.getProductListPerDistrPoint().getDeliveryPercentage());
              pdRentalQuantityAdjustment.storeAllForProductListPerDistribPoint(sdl.getProductListPerDistrPoint().getAllRentalQuantitiesAdjustment(), sdl.getProductListPerDistrPoint().getID());
          }
          catch (ServerArchipelException ex) {
              ExceptionHandlerServer.handle(ex, null, null, false, false);
          }
      }

      genericStoreAll(sdl.getID(), sdl.getTemporaryDeliveryStops());
      genericStoreAll(sdl.getID(), sdl.getTemporaryRentStops());
   }

   /**
    * Stores the line's amounts per day through AmountPerDayPDHelper.storeAll, with the
    * STANDARDDELIVERYAMOUNT insert, delete and select statements; SQL errors go to the handler.
    */
   public void updateAmountPerDay(StandardDeliveryLine sdl) throws ServerArchipelException {
       AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper("insert into STANDARDDELIVERYAMOUNT( STANDARDDELIVERYLINE_ID,"+
               "DAY_ID,"+
               "AMOUNT,"+
               "PREVIOUSAMOUNT,"+
               "SYSTEMUSER_ID,"+
               "TIMESTAMP) values (" +
               getParams(6)+")",
               "delete from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ? ",
               "select STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, " +
               "STANDARDDELIVERYAMOUNT.AMOUNT, STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, "+
               "STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, STANDARDDELIVERYAMOUNT.TIMESTAMP "+
               "from STANDARDDELIVERYAMOUNT, DAY " +
               "where " +
               "STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? " +
               "and " +
               " STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID " +
               " order by DAY.DAYNUMBER ",
               getSession()
       );
       try {
           pdDeliverAmount.storeAll(Transaction.getConnection(),sdl.getID(), sdl.getAllAmounts());
       }
       catch (SQLException sqle)
       {
           ExceptionHandlerServer.handle(sqle);
       }

   }

   /**
    * Collects the identifying columns and their values in the same order: PLPD and standard
    * delivery always, scheme and season when set. Example: a line with a scheme and no season
    * passes the PLPD, standard delivery and scheme columns with the values [plpdId, sdId, dsId].
    * checkLifeSpan receives the line id, its dates and these pairs; when it returns false, a
    * LifeSpanException naming the start and end dates is thrown.
    */
   public void checkLifespan(StandardDeliveryLine sdl) throws ServerArchipelException
   {
      ArrayList addWhere = new ArrayList();
      addWhere.add("PRODUCTLISTPERDISTRIBPOINT_ID");
      addWhere.add("STANDARDDELIVERY_ID");
      if (sdl.getDeliveryScheme() != null)
      {
         addWhere.add("DELIVERYSCHEME_ID");
      }
      if (sdl.getSeason() != null)
      {
         addWhere.add("SEASON_ID");
      }
      ArrayList addWhereBind = new ArrayList();
      addWhereBind.add(Long.valueOf(sdl.getProductListPerDistrPoint().getID()));
      addWhereBind.add(Long.valueOf(sdl.getStandardDelivery().getID()));
      if (sdl.getDeliveryScheme() != null)
      {
         addWhereBind.add(Long.valueOf(sdl.getDeliveryScheme().getID()));
      }
      if (sdl.getSeason() != null)
      {
         addWhereBind.add(Long.valueOf(sdl.getSeason().getID()));
      }
      if (!checkLifeSpan(sdl.getID(),sdl.getDateActive(),sdl.getDateInactive(),addWhere,addWhereBind))
      {
         throw new LifeSpanException(getResourceBundle().getString("There_is_another1")+
                                     "(SD = " +String.valueOf(sdl.getDateActive())+
                                     ", ED = " +String.valueOf(sdl.getDateInactive())+")!", "");
      }
   }

   /**
    * Reads FREEOFCHARGEINCPLPERDATE; a failure is only logged and counts as false.
    */
   private boolean isFreeOfChargeInCplPerDate()
   {
      boolean freeOfChargeInCplPerDate = false;
      try
      {
         freeOfChargeInCplPerDate = (systemSettingsAndModulesMgr.getBooleanSettingValue("FREEOFCHARGEINCPLPERDATE"));
      }
      catch (Exception ex)
      {
         ExceptionHandlerServer.handleWithLogOnly(ex,"");
      }
      return freeOfChargeInCplPerDate;
   }

   /**
    * Reads ALLOWDUPLICATECPL; a failure is logged and counts as false, which keeps the lifespan
    * check on.
    */
   private boolean allowDuplCPL()
   {
      boolean allowDuplCPL = false;
      try
      {
         allowDuplCPL = (systemSettingsAndModulesMgr.getBooleanSettingValue("ALLOWDUPLICATECPL"));
      }
      catch (Exception ex)
      {
         ExceptionHandlerServer.handleWithLogOnly(ex,"Error getting ALLOWDUPLICATECPL System setting");
      }
      return allowDuplCPL;
   }

   /**
    * The lifespan check runs unless a setting allows duplicate lines.
    */
   @Override
   protected void actionsBeforeCreate(StandardDeliveryLine po) throws ServerArchipelException
   {
      StandardDeliveryLine sdh = po;
      if (!allowDuplCPL()) checkLifespan(sdh);
   }

   /**
    * Updates get the same check as inserts.
    */
   @Override
   protected void actionsBeforeStore(StandardDeliveryLine po) throws ServerArchipelException {
       actionsBeforeCreate(po);
   }

   /**
    * Stores the amounts per day and the lines flagged as changed.
    * @param parentID
    * @throws ServerArchipelException
    */
   @Override
   public void storeAll(long parentID, List<StandardDeliveryLine> objectList) throws ServerArchipelException
   {
      // Stores the flagged lines of a standard delivery. Bit 1 of the change flags stores the
      // PLPD's norm-stock amounts, maximum order quantities and planned current-year delivery
      // quantity. Bit 2 stores the line, then its related lines not already in the list, giving
      // them the same flags. Example: flags 3 does both, and flags 0 stores nothing. Lines go
      // through store, so a related line can also be renewed historically by
      // storeStandardDeliveryLine.
      if (objectList != null && objectList.isEmpty() == false)
      {
         // Both helpers key rows by PLPD id, not by line id.
         AmountPerDayPDHelper pdCountAmount = new AmountPerDayPDHelper("insert into NORMSTOCKAMOUNT( PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, " +
                                                               "AMOUNT, PREVIOUSAMOUNT, SYSTEMUSER_ID,TIMESTAMP) values (" + getParams(6)+") ",
                                                               "delete from NORMSTOCKAMOUNT where PRODUCTLISTPERDISTRIBPOINT_ID = ? ",
                                          "select NORMSTOCKAMOUNT.DAY_ID, DAY.DAYNUMBER, NORMSTOCKAMOUNT.AMOUNT, NORMSTOCKAMOUNT.PREVIOUSAMOUNT, NORMSTOCKAMOUNT.SYSTEMUSER_ID, NORMSTOCKAMOUNT.TIMESTAMP "+
                                          "from NORMSTOCKAMOUNT, DAY where NORMSTOCKAMOUNT.PRODUCTLISTPERDISTRIBPOINT_ID = ? and NORMSTOCKAMOUNT.DAY_ID = DAY.DAY_ID ",
                                          getSession());
         AmountPerDayPDHelper pdMaxOrderQty = new AmountPerDayPDHelper("insert into MAXORDERQUANTITY( PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, " +
                                                               "QUANTITY, PREVIOUSQUANTITY, SYSTEMUSER_ID,TIMESTAMP) values (" + getParams(6)+") ",
                                                               "delete from MAXORDERQUANTITY where PRODUCTLISTPERDISTRIBPOINT_ID = ? ",
                                          "select MAXORDERQUANTITY.DAY_ID, DAY.DAYNUMBER, MAXORDERQUANTITY.QUANTITY, MAXORDERQUANTITY.PREVIOUSQUANTITY, MAXORDERQUANTITY.SYSTEMUSER_ID, MAXORDERQUANTITY.TIMESTAMP "+
                                          "from MAXORDERQUANTITY, DAY where MAXORDERQUANTITY.PRODUCTLISTPERDISTRIBPOINT_ID = ? and MAXORDERQUANTITY.DAY_ID = DAY.DAY_ID ",
                                          getSession());
   
         for (StandardDeliveryLine sdh : objectList)
         {
            // Each block has its own try, so the column update is still attempted if the handler
            // returns after a failed amount store.
            if ((sdh.getChangeFlags() & 1) != 0)//amounts per day changed
            {
               try
               {
                  pdCountAmount.storeAll(Transaction.getConnection(),sdh.getProductListPerDistrPoint().getID(), sdh.getProductListPerDistrPoint().getAllAmounts());
                  pdMaxOrderQty.storeAll(Transaction.getConnection(),sdh.getProductListPerDistrPoint().getID(), sdh.getProductListPerDistrPoint().getAllMaxOrderQty(), true);
               }
               catch (Exception ex)
               {
                  ExceptionHandlerServer.handle(ex);
               }
               try
               {
                  updateColumn("PRODUCTLISTPERDISTRIBPOINT", "PLANNEDDELQTYCURRENTYEAR", sdh.getProductListPerDistrPoint().getID(), Integer.valueOf(sdh.getProductListPerDistrPoint().getPlannedDelQtyCurrentYear()));
               }
               catch (Exception ex)
               {
                  ExceptionHandlerServer.handle(ex);
               }
            }
            // Bit 2 marks a changed line; the related lines receive its flags, so they pass the
            // same history check in store.
            if ((sdh.getChangeFlags() & 2) != 0)//line changed, related lines follow
            {
               store(sdh);
               if (sdh.getAllRelatedLines() != null)
               {
                  for (Iterator it1 = sdh.getAllRelatedLines().iterator() ; it1.hasNext() ;)
                  {
                     StandardDeliveryLine sdl = (StandardDeliveryLine)it1.next();
                     // A related line that is also in the list is stored by its own iteration, so
                     // it is skipped here and not stored twice.
                     if (objectList.contains(sdl) == false)
                     {
                        sdl.setChangeFlags(sdh.getChangeFlags());
                        store(sdl);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * True when the PLPC has at least one line ending today or later; rownum < 2 stops after the
    * first row. False when there is none, or after a handled error.
    */
   public boolean existsActiveLinesForPLPC(long plpcID) throws ServerArchipelException
   {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         String sqlStatement = "select 1 from STANDARDDELIVERYLINE SDL "
                             + "where SDL.PRODUCTLISTPERCUSTOMER_ID = ? and SDL.DATEINACTIVE >= ? and rownum < 2";
         stmt = con.prepareStatement(sqlStatement);

         stmt.setLong(1, plpcID);
         stmt.setDate(2, Date.valueOf(LocalDate.now()));

         rs = stmt.executeQuery();

         return rs.next();
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
         return false;
      } finally {
         DbUtils.close(rs, stmt);
      }
   }
   /**
    * Every plain store goes through the history check with today's date and without the extra
    * lifespan check.
    */
   @Override
   public void store(StandardDeliveryLine po) throws ServerArchipelException {
      this.storeStandardDeliveryLine(po, Date.valueOf(LocalDate.now()), false);
   }
	
	/**
	 * Decides between a plain update and a historical renewal. Renewal happens when the plant's
	 * DELIVERYSTDHISTORY setting is 2, today lies strictly between the line's start and end dates,
	 * and change flag bit 2 is set. Example: a line running from A to Z stored on day T, with A <
	 * T < Z, is cut to A..T-1. A new line from T to Z is created with renewal dates A and Z, its
	 * stops are copied and, with ROUTEOPTTCS, the old-to-new pair is recorded.
	 */
	public void storeStandardDeliveryLine(StandardDeliveryLine sdl, Date today, boolean checkLifeSpan) throws ServerArchipelException {
		// The plant of the line's web user, when there is one, decides the history setting;
		// otherwise the session business unit's plant does.
		Plant plant = sdl.getWebUser() != null ? pdWEBUser.getWEBUserPlant(sdl.getWebUser().getID()) : getSession().getCurrentBusinessUnit().getPlant();
		boolean deliveryStdHistory = systemSettingsAndModulesMgr.getIntSettingValue(plant, "DELIVERYSTDHISTORY") == 2;
		//Can we renew the standard delivery line (= change it historically) or do we store it as is? 
		if(deliveryStdHistory && ABSDateUtils.compareSQLDates(today, sdl.getDateInactive()) < 0 && 
							     ABSDateUtils.compareSQLDates(today, sdl.getDateActive()) > 0 && 
							     ((sdl.getChangeFlags() & 2) != 0)) {
			// updateDateInactive also clears the old row's renewal fields.
			Date yesterday = ABSDateUtils.getDatePlusDays(today, -1);
			//Set inactive the standarddelivery
			updateDateInactive(sdl.getID(), sdl.getDateActive(), yesterday);
			//Get the already created temporary customer stops for the standard delivery
			List deliveryStops = genericLoadAll(sdl.getID(), TemporaryDeliveryStop.class);
			// Both stop lists are read by the old id before the id is reset, since afterwards the
			// line no longer refers to the old row.
			List rentStops = genericLoadAll(sdl.getID(), TemporaryRentStop.class);
			long oldID = sdl.getID();
			// Resetting the id to -1 makes create insert a new row, whose id createOrStore sets
			// back on this same object; the caller's line thus ends up as the new row.
			sdl.setID(-1);
			sdl.setRenewal(true);
			sdl.setRenewalStartDate(sdl.getDateActive());
			sdl.setRenewalEndDate(sdl.getDateInactive());
			sdl.setDateActive(today);
			// Only the renewal path can run the lifespan check here, and only when the caller asks
			// for it and duplicates are not allowed.
			if (checkLifeSpan && !allowDuplCPL()) {
				checkLifespan(sdl);
			}
			long newID = create(sdl);
			
			//Re create the temporary stops for the new delivery
			for (Iterator deliveryStopIt = deliveryStops.iterator();deliveryStopIt.hasNext();) {
				TemporaryDeliveryStop tStop = (TemporaryDeliveryStop) deliveryStopIt.next();
				tStop.setStandardDeliveryLine(sdl);
				// Each stop gets id -1 and the new line, so genericCreate inserts a copy for the
				// new row.
				tStop.setID(-1);
				genericCreate(tStop);
			}
			for (Iterator rentStopIt = rentStops.iterator();rentStopIt.hasNext();) {
				TemporaryRentStop tStop = (TemporaryRentStop) rentStopIt.next();
				tStop.setStandardDeliveryLine(sdl);
				tStop.setID(-1);
				genericCreate(tStop);
			}
			// The transition links the old and new line ids and carries the user and current time.
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEOPTTCS)) {
				CPLTransition cplt = new CPLTransition();
				cplt.setOldStandardDeliveryLine(new StandardDeliveryLine(oldID));
				cplt.setNewStandardDeliveryLine(new StandardDeliveryLine(newID));
				cplt.setSystemUserID(getSysUserID());
				cplt.setTimestamp(Timestamp.valueOf(java.time.LocalDateTime.now()));
				genericCreate(cplt);
			}
		} else {
			// Outside the renewal case, the base class stores the line as it is.
			super.store(sdl);
		}
	}
	
	/**
	 * Rewrites the start and end dates, clears both renewal dates, sets RENEWAL to 'N' and stamps
	 * the user and time; storeStandardDeliveryLine passes the unchanged start.
	 */
	private void updateDateInactive(long ID, Date dateActive, Date dateInactive) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update STANDARDDELIVERYLINE set DATEACTIVE = ?, "
								   +"DATEINACTIVE = ?, "
								   +"RENEWALSTARTDATE = ?, "
								   +"RENEWALENDDATE = ?, "
								   +"RENEWAL = ?, "
								   +"SYSTEMUSER_ID = ?, "
								   +"TIMESTAMP = ? "
								   +"where STANDARDDELIVERYLINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			// A byte index is enough for the eight placeholders.
			byte index = 1;
			stmt.setDate(index++, dateActive);
			stmt.setDate(index++, dateInactive);
			stmt.setNull(index++, java.sql.Types.DATE);
			stmt.setNull(index++, java.sql.Types.DATE);
			stmt.setString(index++, "N");
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(java.time.LocalDateTime.now()));
			stmt.setLong(index++, ID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Sub-select of ids of lines starting after a date whose PLPC belongs to the customer,
	 * optionally limited to products of groups with the given activity. Placeholders: the date,
	 * the customer, then the activity id when an activity is given.
	 */
	private String getSqlForFutureSDLofCustomer(Activity activity) {
		StringBuffer result = new StringBuffer("select sdl.standarddeliveryline_id "
												+ "  from standarddeliveryline sdl "
												+ " where sdl.dateactive > ? "
												+ "   and sdl.productlistpercustomer_id in "
												+ "       (select productlistpercustomer_id "
												+ "          from productlistpercustomer "
												+ "         where customer_id = ? ");
		if(activity != null) {
			result.append(" and product_id in (select p.product_id from product p, productgroup pg where "
							 +" p.productgroup_id = pg.productgroup_id and "
							 +" pg.activity_id = ?)");
		}
		result.append(")");
		return result.toString();
	}
	
	/**
	 * Deletes the customer's lines that start after selectedDate, children first: delivery stops,
	 * then amounts, then the lines. The order matters because each delete finds its rows through
	 * the same sub-select over the line table, which must still hold the lines while their
	 * children are removed.
	 */
	public void deleteFutureSDLofCustomer(long customerID, Date selectedDate, Activity activity) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = "";
		try {
			//Delete the temporary delivery stops
			sqlStatement = " delete "
						  + "   from temporarydeliverystop tds "
						  + "  where tds.standarddeliveryline_id in ( "
						  + getSqlForFutureSDLofCustomer(activity)
						  + ")";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, selectedDate);
			stmt.setLong(2, customerID);
			if(activity != null) {
				stmt.setLong(3, activity.getID());
			}
			stmt.executeUpdate();
			// Each statement is closed before the next is prepared; the last one is closed in
			// finally.
			stmt.close();

			//Delete the standard delivery amounts.
			sqlStatement = " delete "
						  + "   from standarddeliveryamount sda "
						  + "  where sda.standarddeliveryline_id in ( "
						  + getSqlForFutureSDLofCustomer(activity)
						  + ")";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, selectedDate);
			stmt.setLong(2, customerID);
			if(activity != null) {
				stmt.setLong(3, activity.getID());
			}
			stmt.executeUpdate();
			stmt.close();

			//Delete the standard delivery lines.
			sqlStatement = " delete "
						  + "   from standarddeliveryline "
						  + "  where standarddeliveryline_id in ( "
						  + getSqlForFutureSDLofCustomer(activity)
						  + ")";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, selectedDate);
			stmt.setLong(2, customerID);
			if(activity != null) {
				stmt.setLong(3, activity.getID());
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Ends the customer's lines that are active on selectedDate and end after it, setting
	 * DATEINACTIVE to selectedDate; an activity narrows them to products of groups with that
	 * activity. Lines starting after selectedDate are not touched. Placeholders: new end date,
	 * user, timestamp, the date twice, the customer, and the activity when given.
	 */
	public void updateStandardDeliveryLineEndDate(long customerID, Date selectedDate, Activity activity) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update STANDARDDELIVERYLINE sdl "
								  + "set DATEINACTIVE = ?, "
								  + "    SYSTEMUSER_ID = ?, "
								  + "    TIMESTAMP = ? "
								  + "where sdl.dateactive <= ? "
								  + "and sdl.dateinactive > ? "
								  + "and sdl.productlistpercustomer_id in ( "
								  + "     select productlistpercustomer_id "
								  + "     from productlistpercustomer "
								  + "     where customer_id = ?";
			if(activity != null) {
				sqlStatement += " and product_id in (select p.product_id from product p, productgroup pg where "
						 +" p.productgroup_id = pg.productgroup_id and "
						 +" pg.activity_id = ?)";
			}
			sqlStatement +=")";
						  
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, selectedDate);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(java.time.LocalDateTime.now()));
			stmt.setDate(idx++, selectedDate);
			stmt.setDate(idx++, selectedDate);
			stmt.setLong(idx++, customerID);
			if(activity != null) {
				stmt.setLong(idx++, activity.getID());
			}

			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Changes the active lifespan of the standard delivery lines of a product list per customer.
	 * 
	 * A null start or end date leaves that date unchanged.
	 */
	public void updateSDLLifespan(long plpcID, Date startDate, Date endDate) throws ServerArchipelException {
		// Pulls the lines of a PLPC into a new period. Lines starting before startDate now start
		// on it, and lines ending after endDate now end on it. With both dates set, any line left
		// with its start after its end is then locked and deleted. Example: a line starting after
		// the new end date gets its end cut to that date, so its start lies after its end and it
		// is removed.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Timestamp timestamp = Timestamp.valueOf(java.time.LocalDateTime.now());
		String sqlStatement = "";
		try {
			//update if the active date is indicated
			if (startDate != null) {
				sqlStatement = "update STANDARDDELIVERYLINE set DATEACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
						+ "where PRODUCTLISTPERCUSTOMER_ID = ? and DATEACTIVE < ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setDate(1, startDate);
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, timestamp);
				stmt.setLong(4, plpcID);
				stmt.setDate(5, startDate);
				stmt.executeUpdate();
				stmt.close();
			}

			//update if the inactive date is indicated
			if (endDate != null) {
				sqlStatement = "update STANDARDDELIVERYLINE\r\n"
						+ " set DATEINACTIVE = ?,\r\n"
						+ " SYSTEMUSER_ID = ?,\r\n"
						+ " TIMESTAMP = ?\r\n"
						+ " where PRODUCTLISTPERCUSTOMER_ID = ?\r\n"
						+ " and DATEINACTIVE > ? \r\n";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setDate(1, endDate);
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, timestamp);
				stmt.setLong(4, plpcID);
				stmt.setDate(5, endDate);
				stmt.executeUpdate();
				stmt.close();
			}
	
			//Remove lines whose date active now lies after their date inactive
			if(startDate != null && endDate != null) {
				// NOWAIT makes the lock request fail at once if another session holds one of these
				// rows, instead of waiting.
				sqlStatement = "select STANDARDDELIVERYLINE_ID from STANDARDDELIVERYLINE where PRODUCTLISTPERCUSTOMER_ID = ? "
								 + "  and  DATEACTIVE > DATEINACTIVE "
								 + " for update OF STANDARDDELIVERYLINE_ID NOWAIT";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, plpcID);
				rs = stmt.executeQuery();
				// The delete runs only when at least one such row was found and locked.
				if (rs.next()) {
					//There is still an "invalid" standard delivery line left - delete.
					DbUtils.close(stmt);
					sqlStatement = "delete from STANDARDDELIVERYLINE "
									+ "where PRODUCTLISTPERCUSTOMER_ID = ? and DATEACTIVE > DATEINACTIVE ";
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, plpcID);
					stmt.executeUpdate();
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Renames the location of the PLPC's lines that currently have oldLocation. A null oldLocation
	 * matches no row, because SQL equality with NULL is never true.
	 */
	public void updateStandardDeliveryLineLocation(long plpcID, String location, String oldLocation) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update STANDARDDELIVERYLINE sdl "
								  + "set LOCATION = ?, "
								  + "    SYSTEMUSER_ID = ?, "
								  + "    TIMESTAMP = ? "
								  + "where sdl.productlistpercustomer_id = ? "
								  + "and sdl.location = ?";
						  
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, location);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(java.time.LocalDateTime.now()));
			stmt.setLong(idx++, plpcID);
			stmt.setString(idx++, oldLocation);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Loads all DeliverySchemes and the current DeliveryScheme data. Doesn't load the standard deliveries
	 * @param plpcID
	 * @return Collection of StandardDeliveryLine objects. Each StandardDeliveryLine hold the date active and the id of the deliveryScheme
	 *         And the deliveryScheme object.
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllDeliverySchemes(long plpcID) throws ServerArchipelException {
		// All schemes, with no end-date filter.
		return getAllDeliverySchemes(plpcID, null);
	}
		
	/**
	 * Loads all DeliverySchemes and the current DeliveryScheme data. Doesn't load the standard deliveries
	 * @param plpcID
	 * @param drivingDate
	 * @return Collection of StandardDeliveryLine objects. Each StandardDeliveryLine hold the date active and the id of the deliveryScheme
	 *         And the deliveryScheme object.
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllDeliverySchemes(long plpcID, Date drivingDate) throws ServerArchipelException {
			// Returns one line per row with its start date and a scheme loaded through
			// genericLoadInfo, ordered by scheme frequency; a drivingDate keeps only lines ending
			// on or after it. The inner join to DELIVERYSCHEME drops lines without a scheme.
			// Returns null, not an empty list, when nothing matches.
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			String sqlStatement = null;
			ArrayList all = null;
			try{
				sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID,"+
										"SDL.DELIVERYSCHEME_ID," +
										"SDL.DATEACTIVE, " +
										"SDL.DATEINACTIVE" +
										" from STANDARDDELIVERYLINE SDL,DELIVERYSCHEME where SDL.PRODUCTLISTPERCUSTOMER_ID = ?" +
										" AND DELIVERYSCHEME.DELIVERYSCHEME_ID = SDL.DELIVERYSCHEME_ID "+
										(drivingDate != null ? "AND SDL.DATEINACTIVE >= ? ":"") +
										"ORDER BY DELIVERYSCHEME.FREQUENCY ";
				
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, plpcID);
				if(drivingDate != null)
					stmt.setDate(2, drivingDate);
				rs = stmt.executeQuery();
				while(rs.next()){
					long id = rs.getLong(1);
					StandardDeliveryLine sdl = new StandardDeliveryLine(id);
					CustomerDeliverySchemePerWeek ds = new CustomerDeliverySchemePerWeek(rs.getLong(2));
					genericLoadInfo(ds, DeliveryScheme.class);
					sdl.setDateActive(rs.getDate(3));
					sdl.setDeliveryScheme(ds);
					if(all == null)
						all = new ArrayList();
					all.add(sdl);
				}
			} catch (SQLException sqle) {
				ExceptionHandlerServer.handle(sqle);
			} finally {
				DbUtils.close(rs,stmt);
			}
			return all;
		}
	
	/**
	 * True when the customer has a line with this scheme that ends today or later. Only the end
	 * date is compared, so lines starting in the future count. A deliveryPointID other than -1
	 * limits the search to standard deliveries whose distribution point belongs to that delivery
	 * point.
	 */
	public boolean existsStandardDeliveryForDeliveryScheme(long customerID,long deliverySchemeID,long deliveryPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try{
			sqlStatement = 	"select 1 from standarddeliveryline a, productlistpercustomer b " +
							"where a.deliveryscheme_id = ? and " +
							"a.productlistpercustomer_id = b.productlistpercustomer_id and b.customer_id = ? and a.dateinactive >= ? ";
		
			if (deliveryPointID != -1) {
				//Restrict to standard deliveries on the given delivery point
				sqlStatement += "and exists (select 1 from standarddelivery s, distributionpoint d where s.standarddelivery_id = a.standarddelivery_id and " +
					"s.distributionpoint_id = d.distributionpoint_id and d.deliverypoint_id = ?)";
			}
			sqlStatement += " and rownum < 2";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, deliverySchemeID);
			stmt.setLong(2, customerID);
			stmt.setDate(3, java.sql.Date.valueOf(java.time.LocalDate.now()));
			if (deliveryPointID != -1) 
				stmt.setLong(4, deliveryPointID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return false;
	}

	/**
	 * Like existsStandardDeliveryForDeliveryScheme, but the line must also have an amount above
	 * zero on the given day.
	 */
	public boolean existsStandardDeliveryForDeliverySchemeAndDay(long customerID, long deliverySchemeID, long dayID, long deliveryPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try{
			sqlStatement = 	"select 1 from standarddeliveryline a,productlistpercustomer b,standarddeliveryamount c where " +
							"a.deliveryscheme_id = ? and " +
							"c.day_id = ? and " +
							"c.amount > 0 and " +
							"c.standarddeliveryline_id = a.standarddeliveryline_id and " +
							"a.productlistpercustomer_id = b.productlistpercustomer_id and b.customer_id = ? and a.dateinactive >= ? ";
		
			if (deliveryPointID != -1) {
				sqlStatement += "and exists (select 1 from standarddelivery s, distributionpoint d where s.standarddelivery_id = a.standarddelivery_id and " +
					"s.distributionpoint_id = d.distributionpoint_id and d.deliverypoint_id = ?)";
			}
			sqlStatement += " and rownum < 2";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, deliverySchemeID);
			stmt.setLong(2, dayID);
			stmt.setLong(3, customerID);
			stmt.setDate(4, java.sql.Date.valueOf(java.time.LocalDate.now()));
			if (deliveryPointID != -1) 
				stmt.setLong(5, deliveryPointID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return false;
	}

	/**
	 * Checks if the standarddelivery contains this day.
	 */
	public boolean existsStandardDeliveryForStandardDeliveryLine(long dayID, long sdLineID) throws ServerArchipelException {
		// True when the line has any amount row for the day, even a zero amount; no date check is
		// made.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try{
			sqlStatement = 	"select 1 from standarddeliveryamount c where " +
							"c.day_id = ? and " +
							"c.standarddeliveryline_id = ? and rownum < 2";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, dayID);
			stmt.setLong(2, sdLineID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return false;
	}
	
	/**
	 * True when a customer line with this scheme ends today or later, has an amount row on the
	 * day, and its PLPC is for the given product, size and finishing method. Unlike the day
	 * variant, a zero amount counts.
	 */
	public boolean existsStandardDeliveryForDeliverySchemeAndDayAndProduct(long customerID, long deliverySchemeID, long dayID, long productID, long sizeID, long fmID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try{
			sqlStatement = 	"select 1 from standarddeliveryline a,productlistpercustomer b,standarddeliveryamount c where " +
							"a.deliveryscheme_id = ? and " +
							"c.day_id = ? and " +
							" c.standarddeliveryline_id = a.standarddeliveryline_id and " +
							"a.productlistpercustomer_id = b.productlistpercustomer_id and b.customer_id = ? and a.dateinactive >= ? and "+
							"b.product_id = ? and "+
							"b.sizedefinition_id = ? and "+
							"b.finishingmethod_id = ? and rownum < 2";			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, deliverySchemeID);
			stmt.setLong(2, dayID);
			stmt.setLong(3, customerID);
			stmt.setDate(4, java.sql.Date.valueOf(java.time.LocalDate.now()));
			stmt.setLong(5, productID);
			stmt.setLong(6, sizeID);
			stmt.setLong(7, fmID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return false;
	}

    /**
     * Locks and returns the customer's lines with this scheme that end today or later, optionally
     * on one delivery point; NOWAIT fails at once on rows locked elsewhere. Each line is loaded
     * through loadInfo. Returns null if the handler returns after an error.
     */
    public ArrayList getStandardDeliveriesForDeliveryScheme(long customerID, long deliverySchemeID, long deliveryPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select a.standarddeliveryline_id from standarddeliveryline a , productlistpercustomer b where " + "a.deliveryscheme_id = ? and " + "a.productlistpercustomer_id = b.productlistpercustomer_id and b.customer_id = ? and a.dateinactive >= ? ";
            if (deliveryPointID != -1L) {
                sqlStatement = sqlStatement + "and exists (select * from standarddelivery s, distributionpoint d " + "where s.standarddelivery_id = a.standarddelivery_id and " + "s.distributionpoint_id = d.distributionpoint_id and " + "d.deliverypoint_id = ?)";
            }
            // The order by keeps equal ids adjacent, which the previous-id check below relies on
            // to add each line once.
            sqlStatement = sqlStatement + " order by a.standarddeliveryline_id " + " for update of a.standarddeliveryline_id NOWAIT ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, deliverySchemeID);
            stmt.setLong(2, customerID);
            stmt.setDate(3, java.sql.Date.valueOf(LocalDate.now()));
            if (deliveryPointID != -1L) {
                stmt.setLong(4, deliveryPointID);
            }
            rs = stmt.executeQuery();
            ArrayList al = new ArrayList();
            long previousSdlID = -1;
            while (rs.next()) {
                long newSdlID = rs.getLong(1);
                if (previousSdlID != newSdlID) {
                    StandardDeliveryLine sdl = new StandardDeliveryLine(newSdlID);
                    loadInfo(sdl);
                    al.add(sdl);
                }
                previousSdlID = newSdlID;
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Same as getStandardDeliveriesForDeliveryScheme, but requires an amount row on the day. The
     * join to the amount table can return a line more than once; the order by line id together
     * with the previous-id check keeps one copy. Returns an empty list after a handled error.
     */
    public List<StandardDeliveryLine> getStandardDeliveriesForDeliverySchemeAndDay(long customerID, long deliverySchemeID, long dayID, long deliveryPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select a.standarddeliveryline_id from standarddeliveryline a ," + "productlistpercustomer b,standarddeliveryamount c where " + "a.deliveryscheme_id = ? and " + "c.day_id = ? and " + "c.standarddeliveryline_id = a.standarddeliveryline_id and " + "a.productlistpercustomer_id = b.productlistpercustomer_id and " + "b.customer_id = ? and a.dateinactive >= ? ";
            if (deliveryPointID != -1L) {
                sqlStatement = sqlStatement + "and exists (select * from standarddelivery s, distributionpoint d " + "where s.standarddelivery_id = a.standarddelivery_id and " + "s.distributionpoint_id = d.distributionpoint_id and " + "d.deliverypoint_id = ?)";
            }
            sqlStatement = sqlStatement + " order by a.standarddeliveryline_id " + "for update of a.standarddeliveryline_id NOWAIT ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, deliverySchemeID);
            stmt.setLong(2, dayID);
            stmt.setLong(3, customerID);
            stmt.setDate(4, java.sql.Date.valueOf(LocalDate.now()));
            if (deliveryPointID != -1L) {
                stmt.setLong(5, deliveryPointID);
            }
            rs = stmt.executeQuery();
            ArrayList<StandardDeliveryLine> al = new ArrayList<>();
            long previousSdlID = -1;
            while (rs.next()) {
                long newSdlID = rs.getLong(1);
                if (previousSdlID != newSdlID) {
                    StandardDeliveryLine sdl = new StandardDeliveryLine(newSdlID);
                    loadInfo(sdl);
                    al.add(sdl);
                }
                previousSdlID = newSdlID;
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return Collections.emptyList();
    }

    /**
     * Counts all lines of a PLPD, whatever their dates; 0 after a handled error.
     */
    public int getLineCountPerPLPDP(long plpdpID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select COUNT(*) from STANDARDDELIVERYLINE SDL " + "where PRODUCTLISTPERDISTRIBPOINT_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpdpID);
            rs = stmt.executeQuery();
            rs.next();
            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * Lines of the customer active today for a product and size at any of its distribution points,
     * sorted by scheme frequency, each with its scheme info and amounts. The left join keeps lines
     * without a scheme. Returns null when nothing matches.
     */
    public ArrayList getAllActiveForStorageScan(long customerID, long productID, long sizeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        ArrayList al = null;
        // The same STANDARDDELIVERYAMOUNT helper as in load(); only its loadAll is used, once per
        // line.
        AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper("insert into STANDARDDELIVERYAMOUNT(" + " STANDARDDELIVERYLINE_ID," + "DAY_ID,AMOUNT," + "PREVIOUSAMOUNT,SYSTEMUSER_ID," + "TIMESTAMP) values (" + getParams(6) + ")", "delete from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ? ", "select STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, STANDARDDELIVERYAMOUNT.AMOUNT, " + "STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, " + "STANDARDDELIVERYAMOUNT.TIMESTAMP " + "from STANDARDDELIVERYAMOUNT, DAY where " + "STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? and " + "STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID " + " order by DAY.DAYNUMBER ", getSession());
        try {
            sqlStatement = "select b.standarddeliveryline_id, ds.deliveryscheme_id " + "from standarddeliveryline b " + "left outer join deliveryscheme ds " + "on b.deliveryscheme_id = ds.deliveryscheme_id, productlistperdistribpoint c, " + "department e, distributionpoint d where b.productlistperdistribpoint_id = c.productlistperdistribpoint_id " + "and c.distributionpoint_id = d.distributionpoint_id and d.department_id = e.department_id " + "and e.customer_id = ? and c.product_id = ? and c.sizedefinition_id = ? and " + "b.dateactive <= ? and b.dateinactive >= ? order by ds.frequency ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeID);
            stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
            stmt.setDate(index, java.sql.Date.valueOf(LocalDate.now()));
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(index++));
                long id = rs.getLong(index);
                if (!rs.wasNull()) {
                    sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(id));
                    genericLoadInfo(sdl.getDeliveryScheme(), DeliveryScheme.class);
                }
                sdl.setAllAmounts(pdDeliverAmount.loadAll(con, sdl.getID()));
                if (al == null) {
                    al = new ArrayList();
                }
                al.add(sdl);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Sums the standard amounts on the weekday of date for one product, size and finishing method
     * at a distribution point. The SQL keeps lines active on date whose scheme the customer has on
     * that day and that have no week or year-week stop covering the date. Java then drops lines
     * whose scheme does not deliver in that week or whose season lacks it, and can scale each
     * amount by the holiday usage factor.
     */
    public int getStandardAmount(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean applyHolidayFactor) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DeliverySchemeProcedures delSchemeProcedures = null;
        try {
            // If the bean cannot be created, the delivery-week check is skipped and every line the
            // query returns counts.
            delSchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot create " + DeliverySchemeProcedures.class.getSimpleName());
        }
        try {
            // Lines under a temporary delivery stop (by week, or by year and week) are excluded
            String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID, " + "SDL.DELIVERYSCHEME_ID, DS.CODE, DS.OFFSETWEEK, DS.FREQUENCY, " + "SDL.SEASON_ID, SEASON.CODE, PLPDP.HOLIDAYUSAGEFACTOR, SDA.AMOUNT " + "from STANDARDDELIVERYLINE SDL " + " left outer join SEASON " + " on SDL.SEASON_ID = SEASON.SEASON_ID " + " left outer join DELIVERYSCHEME DS " + "on SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID , " + "PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, " + "STANDARDDELIVERYAMOUNT SDA, CUSTOMERDELIVERYSCHEME CDS " + "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID " + "AND PLPDP.DISTRIBUTIONPOINT_ID = ? " + "AND PLPDP.PRODUCT_ID = ? " + "AND PLPDP.SIZEDEFINITION_ID = ? " + "AND PLPDP.FINISHINGMETHOD_ID = ? " + "AND SDL.STANDARDDELIVERYLINE_ID = SDA.STANDARDDELIVERYLINE_ID " + "AND SDA.DAY_ID = ? " + "AND SDL.DATEACTIVE <= ? " + "AND SDL.DATEINACTIVE >= ? " + "AND SDL.PRODUCTLISTPERCUSTOMER_ID is NOT NULL " + "AND PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " + "AND DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " + "AND DEP.CUSTOMER_ID = CDS.CUSTOMER_ID " + "AND CDS.DELIVERYSCHEME_ID = SDL.DELIVERYSCHEME_ID " + "AND CDS.DAY_ID = SDA.DAY_ID " + "AND not exists (select 1 from temporarydeliverystop ws " + "            where ws.standarddeliveryline_id = SDL.standarddeliveryline_id and " + "                  ((ws.temporarystopstartweek <= ws.temporarystopendweek and " + "                   ? between ws.temporarystopstartweek and ws.temporarystopendweek) or " + "                  (ws.temporarystopstartweek > ws.temporarystopendweek and " + "                   (? > ws.temporarystopstartweek or ? < ws.temporarystopendweek)))) " + "and not exists (select 1 from temporarydeliverystop yws " + "            where yws.standarddeliveryline_id = SDL.standarddeliveryline_id and " + "                  ((? = yws.temporarystopstartyear and ? >= yws.tempstopstartweekforyear) or ? > yws.temporarystopstartyear) and " + "                  ((? = yws.temporarystopendyear and ? <= yws.tempstopendweekforyear) or ? < yws.temporarystopendyear))";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, distributionPointID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            stmt.setLong(4, finishingMethodID);
            // DAY_ID is bound to the ABS day-of-week number of the date.
            stmt.setInt(5, ABSDateUtils.getABSDayOfWeek(date));
            stmt.setDate(6, date);
            stmt.setDate(7, date);
            // Placeholders 8 to 10 feed the week stop test; 11 to 16 alternate year and week for
            // the year-week stop test.
            stmt.setInt(8, ABSDateUtils.getWeekNumber(date));
            stmt.setInt(9, ABSDateUtils.getWeekNumber(date));
            stmt.setInt(10, ABSDateUtils.getWeekNumber(date));
            stmt.setInt(11, ABSDateUtils.getYearNumberOfWeek(date));
            stmt.setInt(12, ABSDateUtils.getWeekNumber(date));
            stmt.setInt(13, ABSDateUtils.getYearNumberOfWeek(date));
            stmt.setInt(14, ABSDateUtils.getYearNumberOfWeek(date));
            stmt.setInt(15, ABSDateUtils.getWeekNumber(date));
            stmt.setInt(16, ABSDateUtils.getYearNumberOfWeek(date));
            rs = stmt.executeQuery();
            int amount = 0;
            while (rs.next()) {
                StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(1));
                long idds = rs.getLong(2);
                if (rs.wasNull()) {
                    sdl.setDeliveryScheme(null);
                } else {
                    sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(idds));
                    sdl.getDeliveryScheme().setCode(rs.getString(3));
                    sdl.getDeliveryScheme().setOffsetWeek(rs.getInt(4));
                    sdl.getDeliveryScheme().setFrequency(rs.getInt(5));
                }
                // The join to CUSTOMERDELIVERYSCHEME requires a scheme, so every line here has one
                // when its delivery week is checked.
                if ((delSchemeProcedures != null) && (!delSchemeProcedures.isWeekDeliveryWeek(ABSDateUtils.getYearNumberOfWeek(date), ABSDateUtils.getWeekNumber(date), sdl.getDeliveryScheme().getFrequency(), sdl.getDeliveryScheme().getOffsetWeek()))) {
                    continue;
                }
                long idSeason = rs.getLong(6);
                if (rs.wasNull()) {
                    sdl.setSeason(null);
                } else {
                    sdl.setSeason(new Season(idSeason));
                    sdl.getSeason().setCode(rs.getString(7));
                    sdl.getSeason().setAllWeeks(pdSeason.loadAllSeasonWeeks(sdl.getSeason().getID()));
                    if (date != null) {
                        if (!sdl.getSeason().containsWeek(ABSDateUtils.getWeekNumber(date))) {
                            continue;
                        }
                    }
                }
                sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(-1L));
                sdl.getProductListPerDistrPoint().setHolydayUsageFactor(rs.getInt(8));
                int camount = rs.getInt(9);
                if (applyHolidayFactor) {
                    // The factor is a percentage. Example: amount 7 with factor 50 gives 3.5,
                    // which roundUp turns into a whole number before the cast to int.
                    camount = (int) ABSNumberUtils.roundUp((double) camount * (double) sdl.getProductListPerDistrPoint().getHolydayUsageFactor() / 100);
                }
                amount += camount;
            }
            return amount;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * Sums the standard amounts over all days of the PLPD's lines that started by today and end
     * more than seven days after today. An empty sum reads as 0.
     */
    public int getQtyToBeDeliveredForInscan(long productListPerDistribPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date today = java.sql.Date.valueOf(LocalDate.now());
        try {
            String sqlStatement = "select sum(b.amount) from standarddeliveryline a, standarddeliveryamount b " + "where a.productlistperdistribpoint_id = ? and a.standarddeliveryline_id = b.standarddeliveryline_id " + "and a.dateactive <= ? and a.dateinactive > ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productListPerDistribPointID);
            stmt.setDate(2, today);
            stmt.setDate(3, ABSDateUtils.getDatePlusDays(today, 7));
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }
            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * Returns the first line of the combination active on date, loaded through loadInfo. The query
     * has no order, so with several active lines which one comes back is not fixed. Null when
     * none.
     */
    public StandardDeliveryLine getStandardDeliveryLine(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPDP " + "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID " + "AND PLPDP.DISTRIBUTIONPOINT_ID = ? " + "AND PLPDP.PRODUCT_ID = ? " + "AND PLPDP.SIZEDEFINITION_ID = ? " + "AND PLPDP.FINISHINGMETHOD_ID = ? " + "AND SDL.DATEACTIVE <= ? " + "AND SDL.DATEINACTIVE >= ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, distributionPointID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            stmt.setLong(4, finishingMethodID);
            stmt.setDate(5, date);
            stmt.setDate(6, date);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(1));
            loadInfo(sdl);
            return sdl;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Day ids of all amount rows of the PLPC's lines, optionally only of lines active on refDate
     * with an exclusive end. A day appears once for each line that has it.
     */
    public List<Byte> getStandardDeliveryDayList(long plpcID, Date refDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Byte> result = new ArrayList<>();
        try {
            String sqlStatement = "select sda.DAY_ID" + "                   from STANDARDDELIVERYAMOUNT sda" + "                   join STANDARDDELIVERYLINE sdl on sdl.STANDARDDELIVERYLINE_ID = sda.STANDARDDELIVERYLINE_ID" + "                  where sdl.PRODUCTLISTPERCUSTOMER_ID = ?" + ((refDate != null) ? ("  and sdl.DATEACTIVE <= ? and sdl.DATEINACTIVE > ?") : "");
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, plpcID);
            if (refDate != null) {
                stmt.setDate(idx++, refDate);
                stmt.setDate(idx, refDate);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getByte(1));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

	/**
	 * The most recently started line of the PLPD that ends after date, optionally also started by
	 * date and in the given season (seasonID > 0), fully loaded through load(); null when none.
	 */
	public StandardDeliveryLine getStandardDeliveryLine(long productListPerDistributionPointID, Date date, boolean checkAlsoDateActive, long seasonID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select sdl.standarddeliveryline_id\n" +
					"  from standarddeliveryline sdl\n" +
					getSQLWhereForProductConversionProcessing(checkAlsoDateActive) +
					((seasonID > 0) ? "   and SDL.SEASON_ID = ?\r\n" : "") +
					" order by sdl.dateactive desc";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, productListPerDistributionPointID);
			stmt.setDate(idx++, date);
			if (checkAlsoDateActive)
				stmt.setDate(idx++, date);
			if (seasonID > 0)
				stmt.setLong(idx++, seasonID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(1));
			load(sdl);
			return sdl;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * All such lines, newest start first, each fully loaded through load().
	 */
	public List<StandardDeliveryLine> getStandardDeliveryLineForPLPD(long productListPerDistributionPointID, Date date, boolean checkAlsoDateActive) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<StandardDeliveryLine> sdlList = new ArrayList<>();
		try {
			String sqlStatement = "select sdl.standarddeliveryline_id\n" +
					"  from standarddeliveryline sdl\n" +
					getSQLWhereForProductConversionProcessing(checkAlsoDateActive) +
					" order by sdl.dateactive desc";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, productListPerDistributionPointID);
			stmt.setDate(idx++, date);
			if (checkAlsoDateActive)
				stmt.setDate(idx++, date);
			rs = stmt.executeQuery();
			while (rs.next()) {
				StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(1));
				load(sdl);
				sdlList.add(sdl);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return sdlList;
	}

	/**
	 * Placeholders: the PLPD id, the date for the exclusive end check, and the date again for the
	 * start check when requested.
	 */
	private String getSQLWhereForProductConversionProcessing(boolean checkAlsoDateActive) {

		return " where sdl.productlistperdistribpoint_id = ?\n" +
				"   and sdl.dateinactive > ?\n" +
				((checkAlsoDateActive) ? "   and sdl.dateactive <= ?\n" : "");
	}

	/**
	 * Sets a new end date on the PLPD's lines that end after dateForCheck, optionally only those
	 * already started by it.
	 */
	public void updateDateInactiveOnStandardDeliveryLines(long productListPerDistributionPointID, Date dateForCheck, boolean checkAlsoDateActive, Date dateInactiveForUpdate) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update standarddeliveryline sdl\n" +
					"   set sdl.dateinactive = ?,\n" +
					"       sdl.systemuser_id = ?,\n" +
					"       sdl.timestamp = ?\n" +
					getSQLWhereForProductConversionProcessing(checkAlsoDateActive);

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, dateInactiveForUpdate);					// new DateInactive
			stmt.setLong(idx++, getSysUserID());						// SystemUser id
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));			// current time
			stmt.setLong(idx++, productListPerDistributionPointID);
			stmt.setDate(idx++, dateForCheck);							// used as 'dateInactive'
			if (checkAlsoDateActive)
				stmt.setDate(idx++, dateForCheck);						// used to check also dateActive

			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns, for a given product/size/finishing method combination and distribution point, the
	 * Standard Delivery Lines with a quantity free of charge bigger than zero (Qty free of charge > 0)
	 * Next to that, all these selected Standard Delivery Lines must have a DateActive smaller than,
	 * or equal to the given endDate and a DateInactive bigger than or equal to the given endDate.
	 * 
	 * @param productID				Specifies the product ID belonging to the given Standard Delivery Lines
	 * @param sizeDefID				Specifies the size definition ID belonging to the given Standard Delivery Lines
	 * @param finishingMethodID		Specifies the finishing method ID belonging to the given Standard Delivery Lines
	 * @param costCenterID			Specifies the cost center ID of the distribution point belonging to the given Standard Delivery Lines
	 * @param distributionPointID	Specifies the distribution point ID belonging to the given Standard Delivery Lines
	 * @param endDate				Specifies the date on which the selected Standard Delivery Lines should be active
	 * @param invoiceFrequencyID	Specifies the invoice frequency ID used when reading the selected Standard Delivery Lines
	 * @return						ArrayList containing StandardDeliveryLine objects that are active on the given endDate, with quantity free
	 * 								of charge bigger than zero (Qty free of charge > 0)
	 * @throws ServerArchipelException
	 */
	public ArrayList getSDLinesWithFreeOfCharge(long productID, long sizeDefID, long finishingMethodID, long costCenterID, long distributionPointID, Date endDate, int invoiceFrequencyID) throws ServerArchipelException {

		// Uses the shared reader with the invoice frequency id. The inner join to DELIVERYSCHEME
		// drops lines without a scheme, and rows come ordered by free quantity frequency.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID, SDL.PRODUCTLISTPERDISTRIBPOINT_ID, PLPDP.DISTRIBUTIONPOINT_ID, " +
					"DIP.COSTCENTER_ID, PLPDP.PRODUCT_ID, PLPDP.SIZEDEFINITION_ID, PLPDP.FINISHINGMETHOD_ID, SDL.FIXEDRENTQUANTITY, " +
					"SDL.DELIVERYSCHEME_ID, DS.FREQUENCY, DS.OFFSETWEEK, DS.CODE, SDL.DATEACTIVE, SDL.DATEINACTIVE, SDL.SEASON_ID, SDL.QTYFREEOFCHARGE, " +
					"SDL.FREEQTYFREQUENCY, (select plpc.invoicefreqrelatedrentprice\n" +
					"  from productlistpercustomer plpc\n" +
					"       where sdl.productlistpercustomer_id = plpc.productlistpercustomer_id) , 0\n" +
					"from STANDARDDELIVERYLINE SDL, DELIVERYSCHEME DS , PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP " +
					"where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID " +
					"and SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID " +
					"and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
					"and PLPDP.PRODUCT_ID = ? " +														// 1
					"and PLPDP.SIZEDEFINITION_ID = ? " +												// 2
					"and PLPDP.FINISHINGMETHOD_ID = ? " +												// 3
					"and SDL.DATEACTIVE <= ? " +														// 4
					"and SDL.DATEINACTIVE >= ? " +														// 5
					"and DIP.COSTCENTER_ID = ? " +														// 6
					"and DIP.DISTRIBUTIONPOINT_ID = ? " +												// 7
					"and SDL.QTYFREEOFCHARGE > 0 " +
					"order by SDL.FREEQTYFREQUENCY";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, productID);				// table "PLPDP"	column "PRODUCT_ID"
			stmt.setLong(2, sizeDefID);				// table "PLPDP"	column "SIZEDEFINITION_ID"
			stmt.setLong(3, finishingMethodID);		// table "PLPDP"	column "FINISHINGMETHOD_ID"
			stmt.setDate(4, endDate);				// table "SDL"		column "DATEACTIVE"
			stmt.setDate(5, endDate);				// table "SDL"		column "DATEINACTIVE"
			stmt.setLong(6, costCenterID);			// table "DIP"		column "COSTCENTER_ID"
			stmt.setLong(7, distributionPointID);	// table "DIP"		column "DISTRIBUTIONPOINT_ID"
			rs = stmt.executeQuery();

			// No season-week or free-of-charge statement is passed, so season weeks load through
			// pdSeason and no adjustments are attached.
			return getStandardDeliveryLinesFromRS(rs, null, null, null, null, invoiceFrequencyID);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Per product and size, the total fixed rent of the customer's lines that are active on
	 * lostDate (exclusive end) and have non-zero fixed rent; the group by merges finishing methods
	 * and distribution points. Each result line carries only the product, its code, the size and
	 * the sum. Returns null after a handled error.
	 */
	public ArrayList getLinesToRecordLostCustomer(long customerID, Date lostDate) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList lines = new ArrayList();
		try {
			String sqlStatement = "select PLPDP.PRODUCT_ID, PRODUCT.CODE, PLPDP.SIZEDEFINITION_ID, SUM(SDL.FIXEDRENTQUANTITY) " +
					"from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP, DEPARTMENT, PRODUCT " +
					"where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID " +
					"and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
					"and SDL.DATEACTIVE <= ? " +
					"and SDL.DATEINACTIVE > ? " +
					"and DIP.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " +
					"and DEPARTMENT.CUSTOMER_ID = ? " +
					"and PRODUCT.PRODUCT_ID = PLPDP.PRODUCT_ID " +
					"and SDL.FIXEDRENTQUANTITY != 0 " +
					"group by PLPDP.PRODUCT_ID, PRODUCT.CODE, PLPDP.SIZEDEFINITION_ID " +
					"order by PRODUCT.CODE";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, lostDate);
			stmt.setDate(2, lostDate);
			stmt.setLong(3, customerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				StandardDeliveryLine standardDeliveryLine = new StandardDeliveryLine();
				standardDeliveryLine.setProductListPerDistrPoint(new ProductListPerDistributionPoint());
				standardDeliveryLine.getProductListPerDistrPoint().setProduct(new Product(rs.getLong(1)));
				standardDeliveryLine.getProductListPerDistrPoint().getProduct().setCode(rs.getString(2));
				standardDeliveryLine.getProductListPerDistrPoint().setSizeDefinition(new SizeDefinition(rs.getLong(3)));
				standardDeliveryLine.setFixedRentQuantity(rs.getInt(4));
				lines.add(standardDeliveryLine);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return lines;
	}

	/**
	 * Sets for the STANDARDDELIVERYAMOUNT table the AMOUNT attribute to 'amnt' for the standard delivery lines that comply to the parameters.
	 * The statement finds out to which standard delivery lines the STANDARDDELIVERYAMOUNT records have to be updated. It does this by
	 * checking the standard delivery lines that are active on the given date and belong to the given distribution point, product,
	 * size definition and finishing method, and the input dayID (if -1 is given, ALL weekdays will be assumed).
	 * 
	 * @param dipID		Specifies the distribution point ID to which the Standard Delivery Amounts belong
	 * @param prodID	Specifies the product ID to which the Standard Delivery Amounts belong
	 * @param sizeID	Specifies the size definition ID to which the Standard Delivery Amounts belong
	 * @param fmID		Specifies the finishing method ID to which the Standard Delivery Amounts belong
	 * @param dayID		Specifies the day ID to which the Standard Delivery Amounts belong
	 * @param amnt		Specifies the new value of the STANDARDDELIVERYAMOUNT.AMOUNT field
	 * @param date		Specifies the date for which the STANDARDDELIVERYLINE table has to be searched for the DateActive and DateInactive fields
	 * 
	 * @return the number of records that were updated.
	 */
	public int updateStdDelAmntForAvgCalculation(long dipID, long prodID, long sizeID, long fmID, int dayID, int amnt, Date date) throws ServerArchipelException {

		// A dayID of -1 leaves the day placeholder out, so every later index moves down by one.
		// Example: with dayID -1 the date is bound at 4 instead of 5.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update standarddeliveryamount set " +
					"standarddeliveryamount.amount        = ?, " +
					"standarddeliveryamount.systemuser_id = ?, " +
					"standarddeliveryamount.timestamp     = ? " +
					"where " + ((dayID != -1) ? " standarddeliveryamount.day_id = ? and " : " ") +
					" exists (select standarddeliveryline.standarddeliveryline_id " +
					"from standarddeliveryline, productlistperdistribpoint " +
					"where standarddeliveryline.standarddeliveryline_id = standarddeliveryamount.standarddeliveryline_id " +
					"and standarddeliveryline.productlistperdistribpoint_id = productlistperdistribpoint.productlistperdistribpoint_id " +
					"and standarddeliveryline.dateinactive >= ? " +
					"and standarddeliveryline.dateactive <= ? " +
					"and productlistperdistribpoint.distributionpoint_id = ? " +
					"and productlistperdistribpoint.product_id = ? " +
					"and productlistperdistribpoint.sizedefinition_id = ? " +
					"and productlistperdistribpoint.finishingmethod_id = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, amnt);							// SET AMOUNT
			stmt.setLong(index++, getSysUserID());					// SET SYSTEMUSER_ID
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

			if (dayID != -1)
				stmt.setInt(index++, dayID);						// WHERE Delivery day							(STANDARDDELIVERYAMOUNT.DAY_ID = ?)
			stmt.setDate(index++, date);							// 	and DATEINACTIVE >= Given date				(STANDARDDELIVERYLINE.DATEINACTIVE >= <date>)
			stmt.setDate(index++, date);							// 		and DATEACTIVE <= Given date			(STANDARDDELIVERYLINE.DATEACTIVE <= <date>)
			stmt.setLong(index++, dipID);							// 			and DIP.ID = Given DIP ID			(SDL.PRODUCTLISTPERDISTRIBPOINT.DISTRIBUTIONPOINT_ID = <DIP ID>)
			stmt.setLong(index++, prodID);						// 				and PRODUCT.ID = Given product ID		(SDL.PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = <Prod ID>)
			stmt.setLong(index++, sizeID);						// 					and SIZEDEF.ID = Given so def ID	(SDL.PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = <SOD ID>)
			stmt.setLong(index, fmID);							// 						and FINISHINGMETHOD.ID = Given fm ID(SDL.PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID = <FM ID>)
			return stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Builds one "?" per legacy code for the IN list. Example: three codes give " (?, ?, ? ) ".
	 * The statement then takes the codes, the customer, the minimum date three times and the
	 * maximum date, and selects lines active on the minimum date or starting between the two
	 * dates. The caller owns the returned statement and must close it.
	 */
	public PreparedStatement prepareStatementRouteStopsForRouteInfoExport(String[] legacyCodes) throws SQLException {

		if (legacyCodes == null)
			return null;

		// Create string with "?'s" to be used for the 'IN' clause
		String strIn = " (";

		StringBuffer sbIN = new StringBuffer(strIn);
		for (int i = 1; i <= legacyCodes.length; i++)
			sbIN.append("?" + ((i < legacyCodes.length) ? ", " : " "));
		sbIN.append(") ");
		strIn = sbIN.toString();

		String sqlStatement = "select pg.legacyproductgroupcode, SDL.STANDARDDELIVERYLINE_ID, SDL.DELIVERYSCHEME_ID, DS.CODE, DS.OFFSETWEEK, DS.FREQUENCY, \n" +
				"        SDL.SEASON_ID, SEASON.CODE, \n" +
				"        PLPD.HOLIDAYUSAGEFACTOR \n" +
				"        , plpd.product_id, p.code, p.productgroup_id, pg.code \n" +
				"        , SDL.DATEACTIVE, SDL.DATEINACTIVE \n" +
				" from standarddeliveryline sdl \n" +
				"        left outer join SEASON  on SDL.SEASON_ID = SEASON.SEASON_ID \n" +
				"        left outer join DELIVERYSCHEME DS on SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID \n" +
				"      , productlistperdistribpoint plpd, product p, productgroup pg, finishingmethod fm \n" +
				"      , DISTRIBUTIONPOINT DIP, DEPARTMENT DEP \n" +
				" where sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id \n" +
				"       and plpd.product_id = p.product_id \n" +
				"       and p.productgroup_id = pg.productgroup_id \n" +
				"       and pg.legacyproductgroupcode IN " + strIn + " \n" +
				"       and plpd.finishingmethod_id = fm.finishingmethod_id \n" +
				"       and plpd.distributionpoint_id = dip.distributionpoint_id \n" +
				"       and dip.department_id = dep.department_id \n" +
				"       and dep.customer_id = ? \n" +
				"       and ((sdl.dateactive <= ? and sdl.dateinactive >= ?) \n" +
				"           or \n" +
				"            (sdl.dateactive >= ? and sdl.dateactive <= ?) \n" +
				"           )  order by pg.legacyproductgroupcode, sdl.standarddeliveryline_id ";

		return Transaction.getConnection().prepareStatement(sqlStatement);
	}

	/**
	 * Returns an array parallel to legacyCodes. Each slot holds the lines of that code's product
	 * groups and stays null when none match. Each line gets season weeks, delivery stops, amounts
	 * and product data, and a NULL end date is replaced by the ABS maximum date.
	 */
	public ArrayList[] getLinesForRouteInfoExport(long customerID, Date minDate, Date maxDate, String[] legacyCodes) throws ServerArchipelException {

		if (legacyCodes == null)
			return null;

		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		int noOfCodes = legacyCodes.length;
		ArrayList[] pgList = new ArrayList[noOfCodes];

		// The same STANDARDDELIVERYAMOUNT helper as in load(); only its loadAll is used, once per
		// line.
		AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper(
				"insert into STANDARDDELIVERYAMOUNT( STANDARDDELIVERYLINE_ID," +
						"DAY_ID,AMOUNT,PREVIOUSAMOUNT,SYSTEMUSER_ID,TIMESTAMP) values (" + getParams(6) + ")",
				"delete from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ? ",
				"select STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, " +
						"STANDARDDELIVERYAMOUNT.AMOUNT, STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, " +
						"STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, STANDARDDELIVERYAMOUNT.TIMESTAMP " +
						"from STANDARDDELIVERYAMOUNT, DAY " +
						"where STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? " +
						"and STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID " +
						" order by DAY.DAYNUMBER ",
				getSession());

		PreparedStatement stmtRouteStopsForRouteInfoExport = null;
		try {
			stmtRouteStopsForRouteInfoExport = prepareStatementRouteStopsForRouteInfoExport(legacyCodes);
			int idx = 1;
			// Codes fill the first placeholders in array order, matching how the IN list was
			// built.
			for (int i = 1; i <= noOfCodes; i++)
				stmtRouteStopsForRouteInfoExport.setString(idx++, legacyCodes[i - 1]);
			stmtRouteStopsForRouteInfoExport.setLong(idx++, customerID);
			stmtRouteStopsForRouteInfoExport.setDate(idx++, minDate);
			stmtRouteStopsForRouteInfoExport.setDate(idx++, minDate);
			stmtRouteStopsForRouteInfoExport.setDate(idx++, minDate);
			stmtRouteStopsForRouteInfoExport.setDate(idx++, maxDate);

			rs = stmtRouteStopsForRouteInfoExport.executeQuery();
			StandardDeliveryLine sdl = null;
			long idds = -1;
			long idSeason = -1;

			String legacyProductGroup = "";

			while (rs.next()) {
				idx = 1;
				legacyProductGroup = rs.getString(idx++);
				sdl = new StandardDeliveryLine(rs.getLong(idx++));
				idds = rs.getLong(idx++);
				if (!rs.wasNull()) {
					sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(idds));
					sdl.getDeliveryScheme().setCode(rs.getString(idx++));
					sdl.getDeliveryScheme().setOffsetWeek(rs.getInt(idx++));
					sdl.getDeliveryScheme().setFrequency(rs.getInt(idx++));
					// For route export these properties aren't needed
					sdl.setDeliveryScheme(null);
				}
				else {
					idx += 3;
				}
				idSeason = rs.getLong(idx++);
				if (!rs.wasNull()) {
					sdl.setSeason(new Season(idSeason));
					sdl.getSeason().setCode(rs.getString(idx++));
					sdl.getSeason().setAllWeeks(pdSeason.loadAllSeasonWeeks(sdl.getSeason().getID()));
				}
				else
					idx++;

				sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(-1));
				sdl.getProductListPerDistrPoint().setHolydayUsageFactor(rs.getInt(idx++));
				sdl.setTemporaryDeliveryStops(genericLoadAll(sdl.getID(), TemporaryDeliveryStop.class));

				// Fields needed for route export
				sdl.getProductListPerDistrPoint().setProduct(new Product(rs.getLong(idx++)));
				sdl.getProductListPerDistrPoint().getProduct().setCode(rs.getString(idx++));
				sdl.getProductListPerDistrPoint().getProduct().setProductGroup(new ProductGroup(rs.getLong(idx++)));
				sdl.getProductListPerDistrPoint().getProduct().getProductGroup().setCode(rs.getString(idx++));
				sdl.getProductListPerDistrPoint().getProduct().getProductGroup().setLegacyProductGroupCode(legacyProductGroup);

				sdl.setDateActive(rs.getDate(idx++));
				sdl.setDateInactive(rs.getDate(idx++));

				// Compensate for nullable dateInactive
				if (sdl.getDateInactive() == null)
					sdl.setDateInactive(ABSDateUtils.getABSMaxDate());

				// Load the amounts per delivery day
				sdl.setAllAmounts(pdDeliverAmount.loadAll(con, sdl.getID()));

				// Add this sdl to the appropriate entry of the pgList
				String lpgc = "";
				// A line goes into the first slot whose code equals its group's legacy code; a
				// slot with a null code takes lines whose legacy code is null.
				for (int counter = 1; counter <= noOfCodes; counter++) {
					lpgc = legacyCodes[counter - 1];
					if ((lpgc == null) && (legacyProductGroup == null) || ((lpgc != null) && (lpgc.equals(legacyProductGroup)))) {
						if (pgList[counter - 1] == null)
							pgList[counter - 1] = new ArrayList();
						pgList[counter - 1].add(sdl);
						break;
					}
				}
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmtRouteStopsForRouteInfoExport);
		}

		return pgList;
	}

  /*
   * Renews the standard delivery lines that match the given customer, product and cluster
   * ranges and date window: each line is copied into a new one with its renewal dates shifted
   * by one year, and the outcome of every line is reported to the progress listener and the log.
   */
  public long processRenewal(long custMin, long custMax, Date fromDate, Date toDate,
                             String prodMin, String prodMax, String clusterMin, String clusterMax,
                             long freqID, boolean testRun, FileWriter fw,
                             String statusOK, String statusAlreadyExists, ProxyCallbackProgressListener proxy) throws ServerArchipelException {
    // Runs two passes over the same filter: a count that sizes the progress bar, then the grouped
    // rows. For each row it checks whether a line already names that row as its renewal source
    // and, unless testRun is set, creates the new line and, with ROUTEOPTTCS, records the
    // transition. Every row, created or not, is reported to the proxy and written to fw. Returns
    // the number of lines created.
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    // The same STANDARDDELIVERYAMOUNT helper as in load(); its loadAll copies the old line's
    // amounts.
    AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper(

        "insert into STANDARDDELIVERYAMOUNT( STANDARDDELIVERYLINE_ID,DAY_ID,AMOUNT,PREVIOUSAMOUNT,SYSTEMUSER_ID,TIMESTAMP) values ("
            + getParams(6) + ")",
        "delete from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ? ",
        "select STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, STANDARDDELIVERYAMOUNT.AMOUNT, STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, STANDARDDELIVERYAMOUNT.TIMESTAMP from STANDARDDELIVERYAMOUNT, DAY " +
            "where STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? " +
            "and STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID  order by DAY.DAYNUMBER ", getSession()
    );

    PreparedStatement stmtSDL = null;
    ResultSet rsSDL = null;

    long record = 0;
    try {

      String sqlStatementCount = "select count(standarddeliveryline_id) ";

      // Column positions used below: 1 renewal start, 2 line id, 3 start date, 4 customer number,
      // 5 distribution point number, 6 to 8 product, size and finishing method codes, 9 to 19 line
      // fields, 20 renewal end, 21 renewal flag, 22 user, 23 cluster, 24 customer end date.
      String sqlStatement = " select sdl.renewalstartdate, sdl.standarddeliveryline_id, sdl.dateactive, c.customernumber, dp.distributionpointnumber, "
          + " p.code,  sd.code, fm.code, "
          + " sdl.standarddelivery_id, sdl.productlistperdistribpoint_id, sdl.location, \n"
          + " sdl.remarkforpackinginstructions, sdl.season_id, sdl.fixedrentquantity,    \n"
          + " sdl.deliveryscheme_id, \n"
          + " sdl.productlistpercustomer_id,  \n"
          + " sdl.qtyfreeofcharge, sdl.freeqtyfrequency, sdl.averagebasedstandard ,\n" +
          " sdl.renewalenddate, sdl.renewal, sdl.systemuser_id, min(cpc.cluster_id), " +
          " c.dateinactive";

      // The cluster join can give a customer several rows; min(cluster_id) with the group by
      // collapses them to one row per line. Lines must be marked as renewal, end within
      // fromDate..toDate, have a renewal start before the customer's end date, and fall within the
      // customer, product and cluster code ranges.
      String sqlFrom = " from customer c  left outer join(customerspercluster cpc\n" +
          "                  left outer join customercluster cc on cc.cluster_id = cpc.cluster_id) on cpc.customer_id = c.customer_id ,\n" +
          "  standarddeliveryline sdl, productlistperdistribpoint plpd , department d, \n" +
          "  distributionpoint dp , product p, productgroup pg , sizedefinition sd, finishingmethod fm, " +
          "  productlistpercustomer plpc  \n" +
          " where \n" +
          "  sdl.renewal = ? and sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id and \n" +
          "  plpd.distributionpoint_id = dp.distributionpoint_id and \n" +
          "  dp.department_id = d.department_id and d.customer_id = c.customer_id and \n" +
          "  p.productgroup_id = pg.productgroup_id and \n" +
          " ( c.defaultbusinessunit_id = ? or\n" +
          "   exists (select ca.processbusinessunit_id from customeractivities ca where \n" +
          "     ca.customer_id = c.customer_id and ca.processbusinessunit_id = ? and pg.activity_id = ca.activity_id)) \n" +
          "   and sdl.dateinactive >= ? and sdl.dateinactive <= ?  " +
          "  and sdl.renewalstartdate < c.dateinactive  " +
          "  and c.customernumber >= ? and c.customernumber <= ? and \n" +
          "   p.code >= ? and p.code <= ? and \n" +
          "   sd.sizedefinition_id = plpd.sizedefinition_id and \n" +
          "   plpd.finishingmethod_id = fm.finishingmethod_id and " +
          "   sdl.productlistpercustomer_id  = plpc.productlistpercustomer_id and \n" +
          "   plpc.product_id = p.product_id and plpc.customer_id = c.customer_id and " +
          "  ((cpc.cluster_id is not null and cc.code >= ? and cc.code <= ? " + ((freqID != -1) ? " and cc.invoicefrequency_id = ? and c.invoicefrequency_id = ? ) " : " )");

      // When the cluster range is exactly " " to "ZZZZZZ", customers in no cluster are also
      // included; any other range requires a cluster.
      if (" ".equals(clusterMin) && "ZZZZZZ".equals(clusterMax)) {
        sqlFrom += "  or (nvl(cpc.cluster_id, 0) = 0)) ";
      } else {
        sqlFrom += " ) ";
      }

      String sqlGroupBy = " group by sdl.renewalstartdate, sdl.standarddeliveryline_id, sdl.dateactive,\n" +
          "       c.customernumber, dp.distributionpointnumber,\n" +
          "       p.code, sd.code, fm.code,\n" +
          "       sdl.standarddelivery_id, sdl.productlistperdistribpoint_id, sdl.location,\n" +
          "       sdl.remarkforpackinginstructions, sdl.season_id, sdl.fixedrentquantity, sdl.deliveryscheme_id,\n" +
          "       sdl.productlistpercustomer_id, sdl.qtyfreeofcharge, sdl.freeqtyfrequency,\n" +
          "       sdl.averagebasedstandard, sdl.renewalenddate, sdl.renewal,\n" +
          "       sdl.systemuser_id, c.dateinactive ";

      stmt = con.prepareStatement(sqlStatementCount + sqlFrom);


      // The same 11 or 13 values are bound to both statements, because both use sqlFrom.
      stmt.setString(1, "Y");
      stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
      stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
      stmt.setDate(4, fromDate);
      stmt.setDate(5, toDate);
      stmt.setLong(6, custMin);
      stmt.setLong(7, custMax);
      stmt.setString(8, prodMin);
      stmt.setString(9, prodMax);
      stmt.setString(10, clusterMin);
      stmt.setString(11, clusterMax);
      if (freqID != -1L) {
        stmt.setLong(12, freqID);
        stmt.setLong(13, freqID);
      }

      rs = stmt.executeQuery();
      if (rs.next()) {
        // With no matching line, the bar is set to one unit, completed and labelled at once.
        if (rs.getInt(1) == 0) {
          proxy.setNoOfUnitsBar(1);
          proxy.incrementBar();
          proxy.setMessage(getResourceBundle().getString("lblNoProductLine"));

        } else {
          proxy.setNoOfUnitsBar(rs.getInt(1));
        }
      }
      DbUtils.close(stmt);

      // The grouped statement selects the columns listed above; its placeholders are the ones in
      // sqlFrom.
      stmt = con.prepareStatement(sqlStatement + sqlFrom + sqlGroupBy);

      stmt.setString(1, "Y");
      stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
      stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
      stmt.setDate(4, fromDate);
      stmt.setDate(5, toDate);
      stmt.setLong(6, custMin);
      stmt.setLong(7, custMax);
      stmt.setString(8, prodMin);
      stmt.setString(9, prodMax);
      stmt.setString(10, clusterMin);
      stmt.setString(11, clusterMax);

      if (freqID != -1L) {
        stmt.setLong(12, freqID);
        stmt.setLong(13, freqID);
      }

      String statusStr = "";
      record = 0;
      int idx = 1;


      rs = stmt.executeQuery();
      // Finds lines that already name a given line as their renewal source; it is re-executed for
      // each row.
      stmtSDL = con.prepareStatement(" select standarddeliveryline_id from standarddeliveryline where  renewalstddeliveryline_id = ? ");
      Date newStartDate, newEndDate;
      while (rs.next()) {
        idx = 1;
        int year = ABSDateUtils.getYearNumber(rs.getDate(1));

        // The renewal period moves by whole weeks: 371 days (53 weeks) when getWeeksInYear reports
        // 53 for the year of the old date, else 364 (52 weeks). Example: a start in a 52-week year
        // moves 364 days and keeps its weekday.
        if (ABSDateUtils.getWeeksInYear(year) == 53) {
          newStartDate = ABSDateUtils.getDatePlusDays(rs.getDate(1), 371);
        } else {
          newStartDate = ABSDateUtils.getDatePlusDays(rs.getDate(1), 364);
        }

        // The end date is shifted by the same rule, using the year of the end date.
        int yearEnd = ABSDateUtils.getYearNumber(rs.getDate(20));
        if (ABSDateUtils.getWeeksInYear(yearEnd) == 53) {
          newEndDate = ABSDateUtils.getDatePlusDays(rs.getDate(20), 371);
        } else {
          newEndDate = ABSDateUtils.getDatePlusDays(rs.getDate(20), 364);
        }

        Date renewalenddate = rs.getDate(20);
        Date customerDateInactive = rs.getDate(24);


        long id = rs.getLong(2);
        stmtSDL.setLong(1, id);
        statusStr = statusOK;

        // The previous row's result set is closed before the statement is re-executed.
        if (rsSDL != null) {
          rsSDL.close();
        }

        rsSDL = stmtSDL.executeQuery();
        // A line that already references this one means it was renewed before; it is reported as
        // such and not created again.
        if (rsSDL.next()) {
          statusStr = statusAlreadyExists;
        }


        // A test run reports each status but creates nothing.
        if (statusStr.equals(statusOK) && !testRun) {
          StandardDeliveryLine sdl = new StandardDeliveryLine();
          sdl.setStandardDelivery(new StandardDelivery(rs.getLong(9)));
          sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(rs.getLong(10)));
          sdl.setLocation(rs.getString(11));
          sdl.setRemarkForPackingInstructions(rs.getString(12));

          long seasonID = rs.getLong(13);

          if (rs.wasNull()) {
            sdl.setSeason(null);
          } else {
            sdl.setSeason(new Season(seasonID));
          }
          sdl.setFixedRentQuantity(rs.getInt(14));
          long dsID = rs.getLong(15);

          if (rs.wasNull()) {
            sdl.setDeliveryScheme(null);
          } else {
            sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(dsID));
          }
          long plpcID = rs.getLong(16);
          sdl.setProductListPerCustomerID(rs.wasNull() ? -1 : plpcID);

          sdl.setQtyFreeOfCharge(rs.getInt(17));
          sdl.setFreeQtyFrequency(rs.getInt(18));
          sdl.setAverageBasedStandard("Y".equals(rs.getString(19)));


          // set amounts
          sdl.setAllAmounts(pdDeliverAmount.loadAll(con, id));

          // get the amounts details

          sdl.setAllAmountsDetails(pdStandardDeliveryAmntDetails.loadAllStandardDeliveryAmntDetails(id));

          // load associated objects
          genericLoad(sdl.getProductListPerDistrPoint());

          long customerID = -1;
          if (sdl.getDeliveryScheme() != null) {
            customerID = findCustomerID(sdl.getStandardDelivery().getID(), false);
            genericLoadInfo(sdl.getDeliveryScheme(), DeliveryScheme.class);

            sdl.getDeliveryScheme().setAllDays(pdCustomerDeliveryScheme.loadAllDeliveryDays(customerID, sdl.getDeliveryScheme().getID()));
          }
          if (sdl.getSeason() != null) {

            genericLoadInfo(sdl.getSeason());
            genericLoadInfo(sdl.getSeason().getSeasonType());

            loadRelatedLines(sdl, customerID);
          }

          // load the temporary delivery stops of the old line and mark them for insertion
          List tdsList = genericLoadAll(id, TemporaryDeliveryStop.class);

          if (tdsList != null && !tdsList.isEmpty()) {
            Iterator it = tdsList.iterator();
            while (it.hasNext()) {
              TemporaryDeliveryStop ts = (TemporaryDeliveryStop) it.next();
              ts.setDbFlag('I');
            }
            sdl.setTemporaryDeliveryStops(tdsList);
          }

          // set activity

          sdl.setDateActive(rs.getDate(1));
          // The new line starts at the old renewal start date and ends at the earlier of the
          // renewal end and the customer's end date.
          if (ABSDateUtils.compareSQLDates(renewalenddate, customerDateInactive) > 0) {
            sdl.setDateInactive(customerDateInactive);
          } else {
            sdl.setDateInactive(renewalenddate);
          }


          // The new line's renewal window is the shifted period, and it points back to the old
          // line.
          sdl.setRenewalStartDate(newStartDate);
          sdl.setRenewalEndDate(newEndDate);
          sdl.setRenewalStandardDeliveryLineID(id);
          sdl.setRenewal("Y".equals(rs.getString(21)));

          sdl.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
          sdl.setSystemUserID(rs.getLong(22));
          // create standard delivery line
          long newID = -1;
          // A failed create is reported with the exception message as status, and the loop goes on
          // with the next row.
          try {
            newID = create(sdl);

            record++;
          } catch (Exception e) {
            statusStr = e.getMessage();
          }


          // The transition pairs the old id with newID, which is -1 when create threw.
          if (systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEOPTTCS)) {
            CPLTransition cplt = new CPLTransition();
            cplt.setOldStandardDeliveryLine(new StandardDeliveryLine(id));
            cplt.setNewStandardDeliveryLine(new StandardDeliveryLine(newID));
            cplt.setSystemUserID(getSysUserID());
            cplt.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
            genericCreate(cplt);
          }
        }

        // Fixed-width report line: customer number 15, distribution point 7, product, size and
        // finishing method 15 each, start date and new start date 12 each, then the status.
        proxy.incrementBar();
        proxy.setMessage(
            ABSStringUtils.rightPad(nf0.format(rs.getLong(4)), 15, ' ') +
                ABSStringUtils.rightPad(nf0.format(rs.getLong(5)), 7, ' ') +
                ABSStringUtils.rightPad(rs.getString(6), 15, ' ') +
                ABSStringUtils.rightPad(rs.getString(7), 15, ' ') +
                ABSStringUtils.rightPad(rs.getString(8), 15, ' ') +
                ABSStringUtils.rightPad(dateFormatLog.format(rs.getDate(3)), 12, ' ') +
                ABSStringUtils.rightPad(dateFormatLog.format(newStartDate), 12, ' ') +
                statusStr);


        // The same text goes to the log file, ended with CRLF.
        fw.write(ABSStringUtils.rightPad(nf0.format(rs.getLong(4)), 15, ' ') +
            ABSStringUtils.rightPad(nf0.format(rs.getLong(5)), 7, ' ') +
            ABSStringUtils.rightPad(rs.getString(6), 15, ' ') +
            ABSStringUtils.rightPad(rs.getString(7), 15, ' ') +
            ABSStringUtils.rightPad(rs.getString(8), 15, ' ') +
            ABSStringUtils.rightPad(dateFormatLog.format(rs.getDate(3)), 12, ' ') +
            ABSStringUtils.rightPad(dateFormatLog.format(newStartDate), 12, ' ') +
            statusStr + "\r\n");
      }

      // Counts only lines actually created, so a test run returns 0.
      return record;
    } catch (SQLException | IOException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rsSDL, stmtSDL);
      DbUtils.close(rs, stmt);
    }

    return record;
  }

    /**
     * Lines for one product code and size code at an active distribution point of an active
     * department of the customer, with no date filter. Each is loaded with amounts, scheme info
     * and delivery days, season info with related lines, and both stop lists.
     */
    public ArrayList getStandardDeliveriesLines(long customerID, long deptID, String prodCode, String sizeCode, long distribPointID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();


        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        // The same STANDARDDELIVERYAMOUNT helper as in load(); only its loadAll is used, once per
        // line.
        AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper(
                "insert into STANDARDDELIVERYAMOUNT( STANDARDDELIVERYLINE_ID,DAY_ID," +
                        "AMOUNT,PREVIOUSAMOUNT," +
                        "SYSTEMUSER_ID,TIMESTAMP) values (" +
                        getParams( 6 ) + ")",

                "delete from STANDARDDELIVERYAMOUNT " +
                        "where STANDARDDELIVERYLINE_ID = ? ",

                "select STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, STANDARDDELIVERYAMOUNT.AMOUNT, " +
                        "STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, STANDARDDELIVERYAMOUNT.TIMESTAMP " +
                        "from STANDARDDELIVERYAMOUNT, DAY " +
                        "where STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? and STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID " +
                        " order by DAY.DAYNUMBER ",
                getSession());
        try
        {
            sqlStatement =
                    " select SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID, \n" +
                            "       SDL.DELIVERYSCHEME_ID, SDL.SEASON_ID, SDL.DATEACTIVE, SDL.DATEINACTIVE, SDL.PRODUCTLISTPERDISTRIBPOINT_ID    \n " +
                            "from  STANDARDDELIVERYLINE SDL, STANDARDDELIVERY SD,      \n" +
                            "       DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, PRODUCTLISTPERDISTRIBPOINT PLPD,       \n" +
                            "       PRODUCT P, SIZEDEFINITION SZ    \n " +
                            "where \n" +
                            "       SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID AND  \n" +
                            "       DIP.ACTIVE = 'Y' AND  \n" +
                            "       DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND  \n" +
                            "       DEP.ACTIVE = 'Y' AND        \n" +
                            "       DEP.CUSTOMER_ID = ? AND SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID AND \n" +
                            "       SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID AND \n" +
                            "       PLPD.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID AND  \n" +
                            "       P.CODE = ? AND SZ.CODE = ? AND       \n" +
                            "       DIP.DISTRIBUTIONPOINT_ID = ? AND DIP.DEPARTMENT_ID = ?  AND\n" +
                            "       PLPD.PRODUCT_ID = P.PRODUCT_ID AND\n" +
                            "       PLPD.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setString(idx++, prodCode);
            stmt.setString(idx++, sizeCode);
            stmt.setLong(idx++, distribPointID);
            stmt.setLong(idx, deptID);

            rs = stmt.executeQuery();
            resultArrayList = new ArrayList(rs.getFetchSize());

            StandardDeliveryLine sdl = null;
            while ( rs.next() ){
                idx = 1;
                sdl = new StandardDeliveryLine( rs.getLong(idx++) );
                sdl.setStandardDelivery( new StandardDelivery(rs.getLong(idx++)) );

                long dsID = rs.getLong(idx++);
                if ( !rs.wasNull() ){
                    sdl.setDeliveryScheme( new CustomerDeliverySchemePerWeek(dsID) );
                }

                long seasonID = rs.getLong(idx++);
                if ( !rs.wasNull() ){
                    sdl.setSeason( new Season(seasonID) );
                }
                sdl.setDateActive(rs.getDate(idx++));
                sdl.setDateInactive(rs.getDate(idx++));
                sdl.setProductListPerDistrPoint( new ProductListPerDistributionPoint( rs.getLong(idx++) ));
                sdl.setAllAmounts( pdDeliverAmount.loadAll( con, sdl.getID() ));

                if ( sdl.getDeliveryScheme() != null )
                {
                    genericLoadInfo( sdl.getDeliveryScheme(), DeliveryScheme.class );
                    sdl.getDeliveryScheme().setAllDays( pdCustomerDeliveryScheme.loadAllDeliveryDays(customerID, sdl.getDeliveryScheme().getID()) );
                }
                if ( sdl.getSeason() != null )
                {
                    genericLoadInfo( sdl.getSeason() );
                    genericLoadInfo( sdl.getSeason().getSeasonType() );
                    loadRelatedLines(sdl, customerID);
                }
                sdl.setTemporaryDeliveryStops(genericLoadAll(sdl.getID(), TemporaryDeliveryStop.class));

                sdl.setTemporaryRentStops(genericLoadAll(sdl.getID(), TemporaryRentStop.class));

                resultArrayList.add( sdl );

            }
        }
        catch ( SQLException ex )
        {
            //handle errors
            ExceptionHandlerServer.handle( ex );
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }

        return resultArrayList;

    }

    /**
     * Gives the start date passed in to the PLPD's lines whose start is the ABS maximum date.
     */
    public void updateStartDateForConfirmMountingOrder(long productListPerDistributionPointID, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;

        try {

            //update Delivery line
            String sqlStatement = "UPDATE STANDARDDELIVERYLINE \n" +
                                  "SET DATEACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? \n" +
                                  "WHERE PRODUCTLISTPERDISTRIBPOINT_ID = ? AND DATEACTIVE = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setDate(idx++, date);
            stmt.setLong(idx++, getSysUserID() );
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, productListPerDistributionPointID);
            stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());

            stmt.execute();
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    /**
     * Finds a standard delivery for a mounting order in up to three steps. First, the first
     * standard delivery of lines whose PLPD has rental adjustments of the order. If that one has
     * no plant department, the first such delivery that has one. If there is still none, the first
     * standard delivery of the work order's linked distribution point. The same id is bound as
     * mounting order id and as work order id.
     */
    public StandardDelivery getStartDeliveryForConfirmMountingOrder(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        StandardDelivery sd =null;

        try
        {
            //search at product level
            String sqlStatement = "select sd.standarddelivery_id, sd.plantdepartment_id, sd.transportarticle_id, sd.sequencenumber \n" +
                                  "from STANDARDDELIVERYLINE sdl, standardDelivery sd \n" +
                                  "WHERE sdl.PRODUCTLISTPERDISTRIBPOINT_ID in \n        " +
                                  "(select distinct r.productlistperdistribpoint_id from rentalqtyadjustment r where r.mountingorder_id = ?) \n" +
                                  "      and sdl.standarddelivery_id = sd.standarddelivery_id ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            long id = -1;
            stmt.setLong(idx++, workOrderID);

            rs = stmt.executeQuery();

            if ( rs.next())
            {
                idx = 1;
                sd = new StandardDelivery(rs.getLong(idx++));
                id = rs.getLong(idx++);
                if ( !rs.wasNull() )
                {
                    sd.setPlantDepartment(new PlantDepartment(id));
                }
                else
                {
                    sd.setPlantDepartment(null);
                }

                sd.setTransportArticle(new TransportArticle(rs.getLong(idx++)));
                sd.setSequenceNumber(rs.getByte(idx++));
            }

            //if not found take from dedicated one
            if ( sd != null && sd.getPlantDepartment() == null)
            {
                DbUtils.close(rs, stmt);

                // Appending to the first query's text keeps its single placeholder, so only the id
                // is bound again.
                sqlStatement += " and sd.plantdepartment_id is not null ";

                stmt = con.prepareStatement(sqlStatement);

                idx = 1;

                stmt.setLong(idx++, workOrderID);

                rs = stmt.executeQuery();

                if ( rs.next())
                {
                    idx = 1;
                    sd = new StandardDelivery(rs.getLong(idx++));
                    id = rs.getLong(idx++);
                    if ( !rs.wasNull() )
                    {
                        sd.setPlantDepartment(new PlantDepartment(id));
                    }
                    else
                    {
                        sd.setPlantDepartment(null);
                    }

                    sd.setTransportArticle(new TransportArticle(rs.getLong(idx++)));
                    sd.setSequenceNumber(rs.getByte(idx++));
                }

            }

            //if not found, then use any other
            if ( sd == null || sd.getPlantDepartment() == null )
            {
                DbUtils.close(rs, stmt);

                sqlStatement = "select sd.standarddelivery_id, sd.plantdepartment_id, sd.transportarticle_id, sd.sequencenumber \n" +
                               "from standarddelivery sd \n" +
                               "where sd.distributionpoint_id = (select w.distributionpoint_link_id from workorder w where w.workorder_id = ?) ";

                stmt = con.prepareStatement(sqlStatement);

                idx = 1;

                stmt.setLong(idx++, workOrderID);

                rs = stmt.executeQuery();

                if ( rs.next() )
                {
                    idx = 1;

                    sd = new StandardDelivery(rs.getLong(idx++));
                    id = rs.getLong(idx++);
                    if ( !rs.wasNull() )
                    {
                        sd.setPlantDepartment(new PlantDepartment(id));
                    }
                    else
                    {
                        sd.setPlantDepartment(null);
                    }

                    sd.setTransportArticle(new TransportArticle(rs.getLong(idx++)));
                    sd.setSequenceNumber(rs.getByte(idx++));
                }
            }

        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return sd;
    }

    /**
     * Lines of the customer's active department and distribution point that are active on
     * deliveryDate and have amounts on day number dayNo, summed per line. Rows are dropped when
     * the season lacks the week, a year-week, week or date stop covers the date, or the scheme
     * does not deliver in that week. The summed amount is carried in the change flags, the
     * weekday's norm-stock amount in DateActiveWeek, and "Y" in location when that amount is
     * non-zero and dayNo is a counting day.
     */
    public ArrayList getStandardDeliveriesLines(long customerID, long deptID, long distribPointID, int dayNo, java.sql.Timestamp deliveryDate) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;

        try
        {
            int week = ABSDateUtils.getWeekNumber( deliveryDate );
            sqlStatement =
                    "select SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID, SD.DISTRIBUTIONPOINT_ID, \n" +
                            "\t\t\t       SDL.SEASON_ID, P.PRODUCT_ID, P.CODE, " +
                            "            SZ.SIZEDEFINITION_ID, SZ.CODE, " +
                            "            FM.FINISHINGMETHOD_ID, FM.CODE, DS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK, \n" +
                            "            sum(SDA.AMOUNT)\n" +
                            "\t\t\t from  STANDARDDELIVERYLINE SDL\t\n" +
                            "             left outer join deliveryscheme ds on ds.deliveryscheme_id = sdl.deliveryscheme_id ,\n" +
                            "             STANDARDDELIVERY SD, \n" +
                            "             standarddeliveryamount sda, \n" +
                            "\t\t\t        DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, PRODUCTLISTPERDISTRIBPOINT PLPD ,\n" +
                            "             PRODUCT P , SIZEDEFINITION SZ, FINISHINGMETHOD FM, DAY D \t\n" +
                            "\t\t\t where \n" +
                            "\t\t\t       SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID AND  \n" +
                            "\t\t\t       DIP.ACTIVE = 'Y' AND  \n" +
                            "\t\t\t       DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND \n" +
                            "\t\t\t       DEP.ACTIVE = 'Y' AND       \n" +
                            "\t\t\t       DEP.CUSTOMER_ID = ? AND SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID AND  \n" +
                            "\t\t\t       SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID AND \n" +
                            "\t\t\t       PLPD.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID AND   \t\t\n" +
                            "\t\t\t       DIP.DISTRIBUTIONPOINT_ID = ? AND DIP.DEPARTMENT_ID = ? and\n" +
                            "            SDL.DATEACTIVE <= ? AND SDL.DATEINACTIVE > ? AND\n" +
                            "            PLPD.PRODUCT_ID = P.PRODUCT_ID AND \n" +
                            "            PLPD.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID AND\n" +
                            "            PLPD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID AND \n" +
                            "            sda.standarddeliveryline_id = sdl.standarddeliveryline_id and \n" +
                            "            sda.day_id = D.DAY_ID AND D.DAYNUMBER = ? \n" +
                            "            group by  SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID, SD.DISTRIBUTIONPOINT_ID, \n" +
                            "\t\t \t       SDL.SEASON_ID, P.PRODUCT_ID, P.CODE,  \n" +
                            "\t\t\t       SZ.SIZEDEFINITION_ID, SZ.CODE,  \n" +
                            "\t\t\t       FM.FINISHINGMETHOD_ID, FM.CODE, DS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong( 1, customerID );
            stmt.setLong(2, distribPointID);
            stmt.setLong(3, deptID);
            stmt.setDate(4, new java.sql.Date(deliveryDate.getTime()));
            stmt.setDate(5, new java.sql.Date(deliveryDate.getTime()));
            stmt.setInt(6, dayNo);

            rs = stmt.executeQuery();
            resultArrayList = new ArrayList(rs.getFetchSize());

            StandardDeliveryLine sdl;

            // Whether dayNo is a counting day is the same for every row, so it is decided once
            // before the loop.
            ArrayList dayCount =  pdStockCountScheduleDist.getCountingDaysForDistribuionPoint(distribPointID);
            boolean isCountDay = false;
            if(dayCount!= null && !dayCount.isEmpty()){
                Iterator it = dayCount.iterator();
                while(it.hasNext() && !isCountDay){
                    Day day = (Day)it.next();
                    if(day.getDayNumber() == dayNo)
                    {
                        isCountDay =true;
                    }
                }
            }
            while ( rs.next() )
            {
                boolean sdlValid = false;

                sdl = new StandardDeliveryLine( rs.getLong( 1 ) );

                sdl.setChangeFlags(rs.getInt(15));
                //check season validity
                long seasonID = rs.getLong(4);
                if ( rs.wasNull() )
                    sdlValid = true;
                else
                {
                    Season s = new Season(seasonID);
                    s.setAllWeeks( pdSeason.loadAllSeasonWeeks(seasonID) );

                    sdlValid =  s.containsWeek(week);

                    if (!sdlValid)  continue;
                }

                //set product
                ProductListPerCustomer plpc = new ProductListPerCustomer();
                Product p = new Product();
                SizeDefinition sd = new SizeDefinition();
                FinishingMethod fm = new FinishingMethod();

                sdl.setProductListPerCustomer(plpc);
                sdl.getProductListPerCustomer().setProduct(p);
                sdl.getProductListPerCustomer().getProduct().setCode( rs.getString(6) );
                sdl.getProductListPerCustomer().setSizeDefinition( sd );
                sdl.getProductListPerCustomer().getSizeDefinition().setCode( rs.getString(8) );
                sdl.getProductListPerCustomer().setFinishingMethod( fm );
                sdl.getProductListPerCustomer().getFinishingMethod().setCode( rs.getString(10) );

                //check Date Stops
                if ( sdlValid )
                {
                    sdl.setTemporaryDeliveryStops(genericLoadAll(sdl.getID(), TemporaryDeliveryStop.class));

                    sdlValid = !sdl.hasYearWeekStop( new java.sql.Date( deliveryDate.getTime() ) ) && !sdl.hasWeekStop( new java.sql.Date( deliveryDate.getTime() ) ) && !sdl.hasDateStop( new java.sql.Date( deliveryDate.getTime() ) ) ;

                    if (!sdlValid) continue;

                }

                //check delivery scheme validity
                long dsID = rs.getLong(11);
                if ( !rs.wasNull() )
                {
                    sdl.setDeliveryScheme( new CustomerDeliverySchemePerWeek(dsID) );
                    sdl.getDeliveryScheme().setCode(rs.getString(12));
                    sdl.getDeliveryScheme().setFrequency(rs.getInt(13));
                    sdl.getDeliveryScheme().setOffsetWeek(rs.getInt(14));

                    // Reference week and year come from the cached database settings, not from the
                    // session.
                    int referenceWeek = databaseSettingsCache.getReferenceWeek();
                    int referenceYear = databaseSettingsCache.getReferenceYear();

                    // Delivery weeks are computed from the reference week and year for the
                    // delivery year, then searched for the delivery week.
                    ArrayList al = DeliverySchemeProceduresUtil.getDeliveryWeeksForYear(referenceWeek, referenceYear, ABSDateUtils.getYearNumber( deliveryDate ), sdl.getDeliveryScheme().getFrequency(),sdl.getDeliveryScheme().getOffsetWeek());

                    Iterator it = al.iterator();

                    boolean weekFound = false;

                    if ( sdlValid )
                    {
                        while ( it.hasNext() && !weekFound )
                        {
                            int deliveryWeek = ((Integer)it.next()).intValue();
                            weekFound = deliveryWeek == week;
                        }
                        sdlValid = weekFound;
                    }
                }
                if (!sdlValid) continue;

                // Columns 3, 5, 7 and 9 give the distribution point, product, size and finishing
                // method ids.
                sdl.setDateActiveWeek(pdProductListPerDistributionPoint.getNormStockAmount(rs.getLong(3),rs.getLong(5), rs.getLong(7), rs.getLong(9), ABSDateUtils.getABSDayOfWeek(deliveryDate)));

                sdl.setLocation(sdl.getDateActiveWeek() != 0 && isCountDay ?  "Y" : "N" );

                if (sdlValid)
                    resultArrayList.add( sdl );
            }
        }
        catch ( Exception e )
        {
            ExceptionHandlerServer.handle( e );
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }

        return resultArrayList;
    }

    /**
     * Lines of the combination active on endDate whose PLPD has any positive free-of-charge
     * adjustment, one row per line through distinct. The line's free quantity column is a literal
     * 0 and the frequency comes from the PLPD. The helper statement sums adjustments per date for
     * a PLPD; it is passed to the reader with startDate and endDate and is closed only after the
     * reader has finished.
     */
    public ArrayList getSDLinesWithFreeOfChargeInCplPerDate(long productID,
                                                            long sizeDefID,
                                                            long finishingMethodID,
                                                            long costCenterID,
                                                            long distributionPointID,
                                                            Date startDate,
                                                            Date endDate,
                                                            int invoiceFrequencyID)
            throws ServerArchipelException {
         Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtLoadAllFreeOfChargeAdjustmentLine = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select distinct SDL.STANDARDDELIVERYLINE_ID, SDL.PRODUCTLISTPERDISTRIBPOINT_ID, \n" +
                    "                           PLPDP.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID,\n" +
                    "                           PLPDP.PRODUCT_ID, PLPDP.SIZEDEFINITION_ID, PLPDP.FINISHINGMETHOD_ID, SDL.FIXEDRENTQUANTITY, \n" +
                    "                           SDL.DELIVERYSCHEME_ID, DS.FREQUENCY, DS.OFFSETWEEK, DS.CODE,  \n" +
                    "                           SDL.DATEACTIVE, SDL.DATEINACTIVE, SDL.SEASON_ID,\n" +
                    "                           0 ,  PLPDP.FREEQTYFREQUENCY ,\n" +
                    "                            (select plpc.invoicefreqrelatedrentprice\n" +
                    "                             from productlistpercustomer plpc\n" +
                    "                             where sdl.productlistpercustomer_id = plpc.productlistpercustomer_id) , 0\n" +
                    "                    from STANDARDDELIVERYLINE SDL, DELIVERYSCHEME DS \n" +
                    "                         , PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP , FREEOFCHARGEADJUSTMENT FC                         \n" +
                    "                    where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and  \n" +
                    "                          SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID and  \n" +
                    "                          PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and  \n" +
                    "                          PLPDP.PRODUCT_ID = ? and \n" +
                    "                          PLPDP.SIZEDEFINITION_ID = ? and \n" +
                    "                          PLPDP.FINISHINGMETHOD_ID = ? and \n" +
                    "                          SDL.DATEACTIVE <= ? and SDL.DATEINACTIVE >= ? and  \n" +
                    "                          DIP.COSTCENTER_ID = ? and DIP.DISTRIBUTIONPOINT_ID = ? and \n" +
                    "                          PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID = fc.productlistperdistribpoint_id and\n" +
                    "                          fc.quantity > 0 \n" +
                    "                    order by PLPDP.FREEQTYFREQUENCY";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, productID);
            stmt.setLong(2, sizeDefID);
            stmt.setLong(3, finishingMethodID);
            stmt.setDate(4, endDate);
            stmt.setDate(5, endDate);
            stmt.setLong(6, costCenterID);
            stmt.setLong(7, distributionPointID);            

            rs = stmt.executeQuery();

            String sqlLoadAllFreeOfChargeAdjustmentLine = "select  sum(FC.QUANTITY), FC.ADJUSTMENTDATE \n" +
                    "from PRODUCTLISTPERDISTRIBPOINT PLPD, FREEOFCHARGEADJUSTMENT FC\n" +
                    "     where PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = FC.PRODUCTLISTPERDISTRIBPOINT_ID\n" +
                    "     and FC.ADJUSTMENTDATE <= ? \n" +
                    "     and PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = ? \n" +
                    "group by plpd.productlistperdistribpoint_id , FC.ADJUSTMENTDATE";

            // Placeholders of the helper statement: the date limit, then the PLPD id; the reader
            // binds them.
            stmtLoadAllFreeOfChargeAdjustmentLine =  con.prepareStatement(sqlLoadAllFreeOfChargeAdjustmentLine);

            return getStandardDeliveryLinesFromRS(rs ,  null , stmtLoadAllFreeOfChargeAdjustmentLine , startDate, endDate, invoiceFrequencyID);

        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(stmtLoadAllFreeOfChargeAdjustmentLine);
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Loads the open standard delivery lines of a customer that have a contract period,
     * optionally limited to the given product, size, department, distribution point and
     * finishing method code ranges.
     */
    public ArrayList getStandardDeliveriesLinesForCancellation(long custID,
                                                               long minDepartmentCode, long maxDepartmentCode,
                                                               long minDistPointCode, long maxDistPointCode,
                                                               String minProdCode,
                                                               String maxProdCode,
                                                               String minSizeCode,
                                                               String maxSizeCode, String minFMCode,
                                                               String maxFMCode)
            throws ServerArchipelException {
         // Keeps open-ended lines (end date equal to the ABS maximum date) with a contract period
         // above 0 and a product group calculation type other than 0. Each range filter is
         // switched on by its minimum alone: a non-null code other than a single space, or a
         // number above 0; the maximum is then bound with it. Placeholder order follows the order
         // in which the conditions are appended.
         Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        try {
            Language crtLanguage = getSession().getCurrentLanguage();
            long languageID = crtLanguage.getID();
            // The language id is inlined into the description sub-select as text, so no
            // placeholder is added for it.
            String crtLanguageID = String.valueOf(languageID);
            sqlStatement = "SELECT SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID, " +
                    "SDL.DATEACTIVE," +
                    " SDL.PRODUCTLISTPERDISTRIBPOINT_ID," +
                    "SDL.FIXEDRENTQUANTITY," +
                    " SDL.PRODUCTLISTPERCUSTOMER_ID," +
                    " PLPD.CONTRACTPERIOD," +
                    " PLPD.PROLONGATIONPERIOD," +
                    " PLPD.CANCELADVANCEPERIOD," +
                    " PLPD.DISTRIBUTIONPOINT_ID," +
                    " PLPD.PRODUCT_ID," +
                    " PLPD.SIZEDEFINITION_ID," +
                    " PLPD.FINISHINGMETHOD_ID," +
                    " DEP.DEPARTMENT_ID," +
                    " DEP.DEPARTMENTNUMBER," +
                    " DIP.DISTRIBUTIONPOINTNUMBER," +
                    " P.CODE, SZ.CODE," +
                    " FM.CODE , " +
                    " DEP.DESCRIPTION," +
                    " DiP.DESCRIPTION, " +
                    getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", crtLanguageID) + " ," +
                    " D.DELIVERYSCHEME_ID," +
                    " D.CODE" +
                    " FROM STANDARDDELIVERYLINE SDL" +
                    " LEFT OUTER JOIN DELIVERYSCHEME D" +
                    " ON SDL.DELIVERYSCHEME_ID = D.DELIVERYSCHEME_ID," +
                    " STANDARDDELIVERY SD," +
                    " DISTRIBUTIONPOINT DIP," +
                    " DEPARTMENT DEP," +
                    " PRODUCTLISTPERDISTRIBPOINT PLPD," +
                    " PRODUCT P," +
                    " SIZEDEFINITION SZ," +
                    " FINISHINGMETHOD FM," +
                    " PRODUCTGROUP PG " +                    
                    " WHERE " +
                    "SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID AND" +
                    " DIP.ACTIVE = 'Y' AND" +
                    " DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND" +
                    " DEP.ACTIVE = 'Y' AND " +
                    " DEP.CUSTOMER_ID = ? AND" +
                    " SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID AND" +
                    " SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID AND" +
                    " PLPD.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID AND" +
                    " PLPD.CONTRACTPERIOD > 0 " +
                    " AND PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID AND PG.CALCULATIONTYPE <> 0 AND" +
                    " PLPD.PRODUCT_ID = P.PRODUCT_ID AND" +
                    " PLPD.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID AND" +
                    " PLPD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID " +
                    " AND SDL.DATEINACTIVE = ? ";

            // Example: minProdCode " " leaves products unfiltered, whatever maxProdCode holds.
            if (minProdCode != null && !" ".equals(minProdCode)) {
                sqlStatement += "AND P.CODE >= ? AND P.CODE <= ? ";
            }
            if (minSizeCode != null && !" ".equals(minSizeCode)) {
                sqlStatement += "AND SZ.CODE >= ? AND SZ.CODE <= ? ";
            }
            if (minDepartmentCode > 0) {
                sqlStatement += "AND DEP.DEPARTMENTNUMBER >= ? AND DEP.DEPARTMENTNUMBER <= ? ";
            }
            if (minDistPointCode > 0) {
                sqlStatement += "AND DIP.DISTRIBUTIONPOINTNUMBER >= ? AND DIP.DISTRIBUTIONPOINTNUMBER <= ? ";
            }
            if (minFMCode != null && !" ".equals(minFMCode)) {
                sqlStatement += "AND FM.CODE >= ? AND FM.CODE <= ? ";
            }
            sqlStatement += " ORDER BY DEP.DEPARTMENTNUMBER,DIP.DISTRIBUTIONPOINTNUMBER,P.CODE";
            int i = 1;
            
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(i++, custID);

            stmt.setDate(i++, ABSDateUtils.getABSMaxDate());

            if (minProdCode != null && !" ".equals(minProdCode)) {
                stmt.setString(i++, minProdCode);
                stmt.setString(i++, maxProdCode);
            }
            if (minSizeCode != null && !" ".equals(minSizeCode)) {
                stmt.setString(i++, minSizeCode);
                stmt.setString(i++, maxSizeCode);
            }
            if (minDepartmentCode > 0) {
                stmt.setLong(i++, minDepartmentCode);
                stmt.setLong(i++, maxDepartmentCode);
            }
            if (minDistPointCode > 0) {
                stmt.setLong(i++, minDistPointCode);
                stmt.setLong(i++, maxDistPointCode);
            }
            if (minFMCode != null && !" ".equals(minFMCode)) {
                stmt.setString(i++, minFMCode);
                stmt.setString(i++, maxFMCode);
            }

            rs = stmt.executeQuery();
            resultArrayList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                int j = 1;
                StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(j++)); //STANDARDDELIVERYLINE_ID
                sdl.setStandardDelivery(new StandardDelivery(rs.getLong(j++))); //STANDARDDELIVERY_ID
                sdl.setDateActive(rs.getDate(j++)); // DATEACTIVE

                sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(rs.getLong(j++)));
                sdl.setFixedRentQuantity(rs.getInt(j++)); // FIXEDRENTQUANTITY
                long plpcID = rs.getLong(j++); // PRODUCTLISTPERCUSTOMER_ID
                if (!rs.wasNull()) {
                    sdl.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
                }
                sdl.getProductListPerDistrPoint().setContractPeriod(rs.getInt(j++));
                sdl.getProductListPerDistrPoint().setProlongationPeriod(rs.getInt(j++));
                sdl.getProductListPerDistrPoint().setCancelAdvancePeriod(rs.getInt(j++));
                sdl.getProductListPerDistrPoint().setDistributionPoint(new DistributionPoint(rs.getLong(j++)));
                sdl.getProductListPerDistrPoint().setProduct(new Product(rs.getLong(j++)));
                sdl.getProductListPerDistrPoint().setSizeDefinition(new SizeDefinition(rs.getLong(j++)));
                sdl.getProductListPerDistrPoint().setFinishingMethod(new FinishingMethod(rs.getLong(j++)));
                sdl.getProductListPerDistrPoint().getDistributionPoint().setDepartment(new Department(rs.getLong(j++))); //DEPARTMENT_ID

                sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().setNumber(rs.getLong(j++)); //DEPARTMENTNUMBER
                sdl.getProductListPerDistrPoint().getDistributionPoint().setDistributionPointNumber(rs.getLong(j++)); // DISTRIBUTIONPOINTNUMBER
                sdl.getProductListPerDistrPoint().getProduct().setCode(rs.getString(j++)); //P.CODE
                sdl.getProductListPerDistrPoint().getSizeDefinition().setCode(rs.getString(j++)); // SZ.CODE
                sdl.getProductListPerDistrPoint().getFinishingMethod().setCode(rs.getString(j++)); //FM.CODE

                sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().setDescription(rs.getString(j++)); //DEP.DESCRIPTION
                sdl.getProductListPerDistrPoint().getDistributionPoint().setDescription(rs.getString(j++)); // DIP. DESCRIPTION
                sdl.getProductListPerDistrPoint().getProduct().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(j++)));
                // Stops are loaded before the scheme columns are read; the result set stays on the
                // current row meanwhile.
                sdl.setTemporaryDeliveryStops(genericLoadAll(sdl.getID() , TemporaryDeliveryStop.class));
                sdl.setTemporaryRentStops(genericLoadAll(sdl.getID() , TemporaryRentStop.class));
                long delSchemeID = rs.getLong(j++); //D.DELIVERYSCHEME_ID
                // The scheme code is the last column, so nothing needs skipping when the scheme is
                // NULL.
                if (!rs.wasNull()) {
                    sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(delSchemeID));
                    sdl.getDeliveryScheme().setCode(rs.getString(j++));
                }
                resultArrayList.add(sdl);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs,  stmt);
        }
        return resultArrayList;
    }
    /**
     * load all matching standard delivery lines (ID, standard delivery, active and inactive date)
     * @param customerID
     * @param productID
     * @param sizeID
     * @param fmID
     * @param tempDelStopStartDate
     * @param tempDelStopEndDate
     * @param overlappingTempDelStopIDs temporary delivery stop IDs to leave out of the join
     * @return the matching standard delivery lines
     */
    public ArrayList getStandardDeliveriesLinesWithoutOverlappingTempDelStop(long customerID,
                                                                             long productID,
                                                                             long sizeID,
                                                                             long fmID,
                                                                             Date tempDelStopStartDate,
                                                                             Date tempDelStopEndDate,
                                                                             ArrayList overlappingTempDelStopIDs) throws ServerArchipelException {
         // The excluded stop ids become placeholders: "?" for the first and ",? " for each further
         // one. Example: three ids give "not in (? ,? ,?  )". They are bound first, then customer,
         // product, size, finishing method, stop start date and stop end date, so a line must
         // start by the stop start and end on or after the stop end. The ids must be Long objects.
         Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        try {

            sqlStatement = " select SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID,  \n" +
                    "        SDL.DATEACTIVE, SDL.DATEINACTIVE     \n" +
                    "         from  STANDARDDELIVERYLINE SDL  ";
            if (overlappingTempDelStopIDs != null && !overlappingTempDelStopIDs.isEmpty()) {
                sqlStatement += " left outer join temporarydeliverystop tds on tds.standarddeliveryline_id = sdl.standarddeliveryline_id\n" +
                        "                                           and tds.temporarydeliverystop_id not in (? ";
                Iterator itVar = overlappingTempDelStopIDs.iterator();
                itVar.next();                
                StringBuffer sbSQL = new StringBuffer(sqlStatement);
                while(itVar.hasNext())
                {
                    itVar.next();
                    sbSQL.append(",? ");
                }
                sbSQL.append(" )");
                sqlStatement = sbSQL.toString();
            }
            sqlStatement+="               , STANDARDDELIVERY SD,       \n" +
                    "               DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, PRODUCTLISTPERDISTRIBPOINT PLPD \n" +
                    "         where  \n" +
                    "               SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID AND   \n" +
                    "               DIP.ACTIVE = 'Y' AND   \n" +
                    "               DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND   \n" +
                    "               DEP.ACTIVE = 'Y' AND         \n" +
                    "               DEP.CUSTOMER_ID = ? AND SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID AND  \n" +
                    "               SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID AND  \n" +
                    "               PLPD.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID AND         \n" +
                    "               PLPD.PRODUCT_ID = ? AND PLPD.SIZEDEFINITION_ID = ? AND PLPD.FINISHINGMETHOD_ID = ? AND\n" +
                    "               SDL.DATEACTIVE <= ? AND SDL.DATEINACTIVE >= ? \n ";
            
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;

            if (overlappingTempDelStopIDs != null && !overlappingTempDelStopIDs.isEmpty()) {
                Iterator it = overlappingTempDelStopIDs.iterator();
                while (it.hasNext()) {
                    long tempDelStopID = ((Long)it.next()).longValue();
                    stmt.setLong(i, tempDelStopID);
                    i++;
                }
            }

            stmt.setLong(i++, customerID);
            stmt.setLong(i++, productID);
            stmt.setLong(i++, sizeID);
            stmt.setLong(i++, fmID);
            stmt.setDate(i++, tempDelStopStartDate);
            stmt.setDate(i++, tempDelStopEndDate);

            rs = stmt.executeQuery();
            resultArrayList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                i = 1;
                StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(i++)); //STANDARDDELIVERYLINE_ID
                sdl.setStandardDelivery(new StandardDelivery(rs.getLong(i++))); //STANDARDDELIVERY_ID
                sdl.setDateActive(rs.getDate(i++)); // DATEACTIVE
                sdl.setDateInactive(rs.getDate(i)); // DATEINACTIVE
                resultArrayList.add(sdl);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }


    /**
     * Loads norm-stock amounts for all collected PLPD ids in one query, groups them by PLPD id and
     * sets each list on the PLPD of the first line of that PLPD; lines sharing the object see it
     * too. A PLPD without rows gets null. A NULL previous amount becomes 0; the user and timestamp
     * columns are not read.
     */
    private void fillPlpdAmounts(ArrayList sdlPLPD, ArrayList<Long> plpdIds) throws SQLException,
            ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlPLPDAmounts = "select " +
                    "NORMSTOCKAMOUNT.PRODUCTLISTPERDISTRIBPOINT_ID, " +
                    "NORMSTOCKAMOUNT.DAY_ID, " +
                    "DAY.DAYNUMBER, " +
                    "NORMSTOCKAMOUNT.AMOUNT, " +
                    "NORMSTOCKAMOUNT.PREVIOUSAMOUNT, " +
                    "NORMSTOCKAMOUNT.SYSTEMUSER_ID, " +
                    "NORMSTOCKAMOUNT.TIMESTAMP " +
                    "from NORMSTOCKAMOUNT, DAY " +
                    "where " +
                    prepareConditionsForSqlInSplitted("NORMSTOCKAMOUNT.PRODUCTLISTPERDISTRIBPOINT_ID", plpdIds, plpdIds.size()) +
                    " and NORMSTOCKAMOUNT.DAY_ID = DAY.DAY_ID ";

            stmt = con.prepareStatement(sqlPLPDAmounts);
            rs = stmt.executeQuery();

            Map<Long, List<AmountPerDay>> hm = new HashMap<>();

            while (rs.next()) {
                int idx = 1;
                Long key = rs.getLong(idx++);

                List<AmountPerDay> result = hm.get(key);
                if (result == null) {
                    result = new ArrayList<>();
                    hm.put(key, result);
                }

                AmountPerDay amountPerDay = new AmountPerDay(new Day(rs.getLong(idx++)), 0);
                amountPerDay.setDayNumber(rs.getByte(idx++));
                amountPerDay.setAmount(rs.getInt(idx++));
                int prevAmount = rs.getInt(idx);
                amountPerDay.setPreviousAmount(rs.wasNull() ? 0 : prevAmount);

                result.add(amountPerDay);
            }

            for (int i = 0; i < sdlPLPD.size(); i++) {
                Long key = ((StandardDeliveryLine) sdlPLPD.get(i)).getProductListPerDistrPoint().getID();
                ((StandardDeliveryLine) sdlPLPD.get(i)).getProductListPerDistrPoint().setAllAmounts(hm.get(key));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Same technique for maximum order quantities per day, stored through setAllMaxOrderQty.
     */
    private void fillMaxOrderQty(ArrayList sdlPLPD, ArrayList<Long> plpdIds) throws SQLException,
            ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlPLPDMaxOrderQty = "select " +
                    "MAXORDERQUANTITY.PRODUCTLISTPERDISTRIBPOINT_ID, " +
                    "MAXORDERQUANTITY.DAY_ID, " +
                    "DAY.DAYNUMBER, " +
                    "MAXORDERQUANTITY.QUANTITY, " +
                    "MAXORDERQUANTITY.PREVIOUSQUANTITY, " +
                    "MAXORDERQUANTITY.SYSTEMUSER_ID, " +
                    "MAXORDERQUANTITY.TIMESTAMP " +
                    "from MAXORDERQUANTITY, DAY " +
                    "where " +
                    prepareConditionsForSqlInSplitted("MAXORDERQUANTITY.PRODUCTLISTPERDISTRIBPOINT_ID", plpdIds, plpdIds.size()) +
                    " and MAXORDERQUANTITY.DAY_ID = DAY.DAY_ID ";

            stmt = con.prepareStatement(sqlPLPDMaxOrderQty);
            rs = stmt.executeQuery();

            Map<Long, List<AmountPerDay>> hm = new HashMap<>();

            while (rs.next()) {
                int idx = 1;
                Long key = rs.getLong(idx++);

                List<AmountPerDay> result = hm.get(key);
                if (result == null) {
                    result = new ArrayList<>();
                    hm.put(key, result);
                }

                AmountPerDay amountPerDay = new AmountPerDay(new Day(rs.getLong(idx++)), 0);
                amountPerDay.setDayNumber(rs.getByte(idx++));
                amountPerDay.setAmount(rs.getInt(idx++));

                int prevAmount = rs.getInt(idx);
                amountPerDay.setPreviousAmount(rs.wasNull() ? 0 : prevAmount);

                result.add(amountPerDay);
            }

            for (int i = 0; i < sdlPLPD.size(); i++) {
                Long key = ((StandardDeliveryLine) sdlPLPD.get(i)).getProductListPerDistrPoint().getID();
                ((StandardDeliveryLine) sdlPLPD.get(i)).getProductListPerDistrPoint().setAllMaxOrderQty(hm.get(key));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    /**
     * Callers pass exactly one positive id: a department id with a negative distribution point id,
     * or the reverse. True when a line of that department's or distribution point's standard
     * deliveries ends after today.
     */
    public boolean existsActiveSDLForDepartmentDistributionPoint(
            long departmentID,
            long distributionPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {

            if (departmentID > 0 && distributionPointID < 0) {
                sqlStatement = "SELECT 1 FROM STANDARDDELIVERYLINE SDL, STANDARDDELIVERY SD, DISTRIBUTIONPOINT DIP " +
                        "WHERE SDL.STANDARDDELIVERY_ID = SD.STANDARDDELIVERY_ID " +
                        "AND SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
                        "AND DIP.DEPARTMENT_ID = ? " +
                        "AND SDL.DATEINACTIVE > ?  and rownum < 2";
            }
            if (departmentID < 0 && distributionPointID > 0) {
                sqlStatement = "SELECT 1 " +
                        "FROM STANDARDDELIVERYLINE SDL, " +
                        "STANDARDDELIVERY SD " +
                        "WHERE SDL.STANDARDDELIVERY_ID = SD.STANDARDDELIVERY_ID " +
                        "AND SD.DISTRIBUTIONPOINT_ID = ? " +
                        "AND SDL.DATEINACTIVE > ?  and rownum < 2";

            }
            stmt = con.prepareStatement(sqlStatement);
            // The single placeholder takes whichever id is positive.
            stmt.setLong(1, (departmentID > 0 ? departmentID : distributionPointID));
            stmt.setDate(2, Date.valueOf(LocalDate.now()));
            rs = stmt.executeQuery();

            return rs.next();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Ends the lines of a department's or distribution point's standard deliveries that end after
     * the current moment. DECODE over GREATEST sets the end to SYSDATE when the line has started,
     * else to its own start date. Example: a line starting next month ends on that start date, and
     * one started last year ends now. SYSDATE carries the time of day, so the stored end is not
     * truncated.
     */
    public void inactivateSDLForDepartmentDistributionPoint(long departmentID,
            long distributionPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {

            if (departmentID > 0 && distributionPointID < 0) {
                sqlStatement = "UPDATE STANDARDDELIVERYLINE SDL SET "
                        + "SDL.DATEINACTIVE = DECODE(GREATEST(SDL.DATEACTIVE, SYSDATE), SYSDATE, SYSDATE, SDL.DATEACTIVE) "
                        + "WHERE SDL.STANDARDDELIVERY_ID IN   (" 
                        + " SELECT SD.STANDARDDELIVERY_ID FROM "
                        + " STANDARDDELIVERY SD, DISTRIBUTIONPOINT DIP "
                        + " WHERE "
                        + " SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID   "
                        + " AND DIP.DEPARTMENT_ID = ?)   "
                        + " AND SDL.DATEINACTIVE > SYSDATE ";
            }
            if (departmentID < 0 && distributionPointID > 0) {
                sqlStatement = "UPDATE STANDARDDELIVERYLINE SDL SET "
                        + "SDL.DATEINACTIVE = DECODE(GREATEST(SDL.DATEACTIVE, SYSDATE), SYSDATE, SYSDATE, SDL.DATEACTIVE) "
                        + "WHERE SDL.STANDARDDELIVERY_ID IN   (" 
                        + " SELECT SD.STANDARDDELIVERY_ID FROM "
                        + " STANDARDDELIVERY SD "
                        + " WHERE "
                        + " SD.DISTRIBUTIONPOINT_ID = ?)   "
                        + " AND SDL.DATEINACTIVE > SYSDATE";

            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, (departmentID > 0 ? departmentID : distributionPointID));
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * True when any line of the PLPD exists, whatever its dates.
     */
    public boolean existsLinesForProductListDistributionPoint(long pldpID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement = "select 1 from STANDARDDELIVERYLINE SDL "
                    + "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = ? and rownum < 2";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pldpID);
            rs = stmt.executeQuery();
            return rs.next();

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Lines of a distribution point active on destinationDate with an amount row for that weekday,
     * whose PLPC is active on the date for the same product and finishing method and for the same
     * size or the star size. A plpcToBeSkipped of 0 excludes PLPCs with allow-sales 1; any other
     * value keeps only those. The product group's activity must be processed by the current
     * business unit, or with INTERNALCALC internally processed by it. Java then drops lines
     * stopped on the date, with an inactive scheme, or with a season lacking the week.
     */
    public List<StandardDeliveryLine> getLinesForAddAverageOrders(Date destinationDate,
            long distributionPointID,
            int plpcToBeSkipped) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<StandardDeliveryLine> result = new ArrayList<>();
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        try {

            String sqlStatement = "select sdl.standarddeliveryline_id,\n"
                    + "       sdl.deliveryscheme_id,\n"
                    + "       ds.frequency,\n"
                    + "       ds.offsetweek,\n"
                    + "       sdl.season_id,\n"
                    + "       plpd.product_id,\n"
                    + "       p.code,\n"
                    + "       pd.description,\n"
                    + "       plpd.sizedefinition_id,\n"
                    + "       sz.code,\n"
                    + "       plpd.finishingmethod_id,\n"
                    + "       f.code\n"
                    + "  from standarddeliveryline sdl\n"
                    + "  left outer join deliveryscheme ds\n"
                    + "    on sdl.deliveryscheme_id = ds.deliveryscheme_id\n"
                    + "  left outer join season s\n"
                    + "    on sdl.season_id = s.season_id,\n"
                    + " productlistperdistribpoint plpd,\n"
                    + " product p left outer join product_desc pd on p.product_id = pd.product_id and pd.language_id = ?,\n"
                    + " sizedefinition sz,\n"
                    + " finishingmethod f, productlistpercustomer plpc, distributionpoint dp, department d";

            sqlStatement = sqlStatement + " where sdl.productlistperdistribpoint_id =\n"
                    + "       plpd.productlistperdistribpoint_id\n"
                    + "   and plpd.distributionpoint_id = ?\n"
                    + "   and sdl.dateactive <= ?\n"
                    + "   and ? < sdl.dateinactive\n"
                    + "   and plpd.product_id = p.product_id\n"
                    + "   and plpd.sizedefinition_id = sz.sizedefinition_id\n"
                    + "   and plpd.finishingmethod_id = f.finishingmethod_id\n"
                    + "   and exists\n"
                    + " (select 1\n"
                    + "          from standarddeliveryamount sda\n"
                    + "         where sda.standarddeliveryline_id = sdl.standarddeliveryline_id\n"
                    + "           and sda.day_id = getabsdaynumber(?))";
            sqlStatement = sqlStatement + "   and plpd.product_id = plpc.product_id   "
                    + " and (plpd.sizedefinition_id = plpc.sizedefinition_id OR plpc.sizedefinition_id = ?)   "
                    + " and plpd.finishingmethod_id = plpc.finishingmethod_id   "
                    + " and plpc.dateactive <= ?   "
                    + " and plpc.dateinactive > ?   "
                    + " and dp.distributionpoint_id = plpd.distributionpoint_id   "
                    + " and dp.department_id = d.department_id   "
                    + " and d.customer_id = plpc.customer_id ";

            if (plpcToBeSkipped == 0) {
                sqlStatement = sqlStatement + "   and plpc.bm4allowsales <> ?";
            } else {
                sqlStatement = sqlStatement + "   and plpc.bm4allowsales = ?";
            }
            sqlStatement = sqlStatement + " "
                    + "and exists (select 1\r\n"
                    + "          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n"
                    + "         where CA.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n"
                    + "           and P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n"
                    + "           and CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n"
                    + "           and (CA.PROCESSBUSINESSUNIT_ID = ? "
                    + (hasInternalCalc
                    ? " or  CA.INTERNALPROCESSINGBU_ID = ? "
                    : "")
                    + ")) ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Placeholders: language, distribution point, the date three times (line start, line
            // end, weekday), the star size id, the date twice (PLPC start and end), the
            // allow-sales value 1, then the business unit once or twice.
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, distributionPointID);
            stmt.setDate(idx++, destinationDate);
            stmt.setDate(idx++, destinationDate);
            stmt.setDate(idx++, destinationDate);
            stmt.setLong(idx++, pdSizeDefinition.getSizeStarID());
            stmt.setDate(idx++, destinationDate);
            stmt.setDate(idx++, destinationDate);
            stmt.setInt(idx++, 1);
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            if (hasInternalCalc) {
                stmt.setLong(idx, getSession().getCurrentBusinessUnit().getID());
            }

            rs = stmt.executeQuery();

            StandardDeliveryLine line = null;
            ProductListPerDistributionPoint plpd = null;
            CustomerDeliverySchemePerWeek delScheme = null;
            Season season = null;
            long ID = -1;
            while (rs.next()) {
                idx = 1;
                line = new StandardDeliveryLine(rs.getLong(idx++));
                // Stops are loaded per line before the other checks, one query per row.
                line.setTemporaryDeliveryStops(genericLoadAll(line.getID(), TemporaryDeliveryStop.class));
                if (line.getWeekStop(destinationDate) != null
                        || line.getYearWeekStop(destinationDate) != null
                        || line.getDateStop(destinationDate) != null) {
                    continue;
                }
                ID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    delScheme = new CustomerDeliverySchemePerWeek(ID);
                    delScheme.setFrequency(rs.getInt(idx++));
                    delScheme.setOffsetWeek(rs.getInt(idx++));
                    // The bean is looked up for each line with a scheme.
                    if (!Main.getBean(DeliverySchemeProcedures.class).isDeliverySchemeActive(delScheme, destinationDate)) {
                        continue;
                    }
                    line.setDeliveryScheme(delScheme);
                } else {
                    // Without a scheme, frequency and offset are skipped.
                    idx++;
                    idx++;
                }

                ID = rs.getLong(idx++);
                // A line without a season is kept; a seasonal line is kept only when its season
                // contains the week, or when no date is given.
                if (!rs.wasNull()) {
                    season = new Season(ID);
                    season.setAllWeeks(pdSeason.loadAllSeasonWeeks(season.getID()));
                    if (destinationDate == null || season.containsWeek(ABSDateUtils.getWeekNumber(destinationDate))) {
                        line.setSeason(season);
                    } else {
                        continue;
                    }
                }
                plpd = new ProductListPerDistributionPoint();
                plpd.setProduct(new Product(rs.getLong(idx++)));
                plpd.getProduct().setCode(rs.getString(idx++));
                plpd.getProduct().addDescription(
                        new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                plpd.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                plpd.getSizeDefinition().setCode(rs.getString(idx++));
                plpd.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                plpd.getFinishingMethod().setCode(rs.getString(idx++));

                line.setProductListPerDistrPoint(plpd);
                result.add(line);
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }


    /**
     * True when at least one line of the combination at the customer's distribution point ends on
     * or after deliveryDate, or when the combination has no line at all. False when lines exist
     * and all of them ended earlier. Example: three lines with none active give false; no lines
     * give true.
     */
    public boolean checkActiveSDLForPNGeneration(long customerId, 
            long productId,
            long sizeId,
            long finishingmId,
            long distributionpointId,
            Date deliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select nvl(sum(case "
                    + "                 when sdl.dateinactive >= ? then 1 "
                    + "                 else 0 "
                    + "                 end), 0) sdl_active, "
                    + "        count(sdl.standarddeliveryline_id) sdl_total"
                    + " from standarddeliveryline sdl, productlistperdistribpoint plpd, distributionpoint dp, department d"
                    + " where sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id"
                    + " and plpd.distributionpoint_id = ?"
                    + " and plpd.distributionpoint_id = dp.distributionpoint_id"
                    + " and dp.department_id = d.department_id"
                    + " and d.customer_id = ?"
                    + " and plpd.product_id = ?"
                    + " and plpd.sizedefinition_id = ?"
                    + " and plpd.finishingmethod_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDate(idx++, deliveryDate);
            stmt.setLong(idx++, distributionpointId);
            stmt.setLong(idx++, customerId);
            stmt.setLong(idx++, productId);
            stmt.setLong(idx++, sizeId);
            stmt.setLong(idx++, finishingmId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1) > 0 ? true : rs.getLong(2) == 0;
            } else {
                return false;
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * True when the customer has a line on the route stop whose scheme is assigned to that stop
     * for the customer and whose dates match. A stop without a delivery point (NULL or 0) accepts
     * any standard delivery; otherwise its distribution point's delivery point must equal the
     * stop's. SQL evaluates and before or, so the date test is: start equals prevDateActive, or
     * both start and end lie between newActiveDate and prevDateActive.
     */
    public boolean existsDeliveryStandardLinesStartDate(long customerID, long routeStopID, long drivingDayID,
            Date newActiveDate, Date prevDateActive) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select 1\n"
                    + "  from standarddelivery       sd,\n"
                    + "       standarddeliveryline   sdl,\n"
                    + "       productlistpercustomer plpc,\n"
                    + "       routestop              rs \n"
                    + " where sdl.standarddelivery_id = sd.standarddelivery_id\n"
                    + "   and sdl.productlistpercustomer_id = plpc.productlistpercustomer_id\n"
                    + "   and (nvl(rs.deliverypoint_id, 0) = 0\n"
                    + "        or (select dp.deliverypoint_id\n"
                    + "                from distributionpoint dp\n"
                    + "               where dp.distributionpoint_id = sd.distributionpoint_id) =\n"
                    + "        rs.deliverypoint_id) \n"
                    + "   and rs.routestop_id = ?\n"
                    + "   and plpc.customer_id = ?\n"
                    + "   and sdl.deliveryscheme_id in\n"
                    + "       (select dss.deliveryscheme_id\n"
                    + "          from deliveryschemesperstop dss\n"
                    + "         where dss.routestop_id = rs.routestop_id\n"
                    + "           and dss.customer_id = ?)\n"
                    + "   and ( sdl.dateactive = ? \n"
                    + "         or (sdl.dateactive <= ? and sdl.dateactive>= ?)\n"
                    + "         and (sdl.dateinactive <=? and sdl.dateinactive>=?)\n"
                    + "       ) and rownum < 2";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, routeStopID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, prevDateActive);
            stmt.setDate(idx++, prevDateActive);
            stmt.setDate(idx++, newActiveDate);
            stmt.setDate(idx++, prevDateActive);
            stmt.setDate(idx, newActiveDate);
            rs = stmt.executeQuery();
            return rs.next();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Moves the boundary between consecutive lines of the stop's schemes. Lines starting on
     * prevDateActive, or between newActiveDate and it, start at newActiveDate but never after
     * their own end. Lines ending the day before prevDateActive, or between newActiveDate and
     * prevDateActive, end the day before newActiveDate but never before their own start. Lines
     * that shrink to a single day are then deleted with their stops.
     */
    public void updateAllDeliveryStandardLinesStartDate(long customerID, long routeStopID, long drivingDayID, 
            Date newActiveDate, Date prevDateActive) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try{
            String sqlStatement 
                    = "update standarddeliveryline sdll\n"
                    + "   set sdll.timestamp     = ?,\n"
                    + "       sdll.systemuser_id = ?,\n"
                    + "       sdll.dateactive    = LEAST(?, sdll.dateinactive)\n"
                    + " where sdll.standarddeliveryline_id in\n"
                    + "       (select sdl.standarddeliveryline_id\n"
                    + "          from standarddelivery       sd,\n"
                    + "               standarddeliveryline   sdl,\n"
                    + "               productlistpercustomer plpc,\n"
                    + "               routestop rs\n"
                    + "         where sdl.standarddelivery_id = sd.standarddelivery_id\n"
                    + "           and sdl.productlistpercustomer_id = plpc.productlistpercustomer_id\n"
                    + "           and ( nvl(rs.deliverypoint_id,0)=0 \n"
                    + "                 or (select dp.deliverypoint_id from distributionpoint dp where dp.distributionpoint_id = sd.distributionpoint_id) = rs.deliverypoint_id\n"
                    + "               )\n"
                    + "           and rs.routestop_id = ?\n"
                    + "           and plpc.customer_id = ?\n"
                    + "           and sdl.deliveryscheme_id in\n"
                    + "               (select dss.deliveryscheme_id\n"
                    + "                  from deliveryschemesperstop dss\n"
                    + "                 where dss.routestop_id = rs.routestop_id\n"
                    + "                   and dss.customer_id = ?)\n"
                    + "           and (sdl.dateactive = ?            or (sdl.dateactive <= ? and sdl.dateactive>= ?)))";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            // Example: moving a boundary later, a line starting on prevDateActive starts at
            // newActiveDate, and the second update extends the earlier line that ended the day
            // before prevDateActive to the day before newActiveDate.
            stmt.setDate(idx++, newActiveDate);
            stmt.setLong(idx++, routeStopID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, prevDateActive);
            stmt.setDate(idx++, prevDateActive);
            stmt.setDate(idx++, newActiveDate);
            stmt.executeUpdate();
            stmt.close();
            sqlStatement = 
                     "update standarddeliveryline sdll\n"
                    + "   set sdll.timestamp     = ?,\n"
                    + "       sdll.systemuser_id = ?,\n"
                    + "       sdll.dateinactive    = GREATEST(?, sdll.dateactive)\n"
                    + " where sdll.standarddeliveryline_id in\n"
                    + "       (select sdl.standarddeliveryline_id\n"
                    + "          from standarddelivery       sd ,\n"
                    + "               standarddeliveryline   sdl,\n"
                    + "               productlistpercustomer plpc, \n"
                    + "               routestop rs\n"
                    + "         where sdl.standarddelivery_id = sd.standarddelivery_id\n"
                    + "           and sdl.productlistpercustomer_id = plpc.productlistpercustomer_id\n"
                    + "           and ( nvl(rs.deliverypoint_id,0)=0 \n"
                    + "                 or (select dp.deliverypoint_id from distributionpoint dp where dp.distributionpoint_id = sd.distributionpoint_id) = rs.deliverypoint_id\n"
                    + "               )\n"
                    + "           and rs.routestop_id = ?\n"
                    + "           and plpc.customer_id = ?\n"
                    + "           and sdl.deliveryscheme_id in\n"
                    + "               (select dss.deliveryscheme_id\n"
                    + "                  from deliveryschemesperstop dss\n"
                    + "                 where dss.routestop_id = rs.routestop_id\n"
                    + "                   and dss.customer_id = ?)\n"
                    + "           and (sdl.dateinactive = ?           or (sdl.dateinactive <=? and sdl.dateinactive>=?)))";
            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            // Bound values: new end, routestop, customer twice, prevDateActive minus one day, then
            // prevDateActive and newActiveDate for the range.
            stmt.setDate(idx++, ABSDateUtils.getDatePlusDays(newActiveDate, -1));
            stmt.setLong(idx++, routeStopID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, ABSDateUtils.getDatePlusDays(prevDateActive, -1));
            stmt.setDate(idx++, prevDateActive);
            stmt.setDate(idx++, newActiveDate);
            stmt.executeUpdate();
            stmt.close();

            // remove the stops and lines whose active period has collapsed to a single day
            sqlStatement =
                    "delete from temporarydeliverystop tds\n"
                    + " where tds.standarddeliveryline_id in\n"
                    + "       (select sdl.standarddeliveryline_id\n"
                    + "          from standarddelivery       sd,\n"
                    + "               standarddeliveryline   sdl,\n"
                    + "               productlistpercustomer plpc,\n"
                    + "               routestop              rs\n"
                    + "         where sdl.standarddelivery_id = sd.standarddelivery_id\n"
                    + "           and sdl.productlistpercustomer_id =\n"
                    + "               plpc.productlistpercustomer_id\n"
                    + "           and (nvl(rs.deliverypoint_id, 0) = 0 or\n"
                    + "               (select dp.deliverypoint_id\n"
                    + "                   from distributionpoint dp\n"
                    + "                  where dp.distributionpoint_id = sd.distributionpoint_id) =\n"
                    + "               rs.deliverypoint_id)\n"
                    + "           and rs.routestop_id = ?\n"
                    + "           and plpc.customer_id = ?\n"
                    + "           and sdl.deliveryscheme_id in\n"
                    + "               (select dss.deliveryscheme_id\n"
                    + "                  from deliveryschemesperstop dss\n"
                    + "                 where dss.routestop_id = rs.routestop_id\n"
                    + "                   and dss.customer_id = ?)\n"
                    + "           and trunc(sdl.dateactive) = trunc(sdl.dateinactive))";
            stmt = con.prepareStatement(sqlStatement);

            idx = 1;
            stmt.setLong(idx++, routeStopID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            stmt.executeUpdate();

            sqlStatement = 
                     "delete from temporaryrentstop trs\n"
                   + " where trs.standarddeliveryline_id in\n"
                   + "       (select sdl.standarddeliveryline_id\n"
                   + "          from standarddelivery       sd,\n"
                   + "               standarddeliveryline   sdl,\n"
                   + "               productlistpercustomer plpc,\n"
                   + "               routestop              rs\n"
                   + "         where sdl.standarddelivery_id = sd.standarddelivery_id\n"
                   + "           and sdl.productlistpercustomer_id =\n"
                   + "               plpc.productlistpercustomer_id\n"
                   + "           and (nvl(rs.deliverypoint_id, 0) = 0 or\n"
                   + "               (select dp.deliverypoint_id\n"
                   + "                   from distributionpoint dp\n"
                   + "                  where dp.distributionpoint_id = sd.distributionpoint_id) =\n"
                   + "               rs.deliverypoint_id)\n"
                   + "           and rs.routestop_id = ?\n"
                   + "           and plpc.customer_id = ?\n"
                   + "           and sdl.deliveryscheme_id in\n"
                   + "               (select dss.deliveryscheme_id\n"
                   + "                  from deliveryschemesperstop dss\n"
                   + "                 where dss.routestop_id = rs.routestop_id\n"
                   + "                   and dss.customer_id = ?)\n"
                   + "           and trunc(sdl.dateactive) = trunc(sdl.dateinactive))";
           DbUtils.close(stmt);
           stmt = con.prepareStatement(sqlStatement);

           idx = 1;
           stmt.setLong(idx++, routeStopID);
           stmt.setLong(idx++, customerID);
           stmt.setLong(idx++, customerID);
           stmt.executeUpdate();

            sqlStatement = "delete from standarddeliveryline sdl2 where \n"
                    + "sdl2.standarddeliveryline_id in ("
                    + "                     \n"
                    + "        select sdl.standarddeliveryline_id\n"
                    + "  from standarddelivery       sd,\n"
                    + "       standarddeliveryline   sdl,\n"
                    + "       productlistpercustomer plpc,\n"
                    + "       routestop              rs\n"
                    + " where sdl.standarddelivery_id = sd.standarddelivery_id\n"
                    + "   and sdl.productlistpercustomer_id = plpc.productlistpercustomer_id\n"
                    + "   and (nvl(rs.deliverypoint_id, 0) = 0 or\n"
                    + "       (select dp.deliverypoint_id\n"
                    + "           from distributionpoint dp\n"
                    + "          where dp.distributionpoint_id = sd.distributionpoint_id) =\n"
                    + "       rs.deliverypoint_id)\n"
                    + "   and rs.routestop_id = ?\n"
                    + "   and plpc.customer_id = ?\n"
                    + "   and sdl.deliveryscheme_id in\n"
                    + "       (select dss.deliveryscheme_id\n"
                    + "          from deliveryschemesperstop dss\n"
                    + "         where dss.routestop_id = rs.routestop_id\n"
                    + "           and dss.customer_id = ?)    \n"
                    + "   and trunc(sdl.dateactive) = trunc(sdl.dateinactive)\n"
                    + ")";
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);

            idx = 1;
            stmt.setLong(idx++, routeStopID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            stmt.executeUpdate();
        }
        catch(SQLException e){
            ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(stmt);
        }
    }
    
    public String getPackingInstructionsForProduct(long distributionPointID, long productID, 
            long sizeDefinitionID, long customerID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            try{
                String sqlStatement =
                    "select sdl.remarkforpackinginstructions\n" + 
                    "  from standarddeliveryline sdl, productlistperdistribpoint plpd\n"+ 
                    " where sdl.productlistperdistribpoint_id =\n"+ 
                    "       plpd.productlistperdistribpoint_id\n"+ 
                    "   and plpd.product_id = ?\n"+ 
                    "   and plpd.sizedefinition_id = ?\n"+
                    "   and (? between sdl.dateactive and sdl.dateinactive)";
                if(distributionPointID>0)
                    sqlStatement += " and plpd.distributionpoint_id =? ";
                else
                    sqlStatement += " and plpd.distributionpoint_id in\n"+ 
                                    "       (select dp.distributionpoint_id\n"+ 
                                    "           from distributionpoint dp\n"+ 
                                    "          where dp.distributionpoint_id = plpd.distributionpoint_id\n"+
                                    "          and dp.department_id in\n" +
                                    "                (select dep.department_id\n" +
                                    "                   from department dep\n" +
                                    "                  where dep.customer_id = ?)) ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, productID);
                stmt.setLong(2, sizeDefinitionID);
                stmt.setDate(3, Date.valueOf(LocalDate.now()));
                if(distributionPointID>0)
                    stmt.setLong(4, distributionPointID);
                else
                    stmt.setLong(4, customerID);
                rs = stmt.executeQuery();
                String instructions = null;
                while(rs.next()){
                    instructions = rs.getString(1);
                    if(instructions != null && instructions.length() > 0)
                        return instructions;
                }
                return null;
            }
            catch(Exception e){
                ExceptionHandlerServer.handle(e);
                return null;
            }
        }
        finally{
            DbUtils.close(rs, stmt);
        }
    }
    
    private String getSqlDelAmount(String selectIn){
        return "select STANDARDDELIVERYLINE_ID, " +
        "STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, " +
        "STANDARDDELIVERYAMOUNT.AMOUNT, " +
        "STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, " +
        " STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, " +
        "STANDARDDELIVERYAMOUNT.TIMESTAMP " +
        " from STANDARDDELIVERYAMOUNT , DAY where " +
        "  STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID AND " +
        " STANDARDDELIVERYLINE_ID in (" + 
        selectIn + ")";
    }
    
    public boolean isSDLOnlyNotActive(long stdDeliveryID, DeliveryVariations dv, 
            Date deliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean res = false;
        try {
            String sqlStatement = 
                    "SELECT 1, COUNT(1) "+
                    "  FROM STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPD "+ 
                    " WHERE SDL.STANDARDDELIVERY_ID = ? "+
                    "   AND SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID "+
                    "   AND PLPD.DISTRIBUTIONPOINT_ID = ? "+
                    "   AND PLPD.PRODUCT_ID = ? "+
                    "   AND PLPD.SIZEDEFINITION_ID = ? "+
                    "   AND PLPD.FINISHINGMETHOD_ID = ? "+
                    "   AND SDL.DATEACTIVE <= ? "+
                    "   AND SDL.DATEINACTIVE >= ? "+
                    " UNION ALL " +
                    "SELECT 2, COUNT(1) "+
                    "  FROM STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPD "+ 
                    " WHERE SDL.STANDARDDELIVERY_ID = ? "+
                    "   AND SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID "+
                    "   AND PLPD.DISTRIBUTIONPOINT_ID = ? "+
                    "   AND PLPD.PRODUCT_ID = ? "+
                    "   AND PLPD.SIZEDEFINITION_ID = ? "+
                    "   AND PLPD.FINISHINGMETHOD_ID = ? "+
                    "   AND NOT(SDL.DATEACTIVE <= ? AND SDL.DATEINACTIVE >= ?) " + 
                    " ORDER BY 1 ASC ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, stdDeliveryID);
            stmt.setLong(idx++, dv.getDistributionPoint().getID());
            stmt.setLong(idx++, dv.getProduct().getID());
            stmt.setLong(idx++, dv.getSizeDefinition().getID());
            stmt.setLong(idx++, dv.getFinishingMethod().getID());
            stmt.setDate(idx++, deliveryDate);
            stmt.setDate(idx++, deliveryDate);

            stmt.setLong(idx++, stdDeliveryID);
            stmt.setLong(idx++, dv.getDistributionPoint().getID());
            stmt.setLong(idx++, dv.getProduct().getID());
            stmt.setLong(idx++, dv.getSizeDefinition().getID());
            stmt.setLong(idx++, dv.getFinishingMethod().getID());
            stmt.setDate(idx++, deliveryDate);
            stmt.setDate(idx++, deliveryDate);
            rs = stmt.executeQuery();
            rs.next();
            res = (rs.getInt(2) == 0);
            if(res){
                rs.next();
                res = (rs.getInt(2) > 0);
            }
        }
        catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return res;
    }
    
    public List<StandardDeliveryLine> getMatchingSDLForDeliverypoint(long deliveryPointID, Date date, long languageID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    " select SDL.STANDARDDELIVERYLINE_ID, SDL.PRODUCTLISTPERDISTRIBPOINT_ID, "+
                    " PLPDP.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, "+
                    " PLPDP.PRODUCT_ID, PLPDP.SIZEDEFINITION_ID, PLPDP.FINISHINGMETHOD_ID, SDL.FIXEDRENTQUANTITY, "+
                    " SDL.DELIVERYSCHEME_ID, DS.FREQUENCY, DS.OFFSETWEEK, DS.CODE, "+
                    " SDL.DATEACTIVE, SDL.DATEINACTIVE, SDL.SEASON_ID, "+
                    " SDL.QTYFREEOFCHARGE, SDL.FREEQTYFREQUENCY, "+
                    " DIP.Department_ID,  " +
                    " PG.PRODUCTGROUP_ID, pg.code,   %s"+
                    "from STANDARDDELIVERYLINE SDL, DELIVERYSCHEME DS , PRODUCTLISTPERDISTRIBPOINT PLPDP, "+
                    "DISTRIBUTIONPOINT DIP, DELIVERYPOINT DEVP, "+ 
                    " product p, productgroup pg "+
                    "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and "+
                    " SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID and " +
                    " PLPDP.product_id = p.product_id and " +
                    " p.productgroup_id = pg.productgroup_id and "+
                    " PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " +
                    " SDL.DATEACTIVE <= ? and SDL.DATEINACTIVE >= ? and " +
                    " DEVP.DELIVERYPOINT_ID = ? and " +
                    " devp.deliverypoint_id=dip.deliverypoint_id";
            
            sqlStatement = String.format(sqlStatement, getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID","PRODUCTGROUP"));
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, languageID);
            stmt.setDate(index++, date);
            stmt.setDate(index++, date);
            stmt.setLong(index, deliveryPointID);
            rs = stmt.executeQuery();
            List<StandardDeliveryLine> result = new ArrayList<>();
            while (rs.next()) {
                index = 1;
                StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(index++));
                sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(rs.getLong(index++)));
                sdl.getProductListPerDistrPoint().setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
                sdl.getProductListPerDistrPoint().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(index++)));
                sdl.getProductListPerDistrPoint().setProduct(new Product(rs.getLong(index++)));
                sdl.getProductListPerDistrPoint().setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                sdl.getProductListPerDistrPoint().setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                sdl.setFixedRentQuantity(rs.getInt(index++));
                long dsID = rs.getLong(index++);
                if(!rs.wasNull()){
                    sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(dsID));
                    sdl.getDeliveryScheme().setFrequency(rs.getInt(index++));
                    sdl.getDeliveryScheme().setOffsetWeek(rs.getInt(index++));
                    sdl.getDeliveryScheme().setCode(rs.getString(index++));
                }
                else{
                    index += 3;
                }
                sdl.setDateActive(rs.getDate(index++));
                sdl.setDateInactive(rs.getDate(index++));
                long idSeason = rs.getLong(index++);
                if(!rs.wasNull()){
                    sdl.setSeason(new Season(idSeason));
                    sdl.getSeason().setAllWeeks(pdSeason.loadAllSeasonWeeks(sdl.getSeason().getID()));
                }
                sdl.setQtyFreeOfCharge(rs.getInt(index++));
                sdl.setFreeQtyFrequency(rs.getInt(index++));
                sdl.getProductListPerDistrPoint().getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
                ProductGroup pg = new ProductGroup(rs.getLong(index++));
                pg.setCode(rs.getString(index++));
                String desc = rs.getString(index);
                pg.addDescription(new DescriptionObject('X', new Language(languageID), desc));
                sdl.getProductListPerDistrPoint().getProduct().setProductGroup(pg);
                sdl.setTemporaryDeliveryStops(genericLoadAll(sdl.getID(),TemporaryDeliveryStop.class));
                sdl.setTemporaryRentStops(genericLoadAll(sdl.getID(),TemporaryRentStop.class));
                result.add(sdl);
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
	 * Creates a standard delivery line for the given PLPD when it has none yet.
	 */
	public void createNotExistingSDL(long plpdID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = 
					"select plpd.productlistperdistribpoint_id , std.standarddelivery_id,\n" + 
					" nvl((select  min(r.adjustmentdate) \n" + 
					"from rentalqtyadjustment r\n" + 
					"where r.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id), sysdate), plpc.productlistpercustomer_id, plpc.dateinactive, cu.customer_id,\n" + 
					"(select cds.deliveryscheme_id\n" + 
					"      from customerdeliveryscheme cds, deliveryscheme d\n" + 
					"      where cds.deliveryscheme_id = d.deliveryscheme_id\n" + 
					"      and cds.customer_id = dep.customer_id\n" + 
					"      and d.frequency =(select min( d.frequency)\n" + 
					"                        from customerdeliveryscheme cds1, deliveryscheme d1\n" + 
					"                        where cds1.deliveryscheme_id = d1.deliveryscheme_id\n" + 
					"                        and cds1.customer_id = cds.customer_id\n" +
					"                        )\n" + 
					"                        and rownum = 1) \n" + 
					"  from productlistperdistribpoint plpd\n" + 
					"  left outer join standarddeliveryline sdl\n" + 
					"    on plpd.productlistperdistribpoint_id =  sdl.productlistperdistribpoint_id, \n" + 
					" productlistpercustomer plpc, distributionpoint dp, department dep,\n" + 
					" customer cu, product pr, sizedefinition sz, standarddelivery std\n" + 
					" where sdl.standarddeliveryline_id is null\n" + 
					"   and plpd.product_id = plpc.product_id\n" + 
					"   and (plpd.sizedefinition_id = plpc.sizedefinition_id or plpc.sizedefinition_id = (select sz.sizedefinition_id from sizedefinition sz where sz.code = '*'))\n" + 
					"   and plpd.finishingmethod_id = plpc.finishingmethod_id\n" + 
					"   and plpd.distributionpoint_id = dp.distributionpoint_id\n" + 
					"   and dp.department_id = dep.department_id\n" + 
					"   and dep.customer_id = cu.customer_id\n" + 
					"   and plpc.customer_id = cu.customer_id\n" + 
					"   and plpc.product_id = pr.product_id\n" + 
					"   and plpd.sizedefinition_id = sz.sizedefinition_id\n" + 
					"   and dp.distributionpoint_id = std.distributionpoint_id\n" + 
					"   and plpd.productlistperdistribpoint_id = ?\n" + 
					"   and pr.product_id = ?\n" + 
					"   and sz.sizedefinition_id = ?\n" + 
					"   and plpd.finishingmethod_id = ?\n" + 
					"   group by plpd.productlistperdistribpoint_id , std.standarddelivery_id,\n" + 
					"         plpc.productlistpercustomer_id, plpc.dateinactive, cu.customer_id , dep.customer_id ";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, plpdID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeDefinitionID);
			stmt.setLong(idx++, finishingMethodID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				StandardDeliveryLine sdl = new StandardDeliveryLine(-1L);
				sdl.setStandardDelivery(new StandardDelivery(rs.getLong(2)));
				sdl.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(4)));
				sdl.setProductListPerCustomerID(rs.getLong(4));
				sdl.setFixedRentQuantity(0);
				sdl.setDateActive(rs.getDate(3));
				sdl.setDateInactive(rs.getDate(5));
				sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(rs.getLong(7)));
				sdl.setAllAmounts(new ArrayList<>());
				sdl.setAllAmountsDetails(new ArrayList<>());
				sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(plpdID)); 
				create(sdl);
			}
		} catch (Exception sqle) {
			ExceptionHandlerServer.addToLog(sqle.getMessage());
		} finally {
			DbUtils.close(rs, stmt);
		}		
	}

	public DeliveryScheme getDeliverySchemeByProductSizeDefinitionFinishingMethodDistributionPoint(long productID,
			long sizeDefinitionID, long finishingMethodID,
			long distributionPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DeliveryScheme deliveryScheme = null;
		try {
			String sqlStatement = 
				"select sdl.deliveryscheme_id\n" + 
				"  from standarddeliveryline sdl\n" + 
				"  join productlistpercustomer plpc\n" + 
				"    on sdl.productlistpercustomer_id = plpc.productlistpercustomer_id\n" + 
				"  join product p\n" + 
				"    on plpc.product_id = p.product_id\n" + 
				"  join sizedefinition sd\n" + 
				"    on plpc.sizedefinition_id = sd.sizedefinition_id\n" + 
				"  join finishingmethod fm\n" + 
				"    on plpc.finishingmethod_id = fm.finishingmethod_id\n" + 
				"  join customer c\n" + 
				"    on plpc.customer_id = c.customer_id\n" + 
				"  join department d\n" + 
				"    on d.customer_id = c.customer_id\n" + 
				"  join distributionpoint dp\n" + 
				"    on dp.department_id = d.department_id\n" + 
				" where p.product_id = ?\n" + 
				"   and sd.sizedefinition_id = ?\n" + 
				"   and fm.finishingmethod_id = ?\n" + 
				"   and dp.distributionpoint_id = ?\n" + 
				"   and plpc.dateactive <= ?\n" + 
				"   and plpc.dateinactive > ?\n" + 
				"   and sdl.dateactive <= ?\n" + 
				"   and sdl.dateinactive > ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeDefinitionID);
			stmt.setLong(idx++, finishingMethodID);
			stmt.setLong(idx++, distributionPointID);
			Date currentDate = Date.valueOf(LocalDate.now());
			stmt.setDate(idx++, currentDate);
			stmt.setDate(idx++, currentDate);
			stmt.setDate(idx++, currentDate);
			stmt.setDate(idx++, currentDate);

			
			rs = stmt.executeQuery();
			if (rs.next()) {
				deliveryScheme = new DeliveryScheme(rs.getLong(1));
				genericLoad(deliveryScheme);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return deliveryScheme;
	}
	
	public long getAllSDLAmountInInterval(long distributionPointID, long productID, long sizeDefinitionID, 
			long finishingMethodID, Date fromDate, Date toDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long amount = 0L;
		try {
			String sqlStatement = 
				"select SDL.STANDARDDELIVERYLINE_ID, SDA.DAY_ID, SDA.AMOUNT \n" + 
				"  from STANDARDDELIVERYLINE SDL, STANDARDDELIVERYAMOUNT SDA, PRODUCTLISTPERDISTRIBPOINT PLPDP \n" + 
				" where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID \n" + 
				"   and SDL.STANDARDDELIVERYLINE_ID = SDA.STANDARDDELIVERYLINE_ID \n" + 
				"   and PLPDP.DISTRIBUTIONPOINT_ID = ? \n" + 
				"   and PLPDP.PRODUCT_ID = ? \n" + 
				"   and PLPDP.SIZEDEFINITION_ID = ? \n" + 
				"   and PLPDP.FINISHINGMETHOD_ID = ? \n" + 
				"   and SDL.DATEACTIVE <= ? \n" + 
				"   and SDL.DATEINACTIVE >= ? \n";	
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, distributionPointID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setDate(index++, toDate);
			stmt.setDate(index++, fromDate);
			rs = stmt.executeQuery();
			StandardDeliveryAmntDetails sda = null;
			while (rs.next()) {
				index = 1;
				sda = new StandardDeliveryAmntDetails(rs.getLong(index++));
				sda.setDayID(rs.getLong(index++));
				sda.setQuantity(rs.getInt(index++));
				// Day amount times the number of times that weekday occurs from fromDate up to the day before toDate
				amount += (long) (sda.getQuantity() 
						* ABSServerUtils.getWeekDayOccurrencesInInterval(
								fromDate, ABSDateUtils.getDatePlusDays(toDate, -1), 
								ABSDateUtils.fromABSToJavaDayOfWeek((int) sda.getDayID())).size());
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return amount;
	}
	
	public ArrayList<StandardDeliveryLine> getAllSDLsFromPLPCMinimal(long plpcID, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<StandardDeliveryLine> sdls = new ArrayList<StandardDeliveryLine>();
		try {
			String sqlStatement = 
				"SELECT sdl.standarddeliveryline_id,\n" + 
				"       sdl.standarddelivery_id,\n" + 
				"       (select distributionpoint_id\n" + 
				"          from standarddelivery sd\n" + 
				"         where standarddelivery_id = sdl.standarddelivery_id) as DistrPoint\n" + 
				"  FROM standarddeliveryline sdl\n" + 
				" WHERE sdl.productlistpercustomer_id = ? \n" + 
				"   AND SDL.DATEACTIVE <= ? \n" + 
				"   AND SDL.DATEINACTIVE >= ? \n";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, plpcID);
			stmt.setDate(idx++, date);
			stmt.setDate(idx, date);
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(idx++));
				StandardDelivery sd = new StandardDelivery(rs.getLong(idx++));
				sd.setDistributionPoint(new DistributionPoint(rs.getLong(idx)));
				sdl.setStandardDelivery(sd);
				sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(sdl.getID()));
				sdls.add(sdl);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);			
		} finally {
			DbUtils.close(rs, stmt);
		}
		return sdls;
	}
	
	public int getAmountSumPerCustomerExclCurrentSDL (
			DTOProductListPerCustomer dtoPlpc, List<Long> currentSdlIds) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = 
				"with PLPDS as\n" + 
				" (select PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n" + 
				"    from DISTRIBUTIONPOINT          DP,\n" + 
				"         DEPARTMENT                 DT,\n" + 
				"         PRODUCTLISTPERDISTRIBPOINT PLPD\n" + 
				"   where DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n" + 
				"     and PLPD.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n" + 
				"     and PLPD.PRODUCT_ID = ?\n" + 
				"     and PLPD.SIZEDEFINITION_ID = ?\n" + 
				"     and PLPD.FINISHINGMETHOD_ID = ?\n" + 
				"     and DT.CUSTOMER_ID = ?)\n" + 
				"select sum(SDA.AMOUNT)\n" + 
				"  from STANDARDDELIVERYLINE SDL\n" + 
				"  join PLPDS\n" + 
				"    on SDL.PRODUCTLISTPERDISTRIBPOINT_ID =\n" + 
				"       PLPDS.PRODUCTLISTPERDISTRIBPOINT_ID, STANDARDDELIVERYAMOUNT SDA\n" + 
				" where SDL.STANDARDDELIVERYLINE_ID = SDA.STANDARDDELIVERYLINE_ID\n" +
				//Exclude the given current SDLs
				(currentSdlIds != null && !currentSdlIds.isEmpty() ?
				"and SDL.STANDARDDELIVERYLINE_ID not in " + addMarksInSQLStatement(currentSdlIds.size())
				: "")
				+
				"   and SDL.DATEINACTIVE > ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, dtoPlpc.getProductID());
			stmt.setLong(idx++, dtoPlpc.getSizeDefinitionID());
			stmt.setLong(idx++, dtoPlpc.getFinishingMethodID());
			stmt.setLong(idx++, dtoPlpc.getCustomerID());
			if (currentSdlIds != null && !currentSdlIds.isEmpty()) {
				for (long currentSdlId : currentSdlIds) {
					stmt.setLong(idx++, currentSdlId);
				}
			}
			stmt.setDate(idx, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			if (!rs.next()) return 0;
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
	
	public int getBillQtySumPerCustomerExclCurrentSDL (
			DTOProductListPerCustomer dtoPlpc, List<Long> currentSdlIds) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
					"with PLPDS as \n" + 
					" (select PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n" + 
					"    from DISTRIBUTIONPOINT          DP,\n" + 
					"         DEPARTMENT                 DT,\n" + 
					"         PRODUCTLISTPERDISTRIBPOINT PLPD\n" + 
					"   where DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n" + 
					"     and PLPD.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n" + 
					"     and PLPD.PRODUCT_ID = ?\n" + 
					"     and PLPD.SIZEDEFINITION_ID = ?\n" + 
					"     and PLPD.FINISHINGMETHOD_ID = ?\n" + 
					"     and DT.CUSTOMER_ID = ?)\n" + 
					"select  sum(SDL.FIXEDRENTQUANTITY)\n" + 
					"  from STANDARDDELIVERYLINE SDL\n" + 
					"  join PLPDS\n" + 
					"    on SDL.PRODUCTLISTPERDISTRIBPOINT_ID =\n" + 
					"       PLPDS.PRODUCTLISTPERDISTRIBPOINT_ID\n" + 
					(!currentSdlIds.isEmpty() ? " where  SDL.STANDARDDELIVERYLINE_ID not in " + addMarksInSQLStatement(currentSdlIds.size()) : "") +
					"   and SDL.DATEINACTIVE > ?"
					;
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, dtoPlpc.getProductID());
			stmt.setLong(idx++, dtoPlpc.getSizeDefinitionID());
			stmt.setLong(idx++, dtoPlpc.getFinishingMethodID());
			stmt.setLong(idx++, dtoPlpc.getCustomerID());
			for (long currentSdlId : currentSdlIds) {
				stmt.setLong(idx++, currentSdlId);
			}
			stmt.setDate(idx, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			if (!rs.next()) return 0;
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
	
	public List<StandardDeliveryLine> getStandardDeliveryLineList(
			long plpdID, Date date, long seasonID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<StandardDeliveryLine> sdlList = new ArrayList<StandardDeliveryLine>();
		try {
			String sqlStatement = 
				" select SDL.STANDARDDELIVERYLINE_ID, PLDP.BILLINGPERCENTAGE, PLDP.DELIVERYPERCENTAGE \n" + 
				"  from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLDP \n" + 
				" where SDL.productlistperdistribpoint_id = PLDP.productlistperdistribpoint_id \n" + 
				"   and PLDP.productlistperdistribpoint_id = ?\n" + 
				(seasonID > 0 ? "   and SDL.SEASON_ID = ?\n" : "") + 
				"   and SDL.dateinactive >= ?\n" +
				"   and SDL.dateactive <= ?\n" + 
				" order by sdl.dateactive desc"
			;
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, plpdID);
			if (seasonID > 0) {
				stmt.setLong(idx++, seasonID);
			}
			stmt.setDate(idx++, date);
			stmt.setDate(idx, date);
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(idx++));
				load(sdl);
				sdl.getProductListPerDistrPoint().setBillingPercentage(rs.getInt(idx++));
				sdl.getProductListPerDistrPoint().setDeliveryPercentage(rs.getInt(idx));
				sdlList.add(sdl);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return sdlList;
	}

	/**
	 * Updates all SDLs related to cancelled PLPC
	 * 
	 * @param dateInactive : 			ProductListPerCustomer inactive date
	 * @param plpcID : 					ProductListPerCustomer ID
	 */
	public void updateSDLsForQuitPLPC(Date dateInactive, long plpcID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = 
				" update STANDARDDELIVERYLINE SDL1 "
				+ " set SDL1.DATEINACTIVE = ?, "
				+ "\t\t\tSDL1.SYSTEMUSER_ID = ?,"
				+ "\t\t\tSDL1.TIMESTAMP = ? "
				+ " where SDL1.STANDARDDELIVERYLINE_ID in "
				+ "    (select SDL.STANDARDDELIVERYLINE_ID"
				+ "        from PRODUCTLISTPERDISTRIBPOINT PLPD,"
				+ "             STANDARDDELIVERYLINE       SDL,"
				+ "             DEPARTMENT                 D,"
				+ "             DISTRIBUTIONPOINT          DP,"
				+ "             PRODUCTLISTPERCUSTOMER     PLPC"
				+ "     where PLPC.CUSTOMER_ID = D.CUSTOMER_ID"
				+ "        and DP.DEPARTMENT_ID = D.DEPARTMENT_ID"
				+ "        and DP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID"
				//Get the PLPDs by Prod, SizeDef and FM
				+ "        and PLPD.PRODUCT_ID = PLPC.PRODUCT_ID"
				+ "        and PLPD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID"
				+ "        and PLPD.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID"
				//Update SDL related to these PLPDs
				+ "        and SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID"
				//Consider only active SDL
				+ "        and SDL.DATEINACTIVE > ?"
				//Current cancelled PLPC
				+ "         and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?)";
		try {
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, dateInactive);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setDate(index++, dateInactive);
			stmt.setLong(index++, plpcID);
			stmt.executeUpdate();
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}


    public boolean checkWhetherSeasonTypeForStandardDeliveryLineChanged(long productListPerCustomerID, long seasonTypeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "select S.SEASONTYPE_ID\n" +
                "  from STANDARDDELIVERYLINE SDL, SEASON S\n" +
                " where SDL.PRODUCTLISTPERCUSTOMER_ID = ?\n" +
                "   and SDL.SEASON_ID = S.SEASON_ID";

        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index, productListPerCustomerID);

            rs = stmt.executeQuery();
            return rs.next() && rs.getLong(index) != seasonTypeID; // there is another season type
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public void unlinkStandardDeliveryLineFromSeason(long productListPerCustomerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        String sqlStatement = "update STANDARDDELIVERYLINE SDL\n" +
                "   set SDL.SEASON_ID = null, SDL.SYSTEMUSER_ID = ?, SDL.TIMESTAMP = ?\n" +
                " where SDL.PRODUCTLISTPERCUSTOMER_ID = ? and SDL.SEASON_ID is not null";

        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, productListPerCustomerID);

            stmt.executeUpdate();
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public long getStandardDeliveryLinePerPLPCAndSeason(long productListPerCustomerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID\n" +
                "  from STANDARDDELIVERYLINE SDL\n" +
                "  join SEASON S\n" +
                "    on SDL.SEASON_ID = S.SEASON_ID\n" +
                "  join SEASONWEEK SW\n" +
                "    on SW.SEASON_ID = S.SEASON_ID\n" +
                " where SDL.PRODUCTLISTPERCUSTOMER_ID = ?\n" +
                "   and SW.WEEKNUMBER = ?";

        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, productListPerCustomerID);
            stmt.setInt(index++, ABSDateUtils.getWeekNumber(Date.valueOf(LocalDate.now())));

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return -1;
            }
            index = 1;
            return rs.getLong(index);
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public void inactivateStandardDeliveryLines(long productListPerCustomerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        String sqlStatement = "update STANDARDDELIVERYLINE SDL\n" +
                "   set SDL.DATEINACTIVE = case\n" +
                "                            when TRUNC(SDL.DATEACTIVE) >= TRUNC(sysdate) then\n" +
                "                             TRUNC(SDL.DATEACTIVE)\n" +
                "                            else\n" +
                "                             TRUNC(sysdate - 1)\n" +
                "                          end,\n" +
                "       SDL.SYSTEMUSER_ID = ?,\n" +
                "       SDL.TIMESTAMP     = ?\n" +
                " where SDL.PRODUCTLISTPERCUSTOMER_ID = ?\n" +
                "   and SDL.DATEINACTIVE >= ?\n" +
                "   and SDL.DATEACTIVE <= ?";

        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, productListPerCustomerID);
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));

            stmt.executeUpdate();
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public StandardDeliveryLine getStandardDeliveryLineForDateAndDeliverySchemeAndSeason(long plpdID, Date date, long deliverySchemeID, long seasonID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StandardDeliveryLine standardDevlieryline = null;
        try {
            String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID\r\n" +
                    "  from STANDARDDELIVERYLINE SDL\r\n" +
                    " where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = ?\r\n" +
                    "   and SDL.DATEINACTIVE > ?\r\n" +
                    "   and SDL.DELIVERYSCHEME_ID = ?\r\n" +
                    (seasonID > 0 ? "   and SDL.SEASON_ID = ?\r\n" : "") +
                    " order by SDL.DATEACTIVE desc";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setLong(index++, plpdID);
            stmt.setDate(index++, date);
            stmt.setLong(index++, deliverySchemeID);
            if (seasonID > 0) {
                stmt.setLong(index, seasonID);
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                standardDevlieryline = new StandardDeliveryLine(rs.getLong(1));
                load(standardDevlieryline);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return standardDevlieryline;
    }


    public ProductListPerCustomer getPLPCForAutosoilUpdate(long productListPerDistributionPointID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ProductListPerCustomer plpc = null;

        try {
            String sqlStatement = "select SDL.PRODUCTLISTPERCUSTOMER_ID, PLPC.AUTOSOILPERCENTAGE\r\n" +
                    "  from STANDARDDELIVERYLINE SDL\r\n" +
                    "  join PRODUCTLISTPERCUSTOMER PLPC\r\n" +
                    "    on SDL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" +
                    "   where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = ?\r\n" +
                    "   and PLPC.AUTOSOIL = ?";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, productListPerDistributionPointID);   // PLPD ID
            stmt.setLong(idx, 1);   // AUTOSOIL is true (1)

            rs = stmt.executeQuery();
            if (rs.next()) {
                int index = 1;

                plpc = new ProductListPerCustomer(rs.getLong(index++));
                plpc.setAutoSoilPercentage(rs.getDouble(index));
            }

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return plpc;
    }

    public int getNoOfDeliverySchemes(long plpcID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select count(distinct DS.DELIVERYSCHEME_ID) from STANDARDDELIVERYLINE SDL, DELIVERYSCHEME DS\n" +
                    "where DS.DELIVERYSCHEME_ID = SDL.DELIVERYSCHEME_ID \n" +
                    " and SDL.PRODUCTLISTPERCUSTOMER_ID = ? \n" +
                    " and SDL.DATEACTIVE <= ? \n" +
                    " and SDL.DATEINACTIVE >= ?";

            stmt = con.prepareStatement(sqlStatement);

            int i = 1;
            stmt.setLong(i++, plpcID);      // PLPC ID
            stmt.setDate(i++, Date.valueOf(LocalDate.now()));   // current date
            stmt.setDate(i, Date.valueOf(LocalDate.now()));   // current date

            rs = stmt.executeQuery();
            rs.next();
            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    public boolean isPLPCDeliverySchemeSameAsCPL(long plpcID, long deliverySchemeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean result = true;

        try {
            String sqlStatement = "select 1 " +
                    " from PRODUCTLISTPERCUSTOMER PLPC\n" +
                    "  join STANDARDDELIVERYLINE CPL\n" +
                    "    on CPL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                    "   and CPL.DATEINACTIVE > ?\n" +
                    "  and CPL.DELIVERYSCHEME_ID = ?\n" +
                    "  join CUSTOMER C\n" +
                    "    on C.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" +
                    "   and C.INVOICEFREQUENCY_ID = 0\n" +
                    " where PLPC.PRODUCTLISTPERCUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setDate(index++, Date.valueOf(LocalDate.now()));  // if CPL is inactive then we should not take this in account
            stmt.setLong(index++, deliverySchemeID);
            stmt.setLong(index++, plpcID);      // PLPC ID

            rs = stmt.executeQuery();
            result = rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }


        return result;
    }

    public boolean isCPLDeliverySchemeSameAsPLPC(long cplID, long deliverySchemeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            String sqlStatement = "select 1 " +
                    "  from STANDARDDELIVERYLINE CPL " +
                    "  join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = CPL.PRODUCTLISTPERCUSTOMER_ID " +
                    "  join CUSTOMER C on C.CUSTOMER_ID = PLPC.CUSTOMER_ID " +
                    "  join INVOICEFREQUENCY if on IF.INVOICEFREQUENCY_ID = C.INVOICEFREQUENCY_ID " +
                    " where CPL.STANDARDDELIVERYLINE_ID = ? " +
                    "   and (PLPC.DEEDELIVERYSCHEME_ID = ? or PLPC.DEEDELIVERYSCHEME_ID is null) " +
                    "   and IF.INVOICEFREQUENCY_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, cplID);
            stmt.setLong(index++, deliverySchemeID);
            stmt.setInt(index++, 0);

            rs = stmt.executeQuery();
            if (rs.next()) {
                result = true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public String getLocationFromSDLForPLPC(long plpcID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String location = null;

        try {
            String sqlStatement = "select SDL.LOCATION \n" +
                    " from STANDARDDELIVERYLINE SDL \n" +
                    " where SDL.PRODUCTLISTPERCUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx, plpcID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                location = rs.getString(idx);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return location;
    }


    public List<StandardDeliveryLine> getStandardDeliveriesLinesForDepartment(long deptID, long dayID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<StandardDeliveryLine> standardDeliveryLinesForDept = new ArrayList<>();
        String sqlStatement = null;

        try {
            sqlStatement = "select sdl.standarddeliveryline_id" +
                    "  from standarddelivery       sd," +
                    "       standarddeliveryline   sdl," +
                    "       distributionpoint      dp," +
                    "       standarddeliveryamount sda" +
                    " where sd.distributionpoint_id = dp.distributionpoint_id" +
                    "   and sd.standarddelivery_id = sdl.standarddelivery_id" +
                    "   and sdl.standarddeliveryline_id = sda.standarddeliveryline_id" +
                    "   and dp.department_id = ?" +
                    "   and sda.day_id = ?" +
                    "   and sdl.dateinactive >= ?";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, deptID);
            stmt.setLong(idx++, dayID);
            stmt.setDate(idx, Date.valueOf(LocalDate.now()));

            rs = stmt.executeQuery();
            while (rs.next()) {
                StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(1));
                loadInfo(sdl);
                standardDeliveryLinesForDept.add(sdl);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return standardDeliveryLinesForDept;
    }

    public void updateDateActiveForSDVL(Date newStartDate, Date oldStartDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "update STANDARDDELIVERYLINE SDVL\r\n" +
                    "   set SDVL.DATEACTIVE     = ?,\r\n" +
                    "       SDVL.SYSTEMUSER_ID = ?,\r\n" +
                    "       SDVL.TIMESTAMP     = ?\r\n" +
                    " where SDVL.PRODUCTLISTPERCUSTOMER_ID in (\r\n" +
                    "     select PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" +
                    "     from PRODUCTLISTPERCUSTOMER PLPC\r\n" +
                    "     where PLPC.PRODUCTLISTPERCUSTOMER_ID = SDVL.PRODUCTLISTPERCUSTOMER_ID\r\n" +
                    "     and PLPC.DATEACTIVE = ?)\r\n" +
                    " and SDVL.DATEACTIVE = ?";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setDate(index++, newStartDate);   // new start date
            stmt.setLong(index++, getSession().getSysUserProfile().getID()); // system user
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now())); // timestamp
            stmt.setDate(index++, newStartDate);   // PLPC start date already set to the new date
            stmt.setDate(index, oldStartDate);   // SDVL start date still old start date

            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }	
}
