package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.scan.ScanAndCount;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItemProcessor implements IPersistenceDelegateBasic {
  
  private PDSizeDefinition pdSizeDefinition;
  protected AppServerCache appServerCache;
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
  
  public List getScansAndCountsPerDistributionPoint(SelectionCriteria conditions)
    throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    boolean hasLSTCustom = systemSettingsAndModulesMgr.hasModule(ABSModules.LSTCUSTOM);
    boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
    int maxCompletenessDays = getIntValueForSystemSetting("MAXCOMPLETENESSDAYS");
    int depositStockInCc = getIntValueForSystemSetting("DEPOSITSTOCKINCC");
    int ssNODELIVERYOFREJECTS = getIntValueForSystemSetting("NODELIVERYOFREJECTS");
    // Stays -1 if the status lookup fails, so the packing note subqueries then match no
    // in-progress packing note and only rows without one (nvl 0) are counted.
    long statusPackingNoteInProgress = -1;
    
    try {
      statusPackingNoteInProgress = appServerCache.getStatusID("PN", "20",
                                                                ServerSessionMgr.getCurrentSession().getLocale());
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "Error reading status in progress!");
    }
    
    // When DEPOSITSTOCKINCC is 1, stay number 37 is excluded from the planned delivery branch of
    // scansIN.
    boolean skipDepositStockItems = (depositStockInCc == 1);
    // Items whose last inscan is older than MAXCOMPLETENESSDAYS before today are left out of
    // scansIN unless they were never scanned in. Example: with 14 days, today minus 14 days is the
    // cutoff.
    Date minimumInscanDate =
      Date.valueOf(LocalDate.now().minusDays(maxCompletenessDays));
    
    Date dateOfNextDelivery = null;
    int dayNo = 0;
    
    long sizeStarID = pdSizeDefinition.getSizeStarID();
    
    // -1 marks a criterion that was not supplied; it is still bound as a value, so the queries
    // match no row for it.
    long customerID = -1;
    long deliveryPointID = -1;
    long distributionPointID = -1;
    long processingPlantID = -1;
    long processingBusinessUnitID = -1;
    long processingPlantDepartmentID = -1;
    long internalPlantID = -1;
    long internalBusinessUnitID = -1;
    long internalPlantDepartmentID = -1;
    
    if (conditions != null) {
      SelectionCriteria.ConditionObject co = null;
      co = conditions.getConditionForField("CUSTOMER_ID");
      if (co != null) {
        customerID = ((Long)co.getValue()).longValue();
      }
      co = conditions.getConditionForField("DISTRIBUTION_POINT_ID");
      if (co != null) {
        distributionPointID = ((Long)co.getValue()).longValue();
      }
      co = conditions.getConditionForField("DELIVERY_POINT_ID");
      if (co != null) {
        deliveryPointID = ((Long)co.getValue()).longValue();
      }
      co = conditions.getConditionForField("NEXT_DELIVERY_DATE");
      if (co != null) {
        dateOfNextDelivery = ((Date)co.getValue());
      }
      // The day number is only needed for the customer delivery day filter; with no delivery date
      // it stays 0.
      if (dateOfNextDelivery != null) {
        dayNo = ABSDateUtils.getABSDayOfWeek(dateOfNextDelivery);
      }
      
      co = conditions.getConditionForField("PROCESSING_BUSINESSUNIT_ID");
      if (co != null) {
        processingBusinessUnitID = ((Long)co.getValue()).longValue();
      }
      co = conditions.getConditionForField("PROCESSING_PLANT_ID");
      if (co != null) {
        processingPlantID = ((Long)co.getValue()).longValue();
      }
      
      co = conditions.getConditionForField("PROCESSING_PLANTDEPARTMENT_ID");
      if (co != null) {
        processingPlantDepartmentID = ((Long)co.getValue()).longValue();
      }
      
      // Internal plant, business unit and department are only read with the INTERNALCALC module;
      // otherwise they stay -1.
      if (hasInternalCalc) {
        co = conditions.getConditionForField("INTERNAL_PLANT_ID");
        if (co != null) {
          internalPlantID = ((Long)co.getValue()).longValue();
        }
        
        co = conditions.getConditionForField("INTERNAL_BUSINESSUNIT_ID");
        if (co != null) {
          internalBusinessUnitID = ((Long)co.getValue()).longValue();
        }
        
        co = conditions.getConditionForField("INTERNAL_PLANTDEPARTMENT_ID");
        if (co != null) {
          internalPlantDepartmentID = ((Long)co.getValue()).longValue();
        }
      }
    }
    int deliveryDateDetermination = -1;
    try {
      deliveryDateDetermination =
        systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting DELIVERYDETERMINATION");
    }
    
    try {
      // Any DELIVERYDETERMINATION value other than 1, including -1 when reading the setting
      // failed, joins customerdeliveryday and limits scansIN to the customer's delivery day.
      boolean checkOnCustomerDelivery = (deliveryDateDetermination != 1);
      String sqlStatementColumns =
        "SELECT PLPC.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, \n" +
        "       PLPC.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, FINISHINGMETHOD_DESC.DESCRIPTION, \n" +
        "       SIZEDEFINITION.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, SIZEDEFINITION_DESC.DESCRIPTION, \n";
      String sqlStatementTables =
        " FROM PRODUCTLISTPERCUSTOMER PLPC \n" +
        "      , PRODUCT LEFT OUTER JOIN PRODUCT_DESC ON PRODUCT_DESC.PRODUCT_ID = PRODUCT.PRODUCT_ID and LANGUAGE_ID = ? \n" +
        "      , SIZEDEFINITION LEFT OUTER JOIN SIZEDEFINITION_DESC ON  SIZEDEFINITION_DESC.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID and LANGUAGE_ID = ? \n" +
        "      , FINISHINGMETHOD LEFT OUTER JOIN FINISHINGMETHOD_DESC ON FINISHINGMETHOD_DESC.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID and LANGUAGE_ID = ? \n" +
        "      , ";
      // Shared by every query. A product line with the size star is used for every size that has
      // no line of its own active by the delivery date; a line with a specific size only matches
      // that size. TYPEOFMERCHANDISE 3 and 5 are excluded by the bound values.
      String sqlStatementWhere =
        " where PLPC.CUSTOMER_ID = ? \n" +
        "       and PLPC.DATEACTIVE <= ? \n" +
        "       AND PLPC.DATEINACTIVE > ? \n" +
        "       AND PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" +
        "       AND PRODUCT.TYPEOFMERCHANDISE != ? \n" +
        "       AND PRODUCT.TYPEOFMERCHANDISE != ? \n" +
        "       AND PLPC.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID \n" +
        "       AND ( (PLPC.SIZEDEFINITION_ID = ? \n" +
        "              and \n" +
        "              not exists (select PLPC2.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC2 where \n" +
        "                          PLPC2.CUSTOMER_ID = PLPC.CUSTOMER_ID AND \n" +
        "                          PLPC2.PRODUCT_ID = PLPC.PRODUCT_ID AND \n" +
        "                          PLPC2.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID AND \n" +
        "                          PLPC2.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID AND \n" +
        "                          PLPC2.DATEACTIVE <= ?) \n" +
        "             ) \n" +
        "            or \n" +
        "             (PLPC.SIZEDEFINITION_ID != ? and " +
        "PLPC.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID) \n" +
        "           ) \n";
      if (hasInternalCalc) {
        sqlStatementWhere +=
            "       AND EXISTS (SELECT ca.processbusinessunit_id \n" +
            "                   FROM customeractivities ca, productgroup pg, product p \n" +
            "                   WHERE ca.customer_id = PLPC.CUSTOMER_ID \n" +
            "                         AND ca.activity_id = pg.activity_id \n" +
            "                         AND pg.productgroup_id = p.productgroup_id \n" +
            "                         AND p.product_id = PLPC.PRODUCT_ID \n" +
            "                         AND ca.processbusinessunit_id = ? \n" +
            "                         AND ca.internalprocessingbu_id = ?) \n";
        }
      // Ends with AND so that each query appends its own table-specific conditions directly.
      sqlStatementWhere += "       AND ";
      
      String sqlStatementGroupBY =
        " GROUP BY PLPC.PRODUCT_ID, PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION \n" +
        "          , PLPC.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, FINISHINGMETHOD_DESC.DESCRIPTION \n" +
        "          , SIZEDEFINITION.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, SIZEDEFINITION_DESC.DESCRIPTION, PRODUCT.Uniquepoolitem \n";
      String sqlStatementOrderBY = " ORDER BY PRODUCT.CODE, SIZEDEFINITION.CODE, FINISHINGMETHOD.CODE ";
      
      // Column 10 of every query is the amount and column 11 the unique pool flag; the read loops
      // rely on these positions.
      String sqlCountsIN =
        sqlStatementColumns +
        "SUM(DV.AMOUNT) countsIN, PRODUCT.Uniquepoolitem \n" +
        sqlStatementTables +
        " DELIVERYVARIATIONS DV \n" +
        sqlStatementWhere +
        " (nvl(DV.PACKINGNOTE_ID, 0) IN \n" +
        "         (select 0 from dual \n" +
        "           UNION ALL \n" +
        "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n" +
        "                AND PN2.ORIGIN = 2 \n" +
        "                AND PN2.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID \n" +
        "                AND PN2.DELIVERYDATE = ?) \n" +
        "         ) \n" +
        "       AND DV.DELIVERYDATE <= ? \n" +
        "       AND DV.AMOUNT > 0 \n" +
        "       AND DV.DISTRIBUTIONPOINT_ID = ? \n" +
        "       AND DV.PRODUCT_ID = PLPC.PRODUCT_ID \n" +
        "       AND DV.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
        "       AND DV.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
        "       AND (DV.ORIGIN = ? OR DV.ORIGIN = ?) \n";
      if(ssNODELIVERYOFREJECTS == 1) {
        sqlCountsIN += "       AND DV.SOILCOUNTSUBTYPE <> ? \n";
      }
      // Processed variations without a packing note are excluded because they are no longer open.
      sqlCountsIN += 
        "  AND DV.SOILCOUNTSUBTYPE <> ? " +
        "and not (DV.PROCESSED = 'Y' and nvl(DV.PACKINGNOTE_ID, 0) = 0) \n";
      // Built like sqlCountsIN; the plant department filter is added below for both
      String sqlPoolScansIN =
        sqlStatementColumns +
        " SUM(DV.AMOUNT) poolScansIN \n" +
        sqlStatementTables +
        " DELIVERYVARIATIONS DV \n" +
        sqlStatementWhere +
        " (nvl(DV.PACKINGNOTE_ID, 0) IN \n" +
        "         (select 0 from dual \n" +
        "           UNION ALL \n" +
        "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n" +
        "                AND PN2.ORIGIN = 2 \n" +
        "                AND PN2.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID \n" +
        "                AND PN2.DELIVERYDATE = ?) \n" +
        "         ) \n" +
        "       AND DV.DELIVERYDATE <= ? \n" +
        "       AND DV.AMOUNT > 0 \n" +
        "       AND DV.DISTRIBUTIONPOINT_ID = ? \n" +
        "       AND DV.PRODUCT_ID = PLPC.PRODUCT_ID \n" +
        "       AND DV.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
        "       AND DV.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
        "       AND ((DV.ORIGIN = ? AND DV.SOILCOUNTSUBTYPE = ?) OR DV.ORIGIN = ?) \n";
      //hasInternalCalc is false
      if(!hasInternalCalc) {
        if(processingPlantDepartmentID > 0) {
          sqlCountsIN += 
            "       AND (NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 " +
            "OR (DV.PLANTDEPARTMENT_ID = ?) ) \n";
          sqlPoolScansIN += 
            "       AND (NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 " +
            "OR (DV.PLANTDEPARTMENT_ID = ?) ) \n";
        } else {
          sqlCountsIN += 
            " AND ( \n" +
            "  NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 \n" +
            "    OR \n" +
            "  (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n" +
            "     ) \n";
          sqlPoolScansIN += 
            " AND ( \n" +
            "  NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 \n" +
            "    OR \n" +
            "  (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n" +
            "     ) \n";
        }
      } else {//hasInternalCalc is true
        if(internalPlantDepartmentID > 0) {
          sqlCountsIN += "       AND DV.PLANTDEPARTMENT_ID = ? \n";
          sqlPoolScansIN += "       AND DV.PLANTDEPARTMENT_ID = ? \n";
        } else {
          sqlCountsIN += "       AND (? = (SELECT pd.plant_id " + 
                         "FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n";
          sqlPoolScansIN += "       AND (? = (SELECT pd.plant_id " + 
                            "FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n";
        }
      }
      sqlCountsIN += sqlStatementGroupBY + sqlStatementOrderBY;
      sqlPoolScansIN += sqlStatementGroupBY + sqlStatementOrderBY;
      
      String sqlCountsOUT =
        sqlStatementColumns +
        "(SUM(CCD.QUANTITY) + SUM(CCD.QUANTITYCOG)) countsOUT, PRODUCT.Uniquepoolitem \n" +
        sqlStatementTables +
        " CLEANCOUNTDELIVERY CCD \n" +
        sqlStatementWhere +
        " (nvl(CCD.PACKINGNOTE_ID, 0) IN \n" +
        "         (select 0 from dual \n" +
        "          UNION ALL \n" +
        "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n" +
        "                AND PN2.ORIGIN = 2 \n" +
        "                AND PN2.DISTRIBUTIONPOINT_ID = CCD.DISTRIBUTIONPOINT_ID \n" +
        "                AND PN2.DELIVERYDATE = ?) \n" +
        "       ) \n" +
        "       AND CCD.DELIVERYDATE <= ? \n" +
        "       AND CCD.DISTRIBUTIONPOINT_ID = ? \n" +
        "       AND CCD.PRODUCT_ID = PLPC.PRODUCT_ID \n" +
        "       AND CCD.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
        "       AND CCD.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
        sqlStatementGroupBY +
        sqlStatementOrderBY;
      
      String sqlScansIN =
        sqlStatementColumns +
        " COUNT(DISTINCT UINP.UNIQUEITEM_ID) scansIN, PRODUCT.Uniquepoolitem \n" +
        sqlStatementTables +
        " UNIQUEITEMNONPOOL UINP \n" +
        "      , UNIQUEITEM UI " +
        (checkOnCustomerDelivery ? ", customerdeliveryday cdd \n" : "") +
        "      , WEARER left outer join flag f1 on f1.flag_id = WEARER.flag_id and f1.includeincompletnesscheck = 'N' \n" +
        "      , STAY \n" +
        "      , WEAREREMPLOYMENT WEMP left outer join (LOCKER left outer join DELIVERYPOINT DP2 on LOCKER.DELIVERYPOINT_ID = DP2.DELIVERYPOINT_ID) \n" +
        "                                  on LOCKER.LOCKER_ID = WEMP.LOCKER_ID \n" +
        "                              left outer join (GARMENTDISPENSER left outer join DELIVERYPOINT DP3 on " +
        "GARMENTDISPENSER.DELIVERYPOINT_ID = DP3.DELIVERYPOINT_ID) \n" +
        "                                  on GARMENTDISPENSER.GARMENTDISPENSER_ID = WEMP.GARMENTDISPENSER_ID \n" +
        "                              left outer join flag f2 on f2.flag_id = WEMP.flag_id and f2.includeincompletnesscheck = 'N' \n" +
        sqlStatementWhere +
        " UI.BUSINESSUNIT_ID = ? \n" +
        "       AND UI.STAY_ID = STAY.STAY_ID \n" +
        "       AND STAY.STAYTYPE = ? \n" +
        "       AND UI.STATUS_ID in (?, ?) \n" +
        "       AND (UI.STAY_ID = ? \n" +
        "              OR \n" +
        "            (UI.PLANNEDDELIVERYDATE <= ? \n" +
        "             AND STAY.STAYNR >= 30 AND STAY.STAYNR <= 99 \n" +
        (skipDepositStockItems ? "             AND STAY.STAYNR <> 37 \n" :
                                 "") +
        "             AND STAY.STAYNR <> 36) \n" +
        (hasLSTCustom ? " or (STAY.STAY_ID = ? and UI.STATUS_ID in( ?,?))" :
                        "") +
        "           ) \n" +
        "       AND UI.PRODUCT_ID = PLPC.PRODUCT_ID \n" +
        "       AND UI.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
        "       AND UI.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
        "       AND UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID \n" +
        "       AND UINP.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID \n" +
        "       AND WEMP.DISTRIBUTIONPOINT_ID = ? \n" +
        "       AND (WEMP.DELIVERYPOINT_ID = ? OR DP2.DELIVERYPOINT_ID = ? OR DP3.DELIVERYPOINT_ID = ?) \n" +
        "       AND (UI.LASTINSCANDATE >= ? OR nvl(UI.LASTINSCANDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) \n" +
        "       AND not exists " +
        "(SELECT Z.UNIQUEITEM_ID FROM UNIQUEITEMFLAG Z, flag fl WHERE z.flag_id = fl.flag_id and \n" +
        "                       fl.includeincompletnesscheck = 'N' and Z.STARTDATE <= ? and z.uniqueitem_id = ui.uniqueitem_id) \n" +
        (checkOnCustomerDelivery ?
           "       AND cdd.customer_id = ? \n" +
           "       AND cdd.deliverytype <> 'P' \n" +
           "       AND cdd.typeofmerchadise = 2 \n" +
           "       AND cdd.day_id = ? \n" :
           "") +
        "       AND WEMP.WEARER_ID = WEARER.WEARER_ID \n" +
        "       AND (nvl(WEARER.FLAGSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or WEARER.FLAGSTARTDATE > ? ) \n" +
        "       AND (nvl(WEMP.FLAGSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or WEMP.FLAGSTARTDATE > ? ) \n" +
        sqlStatementGroupBY +
        sqlStatementOrderBY;
      
      int plantDepartmentSelection = 0;
      // Selection 4 is used when an internal plant is given without an internal plant department;
      // the helper builds and binds the filter for the three delivery scan queries from this
      // value.
      if (internalPlantID != -1 && internalPlantDepartmentID == -1) {
        plantDepartmentSelection = 4;
      }
      String sqlScansOUT =
        sqlStatementColumns +
        "COUNT(DISTINCT ds.uniqueitem_link_id) scansOUT, PRODUCT.Uniquepoolitem \n" +
        sqlStatementTables +
        " DELIVERYSCAN DS \n" +
        sqlStatementWhere +
        " (nvl(DS.PACKINGNOTE_ID, 0) IN \n" +
        "         (select 0 from dual \n" +
        "           UNION ALL \n" +
        "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n" +
        "                AND PN2.ORIGIN =  2\n" +
        "                AND PN2.DISTRIBUTIONPOINT_ID = DS.DISTRIBUTIONPOINT_LINK_ID \n" +
        "                AND PN2.DELIVERYPOINT_ID = DS.DELIVERYPOINT_LINK_ID \n" +
        "                AND PN2.DELIVERYDATE = ? " +
        "\n" +
        ") \n" +
        "       ) \n" +
        PDUniqueItemHelper.getSqlForPlantDepartmentFilter("DS.PLANTDEPARTMENT_ID", 
                                                          hasInternalCalc, 
                                                          internalPlantDepartmentID, 
                                                          processingPlantDepartmentID, 
                                                          plantDepartmentSelection) + "\n" +
        (hasInternalCalc ? "       AND DS.INTERNALPROCESSINGBU_ID = ? \n" : "") +
        "       AND DS.DELIVERYPOINT_LINK_ID = ? \n" +
        "       AND DS.DISTRIBUTIONPOINT_LINK_ID = ? \n" +
        "       AND DS.PRODUCT_LINK_ID = PLPC.PRODUCT_ID \n" +
        "       AND DS.SIZEDEFINITION_LINK_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
        "       AND DS.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
        "       AND  (ds.outscannodelivery = 0 or ds.outscannodelivery = 2 )" +
        "        AND NVL( DS.planneddeliverydate, ? ) <= ? \n" +
        "       AND DS.CUSTOMER_LINK_ID=PLPC.CUSTOMER_ID \n" +
        "       AND DS.BUSINESSUNIT_ID=? \n" +
        sqlStatementGroupBY + sqlStatementOrderBY;
      
      String sqlScansOUT_IN =
        sqlStatementColumns +
        " COUNT(distinct ds.uniqueitem_link_id) scansOUT, PRODUCT.Uniquepoolitem \n" +
        sqlStatementTables +
        " DELIVERYSCAN DS \n" +
        ", uniqueitem uitm, STAY PR \n" +
        sqlStatementWhere +
        " (nvl(DS.PACKINGNOTE_ID, 0) IN " +
        "         (select 0 from dual \n" +
        "           UNION ALL \n" +
        "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n" +
        "                AND PN2.ORIGIN = 2 \n" +
        "                AND PN2.DISTRIBUTIONPOINT_ID = DS.DISTRIBUTIONPOINT_LINK_ID \n" +
        "                AND PN2.DELIVERYPOINT_ID = DS.DELIVERYPOINT_LINK_ID \n" +
        "                AND PN2.DELIVERYDATE = ? " +
        "\n" +
        ") \n" +
        "       ) \n" +
        PDUniqueItemHelper.getSqlForPlantDepartmentFilter("DS.PLANTDEPARTMENT_ID", 
                                                          hasInternalCalc, 
                                                          internalPlantDepartmentID, 
                                                          processingPlantDepartmentID, 
                                                          plantDepartmentSelection) + "\n" +
        (hasInternalCalc ? "       AND DS.INTERNALPROCESSINGBU_ID = ? \n" : "") +
        "       AND DS.DELIVERYPOINT_LINK_ID = ? \n" +
        "       AND DS.DISTRIBUTIONPOINT_LINK_ID = ? \n" +
        "       AND DS.PRODUCT_LINK_ID = PLPC.PRODUCT_ID \n" +
        "       AND DS.SIZEDEFINITION_LINK_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
        "       AND DS.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
        "       AND DS.Uniqueitem_Link_Id = uitm.uniqueitem_id \n" +
        "       AND uitm.Prevstay_Id = PR.STAY_ID \n" +
        "       AND PR.STAYNR >= 30 \n" +
        "        AND NVL( DS.planneddeliverydate, ? ) <= ? \n" +
        "       AND DS.CUSTOMER_LINK_ID=PLPC.CUSTOMER_ID \n" +
        "       AND DS.BUSINESSUNIT_ID=? \n" +
        sqlStatementGroupBY + sqlStatementOrderBY;
      String sqlScansOUTPOOL =
        sqlStatementColumns +
        "COUNT( DISTINCT ds.uniqueitem_link_id) scansOUT, PRODUCT.Uniquepoolitem \n" +
        sqlStatementTables +
        " DELIVERYSCAN DS \n" +
        sqlStatementWhere +
        " nvl(DS.WEAREREMPLOYMENT_LINK_ID, 0) = 0 AND " +
        " (nvl(DS.PACKINGNOTE_ID, 0) IN \n" +
        "         (select 0 from dual \n" +
        "           UNION ALL \n" +
        "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 WHERE PN2.STATUS_ID = ? \n" +
        "                AND PN2.ORIGIN =  2\n" +
        "                AND PN2.DISTRIBUTIONPOINT_ID = DS.DISTRIBUTIONPOINT_LINK_ID \n" +
        "                AND PN2.DELIVERYPOINT_ID = DS.DELIVERYPOINT_LINK_ID \n" +
        "                AND PN2.DELIVERYDATE = ? " +
        "\n" +
        ") \n" +
        "       ) \n" +
        PDUniqueItemHelper.getSqlForPlantDepartmentFilter("DS.PLANTDEPARTMENT_ID", 
                                                          hasInternalCalc, 
                                                          internalPlantDepartmentID, 
                                                          processingPlantDepartmentID, 
                                                          plantDepartmentSelection) + "\n" +
        (hasInternalCalc ? "       AND DS.INTERNALPROCESSINGBU_ID = ? \n" : "") +
        "       AND DS.DELIVERYPOINT_LINK_ID = ? \n" +
        "       AND DS.DISTRIBUTIONPOINT_LINK_ID = ? \n" +
        "       AND DS.PRODUCT_LINK_ID = PLPC.PRODUCT_ID \n" +
        "       AND DS.SIZEDEFINITION_LINK_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n" +
        "       AND DS.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
        "       AND  (ds.outscannodelivery = 0 or ds.outscannodelivery = 2 )" +
        "         AND NVL( DS.planneddeliverydate, ? ) <= ? \n" +
        "       AND DS.CUSTOMER_LINK_ID=PLPC.CUSTOMER_ID \n" +
        "       AND DS.BUSINESSUNIT_ID=? \n" +
        sqlStatementGroupBY + sqlStatementOrderBY;
      
      // Each step merges its results into al by product line, so the order of the steps matters:
      // the scansOUT step needs scansOUTandIn already filled in to avoid counting the same item
      // twice.
      al = new ArrayList();
      // get countsIN
      stmt = con.prepareStatement(sqlCountsIN);
      // Parameters must be bound in exactly the order the placeholders appear in sqlCountsIN:
      // three language IDs for the description joins, then the shared WHERE part, then the
      // optional internal calc pair, the packing note subquery, the date, distribution point,
      // origins, soil count subtypes and the plant department filter. Adding or moving a
      // placeholder in the SQL requires the same change here.
      int index = 1;
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, customerID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setInt(index++, 3);
      stmt.setInt(index++, 5);
      stmt.setLong(index++, sizeStarID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, sizeStarID);
      if (hasInternalCalc) {
        stmt.setLong(index++, processingBusinessUnitID);
        stmt.setLong(index++, internalBusinessUnitID);
      }
      stmt.setLong(index++, statusPackingNoteInProgress);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, distributionPointID);
      stmt.setInt(index++, 1);
      stmt.setInt(index++, 5);
      // This placeholder exists only when NODELIVERYOFREJECTS is 1; binding it otherwise would
      // shift every later index by one.
      if(ssNODELIVERYOFREJECTS == 1){
        stmt.setInt(index++, 3);
      }
      // Binds the SOILCOUNTSUBTYPE that is always excluded.
      stmt.setInt(index++, 7);
      // Must mirror the branch that built the plant department clause: a department ID when one is
      // above zero, otherwise the plant ID that is compared with the department's plant.
      if(!hasInternalCalc) {
        if(processingPlantDepartmentID > 0) {
          stmt.setLong(index++, processingPlantDepartmentID);
        } else {
          stmt.setLong(index++, processingPlantID);
        }
      } else {
        if(internalPlantDepartmentID > 0) {
          stmt.setLong(index++, internalPlantDepartmentID);
        } else {
          stmt.setLong(index++, internalPlantID);
        }
      }
      rs = stmt.executeQuery();
      while (rs.next()) {
        // Rows with a zero amount never create an entry.
        long countsIn = rs.getLong(10);
        if (countsIn == 0) {
          continue;
        }
        ProductListPerCustomer plpc = getPLPCFromRS(rs);
        ScanAndCount scanAndCount =
          new ScanAndCount(plpc, countsIn, 0L, 0L, 0L);
        scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
        al.add(scanAndCount);
      }
      stmt.close();
      
      // get countsOUT
      stmt = con.prepareStatement(sqlCountsOUT);
      index = 1;
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, customerID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setInt(index++, 3);
      stmt.setInt(index++, 5);
      stmt.setLong(index++, sizeStarID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, sizeStarID);
      if (hasInternalCalc) {
        stmt.setLong(index++, processingBusinessUnitID);
        stmt.setLong(index++, internalBusinessUnitID);
      }
      stmt.setLong(index++, statusPackingNoteInProgress);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, distributionPointID);
      rs = stmt.executeQuery();
      while (rs.next()) {
        long countsOut = rs.getLong(10);
        if (countsOut == 0) {
          continue;
        }
        ProductListPerCustomer plpc = getPLPCFromRS(rs);
        ScanAndCount scanAndCount =
          PDUniqueItemHelper.getScanAndCountWithSamePLPC(al, plpc);
        if (scanAndCount == null) {
          scanAndCount = new ScanAndCount(plpc, 0L, countsOut, 0L, 0L);
          scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
          al.add(scanAndCount);
        } else {
          scanAndCount.setCountsOUT(countsOut);
          scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
          al.add(scanAndCount);
        }
      }
      stmt.close();
      
      // get scansIN
      stmt = con.prepareStatement(sqlScansIN);
      // The scansIN query has its own parameter layout: business unit, stay type, two statuses,
      // the late stay, planned date, the optional stock room stay and statuses for LSTCUSTOM, then
      // distribution and three delivery point IDs, the minimum inscan date, the flag start date,
      // the optional customer and day for the delivery-day check, and two flag start dates.
      index = 1;
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, customerID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setInt(index++, 3);
      stmt.setInt(index++, 5);
      stmt.setLong(index++, sizeStarID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, sizeStarID);
      if (hasInternalCalc) {
        stmt.setLong(index++, processingBusinessUnitID);
        stmt.setLong(index++, internalBusinessUnitID);
      }
      stmt.setLong(index++, processingBusinessUnitID);
      stmt.setInt(index++, 1);
      stmt.setLong(index++, getStatusInCirculationID());
      stmt.setLong(index++, getStatusAssignedID());
      stmt.setLong(index++, getStayLateID());
      stmt.setDate(index++, dateOfNextDelivery);
      if (hasLSTCustom) {
        stmt.setLong(index++, getStayInStockroomID());
        stmt.setLong(index++, getStatusInCirculationID());
        stmt.setLong(index++, getStatusAssignedID());
      }
      stmt.setLong(index++, distributionPointID);
      stmt.setLong(index++, deliveryPointID);
      stmt.setLong(index++, deliveryPointID);
      stmt.setLong(index++, deliveryPointID);
      stmt.setDate(index++, minimumInscanDate);
      // Binds the UNIQUEITEMFLAG start date cutoff; the customer delivery day values follow, and
      // only when checkOnCustomerDelivery added those placeholders.
      stmt.setDate(index++, dateOfNextDelivery);
      if (checkOnCustomerDelivery) {
        stmt.setLong(index++, customerID);
      }
      if (checkOnCustomerDelivery) {
        stmt.setInt(index++, dayNo);
      }
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      
      rs = stmt.executeQuery();
      while (rs.next()) {
        long scansIn = rs.getLong(10);
        if (scansIn == 0L) {
          continue;
        }
        ProductListPerCustomer plpc = getPLPCFromRS(rs);
        ScanAndCount scanAndCount =
          PDUniqueItemHelper.getScanAndCountWithSamePLPC(al, plpc);
        if (scanAndCount == null) {
          scanAndCount = new ScanAndCount(plpc, 0L, 0L, scansIn, 0L);
          scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
          al.add(scanAndCount);
        } else {
          scanAndCount.setScansIN(scansIn);
          scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
          al.add(scanAndCount);
        }
      }
      stmt.close();
      
      // get poolScansIn
      stmt = con.prepareStatement(sqlPoolScansIN);
      // Origins are bound as 1, 7, 5 to match "(DV.ORIGIN = ? AND DV.SOILCOUNTSUBTYPE = ?) OR
      // DV.ORIGIN = ?", which is not the same order as in the countsIN query.
      index = 1;
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
                                            .getCurrentLanguage()
                                            .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
                                            .getCurrentLanguage()
                                            .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
                                            .getCurrentLanguage()
                                            .getID());
      stmt.setLong(index++, customerID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setInt(index++, 3);
      stmt.setInt(index++, 5);
      stmt.setLong(index++, sizeStarID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, sizeStarID);
      if (hasInternalCalc) {
        stmt.setLong(index++, processingBusinessUnitID);
        stmt.setLong(index++, internalBusinessUnitID);
      }
      stmt.setLong(index++, statusPackingNoteInProgress);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, distributionPointID);
      stmt.setInt(index++, 1);
      stmt.setInt(index++, 7);
      stmt.setInt(index++, 5);
      if(!hasInternalCalc) {
        if(processingPlantDepartmentID > 0) {
          stmt.setLong(index++, processingPlantDepartmentID);
        } else {
          stmt.setLong(index++, processingPlantID);
        }
      } else {
        if(internalPlantDepartmentID > 0) {
          stmt.setLong(index++, internalPlantDepartmentID);
        } else {
          stmt.setLong(index++, internalPlantID);
        }
      }
      rs = stmt.executeQuery();
      while (rs.next()) {
        // Uses <= 0 rather than == 0, so a negative summed amount is skipped as well.
        long poolScansIn = rs.getLong(10);
        if (poolScansIn <= 0) {
          continue;
        }
        ProductListPerCustomer plpc = getPLPCFromRS(rs);
        ScanAndCount scanAndCount =
          PDUniqueItemHelper.getScanAndCountWithSamePLPC(al, plpc);
        // Pool scans are added to scansIN and always mark the row as a unique pool item,
        // regardless of the product column.
        if (scanAndCount == null) {
          scanAndCount = new ScanAndCount(plpc, 0L, 0L, poolScansIn, 0L);
          scanAndCount.setProductUniquePoolItem(true);
          al.add(scanAndCount);
        } else {
          scanAndCount.setScansIN(scanAndCount.getScansIN() + poolScansIn);
          scanAndCount.setProductUniquePoolItem(true);
          al.add(scanAndCount);
        }
      }
      stmt.close();
      
      // get scansOut-in
      stmt = con.prepareStatement(sqlScansOUT_IN);
      index = 1;
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, customerID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setInt(index++, 3);
      stmt.setInt(index++, 5);
      stmt.setLong(index++, sizeStarID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, sizeStarID);
      if (hasInternalCalc) {
        stmt.setLong(index++, processingBusinessUnitID);
        stmt.setLong(index++, internalBusinessUnitID);
      }
      // The scansOUT_IN, scansOUTPOOL and scansOUT queries place the plant department filter right
      // after the packing note date, so the helper must bind its values here, before the delivery
      // point, and return the next free index.
      stmt.setLong(index++, statusPackingNoteInProgress);
      stmt.setDate(index++, dateOfNextDelivery);
      index = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, 
                                                                       index, 
                                                                       plantDepartmentSelection, 
                                                                       hasInternalCalc, 
                                                                      internalPlantDepartmentID, 
                                                                      processingPlantDepartmentID, 
                                                                      processingPlantID, 
                                                                      internalPlantID, 
                                                                      ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID());
      if (hasInternalCalc) {
        stmt.setLong(index++, internalBusinessUnitID);
      }
      stmt.setLong(index++, deliveryPointID);
      stmt.setLong(index++, distributionPointID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, processingBusinessUnitID);
      rs = stmt.executeQuery();
      while (rs.next()) {
        long scansOUT_In = rs.getLong(10);
        if (scansOUT_In == 0L) {
          continue;
        }
        ProductListPerCustomer plpc = getPLPCFromRS(rs);
        ScanAndCount scanAndCount =
          PDUniqueItemHelper.getScanAndCountWithSamePLPC(al, plpc);
        if (scanAndCount == null) {
          scanAndCount =
            new ScanAndCount(plpc, 0L, 0L, scansOUT_In, 0L, scansOUT_In);
          scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
          al.add(scanAndCount);
        } else {
          // For a row already marked as a unique pool item, the outscan-and-in count is not added
          // to scansIN; it is only tracked in scansOUTandIn.
          if (!scanAndCount.isProductUniquePoolItem()) {
            scanAndCount.setScansIN(scanAndCount.getScansIN() + scansOUT_In);
          }
          scanAndCount.setScansOUTandIn(scanAndCount.getScansOUTandIn() + scansOUT_In);
          scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
          al.add(scanAndCount);
        }
      }
      stmt.close();
      
      // get scansOutPool (outscans without a wearer employment)
      stmt = con.prepareStatement(sqlScansOUTPOOL);
      index = 1;
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, customerID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setInt(index++, 3);
      stmt.setInt(index++, 5);
      stmt.setLong(index++, sizeStarID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, sizeStarID);
      if (hasInternalCalc) {
        stmt.setLong(index++, processingBusinessUnitID);
        stmt.setLong(index++, internalBusinessUnitID);
      }
      stmt.setLong(index++, statusPackingNoteInProgress);
      stmt.setDate(index++, dateOfNextDelivery);
      index = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, 
                                                                       index, 
                                                                       plantDepartmentSelection, 
                                                                       hasInternalCalc, 
                                                                       internalPlantDepartmentID, 
                                                                       processingPlantDepartmentID, 
                                                                       processingPlantID, 
                                                                       internalPlantID, 
                                                                       ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID());
      if (hasInternalCalc) {
        stmt.setLong(index++, internalBusinessUnitID);
      }
      stmt.setLong(index++, deliveryPointID);
      stmt.setLong(index++, distributionPointID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, processingBusinessUnitID);
      rs = stmt.executeQuery();
      while (rs.next()) {
        long scansOutPool = rs.getLong(10);
        if (scansOutPool == 0L) {
          continue;
        }
        ProductListPerCustomer plpc = getPLPCFromRS(rs);
        ScanAndCount scanAndCount =
          PDUniqueItemHelper.getScanAndCountWithSamePLPC(al, plpc);
        if (scanAndCount == null) {
          scanAndCount =
              new ScanAndCount(plpc, 0L, 0L, scansOutPool, 0L, scansOutPool);
          scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
          al.add(scanAndCount);
        } else {
          // For an existing entry only scansOUTandIn grows; scansIN and the pool flag stay as they
          // are.
          scanAndCount.setScansOUTandIn(scanAndCount.getScansOUTandIn() + scansOutPool);
          al.add(scanAndCount);
        }
      }
      stmt.close();
      
      // get scansOUT
      stmt = con.prepareStatement(sqlScansOUT);
      index = 1;
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, ServerSessionMgr.getCurrentSession()
        .getCurrentLanguage()
        .getID());
      stmt.setLong(index++, customerID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setInt(index++, 3);
      stmt.setInt(index++, 5);
      stmt.setLong(index++, sizeStarID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, sizeStarID);
      if (hasInternalCalc) {
        stmt.setLong(index++, processingBusinessUnitID);
        stmt.setLong(index++, internalBusinessUnitID);
      }
      stmt.setLong(index++, statusPackingNoteInProgress);
      stmt.setDate(index++, dateOfNextDelivery);
      index = PDUniqueItemHelper.bindVariablesForPlantDepartmentFilter(stmt, 
                                                                       index, 
                                                                       plantDepartmentSelection, 
                                                                       hasInternalCalc, 
                                                                       internalPlantDepartmentID, 
                                                                       processingPlantDepartmentID, 
                                                                       processingPlantID, 
                                                                       internalPlantID, 
                                                                       ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID());
      if (hasInternalCalc) {
        stmt.setLong(index++, internalBusinessUnitID);
      }
      stmt.setLong(index++, deliveryPointID);
      stmt.setLong(index++, distributionPointID);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setDate(index++, dateOfNextDelivery);
      stmt.setLong(index++, processingBusinessUnitID);
      rs = stmt.executeQuery();
      while (rs.next()) {
        long scansOut = rs.getLong(10);
        if (scansOut == 0L) {
          continue;
        }
        ProductListPerCustomer plpc = getPLPCFromRS(rs);
        ScanAndCount scanAndCount =
          PDUniqueItemHelper.getScanAndCountWithSamePLPC(al, plpc);
        if (scanAndCount == null) {
          scanAndCount = new ScanAndCount(plpc, 0L, 0L, scansOut, scansOut);
          scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
          al.add(scanAndCount);
        } else {
          scanAndCount.setScansOUT(scansOut);
          // Adds only the outscans not already counted by the scansOUT_IN step to scansIN.
          // Example: scansOUT 10 and scansOUTandIn 4 add 6; scansOUT 3 and scansOUTandIn 5 add 0,
          // never a negative amount.
          scanAndCount.setScansIN(scanAndCount.getScansIN() +
                                  (scanAndCount.getScansOUT() -
                                   scanAndCount.getScansOUTandIn() > 0 ?
                                   scanAndCount.getScansOUT() -
                                   scanAndCount.getScansOUTandIn() : 0));
          scanAndCount.setProductUniquePoolItem("Y".equals(rs.getString(11)));
          al.add(scanAndCount);
        }
      }
    } catch (Exception e) {
      // On an error the handler is called and al is returned as far as it was filled, or null if
      // the failure came before it was created.
      ExceptionHandlerServer.handle(e);
    } finally {
      // Earlier statements are closed after each step; this releases the last result set and
      // statement also on error.
      DbUtils.close(rs, stmt);
    }
    return al;
  }
}
