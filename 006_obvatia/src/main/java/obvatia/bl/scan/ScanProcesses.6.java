package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.PickListGenerator;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.QualityTestType;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcesses extends ScanProceduresHelper
{

	private AppServerCache appServerCache;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


	/**
	 * Flag garment
	 *
	 * @throws ServerArchipelException
	 */
	private void procedureQuitMat(UniqueItem uniqueItem) throws ServerArchipelException
	{
		//get Quit Mat autoFlag
		Flag flag = null;
		try
		{
			// A failed lookup is passed to the exception handler and leaves flag null, which later
			// skips the whole quit mat check.
			flag = appServerCache.getAutoFlag(13);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}

		DistributionPoint dip = null;
		if (uniqueItem instanceof UniqueItemPool)
		{
			if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null)
				dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getLastDistributionPointLink().getID());
		}
		else if (uniqueItem instanceof UniqueItemNonPool)
		{
			dip = (((UniqueItemNonPool) uniqueItem).getWearerEmployment()).getDistributionPoint();
		}

		// Check for presence of "QuitMatsFlaggedToBeFlagged" in RentalQuantityAbjustment Object and automatically set it
		if (useMatStorage && flag != null && uniqueItem.getProduct().isStoreActiveStockLocation() && uniqueItem.getRelatedCustomer() != null && dip != null)
		{
			// -1 stands for an item without finishing method in the product list and laundry count
			// lookups.
			long fmID = -1;
			if (uniqueItem.getFinishingMethod() != null)
				fmID = uniqueItem.getFinishingMethod().getID();
			long plpdpID = pdProductListPerDistributionPoint.getPLPDPID(dip.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), fmID);

			// With no list line for the item's own distribution point, the first line found for
			// the customer is used, and its distribution point replaces the one taken from the
			// item.
			if (plpdpID <= 0)
			{
				ArrayList all = pdProductListPerDistributionPoint.getAllPLPDP(uniqueItem.getRelatedCustomer().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), fmID);
				if (all != null && !all.isEmpty())
				{
					plpdpID = ((ProductListPerDistributionPoint) all.get(0)).getID();
					dip = ((ProductListPerDistributionPoint) all.get(0)).getDistributionPoint();
				}
			}

			if (plpdpID > 0)
			{
				RentalQuantityAdjustment adj = pdRentalQuantityAdjustment.getRentalQuantityAdjustment(plpdpID);
				// A quit mat is flagged only while fewer have been flagged than are still to be
				// flagged, e.g. 2 flagged of 5 means up to 3 more items can get the flag.
				if (adj != null && adj.getQuitMatsFlagged() < adj.getQuitMatsToBeFlagged())
				{
					int qtyToBeDelivered = pdStandardDeliveryLine.getQtyToBeDeliveredForInscan(plpdpID);
					int qtyInLaundry = (int) pdUniqueItem.countUniqueItemsInLaundry(uniqueItem.getRelatedCustomer().getID(),
					                                                                uniqueItem.getProduct().getID(),
					                                                                uniqueItem.getSizeDefinition().getID(),
					                                                                fmID,
					                                                                uniqueItem.getID());
					// The flag is set only if the laundry already holds enough items to cover the
					// pending delivery quantity, so flagging this one does not leave the delivery
					// short; the count excludes the scanned item itself.
					if (qtyInLaundry >= qtyToBeDelivered)
					{
						UniqueItemFlag uif = new UniqueItemFlag(flag.getID());
						uif.setStartDate(Date.valueOf(LocalDate.now()));
						uif.setDbFlag('I');
						ArrayList flags = new ArrayList();
						flags.add(uif);
						try
						{
							// The counter is raised only after the flag is stored; on a unique
							// constraint violation both steps are skipped without an error, so the
							// counter is not raised for a flag that was not stored.
							pdUniqueItemFlag.storeAll(uniqueItem.getID(), flags);
							adj.setQuitMatsFlagged(adj.getQuitMatsFlagged() + 1);
							pdRentalQuantityAdjustment.store(adj);
						}
						catch (UniqueConstrainedException e)
						{
						}
					}
				}
			}
		}
	}

	public void processCheckPointScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, long qualityTestType_ID) throws ServerArchipelException
	{

		processCheckPointScan(uniqueItem, scanFlags, accept, qualityTestType_ID, null);
	}

	/**
	 * Accepted scans of pool type 3 or OR-pack contents only set the route date, register the
	 * OR-pack inscan with transaction type 6, commit and return, so no check point scan row is
	 * written and the OR-pack status update and temporary-assignment disconnect further down are
	 * skipped.
	 */
	public void processCheckPointScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, long qualityTestType_ID, Timestamp scanTime) throws ServerArchipelException
	{
		boolean scanByRoute = isScanByRoute();
		int deliveryDetermination = getDeliveryDetermination();
		Date currentDate = Date.valueOf(LocalDate.now());

		if (accept)
		{
			UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(uniqueItem.getID(), true);

			if ((uniqueItem.getPoolItem() == 3) || (uniqueORPack != null))
			{
				// Delivery determination 0 means outscan: the planned out date is moved to the
				// last out date only when that date is today or later.
				if (deliveryDetermination == 0)
				{//Outscan
					if (uniqueItem.getUniqueItemRoute() != null)
					{
						Date lastOutDate = uniqueItem.getUniqueItemRoute().getLastOutDate();
						if (lastOutDate != null && ABSDateUtils.compareSQLDates(lastOutDate, currentDate) >= 0)
							uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
					}
				}
				else
				{//Inscan
					// On inscan the delivery date is recomputed only when the planned out date has
					// already passed; a future planned date is kept.
					if (uniqueItem.getUniqueItemRoute() != null &&
							uniqueItem.getUniqueItemRoute().getPlannedOutDate() != null &&
							uniqueItem.getUniqueItemRoute().getPlannedOutDate().before(currentDate))
					{
						long param_plant_id = uniqueItem.getBusinessUnit().getPlant().getID();
						long param_customer_id = uniqueItem.getCustomer().getID();
						// This cast assumes a pool item, so an OR-pack content that is not a
						// UniqueItemPool fails here; the last distribution point wins over the
						// current one, and -1 is used when neither is set.
						long param_delpoint_id = (((UniqueItemPool) uniqueItem).getLastDistributionPoint() != null) ? ((UniqueItemPool) uniqueItem).getLastDistributionPoint().getID() : (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) ? ((UniqueItemPool) uniqueItem).getDistributionPoint().getID() : -1;
						long param_department_id = uniqueItem.getDepartment().getID();
						int param_typeofmerch = uniqueItem.getProduct().getTypeOfMerchandise();
						Date param_date = currentDate;
						ProductListPerCustomer plpc = null;
						// For OR-pack contents the processing business unit comes from the product
						// group and the product list line is taken from the pack's own product,
						// size and finishing method.
						if (uniqueORPack != null)
						{
							pdUniqueORPack.load(uniqueORPack);
							BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(uniqueItem.getProduct().getID(),
							                                                          uniqueItem.getCustomer().getID());
							pdBusinessUnit.loadInfoAndPlant(bu);
							param_plant_id = bu.getPlant().getID();
							plpc =
							pdProductListPerCustomer.getProductListPerCustomer(null,
							                                                   uniqueItem.getCustomer().getID(),
							                                                   uniqueORPack.getProduct().getID(),
							                                                   uniqueORPack.getSizeDefinition().getID(),
							                                                   uniqueORPack.getFinishingMethod().getID());
						}
						else
						{
							plpc = pdProductListPerCustomer.getProductListPerCustomer(null,
							                                                          uniqueItem.getCustomer().getID(),
							                                                          uniqueItem.getProduct().getID(),
							                                                          uniqueItem.getSizeDefinition().getID(),
							                                                          uniqueItem.getFinishingMethod().getID());

						}
						if (plpc == null) throw new ServerArchipelException(res.getString("msgScanNoPLPC"));
						long param_plpc_id = plpc.getID();
						long param_distributionpoint_id = uniqueItem.getDistributionPointID();
						String param_log = "N";

						UniqueItemRoute uniqueitemroute =
						pdUniqueItemRoute.determineDeliveryDateRouteClean(param_plant_id,
						                                                  param_customer_id,
						                                                  param_delpoint_id,
						                                                  param_department_id,
						                                                  param_typeofmerch,
						                                                  param_date,
						                                                  param_plpc_id,
						                                                  param_distributionpoint_id,
						                                                  param_log,
						                                                  false);
						uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
					}
				}
				registerInscanORPack(uniqueItem, 6);
				Transaction.commit();
				return;
			}
			//INSCAN AT CHECK POINT
			ProductListPerCustomer plpc = null;
			DistributionPoint lastDP = null;

			// Location 2 on the current stay triggers the delivery variation check and the on-site
			// inventory decrease before the stay is replaced below.
			if (uniqueItem instanceof UniqueItemPool && (uniqueItem.getStay() != null) &&
					(uniqueItem.getStay().getLocation() == 2))
			{

				//dali se implementira nekoj delivery variation ili odma inscan
				lastDP = computeLastDistributionPoint(uniqueItem);

				plpc = getPLPCForUniqueItem(uniqueItem, currentDate);
				if (shouldCreateDV(uniqueItem, plpc))
				{
					createDeliveryVariation(uniqueItem,plpc,lastDP,false,null);
				}

				decreaseOnSiteInventory(uniqueItem, currentDate, lastDP, plpc);
			}

			Timestamp timestamp = null;
			if (scanTime == null)
				timestamp = Timestamp.valueOf(LocalDateTime.now());
			else
				timestamp = scanTime;


			//Update uniqueItem properties
			if (uniqueItem instanceof UniqueItemPool)
				((UniqueItemPool) uniqueItem).setDistributionPoint(null);

			// The previous stay must be saved before it is overwritten, and the distribution point
			// was already read by computeLastDistributionPoint before it is cleared above.
			uniqueItem.setPrevStay(uniqueItem.getStay());
			uniqueItem.setStay(new Stay(appServerCache.getStayID(1, 33, getSession().getLocale())));
			uniqueItem.setStayChangeDate(timestamp);
			uniqueItem.setLastScanDate(timestamp);

			// The item moves to the current business unit only when that unit is an OR or
			// servicing unit, and, with the internal calculation module active, only for products
			// allowing OR-pack contents.
			if (uniqueItem.getBusinessUnit() != null &&
					uniqueItem.getBusinessUnit().getID() != getSession().getCurrentBusinessUnit().getID()
					&& getSession().getCurrentBusinessUnit().isOrServicingBU()
					&& (!systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC) || uniqueItem.getProduct().getOrPackContentsAllowed() != 0))

				uniqueItem.setBusinessUnit(getSession().getCurrentBusinessUnit());

			pdUniqueItem.storeInfo(uniqueItem);
			// construct Scan object
			long transactionTypeID;
			// A quality test type of -1 means no failure code was received at the check point.
			if (qualityTestType_ID == -1)
				transactionTypeID = 6L;  //"inscan at check point"
			else
				transactionTypeID = 63L;  //"inscan after received failurecode at check point"

			Scan scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);

			if (CustomerCode.SGS.getCode().equalsIgnoreCase(companyName))
				pdUniqueItem.updateWashesTotal(uniqueItem.getID(), scan.getScanTimestamp());

			if (qualityTestType_ID != -1)
				scan.setQualityTestType(new QualityTestType(qualityTestType_ID));
			scan.setReasonCode(null);

			if (uniqueItem instanceof UniqueItemPool)
			{
				scan.setCustomerLink(null);
				DistributionPointLink distributionPointLink = ((UniqueItemPool) uniqueItem).getLastDistributionPointLink();
				Customer customer = ((UniqueItemPool) uniqueItem).getLastCustomer();
				if (customer != null)
				{
					scan.setCustomerLink(new CustomerLink(customer.getID()));
				}
				scan.setDistributionPointLink(distributionPointLink);
			}
			else
			{
				((UniqueItemNonPool) uniqueItem).setDepositStockLocation("");
				pdUniqueItemNonPool.storeInfo((UniqueItemNonPool) uniqueItem);
			}

			if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null)
				scan.setRoute(uniqueItem.getUniqueItemRoute().getPlannedOutRoute());

			if (scanByRoute)
			{
				// Provera za non pool artikl ili dds pool artikl
				logger.debug("processCheckPointScan: is scan by route");
				// The route is null in this branch, so calling it here fails with a
				// NullPointerException.
				if (uniqueItem.getUniqueItemRoute() == null)
				{
					//create new
					uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
					pdUniqueItemRoute.create(uniqueItem.getUniqueItemRoute());
				}
				else
				{
					logger.debug("processCheckPointScan: route not null");
					uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());

					// A failed lookup is ignored and leaves 0, which is treated like an item
					// without a planned route.
					long idPlannedRoute = 0;
					try
					{
						idPlannedRoute = HelperService.getIDByCode("UNIQUEITEMROUTE", "UNIQUEITEM_ID",
						                                           "PLANNEDOUTROUTE_ID", uniqueItem.getID());
					}
					catch (Exception e)
					{
					}

					// Non-pool items without a planned route take the last out date, stop and
					// route when that date is today or later.
					if (idPlannedRoute == 0 && !(uniqueItem instanceof UniqueItemPool))
					{
						Date lastOutDate = uniqueItem.getUniqueItemRoute().getLastOutDate();
						if (lastOutDate != null && ABSDateUtils.compareSQLDates(lastOutDate, currentDate) >= 0)
						{
							uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
							uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueItem.getUniqueItemRoute().getLastOutStop());
							uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
						}
						pdUniqueItemRoute.createOrStoreInscan(uniqueItem.getUniqueItemRoute());
					}
					else if (deliveryDetermination == 1 &&
							!(uniqueItem instanceof UniqueItemPool) &&
							uniqueItem.getUniqueItemRoute().getPlannedOutDate().before(currentDate))
					{
						//if we have deliveryDeterm = Inscan, every next scan on check point i need to update the delivery date
						//only if that date have past...of coz
						if (uniqueItem.getBusinessUnit().getPlant() == null)
							pdBusinessUnit.load(uniqueItem.getBusinessUnit());
						long param_plant_id = uniqueItem.getBusinessUnit().getPlant().getID();
						long param_customer_id = uniqueItem.getCustomer().getID();
						long param_delpoint_id = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint().getID();
						long param_department_id = uniqueItem.getDepartment().getID();
						int param_typeofmerch = uniqueItem.getProduct().getTypeOfMerchandise();
						Date param_date = currentDate;

						if (plpc == null)
							plpc = getPLPCForUniqueItem(uniqueItem, currentDate);

						long param_plpc_id = plpc.getID();

						long param_distributionpoint_id = uniqueItem.getDistributionPointID();
						String param_log = "N";

						UniqueItemRoute uniqueitemroute =
						pdUniqueItemRoute.determineDeliveryDateRouteClean(param_plant_id,
						                                                  param_customer_id,
						                                                  param_delpoint_id,
						                                                  param_department_id,
						                                                  param_typeofmerch,
						                                                  param_date,
						                                                  param_plpc_id,
						                                                  param_distributionpoint_id,
						                                                  param_log,
						                                                  false);
						uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
						uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
						uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
						uniqueItem.getUniqueItemRoute().setPlannedOutRS(uniqueitemroute.getPlannedOutRS());
						pdUniqueItemRoute.createOrStoreInscan(uniqueItem.getUniqueItemRoute());
					}
				}
			}

			getFlagsForMultipleDialogs();

			updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("CheckPointScan"));
			// The full flag list is stored so that flags removed in this scan are deleted as well,
			// while the scan keeps only the passed flags.
			pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());//where we store the flags and store is done for all flags also that are deleted in the last scan
			scan.setAllFlags(scanFlags); //we need only insert and update flags

			scan.setScanTimestamp(timestamp);
			pdScan.create(scan);

			// The outscan is undone only for a plain check point inscan, not after a failure code.
			if (transactionTypeID == 6L)
			{
				undoOutscan(uniqueItem);
			}

			pdSortBatch.updateSortBatchForCheckPointScan(uniqueItem.getID());

			contractService.setTemporaryRentStopEndDate(uniqueItem, currentDate);

		}
		else
		{
			//OPERATOR REJECTS THE SCAN DIALOG

			//Insert scan without quality grading etc. (special attention is needed for the last scan in dialog !!!)
			Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 0L);
			scan.setQualityGrade(null);
			scan.setReasonCode(null);
			updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("CheckPointScan"));
			scan.setAllFlags(scanFlags); //we need only insert and update flags
			pdScan.create(scan);
		}

		pdUniqueItem.updateORPackStatus(uniqueItem);

		pdWearerTempAssignment.disconnectPoolGarmentFromTemporaryAssignment(uniqueItem.getID());
	}

	/**
	 * Looks up the product list line valid on the given date; throws when none exists, so callers
	 * never get null.
	 */
	private ProductListPerCustomer getPLPCForUniqueItem(UniqueItem uniqueItem, Date currentDate) throws ServerArchipelException
	{
		ProductListPerCustomer plpc;
		plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate,
		                                                          uniqueItem.getCustomer().getID(),
		                                                          uniqueItem.getProduct().getID(),
		                                                          uniqueItem.getSizeDefinition().getID(),
		                                                          uniqueItem.getFinishingMethod().getID(),
		                                                          -1,
		                                                          false,
		                                                          true);

		if (plpc == null)
			throw new ServerArchipelException(res.getString("msgScanNoPLPC"));
		return plpc;
	}

	private boolean shouldCreateDV(UniqueItem uniqueItem, ProductListPerCustomer plpc) throws ServerArchipelException
	{
		// A delivery variation is created only when the list line has a delayed even exchange and
		// skipDVCreation does not exclude the item.
		return plpc.getDelayedEvenExchange() > 0 && !skipDVCreation(uniqueItem);
	}

	/**
	 * For a pool item the current distribution point is copied into the last distribution point
	 * link, which the delivery variation collections need; without a current point the last one is
	 * used.
	 */
	private DistributionPoint computeLastDistributionPoint(UniqueItem uniqueItem)
	{
		DistributionPoint lastDP = null;
		if (uniqueItem instanceof UniqueItemPool)
		{
			lastDP = ((UniqueItemPool) uniqueItem).getDistributionPoint();
			if (lastDP != null)
			{
				//lastDP sa DistributionPoint u DistributionPointLink
				((UniqueItemPool) uniqueItem).setLastDistributionPointLink(new DistributionPointLink(lastDP.getID()));
				//important fo the above line: the distribution point is needed in connection with the collections for delivery variation
				//(when there is only delayed delivery and not skipped delivery
			}
			else
				lastDP = ((UniqueItemPool) uniqueItem).getLastDistributionPoint();
		}
		else if (uniqueItem instanceof UniqueItemNonPool)
		{
			lastDP = new DistributionPoint(uniqueItem.getDistributionPointID());
		}
		return lastDP;
	}

	private void decreaseOnSiteInventory(UniqueItem uniqueItem, Date currentDate, DistributionPoint lastDP, ProductListPerCustomer plpc) throws ServerArchipelException
	{
		// The setting is read for the plant of plantProcess if set, otherwise for the session's
		// business unit plant.
		boolean recOnSiteInv = systemSettingsAndModulesMgr.getBooleanSettingValue((plantProcess == null) ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(),
		                                                                          "RECORDONSITEINVENTORY");
		if (recOnSiteInv && lastDP != null && plpc.getSoilCountMethod() != 0)
		{
			// For non-pool items the customer stays -1 and only the distribution point identifies
			// the location.
			long custID = -1;

			if (uniqueItem instanceof UniqueItemPool)
			{
				custID = lastDP.getDepartment().getCustomer().getID();
			}
			pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(currentDate,
			                                                            custID,
			                                                            lastDP.getID(),
			                                                            uniqueItem.getProduct().getID(),
			                                                            uniqueItem.getSizeDefinition().getID(),
			                                                            uniqueItem.getFinishingMethod().getID(),
			                                                            5,
			                                                            null,
			                                                            -1,
			                                                            true,
			                                                            uniqueItem);
		}
	}

	public void processConfirmPicking(boolean isPickedWithDifferences, String IDCode, int quantity, long pickListID, long pickListLineID, long pickListLineLocationID, boolean calledFromCompletePicking) throws ServerArchipelException
	{
		try
		{
			PickListGenerator pickListGenerator = Main.getBean(PickListGenerator.class);
			// A non-empty code means a unique item is picked; an empty code confirms the
			// non-unique quantity for the line instead.
			if (!"".equals(IDCode))
			{
				UniqueItem ui = getUniqueItemForPickingScan(getSession().getCurrentBusinessUnit().getID(), IDCode, pickListID);
				processPickingScan(ui, null, pickListID);
			}
			else
			{
				pickListGenerator.updateWorkOrderLineReservationsForMountingOrder(pickListID, quantity, isPickedWithDifferences, pickListLineID);
				pickListGenerator.processConfirmPickingNonUniqueAll(isPickedWithDifferences, quantity, pickListID, pickListLineID, pickListLineLocationID, calledFromCompletePicking);
			}

			// A result of 0 means every line of the pick list is confirmed.
			boolean pickListIsConfirmed = pdPickList.isPickListCompletelyConfirmed(pickListID) == 0;
			PickList pl = new PickList(pickListID);
			pdPickList.loadInfo(pl);
			// Pick list type 2 also passes the picked quantity back to the originating work order
			// lines.
			if (pl.getPickListType() == 2)
			{
				pickListGenerator.updatePickedQtysForOriginatingWOLines(pickListID, pickListLineID, pickListLineLocationID, quantity);
			}
			if (!pickListIsConfirmed)
			{
				long statusIDPickListInProgress = appServerCache.getStatusID("PL", "20", getSession().getLocale());
				pl.setStatus(new Status(statusIDPickListInProgress));
				pdPickList.store(pl);
			}
			else
			{
				// Only a completely confirmed list gets status 30, pick user and completion date,
				// and confirms its work orders; otherwise it is set to status 20.
				Date currentDate = new Date(Timestamp.valueOf(LocalDateTime.now()).getTime());
				long statusIDPickListConfirmed = appServerCache.getStatusID("PL", "30", getSession().getLocale());
				pl.setStatus(new Status(statusIDPickListConfirmed));
				pl.setPickUser(getSession().getSysUserProfile());
				pl.setCompletionDate(currentDate);

				pdWorkOrder.confirmWorkOrderForPickListLine(pickListID, -1);
				pdPickList.store(pl);
			}
		}
		catch (ScanException e)
		{
			ExceptionHandlerServer.handle(e);
		}

	}

	/**
	 * Uses the container currently held by this prototype-scoped instance.
	 */
	public void processContainerInScan(long transactionTypeID, double tareWeight) throws ServerArchipelException
	{
		{
			processContainerInScan(transactionTypeID, tareWeight, currentContainer);
		}

	}

}
