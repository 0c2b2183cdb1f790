package obvatia.dal.garment;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDProduct;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {

    private PDProduct pdProduct;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Collects the work order lines that still need purchase request generation. The special filter
     * conditions are taken out of the selection criteria and applied directly in the statement.
     */
    public ArrayList getWOLForPRGeneration(SelectionCriteria sc, boolean forPickedWorkOrders) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrderLine wol;
        PurchaseOrderLine pol;
        PurchaseOrderHeader poh;
        SelectionCriteria.ConditionObject co;
        ArrayList allowedStatuses;
        ArrayList al = null;
        String sqlWhere;
        long languageID, statusIDCompleted, statusIDCancelled;
        int idx;
        int i = 1;
        long stockRoomID = -1;
        long supplierID = -1;
        String productGroups;
        long productRankingID, productID, MRPCodeID, customerRankingID, customerID;
        String filterOrigin;
        String[] productGroupValues = null;
        String[] originValues = null;
        con = Transaction.getConnection();
        try {
            allowedStatuses = null;
            // Each special condition is taken out of the criteria before getSQLWhere is called, so
            // it is not rendered a second time in the generic WHERE clause.
            co = sc.getConditionForField("allowedStatuses");
            if (co != null) {
                allowedStatuses = (ArrayList) co.getValue();
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("stockRoomID");
            if (co != null) {
                stockRoomID = (Long) co.getValue();
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("filterOnSupplierID");
            if (co != null) {
                sc.removeCondition(co);
                supplierID = (Long) co.getValue();
            }
            productGroups = null;
            co = sc.getConditionForField("filterOnProductGroupMultiple");
            if (co != null) {
                sc.removeCondition(co);
                productGroups = (String) co.getValue();
            }
            productID = -1;
            co = sc.getConditionForField("filterProductID");
            if (co != null) {
                sc.removeCondition(co);
                productID = (Long) co.getValue();
            }
            productRankingID = -1;
            co = sc.getConditionForField("filterProductRankingID");
            if (co != null) {
                sc.removeCondition(co);
                productRankingID = (Long) co.getValue();
            }
            MRPCodeID = -1;
            co = sc.getConditionForField("filterMRPCodeID");
            if (co != null) {
                sc.removeCondition(co);
                MRPCodeID = (Long) co.getValue();
            }
            customerRankingID = -1;
            co = sc.getConditionForField("filterForCustomerRanking");
            if (co != null) {
                sc.removeCondition(co);
                customerRankingID = (Long) co.getValue();
            }
            filterOrigin = null;
            co = sc.getConditionForField("filterOrigin");
            if (co != null) {
                sc.removeCondition(co);
                filterOrigin = (String) co.getValue();
            }
            customerID = -1;
            co = sc.getConditionForField("customer_link_id");
            if (co != null) {
                sc.removeCondition(co);
                customerID = (Long) co.getValue();
            }
            // Status codes "40" and "50" of the "PO" status group are looked up per locale; each
            // ID is bound three times, once for every pair of placeholders in the purchase order
            // status tests.
            statusIDCompleted = appServerCache.getStatusID("PO", "40", getSession().getLocale());
            statusIDCancelled = appServerCache.getStatusID("PO", "50", getSession().getLocale());
            sqlWhere = getSQLWhere(sc);
            languageID = getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID();
            String sqlStatement = "SELECT WORKORDERLINE_ID,\n" +
                    "       WORKORDERLINE.QUANTITYORDERED,\n" +
                    "       WORKORDERLINE.QUANTITYCANCELLED,\n" +
                    "       WORKORDERLINE.QUANTITYFILLED,\n" +
                    "       WORKORDERLINE.PRODUCT_LINK_ID,\n" +
                    "       WORKORDERLINE.SIZEDEFINITION_LINK_ID,\n" +
                    "       PRODUCT.CODE,\n" +
                    "       SIZEDEFINITION.CODE,\n" +
                    "       WO.WORKORDER_ID,\n" +
                    "       WO.NEEDEDDATE,\n" +
                    "       WO.WORKORDERNUMBER,\n" +
                    "       WO.CUSTOMER_LINK_ID,\n" +
                    "       WO.CUSTOMEROWNED,\n" +
                    "       PRODUCT.SUPPLIER_ID,\n" +
                    "       QUANTITYPICKED,\n" +
                    "       WORKORDERLINE.REQUESTEDGRADE_ID,\n" +
                    "       QG.CODE,\n" +
                    getCFsDescriptionSubSelect("WORKORDERLINE.REQUESTEDGRADE_ID", "QUALITYGRADE") +
                    ",        WORKORDERLINE.SYSTEMUSER_ID,\n" +
                    "       WORKORDERLINE.TIMESTAMP,\n" +
                    "       WORKORDERLINE.PURCHASEORDERLINE_ID,\n" +
                    "       POL.QUANTITYORDERED,\n" +
                    "       POL.QUANTITYRECEIVED,\n" +
                    "       POL.QUANTITYCANCELLED,\n" +
                    "       POH.PURCHASEORDERHEADER_ID,\n" +
                    "       POH.STATUS_ID   \n" +
                    "  FROM WORKORDERLINE\n" +
                    "  LEFT OUTER JOIN PURCHASEORDERLINE POL JOIN PURCHASEORDERHEADER POH ON POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID ON WORKORDERLINE.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID,\n" +
                    "       WORKORDER WO,\n" +
                    "       PRODUCT,\n" +
                    "       SIZEDEFINITION,\n";
            if (stockRoomID > -1)
                sqlStatement += " STOCKROOMSSERVICINGBU, ";
            if (customerRankingID > 0)
                sqlStatement += " CUSTOMER, ";
            sqlStatement += "       QUALITYGRADE QG " +
                    " WHERE WO.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID " +
                    "   AND PRODUCT.PRODUCT_ID = WORKORDERLINE.PRODUCT_LINK_ID " +
                    "   AND SIZEDEFINITION.SIZEDEFINITION_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID " +
                    "   AND WORKORDERLINE.REQUESTEDGRADE_ID = QG.QUALITYGRADE_ID " +
                    "   AND (nvl(WORKORDERLINE.PURCHASEORDERLINE_ID, 0) = 0 OR " +
                    "       (WORKORDERLINE.PURCHASEORDERLINE_ID is not null " +
                    "            AND (" +
                    "                (POH.STATUS_ID IN (?, ?) AND " +
                    "WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED " + (forPickedWorkOrders ? " - WORKORDERLINE.QUANTITYPICKED " : "") + "- WORKORDERLINE.QUANTITYCANCELLED > 0 " +
                    "AND WO.DELIVERFROM = ? ) " +
                    "                 OR (POL.QUANTITYORDERED - POL.QUANTITYCANCELLED >= 0 AND POL.QUANTITYRECEIVED = 0 AND POL.QUANTITYCANCELLED > 0 " +
                    "                     AND POH.STATUS_ID NOT IN (?,?)) " +
                    "                 OR (POL.QUANTITYORDERED - POL.QUANTITYCANCELLED - POL.QUANTITYRECEIVED <= 0 " +
                    "                     AND POH.STATUS_ID NOT IN (?,?)) " +
                    "                 ))) ";
            if (stockRoomID > -1) {
                sqlStatement += " AND WO.PROCESSINGSTOCKROOM_ID = ? " +
                        " AND STOCKROOMSSERVICINGBU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID " +
                        "AND  STOCKROOMSSERVICINGBU.STOCKROOM_ID =  " + stockRoomID;
            }
            // The supplier, product, ranking, MRP code and customer filters are applied only for
            // IDs above zero, whereas the stock room filter also accepts zero.
            if (supplierID > 0) {
                sqlStatement += "AND PRODUCT.PRODUCT_ID IN\n" +
                        " (SELECT PSPSP.PRODUCT_ID\n" +
                        "    FROM PRODUCTSIZEPERSUPPRODUCT PSPSP\n" +
                        "   WHERE PSPSP.SUPPLIERPRODUCT_ID IN\n" +
                        "        (SELECT SP.SUPPLIERPRODUCT_ID\n" +
                        "           FROM SUPPLIERPRODUCT SP\n" +
                        "          WHERE SP.SUPPLIER_ID = ?))";
            }
            if (productGroups != null) {
                productGroupValues = splitInList(productGroups);
                sqlStatement += " and PRODUCT.PRODUCTGROUP_ID in (" + inPlaceholders(productGroupValues.length) + ") ";
            }
            if (productID > 0) {
                sqlStatement += " and PRODUCT.PRODUCT_ID = ? ";
            }
            if (productRankingID > 0) {
                sqlStatement += " and PRODUCT.PRODUCTRANKING_ID = ? ";
            }
            if (MRPCodeID > 0) {
                sqlStatement += " and PRODUCT.MRPCODE_ID = ? ";
            }
            if (customerRankingID > 0) {
                sqlStatement += " and WO.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID and CUSTOMER.CUSTOMERRANKING_ID = ? ";
            }
            if (customerID > 0) {
                sqlStatement += " and WO.CUSTOMER_LINK_ID = ? ";
            }
            // An empty origin string adds no filter at all, so it does not produce an empty IN
            // list.
            if (filterOrigin != null && filterOrigin.length() > 0) {
                originValues = splitInList(filterOrigin);
                sqlStatement += " and WO.ORIGIN in (" + inPlaceholders(originValues.length) + ") ";
            }
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            // allowedStatuses is bound through getEquivalentINStatement rather than here, so no
            // bind index is used for it below.
            if (allowedStatuses != null)
                sqlStatement = sqlStatement.concat(" AND " +
                        getEquivalentINStatement("WO.STATUS_ID", allowedStatuses, false));
            stmt = con.prepareStatement(sqlStatement);
            // The first placeholder is the language of the QUALITYGRADE description sub-select,
            // which comes before the WHERE clause; every later bind index depends on this one
            // being first.
            stmt.setLong(i++, languageID);
            // Binds follow the order of the placeholders in the finished statement: the two status
            // pairs and DELIVERFROM of the fixed WHERE clause, then the optional filters in the
            // order they were appended, then the remaining selection criteria. Adding or moving a
            // filter in the SQL needs the same move here.
            stmt.setLong(i++, statusIDCompleted);
            stmt.setLong(i++, statusIDCancelled);
            // DELIVERFROM value: 2 for picked work orders, 1 otherwise
            if (forPickedWorkOrders) {
                stmt.setLong(i++, 2L);
            } else
                stmt.setLong(i++, 1L);
            stmt.setLong(i++, statusIDCompleted);
            stmt.setLong(i++, statusIDCancelled);
            stmt.setLong(i++, statusIDCompleted);
            stmt.setLong(i++, statusIDCancelled);
            // Only one placeholder is bound for the stock room; the
            // STOCKROOMSSERVICINGBU.STOCKROOM_ID comparison has the value written into the text,
            // so it takes no bind.
            if (stockRoomID > -1) {
                stmt.setLong(i++, stockRoomID);
            }
            if (supplierID > 0) {
                stmt.setLong(i++, supplierID);
            }
            if (productGroupValues != null) {
                for (String value : productGroupValues)
                    stmt.setString(i++, value);
            }
            if (productID > 0) {
                stmt.setLong(i++, productID);
            }
            if (productRankingID > 0) {
                stmt.setLong(i++, productRankingID);
            }
            if (MRPCodeID > 0) {
                stmt.setLong(i++, MRPCodeID);
            }
            if (customerRankingID > 0) {
                stmt.setLong(i++, customerRankingID);
            }
            if (customerID > 0) {
                stmt.setLong(i++, customerID);
            }
            if (originValues != null) {
                for (String value : originValues)
                    stmt.setString(i++, value);
            }
            // Remaining selection criteria are bound last, starting from the current index,
            // because their clause is appended after all the special filters.
            if (sqlWhere != null)
                doBindVariables(i, stmt, sc);
            idx = 1;
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                idx = 1;
                wol = new WorkOrderLine(rs.getLong(idx++));
                wol.setQuantityOrdered(rs.getInt(idx++));
                wol.setQuantityCancelled(rs.getInt(idx++));
                wol.setQuantityFilled(rs.getInt(idx++));
                wol.setProduct(new Product(rs.getLong(idx++)));
                wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                wol.getProduct().setCode(rs.getString(idx++));
                wol.getSizeDefinition().setCode(rs.getString(idx++));
                wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
                wol.getWorkOrder().setNeededDate(rs.getDate(idx++));
                wol.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
                wol.getWorkOrder().setCustomer(new Customer(rs.getLong(idx++)));
                // A null CUSTOMER_LINK_ID is read as 0 by getLong, so the placeholder customer is
                // replaced with null.
                if (rs.wasNull())
                    wol.getWorkOrder().setCustomer(null);
                wol.getWorkOrder().setCustomerOwned("Y".equals(rs.getString(idx++)));
                wol.getProduct().setSupplier(new Supplier(rs.getLong(idx++)));
                wol.setQuantityPicked(rs.getInt(idx++));
                wol.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
                wol.getRequestedGrade().setCode(rs.getString(idx++));
                wol.getRequestedGrade().addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
                wol.setSystemUserID(rs.getLong(idx++));
                wol.setTimestamp(rs.getTimestamp(idx++));
                // The purchase order columns come from the outer join and are read only when a
                // purchase order line ID is present; with no link the index is left where it is
                // because no columns follow.
                long idPol = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    pol = new PurchaseOrderLine(idPol);
                    pol.setQuantityOrdered(rs.getInt(idx++));
                    pol.setQuantityReceived(rs.getInt(idx++));
                    pol.setQuantityCancelled(rs.getInt(idx++));
                    poh = new PurchaseOrderHeader(rs.getLong(idx++));
                    poh.setStatus(new Status(rs.getLong(idx++)));
                    pol.setPurchaseOrderHeader(poh);
                    wol.setPurchaseOrderLine(pol);
                }
                al.add(wol);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Returns null when the query fails and the handler does not throw.
        return al;
    }

    /**
     * Splits a comma separated list and strips surrounding single quotes, turning doubled quotes
     * back into single ones, so that "'A','B''C'" becomes A and B'C. Commas inside quoted values
     * are split too. Each value is bound as a string parameter.
     */
    private static String[] splitInList(String list) {
        String[] values = list.split(",");
        for (int k = 0; k < values.length; k++) {
            String v = values[k].trim();
            if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'"))
                v = v.substring(1, v.length() - 1).replace("''", "'");
            values[k] = v;
        }
        return values;
    }

    /**
     * Builds count comma separated placeholders, for example "?, ?, ?" for 3. A count of zero
     * gives an empty string.
     */
    private static String inPlaceholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < count; k++)
            sb.append(k == 0 ? "?" : ", ?");
        return sb.toString();
    }

    public ArrayList<WorkOrderLine> getCollectionForWEB(long workOrderID, WebLanguagesDTO languages)
            throws ServerArchipelException {
        Connection con;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        ArrayList<WorkOrderLine> result;
        int idx;
        WorkOrderLine wol;
        String description;
        con = Transaction.getConnection();
        // Chooses between the long and the short product description for the description column.
        boolean showLong = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");
        try {
            sqlStatement = "select " +
                    "WOL.WORKORDERLINE_ID, " +
                    "WOL.PRODUCT_LINK_ID, " +
                    "P.CODE, " +
                    pdProduct.getProductDescription(showLong, "WOL.PRODUCT_LINK_ID", "PRODUCT") + ", " +
                    "WOL.SIZEDEFINITION_LINK_ID, " +
                    "SDEF.CODE, " +
                    getCFsDescriptionSubSelectForWeb("WOL.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION") + ", " +
                    "WOL.FINISHINGMETHOD_ID, " +
                    "FM.CODE, " +
                    getCFsDescriptionSubSelectForWeb("WOL.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", " +
                    "WOL.REQUESTEDGRADE_ID, " +
                    "QG.CODE, " +
                    getCFsDescriptionSubSelectForWeb("WOL.REQUESTEDGRADE_ID", "QUALITYGRADE") + ", " +
                    "WOL.QUANTITYORDERED, " +
                    "WOL.QUANTITYFILLED, " +
                    "WOL.QUANTITYCANCELLED " +
                    "from WORKORDERLINE WOL, PRODUCT P, SIZEDEFINITION SDEF, FINISHINGMETHOD FM, QUALITYGRADE QG " +
                    "where WOL.WORKORDER_ID = ? " +
                    "and WOL.PRODUCT_LINK_ID = P.PRODUCT_ID " +
                    "and WOL.SIZEDEFINITION_LINK_ID = SDEF.SIZEDEFINITION_ID " +
                    "and WOL.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID " +
                    "and WOL.REQUESTEDGRADE_ID = QG.QUALITYGRADE_ID ";
            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            // The four description columns each take a pair of bind values, user language then
            // plant language, in SELECT order: product, size definition, finishing method, quality
            // grade. The work order ID comes last because the WHERE clause follows the select
            // list.
            stmt.setLong(idx++, languages.getWebUserLanguageID());
            stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
            stmt.setLong(idx++, languages.getWebUserLanguageID());
            stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
            stmt.setLong(idx++, languages.getWebUserLanguageID());
            stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
            stmt.setLong(idx++, languages.getWebUserLanguageID());
            stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
            stmt.setLong(idx++, workOrderID);
            rs = stmt.executeQuery();
            result = new ArrayList<WorkOrderLine>();
            while (rs.next()) {
                wol = new WorkOrderLine(rs.getLong(1));
                wol.setProduct(new Product(rs.getLong(2)));
                wol.getProduct().setCode(rs.getString(3));
                description = rs.getString(4);
                // When no description exists in the user languages, the plant language description
                // is used instead.
                if (description == null)
                    description = DescriptionObjectPDHelper.getDescription("PRODUCT", wol.getProduct().getID(), languages.getWebUserPlantLanguageID());
                wol.getProduct().addDescription(new DescriptionObject('X', null, description));
                // ABC code is set to the description, or to the product code when there is no
                // description in any language.
                wol.getProduct().setABCCode(description != null ? description : wol.getProduct().getCode());
                wol.setSizeDefinition(new SizeDefinition(rs.getLong(5)));
                wol.getSizeDefinition().setCode(rs.getString(6));
                description = rs.getString(7);
                wol.getSizeDefinition().addDescription(new DescriptionObject('X', null, description));
                wol.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
                wol.getFinishingMethod().setCode(rs.getString(9));
                description = rs.getString(10);
                wol.getFinishingMethod().addDescription(new DescriptionObject('X', null, description));
                wol.setRequestedGrade(new QualityGrade(rs.getLong(11)));
                wol.getRequestedGrade().setCode(rs.getString(12));
                wol.getRequestedGrade().addDescription(new DescriptionObject('X', null, rs.getString(13)));
                wol.setQuantityOrdered(rs.getInt(14));
                wol.setQuantityFilled(rs.getInt(15));
                wol.setQuantityCancelled(rs.getInt(16));
                result.add(wol);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            // On failure the caller receives null, not an empty list.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
}
