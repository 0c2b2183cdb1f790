package obvatia.bl.pwb;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.Color;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.product.PDProduct;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PWBProcedures implements IPWBProcedures, MethodObject {

	private ScanService scanService;
	private ApplicationAccessService applicationAccessService;
	private PwbService pwbService;
	private HelperService helperService;
	private Session session = ServerSessionMgr.getCurrentSession();
	private PDBatch pdBatch;
	private PDBusinessUnit pdBusinessUnit;
	private PDClient pdClient;
	private PDClientDeliveryNote pdClientDeliveryNote;
	private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private PDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
	private PDCustomerActivities pdCustomerActivities;
	private PDProduct pdProduct;
	private PDResidentialItemScan pdResidentialItemScan;
	private PDUniqueResidentialItem pdUniqueResidentialItem;
	private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private AppServerCache appServerCache;

	public void assignProduct(long uiID, long productID, long sizeDefinitionID, long finMethID, long wpID, long colorID) throws ServerArchipelException {
		Date today = Date.valueOf(LocalDate.now());
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uiID);
		pdUniqueResidentialItem.loadInfo(urip);
		pdUniqueResidentialItem.lockAndGetUpdateInfo(urip);
		urip.setClient(pdClient.getClientByID(urip.getClient().getID()));
		urip.setLastChangeDate(today);
		urip.setLastStatus(urip.getStatus());
		// The lock is taken before any field is changed, so concurrent assignments on the same
		// item are serialised. The old status is saved as the last status before status "10" of
		// group "UR" is set.
		urip.setStatus(new Status(appServerCache.getStatusID("UR","10", session.getLocale())));
		urip.setStatusChangeDate(now);
		urip.setAssignDate(today);

		// The item itself is stored before its product row is created. The product row and the
		// scan with transaction type 34 then refer to an already updated item.
		pdUniqueResidentialItem.storeInfo(urip);

		urip.setProduct(new Product(productID));
		urip.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
		urip.setFinishingMethod(new FinishingMethod(finMethID));
		// -1 means no specific washing process or color, and the item falls back to the product's
		// defaults.
		if (wpID != -1)
		    urip.setSpecificWashingProcess(new WashingProcess(wpID));
		if (colorID != -1)
		    urip.setSpecificColor(new Color(colorID));
		pdUniqueResidentialItemProduct.create(urip);

		ResidentialItemScan ris = new ResidentialItemScan(session.toUserSession(),urip,null,new TransactionType(34L));
		pdResidentialItemScan.create(ris);
	}

	public IDCodeAndPrintQueue generateLabel(UniqueResidentialItemDTO uniqueResItem, long labelPrinterID, boolean shouldInvoiceLabels,int dialogType) throws ServerArchipelException {
		// The item is always created. The assign scan, with transaction type 34, is only added
		// when the DTO asks for a product assignment.
		UniqueResidentialItemProduct urip = createUniqueResidentialItemRecord(uniqueResItem, dialogType);
		if (uniqueResItem.isAssignProduct())
			createAssignScanRecord(urip);
		return generateIDCodeAndPrintQueue(uniqueResItem, labelPrinterID, shouldInvoiceLabels, urip);
	}

	private IDCodeAndPrintQueue generateIDCodeAndPrintQueue(UniqueResidentialItemDTO uniqueResItem, long labelPrinterID, boolean shouldInvoiceLabels, UniqueResidentialItemProduct urip) throws ServerArchipelException {
		IDCodeAndPrintQueue idCodeAndPrintQueue = new IDCodeAndPrintQueue();
		idCodeAndPrintQueue.setIdCode(urip.getPrimaryid());
		// A label is queued only for a newly generated ID code. An ID code that was supplied
		// already exists on a label, so nothing is printed.
		if(uniqueResItem.getIdCode()==null){
		idCodeAndPrintQueue.setPrintQueueResItem(createPrintQueueRecord(labelPrinterID,uniqueResItem.getClientDeliveryNoteID(),shouldInvoiceLabels,urip));
		}
		return idCodeAndPrintQueue;
	}

	private UniqueResidentialItemProduct createUniqueResidentialItemRecord(UniqueResidentialItemDTO uniqueResItem, int dialogType) throws ServerArchipelException {
		Date today = Date.valueOf(LocalDate.now());
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		Client client = pdClient.getClientByID(uniqueResItem.getClientID());

		UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct();
		// The business unit that processes this product for the customer is used when one is
		// found. With no product, no customer or no result, the session's current business unit is
		// used instead.
		long buID = -1;
		if (uniqueResItem.getProductID() > 0 && client.getCustomer() != null)
			buID = pdCustomerActivities.getProcessBUForProduct(client.getCustomer().getID(), uniqueResItem.getProductID());
		if (buID > 0)
			urip.setBusinessunit(pdBusinessUnit.getBusinessUnitCodeAndDesc(buID));
		else
			urip.setBusinessunit(session.getCurrentBusinessUnit());
		if(uniqueResItem.getIdCode()==null){
			// The ID code is generated per business unit, so the unit must be settled before this
			// line runs.
			urip.setPrimaryid(scanService.generateIdCodeBU(5, urip.getBusinessunit().getID(),urip.getBusinessunit().getCode()));
		}else{
			urip.setPrimaryid(uniqueResItem.getIdCode());
		}
		urip.setSequenceNumber(1);
		urip.setClient(client);
		urip.setPrintDate(today);
		urip.setStatus(new Status(appServerCache.getStatusID("UR","10", session.getLocale())));
		urip.setStatusChangeDate(now);
		urip.setLastStatus(null);
		// Stay number depends on the dialog type and whether an ID code was given
		int stayNr = dialogType == 20 && uniqueResItem.getIdCode()!=null ? 60 : 90;
		urip.setStay(new Stay(appServerCache.getStayID(5, stayNr, session.getLocale())));
		urip.setLastStayDate(now);
		urip.setLastStay(null);
		urip.setLastChangeDate(today);
		urip.setProduct(new Product(uniqueResItem.getProductID()));
		urip.setSizeDefinition(new SizeDefinition(uniqueResItem.getSizeDefID()));
		urip.setFinishingMethod(new FinishingMethod(uniqueResItem.getFinMethID()));
		if (uniqueResItem.getWashProcessID() != -1L)
		    urip.setSpecificWashingProcess(new WashingProcess(uniqueResItem.getWashProcessID()));
		if (uniqueResItem.getColorID() != -1L)
		    urip.setSpecificColor(new Color(uniqueResItem.getColorID()));
		urip.setAssignDate(today);
		pdUniqueResidentialItem.create(urip);
		return urip;
	}

	private void createAssignScanRecord(UniqueResidentialItemProduct urip) throws ServerArchipelException {
		ResidentialItemScan ris = new ResidentialItemScan(session.toUserSession(),urip,null,new TransactionType(34L));
		pwbService.genericCreate(ris);
	}

	private PrintQueueResidentialItem createPrintQueueRecord(long labelPrinterID, long cdnID, boolean shouldInvoiceLabels, UniqueResidentialItemProduct urip) throws ServerArchipelException {
		// A missing customer on the client makes this throw. The label layout is looked up from
		// the customer's residential settings.
		long labelLayoutID = helperService.getIdByCode("CUSTOMERRESIDENTIALSETTINGS", "CUSTOMER_ID", "LABELLAYOUT_ID", urip.getClient().getCustomer().getID());
		return applicationAccessService.createResidentialPrinterQueueRecord(urip, labelPrinterID, labelLayoutID, cdnID, 1, false, shouldInvoiceLabels, true);
	}

	public ClientDeliveryNoteLine updateClientDeliveryNoteLineForProductionInfo(ClientDeliveryNoteLine cdl,
			Product newProduct,
			SizeDefinition newSize,
			FinishingMethod newFinishingMethod,
			boolean updateInscan,
			boolean outscan) throws ServerArchipelException
	{
		// A closed delivery note is never changed, and null is returned as if nothing needed
		// re-pointing.
		if (cdl.getClientDeliveryNote().getClosingDate() != null)
			return null;
		// Every path returns null except the last, which returns the line that now holds the scan.
		// A non-null result tells the caller to re-point its scan record at that line.
		ClientDeliveryNoteLine newCdl = pdClientDeliveryNoteLine.getClientDeliveryNoteLine(cdl.getClientDeliveryNote().getID(), newProduct.getID(), newSize.getID(), newFinishingMethod.getID());
		//Only change the cdnl when there is no quantity or gone through the count procedure
		boolean sameLine = cdl.getQtyCountedIn() == 0 && cdl.getQtyCountedOut() == 0;
		if (updateInscan)
			sameLine = cdl.getQtyScannedIn() == 1 && cdl.getQtyScannedOut() == 0 && sameLine;
		else
			sameLine = cdl.getQtyScannedOut() == 1 && cdl.getQtyScannedIn() == 0 && sameLine;
		sameLine = sameLine && newCdl == null;
		if (sameLine)
		{
			cdl.setProduct(newProduct);
			cdl.setSizeDefinition(newSize);
			cdl.setFinishingMethod(newFinishingMethod);
			pdClientDeliveryNoteLine.store(cdl);
			return null;
		}
		if (updateInscan)
		{
			if (cdl.getQtyScannedIn() > 0)
			{
				cdl.setQtyScannedIn(cdl.getQtyScannedIn() - 1);
				pdClientDeliveryNoteLine.store(cdl);
			}
		}
		else
		{
			if (cdl.getQtyScannedOut() > 0)
			{
				cdl.setQtyScannedOut(cdl.getQtyScannedOut() - 1);
				pdClientDeliveryNoteLine.store(cdl);
			}
		}
		if (newCdl != null)
		{
			pdClientDeliveryNote.loadInfo(newCdl.getClientDeliveryNote());
			pdBatch.load(newCdl.getClientDeliveryNote().getBatch());
			// An inscan move always adds to qtyScannedIn, even when outscan is true. Only an
			// outscan move adds to qtyScannedOut.
			if (outscan && !updateInscan)
				newCdl.setQtyScannedOut(newCdl.getQtyScannedOut() + 1);
			else
				newCdl.setQtyScannedIn(newCdl.getQtyScannedIn() + 1);
			pdClientDeliveryNoteLine.store(newCdl);
		}
		else
		{
			// The new line copies the old one's note and other fields. ID -1 marks it as new for
			// create(), and both counted quantities start at zero.
			newCdl = (ClientDeliveryNoteLine)cdl.makeCopy();
			pdClientDeliveryNoteLine.loadInfo(newCdl);
			pdClientDeliveryNote.loadInfo(newCdl.getClientDeliveryNote());
			pdBatch.load(newCdl.getClientDeliveryNote().getBatch());
			newCdl.setID(-1L);
			newCdl.setProduct(newProduct);
			newCdl.setSizeDefinition(newSize);
			newCdl.setFinishingMethod(newFinishingMethod);
			if (outscan && !updateInscan)
			{
				newCdl.setQtyScannedIn(0);
				newCdl.setQtyScannedOut(1);
			}
			else
			{
				newCdl.setQtyScannedIn(1);
				newCdl.setQtyScannedOut(0);
			}
			newCdl.setQtyCountedIn(0);
			newCdl.setQtyCountedOut(0);
			newCdl.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(newCdl.getClientDeliveryNote().getCustomer().getID(), newProduct.getID()));
			updateSelfPaymentOnClientDeliveryNoteLine(newCdl, newCdl.getClientDeliveryNote().getCustomer().getID(), newCdl.getClientDeliveryNote().getClient().getID());
			pdClientDeliveryNoteLine.create(newCdl);
		}
		return newCdl;
	}


	public ClientDeliveryNoteLine updateProductionInfoForResidentialItem(long uniqueResidentialItem_ID, Product newProduct, SizeDefinition newSize, FinishingMethod newFinishingMethod) throws ServerArchipelException {
		return updateProductionInfoForResidentialItem(uniqueResidentialItem_ID, newProduct, newSize, newFinishingMethod, false);
	}

	public ClientDeliveryNoteLine updateProductionInfoForResidentialItem(long uniqueResidentialItem_ID, Product newProduct, SizeDefinition newSize, FinishingMethod newFinishingMethod, boolean outscan) throws ServerArchipelException
	{
		// The inscan line is handled first and then the outscan line. If both produce a new line,
		// newCdl ends up as the outscan one, and that is what is returned.
		ClientDeliveryNoteLineScan oldcds = pdUniqueResidentialItem.getProductionInformation(uniqueResidentialItem_ID);
		ClientDeliveryNoteLine newCdl = null;
		ClientDeliveryNoteLineScan cds = null;
		if (oldcds != null)
		{
			ClientDeliveryNoteLine cdi = oldcds.getInscanClientDeliveryNoteLine();
			if (cdi != null)
			{
				pdClientDeliveryNoteLine.loadInfo(cdi);
				pdClientDeliveryNote.loadInfo(cdi.getClientDeliveryNote());
				pdBatch.load(cdi.getClientDeliveryNote().getBatch());
				newCdl = updateClientDeliveryNoteLineForProductionInfo(cdi, newProduct, newSize, newFinishingMethod, true, outscan);
				if (newCdl != null)
				{
					cds = (ClientDeliveryNoteLineScan)oldcds.makeCopy();
					pdClientDeliveryNoteLineScan.loadInfo(cds);
					cds.setInscanClientDeliveryNoteLine(newCdl);
					cds.setDelayed(false);
					cds.setInscanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
					pdClientDeliveryNoteLineScan.store(cds);
					//delete the old ClientDeliveryNoteLine if there are no other scans connected
					if (cdi.getQtyScannedIn() == 0 && cdi.getQtyScannedOut() == 0 && cdi.getQtyCountedIn() == 0 && cdi.getQtyCountedOut() == 0)
						pdClientDeliveryNoteLine.remove(cdi.getID());
				}
				pdResidentialItemScan.updateResidentialItemScanClientDeliveryNoteLine(cdi.getID(), uniqueResidentialItem_ID);
			}
			ClientDeliveryNoteLine cdo = oldcds.getOutscanClientDeliveryNoteLine();
			if (cdo != null)
			{
				pdClientDeliveryNoteLine.loadInfo(cdo);
				pdClientDeliveryNote.loadInfo(cdo.getClientDeliveryNote());
				pdBatch.load(cdo.getClientDeliveryNote().getBatch());
				newCdl = updateClientDeliveryNoteLineForProductionInfo(cdo, newProduct, newSize, newFinishingMethod, false, true);
				if (newCdl != null)
				{
					cds = (ClientDeliveryNoteLineScan)oldcds.makeCopy();
					pdClientDeliveryNoteLineScan.loadInfo(cds);
					cds.setOutscanClientDeliveryNoteLine(newCdl);
					cds.setDelayed(false);
					cds.setOutscanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
					pdClientDeliveryNoteLineScan.store(cds);
					//delete the old ClientDeliveryNoteLine if there are no other scans connected
					if (cdo.getQtyScannedIn() == 0 && cdo.getQtyScannedOut() == 0 && cdo.getQtyCountedIn() == 0 && cdo.getQtyCountedOut() == 0)
						pdClientDeliveryNoteLine.remove(cdo.getID());
				}
				pdResidentialItemScan.updateResidentialItemScanClientDeliveryNoteLine(cdo.getID(), uniqueResidentialItem_ID);
			}
			// This prefers the moved-to line, then the old inscan line, then the old outscan line.
			// It returns null only when the item has no production information.
			return newCdl != null ? newCdl : cdi != null ? cdi : cdo;
		}
		return null;
	}

	public byte checkExportPathForLCTSort(String path) throws ServerArchipelException {
		try {
			byte result = 0;
			File file = new File(path);
			// The result is a bit set: 1 means the path exists and 2 means it already holds files.
			// For example, 3 is an existing folder that is not empty, and 0 is an empty or missing
			// path.
			if (!"".equals(path) && file.exists())	//Path and defined path exists
			{
				result = (byte) (result | 1);
				if (hasFiles(file)) //Path has already files
					result = (byte) (result | 2);
			}
			return result;
		} catch (Exception e) {
			throw new ServerArchipelException(e.getMessage(), e);
		}
	}

	public boolean hasFiles(File parent)
	{
		if (parent == null)
			return false;
		else if (parent.listFiles() != null)
			return parent.listFiles() != null && parent.listFiles().length > 0;
		return false;
	}

	public void deleteFiles(File parent)
	{
		try {
			File[] lf = parent.listFiles();
			// Any exception, including the null that listFiles() returns for a non-directory, is
			// only logged. Failed single deletes are ignored.
			if(lf.length>0){
				boolean b = false;
				for (int i = 0; i < lf.length; i++) {
					b = lf[i].delete();
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
	}

	public void exportLCTSort(URIScanInfo uisi, String path, String charset)
	{
		File f = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try {
			// The name is the time of day only, down to hundredths of a second, with no date. Two
			// exports in the same hundredth, or at the same time on another day, therefore
			// overwrite each other. substring(0, 8) throws if SS formats to fewer than 2 digits,
			// but SS always pads to 2.
			SimpleDateFormat sdfLogAndExportFile = new SimpleDateFormat("HHmmssSS"); //Format as ShortHandMask
			String timeMask = sdfLogAndExportFile.format(ABSCalendar.getInstance().getTime());
			timeMask = timeMask.substring(0, 8);
			f = new File(new File(path), timeMask + ".txt");
			fos = new FileOutputStream(f);
			osw = new OutputStreamWriter(fos, charset);
			// This writes a fixed line order, each line ending in CRLF, starting with the record
			// marker "P". The reader depends on the positions, so fields must not be reordered or
			// skipped. Null product fields are written as empty lines, while other nulls are
			// written as "null".
			osw.write("P" + "\r\n");
			osw.write(uisi.getUriPrimaryID() + "\r\n");
			osw.write(String.valueOf(uisi.getCustomerNumber()) + "\r\n");
			osw.write(String.valueOf(uisi.getCustomerName()) + "\r\n");
			osw.write(uisi.getCustomerAddressStreet() + "\r\n");
			osw.write(uisi.getCustomerAddressZIP() + "\r\n");
			osw.write(uisi.getCustomerAddressCity() + "\r\n");
			osw.write(uisi.getDepartmentNo() + "\r\n");
			osw.write(uisi.getDepartmentDescription() + "\r\n");
			osw.write(uisi.getClientNumber() + "\r\n");
			osw.write(String.valueOf(uisi.getClientName()) + "\r\n");
			osw.write(uisi.getRoomNo() + "\r\n");
			osw.write((uisi.getProductGroupCode() != null ? uisi.getProductGroupCode() : "") + "\r\n");
			osw.write((uisi.getProductGroupDescription() != null ? uisi.getProductGroupDescription() : "") + "\r\n");
			osw.write((uisi.getProductCode() != null ? uisi.getProductCode() : "") + "\r\n");
			osw.write((uisi.getProductDescription() != null ? uisi.getProductDescription() : "") + "\r\n");
			osw.write((uisi.getSizeCode() != null ? uisi.getSizeCode() : "") + "\r\n");
		} catch (IOException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			// Closing the writer flushes its buffer and also closes fos. The second close is
			// harmless.
			try	{
				if (osw != null)
					osw.close();
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}
}
