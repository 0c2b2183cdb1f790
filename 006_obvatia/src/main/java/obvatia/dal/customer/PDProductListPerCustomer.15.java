package obvatia.dal.customer;
import obvatia.bl.Main;
import obvatia.bl.billing.MBYOProcessing;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

/**
 * Handles persistence of product list entries per customer: row creation, pre-store checks
 * and the cleanup that runs after a removal.
 */
@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {
	private PDAutoSoilQuantity pdAutoSoilQuantity;
    @Override
    public long create(PreparedStatement stmt, ProductListPerCustomer obj, long sysUserID) throws Exception {
        ProductListPerCustomer productListPerCustomer = obj;
        // One timestamp is taken for the whole insert and reused for the sort address, so both
        // records carry the same moment.
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        long id = 0;

        // The id is taken from the table's sequence before binding. It is written back into the
        // object so that the sort address and the return value both use the same id.
        id = getTableNextID(Transaction.getConnection(), "PRODUCTLISTPERCUSTOMER");
        stmt.setLong(1, id);
        obj.setID(id);
        stmt.setLong(1, productListPerCustomer.getID());
        // The product, finishing method and size definition are dereferenced without a null check,
        // so they must be set before create. Otherwise the insert fails before it executes.
        stmt.setLong(2, productListPerCustomer.getProduct().getID());
        // java.sql.Date values are passed as they are, and a null inactive date is bound as a null
        // date.
        stmt.setDate(3, productListPerCustomer.getDateActive());
        stmt.setDate(4, productListPerCustomer.getDateInactive());
        stmt.setLong(5, productListPerCustomer.getFinishingMethod().getID());
        // Boolean flags are stored as the strings "Y" and "N". The web-order flag further down is
        // the exception and is stored as 1 or 0.
        stmt.setString(6, productListPerCustomer.isCodeUniquely() ? "Y" : "N");
        stmt.setDouble(7, productListPerCustomer.getSoilWeight());
        stmt.setLong(8, productListPerCustomer.getCustomerID());
        stmt.setString(9, productListPerCustomer.isOnSiteInventoryCount() ? "Y" : "N");
        stmt.setLong(10, productListPerCustomer.getSizeDefinition().getID());
        stmt.setLong(11, sysUserID);
        stmt.setString(12, productListPerCustomer.isRentPriceFrequency() ? "Y" : "N");
        stmt.setString(13, productListPerCustomer.isChangesPerWeek() ? "Y" : "N");
        stmt.setFloat(14, productListPerCustomer.getPercentageAfterDepreciation());
        stmt.setTimestamp(15, timestamp);
        stmt.setInt(16, productListPerCustomer.getBillingMethod());
        stmt.setInt(17, productListPerCustomer.getSoilCountMethod());
        stmt.setInt(18, productListPerCustomer.getSrcMethod());
        stmt.setString(19, productListPerCustomer.isCleanCount() ? "Y" : "N");
        stmt.setFloat(20, productListPerCustomer.getSrcPercentageSoilCount());
        stmt.setFloat(21, productListPerCustomer.getSrcPercentageInventory());
        stmt.setInt(22, productListPerCustomer.getSrcQuantity());
        stmt.setInt(23, productListPerCustomer.getSrcFrequency());
        stmt.setString(24, productListPerCustomer.isChargeOverUse() ? "Y" : "N");
        stmt.setString(25, productListPerCustomer.isChargeStockRoomInventory() ? "Y" : "N");
        stmt.setDouble(26, productListPerCustomer.getMinimumTurnAround());
        stmt.setInt(27, productListPerCustomer.getMinimumQuantity());
        stmt.setInt(28, productListPerCustomer.getQtyFreeOfCharge());
        stmt.setString(29, productListPerCustomer.getCustomCode());
        stmt.setString(30, productListPerCustomer.getCustomDescription());
        stmt.setInt(31, productListPerCustomer.getCustomBundleSize());
        // Optional references are bound as NUMERIC NULL when absent and as their id otherwise.
        // This keeps the parameter count fixed whatever fields are filled in.
        if (productListPerCustomer.getGainedFrom() == null) {
            stmt.setNull(32, Types.NUMERIC);
        } else {
            stmt.setLong(32, productListPerCustomer.getGainedFrom().getID());
        }
        if (productListPerCustomer.getGainReason() == null) {
            stmt.setNull(33, Types.NUMERIC);
        } else {
            stmt.setLong(33, productListPerCustomer.getGainReason().getID());
        }
        if (productListPerCustomer.getLostReason() == null) {
            stmt.setNull(34, Types.NUMERIC);
        } else {
            stmt.setLong(34, productListPerCustomer.getLostReason().getID());
        }
        if (productListPerCustomer.getLostTo() == null) {
            stmt.setNull(35, Types.NUMERIC);
        } else {
            stmt.setLong(35, productListPerCustomer.getLostTo().getID());
        }
        if (productListPerCustomer.getResidualValueScheme() == null) {
            stmt.setNull(36, Types.NUMERIC);
        } else {
            stmt.setLong(36, productListPerCustomer.getResidualValueScheme().getID());
        }
        stmt.setInt(37, productListPerCustomer.getDelayedEvenExchange());
        stmt.setInt(38, productListPerCustomer.getInventoryBillingType());
        stmt.setInt(39, productListPerCustomer.getMinFrequency());
        stmt.setString(40, productListPerCustomer.isDeliverReplaceQty() ? "Y" : "N");
        if (productListPerCustomer.getEmblemTemplate() != null) {
            stmt.setLong(41, productListPerCustomer.getEmblemTemplate().getID());
        } else {
            stmt.setNull(41, Types.NUMERIC);
        }
        if (productListPerCustomer.getWashProcess() != null) {
            stmt.setLong(42, productListPerCustomer.getWashProcess().getID());
        } else {
            stmt.setNull(42, Types.NUMERIC);
        }
        stmt.setString(43, productListPerCustomer.isAutomaticSales() ? "Y" : "N");
        stmt.setString(44, productListPerCustomer.isCustomerRelated() ? "Y" : "N");
        stmt.setString(45, productListPerCustomer.isAutoReplAfterLifeTime() ? "Y" : "N");
        stmt.setString(46, productListPerCustomer.isChargeRentInactiveSeason() ? "Y" : "N");
        if (productListPerCustomer.getSeasonType() != null) {
            stmt.setLong(47, productListPerCustomer.getSeasonType().getID());
        } else {
            stmt.setNull(47, Types.NUMERIC);
        }
        stmt.setInt(48, productListPerCustomer.getChargeWashesPack());
        stmt.setInt(49, productListPerCustomer.getSpecificPutUpType());
        stmt.setInt(50, productListPerCustomer.getQuantityReturned());
        stmt.setString(51, productListPerCustomer.isStraightEvenExchange() ? "Y" : "N");
        // -999 in this getter is written as SQL NULL rather than stored as a number. Any other
        // value, including 0 or a negative number, is stored unchanged.
        if (productListPerCustomer.getEANNumber() == -999) {
            stmt.setNull(52, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(52, productListPerCustomer.getEANNumber());
        }
        if (productListPerCustomer.getFinishingCode() == null) {
            stmt.setNull(53, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(53, productListPerCustomer.getFinishingCode().getID());
        }
        stmt.setInt(54, productListPerCustomer.getFreeQtyFrequency());
        if (productListPerCustomer.getSalesPerson() == null) {
            stmt.setNull(55, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(55, productListPerCustomer.getSalesPerson().getID());
        }
        stmt.setInt(56, productListPerCustomer.getChargeWashesOnlyForCOG());
        stmt.setString(57, productListPerCustomer.isReturnStockAllowed() ? "Y" : "N");
        stmt.setInt(58, productListPerCustomer.getMaxWashes());
        stmt.setInt(59, productListPerCustomer.getNumberWashesSpecialTreatment());
        stmt.setString(60, productListPerCustomer.isDepositStockAllowed() ? "Y" : "N");
        stmt.setString(61, productListPerCustomer.getDepositStockLocation());
        stmt.setDouble(62, productListPerCustomer.getDepositStockChargePercentage());
        stmt.setString(63, productListPerCustomer.isBudgetRelevant() ? "Y" : "N");
        if (productListPerCustomer.getDeeDeliveryScheme() == null) {
            stmt.setNull(64, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(64, productListPerCustomer.getDeeDeliveryScheme().getID());
        }
        stmt.setString(65, productListPerCustomer.isAllowToReplace() ? "Y" : "N");
        stmt.setString(66, productListPerCustomer.getRemark());
        stmt.setInt(67, productListPerCustomer.getWearerGarmentsBudgetValue());
        stmt.setString(68, productListPerCustomer.getLocation());
        stmt.setString(69, productListPerCustomer.isChargeResValueNewOnly() ? "Y" : "N");
        stmt.setString(70, productListPerCustomer.isUniqueLocation() ? "Y" : "N");
        stmt.setString(71, productListPerCustomer.isAutoReplacementDifference() ? "Y" : "N");
        stmt.setInt(72, productListPerCustomer.getPriceUsage());
        stmt.setString(73, productListPerCustomer.isInvoiceFreqRelatedRentPrice() ? "Y" : "N");
        stmt.setString(74, productListPerCustomer.isInvWashBasedOnSoil() ? "Y" : "N");
        stmt.setInt(75, productListPerCustomer.getSrcChargeRent());
        if (productListPerCustomer.getSpecificFillPercentage() == null) {
            stmt.setNull(76, java.sql.Types.NUMERIC);
        } else {
            // The fill percentage is cut to an int before binding, so any fraction is dropped. For
            // example, 12.7 is stored as 12.
            stmt.setLong(76, productListPerCustomer.getSpecificFillPercentage().intValue());
        }
        stmt.setInt(77, productListPerCustomer.getImageCare());
        // From here on, positions come from the running counter, so a new column can be bound
        // between existing ones without renumbering. The order of the setter calls must still
        // match the column order of the insert statement exactly.
        int idx = 78;
        if (productListPerCustomer.getTreatmentCheckScheme() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getTreatmentCheckScheme().getID());
        }

        if (productListPerCustomer.getDeliveryLabelLayout() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getDeliveryLabelLayout().getID());
        }

        if (productListPerCustomer.getSalesEmployee2() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getSalesEmployee2().getID());
        }

        stmt.setInt(idx++, productListPerCustomer.getAllowReturnToStock());
        stmt.setInt(idx++, productListPerCustomer.getMinQtyToDeliver());
        stmt.setInt(idx++, productListPerCustomer.getMaxQtyToDeliver());
        // This flag is stored as the integer 1 or 0, unlike the "Y"/"N" strings used for the other
        // booleans.
        stmt.setInt(idx++, productListPerCustomer.isOrderViaWeb() ? 1 : 0);

        if (productListPerCustomer.getDefaultStockroom() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getDefaultStockroom().getID());
        }
        stmt.setString(idx++, productListPerCustomer.isFixedStockRoom() ? "Y" : "N");

        if (productListPerCustomer.getCustomerCostSpecification() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getCustomerCostSpecification().getID());
        }
        stmt.setInt(idx++, productListPerCustomer.getChargeServiceCosts());
        stmt.setInt(idx++, productListPerCustomer.getChargeServiceCostsFor());
        stmt.setInt(idx++, productListPerCustomer.getRaggedItemAction());
        stmt.setString(idx++, productListPerCustomer.getShortCountCode());

        // The same -999 sentinel as the EAN number applies: -999 becomes NULL and every other
        // value is stored.
        if (productListPerCustomer.getNANNumber() == -999) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getNANNumber());
        }

        if (productListPerCustomer.getSpecificWeighingCategory() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getSpecificWeighingCategory().getID());
        }

        stmt.setInt(idx++, productListPerCustomer.getCostPriceInclWashSalesPrice());
        stmt.setInt(idx++, productListPerCustomer.getCostPriceInclRentPrice());
        stmt.setInt(idx++, productListPerCustomer.getCostPriceInclWeightPrice());
        stmt.setInt(idx++, productListPerCustomer.getCostPriceInclCostReportPrice());

        // The double -999 is compared exactly, so only that value maps to NULL. A value such as
        // -999.5 is stored as it is.
        if (productListPerCustomer.getInternalCalcPercentageLog() == -999) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setDouble(idx++, productListPerCustomer.getInternalCalcPercentageLog());
        }

        if (productListPerCustomer.getInternalCalcPercentageCog() == -999) {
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
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getCustomerBudegetDef().getID());
        }

        if (productListPerCustomer.getRentCustBudgetDefinition() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getRentCustBudgetDefinition().getID());
        }

        if (productListPerCustomer.getSalesCustBudgetDefinition() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getSalesCustBudgetDefinition().getID());
        }

        stmt.setInt(idx++, productListPerCustomer.getAllowSales());

        if (productListPerCustomer.getNoOfWashesNoCheckPoint() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            // As with the fill percentage, the value is bound through intValue(), so only the
            // integer part is stored.
            stmt.setLong(idx++, productListPerCustomer.getNoOfWashesNoCheckPoint().intValue());
        }
        stmt.setString(idx++, productListPerCustomer.isNotChargeOutstandingLoans() ? "Y" : "N");
        stmt.setInt(idx++, productListPerCustomer.getChargeLossUniquePoolDays());

        if (productListPerCustomer.getRentBusinessUnit() != null) {
            stmt.setLong(idx++, productListPerCustomer.getRentBusinessUnit().getID());
        } else {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        }
        stmt.setFloat(idx++, productListPerCustomer.getSrcPercentageBilledQty());

        if (productListPerCustomer.getContractPurchaseOrder() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, productListPerCustomer.getContractPurchaseOrder().getID());
        }
        if (productListPerCustomer.getContractPurchaseOrderLine() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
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
        
        if (productListPerCustomer.getDefaultSupplier() != null) 
        	stmt.setLong(idx++, productListPerCustomer.getDefaultSupplier().getID());
        else
        	stmt.setNull(idx++, java.sql.Types.NUMERIC);

        if (productListPerCustomer.getDefaultQualityGrade() != null) 
        	stmt.setLong(idx++, productListPerCustomer.getDefaultQualityGrade().getID());
        else
        	stmt.setNull(idx++, java.sql.Types.NUMERIC);
        
        if (productListPerCustomer.getCodeLabelLayout() != null) 
        	stmt.setLong(idx++, productListPerCustomer.getCodeLabelLayout().getID());
        else
        	stmt.setNull(idx++, java.sql.Types.NUMERIC);
        
        if (productListPerCustomer.getNameLabelLayout() != null) 
        	stmt.setLong(idx++, productListPerCustomer.getNameLabelLayout().getID());
        else
        	stmt.setNull(idx++, java.sql.Types.NUMERIC);
        
        stmt.setString(idx++, productListPerCustomer.isFreeCleanChange() ? "Y" : "N");
        stmt.setInt(idx++, productListPerCustomer.getResetRvUponReissue());
        stmt.setInt(idx++, productListPerCustomer.getEndRentDateMethod());
        stmt.setInt(idx++, productListPerCustomer.getSeasonalRent());
        
        if (productListPerCustomer.getDepreciationLossScheme() != null) 
        	stmt.setLong(idx++, productListPerCustomer.getDepreciationLossScheme().getID());
        else
        	stmt.setNull(idx++, java.sql.Types.NUMERIC);

		stmt.setString(idx++, productListPerCustomer.isShowFOCRentOnInvoice() ? "Y" : "N");
		stmt.setInt(idx++, productListPerCustomer.getAllowPreWash());
		stmt.setString(idx++, productListPerCustomer.isGdImportRelevant() ? "Y" : "N");
		stmt.setString(idx++, productListPerCustomer.isMinResidualValueAmount() ? "Y" : "N");
		stmt.setInt(idx++, productListPerCustomer.getChargeRentNotReturned());
		stmt.setString(idx++, productListPerCustomer.isBm1FixedWearers() ? "Y" : "N");
		stmt.setString(idx++, productListPerCustomer.isSterilisationRequired() ? "Y" : "N");

		if (productListPerCustomer.getTreatmentPerSubcontractor() == null) {
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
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
		// This is the last parameter, so idx is not incremented. Any parameter added after it must
		// switch this call to idx++.
		stmt.setInt(idx, productListPerCustomer.getSuppressOnPackingReports());

		
        // The sort address is stored only after the row exists, because it refers to the new id.
        stmt.execute();
        // This uses the same transaction connection and timestamp as the insert, so it commits or
        // rolls back together with the row.
        storeSortAddress(Transaction.getConnection(), productListPerCustomer.getID(),
                productListPerCustomer.getSortAddress(), sysUserID, timestamp);
        return productListPerCustomer.getID();
    }

    @Override
    protected void actionsBeforeCreatePO(ProductListPerCustomer po)
            throws ServerArchipelException {
        // The checks run in a fixed order: lifespan, then default location, then the GD import
        // flag.
        ProductListPerCustomer plpc = po;
        checkLifespan(plpc);
        updateForDefaultLocation(plpc);
        // Only one line should carry the GD import flag, so setting it here clears it on the other
        // lines before the insert.
        if (po.isGdImportRelevant()) {
            removeGDImportRelevantFromOtherLines(po);
        }
    }

    @Override
    protected void actionsBeforeStorePO(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException {
        // A store first runs every create-time check: lifespan, default location, and clearing the
        // GD import flag on other lines.
        actionsBeforeCreatePO(productListPerCustomer);
        // When another active row has the same product and size, the GD import flag is cleared on
        // the other lines. This can call the same removal that the create-time checks already
        // made.
        if (!productListPerCustomer.isTheOnlyActiveRowWithThisProdSize()) {
            if (productListPerCustomer.isGdImportRelevant()) {
                removeGDImportRelevantFromOtherLines(productListPerCustomer);
            }
        }
        // The buyout check runs last, after the pre-create actions have been applied to the
        // object.
        checkAndProcessForMBYO(productListPerCustomer);
    }

    public void checkAndProcessForMBYO(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException {
        // Buyout processing runs only when the buyout charge is enabled and this row's
        // return-to-stock setting is 4. Otherwise the stored inactive date is not even read.
        if (hasMerchandiseBuyoutCharge() && productListPerCustomer.getAllowReturnToStock() == 4) {
            // The inactive date as currently stored is read before the new values are saved, so it
            // can be compared with the incoming date. It must not be read after the store.
            Date oldDateInactive = getDateInactive(productListPerCustomer.getID());
            // Follow-up work starts only when the inactive date actually changes. Saving again
            // with the same date does nothing here.
            if (ABSDateUtils.compareSQLDates(oldDateInactive, productListPerCustomer.getDateInactive()) != 0) {
                PDCustomerExtraInfo pdCustomerExtraInfo = Main.getBean(PDCustomerExtraInfo.class);
                // The customer must also use the buyout charge. The previous inactive date is
                // passed on so the processing can work from the old value.
                if (pdCustomerExtraInfo.isCustomerUsingMerchandiseBuyoutCharge(productListPerCustomer.getCustomer().getID())) {
                    MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
                    mbyoProcessing.processingForPLPC(productListPerCustomer, oldDateInactive);
                }
            }
        }
    }

 

    @Override
    protected void actionsAfterRemovePO(long id) throws ServerArchipelException {
    	// The cleanup runs on the transaction's connection, so the deletes belong to the same
    	// transaction as the removal.
    	Connection con = Transaction.getConnection();
        
        PreparedStatement stmt = null;
        try {
	    	//we have to delete SalesPrices and ReplacementsPrices that are not related to the plpc
	    	String sqlStatement = " delete customerreplacementprice crp  \n" + 
	    			"   where not exists(select plpc.productlistpercustomer_id from productlistpercustomer plpc where plpc.customer_id = crp.customer_id\n" + 
	    			"                        and plpc.product_id = crp.product_id and plpc.sizedefinition_id = crp.sizedefinition_id)\n" + 
	    			"         --and crp.customer_id = ? ";
	    	
	    	stmt = con.prepareStatement(sqlStatement);
	        stmt.execute();
	        
	        // The first statement is closed before the variable is reused. The finally block then
	        // closes only the second statement.
	        DbUtils.close(stmt);
	        
	    	sqlStatement = " delete customersalesprice csp  \n" + 
	    			"   where not exists(select plpc.productlistpercustomer_id from productlistpercustomer plpc where plpc.customer_id = csp.customer_id\n" + 
	    			"                        and plpc.product_id = csp.product_id and plpc.sizedefinition_id = csp.sizedefinition_id)\n" + 
	    			"         --and csp.customer_id = ? ";
	    	
	    	stmt = con.prepareStatement(sqlStatement);
	        stmt.execute();
        
        	// Auto-soil quantities are removed by the removed row's id, after both price deletes
        	// have succeeded.
        	pdAutoSoilQuantity.removeAutoSoilQuantities(id);
	    }
	    catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
	    }
	    finally {
	        // This closes whichever statement is still open, including after an exception part way
	        // through.
	        DbUtils.close(stmt);
	    }    	
    }

}
