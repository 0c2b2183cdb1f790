/*
 * Compares a customer's wearer-function setup with its contract in four stages: wearer functions,
 * their default prices, standard inventory lines, and those lines' default prices.
 * checkContractCompliancy only reports, per customer, the failure text of the first stage that
 * fails. updateCompliancyWearerFunction runs the same stages for one customer and repairs every
 * stage that fails. Each stage's lists come from the persistence objects held in the fields. The
 * two price stages derive from the wearer-function list and the inventory list, so the stages must
 * run in this order.
 */
package obvatia.bl.contract;

import static obvatia.bl.contract.ContractCompliancyHelper.findCurrentDateIndex;
import static obvatia.bl.contract.ContractCompliancyHelper.isCompliant;
import static obvatia.bl.contract.ContractCompliancyHelper.isPriceCompliant;
import static obvatia.bl.contract.ContractCompliancyHelper.outputEntityList;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.DefaultWearerInvPrice;
import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.StandardInventory;
import obvatia.bl.garment.WearerFunction;
import obvatia.dal.contract.PDContractStdInventory;
import obvatia.dal.garment.PDDefaultWearerInvPrice;
import obvatia.dal.garment.PDDefaultWearerPrice;
import obvatia.dal.garment.PDStandardInventory;
import obvatia.dal.garment.PDWearerFunction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes the Spring container create a new instance each time this bean is
 * requested.
 */
@Service
@Scope("prototype")

public class ContractCompliancyWearerFunctionProcessing implements MethodObject {

    protected final Logger logger = LogManager.getLogger();

    //~ Methods ----------------------------------------------------------------

    /**
     * check contract compliancy for wearer function entities
     *
     * @return  all wearer function compliancy out of sync related to global
     *          contract
     */

    public Map<Long, String> checkContractCompliancy(long contractID, List<Long> customerIds) throws ServerArchipelException {
        logger.debug(">");
        logger.debug(">wf>");
        // Maps customer id to failure text; customers whose collected list is empty get no entry
        // at all.
        Map<Long, String> map = new HashMap<>();

        // Groups the contract-versus-customer column pairs by customer id, one map per
        // wearer-function row.
        Map<Long, List<Map<String, ContractCompliancyHelper.ContractPair>>> wfListByCustIdMap = pdWearerFunction
                .collectCompliancyEntityWearerFunction(contractID, customerIds);
        for (Map.Entry<Long, List<Map<String, ContractCompliancyHelper.ContractPair>>> entry :wfListByCustIdMap.entrySet()){
            long customerId = entry.getKey();
            logger.debug(">wf>> CUSTOMERID [ {} ]", customerId);
            List<Map<String, ContractCompliancyHelper.ContractPair>> wfList = entry.getValue();
            StringBuilder compliancyFailedOutput = new StringBuilder();
            // A customer with no wearer-function rows has nothing to compare and is left out of
            // the result.
            if (wfList.isEmpty()) {
                continue;
            }
            logger.debug(outputEntityList("WF", wfList));
            // The first failing stage stores the builder's text and skips the remaining stages,
            // since the later lists are derived from rows that already disagree.
            if (!isCompliant(wfList, ContractCompliancyHelper.ComponentGroup.WF, compliancyFailedOutput)) {
                map.put(customerId, compliancyFailedOutput.toString());
                continue;
            }

            // Default wearer prices are collected from the wearer-function rows, so this stage is
            // only reached when those rows comply.
            List<Map<String, ContractCompliancyHelper.ContractPair>> dwpList = pdWearerFunction.collectCompliancyEntityDefaultWearerPrice(wfList);
            logger.debug(outputEntityList("DWprice", dwpList));
            if (!isPriceCompliant(dwpList, ContractCompliancyHelper.ComponentGroup.WF, compliancyFailedOutput)) {
                map.put(customerId, compliancyFailedOutput.toString());
                continue;
            }
            // Inventory lines are also keyed by the wearer-function rows, not by the price list.
            List<Map<String, ContractCompliancyHelper.ContractPair>> sdiList =
                    pdWearerFunction.collectCompliancyEntityStandardInventory(wfList);

            logger.debug(outputEntityList("SDinventory", sdiList));
            if (!isCompliant(sdiList, ContractCompliancyHelper.ComponentGroup.WF, compliancyFailedOutput)) {
                map.put(customerId, compliancyFailedOutput.toString());
                continue;
            }
            // Inventory-line prices are derived from the inventory rows, so this stage depends on
            // the inventory stage having passed.
            List<Map<String, ContractCompliancyHelper.ContractPair>> dwipList =
                    pdWearerFunction.collectCompliancyEntityDefaultWearerInvPrice(sdiList);

            logger.debug(outputEntityList("DWIprice", dwipList));
            if (!isPriceCompliant(dwipList, ContractCompliancyHelper.ComponentGroup.WF, compliancyFailedOutput)) {
                map.put(customerId, compliancyFailedOutput.toString());
                continue;
            }
            // All four stages passed, so the customer still gets an entry holding whatever the
            // builder contains.
            map.put(customerId, compliancyFailedOutput.toString());
        }
        // Logged once after the loop, whether or not any failures were recorded.
        logger.debug("!!! OK Complied !!! ");
        return map;
    }

    /**
     * Unlike the check, each stage is repaired and the method continues to the next stage. The
     * shared builder collects failure text that is never returned.
     */
    public void updateCompliancyWearerFunction(long contractID, long customerID, ContractCustomer contractCustomer) throws ServerArchipelException {

        StringBuilder compliancyFailedOutput = new StringBuilder();

        List<Map<String, ContractCompliancyHelper.ContractPair>> wfList = pdWearerFunction.collectCompliancyEntityWearerFunction(contractID, Arrays.asList(customerID)).get(customerID);
        if (!isCompliant(wfList, ContractCompliancyHelper.ComponentGroup.WF, compliancyFailedOutput)) {
             // Wearer-function rows are repaired by the persistence object itself, while the other
             // three stages use the private update methods below.
             pdWearerFunction.updateCompliancyForWearerFunction(wfList);
        }

        // Derived from the same wfList collected before the repair above, so later stages are
        // keyed by those rows.
        List<Map<String, ContractCompliancyHelper.ContractPair>> dwpList = pdWearerFunction.collectCompliancyEntityDefaultWearerPrice(wfList);
        if (!isPriceCompliant(dwpList, ContractCompliancyHelper.ComponentGroup.WF, compliancyFailedOutput)) {
            updateCompliancyEntityDefaultWearerPrice(dwpList);
        }
        List<Map<String, ContractCompliancyHelper.ContractPair>> sdiList =
                pdWearerFunction.collectCompliancyEntityStandardInventory(wfList);
        if (!isCompliant(sdiList, ContractCompliancyHelper.ComponentGroup.WF, compliancyFailedOutput)) {
            updateCompliancyEntityStandardInventory(sdiList, contractCustomer);
        }
        List<Map<String, ContractCompliancyHelper.ContractPair>> dwipList =
                pdWearerFunction.collectCompliancyEntityDefaultWearerInvPrice(sdiList);
        if (!isPriceCompliant(dwipList, ContractCompliancyHelper.ComponentGroup.WF, compliancyFailedOutput)) {
            updateCompliancyEntityDefaultWearerInvPrice(dwipList);
        }

    }

    /**
     * For each inventory-line price row, findCurrentDateIndex picks an index in the customer's and
     * the contract's start-date lists, with -1 meaning no current entry. Contract current but
     * customer not: add the contract price. Customer current but contract not: delete all of the
     * line's prices. Both current with unequal prices: update. Both -1, or equal prices: nothing
     * changes.
     */
    private void updateCompliancyEntityDefaultWearerInvPrice(List<Map<String, ContractCompliancyHelper.ContractPair>> dwipList) throws ServerArchipelException {

        for (Map<String, ContractCompliancyHelper.ContractPair> compliancyMap : dwipList) {
            // A STANDARDINVENTORY value of -1 means the customer has no such inventory line, so
            // there is nothing to attach prices to.
            if ((Long) compliancyMap.get(ContractCompliancyHelper.STANDARDINVENTORY).getValue() == -1) {
                continue;
            }
            List<Double> priceValues = (List<Double>) compliancyMap.get("PRICE").getValue();
            List<Double> priceContractValues = (List<Double>) compliancyMap.get("PRICE").getContractValue();
            // Prices and start dates are parallel lists, so the date index also selects the price,
            // e.g. dates [d0, d1] with index 1 selects price 1.
            int currPriceIdx =  findCurrentDateIndex((List<Date>) compliancyMap.get("STARTDATE").getValue());
            int currContractPriceIdx = findCurrentDateIndex((List<Date>) compliancyMap.get("STARTDATE").getContractValue());

            if (currPriceIdx == -1 && currContractPriceIdx != -1) {
                addPriceToWearerFunctionInvLine(compliancyMap, priceContractValues, currContractPriceIdx);
            } else if (currPriceIdx != -1 && currContractPriceIdx == -1) {
                deletePricesFromWearerFunctionInvLine(compliancyMap);
            } else if (currPriceIdx != -1 && currContractPriceIdx != -1 &&
                    !priceValues.get(currPriceIdx).equals(priceContractValues.get(currContractPriceIdx))) {
                // The update identifies the existing row by line id, old price and old start date,
                // and writes the contract price into it.
                long etID = (Long) compliancyMap.get(ContractCompliancyHelper.STANDARDINVENTORY).getValue();
                pdDefaultWearerInvPrice.updatePriceForWearerFunctionInvLineandStartDate(priceContractValues.get(currContractPriceIdx),
                        priceValues.get(currPriceIdx), ((List<Date>) compliancyMap.get("STARTDATE").getValue()).get(currPriceIdx), etID);
            }

        }
    }

    /**
     * Creates a single price row from the contract's current entry, using the contract's own start
     * date rather than today.
     */
    private void addPriceToWearerFunctionInvLine(Map<String, ContractCompliancyHelper.ContractPair> compliancyMap, List<Double> priceContractValues,
            int currContractPriceIdx) throws ServerArchipelException {
        long wfID = (Long) compliancyMap.get(ContractCompliancyHelper.STANDARDINVENTORY).getValue();
        DefaultWearerInvPrice wfp = new DefaultWearerInvPrice();
        wfp.setStandardInventory(new StandardInventory(wfID));
        wfp.setPrice(priceContractValues.get(currContractPriceIdx));
        wfp.setStartDate(((List<Date>) compliancyMap.get("STARTDATE").getContractValue()).get(currContractPriceIdx));
        pdDefaultWearerInvPrice.create(wfp);
    }

    /**
     * Loads every price of the inventory line and flags each with 'D', so storeAll removes all of
     * them, not only the current one.
     */
    private void deletePricesFromWearerFunctionInvLine(Map<String, ContractCompliancyHelper.ContractPair> compliancyMap) throws ServerArchipelException {
        long siID = (Long) compliancyMap.get(ContractCompliancyHelper.STANDARDINVENTORY).getValue();
        StandardInventory standardinventory = new StandardInventory(siID);
        standardinventory.setDefaultPrices(pdDefaultWearerInvPrice.loadAll(siID));
        standardinventory.getDefaultPrices().stream().forEach((t) -> {
                t.setDbFlag('D');
            });
        pdDefaultWearerInvPrice.storeAll(siID, (ArrayList<DefaultWearerInvPrice>) standardinventory.getDefaultPrices());
    }

    /**
     * Same three-way decision as the inventory-line prices, but keyed by the WEARERFUNCTION id and
     * without skipping -1 rows.
     */
    private void updateCompliancyEntityDefaultWearerPrice(List<Map<String, ContractCompliancyHelper.ContractPair>> dwpList) throws ServerArchipelException {
        for (Map<String, ContractCompliancyHelper.ContractPair> compliancyMap : dwpList) {
            List<Double> priceValues = (List<Double>) compliancyMap.get("PRICE").getValue();
            List<Double> priceContractValues = (List<Double>) compliancyMap.get("PRICE").getContractValue();
            int currPriceIdx =  findCurrentDateIndex((List<Date>) compliancyMap.get("STARTDATE").getValue());
            int currContractPriceIdx = findCurrentDateIndex((List<Date>) compliancyMap.get("STARTDATE").getContractValue());

            if (currPriceIdx == -1 && currContractPriceIdx != -1) {
                addDefaultPriceToWearerFunction(compliancyMap, priceContractValues, currContractPriceIdx);
            } else if (currPriceIdx != -1 && currContractPriceIdx == -1) {
                deletePricesFromWearerFunction(compliancyMap);
            } else if (currPriceIdx != -1 && currContractPriceIdx != -1 &&
                    !priceValues.get(currPriceIdx).equals(priceContractValues.get(currContractPriceIdx))) {
                // Here the id is the wearer function, not an inventory line, so the price table
                // for wearer functions is updated.
                long etID = (Long) compliancyMap.get(ContractCompliancyHelper.WEARERFUNCTION).getValue();
                pdDefaultWearerPrice.updatePriceForWearerFunctionandStartDate(priceContractValues.get(currContractPriceIdx),
                        priceValues.get(currPriceIdx), ((List<Date>) compliancyMap.get("STARTDATE").getValue()).get(currPriceIdx), etID);
            }
        }
    }

    /**
     * Removes all default prices of the wearer function by flagging each loaded row 'D' before
     * storeAll.
     */
    private void deletePricesFromWearerFunction(Map<String, ContractCompliancyHelper.ContractPair> compliancyMap) throws ServerArchipelException {
        long wfID = (Long) compliancyMap.get(ContractCompliancyHelper.WEARERFUNCTION).getValue();
        WearerFunction wf = new WearerFunction(wfID);
        wf.setWearerPrices(pdDefaultWearerPrice.loadAll(wfID));
        wf.getWearerPrices().stream().forEach((t) -> {
                t.setDbFlag('D');
            });
        pdDefaultWearerPrice.storeAll(wf.getID(), (ArrayList<DefaultWearerPrice>) wf.getWearerPrices());
    }

    /**
     * Mirrors addPriceToWearerFunctionInvLine for wearer-level prices: one row from the contract's
     * current price and start date.
     */
    private void addDefaultPriceToWearerFunction(Map<String, ContractCompliancyHelper.ContractPair> compliancyMap, List<Double> priceContractValues,
            int currContractPriceIdx) throws ServerArchipelException {
        long wfID = (Long) compliancyMap.get(ContractCompliancyHelper.WEARERFUNCTION).getValue();
        DefaultWearerPrice wfp = new DefaultWearerPrice();
        wfp.setWearerFunction(new WearerFunction(wfID));
        wfp.setPrice(priceContractValues.get(currContractPriceIdx));
        wfp.setStartDate(((List<Date>) compliancyMap.get("STARTDATE").getContractValue()).get(currContractPriceIdx));
        pdDefaultWearerPrice.create(wfp);
    }

    /**
     * Per inventory row, -1 marks the side that lacks the line. Contract only: copy the contract
     * line to the customer. Contract -1: remove the customer line. Both present: overwrite only if
     * a data column differs.
     */
    private void updateCompliancyEntityStandardInventory(List<Map<String, ContractCompliancyHelper.ContractPair>> etlList, ContractCustomer contractCustomer) throws ServerArchipelException {

        for (Map<String, ContractCompliancyHelper.ContractPair> compliancyMap : etlList) {
            boolean shouldUpdate = false;
            long contractStdInventoryID = (Long) compliancyMap.get(ContractCompliancyHelper.STANDARDINVENTORY).getContractValue();
            long stdInventoryID = (Long) compliancyMap.get(ContractCompliancyHelper.STANDARDINVENTORY).getValue();
            long wearerFunctionID = (Long) compliancyMap.get(ContractCompliancyHelper.WEARERFUNCTION).getValue();
            if (contractStdInventoryID != -1 && stdInventoryID == -1) {
                ContractStdInventory cstd = new ContractStdInventory(contractStdInventoryID);
                // The contract line serves as a template: it is loaded, attached to the customer's
                // wearer function, and its prices are loaded too.
                pdContractStdInventory.load(cstd);
                cstd.setWearerFunction(new WearerFunction(wearerFunctionID));
                pdContractStdInventory.loadPrices(cstd);
                if (cstd.getDefaultPrices() != null) {
                    // Flagging the copied prices 'I' makes them insert as new rows along with the
                    // new inventory line.
                    cstd.getDefaultPrices().stream().forEach((p) -> {
                            p.setDbFlag('I');
                        });
                }
                if (cstd.getContractEmbTemp() != null) {
                    // The contract's emblem template is replaced by the customer's corresponding
                    // template before the line is created.
                    long emblemTemplateID = ProcessAddCustomerToContract.getEmblemTemplateCorespondingForContract(cstd.getContractEmbTemp().getCode(), contractCustomer.getCustomer(), cstd.getContractEmbTemp());
                    cstd.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
                }
                pdStandardInventory.create(cstd);
            } else if (contractStdInventoryID == -1) {
                StandardInventory std = new StandardInventory(stdInventoryID);
                std.setWearerFunction(new WearerFunction(wearerFunctionID));
                pdStandardInventory.remove(std);
            } else {
                // Only data columns decide an update; the two id columns are skipped because they
                // name different records on each side.
                for (String column : compliancyMap.keySet()) {
                    if (!ContractCompliancyHelper.WEARERFUNCTION.equals(column) && !ContractCompliancyHelper.STANDARDINVENTORY.equals(column) && !compliancyMap.get(column).isSymetric()) {
                        shouldUpdate = true;
                        break;
                    }
                } if (shouldUpdate) {
                    ContractStdInventory cstd = new ContractStdInventory(contractStdInventoryID);
                    pdContractStdInventory.load(cstd);
                    // Reusing the contract data under the customer's line id makes store overwrite
                    // the existing customer line instead of creating one; prices are not loaded or
                    // copied here.
                    cstd.setID(stdInventoryID);
                    if (cstd.getContractEmbTemp() != null) {
                        long emblemTemplateID = ProcessAddCustomerToContract.getEmblemTemplateCorespondingForContract(cstd.getContractEmbTemp().getCode(), contractCustomer.getCustomer(), cstd.getContractEmbTemp());
                        cstd.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
                    }
                    // The wearer function is set after the template load so the stored line stays
                    // under the customer's wearer function.
                    cstd.setWearerFunction(new WearerFunction(wearerFunctionID));
                    pdStandardInventory.store(cstd);
                }
            }
        }

    }

    //~ Instance fields --------------------------------------------------------

    private PDWearerFunction pdWearerFunction;
    /**
     * Persistence for wearer-level default prices, used by the add, delete and update paths keyed
     * by WEARERFUNCTION.
     */
    private PDDefaultWearerPrice pdDefaultWearerPrice;
    /**
     * Persistence for inventory-line default prices, used by the paths keyed by STANDARDINVENTORY.
     */
    private PDDefaultWearerInvPrice pdDefaultWearerInvPrice;
    /**
     * Creates, stores and removes the customer's own inventory lines.
     */
    private PDStandardInventory pdStandardInventory;
    /**
     * Loads contract inventory lines and their prices, which serve as templates for customer
     * lines.
     */
    private PDContractStdInventory pdContractStdInventory;

}
