package obvatia.bl.pwb;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.product.PDProduct;
import obvatia.dal.pwb.PDCustomerClientDelNoteRemark;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDTouchScreenPage;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemFlag;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvalidWorkstationException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class PWBMgr extends GenericManager implements IPWBMgr {

	private PDUniqueResidentialItem pdUniqueResidentialItem;
	private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private PDCustomerResidentialSettings pdCustomerResidentialSettings;
	private PDBusinessUnit pdBusinessUnit;
	private PDResidentialItemScan pdResidentialItemScan;
	private PDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
	private PDTouchScreenPage pdTouchScreenPage;
	private PDCustomerClientDelNoteRemark pdCustomerClientDelNoteRemark;
	private PDProduct pdProduct;
	private PDLabelPrinter pdLabelPrinter;
	private PDLabelLayout pdLabelLayout;
	private PDFlag pdFlag;
	private ServerSessionMgr serverSessionMgr;
	private AppServerCache appServerCache;

	public PrintQueueResidentialItem reprintLabelForUniqueResidentialItemWEB(String idCodeStr, Customer customer,
			Product product, String stationNumber) throws ServerArchipelException {
		BusinessUnit businessUnit = calculateBusinessUnitForPrintingLabels(customer, product);
		UniqueResidentialItemProduct urip = null;
		// The item lookup runs in a temporary nested session bound to the computed business unit.
		// It is always ended in finally, so the caller's session is restored even when the lookup
		// fails.
		Session dummySession = serverSessionMgr.createDummySession(businessUnit.getPlant());
		try {
			ServerSessionMgr.startNestedSession(dummySession);
			dummySession.setBusinessUnit(businessUnit);
			urip = (UniqueResidentialItemProduct) getUniqueResidentialItem(idCodeStr);
		} catch (Exception e) {
			// Exceptions are passed to the handler rather than thrown here; if the handler does
			// not rethrow, urip stays null and the not-found error below is raised.
			ExceptionHandlerServer.handle(e);
		} finally {
			ServerSessionMgr.endNestedSession();
		}
		if (urip == null)
			throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("ID_Code") + " " + idCodeStr
					+ " " + getResourceBundle("PWB_Res").getString("msghas_not_been_found_"), "");
		return reprintLabelWEB(urip.getID(), stationNumber);
	}

	public PersistentObject getUniqueResidentialItem(String idCodeStr) throws ServerArchipelException {
		return pwbService.getUniqueResidentialItem(idCodeStr);
	}

	public PersistentObject getUniqueResidentialItem(String idCodeStr, long businessUnitID)
			throws ServerArchipelException {
		PersistentObject uri = null;
		BusinessUnit businessUnit = new BusinessUnit(businessUnitID);
		pdBusinessUnit.loadInfo(businessUnit);
		// This works the same way as the web reprint: the lookup is scoped to the given business
		// unit through a nested session that is always ended.
		Session dummySession = serverSessionMgr.createDummySession(businessUnit.getPlant());
		try {
			ServerSessionMgr.startNestedSession(dummySession);
			dummySession.setBusinessUnit(businessUnit);
			uri = getUniqueResidentialItem(idCodeStr);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			ServerSessionMgr.endNestedSession();
		}
		return uri;
	}

	public ArrayList getAllProductsPerCustomerForResidentialItems(long customerID) throws ServerArchipelException {
		return pdProduct.getAllProductsPerCustomerForResidentialItems(customerID);
	}

	public ArrayList getAllProductsPerClientForResidentialItems(long clientID) throws ServerArchipelException {
		return pdUniqueResidentialItem.getAllProductsPerClientForResidentialItems(clientID);
	}

	@AbsTransactional(doCommit = true)
	public ArrayList createUniqueResidentialItems(UniqueResidentialItemProduct urip, int times,
			boolean createClientDeliveryNote, long labelLayoutID, boolean userSaysToInvoice,
			boolean userSaysToChargePatching) throws ServerArchipelException {
		ArrayList posToPrint = new ArrayList();
		ArrayList al = new ArrayList();
		try {
			// -1 means no client delivery note, and it is passed on to the print queue records
			// as-is.
			long clientDeliveryNoteID = -1;
			ClientDeliveryNote cdn = null;
			Batch batch = null;
			if (createClientDeliveryNote) {
				// When a delivery note is wanted, the batch must exist before the note is fetched,
				// because the note is looked up per batch, client, business unit and product.
				batch = pwbService.getNextBatchForLabels(urip.getBusinessunit().getID());
				if (batch == null) {
					throw new Exception(getResourceBundle("PWB_Res").getString("cannotGenerateBatch"));
				}
				cdn = pwbService.getClientDeliveryNoteForLabels(batch, urip.getClient(), urip.getBusinessunit(),
						urip.getProduct());
				clientDeliveryNoteID = cdn.getID();
			}
			LabelLayout codeLabelLayout = null;
			LabelPrinter codeLabelPrinter = null;
			if (labelLayoutID > 0) {
				codeLabelLayout = new LabelLayout(labelLayoutID);
				pdLabelLayout.loadInfo(codeLabelLayout);
				// A configured label printer is found per workstation, so a session without a
				// workstation cannot print with an explicit layout.
				if (getSession().getWorkstation() == null) {
					throw new InvalidWorkstationException();
				}
				codeLabelPrinter = pdLabelPrinter.getConfiguredLabelPrinter(codeLabelLayout.getID(),
						getSession().getWorkstation().getID());
			}
			// When times is zero or negative, no items are created and an empty list is returned.
			for (int i = 0; i < times; i++) {
				// Setting selected BU to the unique residential item itself
				urip.setBusinessunit(pdBusinessUnit.getBusinessUnitCodeAndDesc(urip.getBusinessunit().getID()));

				// A new primary ID is generated on each pass, so every one of the times copies
				// gets its own code within the business unit.
				String primaryID = scanService.generateIdCodeBU(5, urip.getBusinessunit().getID(),
						urip.getBusinessunit().getCode());
				urip.setPrimaryid(primaryID);
				// The ID is reset to -1 before every create, because the same urip object is
				// reused on each pass; create then returns the new ID, which is written back.
				urip.setID(-1);
				urip.setID(pdUniqueResidentialItem.create(urip));
				// The 1st item in al is always the item directly created by the
				// user.
				al.clear();
				al.add(urip);
				for (int j = 0; j < al.size(); j++) {
					UniqueResidentialItem uniqueItem = (UniqueResidentialItem) al.get(j);
					// Without a given layout, the layout and printer are looked up for each item.
					// This path does not check for a missing workstation the way the branch above
					// does.
					if (labelLayoutID <= 0) {
						codeLabelLayout = pdCustomerResidentialSettings
								.getCodeLabelLayoutForResidentialItem(uniqueItem.getID(), false);
						codeLabelPrinter = pdLabelPrinter.getConfiguredLabelPrinter(codeLabelLayout.getID(),
								getSession().getWorkstation().getID());
					}
					posToPrint.add(applicationAccessService.createResidentialPrinterQueueRecord(uniqueItem,
							codeLabelPrinter.getID(), codeLabelLayout.getID(), clientDeliveryNoteID, 1, false,
							userSaysToInvoice, userSaysToChargePatching));
					// A scan with transaction type 34 is only recorded when a product is assigned;
					// with a delivery note, the scan also carries the batch and note number.
					if (urip.getProduct() != null) {// Register scan action only
													// when product is assigned.
						ResidentialItemScan ris = new ResidentialItemScan(getSession().toUserSession(), urip,
								cdn != null ? cdn.getRoute() : null, new TransactionType(34));
						if (createClientDeliveryNote) {
							ris.setBatch(batch);
							ris.setBatchNumber(batch.getBatchNumber());
							ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());
						}
						pdResidentialItemScan.create(ris);
					}
				}
			}
		} catch (Exception e) {
			// Errors are passed to the handler, and whatever was queued before the failure is
			// returned as the result.
			ExceptionHandlerServer.handle(e);
		}
		return posToPrint;
	}

	@AbsTransactional(doCommit = true)
	public ArrayList createUniqueResidentialItemsForWeb(UniqueResidentialItemProduct urip, int times,
			boolean createClientDeliveryNote, long labelPrinterID, long labelLayoutID, String stationNumber)
			throws ServerArchipelException {
		ArrayList posToPrint = null;
		try {
			// The business unit code is read once before the loop; unlike the desktop variant, the
			// unit is not reloaded on each pass.
			String BUCODE = (urip.getBusinessunit().getCode());
			posToPrint = new ArrayList();
			long clientDeliveryNoteID = -1;
			ClientDeliveryNote cdn = null;
			Batch batch = null;
			if (createClientDeliveryNote) {
				batch = pwbService.getNextBatchForLabels(urip.getBusinessunit().getID());
				if (batch == null) {
					throw new Exception(getResourceBundle("PWB_Res").getString("cannotGenerateBatch"));
				}
				cdn = pwbService.getClientDeliveryNoteForLabels(batch, urip.getClient(), urip.getBusinessunit(),
						urip.getProduct());
				clientDeliveryNoteID = cdn.getID();
			}
			LabelLayout codeLabelLayout = null;
			LabelPrinter labelPrinter = new LabelPrinter(labelPrinterID);
			pdLabelPrinter.load(labelPrinter);

			for (int i = 0; i < times; i++) {

				// Get Primary ID for each item
				String primaryID = scanService.generateIdCodeBU(5, urip.getBusinessunit().getID(), BUCODE);
				urip.setPrimaryid(primaryID);
				urip.setID(-1);
				urip.setID(pdUniqueResidentialItem.create(urip));
				UniqueResidentialItem uniqueItem = urip;
				// A labelLayoutID of -1 means the configured layout is used. It is resolved from
				// the first created item, and the result is then reused for all later items.
				if (labelLayoutID == -1) {// No layout given: use the configured
											// code label layout
					codeLabelLayout = pdCustomerResidentialSettings
							.getCodeLabelLayoutForResidentialItem(uniqueItem.getID(), false);
					labelLayoutID = codeLabelLayout.getID();
				}
				posToPrint.add(applicationAccessService.createResidentialPrinterQueueRecordFromWeb(uniqueItem,
						labelPrinter.getID(), labelLayoutID, clientDeliveryNoteID, 1, stationNumber));
				if (urip.getProduct() != null) {// Register scan action only
												// when product is assigned.
					ResidentialItemScan ris = new ResidentialItemScan(getSession().toUserSession(), urip,
							cdn != null ? cdn.getRoute() : null, new TransactionType(34));
					if (createClientDeliveryNote) {
						ris.setBatch(batch);
						ris.setBatchNumber(batch.getBatchNumber());
						ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());
					}
					pdResidentialItemScan.create(ris);
				}
				// Every item created from the web also gets the flag marking it as assigned by the
				// customer.
				pwbService.createAssignedByCustomerFlag(urip.getID());
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		// If an exception is handled before the list is created, null is returned instead of an
		// empty list.
		return posToPrint;
	}

	@AbsTransactional(doCommit = true)
	public void updateResidentialItem(PersistentObject obj) throws ServerArchipelException {
		// A single date is used for both the assign date and the last change date, so the two
		// always match.
		Date today = Date.valueOf(LocalDate.now());
		UniqueResidentialItemProduct uri = (UniqueResidentialItemProduct) obj;
		// Only the ID is set here; the old product, size and finishing method are loaded below and
		// compared with the incoming values to decide which scan type to write.
		UniqueResidentialItemProduct oldurip = new UniqueResidentialItemProduct(obj.getID());// The
																							// old
																							// entry
																							// (for
																							// UniqueResidentialItemProduct).
		try {
			// A load failure is treated as "no product entry yet", which makes the code below take
			// the create path instead of the store path.
			pdUniqueResidentialItemProduct.loadInfo(oldurip, false);
		} catch (Exception ex) {// For the case where there is no residential
								// product.
			oldurip = null;
		}
		boolean productChanged = false;
		boolean sizeChanged = false;// holds the decision if the size definition
									// for the product is changed.
		if (oldurip == null) {// In this case we have an addition of product to
								// the residential item.
			if (uri.getProduct() == null) {// Must not be posible, but to ensure
											// data consistency.
				productChanged = false;
			} else {
				productChanged = true;
			}
			if (uri.getSizeDefinition() == null) {
				sizeChanged = false;
			} else {
				sizeChanged = true;
			}
		} else {// In this case we have setup a product for the unique
				// residential item. There might a finishing method set, but no
				// product.
			if (uri.getProduct() == null) {// If it was set, it is deleted.
				// A product that has been removed counts as a change.
				productChanged = true;
			} else {
				// This assumes an existing product entry always has a product and a size
				// definition loaded; a null on the old side would throw here.
				productChanged = oldurip.getProduct().getID() != uri.getProduct().getID();
			}
			if (uri.getSizeDefinition() == null) {
				// A size definition that has been removed counts as a change.
				sizeChanged = true;
			} else {
				sizeChanged = oldurip.getSizeDefinition().getID() != uri.getSizeDefinition().getID();
			}
		}

		// Note: the finishing method is not always inserted.
		boolean updateClientDeliveryNoteLine = false;// In this case we shoud
														// update also a client
														// delivery note line.
		if (uri.getProduct() != null && uri.getSizeDefinition() != null && uri.getFinishingMethod() != null) {// Only
																												// in
																												// this
																												// case
																												// we
																												// have
																												// to
																												// update
																												// the
																												// cdn
																												// line.
			if (productChanged || sizeChanged) {// In this case we have to make a
												// new call to find a cdn line.
				updateClientDeliveryNoteLine = true;
			} else {// Same product and size - we have to compare the value for
					// the finishing method. If we have different values, we
					// have to update the cdn line.
				if (oldurip != null) {
					// When the old entry had no finishing method, any finishing method now set
					// counts as a change, so the delivery note line is still updated.
					updateClientDeliveryNoteLine = (oldurip.getFinishingMethod() != null
							? (uri.getFinishingMethod().getID() != oldurip.getFinishingMethod().getID()) : true);
				} else {
					updateClientDeliveryNoteLine = true;// For creation we need
														// also the
														// updateProductionInfo
														// to be invoked.
				}
			}
		}

		// With no product, no product entry is created or stored, but the item itself is still
		// stored below.
		if (uri.getProduct() != null) {// corresponds to the insertion of a
										// product for the residential item,
										// regardless of an insertion of a finish
										// method...
			if (oldurip == null) {// For insertion we have to do the create
									// instead of store.
				uri.setAssignDate(today);
				pdUniqueResidentialItemProduct.create(uri);
			} else {// The product has been assigned already to the residential
					// item...
				pdUniqueResidentialItemProduct.store(uri);
			}
		}

		// Set the last change date to today.
		uri.setLastChangeDate(today);

		// Moreover, if status of product is 'in stock' and product information
		// is being changed, we must change the status to 'in circulation'.
		if (uri.getStatus().getCode().equals("20")
				&& (uri.getProduct() != null || uri.getSizeDefinition() != null || uri.getFinishingMethod() != null)) {
			// Moving an item out of status "20" records the previous status in lastStatus and
			// stamps the change time, so the switch to "10" can be traced.
			Status statusInCirc = new Status(appServerCache.getStatusID("UR", "10", getSession().getLocale()));
			uri.setLastStatus(uri.getStatus());
			uri.setStatus(statusInCirc);
			uri.setStatusChangeDate(Timestamp.valueOf(LocalDateTime.now()));
		}

		pdUniqueResidentialItem.store(uri);

		ClientDeliveryNoteLine cdnl = null;
		// The production info is updated only after the item has been stored, so the procedure
		// sees the new product, size and finishing method.
		if (updateClientDeliveryNoteLine) {
			PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
			cdnl = pwbProcedures.updateProductionInfoForResidentialItem(uri.getID(), uri.getProduct(),
					uri.getSizeDefinition(), uri.getFinishingMethod());
		}

		// Here we create a scan of type 80 or 81 or 82, for registering a
		// product-size-and/or-finish-method change.
		if (uri.getProduct() != null && uri.getSizeDefinition() != null) {
			long transactionTypeID = -1;
			// The checks run in priority order: a product change gives 81 even if the size also
			// changed, a size change gives 82, and anything else gives 80.
			if (productChanged) {
				transactionTypeID = 81;// Product assigned
			} else if (sizeChanged) {
				transactionTypeID = 82;// Size changed
			} else {
				transactionTypeID = 80;// Only finish method changed
			}
			ResidentialItemScan scan = uri.makeScan(getSession().toUserSession(), new TransactionType(transactionTypeID));
			// Without a delivery note line, the batch and note fields are cleared explicitly, so
			// the scan never takes values over from makeScan.
			if (cdnl != null) {
				scan.setBatchNumber(cdnl.getClientDeliveryNote().getBatch().getBatchNumber());
				scan.setClientDeliveryNoteNumber(cdnl.getClientDeliveryNote() != null
						? Long.valueOf(cdnl.getClientDeliveryNote().getNoteNumber()) : null);
				scan.setBatch(cdnl.getClientDeliveryNote().getBatch());
				scan.setClientDeliveryNoteLine(cdnl);
			} else {
				scan.setBatchNumber(null);
				scan.setClientDeliveryNoteNumber(null);
				scan.setBatch(null);
				scan.setClientDeliveryNoteLine(null);
			}
			pdResidentialItemScan.create(scan);
		}
	}

	public ArrayList getAllFinishingMethods(long product_ID, long sizeDefinition_ID, long client_ID)
			throws ServerArchipelException {
		return pdUniqueResidentialItem.getAllFinishingMethods(product_ID, sizeDefinition_ID, client_ID);
	}

	public ArrayList getAllUniqueResidentialItemFlags(long uniqueResidentialItemID, boolean justActive)
			throws ServerArchipelException {
		return pdUniqueResidentialItemFlag.loadAll(uniqueResidentialItemID, justActive);
	}

	public boolean areFlagsForWebAvailable() throws ServerArchipelException {
		return pdFlag.areFlagsForWebAvailable();
	}

	@AbsTransactional(doCommit = true)
	public void storeAllUniqueResidentialItemFlags(long uniqueResidentialItemID, List flags)
			throws ServerArchipelException {
		pdUniqueResidentialItemFlag.storeAll(uniqueResidentialItemID, flags);
	}

	public LabelLayout getCodeLabelLayoutForResidentialItem(long residentialItemID, boolean isRag)
			throws ServerArchipelException {
		return pdCustomerResidentialSettings.getCodeLabelLayoutForResidentialItem(residentialItemID, isRag);
	}

	public List<UniqueResidentialItemProduct> getAllUniqueResidentialItemProducts(long client_ID, long product_ID)
			throws ServerArchipelException {
		return pdUniqueResidentialItemProduct.getAllUniqueResidentialItemProducts(client_ID, product_ID);
	}

	public ArrayList getAllUniqueResidentialItems(long client_ID) throws ServerArchipelException {
		return pdUniqueResidentialItemProduct.getAllUniqueResidentialItems(client_ID);
	}

	public long getUniqueResidentialItemID(String idCodeStr) throws ServerArchipelException {
		return pdUniqueResidentialItem.getUniqueResidentialItemID(idCodeStr);
	}

	public long getUniqueResidentialItemID(String idCodeStr, boolean checkBU) throws ServerArchipelException {
		return pdUniqueResidentialItem.getUniqueResidentialItemID(idCodeStr, checkBU);
	}

	@AbsTransactional(doCommit = true)
	public String changeIDCode(UniqueResidentialItem uniqueResidentialItem, String newIDCode, boolean isPrimary,
			boolean isGenerate) throws ServerArchipelException {
		// When isGenerate is true, the newIDCode passed in is ignored and replaced by a generated
		// code.
		if (isGenerate) {
			newIDCode = pwbService.generateIdCode(5);
		}
		pdUniqueResidentialItem.changeUniqueItemIDCode(uniqueResidentialItem.getID(), newIDCode, isPrimary);
		UniqueResidentialItemProduct p = null;
		if (uniqueResidentialItem instanceof UniqueResidentialItemProduct) {
			p = (UniqueResidentialItemProduct) uniqueResidentialItem;
		}
		// A scan with type 90 is written before the code changes on the object, and a scan with
		// type 91 after it. Both scans are only written when a product and a size definition are
		// assigned.
		if (p != null) {
			if (p.getProduct() != null) {
				if (p.getSizeDefinition() != null) {
					ResidentialItemScan scan = p.makeScan(getSession().toUserSession(), new TransactionType(90));
					pdResidentialItemScan.create(scan);
				}
			}
		}
		// The in-memory object is updated to match the stored change, so that the scan with type
		// 91 is made with the new code.
		if (isPrimary) {
			uniqueResidentialItem.setPrimaryid(newIDCode);
		} else {
			uniqueResidentialItem.setSecondaryid(newIDCode);
		}
		UniqueResidentialItemProduct p1 = null;
		if (uniqueResidentialItem instanceof UniqueResidentialItemProduct) {
			p1 = (UniqueResidentialItemProduct) uniqueResidentialItem;
		}
		if (p1 != null) {
			if (p1.getProduct() != null) {
				if (p1.getSizeDefinition() != null) {
					// Also scan with type 91 must be created.
					ResidentialItemScan newScan = p1.makeScan(getSession().toUserSession(), new TransactionType(91));
					// The scan with type 91 is stamped 1000 ms after now, so it always sorts after
					// the scan with type 90 written in the same call, even when both are created
					// within the same millisecond.
					newScan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 1000l));
					// A scan with date one second after has to be added
					// too.
					pdResidentialItemScan.create(newScan);
				}
			}
		}
		return newIDCode;
	}

	public String getPrimaryOrSecondaryID(long id, boolean primary) throws ServerArchipelException {
		return pdUniqueResidentialItem.getPrimaryOrSecondaryID(id, primary);
	}

	@AbsTransactional(doCommit = true)
	public void addSecondaryID(UniqueResidentialItem uniqueResidentialItem, String newIDCode, boolean isGenerate)
			throws ServerArchipelException {
		if (isGenerate) {
			// When isGenerate is true, the newIDCode passed in is ignored and replaced by a
			// generated code.
			newIDCode = pwbService.generateIdCode(5);
		}
		pdUniqueResidentialItem.addSecondaryID(uniqueResidentialItem.getID(), newIDCode);
	}

	@AbsTransactional(doCommit = true)
	public ArrayList reprintLabels(ArrayList uris, long workstation_ID, long labelLayoutID)
			throws ServerArchipelException {
		// -1 is passed as the third argument to the service for every reprint.
		return pwbService.reprintLabels(uris, workstation_ID, -1, labelLayoutID);
	}

	public int getMaxPageNumber(int app) throws ServerArchipelException {
		return pdTouchScreenPage.getMaxPageNumber(app);
	}

	public CustomerClientDelNoteRemark getCustomerClientDelNoteRemark(long custID, long ldate)
			throws ServerArchipelException {
		CustomerClientDelNoteRemark cd = new CustomerClientDelNoteRemark();
		// The long value is turned into a date, and the remark is loaded by customer ID and start
		// date.
		Date startDate = ABSDateUtils.fromLongToDate(ldate);
		cd.setCustomerID(custID);
		cd.setStartDate(startDate);
		pdCustomerClientDelNoteRemark.load(cd);
		return cd;
	}
}
