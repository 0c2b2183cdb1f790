package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for product list entries per customer.
 */
@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {

    /**
     * Returns the PLPCs of the customer that are active on the invoice date.
     * Returns an empty list when the query fails.
     */
    public java.util.ArrayList getPLPCToInvoice(Customer cust, java.sql.Date invoiceDate, long plantLanguageID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        // Read once so the optional column and its outer join are either both present or both
        // absent. A mismatch would break the SQL or shift the positional column reads.
        boolean hasUniqueItemServiceModule = hasUniqueItemServiceModule();
        try {
            // Column order is positional and must match what getPLPCFromRS reads. Adding, removing
            // or moving a column here shifts every later index in that reader. The constant 0
            // after DELAYEDEVENEXCHANGE only keeps a column slot, and the optional PUIS.TYPE
            // column comes last so the others keep their positions.
            sqlStatement =
                    "select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEACTIVE, PLPC.DATEINACTIVE, PLPC.CODEUNIQUELY, PLPC.SOILWEIGHT, PLPC.ONSITEINVENTORYCOUNT, PLPC.RENTPRICEPERFREQUENCY, PLPC.CHANGESPERWEEK, "
                            + "PLPC.PERCENTAGEAFTERDEPRECIATION, PLPC.BILLINGMETHOD, PLPC.SOILCOUNTMETHOD, PLPC.SRCMETHOD, PLPC.CLEANCOUNT, PLPC.SRCPERCENTAGESOILCOUNT, PLPC.SRCPERCENTAGEINVENTORY, PLPC.SRCQUANTITY, PLPC.SRCFREQUENCY,"
                            + " PLPC.CHARGEOVERUSE, PLPC.CHARGESTOCKROOMINVENTORY, PLPC.MINIMUMTURNAROUND, PLPC.MINIMUMQUANTITY, PLPC.QTYFREEOFCHARGE, "
                            + "PLPC.CUSTOMCODE, PLPC.CUSTOMDESCRIPTION, PLPC.CUSTOMBUNDLESIZE, PLPC.DELAYEDEVENEXCHANGE, 0, PLPC.INVENTORYBILLINGTYPE, PLPC.MINIMUMFREQUENCY, "
                            + "PLPC.DELIVERREPLACEMENTQTY, PLPC.RESIDUALVALUESCHEME_ID, PLPC.SUPPRESSONPACKINGREPORTS, "
                            + " (  select coalesce(sum(RENTALQTYADJUSTMENT.QUANTITY), 0)"
                            + "      from RENTALQTYADJUSTMENT, PRODUCTLISTPERDISTRIBPOINT, DISTRIBUTIONPOINT, DEPARTMENT"
                            + "      where RENTALQTYADJUSTMENT.PRODUCTLISTPERDISTRIBPOINT_ID = PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID and"
                            + "        PRODUCTLISTPERDISTRIBPOINT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and"
                            + "        DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and"
                            + "        DEPARTMENT.CUSTOMER_ID = PLPC.CUSTOMER_ID and"
                            + "        PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = PLPC.PRODUCT_ID and"
                            + "        PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID and"
                            + "        PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID and"
                            + "        ADJUSTMENTDATE <= ? ), "
                            + "PLPC.PRODUCT_ID, PRODUCT.CODE, "
                            + getCFsDescriptionSubSelect("PLPC.PRODUCT_ID", "PRODUCT")
                            +", PRODUCT.TYPEOFMERCHANDISE, "
                            + "PRODUCT.RENTTURNOVERGROUP_ID, PRODUCT.WASHTURNOVERGROUP_ID, PRODUCT.SALESTURNOVERGROUP_ID, "
                            + "PLPC.SIZEDEFINITION_ID, SD.CODE, "
                            + getCFsDescriptionSubSelect("PLPC.SIZEDEFINITION_ID", "SIZEDEFINITION")
                            +", PLPC.FINISHINGMETHOD_ID, FM.CODE, "
                            + getCFsDescriptionSubSelect("PLPC.FINISHINGMETHOD_ID", "FINISHINGMETHOD")
                            + ", PRODUCT.PRODUCTGROUP_ID, PGPC.CUSTOMCODE, PG.CODE, PGPC.CUSTOMDESCRITPION, "
                            + getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP")
                            + ", PRODUCT.INVOICECOLUMN, PRODUCT.SHORTDESCRIPTION, PLPC.SEASONTYPE_ID, PLPC.CHARGERENTINACTIVESEASON, " +
                            "PG.ACTIVITY_ID, PLPC.CHARGEWASHESPACK, PLPC.QUANTITYRETURNED, PLPC.FREEQTYFREQUENCY, PLPC.DEPOSITSTOCKCHARGEPERCENTAGE, PLPC.CHARGEWASHESONLYFORCOG, PRODUCT.MODEL, "
                            + "PRODUCT.PARENTPRODUCT_ID, PLPC.DEEDELIVERYSCHEME_ID, DEE.CODE, DEE.FREQUENCY, DEE.OFFSETWEEK, "
                            + "FM.PRICEFACTOR, PLPC.AUTOREPLACEMENTDIFFERENCE, PLPC.PRICEUSAGE, PLPC.INVOICEFREQRELATEDRENTPRICE, PLPC.INVWASHBASEDONSOIL, " +
                            "coalesce((select PLPC2.DATEACTIVE from PRODUCTLISTPERCUSTOMER PLPC2\n" +
                            "          where PLPC2.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                            "            and PLPC2.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
                            "            and PLPC2.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n " +
                            "            and PLPC2.DATEACTIVE >= PLPC.DATEINACTIVE \n " +
                            "            and PLPC2.CUSTOMER_ID = PLPC.CUSTOMER_ID \n " +
                            "            and PLPC2.DATEINACTIVE <= (select min(PLPC3.DATEINACTIVE) from PRODUCTLISTPERCUSTOMER PLPC3\n" +
                            "                                           where PLPC3.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                            "                                                 and PLPC3.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
                            "                                                 and PLPC3.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" +
                            "                                                 and PLPC3.CUSTOMER_ID = PLPC.CUSTOMER_ID \n" +
                            "                                                 and PLPC3.DATEACTIVE >= PLPC.DATEINACTIVE)), " +
                            "   (select PLPC2.DATEACTIVE from PRODUCTLISTPERCUSTOMER PLPC2, SIZEDEFINITION sz2 \n" +
                            "           where PLPC2.PRODUCT_ID = PLPC.PRODUCT_ID \n" +
                            "              and PLPC2.SIZEDEFINITION_ID = SZ2.SIZEDEFINITION_ID \n" +
                            "              and SZ2.CODE = '*' \n" +
                            "              and PLPC2.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
                            "              and PLPC2.DATEACTIVE >= PLPC.DATEINACTIVE \n" +
                            "             and PLPC2.CUSTOMER_ID = PLPC.CUSTOMER_ID \n" +
                            "             and PLPC2.DATEINACTIVE <= (select min(PLPC3.DATEINACTIVE) from PRODUCTLISTPERCUSTOMER PLPC3\n" +
                            "                                           where PLPC3.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                            "                                                 and PLPC3.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
                            "                                                 and PLPC3.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" +
                            "                                                 and PLPC3.CUSTOMER_ID = PLPC.CUSTOMER_ID \n" +
                            "                                                 and PLPC3.DATEACTIVE >= PLPC.DATEINACTIVE))) " +
                            " , PLPC.SRCCHARGERENT, PLPC.IMAGECARE, FM.WASHTYPE \n"
                            + " , PLPC.CHARGESERVICECOSTS, PLPC.CHARGESERVICECOSTSFOR "
                            + "  , PLPC.STRAIGHTEVENEXCHANGE " +
                            " , (select min(CUSTOMERACTIVITIES.processbusinessunit_id) " +
                            "    from CUSTOMERACTIVITIES " +
                            "  where CUSTOMERACTIVITIES.CUSTOMER_ID = PLPC.CUSTOMER_ID " +
                            "    and (CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? or CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? or " +
                            "         CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ?) " +
                            "    and CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID)"
                            + ", PLPC.SRCPERCENTAGEBILLEDQTY, PLPC.CONTRACTPURCHASEORDER_ID "
                            + ", PLPC.CHARGEEXCESS, PLPC.CHARGERENTNORETURNPOOLAFTERWKS"
                            + ",PRODUCT.UNIQUEPOOLITEM"
                            + ", PLPC.BUDGETUSAGE, PLPC.CUSTOMERBUDGETDEFINITION_ID, RENTCUSTBUDGETDEFINITION_ID, SALESCUSTBUDGETDEFINITION_ID"
                            + ", PLPC.BM4ALLOWSALES "
                            + " , PLPC.NOTCHARGEOUTSTANDINGLOANS, PLPC.RENTBUSINESSUNIT_ID, PLPC.DEPRECIATIONLOSSSCHEME_ID, PLPC.SHOWFOCRENTONINVOICE"
                            + ", PLPC.BM1FIXEDWEARERS " +
                            " , PLPC.REMARK, PLPC.PRINTREMARKONINVOICE"
                            + ", PRODUCT.CUSTOMGARMENTCHARGE"
                            + ", PLPC.ALLOWRETURNTOSTOCK "
                            + ", PLPC.SRCPERCENTAGEDELIVEREDQTY"
                            + ", PLPC.BM1RENTCPWMAX  "
                            // the unique item service type column only exists with that module
                            + (hasUniqueItemServiceModule ? ", PUIS.TYPE " : "")
                            + "from PRODUCTLISTPERCUSTOMER PLPC left outer join DELIVERYSCHEME DEE "
                            + "  on (plpc.DEEDELIVERYSCHEME_ID = DEE.DELIVERYSCHEME_ID), PRODUCT "
                            + (hasUniqueItemServiceModule ? "left outer join PRODUCTUNIQUEITEMSERVICE PUIS on PRODUCT.PRODUCT_ID = PUIS.PRODUCT_ID " : "")
                            + ", SIZEDEFINITION SD, FINISHINGMETHOD FM, PRODUCTGROUPPERCUSTOMER PGPC, PRODUCTGROUP PG "
                            + "where PLPC.CUSTOMER_ID = ? and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? "
                            + "and PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID and PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
                            + "and PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "
                            + "and PLPC.CUSTOMER_ID = PGPC.CUSTOMER_ID and PRODUCT.PRODUCTGROUP_ID = PGPC.PRODUCTGROUP_ID "
                            + "and PRODUCT.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and " +
                            "exists (select 1 from CUSTOMERACTIVITIES " +
                            "where CUSTOMERACTIVITIES.CUSTOMER_ID = PLPC.CUSTOMER_ID " +
                            "and (CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? or CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? or " +
                            "CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ?) " +
                            "and CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID) ";
            stmt = con.prepareStatement(sqlStatement);
            // The placeholder order follows the text order of the statement. 1 is the adjustment
            // cut-off date, 2-5 go one to each of the four description sub-selects, and 6-8 are
            // the business unit for the process business unit sub-select. 9 is the customer, 10-11
            // are the active-period bounds, and 12-14 are the business unit for the exists filter.
            stmt.setDate(1, invoiceDate);
            // The descriptions use the customer's own language, not plantLanguageID. Parameters
            // 2-5 rely on each getCFsDescriptionSubSelect call contributing exactly one
            // placeholder. A sub-select with a different placeholder count would misalign all
            // later bindings.
            stmt.setLong(2, cust.getLanguage().getID());
            stmt.setLong(3, cust.getLanguage().getID());
            stmt.setLong(4, cust.getLanguage().getID());
            stmt.setLong(5, cust.getLanguage().getID());
            // The same business unit fills all three alternatives, so a customer activity matches
            // whether the unit invoices, processes or internally processes it.
            stmt.setLong(6, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(7, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(8, getSession().getCurrentBusinessUnit().getID());
            // The customer's ID restricts the main rows. The correlated sub-selects follow it
            // through PLPC.CUSTOMER_ID.
            stmt.setLong(9, cust.getID());
            // The same invoice date is both the upper bound on DATEACTIVE and the lower bound on
            // DATEINACTIVE.
            stmt.setDate(10, invoiceDate);
            stmt.setDate(11, invoiceDate);
            stmt.setLong(12, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(13, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(14, getSession().getCurrentBusinessUnit().getID());

            // getPLPCFromRS executes the statement and builds the list. The finally block closes
            // the statement only after that list has been returned from here.
            return getPLPCFromRS(stmt, cust, invoiceDate, plantLanguageID);

        } catch (SQLException e) {
            // If the handler does not throw, execution falls through to the empty-list return
            // below. In that case the caller cannot tell a failed query from a customer with no
            // entries.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after a handled SQLException, because the try block always returns on
        // success.
        return new ArrayList();
    }

    /**
     * Returns all PLPC's that are to be billed in the given period.
     *
     * @param cust        Customer to iterate PLPCs for
     * @param dateFrom    date from
     * @param dateTo      end date
     * @param languageID  intended language of invoice
     * @param userBuID    business unit id
     * @return list of product list entries for invoicing period
     * @throws ServerArchipelException on data access error
     */
    public java.util.ArrayList getPLPCToInvoice(Customer cust, java.sql.Date dateFrom,
                                                java.sql.Date dateTo, long languageID, long userBuID) throws ServerArchipelException {
        // Delegates with justForSubscription set to false, so all entries billable in the period
        // are considered.
        return getPLPCToInvoice(cust, dateFrom, dateTo, languageID, userBuID, false);
    }

    /**
     * Returns all PLPC's that are to be billed in the given period, optionally only for the
     * subscription invoice.
     *
     * @param cust        Customer to iterate PLPCs for
     * @param dateFrom    date from
     * @param dateTo      end date
     * @param languageID  intended language of invoice
     * @param userBuID         business unit id
     * @param justForSubscription - TRUE if the PLPC's are selected for the subscription invoice only
     * @return list of product list entries for invoicing period
     * @throws ServerArchipelException on data access error
     */
    public java.util.ArrayList getPLPCToInvoice(Customer cust, java.sql.Date dateFrom,
                                                java.sql.Date dateTo, long languageID, long userBuID,
                                         boolean justForSubscription) throws ServerArchipelException {
        // Passes null for the two further arguments and false for corrections only, so every
        // period entry is considered, not just corrections.
        return getPLPCToInvoice(cust, dateFrom, dateTo, languageID, userBuID, justForSubscription, null, null, false);
    }

    /**
     * Returns all PLPC's that are to be billed in the given period, optionally only for the
     * subscription invoice and optionally for corrections only.
     *
     * @param cust             Customer to iterate PLPCs for
     * @param dateFrom         date from
     * @param dateTo           end date
     * @param languageID       intended language of invoice
     * @param userBuID         business unit id
     * @param justForSubscription TRUE if the PLPC's are selected for the subscription invoice only
     * @param corectionsOnly   TRUE if only corrections are selected
     * @return list of product list entries for invoicing period
     * @throws ServerArchipelException on data access error
     */
    public java.util.ArrayList getPLPCToInvoice(Customer cust, java.sql.Date dateFrom,
                                                java.sql.Date dateTo, long languageID, long userBuID,
                                         boolean justForSubscription,
                                         boolean corectionsOnly) throws ServerArchipelException {
        // Same defaults as the overload above, with the corrections flag passed through. Its
        // spelling matches the parameter name as declared.
        return getPLPCToInvoice(cust, dateFrom, dateTo, languageID, userBuID, justForSubscription, null, null,
                corectionsOnly);
    }


}
