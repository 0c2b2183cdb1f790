package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dto.DTORagInBatchMultiple;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses {

	private AppServerCache appServerCache;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	private boolean hasUNFCUSTOM;

	/**
	 * Rags non pool, pool and stock items in batch according to the selection criteria
	 * and writes the run to the process log.
	 * 
	 * @param progress
	 * @param sc
	 * @param settingLogDestination
	 * @param absLogProcessJobID
	 * @param stays
	 * @throws ServerArchipelException
	 */
	public void ragItemsInBatch(CallbackObject progress, SelectionCriteria sc, int settingLogDestination, long absLogProcessJobID,ArrayList stays) throws ServerArchipelException {

		// Objects loaded during the run are kept in the transaction's object cache, so customers,
		// products and sizes shared by many items are loaded once.
		Transaction.startCaching(CacheManager.OBJECTS);
		
		// rag type
		boolean ragUnique = false;
		boolean ragNonUnique = false;
		boolean testRun = true;
		boolean ragNonPoolItems = false;
		boolean ragPoolItems = false;
		boolean ragStockItems = false;
		// pool type
		int poolType = 0;		
		// stock parameters
		long customerStockRelatedID = -1;
		String stockRoomCode = null;
		String stockRoomName = null;
		String rowCode = null;
		String locationCode = null;
		long minCustomerNo = -1;
		long maxCustomerNo = -1;
		long minDepartmentNo = -1;
		long maxDepartmentNo = -1;
		long minWearerNo = -1;
		long maxWearerNo = -1;
		long minWearerEmpNo = -1;
		long maxWearerEmpNo = -1;
		String minProductCode = null;
		String maxProductCode = null;
		String minSizeCode = null;
		String maxSizeCode = null;
		String minQualityGradeCode = null;
		String maxQualityGradeCode = null;
		Date minDate = null;
		Date maxDate = null;
		ReasonCode adjustmentReason = null;
		RagReason ragReason = null;
		// booleans for empty fields
		boolean allCustomers = true;
		boolean allDepartments = true;
		boolean allWearers = true;
		boolean allWearerEmployments = true;
		boolean allProducts = true;
		boolean allSizes = true;
		boolean allQualityGrades = true;
		boolean allDates = true;
		// uniqueItem and nonUniqueItem to Rag
		UniqueItem uniqueItem = null;
		NonUniqueItem nonUniqueItem = null;
		// other
		Customer previousCustomer = null;
		Customer customer = null; // current customer
		
		Wearer wearer = null;
		Wearer previousWearer = null;

		long totalWearer = 0;
		long totalCustomer = 0;
		long totalNotRaggedWearer = 0;
		long totalNotRaggedCustomer = 0;
		
		Customer customerRelated = null;

		Flag flag = null;
		Date flagStartDateStartDate = null;
		Date flagStartDateEndDate = null;
		
		boolean createWearerGarmBudgetTrans = false;
		boolean includeAssigned = true;
		// items that are not ragged, listed per customer
		List<UniqueItem> assignedItems = null;
		List<UniqueItem> returnedItems = null;
		List<UniqueItemPool> notDeliveredPoolItems = null;
		List<UniqueItem> invalidStayItems = null;
		boolean includeReturned = false;
		
		int settingRagInBatchStay = 0;
		try {
			// If the setting cannot be read, the error is handled and the value stays 0, so the
			// run continues with the stay check at its default.
			settingRagInBatchStay = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "RAGINBATCHSTAY");
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
		
		
		// retrieve setting for extra logging
		int settingRagInBatchExtraLog = 0;
		// A value of 1 adds the per-customer lists of items that were not ragged; any other value,
		// including 0 after a read error, leaves them out.
		try {
			settingRagInBatchExtraLog = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "RAGINBATCHEXTRALOG");
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
		
		// This is a field, not a local, so it is refreshed on every call; the prototype scope
		// gives each injection point its own instance.
		hasUNFCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);

		// ------------------------------ STEP 1 -----------------------------------
		// ------------------------- Retrieving input parameters -------------------
		SelectionCriteria.ConditionObject co = sc.getConditionForField("testRun");
        if(co != null) {
        	testRun = (Boolean)co.getValue();
        }

		co = sc.getConditionForField("adjustmentReason");
        if(co != null) {
    		adjustmentReason = (ReasonCode)co.getValue();
        }

		co = sc.getConditionForField("ragReason");
        if(co != null) {
    		ragReason = (RagReason)co.getValue();
        }

		// The condition is removed from the shared criteria so it is not applied to the item
		// queries; each step later adds back only its own marker on a copy.
		co = sc.getConditionForField("ragNonPoolItems");
        if(co != null) {
	        ragNonPoolItems = (boolean)co.getValue();
			sc.removeCondition(co);
        }

		co = sc.getConditionForField("ragStockItems");
        if(co != null) {
	        ragStockItems = (boolean)co.getValue();
			sc.removeCondition(co);
        }
		
		co = sc.getConditionForField("ragPoolItems");
        if(co != null) {
	        ragPoolItems = (boolean)co.getValue();
			sc.removeCondition(co);
			// The pool type and related customer are read only when pool ragging is requested;
			// otherwise poolType stays 0.
			co = sc.getConditionForField("poolType");
			if(co != null) {
		        poolType = (int)co.getValue();
				// The related customer is only looked for when a pool type is present.
				co = sc.getConditionForField("customerRelated");
				if(co != null) {
					customerRelated = (Customer)co.getValue();
					sc.removeCondition(co);
				}
	        }

        }

		// Stock room, row and location are only read for stock ragging; otherwise they stay null
		// and the log prints them as such.
		if(ragStockItems) {
			co = sc.getConditionForField("customerStockRelatedID");
			if(co != null) {
				customerStockRelatedID = (long)co.getValue();
			}
			
			co = sc.getConditionForField("stockRoomCode");
			if(co != null) {
				stockRoomCode = (String)co.getValue();
			}

			co = sc.getConditionForField("stockRoomName");
			if(co != null) {
				stockRoomName = (String)co.getValue();
			}
			
			co = sc.getConditionForField("rowCode");
			if(co != null) {
				rowCode = (String)co.getValue();
			}
			
			co = sc.getConditionForField("locationCode");
			if(co != null) {	
				locationCode = (String)co.getValue();
			}

			
		}
        		
        // A uniqueness of 1 selects unique items, 2 selects non-unique items and 3 selects both.
        // If the condition is missing or holds any other value, neither kind is selected and the
        // non-pool query returns nothing.
        co = sc.getConditionForField("uniqueness");
        if(co != null) {
	        int uniqueness = (int)co.getValue();
			sc.removeCondition(co);
			if(uniqueness == 1 || uniqueness == 3)
				ragUnique = true;
			if(uniqueness == 2 || uniqueness == 3)
				ragNonUnique = true;
        }

        co = sc.getConditionForField("minCustomerNo");
        if(co != null) {
        	minCustomerNo = (long)co.getValue(); 
        }

        co = sc.getConditionForField("maxCustomerNo");
        if(co != null) {
        	maxCustomerNo = (long)co.getValue();
        }

        co = sc.getConditionForField("minDepartmentNo");
        if(co != null) {
        	minDepartmentNo = (long)co.getValue();
        }

        co = sc.getConditionForField("maxDepartmentNo");
        if(co != null) {
        	maxDepartmentNo = (long)co.getValue();
        }

        co = sc.getConditionForField("minWearerNo");
        if(co != null) {
        	minWearerNo = (long)co.getValue();
        }

        co = sc.getConditionForField("maxWearerNo");
        if(co != null) {
        	maxWearerNo = (long)co.getValue();
        }
        
        co = sc.getConditionForField("minWearerEmpNo");
        if(co != null) {
        	minWearerEmpNo = (long)co.getValue();
        }

        co = sc.getConditionForField("maxWearerEmpNo");
        if(co != null) {
        	maxWearerEmpNo = (long)co.getValue();
        }

        co = sc.getConditionForField("minProductCode");
        if(co != null) {
        	minProductCode = (String)co.getValue();
        }

        co = sc.getConditionForField("maxProductCode");
        if(co != null) {
        	maxProductCode = (String)co.getValue();
        }

        co = sc.getConditionForField("minSizeCode");
        if(co != null) {
        	minSizeCode = (String)co.getValue();
        }

        co = sc.getConditionForField("maxSizeCode");
        if(co != null) {
        	maxSizeCode = (String)co.getValue();
        }

        co = sc.getConditionForField("minDate");
        if(co != null) {
        	minDate = (Date)co.getValue();                
        }

        co = sc.getConditionForField("maxDate");
        if(co != null) {
        	maxDate = (Date)co.getValue();                
        }

		co = sc.getConditionForField("minQualityGradeCode");
        if(co != null) {
        	minQualityGradeCode = (String)co.getValue();
        }

		co = sc.getConditionForField("maxQualityGradeCode");
        if(co != null) {
        	maxQualityGradeCode = (String)co.getValue();
        }

        // flag parameters --------------------------------------------
		co = sc.getConditionForField("flag");
        if(co != null) {
        	flag = (Flag)co.getValue();
        }
        
		co = sc.getConditionForField("flagStartDate_StartDate");
        if(co != null) {
        	flagStartDateStartDate = (Date)co.getValue();
        }

		co = sc.getConditionForField("flagStartDate_EndDate");
        if(co != null) {
        	flagStartDateEndDate = (Date)co.getValue();
        }

        // ------------------ end flag parameters --------------------------------
        co = sc.getConditionForField("createWearerGarmBudgetTrans");
        if(co != null) {
        	createWearerGarmBudgetTrans = (boolean)co.getValue();
    		sc.removeCondition(co);
        }

        co = sc.getConditionForField("includeAssigned");
        if(co != null) {
        	includeAssigned = (boolean)co.getValue();
        }
        co = sc.getConditionForField("includeReturned");
        if(co != null) {
        	includeReturned = (boolean)co.getValue();
        }
       
        // ----------------------- other needed information ---------------------------        
        allCustomers = (minCustomerNo == -1) ? true : false;
        allDepartments = (minDepartmentNo == -1) ? true : false;
        allWearers = (minWearerNo == -1) ? true : false;
        allWearerEmployments = (minWearerEmpNo == -1)? true : false;
        allProducts = (minProductCode == null) ? true : false;
        allSizes = (minSizeCode == null) ? true : false;
        allDates = (minDate == null) ? true : false;
        allQualityGrades = (minQualityGradeCode == null) ? true : false;
        
        
        
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        ScheduledProcessLogFile logProcessing = null;
        int nrRecords = 0;
		String name = "RagInBatch"; 
		String msg = "";
		String msgCustomer = "";
		
		// This pattern names the log after the start time, for example a run at 14:05 ends in
		// "_14h05".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");

		try {
			proxyPL.startProcess();

			// create the log
			logProcessing = new ScheduledProcessLogFile(name, sdf.format(ABSCalendar.getInstance().getTime()), "", -1, absLogProcessJobID, settingLogDestination);

			// date and time + user
			msg = ABSStringUtils.rightPad(res.getString("msgSPDateTime") + ":", 15, ' ') + Timestamp.valueOf(LocalDateTime.now());
			showMessage(proxyPL, logProcessing, msg);

			msg = ABSStringUtils.rightPad(res.getString("msgSPUser") + ":", 15, ' ') + getSession().getSysUserProfile().getName();
			showMessage(proxyPL, logProcessing, msg);
						
			msg = ABSStringUtils.rightPad(res.getString("msgSPTypeRun") + ":", 15, ' ') + ((testRun) ? res.getString("msgSPTest") : res.getString("msgSPDefinitive"));
			showMessage(proxyPL, logProcessing, msg);

			// These labels are padded to 25 characters and the general ones to 15, so the two
			// groups line up separately.
			msg = ABSStringUtils.rightPad(res.getString("msgSPRagFromCirc") + ":", 25, ' ') + ((ragNonPoolItems || ragPoolItems) ? "Y" : "N");
			showMessage(proxyPL, logProcessing, msg);

			msg = ABSStringUtils.rightPad(res.getString("msgSPRagStock") + ":", 25, ' ') + ((ragStockItems) ? "Y" : "N");
			showMessage(proxyPL, logProcessing, msg);
			
			msg = ABSStringUtils.rightPad(res.getString("msgStockRoom") + ":", 25, ' ') + stockRoomCode + " " + stockRoomName ;
			showMessage(proxyPL, logProcessing, msg);
			
			msg = ABSStringUtils.rightPad(res.getString("msgRowLocation") + ":", 25, ' ') + rowCode + " / " + locationCode ;
			showMessage(proxyPL, logProcessing, msg);
			// other parameters
			String strC = "";
			// A related customer given for pool ragging takes the place of the customer range in
			// the log.
			if(ragPoolItems && customerRelated != null)
				strC = customerRelated.getNumber() + " " + customerRelated.getName();
			else if(allCustomers)
				strC = res.getString("msgSPAll");
			else
				strC = minCustomerNo + " - " + maxCustomerNo;
			msg = ABSStringUtils.rightPad(res.getString("msgSPCustomer") + ":", 15, ' ') + strC;
			showMessage(proxyPL, logProcessing, msg);


			msg = ABSStringUtils.rightPad(res.getString("msgSPDepartment") + ":", 15, ' ') + ((allDepartments) ? res.getString("msgSPAll") : minDepartmentNo + " - " + maxDepartmentNo);
			showMessage(proxyPL, logProcessing, msg);
			
			if(ragNonPoolItems) {
				msg = ABSStringUtils.rightPad(res.getString("msgSPWearer") + ":", 15, ' ') + ((allWearers) ? res.getString("msgSPAll") : minWearerNo + " - " + maxWearerNo);
				showMessage(proxyPL, logProcessing, msg);

				msg = ABSStringUtils.rightPad(res.getString("msgSPWearerEmp") + ":", 15, ' ') + ((allWearerEmployments) ? res.getString("msgSPAll") : minWearerEmpNo + " - " + maxWearerEmpNo);
				showMessage(proxyPL, logProcessing, msg);
			}

			msg = ABSStringUtils.rightPad(res.getString("msgSPProduct") + ":", 15, ' ') + ((allProducts) ? res.getString("msgSPAll") : minProductCode + " - " + maxProductCode);
			showMessage(proxyPL, logProcessing, msg);

			msg = ABSStringUtils.rightPad(res.getString("msgSPSize") + ":", 15, ' ') + ((allSizes) ? res.getString("msgSPAll") : minSizeCode + " - " + maxSizeCode);
			showMessage(proxyPL, logProcessing, msg);
			
			msg = ABSStringUtils.rightPad(res.getString("msgQualityGrade") + ":", 15, ' ') + ((allQualityGrades) ? res.getString("msgSPAll") : minQualityGradeCode + " - " + maxQualityGradeCode);
			showMessage(proxyPL, logProcessing, msg);
			
			msg = res.getString("msgSPEndContr") + ": " + ((allDates) ? res.getString("msgSPAll") : ABSDateUtils.getDefaultDateFormat().format(minDate) + " - " + ABSDateUtils.getDefaultDateFormat().format(maxDate));
			showMessage(proxyPL, logProcessing, msg);
			
			// The description is left empty when the flag has none in the session language, so
			// only the code is logged.
			String flagDescription = ((flag != null) && (flag.getDescription(getSession().getCurrentLanguage()) != null)) ? flag.getDescription(getSession().getCurrentLanguage()).getDescription() : "";
			msg = res.getString("msgSPForFlag") + ": " + ((flag == null) ? res.getString("msgSPAll") : flag.getCode() + " " + flagDescription + ", " + res.getString("msgSPForFlagStartDate") + ABSDateUtils.getDefaultDateFormat().format(flagStartDateStartDate) + " - " + ABSDateUtils.getDefaultDateFormat().format(flagStartDateEndDate));
			showMessage(proxyPL, logProcessing, msg);
			
			// ---------------------------------- end log main information --------------------------------
			
			// ------------------------ STEP 2 --------------------------------------------
			// ------------------------ Rag Non Pool Items --------------------------------
			if(ragNonPoolItems) {
				
				msg = res.getString("msgSPRagFromCirc") + " " + res.getString("msgSPRagNonPool");
				showMessage(proxyPL, logProcessing, msg);
				
				if((ragUnique) && (!ragNonUnique)) {
					msg = res.getString("lblRagFrom") + " " + res.getString("rbUnique");
					showMessage(proxyPL, logProcessing, msg);
				}
				else if((!ragUnique) && (ragNonUnique)) {
					msg = res.getString("lblRagFrom") + " " + res.getString("rbNonUnique");
					showMessage(proxyPL, logProcessing, msg);
				}
				else {
					msg = res.getString("lblRagFrom") + " " + res.getString("rbUniqueAndNot");
					showMessage(proxyPL, logProcessing, msg);			
				}
				
				// The marker is added to a copy so it does not reach the pool and stock queries,
				// which copy the same criteria.
				SelectionCriteria scInCirculation = (SelectionCriteria) sc.makeCopy();
				scInCirculation.addCondition("ragNonPoolItems", 1, Boolean.TRUE, 9);
			
				List<UniqueItem> allUniqueItemsToRag = null;
				List <NonUniqueItem> allNonUniqueItemsToRag = null;
				
				if(ragUnique) {
					msg = res.getString("msgPleaseWaitUnique");
					showMessage(proxyPL, logProcessing, msg);
					allUniqueItemsToRag = pdUniqueItem.getUniqueItemsToRag(scInCirculation);
				}

				if(ragNonUnique) {
					msg = res.getString("msgPleaseWaitNUnique");
					showMessage(proxyPL, logProcessing, msg);
					allNonUniqueItemsToRag = pdNonUniqueItem.getNonUniqueItemsToRag(scInCirculation);
				}
				
				

				msg = res.getString("msgStartPr");
				showMessage(proxyPL, logProcessing, msg);
				// combine array lists
				List<PersistentObject> mixedItemsToRag = (List<PersistentObject>) mixArrays(allUniqueItemsToRag, allNonUniqueItemsToRag);


				// items to rag, processed together after the loop
				ArrayList<DTORagInBatchMultiple> dtoRagMultiList = new ArrayList<DTORagInBatchMultiple>(); 

				Product crtProduct;
				SizeDefinition crtSizeDefinition;
				WearerEmployment crtWEmp;

				for(PersistentObject po : mixedItemsToRag) {
					
					// casting
					if(po instanceof UniqueItemNonPool){
						uniqueItem = (UniqueItemNonPool)po;

						// skip customers for which this rag reason is not allowed
						Customer cust = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer();
						// The customer is skipped when the lookup with -1 is true and the lookup
						// with this rag reason is false. Customers for whom the -1 lookup is false
						// are not skipped.
						if(cust != null && pdCustomerRagReason.isCustomerRagReasonForCustomer(cust.getID(), -1) && !pdCustomerRagReason.isCustomerRagReasonForCustomer(cust.getID(), ragReason.getID()) ) {
							if(!cust.equals(previousCustomer)) {
					    		msg = res.getString("msgRagReason")+" "+ragReason.getCode()+" "+res.getString("not allowed for customer")+" "+cust.getNumber()+".";
								showMessage(proxyPL, logProcessing, msg);
							}
				    		// Setting the previous customer means the "not allowed" message is
				    		// written once for a run of items of the same customer.
				    		previousCustomer = cust;
				    		continue;
						}

						// In the case checked by isUNFTestRun, one combined load is used;
						// otherwise each related object is loaded on its own.
						if(isUNFTestRun(testRun))
							pdUniqueItem.loadRagInBatchUniqueItem((UniqueItemNonPool)uniqueItem);
						else {
							pdUniqueItem.loadInfo(uniqueItem);
							// load the secondary IDs
							pdUniqueItem.loadSecondaryIDInfo(uniqueItem);
							pdProduct.loadInfo(uniqueItem.getProduct());
							pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
							pdUniqueItemNonPool.loadInfo((UniqueItemNonPool)uniqueItem,true,false);
							pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool)uniqueItem).getWearerEmployment());
							pdStatus.loadInfo(uniqueItem.getStatus());
							if(uniqueItem.getPrevStatus() != null)
								pdStatus.loadInfo(uniqueItem.getPrevStatus());
							pdStay.loadInfo(uniqueItem.getStay());
							if(uniqueItem.getPrevStay() != null)
								pdStay.loadInfo(uniqueItem.getPrevStay());

							// The fixed info is created with the item's ID and then loaded; the
							// listing below reads its end date of full rent.
							UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
							uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
							pdUniqueItemFixedInfo.load(uniqueItem.getUniqueItemFixedInfo());
						}
						nonUniqueItem=null;
						crtProduct = uniqueItem.getProduct();
						crtSizeDefinition = uniqueItem.getSizeDefinition();

						crtWEmp = ((UniqueItemNonPool)uniqueItem).getWearerEmployment();

						customer = ((UniqueItemNonPool)uniqueItem).getCustomer();
					}
					else{ // non unique item
						// Clearing the unique item makes the checks below treat this entry as a
						// non-unique item.
						uniqueItem = null;
						nonUniqueItem=(NonUniqueItem)po;
						crtProduct = nonUniqueItem.getWearerInventory().getProduct();
										
						crtSizeDefinition = nonUniqueItem.getWearerInventory().getSizeDefinition();
						crtWEmp = (nonUniqueItem.getWearerInventory()).getWearerEmployment();

						customer = nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().getCustomer();  
						if(customer != null && pdCustomerRagReason.isCustomerRagReasonForCustomer(customer.getID(), -1) && !pdCustomerRagReason.isCustomerRagReasonForCustomer(customer.getID(), ragReason.getID()) ) {
							if(!customer.equals(previousCustomer)) {
					    		msg = res.getString("msgRagReason")+" "+ragReason.getCode()+" "+res.getString("not allowed for customer")+" "+customer.getNumber()+".";
								showMessage(proxyPL, logProcessing, msg);
							}
				    		previousCustomer = customer;
				    		continue;
						}
					}
					wearer = crtWEmp.getWearer();												
		
					// if customer has changed then write the totals of the previous one and the title of the new one
					if((previousCustomer == null) || ((customer != null) && (!customer.equals(previousCustomer)))) {
						// print total only if different from null (first time). at the end printed after Loop
						if(previousWearer != null) {
							// The last wearer of the previous customer is closed before the
							// customer total, so wearer lines stay inside their customer block.
							printlineWearerTotal(proxyPL, logProcessing, previousWearer, settingRagInBatchExtraLog, totalWearer,
									totalNotRaggedWearer, testRun, msgCustomer);

						}
						if(previousCustomer != null) {
							if(settingRagInBatchExtraLog == 1) {
								// In extended logging the not-ragged lists are written and cleared
								// per customer, so each list holds only that customer's items.
								totalNotRaggedCustomer += printNotRaggedSummary(proxyPL, logProcessing, assignedItems, returnedItems, notDeliveredPoolItems, invalidStayItems, testRun);
								assignedItems = null;
								returnedItems = null;
								notDeliveredPoolItems = null;
								invalidStayItems = null;
							}	
							printlineCustomerTotal(proxyPL, logProcessing, settingRagInBatchExtraLog, previousCustomer, totalCustomer,
									totalNotRaggedCustomer, testRun);
						}
							
						msgCustomer = printlineCustomerTitle(proxyPL, logProcessing, customer, testRun);
						previousCustomer = customer;
						previousWearer = null;
						totalWearer = 0;
						totalNotRaggedWearer = 0;
						totalCustomer = 0;
						totalNotRaggedCustomer = 0;
					}
					// The wearer total is written whenever the wearer changes, including inside
					// the same customer.
					if((previousWearer == null) || (!wearer.equals(previousWearer))) {
						
						// write the totals of the previous wearer
						if(previousWearer != null) {
							// After the first wearer total is written, the customer text is no
							// longer repeated on later wearer lines.
							if(printlineWearerTotal(proxyPL, logProcessing, previousWearer, settingRagInBatchExtraLog, totalWearer,
									totalNotRaggedWearer, testRun, msgCustomer))
								msgCustomer = null;
							totalWearer = 0;
							totalNotRaggedWearer = 0;
						}
						previousWearer = wearer;
					}
					
					String productDesc = "";
					if(crtProduct.getDescription(getSession().getCurrentLanguage()) != null) {
						productDesc = crtProduct.getDescription(getSession().getCurrentLanguage()).getDescription();
					}
					
					// Check if unique item has not been assigned or returned
					boolean assigned = isUniqueItemAssigned(uniqueItem, includeAssigned);
					boolean returned = isUniqueItemReturned(uniqueItem, includeReturned);
					boolean notDelivered = isUniqueItemNotDelivered(uniqueItem);
					boolean invalidStay = hasUniqueItemInvalidStay(stays, uniqueItem, settingRagInBatchStay);
					
					// A non-unique item leaves uniqueItem null, so it fails this test and is
					// always listed and counted as ragged.
					if(uniqueItem instanceof UniqueItemNonPool){
					
						// The order matters: an item goes into the first list that applies
						// (assigned, then returned, then not delivered, then invalid stay). Each
						// not-ragged item is counted once.
						if(assigned) {
							if(assignedItems == null) assignedItems = new ArrayList<UniqueItem>();
							assignedItems.add(uniqueItem);
							totalNotRaggedWearer++;
						} else if(returned) {
							if(returnedItems == null) returnedItems = new ArrayList<UniqueItem>();
							returnedItems.add(uniqueItem);
							totalNotRaggedWearer++;
						} else if(notDelivered) {
							if(notDeliveredPoolItems == null) notDeliveredPoolItems = new ArrayList<UniqueItemPool>();
							notDeliveredPoolItems.add((UniqueItemPool)uniqueItem);
							totalNotRaggedWearer++;
						} else if(invalidStay) {
							if(invalidStayItems == null) invalidStayItems = new ArrayList<UniqueItem>();
							invalidStayItems.add(uniqueItem);
							totalNotRaggedWearer++;
						} else {
							msg = "    " +
												ABSStringUtils.rightPad(uniqueItem.getPrimaryID(), 20, ' ') + " " +
												ABSStringUtils.rightPad(crtProduct.getCode(), 8, ' ') + " " +
												ABSStringUtils.rightPad(productDesc, 30, ' ') + " " +
												ABSStringUtils.rightPad(crtSizeDefinition.getCode(), 8, ' ') +" "+
												ABSDateUtils.getDefaultDateFormat().format(uniqueItem.getUniqueItemFixedInfo().getEndDateFullRent());

							showMessage(proxyPL, logProcessing, msg);
							
							totalWearer++;
							totalCustomer++;
						}
					} else { // non unique item
						
						msg = "    " +
											ABSStringUtils.rightPad(" ", 20, ' ') + " " +
											ABSStringUtils.rightPad(crtProduct.getCode(), 8, ' ') + " " +
											ABSStringUtils.rightPad(productDesc, 30, ' ') + " " +
											ABSStringUtils.rightPad(crtSizeDefinition.getCode(), 8, ' ');
						
						showMessage(proxyPL, logProcessing, msg);
						
						totalWearer++;
						totalCustomer++;
					}
					
					// Only definitive runs build ragging requests. The not-ragged flags are passed
					// along with the request, so ragNonPoolItemsMulti receives them.
					if(!testRun){
						DTORagInBatchMultiple dtoRagMultiple = new DTORagInBatchMultiple(adjustmentReason,ragReason,
							uniqueItem,nonUniqueItem,
							customer,
							createWearerGarmBudgetTrans,
							crtProduct,
							crtSizeDefinition, crtWEmp,
							assigned,returned,notDelivered,invalidStay,
							msg
						);
						
						dtoRagMultiList.add(dtoRagMultiple);
					}
				} // for each nonpool item

				// The automatic flags 4, 7 and 16 are fetched once and passed to every ragging
				// call.
				List<Flag> flagsFromCache =  Arrays.asList(
						appServerCache.getAutoFlag(4),
						appServerCache.getAutoFlag(7),
						appServerCache.getAutoFlag(16)
					);

				// In a test run the list is empty.
				ragNonPoolItemsMulti(dtoRagMultiList,proxyPL,logProcessing,flagsFromCache);

				// totals of the last wearer and customer
				if(wearer != null) {
					printlineWearerTotal(proxyPL, logProcessing, wearer, settingRagInBatchExtraLog, totalWearer,
							totalNotRaggedWearer, testRun, msgCustomer);
				}
				
				if(customer != null) {
					// For the last customer the not-ragged total is rebuilt only from the printed
					// summary; without extended logging it stays 0.
					totalNotRaggedCustomer= 0;
					if(settingRagInBatchExtraLog == 1) {
						totalNotRaggedCustomer += printNotRaggedSummary(proxyPL, logProcessing, assignedItems, returnedItems, notDeliveredPoolItems, invalidStayItems, testRun);
						assignedItems = null;
						returnedItems = null;
						notDeliveredPoolItems = null;
						invalidStayItems = null;
					}
					printlineCustomerTotal(proxyPL, logProcessing, settingRagInBatchExtraLog, customer, totalCustomer,
							totalNotRaggedCustomer, testRun);
				}
			} // if(ragNonPoolItems)

		// ------------------------------ STEP 3 --------------------------------------------
		// ------------------------------ Rag Pool Items ------------------------------------
			if(ragPoolItems) {

				
				// A pool type of 1 gives the general pool text, 2 the CR pool text, and any other
				// value the customer pool text.
				msg = res.getString("msgSPRagFromCirc") + " " + res.getString((poolType == 1) ? "msgSPRagGenPool" : ((poolType == 2) ? "msgSPRagCRPool" : "msgSPRagAtCustPool"));
				showMessage(proxyPL, logProcessing, msg);
	
				msg = res.getString("lblRagFrom") + " " + res.getString("rbUnique");
				showMessage(proxyPL, logProcessing, msg);

				SelectionCriteria scInCirculation = (SelectionCriteria) sc.makeCopy();
				scInCirculation.addCondition("ragPoolItems", 1, Boolean.TRUE, 9);

				List<UniqueItem> allUniqueItemsToRag = null;

				msg = res.getString("msgPleaseWaitUnique");
				showMessage(proxyPL, logProcessing, msg);
				allUniqueItemsToRag = pdUniqueItem.getUniqueItemsToRag(scInCirculation);

				msg = res.getString("msgStartPr");
				showMessage(proxyPL, logProcessing, msg);

				// A null result ends the whole run here, so stock ragging is not done; the finally
				// block still ends progress and closes the log.
				if (allUniqueItemsToRag == null) return;

				// Step 3.1 - for each item to rag
				long totalQty = 0;
				DistributionPoint savedDip= null;				
				java.util.List<Flag> flagsFromCache =  Arrays.asList(
						appServerCache.getAutoFlag(4),
						appServerCache.getAutoFlag(7),
						appServerCache.getAutoFlag(16)
					);
				for (UniqueItem po : allUniqueItemsToRag) {
					
					uniqueItem = po;
					
					// keep the distribution point, loading the item overwrites it
					savedDip = ((UniqueItemPool) uniqueItem).getDistributionPoint();
					
					// customer pool - customer of the distribution point's department
					if(poolType == 3 && ((UniqueItemPool) uniqueItem).getDistributionPoint() != null)
						customer = ((UniqueItemPool)uniqueItem).getDistributionPoint().getDepartment().getCustomer();
					// CR Stock or customer pool without distribution point - related customer
					else if(poolType == 2 || poolType == 3)
						customer = ((UniqueItemPool)uniqueItem).getRelatedCustomer();
										
					// skip customers for which this rag reason is not allowed
					if(poolType != 1 && pdCustomerRagReason.isCustomerRagReasonForCustomer(customer.getID(), -1) && !pdCustomerRagReason.isCustomerRagReasonForCustomer(customer.getID(), ragReason.getID()) ) {
						if(poolType != 1 && !customer.equals(previousCustomer)) {
				    		msg = res.getString("msgRagReason")+" "+ragReason.getCode()+" "+res.getString("not allowed for customer")+" "+customer.getNumber()+".";
							showMessage(proxyPL, logProcessing, msg);
						}
						previousCustomer = customer;
			    		continue;
					}

					pdUniqueItem.loadInfo(uniqueItem);
					// load the secondary IDs
					pdUniqueItem.loadSecondaryIDInfo(uniqueItem);
					
					if(((UniqueItemPool)uniqueItem).getLastDistributionPointLink()!=null)
						pdDistributionPoint.loadRelatedInfoLink(((UniqueItemPool)uniqueItem).getLastDistributionPointLink());

					// restore the saved distribution point
					((UniqueItemPool)uniqueItem).setDistributionPoint(savedDip);
					//load pdProduct and pdSizeDefinition
					pdProduct.loadInfo(uniqueItem.getProduct());
					pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
					
					UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
					uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
					pdUniqueItemFixedInfo.load(uniqueItem.getUniqueItemFixedInfo());
					
					Product crtProduct = uniqueItem.getProduct();
					SizeDefinition crtSizeDefinition = uniqueItem.getSizeDefinition();

					// if customer has changed then write the totals of the previous one and the title of the new one
					if(poolType != 1 && ((previousCustomer == null) || (!customer.equals(previousCustomer)))) {
						
						// print total only if different from null (first time). at the end printed after Loop
						if(previousCustomer != null) {
							if(settingRagInBatchExtraLog == 1) {
								// Only invalid-stay items are written at a customer change; the
								// assigned, returned and not-delivered lists keep growing until
								// after the loop.
								printInvalidStayItems(invalidStayItems, proxyPL, logProcessing, false);
								if(invalidStayItems != null) totalNotRaggedCustomer = totalNotRaggedCustomer + invalidStayItems.size();
								invalidStayItems = null;
							}

							printlineCustomerTotal(proxyPL, logProcessing, settingRagInBatchExtraLog, previousCustomer,
									totalCustomer, totalNotRaggedCustomer, testRun);
						}

						printlineCustomerTitle(proxyPL, logProcessing, customer, testRun);
						previousCustomer = customer;
						totalCustomer = 0;
						totalNotRaggedCustomer = 0;
					}



					String productDesc = "";
					if(crtProduct.getDescription(getSession().getCurrentLanguage()) != null) {
						productDesc = crtProduct.getDescription(getSession().getCurrentLanguage()).getDescription();
					}
								
					// check if unique item has not been assigned or returned
					boolean assigned = isUniqueItemAssigned(uniqueItem, includeAssigned);
					boolean returned = isUniqueItemReturned(uniqueItem, includeReturned);
					boolean notDelivered = isUniqueItemNotDelivered(uniqueItem);
					boolean invalidStay = hasUniqueItemInvalidStay(stays, uniqueItem, settingRagInBatchStay);
					
					if(assigned) {
						if(assignedItems == null) assignedItems = new ArrayList<UniqueItem>();
						assignedItems.add(uniqueItem);
					} else if(returned) {
						if(returnedItems == null) returnedItems = new ArrayList<UniqueItem>();
						returnedItems.add(uniqueItem);

					} else if(notDelivered) {
						if(notDeliveredPoolItems == null) notDeliveredPoolItems = new ArrayList<UniqueItemPool>();
						notDeliveredPoolItems.add((UniqueItemPool)uniqueItem);

					} else if(invalidStay) {
						if(invalidStayItems == null) invalidStayItems = new ArrayList<UniqueItem>();
						invalidStayItems.add(uniqueItem);
					} else {

						msg = "    "+
										ABSStringUtils.rightPad(uniqueItem.getPrimaryID(), 20, ' ') + " "+
										ABSStringUtils.rightPad(crtProduct.getCode(), 8, ' ') + " "+
										ABSStringUtils.rightPad(productDesc, 30, ' ') + " "+
										ABSStringUtils.rightPad(crtSizeDefinition.getCode(), 8, ' ');
						showMessage(proxyPL, logProcessing, msg);

						totalCustomer++;
						totalQty ++;
					}
		
					// An item is ragged only in a definitive run and only when it is in none of
					// the not-ragged lists.
					if(!testRun && !assigned && !returned && !notDelivered && !invalidStay) {
						ragPoolItems(adjustmentReason, ragReason, uniqueItem, flagsFromCache);
					}
	
				}

				// The remaining lists are written once here, under the last customer's block.
				if(poolType != 1 && customer != null) {
					totalNotRaggedCustomer= 0;
					if(settingRagInBatchExtraLog == 1) {
						printAssignedItems(assignedItems, proxyPL, logProcessing);
						assignedItems = null;
						printReturnedItems(returnedItems, proxyPL, logProcessing);
						returnedItems = null;
						if (notDeliveredPoolItems != null) {
							msg = "    "+res.getString("msgNotRaggedNotDelivered");
							showMessage(proxyPL, logProcessing, msg);
							msg = "    "+ABSStringUtils.rightPad(res.getString("msgIDCode"), 20, ' ')+" "+
								ABSStringUtils.rightPad(res.getString("msgProduct"), 8, ' ')+" "+
								ABSStringUtils.rightPad(res.getString("Product_Description"), 30, ' ')+" "+
								ABSStringUtils.rightPad(res.getString("msgSizeCode"), 8, ' ')+" "+
								ABSStringUtils.rightPad(res.getString("msg_repl_End_Date"), 10, ' ');
							showMessage(proxyPL, logProcessing, msg);
							for(UniqueItemPool ui : notDeliveredPoolItems) {
								msg = "    "+
									ABSStringUtils.rightPad(ui.getPrimaryID(), 20, ' ') 
									+ " "+ ABSStringUtils.rightPad(ui.getProduct().getCode(), 8, ' ') 
									+ " "+ ABSStringUtils.rightPad(getProductDescription(ui),30, ' ') 
									+ " "+ ABSStringUtils.rightPad(ui.getSizeDefinition().getCode(), 8, ' ') 
									+" "+ ABSDateUtils.getDefaultDateFormat().format(ui.getUniqueItemFixedInfo().getEndDateFullRent());
								showMessage(proxyPL, logProcessing, msg);
							}
						}
						printInvalidStayItems(invalidStayItems, proxyPL, logProcessing, false);
						if(invalidStayItems != null) totalNotRaggedCustomer = totalNotRaggedCustomer + invalidStayItems.size();
						invalidStayItems = null;
					}
					printlineCustomerTotal(proxyPL, logProcessing, settingRagInBatchExtraLog, customer, totalCustomer,
							totalNotRaggedCustomer, testRun);
				}
				
				// For the general pool the only total is the item count, since no customer blocks
				// are written.
				if(poolType == 1) {
					msg = res.getString("msgSPTotalRagStoc") + ": " + totalQty;
					showMessage(proxyPL, logProcessing, msg);
				}
			} // if(ragPoolItems)

			// ------------------------------ STEP 4 -----------------------------------------
			// ------------------------- Rag Stock Items -------------------------------------
			msg = "";
			showMessage(proxyPL, logProcessing, msg);
			
			if(ragStockItems) {
	
				msg = res.getString("msgSPRagStock");
				showMessage(proxyPL, logProcessing, msg);
				
				// A fresh copy of the criteria is used, so the earlier step markers do not apply
				// here.
				SelectionCriteria scStock = (SelectionCriteria) sc.makeCopy();
				scStock.addCondition("ragStockItems", 1, true, 9);

				List<UniqueItem> allUniqueItemsToRag = null;
				
				allUniqueItemsToRag = pdUniqueItem.getUniqueItemsToRag(scStock);				
				long totalragStock = 0;
				long prevCustID = -1;
				
	
				// Step 4.1 - for each item to rag
				for (UniqueItem po : allUniqueItemsToRag) {
	
					uniqueItem = po;
					
					// The rag reason is checked against the stock customer from the criteria,
					// while the message names the item's related customer. Items without a related
					// customer are never skipped.
					if((uniqueItem.getRelatedCustomer() != null) && pdCustomerRagReason.isCustomerRagReasonForCustomer(customerStockRelatedID, -1) && !pdCustomerRagReason.isCustomerRagReasonForCustomer(customerStockRelatedID, ragReason.getID()) ) {
						// The message is written once per run of items with the same related
						// customer ID.
						if(prevCustID != uniqueItem.getRelatedCustomer().getID()) {
				    		msg = res.getString("msgRagReason")+" "+ragReason.getCode()+" "+res.getString("not allowed for customer")+" "+uniqueItem.getRelatedCustomer().getNumber()+".";
							showMessage(proxyPL, logProcessing, msg);
						}
						prevCustID = uniqueItem.getRelatedCustomer().getID();
			    		continue;
					}

					pdUniqueItem.loadInfo(uniqueItem);
					pdUniqueItem.loadSecondaryIDInfo(uniqueItem);
					pdProduct.loadInfo(uniqueItem.getProduct());
					pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
					
					// check if not has invalid stay
					boolean invalidStay = hasUniqueItemInvalidStay(stays, uniqueItem, settingRagInBatchStay);
					
					// Invalid-stay stock items are collected but not written in this step.
					if(invalidStay) {						
						if(invalidStayItems == null) invalidStayItems = new ArrayList<UniqueItem>();
						invalidStayItems.add(uniqueItem);
					} else {
						msg = ABSStringUtils.rightPad(uniqueItem.getPrimaryID(), 20, ' ') + " "+ 
									ABSStringUtils.rightPad(uniqueItem.getProduct().getCode(), 8, ' ') + " "+
									ABSStringUtils.rightPad(getProductDescription(uniqueItem), 30, ' ') + " "+
									ABSStringUtils.rightPad(uniqueItem.getSizeDefinition().getCode(), 8, ' ');
						
						showMessage(proxyPL, logProcessing, msg);
					}
					
					// Stock items are ragged one by one in a definitive run, unless the stay is
					// invalid.
					if(!testRun && !invalidStay)
						ragStockItems(adjustmentReason, ragReason, uniqueItem);
	
					// The stock total also counts items that were not ragged for an invalid stay.
					totalragStock ++;
				}
	
				msg = res.getString("msgSPTotalRagStoc") + " " + totalragStock;
				showMessage(proxyPL, logProcessing, msg);
			} // if(ragStockItems)
	
		} catch (ProcessCancelledException pce) {
			// On cancellation the count is shown in the progress message and the method returns;
			// the finally block still runs.
			proxyPL.setCancelledMessage(nrRecords + " " + res.getString("proxyPL_CancelledMessage100"));
			return;
		} catch (Exception e) {
			// Any other error is passed to the server handler and is not thrown to the caller.
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			// This runs on every exit, including the early returns, so progress is always ended
			// and the log file closed.
			proxyPL.endProcess(getSession());

			ScheduledProcessLogFile.close(logProcessing);
		}
	}
}
