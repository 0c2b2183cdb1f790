/*
 * Reads and writes soil count lines in the SOILCOUNTLINE table: the per-product, size and
 * finishing-method counts that belong to one soil count. The constructor passes the insert, update
 * and delete statements to the parent class, and the parent's create and store calls land in
 * createOrStore, which binds values in exactly the column order of those statements. The large
 * loadAll builds one query whose extra columns, joins and filters depend on its flags, binds
 * parameters in the same conditional order, and reads the columns back in that order again, so
 * these three parts must always change together. Counts that are NULL in the table are carried as
 * -999 in the objects and written back as NULL. Other methods add to counts in place, merge a line
 * by its natural key, or read single lines and related delivery data.
 */
package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Color;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring repository bean for soil count lines; the three collaborator fields below are used only
 * by loadAll.
 */
@Repository
public class PDSoilCountLine extends PDPOChild<SoilCountLine> {

     /**
      * Supplies the size ID that a customer product-list row can hold instead of a concrete size,
      * so that the row matches a line of any size in loadAll's joins.
      */
     private PDSizeDefinition pdSizeDefinition;
     /**
      * Source of the integer setting SOILCOUNTCIRC, whose value 2 makes loadAll take circulating
      * inventory from rental quantity adjustments at the distribution point.
      */
     private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
     /**
      * Resolves the customer of a distribution point when loadAll is called without a usable
      * customer ID.
      */
     private PDDistributionPoint pdDistributionPoint;

     /**
      * Insert placeholders run from the new line ID through the three processed counts, 22 in all.
      * Update placeholders start at SOILCOUNT_ID and end with the row ID in the where clause.
      * createOrStore depends on both of these orders.
      */
     public PDSoilCountLine() {
          super(
                  "insert into SOILCOUNTLINE (" + "soilcountline_id, soilcount_id, product_link_id, sizedefinition_link_id, finishingmethod_id, "
                          + "countconverted " + "\t, countkeypad, countlightframe, countabused, soilweight, delayevenexchange, unrelatedloan  "
                          + ", countrejected, countshortage, countcustomer  " + ", systemuser_id, timestamp  " + ", countheavysoil, countcleanreturn"
                          + ", processedsoilcount, processedheavysoil, processedcleanreturn"
                          + ")" + " values (?, ?, ?, ?, ?, ?, " + "?, ?, ?, ?, ?, ?"
                          + ", ?, ?, ?" + ", ?, ?" + ", ?, ?" + ", ?, ?, ?" + ")",
                  "update SOILCOUNTLINE set " + "soilcount_id = ?, product_link_id = ?, sizedefinition_link_id = ?, finishingmethod_id = ?,  "
                          + "\tcountconverted = ?, countkeypad = ?, countlightframe = ?, countabused = ?, soilweight = ?, delayevenexchange = ?,  "
                          + "\tunrelatedloan = ?, countrejected = ?, countshortage = ?, countcustomer = ?, systemuser_id = ?, timestamp = ?,  "
                          + "countheavysoil = ?, countcleanreturn = ?, processedsoilcount = ?, processedheavysoil = ?, processedcleanreturn = ?  "
                          + " where soilcountline_id = ?",

                  "delete from SOILCOUNTLINE where soilcountline_id = ?");
          // LOAD lists the columns in the order loadMinimalInfoFromRS reads them, with the line ID
          // in column 1; it differs from the column order of the loadAll select.
          LOAD = "select soilcountline_id, soilcount_id, product_link_id, sizedefinition_link_id, finishingmethod_id, "
                  + "countconverted \t, countkeypad, countlightframe, countabused, soilweight, delayevenexchange, unrelatedloan  "
                  + ", countrejected, countshortage, countcustomer " + "\t, systemuser_id, timestamp, countheavysoil, countcleanreturn  "
                  + ", processedsoilcount, processedheavysoil, processedcleanreturn " + "from SOILCOUNTLINE where soilcountline_id = ? ";
     }

     /**
      * Loads by parent alone: no customer, distribution point, date, washing process or internal
      * filter, so the query returns only the lines of the soil count with product, size, finishing
      * method and color details.
      */
     @Override
     public List<SoilCountLine> loadAll(long parentID) throws ServerArchipelException {
          return loadAll(parentID, false, -1, -1, null, false, false, -1, -1, false, false);
     }

     /**
      * Loads the lines of a soil count for a distribution point. dipID only changes the query when
      * fromSoilCountEntryPerConsPoint is true and SOILCOUNTCIRC is 2, where it adds a circulating
      * inventory column.
      */
     public List<SoilCountLine> loadAll(long parentID, long dipID, boolean fromSoilCountEntryPerConsPoint) throws ServerArchipelException {
          return loadAll(parentID, false, -1, dipID, null, false, false, -1, -1, fromSoilCountEntryPerConsPoint);
     }

     /**
      * Ten-argument form that keeps the combined internal-calculation and batch-job filter
      * switched off.
      */
     public List<SoilCountLine> loadAll(long parentID, boolean loadInfoForStrEvenReturn, long custID, long dipID, Date date, boolean forInternalCalc,
                                        boolean calledFromCleanroomBatch, long washingProcessID, long cleanroomBatchID, boolean fromSoilCountEntryPerConsPoint) throws ServerArchipelException {
          return loadAll(parentID, loadInfoForStrEvenReturn, custID, dipID, date, forInternalCalc,
                  calledFromCleanroomBatch, washingProcessID, cleanroomBatchID, fromSoilCountEntryPerConsPoint, false);
     }

     /**
      * @param forInternalCalc restricts the lines to products whose activity is processed internally for the customer
      * @param fromSoilCountEntryPerConsPoint: true if this function is called from SoilCount Entry per Consumption Point tab, else false.
      * @param internalCalcAndBatchJobCombination: Called in this settings combination: Internally Calculated + CleanroomBatchJob Soilcount charging
      */
     public List<SoilCountLine> loadAll(long parentID,
                                        boolean loadInfoForStrEvenReturn, long customerID, long dipID, Date date,
                                        boolean forInternalCalc, boolean calledFromCleanroomBatch, long washingProcessID, long cleanroomBatchID,
                                        boolean fromSoilCountEntryPerConsPoint, boolean internalCalcAndBatchJobCombination)
             throws ServerArchipelException {
          // The size ID is only bound by the product-list join and its subselects, which exist
          // when loading straight-even-return info or when called from a cleanroom batch;
          // otherwise -1 skips the lookup.
          long sizeStarID = (loadInfoForStrEvenReturn || calledFromCleanroomBatch) ? pdSizeDefinition.getSizeStarID() : -1;

          Connection con = Transaction.getConnection();
          PreparedStatement stmt = null;
          ResultSet rs = null;
          List<SoilCountLine> al = new ArrayList<>();
          // Read once per call; the value 2 together with fromSoilCountEntryPerConsPoint selects
          // the rental-adjustment sum as the circulating inventory column, in both the
          // straight-even-return and the plain branch.
          int settingSoilCountCirc = systemSettingsAndModulesMgr.getIntSettingValue("SOILCOUNTCIRC");
          // The current plant department and business unit are bound only by the
          // internal-calculation filters further down.
          long currentPlantDepartmentID = getSession().getCurrentPlantDepartmentID();
          long currentBusinessUnitID = getSession().getCurrentBusinessUnit().getID();
          long departmentID = -1;
          try {
               // The product-list join and the internal-calculation filters bind a customer, so an
               // ID of zero or below is replaced by the customer of the distribution point.
               if (customerID <= 0 && (loadInfoForStrEvenReturn || calledFromCleanroomBatch || forInternalCalc)) {
                    customerID = pdDistributionPoint.getCustomerOfDistributionPoint(dipID);
               }
               // The washing-process filter refers to the PLPC alias, which only exists in the
               // query for cleanroom-batch calls, so the ID is dropped in every other call and the
               // filter is not added.
               if (!calledFromCleanroomBatch) {
                    washingProcessID = -1;
               }
               // Department of the distribution point, needed only by the department-level plant
               // lookups in the combined internal-calculation filter; it stays -1 otherwise.
               if (internalCalcAndBatchJobCombination) {
                    departmentID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", dipID);
               }

               // Base columns, read by position in the loop below, so adding, removing or
               // reordering one here means changing the reader as well. Light frame, keypad and
               // converted come in that order here, which is not the LOAD order. The parent
               // product ID, code and description appear only in cleanroom-batch calls.
               String sqlStatement = "select A.SOILCOUNTLINE_ID,A.SOILCOUNT_ID,A.PRODUCT_LINK_ID,A.SIZEDEFINITION_LINK_ID,A.FINISHINGMETHOD_ID,"
                       + "A.COUNTLIGHTFRAME,A.COUNTKEYPAD,A.COUNTCONVERTED,A.COUNTABUSED,A.DELAYEVENEXCHANGE,A.SOILWEIGHT, "
                       + "A.SYSTEMUSER_ID,A.TIMESTAMP, A.COUNTHEAVYSOIL, A.COUNTCLEANRETURN," +
                       "A.PROCESSEDSOILCOUNT, A.PROCESSEDHEAVYSOIL, A.PROCESSEDCLEANRETURN," + "PRODUCT.CODE, PRODUCT.COLOR_ID, COLOR.CODE, PRODUCT.SIZEBREAKDOWN, "
                       + getCFsDescriptionSubSelect("A.PRODUCT_LINK_ID", "PRODUCT") + ","
                       + (calledFromCleanroomBatch ? "PRODUCT.PARENTPRODUCT_ID, (select PARENT_PROD.CODE from PRODUCT PARENT_PROD where "
                       + "PARENT_PROD.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID), " + getCFsDescriptionSubSelect("PRODUCT.PARENTPRODUCT_ID", "PRODUCT") + ", "
                       : "")
                       + "SIZEDEFINITION.CODE," + getCFsDescriptionSubSelect("A.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION") + ",FINISHINGMETHOD.CODE,"
                       + getCFsDescriptionSubSelect("A.FINISHINGMETHOD_ID", "FINISHINGMETHOD")
                       + ", A.UNRELATEDLOAN, PRODUCT.THEORETICALWEIGHT, A.COUNTREJECTED, A.COUNTSHORTAGE, A.COUNTCUSTOMER ";
               // CLEANROOMQTY is the quantity of this product, size and finishing method already
               // placed in the given cleanroom batch for this distribution point and soil count;
               // NVL makes it 0 when the batch holds none.
               if (calledFromCleanroomBatch) {
                    sqlStatement = sqlStatement + " , (SELECT NVL(SUM(CBCC.QUANTITY), 0) "
                    		+ "\n          FROM CLEANROOMBATCHCOUNTCONTENT CBCC, "
                    		+ "\n               CLEANROOMBATCH             CB, "
                    		+ "\n               CLEANROOMBATCHCUSTOMER     CBC "
                    		+ "\n         WHERE CBCC.CLEANROOMBATCHCUSTOMER_ID = "
                    		+ "\n               CBC.CLEANROOMBATCHCUSTOMER_ID "
                    		+ "\n           AND CB.CLEANROOMBATCH_ID = CBC.CLEANROOMBATCH_ID "
                    		+ "\n           AND CBC.DISTRIBUTIONPOINT_LINK_ID = ?  "
                    		+ "\n           AND CB.CLEANROOMBATCH_ID = ?  "
                    		+ "\n           AND CBCC.PRODUCT_LINK_ID = A.PRODUCT_LINK_ID "
                    		+ "\n           AND CBCC.SIZEDEFINITION_LINK_ID = A.SIZEDEFINITION_LINK_ID "
                    		+ "\n           AND CBCC.FINISHINGMETHOD_ID = A.FINISHINGMETHOD_ID "
                    		+ "\n           AND CBCC.SOILCOUNT_ID = A.SOILCOUNT_ID) CLEANROOMQTY ";
               }
               
               // Product-list columns for straight-even-return loading: list ID, soil count
               // method, billing method, charge flag, merchandise type, inventory billing type,
               // price usage, and the lowest customer wash price ID of one price type and of any
               // other type.
               if (loadInfoForStrEvenReturn) {
                    sqlStatement = sqlStatement + ", PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.SOILCOUNTMETHOD, PLPC.BILLINGMETHOD, PLPC.CHARGEWASHESONLYFORCOG, PRODUCT.TYPEOFMERCHANDISE, "
                            + "  PLPC.Inventorybillingtype,  PLPC.PRICEUSAGE, \n" + "  (SELECT MIN(CWP.CUSTOMERWASHPRICE_ID) " + "FROM CUSTOMERWASHPRICE CWP "
                            + "WHERE CWP.PRODUCTLISTPERCUSTOMER_ID = plpc.productlistpercustomer_id " + "AND CWP.PRICETYPE = ?), \n"
                            + " (SELECT MIN(CWP.CUSTOMERWASHPRICE_ID) " + "FROM CUSTOMERWASHPRICE CWP " + "WHERE CWP.PRODUCTLISTPERCUSTOMER_ID = plpc.productlistpercustomer_id "
                            + "AND CWP.PRICETYPE <> ?), \n";
                    // With SOILCOUNTCIRC 2 from the per-consumption-point entry, circulating
                    // inventory is the sum of rental quantity adjustments at the distribution
                    // point up to the date, matched on exact product, size and finishing method.
                    if (settingSoilCountCirc == 2 && fromSoilCountEntryPerConsPoint) {
                         sqlStatement = sqlStatement + " (SELECT (coalesce(sum(R.QUANTITY), 0)) FROM RENTALQTYADJUSTMENT R, PRODUCTLISTPERDISTRIBPOINT PLPD \n"
                                 + "            WHERE R.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID   \n"
                                 + "                  AND PLPD.DISTRIBUTIONPOINT_ID = ?  \n"
                                 + "                  AND PLPD.PRODUCT_ID = A.PRODUCT_LINK_ID AND PLPD.SIZEDEFINITION_ID = A.SIZEDEFINITION_LINK_ID AND PLPD.FINISHINGMETHOD_ID = A.FINISHINGMETHOD_ID   \n"
                                 + "                  AND R.ADJUSTMENTDATE <= ?) CircInventory, ";
                    } else {
                         // Otherwise circulating inventory depends on the joined product-list row:
                         // -999 when none was joined, the rental adjustment sum up to the date for
                         // billing method 3 with inventory billing type 0, the fixed rent quantity
                         // of standard delivery lines active on the date for billing method 1, and
                         // -999 for all other cases. A row holding the any-size ID sums across all
                         // sizes.
                         sqlStatement = sqlStatement + " (case  when plpc.PRODUCTLISTPERCUSTOMER_ID is null then -999 "
                                 + " when PLPC.BILLINGMETHOD = ? AND PLPC.Inventorybillingtype = ? then (SELECT (coalesce(sum(RQA.QUANTITY), 0)) \n"
                                 + " from  RENTALQTYADJUSTMENT RQA, \n" + "       PRODUCTLISTPERDISTRIBPOINT PLPDP, \n" + "       DISTRIBUTIONPOINT DIP, \n"
                                 + "       DEPARTMENT DEP \n"
                                 + " where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID \n" + "   and DIP.DISTRIBUTIONPOINT_ID = ? \n"
                                 + "   and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n" + "   and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID \n"
                                 + "   and DEP.CUSTOMER_ID = PLPC.CUSTOMER_ID \n" + "   and PLPDP.PRODUCT_ID = PLPC.PRODUCT_ID \n"
                                 + "   and (PLPDP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID or PLPC.SIZEDEFINITION_ID = ?) \n"
                                 + "   and PLPDP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" + "   and RQA.ADJUSTMENTDATE <= ?) \n"
                                 + " when PLPC.BILLINGMETHOD = ? then " + "   (select (coalesce(sum(sdl.fixedrentquantity), 0)) \n"
                                 + "    from standarddeliveryline sdl, productlistperdistribpoint pd  \n" + "    where sdl.dateactive <= ? and sdl.dateinactive > ? \n"
                                 + "      and sdl.productlistperdistribpoint_id = pd.productlistperdistribpoint_id\n"
                                 + "      and pd.product_id = PLPC.PRODUCT_ID \n"
                                 + "       and (pd.sizedefinition_id = PLPC.SIZEDEFINITION_ID or PLPC.SIZEDEFINITION_ID = ?) \n"
                                 + "      and pd.finishingmethod_id = PLPC.FINISHINGMETHOD_ID \n" + "      and pd.distributionpoint_id = ?) "
                                 + " else -999 " + " end) circulatingInventory, \n ";
                    }
                    // The two delivery-variation columns apply only when the soil count method is
                    // 0: the sum of unprocessed negative amounts dated before the count date whose
                    // reason code has inventory trigger 3, and the highest reference among those
                    // same rows. Other methods get 0 and null.
                    sqlStatement = sqlStatement + " PLPC.straightevenexchange, \n"
                    + "    (case when plpc.soilcountmethod = ? then ("
                    + "         select nvl(sum(dv.amount), 0) "
                    + "          from deliveryvariations dv, reasoncode rc "
                    + "         where dv.distributionpoint_id = ?"
                    + "            and dv.deliverydate < ?"
                    + "            and dv.product_id = plpc.product_id"
                    + "            and (dv.sizedefinition_id = plpc.sizedefinition_id or plpc.sizedefinition_id = ?)"
                    + "            and dv.finishingmethod_id = plpc.finishingmethod_id"
                    + "            and dv.adjustmentreason_id = rc.reasoncode_id"
                    + "            and rc.inventorytrigger = ?"
                    + "            and dv.processed = ?"
                    + "            and dv.amount < ?"
                    + "   ) else 0 end),"
                    + "     (case when plpc.soilcountmethod = ? then ("
                    + "         select max(dv.reference) "
                    + "          from deliveryvariations dv, reasoncode rc "
                    + "         where dv.distributionpoint_id = ?"
                    + "            and dv.deliverydate < ?"
                    + "            and dv.product_id = plpc.product_id"
                    + "            and (dv.sizedefinition_id = plpc.sizedefinition_id or plpc.sizedefinition_id = ?)"
                    + "            and dv.finishingmethod_id = plpc.finishingmethod_id"
                    + "            and dv.adjustmentreason_id = rc.reasoncode_id"
                    + "            and rc.inventorytrigger = ?"
                    + "            and dv.processed = ?"
                    + "            and dv.amount < ?"
                    + "   ) else null end) ";
               } else if (fromSoilCountEntryPerConsPoint && settingSoilCountCirc == 2) {
                    // Subselect for NO Load info for Str. Ev.Return
                    sqlStatement = sqlStatement + ", (SELECT (coalesce(sum(R.QUANTITY), 0)) FROM RENTALQTYADJUSTMENT R, PRODUCTLISTPERDISTRIBPOINT PLPD \n"
                            + "            WHERE R.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID   \n"
                            + "                  AND PLPD.DISTRIBUTIONPOINT_ID = ?  \n"
                            + "                  AND PLPD.PRODUCT_ID = A.PRODUCT_LINK_ID AND PLPD.SIZEDEFINITION_ID = A.SIZEDEFINITION_LINK_ID AND PLPD.FINISHINGMETHOD_ID = A.FINISHINGMETHOD_ID   \n"
                            + "                  AND R.ADJUSTMENTDATE <= ?) CircInventory ";
               }
               // Weight candidates for cleanroom batches: the product-list soil weight, the
               // theoretical weight of this product in this size, and the product's own
               // theoretical weight; the reader picks the first nonzero one.
               if (calledFromCleanroomBatch) {
                    sqlStatement = sqlStatement + ", PLPC.SOILWEIGHT,   "
                            + "(select PS.THEORETICALWEIGHT      from PRODUCTSIZE PS     where PS.PRODUCT_ID = PRODUCT.PRODUCT_ID       and PS.SIZEDEFINITION_ID = A.SIZEDEFINITION_LINK_ID)" //ProductSizeWeight
                            + ",  PRODUCT.THEORETICALWEIGHT ";
               }
               // The product-list join is a left outer join, so lines without a matching row still
               // load, with null PLPC columns. A row matches on customer, product, finishing
               // method and activity at the date, and on size either exactly or through the
               // any-size ID; the latter only when no exact-size row is active on that date.
               sqlStatement = sqlStatement + "FROM SOILCOUNTLINE A " + (!loadInfoForStrEvenReturn && !calledFromCleanroomBatch ? ""
                       : " left outer join PRODUCTLISTPERCUSTOMER PLPC on \n"
                               + "PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = A.PRODUCT_LINK_ID and \n" + "(PLPC.SIZEDEFINITION_ID = A.SIZEDEFINITION_LINK_ID or \n"
                               + "  PLPC.SIZEDEFINITION_ID = ? and \n" + "  (not exists (select PLPCa.PRODUCTLISTPERCUSTOMER_ID from \n"
                               + "                      PRODUCTLISTPERCUSTOMER PLPCa " + "               where PLPCa.CUSTOMER_ID = ? \n"
                               + "                 and PLPCa.PRODUCT_ID = A.PRODUCT_LINK_ID\n"
                               + "                  and PLPCa.SIZEDEFINITION_ID = A.SIZEDEFINITION_LINK_ID \n"
                               + "                  and PLPCa.FINISHINGMETHOD_ID = A.FINISHINGMETHOD_ID\n" + "                  and PLPCa.DATEACTIVE <= ? \n"
                               + "                  and PLPCa.DATEINACTIVE >= ?  ) ) ) and \n" + "PLPC.FINISHINGMETHOD_ID = A.FINISHINGMETHOD_ID and \n"
                               + "PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? \n")
                       + ",PRODUCT,SIZEDEFINITION, FINISHINGMETHOD, COLOR "
                       + "WHERE A.SOILCOUNT_ID = ? AND A.PRODUCT_LINK_ID = PRODUCT.PRODUCT_ID AND A.SIZEDEFINITION_LINK_ID = SIZEDEFINITION.SIZEDEFINITION_ID "
                       + "AND A.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID and\n" + "PRODUCT.COLOR_ID = COLOR.COLOR_ID\n";
               // Internal calculation keeps only lines whose product group activity is processed
               // internally for the customer; the two branches decide this in different ways.
               if (forInternalCalc) {
                    if (internalCalcAndBatchJobCombination) {
                         // Per-line decision: a department-level plant department for this
                         // customer, activity, business unit and department wins, giving 1 if it
                         // equals the current plant department and 0 if it differs. When none
                         // exists both comparisons are unknown, and the line is kept only if the
                         // current plant department is among the customer-level ones for that
                         // activity and business unit.
                         sqlStatement += " and  (select (case\r\n"
                                 + "                 when ((select PLANTDEPARTMENT_ID\r\n" + "                          from PLANTDEPTPERCUSTACTDEPT\r\n"
                                 + "                         where CUSTOMER_ID = ?\r\n"
                                 + "                           and ACTIVITY_ID = (select PG.ACTIVITY_ID\r\n" + "                                      from PRODUCTGROUP PG\r\n"
                                 + "                                     where PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID\r\n"
                                 + "                                       and PRODUCT.PRODUCT_ID = A.PRODUCT_LINK_ID)\r\n"
                                 + "                           and INTERNALPROCESSINGBU_ID = ?\r\n" + "                           and DEPARTMENT_ID = ?) = ?) then\r\n"
                                 + "                  1\r\n" + "                 when ((select PLANTDEPARTMENT_ID\r\n"
                                 + "                          from PLANTDEPTPERCUSTACTDEPT\r\n" + "                         where CUSTOMER_ID = ?\r\n"
                                 + "                           and ACTIVITY_ID = (select PG.ACTIVITY_ID\r\n" + "                                      from PRODUCTGROUP PG\r\n"
                                 + "                                     where PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID\r\n"
                                 + "                                       and PRODUCT.PRODUCT_ID = A.PRODUCT_LINK_ID)\r\n"
                                 + "                           and INTERNALPROCESSINGBU_ID = ?\r\n" + "                           and DEPARTMENT_ID = ?) <> ?) then\r\n"
                                 + "                  0\r\n" + "                 when (? in (select PLANTDEPARTMENT_ID\r\n"
                                 + "                          from PLANTDEPTPERCUSTACT\r\n" + "                         where CUSTOMER_ID = ?\r\n"
                                 + "                           and ACTIVITY_ID = (select PG.ACTIVITY_ID\r\n" + "                                      from PRODUCTGROUP PG\r\n"
                                 + "                                     where PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID\r\n"
                                 + "                                       and PRODUCT.PRODUCT_ID = A.PRODUCT_LINK_ID)\r\n"
                                 + "                           and INTERNALPROCESSINGBU_ID = ?)) then\r\n" + "                  1\r\n" + "                 else\r\n"
                                 + "                  0\r\n" + "               end)\r\n" + "          from DUAL) = 1 \r\n";
                    } else {
                         // Keeps lines whose product group activity is listed for the customer and
                         // passes the filter from PDCustomerActivities; the binds below supply the
                         // customer and then the business unit twice for this block.
                         sqlStatement += "   and exists\r\n" + "        (select 1\r\n" + "           from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n"
                                 + "          where CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" + "            and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID\r\n"
                                 + "            and CA.CUSTOMER_ID = ?\r\n" + "            and " + PDCustomerActivities.getInternalCalcFilterForAllowedSql() + " )";
                    }
               }
               // Reached only in cleanroom-batch calls. The product-list washing process overrides
               // the product's own; the line passes if that effective process equals the given one
               // or is listed as one of its alternatives.
               if (washingProcessID > 0) {
                    sqlStatement += " and (NVL(PLPC.WASHINGPROCESS_ID, PRODUCT.WASHINGPROCESS_ID) = ? " +
                            "\t\t\tor exists        " +
                            "(select 1           " +
                            "from WASHINGPROCESSALTERNATIVE WPA          " +
                            "where WPA.WASHINGPROCESS_ID = ?            " +
                            "and WPA.ALTERNATIVEWASHINGPROCESS_ID = " +
                            "NVL(PLPC.WASHINGPROCESS_ID, PRODUCT.WASHINGPROCESS_ID)) ) ";
               }
               // Keeps lines of the same product, then size, then finishing method next to each
               // other in the result.
               sqlStatement += "ORDER BY A.PRODUCT_LINK_ID, A.SIZEDEFINITION_LINK_ID, A.FINISHINGMETHOD_ID ";

               stmt = con.prepareStatement(sqlStatement);
               // Parameters are bound in the order their placeholders appear in the text, so each
               // conditional block below mirrors one conditional block in the query.
               int index = 1;
               // One session-language ID for each of the product, size and finishing-method
               // description subselects.
               stmt.setLong(index++, getSession().getCurrentLanguage().getID());
               stmt.setLong(index++, getSession().getCurrentLanguage().getID());
               stmt.setLong(index++, getSession().getCurrentLanguage().getID());
               if (calledFromCleanroomBatch) {
                    // Fourth language ID for the parent product description, then the distribution
                    // point and the batch for CLEANROOMQTY.
                    stmt.setLong(index++, getSession().getCurrentLanguage().getID());
                    stmt.setLong(index++, dipID);
                    stmt.setLong(index++, cleanroomBatchID);
               }
               
               if (loadInfoForStrEvenReturn) {
                    // Price type 2 for the two wash price subselects: the one that equals it and
                    // the one that differs from it.
                    stmt.setInt(index++, 2);
                    stmt.setInt(index++, 2);
                    if (settingSoilCountCirc == 2 && fromSoilCountEntryPerConsPoint) {
                         // Rental-adjustment branch: distribution point and cut-off date.
                         stmt.setLong(index++, dipID);
                         stmt.setDate(index++, date);
                    } else {
                         // Case branch: billing method 3 and inventory billing type 0, then the
                         // distribution point, the any-size ID and the date for the adjustment
                         // sum; after that billing method 1, the date twice for the active window,
                         // the any-size ID and the distribution point for the fixed rent sum.
                         stmt.setInt(index++, 3);
                         stmt.setInt(index++, 0);
                         stmt.setLong(index++, dipID);
                         stmt.setLong(index++, sizeStarID);
                         stmt.setDate(index++, date);
                         stmt.setInt(index++, 1);
                         stmt.setDate(index++, date);
                         stmt.setDate(index++, date);
                         stmt.setLong(index++, sizeStarID);
                         stmt.setLong(index++, dipID);
                    }
                    // delivery variation subselects
                    stmt.setInt(index++, 0);
                    // Soil count method 0 comes first, then the distribution point, the date, the
                    // any-size ID, inventory trigger 3, processed flag 'N' and the amount bound 0,
                    // matching the where clause from top to bottom.
                    stmt.setLong(index++, dipID);
                    stmt.setDate(index++, date);
                    stmt.setLong(index++, sizeStarID);
                    stmt.setLong(index++, 3L);
                    stmt.setString(index++, "N");
                    stmt.setInt(index++, 0);

                    // The reference subselect takes the same seven values in the same order as the
                    // amount subselect.
                    stmt.setInt(index++, 0);
                    stmt.setLong(index++, dipID);
                    stmt.setDate(index++, date);
                    stmt.setLong(index++, sizeStarID);
                    stmt.setLong(index++, 3L);
                    stmt.setString(index++, "N");
                    stmt.setInt(index++, 0);
               } else if (fromSoilCountEntryPerConsPoint && settingSoilCountCirc == 2) {
                    // Distribution point and date for the rental-adjustment column added without
                    // straight-even-return info.
                    stmt.setLong(index++, dipID);
                    stmt.setDate(index++, date);
               }
               // Product-list join: customer, any-size ID, customer again for the not-exists
               // check, then the date for that check's active window and the date for the joined
               // row's window.
               if (loadInfoForStrEvenReturn || calledFromCleanroomBatch) {
                    stmt.setLong(index++, customerID);
                    stmt.setLong(index++, sizeStarID);
                    stmt.setLong(index++, customerID);
                    stmt.setDate(index++, date);
                    stmt.setDate(index++, date);
                    stmt.setDate(index++, date);
                    stmt.setDate(index++, date);
               }
               // Soil count whose lines are loaded; it always follows the join binds and precedes
               // the filter binds.
               stmt.setLong(index++, parentID);
               if (forInternalCalc) {
                    if (internalCalcAndBatchJobCombination) {
                         // Eleven values for the combined filter: customer, business unit,
                         // department and current plant department for each of the two
                         // department-level lookups, then current plant department, customer and
                         // business unit for the customer-level list.
                         stmt.setLong(index++, customerID);
                         stmt.setLong(index++, currentBusinessUnitID);
                         stmt.setLong(index++, departmentID);
                         stmt.setLong(index++, currentPlantDepartmentID);
                         stmt.setLong(index++, customerID);
                         stmt.setLong(index++, currentBusinessUnitID);
                         stmt.setLong(index++, departmentID);
                         stmt.setLong(index++, currentPlantDepartmentID);
                         stmt.setLong(index++, currentPlantDepartmentID);
                         stmt.setLong(index++, customerID);
                         stmt.setLong(index++, currentBusinessUnitID);
                    } else {
                         stmt.setLong(index++, customerID);
                         stmt.setLong(index++, currentBusinessUnitID);
                         stmt.setLong(index++, currentBusinessUnitID);
                    }
               }
               // The washing process is bound twice: for the direct match and for the alternative
               // lookup.
               if (washingProcessID > 0) {
                    stmt.setLong(index++, washingProcessID);
                    stmt.setLong(index++, washingProcessID);
               }
               rs = stmt.executeQuery();
               long id;
               // Columns are read in the order of the select built above; each optional block
               // advances idx even when it does not use a value, so later reads stay aligned.
               while (rs.next()) {
                    int idx = 1;
                    id = rs.getLong(idx++);
                    SoilCountLine soilcountline = new SoilCountLine(id);
                    soilcountline.setDbFlag('X');
                    soilcountline.setSoilCount(new SoilCount(rs.getLong(idx++)));
                    soilcountline.setProduct(new Product(rs.getLong(idx++)));
                    soilcountline.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                    soilcountline.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                    // -999 marks a count that is NULL in the database
                    soilcountline.setCountLightFrame(rs.getInt(idx++));
                    if (rs.wasNull()) {
                         soilcountline.setCountLightFrame(-999);
                    }
                    soilcountline.setCountKeyPad(rs.getInt(idx++));
                    if (rs.wasNull()) {
                         soilcountline.setCountKeyPad(-999);
                    }
                    soilcountline.setCountConverted(rs.getInt(idx++));
                    if (rs.wasNull()) {
                         soilcountline.setCountConverted(-999);
                    }
                    // Abused and the counts after it have no -999 sentinel; getInt returns 0 for a
                    // NULL column.
                    soilcountline.setCountAbused(rs.getInt(idx++));
                    soilcountline.setDelayedEvenExchange(rs.getInt(idx++));
                    soilcountline.setSoilWeight(rs.getDouble(idx++));
                    soilcountline.setSystemUserID(rs.getLong(idx++));
                    soilcountline.setTimestamp(rs.getTimestamp(idx++));
                    soilcountline.setCountHeavySoil(rs.getInt(idx++));
                    soilcountline.setCountCleanReturn(rs.getInt(idx++));
                    soilcountline.setProcessedSoilCount(rs.getInt(idx++));
                    soilcountline.setProcessedHeavySoil(rs.getInt(idx++));
                    soilcountline.setProcessedCleanReturn(rs.getInt(idx++));

                    soilcountline.getProduct().setCode(rs.getString(idx++));
                    Color color = new Color(rs.getLong(idx++));
                    color.setCode(rs.getString(idx++));
                    soilcountline.getProduct().setColor(color);
                    // Size breakdown is true only for 'Y'; any other value or NULL reads as false.
                    soilcountline.getProduct().setSizeBreakDown("Y".equals(rs.getString(idx++)));
                    soilcountline.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                    // Parent product data is present only in cleanroom-batch results.
                    if (calledFromCleanroomBatch) {
                         soilcountline.getProduct().setParentProduct(new Product(rs.getLong(idx++)));
                         soilcountline.getProduct().getParentProduct().setCode(rs.getString(idx++));
                         soilcountline.getProduct().getParentProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                    }
                    soilcountline.getSizeDefinition().setCode(rs.getString(idx++));
                    soilcountline.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                    soilcountline.getFinishingMethod().setCode(rs.getString(idx++));
                    soilcountline.getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                    // Unrelated loan is true only for 'Y'.
                    soilcountline.setUnrelatedLoan("Y".equals(rs.getString(idx++)));

                    soilcountline.getProduct().setTheoreticalWeight(rs.getDouble(idx++));
                    soilcountline.setCountRejected(rs.getInt(idx++));
                    soilcountline.setCountShortage(rs.getInt(idx++));
                    soilcountline.setCountCustomer(rs.getInt(idx++));
                     
                    // Quantity already placed in the given cleanroom batch, from CLEANROOMQTY.
                    if(calledFromCleanroomBatch) {
                         soilcountline.setCountInCurrentBatchQty(rs.getInt(idx++));
                    }

                    if (loadInfoForStrEvenReturn) {
                         // A null product-list ID means the outer join found no row; the next
                         // three columns are skipped and the line keeps a null PLPC.
                         ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(idx++)); //PLPC.PRODUCTLISTPERCUSTOMER_ID,
                         if (rs.wasNull()) {
                              plpc = null;
                              idx += 3;
                         } else {
                              plpc.setSoilCountMethod(rs.getInt(idx++));
                              plpc.setBillingMethod(rs.getInt(idx++));
                              plpc.setChargeWashesOnlyForCOG(rs.getInt(idx++));
                         }
                         soilcountline.setPlpc(plpc);
                         // Merchandise type is read whether or not a product-list row matched.
                         soilcountline.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
                         if (soilcountline.getPlpc() != null) {
                              soilcountline.getPlpc().setInventoryBillingType(rs.getInt(idx++));
                              soilcountline.getPlpc().setPriceUsage(rs.getInt(idx++));
                              // Both wash price IDs, when present, go into one list stored under
                              // key 1: the type 2 price first, then the other price marked as type
                              // 1. Example: IDs 40 and null give a one-element list holding price
                              // 40 with type 2.
                              id = rs.getLong(idx++);
                              if (!rs.wasNull()) {
                                   ArrayList prcs = new ArrayList(1);
                                   GeneralWashPrice p = new GeneralWashPrice(id);
                                   p.setPriceType(2);
                                   prcs.add(p);
                                   soilcountline.getPlpc().setAllPrices(1, prcs);
                              }
                              id = rs.getLong(idx++);
                              if (!rs.wasNull()) {
                                   GeneralWashPrice p = new GeneralWashPrice(id);
                                   p.setPriceType(1);
                                   if (soilcountline.getPlpc().getAllPrices(1) == null) {
                                        ArrayList prcs = new ArrayList(1);
                                        prcs.add(p);
                                        soilcountline.getPlpc().setAllPrices(1, prcs);
                                   } else {
                                        List prcs = soilcountline.getPlpc().getAllPrices(1);
                                        prcs.add(p);
                                        soilcountline.getPlpc().setAllPrices(1, prcs);
                                   }
                              }
                         } else {
                              // No product-list row: skip inventory billing type, price usage and
                              // the two price IDs.
                              idx += 4;
                         }
                         // Circulating inventory is read in both cases; the case expression gives
                         // -999 when no product-list row was joined.
                         soilcountline.setCirculatingInventory(rs.getInt(idx++));
                         if (soilcountline.getPlpc() != null) {
                              // A null or blank straight-even-exchange flag counts as 'N'.
                              String strEvEx = rs.getString(idx++);
                              if (rs.wasNull() || strEvEx == null || "".equals(strEvEx.trim())) {
                                   strEvEx = "N";
                              }
                              if (plpc != null) {
                                   plpc.setStraightEvenExchange("Y".equals(strEvEx));
                                   // The delivery-variation sum is stored through setSrcChargeRent
                                   // and the highest reference through setLocation.
                                   plpc.setSrcChargeRent(rs.getInt(idx++));
                                   plpc.setLocation(rs.getString(idx++));
                              }
                         } else {
                              // Skip the straight-even-exchange flag and both delivery-variation
                              // columns.
                              idx += 3;
                         }
                    } else if (fromSoilCountEntryPerConsPoint && settingSoilCountCirc == 2) {
                         soilcountline.setCirculatingInventory(rs.getInt(idx++));
                    }
                    if (calledFromCleanroomBatch) {
                         // Cleanroom-batch lines always get a product list, so the chosen soil
                         // weight has an object to go on.
                         if (soilcountline.getPlpc() == null) {
                              soilcountline.setPlpc(new ProductListPerCustomer());
                         }
                         double plpcSoilWeight = rs.getDouble(idx++);
                         double productSizeWeight = rs.getDouble(idx++);
                         double productWeight = rs.getDouble(idx++);
                         double itemWeight = 0.0d;
                         // The first nonzero weight wins, and a NULL column reads as 0.0. Example:
                         // 0.0, 1.2 and 0.9 give 1.2, while 0.0, 0.0 and 0.9 give 0.9.
                         if( plpcSoilWeight!=0.0d) itemWeight=plpcSoilWeight; 
                         else if(productSizeWeight!=0.0d) itemWeight=productSizeWeight; 
                         else itemWeight=productWeight; 
                         soilcountline.getPlpc().setSoilWeight(itemWeight);
                    }
                    al.add(soilcountline);
               }
          } catch (Exception e) {
               // If the handler returns, the method returns the lines read before the failure.
               ExceptionHandlerServer.handle(e);
          } finally {
               // Only the result set and statement are closed; the connection comes from
               // Transaction and is not closed here.
               DbUtils.close(rs, stmt);
          }
          return al;
     } // -- end fun loadAll

     /**
      * Reads one line by ID with LOAD, then fills product, size and finishing method through
      * genericLoadInfo.
      */
     @Override
     public void load(SoilCountLine soilCountLine) throws ServerArchipelException {
          Connection conn = null;
          PreparedStatement stmt = null;
          ResultSet rs = null;
          try {
               conn = Transaction.getConnection();
               stmt = conn.prepareStatement(LOAD);
               stmt.setLong(1, soilCountLine.getID());
               rs = stmt.executeQuery();
               // A missing row is raised as an SQLException with vendor code 1403, the same code
               // createOrStore uses when an update changes nothing.
               if (!rs.next()) {
                    throw new SQLException("", "", 1403);
               }
               loadMinimalInfoFromRS(soilCountLine, rs);

               genericLoadInfo(soilCountLine.getProduct());
               genericLoadInfo(soilCountLine.getSizeDefinition());
               genericLoadInfo(soilCountLine.getFinishingMethod());
          } catch (Exception ex) {
               ExceptionHandlerServer.handle(ex);
          } finally {
               try {
                    DbUtils.close(rs, stmt);
               } catch (Exception ex) {
                    ExceptionHandlerServer.handle(ex);
               }
          }
     }

     /**
      * Shared body of create and store; the statement is the constructor's insert or update, and
      * the binds follow that statement's placeholder order.
      */
     public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {
          long id = 0;
          SoilCountLine soilcountline = (SoilCountLine) po;
          int index = 1;

          // The new ID comes from the table's next ID and is set on the object before the insert
          // runs, so the caller's object carries it even if the insert then fails.
          if (createOperation) {
               try {
                    id = getTableNextID(Transaction.getConnection(), "SOILCOUNTLINE");
               } catch (Exception ex) {
                    throw new SQLException(this.getResourceBundle().getString("msgFail_to_get_nextID"), ex);
               }
               stmt.setLong(index++, id);
               po.setID(id);
          }
          // parentID is written as SOILCOUNT_ID; getParentID reads it back from the line's soil
          // count.
          stmt.setLong(index++, parentID);
          stmt.setLong(index++, soilcountline.getProduct().getID());
          stmt.setLong(index++, soilcountline.getSizeDefinition().getID());
          stmt.setLong(index++, soilcountline.getFinishingMethod().getID());
          // -999 is written as NULL for the three nullable counts, the reverse of what the loaders
          // do when they read NULL.
          if (soilcountline.getCountConverted() == -999) {
               stmt.setNull(index++, java.sql.Types.NUMERIC);
          } else {
               stmt.setInt(index++, soilcountline.getCountConverted());
          }
          if (soilcountline.getCountKeyPad() == -999) {
               stmt.setNull(index++, java.sql.Types.NUMERIC);
          } else {
               stmt.setInt(index++, soilcountline.getCountKeyPad());
          }
          if (soilcountline.getCountLightFrame() == -999) {
               stmt.setNull(index++, java.sql.Types.NUMERIC);
          } else {
               stmt.setInt(index++, soilcountline.getCountLightFrame());
          }
          stmt.setInt(index++, soilcountline.getCountAbused());
          stmt.setDouble(index++, soilcountline.getSoilWeight());
          stmt.setInt(index++, soilcountline.getDelayedEvenExchange());
          // The boolean unrelated-loan flag is stored as 'Y' or 'N'.
          stmt.setString(index++, (soilcountline.isUnrelatedLoan() ? "Y" : "N"));
          stmt.setInt(index++, soilcountline.getCountRejected());
          stmt.setInt(index++, soilcountline.getCountShortage());
          stmt.setInt(index++, soilcountline.getCountCustomer());
          // The user comes from the caller and the timestamp from the server clock, not from the
          // object.
          stmt.setLong(index++, sysUserID);
          stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
          stmt.setInt(index++, soilcountline.getCountHeavySoil());
          stmt.setInt(index++, soilcountline.getCountCleanReturn());
          stmt.setInt(index++, soilcountline.getProcessedSoilCount());
          stmt.setInt(index++, soilcountline.getProcessedHeavySoil());
          stmt.setInt(index++, soilcountline.getProcessedCleanReturn());
          // The row ID for the update's where clause is bound last.
          if (!createOperation) {
               stmt.setLong(index++, po.getID());
          }
          int rows = stmt.executeUpdate();
          // An update that changes no rows is reported with vendor code 1403.
          if (!createOperation && rows == 0) {
               throw new SQLException("", "", 1403);
          }
          // Returns the new ID for inserts and 0 for updates.
          return id;
     }

     @Override
     public long create(PreparedStatement stmt, long parentID, SoilCountLine po, long sysUserID) throws SQLException {
          return createOrStore(stmt, parentID, po, sysUserID, true);
     }

     @Override
     public void store(PreparedStatement stmt, long parentID, SoilCountLine po, long sysUserID) throws SQLException {
          createOrStore(stmt, parentID, po, sysUserID, false);
     }

     @Override
     public long getParentID(PersistentObject po) {
          SoilCountLine soilcountline = (SoilCountLine) po;
          // The soil count ID of the line serves as the parent key.
          return soilcountline.getSoilCount().getID();
     }

     /**
      * Example: product A1, size M and finishing method F give "SoilCountLine A1/M/F/".
      */
     @Override
     public String getErrorMessage(PersistentObject po) {
          SoilCountLine soilcountline = (SoilCountLine) po;
          return "SoilCountLine " + soilcountline.getProduct().getCode() + "/" + soilcountline.getSizeDefinition().getCode() + "/"
                  + soilcountline.getFinishingMethod().getCode() + "/";
     }

     /**
      * Looks up a line ID by natural key: soil count, product, size, finishing method and
      * unrelated-loan flag. Returns -1 for null input, for no match, and when the handler returns
      * after an error.
      */
     @Override
     public long getUnique(SoilCountLine po) throws ServerArchipelException {
          if (po == null) {
               return -1;
          }
          SoilCountLine soilCountLine = po;

          Connection con = Transaction.getConnection();
          PreparedStatement stmt = null;
          ResultSet rs = null;
          try {
               String sqlStatement = "select SOILCOUNTLINE_ID from SOILCOUNTLINE where "
                       + "SOILCOUNT_ID = ? and PRODUCT_LINK_ID = ? and SIZEDEFINITION_LINK_ID = ? "
                       + "and FINISHINGMETHOD_ID = ? and UNRELATEDLOAN = ? ";
               stmt = con.prepareStatement(sqlStatement);
               stmt.setLong(1, soilCountLine.getSoilCount().getID());
               stmt.setLong(2, soilCountLine.getProduct().getID());
               stmt.setLong(3, soilCountLine.getSizeDefinition().getID());
               stmt.setLong(4, soilCountLine.getFinishingMethod().getID());
               stmt.setString(5, (soilCountLine.isUnrelatedLoan() ? "Y" : "N"));
               rs = stmt.executeQuery();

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

     /**
      * Writes only the keypad count, user and time for each line in one batch; other columns are
      * untouched, and -999 becomes NULL.
      */
     public void updateAllSoilCountLines(List<SoilCountLine> soilCountLines) throws ServerArchipelException {
          Connection con = Transaction.getConnection();
          PreparedStatement stmt = null;
          try {
               String sqlStatement =
                       "update SOILCOUNTLINE " +
                               "set COUNTKEYPAD = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                               "WHERE SOILCOUNTLINE_ID = ? ";
               stmt = con.prepareStatement(sqlStatement);
               for (SoilCountLine soilCountLine : soilCountLines) {
                    if (soilCountLine.getCountKeyPad() == -999) {
                         stmt.setNull(1, java.sql.Types.NUMERIC);
                    } else {
                         stmt.setLong(1, soilCountLine.getCountKeyPad());
                    }
                    stmt.setLong(2, getSysUserID());
                    stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
                    stmt.setLong(4, soilCountLine.getID());
                    stmt.addBatch();
               }
               stmt.executeBatch();
          } catch (Exception e) {
               ExceptionHandlerServer.handle(e);
               return;
          }
          finally {
               DbUtils.close(stmt);
          }
     }


     /**
      * Adds qty to the count column selected by col and returns the reloaded line.
      */
     public SoilCountLine updateSoilCountLine(long slID, int col, int qty) throws ServerArchipelException {
          Connection con = Transaction.getConnection();
          PreparedStatement stmt = null;
          SoilCountLine scl = new SoilCountLine(slID);
          try {
               String sqlStatement = null;
               // col 0 to 2 add qty to the rejected, shortage and customer counts directly; 3 and
               // 4 treat a NULL keypad or abused count as 0 before adding. Example: keypad NULL
               // plus 5 gives 5, and keypad 10 plus 5 gives 15.
               switch (col) {

                    case 0:
                         sqlStatement = " update soilcountline scl " +
                                 "    set scl.countrejected = scl.countrejected + ?, scl.systemuser_id = ?, scl.timestamp = ? " +
                                 "  where scl.soilcountline_id = ? ";
                         break;

                    case 1:
                         sqlStatement = " update soilcountline scl " +
                                 "    set scl.countshortage = scl.countshortage + ?, scl.systemuser_id = ?, scl.timestamp = ? " +
                                 "  where scl.soilcountline_id = ? ";
                         break;

                    case 2:
                         sqlStatement = " update soilcountline scl " +
                                 "    set scl.countcustomer = scl.countcustomer + ?, scl.systemuser_id = ?, scl.timestamp = ? " +
                                 "  where scl.soilcountline_id = ? ";
                         break;

                    case 3:
                         sqlStatement = "update soilcountline scl \n" +
                                 "set scl.countkeypad = coalesce(scl.countkeypad, 0) + ?, scl.systemuser_id = ?, scl.timestamp = ? \n" +
                                 "where scl.soilcountline_id = ? ";
                         break;

                    case 4:
                         sqlStatement = "update soilcountline scl \n" +
                                 "set scl.countabused = coalesce(scl.countabused, 0) + ?, scl.systemuser_id = ?, scl.timestamp = ? \n" +
                                 "where scl.soilcountline_id = ? ";
                         break;

                    default:
                         break;
               }
               stmt = con.prepareStatement(sqlStatement);
               Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());

               // The same four binds serve every column choice.
               stmt.setInt(1, qty);
               stmt.setLong(2, getSession().getSysUserProfile().getID());
               stmt.setTimestamp(3, timestamp);
               stmt.setLong(4, slID);
               stmt.executeUpdate();
               // Closed before loadInfo refreshes the returned line from the database.
               stmt.close();
               loadInfo(scl);
          } catch (Exception e) {
               ExceptionHandlerServer.handle(e);
          } finally {
               DbUtils.close(stmt);
          }
          return scl;
     }

     /**
      * Loads one line with its soil count, count date, distribution point, department and customer
      * numbers, and the product, size and finishing-method codes.
      */
     public SoilCountLine getLineForContactManager(long slID) throws ServerArchipelException {
          Connection con = Transaction.getConnection();
          PreparedStatement stmt = null;
          ResultSet rs = null;
          SoilCountLine scl = new SoilCountLine(slID);
          try {
               String sqlStatement =
                       "select sc.soilcount_id, sc.countdate, \n" +
                               "       dp.distributionpoint_id, dp.distributionpointnumber, \n" +
                               "       d.department_id, d.departmentnumber, \n" +
                               "       c.customer_id, c.customernumber, \n" +
                               "       scl.product_link_id, p.code, \n" +
                               "       scl.sizedefinition_link_id, s.code, \n" +
                               "       scl.finishingmethod_id, f.code \n" +
                               "from soilcount sc, distributionpoint dp, department d, customer c \n" +
                               "     , soilcountline scl, product p, sizedefinition s, finishingmethod f \n" +
                               "where sc.distributionpoint_link_id = dp.distributionpoint_id \n" +
                               "      and dp.department_id = d.department_id \n" +
                               "      and d.customer_id = c.customer_id \n" +
                               "      and scl.soilcount_id = sc.soilcount_id \n" +
                               "      and scl.product_link_id = p.product_id \n" +
                               "      and scl.sizedefinition_link_id = s.sizedefinition_id \n" +
                               "      and scl.finishingmethod_id = f.finishingmethod_id \n" +
                               "      and scl.soilcountline_id = ? ";
               stmt = con.prepareStatement(sqlStatement);
               int idx = 1;
               stmt.setLong(idx++, slID);
               rs = stmt.executeQuery();
               // If no row matches, the returned line holds only its ID.
               if (rs.next()) {
                    idx = 1;
                    scl.setSoilCount(new SoilCount(rs.getLong(idx++)));
                    scl.getSoilCount().setCountDate(rs.getDate(idx++));
                    scl.getSoilCount().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                    scl.getSoilCount().getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
                    scl.getSoilCount().getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
                    scl.getSoilCount().getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                    scl.getSoilCount().getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(idx++)));
                    scl.getSoilCount().getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(idx++));
                    scl.setProduct(new Product(rs.getLong(idx++)));
                    scl.getProduct().setCode(rs.getString(idx++));
                    scl.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                    scl.getSizeDefinition().setCode(rs.getString(idx++));
                    scl.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                    scl.getFinishingMethod().setCode(rs.getString(idx++));
               }
          } catch (Exception e) {
               ExceptionHandlerServer.handle(e);
          } finally {
               DbUtils.close(rs, stmt);
          }
          return scl;
     }


     /**
      * Finds the delivery scheme of a standard delivery line active on the date, from dateactive
      * up to but not including dateinactive, for this distribution point, product, size and
      * finishing method. Returns null when none matches and uses the first row when several do.
      */
     public DeliveryScheme getDeliverySchemeForSoilCountLine(Date date, long dipID, long prodID, long sizeID, long finMethID) throws ServerArchipelException {
          Connection con = Transaction.getConnection();
          PreparedStatement stmt = null;
          ResultSet rs = null;
          DeliveryScheme ds = null;
          try {
               String sqlStatement = "select sdl.deliveryscheme_id, ds.code, \n" +
                       "       (select dss.description from deliveryscheme_desc dss \n" +
                       "        where dss.deliveryscheme_id = ds.deliveryscheme_id and dss.language_id = ?) \n" +
                       "from standarddeliveryline sdl, productlistperdistribpoint plpd, deliveryscheme ds \n" +
                       "where sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id \n" +
                       "      and sdl.dateactive <= ? and sdl.dateinactive > ? \n" +
                       "      and plpd.distributionpoint_id = ? \n" +
                       "      and plpd.product_id = ? and plpd.sizedefinition_id = ? and plpd.finishingmethod_id = ? \n" +
                       "      and ds.deliveryscheme_id = sdl.deliveryscheme_id ";
               stmt = con.prepareStatement(sqlStatement);
               int idx = 1;
               stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
               stmt.setDate(idx++, date);
               stmt.setDate(idx++, date);
               stmt.setLong(idx++, dipID);
               stmt.setLong(idx++, prodID);
               stmt.setLong(idx++, sizeID);
               stmt.setLong(idx++, finMethID);
               rs = stmt.executeQuery();
               if (rs.next()) {
                    idx = 1;
                    ds = new DeliveryScheme(rs.getLong(idx++));
                    ds.setCode(rs.getString(idx++));
                    ds.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
               }
          } catch (Exception e) {
               ExceptionHandlerServer.handle(e);
          } finally {
               DbUtils.close(rs, stmt);
          }
          return ds;
     }

     /**
      * Updates the matching soil count line or inserts it when none exists.
      *
      * @param soilCountLine
      * @throws ServerArchipelException
      */
     public void mergeSoilCountLine(SoilCountLine soilCountLine) throws ServerArchipelException {
          // Binds the five-value natural key, then sixteen values for the update branch and the
          // same sixteen again for the insert branch. New IDs come from the database function in
          // the insert.
          Connection con = Transaction.getConnection();
          PreparedStatement stmt = null;
          String sqlStatement = null;
          try {
               sqlStatement =
                       "merge into SOILCOUNTLINE SCL\n" +
                               "using (select ? as SOILCOUNT_ID,\n" +
                               "              ? as PRODUCT_ID,\n" +
                               "              ? as SIZEDEFINITION_ID,\n" +
                               "              ? as FINISHINGMETHOD_ID,\n" +
                               "              ? as UNRELATEDLOAN from DUAL) A\n" +
                               "on (SCL.SOILCOUNT_ID = A.SOILCOUNT_ID " +
                               "        and SCL.PRODUCT_LINK_ID = A.PRODUCT_ID " +
                               "        and SCL.SIZEDEFINITION_LINK_ID = A.SIZEDEFINITION_ID " +
                               "        and SCL.FINISHINGMETHOD_ID = A.FINISHINGMETHOD_ID " +
                               "        and SCL.UNRELATEDLOAN = A.UNRELATEDLOAN)\n" +
                               "when matched then update\n" +
                               "     set SCL.COUNTCONVERTED         = ?,\n" +
                               "         SCL.COUNTKEYPAD            = ?,\n" +
                               "         SCL.COUNTLIGHTFRAME        = ?,\n" +
                               "         SCL.COUNTABUSED            = ?,\n" +
                               "         SCL.SOILWEIGHT             = ?,\n" +
                               "         SCL.DELAYEVENEXCHANGE      = ?,\n" +
                               "         SCL.SYSTEMUSER_ID          = ?,\n" +
                               "         SCL.TIMESTAMP              = ?,\n" +
                               "         SCL.COUNTREJECTED          = ?,\n" +
                               "         SCL.COUNTSHORTAGE          = ?,\n" +
                               "         SCL.COUNTCUSTOMER          = ?,\n" +
                               "         SCL.COUNTHEAVYSOIL         = ?,\n" +
                               "         SCL.COUNTCLEANRETURN       = ?,\n" +
                               "         SCL.PROCESSEDSOILCOUNT     = ?,\n" +
                               "         SCL.PROCESSEDHEAVYSOIL     = ?,\n" +
                               "         SCL.PROCESSEDCLEANRETURN   = ?\n" +
                               "when not matched then insert\n" +
                               "    (SCL.SOILCOUNTLINE_ID,\n" +
                               "     SCL.SOILCOUNT_ID,\n" +
                               "     SCL.PRODUCT_LINK_ID,\n" +
                               "     SCL.SIZEDEFINITION_LINK_ID,\n" +
                               "     SCL.FINISHINGMETHOD_ID,\n" +
                               "     SCL.UNRELATEDLOAN,\n" +
                               "     SCL.COUNTCONVERTED,\n" +
                               "     SCL.COUNTKEYPAD,\n" +
                               "     SCL.COUNTLIGHTFRAME,\n" +
                               "     SCL.COUNTABUSED,\n" +
                               "     SCL.SOILWEIGHT,\n" +
                               "     SCL.DELAYEVENEXCHANGE,\n" +
                               "     SCL.SYSTEMUSER_ID,\n" +
                               "     SCL.TIMESTAMP,\n" +
                               "     SCL.COUNTREJECTED,\n" +
                               "     SCL.COUNTSHORTAGE,\n" +
                               "     SCL.COUNTCUSTOMER,\n" +
                               "     SCL.COUNTHEAVYSOIL,\n" +
                               "     SCL.COUNTCLEANRETURN,\n" +
                               "     SCL.PROCESSEDSOILCOUNT,\n" +
                               "     SCL.PROCESSEDHEAVYSOIL,\n" +
                               "     SCL.PROCESSEDCLEANRETURN)\n" +
                               "  values\n" +
                               "    (GET_TABLE_NEXT_ID_FOR_MERGE_CASE('SEQ_SOILCOUNTLINE'), A.SOILCOUNT_ID, A.PRODUCT_ID, A.SIZEDEFINITION_ID, A.FINISHINGMETHOD_ID, A.UNRELATEDLOAN,\n" +
                               "     ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

               stmt = con.prepareStatement(sqlStatement);
               int index = 1;
               stmt.setLong(index++, soilCountLine.getSoilCount().getID());
               stmt.setLong(index++, soilCountLine.getProduct().getID());
               stmt.setLong(index++, soilCountLine.getSizeDefinition().getID());
               stmt.setLong(index++, soilCountLine.getFinishingMethod().getID());
               // The unrelated-loan flag is part of the key, so 'Y' and 'N' lines for the same
               // item are separate rows.
               stmt.setString(index++, (soilCountLine.isUnrelatedLoan() ? "Y" : "N"));

               // same values for the update and the insert branch
               index = bindSoilCountLineValues(soilCountLine, stmt, index);

               // The second call binds the insert branch; its returned index is not needed.
               bindSoilCountLineValues(soilCountLine, stmt, index);
               stmt.executeUpdate();
          } catch (SQLException e) {
               ExceptionHandlerServer.handle(e);
          }
          finally {
               DbUtils.close(stmt);
          }
     }

     /**
      * Binds sixteen values in the column order shared by the merge's update and insert lists, and
      * returns the next free index. Example: called with 6, it returns 22.
      */
     private int bindSoilCountLineValues(SoilCountLine soilCountLine, PreparedStatement stmt, int index) throws SQLException {
          if (soilCountLine.getCountConverted() == -999) {
               stmt.setNull(index++, java.sql.Types.NUMERIC);
          } else {
               stmt.setInt(index++, soilCountLine.getCountConverted());
          }
          if (soilCountLine.getCountKeyPad() == -999) {
               stmt.setNull(index++, java.sql.Types.NUMERIC);
          } else {
               stmt.setInt(index++, soilCountLine.getCountKeyPad());
          }
          if (soilCountLine.getCountLightFrame() == -999) {
               stmt.setNull(index++, java.sql.Types.NUMERIC);
          } else {
               stmt.setInt(index++, soilCountLine.getCountLightFrame());
          }
          stmt.setInt(index++, soilCountLine.getCountAbused());
          stmt.setDouble(index++, soilCountLine.getSoilWeight());
          stmt.setInt(index++, soilCountLine.getDelayedEvenExchange());
          // The user comes from the session profile and the time from the server clock at binding.
          stmt.setLong(index++, getSession().getSysUserProfile().getID());
          stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
          stmt.setInt(index++, soilCountLine.getCountRejected());
          stmt.setInt(index++, soilCountLine.getCountShortage());
          stmt.setInt(index++, soilCountLine.getCountCustomer());
          stmt.setInt(index++, soilCountLine.getCountHeavySoil());
          stmt.setInt(index++, soilCountLine.getCountCleanReturn());
          stmt.setInt(index++, soilCountLine.getProcessedSoilCount());
          stmt.setInt(index++, soilCountLine.getProcessedHeavySoil());
          stmt.setInt(index++, soilCountLine.getProcessedCleanReturn());
          return index;
     }

     /**
      * Adds each line's counted, abused and typed rejected values to the keypad, abused and
      * rejected counts in one batch; NULL keypad and abused counts start from 0. Example: keypad
      * NULL and counted 4 give 4, keypad 10 gives 14.
      */
     public void addCountsInSoilCountLines(List<SoilCountLine> soilCountLines) throws ServerArchipelException {
          PreparedStatement stmt = null;
          try {
               String sqlStatement =
                       "update SOILCOUNTLINE\n" +
                               "   set COUNTKEYPAD   = COALESCE(COUNTKEYPAD, 0) + ?,\n" +
                               "       COUNTABUSED   = COALESCE(COUNTABUSED, 0) + ?,\n" +
                               "       COUNTREJECTED = COUNTREJECTED + ?,\n" +
                               "       SYSTEMUSER_ID = ?,\n" +
                               "       TIMESTAMP     = ?\n" +
                               " where SOILCOUNTLINE_ID = ?\n";

               stmt = Transaction.getConnection().prepareStatement(sqlStatement);
               for(SoilCountLine soilCountLine: soilCountLines) {
                    int index = 1;
                    stmt.setLong(index++, soilCountLine.getCounted());
                    stmt.setLong(index++, soilCountLine.getAbused());
                    stmt.setLong(index++, soilCountLine.getRejectedTyped());
                    stmt.setLong(index++, getSysUserID());
                    stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
                    // The last bind does not advance index because index is reset for each line.
                    stmt.setLong(index, soilCountLine.getID());
                    stmt.addBatch();
               }
               stmt.executeBatch();
          } catch (Exception e) {
               ExceptionHandlerServer.handle(e);
          }
          finally {
               DbUtils.close(stmt);
          }
     }


     /**
      * Like load, but product, size and finishing method stay as objects holding only their IDs.
      */
     public void loadMinimalInfo(SoilCountLine soilCountLine) throws ServerArchipelException {
          PreparedStatement stmt = null;
          ResultSet rs = null;
          try {
               stmt = Transaction.getConnection().prepareStatement(LOAD);
               stmt.setLong(1, soilCountLine.getID());
               rs = stmt.executeQuery();
               if(!rs.next()) {
                    throw new SQLException("", "", 1403);
               }
               loadMinimalInfoFromRS(soilCountLine, rs);
          } catch (Exception ex) {
               ExceptionHandlerServer.handle(ex);
          }
          finally {
               DbUtils.close(rs, stmt);
          }
     }

     /**
      * Reads a LOAD row into the line without touching its ID, which the caller already set.
      */
     private static void loadMinimalInfoFromRS(SoilCountLine soilCountLine, ResultSet rs) throws SQLException {
          // Column 1 holds the line ID, so reading starts at column 2.
          int idx = 2; // column 1 is SOILCOUNTLINE_ID
          soilCountLine.setSoilCount(new SoilCount(rs.getLong(idx++)));
          soilCountLine.setProduct(new Product(rs.getLong(idx++)));
          soilCountLine.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
          soilCountLine.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
          // Converted, keypad and light frame turn NULL into -999, as in loadAll.
          soilCountLine.setCountConverted(rs.getInt(idx++));
          if (rs.wasNull()) {
               soilCountLine.setCountConverted(-999);
          }
          soilCountLine.setCountKeyPad(rs.getInt(idx++));
          if (rs.wasNull()) {
               soilCountLine.setCountKeyPad(-999);
          }
          soilCountLine.setCountLightFrame(rs.getInt(idx++));
          if (rs.wasNull()) {
               soilCountLine.setCountLightFrame(-999);
          }
          soilCountLine.setCountAbused(rs.getInt(idx++));
          soilCountLine.setSoilWeight(rs.getDouble(idx++));
          soilCountLine.setDelayedEvenExchange(rs.getInt(idx++));
          // Unrelated loan is column 12 in LOAD, between the delayed even exchange and the
          // rejected count.
          soilCountLine.setUnrelatedLoan("Y".equals(rs.getString(idx++)));
          soilCountLine.setCountRejected(rs.getInt(idx++));
          soilCountLine.setCountShortage(rs.getInt(idx++));
          soilCountLine.setCountCustomer(rs.getInt(idx++));
          soilCountLine.setSystemUserID(rs.getLong(idx++));
          soilCountLine.setTimestamp(rs.getTimestamp(idx++));
          soilCountLine.setCountHeavySoil(rs.getInt(idx++));
          soilCountLine.setCountCleanReturn(rs.getInt(idx++));
          soilCountLine.setProcessedSoilCount(rs.getInt(idx++));
          soilCountLine.setProcessedHeavySoil(rs.getInt(idx++));
          // Last column; idx is not advanced.
          soilCountLine.setProcessedCleanReturn(rs.getInt(idx));
     }

}
