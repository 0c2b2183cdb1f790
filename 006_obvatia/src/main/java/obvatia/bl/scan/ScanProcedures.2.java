package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.ServerMgr;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses {

	private ServerMgr serverMgr;
	private AppServerCache appServerCache;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private long flagIDForDuplicate;

	/**
	 * Returns a unique item to stock: resets its status, stay, scan dates and pool or wearer
	 * links, clears its flags, stores it, and writes the return scan, out-of-circulation history,
	 * stock, dispenser, budget and return-rent records as the settings and modules call for.
	 */
	public void returnToStockUniqueItem(ReturnToStockUIPO dto) throws ServerArchipelException {
		detachEmblems(dto.getUniqueItem(), null);
		int settingOutOfCircHistOpn = 0;
		
		
		// If the setting cannot be read, the error is only logged and 0 is used, so packing notes
		// fall back to the customer's own choice below.
		try {
			settingOutOfCircHistOpn = systemSettingsAndModulesMgr.getIntSettingValue(getSession()
					.getCurrentBusinessUnit().getPlant(), "OUTOFCIRCHISTORYTOPN");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_setting") + "OUTOFCIRCHISTORYTOPN");
			settingOutOfCircHistOpn = 0;
		}

		boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);
		boolean hasJSGCustom = systemSettingsAndModulesMgr.hasModule(ABSModules.JSGCUSTOM);
		boolean isCustomerEUT = CustomerCode.EUT.getCode().equalsIgnoreCase(companyName)
				|| CustomerCode.EUP.getCode().equalsIgnoreCase(companyName)
				|| CustomerCode.URM.getCode().equalsIgnoreCase(companyName);
		boolean hasVariableServices = systemSettingsAndModulesMgr.hasModule(ABSModules.VARIABLESERVICES);
		boolean isCustomerOwned = false;

		UniqueItem uniqueitem = dto.getUniqueItem();
		ProductListPerCustomer plpc = dto.getPLPC();

		if(hasVariableServices){
			isCustomerOwned = pdUniqueItem.isUniqueItemCOG(uniqueitem.getID());
		}
		
		// For these customers a delivery scan is made before the status changes, and the delivery
		// scans tied to the item are deleted again further down.
		if (isCustomerEUT) {
			createDeliveryScanBeforeReturnToStockUniqueItem(uniqueitem, -1);
		}
		
		pdUniqueItem.updateORPackStatus(uniqueitem);
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		Date currentDate = Date.valueOf(LocalDate.now());

		boolean pool = uniqueitem.getPoolItem() == 1;
		// The business unit is kept before it is replaced, because the history and the dispenser
		// transaction still need the unit the item came from.
		BusinessUnit oldBusinessUnit = uniqueitem.getBusinessUnit();

		// Passive stock items with unique IDs across all databases go to the business unit that
		// manages their stock room; all others go to the session's current business unit.
		if (uniqueitem.getProduct().isRecordPassiveStock() && databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID()) {
			DTOBusinessUnit managedbyBusinessUnit = pdStockRoom.getManagedByBUForStockRoom(uniqueitem
					.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID());
			uniqueitem.setBusinessUnit(new BusinessUnit(managedbyBusinessUnit.getID()));
		} else {
			uniqueitem.setBusinessUnit(getSession().getCurrentBusinessUnit());
		}
		// The previous status and stay are copied before being overwritten, because the
		// transaction type, history and later branches all read getPrevStatus.
		uniqueitem.setPrevStatus(uniqueitem.getStatus()); // prev status
		uniqueitem.setStatus(getStatus("10")); // set status "Return to Stock"
		uniqueitem.setStatusChangeDate(timestamp);
		uniqueitem.setPrevStay(uniqueitem.getStay()); // prev stay
		uniqueitem.setStayChangeDate(timestamp);
		uniqueitem.setStay(new Stay(appServerCache.getStayID(1, 10, getSession().getLocale())));
		long transactionTypeID = 0;
		// The transaction type follows the previous status: 30 gives 16, 25 or 10 gives 412, 70
		// gives 18, and any other code gives 15.
		if (uniqueitem.getPrevStatus().getCode().equals("30")) {
			transactionTypeID = 16;
		} else if (uniqueitem.getPrevStatus().getCode().equals("25") || uniqueitem.getPrevStatus().getCode().equals("10")) {
			transactionTypeID = 412;
		} else if (uniqueitem.getPrevStatus().getCode().equals("70")) {
			transactionTypeID = 18;
		} else {
			transactionTypeID = 15;
		}
		// Make scan
		Scan scan = uniqueitem.makeScan(getSession().toUserSession(), transactionTypeID);
		scan.setIssueDate(null);
		scan.setDaysLate(0);
		scan.setReasonCode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
		scan.setRoute(null);
		scan.setCustomerOwned(uniqueitem.isCustomerOwned());

		// Residual value history
		double replacementPrice = contractService.calculateActualReplacementPrice(plpc, uniqueitem.getUniqueItemFixedInfo());
		ArrayList residualValue = null;
		if (hasResidualValueHistory && plpc != null) {
			ResidualValueScheme rvs = plpc.getResidualValueScheme();
			// Calculation basis 3 works the residual value out from the actual weeks in use; its
			// first element is later used as the history amount and the item's residual value
			// amount.
			if (rvs.getCalculationBasis() == 3) {
				residualValue = calculateResidualValueActualWeeksInUse(rvs, uniqueitem, replacementPrice, null, true,
						true, null);
			}
		}

		OutOfCirculationHistory history = null;
		InvoiceLineProduct lossChargeInvoiceLine = uniqueitem.getUniqueItemFixedInfo().getLossChargeInvoiceLine();
		// Previous status 25 or 10 means the item was already in stock, so no out-of-circulation
		// history is written; the scan, route removal and wearer transactions below skip these two
		// statuses for the same reason.
		if (uniqueitem.getCustomer() != null && !uniqueitem.getPrevStatus().getCode().equals("25")
				&& !uniqueitem.getPrevStatus().getCode().equals("10")) {

			history = new OutOfCirculationHistory();
			history.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
			history.setForBusinessUnit(oldBusinessUnit);
			history.setUniqueItem(uniqueitem);
			history.setOutOfCircDate(timestamp);
			history.setInCircDate(uniqueitem.getUniqueItemFixedInfo().getFirstIssueDate());
			history.setReasonCode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
			history.setQuantity(1);
			// The following 3 are to be saved in the OutOfCirculationHistory
			// table
			Calendar calendar = ABSCalendar.getInstance();
			history.setOutOfCircYear(ABSDateUtils.getYearNumberOfWeek(calendar.getTime()));
			history.setOutOfCircWeek(ABSDateUtils.getWeekNumber(calendar.getTime()));
			history.setOutOfCircDay(ABSDateUtils.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
			// Days are turned into weeks and rounded up, so 8 days gives 2 weeks and 14 days gives
			// 2 weeks.
			history.setWeeksInUsePrevIssue(
					(int) ABSNumberUtils.roundUp(uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() / 7.0));
			history.setWeeksInUseThisIssue((int) ABSNumberUtils
					.roundUp(ABSDateUtils.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(),
							currentDate) / 7.0));
			history.setNormLifeTime(dto.getNormLifeTime());
			history.setEndDateFullRent(uniqueitem.getUniqueItemFixedInfo().getEndDateFullRent());
			// Leased items store their own residual value and no entered or charged percentage,
			// and their history always gets status 4.
			if (uniqueitem.getLeaseWeeks() == null) {
				history.setTheoreticalPercentage(dto.getCalculatedPercentage());
				history.setEnteredPercentage(dto.getEnteredPercentage().getEnteredPercentage());
				history.setToBeChargePercentage(dto.getEnteredPercentage().getPercentage(replacementPrice));
			} else {
				history.setTheoreticalPercentage(uniqueitem.getResidualValue());
				history.setEnteredPercentage(0);
				history.setToBeChargePercentage(0);
			}
			history.setRagReason(null);
			// Pool items have no wearer, so the customer comes from the current distribution
			// point, then from the last distribution point link, and otherwise from the related
			// customer.
			if (!pool) {
				history.setCustomer(uniqueitem.getCustomer());
			} else {
				if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null) {
					history.setCustomer(((UniqueItemPool) uniqueitem).getDistributionPoint().getDepartment()
							.getCustomer());
				} else if (((UniqueItemPool) uniqueitem).getLastDistributionPointLink() != null) {
					history.setCustomer(((UniqueItemPool) uniqueitem).getLastDistributionPointLink()
							.getDepartmentLink().getCustomerLink().getCustomer());
				} else {
					history.setCustomer(uniqueitem.getRelatedCustomer());
				}
			}

			if (uniqueitem.getLeaseWeeks() != null) {
				history.setStatus(4);
			} else if (((history.getReasonCode() == null || history.getReasonCode().isChargeResidualValue())
					&& (pool
							|| (((UniqueItemNonPool) uniqueitem).getWearerInventory().getLossChargeDate() == null
									&& uniqueitem.getUniqueItemFixedInfo().getLossChargeDate() == null))
					&& !uniqueitem.isCustomerOwned() && (getChargeResValueForGrade() == 0 || plpc == null
							|| !plpc.isChargeResValueNewOnly() || dto.getQualityGrade().isNewGarment()))) {
				history.setStatus(0);
			} else {
				history.setStatus(1);
			}

			if (!pool) {
				history.setWearerEmployment(((UniqueItemNonPool) uniqueitem).getWearerEmployment());
				history.setDistributionPoint(((UniqueItemNonPool) uniqueitem).getWearerEmployment()
						.getDistributionPoint());
			} else {
				history.setWearerEmployment(null);
				if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null) {
					history.setDistributionPoint(((UniqueItemPool) uniqueitem).getDistributionPoint());
				} else if (((UniqueItemPool) uniqueitem).getLastDistributionPointLink() != null) {
					history.setDistributionPoint(((UniqueItemPool) uniqueitem).getLastDistributionPointLink()
							.getDistributionPoint());
				} else if (uniqueitem.getRelatedCustomer() != null) {
					history.setDistributionPoint(new DistributionPoint(pdCustomer
							.getLastDistibutionOfLastDepartment(uniqueitem.getRelatedCustomer().getID())));
				}
			}
			history.setInvoiceHeaderID(0);
			history.setProduct(uniqueitem.getProduct());
			history.setSizeDefinition(dto.getSize());
			history.setWorkstationCode(getSession().getWorkstationCode());
			history.setCustomerOwned(uniqueitem.isCustomerOwned());
			history.setCustomerRelated(uniqueitem.getRelatedCustomer() != null);
			history.setQualityGrade(uniqueitem.getUniqueItemFixedInfo().getQualityGrade());

			// A custom amount replaces the calculated one; otherwise an amount is only calculated
			// with residual value history or the JSG custom module, and is 0 without them.
			if (dto.getEnteredPercentage().isCustomAmount()) {
				history.setAmount(dto.getEnteredPercentage().getAmount());
				history.setResidualValue(replacementPrice);
			} else if (hasResidualValueHistory || hasJSGCustom) {
				history.setResidualValue(replacementPrice);
				// The currency is loaded when missing, because its decimals are needed to round
				// the amount.
				if (uniqueitem.getCustomer().getCurrency() == null) {
					uniqueitem.getCustomer()
							.setCurrency(pdCustomer.getCustomerCurrency(uniqueitem.getCustomer().getID()));
				}
				history.setAmount(dto.getEnteredPercentage().getRoundedAmount(replacementPrice,
						uniqueitem.getCustomer().getCurrency().getDecimals()));
				if (hasResidualValueHistory && plpc != null) {
					ResidualValueScheme rvs = plpc.getResidualValueScheme();
					if (rvs.getCalculationBasis() == 3) {
						history.setAmount((Double) residualValue.get(0));
					}
				}
				history.setCurrency(uniqueitem.getCustomer().getCurrency());
			} else {
				history.setAmount(0);
			}

			if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
				history.setStockRoom(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
				history.setRowCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode());
				history.setLocationCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode());
				history.setAreaCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getAreaCode());
			}

			history.setChargeType(1);
			history.setPrimaryID(uniqueitem.getPrimaryID());
			history.getCustomer().setScansOnDeliveryNote(
					pdCustomer.getScansOnDeliveryNoteForCustomer(history.getCustomer().getID()));
			// A packing note ID of -999 is used when the customer takes back returned stock items
			// or the setting is 1; otherwise -1 is used.
			if (history.getCustomer().isReturnedToStockItems() || settingOutOfCircHistOpn == 1) {
				history.setPackingNoteID(-999L);
			} else {
				history.setPackingNoteID(-1L);
			}

			if (history.getCustomer() != null) {
				history.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(history.getCustomer().getID(),
						history.getProduct().getID(), true, false));
			} else {
				history.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(-1L,
						history.getProduct().getID(), true, false));
			}

			if (lossChargeInvoiceLine != null) {
				history.setLossChargeInvoiceLineID(lossChargeInvoiceLine.getID());
			}
		}

		scanService.undoRagResidualValueHistory(uniqueitem, plpc, history, dto.getTransactionType(),
				dto.getEnteredPercentage(), dto.getCalculatedPercentage());

		uniqueitem.setPlannedDeliveryDate(null);
		uniqueitem.setLastInScanDate(null);
		uniqueitem.setLastOutScanDate(null);
		uniqueitem.setLastScanDate(timestamp);
		// The current distribution point or wearer employment is saved as the last link before the
		// item is made a non-pool item.
		if (pool) {
			if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null) {
				((UniqueItemPool) uniqueitem).setLastDistributionPointLink(new DistributionPointLink(
						((UniqueItemPool) uniqueitem).getDistributionPoint().getID()));
			}
			((UniqueItemPool) uniqueitem).setDistributionPoint(null);
		} else if (uniqueitem instanceof UniqueItemNonPool) {
			uniqueitem.setLastWearerEmpLink(new WearerEmploymentLink(((UniqueItemNonPool) uniqueitem)
					.getWearerEmployment().getID()));
		}

		uniqueitem.setDeliveryFromStock(false);
		uniqueitem.setPoolItem(0); // set not pool
		uniqueitem.getUniqueItemFixedInfo().setLastOnStockDate(currentDate);
		uniqueitem.getUniqueItemFixedInfo().setDaysInStockPrevious(0);
		// The days of this issue are added to the days in circulation so the next issue carries
		// the running total.
		uniqueitem.getUniqueItemFixedInfo().setDaysInCircPrevIssue(
				uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue()
						+ ABSDateUtils.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(),
								currentDate));
		// Without residual value history, -999 is stored unless a custom amount was entered.
		if (!hasResidualValueHistory) {
			uniqueitem.setResidualValueAmount(
					dto.getEnteredPercentage().isCustomAmount() ? dto.getEnteredPercentage().getAmount() : -999);
		} else {
			// reset residual value amount if the customer product list says so
			if ((plpc != null && plpc.getResetRvUponReissue() == 1)) {
				uniqueitem.setResidualValueAmount(0);
			} else {
				ResidualValueScheme rvs = (plpc != null ? plpc.getResidualValueScheme() : null);
				if (rvs != null && rvs.getCalculationBasis() == 3) {
					uniqueitem.setResidualValueAmount((Double) residualValue.get(0));
				} else {
					uniqueitem.setResidualValueAmount(dto.getCalculatedPercentage() * replacementPrice / 100);
				}
			}
			uniqueitem.setResidualValue(dto.getEnteredPercentage().getPercentage(replacementPrice));
		}

		// Remove flag if there is any because not appropriate for return to
		// stock
		List<UniqueItemFlag> flags = pdUniqueItemFlag.loadAll(uniqueitem.getID(), false);
		// Every flag is marked 'D' because no flag stays on an item returned to stock.
		for (UniqueItemFlag flag : flags) {
			flag.setDbFlag('D');
		}
		uniqueitem.setAllUniqueItemFlags(flags);
		
		// an item flagged as duplicate gets a temporary ID and its duplicate flag removed
		boolean isDuplicateFlag = flags.stream().anyMatch(f -> f.getID() == flagIDForDuplicate);

		createOrUpdateWInvAndWInvCredit(dto, uniqueitem, currentDate, pool);

		if (dto.getReplacementWorkOrderID() > 0) {
			uniqueitem.setReplacementWorkOrder(new WorkOrder(dto.getReplacementWorkOrderID()));
		}

		if (uniqueitem.getAllUniqueItemFlags() != null && !uniqueitem.getAllUniqueItemFlags().isEmpty()) {
			ArrayList uiFlags = new ArrayList();
			Iterator iter = uniqueitem.getAllUniqueItemFlags().iterator();
			while (iter.hasNext()) {
				UniqueItemFlag flag = (UniqueItemFlag) iter.next();
				flag.setDbFlag('D');
				uiFlags.add(flag);
			}
			uniqueitem.setAllUniqueItemFlags(uiFlags);
		}

		updateUniqueItemPurchaseInfoForIssuePoolItemOrReturnToStock(-1, uniqueitem);

		if(isDuplicateFlag) {
			uniqueitem.getUniqueItemFixedInfo().setTemporaryID(true);
		}
		
		// The temporary ID must be set before this store, and the duplicate flag removal and
		// sequence recalculation only run after it, once the item is saved.
		pdUniqueItem.store(uniqueitem);

		if(isDuplicateFlag) {
			pdUniqueItemFlag.removeFlagDuplicate(uniqueitem.getPrimaryID(), getSession().getCurrentBusinessUnit().getID(), flagIDForDuplicate);	
			pdUniqueItem.recalculateSequenceNbForDuplicateId(uniqueitem.getPrimaryID(), getSession().getCurrentBusinessUnit().getID());
		}

		if (shouldUpdateCleanroomBatchContent()) {
			updateCleanroomBatchContentForReturnedToStockItem(uniqueitem);
		}
		if (uniqueitem.getPrevStatus() != null
				&& (!(uniqueitem.getPrevStatus().getCode().equals("25") || uniqueitem.getPrevStatus().getCode()
						.equals("10")))) {
			long webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueitem, "D", -1);
			// check if a route exists
			UniqueItemRoute uir = new UniqueItemRoute(uniqueitem.getID());
			// A failed load is read as the item having no route, and only an existing route is
			// removed.
			try {
				pdUniqueItemRoute.loadInfo(uir, false);
				uniqueitem.setUniqueItemRoute(uir);
			} catch (Exception e) {
				uniqueitem.setUniqueItemRoute(null);
			}

			if (uniqueitem.getUniqueItemRoute() != null) { // only remove route if
															// it was assigned
				pdUniqueItemRoute.remove(uniqueitem.getID());
			}

			if (!pool) {
				pdUniqueItemNonPool.remove(uniqueitem.getID());
			
			}

			pdScan.create(scan);

			// Update Web-service transaction
			pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());
			pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(uniqueitem.getID(), -1, isCustomerEUT);
		}
		if (history != null) {
			// The same history object is written twice, first as charge type 1 with the residual
			// value status, then as charge type 2 with the restocking fee status, so each create
			// must finish before the fields are changed for the next.
			pdOutOfCirculationHistory.create(history);
			history.setChargeType(2);

			boolean chargeCustomer = pdCustomer.isCustomerChargeRestockingFee(history.getCustomer().getID());
			if (uniqueitem.getLeaseWeeks() != null) {
				history.setStatus(4);
			} else if (history.getReasonCode().isChargeRestockingFee() && chargeCustomer) {
				history.setStatus(0);
			} else {
				history.setStatus(1);
			}

			pdOutOfCirculationHistory.create(history);
			if (hasVariableServices && !pool) {
				scanService.createRepairHistoryForVariableServices(false, history, isCustomerOwned);
			}

		}

		int value = 0;
		// A non-zero result means the stock room module is not available; only result 1, an
		// expired licence, is logged, and stock quantities are updated only when the result is 0.
		if ((value = serverMgr.checkForModuleAvailability(getSession().getCurrentBusinessUnit().getPlant().getCode(),
				ABSModules.MAG)) != 0) {
			if (value == 1) {
				ExceptionHandlerServer.handleWithLogOnly(new Exception("Licence for stockroom has expired !"),
						"Licence stockroom");
			}
		} else {
			if (uniqueitem.getProduct().isRecordPassiveStock()) {
				updateStockQuantityForReturnToStock(uniqueitem, transactionTypeID);
			}
		}
		if (!pool && uniqueitem instanceof UniqueItemNonPool
				&& uniqueitem.getPrevStatus() != null
				&& !uniqueitem.getPrevStatus().getCode().equals("25")
				&& !uniqueitem.getPrevStatus().getCode().equals("10")) {

			WearerEmployment we = ((UniqueItemNonPool) uniqueitem).getWearerEmployment();
			pdWearerEmployment.loadRelatedInfo(we); // load gd
			// create gd transaction
			if (we.getGarmentDispenser() != null) {
				pdWearerEmployment.createGDTransactionForReturnToStockOrRag(oldBusinessUnit, we, uniqueitem, dto.getSize(), dto.getQualityGrade(), false);
			}

			if (dto.isCreateWearerGarmBudgetTrans()) {
				ReturnToStockNonUIPO dtoDummy = new ReturnToStockNonUIPO();
				dtoDummy.setQuantity(1);
				createWearerBudgetTransaction(uniqueitem, dtoDummy, -1);
			}
		} else {
			createGarmentDispenserTransactionWNC(uniqueitem, 21);
		}

		boolean hasRentBasedOnReturnWeeks = hasRentBasedOnReturnWeeks();
		boolean settlementActive = isSettlementActive();

		// create invoice line for garments returned to stock before the return rent weeks
		if (hasRentBasedOnReturnWeeks 
				&& !settlementActive
				&& plpc != null && uniqueitem.getPrevStatus() != null && !uniqueitem.getPrevStatus().getCode().equals("25")
				&& !uniqueitem.getPrevStatus().getCode().equals("10") 
				&& plpc.getCustomer() != null && plpc.getCustomer().getAllowChargeReturnRent() == 1 && plpc.getCustomer().getReturnRentWeeks() > 0
				&& !pool && uniqueitem instanceof UniqueItemNonPool
				&& !((UniqueItemNonPool)uniqueitem).isFreeExtraGarment()) {
			
			// Return rent is only charged when the last issue date is before today, so an item
			// returned on its issue day is not charged.
			if (ABSDateUtils.compareSQLDates(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate) < 0) {
				createUniqueItemReturnRent(uniqueitem, currentDate, false, plpc.getCustomer());
			}
		}

		// minimum rental period
		if (hasRentBasedOnReturnWeeks 
				&& !settlementActive
				&& plpc != null && uniqueitem.getPrevStatus() != null && !uniqueitem.getPrevStatus().getCode().equals("25")
				&& !uniqueitem.getPrevStatus().getCode().equals("10") 
				&& plpc.getCustomer() != null && plpc.getCustomer().getAllowChargeMinRent() == 1 && plpc.getCustomer().getMinRentWeeks() > 0
				&& !pool && uniqueitem instanceof UniqueItemNonPool
				&& !((UniqueItemNonPool)uniqueitem).isFreeExtraGarment()) {
			
			if (ABSDateUtils.compareSQLDates(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate) < 0) {
				createUniqueItemReturnRent(uniqueitem, currentDate, true, plpc.getCustomer());
			}
		}

		// Smart barcode items are ragged straight from stock, and the rag reason setting and its
		// rag reason must both exist or the return is stopped with an error.
		if (isSmartBarcode(uniqueitem.getPrimaryID())) {
			String ssRagReasonStockSmartBC = ssRagReasonStockSmartBC();
			if (ssRagReasonStockSmartBC == null) {
				throw new ServerArchipelException(res.getString("msgErrorNoSsRAGREASONSTOCKSMARTBC"));
			}
			RagReason ragReason = pdRagReason.getRagReasonForCode(ssRagReasonStockSmartBC);
			if (ragReason == null) {
				throw new ServerArchipelException(res.getString("msgErrorNoSsRAGREASONSTOCKSMARTBC"));
			}
			ragUniqueItemFromStock(false, uniqueitem, ragReason, false, false, uniqueitem.getUniqueItemFixedInfo().getReasonCode());
		}

	}
	
}
