package obvatia.dal.customer;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerCostSpecification;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.TreatmentsPerSubcontractor;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {

    /**
     * Maps one row onto po by position, starting at idx, and returns the index just past the last
     * column read (or skipped). The column order here must match the select list exactly;
     * inserting or removing a read shifts every later field.
     */
    @Override
    public int readDataIntoObject(ResultSet rs, ProductListPerCustomer po, int idx, boolean loadAll)
            throws SQLException {
        ProductListPerCustomer productListPerCustomer = po;
        // getLong returns 0 for SQL NULL, so a null product key still yields a Product with ID 0
        // rather than null; the same holds for FinishingMethod and SizeDefinition.
        productListPerCustomer.setProduct(new Product(rs.getLong(idx++)));
        productListPerCustomer.setDateActive(rs.getDate(idx++));
        productListPerCustomer.setDateInactive(rs.getDate(idx++));
        productListPerCustomer.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
        // Flag columns count as true only for an exact "Y"; null, "N", lowercase "y" or anything
        // else reads as false.
        productListPerCustomer.setCodeUniquely(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setSoilWeight(rs.getDouble(idx++));
        productListPerCustomer.setCustomerID(rs.getLong(idx++));
        productListPerCustomer.setOnSiteInventoryCount(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
        productListPerCustomer.setSystemUserID(rs.getLong(idx++));
        productListPerCustomer.setRentPriceFrequency(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setChangesPerWeek(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setPercentageAfterDepreciation(rs.getFloat(idx++));
        productListPerCustomer.setTimestamp(rs.getTimestamp(idx++));
        productListPerCustomer.setBillingMethod(rs.getInt(idx++));
        productListPerCustomer.setSoilCountMethod(rs.getInt(idx++));
        productListPerCustomer.setSrcMethod(rs.getInt(idx++));
        productListPerCustomer.setCleanCount(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setSrcPercentageSoilCount(rs.getFloat(idx++));
        productListPerCustomer.setSrcPercentageInventory(rs.getFloat(idx++));
        productListPerCustomer.setSrcPercentageBilledQty(rs.getFloat(idx++));
        // wasNull must be checked right after the getLong it refers to, before any other column is
        // read, or it reports on the wrong column.
        long idContractPurchaseOrder = rs.getLong(idx++);
        if (rs.wasNull()) {
            productListPerCustomer.setContractPurchaseOrder(null);
        } else {
            productListPerCustomer.setContractPurchaseOrder(
                    new ContractPurchaseOrder(idContractPurchaseOrder));
        }
        long idContractPurchaseOrderLine = rs.getLong(idx++);
        if (rs.wasNull()) {
            productListPerCustomer.setContractPurchaseOrderLine(null);
        } else {
            productListPerCustomer.setContractPurchaseOrderLine(
                    new ContractPurchaseOrderLine(idContractPurchaseOrderLine));
        }
        productListPerCustomer.setSrcQuantity(rs.getInt(idx++));
        productListPerCustomer.setSrcFrequency(rs.getInt(idx++));
        productListPerCustomer.setChargeOverUse(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setChargeStockRoomInventory(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setMinimumTurnAround(rs.getDouble(idx++));
        productListPerCustomer.setMinimumQuantity(rs.getInt(idx++));
        productListPerCustomer.setQtyFreeOfCharge(rs.getInt(idx++));
        productListPerCustomer.setCustomCode(rs.getString(idx++));
        productListPerCustomer.setCustomDescription(rs.getString(idx++));
        productListPerCustomer.setCustomBundleSize(rs.getInt(idx++));
        // The same local is reused for several optional keys; each value is consumed before the
        // next read overwrites it.
        long id = rs.getLong(idx++);
        if (rs.wasNull()) {
            productListPerCustomer.setGainedFrom(null);
        } else {
            productListPerCustomer.setGainedFrom(new Competitor(id));
        }
        id = rs.getLong(idx++);
        if (rs.wasNull()) {
            productListPerCustomer.setGainReason(null);
        } else {
            productListPerCustomer.setGainReason(new GainLostReason(id));
        }
        id = rs.getLong(idx++);
        if (rs.wasNull()) {
            productListPerCustomer.setLostReason(null);
        } else {
            productListPerCustomer.setLostReason(new GainLostReason(id));
        }
        id = rs.getLong(idx++);
        if (rs.wasNull()) {
            productListPerCustomer.setLostTo(null);
        } else {
            productListPerCustomer.setLostTo(new Competitor(id));
        }
        id = rs.getLong(idx++);
        if (rs.wasNull()) {
            productListPerCustomer.setResidualValueScheme(null);
        } else {
            productListPerCustomer.setResidualValueScheme(new ResidualValueScheme(id));
        }
        productListPerCustomer.setDelayedEvenExchange(rs.getInt(idx++));
        productListPerCustomer.setInventoryBillingType(rs.getInt(idx++));
        productListPerCustomer.setMinFrequency(rs.getInt(idx++));
        productListPerCustomer.setDeliverReplaceQty(
                "Y".equals(rs.getString(idx++)));
        long emblemTemplateID = rs.getLong(idx++);
        if (rs.wasNull()) {
            productListPerCustomer.setEmblemTemplate(null);
        } else {
            productListPerCustomer.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
        }
        long washingProcessID = rs.getLong(idx++);
        if (rs.wasNull()) {
            productListPerCustomer.setWashProcess(null);
        } else {
            productListPerCustomer.setWashProcess(new WashingProcess(washingProcessID));
        }
        productListPerCustomer.setAutomaticSales(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setCustomerRelated(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setAutoReplAfterLifeTime(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setChargeRentInactiveSeason(
                "Y".equals(rs.getString(idx++)));
        long seasonTypeID = rs.getLong(idx++);
        if (rs.wasNull()) {
            productListPerCustomer.setSeasonType(null);
        } else {
            productListPerCustomer.setSeasonType(new SeasonType(seasonTypeID));
        }
        productListPerCustomer.setChargeWashesPack(rs.getInt(idx++));
        productListPerCustomer.setRaggedItemAction(rs.getInt(idx++));
        id = rs.getLong(idx++);
        if (rs.wasNull()) {
            productListPerCustomer.setRentBusinessUnit(null);
        } else {
            productListPerCustomer.setRentBusinessUnit(new BusinessUnit(id));
        }
        productListPerCustomer.setConfirmProductOnPda(rs.getInt(idx++));
        productListPerCustomer.setCommissionPayable(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setCommissionEndDate(rs.getDate(idx++));
        productListPerCustomer.setAutoSoil(rs.getInt(idx++));
        productListPerCustomer.setAutoSoilPercentage(rs.getDouble(idx++));
        productListPerCustomer.setChargeLossForPool(
                "Y".equals(rs.getString(idx++)));
        id = rs.getLong(idx++);
        if (rs.wasNull()) {
            productListPerCustomer.setDefaultSupplier(null);
        } else {
            productListPerCustomer.setDefaultSupplier(new Supplier(id));
        }
        long idGrade = rs.getLong(idx++);
        if (rs.wasNull()) {
            productListPerCustomer.setDefaultQualityGrade(null);
        } else {
            // The grade is built with false as its second argument, unlike the single-argument
            // references around it.
            productListPerCustomer.setDefaultQualityGrade(new QualityGrade(idGrade, false));
        }
        long idcodeLabelLayout = rs.getLong(idx++);
        if (rs.wasNull()) {
            productListPerCustomer.setCodeLabelLayout(null);
        } else {
            productListPerCustomer.setCodeLabelLayout(new LabelLayout(idcodeLabelLayout));
        }
        long idnameLabelLayout = rs.getLong(idx++);
        if (rs.wasNull()) {
            productListPerCustomer.setNameLabelLayout(null);
        } else {
            productListPerCustomer.setNameLabelLayout(new LabelLayout(idnameLabelLayout));
        }
        productListPerCustomer.setFreeCleanChange(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setResetRvUponReissue(rs.getInt(idx++));
        productListPerCustomer.setEndRentDateMethod(rs.getInt(idx++));
        productListPerCustomer.setSeasonalRent(rs.getInt(idx++));
        productListPerCustomer.setShowFOCRentOnInvoice(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setAllowPreWash(rs.getInt(idx++));
        productListPerCustomer.setGdImportRelevant(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setTotalInCirculation(rs.getInt(idx++));
        productListPerCustomer.setTotalInCirculationCharged(rs.getInt(idx++));
        productListPerCustomer.setClientFilterStandardProductFm(rs.getInt(idx++));
        productListPerCustomer.setSrcPercentageDeliveredQty(rs.getFloat(idx++));
        productListPerCustomer.setBM1RentCPWMax(rs.getInt(idx++));
        productListPerCustomer.setSuppressOnPackingReports(rs.getInt(idx++));
        // This column is always present in the result set; when loadAll is false it is still
        // skipped so that every later index stays aligned with the query's column order.
        if (loadAll) {
            productListPerCustomer.setInventoryInCirc(rs.getInt(idx++));
        } else {
            // Advances past the unread column; removing this shifts every following read by one
            // position.
            idx++;
        }
        productListPerCustomer.setSpecificPutUpType(rs.getInt(idx++));
        productListPerCustomer.setQuantityReturned(rs.getInt(idx++));
        productListPerCustomer.setStraightEvenExchange(
                "Y".equals(rs.getString(idx++)));
        long eanNumber = rs.getLong(idx++);
        // A null EAN is stored as -999, so readers must test for -999 rather than null or 0.
        if (rs.wasNull()) {
            // -999 marks a missing number
            productListPerCustomer.setEANNumber(-999L);
        } else {
            productListPerCustomer.setEANNumber(eanNumber);
        }
        long finishingMethodID = rs.getLong(idx++);
        if (rs.wasNull()) {
            productListPerCustomer.setFinishingCode(null);
        } else {
            productListPerCustomer.setFinishingCode(new FinishingCode(finishingMethodID));
        }
        productListPerCustomer.setFreeQtyFrequency(rs.getInt(idx++));
        long employeeID = rs.getLong(idx++);
        if (rs.wasNull()) {
            productListPerCustomer.setSalesPerson(null);
        } else {
            productListPerCustomer.setSalesPerson(new Employee(employeeID));
        }
        productListPerCustomer.setChargeWashesOnlyForCOG(rs.getInt(idx++));
        productListPerCustomer.setReturnStockAllowed(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setMaxWashes(rs.getInt(idx++));
        productListPerCustomer.setNumberWashesSpecialTreatment(rs.getInt(idx++));
        productListPerCustomer.setDepositStockAllowed(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setDepositStockLocation(rs.getString(idx++));
        productListPerCustomer.setDepositStockChargePercentage(rs.getDouble(idx++));
        productListPerCustomer.setBudgetRelevant(
                "Y".equals(rs.getString(idx++)));
        long deliverySchemeID = rs.getLong(idx++);
        if (rs.wasNull()) {
            productListPerCustomer.setDeeDeliveryScheme(null);
        } else {
            productListPerCustomer.setDeeDeliveryScheme(new DeliveryScheme(deliverySchemeID));
        }
        productListPerCustomer.setAllowToReplace(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setRemark(rs.getString(idx++));
        productListPerCustomer.setWearerGarmentsBudgetValue(rs.getInt(idx++));
        productListPerCustomer.setLocation(rs.getString(idx++));
        productListPerCustomer.setChargeResValueNewOnly(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setUniqueLocation(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setAutoReplacementDifference(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setPriceUsage(rs.getInt(idx++));
        productListPerCustomer.setInvoiceFreqRelatedRentPrice(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setInvWashBasedOnSoil(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setSrcChargeRent(rs.getInt(idx++));
        int specificFillPercentage = rs.getInt(idx++);
        if (rs.wasNull()) {
            productListPerCustomer.setSpecificFillPercentage(null);
        } else {
            productListPerCustomer.setSpecificFillPercentage(specificFillPercentage);
        }
        productListPerCustomer.setImageCare(rs.getInt(idx++));
        // Read as int rather than long, so a key larger than Integer.MAX_VALUE would not survive
        // this read; the same applies to the delivery label layout below.
        int treatmentCheckSchemeI = rs.getInt(idx++);
        if (rs.wasNull()) {
            productListPerCustomer.setTreatmentCheckScheme(null);
        } else {
            productListPerCustomer.setTreatmentCheckScheme(
                    new TreatmentCheckScheme(treatmentCheckSchemeI));
        }
        int labelLayoutID = rs.getInt(idx++);
        if (rs.wasNull()) {
            productListPerCustomer.setDeliveryLabelLayout(null);
        } else {
            productListPerCustomer.setDeliveryLabelLayout(new LabelLayout(labelLayoutID));
        }
        employeeID = rs.getLong(idx++);
        if (rs.wasNull()) {
            productListPerCustomer.setSalesEmployee2(null);
        } else {
            productListPerCustomer.setSalesEmployee2(new Employee(employeeID));
        }
        productListPerCustomer.setAllowReturnToStock(rs.getInt(idx++));
        productListPerCustomer.setChargeExcess(rs.getInt(idx++));
        productListPerCustomer.setNotChargeOutstandingLoans(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setMinResidualValueAmount(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setChargeRentNotReturned(rs.getInt(idx++));
        productListPerCustomer.setBm1FixedWearers(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setSterilisationRequired(
                "Y".equals(rs.getString(idx++)));
        id = rs.getLong(idx++);
        if (rs.wasNull()) {
            productListPerCustomer.setTreatmentPerSubcontractor(null);
        } else {
            productListPerCustomer.setTreatmentPerSubcontractor(
                    new TreatmentsPerSubcontractor(id));
            // This nested load runs while rs is still open and positioned on the current row.
            try {
                genericLoad(productListPerCustomer.getTreatmentPerSubcontractor());
            } catch (ServerArchipelException e) {
                // A failed load of the subcontractor treatment is only logged; the reference stays
                // set with just its ID and reading the row continues.
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
        productListPerCustomer.setMaxNumberOfRepairs(rs.getInt(idx++));
        productListPerCustomer.setPrintRemarkOnInvoice(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setUseChippingRateDEE(rs.getInt(idx++));
        productListPerCustomer.setUseChippingRateExchangeCart(rs.getInt(idx++));
        productListPerCustomer.setChargeRentOnStock(
                "Y".equals(rs.getString(idx++)));
        productListPerCustomer.setRentOnStockChargePercentage(rs.getDouble(idx++));
        // The columns read in this block exist only when loadAll is true; with loadAll false they
        // are never read, so the caller's query may omit them, and idx is returned pointing just
        // after the SpecificPutUpType-to-RentOnStockChargePercentage run.
        if (loadAll) {
            int res = rs.getInt(idx++);
            if (rs.wasNull()) {
                // A null minimum or maximum delivery quantity becomes 0, so 0 cannot be told apart
                // from "not set".
                productListPerCustomer.setMinQtyToDeliver(0);
            } else {
                productListPerCustomer.setMinQtyToDeliver(res);
            }
            res = rs.getInt(idx++);
            if (rs.wasNull()) {
                productListPerCustomer.setMaxQtyToDeliver(0);
            } else {
                productListPerCustomer.setMaxQtyToDeliver(res);
            }
            // Only the value 1 counts as true; null reads as 0 and therefore false.
            productListPerCustomer.setOrderViaWeb(rs.getInt(idx++) == 1);
            long idStock = rs.getLong(idx++);
            if (rs.wasNull()) {
                productListPerCustomer.setDefaultStockroom(null);
            } else {
                productListPerCustomer.setDefaultStockroom(new StockRoom(idStock));
            }
            // Unlike the flags above, these block flags accept "y" as well as "Y".
            productListPerCustomer.setFixedStockRoom(
                    "Y".equalsIgnoreCase(rs.getString(idx++)));
            long idCustomerCostSpecification = rs.getLong(idx++);
            if (rs.wasNull()) {
                productListPerCustomer.setCustomerCostSpecification(null);
            } else {
                productListPerCustomer.setCustomerCostSpecification(
                        new CustomerCostSpecification(idCustomerCostSpecification));
            }
            productListPerCustomer.setChargeServiceCosts(rs.getInt(idx++));
            productListPerCustomer.setChargeServiceCostsFor(rs.getInt(idx++));
            productListPerCustomer.setShortCountCode(rs.getString(idx++));
            long nanNumber = rs.getLong(idx++);
            if (rs.wasNull()) {
                productListPerCustomer.setNANNumber(-999L);
            } else {
                productListPerCustomer.setNANNumber(nanNumber);
            }
            long weighingCategoryID = rs.getLong(idx++);
            if (rs.wasNull()) {
                productListPerCustomer.setSpecificWeighingCategory(null);
            } else {
                productListPerCustomer.setSpecificWeighingCategory(
                        new WeighingCategory(weighingCategoryID));
            }
            productListPerCustomer.setCostPriceInclWashSalesPrice(rs.getInt(idx++));
            productListPerCustomer.setCostPriceInclRentPrice(rs.getInt(idx++));
            productListPerCustomer.setCostPriceInclWeightPrice(rs.getInt(idx++));
            productListPerCustomer.setCostPriceInclCostReportPrice(rs.getInt(idx++));
            double intCalc = rs.getDouble(idx++);
            if (rs.wasNull()) {
                // A null percentage becomes -999.0, the same marker used for the missing EAN and
                // NAN numbers.
                productListPerCustomer.setInternalCalcPercentageLog(-999.0); // Set a default value to be stored
            } else {
                productListPerCustomer.setInternalCalcPercentageLog(intCalc);
            }
            intCalc = rs.getDouble(idx++);
            if (rs.wasNull()) {
                productListPerCustomer.setInternalCalcPercentageCog(-999.0); // Set a default value to be stored
            } else {
                productListPerCustomer.setInternalCalcPercentageCog(intCalc);
            }
            productListPerCustomer.setDeeDeliveryFrequency(rs.getInt(idx++));
            productListPerCustomer.setChargeRentNoReturnPoolAfterWeeks(rs.getInt(idx++));
            productListPerCustomer.setAllowModificationsForSales(
                    "Y".equalsIgnoreCase(rs.getString(idx++)));
            productListPerCustomer.setAllowModificationsForRent(
                    "Y".equalsIgnoreCase(rs.getString(idx++)));
            productListPerCustomer.setBudgetUsage(rs.getInt(idx++));
            long customerBudgetDefinitionID = rs.getLong(idx++);
            if (rs.wasNull()) {
                productListPerCustomer.setCustomerBudegetDef(null);
            } else {
                productListPerCustomer.setCustomerBudegetDef(
                        new CustomerBudgetDefinition(customerBudgetDefinitionID));
            }
            //Load the Rental Customer Budget Definition
            customerBudgetDefinitionID = rs.getLong(idx++);
            // With no else branch, a null key leaves whatever rental budget definition the object
            // already held instead of clearing it; the sales one below behaves the same way.
            if (!rs.wasNull()) {
                productListPerCustomer.setRentCustBudgetDefinition(
                        new CustomerBudgetDefinition(customerBudgetDefinitionID));
            }
            //Load the Sales Customer Budget Definition
            long custBudgetSalesID = rs.getLong(idx++);
            if (!rs.wasNull()) {
                productListPerCustomer.setSalesCustBudgetDefinition(
                        new CustomerBudgetDefinition(custBudgetSalesID));
            }
            productListPerCustomer.setAllowSales(rs.getInt(idx++));
            // A null count is kept as null, not 0, so it stays distinct from an explicit zero.
            int noOfWashesNoCheckPoint = rs.getInt(idx++);
            if (rs.wasNull()) {
                productListPerCustomer.setNoOfWashesNoCheckPoint(null);
            } else {
                productListPerCustomer.setNoOfWashesNoCheckPoint(noOfWashesNoCheckPoint);
            }
            productListPerCustomer.setChargeLossUniquePoolDays(rs.getInt(idx++));
            productListPerCustomer.setSelfPayment(rs.getInt(idx++));
            long depreciationLossScheme = rs.getLong(idx++);
            if (rs.wasNull()) {
                productListPerCustomer.setDepreciationLossScheme(null);
            } else {
                productListPerCustomer.setDepreciationLossScheme(
                        new ResidualValueScheme(depreciationLossScheme));
            }
        }

        // The returned index lets a caller keep reading further columns from the same row.
        return idx;
    }

    /**
     * Loads only the row columns; unlike loadInfoAll it never calls loadInfoExtra, whatever
     * loadAll is.
     */
    public void loadInfoForResValue(PreparedStatement stmt, ProductListPerCustomer obj, boolean loadAll)
            throws Exception {
        // Loads the base data only, without the extra info
        loadInfoPLPC(stmt, obj, loadAll);
    }

    /**
     * Always loads the full column set and then the extra info.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, ProductListPerCustomer obj)
            throws Exception {
        loadInfoAll(stmt, obj, true);
    }

    /**
     * loadAll must match the statement's select list: true only when its query returns the extra
     * columns that readDataIntoObject reads under loadAll.
     */
    public void loadInfoAll(PreparedStatement stmt, ProductListPerCustomer plpc, boolean loadAll)
            throws Exception {
        // The row is read before the extra info is loaded, so loadInfoExtra sees the fields set
        // from the row.
        loadInfoPLPC(stmt, plpc, loadAll);
        loadInfoExtra(plpc);
    }

    /**
     * The statement must take today's date as parameter 1 and the object's ID as parameter 2, and
     * its select list must start at column 1 in the order readDataIntoObject expects.
     */
    private void loadInfoPLPC(PreparedStatement stmt, ProductListPerCustomer obj, boolean loadAll)
            throws SQLException {
        ResultSet rs = null;
        try {
            ProductListPerCustomer productListPerCustomer = obj;
            // Binds the current server date, so the same ID can give a different row, or no row,
            // depending on the day it runs.
            stmt.setDate(1, Date.valueOf(LocalDate.now()));
            stmt.setLong(2, productListPerCustomer.getID());
            rs = stmt.executeQuery();
            // Read the first row; only one row is expected
            if (rs.next()) {
                int idx = 1;
                readDataIntoObject(rs, productListPerCustomer, idx, loadAll);
            } else {
                // No matching row is raised as an SQLException with vendor code 1403 and empty
                // message and state, leaving obj only partly filled.
                throw new SQLException("", "", 1403);
            }
        } finally {
            // The result set is closed on every path, including the thrown "no row" case; the
            // statement is left open for the caller.
            DbUtils.close(rs);
        }
    }

}
