package obvatia.bl.scan;
import obvatia.bl.GenericManager;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.ors.OrderedUsedORPack;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WebOrder;
import obvatia.bl.product.WebOrderLine;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDEmailSetting;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDResidualValueHistory;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.ors.PDOrderedUsedORPack;
import obvatia.dal.plant.PDBusinessUnitOrderingCustomer;
import obvatia.dal.product.PDWebOrder;
import obvatia.dal.product.PDWebOrderLine;
import obvatia.dal.scan.PDCustomerRagReason;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDMultiReadScanBatchContents;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.customer.DTOCustomerForRagReason;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.FileEncodingWriter;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Date;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr
		extends GenericManager
		implements IScanMgr {

	private PDUniqueItem pdUniqueItem;
	private PDDistributionPoint pdDistributionPoint;
	private PDUniqueIdConfiguration pdUniqueIdConfiguration;
	private PDDeliveryScan pdDeliveryScan;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDResidualValueHistory pdResidualValueHistory;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDMultiReadScanBatchContents pdMultiReadScanBatchContents;
	private PDCustomerRagReason pdCustomerRagReason;
	private PDOrderedUsedORPack pdOrderedUsedORPack;
	private PDWebOrder pdWebOrder;
	private PDWebOrderLine pdWebOrderLine;
	private PDEmailSetting pdEmailSetting;
	private PDBusinessUnitOrderingCustomer pdBusinessUnitOrderingCustomer;
	private UniqueItemLoadService uniqueItemLoadService;
	private ServerSessionMgr serverSessionMgr;
	private AppServerCache appServerCache;

	public int getCountUniqueItemForPackingNote(long packingNoteID, int packType) throws
			ServerArchipelException {
		// pack type 2 counts OR packs, any other type pool or non-pool items
		if (packType == 2) {
			return pdUniqueItem.getCountUniqueItemORPack(packingNoteID);
		}
		return pdUniqueItem.getCountUniqueItemPoolOrNonPool(packingNoteID);
	}

	public boolean existsUIforPoolNonPool(String IDCode, long packingNoteID) throws
			ServerArchipelException {
		return pdUniqueItem.existsUIforPoolNonPool(IDCode, packingNoteID);
	}

	public boolean existsDeliveryScanOrScanForPackingNoteAndUniqueItem(long packingNoteID, String IDCode) throws ServerArchipelException {
		return pdDeliveryScan.existsDeliveryScanOrScanForPackingNoteAndUniqueItem(packingNoteID, IDCode);
	}

	public boolean existsUIforDisconnectORPacks(String IDCode, long businessUnitID) throws
			ServerArchipelException {
		return pdUniqueItem.existsUIforDisconnectORPacks(IDCode, businessUnitID);
	}

	public DTOUniqueItemForUndoOutScan getDTOUniqueItemForUndoOutScanByIDCode(String idCode, long packingNoteId, boolean forORPack, boolean forCustomerPackingNote)
			throws ServerArchipelException {
		return pdUniqueItem.getDTOUniqueItemForUndoOutScanByIDCode(idCode, packingNoteId, forORPack, forCustomerPackingNote);
	}

	@AbsTransactional(doCommit = true)
	public void updateStayStatus(long uiID) throws ServerArchipelException {
		try {
			// The stay ID comes from the server cache for the fixed pair 1 and 30 in the session
			// locale; handleUniqueItemAtCustomer uses the same pair, so both mark the item the
			// same way.
			long stayID = appServerCache.getStayID(1, 30, this.getSession().getLocale());
			pdUniqueItem.updateStayStatus(uiID, stayID, false);
			// The item is read after its stay status is updated, so the cancelled transaction is
			// built from the new state.
			UniqueItem uniqueItem = (UniqueItem) scanService.getUniqueItemOnTrans(uiID);

			scanService.createNewTransactionWithStatusCancelled(uniqueItem, null);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	public int getAssembledQtyForPNL(long pnlID) throws ServerArchipelException {
		return pdPackingNoteLine.getAssembledQtyForPNL(pnlID);
	}

	@AbsTransactional(doCommit = true)
	public void handleUniqueItemAtCustomer(String IDCode) throws ServerArchipelException {
		UniqueItem ui = getScanProcedures().getUniqueItemByIDCode(this.getSession().getCurrentBusinessUnit().getID(), IDCode, true);

		// Items that are not at the customer are left untouched, so calling this for any scanned
		// code is harmless.
		if (pdUniqueItem.isAtCustomer(ui.getID())) {
			long stayID = appServerCache.getStayID(1, 30, this.getSession().getLocale());

			pdUniqueItem.updateStayStatus(ui.getID(), stayID, false);
			this.scanService.createNewTransactionWithStatusCancelled(ui, null);
		}
	}

	public boolean existsIDCodeRangeMarkedForGenerateCodes(int packageType, long businessUnitID) throws ServerArchipelException {
		UniqueIdConfiguration uniqueIdConfiguration = pdUniqueIdConfiguration.getGenerateConfigurationBU(packageType, businessUnitID);
		// A code range counts as marked for generation only when a generate configuration exists
		// for this package type and business unit.
		return (uniqueIdConfiguration != null);
	}

	@AbsTransactional(
			doCommit = true,
			throwToCaller = ScanException.class)
	public void processOutScanFromScansAndCounts(long uiID, long newFmID, long customerID, long refDate, long depID, long dipID, ArrayList scanFlags)
			throws ServerArchipelException, ScanException {
		// The department ID is accepted but not passed on; only the distribution point is used.
		getScanProcedures().processOutScanFromScansAndCounts(uiID, newFmID, customerID, ABSDateUtils.fromLongToDate(refDate), dipID, scanFlags);
	}

	@AbsTransactional(
			doCommit = true,
			throwToCaller = ScanException.class)
	public void processOutScanFromOutscanSortBatch(PoolOutScanInfoForOutscanSortBatch poolOutScanInfo, ArrayList scanFlags) throws ServerArchipelException, ScanException {
		getScanProcedures().processOutScanFromOutscanSortBatch(poolOutScanInfo, scanFlags);
	}


	@AbsTransactional(
			doCommit = true,
			throwToCaller = ScanException.class)
	public void processPoolOutscanFromCleanroomBatch(String cleanRoomBatchNumber, long cleanroomBatchId, long uiID, long customerID, long depID, long dipID, ArrayList scanFlags, String customerContainer, double productWeight, boolean updateCleanroomBatchStatus)
			throws ServerArchipelException, ScanException {
		getScanProcedures().processPoolOutscanFromCleanroomBatch(cleanRoomBatchNumber, cleanroomBatchId, uiID, customerID, depID, dipID, scanFlags, customerContainer, productWeight, updateCleanroomBatchStatus);
	}

	public ArrayList<ResidualValueHistory> getAllResidualValueHistorys(SelectionCriteria sc) throws ServerArchipelException {
		return pdResidualValueHistory.getCollection(sc);
	}

	@AbsTransactional(doCommit = true)
	public void deleteContentsForBatch(long multiReadScanBatchId, ArrayList<String> idCodes) throws ServerArchipelException {
		pdMultiReadScanBatchContents.deleteContentsForBatch(Transaction.getConnection(), multiReadScanBatchId, idCodes);
	}

	public ArrayList<CustomerRagReason> getAllCustomerRagReasons(SelectionCriteria sc) throws ServerArchipelException {
		return pdCustomerRagReason.getCollection(sc);
	}

	public ArrayList<DTOCustomerForRagReason> getAllCustomersForRagReason(SelectionCriteria sc) throws ServerArchipelException {
		return pdCustomerRagReason.getAllCustomersForRagReason(sc);
	}

	@AbsTransactional(doCommit = true)
	public void updateCustomerRagReasons(ArrayList customerRagReasons) throws ServerArchipelException {
		pdCustomerRagReason.updateCustomerRagReasons(customerRagReasons);
	}

	@AbsTransactional(doCommit = true)
	public void deleteCustomerRagReasons(long customerID, long ragReasonID) throws ServerArchipelException {
		pdCustomerRagReason.deleteCustomerRagReasons(customerID, ragReasonID);
	}

	public String getBusinessUnitInformationForUniqueItem(String idCode) throws ServerArchipelException {
		return scanService.getBusinessUnitInformationForUniqueItem(idCode);
	}

	public UniqueItemScanInfo validateAndReturnDataFromUisi(UniqueItemScanInfo uisi, long custID, long date, int useTreatmentCheck, boolean settingCheckOnSiteInvLimit3) throws ServerArchipelException {
		// The finishing method is replaced with the one from the customer's product list for the
		// given date before any check below uses it.
		uisi.setFinishingMethodID(pdProductListPerCustomer.getPLPCFinishingMethodForUISI(custID, uisi.getProductID(), uisi.getSizeID(), uisi.getFinishingMethodID(), date));

		if (useTreatmentCheck == 1) {
			uisi.setTreatmentCheckNeeded(treatmentCheckNeeded(-1, uisi));
			uisi.setFlags(getAllUniqueItemFlags(uisi.getId(), false));
		}

		// The limit check signals an excess by throwing; its message must be a plain integer, or
		// parseInt throws NumberFormatException out of this method.
		if (settingCheckOnSiteInvLimit3) {
			try {
				deliveryService.checkOnSiteInvLimitCircInventory(custID, uisi.getProductID(),
						uisi.getSizeID(), uisi.getFinishingMethodID(),
						1, ABSDateUtils.fromLongToDate(date));
			} catch (Exception e) {
				// the exception message carries the quantity over the limit
				uisi.setQtyCheckOnSiteInvLimit3(Integer.parseInt(e.getMessage()));
			}
		}

		return uisi;
	}

	public ProductListPerCustomer getProductListPerCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
		return scanService.getProductListPerCustomer(customerID, productID, sizeDefinitionID, finishingMethodID, ldate);
	}

	public ProductListPerCustomer getProductListPerCustomerForCPL(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate)
			throws ServerArchipelException {
		return scanService.getProductListPerCustomerForCPL(customerID, productID, sizeDefinitionID, finishingMethodID, ldate);
	}

	@AbsTransactional(doCommit = true)
	public ArrayList<WebOrder> confirmORPackForWeb(WEBUser webUser, Customer customer) throws ServerArchipelException {
		ArrayList<WebOrder> ordersToProcess = new ArrayList<WebOrder>();

		ABSResourceBundle res = null;

		if (customer.getDefaultBU().getPlant().getLanguage() != null) {
			// The language code is read as a two-letter language, one separator character and a
			// country part, so a code such as "nl_BE" gives locale nl_BE; a code shorter than
			// three characters throws StringIndexOutOfBoundsException here.
			Locale locale = new Locale(customer.getDefaultBU().getPlant().getLanguage().getCode().substring(0, 2).toLowerCase(), customer.getDefaultBU().getPlant().getLanguage().getCode().substring(3).toUpperCase());
			res = ABSResourceBundle.getBundle("WebApplicationResources_Res", locale);
		} else {
			res = ABSResourceBundle.getBundle("WebApplicationResources_Res");
		}

		// The same file name is rebuilt in sendMailToConfirmORPackForWeb, which attaches this log
		// and then deletes it, so both places must keep the name and folder in step.
		String fileName = "WebOrders_" + webUser.getID() + "_" + customer.getNumber() + ".txt";
		String path = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes";
		String file = path + File.separatorChar + fileName;

		Session dummySession = serverSessionMgr.createDummySession(null);
		dummySession.setBusinessUnit(customer.getDefaultBU());

		try {
			File dir = new File(path);

			if (!dir.isDirectory()) {
				dir.mkdir();
			}

			// The writer opens with append set to false, so each confirmation replaces any earlier
			// log for the same web user and customer.
			try (FileWriter fw = new FileEncodingWriter(file, false);
					PrintWriter logpw = new PrintWriter(fw)) {

				// Work below runs under a dummy session bound to the customer's default business
				// unit; the finally block ends it, even when opening the log file fails before
				// this line is reached.
				ServerSessionMgr.startNestedSession(dummySession);

				long now = System.currentTimeMillis();
				Date date = new Date(now);
				Format format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

				logpw.println(res.getString("orscanning.mail.title"));
				logpw.println(res.getString("orscanning.mail.by") + " " + webUser.getLoginName());
				logpw.println(res.getString("orscanning.mail.confirmdate") + " " + format.format(date));

				SelectionCriteria sc = new SelectionCriteria();
				// Only packs still at process status 0 are picked up; each is set to 1 at the end
				// of the loop, so running the method again does not order the same pack twice.
				sc.addCondition("PROCESSSTATUS", 1, Integer.valueOf(0), 9);
				sc.addCondition("WEBUSER_ID", 1, Long.valueOf(webUser.getID()), 9);
				sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customer.getID()), 9);

				ArrayList<OrderedUsedORPack> ouorpList = pdOrderedUsedORPack.getCollection(sc);

				for (OrderedUsedORPack ouorp : ouorpList) {
					UniqueItem ui;

					// Every pack is loaded as a pool item whatever its stored kind, and the
					// customer is attached to its department when it has one, otherwise to the
					// item directly.
					ui = new UniqueItemPool(ouorp.getUniqueItemID());
					pdUniqueItem.load(ui);

					if (ui.getDepartment() != null) {
						ui.getDepartment().setCustomer(customer);
					} else {
						ui.setRelatedCustomer(customer);
					}

					// An open web order for this customer and web user is reused, so all packs in
					// one run, and in later runs while the order is still found, land on a single
					// order.
					WebOrder wo = pdWebOrder.getWebOrderForWeb(0L, customer.getID(), webUser.getID());

					if (wo == null) {
						wo = new WebOrder();
						wo.setProcessingBusinessUnit(ui.getBusinessUnit());
						wo.setCustomer(customer);
						wo.setOrderEntryDate(new Date(now));

						// The delivery date is the customer's next delivery day starting from
						// tomorrow, so an order confirmed today is never planned for today.
						java.sql.Date deliveryDate = customerService.getNextDeliveryDateForCustomer(customer.getID(), ABSDateUtils.getDatePlusDays(new java.sql.Date(System.currentTimeMillis()), 1));
						wo.setDeliveryDate(deliveryDate);
						wo.setOverruleDelStd("Y");
						wo.setStatus(0);
						wo.setCreationWebUser(webUser);
						wo.setWebUser(webUser);
						wo.setOrigin(2);
						wo = pdWebOrder.createWebOrder(wo, false);
					}

					// The order list must hold each web order once even though the lookup returns
					// the same order for every pack; IDs are compared because a fresh instance
					// comes back on each lookup.
					boolean alreadyAdded = false;

					for (WebOrder w : ordersToProcess) {
						if (w.getID() == wo.getID()) {
							alreadyAdded = true;
							break;
						}
					}

					if (!alreadyAdded) {
						ordersToProcess.add(wo);
					}

					WebOrderLine wol = pdWebOrderLine.getWebOrderLineForWeb(wo.getID(), ouorp.getDistributionPoint().getID(), ouorp.getProduct().getID(), ouorp.getSizeDefinition().getID(), ouorp.getFinishingMethod().getID(), ouorp.getWebUser().getID());

					// A matching line for the same distribution point, product, size, finishing
					// method and web user gains one unit per pack; for example three such packs
					// give one line with quantity 3.
					if (wol != null) {
						wol.setQuantityOrdered(wol.getQuantityOrdered() + 1);
						pdWebOrderLine.store(wol);
					} else {
						wol = new WebOrderLine();
						wol.setWebOrder(new WebOrder(wo.getID()));
						wol.setDistributionPoint(ouorp.getDistributionPoint());
						wol.setProduct(ouorp.getProduct());
						wol.setSizeDefinition(ouorp.getSizeDefinition());
						wol.setFinishingMethod(ouorp.getFinishingMethod());
						wol.setCreationWebUser(ouorp.getWebUser());
						wol.setWebUser(ouorp.getWebUser());
						wol.setQuantityOrdered(1);
						wol.setID(pdWebOrderLine.create(wol));
					}

					// The in-scan needs the line just stored or created, so it has to come after
					// the line is saved; the login name is cut to 12 characters.
					this.getScanProcedures().registerInscanORPack(ui, 27, wol, webUser.getTruncatedLoginName(12));

					ouorp.setProcessStatus(1);
					pdOrderedUsedORPack.store(ouorp);
				}

				// Orders are processed only after every pack is booked, and the processing writes
				// to the same log that is mailed later.
				stockCountingService.processWebOrders(customer.getID(), webUser.getID(), ordersToProcess, false, logpw, customer.getDefaultBU().getPlant().getLanguage());

				fw.flush();
			}
		} catch (IOException | ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			ServerSessionMgr.endNestedSession();
		}

		return ordersToProcess;
	}

	@AbsTransactional(doCommit = true)
	public void sendMailToConfirmORPackForWeb(WEBUser webUser, Customer customer, ArrayList<OrderedUsedORPack> ouorpList) throws ServerArchipelException {

		ABSResourceBundle res = null;

		if (customer.getDefaultBU().getPlant().getLanguage() != null) {
			Locale locale = new Locale(customer.getDefaultBU().getPlant().getLanguage().getCode().substring(0, 2).toLowerCase(), customer.getDefaultBU().getPlant().getLanguage().getCode().substring(3).toUpperCase());
			res = ABSResourceBundle.getBundle("WebApplicationResources_Res", locale);
		} else {
			res = ABSResourceBundle.getBundle("WebApplicationResources_Res");
		}

		BusinessUnit bu = customer.getDefaultBU();

		try {
			String fileName = "WebOrders_" + webUser.getID() + "_" + customer.getNumber() + ".txt";
			String path = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes";
			String file = path + File.separatorChar + fileName;

			// Without a recipient address on the business unit nothing is sent and the pack e-mail
			// status stays unchanged.
			if (bu.getRecipientEmailAddressNoErros() != null) {

				SelectionCriteria sc4 = new SelectionCriteria();
				sc4.addCondition("PLANT_ID", 1, Long.valueOf(bu.getPlant().getID()), 9);
				sc4.addCondition("documentType", 1, Long.valueOf(21L), 9);

				ArrayList alEmailSettings = pdEmailSetting.getCollection(sc4);

				// Exactly one e-mail setting for document type 21 must exist for the plant; none
				// or several stop the mailing with an error.
				if ((alEmailSettings == null) || (alEmailSettings.size() != 1)) {
					throw new ServerArchipelException(getResourceBundle().getString("msgEmail1") + " " + bu.getPlant().getCode() + " " + getResourceBundle().getString("msgEmail2"));
				}

				String customerContactPersonEmailAdress = null;

				// A missing contact person address is only logged, and the mail then goes to the
				// business unit address alone.
				try {
					customerContactPersonEmailAdress = pdBusinessUnitOrderingCustomer.getContactPersonEmailforBuOrdering(customer.getID());
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "Could not retrieve Contact Person e-mail");
				}

				MailSender mailSender = billingService.getMailSender(bu.getPlant().getID());
				EmailSetting emailSetting = (EmailSetting) alEmailSettings.get(0);

				int toAddressesSize = customerContactPersonEmailAdress != null ? 2 : 1;

				String[] to = new String[toAddressesSize];
				to[0] = bu.getRecipientEmailAddressNoErros();

				if (customerContactPersonEmailAdress != null) {
					to[1] = customerContactPersonEmailAdress;
				}

				String[] toCC = new String[]{emailSetting.getToCC()};
				String[] toBCC = new String[]{emailSetting.getToBCC()};

				// CC and BCC are passed as null rather than as a one-element array holding null
				// when the setting has no address.
				mailSender.sendEmail(to, toCC[0] == null ? null : toCC, toBCC[0] == null ? null : toBCC, emailSetting.getFromAccount(), emailSetting.getSubject(), emailSetting.getBody(), file);

				// The attached log is deleted only after sending, so a failed send leaves it in
				// place for a retry.
				File f = new File(file);

				if (f.exists()) {
					try {
						f.delete();
					} catch (Exception eee) {
					}
				}

				// Pack e-mail status is updated only after the mail was sent and the file removed.
				pdOrderedUsedORPack.updateEmailStatus(ouorpList);
			}
		} catch (Exception e) {
			// Every failure inside the block, including the settings check, is logged and thrown
			// again with a message naming the recipient address.
			String userMessage = res.getString("error.send.mail") + " " + bu.getRecipientEmailAddressNoErros() + ". ";
			ExceptionHandlerServer.handleWithLogOnly(e, userMessage);
			throw new ServerArchipelException(userMessage, e);
		}
	}

	@AbsTransactional(
			doCommit = true,
			throwToCaller = ScanException.class)
	public void processRepairScan(long uiID, ArrayList scanFlags, int scantype, boolean accept, String cleanroomBatchNumber, long inscanDate, long qualityTestTypeID, long pickListID, long employeeID, long washingProcessID) throws ServerArchipelException, ScanException {

		ScanProcedures scanProcedures = getScanProcedures();

		UniqueItem ui = scanProcedures.getCurrentUniqueItem(uiID);

		// The item is loaded directly when the scan procedures hold no current item for this ID.
		if (ui == null) {
			ui = uniqueItemLoadService.getUniqueItem(uiID);
		}

		// Distribution points of pool items are completed before the batch undo and scan, which
		// may read their related information.
		if (ui instanceof UniqueItemPool) {

			if (((UniqueItemPool) ui).getDistributionPoint() != null) {
				pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) ui).getDistributionPoint());
			}

			if (((UniqueItemPool) ui).getLastDistributionPoint() != null) {
				pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) ui).getLastDistributionPoint());
			}
		}

		// The out-scan sort batch is undone before the repair scan is processed; 4 is used with
		// the no-delivery-reasons module, otherwise 0.
		scanProcedures.undoOutscanSortBatch(ui.getPrimaryID(), scanService.hasModuleNoDeliveryReasons() ? 4 : 0);

		scanProcedures.processScan(uiID, scanFlags, scantype, accept, cleanroomBatchNumber, ABSDateUtils.fromLongToDate(inscanDate), qualityTestTypeID, pickListID, employeeID, washingProcessID, null, -1L, null, -1L, null, null, 0.0, -1L, -1L, -1L);
	}
}
