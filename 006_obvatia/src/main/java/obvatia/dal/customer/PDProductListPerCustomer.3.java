package obvatia.dal.customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * DAL Delegate class for {@link ProductListPerCustomer}.
 */
@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {

    /**
     * Binds every column of the update in a fixed order: each parameter's position comes from idx,
     * so adding, removing or reordering a setter shifts all later columns and must match the SQL
     * the statement was prepared from. The last parameter is the row's ID, which keys the update.
     */
    @Override
    public void store(PreparedStatement stmt, ProductListPerCustomer productListPerCustomer, long sysUserID) throws Exception {

        // One timestamp is taken up front so the row and its sort addresses get the same change
        // time.
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());

        // Parameter indexes in JDBC start at 1.
        int idx = 1;
        stmt.setLong(idx++, productListPerCustomer.getProduct().getID());
        stmt.setDate(idx++, productListPerCustomer.getDateActive());
        stmt.setDate(idx++, productListPerCustomer.getDateInactive());
        stmt.setLong(idx++, productListPerCustomer.getFinishingMethod().getID());
        // Booleans are stored as the strings "Y" and "N", never as null.
        stmt.setString(idx++, productListPerCustomer.isCodeUniquely() ? "Y" : "N");
        stmt.setDouble(idx++, productListPerCustomer.getSoilWeight());
        stmt.setLong(idx++, productListPerCustomer.getCustomerID());
        stmt.setString(idx++, productListPerCustomer.isOnSiteInventoryCount() ? "Y" : "N");
        stmt.setLong(idx++, productListPerCustomer.getSizeDefinition().getID());
        stmt.setLong(idx++, sysUserID);
        stmt.setString(idx++, productListPerCustomer.isRentPriceFrequency() ? "Y" : "N");
        stmt.setString(idx++, productListPerCustomer.isChangesPerWeek() ? "Y" : "N");
        stmt.setFloat(idx++, productListPerCustomer.getPercentageAfterDepreciation());
        stmt.setTimestamp(idx++, timestamp);
        stmt.setInt(idx++, productListPerCustomer.getBillingMethod());
        stmt.setInt(idx++, productListPerCustomer.getSoilCountMethod());
        stmt.setInt(idx++, productListPerCustomer.getSrcMethod());
        stmt.setString(idx++, productListPerCustomer.isCleanCount() ? "Y" : "N");
        stmt.setFloat(idx++, productListPerCustomer.getSrcPercentageSoilCount());
        stmt.setFloat(idx++, productListPerCustomer.getSrcPercentageInventory());
        stmt.setInt(idx++, productListPerCustomer.getSrcQuantity());
        stmt.setInt(idx++, productListPerCustomer.getSrcFrequency());
        stmt.setString(idx++, productListPerCustomer.isChargeOverUse() ? "Y" : "N");
        stmt.setString(idx++, productListPerCustomer.isChargeStockRoomInventory() ? "Y" : "N");
        stmt.setDouble(idx++, productListPerCustomer.getMinimumTurnAround());
        stmt.setInt(idx++, productListPerCustomer.getMinimumQuantity());
        stmt.setInt(idx++, productListPerCustomer.getQtyFreeOfCharge());
        stmt.setString(idx++, productListPerCustomer.getCustomCode());
        stmt.setString(idx++, productListPerCustomer.getCustomDescription());
        stmt.setInt(idx++, productListPerCustomer.getCustomBundleSize());
        if (productListPerCustomer.getGainedFrom() == null) {
            // A missing reference is written as SQL NULL rather than an ID, so the foreign key
            // column stays empty instead of pointing at a nonexistent row.
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getGainedFrom().getID());
        }
        if (productListPerCustomer.getGainReason() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getGainReason().getID());
        }
        if (productListPerCustomer.getLostReason() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getLostReason().getID());
        }
        if (productListPerCustomer.getLostTo() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getLostTo().getID());
        }
        if (productListPerCustomer.getResidualValueScheme() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getResidualValueScheme().getID());
        }
        stmt.setInt(idx++, productListPerCustomer.getDelayedEvenExchange());
        // The inventory billing type is kept only when the billing method is 2, 3 or 4; for any
        // other billing method 0 is written, whatever the object holds.
        stmt.setInt(idx++, (productListPerCustomer.getBillingMethod() == 3
                || productListPerCustomer.getBillingMethod() == 2
                || productListPerCustomer.getBillingMethod() == 4) ? productListPerCustomer.getInventoryBillingType() : 0);
        stmt.setInt(idx++, productListPerCustomer.getMinFrequency());
        stmt.setString(idx++, productListPerCustomer.isDeliverReplaceQty() ? "Y" : "N");
        if (productListPerCustomer.getEmblemTemplate() != null) {
            stmt.setLong(idx++, productListPerCustomer.getEmblemTemplate().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        if (productListPerCustomer.getWashProcess() != null) {
            stmt.setLong(idx++, productListPerCustomer.getWashProcess().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        stmt.setString(idx++, productListPerCustomer.isAutomaticSales() ? "Y" : "N");
        stmt.setString(idx++, productListPerCustomer.isCustomerRelated() ? "Y" : "N");
        stmt.setString(idx++, productListPerCustomer.isAutoReplAfterLifeTime() ? "Y" : "N");
        stmt.setString(idx++, productListPerCustomer.isChargeRentInactiveSeason() ? "Y" : "N");
        if (productListPerCustomer.getSeasonType() != null) {
            stmt.setLong(idx++, productListPerCustomer.getSeasonType().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        stmt.setInt(idx++, productListPerCustomer.getChargeWashesPack());
        stmt.setInt(idx++, productListPerCustomer.getSpecificPutUpType());
        stmt.setInt(idx++, productListPerCustomer.getQuantityReturned());
        stmt.setString(idx++, productListPerCustomer.isStraightEvenExchange() ? "Y" : "N");
        // -999 marks an absent EAN number, so it is written as NULL rather than stored as a real
        // value.
        if (productListPerCustomer.getEANNumber() == -999L) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getEANNumber());
        }
        if (productListPerCustomer.getFinishingCode() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getFinishingCode().getID());
        }
        stmt.setInt(idx++, productListPerCustomer.getFreeQtyFrequency());
        if (productListPerCustomer.getSalesPerson() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getSalesPerson().getID());
        }
        stmt.setInt(idx++, productListPerCustomer.getChargeWashesOnlyForCOG());
        stmt.setString(idx++, productListPerCustomer.isReturnStockAllowed() ? "Y" : "N");
        stmt.setInt(idx++, productListPerCustomer.getMaxWashes());
        stmt.setInt(idx++, productListPerCustomer.getNumberWashesSpecialTreatment());
        stmt.setString(idx++, productListPerCustomer.isDepositStockAllowed() ? "Y" : "N");
        stmt.setString(idx++, productListPerCustomer.getDepositStockLocation());
        stmt.setDouble(idx++, productListPerCustomer.getDepositStockChargePercentage());
        stmt.setString(idx++, productListPerCustomer.isBudgetRelevant() ? "Y" : "N");
        if (productListPerCustomer.getDeeDeliveryScheme() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getDeeDeliveryScheme().getID());
        }
        stmt.setString(idx++, productListPerCustomer.isAllowToReplace() ? "Y" : "N");
        stmt.setString(idx++, productListPerCustomer.getRemark());
        stmt.setInt(idx++, productListPerCustomer.getWearerGarmentsBudgetValue());
        stmt.setString(idx++, productListPerCustomer.getLocation());
        stmt.setString(idx++, productListPerCustomer.isChargeResValueNewOnly() ? "Y" : "N");
        stmt.setString(idx++, productListPerCustomer.isUniqueLocation() ? "Y" : "N");
        stmt.setString(idx++, productListPerCustomer.isAutoReplacementDifference() ? "Y" : "N");
        stmt.setInt(idx++, productListPerCustomer.getPriceUsage());
        stmt.setString(idx++, productListPerCustomer.isInvoiceFreqRelatedRentPrice() ? "Y" : "N");
        stmt.setString(idx++, productListPerCustomer.isInvWashBasedOnSoil() ? "Y" : "N");
        stmt.setInt(idx++, productListPerCustomer.getSrcChargeRent());
        // The specific fill percentage is a boxed value; null becomes SQL NULL, and otherwise it
        // is unboxed into an integer column.
        if (productListPerCustomer.getSpecificFillPercentage() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setInt(idx++, productListPerCustomer.getSpecificFillPercentage());
        }
        stmt.setInt(idx++, productListPerCustomer.getImageCare());
        if (productListPerCustomer.getTreatmentCheckScheme() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getTreatmentCheckScheme().getID());
        }
        if (productListPerCustomer.getDeliveryLabelLayout() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getDeliveryLabelLayout().getID());
        }
        if (productListPerCustomer.getSalesEmployee2() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getSalesEmployee2().getID());
        }
        stmt.setInt(idx++, productListPerCustomer.getAllowReturnToStock());
        stmt.setInt(idx++, productListPerCustomer.getMinQtyToDeliver());
        stmt.setInt(idx++, productListPerCustomer.getMaxQtyToDeliver());
        // This flag is written as 1 or 0, unlike most flags here, which use "Y" or "N".
        stmt.setInt(idx++, productListPerCustomer.isOrderViaWeb() ? 1 : 0);
        // A default stockroom flagged as not belonging to this product list is written as NULL,
        // the same as having none.
        if (productListPerCustomer.getDefaultStockroom() == null || productListPerCustomer.getDefaultStockroom().isStockroomIsNotOfPLPC() == true) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getDefaultStockroom().getID());
        }
        stmt.setString(idx++, productListPerCustomer.isFixedStockRoom() ? "Y" : "N");
        if (productListPerCustomer.getCustomerCostSpecification() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getCustomerCostSpecification().getID());
        }
        stmt.setInt(idx++, productListPerCustomer.getChargeServiceCosts());
        stmt.setInt(idx++, productListPerCustomer.getChargeServiceCostsFor());
        stmt.setInt(idx++, productListPerCustomer.getRaggedItemAction());
        stmt.setString(idx++, productListPerCustomer.getShortCountCode());
        // -999 marks an absent NAN number, as with the EAN number above.
        if (productListPerCustomer.getNANNumber() == -999L) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getNANNumber());
        }
        if (productListPerCustomer.getSpecificWeighingCategory() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getSpecificWeighingCategory().getID());
        }
        stmt.setInt(idx++, productListPerCustomer.getCostPriceInclWashSalesPrice());
        stmt.setInt(idx++, productListPerCustomer.getCostPriceInclRentPrice());
        stmt.setInt(idx++, productListPerCustomer.getCostPriceInclWeightPrice());
        stmt.setInt(idx++, productListPerCustomer.getCostPriceInclCostReportPrice());
        // -999.0 marks an absent percentage and is written as NULL. The exact double comparison
        // works because the marker is stored as that same literal.
        if (productListPerCustomer.getInternalCalcPercentageLog() == -999.0) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setDouble(idx++, productListPerCustomer.getInternalCalcPercentageLog());
        }
        if (productListPerCustomer.getInternalCalcPercentageCog() == -999.0) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setDouble(idx++, productListPerCustomer.getInternalCalcPercentageCog());
        }
        stmt.setInt(idx++, productListPerCustomer.getDeeDeliveryFrequency());
        stmt.setInt(idx++, productListPerCustomer.getChargeExcess());
        stmt.setInt(idx++, productListPerCustomer.getChargeRentNoReturnPoolAfterWeeks());
        stmt.setString(idx++, productListPerCustomer.isAllowModificationsForSales() ? "Y" : "N");
        stmt.setString(idx++, productListPerCustomer.isAllowModificationsForRent() ? "Y" : "N");
        stmt.setInt(idx++, productListPerCustomer.getBudgetUsage());
        if (productListPerCustomer.getCustomerBudegetDef() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getCustomerBudegetDef().getID());
        }
        if (productListPerCustomer.getRentCustBudgetDefinition() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getRentCustBudgetDefinition().getID());
        }
        if (productListPerCustomer.getSalesCustBudgetDefinition() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getSalesCustBudgetDefinition().getID());
        }
        stmt.setInt(idx++, productListPerCustomer.getAllowSales());
        // The washes count is boxed; null is written as SQL NULL.
        if (productListPerCustomer.getNoOfWashesNoCheckPoint() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setInt(idx++, productListPerCustomer.getNoOfWashesNoCheckPoint());
        }
        stmt.setString(idx++, productListPerCustomer.isNotChargeOutstandingLoans() ? "Y" : "N");
        stmt.setInt(idx++, productListPerCustomer.getChargeLossUniquePoolDays());
        // A business unit whose ID is 0 is treated as unset and written as NULL, as if it were
        // missing.
        if (productListPerCustomer.getRentBusinessUnit() == null || productListPerCustomer.getRentBusinessUnit().getID() == 0) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getRentBusinessUnit().getID());
        }
        stmt.setFloat(idx++, productListPerCustomer.getSrcPercentageBilledQty());
        if (productListPerCustomer.getContractPurchaseOrder() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getContractPurchaseOrder().getID());
        }
        if (productListPerCustomer.getContractPurchaseOrderLine() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getContractPurchaseOrderLine().getID());
        }
        stmt.setInt(idx++, productListPerCustomer.getSelfPayment());
        stmt.setInt(idx++, productListPerCustomer.getConfirmProductOnPda());
        stmt.setString(idx++, productListPerCustomer.isCommissionPayable() ? "Y" : "N");
        stmt.setDate(idx++, productListPerCustomer.getCommissionEndDate());
        stmt.setInt(idx++, productListPerCustomer.getAutoSoil());
        stmt.setDouble(idx++, productListPerCustomer.getAutoSoilPercentage());
        stmt.setString(idx++, productListPerCustomer.isChargeLossForPool() ? "Y" : "N");
        if (productListPerCustomer.getDefaultSupplier() != null) {
            stmt.setLong(idx++, productListPerCustomer.getDefaultSupplier().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        if (productListPerCustomer.getDefaultQualityGrade() != null) {
            stmt.setLong(idx++, productListPerCustomer.getDefaultQualityGrade().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        if (productListPerCustomer.getCodeLabelLayout() != null) {
            stmt.setLong(idx++, productListPerCustomer.getCodeLabelLayout().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        if (productListPerCustomer.getNameLabelLayout() != null) {
            stmt.setLong(idx++, productListPerCustomer.getNameLabelLayout().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        stmt.setString(idx++, productListPerCustomer.isFreeCleanChange() ? "Y" : "N");
        stmt.setInt(idx++, productListPerCustomer.getResetRvUponReissue());
        stmt.setInt(idx++, productListPerCustomer.getEndRentDateMethod());
        stmt.setInt(idx++, productListPerCustomer.getSeasonalRent());
        if (productListPerCustomer.getDepreciationLossScheme() != null) {
            stmt.setLong(idx++, productListPerCustomer.getDepreciationLossScheme().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        stmt.setString(idx++, productListPerCustomer.isShowFOCRentOnInvoice() ? "Y" : "N");
        stmt.setInt(idx++, productListPerCustomer.getAllowPreWash());
        stmt.setString(idx++, productListPerCustomer.isGdImportRelevant() ? "Y" : "N");
        stmt.setString(idx++, productListPerCustomer.isMinResidualValueAmount() ? "Y" : "N");
        stmt.setInt(idx++, productListPerCustomer.getChargeRentNotReturned());
        stmt.setString(idx++, productListPerCustomer.isBm1FixedWearers() ? "Y" : "N");
        stmt.setString(idx++, productListPerCustomer.isSterilisationRequired() ? "Y" : "N");
        if (productListPerCustomer.getTreatmentPerSubcontractor() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getTreatmentPerSubcontractor().getID());
        }
        stmt.setInt(idx++, productListPerCustomer.getMaxNumberOfRepairs());
        stmt.setString(idx++, productListPerCustomer.isPrintRemarkOnInvoice() ? "Y" : "N");
        stmt.setInt(idx++, productListPerCustomer.getUseChippingRateDEE());
        stmt.setInt(idx++, productListPerCustomer.getUseChippingRateExchangeCart());
        stmt.setInt(idx++, productListPerCustomer.getClientFilterStandardProductFm());
        stmt.setString(idx++, productListPerCustomer.isChargeRentOnStock() ? "Y" : "N");
        stmt.setDouble(idx++, productListPerCustomer.getRentOnStockChargePercentage());
        stmt.setFloat(idx++, productListPerCustomer.getSrcPercentageDeliveredQty());
        stmt.setInt(idx++, productListPerCustomer.getBM1RentCPWMax());
        stmt.setInt(idx++, productListPerCustomer.getSuppressOnPackingReports());
        // The row ID binds last, to the WHERE clause, after all the SET columns.
        stmt.setLong(idx++, productListPerCustomer.getID());

        // The number of rows changed is checked only after the sort addresses are stored.
        int rows = stmt.executeUpdate();

        // Sort addresses are written on the transaction's connection with the same user and
        // timestamp. This happens before the row count is checked, so a zero count still throws,
        // and whatever rolls back the transaction also discards these writes.
        storeSortAddress(Transaction.getConnection(), productListPerCustomer.getID(), productListPerCustomer.getSortAddress(), sysUserID, timestamp);

        // no row was updated
        if (rows == 0) {
            // Zero updated rows means no row had this ID. Vendor code 1403 is raised, with empty
            // message and state, so callers can treat it as "not found".
            throw new SQLException("", "", 1403);
        }

    }

    /**
     * The plain selection-only form is not supported here; callers must use an overload that takes
     * the customer ID.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria obj) throws ServerArchipelException {
        throw new UnsupportedOperationException("PDProductListPerCustomer.getCollection");
    }

    /**
     * Uses today's date as the reference date for selecting the list.
     */
    public ArrayList getCollection(SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices, boolean loadRentalQuantity, boolean loadFixedQuantity) throws ServerArchipelException {
        return getCollection(sc, customerID, onlyActive, loadPrices, loadRentalQuantity, loadFixedQuantity, Date.valueOf(LocalDate.now()));
    }

    /**
     * Forwards with the final flag set to false; the caller supplies the reference date.
     */
    public ArrayList getCollection(SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices, boolean loadRentalQuantity, boolean loadFixedQuantity, Date currentDateParam) throws ServerArchipelException {
        return getCollection(sc, customerID, onlyActive, loadPrices, loadRentalQuantity, loadFixedQuantity, currentDateParam, false);
    }

}
