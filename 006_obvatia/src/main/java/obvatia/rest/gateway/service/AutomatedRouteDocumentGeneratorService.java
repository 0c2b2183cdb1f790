/*
 * Spring service behind the REST gateway that starts put-up document generation or invoice
 * generation for one route control, and reports that route control's status. Each start method
 * finds the route control by plant code, route number and driving date. It opens a nested session
 * on a dummy session for the route's plant, runs checks that throw REST exceptions, marks the
 * response "OK" and submits the work to a new single-thread executor. The worker thread reopens
 * the same dummy session and calls AutomatedRouteDocumentGenerator. The status query opens no
 * session and maps stored codes to response codes.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.RouteControlStatusDTO;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.PDUserGroup;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.RouteDocumentGeneratorGetStatusResponseDTO;
import obvatia.rest.gateway.dtos.RouteDocumentGeneratorRequestDTO;
import obvatia.rest.gateway.dtos.RouteDocumentGeneratorResponseDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestConflictException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;

import java.sql.Date;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.stereotype.Service;

@Service
public class AutomatedRouteDocumentGeneratorService extends GenericService {
	public static final int MAX_NUMBER_OF_PROCESSING_BUS_FOR_CUSTOMER = 1;

	/**
	 * Data-access objects and the settings manager used by the validation and lookup steps below.
	 */
	private PDRouteControl pdRouteControl;
	private PDRouteControlExtraInfo pdRouteControlExtraInfo;
	private PDUserGroup pdUserGroup;
	private PDPlant pdPlant;
	private PDBusinessUnit pdBusinessUnit;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Creates the per-plant dummy session that both the request thread and the worker thread run
	 * inside.
	 */
	private ServerSessionMgr serverSessionMgr;


	/**
	 * Returns as soon as the generation task is submitted, so "OK" means the checks passed and the
	 * job started, not that documents exist.
	 */
	public RouteDocumentGeneratorResponseDTO startPutUpDocsProcessService(RouteDocumentGeneratorRequestDTO request)
			throws Exception {
		// Bundle supplying the log message templates for errors in this method.
		final ABSResourceBundle res = ABSResourceBundle.getBundle("RouteDocumentGenerator_Res");
		logRequestParams("PutUp Docs Generation", request);
		RouteDocumentGeneratorResponseDTO response = new RouteDocumentGeneratorResponseDTO();

		// Lookup and null check run before the try, so a missing route control raises RSC017
		// before any nested session is started.
		RouteControl routeControl = getRouteControl(request);
		checkIfRouteControlExists(routeControl);
		Plant plant = new Plant(routeControl.getPlant().getID());
		Session dummySession;
		try {
			dummySession = serverSessionMgr.createDummySession(plant);
			ServerSessionMgr.startNestedSession(dummySession);

			// Put-up docs are refused once invoice generation status is past 1 (see the conflict
			// rule in that method).
			checkIfRouteControlHasInvoicesAlreadyGenerated(routeControl);

			pdPlant.load(plant);

			// False asks for the business unit used for put-up docs rather than the one used for
			// invoicing; a non-positive id ends the request with RSC015.
			long businessUnitId = validateBusinessUnit(request, routeControl.getID(), plant.getID(), false);

			response.setErrorCode("OK");

			startPutUpDocsProcessServiceThread(request, response, routeControl, plant, businessUnitId, dummySession);
		} catch (RestConflictException | RestPreconditionFailedException e) {
			throw e;
		} catch (Exception e) {
			// Log text carries the route control id, route number, formatted driving date and
			// plant code so the failing run can be traced.
			ExceptionHandlerServer.writeExceptionToLog(e, MessageFormat.format(res.getString("msgErrorWhenExecutingPutupDocsGenerationWithRCInfo"), String.valueOf(routeControl.getID()).replace(",", ""), routeControl.getRoute().getRouteNumber(), DateFormat.getDateInstance().format(routeControl.getDrivingDate()), plant.getCode()));
			response.setErrorCode("ERROR");
		} finally {
			// Runs on every exit, including a rethrown validation exception, so the request thread
			// never keeps the nested session.
			ServerSessionMgr.endNestedSession();
		}

		return response;
	}

	private void startPutUpDocsProcessServiceThread(RouteDocumentGeneratorRequestDTO request,
			RouteDocumentGeneratorResponseDTO response, RouteControl routeControl, Plant plant, long businessUnitId,
			Session dummySession) {
		// A fresh executor per request; shutdown right after submit lets the queued task finish
		// while the executor accepts nothing more, and the caller does not wait for it.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			executor.submit(() ->
					doRunForPutupDocsGeneration(request, response, routeControl, plant, businessUnitId, dummySession));
		} finally {
			executor.shutdown();
		}
	}

	/**
	 * Body of the background task; it shares the response object with the request thread that
	 * already returned it.
	 */
	private void doRunForPutupDocsGeneration(RouteDocumentGeneratorRequestDTO request,
			RouteDocumentGeneratorResponseDTO response, RouteControl routeControl, Plant plant, long businessUnitId,
			Session dummySession) {
		final ABSResourceBundle res = ABSResourceBundle.getBundle("RouteDocumentGenerator_Res");
		AutomatedRouteDocumentGenerator generator = getBean(AutomatedRouteDocumentGenerator.class);
		try {
			// The worker thread starts its own nested session with the dummy session created by
			// the request thread, and ends it in the finally block.
			ServerSessionMgr.startNestedSession(dummySession);

			logThread("PutUp Docs Generation", request, businessUnitId);

			generator.doRunForPutupDocsGeneration(businessUnitId, plant, routeControl, request.getWebServiceLogID());
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.writeExceptionToLog(ex, MessageFormat.format(res.getString("msgErrorWhenGeneratingPutupDocsWithRCInfo"), String.valueOf(routeControl.getID()).replace(",", ""), routeControl.getRoute().getRouteNumber(), DateFormat.getDateInstance().format(routeControl.getDrivingDate()), plant.getCode()));
			// Only ServerArchipelException is caught here; it is logged with the same route
			// control details and marks the shared response "ERROR".
			response.setErrorCode("ERROR");
		} finally {
			ServerSessionMgr.endNestedSession();
		}
	}

	/**
	 * Same flow as the put-up docs start, with stricter checks run in this order: system settings,
	 * route control state, then bulk packing.
	 */
	public RouteDocumentGeneratorResponseDTO startInvoiceProcessService(RouteDocumentGeneratorRequestDTO request)
			throws Exception {
		final ABSResourceBundle res = ABSResourceBundle.getBundle("RouteDocumentGenerator_Res");
		logRequestParams("Invoice Generation", request);
		RouteDocumentGeneratorResponseDTO response = new RouteDocumentGeneratorResponseDTO();
		RouteControl routeControl = getRouteControl(request);
		checkIfRouteControlExists(routeControl);
		Plant plant = new Plant(routeControl.getPlant().getID());

		Session dummySession;
		try {
			dummySession = serverSessionMgr.createDummySession(plant);
			ServerSessionMgr.startNestedSession(dummySession);

			validateSystemSettings();
			validateRouteControlForInvoiceProcess(routeControl);
			validateIfThereAreItemsToBePackedOnBPA(routeControl);

			pdPlant.load(plant);

			// True selects the business unit used for invoicing.
			long businessUnitId = validateBusinessUnit(request, routeControl.getID(), plant.getID(), true);
			response.setErrorCode("OK");

			startInvoiceProcessServiceThread(request, response, routeControl, plant, businessUnitId, dummySession);
		} catch (RestConflictException | RestPreconditionFailedException e) {
			throw e;
		} catch (Exception e) {
			ExceptionHandlerServer.writeExceptionToLog(e, MessageFormat.format(res.getString("msgErrorWhenExecutingInvoiceGenerationWithRCInfo"), String.valueOf(routeControl.getID()).replace(",", ""), routeControl.getRoute().getRouteNumber(), DateFormat.getDateInstance().format(routeControl.getDrivingDate()), plant.getCode()));
			response.setErrorCode("ERROR");
		} finally {
			ServerSessionMgr.endNestedSession();
		}

		return response;
	}

	private void startInvoiceProcessServiceThread(RouteDocumentGeneratorRequestDTO request,
			RouteDocumentGeneratorResponseDTO response, RouteControl routeControl, Plant plant, long businessUnitId,
			Session dummySession) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			executor.submit(() ->
					doRunForInvoiceGeneration(request, response, routeControl, plant, businessUnitId, dummySession));

		} finally {
			executor.shutdown();
		}
	}

	/**
	 * Background task for invoices, structured like the put-up docs task but calling the invoice
	 * generator.
	 */
	private void doRunForInvoiceGeneration(RouteDocumentGeneratorRequestDTO request,
			RouteDocumentGeneratorResponseDTO response, RouteControl routeControl, Plant plant, long businessUnitId,
			Session dummySession) {
		final ABSResourceBundle res = ABSResourceBundle.getBundle("RouteDocumentGenerator_Res");
		AutomatedRouteDocumentGenerator generator = getBean(AutomatedRouteDocumentGenerator.class);
		try {
			ServerSessionMgr.startNestedSession(dummySession);

			logThread("Invoice Generation", request, businessUnitId);

			generator.doRunForInvoiceGeneration(businessUnitId, plant, routeControl, request.getWebServiceLogID());
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.writeExceptionToLog(ex, MessageFormat.format(res.getString("msgErrorWhenGeneratingInvoicesWithRCInfo"), String.valueOf(routeControl.getID()).replace(",", ""), routeControl.getRoute().getRouteNumber(), DateFormat.getDateInstance().format(routeControl.getDrivingDate()), plant.getCode()));
			response.setErrorCode("ERROR");
		} finally {
			ServerSessionMgr.endNestedSession();
		}
	}

	private void logRequestParams(String processName, RouteDocumentGeneratorRequestDTO request) {
		logger.debug("Request params {} : plant: {}  route number: {}  driving date {} web service log {}", processName,
				request.getPlantCode(), request.getRouteNumber(), request.getDrivingDate(), request.getWebServiceLogID());
	}

	private void logBusinessUnits(RouteDocumentGeneratorRequestDTO request, long routeControlId, long plantId,
			long businessUnitId) {
		logger.debug("For web service log {} route control {} and plant {}, there is bussines unit {} ", request
				.getWebServiceLogID(), routeControlId, plantId, businessUnitId);
	}

	/**
	 * Logs the thread id and name, the session UUID and the session object's identity hash so a
	 * worker run can be matched to the session it used.
	 */
	private void logThread(String processName, RouteDocumentGeneratorRequestDTO request, long businessUnitId) {
		logger.debug(
				"Start {} for web service log {} thread [{} - {}] business unit {} session [{} - {}] with its bussines unit {}",
				processName, request.getWebServiceLogID(), Thread.currentThread().getId(),
				Thread.currentThread().getName(), businessUnitId, ServerSessionMgr.getCurrentSession().getSessionUUID()
				, System.identityHashCode(ServerSessionMgr.getCurrentSession()),
				ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID());
	}

	/**
	 * Rejects invoicing with RSC013 only when all three settings are on; for example
	 * SETTLEMENTACTIVE and FULLUSEDELIVERYNOTE on with PACKINGNOTEOBLIGATED off passes here.
	 */
	private void validateSystemSettings() throws RestPreconditionFailedException, ServerArchipelException {
		boolean settingSettlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE");
		boolean settingFullUseDeliveryNote = systemSettingsAndModulesMgr.getBooleanSettingValue("FULLUSEDELIVERYNOTE");
		boolean settingPackingnoteObligated = systemSettingsAndModulesMgr.getBooleanSettingValue(
				"PACKINGNOTEOBLIGATED");

		// SETTLEMENTACTIVE = 1 AND FULLUSEDELIVERYNOTE = 1 AND PACKINGNOTEOBLIGATED = 1
		if (settingSettlementActive
				&& settingFullUseDeliveryNote
				&& settingPackingnoteObligated) {
			throw new RestPreconditionFailedException("RSC013");
		}

	}

	/**
	 * Asks the data layer for the business unit linked to the route control and plant; any id of 0
	 * or below fails with RSC015, otherwise the id is logged and returned.
	 */
	private long validateBusinessUnit(RouteDocumentGeneratorRequestDTO request, long routeControlId, long plantId,
			boolean forInvoicing) throws RestPreconditionFailedException, ServerArchipelException {
		long businessUnitId = pdBusinessUnit.getBusinessUnitIdForRouteControlAndPlant(routeControlId, plantId,
				forInvoicing);
		if (businessUnitId <= 0) {
			throw new RestPreconditionFailedException("RSC015");
		} else {
			logBusinessUnits(request, routeControlId, plantId, businessUnitId);
		}
		return businessUnitId;
	}

	/**
	 * Status values 0 and 1 pass; 2 or higher raises RSC016. The repeated existence check also
	 * makes the method throw RSC017 instead of failing on a null argument.
	 */
	private static void checkIfRouteControlHasInvoicesAlreadyGenerated(RouteControl routeControl)
			throws RestConflictException, RestPreconditionFailedException {
		checkIfRouteControlExists(routeControl);
		// invoicesGenStatus NOT IN (0,1)
		if (routeControl.getInvoicesGenStatus() > 1) {
			throw new RestConflictException("RSC016");
		}
	}

	/**
	 * Applies only when both the bulk packing assistant and facility service modules are enabled.
	 * If the same route had a bulk-packed route control 7 days before the original driving date,
	 * the current route control's bulk packing status must be 3 or 4. The exception is a current
	 * system user allowed to invoice incomplete bulk routes. For example, status 2 without that
	 * permission raises RSC027.
	 */
	private void validateIfThereAreItemsToBePackedOnBPA(RouteControl routeControl)
			throws ServerArchipelException, RestConflictException {
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.BULKPACKINGASSISTANT)
				&& systemSettingsAndModulesMgr.hasModule(ABSModules.FACILITYSERVICE)) {
			boolean isRouteControlBulkPackedForPreviousWeek =
					pdRouteControl.existsRouteControlBulkPackedForPreviousWeek(routeControl.getRoute().getID(),
							ABSDateUtils.getDateMinusDays(routeControl.getOriginalDrivingDate(), 7));

			if (isRouteControlBulkPackedForPreviousWeek) {
				int bulkPackingStatusForCurrentRoute = pdRouteControlExtraInfo.getRouteBulkPackingStatus(routeControl.getID());
				if (bulkPackingStatusForCurrentRoute != 3 && bulkPackingStatusForCurrentRoute != 4 && !pdUserGroup.isInvoiceIncompleteBulkRoutesForSystemUser(ServerSessionMgr.getCurrentSysUserID())) {
					throw new RestConflictException("RSC027");
				}
			}
		}
	}

	/**
	 * Settlement status 3 raises RSC018 before the settings are read.
	 */
	private void validateRouteControlForInvoiceProcess(RouteControl routeControl)
			throws RestConflictException, RestPreconditionFailedException, ServerArchipelException {
		checkIfRouteControlHasInvoicesAlreadyGenerated(routeControl);

		// SETTLEMENTSTATUS = 3
		if (routeControl.getSettlementstatus() == 3) {
			throw new RestPreconditionFailedException("RSC018");
		}

		// The settings are read again here because the allowed combination depends on the route
		// control's packing status.
		boolean settingSettlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE");
		boolean settingFullUseDeliveryNote = systemSettingsAndModulesMgr.getBooleanSettingValue("FULLUSEDELIVERYNOTE");
		boolean settingPackingnoteObligated = systemSettingsAndModulesMgr.getBooleanSettingValue(
				"PACKINGNOTEOBLIGATED");

		// SETTLEMENTACTIVE = 1 AND (PACKINGNOTEOBLIGATED = 0 OR PACKINGSTATUS > 1) AND FULLUSEDELIVERYNOTE = 0
		if (settingSettlementActive
				&& (!settingPackingnoteObligated || routeControl.getPackingstatus() > 1)
				&& !settingFullUseDeliveryNote) {
			return;
		} else {
			throw new RestPreconditionFailedException("RSC019");
		}
	}

	/**
	 * Shared null guard; a route control not found by the lookup becomes a precondition failure
	 * with RSC017.
	 */
	public static void checkIfRouteControlExists(RouteControl routeControl) throws RestPreconditionFailedException {
		if (routeControl == null) {
			throw new RestPreconditionFailedException("RSC017");
		}
	}

	/**
	 * Checks run in order (plant code, route number, driving date), so the first missing or
	 * non-positive value decides which of RSC010 to RSC012 is thrown.
	 */
	public static void validateRequestParams(RouteDocumentGeneratorRequestDTO request) throws RestBadRequestException {
		if (ABSStringUtils.isEmpty(request.getPlantCode())) {
			throw new RestBadRequestException("RSC010");
		}
		if (request.getRouteNumber() <= 0) {
			throw new RestBadRequestException("RSC011");
		}
		if (request.getDrivingDate() <= 0) {
			throw new RestBadRequestException("RSC012");
		}
	}

	public RouteControl getRouteControl(RouteDocumentGeneratorRequestDTO requestDTO) throws ServerArchipelException {
		// The request carries the driving date as a long, which ABSDateUtils turns into a
		// LocalDate and then into a java.sql.Date for the query.
		java.sql.Date drivingDate = java.sql.Date.valueOf(ABSDateUtils.fromLongToLocalDate(requestDTO.getDrivingDate()));
		return pdRouteControl.getRouteControlForRouteNumberAndDate(requestDTO.getPlantCode(), requestDTO.getRouteNumber(),
				drivingDate);
	}

	/**
	 * Read-only status query; a missing route control raises RSC017, otherwise every field is
	 * filled from one status lookup.
	 */
	public RouteDocumentGeneratorGetStatusResponseDTO getRouteControlStatusService(
			RouteDocumentGeneratorRequestDTO request) throws Exception {

		RouteControl routeControl = getRouteControl(request);
		checkIfRouteControlExists(routeControl);
		RouteControlStatusDTO routeControlStatusDTO = pdRouteControl.getPackingAndInvoiceGeneratedStatus(routeControl.getID());

		RouteDocumentGeneratorGetStatusResponseDTO response = new RouteDocumentGeneratorGetStatusResponseDTO();
		response.setErrorCode("OK");
		response.setPutUpDocStatus(routeControlStatusDTO.getPackingStatus());
		response.setInvoiceGenerationStatus(
				computeInvoiceGenerationStatus(routeControlStatusDTO.getInvoicesGenerated(),
						routeControlStatusDTO.getTaxStatus())
		);
		response.setPdaStatus(routeControlStatusDTO.getPocketPcStatus());
		response.setSoilTicketsPrinted(computeSoilTicketPrinted(routeControlStatusDTO));
		return response;
	}

	/**
	 * "N" gives 1. "Y" gives 3 when no soil ticket exists and there is a past one, and otherwise
	 * 2. Any other value, including null, gives 0. The 3 case must be tested before the plain "Y"
	 * case or it could never be reached.
	 */
	private static int computeSoilTicketPrinted(RouteControlStatusDTO routeControlStatusDTO) {
		String soilTicketPrinted = routeControlStatusDTO.getSoilTicketPrinted();
		if ("N".equals(soilTicketPrinted)) {
			return 1;
		} else if ("Y".equals(soilTicketPrinted)
				&& !routeControlStatusDTO.isExistSoilTicket()
				&& routeControlStatusDTO.isPastSoilTicket()
		) {
			return 3;
		} else if ("Y".equals(soilTicketPrinted)) {
			return 2;
		} else {
			return 0;
		}
	}

	/**
	 * Maps the stored invoice generation value: 0 and unknown values give 0, 1 gives 1, and 2 or 4
	 * give 2. 3 defers to the tax status, so invoicesGenerated 3 with taxStatus 2 yields 5.
	 */
	private static int computeInvoiceGenerationStatus(int invoicesGenerated, int taxStatus) {
		int invoiceGenerationStatus = 0;
		switch (invoicesGenerated) {
		case 0:
			break;
		case 1:
			invoiceGenerationStatus = 1;
			break;
		case 2:
		case 4:
			invoiceGenerationStatus = 2;
			break;
		case 3:
			invoiceGenerationStatus = computeInvoiceGenerationStatusByTaxStatus(taxStatus);
			break;
		}
		return invoiceGenerationStatus;
	}

	/**
	 * Tax status 0, 1, 2 and 3 map to 3, 4, 5 and 10; any other tax status falls through to 0.
	 */
	private static int computeInvoiceGenerationStatusByTaxStatus(int taxStatus) {
		switch (taxStatus) {
		case 0:
			return 3;
		case 1:
			return 4;
		case 2:
			return 5;
		case 3:
			return 10;
		}
		return 0;
	}
}
