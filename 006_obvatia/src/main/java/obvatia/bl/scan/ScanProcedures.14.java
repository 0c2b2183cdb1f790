package obvatia.bl.scan;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.AppServerConfig;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcedures  extends ScanProcesses
{
	private AppServerCache appServerCache;
	private AppServerConfig appServerConfig;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Assigns a new chip code to the unique item and saves a scan for it
	 * @param uniqueItemID
	 * @param newChipCode
	 * @param mode 1 sets the chip code as primary ID
	 * 2 adds the chip code as secondary ID
	 * @throws ServerArchipelException
	 */
	public void assignChipCodeToUniqueItem(final long uniqueItemID, final String newChipCode, final int mode)
		throws ServerArchipelException, ScanException
	{
		UniqueItem uniqueItem = this.getCurrentUniqueItem(uniqueItemID);
		// A missing item only raises this error after a reconnect. Otherwise the method goes on
		// with a null item: the chip is still written to the database, but no scan is created.
		if(uniqueItem == null && this.getSession().isReconnected())
		{
			throw new ScanException(this.res.getString("msgReconnectedTo") + " "
			                                + this.appServerConfig.getHostNameUpperCase()
			                                + ":" + this.appServerConfig.getPortNumber() + ". "
			                                + this.res.getString("msgScanAgain"));
		}
		java.sql.Timestamp timestamp = java.sql.Timestamp.valueOf(LocalDateTime.now());
		if(mode == 2)
		{
			try
			{
				long businessUnitID = (uniqueItem != null && uniqueItem.getBusinessUnit() != null)
				                      ? uniqueItem.getBusinessUnit().getID()
				                      : getSession().getCurrentBusinessUnit().getID();
				pdUniqueItem.addSecondaryID(uniqueItemID, newChipCode, null, businessUnitID);
			}
			catch (Exception e)
			{
				// A clash on the secondary key means the item already has a secondary ID, so it is
				// replaced instead of added. A clash on the alternate key means another item
				// already holds this chip. Any other exception is swallowed and processing goes
				// on.
				if (e instanceof UniqueConstrainedException)
				{
					if (((UniqueConstrainedException) e).getOriginalMessage()
					        .contains("XPKSECONDARYUNIQUEITEM"))
					{
						pdUniqueItem.changeUniqueItemIDCode(uniqueItemID, newChipCode, false);
					}
					if (((UniqueConstrainedException) e).getOriginalMessage()
					        .contains("XAK1SECONDARYUNIQUEITEM"))
					{
						//there is another item with this chip code
						ABSResourceBundle res = ABSResourceBundle.getBundle("AssignChipScanForm_Res");
						throw new ServerArchipelException(res.getString("msgChiIsStillInUse"));
					}
				}
			}
			if (uniqueItem != null)
			{
				uniqueItem.setSecondaryID(newChipCode);
			}
		}
		if (uniqueItem != null)
		{
			if(mode == 1)
			{
				uniqueItem.setPrimaryID(newChipCode);
			}
			uniqueItem.setLastScanDate(timestamp);
		}
		pdUniqueItem.storeInfo(uniqueItem);
		//SAVE SCAN DATA
		if(uniqueItem != null)
		{
			// The scan is saved with scan type 91. The fields cleared below keep this chip
			// assignment from carrying over lateness, reason, route or batch data.
			Scan scan = uniqueItem.makeScan(this.getSession().toUserSession(), 91L);
			scan.setDaysLate(0);
			scan.setReasonCode(null);
			scan.setRoute(null);
			scan.setBatchnumber(null);
			scan.setScanDateOffset(0);
			scan.setQualityTestType(null);
			pdScan.create(scan);
		}
		// The item is removed from the session's current items, so the next lookup reads it fresh.
		this.removeUI(uniqueItemID);
	}

	/**
	 * Attaches automatic flag 6 to the unique item when this scan's wash reaches a multiple of the
	 * product list's special-treatment wash count. Returns true only when a flag row was stored.
	 */
	public boolean attachMaxXXWashesFlag(long uiID,
	                                     int scanType)
		throws ServerArchipelException, ScanException
	{
		//throw exception if for any reason no unique item is found for the uiid passed as parameter
		UniqueItem uniqueItem = this.getCurrentUniqueItem(uiID);
		if(uniqueItem == null)
		{
			throw new ScanException("Reconnected to server " + this.appServerConfig.getHostNameUpperCase()
			                                + ". Please scan again the item.");
		}
		int inscanAllowHourInterval = this.getInscanAllowHourInterval();
		int outscanAllowHourInterval = this.getOutscanAllowHourInterval();
		Flag flagMaxXXWashes = this.getAutomaticFlag(6);
		if(flagMaxXXWashes == null)
		{
			return false;
		}
		UniqueItemFlag uif = pdUniqueItemFlag.getUniqueItemFlag(uniqueItem.getID(), flagMaxXXWashes.getID());
		// The flag is attached only once. If the item already has it, nothing is added.
		if(uif != null)
		{
			return false;
		}
		if (uniqueItem.getCustomer() == null)
		{
			return false;
		}
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem
			                                              (java.sql.Date.valueOf(LocalDate.now()), uniqueItem, -1, false, true);
		if(plpc == null)
		{
			return false;
		}
		// The count includes the wash from this scan. The flag is set on every multiple of the
		// product's special-treatment wash count. For example, with 24 washes stored and a limit
		// of 25, this scan makes 25 and the flag is set.
		int noOfWashesTotal = uniqueItem.getWashesTotal() + 1;
		final int plpcNoWashes = pdProductListPerCustomer.getNumberWashesSpecialTreatment(plpc.getID());
		// A count of zero or less means no limit, and it also keeps the modulo below from dividing
		// by zero.
		if(plpcNoWashes <= 0)
		{
			return false;
		}
		boolean createUIFlag = true;
		char countWashesAt = this.getCountWashesAt();
		switch (scanType)
		{
			case 1:
				// At inscan, the wash is counted when washes are counted at 'I'. It is also
				// counted when they are counted at 'O', the inscan hour interval is positive, and
				// the item's stay number is 30.
				if(countWashesAt == 'I' ||	(countWashesAt == 'O' && (inscanAllowHourInterval > 0 &&
				                              uniqueItem.getStay().getStayNr() == 30)))
				{
					createUIFlag = (noOfWashesTotal % plpcNoWashes == 0);
				}
				else
				{
					createUIFlag = false;
				}
				break;
			case 2:
			case 22:
				// At outscan, the wash is counted when washes are counted at 'O'. It is also
				// counted when they are counted at 'I', the outscan hour interval is positive, and
				// the item's stay number is 20.
				if(countWashesAt == 'O' ||	(countWashesAt == 'I' && (outscanAllowHourInterval > 0 &&
				                              uniqueItem.getStay().getStayNr() == 20)))
				{
					createUIFlag = (noOfWashesTotal % plpcNoWashes == 0);
				}
				else
				{
					createUIFlag = false;
				}
				break;
			case 3:
				createUIFlag = false;
				break;
			case 4:
				createUIFlag = (noOfWashesTotal % plpcNoWashes == 0);
				break;
			case 6:
				createUIFlag = false;
				break;
			case 7:
				createUIFlag = false;
				break;
			case 11:
			case 52:
				// The && binds tighter than ||. So the treatment check setting only applies
				// together with 'O'. The 'I' branch with stay 20 is accepted whatever
				// getUseTreatmentCheck returns.
				if(this.getUseTreatmentCheck() == 0 && countWashesAt=='O' || (countWashesAt=='I' &&
				                                                         (outscanAllowHourInterval > 0 && uniqueItem.getStay().getStayNr() == 20)))
				{
					createUIFlag = (noOfWashesTotal % plpcNoWashes == 0);
				}
				else
				{
					createUIFlag = false;
				}
				break;
			case 13:
				createUIFlag = false;
				break;
			case 14:
				createUIFlag = false;
				break;
			case 15:
				if(countWashesAt == 'O' || (countWashesAt == 'I' && (outscanAllowHourInterval > 0 &&
				                              uniqueItem.getStay().getStayNr() == 20)))
				{
					createUIFlag = (noOfWashesTotal % plpcNoWashes == 0);
				}
				else
				{
					createUIFlag = false;
				}
				break;
			case 16:
				createUIFlag = false;
				break;
			default :
				createUIFlag = false;
				break;
		}
		if(!createUIFlag)
		{
			return false;
		}

		uif = new UniqueItemFlag(flagMaxXXWashes, java.sql.Date.valueOf(LocalDate.now()), "");
		uif.setDbFlag('I');
		ArrayList flags = new ArrayList();
		flags.add(uif);
		pdUniqueItemFlag.storeAll(uniqueItem.getID(), flags);
		return true;
	}

	public void disconnectLocker(WearerEmployment we)
			throws ServerArchipelException {
		try {
			pdWearerEmployment.loadJustInfo(we);
			if (we.getLocker() == null)
				return;
			// The locker is only released when the wearer has no circulating inventory and the
			// employment's inactive date comes before the maximum date.
			if ((pdWearerInventory.countWearerInventoryWithCircInventory(we.getID()) == 0)
					&& (ABSDateUtils.compareSQLDates(ABSDateUtils.getABSMaxDate(),
						pdWearerEmployment.getWearerDateInactive(we.getID())) > 0)
			) {
				Locker locker = we.getLocker ();
				pdLocker.loadInfo (locker);
				// The locker is freed only if this employment is the last one connected to it.
				// Either way, this employment's deliveries go back to the locker's delivery point.
				if (pdLocker.getNoOfConnectedEmployments(locker.getID()) == 1) {
					locker.setLockerStatus ((short) 1);
					locker.setConnectedWearerEmp (null);
					pdLocker.store (locker);
				}
				we.setLocker (null);
				we.setDeliveryPoint (locker.getDeliveryPoint ());
				pdWearer.loadInfo (we.getWearer ());
				pdWearerEmployment.storeInfo (we);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * method which will run through all wear inv. which have RAG days > grace period and charge as Lost all the UI
	 *
	 * @throws ServerArchipelException
	 */
	public void ragAfterGracePeriod() throws ServerArchipelException {
		OutputStreamWriter log = null;
		int countUI = 0;
		int countWINV = 0;
		try {
			String path = ABSFolders.getInstance().getLogFolder()
					+ File.separatorChar
					+ "processes"
					+ File.separatorChar
					+ "RagAfterGracePeriod_"
					+ ABSStringUtils
					.getTimestampToString(java.sql.Timestamp
							.valueOf(LocalDateTime.now()))
					+ ".txt";
			log = new OutputStreamWriter(new FileOutputStream(path),
					java.nio.charset.StandardCharsets.UTF_8);
//			Ragafter grace period
			writeToLog(log, res.getString("RagafterGracePeriod"));
			writeToLog(log, " ");
			writeToLog(log, res.getString("Processingdate") + " "
					+ ABSDateUtils.getDefaultDateFormat().format(
					java.sql.Date.valueOf(LocalDate.now())));
			writeToLog( log, " ");
			writeToLog(log,
					ABSStringUtils.LeftPad(res.getString("Customer"), 10, ' ')
							+ ABSStringUtils.LeftPad(res
							.getString("WearerEmployment"), 18, ' ')
							+ ABSStringUtils.LeftPad(res.getString("Product"), 14, ' ')
							+ ABSStringUtils.LeftPad(res.getString("Size"), 10,	' ')
							+ ABSStringUtils.LeftPad(res.getString("LossChargeDate"), 17, ' ')
							+ ABSStringUtils.LeftPad(res.getString("Qtyragged"),11,	' '));
			writeToLog(log, ABSStringUtils.LeftPad("", 80, '-'));

			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("processlostitems",
					1, "Y", 9);
			// The first reason code marked for lost-item processing is used. If there is none, or
			// no matching rag reason, the run stops after one log line. The finally block still
			// writes totals of 0.
			ArrayList reasons = garmentService.genericGetAll(sc, ReasonCode.class);
			ReasonCode reasonCode;
			if (reasons == null || reasons.isEmpty()) {
				writeToLog(log, res.getString("msgReasonCodeLost"));
				return;
			} else {
				reasonCode = (ReasonCode) reasons.get(0);
				// the full product value is charged, not the residual value
				reasonCode.setChargeResidualValue(false);
			}
			sc = new SelectionCriteria();
			sc.addCondition("PROCESSLOSTITEMS", 1, Boolean.TRUE, 9);
			reasons = scanService.genericGetAll(sc,	RagReason.class);
			RagReason ragReason;
			if (reasons == null || reasons.isEmpty()) {
				writeToLog(log, res.getString("msgReasonRagLost"));
				return;
			} else {
				ragReason = (RagReason) reasons.get(0);
				// the full product value is charged, not the residual value
				ragReason.setChargeResidualValue(false);
			}
			ArrayList wearerInventories;
			int noOfWeeks = systemSettingsAndModulesMgr.getIntSettingValue(plantProcess.getPlant(),"WEEKSLOSSGRACEPERIOD");
			// Inventories whose loss charge date falls on or before this date, that is, today
			// minus the grace period in weeks, are selected.
			java.sql.Date lossChargeDateTill = ABSDateUtils.getDatePlusWeeks(java.sql.Date.valueOf(LocalDate.now()),-noOfWeeks);
			// ////////////////////// PROCESS WearerInventories
			wearerInventories = pdWearerInventory.getAllWInvForRagAfterGracePeriod(lossChargeDateTill,plantProcess.getPlant().getID());
			if (wearerInventories != null && !wearerInventories.isEmpty()) {
				Iterator it = wearerInventories.iterator();
				WearerInventory wInv;
				WearerEmployment wEmp;
				while (it.hasNext()) {
					wInv = (WearerInventory) it.next();
					wEmp = wInv.getWearerEmployment();
					pdWearerInventory.loadInfo(wInv);
					pdProduct.loadInfo(wInv.getProduct());
					pdSizeDefinition.loadInfo(wInv.getSizeDefinition());
					wInv.setWearerEmployment(wEmp);
					// Each wearer inventory is handed to innerRagAfterGracePeriod through
					// runThroughProxy(this), not called directly. The call goes through whatever
					// proxy runThroughProxy returns, so each inventory runs as a separate call on
					// that proxy. The returned quantity is added to the unique item total, and
					// each inventory adds one to the inventory total.
					int qty = ((ScanProcedures) runThroughProxy(this))
							.innerRagAfterGracePeriod
							(
									wInv, reasonCode, ragReason, log,
									lossChargeDateTill
							);
					countUI += qty;
					countWINV++;
				}
			}
			// ///////////////////////// PROCESS UniqueItems
			ArrayList uniqueItems = pdUniqueItem
					.getAllUIFixedInfoForRagAfterGracePeriod
							(
									lossChargeDateTill,
									plantProcess.getPlant().getID()
							);
			if (uniqueItems != null && !uniqueItems.isEmpty()) {
				// prevWInv and wInvWithInfo start with ID -1 so the first unique item always
				// counts as a new inventory. The -1 check below also keeps anything from being
				// written before the first real inventory is loaded.
				WearerInventory prevWInv = new WearerInventory(-1L);
				WearerInventory wInvWithInfo = new WearerInventory(-1L);
				WearerInventory wInv;
				WearerEmployment wEmp;
				UniqueItemNonPool uinp;
				int qty = 0;
				// These three automatic flags are read from the cache once and passed to every
				// ragUniqueItem call.
				List<Flag> flagsFromCache = Arrays.asList(appServerCache.getAutoFlag(4),
						appServerCache.getAutoFlag(7),
						appServerCache.getAutoFlag(16));
				for (Iterator itui = uniqueItems.iterator(); itui.hasNext();) {
					uinp = (UniqueItemNonPool) itui.next();
					wEmp = uinp.getWearerInventory().getWearerEmployment();
					uniqueItemProcessor.ragUniqueItem(uinp, reasonCode,
							ragReason, this, false, flagsFromCache);
					qty++;
					countUI++;
					wInv = uinp.getWearerInventory();
					// This relies on the unique items arriving grouped by wearer inventory. A
					// summary line is written each time the inventory changes, so if one
					// inventory's items are split apart, it gets several lines with partial
					// quantities.
					if (!wInv.equals(prevWInv)) {
						if (wInvWithInfo.getID() != -1) {

							// The line being written here is for the previous inventory, which is
							// held in wInvWithInfo. Its qty already includes the current item,
							// because qty was incremented above before this check. For example,
							// three items from inventory A and then one from B: the line for A is
							// written when B's item arrives, showing 4.
							countWINV++;
							if (wInvWithInfo.getLossChargeDate() != null) {
								writeToLog(log, ABSStringUtils
										.LeftPad(""
														+ wInvWithInfo.getWearerEmployment().getWearer().getCustomer().getNumber(), 10,
												' ')
												+ ABSStringUtils.LeftPad(""
														+ wInvWithInfo.getWearerEmployment().getWearer().getWearerNumber(), 15)
												+ "/"
												+ ABSStringUtils.LeftPad(""	+ wInvWithInfo.getWearerEmployment().getSequenceNumber(), 2,' ')
												+ ABSStringUtils.LeftPad(wInvWithInfo.getProduct().getCode(), 14, ' ')
												+ ABSStringUtils.LeftPad(wInvWithInfo.getSizeDefinition().getCode(), 10, ' ')
												+ ABSStringUtils.LeftPad(ABSDateUtils
														.getDefaultDateFormat()
														.format(wInvWithInfo
																.getLossChargeDate()), 17, ' ')
												+ ABSStringUtils.LeftPad("" + qty, 11, ' '));
							} else {
								writeToLog(log, ABSStringUtils
										.LeftPad(""
														+ wInvWithInfo.getWearerEmployment().getWearer().getCustomer().getNumber(), 10,
												' ')
												+ ABSStringUtils.LeftPad(""
														+ wInvWithInfo.getWearerEmployment().getWearer().getWearerNumber(), 15)
												+ "/"
												+ ABSStringUtils.LeftPad(""	+ wInvWithInfo.getWearerEmployment().getSequenceNumber(), 2,' ')
												+ ABSStringUtils.LeftPad(wInvWithInfo.getProduct().getCode(), 14, ' ')
												+ ABSStringUtils.LeftPad(wInvWithInfo.getSizeDefinition().getCode(), 10, ' ')
												+ ABSStringUtils.LeftPad("", 17,' ')
												+ ABSStringUtils.LeftPad("" + qty, 11,' '));
							}
							// qty resets to 0 and is not set to 1. The current item is already
							// counted in the line written just above, so the next inventory's
							// count starts one short.
							qty = 0;
						}
						wInvWithInfo.setID(wInv.getID());
						pdWearerInventory.loadInfo(wInvWithInfo);
						pdProduct.loadInfo(wInvWithInfo.getProduct());
						pdSizeDefinition.loadInfo(wInvWithInfo
								.getSizeDefinition());
						wInvWithInfo.setWearerEmployment(wEmp);
					}
					prevWInv.setID(wInv.getID());
				}
				// After the loop, the last inventory still has no summary line and no count, so
				// both are added here.
				countWINV++;
				if (wInvWithInfo.getLossChargeDate() != null) {
					writeToLog(
							log,
							ABSStringUtils.LeftPad(""
									+ wInvWithInfo.getWearerEmployment()
									.getWearer().getCustomer()
									.getNumber(), 10, ' ')
									+ ABSStringUtils.LeftPad(""
											+ wInvWithInfo.getWearerEmployment()
													.getWearer().getWearerNumber(),
											15)
									+ "/"
									+ ABSStringUtils.LeftPad(""
											+ wInvWithInfo.getWearerEmployment()
													.getSequenceNumber(), 2, ' ')
									+ ABSStringUtils.LeftPad(wInvWithInfo
											.getProduct().getCode(), 14, ' ')
									+ ABSStringUtils.LeftPad(wInvWithInfo
											.getSizeDefinition().getCode(), 10,
											' ')
									+ ABSStringUtils.LeftPad(ABSDateUtils
											.getDefaultDateFormat().format(
													wInvWithInfo
															.getLossChargeDate()),
											17, ' ')
									+ ABSStringUtils.LeftPad("" + qty, 11, ' '));
				} else {
					writeToLog(
							log,
							ABSStringUtils.LeftPad(""
									+ wInvWithInfo.getWearerEmployment()
									.getWearer().getCustomer()
									.getNumber(), 10, ' ')
									+ ABSStringUtils.LeftPad(""
											+ wInvWithInfo.getWearerEmployment()
													.getWearer().getWearerNumber(),
											15)
									+ "/"
									+ ABSStringUtils.LeftPad(""
											+ wInvWithInfo.getWearerEmployment()
													.getSequenceNumber(), 2, ' ')
									+ ABSStringUtils.LeftPad(wInvWithInfo
											.getProduct().getCode(), 14, ' ')
									+ ABSStringUtils.LeftPad(wInvWithInfo
											.getSizeDefinition().getCode(), 10,
											' ') + ABSStringUtils.LeftPad("", 17,
									' ')
									+ ABSStringUtils.LeftPad("" + qty, 11, ' '));
				}
			}
		} catch (IOException ex) {
			ExceptionHandlerServer.handle(ex, " ");
		}finally {
			// The totals are written even after an IOException. If the log file could not be
			// opened, writing to the null writer fails here and is only logged.
			try {
				// QUANTITY
				writeToLog(log, ABSStringUtils.rightPad(res.getString("Total"), 75, ' ')
								+ ABSStringUtils.LeftPad("" + countUI, 5, ' '));
				writeToLog(log, res.getString("msgTotalInv") + " " + countWINV);
				if (log != null) {
					log.close();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error closing file !");
			}
		}
	}

}
