package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.Time;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {

	private ABSResourceBundle res;
	/**
	 * Captured once when the bean is created. Prototype scope gives each generator its own
	 * instance, so the session is the one current at creation time.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();
	private HelperService helperService;
	private BillingService billingService;
	private PDDepartment pdDepartment;
	private PDDistributionPoint pdDistributionPoint;
	private PDStandardDelivery pdStandardDelivery;
	private PDPackingNote pdPackingNote;
	private PDPlantDepartment pdPlantDepartment;
	private PDRoute pdRoute;
	private PDRouteStop pdRouteStop;
	private PDStop pdStop;
	private PDRouteControl pdRouteControl;
	private PDLanguage pdLanguage;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private boolean hasCustomerPackingNote;
	private boolean hasUniqueItemServiceModule;
	private boolean generatePrePackingNotes;

	private ArrayList<String> dvToBeUpdated;

	private PlantDepartment defPlantDepart;

	private HashMap<Long, DistributionPoint> hashDistribPoint = new HashMap<>();

	/** Returns the stop delivery point if not null otherwise returns route stop
	 * delivery point */
	private long getStopDeliveryPoint(RouteStop routeStop,
		Stop stop,
		boolean checkDeliveryPoint) {
		// -1 means no delivery point. When checkDeliveryPoint is false, the result is always -1.
		long deliveryPointID = -1;
		if (checkDeliveryPoint && stop != null && stop.getDeliveryPoint() != null)
			deliveryPointID = stop.getDeliveryPoint().getID();
		// The route stop is consulted only when the stop gave no delivery point.
		if (checkDeliveryPoint && deliveryPointID < 0 && routeStop != null
			&& routeStop.getDeliveryPoint() != null)
			deliveryPointID = routeStop.getDeliveryPoint().getID();
		return deliveryPointID;
	}

	private boolean hasDaysPriorToDeltoGenPacN() {
		boolean daysPriorToDeltoGenPacN = false;
		try {
			daysPriorToDeltoGenPacN =
				systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit()
					.getPlant(),
					"DAYSPRIORTODELTOGENPACN");
		} catch (Exception e) {
			// Any failure reading the setting is only logged, and the setting counts as false.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return daysPriorToDeltoGenPacN;
	}

	/** returns true if the delivery date is bigger than current date +
	 * number of days before. */
	private boolean isStandardDeliveryDaysPriorDelayed(ProxyCallbackProgressListener proxyPL,
		Date deliveryDate,
		StandardDelivery stdDelivery) {
		// The check only applies when a positive number of days is configured. With delivery on
		// the 10th and 3 days, the threshold is the 7th. If today is the 5th, the threshold is
		// still ahead, so the note is not yet due and the method returns true.
		if (stdDelivery.getMaxDaysBeforeToGenPackN() > 0) {
			Date currentDate = Date.valueOf(LocalDate.now());
			if (ABSDateUtils.compareSQLDates(
				ABSDateUtils.getDatePlusDays(deliveryDate,
					-stdDelivery.getMaxDaysBeforeToGenPackN()),
				currentDate) > 0) {
				// The progress bar advances for the skipped delivery, so the totals still add up.
				proxyPL.incrementSubUnitsBar();
				return true;
			}
		}
		return false;
	}

	private PackingNote createBulkPackingNote(ProxyCallbackProgressListener proxyPL,
		Customer customer,
		BusinessUnit processBU,
		Date deliveryDate,
		Time packDeadlineDate,
		Date productionDate,
		Stop stop) throws ServerArchipelException {
		PackingNote packNote;
		PlantDepartment plantDepartment;
		// attach to bulk department
		long depID = pdDepartment.getBulkDepartmentOfCustomer(customer.getID());
		// -1 signals that the customer has no bulk department.
		if (depID == -1)
			throw new ServerArchipelException(res.getString("msgNoBulkDepartment"));
		long dipID = pdDistributionPoint.getFirstDistributionPointOfDepartment(depID, true);
		DistributionPoint dip = new DistributionPoint(dipID);
		pdDistributionPoint.loadInfo(dip);
		pdDistributionPoint.loadRelatedInfo(dip);

		pdLanguage.loadInfo(dip.getDepartment().getCustomer().getLanguage());
		// reuse a not invoiced packing note if there is one
		packNote = pdPackingNote.getNotInvoicedPackingNote(dip.getID(),
			deliveryDate,
			6);
		// A reused note is returned unchanged. Route, stop and pre-packing status are not
		// recomputed for it.
		if (packNote != null) {
			proxyPL.setMessage("\t" + res.getString("_Reuse_bulk_packing_note") + " "
				+ packNote.getNoteNumber());
			return packNote;
		}
		// Loaded on first use and then cached for the lifetime of this instance.
		if (defPlantDepart == null)
			defPlantDepart =
				pdPlantDepartment.getDefaultPlantDepartment(processBU.getPlant()
					.getID());
		plantDepartment = defPlantDepart;
		DTOPackingNoteFound dtoPackingNoteFound = new DTOPackingNoteFound();
		dtoPackingNoteFound.setDistributionPointID(dip.getID());
		dtoPackingNoteFound.setDeliveryDate(deliveryDate);
		dtoPackingNoteFound.setOrigin(6);
		dtoPackingNoteFound.setPlantDepartmentID(plantDepartment.getID());
		dtoPackingNoteFound.setProcessingBusinessUnitID(processBU.getID());
		dtoPackingNoteFound.setFilterForInternalBU(false);
		// Returns null when a matching packing note already exists, so callers must handle a null
		// result.
		if (pdPackingNote.isPackingNoteFound(dtoPackingNoteFound)) {
			return null;
		}
		packNote = setFieldsForPackingNote(processBU,
			deliveryDate,
			packDeadlineDate,
			productionDate,
			dip,
			plantDepartment);
		// Sets the status and reductionFactor for the generated PackingNotes when
		// pre-packing notes are generated
		if (generatePrePackingNotes) {
			// Linen reduction is read for the first distribution point of the bulk department,
			// with argument 1.
			int standardDeliveryLinenReduction =
				pdStandardDelivery.getLinenReduction(dipID, 1);
			computeStatusAndReduceFactorForPrePackingNotes(packNote,
				customer.getLinenReduceFactor(),
				standardDeliveryLinenReduction);
		}
		// The stop is resolved in this order: a route stop for the delivery point, then one
		// searched with -2, then that route's control for the date. When there is no route
		// control, the customer's stop for the date is used directly.
		if (stop == null) {
			RouteStop rs = pdRouteStop.getRouteStopForCustomerForDate(customer.getID(),
				deliveryDate,
				dip.getDeliveryPoint()
					.getID(),
				processBU.getID());
			// Fall back to a route stop searched with delivery point -2
			if (rs == null)
				rs = pdRouteStop.getRouteStopForCustomerForDate(customer.getID(),
					deliveryDate,
					-2L,
					processBU.getID());
			Route route = rs == null ? null : rs.getRoute();
			RouteControl routeControl = null;
			if (route != null) {
				routeControl =
					pdRouteControl.getRouteControlForRouteAndDate(route.getID(), deliveryDate);
			}
			if (routeControl != null) {
				stop = billingService.getStopForRouteControlAndCustomer(customer, routeControl, rs);
			} else {
				stop = pdStop.getStopForCustomerForDate(customer.getID(), deliveryDate);
				if (stop != null) {
					pdRouteControl.loadInfo(stop.getRouteControl());
					pdRoute.loadInfo(stop.getRouteControl().getRoute());
				}
			}
		}
		// Whichever way the stop was found, its route control and route are loaded before being
		// copied onto the note.
		if (stop != null) {
			pdStop.loadInfo(stop);
			pdRouteControl.loadInfo(stop.getRouteControl());
			pdRoute.loadInfo(stop.getRouteControl().getRoute());
			packNote.setRoute(stop.getRouteControl().getRoute());
			packNote.setRouteControl(stop.getRouteControl());
			packNote.setStop(stop);
			packNote.setStopNumber(stop.getStopNumber());
		}
		return packNote;
	}

	private PackingNote setFieldsForPackingNote(BusinessUnit processBU,
		Date deliveryDate,
		Time packDeadlineDate,
		Date productionDate,
		DistributionPoint dip,
		PlantDepartment pd) throws ServerArchipelException {
		TransportArticle ta =
			new TransportArticle(helperService.getDefaultForTable("TRANSPORTARTICLE",
                session.getLocale()));
		// Create packing note
		PackingNote packNote = new PackingNote();
		packNote.setNoteNumber(0L);
		packNote.setProductionDate(productionDate);
		packNote.setDeliveryDate(deliveryDate);
		packNote.setEndDateForUse(deliveryDate);
		packNote.setOriginalDate(deliveryDate);
		packNote.setStatus(calculateGenPackingNoteStatus());
		packNote.setDistributionPoint(dip);
		packNote.setDeliveryPoint(dip.getDeliveryPoint());
		packNote.setPlantDepartment(pd);
		packNote.setTransportArticle(ta);
		packNote.setEmployee(null);
		packNote.setProcessBU(processBU);
		packNote.setInvoiceBU(processBU);
		packNote.setInternalProcessingBU(processBU);
		packNote.setDeadline(packDeadlineDate);
		packNote.setRemark(dip.getRemarkOnDeliveryNote(deliveryDate));
		packNote.setPnRemark(dip.getRemarkOnPackingNote(deliveryDate));
		packNote.setCleanReturn(false);
		packNote.setOccupancy((short) 100);
		packNote.setSequenceNumber((byte) 1);
		// Origin 16 is used when customer packing notes are on, otherwise 6. The reuse and
		// duplicate searches above always look for origin 6.
		packNote.setOrigin(hasCustomerPackingNote ? 16 : 6);
		packNote.setConsignmentNoteID(-1L);
		packNote.setStraightEvenReturn(false);
		return packNote;
	}

	/** Returns the DeliveryVariations generated from a BM6 order (origin 13)
	 * whose delivery date is not the earliest one for their product, size and
	 * finishing method. */
	private ArrayList<DeliveryVariations> getDelVarBM6FirstDeliveryToBeRemoved(ArrayList<DeliveryVariations> delVarLines) {
		ArrayList<DeliveryVariations> dvBM6FirstDeliveryToBeRemoved =
			new ArrayList<DeliveryVariations>();
		HashMap<String, Date> mapDVFirstDeliveryDatePerProducrSzFin =
			new HashMap<String, Date>();
		// Sorted by ascending delivery date, so the first date stored per product, size and
		// finishing key below is the earliest one.
		ArrayList<DeliveryVariations> dvBM6FirstDeliveries = (ArrayList<DeliveryVariations>) delVarLines.stream()
			.filter(dv1 -> dv1.getOrigin() == 13)
			.sorted((o1, o2) -> o1.getDeliveryDate()
				.compareTo(o2.getDeliveryDate()))
			.collect(Collectors.toList());
		String key = null;
		for (DeliveryVariations dv : dvBM6FirstDeliveries) {
			key = dv.getProduct()
				.getCode()
				+ dv.getSizeDefinition()
					.getCode()
				+ dv.getFinishingMethod()
					.getCode();
			// Only the first, and therefore earliest, date is kept for each key. Later lines with
			// the same key never overwrite it.
			if (mapDVFirstDeliveryDatePerProducrSzFin.get(key) == null)
				mapDVFirstDeliveryDatePerProducrSzFin.put(key, dv.getDeliveryDate());
		}
		for (int i = 0; i < delVarLines.size(); i++) {
			if (delVarLines.get(i)
					.getOrigin() == 13) {
				String searchKey = delVarLines.get(i)
					.getProduct()
					.getCode()
					+ delVarLines.get(i)
						.getSizeDefinition()
						.getCode()
					+ delVarLines.get(i)
						.getFinishingMethod()
						.getCode();
				Date dv = mapDVFirstDeliveryDatePerProducrSzFin.get(searchKey);
				// Every origin 13 line whose date differs from the earliest date for its key is
				// marked for removal. Lines that share the earliest date are all kept. For
				// example, dates 3, 3 and 5 for one key keep both 3s and remove the 5.
				if (delVarLines.get(i)
					.getDeliveryDate()
					.compareTo(dv) != 0)
					dvBM6FirstDeliveryToBeRemoved.add(delVarLines.get(i));
			}
		}
		return dvBM6FirstDeliveryToBeRemoved;
	}

	/** Generates the packing notes for a standard delivery or a product list
	 * per customer */
	private ArrayList<PackingNote> processStandardDelivery(ProxyCallbackProgressListener proxyPL,
		DTOProcessStandardDelivery dtoProcessStandardDelivery) throws Exception {
		try {
			ArrayList<PackingNote> generatePackNotes = new ArrayList<PackingNote>();
			ArrayList<StandardDeliveryLine> stdDelLines = null;
			ArrayList<DeliveryVariations> delVarLines = null;
			ArrayList<DeliveryVariations> delVarLinesForCabinetProducts = null;
			ArrayList<DeliveryVariations> delVarLinesOneOffOrderBM6 = null;
			DistributionPoint distributionPoint = null;
			DeliverySchemeProcedures deliverySchemeProcedures =
				Main.getBean(DeliverySchemeProcedures.class);
			ProductListPerCustomer plpc = dtoProcessStandardDelivery.getPlpc();
			// if StandardDelivery method is called
			if (plpc == null && dtoProcessStandardDelivery.getStdDelivery() != null) {
				// A null result means the standard delivery could not be locked or read. In that
				// case, nothing is generated and an empty list is returned.
				POUpdateInfo poUpdateInfo = pdStandardDelivery.lockAndGetUpdateInfo(dtoProcessStandardDelivery.getStdDelivery());
				if (poUpdateInfo == null) {
					return generatePackNotes;
				}
				// The locked user and timestamp are copied back onto the standard delivery for the
				// later update.
				dtoProcessStandardDelivery.getStdDelivery()
					.setSystemUserID(poUpdateInfo.getSystemUserID());
				dtoProcessStandardDelivery.getStdDelivery()
					.setTimestamp(poUpdateInfo.getTimestamp());
				stdDelLines =
					getStandardDeliveryLineListToProcess(dtoProcessStandardDelivery, stdDelLines);
				delVarLines = getDeliveryVariationsListToProcess(proxyPL,
					dtoProcessStandardDelivery,
					deliverySchemeProcedures,
					false);
				if (hasUniqueItemServiceModule) {
					delVarLinesForCabinetProducts =
						populateCabinetDVs(proxyPL, dtoProcessStandardDelivery, deliverySchemeProcedures);
				}
			} else if (plpc != null && hashDistribPoint != null) {
				distributionPoint = getDistributionPointToProcess(plpc);
			}
			boolean hasSomethingToGenerateOn = hasSomethingToGenerateOn(dtoProcessStandardDelivery,
				stdDelLines,
				delVarLines,
				delVarLinesForCabinetProducts);
			// With the restrict setting at 1, generation stops early when there is nothing to
			// generate on, unless splitting by reference is requested.
			if (dtoProcessStandardDelivery.getSsRestrictGeneratePN() == 1 && !hasSomethingToGenerateOn
				&& !dtoProcessStandardDelivery.isSplitByReference()) {
				logNothingToProcessWhenRestrictGeneratePN(proxyPL,
					dtoProcessStandardDelivery.getStdDelivery());
				return generatePackNotes;
			}
			// The origin 13 lines are pruned first. Afterwards, origin 12 lines are moved out of
			// delVarLines into their own list, so they are not generated twice.
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6)) {
				if (delVarLines != null && !delVarLines.isEmpty()) {
					ArrayList<DeliveryVariations> dvBm6FirstDelToRemove =
						getDelVarBM6FirstDeliveryToBeRemoved(delVarLines);
					delVarLines.removeAll(dvBm6FirstDelToRemove);
				}
				if (systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTONEOFFORDER)) {
					delVarLinesOneOffOrderBM6 = populateBM6OrderDVs(delVarLines);
				}
			}
			// The standard delivery path is used only when a standard delivery with a plant
			// department exists. Everything else goes through the product list path.
			if (dtoProcessStandardDelivery.getStdDelivery() != null
				&& dtoProcessStandardDelivery.getStdDelivery()
					.getPlantDepartment() != null) {
				generatePackNotes = generatePackingNotesForStandardDelivery(proxyPL,
					dtoProcessStandardDelivery,
					stdDelLines,
					delVarLines,
					distributionPoint,
					plpc);
			} else {
				generatePackNotes = generatePackingNotesForPLPC(proxyPL,
					dtoProcessStandardDelivery,
					stdDelLines,
					delVarLines,
					distributionPoint,
					plpc);
			}
			// One-off order notes and cabinet notes are appended after the main notes.
			if (delVarLinesOneOffOrderBM6 != null && !delVarLinesOneOffOrderBM6.isEmpty()) {
				generatePackNotes.addAll(generatePNSForBM6Order(proxyPL,
					dtoProcessStandardDelivery,
					delVarLinesOneOffOrderBM6,
					distributionPoint,
					plpc));
			}
			if (delVarLinesForCabinetProducts != null && !delVarLinesForCabinetProducts.isEmpty()) {
				generatePackingNotesForCabinetAndContent(proxyPL,
					dtoProcessStandardDelivery,
					generatePackNotes,
					delVarLinesForCabinetProducts,
					distributionPoint,
					plpc);
			}
			return generatePackNotes;
		} catch (ProcessCancelledException pce) {
			dvToBeUpdated.clear();
			throw pce;
		} catch (SeqNextValFailure snvfe) {
			if (proxyPL != null)
				proxyPL.setErrorMessage(res.getString("Error_Maximum"));
			throw snvfe;
		} catch (ServerArchipelException sae) {
			handleServerArchipelExceptionForProcessStandardDelivery(proxyPL,
				dtoProcessStandardDelivery,
				sae);
			dvToBeUpdated.clear();
			throw sae;
		} catch (Exception ex) {
			// if an not expected exception occurs then set the message
			if (proxyPL != null)
				proxyPL.setErrorMessage("\t" + res.getString("Unexpected_Error_") + " "
					+ ex.getMessage());
			dvToBeUpdated.clear();
			throw ex;
		}
	}

	protected void generatePackingNotesForCabinetAndContent(ProxyCallbackProgressListener proxyPL,
		DTOProcessStandardDelivery dtoProcessStandardDelivery,
		ArrayList<PackingNote> generatePackNotes,
		ArrayList<DeliveryVariations> delVarLinesForCabinetProducts,
		DistributionPoint distributionPoint,
		ProductListPerCustomer plpc) throws Exception {
		// Only unique item service type 1, the cabinets, goes here. Type 2 goes to the content
		// list below, and other types produce no notes.
		ArrayList<DeliveryVariations> delVarLinesCabinet =
			(ArrayList<DeliveryVariations>) delVarLinesForCabinetProducts.stream()
				.filter(line -> line.getProduct()
					.getUniqueItemService()
					.getType() == 1)
				.collect(Collectors.toList());
		if (delVarLinesCabinet != null && !delVarLinesCabinet.isEmpty()) {
			generatePackNotes.addAll(generatePNForCabinet(proxyPL,
				dtoProcessStandardDelivery,
				delVarLinesCabinet,
				distributionPoint,
				plpc));
		}
		ArrayList<DeliveryVariations> delVarLinesContent =
			(ArrayList<DeliveryVariations>) delVarLinesForCabinetProducts.stream()
				.filter(line -> line.getProduct()
					.getUniqueItemService()
					.getType() == 2)
				.collect(Collectors.toList());
		if (delVarLinesContent != null && !delVarLinesContent.isEmpty()) {
			generatePackNotes.addAll(generatePNForContent(proxyPL,
				dtoProcessStandardDelivery,
				delVarLinesContent,
				distributionPoint,
				plpc));
		}
	}

	private ArrayList<DeliveryVariations> populateBM6OrderDVs(ArrayList<DeliveryVariations> delVarLines) {
		// remove from DV list at the end delVarLinesBM6Order
		ArrayList<DeliveryVariations> delVarLinesBM6Order = new ArrayList<>();
		if (delVarLines != null && !delVarLines.isEmpty()) {
			// The origin 12 lines are removed from the caller's list in place. The removed lines
			// are returned.
			delVarLinesBM6Order =
				delVarLines.stream()
					.filter(dv -> dv.getOrigin() == 12)
					.collect(Collectors.toCollection(() -> new ArrayList<>()));
			delVarLines.removeAll(delVarLinesBM6Order);
		}
		return delVarLinesBM6Order;
	}

	private ArrayList<DeliveryVariations> populateCabinetDVs(ProxyCallbackProgressListener proxyPL,
		DTOProcessStandardDelivery dtoProcessStandardDelivery,
		DeliverySchemeProcedures deliverySchemeProcedures) throws ServerArchipelException {
		return getDeliveryVariationsListToProcess(proxyPL,
			dtoProcessStandardDelivery,
			deliverySchemeProcedures,
			true);
	}

	private ArrayList<PackingNote> generatePNSForBM6Order(ProxyCallbackProgressListener proxyPL,
		DTOProcessStandardDelivery dtoProcessStandardDelivery,
		ArrayList<DeliveryVariations> delVarLinesOneOffOrderBM6,
		DistributionPoint distributionPoint,
		ProductListPerCustomer plpc) throws Exception {
		ArrayList<PackingNote> generateBM6OrderPN = new ArrayList<PackingNote>();
		// One-off order lines always take the product list path, without standard delivery lines.
		generateBM6OrderPN.addAll(generatePackingNotesForPLPC(proxyPL,
			dtoProcessStandardDelivery,
			null,
			delVarLinesOneOffOrderBM6,
			distributionPoint,
			plpc));
		return generateBM6OrderPN;
	}

	private ArrayList<PackingNote> generatePNForCabinet(ProxyCallbackProgressListener proxyPL,
		DTOProcessStandardDelivery dtoProcessStandardDelivery,
		ArrayList<DeliveryVariations> delVarLinesCabinet,
		DistributionPoint distributionPoint,
		ProductListPerCustomer plpc) throws Exception {
		ArrayList<PackingNote> generateCabinetPackNotes = new ArrayList<PackingNote>();
		if (dtoProcessStandardDelivery.getStdDelivery() != null
			&& dtoProcessStandardDelivery.getStdDelivery()
				.getPlantDepartment() != null) {
			// Mirrors the branch choice in processStandardDelivery, passing only the cabinet
			// lines.
			generateCabinetPackNotes.addAll(generatePackingNotesForStandardDelivery(proxyPL,
				dtoProcessStandardDelivery,
				null,
				delVarLinesCabinet,
				distributionPoint,
				plpc));
		} else {
			generateCabinetPackNotes.addAll(generatePackingNotesForPLPC(proxyPL,
				dtoProcessStandardDelivery,
				null,
				delVarLinesCabinet,
				distributionPoint,
				plpc));
		}
		return generateCabinetPackNotes;
	}

}
