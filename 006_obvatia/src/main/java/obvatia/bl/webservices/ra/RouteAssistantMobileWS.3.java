package obvatia.bl.webservices.ra;

import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlRADownload;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControlRADownload;
import obvatia.dto.ra.CustomerDTO;
import obvatia.dto.ra.DeliveryDateDTO;
import obvatia.dto.ra.IntegrityDTO;
import obvatia.dto.ra.MobileDeviceDataDTO;
import obvatia.dto.ra.ReasonCodeDTO;
import obvatia.dto.ra.RouteDTO;
import obvatia.dto.ra.SafetyDTO;
import obvatia.dto.ra.StopDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSMobileUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

	private PDRouteControlRADownload pdRouteControlRADownload;

	private int numberOfInvoicesPerRoute;

	private boolean isAtLeastOneStopDifferentFromStatusNoInvoice;

	private int countRentLinesForGarmentPerRoute;

	private List<RouteDTO> rentLinesForGarmentRoutes;

	private int countSoilCountMethodManual;

	private int countSoilTiketLinePerRoute;

	private int settledStops;

	private int undeliveredStops;

	private List<RouteControl> routeControlList;

	private List<RouteControlRADownload> routeControlRADownloadList;

	private List<Stop> allStopsForAllRoutes = new ArrayList<>();

	protected Date minRouteDate = ABSDateUtils.getABSMaxDate();

	private long currentRouteControl_Id;

	public void updateRouteControlsFlagForRAError(List<Long> routeControlIDs, int flagStatus)
			throws ServerArchipelException {

		// An empty ID list skips the update entirely.
		if (!routeControlIDs.isEmpty()) {
			pdRouteControl.updateRouteControlsFlagForRAError(routeControlIDs, flagStatus);
		}

	}

	private void downloadActiveTrucksData(MobileDeviceDataDTO mobileDeviceDataResponse)
			throws ServerArchipelException {

		if (isActiveTrucksOnRA()) {
			writeMessage("Start loading active trucks for selected plant ", 6);
			mobileDeviceDataResponse.setActiveTruckList(pdTruck.getActiveTrucksforRA(plant.getID()));
			writeMessage("End loading active trucks for selected plant", 6);

		}
	}

	private void downloadStopActionsOrderData(MobileDeviceDataDTO mobileDeviceDataResponse)
			throws ServerArchipelException {

		if (hasRAAndroidModule) {
			writeMessage("Start loading stop action order ", 6);
			mobileDeviceDataResponse.setStopActionsOrderList(pdRAStopActionOrder.getStopActionsOrderForRA());
			writeMessage("End loading stop action order", 6);

		}
	}

	private void handleIntegrityFail(MobileDeviceDataDTO mobileDeviceDataResponse, String integrityError,
			List<RouteDTO> integrityCheckFailedRoutes) {
		// Does nothing when no routes failed. Otherwise one entry is appended to any existing
		// integrity list, listing every failed route's description.
		if (ABSCollectionsUtils.isEmpty(integrityCheckFailedRoutes)) {
			return;
		}

		String routesString = integrityCheckFailedRoutes.stream().map(RouteDTO::getRouteDescription)
				.collect(Collectors.joining(", "));

		String routeIds = integrityCheckFailedRoutes.stream().map(RouteDTO::getOriginalRouteID).map(i -> i.toString())
				.collect(Collectors.joining(", "));

		List<IntegrityDTO> integrityList = mobileDeviceDataResponse.getIntegrityList() != null
				? mobileDeviceDataResponse.getIntegrityList()
				: new ArrayList<>();
		integrityList.add(new IntegrityDTO(integrityError, routesString));

		mobileDeviceDataResponse.setIntegrityList(integrityList);

		writeError("Error: " + integrityError + " for route(s) with description: " + routesString + " rout control ids: "
				+ routeIds);
	}

	private boolean isGarmentIntegrityCheckFailed(MobileDeviceDataDTO mobileDeviceDataResponse) {
		if (ABSCollectionsUtils.isEmpty(rentLinesForGarmentRoutes)) {

			return false;
		}

		boolean hasWearerInventories = !ABSCollectionsUtils.isEmpty(mobileDeviceDataResponse.getWearersList())
				&& mobileDeviceDataResponse.getWearersList().stream()
						.anyMatch(e -> !ABSCollectionsUtils.isEmpty(e.getWearerInventoriesList()));

		// Fails only when at least one exported route has garment rent lines, and then if wearers
		// are missing, no wearer has inventories, or lockers are missing.
		return ABSCollectionsUtils.isEmpty(mobileDeviceDataResponse.getWearersList()) || !hasWearerInventories
				|| ABSCollectionsUtils.isEmpty(mobileDeviceDataResponse.getLockerList());
	}

	private void updateCustomersWithMaxWearersReached(MobileDeviceDataDTO mobileDeviceDataResponse,
			List<Long> customerIDsWithoutMaxWearersReached) {

		if (customerIDsWithoutMaxWearersReached == null || customerIDsWithoutMaxWearersReached.isEmpty()) {
			return;
		}

		List<CustomerDTO> customerList = mobileDeviceDataResponse.getCustomersList();

		for (CustomerDTO customerDTO : customerList) {
			// Every customer whose ID is absent from the list is flagged. A null or empty list
			// flags no one, because the method returns early.
			if (!customerIDsWithoutMaxWearersReached.contains(customerDTO.getId())) {
				customerDTO.setTooManyWearers(true);
			}
		}
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void stampStartDownloadTime(long routeControlId) throws ServerArchipelException {
		RouteControlRADownload routeControlRADownload = new RouteControlRADownload();
		routeControlRADownload.setRouteControlId(routeControlId);
		routeControlRADownload.setStartDownloadTimestamp(Timestamp.valueOf(LocalDateTime.now()));

		pdRouteControlRADownload.create(routeControlRADownload);
		// Relies on exportAllRoutesData having created routeControlRADownloadList first. The same
		// objects are later updated by stampEndDownloadTime, which stores the end time on the row
		// created here.
		routeControlRADownloadList.add(routeControlRADownload);
	}

	private void stampEndDownloadTime() throws ServerArchipelException {
		for (RouteControlRADownload routeControlRADownload : routeControlRADownloadList) {
			writeMessage("Stampping End DownloadTime for RouteControl ID [ "
					+ routeControlRADownload.getRouteControlId() + " ]", 1);
			routeControlRADownload.setEndDownloadTimestamp(Timestamp.valueOf(LocalDateTime.now()));

			pdRouteControlRADownload.store(routeControlRADownload);
		}
	}

	public List<RouteDTO> exportAllRoutesData(MobileDeviceDataDTO mobileDeviceDataResponse) throws Exception {

		routeControlList = pdRouteControl.getRouteControlforPDA(emp.getEmployeeNumber(), plant.getID());
		// Throws ERR_ROUTE_002 when the employee has no route controls for the plant, before any
		// download stamp is written.
		checkNoNewInformationToDownload(routeControlList);

		ListIterator<RouteControl> routeIt = null;
		int totalStopsNo = 0;
		boolean b = false;
		routeIt = routeControlList.listIterator();
		RouteControl rc = null;
		RouteDTO routeDTO = null;
		List<RouteDTO> routeDTOList = new ArrayList<RouteDTO>();
		List<StopDTO> stopDTOList = null;
		List<Stop> stopsPerRoute = null;
		rentLinesForGarmentRoutes = new ArrayList<RouteDTO>();
		List<RouteDTO> soilTicketIntegrityCheckFailedRoutes = new ArrayList<RouteDTO>();
		List<RouteDTO> invoiceIntegrityCheckFailedRoutes = new ArrayList<RouteDTO>();
		routeControlRADownloadList = new ArrayList<RouteControlRADownload>();

		while (routeIt.hasNext()) {
			rc = routeIt.next();
			this.currentRouteControl_Id = rc.getID();
			setLogRouteControlID(this.currentRouteControl_Id);
			writeMessage("Stampping Start DownloadTime for Route [ " + rc.getID() + " / "
					+ rc.getRoute().getRouteNumber() + " ]", 1);
			// Called through the proxy so the REQUIRES_NEW, committing transaction declared on
			// stampStartDownloadTime takes effect. The start stamp is then committed per route,
			// even if a later route or integrity check throws.
			runThroughProxy(this).stampStartDownloadTime(this.currentRouteControl_Id);
			if (hasKNTModuleActive) {
				// Email statuses are updated before the PDF check, so the flag written below (1
				// when a PDF is needed, else 0) reflects the updated statuses.
				pdStop.updateEmailStatusForStops(rc.getID());
				b = pdStop.hasRCStopsWithEmailStatusNeedsToCreatePDF(rc.getID());

				pdRouteControl.updateRouteControlEmailCNTUsageRpt(rc.getID(), b ? 1 : 0);
			}

			routeDTO = new RouteDTO();
			// These per-route counters must be reset before exportAllStopsPerRoute, because the
			// integrity checks below read them after that call and must see only this route's
			// values.
			this.numberOfInvoicesPerRoute = 0;
			this.isAtLeastOneStopDifferentFromStatusNoInvoice = false;
			this.countRentLinesForGarmentPerRoute = 0;
			this.countSoilCountMethodManual = 0;
			this.countSoilTiketLinePerRoute = 0;

			routeDTO.setOriginalRouteID(rc.getID());
			routeDTO.setDrivingDate(
					ABSMobileUtils.fromDateToLongForMobile(rc.getDrivingDate(), MobileAppCode.RA, getRAVersion()));
			routeDTO.setOriginalDrivingDate(ABSMobileUtils.fromDateToLongForMobile(rc.getOriginalDrivingDate(),
					MobileAppCode.RA, getRAVersion()));

			// minRouteDate starts at the maximum date and keeps the earliest driving date seen. As
			// a field, it is not reset between calls on the same instance.
			if (rc.getDrivingDate().compareTo(minRouteDate) < 0) {
				minRouteDate = rc.getDrivingDate();
			}

			routeDTO.setRouteNumber(rc.getRoute().getRouteNumber());
			if (this.hasRouteSorting) {
				routeDTO.setRouteCode(rc.getRoute().getRouteCode());
			}
			routeDTO.setRouteDescription(rc.getRoute().getDescription());
			routeDTO.setRouteManNumber(rc.getDriver().getEmployeeNumber());
			routeDTO.setRouteManName(rc.getDriver().getName());
			routeDTO.setTruckCode(rc.getTruck().getCode());
			routeDTO.setTruckDescription(rc.getTruck().getDescription());

			routeDTO.setPreBillAmount(rc.getTotalCodPreBilled() + rc.getTotalChargePreBilled());
			routeDTO.setTotalAdjustments(rc.getTotalChargePlusAdj() + rc.getTotalCodPlusAdj()
					+ rc.getTotalChargeMinusAdj() + rc.getTotalCodMinusAdj());
			routeDTO.setTotalUndelivered(rc.getTotalChargeUndelivered() + rc.getTotalCodUndelivered());
			routeDTO.setPayThisAmount(rc.getTotalChargePayThisAmnt() + rc.getTotalCodPayThisAmnt());
			routeDTO.setTotalCollectionsCharge(rc.getTotalChargeCollections() + rc.getTotalCashCollected());
			routeDTO.setVoucherAmount(rc.getVoucherAmount());
			routeDTO.setParking(rc.getExpenseparking());
			routeDTO.setTolls(rc.getExpensetolls());
			routeDTO.setFuel(rc.getExpensefuel());
			routeDTO.setRepair(rc.getExpenserepair());
			routeDTO.setFood(rc.getExpensefood());
			routeDTO.setLodging(rc.getExpenselodging());

			if (rc.getRouteExtraInfo() != null) {
				routeDTO.setPaymentCollectionConf(rc.getRouteExtraInfo().getPaymentCollectionConfirm());
			}

			routeDTO.setStartMileage(pdRouteControl.getMileagePrevDay(rc.getTruck().getCode(), rc.getDrivingDate()));

			stopsPerRoute = pdStop.loadStopInfoForHHT(rc, true, this.hasModuleNav());

			// Accumulates stops across all routes, including routes later skipped by the integrity
			// checks. Nothing here clears it.
			allStopsForAllRoutes.addAll(stopsPerRoute);

			totalStopsNo = stopsPerRoute.isEmpty() ? 0 : stopsPerRoute.size();
			routeDTO.setTotalStops(totalStopsNo);

			// get Settled/Undelivered stops
			this.settledStops = 0;
			this.undeliveredStops = 0;
			determineSettledAndUndeliveredStops(stopsPerRoute);
			routeDTO.setSettledStops(this.settledStops);
			routeDTO.setUndeliveredStops(this.undeliveredStops);

			// prepare log text
			writeMessage("Export Route " + rc.getRoute().getRouteNumber()
					+ (this.hasRouteSorting ? " with code " + routeDTO.getRouteCode() : " ")
					+ sdftLogUS.format(rc.getDrivingDate()));
			writeMessage("Route has " + totalStopsNo + " stops ");

			writeMessage("Start loading stops", 6);
			stopDTOList = exportAllStopsPerRoute(stopsPerRoute, rc);

			if (isDataIntegrityChecks) {

				if (this.countSoilCountMethodManual > 0 && this.countSoilTiketLinePerRoute == 0) {
					soilTicketIntegrityCheckFailedRoutes.add(routeDTO);
					writeMessage("Error: ERR_INTEGRITY_SOIL_TICKETS for route with description: "
							+ routeDTO.getRouteDescription(), 6);
					// A failing route is skipped and left out of routeDTOList, but its start
					// download stamp is already committed and it stays in
					// routeControlRADownloadList. The soil ticket check runs first, so a route
					// failing both checks is reported only under ERR_INTEGRITY_SOIL_TICKETS.
					continue;
				} else if (!this.isAtLeastOneStopDifferentFromStatusNoInvoice || this.numberOfInvoicesPerRoute == 0) {
					invoiceIntegrityCheckFailedRoutes.add(routeDTO);
					writeMessage(
							"Error: ERR_INTEGRITY_INVOICES for route with description: " + routeDTO.getRouteDescription(),
							6);
					continue;
				} else {
					// Only routes that passed both integrity checks are remembered for the later
					// garment integrity check.
					if (this.countRentLinesForGarmentPerRoute > 0) {
						rentLinesForGarmentRoutes.add(routeDTO);
					}
				}
			}

			// stopList and safetyList are left unset rather than set to an empty list when there
			// is nothing to send.
			if (stopDTOList != null && !stopDTOList.isEmpty()) {
				routeDTO.setStopList(stopDTOList);
			}
			writeMessage("End loading stops", 6);

			writeMessage("Start loading safetys", 6);
			List<SafetyDTO> safetyDTOList = exportSafetyChecksPerRoute(rc);
			if (safetyDTOList != null && !safetyDTOList.isEmpty()) {
				routeDTO.setSafetyList(safetyDTOList);
			}
			writeMessage("End loading safetys", 6);

			if (this.isShowAccountability()) {
				writeMessage("Start loading wearerAccountability", 6);

				// customerIDList is null when the route produced no stop list, and that null is
				// passed on to the wearer lookup.
				List<Long> customerIDList = stopDTOList != null
						? stopDTOList.stream().map(StopDTO::getCustomerID).collect(Collectors.toList())
						: null;
				RAMobileGarmentOrdering raGarmentOrdering = Main.getBean(RAMobileGarmentOrdering.class);
				// Version and max-wearer settings are copied onto the fetched bean before it
				// filters the customers.
				raGarmentOrdering.versionPDA = this.versionPDA;
				raGarmentOrdering.setMaxWearersPDA(getMaxWearersPDA());
				
				customerIDList = raGarmentOrdering.getCustomerListWithMaxPermittedNumberOfWearers(customerIDList,rc.getDrivingDate());
				
				List<DeliveryDateDTO> wearerAccountabilityList = pdWearerAccountabilityHist.getWearerAccoutabilityHistForRa(
								customerIDList, this.raShowAccForLastXDays,
								rc.getDrivingDate(),
								getRAVersion());

				if (wearerAccountabilityList != null && !wearerAccountabilityList.isEmpty()) {
					routeDTO.setWearerAccountabilityList(wearerAccountabilityList);
				}
				writeMessage("End loading wearerAccountability");
			}

			routeDTOList.add(routeDTO);

		}// END WHILE

		if (isDataIntegrityChecks) {
			handleIntegrityFail(mobileDeviceDataResponse, "ERR_INTEGRITY_SOIL_TICKETS", soilTicketIntegrityCheckFailedRoutes);
			handleIntegrityFail(mobileDeviceDataResponse, "ERR_INTEGRITY_INVOICES", invoiceIntegrityCheckFailedRoutes);
			// Checked again after filtering, so if every route failed integrity, ERR_ROUTE_002 is
			// thrown. The integrity errors have already been added to the response at that point.
			checkNoNewInformationToDownload(routeDTOList);
		}

		return routeDTOList;
	}

	private void checkNoNewInformationToDownload(List<?> routeList) throws WebServicesException {
		if (ABSCollectionsUtils.isEmpty(routeList)) {
			writeMessage("No new information to download to PDA with code "
					+ ((mobileDevice != null) ? mobileDevice.getCode() : -1) + " for employee number "
					+ emp.getEmployeeNumber());
			throw new WebServicesException("ERR_ROUTE_002");
		}

	}

	private void determineSettledAndUndeliveredStops(List stopsPerRoute) {
		Iterator it = stopsPerRoute.iterator();
		Stop stop = null;
		while (it.hasNext()) {
			stop = (Stop) it.next();
			// Only stops with a departure time are counted: settled when there is no reason code,
			// undelivered when there is one. Null stops and stops not yet departed count as
			// neither.
			if ((stop != null) && (stop.getDepartureTime() != null) && (stop.getReasonCode() == null)) {
				this.settledStops += 1;
			} else if ((stop != null) && (stop.getDepartureTime() != null) && (stop.getReasonCode() != null)) {
				this.undeliveredStops += 1;
			}
		}
	}

	public List<ReasonCodeDTO> exportAllReasonCodesData() {

		List<ReasonCodeDTO> adjustmentReasonDTOList = new ArrayList<ReasonCodeDTO>(); // dto format
		List<ReasonCode> reasonCodes = new ArrayList<ReasonCode>();
		List<GainLostReason> gainLostReasons = new ArrayList<GainLostReason>();

		// A failure in either load is logged and leaves that list empty, so the other kind of
		// reason is still exported. Both failures log the same message.
		try {
			reasonCodes = pdReasonCode.getAllReasonCodesForPDA();
		} catch (Exception ex) {
			writeError("Error on loading Reason Codes", ex);
		}
		try {
			gainLostReasons = pdGainLostReason.getAllGainLostReasonCodesForPDA();
		} catch (Exception ex) {
			writeError("Error on loading Reason Codes", ex);
		}

		for (ReasonCode rc : reasonCodes) {
			ReasonCodeDTO reasonCode = new ReasonCodeDTO();
			boolean undelivReason = false;
			// With settlement active, a reason counts as undeliverable only when its invoice
			// adjustment is 1. Otherwise the customer-undelivered flag decides.
			if (isSettlementActive()) {
				undelivReason = (rc.getInvoiceAdjustment() == 1);
			} else {
				undelivReason = rc.isCustomerUndelivered();
			}
			reasonCode.setReasonCode_ID(rc.getID());
			reasonCode.setCode(rc.getCode());
			reasonCode.setDescription(getDescriptionToExport(rc, session.getCurrentLanguage()));
			reasonCode.setUndeliverableReason(String.valueOf(undelivReason));
			reasonCode.setInventoryReason(String.valueOf(rc.isGarmentReason() || rc.isLinenReason()));
			// Loss charge is always sent as "false" for reason codes.
			reasonCode.setLossChargeReason((String.valueOf(false)));
			reasonCode.setBillingReason(String.valueOf(rc.isAffectCurrentInvoice()));
			reasonCode.setOrderingReason(String.valueOf(rc.isLinenReason() && rc.getInventoryTrigger() != 0));
			reasonCode.setUndeliverableOption(
					(rc.getInvoiceAdjustment() == 1) ? rc.getCancelInvoice() : 0);
			reasonCode.setFirstIssueReason(rc.isFirstIssue());
			reasonCode.setByPassCustomerInsurance(rc.isBypassInsuranceOnRA());
			reasonCode.setNoScanDelivery(rc.isNoScanDelivery());
			adjustmentReasonDTOList.add(reasonCode);
		}

		// Gain/lost reasons share the list with reason codes, and their text flags use "N" instead
		// of "true"/"false". For example, gain/lost ID 12 is sent as -12.
		for (GainLostReason gainLostReason : gainLostReasons) {
			ReasonCodeDTO reasonCode = new ReasonCodeDTO();

			// gain/lost reasons are exported with negated IDs
			reasonCode.setReasonCode_ID(gainLostReason.getID() * -1L);
			reasonCode.setCode(gainLostReason.getCode());
			reasonCode.setDescription(getDescriptionToExport(gainLostReason, session.getCurrentLanguage()));
			reasonCode.setUndeliverableReason(String.valueOf("N"));
			reasonCode.setInventoryReason(String.valueOf("N"));
			reasonCode.setLossChargeReason((String.valueOf("N")));
			reasonCode.setBillingReason(String.valueOf("N"));
			reasonCode.setOrderingReason(String.valueOf("N"));
			reasonCode.setUndeliverableOption(0);
			reasonCode.setFirstIssueReason(false);
			// Anything that is not a gain reason is sent as "L".
			reasonCode.setGainLostReason(gainLostReason.isGainReason() ? "G" : "L");
			adjustmentReasonDTOList.add(reasonCode);
		}
		return adjustmentReasonDTOList;

	}

}
