package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class ScanProcedures extends ScanProcesses {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDRouteTransaction pdRouteTransaction;

	private void createOrUpdateWInvAndWInvCredit(ReturnToStockUIPO dto, UniqueItem uniqueitem, Date currentDate,
			boolean pool) throws ServerArchipelException {
		String prevStatusCode = uniqueitem.getPrevStatus().getCode();
		int ssRouteReturnReduction = systemSettingsAndModulesMgr.getIntSettingValue(
				getSession().getCurrentBusinessUnit().getPlant(), "ROUTERETURNITEMREDUCTION");
		// Wearer inventory and credit are updated only for non-pool items whose previous status is
		// not 25 or 10. Status 80 is also skipped when ROUTERETURNITEMREDUCTION is 1, and status
		// 70 is skipped once the route transaction for the item has been processed.
		if (!pool
				&& uniqueitem instanceof UniqueItemNonPool
		&& !"25".equals(prevStatusCode)
		&& !"10".equals(prevStatusCode)
		&& (ssRouteReturnReduction != 1 || !"80".equals(prevStatusCode))
		&& (!"70".equals(prevStatusCode)
		|| !pdRouteTransaction.isRouteTransactionProcessed(uniqueitem.getID()))) {
			// Every status check in the condition above has passed, so the wearer inventory and
			// the credit are updated together.
			createOrUpdateWearerInvAndInvCredit(uniqueitem, getPlpcID(uniqueitem), dto.getAction(), currentDate);
		}
	}

	private long getPlpcID(UniqueItem uniqueitem) throws ServerArchipelException {
		// A customer product list entry is looked up for the exact size first. When none is
		// active, the lookup is retried with the size-star ID, so a generic size entry can still
		// match.
		long plpcID = pdProductListPerCustomer.getActiveProductListPerCustomerID(
				uniqueitem.getCustomer().getID(), uniqueitem.getProduct().getID(),
				uniqueitem.getSizeDefinition().getID(), uniqueitem.getFinishingMethod().getID());
		if (plpcID == 0) {
			plpcID = pdProductListPerCustomer.getActiveProductListPerCustomerID(
					uniqueitem.getCustomer().getID(), uniqueitem.getProduct().getID(),
					pdSizeDefinition.getSizeStarID(), uniqueitem.getFinishingMethod().getID());
		}
		// A result of 0 means neither lookup found an active entry. The product conversion step
		// then skips itself because it requires a positive ID.
		return plpcID;
	}

	private boolean shouldUpdateCleanroomBatchContent() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.CLEANROOMBATCHES)
				|| systemSettingsAndModulesMgr.hasModule(ABSModules.CLEANROOM)
				|| systemSettingsAndModulesMgr.hasModule(ABSModules.TREATMENTBATCH);
	}
	
	 /**
     * Detaches all unique emblems from the specified unique item.
     * 
     * @param uniqueitem The unique item from which emblems will be detached.
     * @param ragReason  The reason for detaching the emblems.
     * @throws ServerArchipelException If an error occurs during the emblem detachment process.
     */
    public void detachEmblems(UniqueItem uniqueitem, RagReason ragReason) throws ServerArchipelException {
        // Check if the unique item has any emblems
        if (uniqueitem.getAllEmblems() != null && !uniqueitem.getAllEmblems().isEmpty()) {
            // Iterate over each emblem and detach it
            Iterator it = uniqueitem.getAllEmblems().iterator();
            while (it.hasNext()) {
                UniqueItemEmblem uie = (UniqueItemEmblem) it.next();
                // Detach the emblem using the scan service
                scanService.detachUniqueEmblem(uniqueitem, uie, ragReason);
            }
        }
    }

	public boolean isSettlementActive() {
		boolean settlementActive;
		try {
			settlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue(
					getSession().getCurrentBusinessUnit().getPlant(), "SETTLEMENTACTIVE");
		} catch (Exception e) {
			// A setting that cannot be read is only logged, and settlement is then treated as
			// inactive.
			ExceptionHandlerServer.handleWithLogOnly(e,
					res.getString("Error_setting") + "SETTLEMENTACTIVE");
			settlementActive = false;
		}
		return settlementActive;
	}

	public boolean hasRentBasedOnReturnWeeks() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.RENTBASEDONRETURNWEEKS);
	}
	
	public boolean isSmartBarcode(String idCodePrimaryID) {
		// Only a 10-character ID counts as a smart barcode, and only when the smart barcode module
		// is present. A null ID throws here if the module is present.
		return systemSettingsAndModulesMgr.hasModule(ABSModules.SMARTBARCODES)
				&& idCodePrimaryID.length() == 10;
	}
	
	public String ssRagReasonStockSmartBC() {
		String ragReasonStockSmartBC;
		try {
			ragReasonStockSmartBC = systemSettingsAndModulesMgr.getStringSettingValue(
					getSession().getCurrentBusinessUnit().getPlant(), "RAGREASONSTOCKSMARTBC");
		} catch (Exception e) {
			// A failure to read the setting is only logged, and the method returns null, so
			// callers must handle a null rag reason.
			ExceptionHandlerServer.handleWithLogOnly(e,
					res.getString("Error_setting") + "RAGREASONSTOCKSMARTBC");
			ragReasonStockSmartBC = null;
		}
		return ragReasonStockSmartBC;
	}

    public void createOrUpdateWearerInventory(UniqueItem uniqueitem, long plpcID, int action, Date currentDate) throws ServerArchipelException {
        // A - Update invInCirc, QtyInCirc in Wearer Inventory  
        updateWearerInventoryForReturnToStock(uniqueitem, action);
        
        // A1 - Update Temporary Rent Stop End date.
        contractService.setTemporaryRentStopEndDate(uniqueitem, currentDate);
        
        // B - Create destination Wearer Inventory record (logic used for Product Conversion)
        createDestWearerInvForProductConversionLine(uniqueitem, plpcID, action);
        
        //B101 - Disconnect Locker
        disconnectLocker(((UniqueItemNonPool) uniqueitem).getWearerEmployment());
        
        //B2 - Update Substitute uniqueItems
        updateUniqueItemSubstitute(uniqueitem);
    }

    public void createOrUpdateWearerInvAndInvCredit(UniqueItem uniqueitem, long plpcID, int action, Date currentDate) throws ServerArchipelException {
    	// The inventory is updated before the credit is calculated, so that the credit logic sees
    	// the state after the return.
    	createOrUpdateWearerInventory(uniqueitem, plpcID, action, currentDate);
        
        // C - Create or Update WearerInventoryCredit 
        createOrUpdateWearerInventoryCredit(uniqueitem, currentDate);
    }
    
    /**
     * Updates the substitute product information for the given unique item.
     * This method sets the substitute product and size definition to null
     * and updates the substitute quantity in the work order line if applicable.
     *
     * @param uniqueitem the unique item to update
     * @throws ServerArchipelException if there is an error during the update
     */
    private void updateUniqueItemSubstitute(UniqueItem uniqueitem) throws ServerArchipelException {
        // The substitute work order quantity is adjusted by 1 before the substitute links are
        // cleared. After they are cleared, the work order line ID can no longer be reached.
        if ((uniqueitem.getSubstituteProduct() != null) || (uniqueitem.getSubstituteSizeDefinition() != null)) {
            if (uniqueitem.getSubstituteWorkOrderLine() != null) {
            	// Update the substitute quantity in the work order line
                pdWorkOrderLine.updateSubstituteQuantity(uniqueitem.getSubstituteWorkOrderLine().getID(), 1);
            }
            // Set substitute product and size definition to null
            uniqueitem.setSubstituteProduct(null);
            uniqueitem.setSubstituteSizeDefinition(null);
            uniqueitem.setSubstituteWorkOrderLine(null);
        }
    }

    /**
     * Creates a destination wearer inventory record for a product conversion line.
     * This method is used when a garment that is not a free extra garment is returned.
     *
     * @param uniqueitem The unique item being returned.
     * @param plpcID The ID of the product list per customer from which the unique item is being converted.
     * @param action The action being performed on the unique item.
     * @throws ServerArchipelException If an error occurs while creating the destination wearer inventory record.
     */
    private void createDestWearerInvForProductConversionLine(UniqueItem uniqueitem, long plpcID, int action) throws ServerArchipelException {
        /**
         * If a garment that is not a free extra garment is being returned, a wearer inventory record for the destination product is created when missing
         */
        if (hasCustomerConversionProduct && !((UniqueItemNonPool)uniqueitem).isFreeExtraGarment() && (action == 2)) {
            // A plpcID of 0 means no active product list entry was found, so there is nothing to
            // convert from.
            if (plpcID > 0) {
                ProductConversionLine conversionLine = pdProductConversionLine.getProductLineToConvertTo(plpcID, -1L);
                if (conversionLine != null) {
                    // The destination entry is loaded before isActive is called so that the
                    // activity check uses its loaded dates.
                    pdProductListPerCustomer.loadInfo(conversionLine.getDestinationPLPC());
                    if (conversionLine.getDestinationPLPC().isActive(Date.valueOf(LocalDate.now()))) {
                        long sizeToConvertTo = pdProductConversionSize.getSizeToConvertTo(conversionLine.getProductConversion().getID(), uniqueitem.getSizeDefinition().getID(), -1L);
                        WearerInventory destWi = pdWearerInventory.getWearerInventory(((UniqueItemNonPool)uniqueitem).getWearerEmployment().getID(), conversionLine.getDestinationPLPC().getProduct().getID(), sizeToConvertTo);
						// The destination record is created only when it is missing, so repeated
						// returns never duplicate it.
						if (destWi == null) {
							// The copy starts from the source wearer inventory and keeps its
							// wearer data. All quantities are then reset to zero so that no stock
							// carries over to the destination product.
							destWi = (WearerInventory) ((UniqueItemNonPool) uniqueitem).getWearerInventory().makeCopy();
							destWi.setProduct(conversionLine.getDestinationPLPC().getProduct());
                            destWi.setSizeDefinition(new SizeDefinition(sizeToConvertTo));
                            destWi.setMaxInventory(0);
                            destWi.setCircInventory(0);
                            destWi.setChangesPerWeek(0);
                            // The destination record becomes active from the start date of the
                            // conversion and stays open until the maximum date.
                            destWi.setDateActive(conversionLine.getProductConversion().getStartDate());
                            destWi.setDateInActive(ABSDateUtils.getABSMaxDate());
                            destWi.setReturnedQty(0);
                            destWi.setQtyToBeReturnedDecreaseMax(0);
                            destWi.setQtyToBeReturnedReplacement(0);
							pdWearerInventory.create(destWi);
						}
                    }
                }
            }
        }
    }

    private void updateWearerInventoryForReturnToStock(UniqueItem uniqueitem, int action) throws ServerArchipelException {
        // Check if the specified unique item has specific flags
        Flag flagReplacement = getAutomaticFlag(4);
        Flag flagDecrease = getAutomaticFlag(7);
        Flag flagAutoDecrease = getAutomaticFlag(16);
		ArrayList flags2 = pdUniqueItemFlag.loadAll(uniqueitem.getID(), true);
		// A flag counts only when it is configured and is also among the item's loaded flags. A
		// null flag list makes all three booleans false. An action of 2 is passed as the last
		// argument.
		pdWearerInventory.updateWearerInventoryForReturnToStock(uniqueitem.getID(), (flagReplacement != null) && ((flags2 != null) && (flags2.contains(new UniqueItemFlag(flagReplacement.getID())))),
				(flagDecrease != null) && ((flags2 != null) && (flags2.contains(new UniqueItemFlag(flagDecrease.getID())))),
				(flagAutoDecrease != null) && ((flags2 != null) && (flags2.contains(new UniqueItemFlag(flagAutoDecrease.getID())))), (action == 2));
    }
    
	private void createOrUpdateWearerInventoryCredit(UniqueItem uniqueitem, Date currentDate) throws ServerArchipelException {
		Date lossChargeDate = ((UniqueItemNonPool) uniqueitem).getWearerInventory().getLossChargeDate();
		InvoiceLineProduct lossChargeInvoiceLine = ((UniqueItemNonPool) uniqueitem).getWearerInventory().getLossChargeInvoiceLine();
		Date lossChargeDateUI = uniqueitem.getUniqueItemFixedInfo().getLossChargeDate();
		InvoiceLineProduct lossChargeInvoiceLineUI = uniqueitem.getUniqueItemFixedInfo().getLossChargeInvoiceLine();
		Date invoiceDate = null;
		int weeksGracePeriod = getWeeksLossGracePeriod();
		// The wearer inventory loss invoice line is preferred over the one in the item's fixed
		// info. invoiceDate stays null when neither line has a positive ID.
		if ((lossChargeInvoiceLine != null) && (lossChargeInvoiceLine.getID() > 0)) {
			invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(lossChargeInvoiceLine.getID());
		} else if ((lossChargeInvoiceLineUI != null) && (lossChargeInvoiceLineUI.getID() > 0)) {
			invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(lossChargeInvoiceLineUI.getID());
		}
		// create WI Credit if the item has been charged for loss and the loss grace period check passes
		if (((UniqueItemNonPool) uniqueitem).isChargedForLoss() && (weeksGracePeriod>0)){
			// The credit is created only while the loss charge is still inside the grace window:
			// charge date plus 7 × weeksGracePeriod days must be on or after currentDate. For
			// example, with 2 grace weeks and a charge date of the 1st, returns up to the 15th
			// qualify. When no loss charge date is stored, the invoice date looked up above is
			// used as the base instead.
			if (((lossChargeInvoiceLine != null) && (lossChargeInvoiceLine.getID() != 0)	&& 
					((lossChargeDate == null && ABSDateUtils.compareSQLDates(ABSDateUtils.getDatePlusDays(invoiceDate, 
							7 * weeksGracePeriod), currentDate) >=0 ) || 
							(lossChargeDate != null &&
							(ABSDateUtils.compareSQLDates(ABSDateUtils.getDatePlusDays(lossChargeDate, 
									7 * weeksGracePeriod), currentDate) >=0))))
				||
				((lossChargeInvoiceLineUI != null) && (lossChargeInvoiceLineUI.getID() != 0) && 
						((lossChargeDateUI == null && ABSDateUtils.compareSQLDates(ABSDateUtils.getDatePlusDays(invoiceDate,  
								7 * weeksGracePeriod), currentDate) >=0) ||
								(lossChargeDateUI != null && 
								ABSDateUtils.compareSQLDates(ABSDateUtils.getDatePlusDays(lossChargeDateUI, 
										7 * weeksGracePeriod), currentDate) >=0)))){
				long wicID = createUpdateWearerInventoryCredit(uniqueitem, ((UniqueItemNonPool) uniqueitem).getWearerInventory(),
                        ((UniqueItemNonPool) uniqueitem).isFreeExtraGarment(), 1, 0);
				// The new credit ID is stored on the item's fixed info, so it must be set after
				// createUpdateWearerInventoryCredit has returned it.
				uniqueitem.getUniqueItemFixedInfo().setWearerInventoryCreditID(wicID);
			}
		}
	}

    public void ragUniqueItem(boolean forReturnToStock, boolean forRagBatch, ReturnToStockUIPO dto, RagReason ragReason, long invoiceHeaderID, boolean fromSettlement, List<Flag> flagsFromCache) throws ServerArchipelException {
    	// Delegates with null as the final argument.
    	this.ragUniqueItem(forReturnToStock, forRagBatch, dto, ragReason, invoiceHeaderID, fromSettlement, flagsFromCache, null);
    }

}
