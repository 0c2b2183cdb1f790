package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.BatchJob;
import obvatia.bl.scan.BatchJobContent;
import obvatia.dal.applicationaccess.PDContact;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDBankInstitution;
import obvatia.dal.billing.PDInvoiceAppendix;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDSoilCount;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.scan.PDBatchJob;
import obvatia.dal.scan.PDBatchJobContent;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService {
	private PDRouteControl pdRouteControl = null;   
	private PDInvoiceHeader pdInvoiceHeader = null;
	private PDARTransaction pdARTransaction = null; 
	private PDSoilCount pdSoilCount = null; 
	private PDLanguage pdLanguage = null; 
	private PDInvoiceAppendix pdInvoiceAppendix = null;
	private PDBankInstitution pdBankInstitution = null;
	private PDStop pdStop = null;
	private PDPlant pdPlant = null;
	private PDContact pdContact = null;	
	private PDCustomerBillingInfo pdCustomerBillingInfo = null; 
	private PDBatchJobContent pdBatchJobContent = null;
	private PDBatchJob pdBatchJob = null;
	private PDBagTag pdBagTag = null;	 
	private DatabaseSettingsCache databaseSettingsCache = null;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Soil count routine (without garments ) 
	 * @param soilCount
	 * @param useBatchJob
	 * @param fromClient
	 * @param cleanroomBatchID
	 * @param customerContainer
	 * @param sterilizationDate
	 * @throws ServerArchipelException
	 */
    public void processCompleteSoilCount(SoilCount soilCount, boolean useBatchJob, boolean fromClient, long cleanroomBatchID, String customerContainer, long sterilizationDate) 
    throws ServerArchipelException {
        
        // Captured once before any processing, so every date comparison in this call uses the same
        // day even if the run crosses midnight.
        Date today = Date.valueOf(LocalDate.now());       
        try {
        	
        	// The count mode is read from the settings only for client soil counts; server-side
        	// calls keep mode 0 and so always store quantities instead of reloading them.
        	int countMode = 0;
			if (fromClient) {
				countMode = systemSettingsAndModulesMgr.getIntSettingValue("COUNTMODE");			
			}
			if (!hasInternalCalcModule()) {	
				this.storeOrReloadSoilCountQty(countMode, soilCount);		     	
			} else {
				// group the soil lines per soil count and store each soil count separately
				List allLines = soilCount.getAllSoilLines();
				if (allLines != null && !allLines.isEmpty()) {
					// Starts at -1 so the first line always counts as a new soil count, since
					// loaded soil counts are expected to have positive IDs.
					long soilCountID = -1L;
					ArrayList soilLinesTemp = new ArrayList();
					SoilCount soilCountTemp = null;
					for (int j=0 ; j<allLines.size() ;j++) {
						SoilCountLine sclTemp = (SoilCountLine)allLines.get(j);
						// Grouping only works if the lines arrive sorted by soil count ID; an ID
						// that shows up again after another one starts a second group and stores
						// that soil count a second time.
						if (sclTemp.getSoilCount().getID() != soilCountID) {
							soilCountID = sclTemp.getSoilCount().getID();
							// The finished group is stored only when the next group begins, so the
							// last group has to be handled after the loop ends.
							if (soilCountTemp != null) {
								// on a record change the quantities are reloaded from the database
								this.storeOrReloadSoilCountQty(countMode, soilCountTemp);																																					
							}							
							soilCountTemp = new SoilCount( sclTemp.getSoilCount().getID() );							 						
							// The header of each grouped soil count is loaded from the database,
							// and only the lines gathered from the incoming count are attached to
							// it.
							pdSoilCount.loadInfo(soilCountTemp);					    															
							soilLinesTemp = new ArrayList();							
							soilCountTemp.setAllSoilLines(soilLinesTemp);
							soilLinesTemp.add(sclTemp);
						} else {
							soilLinesTemp.add(sclTemp);
						}						
					}
					// last soil count
					if (countMode != 1) {
						pdSoilCount.store(soilCountTemp);	
					} else {
						this.reloadSoilQuantities(soilCountTemp, countMode);	
					}																	
				}
			}
			// soil header processing
			Date date = Main.getBean(SettlementAndSoilCountProcessing.class).processCompleteSoilHeader(-999L, soilCount, useBatchJob && fromClient, false, cleanroomBatchID, customerContainer, ABSDateUtils.fromLongToDate(sterilizationDate));
			
			// create the batch job content			
			boolean useWsp = systemSettingsAndModulesMgr.hasModule(ABSModules.WSP);
			if (useBatchJob && useWsp) {
				// A free batch job on plant level (workstation -1) is tried first and replaces any
				// batch job already in the session.
				BatchJob bj = pdBatchJob.getFirstFreeBatchJob(getSession().getCurrentPlantDepartmentID(), -1L);						
				if (bj != null) {
					getSession().setCurrentBatchJob(bj);																
				}
				// The workstation-specific lookup runs only when neither a plant-level job nor an
				// earlier session job exists.
				if (bj == null && getSession().getCurrentBatchJob() == null) {
					// no batch job on plant level: use the one of the current workstation
					bj = pdBatchJob.getFirstFreeBatchJob(getSession().getCurrentPlantDepartmentID(), getSession().getWorkstation().getID());
					getSession().setCurrentBatchJob(bj);
				}
				if (getSession().getCurrentBatchJob() == null) {
				   throw new ServerArchipelException(getResourceBundle().getString("msgNoBatchFound"));					
				} else {
					// assign the current workstation to the batch job
					if (getSession().getCurrentBatchJob().getWorkstation() == null) {
						getSession().getCurrentBatchJob().setWorkstation(getSession().getWorkstation());
						pdBatchJob.store(getSession().getCurrentBatchJob());
					}
				}
			}			
			// Without the WSP module no new batch job is looked up, but a batch job already in the
			// session still receives content.
			if (useBatchJob && getSession().getCurrentBatchJob() != null) {
				// reload to get the current status of the batch job
				pdBatchJob.loadInfo(getSession().getCurrentBatchJob());
				// status 3 = closed
				if (getSession().getCurrentBatchJob().getStatus() != 3) {
					// With id 0 a new content record is created; a lookup failure is only logged
					// and also leads to creation, which can leave a duplicate content record for
					// the same batch job and department.
					long id = 0L;
					try {
						id = HelperService.getIDByCode("BATCHJOBCONTENT", "BATCHJOBCONTENT_ID", 
								"BATCHJOB_ID", getSession().getCurrentBatchJob().getID(), "DEPARTMENT_LINK_ID", soilCount.getDistributionPoint().getDepartment().getID());
					} catch(Exception e) {			
						ExceptionHandlerServer.handleWithLogOnly(e, "Error");
					}
					BatchJobContent bjc = new BatchJobContent(id); 
					if (id > 0) {
						pdBatchJobContent.load(bjc);
						bjc.setBulk(true);
						pdBatchJobContent.store(bjc);
					} else {
						bjc.setBatchJob(getSession().getCurrentBatchJob());
						bjc.setDepartment(soilCount.getDistributionPoint().getDepartment());
						bjc.setBulk(true);					
						// for client soil counts the planned delivery date has to lie after today
						if (date != null && fromClient && (ABSDateUtils.compareSQLDates(date, today) <= 0)) {
							date = null;
						}
						bjc.setPlannedDeliveryDate( date != null ? date : 
							contractService.getNextDeliveryDateWithRouteStop( ABSDateUtils.getDatePlusDays(today, 1), 
									soilCount.getDistributionPoint().getDepartment().getCustomer().getID(), 
									soilCount.getDistributionPoint().getDepartment().getID(), 0, true, 
									soilCount.getDistributionPoint().getDeliveryPoint().getID()) );
						bjc.setStatus(1);
						pdBatchJobContent.create(bjc);	
					}		
				} else {
					ExceptionHandlerServer.addToLog("current batch job " + getSession().getCurrentBatchJob().getBatchNumber() + " has status closed, please check it ! ");
				}
			}						            
        } catch (ServerArchipelException ex) {
        	// Server errors are passed to the handler instead of being rethrown, so callers do not
        	// see failures even though the method declares the exception.
        	ExceptionHandlerServer.handle(ex);
        }
    }
    
	/**
	 * With count mode 1 the quantities are never written here; they are only reloaded into the
	 * given soil count.
	 */
	private void storeOrReloadSoilCountQty(int countMode, SoilCount soilCountTemp)
			throws ServerArchipelException {
		if (countMode != 1) {
			try {
				pdSoilCount.store(soilCountTemp);
			} catch (RecordChangedException rce) {
				// If the record was changed by someone else, the quantities are reloaded to pick
				// up its current state and the store is tried once more; a second change is not
				// caught.
				this.reloadSoilQuantities(soilCountTemp, countMode);
				pdSoilCount.store(soilCountTemp);
			}
		} else {
			this.reloadSoilQuantities(soilCountTemp, countMode);	
		}
	}

	/**
	 * Order matters: the soil count is stored first, then the bag tag is marked sorted, its scan
	 * stop released and its route control set to soil-count status 2, and the header is processed
	 * last.
	 */
	public void processCompleteSoilCountBagTag(SoilCount soilCount, long customerID) throws ServerArchipelException {
        
        try {
			// A failure in any step skips the steps after it, but steps already done stay done,
			// because every exception is only handed to the handler.
			try {
				pdSoilCount.store(soilCount);	
			} catch (RecordChangedException rce) {
				// need to reload soil count qty before store the soil count
				this.reloadSoilQuantities(soilCount, 0, true);
				pdSoilCount.store(soilCount);
			}			
			// mark the bag tag as sorted
			pdBagTag.updateSortedBagTag(soilCount.getBagTag().getID());	
			// release the scan stop too
			pdStop.processScanBagTag(soilCount.getBagTag().getID());
			// mark the soil count as done on the route control of the bag tag
			RouteControl rc = pdBagTag.getBagTagRouteControl(soilCount.getBagTag().getID());
			if (rc != null ) {
				pdRouteControl.updateColumn("ROUTECONTROL", "SOILCOUNTSTATUS", rc.getID(), 2);
			}
			
			// read the RECORDONSITEINVENTORY setting
			boolean recordOnSIteInventory = false;
			// If the setting cannot be read, on-site inventory recording stays off and processing
			// goes on.
			try {
				recordOnSIteInventory = systemSettingsAndModulesMgr.getBooleanSettingValue("RECORDONSITEINVENTORY");			
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
			Main.getBean(SettlementAndSoilCountProcessing.class).processCompleteSoilHeaderBagTag(soilCount, recordOnSIteInventory, customerID);
           		            
        } catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
        }
    }
	
	/**
	 * check if this is the module for internal calc used
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean hasInternalCalcModule() throws ServerArchipelException {
		// Any failure, including a business unit that is not loaded, reports the module as absent,
		// so the caller falls back to plain storing.
		boolean hasInternalCalcModule = false;
		String plantCode = null;
				
		try {
			plantCode = getSession().getCurrentBusinessUnit().getPlant().getCode();
			
			if (plantCode == null) {
				// the current business unit is not always fully loaded, so the plant code can be null
				plantCode = pdPlant.getPlantCodeForBusinessUnit(getSession().getCurrentBusinessUnit().getID());
			}
			
		    // check by plant code if module exists
			hasInternalCalcModule = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.INTERNALCALC);
		} catch (Exception e) {
			hasInternalCalcModule = false;
			ExceptionHandlerServer.handle(e);
		}

		return hasInternalCalcModule;
	}
	
	
	/**
     * delete invoice and additional info
     * @param actionType
     * @param invoiceID
     * @param restore
     * @throws ServerArchipelException
     */
    public void deleteOneInvoice(int actionType, long invoiceID, boolean restore) throws ServerArchipelException {
        
        // delete the additional info for draft (1), final (2) and old final (3) invoices
        switch (actionType) {
	        // Only action types 1 to 3 clean additional info; any other value removes the header
	        // without cleanup.
	        case 1:
	        	pdInvoiceHeader.cleanAdditionalInfo(invoiceID);
	            break;
	        case 2:
	        	pdInvoiceHeader.cleanAdditionalInfoFinal(invoiceID, restore);
	            break;
	        case 3:
	        	pdInvoiceHeader.cleanAdditionalInfoOldFinal(invoiceID);
        }
        pdInvoiceHeader.remove(invoiceID);        
    }
	
    public boolean checkAppendixToBeReturnedGarments(long customerNumber, String languageCode, long invHeaderId) throws ServerArchipelException {
		return pdInvoiceAppendix.checkAppendixToBeReturnedGarments(customerNumber, languageCode, invHeaderId);		
	}

	public boolean checkAppendixInvoiceAdditions(long invHeaderID, String languageCode) throws ServerArchipelException {
		String companyShortName = databaseSettingsCache.getCompanyShortName();
		// The company short name is compared without regard to case.
		if (CustomerCode.BNL.getCode().equalsIgnoreCase(companyShortName)) {
			// separate check for BNL
			return pdInvoiceAppendix.checkAppendixInvoiceAdditionsBNL(invHeaderID, languageCode);
		} else {
			return pdInvoiceAppendix.checkAppendixInvoiceAdditions(invHeaderID);	
		}	
	}
	
	// return the last collected ARTransaction for a specific customer
	public ARTransaction getLastCollectedARTransaction(long customerID, boolean isWMU) throws ServerArchipelException {
		return pdARTransaction.getLastCollectedARTransaction(customerID, isWMU);
	}
	
	/**
	 * get additional pwb data for invoice appendix
	 * @param invoiceID
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getAdditionalPwbDataForInvoiceAppendix(long invoiceID) throws ServerArchipelException {
		return pdInvoiceHeader.getAdditionalPwbDataForInvoiceAppendix(invoiceID);		
	}

	/**
	 * 
	 * @param obj
	 * @param quantity
	 * @param usedInDifferentForms for which forms to retrieve message. 0=soilcount; 1=inscan
	 */
	public Contact createContactForSoilCount(PersistentObject obj, Date date, String productCode, String sizeCode, String finishingMethodCode, int quantity, int usedInDifferentForms) 
	throws ServerArchipelException {
		BusinessUnit bu = getSession().getCurrentBusinessUnit();
																									  
		Contact call = new Contact(); 
		// Each business unit has its own contact sequence, named after its code, so that sequence
		// has to exist for every unit that records soil-count contacts.
		long callNumber = pdContact.getSequenceNextVal("SEQ_CONTACTMGR_" + bu.getCode());
		call.setCallNumber(callNumber);
		
		// check if person is customer or department			
		if (usedInDifferentForms == 0) {
			DistributionPoint dip= (DistributionPoint)obj;						
			call.setCustomerLink(new CustomerLink(dip.getDepartment().getCustomer().getID()));
			call.setDepartmentLink(new DepartmentLink(dip.getDepartment().getID()));
		} else if (usedInDifferentForms == 1) {
			Customer customer = (Customer)obj;
			call.setCustomerLink(new CustomerLink(customer.getID()));
			call.setDepartmentLink(null);
		}		
		
		call.setBusinessUnit(bu);
		call.setContactCategory(bu.getContactCategory());
		call.setCreatedByUser(getSession().getSysUserProfile());
		call.setFollowUpByUser(bu.getFollowUpUser());
		call.setNewDate(Timestamp.valueOf(LocalDateTime.now()));
		// The follow-up, in-progress and close dates are set to the maximum timestamp, which marks
		// them as not yet reached.
		call.setFollowUpDate(ABSDateUtils.getABSMaxTimestamp());
		call.setInProgressDate(ABSDateUtils.getABSMaxTimestamp());
		call.setCloseDate(ABSDateUtils.getABSMaxTimestamp());
		call.setStatus(2);
		call.setContactPersonName(null);
		call.setContactPerson(null);
		call.setFollowUpByUserName(null);		
		call.setCreatedByUserName(getSession().getSysUserProfile().getName());
		call.setFollowUpNotes(null);
		call.setAttachment(null);		
		call.setShowOnRouteAssistant(false);
		call.setInProgressByUser(null);
		call.setClosedByUser(null);		
		call.setPriority(2);
		// add some extra information about customer
		pdPlant.loadInfo(bu.getPlant());
		pdLanguage.loadInfo(bu.getPlant().getLanguage());
		
		// The language code has to be at least five characters in a form like "en_US": characters
		// 0-1 give the language and 3-4 the country, otherwise substring throws.
		String langCode = (bu.getPlant().getLanguage().getCode()).substring(0, 2).toLowerCase();
		String country = (bu.getPlant().getLanguage().getCode()).substring(3, 5).toUpperCase();					
		ABSResourceBundle myResources = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(langCode, country));
		
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
		
		String notes = myResources.getString("contactNotesDate") + " " + df.format(date) + "\n";
		if (usedInDifferentForms == 0) {
			DistributionPoint dip = (DistributionPoint)obj;						
			notes += myResources.getString("contactNotesCustomer") + " " + dip.getDepartment().getCustomer().getNumber() + "\n" +
			         myResources.getString("contactNotesDepartment") + " " + dip.getDepartment().getNumber() + "\n" +
			         myResources.getString("contactNotesConsumptionPoint") + " " + dip.getDistributionPointNumber() + "\n";			
		} else if (usedInDifferentForms == 1) {
			Customer customer = (Customer)obj;
			notes += myResources.getString("contactNotesCustomer") + " " + customer.getNumber() + "\n";
		}		
		
		notes += myResources.getString("contactNotesProduct") + " " + productCode + "\n" +
				 myResources.getString("contactNotesSize") + " " + sizeCode + "\n" +
				 myResources.getString("contactNotesFinishingMethod") + " " + finishingMethodCode + "\n";
		if (usedInDifferentForms == 0) {
			// A quantity of -999 leaves the quantity line out of the notes.
			notes += (quantity == -999 ? "" : myResources.getString("contactNotesQuantity") + " " + quantity + "\n") + 
				myResources.getString("contactNotesMessageForSoilCount");
		} else if (usedInDifferentForms == 1) {
			notes += myResources.getString("contactNotesMessageForInscan");
		}
		call.setContactNotes(notes);
				
		call.setID(pdContact.create(call));
		return call;	
		}
    

    
    public ArrayList getAllBankInstitutionsForCombo(SelectionCriteria sc) throws ServerArchipelException {
    	return pdBankInstitution.getCollectionForCombo(sc);
    }

    public Date getARAgingDueDate(long invoiceHeaderID) throws ServerArchipelException {
        Date dueDate = null;
        try {        	
        	dueDate = pdInvoiceHeader.getPaymentTermsDueDate(invoiceHeaderID);
        } catch (ServerArchipelException e) {
        	// On a failed lookup null is returned and the error goes to the handler rather than to
        	// the caller.
        	dueDate = null;
        	ExceptionHandlerServer.handle(e);
        }
        
        return dueDate;
    }
    
	public ArrayList getFinancialAmounts(long debtorID) throws ServerArchipelException {
		Customer cust = new Customer(debtorID);
		CustomerBillingInfo cbi = null;
		try {
			cbi = new CustomerBillingInfo();
			cbi.setID(debtorID);
			pdCustomerBillingInfo.loadInfo(cbi, false);
		} catch(NoDataFoundException e) {
			// A debtor without billing info gets null, which getFinancialAmounts treats as a plain
			// customer filter.
			cbi = null;
		}						
		
		cust.setCustomerBillingInfo(cbi);
		
	    return getFinancialAmounts(cust);
	}	
	
	/**
     * get the open amounts per age on debtor level:
     * {current, age30, age60, age90 + age120}
	 * @param cust
	 * @return
	 */
	public ArrayList getFinancialAmounts(Customer cust) {
		ArrayList arr = new ArrayList(4);
		ARAgingControlDTO arAgingControlDTO = null;
		ArrayList data = new ArrayList();
		            
		try {     
			SelectionCriteria sc = new SelectionCriteria();
			// Only open transactions that are not child consolidations are included.
			sc.addCondition("open", 1, "null", 9);
			sc.addCondition("not_child_consolid", 1, "null", 9);			
			// A null customer filters on ID -1, which returns an empty selection and so four zero
			// amounts.
			long customerId = cust == null ? -1 : cust.getID();
			CustomerBillingInfo cbi = cust == null ? null : cust.getCustomerBillingInfo();
			
			// Pay-by-customer type 0, or no billing info at all, filters on the customer itself;
			// any other type also takes in transactions paid by this customer as debtor.
			if (cbi == null || cbi.getPayByCustomerType() == 0) {
				sc.addCondition("customer", 1,  customerId, 9);
			} else {				
				sc.addCondition("debtorOrPayByCust", 1,  customerId, 9);		
			}
			Date refferenceDate = null;
			// The reference date condition is used to age the amounts and is then removed so it is
			// not applied as a filter on the transactions.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("from_date_report_delinquency_letter");
			if (co != null) {
				refferenceDate = ABSDateUtils.fromLongToDate((Long)co.getValue());
				sc.removeCondition(co);
			}
			data = getARTransForAragingControl(sc);       

	        //***** calculate the amount columns                      
            if (data != null && !data.isEmpty()) {       
        		arAgingControlDTO = populateAgeAmounts(data, refferenceDate, false);
            } else {
            	arAgingControlDTO = new ARAgingControlDTO();
            }
            arr.add(0, arAgingControlDTO.getAmountCurrent());
			arr.add(1, arAgingControlDTO.getAmount30());
			arr.add(2, arAgingControlDTO.getAmount60());
			// The last bucket adds the 90 and 120 day amounts, so for example 50 and 20 give 70.
			arr.add(3, arAgingControlDTO.getAmount90() + arAgingControlDTO.getAmount120());
			
        } catch (Exception ex) {
        	 // Exceptions are only logged, so the list can come back with fewer than four entries,
        	 // or empty.
        	 ExceptionHandlerServer.handleWithLogOnly(ex,"Error Printing Direct Invoice");        
        } finally {           
        	data = null;
        }	
		return arr;
	}
}
