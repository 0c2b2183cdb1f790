/*
 * Checks, for each customer, whether the emblem templates copied from a contract still match it.
 * Each stage's rows come from PDContractEmbTemp and are built from an earlier stage's rows. Prices
 * and lines come from the template rows, and line prices and colors come from the line rows.
 * ContractCompliancyHelper compares each stage, and the first stage that fails ends the work for
 * that customer.
 */
package obvatia.bl.contract;

import static obvatia.bl.contract.ContractCompliancyHelper.isCompliant;
import static obvatia.bl.contract.ContractCompliancyHelper.isPriceCompliant;
import static obvatia.bl.contract.ContractCompliancyHelper.outputEntityList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.dal.contract.PDContractEmbTemp;
import obvatia.exceptions.ServerArchipelException;

/**
 * Prototype scope gives each lookup from the Spring container its own instance.
 */
@Service
@Scope("prototype")
public class ContractCompliancyEmblemTemplateProcessing implements MethodObject {

	protected final Logger logger = LogManager.getLogger();

	private PDContractEmbTemp pdContractEmbTemp;

	/**
	 * Compares the customers' emblem templates with the contract's: templates, template prices,
	 * template lines, line prices and embroidery colors, in that order. The result holds per
	 * customer with templates the text of the first stage that failed, or an empty string.
	 */
	public Map<Long, String> checkContractCompliancy(long contractID, List<Long> customerIds) throws ServerArchipelException {
		Map<Long, String> result = new HashMap<>();
		// Customers missing from this map get no entry in the result.
		Map<Long, List<Map<String, ContractCompliancyHelper.ContractPair>>> etByCustomer = pdContractEmbTemp.collectCompliancyEntityEmblemTemplate(contractID,
				customerIds);
		for (Map.Entry<Long, List<Map<String, ContractCompliancyHelper.ContractPair>>> entry : etByCustomer.entrySet()) {
			List<Map<String, ContractCompliancyHelper.ContractPair>> etList = entry.getValue();
			// A customer with no templates gets no entry at all, which is different from the empty
			// string that marks a customer who passed.
			if (etList.isEmpty()) {
				continue;
			}
			// The same builder is used by all stages. The helper appends only at the first
			// difference and then returns false, so the builder holds at most one message.
			StringBuilder failed = new StringBuilder();
			// Storing the empty string first means a customer who passes all five stages still
			// appears in the result.
			result.put(entry.getKey(), failed.toString());
			logger.debug(outputEntityList("ET", etList));
			if (!isCompliant(etList, ContractCompliancyHelper.ComponentGroup.ET, failed)) {
				result.put(entry.getKey(), failed.toString());
				// Later stages are skipped because their rows are built from rows that have just
				// failed.
				continue;
			}
			// Only the price in effect today is compared on each side. For start dates of one past
			// day and one future day, index 0 is used.
			List<Map<String, ContractCompliancyHelper.ContractPair>> etpList = pdContractEmbTemp.collectCompliancyEntityEmblemTemplatePrice(etList);
			logger.debug(outputEntityList("ETprice", etpList));
			if (!isPriceCompliant(etpList, ContractCompliancyHelper.ComponentGroup.ET, failed)) {
				result.put(entry.getKey(), failed.toString());
				continue;
			}
			List<Map<String, ContractCompliancyHelper.ContractPair>> etlList = pdContractEmbTemp.collectCompliancyEntityEmblemTemplateLine(etList);
			logger.debug(outputEntityList("ETline", etlList));
			if (!isCompliant(etlList, ContractCompliancyHelper.ComponentGroup.ET, failed)) {
				result.put(entry.getKey(), failed.toString());
				continue;
			}
			List<Map<String, ContractCompliancyHelper.ContractPair>> etlpList = pdContractEmbTemp.collectCompliancyEntityEmblemTemplateLinePrice(etlList);
			logger.debug(outputEntityList("ETLprice", etlpList));
			if (!isPriceCompliant(etlpList, ContractCompliancyHelper.ComponentGroup.ET, failed)) {
				result.put(entry.getKey(), failed.toString());
				continue;
			}
			// Colors, like line prices, are collected from the line rows.
			List<Map<String, ContractCompliancyHelper.ContractPair>> ecList = pdContractEmbTemp.collectCompliancyEntityEmbroideryColor(etlList);
			logger.debug(outputEntityList("ETLcolor", ecList));
			if (!isCompliant(ecList, ContractCompliancyHelper.ComponentGroup.ET, failed)) {
				result.put(entry.getKey(), failed.toString());
			}
		}
		return result;
	}
}
