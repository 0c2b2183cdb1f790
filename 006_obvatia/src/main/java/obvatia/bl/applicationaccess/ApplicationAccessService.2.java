package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.UniqueCurtain;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.ors.OrLabelsPerWorkstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.applicationaccess.PDAppServerCluster;
import obvatia.dal.applicationaccess.PDAppServerClusterContent;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.applicationaccess.PDPrintQueue;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.ors.PDUniqueORPack;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDWashingProcess;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Service;

@Service
public class ApplicationAccessService extends GenericService {
	private PDLabelPrinter pdLabelPrinter;
	private PDPrintQueue pdPrintQueue;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDProduct pdProduct ;
	private PDUniqueORPack pdUniqueORPack;
	private PDCustomer pdCustomer;
	private PDDepartment pdDepartment;
	private PDDistributionPoint pdDistributionPoint;
	private PDReasonCode pdReasonCode;
	private PDAppServerClusterContent pdAppServerClusterContent;
	private PDAppServerCluster pdAppServerCluster;
	private PDDeliveryPoint pdDeliveryPoint;
	private PDWashingProcess pdWashingProcess;
	
	private DatabaseSettingsCache databaseSettingsCache;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Create PrintQueue object (as PrintQueueRecord).
	 * The label type decides which kind of object po is expected to be.
	 */
	public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID,
			long labelLayoutID, int quantity, java.sql.Date issueDate, int garmentSequenceNumber,
			BusinessUnit invoiceBU, boolean freeOfCharge, boolean writeOrsLabelToAsciiFile) throws ServerArchipelException {
		// A null source object creates no record.
		if (po == null) {
			return null;
		}
		WearerEmployment wearerEmployment = null;

		LabelPrinter labelPrinter = new LabelPrinter(labelPrinterID);
		pdLabelPrinter.load(labelPrinter);
		PrintQueue printQueue = new PrintQueue();
		printQueue.setLabelPrinter(labelPrinter);
		printQueue.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
		printQueue.setLabelLayout(new LabelLayout(labelLayoutID));
		printQueue.setLabelType(labelTypePrintQueue);
		printQueue.setQuantity(quantity);
		printQueue.setStationNumber(getSession().getWorkstationCode());
		printQueue.setBusinessUnit(getSession().getCurrentBusinessUnit());
		printQueue.setProcessed(false);
		printQueue.setInvoiceNumber(0L);
		printQueue.setIssueDate(issueDate);
		printQueue.setGarmentSequenceNumber(garmentSequenceNumber);
		printQueue.setPrintQueueType(1);	
		// Status 1 marks the record free of charge, 0 chargeable.
		if (freeOfCharge) {
			printQueue.setStatus(1);
		} else {
			printQueue.setStatus(0);
		}
		Customer customer = null;
		UniqueItemPool ui = null;
		switch (labelTypePrintQueue) {
		case 1:
			// Types 1, 6, 7, 9 and 11 work on a copy of po.
			UniqueItem uniqueItem = (UniqueItem) po.makeCopy();
			// Pool and non-pool items get their customer from different places; any other
			// UniqueItem subtype leaves customer null.
			if(uniqueItem instanceof UniqueItemNonPool){
				wearerEmployment = (WearerEmployment) ((UniqueItemNonPool)uniqueItem).getWearerEmployment().makeCopy();
				customer = wearerEmployment.getWearer().getCustomer();
			}
			if(uniqueItem instanceof UniqueItemPool) {
				customer = ((UniqueItemPool) uniqueItem).getRelatedCustomer();
			}
			printQueue.setUniqueItem(uniqueItem);
			printQueue.setProduct(uniqueItem.getProduct());
			printQueue.setSizeDefinition(uniqueItem.getSizeDefinition());
			printQueue.setReasonCode(uniqueItem.getUniqueItemFixedInfo() == null ? null : uniqueItem.getUniqueItemFixedInfo().getReasonCode());
			printQueue.setCustomerOwned(uniqueItem.isCustomerOwned());
			Flag flag = null;
			// Failure to read automatic flag 21 is ignored; the flag is only removed from the item
			// when it could be read.
			try {
				flag = garmentService.getFlagForAutomaticFlagID(21L);
			} catch (Exception e) {}
			if(flag != null) {
				pdUniqueItemFlag.removeUniqueItemFlagForFlag(uniqueItem.getID(), flag.getID());
			}
			break;
		case 2:
			// The case 2 branches accept only these four types; any other object raises the
			// "labels can be" message.
			if (po instanceof UniqueItemNonPool) {
				wearerEmployment = (WearerEmployment) ((UniqueItemNonPool) po).getWearerEmployment().makeCopy();
				invoiceBU = pdProduct.getInvoiceBusinessUnit(wearerEmployment.getWearer().getCustomer().getID(),
						((UniqueItemNonPool) po).getProduct().getID());
				printQueue.setCustomerOwned(((UniqueItemNonPool) po).isCustomerOwned());
			} else if (po instanceof NonUniqueItem) {
				wearerEmployment = (WearerEmployment) ((NonUniqueItem) po).getWearerInventory().getWearerEmployment()
						.makeCopy();
				invoiceBU = pdProduct.getInvoiceBusinessUnit(wearerEmployment.getWearer().getCustomer().getID(),
						((NonUniqueItem) po).getWearerInventory().getProduct().getID());
				/*IssueDate is given*/
				ReasonCode reasonCode = ((NonUniqueItem)po).getReasonCode();
				printQueue.setReasonCode(reasonCode);
				// Inventory trigger 9 on the reason code marks the garment as customer owned;
				// cases 3 and 4 use the same rule.
				printQueue.setCustomerOwned(reasonCode.getInventoryTrigger() == 9);
			} else if (po instanceof WorkOrderLine) {
				WorkOrderLine workOrderLine = (WorkOrderLine) po;
				wearerEmployment = (WearerEmployment) workOrderLine.getWorkOrder().getWearerEmployment().makeCopy();
				printQueue.setCustomerOwned(workOrderLine.getReasonCode().getInventoryTrigger() == 9);
			} else if (po instanceof WearerEmployment) {
				wearerEmployment = (WearerEmployment) po.makeCopy();
			} else {
				throw new ServerArchipelException(getResourceBundle().getString("msgName_labels_can_be"), "");
			}
			customer = wearerEmployment.getWearer().getCustomer();
			break;
		case 3:
			WorkOrderLine workOrderLine = (WorkOrderLine) po;
			wearerEmployment = (WearerEmployment) workOrderLine.getWorkOrder().getWearerEmployment().makeCopy();
			customer = wearerEmployment.getWearer().getCustomer();
			printQueue.setProduct(workOrderLine.getProduct());
			printQueue.setSizeDefinition(workOrderLine.getSizeDefinition());
			printQueue.setReasonCode(workOrderLine.getReasonCode());
			printQueue.setCustomerOwned(workOrderLine.getReasonCode().getInventoryTrigger() == 9);
			break;
		case 4:
			
			NonUniqueItem nonUniqueItem = (NonUniqueItem) po;
			wearerEmployment = (WearerEmployment) nonUniqueItem.getWearerInventory().getWearerEmployment().makeCopy();
			customer = wearerEmployment.getWearer().getCustomer();
			printQueue.setProduct(nonUniqueItem.getWearerInventory().getProduct());
			printQueue.setSizeDefinition(nonUniqueItem.getWearerInventory().getSizeDefinition());
			printQueue.setIssueDate(nonUniqueItem.getIssueDate());
			printQueue.setGarmentSequenceNumber(nonUniqueItem.getSequenceNumber());
			// The reason code is loaded before use so its inventory trigger is available for the
			// customer-owned check.
			pdReasonCode.loadInfo(nonUniqueItem.getReasonCode());
			printQueue.setReasonCode(nonUniqueItem.getReasonCode());
			printQueue.setCustomerOwned(nonUniqueItem.getReasonCode().getInventoryTrigger() == 9);
			
			break;
		case 6:
		case 7:
		case 9:
			ui =  (UniqueItemPool) po.makeCopy();
			printQueue.setUniqueItem(ui);
			printQueue.setProduct(ui.getProduct());
			printQueue.setSizeDefinition(ui.getSizeDefinition());
			printQueue.setPrintQueueType(3);
			int settingPackLabelPrinting = 0;
			try {
				settingPackLabelPrinting = systemSettingsAndModulesMgr.getIntSettingValue("PACKLABELPRINTING");
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				settingPackLabelPrinting = 0;
			}
			// A missing or unreadable PACKLABELPRINTING setting is logged and treated as 0, which
			// skips loading customer, department and distribution point.
			if( settingPackLabelPrinting > 0) {
				// customer, department and distribution point of the pack
				ArrayList<PersistentObject> al = pdUniqueORPack.getCustDepDistribPointForUniqueORPack(ui.getID());
			
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm:ss");
				if (databaseSettingsCache.isScansExtraloggingEnabled()) {
					ExceptionHandlerServer.addToLog("10. before loading dep/dip  TIME: " + LocalDateTime.now().format(formatter));
				}
				// The list is read by position: customer, department, distribution point, so it
				// must hold at least three entries when not empty.
				if(al != null && !al.isEmpty()) {
					customer = (Customer)al.get(0);
					pdCustomer.loadInfo(customer);
					Department dep = (Department)al.get(1);
					pdDepartment.loadInfo(dep);
					DistributionPoint dp = (DistributionPoint)al.get(2);
					pdDistributionPoint.load(dp);
					dp.setDepartment(dep);
					ui.setDistributionPoint(dp);
					if (databaseSettingsCache.isScansExtraloggingEnabled()) {
						ExceptionHandlerServer.addToLog("10. after loading dep/dip  TIME: " + LocalDateTime.now().format(formatter));
					}
				} 
			}
			break;
		case 10:// ORS labels
			OrLabelsPerWorkstation or = ((OrLabelsPerWorkstation)po);
			// The finishing method code and localized description are written into the product's
			// ABC code and legacy code fields, so the label shows them through the product.
			or.getProduct().setABCCode(or.getFinishingMethod().getCode());
			or.getProduct().setLegacyProductCode(or.getFinishingMethod().getDescription(getSession().getCurrentLanguage()).getDescription());
			printQueue.setUniqueItem(null);
			printQueue.setProduct(or.getProduct());
			printQueue.setSizeDefinition(or.getSize());
			printQueue.setPrintQueueType(3);
			printQueue.setSterilizationRun(or.getSterilizationRun());
			printQueue.setFinishingMethod(or.getFinishingMethod());
			break;
		case 11:
			UniqueCurtain uniqueCurtain =  (UniqueCurtain) po.makeCopy();
			customer = uniqueCurtain.getDistributionPoint().getDepartment().getCustomer();
			// A separate DistributionPoint is loaded for number and description, which are then
			// copied onto the curtain's own distribution point.
			DistributionPoint dp = new DistributionPoint(uniqueCurtain.getDistributionPoint().getID());
			pdDistributionPoint.loadDepartmentInfo(dp);
			uniqueCurtain.getDistributionPoint().setDistributionPointNumber(dp.getDistributionPointNumber());
			uniqueCurtain.getDistributionPoint().setDescription(dp.getDescription());
			uniqueCurtain.getDistributionPoint().setDeliveryPoint(pdDeliveryPoint.getDeliveryPointForDistribPoint(uniqueCurtain.getDistributionPoint().getID()));
			pdDeliveryPoint.loadInfo(uniqueCurtain.getDistributionPoint().getDeliveryPoint());
			if(uniqueCurtain.getWashingProcess() != null) {
				pdWashingProcess.loadInfo(uniqueCurtain.getWashingProcess());
			}
			
			printQueue.setUniqueCurtain(uniqueCurtain);
			// Only fills invoiceBU when no value was passed in; it is used only if no product is
			// set on the record.
			if (invoiceBU == null) {
				invoiceBU = getSession().getCurrentBusinessUnit();
			}
			break;
		default:
			break;
		}

		// Invoice business unit comes from the product lookup whenever a product is set, so an
		// invoiceBU passed in or computed in case 2 or 11 is used only when no product was set.
		if (customer != null && printQueue.getProduct() != null) {
			printQueue.setInvoicedBusinessUnit(
					pdProduct.getInvoiceBusinessUnit(customer.getID(), printQueue.getProduct().getID(), true, false));
		} else if (customer == null && printQueue.getProduct() != null) {
			// With a product but no customer, -1 is passed as the customer ID to the same lookup.
			printQueue.setInvoicedBusinessUnit(
					pdProduct.getInvoiceBusinessUnit(-1L, printQueue.getProduct().getID(), true, false));
		} else {
			printQueue.setInvoicedBusinessUnit(invoiceBU);
		}
		printQueue.setCustomer(customer);
		printQueue.setWearerEmployment(wearerEmployment);
		// The generated ID is assigned before printing so the print step and the later reason-code
		// update address the stored row.
		printQueue.setID(pdPrintQueue.create(printQueue));
		// Pack and ORS label types (6, 7, 9, 10) ignore the printer's generate-print-file flag;
		// only writeOrsLabelToAsciiFile picks printing on the server or returning the print line.
		if( printQueue.getLabelType() == 6 ||
				printQueue.getLabelType() == 7 ||
				printQueue.getLabelType() == 10 ||
				printQueue.getLabelType() == 9
				) {
			if( writeOrsLabelToAsciiFile ) {
				Main.getBean(LabelPrintersManager.class).printLabelOnServer(printQueue, labelPrinter, false);
			} else {
				StringBuilder sb = getLineToPrintLabel(printQueue);
				printQueue.setStringBuilderToPrint(sb);
			}
		}else {
			// For other label types a printer with generate-print-file set to 1 always gets the
			// print line back, whatever writeOrsLabelToAsciiFile says.
			if (labelPrinter.getGeneratePrintFile() == 1) {
				StringBuilder sb = getLineToPrintLabel(printQueue);
				printQueue.setStringBuilderToPrint(sb);
			} else {
				if( writeOrsLabelToAsciiFile ) {
					getBean(LabelPrintersManager.class).printLabelOnServer(printQueue, labelPrinter, false);
				} else {
					StringBuilder sb = getLineToPrintLabel(printQueue);
					printQueue.setStringBuilderToPrint(sb);
				}
			}
		}
		// Runs after the record is created, so the default reason code is written back with a
		// separate column update on the stored row; a non-positive default ID leaves the reason
		// code null.
		if (printQueue.getReasonCode() == null) {
			long rcID = pdReasonCode.getDefaultReasonForLabeling();
			if (rcID > 0) {
				printQueue.setReasonCode(new ReasonCode(rcID));
				pdPrintQueue.updateColumn("PrintQueue", "ReasonCode_ID", printQueue.getID(), rcID);
			}
		}
		return printQueue;
	}

	

	public void updateAppServerClusterContentStatus(PlantProcess plantProcess) throws ServerArchipelException {
		long masterAppServerId = -1L; 
		if(plantProcess.getAppServerCluster() != null) {
			pdAppServerCluster.loadInfo(plantProcess.getAppServerCluster());
			if(plantProcess.getAppServerCluster().getMasterApplicationServer() != null) {
				masterAppServerId = plantProcess.getAppServerCluster().getMasterApplicationServer().getID();
			}
		}
		// Nothing is stored unless the cluster has a master server with a positive ID.
		if (masterAppServerId <= 0) {
			return ;
		}
		AppServerClusterContent appServerClusterContent = new AppServerClusterContent(masterAppServerId);
		appServerClusterContent.setAppServerCluster(plantProcess.getAppServerCluster());
		// Status 4 is written as the master server's actual status.
		appServerClusterContent.setActualStatus(4);
		// Failures while storing the status are swallowed, so the caller never learns the store
		// failed.
		try {
			pdAppServerClusterContent.store(appServerClusterContent);
		} catch (Exception e) {
			
		}
	}
	
	public void sendEmail(Plant plant, List<String> listFilesToSend, int docType) throws ServerArchipelException {
		Main.getBean(SendDocumentsByEmail.class).sendEmailForDocType(plant, listFilesToSend, docType);
	}
	
	
}
