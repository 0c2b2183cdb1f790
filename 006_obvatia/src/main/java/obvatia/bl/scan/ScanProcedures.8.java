package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.IPrintQueue;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerReissuePrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.PersistenceDelegate;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses {

	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	

	public ArrayList issueNonPoolUniqueItem(
		boolean issueDirect, WearerInventory wearerInventory, 
		Product product, SizeDefinition sizeDef, FinishingMethod finishingMethod,
		WearerEmployment wearerEmployment, long workOrderID,
		BusinessUnit processBusinessUnit, Date deliveryDate, Route route,
		int startRentFrom, Date startDateFullRent, Date endDateFullRent,
		ReasonCode reasonCode, Date flagStartDate, Supplier supplier, Currency currency, Customer customerRelated,
		boolean itemWillBeSold, boolean itemFreeOfCharge, QualityGrade qualityGrade, QualityGrade requestedGrade,
		int garmSeqNo, boolean issueFromStock, UniqueItemNonPool uniqueItem,
		List modifications, List emblems,
		long codeLabelLayoutID, long nameLabelLayoutID, long codeLabelPrinterID, long nameLabelPrinterID,
		boolean issueFromUniqueStock, boolean issueAsLeaseItem, double replacementPrice,
		boolean putMissingFlag, Date missingFlagDate, String missingFlagRemark, 
		SubstituteProduct substProduct, SubstituteSize substSize,
		WorkOrderLine workOrderLine, 
		boolean issueCustomerOwned,
		boolean updateUniqueItemsProductSize, boolean calledFromDirectIssue, List uiFlagMissingModifications,
		int optionSelected, long stopID, DTONumber2 dtoPhaseInQty, List<QualityGrade> cachedQG
	) throws ServerArchipelException {

		// used method with additional parameter 'purchaseOrderLine' which is NULL
		return issueNonPoolUniqueItem(issueDirect, wearerInventory, 
			product, sizeDef, finishingMethod,
			wearerEmployment, workOrderID,
			processBusinessUnit, deliveryDate, route,
			startRentFrom, startDateFullRent, endDateFullRent,
			reasonCode, flagStartDate, supplier, currency, customerRelated, 
			itemWillBeSold, itemFreeOfCharge, qualityGrade, requestedGrade,
			garmSeqNo, issueFromStock, uniqueItem, 
			modifications, emblems,
			codeLabelLayoutID, nameLabelLayoutID, codeLabelPrinterID, nameLabelPrinterID,
			issueFromUniqueStock, false, null, issueAsLeaseItem, replacementPrice,
			putMissingFlag, missingFlagDate, missingFlagRemark, substProduct, substSize, 
			workOrderLine, issueCustomerOwned, 
			updateUniqueItemsProductSize, calledFromDirectIssue, uiFlagMissingModifications, optionSelected, stopID, dtoPhaseInQty,null, cachedQG);
	}

	public ArrayList issueNonPoolUniqueItem(
		boolean issueDirect, WearerInventory wearerInventory, 
		Product product, SizeDefinition sizeDef, FinishingMethod finishingMethod,
		WearerEmployment wearerEmployment, long workOrderID,
		BusinessUnit processBusinessUnit, Date deliveryDate, Route route,
		int startRentFrom, Date startDateFullRent, Date endDateFullRent,
		ReasonCode reasonCode, Date flagStartDate, Supplier supplier, Currency currency, Customer customerRelated,
		boolean itemWillBeSold, boolean itemFreeOfCharge, QualityGrade qualityGrade, QualityGrade requestedGrade, 
		int garmSeqNo, boolean issueFromStock, UniqueItemNonPool uniqueItem, 
		List modifications, List emblems,
		long codeLabelLayoutID, long nameLabelLayoutID, long codeLabelPrinterID, long nameLabelPrinterID,
		boolean issueFromUniqueStock, boolean calledFromReceiveItemsFromPO, PurchaseOrderLine purchaseOrderLine,
		boolean issueAsLeaseItem, double replacementPrice,
		boolean putMissingFlag, Date missingFlagDate, String missingFlagRemark, 
		SubstituteProduct substProduct, SubstituteSize substSize,
		WorkOrderLine workOrderLine, 
		boolean issueCustomerOwned,
		boolean updateUniqueItemsProductSize, boolean calledFromDirectIssue, List uiFlagMissingModifications,
		int optionSelected, long stopID, DTONumber2 dtoPhaseInQty, ProductListPerCustomer plpc, List<QualityGrade> listQG
	) throws ServerArchipelException {
		long workOrderLineID = -1;
		long webServiceTransactionID = -1;
		boolean createWebServiceTransactionForProductSizChange = false;
		Timestamp now;
		Date today;
		Flag flagFreeOfCharge, flagMissingEmblem, flagSubstitute;
		long transactionTypeID;
		Scan scan;
		IssueHistory issueHistory;
		WearerEmployment savWearerEmployment;
		ArrayList valuesToReturn = new ArrayList();
		BusinessUnit invoiceBU;

		// An option of 0 means "not given", so the plant setting UPDATEGRADEUPONISSUE is read. If
		// that read fails, the error is only logged and the option stays 0.
		if (optionSelected == 0) {
			try {
				optionSelected = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "UPDATEGRADEUPONISSUE");
			}
			catch(Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e,"");
			}
		}
		
		if (workOrderLine!=null) workOrderLineID = workOrderLine.getID();
		
		boolean scanByRoute = isScanByRoute();
		
		// optimalization, searching cached QualityGrade

		long qg_id=qualityGrade.getID();
		// Quality grades already resolved in this call chain are reused from listQG, which is
		// matched by ID; on a miss the grade is loaded once and appended, so the caller's list
		// grows and later calls skip the load. qualityGrade and listQG must both be non-null.
		Optional<QualityGrade> qgOptional= listQG.stream().filter(q -> q.getID()==qg_id).findFirst();
		if(qgOptional.isPresent()) {
			qualityGrade=qgOptional.get();
		}
		else {
			pdQualityGrade.loadInfo(qualityGrade);
			listQG.add(qualityGrade);
		}
		
		now = Timestamp.valueOf(LocalDateTime.now());
		today = Date.valueOf(LocalDate.now());
		flagFreeOfCharge = getAutomaticFlag(5);
		flagMissingEmblem = getAutomaticFlag(11);
		flagSubstitute = getAutomaticFlag(12);

		UniqueItemNonPool oldUniqueItem = null;
		WearerInventory phasedInWI = dtoPhaseInQty != null ? new WearerInventory(dtoPhaseInQty.getID()) : null;
		if (phasedInWI != null)
			pdWearerInventory.loadProdSizeFmIDs(phasedInWI);

		// load the old unique item
		if (uniqueItem.getID() > 0) {
			oldUniqueItem = new UniqueItemNonPool(uniqueItem.getID());
			
			try {
				pdUniqueItem.load(oldUniqueItem);
				uniqueItem.setSecondaryID(oldUniqueItem.getSecondaryID());
				pdUniqueItem.updateSecondaryIDBU(uniqueItem.getID(), processBusinessUnit.getID());
				
			}
			catch (NoDataFoundException ndfe) {
				throw new ServerArchipelException(res.getString("msgUniqueItemNotFound"), ndfe);
			}
		}
		
		uniqueItem.setBusinessUnit(processBusinessUnit);
		uniqueItem.setIdCodeSequenceNumber(1);
		uniqueItem.setPrevStatus(uniqueItem.getStatus());
		uniqueItem.setStartRentFrom(startRentFrom);
		
		// set the status
		if (plantProcess == null) { // status depends on where the rent starts from
			uniqueItem.setStatus(getStatus(startRentFrom == 1 ||
				startRentFrom == 5 ?
				"20" : "30"));
		}
		else {
			uniqueItem.setStatus(getStatus("20"));
		}
			
		uniqueItem.setStatusChangeDate(now);
		
		if (plantProcess == null) {
			uniqueItem.setStay(new Stay(appServerCache.getStayID(1, 10, getSession().getLocale())));
		}
		else {
			uniqueItem.setStay(new Stay(appServerCache.getStayID(1, 23, getSession().getLocale())));
		}
		uniqueItem.setStayChangeDate(now);
		uniqueItem.setPlannedDeliveryDate(deliveryDate);
		uniqueItem.setLastInScanDate(null);
		uniqueItem.setLastOutScanDate(null);
		uniqueItem.setLastScanDate(now);
		uniqueItem.setItemInfoUpdateDate(today);
		
		// When a phase-in quantity is given, the requested size comes from that wearer inventory
		// line and not from sizeDef.
		SizeDefinition originalRequestedSize = phasedInWI == null ? sizeDef : phasedInWI.getSizeDefinition();
		// An alternative size keeps the requested size: the substitute-size branch and the
		// keep-old-size branch are both skipped, and the requested size (or the phased-in
		// inventory's size) is applied instead.
		boolean alternativeSize = oldUniqueItem != null && pdAlternativeSizeDefinition.isAlternativeForSize(oldUniqueItem.getSizeDefinition().getID(), originalRequestedSize.getID());
		if (substProduct != null) {
			uniqueItem.setProduct(substProduct.getProduct());
			createWebServiceTransactionForProductSizChange = true; // post product/size change with add/update
		}
		else if (oldUniqueItem != null) {
			uniqueItem.setProduct(updateUniqueItemsProductSize ? product : oldUniqueItem.getProduct());
		}
		else if (dtoPhaseInQty == null) {
			uniqueItem.setProduct(product);
		}
		if (substSize != null && !alternativeSize) {
			uniqueItem.setSizeDefinition(substSize.getSize());
			createWebServiceTransactionForProductSizChange = true; // post product/size change with add/update
		}
		else if (oldUniqueItem != null && !alternativeSize) {
			uniqueItem.setSizeDefinition(updateUniqueItemsProductSize ? sizeDef : oldUniqueItem.getSizeDefinition());
		}
		else if (dtoPhaseInQty == null || alternativeSize) {
			uniqueItem.setSizeDefinition(originalRequestedSize);
		}
		// A positive number2 on the phase-in DTO is taken as the finishing method ID and overrides
		// the finishingMethod argument.
		uniqueItem.setFinishingMethod(((dtoPhaseInQty != null && dtoPhaseInQty.getNumber2() > 0) ? new FinishingMethod(dtoPhaseInQty.getNumber2()) : finishingMethod));
		uniqueItem.setPoolItem(2); // non-pool
		// This is read before setCustomerOwned overwrites the flag. For an existing item it holds
		// the previous customer-owned state, which later decides the sales history status.
		boolean saveCOGUnique = uniqueItem.getID() == -1 ? issueCustomerOwned : uniqueItem.isCustomerOwned();
		uniqueItem.setCustomerOwned(issueCustomerOwned);
		uniqueItem.setRelatedCustomer(customerRelated);
		uniqueItem.setDeliveryFromStock(true);
		uniqueItem.setStartRentFrom(startRentFrom);

		
		StockRoom stockRoom = null;
		
		if (uniqueItem.getUniqueItemFixedInfo() == null) {
			uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
		}
		uniqueItem.getUniqueItemFixedInfo().setPurchaseDate(today);
		uniqueItem.getUniqueItemFixedInfo().setLossChargeInvoiceLine(new InvoiceLineProduct(0));
		uniqueItem.getUniqueItemFixedInfo().setLossChargeDate(null);
		
		boolean isFirstIssue=false;
	
		// The first issue date is set only once. With status "30" it stays empty unless rent is
		// immediate (4), so a later issue becomes the first issue.
		if (uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate() == null) {
			isFirstIssue=true;
			if (startRentFrom == 4) { // issue immediate rental
				uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(startDateFullRent);
			}
			else if (!uniqueItem.getStatus().getCode().equals("30")) {
				if (startRentFrom == 5) {
					uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(startDateFullRent);
				}
				else {
					uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(today);
				}
			}
		}
		
		// With status "30" the last issue date is cleared, unless rent is immediate (4), which is
		// checked first.
		if (startRentFrom == 4) { // issue immediate rental
			uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(startDateFullRent);
		}
		else if (uniqueItem.getStatus().getCode().equals("30")) {
			uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(null);
		}
		else if (startRentFrom == 5) {
			uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(startDateFullRent);
		}
		else {
			uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(today);
		}
		
		// The issue counter and days-in-stock are only advanced for items that do not end with
		// status "30".
		if (!uniqueItem.getStatus().getCode().equals("30")) {
			uniqueItem.getUniqueItemFixedInfo().setNumberOfIssues(uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() + 1);
		}
		uniqueItem.getUniqueItemFixedInfo().setEndDateFullRent(endDateFullRent);

		if (substSize != null && substSize.getQualityGrade() != null) { //from substitute, if any
			uniqueItem.getUniqueItemFixedInfo().setQualityGrade(substSize.getQualityGrade());
		}
		else {
			// The grade passed in is written only with option 2, or when the item has no grade
			// yet; otherwise an existing grade is kept. A substitute size's grade always wins.
			if (optionSelected == 2 || uniqueItem.getUniqueItemFixedInfo().getQualityGrade() == null) {
				uniqueItem.getUniqueItemFixedInfo().setQualityGrade(qualityGrade);
			}
		}

		if (!uniqueItem.getStatus().getCode().equals("30")) {
			// Days in stock equals the previous circulation days plus the days from the last
			// on-stock date to today; for example, 12 plus the 5 days from the 3rd to the 8th
			// gives 17.
			uniqueItem.getUniqueItemFixedInfo().setDaysInStockPrevious(uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + ABSDateUtils.getNoDaysInBetween(uniqueItem.getUniqueItemFixedInfo().getLastOnStockDate(), today));
		}
		uniqueItem.getUniqueItemFixedInfo().setSupplier(supplier);
		uniqueItem.getUniqueItemFixedInfo().setCurrency(currency);
		// New items (ID -1) start with a purchase price of 0, unless a purchase order line
		// overrides it just below.
		if (uniqueItem.getID() == -1) {
			uniqueItem.getUniqueItemFixedInfo().setPurchasePrice(0);
		}

		if (calledFromReceiveItemsFromPO && purchaseOrderLine != null) { // items received from a purchase order
			if (purchaseOrderLine.getPurchaseOrderHeader() != null) {
				uniqueItem.getUniqueItemFixedInfo().setSupplier(purchaseOrderLine.getPurchaseOrderHeader().getSupplier());
				uniqueItem.getUniqueItemFixedInfo().setCurrency(purchaseOrderLine.getPurchaseOrderHeader().getCurrency());
			}
			uniqueItem.getUniqueItemFixedInfo().setPurchasePrice(purchaseOrderLine.getPurchasePrice());
		}
		uniqueItem.getUniqueItemFixedInfo().setReasonCode(reasonCode);

		if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
			pdStockRoomLocation.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
			// get StockRoom from StockRoomLocation
			stockRoom = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom();
		}
		
		// The stock room location is kept only when the stock room's MoveItemsIntoTransit value is
		// 1. That value is only looked up with the POSPLIT or SHIPMENTLIST module; in every other
		// case, and on a lookup error, the location is cleared.
		int moveItemsIntoTransit = 0;
		try {
			// get stockroom setting for MoveItemsIntoTransit (only used with the POSPLIT or SHIPMENTLIST module)
			// if this setting is not active, the stock room location of the unique item
			// fixed info is cleared
			boolean hasPOSplitModule = systemSettingsAndModulesMgr.hasModule(ABSModules.POSPLIT);
			boolean hasShipmentListModule = systemSettingsAndModulesMgr.hasModule(ABSModules.SHIPMENTLIST);
			if (stockRoom != null && (hasPOSplitModule || hasShipmentListModule)) {
				moveItemsIntoTransit = (int)HelperService.getIDByCode("stockRoom", "stockRoom_ID", "MoveItemsIntoTransit", stockRoom.getID());
			}
		}
		catch (ServerArchipelException sae) {
		}
		// The local stockRoom variable is still set when the location is cleared, and later
		// lookups use it.
		if (moveItemsIntoTransit != 1) {
			uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(null);
		}
		
		if (workOrderID != -1) {
			uniqueItem.getUniqueItemFixedInfo().setIssuedByWorkOrder(new WorkOrder(workOrderID));
		}

		uniqueItem.setGarmentSequenceNumber(garmSeqNo);
		uniqueItem.setWearerInventory(wearerInventory);
		uniqueItem.setWearerEmployment(wearerEmployment);
		uniqueItem.setFreeExtraGarment(itemFreeOfCharge); // free extra
		
		if (itemFreeOfCharge && flagFreeOfCharge != null) { // free of charge flag
			UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagFreeOfCharge, flagStartDate, "");
			// Flags marked 'I' are inserted when the item is created or stored below.
			uniqueItemFlag.setDbFlag('I');
			if (uniqueItem.getAllUniqueItemFlags() == null) {
				uniqueItem.setAllUniqueItemFlags(new ArrayList());
			}
			uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
		}

		if (putMissingFlag && flagMissingEmblem != null) { // missing emblem flag
			UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagMissingEmblem, missingFlagDate, missingFlagRemark);
			uniqueItemFlag.setDbFlag('I');
			if (uniqueItem.getAllUniqueItemFlags() == null) {
				uniqueItem.setAllUniqueItemFlags(new ArrayList());
			}
			uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
		}

		if (substProduct != null && flagSubstitute != null) { // substitute flag
			UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagSubstitute, null, "");
			// The substitute flag's start date is set to the maximum date and not to
			// flagStartDate.
			uniqueItemFlag.setStartDate(ABSDateUtils.getABSMaxDate());
			uniqueItemFlag.setDbFlag('I');
			if (uniqueItem.getAllUniqueItemFlags() == null) {
				uniqueItem.setAllUniqueItemFlags(new ArrayList());
			}
			uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
		}
		
		if (uiFlagMissingModifications != null && !uiFlagMissingModifications.isEmpty()) {
			// flags requested from modifications
			if (uniqueItem.getAllUniqueItemFlags() == null) {
				uniqueItem.setAllUniqueItemFlags(new ArrayList());
			}
			uniqueItem.getAllUniqueItemFlags().addAll(uiFlagMissingModifications);
		}

		if (scanByRoute && plantProcess == null) {
			// if scanbyroute, insert the route (for inscan/outscan) and the planneddeliverydate (for picking)
			uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
			uniqueItem.getUniqueItemRoute().setPlannedOutDate(deliveryDate);
			if (route != null && route.getID() > 0) {
				uniqueItem.getUniqueItemRoute().setPlannedOutRoute(route);
			}
			if (stopID > 0) {
				uniqueItem.getUniqueItemRoute().setPlannedOutStop(new Stop(stopID));
			}
			else {
				// try to automatically determine a stop, if setting RouteControlCreation = 3 or 4
				try {
					long idPlant = HelperService.getIDByCode("BUSINESSUNIT", "BUSINESSUNIT_ID", "PLANT_ID", uniqueItem.getBusinessUnit().getID());
					int settingRouteControl = systemSettingsAndModulesMgr.getIntSettingValue(new Plant(idPlant), "ROUTECONTROLCREATION");
					// A stop is only derived automatically for ROUTECONTROLCREATION 3 or 4. A
					// missing route control for a valid route is created first, so the delivery
					// date lookup can find a stop. Errors here are logged and the stop stays
					// unset.
					if (settingRouteControl == 3 || settingRouteControl == 4) {
						RouteControl rc = null;
						if (route != null) { // check if routeControl exists for route/deliveryDate
							rc = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), deliveryDate);
						}
						if (route != null && route.getID() > 0 && rc == null) {
							// route control for this route does not exist yet -> is created here
							pdRoute.load(route);
							PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
							packingNoteGenerator.createNewRouteControl(route, deliveryDate, route.getPlant(), 1, true);
						}
						// try to lookup / create a routecontrol:
						DTODeliveryDateWithRouteStop dtoDeliveryDateWithRouteStop = contractService.getNextDeliveryDateWithRouteStopFromWearer(
							ABSDateUtils.fromDateToLong(deliveryDate), 
							wearerEmployment.getWearer().getCustomer().getID(), 
							wearerEmployment.getDistributionPoint() != null && wearerEmployment.getDistributionPoint().getDepartment() != null ?
							wearerEmployment.getDistributionPoint().getDepartment().getID() : -1, 
							2,
							true, wearerEmployment.getWearer().getID(), -1, true 
						);
						if (dtoDeliveryDateWithRouteStop != null && dtoDeliveryDateWithRouteStop.getPlannedOutStopID() > 0) {
							uniqueItem.getUniqueItemRoute().setPlannedOutStop(new Stop(dtoDeliveryDateWithRouteStop.getPlannedOutStopID()));
						}
					}
				}
				catch (ServerArchipelException exc) {
					ExceptionHandlerServer.addToLogOnly(ABSStringUtils.getPrintStackTrace(-1, 0));
				}
			}
		}
		
		uniqueItem.setAllUniqueItemModifications(modifications);

			
		if (issueAsLeaseItem) {
			// add replacement price to the unique item for leased products
			if (uniqueItem.getID() == -1 || uniqueItem.getLeaseWeeks() == null) {
				uniqueItem.setLeaseWeeks(0);
				uniqueItem.setReplacementPrice(replacementPrice);
				uniqueItem.setResidualValueAmount(replacementPrice);
				uniqueItem.setResidualValue(100);
			}
		}
		else {
			// item normally purchased
			uniqueItem.setResidualValue(0);
		}
		
		try {
			// A caller-supplied plpc skips the lookup. Billing method 5 counts as not billed and
			// sets residual value to 0, which overrides any lease values set above.
			if (plpc == null) { // look up only when not passed in
				plpc = scanService.getProductListPerCustomer(wearerEmployment.getWearer().getCustomer().getID(), product.getID(), sizeDef.getID(), finishingMethod.getID(), ABSDateUtils.fromDateToLong(deliveryDate));
			}
			if (plpc != null && plpc.getBillingMethod() != 5) { // billed
				boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);
				
				double replacementPrice1 = 0.0, actualPrice = 0.0;
				// Replacement price rules apply only with the RESIDUALVALUEHISTORY module;
				// otherwise billed items keep the values set above.
				if (hasResidualValueHistory) {
					GenericPrice price = null;
					price = pdPrices.findPrice(3, plpc, Date.valueOf(LocalDate.now()), false);
					if (price != null) {
						actualPrice = price.getPrice();
					}
					if (!isFirstIssue) {
						// On a reissue, empty (zero) historic first-use and last-use prices are
						// filled from today's price before the actual replacement price is
						// calculated from them.
						if(uniqueItem.getUniqueItemFixedInfo().getHistReplacementPriceFirstUse() == 0) {
							uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceFirstUse(actualPrice);
						}
						if(uniqueItem.getUniqueItemFixedInfo().getHistReplacementPriceLastUse() == 0) {
							uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(actualPrice);
						}
					}
					replacementPrice1 = contractService.calculateActualReplacementPrice(plpc, uniqueItem.getUniqueItemFixedInfo());
					ResidualValueScheme rvs = plpc.getResidualValueScheme();
					if (rvs != null && (rvs.getReplacementPriceType() == 1 || rvs.getReplacementPriceType() == 2 || rvs.getReplacementPriceType() == 3)) {
						// A first issue always takes today's price at a 100% residual value. On a
						// reissue, type 1 uses today's price, type 2 uses the first-use price and
						// type 3 uses the calculated price.
						if (isFirstIssue) {
							uniqueItem.setReplacementPrice(actualPrice);
							uniqueItem.setResidualValueAmount(uniqueItem.getReplacementPrice());
							uniqueItem.setResidualValue(100);
						}
						else {
							if (rvs.getReplacementPriceType() == 1) {
								uniqueItem.setReplacementPrice(actualPrice);
							}
							else if (rvs.getReplacementPriceType() == 2) {
								uniqueItem.setReplacementPrice(uniqueItem.getUniqueItemFixedInfo().getHistReplacementPriceFirstUse());
							}
							else if (rvs.getReplacementPriceType() == 3) {
								uniqueItem.setReplacementPrice(replacementPrice1);
							}
							if(plpc.getResetRvUponReissue() == 1) {
								// plus price when reset residual value based on reissue amount
								CustomerReissuePrice crprice = pdCustomerReissuePrice.getActualPrice(plpc.getID(), Date.valueOf(LocalDate.now()));
								if (crprice != null) {
									uniqueItem.setResidualValueAmount(crprice.getPrice() + uniqueItem.getResidualValueAmount());
								}
								if (uniqueItem.getReplacementPrice() != 0.0) {
									// Residual value is the percentage of residual amount over
									// replacement price, cut to a whole number; for example, 37.5
									// over 50.0 gives 75. A zero price leaves the previous value
									// in place.
									uniqueItem.setResidualValue((long)(uniqueItem.getResidualValueAmount() / uniqueItem.getReplacementPrice() * 100));
								}								
							}
						}
					}
					if(isFirstIssue) {
						uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceFirstUse(actualPrice);
						uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(actualPrice);
					}
					else {
						// Both reset settings 0 and 1 store the calculated price as the last-use
						// price; other values leave it unchanged.
						if (plpc.getResetRvUponReissue() == 0) {
							uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(replacementPrice1);
						}
						else if (plpc.getResetRvUponReissue() == 1) {
							uniqueItem.getUniqueItemFixedInfo().setHistReplacementPriceLastUse(replacementPrice1);
						}
					}
				}
			}
			else { // non billed
				uniqueItem.setResidualValue(0);
			}
		}
		catch (ServerArchipelException exc) {
			ExceptionHandlerServer.addToLogOnly(ABSStringUtils.getPrintStackTrace(-1, 0));
		}

		// add substitute info
		if (substProduct != null) {
			uniqueItem.setSubstituteProduct(product);
			createWebServiceTransactionForProductSizChange = true; // post product/size change with add/update
		}
		if (substSize != null) {
			uniqueItem.setSubstituteSizeDefinition(sizeDef);
			createWebServiceTransactionForProductSizChange = true; // post product/size change with add/update
		}

		if (uniqueItem.getID() == -1) { // create new
			// New items are created and then posted as "A". Existing items are stored and posted
			// as "U". Both paths fill purchase info before writing.
			updateUniqueItemPurchaseInfoForIssueNonPoolItem(issueDirect, workOrderID, uniqueItem, workOrderLineID, stockRoom);
			
			long newID = pdUniqueItem.create(uniqueItem);
			
			uniqueItem.updateSystemUserAndTimestampFromPOUpdateInfo(PersistenceDelegate.getPOUpdateInfo("UNIQUEITEM", uniqueItem.getID()));
			
			if (uniqueItem.getSecondaryID() != null && !uniqueItem.getSecondaryID().isEmpty()) {
				// if present, add unique item ITEMNUMBER
				pdUniqueItem.addSecondaryID(newID, uniqueItem.getSecondaryID(), uniqueItem.getPrimaryID(), uniqueItem.getBusinessUnit().getID());
			}

			// post item/update web service transaction
			webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "A", -1);
		}
		else { // store
			if (updateUniqueItemsProductSize) {
				try {
					// Stock is adjusted from the old item to the new one before storing; a failure
					// is reported but does not stop the issue.
					scanService.updateStockWhenChangingUniqueItem(uniqueItem, oldUniqueItem);
				}
				catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			}
			uniqueItem.setLastWearerEmpLink(null);
			uniqueItem.setReplacementWorkOrder(null);

			updateUniqueItemPurchaseInfoForIssueNonPoolItem(issueDirect, workOrderID, uniqueItem, workOrderLineID, stockRoom);
			pdUniqueItem.store(uniqueItem);

			// post item/update web service transaction
			webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", -1);
		}
		
		if (scanByRoute && plantProcess == null) {
			// if scan by route, also insert unique item route record
			uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
			pdUniqueItemRoute.createOrStoreInscan(uniqueItem.getUniqueItemRoute());
		}

		// Plant processes always use transaction type 28, whatever the computed type is.
		transactionTypeID = getTransactionTypeID(issueDirect || calledFromDirectIssue, workOrderID == -1, uniqueItem.getStatus().getCode());

		if (plantProcess != null) {
			transactionTypeID = 28L;
		}
			
		//create scan record
		scan = null;
		if (plantProcess == null) {
			scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
		}
		else {
			// no user session for a plant process
			scan = uniqueItem.makeScan(null, transactionTypeID);
			scan.setBusinessUnit(processBusinessUnit);
		}
		
		if (scanByRoute && route != null && route.getID() > 0) {
			scan.setRoute(route);
		}

		// scan timestamp is set one second ahead of the current time
		scan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 1000L));
		pdScan.create(scan);
		
		// update WebServiceTransaction with ScanID which is now available
		pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());
		
		// A product or size substitution posts a second "U" transaction after the "A" or "U" one
		// above, and this one is not linked to the scan.
		if (createWebServiceTransactionForProductSizChange) {
			// post item/update web service transaction
			pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", -1);
		}
		
		if (issueFromUniqueStock) {
			// create IssueHistory
			issueHistory = null;

			if (plantProcess == null) {
				// Only status "20" gets an issue date in the history record. Plant-process issues
				// take the first workstation of the plant and issue status 1.
				issueHistory = uniqueItem.makeIssueHistory(getSession().toUserSession(), uniqueItem.getStatus().getCode().equals("20") ? today : null, uniqueItem.getCustomer(), requestedGrade.getID(), itemFreeOfCharge);
				postIssueHistoryStatusToFreeOfCharge(issueHistory, processBusinessUnit, uniqueItem, wearerEmployment, 0);
			}
			else {
				issueHistory = uniqueItem.makeIssueHistory(null, uniqueItem.getStatus().getCode().equals("20") ? today : null, uniqueItem.getCustomer(), requestedGrade.getID(), itemFreeOfCharge);
				issueHistory.setProcessBusinessUnit(processBusinessUnit);
				String importGDWorkstation = pdWorkstation.getFirstWorkstationCode(plantProcess.getPlant().getID());
				issueHistory.setWorkstationCode(importGDWorkstation);
				issueHistory.setIssueStatus(1);
			}
			issueHistory.setWearerEmployment(wearerEmployment);
			issueHistory.setDistributionPoint(wearerEmployment.getDistributionPoint());
			issueHistory.setStockRoom(stockRoom);
			// For receipts from a purchase order, the order's stock room replaces the item's stock
			// room.
			if (calledFromReceiveItemsFromPO && purchaseOrderLine != null && purchaseOrderLine.getPurchaseOrderHeader() != null) { // stock room of the purchase order
				issueHistory.setStockRoom(purchaseOrderLine.getPurchaseOrderHeader().getStockRoom());
			}
			if (substProduct != null) {
				issueHistory.setSubstituteProduct(product);
			}
			if (sizeDef != null) {
				issueHistory.setSubstituteSizeDefinition(sizeDef);
			}
			issueHistory.setWorkOrder(workOrderID != -1 ? new WorkOrder(workOrderID) : null);
			if (issueHistory.getCustomer() != null) {
				issueHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(issueHistory.getCustomer().getID(), issueHistory.getProduct().getID(), true, false));
			}

			setIssueHistoryExchangeChargeStatus(issueHistory, workOrderID, wearerEmployment);
			
			if (issueDirect) {
				// direct issue, clear inventory codes (online local stock)
				if (oldUniqueItem != null && oldUniqueItem.getUniqueItemFixedInfo() != null) {
					issueHistory.setOriginalGrade(oldUniqueItem.getUniqueItemFixedInfo().getQualityGrade());
				}
				else {
					issueHistory.setOriginalGrade(null);
				}
				issueHistory.setOriginalStockDefPerItem(null); // no information when direct issue, i.e. without scanning in
				issueHistory.setStockRoomLocation(null); // no information when direct issue, i.e. without scanning in
				issueHistory.setFromNonUniqueStock(false);
			}
			else {
				// take original grade and stock definition from the stock reservation per grade

				if (uniqueItem != null && uniqueItem.getUniqueItemFixedInfo() != null) {
					// The original location comes from the old item, and is reloaded when it was
					// not loaded. If both stockRoom and srl are null, the reservation lookup
					// cannot find a stock room.
					StockRoomLocation srl = (oldUniqueItem != null && oldUniqueItem.getUniqueItemFixedInfo() != null ? 
						oldUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() : null);
					if (srl == null && oldUniqueItem != null && oldUniqueItem.getUniqueItemFixedInfo() != null) {
						pdUniqueItemFixedInfo.loadInfo(oldUniqueItem.getUniqueItemFixedInfo());
						srl = oldUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
					}
					
					StockReservationPerGrade srg = null;
					try {
						// The grade falls back to the qualityGrade argument when the item has
						// none. A failed reservation lookup is only logged and leaves the original
						// grade and stock definition empty.
						srg = (StockReservationPerGrade)pdStockReservationPerGrade.getStockReservationPerGrade(
							stockRoom != null ? stockRoom.getID() : srl.getStockRoom().getID(), 
							uniqueItem.getProduct().getID(), 
							uniqueItem.getSizeDefinition().getID(), 
							uniqueItem.isCustomerOwned(), 
							customerRelated == null ? -1 : customerRelated.getID(), 
							uniqueItem.getUniqueItemFixedInfo().getQualityGrade() != null ? 
							uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID() : 
							qualityGrade.getID());
					}
					catch (ServerArchipelException sae) {
						ExceptionHandlerServer.handleWithLogOnly(sae, "ERR-issueNonPoolUniqueItem-srg:" + sae.getMessage());
					}
					issueHistory.setOriginalGrade(srg != null ? srg.getQualityGrade() : null);
					issueHistory.setOriginalStockDefPerItem(srg != null ? srg.getStockDefinitionPerItem() : null);
					issueHistory.setStockRoomLocation(srl);
					issueHistory.setFromNonUniqueStock(false);
				}
			}

			pdIssueHistory.create(issueHistory);
			updateUIEmblems(emblems, uniqueItem, uniqueItem.getProduct(), issueHistory, uniqueItem.getCustomer(), wearerEmployment.getDistributionPoint(), wearerEmployment, reasonCode, computeEmblemHistoryStatus(itemFreeOfCharge, uniqueItem.getCustomer()), 1, workOrderLineID);

			// sales history
			if (itemWillBeSold) {
				double resValue = 0;
				if (issueFromStock) {
					// The residual value is only taken from the determined values when issuing
					// from stock; otherwise it is 0.
					ArrayList normValueAndResValue = determineResidualValue(uniqueItem, Date.valueOf(LocalDate.now()));
					resValue = (Double)normValueAndResValue.get(1);
				}
				int status = 0;
				// Sales history status is 1 only for an item that was customer-owned before this
				// call and was not issued directly.
				if (saveCOGUnique && !issueDirect) {
					status = 1;
				}
				createGarmentSalesHistory(uniqueItem, uniqueItem.getCustomer(), wearerEmployment.getDistributionPoint().getDepartment(), wearerEmployment.getDistributionPoint(),
					wearerEmployment, uniqueItem.getProduct(), uniqueItem.getSizeDefinition(), requestedGrade, customerRelated != null,
					1, resValue, (calledFromReceiveItemsFromPO && purchaseOrderLine != null ? purchaseOrderLine.getPurchaseOrderHeader().getStockRoom() : stockRoom),
					workOrderLine, status, reasonCode);
			}

		}
		
		// Garment dispenser transactions are skipped for plant processes and for substitute
		// products. The legacy size code is loaded first, so the transaction can carry it.
		if (wearerEmployment.getGarmentDispenser() != null && plantProcess == null && substProduct == null) {
			// garment dispenser transaction
			long gdTransactionStatusID= appServerCache.getStatusID("GD", "10", getSession().getLocale());
			if (uniqueItem.getSizeDefinition() != null) {
				String sizeDefinitionLegacySizeCode = (String)HelperService.getObjectByCode("sizedefinition", "legacysizecode", 1, new String[]{"sizedefinition_id"}, new Long[]{uniqueItem.getSizeDefinition().getID()});
				uniqueItem.getSizeDefinition().setLegacySizeCode(sizeDefinitionLegacySizeCode);
			}
			GDTransaction gdTransaction = uniqueItem.makeGDTransactionForIssue(gdTransactionStatusID);
			gdTransaction.setPersonalizedItem(wearerInventory.isPersonalizedGarment());
			gdTransaction.setDummyForPool(wearerEmployment.getWearer().isDummyForPool());
			gdTransaction.setSecondaryID(uniqueItem.getSecondaryID());
			gdTransaction.setAdminNr(wearerEmployment.getWearer().getCustomerEmployeeNumber());
			gdTransaction.setWearerName(wearerEmployment.getWearer().getFullName());
			gdTransaction.setCustomerOwned(uniqueItem.isCustomerOwned());
			pdGDTransaction.create(gdTransaction);

		}
		
		// Repair history is written only for customers with variable services, with one
		// zero-amount record per repair type derived from the modifications.
		if (uniqueItem.getCustomer() != null && 
			uniqueItem.getCustomer().getVariableServices() != 0 && 
			modifications != null && !modifications.isEmpty() 
		) {
			// modifications made upon issuing: create Repair History
			List modificationsRepair =	pdModification.getModificationRepair(modifications, uniqueItem.isCustomerOwned());
			for (int j=0; j<modificationsRepair.size(); j++) {
				RepairHistory rh = new RepairHistory();
				RepairType repair = (RepairType)modificationsRepair.get(j); 
				rh.setRepairType(repair);
				rh.setCustomer(uniqueItem.getCustomer());
				rh.setDistributionPoint(wearerEmployment.getDistributionPoint());
				rh.setWearerEmployment(wearerEmployment);
				rh.setProduct(uniqueItem.getProduct());
				rh.setUniqueItem(uniqueItem);
				rh.setRepairDate(now);
				rh.setYear(ABSDateUtils.getYearNumber(today));
				rh.setWeek(ABSDateUtils.getWeekNumber(today));
				rh.setDay(ABSDateUtils.getDayOfMonth(today));
				rh.setBusinessUnit(getSession().getCurrentBusinessUnit());
				rh.setPrimaryID(uniqueItem.getPrimaryID());
				rh.setAmount(0);
				rh.setQuantity(repair.getDefaultFor());
				rh.setMinutes(repair.getDefaultTime());
				rh.setCustomerOwned(uniqueItem.isCustomerOwned());
				rh.setStatus(scanService.computeRepairHistoryStatus(uniqueItem.getCustomer().getVariableServices(), uniqueItem.getUniqueItemFixedInfo().getReasonCode()));
				pdRepairHistory.create(rh);
			}
		}

		invoiceBU = pdProduct.getInvoiceBusinessUnit(wearerEmployment.getWearer().getCustomer().getID(), uniqueItem.getProduct().getID());
		// A copy of the employment is taken before label printing and put back on the item
		// afterwards.
		savWearerEmployment = (WearerEmployment)wearerEmployment.makeCopy();

		try { //Code Labels
			// A label is queued only when both its printer and its layout are set (not -1). Print
			// failures are logged and do not fail the issue.
			if (codeLabelPrinterID != -1 && codeLabelLayoutID != -1) {
				IPrintQueue printQueue = applicationAccessService.createPrinterQueueRecord(uniqueItem, 1, 
					codeLabelPrinterID, codeLabelLayoutID, 1, today, garmSeqNo, false);
				valuesToReturn.add(printQueue);
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Code Label not printed when issuing unique item " + uniqueItem.getPrimaryID());
		}
		try { //Name Labels
			if (nameLabelPrinterID != -1 && nameLabelLayoutID != -1) {
				// The first invoice business unit lookup only decides whether a name label can be
				// printed; the printed unit comes from the second lookup.
				if (invoiceBU != null) {
					invoiceBU = pdProduct.getInvoiceBusinessUnit(wearerEmployment.getWearer().getCustomer().getID(), uniqueItem.getProduct().getID(), true, false);
					
					IPrintQueue printQueue = applicationAccessService.createPrinterQueueRecord(uniqueItem, 2,
							nameLabelPrinterID, nameLabelLayoutID, 1, today, garmSeqNo, invoiceBU, false);				
					valuesToReturn.add(printQueue);			
				}
				else {
					ExceptionHandlerServer.addToLog("Name Label not printed when issuing unique item " + uniqueItem.getPrimaryID() + "; no invoiceBU found for customer/product!");
				}
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Name Label not printed when issuing unique item " + uniqueItem.getPrimaryID());
		}

		uniqueItem.setWearerEmployment(savWearerEmployment);
		ragSmartBarcodeMBYOLinkedToThisItem(uniqueItem.getCustomer().getID(), uniqueItem.getWearerInventory().getID());

		// The list holds only the print queue records that were created: zero, one or two entries.
		return valuesToReturn;

	}
		
	
}
