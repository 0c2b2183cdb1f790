package obvatia.bl.billing;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerService;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.scan.FlagsProcessor;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dto.billing.FlagsProcessingDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Service;

/**
 * Processes the garment order transactions of the route assistant: a garment scanned for
 * replacement (or lost and to be replaced) gets the replacement flag, so the plant replaces it.
 * Settlement runs the approved, not yet processed order transactions of a route control.
 */
@Service
public class RouteOrderTransactionProcessing implements MethodObject {

	/** An empty message means the transaction was processed. */
	public static final String PROCESS_OK = "";
	/** Automatic flag types of the garment flags. */
	private static final int AUTOFLAG_REPLACEMENT = 4;
	private static final int AUTOFLAG_LOSS = 14;

	private PDRouteTransaction pdRouteTransaction;
	private PDUniqueItem pdUniqueItem;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private AppServerCache appServerCache;
	private PDWearer pdWearer;
	private PDWearerInventory pdWearerInventory;
	private CustomerService customerService;

	/**
	 * Processes the approved, not yet processed order transactions of the route control. Those
	 * naming a garment (ID code in string value 1) get it flagged for replacement, those decreasing a
	 * wearer's maximum inventory (304, 305) get it applied by FlagsProcessor; each ends as processed
	 * or with its error.
	 */
	public void processRouteOrderTransactions(ProxyCallbackProgressListenerWithLogger proxyPL, RouteControl routeControl,
			SettlementAndSoilCountProcessing settlement, Date drivingDate) {
		try {
			SelectionCriteria sc = new SelectionCriteria();
			// Only approved (1), not yet processed (0) transactions of this route control.
			sc.addEqualCondition("ROUTECONTROL_ID", routeControl.getID());
			sc.addEqualCondition("approvalStatus", 1);
			sc.addEqualCondition("processedStatus", 0);
			List<RouteTransaction> transactions = pdRouteTransaction.getRouteOrderTransactionsForProcessing(sc);
			proxyPL.setNoOfSubunitsBar(transactions.size() + 1);
			for (RouteTransaction rt : transactions) {
				proxyPL.incrementSubUnitsBar();
				// Decrease types go to the inventory change whatever string value 1 holds. Others
				// without an ID code are marked processed with nothing done. The rest get the
				// replacement flag from the driving date.
				String msgError = RouteTransaction.hasDecreased((int) rt.getRouteTransactionType().getID()) ? decreaseMaxInventory(rt, drivingDate)
						: rt.getStringValue1() == null || rt.getStringValue1().isEmpty() ? PROCESS_OK
						: flagGarment(rt, AUTOFLAG_REPLACEMENT, drivingDate);
				if (PROCESS_OK.equals(msgError)) {
					pdRouteTransaction.updateRouteTransactionStatusAsProcessed(rt.getID());
				} else {
					proxyPL.setErrorMessage("\t\t" + msgError);
					pdRouteTransaction.updateRouteTransactionStatusAsError(rt.getID(), msgError);
				}
			}
		} catch (Exception e) {
			proxyPL.setErrorMessage("\t\t" + e.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(e, PROCESS_OK);
		}
	}

	/**
	 * Flags the scanned garment (ID code in string value 1) for replacement from today, when the
	 * plant activates replacement flags (setting 1). Returns PROCESS_OK or the reason it failed.
	 */
	public String processScanGarmentReplaceTrans(RouteTransaction rt, int settingActivateReplacementFlag, UniqueItem uniqueItem, Flag flag,
			Date startDate, boolean fromSettlement) {
		// Without the setting at 1 nothing is flagged, yet the transaction counts as processed.
		if (settingActivateReplacementFlag != 1) {
			return PROCESS_OK;
		}
		// Defaults are the cached replacement flag and today.
		return flagGarment(rt, uniqueItem, flag != null ? flag : appServerCache.getAutoFlag(AUTOFLAG_REPLACEMENT),
				startDate != null ? startDate : Date.valueOf(LocalDate.now()));
	}

	/**
	 * A lost garment to be replaced: it gets the loss flag and, when the plant activates
	 * replacement flags, the replacement flag. Returns PROCESS_OK or the reason it failed.
	 */
	public String processLossReplacementTrans(RouteTransaction rt, int settingActivateReplacementFlag) {
		// The loss flag comes first. If it fails, no replacement flag is tried.
		String msgError = flagGarment(rt, AUTOFLAG_LOSS, Date.valueOf(LocalDate.now()));
		if (!PROCESS_OK.equals(msgError)) {
			return msgError;
		}
		// A failing replacement flag leaves the loss flag already created.
		return processScanGarmentReplaceTrans(rt, settingActivateReplacementFlag, null, null, null, false);
	}

	/**
	 * The new maximum (number value 1) and changes per week (number value 2) of the wearer's
	 * inventory, with its return flags, through FlagsProcessor. Returns PROCESS_OK or its error message.
	 */
	private String decreaseMaxInventory(RouteTransaction rt, Date routeDate) {
		// Created before the try so its error message is still available in the catch.
		FlagsProcessingDTO flagsProcessingDTO = new FlagsProcessingDTO();
		try {
			// Wearer and inventory are loaded before the DTO is filled, so FlagsProcessor gets
			// current data.
			pdWearer.loadInfo(rt.getWearer());
			WearerInventory wearerInventory = rt.getWearerInventory();
			pdWearerInventory.load(wearerInventory);
			flagsProcessingDTO.setRouteDate(routeDate);
			flagsProcessingDTO.setRouteTransaction(rt);
			flagsProcessingDTO.setWearer(rt.getWearer());
			flagsProcessingDTO.setWearerInventory(wearerInventory);
			flagsProcessingDTO.setCustomerExtraInfo(customerService.getCustomerExtraInfo(rt.getWearer().getCustomer().getID()));
			// Both settings are read without a plant argument.
			flagsProcessingDTO.setSettingFlagReturnItems(getIntSettingValue("DEFAULTFLAGRETURNITEMS"));
			flagsProcessingDTO.setMakeCircEqualToMaxOnChangeMax(getIntSettingValue("MAKECIRC=MAXONCHANGEMAX"));
			flagsProcessingDTO.setCurrentDate(Date.valueOf(LocalDate.now()));
			getBean(FlagsProcessor.class).processAttachOrRemoveFlags(flagsProcessingDTO);
			return PROCESS_OK;
		} catch (Exception e) {
			// A null message still counts as an error, since only the empty string means
			// processed.
			ExceptionHandlerServer.handleWithLogOnly(e, flagsProcessingDTO.getErrorMessage());
			return flagsProcessingDTO.getErrorMessage();
		}
	}

	private String flagGarment(RouteTransaction rt, int autoFlagType, Date startDate) {
		return flagGarment(rt, null, appServerCache.getAutoFlag(autoFlagType), startDate);
	}

	private String flagGarment(RouteTransaction rt, UniqueItem uniqueItem, Flag flag, Date startDate) {
		// Without a flag nothing is looked up or created.
		if (flag == null) {
			return "No automatic flag defined for garment " + rt.getStringValue1();
		}
		try {
			UniqueItem item = uniqueItem != null ? uniqueItem
					: pdUniqueItem.getUniqueItemByIDCode(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID(), rt.getStringValue1());
			if (item == null) {
				return "No garment found with ID code " + rt.getStringValue1();
			}
			// The reason code is optional; without one the flag carries none.
			UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flag, startDate, rt.getReasonCode() == null ? null : rt.getReasonCode().getCode());
			uniqueItemFlag.setUniqueItemID(item.getID());
			pdUniqueItemFlag.create(uniqueItemFlag);
			return PROCESS_OK;
		} catch (ServerArchipelException e) {
			// A null message falls back to toString so the error has text.
			return e.getMessage() == null ? e.toString() : e.getMessage();
		}
	}
}
