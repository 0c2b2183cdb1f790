package obvatia.bl.garment;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.Status;
import obvatia.bl.scan.TransactionType;
import obvatia.callback.CallbackObject;
import obvatia.dal.applicationaccess.PDEmailSetting;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDLocker;
import obvatia.dal.garment.PDPurchaseOrderHeader;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.dal.garment.PDStockTransaction;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.garment.PDWorkOrderStockTransaction;
import obvatia.dal.plant.PDPlant;
import obvatia.dto.DTOCodeDesc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService {
	private PDLocker pdLocker;
	private PDWearer pdWearer;
	private PDWearerEmployment pdWearerEmployment;
	private PDWearerInventory pdWearerInventory;
	
	private PDWorkOrderLine pdWorkOrderLine;
	private PDCustomer pdCustomer;
	private PDPurchaseOrderHeader pdPurchaseOrderHeader;
	private PDStatus pdStatus;
	private PDWorkOrder pdWorkOrder;
	private PDDistributionPoint pdDistributionPoint;
	
	private PDEmailSetting pdEmailSetting;
	private PDWEBUser pdWEBUser;
	private PDPlant pdPlant;
	private PDLanguage pdLanguage;
	private PDStockQuantity pdStockQuantity;
	private PDStockTransaction pdStockTransaction;
	private PDWorkOrderStockTransaction pdWorkOrderStockTransaction;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void updateLockerStatus(Locker locker, Customer customer, DistributionPoint dip, Locker externalLocker)
			throws ServerArchipelException {
		if (locker == null)
			return;
		WearerEmployment wearerEmp = locker.getConnectedWearerEmp();
		if (locker.getID() > 0) {
			pdCustomer.loadInfo(customer);
			String savBank = locker.getBank();
			String savLocker = locker.getLocker();

			DeliveryPoint dp = locker.getDeliveryPoint();
			pdLocker.loadInfo(locker);
			// Two null banks count as equal; a null on only one side counts as a change.
			boolean bankIsEqual = (savBank == null && locker.getBank() == null)
					|| ((savBank != null && locker.getBank() != null) && locker.getBank().equals(savBank));
			// without locker management, a changed bank or locker number frees the old locker and creates a new one
			if (!customer.isLockerManagement()) {
				// Same bank and locker number as before loading: the existing locker is just
				// marked occupied by this employment.
				if (bankIsEqual && locker.getLocker().equals(savLocker)) {
					locker.setLockerStatus((short) 2);
					locker.setConnectedWearerEmp(wearerEmp);
					pdLocker.store(locker);
				} else {
					// The old locker is only freed when at most this one employment still points
					// to it; shared lockers stay occupied.
					if (pdLocker.getNoOfConnectedEmployments(locker.getID()) <= 1) {
						locker.setLockerStatus((short) 1);
						locker.setConnectedWearerEmp(null);
						pdLocker.store(locker);
					}
					Locker newlocker = new Locker();
					newlocker.setDeliveryPoint(dp);
					// A locker without its own delivery point takes the one linked to its bank for
					// this customer, else the distribution point's delivery point.
					if (newlocker.getDeliveryPoint() == null) {
						long id = pdLocker.getBankDeliveryPoint(savBank, customer.getID());
						if (id > 0) {
							newlocker.setDeliveryPoint(new DeliveryPoint(id));
						} else {
							pdDistributionPoint.loadInfo(dip);
							newlocker.setDeliveryPoint(dip.getDeliveryPoint());
						}
					}
					newlocker.setBank(savBank);
					newlocker.setLocker(savLocker);
					newlocker.setLockerStatus((short) 2);
					newlocker.setCustomer(customer);
					newlocker.setConnectedWearerEmp(wearerEmp);
					try {
						long newL = pdLocker.create(newlocker);
						// The caller's locker object now carries the new locker's ID, so later
						// code works with the replacement rather than the freed one.
						locker.setID(newL);
					} catch (UniqueConstrainedException uce) {
						// A duplicate bank/locker combination surfaces as a locker-specific
						// exception rather than the generic unique-constraint one.
						throw new LockerAlreadyExistsException(uce);
					}
				}
			} else {
				locker.setLockerStatus((short) 2);
				locker.setConnectedWearerEmp(wearerEmp);
				try {
					pdLocker.storeInfo(locker);
				} catch (UniqueConstrainedException uce) {
					throw new LockerAlreadyExistsException(uce);
				}
			}
		} else {
			// A locker with no ID yet is created new, occupied and tied to this customer.
			if (locker.getDeliveryPoint() == null) {
				long id = pdLocker.getBankDeliveryPoint(locker.getBank(), customer.getID());
				if (id > 0) {
					locker.setDeliveryPoint(new DeliveryPoint(id));
				} else {
					pdDistributionPoint.loadInfo(dip);
					locker.setDeliveryPoint(dip.getDeliveryPoint());
				}
			}
			locker.setLockerStatus((short) 2);
			locker.setConnectedWearerEmp(wearerEmp);
			locker.setCustomer(customer);
			try {
				long idl = pdLocker.create(locker);
				locker.setID(idl);
			} catch (UniqueConstrainedException uce) {
				throw new LockerAlreadyExistsException(uce);
			}
		}
		// if the external locker is not null, then you have to update its status
		if (externalLocker != null) {
			pdLocker.load(externalLocker);
			externalLocker.setLockerStatus((short) 2);
			externalLocker.setConnectedWearerEmp(wearerEmp);
			try {
				pdLocker.store(externalLocker);
			} catch (UniqueConstrainedException uce) {
				throw new LockerAlreadyExistsException(uce);
			}
		}
	}

	public void deleteWearerEmployment(long id) throws ServerArchipelException {
		WearerEmployment wEmp = new WearerEmployment(id);
		pdWearerEmployment.loadInfo(wEmp);
		pdWearer.loadInfo(wEmp.getWearer());
		pdWearerEmployment.setWearer(wEmp.getWearer());
		pdWearerEmployment.remove(id);

		// if no wearer employment is connected to the locker anymore, make the locker free
		if (wEmp.getLocker() != null && pdLocker.getNoOfConnectedEmployments(wEmp.getLocker().getID()) == 0) {
			pdLocker.loadInfo(wEmp.getLocker());
			wEmp.getLocker().setLockerStatus((short) 1);
			wEmp.getLocker().setConnectedWearerEmp(null);
			pdLocker.store(wEmp.getLocker());
		}
		// Employments after the removed sequence number move up to close the gap.
		pdWearerEmployment.renumberEmployments(wEmp.getWearer().getID(), wEmp.getSequenceNumber());
	}

	public void deleteWearerEmploymentAndWearer(long id, boolean noActions) throws ServerArchipelException {
		WearerEmployment we = new WearerEmployment(id);
		pdWearerEmployment.loadInfo(we);
		pdWearer.loadInfo(we.getWearer());
		pdWearerEmployment.setWearer(we.getWearer());
		// The count here is taken before the removal, so at most one means only this employment
		// still uses the locker.
		if (we.getLocker() != null && pdLocker.getNoOfConnectedEmployments(we.getLocker().getID()) <= 1) {
			Locker locker = we.getLocker();
			pdLocker.loadInfo(locker);
			locker.setLockerStatus((short) 1);
			locker.setConnectedWearerEmp(null);
			// With noActions the plain storeInfo variant is used instead of store, here and in
			// every later write of this method.
			if (noActions)
				pdLocker.storeInfo(locker);
			else
				pdLocker.store(locker);
		}
		// if the external locker is not null, then you have to free it (if there is only one connected employment to
		// the locker)
		if (we.getExternalLocker() != null && pdLocker.getNoOfConnectedEmployments(we.getExternalLocker().getID()) <= 1) {
			Locker externallocker = we.getExternalLocker();
			pdLocker.loadInfo(externallocker);
			externallocker.setLockerStatus((short) 1);
			externallocker.setConnectedWearerEmp(null);
			if (noActions)
				pdLocker.storeInfo(externallocker);
			else
				pdLocker.store(externallocker);
		}
		// Employments are counted before removal; one or fewer means the wearer has nothing left
		// and is removed as well.
		int noEmpl = pdWearerEmployment.getNumberOfEmployments(we.getWearer().getID());
		if (noActions) {
			pdWearerEmployment.removeLink(id);
			pdWearerEmployment.remove(id, true, false);
		} else
			pdWearerEmployment.remove(id);
		// Renumber following employments
		if (noEmpl > 1) {
			ArrayList empls = pdWearerEmployment.getInfoCollection(we.getWearer().getID());
			WearerEmployment wes = null;
			Iterator it = empls.iterator();
			while (it.hasNext()) {
				wes = (WearerEmployment) it.next();
				// Only employments after the removed one shift down by one, e.g. sequence 3 and 4
				// become 2 and 3 when 2 is removed.
				if (wes.getSequenceNumber() > we.getSequenceNumber()) {
					wes.setSequenceNumber((short) (wes.getSequenceNumber() - 1));
					wes.setWearer(we.getWearer());
					if (noActions)
						pdWearerEmployment.storeInfo(wes);
					else
						pdWearerEmployment.store(wes);
				}
			}
		}
		if (noEmpl <= 1) {
			if (noActions)
				pdWearer.remove(we.getWearer().getID(), true, false);
			else
				pdWearer.remove(we.getWearer().getID());
		}
	}

	public WearerInventory getWearerInvMinInfoToIssue(long wearerEmploymentID, long productID, long sizeDefinitionID)
			throws ServerArchipelException {
		long wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", "PRODUCT_ID",
				productID, "SIZEDEFINITION_ID", sizeDefinitionID, "WEAREREMPLOYMENT_ID", wearerEmploymentID);
		WearerInventory wearerInventory = new WearerInventory(wearerInventoryID);
		pdWearerInventory.loadInfo(wearerInventory);
		long gdID = -1;
		// A missing garment dispenser link is not an error; any lookup failure leaves the
		// dispenser unset.
		try {
			gdID = HelperService.getIDByCode("WEAREREMPLOYMENT", "WEAREREMPLOYMENT_ID", "GARMENTDISPENSER_ID",
					wearerInventory.getWearerEmployment().getID());
		} catch (Exception exc) {
			gdID = -1;
		}
		if (gdID > 0) {
			wearerInventory.getWearerEmployment().setGarmentDispenser(new GarmentDispenser(gdID));
		}
		return wearerInventory;
	}

	
	public void registerStockMovements(long woID, boolean isRecordPassiveStock, TransactionType inCircTruckStock, TransactionType soldTruckStock,
			Date mountingDate) throws ServerArchipelException {
		ArrayList allWOLs = pdWorkOrderLine.getWOLsForRegisterStockMovements(woID);
		WorkOrderLine wol;
		StockTransaction st;
		WorkOrderStockTransaction wost;
		Iterator it = allWOLs.iterator();
		while (it.hasNext()) {
			wol = (WorkOrderLine) it.next();
			// Passive stock is only decreased when the line has a size definition, because its ID
			// is the location the quantity is taken from.
			if (isRecordPassiveStock && wol.getSizeDefinition() != null) {
				pdStockQuantity.decreaseQtyUniqueOrNotUnique(wol.getFinishingMethod().getID(), 
						wol.getSizeDefinition().getID(), wol.getQtyMounted(), wol.isCodeUniquely());
			}
			st = new StockTransaction();
			st.setStockReservationPerGrade(new StockReservationPerGrade(wol.getFinishingMethod().getID()));
			st.setTransactionDate(mountingDate);
			st.setReasoncode(wol.getReasonCode());
			if (wol.isSalesItem() != true) {
				st.setTransactionType(inCircTruckStock);
			} else {
				st.setTransactionType(soldTruckStock);
			}
			st.setUniqueStock(wol.isCodeUniquely());
			// The stock transaction carries the mounted quantity as a negative amount, while the
			// link record below keeps it positive; e.g. 3 mounted gives -3 here and 3 on the link.
			st.setQuantity(-wol.getQtyMounted());
			st.setTransactionTimestamp(ABSDateUtils.getTimestampForDateWithSystemTime(mountingDate));
			if (wol.getSizeDefinition() != null) {
				st.setFromStockRoomLocation(new StockRoomLocation(wol.getSizeDefinition().getID()));
			}
			st.setID(pdStockTransaction.create(st));
			// The new transaction is saved first so its ID exists; the follow-up call then writes
			// the transaction type, grade, parent work order number and the fixed value 10 onto
			// that row.
			pdStockTransaction.updateStockTransaction(st.getID(), st.getTransactionType().getID(), st
					.getStockReservationPerGrade().getID(), pdWorkOrderLine.getParentWONumber(wol.getID()),
					10);
			wost = new WorkOrderStockTransaction();
			wost.setStockTransaction(st);
			wost.setWorkOrderLine(wol);
			wost.setQuantity(wol.getQtyMounted());
			pdWorkOrderStockTransaction.create(wost);
		}
	}

	public WorkOrder updateWorkOrderStatusToPriority(long workOrderID, boolean checkOnWoStatusInProgress)
			throws ServerArchipelException {
		WorkOrder wo = new WorkOrder(workOrderID);
		pdWorkOrder.load(wo);
		// When the check is requested, only work orders with status code 20 are moved; others are
		// returned unchanged.
		if (checkOnWoStatusInProgress && !wo.getStatus().getCode().equalsIgnoreCase("20")) {
			return wo;
		}
		Status s = wo.getStatus();
		// The status object is reused: its code becomes 25 and the matching status row is loaded
		// by that code.
		s.setCode("25");
		pdStatus.loadByUniqueIndex(s);
		wo.setStatus(s);
		// Whether the exported flag is cleared depends on the new status; otherwise the flag keeps
		// its value.
		boolean resetExportFlag = pdWorkOrder.shouldResetExportedFlagOnChangeOfStatus(workOrderID, s.getID());
		if (resetExportFlag) {
			wo.setExported(false);
		}
		pdWorkOrder.store(wo);
		Language lang = getSession().getCurrentLanguage();
		// The description may be missing for the session language, in which case the DTO carries
		// null.
		String statusDesc = (s.getDescription(lang) != null) ? s.getDescription(lang).getDescription() : null;
		wo
				.setDTOStatus(new DTOCodeDesc(s.getID(), s.getCode(), lang, statusDesc));

		return wo;
	}

	public void sendWorkOrderViaEmail(List<WorkOrder> workorders, long webUserID) throws ServerArchipelException {
		// Load WEB user.
		WEBUser wu = new WEBUser(webUserID);
		pdWEBUser.loadInfo(wu);
		pdLanguage.loadInfo(wu.getLanguage());
		pdPlant.loadInfo(wu.getPlant());
		// See which language to use for emessages!
		if (wu.getLanguage().isTranslateDescription() != true) {
			pdLanguage.loadInfo(wu.getPlant().getLanguage());
		}
		MailSender mailSender = new MailSender();
		// set the debug mode of the mail sender!
		mailSender.setDebug(systemSettingsAndModulesMgr.getIntSettingValue(wu.getPlant(), "DEBUG_LEVEL") != 0);
		// retrieve the email settting for mail address and mail body
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("PLANT_ID", 1, Long.valueOf(wu.getPlant().getID()), 9);
		sc.addCondition("documentType", 1, Long.valueOf(5L),
				9);
		List<EmailSetting> allEmailSettings = pdEmailSetting.getCollection(
				sc);
		// Exactly one email setting must exist for the plant and document type 5; none or several
		// stop the send.
		if (allEmailSettings == null || allEmailSettings.size() != 1) {
			throw new ServerArchipelException(getResourceBundle().getString("msgEmail1") + " "
					+ wu.getPlant().getCode() + " " + getResourceBundle().getString("msgEmail2"));
		}
		// retieve the stmp settings!
		String smtpServerName = "";
		String mailUserName = "";
		String mailUserPass = "";
		try {
			smtpServerName = systemSettingsAndModulesMgr.getStringSettingValue(wu.getPlant(), "SMTPSERVERNAME");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting SMTPSERVERNAME");
		}

		try {
			mailUserName = systemSettingsAndModulesMgr.getStringSettingValue(wu.getPlant(), "MAILUSERNAME");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILUSERNAME");
		}
		try {
			mailUserPass = systemSettingsAndModulesMgr.getStringSettingValue(wu.getPlant(), "MAILUSERPASSWORD");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILUSERPASSWORD");
		}
		int mailPort = 0;
		try {
			mailPort = systemSettingsAndModulesMgr.getIntSettingValue(wu.getPlant(), "MAILPORT");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILPORT");
		}
		boolean emailViaSecureSMTPs = systemSettingsAndModulesMgr.getBooleanSettingValue(wu.getPlant(),
				"EMAILVIASECURESMTPS");

		String pdfExportPath = systemSettingsAndModulesMgr.getStringSettingValue(wu.getPlant(), "PDFEXPORTPATH");
		SendReportsFromServer sendReports = Main.getBean(SendReportsFromServer.class);
		sendReports.initialize(pdfExportPath, 1);
		// export the workorders to PDF
		List<ReportParam> parameters = new ArrayList<>();
		ReportParam rp = null;
		// The first work order's number is passed to the export; an empty list throws here before
		// any report is made.
		WorkOrder wo = workorders.get(0);
		long oneWONumber = wo.getWorkOrderNumber();
		for (int i = 0; i < workorders.size(); i++) {
			wo = workorders.get(i);
			rp = new ReportParam(wo.getID());
			parameters.add(rp);
		}
		String languageCode = wu.getLanguage().isTranslateDescription() ? wu.getLanguage().getCode() : wu.getPlant()
				.getLanguage().getCode();
		String attachment = null;
		try {
			long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);
			attachment = sendReports.exportWorkOrder(wu.getPlant(), workorders, reportRunID, oneWONumber, languageCode);
		} catch (Exception rex) {
			// Translation not needed.
			ExceptionHandlerServer.handleWithLogOnly(rex, "Cannot export workorders to PDF!");
			// A failed PDF export is logged and ends the method without sending and without an
			// error to the caller.
			return;
		}
		if (attachment == null || attachment.trim().isEmpty())
			throw new ServerArchipelException("No workorders to be send!");
		// send email
		EmailSetting emailSetting = allEmailSettings.get(0);
		mailSender.setSmtpServer(smtpServerName);
		mailSender.setMailPort(mailPort);
		mailSender.setUserName(mailUserName);
		mailSender.setPassword(mailUserPass);
		mailSender.setUseSTARTTLS(emailViaSecureSMTPs);
		try {
			String[] attachments = new String[1];
			attachments[0] = attachment;
			// Several recipients can be given in the user's email address, separated by
			// semicolons.
			String[] to = wu.getEmailAddress().trim().split(";");
			mailSender.sendEmail(to, null, null, // no cc and bcc recipients
					emailSetting.getFromAccount(), emailSetting.getSubject(), emailSetting.getBody(), attachments);
		} catch (SendEmailException see) {
			ExceptionHandlerServer.handleWithLogOnly(see, "Error sending mail to " + wu.getEmailAddress());
		}

	}

	public void sendPurchaseOrdersByFile(CallbackObject pl, ArrayList<PurchaseOrderHeader> purchaseorders,
			boolean isResend, String exportPath) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		proxyPL.startProcess();
		try {
			// Two progress steps: the file export and the status update.
			proxyPL.setNoOfSubunitsBar(2);// Start callback
			// Without an export path no file is written, but the order statuses are still set to
			// exported.
			if (exportPath != null) {
				Main.getBean(ExportToRedKapVFast.class).exportOrders(proxyPL, purchaseorders, exportPath);
			}

			proxyPL.incrementSubUnitsBar();// Update purchase order header status
			updatePurchaseOrdersHeaderStatus(purchaseorders, isResend, proxyPL);

			proxyPL.incrementSubUnitsBar();// End
		} catch (ProcessCancelledException pce) { // Do not log as error!
			throw pce;
		} catch (Exception e) {
			proxyPL.setErrorMessage(getResourceBundle().getString("msgError1") + " " + e.getMessage());
			proxyPL.incrementSubUnitsBar();
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Update status of purchase order headers to Exported.
	 * 
	 * @param purchaseorders
	 *            Purchase order headers that are exported.
	 * @param isResend
	 *            Is this a new export or resend.
	 * @param proxyPL
	 *            Callback object for updating progress bar.
	 * @throws ServerArchipelException
	 */
	private void updatePurchaseOrdersHeaderStatus(ArrayList<PurchaseOrderHeader> purchaseorders, boolean isResend,
			ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
		if (proxyPL != null) {
			proxyPL.startProcess();
			proxyPL.setNoOfSubunitsBar(purchaseorders.size());
		}
		for (PurchaseOrderHeader po : purchaseorders) {
			// skip orders that are not new on a resend, or that are already exported
			if ((isResend && !po.getStatus().getCode().equals("10")) ||
					po.getExportDate() != null && ABSDateUtils.compareSQLDates(po.getExportDate(), ABSDateUtils.getABSMaxDate()) != 0) {
				continue;
			}
			if (proxyPL != null) {
				proxyPL.setMessage(getResourceBundle().getString("msgPurchaseOrder") + " " + po.getPurchaseOrderNumber());
			}
			try {
				pdPurchaseOrderHeader.updateStatusToExported(po.getID());
			} catch (Exception e) {
				if (proxyPL != null) {
					proxyPL.setErrorMessage(getResourceBundle().getString("msgError1") + " " + e.getMessage());
				}
				ExceptionHandlerServer.handleWithLogOnly(e, "msgSendPurchaseOrder");
			}
		}
	}

	public void exportKardexShuttle(PurchaseOrderHeader po) throws ServerArchipelException {
		Main.getBean(ExportKardexShuttle.class).exportPurchaseOrder(po);
	}
}
