package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.product.WeighingCategoryLink;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Service class providing access to the database layer for the delivery package.
 */

@Service
public class DeliveryService extends GenericService {

	private obvatia.dal.delivery.PDPackingNote pdPackingNote;
	private obvatia.dal.delivery.PDWeighingTicket pdWeighingTicket;
	private obvatia.dal.delivery.PDWeighingTicketLine pdWeighingTicketLine;
	private obvatia.dal.delivery.PDWeighingHistory pdWeighingHistory;
	private obvatia.dal.customer.PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	private obvatia.dal.product.PDWeighingCategory pdWeighingCategory;
	private obvatia.dal.customer.PDCustomer pdCustomer;
	private obvatia.dal.customer.PDDepartment pdDepartment;
	private obvatia.dal.customer.PDDistributionPoint pdDistributionPoint;
	private obvatia.dal.delivery.PDRoute pdRoute;
	private obvatia.dal.delivery.PDRouteStop pdRouteStop;
	private obvatia.dal.plant.PDDepot pdDepot;
	private obvatia.dal.delivery.PDContainer pdContainer;
	private obvatia.dal.delivery.PDPackingNoteContainer pdPackingNoteContainer;
	private obvatia.dal.delivery.PDSortBatchDefinition pdSortBatchDefinition;
	private obvatia.dal.delivery.PDSortBatch pdSortBatch;
	private obvatia.dal.delivery.PDSortBatchContents pdSortBatchContents;
	private obvatia.server.SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void moveSortBatchContents(RouteStop fromRouteStop, RouteStop toRouteStop, boolean moveStop) throws ServerArchipelException {
		/*
		 * Get the new sort batches of the source RouteStop and move their contents to a sort batch
		 * of the destination RouteStop:
		 * 1) moveStop == true --> use a new sort batch of the destination stop on the destination date, if any
		 * 2) otherwise --> use the new sort batch of the destination sort batch definition on the
		 *    destination date, or create one
		 */
		SortBatchDefinition oldSortBatchDefinition = fromRouteStop.getSpecificSortBatchDefinition();
		SortBatchDefinition newSortBatchDefinition = toRouteStop.getSpecificSortBatchDefinition();
		
		if (oldSortBatchDefinition == null) { //no specific for first stop, get SBD of Route
			oldSortBatchDefinition = fromRouteStop.getRoute().getSortBatchDefinition();
		}
		if (newSortBatchDefinition == null) {//no specific for last stop, get SBD of Route
			newSortBatchDefinition = toRouteStop.getRoute().getSortBatchDefinition();
		}
		/*
		 * Check the sort batch definitions
		 */
		if (oldSortBatchDefinition == null) {
			return;
		} else {
			// different route has no sort batch
			if (newSortBatchDefinition == null) {
				throw new ServerArchipelException(
						getResourceBundle().getString("msgSBnotDefinedForRouteStop"));
			}
		}
		// Loads the definition details (plant, day, number, color) that determineDestSortBatch
		// reads.
		pdSortBatchDefinition.loadInfo(newSortBatchDefinition);

		ArrayList sbcs = pdSortBatchContents.getNewSortBatchesForRouteStop(fromRouteStop.getID(),
				null);
		if (sbcs != null && !sbcs.isEmpty()) {
			//go across all entries: on a different source sort batch, update the previous source
			// sort batch and determine the destination sort batch
			Customer cust = toRouteStop.getCustomer();
			pdCustomer.loadInfo(cust);
			SortBatch sourceSB = null;
			SortBatch sb = null;
			int noOfItems = 0;
			int noInscanMoved = 0;
			Iterator it = sbcs.iterator();
			while (it.hasNext()) {
				SortBatchContents sbc = (SortBatchContents)it.next();
				// A new destination batch is resolved only when the source batch changes, so the
				// list is expected to be ordered by source sort batch; unordered input would
				// resolve the same source batch several times and split its corrections.
				if (sourceSB == null || sourceSB.getID() != sbc.getSortBatch().getID()) {
					pdSortBatch.loadInfo(sbc.getSortBatch());
					//determine date of new SB
					Date destDate = determineDestDate(fromRouteStop, toRouteStop, sbc.getSortBatch());
					sb = determineDestSortBatch(moveStop, destDate, toRouteStop, newSortBatchDefinition);
				}
				noOfItems++;
				pdSortBatchContents.updateSortBatchAndRS(sbc.getID(),
						sb.getID(),
						toRouteStop.getID());
				// Runs after the update so the current item is already in noOfItems when the
				// previous batch is closed; the count therefore includes the first item of the new
				// source batch, and sourceSB still points to the previous batch until the line
				// below reassigns it.
				if (sourceSB != null && sourceSB.getID() != sbc.getSortBatch().getID()) {
					//new sort batch, previous gets new number. Determine to be moved overall number --> add/deduct
					int noCMoved = getNoMoved(noOfItems, fromRouteStop.getExpectedSortPercentage(),
							cust.isInscanBasedForecast());
					pdSortBatch.updateSortBatchMoveStop(sourceSB.getID(),
							-noCMoved);

					noInscanMoved += noCMoved;
					noOfItems = 0;
				}
				sourceSB = sbc.getSortBatch();
			}//while
			//one left out
			int noCMoved = getNoMoved(noOfItems, fromRouteStop.getExpectedSortPercentage(),
					cust.isInscanBasedForecast());
			pdSortBatch.updateSortBatchMoveStop(sourceSB.getID(),
					-noCMoved);
			noInscanMoved += noCMoved;

			// All deductions are added to the destination batch in one update, so the destination
			// total rises by exactly what the source batches lost; sb is the batch chosen for the
			// last source batch, so with several source batches on different dates the total lands
			// on one batch.
			pdSortBatch.updateSortBatchMoveStop(sb.getID(),
					noInscanMoved);
		}

	}

	private Date determineDestDate(RouteStop fromRS, RouteStop toRS, SortBatch sourceSB) {
		Date destDate = null;
		// Same driving day keeps the source batch date.
		if (fromRS.getRoute().getDrivingDay().getID() == toRS.getRoute().getDrivingDay().getID()) {
			return sourceSB.getBatchDate();
		} else {
			// Later driving day in the same week: shift the batch date by the day difference, e.g.
			// day 2 to day 4 adds 2 days.
			if (fromRS.getRoute().getDrivingDay().getID() < toRS.getRoute().getDrivingDay().getID()) {
				// add # days
				destDate = ABSDateUtils.getDatePlusDays(sourceSB.getBatchDate(),
						(int)toRS.getRoute().getDrivingDay().getID()
						- (int)fromRS.getRoute().getDrivingDay().getID());
			} else {
				// Destination day earlier in the week than the source day: if it is still ahead of
				// today it counts as this week, otherwise it wraps to next week (+7). Example:
				// source day 5, destination day 2, today day 3 gives 2+7-5 = 4 days later.
				int today = ABSDateUtils.getABSDayOfWeek(java.sql.Date.valueOf(java.time.LocalDate.now()));
				if (toRS.getRoute().getDrivingDay().getID() > today) {
					//same week
					destDate = ABSDateUtils.getDatePlusDays(sourceSB.getBatchDate(),
							(int)toRS.getRoute().getDrivingDay().getID()
							- (int)fromRS.getRoute().getDrivingDay().getID());
				} else {
					//next week
					destDate = ABSDateUtils.getDatePlusDays(sourceSB.getBatchDate(),
							(int)toRS.getRoute().getDrivingDay().getID() + 7
							- (int)fromRS.getRoute().getDrivingDay().getID());
				}
			}
			return destDate;
		}
	}

	private int getNoMoved(int noOfItems, double expectedSortPercentage, boolean inscanBasedForecast) throws ServerArchipelException {
		if (inscanBasedForecast) {
			// Inscan-based forecasts are not corrected by moved counts, so every per-batch
			// adjustment becomes zero.
			return 0;
		}
		double forecastCorrection = systemSettingsAndModulesMgr.getFloatSettingValue("FORECASTCORRECTION").doubleValue();
		// Percentage and correction setting are both read as percentages, hence the division by
		// 10000. Example: 40 items, 75% expected sort, correction 110 gives round(40*75*110/10000)
		// = round(33.0) = 33.
		return (int)Math.round(noOfItems * expectedSortPercentage * forecastCorrection / 10000);
	}

	private SortBatch determineDestSortBatch(boolean moveStop, Date destDate, RouteStop toRouteStop,
			SortBatchDefinition newSBD)
			throws ServerArchipelException {
		// When the whole stop is moved, an existing new batch already used by the destination stop
		// on that date is reused before looking by definition.
		if (moveStop) {
			ArrayList sbcsTo = pdSortBatchContents.getNewSortBatchesForRouteStop(toRouteStop.getID(),
					destDate);
			if (sbcsTo != null && !sbcsTo.isEmpty()) {
				return ((SortBatchContents)sbcsTo.get(0)).getSortBatch();
			}//else drop down
		}//else drop down
		//not found yet, look up a new sort batch of the definition or create one
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("PLANT", newSBD.getPlant().getID());
		// Status 0 is the state given to freshly created batches below, so only batches in that
		// state are reused.
		sc.addEqualCondition("STATUS", 0L);
		sc.addEqualCondition("DAY", newSBD.getDay().getID());
		sc.addEqualCondition("BATCHNUMBER", (long)newSBD.getBatchNumber());
		sc.addEqualCondition("BATCHDATE", destDate);
		ArrayList sbs = pdSortBatch.getCollection(sc);
		if (sbs != null && !sbs.isEmpty()) {
			return (SortBatch)sbs.get(0);
		}	else {//create a new sort batch
			SortBatch sb = new SortBatch();
			sb.setStatus(0);
			// Plant comes from the session's business unit, while the search above filtered on the
			// definition's plant.
			sb.setPlant(getSession().getCurrentBusinessUnit().getPlant());
			sb.setDay(newSBD.getDay());
			sb.setBatchNumber(newSBD.getBatchNumber());
			sb.setDescription(newSBD.getDescription());
			sb.setSharedBufferRail(newSBD.isSharedBufferRail());
			sb.setByPasssorting(newSBD.isByPasssorting());
			// A created batch is dated from today to the next occurrence of the definition's day,
			// not from destDate, so it may not match the BATCHDATE searched for above.
			sb.setBatchDate(ABSDateUtils.getNextDayAfterDate(java.sql.Date.valueOf(java.time.LocalDate.now()),
					ABSDateUtils.fromABSToJavaDayOfWeek((int)newSBD.getDay().getID())));
			sb.setNumberOfGarments(0L);
			sb.setNumberOfGarmentsInscan(0L);
			sb.setNumberOfGarmentsNoInscan(0L);
			sb.setNumberOfGarmentsTotal(0L);
			sb.setColor(newSBD.getColor());
			sb.setSortBatchDefinition(newSBD);

			pdSortBatch.create(sb);
			return sb;
		}
	}


	/**
	 * Gets the corresponding RouteStop for the desired date.
	 * First check if there's a route stop defined for the specified delivery point and process business unit.
	 *
	 * @exception ServerArchipelException Thrown when something bad happened during data access.
	 * @return RouteStop for the desired date for the specified customer. This can be null.
	 */
	public RouteStop getRouteStopForCustomerForDate(long customerID, Date date,
			long deliveryPointID, long processBuID)
					throws ServerArchipelException {
		RouteStop rs = pdRouteStop.getRouteStopForCustomerForDate(customerID, date,
				deliveryPointID, processBuID);
		if (rs != null) {
			// Route and depot are loaded so callers can read them off the returned stop; the depot
			// is optional.
			pdRoute.loadInfo(rs.getRoute());
			if (rs.getRoute().getDepot() != null) {
				pdDepot.loadInfo(rs.getRoute().getDepot());
			}
			return rs;
		}
		//No route stop definition found
		//lookup NONE
		rs = pdRouteStop.getRouteStopForCustomerForDate(customerID, date, -2, -1);
		if (rs != null) {
			pdRoute.loadInfo(rs.getRoute());
			if (rs.getRoute().getDepot() != null) {
				pdDepot.loadInfo(rs.getRoute().getDepot());
			}

		}
		return rs;
	}

	/**
	 * Processes a weighing ticket. It updates the weighing history per customer, department, distribution point and weighing category.
	 *
	 * @param wt The weighing ticket to be processed. This will be used as input and the info will be updated upon the return.
	 * @exception ServerArchipelException Thrown when something bad happens during processing.
	 */
	public void processWeighingTicketWithinTrans(WeighingTicket wt) throws ServerArchipelException {
		pdWeighingTicket.load(wt);
		if (wt.getWeighingTicketLines() == null || wt.getWeighingTicketLines().isEmpty()) {
			throw new ServerArchipelException(
					getResourceBundle().getString("Ticket_has_no_lines"));
		} else {
			// Statuses 30 (processed) and 40 (cancelled) of group WN block reprocessing so weights
			// are not added to the history twice.
			Status statusProcessed = getStatusWithinTrans("WN",
					"30");
			if (statusProcessed.equals(wt.getStatus())) {
				// Already processed. We cannot process this one again.
				throw new ServerArchipelException(
						getResourceBundle().getString("msgErrorProcessedTicket"));
			}
			Status statusCancelled = getStatusWithinTrans("WN",
					"40");
			if (statusCancelled.equals(wt.getStatus())) {
				// Cancelled. We cannot process this one again.
				throw new ServerArchipelException(
						getResourceBundle().getString("msgErrorCancelledTicket"));
			}
			// Status is stored before the history is written; this relies on the surrounding
			// transaction to roll it back if a later step throws.
			wt.setStatus(statusProcessed);
			pdWeighingTicket.storeInfo(wt);
			boolean hasSoilToDeliveryNoteModule = systemSettingsAndModulesMgr.hasModule(
					obvatia.bl.ABSModules.SOILTODELIVERYNOTE);
			if (hasSoilToDeliveryNoteModule && wt.isTransfer() && wt.isSoilTicket()) {
				// Origin 2 tickets are not turned into packing notes; the same origin also
				// bypasses the transfer-to-clean skip further down.
				if (wt.getOrigin() != 2) {
					//It is soil to customer. We need to make a packing note for the soil container
					processWeighingTicketToPackingNote(wt);
				}
			}
			String settingName = wt.isSoilTicket() ? "ABSDOSWRITESWEIGHTHIST" : "ABSDOSWRITECWEIGHTHIST";
			boolean writeToDos = systemSettingsAndModulesMgr.getBooleanSettingValue(settingName);
			pdCustomer.loadInfo(wt.getCustomer());
			// Legacy codes for customer, department and weighing category are required only when
			// the history is also written to the legacy system.
			if (writeToDos && wt.getCustomer().getLegacyCustomerNumber() == null) {
				throw new ServerArchipelException(
						getResourceBundle().getString("Legacy_code_of")
						+ " "
						+ wt.getCustomer().getNumber() + " "
						+ getResourceBundle().getString("is_not_filled_"), "");
			}
			WeighingCategory lastWeighingCategory = null;
			//Now its time to process the different weighing ticket lines
			boolean transferToClean = false;
			double soilPerc = 0;
			List<WeighingTicketLine> weighingTicketLines = wt.getWeighingTicketLines();
			// Lines are grouped by department so a missing distribution point is resolved once per
			// department; HashMap grouping gives no department order.
			Map<Long, List<WeighingTicketLine>> weighingTicketLinesMap = weighingTicketLines.stream()
					.collect(Collectors
							.groupingBy((item) -> item.getDepartment().getID()));
			for (Map.Entry<Long, List<WeighingTicketLine>> entry : weighingTicketLinesMap
					.entrySet()) {
				Department department = new Department(entry.getKey());
				pdDepartment.loadInfo(department);
				if (writeToDos && department.getLegacyDepartmentCode() == null) {
					throw new ServerArchipelException(
							getResourceBundle().getString("Legacy_code_of1")
							+ " "
							+ department.getNumber() + " "
							+ getResourceBundle().getString("is_not_filled_"), "");
				}
				List<WeighingTicketLine> weighingTicketLinesList = entry.getValue();
				long firstActiveDistrPointID = -1;
				// The first distribution point is looked up only when some line lacks one; a
				// department without any raises an error naming the department.
				if (weighingTicketLinesList.stream()
						.filter(line -> line.getDistributionPoint() == null)
						.findAny()
						.isPresent()) {
					try {
						firstActiveDistrPointID = pdDistributionPoint.getFirstDistributionPointOfDepartment(
								department.getID());
					} catch (ExhaustedResultSetException erse) {
						throw new ServerArchipelException(
								getResourceBundle().getString("There_are_no")
								+ " "
								+ department.getNumber() + " !", "", erse);
					}
				}
				for (WeighingTicketLine wtl : weighingTicketLinesList) {
					// Category data and soil percentage are reloaded only on a category change;
					// lastWeighingCategory carries across departments, so a department starting
					// with the previous category reuses the earlier values.
					if (!wtl.getWeighingCategory().equals(lastWeighingCategory)) {
						pdWeighingCategory.loadInfo(wtl.getWeighingCategory());
						if (writeToDos && wtl.getWeighingCategory().getLegacyWeighingCategoryCode() == null) {
							throw new ServerArchipelException(
									getResourceBundle().getString("Legacy_code_of2")
									+ " "
									+ wtl.getWeighingCategory().getCode() + " "
									+ getResourceBundle().getString("is_not_filled_"), "");
						}
						SelectionCriteria sc = new SelectionCriteria();
						sc.addCondition("customer_id",
								1,
								Long.valueOf(wt.getCustomer().getID()),
								9);
						sc.addCondition("weighingcategory_id",
								1,
								Long.valueOf(wtl.getWeighingCategory().getID()),
								9);
						ArrayList al = pdWeighingCategoryPerCustomer.getCollection(sc);
						if (al == null || al.isEmpty()) {
							// A customer without a setting for this category gets no soil portion
							// added on clean tickets.
							soilPerc = 0.0;
						} else {
							soilPerc = ((WeighingCategoryPerCustomer)al.get(0)).getSoilPercentage();
						}
						lastWeighingCategory = wtl.getWeighingCategory();
						WeighingCategoryPerCustomer wcpc = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomer(wt.getCustomer()
								.getID(),
								lastWeighingCategory.getID(),
								wt.getWeighingDate());
						// Invoice method 4 marks transfer-to-clean categories; their lines are
						// left out of the history unless the origin is 2.
						transferToClean = (wcpc != null && wcpc.getInvoiceMethod() == 4);
					}
					if (!transferToClean || wt.getOrigin() == 2) {
						long distrPointID = wtl.getDistributionPoint() != null ? wtl
																						.getDistributionPoint()
																						.getID() :
								firstActiveDistrPointID;
						WeighingHistory wHistory = (WeighingHistory)pdWeighingHistory.getUnique(wt.getCustomer()
								.getID(),
								wtl.getDepartment().getID(),
								distrPointID,

								wtl.getWeighingCategory().getID(),
								wt.getWeighingDate(),
								wt.getProcessBU().getID());
						if (wHistory == null) { //create the weighing header
							wHistory = new WeighingHistory(-1);
							wHistory.setCustomerLink(new CustomerLink(wt.getCustomer().getID()));
							wHistory.setDepartmentLink(new DepartmentLink(wtl.getDepartment().getID()));
							wHistory.setDistributionPointLink(new DistributionPointLink(
									distrPointID));

							wHistory.setWeighingCategoryLink(new WeighingCategoryLink(wtl.getWeighingCategory()
									.getID()));
							wHistory.setWeighingDate(wt.getWeighingDate());
							wHistory.setDayNumber(ABSDateUtils.getABSDayOfWeek(wt.getWeighingDate()));
							wHistory.setWeek(ABSDateUtils.getWeekNumber(wt.getWeighingDate()));
							wHistory.setYear(ABSDateUtils.getYearNumberOfWeek(wt.getWeighingDate()));
							wHistory.setProcessBusinessUnit(wt.getProcessBU());
							wHistory.setInvoiceBusinessUnit(wt.getInvoiceBU());
							wHistory.setSoilWeight(0);
							wHistory.setCleanWeight(0);
						}
						double amountToAdd = 0;
						if (wt.isSoilTicket()) { // SOIL ticket
							wHistory.setSoilWeight(wHistory.getSoilWeight()
									+ wtl.getGrossWeight()                        // gross weight
									- wtl.getTareWeight());                       // - tare --> net
						} else { // Clean ticket
							// Rounds to at least one decimal when the line gives no precision.
							int noOfDecimals = 1;
							if (wtl.getWeightDecimals() > 0) {
								noOfDecimals = wtl.getWeightDecimals();
							}
							// Soil portion is the net weight times the customer's soil percentage,
							// e.g. net 50.0 with 4% gives 2.0, and the line's gross becomes gross
							// plus 2.0. The history clean weight gets the net before the portion.
							amountToAdd = ABSNumberUtils.round(((wtl.getGrossWeight()                      // gross weight
									- wtl.getTareWeight())                                                  // - tare --> net
									* soilPerc / 100), noOfDecimals);            // * percentage / 100 --> soil portion
							wHistory.setCleanWeight(wHistory.getCleanWeight()
									+ wtl.getGrossWeight()                          // gross weight
									- wtl.getTareWeight());                         // - tare --> net

							wtl.setSoilPortion(amountToAdd);
							wtl.setGrossWeight(wtl.getGrossWeight()
									+ amountToAdd);                               // gross weight + soil portion --> gross weight
							wtl.setDbFlag('U');
						}
						//Store the results
						if (wHistory.getID() == -1) {
							pdWeighingHistory.create(wHistory);
						} else {
							pdWeighingHistory.store(wHistory);
						}
						// The line is written back only when a soil portion was added; soil
						// tickets leave their lines unchanged.
						if (amountToAdd != 0) {
							pdWeighingTicketLine.store(wtl);
						}
					}
				}
			}
		}
	}

	public void processWeighingTicketToPackingNote(WeighingTicket wt) throws ServerArchipelException {
		Department lastDepartment = null;
		WeighingCategory lastWeighingCategory = null;
		boolean transferToClean = false;
		PackingNote packingNote = null;
		short seq = 1;
		Iterator it = wt.getWeighingTicketLines().iterator();

		while (it.hasNext()) {
			WeighingTicketLine wtl = (WeighingTicketLine)it.next();
			// Each new department gets its own packing note and restarts container numbering at 1;
			// lines of one department are expected to be adjacent, otherwise a department gets
			// several notes.
			if (!wtl.getDepartment().equals(lastDepartment)) {
				pdDepartment.loadInfo(wtl.getDepartment());
				DistributionPoint dip = null;
				if (wtl.getDistributionPoint() == null) {
					try {
						dip = new DistributionPoint(pdDistributionPoint.getFirstDistributionPointOfDepartment(
								wtl.getDepartment().getID()));
						pdDistributionPoint.load(dip);
						dip.setDepartment(wtl.getDepartment());
					} catch (ExhaustedResultSetException erse) {
						throw new ServerArchipelException(
								getResourceBundle().getString("There_are_no")
								+ " "
								+ wtl.getDepartment().getNumber() + " !", "", erse);
					}
				} else {
					dip = wtl.getDistributionPoint();
					pdDistributionPoint.load(dip);
					dip.setDepartment(wtl.getDepartment());
				}
				// new department: create a packing note for it
				lastDepartment = wtl.getDepartment();
				packingNote = createPackingNoteFromWeighingTicket(wt, dip);
				pdPackingNote.create(packingNote);
				seq = 1;
			}
			if (!wtl.getWeighingCategory().equals(lastWeighingCategory)) {
				pdWeighingCategory.loadInfo(wtl.getWeighingCategory());
				lastWeighingCategory = wtl.getWeighingCategory();
				WeighingCategoryPerCustomer wcpc = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomer(wt.getCustomer()
						.getID(),
						lastWeighingCategory.getID(),
						wt.getWeighingDate());
				if (wcpc == null) {
					transferToClean = false;
				} else {
					transferToClean = (wcpc.getInvoiceMethod() == 4);
				}
			} else {
				// Reuses the already loaded category object on the line so the container below
				// copies its loaded data.
				wtl.setWeighingCategory(lastWeighingCategory);
			}
			// Only transfer-to-clean categories get a container on the packing note; other lines
			// leave the note empty for them.
			if (transferToClean) {
				//create new PNC
				PackingNoteContainer pnc = new PackingNoteContainer();
				pnc.setPackingNoteID(packingNote.getID());
				pnc.setSequenceNumber(seq++);
				// When passing containers, a missing container type is taken from the container
				// itself.
				if (getSSWeighingPassSoilContainer()) {
					pnc.setContainerType(wtl.getContainerType());
					if ((wtl.getContainerType() == null) && (wtl.getContainer() != null)) {
						pdContainer.loadInfo(wtl.getContainer());
						pnc.setContainerType(wtl.getContainer().getContainerType());
					}
					pnc.setContainer(wtl.getContainer());
				} else {
					pnc.setContainerType(null);
					pnc.setContainer(null);
				}
				pnc.setTareWeight(wtl.getTareWeight());
				pnc.setGrossWeight(wtl.getGrossWeight());
				pnc.setWeighingCategory(wtl.getWeighingCategory());
				pnc.setSoilPortion(wtl.getSoilPortion());
				pnc.setWeightDecimals(wtl.getWeightDecimals());
				pnc.setWeighingSequencenr(wtl.getWeighingSequenceNr());
				pnc.setWeighingTimestamp(wtl.getWeighingTimestamp());
				pnc.setWeighingTicketLine(wtl);
				pdPackingNoteContainer.create(pnc);

			}
		}
	}

	public boolean getSSWeighingPassSoilContainer() {
		//independent of SOILTODELIVERYNOTE
		boolean ssWeighingPassSoilContainer = true;
		try {
			ssWeighingPassSoilContainer = systemSettingsAndModulesMgr.getBooleanSettingValue(
					"WEIGHINGPASSSOILCONTAINER");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		return ssWeighingPassSoilContainer;
	}

}
