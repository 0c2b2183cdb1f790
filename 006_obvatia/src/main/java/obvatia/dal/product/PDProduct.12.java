package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductDetailMicross;
import obvatia.bl.product.ProductUniqueItemService;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dto.product.DTOProductSearchCriteria;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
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
public class PDProduct extends PersistenceDelegate<Product> {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /** @return the list of products allowed for the customer
     * @param customerID customer ID for which products are read
     * @param businessUnitID business unit for which the products are read
     * @param onlyActive whether to return only the active products as opposed to all (active + inactive)
     * @param checkInvoiceBU - indicates in method getProductListPerCustomer(...) if Invoice Business unit must be checked
     * @param allowedMerchandizeTypes merchandize types allowed for the calling context */
    public ArrayList getProductListPerCustomer(long customerID, long businessUnitID, boolean onlyActive, boolean checkInvoiceBU, ArrayList allowedMerchandizeTypes) throws ServerArchipelException {
        return getProductListPerCustomer(customerID, businessUnitID, Boolean.valueOf(onlyActive), allowedMerchandizeTypes, null, checkInvoiceBU);
    }

    public ArrayList getProductListPerCustomer(long customerID, long businessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, boolean activeProducts) throws ServerArchipelException {
        return getProductListPerCustomer(customerID, businessUnitID, -1, onlyActive, allowedMerchandizeTypes, null, null, null, false, false, false, null);
    }

    /**
     * The invoice business unit is -1 and processingBuID is not forwarded; only internalBuID and
     * isCalledFromORS go on.
     */
    public ArrayList getProductListPerCustomer(long customerID, long businessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, boolean activeProducts, boolean isCalledFromORS, long processingBuID, long internalBuID) throws ServerArchipelException {
        // no invoice business unit is passed on here
        return getProductListPerCustomer(customerID, businessUnitID, -1, onlyActive, allowedMerchandizeTypes, null, null, Boolean.valueOf(activeProducts), false, false, isCalledFromORS, internalBuID, false, null, true, false);
    }

    public ArrayList getProductListPerCustomer(long customerID, long businessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, boolean checkInvoiceBU) throws ServerArchipelException {
        return getProductListPerCustomer(customerID, businessUnitID, -1, onlyActive, allowedMerchandizeTypes, allowedBillingMethods, null, null, false, checkInvoiceBU, false, null);
    }

    public ArrayList getProductListPerCustomer(long customerID, long businessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, String uniquePoolProducts) throws ServerArchipelException {
        // uniquePoolProducts is not passed on and the invoice business unit is not checked
        return getProductListPerCustomer(customerID, businessUnitID, -1, onlyActive, allowedMerchandizeTypes, allowedBillingMethods, null, null, false, false, false, null);
    }

    protected ArrayList getProductListPerCustomer(long customerID, long businessUnitID, long invoiceBusinessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, String uniquePoolProducts, Boolean onlyActiveProducts, boolean filterInternalProcessingCurrentBU, boolean checkInvoiceBU, boolean checkCleanCount, Date deliveryDate) throws ServerArchipelException {
        return getProductListPerCustomer(customerID, businessUnitID, invoiceBusinessUnitID, onlyActive, allowedMerchandizeTypes, allowedBillingMethods, uniquePoolProducts, onlyActiveProducts, filterInternalProcessingCurrentBU, checkInvoiceBU, false, -1, checkCleanCount, deliveryDate, true, false);
    }

    /**
     * The invoice business unit is always -1 here even when checkInvoiceBU is set.
     */
    public ArrayList getProductListPerCustomer(DTOProductSearchCriteria dtoProductSearchCriteria) throws ServerArchipelException {
        return getProductListPerCustomer(dtoProductSearchCriteria.getCustomerID(),
                dtoProductSearchCriteria.getBusinessUnitID(), -1,
                Boolean.valueOf(dtoProductSearchCriteria.isOnlyActive()), dtoProductSearchCriteria.getAllowedTypesOfMerchandise(),
                null, null, null, false, dtoProductSearchCriteria.isCheckInvoiceBU(), false, -1, false
                , null, dtoProductSearchCriteria.isAllowedProdUniqueItemService(), dtoProductSearchCriteria.isOnlyNonPlpcBM6());
    }

/** @return the list of active products allowed for the customer
 * @param customerID customer ID for which products are read
 * @param allowedMerchandiseTypes merchandise types allowed for the calling context
 * @param deliveryDate date the product list entries must be active on; today if null
 * @param sc optional selection criteria (internal calculation filter, clean count, uniquely coded) */
    public List<Product> getActivePLPCProducts(long customerID, List<Integer> allowedMerchandiseTypes, Date deliveryDate, SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Product> productList = null;

        boolean filterForInternalCalc = false;
        long processingBuID = -1;
        long internalBuID = -1;
        long invoiceBuID = -1;
        boolean checkInvoiceBu = false;
        boolean checkCleanCount = false;
        boolean hasMicross = systemSettingsAndModulesMgr.hasModule(ABSModules.MICROSS);
        long languageID = getSession().getCurrentLanguage().getID();

        boolean hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
        int idx = 1;

        //SelectionCriteria parameters
        String checkForUniquelyCoded = "";

        try {
            String sqlStatement = null;
            // compose statement depending on type of query - with or without joins to most detail tables
            if (sc != null) {
                // The filter is switched on by the mere presence of the condition; its value is
                // not read.
                filterForInternalCalc = sc.getConditionForField("filterForInternalCalc") != null;
                if (filterForInternalCalc) {
                    if (sc.getConditionForField("processingBusinessUnitID") != null) {
                        processingBuID = ((Long) sc.getConditionForField("processingBusinessUnitID").getValue()).longValue();
                    }
                    if (sc.getConditionForField("internalBusinessUnitID") != null) {
                        internalBuID = ((Long) sc.getConditionForField("internalBusinessUnitID").getValue()).longValue();
                    }
                    checkInvoiceBu = sc.getConditionForField("checkInvoiceBU") != null;
                    if (sc.getConditionForField("invoiceBusinessUnitID") != null) {
                        invoiceBuID = ((Long) sc.getConditionForField("invoiceBusinessUnitID").getValue()).longValue();
                    }
                }
                checkCleanCount = sc.getConditionForField("checkCleanCount") != null;
                // Only when the codeUniquely condition is present is the CODEUNIQUELY filter
                // added; an empty string means neither the condition nor its bind is used.
                if (sc.getConditionForField("codeUniquely") != null) {
                    if (((Boolean) sc.getConditionForField("codeUniquely").getValue()).booleanValue()) {
                        checkForUniquelyCoded = "Y";
                    } else {
                        checkForUniquelyCoded = "N";
                    }

                }
            }

            // Column order in this select must match the read order below: product fields, emblem
            // columns, Micross columns, the two descriptions, then the unique item service type.
            sqlStatement = "select\r\n" + getTableFields("P") + ",\r\n" +
                    ((allowedMerchandiseTypes != null) && allowedMerchandiseTypes.contains(Integer.valueOf(4)) ?
                            "\t\t\tEP.PRODUCT_ID,\r\n\t\t\t\tEP.EMBLEMTYPE,\r\n       EP.EMBLEMFONT_ID,\r\n       EP.TEXTCOLOR_ID,\r\n       EP.BORDERCOLOR_ID,\r\n       EP.SYSTEMUSER_ID,\r\n       EP.TIMESTAMP,\r\n"
                            : "") +
                    ((hasMicross) ?
                            "\t\t\tPDM.PRODUCT_ID,\r\n       PDM.STORAGELINE,\r\n       PDM.OVERFLOWLINE,\r\n       PDM.OVERFLOWLINE2,\r\n       PDM.CLEANLINE,\r\n       PDM.AMBERWEIGHT,\r\n       PDM.REDWEIGHT,\r\n       PDM.OVERWEIGHT,\r\n       PDM.DRYPROGRAM,\r\n       PDM.SYSTEMUSER_ID,\r\n       PDM.TIMESTAMP,\r\n" : "") +
                    getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ",\r\n" +
                    getCFsLongDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) +
                    "\r\n" + ((hasUniqueItemServiceModule) ? ", PUIS.TYPE" : "") +
                    "\r\nfrom PRODUCT P\r\n" +
                    ((hasUniqueItemServiceModule) ? " left outer join PRODUCTUNIQUEITEMSERVICE PUIS on P.PRODUCT_ID = PUIS.PRODUCT_ID " :
                            "") + "\r\n" +
                    (((allowedMerchandiseTypes != null) && allowedMerchandiseTypes.contains(Integer.valueOf(4))) ?
                            "  left outer join EMBLEMPRODUCT EP\r\n    on EP.PRODUCT_ID = P.PRODUCT_ID\r\n" :
                            "") +
                    ((hasMicross) ? "  left outer join PRODUCTDETAILMICROSS PDM\r\n    on PDM.PRODUCT_ID = P.PRODUCT_ID\r\n" : "") +
                    " where P.PRODUCT_ID in\r\n       (select PLPC.PRODUCT_ID from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT \r\n \t\t\t\t" +
                    "where PLPC.CUSTOMER_ID = ?\r\n \t\t\t\tand PRODUCT.PRODUCT_ID = PLPC.PRODUCT_ID \r\n" +
                    (!checkForUniquelyCoded.isEmpty() ? " and PLPC.CODEUNIQUELY = ? " : "") +
                    (checkCleanCount ? " and PLPC.CLEANCOUNT = ? " : "");

            // A null or empty list adds no type restriction; the bind loop below then binds
            // nothing, matching this.
            if ((allowedMerchandiseTypes != null) && !allowedMerchandiseTypes.isEmpty()) {
                sqlStatement += " AND " + prepareConditionsForSqlInSplitted("PRODUCT.TYPEOFMERCHANDISE", allowedMerchandiseTypes.size());
            }

            //filter active from general
            sqlStatement += " and PRODUCT.ACTIVE = 'Y'";

            //Filter for InternalCalc
            if (filterForInternalCalc) {
                // Refers to PLPC from the sub-select, so this text must be appended while that
                // sub-select is still open.
                sqlStatement += "and exists\r\n (select 1\r\n          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n         where CA.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n";
                sqlStatement += "and ( ";
                // Without a processing BU the activity may match either the internal BU by process
                // BU or the allowed internal calc filter; with one, both the process BU (and
                // optionally invoice BU) and the filter must hold.
                if (processingBuID == -1) {
                    //no processing BU requested: the internal BU is bound instead
                    sqlStatement += " CA.PROCESSBUSINESSUNIT_ID = ? or " + PDCustomerActivities.getInternalCalcFilterForAllowedSql();
                } else {
                    //with requested ProcessingBU
                    sqlStatement += " CA.PROCESSBUSINESSUNIT_ID = ?\r\n"
                            + ((checkInvoiceBu && (invoiceBuID > 0)) ? "and CA.INVOICEBUSINESSUNIT_ID = ?\r\n" : "")
                            + " and " + PDCustomerActivities.getInternalCalcFilterForAllowedSql();
                }
                sqlStatement += ") ";
                // The product group is matched both on the product itself and on its parent, so a
                // model product is accepted through its parent's group.
                sqlStatement +=
                        "           and CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" + "           and PG.PRODUCTGROUP_ID in\r\n" + "               (select PRODUCTGROUP_ID\r\n"
                                + "                  from PRODUCT\r\n" + "                 where PRODUCT_ID = PLPC.PRODUCT_ID\r\n"
                                + "                union all\r\n" + "                select PROD.PRODUCTGROUP_ID\r\n"
                                + "                  from PRODUCT PROD, PRODUCT MODEL\r\n"
                                + "                 where PROD.PRODUCT_ID = MODEL.PARENTPRODUCT_ID\r\n"
                                + "                   and MODEL.PRODUCT_ID = PLPC.PRODUCT_ID))";

            }

            // The delivery date placeholder is always the last one and closes the PLPC sub-select
            // opened in the where clause, so any new filter on PLPC must be appended before this
            // line.
            sqlStatement += " and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE\r\n)";
            stmt = con.prepareStatement(sqlStatement);

            // Parameters are bound in the exact order their placeholders appear in the text:
            // customer, codeUniquely, clean count, merchandise types, internal calc BUs, then the
            // delivery date. Adding a condition to the SQL without a matching bind at the same
            // position shifts every later value.
            idx = 1;
            stmt.setLong(idx++, customerID);
            if (!checkForUniquelyCoded.isEmpty()) {
                stmt.setString(idx++, checkForUniquelyCoded);
            }
            if (checkCleanCount) {
                stmt.setString(idx++, "Y");
            }

            if (allowedMerchandiseTypes != null) {
                for (int i = 0; i < allowedMerchandiseTypes.size(); i++) {
                    stmt.setInt(idx++, ((Integer) allowedMerchandiseTypes.get(i)).intValue());
                }
            }

            if (filterForInternalCalc) {

                // Mirrors the SQL built above: without a processing BU the first placeholder is
                // filled with the internal BU, and the invoice BU is only bound when the
                // with-processing-BU branch added its placeholder.
                if (processingBuID != -1) {
                    stmt.setLong(idx++, processingBuID);
                } else {
                    stmt.setLong(idx++, internalBuID);
                }

                // The same condition as when composing the SQL, including invoiceBuID > 0, so that
                // the placeholder and its bind stay in step; an invoice BU of -1 or 0 adds
                // neither.
                if (checkInvoiceBu && (invoiceBuID > 0)) {
                    stmt.setLong(idx++, invoiceBuID);
                }
                // The SQL returned by getInternalCalcFilterForAllowedSql is bound with the
                // internal BU twice here, so it is expected to contain two placeholders; this
                // holds in both the processing BU and the internal BU branch.
                stmt.setLong(idx++, internalBuID);
                stmt.setLong(idx++, internalBuID);
            }

            if (deliveryDate != null) {
                stmt.setDate(idx++, deliveryDate);
            } else {
                // No delivery date means the entries must be active today.
                stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
            }

            // execute statement and process results
            rs = stmt.executeQuery();

            productList = new ArrayList<>();
            while (rs.next()) {

                idx = 1;
                Product product = new Product(rs.getLong(idx++));
                idx = readDataIntoObject(rs, product, idx);

                // read detail tables
                if ((allowedMerchandiseTypes != null) && allowedMerchandiseTypes.contains(Integer.valueOf(4))) {
                    // Emblem columns are selected for every row once type 4 is allowed, because of
                    // the outer join, so the index must move past them even when this product is
                    // not an emblem.
                    if (product.getTypeOfMerchandise() == 4) {
                        product.setEmblemProduct(new EmblemProduct(rs.getLong(idx++)));
                        idx = readDataIntoObjectEmblem(rs, product.getEmblemProduct(), idx);
                    } else {
                        // skip over the emblem columns if not an emblem
                        idx += 7;
                    }
                }
                // also for micross
                if (hasMicross) {
                    product.setProductDetailMicross(new ProductDetailMicross(rs.getLong(idx++)));
                    idx = readDataIntoObjectMicross(rs, product.getProductDetailMicross(), idx);
                }

                // inflate descriptions (long and non-long)
                product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                product.addLongDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));

                if (filterForInternalCalc) {
                    // Carries the BU IDs used for the filter as "processing*internal*invoice",
                    // e.g. "12*-1*-1" when only a processing BU of 12 was given; unset values
                    // appear as -1.
                    String buIDs = processingBuID + "*" + internalBuID + "*" + invoiceBuID;
                    product.getProductGroup().setLegacyProductGroupCode(buIDs);
                }
                if (hasUniqueItemServiceModule) {

                    product.setUniqueItemService(new ProductUniqueItemService(product.getID()));
                    // Read without advancing idx because it is the last column of the row; any
                    // column added after PUIS.TYPE would need idx++ here.
                    product.getUniqueItemService().setType(rs.getInt(idx));

                }
                productList.add(product);
            }

        } catch (Exception e) {
            // Failures are passed to the handler; if it returns, the result is null rather than an
            // empty list.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return (productList);
    }


}
