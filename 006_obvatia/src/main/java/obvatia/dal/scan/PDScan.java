/*
 * Stores, loads and queries scan records in the SCAN table and their SCANFLAG rows on the
 * connection returned by Transaction.getConnection(). The inherited persistence flow runs the
 * CREATE, STORE, LOAD and REMOVE templates set in the constructor: create and store go through
 * createOrStore, which binds the 32 data columns via createStatement, and the after-create and
 * after-store hooks then rewrite the flag rows with storeAllFlags. getCollection builds one wide
 * list query whose shape depends on the UHFREADER and UHFBUFFER modules, either a plain SCAN join
 * or a wrapped UNION with rejected and buffer scans, and maps its 72 columns by position; the
 * criteria column names from getDBColumnByPropertyName switch with the same module check. The
 * remaining methods are standalone counts, lookups, bulk inserts and updates, most of them
 * preparing their own statement, passing exceptions to ExceptionHandlerServer and closing
 * resources in finally.
 */
package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Characteristic;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.QualityTestType;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.CleanUpScanConfiguration;
import obvatia.bl.scan.MultiReadExceptionReason;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.ScanFlag;
import obvatia.bl.scan.ScanFlagVO;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.TreatmentScan;
import obvatia.bl.scan.TreatmentScanCharacteristic;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.issueworkordersinbatch.DTOAssignWOSelection;
import obvatia.dto.scan.DTOItemWithFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.MultiReadSoilScanRecentCustomerDTO;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Apart from the inherited SQL templates filled in the constructor and the static flag statements,
 * its only instance state is the module manager; the database methods fetch the connection and the
 * session on each call rather than keeping them.
 */
@Repository
public class PDScan extends PersistenceDelegate<Scan>
{ 
  /**
   * Answers the module checks that shape getCollection and its criteria columns (UHFREADER,
   * UHFBUFFER) and the AUSCUSTOM join in the replacement-flag count; those paths dereference it,
   * so it must be set before they run.
   */
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  public PDScan()
  {
    // Column order here is the binding order: scan_id takes the first of the 33 placeholders and
    // is set by createOrStore, and createStatement fills the other 32 starting at index 2. Adding
    // a column means adding it here, in STORE, in LOAD, in createStatement and in loadInfo at the
    // same position, and raising the placeholder count.
    CREATE = "insert into SCAN (scan_id, businessunit_id, scantimestamp, primaryid, uniqueitem_link_id, customer_link_id " +
        "\t, weareremployment_link_id, distributionpoint_link_id, product_link_id, sizedefinition_link_id, stay_id, status_id " +
        "\t, scanstation, issuedate, route_id, reasoncode_id, customerowned, year " +
        "\t, week, dayno, qualitygrade_id, prevstay_id, transactiontype_id, secondaryid " +
        "\t, dayslate, systemuser_id, timestamp, batchnumber, scandateoffset, qualitytesttype_id, washingprocess_id, treatmenttype_id, deliverynotenumber) values (" + getParams(33) + ")";
    
       // Same 32 data columns in the same order as CREATE, but scan_id moves to the last
       // placeholder, so createStatement starts at index 1 and, for a store, binds the ID at 33
       // after the data.
       STORE = "update SCAN set businessunit_id = ?, scantimestamp = ?, primaryid = ?, uniqueitem_link_id = ?, " +
            " \tcustomer_link_id = ?, weareremployment_link_id = ?, distributionpoint_link_id = ?, product_link_id = ?, sizedefinition_link_id = ?, stay_id = ?, " +
            " \tstatus_id = ?, scanstation = ?, issuedate = ?, route_id = ?, reasoncode_id = ?, customerowned = ?, " +
            " \tyear = ?, week = ?, dayno = ?, qualitygrade_id = ?, prevstay_id = ?, transactiontype_id = ?, " +
            " \tsecondaryid = ?, dayslate = ?, systemuser_id = ?, timestamp = ?, batchnumber = ?, scandateoffset = ?, qualitytesttype_id = ? , washingprocess_id = ?, treatmenttype_id = ?, deliverynotenumber = ? " +
            "  where scan_id = ?";
    
       // loadInfo reads this result by position, skipping column 1 (scan_id, already known) and
       // walking columns 2 to 33 in exactly this order.
       LOAD = "select scan_id, businessunit_id, scantimestamp, primaryid, uniqueitem_link_id, customer_link_id " +
            "\t, weareremployment_link_id, distributionpoint_link_id, product_link_id, sizedefinition_link_id, stay_id, status_id " +
            "\t, scanstation, issuedate, route_id, reasoncode_id, customerowned, year " +
            "\t, week, dayno, qualitygrade_id, prevstay_id, transactiontype_id, secondaryid " +
            "\t, dayslate, systemuser_id, timestamp, batchnumber, scandateoffset, qualitytesttype_id, washingprocess_id, treatmenttype_id, deliverynotenumber " +
            " from SCAN where scan_id = ? ";
    
       REMOVE = "delete from SCAN where scan_id = ?";
  }
    
  /**
   * Runs after the insert, when createOrStore has already put the new ID on the object, so the
   * flag rows are written under that ID; the flag list is replaced as a whole rather than merged.
   */
  @Override
  protected void actionsAfterCreatePO(Scan obj) throws ServerArchipelException
  {
    Scan scan = obj;
    storeAllFlags(scan.getID(), scan.getAllFlags());       
  }
  
  /**
   * Same rewrite after an update: storeAllFlags deletes every SCANFLAG row of the scan and inserts
   * the current list, so flags dropped from the object disappear from the table too.
   */
  @Override
  protected void actionsAfterStorePO(Scan obj) throws ServerArchipelException
  {   
    Scan scan = obj;
    storeAllFlags(scan.getID(), scan.getAllFlags());       
  }
  
  /**
   * Builds and runs the scan list query for the given criteria, then turns each row into a Scan
   * with its links, descriptions, flags and delivery data. With neither UHF module the query is
   * the SCAN join alone; with either module it becomes SELECT * FROM ( SCAN join [UNION ALL
   * rejected scans] [UNION ALL buffer scans] ) WHERE 1=1, so the criteria apply to all branches
   * through the column aliases. Rows are mapped by column position, so every branch must keep the
   * same 72 columns in the same order.
   */
  @Override
  public ArrayList<Scan> getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    PreparedStatement stmt2 = null;
    ResultSet rs = null;
    ResultSet rs2 = null;    
    ArrayList<Scan> al = null;
    // The language ID is pasted into the SQL as a number rather than bound, so the description
    // subselects and the inline washing-process and treatment-type lookups return text in the
    // session's current language.
    long languageID = getSession().getCurrentLanguage().getID();
    String strLanguage = String.valueOf(languageID);
    
    try
    {
      // Opening of the wrapper; it is closed further down by the matching module check that
      // appends ') WHERE 1=1'. Both checks must agree, or the SQL is left with an unbalanced
      // bracket.
      String sqlStatement = (hasUhfReader() || hasUhfBuffer()) ? "SELECT * FROM ( " : "";
      // TRANSACTIONTYPE, PRODUCT_LINK, SIZEDEFINITION_LINK, STATUS and STAY are inner-joined
      // through the WHERE clause, so a SCAN row without any of these links is not returned;
      // customer, wearer, distribution point, department, route, reason code, quality grade,
      // previous stay, treatment scan, washing process and treatment type are outer joins and may
      // come back NULL. The literals at the end (-1 REJECT_SCAN_ID and the NULL buffer columns)
      // keep the column count equal to the other branches.
      sqlStatement = sqlStatement.concat(
          "SELECT SCAN.SCAN_ID SCAN_ID, " +
          "SCAN.SCANTIMESTAMP SCAN_SCANTIMESTAMP, " +
          "SCAN.PRIMARYID PRIMARYID, " +
          "SCAN.ISSUEDATE SCAN_ISSUEDATE, " +
          "SCAN.CUSTOMEROWNED SCAN_CUSTOMEROWNED, " +
          "SCAN.YEAR SCAN_YEAR, " +
          "SCAN.WEEK SCAN_WEEK, " +          
          "SCAN.DAYNO SCAN_DAYNO, " +
          "SCAN.SCANSTATION SCAN_SCANSTATION, " +
          "SCAN.BUSINESSUNIT_ID SCAN_BUSINESSUNIT_ID, " +
          "SCAN.UNIQUEITEM_LINK_ID SCAN_UNIQUEITEM_LINK_ID, " +
          "SCAN.CUSTOMER_LINK_ID SCAN_CUSTOMER_LINK_ID, " +
          "SCAN.WEAREREMPLOYMENT_LINK_ID SCAN_WEAREREMPLOYMENT_LINK_ID, " +
          "SCAN.DISTRIBUTIONPOINT_LINK_ID SCAN_DISTRIBUTIONPOINT_LINK_ID, " +
          "SCAN.PRODUCT_LINK_ID SCAN_PRODUCT_LINK_ID, " +
          "SCAN.SIZEDEFINITION_LINK_ID SCAN_SIZEDEFINITION_LINK_ID," +
          "SCAN.STAY_ID SCAN_STAY_ID, " +
          "SCAN.STATUS_ID SCAN_STATUS_ID, " +
          "SCAN.ROUTE_ID SCAN_ROUTE_ID, " +
          "SCAN.REASONCODE_ID SCAN_REASONCODE_ID, " +
          "SCAN.QUALITYGRADE_ID SCAN_QUALITYGRADE_ID, " +
          "SCAN.SYSTEMUSER_ID SCAN_SYSTEMUSER_ID, " +
          "SCAN.TIMESTAMP SCAN_TIMESTAMP, " +
          "SCAN.PREVSTAY_ID SCAN_PREVSTAY_ID, " +
          "SCAN.TRANSACTIONTYPE_ID SCAN_TRANSACTIONTYPE_ID, " +
          "T.TRANSACTIONTYPE_ID T_TRANSACTIONTYPE_ID, " +
          "T.FACTORYDESCRIPTION T_FACTORY_DESC, " +
          getCFsDescriptionSubSelect("SCAN.TRANSACTIONTYPE_ID", "TRANSACTIONTYPE", strLanguage) + " T_TRANSACTIONTYPE_DESC, " +
          "C.CUSTOMERNUMBER C_CUSTOMERNUMBER, " +
          "C.NAME C_NAME, " +
          "W.WEARERNUMBER W_WEARERNUMBER, " +
          "W.WEARERNAME W_WEARERNAME, " +
          "D.DISTRIBUTIONPOINTNUMBER D_DISTRIBUTIONPOINTNUMBER, " +
          "D.DESCRIPTION D_DESCRIPTION, " +
          "P.CODE P_CODE, " +
          getCFsDescriptionSubSelect("SCAN.PRODUCT_LINK_ID", "PRODUCT_LINK", strLanguage) + " P_DESC, " +
          "S.CODE S_CODE, " +
          getCFsDescriptionSubSelect("SCAN.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION_LINK", strLanguage) + " S_DESC, " +
          getCFsDescriptionSubSelect("SCAN.STAY_ID", "STAY", strLanguage) + " STAY_DESC, " +
          getCFsDescriptionSubSelect("SCAN.STATUS_ID", "STATUS", strLanguage) + " STATUS_DESC, " +
          "R.ROUTENUMBER R_ROUTENUMBER, " +
          "R.DESCRIPTION R_DESCRIPTION, " +
          "RC.CODE RC_CODE, " +
          getCFsDescriptionSubSelect("RC.REASONCODE_ID", "REASONCODE", strLanguage) + " RC_DESC, " +
          "Q.CODE Q_CODE, " +          
          getCFsDescriptionSubSelect("Q.QUALITYGRADE_ID", "QUALITYGRADE", strLanguage) + " Q_DESC, " +
          getCFsDescriptionSubSelect("SCAN.PREVSTAY_ID", "STAY", strLanguage) + " PREV_STAY_DESC, " +
          "SCAN.DAYSLATE SCAN_DAYSLATE, " +
          "SCAN.SECONDARYID SCAN_SECONDARYID, " +          
          " STATUS.CODE STATUS_CODE, " +
          " STAY.STAYNR STAY_STAYNR, " +
          " PREVIOUSSTAY.STAYNR STAY_PREVSTAY " +           
          ", DL.DEPARTMENT_LINK_ID DL_DEPARTMENT_LINK_ID, DL.DEPARTMENTNUMBER DL_DEPARTMENTNUMBER, DL.DESCRIPTION DL_DESCRIPTION " +          
          ", SCAN.BATCHNUMBER SCAN_BATCHNUMBER, SCAN.SCANDATEOFFSET SCAN_SCANDATEOFFSET, SCAN.QUALITYTESTTYPE_ID SCAN_QUALITYTESTTYPE_ID " +
          "      , TS.TREATMENTSCAN_ID TS_TREATMENTSCAN_ID,\n" + 
	        "      WP.CODE WP_CODE,\n" +
	        "      (SELECT WPD.DESCRIPTION\n" + 
	        "         FROM WASHINGPROCESS_DESC WPD\n" + 
	        "        WHERE WPD.LANGUAGE_ID = " + strLanguage +
	        "          AND WPD.WASHINGPROCESS_ID = WP.WASHINGPROCESS_ID) WP_DESC,\n" + 
          "      TT.CODE TT_CODE,\n" + 
	        "      (SELECT TTD.DESCRIPTION\n" + 
	        "         FROM TREATMENTTYPE_DESC TTD\n" + 
	        "        WHERE TTD.LANGUAGE_ID = " + strLanguage +
	        "          AND TTD.TREATMENTTYPE_ID = TT.TREATMENTTYPE_ID) TT_DESC, " +
	        "decode (  \n" + 
	        "              greatest(nvl(scan.deliverynotenumber, 0),0), 0, (select max(pn.notenumber) \n" + 
	        "              from deliveryscan ds \n" + 
	        "              join packingnote pn on ds.packingnote_id = pn.packingnote_id \n" + 
	        "             where ds.uniqueitem_link_id = scan.uniqueitem_link_id \n" + 
	        "               and ds.scantimestamp = \n" + 
	        "                   (select max(dss.scantimestamp) \n" + 
	        "                      from deliveryscan dss \n" + 
	        "                     where dss.uniqueitem_link_id = scan.uniqueitem_link_id \n" + 
	        "                       and dss.packingnote_id = ds.packingnote_id) \n" + 
	        "               and trunc(ds.scantimestamp) = trunc(scan.scantimestamp) \n" + 
	        "               and trunc(ds.scantimestamp, 'HH24') = \n" + 
	        "                   trunc(scan.scantimestamp, 'HH24') \n" + 
	        "               and trunc(ds.scantimestamp, 'MI') = \n" + 
	        "                   trunc(scan.scantimestamp, 'MI') \n" + 
	        "               and pn.notenumber > 0), scan.deliverynotenumber) PN_NUMBER, \n" + 
          " (select count(ds.uniqueitem_link_id)\n" +
          "          from deliveryscan ds\n" + 
          "           where ds.uniqueitem_link_id = scan.uniqueitem_link_id\n" + 
          "           and trunc(ds.scantimestamp) = trunc(scan.scantimestamp)\n" + 
          "           and trunc(ds.scantimestamp, 'HH24') =\n" + 
	        "               trunc(scan.scantimestamp, 'HH24')\n" + 
	        "           and trunc(ds.scantimestamp, 'MI') =\n" + 
	        "               trunc(scan.scantimestamp, 'MI')) DS_COUNT, " +
	        "-1 REJECT_SCAN_ID, null RS_REASON_ID, null RS_REASON_DESC, VIRTUALYN VIRTUAL_YN" +
	        ",    null PPDESC, null MININPREV, null MININSCAN " +
          " FROM SCAN " +
          "     left outer join CUSTOMER_LINK C on C.CUSTOMER_LINK_ID = SCAN.CUSTOMER_LINK_ID " +
          "     left outer join WEAREREMPLOYMENT_LINK W on W.WEAREREMPLOYMENT_LINK_ID = SCAN.WEAREREMPLOYMENT_LINK_ID " +
          "     left outer join DISTRIBUTIONPOINT_LINK D on D.DISTRIBUTIONPOINT_LINK_ID = SCAN.DISTRIBUTIONPOINT_LINK_ID " +
          "     left outer join DEPARTMENT_LINK DL on DL.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID " +
          "    left outer join ROUTE R on R.ROUTE_ID = SCAN.ROUTE_ID " +
	      "    left outer join REASONCODE RC on RC.REASONCODE_ID = SCAN.REASONCODE_ID " +
	      "    left outer join QUALITYGRADE Q on Q.QUALITYGRADE_ID = SCAN.QUALITYGRADE_ID " +
	      "     left outer join STAY PREVIOUSSTAY on PREVIOUSSTAY.STAY_ID = SCAN.PREVSTAY_ID " +
	      "     left outer join TREATMENTSCAN TS on TS.SCAN_ID = SCAN.SCAN_ID  " +
	      "	 left outer join WASHINGPROCESS WP on WP.WASHINGPROCESS_ID =\n" + 
	      "                                       SCAN.WASHINGPROCESS_ID\n" + 
	      "   left outer join TREATMENTTYPE TT on TT.TREATMENTTYPE_ID =\n" + 
	      "                                      SCAN.TREATMENTTYPE_ID, " +
          "TRANSACTIONTYPE T, PRODUCT_LINK P, SIZEDEFINITION_LINK S, STATUS, STAY  " +
          "WHERE T.TRANSACTIONTYPE_ID = SCAN.TRANSACTIONTYPE_ID AND " +
          "P.PRODUCT_LINK_ID = SCAN.PRODUCT_LINK_ID AND " +
          "S.SIZEDEFINITION_LINK_ID = SCAN.SIZEDEFINITION_LINK_ID AND " +
          "STATUS.STATUS_ID = SCAN.STATUS_ID AND " +
          "STAY.STAY_ID = SCAN.STAY_ID  ");
      
      // Adds the rejected scans of the UHF reader as extra rows. UNION ALL pairs columns by
      // position, not alias, so this list mirrors the main branch one for one: NULL where
      // REJECTEDSCAN has no data, the rejected scan ID in column 66 and its exception reason in 67
      // and 68. Its joins go to base tables (PRODUCT, CUSTOMER, SIZEDEFINITION and so on) keyed by
      // the link IDs stored on the rejected scan, and all are outer joins, so no rejected scan is
      // dropped by a join.
      if (hasUhfReader())
      {
        sqlStatement = sqlStatement.concat(
            "UNION ALL " +
            "SELECT " +
            "NULL SCAN_ID, " +
            "RS.SCANTIMESTAMP SCAN_SCANTIMESTAMP, " +
            "RS.IDCODE PRIMARYID, " +
            "NULL SCAN_ISSUEDATE, " +
            "NULL SCAN_CUSTOMEROWNED, " +
            "NULL SCAN_YEAR, " +
            "NULL SCAN_WEEK, " +
            "NULL SCAN_DAYNO, " +
            "RS.SCANSTATION SCAN_SCANSTATION, " +
            "RS.BUSINESSUNIT_ID SCAN_BUSINESSUNIT_ID, " +
            "RS.UNIQUEITEM_LINK_ID, " +
            "RS.CUSTOMER_LINK_ID SCAN_CUSTOMER_LINK_ID, " +
            "RS.WEAREREMPLOYMENT_LINK_ID SCAN_WEAREREMPLOYMENT_LINK_ID, " +
            "RS.DISTRIBUTIONPOINT_LINK_ID SCAN_DISTRIBUTIONPOINT_LINK_ID, " +
            "RS.PRODUCT_LINK_ID SCAN_PRODUCT_LINK_ID, " +
            "RS.SIZEDEFINITION_LINK_ID SCAN_SIZEDEFINITION_LINK_ID," +
            "RS.STAY_ID SCAN_STAY_ID, " +
            "RS.STATUS_ID SCAN_STATUS_ID, " +
            "NULL SCAN_ROUTE_ID, " +
            "NULL SCAN_REASONCODE_ID, " +
            "NULL SCAN_QUALITYGRADE_ID, " +
            "RS.SYSTEMUSER_ID, " +
            "RS.TIMESTAMP, " +
            "NULL SCAN_PREVSTAY_ID, " +
            "RS.TRANSACTIONTYPE_ID, " +
            "NULL T_TRANSACTIONTYPE_ID, " +
            "(SELECT TTFD.FACTORYDESCRIPTION FROM TRANSACTIONTYPE TTFD WHERE TTFD.TRANSACTIONTYPE_ID = RS.TRANSACTIONTYPE_ID) T_FACTORY_DESC, " +
            "(SELECT DESCRIPTION FROM TRANSACTIONTYPE_DESC TTD WHERE TTD.TRANSACTIONTYPE_ID = RS.TRANSACTIONTYPE_ID AND TTD.LANGUAGE_ID = " + strLanguage + ") T_TRANSACTIONTYPE_DESC, " +
            "C.CUSTOMERNUMBER C_CUSTOMERNUMBER, " +
            "C.NAME C_NAME, " +
            "NULL W_WEARERNUMBER, " +
            "NULL W_WEARERNAME, " +
            "NULL D_DISTRIBUTIONPOINTNUMBER, " +
            "NULL D_DESCRIPTION, " +
            "P.CODE P_CODE, " +
            "NULL P_DESC, " +
            "S.CODE S_CODE, " +
            "NULL S_DESC, " +
            getCFsDescriptionSubSelect("RS.STAY_ID", "STAY", strLanguage) + " STAY_DESC, " +
            getCFsDescriptionSubSelect("RS.STATUS_ID", "STATUS", strLanguage) + " STATUS_DESC, " +
            "NULL R_ROUTENUMBER, " +
            "NULL R_DESCRIPTION, " +
            "NULL RC_CODE, " +
            "NULL RC_DESC, " +
            "NULL Q_CODE, " +
            "NULL Q_DESC, " +
            "NULL PREV_STAY_DESC, " +
            "NULL SCAN_DAYSLATE, " +
            "NULL SCAN_SECONDARYID, " +            
            " STS.CODE STATUS_CODE, " +
            " STY.STAYNR STAY_STAYNR, " +
            " NULL STAY_PREVSTAY " +            
            ", NULL DL_DEPARTMENT_LINK_ID, NULL DL_DEPARTMENTNUMBER, NULL DL_DESCRIPTION " +
            ", NULL SCAN_BATCHNUMBER, NULL SCAN_SCANDATEOFFSET, NULL SCAN_QUALITYTESTTYPE_ID" +
            ", NULL TS_TREATMENTSCAN_ID,\n" + 
            "       NULL WP_CODE,\n" + 
            "       NULL WP_DESC,\n" + 
            "       NULL TT_CODE,\n" + 
            "       NULL TT_DESC" +            
            ",NULL PN_NUMBER, NULL DS_COUNT" +
            ", RS.REJECTEDSCAN_ID REJECT_SCAN_ID, RS.MULTIREADEXCEPTIONREASON_ID RS_REASON_ID, " + 
            "       NVL((SELECT ED.DESCRIPTION\n" + 
            "             FROM MULTIREADEXCEPTIONREASON_DESC ED\n" + 
            "            WHERE ED.MULTIREADEXCEPTIONREASON_ID =\n" + 
            "                  RS.MULTIREADEXCEPTIONREASON_ID\n" + 
            "              AND ED.LANGUAGE_ID = " + strLanguage +
            "),\n" + 
            "           MRE.FACTORYDESCRIPTION) RS_REASON_DESC, null VIRTUAL_YN" +
            ", null PPDESC , null MININPREV ,  null MININSCAN " +            
            " " +
            " FROM REJECTEDSCAN RS " +
            " LEFT OUTER JOIN MULTIREADEXCEPTIONREASON MRE\n" + 
            "    ON RS.MULTIREADEXCEPTIONREASON_ID = MRE.MULTIREADEXCEPTIONREASON_ID" +
            " LEFT OUTER JOIN PRODUCT P\n" + 
            "    ON RS.PRODUCT_LINK_ID = P.PRODUCT_ID" +
            " LEFT OUTER JOIN SIZEDEFINITION S\n" + 
            "    ON RS.SIZEDEFINITION_LINK_ID = S.SIZEDEFINITION_ID" +
            " LEFT OUTER JOIN STAY STY\n" + 
            "    ON RS.STAY_ID = STY.STAY_ID "  +
            " LEFT OUTER JOIN STATUS STS\n" + 
            "    ON RS.STATUS_ID = STS.STATUS_ID" +
            " LEFT OUTER JOIN CUSTOMER C\n" + 
            "    ON RS.CUSTOMER_LINK_ID = C.CUSTOMER_ID" +
            " LEFT OUTER JOIN WEAREREMPLOYMENT WE\n" + 
            "    ON RS.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID" +
            " LEFT OUTER JOIN DISTRIBUTIONPOINT DP\n" + 
            "    ON RS.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID ");
      }    

      // Adds the production-process buffer scans when the UHFBUFFER module is on. These rows carry
      // only a timestamp, station, unique item, user, batch number, product and size codes and the
      // three buffer columns 70 to 72 (target buffer description, minutes in previous buffer,
      // minutes since inscan); everything else is NULL, so in the mapped Scan the product, size,
      // stay and status links read as ID 0.
      if (hasUhfBuffer())
      {
        // Buffer scans are always reported under transaction type 19, both in the WHERE clause and
        // in the description subselect. The transaction type ID is at position 25, as
        // SCAN_TRANSACTIONTYPE_ID, and position 26 stays NULL.
        sqlStatement += " UNION ALL \n" + 
                        "        SELECT NULL SCAN_ID, \n" + 
                        "               PPS.SCANTIMESTAMP SCAN_SCANTIMESTAMP, \n" + 
                        "               NULL PRIMARYID, \n" + 
                        "               NULL SCAN_ISSUEDATE, \n" + 
                        "               NULL SCAN_CUSTOMEROWNED, \n" + 
                        "               NULL SCAN_YEAR, \n" + 
                        "               NULL SCAN_WEEK, \n" + 
                        "               NULL SCAN_DAYNO, \n" + 
                        "               PPS.SCANSTATION SCAN_SCANSTATION, \n" + 
                        "               NULL SCAN_BUSINESSUNIT_ID, \n" + 
                        "               PPS.UNIQUEITEM_LINK_ID SCAN_UNIQUEITEM_LINK_ID, \n" + 
                        "               NULL SCAN_CUSTOMER_LINK_ID, \n" + 
                        "               NULL SCAN_WEAREREMPLOYMENT_LINK_ID, \n" + 
                        "               NULL SCAN_DISTRIBUTIONPOINT_LINK_ID, \n" + 
                        "               NULL SCAN_PRODUCT_LINK_ID, \n" + 
                        "               NULL SCAN_SIZEDEFINITION_LINK_ID, \n" + 
                        "               NULL SCAN_STAY_ID, \n" + 
                        "               NULL SCAN_STATUS_ID, \n" + 
                        "               NULL SCAN_ROUTE_ID, \n" + 
                        "               NULL SCAN_REASONCODE_ID, \n" + 
                        "               NULL SCAN_QUALITYGRADE_ID, \n" + 
                        "               PPS.SYSTEMUSER_ID, \n" + 
                        "               PPS.TIMESTAMP, \n" + 
                        "               NULL SCAN_PREVSTAY_ID, \n" + 
                        "               T.TRANSACTIONTYPE_ID SCAN_TRANSACTIONTYPE_ID, \n" + 
                        "               NULL T_TRANSACTIONTYPE_ID, \n" + 
                        "               T.FACTORYDESCRIPTION T_FACTORY_DESC, \n" + 
                        "               " + getCFsDescriptionSubSelect(String.valueOf(19L), "TRANSACTIONTYPE", strLanguage) + " T_TRANSACTIONTYPE_DESC, \n" + 
                        "               NULL C_CUSTOMERNUMBER, \n" + 
                        "               NULL C_NAME, \n" + 
                        "               NULL W_WEARERNUMBER, \n" + 
                        "               NULL W_WEARERNAME, \n" + 
                        "               NULL D_DISTRIBUTIONPOINTNUMBER, \n" + 
                        "               NULL D_DESCRIPTION, \n" + 
								"				P.CODE P_CODE,	\n" +
								"               " + getCFsDescriptionSubSelect("PPS.PRODUCT_LINK_ID", "PRODUCT_LINK", strLanguage) + " P_DESC, \n" + 
								"				S.CODE S_CODE,	\n" + 
								"               " + getCFsDescriptionSubSelect("PPS.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION_LINK", strLanguage) + " S_DESC, \n" + 
                        "               NULL STAY_DESC, \n" + 
                        "               NULL STATUS_DESC, \n" + 
                        "               NULL R_ROUTENUMBER, \n" + 
                        "               NULL R_DESCRIPTION, \n" + 
                        "               NULL RC_CODE, \n" + 
                        "               NULL RC_DESC, \n" + 
                        "               NULL Q_CODE, \n" + 
                        "               NULL Q_DESC, \n" + 
                        "               NULL PREV_STAY_DESC, \n" + 
                        "               NULL SCAN_DAYSLATE, \n" + 
                        "               NULL SCAN_SECONDARYID, \n" + 
                        "               NULL STATUS_CODE, \n" + 
                        "               NULL STAY_STAYNR, \n" + 
                        "               NULL STAY_PREVSTAY, \n" + 
                        "               NULL DL_DEPARTMENT_LINK_ID, \n" + 
                        "               NULL DL_DEPARTMENTNUMBER, \n" + 
                        "               NULL DL_DESCRIPTION, \n" + 
                        "               PPS.BATCHNUMBER SCAN_BATCHNUMBER, \n" + 
                        "               NULL SCAN_SCANDATEOFFSET, \n" + 
                        "               NULL SCAN_QUALITYTESTTYPE_ID, \n" + 
                        "               NULL TS_TREATMENTSCAN_ID, \n" + 
                        "               NULL WP_CODE, \n" + 
                        "               NULL WP_DESC, \n" + 
                        "               NULL TT_CODE, \n" + 
                        "               NULL TT_DESC, \n" + 
                        "               NULL PN_NUMBER, \n" + 
                        "               NULL DS_COUNT, \n" + 
                        "               NULL REJECT_SCAN_ID, \n" + 
                        "               NULL RS_REASON_ID, \n" + 
                        "               NULL RS_REASON_DESC, \n" + 
                        "               NULL VIRTUAL_YN, \n" + 
                        "               PPB.DESCRIPTION PPDESC, \n" + 
                        "               PPS.MINUTESINPREVIOUSBUFFER MININPREV, \n" + 
                        "               PPS.MINUTESSINCEINSCAN MININSCAN \n" + 
                        "          FROM PRODUCTIONPROCESSSCAN PPS \n" + 
                        "          LEFT OUTER JOIN PRODUCTIONPROCESSBUFFER PPB \n" + 
                        "            ON PPS.TOPRODPROCESSBUFFER_ID = PPB.PRODUCTIONPROCESSBUFFER_ID \n" + 
							  "          LEFT OUTER JOIN PRODUCT P \n" + 
						      "            ON PPS.PRODUCT_LINK_ID = P.PRODUCT_ID \n" + 
						      "          LEFT OUTER JOIN SIZEDEFINITION S \n" + 
						      "            ON PPS.SIZEDEFINITION_LINK_ID = S.SIZEDEFINITION_ID, TRANSACTIONTYPE T" +
                        "			WHERE T.TRANSACTIONTYPE_ID = 19";
      }
      
      // Closes the wrapper. 'WHERE 1=1' gives the criteria below something to attach ' AND ...'
      // to; without the wrapper the main branch already ends in a WHERE clause, so the same ' AND
      // ' prefix works in both shapes.
      if (hasUhfReader() || hasUhfBuffer())
      {
        sqlStatement += ") WHERE 1=1 \n";
      }
      
      // A null result means no conditions. The text is appended as it stands, so its column names
      // must exist in the current shape: table-qualified names such as SCAN.DAYNO without the
      // wrapper, output aliases such as SCAN_DAYNO with it, the same switch
      // getDBColumnByPropertyName makes.
      String sqlWhere = getSQLWhere(sc);
      
      if (sqlWhere != null)
      {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }      
      stmt = con.prepareStatement(sqlStatement);
      
      // Bind variables only come with a WHERE fragment, so binding is skipped when none was
      // appended.
      if (sqlWhere != null)
      {
        doBindVariables(stmt, sc); 
      }
      
      rs = stmt.executeQuery();
      // The fetch size is only an initial capacity hint; the list grows as rows are added.
      al = new ArrayList<Scan>(rs.getFetchSize());
      
      // Prepared once outside the loop and re-executed per row to look up the delivery date for
      // the row's delivery note number.
      String sqlStatement2 = "select PN.DELIVERYDATE from PACKINGNOTE PN where PN.NOTENUMBER = ?";
      stmt2 = con.prepareStatement(sqlStatement2);
      while (rs.next())
      {
        // Reader and buffer rows have a NULL SCAN_ID, which getLong turns into 0, so those Scan
        // objects carry ID 0.
        Scan scan = new Scan(rs.getLong(1));
        scan.setScanTimestamp(rs.getTimestamp(2));
        scan.setPrimaryID(rs.getString(3));        
        scan.setIssueDate(rs.getDate(4));
        // Only the exact string 'Y' counts as customer owned; 'N', NULL and any other value give
        // false.
        scan.setCustomerOwned("Y".equals(rs.getString(5)));
        scan.setYear(rs.getInt(6));       
        scan.setWeek(rs.getInt(7));        
        scan.setDayNo(rs.getInt(8));
        scan.setScanStation(rs.getString(9));
        // Days late and secondary ID sit at 48 and 49 because they follow the description
        // subselects in the SELECT list. Position map: 1-9 scan basics, 10-25 business unit, link
        // and lookup IDs with user and change time, 26-47 joined codes and descriptions, 48-52
        // days late, secondary ID, status code and stay numbers, 53-55 department, 56-59 batch,
        // offset, quality test and treatment scan, 60-65 washing, treatment and delivery note,
        // 66-72 rejected and buffer data.
        scan.setDaysLate(rs.getInt(48));
        scan.setSecondaryID(rs.getString(49));
               
        // getLong returns 0 for a NULL column, so calling wasNull right after the read is what
        // tells an absent link from ID 0.
        long uniqueItemLinkID = rs.getLong(11);
        if (rs.wasNull())
          scan.setUniqueItemLink(null);
        else
          scan.setUniqueItemLink(new UniqueItemLink(uniqueItemLinkID));

        // The customer number and name come from columns 29 and 30, filled from CUSTOMER_LINK in
        // the main branch and from CUSTOMER joined on the stored link ID in the reader branch.
        CustomerLink customerLink = null;
        long linkID = rs.getLong(12);
        if (!rs.wasNull())
        {
          customerLink = new CustomerLink(linkID);
          customerLink.setCustomerNumber(rs.getLong(29));
          customerLink.setName(rs.getString(30));          
        }
        scan.setCustomerLink(customerLink);
               
        long wearerEmploymentLinkID = rs.getLong(13);
        if (rs.wasNull())
          scan.setWearerEmploymentLink(null);
        else
        {
          // Wearer number and name are columns 31 and 32; the reader and buffer branches select
          // literal NULL there, so their wearer links carry number 0 and a null name.
          WearerEmploymentLink wearerEmploymentLink = new WearerEmploymentLink(wearerEmploymentLinkID);
          wearerEmploymentLink.setWearerNumber(rs.getLong(31));
          wearerEmploymentLink.setWearerName(rs.getString(32));
          scan.setWearerEmploymentLink(wearerEmploymentLink);          
        } 
            
        DistributionPointLink distributionPointLink = null;
        linkID = rs.getLong(14);
        if (!rs.wasNull())
        {
          distributionPointLink = new DistributionPointLink(linkID);
          distributionPointLink.setDistributionPointNumber(rs.getLong(33));
          distributionPointLink.setDescription(rs.getString(34));
        }
        scan.setDistributionPointLink(distributionPointLink);

        // The department is reached through the distribution point's DEPARTMENT_LINK_ID, not from
        // SCAN itself, so it is set only when the scan has a distribution point whose department
        // link resolves.
        DepartmentLink departmentLink = null;
        linkID = rs.getLong(53);
        if (!rs.wasNull())
        {
          departmentLink = new DepartmentLink(linkID);
          departmentLink.setDepartmentNumber(rs.getLong(54));
          departmentLink.setDescription(rs.getString(55));
        }
        scan.setDepartmentLink(departmentLink);

        // Product, size definition, status and stay are built without a null check: the main
        // branch inner-joins them, so there they are present, while a NULL from the reader or
        // buffer branch becomes a link with ID 0.
        ProductLink productLink = new ProductLink(rs.getLong(15));
        productLink.setCode(rs.getString(35));        
        productLink.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(36)));
        scan.setProductLink(productLink);
        
        SizeDefinitionLink sizeDefinitionLink = new SizeDefinitionLink(rs.getLong(16));
        sizeDefinitionLink.setCode(rs.getString(37));          
        sizeDefinitionLink.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(38)));
        scan.setSizeDefinitionLink(sizeDefinitionLink);
        
        // Code and description come from different parts of the query: the code from the STATUS
        // join at column 50, the description from the language subselect at column 40.
        Status status = new Status(rs.getLong(18));
        status.setCode(rs.getString(50));        
        status.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(40)));
        scan.setStatus(status);

        Stay stay = new Stay(rs.getLong(17));
        stay.setStayNr(rs.getInt(51));                
        stay.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(39)));
        scan.setStay(stay);
       
        // The Route object is created before wasNull is checked, because the check must directly
        // follow the read of column 19; on NULL it is dropped and the scan gets no route. Reason
        // code and quality grade below follow the same pattern.
        Route route = new Route(rs.getLong(19));
        if (rs.wasNull())
          scan.setRoute(null);
        else  
        {
          route.setRouteNumber(rs.getInt(41));
          route.setDescription(rs.getString(42));
          scan.setRoute(route);        
        }

        ReasonCode reasonCode = new ReasonCode(rs.getLong(20));
        if (rs.wasNull())
          scan.setReasonCode(null);
        else  
        {
          reasonCode.setCode(rs.getString(43));
          reasonCode.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(44)));
          scan.setReasonCode(reasonCode);                  
        }
        
        QualityGrade qualityGrade = new QualityGrade(rs.getLong(21));
        if (rs.wasNull())
          scan.setQualityGrade(null);        
        else  
        {
          qualityGrade.setCode(rs.getString(45));
          qualityGrade.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(46)));
          scan.setQualityGrade(qualityGrade);                    
        }  
        
        // Column 23 is the row's change timestamp, distinct from the scan timestamp in column 2;
        // column 22 is the system user who wrote the row.
        scan.setTimestamp(rs.getTimestamp(23));        
        scan.setSystemUserID(rs.getLong(22));

        // Previous stay number and description come from columns 52 and 47 and are filled only
        // when PREVSTAY_ID is not NULL.
        Stay prevStay = new Stay(rs.getLong(24));
        if (rs.wasNull())
          scan.setPrevStay(null);
        else 
        {
          prevStay.setStayNr(rs.getInt(52));
          prevStay.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(47)));
          scan.setPrevStay(prevStay);
        }
        
        // The transaction type ID comes from column 25, which each branch fills; column 26 is
        // never read.
        TransactionType transactionType = new TransactionType(rs.getLong(25));
        transactionType.setFactoryDescription(rs.getString(27));
        transactionType.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(28)));        
        scan.setTransactionType(transactionType);          
                
        // Runs one LOAD_FLAGS query per row on the same connection; reader and buffer rows ask for
        // the flags of scan 0.
        scan.setAllFlags(loadAllFlags(scan.getID()));
        scan.setBatchnumber(rs.getString(56));
        scan.setScanDateOffset(rs.getInt(57));
        
        // The QualityTestType is created before the null test for the same reason as the route; it
        // is kept only when column 58 is not NULL.
        QualityTestType qtt = new QualityTestType(rs.getLong(58));
        if (rs.wasNull())
        {
          scan.setQualityTestType(null);        
        }
        else
        {
          scan.setQualityTestType(qtt);        
        }

        // only read to test for null
        rs.getLong(59);
        scan.setHasTreatmentScan(!rs.wasNull());
        
        // A WashingProcess and a TreatmentType are attached to every row, even when the scan has
        // none: the code goes from column 60 or 62, and the language description from 61 or 63
        // goes into the sort-code field. Neither object gets an ID here.
        scan.setWashingProcess(new WashingProcess());
        scan.getWashingProcess().setCode(rs.getString(60));
        scan.getWashingProcess().setSortCode(rs.getString(61));
        
        scan.setTreatmentType(new TreatmentType());
        scan.getTreatmentType().setCode(rs.getString(62));
        scan.getTreatmentType().setSortcode(rs.getString(63));
        
        // PN_NUMBER is SCAN.DELIVERYNOTENUMBER when it is above 0. When it is NULL, 0 or negative,
        // greatest(nvl(x,0),0) yields 0 and decode runs the subquery: the highest positive packing
        // note number among the item's delivery scans taken in the same minute as this scan, each
        // being the latest delivery scan on its note. Example: DELIVERYNOTENUMBER 512 gives 512;
        // NULL with a matching delivery scan on note 77 gives 77.
        long pn = rs.getLong(64);
        if (rs.wasNull())
        {
          // A NULL PN_NUMBER means no positive note was found. DS_COUNT, the number of the item's
          // delivery scans in the same minute, then separates two cases: one or more such scans
          // gives 0, none gives -1. Reader and buffer rows have NULL in both columns, so they end
          // up with -1.
          if (rs.getInt(65) > 0)
            scan.setLastDeliveryNoteNumber(0);
          else
            scan.setLastDeliveryNoteNumber(-1);
        }  
        else
          scan.setLastDeliveryNoteNumber(pn);

        // Column 66 holds -1 for SCAN rows, the REJECTEDSCAN_ID for reader rows and NULL, read as
        // 0, for buffer rows, so the value tells which branch the row came from.
        long rejectedScanID = rs.getLong(66);
        scan.setRejectedScanID(rejectedScanID);
        
        // The reason object is made only when RS_REASON_ID is not NULL, which can only happen for
        // reader rows; its factory description is the language text when one exists and otherwise
        // the factory text, through NVL.
        long multiReadExceptionID = rs.getLong(67);
        if (!rs.wasNull())
        {
          scan.setMultiReadExceptionReason(new MultiReadExceptionReason(multiReadExceptionID));
          scan.getMultiReadExceptionReason().setFactoryDescription(rs.getString(68));
        }
        
        // VIRTUALYN is an unqualified column taken from the tables joined in the main branch; the
        // other branches give NULL, which reads as false.
        scan.setVirtual("Y".equals(rs.getString(69)));
        
        // pickup date is the scan date shifted by the scan date offset
        if (scan.getTransactionType() != null && scan.getTransactionType().getID() == 1L)
        {
          // The date part of the scan timestamp is moved by the offset in days: a scan on day D
          // with offset 2 gets a pickup date of D plus 2, and offset 0 keeps D. Other transaction
          // types get no pickup date here.
          scan.setPickupDate(ABSDateUtils.getDatePlusDays(ABSDateUtils.fromTimestampToDate(scan.getScanTimestamp()), scan.getScanDateOffset()));
        }
        
        // Columns 70 to 72 are filled only by buffer rows; elsewhere the description is null and
        // the two minute counts read as 0.
        scan.setProductionProcessBufferDescription(rs.getString(70));
        
        scan.setMinutesInPreviousBuffer(rs.getInt(71));
        scan.setMinutesSinceInscan(rs.getInt(72));
        
        // pn still holds the value read from column 64, which is 0 when PN_NUMBER was NULL, so the
        // lookup then searches for note number 0.
        stmt2.setLong(1, pn);
        rs2 = stmt2.executeQuery();
        // Only the first matching packing note's date is used; with no match the last delivery
        // date stays unset.
        if (rs2.next())
        {  
          scan.setLastDeliveryDate(rs2.getDate(1));
        }
        
        al.add(scan);
      }
    }
    catch (Exception e)
    {
      // If the handler returns instead of throwing, the method returns what was collected so far,
      // or null when the failure came before the result list was created.
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      // Both statement pairs are closed here; rs2 refers to the result of the last per-row lookup.
      DbUtils.close(rs, stmt);
      DbUtils.close(rs2, stmt2);
    }
    return al;
  }

  /**
   * Fills an existing Scan from the LOAD statement prepared by the caller: binds the ID, reads
   * columns 2 to 33 in LOAD's order with a running index, and throws SQLException with vendor code
   * 1403 when no row has that ID. Links are set as bare IDs without codes or descriptions, unlike
   * in getCollection.
   */
  @Override
  public void loadInfo(PreparedStatement stmt, Scan po) throws Exception
  {
    ResultSet rs = null;
    
    try
    {
      Scan scan = po;
      
      stmt.setLong(1, scan.getID());
      rs = stmt.executeQuery();

      if (rs.next())
      {
        // Starts at 2 because column 1 is the scan_id that was just bound; each read advances the
        // index once, so a column added to LOAD needs a read at the same spot here.
        int index = 2;
        
        long businessUnitID = rs.getLong(index++);
        if (rs.wasNull())
          scan.setBusinessUnit(null);
        else
          scan.setBusinessUnit(new BusinessUnit(businessUnitID));
                
        scan.setScanTimestamp(rs.getTimestamp(index++));
        scan.setPrimaryID(rs.getString(index++));
        
        long uniqueItemLinkID = rs.getLong(index++);
        if (rs.wasNull())
          scan.setUniqueItemLink(null);
        else
          scan.setUniqueItemLink(new UniqueItemLink(uniqueItemLinkID));
        
        long customerLinkID = rs.getLong(index++);
        if (rs.wasNull())
          scan.setCustomerLink(null);        
        else
          scan.setCustomerLink(new CustomerLink(customerLinkID));
        
        long wearerEmploymentLinkID = rs.getLong(index++);
        if (rs.wasNull())
          scan.setWearerEmploymentLink(null);        
        else
          scan.setWearerEmploymentLink(new WearerEmploymentLink(wearerEmploymentLinkID));
        
        long distributionPointLinkID = rs.getLong(index++);
        if (rs.wasNull())
          scan.setDistributionPointLink(null);        
        else
          scan.setDistributionPointLink(new DistributionPointLink(distributionPointLinkID));
        
        // Product and size definition IDs are taken without a NULL test; a NULL would give a link
        // with ID 0.
        scan.setProductLink(new ProductLink(rs.getLong(index++)));
        scan.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(index++)));
        
        long stayID = rs.getLong(index++);
        if (rs.wasNull())
          scan.setStay(null);       
        else
          scan.setStay(new Stay(stayID));
        
        long statusID = rs.getLong(index++);
        if (rs.wasNull())
          scan.setStatus(null);       
        else
          scan.setStatus(new Status(statusID));
        
        scan.setScanStation(rs.getString(index++));
        scan.setIssueDate(rs.getDate(index++));

        long routeID = rs.getLong(index++);
        if (rs.wasNull())
          scan.setRoute(null);     
        else
          scan.setRoute(new Route(routeID));

        long reasonCodeID = rs.getLong(index++);
        if (rs.wasNull())
          scan.setReasonCode(null);     
        else
          scan.setReasonCode(new ReasonCode(reasonCodeID));
        
        // 'Y' means customer owned; any other value, NULL included, means not.
        scan.setCustomerOwned("Y".equals(rs.getString(index++)));        
        scan.setYear(rs.getInt(index++));
        scan.setWeek(rs.getInt(index++));
        scan.setDayNo(rs.getInt(index++));

        long qualityGradeID = rs.getLong(index++);
        if (rs.wasNull())
          scan.setQualityGrade(null);     
        else
          scan.setQualityGrade(new QualityGrade(qualityGradeID));
        
        long prevStayID = rs.getLong(index++);
        if (rs.wasNull())
          scan.setPrevStay(null);     
        else
          scan.setPrevStay(new Stay(prevStayID));
        
        scan.setTransactionType(new TransactionType(rs.getLong(index++)));
        
        scan.setSecondaryID(rs.getString(index++));
        scan.setDaysLate(rs.getInt(index++));
        scan.setSystemUserID(rs.getLong(index++));    
        scan.setTimestamp(rs.getTimestamp(index++));    
        scan.setBatchnumber(rs.getString(index++));   
        scan.setScanDateOffset(rs.getInt(index++));   
        
        long qualityTestTypeID = rs.getLong(index++);
        if (rs.wasNull())
          scan.setQualityTestType(null);        
        else
          scan.setQualityTestType(new QualityTestType(qualityTestTypeID));   
          
        // Washing process and treatment type are set only when present; on NULL the Scan keeps
        // whatever it held before, so reusing an object does not reset them.
        long idWash = rs.getLong(index++);
        if (!rs.wasNull())
        {
        	scan.setWashingProcess(new WashingProcess(idWash));
        }
        
        long idTreatment = rs.getLong(index++);
        if (!rs.wasNull())
        {
        	scan.setTreatmentType(new TreatmentType(idTreatment));
        }
        // Read as a plain long, so a NULL delivery note number becomes 0.
        scan.setLastDeliveryNoteNumber(rs.getLong(index++));
      }
      else
        throw new SQLException("", "", 1403);
    }
    finally
    {
      // Only the result set is closed; the statement came from the caller and stays open for it.
      DbUtils.close(rs);
    }
  }
  
  /**
   * Shared body of create and store. For a create it draws the next ID for SCAN, binds it as
   * parameter 1 and sets it on the object; the 32 data columns are then bound by createStatement
   * and the statement is run. It returns the new ID for a create and 0 for a store.
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception 
  {
    long id = 0;
    int rows;
    Scan scan = (Scan)po;
      
    try
    {  
      if (createOperation) 
      {
        // The ID is put on the object before the insert runs, so the after-create hook that writes
        // the flag rows uses it; if the insert then fails, the object already carries the new ID.
        id = getTableNextID(Transaction.getConnection(), "SCAN");
        stmt.setLong(1, id);
        po.setID(id);
      }

      // Example: a create binds scan_id at 1 and data at 2 to 33; a store binds data at 1 to 32
      // and the scan_id at 33, matching the WHERE clause of STORE.
      createStatement(stmt, sysUserID, createOperation, scan, createOperation ? 2 : 1);
      
      rows = stmt.executeUpdate();
      // An update touching no row means no SCAN row has this ID, reported as SQLException with
      // vendor code 1403; row counts of inserts are not checked.
      if (!createOperation && rows == 0)
        throw new SQLException("", "", 1403);
    }
    finally
    {
      // The statement is closed here even though the caller passed it in, so it cannot be reused
      // after this call.
      if (stmt != null)
        stmt.close();  
    }
    return id;
  }

  /**
   * Binds the 32 data columns in CREATE/STORE column order from index on, advancing index once per
   * column, then for a store appends the scan ID. Nullable links are written as SQL NULL when
   * absent; route, reason code, quality grade, quality test type, washing process and treatment
   * type are also written as NULL when their ID is 0 or below.
   */
  private void createStatement(PreparedStatement stmt, long sysUserID, boolean createOperation, Scan scan, int index) throws SQLException
  {    
    if (scan.getBusinessUnit() == null)
      stmt.setNull(index ++, java.sql.Types.NUMERIC);
    else
      stmt.setLong(index++, scan.getBusinessUnit().getID()); 
    
    stmt.setTimestamp(index++, scan.getScanTimestamp());
    stmt.setString(index++, scan.getPrimaryID());
    
    if (scan.getUniqueItemLink() == null)
      stmt.setNull(index++, java.sql.Types.NUMERIC);
    else
      stmt.setLong(index++, scan.getUniqueItemLink().getID());
        
    if (scan.getCustomerLink() == null)
      stmt.setNull(index++, java.sql.Types.NUMERIC);
    else
      stmt.setLong(index++, scan.getCustomerLink().getID());
    
    if (scan.getWearerEmploymentLink() == null)
      stmt.setNull(index++, java.sql.Types.NUMERIC);
    else
      stmt.setLong(index++, scan.getWearerEmploymentLink().getID());
    
    if (scan.getDistributionPointLink() == null)
      stmt.setNull(index++, java.sql.Types.NUMERIC);
    else
      stmt.setLong(index++, scan.getDistributionPointLink().getID());
    
    // Product and size definition are required: a null link throws NullPointerException here, as
    // does a null transaction type further down.
    stmt.setLong(index++, scan.getProductLink().getID());    
    stmt.setLong(index++, scan.getSizeDefinitionLink().getID());    
    
    if (scan.getStay() == null)
      stmt.setNull(index++, java.sql.Types.NUMERIC);
    else
      stmt.setLong(index++, scan.getStay().getID());
    
    if (scan.getStatus() == null)
      stmt.setNull(index++, java.sql.Types.NUMERIC);
    else
      stmt.setLong(index++, scan.getStatus().getID());
    
    // The station falls back in order: the scan's own non-empty station, then the session's
    // non-empty workstation code, then NULL. Example: scan station '' with workstation 'WS1'
    // stores 'WS1'.
    if (scan.getScanStation() != null && !scan.getScanStation().isEmpty())
      stmt.setString(index++, scan.getScanStation());
    else if(getSession().getWorkstationCode() != null && !getSession().getWorkstationCode().isEmpty())
      stmt.setString(index++, getSession().getWorkstationCode());
    else
      stmt.setNull(index++, java.sql.Types.VARCHAR);

    stmt.setDate(index++, scan.getIssueDate());
    
    // An ID of 0 or below counts as no route, so a Route(0) or Route(-1) object is stored as NULL.
    if (scan.getRoute() != null && scan.getRoute().getID() > 0)
      stmt.setLong(index++, scan.getRoute().getID());
    else
      stmt.setNull(index++, java.sql.Types.NUMERIC);    
    
    if (scan.getReasonCode() != null && scan.getReasonCode().getID() > 0)
      stmt.setLong(index++, scan.getReasonCode().getID());
    else
      stmt.setNull(index++, java.sql.Types.NUMERIC);    

    stmt.setString(index++, scan.isCustomerOwned() ? "Y" : "N");
    stmt.setInt(index++, scan.getYear());
    stmt.setInt(index++, scan.getWeek());
    stmt.setInt(index++, scan.getDayNo());
    
    if (scan.getQualityGrade() != null && scan.getQualityGrade().getID() > 0)
      stmt.setLong(index++, scan.getQualityGrade().getID());
    else
      stmt.setNull(index++, java.sql.Types.NUMERIC);    
    
    // Unlike the links above, the previous stay has no ID check, so a Stay with ID 0 is written as
    // 0 rather than NULL.
    if (scan.getPrevStay() != null)
      stmt.setLong(index++, scan.getPrevStay().getID());
    else
      stmt.setNull(index++, java.sql.Types.NUMERIC);    
    
    stmt.setLong(index++, scan.getTransactionType().getID());
    stmt.setString(index++, scan.getSecondaryID());
    stmt.setInt(index++, scan.getDaysLate());
    // The user comes from the argument, not from the scan's own system user field, and the
    // TIMESTAMP column gets the time of binding, not the scan time.
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    stmt.setString(index++, scan.getBathcnumber());
    stmt.setInt(index++, scan.getScanDateOffset());
    
    if (scan.getQualityTestType() != null && scan.getQualityTestType().getID() > 0)
      stmt.setLong(index++, scan.getQualityTestType().getID());
    else
      stmt.setNull(index++, java.sql.Types.NUMERIC);

    if (scan.getWashingProcess() != null && scan.getWashingProcess().getID() > 0)
      stmt.setLong(index++, scan.getWashingProcess().getID());
    else
      stmt.setNull(index++, java.sql.Types.NUMERIC);
    
    if (scan.getTreatmentType() != null && scan.getTreatmentType().getID() > 0)
      stmt.setLong(index++, scan.getTreatmentType().getID());
    else
      stmt.setNull(index++, java.sql.Types.NUMERIC);

    // Written as held on the object, including the 0 and -1 values that getCollection assigns when
    // no note was found.
    stmt.setLong(index++, scan.getLastDeliveryNoteNumber());

    // Only STORE has a trailing placeholder for the scan ID; in CREATE the ID already took index
    // 1.
    if (!createOperation)
      stmt.setLong(index++, scan.getID());
  }
  
  /**
   * Inserts through CREATE and returns the new scan ID.
   */
  @Override
  public long create(PreparedStatement stmt, Scan po, long sysUserID) throws Exception
  {
    return createOrStore(stmt, po, sysUserID, true);  
  }

  /**
   * Updates through STORE; the 0 returned by createOrStore is dropped.
   */
  @Override
  public void store(PreparedStatement stmt, Scan po, long sysUserID) throws Exception
  {  
    createOrStore(stmt, po, sysUserID, false);  
    
  }

  /**
   * Flag rows are keyed by scan and flag and carry the response, the writing user and the write
   * time.
   */
  private static final String ADD_FLAG = "insert into SCANFLAG(SCAN_ID, FLAG_ID, FLAGRESPONSE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";    
  private static final String DELETE_FLAG = "delete from SCANFLAG where SCAN_ID = ?";    
  /**
   * The description subselect comes before SCAN_ID = ? in the text, so its language placeholder is
   * the first one and the scan ID the second; loadAllFlags binds them in that order.
   */
  private static final String LOAD_FLAGS = "select SCAN_ID, SCANFLAG.FLAG_ID, " +
     "     FLAG.CODE, " + getCFsDescriptionSubSelect("FLAG.FLAG_ID", "FLAG") + ", " +
     "    FLAGRESPONSE, SCANFLAG.SYSTEMUSER_ID, SCANFLAG.TIMESTAMP from SCANFLAG, FLAG where SCAN_ID = ? and FLAG.FLAG_ID = SCANFLAG.FLAG_ID";
  
  /**
   * Replaces the scan's flags: deletes every SCANFLAG row of the scan, then inserts one row per
   * list entry that ScanFlagVO.extractVO turns into a flag. Example: a list of three entries of
   * which one yields null leaves two rows. A null or empty list leaves the scan with no flags.
   */
  private void storeAllFlags(long scanID, List allFlags) throws ServerArchipelException
  {
    // One timestamp and one user, taken before any statement runs, are shared by all rows written
    // in this call.
    Timestamp sysDate = new Timestamp(System.currentTimeMillis());
    Connection con = Transaction.getConnection();    
    final long sysUserID = getSysUserID(); 
    PreparedStatement stmtCreate = null;
    PreparedStatement stmtRemove = null;

    try
    {    
      stmtCreate = con.prepareStatement(ADD_FLAG);
      stmtRemove = con.prepareStatement(DELETE_FLAG);

      // The delete runs first and unconditionally, so rows of flags dropped from the list are
      // removed as well.
      stmtRemove.setLong(1, scanID); //where SCAN_ID = ? 
      stmtRemove.executeUpdate();                    

      if (allFlags != null && allFlags.size() >= 1)
      {
        for (final Iterator<Object> it = allFlags.iterator(); it.hasNext(); )
        {
          ScanFlagVO sf = ScanFlagVO.extractVO(it.next());
          if (sf != null)
          {
            stmtCreate.setLong(1, scanID);
            stmtCreate.setLong(2, sf.getID());
            stmtCreate.setString(3, sf.getFlagResponse());
            stmtCreate.setLong(4, sysUserID);
            stmtCreate.setTimestamp(5, sysDate);
            stmtCreate.executeUpdate();        
          }
        }
      }      
    }
    catch (Exception sqle)
    {
      // Errors go to the handler; if it returns, the flags may be partly written, depending on
      // where the failure hit.
      ExceptionHandlerServer.handle(sqle);
    }
    finally
    {
      // Errors while closing are ignored so they do not replace an earlier one.
      try
      {
        if (stmtCreate != null)
          stmtCreate.close();        
        if (stmtRemove != null)
          stmtRemove.close();        
      }
      catch (Exception e2)
      {
      }
    }
  }
    
  /**
   * Loads the scan's flags in the session language as ScanFlag objects with code, description,
   * response, user and time; returns an empty list when there are none and null when the handler
   * returns after a failure.
   */
  public ArrayList loadAllFlags(long scanID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    
    try
    {
      stmtLoadAll = con.prepareStatement(LOAD_FLAGS);
      // Language first, scan ID second, in the order of the placeholders in LOAD_FLAGS.
      stmtLoadAll.setLong(1, getSession().getCurrentLanguage().getID());
      stmtLoadAll.setLong(2, scanID);

      rs = stmtLoadAll.executeQuery();
      ScanFlag scanFlag;
      ArrayList flags = new ArrayList();
      
      while (rs.next())
      {
        // Column 1 (SCAN_ID) is skipped; the flag ID from column 2 becomes the ScanFlag ID.
        scanFlag = new ScanFlag(rs.getLong(2));
        scanFlag.setCode(rs.getString(3));
        scanFlag.addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(4)));
        scanFlag.setFlagResponse(rs.getString(5));
        scanFlag.setSystemUserID(rs.getLong(6));
        scanFlag.setTimestamp(rs.getTimestamp(7));
        flags.add(scanFlag);
      }
      return flags;
    }
    catch (Exception sqle)
    {
      ExceptionHandlerServer.handle(sqle);
    }
    finally
    {
      try
      {
        if (stmtLoadAll != null)
          stmtLoadAll.close();
        DbUtils.close(rs);
      }
      catch (SQLException sqle)
      {
        ExceptionHandlerServer.handle(sqle);
      }
    }
    return null;
  }

  /**
   * Maps a criteria property to the column used in the WHERE clause. With a UHF reader or buffer the query
   * is wrapped, so the alias of the outer SELECT is returned instead of the table-qualified
   * column. An unknown property ends in IllegalArgumentException.
   */
  public String getDBColumnByPropertyName(String property)
  {
    try
    {
      // Example: 'stayNr' gives STAY_STAYNR when either UHF module is on and STAY.STAYNR
      // otherwise; 'prevStayNr' gives STAY_PREVSTAY or PREVIOUSSTAY.STAYNR. 'transactionTypeCode'
      // maps to the transaction type ID column, not to a code column.
      if (property.equals("uniqueItemLink"))
        return isQueryWrapped() ? "SCAN_UNIQUEITEM_LINK_ID" : "SCAN.UNIQUEITEM_LINK_ID";
      else if (property.equals("dayNo"))
        return isQueryWrapped() ? "SCAN_DAYNO" : "SCAN.DAYNO";
      else if (property.equals("scanTimestamp"))
        return isQueryWrapped() ? "SCAN_SCANTIMESTAMP" : "SCAN.SCANTIMESTAMP";
      else if (property.equals("scanStation"))
        return isQueryWrapped() ? "SCAN_SCANSTATION" : "SCAN.SCANSTATION";
      else if (property.equals("issueDate"))
        return isQueryWrapped() ? "SCAN_ISSUEDATE" : "SCAN.ISSUEDATE";
      else if (property.equals("customerOwned"))
        return isQueryWrapped() ? "SCAN_CUSTOMEROWNED" : "SCAN.CUSTOMEROWNED";
      else if (property.equals("year"))
        return isQueryWrapped() ? "SCAN_YEAR" : "SCAN.YEAR";
      else if (property.equals("week"))
        return isQueryWrapped() ? "SCAN_WEEK" : "SCAN.WEEK";
      else if (property.equals("wearerEmploymentLink"))
        return isQueryWrapped() ? "SCAN_WEAREREMPLOYMENT_LINK_ID" : "SCAN.WEAREREMPLOYMENT_LINK_ID";
      else if (property.equals("scanTimestamp_TRUNC"))
        return isQueryWrapped() ? "TRUNC(SCAN_SCANTIMESTAMP)" : "TRUNC(SCAN.SCANTIMESTAMP)";
      else if (property.equals("daysLate"))
        return isQueryWrapped() ? "SCAN_DAYSLATE" : "SCAN.DAYSLATE";
      else if (property.equals("secondaryID"))
          return isQueryWrapped() ? "SCAN_SECONDARYID" : "SCAN.SECONDARYID";
      else if (property.equals("customerNumber"))
        return isQueryWrapped() ? "C_CUSTOMERNUMBER" : "C.CUSTOMERNUMBER";
      else if (property.equals("customerName"))
        return isQueryWrapped() ? "C_NAME" : "C.NAME";
      else if (property.equals("wearerNumber"))
        return isQueryWrapped() ? "W_WEARERNUMBER" : "W.WEARERNUMBER";
      else if (property.equals("wearerName"))
        return isQueryWrapped() ? "W_WEARERNAME" : "W.WEARERNAME";      
      else if (property.equals("transactionTypeCode"))
          return isQueryWrapped() ? "scan_transactiontype_id" : "scan.transactiontype_id";
      else if (property.equals("productCode"))
        return isQueryWrapped() ? "P_CODE" : "P.CODE";
      else if (property.equals("qualityGradeCode"))
        return isQueryWrapped() ? "Q_CODE" : "Q.CODE";
      else if (property.equals("reasonCode"))
          return isQueryWrapped() ? "RC_CODE" : "RC.CODE";
      else if (property.equals("sizeDefinitionCode"))
          return isQueryWrapped() ? "S_CODE" : "S.CODE";
      else if (property.equals("routeNumber"))
          return isQueryWrapped() ? "R_ROUTENUMBER" : "R.ROUTENUMBER";
      else if (property.equals("statusCode"))
        return isQueryWrapped() ? "STATUS_CODE" : "STATUS.CODE";      
      else if (property.equals("stayNr"))
        return isQueryWrapped() ? "STAY_STAYNR" : "STAY.STAYNR";
      else if (property.equals("prevStayNr"))
        return isQueryWrapped() ? "STAY_PREVSTAY" : "PREVIOUSSTAY.STAYNR";      
      else if (property.equals("routeNumber"))
          return isQueryWrapped() ? "R_ROUTENUMBER" : "R.ROUTENUMBER";
      else if (property.equals("distributionPointNumber"))
          return isQueryWrapped() ? "D_DISTRIBUTIONPOINTNUMBER" : "D.DISTRIBUTIONPOINTNUMBER";
      else if (property.equals("distributionPointDescription"))
          return isQueryWrapped() ? "D_DESCRIPTION" : "D.DESCRIPTION";
      else if (property.equals("departmentNumber"))
          return isQueryWrapped() ? "DL_DEPARTMENTNUMBER" : "DL.DEPARTMENTNUMBER";
      else if (property.equals("departmentName"))
          return isQueryWrapped() ? "DL_DESCRIPTION" : "DL.DESCRIPTION";
      else if (property.equals("batchnumber"))
          return isQueryWrapped() ? "SCAN_BATCHNUMBER" : "SCAN.BATCHNUMBER";
      else if (property.equals("scandateoffset"))
          return isQueryWrapped() ? "SCAN_SCANDATEOFFSET" : "SCAN.SCANDATEOFFSET";
      else if (property.equals("qualitytesttype"))
        return isQueryWrapped() ? "SCAN_QUALITYTESTTYPE_ID" : "SCAN.QUALITYTESTTYPE_ID";
      
    }
    catch (Exception e)
    {
      // A failure inside the checks, for example a null property or an error in the module lookup,
      // is only logged and then also ends in the IllegalArgumentException below.
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
    }
    throw new IllegalArgumentException("Wrong column property " + property);
  }

  /**
   * Adds the two description properties, which have no plain column in the unwrapped query:
   * wrapped, they use the STATUS_DESC or STAY_DESC alias; unwrapped, they return the description
   * subselect itself for the current language. Other names, and any name whose branch throws, fall
   * through to getDBColumnByPropertyName.
   */
  @Override
  public String getDBColumnByProperty(String property)
  {
    try
    {
      if (property.equals("statusDescription"))
        return isQueryWrapped() ? "STATUS_DESC" : getCFsDescriptionSubSelect("SCAN.STATUS_ID", "STATUS", String.valueOf(getSession().getCurrentLanguage().getID()));
      else if (property.equals("stayDescription"))
        return isQueryWrapped() ? "STAY_DESC" : getCFsDescriptionSubSelect("SCAN.STAY_ID", "STAY", String.valueOf(getSession().getCurrentLanguage().getID()));
      else if (property.equals(""))
        return hasUhfReader() ? "REJECT_SCAN_REASON_DESC" : 
               "       nvl((select ed.description\n" + 
               "             from multireadexceptionreason_desc ed\n" + 
               "            where ed.multireadexceptionreason_id =\n" + 
               "                  rs.multireadexceptionreason_id\n" + 
               "              and ed.language_id = 1),\n" + 
               "           mre.factorydescription)\n";
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
    }
    return getDBColumnByPropertyName(property);
  }
  
  /**
   * Counts today's scans at the session's business unit and workstation in the stay picked by
   * type, optionally for one customer, leaving out scans with the status from getStatusID('UI',
   * '40'). The day runs from midnight today up to, not including, midnight tomorrow.
   */
  public long getDayTotal(int type, long customerID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      long stayID = 0;
      // each day-total type counts the scans of one stay
      switch (type)
      {
        // A type not listed, for example 5, leaves stayID at 0, so the count looks for stay 0.
        case 1:
          stayID = appServerCache.getStayID(1, 30, getSession().getLocale());
          break;
        case 2:
        case 11:
        case 15:
        case 16:
          stayID = appServerCache.getStayID(1, 20, getSession().getLocale());
          break;
        case 3:
          stayID = appServerCache.getStayID(1, 32, getSession().getLocale());
          break;
        case 4:
          stayID = appServerCache.getStayID(1, 31, getSession().getLocale());
          break;
        case 6:
          stayID = appServerCache.getStayID(1, 33, getSession().getLocale());
          break;
        case 14:
          stayID = appServerCache.getStayID(1, 34, getSession().getLocale());
          break;    
        case 18:
          stayID = appServerCache.getStayID(1, 37, getSession().getLocale());
          break;    
      }
        
      long statusRaggedID = appServerCache.getStatusID("UI", "40", getSession().getLocale());
      // The customer condition is added only for customerID above 0, which moves the status
      // placeholder from 6 to 7.
      String sqlStatement = "select count(1)\n" +
                            "from SCAN S where S.BUSINESSUNIT_ID = ? and\n" +
                            " S.SCANTIMESTAMP >= ? and S.SCANTIMESTAMP < ? \n" +
                            " and S.SCANSTATION = ? and S.STAY_ID = ?\n" + 
                            (customerID > 0 ? " and S.CUSTOMER_LINK_ID = ?\n " : "") +
                            "and S.STATUS_ID <> ?";
      stmt = con.prepareStatement(sqlStatement);
      Date sysDate = Date.valueOf(LocalDate.now());
      
      // Example: customerID 0 binds business unit, from, to, station, stay and status at 1 to 6;
      // customerID 42 puts 42 at 6 and the status moves to 7.
      int idx = 1;
      
      stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
      stmt.setDate(idx++, sysDate);
      stmt.setDate(idx++, ABSDateUtils.getDatePlusDays(sysDate, 1));
      stmt.setString(idx++, getSession().getWorkstationCode());
      stmt.setLong(idx++, stayID);
      if (customerID > 0)
        stmt.setLong(idx++, customerID);
      stmt.setLong(idx, statusRaggedID);
      rs = stmt.executeQuery();
      
      // A count query without grouping returns one row, so this branch is a guard; 0 is also
      // returned when the handler returns after an error.
      if (!rs.next())
        return 0;
        
      return rs.getLong(1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    
    return 0;
  }
  
  /**
   * Counts SCAN rows whose business unit belongs to the plant; 0 when there are none, or when the
   * handler returns after an error.
   */
  public long getNrOfScansPerPlant(long plantID) throws ServerArchipelException
  {
	  	Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;

	    try {

	        String sqlStatement = "select count(s.scan_id) from scan s, businessunit b where s.businessunit_id = b.businessunit_id and b.plant_id = ?";
	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, plantID);
	      
	        rs = stmt.executeQuery();
	      
	        if (!rs.next())
	          return 0;
	        
	        return rs.getLong(1);
	    }
	    catch (SQLException e)
	    {
	      ExceptionHandlerServer.handle(e);
	    }
	    finally
	    {
	      DbUtils.close(rs, stmt);
	    }
	    return 0;
  }
  
  /**
   * Calls one of two stored procedures, chosen by garmentScan, with plant, transaction type,
   * cut-off date and minimum scans, and returns the count the procedure reports through its fifth,
   * output parameter. Errors are passed to the handler with their message, and if it returns the
   * result is 0.
   */
  public int callCleanUpProcedure(boolean garmentScan, long plantID, Date upToDate, long transactionTypeID, int minScans) throws ServerArchipelException
  {
    Connection conn = Transaction.getConnection();
    CallableStatement stmtCleanUp = null;
    int countDeletedScans = 0;

    try
    {
    	String cleanUpProcedure = (garmentScan) ? "{call CLEANUPGARMENTSCANS(?, ?, ?, ?, ?)}" : "{call CLEANUPCONTAINERSCANS(?, ?, ?, ?, ?)}";
        try
        {
	      stmtCleanUp = conn.prepareCall(cleanUpProcedure);
	      stmtCleanUp.setLong(1, plantID);
	      stmtCleanUp.setLong(2, transactionTypeID);
	      stmtCleanUp.setDate(3, upToDate);
	      stmtCleanUp.setInt(4, minScans);
	      // JDBC requires an output parameter to be registered before execute, so getInt(5) can
	      // read it afterwards.
	      stmtCleanUp.registerOutParameter(5, Types.INTEGER);
	      stmtCleanUp.execute();
	      countDeletedScans = stmtCleanUp.getInt(5);
        }
        catch (Exception ex) 
    	{
          ExceptionHandlerServer.handle(ex, ex.getMessage());
    	} 
        finally
        {
          DbUtils.close(stmtCleanUp);
        }
    }
    finally
    {
      DbUtils.close(stmtCleanUp);
    }
    return countDeletedScans;
  }

  /**
   * Reads the cleanup settings of one plant for transaction types from minTransctionTypeID up to,
   * not including, maxTransctionTypeID, in ascending type order. Example: 1 and 100 cover types 1
   * to 99. The fourth column is the type's description in the session language.
   */
  public ArrayList<CleanUpScanConfiguration> getCleanUpScanConfigurations(int minTransctionTypeID, int maxTransctionTypeID, long plantID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<CleanUpScanConfiguration> result = new ArrayList<CleanUpScanConfiguration>();
    
    try
    {
      String sqlStatement = "select c.transactiontype_id, c.cleanscansuptoweek, c.minnoscansremaining, " +
          getCFsDescriptionSubSelect("c.TRANSACTIONTYPE_ID", "TRANSACTIONTYPE", String.valueOf(getSession().getCurrentLanguage().getID())) + " " +
          "	from cleanupscanconfiguration c " +
          "	where c.transactiontype_id >= ? and c.transactiontype_id < ? and " +
          "				c.plant_id = ?  order by c.transactiontype_id ";
	 stmt = con.prepareStatement(sqlStatement);
	
	    int idx = 1;
	    
	    stmt.setInt(idx++, minTransctionTypeID);
	    stmt.setInt(idx++, maxTransctionTypeID);
	    stmt.setLong(idx, plantID);
	    
	    rs = stmt.executeQuery();
      
      while (rs.next())
      {
        // The column index is reset for every row; by then the bind index is no longer needed.
        idx = 1;
        CleanUpScanConfiguration csc = new CleanUpScanConfiguration();
        csc.setTransactionType(new TransactionType(rs.getLong(idx++)));
        csc.setCleanScansUpToWeek(rs.getInt(idx++));
        csc.setMinNoScansRemaining(rs.getInt(idx++));
        csc.getTransactionType().setDescription(rs.getString(idx));
        result.add(csc);                                     
      }                              
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  /**
   * Counts today's scans at one business unit and station, in the stay from getStayID(1, 20, ...),
   * that carry the given batch number. The window is midnight today up to midnight tomorrow.
   */
  public long getNoOfScansPerCleanroomBatch(long businessUnitID, String workstationCode, String cleanroomBatchNumber) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long ret = 0;
    
    try
    {
      long stayID = appServerCache.getStayID(1, 20, getSession().getLocale());
              
      String sqlStatement = " Select count(*) from scan s \n" + 
          " where s.BusinessUnit_ID = ? AND s.ScanStation = ? AND "
            + "   s.Stay_ID = ? and s.BatchNumber = ? AND  s.ScanTimeStamp >= ? and s.ScanTimeStamp < ?";
      
      stmt = con.prepareStatement(sqlStatement);
      
      int idx = 1;
      Date sysDate = Date.valueOf(LocalDate.now());
      
      stmt.setLong(idx++, businessUnitID);
      stmt.setString(idx++, workstationCode);
      stmt.setLong(idx++, stayID);
      stmt.setString(idx++, cleanroomBatchNumber);
      stmt.setDate(idx++, sysDate);
      stmt.setDate(idx, ABSDateUtils.getDatePlusDays(sysDate, 1));
      
      rs = stmt.executeQuery();
      if (rs.next())
      {
        ret = rs.getLong(1);  
      }  
      else
      {
        ret = 0;
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return ret;
  }

  /**
   * Shorthand: any item regardless of circulation, free and paid items together (free null adds no
   * condition), and only flags whose start date is today or earlier.
   */
  public long getNoOfUniqueItemNonPoolForReplacementFlag(long wiID) throws ServerArchipelException
  {
    return getNoOfUniqueItemNonPoolForReplacementFlag(wiID, false, null, true);
  }
  
  /**
   * Counts the wearer inventory's non-pool items carrying the auto flag from getAutoFlag(4); the
   * options add joins and conditions to the SQL text. Returns 0 when that flag is not configured.
   */
  public long getNoOfUniqueItemNonPoolForReplacementFlag(long wiID, boolean inCirculation, Boolean free, boolean selectionOnDate) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // Read before the try, so an error in the module check is not passed to the handler.
    boolean hasAUSCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM);
    long ret = 0;
    
    try
    {
      Flag flagReplacement = appServerCache.getAutoFlag(4);
      if (flagReplacement == null)
        return ret;
         
      // The FROM list, the WHERE conditions and the binds must stay in step: each option adds its
      // table and its condition together. Free is written into the text as 'Y' or 'N'. Example:
      // inCirculation true, selectionOnDate false, free TRUE and AUSCUSTOM off bind wiID, flag ID,
      // 20 and 26, and add FREEEXTRAGARMENT = 'Y'.
      String sqlStatement = " select count(1) from UNIQUEITEMNONPOOL UINP, UNIQUEITEMFLAG UIF " + 
              (inCirculation ? ", UNIQUEITEM UI " : "") + 
              (hasAUSCUSTOM ? ",UNIQUEITEMFIXEDINFO UIFI " : "") +
              " where UINP.WEARERINVENTORY_ID = ? " + 
              (inCirculation ? " and UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID " : "") +
              (hasAUSCUSTOM ? " and UIFI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID " : "") +
              " and UIF.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and UIF.FLAG_ID = ? " + 
              (hasAUSCUSTOM ? " and UIFI.LOSSCHARGEINVOICELINE_ID < 1 " : "") + 
              (selectionOnDate ? "and UIF.STARTDATE <= ? " : " ") +
              (free != null ? " and UINP.FREEEXTRAGARMENT = '" + (free ? "Y" : "N") + "' " : "") + 
              (inCirculation ? " and UI.STAY_ID in (select S.STAY_ID from STAY S where S.STAYNR between ? and ?) " : "");
      
      stmt = con.prepareStatement(sqlStatement);
      
      int idx = 1;
      
      // Binds follow the order of the placeholders in the text: inventory, flag, then the date if
      // asked for, then the stay number range.
      stmt.setLong(idx++, wiID);
      stmt.setLong(idx++, flagReplacement.getID());
      if (selectionOnDate)
        stmt.setDate(idx++, new Date(System.currentTimeMillis()));
      if (inCirculation)
      {
        // BETWEEN is inclusive, so stays numbered 20 up to and including 26 are counted.
        stmt.setInt(idx++, 20);
        stmt.setInt(idx++, 26);
      }  
      
      rs = stmt.executeQuery();
      if (rs.next())
      {
        ret = rs.getLong(1);  
      }  
      else
      {
        ret = 0;
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return ret;
  }
  /**
   * Counts non-unique items of the wearer inventory that carry the auto flag from getAutoFlag(4)
   * with a start date today or earlier; 0 when the flag is not configured.
   */
  public long getNoOfNonUniqueItemForReplacementFlag(long wiID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long ret = 0;
    
    try
    {
      Flag flagReplacement = appServerCache.getAutoFlag(4);
      if (flagReplacement == null)
        return ret;
      
      String sqlStatement = " select count(1) from nonuniqueitem nonui, flag " +
                            "   where nonui.wearerinventory_id = ? " + 
                            " and nonui.flag_id = flag.flag_id " + 
                            " and flag.flag_id = ? " +
                            " and nonui.flagstartdate <= ? ";
      
      stmt = con.prepareStatement(sqlStatement);
      
      int idx = 1;
      
      stmt.setLong(idx++, wiID);
      stmt.setLong(idx++, flagReplacement.getID());
      stmt.setDate(idx++, new Date(System.currentTimeMillis()));
      
      rs = stmt.executeQuery();
      if (rs.next())
      {
        ret = rs.getLong(1);  
      }  
      else
      {
        ret = 0;
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return ret;
  }

  
  /**
   * Sum of two independent counts: non-pool unique items with a loss-charge invoice line, and
   * ragged items of the same wearer inventory with one. Each part returns 0 on its own failure, so
   * the sum can be partial.
   */
  public long getNoOfUniqueItemNonPool_ChargedForLoss(long wiID) throws ServerArchipelException
  {
    return getNoOfUINonPoolChargedForLoss(wiID) + getNoOfRaggedItemChargedForLoss(wiID);
  }

  /**
   * An item counts once a positive loss-charge invoice line ID is set on its fixed info.
   */
  private long getNoOfUINonPoolChargedForLoss(long wiID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long ret = 0;
    
    try
    {
      String sqlStatement = " select count(*) from uniqueitemnonpool uinp, uniqueitemfixedinfo uifi " + 
                            " where uinp.wearerinventory_id = ? " + 
                            " and  uinp.uniqueitem_id = uifi.uniqueitem_id and " + 
                            "  uifi.losschargeinvoiceline_id > 0 ";
      
      stmt = con.prepareStatement(sqlStatement);
          
      stmt.setLong(1, wiID);
      
      rs = stmt.executeQuery();
      if (rs.next())
      {
        ret = rs.getLong(1);
      }  
      else
      {
        ret = 0;
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return ret;
  }

  /**
   * Ragged items are tied to the inventory through the chain wearer employment link, wearer
   * employment, wearer inventory.
   */
  private long getNoOfRaggedItemChargedForLoss(long wiID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long ret = 0;
    
    try
    {
      String sqlStatement = " select count(*) from   raggeditem ri, weareremployment_link wel, wearerinventory wi \n" + 
                            "   where ri.losschargeinvoiceline_id > 0 and " +
                            "ri.weareremployment_link_id = wel.weareremployment_link_id and \n" + 
                            "   wel.weareremployment_id = wi.weareremployment_id and \n" + 
                            "   wi.wearerinventory_id = ?";
      
      stmt = con.prepareStatement(sqlStatement);
          
      stmt.setLong(1, wiID);
      
      rs = stmt.executeQuery();
      if (rs.next())
      {
        ret = rs.getLong(1);  
      }  
      else
      {
        ret = 0;
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return ret;
  }

  /**
   * Fills the given Scan in one query with basic scan data, customer and wearer links with number
   * and name, product and size codes with language descriptions, and the route number. The scan is
   * left unchanged when no row matches; the route description column is selected but not read.
   */
  public void loadInfoForTreatmentScan(Scan scan) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try
    {
      String sqlStatement = "select s.primaryid, s.scanstation, s.batchnumber, s.scantimestamp, s.systemuser_id \n" +
                            "       , s.customer_link_id, cl.customernumber, cl.name \n" +
                            "       , s.weareremployment_link_id, wel.wearernumber, wel.wearername \n" +
                            "       , s.product_link_id, pl.code \n" +
                            "       , (select pld.description from product_link_desc pld where pld.product_link_id = pl.product_link_id and pld.language_id = ?) \n" +
                            "       , s.sizedefinition_link_id, sl.code \n" +
                            "       , (select sld.description from sizedefinition_link_desc sld where sld.sizedefinition_link_id = sl.sizedefinition_link_id and sld.language_id = ?) \n" +
                            "       , s.route_id, r.routenumber, r.description \n" +
                            "from scan s \n" +
                            "          left outer join customer_link cl on s.customer_link_id = cl.customer_link_id \n" +
                            "          left outer join weareremployment_link wel on s.weareremployment_link_id = wel.weareremployment_link_id \n" +
                            "          left outer join route r on s.route_id = r.route_id \n" +
                            "     , product_link pl, sizedefinition_link sl \n" +
                            "where s.scan_id = ? and pl.product_link_id = s.product_link_id and sl.sizedefinition_link_id = s.sizedefinition_link_id ";
      
      stmt = con.prepareStatement(sqlStatement);
      
      int idx = 1;

      Language lang = getSession().getCurrentLanguage();
      
      // The two description subselects each take the language ID, and the scan ID comes last, in
      // text order.
      stmt.setLong(idx++, lang.getID());
      stmt.setLong(idx++, lang.getID());
      stmt.setLong(idx++, scan.getID());

      rs = stmt.executeQuery();
      
      if (rs.next())
      {
        idx = 1;
        
        scan.setPrimaryID(rs.getString(idx++));
        scan.setScanStation(rs.getString(idx++));
        scan.setBatchnumber(rs.getString(idx++));
        scan.setScanTimestamp(rs.getTimestamp(idx++));
        scan.setSystemUserID(rs.getLong(idx++));

        // The index moves by a set count per block whether or not the link exists: a NULL link
        // skips its two detail columns so later columns keep their positions. Example: with no
        // customer, the index jumps from 7 to 9 and the wearer link ID is read from column 9.
        long linkID = rs.getLong(idx++);
        if (!rs.wasNull())
        {
          scan.setCustomerLink(new CustomerLink(linkID));
          scan.getCustomerLink().setCustomerNumber(rs.getLong(idx++));
          scan.getCustomerLink().setName(rs.getString(idx++));
        }
        else
        {
          scan.setCustomerLink(null);
          idx ++;
          idx ++;
        }

        linkID = rs.getLong(idx++);
        if (!rs.wasNull())
        {
          scan.setWearerEmploymentLink(new WearerEmploymentLink(linkID));
          scan.getWearerEmploymentLink().setWearerNumber(rs.getLong(idx++));
          scan.getWearerEmploymentLink().setWearerName(rs.getString(idx++));
        }
        else
        {
          scan.setWearerEmploymentLink(null);
          idx ++;
          idx ++;
        }

        scan.setProductLink(new ProductLink(rs.getLong(idx++)));
        scan.getProductLink().setCode(rs.getString(idx++));        
        // Descriptions added here pass 'X' as the first DescriptionObject argument, where
        // getCollection passes a blank.
        scan.getProductLink().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));

        scan.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(idx++)));
        scan.getSizeDefinitionLink().setCode(rs.getString(idx++));
        scan.getSizeDefinitionLink().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));

        // Route ID at column 18 and number at 19; the NULL branch also advances the index to keep
        // it aligned.
        linkID = rs.getLong(idx++);
        if (!rs.wasNull())
        {
          scan.setRoute(new Route(linkID));
          scan.getRoute().setRouteNumber(rs.getInt(idx++));
        }
        else
        {
          scan.setRoute(null);
          idx ++;
        }
      }                              
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }
  
  /**
   * Returns the scan timestamp of the item's newest scan, or null when it has none or the handler
   * returns after an error; sorting descending and reading the first row gives the maximum.
   */
  public Timestamp getlastScanForUniqueItem(long uniqueItemId) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try
    {
      String sqlStatement = "select s.scantimestamp\n"  + 
                            "from scan s\n" +  
                            "where s.uniqueitem_link_id = ? \n" + 
                            "order by s.scantimestamp desc ";
      
      stmt = con.prepareStatement(sqlStatement);
      
      stmt.setLong(1, uniqueItemId);
      
      rs = stmt.executeQuery();
      
      if (!rs.next())
        return null;
          
      return rs.getTimestamp(1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    
    return null;
  }
  
  /**
   * Returns the newest scan of the item within the batch as a Scan holding only its ID and
   * transaction type; null when there is none.
   */
  public Scan getlastScanForUniqueItemInCleanroomBatch(long uniqueItemId, String batchNumber) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Scan scan = null;
    
    try
    {
      String sqlStatement = "select S.SCAN_ID, S.TRANSACTIONTYPE_ID \n"  + 
                            "from SCAN S\n" +  
                            "where S.UNIQUEITEM_LINK_ID = ? \n" + 
                            "and S.BATCHNUMBER = ? \n" + 
                            "order by S.SCANTIMESTAMP desc ";
      
      stmt = con.prepareStatement(sqlStatement);
      
      stmt.setLong(1, uniqueItemId);
      stmt.setString(2, batchNumber);
      
      rs = stmt.executeQuery();
      
      if (rs.next())
      { 
        scan = new Scan(rs.getLong(1));
        scan.setTransactionType(new TransactionType(rs.getLong(2)));
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    
    return scan;
  }
  
  /**
   * Returns up to three change timestamps (the TIMESTAMP column) of the item's transaction type 4
   * scans, ordered newest first by scan time. The list is empty when there are none.
   */
  public List<Timestamp> getLastThreeRewashesForUniqueItem(long uniqueItemId) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<Timestamp> lastThreeRewashesTimestamp = new ArrayList<>();
    
    try
    {
      // Oracle numbers rows before ORDER BY at the same level, so the sorted set is built in the
      // inner query and ROWNUM limits it outside; in one level three arbitrary rows would be taken
      // and then sorted.
      String sqlStatement = "select * \n" 
    		         + "  from (select S.TIMESTAMP \n" 
    		         + "          from SCAN S \n" 
    		         + "         where S.UNIQUEITEM_LINK_ID = ?\n" 
    		         + "           and S.TRANSACTIONTYPE_ID = ?\n" 
    		         + "         order by S.SCANTIMESTAMP desc)\n" 
    		         + " where ROWNUM <= 3";
      
      stmt = con.prepareStatement(sqlStatement);
      
      stmt.setLong(1, uniqueItemId);
      stmt.setLong(2, 4L);
      rs = stmt.executeQuery();
      
      while (rs.next())
      {
        lastThreeRewashesTimestamp.add(rs.getTimestamp(1));
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    
    return lastThreeRewashesTimestamp;
  }

  /**
   * Counts the inventory's non-pool items carrying the auto flag from getAutoFlag(7) with a start
   * date today or earlier, split by the free flag; 0 when that flag is not configured.
   */
  public int getNoOfUniqueItemNonPoolWithDecreaseFlag(long wearerInventoryID, boolean free) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int ret = 0;

    try
    {
      Flag flag = appServerCache.getAutoFlag(7);
      if (flag == null)
        return 0;

      // Free is spliced into the SQL as a quoted 'Y' or 'N' literal; only the IDs and the date are
      // bound.
      String freeValue = free ? "'Y'" : "'N'";
                
      String sqlStatement = " select count(*) from uniqueitemnonpool uinp, " +
          " uniqueitemflag uif " +
          " where uinp.wearerinventory_id = ? " +
          " and uif.uniqueitem_id = uinp.uniqueitem_id and uif.flag_id = ? and uif.startdate <= ? " +
          "   and UINP.FREEEXTRAGARMENT = " + freeValue;
 
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, wearerInventoryID);
      stmt.setLong(idx++, flag.getID());
      stmt.setDate(idx, new Date(System.currentTimeMillis()));
      rs = stmt.executeQuery();
      
      if (rs.next())
      {
        ret = rs.getInt(1);  
      }  
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    
    return ret;    
  }

  /**
   * Same count for non-unique items, split by FREEITEM instead of FREEEXTRAGARMENT; the IN list
   * holds the single flag ID.
   */
  public int getNoOfNonUniqueItemWithDecreaseFlag(long wearerInventoryID, boolean free) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int ret = 0;

    try
    {
      Flag flag = appServerCache.getAutoFlag(7);
      if (flag == null)
        return 0;

      String freeValue = free ? "'Y'" : "'N'";
      String sqlStatement = " select count(*)  from NONUNIQUEITEM \n" + 
                            " where NONUNIQUEITEM.WEARERINVENTORY_ID = ? \n" + 
                            "   and NONUNIQUEITEM.FLAG_ID in (?) \n" + 
                            "   and NONUNIQUEITEM.flagstartdate <= ? " +
                            "   and NONUNIQUEITEM.FREEITEM = " + freeValue;
 
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, wearerInventoryID);
      stmt.setLong(idx++, flag.getID());
      stmt.setDate(idx, new Date(System.currentTimeMillis()));
      rs = stmt.executeQuery();
      
      if (rs.next())
      {
        ret = rs.getInt(1);  
      }  
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return ret;
  }
  
  /**
   * Loads the treatment scan attached to a scan, with its treatment type code, language
   * description, date and notes; null when the scan has no treatment scan whose type exists.
   */
  public TreatmentScan getTreatmentScanInfo(long scanID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    TreatmentScan ts = null;
    long languageID = getSession().getCurrentLanguage().getID();
    String strLanguage = String.valueOf(languageID);
    
    try
    {
      String sqlStatement = "select ts.treatmentscan_id, tt.code,\n" + 
                            "       (select ttd.description\n" + 
                            "          from treatmenttype_desc ttd\n" + 
                            "         where ttd.language_id = " + strLanguage + 
                            "           and ttd.treatmenttype_id = tt.treatmenttype_id),\n" + 
                            "           ts.treatmentdate,\n" + 
                            "           ts.notes\n" + 
                            "  from treatmentscan ts, treatmenttype tt\n" + 
                            " where ts.treatmenttype_id = tt.treatmenttype_id\n" + 
                            "   and ts.scan_id = ?\n";
      
      stmt = con.prepareStatement(sqlStatement);
          
      stmt.setLong(1, scanID);
      
      rs = stmt.executeQuery();
      if (rs.next())
      {  
        ts = new TreatmentScan(rs.getLong(1));
        ts.setTreatmentType(new TreatmentType());
        ts.getTreatmentType().setCode(rs.getString(2));
        // The language description from column 3 is stored in the treatment type's sort-code
        // field, the same placement getCollection uses.
        ts.getTreatmentType().setSortcode(rs.getString(3));
        ts.setTreatmentDate(rs.getDate(4));
        ts.setNotes(rs.getString(5));
      }  
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return ts;
  }
  
  /**
   * Lists the characteristics recorded for a treatment scan, ordered by their numeric value. Each
   * entry carries the characteristic length, its language description in the code field, and the
   * number, text and date values; a NULL number reads as 0.
   */
  public ArrayList getTreatmentScanCharacteristics(long treatmentScanID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = new ArrayList();
    TreatmentScanCharacteristic tsc = null;
    long languageID = getSession().getCurrentLanguage().getID();
    String strLanguage = String.valueOf(languageID);
    
    try
    {
      String sqlStatement = "select C.LENGTH, (select cd.description\n" + 
                            "          from characteristic_desc cd\n" + 
                            "         where cd.language_id = " + strLanguage + 
                            "           and cd.characteristic_id = tsc.characteristic_id),\n" + 
                            "           tsc.numbervalue,\n" + 
                            "           tsc.stringvalue,\n" + 
                            "           tsc.datevalue\n" + 
                            "  from treatmentscancharacteristic tsc, characteristic c\n" + 
                            " where tsc.characteristic_id = c.characteristic_id\n" + 
                            " and tsc.treatmentscan_id = ?\n" + 
                            " order by tsc.numbervalue"; 
      
      stmt = con.prepareStatement(sqlStatement);
          
      stmt.setLong(1, treatmentScanID);
      
      rs = stmt.executeQuery();
      while (rs.next())
      {
        int idx = 1;
        
        tsc = new TreatmentScanCharacteristic();
        tsc.setCharacteristic(new Characteristic());        
        tsc.getCharacteristic().setLength(rs.getInt(idx++));
        tsc.getCharacteristic().setCode(rs.getString(idx++));
        tsc.setNumberValue(rs.getDouble(idx++));
        tsc.setStringValue(rs.getString(idx++));
        tsc.setDateValue(rs.getDate(idx));
        al.add(tsc);
      }  
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }
  
  /**
   * Deletes, for the item, the transaction type 2 scan with the lowest scan ID, limited to the
   * session's business unit when one is set. The NOT EXISTS keeps every later type 2 scan: type 2
   * scans 10, 15 and 22 lose only 10.
   */
  public void deleteCancelledScanFromOSB(long uniqueitemID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    
    try
    {
      // -1 marks no current business unit; then both business unit conditions are left out of the
      // text and their binds are skipped, so the placeholder count drops from 4 to 2.
      long buID = -1;
      if (getSession().getCurrentBusinessUnit() != null)
      {
        buID = getSession().getCurrentBusinessUnit().getID();  
      }
      
      String sqlStatement = 
          "delete from scan os " +
          " where os.uniqueitem_link_id = ? " + (buID < 0 ? "" : " and os.businessunit_id = ? ") + 
          " and os.transactiontype_id = 2 and not exists (select 1\r\n" + 
          "          from scan s2 \n" + 
          "         where s2.uniqueitem_link_id =? \n" +
          (buID < 0 ? "" : " and s2.businessunit_id = ? ") + 
          "                  and s2.transactiontype_id = 2" +
          "           and s2.scan_id < os.scan_id)";        

      stmt = con.prepareStatement(sqlStatement);
            
      int idx = 1;

      stmt.setLong(idx++, uniqueitemID);
      if (buID >= 0)
        stmt.setLong(idx++, buID);
      stmt.setLong(idx++, uniqueitemID);
      if (buID >= 0)
        stmt.setLong(idx++, buID);
      
      stmt.executeUpdate();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);  
    }
  }

  /**
   * Returns the item's newest rowCount scans, newest first, each as a two-element list of the scan
   * timestamp read as a java.sql.Date and the transaction type's factory description.
   */
  public ArrayList getScanHistory(long uniqueItemID, int rowCount) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList ret = new ArrayList();
    ArrayList row = null;
    
    try
    {
      // The optimizer hint names an index for the inner sort; as in the other newest-first
      // queries, sorting happens inside and ROWNUM cuts outside, so rowCount 0 or below returns
      // nothing.
      String sqlStatement = "select * " + 
                            "  from (select /*+ index XIF16SCAN */ " + 
                            "          s.scantimestamp, " + 
                            "          (select tt.factorydescription from transactiontype tt where tt.transactiontype_id = s.transactiontype_id) factorydesc " + 
                            "           from scan s " + 
                            "          where s.uniqueitem_link_id = ? " + 
                            "          order by s.scantimestamp desc)" + 
                            "  where rownum <= ?";
      
      stmt = con.prepareStatement(sqlStatement);
          
      stmt.setLong(1, uniqueItemID);
      stmt.setInt(2, rowCount);
      
      rs = stmt.executeQuery();
      while (rs.next())
      {
        row = new ArrayList();
        row.add(0, rs.getDate(1));
        row.add(1, rs.getString(2));
        ret.add(row);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return ret;
  }

  /**
   * Counts distinct non-pool unique items of the inventory in the status from getStatusID('UI',
   * '20') that carry either auto flag 4 or auto flag 20, optionally only flags started by today,
   * split by free. Returns 0 when neither flag is configured.
   */
  public int getNoOfUniqueItemsWithReplacementFlag(long wiID, boolean selectionOnDate, boolean free) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int ret = 0;
    
    try
    {
      Flag flagReplacement = appServerCache.getAutoFlag(4);    
      Flag flagBeforeReplacement = appServerCache.getAutoFlag(20);    
      
      if (flagReplacement == null && flagBeforeReplacement == null)
        return ret;      
      
      String freeValue = free ? "'Y'" : "'N'";
      // count(distinct) makes an item with both flags count once: one item flagged with both plus
      // one item flagged with one gives 2, not 3.
      String sqlStatement = "select count(distinct UINP.UNIQUEITEM_ID)" + 
                            "  from UNIQUEITEMNONPOOL UINP" + 
                            "  join UNIQUEITEM UI on UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID, " + 
                            "      UNIQUEITEMFLAG UIF where UINP.WEARERINVENTORY_ID = ? " + 
                            "  and UIF.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID " + 
                            "  and (UIF.FLAG_ID = ? or UIF.FLAG_ID = ?) " + 
                            "  and UI.STATUS_ID = ?" +
                            (selectionOnDate ? " and UIF.STARTDATE <= ? " : "") + 
                            " and UINP.FREEEXTRAGARMENT = " + freeValue;
      
      stmt = con.prepareStatement(sqlStatement);
      
      int idx = 1;
      
      stmt.setLong(idx++, wiID);   //for WearerInventoryID
      // A flag that is not configured is bound as -1 so the OR keeps both of its placeholders.
      stmt.setLong(idx++, flagReplacement == null ? -1 : flagReplacement.getID());
      stmt.setLong(idx++, flagBeforeReplacement == null ? -1 : flagBeforeReplacement.getID());
      
      long inCirculationStatusID = appServerCache.getStatusID("UI", "20", getSession().getLocale());      
      stmt.setLong(idx++, inCirculationStatusID);   
      if (selectionOnDate)
        stmt.setDate(idx, new Date(System.currentTimeMillis()));
      
      rs = stmt.executeQuery();
      if (rs.next())
      {
        ret = rs.getInt(1);  
      }  
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return ret;
  }

  /**
   * Non-unique counterpart: counts NONUNIQUEITEM rows of the inventory with either flag, split by
   * FREEITEM; a row holds a single flag ID, so each row counts once.
   */
  public long getNoOfNonUniqueItemsWithReplacementFlag(long wiID, boolean selectionOnDate, boolean free) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long ret = 0;
        
    try
    {
      Flag flagReplacement = appServerCache.getAutoFlag(4);    
      Flag flagBeforeReplacement = appServerCache.getAutoFlag(20);    
      
      if (flagReplacement == null && flagBeforeReplacement == null)
        return ret;      
      
      String freeValue = free ? "'Y'" : "'N'";
      String sqlStatement = " select count(*) from NONUNIQUEITEM \n" + 
                            "where NONUNIQUEITEM.WEARERINVENTORY_ID = ? \n" + 
                            "and NONUNIQUEITEM.FLAG_ID in (?, ? ) \n " +
                            (selectionOnDate ? " and NONUNIQUEITEM.flagstartdate <= ? " : "") + 
                            " and NONUNIQUEITEM.FREEITEM = " + freeValue;
             
      stmt = con.prepareStatement(sqlStatement);
      
      int idx = 1;
      
      stmt.setLong(idx++, wiID);   //for WearerInventoryID   
      stmt.setLong(idx++, flagReplacement == null ? -1 : flagReplacement.getID());
      stmt.setLong(idx++, flagBeforeReplacement == null ? -1 : flagBeforeReplacement.getID());
            
      if (selectionOnDate)
        stmt.setDate(idx++, new Date(System.currentTimeMillis()));
      
      rs = stmt.executeQuery();
      if (rs.next())
      {
        ret = rs.getLong(1);  
      }  
      else
      {
        ret = 0;
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return ret;                                            
  }  

  /**
   * Counts the inventory's non-pool items marked customer owned, split by the free extra garment
   * flag written into the text as 'Y' or 'N'.
   */
  public int getNoOfUniqueItemsCustomerOwned(long wiID, boolean free) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int ret = 0;
    
    try
    {
      String freeValue = free ? "'Y'" : "'N'";
      String sqlStatement = " select count(*) from uniqueitemnonpool uinp, uniqueitem ui " +
                            " where uinp.uniqueitem_id = ui.uniqueitem_id " +
                            " and uinp.wearerinventory_id = ? " +
                            " and ui.customerowned = 'Y' " +
                            " and uinp.freeextragarment = " + freeValue;
      
      stmt = con.prepareStatement(sqlStatement);
          
      stmt.setLong(1, wiID);
      
      rs = stmt.executeQuery();
      if (rs.next())
      {
        ret = rs.getInt(1);  
      }  
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return ret;
  }

  /**
   * True when the UHFREADER module is active; it adds the rejected-scan branch to getCollection
   * and wraps its query.
   */
  private boolean hasUhfReader()
  {
    return systemSettingsAndModulesMgr.hasModule(ABSModules.UHFREADER);
  }
  
  /**
   * True when the UHFBUFFER module is active; it adds the buffer-scan branch and wraps the query.
   */
  private boolean hasUhfBuffer()
  {
    return systemSettingsAndModulesMgr.hasModule(ABSModules.UHFBUFFER);
  }

  /**
   * Either module wraps getCollection's query, which switches criteria columns from
   * table-qualified names to output aliases.
   */
  private boolean isQueryWrapped()
  {
    return hasUhfReader() || hasUhfBuffer();
  }
  

  /**
   * True when the current user scanned this ID code today under transaction type 65, checked
   * through the generic one-column query with four criteria conditions.
   */
  public boolean isStockInventoryAlreadyScanned(String IDCode) throws ServerArchipelException
  {
    SelectionCriteria sc = new SelectionCriteria();
    String sql = " select count(0)\n" + 
          "          from scan c\n" + 
          "         where \n" + 
          "         c.transactiontype_id = \n65";
    Date sysDate = Date.valueOf(LocalDate.now());
    // The two timestamp conditions bound the scan time by today's date and the day after.
    sc.addCondition("c.scantimestamp", 4, sysDate, 9);
    sc.addCondition("c.scantimestamp", 6, ABSDateUtils.getDatePlusDays(sysDate, 1), 9);
    sc.addCondition("c.systemuser_id", 1, getSession().getSysUserProfile().getID(), 9);
    sc.addCondition("c.primaryid ", 1, IDCode, 9);

    // A result that cannot be read as a number gives -1 and so false, the same as a count of 0.
    int count = ABSNumberUtils.toInt(selectOneColumnGeneric(sql, sc), -1);
    return count > 0;
  }
  
  /**
   * Tags one scan with the on-site batch number and the given station. The scan is found by its
   * exact scan timestamp, primary ID, business unit and transaction type, among scans without a
   * treatment type (NULL or 0).
   */
  public void updateScanForOnSiteScan(String primaryID, long buID, Timestamp scanDate, long transactionTypeID, long stopID, String wsCode) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    
    try
    {
      String sqlStatement = "UPDATE SCAN S SET S.BATCHNUMBER = ?, S.SCANSTATION = ? WHERE NVL(S.TREATMENTTYPE_ID, 0) = 0 AND S.TRANSACTIONTYPE_ID = ? AND S.BUSINESSUNIT_ID = ? AND S.SCANTIMESTAMP = ? AND S.PRIMARYID = ?";                            
      
      stmt = con.prepareStatement(sqlStatement);
      
      int idx = 1;
      
      // The batch number is 'ONSITE' followed by the stop ID, so stop 17 gives 'ONSITE17';
      // isPDASoilTransactionProcessed looks for this exact text.
      stmt.setString(idx++, "ONSITE" + stopID);
      stmt.setString(idx++, wsCode);
      stmt.setLong(idx++, transactionTypeID);
      stmt.setLong(idx++, buID);
      stmt.setTimestamp(idx++, scanDate);
      stmt.setString(idx++, primaryID);
      
      stmt.executeUpdate();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        DbUtils.close(stmt);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
  }
  
  /**
   * Changes the transaction type of the item's newest scan by scan time to newTransactionTypeID,
   * optionally narrowed to scans with the old transaction type and to one stay. A uniqueItemID of
   * -1 does nothing, as does an item with no UNIQUEITEM_LINK row or no matching scan.
   */
  public void updateTransactionForLastScan(long uniqueItemID, long stayID, long oldTransationTypeID, long newTransactionTypeID) throws ServerArchipelException
  {    
    if (uniqueItemID == -1)
      return;
    
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try
    {
      // -1 turns either optional filter off; placeholders and binds are added under the same
      // tests, and the item ID is bound twice, first and last.
      String sqlStatement =
          "SELECT s.scan_id \n" +
          "  FROM scan s\n" +
          "  WHERE s.uniqueitem_link_id   = ? \n" +
          (oldTransationTypeID > -1 ? " AND s.transactiontype_id = ? \n" : "") +
          (stayID > -1 ? "  AND s.stay_id = ? \n" : "") +
          "  AND exists (select 1 from uniqueitem_link ul where ul.uniqueitem_id = ? ) \n" + 
          "  ORDER BY s.scantimestamp DESC ";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, uniqueItemID);
      if (oldTransationTypeID > -1)
        stmt.setLong(index++, oldTransationTypeID);
      if (stayID > -1)
        stmt.setLong(index++, stayID);
      stmt.setLong(index++, uniqueItemID);
      rs = stmt.executeQuery();
  
      if (rs.next())
      {
        long scanID = rs.getLong(1);
        // The query's result and statement are closed before the variable is reused for the
        // update; the finally block then closes the update statement.
        DbUtils.close(rs, stmt);
        
        sqlStatement = "update scan set transactiontype_id = ? where scan_id = ? ";
        
        stmt = con.prepareStatement(sqlStatement);
        
        index = 1;
  
        stmt.setLong(index++, newTransactionTypeID);
        stmt.setLong(index++, scanID);
        stmt.executeUpdate();
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);  
    }
  }

  /**
   * Collects the scans written under one delivery note number, loading each fully through the
   * single-argument loadInfo, which means one extra query per scan.
   */
  public List<Scan> getCollectionForWNC(long noteNumber) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<Scan> al = new ArrayList<>();

    try
    {            
      String sqlStatement = "select s.scan_id from scan s where s.deliverynotenumber = ?";
                                                                  
      stmt = con.prepareStatement(sqlStatement);        
      stmt.setLong(1, noteNumber);
            
      rs = stmt.executeQuery();
      
      while (rs.next())
      {       
        Scan scan = new Scan(rs.getLong(1));
        loadInfo(scan);
        al.add(scan);
      }
    }    
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }
  
  /**
   * True when the item has a transaction type 71 scan after its last outscan date, or any such
   * scan when that date is NULL.
   */
  public boolean ExistsIssueScanPool(long uniqueItemId) throws ServerArchipelException 
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try
    {
      String sqlStatement = "select *\n" + 
                            "  from scan s, uniqueitem u\n" + 
                            " where u.uniqueitem_id = ?\n" + 
                            "   and s.uniqueitem_link_id = u.uniqueitem_id\n" + 
                            "   and s.transactiontype_id = ?\n" + 
                            "   and ((u.lastoutscandate is null) or\n" + 
                            "       (s.scantimestamp > u.lastoutscandate))";      
      stmt = con.prepareStatement(sqlStatement);
      
      stmt.setLong(1, uniqueItemId);
      stmt.setInt(2, 71);
      
      rs = stmt.executeQuery();
      
      if (!rs.next())
        return false;
          
      return true;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    
    return false;
  }

  /**
   * Asks the pack_sort package for a sort string; hasSortingSupport picks which of its two
   * functions is called. Inputs are the plant of the session's business unit, the customer, rsID
   * and uiID in that order. A failure is only logged and gives an empty string.
   */
  public String getSortStringFromDB(long custID, long uiID, long rsID, boolean hasSortingSupport) throws ServerArchipelException
  {    
    Connection conn = Transaction.getConnection();

    CallableStatement stmt = null;
    
    try
    {
      String sql = hasSortingSupport ? "{? = call   pack_sort.getsortstringsupport(?, ?, ?, ?) }" 
                                     : "{? = call   pack_sort.getsortstring(?, ?, ?, ?) }";
      stmt = conn.prepareCall(sql);

      int idx = 1;
      stmt.registerOutParameter(idx++, Types.VARCHAR);
      // rsID is bound before uiID, opposite to their order in the Java signature.
      stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
      stmt.setLong(idx++ , custID);
      stmt.setLong(idx++ , rsID);      
      stmt.setLong(idx++ , uiID);      
      stmt.execute();
      return stmt.getString(1);
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handleWithLogOnly(ex, "");
    }
    finally
    {
      try
      {
        DbUtils.close(stmt);
      }
      catch (Exception ex)
      {
        ExceptionHandlerServer.handleWithLogOnly(ex, "");
      }
    }
    return "";
  }

  /**
   * Runs the ImportSoilScan procedure for a plant and file name; here a SQLException is not passed
   * to the handler but goes straight to the caller.
   */
  public void callImportSoilScan(Plant plant, String fileName) throws SQLException
  {
    Connection conn = Transaction.getConnection();
    CallableStatement stmt = null;

    try
    {
      stmt = conn.prepareCall("{call ImportSoilScan(?, ?)}");
      stmt.setLong(1, plant.getID());      
      stmt.setString(2, fileName);

      stmt.execute();
    }
    finally
    {
      DbUtils.close(stmt);
    }      
  }  
  
  /**
   * Sets a new batch number on one scan and stamps the row with the current time and the session
   * user.
   */
  public void updateBatchNumberForScan(long scanId, String cloneBatchNumber) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    
    try
    {
      String sqlStatement = "UPDATE SCAN S SET S.BATCHNUMBER = ?, S.TIMESTAMP = ?, S.SYSTEMUSER_ID = ? WHERE S.SCAN_ID = ? ";                            
      
      stmt = con.prepareStatement(sqlStatement);
      
      int index = 1;

      stmt.setString(index++, cloneBatchNumber);
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(index++, getSession().getSysUserProfile().getID());
      stmt.setLong(index++, scanId);
      
      stmt.executeUpdate();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);      
    }
  }
  
  /**
   * Returns the item's newest scan by scan time as a Scan with ID, stay, previous stay and scan
   * timestamp; stay and previous stay remain unset when NULL, and the result is null when the item
   * has no scan.
   */
  public Scan getLastChronologicalScan(long uniqueItemID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Scan scan = null;
    
    try
    {
      String sqlStatement = "select SCAN_ID, STAY_ID, PREVSTAY_ID, SCANTIMESTAMP\r\n" + 
              "  from (select *\r\n" + 
              "          from SCAN S\r\n" + 
              "         where S.UNIQUEITEM_LINK_ID = ?\r\n" + 
              "         order by S.SCANTIMESTAMP desc)\r\n" + 
              " where ROWNUM <= 1\r\n";
      
      stmt = con.prepareStatement(sqlStatement);
      
      stmt.setLong(1, uniqueItemID);      
      
      rs = stmt.executeQuery();
      
      if (rs.next())
      { 
        scan = new Scan(rs.getLong(1));
        
        long stayID = rs.getLong(2);
        if (!rs.wasNull())
        {
          scan.setStay(new Stay(stayID));
        } 
        
        long previousStayID = rs.getLong(3);
        if (!rs.wasNull())
        {
          scan.setPrevStay(new Stay(previousStayID));
        } 
        scan.setScanTimestamp(rs.getTimestamp(4));
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    
    return scan;    
  }
  
  /**
   * Returns the first scan of the item strictly after the given time, holding only its ID and,
   * when present, its previous stay; a scan with exactly the given timestamp is not returned, and
   * the result is null when none follows.
   */
  public Scan getNextChronologicalScan(Timestamp scanTimestamp, long uniqueItemID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Scan sc = null;
    
    try
    {
      String sqlStatement = "select ID, PREVID\r\n" + 
              "  from (select SC.SCAN_ID as ID, SC.PREVSTAY_ID as PREVID\r\n" + 
              "          from SCAN SC\r\n" + 
              "         where SC.UNIQUEITEM_LINK_ID = ?\r\n" + 
              "           and SC.SCANTIMESTAMP > ?\r\n" + 
              "         order by SC.SCANTIMESTAMP asc)\r\n" + 
              " where ROWNUM <= 1\r\n";
      
      stmt = con.prepareStatement(sqlStatement);
      
      stmt.setLong(1, uniqueItemID);      
      stmt.setTimestamp(2, scanTimestamp);
      
      rs = stmt.executeQuery();
      
      if (rs.next())
      { 
        sc = new Scan(rs.getLong(1));
        
        long prevStayID = rs.getLong(2);
        if (!rs.wasNull())
        {
          sc.setPrevStay(new Stay(prevStayID));
        } 
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    
    return sc;    
  }
  
  /**
   * Sets the previous stay of one scan and stamps the row with the session user and current time.
   */
  public void updateNextUniqueItemScan(long scanID, long previousStayID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long currentTime = System.currentTimeMillis();
    
    try
    {
      String sqlStatement = "update SCAN S\r\n" + 
              "   set S.PREVSTAY_ID = ?, S.SYSTEMUSER_ID = ?, S.TIMESTAMP = ?\r\n" + 
              " where S.SCAN_ID = ?\r\n";
      
      stmt = con.prepareStatement(sqlStatement);
      
      stmt.setLong(1, previousStayID);
      stmt.setLong(2, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(3, new Timestamp(currentTime));
      stmt.setLong(4, scanID);
      
      rs = stmt.executeQuery();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }
  
  /**
   * Inserts many scans in JDBC batches of 100 through a statement whose IDs come from SEQ_SCAN,
   * binding each scan with createStatement from index 1. When webServiceTransactionID is 0 or
   * above, it then reads the generated IDs back onto the scan objects. A null or empty list does
   * nothing.
   */
  public void batchInsertScans(ArrayList<Scan> scans, long webServiceTransactionID) throws ServerArchipelException
  {   
    if (scans == null || scans.size() < 1)
      return;
    
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    int count = 0;
    int batchSize = 100;
    
    // Same column list as CREATE, but the ID comes from the sequence, so only 32 placeholders are
    // bound and createStatement starts at 1 with createOperation true, which keeps it from
    // appending an ID.
    final String CREATE_IN_BATCH = "insert into SCAN (scan_id, businessunit_id, scantimestamp, primaryid, uniqueitem_link_id, customer_link_id " +
                                   "\t, weareremployment_link_id, distributionpoint_link_id, product_link_id, sizedefinition_link_id, stay_id, status_id " +
                                   "\t, scanstation, issuedate, route_id, reasoncode_id, customerowned, year " +
                                   "\t, week, dayno, qualitygrade_id, prevstay_id, transactiontype_id, secondaryid " +
                                   "\t, dayslate, systemuser_id, timestamp, batchnumber, scandateoffset, qualitytesttype_id, washingprocess_id, treatmenttype_id, deliverynotenumber) values (SEQ_SCAN.nextval, " + getParams(32) +")";    
    
    try
    {
      stmt = con.prepareStatement(CREATE_IN_BATCH);
      
      for(Scan s : scans)
      {
        // Every row is stamped with the session user, which the read-back below uses as one of its
        // filters.
        createStatement(stmt, getSession().getSysUserProfile().getID(), true, s, 1);
        stmt.addBatch();
        count ++;
        // Example: 250 scans send batches after the 100th and 200th scan, and the final
        // executeBatch below sends the last 50; with exactly 200 the final call has nothing
        // queued.
        if (count % batchSize == 0)
        {
          stmt.executeBatch();
        }        
      }
      stmt.executeBatch();
      
      // Generated IDs are read back by customer, distribution point and user, in ascending scan_id
      // order, and given to the scans in list order. This happens only when the first scan has a
      // customer, and only the newest IDs, as many as there are scans, are read back.
      if (webServiceTransactionID >= 0)
      {
        // The read-back filters come from the first scan only; a first scan without a distribution
        // point gives -1 here, which is then compared with the column.
        long c_id = scans.get(0).getCustomerLink() != null ? scans.get(0).getCustomerLink().getID() : -1;      
        long dp_id = scans.get(0).getDistributionPointLink() != null ? scans.get(0).getDistributionPointLink().getID() : -1;
        if (c_id > 0)
        {
          if (stmt != null)
            stmt.close();
          
          String sql = "SELECT scan_id FROM (SELECT s.scan_id FROM scan s WHERE s.customer_link_id = ? and s.distributionpoint_link_id = ? and s.systemuser_id = ? ORDER BY s.scan_id DESC) WHERE ROWNUM <= ? ORDER BY scan_id ASC";
          stmt = con.prepareStatement(sql);          
          stmt.setLong(1, c_id);
          stmt.setLong(2, dp_id);
          stmt.setLong(3, getSession().getSysUserProfile().getID());
          // Limits the read to as many of the newest matching rows as there are scans, then
          // reorders them ascending so the lowest new ID goes to the first scan. Example: 3 scans
          // and newest matching IDs 901, 902, 903 give the scans IDs 901, 902 and 903 in list
          // order.
          stmt.setInt(4, scans.size());
          
          rs = stmt.executeQuery();
          for(Scan s : scans)
          {
            if (rs.next())
              s.setID(rs.getLong(1));
          }
        }
      }
      
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }    
  }  
  
  /**
   * True when the item has any scan strictly later than the given time.
   */
  public boolean existsLaterScan(long uniqueItemId, Timestamp scanTimestamp) throws ServerArchipelException 
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try
    {
      String sqlStatement = "select 1 " + 
                  "  from scan s " + 
                  " where s.scantimestamp > ? " +
                  "   and s.uniqueitem_link_id = ?";      
      
      stmt = con.prepareStatement(sqlStatement);
      
      stmt.setTimestamp(1, scanTimestamp);
      stmt.setLong(2, uniqueItemId);
      
      rs = stmt.executeQuery();      
      if (!rs.next())
        return false;
          
      return true;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    
    return false;
  }
  
  /**
   * Inserts one scan per unique item packed in the given packing note container, copying the
   * item's business unit, IDs, stay, status, previous stay and fixed-info data, with transaction
   * type 69, the given scan time and route, and days late 0.
   */
  public void createScanForPNContainerContentUIForUnloadScan(long packingNoteContainerID, Timestamp scanDateTime, long routeID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    
    try
    {
      // The customer depends on the item's POOLITEM value: 2 takes the customer of the wearer
      // behind its non-pool employment, any other value the customer of the department of its
      // distribution point. Items without a UNIQUEITEMFIXEDINFO row are not inserted, as that
      // table is inner-joined.
      String sqlStatement = "insert into SCAN\r\n" + 
              "  (SCAN_ID,\r\n" + 
              "   BUSINESSUNIT_ID,\r\n" + 
              "   SCANTIMESTAMP,\r\n" + 
              "   PRIMARYID,\r\n" + 
              "   CUSTOMER_LINK_ID,\r\n" + 
              "   WEAREREMPLOYMENT_LINK_ID,\r\n" + 
              "   DISTRIBUTIONPOINT_LINK_ID,\r\n" + 
              "   PRODUCT_LINK_ID,\r\n" + 
              "   SIZEDEFINITION_LINK_ID,\r\n" + 
              "   STAY_ID,\r\n" + 
              "   STATUS_ID,\r\n" + 
              "   ISSUEDATE,\r\n" + 
              "   ROUTE_ID,\r\n" + 
              "   CUSTOMEROWNED,\r\n" + 
              "   year,\r\n" + 
              "   WEEK,\r\n" + 
              "   DAYNO,\r\n" + 
              "   QUALITYGRADE_ID,\r\n" + 
              "   SYSTEMUSER_ID,\r\n" + 
              "   timestamp,\r\n" + 
              "   PREVSTAY_ID,\r\n" + 
              "   TRANSACTIONTYPE_ID,\r\n" + 
              "   UNIQUEITEM_LINK_ID,\r\n" + 
              "   SECONDARYID,\r\n" + 
              "   DAYSLATE)\r\n" + 
              "  select SEQ_SCAN.NEXTVAL,\r\n" + 
              "         UI.BUSINESSUNIT_ID,\r\n" + 
              "         ?,\r\n" + 
              "         UI.PRIMARYID,\r\n" + 
              "         (case UI.POOLITEM\r\n" + 
              "           when 2 then\r\n" + 
              "            (select WE.CUSTOMER_ID\r\n" + 
              "               from UNIQUEITEMNONPOOL UIN, WEAREREMPLOYMENT WEMP, WEARER WE\r\n" + 
              "              where UIN.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" + 
              "                and UIN.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\r\n" + 
              "                and WE.WEARER_ID = WEMP.WEARER_ID)\r\n" + 
              "           else\r\n" + 
              "            (select DT.CUSTOMER_ID\r\n" + 
              "               from DISTRIBUTIONPOINT DP, DEPARTMENT DT\r\n" + 
              "              where DP.DISTRIBUTIONPOINT_ID = UI.DISTRIBUTIONPOINT_ID\r\n" + 
              "                and DT.DEPARTMENT_ID = DP.DEPARTMENT_ID)\r\n" + 
              "         end) CUSTOMER_ID,\r\n" + 
              "         (select UIN.WEAREREMPLOYMENT_ID\r\n" + 
              "            from UNIQUEITEMNONPOOL UIN\r\n" + 
              "           where UIN.UNIQUEITEM_ID = UI.UNIQUEITEM_ID),\r\n" + 
              "         UI.DISTRIBUTIONPOINT_ID,\r\n" + 
              "         UI.PRODUCT_ID,\r\n" +
              "         UI.SIZEDEFINITION_ID,\r\n" + 
              "         UI.STAY_ID,\r\n" + 
              "         UI.STATUS_ID,\r\n" + 
              "         UIFI.LASTISSUEDATE,\r\n" + 
              "         ?,\r\n" + 
              "         UI.CUSTOMEROWNED,\r\n" + 
              "         ?,\r\n" + 
              "         ?,\r\n" + 
              "         ?,\r\n" + 
              "         UIFI.QUALITYGRADE_ID,\r\n" + 
              "         ?,\r\n" + 
              "         ?,\r\n" + 
              "         UI.PREVSTAY_ID,\r\n" + 
              "         ?,\r\n" + 
              "         UI.UNIQUEITEM_ID,\r\n" + 
              "         (select SECUI.SECONDARYID\r\n" + 
              "            from SECONDARYUNIQUEITEM SECUI\r\n" + 
              "           where SECUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID),\r\n" + 
              "         0\r\n" + 
              "    from UNIQUEITEM UI, PACKINGNOTECONTAINERCONTENT PNCC, UNIQUEITEMFIXEDINFO UIFI\r\n" + 
              "   where UI.UNIQUEITEM_ID = PNCC.UNIQUEITEM_LINK_ID\r\n" + 
              "     and UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" + 
              "     and PNCC.PACKINGNOTECONTAINER_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      
      Date currentDate = Date.valueOf(LocalDate.now());
      int idx = 1;
      
      // Binds follow the nine placeholders in text order: scan time, route, year, week, day of
      // month, user, TIMESTAMP (today's date, no time part), transaction type, container.
      stmt.setTimestamp(idx ++, scanDateTime);
      stmt.setLong(idx ++, routeID);
      stmt.setInt(idx ++, ABSDateUtils.getYearNumber(currentDate));
      stmt.setInt(idx ++, ABSDateUtils.getWeekNumber(currentDate));
      stmt.setInt(idx ++, ABSDateUtils.getDayOfMonth(currentDate));
      stmt.setLong(idx ++, getSession().getSysUserProfile().getID());
      stmt.setDate(idx ++, currentDate);
      stmt.setLong(idx ++, 69L);
      
      stmt.setLong(idx, packingNoteContainerID);
      stmt.executeUpdate();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }
  
  /**
   * Moves the note's transaction type 2 scans in one business unit to transaction type 645, but
   * only for items whose POOLITEM is 3; updateScansForCancelPackingNote handles the other items.
   */
  public void updateScansORPacksForCancelPackingNote(long pnNoteNumber, long businessUnitID) throws ServerArchipelException
  {   
    Connection con = null;
    PreparedStatement stmt = null;
    
    try
    {
      con = Transaction.getConnection();
     
      String sqlStatement = "update scan s\r\n" + 
              "   set s.transactiontype_id = ?\r\n" + 
              " where s.deliverynotenumber = ?\r\n" + 
              "   and s.businessunit_id = ?\r\n" + 
              "   and s.transactiontype_id = ?" +
              "   and exists (select 1\r\n" + 
              "          from uniqueitem u\r\n" + 
              "         where u.uniqueitem_id = s.uniqueitem_link_id\r\n" + 
              "           and u.poolitem = 3)";
      
      stmt = con.prepareStatement(sqlStatement);
    
      int idx = 1;
        
      stmt.setLong(idx ++, 645L);
      stmt.setLong(idx ++, pnNoteNumber);
      stmt.setLong(idx ++, businessUnitID);
      stmt.setLong(idx ++, 2L);
      
      stmt.executeUpdate();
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
   * Counterpart for items whose POOLITEM is not 3: their type 2 scans on the note are set to
   * transaction type 0. Items with a NULL POOLITEM match neither update, since != 3 is not true
   * for NULL.
   */
  public void updateScansForCancelPackingNote(long pnNoteNumber, long businessUnitID) throws ServerArchipelException
  {  
    Connection con = null;
    PreparedStatement stmt = null;
    
    try
    {
      con = Transaction.getConnection();      
      String sqlStatement = "update scan s\r\n" + 
                "   set s.transactiontype_id = ?\r\n" + 
                " where s.deliverynotenumber = ?\r\n" + 
                "   and s.businessunit_id = ?\r\n" + 
                "   and s.transactiontype_id = ?" +
                "   and exists (select 1\r\n" + 
                "          from uniqueitem u\r\n" + 
                "         where u.uniqueitem_id = s.uniqueitem_link_id\r\n" + 
                "           and u.poolitem != 3)";
     
      stmt = con.prepareStatement(sqlStatement);
      
      int idx = 1;  
      
      stmt.setLong(idx ++, 0);
      stmt.setLong(idx ++, pnNoteNumber);
      stmt.setLong(idx ++, businessUnitID);
      stmt.setLong(idx++, 2L);
      stmt.executeUpdate();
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
   * Looks up the note number of the packing note, then sets every transaction type 2 scan with
   * that note number to type 0, across all business units and item kinds. An unknown packing note
   * ID gives -1, so the update then only touches scans with note number -1.
   */
  public void updateScansforDeleteDeliveryScansForCancelPackingNote(long packingNoteID) throws ServerArchipelException
  {
    Connection con = null;
    PreparedStatement stmt = null;
    
    try
    {
      con = Transaction.getConnection();     
      
      SelectionCriteria sc = new SelectionCriteria();
      String sql=   " select PN.NOTENUMBER from PACKINGNOTE PN where  1 = 1 ";

      sc.addCondition(" PN.PACKINGNOTE_ID ", 1, packingNoteID, 9);
      long pnNumber = ABSNumberUtils.toLong(selectOneColumnGeneric(sql, sc), -1L);
      
      String sqlStatement = "update SCAN S\n" + 
                            "   set S.TRANSACTIONTYPE_ID = ?\n" + 
                            " where S.DELIVERYNOTENUMBER = ? \n" + 
                            "   and S.TRANSACTIONTYPE_ID = ?";
     
      stmt = con.prepareStatement(sqlStatement);
      
      int idx = 1;  
      
      stmt.setLong(idx ++, 0);
      stmt.setLong(idx ++, pnNumber);
      stmt.setLong(idx++, 2L);
      stmt.executeUpdate();
      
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
   * Returns the customer whose latest transaction type 1 scan today at the given business unit and
   * station is the newest of all, with number and name; null when there is no such scan today.
   */
  public Customer getLastScannedCustomer(long buId, String scanStation) throws ServerArchipelException
  {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Customer c = null;
    Date today = ABSDateUtils.getTruncSysdate();
    
    try
    {
      con = Transaction.getConnection();      
      // The innermost query takes the newest scan time per customer since midnight today, the
      // middle one sorts by it, and the outer join to CUSTOMER with ROWNUM = 1 keeps the top one.
      String sqlStatement =  "select CUSTOMER_LINK_ID, C.CUSTOMERNUMBER, C.NAME\r\n" + 
              "  from (select *\r\n" + 
              "          from (select S.BUSINESSUNIT_ID,\r\n" + 
              "                       CUSTOMER_LINK_ID,\r\n" + 
              "                       max(S.SCANTIMESTAMP) MAXTS\r\n" + 
              "                  from SCAN S\r\n" + 
              "                 where S.BUSINESSUNIT_ID = ? \r\n" + 
              "                   and S.TRANSACTIONTYPE_ID = ? \r\n" + 
              "                   and S.SCANTIMESTAMP > ? \r\n" + 
              "                   and S.CUSTOMER_LINK_ID is not null\r\n" + 
              "                   and S.SCANSTATION = ? \r\n" + 
              "                 group by S.BUSINESSUNIT_ID, S.CUSTOMER_LINK_ID)\r\n" + 
              "         order by MAXTS desc),\r\n" + 
              "       CUSTOMER C\r\n" + 
              " where C.CUSTOMER_ID = CUSTOMER_LINK_ID\r\n" + 
              "   and ROWNUM = 1";
      
      stmt = con.prepareStatement(sqlStatement);
            
      stmt.setLong(1, buId);
      stmt.setLong(2, 1L);
      stmt.setDate(3, today);
      stmt.setString(4, scanStation);
            
      rs = stmt.executeQuery();
      if (rs.next())
      { 
        c = new Customer(rs.getLong(1));
        c.setNumber(rs.getLong(2));
        c.setName(rs.getString(3));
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
    
    return c;
  }
  
  /**
   * Returns the user of the most recently written scan (by TIMESTAMP) in the stay from
   * getStayID(1, 34, ...) for any item at the bulk packing's active stock location; -1 when there
   * is none.
   */
  public long getLastSystemUserIDThatMarkedAnUniqueItemAsSortedByRouteControlBulkPackingID(long routeControlBulkPackingID) throws ServerArchipelException 
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try
    {
      String sqlStatement =   "select SYSTEMUSER_ID\r\n" + 
                            "  from (select S.SYSTEMUSER_ID\r\n" + 
                            "          from SCAN S, ROUTECONTROLBULKPACKING RCBP, UNIQUEITEM UI\r\n" + 
                            "         where RCBP.ROUTECONTROLBULKPACKING_ID = ?\r\n" + 
                            "           and RCBP.ACTIVESTOCKLOCATION_ID = UI.ACTIVESTOCKLOCATION_ID\r\n" + 
                            "           and S.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID\r\n" + 
                            "           and S.STAY_ID = ?\r\n" + 
                            "         order by S.TIMESTAMP desc)\r\n" + 
                            " where ROWNUM = 1"; 
      
      stmt = con.prepareStatement(sqlStatement);
      
      stmt.setLong(1, routeControlBulkPackingID);
      stmt.setLong(2, appServerCache.getStayID(1, 34, getSession().getLocale()));
      
      rs = stmt.executeQuery();      
      if (!rs.next())
        return -1;
          
      return rs.getLong(1);
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    
    return -1L;
  }
  
  /**
   * Same question for one item, ordered by scan time instead of row write time; -1 when there is
   * none.
   */
  public long getLastSystemUserIDThatMarkedAnUniqueItemAsSortedByUniqueID(long uniqueItemID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try
    {
      String sqlStatement =   "select SYSTEMUSER_ID\r\n" + 
                            "  from (select S.SYSTEMUSER_ID\r\n" + 
                            "          from SCAN S\r\n" + 
                            "         where S.UNIQUEITEM_LINK_ID = ?\r\n" + 
                            "           and S.STAY_ID = ?\r\n" + 
                            "         order by S.SCANTIMESTAMP desc)\r\n" + 
                            " where ROWNUM = 1";

            stmt = con.prepareStatement(sqlStatement);
      
      stmt.setLong(1, uniqueItemID);
      stmt.setLong(2, appServerCache.getStayID(1, 34, getSession().getLocale()));
      
      rs = stmt.executeQuery();     
      if (!rs.next())
        return -1;
          
      return rs.getLong(1);
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);                        
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    
    return -1L;
  }
  
  /**
   * Returns the ID of the item's newest scan with transaction type 75 or 515, or -1 when it has
   * none.
   */
  public long getLastOnSiteSoilScanPDA(long uniqueItemID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int index = 1;
    
    try
    {
      String sqlStatement = "select SCAN_ID\r\n" + 
              "  from (select S.SCAN_ID\r\n" + 
              "          from SCAN S\r\n" + 
              "         where S.UNIQUEITEM_LINK_ID = ?\r\n" + 
              "           and S.TRANSACTIONTYPE_ID in (?, ?)\r\n" + 
              "         order by S.SCANTIMESTAMP desc)\r\n" + 
              " where ROWNUM <= 1";
      
      stmt = con.prepareStatement(sqlStatement);
      
      stmt.setLong(index ++, uniqueItemID);
      stmt.setLong(index ++, 75L);
      stmt.setLong(index, 515L);
      
      rs = stmt.executeQuery();     
      if (!rs.next())
        return -1;
          
      return rs.getLong(1);
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);                        
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    
    return -1L;
  }
  
  /**
   * Adds a single flag row with no response, stamped with the session user and current time;
   * unlike storeAllFlags it neither removes nor checks the scan's existing flags.
   */
  public void createScanFlagForIDA(long scanID, long flagID) throws ServerArchipelException 
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    int index = 1;
    
    try
    {
      stmt = con.prepareStatement("insert into SCANFLAG(SCAN_ID, FLAG_ID, FLAGRESPONSE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)");
      
      stmt.setLong(index ++, scanID);
      stmt.setLong(index ++, flagID);
      stmt.setNull(index ++, Types.CHAR);
      stmt.setLong(index ++, getSysUserID());
      stmt.setTimestamp(index, new Timestamp(System.currentTimeMillis()));
      
      stmt.executeUpdate();                       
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
   * True when a transaction type 1 scan of the item exists at or after its last type 2 scan taken
   * before midnight today. Without such a type 2 scan the reference point is the database time
   * minus 14 days. Example: a type 2 scan yesterday at noon and a type 1 scan yesterday at 15:00
   * give true; a type 2 scan made today is not taken as the reference.
   */
  public boolean existsInscanAfterLastOutscanForUniqueItem(String primaryID, long uniqueItemID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int index = 1;
        
    try
    {
      String sqlStatement = "with OUTSCANINFO as\n" + 
              " (select case\n" + 
              "           when max(S.SCANTIMESTAMP) is null then\n" + 
              "            sysdate - 14\n" + 
              "           else\n" + 
              "            max(S.SCANTIMESTAMP)\n" + 
              "         end OUTSCANTIMESTAMP\n" + 
              "    from SCAN S\n" + 
              "   where S.PRIMARYID = ?\n" + 
              "			and S.TRANSACTIONTYPE_ID = ?\n" + 
              "			and S.UNIQUEITEM_LINK_ID = ?\n" + 
              "			and S.SCANTIMESTAMP < ?)\n" + 
              "select 1\n" + 
              "  from SCAN S1, OUTSCANINFO\n" + 
              " where S1.PRIMARYID = ?\n" + 
              "   and S1.TRANSACTIONTYPE_ID = ?\n" + 
              "   and S1.SCANTIMESTAMP >= OUTSCANINFO.OUTSCANTIMESTAMP\n" + 
              "   and S1.UNIQUEITEM_LINK_ID = ?";
      
      stmt = con.prepareStatement(sqlStatement);
      
      stmt.setString(index ++, primaryID);
      stmt.setLong(index ++, 2L);
      stmt.setLong(index ++, uniqueItemID);
      stmt.setDate(index ++, Date.valueOf(LocalDate.now()));
      stmt.setString(index ++, primaryID);
      stmt.setLong(index ++, 1L);
      stmt.setLong(index, uniqueItemID);
      
      rs = stmt.executeQuery();                       
      return rs.next();
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    
    return false;
  }
  
  /**
   * True when the item has a transaction type 1 scan on the same calendar day as the given time,
   * compared with TRUNC on both sides.
   */
  public boolean existsInscanForGivenScanTimestamp(String primaryID, long uniqueItemID, Timestamp scanTimestamp) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int index = 1;
        
    try
    {
      String sqlStatement = "select 1\n" + 
              "  from SCAN S\n" + 
              " where S.TRANSACTIONTYPE_ID = ?\n" + 
              "   and S.PRIMARYID = ?\n" + 
              "   and S.UNIQUEITEM_LINK_ID = ?\n" + 
              "   and TRUNC(S.SCANTIMESTAMP) = TRUNC(?)";
      
      stmt = con.prepareStatement(sqlStatement);
      
      stmt.setLong(index ++, 1L);
      stmt.setString(index ++, primaryID);
      stmt.setLong(index ++, uniqueItemID);      
      stmt.setTimestamp(index, scanTimestamp);
      
      rs = stmt.executeQuery();                       
      return rs.next();
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    
    return false;
  }

  /**
   * True when a transaction type 75 scan of the ID code carries the batch number 'ONSITE' plus the
   * stop ID, the tag written by updateScanForOnSiteScan.
   */
  public boolean isPDASoilTransactionProcessed(long stopID, String idCode) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int index = 1;    
    
    try
    {
      String sqlStatement = "select 1\r\n" + 
              "  from SCAN S\r\n" + 
              " where S.PRIMARYID = ?\r\n" + 
              "   and S.TRANSACTIONTYPE_ID = ?\r\n" + 
              "   and S.BATCHNUMBER = ?";
      
      stmt = con.prepareStatement(sqlStatement);
      
      stmt.setString(index ++, idCode);
      stmt.setLong(index ++, 75L);
      stmt.setString(index ++, "ONSITE" + stopID);
      
      rs = stmt.executeQuery();
      
      return rs.next();
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    
    return false;
  }
  
  /**
   * Returns the scan times of one primary ID at one business unit as longs, in no set order.
   */
  public List<Long> getListOfScanTimestampsToLongForID(String primaryID, long businessUnitID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<Long> listOfScanTimestampsToLongForID = new ArrayList<Long>();
    
    String sqlStatement = "select S.SCANTIMESTAMP\n" + 
            "  from SCAN S\n" + 
            " where S.PRIMARYID = ?\n" + 
            "  and S.BUSINESSUNIT_ID = ?";
    
    try
    {
      stmt = con.prepareStatement(sqlStatement);
      
      stmt.setString(1, primaryID);
      stmt.setLong(2, businessUnitID);
      
      rs = stmt.executeQuery();
      
      while (rs.next())
      {        
        listOfScanTimestampsToLongForID.add(ABSDateUtils.fromTimestampToLong(rs.getTimestamp(1)));
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    
    return listOfScanTimestampsToLongForID;
  }
  
  /**
   * Inserts one issue scan per listed unique item in a single INSERT ... SELECT, taking customer,
   * wearer employment and distribution point from the item's non-pool wearer, and reason code and
   * quality grade from its fixed info. Items without a non-pool row, an employment or fixed info
   * are skipped by the inner joins.
   */
  public void insertAllScansForUniqueItemListForIssue(List<Long> uniqueItemIDList, DTOAssignWOSelection selection) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    
    try
    {
      // The stay from getStayID(1, 10, ...) is written into the SQL text; the item ID condition at
      // the end gets one placeholder per list entry, bound in list order after the ten leading
      // ones.
      stmt = con.prepareStatement("insert into SCAN\n" + 
                                  "(SCAN_ID, BUSINESSUNIT_ID, SCANTIMESTAMP, PRIMARYID, UNIQUEITEM_LINK_ID,\n" + 
                                  "CUSTOMER_LINK_ID, WEAREREMPLOYMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID,\n" + 
                                  "PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, STAY_ID, STATUS_ID, SCANSTATION,\n" +
                                  "ISSUEDATE, ROUTE_ID, REASONCODE_ID, CUSTOMEROWNED, YEAR, WEEK, DAYNO, QUALITYGRADE_ID,\n" + 
                                  "PREVSTAY_ID, TRANSACTIONTYPE_ID, SECONDARYID, DAYSLATE, SYSTEMUSER_ID, TIMESTAMP,\n" + 
                                  "BATCHNUMBER, SCANDATEOFFSET, QUALITYTESTTYPE_ID, WASHINGPROCESS_ID, TREATMENTTYPE_ID, DELIVERYNOTENUMBER)\n" + 
                                  "\n" + 
                                  "select SEQ_SCAN.NEXTVAL, ?, ?, UI.PRIMARYID, UI.UNIQUEITEM_ID,\n" + 
                                  "(select W.CUSTOMER_ID from WEARER W where WEMP.WEARER_ID = W.WEARER_ID), UIN.WEAREREMPLOYMENT_ID, WEMP.DISTRIBUTIONPOINT_ID,\n" + 
                                  "UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, " + appServerCache.getStayID(1, 10, getSession().getLocale()) +", UI.STATUS_ID, ?,\n" +
                                  "? ISSUDATE,\n" + 
                                  "null, UIF.REASONCODE_ID, UI.CUSTOMEROWNED, ?, ?, ?, UIF.QUALITYGRADE_ID,\n" + 
                                  "null, ? TRANSTYPE,\n" +  
                                  "null, 0, ?, ?,\n" + 
                                  "null, 0, null, null, null, null\n" + 
                                  "from UNIQUEITEM UI join UNIQUEITEMNONPOOL UIN on UI.UNIQUEITEM_ID = UIN.UNIQUEITEM_ID\n" + 
                                  "    join WEAREREMPLOYMENT WEMP on UIN.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\n" + 
                                  "    join UNIQUEITEMFIXEDINFO UIF on UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID\n" + 
                                  "where " + prepareConditionsForSqlInSplitted("UI.UNIQUEITEM_ID", uniqueItemIDList.size()));
  
      int idx = 1;
      Date today = Date.valueOf(LocalDate.now());
      Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
      
      stmt.setLong(idx ++, getSession().getCurrentBusinessUnit().getID());
      stmt.setTimestamp(idx ++, currentTimestamp);
      stmt.setString(idx ++, getSession().getWorkstationCode());
      
      // startRent 1 or 5 puts the selection in circulation: the issue date is today and the
      // transaction type is 20, or 22 when getIssue() is 2. Otherwise the issue date is NULL and
      // the type is 30, or 32. Example: startRent 3 with issue 2 gives NULL and 32.
      boolean selectionStatusInCirculation = selection.getStartRent() == 1 || selection.getStartRent() == 5;
      if (selectionStatusInCirculation)
      {
        stmt.setDate(idx ++, today);
      }
      else
      {
        stmt.setNull(idx ++, Types.DATE);        
      }
      
      // Year and week follow the week-based year and the day is the ABS day of the week, whereas
      // createScanForPNContainerContentUIForUnloadScan uses the plain year and the day of month.
      stmt.setInt(idx ++, ABSDateUtils.getYearNumberOfWeek(today));
      stmt.setInt(idx ++, ABSDateUtils.getWeekNumber(today));
      stmt.setInt(idx ++, ABSDateUtils.getABSDayOfWeek(today));
      
      if (selectionStatusInCirculation)
        stmt.setLong(idx ++, selection.getIssue() != 2 ? 20L : 22L);
      else
        stmt.setLong(idx ++, selection.getIssue() != 2 ? 30L : 32L);
        
      stmt.setLong(idx ++, getSysUserID());
      stmt.setTimestamp(idx ++, currentTimestamp);
      
      for(Long uiID : uniqueItemIDList)
      {
        stmt.setLong(idx ++, uiID);
      }
      stmt.executeUpdate();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }
  
  /**
   * Inserts one transaction type 2 scan per listed unique item in a single INSERT ... SELECT, in
   * the stay from getStayID(1, 20, ...), with the item's last issue date and previous stay and no
   * route or quality grade.
   */
  public void insertAllScansForUniqueItemListForOutScan(List<Long> uniqueItemIDList, boolean fromStock) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    
    try
    {
      // The reason code column changes with fromStock: without it the column is NULL; with it the
      // item's fixed-info reason code is copied only when the item has a previous stay.
      stmt = con.prepareStatement("insert into SCAN\n" + 
                                  "(SCAN_ID, BUSINESSUNIT_ID, SCANTIMESTAMP, PRIMARYID, UNIQUEITEM_LINK_ID,\n" + 
                                  "CUSTOMER_LINK_ID, WEAREREMPLOYMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID,\n" + 
                                  "PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, STAY_ID, STATUS_ID, SCANSTATION,\n" +
                                  "ISSUEDATE, ROUTE_ID, REASONCODE_ID, CUSTOMEROWNED, YEAR, WEEK, DAYNO, QUALITYGRADE_ID,\n" + 
                                  "PREVSTAY_ID, TRANSACTIONTYPE_ID, SECONDARYID, DAYSLATE, SYSTEMUSER_ID, TIMESTAMP,\n" + 
                                  "BATCHNUMBER, SCANDATEOFFSET, QUALITYTESTTYPE_ID, WASHINGPROCESS_ID, TREATMENTTYPE_ID, DELIVERYNOTENUMBER)\n" + 
                                  "\n" + 
                                  "select SEQ_SCAN.NEXTVAL, ?, ?, UI.PRIMARYID, UI.UNIQUEITEM_ID,\n" + 
                                  "(select W.CUSTOMER_ID from WEARER W where WEMP.WEARER_ID = W.WEARER_ID), UIN.WEAREREMPLOYMENT_ID, WEMP.DISTRIBUTIONPOINT_ID,\n" + 
                                  "UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, " + appServerCache.getStayID(1, 20, getSession().getLocale()) + ", UI.STATUS_ID, ?,\n" +
                                  "UIF.LASTISSUEDATE, null,\n" + 
                                  (!fromStock ? "null, \n" : "case when UI.PREVSTAY_ID is null then null\n" + 
                                  "else UIF.REASONCODE_ID\n" + 
                                  "end,\n") + 
                                  "UI.CUSTOMEROWNED, ?, ?, ?, null QUALITYGRADE_ID,\n" + 
                                  "UI.PREVSTAY_ID, 2,\n" +  
                                  "null, 0, ?, ?,\n" + 
                                  "null, 0, null, null, null, null\n" + 
                                  "from UNIQUEITEM UI join UNIQUEITEMNONPOOL UIN on UI.UNIQUEITEM_ID = UIN.UNIQUEITEM_ID\n" + 
                                  "    join WEAREREMPLOYMENT WEMP on UIN.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\n" + 
                                  "    join UNIQUEITEMFIXEDINFO UIF on UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID\n" + 
                                  "where " + prepareConditionsForSqlInSplitted("UI.UNIQUEITEM_ID", uniqueItemIDList.size()));
  
      int idx = 1;
      Date today = Date.valueOf(LocalDate.now());
      Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
      
      stmt.setLong(idx ++, getSession().getCurrentBusinessUnit().getID());
      stmt.setTimestamp(idx ++, currentTimestamp);
      stmt.setString(idx ++, getSession().getWorkstationCode());
      
      // Eight leading binds precede the item IDs, two fewer than the issue insert, because the
      // issue date comes from fixed info and the transaction type is written into the text.
      stmt.setInt(idx ++, ABSDateUtils.getYearNumberOfWeek(today));
      stmt.setInt(idx ++, ABSDateUtils.getWeekNumber(today));
      stmt.setInt(idx ++, ABSDateUtils.getABSDayOfWeek(today)); 
      stmt.setLong(idx ++, getSysUserID());
      stmt.setTimestamp(idx ++, currentTimestamp);
      
      for(Long uiID : uniqueItemIDList)
      {
        stmt.setLong(idx ++, uiID);
      }
      stmt.executeUpdate();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }
  
  /**
   * Pool counterpart of the issue insert: the customer comes from the item's related customer,
   * there is no wearer employment, and the distribution point is the item's own. The issue date is
   * today and the type is 20, or 22 when getIssue() is 2; only items with fixed info are inserted.
   */
  public void insertAllScansForUniqueItemListForIssuePool(List<Long> uniqueItemIDList, DTOAssignWOSelection selection) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    
    try
    {
      stmt = con.prepareStatement("insert into SCAN\n" + 
                                  "(SCAN_ID, BUSINESSUNIT_ID, SCANTIMESTAMP, PRIMARYID, UNIQUEITEM_LINK_ID,\n" + 
                                  "CUSTOMER_LINK_ID, WEAREREMPLOYMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID,\n" + 
                                  "PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, STAY_ID, STATUS_ID, SCANSTATION,\n" +
                                  "ISSUEDATE, ROUTE_ID, REASONCODE_ID, CUSTOMEROWNED, YEAR, WEEK, DAYNO, QUALITYGRADE_ID,\n" + 
                                  "PREVSTAY_ID, TRANSACTIONTYPE_ID, SECONDARYID, DAYSLATE, SYSTEMUSER_ID, TIMESTAMP,\n" + 
                                  "BATCHNUMBER, SCANDATEOFFSET, QUALITYTESTTYPE_ID, WASHINGPROCESS_ID, TREATMENTTYPE_ID, DELIVERYNOTENUMBER)\n" + 
                                  "\n" + 
                                  "select SEQ_SCAN.NEXTVAL, ?, ?, UI.PRIMARYID, UI.UNIQUEITEM_ID,\n" + 
                                  "UI.RELATEDCUSTOMER_ID, null, UI.DISTRIBUTIONPOINT_ID,\n" + 
                                  "UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, " + appServerCache.getStayID(1, 10, getSession().getLocale()) +", UI.STATUS_ID, ?,\n" +
                                  "? ISSUDATE,\n" + 
                                  "null, UIF.REASONCODE_ID, UI.CUSTOMEROWNED, ?, ?, ?, UIF.QUALITYGRADE_ID,\n" + 
                                  "null, ? TRANSTYPE,\n" +  
                                  "null, 0, ?, ?,\n" + 
                                  "null, 0, null, null, null, null\n" + 
                                  "from UNIQUEITEM UI \n" + 
                                  "    join UNIQUEITEMFIXEDINFO UIF on UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID\n" + 
                                  "where " + prepareConditionsForSqlInSplitted("UI.UNIQUEITEM_ID", uniqueItemIDList.size()));
  
      int idx = 1;
      Date today = Date.valueOf(LocalDate.now());
      Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
      
      stmt.setLong(idx ++, getSession().getCurrentBusinessUnit().getID());
      stmt.setTimestamp(idx ++, currentTimestamp);
      stmt.setString(idx ++, getSession().getWorkstationCode());
      
      stmt.setDate(idx ++, today);
      
      stmt.setInt(idx ++, ABSDateUtils.getYearNumberOfWeek(today));
      stmt.setInt(idx ++, ABSDateUtils.getWeekNumber(today));
      stmt.setInt(idx ++, ABSDateUtils.getABSDayOfWeek(today));
      
      stmt.setLong(idx ++, selection.getIssue() != 2 ? 20L : 22L);
        
      stmt.setLong(idx ++, getSysUserID());
      stmt.setTimestamp(idx ++, currentTimestamp);
      
      for(Long uiID : uniqueItemIDList)
      {
        stmt.setLong(idx ++, uiID);
      }
      
      stmt.executeUpdate();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  /**
   * Lists the auto flag 4 and auto flag 7 flags on the inventory's items: non-pool unique items in
   * the status from getStatusID('UI', '20'), and non-unique items. Each entry holds the flag ID
   * and the replacement work order ID when one in status WO 30 exists, else 0. Empty when neither
   * flag is configured.
   */
  public List<DTOItemWithFlag> getItemsWithFlags(long wearerInventoryID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<DTOItemWithFlag> ret = new ArrayList<>();
    
    try
    {
      Flag replacementFlag = appServerCache.getAutoFlag(4);
      Flag decreaseFlag = appServerCache.getAutoFlag(7);
      if (replacementFlag == null && decreaseFlag == null)
        return ret;
      
      long inCirculationStatusID = appServerCache.getStatusID("UI", "20", getSession().getLocale());
      long inStatusID = appServerCache.getStatusID("WO", "30", getSession().getLocale());
      long replacementFlagID = replacementFlag == null ? -1 : replacementFlag.getID();
      long decreaseFlagID = decreaseFlag == null ? -1 : decreaseFlag.getID();
      
      // All values are numbers written into the text rather than bound, so the statement has no
      // placeholders; a flag that is not configured appears as -1. The unique branch links the
      // work order through the item, the non-unique branch through its work order line.
      String sqlStatement = " select UIF.FLAG_ID, \r\n" + 
              "        NVL((select WO.WORKORDER_ID\r\n" + 
              "             from WORKORDER WO, WORKORDERLINE WOL\r\n" + 
              "             where WO.WORKORDER_ID = WOL.WORKORDER_ID\r\n" + 
              "                and WOL.OLDWEARERINVENTORY_ID = " + wearerInventoryID + "\r\n" + 
              "                and WO.STATUS_ID = " + inStatusID + "\r\n" + 
              "                and WO.WORKORDER_ID = UI.REPLACEMENTWORKORDER_ID), 0) \r\n" + 
              " from UNIQUEITEMNONPOOL UINP\r\n" + 
              " join UNIQUEITEM UI \t   on UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID \r\n" + 
              " join UNIQUEITEMFLAG UIF\r\n" + 
              "    on UIF.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\r\n" + 
              " where UINP.WEARERINVENTORY_ID = " + wearerInventoryID + "\r\n" + 
              " and UI.STATUS_ID = " + inCirculationStatusID + "\r\n" + 
              " and ((UIF.FLAG_ID = " + replacementFlagID + ") or (UIF.FLAG_ID = " + decreaseFlagID + "))" + 
              "union all \r\n" + 
              " select NUI.FLAG_ID, \r\n" + 
              "        NVL((select  WO.WORKORDER_ID\r\n" + 
              "            from WORKORDER WO, WORKORDERLINE WOL\r\n" + 
              "           where WO.WORKORDER_ID = WOL.WORKORDER_ID\r\n" + 
              "             and WOL.OLDWEARERINVENTORY_ID = " + wearerInventoryID + "\r\n" + 
              "             and WO.STATUS_ID = " + inStatusID + "\r\n" + 
              "             and WOL.WORKORDERLINE_ID = NUI.REPLACEMENTWORKORDERLINE_ID), 0) \r\n" + 
              " from NONUNIQUEITEM NUI\r\n" + 
              " where NUI.WEARERINVENTORY_ID = " + wearerInventoryID + "\r\n" + 
              " and ((NUI.FLAG_ID = " + replacementFlagID + ") or (NUI.FLAG_ID = " + decreaseFlagID + "))";
      
      stmt = con.prepareStatement(sqlStatement);
      rs = stmt.executeQuery();
            
      while(rs.next())
      {
        int idx = 1;
        DTOItemWithFlag itemWithFlag = new DTOItemWithFlag();
        itemWithFlag.setFlagID(rs.getLong(idx++));
        itemWithFlag.setReplacementWorkOrderId(rs.getLong(idx));
        ret.add(itemWithFlag);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return ret;
  }

  /**
   * Lists up to 25 customers with activity at the given station in the last 24 hours, newest
   * first: transaction type 1 scans counted per route and customer, plus transaction type 511
   * container scans counted per customer through distribution point and department. Times are
   * converted from the database time zone to UTC before the latest is taken.
   */
  public List<MultiReadSoilScanRecentCustomerDTO> getRecentCustomersForMultiReadSoilScan(String workstationCode) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<MultiReadSoilScanRecentCustomerDTO> customersList = new ArrayList<>();
    
    try
    {
      // Per customer the outer query takes the highest route number, the latest UTC time and the
      // sums of both counts; container rows add 0 scans and scan rows add 0 containers. Example:
      // 12 scans on route 4 and 3 container scans give route 4, 3 containers and 12 scans.
      String sqlStatement =   "select max(RECENT_SCANS.ROUTENUMBER) as ROUTENUMBER,\n" + 
                            "       C.NAME as CUSTOMER,\n" + 
                            "       max(RECENT_SCANS.SCANTIMESTAMP_UTC),\n" + 
                            "       sum(RECENT_SCANS.CONTAINERSCANS) CONTAINERSCANS,\n" + 
                            "       sum(RECENT_SCANS.SCANS) SCANS\n" + 
                            "  from (select R.ROUTENUMBER,\n" + 
                            "               S.CUSTOMER_LINK_ID as CUSTOMER_ID,\n" + 
                            "               max(cast(FROM_TZ(cast(S.SCANTIMESTAMP as timestamp),\n" + 
                            "                          (select TIMEZONE from DATABASESETTINGS)) AT time zone\n" + 
                            "                  'UTC' as date)) as SCANTIMESTAMP_UTC,\n" + 
                            "               0 CONTAINERSCANS,\n" + 
                            "               count(1) as SCANS\n" + 
                            "          from SCAN S\n" + 
                            "          join CUSTOMER C\n" + 
                            "            on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID\n" + 
                            "          left outer join ROUTE R\n" + 
                            "            on R.ROUTE_ID = S.ROUTE_ID\n" + 
                            "         where S.SCANTIMESTAMP > cast(systimestamp at time zone (select TIMEZONE from DATABASESETTINGS) as timestamp) - interval '1' day\n" + 
                            "           and S.TRANSACTIONTYPE_ID =1" +
                            "   and S.SCANSTATION = ?\n" +
                            " group by R.ROUTENUMBER, S.CUSTOMER_LINK_ID\n" + 
                            "union all\n" + 
                            "select null ROUTENUMBER,\n" + 
                            "       DE.CUSTOMER_ID,\n" + 
                            "       max(cast(FROM_TZ(cast(CS.SCANTIMESTAMP as timestamp),\n" + 
                            "                  (select TIMEZONE from DATABASESETTINGS)) AT time zone\n" + 
                            "          'UTC' as date)) as SCANTIMESTAMP_UTC,\n" + 
                            "       count(1) as CONTAINERSCANS,\n" + 
                            "       0 SCANS\n" + 
                            "  from CONTAINERSCAN CS\n" + 
                            "  join DISTRIBUTIONPOINT DP\n" + 
                            "    on DP.DISTRIBUTIONPOINT_ID = CS.DISTRIBUTIONPOINT_LINK_ID\n" + 
                            "  join DEPARTMENT DE\n" + 
                            "    on DE.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" + 
                            "  join CUSTOMER C\n" + 
                            "    on C.CUSTOMER_ID = DE.CUSTOMER_ID\n" + 
                            " where CS.SCANTIMESTAMP > cast(systimestamp at time zone (select TIMEZONE from DATABASESETTINGS) as timestamp) - interval '1' day\n" + 
                            "   and CS.TRANSACTIONTYPE_ID =511" +
                            "          and CS.SCANSTATION = ?\n       " + 
                            " group by DE.CUSTOMER_ID) RECENT_SCANS\n" + 
                            " join CUSTOMER C\n" + 
                            "   on C.CUSTOMER_ID = RECENT_SCANS.CUSTOMER_ID\n" + 
                            "group by C.CUSTOMERNUMBER, C.NAME\n" + 
                            "order by max(RECENT_SCANS.SCANTIMESTAMP_UTC) desc\n" + 
                            "fetch first 25 ROWS only";  
      stmt = con.prepareStatement(sqlStatement);
      
      int index = 1;
      
      // Both branches filter on the same station, so the code is bound twice.
      stmt.setString(index ++, workstationCode);
      stmt.setString(index, workstationCode);
      rs = stmt.executeQuery();
      
      while (rs.next())
      {
        index = 1;
        MultiReadSoilScanRecentCustomerDTO recentCustomer = new MultiReadSoilScanRecentCustomerDTO();
        // A customer with only container scans has a NULL route number, which reads as 0.
        recentCustomer.setRouteNumber(rs.getLong(index ++));
        recentCustomer.setCustomerName(rs.getString(index ++));
        recentCustomer.setLastSeen(ABSDateUtils.fromTimestampToLong(rs.getTimestamp(index ++)));
        recentCustomer.setNumberOfContainers(rs.getInt(index ++));
        recentCustomer.setNumberOfScans(rs.getInt(index));
        customersList.add(recentCustomer);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return customersList;
  }
  
  /**
   * Clears the delivery note number on the item's scans that carry this note, stamping them with
   * the current time and session user.
   */
  public void unlinkPackingNoteFromScan(long pnNoteNumber, long uniqueItemID) throws ServerArchipelException
  {
    PreparedStatement stmt = null;
    
    try
    {
      String sqlStatement = "         update SCAN S\n" + 
              "            set S.DELIVERYNOTENUMBER = null,\n" + 
              "                S.TIMESTAMP          = ?,\n" + 
              "                S.SYSTEMUSER_ID      = ?\n" + 
              "          where S.UNIQUEITEM_LINK_ID = ?\n" + 
              "            and S.DELIVERYNOTENUMBER = ?\n";
      
      stmt = Transaction.getConnection().prepareStatement(sqlStatement);
      
      int idx = 1;
      
      stmt.setTimestamp(idx ++, Timestamp.valueOf(LocalDateTime.now()));
      stmt.setLong(idx ++, getSession().getSysUserProfile().getID());
      stmt.setLong(idx ++, uniqueItemID);
      stmt.setLong(idx, pnNoteNumber);
      
      stmt.executeUpdate();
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
}
