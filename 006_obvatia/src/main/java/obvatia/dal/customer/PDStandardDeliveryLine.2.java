package obvatia.dal.customer;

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
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.WEBUser;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

@Repository
public class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine>
{

  private PDSeason pdSeason;
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  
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
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<StandardDeliveryLine> resultArrayList = null;
    boolean isFreeOfChargeInCplPerDate = isFreeOfChargeInCplPerDate();
    long currentBUId = getSession().getCurrentBusinessUnit().getID();
    Date currentDate = Date.valueOf(LocalDate.now());
    boolean showLongProductDescription;
    try
    {
      // Long product descriptions apply only to web calls, and any failure reading the setting
      // falls back to short descriptions.
      showLongProductDescription = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC") && sdlLoadDTO.isFromWeb();
    }
    catch (Exception ex)
    {
      showLongProductDescription = false;
    }
    // A DTO language id of zero or less means "not given" and the session language is used
    // instead; the Language objects below follow the same rule.
    long webUserLanguageID = (sdlLoadDTO.getWebUserLanguageID() > 0) ? sdlLoadDTO.getWebUserLanguageID() : getSession().getCurrentLanguage().getID();
    Language webUserLanguage = getSession().getCurrentLanguage();
    if (sdlLoadDTO.getWebUserLanguageID() > 0)
    {
      webUserLanguage = new Language(sdlLoadDTO.getWebUserLanguageID());
    }
    long webUserPlanLanguageID = (sdlLoadDTO.getWebUserPlantLanguageID() > 0) ? sdlLoadDTO.getWebUserPlantLanguageID() : getSession().getCurrentLanguage().getID();
    Language webUserPlantLanguage = getSession().getCurrentLanguage();
    if (sdlLoadDTO.getWebUserPlantLanguageID() > 0)
    {
      webUserPlantLanguage = new Language(sdlLoadDTO.getWebUserPlantLanguageID());
    }
    try
    {
      long customerID = (sdlLoadDTO.getCustID() == -1) ? findCustomerID(sdlLoadDTO.getId(), sdlLoadDTO.isLine()) : sdlLoadDTO.getCustID();
      long processingPlantId = (sdlLoadDTO.getProcessingPlantID() > 0) ? sdlLoadDTO.getProcessingPlantID() : getSession().getCurrentBusinessUnit().getPlant().getID();
      // Parameters are bound strictly by position, so the order of every setLong/setDate below
      // must match the placeholders emitted by getSqlStatementForLoadAll for the same flags;
      // adding a condition there means adding a bind here at the same spot.
      stmt = con.prepareStatement(getSqlStatementForLoadAll(sdlLoadDTO, isFreeOfChargeInCplPerDate, showLongProductDescription));
      int idx = 1;
      stmt.setLong(idx++, webUserLanguageID);// plpc
      stmt.setLong(idx++, webUserPlanLanguageID);// plpc
      stmt.setLong(idx++, webUserLanguageID);// plpc
      stmt.setLong(idx++, webUserPlanLanguageID);// plpc
      stmt.setLong(idx++, processingPlantId);// plpc
      stmt.setLong(idx++, processingPlantId);// plpc
      // set language for productgroup
      stmt.setLong(idx++, webUserLanguageID);
      stmt.setLong(idx++, webUserPlanLanguageID);
      stmt.setLong(idx++, webUserLanguageID);
      stmt.setLong(idx++, webUserPlanLanguageID);
      // With no date in the DTO, today's date is used so the product and PLPC validity checks
      // match the current day.
      stmt.setDate(idx++, (sdlLoadDTO.getDate() != null ? sdlLoadDTO.getDate() : currentDate));// plpc
      stmt.setDate(idx++, (sdlLoadDTO.getDate() != null ? sdlLoadDTO.getDate() : currentDate));// product
      //set current date for plpc
      if (isFreeOfChargeInCplPerDate && sdlLoadDTO.isLoadAditional())
      {
        // This extra placeholder exists only when free-of-charge quantities are held per date in
        // the PLPC and additional data is requested.
        stmt.setDate(idx++, currentDate);
      }
      stmt.setLong(idx++, webUserLanguageID);
      stmt.setLong(idx++, webUserPlanLanguageID);
      //sl
      if(sdlLoadDTO.getDate() != null)
      {
        stmt.setDate(idx++, sdlLoadDTO.getDate());
      }
      else
      {
        stmt.setDate(idx++, currentDate);
      }
      stmt.setLong(idx++, sdlLoadDTO.getId());
      // The two extra date binds exist only when a date was given, so without a date the query has
      // two placeholders fewer here.
      if (sdlLoadDTO.getDate() != null)
      {
        stmt.setDate(idx++, sdlLoadDTO.getDate());
        stmt.setDate(idx++, sdlLoadDTO.getDate());
      }
      if (sdlLoadDTO.isOnlyForProcBU() || sdlLoadDTO.isForInternalBU() || sdlLoadDTO.isCalledFromDelVarDlg())
      {
        stmt.setLong(idx++, customerID);
        if(sdlLoadDTO.isCalledFromDelVarDlg())
        {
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
      if (sdlLoadDTO.isOnlyActiveSDL())
      {
        stmt.setDate(idx++, currentDate);
      }
      rs = stmt.executeQuery();
      // The fetch size is only a hint used as the initial capacity; the list grows as rows are
      // added.
      resultArrayList = new ArrayList<>(rs.getFetchSize());
      ProductListPerDistributionPoint plpdp = null;
      StandardDelivery sd = null;
      StandardDeliveryLine sdl = null;

      HashMap<Long, ArrayList<Day>> sdlDeliveryDaysHM = new HashMap<>();
      HashMap<Long, Boolean> activeDeliverySchemeHM = new HashMap<>();
      HashMap<Long, ArrayList<SeasonWeek>> seasonHM = new HashMap<>();
      HashMap<Long, ArrayList<Day>> plpdDeliveryDaysHM = new HashMap<>();
      ArrayList<Long> plpdIds = new ArrayList<>();
      ArrayList<StandardDeliveryLine> sdlPLPD = new ArrayList<>();
      // Columns are read by a running index, so each optional block either reads its columns or
      // skips exactly as many; a wrong skip count shifts every later column onto the wrong field.
      while (rs.next())
      {
        sd = new StandardDelivery(-1);
        idx = 1;
        sdl = new StandardDeliveryLine(rs.getLong(idx++));// id
        sdl.setDateActive(rs.getDate(idx++));// dateactive
        sdl.setDateInactive(rs.getDate(idx++));// dateinactive
        sdl.setSystemUserID(rs.getLong(idx++));// systemuser
        sdl.setTimestamp(rs.getTimestamp(idx++));// timestamp
        long idds = rs.getLong(idx++);
        if (rs.wasNull())
        {
          // A null delivery scheme still occupies its code and description columns, so both are
          // skipped to keep the index aligned.
          idx += 2;
        }
        else
        {
          sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(idds));// ids_id
          sdl.getDeliveryScheme().setCode(rs.getString(idx++));// ids_code
          // The same description column is stored twice, once under the web user language and once
          // under the plant language; the index only advances on the second read.
          sdl.getDeliveryScheme().addDescription(new DescriptionObject('X', webUserLanguage, rs.getString(idx)));// ids_desc
          //set the desc. needed when non-reduced order (web shop)
          sdl.getDeliveryScheme().addDescription(new DescriptionObject('X', webUserPlantLanguage, rs.getString(idx++)));// ids_desc
          // Passes the raw DTO language id, not the resolved webUserLanguageID, so a value of zero
          // or less reaches the helper unchanged.
          loadDeliveryDaysOnSDL(sdlLoadDTO.getDate(), sdlLoadDTO.getWebUserLanguageID(), customerID, sdl, sdlDeliveryDaysHM, activeDeliverySchemeHM);
        }
        sdl.setLocation(rs.getString(idx++));// location
        sdl.setRemarkForPackingInstructions(rs.getString(idx++));//REMARKDELIVERYSLIP
        long idSeason = rs.getLong(idx++);// s_id
        if (rs.wasNull())
        {
          // With no season only the season code column is skipped.
          idx++;
        }
        else
        {
          sdl.setSeason(new Season(idSeason));
          sdl.getSeason().setCode(rs.getString(idx++));// row 'category1' in seasontype (=s_code)
          Long key = idSeason;
          ArrayList<SeasonWeek> seasons = seasonHM.get(key);
          if (seasons == null)
          {
            // Season weeks are cached per season id so each season is queried once per call,
            // however many lines share it.
            seasons = pdSeason.loadAllSeasonWeeks(sdl.getSeason().getID());
            seasonHM.put(key, seasons);
          }
          sdl.getSeason().setAllWeeks(seasons);
          if (sdlLoadDTO.getDate() != null && !sdl.getSeason().containsWeek(ABSDateUtils.getWeekNumber(sdlLoadDTO.getDate())))
          {
            // A line whose season does not contain the requested week is dropped; this happens
            // before the PLPD columns are read, so the cached plpdp and plpdIds are not touched
            // for it.
            continue;
          }
        }
        sdl.setFixedRentQuantity(rs.getInt(idx++));// sl_fixedrentquantity
        long newPLPDpID = rs.getLong(idx++);// plpd_id
        // Consecutive rows with the same PLPD id reuse one object, which relies on the query
        // returning lines grouped by PLPD; non-adjacent duplicates would build a second instance
        // and add the id to plpdIds again.
        if (plpdp == null || plpdp.getID() != newPLPDpID)
        {
          // createPLPD reads 21 columns starting at idx and the extra info reads one more, so a
          // new PLPD advances idx by 22 in total, matching the 22 skipped in the reuse branch.
          plpdp = createPLPD(rs, webUserLanguage, newPLPDpID, idx);
          idx += 21;
          plpdIds.add(newPLPDpID);
          // Only the first line of each PLPD goes into sdlPLPD, which is later used to fill PLPD
          // amounts and max order quantity once per PLPD.
          sdlPLPD.add(sdl);
          //plpd extra info
          loadPLPDExtraInfo(sdlLoadDTO.isLine(), rs, plpdp, sd, sdlDeliveryDaysHM, plpdDeliveryDaysHM, idx);
          idx++;
        }
        else
        {
          if (sdlLoadDTO.isLine())
          {
            // For a reused PLPD the distribution point is copied onto the new StandardDelivery
            // directly, since loadPLPDExtraInfo is not called for it.
            sd.setDistributionPoint(plpdp.getDistributionPoint());
          }
          idx += 22;
        }
        sdl.setProductListPerDistrPoint(plpdp);
        sd.setID(rs.getLong(idx++));// sd_id
        sdl.setStandardDelivery(sd);
        long plpcID = rs.getLong(idx++);// plpc_id
        // SQL NULL for the PLPC id becomes -1; the PLPC block further down runs only for ids
        // greater than zero.
        sdl.setProductListPerCustomerID(rs.wasNull() ? -1 : plpcID);

        if (sdl.getDeliveryScheme() != null)
        {
          sdl.getDeliveryScheme().setOffsetWeek(rs.getInt(idx++));// ids_offsetweek
          sdl.getDeliveryScheme().setFrequency(rs.getInt(idx++));// ids_frequency
        }
        else
        {
          idx += 2;
        }
        if (sdl.getSeason() != null)
        {
          sdl.getSeason().setSeasonType(new SeasonType(rs.getLong(idx++)));// st_id
          sdl.getSeason().getSeasonType().setCode(rs.getString(idx++));// st_code
        }
        else
        {
          idx += 2;
        }
        sdl.getProductListPerDistrPoint().getProduct().setPutUpType(rs.getInt(idx++));// p_putuptype
        sdl.getProductListPerDistrPoint().setOnSiteQuantity(rs.getInt(idx++));// plpd_onsitequantity
        sdl.getProductListPerDistrPoint().getProduct().setMaxCartQty(rs.getInt(idx++));// p_maxcartqty
        sdl.setQtyFreeOfCharge(rs.getInt(idx++));// sl_qtyfreeofcharge
        sdl.setFreeQtyFrequency(rs.getInt(idx++));// sl_freeqtyfrequency
        sdl.setAverageBasedStandard("Y".equals(rs.getString(idx++)));// sl_avstandard
        sdl.getProductListPerDistrPoint().getProduct().setTypeOfMerchandise(rs.getInt(idx++));// p_typeofmerchandise
        sdl.setRenewal("Y".equals(rs.getString(idx++)));// sl_renewal
        sdl.setRenewalStartDate(rs.getDate(idx++));//sl_renewalstartdate
        sdl.setRenewalEndDate(rs.getDate(idx++));//sl_renewalenddate
        sdl.setRenewalStandardDeliveryLineID(rs.getLong(idx++));
        sdl.getProductListPerDistrPoint().setFreeOfChargeQuantity(rs.getInt(idx++));
        sdl.setInvFreqNo(getPriceInvoiceFreqFromInvFreq(rs.getInt(idx++)));//  sl_invfreqno
        sdl.getProductListPerDistrPoint().setFreeQtyFrequency(rs.getInt(idx++));// plpd_freeqtyfrequency
        sdl.getProductListPerDistrPoint().setContractPeriod(rs.getInt(idx++));// plpd_contractperiod
        sdl.getProductListPerDistrPoint().setProlongationPeriod(rs.getInt(idx++));// plpd_prolongationperiod
        sdl.getProductListPerDistrPoint().setCancelAdvancePeriod(rs.getInt(idx++));// plpd_CancelAdvancePeriod
        sdl.setRenewalDone("Y".equalsIgnoreCase(rs.getString(idx++))); // sl_renewaldone
        sdl.getProductListPerDistrPoint().getProduct().setActive("Y".equalsIgnoreCase(rs.getString(idx++)));  //prod_active
        sdl.getProductListPerDistrPoint().getFinishingMethod().setActive("Y".equalsIgnoreCase(rs.getString(idx++)));  // fm_active          
        sdl.setSdlDetailsQty(rs.getInt(idx++));// sdldetails_qty
        //product group of the plpd - important fields    
        sdl.getProductListPerDistrPoint().getProduct().getProductGroup().setCode(rs.getString(idx++));// pg_code
        sdl.getProductListPerDistrPoint().getProduct().getProductGroup().addDescription(new DescriptionObject('X', webUserLanguage, rs.getString(idx)));// pg_desc - for web language
        sdl.getProductListPerDistrPoint().getProduct().getProductGroup().addDescription(new DescriptionObject('X', webUserPlantLanguage, rs.getString(idx++)));// pg_desc - for plant language            
        sdl.getProductListPerDistrPoint().getProduct().setPackingGroup(rs.getInt(idx++)); // p_packinggroup
        sdl.getProductListPerDistrPoint().getProduct().setPackingProductType(rs.getInt(idx++));
        // These columns exist in the result only when the module is active, so the module checks
        // here must match those used when building the SQL.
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
          // getInt returns 0 for NULL, so wasNull is checked to keep an absent minimum or maximum
          // stock as null rather than zero.
          sdl.setMinStockQty(rs.wasNull() ? null : minAmt);
          int maxAmt = rs.getInt(idx++);
          sdl.setMaxStockQty(rs.wasNull() ? null : maxAmt);
        }

        if (sdl.getProductListPerCustomerID() > 0)
        {
          //fill plpc
          sdl.setProductListPerCustomer(new ProductListPerCustomer(sdl.getProductListPerCustomerID()));
          // A null web user still has its login name column in the row, so one column is skipped
          // to stay aligned.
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
          sdl.setQtyFirstDelivery(rs.getInt(idx++));// plpc_qtyfirstdelivery
          sdl.getProductListPerDistrPoint().setBillingPercentage(rs.getInt(idx++));// plpd_billingpercentage          
          sdl.getProductListPerDistrPoint().setDeliveryPercentage(rs.getInt(idx++));// plpd_deliverypercentage
          // Reads the remaining PLPC columns from idx onward; it must run after the fields above
          // because it uses the same row position.
          loadPLPCInfoForSDL(sdlLoadDTO.isLoadAditional(), sdlLoadDTO.isLoadPLPC(), rs, isFreeOfChargeInCplPerDate, sdl, idx);
          ProductListPerCustomer plpc = sdl.getProductListPerCustomer();
          //show the show rent for specific plpc billingmethod
          sdl.setShowRent((plpc.getBillingMethod() == 1 && !plpc.isChangesPerWeek()));
          if (sdl.getProductListPerCustomer().getCustomDescription() != null && !(sdl.getProductListPerCustomer().getCustomDescription()).isEmpty())
          {
            // A non-empty custom PLPC description replaces every product description, stored under
            // the web user language only.
            sdl.getProductListPerDistrPoint().getProduct().removeAllDescriptions();
            sdl.getProductListPerDistrPoint().getProduct().addDescription(new DescriptionObject('X', webUserLanguage, sdl.getProductListPerCustomer().getCustomDescription()));
          }
        }
        
        sdl.setTemporaryDeliveryStops(new ArrayList());
        sdl.setTemporaryRentStops(new ArrayList());
        // Assumes getProductListPerCustomer is non-null here, which the block above only
        // guarantees when the PLPC id is greater than zero.
        sdl.getProductListPerCustomer().setCustomer(new Customer(customerID));
        resultArrayList.add(sdl);          
      }
      //fill tmp stop: just for this sdl (not all)
      fillTmpDeliveryStop(resultArrayList, sdlLoadDTO.getId(), sdlLoadDTO.isLine(), sdlLoadDTO.getDate());
      //fill allamount, this is the del. amount from a tmp stop to the next week
      String sqlDelAmount = getSqlDelAmount(getSDLSelectIn(sdlLoadDTO.isLine(), sdlLoadDTO.getDate()));
      // Reuses the current connection and statement objects; the finally block closes rs and stmt
      // as held in this method.
      fillAllAmounts(resultArrayList, con, rs, stmt, sqlDelAmount, sdlLoadDTO.getId(), sdlLoadDTO.getDate());
      //fill all tmp rent stops
      fillTmpRentStop(resultArrayList,sdlLoadDTO.getId(), sdlLoadDTO.isLine(), sdlLoadDTO.getDate());
      fillStandardDeliveryAmntDetails(resultArrayList, sdlLoadDTO.getId(), sdlLoadDTO.isLine(), sdlLoadDTO.getDate());
      
      // Skipped when no rows were read or every line was filtered out by season, avoiding queries
      // with an empty id list.
      if (!plpdIds.isEmpty())
      {
        fillPlpdAmounts(sdlPLPD, plpdIds);
        fillMaxOrderQty(sdlPLPD, plpdIds);
      }
      for (StandardDeliveryLine standardDeliveryLine : resultArrayList)
      {
        // Runs per line after all bulk fills so phase-in/out info sees fully populated lines.
        fillPhaseInOutInfo(standardDeliveryLine);
      }
    }
    catch (SQLException e)
    {
      // SQL errors are handed to the handler; if it does not throw, the method returns null when
      // the failure came before the result list was created.
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return resultArrayList;
  }
  
}
