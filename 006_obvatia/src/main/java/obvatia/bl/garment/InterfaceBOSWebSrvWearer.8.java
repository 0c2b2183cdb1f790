package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.dal.Transaction;
import obvatia.dal.scan.PDScan;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.time.LocalDate;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection its own instance, so the per-call session and msgResponse
 * state inherited from the base class is not shared between requests.
 */
@Service
@Scope( value = ConfigurableBeanFactory.SCOPE_PROTOTYPE )
public class InterfaceBOSWebSrvWearer extends InterfaceBOSGenericWebSrv {
	
	protected PDScan pdScan;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	
	/**
	 * Raises max inventory for an existing wearer inventory row. Errors never propagate: the
	 * outcome is only the code written to msgResponse, empty meaning success, and the return value
	 * is always 0.
	 */
	private int increaseWearerInventory(WearerEmployment wearerEmployment, 
										WearerInventory wearerInventoryWS, String transactionType) throws ServerArchipelException {
		
		String codeError 			 = "";
		WearerInventory wearerInventory = null;
		Date currentDate      			= Date.valueOf(LocalDate.now());
		
		try {
			try {
				// Initialize WebService for data usage
				initializeWebServiceForUsage(hasWS_WEARERINVENTORY,ABSModules.WS_WEARERINVENTORY);
				long wearerInventoryID 	= 0l;
				long prodID           	= 0;
				
				// Check that product exists
				if ("".equals(codeError)) {
					try {
						prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", wearerInventoryWS.getProduct().getCode());
						// This lookup only proves some row exists for product and employment; the
						// size-specific lookup below replaces wearerInventoryID.
						wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID" ,2, new String[] {"PRODUCT_ID","WEAREREMPLOYMENT_ID"} , new Object[] {prodID ,wearerEmployment.getID()} );
						if (wearerInventoryID == 0){
							codeError = "WRR028";
						}
					} catch (Exception ex){
						ExceptionHandlerServer.handleWithLogOnly(ex,"");
						codeError = "PRD001";
					}
				}

				long sizeID           	= 0;

				// Check that size definition exists
				
				if ("".equals(codeError)) {
					try {
						sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", wearerInventoryWS.getSizeDefinition().getCode());
						wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID" ,3, new String[] {"PRODUCT_ID","SIZEDEFINITION_ID","WEAREREMPLOYMENT_ID"} , new Object[] {prodID, sizeID, wearerEmployment.getID()} );
						if (wearerInventoryID == 0){
							codeError = "WRR028";
						}else {
							wearerInventory = new WearerInventory(wearerInventoryID);
							pdWearerInventory.load(wearerInventory);
							// A row whose inactive date is already before today cannot be changed,
							// reported as WRR032.
							if (ABSDateUtils.compareSQLDates(wearerInventory.getDateInActive(), currentDate) < 0 ) {
								codeError = "WRR032";
							}
						}
					} catch (Exception ex) {
						codeError = "PRD002";
					}
				}
				
				// An increase must not lower the stored maximum; an equal value passes this check.
				if ("".equals(codeError) && wearerInventory.getMaxInventory() > wearerInventoryWS.getMaxInventory()) {
					codeError = "WRR031";
				}
				
				// Unreachable in practice, since a zero ID already set WRR028 above; kept as a
				// guard for Update.
				if ("".equals(codeError) && wearerInventoryID == 0l && transactionType.equals("Update")) {
					codeError = "ABS002";
				}
				if ("".equals(codeError)) {
					// Max must be 1..999 on an increase; -999 for changes per week means derive it
					// from the setting below.
					if ((wearerInventoryWS.getMaxInventory() >=1 && wearerInventoryWS.getMaxInventory() <=999) && 
						    (wearerInventoryWS.getChangesPerWeek()>=0 && wearerInventoryWS.getChangesPerWeek()<=999 || wearerInventoryWS.getChangesPerWeek() == -999) ) {
						// Only "Update" stores; any other transaction type validates and returns
						// an empty code without writing.
						if (transactionType.equals("Update")) {
							
							wearerInventory.setMaxInventory(wearerInventoryWS.getMaxInventory());
							int intCHANGESWEEKRELATEDTOMAX = 0;
							try {
								// If the setting cannot be read the value stays 0, so the
								// requested changes per week is used as sent.
								intCHANGESWEEKRELATEDTOMAX = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"CHANGESWEEKRELATEDTOMAX");
							} catch (Exception e){
								ExceptionHandlerServer.handle(e, "Cannot find systemsetting CHANGESWEEKRELATEDTOMAX");
							}
							// Setting 1 derives half of max (integer division: max 7 gives 3),
							// setting 2 uses max itself; any other setting with -999 leaves the
							// stored value unchanged.
							if (wearerInventoryWS.getChangesPerWeek() == -999) {
								if (intCHANGESWEEKRELATEDTOMAX == 1) {
									wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory()/2);
								}else if (intCHANGESWEEKRELATEDTOMAX == 2) {
									wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory());
								}
							}else {
								// Setting 2 overrides even an explicit changes per week with the
								// new max.
								if (intCHANGESWEEKRELATEDTOMAX == 2) {
									wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory());
								}else {
									wearerInventory.setChangesPerWeek(wearerInventoryWS.getChangesPerWeek());
								}
							}
							pdWearerInventory.store(wearerInventory);
						}
					}else {
						codeError = "ABS005";
					}
				}
			} catch (ServerArchipelException ex){
				Transaction.rollback();
				ExceptionHandlerServer.handleWithLogOnly(ex,"Error on Increase wearer inventory function!");
			}
		} catch (Throwable e){
			// errors are reported only through the response code
		}finally{
			// Runs even when an exception escaped, so the caller always receives the last code
			// set; an exception after validation leaves it empty.
			msgResponse.setCode(codeError);
		}
		return 0;
	}

	/**
	 * Lowers max inventory, or retires the row when the new max is 0, and flags items that must
	 * come back. As with the increase, results are reported only through msgResponse.
	 */
	private void decreaseWearerInventory(WearerEmployment wearerEmployment, 
										WearerInventory wearerInventoryWS, String transactionType) throws ServerArchipelException {
		
		String codeError 			 = "";
		WearerInventory wearerInventory = null;
		Date currentDate      			= Date.valueOf(LocalDate.now());
		
		try {
			// Initialize WebService for data usage
			initializeWebServiceForUsage(hasWS_WEARERINVENTORY,ABSModules.WS_WEARERINVENTORY);
			long wearerInventoryID 	= 0l;
			long prodID           	= 0;
			
			// Check that product exists
			if ("".equals(codeError)) {
				try {
					prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", wearerInventoryWS.getProduct().getCode());
					wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID" ,2, new String[] {"PRODUCT_ID","WEAREREMPLOYMENT_ID"} , new Object[] {prodID ,wearerEmployment.getID()} );
					if (wearerInventoryID == 0){
						codeError = "WRR028";
					}
				} catch (Exception ex){
					ExceptionHandlerServer.handleWithLogOnly(ex,"");
					codeError = "WRR028";
				}
			}

			long sizeID           	= 0;

			// Check that size definition exists
			
			if ("".equals(codeError)) {
				try {
					sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", wearerInventoryWS.getSizeDefinition().getCode());
					wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID" ,3, new String[] {"PRODUCT_ID","SIZEDEFINITION_ID","WEAREREMPLOYMENT_ID"} , new Object[] {prodID, sizeID, wearerEmployment.getID()} );
					if (wearerInventoryID == 0){
						codeError = "WRR028";
					}else {
						wearerInventory = new WearerInventory(wearerInventoryID);
						pdWearerInventory.load(wearerInventory);
						if (ABSDateUtils.compareSQLDates(wearerInventory.getDateInActive(), currentDate) < 0 ) {
							codeError = "WRR032";
						}
					}
				} catch (Exception ex) {
					codeError = "WRR028";
				}
			}

			// A decrease must not raise the stored maximum.
			if ("".equals(codeError) && wearerInventory.getMaxInventory() < wearerInventoryWS.getMaxInventory()) {
				codeError = "WRR031";
			}
			
			// the input inactive date must not be before the active date of the inventory
			if ("".equals(codeError) && wearerInventoryWS.getMaxInventory() == 0 &&
					ABSDateUtils.compareSQLDates(wearerInventoryWS.getDateInActive(), wearerInventory.getDateActive()) < 0) {
				codeError = "WRR002";
			}

			if ("".equals(codeError) && wearerInventoryID == 0l && transactionType.equals("Update")) {
				codeError = "ABS002";
			}

			if ("".equals(codeError)){
				if (transactionType.equals("Update")) {
					// Unlike the increase, 0 is allowed here (retire) and -999 passes the range
					// check for max.
					if ((wearerInventoryWS.getMaxInventory() >=0 && wearerInventoryWS.getMaxInventory() <=999 || wearerInventoryWS.getMaxInventory() ==-999) && 
							(wearerInventoryWS.getChangesPerWeek()>=0 && wearerInventoryWS.getChangesPerWeek()<=999 || wearerInventoryWS.getChangesPerWeek() == -999)) {
						int intCHANGESWEEKRELATEDTOMAX = 0;
						try {
							intCHANGESWEEKRELATEDTOMAX = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"CHANGESWEEKRELATEDTOMAX");
						} catch (Exception e){
							ExceptionHandlerServer.handle(e, "Cannot find systemsetting CHANGESWEEKRELATEDTOMAX");
						}
						if (wearerInventoryWS.getChangesPerWeek() == -999) {
							if (intCHANGESWEEKRELATEDTOMAX == 1) {
								// Derived from the new requested max, not the stored one as in the
								// increase path.
								wearerInventory.setChangesPerWeek(wearerInventoryWS.getMaxInventory()/2);
							}else if (intCHANGESWEEKRELATEDTOMAX == 2) {
								wearerInventory.setChangesPerWeek(wearerInventoryWS.getMaxInventory());
							}
						}else {
							if (intCHANGESWEEKRELATEDTOMAX == 2) {
								wearerInventory.setChangesPerWeek(wearerInventoryWS.getMaxInventory());
							}else {
								wearerInventory.setChangesPerWeek(wearerInventoryWS.getChangesPerWeek());
							}
						}
						// Retiring: everything currently allowed must be returned; a missing
						// inactive date defaults to today.
						if (wearerInventoryWS.getMaxInventory() == 0){
							if (wearerInventoryWS.getDateInActive()==null) {
								wearerInventory.setDateInActive(currentDate);
							}else {
								wearerInventory.setDateInActive(wearerInventoryWS.getDateInActive());
							}
							wearerInventory.setQtyToBeReturnedDecreaseMax(wearerInventory.getMaxInventory());
						}else if (wearerInventoryWS.getMaxInventory() > 0){
							// Example: stored max 10, new max 6 gives 4 to be returned.
							wearerInventory.setQtyToBeReturnedDecreaseMax(wearerInventory.getMaxInventory() - wearerInventoryWS.getMaxInventory());
							// Get system settings for return flag
							int settingFlagReturnItems = 0;
							try {
								settingFlagReturnItems = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"DEFAULTFLAGRETURNITEMS");
							} catch (Exception e){
								settingFlagReturnItems = 0;
								ExceptionHandlerServer.handleWithLogOnly(e,"Error loading system setting DEFAULTFLAGRETURNITEMS");
							}
							// Return flagging only happens when DEFAULTFLAGRETURNITEMS is
							// positive; a read failure leaves it at 0 and skips flagging.
							wearerInventory.setSelectFlagReturn(settingFlagReturnItems);
							
							if (wearerInventory.getSelectFlagReturn() > 0){

								// Difference is measured against circulating inventory, not max;
								// differenceFree is how far free-of-charge quantity exceeds its
								// allowed maximum.
								int difference = wearerInventory.getCircInventory() - wearerInventoryWS.getMaxInventory();
								int differenceFree = wearerInventory.getFreeOfChargeQty()  - wearerInventory.getMaxFreeOfCharge();
								
								int items = 0;
								int itemsWithFlagReplacement = 0;
								int itemsCustomerOwned = 0;
							
								try {
									// If any count fails, the remaining counts of that group stay
									// 0, which makes the flagging below more likely to run.
									items = pdScan.getNoOfUniqueItemNonPoolWithDecreaseFlag(wearerInventory.getID(),false);
									itemsWithFlagReplacement = pdScan.getNoOfUniqueItemsWithReplacementFlag(wearerInventory.getID(),false,false);
									itemsCustomerOwned = pdScan.getNoOfUniqueItemsCustomerOwned(wearerInventory.getID(), false);
								} catch (Exception e){
									// counts stay at their defaults
								}

								int itemsFree = 0;
								long itemsWithFlagReplacementFree = 0;
								int itemsCustomerOwnedFree = 0;
								
								try {
									itemsFree = pdScan.getNoOfUniqueItemNonPoolWithDecreaseFlag(wearerInventory.getID(),true);
									itemsWithFlagReplacementFree = pdScan.getNoOfUniqueItemsWithReplacementFlag(wearerInventory.getID(),false,true);
									itemsCustomerOwnedFree = pdScan.getNoOfUniqueItemsCustomerOwned(wearerInventory.getID(), true);
								} catch (Exception e){
									// counts stay at their defaults
								}
	
								// Flags are only added when the excess exceeds the items already
								// flagged, marked for replacement or customer owned.
								if ((difference > 0 || differenceFree > 0) && (difference > 0 && (difference > items + itemsWithFlagReplacement+itemsCustomerOwned) || 
										(differenceFree > 0 && differenceFree > itemsFree + itemsWithFlagReplacementFree+itemsCustomerOwnedFree))){
									// compute the quantities still to be returned
									if (difference > 0 && difference > items + itemsWithFlagReplacement+itemsCustomerOwned) {
										// Example: difference 5 with 2 items already flagged
										// leaves 3 still to be returned.
										wearerInventory.setQtyToBeReturnedDecreaseMax(difference - items);
									}
									if (differenceFree > 0 && differenceFree > itemsFree + itemsWithFlagReplacementFree+itemsCustomerOwnedFree) {
										wearerInventory.setQtyToBeReturnedDecreaseFree(differenceFree - itemsFree);
									}
		
									// attach the return flags
									if (wearerInventoryWS.getMaxInventory() > 0 || wearerInventoryWS.getMaxFreeOfCharge() > 0  ){
										if (difference > 0 && difference > items + itemsWithFlagReplacement+itemsCustomerOwned) {
											// attach flag to non-unique item
											pdWearerInventory.attachOrRemoveFlagUniqueItem(wearerInventory, false, false, null);
											pdWearerInventory.attachDecreaseFlagNonUniqueItem(wearerInventory.getID(), wearerInventory.getQtyToBeReturnedDecreaseMax());
											wearerInventory.setQtyToBeReturnedDecreaseMax(0);
										}
										if (differenceFree > 0 && differenceFree > itemsFree + itemsWithFlagReplacementFree+itemsCustomerOwnedFree) {
											pdWearerInventory.attachOrRemoveFlagUniqueItem(wearerInventory, false, true, null);
											// Passes the max quantity, not the free-of-charge
											// quantity, when flagging the free-of-charge excess.
											pdWearerInventory.attachDecreaseFlagNonUniqueItem(wearerInventory.getID(), wearerInventory.getQtyToBeReturnedDecreaseMax());
											wearerInventory.setQtyToBeReturnedDecreaseFree(0);
										}
									}								
									// When the already flagged items cover the excess exactly,
									// nothing more is owed.
									if (difference == items) {
										wearerInventory.setQtyToBeReturnedDecreaseMax(0);
									}
									if (differenceFree == itemsFree) {
										wearerInventory.setQtyToBeReturnedDecreaseFree(0);
									}
									// nothing left to decrease - remove decrease flags
									if (difference <= 0 && items > 0){
										pdWearerInventory.attachOrRemoveFlagUniqueItem(wearerInventory, true, false, null);
										wearerInventory.setQtyToBeReturnedDecreaseMax(0);
									}
									if (differenceFree <= 0 && itemsFree > 0){
										pdWearerInventory.attachOrRemoveFlagUniqueItem(wearerInventory, true, true, null);
										wearerInventory.setQtyToBeReturnedDecreaseFree(0);
									}
								}	
							}
						}
						// Stored max is updated last, after the return quantities were computed
						// from the old value.
						wearerInventory.setMaxInventory(wearerInventoryWS.getMaxInventory());
						pdWearerInventory.store(wearerInventory);
					}else {
						codeError = "ABS005";
					}
				}
			}
		} catch (ServerArchipelException | ABSWebServiceException ex){
			ExceptionHandlerServer.handleWithLogOnly(ex,"Error on Decrease wearer inventory function!");
		}finally {
			msgResponse.setCode(codeError);
		}
	}

}
