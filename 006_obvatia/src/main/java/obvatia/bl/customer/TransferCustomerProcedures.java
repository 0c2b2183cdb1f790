/*
 * Moves customers from one business unit to another, one at a time or as every customer on a
 * route, and marks ranges of customers inactive. A transfer first runs checks against the source
 * unit. Each check writes its findings to a per-customer log file and to the listener passed in,
 * which is null inside a route transfer, and the checks that return a boolean return false to
 * block. Only when no blocking check failed and the run is not a test run are activities, unique
 * items, stops and customer columns rewritten to the destination unit. Route transfers first apply
 * route-level gates, then collect a three-element result per customer, and inactivation reuses the
 * same checks.
 */
package obvatia.bl.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionPaymentTypeDescription;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SoilTicket;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.StopProcessor;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Activity;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dto.DTONumberBoolean;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class TransferCustomerProcedures extends AbstractTransferProcedures{
	
	/**
	 * Supplies module and setting lookups: whether the destination plant has the internal
	 * calculation module, and the global CHECKINVOICEBUSINESSUNIT and LINKTOINVOICEDRC values read
	 * at the start of each customer transfer.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	/**
	 * Used only in the process change phase, to move the customer's not-processed delivery
	 * variations from the source to the destination unit, together with the number returned by the
	 * internal process unit update.
	 */
	private PDDeliveryVariations pdDeliveryVariations;
	/**
	 * Source of the automatic flag ID for duplicate ID codes. A value above zero switches both the
	 * identical-item check and updateUniqueItems to their duplicate-tolerant paths.
	 */
	private PDAutomaticFlag pdAutomaticFlag;
	/**
	 * Creates the duplicate ID code flags in updateUniqueItems, and only when an automatic flag ID
	 * is configured.
	 */
	private PDUniqueItemFlag pdUniqueItemFlag;
	
	/**
	 * Processes all customers on a route to another BusinessUnit
	 * @param pl CallbackObject
	 * @param route Route
	 * @param fromBU BusinessUnit
	 * @param toBU BusinessUnit
	 * @param testRun boolean
	 * @param isProcessBU boolean
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	public boolean transferRoute(CallbackObject pl, Route route, BusinessUnit fromBU, BusinessUnit toBU,
									boolean testRun, boolean isProcessBU) throws ServerArchipelException{
		// Runs the whole route as one job, with one progress listener and one route log file in
		// the TransferCustomers folder, while each customer still gets its own log file from the
		// per-customer transfer. The steps run in a fixed order: route header, incomplete packing
		// check, customer list, same-unit check, destination route check, per-customer transfers,
		// and last the route plant update and exports. So per-customer changes start only after
		// every route-level gate has passed.
		String folderName = "TransferCustomers";
		ABSResourceBundle res = ABSResourceBundle.getBundle("TransferCustomer_Res");
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
		ArrayList<Customer> allCustomers;
		boolean bool = false;
		// Used only to print the driving dates of route controls whose packing is not complete.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		int noOfUnits = 0;
		
		// The log writer is opened before startProcess and closed by try-with-resources after the
		// final message. Only IOException is caught here. A ServerArchipelException from any step
		// leaves the method, but the finally block still ends the progress process for the
		// session.
		try(FileWriter logProcessing = new FileEncodingWriter(createLogFile("TransferRoute_"+route.getRouteNumber(), folderName))) {
			
			proxyPL.startProcess();
			
			// Loads the route before its number and description are printed and before its ID,
			// number and driving day are used by the checks below.
			pdRoute.loadInfo(route);
			bool = true;
			
			//show general info about the transfer
			ABSServerUtils.showMessage(res.getString("msgRoute")+": "+ route.getRouteNumber() 
					+" "+route.getDescription(), proxyPL, logProcessing, loggingError);
			ABSServerUtils.showMessage((isProcessBU?res.getString("rbProcessBU"):res.getString("rbInvoiceBU")), proxyPL, logProcessing, loggingError);
			ABSServerUtils.showMessage((isProcessBU?res.getString("msgFromPrBU"):res.getString("msgFromInvBU"))+": "
											+ fromBU.getCode() +" "+fromBU.getDescription()+",  "
											+res.getString("msgPlant")+" "+fromBU.getPlant().getCode()+" "
											+fromBU.getPlant().getName()
										, proxyPL, logProcessing, loggingError);
			ABSServerUtils.showMessage((isProcessBU?res.getString("msgToPrBU"):res.getString("msgToInvBU"))+": "
											+ toBU.getCode() +" "+toBU.getDescription()+",  "
											+res.getString("msgPlant")+" "+toBU.getPlant().getCode()+" "
											+toBU.getPlant().getName()
										, proxyPL, logProcessing, loggingError);
			// A blank line, in both the listener and the log, separates the header from the check
			// output.
			ABSServerUtils.showMessage(" ", proxyPL, logProcessing, loggingError);
			
			//check if there are packing notes not completed
			if(existPackingNotesNotCompletedOnTheRoute(route, res, proxyPL, loggingError, dateFormat, logProcessing)) {
				// The helper has already listed the open route controls and set the bar to one
				// finished unit, so the job ends here with false and no customer is touched.
				bool = false;
				return bool;
			}
			
			//get all customers on the route that are to be transfered
			allCustomers = pdRouteStop.getCustomersForRoute(route.getID());

			//check to see if all customers belong to the same BU (process or invoice)
			if(existCustomersFromOtherBU(isProcessBU, res,
					proxyPL, loggingError, logProcessing, allCustomers)) {
				// Mixed units end the job before any customer transfer. As with the packing check,
				// the helper has already printed the reason and finished the bar.
				bool = false;
				return bool;
			}
						
			// Bar length is one unit per customer plus one, then two more on the next lines. For 5
			// customers it becomes 6, then 8; for a null or empty list it is 1, then 3.
			if(allCustomers!=null && !allCustomers.isEmpty()){
				noOfUnits = allCustomers.size()+1;
			}else{
				noOfUnits = 1;
			}
			noOfUnits++;noOfUnits++;
			proxyPL.setNoOfUnitsBar(noOfUnits);
			
			// For an invoice transfer this is always true. For a process transfer it is false when
			// the destination plant already has a route with the same number and driving day, and
			// that false stops the customer loop through the && below.
			bool = existsDestionationRoute(route, toBU, isProcessBU, res, proxyPL, loggingError, logProcessing);
			proxyPL.incrementBar();
			
			/*
			 * Make transfer
			 */
			DTOTransfer dtoTransfer = new DTOTransfer();
			// No plant department is set on the route DTO. The plant department update in the
			// per-customer change phase needs a non-null plantDep, so it never runs for route
			// transfers; the standard delivery update still does.
			dtoTransfer.setSourceBU(fromBU);
			dtoTransfer.setDestinationBU(toBU);
			dtoTransfer.setProcessBU(isProcessBU);
			dtoTransfer.setTestRun(testRun);
			// Short-circuit: when bool is already false, the per-customer transfers are skipped
			// entirely, so no customer log files are created and no customer data changes.
			bool = bool && transferCustomers(dtoTransfer, folderName, res, proxyPL, loggingError, logProcessing, allCustomers);
							
			//final message
			if(bool){
				// The route moves to the destination plant only on a process transfer, only
				// when every customer passed and never on a test run. The depot is passed as -1.
				if(isProcessBU && !testRun) pdRoute.updatePlantIDAndDepotID(route.getID(), toBU.getPlant().getID(), -1L);
				if(!testRun) {
					// Reaching here means every customer passed, so every customer in the list is
					// exported, one call each. allCustomers cannot be null here, because a null or
					// empty list makes transferCustomers return false.
					for(Customer customer: allCustomers) { 
						pdCustomer.export_AxaptaDK(customer, null);
					}
				}
				ABSServerUtils.showMessage(res.getString("magTransferOk"), proxyPL, logProcessing, loggingError);
			}else{
				// Failure covers a blocked gate, an existing destination route, or at least one
				// failed customer; the route's plant is not updated then.
				ABSServerUtils.showErrorMessage(res.getString("magTransferFailed"), proxyPL, logProcessing, loggingError);			
			}
			ABSServerUtils.showMessage(" ", proxyPL, logProcessing, loggingError);
			proxyPL.incrementBar();
		} catch (IOException ex) {
            // An IOException from opening or writing the route log is only logged on the server
            // and turns the result to false.
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("proxyPL_ErrorMessage1"));
            bool = false;
		} finally{
			// Runs on every exit path, including the early returns inside the try, so the client
			// listener is told the process ended.
			proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
		}
		return bool;
	}
	
	/**
	 * Processes all customers on the given list to another BusinessUnit
	 * @param dtoTransfer DTOTransfer
	 * @param folderName String
	 * @param res ABSResourceBundle
	 * @param proxyPL ProxyCallbackProgressListener
	 * @param loggingError String
	 * @param logProcessing FileWriter
	 * @param allCustomers ArrayList
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	private boolean transferCustomers(DTOTransfer dtoTransfer, String folderName, ABSResourceBundle res, 
											ProxyCallbackProgressListener proxyPL,String loggingError, FileWriter logProcessing, 
											ArrayList<Customer> allCustomers) throws ServerArchipelException{
		// Starts true and is ANDed with each customer's outcome. One failed customer makes the
		// whole route fail, while the loop still runs to the end and lists every customer.
		boolean transferSuccesfull = true;
		// Column header for the summary table: customer number padded to 12, status padded to 10,
		// then the customer's log file name. The rows below use the same widths.
		String msg = ABSStringUtils.rightPad(res.getString("msgCustomer"),12,' ')+"  "
						+ABSStringUtils.rightPad(res.getString("msgStatus"),10,' ')+"  "
						+res.getString("msgLogFileName");
		ABSServerUtils.showMessage(msg, proxyPL, logProcessing, loggingError);
		
		int totalOk = 0;
		int totalErr = 0;
		
		if(allCustomers!=null && !allCustomers.isEmpty()){
			// Resets the bar to one unit per customer. Each customer's own steps are counted on
			// the sub-unit bar, because transferCustomer is called here with withinRouteTransfer
			// true.
			proxyPL.setNoOfUnitsBar(allCustomers.size());
			
			boolean customerSuccesfullyTransfered = false;
			String logFileName = null;
			long customerNumber = 0;
			ArrayList result = null;
			for(Customer customer: allCustomers){						
				// Reset for each customer, so a missing or malformed result prints 0, a failed
				// status and null as the log name instead of values left over from the previous
				// customer.
				customerSuccesfullyTransfered = false;
				logFileName = null;
				customerNumber = 0;
				
				result = transferCustomer(proxyPL, customer, dtoTransfer, true, res, folderName);
				
				// Only a result of exactly three elements is unpacked: index 0 is the customer
				// number, 1 the success flag, 2 the log file name. For example, customer 1042 with
				// a false flag prints 1042, the failed status and its log name, and adds one to
				// totalErr.
				if(result!=null && result.size()==3){
					customerNumber = (result.get(0)!=null?(Long)result.get(0):0);
					customerSuccesfullyTransfered = result.get(1)!=null && (Boolean)result.get(1);
					logFileName = (String)result.get(2);
				}
				
				msg = ABSStringUtils.rightPad(customerNumber+"",12,' ')+"  "
						+ABSStringUtils.rightPad(customerSuccesfullyTransfered?res.getString("msgStatusOk"):res.getString("magStatusFailed"),10,' ')+"  "
						+logFileName;
				ABSServerUtils.showMessage(msg, proxyPL, logProcessing, loggingError);
				
				transferSuccesfull = transferSuccesfull && customerSuccesfullyTransfered;
				
				if(customerSuccesfullyTransfered){
					totalOk++;
				}else{
					totalErr++;
				}
				
				proxyPL.incrementBar();
			}
		}else{
			// A route with no customers counts as a failed transfer after the error message. The
			// totals below then print 0 and 0.
			ABSServerUtils.showErrorMessage(res.getString("msgRouteNoCustomers"), proxyPL, logProcessing, loggingError);
			transferSuccesfull = false;
		}
		
		// This increment and the summary lines run in both the empty and the non-empty case.
		proxyPL.incrementBar();
		ABSServerUtils.showMessage(" ", proxyPL, logProcessing, loggingError);		
		ABSServerUtils.showMessage(totalOk+" "+res.getString("totalOk"), proxyPL, logProcessing, loggingError);
		ABSServerUtils.showMessage(totalErr+" "+res.getString("totalErr"), proxyPL, logProcessing, loggingError);
		ABSServerUtils.showMessage(" ", proxyPL, logProcessing, loggingError);
		
		return transferSuccesfull;
	}
	
	private boolean existsDestionationRoute(Route route, BusinessUnit toBU, boolean isProcessBU, ABSResourceBundle res, 
			ProxyCallbackProgressListener proxyPL, String loggingError, FileWriter logProcessing) throws ServerArchipelException {
		// Width of the route column in the listing; the day column is fixed at 15.
		final int COL2=25;
		Route destRoute;
		// Loads the destination unit before its plant ID is read for the route lookup.
		pdBusinessUnit.loadInfo(toBU);
		String title1;
		String msg;
		
		if(isProcessBU){
			//check if the route already exists on the destination BU
			destRoute = pdRoute.getRouteByNumberDayAndPlant(route.getRouteNumber(), route.getDrivingDay().getID(), toBU.getPlant().getID());
			// A route with the same number and driving day already on the destination plant blocks
			// the transfer. It is listed in one row so the user can see which route is in the way.
			if (destRoute!=null){
				//if the route already exist, write a log message and do not continue					
				ABSServerUtils.showErrorMessage(res.getString("msgRouteAlreadyExists"), proxyPL, logProcessing, loggingError);
				
				String title = ABSStringUtils.rightPad(res.getString("msgDay"),15,' ')+"  "
								+ABSStringUtils.rightPad(res.getString("msgRoute"),COL2,' ')+"  "
								+res.getString("msgRoutePlant");
				ABSServerUtils.showMessage(title, proxyPL, logProcessing, loggingError);
				title1 = "";
				// The day column shows the driving day's description in the current language. It
				// falls back to the driving day ID when there is no description or the description
				// is blank.
				if(destRoute.getDrivingDay().getDescription(getCurrentLanguage())!=null){
					title1 = destRoute.getDrivingDay().getDescription(getCurrentLanguage()).getDescription();
				}
				if(title1==null || "".equalsIgnoreCase(title1.trim())) title1 = destRoute.getDrivingDay().getID()+"";								
				// Cells are cut to their column width before padding. A 20-character day name
				// keeps its first 15 characters, and a route number plus description longer than
				// 25 characters is cut to 25, so the plant starts in the same column on every row.
				if(title1.length()>15) title1 = title1.substring(0, 15);
				
				String hlp = destRoute.getRouteNumber()+" "+destRoute.getDescription();
				if(hlp.length()>COL2) hlp = hlp.substring(0, COL2);
				
				msg = ABSStringUtils.rightPad(title1,15,' ')+"  "
						+ABSStringUtils.rightPad(hlp,COL2,' ')+"  "
						+destRoute.getPlant().getCode()+" "+destRoute.getPlant().getName();
				ABSServerUtils.showMessage(msg, proxyPL, logProcessing, loggingError);				
				ABSServerUtils.showMessage(" ", proxyPL, logProcessing, loggingError);
				return false;				
			}
		}
		// Invoice transfers never look up a destination route and always pass this gate.
		return true;
	}

	private boolean existCustomersFromOtherBU(boolean isProcessBU, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL,
											String loggingError, FileWriter logProcessing, ArrayList allCustomers) throws ServerArchipelException {
		// Returns true when the route's customers can't be moved as one group, after writing the
		// reason and finishing the bar. A null or empty list returns false, so transferCustomers
		// reports the empty route instead.
		boolean found;
		if(allCustomers!=null && !allCustomers.isEmpty()){			
			found = false;
			if(isProcessBU){
				// Process mode compares every customer's default unit ID with the first
				// customer's. For IDs 7, 7, 9 the loop stops at the third customer with found
				// true.
				long prevBUid = ((Customer)allCustomers.get(0)).getDefaultBU().getID();
				Iterator it = allCustomers.iterator();
				while(it.hasNext() && !found){
					Customer customer =  (Customer) it.next();							
					if(prevBUid!=customer.getDefaultBU().getID()){
						found = true;
					}		
				}
			}else{
				Iterator it;
				ArrayList invBUids = null;
				it = allCustomers.iterator();
				while(it.hasNext() && !found){
					Customer customer =  (Customer) it.next();							
					// Invoice mode queries, per customer, all invoice units the activities data
					// returns and fails on the first customer with more than one. It does not
					// compare customers with each other.
					invBUids = pdCustomerActivities.getAllInvoiceBUForCustomer(customer.getID());
					if(invBUids!=null && invBUids.size()>1){
						found = true;
					}
				}
			}
			if(found){
				if(isProcessBU){
					ABSServerUtils.showErrorMessage(res.getString("msgRouteCustomersNotOnSameBU")+" "
							+res.getString("msgRouteCustomersNotOnSameBU1"), proxyPL, logProcessing, loggingError);
				}else{
					ABSServerUtils.showErrorMessage(res.getString("msgRouteCustomersNotOnSameInvoiceBU"), proxyPL, logProcessing, loggingError);
				}
				ABSServerUtils.showMessage(" ", proxyPL, logProcessing, loggingError);
				// On failure the bar is reset to one unit and completed, because transferRoute
				// returns before setting its own bar length.
				proxyPL.setNoOfUnitsBar(1);
				proxyPL.incrementBar();
			}
			return found;
		}
		return false;
	}

	private boolean existPackingNotesNotCompletedOnTheRoute(Route route, ABSResourceBundle res, 
				ProxyCallbackProgressListener proxyPL, String loggingError, SimpleDateFormat dateFormat, FileWriter logProcessing) throws ServerArchipelException{
		// Width of the driving date column.
		final int COL1=25;
		String msg;
		String title1;
		// Route controls of this route whose packing is not complete; any such record blocks the
		// route transfer.
		ArrayList<RouteControl> notCompletedRoutes = pdRouteControl.getNotCompletePackingRouteControls(route.getID());
		if(notCompletedRoutes !=null && !notCompletedRoutes.isEmpty()){
			ABSServerUtils.showErrorMessage(res.getString("msgRouteHasPutUpDocuments"), proxyPL, logProcessing, loggingError);
			title1 = res.getString("msgDrivingDate");
			msg = ABSStringUtils.rightPad(title1,COL1,' ')+"  "
							+res.getString("msgRoute");
			ABSServerUtils.showMessage(msg, proxyPL, logProcessing, loggingError);
			for(RouteControl rc: notCompletedRoutes){			
				// Each driving date is printed with the caller's dd-MM-yyyy formatter, followed by
				// this route's number and description, since the records were fetched by this
				// route's ID.
				title1 = dateFormat.format(rc.getDrivingDate());
				msg = ABSStringUtils.rightPad(title1,COL1,' ')+"  "
								+route.getRouteNumber()+" "+route.getDescription();
				ABSServerUtils.showMessage(msg, proxyPL, logProcessing, loggingError);
			}
			
			ABSServerUtils.showErrorMessage(" ", proxyPL, logProcessing, loggingError);
			// Same bar handling as the unit check: one unit, completed, before transferRoute
			// returns false.
			proxyPL.setNoOfUnitsBar(1);
			proxyPL.incrementBar();
			return true;
		}
		return false;
	}
	
	/**
	 * Processes the customer to another BusinessUnit
	 * @param pl CallbackObject
	 * @param customer Customer
	 * @param fromBU BusinessUnit
	 * @param toBU BusinessUnit
	 * @param plantDep PlantDepartment
	 * @param isProcessBU boolean
	 * @param testRun boolean
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	public boolean transferCustomer(CallbackObject pl, Customer customer, BusinessUnit fromBU, BusinessUnit toBU,
									PlantDepartment plantDep, boolean isProcessBU, boolean testRun) throws ServerArchipelException{  
		// Single-customer entry point. It runs one customer under its own progress listener with
		// withinRouteTransfer false, so the customer's steps drive the main bar and messages go to
		// the listener as well as to the log. Unlike the route path, it catches every Exception,
		// logs it and returns false, and it passes a plant department that the change phase uses
		// when the plants differ.
		String folderName = "TransferCustomers";
		ABSResourceBundle res = ABSResourceBundle.getBundle("TransferCustomer_Res");
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		boolean bool = false;
		
		try{
			proxyPL.startProcess();
			
			/*
			 * Make transfer
			 */
			DTOTransfer dtoTransfer = new DTOTransfer();
			dtoTransfer.setSourceBU(fromBU);
			dtoTransfer.setDestinationBU(toBU);
			dtoTransfer.setPlantDep(plantDep);
			dtoTransfer.setProcessBU(isProcessBU);
			dtoTransfer.setTestRun(testRun);
			// Goes through the private boolean wrapper, which keeps only the success flag of the
			// three-element result.
			bool = transferCustomer(proxyPL, customer, dtoTransfer, res, folderName);
			// The export runs only on success of a real run, as in transferRoute: a test run
			// changed no data.
			if(bool && !testRun) {
				pdCustomer.export_AxaptaDK(customer, null);
			}
        }catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("proxyPL_ErrorMessage1"));
            bool = false;
		}finally{
			// Ends the listener's process whether the transfer passed, failed or threw.
			proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
		}
		
		return bool;
	}
	
	@SuppressWarnings("unchecked")
	private boolean transferCustomer(ProxyCallbackProgressListener proxyPL, Customer customer, DTOTransfer dtoTransfer, 
										ABSResourceBundle res, String folderName) throws ServerArchipelException{
		// Returns the success element of the result. It returns false if the result is missing,
		// has a size other than three, or holds null at index 1.
		ArrayList result = transferCustomer(proxyPL, customer, dtoTransfer, false, res, folderName);
		if(result!=null && result.size()==3 && result.get(1)!=null){
			return (Boolean)result.get(1);
		}
		return false;
	}
	
	/**
	 * Processes the customer to another BusinessUnit
	 * @param proxyPL ProxyCallbackProgressListener
	 * @param customer Customer
	 * @param dtoTransfer DTOTransfer
	 * @param withinRouteTransfer boolean
	 * @param res ABSResourceBundle
	 * @param folderName String
	 * @return ArrayList with three components
	 * <br>The first component is a Long, representing the customer number
	 * <br>The second component is a Boolean, showing whether the transfer was a success or not
	 * <br>The third component is a String, representing the name of the log file created for this process 
	 * @throws ServerArchipelException
	 */
	private ArrayList transferCustomer(ProxyCallbackProgressListener proxyPL, Customer customer, DTOTransfer dtoTransfer, 
			boolean withinRouteTransfer, ABSResourceBundle res, String folderName) throws ServerArchipelException{   
		// Message used when a write to the log fails; it is passed to every show call below.
		String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
		// Filled only at the end, at indexes 0 to 2, so the caller gets three elements even when
		// an exception is caught inside the main try. The customer number stays 0 if the failure
		// came before the customer was loaded.
		ArrayList result = new ArrayList(3);
		long custNr = 0;
		String logFileNameStr = null;		
		boolean bool = false;
		// Cleared by any blocking check; warning-only checks leave it alone. It gates the change
		// phase and is ANDed into the returned success flag.
		boolean checkSucceeded = true;
		// These defaults hold if reading the settings fails: settlement check off, invoice-unit
		// checks on, and LINKTOINVOICEDRC 0 so the packing note and weighing ticket checks run.
		// The three reads share one try, so a failure on the first leaves the later two at their
		// defaults as well.
		boolean settlementActive = false;
		boolean toBUhasInternalCalc = false;
		boolean shouldCheckInvoiceBusinessUnit = true;
		// Read once; it decides whether the customer's plant is also updated in the interface data
		// when the default process unit changes.
		boolean hasCRMInterface = hasModule(ABSModules.CRMINTERFACE);
		int linkToInvoicedRC = 0;
		
		BusinessUnit fromBU = dtoTransfer.getSourceBU();
		BusinessUnit toBU = dtoTransfer.getDestinationBU();
		PlantDepartment plantDep = dtoTransfer.getPlantDep();
		boolean isProcessBU = dtoTransfer.isProcessBU();
		boolean testRun = dtoTransfer.isTestRun();
		
		// Evaluated outside any try, so an exception here leaves the method without a result. When
		// true, an extra internal processing check runs in process mode.
		toBUhasInternalCalc = systemSettingsAndModulesMgr.hasModuleForPlant(toBU.getPlant().getCode(), ABSModules.INTERNALCALC);
		
		try {
			settlementActive = getBooleanSettingValue(fromBU.getPlant(),"SETTLEMENTACTIVE");
			shouldCheckInvoiceBusinessUnit = systemSettingsAndModulesMgr.getBooleanSettingValue("CHECKINVOICEBUSINESSUNIT");
			linkToInvoicedRC = systemSettingsAndModulesMgr.getIntSettingValue("LINKTOINVOICEDRC"); 
		} catch (ServerArchipelException e1) {
			ExceptionHandlerServer.handle(e1);
		}
		
		// The log file is created before the try, so its name is recorded in the result even when
		// the transfer later fails. The writer is closed by try-with-resources.
		File f = createLogFile("TransferCustomer_"+customer.getNumber(),folderName);
		logFileNameStr = f.getName();
		try (FileWriter logProcessing = new FileEncodingWriter(f)){
			
			/*
			 * Show basic customer info
			 */
			if(withinRouteTransfer){
				// Inside a route transfer the steps are counted on the sub-unit bar, leaving the
				// main bar to count customers; a single transfer uses the main bar. The totals, 21
				// for process and 13 for invoice transfers, are fixed numbers, so adding or
				// removing an incrementBar step changes how far the bar fills.
				proxyPL.setNoOfSubunitsBar(isProcessBU?21:13);
			}else{
				proxyPL.setNoOfUnitsBar(isProcessBU?21:13);
			}
			
			// Loads the customer and both plants before their names, codes and invoice frequency
			// are printed or compared.
			pdCustomer.load(customer);
			custNr = customer.getNumber();
			pdPlant.loadInfo(fromBU.getPlant());
			pdPlant.loadInfo(toBU.getPlant());	

			incrementBar(proxyPL, withinRouteTransfer);
			
			// Within a route transfer null is passed instead of the route's listener, so these
			// header lines are written to the customer's log file and the route job shows only the
			// summary row.
			ABSServerUtils.showMessage(res.getString("msgCustomer")+": "+ customer.getNumber() 
					+" "+customer.getName(), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
			ABSServerUtils.showMessage((isProcessBU?res.getString("msgFromPrBU"):res.getString("msgFromInvBU"))+": "
											+ fromBU.getCode() +" "+fromBU.getDescription()+",  "
											+res.getString("msgPlant")+" "+fromBU.getPlant().getCode()+" "
											+fromBU.getPlant().getName()
										, withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
			ABSServerUtils.showMessage((isProcessBU?res.getString("msgToPrBU"):res.getString("msgToInvBU"))+": "
											+ toBU.getCode() +" "+toBU.getDescription()+",  "
											+res.getString("msgPlant")+" "+toBU.getPlant().getCode()+" "
											+toBU.getPlant().getName()
										, withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
			ABSServerUtils.showMessage(res.getString("msgPleaseCheckAndC")+":", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
			// Plant equality decides whether a cross-plant reminder list is printed. These lines
			// are information only and never block.
			if(!fromBU.getPlant().equals(toBU.getPlant()))
			{
				int pos = 1;			
				// pos++ numbers the four reminders 1 to 4 in the order they are printed.
				ABSServerUtils.showMessage("\t"+(pos++)+"\t"+res.getString("msgSystemSetting")+" "+fromBU.getPlant().getCode()+" "+res.getString("msgHaveSimilar")+" "+toBU.getPlant().getCode()
						, withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				ABSServerUtils.showMessage("\t"+(pos++)+"\t"+res.getString("msgInvLineTypes")+" "+toBU.getPlant().getCode()
						, withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				ABSServerUtils.showMessage("\t"+(pos++)+"\t"+res.getString("msgInvFreq")+" "+customer.getInvoiceFrequency().getFactoryDescription()+" "+res.getString("msgApplicable")+" "+toBU.getPlant().getCode()
						, withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				ABSServerUtils.showMessage("\t"+(pos++)+"\t"+res.getString("msgStatementFreq")+"  "+res.getString("msgForPlant")+" "+fromBU.getPlant().getCode()+" "+res.getString("msgIsSetForPlant")+" "+toBU.getPlant().getCode()
						, withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
			}
							
			// Process mode checks data the source unit still has to process; invoice mode, in the
			// else branch, checks data it still has to invoice.
			if(isProcessBU){
				/*
				 * Show possible problems for the transfer
				 * Activities
				 */
				ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				ABSServerUtils.showMessage(res.getString("msgCheckActivities"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				// Activities of the customer that the destination unit does not process are
				// listed, and they block the transfer.
				ArrayList allNotProcessedActivities = pdCustomerActivities.getActivitiesNotProcessedByNewBU(customer.getID(), fromBU.getID(), toBU.getID());
				if(allNotProcessedActivities!=null && !allNotProcessedActivities.isEmpty()){
					checkSucceeded = false;
					ABSServerUtils.showErrorMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					ABSServerUtils.showErrorMessage(res.getString("msgTheFollAct")+" "+toBU.getCode()+". "+res.getString("msgPleaseRec")+".", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					Activity act;
					Iterator it = allNotProcessedActivities.iterator();
					while(it.hasNext()){
						act = (Activity) it.next();
						ABSServerUtils.showErrorMessage(act.getCode()+"\t"+(act.getDescription(getCurrentLanguage()).getDescription()!=null?
								act.getDescription(getCurrentLanguage()).getDescription():""), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					}
				}
					
				incrementBar(proxyPL, withinRouteTransfer);
			
				ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				ABSServerUtils.showMessage(res.getString("msgCheckDelScans"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				// checkDeliveryScans and the similar calls below receive null for the listener
				// within a route transfer, so their findings go to the log only.
				if(!checkDeliveryScans(customer, fromBU, (withinRouteTransfer?null:proxyPL), logProcessing, res)){
					checkSucceeded = false;
				}
				
				incrementBar(proxyPL, withinRouteTransfer);
				
				ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				ABSServerUtils.showMessage(res.getString("msgCheckPN"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				// Any nonzero LINKTOINVOICEDRC skips this packing note check and the weighing
				// ticket check below, while their heading lines are still printed.
				if(linkToInvoicedRC == 0 )
				{
					if(!checkProcessPackingNotes(customer, fromBU, (withinRouteTransfer?null:proxyPL), logProcessing, res)){
						checkSucceeded = false;
					}
				}
				
				incrementBar(proxyPL, withinRouteTransfer);
				
				ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				ABSServerUtils.showMessage(res.getString("msgCheckWT"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				if(linkToInvoicedRC == 0 )
				{
					if(!checkWeighingTickets(customer, fromBU, withinRouteTransfer?null:proxyPL, logProcessing, res)){
						checkSucceeded = false;
					}
				}
				
				incrementBar(proxyPL, withinRouteTransfer);
				
				ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				ABSServerUtils.showMessage(res.getString("msgCheckGDTr"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				if(!checkOutstandingGDTrans(customer, fromBU, withinRouteTransfer?null:proxyPL, logProcessing, res)){
					checkSucceeded = false;
				}
				
				incrementBar(proxyPL, withinRouteTransfer);
				
				ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				ABSServerUtils.showMessage(res.getString("msgCheckLBL"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				// Unprinted labels, and the open work orders and soil tickets checked below, only
				// produce warnings and never clear checkSucceeded.
				checkLabels(customer, fromBU, withinRouteTransfer?null:proxyPL, logProcessing, res);
				
				incrementBar(proxyPL, withinRouteTransfer);			
				
				// Route stop and route control checks run only for a single-customer transfer
				// between different plants. They are skipped inside a route transfer.
				if(!withinRouteTransfer && !fromBU.getPlant().equals(toBU.getPlant())){
					ABSServerUtils.showMessage("\r\n", proxyPL, logProcessing, loggingError);
					ABSServerUtils.showMessage(res.getString("msgCheckRS"), proxyPL, logProcessing, loggingError);
					// Existing route stops on the source plant only produce a warning to check the
					// stops for the destination plant.
					ArrayList routeStops = pdRouteStop.getRouteStopsForCustomerAndPlant(customer.getID(), fromBU.getPlant().getID());
					if(routeStops!=null && !routeStops.isEmpty()){
						ABSServerUtils.showWarningMessage(res.getString("msgPleaseCheckRS")+" "+toBU.getPlant().getCode(), proxyPL, logProcessing, loggingError);
					}
				
					ABSServerUtils.showMessage("\r\n", proxyPL, logProcessing, loggingError);
					ABSServerUtils.showMessage(res.getString("msgCheckRC"), proxyPL, logProcessing, loggingError);
					// Outstanding route controls on the source plant and unit block the transfer.
					if(!checkOutstandingRC(customer, fromBU, proxyPL, logProcessing, res)){
						checkSucceeded = false;
					}
				}
				
				incrementBar(proxyPL, withinRouteTransfer);
				
				ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				ABSServerUtils.showMessage(res.getString("msgCheckWO"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				checkWorkOrders(customer, fromBU, withinRouteTransfer?null:proxyPL, logProcessing, res);
				
				incrementBar(proxyPL, withinRouteTransfer);
				
				ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				ABSServerUtils.showMessage(res.getString("msgCheckST"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				checkSoilTickets(customer, fromBU, withinRouteTransfer?null:proxyPL, logProcessing, res);
				
				incrementBar(proxyPL, withinRouteTransfer);
				
				//check for identical unique items
				ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				ABSServerUtils.showMessage(res.getString("msgCheckIdenticalUI"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				// ID codes the query reports as identical for this customer across the two units.
				// When an automatic duplicate flag is configured they are only warned about;
				// otherwise they block.
				Set<String> identicalUniqueItems = 
						pdUniqueItem.getIdenticalUniqueItems(customer.getID(), fromBU.getID(), toBU.getID(), true);
				
				if(identicalUniqueItems!=null && !identicalUniqueItems.isEmpty())
				{
					// getAutomaticFlagDuplicateIdCode returns a flag ID; zero or less means none
					// is configured, which is the blocking case.
					boolean automaticFlagDuplicateIdCodeNotDefined = getAutomaticFlagDuplicateIdCode() <= 0;
					
					if(automaticFlagDuplicateIdCodeNotDefined) {
						checkSucceeded = false;
						ABSServerUtils.showErrorMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
						ABSServerUtils.showErrorMessage(res.getString("msgTheFollUI")+" "+
								toBU.getCode()+" ."+res.getString("msgPleaseProcess")+" .", 
								withinRouteTransfer?null:proxyPL, logProcessing, loggingError);					
						for(String idCode: identicalUniqueItems)
						{
							ABSServerUtils.showErrorMessage(idCode, withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
						}
					} else {
						// Warnings only. With a flag configured, updateUniqueItems later takes its
						// duplicate path for these codes.
						ABSServerUtils.showWarningMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
						for(String idCode: identicalUniqueItems)
						{
							ABSServerUtils.showWarningMessage(res.getString("msgDuplicateCode") +" "+ idCode, withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
						}
					}					
				}
				
				incrementBar(proxyPL, withinRouteTransfer);
				
				//check for identical unique item specifications
				ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				ABSServerUtils.showMessage(res.getString("msgCheckIdenticalUIS"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				// The second query, with false, reports identical codes that block whatever the
				// flag setting.
				identicalUniqueItems = 
						pdUniqueItem.getIdenticalUniqueItems(customer.getID(), fromBU.getID(), toBU.getID(), false);
				
				if(identicalUniqueItems!=null && !identicalUniqueItems.isEmpty())
				{
					checkSucceeded = false;
					ABSServerUtils.showErrorMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					ABSServerUtils.showErrorMessage(res.getString("msgTheFollUISec")+" "+
							toBU.getCode()+" ."+res.getString("msgPleaseProcess")+" .", 
							withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					
					for(String idCode: identicalUniqueItems)
					{
						ABSServerUtils.showErrorMessage(idCode, withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					}
				}
				
				incrementBar(proxyPL, withinRouteTransfer);
				
				//check if min max unique id codes on the bu will fit the received unique id codes
				ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				ABSServerUtils.showMessage(res.getString("msgFindMinMax"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				// Four lookups of the customer's extreme ID codes in the source unit. The two
				// flags select which of the four values is returned, and each lookup advances the
				// bar.
				String minPrimaryId = 
						pdUniqueItem.getMinMaxID(customer.getID(), fromBU.getID(), true, true);
				
				incrementBar(proxyPL, withinRouteTransfer);
				
				String maxPrimaryId = 
						pdUniqueItem.getMinMaxID(customer.getID(), fromBU.getID(), true, false);
				
				incrementBar(proxyPL, withinRouteTransfer);
				
				String minSecondaryId = 
						pdUniqueItem.getMinMaxID(customer.getID(), fromBU.getID(), false, true);
				
				incrementBar(proxyPL, withinRouteTransfer);
				
				String maxSecondaryId = 
						pdUniqueItem.getMinMaxID(customer.getID(), fromBU.getID(), false, false);
				
				incrementBar(proxyPL, withinRouteTransfer);
				
				boolean minPrimaryIdFits = false;
				boolean maxPrimaryIdFits = false;
				boolean minSecondaryIdFits = false;
				boolean maxSecondaryIdFits = false;
				
				ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				ABSServerUtils.showMessage(res.getString("msgCheckIDCodes"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				// Selects the destination unit's ID code configurations with package type 1; any
				// configuration in the result can make a value fit.
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("businessUnit", 1, Long.valueOf(toBU.getID()), 9);
				sc.addCondition("packageType", 1, Integer.valueOf(1), 9);
				
				ArrayList idCodeRanges = pdUniqueIdConfiguration.getCollection(sc);
				if(idCodeRanges!=null && !idCodeRanges.isEmpty()) {
					Iterator it = idCodeRanges.iterator();
					UniqueIdConfiguration uiConf;
					while(it.hasNext()) {
						uiConf = (UniqueIdConfiguration) it.next();
						// A value fits if at least one configuration's format matches it. With two
						// configurations where only the second matches maxPrimaryId,
						// maxPrimaryIdFits ends true while minPrimaryIdFits can stay false.
						if(uiConf.doesMatchConfiguration(uiConf.getFormat(), minPrimaryId)) minPrimaryIdFits = true;
						if(uiConf.doesMatchConfiguration(uiConf.getFormat(), maxPrimaryId)) maxPrimaryIdFits = true;
						if(uiConf.doesMatchConfiguration(uiConf.getFormat(), minSecondaryId)) minSecondaryIdFits = true;
						if(uiConf.doesMatchConfiguration(uiConf.getFormat(), maxSecondaryId)) maxSecondaryIdFits = true;
					}			
				}
				
				incrementBar(proxyPL, withinRouteTransfer);
				
				// A null value means there was no code of that kind and never triggers the
				// warning. A mismatch is only a warning: checkSucceeded is not touched, and the
				// lines below list just the values that fit no configuration.
				if((!minPrimaryIdFits && minPrimaryId!=null 
						|| !maxPrimaryIdFits && maxPrimaryId!=null
						|| !minSecondaryIdFits && minSecondaryId!=null
						|| !maxSecondaryIdFits && maxSecondaryId!=null) ) {
					ABSServerUtils.showErrorMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					ABSServerUtils.showWarningMessage(res.getString("msgPleaseUpdateID")+" "+
							toBU.getCode()+" "+res.getString("msgToAlsoInclude"), 
							withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					
					if(!minPrimaryIdFits && minPrimaryId!=null) ABSServerUtils.showWarningMessage(res.getString("msgMinPr")+" "+minPrimaryId
							, withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					if(!maxPrimaryIdFits && maxPrimaryId!=null) ABSServerUtils.showWarningMessage(res.getString("msgMaxPr")+" "+maxPrimaryId
							, withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					if(!minSecondaryIdFits && minSecondaryId!=null) ABSServerUtils.showWarningMessage(res.getString("msgMinSec")+" "+minSecondaryId
							, withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					if(!maxSecondaryIdFits && maxSecondaryId!=null) ABSServerUtils.showWarningMessage(res.getString("msgMaxSec")+" "+maxSecondaryId
							, withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				}
				
				// Check pending internal calc BU
				
				if(toBUhasInternalCalc){
					// Runs only when the destination plant has the internal calculation module. It
					// fails when existsInvalidActivityForTransfer reports an activity for the
					// destination unit.
					ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					ABSServerUtils.showMessage(res.getString("msgCheckInternalProcessingBUs"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					if(!checkInternalProcessingBU(customer, toBU, withinRouteTransfer?null:proxyPL, logProcessing, res)){
						checkSucceeded=false;
					}				
					incrementBar(proxyPL, withinRouteTransfer);
				}
			}else{
				// checks in invoice business units
				
				//Activities				
				pdInvoiceFrequency.loadInfo(customer.getInvoiceFrequency());
				// The invoice frequency decides the first invoice check. A nonzero frequency
				// number lists activities not yet invoiced with their cut-off date, while zero
				// checks the customer's route controls that are not invoiced yet.
				if(customer.getInvoiceFrequency().getInvoiceFrequencyNumber()!=0){
					ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					ABSServerUtils.showMessage(res.getString("msgCheckNotInvAct"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					ArrayList notInvoicedActivities = pdCustomerActivities.getActivitiesNotInvoicedYet(customer.getID(), fromBU.getID());
					if(notInvoicedActivities!=null && !notInvoicedActivities.isEmpty()){
						ABSServerUtils.showErrorMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
						ABSServerUtils.showErrorMessage(res.getString("msgThereAreAct")+".", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
						ABSServerUtils.showErrorMessage(res.getString("msgActivity")+"\t\t\t"+res.getString("msgInvoicedtill"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
						Iterator it = notInvoicedActivities.iterator();
						CustomerActivities ca;
						while(it.hasNext()){
							ca = (CustomerActivities) it.next();
							ABSServerUtils.showErrorMessage(ca.getActivity().getCode()+"\t"+
									(ca.getActivity().getDescription(getCurrentLanguage())!=null && ca.getActivity().getDescription(getCurrentLanguage()).getDescription()!=null?ca.getActivity().getDescription(getCurrentLanguage()).getDescription():"")
									+"\t"+ca.getCutOffDate(), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
						}
					}
				}else{
					//check routecontrol not invoiced
					ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					ABSServerUtils.showMessage(res.getString("msgCheckNotInvRC"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					if(!checkNotInvoicedRC(customer, fromBU, withinRouteTransfer?null:proxyPL, logProcessing, res)){
						checkSucceeded = false;
					}
				}
				
				incrementBar(proxyPL, withinRouteTransfer);
				
				ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				ABSServerUtils.showMessage(res.getString("msgCheckNotFinalInv"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
				if(!checkNotFinalInvoices(customer, fromBU, withinRouteTransfer?null:proxyPL, logProcessing, res)){
					checkSucceeded = false;
				}
				
				incrementBar(proxyPL, withinRouteTransfer);
				
				// the following checks are done only if the system setting
				// CHECKINVOICEBUSINESSUNIT is set
				if(shouldCheckInvoiceBusinessUnit){
					// The heading reuses msgCheckPN, but the check is the invoice variant, which
					// looks for packing notes not yet invoiced rather than not processed.
					ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					ABSServerUtils.showMessage(res.getString("msgCheckPN"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					if(linkToInvoicedRC == 0 )
					{
						if(!checkInvoicePackingNotes(customer, fromBU, withinRouteTransfer?null:proxyPL, logProcessing, res)){
							checkSucceeded = false;
						}
					}
					
					incrementBar(proxyPL, withinRouteTransfer);
					
					ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					ABSServerUtils.showMessage(res.getString("msgCheckInvWT"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					if(linkToInvoicedRC == 0 )
					{
						if(!checkInvoiceWeighingTickets(customer, fromBU, withinRouteTransfer?null:proxyPL, logProcessing, res)){
							checkSucceeded = false;
						}
					}
					incrementBar(proxyPL, withinRouteTransfer);
					
					ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					ABSServerUtils.showMessage(res.getString("msgCheckWIC"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					// Wearer inventory credits are checked for the customer as a whole; this check
					// takes no business unit.
					if(!checkWearerInventoryCredit(customer, withinRouteTransfer?null:proxyPL, logProcessing, res)){
						checkSucceeded = false;
					}
					
					incrementBar(proxyPL, withinRouteTransfer);
				
					ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					ABSServerUtils.showMessage(res.getString("msgCheckEmblemHist"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					if(!checkEmblemHistory(customer, fromBU, withinRouteTransfer?null:proxyPL, logProcessing, res)){
						checkSucceeded = false;
					}
					
					incrementBar(proxyPL, withinRouteTransfer);
					
					ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					ABSServerUtils.showMessage(res.getString("msgCheckGarmHist"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					if(!checkGarmentHistory(customer, fromBU, withinRouteTransfer?null:proxyPL, logProcessing, res)){
						checkSucceeded = false;
					}
					
					incrementBar(proxyPL, withinRouteTransfer);
					
					ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					ABSServerUtils.showMessage(res.getString("msgCheckRepH"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					if(!checkRepairHistory(customer, fromBU, withinRouteTransfer?null:proxyPL, logProcessing, res)){
						checkSucceeded = false;
					}
				
					incrementBar(proxyPL, withinRouteTransfer);
					
					ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					ABSServerUtils.showMessage(res.getString("msgCheckIssHist"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					if(!checkIssueHistory(customer, fromBU, withinRouteTransfer?null:proxyPL, logProcessing, res)){
						checkSucceeded = false;
					}
					
					incrementBar(proxyPL, withinRouteTransfer);
					
					ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					ABSServerUtils.showMessage(res.getString("msgCheckResVal"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					// Called twice: true checks residual values here, false checks rest fees next.
					// Each call blocks on records found by its first query and only warns on those
					// found by its second.
					if(!checkOutOfCirculationHistory(customer, fromBU, withinRouteTransfer?null:proxyPL, logProcessing, true, res)){
						checkSucceeded = false;
					}
		
					incrementBar(proxyPL, withinRouteTransfer);
					
					ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					ABSServerUtils.showMessage(res.getString("msgCheckRestFee"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					if(!checkOutOfCirculationHistory(customer, fromBU, withinRouteTransfer?null:proxyPL, logProcessing, false, res)){
						checkSucceeded = false;
					}
					
					incrementBar(proxyPL, withinRouteTransfer);
					
					ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					ABSServerUtils.showMessage(res.getString("msgCheckLabels"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					if(!checkPrintQueue(customer, fromBU, withinRouteTransfer?null:proxyPL, logProcessing, res)){
						checkSucceeded = false;
					}
				
					incrementBar(proxyPL, withinRouteTransfer);
					
					ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					ABSServerUtils.showMessage(res.getString("msgCheckMiscCharge"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					if(!checkMiscellaneousCharge(customer, fromBU, withinRouteTransfer?null:proxyPL, logProcessing, res)){
						checkSucceeded = false;
					}
					
					incrementBar(proxyPL, withinRouteTransfer);
				}
				
				// AR transactions are checked only when settlement is active on the source plant,
				// regardless of CHECKINVOICEBUSINESSUNIT.
				if(settlementActive){
					ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					ABSServerUtils.showMessage(res.getString("msgCheckARTrans"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					if(!checkARTransaction(customer, fromBU, withinRouteTransfer?null:proxyPL, logProcessing, res)){
						checkSucceeded = false;	
					}
				}
			}
		
			
			
			// Change phase: runs only when no blocking check failed and the run is not a test run.
			// A test run stops after the checks and can still return success.
			if(checkSucceeded && !testRun){
				
				if(isProcessBU){
					/*
					 * CHANGE
					 */
				
					//show a message for activities not transfered				
					ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					ABSServerUtils.showMessage(res.getString("msgConvertActivity")+" "+toBU.getCode(), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					// Moves the customer's activities to the destination processing unit.
					// Activities the destination already processes are returned and listed as
					// warnings.
					ArrayList actAlreadyProcessedByToBU = pdCustomerActivities.updateProcessBU(customer.getID(), fromBU.getID(), toBU.getID());
					if(actAlreadyProcessedByToBU!=null && !actAlreadyProcessedByToBU.isEmpty()){
						ABSServerUtils.showWarningMessage(res.getString("msgActivitiesAlready"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
						Iterator it = actAlreadyProcessedByToBU.iterator();
						CustomerActivities ca;
						while(it.hasNext()){
							ca = (CustomerActivities) it.next();
							ABSServerUtils.showWarningMessage(ca.getActivity().getCode() +"\t"+ (ca.getActivity().getDescription(getCurrentLanguage()).getDescription()!=null?ca.getActivity().getDescription(getCurrentLanguage()).getDescription():""), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
						}
					}
				
					incrementBar(proxyPL, withinRouteTransfer);
					
					//updating unique items
					ABSServerUtils.showMessage(res.getString("msgConvertUniqueIDs")+" "+toBU.getCode(), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					// Unique items are moved after the activities; updateUniqueItems holds the
					// duplicate handling.
					updateUniqueItems(customer, fromBU, toBU);
				
					// Cross-plant cleanup runs only for a single-customer transfer: the source
					// plant's stops and route stops are handled here, and a route transfer skips
					// this block.
					if(!withinRouteTransfer && !fromBU.getPlant().equals(toBU.getPlant())){
						ArrayList stops = pdStop.getStopsForCustomerAndPlant(customer.getID(), fromBU.getPlant().getID());
						if(stops!=null && !stops.isEmpty()){
							ABSServerUtils.showMessage("\r\n", proxyPL, logProcessing, loggingError);
							ABSServerUtils.showMessage(res.getString("msgStops")+" "+fromBU.getPlant().getCode(), proxyPL, logProcessing, loggingError);
							Stop stop;
							Iterator it = stops.iterator();
							while(it.hasNext()){
								stop = (Stop) it.next();
								// A stop is cancelled unless its route control's packing status is
								// 4 or its own status is 1. Straight-even-return records are
								// updated for every stop, whether cancelled or not.
								if(stop.getRouteControl().getPackingstatus() != 4){
									if(stop.getStatus() != 1){						
										//cancel stop
										StopProcessor stopProcessor = Main.getBean(StopProcessor.class);
										stopProcessor.cancelStop(stop.getID(),false);
									}
								}
								
								ABSServerUtils.showMessage(res.getString("msgStraightEvenReturn")+" "+stop.getStopNumber(), proxyPL, logProcessing, loggingError);
								pdStraightEvenReturn.updateRecordsForChangeBU(stop.getID(), fromBU.getID(), toBU.getID());
							}
						}
						proxyPL.incrementBar();
					
						
						//inactivate route stops
						ArrayList routeStops = pdRouteStop.getRouteStopsForCustomerAndPlant(customer.getID(), fromBU.getPlant().getID());
						// Every route stop of the customer on the source plant is inactivated,
						// using the date read from that stop's DATEINACTIVE column in ROUTESTOP.
						if(!routeStops.isEmpty()){
							ABSServerUtils.showMessage(res.getString("msgRouteStop"), proxyPL, logProcessing, loggingError);
							RouteStop routeStop;
							Iterator it = routeStops.iterator();
							while(it.hasNext())
							{
								routeStop = (RouteStop)it.next();
								String[] colNames = new String [] {"ROUTESTOP_ID"};
								Object[] colValues = new Object []{routeStop.getID()};
													
								Date dateInactive = HelperService.getObjectByCode("ROUTESTOP", "DATEINACTIVE",
										   						1, colNames, 
										   						colValues,	Date.class);
								routeStop.setInactiveDate(dateInactive);
								pdRouteStop.inactivateRouteStop(routeStop.getID(), routeStop.getInactiveDate());
							}
						}	
					}
					// This step is counted for both transfer kinds, and it runs even when the
					// block above is skipped.
					incrementBar(proxyPL, withinRouteTransfer);
				
					// The default process unit changes only if it is the source unit. A customer
					// whose default is some other unit keeps that default even though its
					// activities moved.
					if(customer.getDefaultBU().equals(fromBU)){
						ABSServerUtils.showMessage(res.getString("msgCustBU"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
						pdCustomer.updateColumn("CUSTOMER", "DEFAULTBUSINESSUNIT_ID", customer.getID(), Long.valueOf(toBU.getID()));
						// With the interface module, the customer's plant in the interface data
						// follows the new default unit.
						if(hasCRMInterface) {
							pdCustomerInterface.updatePlantForCustomer(toBU.getPlant().getCode(), customer.getNumber());
						}
					}			

					// When the plants differ, plant departments are moved to the destination
					// plant.
					if(!fromBU.getPlant().equals(toBU.getPlant())){
						PlantDepartment defaultPlantDepartment = pdPlantDepartment.getDefaultPlantDepartment(toBU.getPlant().getID());
						
						// The customer's plant department, and that of its departments, become
						// plantDep only when a plantDep was given and the customer's current plant
						// department belongs to the source plant. A route transfer passes none, so
						// this part is skipped there.
						if( plantDep != null && 
							customer.getPlantDepartment() != null && 
							customer.getPlantDepartment().getPlant() != null &&
							customer.getPlantDepartment().getPlant().getID() == fromBU.getPlant().getID()){
							pdCustomer.updateColumn("CUSTOMER", "PLANTDEPARTMENT_ID", customer.getID(), Long.valueOf(plantDep.getID()));
							pdDepartment.updatePlantDepartmensForCustomerDepartments(customer.getID(),plantDep.getID());		
						}					
						// Standard deliveries get the destination plant's default plant
						// department, or -1 when that plant has none.
						pdStandardDelivery.updateStandardDeliveryPlantDepartmentForCustomer(customer.getID(), defaultPlantDepartment == null ? -1 : defaultPlantDepartment.getID());
					}			
					
					
					//update rent businessunits in the product list per customer
					pdProductListPerCustomer.updateRentBUFromPLPC(customer.getID(), fromBU.getID(), toBU.getID());
					
					//update businessunit for activity rent (residential)
					pdResidentialRent.updateResidentialRentBU(customer.getID(), fromBU.getID(), toBU.getID());

					// Returns a flag and a number. False means no internal processing unit could
					// be set, which marks the transfer as failed although the updates above have
					// already been issued. The number is passed on to the delivery variation
					// update.
					DTONumberBoolean resultDto = pdCustomerActivities.updateInternalProcessBU(customer.getID(), toBU.getID(), toBUhasInternalCalc);
					if(!resultDto.isBooleanValue()){
						checkSucceeded = false;
						ABSServerUtils.showErrorMessage("\r\n", proxyPL, logProcessing, loggingError);
						ABSServerUtils.showErrorMessage(res.getString("msgNoInternalProcessingBU")+".", proxyPL, logProcessing, loggingError);
					}else{
						ABSServerUtils.showMessage("\r\n", withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
						ABSServerUtils.showMessage(res.getString("msgUpdatingInternalBUs")+" "+toBU.getCode(), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);										
					}
					
					ABSServerUtils.showMessage(res.getString("msgCustDelVar"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					// Runs whether or not the internal unit update succeeded, with the number from
					// resultDto.
					pdDeliveryVariations.updateNotProcessedDeliveryVariationsForTransferCustomer(customer.getID(), fromBU.getID(), toBU.getID(), resultDto.getNumberValue());
				
				}else{
					// Invoice change phase: one bar step, then the activities' invoice unit moves
					// to the destination unit.
					incrementBar(proxyPL, withinRouteTransfer);
					
					ABSServerUtils.showMessage(res.getString("msgUpdateInvAct"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
					pdCustomerActivities.updateInvoiceBU(customer.getID(), fromBU.getID(), toBU.getID());
					// The customer's default invoice unit changes only if it is the source unit;
					// any other default is left as it is.
					if(customer.getDefaultInvoiceBU().equals(fromBU)){
						ABSServerUtils.showMessage(res.getString("msgCustInvoiceBU"), withinRouteTransfer?null:proxyPL, logProcessing, loggingError);
						pdCustomer.updateColumn("CUSTOMER", "DEFAULTINVOICEBUSINESSUNIT_ID", customer.getID(), Long.valueOf(toBU.getID()));
					}
					
				}
			}else{
				// When the change phase is skipped, the bar advances three steps in process mode
				// and one in invoice mode, in place of the update steps.
				if(isProcessBU){
					if(withinRouteTransfer){
						proxyPL.incrementSubUnitsBar();
						proxyPL.incrementSubUnitsBar();
						proxyPL.incrementSubUnitsBar();
					}else{
						proxyPL.incrementBar();
						proxyPL.incrementBar();
						proxyPL.incrementBar();
					}
				}else{
					incrementBar(proxyPL, withinRouteTransfer);
				}
			}
			
			// Final step for every path that reaches here, whether the checks passed or not.
			incrementBar(proxyPL, withinRouteTransfer);
			
			// bool only records that no exception occurred; the outcome also needs checkSucceeded,
			// and the two are combined at index 1.
			bool = true;
		}catch(ProcessCancelledException pce){
			// A ProcessCancelledException gives a failed result with no error message and no
			// server log entry.
			bool = false;    	
		}catch(Exception ex){
			// Other exceptions are shown on proxyPL, which inside a route transfer is the route's
			// listener, and are written to the server log.
			proxyPL.setErrorMessage(res.getString("proxyPL_ErrorMessage1")+ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("proxyPL_ErrorMessage1"));
			bool = false;
		}
		
		// A customer numbered 1042 with a blocked activity check yields [1042, false, its log
		// name]. A test run of the same customer that passes every check yields [1042, true, its
		// log name].
		result.add(0, custNr);
		result.add(1, bool && checkSucceeded);
		result.add(2, logFileNameStr);
		
		return result;
	}
	
	private static void incrementBar(ProxyCallbackProgressListener proxyPL, boolean withinRouteTransfer){
		// Counts a step on the sub-unit bar inside a route transfer and on the main bar otherwise.
		if(withinRouteTransfer){
			proxyPL.incrementSubUnitsBar();
		}else{
			proxyPL.incrementBar();
		}
	}
	
	private void updateUniqueItems(Customer customer, BusinessUnit fromBU, BusinessUnit toBU) throws ServerArchipelException, SQLException {		
		// Secondary unique items are moved first, pool and non-pool, on both paths.
		pdUniqueItem.updatePoolSecondaryUniqueItemForTransferCustomer(customer.getID(), fromBU.getID(), toBU.getID());
		pdUniqueItem.updateNonPoolSecondaryUniqueItemForTransferCustomer(customer.getID(), fromBU.getID(), toBU.getID());
		
		// A configured automatic flag (ID above zero) lets duplicate ID codes through. Duplicates
		// on stock first get a temporary ID, then flags are created with this ID, then non-pool
		// and pool items are moved with the duplicate-aware updates.
		long automaticFlagDuplicateIdCode = getAutomaticFlagDuplicateIdCode();
		if(automaticFlagDuplicateIdCode > 0) 
		{
			pdUniqueItem.setTemporaryIDForDuplicateItemsOnStockWhenTransferingCustomer(customer.getID(), fromBU.getID(), toBU.getID());
			pdUniqueItemFlag.createFlagDuplicateIDCodeForTransferCustomer(customer.getID(), fromBU.getID(), toBU.getID(), automaticFlagDuplicateIdCode);
			pdUniqueItem.updateNonPoolUniqueItemsForDuplicates(customer.getID(), fromBU.getID(), toBU.getID());
			pdUniqueItem.updatePoolUniqueItemsForDuplicates(customer.getID(), fromBU.getID(), toBU.getID());
			
			// Finally, each duplicated primary ID in the destination unit has its sequence numbers
			// recalculated, one call per ID. The query takes only the unit ID, not the customer.
			List<String> primaryIDList = pdUniqueItem.getAllDuplicatePrimaryIDForBU(toBU.getID()); 
			for(String primaryId: primaryIDList) 
			{
				pdUniqueItem.recalculateSequenceNbForDuplicateId(primaryId, toBU.getID());				
			}
		}
		else 
		{
			// Without a flag the plain updates run; if identical codes existed, the identical-item
			// check has already blocked the transfer before this point.
			pdUniqueItem.updateNonPoolUniqueItems(customer.getID(), fromBU.getID(), toBU.getID());
			pdUniqueItem.updatePoolUniqueItems(customer.getID(), fromBU.getID(), toBU.getID());			
		}
	}

	/**
	 * Method to check the customer doesn't have outstanding delivery scans in the given business unit
	 * @param customer Customer
	 * @param fromBU BusinessUnit
	 * @param proxyPL ProxyCallbackProgressListener
	 * @param logProcessing FileWriter
	 * @param res ABSResourceBundle
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	protected boolean checkDeliveryScans(Customer customer, BusinessUnit fromBU, 
			ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing, ABSResourceBundle res) throws ServerArchipelException{
		// Like the other check methods, it writes a blank line and the reason, then one line per
		// record, and returns false when anything was found. A null or empty result passes.
		String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
		ArrayList line;
		ArrayList allNotProcessedDeliveryScans = pdDeliveryScan.getOutstandingRecords(customer.getID(), fromBU.getID());
		boolean checkSucceeded = true;
		if(allNotProcessedDeliveryScans!=null && !allNotProcessedDeliveryScans.isEmpty()){
			checkSucceeded = false;
			ABSServerUtils.showErrorMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage(res.getString("msgThereAre")+". "+res.getString("msgPleaseAdd")+".", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage(res.getString("msgDepartment")+"\t"+res.getString("msgProduct")+"\t"+res.getString("msgNoPieces"), proxyPL, logProcessing, loggingError);
			Iterator it = allNotProcessedDeliveryScans.iterator();
			while(it.hasNext()){
				line = (ArrayList) it.next();
				// Each row is a list of department, product and number of pieces, in the header's
				// order; the department cell is padded to 10 characters.
				ABSServerUtils.showErrorMessage(ABSStringUtils.rightPad(""+line.get(0),10,' ')+"\t"+(String)line.get(1)+"\t"+line.get(2), proxyPL, logProcessing, loggingError);
			}
		}
		return checkSucceeded;
	}
	
	/**
	 * Method to check the customer doesn't have outstanding packing notes 
	 * in the given business unit
	 * @param customer Customer
	 * @param fromBU BusinessUnit
	 * @param proxyPL ProxyCallbackProgressListener
	 * @param logProcessing FileWriter
	 * @param res ABSResourceBundle
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	protected boolean checkProcessPackingNotes(Customer customer, BusinessUnit fromBU, 
			ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing, ABSResourceBundle res) throws ServerArchipelException{
		String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
		// Packing notes of the customer still outstanding in the given unit. Each is listed with
		// note number and delivery date, and any note blocks.
		ArrayList outstandingPN = pdPackingNote.getOutstandingNotes(customer.getID(), fromBU.getID());
		boolean checkSucceeded = true;
		if(outstandingPN!=null && !outstandingPN.isEmpty()){
			checkSucceeded = false;
			ABSServerUtils.showErrorMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage(res.getString("msgTheFollPack")+". "
					+res.getString("msgPleaseProcess")+".", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage(res.getString("msgDelNote")+"\t"+res.getString("msgDeliverydate"), proxyPL, logProcessing, loggingError);
			PackingNote pn;
			Iterator it = outstandingPN.iterator();
			while(it.hasNext()){
				pn = (PackingNote) it.next();
				ABSServerUtils.showErrorMessage(pn.getNoteNumber()+"\t"+pn.getDeliveryDate(), proxyPL, logProcessing, loggingError);
			}
		}
		return checkSucceeded;
	}
	
	/**
	 * Method to check the customer doesn't have outstanding weighing tickets 
	 * in the given business unit
	 * @param customer Customer
	 * @param fromBU BusinessUnit
	 * @param proxyPL ProxyCallbackProgressListener
	 * @param logProcessing FileWriter
	 * @param res ABSResourceBundle
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	protected boolean checkWeighingTickets(Customer customer, BusinessUnit fromBU, 
			ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing, ABSResourceBundle res) throws ServerArchipelException{
		String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
		// Outstanding weighing tickets, listed with number and date and marked soil or clean
		// according to isSoilTicket.
		ArrayList outstandingTickets = pdWeighingTicket.getOutstandingTickets(customer.getID(), fromBU.getID());
		boolean checkSucceeded = true;
		if(outstandingTickets!=null && !outstandingTickets.isEmpty()){
			checkSucceeded = false;
			ABSServerUtils.showErrorMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage(res.getString("msgTheFollWeig")+". "
					+res.getString("msgPleaseProcess")+".", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage(res.getString("msgTicketnumber")+"\t"+res.getString("msgWeighingdate")+"\t"+res.getString("msgType"), proxyPL, logProcessing, loggingError);
			WeighingTicket wt;
			Iterator it = outstandingTickets.iterator();
			while(it.hasNext()){
				wt = (WeighingTicket) it.next();
				ABSServerUtils.showErrorMessage(wt.getTicketNumber()+"\t"+wt.getWeighingDate()+"\t "+(wt.isSoilTicket()?res.getString("Soil"):res.getString("Clean")), proxyPL, logProcessing, loggingError);
			}
		}
		return checkSucceeded;
	} 
	
	/**
	 * Method to check the customer does not have outstanding goods delivered 
	 * transactions in the given business unit
	 * @param customer Customer
	 * @param fromBU BusinessUnit
	 * @param proxyPL ProxyCallbackProgressListener
	 * @param logProcessing FileWriter
	 * @param res ABSResourceBundle
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	protected boolean checkOutstandingGDTrans(Customer customer, BusinessUnit fromBU, 
			ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing, ABSResourceBundle res) throws ServerArchipelException{
		String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
		// Only an existence test: the message names no transactions, and true blocks.
		boolean existOutstandingGDTrans = pdGDTransaction.existOutstandingTransactions(customer.getID(), fromBU.getID());
		boolean checkSucceeded = true;
		if(existOutstandingGDTrans){
			checkSucceeded = false;
			ABSServerUtils.showErrorMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage(res.getString("msgThereAreNotExp")+". "+res.getString("msgPleaseExp")+".", proxyPL, logProcessing, loggingError);
		}
		return checkSucceeded;
	}
	
	/**
	 * Method to warn when the customer has labels not printed yet in the given business unit
	 * @param customer Customer
	 * @param fromBU BusinessUnit
	 * @param proxyPL ProxyCallbackProgressListener
	 * @param logProcessing FileWriter
	 * @param res ABSResourceBundle
	 * @throws ServerArchipelException
	 */
	protected void checkLabels(Customer customer, BusinessUnit fromBU, 
			ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing, ABSResourceBundle res) throws ServerArchipelException{
		String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
		// Warning only. The method returns nothing, so unprinted labels never stop a transfer or
		// an inactivation.
		boolean existNotPrintedLabels = pdPrintQueue.existNotPrintedLabels(customer.getID(), fromBU.getID());
		if(existNotPrintedLabels){
			ABSServerUtils.showWarningMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showWarningMessage(res.getString("msgThereAreStill")+". "+res.getString("msgPleaseCheck"), 
					proxyPL, logProcessing, loggingError);
		}
	}
	
	/**
	 * Method to check the customer has no open route control records in the given business unit
	 * @param customer Customer
	 * @param fromBU BusinessUnit
	 * @param proxyPL ProxyCallbackProgressListener
	 * @param logProcessing FileWriter
	 * @param res ABSResourceBundle
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	protected boolean checkOutstandingRC(Customer customer, BusinessUnit fromBU, 
			ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing, ABSResourceBundle res) throws ServerArchipelException{
		String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
		// Queried by customer, the unit's plant and the unit itself. Each open route control is
		// listed with route number and driving date.
		ArrayList outstandingRC = pdRouteControl.getOutstandingRecords(customer.getID(), fromBU.getPlant().getID(), fromBU.getID());
		boolean checkSucceeded = true;
		if(outstandingRC!=null && !outstandingRC.isEmpty()){
			checkSucceeded = false;
			ABSServerUtils.showErrorMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage(res.getString("msgRoute")+"\t"+res.getString("msgDrivingdate"), 
					proxyPL, logProcessing, loggingError);
			RouteControl rc;
			Iterator it = outstandingRC.iterator();
			while(it.hasNext()){
				rc = (RouteControl) it.next();
				ABSServerUtils.showErrorMessage(rc.getRoute().getRouteNumber()+"\t"+rc.getDrivingDate(), 
						proxyPL, logProcessing, loggingError);
			}
		}
		return checkSucceeded;
	}
	
	/**
	 * Method to warn about outstanding work orders of the customer in the given business unit
	 * @param customer Customer
	 * @param fromBU BusinessUnit
	 * @param proxyPL ProxyCallbackProgressListener
	 * @param logProcessing FileWriter
	 * @param res ABSResourceBundle
	 * @throws ServerArchipelException
	 */
	protected void checkWorkOrders(Customer customer, BusinessUnit fromBU, 
			ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing, ABSResourceBundle res) throws ServerArchipelException{
		String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
		// Returns nothing, so open work orders never block. Work order numbers are padded to 15
		// characters.
		ArrayList outstandingWO = pdWorkOrder.getOutstandingWorkOrders(customer.getID(), fromBU.getID());
		if(outstandingWO!=null && !outstandingWO.isEmpty()){
			ABSServerUtils.showErrorMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showWarningMessage(res.getString("msgThereAreWO")+". "
					+res.getString("msgPleaseCC")+".", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showWarningMessage(res.getString("msgWONo")+"\t"+res.getString("msgNeededdate"), 
					proxyPL, logProcessing, loggingError);
			WorkOrder wo;
			Iterator it = outstandingWO.iterator();
			while(it.hasNext()){
				wo = (WorkOrder) it.next();
				ABSServerUtils.showWarningMessage(ABSStringUtils.rightPad(""+wo.getWorkOrderNumber(), 15,' ')+"\t"+wo.getNeededDate(), 
						proxyPL, logProcessing, loggingError);
			}
		}
	}
	
	/**
	 * Method to warn about open soil tickets of the customer in the given business unit
	 * @param customer Customer
	 * @param fromBU BusinessUnit
	 * @param proxyPL ProxyCallbackProgressListener
	 * @param logProcessing FileWriter
	 * @param res ABSResourceBundle
	 * @throws ServerArchipelException
	 */
	protected void checkSoilTickets(Customer customer, BusinessUnit fromBU, 
			ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing, ABSResourceBundle res) throws ServerArchipelException{
		String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
		// Returns nothing, so open soil tickets never block. Each is listed with its number padded
		// to 15 and its count date.
		ArrayList outstandingST = pdSoilTicket.getOutstandingTickets(customer.getID(), fromBU.getID());
		if(outstandingST!=null && !outstandingST.isEmpty()){
			ABSServerUtils.showWarningMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showWarningMessage(res.getString("msgThereAreNoST")+". "
					+res.getString("msgPleaseProcess")+".", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showWarningMessage(res.getString("msgSoilTicketNo")+"\t"+res.getString("msgCountdate"), 
					proxyPL, logProcessing, loggingError);
			SoilTicket st;
			Iterator it = outstandingST.iterator();
			while(it.hasNext()){
				st = (SoilTicket) it.next();
				ABSServerUtils.showWarningMessage(ABSStringUtils.rightPad(""+st.getSoilTicketNumber(), 15,' ')+"\t"+st.getCountDate(), 
						proxyPL, logProcessing, loggingError);
			}
		}
	}
	
	/**
	 * Method to check the customer doesn't have not final invoices in the given business unit
	 * @param customer Customer
	 * @param fromBU BusinessUnit
	 * @param proxyPL ProxyCallbackProgressListener
	 * @param logProcessing FileWriter
	 * @param res ABSResourceBundle
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	protected boolean checkNotFinalInvoices(Customer customer, BusinessUnit fromBU, 
			ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing, ABSResourceBundle res) throws ServerArchipelException{
		String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
		// Invoices not finalized for the customer in the given unit block. The transfer passes the
		// source unit in invoice mode, and inactivation passes the customer's invoice unit.
		ArrayList notFinalizedInv = pdInvoiceHeader.getNotFinalizedInvoices(customer.getID(), fromBU.getID());
		boolean checkSucceeded = true;
		if(notFinalizedInv!=null && !notFinalizedInv.isEmpty()){
			checkSucceeded = false;
			ABSServerUtils.showErrorMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage(res.getString("msgUnsettled")+". "+res.getString("msgPleaseSettle")+".", 
					proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage(res.getString("msgInvoicenumber")+"\t"+res.getString("msgInvoicedate"), 
					proxyPL, logProcessing, loggingError);
			InvoiceHeader ih;
			Iterator it = notFinalizedInv.iterator();
			while(it.hasNext()){
				ih = (InvoiceHeader) it.next();
				ABSServerUtils.showErrorMessage(ABSStringUtils.rightPad(""+ih.getInvoiceNumber(), 15,' ')+"\t"+ih.getInvoiceDate(), 
						proxyPL, logProcessing, loggingError);
			}
		}
		return checkSucceeded;
	}
	
	protected boolean checkInvoicePackingNotes(Customer customer, BusinessUnit fromBU, 
			ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing, ABSResourceBundle res) throws ServerArchipelException{
		// Invoice-side counterpart of checkProcessPackingNotes: it looks for notes not yet
		// invoiced and asks for invoicing. Note numbers are padded to 15 characters.
		String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
		ArrayList outstandingPN = pdPackingNote.getOutstandingNotInvoicedNotes(customer.getID(), fromBU.getID());
		boolean checkSucceeded = true;
		if(outstandingPN!=null && !outstandingPN.isEmpty()){
			checkSucceeded = false;
			ABSServerUtils.showErrorMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage(res.getString("msgThePackDel")+". "
					+res.getString("msgPleaseInvoice")+".", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage(res.getString("msgDelNote")+"\t"+res.getString("msgDeliverydate"), proxyPL, logProcessing, loggingError);
			PackingNote pn;
			Iterator it = outstandingPN.iterator();
			while(it.hasNext()){
				pn = (PackingNote) it.next();
				ABSServerUtils.showErrorMessage(ABSStringUtils.rightPad(""+pn.getNoteNumber(),15,' ')+"\t"+pn.getDeliveryDate(), proxyPL, logProcessing, loggingError);
			}
		}
		return checkSucceeded;
	}
	
	/**
	 * Method to check the customer doesn't have not invoiced route control records in the given business unit
	 * @param customer Customer
	 * @param fromBU BusinessUnit
	 * @param proxyPL ProxyCallbackProgressListener
	 * @param logProcessing FileWriter
	 * @param res ABSResourceBundle
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	protected boolean checkNotInvoicedRC(Customer customer, BusinessUnit fromBU, 
			ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing, ABSResourceBundle res) throws ServerArchipelException{
		String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
		// Route controls of the customer not invoiced yet. Both the transfer and the inactivation
		// checks call this only when the invoice frequency number is 0.
		ArrayList notInvoicedRec = pdRouteControl.getOutstandingNotInvoicedRecords(customer.getID(), fromBU.getID());
		boolean checkSucceeded = true;
		if(notInvoicedRec!=null && !notInvoicedRec.isEmpty()){
			checkSucceeded = false;
			ABSServerUtils.showErrorMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage(res.getString("msgThereAreRoutes")+". "
					+res.getString("msgPleaseComplete")+".", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage(res.getString("msgDrivingdate")+"\t"+res.getString("msgRoute"), proxyPL, logProcessing, loggingError);
			RouteControl rc;
			Iterator it = notInvoicedRec.iterator();
			while(it.hasNext()){
				rc = (RouteControl) it.next();
				ABSServerUtils.showErrorMessage(rc.getDrivingDate()+" \t"+rc.getRoute().getRouteNumber()+"\t"+rc.getRoute().getDescription(), proxyPL, logProcessing, loggingError);
			}
		}
		return checkSucceeded;
	}
	
	/**
	 * Method to check the customer doesn't have weighing tickets that have not been already invoiced in the given business unit
	 * @param customer Customer
	 * @param fromBU BusinessUnit
	 * @param proxyPL ProxyCallbackProgressListener
	 * @param logProcessing FileWriter
	 * @param res ABSResourceBundle
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	protected boolean checkInvoiceWeighingTickets(Customer customer, BusinessUnit fromBU, 
			ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing, ABSResourceBundle res) throws ServerArchipelException{
		String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
		// Invoice-side counterpart of checkWeighingTickets, for tickets not yet invoiced; ticket
		// numbers are padded to 15 characters.
		ArrayList outstandingTickets = pdWeighingTicket.getOutstandingNotInvoicedTickets(customer.getID(), fromBU.getID());
		boolean checkSucceeded = true;
		if(outstandingTickets!=null && !outstandingTickets.isEmpty()){
			checkSucceeded = false;
			ABSServerUtils.showErrorMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage(res.getString("msgFollWT")+". "
					+res.getString("msgPleaseInvoice")+".", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage(res.getString("msgTicketnumber")+"\t"+res.getString("msgWeighingdate")+"\t"+res.getString("msgType"), proxyPL, logProcessing, loggingError);
			WeighingTicket wt;
			Iterator it = outstandingTickets.iterator();
			while(it.hasNext()){
				wt = (WeighingTicket) it.next();
				ABSServerUtils.showErrorMessage(ABSStringUtils.rightPad(""+wt.getTicketNumber(),15,' ')+"\t"+wt.getWeighingDate()+"\t "+(wt.isSoilTicket()?res.getString("Soil"):res.getString("Clean")), proxyPL, logProcessing, loggingError);
			}
		}
		return checkSucceeded;
	}

	/**
	 * Method to check the customer has no emblem history lines that have not been already invoiced in the given business unit.
	 * @param customer Customer
	 * @param fromBU BusinessUnit
	 * @param proxyPL ProxyCallbackProgressListener
	 * @param logProcessing FileWriter
	 * @param res ABSResourceBundle
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	protected boolean checkEmblemHistory(Customer customer, BusinessUnit fromBU, 
			ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing, ABSResourceBundle res) throws ServerArchipelException{
		String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
		boolean checkSucceeded = true;
		// Two existence queries on the same table. The one with the first flag true blocks and
		// prints an error; the one with it false only warns. The two flags after it are passed
		// unchanged to both queries.
		boolean existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("EMBLEMHISTORY", 
				customer.getID(), fromBU.getID(), 
				true, true, false);
		if(existRecordsNotInvoiced){
			checkSucceeded = false;
			ABSServerUtils.showErrorMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage(res.getString("msgEmblems")+".", 
					proxyPL, logProcessing, loggingError);
		}
		
		existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("EMBLEMHISTORY", 
				customer.getID(), fromBU.getID(), 
				false, true, false);
		if(existRecordsNotInvoiced){
			ABSServerUtils.showWarningMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showWarningMessage(res.getString("msgEmblems1")+".", 
					proxyPL, logProcessing, loggingError);
		}
		
		return checkSucceeded;
	}


	/**
	 * Method to check the customer has no garment history lines that have not been already invoiced in the given business unit.
	 * @param customer Customer
	 * @param fromBU BusinessUnit
	 * @param proxyPL ProxyCallbackProgressListener
	 * @param logProcessing FileWriter
	 * @param res ABSResourceBundle
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	protected boolean checkGarmentHistory(Customer customer, BusinessUnit fromBU, 
			ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing, ABSResourceBundle res) throws ServerArchipelException{
		String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
		boolean checkSucceeded = true;
		// Same two-query pattern on garment sales history, with the second flag false here.
		boolean existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("GARMENTSALESHISTORY", 
				customer.getID(), fromBU.getID(), 
				true, false, false);
		if(existRecordsNotInvoiced){
			checkSucceeded = false;
			ABSServerUtils.showErrorMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage(res.getString("msgGarm")+".", 
					proxyPL, logProcessing, loggingError);
		}
		
		existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("GARMENTSALESHISTORY", 
				customer.getID(), fromBU.getID(), 
				false, false, false);
		if(existRecordsNotInvoiced){
			ABSServerUtils.showWarningMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showWarningMessage(res.getString("msgGarm1")+".", 
					proxyPL, logProcessing, loggingError);
		}
		
		return checkSucceeded;
	}
	
	/**
	 * Method to check the customer has no issue history lines that have not been already invoiced in the given business unit.
	 * @param customer Customer
	 * @param fromBU BusinessUnit
	 * @param proxyPL ProxyCallbackProgressListener
	 * @param logProcessing FileWriter
	 * @param res ABSResourceBundle
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	protected boolean checkIssueHistory(Customer customer, BusinessUnit fromBU, 
			ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing, ABSResourceBundle res) throws ServerArchipelException{
		String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
		boolean checkSucceeded = true;
		// Same two-query pattern on issue history.
		boolean existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("ISSUEHISTORY", 
				customer.getID(), fromBU.getID(), 
				true, true, false);
		if(existRecordsNotInvoiced){
			checkSucceeded = false;
			ABSServerUtils.showErrorMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage(res.getString("msgPrep")+".", 
					proxyPL, logProcessing, loggingError);
		}
		
		existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("ISSUEHISTORY", 
				customer.getID(), fromBU.getID(), 
				false, true, false);
		if(existRecordsNotInvoiced){
			ABSServerUtils.showWarningMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showWarningMessage(res.getString("msgPrep1")+".", 
					proxyPL, logProcessing, loggingError);
		}
		
		return checkSucceeded;
	}

	/**
	 * Method to check the customer has no print queue charges that have not been already invoiced in the given business unit
	 * @param customer Customer
	 * @param fromBU BusinessUnit
	 * @param proxyPL ProxyCallbackProgressListener
	 * @param logProcessing FileWriter
	 * @param res ABSResourceBundle
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	protected boolean checkPrintQueue(Customer customer, BusinessUnit fromBU, 
			ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing, ABSResourceBundle res) throws ServerArchipelException{
		String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
		boolean checkSucceeded = true;
		// Same two-query pattern on the print queue; unlike checkLabels, this check can block.
		boolean existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("PRINTQUEUE", 
				customer.getID(), fromBU.getID(), 
				true, true, false);
		if(existRecordsNotInvoiced){
			checkSucceeded = false;
			ABSServerUtils.showErrorMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage(res.getString("msgCharges")+".", 
					proxyPL, logProcessing, loggingError);
		}
		
		existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("PRINTQUEUE", 
				customer.getID(), fromBU.getID(), 
				false, true, false);
		if(existRecordsNotInvoiced){
			ABSServerUtils.showWarningMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showWarningMessage(res.getString("msgCharges1")+".", 
					proxyPL, logProcessing, loggingError);
		}
		
		return checkSucceeded;
	}
	
	/**
	 * Method to check the customer has no miscellaneous charges that have not been already invoiced in the given business unit
	 * @param customer Customer
	 * @param fromBU BusinessUnit
	 * @param proxyPL ProxyCallbackProgressListener
	 * @param logProcessing FileWriter
	 * @param res ABSResourceBundle
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	protected boolean checkMiscellaneousCharge(Customer customer, BusinessUnit fromBU, 
			ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing, ABSResourceBundle res) throws ServerArchipelException{
		String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
		boolean checkSucceeded = true;
		// Same two-query pattern on miscellaneous charges, with the second flag false.
		boolean existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("MISCELLANEOUSCHARGE", 
				customer.getID(), fromBU.getID(), 
				true, false, false);
		if(existRecordsNotInvoiced){
			checkSucceeded = false;
			ABSServerUtils.showErrorMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage(res.getString("msgMisc")+".", 
					proxyPL, logProcessing, loggingError);
		}
		
		existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("MISCELLANEOUSCHARGE", 
				customer.getID(), fromBU.getID(), 
				false, false, false);
		if(existRecordsNotInvoiced){
			ABSServerUtils.showWarningMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showWarningMessage(res.getString("msgMisc1")+".", 
					proxyPL, logProcessing, loggingError);
		}
		
		return checkSucceeded;
	}
	
	/**
	 * Method to check the customer has no repair history that has not been already invoiced in the given business unit 
	 * @param customer Customer
	 * @param fromBU BusinessUnit
	 * @param proxyPL ProxyCallbackProgressListener
	 * @param logProcessing FileWriter
	 * @param res ABSResourceBundle
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	protected boolean checkRepairHistory(Customer customer, BusinessUnit fromBU,
			ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing, ABSResourceBundle res) throws ServerArchipelException{
		String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
		boolean checkSucceeded = true;
		
		// Same two-query pattern on repair history.
		boolean existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("REPAIRHISTORY", 
				customer.getID(), fromBU.getID(), 
				true, true, false);
		if(existRecordsNotInvoiced){
			checkSucceeded = false;
			ABSServerUtils.showErrorMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage(res.getString("msgRepCharges")+".", 
					proxyPL, logProcessing, loggingError);
		}
		
		existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("REPAIRHISTORY", 
				customer.getID(), fromBU.getID(), 
				false, true, false);
		if(existRecordsNotInvoiced){
			ABSServerUtils.showWarningMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showWarningMessage(res.getString("msgRepCharges1")+".", 
					proxyPL, logProcessing, loggingError);
		}
		
		return checkSucceeded;
	}
	
	/**
	 * Method to check the customer has no out of circulation history (residual value or rest fee)
	 * that has not been already invoiced in the given business unit 
	 * @param customer Customer
	 * @param fromBU BusinessUnit
	 * @param proxyPL ProxyCallbackProgressListener
	 * @param logProcessing FileWriter
	 * @param isResidualValue true to check residual values, false to check rest fees
	 * @param res ABSResourceBundle
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	protected boolean checkOutOfCirculationHistory(Customer customer, BusinessUnit fromBU,
			ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing, boolean isResidualValue, ABSResourceBundle res) throws ServerArchipelException{
		String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
		boolean checkSucceeded = true;
		
		// isResidualValue is passed as the last query flag and also picks the message keys.
		boolean existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("OUTOFCIRCULATIONHISTORY", 
				customer.getID(), fromBU.getID(), 
				true, false, isResidualValue);
		if(existRecordsNotInvoiced){
			checkSucceeded = false;
			ABSServerUtils.showErrorMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage((isResidualValue?res.getString("msgResVal"):res.getString("msgRestFee"))+".", 
					proxyPL, logProcessing, loggingError);
		}
		
		existRecordsNotInvoiced = pdInvoiceHeader.existsNotInvoicedInfo("OUTOFCIRCULATIONHISTORY", 
				customer.getID(), fromBU.getID(), 
				false, false, isResidualValue);
		if(existRecordsNotInvoiced){
			ABSServerUtils.showWarningMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showWarningMessage((isResidualValue?res.getString("msgResVal1"):res.getString("msgRestFee1"))+".", 
					proxyPL, logProcessing, loggingError);
		}
		
		return checkSucceeded;
	}
	
	/**
	 * Method to check the customer has no open AR transactions (credits or debits)
	 * @param customer Customer
	 * @param fromBU BusinessUnit
	 * @param proxyPL ProxyCallbackProgressListener
	 * @param logProcessing FileWriter
	 * @param res ABSResourceBundle
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	protected boolean checkARTransaction(Customer customer, BusinessUnit fromBU,
			ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing, ABSResourceBundle res) throws ServerArchipelException{
		String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
		
		// The pass or fail decision comes from this existence query; the listing below uses a
		// separate query of open credit transactions.
		boolean openARTRansactions = pdARTransaction.existsOpenCreditsDebits(customer.getID(), fromBU.getID());
		boolean checkSucceeded = true;
		if(openARTRansactions)
		{
			checkSucceeded = false;
			List<ARTransaction> arTransactionsList = pdARTransaction.getOpenCreditARTransactions(customer.getID(), fromBU.getID());
					
			ABSServerUtils.showErrorMessage("\r\n", proxyPL, logProcessing, loggingError);
			
			arTransactionsList.forEach(arTransaction ->
					{
						// Each line shows the date, the first of the transaction type's
						// descriptions, the payment type's credit description, the remit
						// identification or "_" when there is none, and the amount.
						ABSServerUtils.showErrorMessage(
								res.getString("msgPleaseCheckAR")+
								res.getString("msgDate")+":"+arTransaction.getArtransactionDate()+", "+
								res.getString("msgType").toLowerCase()+":"+arTransaction.getARTransactionType().getAllDescriptions().get(0)+", "+
								res.getString("msgPaymentType")+":"+ARTransactionPaymentTypeDescription.getCreditDescription(arTransaction.getPaymenttype())+", "+
								res.getString("msgReference")+":"+(arTransaction.getRemitIdentification()!=null?arTransaction.getRemitIdentification():"_")+", "+
								res.getString("msgAmount").toLowerCase()+":"+arTransaction.getAmount(), proxyPL, logProcessing, loggingError);
					});
		}
		return checkSucceeded;
	}
	
	/**
	 * Method to check for any wearer inventory credits for the customer which have not been credited yet
	 * @param customer Customer
	 * @param proxyPL ProxyCallbackProgressListener
	 * @param logProcessing FileWriter
	 * @param res ABSResourceBundle
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	protected boolean checkWearerInventoryCredit(Customer customer, ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing, ABSResourceBundle res) throws ServerArchipelException{
		String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
		// Customer-wide. Each element is a two-element list, the wearer number as a Long and the
		// credit, and any element blocks.
		ArrayList notCreditedWICs = pdWearerInventoryCredit.getNotCreditedWearerInventoryCredits(customer.getID());
		if(notCreditedWICs!=null && !notCreditedWICs.isEmpty()){
			ABSServerUtils.showErrorMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage(res.getString("msgThereAreWIC"), proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage(ABSStringUtils.rightPad(res.getString("msqWearerNumber"),15,' ')+"\t"
					+ABSStringUtils.rightPad(res.getString("msgReturnDate"),12,' ')+"\t"
					+ABSStringUtils.LeftPad(res.getString("msgQuantity"),8,' ')+"\t"
					+ABSStringUtils.LeftPad(res.getString("msgAmount"),10,' '), proxyPL, logProcessing, loggingError);
			ArrayList element;
			long wearerNumber;
			WearerInventoryCredit wic;
			Iterator it = notCreditedWICs.iterator();
			while(it.hasNext()){
				element = (ArrayList) it.next();
				wearerNumber = (Long) element.get(0);
				wic = (WearerInventoryCredit) element.get(1);
				// Cells are padded to the header's widths of 15, 12, 8 and 10.
				ABSServerUtils.showErrorMessage(
						ABSStringUtils.rightPad(""+wearerNumber,15,' ')+"\t"
						+ABSStringUtils.rightPad(""+wic.getReturnDate(),12,' ')+"\t"
						+ABSStringUtils.LeftPad(""+wic.getQuantity(),8,' ')+"\t"
						+ABSStringUtils.LeftPad(""+wic.getAmount(),10,' ')
						, proxyPL, logProcessing, loggingError);	
			}
			return false;
		}
		return true;
	}
	
	protected boolean checkInternalProcessingBU(Customer customer, BusinessUnit toBU, 
			ProxyCallbackProgressListener proxyPL, FileWriter logProcessing, ABSResourceBundle res) throws ServerArchipelException{
		String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
		// Fails when existsInvalidActivityForTransfer reports an activity for the destination
		// unit; the transfer calls it only when the destination plant has the internal calculation
		// module.
		if(pdCustomerActivities.existsInvalidActivityForTransfer(customer.getID(), toBU.getID())){
			ABSServerUtils.showErrorMessage("\r\n", proxyPL, logProcessing, loggingError);
			ABSServerUtils.showErrorMessage(res.getString("msgNoInternalProcessingBU"), proxyPL, logProcessing, loggingError);
			return false;
		}
		return true;
	}

	protected boolean checkOutstandingLoss(Customer customer, BusinessUnit fromBU, 
			ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing, ABSResourceBundle res) throws ServerArchipelException{
		// Called from the inactivation path only. It reports loss quantities still to be charged
		// and fails as soon as any line is reported.
		boolean checkSucceeded = true;
		
		// Today's date, passed to both the product list and wearer inventory queries.
		Date currentDate = Date.valueOf(LocalDate.now());
		// Full load of the unit, because its plant's language ID is needed for the product list
		// query.
		pdBusinessUnit.load(fromBU);
		ArrayList<ProductListPerCustomer> plpcForLossNotInvoiced = 
				pdProductListPerCustomer.getPLPCForLossChargesToInvoice(customer, currentDate, 
						fromBU.getPlant().getLanguage().getID());
		if(plpcForLossNotInvoiced!=null && !plpcForLossNotInvoiced.isEmpty()){
			String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
			// writeLog makes the error header print once, before the first reported line. The same
			// step clears checkSucceeded, so any reported line means false.
			boolean writeLog = true;		
			int weeksWarnLossCharge = getIntSettingValue(fromBU.getPlant(),"WEEKSWARNLOSSCHARGE");
			List<WearerInventory> oldWInvLines = null;
			for(ProductListPerCustomer plpc: plpcForLossNotInvoiced){			
				// For merchandise types other than 2, the product list line decides: quantity in
				// circulation minus quantity returned, e.g. 10 - 7 = 3, is listed with a blank
				// wearer column. Type 2 lines are judged per wearer, and only when the customer is
				// charged loss.
				if(plpc.getProduct().getTypeOfMerchandise()!=2){
					if(plpc.getInventoryInCirc()-plpc.getQuantityReturned()>0){
						if(writeLog){
							ABSServerUtils.showErrorMessage("\r\n", proxyPL, logProcessing, loggingError);
							ABSServerUtils.showErrorMessage(res.getString("msgThereAreLoss"), proxyPL, logProcessing, loggingError);
							ABSServerUtils.showErrorMessage(ABSStringUtils.rightPad(res.getString("msqWearerNumber"),15,' ')+"\t"
									+ABSStringUtils.rightPad(res.getString("msgProduct"),12,' ')+"\t"
									+ABSStringUtils.LeftPad(res.getString("msgSize"),8,' ')+"\t"
									+ABSStringUtils.LeftPad(res.getString("msgAmount"),10,' '), proxyPL, logProcessing, loggingError);
							checkSucceeded = false;
							writeLog = false;
						}
						ABSServerUtils.showErrorMessage(
								ABSStringUtils.rightPad(" ",15,' ')+"\t"
								+ABSStringUtils.rightPad(""+plpc.getProduct().getCode(),12,' ')+"\t"
								+ABSStringUtils.LeftPad(""+plpc.getSizeDefinition().getCode(),8,' ')+"\t"
								+ABSStringUtils.LeftPad(""+(plpc.getInventoryInCirc()-plpc.getQuantityReturned()),10,' ')
								, proxyPL, logProcessing, loggingError);
					}
				}else if(customer.isChargeLossCharge()){
					// Fetched again for every type 2 line, using the WEEKSWARNLOSSCHARGE weeks
					// read once above.
					oldWInvLines = pdWearerInventory.getOldWearerInvOrWithReplacedItemsToInvoice(customer.getID(), currentDate, weeksWarnLossCharge);			
					if(oldWInvLines!=null){
						boolean settlementActive = false;
						try {
							// Read per line; the negated settlement value is passed when loading
							// each wearer line's loss-charged quantity.
							settlementActive = getBooleanSettingValue(fromBU.getPlant(),"SETTLEMENTACTIVE");
						} catch (ServerArchipelException e1) {
							ExceptionHandlerServer.handle(e1);
						}
					
						for(WearerInventory wInv: oldWInvLines){
							wInv.setLossChargedQty(pdWearerInventory.loadLossChargedQty(wInv.getID(),(!settlementActive)));
							// A wearer line counts when it matches this product list line and
							// circulating inventory minus loss-charged quantity minus circInvCOG
							// is positive. 5 - 2 - 1 = 2 is listed with the wearer number; 5 - 3 -
							// 2 = 0 is not.
							if(lineBelongToPlpc(plpc, wInv.getProduct(), wInv.getSizeDefinition(), wInv.getFinishingMethod()) 
								&& wInv.getCircInventory()-(wInv.getLossChargedQty())-wInv.getCircInvCOG()>0){								
								if(writeLog){
									ABSServerUtils.showErrorMessage("\r\n", proxyPL, logProcessing, loggingError);
									ABSServerUtils.showErrorMessage(res.getString("msgThereAreLoss"), proxyPL, logProcessing, loggingError);
									ABSServerUtils.showErrorMessage(ABSStringUtils.rightPad(res.getString("msqWearerNumber"),15,' ')+"\t"
										+ABSStringUtils.rightPad(res.getString("msgProduct"),12,' ')+"\t"
										+ABSStringUtils.LeftPad(res.getString("msgSize"),8,' ')+"\t"
										+ABSStringUtils.LeftPad(res.getString("msgAmount"),10,' '), proxyPL, logProcessing, loggingError);
									checkSucceeded = false;
									writeLog = false;
								}
								// Product and size are loaded before their codes are printed.
								pdProduct.load(wInv.getProduct());
								pdSizeDefinition.load(wInv.getSizeDefinition());
								ABSServerUtils.showErrorMessage(
										ABSStringUtils.rightPad(""+wInv.getWearerEmployment().getWearer().getWearerNumber(),15,' ')+"\t"
										+ABSStringUtils.rightPad(""+wInv.getProduct().getCode(),12,' ')+"\t"
										+ABSStringUtils.LeftPad(""+wInv.getSizeDefinition().getCode(),8,' ')+"\t"
										+ABSStringUtils.LeftPad(""+(wInv.getCircInventory()-(wInv.getLossChargedQty())-wInv.getCircInvCOG()),10,' ')
										, proxyPL, logProcessing, loggingError);
							}
						}
					}		
				}
			}
		}
		
		return checkSucceeded;
	}
	
	public void inactivateCustomers(CallbackObject pl, long minCustomer, long maxCustomer, SelectionCriteria sc, boolean testRun) throws Exception{
		// Checks each active customer of the current unit within the number range and marks the
		// ones that pass inactive, unless testRun. Each customer gets the process-side checks
		// against the current unit, the invoice-side checks against its invoice unit, and the
		// credit and loss checks. Failures are listed but never stop the loop.
		String folderName = "InactivateCustomers";
		ABSResourceBundle res = ABSResourceBundle.getBundle("TransferCustomer_Res");
		String loggingError = ABSResourceBundle.getBundle("ServerMessages_Res").getString("Cannot_write_into_log");
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		// Defaults if the settings can't be read: settlement off, so no AR check, and -1 for
		// CASHAPPLICATIONUSED.
		boolean settlementActive = false;
		int cashApplicationUsed = -1;
		// The session's current unit is both the filter for the customers and the unit for the
		// process-side checks.
		BusinessUnit fromBU = getCurrentBusinessUnit();
		try {
			settlementActive = getBooleanSettingValue(fromBU.getPlant(),"SETTLEMENTACTIVE");
		} catch (Exception e1) {
			ExceptionHandlerServer.handle(e1);
		}
		try {
			cashApplicationUsed = getIntSettingValue(fromBU.getPlant(), "CASHAPPLICATIONUSED");
		} catch (Exception e1) {
			ExceptionHandlerServer.handle(e1);
		}	
		
		
		try(FileWriter logProcessing = new FileEncodingWriter(createLogFile("InactivateCustomers",folderName))){
			proxyPL.startProcess();
			proxyPL.setMessage(res.getString("titleInactivateCustomers"));
			proxyPL.setMessage(res.getString("msgFromCustomer")+" "+minCustomer +" "+ res.getString("msgto")+" "+maxCustomer);
			// The range line is written directly to the log, as well as being set on the listener.
			logProcessing.write(res.getString("msgFromCustomer")+" "+minCustomer +" "+ res.getString("msgto")+" "+maxCustomer+"\r\n");
			
			// These conditions are added to the caller's SelectionCriteria, so the object passed
			// in keeps them afterwards: a customer number range bounded by minCustomer and
			// maxCustomer, the current unit, and active Y.
			sc.addCondition("customernumber", 4, Long.valueOf(minCustomer), 9);
			sc.addCondition("customernumber", 5, Long.valueOf(maxCustomer), 9);			
			sc.addCondition("businessunit_id", 1, Long.valueOf(fromBU.getID()), 9);			
			sc.addCondition("active_YN", 1, "Y", 9);
			
			ArrayList<Customer> customers = pdCustomer.getCollectionForSearchField(sc);
			if(customers!=null && !customers.isEmpty()){
				proxyPL.setNoOfUnitsBar(customers.size());				
				long invoiceBUID;
				BusinessUnit invoiceBU;
				for(Customer customer: customers){
					pdCustomer.loadInfo(customer);
					pdInvoiceFrequency.loadInfo(customer.getInvoiceFrequency());
					// The invoice unit ID comes from the customer's activities. Only the ID is set
					// on the new BusinessUnit; isCheckLossSuccessfull loads a unit itself when the
					// ID is not -1.
					invoiceBUID = pdCustomerActivities.getInvoiceBUForCustomer(customer.getID());
					invoiceBU = new BusinessUnit(invoiceBUID);
					
					ABSServerUtils.showMessage("", proxyPL, logProcessing, loggingError);
					ABSServerUtils.showMessage(res.getString("msgCustomer")+" "+ customer.getNumber() +" "
									+customer.getName(), proxyPL, logProcessing, loggingError);
					boolean checkSucceeded = isCheckCustomerSuccessfull(res, proxyPL, fromBU, logProcessing, customer,
							invoiceBU);
					
					// The AR check runs against the invoice unit only when settlement is active
					// and CASHAPPLICATIONUSED is not 1.
					if(settlementActive && cashApplicationUsed!=1){
						if(!checkARTransaction(customer, invoiceBU, proxyPL, logProcessing, res)){
							checkSucceeded = false;
						}
					}
					
					if(!checkWearerInventoryCredit(customer, proxyPL, logProcessing, res)){
						checkSucceeded = false;
					}
					
					// Short-circuit: the grace period and loss checks run only if every earlier
					// check passed, so a customer with other problems shows no loss lines.
					checkSucceeded = checkSucceeded && isCheckLossSuccessfull(res, loggingError, proxyPL, logProcessing, customer,
							invoiceBUID, invoiceBU);
					
					if(checkSucceeded){
						ABSServerUtils.showMessage(res.getString("msgCheckOk"), proxyPL, logProcessing, loggingError);
					}
					if(checkSucceeded && !testRun){
						// Called through runThroughProxy(this). The annotated method asks for a
						// new transaction with commit, so each inactivation is committed on its
						// own.
						runThroughProxy(this).inactivateCustomer(customer);
						ABSServerUtils.showMessage(res.getString("msgSetCustomerInactive"), proxyPL, logProcessing, loggingError);
					}
					proxyPL.incrementBar();
				}
			}else{
				// No matching customer: an error on the listener and a return; the finally block
				// still ends the process.
				proxyPL.setErrorMessage(res.getString("msgNoCustomers"));
				return;
			}
		}catch(Exception ex){
			proxyPL.setErrorMessage(res.getString("msgFailInactivateCustomer")+ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgFailInactivateCustomer"));
			// The exception is reported and rethrown, which ends the loop at that customer.
			throw ex;
		}finally{
			proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
		}
	}


	private boolean isCheckLossSuccessfull(ABSResourceBundle res, String loggingError, ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing, Customer customer, long invoiceBUID, BusinessUnit invoiceBU) throws ServerArchipelException {
		boolean checkSucceeded = true;
		// The grace period applies only to customers charged loss whose invoice unit ID is not -1.
		if(customer.isChargeLossCharge() && invoiceBUID!=-1)
		{
			BusinessUnit bu = new BusinessUnit(invoiceBUID);
			pdBusinessUnit.loadInfo(bu);
			
			int weeksLossGracePeriod = getIntSettingValue(bu.getPlant(),"WEEKSLOSSGRACEPERIOD");						
			Date currentDate = Date.valueOf(LocalDate.now());
			// The grace period ends WEEKSLOSSGRACEPERIOD times 7 days after the inactive date, and
			// while that end is after today the customer fails. Inactive 10 days ago with 2 weeks
			// of grace ends 4 days from now, so it fails; with 1 week it ended 3 days ago and
			// passes.
			if(ABSDateUtils.compareSQLDates(ABSDateUtils.getDatePlusDays(customer.getDateInactive(), weeksLossGracePeriod*7),currentDate)>0)
			{
				checkSucceeded = false;
				ABSServerUtils.showErrorMessage("\r\n", proxyPL, logProcessing, loggingError);
				ABSServerUtils.showErrorMessage(res.getString("msgCustomerGracePeriod"), proxyPL, logProcessing, loggingError);
			}
		}				
		// The outstanding loss check runs in every case, even after a failed grace check, with the
		// invoice unit as passed in.
		if(!checkOutstandingLoss(customer, invoiceBU, proxyPL, logProcessing, res)){
			checkSucceeded = false;
		}
		return checkSucceeded;
	}
	
	private boolean isCheckCustomerSuccessfull(ABSResourceBundle res, ProxyCallbackProgressListener proxyPL, BusinessUnit fromBU,
			FileWriter logProcessing, Customer customer, BusinessUnit invoiceBU) throws ServerArchipelException {
		// Runs every check in turn without stopping at the first failure, so the log lists all
		// problems. The checks up to soil tickets use the current unit; the rest use the invoice
		// unit.
		boolean checkSucceeded = true;
		if(!checkDeliveryScans(customer, fromBU, proxyPL, logProcessing, res)){
			checkSucceeded = false;
		}				
		
		if(!checkProcessPackingNotes(customer, fromBU, proxyPL, logProcessing, res)){
			checkSucceeded = false;
		}
		
		if(!checkWeighingTickets(customer, fromBU, proxyPL, logProcessing, res)){
			checkSucceeded = false;
		}
		
		if(!checkOutstandingGDTrans(customer, fromBU, proxyPL, logProcessing, res)){
			checkSucceeded = false;
		}
		
		checkLabels(customer, fromBU, proxyPL, logProcessing, res);				
				
		if(!checkOutstandingRC(customer, fromBU, proxyPL, logProcessing, res)){
			checkSucceeded = false;
		}
		
		checkWorkOrders(customer, fromBU, proxyPL, logProcessing, res);
		
		checkSoilTickets(customer, fromBU, proxyPL, logProcessing, res);
		
		// As in the transfer, route controls not invoiced yet are checked only for invoice
		// frequency number 0. Unlike the transfer, no listing of activities not yet invoiced is
		// done for other frequencies.
		if(customer.getInvoiceFrequency().getInvoiceFrequencyNumber()==0){
			if(!checkNotInvoicedRC(customer, invoiceBU, proxyPL, 
					logProcessing, res)){
				checkSucceeded = false;
			}
		}
		
		if(!checkNotFinalInvoices(customer, invoiceBU, proxyPL, logProcessing, res)){
			checkSucceeded = false;
		}
			
		if(!checkInvoicePackingNotes(customer, invoiceBU, proxyPL, logProcessing, res)){
			checkSucceeded = false;
		}
		
		if(!checkInvoiceWeighingTickets(customer, invoiceBU, proxyPL, logProcessing, res)){
			checkSucceeded = false;
		}								
		if(!checkEmblemHistory(customer, invoiceBU, proxyPL, logProcessing, res)){
			checkSucceeded = false;
		}
		
		if(!checkGarmentHistory(customer, invoiceBU, proxyPL, logProcessing, res)){
			checkSucceeded = false;
		}
		if(!checkIssueHistory(customer, invoiceBU, proxyPL, logProcessing, res)){
			checkSucceeded = false;
		}
		
		if(!checkMiscellaneousCharge(customer, invoiceBU, proxyPL, logProcessing, res)){
			checkSucceeded = false;
		}
		if(!checkOutOfCirculationHistory(customer, invoiceBU, proxyPL, logProcessing, true, res)){
			checkSucceeded = false;
		}
		
		if(!checkOutOfCirculationHistory(customer, invoiceBU, proxyPL, logProcessing, false, res)){
			checkSucceeded = false;
		}
		
		// One bar step inside the checks; inactivateCustomers adds another after each customer.
		proxyPL.incrementBar();
		if(!checkPrintQueue(customer, invoiceBU, proxyPL, logProcessing, res)){
			checkSucceeded = false;
		}
		if(!checkRepairHistory(customer, invoiceBU, proxyPL, logProcessing, res)){
			checkSucceeded = false;
		}
		return checkSucceeded;
	}
	
	@AbsTransactional(doCommit=true,propagation=AbsPropagation.REQUIRES_NEW)
	public void	inactivateCustomer(Customer customer) throws ServerArchipelException {
		// Sets the ACTIVE column to N; nothing else about the customer changes here.
		pdCustomer.updateColumn("CUSTOMER", "ACTIVE", customer.getID(), "N");
	}
	
	protected boolean lineBelongToPlpc(ProductListPerCustomer plpc, Product product, SizeDefinition sizeDef,
			FinishingMethod finMeth){
		// Matches a wearer line to a product list line: same product and finishing method, and the
		// same size unless the list line's size code is "*", which matches any size. A list line
		// with size "*" matches sizes 48 and 52 of the same product and finishing method.
		return 	plpc.getProduct().equals(product)
				&&
				(
					plpc.getSizeDefinition().equals(sizeDef)
					||
					"*".equals(plpc.getSizeDefinition().getCode())
				)
				&&
				plpc.getFinishingMethod().equals(finMeth);
	}
	
	private long getAutomaticFlagDuplicateIdCode() throws ServerArchipelException {
		// Looks up the automatic flag for event type 43; callers treat a result above zero as
		// configured.
		return pdAutomaticFlag.getFlagIDForEventType(43);
	}
}
