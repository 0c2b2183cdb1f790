/*
 * Builds loss-charge invoice lines for garment and non-garment products on direct invoices
 * (doGenerateDirectLines, one plpc at a time) and on periodical invoices
 * (doGeneratePeriodicalLines, over the customer's old plpcs). Each wearer inventory is filtered
 * and given a line subtype from its inactive dates, its decrease inventory and its dummy flag
 * dates. It then either gets a charged line, through createDirectLossInvoiceLine or
 * createPeriodicalLossInvoiceLine, or gets a not-charged line when the customer is not charged for
 * loss. Processed wearer inventories and dummy line references are stored on the shared
 * invoiceEntities, and the periodical filters read them to skip inventories that were already
 * handled. Prices come from getCurrentPrice, scaled by depreciation and loss percentages, and -999
 * is carried through as the marker for a missing price.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.NotChargedInvoiceLine;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.DTONotChargedPeriodicalInvoiceLine;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.rent.InvoiceLineRentalChargeForLostGarments;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.RouteReturnsProcedures;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSDouble;
import obvatia.util.ABSNumberUtils;

import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Generates loss charge invoice lines (direct and periodical) for lines based on plpc.
 */

@Service
@Scope("prototype")
public class InvoiceLineLossCharge_Garments extends AbstractInvoiceLineGenerator_PLPCbased {

   
   /**
    * LOST is the tax group code, and LOST_GARMENT the custom code and description, that
    * createDummyLossLineFormInvoiceLine puts on its dummy line.
    */
   public static final String	LOST  = "LOST";
   public static final String	LOST_GARMENT  = "LOST_GARMENT";
   
   /**
    * DAMAGED and DAMAGED_GARMENT play the same roles for the dummy line built by
    * createDummyDamageLineFormInvoiceLine.
    */
   public static final String	DAMAGED  = "DAMAGED";
   public static final String	DAMAGED_GARMENT  = "DAMAGED_GARMENT";
   
	/**
	 * Counts unique items that carry a given set of flags for one wearer inventory up to a date;
	 * it is used together with pdNonUniqueItem to get replacement and decrease quantities.
	 */
	private PDUniqueItem pdUniqueItem;
    /**
     * Non-unique counterpart of pdUniqueItem. Its count is added to the unique-item count, so 2
     * flagged unique items and 1 flagged non-unique item bill 3.
     */
    private PDNonUniqueItem pdNonUniqueItem;
	/**
	 * Used for module checks and for named integer settings such as ROUTERETURNITEMREDUCTION and
	 * BUDGETPROTECTIONGLPPERC.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	/**
	 * Price lists fetched from invoiceEntities whenever a plpc with size code "*" is handled;
	 * getCurrentPrice searches them for a price that matches the wearer's own size. The field
	 * keeps its value from one plpc to the next until it is reloaded.
	 */
	private ArrayList<PriceListPerCustomer> replacementPriceLists;



   /**
    * Defaults to line type 9 and subtype 35. Type 9 is the type whose definition both the direct
    * and the periodical entry points check before they generate anything.
    */
   InvoiceLineLossCharge_Garments(){
      this(9, 35);
   }

   /**
    * Passes the line type and subtype on to the PLPC-based generator base class.
    */
   InvoiceLineLossCharge_Garments(int invoiceLineType, int invoiceLineSubType){
      super(invoiceLineType, invoiceLineSubType);
   }

   /**
    * Handles one plpc on a direct invoice. Not-charged lines are recorded first, before any of the
    * exit checks below; then each matching old wearer inventory is classified by subtype and
    * charged with one or more loss lines. Wearer inventories that produced a line are dropped from
    * the OLD_WEARERINV collection handed back through reduceDataToProcess.
    */
   @Override
   public void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
      createCustomerNotChargedLossInvoiceLinesForDirectInv(plpc, invoiceHeader);

      // A "*" size code means the price depends on the wearer's actual size, so the replacement
      // price lists are loaded for the size lookup in getCurrentPrice.
      if(plpc.getSizeDefinition().getCode().equals("*")){
         replacementPriceLists = (ArrayList<PriceListPerCustomer>) invoiceEntities.getReplacementPriceList(invoiceHeader);
      }
      
      boolean hasLossInsurance = hasLossInsurance(customer);
	// A warning line is still wanted for an insured customer who is not charged for loss when
	// InsuranceLossWarningSS is 1; this flag keeps such customers from reaching the early return
	// below.
	boolean needsWarningOnLossLine = !customer.isChargeLossCharge() && settingsAndModules.getInsuranceLossWarningSS() == 1 && hasLossInsurance;
      // Nothing is generated in three cases: line type 9 is not defined for this customer; the
      // customer is not charged for loss while the AUSCUSTOM module is off and no warning line is
      // needed; or the merchandise buyout module and customer flag are on and the plpc's
      // allow-return-to-stock value is 4.
      if(!custInvGen.isInvoiceLineTypeDefined(9) ||
            (!customer.isChargeLossCharge() && !hasModule(ABSModules.AUSCUSTOM) && !needsWarningOnLossLine) ||
            // If module MerchandiseBuyoutCharge is enabled and the customer has that function enabled then don't create loss charge invoice lines.  
            (settingsAndModules.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE) && invoiceHeader.getCustomer().getCustomerExtraInfo() != null && invoiceHeader.getCustomer().getCustomerExtraInfo().isMerchandiseBuyoutCharge() && plpc.getAllowReturnToStock() == 4) ) { 
         return; 
      }

      // Old wearer inventories still waiting to be processed for this customer; the loop below may
      // shrink this list.
      ArrayList<WearerInventory> oldWearerInventories = (ArrayList<WearerInventory>)custInvGen.getInitialCollection(CustomerCollection.OLD_WEARERINV);

      /* If plpc has depreciation applicable and depreciation quantity scheme then
       * remove from the first oldwearerinventories the amount  that must be processed additionally
       */
      ArrayList<WearerInventory>wInvLinesDepreciation = oldWearerInventories;
      // For garments (merchandise type 2) with depreciation loss charging and a scheme on the
      // plpc, only the subset returned by pdWearerInventory is processed here. That subset is
      // taken out of the old list, and the reduced list is handed back at once, before any line is
      // built.
      if(plpc.getProduct().getTypeOfMerchandise() == 2 && customer.isDepreciationLossCharge() && plpc.getDepreciationLossScheme() != null){
         wInvLinesDepreciation = (ArrayList<WearerInventory>) pdWearerInventory.getWearerInventoryToInvoiceDepreciationLoss(oldWearerInventories, invoiceHeader.getEndDate(), plpc.getDepreciationLossScheme().getID(), plpc);
         oldWearerInventories.removeAll(wInvLinesDepreciation);
         custInvGen.reduceDataToProcess(CustomerCollection.OLD_WEARERINV, oldWearerInventories);
      }

      // Without the depreciation split this is the old list itself, so a null collection also ends
      // the method here.
      if(wInvLinesDepreciation == null){
         return;
      }

      // An explicit iterator is used so entries can be removed while looping. Without a
      // depreciation split this list is the same object as oldWearerInventories, so removals also
      // shrink the list handed back at the end; after a split, removals only affect the
      // depreciation subset.
      Iterator it = wInvLinesDepreciation.iterator();
      WearerInventory wearerInventory;
      while(it.hasNext()){
         wearerInventory = (WearerInventory)it.next();
         // Cleared before the eligibility test, because shouldWIbeInvoicedForLossCharge subtracts
         // this quantity from the circulating inventory.
         wearerInventory.setLossChargedQty(0);

         // Under max-inventory loss charging, a wearer inventory with nothing in circulation but a
         // positive maximum is still charged; a non-null max loss line, set by
         // createDirectLossInvoiceLine, turns this off. Example: circ 0, max 4 and no max line
         // give true.
         boolean basedOnMax = ((settingsAndModules.getlossChargeInventoryType() == WearerInventory.LOSS_CHARGE_IS_BASED_ON_MAX_INV && wearerInventory.getCircInventory() == 0 && wearerInventory.getMaxInventory() > 0 && (wearerInventory.getLossChargeMaxInvoiceLine() == null)));

         if(!invoiceLineUtilityBean.lineBelongToPLPC(plpc, wearerInventory.getProduct(), wearerInventory.getSizeDefinition(), wearerInventory.getFinishingMethod())) {
            continue;
         }

         // Skipped when nothing is left to charge and the max-inventory rule does not apply, or
         // when the plpc uses billing method 5.
         if(!(shouldWIbeInvoicedForLossCharge(wearerInventory) || basedOnMax) || (plpc.getBillingMethod() == 5)){
            continue;
         }

         // Insured customers get no loss line here unless the insurance loss warning setting is 1.
         if(settingsAndModules.getInsuranceLossWarningSS() != 1 && hasLossInsurance) {
        	 continue;
         }
         
         Date dateInactive = null;
         long invoiceLineSubType = 1L;
         // The default is subtype 1, with separate decrease and replacement lines allowed. A
         // wearer inactive on or before the invoice date switches to subtype 35; otherwise an
         // inactive wearer inventory switches to 36 or 34. Both cases turn off the decrease and
         // replacement split and date the line from the matching inactive date.
         boolean canHaveMultipleLossLines = true;

         // create ONE DIRECT LOSS line even when the wearer has decrease, replacement and inactive inventory

         if(ABSDateUtils.compareSQLDates(wearerInventory.getWearerEmployment().getWearer().getDateInactive(), invoiceHeader.getInvoiceDate()) <= 0){
            dateInactive = wearerInventory.getWearerEmployment().getWearer().getDateInactive();
            invoiceLineSubType = 35L;
            canHaveMultipleLossLines = false;
         }else if(ABSDateUtils.compareSQLDates(wearerInventory.getDateInActive(), invoiceHeader.getInvoiceDate()) <= 0){
            dateInactive = wearerInventory.getDateInActive();
            
            // Replacement-flagged items are counted to pick the subtype. Example: circulating
            // inventory 3 with 3 flagged items gives 36; with 2 flagged items it gives 34.
            int billQtyForLossReplacement = getBillQtyForLossReplacement(wearerInventory, invoiceHeader.getInvoiceDate());
      		if(billQtyForLossReplacement >= wearerInventory.getCircInventory()) { 
      			invoiceLineSubType = 36L;
      		} else {
      			invoiceLineSubType = 34L;
      		}

            canHaveMultipleLossLines = false;
         }

         // createDirectLossInvoiceLine advances the last line number for each line it adds, so a
         // changed number after the branches below means at least one line was created.
         int oldlastLineNumber = invoiceEntities.getLastLineNumber();
         
         // The percentage-to-quantity maps take precedence, the inactive-wearer map first and then
         // the inactive-plpc map. Only when both are empty does the code split into decrease and
         // replacement lines or fall back to a single line.
         if(wearerInventory.getHashLossInactiveWearer() != null && wearerInventory.getHashLossInactiveWearer().size() > 0) {
        	 createDirectLossLinePerWearerInventory(plpc, invoiceHeader, wearerInventory, dateInactive, invoiceLineSubType, wearerInventory.getHashLossInactiveWearer());
         } else if(wearerInventory.getHashLossInactivePLPC() != null && wearerInventory.getHashLossInactivePLPC().size() > 0) {
            	createDirectLossLinePerWearerInventory(plpc, invoiceHeader, wearerInventory, dateInactive, invoiceLineSubType, wearerInventory.getHashLossInactivePLPC());
         } else if(canHaveMultipleLossLines) {
        	 // Both calls run for the same wearer inventory, so one inventory can get both a
        	 // decrease line and a replacement line; each call records its own processed state.
        	 createLossLineForDecrease(plpc, invoiceHeader, wearerInventory, basedOnMax); 
             createLossLineForReplacement(plpc, invoiceHeader, wearerInventory, basedOnMax);
         } else {
        	 createDirectLossLineAndPrintMessage(plpc, invoiceHeader, wearerInventory, dateInactive, invoiceLineSubType);
         }

         // The wearer inventory leaves the list only if a line was actually added. Inventories
         // whose line was stopped, for example by the insurance check in
         // createDirectLossInvoiceLine, stay in the list.
         if(oldlastLineNumber != invoiceEntities.getLastLineNumber()) {
            it.remove();
         }
         
         // Single-line cases are recorded here; the multi-line branch has already recorded them
         // inside createLossLineForDecrease and createLossLineForReplacement.
         if(!canHaveMultipleLossLines) {
        	 updateProcessedInvoiceEntities(wearerInventory, basedOnMax, invoiceLineSubType);
         }
      }
      // Hands the possibly shrunken list back, so the removed wearer inventories are not processed
      // again.
      custInvGen.reduceDataToProcess(CustomerCollection.OLD_WEARERINV, oldWearerInventories);
   }

	/**
	 * Builds the decrease line with subtype 39, dated from the dummy decrease flag start date. A
	 * line is only created when decrease inventory is positive, but the subtype 39 bookkeeping
	 * runs either way.
	 */
	private void createLossLineForDecrease(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,
			WearerInventory wearerInventory, boolean basedOnMax) throws ServerArchipelException {
		
		if (wearerInventory.getDecreaseInventory() > 0) {
            
            // A non-empty percentage map yields one depreciated line per entry; otherwise a single
            // line is built with the flagged-decrease quantity from
            // computeBillQtyForLossChargeLine.
            if(wearerInventory.getHashLossDecreaseInv() != null && wearerInventory.getHashLossDecreaseInv().size() > 0)  {
            	 createDirectLossLinePerWearerInventory(plpc, invoiceHeader, wearerInventory, wearerInventory.getDummyFlagDecreaseStartDate(), 39L, wearerInventory.getHashLossDecreaseInv());
            } else {
            	createDirectLossLineAndPrintMessage(plpc, invoiceHeader, wearerInventory, wearerInventory.getDummyFlagDecreaseStartDate(), 39L);
            }
         
         }
		
		updateProcessedInvoiceEntities(wearerInventory, basedOnMax, 39L);
	}

	/**
	 * Builds the replacement line with subtype 36, dated from the dummy flag start date; a start
	 * date equal to ABSDateUtils.getABSMaxDate() is handled like a missing one. As with decreases,
	 * the subtype 36 bookkeeping runs whether or not a line was made.
	 */
	private void createLossLineForReplacement(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,
			WearerInventory wearerInventory, boolean basedOnMax) throws ServerArchipelException {
		if(wearerInventory.getDummyFlagStartDate() != null && ABSDateUtils.compareSQLDates(wearerInventory.getDummyFlagStartDate(), ABSDateUtils.getABSMaxDate()) != 0) {
            if(wearerInventory.getHashLossReplacement() != null && wearerInventory.getHashLossReplacement().size() > 0)  {
           	 	createDirectLossLinePerWearerInventory(plpc, invoiceHeader, wearerInventory, wearerInventory.getDummyFlagStartDate(), 36L, wearerInventory.getHashLossReplacement());
            } else {
            	createDirectLossLineAndPrintMessage(plpc, invoiceHeader, wearerInventory, wearerInventory.getDummyFlagStartDate(), 36L);
            }
        }
		
		updateProcessedInvoiceEntities(wearerInventory, basedOnMax, 36L);
	}

	/**
	 * Builds one undepreciated line whose quantity comes from computeBillQtyForLossChargeLine.
	 * Because useDepreciation is false, the amountToMinus value passed as the percentage does not
	 * change the price.
	 */
	private void createDirectLossLineAndPrintMessage(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,
			WearerInventory wInv, Date dateInactive, long invoiceLineSubType) throws ServerArchipelException {
		custInvGen.writeDebugMessage(4, "CREATE LOSS CHARGE LINES ");
		
		createDirectLossInvoiceLine(customer, plpc, wInv, computeBillQtyForLossChargeLine(wInv, invoiceLineSubType, invoiceHeader.getInvoiceDate()), dateInactive, invoiceHeader, taxGroup, custSpecChargeAmounts, invoiceLineSubType, false, amountToMinus);
	}

	/**
	 * Adds the wearer inventory to the processed lists by case: max-inventory charges go to their
	 * own list, subtypes 33 to 35 go to the plain loss list, and subtype 1 without the max rule
	 * goes to neither. Subtypes 39 and 36 are also recorded in their own lists, even when
	 * basedOnMax has already placed the inventory in the max list.
	 */
	private void updateProcessedInvoiceEntities(WearerInventory wInv, boolean basedOnMax, long invoiceLineSubType) {
		if (basedOnMax) {
			invoiceEntities.getProcessedInvoiceEntities().getProcessedLossWearerInventoriesBasedOnMax().add(wInv);
        } else if ( invoiceLineSubType == 33L 
			|| invoiceLineSubType == 34L
			|| invoiceLineSubType == 35L) {
				invoiceEntities.getProcessedInvoiceEntities().getProcessedLossWearerInventories().add(wInv);
        }
		
		if(invoiceLineSubType == 39L) {
	        invoiceEntities.getProcessedInvoiceEntities().getProcessedLossDecreaseWearerInventories().add(wInv);
					
			// Copies the loss charge line, which createDirectLossInvoiceLine sets only for
			// extended lines. A non-null dummy line makes the periodical filters skip this wearer
			// inventory.
			wInv.setDecreaseLossChargeInvoiceLine(wInv.getLossChargeInvoiceLine());
			// update dummy line
			wInv.setDummyLossChargeInvoiceLine(wInv.getLossChargeInvoiceLine());
        }
		
		if (invoiceLineSubType == 36L) {
			invoiceEntities.getProcessedInvoiceEntities().getProcessedLossWearerInventoriesR().add(wInv);
			
	        // update dummy line
			wInv.setDummyLossChargeInvoiceLine(wInv.getLossChargeInvoiceLine());
        }
	}

	/**
	 * Creates one depreciated line per map entry, with the key as percentage and the value as
	 * quantity, in the map's key order. Example: entries 50.0 to 2 and 100.0 to 1 at a loss price
	 * of 40 give a line of 2 at 20 and a line of 1 at 40.
	 */
	private void createDirectLossLinePerWearerInventory(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, WearerInventory wInv, Date dateInactive, long invoiceLineSubType, Map<Double, Integer> percentageAndQtyHash) throws ServerArchipelException {
		Iterator itHash = percentageAndQtyHash.keySet().iterator();
		int qty;
		double percentage;
		while(itHash.hasNext()) {
			 percentage = (Double)itHash.next();
			 qty = percentageAndQtyHash.get(percentage).intValue();
			 
			 custInvGen.writeDebugMessage(4, "CREATE LOSS CHARGE LINES ");
			 
			 createDirectLossInvoiceLine(customer, plpc, wInv, qty, dateInactive, invoiceHeader, taxGroup, custSpecChargeAmounts, invoiceLineSubType, true, percentage);
		}
	}

	/**
	 * Under max-inventory loss charging, every subtype except 39 bills the maximum inventory, and
	 * so does 36 if the wearer inventory has a positive old maximum. Otherwise 36 bills the
	 * flagged replacement count, 39 the flagged decrease count, and any other subtype the
	 * remaining quantity from notChargedLossInvoiceLineQty.
	 */
	private int computeBillQtyForLossChargeLine(WearerInventory wInv, long invoiceLineSubType, Date invoiceDate) throws ServerArchipelException {
		int billQuantity = 0;

		// Subtype 36 with a positive old maximum is billed by inventory size, like the other
		// subtypes, under max-inventory charging.
		boolean isStyleExchangeTriggeredReplacementLineSubtype = invoiceLineSubType == 36L && wInv.getOldMaxInventory() > 0;

		// Example for this branch: maximum 0 with old maximum 3 bills 3; maximum 0 with old
		// maximum -1 bills 0; maximum 5 bills 5.
		if (settingsAndModules.getlossChargeInventoryType() == WearerInventory.LOSS_CHARGE_IS_BASED_ON_MAX_INV && (invoiceLineSubType != 39L && (invoiceLineSubType != 36L || isStyleExchangeTriggeredReplacementLineSubtype))) {
			// fall back to the old max inventory when no max inventory is set
			billQuantity = ((wInv.getMaxInventory() == -1 || wInv.getMaxInventory() == 0) && wInv.getOldMaxInventory() > -1) ? wInv.getOldMaxInventory() : wInv.getMaxInventory(); 
		} else if (invoiceLineSubType == 36L) {
			billQuantity = getBillQtyForLossReplacement(wInv, invoiceDate);
		} else if (invoiceLineSubType == 39L) {
			billQuantity = getBillQtyForLossDecreaseMaxInventory(wInv, invoiceDate);
		} else {
			billQuantity = notChargedLossInvoiceLineQty(wInv);
		}
		return billQuantity;
	}

	/**
	 * Adds up the unique and non-unique items carrying either decrease flag for this wearer
	 * inventory up to the invoice date.
	 */
	private int getBillQtyForLossDecreaseMaxInventory(WearerInventory wInv, Date invoiceDate) throws ServerArchipelException {
		int noOfUniqueItemsFlaggedForDecrease = pdUniqueItem.getNoOfUniqueItemsFlagged(getDecreaseFlagIds(), wInv.getID(), invoiceDate);
		int noOfNonUniqueItemsFlaggedForDecrease = pdNonUniqueItem.getNoOfNonUniqueItemsFlagged(getDecreaseFlagIds(), wInv.getID(), invoiceDate);
		
		return noOfUniqueItemsFlaggedForDecrease + noOfNonUniqueItemsFlaggedForDecrease;
	}

	/**
	 * The same count for the two replacement flags; doGenerateDirectLines also uses it to choose
	 * between subtypes 34 and 36.
	 */
	private int getBillQtyForLossReplacement(WearerInventory wInv, Date invoiceDate) throws ServerArchipelException {
		int noOfUniqueItemsFlaggedForReplacement = pdUniqueItem.getNoOfUniqueItemsFlagged(getReplacementFlagIds(), wInv.getID(), invoiceDate);
		int noOfNonUniqueItemsFlaggedForReplacement = pdNonUniqueItem.getNoOfNonUniqueItemsFlagged(getReplacementFlagIds(), wInv.getID(), invoiceDate);
		
		return noOfUniqueItemsFlaggedForReplacement + noOfNonUniqueItemsFlaggedForReplacement;
	}
	
	/**
	 * Auto flags 4 and 2 are read from AppServerCache. A flag the cache does not return
	 * contributes the ID -1 to the list instead of being dropped.
	 */
	private List<Long> getReplacementFlagIds() {
		Flag flagReplacement = getBean(AppServerCache.class).getAutoFlag(4);
		Flag flagAutoReplacement = getBean(AppServerCache.class).getAutoFlag(2);
		List<Long> replacementFlagIds = new ArrayList<>();
		replacementFlagIds.add(flagReplacement != null ? flagReplacement.getID() : -1L);
		replacementFlagIds.add(flagAutoReplacement != null ? flagAutoReplacement.getID() : -1L);
		
		return replacementFlagIds;
	}
	
	/**
	 * Auto flags 7 and 16, with the same -1 entry for a flag the cache does not return.
	 */
	private List<Long> getDecreaseFlagIds() {
		Flag flagManualReturnToStock = getBean(AppServerCache.class).getAutoFlag(7);
		Flag flagAutomaticReturnToStock = getBean(AppServerCache.class).getAutoFlag(16);
		List<Long> decreaseFlagIds = new ArrayList<>();
		decreaseFlagIds.add(flagManualReturnToStock != null ? flagManualReturnToStock.getID() : -1L);
		decreaseFlagIds.add(flagAutomaticReturnToStock != null ? flagAutomaticReturnToStock.getID() : -1L);
		
		return decreaseFlagIds;
	}
	
	/**
	 * Eligible when circulating inventory minus the already charged and COG quantities is
	 * positive, or when there is decrease inventory. Example: circ 5, charged 2 and COG 1 leave 2,
	 * so true; circ 3, charged 2 and COG 1 leave 0, so the result depends on decrease inventory.
	 */
	private boolean shouldWIbeInvoicedForLossCharge(WearerInventory wInv) {
		return wInv.getCircInventory() - wInv.getLossChargedQty() - wInv.getCircInvCOG() > 0 ||
				wInv.getDecreaseInventory() > 0;
	}

   /**
    * Builds and adds one charged loss line, plus its image care, budget protection and rental side
    * lines. Extension is decided from the weeks since dateInactive, the customer-inactive rule and
    * computeExtend. Insured customers, and a plpc date util correction on or before the invoice
    * date, can stop the method before any line is built; the replaced-product check skips only the
    * rental line.
    */
   public void createDirectLossInvoiceLine(Customer customer, ProductListPerCustomer plpc, WearerInventory wInventory, int billQuantityForLossCharge, Date dateInactive, InvoiceHeader invoiceHeader, TaxGroup taxGroup, Map<SpecialCharge, Double> custSpecChargeAmounts, long invoiceLineSubType, boolean useDepreciation, double percentage) throws ServerArchipelException {
      
	   int noOfWeeks;
       
	   // With WarnLossPeriod set to 1 the count starts one day later, which can drop a boundary
	   // case below a full week.
	   if(settingsAndModules.getWarnLossPeriod() == 1){
         dateInactive = ABSDateUtils.getDatePlusDays(dateInactive, 1);
      }

      // Whole weeks by integer division: 20 days give 2 weeks and 13 days give 1.
      noOfWeeks = ABSDateUtils.getNoDaysInBetween(dateInactive, invoiceHeader.getInvoiceDate()) / 7;

      int weeksWarnLossCharge = settingsAndModules.getWeeksWarnLossCharge();
      // The line is extended once the warning period has run out, or right away under the
      // customer-inactive rule in isExtendedBasedOnSSuseLossWarnPeriodEndCust.
      boolean extend = noOfWeeks >= weeksWarnLossCharge || isExtendedBasedOnSSuseLossWarnPeriodEndCust(customer, plpc, invoiceHeader);
      
      // For insured customers nothing is built when the line would be extended or the warning
      // setting is 0, so they only ever receive unextended warning lines.
      if (hasLossInsurance(customer) && (extend || settingsAndModules.getInsuranceLossWarningSS() == 0)) {
    	  return;
      }
      
      // A line that passed the week test can still be turned back into a warning line by the
      // handling-charge and payment-method rules.
      extend = computeExtend(customer, plpc, invoiceHeader, extend);

      // Extended lines may add items cancelled by route-return processing to the billed quantity;
      // warning lines add 0.
      billQuantityForLossCharge += getQtyAfterWearerInventoryAreResetFromRouteReturnTransition(wInventory, extend);

      if(plpc.getSizeDefinition().getCode().equals("*")){
         replacementPriceLists = (ArrayList<PriceListPerCustomer>) invoiceEntities.getReplacementPriceList(invoiceHeader);
      }
      // Stops before the charged line and its not-charged side lines are created.
      if(plpc.getDateUtilCorrection() != null && plpc.getDateUtilCorrection() != null){
          if(ABSDateUtils.compareSQLDates(plpc.getDateUtilCorrection(), invoiceHeader.getInvoiceDate()) <=  0) return;
      }
      
      // Under AUSCUSTOM the line is built with price 0 when the customer is not charged for loss
      // on this merchandise type, either garments (type 2) or non-garments (type 1).
      boolean priceZero =
             hasModule(ABSModules.AUSCUSTOM) &&
             (
                   (plpc.getProduct().getTypeOfMerchandise() == 2 && !customer.isChargeLossCharge())
                   ||
                   ((plpc.getProduct().getTypeOfMerchandise() == 1
                   && !customer.getCustomerGeneral().isNonGarmentChargeLossCharge()))
             );
      
      
      
      // getCurrentLossPriceValue may return -999 when no price exists; that value is logged as a
      // warning below and passed through to the line.
      double price = priceZero ? 0 : getCurrentLossPriceValue(plpc, wInventory, useDepreciation, percentage);
      
      writLogDirectLossLineInfo(customer, plpc, billQuantityForLossCharge, invoiceLineSubType, price);      
      
      // load the wearer inventory details and the size description for the line
      if(wInventory != null) {
         custInvGen.loadWearerInvntoryFromLists(wInventory);
         invoiceLineUtilityBean.updateStrDescription(wInventory.getSizeDefinition(), customer.getLanguage(), invoiceEntities);
      }
      
      // Side lines are recorded before the charged line. Budget protection gets -1 as the
      // percentage when no depreciation applies, and its percentage >= 0 test reads that as
      // undepreciated.
      createImageCareNotChargedLossInvoiceLines(plpc, wInventory, billQuantityForLossCharge, invoiceHeader, invoiceLineSubType, useDepreciation, percentage);
      createBudgetProtectionNotChargedLossInvoiceLines(plpc, wInventory, billQuantityForLossCharge, invoiceHeader, invoiceLineSubType, useDepreciation ? percentage : -1, price);
      
      // The billed quantity is passed as both quantities, along with the customer's type 9 special
      // charges and the plpc's price list 3 value as the reference price. The size comes from the
      // wearer inventory when there is one.
      InvoiceLineProduct lossInvoiceLine = createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(), wInventory == null ? plpc.getSizeDefinition() : wInventory.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), 
                                                                     plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, 0, 0, billQuantityForLossCharge, 
                                                                     billQuantityForLossCharge, extend, taxGroup, PersistentObject.union(null,(List) invoiceEntities.getInvLineTypeCustSpecCharges(customer).get(9)), custSpecChargeAmounts, 
                                                                     plpc.getCurrentPriceValue(3),true,
                                                                     plpc.getProcessBU_ID(),plpc,false);

      setRemarkForDirectLossLine(plpc, invoiceHeader, noOfWeeks, weeksWarnLossCharge, lossInvoiceLine, extend);
      // Clamped at zero: 6 warning weeks with 2 elapsed give 4; with 8 elapsed they give 0.
      lossInvoiceLine.setLossWeeksToGo(Math.max(weeksWarnLossCharge - noOfWeeks, 0));
      lossInvoiceLine.setParentInvoiceLineType(invoiceEntities.getInvoiceLineTypes().get(1)); 
      lossInvoiceLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
      // Advancing this shared counter is what lets doGenerateDirectLines detect that a line was
      // created.
      lossInvoiceLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
      lossInvoiceLine.setInvoiceLineSubType(invoiceLineSubType);
      setSpecialSizeGroupPrice(lossInvoiceLine, plpc, invoiceHeader, 3, invoiceEntities.getReplacementPriceList(invoiceHeader));

      if(wInventory != null){
         lossInvoiceLine.setWearerEmployment(wInventory.getWearerEmployment());
         // Only extended lines mark the wearer inventory as charged; for subtypes 36 and 39,
         // updateProcessedInvoiceEntities later copies this line into the dummy fields.
         if(extend){
            wInventory.setLossChargeDate(invoiceHeader.getInvoiceDate());
            wInventory.setLossChargeInvoiceLine(lossInvoiceLine);

           	// Subtypes 36 and 39 do not set the max line, so the max-inventory check in
           	// doGenerateDirectLines can still apply to this wearer inventory.
           	if(invoiceLineSubType != 36L 
           			&& invoiceLineSubType != 39L) {
         		wInventory.setLossChargeMaxInvoiceLine(lossInvoiceLine);
         	}
         }
      } 

      invoiceHeader.getInvoiceLines().add(lossInvoiceLine);
      createInvoicePriceAuditInfoProduct(invoiceHeader, plpc, lossInvoiceLine, price, 3); 
      
      // When the charge-replaced-product setting is on, a subtype 36 line gets no rental charge if
      // its wearer inventory is still marked "Y" to be charged, or if the replacement is on the
      // same wearer inventory.
      if (invoiceLineSubType == 36L && settingsAndModules.isChargeReplacedProduct()) {
    	  
    	  if((wInventory != null && "Y".equals(wInventory.getReplStillToBeCharged()))
    	  || pdWearerInventory.isReplacementOnSameWearerInventory(wInventory)) {
    			  return;
    	  }
      }

      // Adds the rental charge for the lost quantity, subject to its own setting and exclusions.
      createRentalChargeForLostGarments(plpc, wInventory, billQuantityForLossCharge, invoiceHeader, invoiceLineSubType);
	  }
   
	/**
	 * Insurance values 2, 3, 6 and 7 count as loss insurance; every other value does not.
	 */
	private boolean hasLossInsurance(Customer customer) {
		return customer.getGarmentInsurance() == 2
		|| customer.getGarmentInsurance() == 3
		|| customer.getGarmentInsurance() == 6
		|| customer.getGarmentInsurance() == 7;
	}

   /**
    * Extended lines get the unreturned-merchandise remark. Warning lines get a countdown. Under
    * AUSCUSTOM that is a charge date derived from the plpc delivery days plus the amount rounded
    * to the currency's decimals, or an error text naming the plpc ID when it has no delivery days.
    * Elsewhere it is the remaining week count between two resource strings.
    */
   protected void setRemarkForDirectLossLine(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, int noOfWeeks, 
                                             int weeksWarnLossCharge, InvoiceLineProduct lossInvoiceLine,
                                             boolean extend) {
      if(extend) {
         lossInvoiceLine.setRemark(res.getString("msgUnreturnedMerch")); 
         return;
      }
         
      if(hasModule(ABSModules.AUSCUSTOM)){
         if (plpc.getDeliveryDays().isEmpty()) {
            lossInvoiceLine.setRemark(MessageFormat.format(res.getString("msgErrAusLossCharge"), new Object[]{plpc.getID()}));
            return;
         }
         // The remaining weeks, for example 6 minus 2 giving 4, are turned into a date using the
         // plpc delivery days.
         String lossChargeDate = invoiceLineUtilityBean.getLossChargeDate(invoiceHeader.getInvoiceDate(), weeksWarnLossCharge - noOfWeeks, plpc.getDeliveryDays());
         ABSDouble amount = new ABSDouble(lossInvoiceLine.getAmount(), invoiceHeader.getCurrency().getInvoiceAmountDecimals(), true);
         lossInvoiceLine.setRemark(MessageFormat.format(res.getString("msgAusLossCharge"), new Object[]{amount.getValue(), lossChargeDate})); 
      } else {
         lossInvoiceLine.setRemark(res.getString("msgLossChargesBilledIn")+" "+(weeksWarnLossCharge - noOfWeeks)+" "+res.getString("msgWeeks")); 
      }
   }
   
   /**
    * -999 is the price marker for a missing loss price, so it triggers a warning naming the
    * customer, product, size, finishing method and quantity; the debug message is written in every
    * case.
    */
   protected void writLogDirectLossLineInfo(Customer customer, ProductListPerCustomer plpc, int billQuantity,
         long invoiceLineSubType, double price) {
	   if(ABSNumberUtils.compareDoubles(price, -999) == 0) {
		   custInvGen.writeWarningLOG("\t\tCustomer "+customer.getNumber()+": Loss charges price not found for : Product "+plpc.getProduct().getCode()+
              	 ", Size "+plpc.getSizeDefinition().getCode()+", Finishing Method "+plpc.getFinishingMethod().getCode()
              	 +", Bill Quantity "+billQuantity);
	   } 
	   
       custInvGen.writeDebugMessage(4, "Create loss charge invoice line: Product="+plpc.getProduct().getCode()+ 
              ", SizeDef="+plpc.getSizeDefinition().getCode()+", FinMeth="+plpc.getFinishingMethod().getCode()+", BilledQty="+billQuantity+", Price="+price+ ", InvoiceLineSubType= " + invoiceLineSubType);
   }
   
   /**
    * The route-return procedure is only called for extended lines when ROUTERETURNITEMREDUCTION is
    * 1 and a wearer inventory is present; the caller adds its return value to the billed quantity.
    * Every other case returns 0.
    */
   protected int getQtyAfterWearerInventoryAreResetFromRouteReturnTransition(WearerInventory wInventory, boolean extend) throws ServerArchipelException {
	   
	   if (extend) {
		   int routeReturnItemReduction = systemSettingsAndModulesMgr.getIntSettingValue("ROUTERETURNITEMREDUCTION");
		   
		   if(routeReturnItemReduction == 1 && wInventory != null) {
			   RouteReturnsProcedures routeReturnProcedures = Main.getBean(RouteReturnsProcedures.class);
			   return routeReturnProcedures.generateScanForCancellingUniqueItems(RouteReturnsProcedures.PROCEDURE_INVOICELOSSCHARGE, wInventory.getID());
		   }
	   }
	
	   return 0;
   }
   
   /**
    * Records the part of the full price that budget protection keeps off the charged line, with
    * reason 3. Example: a current price of 30 and a charged price of 21 give a not-charged price
    * of 9 per item; a charged price at or above the current price records nothing.
    */
   private void createBudgetProtectionNotChargedLossInvoiceLines(ProductListPerCustomer plpc, WearerInventory wInventory,
                         int billQuantity, InvoiceHeader invoiceHeader, long invoiceLineSubType, double percentage, double price) throws ServerArchipelException {
      if(!systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION)) {
         return;
      }
         
      // percentage >= 0 means depreciation applies, matching the -1 the caller passes otherwise;
      // the wearer's own size is only looked up for "*" plpcs.
      double currentPrice = getCurrentPrice(plpc, percentage >= 0, percentage, 
                   (wInventory == null || !plpc.getSizeDefinition().getCode().equals("*")) ? null : wInventory.getSizeDefinition());
      
      if(price >= currentPrice){
         return;
      }
      
      double notChargedPrice = currentPrice - price;

      double amount = calculateRoundAmount(invoiceHeader, plpc.getFinishingMethod(), notChargedPrice, 0, billQuantity);
      
      DTONotChargedInvoiceLineInput notChargedInvoiceLineInput = new DTONotChargedInvoiceLineInput();
      
      notChargedInvoiceLineInput
      .setPlpc(plpc)
      .setWearerInventory(wInventory)
      .setBillQuantity(billQuantity)
      .setInvoiceHeader(invoiceHeader)
      .setInvoiceLineType(invoiceEntities.getInvoiceLineTypes().get(9).getID())
      .setInvoiceLineSubType(invoiceLineSubType)
      .setUseDepreciation(percentage >= 0)
      .setPrice(notChargedPrice)
      .setAmount(amount)
      .setNoChargeReason(3);
      
      invoiceEntities.getProcessedInvoiceEntities().getNotChargedInvoiceLineCollection().add(createNotChargedInvoiceLine(notChargedInvoiceLineInput));
   }

   /**
    * An unextended line stays unextended. With US delivery days, the direct invoice handling
    * charges setting decides. A value of 0 extends. A value of 1 extends merchandise types 1 and 2
    * unless the skip flag for that type is set. A value of 2 extends when the plpc is billed on
    * the invoice date. Without US delivery days only payment method 1 extends. The
    * customer-inactive rule can extend in all of these cases.
    */
   private boolean computeExtend(Customer customer, ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,
         boolean extend) {
        if(!extend) return false;
      int directInvoiceHandlingCharges = settingsAndModules.getDirectInvoiceHandlingCharges();
      extend =  settingsAndModules.isDeliveryDaysUS() ?
			               settingsAndModules.getDirectInvoiceHandlingCharges() == 0 ||
			               ( directInvoiceHandlingCharges == 1 &&
			                  ((plpc.getProduct().getTypeOfMerchandise() == 1 && !invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen()) ||
								(plpc.getProduct().getTypeOfMerchandise() == 2 && !invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm())))  ||
			                (directInvoiceHandlingCharges == 2 && plpc.isBilledOnDate(invoiceHeader.getInvoiceDate())) :
			               customer.getPaymentMethod() == 1;
			               extend = extend || isExtendedBasedOnSSuseLossWarnPeriodEndCust(customer, plpc, invoiceHeader);
	return extend;
}

    /**
     * Applies only to an active customer whose inactive date is on or before the invoice date.
     * Setting 1 covers both merchandise types, 2 only garments (type 2), and 3 only non-garments
     * (type 1). Example: setting 2 on a type 1 product returns false.
     */
    private boolean isExtendedBasedOnSSuseLossWarnPeriodEndCust(Customer customer, ProductListPerCustomer plpc,
            InvoiceHeader invoiceHeader) {
        int useLossWarnPeriodEndCust = settingsAndModules.getUseLossWarnPeriodEndCust(); 
        
		boolean conditionForGarment = plpc.getProduct().getTypeOfMerchandise() == 2 && 
									  (useLossWarnPeriodEndCust == 1 || useLossWarnPeriodEndCust == 2);
		boolean conditionForNonGarment = plpc.getProduct().getTypeOfMerchandise() == 1 &&
									  (useLossWarnPeriodEndCust == 1 || useLossWarnPeriodEndCust == 3);
		
		return customer.isActive() && 
				ABSDateUtils.compareSQLDates(customer.getDateInactive(), invoiceHeader.getInvoiceDate()) <= 0 &&
				(conditionForGarment || conditionForNonGarment);
	}

	/**
	 * For image care values 2, 3, 6 and 7, the full loss price (depreciated when asked) is
	 * recorded as a not-charged line with reason 2. getCurrentLossPriceValue zeroes the charged
	 * price for these same four values when its image care branch is reached.
	 */
	private void createImageCareNotChargedLossInvoiceLines(ProductListPerCustomer plpc, WearerInventory wInventory,
	int billQuantity, InvoiceHeader invoiceHeader, long invoiceLineSubType, boolean useDepreciation, double percentage) throws ServerArchipelException {
	    if(hasModule(ABSModules.IMAGECARE) && (plpc.getImageCare() == 2 || 
	    	      plpc.getImageCare() == 3 ||
	    	      plpc.getImageCare() == 6 || 
	    	      plpc.getImageCare() == 7)) {
	        
	    	double price = getCurrentPrice(plpc, useDepreciation, percentage, 
                    (wInventory == null || !plpc.getSizeDefinition().getCode().equals("*")) ? null : wInventory.getSizeDefinition());
	    	
	    	double amount = calculateRoundAmount(invoiceHeader, plpc.getFinishingMethod(), price, 0, billQuantity);
	    	
	    	DTONotChargedInvoiceLineInput notChargedInvoiceLineInput = new DTONotChargedInvoiceLineInput();
	    	
	    	notChargedInvoiceLineInput
	    	.setPlpc(plpc)
	    	.setWearerInventory(wInventory)
	    	.setBillQuantity(billQuantity)
	    	.setInvoiceHeader(invoiceHeader)
	    	.setInvoiceLineType(invoiceEntities.getInvoiceLineTypes().get(9).getID())
	    	.setInvoiceLineSubType(invoiceLineSubType)
	    	.setUseDepreciation(useDepreciation)
	    	.setPrice(price)
	    	.setAmount(amount)
	    	.setNoChargeReason(2);
	    	
	    	invoiceEntities.getProcessedInvoiceEntities().getNotChargedInvoiceLineCollection().add(createNotChargedInvoiceLine(notChargedInvoiceLineInput));
	    }
	}
   
   /**
    * Skipped for billing method 1 on subtypes 36, 39 and 40, for non-garments, and when the
    * customer's garment charges exist and exclude rent for loss. Otherwise an
    * InvoiceLineRentalChargeForLostGarments bean from getBean is given this header, size, quantity
    * and wearer employment before it generates its direct lines.
    */
   public void createRentalChargeForLostGarments(ProductListPerCustomer plpc, WearerInventory wInventory, int billQuantityForLossCharge, InvoiceHeader invoiceHeader, long invoiceLineSubType) throws ServerArchipelException {
      if(custInvGen.getSettingOrModule().getBooleanSystemSetting("RENTALCHARGEFORLOSTGRMT")){
         
         if((plpc.getBillingMethod() == 1 && (invoiceLineSubType == 36L || invoiceLineSubType == 39L || invoiceLineSubType == 40L))
         || plpc.getProduct().getTypeOfMerchandise() != 2
         || (invoiceHeader.getCustomer().getCustomerGarmentCharges() != null && !invoiceHeader.getCustomer().getCustomerGarmentCharges().isChargeRentForLoss())){ 
            return;
         }
         
         InvoiceLineRentalChargeForLostGarments invLineRentalChargeForLostGarments = getBean(InvoiceLineRentalChargeForLostGarments.class);
         invLineRentalChargeForLostGarments.initializeMainData(invoiceHeader);
         invLineRentalChargeForLostGarments.setSizeDefinition(wInventory == null ? plpc.getSizeDefinition() : wInventory.getSizeDefinition());
         invLineRentalChargeForLostGarments.setBillQuantity(computeBillQtyForRentalChargeForLostGarmentsLines(plpc, wInventory, billQuantityForLossCharge, invoiceLineSubType));
         if(wInventory != null){
            invLineRentalChargeForLostGarments.setWearerEmployment(wInventory.getWearerEmployment());}
         invLineRentalChargeForLostGarments.createDetailsAndGenerateDirectLines(invoiceHeader, plpc);
      }
   }

/**
 * Billing method 1 with subtypes 33 to 35 bills the smaller of maximum inventory and changes per
 * week, or the loss quantity when there is no wearer inventory. Example: maximum 5 with 3 changes
 * gives 3; maximum 2 with 3 changes gives 2. Every other case bills the loss quantity.
 */
private static int computeBillQtyForRentalChargeForLostGarmentsLines(ProductListPerCustomer plpc,
		WearerInventory wInventory, int billQuantityForLossCharge, long invoiceLineSubType) {
	int invoiceQty = plpc.getBillingMethod() == 1 &&
			 (  invoiceLineSubType == 33L 
			 || invoiceLineSubType == 34L
			 || invoiceLineSubType == 35L) ?
			 (wInventory != null && wInventory.getMaxInventory() >= wInventory.getChangesPerWeek() ?
			   wInventory.getChangesPerWeek() : (wInventory != null ? wInventory.getMaxInventory() : billQuantityForLossCharge)): billQuantityForLossCharge;   
	return invoiceQty;
}

   
   /**
    * Starts from getCurrentPrice and returns -999 unchanged. Budget protection is checked before
    * image care, so with both modules present only the budget protection rules apply.
    */
   public double getCurrentLossPriceValue(ProductListPerCustomer plpc, WearerInventory wInventory, boolean useDepreciation, double depreciationPercentage) throws ServerArchipelException {
      double price = getCurrentPrice(plpc, useDepreciation, depreciationPercentage, (wInventory == null || plpc.getSizeDefinition() == null || !plpc.getSizeDefinition().getCode().equals("*")) ? null : wInventory.getSizeDefinition());
      
      if(price == -999){
         return price;
      }
      
      if(systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION)) {
          int percentage = systemSettingsAndModulesMgr.getIntSettingValue("BUDGETPROTECTIONGLPPERC");
          boolean setPriceForLossCharge = isBudgetProtectionLossChargeDefined(plpc, wInventory, percentage);
          if(setPriceForLossCharge && percentage > 0) {
              // The BUDGETPROTECTIONGLPPERC setting only selects this path; the reduction uses the
              // plpc's own garment loss percentage. Example: a price of 40 with 25 percent gives
              // 30.
              price = (price * (100 - plpc.getPlpcBudgetProtection().getGarmentLossPercentage()))/100;
          }
          else {
              // Without a positive setting, garment loss protection on both the plpc and the
              // wearer's distribution point makes the line free; otherwise the price is kept.
              price = setPriceForLossCharge ? 0 : price;
          }
      }
      else if (systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE)) {
          // These are the same image care values for which
          // createImageCareNotChargedLossInvoiceLines records the price as not charged.
          boolean createLossLinesWithPrice = (plpc.getImageCare() != 2 &&
                  plpc.getImageCare() != 3 &&
                  plpc.getImageCare() != 6 && 
                  plpc.getImageCare() != 7);
          price  = createLossLinesWithPrice ? price : 0d;
      }
      
      return price;
   }

   /**
    * With a positive percentage setting, only the plpc's garment loss flag counts; otherwise the
    * wearer's distribution point, reached through the wearer inventory, must also have garment
    * loss protection.
    */
   private boolean isBudgetProtectionLossChargeDefined(ProductListPerCustomer plpc, WearerInventory wInventory, int percentage) {
		return percentage > 0 ? (plpc.getPlpcBudgetProtection() != null && plpc.getPlpcBudgetProtection().isGarmentLoss()) :
			(
			(plpc.getPlpcBudgetProtection() != null && plpc.getPlpcBudgetProtection().isGarmentLoss()) &&
			(
			wInventory.getWearerEmployment().getDistributionPoint() != null 
			&& wInventory.getWearerEmployment().getDistributionPoint().getDistribPointBgProtection() != null
			&& wInventory.getWearerEmployment().getDistributionPoint().getDistribPointBgProtection().isGarmentLoss()
			)
			);
	}

/**
 * Takes the plpc's price list 3 value and returns -999 unchanged. Given a size definition, it
 * looks up that size in replacementPriceLists through a temporary plpc with billing method 1, and
 * a found price replaces the plpc price. Depreciation and then the plpc loss charge percentage
 * scale the result. Example: 50 at 60 percent depreciation is 30, and a 50 percent loss percentage
 * then gives 15.
 */
public double getCurrentPrice(ProductListPerCustomer plpc, boolean useDepreciation, double depreciationPercentage, SizeDefinition sizeDefinition) throws ServerArchipelException {
      double price = plpc.getCurrentPriceValue(3);
      if(price == -999){
         return price;
      }
      
      // look up the price for the wearer's own size
      if(sizeDefinition != null){
         ProductListPerCustomer dummyPlpc = new ProductListPerCustomer();
         dummyPlpc.setCustomer(plpc.getCustomer());
         dummyPlpc.setProduct(plpc.getProduct());
         dummyPlpc.setSizeDefinition(sizeDefinition);
         dummyPlpc.setFinishingMethod(plpc.getFinishingMethod());
         dummyPlpc.setBillingMethod(1);
         // Uses the invoice entities' end date and whatever replacementPriceLists currently holds.
         GenericPrice gPrice = pdPrices.findPriceForPriceLists(3, replacementPriceLists, dummyPlpc, invoiceEntities.getEndDate(), false);
         if(gPrice != null){
           price = gPrice.getPrice();}
      }
                                      
      if(useDepreciation){
         price = (depreciationPercentage * price) / 100;
      }
      
      if(Main.getBean(SystemSettingsAndModulesMgr.class).hasModule(ABSModules.LOSSCHARGEPERCENTAGE)) {
    	  // -999 here means no loss charge percentage is set on the plpc, so the price is left as
    	  // it is.
    	  if(plpc.getLossChargePercentage() != -999) {
    		  double percentageLoss = plpc.getLossChargePercentage();
    		  price = (percentageLoss * price) / 100;
    	  }
	}
      return price;
   }
    
   /**
    * Identifies this generator as the loss charge garments generator.
    */
   @Override
   protected String getInvoiceLineGeneratorName() {
      return AbstractInvoiceLineGenerator_PLPCbased.InvoiceLineGenerator.LOSS_CHARGE_GARMENTS.getName();
   }
   
   /*** PERIODICAL INVOICING LOGIC ***/
   
   public void createPeriodicalLossInvoiceLinePerSubtype(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
                                                         List<WearerInventory> wearerInventories, List<PriceListPerCustomer> priceLists, boolean activePLPC) throws ServerArchipelException{
      // Non-garments (merchandise type 1) take a separate path. For garments both the charged and
      // the not-charged methods are called, but each returns early on the opposite value of
      // isChargeLossCharge, so only one of them builds lines for a given customer.
      if(plpc.getProduct().getTypeOfMerchandise() == 1){
         createPeriodicalInvoiceLineNonGarment(invoiceHeader, plpc);
         return;
      }
      createPeriodicalInvoiceLineForLossGarment(invoiceHeader, plpc, wearerInventories, priceLists, activePLPC);
      createNotChargedPeriodicalLinesForLossGarment(invoiceHeader, plpc, wearerInventories, priceLists, activePLPC);
   }

   /**
    * Builds charged periodical loss lines for the wearer inventories of a customer who is charged
    * for loss. The price is looked up once from the given price lists for the plpc (-999 when none
    * applies) and scaled per map entry by percentage.
    */
   protected void createPeriodicalInvoiceLineForLossGarment(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
                                                            List<WearerInventory> wearerInventories, List<PriceListPerCustomer> priceLists,
                                                            boolean activePLPC) throws ServerArchipelException {
      if(!invoiceHeader.getCustomer().isChargeLossCharge() || ABSCollectionsUtils.isEmpty(wearerInventories)){
         return; 
      }

      ArrayList<WearerInventory> processedWinv = invoiceEntities.getProcessedInvoiceEntities().getProcessedLossWearerInventories();
      ArrayList<WearerInventory> processedWinvR = invoiceEntities.getProcessedInvoiceEntities().getProcessedLossWearerInventoriesR();
      ArrayList<WearerInventory> processedDecreaseWinv = invoiceEntities.getProcessedInvoiceEntities().getProcessedLossDecreaseWearerInventories();
      GenericPrice gp = pdPrices.findPriceForPriceLists(3, priceLists, plpc, invoiceHeader.getEndDate(), false);
      double price = gp == null ? -999 : gp.getPrice();

      // Skips wearer inventories that already have a dummy loss line or are in the processed loss
      // list, those that fail the active-date test, those with nothing left to charge, and those
      // outside this plpc.
      List<WearerInventory> werareInventoriesToProcess =
            wearerInventories
            .stream()
            .filter(wInv ->      wInv.getDummyLossChargeInvoiceLine() == null
                                   && !processedWinv.contains(wInv)
                                   && checkWInvActive(wInv, activePLPC, invoiceHeader)
                                   && shouldWIbeInvoicedForLossCharge(wInv)
                                   && invoiceLineUtilityBean.lineBelongToPLPC(plpc,wInv.getProduct(), wInv.getSizeDefinition(), wInv.getFinishingMethod()))
                        .collect(Collectors.toList());
            
            
      for (WearerInventory wInv : werareInventoriesToProcess) {   
         long invoiceLineSubType = calculateInvoiceLineSubTypePeriodical(invoiceHeader, wInv, activePLPC);
         // The inactive date sets the week count that decides whether the line is extended.
         Date dateInactive = calculateInactiveDateBasedOnInvoiceLineSubtype(invoiceLineSubType, wInv, activePLPC, plpc);
         InvoiceLineProduct ilp = null;
         
         if(wInv.getWearerEmployment() != null) {
            pdWearerEmploymentLink.loadRelatedInfoForInvoice(wInv.getWearerEmployment());
         }
         invoiceLineUtilityBean.loadSizeDefinitionFromList(wInv.getSizeDefinition());
         invoiceLineUtilityBean.updateStrDescription(wInv.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
         
         custInvGen.writeDebugMessage(3, "createLOSSInvoiceLines");
         
         // The inactive-wearer map takes precedence. The decrease and replacement maps can both
         // produce lines; the inactive-plpc map comes next, and a single line by remaining
         // quantity is the fallback.
         if (wInv.getHashLossInactiveWearer() != null && wInv.getHashLossInactiveWearer().size() > 0) {
        	 ilp = createPeriodicalLossInactiveWearerLine(invoiceHeader, plpc, price, wInv, invoiceLineSubType, dateInactive);
         } else if (wInv.getHashLossDecreaseInv() != null && wInv.getHashLossDecreaseInv().size() > 0 || (wInv.getHashLossReplacement() != null && wInv.getHashLossReplacement().size() > 0)) {
        	 
             // When both maps are filled, ilp and the subtype end up as the replacement line and
             // 36, so the bookkeeping below uses those.
             if(wInv.getHashLossDecreaseInv() != null && wInv.getHashLossDecreaseInv().size() > 0) {
          	    ilp = createPeriodicalLossDecreaseInventoryLine(invoiceHeader, plpc, price, wInv, dateInactive);
             } 
             
             if(wInv.getHashLossReplacement() != null && wInv.getHashLossReplacement().size() > 0) {
            	invoiceLineSubType = 36L;
          	  	dateInactive = wInv.getDummyFlagStartDate();
          	  	ilp = createPeriodicalLossReplacementLine(invoiceHeader, plpc, price, wInv, dateInactive);
            }         
         } else if (wInv.getHashLossInactivePLPC() != null && wInv.getHashLossInactivePLPC().size() > 0) {
        	 
            ilp = createPeriodicalInactivePlpcLine(invoiceHeader, plpc, price, wInv, invoiceLineSubType, dateInactive);
            
         } else { // regular warn loss line
            // The quantity is the decrease inventory when positive, otherwise circulating
            // inventory minus the charged and COG quantities.
            ilp = createPeriodicalLossInvoiceLine(plpc, invoiceHeader, dateInactive, 
                                      wInv.getWearerEmployment().getDistributionPoint().getCostCenter(), 
                                      notChargedLossInvoiceLineQty(wInv), price, invoiceLineSubType);
      
            ilp.setSizeDefinition(wInv.getSizeDefinition());
            ilp.setWearerEmployment(wInv.getWearerEmployment());
         }
         
         // Only extended lines mark the wearer inventory as processed.
         setProcessedWinvForPeriodicalInvoiceLineExtend(processedWinv, processedWinvR, processedDecreaseWinv, wInv, invoiceLineSubType, ilp);

         // The same list objects are set back onto the processed entities.
         invoiceEntities.getProcessedInvoiceEntities().setProcessedLossWearerInventories(processedWinv);
         invoiceEntities.getProcessedInvoiceEntities().setProcessedLossWearerInventoriesR(processedWinvR);
         invoiceEntities.getProcessedInvoiceEntities().setProcessedLossDecreaseWearerInventories(processedDecreaseWinv);
         
         custInvGen.writeDebugMessage(6, "\tWearer="+wInv.getWearerEmployment().getWearer()+", Emp="+wInv.getWearerEmployment().getSequenceNumber());
       }
   }
   
   /**
    * A line still in its warning period leaves the wearer inventory unmarked. An extended line
    * becomes the wearer inventory's loss charge line and, by subtype, adds the inventory to a
    * list: 33 to 35 go to the loss list, 36 to the replacement list, 39 to the decrease list, and
    * subtype 1 to none.
    */
   protected void setProcessedWinvForPeriodicalInvoiceLineExtend(ArrayList<WearerInventory> processedWinv,
                                          ArrayList<WearerInventory> processedWinvR,
                                          ArrayList<WearerInventory> processedDecreaseWinv,
                                          WearerInventory wInv,
                                          long invoiceLineSubType,
                                          InvoiceLineProduct ilp) {
	   
      if(ilp.isExtend()){
         wInv.setLossChargeInvoiceLine(ilp);
         if(invoiceLineSubType == 33L 
        		 || invoiceLineSubType == 34L
        		 || invoiceLineSubType == 35L) {
        	 processedWinv.add(wInv);
         }
         if (invoiceLineSubType == 36L) {
            processedWinvR.add(wInv);
         }
         if (invoiceLineSubType == 39L) {
             processedDecreaseWinv.add(wInv);
          }
      }
   }

   /**
    * Creates one line per entry of the inactive-plpc map, with the price scaled by the entry's
    * percentage. Only the last line created is returned for the caller's bookkeeping, and null for
    * an empty map.
    */
   protected InvoiceLineProduct createPeriodicalInactivePlpcLine(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
		   double price, WearerInventory wInv, long invoiceLineSubType, Date dateInactive)
		   throws ServerArchipelException {
	   
	   InvoiceLineProduct ilp = null;
	   int qty;
	   double percentage;
	   
	   for(Map.Entry<Double, Integer> entryLossInactivePLPc : wInv.getHashLossInactivePLPC().entrySet()){
		   percentage = entryLossInactivePLPc.getKey();
		   qty = entryLossInactivePLPc.getValue();
		   
		   ilp = createPeriodicalLossInvoiceLine(plpc, invoiceHeader, dateInactive,
           						wInv.getWearerEmployment().getDistributionPoint().getCostCenter(),
           						qty, getCalculatedPriceWithPercentage(price, percentage), invoiceLineSubType);
		   ilp.setSizeDefinition(wInv.getSizeDefinition());
		   ilp.setWearerEmployment(wInv.getWearerEmployment());
	   }
	   
	return ilp;
}

   /**
    * Same as createPeriodicalInactivePlpcLine, but for the replacement map and with the subtype
    * fixed at 36.
    */
   protected InvoiceLineProduct createPeriodicalLossReplacementLine(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
		    double price, WearerInventory wInv, Date dateInactive)
		    throws ServerArchipelException {
		   
		    InvoiceLineProduct ilp = null;
		    int qty;
		    double percentage;
		    
		    for(Map.Entry<Double, Integer> entryLossReplacement : wInv.getHashLossReplacement().entrySet()){
			   percentage = entryLossReplacement.getKey();
			   qty = entryLossReplacement.getValue();
			   
			   ilp = createPeriodicalLossInvoiceLine(plpc, invoiceHeader, dateInactive,
	            						wInv.getWearerEmployment().getDistributionPoint().getCostCenter(),
	            						qty, getCalculatedPriceWithPercentage(price, percentage), 36L);
			   ilp.setSizeDefinition(wInv.getSizeDefinition());
			   ilp.setWearerEmployment(wInv.getWearerEmployment());
		   }
		   
		return ilp;
	}
   
/**
 * The same pattern for the decrease map, with the subtype fixed at 39.
 */
protected InvoiceLineProduct createPeriodicalLossDecreaseInventoryLine(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
		    double price, WearerInventory wInv, Date dateInactive) throws ServerArchipelException {
	    	   
		    InvoiceLineProduct ilp = null;
		    int qty;
		    double percentage;
		    
		    for(Map.Entry<Double, Integer> entryLossInvoiceLine : wInv.getHashLossDecreaseInv().entrySet()){
		   	   percentage = entryLossInvoiceLine.getKey();
		   	   qty = entryLossInvoiceLine.getValue();
		   	   
		   	   ilp = createPeriodicalLossInvoiceLine(plpc, invoiceHeader, dateInactive,
    	            						wInv.getWearerEmployment().getDistributionPoint().getCostCenter(),
    	            						qty, getCalculatedPriceWithPercentage(price, percentage), 39L);
		   	   ilp.setSizeDefinition(wInv.getSizeDefinition());
		   	   ilp.setWearerEmployment(wInv.getWearerEmployment());
		     }
			   
	    return ilp;
	}    

/**
 * The same pattern for the inactive-wearer map, keeping the caller's subtype.
 */
protected InvoiceLineProduct createPeriodicalLossInactiveWearerLine(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
		double price, WearerInventory wInv, long invoiceLineSubType, Date dateInactive)
		throws ServerArchipelException {
	
	InvoiceLineProduct ilp = null;
	int qty;
	double percentage;

	for(Map.Entry<Double, Integer> entryLossInactiveWearer : wInv.getHashLossInactiveWearer().entrySet()){
		percentage = entryLossInactiveWearer.getKey();
		qty = entryLossInactiveWearer.getValue();
		
		ilp = createPeriodicalLossInvoiceLine(plpc, invoiceHeader, dateInactive,
           						wInv.getWearerEmployment().getDistributionPoint().getCostCenter(),
	   						qty, getCalculatedPriceWithPercentage(price, percentage), invoiceLineSubType);
		ilp.setSizeDefinition(wInv.getSizeDefinition());
		ilp.setWearerEmployment(wInv.getWearerEmployment());
	}
	
return ilp;
}

   /**
    * The -999 missing-price marker survives scaling; otherwise 80 at 25 percent gives 20.
    */
   protected double getCalculatedPriceWithPercentage(double price, double percentage) {
	   return (price != -999) ? ((price * percentage )/100) : -999;
}

/**
 * Inactive plpcs use the plpc's inactive date for every wearer inventory. Active plpcs use the
 * date that produced the subtype: the wearer's for 35, the wearer inventory's for 34, the decrease
 * flag's for 39 and the replacement flag's for 36. Subtype 1 gets null.
 */
private Date calculateInactiveDateBasedOnInvoiceLineSubtype(long invoiceLineSubtype, WearerInventory wInv, boolean activePLPC, ProductListPerCustomer plpc) {
      if(!activePLPC) {
         return plpc.getDateInactive();
      } 
      if(invoiceLineSubtype == 35L) {
    	  return wInv.getWearerEmployment().getWearer().getDateInactive();
      } 
      if(invoiceLineSubtype == 34L){
    	  return wInv.getDateInActive();  
      }
      if(invoiceLineSubtype == 39L){
		  return wInv.getDummyFlagDecreaseStartDate();  
      }
      if(invoiceLineSubtype == 36L){
		   return wInv.getDummyFlagStartDate();  
      }
      return null;
   }

   /**
    * The open quantity is inventory in circulation minus returned, so 10 minus 7 gives 3. A line
    * is only made when that is positive and there is no date util correction on or before the end
    * date. The customer's non-garment loss flag decides between a charged and a not-charged line,
    * both with subtype 0 and the customer's default cost center.
    */
   protected void createPeriodicalInvoiceLineNonGarment(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc) throws ServerArchipelException {
      boolean noOtherPLPCActive = (plpc.getDateUtilCorrection() == null  || 
            (plpc.getDateUtilCorrection() != null && ABSDateUtils.compareSQLDates(plpc.getDateUtilCorrection(), invoiceHeader.getEndDate()) > 0));    
      int qty = plpc.getInventoryInCirc() - plpc.getQuantityReturned();
      boolean canCreatePeriodicalLossInvoiceLine = qty > 0 && noOtherPLPCActive;
      
      if(canCreatePeriodicalLossInvoiceLine && customer.getCustomerGeneral().isNonGarmentChargeLossCharge()) {
         
         double price = plpc.getCurrentPriceValue(3);
         long invoiceLineSubType = 0L;
         custInvGen.writeDebugMessage(3, "createLOSSInvoiceLines");
         createPeriodicalLossInvoiceLine(plpc, invoiceHeader, plpc.getDateInactive(), 
               invoiceEntities.getDefaultCostCenter(invoiceHeader.getCustomer().getID()), 
               qty, price, invoiceLineSubType);
      } else if(canCreatePeriodicalLossInvoiceLine) {
          createPeriodicalNotChargedLossInvoiceLinesNonGarments(invoiceHeader,plpc, qty);
      }
   }

   /**
    * Counterpart for customers not charged for loss. The same filters pick wearer inventories, but
    * against a separate processed list, and each picked inventory is marked even if no not-charged
    * line results from it.
    */
   protected void createNotChargedPeriodicalLinesForLossGarment(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
   List<WearerInventory> wearerInventories, List<PriceListPerCustomer> priceLists,
   boolean activePLPC) throws ServerArchipelException {
          if(invoiceHeader.getCustomer().isChargeLossCharge() || ABSCollectionsUtils.isEmpty(wearerInventories)){
             return; 
          }
          
          List<WearerInventory> processedWinv = invoiceEntities.getProcessedInvoiceEntities().getProcessedNotChargedPeriodicalLossWearerInventories();
          List<WearerInventory> werareInventoriesToProcess =
                wearerInventories
                .stream()
                .filter(wInv ->      wInv.getDummyLossChargeInvoiceLine() == null
                                       && !processedWinv.contains(wInv)
                                       && checkWInvActive(wInv, activePLPC, invoiceHeader)
                                       && shouldWIbeInvoicedForLossCharge(wInv)
                                       && invoiceLineUtilityBean.lineBelongToPLPC(plpc,wInv.getProduct(), wInv.getSizeDefinition(), wInv.getFinishingMethod()))
                            .collect(Collectors.toList());
          
          for (WearerInventory wInv : werareInventoriesToProcess) {   
             long invoiceLineSubType = calculateInvoiceLineSubTypePeriodical(invoiceHeader, wInv, activePLPC);
             createPeriodicalNotChargedLossInvoiceLinesGarments(invoiceHeader, plpc, wInv, invoiceLineSubType, priceLists);
             processedWinv.add(wInv);
           }
      }

    /**
     * Inactive plpcs accept every wearer inventory. Otherwise at least one of the wearer, wearer
     * inventory, replacement flag or decrease flag dates must lie before the end date, or there
     * must be a remaining quantity together with non-zero decrease inventory.
     */
    private boolean checkWInvActive(WearerInventory wInv, boolean activePLPC, InvoiceHeader invoiceHeader) {
        return !activePLPC || 
                (ABSDateUtils.compareSQLDates(invoiceHeader.getEndDate(), wInv.getWearerEmployment().getWearer().getDateInactive())  > 0 || 
                       ABSDateUtils.compareSQLDates(invoiceHeader.getEndDate(), wInv.getDateInActive())  > 0 ||
                       ABSDateUtils.compareSQLDates(invoiceHeader.getEndDate(), wInv.getDummyFlagStartDate())  > 0 ||
                       ABSDateUtils.compareSQLDates(invoiceHeader.getEndDate(), wInv.getDummyFlagDecreaseStartDate())  > 0 || 
                       (wInv.getCircInventory() - wInv.getLossChargedQty() - wInv.getCircInvCOG()) > 0 && wInv.getDecreaseInventory() != 0 );
    }
    
    /**
     * Like calculateInvoiceLineSubType, but measured against the invoice end date and returning 33
     * for inactive plpcs; the first matching check wins, in the order 35, 34, 39, 36, then 1.
     */
    private long calculateInvoiceLineSubTypePeriodical(InvoiceHeader invoiceHeader, WearerInventory wInv, boolean activePLPC) {
        if(!activePLPC) {
            return 33L;      
        } 
        if(ABSDateUtils.compareSQLDates(wInv.getWearerEmployment().getWearer().getDateInactive(), invoiceHeader.getEndDate()) <= 0) {
            return 35L;
        } 
        if(ABSDateUtils.compareSQLDates(wInv.getDateInActive(), invoiceHeader.getEndDate()) <= 0){
            return 34L;        
        }
        if(wInv.getDecreaseInventory() > 0) {
        	return 39L;
        }
        if(wInv.getDummyFlagStartDate() != null && ABSDateUtils.compareSQLDates(wInv.getDummyFlagStartDate(), ABSDateUtils.getABSMaxDate()) != 0) {
        	return 36L;
        }
        
        return 1L;   
     }
    
    /**
     * Builds a template not-charged line priced from the price lists (-999 when none) and expands
     * it per map entry or by remaining quantity, with each result tied to the distribution point's
     * cost center. The map precedence is inactive wearer, then decrease and replacement together,
     * then inactive plpc.
     */
    private void createPeriodicalNotChargedLossInvoiceLinesGarments(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
    WearerInventory wInv, long invoiceLineSubType, List<PriceListPerCustomer> priceLists) throws ServerArchipelException {
          
          long costCenterId = wInv.getWearerEmployment().getDistributionPoint().getCostCenter().getID();
          GenericPrice gp = pdPrices.findPriceForPriceLists(3, priceLists, plpc, invoiceHeader.getEndDate(), false);
          double price = gp == null ? -999 : gp.getPrice();
          NotChargedInvoiceLine notChargedInvoiceLine = createPeriodicalNotChargedLossInvoiceLine(invoiceHeader, plpc, invoiceLineSubType, price);
          
          if(wInv.getHashLossInactiveWearer() != null && !wInv.getHashLossInactiveWearer().isEmpty()) {
        	  
        	completePeriodicalNotChargedInvoiceLine(notChargedInvoiceLine, plpc, invoiceHeader, wInv.getHashLossInactiveWearer(), costCenterId);
        	
          } else if((wInv.getHashLossDecreaseInv() != null && !wInv.getHashLossDecreaseInv().isEmpty()) || (wInv.getHashLossReplacement() != null) && !wInv.getHashLossReplacement().isEmpty()) {

              if(wInv.getHashLossDecreaseInv() != null && !wInv.getHashLossDecreaseInv().isEmpty()) {
            	  completePeriodicalNotChargedInvoiceLine(notChargedInvoiceLine, plpc, invoiceHeader, wInv.getHashLossDecreaseInv(), costCenterId);
              } 
              
              if(wInv.getHashLossReplacement() != null && !wInv.getHashLossReplacement().isEmpty()) {
                  // The template is changed before this expansion, so the replacement entries
                  // carry subtype 36 while the decrease entries created above keep the earlier
                  // subtype.
                  notChargedInvoiceLine.setInvoiceLineSubType(36L);
                  completePeriodicalNotChargedInvoiceLine(notChargedInvoiceLine, plpc, invoiceHeader, wInv.getHashLossReplacement(), costCenterId);
              }
          } else if(wInv.getHashLossReplacement() != null && !wInv.getHashLossReplacement().isEmpty()) {
        	  completePeriodicalNotChargedInvoiceLine(notChargedInvoiceLine, plpc, invoiceHeader, wInv.getHashLossReplacement(), costCenterId);
          } else if(wInv.getHashLossInactivePLPC() != null && !wInv.getHashLossInactivePLPC().isEmpty()) {
        	  completePeriodicalNotChargedInvoiceLine(notChargedInvoiceLine, plpc, invoiceHeader, wInv.getHashLossInactivePLPC(), costCenterId);
          } else {
              // Only a positive remaining quantity is recorded, at the template price.
              int qty = notChargedLossInvoiceLineQty(wInv);
              if(qty > 0) {
             	 notChargedInvoiceLine.setBilledQty(qty);
             	 notChargedInvoiceLine.setAmount(calculateRoundAmount(invoiceHeader, plpc.getFinishingMethod(), notChargedInvoiceLine.getPrice(), 0, qty));
             	 completePeriodicalNotChargedInvoiceLineAndAddToEntities(notChargedInvoiceLine, costCenterId);      
              }
           }
     }
    
    /**
     * Decrease inventory, when positive, is used instead of the circulating remainder. Example:
     * decrease 2 gives 2; decrease 0 with circ 5, charged 1 and COG 1 gives 3.
     */
    private int notChargedLossInvoiceLineQty(WearerInventory wInv) {
    	return wInv.getDecreaseInventory() > 0 ? wInv.getDecreaseInventory() : (wInv.getCircInventory() - wInv.getLossChargedQty() - wInv.getCircInvCOG());
	}


    /**
     * Records a non-garment not-charged line at the plpc's full price list 3 value, with subtype
     * 0, on the customer's default cost center.
     */
    private void createPeriodicalNotChargedLossInvoiceLinesNonGarments(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, 
                                int qty) throws ServerArchipelException{
            
          double price = plpc.getCurrentPriceValue(3);
          NotChargedInvoiceLine notChargedInvoiceLine = createPeriodicalNotChargedLossInvoiceLine(invoiceHeader, plpc, 0L, price);
          double amount = calculateRoundAmount(invoiceHeader, plpc.getFinishingMethod(), price, 0, qty);
          notChargedInvoiceLine.setBilledQty(qty);
          notChargedInvoiceLine.setAmount(amount);
          completePeriodicalNotChargedInvoiceLineAndAddToEntities(notChargedInvoiceLine, invoiceEntities.getDefaultCostCenter(invoiceHeader.getCustomer().getID()).getID());
    }

    /**
     * Template for periodical not-charged loss lines: line type 9, no-charge reason 1, and the
     * plpc's product, size and finishing method IDs. The callers set quantity and amount.
     */
    private NotChargedInvoiceLine createPeriodicalNotChargedLossInvoiceLine(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
    long invoiceLineSubType, double price) throws ServerArchipelException{
          NotChargedInvoiceLine notChargedInvoiceLine = new NotChargedInvoiceLine();
          notChargedInvoiceLine.setInvoiceHeaderID(invoiceHeader.getID());
          notChargedInvoiceLine.setInvoiceLineTypeID(invoiceEntities.getInvoiceLineTypes().get(9).getID());
          notChargedInvoiceLine.setInvoiceLineSubType(invoiceLineSubType);
          notChargedInvoiceLine.setNoChargeReasonType(1); 
          notChargedInvoiceLine.setProductListPerCustomerID(plpc.getID());
          notChargedInvoiceLine.setProductLinkID(plpc.getProduct().getID());
          notChargedInvoiceLine.setSizeDefinitionLinkID(plpc.getSizeDefinition().getID());
          notChargedInvoiceLine.setFinishingMethodID(plpc.getFinishingMethod().getID());
          notChargedInvoiceLine.setPrice(price);
          return notChargedInvoiceLine;
    }

    /**
     * Builds one periodical line without adding it to the header. Cost center report and invoice
     * entries are built from the quantity. The billed quantity comes from the report at two extra
     * decimals, and the amount stays 0 when the price is -999. Here, extension depends only on the
     * weeks since dateInactive compared with the warning weeks.
     */
    private InvoiceLineProduct createPeriodicalLossInvoiceLine(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader,
                                                               Date dateInactive, CostCenter costCenter, int quantity, double price, long invoiceLineSubType)
                                                               throws ServerArchipelException{
      // Measured to the period end date rather than the invoice date; 15 days give 2 weeks.
      int noOfWeeks = ABSDateUtils.getNoDaysInBetween(dateInactive, invoiceHeader.getEndDate()) / 7;
      
      custInvGen.writeDebugMessage(6, "LOSS: Product="+plpc.getProduct().getCode()+", Size="+plpc.getSizeDefinition().getCode()+
                ", FinMeth="+plpc.getFinishingMethod().getCode()+", Quantity="+quantity+", Price="+price);

      ArrayList costCenterReportLines = new ArrayList<>();
      ArrayList costCenterInvoiceLines = new ArrayList<>();
    		  
      CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
      CostCenterReportProcess ccrp  = Main.getBean(CostCenterReportProcess.class);
      
      ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, invoiceHeader.getEndDate(), quantity);
      ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity);
      
      double billquantity = ccrp.processCostCenterReport(costCenterReportLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true, 1, false, false, 1);
      
      double notRoundedAmount = 0;
      if(price != -999){
           notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(),1);
      }
      
      InvoiceLineProduct invLine = createProductInvoiceLine(invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), 
                                                            plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), 
                                                            price, 0, billquantity, 0, 0, notRoundedAmount,
                                                            plpc.getProcessBU_ID(), 0, "", plpc,noOfWeeks,notRoundedAmount);
      
      int weeksWarnLossCharge = settingsAndModules.getWeeksWarnLossCharge();
      invLine.setExtend(noOfWeeks >= weeksWarnLossCharge);
      if(noOfWeeks >= weeksWarnLossCharge) {
         invLine.setRemark(res.getString("msgUnreturnedMerch")); 
      } else {
         invLine.setRemark(res.getString("msgLossChargesBilledIn")+" "+(weeksWarnLossCharge - noOfWeeks)+" "+res.getString("msgWeeks")); 
      }
      // The same clamp as for direct lines: 6 warning weeks with 4 elapsed leave 2.
      invLine.setLossWeeksToGo(Math.max(weeksWarnLossCharge - noOfWeeks, 0));
      invLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
      invLine.setInvoiceLineSubType(invoiceLineSubType);
      // The cost center entries travel with the line.
      invLine.setAllCostCenterReportLines(costCenterReportLines);
      invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
      return invLine;
   }


      /**
       * For each old plpc, the wearer inventories of inactive plpcs are handled first with
       * activePLPC false, unless the billing method is 5. Then, for garments of a customer charged
       * for loss, the old wearer inventories are handled with activePLPC true. A depreciation
       * scheme narrows each collection to its depreciation subset.
       */
      public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
         if(!custInvGen.isInvoiceLineTypeDefined(9)){
            return; 
         }   
         
         initializeMainData(invoiceHeader);
         custInvGen.writeDebugMessage(1, "Create LOSS Lines");
         
         ArrayList<ProductListPerCustomer> oldPlpcLines = (ArrayList<ProductListPerCustomer>)custInvGen.getInitialCollection(CustomerCollection.OLD_PLPC);
         ArrayList<WearerInventory> wInvLinesDepreciation; 
         
         ArrayList<WearerInventory> wearerInvInactiveOrWithReplacement =
               (ArrayList<WearerInventory>)custInvGen.getInitialCollection(CustomerCollection.OLD_WEARERINV);
         
         ArrayList<WearerInventory> wearerInvInactivePLPC; 
         // Loss price lists (type 3) active at the end date are fetched once and shared by every
         // plpc.
         List<PriceListPerCustomer> lossPriceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 3, invoiceHeader.getEndDate(), PriceListPerCustomer.class);
         
         if(oldPlpcLines != null){
            for (ProductListPerCustomer plpc : oldPlpcLines) {
               // The collection is fetched again for every plpc.
               wearerInvInactivePLPC = (ArrayList<WearerInventory>)custInvGen.getInitialCollection(CustomerCollection.WEARERINV_INACTIVE_PLPC);
               if(plpc.getBillingMethod() != 5){
                  wInvLinesDepreciation = wearerInvInactivePLPC;
                  
                  if(customer.isDepreciationLossCharge()  && plpc.getDepreciationLossScheme() != null){
                     wInvLinesDepreciation = (ArrayList<WearerInventory>) pdWearerInventory.getWearerInvToInvoiceDepreciationLossInactivePLPC(wearerInvInactivePLPC, invoiceHeader.getEndDate(), plpc.getDepreciationLossScheme().getID(), plpc.getProduct().getID());
                     // The depreciation subset is taken out of the inactive-plpc collection.
                     wearerInvInactivePLPC.removeAll(wInvLinesDepreciation);
                  }
                  createPeriodicalLossInvoiceLinePerSubtype(invoiceHeader, plpc, wInvLinesDepreciation, lossPriceLists, false);
               }
   
               if(customer.isChargeLossCharge() && plpc.getProduct().getTypeOfMerchandise() == 2){
                  
                  wInvLinesDepreciation = wearerInvInactiveOrWithReplacement;
                  
                  if(customer.isDepreciationLossCharge()  && plpc.getDepreciationLossScheme() != null){
                     wInvLinesDepreciation = (ArrayList<WearerInventory>) pdWearerInventory.getWearerInventoryToInvoiceDepreciationLoss(wearerInvInactiveOrWithReplacement, invoiceHeader.getEndDate(), plpc.getDepreciationLossScheme().getID(), plpc);
                     wearerInvInactivePLPC.removeAll(wInvLinesDepreciation);
                  }
                  createPeriodicalLossInvoiceLinePerSubtype(invoiceHeader, plpc, wInvLinesDepreciation, lossPriceLists, true);
               } 
            }   
         }   
      }
      
      /**
       * Requires at least one existing invoice line, because the new line number is the last
       * line's number plus 1; an empty list makes get(size - 1) throw. The given invoiceEntities
       * replaces the generator's own.
       */
      public InvoiceLine createDummyLossLineFormInvoiceLine(InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities) throws ServerArchipelException {
         this.invoiceEntities = invoiceEntities;

         InvoiceLine il = createDummyLineFromInvoiceLine(invoiceHeader,LOST_GARMENT);
         il.setInvoiceLineSubType(34L);
         il.getTaxGroup().setCode(LOST);
         il.setLineNumber(invoiceHeader.getInvoiceLines().get(invoiceHeader.getInvoiceLines().size()-1).getLineNumber()+1);
         
         return il;
      }

      /**
       * Builds a dummy line with no product, size or finishing method, the custom code as both
       * code and description, quantity 1, a new empty tax group and tax type 1.
       */
      private InvoiceLine createDummyLineFromInvoiceLine(InvoiceHeader invoiceHeader, String customCode) throws ServerArchipelException {
         InvoiceLine il = createProductInvoiceLineUS(invoiceHeader,
               null, null, null, 
               customCode, 
               customCode, 
               1, 0, 0, 0, 0, 1, 0, true, new TaxGroup(), null, null, 0,
               false,invoiceHeader.getInvoiceBusinessUnit().getID(),null,false);
         il.setTaxType(1); 
         return il;
      }
      
      public InvoiceLine createDummyDamageLineFormInvoiceLine(InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities) throws ServerArchipelException {
          this.invoiceEntities = invoiceEntities;

          InvoiceLine il = createDummyLineFromInvoiceLine(invoiceHeader,DAMAGED_GARMENT);
          il.setInvoiceLineSubType(48L);
          il.getTaxGroup().setCode(DAMAGED);
         // Numbered two past the last line, where the loss dummy line is numbered one past it.
         il.setLineNumber(invoiceHeader.getInvoiceLines().get(invoiceHeader.getInvoiceLines().size()-1).getLineNumber()+2);

         return il;
       }
      
     /**
      * Records not-charged loss lines for a direct invoice when the customer is not charged for
      * loss on this merchandise type and none of the image care or garment insurance values apply.
      * The filters match the charged loop in doGenerateDirectLines, and the line reason comes from
      * getNoChargeReasonForCustomer.
      */
     public void createCustomerNotChargedLossInvoiceLinesForDirectInv(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException{
	    	  if(isPLPCLossCustomerORImageCareProtected(plpc)){
	    		  return;
	    	  }

	    	  ArrayList<WearerInventory> oldWearerInventories = (ArrayList<WearerInventory>)custInvGen.getInitialCollection(CustomerCollection.OLD_WEARERINV);
	    	  // Unlike doGenerateDirectLines, nothing is removed from the old list here.
	    	  List<WearerInventory> wInvLinesDepreciation = getWearerInventoryLinesDepreciation(plpc, invoiceHeader, oldWearerInventories);
	    	 
	    	  for(WearerInventory wInv : wInvLinesDepreciation){
	    		  boolean basedOnMax = ((settingsAndModules.getlossChargeInventoryType() == WearerInventory.LOSS_CHARGE_IS_BASED_ON_MAX_INV && wInv.getCircInventory() == 0 && wInv.getMaxInventory() > 0 && (wInv.getLossChargeMaxInvoiceLine() == null)));

	    		  if(!invoiceLineUtilityBean.lineBelongToPLPC(plpc, wInv.getProduct(), wInv.getSizeDefinition(), wInv.getFinishingMethod())) {
	    			  continue;
	    		  }

	    		  if(!(shouldWIbeInvoicedForLossCharge(wInv) || basedOnMax) || plpc.getBillingMethod() == 5 || (settingsAndModules.getInsuranceLossWarningSS() != 1 && hasLossInsurance(customer))){
	    			      continue;
	    		    }

	    		    long invoiceLineSubType = calculateInvoiceLineSubType(invoiceHeader, wInv);
	    		    DTONotChargedInvoiceLineInput notChargedInvoiceLineInput = new DTONotChargedInvoiceLineInput();
      	
	    		    notChargedInvoiceLineInput
	    		    .setPlpc(plpc)
	    		    .setWearerInventory(wInv)
	    		    .setInvoiceHeader(invoiceHeader)
	    		    .setInvoiceLineType(invoiceEntities.getInvoiceLineTypes().get(9).getID())
	    		    .setInvoiceLineSubType(invoiceLineSubType)
	    		    .setUseDepreciation(true)
	    		    .setNoChargeReason(getNoChargeReasonForCustomer(invoiceHeader));
	    		    
	    		    // The map precedence here is inactive wearer, replacement, decrease, then
	    		    // inactive plpc, and only one map is used per wearer inventory.
	    		    if(wInv.getHashLossInactiveWearer() != null && wInv.getHashLossInactiveWearer().size() > 0) {
	    		    	completeNotChargedInvoiceLineAndAddToEntities(notChargedInvoiceLineInput, wInv.getHashLossInactiveWearer());
	    		    } else if(wInv.getHashLossReplacement() != null && wInv.getHashLossReplacement().size() > 0) {
			    		 completeNotChargedInvoiceLineAndAddToEntities(notChargedInvoiceLineInput, wInv.getHashLossReplacement());
			    	 } else if(wInv.getHashLossDecreaseInv() != null && wInv.getHashLossDecreaseInv().size() > 0) {
			    		 completeNotChargedInvoiceLineAndAddToEntities(notChargedInvoiceLineInput, wInv.getHashLossDecreaseInv());
			    	 } else if(wInv.getHashLossInactivePLPC() != null && wInv.getHashLossInactivePLPC().size() > 0) {
			    		 completeNotChargedInvoiceLineAndAddToEntities(notChargedInvoiceLineInput, wInv.getHashLossInactivePLPC());
			    	 } else {
			    		// The same quantity rule as for the single charged line; the price here is
			    		// not depreciated.
			    		int qty = computeBillQtyForLossChargeLine(wInv, invoiceLineSubType, invoiceHeader.getInvoiceDate());
			    		 if (qty > 0) {
			    			 double price = getCurrentPrice(notChargedInvoiceLineInput.getPlpc(), false, amountToMinus, (wInv == null || !plpc.getSizeDefinition().getCode().equals("*")) ? null : wInv.getSizeDefinition());
			    			 double amount = calculateRoundAmount(notChargedInvoiceLineInput.getInvoiceHeader(), notChargedInvoiceLineInput.getPlpc().getFinishingMethod(), price, 0, qty);
			    			 notChargedInvoiceLineInput.setBillQuantity(qty).setPrice(price).setAmount(amount);
			    			 
			    			 if(qty > 0 ) invoiceEntities.getProcessedInvoiceEntities().getNotChargedInvoiceLineCollection().add(createNotChargedInvoiceLine(notChargedInvoiceLineInput));    
			    		 }
			    	}
 		    }
	    	  }

/**
 * Returns the old list unchanged unless the plpc is a garment with a depreciation scheme and the
 * customer uses depreciation loss charging.
 */
private List<WearerInventory> getWearerInventoryLinesDepreciation(ProductListPerCustomer plpc,
			InvoiceHeader invoiceHeader, List<WearerInventory> oldWearerInventories) throws ServerArchipelException {
		List<WearerInventory> wInvLinesDepreciation = oldWearerInventories;
		if(plpc.getProduct().getTypeOfMerchandise() == 2
				&& customer.isDepreciationLossCharge() && plpc.getDepreciationLossScheme() != null){
		     wInvLinesDepreciation = pdWearerInventory.getWearerInventoryToInvoiceDepreciationLoss(oldWearerInventories, invoiceHeader.getEndDate(), plpc.getDepreciationLossScheme().getID(), plpc);
		}		
		return wInvLinesDepreciation;
	}

	/**
	 * Expands a template into one not-charged line per map entry, each a fresh line built with the
	 * template's subtype. Iteration stops at the first entry whose quantity is 0 or less.
	 */
	private void completePeriodicalNotChargedInvoiceLine(NotChargedInvoiceLine notChargedInvoiceLine, ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, Map<Double, Integer> percentageAndQtyHash, Long costCenterId) throws ServerArchipelException {

		// Read once, so every entry scales from the same base price.
		double basePrice = notChargedInvoiceLine.getPrice();
		for(Map.Entry<Double, Integer> percentageAndQtyHashEntry : percentageAndQtyHash.entrySet()){
		    int qty = percentageAndQtyHashEntry.getValue();
		    
		    if (qty <= 0) { break; }
		    
			NotChargedInvoiceLine entryLine = createPeriodicalNotChargedLossInvoiceLine(invoiceHeader, plpc, notChargedInvoiceLine.getInvoiceLineSubType(), basePrice);
			entryLine.setBilledQty(qty);
			
			// Each entry gets its own line, scaled from the original price. Example: 100 at 50%
			// gives 50, then 80% gives 80.
			double price = getCalculatedPriceWithPercentage(basePrice, percentageAndQtyHashEntry.getKey());
			entryLine.setPrice(price);
			
			double amount = calculateRoundAmount(invoiceHeader, plpc.getFinishingMethod(), entryLine.getPrice(), 0, qty);
			entryLine.setAmount(amount);
			
			completePeriodicalNotChargedInvoiceLineAndAddToEntities(entryLine, costCenterId);
		}
	}

	/**
	 * Wraps the line together with a cost center that carries only the ID.
	 */
	private void completePeriodicalNotChargedInvoiceLineAndAddToEntities(NotChargedInvoiceLine notChargedInvoiceLine,
			Long costCenterId) {

		DTONotChargedPeriodicalInvoiceLine dto = new DTONotChargedPeriodicalInvoiceLine();
		dto.setNotChargedInvoiceLine(notChargedInvoiceLine);
		dto.setCostCenter(new CostCenter(costCenterId.longValue()));
		
		invoiceEntities.getProcessedInvoiceEntities().getProcessedNotChargedPeriodicalInvoiceLines().add(dto);
	}
	
	/**
	 * Creates one not-charged line per map entry, priced by getCurrentPrice with the entry key as
	 * percentage and no size lookup. The same input object is updated before each
	 * createNotChargedInvoiceLine call, and iteration stops at the first entry with a quantity of
	 * 0 or less.
	 */
	private void completeNotChargedInvoiceLineAndAddToEntities(DTONotChargedInvoiceLineInput notChargedInvoiceLineInput, Map<Double, Integer> percentageAndQtyHash) throws ServerArchipelException {
		for(Map.Entry<Double, Integer> percentageAndQtyHashEntry : percentageAndQtyHash.entrySet()){
		    int qty = percentageAndQtyHashEntry.getValue();
		    
		    if (qty <= 0) { break; }
		    
			double price = getCurrentPrice(notChargedInvoiceLineInput.getPlpc(), notChargedInvoiceLineInput.isUseDepreciation(), 
					percentageAndQtyHashEntry.getKey(), null);
			double amount = calculateRoundAmount(notChargedInvoiceLineInput.getInvoiceHeader(), notChargedInvoiceLineInput.getPlpc().getFinishingMethod(), price, 0, qty);
			notChargedInvoiceLineInput.setBillQuantity(qty).setPrice(price).setAmount(amount);
			if(qty > 0 ) invoiceEntities.getProcessedInvoiceEntities().getNotChargedInvoiceLineCollection().add(createNotChargedInvoiceLine(notChargedInvoiceLineInput));    
		}
		
	}
	
	/**
	 * Direct-invoice subtype, measured against the invoice date, where the first match wins: 35
	 * for an inactive wearer, 34 for an inactive wearer inventory, 39 for decrease inventory, 36
	 * for a set replacement flag date, otherwise 1.
	 */
	private long calculateInvoiceLineSubType(InvoiceHeader invoiceHeader, WearerInventory wInv) {
		long invoiceLineSubType = 1L;
        if(ABSDateUtils.compareSQLDates(wInv.getWearerEmployment().getWearer().getDateInactive(), invoiceHeader.getInvoiceDate()) <= 0){
        	invoiceLineSubType = 35L;
        } else if(ABSDateUtils.compareSQLDates(wInv.getDateInActive(), invoiceHeader.getInvoiceDate()) <= 0){
        	invoiceLineSubType = 34L;
        } else if(wInv.getDecreaseInventory() > 0) {
        	invoiceLineSubType = 39L;
        } else if(wInv.getDummyFlagStartDate() != null && ABSDateUtils.compareSQLDates(wInv.getDummyFlagStartDate(), ABSDateUtils.getABSMaxDate()) != 0) {
        	invoiceLineSubType = 36L;	
        } 
		return invoiceLineSubType;
	}
     
	/**
	 * True when the customer is charged for loss on this merchandise type, or when image care or
	 * garment insurance has one of the values 2, 3, 6 or 7; in any of these cases
	 * createCustomerNotChargedLossInvoiceLinesForDirectInv records nothing.
	 */
	private boolean isPLPCLossCustomerORImageCareProtected(ProductListPerCustomer plpc) {
		return 
		    		  (plpc.getProduct().getTypeOfMerchandise() == 2 && customer.isChargeLossCharge()) ||
		    		  (plpc.getProduct().getTypeOfMerchandise() == 1 && customer.getCustomerGeneral().isNonGarmentChargeLossCharge()) ||
		    		  plpc.getImageCare() == 2  || plpc.getImageCare() == 3 || plpc.getImageCare() == 7 || plpc.getImageCare() == 6 ||
		    		  customer.getGarmentInsurance() == 2 ||
		    		  customer.getGarmentInsurance() == 3 ||
					  customer.getGarmentInsurance() == 6 ||
					  customer.getGarmentInsurance() == 7; 	
	}
}
