package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.cleanroom.PLPCCleanroomPackInstrCat;
import obvatia.bl.customer.CustomerCostReportPrice;
import obvatia.bl.customer.DTORentAmountPLPCCustomerInput;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PLPCChargePercentage;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.PLPCExtraInfo;
import obvatia.bl.customer.PlpcFixedWearers;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.dal.billing.bm6.PDPLPCBM6;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.garment.PDStockRoom;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.contract.DTOContractInfoForPLPC;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer
        extends PersistenceDelegate<ProductListPerCustomer>  {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private PDCustomer pdCustomer;
    private PDRentalQuantityAdjustment pdRentQtyAdj;
    private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
    private PDProductConversionLine pdProductConversionLine;
    private PDStockRoom pdStockRoom;
    private PDCustomerCostReportPrice pdCustomerReportPrice;
    private PDAutoSoilQuantity pdAutoSoilQuantity;
    private PDPLPCExtraInfo pdPLPCExtraInfo;
    private PDPLPCBM6 pdPLPCbm6;

    private PDDialogFlexFieldHelper<ProductListPerCustomer> dialogFlexFieldPDHelper;
    private PDUniqueItem pdUniqueItem;


    private void loadInfoExtra(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException, SQLException {
        try {
            productListPerCustomer.setGDWithConditions(existsGDWithConditions(Transaction.getConnection(),productListPerCustomer.getCustomerID()));
            // check for restriction for one product
            productListPerCustomer.setTheOnlyActiveRowWithThisProdSize(isPLPCTheOnlyRowActive(Transaction.getConnection(), productListPerCustomer, false));
        } catch (Exception ex) {
            // Either lookup failing resets both flags to false, so a partial result from the first
            // call is never kept alongside a failed second call.
            productListPerCustomer.setGDWithConditions(false);
            productListPerCustomer.setTheOnlyActiveRowWithThisProdSize(false);
        }

        boolean settingDeliveryDaysUS = false;
        try {
            // The delivery-days setting is read only inside a business unit; otherwise the non-US
            // form is used and no setting lookup is attempted.
            if (getSession().getCurrentBusinessUnit() != null){
                settingDeliveryDaysUS = systemSettingsAndModulesMgr.getBooleanSettingValue("DELIVERYDAYS_US");
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        productListPerCustomer.setDeliveryDays(loadDeliveryDays(productListPerCustomer.getID() , settingDeliveryDaysUS));

        productListPerCustomer.setSortAddress(loadSortAddress(Transaction.getConnection(), productListPerCustomer.getID()));

        productListPerCustomer.setAutoSoilQuantityLines(pdAutoSoilQuantity.loadAutoSoilQuantities(productListPerCustomer.getID()));

        boolean hasRelatedLoanBilling = systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING);
        if (hasRelatedLoanBilling)
            productListPerCustomer.setInventoryInCirc(loadInventoryInCirc(Transaction.getConnection(),productListPerCustomer.getID()));

        boolean hasContractManagement = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT);
        if (hasContractManagement) {

            DTOContractInfoForPLPC contractInfoForPLPC = getContractInfoForPLPC(productListPerCustomer.getID());

            if (contractInfoForPLPC != null) {
                productListPerCustomer.setContractCode(contractInfoForPLPC.getContractCode());
                productListPerCustomer.setContractCustomerStartDate(contractInfoForPLPC.getContractStartDate());
                productListPerCustomer.setContractCustomerEndDate(contractInfoForPLPC.getContractEndDate());
            }
        }
        loadPLPCBM6IfPossible(productListPerCustomer);

    }


    private void loadPLPCBM6IfPossible(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException {
        boolean hasBM6Module = hasBillingMethod6();

        // All three conditions are needed: the module, billing method 6 on this line, and an
        // existing row; otherwise the billing-method-6 object stays unset.
        if (hasBM6Module && productListPerCustomer.getBillingMethod() == 6 && pdPLPCbm6.existsPlpcBM6(productListPerCustomer.getID())) {

            productListPerCustomer.setPlpcBM6(new PLPCBM6(productListPerCustomer.getID()));
            pdPLPCbm6.load(productListPerCustomer.getPlpcBM6());

            // A missing percentage on the billing-method-6 row means the line has no specific
            // value, so the derived factor is filled in and marked as not specific. Saving code
            // can rely on this flag to tell the two cases apart.
            if (productListPerCustomer.getPlpcBM6().getInventoryMaintPerc() == null) {
                productListPerCustomer.getPlpcBM6().setSpecificMaintInv(false);
                productListPerCustomer.getPlpcBM6().setInventoryMaintPerc(getBM6InventoryMaintPercFactor(productListPerCustomer.getID()));
            } else {
                productListPerCustomer.getPlpcBM6().setSpecificMaintInv(true);
            }
        }
    }

    @Override
    public void loadDetails(ProductListPerCustomer obj) throws ServerArchipelException {
        boolean recordOnSiteInventory = false;
		// A missing or unreadable setting leaves on-site inventory off; the error is logged only
		// when a business unit is current.
		try{
			recordOnSiteInventory = systemSettingsAndModulesMgr.getBooleanSettingValue("RECORDONSITEINVENTORY");
		} catch(Exception ex){
			if (getSession().getCurrentBusinessUnit() != null){
			    ExceptionHandlerServer.handleWithLogOnly(ex, "Error systemsetting RECORDONSITEINVENTORY !");
			}

		}
        boolean hasTextileControlling = systemSettingsAndModulesMgr.hasModule(ABSModules.TEXTILECONTROLLING);
        boolean hasBUDGETMGMTINVOICING = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETMGMTINVOICING);
        // Budget management invoicing counts as textile controlling for this method.
        hasTextileControlling = hasTextileControlling || hasBUDGETMGMTINVOICING;
        boolean hasBM2Excess = systemSettingsAndModulesMgr.hasModule(ABSModules.BM2EXCESS);
        boolean hasChargeSpecialSize = systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE);
        boolean hasLossChargePercentage = systemSettingsAndModulesMgr.hasModule(ABSModules.LOSSCHARGEPERCENTAGE);
        boolean hasSRChargePercentage = systemSettingsAndModulesMgr.hasModule(ABSModules.SRCHARGEPERCENTAGE);


        PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        // The pricing helper is obtained per call and configured here, so the plant process and
        // the separate wash/COG flag apply only to this load.
        pdPrices.setPlantProcess(getSessionVariable("plantProcess", null));
        ProductListPerCustomer plc = obj;
        pdPrices.setWashCOGPriceSeparate(true);

        // Product, size and finishing method must be loaded first, because the price lookups and
        // stock room defaults below read their IDs and product data.
        loadPLPCProductSizeFMInfo(plc);

        if (plc.getProduct().getWeighingCategory() != null)
            genericLoadInfo(plc.getProduct().getWeighingCategory());
        if (plc.getGainReason() != null)
            genericLoadInfo(plc.getGainReason());
        if (plc.getLostReason() != null)
            genericLoadInfo(plc.getLostReason());
        if (plc.getGainedFrom() != null)
            genericLoadInfo(plc.getGainedFrom());
        if (plc.getLostTo() != null)
            genericLoadInfo(plc.getLostTo());

        if (plc.getEmblemTemplate() != null)
            genericLoadInfo(plc.getEmblemTemplate());
        // One date is used for all prices, discounts and inventory below, so every value reflects
        // the same day even if the load crosses midnight.
        java.sql.Date currDate = java.sql.Date.valueOf(LocalDate.now());
        fillPricesAndDiscounts(pdPrices, plc, currDate);

        if (plc.getFinishingCode() != null)
            genericLoadInfo(plc.getFinishingCode());
        if (plc.getSalesPerson() != null)
            genericLoadInfo(plc.getSalesPerson());
        if (plc.getSalesEmployee2() != null)
            genericLoadInfo(plc.getSalesEmployee2());

        if (recordOnSiteInventory)
            plc.setOnSiteInventory(pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC( plc.getID() , currDate));
        // product to convert to
        ProductConversionLine pcl = pdProductConversionLine.getProductLineToConvertTo(plc.getID(), -1);
        // Only a conversion with status 1 is attached; a line found with any other status is
        // ignored.
        if (pcl != null && pcl.getProductConversion().getStatus() == 1) {
            plc.setProductConversion(pcl.getProductConversion());
            genericLoad(plc.getProductConversion());
        }
        // stock room
        if (plc.getDefaultStockroom() == null)
            plc.setDefaultStockroom(getDefaultStockroomForPLPC(plc.getCustomerID(), plc.getProduct().getID(),
                    plc.getSizeDefinition().getID(), plc.getFinishingMethod().getID(), -1, false));
        else {
            // A stock room set on the line itself is reported as defined at level 10 and as
            // belonging to this line, unlike the fallback lookup in the other branch.
            plc.setDefaultStockroom(pdStockRoom.getCodeAndName(plc.getDefaultStockroom().getID()));
            plc.getDefaultStockroom().setFixedStockroom(plc.isFixedStockRoom());
            plc.getDefaultStockroom().setStockroomDefinedAtLevel(10);
            plc.getDefaultStockroom().setStockroomIsNotOfPLPC(false);
        }
        // customer cost specification
        if (plc.getCustomerCostSpecification() != null)
            genericLoadInfo(plc.getCustomerCostSpecification());
        // cost report price
        plc.setActualCostReportPrice((CustomerCostReportPrice) pdCustomerReportPrice.getActualPrice(plc.getID(), currDate));
        // contract purchase order
        if (plc.getContractPurchaseOrder() != null)
            genericLoadInfo(plc.getContractPurchaseOrder());

        // ContractCustomer cleanReturnFreeOfCharge
        plc.getCustomer().setCleanReturnFreeOfCharge(pdCustomer.getCleanReturnFreeOfCharge(plc.getCustomerID()));


        setPLPCOutstandigLoanForCollection(plc);
        // load minimum turn around value
        if (hasBM2Excess) {

            // A non-zero minimum turn-around percentage takes priority over a fixed minimum
            // quantity; when both are zero the value is left as loaded.
            if (plc.getMinimumTurnAround() != 0) {
                DTORentAmountPLPCCustomerInput dtoRentAmountPLPCCustomerInput = new DTORentAmountPLPCCustomerInput();
                dtoRentAmountPLPCCustomerInput.setCustomerID(plc.getCustomer().getID());
                dtoRentAmountPLPCCustomerInput.setProductID(plc.getProduct().getID());
                dtoRentAmountPLPCCustomerInput.setSizeDefinitionID(plc.getSizeDefinition().getID());
                dtoRentAmountPLPCCustomerInput.setFinishingMethodID(plc.getFinishingMethod().getID());
                dtoRentAmountPLPCCustomerInput.setDate(java.sql.Date.valueOf(LocalDate.now()));
                dtoRentAmountPLPCCustomerInput.setDistributionPointID(-1);
                dtoRentAmountPLPCCustomerInput.setOrigin(-1);
                dtoRentAmountPLPCCustomerInput.setNoLoan(true);
                dtoRentAmountPLPCCustomerInput.setCheckSampleItem(true);
                dtoRentAmountPLPCCustomerInput.setCalculateMaterialMaintenance(false);

                long totalInCircCharged = pdRentQtyAdj.getRentAmountPerPLPCustomer(dtoRentAmountPLPCCustomerInput);

                // Integer-style division applies after multiplying, so the percentage is taken of
                // the charged total before dividing by 100, e.g. 15 * 480 / 100 = 72. If both
                // operands are whole numbers the fraction is dropped before rounding.
                plc.setMinimumTurnAroundValue(Math.round(plc.getMinimumTurnAround() * totalInCircCharged / 100));
            } else if (plc.getMinimumQuantity() != 0) {
                plc.setMinimumTurnAroundValue(plc.getMinimumQuantity());
            }

            // Only a rental price (type 2) yields a weekly charge; with no current rental price
            // the weekly charge keeps its previous value.
            GenericPrice gp = plc.getCurrentPrice(2);
            if (gp != null)
                plc.setWeeklyCharge(plc.getMinimumTurnAroundValue() * gp.getPrice());
        }
        // Customer Budget definition
        if (hasTextileControlling() || hasBudgetBI()) {
            if (plc.getCustomerBudegetDef() != null)
                genericLoad(plc.getCustomerBudegetDef());

            if (plc.getRentCustBudgetDefinition() != null && hasBudgetBI())
                genericLoad(plc.getRentCustBudgetDefinition());

            if (plc.getSalesCustBudgetDefinition() != null && hasBudgetBI())
                genericLoad(plc.getSalesCustBudgetDefinition());
        }
        if (plc.getDefaultSupplier() != null) {
            Supplier supplier = new Supplier(plc.getDefaultSupplier().getID());
            genericLoadInfo(supplier);
            plc.setDefaultSupplier(supplier);
        }
        if (plc.getDefaultQualityGrade() != null) {
            QualityGrade qualityGrade = new QualityGrade(plc.getDefaultQualityGrade().getID());
            genericLoadInfo(qualityGrade);
            plc.setDefaultQualityGrade(qualityGrade);
        }
        if (plc.getCodeLabelLayout() != null) {
            LabelLayout codeLblLayout = new LabelLayout(plc.getCodeLabelLayout().getID());
            genericLoadInfo(codeLblLayout);
            plc.setCodeLabelLayout(codeLblLayout);
        }
        if (plc.getNameLabelLayout() != null) {
            LabelLayout nameLblLayout = new LabelLayout(plc.getNameLabelLayout().getID());
            genericLoadInfo(nameLblLayout);
            plc.setNameLabelLayout(nameLblLayout);
        }
        if (plc.getContractPurchaseOrderLine() != null)
            genericLoadInfo(plc.getContractPurchaseOrderLine());

        if (shouldConsiderMinResValAmt()) {
            // Price type 108 is loaded only when the minimum reservation amount setting applies.
            plc.setCurrentPrice(108, pdPrices.findPrice(108, plc, currDate, true));
        }

        dialogFlexFieldPDHelper.loadFlexFields(plc, "ProductListPerCustomer");

        // Per-distribution-point no-budget rows are loaded only when budget usage is 2.
        if (plc.getBudgetUsage() == 2)
            plc.setAllPLPCDistribPointNoBudget(genericLoadAll(plc.getID(), PLPCDistribPointNoBudget.class));

        int fixedWearersChangesInv = systemSettingsAndModulesMgr.getIntSettingValue("FIXEDWEARERSCHANGESINV");
        // Fixed-wearer rows are loaded only for a positive setting; zero or negative skips them.
        if (fixedWearersChangesInv > 0) {
            plc.setAllPlpcFixedWearers(genericLoadAll(plc.getID(), PlpcFixedWearers.class));
        }

        // special size prices
        HashMap allPricelists = getAllPricelists(plc.getCustomer(), currDate);
        ProductListPerCustomerPDHelper.fillPLPCSpecialSizePrices(pdPrices, hasChargeSpecialSize, currDate, allPricelists, plc);


        // Load Loss Charge Per Cent/S&R Percentage

        if (hasLossChargePercentage || hasSRChargePercentage) {
            PLPCChargePercentage plpcChargeP = new PLPCChargePercentage(plc.getID());
            try {
                genericLoadInfo(plpcChargeP, false);
                // The inactive module's percentage is forced to 0 even when the row holds a value,
                // so callers can read the field without checking the module again.
                plc.setLossChargePercentage(hasLossChargePercentage ? plpcChargeP.getLossChargePercentage() : 0F);
                plc.setSrChargePercentage(hasSRChargePercentage ? plpcChargeP.getSrChargePercentage() : 0F);
            } catch (Exception e) {
                // The -999 marker distinguishes a missing or unreadable percentage row from a real
                // zero, but only for an active module; an inactive module always gets 0.
                plc.setLossChargePercentage(hasLossChargePercentage ? -999F : 0F);
                plc.setSrChargePercentage(hasSRChargePercentage ? -999F : 0F);
            }

        }

        if (hasGalaxie() || hasBulkPackingAssistant())
            loadPLPCExtraInfo(plc);

        if (hasCleanroomBatches())
            plc.setCleanroomPackCategoriesPerPLPC(genericLoadAll(plc.getID(), PLPCCleanroomPackInstrCat.class));

        // The service quantity is counted for this customer, product, size and finishing method,
        // taking whether the line is active today into account.
        if (hasUniqueItemServiceModule() && plc != null)
            plc.setServiceQty(pdUniqueItem.countUniqueItemsServiceQty(plc.getCustomerID(), plc.getProduct().getID(),
                    plc.getSizeDefinition().getID(), plc.getFinishingMethod().getID(), plc.isActive(currDate)));


    }

    /**
     * Both extra-info fields fall back to false and 0 when no row exists or loading fails, so a
     * line without extra info still loads.
     */
    private void loadPLPCExtraInfo(ProductListPerCustomer plc) {
        PLPCExtraInfo plpcChargeP = new PLPCExtraInfo(plc.getID());
        try {
            pdPLPCExtraInfo.loadWithNotWriteToLog(plpcChargeP);
            plc.setGalaxieIncInLossPoolWs(plpcChargeP.isGalaxieIncInLossPoolWs());
            plc.setActiveStockLocation(plpcChargeP.getSpecificBulkPackingType());
        } catch (Exception e) {
            plc.setGalaxieIncInLossPoolWs(false);
            plc.setActiveStockLocation(0);
        }
    }

    private void loadPLPCProductSizeFMInfo(ProductListPerCustomer plpc) throws ServerArchipelException {
        // product
        genericLoad(plpc.getProduct());
        // finishing method
        genericLoadInfo(plpc.getFinishingMethod());
        // size definition
        genericLoadInfo(plpc.getSizeDefinition());
        // pass the product group on to the linked pack product
        if (plpc.getProduct().getPackType() == 2 && plpc.getProduct().getProductORPack() != null)
            plpc.getProduct().getProductORPack().setProductGroup(plpc.getProduct().getProductGroup());
    }

    /**
     * Loads the product list per customer row valid at the given date for the given key, together
     * with its attributes and its product, size definition and finishing method info.
     *
     * @return found object ProductListPerCustomer, or null if none was found
     */
    public ProductListPerCustomer getPLPCForPNGeneration(java.sql.Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        // Returns null when no line is valid at the date; the attribute and product details are
        // added only to a found line.
        ProductListPerCustomer plpc = getProductListPerCustomerBasic(date, customerID, productID, sizeDefinitionID, finishingMethodID, -1, true, true, false, false, false, false);
        if (plpc != null) {
            Connection conn = null;
            PreparedStatement stmt = null;
            try {
                conn = Transaction.getConnection();
                stmt = conn.prepareStatement(LOAD);
                // load attributes of ProductListPerCustomer
                loadInfoPLPC(stmt, plpc, false);
            } catch (Exception ex) {
                // The statement is closed even if loading the attributes fails; the product, size
                // and finishing method info is still loaded afterwards.
                ExceptionHandlerServer.handle(ex);
            } finally {
                DbUtils.close(stmt);
            }
            loadPLPCProductSizeFMInfo(plpc);
        }
        return plpc;
    }

    private void fillPricesAndDiscounts(PricesPDHelper pdPrices, ProductListPerCustomer plc, java.sql.Date currDate) throws ServerArchipelException {
        // rental price (charges per week)
        if (((plc.getBillingMethod() == 1 && (plc.isChangesPerWeek() || plc.isRentPriceFrequency())) || (plc.getBillingMethod() == 3 && plc.isInvoiceFreqRelatedRentPrice()))) {
            plc.setAllChangePerWeekCurrentPrices(pdPrices.findChangesPerWeekPrices(plc, currDate, true, false));
        } else
            plc.setCurrentPrice(2, pdPrices.findPrice(2, plc, currDate, true));
        // wash price
        if (plc.getBillingMethod() == 3 && plc.getPriceUsage() == 1) {
            plc.setCurrentPrice(1, pdPrices.findPrice(1, plc, currDate, true));
        } else if (plc.getChargeWashesOnlyForCOG() == 1 && plc.getBillingMethod() != 1) {
            plc.setAllWashCurrentPrices(pdPrices.findWashPrices(plc, currDate));
        } else if (plc.getChargeWashesOnlyForCOG() == 3) {
            plc.setAllWashCurrentPrices(pdPrices.findWashPrices(plc, currDate));
            plc.setCurrentPrice(1, pdPrices.findPrice(100, plc, currDate, true));
        } else
            plc.setCurrentPrice(1, pdPrices.findPrice(1, plc, currDate, true));
        // sales price
        plc.setCurrentPrice(3, pdPrices.findPrice(3, plc, currDate, false));
        plc.setAllSalesPrices(pdPrices.findAllSalesPrices(plc, currDate));
        // process price
        plc.setCurrentPrice(4, pdPrices.findPrice(4, plc, currDate, false));
        // Price type 104 is looked up only for billing methods 2 and 4.
        if (plc.getBillingMethod() == 2 || plc.getBillingMethod() == 4)
            plc.setCurrentPrice(104, pdPrices.findPrice(104, plc, currDate, false));
        // COG Price
        plc.setCurrentPrice(105, pdPrices.findPrice(105, plc, currDate, false));
        // research price
        plc.setCurrentPrice(9, pdPrices.findPrice(9, plc, currDate, false));
        // discount rental
        plc.setCurrentDiscount(2, pdPrices.findDiscount(2, plc, currDate));
        // discount wash
        plc.setCurrentDiscount(1, pdPrices.findDiscount(1, plc, currDate));
        // customer currency
        plc.getCustomer().setCurrency(pdCustomer.getCustomerCurrency(plc.getCustomerID()));
    }



    /**
     * check if module AMTSORT is present or module SORTINGSYSTEM is present &
     * systemsetting SortBatchInterface is set to 1
     *
     * @return boolean true if the conditions are satisfied otherwise false
     */
    private boolean checkModule() {
        // Both flags are overwritten right away, so their initial values do not matter.
        boolean hasAMTSORT, hasSORTINGSYSTEM = false;
        hasAMTSORT = systemSettingsAndModulesMgr.hasModule(ABSModules.AMTSORT);
        hasSORTINGSYSTEM = systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSYSTEM);
        int settingSortBatchInterface = -1;
        try {
            settingSortBatchInterface = systemSettingsAndModulesMgr.getIntSettingValue("SORTBATCHINTERFACE");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "SystemSetting.SORTBATCHINTERFACE not found");
        }
        // The result is true if AMTSORT is present, or if SORTINGSYSTEM is present and the
        // interface setting is exactly 1; a missing setting counts as -1, which gives false.
        if (!hasAMTSORT && (!hasSORTINGSYSTEM || settingSortBatchInterface != 1)) {
            return false;
        }
        return true;
    }
}
