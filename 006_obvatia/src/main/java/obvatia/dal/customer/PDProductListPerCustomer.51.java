package obvatia.dal.customer;
import obvatia.bl.billing.bm6.BasicPersistentObjectBM6DelDays;
import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.bl.contract.ContractProductAddBilling;
import obvatia.bl.contract.ContractProductBilling;
import obvatia.bl.contract.ContractProductMiscellaneous;
import obvatia.bl.contract.ContractProductOrderDelivery;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {

    /**
     * Binds parameters in the same order as the columns in addProductMiscellaneousFields, starting
     * at index, and returns the next free index so the binders can be chained.
     */
    private int setMiscellaneousFieldsOnStatement(PreparedStatement stmt, ContractProductMiscellaneous cpm,
                                                  int index) throws SQLException {

        stmt.setString(index++, cpm.getCustomCode());
        stmt.setString(index++, cpm.getCustomDescription());

        // -999 marks an absent EAN number and is written as NULL rather than as the number.
        if (cpm.getEanNumber() == -999)
            stmt.setNull(index++, Types.NUMERIC);

        else
            stmt.setLong(index++, cpm.getEanNumber());

        // The same -999 marker applies to the NAN number.
        if (cpm.getNanNumber() == -999)
            stmt.setNull(index++, Types.NUMERIC);

        else
            stmt.setLong(index++, cpm.getNanNumber());

        // Each optional reference is written as NULL when absent, otherwise as its ID.
        if (cpm.getSalesEmployee() == null)
            stmt.setNull(index++, Types.NUMERIC);

        else
            stmt.setLong(index++, cpm.getSalesEmployee().getID());

        stmt.setString(index++, cpm.isCommissionPayable() ? "Y" : "N");

        if (cpm.getSalesEmployee2() == null)
            stmt.setNull(index++, Types.NUMERIC);

        else
            stmt.setLong(index++, cpm.getSalesEmployee2().getID());

        if (cpm.getContractPurchaseOrder() == null)
            stmt.setNull(index++, Types.NUMERIC);

        else
            stmt.setLong(index++, cpm.getContractPurchaseOrder().getID());

        if (cpm.getContractPurchaseOrderLine() == null)
            stmt.setNull(index++, Types.NUMERIC);

        else
            stmt.setLong(index++, cpm.getContractPurchaseOrderLine().getID());

        if (cpm.getGainReason() == null)
            stmt.setNull(index++, Types.NUMERIC);

        else
            stmt.setLong(index++, cpm.getGainReason().getID());

        if (cpm.getGainCompetitor() == null)
            stmt.setNull(index++, Types.NUMERIC);

        else
            stmt.setLong(index++, cpm.getGainCompetitor().getID());

        if (cpm.getLostReason() == null)
            stmt.setNull(index++, Types.NUMERIC);

        else
            stmt.setLong(index++, cpm.getLostReason().getID());

        if (cpm.getLostCompetitor() == null)
            stmt.setNull(index++, Types.NUMERIC);

        else
            stmt.setLong(index++, cpm.getLostCompetitor().getID());

        stmt.setString(index++, cpm.getRemark());

        return index;
    }

    /**
     * Order must match addProductOrderDeliveryFields. Booleans are written as Y/N, except
     * ORDERVIAWEB, which is written as 1/0.
     */
    private int setOrderDeliveryFieldsOnStatement(PreparedStatement stmt, ContractProductOrderDelivery cpod,
                                                  int index) throws SQLException {

        // CONFIGURATION
        stmt.setInt(index++, cpod.getDelayedEvenExchange());
        stmt.setInt(index++, cpod.getDeeDeliveryFrequency());
        stmt.setString(index++, cpod.isStraightEvenExchange() ? "Y" : "N");
        stmt.setInt(index++, cpod.isOrderViaWeb() ? 1 : 0);
        stmt.setInt(index++, cpod.getSoilCountMethod());
        stmt.setString(index++, cpod.isCleanCount() ? "Y" : "N");
        stmt.setString(index++, cpod.isCodeUniquely() ? "Y" : "N");
        stmt.setString(index++, cpod.isOnsiteInventoryCount() ? "Y" : "N");
        stmt.setString(index++, cpod.isAutomaticSales() ? "Y" : "N");
        stmt.setString(index++, cpod.isCustomerRelated() ? "Y" : "N");
        stmt.setString(index++, cpod.isAutoReplAfterLifeTime() ? "Y" : "N");
        stmt.setInt(index++, cpod.getAllowReturnToStock());
        stmt.setInt(index++, cpod.getRaggedItemAction());
        stmt.setDouble(index++, cpod.getAutoSoilPercentage());
        // AUTOSOIL is derived rather than stored: 1 when the percentage is above zero, otherwise
        // 0. For example, 12.5 gives 1 and 0 gives 0.
        stmt.setDouble(index++, cpod.getAutoSoilPercentage() > 0 ? 1 : 0);

        // An extra NUMERIC null is bound only when DelayedEvenExchange is not 7, so the returned
        // index is one higher in that case and the statement text must carry a matching
        // placeholder.
        if (cpod.getDelayedEvenExchange() != 7)
            stmt.setNull(index++, Types.NUMERIC);

        return index;
    }

    /**
     * Order must match addProductAdditionalBillingFields; missing season type or residual value
     * scheme is written as NULL.
     */
    private int setAdditionalBillingFieldsOnStatement(PreparedStatement stmt, ContractProductAddBilling cpab,
                                                      int index) throws SQLException {

        // SEASONAL RENTS
        if (cpab.getSeasonType() != null)
            stmt.setLong(index++, cpab.getSeasonType().getID());

        else
            stmt.setNull(index++, Types.NUMERIC);

        stmt.setInt(index++, cpab.getSeasonalRent());
        stmt.setString(index++, cpab.isChargeWashInactiveSeason() ? "Y" : "N");

        // RESIDUAL VALUE SCHEME
        if (cpab.getResidualValueScheme() != null)
            stmt.setLong(index++, cpab.getResidualValueScheme().getID());

        else
            stmt.setNull(index++, Types.NUMERIC);

        stmt.setInt(index++, cpab.getSrcMethod());
        stmt.setDouble(index++, cpab.getSrcPercentageSoilCount());
        stmt.setDouble(index++, cpab.getSrcPercentageInventory());
        stmt.setDouble(index++, cpab.getSrcPercentageBilledQty());
        stmt.setInt(index++, cpab.getSrcFrequency());
        stmt.setInt(index++, cpab.getSrcChargeRent());

        // OTHER
        stmt.setString(index++, cpab.isShowFOCRentOnInvoice() ? "Y" : "N");
        stmt.setInt(index++, cpab.getResetRVUponReissue());
        stmt.setString(index++, cpab.isDeliverReplacementQty() ? "Y" : "N");

        return index;
    }

    /**
     * Order must match addProductBillingFields; the last two parameters record the current user
     * and the current time of this update.
     */
    private int setBillingFieldsOnStatement(PreparedStatement stmt, ContractProductBilling cpb,
                                            int index) throws SQLException {

        stmt.setInt(index++, cpb.getBillingMethod());
        stmt.setString(index++, cpb.isChangesPerWeek() ? "Y" : "N");
        stmt.setString(index++, cpb.isChargeOverUse() ? "Y" : "N");
        stmt.setString(index++, cpb.isRentPricePerFrequency() ? "Y" : "N");
        stmt.setInt(index++, cpb.getChargeWashesOnlyForCOG());
        stmt.setInt(index++, cpb.getInventoryBillingType());
        stmt.setDouble(index++, cpb.getMinimumTurnAround());
        stmt.setInt(index++, cpb.getMinimumQuantity());
        stmt.setInt(index++, cpb.getMinimumFrequency());
        stmt.setString(index++, cpb.isChargeLossForPool() ? "Y" : "N");
        stmt.setInt(index++, cpb.getChargeLossUniquePoolDays());
        stmt.setInt(index++, cpb.getPriceUsage());
        stmt.setInt(index++, cpb.getChargeRentNoReturnPoolAfterWks());
        stmt.setInt(index++, cpb.getChargeRentNotReturned());
        stmt.setDouble(index++, cpb.getPercentageAfterDepreciation());
        stmt.setString(index++, cpb.isInvoiceFreqRelatedRentPrice() ? "Y" : "N");
        stmt.setString(index++, cpb.isInvWashBasedOnSoilCount() ? "Y" : "N");
        stmt.setInt(index++, cpb.getChargeWashesPack());
        stmt.setString(index++, cpb.isReturnStockAllowed() ? "Y" : "N");
        stmt.setLong(index++, getSysUserID());
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

        return index;
    }

    /**
     * Starts with a comma so it can follow another SET list; the column order is the binding order
     * used by setMiscellaneousFieldsOnStatement.
     */
    private String addProductMiscellaneousFields() {

        return "\r\n" + " ,PLPC.CUSTOMCODE = ?,\r\n" +
                "       PLPC.CUSTOMDESCRIPTION = ?,\r\n" +
                "       PLPC.EANNUMBER = ?,\r\n" +
                "       PLPC.NANNUMBER = ?,\r\n" +
                "       PLPC.SALESEMPLOYEE_ID = ?,\r\n" + "       PLPC.COMMISSIONPAYABLE = ?,\r\n" +
                "       PLPC.SALESEMPLOYEE2_ID = ?,\r\n" +
                "       PLPC.CONTRACTPURCHASEORDER_ID = ?,\r\n" +
                "       PLPC.CONTRACTPURCHASEORDERLINE_ID = ?,\r\n" +
                "       PLPC.GAINREASON_ID = ?,\r\n" +
                "       PLPC.GAINCOMPETITOR_ID = ?,\r\n" +
                "       PLPC.LOSTREASON_ID = ?,\r\n" +
                "       PLPC.LOSTCOMPETITOR_ID = ?,\r\n" + "       PLPC.REMARK = ?";
    }

    private String addProductOrderDeliveryFields() {

        return "\r\n" + " ,PLPC.DELAYEDEVENEXCHANGE = ?,\r\n" +
                "       PLPC.DEEDELIVERYFREQUENCY = ?,\r\n" +
                "       PLPC.STRAIGHTEVENEXCHANGE = ?,\r\n" + "       PLPC.ORDERVIAWEB = ?,\r\n" +
                "       PLPC.SOILCOUNTMETHOD = ?,\r\n" + "       PLPC.CLEANCOUNT = ?,\r\n" +
                "       PLPC.CODEUNIQUELY = ?,\r\n" + "       PLPC.ONSITEINVENTORYCOUNT = ?,\r\n" +
                "       PLPC.AUTOMATICSALES = ?,\r\n" + "       PLPC.CUSTOMERRELATED = ?,\r\n" +
                "       PLPC.AUTOREPLAFTERLIFETIME = ?,\r\n" +
                "       PLPC.ALLOWRETURNTOSTOCK = ?,\r\n" + "       PLPC.RAGGEDITEMACTION = ?,\r\n" +
                "       PLPC.AUTOSOILPERCENTAGE = ?,\r\n" +
                "       PLPC.AUTOSOIL = ?";
    }

    private String addProductBillingFields() {

        // Has no leading comma, so it must come first in the SET list, with the other fragments
        // appended after it.
        return "       PLPC.BILLINGMETHOD                  = ?,\r\n" +
                "       PLPC.CHANGESPERWEEK                 = ?,\r\n" +
                "       PLPC.CHARGEOVERUSE                  = ?,\r\n" +
                "       PLPC.RENTPRICEPERFREQUENCY          = ?,\r\n" +
                "       PLPC.CHARGEWASHESONLYFORCOG         = ?,\r\n" +
                "       PLPC.INVENTORYBILLINGTYPE           = ?,\r\n" +
                "       PLPC.MINIMUMTURNAROUND              = ?,\r\n" +
                "       PLPC.MINIMUMQUANTITY                = ?,\r\n" +
                "       PLPC.MINIMUMFREQUENCY               = ?,\r\n" +
                "       PLPC.CHARGELOSSFORPOOL              = ?,\r\n" +
                "       PLPC.CHARGELOSSUNIQUEPOOLDAYS       = ?,\r\n" +
                "       PLPC.PRICEUSAGE                     = ?,\r\n" +
                "       PLPC.CHARGERENTNORETURNPOOLAFTERWKS = ?,\r\n" +
                "       PLPC.CHARGERENTNOTRETURNED          = ?,\r\n" +
                "       PLPC.PERCENTAGEAFTERDEPRECIATION    = ?,\r\n" +
                "       PLPC.INVOICEFREQRELATEDRENTPRICE    = ?,\r\n" +
                "       PLPC.INVWASHBASEDONSOIL             = ?,\r\n" +
                "       PLPC.CHARGEWASHESPACK               = ?,\r\n" +
                "       PLPC.RETURNSTOCKALLOWED             = ?,\r\n" +
                "       PLPC.SYSTEMUSER_ID                  = ?,\r\n" +
                "       PLPC.TIMESTAMP                      = ?";
    }

    private String addProductAdditionalBillingFields() {

        // The column CHARGERENTINACTIVESEASON receives the isChargeWashInactiveSeason flag.
        return "\r\n" + " ,PLPC.SEASONTYPE_ID = ?,\r\n" +
                "       PLPC.SEASONALRENT = ?,\r\n" +
                "       PLPC.CHARGERENTINACTIVESEASON = ?,\r\n" +
                "       PLPC.RESIDUALVALUESCHEME_ID = ?,\r\n" + "       PLPC.SRCMETHOD = ?,\r\n" +
                "       PLPC.SRCPERCENTAGESOILCOUNT = ?,\r\n" +
                "       PLPC.SRCPERCENTAGEINVENTORY = ?,\r\n" +
                "       PLPC.SRCPERCENTAGEBILLEDQTY = ?,\r\n" + "       PLPC.SRCFREQUENCY = ?,\r\n" +
                "       PLPC.SRCCHARGERENT = ?,\r\n" +
                "       PLPC.SHOWFOCRENTONINVOICE = ?,\r\n" + "       PLPC.RESETRVUPONREISSUE = ?,\r\n" +
                "       PLPC.DELIVERREPLACEMENTQTY = ?";
    }

    /**
     * Returns only IDs and product IDs; other fields of each item are not loaded. Returns an empty
     * list when nothing matches or when the handler returns after an error.
     */
    public List<ProductListPerCustomer> getActivePLPCWithBudgetProtectionForCustomer(long customerID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ProductListPerCustomer> plpcList = new ArrayList<>();

        try {
            String sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.PRODUCT_ID\r\n" +
                    "  from PRODUCTLISTPERCUSTOMER PLPC, PLPCBUDGETPROTECTION PLPCBP\r\n" +
                    " where PLPC.PRODUCTLISTPERCUSTOMER_ID = PLPCBP.PRODUCTLISTPERCUSTOMER_ID\r\n" +
                    "   and PLPC.CUSTOMER_ID = ?\r\n" +
                    "   and PLPC.DATEINACTIVE >= ?";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, customerID);
            // Uses >= here, so a record that goes inactive today still counts, unlike the strict >
            // in the BM6 checks.
            stmt.setDate(index, Date.valueOf(LocalDate.now()));

            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                // Columns are read by position in the order of the select list.
                ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(index++));
                plpc.setProduct(new Product(rs.getLong(index)));

                plpcList.add(plpc);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }

        return plpcList;
    }

    /**
     * Attributes are read by position from the database struct: 0 weekly usage, 1–6 level values
     * with their changed flags, 7–11 delivery-day values. Reordering the struct shifts every
     * field. A null number stays null, a null flag becomes false, and a null delivery count
     * becomes 0.
     */
    private void populateBM6CurrentFactors(Object[] obj, FactorsBM6 factorsBM6) {

        // Numbers are parsed from toString() so any numeric attribute type works, but a fractional
        // value here throws NumberFormatException.
        factorsBM6.setWeeklyUsage(obj[0] != null ? Integer.valueOf(Integer.parseInt(obj[0].toString())) : null);
        factorsBM6.getLevelBM6().setInventoryMaintPerc(obj[1] != null ? Double.valueOf(Double.parseDouble(obj[1].toString())) : null );
        factorsBM6.getLevelBM6().setChangedInventoryMaintPerc(obj[2] != null ? "Y".equals(obj[2].toString()) : false );
        factorsBM6.getLevelBM6().setOneOffPriceMultiplier(obj[3] != null ? Double.valueOf(Double.parseDouble(obj[3].toString())) : null );
        factorsBM6.getLevelBM6().setChangedOneOffPriceMultiplier(obj[4] != null ? "Y".equals(obj[4].toString()) : false );
        factorsBM6.getLevelBM6().setDummyBillingMultiplier(obj[5] != null ? Double.valueOf(Double.parseDouble(obj[5].toString())) : null );
        factorsBM6.getLevelBM6().setDummyChangedBillingMultiplier(obj[6] != null ? "Y".equals(obj[6].toString()) : false );

        ((BasicPersistentObjectBM6DelDays)factorsBM6.getListBM6DelDays().get(0)).setCircInventoryMultiplier(obj[7] != null ? Double.valueOf(Double.parseDouble(obj[7].toString())) : null );
        ((BasicPersistentObjectBM6DelDays)factorsBM6.getListBM6DelDays().get(0)).setChangedCircInvMultiplier(obj[8] != null ? "Y".equals(obj[8].toString()) : false );
        ((BasicPersistentObjectBM6DelDays)factorsBM6.getListBM6DelDays().get(0)).setLoadPercentPerDay(obj[9] != null ? Double.valueOf(Double.parseDouble(obj[9].toString())) : null );
        ((BasicPersistentObjectBM6DelDays)factorsBM6.getListBM6DelDays().get(0)).setChangedLoadPercPerDay(obj[10] != null ? "Y".equals(obj[10].toString()) : false );
        ((BasicPersistentObjectBM6DelDays)factorsBM6.getListBM6DelDays().get(0)).setDeliveriesPerWeek(obj[11] != null ? Integer.parseInt(obj[11].toString()) : 0 );
    }

    /**
     * Defaults are filled first so the returned factors are usable when the function yields no row
     * or the error handler returns normally.
     */
    public FactorsBM6 getBM6CurrentFactors(long plpcId) throws ServerArchipelException {

        FactorsBM6 factorsBM6 = new FactorsBM6();
        factorsBM6.getLevelBM6().fillDefaultValues();
        factorsBM6.getListBM6DelDays().add(new BasicPersistentObjectBM6DelDays());
        ((BasicPersistentObjectBM6DelDays)factorsBM6.getListBM6DelDays().get(0)).fillDefaultValues();

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            String sqlStatement = " select PACK_BM6.GETCURRENTFACTORS(?) as FACTORS from DUAL ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpcId);

            rs = stmt.executeQuery();

            // A missing row leaves the defaults untouched.
            if (rs.next()) {

                Struct jdbcStruct = (Struct) rs.getObject(1);
                Object[] obj = jdbcStruct.getAttributes();
                populateBM6CurrentFactors(obj, factorsBM6);
            }

        } catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);

        } finally
        {
            DbUtils.close(rs, stmt);
        }

        return factorsBM6;
    }

    /**
     * True when at least one active row matches all four keys; a failed query yields false if the
     * handler returns.
     */
    public boolean isProductBM6(long prodID, long sizeID, long fmID, long custID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            String sqlStatement =
                    "select 1\r\n" +
                    "  from PRODUCTLISTPERCUSTOMER PLPC\r\n" +
                    " where PLPC.PRODUCT_ID = ?\r\n" +
                    "   and PLPC.SIZEDEFINITION_ID = ?\r\n" +
                    "   and PLPC.FINISHINGMETHOD_ID = ?\r\n" +
                    "   and PLPC.CUSTOMER_ID = ?\r\n" +
                    "   and PLPC.DATEINACTIVE > ?\r\n" +
                    "   and PLPC.BILLINGMETHOD = ?";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, prodID );
            stmt.setLong(index++, sizeID );
            stmt.setLong(index++, fmID);
            stmt.setLong(index++, custID);
            stmt.setDate(index++, Date.valueOf(LocalDate.now()) );
            // Billing method 6 is the value these BM6 checks match on.
            stmt.setInt(index, 6 );

            rs = stmt.executeQuery();

            return rs.next();

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return false;

        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public boolean isBM6Customer(long customerID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            String sqlStatement =
                    "select 1\r\n" +
                    "  from PRODUCTLISTPERCUSTOMER PLPC\r\n" +
                    " where PLPC.BILLINGMETHOD = ?\r\n" +
                    "   and PLPC.DATEINACTIVE > ?\r\n" +
                    "   and PLPC.CUSTOMER_ID = ?";


            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // Same billing method 6 as isProductBM6; true if the customer has any active BM6 item.
            stmt.setInt(index++, 6 );
            stmt.setDate(index++, Date.valueOf(LocalDate.now()) );
            stmt.setLong(index, customerID );

            rs = stmt.executeQuery();

            return rs.next();

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return false;

        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public long getCirculationInventoryBasedOnActiveSDL(long plpcID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long result = 0L;

        try {
            // Sums over distinct distribution points so a point with several active delivery lines
            // is counted once.
            String sqlStatement =
                    "select sum(F_GET_RQA_PLPD(DISTINCT_PLPD.PRODUCTLISTPERDISTRIBPOINT_ID, ?, 0))\r\n" +
                    "  from (select distinct SDL.PRODUCTLISTPERDISTRIBPOINT_ID\r\n" +
                    "          from STANDARDDELIVERYLINE SDL\r\n" +
                    "         where ? between SDL.DATEACTIVE and SDL.DATEINACTIVE\r\n" +
                    "           and SDL.PRODUCTLISTPERCUSTOMER_ID = ?) DISTINCT_PLPD";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // Today is bound twice, once for the function argument and once for the active-range
            // test.
            stmt.setDate(index++, Date.valueOf(LocalDate.now()) );
            stmt.setDate(index++, Date.valueOf(LocalDate.now()) );
            stmt.setLong(index, plpcID);

            rs = stmt.executeQuery();

            // An aggregate always returns one row; when no lines match the sum is NULL and getLong
            // yields 0.
            if (rs.next())
                result = rs.getLong(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Returns 0 when the id has no row or the handler returns after an error.
     */
    public int getInventoryInCirc(long plpcID, Date adjustmentDate) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int inventoryInCirc = 0;

        try {

            // The expression in TABLE_FIELDS_NOTLOADED[0] must hold exactly one placeholder, since
            // parameter 1 is the adjustment date and parameter 2 the id in the WHERE clause.
            String sqlStatement = "select " + TABLE_FIELDS_NOTLOADED[0] + " as INVENTORYINCIRC" +
                                " from PRODUCTLISTPERCUSTOMER" +
                                " where PRODUCTLISTPERCUSTOMER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            // Bound first because the placeholder in the selected expression comes before the one
            // in the WHERE clause.
            stmt.setDate(1, adjustmentDate);
            stmt.setLong(2, plpcID);

            rs = stmt.executeQuery();

            if (rs.next())
                inventoryInCirc = rs.getInt(1);

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);

        } finally {
            DbUtils.close(rs, stmt);
        }

        return inventoryInCirc;
    }
}
