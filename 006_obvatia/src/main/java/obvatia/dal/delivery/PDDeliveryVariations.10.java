package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductConversionCPL;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.WebOrder;
import obvatia.bl.product.WebOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations> {

  private PDProductListPerCustomer pdProductListPerCustomer;
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
  
  /**
   * Loads all delivery variations matching the given selection criteria
   * @param sc selection criteria for the loading
   * @param bIntcalculateAvgQty flag, true to calculate average quantity, false to not
   * @param filterPNnull flag to keep only the lines without a packing note
   * @param filterProcessed flag to keep only the lines that are not processed
   * @return all delivery variations with their basic information
   * @throws ServerArchipelException in case of exceptions
   */
  public ArrayList getAllDeliveryVariationssLoadOpt(SelectionCriteria sc, boolean bIntcalculateAvgQty, boolean filterPNnull,
      boolean filterProcessed) throws ServerArchipelException{
    // Matches the CIRCINVENTORY column, three non-negative integers joined by '*'.
    Pattern splitFields = Pattern.compile("(\\d+)\\*(\\d+)\\*(\\d+)");
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    PreparedStatement stmt1 = null;
    ResultSet rs = null;
    ResultSet rs1 = null;
    
    ArrayList al = null;
    DeliveryVariations dv = null;
    Product product = null;
    ProductSize size = null;
    FinishingMethod fin = null;
    long pnid = 0, cnid = 0, languageID = getSession().getCurrentLanguage().getID();
    int i = 1, noDV = 0, bindIndex = 1;
    int deliveryQty, nrDelDates;
    long id;
    SelectionCriteria.ConditionObject co = null;
    String sqlStatement = "", sqlStatement1 = "", sqlWhere = null;
    boolean calculateAvgQty = false;
    boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);

    boolean calcDelOnPN = false;
    boolean isCalledFromDashboard = false;
    Object calcDelOnPNValue = null, outstandingAmountValue = null;
    
    // This condition is a flag, not a column filter, so it has to be removed before getSQLWhere
    // turns the remaining conditions into SQL.
    co = sc.getConditionForField("isCalledFromDashboard");
    if (co != null) {
      isCalledFromDashboard = (Boolean) co.getValue();
      sc.removeCondition(sc.getConditionForField("isCalledFromDashboard"));
    }
    //gathers calculate avg quantity if is enabled
    if(!getSession().isConversion())
    { 
      try {
          calculateAvgQty = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWAVGDELQTY");
      } catch (Exception e) {
        ExceptionHandlerServer.handleWithLogOnly(e,"");
      }
    }
    
    boolean isShowDelVarBillingMethod = false;
    try {
      isShowDelVarBillingMethod = (systemSettingsAndModulesMgr.getIntSettingValue("SHOWDELVARBILLINGMETHOD")==1);
    } catch (Exception e) {
    	ExceptionHandlerServer.handleWithLogOnly(e,"");
    }
    
    try
    {
      sqlStatement1 = "select d.CUSTOMER_ID\n" + 
          "  from DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT DP, DEPARTMENT D\n" + 
          " where DP.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID\n" + 
          "   and DP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" + 
          "   and DV.DELIVERYVARIATIONS_ID = ?";
      stmt1 = con.prepareStatement(sqlStatement1);
      
      // Status code "30" of the packing note status list; its id is bound into the scrutiny
      // sub-select further down.
      long statusPNProcessed = appServerCache.getStatusID("PN", "30", 
              getSession().getLocale());
      long workstationId = getSession().getWorkstationID();
      // Like the dashboard flag, this is only a marker and is removed from the criteria; the plant
      // stays -1 when there is no workstation or its plant department has no plant.
      co = sc.getConditionForField("coloredPlantDepartment");
      long plantIdOfWorkstationPlantDepartment = -1;
      if (co != null) {
        sc.removeCondition(co);
        if (workstationId > 0) {
          sqlStatement = "select PD.PLANT_ID\n" + "from WORKSTATION W, PLANTDEPARTMENT PD\n" +
            "where W.WORKSTATION_ID = ?\n" + " and W.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID";
          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, workstationId);
          rs = stmt.executeQuery();
          if (rs.next()) {
            plantIdOfWorkstationPlantDepartment = rs.getLong(1);
            if (rs.wasNull()) {
              plantIdOfWorkstationPlantDepartment = -1;
            }
          }
          rs.close();
          stmt.close();
        }
      }
      
      // Rows are grouped, so count() tells whether several delivery variation lines were merged
      // into one, and max() picks a single value for the id and for the columns that are not
      // grouped.
      sqlStatement = "select count(DV.DELIVERYVARIATIONS_ID), max(DV.DELIVERYVARIATIONS_ID), DV.PACKINGNOTE_ID, DV.DISTRIBUTIONPOINT_ID, DV.PRODUCT_ID, DV.SIZEDEFINITION_ID, DV.FINISHINGMETHOD_ID," +
        " DV.DELIVERYDATE, DV.ORIGIN, SUM(DV.AMOUNT), DV.FIXEDAMOUNT, DV.REFERENCE, DV.PROCESSED, MAX(DV.CAUSENOTE_ID), DV.UPDATERENTQTY," +
        " DV.ADDTOEXISTINGPN, DV.ADJUSTMENTREASON_ID, MAX(DV.SYSTEMUSER_ID), MAX(DV.TIMESTAMP), " +
        " DV.ENDDATE, DV.SOILCOUNTSUBTYPE, DV.PROCESSBUSINESSUNIT_ID, DV.INTERNALPROCESSINGBU_ID, " +
        " P.CODE, "+getCFsDescriptionSubSelect("DV.PRODUCT_ID","PRODUCT",String.valueOf(languageID)) + ", " +
        " SD.CODE, "+getCFsDescriptionSubSelect("DV.SIZEDEFINITION_ID","SIZEDEFINITION",String.valueOf(languageID)) + ", " +
        " FM.CODE, "+getCFsDescriptionSubSelect("DV.FINISHINGMETHOD_ID","FINISHINGMETHOD",String.valueOf(languageID)) + ", " +
        " max(P.PACKINGSEQUENCE), max(PS.SEQUENCENUMBER), max(DV.WEBORDERLINE_ID), "+
        " (select WO.WEBORDERNUMBER"+
        "    from WEBORDER WO"+
        "   where WO.WEBORDER_ID = (select WOL.WEBORDER_ID"+
        "                             from WEBORDERLINE WOL"+
        "                            where WOL.WEBORDERLINE_ID = DV.WEBORDERLINE_ID)) " +
        " ,max(DV.PLANTDEPARTMENT_ID), PD.CODE, PD.DESCRIPTION, " +
        " max(DV.OLDPLANTDEPARTMENT_ID), OPD.CODE, OPD.DESCRIPTION, " +
        " DV.REASONCODE_ID, DV.CHARGESTARTDATE, DV.SOILCOUNTDATE, DV.PRODUCTCONVERSIONCPL_ID ";
    
      // Both flags must be set: the caller has to ask for it and the setting has to allow it. The
      // extra columns are the delivered quantity and the number of distinct delivery dates in the
      // 168 days, 24 weeks, up to the delivery date.
      if(bIntcalculateAvgQty && calculateAvgQty)
        sqlStatement += getSqlSubSelectDelQty() +
                        "       (select count(distinct B.DELIVERYDATE)" +
                        "           from DELIVERYHISTORY B" +
                        "          where B.DISTRIBUTIONPOINT_LINK_ID = DV.DISTRIBUTIONPOINT_ID" +
                        "            and B.DELIVERYDATE >= DV.DELIVERYDATE - 24 * 7" +
                        "            and B.DELIVERYDATE <= DV.DELIVERYDATE) NODELIVERIES ";
      
      if (sc != null) {
        calcDelOnPN = false;
        //Check whether it's called from PN
        co =  sc.getConditionForField("CalcDelOnPN");
        
        if (co != null)
        {
    	  calcDelOnPN = true;
          calcDelOnPNValue = co.getValue();
          // The PN id bound later comes from the condition value; the condition is removed so
          // getSQLWhere does not also use it as a filter.
          sqlStatement += " , (select sum (PNL.TOBEDELIVEREDAMOUNT)  from PACKINGNOTELINE PNL where ";
          sqlStatement += " PNL.PACKINGNOTE_ID = ? and ";
          sqlStatement += " PNL.PRODUCT_ID = DV.PRODUCT_ID and "+
        		              " PNL.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID and "+
        		              " PNL.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID) ";    
          sc.removeCondition(sc.getConditionForField("CalcDelOnPN"));
        } //Check whether it's called from PN
      } // sc null?
      
      // The constant 0 holds the position of the count sequence column; the real value can come
      // later from CIRCINVENTORY.
      sqlStatement += ", 0 COUNTSEQUENCE,  "+
                    "    (select PLPC.PRODUCTLISTPERCUSTOMER_ID ||' '|| PLPC.CHARGEWASHESONLYFORCOG "+
                      "       from PRODUCTLISTPERCUSTOMER PLPC, DISTRIBUTIONPOINT DP, DEPARTMENT DEP "+
                      "       where DV.PRODUCT_ID = PLPC.PRODUCT_ID"+
                      "			 and DV.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID"+
                      "			 and DV.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID"+
                      "			 and ? >= PLPC.DATEACTIVE and PLPC.DATEINACTIVE > ? "+
                      "       and DV.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID"+
                      "			 and DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID"+
                      "			 and DEP.CUSTOMER_ID = PLPC.CUSTOMER_ID)  , PD.PLANT_ID \r\n" + 
                      " , (select case\r\n" + 
                      "                 when PLPC.SPECIFICPUTUPTYPE = 2 or\r\n" + 
                      "                      (PLPC.SPECIFICPUTUPTYPE = 0 and P.PUTUPTYPE = 2) then\r\n" + 
                      "                  2\r\n" + 
                      "                 else\r\n" + 
                      "                  0\r\n" + 
                      "               end\r\n" + 
                      "          from DELIVERYVARIATIONS DV3\r\n" + 
                      "          join PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
                      "            on DV3.PRODUCT_ID = PLPC.PRODUCT_ID\r\n" + 
                      "           and DV3.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\r\n" + 
                      "           and DV3.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\r\n" + 
                      "           and SYSDATE  >= PLPC.DATEACTIVE\r\n" + 
                      "           and PLPC.DATEINACTIVE > SYSDATE\r\n" + 
                      "          join DISTRIBUTIONPOINT DP\r\n" + 
                      "            on DV3.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n" + 
                      "          join DEPARTMENT DEP\r\n" + 
                      "            on DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\r\n" + 
                      "           and DEP.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n" + 
                      "         where DV3.DELIVERYVARIATIONS_ID = DV.DELIVERYVARIATIONS_ID) as SPECIFICPUTUPTYPE"; 
                    
      if (hasScrutiny()) {
        sqlStatement += " , DV.SCRUTINYSTATUS, " +
                        " 0, " +
                        "        (select /*+ index( PN XSPEEDPACKINGNOTE)*/" +
                        "                sum(PNL.DELIVEREDAMOUNT)" +
                        "           from PACKINGNOTE PN, PACKINGNOTELINE PNL, DISTRIBUTIONPOINT DP" +
                        "          where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID " +
                        "            and PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID " +
                        "            and DP.DISTRIBUTIONPOINT_ID = DV.Distributionpoint_Id " +
                        "            and PNL.PRODUCT_ID = DV.PRODUCT_ID " +
                        "            and PNL.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID " +
                        "            and PNL.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID " +
                        "            and PN.STATUS_ID = ?" +
                        "            and PN.DELIVERYDATE between " +
                        "(getdateforweekyear(GETABSDAYNUMBER(DV.DELIVERYDATE), cast(to_char(sysdate, 'IW') as NUMERIC), year(sysdate)) - ?)" +
                        "                                        and " +
                        "getdateforweekyear(GETABSDAYNUMBER(DV.DELIVERYDATE), cast(to_char(sysdate, 'IW') as numeric), year(sysdate))" +
                        "            and to_char(PN.DELIVERYDATE, 'D') = to_char(DV.DELIVERYDATE, 'D')) ";
      }
      boolean fromDeliveryVariations = false;
      if (sc != null) {
        co =  sc.getConditionForField("fromDeliveryVariations");        
        if (co != null){
          // Produces "<total rental qty>*<qty whose origin is not 2, or 0 without
          // scrutiny>*<lowest count sequence>", which the loop parses with splitFields.
          sqlStatement += ", (select (coalesce(sum(R.QUANTITY), 0) "+
          " ) || '*' || "+((hasScrutiny())?" coalesce(sum ( \n" +
	                "   case when R.ORIGIN <> 2 then R.QUANTITY\n" +
	                "   			else 0\n" +
	                "   end\n" +
	                "  ), 0 ) ":"0") +
	      " || '*' || coalesce (min(PLPD.COUNTSEQUENCE), 0)\n" +
          "          from PRODUCTLISTPERDISTRIBPOINT PLPD left outer join RENTALQTYADJUSTMENT R on\n" +
          "               R.PRODUCTLISTPERDISTRIBPOINT_ID =  PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n" +
          "           where  PLPD.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID\n" +
          "           and PLPD.PRODUCT_ID = DV.PRODUCT_ID\n" + 
          "           and PLPD.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID\n" +
          "           and PLPD.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID\n" +
          "           and R.ADJUSTMENTDATE <= DV.DELIVERYDATE) CIRCINVENTORY ";
          sc.removeCondition(sc.getConditionForField("fromDeliveryVariations"));
          fromDeliveryVariations = true;
        }
        else
	      sqlStatement += ", 0 || '*' || 0 || '*' " + " || (select coalesce(PLPD.COUNTSEQUENCE, 0) from PRODUCTLISTPERDISTRIBPOINT PLPD " +
          "  where PLPD.PRODUCT_ID = DV.PRODUCT_ID " +
          "    and PLPD.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID " +
          "    and PLPD.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID " +
          "     and PLPD.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID )"+
          " CIRCINVENTORY " ;        
      } //Check sc null?

      sqlStatement += " from DELIVERYVARIATIONS DV  " +
          "left outer join PLANTDEPARTMENT PD on DV.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID  " +
          "Left outer join PLANTDEPARTMENT OPD on DV.OLDPLANTDEPARTMENT_ID = OPD.PLANTDEPARTMENT_ID"+
                           " , PRODUCT P, PRODUCTSIZE PS, SIZEDEFINITION SD, FINISHINGMETHOD FM " +
                           " where "+ (filterPNnull ? " nvl(DV.PACKINGNOTE_ID, 0) = 0 and ":"") + //PN optional filter
                           (filterProcessed ? " DV.PROCESSED = 'N' and " : "") +
                             "       DV.PRODUCT_ID = P.PRODUCT_ID and DV.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and " +
                             "       DV.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and " +
                             "       PS.PRODUCT_ID = P.PRODUCT_ID and PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID " +
                             " ";
      
      if (sc != null) {
        co = sc.getConditionForField("OutstandingAmount");
        if (co != null) {
          outstandingAmountValue = co.getValue();
          // Keeps positive amounts, and negative ones only when the quantity still to be delivered
          // on the bound packing note covers them.
          sqlStatement += " and (DV.AMOUNT > 0 or " +
            " (DV.AMOUNT < 0 and " +
            " (select (sum(PNL.TOBEDELIVEREDAMOUNT) ) "+
                                                        "  from PACKINGNOTELINE PNL where " +
            " PNL.PACKINGNOTE_ID = ? and " +
            " PNL.PRODUCT_ID = DV.PRODUCT_ID and "+
            " PNL.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID and "+
            " PNL.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID)" +
            "+ DV.AMOUNT >= 0) ) ";
          sc.removeCondition(sc.getConditionForField("OutstandingAmount"));
        }
      }
      // co still holds the OutstandingAmount lookup at this point, so this tells whether its
      // placeholder was added; moving any getConditionForField call in between would break it.
      boolean outstandingAmount = co != null && sc != null;
      // The dashboard call skips the business unit filter and so sees lines of all business units.
      if (hasInternalCalc && !isCalledFromDashboard) {
        sqlStatement +=  " and (DV.PROCESSBUSINESSUNIT_ID = ? or DV.INTERNALPROCESSINGBU_ID = ?) ";
      }

      sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        //add where conditions
        sqlStatement = sqlStatement.concat(" and " + sqlWhere);
      }
      
      sqlStatement = sqlStatement.concat(" group by DV.DISTRIBUTIONPOINT_ID, DV.PRODUCT_ID, DV.SIZEDEFINITION_ID, DV.FINISHINGMETHOD_ID, DV.PACKINGNOTE_ID," +
          " DV.PROCESSED, DV.DELIVERYDATE, DV.ORIGIN, DV.UPDATERENTQTY, DV.ADDTOEXISTINGPN, DV.SOILCOUNTSUBTYPE," +
          " DV.PROCESSBUSINESSUNIT_ID, DV.INTERNALPROCESSINGBU_ID, DV.WEBORDERLINE_ID, DV.REFERENCE, DV.REASONCODE_ID, DV.ADJUSTMENTREASON_ID," +
          " DV.ENDDATE, DV.CHARGESTARTDATE, DV.SOILCOUNTDATE, DV.PRODUCTCONVERSIONCPL_ID, P.CODE, PD.CODE, PD.DESCRIPTION, OPD.CODE, OPD.DESCRIPTION, " +
          " SD.CODE, FM.CODE, PD.PLANT_ID, P.PACKINGSEQUENCE" +
          ",PS.SEQUENCENUMBER, DV.FIXEDAMOUNT, DV.SCRUTINYSTATUS, P.PUTUPTYPE, DV.DELIVERYVARIATIONS_ID ");

      sqlStatement = sqlStatement.concat(" order by P.PACKINGSEQUENCE, P.CODE, PS.SEQUENCENUMBER, SD.CODE, FM.CODE");         

      // Bind order must follow the order of the "?" placeholders in the text built above: PN
      // quantity sub-select, the two PLPC date checks, the scrutiny status and day window, the
      // outstanding amount, the two business unit ids, and finally the generic where conditions.
      // Adding a placeholder anywhere means adding its bind at the matching position here.
      stmt = con.prepareStatement(sqlStatement);
      
      // the packing note of the PN quantity sub-select comes first in the select list
      if (calcDelOnPN) {
        if (calcDelOnPNValue == null)
          stmt.setNull(bindIndex++, Types.NUMERIC);
        else
          stmt.setObject(bindIndex++, calcDelOnPNValue);
      }
      stmt.setDate(bindIndex++, java.sql.Date.valueOf(LocalDate.now()));
      stmt.setDate(bindIndex++, java.sql.Date.valueOf(LocalDate.now()));
      if (hasScrutiny()) {
        stmt.setLong(bindIndex++, statusPNProcessed);
        stmt.setLong(bindIndex++, 7L * getWeekAvgQtyPerDaySystemSetting());
      }
      
      if (outstandingAmount) {
        if (outstandingAmountValue == null)
          stmt.setNull(bindIndex++, Types.NUMERIC);
        else
          stmt.setObject(bindIndex++, outstandingAmountValue);
      }
      
      if (hasInternalCalc && !isCalledFromDashboard) {
        stmt.setLong(bindIndex++, getSession().getCurrentBusinessUnit().getID());
        stmt.setLong(bindIndex++, getSession().getCurrentBusinessUnit().getID());
      }     
      
      if(sqlWhere != null)
        doBindVariables(bindIndex, stmt, sc);
      
      rs = stmt.executeQuery();
      // rs.getFetchSize() is only used as the initial capacity; the list grows as needed.
      al = new ArrayList<DeliveryVariations>(rs.getFetchSize());
      Date today = java.sql.Date.valueOf(LocalDate.now());
      while (rs.next()) {
        // Columns are read by position, so every read below must match the select list exactly,
        // including the optional blocks, which are appended in the same order: average quantity,
        // PN quantity, count sequence, PLPC field, plant, putup type, scrutiny columns,
        // CIRCINVENTORY.
        i = 1;
        noDV = rs.getInt(i++);
        id = rs.getLong(i++);
        dv = new DeliveryVariations(id);
        // Marks rows that merge several delivery variation lines; the id is the highest of them.
        dv.setMultipleDVLines(noDV > 1);
        pnid = rs.getLong(i++);
        if (!rs.wasNull())
          dv.setPackingNote(new PackingNote(pnid));        
        dv.setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
        product = new Product(rs.getLong(i++));
        size = new ProductSize(rs.getLong(i++));
        fin = new FinishingMethod(rs.getLong(i++));
        dv.setDeliveryDate(rs.getDate(i++));
        dv.setOrigin(rs.getInt(i++));
        dv.setAmount(rs.getInt(i++));
        // Keeps the loaded amount so later edits can be compared against it.
        dv.setOriginalAmount(dv.getAmount());
        dv.setFixedAmount("Y".equals(rs.getString(i++)));
        dv.setReference(rs.getString(i++));
        dv.setProcessed("Y".equals(rs.getString(i++)));
        cnid = rs.getLong(i++);
        if (!rs.wasNull()) {
          dv.setCauseNote(new PackingNote(cnid));
          genericLoadInfo(dv.getCauseNote());
        }
        dv.setUpdateRentQty("Y".equals(rs.getString(i++)));
        dv.setAddToExistingPN("Y".equals(rs.getString(i++)));
        long id15 = rs.getLong(i++);
        if (!rs.wasNull()) {
          dv.setAdjustmentReason(new ReasonCode(id15));
          genericLoadInfo(dv.getAdjustmentReason());
        }
        dv.setSystemUserID(rs.getLong(i++));
        dv.setTimestamp(rs.getTimestamp(i++));
        dv.setEndDate(rs.getDate(i++));
        dv.setSoilCountSubType(rs.getInt(i++));
        long processingBuID = rs.getLong(i++);
        if (!rs.wasNull())
          dv.setProcessingBusinessUnit(fillBusinessUnitInfo(processingBuID));
        long internalBuID = rs.getLong(i++);
        if (!rs.wasNull())
          dv.setInternalBusinessUnit(fillBusinessUnitInfo(internalBuID));
      
        product.setCode(rs.getString(i++));
        product.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(i++)));
        size.setCode(rs.getString(i++));
        size.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(i++)));
        fin.setCode(rs.getString(i++));
        fin.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(i++)));
        dv.setFinishingMethod(fin);

        product.setPackingSequence(rs.getInt(i++));
        dv.setProduct(product);
        size.setSequenceNumber(rs.getShort(i++));
        dv.setSizeDefinition(size);
        // When there is no web order line, the web order number column is still in the select list
        // and has to be skipped so the index stays aligned.
        long weborderLineID = rs.getLong(i++);
        if (!rs.wasNull()) {
          long webOrderNumber = rs.getLong(i++);
          dv.setWebOrderLine(new WebOrderLine(weborderLineID));
          dv.getWebOrderLine().setWebOrder(new WebOrder(-1L));
          dv.getWebOrderLine().getWebOrder().setWebOrderNumber(webOrderNumber);
        }
        else
          i++;
        
        // A null plant department still occupies its code and description columns, hence the two
        // extra increments.
        long idPlantDepartment = rs.getLong(i++);
        if (rs.wasNull()) {
          i++;
          i++;
        } else {
          dv.setPlantDepartment(new PlantDepartment(idPlantDepartment));
          dv.getPlantDepartment().setCode(rs.getString(i++));
          dv.getPlantDepartment().setDescription(rs.getString(i++));
        }
        
        // Same column skipping as for the plant department: id, code and description always come
        // as a triple.
        long idOldPlantDepartment = rs.getLong(i++);
        if (rs.wasNull()) {
          i++;
          i++;
        } else {
          dv.setOldPlantDepartment(new PlantDepartment(idOldPlantDepartment));
          dv.getOldPlantDepartment().setCode(rs.getString(i++));
          dv.getOldPlantDepartment().setDescription(rs.getString(i++));
        }
        
        long reasonCodeId = rs.getLong(i++);
        if (!rs.wasNull()) {
          dv.setReasonCode(new ReasonCode(reasonCodeId));
          genericLoadInfo(dv.getReasonCode());
        }
        
        dv.setChargeStartDate(rs.getDate(i++));
        dv.setSoilCountDate(rs.getDate(i++));
        id = rs.getLong(i++);
        if (!rs.wasNull()) {
          dv.setProductConversionCPL(new ProductConversionCPL(id));
          // The id comes from the result set as a long, so concatenating it into the SQL only
          // inserts digits.
          String remark = (String) selectOneColumnGeneric("select PCCPL.REMARK " +
              "  from PRODUCTCONVERSIONCPL PCCPL " +
              " where PCCPL.PRODUCTCONVERSIONCPL_ID = " + id);
          dv.getProductConversionCPL().setRemark(remark);
        }
        if (bIntcalculateAvgQty && calculateAvgQty) {
          deliveryQty = rs.getInt(i++);
          nrDelDates = rs.getInt(i++);
          // Integer division, e.g. 25 delivered over 4 dates gives 6; no delivery dates leaves the
          // average unset.
          if (nrDelDates > 0)
            dv.setAvgDeliveredQty(deliveryQty / nrDelDates);
        }
        
        if(calcDelOnPN) {
        	dv.setDelOnPNL(rs.getInt(i++));
          // The net quantity is what the packing note will deliver plus this variation; e.g. 10 on
          // the PN and an amount of -3 gives 7.
          dv.setNetQty(dv.getDelOnPNL() + dv.getAmount());
        }
        
        dv.setCountSequence(rs.getShort(i++));
        
        // "<PRODUCTLISTPERCUSTOMER_ID> <CHARGEWASHESONLYFORCOG>"
        String commonField = rs.getString(i++);
        // The field is "<PRODUCTLISTPERCUSTOMER_ID> <CHARGEWASHESONLYFORCOG>", e.g. "1234 3" gives
        // plpcID 1234 and chargeWashes 3; a null result means no active customer product list
        // entry was found.
        if (commonField != null && commonField.trim().length() > 0) {
          long plpcID = Long.parseLong(commonField.subSequence(0, commonField.indexOf(' ')).toString());
          int chargeWashes = Integer.parseInt(commonField.subSequence(commonField.indexOf(' ') + 1, commonField.length()).toString());
          ArrayList prices = pdProductListPerCustomer.getPrices(plpcID, dv.getProduct().getID(),
                                                                dv.getSizeDefinition().getID(),
                                                                dv.getFinishingMethod().getID(), today);
          // A price of -1.0 marks an absent price; with both absent the price stays null. For
          // chargeWashes 1 having both prices yields -1, otherwise the one present is used; 3
          // takes the first price, any other value the second.
          if (((Double) prices.get(0)).doubleValue() == -1.0 &&
              ((Double) prices.get(1)).doubleValue() == -1.0)
            dv.setPrice(null);
          else
            if (chargeWashes == 1)
              if (((Double) prices.get(0)).doubleValue() != -1.0 &&
                  ((Double) prices.get(1)).doubleValue() != -1.0)
                dv.setPrice(-1d);
              else
                if (((Double) prices.get(0)).doubleValue() != -1.0)
                  dv.setPrice((Double)prices.get(0));
                else
                  dv.setPrice((Double)prices.get(1));
            else
              if (chargeWashes == 3)
                dv.setPrice((Double)prices.get(0));
              else
                dv.setPrice((Double)prices.get(1));
        }
        long plantId = rs.getLong(i++);
        // Without a workstation plant, or without a plant department on the line, the line counts
        // as belonging to the same plant.
        if (rs.wasNull() || plantIdOfWorkstationPlantDepartment < 0) {
          dv.setSamePlantAsPlantDepartmentFromWorkstation(true);
        } else {
          dv.setSamePlantAsPlantDepartmentFromWorkstation(plantIdOfWorkstationPlantDepartment == plantId);
        }
        // The sub-select returns 2 when the customer-specific putup type is bulk, or when it is 0
        // and the product's own putup type is bulk; everything else returns 0.
        dv.setProductPutupTypeBulk(rs.getInt(i++) == 2);
        if (hasScrutiny()) {
          dv.setScrutinyStatus(rs.getInt(i++));
          dv.setPermanentCircInv(rs.getInt(i++));
          // The summed delivered quantity covers 7 * setting days, so dividing by the setting
          // gives a weekly average; e.g. 70 over a setting of 2 gives 35. A zero setting skips the
          // read, and since this is the last scrutiny column nothing after it is shifted.
          int weekAvgQtyPerDay = getWeekAvgQtyPerDaySystemSetting();
          if (weekAvgQtyPerDay != 0)
            dv.setAverageLastXWeeks((int)Math.round(rs.getDouble(i++) / weekAvgQtyPerDay));
        }

        // CIRCINVENTORY: "<rental qty>*<permanent circ. inventory>*<count sequence>"
        if(fromDeliveryVariations)
        {
          // CIRCINVENTORY is always selected when sc is set, but it is only parsed when the
          // dashboard flag "fromDeliveryVariations" asked for the rental adjustment totals; e.g.
          // "12*10*3" sets rental qty 12, permanent circ. inventory 10 and count sequence 3. A
          // value that does not match the pattern leaves these fields unchanged.
          int j = i++;
          String s = rs.getString(j);
          Matcher m = splitFields.matcher(s);
          if (m.matches()) {
            // This overrides the permanent circulating inventory read from the scrutiny columns
            // and the count sequence read earlier.
            dv.setRqaDTO(ABSNumberUtils.toInt(m.group(1), 0));
            dv.setPermanentCircInv(ABSNumberUtils.toInt(m.group(2), 0));
            dv.setCountSequence(Short.parseShort(m.group(3)));
          }
        }
        if(isShowDelVarBillingMethod)
        {
          long customerID = -1;
          // The lookup statement is prepared once before the loop and re-executed per line with
          // only the delivery variation id bound.
          stmt1.setLong(1, dv.getID());
          rs1 = stmt1.executeQuery();
          if (rs1.next()) {
            customerID = rs1.getLong(1);
          }
          if(dv.getProduct() != null &&
              dv.getSizeDefinition() != null && 
              dv.getFinishingMethod() != null && 
              dv.getDeliveryDate() != null && customerID != -1)
          {
            try {
              int billingMethod = pdProductListPerCustomer.getPLPCBillingMethod(customerID, dv.getProduct().getID(), dv.getSizeDefinition().getID(), 
              		dv.getFinishingMethod().getID(), dv.getDeliveryDate());
              dv.setBillingMethod(billingMethod);
            } catch (Exception ex) {
              ExceptionHandlerServer.handle(ex);
            }
            
            // rs1 is closed only inside this branch; a result set left open is closed by the next
            // executeQuery on the same statement or in finally.
            DbUtils.close(rs1);
          }
        }
        al.add(dv);
      }    
    }
    catch (SQLException e) {
      // SQL errors go to the handler, and whatever has been loaded so far is returned, or null if
      // the failure came before the list was created.
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
      DbUtils.close(rs1, stmt1);
      }
    return al;
  }
  
}
