package obvatia.bl.webservices.ra;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.delivery.DeliveryOrPickUp;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSMobileUtils;

import java.sql.Date;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype-scoped service that applies uploaded route transactions to route controls. Type 100 is
 * start-route and 101 is end-route. With combined route logistics, each transaction also goes to
 * the virtual route controls of its route.
 */
@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

	private ServerSessionMgr serverSessionMgr;

	private List<RouteControl> routeControlList;

	/**
	 * Drops transactions already uploaded, matched by route IDs, device transaction IDs, creation
	 * timestamps and RA version. A null or empty input gives an empty list. Matching relies on
	 * TransactionDTO.equals through contains.
	 */
	private List<TransactionDTO> getTransactionListToBeProcessed(List<TransactionDTO> transactionList)
			throws ServerArchipelException {
		if (transactionList == null || transactionList.isEmpty()) {
			return Collections.emptyList();
		}

		Set<Long> routeIDs = new HashSet<>();
		Set<Long> deviceTransactionIDs = new HashSet<>();
		Set<Long> creationTimestamps = new HashSet<>();

		for (TransactionDTO transaction : transactionList) {
			routeIDs.add(transaction.getRouteID());
			deviceTransactionIDs.add(transaction.getTransactionDtoID());
			creationTimestamps.add(transaction.getCreationTimestamp());
		}

		if (routeIDs.isEmpty() || deviceTransactionIDs.isEmpty() || creationTimestamps.isEmpty()) {
			return transactionList;
		}

		List<TransactionDTO> transactionsAlreadyUploaded = pdRouteTransaction.getTransactionsAlreadyUploaded(routeIDs,
				deviceTransactionIDs, creationTimestamps, getRAVersion());

		// When nothing was uploaded before, the same list instance is returned; otherwise a new
		// filtered list is built.
		return transactionsAlreadyUploaded.isEmpty() ? transactionList
				: transactionList.stream()
						.filter(Predicate.not(transaction -> transactionsAlreadyUploaded.contains(transaction)))
						.collect(Collectors.toList());
	}

	/**
	 * Each distinct route ID is queried once, in order of first appearance.
	 */
	private List<Long> getAlreadySettledRouteList(List<TransactionDTO> transList) throws ServerArchipelException {
		List<Long> routeControlIDs = transList.stream().map(TransactionDTO::getRouteID).distinct()
				.collect(Collectors.toList());
		List<Long> alreadySettledRouteControlIds = new ArrayList<>();
		for (Long routeControlID : routeControlIDs) {
			if (pdRouteControl.isRouteControlSettled(routeControlID)) {
				alreadySettledRouteControlIds.add(routeControlID);
			}
		}
		return alreadySettledRouteControlIds;
	}

	/**
	 * Fire-and-forget: the caller does not wait, and failures are only logged. The worker runs in
	 * a nested dummy session derived from this one. The finally block ends that session even when
	 * export fails.
	 */
	private void emailInvoices(List<InvoiceHeader> invoicesToBeEmailed, Plant plant, RALogFile ralogFile) {
		Runnable task = () -> {
			try {
				Session ds = serverSessionMgr.createNewDummySessionFromSession(session);
				ServerSessionMgr.startNestedSession(ds);
				ExportAndSendInvoicesForRA sendInvoicesProcess = Main.getBean(ExportAndSendInvoicesForRA.class);
				sendInvoicesProcess.initialize(invoicesToBeEmailed, plant, ralogFile);
				sendInvoicesProcess.exportAndEmailInvoices();
			} catch (Exception ex) {
				writeError("Error sending emails on upload! " + ex.getMessage(), ex);
			} finally {
				ServerSessionMgr.endNestedSession();
			}
		};

		Thread thread = new Thread(task);
		thread.start();
	}

	/**
	 * Transactions are applied in list order. Any failure aborts the rest and is rethrown as
	 * WebServicesException "999". msgError names the last stage reached and carries over between
	 * transactions.
	 */
	public void processRouteTransactions(List<TransactionDTO> allRouteTrans, String appVersion) throws Exception {
		if (allRouteTrans == null || allRouteTrans.isEmpty()) {
			writeMessage("No Route Transactions found to import!");
			return;
		}
		String msgError = "";
		try {

			ListIterator routeTransIt = allRouteTrans.listIterator();
			TransactionDTO transDTO = null;
			writeMessage("START processing Route Transactions ");

			while (routeTransIt.hasNext()) {
				transDTO = (TransactionDTO) routeTransIt.next();
				// A null route ID throws here and aborts the whole upload.
				RouteControl rc = new RouteControl(transDTO.getRouteID().longValue());
				pdRouteControl.loadInfo(rc);
				boolean updateRt = true;
				List<RouteControl> routeControls = new ArrayList<>();
				routeControls.add(rc);

				// Virtual route controls are appended after the main one, so index 0 stays the
				// main route control.
				if (hasCombinedRouteLogistics) {
					getVirtualRoutesControls(rc, routeControls);
				}

				msgError = processTransactionsByRouteTransactionsTypes(appVersion, msgError, transDTO, routeControls,
						updateRt);

			}
		} catch (RuntimeException re) {
			writeError("Error occurred on upload while processing Route Transactions. " + msgError, re);
			throw new WebServicesException("999", re);
		} catch (Exception e) {
			writeError("Error occurred on upload while processing Route Transactions. " + msgError, e);
			throw new WebServicesException("999", e);
		} finally {
			writeMessage("END processing Route Transactions");
		}
	}

	private void getVirtualRoutesControls(RouteControl rc, List<RouteControl> routeControls)
			throws ServerArchipelException {
		List<Long> virtualRouteControlsIds = pdRouteControl.getVirtualRouteControlsIDsList(rc.getID());
		for (Long virtualRouteID : virtualRouteControlsIds) {
			RouteControl routeControl = new RouteControl(virtualRouteID.longValue());
			pdRouteControl.loadInfo(routeControl);
			routeControls.add(routeControl);
		}
	}

	/**
	 * The first element must be the main route control. Types other than 100 and 101 are ignored
	 * and msgError is returned unchanged.
	 */
	public String processTransactionsByRouteTransactionsTypes(String appVersion, String msgError,
			TransactionDTO transDTO, List<RouteControl> routeControlList, boolean updateRt)
			throws ServerArchipelException {
		RouteControl mainRC = routeControlList.get(0);
		if (transDTO.getType().intValue() == 100) {
			msgError = processStartRouteTransaction(appVersion, msgError, transDTO, routeControlList, updateRt);

		} else if (transDTO.getType().intValue() == 101) {
			msgError = processEndRouteTransaction(msgError, transDTO, routeControlList, updateRt, mainRC);
		}
		return msgError;
	}

	private String processEndRouteTransaction(String msgError, TransactionDTO transDTO,
			List<RouteControl> routeControlList, boolean updateRt, RouteControl mainRC) throws ServerArchipelException {
		for (RouteControl rc : routeControlList) {

			writeMessage("For RouteControlID " + rc.getID() + "  process ROUTE_TRANSACTION_END_ROUTE transaction!");

			setRouteControlInfoForEndRoute(transDTO, rc);
			pdRouteControl.store(rc);
			writeMessage("Stored route: routecontrol ID =  " + rc.getID() + " ReturnTime = "
					+ String.valueOf(rc.getReturnTime()) + " EndMileage = " + rc.getEndMileage());
			msgError = "Process straight even exchage error ";

			// Runs when settlement is off, or when it is on and PDA deliveries and pick-ups are
			// enabled.
			if (!isSettlementActive() || (isSettlementActive() && hasPDADelPickUp())) {
				this.writeMessage("Start - Processing StraightEvenReturn/Deliveries and PickUps", 6);
				processStraightEvenReturnOrDeliveriesAndPickUpsForEndRoute(rc);
			}

			// Only for virtual route controls, and always on the main route control's ID. The main
			// route control itself is skipped.
			if (rc.getID() != mainRC.getID() && hasMatTransport()) {
				processRouteControlContainers(mainRC.getID());
			}

			createOrUpdateRouteTransactionForRouteCheckIn(msgError, transDTO, rc.getID(), updateRt);
		}

		return msgError;
	}

	private String processStartRouteTransaction(String appVersion, String msgError, TransactionDTO transDTO,
			List<RouteControl> routeControlList, boolean updateRt) throws ServerArchipelException {
		for (RouteControl rc : routeControlList) {

			// Kept so the device's driving date can be reverted if it would clash with another
			// route control.
			Date drivingDate = rc.getDrivingDate();

			writeMessage("For RouteControlID " + rc.getID() + "  process ROUTE_TRANSACTION_START_ROUTE transaction!");

			rc.setStartTime(getTimeValue(transDTO.getLongDate1()));
			rc.setStartMileage(transDTO.getDouble1());

			// The major version is the first dot-separated part, e.g. "3.12.1" gives 3. A
			// non-numeric first part throws NumberFormatException.
			String[] parts = appVersion.split("\\.");
			// The device's driving date is taken only when it is sent and raChangesRcDrivingDate
			// is 0.
			if (transDTO.getLongDate2() != null && raChangesRcDrivingDate == 0) {
				rc.setDrivingDate(
						ABSMobileUtils.fromLongLocalDateToDateForMobile(transDTO.getLongDate2(), MobileAppCode.RA, getRAVersion()));
			}
			int majorVersionApp = Integer.parseInt(parts[0]);
			rc.setRaandroidversion(majorVersionApp);
			if (isActiveTrucksOnRA() && transDTO.getString2() != null) {
				rc.setTruck(new Truck());
				rc.getTruck().setCode(transDTO.getString2());
			}

			msgError = "Storing routecontrol error";

			// Checked after the date may have changed. On a clash the original date is restored
			// before storing, and the start transaction records an error message.
			boolean existsRouteControl = pdRouteControl.existsDifferentRouteControlForRouteAndDrivingDate(rc.getID(),
					rc.getRoute().getID(), rc.getDrivingDate());
			if (existsRouteControl) {
				rc.setDrivingDate(drivingDate);
				pdRouteControl.store(rc);
			} else {
				pdRouteControl.store(rc);
			}
			writeMessage("Store route: routecontrol ID =  " + rc.getID() + " StartTime = "
					+ String.valueOf(rc.getStartTime()) + " StartMileage = " + rc.getStartMileage());

			setRouteTransactionInfoForRouteCheckInScreen(msgError, transDTO, rc.getID(), updateRt, existsRouteControl);

		}

		return msgError;
	}

	private void processRouteControlContainers(long routeControlID) throws ServerArchipelException {

		RAMobileMatCarryUnit raMobileMatCarryUnit = Main.getBean(RAMobileMatCarryUnit.class);
		raMobileMatCarryUnit.initLogFilePlantAndSettings(getPlant(), getRaLog());
		raMobileMatCarryUnit.versionPDA = this.versionPDA;
		raMobileMatCarryUnit.setMobileDevice(mobileDevice);
		raMobileMatCarryUnit.processRouteControlContainers(routeControlID);
	}

	/**
	 * Only with the route check-in screen. An existing end-route transaction is stored when
	 * updateRt is true; otherwise a new one is created. A save failure is logged, not rethrown, so
	 * the route control stays stored.
	 */
	private void createOrUpdateRouteTransactionForRouteCheckIn(String msgError, TransactionDTO transDTO,
			long routeControlID, boolean updateRt) throws ServerArchipelException {
		if (useRouteCheckInScreen) {
			RouteTransaction rt = pdRouteTransaction.getRouteTansactionForRouteControl(101, routeControlID);
			if (rt == null) {
				rt = new RouteTransaction();
				updateRt = false;
			}
			setRouteTransactionInfoForEndRoute(transDTO, rt);

			try {
				if (updateRt) {
					pdRouteTransaction.store(rt);
				} else {
					pdRouteTransaction.create(rt);
				}

			} catch (Exception ex) {

				writeError(
						"Error occurred while creating RouteTransaction for ROUTE_TRANSACTION_END_ROUTE transactiontype "
								+ msgError,
						ex);
			}
		}
	}

	/**
	 * Return date and time come from LongDate1. Without settlement, the return date is replaced:
	 * the driving date if start time is at or before return time, else the next day. For example,
	 * start 22:00 and return 02:00 gives driving date plus 1.
	 */
	public void setRouteControlInfoForEndRoute(TransactionDTO transDTO, RouteControl rc)
			throws ServerArchipelException {

		rc.setReturnDate(ABSMobileUtils.fromLongLocalDateTimeToDateForMobile(transDTO.getLongDate1(), MobileAppCode.RA, getRAVersion()));
		rc.setReturnTime(getTimeValue(transDTO.getLongDate1()));

		rc.setEndMileage(transDTO.getDouble1());

		setExpensesForEndRoute(transDTO, rc);

		// Needs a truck and plant on the route control.
		pdTruck.updateTruckMileage(rc.getTruck().getCode(), rc.getPlant().getID(), rc.getEndMileage());

		if (!settlementActive) {

			if (rc.getReturnTime() != null && ABSDateUtils.compareTimes(rc.getStartTime(), rc.getReturnTime()) <= 0) {
				rc.setReturnDate(rc.getDrivingDate());
			} else {
				rc.setReturnDate(ABSDateUtils.getDatePlusDays(rc.getDrivingDate(), 1));
			}

		}

		rc.setPocketPCStatus(2);

		if (hasKNTModuleActive) {
			boolean b = pdStop.hasRCStopsWithEmailStatusNeedsToCreatePDF(rc.getID());
			rc.setEmailStatusCNTUsageRPT(b ? 1 : 0);
		}

	}

	/**
	 * Double2 to Double8 are copied only when present, so an updated transaction keeps its earlier
	 * values for absent fields.
	 */
	public void setRouteTransactionInfoForEndRoute(TransactionDTO transDTO, RouteTransaction rt) {
		rt.setRouteTransactionType(new RouteTransactionType(101L));
		rt.setRouteControl(new RouteControl(transDTO.getRouteID().longValue()));
		rt.setMobileDevice(mobileDevice);
		rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
		rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
		rt.setImportedTimestamp(LocalDateTime.now());
		rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());
		rt.setApprovalStatus(1);
		rt.setApprovalTimestamp(LocalDateTime.now());
		rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
		rt.setDateValue1(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate1(), MobileAppCode.RA, getRAVersion()));
		rt.setDoubleValue1(transDTO.getDouble1());

		if (transDTO.getDouble2() != null) {
			rt.setDoubleValue2(transDTO.getDouble2());
		}

		if (transDTO.getDouble3() != null) {
			rt.setDoubleValue3(transDTO.getDouble3());
		}

		if (transDTO.getDouble4() != null) {
			rt.setDoubleValue4(transDTO.getDouble4());
		}

		if (transDTO.getDouble5() != null) {
			rt.setDoubleValue5(transDTO.getDouble5());
		}

		if (transDTO.getDouble6() != null) {
			rt.setDoubleValue6(transDTO.getDouble6());
		}

		if (transDTO.getDouble7() != null) {
			rt.setDoubleValue7(transDTO.getDouble7());
		}

		if (transDTO.getDouble8() != null) {
			rt.setDoubleValue8(transDTO.getDouble8());
		}

	}

	/**
	 * Soil count update flags are cleared before the bulk update. With mat transport, processing
	 * is left to container handling. Errors are logged and swallowed so the end-route flow
	 * continues.
	 */
	public void processStraightEvenReturnOrDeliveriesAndPickUpsForEndRoute(RouteControl rc) {

		try {
			ArrayList<DeliveryOrPickUp> srList = straightEvenReturnProcessing.getAllDeliveriesAndPickUps(rc, -1L, -1L,
					true, true, false, null);

			removeUpdateFlagForSoilCountLines(srList);

			straightEvenReturnProcessing.updateAllDeliveriesAndPickUps(rc, srList, true);
			if (!hasMatTransport()) {
				straightEvenReturnProcessing.processDeliveriesAndPickUps(rc, srList, false);
			}

			this.writeMessage("End - Processing StraightEvenReturn/Deliveries and PickUps", 6);

		} catch (ServerArchipelException ex) {
			this.writeError("Error on processing StraightEvenReturn/Deliveries and PickUps", ex);
		} catch (Exception e) {

			this.writeError("Error on processing StraightEvenReturn/Deliveries and PickUps", e);
		}

	}

	/**
	 * Absent expense fields leave the route control's current values.
	 */
	public void setExpensesForEndRoute(TransactionDTO transDTO, RouteControl rc) {

		if (transDTO.getDouble2() != null) {
			rc.setExpenseparking(transDTO.getDouble2());
		}
		if (transDTO.getDouble3() != null) {
			rc.setExpensetolls(transDTO.getDouble3());
		}
		if (transDTO.getDouble4() != null) {
			rc.setExpensefuel(transDTO.getDouble4());
		}
		if (transDTO.getDouble5() != null) {
			rc.setExpenserepair(transDTO.getDouble5());
		}
		if (transDTO.getDouble6() != null) {
			rc.setExpensefood(transDTO.getDouble6());
		}
		if (transDTO.getDouble7() != null) {
			rc.setExpenselodging(transDTO.getDouble7());
		}
		if (transDTO.getDouble8() != null) {
			rc.setVoucherAmount(transDTO.getDouble8());
		}

		// A relief driver is set only when both Long1, the employee ID, and Long2, the employee
		// number, are positive.
		if (transDTO.getLong2() != null && transDTO.getLong2() > 0L && transDTO.getLong1() != null
				&& transDTO.getLong1() > 0L) {
			rc.setReliefDriver(true);
			Employee e = new Employee(transDTO.getLong1().longValue());
			e.setEmployeeNumber(transDTO.getLong2());
			rc.setDriver(e);
		}

	}

	/**
	 * Creates or updates the start-route transaction for the check-in screen. When another route
	 * control already exists for the route and date, the transaction carries the
	 * errorSaveRouteControl message. A save failure is logged, not rethrown.
	 */
	public void setRouteTransactionInfoForRouteCheckInScreen(String msgError, TransactionDTO transDTO,
			long routeControlID, boolean updateRt, boolean existsRouteControl) throws ServerArchipelException {
		if (useRouteCheckInScreen) {
			RouteTransaction rt = pdRouteTransaction.getRouteTansactionForRouteControl(100, routeControlID);
			if (rt == null) {
				rt = new RouteTransaction();
				updateRt = false;
			}
			rt.setRouteTransactionType(new RouteTransactionType(100L));
			rt.setRouteControl(new RouteControl(routeControlID));
			rt.setMobileDevice(mobileDevice);
			rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
			rt.setPdaCreationTimestamp(
					ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
			rt.setImportedTimestamp(LocalDateTime.now());
			rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());
			rt.setApprovalStatus(1);
			rt.setApprovalTimestamp(LocalDateTime.now());
			rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
			rt.setDateValue1(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate1(), MobileAppCode.RA, getRAVersion()));
			rt.setDoubleValue1(transDTO.getDouble1());
			if (transDTO.getLongDate2() != null) {
				rt.setDateValue2(
						ABSMobileUtils.fromLongToLocalDateTimeNoTimeForMobile(transDTO.getLongDate2(), MobileAppCode.RA, getRAVersion()));
			}
			rt.setStringValue2(transDTO.getString2());
			if (existsRouteControl) {
				rt.setProcessErrorMessage(res.getString("errorSaveRouteControl"));
			}

			try {
				if (updateRt) {
					pdRouteTransaction.store(rt);
				} else {
					pdRouteTransaction.create(rt);
				}
			} catch (Exception ex) {

				writeError(
						"Error occurred while creating RouteTransaction for ROUTE_TRANSACTION_START_ROUTE transactiontype "
								+ msgError,
						ex);
			}

		}
	}

}
