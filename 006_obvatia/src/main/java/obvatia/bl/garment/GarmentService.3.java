package obvatia.bl.garment;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.message.MessageService;
import obvatia.bl.message.MessageWebPortalService;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCostCenter;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.garment.PDOrderPriority;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLineEmblem;
import obvatia.dal.garment.ReplacementRenewalProcedure;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dto.garment.DTOWoGenerationWeb;
import obvatia.dto.garment.DTOWoReplacement;
import obvatia.dto.garment.DTOWoReplacementInfo;
import obvatia.dto.garment.DTOWorkOrderGenerationInfoForWeb;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService {

	private PDCostCenter pdCostCenter;
	private PDWearer pdWearer;
	private PDWearerEmployment pdWearerEmployment;
	private PDWearerInventory pdWearerInventory;
	private PDReasonCode pdReasonCode;
	private PDOrderPriority pdOrderPriority;
	private PDWorkOrderLineEmblem pdWorkOrderLineEmblem;
	private PDDepartment pdDepartment;
	private PDWorkOrder pdWorkOrder;
	private PDDistributionPoint pdDistributionPoint;
	private PDWEBUser pdWEBUser;

	private AppServerCache appServerCache;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void recalculateReservations(CallbackObject pl, ArrayList workOrders, String dialogCode, boolean forceRecalculation) throws ServerArchipelException {
		ABSResourceBundle resWO = ABSResourceBundle.getBundle("WorkOrder_Res", getSession().getLocale());
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "RecalculateReservations", getSession(), true);
		proxyPL.setMessage("\t\t\t" + resWO.getString("msgRecalculateWOR" ) + "\n");
		proxyPL.startProcess();
		Iterator it = null;
		Iterator itWOL = null;
		WorkOrder wo = null;
		WorkOrderLine wol = null;
		ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class );
		reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());
		proxyPL.setNoOfUnitsBar(workOrders.size());
		try {
			for (it = workOrders.iterator(); it.hasNext(); ) {
				wo = (WorkOrder) it.next();
				// The flag is read before load, because pdWorkOrder.load(wo) refreshes the object
				// and could replace the value the caller set.
				boolean couldRecalculateReservations = wo.isRecalculateReservations();
				pdWorkOrder.load(wo);
				// A printed pick list freezes reservations unless the work order was marked for
				// recalculation; such orders are skipped, but the bar is not incremented for them.
				if (wo.isPickListPrinted() && !couldRecalculateReservations) {
					proxyPL.setMessage("\n" + resWO.getString("msgPick_List_Already_Generated") + " " + wo.getWorkOrderNumber() + "\n ");
					continue;
				} else {
					proxyPL.setMessage("\n" + resWO.getString("msgRemovedForWO" ) + " " + wo.getWorkOrderNumber()
							+ " " + resWO.getString("msgCustomerLC" ) + " " + (wo.getCustomer() != null ? "" + wo.getCustomer().getNumber() : " ")
							+ " " + resWO.getString("msgWearerLC" ) + " " + (wo.getWearerEmployment() != null ? wo.getWearerEmployment().getWearer().getWearerNumber() + "" : " ")
							+ " " + resWO.getString("msgEmploymentLC" ) + " " + (wo.getWearerEmployment() != null ? (wo.getWearerEmployment().getSequenceNumber() + 1) + "" : " "));
					// unreserve everything obligatory for the work order
					decreaseStockReservationPerGradeForWorkOrder(wo.getID());
					// update the reservation timeStamp
					pdWorkOrder.updateColumn("WORKORDER", "RESERVATIONTIMESTAMP", wo.getID(),
							Timestamp.valueOf(LocalDateTime.now()), Types.TIMESTAMP);
					// New reservations are made only when deliverFrom is 2; for any other value
					// the order just keeps its reservations released and its timestamp updated.
					if (!(wo.getAllWorkOrderLines() == null) && wo.getDeliverFrom() == 2) {
						// book the workOrder lines
						itWOL = wo.getAllWorkOrderLines().iterator();
						proxyPL.setNoOfSubunitsBar(wo.getAllWorkOrderLines().size());
						while (itWOL.hasNext()) {
							proxyPL.setMessage("\n" + resWO.getString("msgRecalculateWOR" ) + " " + wo.getWorkOrderNumber()
									+ " " + resWO.getString("msgCustomerLC"  ) + " " + (wo.getCustomer() != null ? "" + wo.getCustomer().getNumber() : " ")
									+ " " + resWO.getString("msgWearerLC"  ) + " " + (wo.getWearerEmployment() != null ? wo.getWearerEmployment().getWearer().getWearerNumber() + "" : " ")
									+ " " + resWO.getString("msgEmploymentLC"  ) + " " + (wo.getWearerEmployment() != null ? (wo.getWearerEmployment().getSequenceNumber() + 1) + "" : " "));
							wol = (WorkOrderLine) itWOL.next();
							// recalculate the required number of products
							wol.setQuantityOrdered(wol.getQuantityOrdered() - wol.getQuantityFilled());
							reserve.makeWorkOrderLineReservation(wol, wo, false, forceRecalculation);
							proxyPL.incrementSubUnitsBar();
						}
						// book the emblems for a wo
						List<WorkOrderLineEmblem> emblems = pdWorkOrderLineEmblem.loadAllWO(wo.getID());
						if ((emblems != null) && !emblems.isEmpty()) {
							WorkOrderLineEmblem embl;
							Iterator<WorkOrderLineEmblem> it2 = emblems.iterator();
							while (it2.hasNext()) {
								embl = it2.next();
								reserve.makeWorkOrderLineEmblemReservation(embl);
							}
						}
					}
				}
				proxyPL.incrementBar();
			}
		} catch (Exception ex) {
			Transaction.rollback();
			if (proxyPL != null) {
				proxyPL.setMessage(resWO.getString(" proxyPL_Message52"));
			}
			ExceptionHandlerServer.handle(ex);
			return;
		} finally {
			// Runs on success, on skip paths and after the early return in the catch block, so the
			// progress dialog is always closed.
			proxyPL.endProcess(getSession());
		}
	}

	/**
	 * Maps the WEBACTIVATEREPLACEFLAG setting to an activate flag; 1, 2 and 3 pass through and any
	 * other value, including 0, becomes 1.
	 */
	private static int returnActivateReplacementFlagForSystemSetting(int ssActivateReplacementFlag) {
		switch (ssActivateReplacementFlag) {
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			default:
				return 1;
		}
	}

	/**
	 * Builds one selection from the loaded inventory item plus the destination values in data.
	 * Indexes 9 to 16 must hold Longs, or an ArrayList at 15; a null at any Long index fails on
	 * unboxing.
	 */
	private static ReplacementRenewal populateReplacementRenewal(WearerInventory wi, List data) {
		ReplacementRenewal rr = new ReplacementRenewal();
		rr.setProduct(wi.getProduct());
		rr.setWearerEmployment(wi.getWearerEmployment());
		rr.setEmploymentNr(wi.getWearerEmployment().getSequenceNumber());
		rr.setDepartment(wi.getWearerEmployment().getDistributionPoint().getDepartment());
		rr.setFunction(wi.getWearerEmployment().getWearerFunction());
		rr.setStartDate(wi.getWearerEmployment().getWearer().getDateActive());
		rr.setSize(wi.getSizeDefinition());
		rr.setFinishingMethod(wi.getFinishingMethod());
		rr.setNrChanges(wi.getChangesPerWeek());
		rr.setMaxInventory(wi.getMaxInventory());
		long destProductID = (Long) data.get(9);
		long destSizeID = (Long) data.get(10);
		long destFinishMethID = (Long) data.get(11);
		int destMaxInv = ((Long) data.get(12)).intValue();
		int destChanges = ((Long) data.get(13)).intValue();
		long destEmblemID = (Long) data.get(14);
		ArrayList destModifications = (ArrayList) data.get(15);
		long destStartDate = (Long) data.get(16);
		// An ID of zero or less means no destination was chosen, so the destination field stays
		// unset.
		if (destProductID > 0) {
			rr.setDestProduct(new Product(destProductID));
		}
		if (destSizeID > 0) {
			rr.setDestSize(new SizeDefinition(destSizeID));
		}
		if (destFinishMethID > 0) {
			rr.setDestFinishingMethod(new FinishingMethod(destFinishMethID));
		}
		rr.setDestMaxInventory(destMaxInv);
		rr.setDestChangesPerWeek(destChanges);
		// Unlike the other IDs, the emblem template is always set, even for an ID of 0 or below.
		rr.setDestEmblemTemplate(new EmblemTemplate(destEmblemID));
		// Modifications are taken only when exactly three IDs are present; slot positions 0 to 2
		// follow the list order and non-positive IDs leave a slot empty.
		if (destModifications != null && destModifications.size() == 3) {
			long id1 = (Long) destModifications.get(0);
			long id2 = (Long) destModifications.get(1);
			long id3 = (Long) destModifications.get(2);
			if (id1 > 0) {
				rr.setDestModification(0, new Modification(id1));
			}
			if (id2 > 0) {
				rr.setDestModification(1, new Modification(id2));
			}
			if (id3 > 0) {
				rr.setDestModification(2, new Modification(id3));
			}
		}
		rr.setDestStartDate(ABSDateUtils.fromLongToDate(destStartDate));
		return rr;
	}

	public boolean sendWorkOrderViaEmailFromWEB(List<WorkOrder> workOrderList, long webUserID) {
		try {

			// The message agent path is used when enabled for type 5; otherwise the mail goes out
			// directly. Any exception is only logged and reported as false.
			if (getBean(MessageService.class).useMessageAgent(5, -1)) {
				getBean(MessageWebPortalService.class).fillMessageDetailsForWebWO(workOrderList, webUserID);
			} else {
				sendWorkOrderViaEmail(workOrderList, webUserID);
			}

			return true;
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLog(ex.getMessage());
			return false;
		}
	}

	public DTOWorkOrderGenerationInfoForWeb replacementRenewalforWEB(long customerID, long wearerID, ArrayList data, DTOWoReplacementInfo replacementInfo, String webUserLoginName, long webUserID, BusinessUnit bu) throws ServerArchipelException {

		// Index 0 of data holds the wearer inventory ID; the rest is read by
		// populateReplacementRenewal.
		WearerInventory wi = new WearerInventory((Long) data.get(0));

		ReasonCode reasonCode = new ReasonCode(replacementInfo.getReasonCodeID());
		pdReasonCode.load(reasonCode);
		pdWearerInventory.load(wi);
		pdWearerEmployment.load(wi.getWearerEmployment());
		pdWearer.loadInfo(wi.getWearerEmployment().getWearer());
		Long currentPlantId = pdWEBUser.getWEBUserPlantID(webUserID);

		ArrayList<ReplacementRenewal> selections = new ArrayList<ReplacementRenewal>(1);
		selections.add(populateReplacementRenewal(wi, data));

		// The setting is read for the web user's plant, not for the business unit passed in.
		int sSettingValue = systemSettingsAndModulesMgr.getIntSettingValue(new Plant(currentPlantId), "WEBACTIVATEREPLACEFLAG");
		int activateReplacementFlag = returnActivateReplacementFlagForSystemSetting(sSettingValue);
		String message = null;
		List<Long> workOrdersIDs = new ArrayList();
		OrderPriority orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, true);

			ReplacementRenewalProcedure rp = Main.getBean(ReplacementRenewalProcedure.class);
			DTOWoReplacement dto = new DTOWoReplacement(replacementInfo.getReference(), Date.valueOf(LocalDate.now()), ABSDateUtils.fromLongToDate(replacementInfo.getLRequestedDate()), reasonCode);
			dto.setCustomerID(customerID);
			dto.setSelections(selections);
			dto.setActivateFlag(activateReplacementFlag);
			dto.setRemark(replacementInfo.getRemark());
			dto.setPriorityID(orderPriority.getID());
			dto.setBusinessUnit(bu);
			ArrayList workorders = rp.replaceSelectionsForWebApp(null, wearerID, webUserID, webUserLoginName, dto);

			// The procedure's result shape tells the outcome: empty means nothing, one entry is a
			// message string only, two entries are a message and the work order list. A -1 ID
			// marks that no work order was made.
			if (workorders == null || workorders.isEmpty()) {
				workOrdersIDs.add(Long.valueOf(-1));
				return new DTOWorkOrderGenerationInfoForWeb(workOrdersIDs, false, message);
			}

			ArrayList wos = null;
			// With a single entry, that entry is the message returned to the caller.
			if (workorders.size() == 1) {
				String obj = (String) workorders.get(0);
				workOrdersIDs.add(Long.valueOf(-1));
				return new DTOWorkOrderGenerationInfoForWeb(workOrdersIDs, false, obj);
			} else if (workorders.size() == 2) {
				message = (String) workorders.get(0);
				wos = (ArrayList) workorders.get(1);
				if ((wos == null) || wos.isEmpty()) {
					workOrdersIDs.add(Long.valueOf(-1));
					return new DTOWorkOrderGenerationInfoForWeb(workOrdersIDs, false, message);

				}
			}
			boolean sent = false;
			try {

				// With more than two entries, wos stays null, so the result holds no IDs at all.
				if (wos != null && !wos.isEmpty()) {
					if (replacementInfo.isSendEmail()) {
						sent = sendWorkOrderViaEmailFromWEB(wos, webUserID);
					}
					// Only the first work order's ID is returned, even when several were created.
					workOrdersIDs.add(Long.valueOf(((WorkOrder) wos.get(0)).getID()));
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.addToLog(ex.getMessage());
				sent = false;
			}
		 return new DTOWorkOrderGenerationInfoForWeb(workOrdersIDs, sent, message);
	}

	public DTOWorkOrderGenerationInfoForWeb buildWorkOrderGenerationResponseAndSendEmail(DTOWoGenerationWeb dtoWo, WorkOrderGenerationResult woGenerationResult) throws ServerArchipelException {

		List<WorkOrder> workOrderList = woGenerationResult.getWorkOrderList();
		String errorMessage = woGenerationResult.getErrorMessage();

		if (workOrderList != null && !workOrderList.isEmpty()) {
			boolean sent = false;

			if (dtoWo.isSendWorkOrdersViaEMail()) {
				sent = sendWorkOrderViaEmailFromWEB(workOrderList, dtoWo.getWebUserID());
			}

			// All created IDs are returned here; the error message is passed along even on
			// success.
			List<Long> workOrderIDs = workOrderList.stream().map(PersistentObject::getID).collect(Collectors.toList());

			return new DTOWorkOrderGenerationInfoForWeb(workOrderIDs, sent, errorMessage);
		} else {
			List<Long> workOrderIDs = new ArrayList<>();
			workOrderIDs.add(Long.valueOf(-1));
			return new DTOWorkOrderGenerationInfoForWeb(workOrderIDs, false, errorMessage);
		}
	}

	public void updateWearer(final Wearer wearer, boolean quit, long webUserID, boolean releaseLocker) throws ServerArchipelException {
		try {
			// Quitting with locker release goes through a separate update path and skips the flag
			// and inventory handling below.
			if (quit && releaseLocker) {
				updateWearerAndLockerOnTrans(wearer, true, true, true, false);
			} else {
				Wearer prevWearer = new Wearer(wearer.getID());
				pdWearer.loadInfo(prevWearer);
				boolean dateInactiveChanged = ABSDateUtils.compareSQLDates(prevWearer.getDateInactive(), wearer.getDateInactive()) != 0 ? true : false;
				// The ABS maximum date stands for "no inactive date", so equality with it means
				// the date was cleared.
				boolean dateInactiveEmpty = ABSDateUtils.compareSQLDates(wearer.getDateInactive(), ABSDateUtils.getABSMaxDate()) == 0 ? true : false;
				// Quitting, or setting a real inactive date, applies auto flag 8 starting at that
				// date; if the cache has no such flag, the wearer is left unflagged.
				if (quit || (dateInactiveChanged && !dateInactiveEmpty)) {
					Flag flag = appServerCache.getAutoFlag(8);
					if (flag != null) {
						wearer.setFlag(flag);
						wearer.setFlagStartDate(wearer.getDateInactive());
					}
				}
				// Clearing the inactive date also removes the flag, which undoes what the block
				// above set.
				if (dateInactiveChanged && dateInactiveEmpty) {
					wearer.setFlag(null);
					wearer.setFlagStartDate(null);
				}
				pdWearer.checkGarmentBudgetTransaction(wearer, webUserID);
				if(ABSDateUtils.compareSQLDates(prevWearer.getDateInactive(), wearer.getDateInactive()) != 0) {
					wearer.setChangeWearerGD(true);
					pdWearerEmployment.setWearer(wearer);
					for (Iterator<WearerEmployment> it = wearer.getWearerEmployments().iterator(); it.hasNext(); ) {
						WearerEmployment we = it.next();
						if (we.getGarmentDispenser() != null) {
							// Department and cost center are loaded only when missing, because the
							// cost center must be loaded before garment dispenser transactions are
							// created.
							if (we.getDistributionPoint().getDepartment() == null) {
								pdDistributionPoint.loadInfo(we.getDistributionPoint());
							}
							if (we.getDistributionPoint().getDepartment().getCostCenter() == null) {
								pdDepartment.loadInfo(we.getDistributionPoint().getDepartment());
							}
							pdCostCenter.loadInfo(we.getDistributionPoint().getDepartment().getCostCenter());
							pdWearerEmployment.createGDTransactionsForChangeWearer(we);
						}
						if(wearer.isChangeDateInactive()) {
							boolean dateInactiveEmptied = ABSDateUtils.compareSQLDates(wearer.getDateInactive(), ABSDateUtils.getABSMaxDate()) == 0 ? true : false;
							setDbUpdateFlagOnWearerInventory(wearer, we, dateInactiveEmptied);
						}
					}
				}
				// The wearer is stored before updating inventory end dates, and prevWearer keeps
				// the old inactive date for comparison.
				pdWearer.store(wearer);
				updateEndDateWearerInventory(wearer, prevWearer);
			}
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}
}
