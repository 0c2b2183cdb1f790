package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.Season;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSWebSrvWearer   extends InterfaceBOSGenericWebSrv {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * This procedure allows the end user to add a new wearer inventory.
	 * Returns the ID of the created wearer inventory, or 0 when none was created.
	 */
	private long addWearerInventory(WearerEmployment wearerEmployment, WearerInventory wearerInventoryWS, String transactionType, boolean saveRecordToDB) throws ServerArchipelException {
		// Each check runs only while codeError is empty, so only the first failing check's code is
		// reported.
		String codeError = "";
		WearerInventory wearerInventory = null;
		try {
			initializeWebServiceForUsage(hasWS_WEARERINVENTORY,ABSModules.WS_WEARERINVENTORY);
			
			long wearerInventoryID = 0;

			Wearer wearer = wearerEmployment.getWearer();
			Date currentDate = java.sql.Date.valueOf(LocalDate.now());

			// Check Date Active. Date Active must not be before the wearer's date active
			if("".equals(codeError)) {
				try {
					if(wearerInventoryWS.getDateActive()!=null){
						if(ABSDateUtils.compareSQLDates(wearer.getDateActive(), wearerInventoryWS.getDateActive())>0){
							codeError = "WRR013";
						}
					}else{
						// With no Date Active given, the later of the wearer's Date Active and
						// today is used, e.g. wearer active from an earlier month gives today.
						wearerInventoryWS.setDateActive(ABSDateUtils.getMaxDate(wearer.getDateActive(), currentDate));
					}
				}catch(Exception ex) {
					codeError = "WRR018";
				}
			}

			// Check Date Active and Date Inactive combination (relation validation)
			if("".equals(codeError)) {
				if(wearerInventoryWS.getDateInActive()!=null){
		           // Date Inactive must not be before Date Active nor before the current date
				   if(ABSDateUtils.compareSQLDates(wearerInventoryWS.getDateInActive(), wearerInventoryWS.getDateActive())<0 || ABSDateUtils.compareSQLDates(wearerInventoryWS.getDateInActive(), currentDate)<0){
					   codeError = "WRR002";
				   }
				}else{
					// With no Date Inactive given, the wearer's Date Inactive is inherited, which
					// may be null.
					wearerInventoryWS.setDateInActive(wearer.getDateInactive());
				}
			}

			// Check product
			long prodID = 0;
			Product prod = new Product();
			if("".equals(codeError)) {
				try {
					prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", wearerInventoryWS.getProduct().getCode());
					prod = pdProduct.getInfoProduct(prodID);
					// Only type of merchandise 2 that is also active is accepted; a code that
					// cannot be looked up also falls into the catch and reports PRD001.
					if(prod.getTypeOfMerchandise()!= 2 || !prod.isActive()){
						codeError = "PRD001";   //Product not available
					}
					
					 // Check if product exists in customer pricelist
					if("".equals(codeError)) {
						ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(),
								wearerEmployment.getWearer().getCustomer().getID(), prodID);
						if(plpc==null){
							codeError = "PLC001";  //The product is not available in the customer price list
						}
					}
				 }catch(Exception ex) {
					codeError = "PRD001";    // Product not available
				 }
			}

			// Check size
			long sizeID = 0;
			// plpcSize holds the size-level price list entry and is replaced below by the
			// finishing-method entry when a code is given; later defaults for finishing method and
			// emblem template are taken from it.
			ProductListPerCustomer plpcSize = null;
			if("".equals(codeError)) {
				try{
					sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", wearerInventoryWS.getSizeDefinition().getCode());
				 if(!pdProductSize.existsProductSize(prodID,sizeID)) {
					codeError = "PRD002";     //Size not available for product
				 }
				 else{
					// Check if size exists in customer pricelist
					plpcSize = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(),
								wearerEmployment.getWearer().getCustomer().getID(), prodID, sizeID,
								-1, -1, true, true);
					if(plpcSize==null){
							codeError = "PLC002";  //The product size is not available in the customer price list
					}
				 }
				}catch(Exception ex) {
					codeError = "PRD002";    //Size not available for product
				}
			}

			// Check finishing method
			long fmID = 0;
			if("".equals(codeError)) {
				if(wearerInventoryWS.getFinishingMethod() != null && wearerInventoryWS.getFinishingMethod().getCode()!= null && !"".equals(wearerInventoryWS.getFinishingMethod().getCode())){
					try{
						fmID = HelperService.getIDByCode("FINISHINGMETHOD","CODE", "FINISHINGMETHOD_ID", wearerInventoryWS.getFinishingMethod().getCode());
						if(!pdProductFinishingMethod.existsFinMethodSize(prodID, fmID)){     //Finishing method not in the finishing method list for product
							codeError = "PRD003";
						}
						else{
							// Check if finishing method exists in customer pricelist
							plpcSize = pdProductListPerCustomer.getProductListPerCustomer(wearerInventoryWS.getDateActive(),
									wearerEmployment.getWearer().getCustomer().getID(), prodID, sizeID,
									fmID, -1, true, true);
							if(plpcSize==null){
								codeError = "PLC003";  //The finishing method is not available in the customer price list
							}
						}
					}catch(Exception ex) { 
						codeError = "PRD003";   // Finishing method not in the finishing method list for product
					}
				}else{
					// Without a finishing method code, the finishing method comes from the price
					// list entry for product and size; plpcSize is non-null here because the size
					// check passed.
					if(plpcSize.getFinishingMethod() !=null ) fmID = plpcSize.getFinishingMethod().getID();
				}
			}

			// Check emblem template
			long emblemTemplateID = 0;
			if("".equals(codeError) && wearerInventoryWS.getEmblemTemplate() != null){
				try{
					// An empty code sets no template; "DEFAULT" in any case takes the template
					// from the price list entry, and any other code is looked up for the wearer's
					// customer.
					if(!"".equals(wearerInventoryWS.getEmblemTemplate().getCode()) && !"DEFAULT".equalsIgnoreCase(wearerInventoryWS.getEmblemTemplate().getCode())) {
						emblemTemplateID = HelperService.getIDByCode("EMBLEMTEMPLATE","EMBLEMTEMPLATE_ID",
								"CODE", wearerInventoryWS.getEmblemTemplate().getCode(),
								"CUSTOMER_ID", wearerEmployment.getWearer().getCustomer().getID());
						
						HelperService.getIDByCode("EMBLEMTEMPLATE","CUSTOMER_ID",
								"EMBLEMTEMPLATE_ID", wearerEmployment.getWearer().getCustomer().getID());
					}else if("DEFAULT".equalsIgnoreCase(wearerInventoryWS.getEmblemTemplate().getCode()) && plpcSize.getEmblemTemplate() != null){
						emblemTemplateID = plpcSize.getEmblemTemplate().getID();
					}
				}catch(Exception ex) {
					codeError = "WRR014";
				}
			}

			// Check quality grade
			long qualityGradeID = 0;
			if("".equals(codeError)) {
				try{
					if(wearerInventoryWS.getSpecialGrade() != null && !"".equals(wearerInventoryWS.getSpecialGrade().getCode())){
						qualityGradeID = HelperService.getIDByCode("QUALITYGRADE", "CODE", "QUALITYGRADE_ID", wearerInventoryWS.getSpecialGrade().getCode());
						if(qualityGradeID == 0){
							codeError = "WRR015";    // Quality Grade does not exist
						}
					}
				}catch(Exception ex) {
					codeError = "WRR015"; // Quality Grade does not exist
				}
			}

			// Check season
			long seasonID = 0;
			if("".equals(codeError) && wearerInventoryWS.getSeason() != null && wearerInventoryWS.getSeason().getCode() != null && !"".equals(wearerInventoryWS.getSeason().getCode())){
				try {
					seasonID = HelperService.getIDByCode("SEASON", "CODE", "SEASON_ID", wearerInventoryWS.getSeason().getCode());
				 }catch(Exception ex) {
					codeError = "WRR016";  //Season does not exist
				}
			}
			
			//Check if wearer inventory already exists for product and size and wearer
			if("".equals(codeError)) {
				try {  
					wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", 3,
							                    new String[]{"PRODUCT_ID", "SIZEDEFINITION_ID", "WEAREREMPLOYMENT_ID"},
                                                new Object[]{prodID, sizeID, wearerEmployment.getID()});
				}catch(Exception ex) {
					// A failed lookup counts as "record does not exist" only for "Update" and
					// "Remove"; for "New" it means the inventory may be created.
					if(wearerInventoryID == 0 && (transactionType.equals("Update") || transactionType.equals("Remove"))) {
						codeError = "ABS002";     // Record does not exist
					}
				}

				// An existing inventory for the same product, size and employment blocks a "New"
				// transaction.
				if(wearerInventoryID > 0 && transactionType.equals("New")) {
					codeError = "WRR026";        //Wearer Inventory already exists!
				}
			}

			//check max inventory and changes per week
			if("".equals(codeError)) {
				// Max inventory must be 1..999; changes per week must be 0..999, or -999, which
				// means derive it from the setting below.
				if(wearerInventoryWS.getMaxInventory() < 1 || wearerInventoryWS.getMaxInventory() > 999
								|| ((wearerInventoryWS.getChangesPerWeek() < 0 || wearerInventoryWS.getChangesPerWeek() > 999) && (wearerInventoryWS.getChangesPerWeek() != -999))) {
					codeError = "ABS005";
				}
			}

			// Create Wearer Inventory if checks are successful
			if ("".equals(codeError)) {

				// Only "New" builds an inventory; other transaction types pass the checks and then
				// return 0.
				if(transactionType.equals("New") && wearerInventoryID == 0) {
					wearerInventory = new WearerInventory();
					wearerInventory.setWearerEmployment(wearerEmployment);
					wearerInventory.setProduct(new Product(prodID));
				    wearerInventory.setSizeDefinition(new SizeDefinition(sizeID));

					//set finishing method
					if(fmID != 0)wearerInventory.setFinishingMethod(new FinishingMethod(fmID));
					wearerInventory.setDateActive(wearerInventoryWS.getDateActive());
					wearerInventory.setDateInActive(wearerInventoryWS.getDateInActive());
				
					// set emblem template
					if(emblemTemplateID != 0) {
						wearerInventory.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
					}else {
						wearerInventory.setEmblemTemplate(null);
					}
					
					// set quality grade
					if(qualityGradeID != 0){
						wearerInventory.setSpecialGrade(new QualityGrade(qualityGradeID));
					}
					wearerInventory.setMaxInventory(wearerInventoryWS.getMaxInventory());
					
					int intCHANGESWEEKRELATEDTOMAX = 0;
					try {
						// A missing setting is logged and treated as 0, which keeps the given
						// changes per week, or leaves them unset when -999 was sent.
						intCHANGESWEEKRELATEDTOMAX = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "CHANGESWEEKRELATEDTOMAX");
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e,"Cannot find systemsetting CHANGESWEEKRELATEDTOMAX");
					}
					if(wearerInventoryWS.getChangesPerWeek() == -999){
						// Setting 1 derives changes per week as half of max inventory with integer
						// division, e.g. max 5 gives 2; setting 2 uses max inventory and overrides
						// any value that was sent.
						if(intCHANGESWEEKRELATEDTOMAX == 1 ){
							wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory() / 2);
						}else if(intCHANGESWEEKRELATEDTOMAX == 2 ){
							wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory());
						}
					}else{
						if(intCHANGESWEEKRELATEDTOMAX == 2 ){
							wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory());
						}else{
							wearerInventory.setChangesPerWeek(wearerInventoryWS.getChangesPerWeek());
						}
					}
					if(seasonID != 0){
						wearerInventory.setSeason(new Season(seasonID));
					}

					wearerInventory.setRemark(wearerInventoryWS.getRemark());
					
					// set begin credit
					if(wearerEmployment.getGarmentDispenser() == null){
						wearerInventory.setDispenseCredit(0);
					}else{
						if(wearerEmployment.getDispenseCredit() == 0){
							if (wearerEmployment.getWearerFunction() != null ) {
								pdWearerFunction.loadInfo(wearerEmployment.getWearerFunction());
								wearerInventory.setDispenseCredit(wearerEmployment.getWearerFunction().getDefaultDispenseCredit());
							} else {
								wearerInventory.setDispenseCredit(1);
							}
						} else if (wearerInventoryWS.getDispenseCredit() != -999 ) {
							wearerInventory.setDispenseCredit(wearerInventoryWS.getDispenseCredit());
						}
					}
					
					wearerInventory.setCircInventory(0);
					wearerInventory.setMaxFreeOfCharge(0);
					wearerInventory.setSwingSuitStatus((short) 0);
					
					// Only a pool dummy wearer with a dispenser gets non-personalized garments.
					if (wearer.isDummyForPool() && wearerEmployment.getGarmentDispenser() != null) {
						wearerInventory.setPersonalizedGarment(false);
				    }else {
				    	wearerInventory.setPersonalizedGarment(true);
				    }
					
					WearerInventoryModification wearerInventoryModification = null;
					ArrayList<WearerInventoryModification> wiModificationList = new ArrayList<WearerInventoryModification>();
					if(wearerInventoryWS != null){
					   Iterator<WearerInventoryModification> it = wearerInventoryWS.getAllModifications().iterator();
					   // The loop stops at the first modification that sets a response code,
					   // because addWearerInventoryModification always writes its codeError (empty
					   // on success) into msgResponse; a failed modification still adds a null
					   // entry to the list.
					   while ("".equals(msgResponse.getCode()) && it.hasNext()) {
						   wearerInventoryModification = addWearerInventoryModification(prodID, (WearerInventoryModification)it.next());
						   wiModificationList.add(wearerInventoryModification);
					   }   
					   if(!wiModificationList.isEmpty()) {
				        wearerInventory.setAllModifications(wiModificationList);
					   }
					}

					// A failing modification leaves codeError empty but sets msgResponse's code,
					// so both must be checked before the inventory is attached to the employment
					// or created.
					if("".equals(codeError) && "".equals(msgResponse.getCode())) {
						if (wearerEmployment.getWearerInventories() != null) {
							wearerEmployment.getWearerInventories().add(wearerInventory);
						} else {
							ArrayList<WearerInventory> wearerInventories = new ArrayList<WearerInventory>();
							wearerInventories.add(wearerInventory);
							wearerEmployment.setWearerInventories(wearerInventories);
						}

						if (saveRecordToDB && transactionType.equals("New")) {
							pdWearerInventory.create(wearerInventory);
						}
					}
				}
			}
		} catch (Exception ex){
			msgResponse.setResponseCode("ERROR");
			codeError = "WRR000";
			if (levelLog != 2) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error on Add wearer inventory function!");
			}
		} finally {
			// A code already set by a modification is kept; only an empty response code is
			// overwritten with this method's codeError, which is "" on success.
			if ("".equals(msgResponse.getCode())) {
				msgResponse.setCode(codeError);
			}

			// Returning from finally discards any exception still in flight; the ID is read after
			// create, so 0 is returned whenever no inventory object was built, including for
			// "Update" and "Remove".
			if (wearerInventory != null) {
				return wearerInventory.getID();
			} else {
				return 0L;
			}
		}
	}

	/**
	 * This procedure allows the end user to add a modification to a wearer inventory for a product.
	 */
	private WearerInventoryModification addWearerInventoryModification(long prodID, WearerInventoryModification wiModificationWS) throws ServerArchipelException {
		String codeError = "";
		WearerInventoryModification wiModification = null;

			try {
				// Check modification groupCode
				long modificationGroupID = 0;
				short seqNumber = 0;
				try {
					modificationGroupID = HelperService.getIDByCode("MODIFICATIONGROUP", "CODE", "MODIFICATIONGROUP_ID", wiModificationWS.getLegacyModificationCode());
					
					// find sequence number
					seqNumber = (short)HelperService.getIDByCode("PRODUCTMODIFICATIONGROUP", "SEQUENCENUMBER", 2,
												new String[]{"PRODUCT_ID", "MODIFICATIONGROUP_ID"},
												new Object[]{prodID, modificationGroupID});
				} catch (Exception ex) {
					codeError = "PRD004";
				}

				// Check modification Code
				long modificationID = 0;
				if ("".equals(codeError)) {
					try {
						modificationID = HelperService.getIDByCode("MODIFICATION", "CODE", "MODIFICATION_ID", wiModificationWS.getCode());
						
						// check if modification code exists in modification group
						if(!pdModification.existsModificationCodeInModificationGroup(modificationGroupID, modificationID)){
							codeError = "PRD006";    // The modification code does not exists within the modification group 
									}
					} catch (Exception ex) {
						codeError = "PRD005";
					}
				}

				// No errors: add wearer inventory modification
				if("".equals(codeError)){
					wiModification = new WearerInventoryModification();
					// The modification ID, not a new record ID, is stored as the ID together with
					// the group's sequence number.
					wiModification.setID(modificationID);
					wiModification.setSequenceNumber(seqNumber);
				}

			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "Error on Add Wearer Inventory function!");

			} finally {
				// The code is always written, even when empty, so a success here clears any
				// earlier code in msgResponse.
				msgResponse.setCode(codeError);
				return wiModification;
			}
	}	

}
