package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.DTORentAmountPLPCCustomerInput;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Repository for per-customer product list rows. The collection query's columns, joins and
 * placeholder order come from helper methods, so the bind sequence below must follow them.
 */
@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private PDRentalQuantityAdjustment pdRentQtyAdj;

    /**
     * Reads the flag conditions testInvoicePeriodClosed, onlyActive, loadPrices and customerId
     * from the criteria. It removes them, runs the query, and returns rows or a one-element count
     * list. On SQLException it returns an empty list.
     */
    @Override
    public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
        /*RECORDONSITEINVENTORY*/
        boolean ssRecordOnSiteInventory = false;
        /*END RECORDONSITEINVENTORY*/
        try {
            /*RECORDONSITEINVENTORY*/
            ssRecordOnSiteInventory = systemSettingsAndModulesMgr.getBooleanSettingValue("RECORDONSITEINVENTORY");
            /*END RECORDONSITEINVENTORY*/
        } catch (Exception ex) {
            // If the setting cannot be read, ssRecordOnSiteInventory stays false. The error is
            // logged only when a business unit is set in the session; otherwise it is ignored.
            if (getSession().getCurrentBusinessUnit() != null) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error systemsetting RECORDONSITEINVENTORY !");
            }
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        long languageID = getSession().getCurrentLanguage().getID();
        boolean testInvoicePeriodClosed = false;
        boolean onlyActive = false;
        boolean loadPrices = false;
        long customerID = -1;
        // These flag conditions must be removed before getSQLWhere(sc) runs. Otherwise they would
        // be rendered and bound as ordinary column conditions.
        if (sc != null && sc.getConditionForField("testInvoicePeriodClosed") != null) {
            testInvoicePeriodClosed = true;
            sc.removeCondition(sc.getConditionForField("testInvoicePeriodClosed"));
        }
        if (sc != null && sc.getConditionForField("onlyActive") != null) {
            // The casts assume onlyActive and loadPrices carry a Boolean value and customerId a
            // Long. Any other type throws ClassCastException here.
            onlyActive = ((Boolean) sc.getConditionForField("onlyActive").getValue()).booleanValue();
            sc.removeCondition(sc.getConditionForField("onlyActive"));
        }
        if (sc != null && sc.getConditionForField("loadPrices") != null) {
            loadPrices = ((Boolean) sc.getConditionForField("loadPrices").getValue()).booleanValue();
            sc.removeCondition(sc.getConditionForField("loadPrices"));
        }
        if (sc != null && sc.getConditionForField("customerId") != null) {
            customerID = ((Long) sc.getConditionForField("customerId").getValue()).longValue();
            sc.removeCondition(sc.getConditionForField("customerId"));
        }
        try {
            Date currDate = java.sql.Date.valueOf(LocalDate.now());
            Customer cust = null;
            HashMap allPricelists = null;
            HashMap allDiscountlists = null;
            long prevCustomerID = 0;
            // Price and discount lists are loaded up front only when a single customer is
            // requested. For a multi-customer query they are loaded lazily in the row loop.
            if (customerID > 0 && loadPrices) {
                cust = new Customer(customerID);
                allPricelists = getAllPricelists(cust, currDate);
                allDiscountlists = getAllDiscountlists(cust, currDate);
                prevCustomerID = customerID;
            }
            // Query text and bind order are coupled. The column part takes 9 language
            // placeholders, plus a date when RECORDONSITEINVENTORY is on. The where clause and the
            // customer id come next, and the onlyActive date comes last.
            String sqlColumns = getSqlColumnsForPLPCCollection(false, false, false, testInvoicePeriodClosed);
            String whereClause = getSQLWhere(sc);
            String sqlFromWhere = getSqlFromWhereForPLPCCollection(sc, customerID, onlyActive, whereClause);
            String sqlStatement = sqlColumns + sqlFromWhere;
            String sqlToEx = persistenceDelegateHelper.prepareDynamicSql(sc, sqlFromWhere, "", "PRODUCTLISTPERCUSTOMER_ID", this, // persistenceDelegate
                    sqlStatement);
            stmt = con.prepareStatement(sqlToEx);
            int numberOfConditions = 0;
            // A count select skips the column placeholders entirely. In that case the where-clause
            // binding starts at index 1 instead of 10 or 11.
            if (!PersistenceDelegate.isCountSelect(sc)) {
                // Nine language-ID placeholders. This number must change whenever the column list
                // from getSqlColumnsForPLPCCollection gains or loses a language-dependent
                // subselect.
                numberOfConditions = 9;
                for (int i = 1; i <= numberOfConditions; i++) {
                    stmt.setLong(i, languageID);
                }
                /*RECORDONSITEINVENTORY*/
                if (ssRecordOnSiteInventory) {
                    // With on-site inventory recording the date becomes placeholder 10. The
                    // pre-increment leaves numberOfConditions holding the last bound index, so the
                    // next bind starts at numberOfConditions + 1.
                    stmt.setDate(++numberOfConditions, java.sql.Date.valueOf(LocalDate.now()));
                }
                /*END RECORDONSITEINVENTORY*/
            }
            // The criteria's own conditions follow the column placeholders. The counter is
            // advanced by the number of conditions so that later binds continue after them.
            // Example: 9 language IDs plus the date, then 3 conditions at 11 to 13, then
            // customerId at 14.
            if (whereClause != null && sc != null) {
                doBindVariables(numberOfConditions + 1, stmt, sc);
                numberOfConditions += sc.getNoConditions();
            }
            // The customer id and onlyActive date placeholders are appended by
            // getSqlFromWhereForPLPCCollection under the same conditions. The two sides must stay
            // in step.
            if (customerID > 0) {
                stmt.setLong(++numberOfConditions, customerID);
            }
            if (onlyActive) {
                stmt.setDate(++numberOfConditions, java.sql.Date.valueOf(LocalDate.now()));
            }
            doBindRowLoadVariables(stmt, sc);
            rs = stmt.executeQuery();
            // A fetch size of 100 also sets the list's initial capacity. It only affects
            // performance, not results.
            rs.setFetchSize(100);
            resultArrayList = new ArrayList(rs.getFetchSize());
            // A count select returns a list holding one Long, the count, instead of
            // ProductListPerCustomer objects.
            if (isCountSelect(sc) && rs.next()) {
                resultArrayList.add(Long.valueOf(rs.getLong(1)));
                return resultArrayList;
            }
            while (rs.next()) {
                ProductListPerCustomer plpc = getPLPCFromResultSetForCollection(customerID, false, false, rs);
                if (loadPrices) {
                    // Price and discount lists are reloaded only when the customer changes from
                    // the previous row. prevCustomerID starts at 0, so the first row always loads
                    // unless the lists were preloaded for customerID. This saves work when rows of
                    // one customer come consecutively.
                    if (prevCustomerID != plpc.getCustomer().getID()) {
                        cust = plpc.getCustomer();
                        allPricelists = getAllPricelists(cust, currDate);
                        allDiscountlists = getAllDiscountlists(cust, currDate);
                        prevCustomerID = plpc.getCustomer().getID();
                    }
                    fillPrices(plpc, allPricelists, allDiscountlists, currDate, false, // freqPrice,
                            0, // delSchemeFrequency,
                            true); // separatePrices);
                }
                // The outstanding loan lookup runs once per row when the module is present. Large
                // result sets therefore cost one extra lookup per row.
                setPLPCOutstandigLoanForCollection(plpc);
                loadPLPCBM6IfPossible(plpc);
                resultArrayList.add(plpc);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            // Callers cannot tell a failed query from an empty result. Both yield an empty list
            // after the handler has run.
            return new ArrayList<ProductListPerCustomer>();
        } finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }

    /**
     * Sets the outstanding loan only with the RELATEDLOANBILLING module. Without it the field is
     * left as the row loader set it. Product, size definition and finishing method must be
     * non-null.
     */
    private void setPLPCOutstandigLoanForCollection(ProductListPerCustomer plpc) throws ServerArchipelException {
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING)) {
            DTORentAmountPLPCCustomerInput dtoRentAmountPLPCCustomerInput = new DTORentAmountPLPCCustomerInput();
            dtoRentAmountPLPCCustomerInput.setCustomerID(plpc.getCustomer().getID());
            dtoRentAmountPLPCCustomerInput.setProductID(plpc.getProduct().getID());
            dtoRentAmountPLPCCustomerInput.setSizeDefinitionID(plpc.getSizeDefinition().getID());
            dtoRentAmountPLPCCustomerInput.setFinishingMethodID(plpc.getFinishingMethod().getID());
            dtoRentAmountPLPCCustomerInput.setDate(java.sql.Date.valueOf(LocalDate.now()));
            // -1 for the distribution point and origin 2 are passed as given. The lookup is for
            // today's date, not an invoice date.
            dtoRentAmountPLPCCustomerInput.setDistributionPointID(-1);
            dtoRentAmountPLPCCustomerInput.setOrigin(2);
            dtoRentAmountPLPCCustomerInput.setNoLoan(false);
            dtoRentAmountPLPCCustomerInput.setCheckSampleItem(true);
            dtoRentAmountPLPCCustomerInput.setCalculateMaterialMaintenance(false);
            plpc.setOutstandingLoan(pdRentQtyAdj.getRentAmountPerPLPCustomer(dtoRentAmountPLPCCustomerInput));
        }
    }

    /**
     * Overload with no activity filter. All of the customer's activities invoiced by the current
     * business unit are included.
     */
    public ArrayList getPLPCForLossChargesToInvoice(Customer cust, java.sql.Date invoiceDate, long plantLanguageID) throws ServerArchipelException {
        return getPLPCForLossChargesToInvoice(cust, invoiceDate, plantLanguageID, null);
    }

    /**
     * Loads list rows for loss charges whose inactive date is on or before invoiceDate and no
     * older than 112 days. A null or empty customerActivities means no per-activity restriction.
     * Otherwise its elements must be CustomerActivities.
     */
    public ArrayList getPLPCForLossChargesToInvoice(Customer cust, java.sql.Date invoiceDate, long plantLanguageID, ArrayList customerActivities) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        boolean isInvoicedPerActivity = customerActivities != null && !customerActivities.isEmpty();
        boolean hasUniqueItemServiceModule = hasUniqueItemServiceModule();
        int index = 1;
        try {
            // The literal 0 column holds a fixed position so the reader's column indexes line up.
            // Removing or reordering any column shifts every index read later in getPLPCFromRS.
            sqlStatement = "select "
                    + "PLPC.PRODUCTLISTPERCUSTOMER_ID, "
                    + "PLPC.DATEACTIVE, "
                    + "PLPC.DATEINACTIVE, "
                    + "PLPC.CODEUNIQUELY, "
                    + "PLPC.SOILWEIGHT, "
                    + "PLPC.ONSITEINVENTORYCOUNT, "
                    + "PLPC.RENTPRICEPERFREQUENCY, "
                    + "PLPC.CHANGESPERWEEK, "
                    + "PLPC.PERCENTAGEAFTERDEPRECIATION, "
                    + "PLPC.BILLINGMETHOD, "
                    + "PLPC.SOILCOUNTMETHOD, "
                    + "PLPC.SRCMETHOD, "
                    + "PLPC.CLEANCOUNT, "
                    + "PLPC.SRCPERCENTAGESOILCOUNT, "
                    + "PLPC.SRCPERCENTAGEINVENTORY, "
                    + "PLPC.SRCQUANTITY, "
                    + "PLPC.SRCFREQUENCY, "
                    + "PLPC.CHARGEOVERUSE, "
                    + "PLPC.CHARGESTOCKROOMINVENTORY, "
                    + "PLPC.MINIMUMTURNAROUND, "
                    + "PLPC.MINIMUMQUANTITY, "
                    + "PLPC.QTYFREEOFCHARGE, "
                    + "PLPC.CUSTOMCODE, "
                    + "PLPC.CUSTOMDESCRIPTION, "
                    + "PLPC.CUSTOMBUNDLESIZE, "
                    + "PLPC.DELAYEDEVENEXCHANGE, "
                    + "0, "
                    + "PLPC.INVENTORYBILLINGTYPE, "
                    + "PLPC.MINIMUMFREQUENCY, "
                    + "PLPC.DELIVERREPLACEMENTQTY, "
                    + "PLPC.RESIDUALVALUESCHEME_ID, "
                    + "PLPC.SUPPRESSONPACKINGREPORTS, "
                    + " ( select coalesce(sum(RENTALQTYADJUSTMENT.QUANTITY), 0) "
                    + "     from RENTALQTYADJUSTMENT, PRODUCTLISTPERDISTRIBPOINT, DISTRIBUTIONPOINT, DEPARTMENT "
                    + "     where RENTALQTYADJUSTMENT.PRODUCTLISTPERDISTRIBPOINT_ID = PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID and "
                    + "       PRODUCTLISTPERDISTRIBPOINT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and "
                    + "       DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and "
                    + "       DEPARTMENT.CUSTOMER_ID = PLPC.CUSTOMER_ID and "
                    + "       PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = PLPC.PRODUCT_ID and "
                    + "       PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID and "
                    + "       PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID and "
                    + "       ADJUSTMENTDATE <= ? ";
            // The rental adjustment subselect closes here. Its ADJUSTMENTDATE placeholder is bind
            // 1, ahead of all others.
            sqlStatement += "), "
                    + "PLPC.PRODUCT_ID, "
                    + "PRODUCT.CODE, "
                    + getCFsDescriptionSubSelect("PLPC.PRODUCT_ID", "PRODUCT") + ", "
                    + "PRODUCT.TYPEOFMERCHANDISE, "
                    + "PRODUCT.RENTTURNOVERGROUP_ID, "
                    + "PRODUCT.WASHTURNOVERGROUP_ID, "
                    + "PRODUCT.SALESTURNOVERGROUP_ID, "
                    + "PLPC.SIZEDEFINITION_ID, "
                    + "SD.CODE, "
                    + getCFsDescriptionSubSelect("PLPC.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", "
                    + "PLPC.FINISHINGMETHOD_ID, "
                    + "FM.CODE, "
                    + getCFsDescriptionSubSelect("PLPC.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", "
                    + "PRODUCT.PRODUCTGROUP_ID, "
                    + "PGPC.CUSTOMCODE, "
                    + "PG.CODE, "
                    + "PGPC.CUSTOMDESCRITPION, "
                    + getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP") + ", "
                    + "PRODUCT.INVOICECOLUMN, "
                    + "PRODUCT.SHORTDESCRIPTION, "
                    + "PLPC.SEASONTYPE_ID, "
                    + "PLPC.CHARGERENTINACTIVESEASON, "
                    + " PG.ACTIVITY_ID, "
                    + "PLPC.CHARGEWASHESPACK, "
                    + "PLPC.QUANTITYRETURNED, "
                    + "PLPC.FREEQTYFREQUENCY, "
                    + "PLPC.DEPOSITSTOCKCHARGEPERCENTAGE, "
                    + "PLPC.CHARGEWASHESONLYFORCOG, "
                    + "PRODUCT.MODEL, "
                    + "PRODUCT.PARENTPRODUCT_ID, "
                    + "PLPC.DEEDELIVERYSCHEME_ID, "
                    + "DEE.CODE, "
                    + "DEE.FREQUENCY, "
                    + "DEE.OFFSETWEEK, "
                    + "FM.PRICEFACTOR, "
                    + "PLPC.AUTOREPLACEMENTDIFFERENCE, "
                    + "PLPC.PRICEUSAGE, "
                    + "PLPC.INVOICEFREQRELATEDRENTPRICE, "
                    + "PLPC.INVWASHBASEDONSOIL, "
                    + " coalesce((select PLPC2.DATEACTIVE from PRODUCTLISTPERCUSTOMER PLPC2\n          where PLPC2.PRODUCT_ID = PLPC.PRODUCT_ID\n            and PLPC2.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n            and PLPC2.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n"
                    + "             and PLPC2.DATEACTIVE >= PLPC.DATEINACTIVE \n"
                    + "             and PLPC2.CUSTOMER_ID = PLPC.CUSTOMER_ID \n"
                    + "            and PLPC2.PRODUCTLISTPERCUSTOMER_ID != PLPC.Productlistpercustomer_Id \n"
                    + "             and PLPC2.DATEINACTIVE <= (select min(PLPC3.DATEINACTIVE) from PRODUCTLISTPERCUSTOMER PLPC3\n"
                    + "                                           where PLPC3.PRODUCT_ID = PLPC.PRODUCT_ID\n                                                 and PLPC3.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n"
                    + "                                                 and PLPC3.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n"
                    + "                                                 and PLPC3.CUSTOMER_ID = PLPC.CUSTOMER_ID \n"
                    + "                                                 and PLPC3.DATEACTIVE > PLPC.DATEINACTIVE)), "
                    + "   (select PLPC2.DATEACTIVE from PRODUCTLISTPERCUSTOMER PLPC2, SIZEDEFINITION sz2 \n"
                    + "           where PLPC2.PRODUCT_ID = PLPC.PRODUCT_ID \n"
                    + "              and PLPC2.SIZEDEFINITION_ID = SZ2.SIZEDEFINITION_ID \n"
                    + "              and SZ2.CODE = '*' \n"
                    + "              and PLPC2.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n"
                    + "              and PLPC2.DATEACTIVE >= PLPC.DATEINACTIVE \n"
                    + "             and PLPC2.CUSTOMER_ID = PLPC.CUSTOMER_ID \n"
                    + "             and PLPC2.PRODUCTLISTPERCUSTOMER_ID != PLPC.Productlistpercustomer_Id \n"
                    + "             and PLPC2.DATEINACTIVE <= (select min(PLPC3.DATEINACTIVE) from PRODUCTLISTPERCUSTOMER PLPC3\n"
                    + "                                           where PLPC3.PRODUCT_ID = PLPC.PRODUCT_ID\n"
                    + "                                                 and PLPC3.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n"
                    + "                                                 and PLPC3.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n"
                    + "                                                 and PLPC3.CUSTOMER_ID = PLPC.CUSTOMER_ID \n"
                    + "                                                 and PLPC3.DATEACTIVE >= PLPC.DATEINACTIVE))), "
                    + "PLPC.SRCCHARGERENT, "
                    + "PLPC.IMAGECARE,"
                    + "FM.WASHTYPE , "
                    + "PLPC.CHARGESERVICECOSTS, "
                    + "PLPC.CHARGESERVICECOSTSFOR , "
                    + "PLPC.STRAIGHTEVENEXCHANGE  , "
                    + "(select min(CUSTOMERACTIVITIES.processbusinessunit_id) "
                    + "    from CUSTOMERACTIVITIES  "
                    + " where CUSTOMERACTIVITIES.CUSTOMER_ID = PLPC.CUSTOMER_ID "
                    + "    and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? "
                    + "    and CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID), "
                    + "PLPC.SRCPERCENTAGEBILLEDQTY, "
                    + "PLPC.CONTRACTPURCHASEORDER_ID , "
                    + "PLPC.CHARGEEXCESS, "
                    + "PLPC.CHARGERENTNORETURNPOOLAFTERWKS, "
                    + "PRODUCT.UNIQUEPOOLITEM, "
                    + "PLPC.BUDGETUSAGE, "
                    + "PLPC.CUSTOMERBUDGETDEFINITION_ID, "
                    + "RENTCUSTBUDGETDEFINITION_ID, "
                    + "SALESCUSTBUDGETDEFINITION_ID, "
                    + "PLPC.BM4ALLOWSALES , "
                    + "PLPC.NOTCHARGEOUTSTANDINGLOANS, "
                    + "PLPC.RENTBUSINESSUNIT_ID, "
                    + "PLPC.DEPRECIATIONLOSSSCHEME_ID, "
                    + "PLPC.SHOWFOCRENTONINVOICE, "
                    + "PLPC.BM1FIXEDWEARERS , "
                    + "PLPC.REMARK, "
                    + "PLPC.PRINTREMARKONINVOICE, "
                    + "PRODUCT.CUSTOMGARMENTCHARGE, "
                    + "PLPC.ALLOWRETURNTOSTOCK, "
                    + "PLPC.SRCPERCENTAGEDELIVEREDQTY , "
                    + "PLPC.SRCPERCENTAGEDELIVEREDQTY, "
                    + "PLPC.BM1RENTCPWMAX "
                    + (hasUniqueItemServiceModule ? ", PUIS.TYPE " : "")
                    + "from PRODUCTLISTPERCUSTOMER PLPC left outer join DELIVERYSCHEME DEE  "
                    + " on (plpc.DEEDELIVERYSCHEME_ID = DEE.DELIVERYSCHEME_ID), "
                    + " PRODUCT "
                    + (hasUniqueItemServiceModule ? "left outer join PRODUCTUNIQUEITEMSERVICE PUIS on PRODUCT.PRODUCT_ID = PUIS.PRODUCT_ID " : "")
                    + ", SIZEDEFINITION SD, FINISHINGMETHOD FM, PRODUCTGROUPPERCUSTOMER PGPC, PRODUCTGROUP PG "
                    + "where PLPC.CUSTOMER_ID = ? "
                    + "and PLPC.DATEINACTIVE <= ? "
                    + "and PLPC.DATEINACTIVE >= trunc(sysdate-112) "       // last 4 months
                    + "and ((PRODUCT.TYPEOFMERCHANDISE = 2) or (PRODUCT.TYPEOFMERCHANDISE = 1))  "
                    + "and PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID "
                    + "and PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
                    + "and PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "
                    + "and PLPC.CUSTOMER_ID = PGPC.CUSTOMER_ID "
                    + "and PRODUCT.PRODUCTGROUP_ID = PGPC.PRODUCTGROUP_ID "
                    + "and PRODUCT.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID "
                    + "and exists (select 1 from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES.CUSTOMER_ID = PLPC.CUSTOMER_ID and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? and CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID "
                    + (isInvoicedPerActivity ? "and CUSTOMERACTIVITIES.ACTIVITY_ID in " + addMarksInSQLStatement(customerActivities.size()) + " ) " : " ) ");

            // Bind order follows placeholder order in the text. First the adjustment date, then
            // four language IDs, one per getCFsDescriptionSubSelect call. Then the invoicing
            // business unit for the activity subselect, the customer, the inactive-date bound, the
            // business unit for the exists clause, and finally each activity id.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(index++, invoiceDate);
            // Four language binds match the four description subselects for product, size
            // definition, finishing method and product group. Adding a description column needs
            // another bind here.
            stmt.setLong(index++, cust.getLanguage().getID());
            stmt.setLong(index++, cust.getLanguage().getID());
            stmt.setLong(index++, cust.getLanguage().getID());
            stmt.setLong(index++, cust.getLanguage().getID());
            // Throws NullPointerException when the session has no current business unit.
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, cust.getID());
            stmt.setDate(index++, invoiceDate);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            // The number of bound ids equals customerActivities.size(), matching the marks added
            // by addMarksInSQLStatement.
            if (isInvoicedPerActivity) {
                Iterator cua = customerActivities.iterator();
                while (cua.hasNext()) {
                    stmt.setLong(index++, ((CustomerActivities) cua.next()).getActivity().getID());
                }
            }
            return getPLPCFromRS(stmt, cust, invoiceDate, plantLanguageID);
        } catch (SQLException e) {
            // As in the collection query, an SQLException yields an empty list after the handler
            // has run.
            ExceptionHandlerServer.handle(e);
            return new ArrayList<>();
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}
