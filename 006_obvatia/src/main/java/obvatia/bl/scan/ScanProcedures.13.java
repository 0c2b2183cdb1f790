package obvatia.bl.scan;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.cache.CacheManager;
import obvatia.dal.Transaction;
import obvatia.dto.DTORagInBatchMultiple;
import obvatia.dto.ResidualValueAmtPerc;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ScanProcedures extends ScanProcesses {

	private boolean hasUNFCUSTOM;
		
	
	public void ragStockItems(ReasonCode adjustmentReason, RagReason ragReason, UniqueItem uniqueItem)
			throws ServerArchipelException {

		// The fixed info is rebuilt from the database for this ID, replacing whatever was attached
		// to the item. The reason code is set only after the load, so the load cannot overwrite
		// it.
		UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
		uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
		pdUniqueItemFixedInfo.load(uniqueItem.getUniqueItemFixedInfo());
		uniqueItem.getUniqueItemFixedInfo().setReasonCode(adjustmentReason);

		// load stockroom location info
		if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
			pdStockRoomLocation.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());

		uniqueItem.setAllUniqueItemModifications(pdUniqueItem.loadAllModifications(uniqueItem.getID()));
		// The item is handled as non-standard size whenever isStockWithStandardSize is false.
		ragUniqueItemFromStock(true, uniqueItem, ragReason, !uniqueItem.isStockWithStandardSize(), false, null);
	}

	public void ragPoolItems(ReasonCode adjustmentReason, RagReason ragReason, UniqueItem uniqueItem,
			List<Flag> flagsFromCache) throws ServerArchipelException {

		// residual value is calculated on the current date
		Date calculationDate = Date.valueOf(LocalDate.now());
		// The result is read by position: fillReturnToStockUIPo expects the ProductListPerCustomer
		// at index 2.
		ArrayList normValueAndResValue = determineResidualValue(uniqueItem,
				calculationDate);

		uniqueItem.getUniqueItemFixedInfo().setReasonCode(adjustmentReason);
		// The first flag marks the item as not coming from stock and the second as a rag. -1L
		// passes no specific ID through to ragUniqueItem.
		ragUniqueItem(false, true, fillReturnToStockUIPo(uniqueItem, false, normValueAndResValue), ragReason, -1L, false,
				flagsFromCache);
	}

	public void ragNonPoolItemsMulti(List<DTORagInBatchMultiple> dtoList, ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, List<Flag> flagsFromCache) throws ServerArchipelException {
		// Object caching is switched on for the whole batch and switched off only after the last
		// item. stopCaching is not in a finally block, so an exception from any item leaves
		// caching active.
		Transaction.startCaching(CacheManager.OBJECTS);
		showMessage(proxyPL, logProcessing, "Processing rag for " + dtoList.size() + " items...");
		for (DTORagInBatchMultiple x : dtoList) {
			ragNonPoolItems(x.getAdjustmentReason(), x.getRagReason(), x.getUniqueItem(), x.getNonUniqueItem(), x.getCustomer(),x.isCreateWearerGarmBudgetTrans(), x.getCrtProduct(), x.getCrtSizeDefinition(), x.getCrtWEmp(), x.isAssigned(), x.isReturned(), x.isNotDelivered(),x.isInvalidStay(), flagsFromCache);
			showMessage(proxyPL, logProcessing, x.getMessageToDisplay());
		}
		Transaction.stopCaching();
	}
	
	public void ragNonPoolItems(ReasonCode adjustmentReason, RagReason ragReason, UniqueItem uniqueItem, NonUniqueItem nonUniqueItem,
			Customer customer, boolean createWearerGarmBudgetTrans, Product crtProduct, SizeDefinition crtSizeDefinition, WearerEmployment crtWEmp,
			boolean assigned, boolean returned, boolean notDelivered, boolean invalidStay, List<Flag> flagsFromCache) throws ServerArchipelException {
		if (uniqueItem instanceof UniqueItemNonPool) {
			// A unique non-pool item that is assigned, returned, not delivered or has an invalid
			// stay is skipped without any message. Only the non-unique branch below ignores these
			// flags.
			if (!assigned && !returned && !notDelivered && !invalidStay) {
				// residual value is calculated on the current date
				Date calculationDate = Date.valueOf(LocalDate.now());
				// The residual value is computed with the item's reason code as it stands, before
				// it is replaced by adjustmentReason below. Swapping these two lines would change
				// the calculation.
				ArrayList normValueAndResValue = determineResidualValue(uniqueItem, uniqueItem.getUniqueItemFixedInfo().getReasonCode(),
				calculationDate);
				uniqueItem.getUniqueItemFixedInfo().setReasonCode(adjustmentReason);
				ragUniqueItem(false, true, fillReturnToStockUIPo(uniqueItem, createWearerGarmBudgetTrans, normValueAndResValue), ragReason, -1L, false,
						flagsFromCache);
			}		
		} else {
			// -1L means no finishing method. It is passed to determineResidualValue unchanged.
			long finID = -1L;
			if (nonUniqueItem.getWearerInventory().getFinishingMethod() != null) {
				finID = nonUniqueItem.getWearerInventory().getFinishingMethod().getID();
			}
			// -1L means no reason code is set on the non-unique item.
			long reasonID = -1L;
			if (nonUniqueItem.getReasonCode() != null) {
				reasonID = nonUniqueItem.getReasonCode().getID();
			}
			// residual value from the issue date until today
			Date dateFrom = nonUniqueItem.getIssueDate();
			Date dateTo = Date.valueOf(LocalDate.now());
			// The customer, WearerInventory, product and size must all be non-null here. Only the
			// finishing method and reason code are allowed to be null.
			ArrayList normValueAndResValue = determineResidualValue(customer.getID(), nonUniqueItem.getWearerInventory().getProduct().getID(),
					nonUniqueItem.getWearerInventory().getSizeDefinition().getID(), finID, reasonID, dateFrom, dateTo);
			// Index 0 holds the norm lifetime as an Integer and index 1 the calculated percentage
			// as a Double. A different element type or order fails here with a ClassCastException.
			int normLifeTime = (Integer) normValueAndResValue.get(0);
			double calculatedPercentage = (Double) normValueAndResValue.get(1);

			ArrayList nonUniqueItems = new ArrayList();
			nonUniqueItems.add(nonUniqueItem);

			ReturnToStockNonUIPO dto = new ReturnToStockNonUIPO();
			dto.setNonUniqueItems(nonUniqueItems);
			dto.setProductID(crtProduct.getID());
			dto.setSizeID(crtSizeDefinition.getID());
			dto.setCustomerID(customer.getID());
			dto.setDefaultBUID(customer.getDefaultBU().getID());
			dto.setDipID(crtWEmp.getDistributionPoint().getID());
			dto.setWEmplID(crtWEmp.getID());
			dto.setCalculatedPercentage(calculatedPercentage);
			// The entered percentage starts equal to the calculated one, so the rag uses the
			// calculated residual value unless something later changes it.
			dto.setEnteredPercentage(new ResidualValueAmtPerc(calculatedPercentage));
			dto.setNormLifeTime(normLifeTime);
			dto.setCreateWearerGarmBudgetTrans(createWearerGarmBudgetTrans);
			dto.setReasonCode(adjustmentReason);
			
			ragNonUniqueItem(dto, ragReason, false);
		}

	}

	private ReturnToStockUIPO fillReturnToStockUIPo(UniqueItem uniqueItem, boolean createWearerGarmBudgetTrans,
			ArrayList normValueAndResValue) {

		ReturnToStockUIPO dto = fillReturntoStockUIPoMinimal(uniqueItem, normValueAndResValue);
		
		ProductListPerCustomer plpc = (ProductListPerCustomer) normValueAndResValue.get(2);
		dto.setPLPC(plpc);
		// Every unique-item rag from this class uses transaction type 3.
		dto.setTransactionType(3);
		
		dto.setCreateWearerGarmBudgetTrans(createWearerGarmBudgetTrans);
		
		return dto;
	}
	
	/**
	 * An item's stay is invalid when an explicit list of stays is given and does not contain it.
	 * With no list, it is invalid only when settingRagInBatchStay is 1 and the stay is not flagged
	 * for rag in batch. A null item or a null stay always counts as valid.
	 */
	private static boolean hasUniqueItemInvalidStay(ArrayList stays, UniqueItem uniqueItem, int settingRagInBatchStay) {
		// stay of the item is not allowed
		if (uniqueItem != null) {
			if (uniqueItem.getStay() != null) {
				// Stays are matched by equals against the list elements.
				if ((stays != null && !stays.contains(uniqueItem.getStay()))
						|| (settingRagInBatchStay == 1 && stays == null && !uniqueItem.getStay().isIncludedRagInBatch()))
					return true;
			}
		}
		return false;
	}
	
	private static boolean isUniqueItemNotDelivered(UniqueItem uniqueItem){
		if (uniqueItem != null) {
			if (uniqueItem.isNotDelivered()){
				return true;
			}
		}
		return false;
		
	}

	private boolean isUniqueItemReturned(UniqueItem uniqueItem, boolean includeReturned) throws ServerArchipelException {
		// returned items are excluded unless includeReturned is set
		if (uniqueItem != null && uniqueItem.getStatus() != null) {
			// The item counts as returned only when its status equals the one loaded for code
			// "70". A null status never counts as returned.
			if (!includeReturned && uniqueItem.getStatus().equals(getStatus("70")))
				return true;
		}
		return false;
	}

	private boolean isUniqueItemAssigned(UniqueItem uniqueItem, boolean includeAssigned) throws ServerArchipelException {
		// assigned items are excluded unless includeAssigned is set
		if (uniqueItem != null && uniqueItem.getStatus() != null) {
			// The item counts as assigned only when its status equals the one loaded for code
			// "30".
			if (!includeAssigned && uniqueItem.getStatus().equals(getStatus("30")))
				return true;
		}
		return false;
	}
	
	private String getProductDescription(UniqueItem ui){
		String productDescription = "";
		// This falls back to an empty string when no description exists in the session's current
		// language.
		if (ui.getProduct().getDescription(this.getSession().getCurrentLanguage()) != null)
			productDescription = ui.getProduct().getDescription(this.getSession().getCurrentLanguage()).getDescription();
		
		return productDescription;
	}
	
	/**
	 * Null lists add nothing to the count, but they are still counted in a UNF test run even
	 * though nothing is printed.
	 */
	private long printNotRaggedSummary(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
					List<UniqueItem> assignedItems, List<UniqueItem> returnedItems, List<UniqueItemPool> notDeliveredItems, List<UniqueItem> invalidStayItems, boolean testRun) {
		if (!isUNFTestRun(testRun)){
			printAssignedItems(assignedItems, proxyPL, logProcessing);
			printReturnedItems(returnedItems, proxyPL, logProcessing);
			printNotDeliveredItems(notDeliveredItems, proxyPL, logProcessing);
			printInvalidStayItems(invalidStayItems, proxyPL, logProcessing, true);
		}
		
		long totalNotRagged = 0L;
		if (assignedItems != null)
			totalNotRagged += assignedItems.size();
		if (returnedItems != null)
			totalNotRagged += returnedItems.size();
		if (notDeliveredItems != null)
			totalNotRagged += notDeliveredItems.size();
		if (invalidStayItems != null)
			totalNotRagged += invalidStayItems.size();
		
		return totalNotRagged;
	}
	
	// in a UNF test run the title is not printed here but returned, to be printed with the first wearer total
	private String printlineCustomerTitle(final ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Customer customer, boolean testRun){
		// In a UNF test run the title is returned instead of printed, so that customers with
		// nothing ragged produce no output. Outside a test run this returns null.
		String msgCustomer = res.getString("msgSPCustomer") + ": " + customer.getNumber() + " " + customer.getName();
		if (!isUNFTestRun(testRun)){
			showMessage(proxyPL, logProcessing, msgCustomer);
			msgCustomer = null;
		}
		return msgCustomer;
	}
	
	private void printlineCustomerTotal(final ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, int ssRAGINBATCHEXTRALOG, Customer customer, long totalRagged, long totalNotRagged, boolean testRun){
		// In a UNF test run a customer with nothing ragged is left out of the log entirely.
		if (isUNFTestRun(testRun) && totalRagged == 0)
			return;
		
		String msg = res.getString("msgSPTotalCustomer") + " " + customer.getNumber() + " " + res.getString("msgSPRagged") + ": " + totalRagged;
		// The not-ragged count is added only when the extra-log setting is exactly 1.
		if (ssRAGINBATCHEXTRALOG == 1){
			msg += " " + res.getString("msgSPNotRagged") + ": " + totalNotRagged;
		}
		showMessage(proxyPL, logProcessing, msg);
	}
	
	/**
	 * This returns true only when a line was printed. A non-null msgCustomer is printed first,
	 * which gives a deferred customer title its first chance to appear.
	 */
	private boolean printlineWearerTotal(final ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Wearer wearer, int ssRAGINBATCHEXTRALOG, long totalRagged, long totalNotRagged, boolean testRun, String msgCustomer){
		if (isUNFTestRun(testRun) && totalRagged == 0)
			return false;
		
		if (msgCustomer != null)
			showMessage(proxyPL, logProcessing, msgCustomer);
		
		String msg = "  " + res.getString("msgSPTotalWearer") + " " + wearer.getWearerNumber() + " " + wearer.getFullName() + " " + res.getString("msgSPRagged") + ": " + totalRagged;
		if (ssRAGINBATCHEXTRALOG == 1){
			msg += " " + res.getString("msgSPNotRagged") +": " + totalNotRagged;
		}
		showMessage(proxyPL, logProcessing, msg);
		return true;
	}
	
	/**
	 * The test-run behaviour applies only when hasUNFCUSTOM is also set. This field is never
	 * assigned in this class.
	 */
	private boolean isUNFTestRun(boolean testRun){
		return (hasUNFCUSTOM && testRun);   
	}
		
	private void printAssignedItems(List<UniqueItem> assignedItems, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing) {
		String msg = "";
		if (assignedItems != null) {
			msg = "    " + res.getString("msgNotRaggedAssigned"); 
			showWarningMessage(proxyPL, logProcessing, msg);
			// The column widths are 10, 20, 8, 30, 8 and 10. Each row below must pad with the same
			// widths so it lines up under this header.
			msg = (("    " + ABSStringUtils.rightPad(res.getString("msgSPWearer"), 10, ' ')) + " "
					+ ABSStringUtils.rightPad(res.getString("msgIDCode"), 20, ' ') + " " +
					ABSStringUtils.rightPad(res.getString("msgProduct"), 8, ' ') + " "
					+ ABSStringUtils.rightPad(res.getString("Product_Description"), 30, ' ') + " "
					+ ABSStringUtils.rightPad(res.getString("msgSizeCode"), 8, ' ') + " " +
					ABSStringUtils.rightPad(res.getString("msg_repl_End_Date"), 10, ' '));
			showWarningMessage(proxyPL, logProcessing, msg);
			for (final Iterator it = assignedItems.iterator(); it.hasNext();) {
				UniqueItem po = (UniqueItem) it.next();
				// Only non-pool items print a row. Pool items in this list appear in neither the
				// header count nor any row.
				if (po instanceof UniqueItemNonPool){
					UniqueItemNonPool ui = (UniqueItemNonPool) po; 
					{
					 msg = (("    " + ABSStringUtils.rightPad("" + ui.getWearerEmployment().getWearer().getWearerNumber(),
								10, ' ')) + " "
								+ ABSStringUtils.rightPad(ui.getPrimaryID(), 20, ' ') + " "
								+ ABSStringUtils.rightPad(ui.getProduct().getCode(), 8, ' ') + " "
								+ ABSStringUtils.rightPad(getProductDescription(ui), 30, ' ') + " "
								+ ABSStringUtils.rightPad(ui.getSizeDefinition().getCode(),8, ' ') + " " +
								ABSDateUtils.getDefaultDateFormat().format(ui.getUniqueItemFixedInfo().getEndDateFullRent()));
								showWarningMessage(proxyPL, logProcessing, msg);
					}
				}
			}
		}
	}
	
	private void printNotDeliveredItems(List<UniqueItemPool> notDeliveredItems, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing) {
		String msg = "";
		if (notDeliveredItems != null) {
			msg = "    " + res.getString("msgNotRaggedNotDelivered"); 
			showWarningMessage(proxyPL, logProcessing, msg);
			msg = (("    " + ABSStringUtils.rightPad(res.getString("msgSPWearer"), 10, ' ')) + " "
					+ ABSStringUtils.rightPad(res.getString("msgIDCode"), 20, ' ') + " " +
					ABSStringUtils.rightPad(res.getString("msgProduct"), 8, ' ') + " "
					+ ABSStringUtils.rightPad(res.getString("Product_Description"), 30, ' ') + " "
					+ ABSStringUtils.rightPad(res.getString("msgSizeCode"), 8, ' ') + " " +
					ABSStringUtils.rightPad(res.getString("msgScanDate"), 10, ' '));
			showWarningMessage(proxyPL, logProcessing, msg);
			
			for (final Iterator it = notDeliveredItems.iterator(); it.hasNext();) {
				UniqueItem po = (UniqueItem) it.next();
				// The list is typed as pool items, yet only UniqueItemNonPool entries are printed
				// here.
				if (po instanceof UniqueItemNonPool){
					UniqueItemNonPool ui = (UniqueItemNonPool) po; 
					{
					 msg = (("    " + ABSStringUtils.rightPad("" + ui.getWearerEmployment().getWearer().getWearerNumber(),
								10, ' ')) + " "
								+ ABSStringUtils.rightPad(ui.getPrimaryID(), 20, ' ') + " "
								+ ABSStringUtils.rightPad(ui.getProduct().getCode(), 8, ' ') + " "
								+ ABSStringUtils.rightPad(getProductDescription(ui), 30, ' ') + " "
								+ ABSStringUtils.rightPad(ui.getSizeDefinition().getCode(),8, ' ') + " " +
								ABSDateUtils.getDefaultDateFormat().format(ui.getLastScanDate()));
								showWarningMessage(proxyPL, logProcessing, msg);
					}
				}
			}
		}
	}
	
	private void printInvalidStayItems(List<UniqueItem> invalidStayItems, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, boolean nonPool) {
		String msg = "";
		if (invalidStayItems != null) {
			msg = "    " + res.getString("msgNotRaggedInvalidStay"); 
			showWarningMessage(proxyPL, logProcessing, msg);
			msg = "    ";
			// Pool items have no wearer, so the wearer column is included in the header only for
			// non-pool output. Callers that mix both kinds in one list get misaligned rows.
			if (nonPool)
				msg += ABSStringUtils.rightPad(res.getString("msgSPWearer"), 10, ' ') + " ";
			msg += ABSStringUtils.rightPad(res.getString("msgIDCode"), 20, ' ') + " " +
			ABSStringUtils.rightPad(res.getString("msgProduct"), 8, ' ') + " "
			+ ABSStringUtils.rightPad(res.getString("Product_Description"), 30, ' ') + " "
			+ ABSStringUtils.rightPad(res.getString("msgSizeCode"), 8, ' ') + " " +
			ABSStringUtils.rightPad(res.getString("msgStay"), 30, ' ');
			showWarningMessage(proxyPL, logProcessing, msg);
			for (final Iterator it = invalidStayItems.iterator(); it.hasNext();) {
				UniqueItem po = (UniqueItem) it.next();
				if (po instanceof UniqueItemNonPool){
					UniqueItemNonPool ui = (UniqueItemNonPool) po;
					String stayDesc = "";
					// A missing description in the current language falls back to the factory
					// description.
					if (ui.getStay().getDescription(this.getSession().getCurrentLanguage()) != null)
						stayDesc = ui.getStay().getDescription(this.getSession().getCurrentLanguage()).getDescription();
					else
						stayDesc = ui.getStay().getFactoryDescription(); 
					{
					 msg = (("    " + ABSStringUtils.rightPad("" + ui.getWearerEmployment().getWearer().getWearerNumber(),
								10, ' ')) + " "
								+ ABSStringUtils.rightPad(ui.getPrimaryID(), 20, ' ') + " "
								+ ABSStringUtils.rightPad(ui.getProduct().getCode(), 8, ' ') + " "
								+ ABSStringUtils.rightPad(getProductDescription(ui), 30, ' ') + " "
								+ ABSStringUtils.rightPad(ui.getSizeDefinition().getCode(),8, ' ') + " " +
								ABSStringUtils.rightPad(stayDesc, 30, ' '));
								showWarningMessage(proxyPL, logProcessing, msg);
					}
				} else {
					// Any element that is not non-pool is cast to UniqueItemPool. An element of
					// another UniqueItem subtype throws a ClassCastException.
					UniqueItemPool ui = (UniqueItemPool) po;
					msg = (("    " + ABSStringUtils.rightPad(ui.getPrimaryID(), 20, ' ') + " "
							+ ABSStringUtils.rightPad(ui.getProduct().getCode(), 8, ' ') + " "
							+ ABSStringUtils.rightPad(getProductDescription(ui), 30, ' ') + " "
							+ ABSStringUtils.rightPad(ui.getSizeDefinition().getCode(),8, ' ') + " " +
							ABSStringUtils.rightPad("" + ui.getStay().getFactoryDescription(), 30, ' ')));
							showWarningMessage(proxyPL, logProcessing, msg);
				}
			}
		}
	}
	
	private void printReturnedItems(List<UniqueItem> returnedItems, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing) {
		String msg = "";
		if (returnedItems != null) {
			msg = "    " + res.getString("msgNotRaggedReturned"); 
			showWarningMessage(proxyPL, logProcessing, msg);
			msg = (("    " + ABSStringUtils.rightPad(res.getString("msgSPWearer"), 10, ' ')) + " "
					+ ABSStringUtils.rightPad(res.getString("msgIDCode"), 20, ' ') + " " +
					ABSStringUtils.rightPad(res.getString("msgProduct"), 8, ' ') + " "
					+ ABSStringUtils.rightPad(res.getString("Product_Description"), 30, ' ') + " "
					+ ABSStringUtils.rightPad(res.getString("msgSizeCode"), 8, ' ') + " " +
					ABSStringUtils.rightPad(res.getString("msg_repl_End_Date"), 10, ' '));
			showWarningMessage(proxyPL, logProcessing, msg);
			for (final Iterator it = returnedItems.iterator(); it.hasNext();) {
				UniqueItem po = (UniqueItem) it.next();
				if (po instanceof UniqueItemNonPool){
					UniqueItemNonPool ui = (UniqueItemNonPool) po; 
					{
					 msg = (("    " + ABSStringUtils.rightPad("" + ui.getWearerEmployment().getWearer().getWearerNumber(),
								10, ' ')) + " "
								+ ABSStringUtils.rightPad(ui.getPrimaryID(), 20, ' ') + " "
								+ ABSStringUtils.rightPad(ui.getProduct().getCode(), 8, ' ') + " "
								+ ABSStringUtils.rightPad(getProductDescription(ui), 30, ' ') + " "
								+ ABSStringUtils.rightPad(ui.getSizeDefinition().getCode(),8, ' ') + " " +
								ABSDateUtils.getDefaultDateFormat().format(ui.getUniqueItemFixedInfo().getEndDateFullRent()));
								showWarningMessage(proxyPL, logProcessing, msg);
					}
				}
			}
		}
	}
}
