package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WebOrderLine;
import obvatia.dal.customer.PDProductConversion;
import obvatia.dal.customer.PDProductConversionCPL;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDTemporaryDeliveryStop;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.garment.PDGarmentSalesHistory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSServerUtils;
import java.sql.Date;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings({ "serial", "rawtypes" })
public class GenericScanProcedures implements MethodObject {

	protected ABSResourceBundle								res;
	protected ApplicationAccessService						applicationAccessService;
	protected PDProductListPerCustomer						pdProductListPerCustomer;
	protected PDDeliveryVariations							pdDeliveryVariations;
	protected PDGarmentSalesHistory							pdGarmentSalesHistory;
	protected PDContainer									pdContainer;
	protected PricesPDHelper								pdPrices;
	protected PDWorkOrder									pdWorkOrder;
	protected PDProductConversionCPL						pdProductConversionCPL;
	protected PDProductConversion							pdProductConversion;
	protected PDTemporaryDeliveryStop						pdTemporaryDeliveryStop;
	protected PlantProcess									plantProcess;
	
	protected Container										currentContainer;
	
	/**
	 * The scanning process uses temporary Outscan-delivery.
	 * Set this delivery in the instance if the procedure transaction id BA and
	 * the mode is normal outscan.
	 */
	protected ActiveStockDelivery							activeStockDelivery;
	/**
	 * The scanning process uses temporary Outscan-detail.
	 * Set this detail in the instance it the procedure transaction is BA and
	 * the mode is normal outscan.
	 */
	protected ActiveStockDeliveryDetail						activeStockDeliveryDetail;
	/**
	 * The scanning process uses temporary outscan-location.
	 * Set this location in the instance it the procedure transaction is BA and
	 * the mode is normal outscan.
	 */
	protected ActiveStockLocation							activeStockLocation;
	
	/** 
	 * Set the normalOutscanPerRoute flag so when you try to find a new delivery in the db, a new one will be created when needed;
	 * while scanning, it is set to false so finding a new delivery is not allowed;
	 */
	protected boolean										normalOutscanPerRoute;

	/** This locationID can be used in both-way, in the normal inscan is used as current and when activateproduct */
	protected StockRoomLocation								currentStockRoomLocation;

	private SystemSettingsAndModulesMgr						systemSettingsAndModulesMgr;
	
	public void createGarmentSalesHistoryForBPA(
			PackingNoteLine pnl,
			int quantity,
			StockRoom stockRoom,
			WorkOrderLine wol,
			ReasonCode reason) throws ServerArchipelException{
		PackingNote packingNote = pnl.getPackingNote();
		Customer customer = packingNote.getDeliveryPoint().getCustomer();
		Calendar calendar = ABSCalendar.getInstance();
		calendar.setTime(packingNote.getCreationTimestamp());
		int year = ABSDateUtils.getYearNumberOfWeek(calendar.getTime());
		int week = ABSDateUtils.getWeekNumber(calendar.getTime());
		int day = ABSDateUtils.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));
		GarmentSalesHistory history = new GarmentSalesHistory();
		history.setProcessBusinessUnit(packingNote.getProcessBU());
		history.setInvoiceBusinessUnit(packingNote.getInvoiceBU());
		history.setCustomer(customer);
		history.setDepartment(pnl.getPackingNote().getDepartment());
		history.setDistributionPoint(pnl.getPackingNote().getDistributionPoint());
		history.setProduct(pnl.getProduct());
		history.setSizeDefinition(pnl.getSizeDefinition());
		history.setQualityGrade(wol.getRequestedGrade());
		history.setSalesdate(packingNote.getCreationTimestamp());
		history.setSalesPrice(wol.getSalesPrice());
		history.setStatus(0);//Invoiceable status cannot be accepted at this stage, taken by packed, not confirmed status;
		history.setYear(year);
		history.setWeek(week);
		history.setDay(day);
		history.setQuantity(quantity);
		history.setAmount(ABSNumberUtils.round(
				(history.getQuantity() * wol.getSalesPrice() * (100.0 - wol.getDiscount()) / 100.0),
				customer.getCurrency().getInvoiceAmountDecimals()));
		history.setStockRoom(stockRoom);
		history.setWorkOrderLine(wol);
		history.setReasonCode(reason);
		history.setPackingNoteLine(pnl);
		history.setDiscountPercentage(wol.getDiscount());
		history.setCurrency(customer.getCurrency());
		pdGarmentSalesHistory.create(history);
	}

	/**
	 * Looks up the replacement price of a {@link UniqueItem}.
	 * 
	 * @param ui
	 *            The {@link UniqueItem}
	 * @param referenceDate
	 *            The date on which the price is taken from the price list
	 * @return The price for a {@link UniqueItem}, 0 when none is found or on error.
	 * @throws ServerArchipelException
	 */
	public double getReplacementPriceForUI(UniqueItem ui, Date referenceDate) throws ServerArchipelException {
		double price = 0.0;
		try {
			ProductListPerCustomer dummyPLPC = new ProductListPerCustomer();
			dummyPLPC.setBillingMethod(1);
			dummyPLPC.setCustomer(ui.getCustomer());
			dummyPLPC.setProduct(ui.getProduct());
			dummyPLPC.setSizeDefinition(ui.getSizeDefinition());
			if (ui.getFinishingMethod() != null)
				dummyPLPC.setFinishingMethod(ui.getFinishingMethod());
			GenericPrice price2 = pdPrices.findPrice(3, dummyPLPC, referenceDate, false);
			if (price2 == null) {
				return 0.0;
			}

			price = price2.getPrice();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return price;
	}
	
	protected boolean isUseDigisort() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.DIGISORT);
	}
	
	protected boolean hasTradeSalesWearer() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.TRADESALESWEARER);
	}


	
	protected boolean isUseImageViewer() {
        String plantCode =  plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(); 
		return systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.IMAGEVIEWER);
	}

	/**
	 * Checks if this workorder is a replacement work order by finding it's reason code and
	 * checking if activationreplacement and startrentfrom are 3:orderplacement
	 * @throws ServerArchipelException 
	 */
	protected boolean isReplacementWorkOrder(long workOrderID) throws ServerArchipelException {
		WorkOrder wo = pdWorkOrder.getMinimumInfoForReplacement(workOrderID);
		return wo != null && wo.getReasonCode() != null &&
				wo.getReasonCode().getInventoryTrigger() == 6 &&
				wo.getActivateReplacementFlag() == 3 &&
				wo.getStartRentFrom() == 3;
	}

	/**
	 * Get the info from the systemsettings: OVERFLOWSORTADDRESS
	 * @throws ServerArchipelException
	 */
	protected String getOverflowSortaddress() throws ServerArchipelException {
		String stringValue = "01";
		try {
			stringValue = systemSettingsAndModulesMgr.getStringSettingValue(getSession().getCurrentBusinessUnit().getPlant(),
					"OVERFLOWSORTADDRESS");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, res.getString("Scanning"),
					res.getString("Error_getting1") + " OVERFLOWSORTADDRESS " + res.getString("systemsetting_"), false, true);
		}
		return stringValue;
	}

	protected Container getContainer(String idCode) throws ServerArchipelException, ScanException {

		Container container = (Container) (pdContainer.getContainer(idCode));
		if (container == null)
			throw new ScanException(res.getString("msgContainerNotExist"));
		if (!isContainerActive(container))
			throw new ScanException(res.getString("msgContainerActive"));
		return container;
	}

	private static boolean isContainerActive(Container container) {
		return ABSDateUtils.compareSQLDates(container.getDateActive(), Date.valueOf(LocalDate.now())) <= 0
				&& ABSDateUtils.compareSQLDates(container.getDateInactive(), Date.valueOf(LocalDate.now())) > 0;
	}

	protected ContainerScanInfo getContainerInfoForScan(String idCode) throws ServerArchipelException, ScanException {
		try {
			Container container = getContainer(idCode);

			currentContainer = container;
			ContainerScanInfo uisi = new ContainerScanInfo();

			if(container.getBusinessUnit() != null){
				uisi.setBusinessUnitCode(container.getBusinessUnit().getCode());
				uisi.setBusinessUnitDescr(container.getBusinessUnit().getDescription());
				uisi.setBuID(container.getBusinessUnit().getID());
			}
			
			if (container.getDistributionPoint() != null) {
				uisi.setCustomerNumber(container.getDistributionPoint().getDepartment().getCustomer().getNumber());
				uisi.setCustomerName(container.getDistributionPoint().getDepartment().getCustomer().getName());
				uisi.setDepartmentNumber(container.getDistributionPoint().getDepartment().getNumber()); 
				uisi.setDepartmentDescription(container.getDistributionPoint().getDepartment().getDescription()); 
				uisi.setConsPointNumber(container.getDistributionPoint().getDistributionPointNumber());
				uisi.setConsPointDescription(container.getDistributionPoint().getDescription()); 
				uisi.setDipID(container.getDistributionPoint().getID());
				uisi.setCustomerID(container.getDistributionPoint().getDepartment().getCustomer().getID());
			}

			uisi.setContainerTypeCode(container.getContainerType().getCode());
			DescriptionObject dObj = container.getContainerType().getDescription(getSession().getCurrentLanguage());
			uisi.setContainerTypeDescr(dObj == null ? "" : dObj.getDescription());
			uisi.setStayNr(container.getStay().getStayNr());
			dObj = container.getStay().getDescription(getSession().getCurrentLanguage());
			uisi.setStayDescription(dObj == null ? "" : dObj.getDescription());
			uisi.setStayChangeDate(container.getStayChangeDate());
			uisi.setTareWeight(container.getTareWeight());

			if (container.getContainerType().isDisinfectBeforeDelivery()) {
				uisi.setDisinfect("Disinfect");
			}
			
			uisi.setOwnerBU_ID(container.getOwnerBusinessUnit() != null ? container.getOwnerBusinessUnit().getID() : -1L);
			uisi.setOwnerCustomer_ID(container.getOwnerCustomer() != null ? container.getOwnerCustomer().getID() : -1L);
			uisi.setLastOutscanDate(container.getLastOutScanDate());
			uisi.setLastInscanDate(container.getLastInScanDate());
			
			uisi.setUsedByOtherBU(container.isUsedByOtherBU());
			
			uisi.setStayID(container.getStay().getID());
			
			uisi.setContainerIDCode(idCode);
			uisi.setContainerID(container.getID());
			uisi.setContainerTypeID(container.getContainerType().getID());
			
			uisi.setOwnerCustomerName(container.getOwnerCustomer() == null ? null : container.getOwnerCustomer().getName());
			uisi.setOwnerCustomerNumber(container.getOwnerCustomer() == null ? -1L : container.getOwnerCustomer().getNumber());
			
			uisi.setPackingStatus(container.getPackingStatus());
			
			return uisi;
		} catch (ScanException se) {
			throw se;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		return null;
	}

	protected boolean isMatInscanRequired() throws ServerArchipelException {
		boolean matInScanRequired = false;
		try {
			matInScanRequired = systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(),
					"MATINSCANREQUIRED");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, res.getString("Scanning"),
					res.getString("Error_getting1") + " MATINSCANREQUIRED " + res.getString("systemsetting_"), false, true);
		}
		return matInScanRequired;
	}
		
	/**
	 * The normal Outscan process uses temporary Outscan items. If several
	 * threads start outscan at the same time. This items are needed. 
	 */
	public void setActiveStockOutscanDelivery(ActiveStockDelivery asd, ActiveStockLocation asl, ActiveStockDeliveryDetail asdd) {
		activeStockDelivery = asd;
		activeStockLocation = asl;
		activeStockDeliveryDetail = asdd;
	}

	public void setNormalModeOutscanPerRoute(boolean normalOutscan) {
		normalOutscanPerRoute = normalOutscan;
	}
	
	public void setOutgoingRouteAsPlannedOutRoute(long uiID) {
		UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
		if (currentUniqueItem != null && currentUniqueItem.getUniqueItemRoute() != null) {
			currentUniqueItem.getUniqueItemRoute().setLastOutDate(currentUniqueItem.getUniqueItemRoute().getPlannedOutDate());
			currentUniqueItem.getUniqueItemRoute().setLastOutRoute(currentUniqueItem.getUniqueItemRoute().getPlannedOutRoute());
		}
	}

	protected int getMaxWashes(UniqueItem uniqueItem, ProductListPerCustomer plpc) throws ServerArchipelException {
		if (uniqueItem.getPoolItem() == 1 && uniqueItem.getRelatedCustomer() == null)
			return uniqueItem.getProduct().getMaxWashes();
		else {
			if (plpc == null && uniqueItem.getCustomer() != null )
				plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(Date.valueOf(LocalDate.now()), uniqueItem, -1, false, true);
			if (plpc == null)
				return uniqueItem.getProduct().getMaxWashes();
			else
				return plpc.getMaxWashes() > 0 ? plpc.getMaxWashes() : uniqueItem.getProduct().getMaxWashes();
		}
	}

	public int getMaxRepairs(UniqueItem uniqueItem) throws ServerArchipelException {
		ProductListPerCustomer plpc = null;
		if (uniqueItem.getCustomer() != null )
			plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(Date.valueOf(LocalDate.now()), uniqueItem, -1, false, true);
		if (plpc == null)
			return uniqueItem.getProduct().getMaximumNumberOfRepairs();
		else
			return plpc.getMaxNumberOfRepairs() > 0 ? plpc.getMaxNumberOfRepairs() : uniqueItem.getProduct().getMaximumNumberOfRepairs();
	}

	public StockRoomLocation getCurrentStockRoomLocation() {
		return currentStockRoomLocation;
	}


	/**
	 * Transaction required to be able to refresh flag of the <code>UniqueItem</code>.
	 * @throws ServerArchipelException
	 */
	public List<UniqueItemFlag> getAndRefreshUniqueItemFlagsPerDialogWithinTrans(long uiID, int scanType) throws ServerArchipelException {
		UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
		buildFlagsList(currentUniqueItem, getShowFlagsPerDialog(scanType));
		return currentUniqueItem.getAllUniqueItemFlags();
	}

	protected static class MyRagItemsComparator implements Comparator {

		MyRagItemsComparator() {

		}

		@Override
		public int compare(Object o1, Object o2) {
			long customerNumber1 = 0;
			long customerNumber2 = 0;

			long wearerNumber1 = 0;
			long wearerNumber2 = 0;

			if (o1 instanceof UniqueItemNonPool) {
				customerNumber1 = ((UniqueItemNonPool) o1).getCustomer().getNumber();
				wearerNumber1 = ((UniqueItemNonPool) o1).getWearerEmployment().getWearer().getWearerNumber();
			} else {
				customerNumber1 = ((NonUniqueItem) o1).getWearerInventory().getWearerEmployment().getWearer().getCustomer().getNumber();
				wearerNumber1 = ((NonUniqueItem) o1).getWearerInventory().getWearerEmployment().getWearer().getWearerNumber();
			}
			if (o2 instanceof UniqueItemNonPool) {
				customerNumber2 = ((UniqueItemNonPool) o2).getCustomer().getNumber();
				wearerNumber2 = ((UniqueItemNonPool) o2).getWearerEmployment().getWearer().getWearerNumber();
			} else {
				customerNumber2 = ((NonUniqueItem) o2).getWearerInventory().getWearerEmployment().getWearer().getCustomer().getNumber();
				wearerNumber2 = ((NonUniqueItem) o2).getWearerInventory().getWearerEmployment().getWearer().getWearerNumber();
			}

			if (customerNumber1 != customerNumber2) {
				return Long.compare(customerNumber1, customerNumber2);
			} else if (wearerNumber1 != wearerNumber2) {
				return Long.compare(wearerNumber1, wearerNumber2);
			} else {
				if (o1 instanceof UniqueItemNonPool && o2 instanceof NonUniqueItem) {
					return -1;
				} else if (o1 instanceof NonUniqueItem && o2 instanceof UniqueItemNonPool) {
					return 1;
				} else if (o1 instanceof UniqueItemNonPool && o2 instanceof UniqueItemNonPool) {
					return ((UniqueItemNonPool) o1).getPrimaryID().compareTo(((UniqueItemNonPool) o2).getPrimaryID());
				} else {
					Product product1 = ((NonUniqueItem) o1).getWearerInventory().getProduct();
					Product product2 = ((NonUniqueItem) o2).getWearerInventory().getProduct();
					if (!product1.equals(product2)) {
						return product1.getCode().compareTo(product2.getCode());
					} else {
						SizeDefinition sizeDef1 = ((NonUniqueItem) o1).getWearerInventory().getSizeDefinition();
						SizeDefinition sizeDef2 = ((NonUniqueItem) o2).getWearerInventory().getSizeDefinition();
						return sizeDef1.getCode().compareTo(sizeDef2.getCode());
					}
				}
			}
		}
	}

	public void createDeliveryVariation(UniqueItem uniqueItem, ProductListPerCustomer plpc, DistributionPoint initialdip, boolean isORPack, WebOrderLine wol) 
			throws ServerArchipelException {
		if (plpc != null && plpc.getDelayedEvenExchange() > 0 && uniqueItem instanceof UniqueItemPool && initialdip != null) {
			UniqueItemPool uip = (UniqueItemPool)uniqueItem;
			Date deliveryDate = calculateDeliveryDateForUniqueItem(uniqueItem, plpc, uip);
			if(deliveryDate==null) {
				deliveryDate = ABSServerUtils.getDateClear(Date.valueOf(LocalDate.now())); //do it today at least
				applicationAccessService.logNoPackdeterminedelivery(getSession(), "NOPACKDETERMDELIVERYCREATEDV", Thread.currentThread().getStackTrace()[3], uniqueItem);
			}
			
			if(isORPack && ABSDateUtils.compareSQLDates(plpc.getDateInactive(), Date.valueOf(LocalDate.now())) <= 0) {
				long phaseOutProdID = pdProductConversionCPL.getPhaseOutConversionProduct(plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), 
						initialdip.getID(), deliveryDate);
				
				if(phaseOutProdID<0) {
					return;
				}
			}
			
			DeliveryVariations delVars = new DeliveryVariations(-1L);
			if(isORPack) {
				delVars.setDistributionPoint(initialdip);
				delVars.setProduct(plpc.getProduct());
				delVars.setSizeDefinition(plpc.getSizeDefinition());
				delVars.setFinishingMethod(plpc.getFinishingMethod());
			}
			else {
				delVars.setDistributionPoint(initialdip);
				delVars.setProduct(uip.getProduct());
				delVars.setSizeDefinition(uip.getSizeDefinition());
				delVars.setFinishingMethod(uip.getFinishingMethod());
			}
			
			boolean ssAddORSToExistingPN = systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "ADDORSTOEXISTINGPN");
			if(isORPack && ssAddORSToExistingPN) {
				delVars.setAddToExistingPN(true);
			}
			
			delVars.setDeliveryDate(deliveryDate);
			delVars.setAmount(1);
			delVars.setFixedAmount(false);
			int ssAlwaysConsiderDelStopCPL = systemSettingsAndModulesMgr.getIntSettingValue("ALWAYSCONSIDERDELSTOPCPL");
			if(ssAlwaysConsiderDelStopCPL == 2 && pdTemporaryDeliveryStop.hasTemporaryDeliveryStop(delVars.getProduct().getID(), delVars.getSizeDefinition().getID(), 
					delVars.getFinishingMethod().getID(), delVars.getDistributionPoint().getID(), delVars.getDeliveryDate())) {
				delVars.setProcessed(true);
			}
			else {
				delVars.setProcessed(false);
			}
			
			delVars.setOrigin(wol == null ? 1 : 6);
			delVars.setSoilCountSubType(7);
			delVars.setUpdateRentQty(false);
			delVars.setWebOrderLine(wol);
			
			long phaseOutProdID = pdProductConversionCPL.getPhaseOutConversionProduct(delVars.getProduct().getID(), delVars.getSizeDefinition().getID(), delVars.getFinishingMethod().getID(),
					delVars.getDistributionPoint().getID(), delVars.getDeliveryDate());
			if(phaseOutProdID > 0) {
				List<Long> prodSizeFM = pdProductConversion.getPhaseOutDestinationProdSizeFM(delVars.getProduct().getID(), delVars.getSizeDefinition().getID(), 
						delVars.getFinishingMethod().getID(), phaseOutProdID);
				if(prodSizeFM.size() == 3) {
					delVars.setProduct(new Product(prodSizeFM.get(0)));
					delVars.setSizeDefinition(new SizeDefinition(prodSizeFM.get(1)));
					delVars.setFinishingMethod(new FinishingMethod(prodSizeFM.get(2)));
				}
			}
			
			pdDeliveryVariations.createOrStoreDV(delVars, true);
		}

	}

}
