package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.PLPCChargePercentage;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductUniqueItemService;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private PDProduct                   pdProduct;
    private PDProductGroup              pdProductGroup;
    private PDSizeDefinition            pdSizeDefinition;
    private PDFinishingMethod           pdFinishingMethod;
    private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
    private PDPLPCBudgetProtection      pdPLPCBudgetProtection;

    /**
     * Maps each row of the executed statement to a ProductListPerCustomer, reading columns
     * strictly by position, so the select list order must match the read order exactly. Prices are
     * filled only when loadPrices is set, and price and discount lists are loaded once for all
     * rows. The result set is closed even when a read throws.
     */
    private ArrayList getPLPCFromRS(PreparedStatement stmt, Customer cust, Date startDate, Date invoiceDate, long plantLanguageID, boolean loadPrices, long buId, Date endDateInArrearPeriod,
            boolean loadDeliveryDays) throws SQLException, ServerArchipelException {
        ResultSet rs = null;

        HashMap allPricelists = null;
        HashMap allDiscountlists = null;

        try {
            if (loadPrices) {
                allPricelists = getAllPricelists(cust, invoiceDate);
                allDiscountlists = getAllDiscountlists(cust, invoiceDate);
            }
            rs = stmt.executeQuery();

            // The fetch size is also used as the initial list capacity below.
            rs.setFetchSize(100);
            long specialSizeID = getSpecialSizeID();

            // Check if Tx Controlling module is installed:
            boolean hasTextileControlling = hasTextileControlling();
            // Check if Budget BI module is installed:
            boolean hasBudgetBI = hasBudgetBI();
            boolean hasBudgetProtection = hasBudgetProtection();
            // Check if UniqueItemService module is installed:
            boolean hasUniqueItemServiceModule = hasUniqueItemServiceModule();

            ArrayList resultArrayList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // Create new product list line:
                int index = 1;
                // index counts columns from 1 and is advanced after every read; an empty result
                // set yields an empty list.
                ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(index++));

                plpc.setCustomerID(cust.getID());
                plpc.setDateActive(rs.getDate(index++));
                plpc.setDateInactive(rs.getDate(index++));
                plpc.setCodeUniquely("Y".equals(rs.getString(index++)));
                plpc.setSoilWeight(rs.getDouble(index++));
                plpc.setOnSiteInventoryCount("Y".equals(rs.getString(index++)));
                plpc.setRentPriceFrequency("Y".equals(rs.getString(index++)));
                plpc.setChangesPerWeek("Y".equals(rs.getString(index++)));
                plpc.setPercentageAfterDepreciation(rs.getFloat(index++));
                plpc.setBillingMethod(rs.getInt(index++));
                plpc.setSoilCountMethod(rs.getInt(index++));
                plpc.setSrcMethod(rs.getInt(index++));
                plpc.setCleanCount("Y".equals(rs.getString(index++)));
                plpc.setSrcPercentageSoilCount(rs.getFloat(index++));
                plpc.setSrcPercentageInventory(rs.getFloat(index++));
                plpc.setSrcQuantity(rs.getInt(index++));
                plpc.setSrcFrequency(rs.getInt(index++));
                plpc.setChargeOverUse("Y".equals(rs.getString(index++)));
                plpc.setChargeStockRoomInventory("Y".equals(rs.getString(index++)));
                plpc.setMinimumTurnAround(rs.getDouble(index++));
                plpc.setMinimumQuantity(rs.getInt(index++));
                plpc.setQtyFreeOfCharge(rs.getInt(index++));
                plpc.setCustomCode(rs.getString(index++));
                plpc.setCustomDescription(rs.getString(index++));
                plpc.setCustomBundleSize(rs.getInt(index++));
                plpc.setDelayedEvenExchange(rs.getInt(index++));
                // Skips one column of the row unread; removing this shifts every later column and
                // misreads the rest of the row.
                index++;
                plpc.setInventoryBillingType(rs.getInt(index++));
                plpc.setMinFrequency(rs.getInt(index++));
                plpc.setDeliverReplaceQty("Y".equals(rs.getString(index++)));
                // getLong returns 0 for SQL NULL, so wasNull is checked after each nullable ID to
                // keep a null reference instead of an object with ID 0.
                long idResVal = rs.getLong(index++);
                if (rs.wasNull()) {
                    plpc.setResidualValueScheme(null);
                } else {
                    plpc.setResidualValueScheme(new ResidualValueScheme(idResVal));
                }
                plpc.setSuppressOnPackingReports(rs.getInt(index++));
                plpc.setInventoryInCirc(rs.getInt(index++));

                // Product:
                plpc.setProduct(new Product(rs.getLong(index++)));
                plpc.getProduct().setCode(rs.getString(index++));
                String productDesc = rs.getString(index++);
                // A null product description falls back to a lookup by product ID in the plant
                // language, one extra query per such row.
                if (productDesc == null) {
                    productDesc = pdProduct.getDescription(plpc.getProduct().getID(), plantLanguageID);
                }
                plpc.getProduct().addDescription(new DescriptionObject('X', null, productDesc));
                plpc.getProduct().setTypeOfMerchandise(rs.getInt(index++));
                long idRentTrnover = rs.getLong(index++);
                if (rs.wasNull()) {
                    plpc.getProduct().setRentTurnoverGroup(null);
                } else {
                    plpc.getProduct().setRentTurnoverGroup(new TurnoverGroup(idRentTrnover));
                }
                long idWashTrnover = rs.getLong(index++);
                if (rs.wasNull()) {
                    plpc.getProduct().setWashTurnoverGroup(null);
                } else {
                    plpc.getProduct().setWashTurnoverGroup(new TurnoverGroup(idWashTrnover));
                }
                long idSalesTrnover = rs.getLong(index++);
                if (rs.wasNull()) {
                    plpc.getProduct().setSalesTurnoverGroup(null);
                } else {
                    plpc.getProduct().setSalesTurnoverGroup(new TurnoverGroup(idSalesTrnover));
                }

                // SizeDefinition:
                plpc.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                plpc.getSizeDefinition().setCode(rs.getString(index++));
                String sizeDesc = rs.getString(index++);
                if (sizeDesc == null) {
                    sizeDesc = pdSizeDefinition.getDescription(plpc.getSizeDefinition().getID(), plantLanguageID);
                }
                plpc.getSizeDefinition().setDescription(sizeDesc);
                plpc.getSizeDefinition().addDescription(new DescriptionObject('X', null, sizeDesc));

                // FinishingMethod:
                plpc.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                plpc.getFinishingMethod().setCode(rs.getString(index++));
                String fmDesc = rs.getString(index++);
                if (fmDesc == null) {
                    fmDesc = pdFinishingMethod.getDescription(plpc.getFinishingMethod().getID(), plantLanguageID);
                }
                plpc.getFinishingMethod().setDescription(fmDesc);
                plpc.getFinishingMethod().addDescription(new DescriptionObject('X', null, fmDesc));

                // ProductGroup:
                plpc.getProduct().setProductGroup(new ProductGroup(rs.getLong(index++)));
                // Two alternative columns carry the product group code; the second is read only
                // when the first is null, otherwise it is skipped so the index stays aligned.
                String pgCode = rs.getString(index++);
                if (pgCode == null) {
                    pgCode = rs.getString(index++);
                } else {
                    index++;
                }
                plpc.getProduct().getProductGroup().setCode(pgCode);
                // Same pattern for the description: the second column is a fallback, and if both
                // are null the description is looked up by group ID in the plant language.
                String pgDesc = rs.getString(index++);
                if (pgDesc == null) {
                    pgDesc = rs.getString(index++);
                } else {
                    index++;
                }
                if (pgDesc == null) {
                    pgDesc = pdProductGroup.getDescription(plpc.getProduct().getProductGroup().getID(), plantLanguageID);
                }
                plpc.getProduct().getProductGroup().addDescription(new DescriptionObject('X', null, pgDesc));
                plpc.getProduct().setInvoiceColumn(rs.getInt(index++));
                plpc.getProduct().setShortDescription(rs.getString(index++));

                long seasonTypeID = rs.getLong(index++);
                if (rs.wasNull()) {
                    plpc.setSeasonType(null);
                } else {
                    plpc.setSeasonType(new SeasonType(seasonTypeID));
                }

                plpc.setChargeRentInactiveSeason("Y".equals(rs.getString(index++)));

                plpc.getProduct().getProductGroup().setActivity(new Activity(rs.getLong(index++)));
                plpc.setChargeWashesPack(rs.getInt(index++));

                plpc.setQuantityReturned(rs.getInt(index++));
                plpc.setFreeQtyFrequency(rs.getInt(index++));
                plpc.setDepositStockChargePercentage(rs.getDouble(index++));
                plpc.setChargeWashesOnlyForCOG(rs.getInt(index++));
                plpc.getProduct().setModel("Y".equals(rs.getString(index++)));
                long parentProductID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    plpc.getProduct().setParentProduct(new Product(parentProductID));
                }

                // DeliveryScheme:
                long deeDeliverySchemeID = rs.getLong(index++);
                // A null delivery scheme still occupies code, frequency and offset columns, so the
                // index is advanced by 3 to keep later columns aligned.
                if (!rs.wasNull()) {
                    plpc.setDeeDeliveryScheme(new DeliveryScheme(deeDeliverySchemeID));
                    plpc.getDeeDeliveryScheme().setCode(rs.getString(index++));
                    plpc.getDeeDeliveryScheme().setFrequency(rs.getInt(index++));
                    plpc.getDeeDeliveryScheme().setOffsetWeek(rs.getInt(index++));
                } else {
                    index += 3;
                }

                plpc.getFinishingMethod().setPriceFactor(rs.getInt(index++));

                plpc.setAutoReplacementDifference("Y".equals(rs.getString(index++)));

                plpc.setPriceUsage(rs.getInt(index++));

                plpc.setInvoiceFreqRelatedRentPrice("Y".equals(rs.getString(index++)));

                plpc.setInvWashBasedOnSoil("Y".equals(rs.getString(index++)));

                Date dateUtilCorrectionIsDone = rs.getDate(index++);
                if (!rs.wasNull()) {
                    plpc.setDateUtilCorrection(dateUtilCorrectionIsDone);
                }

                plpc.setSrcChargeRent(rs.getInt(index++));
                plpc.setImageCare(rs.getInt(index++));

                plpc.getFinishingMethod().setWashType(rs.getInt(index++));

                if (loadDeliveryDays) {
                    // Delivery days
                    plpc.setDeliveryDays(loadActiveDeliveryDays(Transaction.getConnection(), plpc.getID(), invoiceDate, cust.getID(), plpc.getProduct().getID(),
                            plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID()));

                }

                if (loadPrices) {
                    fillPrices(plpc, allPricelists, allDiscountlists, invoiceDate, false, 0);
                }

                // Adjustments need a period start, soil based counting (wash based on soil or a
                // soil count method above 0) and billing method 3; without startDate nothing is
                // loaded.
                if(startDate != null && (plpc.isInvWashBasedOnSoil() || plpc.getSoilCountMethod() > 0) && plpc.getBillingMethod() == 3){
                    // Load the on-site inventory adjustments between startDate and endDateInArrearPeriod,
                    // if the on-site inventory is recorded:
                    boolean recordOnSiteInventory = systemSettingsAndModulesMgr.getBooleanSettingValue("RECORDONSITEINVENTORY");

                    // The outscan without delivery module does not apply to merchandise type 3.
                    boolean createWashNoDelivery = (plpc.getProduct().getTypeOfMerchandise() != 3) &&  systemSettingsAndModulesMgr.hasModule(ABSModules.OUTSCANNODELIVERY);

                    if (recordOnSiteInventory && !createWashNoDelivery) {
                        // The special size ID is fetched once before the loop; the last argument
                        // tells the adjustment query whether the special size flag is set.
                        if (plpc.getSizeDefinition().getID() == specialSizeID) {
                            // Special size: load the adjustments with the special size flag set:
                            plpc.setOnSiteInventoryAdjustmentLines(pdOnSiteInventoryAdjustment.getOnSiteInventoryAdjustmentLine(plpc.getCustomerID(), plpc.getProduct().getID(), plpc
                                    .getSizeDefinition().getID(), buId, plpc.getFinishingMethod().getID(), startDate, endDateInArrearPeriod, true));
                        } else {
                            plpc.setOnSiteInventoryAdjustmentLines(pdOnSiteInventoryAdjustment.getOnSiteInventoryAdjustmentLine(plpc.getCustomerID(), plpc.getProduct().getID(), plpc
                                    .getSizeDefinition().getID(), buId, plpc.getFinishingMethod().getID(), startDate, endDateInArrearPeriod, false));
                        }
                    }
                }

                // These reads come after the extra queries above, but still follow the column
                // order of the statement.
                plpc.setChargeServiceCosts(rs.getInt(index++));
                plpc.setChargeServiceCostsFor(rs.getInt(index++));
                plpc.setStraightEvenExchange("Y".equals(rs.getString(index++)));
                plpc.setProcessBU_ID(rs.getLong(index++));
                plpc.setSrcPercentageBilledQty(rs.getFloat(index++));

                long id = rs.getLong(index++);
                if (rs.wasNull()) {
                    plpc.setContractPurchaseOrder(null);
                } else {
                    plpc.setContractPurchaseOrder(new ContractPurchaseOrder(id));
                }

                plpc.setChargeExcess(rs.getInt(index++));

                plpc.setChargeRentNoReturnPoolAfterWeeks(rs.getInt(index++));
                plpc.getProduct().setUniquePoolItem("Y".equals(rs.getString(index++)));

                plpc.setBudgetUsage(rs.getInt(index++));
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    plpc.setCustomerBudegetDef(null);
                } else {
                    // The budget definition is only created from its ID; it is fully loaded only
                    // when Textile Controlling or Budget BI is installed.
                    plpc.setCustomerBudegetDef(new CustomerBudgetDefinition(id));
                    // We need to load more, if the Tx Controlling- (or Budget BI-) module is installed:
                    if (hasTextileControlling || hasBudgetBI) {
                        genericLoad(plpc.getCustomerBudegetDef());
                    }
                }

                // Budget BI module:
                id = rs.getLong(index++);
                // Rent and sales budget definitions are fully loaded only with Budget BI;
                // otherwise they carry just their ID.
                if (!rs.wasNull()) {
                    plpc.setRentCustBudgetDefinition(new CustomerBudgetDefinition(id));
                    if (hasBudgetBI) {
                        genericLoad(plpc.getRentCustBudgetDefinition());
                    }
                }
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    plpc.setSalesCustBudgetDefinition(new CustomerBudgetDefinition(id));
                    if (hasBudgetBI) {
                        genericLoad(plpc.getSalesCustBudgetDefinition());
                    }
                }
                plpc.setAllowSales(rs.getInt(index++));

                plpc.setNotChargeOutstandingLoans("Y".equals(rs.getString(index++)));

                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    plpc.setRentBusinessUnit(null);
                } else {
                    plpc.setRentBusinessUnit(new BusinessUnit(id));
                }

                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    plpc.setDepreciationLossScheme(null);
                } else {
                    plpc.setDepreciationLossScheme(new ResidualValueScheme(id));
                }

                plpc.setShowFOCRentOnInvoice("Y".equals(rs.getString(index++)));

                plpc.setBm1FixedWearers("Y".equals(rs.getString(index++)));

                // Distribution points without budget are loaded only for budget usage 2 and only
                // when a customer budget definition is set.
                if ((plpc.getBudgetUsage() == 2) && (plpc.getCustomerBudegetDef() != null)) {
                    // Distribution points without budget, but only if budget is filled!
                    plpc.setAllPLPCDistribPointNoBudget(genericLoadAll(plpc.getID(), PLPCDistribPointNoBudget.class));
                }

                plpc.setRemark(rs.getString(index++));
                plpc.setPrintRemarkOnInvoice("Y".equals(rs.getString(index++)));
                plpc.getProduct().setCustomGarmentCharge("Y".equals(rs.getString(index++)));

                // Budget protection is loaded only when no startDate is given and the module is
                // installed.
                if (startDate == null && hasBudgetProtection) {
                    plpc.setPlpcBudgetProtection(pdPLPCBudgetProtection.getPLPCBudgetProtection(plpc.getID()));
                }
                plpc.setAllowReturnToStock(rs.getInt(index++));
                plpc.setSrcPercentageDeliveredQty(rs.getFloat(index++));

                // Makes its own query per row; the read index is not touched.
                loadLOSSandSRChargePercentage(plpc);

                plpc.setBM1RentCPWMax(rs.getInt(index++));

                // Without the unique item service module the last column is never read and the
                // product gets no unique item service.
                if(hasUniqueItemServiceModule){
                    // Create the unique item service of the product; its type is set only when the column is not null:
                    plpc.getProduct().setUniqueItemService(new ProductUniqueItemService(plpc.getProduct().getID()));
                    // Reads the last column without advancing index, so this read must stay last;
                    // any column added after it must first increment index here.
                    int uisType = rs.getInt(index);
                    if(!rs.wasNull()){
                        plpc.getProduct().getUniqueItemService().setType(uisType);
                    }
                }
                loadPLPCBM6IfPossible(plpc);

                // Add new product list line to arraylist:
                resultArrayList.add(plpc);
            }
            return resultArrayList;
        } finally {
            // Only the result set is closed here; the statement stays with the caller.
            DbUtils.close(rs);
        }
    }

    /**
     * Sets the loss and SR charge percentages from the per line record, each only when its module
     * is installed; an uninstalled module's value is 0.0. Does nothing when neither module is
     * installed.
     */
    private void loadLOSSandSRChargePercentage(
            ProductListPerCustomer plpc) throws ServerArchipelException {
        boolean hasLossChargePercentage = systemSettingsAndModulesMgr.hasModule(ABSModules.LOSSCHARGEPERCENTAGE);
        boolean hasSRChargePercentage = systemSettingsAndModulesMgr.hasModule(ABSModules.SRCHARGEPERCENTAGE);
        if (hasLossChargePercentage || hasSRChargePercentage) {
            PLPCChargePercentage plpcChargeP = new PLPCChargePercentage(plpc.getID());
            try {
                genericLoadInfo(plpcChargeP, false);
                plpc.setLossChargePercentage(hasLossChargePercentage ? plpcChargeP.getLossChargePercentage() : 0.0);
                plpc.setSrChargePercentage(hasSRChargePercentage ? plpcChargeP.getSrChargePercentage() : 0.0);
            } catch (Exception e) {
                plpc.setLossChargePercentage(hasLossChargePercentage ? -999.0 : 0.0);
                plpc.setSrChargePercentage(hasSRChargePercentage ? -999.0 : 0.0);
            }
        }
    }
}
