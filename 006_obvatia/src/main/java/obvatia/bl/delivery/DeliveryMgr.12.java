package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SendDeliveryNotesByEmail;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.enhancedcleanroom.EnhancedCleanroomService;
import obvatia.bl.garment.ExportLCTTransactions;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.billing.bm6.PDProductGroupBM6;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDConsignmentNote;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDDeliveryHistory;
import obvatia.dal.delivery.PDDeliverySchemesPerStop;
import obvatia.dal.delivery.PDDeliveryTerm;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDShipmentType;
import obvatia.dal.delivery.PDSortBatch;
import obvatia.dal.delivery.PDSortBatchContents;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

	private PDPackingNote pdPackingNote;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDStandardDeliveryLine pdStandardDeliveryLine;
	private PDSortBatchContents pdSortBatchContents;
	private PDSortBatch pdSortBatch;
	private PDWeighingTicket pdWeighingTicket;
    private PDProductListPerCustomer pdProductListPerCustomer;
	private PDDeliverySchemesPerStop pdDeliverySchemesPerStop;
	private PDRouteStop pdRouteStop;
	private PDStop pdStop;
	private PDRouteControl pdRouteControl;
	private PDContainer pdContainer;
	private PDShipmentType pdShipmentType;
	private PDDeliveryTerm pdDeliveryTerm;
	private PDBagTag pdBagTag;
	private PDProductGroupBM6 pdProductGroupBM6;
	private AppServerCache appServerCache;

	@AbsTransactional(doCommit = true)
	@Override
	public void exportLCTTransactions(long packingNoteID) throws ServerArchipelException {
		ExportLCTTransactions exporter = Main.getBean(ExportLCTTransactions.class);
		exporter.setPackingNoteIDToExport(packingNoteID);
		exporter.export();
	}

	@Override
	public boolean existsActiveSDLForDepartmentDistributionPoint(long departmentID, long distributionPointID)
			throws ServerArchipelException {

		return pdStandardDeliveryLine.existsActiveSDLForDepartmentDistributionPoint(departmentID, distributionPointID);
	}

	@Override
	public void closeSortBatch(CallbackObject progress, ArrayList sortbatches) throws ServerArchipelException {

		ProxyCallbackProgressListener proxyPL = null;

		long noOfWearers = 0;
		long noOfGarments = 0;
		long prevCustomerID = -1;

		int batchseq = 1;
		long nextAvailableBatchNumber = -1;
		int maxWearers = systemSettingsAndModulesMgr.getIntSettingValue("MAXMANUALSORTBATCHSIZE");

		try {

			if (progress != null) {

				proxyPL = new ProxyCallbackProgressListenerWithLogger(progress, "SortBatchControl", "CloseSortBatch",
						getSession(), true);

				proxyPL.startProcess();
			}

			if (proxyPL != null) {
				proxyPL.setNoOfUnitsBar(sortbatches.size());
				proxyPL.setMessage(getResourceBundle().getString("msgCloseSortBatch"));
			}

			Iterator it = sortbatches.iterator();

			while (it.hasNext()) {

				SortBatch sortbatch = (SortBatch) it.next();

				// Counters are reset per sort batch so that splitting and positions never carry
				// over from the previous batch in the list.
				noOfWearers = 0;
				noOfGarments = 0;
				prevCustomerID = -1;

				batchseq = 1;

				if (proxyPL != null) {

					proxyPL.setMessage(getResourceBundle().getString("BatchNo") + sortbatch.getBatchNumber());
					proxyPL.setMessage(
							getResourceBundle().getString("BatchDate") + String.valueOf(sortbatch.getBatchDate()));
					proxyPL.setMessage(getResourceBundle().getString("ClosedBy")
							+ getSession().getSysUserProfile().getName());

					proxyPL.setMessage("");
					proxyPL.setMessage(getResourceBundle().getString("BatchNo") + "\t"
							+ getResourceBundle().getString("Position") + "\t"
							+ getResourceBundle().getString("Customer") + "\t" + getResourceBundle().getString("Bank")
							+ "\t" + getResourceBundle().getString("Locker") + "\t"
							+ getResourceBundle().getString("Wearer"));
					proxyPL.setMessage(
							"-------------------------------------------------------------------------------");

				}

				long originalBatchNo = sortbatch.getBatchNumber();
				// Closed batch numbers are the original number times 100 plus a sequence starting
				// at 1, so batch 4711 becomes 471101, then 471102 and so on for each split. An
				// original number above about 9.2e16 would overflow the long.
				nextAvailableBatchNumber = originalBatchNo * 100 + batchseq;

				sortbatch.setBatchNumber(nextAvailableBatchNumber);
				sortbatch.setStatus(2);
				sortbatch.setExportTime(Timestamp.valueOf(LocalDateTime.now()));

				pdSortBatch.store(sortbatch);

				SelectionCriteria sc = new SelectionCriteria();
				// Both conditions carry the batch ID; the second is passed to the selection
				// criteria alongside the filter, and the splitting below relies on contents
				// arriving grouped by customer and wearer.
				sc.addCondition("sortBatch", 1, sortbatch.getID(), 9);
				sc.addCondition("changeOrderByCustomerWearer", 1, sortbatch.getID(), 9);

				ArrayList contents = pdSortBatchContents.getCollection(sc);

				Iterator ite = contents.iterator();

				boolean firstIteration = true;

				ArrayList wearersList = new ArrayList();

				while (ite.hasNext()) {

					SortBatchContents sbc = (SortBatchContents) ite.next();

					// Only the first garment of a wearer in this batch raises the wearer count, so
					// every garment of one wearer gets the same position and is never split from
					// its wearer.
					if (!wearersList.contains(sbc.getWearer().getID())) {
						wearersList.add(sbc.getWearer().getID());
						noOfWearers++;

						if (!firstIteration) {
							// A new batch header starts when the wearer count passes
							// MAXMANUALSORTBATCHSIZE or the customer changes; with a maximum of
							// 10, the 11th wearer opens sequence 02 at position 1. The first row
							// never splits, even if the maximum is zero.
							if (noOfWearers > maxWearers || sbc.getCustomer().getID() != prevCustomerID) {

								// The current header is finished with its garment count before the
								// same object is reused for the next sequence.
								sortbatch.setNumberOfGarmentsInscan(noOfGarments);
								pdSortBatch.storeInfo(sortbatch);

								batchseq++;

								nextAvailableBatchNumber = originalBatchNo * 100 + batchseq;
								sortbatch.setBatchNumber(nextAvailableBatchNumber);
								sortbatch.setStatus(2);
								sortbatch.setExportTime(Timestamp.valueOf(LocalDateTime.now()));

								// The same SortBatch object gets the ID of the newly created
								// header, so the rows after this point attach to the new header
								// while the earlier rows keep the previous ID.
								sortbatch.setID(pdSortBatch.create(sortbatch)); // Create
																				// a
																				// new
																				// sortbatch
																				// header

								noOfWearers = 1;
								// The wearer that triggered the split is the first of the new
								// batch, hence 1 and not 0; garments restart from zero.
								noOfGarments = 0;
							}
						}
					}

					firstIteration = false;

					// Every row is reassigned to the current header and given its wearer position,
					// even when no split happens.
					sbc.setSortBatch(sortbatch);
					sbc.setPosition(noOfWearers);
					pdSortBatchContents.storeInfo(sbc);

					noOfGarments++;

					if (proxyPL != null) {
						proxyPL.setMessage("\t" + sortbatch.getBatchNumber() + "\t" + sbc.getPosition() + "\t"
						+ sbc.getCustomer().getNumber() + "\t"
								+ (sbc.getWearer().getSearchName() != null ? sbc.getWearer().getSearchName() : "")
								+ "\t"
								+ (sbc.getWearer().getEmblemName() != null ? sbc.getWearer().getEmblemName() : "")
								+ "\t" + sbc.getWearer().getWearerNumber());
					}

					prevCustomerID = sbc.getCustomer().getID();

				}

				// The last header of the batch gets its garment count here, because the loop only
				// stores a header when it splits.
				sortbatch.setNumberOfGarmentsInscan(noOfGarments);
				pdSortBatch.storeInfo(sortbatch);

				if (proxyPL != null)
					proxyPL.incrementBar();
			}

			// Commit happens once after all batches; a cancel or any other exception skips it, so
			// partly closed batches are not committed here.
			Transaction.commit();

		} catch (ProcessCancelledException pce) {

			// Cancellation is only raised through the progress listener, which exists only when a
			// callback was passed.
			proxyPL.setCancelledMessage(getResourceBundle().getString("proxyPL_CancelledMessage"));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			if (proxyPL != null)
				proxyPL.endProcess(getSession());
		}

	}

	private PDConsignmentNote pdConsignmentNote;
	
	@Override
	public long getConsignmentStateFroNoteNumber(long noteNumber) throws ServerArchipelException {
		return pdConsignmentNote.getConsignmentStateFroNoteNumber(noteNumber);
	}

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private EnhancedCleanroomService enhancedCleanroomService;

	@AbsTransactional(doCommit = true)
	@Override
	public int cancelConsignmentNote(long id) throws ServerArchipelException {

		if (systemSettingsAndModulesMgr.hasModule(ABSModules.ENHANCEDCLEANROOM)) {

			// Index 0 holds a cleanroom batch ID and index 1 an invoice reference, each -1 when
			// absent.
			long[] cleanroomBatchIdAndInvoice = pdConsignmentNote.hasCleanrommBatchPNAndInvoice(id);
			// A cleanroom batch that is already invoiced blocks cancellation, signalled by -1 and
			// no changes.
			if ((cleanroomBatchIdAndInvoice[0] > -1 && cleanroomBatchIdAndInvoice[1] > -1)) {
				return -1;
			}
			else if (cleanroomBatchIdAndInvoice[0] > 0 && cleanroomBatchIdAndInvoice[1] == -1) {
				enhancedCleanroomService.shippingUpdateCleanroomBatchStatus(cleanroomBatchIdAndInvoice[0], 6);

				// delete PN from delivery/shipping
				HashMap<String, Object> updateColumns = new HashMap<>();
				// Clearing the route and route control removes the consignment's packing notes
				// from delivery and shipping, after the cleanroom batch status is set back to 6.
				updateColumns.put("ROUTE_ID", null);
				updateColumns.put("ROUTECONTROL_ID", null);
				updateColumns.put("SYSTEMUSER_ID", ServerSessionMgr.getCurrentSysUserID());
				updateColumns.put("TIMESTAMP", Timestamp.valueOf(LocalDateTime.now()));

				helperService.updateColumns("PACKINGNOTE", "CONSIGNMENTNOTE_ID", id, updateColumns);
			}
		}

		pdConsignmentNote.cancelConsignmentNote(id);

		// add status 'cancelled' for delivery note
		pdConsignmentNote.updateColumn("CONSIGNMENTNOTE", "STATUS_ID", id,
				appServerCache.getStatusID("CN", "40", getSession().getLocale()), 2);

		return 0;
	}

	@Override
	public PackingNoteLine loadAdditionalInfoPackingNoteLine(long pnlID) throws ServerArchipelException {

		return pdPackingNoteLine.loadAdditionalInfoPackingNoteLine(pnlID);
	}

	/**
	 * wearer count in a sort batch
	 */
	@Override
	public ArrayList getWearerCountPerSortBatch(long sortBatchID) throws ServerArchipelException {

		return pdSortBatch.getWearerCountPerSortBatch(sortBatchID);
	}

	/**
	 * Check if new packing note exists for a selected distribution point and a selected delivery date
	 */
	@Override
	public boolean existsNewPackingNoteforDistribPoint(long distributionID, long deliveryDate) throws ServerArchipelException {

		return pdPackingNote.existsNewPackingNoteforDistribPoint(distributionID, ABSDateUtils.fromLongToDate(deliveryDate));
	}

	public long getNeededDateForWOrkOrderGeneration(long lfutureDate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, long stockRoomID, int addNrDays) throws ServerArchipelException {
		
		 // The stock room ID parameter is accepted but not passed on.
		 return ABSDateUtils.fromDateToLong(deliveryService.getNeededDateForWOrkOrderGeneration(
		 		lfutureDate, 
		 		customerID, 
		 		departmentID, 
		 		typeOfMerchandise,
		 		checkNonBusinessDays,
		 		wearerID,
		 		addNrDays));

	}

	@AbsTransactional(doCommit = true)
	@Override	
	public void sendDeliveryNotesByMail(CallbackObject pl, ArrayList deliveryNotes) throws ServerArchipelException {		
		
		try {
			SendDeliveryNotesByEmail sendReportsByEmail = Main.getBean(SendDeliveryNotesByEmail.class);
			// Sends the given delivery notes for the plant of the session's current business unit.
			sendReportsByEmail.sendReportsByEmail(null, getSession().getCurrentBusinessUnit().getPlant(), null, deliveryNotes, null, true, true);
		} catch (ProcessCancelledException ex) {
			ExceptionHandlerServer.addToLog("Process SendDeliveryNotesByMail cancelled by user!");
			// A user cancel is logged and rethrown, unlike other errors, which are shown on the
			// callback and handled here. The callback must not be null, because endProcess is
			// always called on it.
			throw ex;
		} catch (Exception e) {
			pl.setErrorMessage(getResourceBundle().getString("msgError1") + " " + e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			pl.endProcess();
		}	
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public PersistentObject updateInvoiceBUForPackingNote(long id, long invBuID) throws ServerArchipelException {

		PackingNote pn = null;

		// The column is updated first and the note is then reloaded, so the returned object
		// reflects the stored value.
		pdPackingNote.updateColumn("PACKINGNOTE", "INVOICEBUSINESSUNIT_ID", id, invBuID);
		pn = new PackingNote(id);
		pdPackingNote.load(pn);
		return pn;
	}

	/**
	 * Price for a delivery variation (ProductListPerCustomer) on the packing note line.
	 * 
	 * @return price or -1
	 */

	@Override
	public double getPriceForDeliveryVariation(long customerID, long productID, long sizeID, long finishingMethodID,
			boolean shouldUseBM6OrderPrice) throws ServerArchipelException {

		// Without a matching customer product list entry the price stays 0.
		double price = 0;
		Date today = Date.valueOf(LocalDate.now());

		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(
				Date.valueOf(LocalDate.now()), customerID, productID, sizeID, finishingMethodID);

		if (plpc != null) {

			if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6)
					&& plpc.getBillingMethod() == 6) {

				FactorsBM6 factorsBM6 = null;

				if (shouldUseBM6OrderPrice) {

					// The entry's own BM6 factors are used when it has them; otherwise the product
					// group level factors for the product are used.
					if (plpc.getPlpcBM6() != null)
						factorsBM6 = pdProductListPerCustomer.getBM6CurrentFactors(plpc.getID());
					else
						factorsBM6 = pdProductGroupBM6.getFactorsBM6Levels(FactorsBM6.BM6Levels.PLPCBM6, -1L,
								plpc.getProduct().getID(), -1L);

					// A missing one-off multiplier counts as 1, so the order price is then the
					// plain current price of type 2, for example 1.5 times 4.00 gives 6.00.
					double oneOffMultiplier = factorsBM6.getLevelBM6().getOneOffPriceMultiplier() != null
							? factorsBM6.getLevelBM6().getOneOffPriceMultiplier().doubleValue() : 1;

					price = oneOffMultiplier
					        * ((plpc.getCurrentPrice(2) != null)
					                ? plpc.getCurrentPrice(2).getPrice() : 0);

				} else {
					price = ((plpc.getCurrentPrice(2) != null)
							? plpc.getCurrentPrice(2).getPrice() : 0);
				}

			} else {

				// The first two entries of the returned list are prices, with -1 meaning none.
				// chargeWashes selects which of them is used.
				ArrayList prices = pdProductListPerCustomer.getPrices(plpc.getID(), productID, sizeID, finishingMethodID,
						today);

				int chargeWashes = pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(plpc.getID());

				// When both prices are missing, the price is 0.
				if (((Double) prices.get(0)).doubleValue() == -1.0 && ((Double) prices.get(1)).doubleValue() == -1.0) {

					price = 0;

				} else {

					if (chargeWashes == 1) {

						// For mode 1, having both prices is ambiguous and yields -1, as the doc
						// comment allows; otherwise whichever price exists is used.
						if (((Double) prices.get(0)).doubleValue() != -1.0
								&& ((Double) prices.get(1)).doubleValue() != -1.0)
							price = -1;
						else if (((Double) prices.get(0)).doubleValue() != -1.0)
							price = ((Double) prices.get(0)).doubleValue();
						else
							price = ((Double) prices.get(1)).doubleValue();

					} else if (chargeWashes == 3) {
						// Mode 3 takes the first price, which may itself be -1 when that price is
						// missing.
						price = ((Double) prices.get(0)).doubleValue();
					} else if (chargeWashes == 2) {
						// Modes 2, 0 and 4 take the second price; any other mode leaves the price
						// at 0.
						price = ((Double) prices.get(1)).doubleValue();
					} else if (chargeWashes == 0) {
						price = ((Double) prices.get(1)).doubleValue();
					}
					else if (chargeWashes == 4) {
						price = ((Double) prices.get(1)).doubleValue();
					}

				}
			}
		}

		return price;
	}

	/**
	 * Returns all available prices for a delivery variation
	 */
	@Override
	public ArrayList getPrices(long plpcID, long productID, long sizeID, long finishingMethodID, long date)
			throws ServerArchipelException {

		return pdProductListPerCustomer.getPrices(plpcID, productID, sizeID, finishingMethodID,
				ABSDateUtils.fromLongToDate(date));
	}

	@Override
	public RouteStop getRouteStopForReturnRoute(RouteStop routeStop) throws ServerArchipelException {

		return pdRouteStop.getRouteStopForReturnRoute(routeStop);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void createRouteStopCopy(RouteStop rs, long routeStopID) throws ServerArchipelException {

		// The copy is created before the original stop is inactivated, both in one committed
		// transaction.
		pdRouteStop.create(rs);
		pdRouteStop.inactivateRouteStop(routeStopID);
	}

	@Override
	public PackingNote loadPackingNoteForContainerShipping(long packingNoteNumber) throws ServerArchipelException {

		return pdPackingNote.loadPackingNoteForContainerShipping(packingNoteNumber);
	}

	/**
	 * check if a weighing category exists for every packing note.
	 */
	@Override
	public ArrayList<String> existsWeighingCategoryForPackingNoteLines(ArrayList<Long> packingNotes)
			throws ServerArchipelException {

		return pdPackingNoteLine.existsWeighingCategoryForPackingNoteLines(packingNotes);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public WeighingTicketLine updateContainerAndCreateWeighingTicketLine(WeighingTicketLine wtl)
			throws ServerArchipelException {

		Container container = wtl.getContainer();
		// The container is loaded from storage into the object held by the line before the
		// weighing ticket is looked up or created.
		pdContainer.load(container);

		// Check if there is an open weighing ticket and create new one if not
		return pdWeighingTicket.existOrCreateWeighingTicketAndLine(wtl);
	}

	@Override
	public void issueNonUniqueSalesItems(CallbackObject co, StockReservationPerGrade srpg, ArrayList stockRoomLocations,
			PackingNoteLine pnl) throws ServerArchipelException {

		IssueNonUniqueSalesItemsJob issueNonUniqueSalesItemsJob = Main.getBean(IssueNonUniqueSalesItemsJob.class);
		issueNonUniqueSalesItemsJob.initialize(co, srpg, stockRoomLocations, pnl);
		issueNonUniqueSalesItemsJob.issueItems();

	}

	@Override
	public boolean existsTemporaryDeliveryStop(long dateL, long customerID, long distributionPointId, long productID,
			long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {

		Date date = ABSDateUtils.fromLongToDate(dateL);
		return deliveryService.existsTemporaryDeliveryStop(date, customerID, distributionPointId, productID, sizeDefinitionID, finishingMethodID, true);
	}

	@Override
	public long getOldestCutoffDate(long packingNoteID) throws ServerArchipelException {

		return ABSDateUtils.fromDateToLong(pdPackingNote.getOldestCutoffDate(packingNoteID));
	}

    private PDDeliveryHistory pdDeliveryHistory;
    
	@Override
	public DeliveryHistory findLastDelivery(long customerID, long departmentID, long dipID, long productID,
			long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {

		return pdDeliveryHistory.findLastDelivery(customerID, departmentID, dipID, productID, sizeDefinitionID,
				finishingMethodID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void setPackingNotesForRouteToSigned(long routeControlID, boolean signed) throws ServerArchipelException {

		pdPackingNote.setPackingNotesForRouteToSigned(routeControlID, signed);
	}

	@Override
	public ArrayList getRouteControlForSelectedDeliveryDate(long deliveryDate, List<Long> customers) throws ServerArchipelException {

		return pdPackingNote.getRouteControlForSelectedDeliveryDate(ABSDateUtils.fromLongToDate(deliveryDate), customers);
	}

	@Override
	public Stop getStopForCustomerForRoute(long customerID, long routeID, long drivingDate) throws ServerArchipelException {

		return pdStop.getStopForCustomerForRoute(customerID, routeID, ABSDateUtils.fromLongToDate(drivingDate));
	}

	@Override
	public ArrayList getCollectionForSalesOrders(SelectionCriteria sc) throws ServerArchipelException {

		return pdPackingNote.getCollectionForSalesOrders(sc);
	}

	@Override
	public ArrayList getAllShipmentTypes(SelectionCriteria sc) throws ServerArchipelException {

		return pdShipmentType.getCollection(sc);
	}

	@Override
	public ArrayList getAllDeliveryTerms(SelectionCriteria sc) throws ServerArchipelException {

		return pdDeliveryTerm.getCollection(sc);
	}

	@Override
	public DeliverySchemesPerStop getDeliverySchemeRouteStopForCustomerRouteStopNr(long customerID, long routeID,
			long dayId, int stopNr) throws ServerArchipelException {

		return pdDeliverySchemesPerStop.getDeliverySchemeRouteStopForCustomerRouteStopNr(customerID, routeID, dayId,
				stopNr);
	}

	@Override
	public long getLastVisitedOnDate(long routeStopID) throws ServerArchipelException {

		Date date = pdRouteControl.getLastVisitedOnDate(routeStopID);
		return ABSDateUtils.fromDateToLong(date);
	}

	@Override
	public PersistentObject getBagTag(String primaryId) throws ServerArchipelException {
		return pdBagTag.getBagTag(primaryId);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public int moveBagTags(long fromCustomerId, long toDistributionPointId) throws ServerArchipelException {
		return pdBagTag.moveBagTags(fromCustomerId, toDistributionPointId);
	}

}
