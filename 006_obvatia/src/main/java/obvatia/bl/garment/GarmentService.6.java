package obvatia.bl.garment;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.DeliveryHistory;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.PDProductConversionCPL;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDDeliveryHistory;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.product.PDPackContents;
import obvatia.exceptions.ConfirmMountingOrderException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService {
	private PDQualityGrade pdQualityGrade;
	private PDWearer pdWearer;
	private PDWorkOrderLine pdWorkOrderLine;
	private PDWorkOrder pdWorkOrder;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDStandardDeliveryLine pdStandardDeliveryLine;
	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private PDDeliveryHistory pdDeliveryHistory;
	private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	private PDPackContents pdPackContents;
	private PDProductConversionCPL pdProductConversionCPL;

	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void createOrUpdateDeliveryHistory(Date deliveryDate,
			Customer customer, Department department,
			DistributionPoint distribPoint, PackingNoteLine pnl,
			ProductListPerCustomer plpc, boolean isActivePLPC, int pnlOrigin)
			throws ServerArchipelException {
		// pack indication: 1 = no pack, 3 = pack
		short packIndication = 1;
		if (pnl.getProduct().isPack())
			packIndication = 3;

		DeliveryHistory dh;
		boolean updateExistingRecord = true;
		logger.info("createOrUpdateDeliveryHistory: . Look for DH:  "
				+ "cust/dep/dip/prod/size/fm/date/bu/parentProd/packIndication: \n"
				+ customer.getID() + "/" + department.getID() + "/"
				+ distribPoint.getID() + "/" + pnl.getProduct().getID() + "/"
				+ pnl.getSizeDefinition().getID() + "/"
				+ pnl.getFinishingMethod().getID() + "/" + deliveryDate + "/"
				+ pnl.getPackingNote().getProcessBU().getID() + "/"
				+ pnl.getProduct().getID() + "/" + packIndication);
		// A record is unique per customer, department, distribution point, product, size,
		// finishing method, date, process unit, parent product and pack indication; the product
		// itself is passed as parent product.
		dh = (DeliveryHistory) pdDeliveryHistory
				.getUnique(customer.getID(), department.getID(), distribPoint
						.getID(), pnl.getProduct().getID(), pnl
						.getSizeDefinition().getID(), pnl.getFinishingMethod()
						.getID(), deliveryDate, pnl.getPackingNote()
						.getProcessBU().getID(),
						pnl.getProduct().getID(), packIndication);
		// A new record starts with all amounts and prices at zero so the additions below give its
		// first values.
		if (dh == null) {
			logger.info("DH not found, create a new one");
			updateExistingRecord = false;
			dh = new DeliveryHistory();
			dh.setCustomerLink(new CustomerLink(customer.getID()));
			dh.setDepartmentLink(new DepartmentLink(department.getID()));
			dh.setDistributionPointLink(new DistributionPointLink(distribPoint
					.getID()));
			dh
					.setProductLink(new ProductLink(pnl.getProduct().getID()));
			dh.getProductLink().setProduct(pnl.getProduct());
			dh.setSizeDefinitionLink(new SizeDefinitionLink(pnl
					.getSizeDefinition().getID()));
			dh.setFinishingMethod(pnl.getFinishingMethod());
			dh.setCurrency(customer.getCurrency());
			dh.setDeliveryDate(deliveryDate);
			dh.setDayNumber(ABSDateUtils.getABSDayOfWeek(deliveryDate));
			dh.setWeek(ABSDateUtils.getWeekNumber(deliveryDate));
			dh.setYear(ABSDateUtils.getYearNumberOfWeek(deliveryDate));
			dh.setPrice(0);
			dh.setDiscount(0);
			dh.setInternalPrice(0);
			dh.setProcessBusinessUnit(pnl.getPackingNote().getProcessBU());
			dh.setInvoiceBusinessUnit(pnl.getPackingNote().getInvoiceBU());
			dh.setPackIndication(packIndication);

			// the parent product is the product itself
			dh.setParentProductID(pnl.getProduct().getID());
			dh.setParentPackProductID(pnl.getProduct().getID());
			// An active customer product list entry supplies its soil weight; otherwise the
			// product's theoretical weight is used.
			if (plpc != null && isActivePLPC)
				dh.setPieceWeight(plpc.getSoilWeight());
			else
				dh.setPieceWeight(pnl.getProduct().getTheoreticalWeight());
			dh.setAmountOrdered(0);
			dh.setAmountDelivered(0);
			dh.setAmountShortage(0);
			dh.setAmountStandard(0);
		}
		// add variationAmount on the amount ordered
		dh.setAmountOrdered(dh.getAmountOrdered() + pnl.getStandardAmount()
				+ pnl.getVariationAmount());
		dh.setAmountDelivered(dh.getAmountDelivered()
				+ pnl.getDeliveredAmount());
		// Origin 12 lines never add to the shortage; for all other origins the shortage grows by
		// whatever was not delivered, e.g. 10 to deliver and 7 delivered adds 3.
		if (pnlOrigin != 12) {
			if (pnl.getDeliveredAmount() < pnl.getToBeDeliveredAmount())
				dh.setAmountShortage(dh.getAmountShortage()
						+ pnl.getToBeDeliveredAmount()
						- pnl.getDeliveredAmount());
			else
				dh.setAmountShortage(dh.getAmountShortage() + 0);
		}
		dh.setAmountStandard(dh.getAmountStandard() + pnl.getStandardAmount());
		// Only the last packing note line added to the record is kept as its reference.
		dh.setPackingNoteLineID(pnl.getID());
		// store or create is chosen by whether the lookup found a record, so an existing row is
		// never inserted twice.
		if (updateExistingRecord)
			pdDeliveryHistory.store(dh);
		else
			pdDeliveryHistory.create(dh);
	}

	/**
	 * After confirming a mountingOrder, create a SalesNote with a line for
	 * each line returned for the sales note of the mountingOrder.
	 * 
	 * @throws ServerArchipelException
	 */

	public void createSalesNoteForConfirmMountingOrder(Date date,
			WorkOrder mountingOrder) throws ServerArchipelException {
		ArrayList linesForSalesNote = pdWorkOrder
				.getLinesForSalesNoteConfirmMountingOrder(mountingOrder.getID());
		logger.info("SalesNote for workOrderID:" + mountingOrder.getID()
				+ ", linesForSalesNote size="
				+ (linesForSalesNote != null ? linesForSalesNote.size() : -1));

		// No lines to sell means no sales note is created at all.
		if (linesForSalesNote == null || linesForSalesNote.isEmpty()) {
			return;
		}

		String reasonCode = null;
		// the reasoncode of the sales note is taken from a system setting

		try {
			reasonCode = systemSettingsAndModulesMgr
					.getStringSettingValue("REASONCODEFORMOSALES");
		} catch (Exception ex1) {
			ExceptionHandlerServer
					.addToLog("Error when determine reasoncode based on REASONCODEFORMOSALES system setting for plantID = "
							+ getSession().getCurrentBusinessUnit().getPlant()
									.getID() + " please check !");
			ExceptionHandlerServer.handle(ex1);
			reasonCode = null;
		}

		long reasonCodeID = -1;
		try {
			if (reasonCode != null)
				reasonCodeID = HelperService.getIDByCode(
						"REASONCODE",
						"CODE",
						"REASONCODE_ID", reasonCode);
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLog(ex.getMessage());
			reasonCodeID = -1;
		}
		// A reason code that cannot be resolved to a positive ID aborts with code 7 before
		// anything is written.
		if (reasonCodeID <= 0) {
			ConfirmMountingOrderException cfEx = new ConfirmMountingOrderException(
					"", "", 7, mountingOrder.getWorkOrderNumber());
			throw cfEx;
		}
		logger.info("use ReasonCode code/id: " + reasonCode + "/"
				+ reasonCodeID);
		WorkOrder sn = new WorkOrder();
		// The sales note is built with the placeholder number -999 and origin 6.
		sn.setWorkOrderNumber(-999L);
		sn.setMountingOrder(mountingOrder);
		sn.setBusinessUnit(mountingOrder.getBusinessUnit());
		sn.setOrigin(6);
		sn.setDeliverFrom(2L);

		if (mountingOrder.getCustomer().isDirectInvSalesNotes()) {
			sn.setDirectInvoice(true);
		} else {
			// set the sales item direct invoice indication based on system
			// setting
			sn.setDirectInvoice(systemSettingsAndModulesMgr
					.getBooleanSettingValue("MOSALESNOTEDIRECTINVOICE"));
		}
		// The sales note is created directly with work order status code 30.
		sn.setStatus(new Status(appServerCache.getStatusID("WO",
				"30", getSession().getLocale())));

		sn.setCompletionDate(date);
		sn.setRequestDate(date);
		sn.setEntryDate(Date.valueOf(LocalDate.now()));
		sn.setNeededDate(date);
		sn.setExpectedMountingDate(mountingOrder.getExpectedMountingDate());
		sn.setExpectedCompleteDate(date);
		sn.setConfirmationDate(mountingOrder.getConfirmationDate());
		sn.setMountingDate(mountingOrder.getMountingDate());

		sn.setCustomer(mountingOrder.getCustomer());
		sn
				.setCustomerOwned(mountingOrder.isCustomerOwned());
		sn
				.setDistributionPoint(mountingOrder.getDistributionPoint());
		sn.setProcessingStockRoom(mountingOrder.getProcessingStockRoom());
		sn.setReasonCode(new ReasonCode(reasonCodeID));
		sn.setOrderPriority(mountingOrder.getOrderPriority());
		sn.setDriverSales(false);
		sn.setMountingOrderSales(true);
		sn.setInvoiceBusinessUnit(mountingOrder.getBusinessUnit());
		sn.setAllWorkOrderLines(new ArrayList());

		WorkOrderLine snl = null;
		WorkOrderLine wol = null;

		Iterator it = linesForSalesNote.iterator();
		ProductListPerCustomer plpc = null;
		long prevProductID = -1;
		long prevSizeID = -1;
		long prevFinMethID = -1;
		StandardDeliveryLine sdl = null;
		while (it.hasNext()) {
			wol = (WorkOrderLine) it.next();
			logger.info("process wol ID: " + wol.getID());
			// The customer product list is only looked up again when product, size or finishing
			// method differs from the previous line, so lines sorted by those keys save lookups.
			if (prevProductID != wol.getProduct().getID()
					|| prevSizeID != wol.getSizeDefinition().getID()
					|| prevFinMethID != wol.getFinishingMethod().getID()) {
				logger.info("prod/size/finMeth changed look for plpc ");
				plpc = pdProductListPerCustomer.getProductListPerCustomer(Date
						.valueOf(LocalDate.now()), sn.getCustomer().getID(),
						wol.getProduct().getID(), wol.getSizeDefinition()
								.getID(), wol.getFinishingMethod().getID());
				// An entry valid today is preferred; with a null date any entry, inactive
				// included, is accepted.
				if (plpc == null) {
					logger
							.info("active plpc not found, loog for inactive plpc");
					plpc = pdProductListPerCustomer.getProductListPerCustomer(
							null, sn.getCustomer().getID(), wol.getProduct()
									.getID(), wol.getSizeDefinition().getID(),
							wol.getFinishingMethod().getID());
				}
				// A line without any product list entry for the customer aborts the whole sales
				// note with code 2, so no partial note is created.
				if (plpc == null) {
					ConfirmMountingOrderException cfEx = new ConfirmMountingOrderException(
							"", "", 2, sn.getWorkOrderNumber(),
							wol.getProduct().getCode(), wol.getSizeDefinition()
									.getCode(), wol.getFinishingMethod()
									.getCode());
					throw cfEx;
				}
				prevProductID = wol.getProduct().getID();
				prevSizeID = wol.getSizeDefinition().getID();
				prevFinMethID = wol.getFinishingMethod().getID();
			}
			snl = new WorkOrderLine();
			snl.setWorkOrder(sn);
			snl.setDbFlag('I');
			snl.setProduct(wol.getProduct());
			snl.setSizeDefinition(wol.getSizeDefinition());
			snl.setFinishingMethod(wol.getFinishingMethod());
			snl
					.setRequestedGrade(wol.getRequestedGrade());
			snl.setReasonCode(wol.getReasonCode());
			snl.setQuantityOrdered(wol.getQuantityOrdered());
			snl.setCompletionDate(mountingOrder.getCompletionDate());
			snl.setSalesItem(wol.isSalesItem());
			snl.setSalesPrice(wol.getSalesPrice());
			snl.setStartService(wol.isStartService());
			snl.setToBeMounted(wol.isToBeMounted());
			snl.setQtyFirstDelivery(wol.getQtyFirstDelivery());
			snl.setQtyMounted(wol.getQtyMounted());
			snl.setRentalQuantityAdjustment(wol
					.getRentalQuantityAdjustment());
			// Each sales line is created fully filled with its ordered quantity.
			snl.setQuantityFilled(wol.getQuantityOrdered());
			snl.setSalesEmployee1(wol.getSalesEmployee1());
			snl.setSalesEmployee2(wol.getSalesEmployee2());
			sn.getAllWorkOrderLines().add(snl);
		}
		logger.info("create SalesNote and lines");
		// The note and all its lines are created in one call at the end.
		pdWorkOrder.create(sn);
	}

	/**
	 * After confirming mounting order update rental quantity for mounted items
	 * (add quantityMounted - qtyFirstDelivery divided by (100/percentage)
	 * 
	 * @throws ServerArchipelException
	 */

	public void updateRentalQuantitiesForConfirmMountingOrder(long workOrderID,
			Date mountingDate, long workOrderNumber, boolean isDismountingOrder)
			throws ServerArchipelException {
		// if start service, update the RentalQuantityAdjustment records
		logger.info("determine RQA records to update" +
				(isDismountingOrder? " for dismounting order" : " for mounting order") 
				+ " ID:" + workOrderID);
		ArrayList rqaList = pdRentalQuantityAdjustment
				.getRentalQuantitiesForConfirmMountingOrder(workOrderID);
		// Confirming a mounting or dismounting order without any rental quantity adjustments is
		// rejected with code 1.
		if (rqaList == null || rqaList.isEmpty()) {
			ConfirmMountingOrderException cfEx = new ConfirmMountingOrderException(
					"", "", 1, workOrderNumber);
			throw cfEx;
		}
		RentalQuantityAdjustment rqa = null;
		WorkOrderLine wol = null;
		int qty = 0;
		Iterator it = rqaList.iterator();
		long prevPlpdID = -1;
		int qtyRQAPLPD = 0;
		while (it.hasNext()) {
			rqa = (RentalQuantityAdjustment) it.next();
			
			// For a dismounting order the list is walked per distribution-point product list; each
			// time that ID changes, the running rental total of the previous group is checked, so
			// the list must arrive grouped by that ID for each group to be checked once.
			if (isDismountingOrder){
				if (rqa.getProductListPerDistributionPoint().getID() != prevPlpdID){
					
					if (prevPlpdID != -1){
						// check if the rqa.quantity is not less than 0 and if so then throw exception
						qtyRQAPLPD = pdRentalQuantityAdjustment.getRentalQuantitiesForDismounting
							(prevPlpdID, mountingDate);
					}
					
					// On the first group qtyRQAPLPD is still 0, so this can only fail once a
					// previous group has been read back.
					if (isDismountingOrder && qtyRQAPLPD <0){
						ConfirmMountingOrderException cfEx = new ConfirmMountingOrderException(
								"", "", 8);
						cfEx.setDate(rqa.getAdjustmentDate());
						throw cfEx;
					}
					prevPlpdID = rqa.getProductListPerDistributionPoint().getID();
				}
			}
			wol = pdWorkOrderLine
					.getWorkOrderLineForRentalQuantityAdjustment(workOrderID,
							rqa.getID());
			
			logger.info("processing RQA id:" + rqa.getID()
					+ ", isStartService:" + rqa.isStartService() + ", wol ID="
					+ (wol == null ? -1 : wol.getID()));

			if (wol != null) {
				// The product's first-delivery percentage scales the mounted surplus up to a
				// rental quantity, e.g. qtyMounted 6, qtyFirstDelivery 4 and percentage 50 give
				// 100*2/50 = 4. Integer division truncates, and a percentage of zero throws
				// ArithmeticException.
				qty = (100 * (wol.getQtyMounted() - wol.getQtyFirstDelivery()))
						/ wol.getProduct().getPercentageFirstDelivery();
			} else
				qty = 0;
			if (rqa.isStartService())
				// for start service the adjustment date becomes the mounting date
				rqa.setAdjustmentDate(mountingDate);
			// Rental quantities are read back for the dismounting check only after store, so the
			// stored quantity includes this qty.
			rqa.setQuantity(rqa.getQuantity() + qty);
			// The first-delivery quantity is overwritten with the mounted quantity, or 0 when no
			// line belongs to the adjustment.
			rqa.setQuantityFirstDelivery(wol != null ? wol.getQtyMounted() : 0);
			pdRentalQuantityAdjustment.store(rqa);
			// Start dates of standard delivery lines are moved only for mounting orders, never for
			// dismounting.
			if (rqa.isStartService() && !isDismountingOrder) {
				logger.info("updateStartDateForConfirmMountingOrder for PLPD id:"+ rqa.getProductListPerDistributionPoint().getID());
				pdStandardDeliveryLine.updateStartDateForConfirmMountingOrder(
						rqa.getProductListPerDistributionPoint().getID(),
						mountingDate);
			}
		}
		// The last group is never followed by an ID change inside the loop, so its total is
		// checked here after the loop.
		if (isDismountingOrder){
			if (prevPlpdID != -1){
				 
				qtyRQAPLPD = pdRentalQuantityAdjustment.getRentalQuantitiesForDismounting
					(prevPlpdID, mountingDate);
			}
			
			if (isDismountingOrder && qtyRQAPLPD <0){
				ConfirmMountingOrderException cfEx = new ConfirmMountingOrderException(
						"", "", 8);
				// rqa is the last record processed, so the reported date is that record's
				// adjustment date.
				cfEx.setDate(rqa.getAdjustmentDate());
				throw cfEx;
			}
		}
	}

	/**
	 * When a dismounting order is confirmed, the on-site inventory is
	 * adjusted on the mounting date: for every line with items mounted, the
	 * mounted quantity (and the quantities of its pack contents) is booked
	 * as a negative amount. The reference is the number of the work order.
	 * 
	 * Nothing is done when on-site inventory is not recorded.
	 * 
	 * @param wo
	 * @throws ServerArchipelException
	 */

	public void updateOnSiteInventoryForDismountingOrder(WorkOrder wo,
			Date mountingDate) throws ServerArchipelException {

		boolean recordOnSiteInventory = systemSettingsAndModulesMgr
				.getBooleanSettingValue("RECORDONSITEINVENTORY");
		// When on-site inventory is not recorded nothing is booked.
		if (!recordOnSiteInventory)
			return;
		ArrayList woLines = pdWorkOrder.getLinesForUpdatingOnSiteInventory(wo
				.getID());
		if (woLines == null || woLines.isEmpty())
			return;
		Iterator it = woLines.iterator();
		WorkOrderLine wol = null;
		while (it.hasNext()) {
			wol = (WorkOrderLine) it.next();
			logger.info("processing WOL id=" + wol.getID() + ", qtyMounted="
					+ wol.getQtyMounted());
			// Lines with nothing mounted book no adjustment.
			if (wol.getQtyMounted() > 0) {
				// the reference is the work order number
				logger.info("updateOnSiteInventoryAdjustment for "
						+ "date/custID/dipID/prodId/sizeId/fmID/reference/amount: "
						+ mountingDate + "/" + wo.getCustomer().getID() + "/"
						+ wo.getDistributionPoint().getID() + "/"
						+ wol.getProduct().getID() + "/"
						+ wol.getSizeDefinition().getID() + "/"
						+ wol.getFinishingMethod().getID() + "/"
						+ wo.getWorkOrderNumber() + "/"
						+ (-1 * wol.getQtyMounted()));
				// The mounted quantity is booked negatively, e.g. 5 mounted books -5, with the
				// work order number as reference.
				pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(
						mountingDate,
						wo.getCustomer().getID(),
						wo.getDistributionPoint().getID(),
						wol.getProduct().getID(),
						wol.getSizeDefinition().getID(),
						wol.getFinishingMethod().getID(), 1, String
								.valueOf(wo.getWorkOrderNumber()), -1
								* wol.getQtyMounted(), false, null);

				// Pack contents are resolved as valid on the mounting date; each content item is
				// booked as mounted quantity times its amount, e.g. 5 packs holding 2 give -10.
				ArrayList pnlc = pdPackContents.getAggregateContent(wol
						.getProduct().getID(), mountingDate);
				if (pnlc != null && !pnlc.isEmpty()) {
					Iterator itc = pnlc.iterator();
					while (itc.hasNext()) {
						PackContents pc = (PackContents) itc.next();
						logger
								.info("updateOnSiteInventoryAdjustment for "
										+ "PackContents date/custID/dipID/prodId/sizeId/fmID/reference/amount: "
										+ mountingDate + "/"
										+ wo.getCustomer().getID() + "/"
										+ wo.getDistributionPoint().getID() + "/"
										+ wol.getProduct().getID() + "/"
										+ wol.getSizeDefinition().getID() + "/"
										+ wol.getFinishingMethod().getID() + "/"
										+ wo.getWorkOrderNumber() + "/"
										+ (-1 * wol.getQtyMounted() * pc
												.getAmount()));
						pdOnSiteInventoryAdjustment
								.updateOnSiteInventoryAdjustment(mountingDate, wo
										.getCustomer().getID(), wo
										.getDistributionPoint().getID(), pc
										.getProduct().getID(), pc
										.getSizeDefinition().getID(), pc
										.getFinishingMethod().getID(), 1, String
										.valueOf(wo.getWorkOrderNumber()), -1
										* wol.getQtyMounted() * pc.getAmount(),
										false, null);
					}
				}
			}
			// Each processed line is removed from the list returned by the data layer.
			it.remove();
		}
	}

	/**
	 * Returns 1 when rental quantity adjustments exist for the phase-in products, else 4 when
	 * standard delivery amounts exist, else 0; the first check wins when both apply.
	 */
	public int checksForPhaseInProductsThatAreNotGarments(long productConversionId) throws ServerArchipelException{
	    boolean hasRQA = pdProductConversionCPL.existsRQAForPhaseInProducts(productConversionId);
	    if (hasRQA)
	        return 1;
	    boolean hasSDLAmount = pdProductConversionCPL.existsSDLAmountForPhaseInProducts(productConversionId);
	    if (hasSDLAmount)
	        return 4;
	    
	    return 0;
	}
	
	public QualityGrade getQualityGradeForNewGarment() throws ServerArchipelException{
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("newGarment", 1, "Y", 9);
		// When several grades are marked as new garment, the first returned is used.
		ArrayList qualityGrades = pdQualityGrade.getCollection(sc);
		if (qualityGrades == null || qualityGrades.isEmpty())
			throw new ServerArchipelException(getResourceBundle().getString("msgQualityGradeNotFound"));
		return (QualityGrade)qualityGrades.get(0);
	}
	
	public long getDefaultNewWearerNumber(long customerID) throws ServerArchipelException{
		return getDefaultNewWearerNumber(customerID, false);
	}
	
	/**
	 * Setting 1 gives the first free wearer number and 2 the highest one; any other value gives
	 * the first free number only for an insert, else 0. Any failure is logged and 0 is returned.
	 */
	public long getDefaultNewWearerNumber(long customerID, boolean forInsert)  throws ServerArchipelException{
		try{
			int defaultWearerNr =systemSettingsAndModulesMgr.getIntSettingValue("DEFAULTWEARERNR");
			// 1 = first free wearer number, 2 = highest wearer number
			if(defaultWearerNr == 1){
				return pdWearer.getFirstFreeWearerNumber(customerID);
			}else if (defaultWearerNr == 2){
				return pdWearer.getMaxWearerNumber(customerID);
				
			}else
				return forInsert?pdWearer.getFirstFreeWearerNumber(customerID):0;
	
		
		}catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "Determine new wearer number !");
		}
		
	
		return 0;
	
	}

}
