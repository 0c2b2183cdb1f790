package obvatia.bl.contract;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeBillGroupPerProdGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDGeneralRentPrice;
import obvatia.dal.customer.PDGeneralReplacementPrice;
import obvatia.dal.customer.PDGeneralSalesPrice;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.product.PDSizeBillGroupPerProdGroup;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDWearer pdWearer;
	private PDUniqueItemRoute pdUniqueItemRoute;
	private PDCustomerActivities pdCustomerActivities;
	private PDSizeBillGroupPerProdGroup pdSizeBillGroupPerProdGroup;
	private PDProductGroup pdProductGroup;
	private PDGeneralRentPrice pdGeneralRentPrice;
	private PDGeneralSalesPrice pdGeneralSalesPrice;
	private PDGeneralReplacementPrice pdGeneralReplacementPrice;

	/**
	 * Returns the customer's product-list entry for product, size and finishing method on the
	 * given date, with price types 1, 2, 3, 4 and 9 filled in where still empty. Returns null when
	 * no entry exists and getDummy is false.
	 */
	public ProductListPerCustomer getProductListPerCustomerAndActivePrices(long customerID,
			long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean getDummy) throws ServerArchipelException {

		PricesPDHelper pdPrices = this.getPricesPDHelper();
		ProductListPerCustomer productListPerCustomer = pdProductListPerCustomer.getProductListPerCustomer(
				date, customerID, productID, sizeDefinitionID, finishingMethodID);
		if (productListPerCustomer == null && getDummy) {			
			productListPerCustomer = new ProductListPerCustomer();
			productListPerCustomer.setCustomerID(customerID);
			productListPerCustomer.setProduct(new Product(productID));
			productListPerCustomer.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
			productListPerCustomer.setFinishingMethod(new FinishingMethod(finishingMethodID));
			productListPerCustomer.setBillingMethod(3);
		} 
		
		if (productListPerCustomer != null) {

			// Price type 1 is looked up with the wash COG price kept separate, and the flag is
			// reset right after because the helper is reused for the other price types. If
			// findPrice or findDiscount throws, the flag stays true.
			if (productListPerCustomer.getCurrentPrice(1) == null) {
				pdPrices.setWashCOGPriceSeparate(true);
				productListPerCustomer.setCurrentPrice(1, pdPrices.findPrice(1, productListPerCustomer, date, false));
				productListPerCustomer.setCurrentDiscount(1, pdPrices.findDiscount(1, productListPerCustomer, date));
				pdPrices.setWashCOGPriceSeparate(false);
			}

			// When special-size charging applies, prices 2, 3 and 4 are always looked up again,
			// even if already set, and their discounts are left as they were.
			boolean shouldChargeSpecialRentPrice = pdPrices.hasChargeSpecialSize() && pdPrices.shouldChargeSpecialRentPrice(customerID);
			if (shouldChargeSpecialRentPrice) {
				//If the customer should be charged based on the original size ID
				//then this size ID should be used to select the applicable price in the pricelist of the used sizeDefinition
				ProductListPerCustomer plpcCopy = (ProductListPerCustomer) productListPerCustomer.makeCopy();
				// The lookup runs on a copy carrying the size ID that was passed in, so the
				// entry's own size definition stays unchanged and only the price is taken over.
				plpcCopy.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
				productListPerCustomer.setCurrentPrice(2, pdPrices.findPrice(2, plpcCopy, date, false));
			} else if (productListPerCustomer.getCurrentPrice(2) == null) {
				productListPerCustomer.setCurrentPrice(2, pdPrices.findPrice(2, productListPerCustomer, date, false));
				productListPerCustomer.setCurrentDiscount(2, pdPrices.findDiscount(2, productListPerCustomer, date));
			}

			boolean shouldChargeSpecialReplacementPrice = pdPrices.hasChargeSpecialSize() && pdPrices.shouldChargeSpecialReplacementPrice(customerID);
			if (shouldChargeSpecialReplacementPrice) {
				//If the customer should be charged based on the original size ID
				//then this size ID should be used to select the applicable price in the pricelist of the used sizeDefinition
				ProductListPerCustomer plpcCopy = (ProductListPerCustomer) productListPerCustomer.makeCopy();
				plpcCopy.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
				productListPerCustomer.setCurrentPrice(3, pdPrices.findPrice(3, plpcCopy, date, false));
			} else if (productListPerCustomer.getCurrentPrice(3) == null) {
				productListPerCustomer.setCurrentPrice(3, pdPrices.findPrice(3, productListPerCustomer, date, false));
				productListPerCustomer.setCurrentDiscount(3, pdPrices.findDiscount(3, productListPerCustomer, date));
			}

			boolean shouldChargeSpecialSalesPrice = pdPrices.hasChargeSpecialSize() && pdPrices.shouldChargeSpecialSalesPrice(customerID);
			if (shouldChargeSpecialSalesPrice) {
				//If the customer should be charged based on the original size ID
				//then this size ID should be used to select the applicable price in the pricelist of the used sizeDefinition
				ProductListPerCustomer plpcCopy = (ProductListPerCustomer) productListPerCustomer.makeCopy();
				plpcCopy.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
				productListPerCustomer.setCurrentPrice(4, pdPrices.findPrice(4, plpcCopy, date, false));
			} else if (productListPerCustomer.getCurrentPrice(4) == null) {
				productListPerCustomer.setCurrentPrice(4, pdPrices.findPrice(4, productListPerCustomer, date, false));
				productListPerCustomer.setCurrentDiscount(4, pdPrices.findDiscount(4, productListPerCustomer, date));
			}

			// Price type 9 is filled in without a discount.
			if (productListPerCustomer.getCurrentPrice(9) == null) {
				productListPerCustomer.setCurrentPrice(9, pdPrices.findPrice(9, productListPerCustomer, date, false));
			}
		}

		return productListPerCustomer;
	}

	/**
	 * Looks up one price for any persistent object. The wash COG flag is set and not reset here,
	 * so it stays on the helper this call returned.
	 */
	public GenericPrice findPrice(int priceType, PersistentObject po, Date date) throws ServerArchipelException {
		PricesPDHelper pdPrices = this.getPricesPDHelper();
		pdPrices.setWashCOGPriceSeparate(true);
		return pdPrices.findPrice(priceType, po, date, false);
	}
	
	/**
	 * Builds the planned out date, route and stop for a wearer's next delivery. Delivery
	 * determination 0 uses the delivery scheme; any other value uses the unique-item route
	 * determination for a plant. IDs not found are left unset or given as -1.
	 */
	public DTODeliveryDateWithRouteStop getNextDeliveryDateWithRouteStopFromWearer(
			long ldate, long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, long wearerID, long plpcID, boolean useCustomerPlantWhenNoPlpc) throws ServerArchipelException {

		Date date = ABSDateUtils.fromLongToDate(ldate);

		// The wearer's delivery point of employment is used for both ways of determining delivery.
		long deliveryPointID = pdWearer.getDeliveryPointOfEmployment(wearerID, 1); 
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null);
		int deliveryDetermination = scanProcedures.getDeliveryDetermination();

		DTODeliveryDateWithRouteStop dtoDeliveryDateWithRouteStop = new DTODeliveryDateWithRouteStop();

		if (deliveryDetermination == 0) { // Calculate the next delivery date with its route stop

			dtoDeliveryDateWithRouteStop.setLplannedOutDate(
					ABSDateUtils.fromDateToLong(getNextDeliveryDateWithRouteStop(
							date, 
							customerID, 
							departmentID, 
							typeOfMerchandise, 
							checkNonBusinessDays, 
							deliveryPointID)));

			DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
			RouteStop rs = deliverySchemesProcedures.getNextRouteStopForCustomer(
					date, customerID, departmentID, 2, true, deliveryPointID);

			// no route stop for the delivery point: retry without a specific delivery point
			if (rs == null) {
				// -2 is passed as the delivery point for the retry.
				rs = deliverySchemesProcedures.getNextRouteStopForCustomer(
						date, customerID, departmentID, 2, true, -2L);
			}

			if (rs != null) {
				dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(rs.getStopNumber());
				if (rs.getRoute() != null && rs.getRoute().getID() > 0) {
					dtoDeliveryDateWithRouteStop.setPlannedOutRouteID(rs.getRoute().getID());
					// The route and stop numbers are read through their IDs. The stop number set
					// from the route stop above is overwritten whenever a stop ID is present.
					long plannedOutRouteNumber = HelperService.getIDByCode("ROUTE", "ROUTE_ID", "ROUTENUMBER", Long.valueOf(rs.getRoute().getID()));
					dtoDeliveryDateWithRouteStop.setPlannedOutRouteNumber(plannedOutRouteNumber);
				}
				if (rs.getStopID() > 0) {
					dtoDeliveryDateWithRouteStop.setPlannedOutStopID(rs.getStopID());
					long plannedOutRouteStop = HelperService.getIDByCode("STOP", "STOP_ID", "STOPNUMBER", Long.valueOf(rs.getStopID()));
					dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(plannedOutRouteStop);
				}
			}

			// -1 marks that no route stop was found.
			dtoDeliveryDateWithRouteStop.setRouteStopID(rs != null ? rs.getID() : -1L);

		} else {

			long plantID = -1L;
			// The customer's plant is used only when that option is on and no product-list entry
			// is given; otherwise the entry's plant is used, even for an ID of -1.
			if (useCustomerPlantWhenNoPlpc && plpcID == -1L) {
				plantID = pdCustomerActivities.getPlantIDForProcessingBUForCustomer(customerID);
			} else {
				plantID = pdCustomerActivities.getPlantIDForProcessingBUForPLPC(plpcID);
			}

			// When no plant is found (-1), the plant of the session's current business unit is
			// used.
			UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteClean(
					plantID != -1L ? plantID : getSession().getCurrentBusinessUnit().getPlant().getID(),
							customerID, deliveryPointID, departmentID, typeOfMerchandise, date, -1L, -1L, "N", false);

			if (uniqueitemroute.getPlannedOutDate() != null) {
				dtoDeliveryDateWithRouteStop.setLplannedOutDate(ABSDateUtils.fromDateToLong(uniqueitemroute.getPlannedOutDate()));
			}

			if (uniqueitemroute.getPlannedOutRoute() != null && uniqueitemroute.getPlannedOutRoute().getID() > 0) {
				dtoDeliveryDateWithRouteStop.setPlannedOutRouteID(uniqueitemroute.getPlannedOutRoute().getID());
				long plannedOutRouteNumber = HelperService.getIDByCode("ROUTE", "ROUTE_ID", "ROUTENUMBER", Long.valueOf(uniqueitemroute.getPlannedOutRoute().getID()));
				dtoDeliveryDateWithRouteStop.setPlannedOutRouteNumber(plannedOutRouteNumber);
			}

			if (uniqueitemroute.getLastOutStop() != null) {
				dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(uniqueitemroute.getLastOutStop().getStopNumber());
				if (uniqueitemroute.getLastOutStop().getID() > 0) {
					dtoDeliveryDateWithRouteStop.setPlannedOutStopID(uniqueitemroute.getLastOutStop().getID());
					long plannedOutRouteStop = HelperService.getIDByCode("STOP", "STOP_ID", "STOPNUMBER", Long.valueOf(uniqueitemroute.getLastOutStop().getID()));
					dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(plannedOutRouteStop);
				}
			}
			dtoDeliveryDateWithRouteStop.setRouteStopID(uniqueitemroute.getPlannedOutRS() != null ? uniqueitemroute.getPlannedOutRS().getID() : -1L);
		}
		return dtoDeliveryDateWithRouteStop;
	}

	/**
	 * Synchronized and static, so callers share one lock while building a unique log file name.
	 * The folder is created if needed, but the file itself is not created here.
	 */
	public synchronized static File createLogFile(String fileName, String directoryName) {
		String logMask = ABSFileUtils.getUniqueMaskForLogFile();
		fileName += "_" + logMask + ".log";
		String folder = null;
		// When no log folder is configured, directoryName is taken as it stands, relative to the
		// working directory.
		if (ABSFolders.getInstance().getLogFolder().length() > 0) {
			folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + directoryName;
		} else {
			folder = directoryName;
		}
		HelperTools.makeFolder(folder);
		return new File(folder, fileName);
	}
	
	/**
	 * Returns a new sorted list and leaves the argument unchanged. The comparison fails if a
	 * product or its code is null.
	 */
	public ArrayList<ProductListPerCustomer> sortByProductCodes(ArrayList<ProductListPerCustomer> products) {
		// sort by productCode
		products = products.stream()
				.sorted((p1,p2) -> p1.getProduct().getCode().compareTo(p2.getProduct().getCode()))
				.collect(Collectors.toCollection(ArrayList::new));
		return products;
	}
	
	/**
	 * Sorts the given list in place by ascending count sequence.
	 */
	public void sortbyPlpdCountSequence(ArrayList <StandardDeliveryLine> standardDeliveryLines) {
		// sort by count sequence
		standardDeliveryLines.sort((p1,p2) -> Integer.valueOf(p1.getProductListPerDistrPoint().getCountSequence())
				.compareTo(Integer.valueOf(p2.getProductListPerDistrPoint().getCountSequence())));
	}

	/**
	 * The message always goes to the progress listener, so proxyPL must not be null. A failed file
	 * write is only logged, so the caller goes on.
	 */
	public void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message) {
		proxyPL.setMessage(message);
		if (fw != null) {
			try {
				// CRLF is written on every platform.
				fw.write(message + "\r\n");
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
			}
		}
	}

	public void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logFile, String message) {
		proxyPL.setMessage(message);
		if (logFile != null) {
			try {
				// 1 is the message level used for normal lines, and 3 is used for errors below.
				logFile.addMessageLinePlusNewLine(message, 1);
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
			} 
		}
	}

	/**
	 * Unlike showMessage, the progress listener may be null here.
	 */
	public void showErrorMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logFile, String message) {
		if (proxyPL != null) {
			proxyPL.setErrorMessage(message);
		}
		if (logFile != null) {
			try {
				logFile.addMessageLinePlusNewLine(message, 3);
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
			} 
		}
	}

	/**
	 * Stores one extra rent price per size billing group of the product's group, raised by that
	 * group's surcharge percentage. The price passed in is left unchanged. No rows are stored when
	 * the group has no size billing groups.
	 */
	public void createSpecialGeneralRentPrices(GeneralRentPrice generalRentPrice) throws ServerArchipelException{
		// Retrieve size bill groups with surcharge pricing per product group for main product ID 
		ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(generalRentPrice.getProduct().getID());
		List<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
		for (SizeBillGroupPerProdGroup  sizeBillGroupPerPG : sizeBillGroupPerPGList){
			// create a copy
			GeneralRentPrice generalRentPriceSpecial = (GeneralRentPrice) generalRentPrice.makeCopy();
			generalRentPriceSpecial.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
			//set the price additional with the surcharge percentage and set the size billing group
			double price = generalRentPriceSpecial.getPrice();
			// For example, a price of 20.0 with a surcharge of 15 gives 20.0 * 115 / 100.0 = 23.0.
			// A negative percentage lowers the price.
			generalRentPriceSpecial.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100.0);
			pdGeneralRentPrice.create(generalRentPriceSpecial);		
		}
	}

	public void createSpecialGeneralSalesPrices(GeneralSalesPrice generalSalesPrice) throws ServerArchipelException {
		// Retrieve size bill groups with surcharge pricing per product group for main product ID 
		ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(generalSalesPrice.getProduct().getID());
		List<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
		for (SizeBillGroupPerProdGroup  sizeBillGroupPerPG : sizeBillGroupPerPGList){
			// create a copy
			GeneralSalesPrice generalSalesPriceSpecial = (GeneralSalesPrice) generalSalesPrice.makeCopy();
			generalSalesPriceSpecial.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
			//set the price additional with the surcharge percentage and set the size billing group
			double price = generalSalesPriceSpecial.getPrice();
			generalSalesPriceSpecial.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100.0);
			pdGeneralSalesPrice.create(generalSalesPriceSpecial);		
		}
	}

	public void createSpecialGeneralReplacementPrices(GeneralReplacementPrice generalReplacementPrice) throws ServerArchipelException {
		// Retrieve size bill groups with surcharge pricing per product group for main product ID 
		ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(generalReplacementPrice.getProduct().getID());
		List<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
		for (SizeBillGroupPerProdGroup  sizeBillGroupPerPG : sizeBillGroupPerPGList){
			// create a copy
			GeneralReplacementPrice generalReplacementPriceSpecial = (GeneralReplacementPrice) generalReplacementPrice.makeCopy();
			generalReplacementPriceSpecial.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
			//set the price additional with the surcharge percentage and set the size billing group
			double price = generalReplacementPriceSpecial.getPrice();
			generalReplacementPriceSpecial.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100.0);
			pdGeneralReplacementPrice.create(generalReplacementPriceSpecial);		
		}
	}	

	/**
	 * Creates the size-surcharge prices for a general price list, but only when the
	 * charge-special-size module is active and the list belongs to a contract that uses product
	 * size surcharge pricing. Lists without a contract price list are skipped.
	 */
	public void createSpecialSizePrices(GeneralPriceList gpl) throws ServerArchipelException {
		int ssSizeSpecialChargeOptions = 0;
		// If the setting cannot be read, it is logged and 0 is used, so the option check below
		// then decides with 0.
		try {
			ssSizeSpecialChargeOptions = systemSettingsAndModulesMgr.getIntSettingValue("SIZESPECIALCHARGEOPTIONS"); 
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			ssSizeSpecialChargeOptions = 0;
		}
		
		boolean contractUsesProdSizeSurchargePricing = gpl.getContractPriceList() != null ?
				gpl.getContractPriceList().getContract().isUseProdSizeSurchargePricing() : false;

		if (hasModuleChargeSpecialSize() && contractUsesProdSizeSurchargePricing) {
			// 2 = rent, 3 = replacement, 4 = sales price
			switch (gpl.getPriceType()) {
			case 2: 
				createSpecialSizeRentPrice(gpl, ssSizeSpecialChargeOptions);
				break;

			case 3:
				createSpecialSizeReplacementPrice(gpl, ssSizeSpecialChargeOptions);
				break;

			case 4:
				createSpecialSizeSalesPrice(gpl, ssSizeSpecialChargeOptions);
				break;

			// Other price types get no special size prices.
			default:
				break;
			}
		}						
	}

	private void createSpecialSizeRentPrice(GeneralPriceList gpl, int ssSizeSpecialChargeOptions) throws ServerArchipelException {
		// Only when the system setting turns on special size charging for rent prices.
		if (PriceTypeBySSChargeSpecialSize.isForRentPrice(ssSizeSpecialChargeOptions)) {
			List<GeneralRentPrice> priceStarRentList = getStarGeneralRentPrices(gpl, gpl.getPriceLines());
			if (!priceStarRentList.isEmpty()) {
				for (GeneralRentPrice priceStar : priceStarRentList) {
					createSpecialGeneralRentPrices(priceStar);
				}
			}
		}
	}

	private void createSpecialSizeReplacementPrice(GeneralPriceList gpl, int ssSizeSpecialChargeOptions) throws ServerArchipelException {		
		if (PriceTypeBySSChargeSpecialSize.isForReplacementPrice(ssSizeSpecialChargeOptions)) {
			List<GeneralReplacementPrice> priceStarReplList = getStarGeneralReplacementPrices(gpl, gpl.getPriceLines());
			if (!priceStarReplList.isEmpty()) {
				for (GeneralReplacementPrice priceStar : priceStarReplList) {
					createSpecialGeneralReplacementPrices(priceStar);
				}
			}
		}
	}
}
