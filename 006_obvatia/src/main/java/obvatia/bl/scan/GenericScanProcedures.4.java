package obvatia.bl.scan;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerBudgetTransaction;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFlag;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.garment.PDGarmentSalesHistory;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerBudgetTransaction;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.mua.PDLostItemsHistory;
import obvatia.dal.product.PDProduct;
import obvatia.dal.scan.PDEmblemHistory;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.MyFlagComparator;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

public class GenericScanProcedures implements MethodObject {

	protected ABSResourceBundle res;
	protected PDUniqueItemFlag pdUniqueItemFlag;
	protected PDProduct pdProduct;
	protected PDProductListPerCustomer pdProductListPerCustomer;
	protected PDRoute pdRoute;
	protected PDWearerEmployment pdWearerEmployment;
	protected PDWearer pdWearer;
	protected PDFlag pdFlag;
	protected PDRouteControl pdRouteControl;
	protected PDCustomer pdCustomer;
	protected PDEmblemHistory pdEmblemHistory;
	protected PDGarmentSalesHistory pdGarmentSalesHistory;
	protected PDReasonCode pdReasonCode;
	protected PDCurrency pdCurrency;
	protected PDWearerBudgetTransaction pdWearerBudgetTransaction;
	protected PDLostItemsHistory pdLostItemsHistory;

	protected String[] dayDesc;
	private int isPrepAndEmbChargeOn1stInv;
	protected java.sql.Date m_inscanDate;

	private AppServerCache appServerCache;

	private void removeUniqueItemFlag(Iterator it, UniqueItemFlag uiFlag, long uniqueItemID) throws ServerArchipelException {
		// Clean up any lost & found history when the uniqueItemFlag is removed from the uniqueItem
		if (uiFlag.isForLostAndFound()) {			
			long wearerID = pdUniqueItemFlag.getWearerForUniqueItemFlag(uiFlag.getID(), uniqueItemID);
			pdLostItemsHistory.updateLostItemAsFound(uiFlag, wearerID);
			pdUniqueItemFlag.removeUniqueItemFlagsWhenLostItemIsFound(uiFlag, wearerID);
			it.remove();
		} else {
			uiFlag.setDbFlag('D');
		}
	}

	/**
	 * Build a list holding all valid flags.
	 */
	@SuppressWarnings("unchecked")
	protected void buildFlagsList(UniqueItem uniqueItem, ArrayList allowedFlags) throws ServerArchipelException {
		ArrayList allFlags;

		// load the flags of the unique item
		allFlags = pdUniqueItemFlag.loadAll(uniqueItem.getID(), true);
		if (allFlags == null) {
			allFlags = new ArrayList();
		}

		// for non pool items also add the flags of the wearer employment and of the wearer
		if (uniqueItem instanceof UniqueItemNonPool) {
			UniqueItemNonPool uinp = (UniqueItemNonPool)uniqueItem;
			if (m_inscanDate == null) {
				m_inscanDate = java.sql.Date.valueOf(LocalDate.now());
			}
			java.util.Date today = m_inscanDate;
			
			// items with status 10 don't get the employment and wearer flags
			if (uniqueItem.getStatus().getID() != getStatus("10").getID())
				{
				if (uinp.getWearerEmployment() != null && uinp.getWearerEmployment().getFlag() != null &&
						ABSDateUtils.compareSQLDates(uinp.getWearerEmployment().getFlagStartDate(), today) <= 0) {
					WearerFlag wf = new WearerFlag(uinp.getWearerEmployment().getFlag(),uinp.getWearerEmployment().getFlagStartDate());
					pdFlag.loadInfo(wf);
					if (!allFlags.contains(wf)) {
						allFlags.add(wf);
					}
				}
				if (uinp.getWearerEmployment() != null && uinp.getWearerEmployment().getWearer().getFlag() != null &&
						ABSDateUtils.compareSQLDates(uinp.getWearerEmployment().getWearer().getFlagStartDate(), today) <= 0) {
					WearerFlag wf = new WearerFlag(uinp.getWearerEmployment().getWearer().getFlag(),uinp.getWearerEmployment().getWearer().getFlagStartDate());
					pdFlag.loadInfo(wf);
					if (!allFlags.contains(wf)) {
						allFlags.add(wf);
					}
				}
			}
		}
		/*
		 * Remove all flags that are no longer applicable wrt allowed flags
		 */
		Iterator it = allFlags.iterator();
		while (it.hasNext()) {
			Flag flag = (Flag)it.next();
			if (allowedFlags != null && !allowedFlags.contains(flag)) {
				/*
				 * The flag is no longer allowed => remove it
				 */
				it.remove();
			}
		}

		// sort the flags on index of arraylist allowedFlags
		if (allowedFlags == null) {
			allowedFlags = new ArrayList();
		}
		Collections.sort(allFlags, new MyFlagComparator(allowedFlags));

		// then set it to the item
		// other flags are ignored
		uniqueItem.setAllUniqueItemFlags(allFlags);
	}

	protected void writeWarningMessage(String IDCode, int type, ScheduledProcessLogFile log) {
		if (log != null) {
			try {
				String msg = "";
				if (type == 0) {
					msg = res.getString("msgGDAutomaticFlagDecreaseMaxInv"); ///type 0 => Automatic Flag Decrease - other types => Automatic Flag Replacement
				} else {
					msg = res.getString("msgGDAutomaticFlagReplacementWearerInv");
				}
				log.addMessageLine(IDCode + " " + msg);
				log.addMessageLineOnlyInASCIIfile("\r\n");
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}

	protected void writeWarningMessage(String IDCode, int type, OutputStreamWriter log) {
		if (log != null) {
			try {
				String msg = "";
				if (type == 0) {
					msg = res.getString("msgGDAutomaticFlagDecreaseMaxInv"); ///type 0 => Automatic Flag Decrease - other types => Automatic Flag Replacement
				} else {
					msg = res.getString("msgGDAutomaticFlagReplacementWearerInv");
				}
				log.write(IDCode + " " + msg);
				log.write("\r\n");
				log.flush();
			} catch (IOException ioe) {
				ExceptionHandlerServer.handleWithLogOnly(ioe, "");
			}
		}
	}

	/**
	 *
	 * @param type automatic flag type
	 * @return the automatic flag for the given <tt>type</tt>, or null when it can't be loaded
	 */
	public Flag getAutomaticFlag(int type) {
		Flag flag = null;
		try {
			flag = appServerCache.getAutoFlag(type);
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return flag;
	}

	public RouteControl createRouteControl(Route route, Date deliveryDate) throws ServerArchipelException {
		RouteControl routeControl = null;
		if (route != null && route.getID() > 0 && deliveryDate != null) {
			routeControl = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), deliveryDate);
		}
		if (route != null && route.getID() > 0 && deliveryDate != null &&
				routeControl == null && isCreateRouteControl()) {
			pdRoute.loadInfoForCreateRouteControl(route);
			routeControl = new RouteControl(-1);
			routeControl.setPlant(route.getPlant());
			routeControl.setDrivingDate(deliveryDate);
			routeControl.setRoute(route);
			routeControl.setOriginalDrivingDate(deliveryDate);
			routeControl.setPackingstatus(1);
			routeControl.setSettlementstatus(1);
			routeControl.setSoilcountstatus(1);
			routeControl.setInvoicesGenStatus(1);
			routeControl.setSoilTicketPrinted(false);
			routeControl.setRouteListPrinted(false);
			routeControl.setDriver(route.getDriver());
			routeControl.setPackingDay(route.getPackingDay());
			routeControl.setPackingDeadline(route.getPackingDeadLine());
			routeControl.setLoadingDock(route.getLoadingDock());
			routeControl.setStartTime(null);
			routeControl.setReturnDate(null);
			routeControl.setReturnTime(null);
			routeControl.setTotalChargePreBilled(0);
			routeControl.setTotalChargeMinusAdj(0);
			routeControl.setTotalChargePlusAdj(0);
			routeControl.setTotalChargeUndelivered(0);
			routeControl.setTotalChargePayThisAmnt(0);
			routeControl.setTotalCodPreBilled(0);
			routeControl.setTotalCodMinusAdj(0);
			routeControl.setTotalCodPlusAdj(0);
			routeControl.setTotalCodUndelivered(0);
			routeControl.setTotalCodPayThisAmnt(0);
			routeControl.setTotalCodDelayed(0);
			routeControl.setTotalCashCollected(0);
			routeControl.setVoucherAmount(0);
			routeControl.setOverageAmount(0);
			routeControl.setTotalChargeCollections(0);
			routeControl.setTruck(route.getTruck());
			pdRouteControl.create(routeControl);
		}
		return routeControl;
	}

	public void setABSResourceBundleAndDayDesc(ABSResourceBundle res) {
		setABSResourceBundle(res);
		// fill day names:
		dayDesc = (new DateFormatSymbols(ABSStringUtils.getLocale(getSession().getCurrentLanguage().getCode()))).getWeekdays();
	}

	public void setABSResourceBundle(ABSResourceBundle res) {
		this.res = res;
	}


	/**
	 * Creates a wearer budget transaction entry for a reason code which triggers wearer budget
	 *
	 * @param uniqueitem - the unique item
	 * @param dto - only filled when uniqueitem is null
	 * @param finmethID - only filled when uniqueitem is null
	 * @throws ServerArchipelException
	 */
	protected void createWearerBudgetTransaction(UniqueItem uniqueitem, ReturnToStockNonUIPO dto, long finmethID)
			throws ServerArchipelException{

		// check whether the customer is wearer garments budget
		Customer cust = new Customer(uniqueitem != null ? uniqueitem.getCustomer().getID() : dto.getCustomerID());
		pdCustomer.loadInfo(cust);

		if (!cust.isWearerGarmentsBudget()) {
			return;
		}

		// find the corresponding plpc
		java.sql.Date currentDate = java.sql.Date.valueOf(LocalDate.now());

		ProductListPerCustomer plpc = null;
		if (uniqueitem != null) {
			plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, uniqueitem.getCustomer().getID(),
					uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(), uniqueitem.getFinishingMethod().getID());
		} else {
			plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, dto.getCustomerID(),
					dto.getProductID(), dto.getSizeID(), finmethID);
		}

		if (plpc == null) {
			return;
		}

		long[] wearerActBudget = pdWearerEmployment.getWearerActualBudget(
				uniqueitem != null ? ((UniqueItemNonPool)uniqueitem).getWearerEmployment().getID() : dto.getwEmplID(), currentDate, currentDate);

		WearerBudgetTransaction wbt = new WearerBudgetTransaction(wearerActBudget[0]);

		try {
			pdWearerBudgetTransaction.loadInfo(wbt);
		} catch (Exception e) {
			wbt = new WearerBudgetTransaction(-1);
		}

		// reuse a transaction with origin 8 created today for the same product, otherwise create a new one
		if (wbt.getID() != -1 && (uniqueitem == null || wbt.getProduct() == null || wbt.getProduct().getID() == uniqueitem.getProduct().getID()) &&
				(uniqueitem != null || wbt.getProduct() == null || wbt.getProduct().getID() == dto.getProductID())
				&& wbt.getOrigin() == 8 && (
				ABSDateUtils.compareSQLDates(wbt.getTransactionDate(), currentDate) == 0)) {
			wbt.setBudgetAdjustment(wbt.getBudgetAdjustment() +
					(dto.getQuantity() * plpc.getWearerGarmentsBudgetValue()));
			wbt.setActualBudget(wbt.getActualBudget() + plpc.getWearerGarmentsBudgetValue());

			pdWearerBudgetTransaction.store(wbt);
		} else {
			wbt = new WearerBudgetTransaction();
			wbt.setWearerEmployment(uniqueitem != null ? ((UniqueItemNonPool)uniqueitem).getWearerEmployment()
					: new WearerEmployment(dto.getwEmplID()));
			wbt.setTransactionDate(currentDate);
			wbt.setBudgetAdjustment(dto.getQuantity() * plpc.getWearerGarmentsBudgetValue());
			wbt.setActualBudget((int)(wearerActBudget[1]) + wbt.getBudgetAdjustment());
			wbt.setActualReserved((int)(wearerActBudget[2]));
			wbt.setOrigin((byte) 8);
			wbt.setProduct(uniqueitem != null ? uniqueitem.getProduct() : new Product(dto.getProductID()));

			pdWearerBudgetTransaction.create(wbt);
		}
	}

	public long getTransactionTypeID(boolean issueDirect, boolean withoutWO, String uniqueItemStatusCode) {

		long transactionTypeID;
		if (issueDirect) {
			if (withoutWO) {
				// Issue to Wearer without Work Order
				if (!uniqueItemStatusCode.equals("30")) {
					transactionTypeID = 21L;
				} else {
					transactionTypeID = 31L;
				}
			} else {
				// Issue to Wearer with Work Order
				if (!uniqueItemStatusCode.equals("30")) {
					transactionTypeID = 20L;
				} else {
					transactionTypeID = 30L;
				}
			}
		} else {
			if (withoutWO) {
				// Without Work Order
				if (!uniqueItemStatusCode.equals("30")) {
					transactionTypeID = 23L;
				} else {
					transactionTypeID = 33L;
				}
			} else {
				// With Work Order
				if (!uniqueItemStatusCode.equals("30")) {
					transactionTypeID = 22L;
				} else {
					transactionTypeID = 32L;
				}
			}
		}
		return transactionTypeID;
	}
	
	public EmblemHistory createEmblemHistory(UniqueItem uniqueItem, Customer customer, DistributionPoint distributionPoint,
			WearerEmployment wearerEmployment, UniqueItemEmblem uie, Product product, IssueHistory issueHistory, int status,
			long quantity, StockRoom stockRoom, ReasonCode reasonCode) throws ServerArchipelException {
		EmblemHistory emblemHistory;

		java.sql.Date today = java.sql.Date.valueOf(LocalDate.now());
		Calendar calendar = ABSCalendar.getInstance();
		int year = ABSDateUtils.getYearNumberOfWeek(calendar.getTime());
		int week = ABSDateUtils.getWeekNumber(calendar.getTime());
		int day = ABSDateUtils.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));

		pdReasonCode.loadInfo(reasonCode);

		// Populate emblem history
		emblemHistory = new EmblemHistory();
		emblemHistory.setIssueHistory(issueHistory);
		emblemHistory.setBusinessUnit(getSession().getCurrentBusinessUnit());
		
		if (uniqueItem != null) {
			emblemHistory.setUniqueItemID(uniqueItem.getID());
			emblemHistory.setPrimaryID(uniqueItem.getPrimaryID());
		}

		emblemHistory.setIssueDate(today);
		emblemHistory.setYear(year);
		emblemHistory.setWeek(week);
		emblemHistory.setDay(day);
		if (uie.getProduct() != null){
			emblemHistory.setEmblemProduct(new EmblemProduct(uie.getProduct().getID()));
		} else { // UIE product is null
			emblemHistory.setEmblemProduct(null);
		}
		emblemHistory.setSizeDefinition(uie.getSizeDefinition());
		emblemHistory.setEmblemType(uie.getEmblemType());
		emblemHistory.setEmblemTemplateLine(uie.getEmblemTemplateLineID() != -999 ? new EmblemTemplateLine(uie.getEmblemTemplateLineID()) : null);
		emblemHistory.setQuantity(quantity);

		emblemHistory.setCustomer(customer);
		emblemHistory.setDistributionPoint(distributionPoint);
		emblemHistory.setWearerEmployment(wearerEmployment);
		emblemHistory.setInvoiceHeaderID(-999L);
		emblemHistory.setProduct(product);
		emblemHistory.setWorkstationCode(getSession().getWorkstationCode());
		emblemHistory.setReasonCode(reasonCode);
		emblemHistory.setEmblemCharge(0.0);
		emblemHistory.setCurrency(null);
		emblemHistory.setStockRoom(stockRoom);

    	boolean hasToDiscardChargeOnFirstWearerInvoice = false;
    	if ((this.isPrepAndEmbChargeOn1stInv == 1 || this.isPrepAndEmbChargeOn1stInv == 2) && wearerEmployment != null){    		
    	    boolean checkFirstServiceDate = (isPrepAndEmbChargeOn1stInv == 2);
    		hasToDiscardChargeOnFirstWearerInvoice = pdWearer.hasToDiscardPrepOrEmblemChargeOnFirstWearerInvoice(wearerEmployment.getID(), true, checkFirstServiceDate);
    	}

		if (!reasonCode.isChargeEmblem() || hasToDiscardChargeOnFirstWearerInvoice ) {
			emblemHistory.setStatus(1);
		} else {
			emblemHistory.setStatus(status);
		}
		if (issueHistory != null && issueHistory.getCustomer() != null) {
			emblemHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(emblemHistory.getCustomer().getID(),
					emblemHistory.getProduct().getID(), true, false));
		} else {
			emblemHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(-1, emblemHistory.getProduct().getID(), true, false));
		}

		pdEmblemHistory.create(emblemHistory);

		return emblemHistory;
	}

	/**
	 * Create a new entry in garment sales history.
	 * @throws ServerArchipelException
	 */
	public void createGarmentSalesHistory(UniqueItem uniqueItem, Customer customer, Department  department, DistributionPoint distributionPoint,
			WearerEmployment wearerEmployment, Product product, SizeDefinition size, QualityGrade qualityGrade,
			boolean customerRelated, int quantity, double residualValue, StockRoom stockRoom,
			WorkOrderLine wol, int status, ReasonCode reason) throws ServerArchipelException {
		Timestamp today = Timestamp.valueOf(LocalDateTime.now());
		Calendar calendar = ABSCalendar.getInstance();
		int year = ABSDateUtils.getYearNumberOfWeek(calendar.getTime());
		int week = ABSDateUtils.getWeekNumber(calendar.getTime());
		int day = ABSDateUtils.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));

		GarmentSalesHistory history;
		history = new GarmentSalesHistory();
		history.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
		history.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(customer.getID(), product.getID(), true, false));
		if (history.getInvoiceBusinessUnit() == null) {
			history.setInvoiceBusinessUnit(history.getProcessBusinessUnit());
		}
		history.setCustomer(customer);
		history.setDepartment(department);
		history.setDistributionPoint(distributionPoint);
		history.setWearerEmployment(wearerEmployment);
		history.setProduct(product);
		history.setSizeDefinition(size);
		history.setQualityGrade(qualityGrade);
		history.setUniqueItem(uniqueItem);
		history.setSalesdate(today);
		history.setCustomerRelated(customerRelated);
		history.setStatus(status);
		history.setYear(year);
		history.setWeek(week);
		history.setDay(day);
		history.setQuantity(quantity);

		if (uniqueItem != null) {
			history.setPrimaryID(uniqueItem.getPrimaryID());
		}

		history.setResValPercentage(residualValue);
		history.setStockRoom(stockRoom);
		history.setWorkOrderLine(wol);

		// add price info from the work order line when the origin of the work order is 6
		if (wol != null && wol.getWorkOrder().getOrigin() == 6) {

			// get the currency from the customer
			if (customer.getCurrency() == null) {
				Customer c = new Customer(customer.getID());
				pdCustomer.loadInfo(c);
				pdCurrency.loadInfo(c.getCurrency());
				customer.setCurrency(c.getCurrency());
			}
			if (customer.getCurrency().getCode() == null) {
				pdCurrency.loadInfo(customer.getCurrency());
			}

			history.setSalesPrice(wol.getSalesPrice());
			history.setDiscountPercentage(wol.getDiscount());
			history.setAmount(ABSNumberUtils.round(history.getQuantity() *
					wol.getSalesPrice() * (100.0 - wol.getDiscount()) / 100.0,
					customer.getCurrency().getInvoiceAmountDecimals()));
			history.setCurrency(customer.getCurrency());
			if (hasTradeSalesWearer() && wol.getWorkOrder() != null &&
					wol.getWorkOrder().isSalesWearers()) {
				history.setSalesWearer(wol.getSalesWearer());
			}
		}
		if (reason != null && reason.getID() > 0) {
			history.setReasonCode(reason);
		}
		pdGarmentSalesHistory.create(history);
	}

}
