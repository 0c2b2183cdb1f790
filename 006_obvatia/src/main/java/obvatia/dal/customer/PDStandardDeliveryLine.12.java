package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.customer.TemporaryRentStop;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine> {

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
            // FREEOFCHARGEADJUSTMENT is joined only to keep distribution point product lists that
            // have at least one positive adjustment; DISTINCT removes the duplicate lines this
            // join would produce otherwise.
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
            // Both date parameters take endDate, so a line qualifies only if it is active on
            // endDate itself; startDate is not used in this query and is only passed on to the row
            // mapper.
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

            stmtLoadAllFreeOfChargeAdjustmentLine =  con.prepareStatement(sqlLoadAllFreeOfChargeAdjustmentLine);

            // The adjustment statement is handed over unbound. The row mapper binds and runs it
            // for each line, and it is closed here only after mapping has finished.
            return getStandardDeliveryLinesFromRS(rs ,  null , stmtLoadAllFreeOfChargeAdjustmentLine , startDate, endDate, invoiceFrequencyID);

        }
        catch (Exception e) {
            // Any failure is handed to the exception handler, and control then reaches the null
            // return below unless the handler throws.
            ExceptionHandlerServer.handle(e);
        }
        finally {
            // The adjustment statement is closed first and separately, because it may still be
            // null if preparing the main statement failed.
            DbUtils.close(stmtLoadAllFreeOfChargeAdjustmentLine);
            DbUtils.close(rs, stmt);
        }
        // Reached only after an exception that the handler did not rethrow; callers then get null
        // instead of an empty list.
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
         Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        try {
            Language crtLanguage = getSession().getCurrentLanguage();
            long languageID = crtLanguage.getID();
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

            // A filter is applied only when its minimum is present; a null minimum, a single-space
            // minimum or a minimum of zero or less turns the filter off. The maximum is bound as
            // given, so a null maximum with a set minimum compares against NULL and matches no
            // rows.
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

            // Only lines whose inactive date equals the system maximum date are loaded, meaning
            // lines with no end date set. PLPD.CONTRACTPERIOD > 0 further limits the result to
            // lines that have a contract period.
            stmt.setDate(i++, ABSDateUtils.getABSMaxDate());

            // Each optional range is bound in the same order in which its SQL text was appended
            // above. Changing the order of either block, or the conditions that guard them, shifts
            // every later parameter index.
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
            // The fetch size is only a capacity hint; the list still grows for every row that is
            // read.
            resultArrayList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // Columns are read by position, so the order of the getter calls must follow the
                // select list exactly, including the column that the description sub-select adds.
                int j = 1;
                StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(j++)); //STANDARDDELIVERYLINE_ID
                sdl.setStandardDelivery(new StandardDelivery(rs.getLong(j++))); //STANDARDDELIVERY_ID
                sdl.setDateActive(rs.getDate(j++)); // DATEACTIVE

                sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(rs.getLong(j++)));
                sdl.setFixedRentQuantity(rs.getInt(j++)); // FIXEDRENTQUANTITY
                long plpcID = rs.getLong(j++); // PRODUCTLISTPERCUSTOMER_ID
                // PRODUCTLISTPERCUSTOMER_ID can be NULL; getLong then returns 0, so wasNull
                // decides whether a customer product list is attached at all.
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
                // The product description is stored under the session's current language, the same
                // language that was passed to the description sub-select.
                sdl.getProductListPerDistrPoint().getProduct().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(j++)));
                // Two further loads run for every row while the result set is still open, so the
                // number of queries grows with the number of lines returned.
                sdl.setTemporaryDeliveryStops(genericLoadAll(sdl.getID() , TemporaryDeliveryStop.class));
                sdl.setTemporaryRentStops(genericLoadAll(sdl.getID() , TemporaryRentStop.class));
                // The delivery scheme comes from a left outer join and may be missing. Its code is
                // read only when the ID is present, so j does not move past a column that is not
                // used.
                long delSchemeID = rs.getLong(j++); //D.DELIVERYSCHEME_ID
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
        // This returns null when the failure happened before the list was created, and a partly
        // filled list when it happened while rows were being read.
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
         Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        try {

            sqlStatement = " select SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID,  \n" +
                    "        SDL.DATEACTIVE, SDL.DATEINACTIVE     \n" +
                    "         from  STANDARDDELIVERYLINE SDL  ";
            // The join is added only for a non-null, non-empty list, because "not in ()" is not
            // valid SQL; the binding loop below uses the same test so that the number of
            // placeholders and bound values stays equal.
            if (overlappingTempDelStopIDs != null && !overlappingTempDelStopIDs.isEmpty()) {
                sqlStatement += " left outer join temporarydeliverystop tds on tds.standarddeliveryline_id = sdl.standarddeliveryline_id\n" +
                        "                                           and tds.temporarydeliverystop_id not in (? ";
                Iterator itVar = overlappingTempDelStopIDs.iterator();
                // The first ID is skipped here because its placeholder is already in the "not in
                // (?" text; each further ID adds ",? ", so three IDs give "not in (? ,? ,? )".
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
                    // Elements must be Long; any other type fails the cast, and the failure goes
                    // to the exception handler, so the method returns null.
                    long tempDelStopID = ((Long)it.next()).longValue();
                    stmt.setLong(i, tempDelStopID);
                    i++;
                }
            }

            // The customer, product, size, finishing method and date parameters always follow the
            // temporary delivery stop IDs, so their indexes move forward by one for each ID in the
            // list.
            stmt.setLong(i++, customerID);
            stmt.setLong(i++, productID);
            stmt.setLong(i++, sizeID);
            stmt.setLong(i++, fmID);
            // A line matches when it is active on the stop's end date and still active on its
            // start date. Both conditions are checked against the line's own active and inactive
            // dates.
            stmt.setDate(i++, tempDelStopStartDate);
            stmt.setDate(i++, tempDelStopEndDate);

            rs = stmt.executeQuery();
            // Only the ID, the standard delivery and the active and inactive dates are set; all
            // other fields of each line stay unloaded.
            resultArrayList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                i = 1;
                StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(i++)); //STANDARDDELIVERYLINE_ID
                sdl.setStandardDelivery(new StandardDelivery(rs.getLong(i++))); //STANDARDDELIVERY_ID
                sdl.setDateActive(rs.getDate(i++)); // DATEACTIVE
                // This is the last column, so the index is read without being incremented.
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

}
