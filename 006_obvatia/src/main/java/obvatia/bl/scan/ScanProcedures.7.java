package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.ServerMgr;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses
{
	private ServerMgr serverMgr;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * @param workOrderLineId - if negative load the default supplier else the supplier of the WOL
	 * @param uniqueItem
	 * @throws ServerArchipelException
	 */
	public void updateUniqueItemPurchaseInfoForIssuePoolItemOrReturnToStock(long workOrderLineId, UniqueItem uniqueItem) throws ServerArchipelException
	{
		// With advanced purchasing present, nothing is done here.
		if(!systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING)) {
			UniqueItemFixedInfo uniqueItemFixedInfo = uniqueItem.getUniqueItemFixedInfo();
			// FIFO lookup is used only when the FIFO module is present, the product records
			// passive stock and the quality grade's valuation method is 1.
			if(systemSettingsAndModulesMgr.hasModule(ABSModules.FIFOVALUATION) && uniqueItem.getProduct().isRecordPassiveStock() 
					&& uniqueItemFixedInfo.getQualityGrade().getStockValuationMethod() == 1) {
				// Purchase info is filled in only when no positive purchase price is set yet.
				// Failures are handled and do not stop the scan.
				if(uniqueItemFixedInfo.getPurchasePrice() <= 0.0) {
					try {
						pdUniqueItemFixedInfo.getFIFOPurchaseInfoViaWO(
								uniqueItemFixedInfo, -1L, uniqueItemFixedInfo.getIssuedByWorkOrder() != null ? 
								uniqueItemFixedInfo.getIssuedByWorkOrder().getID() : -1L, 
								uniqueItem.getProduct().getID(), 
								uniqueItem.getSizeDefinition().getID(), uniqueItemFixedInfo.getQualityGrade().getID(), 
								Date.valueOf(LocalDate.now()));
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}
				}
			} else {
				if(uniqueItemFixedInfo.getPurchasePrice() <= 0.0) {
					try {
						// A negative work order line id selects the default supplier, as described
						// in the method's own documentation.
						if (workOrderLineId < 0) {
							pdUniqueItemFixedInfo.getDefaultSupplierPurchaseInfo(
									uniqueItemFixedInfo, workOrderLineId, uniqueItem.getProduct().getID(), 
									uniqueItem.getSizeDefinition().getID(),Date.valueOf(LocalDate.now()));
						} else {
							// Get information from work order line if supplied
							pdUniqueItemFixedInfo.getPurchaseInfoDirectViaWOL(uniqueItemFixedInfo, workOrderLineId,
									Date.valueOf(LocalDate.now()));
						}
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}
				}
			}
		}
	}
	
	/**
	 * A non-unique item is being returned to stock.
	 * @param dto
	 * @throws ServerArchipelException
	 */
	public void returnToStockNonUniqueItem(ReturnToStockNonUIPO dto) throws ServerArchipelException 
	{
		//detach emblems
		detachEmblems(dto,null);
		
		Date currentDate = Date.valueOf(LocalDate.now());
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		int weeksGracePeriod = getWeeksLossGracePeriod();
		int items = dto.getNonUniqueItems().size();
		
		// With no items there is nothing to record, and the list must not be empty because its
		// first element is read next. The emblems have already been detached at this point.
		if (items < 1)
			return;
		
		// The first item stands for the whole batch. Its wearer inventory, issue date and loss
		// charge state are used for all items.
		NonUniqueItem nonunique = dto.getNonUniqueItems().get(0);
		
		Flag flagReplacement = getAutomaticFlag(4);
		Flag flagDecrease = getAutomaticFlag(7);
		
		int settingOutOfCircHistOpn = 0;
		
		// A setting that cannot be read is logged and treated as 0, so the history row is kept.
		try {
			settingOutOfCircHistOpn = systemSettingsAndModulesMgr.getIntSettingValue
					(getSession().getCurrentBusinessUnit().getPlant(), "OUTOFCIRCHISTORYTOPN");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_setting")+"OUTOFCIRCHISTORYTOPN");
			settingOutOfCircHistOpn = 0;
		}
		
		WearerInventory wi = nonunique.getWearerInventory();
		
		pdWearerInventory.loadInfo(wi);
		
		Date lossChargeDate = wi.getLossChargeDate();
		InvoiceLineProduct lossChargeInvoiceLine = wi.getLossChargeInvoiceLine();
		Date invoiceDate = null;
		if(lossChargeInvoiceLine != null && lossChargeInvoiceLine.getID() > 0) {
			invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(lossChargeInvoiceLine.getID());
		}
		
		int freeItems = 0;
		int replaced = 0;
		boolean returnDecreaseMax = false;
		
		for (Iterator<NonUniqueItem> it5 = dto.getNonUniqueItems().iterator(); it5.hasNext();) {
			NonUniqueItem nui = it5.next();
			
			if(nui.isFreeItem())
				freeItems++;
			
			// An item counts as replaced only when its flag matches the automatic replacement flag
			// and that flag's start date is today or earlier.
			if(flagReplacement != null && nui.getFlag() != null && nui.getFlag().getID() == flagReplacement.getID() && 
					ABSDateUtils.compareSQLDates(currentDate, nui.getFlagStartDate()) >= 0)
					replaced++;
			
			// One matching item with an active decrease flag is enough to set this for the whole
			// batch.
			if(flagDecrease != null && nui.getFlag() != null && nui.getFlag().getID() == flagDecrease.getID() && 
					ABSDateUtils.compareSQLDates(currentDate, nui.getFlagStartDate()) >= 0)
					returnDecreaseMax = true;
		}
		
		boolean incrementReturn = false;
		//If one unit was loss charged and return is still in grace period then add 1 credit
		//If after grace period is expired then pass to history only. Do not increase the credit
		if(nonunique.isChargedForLoss() && weeksGracePeriod > 0 && (lossChargeInvoiceLine != null) 
				&& (lossChargeInvoiceLine.getID() != 0) 
				&& ((lossChargeDate == null && (ABSDateUtils.compareSQLDates(ABSDateUtils.getDatePlusDays(invoiceDate, 7 * weeksGracePeriod), currentDate) >= 0)) ||				
					(lossChargeDate != null && (ABSDateUtils.compareSQLDates(ABSDateUtils.getDatePlusDays(lossChargeDate, 7 * weeksGracePeriod), currentDate) >= 0)))) {
			incrementReturn = true;
			createUpdateWearerInventoryCredit(null, wi, false, items, freeItems);		
		}
		
		disconnectLocker(new WearerEmployment(dto.getwEmplID()));
		OutOfCirculationHistory history = new OutOfCirculationHistory();
		
		history.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
		history.setForBusinessUnit(new BusinessUnit(dto.getDefaultBUID()));
		history.setUniqueItem(null);
		history.setOutOfCircDate(timestamp);
		history.setInCircDate(nonunique.getIssueDate());
		history.setReasonCode(dto.getReasonCode());
		history.setQuantity(items);
		
		Calendar calendar = ABSCalendar.getInstance();
		history.setOutOfCircYear(ABSDateUtils.getYearNumberOfWeek(calendar.getTime()));
		history.setOutOfCircWeek(ABSDateUtils.getWeekNumber(calendar.getTime()));
		history.setOutOfCircDay(ABSDateUtils.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
		// Days in use are rounded up to whole weeks. For example, 10 days gives 10 / 7 = 1.43,
		// which becomes 2 weeks.
		history.setWeeksInUseThisIssue((int) ABSNumberUtils.roundUp(ABSDateUtils.getDaysBetween(nonunique.getIssueDate(), currentDate) / 7d));
		history.setNormLifeTime(dto.getNormLifeTime());
		history.setTheoreticalPercentage(dto.getCalculatedPercentage());
		history.setEnteredPercentage(dto.getEnteredPercentage().getEnteredPercentage());
		
		Customer cust;
		
		history.setCustomer(new Customer(dto.getCustomerID()));
		// Status 1 is set when the reason code does not ask for the residual value, and status 0
		// when it does.
		if(!dto.getReasonCode().isChargeResidualValue())
			history.setStatus(1);
		else
			history.setStatus(0);
		
		double replacePrice = 0d;
		// The replacement price is only looked up for a custom amount. In every other case 0 is
		// passed to the percentage calculation.
		if(dto.getEnteredPercentage().isCustomAmount()) {
			ProductListPerCustomer dummyPLPC = new ProductListPerCustomer();
			dummyPLPC.setBillingMethod(1);
			dummyPLPC.setCustomer(new Customer(dto.getCustomerID()));
			dummyPLPC.setProduct(new Product(dto.getProductID()));
			dummyPLPC.setSizeDefinition(new SizeDefinition(dto.getSizeID()));
			GenericPrice price = pdPrices.findPrice(3, dummyPLPC, currentDate, false);
			if(price != null)
				replacePrice = price.getPrice();
			history.setResidualValue(replacePrice);
			history.setAmount(dto.getEnteredPercentage().getAmount());
		}
		double percentage = dto.getEnteredPercentage().getPercentage(replacePrice);
		history.setToBeChargePercentage(percentage);
		history.setWearerEmployment(new WearerEmployment(dto.getwEmplID()));
		history.setDistributionPoint(new DistributionPoint(dto.getDipID()));
		history.setProduct(new Product(dto.getProductID()));
		history.setSizeDefinition(new SizeDefinition(dto.getSizeID()));
		history.setWorkstationCode(getSession().getWorkstationCode());
		history.setCustomerOwned(false);
		history.setCustomerRelated(dto.isCustomerRelated());
		// A missing quality grade is recorded with id -1.
		history.setQualityGrade(new QualityGrade(dto.getQualityGrade() != null ? dto.getQualityGrade().getID() : -1));
		if (dto.getStockroomID() > 0)
			history.setStockRoom(new StockRoom(dto.getStockroomID()));
		history.setChargeType(1);
		
		// Only the first stockroom location is copied to the history row.
		if ((dto.getStockroomLocations() != null) && !dto.getStockroomLocations().isEmpty())
		{
			StockRoomLocation srl = dto.getStockroomLocations().get(0);
			history.setRowCode(srl.getRowCode());
			history.setLocationCode(srl.getLocationCode());
			history.setAreaCode(srl.getAreaCode()); 
		}
		
		//Create a history rec for this.
		pdOutOfCirculationHistory.create(history);
		
		cust = pdCustomer.getCustomerInfo(dto.getCustomerID());
		boolean chargeCustomer = cust.isChargeRestockingFee();
		
		//If the reason code indicates a restocking fee then create another history
		history.setChargeType(2);
		// The restocking-fee row gets status 0 only when both the reason code and the customer ask
		// for the fee; otherwise it gets status 1.
		if(dto.getReasonCode().isChargeRestockingFee() && chargeCustomer)
			history.setStatus(0);
		else
			history.setStatus(1);
		
		// A recorded loss charge date always leaves the restocking-fee row at status 1, whatever
		// the reason code and customer asked for.
		if(lossChargeDate != null) {
			history.setStatus(1);
		}
		
		//If we don't need to keep the history. Then set the packing note id to 
		//-999. This is a special packing note id which tells the system that 
		//it can safely delete the history immediately.
		if(settingOutOfCircHistOpn == 1 || cust.getScansOnDeliveryNote() >= 8)
			history.setPackingNoteID(-999);
		else
			history.setPackingNoteID(-1);

		pdOutOfCirculationHistory.create(history);
		
		boolean hasVariableServices = systemSettingsAndModulesMgr.hasModule(ABSModules.VARIABLESERVICES);
		
		if(hasVariableServices) {
			scanService.createRepairHistoryForVariableServices(false, history, history.isCustomerOwned());
		}
		
		// Remove the returned non-unique items
		for (Iterator<NonUniqueItem> it = dto.getNonUniqueItems().iterator(); it.hasNext();) {
			NonUniqueItem nu = it.next();
			//update the substitute quantity of the item's work order line
			if(nu.getSubstituteWorkOrderLine() != null)
				pdWorkOrderLine.updateSubstituteQuantity(nu.getSubstituteWorkOrderLine().getID(), 1);
			pdNonUniqueItem.remove(nu.getID());
		}
		
		//update stockroom stock
		int value = serverMgr.checkForModuleAvailability(getSession().getCurrentBusinessUnit().getPlant().getCode(), ABSModules.MAG);
		// Stock is only updated when the module check returns 0. A result of 1 is logged only, and
		// the return still goes ahead.
		if(value == 0) {
			updateStockQuantityForReturnToStockNonUnique(dto, 15L, -1, "");
		}else if(value == 1){
			Exception e = new Exception("Licence for stockroom has expired !");
			ExceptionHandlerServer.handleWithLogOnly(e, "Licence stockroom");
		}
		
		if(dto.isCreateWearerGarmBudgetTrans())
			createWearerBudgetTransaction(null, dto, wi.getFinishingMethod().getID());

		// The final flag is true only when the request action is 2.
		pdWearerInventory.updateWearerInventoryForReturnToStockNonUnique(nonunique.getWearerInventory().getID(), 
				freeItems, items, replaced, incrementReturn, returnDecreaseMax, dto.getAction() == 2);
	}
	
	/**
	 * Detaches the emblems of the returned non-unique items.
	 * @param dto
	 * @param ragReasonCode
	 * @throws ServerArchipelException
	 */
	private void detachEmblems(ReturnToStockNonUIPO dto, RagReason ragReasonCode) throws ServerArchipelException {
		if(dto.getEmblems() != null && !dto.getEmblems().isEmpty()) {
			for(Iterator<EmblemTemplateLine> it = dto.getEmblems().iterator(); it.hasNext();) {
				EmblemTemplateLine etl = it.next();
				scanService.detachNonUniqueEmblem(etl,dto,ragReasonCode);
			}
		}
	}
	
	/**
	 * Remove these items from the NONUNIQUE table and create
	 * an OutOfCirculationHistory record.
	 * If neither the ReasonCode nor the rag reason asks for charging
	 * the residual value the record created will have status NOCHARGE
	 * 
	 * @param dto
	 * @param ragreason
	 * @param fromSettlement
	 * @throws ServerArchipelException
	 */
	public void ragNonUniqueItem(ReturnToStockNonUIPO dto, RagReason ragreason, boolean fromSettlement) 
		throws ServerArchipelException
	{
		//detach emblems
		detachEmblems(dto,ragreason);
		
		Date currentDate = Date.valueOf(LocalDate.now());
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		int items = dto.getNonUniqueItems().size();
		int weeksGracePeriod = getWeeksLossGracePeriod();
		
		// The list must hold at least one item. Unlike a return to stock, there is no check for an
		// empty list here.
		NonUniqueItem nonunique = dto.getNonUniqueItems().get(0);
		
		Flag flagReplacement = getAutomaticFlag(4);
		Flag flagDecrease = getAutomaticFlag(7);
		
		int settingOutOfCircHistOpn = 0;
		
		// A setting that cannot be read is logged and treated as 0, so the history row is kept.
		try {
			settingOutOfCircHistOpn = systemSettingsAndModulesMgr.getIntSettingValue
					(getSession().getCurrentBusinessUnit().getPlant(), "OUTOFCIRCHISTORYTOPN");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_setting")+"OUTOFCIRCHISTORYTOPN");
			settingOutOfCircHistOpn = 0;
		}
		
		WearerInventory wi = nonunique.getWearerInventory();
		
		pdWearerInventory.loadInfo(wi);
		
		Date lossChargeDate = wi.getLossChargeDate();
		
		InvoiceLineProduct lossChargeInvoiceLine = wi.getLossChargeInvoiceLine();
		// When the wearer inventory has no loss charge line, the line on the first item is used
		// instead.
		if(lossChargeInvoiceLine == null)
			lossChargeInvoiceLine = nonunique.getLossChargeInvoiceLine();
		
		Date invoiceDate = null;
		if(lossChargeInvoiceLine != null && lossChargeInvoiceLine.getID() > 0) {
			invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(lossChargeInvoiceLine.getID());
		}
		
		int freeItems = 0;
		int replaced = 0;
		boolean returnDecreaseMax = false;
		
		for (Iterator<NonUniqueItem> it2 = dto.getNonUniqueItems().iterator(); it2.hasNext();) {
			NonUniqueItem nui = it2.next();
			
			if(nui.isFreeItem())
				freeItems++;
			
			if(flagReplacement != null && nui.getFlag() != null && nui.getFlag().getID() == flagReplacement.getID() && 
					ABSDateUtils.compareSQLDates(currentDate, nui.getFlagStartDate()) >= 0)
					replaced++;
			
			if(flagDecrease != null && nui.getFlag() != null && nui.getFlag().getID() == flagDecrease.getID() && 
					ABSDateUtils.compareSQLDates(currentDate, nui.getFlagStartDate()) >= 0)
					returnDecreaseMax = true;
		}
		
		boolean incrementReturn = false;
		//If one unit was loss charged and return is still in grace period then add 1 credit
		//If after grace period is expired then pass to history only. Do not increase the credit
		if(nonunique.isChargedForLoss() && weeksGracePeriod > 0 && (lossChargeInvoiceLine != null) 
				&& (lossChargeInvoiceLine.getID() != 0) 
				&& ((lossChargeDate == null && (ABSDateUtils.compareSQLDates(ABSDateUtils.getDatePlusDays(invoiceDate, 7 * weeksGracePeriod), currentDate) >= 0)) ||					
					(lossChargeDate != null && (ABSDateUtils.compareSQLDates(ABSDateUtils.getDatePlusDays(lossChargeDate, 7 * weeksGracePeriod), currentDate) >= 0)))) {
			incrementReturn = true;
			if(!fromSettlement)
				createUpdateWearerInventoryCredit(null, wi, false, items, freeItems);	
		}
		
		// The locker stays connected when the UNFCUSTOM module is present.
		if(!systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM))
			disconnectLocker(new WearerEmployment(dto.getwEmplID()));
	
		OutOfCirculationHistory history = new OutOfCirculationHistory();
		// Without a current business unit in the session, the default business unit from the
		// request is used instead.
		history.setProcessBusinessUnit(getSession().getCurrentBusinessUnit() != null ? 
				getSession().getCurrentBusinessUnit() : new BusinessUnit(dto.getDefaultBUID()));
		history.setForBusinessUnit(new BusinessUnit(dto.getDefaultBUID()));
		
		history.setUniqueItem(null);
		history.setOutOfCircDate(timestamp);
		history.setInCircDate(nonunique.getIssueDate());
		history.setReasonCode(dto.getReasonCode());
		history.setQuantity(items);
		Calendar calendar = ABSCalendar.getInstance();
		history.setOutOfCircYear(ABSDateUtils.getYearNumberOfWeek(calendar.getTime()));
		history.setOutOfCircWeek(ABSDateUtils.getWeekNumber(calendar.getTime()));
		history.setOutOfCircDay(ABSDateUtils.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
		// Days in use are rounded up to whole weeks. For example, 10 days gives 10 / 7 = 1.43,
		// which becomes 2 weeks.
		history.setWeeksInUseThisIssue((int) ABSNumberUtils.roundUp(ABSDateUtils.getDaysBetween(nonunique.getIssueDate(), currentDate) / 7d));
		history.setNormLifeTime(dto.getNormLifeTime());
		history.setTheoreticalPercentage(dto.getCalculatedPercentage());
		history.setEnteredPercentage(dto.getEnteredPercentage().getEnteredPercentage());
		history.setRagReason(ragreason);
		Customer cust;
		
		history.setCustomer(new Customer(dto.getCustomerID()));
		// Status 0 is set when either the reason code or the rag reason asks for the residual
		// value. A null rag reason would fail here.
		if(!history.getReasonCode().isChargeResidualValue() && !history.getRagReason().isChargeResidualValue())
			history.setStatus(1);
		else
			history.setStatus(0);
		history.setWearerEmployment(new WearerEmployment(dto.getwEmplID()));
		history.setDistributionPoint(new DistributionPoint(dto.getDipID()));
		history.setProduct(new Product(dto.getProductID()));
		history.setSizeDefinition(new SizeDefinition(dto.getSizeID()));
		history.setWorkstationCode(getSession().getWorkstationCode());
		// When the session has no workstation code, the first workstation of the plant process is
		// used, if there is a plant process.
		if((history.getWorkstationCode() == null || "".equalsIgnoreCase(history.getWorkstationCode().trim())) && plantProcess != null) {
			history.setWorkstationCode(pdWorkstation.getFirstWorkstationCode(plantProcess.getPlant().getID()));
		}
		history.setCustomerOwned(false);
		history.setCustomerRelated(dto.isCustomerRelated());
		history.setQualityGrade(null);
		history.setChargeType(1);
		ProductListPerCustomer dummyPLPC = new ProductListPerCustomer();
		dummyPLPC.setBillingMethod(1);
		dummyPLPC.setCustomer(history.getCustomer());
		dummyPLPC.setProduct(history.getProduct());
		dummyPLPC.setSizeDefinition(history.getSizeDefinition());
		GenericPrice price = pdPrices.findPrice(3, dummyPLPC, currentDate, false);
		double replacePrice = 0d;
		if(price != null)
			replacePrice = price.getPrice();
		history.setToBeChargePercentage(dto.getEnteredPercentage().getPercentage(replacePrice));
		history.setResidualValue(replacePrice);
		// The amount is based on the replacement price for the whole batch. For example, a price
		// of 12.50 with 4 items gives 50.00.
		history.setAmount(dto.getEnteredPercentage().getAmount(replacePrice * items));
		
		cust = pdCustomer.getCustomerInfo(dto.getCustomerID());
		
		//If we don't need to keep the history. Then set the packing note id to 
		//-999. This is a special packing note id which tells the system that 
		//it can safely delete the history immediately.
		if(settingOutOfCircHistOpn == 1 || cust.getScansOnDeliveryNote() >= 8)
			history.setPackingNoteID(-999);
		else
			history.setPackingNoteID(-1);

		pdOutOfCirculationHistory.create(history);
		
		boolean hasVariableServices = systemSettingsAndModulesMgr.hasModule(ABSModules.VARIABLESERVICES);
		
		if(hasVariableServices) {
			scanService.createRepairHistoryForVariableServices(true, history, history.isCustomerOwned());
		}
		
		// Remove the ragged non-unique items
		for (Iterator<NonUniqueItem> it = dto.getNonUniqueItems().iterator(); it.hasNext();) {
			NonUniqueItem nu = it.next();
			//update the substitute quantity of the item's work order line
			if(nu.getSubstituteWorkOrderLine() != null)
				pdWorkOrderLine.updateSubstituteQuantity(nu.getSubstituteWorkOrderLine().getID(), 1);
			pdNonUniqueItem.remove(nu.getID());
		}
		
		if(dto.isCreateWearerGarmBudgetTrans())
			createWearerBudgetTransaction(null, dto, wi.getFinishingMethod().getID());
		
		pdWearerInventory.updateWearerInventoryForReturnToStockNonUnique(nonunique.getWearerInventory().getID(), 
				freeItems, items, replaced, incrementReturn, returnDecreaseMax, dto.getAction() == 2);
	}
	
}
