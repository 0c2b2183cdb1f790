package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDResidualValueHistory;
import obvatia.dal.customer.PDResidualValueScheme;
import obvatia.dal.delivery.PDStatus;
import obvatia.dto.ResidualValueAmtPerc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;

public class GenericScanProcedures implements MethodObject {
    protected ABSResourceBundle res;
    protected ContractService contractService;
    protected ScanService scanService;
    protected PDStatus pdStatus;
    protected PDCustomer pdCustomer;
    protected PDResidualValueScheme pdResidualValueScheme;
    protected PDWorkstation pdWorkstation;
    protected PDResidualValueHistory pdResidualValueHistory;
    protected PlantProcess plantProcess;
    protected String companyName;
    private boolean hasUniqueItemServiceModule;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Creates an out of circulation history record for the given unique item.
     *
     * @param uniqueitem UniqueItem
     * @return OutOfCirculationHistory
     */
    public OutOfCirculationHistory makeOutOfCirculationHistory(UniqueItem uniqueitem,
                                                                RagReason ragReason,
                                                                ResidualValueAmtPerc enteredPercentage,
                                                                double calculatedPercentage,
                                                                int normLifeTime,
                                                                GenericPrice price,
                                                                SizeDefinition prevSize,
                                                                boolean forRagBatch,
                                                                boolean pool,
                                                                double ragResidualValue,
                                                                ProductListPerCustomer plpc,
                                                                QualityGrade prevQuality) throws ServerArchipelException {

        return makeOutOfCirculationHistory(uniqueitem, ragReason, enteredPercentage, calculatedPercentage, normLifeTime, price, prevSize, forRagBatch, pool,ragResidualValue, plpc, prevQuality, null);
    }

    public OutOfCirculationHistory makeOutOfCirculationHistory(UniqueItem uniqueitem,
            RagReason ragReason,
            ResidualValueAmtPerc enteredPercentage,
            double calculatedPercentage,
            int normLifeTime,
            GenericPrice price,
            SizeDefinition prevSize,
            boolean forRagBatch,
            boolean pool,
            double ragResidualValue,
            ProductListPerCustomer plpc,
            QualityGrade prevQuality, String workstationCode) throws ServerArchipelException {

        int settingOutOfCircHistOpn = 0;
        try {
            settingOutOfCircHistOpn = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "OUTOFCIRCHISTORYTOPN");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_setting") + "OUTOFCIRCHISTORYTOPN");
            settingOutOfCircHistOpn = 0;
        }
        //Look up the product list entry when none was given, to get the replacement price
        double replacementPrice = 0d;
        ProductListPerCustomer plpc1 = null;
        if (plpc == null && uniqueitem.getCustomer() != null)
            plpc1 = scanService.getProductListPerCustomer(uniqueitem.getCustomer().getID(), uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(), uniqueitem.getFinishingMethod() != null ? uniqueitem.getFinishingMethod().getID() : -1L, ABSDateUtils.fromDateToLong(Date.valueOf(LocalDate.now())));
        if (plpc1 != null)
            replacementPrice = contractService.calculateActualReplacementPrice(plpc1, uniqueitem.getUniqueItemFixedInfo());
        else if (plpc != null)
            replacementPrice = contractService.calculateActualReplacementPrice(plpc, uniqueitem.getUniqueItemFixedInfo());
        try {
            OutOfCirculationHistory history;
            if(plantProcess == null)
                history = uniqueitem.makeOutOfCirculationHistory(getSession().toUserSession(), ragReason, workstationCode);
            else {
                history = uniqueitem.makeOutOfCirculationHistory(null, ragReason, workstationCode);
                history.setProcessBusinessUnit(uniqueitem.getBusinessUnit());
                String importGDWorkstation = pdWorkstation.getFirstWorkstationCode(plantProcess.getPlant().getID());
                history.setWorkstationCode(importGDWorkstation);
            }
            if (!pool)
                history.setCustomer(uniqueitem.getCustomer());
            else if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null)
                history.setCustomer(((UniqueItemPool) uniqueitem).getDistributionPoint().getDepartment().getCustomer());
            else if (((UniqueItemPool) uniqueitem).getLastDistributionPointLink() != null)
                history.setCustomer(((UniqueItemPool) uniqueitem).getLastDistributionPointLink().getDepartmentLink().getCustomerLink().getCustomer());
            else
                history.setCustomer(uniqueitem.getRelatedCustomer());
            if (history.getCustomer() != null) {
                history.getCustomer().setScansOnDeliveryNote(pdCustomer.getScansOnDeliveryNoteForCustomer(history.getCustomer().getID()));
                if (!history.getCustomer().isReturnedToStockItems() && settingOutOfCircHistOpn != 1)
                    history.setPackingNoteID(-1L);
                else
                    history.setPackingNoteID(-999L);
            } else
                history.setPackingNoteID(-1L);
            if (uniqueitem.getLeaseWeeks() != null)
                history.setStatus(5);
            else if (
                    //If the reason does not entail a residual value charge
                    //Then make status CALCULATED
                    (
                            (history.getReasonCode() != null &&
                                    !history.getReasonCode().isChargeResidualValue() &&
                                    history.getRagReason() != null &&
                                    !history.getRagReason().isChargeResidualValue()
                            ) ||
                                    //If the garment was customer owned
                                    //Then make also status calculated
                                    uniqueitem.isCustomerOwned()
                                    ||
                                    //If there are charges defined for grades
                                    //And the charge only applies to new garments from stock
                                    //And the resvalue grade was not new
                                    //Then just set to calculated
                                    (getChargeResValueForGrade() != 0 &&
                                            plpc != null &&
                                            plpc.isChargeResValueNewOnly() &&
                                            prevQuality != null &&
                                            !prevQuality.isNewGarment()
                                    )
                            ))
                history.setStatus(1);
            else history.setStatus(0);

            if(plantProcess != null)
                history.setStatus(1);

            if (uniqueitem.getPoolItem() == 2) {
                history.setWearerEmployment(((UniqueItemNonPool) uniqueitem).getWearerEmployment());
                history.setDistributionPoint(((UniqueItemNonPool) uniqueitem).getWearerEmployment().getDistributionPoint());
            }
            if (pool) {
                history.setWearerEmployment(null);
                if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null)
                    history.setDistributionPoint(((UniqueItemPool) uniqueitem).getDistributionPoint());
                else if (((UniqueItemPool) uniqueitem).getLastDistributionPointLink() != null)
                    history.setDistributionPoint(((UniqueItemPool) uniqueitem).getLastDistributionPointLink().getDistributionPoint());
                else if (uniqueitem.getRelatedCustomer() != null)
                    history.setDistributionPoint(new DistributionPoint(pdCustomer.getLastDistibutionOfLastDepartment(uniqueitem.getRelatedCustomer().getID())));
            }

            if(hasUniqueItemServiceModule && uniqueitem.getProduct().getUniqueItemService() != null){
                history.setDistributionPoint(new DistributionPoint(pdCustomer.getLastDistibutionOfLastDepartment(uniqueitem.getRelatedCustomer().getID())));
            }
            history.setNormLifeTime(normLifeTime);
            //Default to normal charge type
            history.setChargeType(1);
            if (!forRagBatch) {
                if (uniqueitem.getLeaseWeeks() == null) {
                    history.setTheoreticalPercentage(calculatedPercentage);
                    history.setEnteredPercentage(enteredPercentage.getEnteredPercentage());
                    //now with respect to the percentage we calculate the amount
                    //to bill this can differ from the entered percentage if the
                    //entered percentage was a manual amount and not a percentage
                    //now amountvalue / resvalue = percentage
                    history.setToBeChargePercentage(enteredPercentage.getPercentage(replacementPrice));

                    if (price != null && uniqueitem.getCustomer() != null) {

                        boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);

                        if (enteredPercentage.isCustomAmount()) {
                            //If we added a custom amount we need to keep this as percentage, amount, and currency to calculate
                            //the residual value afterwards
                            //(beware, this can have its drawbacks in theory if you change the price or the currency of the customer afterwards)
                            history.setResidualValue(price.getPrice());
                            history.setAmount(enteredPercentage.getAmount());
                            history.setCurrency(uniqueitem.getCustomer().getCurrency());
                        }
                        else {
                            if (!hasResidualValueHistory) {
                                history.setResidualValue(price.getPrice());
                                history.setAmount(enteredPercentage.getRoundedAmount(history.getResidualValue(), uniqueitem.getCustomer().getCurrency().getDecimals()));
                                history.setCurrency(uniqueitem.getCustomer().getCurrency());
                            } else {
                                history.setResidualValue(replacementPrice);
                                history.setCurrency(uniqueitem.getUniqueItemFixedInfo().getCurrency());
                            }
                            history.setAmount(enteredPercentage.getRoundedAmount(history.getResidualValue(), uniqueitem.getCustomer().getCurrency().getDecimals()));
                            history.setCurrency(uniqueitem.getCustomer().getCurrency());
                        }
                    }
                } else {
                    history.setTheoreticalPercentage(calculatedPercentage);
                    history.setEnteredPercentage(uniqueitem.getResidualValue());
                    history.setToBeChargePercentage(enteredPercentage.getPercentage(replacementPrice));
                    history.setResidualValue(uniqueitem.getResidualValueAmount());
                    history.setCurrency(uniqueitem.getUniqueItemFixedInfo().getCurrency());
                    history.setAmount(uniqueitem.getResidualValueAmount());
                }
            } else {
                if (uniqueitem.getLeaseWeeks() == null) {
                    history.setTheoreticalPercentage(calculatedPercentage);
                    history.setEnteredPercentage(0d);
                    history.setToBeChargePercentage(history.getTheoreticalPercentage());
                    if (uniqueitem.getCustomer() != null)
                        history.setCurrency(pdCustomer.getCustomerCurrency(uniqueitem.getCustomer().getID()));
                } else {
                    history.setNormLifeTime(0);
                    history.setTheoreticalPercentage(uniqueitem.getResidualValue());
                    history.setEnteredPercentage(0d);
                    history.setToBeChargePercentage(history.getTheoreticalPercentage());
                    history.setCurrency(uniqueitem.getUniqueItemFixedInfo().getCurrency());
                    history.setChargeType(3);
                }
            }
            history.setSizeDefinition(prevSize);
            if (forRagBatch) {
                history.setQualityGrade(null);
                history.setResidualValue(ragResidualValue);
                history.setAmount(ragResidualValue);
            }
            return history;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return null;
    }

    /**
     * Based on the values/percentage list for the residual value scheme calculate
     * the correct residual value for the garment.
     */
    public ArrayList calculateResidualValue(ProductListPerCustomer plpc, UniqueItem uniqueitem, double replacementPrice) throws ServerArchipelException {
        if (plpc.getResidualValueScheme() != null && uniqueitem.getUniqueItemFixedInfo() != null) {
            pdResidualValueScheme.load(plpc.getResidualValueScheme());
            int age = 0;
            ArrayList result = new ArrayList();
            double residualValueAmount = 0d;
            double residualValuePercentage = 0d;
            //First: calculate the wear in weeks:
            //Given is the number of days already in circulation (-> since delivery or previous charge when relevant)
            //Given is the current time (todays' date)
            //-> If > then divide by 7 and round up
            int ageInWeeks = (int)Math.ceil((uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + ABSDateUtils.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), Date.valueOf(LocalDate.now()))) / 7d);

            //Get age based on calculation basis: 1 = weeks, 2 = washes, 3 = actual weeks in use
            if (plpc.getResidualValueScheme().getCalculationBasis() == 1) {
                age = ageInWeeks;
            } else if (plpc.getResidualValueScheme().getCalculationBasis() == 2) {
                age = uniqueitem.getWashesTotal();
            } else if (plpc.getResidualValueScheme().getCalculationBasis() == 3) {
                return calculateResidualValueActualWeeksInUse(plpc.getResidualValueScheme(), uniqueitem, replacementPrice, null, true);
            }

            //now based on this age we get the percentage
            //Get at age 0 (before first wash) 100 percentage
            if (age == 0)
                residualValuePercentage = 100d;
            else {
                ResValSchemeDefinition def = plpc.getResidualValueScheme().getProperDefinition(age);
                if (def != null)
                    residualValuePercentage = def.getCalculatedValue(age);
                else
                    residualValuePercentage = 0d;
            }
            residualValueAmount = (replacementPrice * residualValuePercentage) / 100.0d;
            if (uniqueitem.getUniqueItemFixedInfo().getCurrency() != null)
                residualValueAmount = ABSNumberUtils.round(residualValueAmount, uniqueitem.getUniqueItemFixedInfo().getCurrency().getDecimals());
            result.add(residualValueAmount);
            result.add(residualValuePercentage);
            return result;
        }
        return null;
    }

    /**
     * Calculate the residual value for a given reference date
     * This function internally calls the calculateResidualValueActualWeeksInUse
     * function to calculate the correct value for the reference date
     * @param rvs ResidualValueScheme
     * @param ui UniqueItem
     * @param replacementPrice double
     * @param loadResidualValueHistory boolean
     * @param referenceDate Date
     * @return ArrayList
     * @throws ServerArchipelException
     */
    public ArrayList<Double> calculateResidualValueForDate(ResidualValueScheme rvs, UniqueItem ui, double replacementPrice, boolean loadResidualValueHistory, Date referenceDate) throws ServerArchipelException {
        return calculateResidualValueActualWeeksInUse(rvs, ui, replacementPrice, null, loadResidualValueHistory, false, referenceDate);
    }

    /**
     * Calculate the residual value using the ACTUAL WEEKS IN USE method
     *  using a list of values/percentages
     */
    public ArrayList<Double> calculateResidualValueActualWeeksInUse(ResidualValueScheme rvs, UniqueItem ui, double replacementPrice, ResidualValueHistory rvh, boolean loadResidualValueHistory) throws ServerArchipelException {
        return calculateResidualValueActualWeeksInUse(rvs, ui, replacementPrice, rvh, loadResidualValueHistory, false, null);
    }

    /**
     * Based on the values/percentage list for the residual value scheme calculate
     * the correct residual value for the garment.
     *
     */
    public ArrayList<Double> calculateResidualValueActualWeeksInUse(ResidualValueScheme rvs,
                                                                    UniqueItem ui,
                                                                    double replacementPrice,
                                                                    ResidualValueHistory rvh,
                                                                    boolean loadResidualValueHistory,
                                                                    boolean isInStock,
                                                                    Date referenceDate) throws ServerArchipelException {
        if (rvs == null)
            return null;
        //Only the actual weeks in use basis (3) is calculated here
        if (rvs.getCalculationBasis() != 3)
            return new ArrayList(Arrays.asList(0d, 0d));
        //Without a reference date the current date is used
        if (referenceDate == null) {
            referenceDate = Date.valueOf(LocalDate.now());
        }
        pdResidualValueScheme.loadInfo(rvs);
        ArrayList<Double> result = new ArrayList<Double>();
        double residualValueAmount = 0d;
        double residualValuePercentage = 0d;
        //Calculate wear per week
        double weeklyDepreciationAmount = rvs.getCalculationWeeks() != 0 ?  replacementPrice / rvs.getCalculationWeeks() : 0;

        if (CustomerCode.JSG.getCode().equalsIgnoreCase(companyName)) {
            //First: calculate the wear in weeks:
            //Given is the number of days already in circulation (-> since delivery or previous charge when relevant)
            //Given is the reference date
            //-> If > then divide by 7 and round up
            int weeksInCirc = (int)Math.max(0L, ABSNumberUtils.roundUp(ABSDateUtils.getDaysBetween(ui.getUniqueItemFixedInfo().getLastIssueDate(), referenceDate )/ 7d) + ABSNumberUtils.roundUp(ui.getUniqueItemFixedInfo().getDaysInCircPrevIssue() / 7D));
            //now based on this age we get the percentage
            //Get at age 0 (before first wash) 100 percentage
            if (weeksInCirc == 0)
                residualValuePercentage = 100d;
            else {
                ResValSchemeDefinition def = rvs.getProperDefinition(weeksInCirc);
                if (def != null)
                    residualValuePercentage = def.getCalculatedValue(weeksInCirc);
                else
                    residualValuePercentage = 0d;
            }
            residualValueAmount = (replacementPrice * residualValuePercentage) / 100.0d;
            if (ui.getUniqueItemFixedInfo().getCurrency() != null)
                residualValueAmount = ABSNumberUtils.round(residualValueAmount, ui.getUniqueItemFixedInfo().getCurrency().getDecimals());
            result.add(residualValueAmount);
            result.add(residualValuePercentage);
            return result;
        }

        //If we don't want to load the residual value history from DB, we use the history
        //that is given as input parameter
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("UNIQUEITEM_LINK_ID", 1, ui.getID(), 9);
        if (loadResidualValueHistory) {
            ArrayList<ResidualValueHistory> list = pdResidualValueHistory.getCollection(sc);
            if (list != null && !list.isEmpty())
                rvh = list.get(0);
        }
        //make sure we have the status code
        if (ui.getStatus() != null && ui.getStatus().getCode() == null)
            pdStatus.loadInfo(ui.getStatus());
        if (rvh != null) {
            residualValueAmount = rvh.getResidualValueAmount();
            residualValuePercentage = rvh.getResidualValuePercentage();
            //If the calculation is at least a week old and the item is in stock
            //Depreciate with time in stock!
            //Calc weeks between calcdate and the reference date
            if (ABSDateUtils.compareSQLDates(ABSDateUtils.fromTimestampToDate(rvh.getCalculationDate()), ABSDateUtils.getDatePlusDays(referenceDate, -7)) <= 0 &&
                    (("20").equals(ui.getStatus().getCode()) || isInStock)) {
                int calcWeeks = (int)Math.ceil((double)ABSDateUtils.getNoDaysInBetween(referenceDate, ABSDateUtils.fromTimestampToDate(rvh.getCalculationDate())) / 7);
                residualValueAmount = Math.max(0, rvh.getResidualValueAmount() - weeklyDepreciationAmount * calcWeeks);
                residualValuePercentage = replacementPrice != 0 ?  (residualValueAmount / replacementPrice) * 100 : 0;
            }
        }
        //If there is no old residual value history but UniqueItem is in warehouse, then
        //residual value gets lower with every week until first stock action is triggered
        else {
            if (("20").equals(ui.getStatus().getCode()) || isInStock) {
                int weeksInCirculation = (int) Math.ceil((double) ABSDateUtils.getNoDaysInBetween(ui.getUniqueItemFixedInfo().getLastIssueDate(), referenceDate) / 7);
                double depreciation = weeklyDepreciationAmount * weeksInCirculation;
                residualValueAmount = Math.max(0, ui.getResidualValueAmount() - depreciation);
            } else {
                residualValueAmount = Math.max(0, ui.getResidualValueAmount());
            }
            residualValuePercentage = replacementPrice != 0 ?  (residualValueAmount / replacementPrice) * 100 : 0;
        }
        result.add(residualValueAmount);
        result.add(residualValuePercentage);
        return result;
    }

    /**
     * Updates the stock quantity for a return to stock without a wolID (-1)
     */
    public long updateStockQuantityForReturnToStock(UniqueItem uniqueitem, long transactionTypeID) throws ServerArchipelException {
        return updateStockQuantityForReturnToStock(uniqueitem, transactionTypeID, -1L);
    }

}
