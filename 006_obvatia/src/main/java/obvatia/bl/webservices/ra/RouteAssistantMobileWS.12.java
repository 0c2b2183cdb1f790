package obvatia.bl.webservices.ra;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactCause;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.PredefinedContactNotes;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dto.DTORouteSystemUserManager;
import obvatia.dto.ra.ContactCategoryDTO;
import obvatia.dto.ra.ContactCauseDTO;
import obvatia.dto.ra.ContactPersonFunctionDTO;
import obvatia.dto.ra.ContactPhraseDTO;
import obvatia.dto.ra.ContactResolutionDTO;
import obvatia.dto.ra.ContainerDTO;
import obvatia.dto.ra.ContainerTypeDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSMobileUtils;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup its own instance, so routeControlList is never shared between
 * callers.
 */
@Service
@Scope(value = "prototype") 
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {
	
    /**
     * Stays null unless set elsewhere, in which case the container export returns an empty list.
     */
    private List<RouteControl> routeControlList;
    
	/**
	 * Sets every invoice on the stop to zero amounts with the stop's reason code, skipping settled
	 * ones. The cancelled status ID is passed into the invoice query.
	 */
	private void makeInvoicesLinkedToStopUndeliverable(Stop stop) throws Exception {
		try {
			//	check if invoice not already imported (StatusInvoiceCancelled)
			long statusInvoiceCancelled = appServerCache.getStatusID("IN", "3", session.getLocale());
			long statusSettledInvoiceID  = appServerCache.getStatusID("IN", "2", session.getLocale());
			Status statusSettledInvoice = new Status(statusSettledInvoiceID);
			
			ArrayList invoices = pdInvoiceHeader.getInvoicesForPDAStop(stop, statusInvoiceCancelled);
			if (invoices!=null && !invoices.isEmpty()) {			
				Iterator itInvoices = invoices.iterator();				
				InvoiceHeader ih = null;
				while (itInvoices.hasNext()) {
					ih = (InvoiceHeader) itInvoices.next();
					pdInvoiceHeader.loadInfo(ih);
					if (ih.getStatus().equals(statusSettledInvoice)) {
						//don't update the invoice header if it is already settled/paid, import for it is not done anymore
						writeMessage("Invoice header is already settled, import is not done for it !! " + ih.getInvoiceNumber());
						continue;
					}
					// A locked header keeps its amounts but is still passed to storeInfo below;
					// only settled headers are left out entirely.
					if (!isInvoiceHeaderLocked(ih.getID())) {
						// Needs a reason code on the stop; a null one throws, is logged and
						// rethrown, and stops the remaining invoices.
						ih.setAdjustmentReason(new ReasonCode(stop.getReasonCode().getID()));
						ih.setPayThisAmount(0.0);
						ih.setCashCollected(0.0);
						ih.setTotalPlusAdjustment(0.0);
						ih.setTotalMinusAdjustment(0.0);							
					}
					pdInvoiceHeader.storeInfo(ih);					
				}
			}
		}
		catch (Exception ex) {	
			writeError("Error while making Invoice Undelivered for Invoice for stopID="+ stop.getID(), ex);
			throw ex;	
		}
	}
	
	protected void updateMobileDevice(String versionPDA) throws ServerArchipelException {
		//do the last update
		if (versionPDA==null) {
			versionPDA="";
		}
		if (mobileDevice==null) {
			return;
		}
		if (mobileDevice.getRouteAssistantVersion()==null || 
				!mobileDevice.getRouteAssistantVersion().equals(versionPDA)) {    	//set new RA version
			mobileDevice.setRouteAssistantVersion(versionPDA);
		}
		mobileDevice.setInitialLoadRequired(false);
		// The device is locked before it is stored, so keep that order.
		mobileDevice.setLastLoadStartTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		pdMobileDevice.lockMobileDeviceRecord(mobileDevice);
		pdMobileDevice.storeInfo(mobileDevice);
	}
	
	/**
	 * A failed load is swallowed, leaving only the unknown entry in the result.
	 */
	public List<ContainerTypeDTO> exportAllContainerTypesData() {			
		ArrayList<ContainerTypeDTO> containerTypeDTOList = new ArrayList<ContainerTypeDTO>();
		List<ContainerType> containerTypes = new ArrayList<ContainerType>(); 
		try {
			containerTypes = pdContainerType.getCollection(null);
		} catch (Exception e) {
			
		}
		ContainerTypeDTO containerDTO = null;
		for(ContainerType ct : containerTypes) {
			containerDTO = new ContainerTypeDTO();
			containerDTO.setID(ct.getID());
			containerDTO.setDescription(getDescriptionToExport(ct, session.getCurrentLanguage()));
			containerTypeDTOList.add(containerDTO);
		}
		
		//add dummy record for ContainerType empty
		containerDTO = new ContainerTypeDTO();
		// ID 0 is the unknown container type. It is always appended last, even when no real types
		// were loaded.
		containerDTO.setID(0L);
		containerDTO.setDescription(res.getString("descriptionUnknown"));
		containerTypeDTOList.add(containerDTO);
		
		return containerTypeDTOList;
	}
	
	/**
	 * One query per route control; an error is logged and whatever was gathered so far is
	 * returned.
	 */
	public ArrayList<ContainerDTO> exportAllContainerData() {			
		ArrayList<ContainerDTO> allContainers = new ArrayList<ContainerDTO>();
		ArrayList containers = null;
		try {
			if(routeControlList!=null) {
				for(RouteControl rc : routeControlList) {
					containers = pdContainer.getContainersForRAExport(rc.getID());
					if(containers!=null)
						allContainers.addAll(containers);					
				}
			}
			
		}
		catch (Exception ex) {
			writeError(ex.getMessage(), ex);
		}
		
		return allContainers;
	}

	/**
	 * A failed load is swallowed and gives an empty list, as in the other reference-data exports
	 * below.
	 */
	public List<ContactCategoryDTO> exportAllContactCategoriesData() {			
		ArrayList<ContactCategoryDTO> contactCategoryDTOList = new ArrayList<ContactCategoryDTO>();
		List<ContactCategory> contactCategories = new ArrayList<ContactCategory>();
		try {
			contactCategories = pdContactCategory.getCollection(null);
		} catch (Exception e) {
			
		}
		ContactCategoryDTO contactCategoryDTO = null;
		for(ContactCategory cc : contactCategories) {
			contactCategoryDTO = new ContactCategoryDTO();
			contactCategoryDTO.setContactCategory_ID(cc.getID());
			contactCategoryDTO.setCode(cc.getCode());
			contactCategoryDTO.setDefault(cc.isDefaultContactCategory());
			contactCategoryDTO.setDescription(getDescriptionToExport(cc, session.getCurrentLanguage()));
			// The mobile side gets these flags as "Y" or "N" strings, not booleans.
			contactCategoryDTO.setSelectableOnRA(cc.isSelectableOnRA()? "Y" : "N");
			contactCategoryDTO.setAllowCompleteOnRA(cc.isAllowCompleteOnRA()? "Y" : "N");
			contactCategoryDTOList.add(contactCategoryDTO);
		}
		
		return contactCategoryDTOList;
	}

	public List<ContactCauseDTO> exportAllContactCausesData() {	
		ArrayList<ContactCauseDTO> contactCauseDTOList = new ArrayList<ContactCauseDTO>();
		List<ContactCause> contactCauses = new ArrayList<ContactCause>();
		try {
			contactCauses = pdContactCause.getCollection(null);
		} catch (Exception e) {
			
		}
		ContactCauseDTO contactCauseDTO = null;
		for(ContactCause cc : contactCauses) {
			contactCauseDTO = new ContactCauseDTO();
			contactCauseDTO.setContactCause_ID(cc.getID());
			contactCauseDTO.setCode(cc.getCode());
			contactCauseDTO.setDefault(cc.isDefaultCause());
			contactCauseDTO.setDescription(getDescriptionToExport(cc, session.getCurrentLanguage()));
			contactCauseDTOList.add(contactCauseDTO);
		}
		
		return contactCauseDTOList;
	}

	public List<ContactResolutionDTO> exportAllContactResolutionsData() {		
		ArrayList<ContactResolutionDTO> contactResolutionDTOList = new ArrayList<ContactResolutionDTO>();
		List<ContactResolution> contactResolutions = new ArrayList<ContactResolution>();
		try {
			contactResolutions = pdContactResolution.getCollection(null);
		} catch (Exception e) {
			
		}
		ContactResolutionDTO contactResolutionDTO = null;
		for(ContactResolution cr : contactResolutions) {
			contactResolutionDTO = new ContactResolutionDTO();
			contactResolutionDTO.setContactResolution_ID(cr.getID());
			contactResolutionDTO.setCode(cr.getCode());
			contactResolutionDTO.setDefault(cr.isDefaultResolution());
			contactResolutionDTO.setDescription(getDescriptionToExport(cr, session.getCurrentLanguage()));
			contactResolutionDTOList.add(contactResolutionDTO);
		}
		
		return contactResolutionDTOList;
	}

	public List<ContactPersonFunctionDTO> exportAllContactPersonFunctionsData() {				
		ArrayList<ContactPersonFunctionDTO> contactPersonFunctionsList = new ArrayList<ContactPersonFunctionDTO>();
		List<ContactPersonFunction> contactPersonFunctions = new ArrayList<ContactPersonFunction>();
		try {
			contactPersonFunctions = pdContactPersonFunction.getCollection(null);
		} catch (Exception e) {
			
		}
		ContactPersonFunctionDTO contactPersonFunctionDTO = null;
		for(ContactPersonFunction cpf : contactPersonFunctions) {
			contactPersonFunctionDTO = new ContactPersonFunctionDTO();
			contactPersonFunctionDTO.setContactPersonFunction_ID(cpf.getID());
			contactPersonFunctionDTO.setCode(cpf.getCode());
			contactPersonFunctionDTO.setDescription(getDescriptionToExport(cpf, session.getCurrentLanguage()));
			contactPersonFunctionsList.add(contactPersonFunctionDTO);
		}
		
		return contactPersonFunctionsList;
	}

	/**
	 * Any failure, including a null plant, ends in an empty list.
	 */
	public List<ContactPhraseDTO> exportAllContactPhrasesData(Plant plant) {			
		ArrayList<ContactPhraseDTO> contactPhraseDTOList = new ArrayList<ContactPhraseDTO>();
		List<PredefinedContactNotes> predefinedContactNotes = new ArrayList<PredefinedContactNotes>();
		try {
			predefinedContactNotes = pdPredefinedContactNotes.getLinkedPredefinedContactNotes(plant.getID());
		} catch (Exception e) {
			
		}
		ContactPhraseDTO contactPhraseDTO = null;
		for(PredefinedContactNotes pcn : predefinedContactNotes) {
			contactPhraseDTO = new ContactPhraseDTO();
			contactPhraseDTO.setContactPhrase_ID(pcn.getID());
			contactPhraseDTO.setPhrase(getDescriptionToExport(pcn, session.getCurrentLanguage()));
			contactPhraseDTO.setSequencenumber(pcn.getSequenceNumber());
			contactPhraseDTOList.add(contactPhraseDTO);
		}
		
		return contactPhraseDTOList;
	}
	
	/**
	 * Null or empty input only logs. One transaction failing is logged and the loop goes on; only
	 * a failure outside the per-item try is wrapped in WebServicesException "999".
	 */
	public void processAllGarmentTransactions(List<TransactionDTO> allGarmentTrans, List<DTORouteSystemUserManager> routeSystemUserManagers) throws Exception{
		if (allGarmentTrans == null || allGarmentTrans.isEmpty()) {
			writeMessage("No Garment Transactions found to import!");
			return ;
		}
		
		// Stays 1 if the setting cannot be read; the failure is only logged.
		int settingActivateReplacementFlag = 1;
		try {
			settingActivateReplacementFlag = getIntSettingValue("ACTIVATEREPLACEMENTFLAG");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting ACTIVATEREPLACEMENTFLAG System setting");
		}
		
		String msgError = "";
		try {
			ListIterator itGarmentTrans = allGarmentTrans.listIterator();
			TransactionDTO garmentTrans = null;			
			writeMessage("START processing Garment Transactions ");	
			RouteTransaction masterRoute = null;
			long masterRouteTransactionID = -1;
			while(itGarmentTrans.hasNext()) {
				garmentTrans = (TransactionDTO)itGarmentTrans.next();
		 		RouteTransaction rt = setInfoRouteTransactionForGarmentProcessing(garmentTrans);
		 		
		 		try {
		 			//cover the different cases based on specific Transaction Types
					if(rt.getRouteTransactionType().getID() == 300) {
						masterRoute = createMasterRouteIfNotExists(masterRoute, masterRouteTransactionID);
						// A type-300 transaction joins the current master only if it shares the
						// master's stop or customer link and has the same NumberValue7. Master
						// state survives non-300 transactions in between, so matching ones need
						// not be adjacent in the list.
						if(masterRoute!=null && 
								(((masterRoute.getStop()!=null && 
										rt.getStop()!=null &&
										masterRoute.getStop().getID()== rt.getStop().getID()) 
								|| (masterRoute.getCustomerLink()!=null && 
										rt.getCustomerLink()!=null &&
										masterRoute.getCustomerLink().getID()== rt.getCustomerLink().getID())) && 
										(masterRoute.getNumberValue7() == rt.getNumberValue7())
										)) {							
							rt.setMasterRouteTransaction(masterRoute);
							pdRouteTransaction.create(rt);
						}else {
							// create must run first so the new row has an ID. That ID may then be
							// swapped for an earlier master's ID before the row is reloaded and
							// pointed at it.
							masterRouteTransactionID = pdRouteTransaction.create(rt);	
							masterRouteTransactionID = setOldMasterRouteTransactionId(garmentTrans, masterRouteTransactionID);
			 				pdRouteTransaction.load(rt);
			 				rt.setMasterRouteTransaction(new RouteTransaction(masterRouteTransactionID));
			 				// Clearing masterRoute makes the next type-300 transaction reload the
			 				// master from masterRouteTransactionID, so the comparison uses stored
			 				// values.
			 				masterRoute = null;
			 				pdRouteTransaction.store(rt);
						}
					} else {							
						// Wearer transfers are processed before the transaction row exists, while
						// type 311 below runs after it is created.
						if(rt.getRouteTransactionType().getID()==350) { 
							processWearerTransferTransaction(rt, routeSystemUserManagers);
						}
						pdRouteTransaction.create(rt); 						
					}
					
					if(rt.getRouteTransactionType().getID()==311) {
						processModifyWearerTransaction(rt);														
					}											
					
					// Runs for every transaction type, not just the ones handled above.
					processReplaceWearerInventory(rt);
					processLossReplaceWearerInventory(rt, settingActivateReplacementFlag);					
				
				} catch (Exception ex) {							
					writeError("Error occurred while creating Garment Transaction for transactiontype " + msgError, ex);
				}
			}			
		} catch (RuntimeException re) {	
			writeError("Error occurred on upload while processing Garment Transactions. " + msgError, re);
			throw new WebServicesException("999", re);
		} catch (Exception e) {
			writeError("Error occurred on upload while processing Garment Transactions. " + msgError, e);
			throw new WebServicesException("999", e);		
		} finally {
			writeMessage("END processing Garment Transactions");
		}
	}

	
	/**
	 * Returns the given master unchanged when set. It loads one only when an ID is known, and
	 * returns null before any master exists (ID -1), which sends the first type-300 transaction
	 * down the new-master branch.
	 */
	private RouteTransaction createMasterRouteIfNotExists(RouteTransaction masterRoute,
			long masterRouteTransactionID) throws ServerArchipelException {		
		if(masterRouteTransactionID != -1 && masterRoute == null) {
			 //load master route
            masterRoute =  new RouteTransaction(masterRouteTransactionID);
            pdRouteTransaction.load(masterRoute);
		}		
		return masterRoute;
	}

	public long setOldMasterRouteTransactionId(TransactionDTO garmentTrans, long masterRouteTransactionID) throws ServerArchipelException {
		return pdRouteTransaction.getOldMasterRouteTransactionID(garmentTrans, masterRouteTransactionID);
	}

	/**
	 * Builds an unsaved RouteTransaction from the DTO. Null or non-positive customer, wearer,
	 * wearer-inventory and reason-code IDs leave those links unset.
	 */
	public RouteTransaction setInfoRouteTransactionForGarmentProcessing(TransactionDTO garmentTrans)
			throws ServerArchipelException {
		RouteTransaction rt = new RouteTransaction();
		rt.setRouteTransactionType(new RouteTransactionType(garmentTrans.getType().intValue()));		
		pdRouteTransactionType.load(rt.getRouteTransactionType());
		
		LocalDateTime nowTS = LocalDateTime.now();
		
		//depending on RouteTransaction approval and on some other RouteTransaction state the approve status is set here
		if(!rt.getRouteTransactionType().isApproveManually_YN() || 
				hasInvLineLossAdjust(garmentTrans) ||
				isReplaceWearerIventory(rt)){					
			rt.setApprovalStatus(1);
			rt.setApprovalTimestamp(nowTS);
			rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
		}else {			
			rt.setApprovalStatus(0);		    
		}			
		
		rt.setRouteControl(new RouteControl(garmentTrans.getRouteID()));		
		rt.setMobileDevice(mobileDevice);				
		
		//currentStop			
		if(garmentTrans.getStopDtoID() != null) {
			rt.setStop(new Stop(garmentTrans.getStopID()));
		}
		// Type 350 takes its user and a fresh timestamp; all other types get a product list per
		// customer instead.
		if(rt.getRouteTransactionType().getID()==350) {
			rt.setSystemUserID(garmentTrans.getCreationSystemUserID());
			rt.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		}else {
			
			rt.setPlpc(determineFirstActiveProductListPerCustomer(garmentTrans));
		}		
		
		if(garmentTrans.getCustomerID() != null && garmentTrans.getCustomerID()>0) {
			rt.setCustomerLink(new CustomerLink(garmentTrans.getCustomerID()));
		}
		if(garmentTrans.getWearerID()!= null && garmentTrans.getWearerID()>0) {
			rt.setWearer(new Wearer(garmentTrans.getWearerID()));
		}
		if(garmentTrans.getWearerInvID() != null && garmentTrans.getWearerInvID()>0) {
			rt.setWearerInventory(new WearerInventory(garmentTrans.getWearerInvID()));
		}			
		if(garmentTrans.getReasonCodeID() != null && garmentTrans.getReasonCodeID()>0) {
			rt.setReasonCode(new ReasonCode(garmentTrans.getReasonCodeID()));
		}
		rt.setCreationSystemUserID(garmentTrans.getCreationSystemUserID());
		rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(garmentTrans.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
		rt.setImportedTimestamp(nowTS);
		rt.setDeviceTransaction_ID(garmentTrans.getTransactionDtoID());			
		setRouteTransactionValueInfo(garmentTrans , rt);
		return rt;
	}

	/**
	 * Dates, numbers, strings, then doubles; null strings leave the transaction's current value as
	 * it is.
	 */
	public void setRouteTransactionValueInfo(TransactionDTO garmentTrans, RouteTransaction rt) {		
		//transfer the string and value values from garment transaction dto's to route transaction
        if(garmentTrans.getLongDate1()!= null) {
        	// Type 350 keeps the time of day here; every other type is cut to the date only.
        	rt.setDateValue1(garmentTrans.getType()==350 ? ABSMobileUtils.fromLongToLocalDateTimeForMobile(garmentTrans.getLongDate1(), MobileAppCode.RA, getRAVersion()) : ABSMobileUtils.fromLongToLocalDateTimeNoTimeForMobile(garmentTrans.getLongDate1(), MobileAppCode.RA, getRAVersion()));
        }
			if(garmentTrans.getLongDate2()!= null) {
			// Either of these two literal values becomes the system max date instead of being
			// converted.
			rt.setDateValue2((garmentTrans.getLongDate2() == 20991231 || garmentTrans.getLongDate2() == 20991131) ? ABSDateUtils.getABSMaxLocalDateTime() : ABSMobileUtils.fromLongToLocalDateTimeNoTimeForMobile(garmentTrans.getLongDate2(), MobileAppCode.RA, getRAVersion()));
			}
		
		setNumberValuesForRouteTransactionValueInfo(garmentTrans, rt);			
		
		if(garmentTrans.getString1()!= null) {
			rt.setStringValue1(garmentTrans.getString1());			
        }
		if(garmentTrans.getString2()!= null) {
			rt.setStringValue2(garmentTrans.getString2());			
        }
		if(garmentTrans.getString3()!= null) {
			rt.setStringValue3(garmentTrans.getString3());			
        }
		if(garmentTrans.getString4()!= null) {
			rt.setStringValue4(garmentTrans.getString4());			
        }
		if(garmentTrans.getString5()!= null) {
			rt.setStringValue5(garmentTrans.getString5());			
        }
		if(garmentTrans.getString5() != null) {
			rt.setStringValue5(garmentTrans.getString5());
		}
		if(garmentTrans.getString6() != null) {
		 	rt.setStringValue6(garmentTrans.getString6()); 				
		}
		if(garmentTrans.getString7() != null) {
		 	rt.setStringValue7(garmentTrans.getString7()); 
		}
		if(garmentTrans.getString8() != null) {
		 	rt.setStringValue8(garmentTrans.getString8()); 
		}
		if(garmentTrans.getString9() != null) {
		 	rt.setStringValue9(garmentTrans.getString9()); 
		}
		if(garmentTrans.getString10() != null) {
		 	rt.setStringValue10(garmentTrans.getString10()); 
		}	
		setDoubleValuesForRouteTransaction(garmentTrans, rt);
	}

}
