package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.TreatmentsPerSubcontractor;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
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
 * Reads customer product-list (PRODUCTLISTPERCUSTOMER) rows, with fallbacks to the special size
 * where a call asks for it.
 */
@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {
    private PDSizeDefinition pdSizeDefinition;
    private PDQualityGrade pdQualityGrade;
    /**
     * Returns the row with the latest DATEACTIVE that matches, or null if none does. Passing -1
     * for sizeDefinitionID, finishingMethodID or billingMethod, or null for date, drops that
     * filter. When bLoadInfo is true, only the ID and product are set on the result.
     */
    public ProductListPerCustomer getProductListPerCustomerBasic(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int billingMethod, boolean bLoadInfo, boolean useSizeStar, boolean exactMatchOnStartDate, boolean checkFutureActive, boolean loadDeliveryDays, boolean checkInactive) throws ServerArchipelException {
        Object cacheKey = null;
        boolean isCachedTransaction = false;
        try {
            isCachedTransaction = Transaction.isCaching();
            if (isCachedTransaction) {
                // The key holds every argument except checkInactive. Two calls that differ only in
                // checkInactive therefore share one cache entry.
                cacheKey = "#" + PDProductListPerCustomer.class + "#" + customerID + "#" + productID + "#" + sizeDefinitionID + "#" + finishingMethodID + "#" + date + "#" + billingMethod + "#" + bLoadInfo + "#" + useSizeStar + "#" + exactMatchOnStartDate + "#" + checkFutureActive + "#" + loadDeliveryDays + "#";
                if (ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).isCached(cacheKey)) {
                    return (ProductListPerCustomer) ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).get(cacheKey);
                }
            }
        } catch (Exception ex) {
            // A cache lookup failure is only logged, and the query then runs as if nothing was
            // cached.
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The index hint is added only when size, finishing method and date are all fixed, and
            // the date filter is either the exact start date or includes DATEACTIVE <= ?. With
            // exactMatchOnStartDate true, only TRUNC(DATEACTIVE) = ? is used and checkFutureActive
            // and checkInactive have no effect.
            String sqlStatement  =
                " select " + ((((sizeDefinitionID != -1) && (finishingMethodID != -1)) && (date != null) && (exactMatchOnStartDate || !checkFutureActive)) ? "/*+index-desc(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/" : "") + " PRODUCTLISTPERCUSTOMER_ID, "+
                " CUSTOMCODE, " +
                "CUSTOMDESCRIPTION, " +
                "IMAGECARE, " +
                "SPECIFICPUTUPTYPE, " +
                "MINQTYTODELIVER, " +
                "MAXQTYTODELIVER, " +
                "TREATMENTCHECKSCHEME_ID, " +
                "FINISHINGMETHOD_ID, " +
                "  " +
                "RAGGEDITEMACTION, " +
                "CHARGEEXCESS, " +
                "BM4ALLOWSALES, " +
                "NOTCHARGEOUTSTANDINGLOANS, " +
                "STRAIGHTEVENEXCHANGE, " +
                "MAXWASHES, " +
                "DELIVERYLABELLAYOUT_ID, " +
                "DELAYEDEVENEXCHANGE, " +
                "WASHINGPROCESS_ID, " +
                "DEEDELIVERYSCHEME_ID, " +
                "RENTBUSINESSUNIT_ID, " +
                "CODEUNIQUELY, " +
                "EMBLEMTEMPLATE_ID, " +
                "SRCMETHOD, " +
                "SRCPERCENTAGEBILLEDQTY, " +
                "SRCPERCENTAGESOILCOUNT, " +
                "SRCPERCENTAGEINVENTORY, " +
                "BILLINGMETHOD , " +
                "SOILCOUNTMETHOD, " +
                "DATEACTIVE, " +
                "DATEINACTIVE, " +
                "RESIDUALVALUESCHEME_ID, " +
                "ALLOWPREWASH, " +
                "MINRESIDUALVALUEAMOUNT, " +
                "CUSTOMER_ID, " +
                "SIZEDEFINITION_ID, " +
                "CHARGEWASHESONLYFORCOG, " +
                "SOILWEIGHT,  " +
                "MAXIMUMNUMBEROFREPAIRS, " +
                "PRICEUSAGE, " +
                "WEARERGARMENTSBUDGETVALUE, " +
                "STERILISATIONREQUIRED, " +
                "TREATMENTSPERSUBCONTRACTOR_ID, " +
                "ALLOWTOREPLACE, " +
                "ALLOWRETURNTOSTOCK, " +
                "CHANGESPERWEEK, " +
                "BM1RENTCPWMAX, " +
                " DEFAULTRETURNGRADE_ID from PRODUCTLISTPERCUSTOMER "+
                " where CUSTOMER_ID = ? and PRODUCT_ID = ? " +
                ((sizeDefinitionID != -1) ? " and SIZEDEFINITION_ID = ?  " : "") +
                ((finishingMethodID != -1) ? " and FINISHINGMETHOD_ID = ?   " : "") +
                ((billingMethod != -1) ? " and BILLINGMETHOD = ? " : "") +
                ((date != null) ? (exactMatchOnStartDate ? (" and TRUNC(DATEACTIVE) = ? " ) : ((!checkFutureActive ? " and DATEACTIVE <= ? " : ""  ) + ( !checkInactive ? " and DATEINACTIVE >= ? " : "" ))) : "") +
                " ORDER BY DATEACTIVE desc";
            stmt = con.prepareStatement(sqlStatement);
            // The bind order below must mirror the order of the optional clauses in the SQL. A
            // date with both checkFutureActive and checkInactive true adds no placeholder, so no
            // date is bound.
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            if (sizeDefinitionID != -1)
                stmt.setLong(index++, sizeDefinitionID);
            if (finishingMethodID != -1)
                stmt.setLong(index++, finishingMethodID);
            if (billingMethod != -1)
                stmt.setInt(index++, billingMethod);
            if (date != null) {
                if (exactMatchOnStartDate)
                    stmt.setDate(index++, date);
                else {
                    if (!checkFutureActive)
                        stmt.setDate(index++, date);
                    if (!checkInactive)
                        stmt.setDate(index++, date);
                }
            }
            rs = stmt.executeQuery();
            // If the first query finds nothing, it is run again with the special size ID in place
            // of sizeDefinitionID, keeping every other binding the same. When sizeDefinitionID is
            // -1 there is no size placeholder, so the retry repeats the same query.
            if (useSizeStar) {
                if (!rs.next()) {
                    // The first result set and statement are closed here because both variables
                    // are reassigned. The finally block only closes the last pair.
                    DbUtils.close(rs, stmt);
                    stmt = con.prepareStatement(sqlStatement);
                    index = 1;
                    stmt.setLong(index++, customerID);
                    stmt.setLong(index++, productID);
                    if (sizeDefinitionID != -1)
                        stmt.setLong(index++, getSpecialSizeID());
                    if (finishingMethodID != -1)
                        stmt.setLong(index++, finishingMethodID);
                    if (billingMethod != -1)
                        stmt.setInt(index++, billingMethod);
                    if (date != null) {
                        if (exactMatchOnStartDate)
                            stmt.setDate(index++, date);
                        else {
                            if (!checkFutureActive)
                                stmt.setDate(index++, date);
                            if (!checkInactive)
                                stmt.setDate(index++, date);
                        }
                    }
                    rs = stmt.executeQuery();
                    if (!rs.next())
                        return null;
                }
            } else if (!rs.next()) {
                return null;
            }
            // Only the first row is read. Because of ORDER BY DATEACTIVE desc, that is the row
            // that became active most recently.
            ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(1));
            plpc.setProduct(new Product(productID));
            if (!bLoadInfo) {
                plpc.setCustomCode(rs.getString(2));
                plpc.setCustomDescription(rs.getString(3));
                plpc.setImageCare(rs.getInt(4));
                plpc.setSpecificPutUpType(rs.getInt(5));
                // A NULL minimum or maximum quantity is stored as 0, not left at the getInt
                // default.
                int res = rs.getInt(6);
                if (rs.wasNull())
                    plpc.setMinQtyToDeliver(0);
                else
                    plpc.setMinQtyToDeliver(res);
                res = rs.getInt(7);
                if (rs.wasNull())
                    plpc.setMaxQtyToDeliver(0);
                else
                    plpc.setMaxQtyToDeliver(res);
                // Optional foreign keys are checked with wasNull so that a NULL column leaves the
                // reference unset rather than creating an object with ID 0.
                long treatmentCheckSchemeID = rs.getLong(8);
                if (!rs.wasNull())
                    plpc.setTreatmentCheckScheme(new TreatmentCheckScheme(treatmentCheckSchemeID));
                plpc.setFinishingMethod(new FinishingMethod(rs.getLong(9)));
                plpc.setRaggedItemAction(rs.getInt(10));
                plpc.setChargeExcess(rs.getInt(11));
                plpc.setAllowSales(rs.getInt(12));
                plpc.setNotChargeOutstandingLoans("Y".equals(rs.getString(13)));
                plpc.setStraightEvenExchange("Y".equals(rs.getString(14)));
                plpc.setMaxWashes(rs.getInt(15));
                // Any ID of 0 or below, as well as NULL, clears the label layout.
                if (rs.getLong(16) > 0)
                    plpc.setDeliveryLabelLayout(new LabelLayout(rs.getLong(16)));
                else
                    plpc.setDeliveryLabelLayout(null);
                plpc.setDelayedEvenExchange(rs.getInt(17));
                long washingProcessID = rs.getLong(18);
                if (!rs.wasNull())
                    plpc.setWashProcess(new WashingProcess(washingProcessID));
                long deeDeliverySchemeID = rs.getLong(19);
                if (!rs.wasNull())
                    plpc.setDeeDeliveryScheme(new DeliveryScheme(deeDeliverySchemeID));
                long rentBU_ID = rs.getLong(20);
                if (!rs.wasNull())
                    plpc.setRentBusinessUnit(new BusinessUnit(rentBU_ID));
                plpc.setCodeUniquely("Y".equals(rs.getString(21)));
                long emblemTemplateID = rs.getLong(22);
                if (!rs.wasNull())
                    plpc.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
                plpc.setSrcMethod(rs.getInt(23));
                plpc.setSrcPercentageBilledQty(rs.getFloat(24));
                plpc.setSrcPercentageSoilCount(rs.getFloat(25));
                plpc.setSrcPercentageInventory(rs.getFloat(26));
                plpc.setBillingMethod(rs.getInt(27));
                // From here the index counts on. Columns must stay in the same order as the select
                // list. Adding or moving a column shifts every read that follows it.
                int idx = 28;
                plpc.setSoilCountMethod(rs.getInt(idx++));
                plpc.setDateActive(rs.getDate(idx++));
                plpc.setDateInactive(rs.getDate(idx++));
                long id = rs.getLong(idx++);
                if (!rs.wasNull())
                    plpc.setResidualValueScheme(new ResidualValueScheme(id));
                plpc.setAllowPreWash(rs.getInt(idx++));
                plpc.setMinResidualValueAmount("Y".equals(rs.getString(idx++)));
                plpc.setCustomerID(rs.getLong(idx++));
                plpc.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                plpc.setChargeWashesOnlyForCOG(rs.getInt(idx++));
                plpc.setSoilWeight(rs.getDouble(idx++));
                plpc.setMaxNumberOfRepairs(rs.getInt(idx++));
                plpc.setPriceUsage(rs.getInt(idx++));
                plpc.setWearerGarmentsBudgetValue(rs.getInt(idx++));
                plpc.setSterilisationRequired("Y".equals(rs.getString(idx++)));
                long treatmentPerSubcontractorId = rs.getLong(idx++);
                if (!rs.wasNull())
                    plpc.setTreatmentPerSubcontractor(new TreatmentsPerSubcontractor(treatmentPerSubcontractorId));
                plpc.setAllowToReplace("Y".equals(rs.getString(idx++)));
                plpc.setAllowReturnToStock(rs.getInt(idx++));
                plpc.setChangesPerWeek("Y".equals(rs.getString(idx++)));
                plpc.setBM1RentCPWMax(rs.getInt(idx++));
                // idx is not incremented here because DEFAULTRETURNGRADE_ID is the last selected
                // column.
                long defaultReturnGradeId = rs.getLong(idx);
                if (!rs.wasNull()) {
                    QualityGrade qg = new QualityGrade(defaultReturnGradeId);
                    // The grade's details are loaded at once, so every non-null default grade
                    // costs an extra lookup.
                    pdQualityGrade.loadInfo(qg);
                    plpc.setDefaultQualityGrade(qg);
                }
                this.loadPLPCBM6IfPossible(plpc);
            }
            try {
                // Only a successful, non-null result is cached. A null return or an exception
                // leaves nothing in the cache.
                if (isCachedTransaction) {
                    ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).addToCache(cacheKey, plpc);
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.writeExceptionToLog(ex, "");
            }
            return plpc;
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only if handle returns instead of throwing.
        return null;
    }

    /**
     * Builds a map from product code plus size code to the list of distinct finishing methods
     * active on date, for each wearer inventory item. Each item matches either its own size or the
     * size-star size.
     */
    public HashMap getProductListPerCustomerForMoveWearer(Date date, long customerID, ArrayList wearerInventory) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        HashMap fmComboBoxHashTable = new HashMap();
        long languageID = getSession().getCurrentLanguage().getID();
        long sizeStarID = pdSizeDefinition.getSizeStarID();
        try {
            Iterator it = wearerInventory.iterator();
            // The condition on fd.language_id is in the WHERE clause, so rows without a
            // description in the session language are left out.
            String sqlStatement  =
                "select plpc.productlistpercustomer_id, p.product_id,p.code, fm.finishingmethod_id,fm.code,fd.description\n"
                + "from PRODUCTLISTPERCUSTOMER plpc, product_link p, sizedefinition sz, finishingmethod fm\n"
                + " left outer join finishingmethod_desc fd on fd.finishingmethod_id = fm.finishingmethod_id\n"
                + " where fd.language_id = ? \n"
                + " and plpc.product_id = p.product_id\n"
                + " and sz.sizedefinition_id = plpc.sizedefinition_id\n"
                + " and fm.finishingmethod_id = plpc.finishingmethod_id\n"
                + " and plpc.customer_id = ? \n"
                + " and plpc.product_id = ?\n"
                + " and (plpc.SIZEDEFINITION_ID = ? "
                + "or plpc.SIZEDEFINITION_ID = ?)\n"
                + " and plpc.DATEACTIVE <= ?\n"
                + " and plpc.DATEINACTIVE >= ?\n"
                + " ORDER BY plpc.DATEACTIVE desc";
            // One prepared statement is reused for all items, with all seven parameters rebound on
            // each pass.
            stmt = con.prepareStatement(sqlStatement);
            while (it.hasNext()) {
                WearerInventory wi = (WearerInventory) it.next();
                int index = 1;
                stmt.setLong(index++, languageID);
                stmt.setLong(index++, customerID);
                stmt.setLong(index++, wi.getProduct().getID());
                stmt.setLong(index++,wi.getSizeDefinition().getID());
                stmt.setLong(index++,sizeStarID);
                stmt.setDate(index++, date);
                stmt.setDate(index++, date);
                rs = stmt.executeQuery();
                rs.setFetchSize(100);
                while (rs.next()) {
                    index = 1;
                    ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(index++));
                    plpc.setProduct(new Product(rs.getLong(index++)));
                    plpc.getProduct().setCode(rs.getString(index++));
                    // The size is taken from the inventory item, not from the row. Rows found
                    // through the size-star size are therefore filed under the item's own size
                    // code.
                    plpc.setSizeDefinition(new SizeDefinition(wi.getSizeDefinition().getID()));
                    plpc.getSizeDefinition().setCode(wi.getSizeDefinition().getCode());
                    plpc.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                    plpc.getFinishingMethod().setCode(rs.getString(index++));
                    plpc.getFinishingMethod().addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++)));
                    // Items with the same product code and size code share one list. contains
                    // relies on FinishingMethod equality to skip duplicates.
                    String key = plpc.getProduct().getCode() + plpc.getSizeDefinition().getCode();
                    ArrayList obj = (ArrayList) fmComboBoxHashTable.get(key);
                    if (obj != null) {
                        if (!obj.contains(plpc.getFinishingMethod()))
                            obj.add(plpc.getFinishingMethod());
                    } else {
                        ArrayList array = new ArrayList();
                        array.add(plpc.getFinishingMethod());
                        fmComboBoxHashTable.put(key, array);
                    }
                }
            }
            // An empty wearerInventory gives an empty map. null is returned only if handle does
            // not throw.
            return fmComboBoxHashTable;
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    public int getDelayedEvenExchangeFromPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        return getDelayedEvenExchangeFromPLPC(customerID, productID, sizeDefinitionID, finishingMethodID, true);
    }

    /**
     * Returns DELAYEDEVENEXCHANGE for the row active today. If no such row exists, it tries the
     * special size. Failing both, it returns 1 when defaultValue is true and -1 otherwise.
     */
    public int getDelayedEvenExchangeFromPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, boolean defaultValue) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Today's date is used for both bounds, so only rows active today qualify.
        Date date = Date.valueOf(LocalDate.now());
        try {
            String sqlStatement =
                "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ p.delayedevenexchange " +
                " from productlistpercustomer p " +
                " where p.customer_id = ? and " +
                "       p.product_id = ? and " +
                "       p.sizedefinition_id = ? and " +
                "       p.finishingmethod_id = ? and " +
                "       p.dateinactive >= ? and p.dateactive <= ? order by p.dateinactive desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            stmt.setLong(4, finishingMethodID);
            stmt.setDate(5, date);
            stmt.setDate(6, date);
            rs = stmt.executeQuery();
            if (rs.next())
                return rs.getInt(1);
            else{ //try specialSize
                // The same statement is rebound with the special size ID. All six parameters are
                // set again, though only the size changes.
                stmt.setLong(1, customerID);
                stmt.setLong(2, productID);
                stmt.setLong(3, getSpecialSizeID());
                stmt.setLong(4, finishingMethodID);
                stmt.setDate(5, date);
                stmt.setDate(6, date);
                rs = stmt.executeQuery();
                if (rs.next())
                    return rs.getInt(1);
                return defaultValue ? 1 : -1;
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return defaultValue ? 1 : -1;
    }

    public ProductListPerCustomer getProductListPerCustomerForResValue(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        return getProductListPerCustomerForResValue(date, customerID, productID, sizeDefinitionID, finishingMethodID, null);
    }

    /**
     * Lookup order: the exact finishing method, then any finishing method. After that, the same
     * two lookups are made without a date. A finishingMethodID of -1 skips the exact-method steps.
     */
    public ProductListPerCustomer getProductListPerCustomerForResValue(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, ProductListPerCustomer plpcForUnqOrPackProd) throws ServerArchipelException {
        ProductListPerCustomer plpc = null;
        if (finishingMethodID != -1)
            plpc = getProductListPerCustomerForResValueDetail(date, customerID, productID, sizeDefinitionID, finishingMethodID, -1, false, true, false, false, false, plpcForUnqOrPackProd);
        if (plpc == null)
            plpc = getProductListPerCustomerForResValueDetail(date, customerID, productID, sizeDefinitionID, -1L, -1, false, true, false, false, false, plpcForUnqOrPackProd);
        if (plpc == null) {
            if (finishingMethodID != -1) {
                plpc = getProductListPerCustomer(null, customerID, productID, sizeDefinitionID, finishingMethodID);
            }
            if (plpc == null) {
                plpc = getProductListPerCustomer(null, customerID, productID, sizeDefinitionID, -1L);
            }
        }
        if (plpc != null) {
            if (plpc.getResidualValueScheme() != null)
                genericLoadInfo(plpc.getResidualValueScheme());
            // getSizeDefinition is always set by the detailed read path, so it is dereferenced
            // without a null check.
            genericLoadInfo(plpc.getSizeDefinition());
            if (plpc.getDefaultQualityGrade() != null){
                genericLoadInfo(plpc.getDefaultQualityGrade());            }
            // When a special-size row was matched, the result is given back the caller's requested
            // size. The residual value data from the special-size row is kept.
            if (plpc.getSizeDefinition().getID() != sizeDefinitionID) {
                plpc.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
            }
        }
        return plpc;
    }

    /**
     * Same as the full overload, with the last argument fixed at true.
     */
    public ProductListPerCustomer getProductListPerCustomer(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int billingMethod, boolean bLoadInfo) throws ServerArchipelException {
      return getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, billingMethod, bLoadInfo, true);
   }
}
