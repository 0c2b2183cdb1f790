package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.contract.PDContractPrice;
import obvatia.dal.customer.PDResValSchemeDefinition;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dto.DTOAccountsReceivable;
import obvatia.dto.unf.PriceApprovalDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService
{
	private PDCustomerSpecialCharge				pdCustomerSpecialCharge;

	private PDRouteControl						pdRouteControl;

	private PDInvoiceLine						pdInvoiceLine;

	private PDStop								pdStop;
	
    private PDWorkOrderLine                     pdWorkOrderLine;
	
	private PDResValSchemeDefinition            pdResValSchemeDefinition;

	private PDContractPrice						pdContractPrice;

	private SystemSettingsAndModulesMgr			systemSettingsAndModulesMgr;
	
	
	
	public void deleteCustomerSpecialCharge(long customerID, long specialchargeID) throws ServerArchipelException
	{
		pdCustomerSpecialCharge.removeRecordsAndConnectedCharges(customerID, specialchargeID);
		
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLASSURE))
		{
			SpecialCharge deletedCustomerSpecialCharge = genericLoadInfo(specialchargeID, SpecialCharge.class);
			if (deletedCustomerSpecialCharge.isEnableBillAssure())	
				customerService.updateChargeLossChargeAndResidualValueForBillAssure(false, customerID);
		}
		
	}

	
	/**
	 * This method return true when we need billing to update the productlist perCustomer.<br>
	 * The following need to be fulfilled - 
	 * - invoiceline must have invoiceLineSubType = 0, and 
	 * - the invoiceline must have no related product, and - 
	 * - creditinvoice must be null, and 
	 * - (System setting value - ProcessLossManualInvoice = 0 or (ProcessLossManualInvoice = 1 and the line is not manual or has been credited)) 
	 * @param invoiceline 
	 * @param isManualInvoice 
	 * @param creditInvoice 
	 * @throws ServerArchipelException 
	 */
	public boolean hasToUpdateProductListPerCustomerForProcessLossInvoiceLine(InvoiceLineProduct invoiceline, boolean isManualInvoice, InvoiceHeader creditInvoice) throws ServerArchipelException {
		
		// The setting decides whether manual invoices count: 0 always allows the update, 1 allows
		// it for non-manual invoices or for lines already credited. Any other value never allows
		// it.
		int processLossManualInvoice = systemSettingsAndModulesMgr.getIntSettingValue("PROCESSLOSSMANUALINVOICE");
		
		return (
				   (invoiceline.getInvoiceLineSubType() == 0) 
				&& (invoiceline.getRelatedProduct() == 0) 
				&& (creditInvoice == null)
				&& (
					   processLossManualInvoice == 0
					|| processLossManualInvoice == 1 
					&&(!isManualInvoice || pdInvoiceLine.isInvoiceLineCredited(invoiceline.getID()))	
				   )
			   );
		
	}


	/**
	 * Updates the route control of the linked records.
	 * Attention: We should always get a list of the same classes within - no mixing implied.
	 * <p>Internal - this method calls helper methods specific for each type</p>
	 * @param list (generic - mind the same type)
	 * @param checkInvoiceDate (if the invoice date falls out of the selection criteria we might not update the invoice) 
	 * @param assignRoute - is used to distinguish between assign and reassign route for the invoice
	 * @return String (empty, null or the error msg)
	 * 
	 * @throws ServerArchipelException
	 */
	public <T extends PersistentObject> String updateRouteControlForSelection(List<T> list, RouteControl rc, boolean checkInvoiceDate, boolean assignRoute) throws ServerArchipelException
	{
		// A null or empty list, or a null route control, does nothing and returns an empty string;
		// a list of any other element type does the same.
		if (list != null && !list.isEmpty() && rc != null)
		{
			// the type of the first element decides the type of the whole list
			T elem = (T) list.get(0);
			if (elem instanceof InvoiceHeader)
				return updateInvoiceHeaderRouteControl(list, rc, checkInvoiceDate, assignRoute, false);
			else if ((Object) elem instanceof DTOWorkOrderSalesNotesTable)
				return updateWorkorderRouteControl(list, rc);
		}
		
		return "";
	}
	
	/**
	 * Updates the Workorder route information.
	 * <p>Internal - this method calls helper methods specific for each type</p>
	 * @param list
	 * @param rc
	 */
    private <T extends PersistentObject> String updateWorkorderRouteControl(List<T> list, RouteControl rc)
    {
    	for(T obj: list)
    	{
    		try
			{
                DTOWorkOrderSalesNotesTable dto = (DTOWorkOrderSalesNotesTable) (Object) obj;
                // check if the stop was removed or moved - return the error message then
                Customer c = new Customer(dto.getCustomerID());
                c.setNumber(dto.getCustomerNumber());
                c.setName(dto.getCustomerName());
                Stop stop = getBean(ManualInvoiceService.class).getStopForRouteControlAndCustomer(c, rc, false);
                if (stop != null)
                {
                    String errorMsg = null;
                    // Status 1 and status 2 of the stop stop the whole loop: the first error
                    // message is returned and the remaining work orders are not updated. Work
                    // orders before it in the list stay updated.
                    if (stop.getStatus() == 1)
                    	errorMsg = getResourceBundle().getString("msgWo10") + getResourceBundle().getString("msgBilling1");
                    else if (stop.getStatus() == 2)
                    	errorMsg = getResourceBundle().getString("msgWo") + " " + dto.getWorkOrderNumber() + " " + getResourceBundle().getString("msgNotAssigned") + " " + getResourceBundle().getString("msgBilling2") + " " + stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber() + " " + stop.getMoveToStop().getRouteControl().getRoute().getDescription() + " " + getResourceBundle().getString("msgBilling3") + " " + stop.getMoveToStop().getRouteControl().getDrivingDate() + " . " + getResourceBundle().getString("msgWo8");
                	if (errorMsg != null)
                		return errorMsg;
                }
                updateWorkorder(obj.getID(), rc);
			}
			catch (ServerArchipelException e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
    	}
    	// Returns null when every work order was processed, unlike the empty string of the caller.
    	return null;
    }
    
    /**
     * Updates the workorder info based on <code>RouteControl attributes!</code>
     * @param woID (WOID)
     * @param rc (routecontrol)
     * @throws ServerArchipelException
     */
    private void updateWorkorder(long woID, RouteControl rc) throws ServerArchipelException
	{
		HashMap<String, Object> updatableFields = new HashMap<String, Object>();
		// -1 is stored when the route control has no route.
		updatableFields.put("ROUTE_ID", (rc.getRoute() != null ? Long.valueOf(rc.getRoute().getID()) : Long.valueOf(-1)));
		updatableFields.put("TIMESTAMP", Timestamp.valueOf(LocalDateTime.now()));
		updatableFields.put("SYSTEMUSER_ID", getSession().getSysUserProfile().getID());
		// With the facility service module the driving date becomes the expected completion date,
		// otherwise the needed date.
		if (systemSettingsAndModulesMgr .hasModule(ABSModules.FACILITYSERVICE))
			updatableFields.put("EXPECTEDCOMPLETEDATE", rc.getDrivingDate()); 
        else
        	updatableFields.put("NEEDEDDATE", rc.getDrivingDate());
		// Route control and stop are linked only with the trade module; when several stops match,
		// the first one is used.
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE))
        {
			updatableFields.put("ROUTECONTROL_ID", Long.valueOf(rc.getID()));
			List<Stop> stops = pdStop.getStopsForWorkOrderAndRouteControl(woID, rc.getID(), true);
			if (!stops.isEmpty())
    			updatableFields.put("STOP_ID", Long.valueOf(stops.get(0).getID()));
        }
		helperService.updateColumns("WORKORDER", "WORKORDER_ID", woID, updatableFields);
		
		// update the expected date of the work order lines to the driving date
        pdWorkOrderLine.updateExpectedDateForAll(woID, rc.getDrivingDate());
	}
    
    /**
     * Completes the settlement of the route control and returns the id of the process log.
     */
    public  long completeSettlementForWebX(long routeControlID, String dialogCode) throws ServerArchipelException {
    	ProxyCallbackProgressListenerWithLogger proxyPL = null;
    	long logId = -1;
    	try {
    		// The process log is started before the settlement so its id can be returned even when
    		// the settlement fails; -1 is returned if the log could not be created.
    		proxyPL = new ProxyCallbackProgressListenerWithLogger(null, dialogCode, "CompleteSettlement", getSession(), true);
    		proxyPL.startProcess();
    		logId = proxyPL.getAbsLogProcessJobID();
    		SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
    		settlementAndSoilCountProcessing.completeSettlementWithCommit(proxyPL, routeControlID);
    	} catch (Exception e) {
    		if (proxyPL != null)
    			proxyPL.setErrorMessage("Error: " + e.getMessage());
    		ExceptionHandlerServer.handle(e);
    	} finally {
    		if (proxyPL != null)
    			proxyPL.endProcess(getSession());
    	}
    	return logId;
    }
    
    public void createRouteControl(RouteControl routeControl, boolean logUniqueConstrainedException) throws ServerArchipelException
	{
		// The new route control is placed exactly 7 days after the original driving date; both the
		// driving date and the original driving date move, so the next generation again steps from
		// the new date.
		routeControl.setDrivingDate(ABSDateUtils.getDatePlusDays(routeControl.getOriginalDrivingDate(), 7));
		routeControl.setOriginalDrivingDate(ABSDateUtils.getDatePlusDays(routeControl.getOriginalDrivingDate(), 7));
		// The driver is always taken from the route, and every status, print flag, time and total
		// is reset so the copy starts as a fresh, unprocessed route control.
		routeControl.setDriver(routeControl.getRoute().getDriver());
		routeControl.setPackingstatus(1);
		routeControl.setSettlementstatus(1);
		routeControl.setSoilcountstatus(1);
		routeControl.setInvoicesGenStatus(1);
		routeControl.setSoilTicketPrinted(false);
		routeControl.setRouteListPrinted(false);
		routeControl.setStartTime(null);
		routeControl.setReturnDate(null);
		routeControl.setReturnTime(null);
		routeControl.setTotalChargePreBilled(0d);
		routeControl.setTotalChargeMinusAdj(0d);
		routeControl.setTotalChargePlusAdj(0d);
		routeControl.setTotalChargeUndelivered(0d);
		routeControl.setTotalChargePayThisAmnt(0d);
		routeControl.setTotalCodPreBilled(0d);
		routeControl.setTotalCodMinusAdj(0d);
		routeControl.setTotalCodPlusAdj(0d);
		routeControl.setTotalCodUndelivered(0d);
		routeControl.setTotalCodPayThisAmnt(0d);
		routeControl.setTotalCodDelayed(0d);
		routeControl.setTotalCashCollected(0d);
		routeControl.setVoucherAmount(0d);
		routeControl.setOverageAmount(0d);
		routeControl.setTotalChargeCollections(0d);
		routeControl.setPocketPCStatus(0);
		routeControl.setStraightEvenReturnStatus(0);
		routeControl.setReturnStatus(1);
		
		// The same object passed in is changed and stored, so the caller sees the shifted dates
		// and reset fields afterwards.
		pdRouteControl.create(routeControl, logUniqueConstrainedException);
	}
    
    /**
     * Generates route controls one week after the settled route controls that are due for auto generation.
     * This is a schedulled process method.
     * 
     * @param processingLog
     * @return (the number of generated/created records)
     * @throws ServerArchipelException 
     */
    public int generateRouteControlsSchedulledProcess(ScheduledProcessLogFile processingLog) throws ServerArchipelException
    {
    	List<RouteControl> routeControls = pdRouteControl.getSettledRouteControlsForAutoGeneration();
    	// An AtomicInteger is used because a local int can't be changed inside the lambda.
    	AtomicInteger counter = new AtomicInteger();
    	
    	// A null list counts as nothing generated; an empty list gives 0 through the loop.
    	if (routeControls == null) return counter.intValue();
    	
    	routeControls.forEach((routeControl)->{
    		try
			{	
				createRouteControl(routeControl, false); 
				counter.addAndGet(1);
				processingLog.addMessageLinePlusNewLine(" ");
				processingLog.addMessageLinePlusNewLine(MessageFormat.format(getResourceBundle().getString("msgGenerateRCCreated"), routeControl.getDrivingDate(), routeControl.getRoute().getRouteNumber(), routeControl.getRoute().getDescription()));
			}
			catch (UniqueConstrainedException e)
			{
				try
				{
					processingLog.addMessageLinePlusNewLine(MessageFormat.format(getResourceBundle().getString("msgGenerateRCAlreadyExists"), routeControl.getDrivingDate(), routeControl.getRoute().getRouteNumber(), routeControl.getRoute().getDescription()));
				}
				catch (ServerArchipelException e1)
				{
					ExceptionHandlerServer.handleWithLogOnly(e1, "");
				} 
			}
			catch (ServerArchipelException e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		});
    	
    	return counter.intValue();
    }
	
    
    /**
     * Saves the route control and, when its packing status changed away from 1, updates the packing status column.
     * @param rc
     * @return
     * @throws ServerArchipelException
     */
    public long updatePackingStatusFromRCoperations(RouteControl rc) throws ServerArchipelException
    {
    	// The packing status is kept before saving so the change away from 1 can still be detected
    	// after create.
    	int originalPackingStatus = rc.getPackingstatus();
    	// update the whole record
    	long id = pdRouteControl.create(rc);
        rc.setID(id);
        // Completion..update the specific fields
        if (originalPackingStatus == 1 && rc.getPackingstatus() != originalPackingStatus)
        	pdRouteControl.updateColumn("ROUTECONTROL", "PACKINGSTATUS", id, rc.getPackingstatus(), 2);
        
        return id;
    }

    /**
	 * Recalculates the declining balance definitions of the scheme.
	 * When info other than the declining balance changed, the existing definitions
	 * of the scheme are returned unchanged. Otherwise the stored definitions are
	 * deleted and, if they are to be recalculated, created anew.
	 *    
	 * @param rvs
	 * @throws ServerArchipelException 
	 */
	public List<ResValSchemeDefinition> recalculateDefinitionsForDecliningBalance(ResidualValueScheme rvs) throws ServerArchipelException
	{
		List<ResValSchemeDefinition> newDefinitionList = new ArrayList<>();
		
		if (rvs == null) return newDefinitionList;
		
		// Returning early keeps the stored definitions untouched; nothing below runs, including
		// the delete.
		if (rvs.isOtherThanDecliningBalanceInfoChanged())
			return rvs.getDefinitions();
		
		int intervalWeeks = rvs.getDecliningBalanceInterval();
		double factor     = rvs.getDecliningBalanceFactor(); 
		double minimum    = rvs.getDecliningBalanceMinimum();
		
		// wipeout the resVal scheme definitions that exist for this scheme
		pdResValSchemeDefinition.deleteAllForResidualValueScheme(rvs);
		
		// The stored definitions are already deleted here, so when no recalculation is wanted the
		// scheme ends up with none and an empty list is returned.
		if (!rvs.isDefinitionsToBeRecalculated()) return newDefinitionList;

		double previous = 100.0d;
		// Builds one definition per interval of intervalWeeks weeks over weeks 1..999; the first
		// range keeps 100% and each later one is the previous percentage reduced by factor
		// percent. Example: interval 4, factor 10, minimum 50 gives 1-4 at 100, 5-8 at 90, 9-12 at
		// 81, and so on until the value drops below 50. An interval of 0 or less would never
		// advance i.
		for (int i=1; i<=999; i+=intervalWeeks)
		{
			ResValSchemeDefinition resValSchemeDefinition = new ResValSchemeDefinition();
			resValSchemeDefinition.setResidualValueScheme(rvs);
			resValSchemeDefinition.setRangeStart(i);
			resValSchemeDefinition.setRangeEnd((i+intervalWeeks-1) > 999 ? 999: i+intervalWeeks-1);
			// previous is taken from the unclamped value, but it only matters for the next range,
			// and a clamped range is always the last.
			resValSchemeDefinition.setFixedPercentage( i == 1 ? previous : previous * (1.0d-factor/100.0d));
			resValSchemeDefinition.setDefinitionType(1);
			previous = resValSchemeDefinition.getFixedPercentage();
			// Once the percentage falls below the minimum, this definition is clamped to the
			// minimum and stretched to week 999, so it becomes the last one and the loop stops
			// after it.
			if (resValSchemeDefinition.getFixedPercentage() < minimum)
			{
				resValSchemeDefinition.setFixedPercentage(minimum);
				resValSchemeDefinition.setRangeEnd(999);
			}
			pdResValSchemeDefinition.create(resValSchemeDefinition);
			newDefinitionList.add(resValSchemeDefinition);
			// A range ending at 999 means the whole span 1..999 is covered, either by reaching the
			// end or by the minimum clamp.
			if (resValSchemeDefinition.getRangeEnd() == 999)
				break; //skip using an else statement that would add an extra 1/2 if stmt to the loop
		}
		
		return newDefinitionList;
	}
	
	
	/**
	 * Approves the price of the given record by setting its start date.
	 * The returned PriceApprovalDTO tells whether the record was found, whether the
	 * timestamps matched and whether the start date could be set within the next 30 days.
	 * @param tableName
	 * @param recordId
	 * @param timestamp
	 * @throws ServerArchipelException
	 */
	
	public PriceApprovalDTO approvePrice(String tableName, long recordId, long timestamp) throws ServerArchipelException
	{
		PriceApprovalDTO result = new PriceApprovalDTO();
		Timestamp timestampFromDatabase = null;
		try
		{
			timestampFromDatabase = HelperService.getObjectByCode(tableName, "TIMESTAMP", 1, 
					                                              new String[] {tableName+"_ID"},
					                                              new Object[] {recordId}, Timestamp.class);
		}
		catch (ExhaustedResultSetException e)
		{
			result.setRecordFound(false);
			return result;
		}
		
		
		if (timestampFromDatabase == null)
		{
			result.setRecordFound(false);
			return result;
		}

		// If the timestamp was not the same, we can't complete the process
		if (ABSDateUtils.compareTimestampsBySeconds(timestampFromDatabase,ABSDateUtils.fromLongToTimestamp(timestamp)) != 0) 
		{
			result.setTimestampMatch(false);
			return result;
		}
		
		Date startDate   = Date.valueOf(LocalDate.now());
		Date dateIn30Days = Date.valueOf(LocalDate.now().plusDays(30));
		
		int rowsUpdated = 0;
		
		// A unique-constraint conflict means the start date is taken, so the date moves one day
		// ahead and is tried again. The loop ends when a row is updated, or when the date reaches
		// 30 days from today; if the update returns 0 without a conflict the same date is retried
		// until then.
		do //continue to search for a new date until no conflict occurs, or 1 month has passed.
		{
		   try
		   {
		  	  //try to set the start date
			  rowsUpdated = pdContractPrice.updateStartDate(tableName, recordId, startDate);
		   }
		   catch (UniqueConstrainedException uce)
		   {
		      startDate = ABSDateUtils.getDatePlusDays(startDate, 1);
		   }
		}
		while ((rowsUpdated == 0) && ABSDateUtils.compareSQLDates(startDate, dateIn30Days) < 0);
		
		// allOk stays false when every date up to the 30-day limit was in conflict.
		result.setAllOk(rowsUpdated > 0);
		
		return result;
	}
	
	/**
	 * Method gets the open AR Debits for the RouteControl provided.
	 * @param rc
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<DTOAccountsReceivable> getOpenDebitARTransactions(RouteControl rc) throws ServerArchipelException
	{
        List<DTOAccountsReceivable> arDebtList = new ArrayList<>();
        List<Stop> stops = pdStop.getStopsForRouteControlAndStatusNormalOrMovedIn(rc.getID());
        
        Map<Long, List<ARTransaction>> custIdArTranssMap = new HashMap<>();
        // The AR transactions are loaded once per customer before the loop, so customers with
        // several stops are not read again for each stop.
        stops.stream().forEach(stop -> updateCustIdArTransactionsMap(stop.getCustomer().getID(), custIdArTranssMap));
        
        int rciArDebtDaysOverdue = systemSettingsAndModulesMgr.getIntSettingValue("RCIARDEBTDAYSOVERDUE");
        int arAgingMethod = systemSettingsAndModulesMgr.getIntSettingValue("ARAGINGMETHOD");
        DTOAccountsReceivable dtoARDebt;
        
        for(Stop stop : stops)
        {
            LocalDate drivingDate = stop.getRouteControl().getDrivingDate().toLocalDate();
            Customer cust = stop.getCustomer();
            // for only the past due amount
            dtoARDebt = calculateAgingValues(stop, cust, drivingDate.minusDays(rciArDebtDaysOverdue), true, custIdArTranssMap);
            if (isOpenDebitArTransByAgingValues(arAgingMethod, dtoARDebt))
            {
                // recalculate with the driving date
                dtoARDebt = calculateAgingValues(stop, cust, drivingDate, false, custIdArTranssMap);
                arDebtList.add(dtoARDebt);
            }
        }	    
	    			
		return arDebtList;
	}

    /**
     * Method gets the open AR Debits count for the RouteControl provided.
     * @param routeControlId
     * @return
     * @throws ServerArchipelException
     */
    public int getOpenDebitARTransactionsCount(long routeControlId) throws ServerArchipelException {
        int count = 0;
        List<Stop> stops = pdStop.getStopsForRouteControlAndStatusNormalOrMovedIn(routeControlId);
        Map<Long, List<ARTransaction>> custIdArTranssMap = new HashMap<>();
        stops.stream().forEach(stop -> updateCustIdArTransactionsMap(stop.getCustomer().getID(), custIdArTranssMap));

        int rciArDebtDaysOverdue = systemSettingsAndModulesMgr.getIntSettingValue("RCIARDEBTDAYSOVERDUE");
        int arAgingMethod = systemSettingsAndModulesMgr.getIntSettingValue("ARAGINGMETHOD");
        DTOAccountsReceivable dtoARDebt;
        for (Stop stop : stops) {
            LocalDate drivingDate = stop.getRouteControl().getDrivingDate().toLocalDate();
            Customer cust = stop.getCustomer();
            // for only the past due amount
            dtoARDebt = calculateAgingValues(stop, cust, drivingDate.minusDays(rciArDebtDaysOverdue), true, custIdArTranssMap);
            if (isOpenDebitArTransByAgingValues(arAgingMethod, dtoARDebt)) {
                count++;
            }
        }

        return count;
    }
    
    
    /**
     * Check if this type of aging has a different than zero value for one of the corresponding age fields
     */
    private boolean isOpenDebitArTransByAgingValues(int arAgingMethod, DTOAccountsReceivable dtoARDebt) {
        // The current amount counts only with aging method 1; the 30, 60, 90 and 120 day amounts
        // count with every method.
        if ((arAgingMethod == 1 && dtoARDebt.getCurrent() != 0d) || dtoARDebt.getAge30() != 0d
                || dtoARDebt.getAge60() != 0d || dtoARDebt.getAge90() != 0d || dtoARDebt.getAge120() != 0d) {
        	return true;
        }
        return false;
    }

	
	private void updateCustIdArTransactionsMap(long custId, Map<Long, List<ARTransaction>> custIdArTransactionsMap) 
	{
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("customer", 1, Long.valueOf(custId), 9);
        try
        {
            // If loading fails the customer has no entry in the map, and the aging calculation
            // then gets null for that customer.
            custIdArTransactionsMap.put(custId, billingService.getARTransForAragingControlForWebRCI(sc));
        }
        catch (ServerArchipelException e)
        {
            ExceptionHandler.handleWithLogOnly(e, "Error retrieving arAgingControl");
        }
    }

    /**
     * Calculate the aging values for the different fields of dtoAccountsReceivable
     * @param stop
     * @param cust
     * @param date
     * @param lowerDateOnly
     * @param custIdArTranssMap
     * @return DTOAccountsReceivable
     */
    private DTOAccountsReceivable calculateAgingValues(Stop stop, Customer cust, LocalDate date, boolean lowerDateOnly, Map<Long, List<ARTransaction>> custIdArTranssMap)
    {
        ARAgingControlDTO arAgingControlDTO = new ARAgingControlDTO();
        try
        {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("from_date", 1, date, 9);
            sc.addCondition("lowerDateOnly", 1, Boolean.valueOf(lowerDateOnly), 9);
            arAgingControlDTO = billingService.getFinancialAggingInformationForWebRCI(sc, custIdArTranssMap.get(cust.getID()));
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleWithLogOnly(ex, "Error retrieving arAgingControl");
        }
        
        DTOAccountsReceivable dtoAccountsReceivable = new DTOAccountsReceivable();
        dtoAccountsReceivable.setStopNumber(stop.getStopNumber());
        dtoAccountsReceivable.setCustomerNumber(cust.getNumber());
        dtoAccountsReceivable.setCustomerName(cust.getName());
        dtoAccountsReceivable.setCurrent(arAgingControlDTO.getAmountCurrent());
        dtoAccountsReceivable.setAge30(arAgingControlDTO.getAmount30());
        dtoAccountsReceivable.setAge60(arAgingControlDTO.getAmount60());
        dtoAccountsReceivable.setAge90(arAgingControlDTO.getAmount90());
        dtoAccountsReceivable.setAge120(arAgingControlDTO.getAmount120());
        dtoAccountsReceivable.setUnappliedCredit(ABSNumberUtils.round(arAgingControlDTO.getAmountUnapplied(), cust.getCurrency().getInvoiceAmountDecimals()));
        
        // The total is the sum of all age buckets minus the unapplied credit; it uses the
        // unrounded unapplied amount. Example: 100 current, 50 at 30 days and 20 unapplied give
        // 130.
        double total = arAgingControlDTO.getAmountCurrent() + arAgingControlDTO.getAmount30() + arAgingControlDTO.getAmount60() 
        + arAgingControlDTO.getAmount90() + arAgingControlDTO.getAmount120() - arAgingControlDTO.getAmountUnapplied();
        dtoAccountsReceivable.setTotal(total);
        
        return dtoAccountsReceivable;
    }
    
	/**
	 * Update Route List Printed field in Route Control table to yes 
	 * @param routeControlId
	 * @throws ServerArchipelException 
	 */
	
	public void updateRouteListPrintedToYes(long routeControlId) throws ServerArchipelException
	{
		pdRouteControl.updateColumn("ROUTECONTROL", "routeListPrinted", routeControlId, "Y");
	}
	
	/**
	 * Update Route Settlement Printed field in Route Control table to yes 
	 * @param routeControlId
	 * @throws ServerArchipelException 
	 */
	
	public void updateRouteSettlementPrintedToYes(long routeControlId) throws ServerArchipelException
	{
		pdRouteControl.updateColumn("ROUTECONTROL", "routesettlementprinted", routeControlId, "Y");
	}
	
	
}
