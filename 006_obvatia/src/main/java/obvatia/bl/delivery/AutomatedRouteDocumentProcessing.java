/*
 * Turns a checked-in route control into its follow-up documents for web service requests.
 * generateRouteDocuments either builds a packing note DTO and hands it to DeliveryService, or
 * removes not visited stops and then passes invoice parameters to RCInvoicesProcessing. The
 * packing note DTO draws on system settings, plant departments and the session workstation.
 * finalizeDeliveryNotes loads the route control's packing notes and hands them to
 * PackingNoteGenerator. Settings and module flags are read from SystemSettingsAndModulesMgr on
 * every call, and failures in stop deletion and DTO building are logged rather than thrown.
 */
package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.RCInvoicesProcessing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.StopVO;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.PlantService;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Time;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class AutomatedRouteDocumentProcessing implements MethodObject {



	/**
	 * The dialog code and processing file name used when generating packing notes
	 * from the REST service.
	 */
	public static final String GENERATE_PACKINGNOTES_FROM_RESTSERVICE = "GeneratePackingNotesFromRestService";
	/**
	 * The id of the dialog which must be used for process Delivery Notes
	 * for Web Service.
	 */
	public static final String PROCESS_DELIVERYNOTES_FROM_RESTSERVICE = "ProcessDeliveryNotesFromRestService";

	/**
	 * Source of every module flag and integer setting the helpers below read.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Generates packing notes, lists a route control's packing notes and deletes stops.
	 */
	private DeliveryService deliveryService;

	/**
	 * Used here only to look up the stops of the route control before they are deleted.
	 */
	private BillingService billingService;
	/**
	 * Supplies the plant departments whose codes bound the packing note range.
	 */
	private PlantService plantService;

	
	/**
	 * Chooses the document type from documentaftercheckin; any value other than 1 or 2 does
	 * nothing.
	 */
	public void generateRouteDocuments(Plant plant, RouteControl routeControl, int documentaftercheckin, long webServiceLogID) throws ServerArchipelException {

		// The callback id is this bean's hash code as text, so each call gets a new CallbackObject
		// with the same id.
		CallbackObject callbackObj = new CallbackObject("" + hashCode());

		// 1 = packing notes, 2 = invoices
		if (documentaftercheckin == 1) {
			// The date passed to the DTO builder is null, so no pack deadline is set; if the
			// builder failed, it returns null and that null is what gets passed on here.
			deliveryService.generatePackingNotes(callbackObj,
					fillGeneratePackingNoteDTO(plant, routeControl, null, webServiceLogID));
			
		} else if (documentaftercheckin == 2) {
			// Stops are deleted before the invoice parameters are built, and because deletion
			// errors are only logged, invoicing still runs after a failed deletion.
			deleteNotVisitedStop(callbackObj, plant, routeControl);
			
			// Arrays.asList yields a fixed-size list holding just this route control.
			List<RouteControl> rcList = Arrays.asList(routeControl);
			// Action 1 becomes the sort type; invoices and soil tickets are requested, the route
			// list is not.
			InvoiceParametersForDirectDTO invoiceParametersForDirectDTO = buildInvoiceParametersForDirectDTO(callbackObj,rcList,1, true, true, false, webServiceLogID);
			// Looked up from Main on each call instead of being held in a field.
			RCInvoicesProcessing rcInvoicesProcessing = Main.getBean(RCInvoicesProcessing.class);
			rcInvoicesProcessing.generateRCInvoices(invoiceParametersForDirectDTO);
			
		}

	}
	/**
	 *   Finalizes the delivery notes of the route control.
	 *   A cancelled process is only logged.
	 *   @param plant
	 *   @param routeControl
	 *   @param webServiceLogID
	 * @throws ServerArchipelException
	 */
	public void finalizeDeliveryNotes(Plant plant, RouteControl routeControl, long webServiceLogID) throws ServerArchipelException {
		// Loaded before the try so the catch block can format its message.
		ABSResourceBundle res = ABSResourceBundle.getBundle("RouteDocumentGenerator_Res");
		try {
			// Packing notes are looked up for this route control with null filters and false as
			// the last argument.
			List<PackingNote> packingNotes = deliveryService.getPackingNotesForRouteControl(routeControl, null, null, false);
			CallbackObject callbackObj = new CallbackObject("" + hashCode());
			// Only ProcessCancelledException is caught below; any other exception from processing
			// reaches the caller.
			Main.getBean(PackingNoteGenerator.class).processDeliveryNotes(callbackObj,packingNotes, plant, false,
					PROCESS_DELIVERYNOTES_FROM_RESTSERVICE,-1L,webServiceLogID);
		}catch (ProcessCancelledException pce) {
			
			// The message arguments are the route control id with commas stripped, the route
			// number, the driving date in the default locale's date format, and the plant code.
			ExceptionHandlerServer.writeExceptionToLog(pce, MessageFormat.format(
					res.getString("msgFinalizeDeliveryNotesProcessWasCancelledWithRCInfo"), String.valueOf(routeControl.getID()).replace(",", ""),
					routeControl.getRoute().getRouteNumber(), DateFormat.getDateInstance().format(routeControl.getDrivingDate()),
					plant.getCode()));
		}
	}
	/**
	 * Builds invoice parameters
	 * 
	 * @param callbackObj
	 * @param routeControls
	 * @param action
	 * @param invoices
	 * @param soilTickets
	 * @param routeList
	 * @param webServiceLogID 
	 * @return the filled InvoiceParametersForDirectDTO
	 */
	private InvoiceParametersForDirectDTO buildInvoiceParametersForDirectDTO(CallbackObject callbackObj, List<RouteControl> routeControls, 
			int action, boolean invoices, boolean soilTickets, boolean routeList, long webServiceLogID) {
		
		InvoiceParametersForDirectDTO invoiceParametersForDirectDTO = new InvoiceParametersForDirectDTO();
		invoiceParametersForDirectDTO.setCallbackobject(callbackObj);
		invoiceParametersForDirectDTO.setSorttype(action);
		invoiceParametersForDirectDTO.setInvoices(invoices);
		invoiceParametersForDirectDTO.setSoiltickets(soilTickets);
		invoiceParametersForDirectDTO.setRoutelist(routeList);
		invoiceParametersForDirectDTO.setRouteControls(routeControls);
		// Soil ticket export is switched on only when the SOILCOUNTINTERFACE module is present.
		invoiceParametersForDirectDTO.setExportsoilticket(systemSettingsAndModulesMgr.hasModule(ABSModules.SOILCOUNTINTERFACE));
		/* Global params */
		invoiceParametersForDirectDTO.setDialogcode("GenerateInvoicesFromWebService");
		// Dialog code and processing file name carry the same literal.
		invoiceParametersForDirectDTO.setProcessingFileName("GenerateInvoicesFromWebService");
		invoiceParametersForDirectDTO.setWebServiceLogID(webServiceLogID);
		return invoiceParametersForDirectDTO;
	}

	/* Deletes the not visited route stops of the route control when the DELETENOTVISITEDSTOPS
	* setting is 3. Errors are only logged.
	*/
	private void deleteNotVisitedStop(CallbackObject callbackObj, Plant plant, RouteControl routeControl) throws ServerArchipelException {
		// Loaded outside the try so the catch can use it.
		ABSResourceBundle res = ABSResourceBundle.getBundle("RouteDocumentGenerator_Res");

		try {
			// Only the value 3 triggers deletion; any other value leaves the stops alone.
			int ssDeleteNotVisitedStops = systemSettingsAndModulesMgr.getIntSettingValue("DELETENOTVISITEDSTOPS");
			if(ssDeleteNotVisitedStops == 3){
				SelectionCriteria sc = new SelectionCriteria();
				// Narrows the stop query with a routeStopType condition whose value is 1.
				sc.addCondition("routeStopType", 2, Integer.valueOf(1), 9);

				// The query is limited to this single route control's ID.
				List<StopVO> allStops = billingService.getStopsForRCList(sc, Arrays.asList(routeControl.getID()));

				// Nothing is deleted when the query finds no stops.
				if (!allStops.isEmpty()) {
					deliveryService.deleteNotVisitedStops(callbackObj,(ArrayList<StopVO>) allStops);
				}
			}
		}catch (Exception ex) {
			// Any exception is logged with the route control, route, driving date and plant, and
			// is not rethrown.
			ExceptionHandlerServer.writeExceptionToLog(ex, MessageFormat.format(
					res.getString("msgDeleteNotVisitedStopsWithRCInfo"), String.valueOf(routeControl.getID()).replace(",", ""),
					routeControl.getRoute().getRouteNumber(), DateFormat.getDateInstance().format(routeControl.getDrivingDate()),
					plant.getCode()));
		}
	}

	/**
	 * Fills the packing note DTO for one route control; on any exception it logs it and returns
	 * null.
	 */
	private DTOGeneratePackingNote fillGeneratePackingNoteDTO(Plant plant, RouteControl routeControl,
			Date currentDate, long webServiceLogID) {
		try {
			int ssRestrictGeneratePN = systemSettingsAndModulesMgr.getIntSettingValue("RESTRICTGENERATEPN");
			int ssSplitByReference = systemSettingsAndModulesMgr.getIntSettingValue("PNSPLITBYDVREFERENCE");
			int ssSetDFWSPlant = systemSettingsAndModulesMgr.getIntSettingValue("SETDFWSPLANTDEPALLDIALOGS");
			boolean hasPackingNoteByReference = systemSettingsAndModulesMgr.hasModule(ABSModules.PACKINGNOTEBYREFERENCE);
			boolean hasLinenSmoothener = systemSettingsAndModulesMgr.hasModule(ABSModules.LINENSMOOTHENER);
			boolean hasLoadOptimizer = systemSettingsAndModulesMgr.hasModule(ABSModules.LOADOPTIMIZER);
			boolean hasInwatecCleanPacking = systemSettingsAndModulesMgr.hasModule(ABSModules.INWATECCLEANPACKING);
			boolean hasRelatedLoanBilling = systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING);
			String minDepartmentCode = null, maxDepartmentCode = null;
			// The workstation comes from the current server session and may supply the department
			// below.
			Workstation workstationSettings = ServerSessionMgr.getCurrentSession().getWorkstation();
			List<PlantDepartment> plantDepartments = plantService.getAllPlantDepartments(plant.getID());
			// Departments are ordered by code so the first and last give the range.
			plantDepartments = plantDepartments.stream().sorted(Comparator.comparing(PlantDepartment :: getCode)).collect(Collectors.toList());

			if (plantDepartments != null && !plantDepartments.isEmpty()) {
				List<PlantDepartment> sortedPlantDepartmentList = plantDepartments.stream()
						.sorted(Comparator.comparing(PlantDepartment :: getCode)).collect(Collectors.toList());
				// Example: codes A10, B20 and C30 give a minimum of A10 and a maximum of C30; with
				// no departments both stay null.
				minDepartmentCode = sortedPlantDepartmentList.get(0).getCode();
				maxDepartmentCode = sortedPlantDepartmentList.get(sortedPlantDepartmentList.size() - 1).getCode();
			}
			// When SETDFWSPLANTDEPALLDIALOGS is 1 and the workstation has a department, both
			// bounds collapse to that one code, overriding the plant range.
			if (ssSetDFWSPlant == 1 && workstationSettings != null
					&& workstationSettings.getPlantDepartment() != null) {
				minDepartmentCode = maxDepartmentCode = workstationSettings.getPlantDepartment().getCode();
			}

			/* DTO processing */
			ArrayList<RouteControl> routeControls = new ArrayList<RouteControl>(1);
			routeControls.add(routeControl);

			DTOGeneratePackingNote generatePackingNoteDTO = new DTOGeneratePackingNote();
			// currentDate may be null, as it is when called from generateRouteDocuments.
			generatePackingNoteDTO.setLdeliveryDate(ABSDateUtils.fromDateToLong(currentDate));
			generatePackingNoteDTO.setRouteControls(routeControls);
			generatePackingNoteDTO.setPlantCode(plant.getCode());
			generatePackingNoteDTO.setMinPackingDepartmentCode(minDepartmentCode);
			generatePackingNoteDTO.setMaxPackingDepartmentCode(maxDepartmentCode);
			generatePackingNoteDTO.setLproductionDate(ABSDateUtils.fromDateToLong(currentDate));
			// The pack deadline is set only when a date is given.
			if(currentDate != null)
				generatePackingNoteDTO.setLpackDeadlineDate(ABSDateUtils.fromTimeToLong(new Time(currentDate.getTime())));
			generatePackingNoteDTO.setSkipDepartments(true);
			generatePackingNoteDTO.setSsRestrictGeneratePN(ssRestrictGeneratePN);
			generatePackingNoteDTO.setFromExchangeCart(false);
			// Splitting by reference needs both the module and the setting value 1.
			generatePackingNoteDTO.setSplitByReference(hasPackingNoteByReference && ssSplitByReference == 1);
			// Pre-packing notes need the linen smoothener, load optimizer and Inwatec clean
			// packing modules and the absence of related loan billing.
			generatePackingNoteDTO.setGeneratePrePackingNotes(hasLinenSmoothener && !hasRelatedLoanBilling && hasLoadOptimizer
							&& hasInwatecCleanPacking);
			generatePackingNoteDTO.setServicedPlantID(-1L);
			generatePackingNoteDTO.setDialogCode(GENERATE_PACKINGNOTES_FROM_RESTSERVICE);
			generatePackingNoteDTO.setProcessingFileName(GENERATE_PACKINGNOTES_FROM_RESTSERVICE);
			generatePackingNoteDTO.setWebServiceLogID(webServiceLogID);
			return generatePackingNoteDTO;
		} catch (Exception ex) {
			// Logged with the exception's own message; the caller then receives null.
			ExceptionHandlerServer.writeExceptionToLog(ex, ex.getMessage());
		}
		return null;
	}
}
