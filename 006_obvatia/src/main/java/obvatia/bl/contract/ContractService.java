/*
 * Business logic for customer product lists (PLPC), their per-distribution-point lines and
 * standard delivery lines, plus delivery-date lookup, price lookup, special-size surcharge prices,
 * contract compliancy checks and the contract lifecycle (create, update, terminate, extend,
 * reactivate). Most public methods read or write through the persistence delegates held in the
 * fields and read module switches and system settings through systemSettingsAndModulesMgr, so the
 * same call can do more or less work depending on the licence. Contract changes made on a primary
 * contract are repeated for each secondary contract returned by the primary-to-secondary link
 * delegate. Long-running jobs report progress through a ProxyCallbackProgressListener and a
 * ScheduledProcessLogFile and catch their errors at the top.
 */
package obvatia.bl.contract;
import obvatia.bl.AmountPerDay;
import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericService;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ProductService;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.billing.PDRouteAssistantTransaction;
import obvatia.dal.billing.PDSoilTicketLine;
import obvatia.dal.billing.PDSpecialCharge;
import obvatia.dal.billing.PDStop;
import obvatia.dal.billing.bm6.PDPLPCBM6;
import obvatia.dal.contract.PDCompliancyGroupAttributes;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractAmendment;
import obvatia.dal.contract.PDContractAttribute;
import obvatia.dal.contract.PDContractBillingComments;
import obvatia.dal.contract.PDContractCompliancy;
import obvatia.dal.contract.PDContractComponentBgProtection;
import obvatia.dal.contract.PDContractComponentBilling;
import obvatia.dal.contract.PDContractComponentGrmCharges;
import obvatia.dal.contract.PDContractComponentGrmSettings;
import obvatia.dal.contract.PDContractComponentMisc;
import obvatia.dal.contract.PDContractComponentNonGrmCharges;
import obvatia.dal.contract.PDContractComponentPayment;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractCustomerGainLoss;
import obvatia.dal.contract.PDContractDiscountList;
import obvatia.dal.contract.PDContractEmbTemp;
import obvatia.dal.contract.PDContractPOCustomer;
import obvatia.dal.contract.PDContractPrice;
import obvatia.dal.contract.PDContractPriceList;
import obvatia.dal.contract.PDContractPrimaryToSecLink;
import obvatia.dal.contract.PDContractProduct;
import obvatia.dal.contract.PDContractProductAddBilling;
import obvatia.dal.contract.PDContractProductBgProtection;
import obvatia.dal.contract.PDContractProductBilling;
import obvatia.dal.contract.PDContractProductImageCare;
import obvatia.dal.contract.PDContractProductMiscellaneous;
import obvatia.dal.contract.PDContractProductOrderDelivery;
import obvatia.dal.contract.PDContractProductPLPC;
import obvatia.dal.contract.PDContractProductPricing;
import obvatia.dal.contract.PDContractPurchaseOrder;
import obvatia.dal.contract.PDContractSpecialCharge;
import obvatia.dal.contract.PDContractStdInventory;
import obvatia.dal.contract.PDContractsPerCustomer;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDAutoSoilQuantity;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerCostReportPrice;
import obvatia.dal.customer.PDCustomerRentDiscount;
import obvatia.dal.customer.PDCustomerRentPrice;
import obvatia.dal.customer.PDCustomerWashDiscount;
import obvatia.dal.customer.PDCustomerWashPrice;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDGeneralPriceList;
import obvatia.dal.customer.PDGeneralRentPrice;
import obvatia.dal.customer.PDGeneralReplacementPrice;
import obvatia.dal.customer.PDGeneralSalesPrice;
import obvatia.dal.customer.PDGeneralWashPrice;
import obvatia.dal.customer.PDMatOrderingInfo;
import obvatia.dal.customer.PDPlantsPerRSContract;
import obvatia.dal.customer.PDPriceListPerCustomer;
import obvatia.dal.customer.PDProductConversion;
import obvatia.dal.customer.PDProductConversionFM;
import obvatia.dal.customer.PDProductConversionLine;
import obvatia.dal.customer.PDProductGroupPerCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDResidualValueScheme;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDInternetOrder;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDCustomerGarmentDispenser;
import obvatia.dal.garment.PDGDTransaction;
import obvatia.dal.garment.PDGarmentDispenser;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerFunction;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.plant.PDCostPriceList;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeBillGroupPerProdGroup;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.product.PDSizeType;
import obvatia.dal.pwb.PDClientProdFinishingMethod;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductSize;
import obvatia.dto.DTONumber;
import obvatia.dto.contract.DTOContractInfoForPLPC;
import obvatia.util.ExceptionHandler;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerCostReportPrice;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.scan.DTORouteVisitDate;
import obvatia.bl.scan.RecalculateEndDateForRentProcedures;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.MBYOProcessing;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.LostBusiness;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.callback.CallbackObject;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import obvatia.bl.HelperService;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeBillGroupPerProdGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.HelperTools;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.stream.Collectors;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.util.ABSResourceBundle;
import obvatia.dto.contract.DTOCompliantForChargePercentages;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.exceptions.NoDataFoundException;
import java.util.HashMap;
import java.util.Map;
import obvatia.dto.contract.DTOProductAttributeCompliancyStatus;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import java.util.Collections;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PersistenceDelegate;
import obvatia.dto.contract.DTOCompliancyProductAttributes;
import java.util.Hashtable;
import obvatia.bl.POUpdateInfo;
import java.text.MessageFormat;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.GeneralPriceListException;
import obvatia.util.ProcessCancelledException;
import obvatia.bl.applicationaccess.systemsettingvalues.PriceControlAccess;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.dto.DTONumberBoolean;
import obvatia.dto.contract.DTOContractPriceList;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Spring service bean. The session, resource bundles and the genericLoad, genericStore,
 * genericCreate and genericRemoveAll helpers used below are not declared in this class, so they
 * come from GenericService or above.
 */
@Service
public class ContractService extends GenericService
{
	/**
	 * Data-access delegates, one per entity kind; the methods below call them to load, store,
	 * create and bulk-update rows.
	 */
	private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDInternetOrder pdInternetOrder;
	private PDCustomer pdCustomer;
	private PDProduct pdProduct;
	private PDPlant pdPlant;
	private PDSizeType pdSizeType;
	private PDDistributionPoint pdDistributionPoint;
		
	private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	private PDStandardDeliveryLine pdStandardDeliveryLine;
	private PDRouteAssistantTransaction pdRouteAssistantTransaction; //needed for call to pdRouteAssistantTransaction.updateRouteAssistantTransaction(..)
	
	private PDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	private PDGarmentDispenser pdGarmentDispenser;
	private PDGDTransaction pdGDTransaction;
	private PDMatOrderingInfo pdMatOrderingInfo;
	private PDSizeDefinition pdSizeDefinition;
	private PDProductSize pdProductSize;
	private PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	private PDProductGroupPerCustomer pdProductGroupPerCustomer;
	private PDContractsPerCustomer pdContractsPerCustomer;
	private PDWearer pdWearer;
	private PDUniqueItem pdUniqueItem;
	private PDWearerInventory pdWearerInventory;
	private PDStop pdStop;
	private PDRouteStop pdRouteStop;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDRoute pdRoute;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDUniqueItemRoute pdUniqueItemRoute;
	private PDCustomerActivities pdCustomerActivities;
	
	private PDSizeBillGroupPerProdGroup pdSizeBillGroupPerProdGroup;	
	private PDProductGroup pdProductGroup;
	private PDGeneralRentPrice pdGeneralRentPrice;
	private PDGeneralSalesPrice pdGeneralSalesPrice;
	private PDGeneralReplacementPrice pdGeneralReplacementPrice;
	private PDGeneralWashPrice pdGeneralWashPrice;
	private PDProductConversion pdProductConversion;
	
	private PDCustomerResidentialSettings pdCustomerResidentialSettings;	
	private PDClientProdFinishingMethod pdClientProdFinishingMethod;	
	
	private PDGeneralPriceList pdGeneralPriceList;
	private PDSizeBillingGroup pdSizeBillingGroup;
	
	/**
	 * Used to find the default size billing group for a product size and to list a product's sizes
	 * without the "*" size.
	 */
	private ProductService productService;
	private PDContractAttribute pdContractAttribute;
	private PDContractProduct pdContractProduct;
	private PDContractDiscountList pdContractDiscountList;
	private PDContractProductAddBilling pdContractProductAddBilling;
	private PDContractProductBilling pdContractProductBilling;
	private PDContractCompliancy pdContractCompliancy;
	private PDContractCustomer pdContractCustomer;
	private PDContractProductPLPC pdContractProductPLPC;
	private PDCompliancyGroupAttributes pdCompliancyGroupAttributes;
	private PDContractProductOrderDelivery pdContractProductOrderDelivery;
	private PDContractProductMiscellaneous pdContractProductMiscellaneous;
	private PDContractProductBgProtection pdContractProductBgProtection;
	private PDContractProductImageCare pdContractProductImageCare;
	private PDAddress pdAddress;
	private PDStatus pdStatus;
	private PDContract pdContract;
	private PDContractAmendment pdContractAmendment;
	private PDContractPurchaseOrder pdContractPurchaseOrder;
	private PDPlantsPerRSContract pdPlantsPerRSContract;
	private PDContractComponentGrmCharges pdContractComponentGrmCharges;
	private PDContractComponentNonGrmCharges pdContractComponentNonGrmCharges;
	private PDContractComponentGrmSettings pdContractComponentGrmSettings;
	private PDContractComponentPayment pdContractComponentPayment;
	private PDContractComponentBilling pdContractComponentBilling;
	private PDContractBillingComments pdContractBillingComments;
	private PDContractComponentBgProtection pdContractComponentBgProtection;
	private PDContractComponentMisc pdContractComponentMisc;
	private PDContractPrimaryToSecLink pdContractPrimaryToSecLink;
	private PDContractPrice pdContractPrice;
	private PDCustomerCostReportPrice pdCustomerReportPrice;
	private PDProductConversionLine pdProductConversionLine;
	private PDDeliveryVariations pdDeliveryVariations;
	private PDProductConversionFM pdProductConversionFM;
	private PDCustomerRentPrice pdCustomerRentPrice;
	private PDCustomerWashPrice pdCustomerWashPrice;
	private PDCustomerRentDiscount pdCustomerRentDiscount;
	private PDCustomerWashDiscount pdCustomerWashDiscount;
	private PDWorkOrderLine pdWorkOrderLine	;	
	private PDSoilTicketLine pdSoilTicketLine;	
	private PDPriceListPerCustomer pdPriceListPerCustomer;	
	private PDContractEmbTemp pdContractEmbTemp;	
	private PDContractProductPricing pdContractProductPricing;	
	private PDContractPOCustomer pdContractPOCustomer;
	private PDContractSpecialCharge pdContractSpecialCharge;
	private PDSpecialCharge pdSpecialCharge;
	private PDCustomerSpecialCharge pdCustomerSpecialCharge;
	private PDPLPCBM6 pdPLPCBM6;
	private PDContractCustomerGainLoss pdContractCustomerGainLoss;


	/**
	 * Used to look up status IDs by group and code and to read auto flags.
	 */
	private AppServerCache appServerCache;
	/**
	 * Read only for the company short name, which decides whether the residual-value end-date
	 * recalculation runs on PLPC update.
	 */
	private DatabaseSettingsCache databaseSettingsCache;
	/**
	 * Gives module licence checks and integer, boolean and per-plant system setting values used
	 * all through this class.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDContractStdInventory pdContractStdInventory;
	private PDWearerFunction pdWearerFunction;
	private PDNonUniqueItem pdNonUniqueItem;
	private PDCostPriceList pdCostPriceList;
	private PDAutoSoilQuantity pdAutoSoilQuantity;
	private PDContractPriceList pdContractPriceList;
	private PDResidualValueScheme pdResidualValueScheme;

	/**
	 * Same as the three-argument form, with duplicate-key errors on the delivery lines swallowed
	 * and no route assistant transaction to update (-1 fails the later "greater than 0" test).
	 */
	public long addStandardDeliveryLine(StandardDeliveryLine sdl) throws ServerArchipelException
	{
		return addStandardDeliveryLine(sdl, true, -1);
	}
	
	
	/**
	 * Same as the three-argument form with no route assistant transaction; -1 skips that update.
	 */
	public long addStandardDeliveryLine(StandardDeliveryLine sdl, boolean logUniqueConstrainedException) throws ServerArchipelException
	{
		return addStandardDeliveryLine(sdl, logUniqueConstrainedException, -1);
	}
	
	/**
	 * Makes sure the product-per-distribution-point row exists, creates the delivery line and its
	 * related lines, adds lines to matching unprocessed internet orders and finally updates the
	 * route assistant transaction. Returns the ID the line holds after creation.
	 */
	public long addStandardDeliveryLine(StandardDeliveryLine sdl, boolean logUniqueConstrainedException, long routeAssistantTransaction_ID) throws ServerArchipelException
	{
		//First check if the same ProductListPerDistrPoint already exists (you can have multiple StandardDeliveryLines per ProductListPerDistrPoint)
		long plpdpID = pdProductListPerDistributionPoint.getPLPDPID(sdl.getProductListPerDistrPoint().getDistributionPoint().getID(), sdl.getProductListPerDistrPoint().getProduct().getID(), sdl.getProductListPerDistrPoint().getSizeDefinition().getID(), sdl.getProductListPerDistrPoint().getFinishingMethod().getID());
		if ( plpdpID > 0 )
		{
			//if so, use the existing PLPDP.ID to create the StandardDeliveryLine
			sdl.getProductListPerDistrPoint().setID(plpdpID);
			ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint( plpdpID );
			// The stored copy is loaded only so the two settings below can be carried over; every
			// other field is taken from the incoming object.
			pdProductListPerDistributionPoint.loadInfo(plpdp);
			sdl.getProductListPerDistrPoint().setAdjustCircInventory(plpdp.getAdjustCircInventory()); //retain original setting of AdjustCircInventory
			sdl.getProductListPerDistrPoint().setCountSequence(plpdp.getCountSequence()); //retain original sequence number
			// Saves the incoming PLPDP over the existing row, now carrying the original
			// circulating-inventory flag and count sequence.
			pdProductListPerDistributionPoint.store( sdl.getProductListPerDistrPoint() );
		}
		else
		{
			//set max sequence number + 1 on new ProductListPerDistributionPoint instance
			int seq = pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(sdl.getProductListPerDistrPoint().getDistributionPoint().getID()) + 1;
			sdl.getProductListPerDistrPoint().setCountSequence((short)seq);
			pdProductListPerDistributionPoint.create( sdl.getProductListPerDistrPoint() );
			// Rental quantity adjustments and on-site inventories are stored only when the PLPDP
			// is new; an existing PLPDP keeps the ones it already has.
			pdRentalQuantityAdjustment.storeAllForProductListPerDistribPoint( sdl.getProductListPerDistrPoint().getAllRentalQuantitiesAdjustment(), sdl.getProductListPerDistrPoint().getID() );
			pdOnSiteInventoryAdjustment.storeAllForProductListPerDistribPoint( sdl.getProductListPerDistrPoint().getAllOnSiteInventories(), sdl.getProductListPerDistrPoint().getID() );
		}
		// When the flag is true a duplicate-key failure on the line is caught and ignored; when
		// false the UniqueConstrainedException reaches the caller.
		if (logUniqueConstrainedException){
			try {
				pdStandardDeliveryLine.create(sdl, logUniqueConstrainedException);	
			}
			catch (UniqueConstrainedException e){
				//duplicate line is ignored
			}
		}
		else{
			pdStandardDeliveryLine.create(sdl, logUniqueConstrainedException);
		}
		
		// Related lines take the main line's PLPDP, PLPC ID, standard delivery and active period,
		// so they share its key parts and validity before they are created.
		if ( sdl.getAllRelatedLines() != null )
		{
			Iterator<StandardDeliveryLine> it = sdl.getAllRelatedLines().iterator();
			while ( it.hasNext() )
			{
				StandardDeliveryLine sdl1 = it.next();								
				sdl1.setProductListPerDistrPoint(sdl.getProductListPerDistrPoint());
				sdl1.setProductListPerCustomerID(sdl.getProductListPerCustomerID());
				sdl1.setStandardDelivery(sdl.getStandardDelivery());
				sdl1.setDateActive(sdl.getDateActive());
				sdl1.setDateInactive(sdl.getDateInactive());
				if (logUniqueConstrainedException){
					try {
						pdStandardDeliveryLine.create(sdl1, logUniqueConstrainedException);
					} catch (UniqueConstrainedException e) {
						//duplicate line is ignored
					}
				}
				else{
					pdStandardDeliveryLine.create(sdl1, logUniqueConstrainedException);
				}
			}
		}

		// check for unprocessed internet orders for this distrpoint  
		sdl.setSeason(null);
		// Only orders that are not yet processed for this distribution point are considered; each
		// one that falls in the line's active period gets one new order line.
		ArrayList<InternetOrder> internetOrders = pdInternetOrder.getNotProcessedForDistrPoint( sdl.getProductListPerDistrPoint().getDistributionPoint().getID() );
		if ( internetOrders!=null && !internetOrders.isEmpty() )
		{
			Iterator<InternetOrder> it = internetOrders.iterator();
			// -1 marks "customer language not loaded yet"; it is filled from the first matching
			// order so the customer is loaded at most once. The plant language of the session's
			// business unit is the fallback for descriptions.
			long languageID1 = -1;
			Plant plant = new Plant( getSession().getCurrentBusinessUnit().getPlant().getID() );
			pdPlant.loadInfo(plant);
			long languageID2 = plant.getLanguage().getID(); 
			while ( it.hasNext() )
			{
				InternetOrder io = it.next();
				// An order qualifies only when its date lies within the delivery line's active
				// period and the PLPDP is counted on that date.
				if ( sdl.isActive( io.getDate() ) && sdl.getProductListPerDistrPoint().isCounted( io.getDate() ) )
				{
					//we've found an active internet order for the given day --> create an InternetOrderLine
					ProductListPerCustomer plpc = new ProductListPerCustomer( sdl.getProductListPerCustomerID() );
					pdProductListPerCustomer.loadInfo( plpc );
					
					if ( languageID1 == -1 )
					{
						pdCustomer.loadInfo( plpc.getCustomer() );
						languageID1 = plpc.getCustomer().getLanguage().getID();
					}
					
					InternetOrderLine iol = new InternetOrderLine();
					iol.setProduct( sdl.getProductListPerDistrPoint().getProduct() );
					iol.setSizeDefinition( sdl.getProductListPerDistrPoint().getSizeDefinition() );	
					iol.setFinishingMethod( sdl.getProductListPerDistrPoint().getFinishingMethod() );
					iol.setType( sdl.getProductListPerDistrPoint().getOrderingMethod() );
					
					//get the right day from AmountPerDay object
					if ( sdl.getAllAmounts() != null )
					{
						Iterator<AmountPerDay> itAmt = sdl.getAllAmounts().iterator();
						while ( itAmt.hasNext() )
						{
							AmountPerDay amount = itAmt.next();
							// Picks the amount whose day number equals the order date's weekday;
							// if no amount matches the order line's standard amount stays unset,
							// and if several match the last one wins.
							if ( amount.getDayNumber() == ABSDateUtils.getABSDayOfWeek( io.getDate() ) )
								iol.setStandardDeliveryAmount( amount.getAmount() );
						}
					}
					
					//custom code and description ?
					if ( plpc.getCustomCode() != null ) 
						iol.getProduct().setCode( plpc.getCustomCode() );
					// Description precedence: the PLPC custom description, then the product
					// description in the customer's language, then in the plant's language.
					if ( plpc.getCustomDescription() != null )
						iol.getProduct().addDescription( new DescriptionObject( 'X', null, plpc.getCustomDescription() ) );
					else
					{
						//get the Description for the language of the customer and if not available for the plant's language
						String description = pdProduct.getDescription( iol.getProduct().getID(), languageID1 );
						if ( description == null )
							description = pdProduct.getDescription( iol.getProduct().getID(), languageID2 );
						iol.getProduct().addDescription( new DescriptionObject( 'X', null, description ) );
					}
					
					//make sure the department of the distribution point is loaded
					if ( sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment() == null )
						pdDistributionPoint.loadDepartmentInfo( sdl.getProductListPerDistrPoint().getDistributionPoint() );
					// returnStdAmount receives the line amount, or 0 when none was found. Only a
					// result of 0 is written back to the order line; any other result leaves the
					// amount set from the day table in place.
					int stdAmount = 0;
					if ( iol.getStandardDeliveryAmount() != null )
						stdAmount = pdInternetOrder.returnStdAmount( sdl.getID(), io.getDate(), plpc.getCustomer().getID(), sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getID(), iol.getStandardDeliveryAmount() );
					else
						stdAmount = pdInternetOrder.returnStdAmount( sdl.getID(), io.getDate(), plpc.getCustomer().getID(), sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getID(), 0 );
					if ( stdAmount == 0 )
						iol.setStandardDeliveryAmount( stdAmount );
					
					// A failure creating one order line is ignored so the remaining orders are
					// still processed.
					try
					{
						pdInternetOrder.createLine( io.getID(), iol );
					}
					catch ( Exception e )
					{
					}
				}
			}
		}
		// Only a positive transaction ID links the new line to a route assistant transaction.
		if ( routeAssistantTransaction_ID>0 )
			pdRouteAssistantTransaction.updateRouteAssistantTransaction( routeAssistantTransaction_ID, sdl );
		return sdl.getID();
	}

	/**
	 * Creates a PLPC and everything that hangs off it: product group and activity records, a BM6
	 * delivery-day charge, its standard delivery lines, garment dispenser transactions, mat
	 * ordering info, the contract product link and the BM6 recalculation. Returns the new ID, with
	 * the BM6 message in the DTO name when that recalculation ran.
	 */
	public DTONumber addProductListPerCustomerAndSDL(ProductListPerCustomer plpc, List sdlLines, MatOrderingInfo matInfo, long routeAssistantTransactionID, boolean updateActualCostReportPrice, boolean loadContractCode) throws ServerArchipelException {
		// Checked before the PLPC is created, so it tells whether the customer already had this
		// product; it decides below whether a product-level dispenser transaction is needed.
		boolean bExists = pdProductListPerCustomer.extstsProductListPerCustomer(plpc.getCustomer().getID(), plpc.getProduct().getID());
		pdCustomer.loadInfo(plpc.getCustomer());
		// Creates the product-group-per-customer and customer activity records for the product
		// when needed, before the PLPC row itself.
		customerService.createPgpcAndCustomerActivities(plpc.getProduct(), plpc.getCustomer());
		if (updateActualCostReportPrice) {
			pdCustomerReportPrice.getActualPrice(plpc.getID(), Date.valueOf(LocalDate.now()));
		}
		if (loadContractCode) {
			// When asked, the contract code is taken from the contract info for the PLPC, or set
			// to null when no info is found.
			DTOContractInfoForPLPC contractInfoForPLPC = pdProductListPerCustomer.getContractInfoForPLPC(plpc.getID());
			plpc.setContractCode(contractInfoForPLPC != null ? contractInfoForPLPC.getContractCode() : null);
		}
		// The ID returned here is used for the delivery lines, the contract product link and the
		// returned DTO.
		long id = pdProductListPerCustomer.create(plpc);
		// Passes the customer's linen delivery days; the charge is only added for BM6 with more
		// than one delivery day.
		addCustomerSpecialChargePerDelDaysForBM6(plpc, plpc.getCustomer().getLinenDeliveryDays());
		if (routeAssistantTransactionID > 0) pdRouteAssistantTransaction.updateRouteAssistantTransaction(routeAssistantTransactionID, plpc);
		// Flattens the lines and their related lines into one list of copies without duplicates,
		// so each line is created once below.
		ArrayList<StandardDeliveryLine> sdlLinesNew = reorganiseSDL(sdlLines);
		if (sdlLinesNew != null && !sdlLinesNew.isEmpty()) {
			Iterator<StandardDeliveryLine> it = sdlLinesNew.iterator();
			while (it.hasNext()) {
				StandardDeliveryLine sdl = it.next();
				// Only lines with ID -1, i.e. not stored yet, are created and attached to the new
				// PLPC.
				if (sdl.getID() == -1) {
					sdl.setProductListPerCustomerID(id);
					// if plpc.uniqueLocation == true and plpc.location != null then override sdl.location with plpc.location
					if (plpc.isUniqueLocation() && plpc.getLocation() != null) {
						sdl.setLocation(plpc.getLocation());
					} else if ((sdl.getLocation() == null || "".equalsIgnoreCase(sdl.getLocation().trim())) && plpc.getLocation() != null) {
						// else if sdl.location == null || sdl.location.trim() = "" && plpc.location != null then also override sdl.location with plpc.location
						sdl.setLocation(plpc.getLocation());
					}
					// Passing false means a duplicate delivery line is not swallowed and the
					// exception reaches the caller.
					addStandardDeliveryLine(sdl, false);
				}
			}
		}
		// For each garment dispenser of the customer, transactions are written only for products
		// of merchandise type 2.
		if (plpc.getCustomer().isUsesGarmentDispenser()) {
			List<CustomerGarmentDispenser> cgds = pdCustomerGarmentDispenser.getAllDispensersForCustomer(plpc.getCustomer().getID(), -1);
			for (CustomerGarmentDispenser cgd : cgds) {
				pdProduct.loadInfo(plpc.getProduct());
				if (plpc.getProduct().getTypeOfMerchandise() == 2) {
					pdSizeDefinition.loadInfo(plpc.getSizeDefinition());
					// Product-level type 30 transaction, written only when the product is new for
					// the customer. Size code: the PLPC size code for interface 2 with a real size
					// (not "*"), else the product's size type code for interfaces 5 and 6, else
					// null.
					if (!bExists) {
						pdCustomerGarmentDispenser.loadInfo(cgd);
						String sizeType = null;
						if (cgd.getInterfaceI() == 6 || cgd.getInterfaceI() == 5) {
							sizeType = pdSizeType.getSizeTypeCodeForProduct(plpc.getProduct().getID());
						}
						createGDTransaction(30, plpc.getCustomer(), plpc.getProduct().getCode(), cgd.getInterfaceI(), cgd.getSequenceNumber(), (cgd.getInterfaceI() == 2 && plpc.getSizeDefinition() != null && !"*".equals(plpc.getSizeDefinition().getCode()) ? plpc.getSizeDefinition().getCode() : sizeType), "" + plpc.getProduct().getDescription(getSession().getCurrentLanguage()), plpc.getDateActive(), plpc.getProduct().getID());
					}
					// With size "*" a type 33 transaction is written for each stored product size
					// except "*", preferring the legacy size code; otherwise one transaction for
					// the PLPC's own size.
					if (plpc.getSizeDefinition().getCode().equals("*")) {
						// size "*" stands for all sizes: one transaction per defined size of the product
						List<ProductSize> sizes = pdProductSize.loadAll(plpc.getProduct().getID());
						if (sizes != null) {
							Iterator<ProductSize> it = sizes.iterator();
							while (it.hasNext()) {
								ProductSize productSize = it.next();
								if (!productSize.getCode().equals("*")) {
									pdCustomerGarmentDispenser.loadInfo(cgd);
									createGDTransaction(33, plpc.getCustomer(), plpc.getProduct().getCode(), cgd.getInterfaceI(), cgd.getSequenceNumber(), (productSize.getLegacySizeCode() != null ? productSize.getLegacySizeCode() : productSize.getCode()), "" + plpc.getProduct().getDescription(getSession().getCurrentLanguage()), plpc.getDateActive(), plpc.getProduct().getID());
								}
							}
						}
					} else {
						createGDTransaction(33, plpc.getCustomer(), plpc.getProduct().getCode(), cgd.getInterfaceI(), cgd.getSequenceNumber(), (plpc.getSizeDefinition().getLegacySizeCode() != null ? plpc.getSizeDefinition().getLegacySizeCode() : plpc.getSizeDefinition().getCode()), "" + plpc.getProduct().getDescription(getSession().getCurrentLanguage()), plpc.getDateActive(), plpc.getProduct().getID());
					}
				}
			}
		}
		// Mat ordering info is optional; null skips it.
		if (matInfo != null) {
			pdMatOrderingInfo.createInfo(matInfo);
		}
		//if product selected for this PLPC is contracted, then create ContractProductPLPC instance
		if (hasModuleContractManagement() && plpc.getCustomer().getContractUsage() == 1) {
			ContractProductPLPC contractProductPLPC = new ContractProductPLPC();
			contractProductPLPC.setID(pdContractProduct.getContractProductForPLPC(plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID()));
			if (contractProductPLPC.getID() > 0) {
				contractProductPLPC.setPlpc(new ProductListPerCustomer(id));
				pdContractProductPLPC.create(contractProductPLPC);
			}
		}
		DTONumber dtoIDandMessage = new DTONumber(id);
		// BM6 recalculation runs only with the BillingMethod6 module and billing method 6 on the
		// PLPC.
		if (hasModuleBillingMethod6() && plpc.getBillingMethod() == 6) {
			pdPLPCBM6.load(plpc.getPlpcBM6());
			String messageBM6Recalculation = pdProductListPerCustomer.callRecalculation(plpc.getPlpcBM6());
			if (!messageBM6Recalculation.equalsIgnoreCase(PDProductListPerCustomer.BM6RecalculationMessage.ERRBM6_RECALCSTDDELIVERYQTY.returnedMessage())) {
				// recalculate the delivery variations unless the standard delivery quantity recalculation failed
				pdProductListPerCustomer.callRecalculationDeliveryVariations(plpc.getPlpcBM6(), "createWeeklyUsage");
			}
			// The recalculation message is returned to the caller in the name field of the ID DTO.
			dtoIDandMessage.setName(plpc.getPlpcBM6().getMessageQMG());
		}
		return dtoIDandMessage;
	}

	/**
	 * Adds at most one customer special charge for multiple BM6 delivery days; failures are passed
	 * to ExceptionHandler and not rethrown.
	 */
	public void addCustomerSpecialChargePerDelDaysForBM6(ProductListPerCustomer plpc, List<DeliveryDay> deliveryDays) {
		try {
			// if module switch BillingMethod6 and if billingMethod6 and if delivery days are > 1 => search special charge PER DEL DAYS and create instance of cust specialCharge per del days
			if (hasModuleBillingMethod6() && plpc.getBillingMethod() == 6
					&& deliveryDays != null && deliveryDays.size() > 1
					&& pdCustomerSpecialCharge.existsCustomerSpecialChargeForBM6(plpc.getCustomerID()) == false) {
				// Looks up a BM6 special charge matching the number of delivery days, e.g. 3 days;
				// a result of 0 or less means none is configured and nothing is added.
				long specialChargeID = pdSpecialCharge.existsSpecialChargeForBM6MultipleDeliveryDays(deliveryDays.size());
				if (specialChargeID > 0) {
					CustomerSpecialCharge newBm6DelDaysSC = new CustomerSpecialCharge(plpc.getCustomerID(), new SpecialCharge(specialChargeID));
					newBm6DelDaysSC.setBusinessUnit(getSession().getCurrentBusinessUnit());
					// Flag 'I' marks the charge for insertion when the list is stored for the
					// customer.
					newBm6DelDaysSC.setDbFlag('I');
					pdCustomerSpecialCharge.storeCustomerSpecialCharge(plpc.getCustomerID(), List.of(newBm6DelDaysSC));
				}
			}
		} catch (ServerArchipelException e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Builds a flat list in two passes: first a copy of each top-level line with its related lines
	 * cleared, then a copy of each related line that does not match any collected line on the
	 * unique index. Example: A with related B and A2, where A2 equals A on the unique index, gives
	 * A and B. Returns null for null or empty input.
	 */
	private ArrayList<StandardDeliveryLine> reorganiseSDL(List sdlLines) {
		if (sdlLines != null && !sdlLines.isEmpty()) {
			ArrayList<StandardDeliveryLine> sdlLinesNew = new ArrayList<StandardDeliveryLine>();
			Iterator<StandardDeliveryLine> it = sdlLines.iterator();
			while (it.hasNext()) {
				StandardDeliveryLine sdl = it.next();
				StandardDeliveryLine sdlNew = (StandardDeliveryLine) sdl.makeCopy();
				sdlNew.setAllRelatedLines(null);
				sdlLinesNew.add(sdlNew);
			}
			it = sdlLines.iterator();
			while (it.hasNext()) {
				StandardDeliveryLine sdl = it.next();
				if (sdl.getAllRelatedLines() != null) {
					Iterator<StandardDeliveryLine> it1 = sdl.getAllRelatedLines().iterator();
					while (it1.hasNext()) {
						StandardDeliveryLine sdl1 = it1.next();
						boolean notFound = true;
						Iterator<StandardDeliveryLine> itx = sdlLinesNew.iterator();
						while (itx.hasNext()) {
							StandardDeliveryLine sdlx = itx.next();
							// Comparison is on the unique index only, so a related line that
							// differs from a collected line only in non-key fields is dropped.
							if (sdl1.equalsOnUniqueIndex(sdlx)) {
								notFound = false;
								break;
							}
						}
						if (notFound) {
							StandardDeliveryLine sdlNew = (StandardDeliveryLine) sdl1.makeCopy();
							sdlNew.setAllRelatedLines(null);
							sdlLinesNew.add(sdlNew);
						}
					}
				}
			}
			return sdlLinesNew;
		}
		return null;
	}

	/**
	 * Builds a transaction with the session business unit (-1 fails the "greater than 0" test) and
	 * does not store it.
	 */
	public GDTransaction createGDTransaction(int type, Customer customer, String productCode, String sizeCode, String productDescription, Date productTransactionDate) throws ServerArchipelException {
		return createGDTransaction(-1L, type, customer, productCode, sizeCode, productDescription, productTransactionDate);
	}

	/**
	 * Builds and stores a transaction for the first dispenser found for the customer, interface
	 * and sequence number. Throws when the customer has no such dispenser, before anything is
	 * built.
	 */
	public void createGDTransaction(int type, Customer customer, String productCode, int interfaceI, int seqNum, String sizeCode, String productDescription, Date productTransactionDate, long productID) throws ServerArchipelException {
		String gdCode = pdGarmentDispenser.getFirstGarmentDispenserCode(customer.getID(), interfaceI, seqNum, false);
		if (gdCode == null) {
			throw new ServerArchipelException(getResourceBundle().getString("msgNoGarmDisenser"), getResourceBundle().getString("msgNoGarmDisenser"));
		}
		// The business unit that processes the product for the customer is put on the transaction
		// instead of the session one when it is above 0.
		long buID = pdCustomerActivities.getProcessBUForProduct(customer.getID(), productID);
		GDTransaction gdTransaction = createGDTransaction(buID, type, customer, productCode, sizeCode, productDescription, productTransactionDate);
		gdTransaction.setGarmentDispenserCode(gdCode);
		pdGDTransaction.create(gdTransaction);
	}

	/**
	 * Fills a transaction with the given product data and neutral values for every wearer field;
	 * dates for export and accept stay null. Does not store it.
	 */
	public GDTransaction createGDTransaction(long buID, int type, Customer customer, String productCode, String sizeCode, String productDescription, Date productTransactionDate) throws ServerArchipelException {
		GDTransaction gdTransaction = new GDTransaction();
		// A buID of 0 or less falls back to the session's current business unit.
		gdTransaction.setBusinessUnit(buID > 0 ? new BusinessUnit(buID) : getSession().getCurrentBusinessUnit());
		gdTransaction.setCustomer(customer);
		gdTransaction.setGdTransactionType(type);
		gdTransaction.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
		gdTransaction.setExportDate(null);
		gdTransaction.setAcceptDate(null);
		// The status is looked up by group "GD" and code "10" in the session locale.
		gdTransaction.setStatus(new Status(appServerCache.getStatusID("GD", "10", getSession().getLocale())));
		gdTransaction.setWearerNumber(0L);
		gdTransaction.setWearerName(null);
		gdTransaction.setWearerDateActive(null);
		gdTransaction.setWearerDateInactive(null);
		gdTransaction.setDepartmentNumber(0L);
		gdTransaction.setCardNumber(null);
		gdTransaction.setSex(null);
		gdTransaction.setFunctionCode(null);
		gdTransaction.setPrimaryID(null);
		gdTransaction.setLastIssueDate(null);
		gdTransaction.setProductCode(productCode);
		gdTransaction.setSizeCode(sizeCode);
		gdTransaction.setGradeCode(null);
		gdTransaction.setNumberOfWashings(0L);
		gdTransaction.setCredit(0);
		gdTransaction.setChangesPerWeek(0);
		gdTransaction.setPersonalizedItem(false);
		gdTransaction.setWearerFirstName(null);
		gdTransaction.setProductDescription(productDescription);
		gdTransaction.setProductTransactionDate(productTransactionDate);
		if (gdTransaction.getGarmentDispenserCode() == null) {
			throw new ServerArchipelException(getResourceBundle().getString("msgNoGarmDisenser"), getResourceBundle().getString("msgNoGarmDisenser"));
		}
		return gdTransaction;
	}

    /**
     * Stores changes to a PLPC and reacts to what changed compared with the stored copy: standard
     * finishing method flag, active period, delivery line periods, garment description, quit mat
     * flag, reactivation, location and residual value scheme. Returns the BM6 message, or null.
     */
    public String updateProductListPerCustomer(ProductListPerCustomer productListPerCustomer, boolean updateUnderlyingSDLEndDate, boolean quitMat, boolean updateActualCostReportPrice) throws ServerArchipelException {
        // Read once; used at the end to decide whether delivery line locations follow a location
        // change.
        boolean hasBDE = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);

        // The number of distribution points of the customer decides how delivery line periods
        // follow the PLPC period.
        int noCP = pdDistributionPoint.getNoDistrPointsPerCustomer(productListPerCustomer.getCustomerID());
        // The stored copy is loaded before the store so old and new values can be compared in the
        // steps below.
        ProductListPerCustomer oldPLPC = new ProductListPerCustomer(productListPerCustomer.getID());
        pdProductListPerCustomer.loadInfo(oldPLPC);

        // When the standard-product finishing method flag goes from 0 to 1, the standard PLPC
        // linked to this product and the client finishing method filters for the old finishing
        // method are removed.
        if (oldPLPC.getClientFilterStandardProductFm() == 0 && productListPerCustomer.getClientFilterStandardProductFm() == 1) {
            long standardPLPCID = pdProductListPerCustomer.getExistingStandardProduct(oldPLPC.getCustomer().getID(), oldPLPC.getProduct().getID());
            if (standardPLPCID > 0) {  //delete standard product that is associated to the nonStandard PLPC
                pdProductListPerCustomer.removeStandardFromProduct(standardPLPCID);
            }

            pdClientProdFinishingMethod.removeAllForPLPC(oldPLPC.getCustomer().getID(), oldPLPC.getProduct().getID(), oldPLPC.getFinishingMethod().getID());
        }

        // Runs when the period shrinks: a later active date or an earlier inactive date than
        // before.
        if (ABSDateUtils.compareSQLDates(oldPLPC.getDateActive(), productListPerCustomer.getDateActive()) < 0
                || ABSDateUtils.compareSQLDates(oldPLPC.getDateInactive(), productListPerCustomer.getDateInactive()) > 0) {
            Date today = Date.valueOf(LocalDate.now());
            //inactivated case
            if (productListPerCustomer.getProduct().getTypeOfMerchandise() == 5 && (ABSDateUtils.compareSQLDates(today, productListPerCustomer.getDateActive()) < 0 || ABSDateUtils.compareSQLDates(productListPerCustomer.getDateInactive(), today) < 0)) {
                // Merchandise type 5 that is now outside its period (today before the active date
                // or the inactive date before today) gets the residential processing in inactivate
                // mode, not delete mode.
                processDeletingOrInactivatingResidentialPLPC(oldPLPC, false);
            }
        }

        if (updateActualCostReportPrice) {
            productListPerCustomer.setActualCostReportPrice(pdCustomerReportPrice.getActualPrice(productListPerCustomer.getID(), Date.valueOf(LocalDate.now())));
        }

        // The PLPC must be stored before the follow-up updates below read it.
        pdProductListPerCustomer.store(productListPerCustomer);

        pdProductListPerCustomer.updatePLPCForChargeRentOnStock(productListPerCustomer);

        addCustomerSpecialChargePerDelDaysForBM6(productListPerCustomer, productListPerCustomer.getCustomer().getLinenDeliveryDays());

        // BM6 lines keep their delivery line periods; every other billing method has them follow
        // the PLPC.
        if (productListPerCustomer.getBillingMethod() != 6) {
            updateSDLLifespan(productListPerCustomer, updateUnderlyingSDLEndDate, noCP);
        }

        //check if the customer uses a garment dispenser and the PLPC description has changed, then create GARMENT TRANSACTION
        pdCustomer.loadInfo(productListPerCustomer.getCustomer());
        // The customer is reloaded first so the garment dispenser flag is current.
        if (productListPerCustomer.getCustomer().isUsesGarmentDispenser()) {
            pdProduct.loadInfo(productListPerCustomer.getProduct());
            // A change means null to value, value to null, or a different value; two nulls or
            // equal strings write nothing. The transaction type is 31.
            if (productListPerCustomer.getProduct().getTypeOfMerchandise() == 2 &&
                    ((oldPLPC.getCustomDescription() == null && productListPerCustomer.getCustomDescription() != null) ||
                            (oldPLPC.getCustomDescription() != null && productListPerCustomer.getCustomDescription() == null) ||
                            (oldPLPC.getCustomDescription() != null && !oldPLPC.getCustomDescription().equals(productListPerCustomer.getCustomDescription())))) {
                //DESCRIPTION CHANGE garment transactions are created only if the description really changed
                createGDTransaction(31, productListPerCustomer.getCustomer(), productListPerCustomer.getProduct().getCode(), -1, -1, null,
                        "" + productListPerCustomer.getProduct().getDescription(getSession().getCurrentLanguage()), productListPerCustomer.getDateActive(), productListPerCustomer.getProduct().getID());
            }
        }

        // Flags the customer's mat items for this product, size and finishing method up to the new
        // inactive date.
        if (quitMat)
            pdUniqueItem.putFlagForQuitMat(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getDateInactive(),
                    productListPerCustomer.getProduct().getID(), productListPerCustomer.getSizeDefinition().getID(), productListPerCustomer.getFinishingMethod().getID());

        // On reactivation the returned quantities of the wearer inventories are updated; a "*"
        // size is passed as -1 in the first size argument and as its real ID in the second.
        if (productListPerCustomer.isReactivate()) {
            long sizeStarID = pdProductListPerCustomer.getSpecialSizeID();
            pdWearerInventory.updateWearerInventoryReturnedQty(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(),
                    (productListPerCustomer.getSizeDefinition().getID() == sizeStarID ? -1 : productListPerCustomer.getSizeDefinition().getID()), productListPerCustomer.getSizeDefinition().getID(), productListPerCustomer.getFinishingMethod().getID());
        }
        // With the BDE module, delivery line locations follow a PLPC location change in either
        // direction, including to or from null.
        if (hasBDE && ((productListPerCustomer.getLocation() != null && !productListPerCustomer.getLocation().equals(oldPLPC.getLocation())) || ((oldPLPC.getLocation() != null && !oldPLPC.getLocation().equals(productListPerCustomer.getLocation()))))) {
            pdStandardDeliveryLine.updateStandardDeliveryLineLocation(productListPerCustomer.getID(), productListPerCustomer.getLocation(), oldPLPC.getLocation());
        }

        // Only when the company short name matches CustomerCode.VEN and the residual value scheme
        // changed. A "*" size is passed as null, and a removed scheme as -1.
        if (CustomerCode.VEN.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName()) &&
                ((productListPerCustomer.getResidualValueScheme() != null && !productListPerCustomer.getResidualValueScheme().equals(oldPLPC.getResidualValueScheme())) ||
                        (oldPLPC.getResidualValueScheme() != null && !oldPLPC.getResidualValueScheme().equals(productListPerCustomer.getResidualValueScheme())))) {
            String sizeDef = "*".equals(productListPerCustomer.getSizeDefinition().getCode()) ? null : productListPerCustomer.getSizeDefinition().getCode();
            long residualValueSchemeId = productListPerCustomer.getResidualValueScheme() == null ? -1 : productListPerCustomer.getResidualValueScheme().getID();
            RecalculateEndDateForRentProcedures r = Main.getBean(RecalculateEndDateForRentProcedures.class);
            r.doRecalculate(null, productListPerCustomer.getCustomer().getNumber(), productListPerCustomer.getCustomer().getNumber(),
                    productListPerCustomer.getProduct().getCode(), productListPerCustomer.getProduct().getCode(),
                    sizeDef, sizeDef,
                    null, null, false, residualValueSchemeId);
        }

        // The BM6 message is only returned when the module is on and the PLPC has BM6 data.
        if (hasModuleBillingMethod6() && productListPerCustomer.getPlpcBM6() != null) {
            return productListPerCustomer.getPlpcBM6().getMessageQMG();
        }
        return null;
    }

    /**
     * With exactly one distribution point both dates of the delivery lines follow the PLPC. With
     * several, only the inactive date follows, and only when the caller asks for it; e.g. three
     * points and a false flag change nothing.
     */
    private void updateSDLLifespan(ProductListPerCustomer productListPerCustomer, boolean updateUnderlyingSDLEndDate, int noCP) throws ServerArchipelException {
        if (noCP == 1) {
            pdStandardDeliveryLine.updateSDLLifespan(productListPerCustomer.getID(), productListPerCustomer.getDateActive(), productListPerCustomer.getDateInactive());
        } else {
            if (updateUnderlyingSDLEndDate)
                pdStandardDeliveryLine.updateSDLLifespan(productListPerCustomer.getID(), null, productListPerCustomer.getDateInactive());
        }
    }

    /**
     * Delegates to DeliverySchemeProcedures with its last argument set to false.
     */
    public Date getNextDeliveryDate(Date date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays) throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        return deliverySchemesProcedures.getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, false);
    }

    /**
     * Returns a two-element list: the first delivery date and the route of the first route stop
     * found. With no route stop for the customer, or none within the search window, the route is
     * null.
     */
    public ArrayList getNextDeliveryDateAndRouteWithRouteStop(Date date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
        ArrayList list = new ArrayList(2);
        RouteStop rs;

        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        Date firstDeliveryDate = deliverySchemesProcedures.getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, false);

        //check first if customer has at least one route stop or not
        if (pdRouteStop.getNoOfRouteStopsForCustomer(customerID, deliveryPointID, getSession().getCurrentBusinessUnit().getPlant().getID()) <= 0) {
            list.add(firstDeliveryDate);
            list.add(null);
            return list;
        }

        rs = deliverySchemesProcedures.getRouteStopForCustomer(firstDeliveryDate, customerID, deliveryPointID);
        if (rs != null) {
            list.add(firstDeliveryDate);
            list.add(rs.getRoute());
            return list;
        }

        date = firstDeliveryDate;
        // Tries up to 199 further days, each time asking for the next delivery date from the day
        // after the previous probe.
        for (int contor = 1; contor < 200; contor++) {
            date = ABSDateUtils.getDatePlusDays(date, 1);
            Date deliveryDate = deliverySchemesProcedures.getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, false);
            rs = deliverySchemesProcedures.getRouteStopForCustomer(deliveryDate, customerID, deliveryPointID);
            if (rs != null) {
                list.add(firstDeliveryDate);
                list.add(rs.getRoute());
                return list;
            }
        }
        list.add(firstDeliveryDate);
        list.add(null);
        return list;
    }

    /**
     * Prefers the first route visit date for the customer at the session's plant; without one it
     * falls back to the delivery scheme. Any error is handled and null is returned.
     */
    public Date getNextDeliveryDateWithRouteStop(Date date, long customerID, long departmentID,
                                                 int typeOfMerchandise,
                                                 boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
        try {
            DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
            DTORouteVisitDate nextRouteVisitDate = deliverySchemeProcedures.getFirstVisitDateForCustomer(customerID, getSession().getCurrentBusinessUnit().getPlant().getID(), deliveryPointID, departmentID, typeOfMerchandise, checkNonBusinessDays);
            if (nextRouteVisitDate == null) {
                return deliverySchemeProcedures.getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, false);
            } else {
                return nextRouteVisitDate.getVisitDate();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return null;
    }

    /**
     * Finds the first delivery date, allowing for stops moved in or moved out, and the route that
     * serves it. Returns a DTO with a null route when the customer has no route stops or the stop
     * is not visited on that date, and null when no route is found within 199 days.
     */
    public DTORouteDeliveryDateInfo getNextDeliveryDateAndRouteStop(Date startDate, long processingPlantID, long customerID,
                                                                    int typeOfMerchandise,
                                                                    boolean checkNonBusinessDays,
                                                                    long deliveryPointID) throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        Plant processingPlant = new Plant(processingPlantID);

        //load first delivery date
        Date firstDeliveryDate = getNextDeliveryDateWithinTrans(startDate, customerID, -1, typeOfMerchandise, true, true, 1, deliveryPointID);

        // A moved stop (mode 3) between the start date and the first delivery date replaces that
        // date with the moved stop's driving date.
        Stop s = pdRoute.getNextDateFromMovedStops(startDate, firstDeliveryDate, customerID, 3, deliveryPointID);
        if (s != null)
            firstDeliveryDate = s.getRouteControl().getDrivingDate();

        DTORouteDeliveryDateInfo dto = null;
        //first check if the customer has at least one route stop, otherwise do not look for route stop
        int noOfRouteStops = pdRouteStop.getNoOfRouteStopsForCustomer(customerID, deliveryPointID, processingPlantID);
        if (noOfRouteStops <= 0) {
            dto = new DTORouteDeliveryDateInfo(null, firstDeliveryDate);
            return dto;
        }

        //first check to see if on the delivery date there is a route visit to customer
        RouteStop routeStop = null;
        if (s != null)
            routeStop = s.getRouteStop();
        else
            routeStop = deliverySchemesProcedures.getRouteStopForCustomer(firstDeliveryDate, customerID, deliveryPointID, processingPlant, 0L);

        if (routeStop != null) {//if there is, then return that route and that delivery date
            // A stop found from the scheme only counts when it has a route and that route visits
            // the customer on the date; a moved stop is trusted as is.
            if (s == null && (routeStop.getRoute() == null || !pdRoute.isRouteStopVisited(firstDeliveryDate, customerID, routeStop.getRoute().getID()))) {
                dto = new DTORouteDeliveryDateInfo(null, firstDeliveryDate);
                return dto;
            }
            dto = new DTORouteDeliveryDateInfo(s == null ? routeStop.getRoute() : s.getRouteControl().getRoute(), firstDeliveryDate);
            return dto;
        }

        //else search for dates from 1 to 200, whatever comes first
        Date deliveryDate = null;
        startDate = firstDeliveryDate;
        // Same 199-day search as in getNextDeliveryDateAndRouteWithRouteStop, but each probe also
        // checks moved stops and returns the date where the route was actually found.
        for (int contor = 1; contor < 200; contor++) {
            startDate = ABSDateUtils.getDatePlusDays(startDate, 1);
            deliveryDate = deliverySchemesProcedures.getNextDeliveryDate(startDate, customerID, -1, typeOfMerchandise, checkNonBusinessDays, -1, false);
            s = pdRoute.getNextDateFromMovedStops(startDate, deliveryDate, customerID, 3, deliveryPointID);
            if (s != null) {
                deliveryDate = s.getRouteControl().getDrivingDate();
                routeStop = s.getRouteStop();
            } else
                routeStop = deliverySchemesProcedures.getRouteStopForCustomer(deliveryDate, customerID, deliveryPointID, processingPlant, 0L);

            if (routeStop != null) {
                dto = new DTORouteDeliveryDateInfo(s == null ? routeStop.getRoute() : s.getRouteControl().getRoute(), deliveryDate);
                return dto;
            }
        }
        return dto;
    }

    /**
     * With a wearer, the delivery point where the wearer is employed drives a route-stop-aware
     * lookup; without one the given scheme procedures are used directly.
     */
    public Date getNextDeliveryDate(DeliverySchemeProcedures deliverySchemesProcedures, long wearerID, Date startDate, long customerID, long departmentID,
                                    int typeOfMerchandise,
                                    boolean checkNonBusinessDays) throws ServerArchipelException {
        long deliveryPointID = -1;
        Date nextDeliveryDate = null;

        if (wearerID > 0) {
            deliveryPointID = pdWearer.getDeliveryPointOfEmployment(wearerID, 1);
            nextDeliveryDate = getNextDeliveryDateWithRouteStop(startDate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID);

        } else {
            nextDeliveryDate = deliverySchemesProcedures.getNextDeliveryDate(startDate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, false);
        }

        return nextDeliveryDate;
    }

    /**
     * Returns the scheme's next delivery date, replaced by a moved-in stop's driving date when
     * lookForStopMovedin finds one. Errors are handled and give null.
     */
    public Date getNextDeliveryDateWithinTrans(Date date, long customerID,
                                               long departmentID,
                                               int typeOfMerchandise,
                                               boolean checkNonBusinessDays, boolean lookForStopMovedin,
                                               long addNrDays, long deliveryPointID)
            throws ServerArchipelException {

        Date nextDeliveryDate = null;
        try {
            nextDeliveryDate = getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
            if (lookForStopMovedin) {
                Stop s = null;
                Stop sMovedOutForDate = null;
                boolean existsMovedOutStopForDate = false;
                // With a positive addNrDays, a stop moved out of the given date (mode 2) is looked
                // for.
                if (addNrDays > 0) { //look for a stop moved out on the given date
                    sMovedOutForDate = pdRoute.getNextDateFromMovedStops(date, null, customerID, 2, deliveryPointID);
                    existsMovedOutStopForDate = sMovedOutForDate != null;
                }
                //if the stop was moved out of today's delivery, look for moved-in stops up to the delivery after addNrDays
                if (addNrDays > 0 && existsMovedOutStopForDate
                        && ABSDateUtils.getDaysBetween(date, nextDeliveryDate) == 0) {
                    Date nextDeliveryDatePlusNr = getNextDeliveryDate(ABSDateUtils.getDatePlusDays(date, (int) addNrDays), customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
                    s = pdRoute.getNextDateFromMovedInStops(date, nextDeliveryDatePlusNr, customerID, deliveryPointID);
                } else
                    s = pdRoute.getNextDateFromMovedInStops(date, nextDeliveryDate, customerID, deliveryPointID);
                if (s != null) {
                    nextDeliveryDate = s.getRouteControl().getDrivingDate();
                }
            }

        } catch (Exception ex) {
            nextDeliveryDate = null;
            ExceptionHandlerServer.handle(ex);
        }
        return nextDeliveryDate;
    }

	/**
	 * Creates a rental quantity adjustment. In the route assistant case with an unsaved PLPDP (ID
	 * below 0) it first resolves or creates that PLPDP by its four-part key, so the adjustment
	 * refers to a stored row.
	 */
	public long addRentalQuantityAdjustment(PersistentObject obj, long routeAssistantTransaction_ID)
			throws ServerArchipelException {
		RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) obj;
		if (routeAssistantTransaction_ID > 0 && rqa.getProductListPerDistributionPoint() != null
				&& rqa.getProductListPerDistributionPoint().getID() < 0) {

			long plpdpID = pdProductListPerDistributionPoint.getPLPDPID(
					rqa.getProductListPerDistributionPoint().getDistributionPoint().getID(),
					rqa.getProductListPerDistributionPoint().getProduct().getID(),
					rqa.getProductListPerDistributionPoint().getSizeDefinition().getID(),
					rqa.getProductListPerDistributionPoint().getFinishingMethod().getID());
			if (plpdpID > 0) {
				rqa.getProductListPerDistributionPoint().setID(plpdpID);
				ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(plpdpID);
				pdProductListPerDistributionPoint.loadInfo(plpdp);
				rqa.getProductListPerDistributionPoint().setCountSequence(plpdp.getCountSequence());
				pdProductListPerDistributionPoint.store(rqa.getProductListPerDistributionPoint());
			} else {
				// A new PLPDP gets the next count sequence of its distribution point, and a
				// delivery line is created for it when none exists yet.
				int seq = 1 + pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(
						rqa.getProductListPerDistributionPoint().getDistributionPoint().getID());
				rqa.getProductListPerDistributionPoint().setCountSequence((short) seq);

				plpdpID = pdProductListPerDistributionPoint.create(rqa.getProductListPerDistributionPoint());
				rqa.getProductListPerDistributionPoint().setID(plpdpID);
				pdStandardDeliveryLine.createNotExistingSDL(plpdpID,
						rqa.getProductListPerDistributionPoint().getProduct().getID(),
						rqa.getProductListPerDistributionPoint().getSizeDefinition().getID(),
						rqa.getProductListPerDistributionPoint().getFinishingMethod().getID());
			}
		}
		// The adjustment is created in every case; only its PLPDP resolution depends on the
		// transaction ID.
		pdRentalQuantityAdjustment.create(rqa);
		if (routeAssistantTransaction_ID > 0) {
			pdRouteAssistantTransaction.updateRouteAssistantTransaction(routeAssistantTransaction_ID, rqa);
		}
		return rqa.getID();
	}

	/**
	 * Records lost business for a customer: inactivates PLPCs, product groups, wearers, delivery
	 * lines and, when the whole customer is lost, the customer, item flags, weighing categories,
	 * contracts, mat flags and stops. Progress goes to the listener; ServerArchipelException and
	 * SQLException are handled, not rethrown.
	 */
	public void recordLostBusiness(CallbackObject pl, Customer customer, LostBusiness lostBusiness)
			throws ServerArchipelException {

		Date inactiveDate = ABSDateUtils.fromLongToDate(lostBusiness.getLineActiveDate());
		// The flag start date is null when it equals the max date, so item flags are only written
		// for a real date.
		Date flagStartDate = (lostBusiness.getLflagStartDate() == ABSDateUtils
				.fromDateToLong(ABSDateUtils.getABSMaxDate())) ? null
						: ABSDateUtils.fromLongToDate(lostBusiness.getLflagStartDate());
		try {
			ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
			proxyPL.startProcess();
			// -1 is passed as activity when lost business names no activity.
			setProductListPerCustomerInactive(proxyPL, customer.getID(),
					lostBusiness.getActivity() != null ? lostBusiness.getActivity().getID() : -1, inactiveDate,
					lostBusiness.getLostReason(), lostBusiness.getCompetitor());

			// Product groups are only inactivated when a real inactive date is given, not the max
			// date.
			if (ABSDateUtils.compareSQLDates(inactiveDate,
					ABSDateUtils.getABSMaxDate()) != 0) {
				pdProductGroupPerCustomer.setProductGroupPerCustomerInactive(proxyPL, customer,
						lostBusiness.getActivity());
			}

			if (lostBusiness.isMarkAllWearersAsInactive()) {
				pdWearer.setWearerInactive(customer, inactiveDate);
				// All wearers' inventories are updated to quit; the returned inventory IDs feed
				// the optional work order cancellation.
				List<Long> inactiveWearerInventories = pdWearerInventory
						.updateWearerInventoriesIssuedQuitAndEndDateForAllWearers(customer.getID());
				if (lostBusiness.isCancelWorkOrders()) {
					for (Long inactiveWearerInventoryID : inactiveWearerInventories) {
						garmentService.cancelOpenWorkOrders(inactiveWearerInventoryID);
					}
				}
			}
			pdStandardDeliveryLine.updateStandardDeliveryLineEndDate(customer.getID(), inactiveDate,
					lostBusiness.getActivity());
			// Delivery lines are end-dated at the inactive date and lines that would only start
			// after it are deleted.
			pdStandardDeliveryLine.deleteFutureSDLofCustomer(customer.getID(), inactiveDate, lostBusiness.getActivity());

			if (lostBusiness.isLostCompleteCustomer()) {
				pdCustomer.setCustomerInactive(customer, inactiveDate);
				if (flagStartDate != null) {
					pdUniqueItemFlag.createOrUpdateUniqueItemFlag(customer.getID(), flagStartDate);
					pdNonUniqueItem.updateNonUniqueItemFlagForCustomerID(customer.getID(), flagStartDate);
				}
				pdWeighingCategoryPerCustomer.setWeighingCategoryPerCustomerInactive(proxyPL, customer, inactiveDate);
				// Customers with contract usage 0 use the contracts-per-customer table; others go
				// through the contract customer records, and the contracts that were inactivated
				// are written to a log file.
				if (customer.getContractUsage() == 0) {
					// With "don't update inactive date" the contracts are only marked lost;
					// otherwise they also get the inactive date.
					if (lostBusiness.isDontUpdInactiveDate()) {
						pdContractsPerCustomer.setContractsPerCustomerLost(proxyPL, customer,
								lostBusiness.getLostReason(), lostBusiness.getCompetitor());
					} else {
						pdContractsPerCustomer.setContractsPerCustomerInactive(proxyPL, customer, inactiveDate,
								lostBusiness.getLostReason(), lostBusiness.getCompetitor());
					}
				} else {
					ArrayList updateContractsPerCustomerInactiveList = this.setContractsPerCustomerInactive(proxyPL,
							customer, inactiveDate, lostBusiness.getLostReason(), lostBusiness.getCompetitor());
					if (!ABSCollectionsUtils.isEmpty(updateContractsPerCustomerInactiveList)) {
						Iterator updateContractIter = updateContractsPerCustomerInactiveList.iterator();
						ScheduledProcessLogFile logOk = null;
						logOk = new ScheduledProcessLogFile("RecordLostBusiness",
								ABSStringUtils.getTimestampToString(Timestamp.valueOf(LocalDateTime.now())), "_Ok",
								3);

						// The header and each contract row are padded to columns of 30, 15 and 15
						// characters so the log reads as a table.
						logOk.addMessageLine(
								ABSStringUtils.rightPad(getResourceBundle().getString("msgContract"), 30, ' ')
										+ ABSStringUtils.rightPad(getResourceBundle().getString("msgSignDate"), 15,
												' ')
										+ (ABSStringUtils
												.rightPad(getResourceBundle().getString("msgStartDate"), 15, ' ')));
						logOk.addMessageLine(ABSStringUtils.rightPad("-", 70, '-'));
						SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");

						while (updateContractIter.hasNext()) {
							Contract contract = (Contract) updateContractIter.next();
							logOk.addMessageLine(ABSStringUtils.rightPad(
									contract.getCode() + " " + contract.getDescription(), 30, ' ')
									+ (ABSStringUtils.rightPad(dateFormat.format(contract.getSignDate()), 15, ' '))
									+ (ABSStringUtils.rightPad(dateFormat.format(contract.getStartDate()), 15, ' ')));
							ABSStringUtils.rightPad(getResourceBundle().getString("msgStartDate"), 12, ' ');
						}

						if (logOk != null) {
							logOk.end();
						}
					}
				}

				// Mat items are flagged only with the MATSTORAGE module and auto flag 13 set.
				if (systemSettingsAndModulesMgr.hasModule(
						ABSModules.MATSTORAGE) && appServerCache.getAutoFlag(13) != null) {
					pdUniqueItem.putFlagForQuitMat(customer.getID(), inactiveDate);
				}

				pdStop.setStopsInactive(proxyPL, customer, inactiveDate);
			}
			proxyPL.endProcess(getSession());
		} catch (ServerArchipelException | SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Inactivates the customer's active contract customers and stores the lost reason and
	 * competitor on each. When none were active, the gain/loss data goes to the customer's last
	 * inactive contract customers instead.
	 */
	private ArrayList<Contract> setContractsPerCustomerInactive(ProxyCallbackProgressListener proxyPL,
			Customer customer, Date inactiveDate, GainLostReason lostReason, Competitor competitor)
			throws ServerArchipelException {
		ArrayList<Contract> updateContractsPerCustomerInactiveList = pdContractCustomer
				.setContractsPerCustomerInactive(proxyPL, customer, inactiveDate);
		for (Contract contract : updateContractsPerCustomerInactiveList) {
			updateGainLossOnCustContract(contract.getCustomerContractCache().getID(), lostReason, competitor);
		}
		if (ABSCollectionsUtils.isEmpty(updateContractsPerCustomerInactiveList)) {
			List<Long> lastInactiveContractCustomerList = pdContractCustomer
					.getLastInactiveContractCustomer(customer.getID());
			for (Long l : lastInactiveContractCustomerList) {
				long lastInactiveContractCustomer = l;
				updateGainLossOnCustContract(lastInactiveContractCustomer, lostReason, competitor);
			}

		}
		return updateContractsPerCustomerInactiveList;
	}

	/**
	 * Creates or updates the gain/loss record of one contract customer; a failure is only logged,
	 * so the other contracts still get processed.
	 */
	private void updateGainLossOnCustContract(long contractCustomerID, GainLostReason lostReason,
			Competitor lostCompetitor) {
		try {
			ContractCustomerGainLoss ccGainLoss = new ContractCustomerGainLoss(contractCustomerID);
			ccGainLoss.setLostCompetitor(lostCompetitor);
			ccGainLoss.setLostReason(lostReason);
			pdContractCustomerGainLoss.createOrStoreContractCustomerGainLoss(ccGainLoss);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					"An exception has occurred while updating GainLoss info for contractcustomer with id "
							+ contractCustomerID);
		}
	}

	/**
	 * With the merchandise buyout module, each affected PLPC first gets its new inactive date and
	 * the buyout processing with the old date; only then are all PLPCs inactivated in bulk.
	 */
	private void setProductListPerCustomerInactive(ProxyCallbackProgressListener proxyPL, long customerID,
			long activityID, Date inactiveDate, GainLostReason lostReason, Competitor competitor)
			throws java.sql.SQLException, ServerArchipelException {
		if (hasModuleMerchandiseBuyoutCharge()) {
			List<ProductListPerCustomer> plpcsWithMBYO = pdProductListPerCustomer
					.getPLPCsForInactivateCustomerWithMBYO(customerID, activityID, inactiveDate);
			if (!ABSCollectionsUtils.isEmpty(plpcsWithMBYO)) {
				MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
				for (ProductListPerCustomer plpc : plpcsWithMBYO) {
					Date oldDateInactive = plpc.getDateInactive();
					plpc.setDateInactive(inactiveDate);
					mbyoProcessing.processingForPLPC(plpc, oldDateInactive);
				}
			}
		}
		pdProductListPerCustomer.setProductListPerCustomerInactive(proxyPL, customerID, activityID, inactiveDate,
				lostReason, competitor);
	}

	/**
	 * Berekening van de gemiddelde gebaseerde standaardleveringen.
	 * 
	 * We bepalen de periode voor de berekening met WEEKSAVGCALCDELSTD (weken):
	 * van=vandaag-WEEKSAVGCALCDELSTD het moet minimum 2 zijn!
	 * 
	 * tot=vandaag
	 * 
	 * bij systeemparameter AVERAGEBASEDCALC gebaseerd op geleverd of op te leveren
	 * 
	 * per klant per product, afwerkmethode en maat per leveradres
	 */
	public void averageCalculationStandardDeliveries(PlantProcess process) throws Exception {
		ScheduledProcessLogFile plf = null;
		ScheduledProcessLogFile plfError = null;

		long absLogProcessJobID = -1;
		int settingLogDestination = -1;
		try {
			// Log destinations above -1 other than 1 link the log to the process's job record; the
			// error log always uses destination 1 and no job.
			settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(process.getPlant());
			if (settingLogDestination > -1 && settingLogDestination != 1) {
				if (process.getAbsLogProcessJob() != null) {
					absLogProcessJobID = process.getAbsLogProcessJob().getID();
				}
			}
			plf = new ScheduledProcessLogFile(process.getProcess().getLogFileName(),
					ABSStringUtils.getTimestampToString(process.getLastRun()), null, 0, absLogProcessJobID,
					settingLogDestination);
			plf.addMessageLinePlusNewLine("");

			plfError = new ScheduledProcessLogFile(process.getProcess().getLogFileName(),
					ABSStringUtils.getTimestampToString(process.getLastRun()), "_Failed", 0, -1,
					1);

			boolean hasModule = systemSettingsAndModulesMgr.hasModuleForPlant(process.getPlant().getCode(),
					ABSModules.AVERAGEBASEDSTANDARDS);
			if (!hasModule) {
				plf.addMessageLinePlusNewLine(getResourceBundle().getString("msgModule") + " AVERAGEBASEDSTANDARDS "
						+ getResourceBundle().getString("msgNot_in_license"), 3);
				plfError.addMessageLinePlusNewLine(getResourceBundle().getString("msgModule") + " AVERAGEBASEDSTANDARDS "
						+ getResourceBundle().getString("msgNot_in_license"), 3);
				return;
			}

			int noWeeks = systemSettingsAndModulesMgr.getIntSettingValue(process.getPlant(), "WEEKSAVGCALCDELSTD");
			int settingAvgBasedCalc = systemSettingsAndModulesMgr.getIntSettingValue(process.getPlant(),
					"AVERAGEBASEDCALC");
			// Fewer than 2 weeks gives no usable average, so the run stops after logging.
			if (noWeeks <= 1) {
				plf.addMessageLinePlusNewLine(getResourceBundle().getString(" proxyPL_Message6")
						+ " WEEKSAVGCALCDELSTD = " + noWeeks + " . " + getResourceBundle().getString("msgNo_Average_can"), 3);
				plfError.addMessageLinePlusNewLine(getResourceBundle().getString(" proxyPL_Message6")
								+ " WEEKSAVGCALCDELSTD = " + noWeeks + " . " + getResourceBundle().getString("msgNo_Average_can"),
						3);
				return;
			}


			// 1. customers
			List<Customer> customers = pdCustomer.getAllCustomersForAverageCalcDelStd(process.getPlant().getID());
			if (customers == null || customers.isEmpty()) {
				plf.addMessageLinePlusNewLine(getResourceBundle().getString("msgNo_customers_found"));
				return;
			}
			Iterator<Customer> it = customers.iterator();
			Customer cust = null;
			int noRec = 0;
			while (it.hasNext()) {
				cust = it.next();
				noRec = 0;
				plf.addMessageLinePlusNewLine(getResourceBundle().getString("Customer") + " " + cust.getNumber() + " "
						+ cust.getName());

				// The window is today back to today minus noWeeks weeks, e.g. 4 weeks before
				// today.
				Date toDate = Date.valueOf(LocalDate.now());
				Date fromDate = ABSDateUtils.getDatePlusWeeks(toDate, -noWeeks);


				// 2. products
				List<PackingNoteLine> products = pdPackingNoteLine.getAllLinesForAverageCalcDelStd(cust.getID(),
						fromDate, toDate, cust.getStandardsBasedOn(), settingAvgBasedCalc);
				if (products == null || products.isEmpty()) {
					plf.addMessageLinePlusNewLine("\t" + getResourceBundle().getString("msgNo_products_found"));
				} else {
					long prevDipID = -1, prevProdID = -1, prevSizeID = -1, prevFmID = -1;
					int prevWeek = 0, prevYear = 0, prevDaynr = 0;

					int noDelDays = 0;
					int delAmnt = 0;
					int nrWeeks = 1;
					int avg = 0;
					int weekAvg = 0;
					int totAvg = 0;
					Iterator<PackingNoteLine> itprod = products.iterator();
					PackingNoteLine pnl = null;
					while (itprod.hasNext()) { // per product, leveradres (dit is dpID), maat en afwerkmethode
						pnl = itprod.next();
						// A change in any of the four key parts closes the previous group and
						// writes its average; the first line only opens a group.
						if (prevDipID != pnl.getPackingNote().getDistributionPoint().getID() // nieuwe dp
								|| prevProdID != pnl.getProduct().getID() || // of nieuwe prod
								prevSizeID != pnl.getSizeDefinition().getID() || // of nieuwe maat
								prevFmID != pnl.getFinishingMethod().getID() // of nieuwe afwerkmethode
						) {
							if (prevDipID != -1) { // niet bij de eerste record
								// Weekly mode: each week's average is the truncated daily average,
								// and the group average is the rounded-up mean of the weekly ones.
								// Example: week 1 with 10 and 12 gives 11, week 2 with 9 gives 9,
								// total 20 over 2 weeks gives 10.
								if (isStandardBasedOnAvgPerWeek(cust)) { // bij berekening per week is meerdere weken nodig
									if (noDelDays != 0) {
										weekAvg = (int) ((double) delAmnt / noDelDays);
									}
									totAvg = totAvg + weekAvg;
									if (nrWeeks != 0) {
										avg = (int) ABSNumberUtils.roundUp((double) totAvg / nrWeeks);
									}
									plf.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays
											 + " WeekAvg: " + weekAvg);
									plf.addMessageLinePlusNewLine("    TotAvg: " + totAvg + " nrWeeks: " + nrWeeks
											+ " AVG: " + avg);

									nrWeeks = 0;
									weekAvg = 0;
									delAmnt = 0;
									totAvg = 0;
								} else {
									if (noDelDays != 0) {
										avg = (int) ABSNumberUtils.roundUp((double) delAmnt / noDelDays);
									}
									plf.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " AVG: " + avg);
								}
								// Day number -1 is passed unless the customer's standards are per
								// day of week; the returned count of updated lines is added to
								// noRec.
								noRec = noRec
										+ pdStandardDeliveryLine.updateStdDelAmntForAvgCalculation(prevDipID,
												prevProdID, prevSizeID, prevFmID,
												isStandardBasedOnAvgPerDayOfWeek(cust) ? prevDaynr : -1, avg, toDate);
							}
							plf.addMessageLinePlusNewLine("  " + getResourceBundle().getString("Product") + " "
									+ pnl.getProduct().getCode() + " (dpID: " + pnl.getPackingNote().getDistributionPoint().getID() +")");
						}
						// Per-day-of-week mode closes a day bucket when the day number changes and
						// writes an average for that day.
						if (isStandardBasedOnAvgPerDayOfWeek(cust) && prevDipID != -1 && prevDaynr != pnl.getPackingNote().getDayNumber() ){
							if (noDelDays != 0) {
								avg = (int) ABSNumberUtils.roundUp((double) delAmnt / noDelDays);
							}
							plf.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " AVG: " + avg);
							noRec = noRec
									+ pdStandardDeliveryLine.updateStdDelAmntForAvgCalculation(prevDipID, prevProdID,
									prevSizeID, prevFmID, prevDaynr, avg, toDate);

							delAmnt = 0;
							noDelDays = 0;
						} else if (isStandardBasedOnAvgPerWeek(cust) && prevDipID != -1 // niet bij de eerste record
								&& (prevYear != pnl.getPackingNote().getYear() || prevWeek != pnl.getPackingNote().getWeek())) { // maar andere week
							if (noDelDays != 0) {
								weekAvg = (delAmnt / noDelDays);
							}
							if (nrWeeks > 0) {
								plf.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " WeekAvg: " + weekAvg);
							}
							totAvg = totAvg + weekAvg;
							nrWeeks = nrWeeks + 1;
							noDelDays = 0;
							delAmnt = 0;
						}
						// AVERAGEBASEDCALC 1 sums delivered amounts, any other value sums amounts
						// to be delivered.
						delAmnt = delAmnt
								+ ((settingAvgBasedCalc == 1) ? pnl.getDeliveredAmount() : pnl.getToBeDeliveredAmount()); // totaal van (te) leveren artikelen

						noDelDays = noDelDays + 1; // aantal leverdagen
						prevDipID = pnl.getPackingNote().getDistributionPoint().getID();
						prevProdID = pnl.getProduct().getID();
						prevSizeID = pnl.getSizeDefinition().getID();
						prevFmID = pnl.getFinishingMethod().getID();
						prevYear = pnl.getPackingNote().getYear();
						prevWeek = pnl.getPackingNote().getWeek();
						prevDaynr = pnl.getPackingNote().getDayNumber();
					} // per product

					// last record
					if (pnl != null) {
						if (isStandardBasedOnAvgPerWeek(cust)) {
							weekAvg = (delAmnt / noDelDays);
							totAvg = totAvg + weekAvg;
							avg = (int) ABSNumberUtils.roundUp((double) totAvg / nrWeeks);
							plf.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " WeekAvg: " + weekAvg);
							plf.addMessageLinePlusNewLine("    TotAvg: " + totAvg + " nrWeeks: " + nrWeeks + " AVG: " + avg);
						} else {
							avg = (int) ABSNumberUtils.roundUp((double) delAmnt / noDelDays);
							plf.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " AVG: " + avg);
						}
						noRec = noRec
								+ pdStandardDeliveryLine.updateStdDelAmntForAvgCalculation(pnl.getPackingNote()
										.getDistributionPoint().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition()
										.getID(), pnl.getFinishingMethod().getID(), isStandardBasedOnAvgPerDayOfWeek(cust) ? prevDaynr : -1,
										avg, toDate);
					}
				}
				plf.addMessageLinePlusNewLine("================== + ");
				plf.addMessageLinePlusNewLine("\t" + noRec + " " + getResourceBundle().getString("msgStandard_delivery_lines"));
			}// per customer
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (plf != null) {
					plf.end();
				}
				if (plfError != null) {
					plfError.end();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}


	}

	/**
	 * Standards based on value 2 mean one average per day of the week.
	 */
	private boolean isStandardBasedOnAvgPerDayOfWeek(Customer cust) {
		return cust.getStandardsBasedOn() == 2;
	}

	/**
	 * Standards based on value 1 mean averages per week.
	 */
	private boolean isStandardBasedOnAvgPerWeek(Customer cust) {
		return cust.getStandardsBasedOn() == 1;
	}


	/**
	 * Without fixed item info both historical prices count as 0.
	 */
	public double calculateActualReplacementPrice(ProductListPerCustomer plpc, UniqueItemFixedInfo uif)
			throws ServerArchipelException {
		return calculateActualReplacementPrice(plpc, uif!=null?uif.getHistReplacementPriceFirstUse():0, uif!=null?uif.getHistReplacementPriceLastUse():0);
	}

	/**
	 * The residual value scheme decides the source: type 1 the current replacement price (price
	 * type 3 today), 2 the first-use price, 3 the last-use price. No PLPC, no scheme or another
	 * type gives 0.
	 */
	public double calculateActualReplacementPrice(ProductListPerCustomer plpc,
			double histReplacementPriceFirstUse, double histReplacementPriceLastUse)
			throws ServerArchipelException {
		double replacementPrice = 0;
		if (plpc != null) {
			ResidualValueScheme rvs = plpc.getResidualValueScheme();
			if (rvs != null) {
				if (rvs.getReplacementPriceType() == 1) { // gebruik actuele prijs
					GenericPrice price = null;
					price = this.getPricesPDHelper().findPrice(3, plpc, Date.valueOf(LocalDate.now()), false);
					if (price != null) {
						replacementPrice = price.getPrice();
					}
				} else if (rvs.getReplacementPriceType() == 2) {
					replacementPrice = histReplacementPriceFirstUse;
				} else if (rvs.getReplacementPriceType() == 3) {
					replacementPrice = histReplacementPriceLastUse;
				}
			}
		}
		return replacementPrice;
	}

	/**
	 * Ends a temporary rent stop on a wearer inventory once the grace period has passed. A missing
	 * TEMPRENTSTOPGRACEPERIOD setting leaves the period at 0, and then nothing is changed.
	 */
	public void setTemporaryRentStopEndDate(UniqueItem uniqueItem, Date currentDate)
			throws ServerArchipelException {
		int tempRentStopGracePeriod = 0;
		try {
			tempRentStopGracePeriod = systemSettingsAndModulesMgr.getIntSettingValue("TEMPRENTSTOPGRACEPERIOD");
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLogOnly("System setting TEMPRENTSTOPGRACEPERIOD not found !");
		}

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("UNIQUEITEM_ID", 1, uniqueItem.getID(), 9);
		// The item is reloaded by ID to read its stored pool flag, which the passed object may not
		// carry.
		ArrayList<UniqueItem> list = pdUniqueItem.getCollection(sc);
		if (!list.isEmpty()) {
			UniqueItem uiTemp = list.get(0);

			// alleen non-pool items zonder leaseweken, als er een wachttijd is ingesteld
			if (tempRentStopGracePeriod > 0 && uniqueItem.getLeaseWeeks() == null
					&& uiTemp.getPoolItem() == 2) {
				WearerInventory wi = uniqueItem instanceof UniqueItemNonPool
						? ((UniqueItemNonPool) uniqueItem).getWearerInventory() : null;
				if (uniqueItem instanceof UniqueItemNonPool && wi != null) {
					pdWearerInventory.loadInfo(wi);
					// Example with a start on the 1st and a 14-day grace period: the end date is
					// set only when the current date is after the 15th and no end date other than
					// the max date is stored yet.
					if (ABSDateUtils.compareSQLDates(wi.getTemporaryRentStopStartDate(), currentDate) != 1 //  startDate niet in de toekomst
							&& ABSDateUtils.compareSQLDates(wi.getTemporaryRentStopEndDate(), ABSDateUtils.getABSMaxDate()) == 0 // nog geen einddatum
							&& ABSDateUtils.compareSQLDates(currentDate, ABSDateUtils.getDatePlusDays(wi.getTemporaryRentStopStartDate(),
									tempRentStopGracePeriod)) == 1) { // currentDate later dan startDate + gracePeriode
						wi.setTemporaryRentStopEndDate(currentDate);
						// The item that ended the rent stop is recorded on the inventory.
						wi.setRentStopDeactivatedByItemID(uniqueItem.getID());
						pdWearerInventory.storeInfo(wi);
					}
				}
			}
		}
	}

	/**
	 * Returns the PLPC active on the date with its wash, rent, replacement, sales and type 9
	 * prices filled in where missing. With getDummy a bare PLPC with billing method 3 is used when
	 * none is found; otherwise null is returned.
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

			if (productListPerCustomer.getCurrentPrice(1) == null) {
				// The COG-separate flag is set on the helper only for the wash lookup and reset
				// right after.
				pdPrices.setWashCOGPriceSeparate(true);
				productListPerCustomer.setCurrentPrice(1, pdPrices.findPrice(1, productListPerCustomer, date, false));
				productListPerCustomer.setCurrentDiscount(1, pdPrices.findDiscount(1, productListPerCustomer, date));
				pdPrices.setWashCOGPriceSeparate(false);
			}

			// With special-size charging for this customer, the rent price is always looked up
			// again, on a copy carrying the requested size ID, even if a price is present; that
			// path sets no discount.
			boolean shouldChargeSpecialRentPrice = pdPrices.hasChargeSpecialSize() && pdPrices.shouldChargeSpecialRentPrice(customerID);
			if (shouldChargeSpecialRentPrice) {
				//If the customer should be charged based on the original size ID
				//then this size ID should be used to select the applicable price in the pricelist of the used sizeDefinition
				ProductListPerCustomer plpcCopy = (ProductListPerCustomer) productListPerCustomer.makeCopy();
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

			// Type 9 gets a price but never a discount.
			if (productListPerCustomer.getCurrentPrice(9) == null) {
				productListPerCustomer.setCurrentPrice(9, pdPrices.findPrice(9, productListPerCustomer, date, false));
			}
		}

		return productListPerCustomer;
	}

	/**
	 * Single price lookup with wash COG prices kept separate.
	 */
	public GenericPrice findPrice(int priceType, PersistentObject po, Date date) throws ServerArchipelException {
		PricesPDHelper pdPrices = this.getPricesPDHelper();
		pdPrices.setWashCOGPriceSeparate(true);
		return pdPrices.findPrice(priceType, po, date, false);
	}
	
	/**
	 * Returns the planned out date, route, stop and route stop for a wearer's item.
	 * deliveryDetermination 0 uses the delivery scheme and route stops; other values use the
	 * unique item route calculation at the processing plant.
	 */
	public DTODeliveryDateWithRouteStop getNextDeliveryDateWithRouteStopFromWearer(
			long ldate, long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, long wearerID, long plpcID, boolean useCustomerPlantWhenNoPlpc) throws ServerArchipelException {

		Date date = ABSDateUtils.fromLongToDate(ldate);

		long deliveryPointID = pdWearer.getDeliveryPointOfEmployment(wearerID, 1); 
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		// The scan procedures must be initialised before the delivery determination setting is
		// read from them.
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
				rs = deliverySchemesProcedures.getNextRouteStopForCustomer(
						date, customerID, departmentID, 2, true, -2L);
			}

			if (rs != null) {
				// The stop number set here is replaced by the STOPNUMBER looked up from the stop
				// ID when that ID is above 0.
				dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(rs.getStopNumber());
				if (rs.getRoute() != null && rs.getRoute().getID() > 0) {
					dtoDeliveryDateWithRouteStop.setPlannedOutRouteID(rs.getRoute().getID());
					long plannedOutRouteNumber = HelperService.getIDByCode("ROUTE", "ROUTE_ID", "ROUTENUMBER", Long.valueOf(rs.getRoute().getID()));
					dtoDeliveryDateWithRouteStop.setPlannedOutRouteNumber(plannedOutRouteNumber);
				}
				if (rs.getStopID() > 0) {
					dtoDeliveryDateWithRouteStop.setPlannedOutStopID(rs.getStopID());
					long plannedOutRouteStop = HelperService.getIDByCode("STOP", "STOP_ID", "STOPNUMBER", Long.valueOf(rs.getStopID()));
					dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(plannedOutRouteStop);
				}
			}

			dtoDeliveryDateWithRouteStop.setRouteStopID(rs != null ? rs.getID() : -1L);

		} else {

			long plantID = -1L;
			// Without a PLPC (ID -1) and when asked, the plant comes from the customer's
			// processing business unit; otherwise from the PLPC's. -1 falls back to the session
			// plant.
			if (useCustomerPlantWhenNoPlpc && plpcID == -1L) {
				plantID = pdCustomerActivities.getPlantIDForProcessingBUForCustomer(customerID);
			} else {
				plantID = pdCustomerActivities.getPlantIDForProcessingBUForPLPC(plpcID);
			}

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

	public synchronized static File createLogFile(String fileName, String directoryName) {
		String logMask = ABSFileUtils.getUniqueMaskForLogFile();
		fileName += "_" + logMask + ".log";
		String folder = null;
		if (ABSFolders.getInstance().getLogFolder().length() > 0) {
			folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + directoryName;
		} else {
			folder = directoryName;
		}
		HelperTools.makeFolder(folder);
		return new File(folder, fileName);
	}
	
	/**
	 * Returns a new list sorted by product code; the passed list keeps its order.
	 */
	public ArrayList<ProductListPerCustomer> sortByProductCodes(ArrayList<ProductListPerCustomer> products) {
		// sort by productCode
		products = products.stream()
				.sorted((p1,p2) -> p1.getProduct().getCode().compareTo(p2.getProduct().getCode()))
				.collect(Collectors.toCollection(ArrayList::new));
		return products;
	}
	
	/**
	 * Sorts the passed list in place by ascending count sequence of each line's PLPDP.
	 */
	public void sortbyPlpdCountSequence(ArrayList <StandardDeliveryLine> standardDeliveryLines) {
		// sort by count sequence
		standardDeliveryLines.sort((p1,p2) -> Integer.valueOf(p1.getProductListPerDistrPoint().getCountSequence())
				.compareTo(Integer.valueOf(p2.getProductListPerDistrPoint().getCountSequence())));
	}

	/**
	 * Sends the message to the progress listener and, when a writer is given, appends it with
	 * CRLF. A write failure is only logged. proxyPL must not be null.
	 */
	public void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message) {
		proxyPL.setMessage(message);
		if (fw != null) {
			try {
				fw.write(message + "\r\n");
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
			}
		}
	}

	/**
	 * Same as the writer version but logs at level 1 in a process log file.
	 */
	public void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logFile, String message) {
		proxyPL.setMessage(message);
		if (logFile != null) {
			try {
				logFile.addMessageLinePlusNewLine(message, 1);
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
			} 
		}
	}

	/**
	 * Error variant: proxyPL may be null here, and the log level is 3.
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
	 * Stores one copy of the rent price for each size billing group of the product's group, raised
	 * by that group's surcharge: 20.00 with 15 percent gives 20 * 115 / 100 = 23.0.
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
			generalRentPriceSpecial.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100.0);
			pdGeneralRentPrice.create(generalRentPriceSpecial);		
		}
	}

	/**
	 * Same surcharge expansion as for rent prices, for sales prices.
	 */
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

	/**
	 * Same surcharge expansion as for rent prices, for replacement prices.
	 */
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
	 * Creates surcharge prices for the "*" lines of a contract price list. A missing
	 * SIZESPECIALCHARGEOPTIONS setting counts as 0. Nothing happens without the special-size
	 * module or when the contract does not use product size surcharge pricing.
	 */
	public void createSpecialSizePrices(GeneralPriceList gpl) throws ServerArchipelException {
		int ssSizeSpecialChargeOptions = 0;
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

			default:
				break;
			}
		}						
	}

	/**
	 * Runs only when the options setting includes rent prices; each "*" line is expanded by
	 * createSpecialGeneralRentPrices.
	 */
	private void createSpecialSizeRentPrice(GeneralPriceList gpl, int ssSizeSpecialChargeOptions) throws ServerArchipelException {
		if (PriceTypeBySSChargeSpecialSize.isForRentPrice(ssSizeSpecialChargeOptions)) {
			List<GeneralRentPrice> priceStarRentList = getStarGeneralRentPrices(gpl, gpl.getPriceLines());
			if (!priceStarRentList.isEmpty()) {
				for (GeneralRentPrice priceStar : priceStarRentList) {
					createSpecialGeneralRentPrices(priceStar);
				}
			}
		}
	}

	/**
	 * Runs only when the options setting includes replacement prices.
	 */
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

	/**
	 * Runs only when the options setting includes sales prices.
	 */
	private void createSpecialSizeSalesPrice(GeneralPriceList gpl, int ssSizeSpecialChargeOptions) throws ServerArchipelException
	{
		if(!PriceTypeBySSChargeSpecialSize.isForSalesPrice(ssSizeSpecialChargeOptions))
			return;
		
		List<GeneralSalesPrice> priceStarSalesList = getStarGeneralSalesPrices(gpl, gpl.getPriceLines());
		if(!priceStarSalesList.isEmpty())
		{
			for (GeneralSalesPrice priceStar : priceStarSalesList) 
			{
				createSpecialGeneralSalesPrices(priceStar);
			}
		}
	}
	
	/**
	 * Returns the lines with size code "*". They are the same objects, not copies, and each gets
	 * its price list set so the stored copies belong to it.
	 */
	private List<GeneralRentPrice> getStarGeneralRentPrices(GeneralPriceList generalPriceList, List<GeneralRentPrice> generalRentPrices)
	{
		List<GeneralRentPrice> priceStarList = new ArrayList<GeneralRentPrice>();
		for (GeneralRentPrice price: generalRentPrices) 
		{
			if("*".equals(price.getSizeDefinition().getCode()))
			{
				GeneralRentPrice grpStar = price;
				grpStar.setGeneralPriceList(generalPriceList);
				priceStarList.add(grpStar);
			}
		}
		return priceStarList;
	}
	
	private List<GeneralSalesPrice> getStarGeneralSalesPrices(GeneralPriceList generalPriceList, List<GeneralSalesPrice> generalSalesPrices)
	{
		List<GeneralSalesPrice> priceStarList = new ArrayList<GeneralSalesPrice>();
		for (GeneralSalesPrice price: generalSalesPrices) 
		{
			if("*".equals(price.getSizeDefinition().getCode()))
			{
				GeneralSalesPrice gspStar = price;
				gspStar.setGeneralPriceList(generalPriceList);
				priceStarList.add(gspStar);
			}
		}
		return priceStarList;
	}
	
	private List<GeneralReplacementPrice> getStarGeneralReplacementPrices(GeneralPriceList generalPriceList, List<GeneralReplacementPrice> generalReplacementPrices)
	{
		List<GeneralReplacementPrice> priceStarList = new ArrayList<GeneralReplacementPrice>();
		for (GeneralReplacementPrice price: generalReplacementPrices) 
		{
			if("*".equals(price.getSizeDefinition().getCode()))
			{
				GeneralReplacementPrice grpStar = price;
				grpStar.setGeneralPriceList(generalPriceList);
				priceStarList.add(grpStar);
			}
		}
		return priceStarList;
	}

	/**
	 * Deletes a PLPC after checking its dependants in this order: product conversions, dependent
	 * types 1, 2 and 3, and unique service items. Any hit throws with the count. Then runs
	 * residential processing in delete mode, removes the row and writes garment dispenser removal
	 * transactions.
	 */
	public void deleteProductListPerCustomer(long id) throws ServerArchipelException 
	{
		ProductListPerCustomer productListPerCustomer = new ProductListPerCustomer(id);
		pdProductListPerCustomer.loadInfo(productListPerCustomer);
		
		int noOfDependentRec = pdProductConversion.getNumberOfDependentRecords(productListPerCustomer);
		if(noOfDependentRec > 0)
			throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec +
					" " + getResourceBundle().getString("msgCancelProdConv"), 
					getResourceBundle().getString("msgCannot_delete_"));
		
		noOfDependentRec = pdProductListPerCustomer.getNumberOfDependentRecords(productListPerCustomer, 1);
		if(noOfDependentRec > 0)
			throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec + 
					" " + getResourceBundle().getString("msgwearer_inventories"), getResourceBundle().getString("msgCannot_delete_"));
		
		noOfDependentRec = pdProductListPerCustomer.getNumberOfDependentRecords(productListPerCustomer, 2);
		if(noOfDependentRec > 0)
			throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec + 
					" " + getResourceBundle().getString("msgdelivery_variations"), getResourceBundle().getString("msgCannot_delete_"));
		
		noOfDependentRec = pdProductListPerCustomer.getNumberOfDependentRecords(productListPerCustomer, 3);
		// Type 3 allows one dependent record; only two or more block the delete.
		if(noOfDependentRec > 1)
			throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec + 
					" " + getResourceBundle().getString("msgstandard_delivery"), getResourceBundle().getString("msgCannot_delete_"));
		
		if(hasModuleUniqueItemService())
		{
			//check for registered unique items
			checkDeletePLPCForUniqueItemService(productListPerCustomer);
		}
		
		processDeletingOrInactivatingResidentialPLPC(productListPerCustomer, true);
		
		pdProductListPerCustomer.remove(id);
		
		// Checked after removal, so it tells whether another PLPC for the same product remains;
		// false leads to a product-level removal transaction.
		boolean bExists = pdProductListPerCustomer.extstsProductListPerCustomer(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID());
		boolean sizeStar = false;
		
		pdCustomer.loadInfo(productListPerCustomer.getCustomer());
		
		processRemovingPLPCForGarmentDispenser(productListPerCustomer, bExists, sizeStar);
	}
	
	/**
	 * For unique item service type 1: a PLPC active today is blocked by any service item; an
	 * expired PLPC only when no other active PLPC with the same key exists. A PLPC that starts in
	 * the future is not checked.
	 */
	private void checkDeletePLPCForUniqueItemService(ProductListPerCustomer plpc) throws ServerArchipelException
	{
		pdProduct.loadUniqueItemServiceInfo(plpc.getProduct());
		if(plpc.getProduct().getUniqueItemService() != null && plpc.getProduct().getUniqueItemService().getType() 
				== 1)
		{
			int noOfDependentRec = 0;
			Date today = Date.valueOf(LocalDate.now());
			
			//If active check if there are unique items
			if(ABSDateUtils.compareSQLDates(plpc.getDateActive(), today) <= 0 && ABSDateUtils.compareSQLDates(plpc.getDateInactive(), today) > 0)
			{
				noOfDependentRec = pdUniqueItem.countUniqueItemsServicePerPLPC(plpc.getCustomer().getID(), 
						plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID());
				if(noOfDependentRec > 0)
					throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec + 
							" " + getResourceBundle().getString("msgUnique_ServiceItems"), getResourceBundle().getString("msgCannot_delete_") +
							" " + getResourceBundle().getString("msgDelete_UniqueServiceItems"));
			}
			else if(ABSDateUtils.compareSQLDates(plpc.getDateInactive(), today) < 0)
			{
				boolean bExistsActivePLPC = pdProductListPerCustomer.extstsProductListPerCustomer(
						plpc.getCustomer().getID(), plpc.getProduct().getID(), 
						plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID());
				
				noOfDependentRec = pdUniqueItem.countUniqueItemsServicePerPLPC(plpc.getCustomer().getID(), 
						plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID());
				
				if(!bExistsActivePLPC && noOfDependentRec > 0)
					throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec + 
							" " + getResourceBundle().getString("msgUnique_ServiceItems"), getResourceBundle().getString("msgCannot_delete_") +
							" " + getResourceBundle().getString("msgDelete_UniqueServiceItems"));
			}
		}
	}

	/**
	 * For merchandise type 2, writes a type 34 transaction for each size no longer covered by any
	 * PLPC of the customer and product, and a type 32 transaction when the product itself is gone.
	 * With size "*" each stored size except "*" is checked.
	 */
	protected void processRemovingPLPCForGarmentDispenser(ProductListPerCustomer productListPerCustomer, boolean bExists, boolean sizeStar)
			throws ServerArchipelException {
		boolean bExistsSize;
		if (productListPerCustomer.getCustomer().isUsesGarmentDispenser())
		{
			pdProduct.loadInfo(productListPerCustomer.getProduct());
			if (productListPerCustomer.getProduct().getTypeOfMerchandise() == 2) // Textile
			{
				bExistsSize = false;
				pdSizeDefinition.loadInfo(productListPerCustomer.getSizeDefinition());
				if (productListPerCustomer.getSizeDefinition().getCode().equals("*"))
				{// load sizes
					// The passed sizeStar is overwritten here, so the single-size check below runs
					// only for PLPCs without "*".
					sizeStar = true;
					List sizes = pdProductSize.loadAll(productListPerCustomer.getProduct().getID());
					if (sizes != null)
					{
						Iterator it = sizes.iterator();
						while (it.hasNext())
						{
							ProductSize productSize = (ProductSize) it.next();
							if(!productSize.getCode().equals("*"))
							{
								bExistsSize = pdProductListPerCustomer.exitstsProductListPerCustomerForCustomerProductSize(
										productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(), productSize.getID(), false);
								if (!bExistsSize) {
									createGDTransaction(32 + 2, productListPerCustomer.getCustomer(),
											productListPerCustomer.getProduct().getCode(), -1, -1,
											(productSize.getLegacySizeCode() != null ? productSize.getLegacySizeCode() : productSize.getCode()), null,
											null, productListPerCustomer.getProduct().getID());
								}
							}
						}
					}
				}
				if (!sizeStar) 
				{
					bExistsSize = pdProductListPerCustomer.exitstsProductListPerCustomerForCustomerProductSize(
							productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(), productListPerCustomer.getSizeDefinition().getID(), false);
					if (!bExistsSize) {
						createGDTransaction(32 + 2, productListPerCustomer.getCustomer(), productListPerCustomer.getProduct().getCode(), -1, -1,
								(productListPerCustomer.getSizeDefinition().getLegacySizeCode() != null ? productListPerCustomer.getSizeDefinition().getLegacySizeCode() :
								productListPerCustomer.getSizeDefinition().getCode()), null, null, productListPerCustomer.getProduct().getID());
					}
				}
				// delete product transaction
				if (!bExists)
					createGDTransaction(32, productListPerCustomer.getCustomer(), productListPerCustomer.getProduct().getCode(), -1, -1, null, null, null, productListPerCustomer.getProduct().getID());
			}
		}
	}
	
	/**
	 * Only for customers whose residential client filter setting is 2. A standard-finishing-method
	 * PLPC hands its standard role to the single non-standard one: 0 found means several, which
	 * throws; a positive ID is promoted. Otherwise the filters for the PLPC's own finishing method
	 * are removed.
	 */
	protected void processDeletingOrInactivatingResidentialPLPC(ProductListPerCustomer productListPerCustomer, boolean delete) throws ServerArchipelException
	{
		Customer customer = productListPerCustomer.getCustomer();
		int clientFilter = 0;

		// get customer residential settings
		clientFilter = pdCustomerResidentialSettings.getClientFilterAssignProductForCustomer(customer.getID());
		
		if(clientFilter == 2)
		{			
			long customerID = customer.getID();
			Product product = productListPerCustomer.getProduct();
			long productID = product.getID();
			
			if(productListPerCustomer.getClientFilterStandardProductFm() == 1)
			{
				ABSResourceBundle resPLPC = getResourceBundle("ProductListPerCustomer_Res");
				long nonStandardFMID = pdProductListPerCustomer.getSingleNotStandardProductFinishingMethod(customerID, productID);
				
				if(nonStandardFMID == 0)
					throw new ServerArchipelException(resPLPC.getString("msgThere_areMultipleNotStandardPLPC") +"\r\n" +
							(delete ? resPLPC.getString("msgStandardFMDelete_NotAllowed") : resPLPC.getString("msgStandardFMInactive_NotAllowed")));
				
				if(nonStandardFMID > 0)
				{
					pdProductListPerCustomer.updateStandardForProduct(nonStandardFMID);
					removeAllClientProductFMFilter(customerID, productID, nonStandardFMID);
				}
			}
			else
			{
				//check if the client/productfm filter has to be removed when deleting PLPC
				removeAllClientProductFMFilter(customerID, productID, productListPerCustomer.getFinishingMethod().getID());
			}
		}
	}
	
	/**
	 * Each client filter first has its URI moved to the customer's standard finishing method, then
	 * all filters for the given finishing method are removed.
	 */
	protected void removeAllClientProductFMFilter(long customerID, long productID, long nonStandardFMID) throws ServerArchipelException
	{
		long finishingMethodID = pdProductListPerCustomer.getStandardFinishingMethodForCustomer(customerID, productID);
		
		ArrayList<Long> clientIDs = pdClientProdFinishingMethod.getALLClientProductFinishingMethodFilter(customerID, productID, nonStandardFMID);
		
		for (long clinetID : clientIDs) 
		{
			pdClientProdFinishingMethod.updateURIBeforeRemove(clinetID, productID, nonStandardFMID, finishingMethodID);
		}
		pdClientProdFinishingMethod.removeAllForPLPC(customerID, productID, nonStandardFMID);
	}
	
	/**
	 * Maps the rent type number to its label; unknown types give an empty string.
	 */
	public String getTypeOfRentDesc(ABSResourceBundle res, int type)
	{
		switch (type)
		{
			case 1:
				return res.getString("Circulating_Inventory");
			case 2:
				return res.getString("Changes_per_week");
			case 3:
				return res.getString("Overuse");
			case 4:
				return res.getString("Frequency");
			case 5:
				return res.getString("Underuse");
			case 6:
				return res.getString("lblLease");
			case 7:
				return res.getString("lblCirculating_InventorySplit");
			case 8:
				return res.getString("Invoice_Frequency");
			default:
				return "";
		}
	}
	
	/**
	 * Maps invoice frequency 10, 40 and 110 to labels; any other value gives an empty string.
	 */
	public String getInvoiceFrequencyDesc(ABSResourceBundle res, int frequencyNumber)
	{
		switch (frequencyNumber)
		{
			case  10:
				return res.getString("Weekly");
			case  40:
				return res.getString("4Weekly");
			case 110:
				return res.getString("Monthly");
			default:
				return "";
		}
	}
	
	/**
	 * Maps wash price types 1, 2, 4 and 5 to labels; type 3 and others give an empty string.
	 */
	public String getPriceTypeWashDesc(ABSResourceBundle res, int type)
	{
		
		switch (type)
		{
			case 1:
				return res.getString("lblAll");
			case 2:
				return res.getString("lblCOGonly");
			case 4:
				return res.getString("lblSplitPrice");
			case 5:
				return res.getString("lblHeavySoil");
			default:
				return "";
		}
	}
	
	/**
	 * With the special-size module and a contract using surcharge pricing, fills missing size
	 * billing groups and appends the surcharge copies to the passed list itself before everything
	 * is saved.
	 */
	public ContractPriceList saveAllGeneralContractPrices(int priceType, Contract contract, List prices) throws ServerArchipelException
	{
		if(hasModuleChargeSpecialSize() && contract.isUseProdSizeSurchargePricing() && prices != null)
		{
			setSizeBillingGroup(prices);

			// The copies are built from the list before they are added to it, so they are not
			// expanded again.
			List<GenericPrice> specialPrices = buildSpecialGeneralPrices(prices);
			prices.addAll(specialPrices);
		}

		PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
		return pricesPDHelper.saveAllGeneralContractPrices(priceType, contract, prices);
	}

	/**
	 * Gives every rent, sales and replacement price without a size billing group one: the standard
	 * group for size "*", otherwise the product size's default group. Prices that already have a
	 * group are untouched.
	 */
	private void setSizeBillingGroup(List<GenericPrice> prices) throws ServerArchipelException
	{
		long sizeStarID = pdSizeDefinition.getSizeStarID();
		SizeBillingGroup standardSizeBillingGroup = pdSizeBillingGroup.getStandardSizeBillingGroup();
		
		List<GeneralRentPrice> rentPricesToProcess = prices.stream()
				.filter(price -> price instanceof GeneralRentPrice && ((GeneralRentPrice)price).getSizeBillingGroup() == null)
				.map(price -> (GeneralRentPrice)price)
				.collect(Collectors.toList());
		
		for (GeneralRentPrice rentPrice : rentPricesToProcess)
		{
			if(rentPrice.getSizeDefinition().getID() == sizeStarID)
			{
				rentPrice.setSizeBillingGroup(standardSizeBillingGroup);
			}
			else
			{
				rentPrice.setSizeBillingGroup(productService.getDefaultSizeBillingGroupForProductSize(rentPrice.getProduct().getID(), rentPrice.getSizeDefinition().getID()));
			}
		}
		
		List<GeneralSalesPrice> salesPricesToProcess = prices.stream()
				.filter(price -> price instanceof GeneralSalesPrice && ((GeneralSalesPrice)price).getSizeBillingGroup() == null)
				.map(price -> (GeneralSalesPrice)price)
				.collect(Collectors.toList());
						
		for (GeneralSalesPrice salesPrice : salesPricesToProcess)
		{			
			if(salesPrice.getSizeDefinition().getID() == sizeStarID)
			{
				salesPrice.setSizeBillingGroup(standardSizeBillingGroup);
			}
			else
			{
				salesPrice.setSizeBillingGroup(productService.getDefaultSizeBillingGroupForProductSize(salesPrice.getProduct().getID(),
						salesPrice.getSizeDefinition().getID()));
			}
		}
		
		List<GeneralReplacementPrice> replacementPricesToProcess = prices.stream()
				.filter(price -> price instanceof GeneralReplacementPrice && ((GeneralReplacementPrice)price).getSizeBillingGroup() == null)
				.map(price -> (GeneralReplacementPrice)price)
				.collect(Collectors.toList());
		
		for (GeneralReplacementPrice replPrice : replacementPricesToProcess)
		{
			if(replPrice.getSizeDefinition().getID() == sizeStarID)
			{
				replPrice.setSizeBillingGroup(standardSizeBillingGroup);
			}
			else
			{
				replPrice.setSizeBillingGroup(productService.getDefaultSizeBillingGroupForProductSize(replPrice.getProduct().getID(),
						replPrice.getSizeDefinition().getID()));
			}
		}
	}

	/**
	 * Collects the surcharge copies for every rent, sales and replacement price. The cast requires
	 * the list to be an ArrayList; other price kinds add nothing.
	 */
	private List<GenericPrice> buildSpecialGeneralPrices(List prices) throws ServerArchipelException
	{
		List<GenericPrice> specialPrices = new ArrayList<>();
		for (GenericPrice price: (ArrayList<GenericPrice>)prices) 
		{
			if(price instanceof GeneralRentPrice)
			{
				GeneralRentPrice rentPrice = (GeneralRentPrice)price;
				specialPrices.addAll(buildSpecialGeneralRentPrices(rentPrice.getProduct().getID(), rentPrice.getSizeDefinition().getCode(), rentPrice));
			}
			else if(price instanceof GeneralSalesPrice)
			{
				GeneralSalesPrice salesPrice = (GeneralSalesPrice)price;
				specialPrices.addAll(buildSpecialGeneralSalesPrices(salesPrice.getProduct().getID(), salesPrice.getSizeDefinition().getCode(), salesPrice));
			}
			else if(price instanceof GeneralReplacementPrice)
			{
				GeneralReplacementPrice replacementPrice = (GeneralReplacementPrice)price;
				specialPrices.addAll(buildSpecialGeneralReplacementPrices(replacementPrice.getProduct().getID(), replacementPrice.getSizeDefinition().getCode(), replacementPrice));
			}
		}
		return specialPrices;
	}

    /**
     * Only a "*" price whose type is enabled by SIZESPECIALCHARGEOPTIONS is expanded, one copy per
     * size billing group with the surcharge applied, e.g. 10.00 with 5 percent gives 10.5. When
     * the product group has no groups the base price's group is cleared.
     */
    public List<GenericPrice> buildSpecialGeneralRentPrices(long productID, String sizeCode, GeneralRentPrice generalRentPrice) throws ServerArchipelException {
        List<GenericPrice> specialRentPrices = new ArrayList<>();
        if("*".equals(sizeCode) && PriceTypeBySSChargeSpecialSize.isForRentPrice(getSSSizeSpecialChargeOptions())) {
            ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(productID);
            List<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
            for(SizeBillGroupPerProdGroup sizeBillGroupPerPG: sizeBillGroupPerPGList) {
                GeneralRentPrice generalRentPriceCopy = (GeneralRentPrice) generalRentPrice.makeCopy();
                generalRentPriceCopy.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
                double price = generalRentPriceCopy.getPrice();
                generalRentPriceCopy.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100);
                specialRentPrices.add(generalRentPriceCopy);
            }
            if(sizeBillGroupPerPGList == null || sizeBillGroupPerPGList.isEmpty()) generalRentPrice.setSizeBillingGroup(null);
        }
        return specialRentPrices;
    }

    /**
     * Sales version of the surcharge expansion.
     */
    public List<GenericPrice> buildSpecialGeneralSalesPrices(long productID, String sizeCode, GeneralSalesPrice generalSalesPrice) throws ServerArchipelException {
        List<GenericPrice> specialSalesPrices = new ArrayList<>();
        if("*".equals(sizeCode) && PriceTypeBySSChargeSpecialSize.isForSalesPrice(getSSSizeSpecialChargeOptions())) {
            ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(productID);
            List<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
            for(SizeBillGroupPerProdGroup sizeBillGroupPerPG: sizeBillGroupPerPGList) {
                GeneralSalesPrice generalSalesPriceCopy = (GeneralSalesPrice) generalSalesPrice.makeCopy();
                generalSalesPriceCopy.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
                double price = generalSalesPriceCopy.getPrice();
                generalSalesPriceCopy.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100);
                specialSalesPrices.add(generalSalesPriceCopy);
            }
            if(sizeBillGroupPerPGList == null || sizeBillGroupPerPGList.isEmpty()) generalSalesPrice.setSizeBillingGroup(null);
        }
        return specialSalesPrices;
    }

    /**
     * Replacement version of the surcharge expansion.
     */
    public List<GenericPrice> buildSpecialGeneralReplacementPrices(long productID, String sizeCode, GeneralReplacementPrice generalReplacementPrice) throws ServerArchipelException {
        List<GenericPrice> specialReplacementPrices = new ArrayList<>();
        if("*".equals(sizeCode) && PriceTypeBySSChargeSpecialSize.isForReplacementPrice(getSSSizeSpecialChargeOptions())) {
            ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(productID);
            List<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
            for(SizeBillGroupPerProdGroup sizeBillGroupPerPG: sizeBillGroupPerPGList) {
                GeneralReplacementPrice generalReplacementPriceCopy = (GeneralReplacementPrice) generalReplacementPrice.makeCopy();
                generalReplacementPriceCopy.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
                double price = generalReplacementPriceCopy.getPrice();
                generalReplacementPriceCopy.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100);
                specialReplacementPrices.add(generalReplacementPriceCopy);
            }
            if(sizeBillGroupPerPGList == null || sizeBillGroupPerPGList.isEmpty()) generalReplacementPrice.setSizeBillingGroup(null);
        }
        return specialReplacementPrices;
    }

    /**
     * Reads SIZESPECIALCHARGEOPTIONS for the session plant; any error is logged and gives 0.
     */
    private int getSSSizeSpecialChargeOptions() {
        Plant plant = getSession().getCurrentBusinessUnit().getPlant();
        try {
            return systemSettingsAndModulesMgr.getIntSettingValue(plant, "SIZESPECIALCHARGEOPTIONS");
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
        }
        return 0;
    }

    /**
     * Loads both kinds of price lists for the contract; an error is logged and null is returned.
     */
    public List<GeneralPriceList> getContractPriceLists(SelectionCriteria sc, long contractID) throws ServerArchipelException {
		List<GeneralPriceList> priceLists = null;
		try {
			priceLists = pdGeneralPriceList.loadBothPricelists(sc, contractID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		return priceLists;
	}

    /**
     * Collects all type 9 prices of the contract's type 9 price lists for the PLPC, valid from
     * today up to the max date.
     */
    public ArrayList<GenericPrice> getAllGeneralImageCarePricesForContractProduct(ProductListPerCustomer plpc, long contractID)
            throws ServerArchipelException {
        List<GenericPrice> contractAllPrice = new ArrayList<>();
        List<GeneralPriceList> contractPriceLists = getContractPriceLists(new SelectionCriteria(), contractID);
        List<GeneralPriceList> contractInsurancePriceLists = contractPriceLists.stream().filter(
                generalPriceList -> generalPriceList.getPriceType() == 9)
                .collect(Collectors.toList());
        Date date = Date.valueOf(LocalDate.now());
        for(GeneralPriceList gpl: contractInsurancePriceLists) {
            contractAllPrice.addAll(getPricesPDHelper().findAllGeneralPrices(9,
                    gpl, plpc, date, ABSDateUtils.getABSMaxDate(), true, true));
        }
        return (ArrayList<GenericPrice>) contractAllPrice;
    }

    /**
     * Returns the first type 9 price found in the contract's type 9 price lists for today, or
     * null.
     */
    public GenericPrice findGenericInsurancePriceForContractProduct(ProductListPerCustomer plpc, long contractID)
            throws ServerArchipelException {
        GenericPrice genericPrice = null;
        List<GeneralPriceList> contractPriceLists = getContractPriceLists(new SelectionCriteria(), contractID);
		List<GeneralPriceList> contractInsurancePriceLists = contractPriceLists.stream().filter(
				generalPriceList -> generalPriceList.getPriceType() == 9)
				.collect(Collectors.toList());
		Date date = Date.valueOf(LocalDate.now());
		for(GeneralPriceList gpl: contractInsurancePriceLists) {
			genericPrice = getPricesPDHelper().findGeneralPrice(9,
					gpl, plpc, date, true, false);
			if(genericPrice != null) return genericPrice;
		}
		return genericPrice;
	}

    /**
     * Checks each customer of the contract against the pricing attributes: the price types and
     * discount types the contract requires, and the loss and service repair charge percentages. A
     * customer that misses one has its pricing group flag cleared. Example: attributes RentPrice
     * and WashDiscount give price type 2 and discount type 1.
     */
    public List<DTOCustomerContractCompliancy> getCommonProductsPricingCompliancy(long contractID)
            throws ServerArchipelException {
        List<String> priceAttributesForContract = pdContractAttribute.getContractAttributesForPricing(contractID);
        List<Integer> priceTypeContractAttributes = new ArrayList<>();
        List<Integer> discountTypeContractAttributes = new ArrayList<>();
        getPriceTypesFromAttributes(priceAttributesForContract, priceTypeContractAttributes,
                discountTypeContractAttributes);
        List<DTOCustomerContractCompliancy> commonPricingCompliancy =
                pdContractProduct.getAllCustomersWithContractProducts(contractID,priceTypeContractAttributes,
                        discountTypeContractAttributes);
        if(ABSCollectionsUtils.isEmpty(commonPricingCompliancy)) return new ArrayList<>();
        // Only customers already compliant on the pricing group take part in the list and map
        // lookups below.
        List<Long> customerIdWithPricingGroupCompliantList = commonPricingCompliancy.stream()
                .filter(DTOCustomerContractCompliancy::isPricingGroupCompliant).map(PersistentObject::getID)
                .collect(Collectors.toList());
        Map<Long, List<Integer>> customerPriceTypeForCPLMap = getCustomerPriceTypeForCPLMap(
                priceTypeContractAttributes, customerIdWithPricingGroupCompliantList);
        Map<Long, List<Integer>> customerPriceTypeForDPLMap = getCustomerPriceTypeForDPLMap(
                discountTypeContractAttributes, customerIdWithPricingGroupCompliantList);
        boolean useLossChargePercentage = priceAttributesForContract.contains(
                IContractPricingGroupFields.FIELDS.LOSS_CHARGE_PERCENTAGE.getName());
        boolean useSRChargePercentage = priceAttributesForContract.contains(
                IContractPricingGroupFields.FIELDS.SR_CHARGE_PERCENTAGE.getName());
        Map<Long, DTOCompliantForChargePercentages> compliantForChargePercentagesMap = getCompliantForChargePercentagesMap(
                contractID, customerIdWithPricingGroupCompliantList, useLossChargePercentage, useSRChargePercentage);
        // Caches of "customers having a price (or discount) of this type", filled once per type
        // and shared by all customers.
        Map<Integer, List<Long>> priceTypeCustIdsHasCustomerPrice = new HashMap<>();
        Map<Integer, List<Long>> priceTypeCustIdsHasCustomerDiscountPrice = new HashMap<>();
        for(DTOCustomerContractCompliancy customer: commonPricingCompliancy) {
            List<Integer> priceTypeForCPL = customerPriceTypeForCPLMap.get(customer.getID());
            if(!ABSCollectionsUtils.isEmpty(priceTypeForCPL)) {
                checkCustomerPriceLists(customerIdWithPricingGroupCompliantList, priceTypeForCPL, contractID,
                        priceTypeCustIdsHasCustomerPrice, customer);
            }
            List<Integer> priceTypeForDPL = customerPriceTypeForDPLMap.get(customer.getID());
            if(!ABSCollectionsUtils.isEmpty(priceTypeForDPL)) {
                checkDiscountPriceLists(customerIdWithPricingGroupCompliantList, priceTypeForDPL, contractID,
                        priceTypeCustIdsHasCustomerDiscountPrice, customer);
            }
            checkChargePercentages(customer, compliantForChargePercentagesMap,
                    useLossChargePercentage, useSRChargePercentage);
        }
        return commonPricingCompliancy;
    }



    /**
     * Returns an empty map when the contract has no discount attributes, so no query is made.
     */
    private Map<Long, List<Integer>> getCustomerPriceTypeForDPLMap(List<Integer> discountTypeContractAttributes,
                                                                   List<Long> customerIdWithPricingGroupCompliantList)
            throws ServerArchipelException {
        Map<Long, List<Integer>> customerPriceTypeForDPLMap = new HashMap<>();
        if(!discountTypeContractAttributes.isEmpty()) customerPriceTypeForDPLMap = pdContractPriceList
                .getPriceTypeForCustomerDiscountListAttached(discountTypeContractAttributes,
                        customerIdWithPricingGroupCompliantList);
        return customerPriceTypeForDPLMap;
    }

    /**
     * Returns an empty map when the contract has no price attributes.
     */
    private Map<Long, List<Integer>> getCustomerPriceTypeForCPLMap(List<Integer> priceTypeContractAttributes,
                                                                   List<Long> customerIdWithPricingGroupCompliantList)
            throws ServerArchipelException {
        Map<Long, List<Integer>> customerPriceTypeForCPLMap = new HashMap<>();
        if(!priceTypeContractAttributes.isEmpty()) {
            customerPriceTypeForCPLMap = pdContractPriceList.
                    getPriceTypeForCustomersPriceListAttached(priceTypeContractAttributes,
                            customerIdWithPricingGroupCompliantList);
        }
        return customerPriceTypeForCPLMap;
    }

    /**
     * Queries the percentage data only when one of the two charge percentages is a pricing
     * attribute.
     */
    private Map<Long, DTOCompliantForChargePercentages> getCompliantForChargePercentagesMap(long contractID,
                                                                                            List<Long> customerIdWithPricingGroupCompliantList,
                                                                                            boolean useLossChargePercentage,
                                                                                            boolean useSRChargePercentage)
            throws ServerArchipelException {
        Map<Long, DTOCompliantForChargePercentages> compliantForChargePercentagesMap = new HashMap<>();
        if(useLossChargePercentage || useSRChargePercentage) {
            compliantForChargePercentagesMap = pdContractPriceList
                    .getCompliantForChargePercentagesInfo(contractID, customerIdWithPricingGroupCompliantList);
        }
        return compliantForChargePercentagesMap;
    }

    /**
     * A customer missing from a non-empty map is treated as compliant; an empty map leaves the
     * flag untouched.
     */
    private void checkChargePercentages(DTOCustomerContractCompliancy customer,
                                        Map<Long, DTOCompliantForChargePercentages> compliantForChargePercentagesMap,
                                        boolean useLossChargePercentage, boolean useSRChargePercentage) {
        if(!customer.isPricingGroupCompliant()) return;
        if(!compliantForChargePercentagesMap.isEmpty()) {
            DTOCompliantForChargePercentages dtoCompliantForChargePercentages =
                    compliantForChargePercentagesMap.get(customer.getID());
            boolean isCompliantForChargePercentages = dtoCompliantForChargePercentages == null
                    || isCompliantForChargePercentages(dtoCompliantForChargePercentages,
                    useLossChargePercentage, useSRChargePercentage);
            if(!isCompliantForChargePercentages) customer.setPricingGroup(false);
        }
    }


    /**
     * Each used percentage is compliant when its counter equals the counter to match. Example: 5
     * to match, loss 5 and service repair 4 with both used gives false.
     */
    public boolean isCompliantForChargePercentages(DTOCompliantForChargePercentages dtoCompliantForChargePercentages,
                                                   boolean useLossChargePercentage, boolean useSRChargePercentage) {
        boolean resultLossChargePercentage = true;
        if(useLossChargePercentage) {
            resultLossChargePercentage = dtoCompliantForChargePercentages.getCompliancyCounterLossChargePercentage() ==
                    dtoCompliantForChargePercentages.getCompliancyCounterToMatch();
        }
        boolean resultSRChargePercentage = true;
        if(useSRChargePercentage) {
            resultSRChargePercentage = dtoCompliantForChargePercentages.getCompliancyCounterSrChargePercentage() ==
                    dtoCompliantForChargePercentages.getCompliancyCounterToMatch();
        }
        return resultLossChargePercentage && resultSRChargePercentage;
    }

    /**
     * Stops at the first discount type the customer lacks; each type's customer list is queried
     * once and cached in the map.
     */
    private void checkDiscountPriceLists(List<Long> customerIdWithPricingGroupCompliantList,
                                         List<Integer> priceTypeForDPL, long contractID,
                                         Map<Integer, List<Long>> priceTypeCustIdsHasCustomerDiscountPrice, DTOCustomerContractCompliancy customer)
            throws ServerArchipelException {
        if(!customer.isPricingGroupCompliant()) return;
        for(Integer discountType: priceTypeForDPL) {
            List<Long> custIdsWithDiscountType = priceTypeCustIdsHasCustomerDiscountPrice.get(discountType);
            if(custIdsWithDiscountType == null) {
                custIdsWithDiscountType = PDContractDiscountList.hasCustomerDiscountForPriceType(contractID,
                        customerIdWithPricingGroupCompliantList, discountType);
                priceTypeCustIdsHasCustomerDiscountPrice.put(discountType, custIdsWithDiscountType);
            }
            if(!custIdsWithDiscountType.contains(customer.getID())) {
                customer.setPricingGroup(false);
                break;
            }
        }
    }

    /**
     * Stops at the first price type the customer lacks; each type's customer list is queried once
     * and cached in the map.
     */
    private void checkCustomerPriceLists(List<Long> customerIdWithPricingGroupCompliantList,
                                         List<Integer> priceTypeForCPL, long contractID,
                                         Map<Integer, List<Long>> priceTypeCustIdsHasCustomerPrice, DTOCustomerContractCompliancy customer)
            throws ServerArchipelException {
        if(!customer.isPricingGroupCompliant()) return;
        for(Integer priceType: priceTypeForCPL) {
            List<Long> custIdsWithPriceType = priceTypeCustIdsHasCustomerPrice.get(priceType);
            if(custIdsWithPriceType == null) {
                custIdsWithPriceType = pdContractPriceList.hasCustomerPriceForPriceType(contractID,
                        customerIdWithPricingGroupCompliantList, priceType);
                priceTypeCustIdsHasCustomerPrice.put(priceType, custIdsWithPriceType);
            }
            if(!custIdsWithPriceType.contains(customer.getID())) {
                customer.setPricingGroup(false);
                break;
            }
        }
    }

    /**
     * Price attributes give price types 1 wash, 2 rent, 3 replacement and 4 sales; discount
     * attributes give 1 wash and 2 rent. Other attributes are ignored.
     */
    private void getPriceTypesFromAttributes(List<String> priceAttributesForContract,
                                             List<Integer> priceTypeContractAttributes, List<Integer> discountTypeContractAttributes) {
        for(String priceAttribute: priceAttributesForContract) {
            if("RentPrice".equals(priceAttribute)) {
                priceTypeContractAttributes.add(2);
            } else if("WashPrice".equals(priceAttribute)) {
                priceTypeContractAttributes.add(1);
            } else if("SalesPrice".equals(priceAttribute)) {
                priceTypeContractAttributes.add(4);
            } else if("ReplacementPrice".equals(priceAttribute)) {
                priceTypeContractAttributes.add(3);
            } else if("RentDiscount".equals(priceAttribute)) {
                discountTypeContractAttributes.add(2);
            } else if("WashDiscount".equals(priceAttribute)) {
                discountTypeContractAttributes.add(1);
            }
        }
    }

    /**
     * Loads the add-billing data of a contract product; a failed load leaves the new object
     * unloaded. Its compliancy rule is the contract product's billing rule, or the contract-level
     * billing group rule when that is below 0.
     */
    public ContractProductAddBilling loadContractProductAddBilling(long contractProductID, boolean logNoDataFound) throws ServerArchipelException {
        long contractID = pdContractProduct.getContractIDForContractProduct(contractProductID);
        ContractProductAddBilling product = new ContractProductAddBilling(contractProductID);
        try {
            pdContractProductAddBilling.load(product, logNoDataFound);
        } catch(Exception ex) {
            // a missing record leaves the new, unloaded object in use
        }
        int compliancyRule = pdContractProductBilling.getBillingCompliancyRuleForContractProduct(contractProductID);
        if(compliancyRule < 0) {
            compliancyRule = pdContractCompliancy.getContractCompliancyForContractAttributeName(contractID,
                    IContractFields.FIELDS.BILLING_GROUP.getName());
        }
        product.setCompliancyRule(compliancyRule);
        return product;
    }

    /**
     * Updates the add-billing row, creating it when none exists, and then copies its compliancy
     * rule to the contract product billing.
     */
    public void storeContractProductAddBilling(ContractProductAddBilling contractProductAddBilling) throws ServerArchipelException {
        try {
            pdContractProductAddBilling.storeInfo(contractProductAddBilling);
        } catch(NoDataFoundException e) {
            //no persistent add billing record exists yet for the contract product, so the passed one is created
            pdContractProductAddBilling.create(contractProductAddBilling);
        }
        //the contract product billing group compliancy rule is synchronized with the add billing compliancy rule
        pdContractProductBilling.updateCompliancyRuleFromAddBilling(contractProductAddBilling.getID(), contractProductAddBilling.getCompliancyRule());
    }

	/**
	 * Label for price types 1 to 4; other types give an empty string.
	 */
	private String getPriceDescriptionFromAttributes(int priceType) {
		switch (priceType) {
		case 1:
			return IContractPricingGroupFields.getFieldLabel("WashPrice");
		case 2:
			return IContractPricingGroupFields.getFieldLabel("RentPrice");
		case 3:
			return IContractPricingGroupFields.getFieldLabel("ReplacementPrice");
		case 4:
			return IContractPricingGroupFields.getFieldLabel("SalesPrice");
		default:
			return "";
		}
	}

	/**
	 * Builds a compliancy status per contract product for one customer. Each required price type
	 * gets an attribute entry and may add to the non-compliant list; then the charge percentages
	 * are checked. Discount attributes are not checked here.
	 */
	public List<DTOProductCompliancyStatus> getProductPricingCompliancyStatus(
			long contractID, long customerID)
			throws ServerArchipelException {
		List<String> priceAttributesForContract = pdContractAttribute
				.getContractAttributesForPricing(contractID);
		List<Integer> priceTypeContractAttributes = new ArrayList<Integer>();
		List<Integer> discountTypeContractAttributes = new ArrayList<Integer>();

		getPriceTypesFromAttributes(priceAttributesForContract,
				priceTypeContractAttributes, discountTypeContractAttributes);

		List<DTOProductCompliancyStatus> contractProductsStatusList = pdContractProduct
				.getAllContractProductsForCompliancyStatus(contractID,
						customerID);

		for (Integer priceType : priceTypeContractAttributes)
			switch (priceType) {
			case 1:
				Map<Long, Boolean> washStatuses = pdContractPriceList
						.getContractProductWashPriceCompliancyStatus(
								contractID, customerID);
				processProductPricingCompliancyStatus(
						contractProductsStatusList, washStatuses, contractID,
						customerID, 1);
				break;
			case 2:
				Map<Long, Boolean> rentStatuses = pdContractPriceList
						.getContractProductRentPriceCompliancyStatus(
								contractID, customerID);
				processProductPricingCompliancyStatus(
						contractProductsStatusList, rentStatuses, contractID,
						customerID, 2);
				break;
			case 3:
				Map<Long, Boolean> replacementStatuses = pdContractPriceList
						.getContractProductReplacementPriceCompliancyStatus(
								contractID, customerID);
				processProductPricingCompliancyStatus(
						contractProductsStatusList, replacementStatuses,
						contractID, customerID, 3);
				break;
			case 4:
				Map<Long, Boolean> salesStatuses = pdContractPriceList
						.getContractProductSalesPriceCompliancyStatus(
								contractID, customerID);
				processProductPricingCompliancyStatus(
						contractProductsStatusList, salesStatuses, contractID,
						customerID, 4);
				break;
			}

		processProductChargePricingCompliancyStatus(contractID, customerID,
				contractProductsStatusList, priceAttributesForContract);

		return contractProductsStatusList;
	}

	/**
	 * The value array per contract product holds service repair plan and contract values at 0 and
	 * 1 and loss values at 2 and 3. Products without values are skipped.
	 */
	private void processProductChargePricingCompliancyStatus(
			long contractID, long customerID,
			List<DTOProductCompliancyStatus> contractProductsStatusList,
			List<String> priceAttributesForContract)
			throws ServerArchipelException {

		Map<Long, Double[]> chargePricingValues = pdContractProductPricing
				.getContractProductChargeValuesForCompliancy(contractID,
						customerID);

		for (DTOProductCompliancyStatus dtoContractProduct : contractProductsStatusList) {

			StringBuilder nonCompliantAttributes = new StringBuilder(
					dtoContractProduct.getNonCompliantAttributes());

			Double[] compliancyfieldList = chargePricingValues.get(dtoContractProduct.getContractProductID());

			if (compliancyfieldList != null){
				
				if (priceAttributesForContract
						.contains("SRChargePercentage")) {
					processProductChargePercentageCompliancyStatus(
							IContractPricingGroupFields
									.getFieldLabel(IContractPricingGroupFields.FIELDS.SR_CHARGE_PERCENTAGE
											.getName()), dtoContractProduct,
							nonCompliantAttributes, compliancyfieldList, 0);
				}
				if (priceAttributesForContract
						.contains("LossChargePercentage")) {
					processProductChargePercentageCompliancyStatus(
							IContractPricingGroupFields
									.getFieldLabel(IContractPricingGroupFields.FIELDS.LOSS_CHARGE_PERCENTAGE
											.getName()), dtoContractProduct,
							nonCompliantAttributes, compliancyfieldList, 2);
				}
			}
		}
	}

	/**
	 * Non-compliant when the contract value is set and differs from the PLPC value, or when the
	 * contract value is absent and the PLPC value is set to something other than 0 or 100.
	 * Example: no contract value and PLPC 50 is non-compliant, PLPC 100 is compliant.
	 */
	private static void processProductChargePercentageCompliancyStatus(
			String attributeDescription,
			DTOProductCompliancyStatus dtoContractProduct,
			StringBuilder nonCompliantAttributes, Double[] compliancyfieldList,
			int idx) {
		
		addAttributeCompliancyStatusToDTOProductCompliancyStatus(
				attributeDescription, dtoContractProduct, compliancyfieldList,
				idx);

		Double plpcValue = compliancyfieldList[idx];
		Double contractValue = compliancyfieldList[idx + 1];

		if ((!isNull(contractValue) && Double.compare(plpcValue,
				contractValue) != 0)
				|| (isNull(
						
						contractValue)
						&& !isNull(plpcValue)
						&& Double.compare(plpcValue, 0) != 0 && Double
						.compare(plpcValue, 100) != 0)) {
			nonCompliantAttributes.append("," + attributeDescription);
			dtoContractProduct.setCompliant(false);
			dtoContractProduct
					.setNonCompliantAttributes(nonCompliantAttributes
							.indexOf(",") == 0 ? nonCompliantAttributes
							.substring(1) : nonCompliantAttributes.toString());

		}
	}

	/**
	 * Adds an attribute entry with both values, using "no value" for the -999 marker.
	 */
	private static void addAttributeCompliancyStatusToDTOProductCompliancyStatus(
			String attributeDescription,
			DTOProductCompliancyStatus dtoContractProduct,
			Double[] compliancyfieldList, int idx) {
		DTOProductAttributeCompliancyStatus attributeCompliancyStatus = new DTOProductAttributeCompliancyStatus();
		attributeCompliancyStatus.setAttributeDescription(attributeDescription);
		
		Double plpcValue = compliancyfieldList[idx] ;
		attributeCompliancyStatus.setPlpcValue(isNull(plpcValue) ? "no value"
				: plpcValue);
		Double coValue = compliancyfieldList[idx + 1];
		attributeCompliancyStatus
				.setContractValue(isNull(coValue) ? "no value"
						: coValue);
		dtoContractProduct.getAttributes().add(attributeCompliancyStatus);
	}

	/**
	 * -999 marks a missing value in the arrays above.
	 */
	private static boolean isNull(Double value) {
		return Double.compare(value, (double) -999) == 0;
	}

	/**
	 * Adds an attribute entry per contract product and updates its non-compliant list from the
	 * status map. A contract product is compliant only when that list ends up empty.
	 */
	private void processProductPricingCompliancyStatus(
			List<DTOProductCompliancyStatus> contractProductsStatusList,
			Map<Long, Boolean> statuses, long contractID, long customerID,
			int priceType) throws ServerArchipelException {

		String attributeDescription = getPriceDescriptionFromAttributes(priceType);

		for (DTOProductCompliancyStatus dtoContractProduct : contractProductsStatusList) {

			DTOProductAttributeCompliancyStatus attributeCompliancyStatus = calculateProductAttributeCompliancyStatus(
					contractID, customerID, priceType, attributeDescription,
					dtoContractProduct);

			dtoContractProduct.getAttributes().add(attributeCompliancyStatus);
			
			// Entries whose contract value is the empty string are left out of the non-compliance
			// check.
			if ("".equals(attributeCompliancyStatus.getContractValue()))
				  continue; 		
			

			StringBuilder nonCompliantAttributes = new StringBuilder(
					dtoContractProduct.getNonCompliantAttributes());

			if (statuses.containsKey(dtoContractProduct.getContractProductID())) {
				if (Boolean.FALSE.equals(statuses.get(dtoContractProduct
						.getContractProductID()))) {
					nonCompliantAttributes.append("," + attributeDescription);
				}
			}

			dtoContractProduct
					.setNonCompliantAttributes(nonCompliantAttributes
							.indexOf(",") == 0 ? nonCompliantAttributes
							.substring(1) : nonCompliantAttributes.toString());

			dtoContractProduct.setCompliant(dtoContractProduct
					.getNonCompliantAttributes().isEmpty() ? true : false);

		}

	}

	/**
	 * Looks up the price list codes for the contract product and price type: element 0 becomes the
	 * contract value and element 1 the PLPC value, so a non-empty result must hold two codes.
	 */
	private DTOProductAttributeCompliancyStatus calculateProductAttributeCompliancyStatus(
			long contractID, long customerID, int priceType,
			String attributeDescription,
			DTOProductCompliancyStatus dtoContractProduct)
			throws ServerArchipelException {

		DTOProductAttributeCompliancyStatus attributeCompliancyStatus = new DTOProductAttributeCompliancyStatus();

		attributeCompliancyStatus.setAttributeDescription(attributeDescription);

		List<String> priceListsCodes = Collections.emptyList();

		switch (priceType) {

		case 1:

			priceListsCodes = pdContractPriceList
					.getContractProductWashPriceLists(contractID, customerID,
							dtoContractProduct.getContractProductID());
			break;
		case 2:
			priceListsCodes = pdContractPriceList
					.getContractProductRentPriceLists(contractID, customerID,
							dtoContractProduct.getContractProductID());
			break;
		case 3:
			priceListsCodes = pdContractPriceList
					.getContractProductReplacementPriceLists(contractID,
							customerID, dtoContractProduct
									.getContractProductID());
			break;
		case 4:
			priceListsCodes = pdContractPriceList
					.getContractProductSalesPriceLists(contractID, customerID,
							dtoContractProduct.getContractProductID());
			break;

		}

		if (!priceListsCodes.isEmpty()) {
			attributeCompliancyStatus.setContractValue(priceListsCodes.get(0));
			attributeCompliancyStatus.setPlpcValue(priceListsCodes.get(1));
		}

		return attributeCompliancyStatus;
	}



	/**
	 * For each customer of a contract product: first the customer must have all required contract
	 * price lists for the product and size; then each attached price type is checked against the
	 * contract product.
	 */
	public List<DTOCustomerContractCompliancy> getContractProductPricingCompliancy(
			long contractID, long contractProductID)
			throws ServerArchipelException {

		// get attributes to be verified for contract
		List<String> priceAttributesForContract = pdContractAttribute
				.getContractAttributesForPricing(contractID);
		List<Integer> priceTypeForCPL;
		List<Integer> priceTypeContractAttributes = new ArrayList<Integer>();
		List<Integer> discountTypeContractAttributes = new ArrayList<Integer>();

		ContractProduct contractProduct = new ContractProduct(contractProductID);
		pdContractProduct.loadInfo(contractProduct); // get product and size
														// details

		// get price type from attribute
		getPriceTypesFromAttributes(priceAttributesForContract,
				priceTypeContractAttributes, discountTypeContractAttributes);

		List<DTOCustomerContractCompliancy> customerPricingCompliancy = pdContractCustomer
				.getCustomerPricingCompliancyForContractProduct(contractProductID);

		for (DTOCustomerContractCompliancy customer : customerPricingCompliancy) {

			if (customer.isPricingGroupCompliant()) // compliant with pricing
													// group

				checkIfCustomerHasContractPriceListsForProduct(contractID,
						customer, contractProduct.getProduct().getID(),
						contractProduct.getSizeDefinition().getID(),
						priceTypeContractAttributes); // check if has contract
														// price lists

			if (customer.isPricingGroupCompliant()) {

				priceTypeForCPL = new ArrayList<Integer>();

				if (!priceTypeContractAttributes.isEmpty()) { // exist
																// attributes
																// for
																// pricing

					priceTypeForCPL = pdContractPriceList
							.getPriceTypeForCustomerPriceListAttached(
									priceTypeContractAttributes,
									customer.getID());

				}

				if (!priceTypeForCPL.isEmpty())
					checkCustomerPriceListsForContractProduct(customer,
							priceTypeForCPL, contractID, contractProductID);

			}
		}

		return customerPricingCompliancy;
	}

	/**
	 * Each price type overwrites the pricing group flag, and the loop stops at the first false.
	 * Unknown types leave the flag as is.
	 */
	private void checkCustomerPriceListsForContractProduct(
			DTOCustomerContractCompliancy customer,
			List<Integer> priceTypeForCPL, long contractID,
			long contractProductID)
			throws ServerArchipelException {

		for (Integer priceType : priceTypeForCPL) {

			if (priceType.equals(2)) { // check rent

				customer.setPricingGroup(pdContractPriceList
						.hasCustomerPriceForRentForContractProduct(contractID,
								customer.getID(), contractProductID));
				if (!customer.isPricingGroupCompliant())
					break;
			} else if (priceType.equals(1)) { // check wash

				customer.setPricingGroup(pdContractPriceList
						.hasCustomerPriceForWashForContractProduct(contractID,
								customer.getID(), contractProductID));
				if (!customer.isPricingGroupCompliant())
					break;

			} else if (priceType.equals(4)) { // check sales

				customer.setPricingGroup(pdContractPriceList
						.hasCustomerPriceForSalesForContractProduct(contractID,
								customer.getID(), contractProductID));
				if (!customer.isPricingGroupCompliant())
					break;

			} else if (priceType.equals(3)) { // check replacement

				customer.setPricingGroup(pdContractPriceList
						.hasCustomerPriceForReplacementForContractProduct(
								contractID, customer.getID(), contractProductID));
				if (!customer.isPricingGroupCompliant())
					break;

			}
		}

	}

	/**
	 * Takes the billing compliancy list and copies each customer's pricing group flag from the
	 * pricing list. Matching uses indexOf, so it depends on the DTO's equals.
	 */
	public List<DTOCustomerContractCompliancy> getCustomerBillingCompliancyForContractProduct(
			long contractID, long contractProductID)
			throws ServerArchipelException {

		List<DTOCustomerContractCompliancy> productBillingCompliancy = pdContractCustomer
				.getCustomerBillingCompliancyForContractProduct(contractProductID);

		List<DTOCustomerContractCompliancy> productPricingCompliancy = getContractProductPricingCompliancy(
				contractID, contractProductID);

		for (DTOCustomerContractCompliancy customer : productBillingCompliancy) {

			int index = productPricingCompliancy.indexOf(customer);

			if (index >= 0)
				customer.setPricingGroup((productPricingCompliancy.get(index)
						.isPricingGroupCompliant()));
		}

		return productBillingCompliancy;
	}


	/**
	 * An empty attribute list leaves the flag as it is.
	 */
	private void checkIfCustomerHasContractPriceListsForProduct(
			long contractID, DTOCustomerContractCompliancy customer,
			long productID, long sizeDefinitionID,
			List<Integer> priceTypeContractAttributes)
			throws ServerArchipelException {

		if (!priceTypeContractAttributes.isEmpty())
			customer.setPricingGroup(pdContractPriceList
					.hasCustomerAllPriceListsFromContractForProduct(
							priceTypeContractAttributes, contractID,
							customer.getID(), productID, sizeDefinitionID));
	}

	/**
	 * For each compliant contract product, the protection attributes with contract value "Y" give
	 * the price components to check. Every component that fails makes the product non-compliant
	 * and is added by name.
	 */
	public List<DTOProductCompliancyStatus> getProductBgProtectionCompliancyStatus(
			long contractID, long customerID) throws ServerArchipelException {

		List<DTOProductCompliancyStatus> bgProtectionComponentCompliancy = pdContractProduct
				.getProductBgProtectionComponentCompliancyStatus(contractID,
						customerID);

		for (DTOProductCompliancyStatus dto : bgProtectionComponentCompliancy) {

			if (!dto.isCompliant())
				continue;

			List<Integer> priceComponents = dto.getAttributes().stream()
					.filter(attribute -> "Y".equals(
							attribute.getContractValue()))
					.map(attribute -> getPriceComponentForBgProtection(
							attribute.getAttribute()))
					.collect(Collectors.toList());

			if (priceComponents.isEmpty())
				continue;
			else {
				Map<Long, Map<Integer, Boolean>> bgProtectionPricingCompliancy = pdContractPriceList
						.getProductBgProtectionPricingCompliancyStatus(
								contractID, customerID, priceComponents);

				if (!bgProtectionPricingCompliancy
						.containsKey(dto.getContractProductID()))
					continue;
				else {
					Map<Integer, Boolean> priceComponentCompliancy = bgProtectionPricingCompliancy
							.get(dto.getContractProductID());

					StringBuilder nonCompliantAttributes = new StringBuilder(
							dto.getNonCompliantAttributes());

					for (Integer priceComponent : priceComponentCompliancy
							.keySet()) {

						String priceComponentDescription = getPriceComponentDescriptionForBgProtection(
								priceComponent);
						if (!priceComponentCompliancy.get(priceComponent)) {
							dto.setCompliant(false);
							nonCompliantAttributes
									.append("," + priceComponentDescription);
						}
					}

					dto.setNonCompliantAttributes(
							nonCompliantAttributes.indexOf(",") == 0
									? nonCompliantAttributes.substring(1)
									: nonCompliantAttributes.toString());

				}

			}

		}

		return bgProtectionComponentCompliancy;
	}

	/**
	 * Components 1 to 4 and 6 have labels; others give an empty string.
	 */
	private String getPriceComponentDescriptionForBgProtection(
			int priceComponent) {

		switch (priceComponent) {
		case 1:
			return IContractBgProtectionGroupFields.getFieldLabel("GMP");
		case 2:
			return IContractBgProtectionGroupFields.getFieldLabel("GSP");
		case 3:
			return IContractBgProtectionGroupFields.getFieldLabel("GLP");
		case 4:
			return IContractBgProtectionGroupFields.getFieldLabel("GRP");
		case 6:
			return IContractBgProtectionGroupFields.getFieldLabel("GEP");
		default:
			return "";
		}
	}

	/**
	 * Inverse of the label mapping; unknown codes give -1.
	 */
	private int getPriceComponentForBgProtection(
			String priceComponentDescription) {

		switch (priceComponentDescription) {
		case "GMP":
			return 1;
		case "GSP":
			return 2;
		case "GLP":
			return 3;
		case "GRP":
			return 4;
		case "GEP":
			return 6;
		default:
			return -1;
		}
	}

	/**
	 * True when any size definition in the list has code "*".
	 */
	private boolean ifSizeStarExists(ArrayList pcSizeDefs) {
		for (Iterator it = pcSizeDefs.iterator(); it.hasNext();) {
			SizeDefinition sd = (SizeDefinition) it.next();
			if ("*".equals(sd.getCode()))
				return true;
		}
		return false;
	}

	/**
	 * Returns the size definitions a customer may use for a product on the delivery date. When
	 * asked and a "*" size is present, all of the product's sizes except "*" are used instead,
	 * without converted sizes when requested. A positive distribution point keeps only sizes with
	 * a positive value in that point's map.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList getAllProductContractSizes(long customerID, long productID,
			boolean takeSizesFromProductWhenSizeStar,
			long distributionPointID, boolean excludeConvertedPlpc,
			long fmID, long deliveryDate,Map<Long, ProductSize> productSizesMap)
			throws ServerArchipelException {
		ArrayList productContractSizeDefList = pdProductListPerCustomer
				.getProdContractSizeCollection(customerID, productID,
						excludeConvertedPlpc,
						fmID,
						ABSDateUtils.fromLongToDate(deliveryDate),productSizesMap);

		boolean foundStar = false;
		if (takeSizesFromProductWhenSizeStar)
			foundStar = ifSizeStarExists(productContractSizeDefList);

		if (takeSizesFromProductWhenSizeStar && foundStar) {
			productContractSizeDefList = productService
					.getAllSizeDefinitionsForProductWithoutStar(productID);

			if (excludeConvertedPlpc) {
				List<SizeDefinition> sizesToBeRemoved = pdProductListPerCustomer
						.getConvertedPlpcSizeList(customerID, productID,
								productContractSizeDefList);

				if (!sizesToBeRemoved.isEmpty()) {

					for (Iterator it = productContractSizeDefList.iterator(); it
							.hasNext();) {
						if (sizesToBeRemoved.indexOf(it.next()) >= 0)
							it.remove();
					}

				}

			}
		}

		if (distributionPointID > 0) {
			Map<Long, Long> sizeDefDistributionPointMap = pdProductListPerDistributionPoint
					.getProductAllSizesListPerDistributionPoint(productID,
							distributionPointID);

			if (!sizeDefDistributionPointMap.isEmpty()) {

				for (Iterator it = productContractSizeDefList.iterator(); it
						.hasNext();) {
					SizeDefinition sizeDefinition = (SizeDefinition) it.next();
					// A size is removed when the distribution point map has no entry for it or an
					// entry of 0 or less.
					if (!((sizeDefDistributionPointMap
							.get(sizeDefinition.getID()) != null)
							&& (sizeDefDistributionPointMap
									.get(sizeDefinition.getID()) > 0)))
						it.remove();
				}

			}

		}

		// Extra size data for the customer and product is loaded onto the list before it is
		// returned.
		pdSizeDefinition.loadProductAllSizeDefined(
				productContractSizeDefList, customerID, productID);

		return productContractSizeDefList;
	}

    /**
     * Retrieves all available contract sizes for a given customer and product combination.
     * 
     * @param customerID The ID of the customer
     * @param productID The ID of the product
     * @return ArrayList of SizeDefinition objects representing available sizes
     * @throws ServerArchipelException if an error occurs during retrieval
     */
    public ArrayList<SizeDefinition> getAllProductContractSizesFast(long customerID, long productID)
            throws ServerArchipelException {
        ArrayList<SizeDefinition> productContractSizeDefList = null;
        Date deliveryDate = Date.valueOf(LocalDate.now());
        // An active PLPC with size "*" today means every product size is allowed; otherwise only
        // the sizes of the customer's active PLPCs are used.
        boolean foundStar = pdProductListPerCustomer.existActivePLPC(customerID, productID, pdSizeDefinition.getSizeStarID(), deliveryDate);
        if(foundStar)
        {
            productContractSizeDefList = pdSizeDefinition.getAllSizesFromProductSizeWhenPlpcSizeStarExists(customerID,productID);
        }
        else{
            productContractSizeDefList = pdSizeDefinition.getAllSizesFromPlpcWhenSizeStarNotExists(customerID, productID, deliveryDate);
        }
        return productContractSizeDefList;
    }
    /**
     * Validates prices required for releasing a contract product.
     * 
     * Checks if all required price lists (Rent, Sales, Wash, Replacement) exist and have prices
     * required for the specific contract product configuration.
     * 
     * @param contractProductBilling The contract product billing information containing usage types
     * @param res Resource bundle for localized error messages
     * @return Error message if any required prices are missing, null if validation passes
     * @throws ServerArchipelException if price validation fails due to internal error
     */
    public String pricesValidationForReleaseProduct(ContractProductBilling contractProductBilling,
            ABSResourceBundle res) throws ServerArchipelException {
        
        // Create contract product object and determine if merchandise is MBYO type
        ContractProduct cp = new ContractProduct(contractProductBilling.getID());
        // Without order and delivery settings the product cannot be checked, so the
        // missing-settings message is returned.
        ContractProductOrderDelivery cpod = loadContractProductOrderAndDelivery(contractProductBilling);
        if(cpod==null)
            return res.getString("msgMissingContractProductOrderDelivery");
        // Replacement prices are checked only when allowReturnToStock is 4.
        boolean isMBYO = cpod.getAllowReturnToStock() == 4;

        // Load detailed product and billing information
        pdContractProduct.loadInfo(cp);
        pdContractProductBilling.loadInfo(contractProductBilling);
        contractProductBilling.setProduct(cp.getProduct());
        contractProductBilling.setStartDate(cp.getStartDate());

        // Create dummy PLPC (Product List Per Customer) for price validation
        ProductListPerCustomer plpc = createDummyPLPC(cp, contractProductBilling);

        // Get all price lists for the contract
        List<GeneralPriceList> priceLists =
                getContractPriceLists(new SelectionCriteria(), cp.getContract().getID());

        // Categorize price lists by type
        List<GeneralPriceList> rentList =
                priceLists.stream().filter(el -> el.getPriceType() == 2).collect(Collectors.toList());
        List<GeneralPriceList> washList =
                priceLists.stream().filter(el -> el.getPriceType() == 1).collect(Collectors.toList());
        List<GeneralPriceList> salesList =
                priceLists.stream().filter(el -> el.getPriceType() == 4).collect(Collectors.toList());
        List<GeneralPriceList> replaceList =
                priceLists.stream().filter(el -> el.getPriceType() == 3).collect(Collectors.toList());

        // Check if Rent Prices needs to be validated
        String errorMessage = null;
        // With no rent price lists at all, the check still runs on an empty list so a billing
        // method that needs rent prices reports them missing.
        if (rentList.isEmpty()) {
            errorMessage =
                    validateRentPriceForReleaseContractProduct(contractProductBilling, res, new ArrayList<>());
        }
        // The first list that has prices and passes the check ends the loop; if none does, the
        // last list's result stands. Example: an empty first list gives an error, a filled second
        // list gives null and stops.
        for (GeneralPriceList priceList : rentList) {
            List<GeneralRentPrice> rentPricesList = pdGeneralRentPrice.getGeneralRentPriceList(priceList, plpc);
            errorMessage = validateRentPriceForReleaseContractProduct(contractProductBilling, res, rentPricesList);
            if (!rentPricesList.isEmpty() && errorMessage == null)
                break;
        }
        if (errorMessage != null)
            return errorMessage;

        // If wash prices needs to be validated
        if (washList.isEmpty()) {
            errorMessage =
                    validateWashPriceForReleaseContractProduct(contractProductBilling, res, new ArrayList<>());
        }
        for (GeneralPriceList priceList : washList) {
            List<GeneralWashPrice> washPricesList =
                    pdGeneralWashPrice.getGeneralWashPriceList(priceList, plpc,getWashPriceType(plpc));
            errorMessage =
                    validateWashPriceForReleaseContractProduct(contractProductBilling, res, washPricesList);
            if (!washPricesList.isEmpty() && errorMessage == null)
                break;
        }
        if (errorMessage != null)
            return errorMessage;
        // If sales prices needs to be validated
        if (salesList.isEmpty()) {
                errorMessage=
                        validateSalesPriceForReleaseContractProduct(contractProductBilling, res,new ArrayList<>(),cpod);
           }
        for (GeneralPriceList priceList : salesList) {
            List<GeneralSalesPrice> salePricesList = pdGeneralSalesPrice.getGeneralSalesPrices(priceList, plpc);
            errorMessage =
                    validateSalesPriceForReleaseContractProduct(contractProductBilling, res, salePricesList,cpod);
            if (!salePricesList.isEmpty() && errorMessage == null) 
                break;
        }
        if (errorMessage != null)
            return errorMessage;

        // If prices of replacement types needs to be validated, in case of MBYO
        if(isMBYO)
        {
            if(replaceList.isEmpty()) {
                errorMessage=
                        validateReplacePriceForReleaseContractProduct(contractProductBilling, res,new ArrayList<>());
            }
            // This loop stops on any non-null list with no error, including an empty list.
            for(GeneralPriceList priceList:replaceList) {
                List<GeneralReplacementPrice> replacePrice=
                        pdGeneralReplacementPrice.getGeneralReplacementPricesList(priceList, plpc);
                errorMessage=validateReplacePriceForReleaseContractProduct(contractProductBilling, res,replacePrice);
                if (replacePrice!= null && errorMessage == null) 
                    break;
            }
            if (errorMessage != null)
                return errorMessage;        
        }

        return errorMessage;
    }
/**
 * Loads order delivery information for a contract product.
 * Returns null if no order delivery record exists.
 * @param contractProductBilling The contract product billing containing the ID
 * @return ContractProductOrderDelivery object or null if not found
 * @throws ServerArchipelException if a database error occurs
 */
private ContractProductOrderDelivery loadContractProductOrderAndDelivery(
        ContractProductBilling contractProductBilling) throws ServerArchipelException {
    // Returns null instead of throwing when no order and delivery row exists.
    ContractProductOrderDelivery cpod =
            new ContractProductOrderDelivery(contractProductBilling.getID());
    try {
        pdContractProductOrderDelivery.loadInfo(cpod, false);
        return cpod;
    } catch (NoDataFoundException e) {
        return null;
    }
}
/**
 * Determines which wash price type to look up for the given PLPC.
 */
private int getWashPriceType(ProductListPerCustomer plpc) {
    // Price usage 1 gives type 4 and takes priority; COG setting 1 or 3 gives type 2; otherwise
    // type 1.
    int washPriceType = 1;
    if (plpc.getPriceUsage() == 1) {
        washPriceType = 4;
    } else if (plpc.getChargeWashesOnlyForCOG() == 1
            || plpc.getChargeWashesOnlyForCOG() == 3) {
        washPriceType = 2;
    }
    return washPriceType;
}
/**
 * Gets a PricesPDHelper bean instance from Spring context.
 * @return PricesPDHelper instance
 */
    public PricesPDHelper getPricesPDHelper() {
        // A fresh bean lookup on each call; a flag set on one helper applies only to that
        // instance.
        return Main.getBean(PricesPDHelper.class);
    }

    /**
     * Validates sales prices for releasing a contract product.
     * Checks if sales price list is not empty when required based on billing conditions.
     * 
     * @param contractProductBilling Contract product billing with method and merchandise type
     * @param res the resource bundle for error messages
     * 
     * @param salesPricesList the list of sales prices to validate
     * @param cpod the order and delivery settings of the contract product
     * @return error message if sales price is missing, null otherwise
     */
    public String validateSalesPriceForReleaseContractProduct(ContractProductBilling contractProductBilling,
            ABSResourceBundle res, List<GeneralSalesPrice> salesPricesList,ContractProductOrderDelivery cpod) {
        // Sales prices are required only for billing method 4 when the merchandise type is 3 or
        // the product is sold automatically.
        if (contractProductBilling.getBillingMethod() == 4
                && (contractProductBilling.getProduct().getTypeOfMerchandise() == 3
                || cpod.isAutomaticSales())
                && salesPricesList.isEmpty()) {
            return res.getString("msgMissingSalePrice");
        }
        return null;
    }

    /**
     * Validates wash prices for releasing a contract product.
     * Checks if wash price list is not empty when required based on billing conditions.
     * 
     * @param contractProductBilling Contract product billing with method, merchandise type and COG charge
     * @param res the resource bundle for error messages
     * 
     * @param washPricesList the list of wash prices to validate
     * @return error message if wash price is missing, null otherwise
     */
    public String validateWashPriceForReleaseContractProduct(ContractProductBilling contractProductBilling,
            ABSResourceBundle res, List<GeneralWashPrice> washPricesList) {

        // Wash prices are required for billing method 4 below merchandise type 3 unless the COG
        // setting is 4, and for billing method 3 with price usage 1 or 3.
        if ((needsWashPriceForBm4(contractProductBilling)
                || needsWashPriceForBM3(contractProductBilling))
                && washPricesList.isEmpty()) {
            return res.getString("msgMissingWashPrice");
        }
        return null;
    }

    private boolean needsWashPriceForBM3(ContractProductBilling contractProductBilling) {
        return contractProductBilling.getBillingMethod() == 3
                && (contractProductBilling.getPriceUsage() == 1
                || contractProductBilling.getPriceUsage() == 3);
    }

    private boolean needsWashPriceForBm4(ContractProductBilling contractProductBilling) {
        return contractProductBilling.getBillingMethod() == 4
                && (contractProductBilling.getProduct().getTypeOfMerchandise() < 3)
                && (contractProductBilling.getChargeWashesOnlyForCOG() != 4);
    }

    /**
     * Validates rent prices for releasing a contract product.
     * Checks if rent price list is not empty when required based on billing conditions.
     * 
     * @param contractProductBilling Contract product billing with method and merchandise type
     * @param res the resource bundle for error messages
     * 
     * @param rentPricesList the list of rent prices to validate
     * @return error message if rent price is missing, null otherwise
     */
    public String validateRentPriceForReleaseContractProduct(ContractProductBilling contractProductBilling,
            ABSResourceBundle res, List<GeneralRentPrice> rentPricesList) {
        // Rent prices are required for billing methods 1, 2 and 6, and for 3 with price usage 1 or
        // 2.
        if ((contractProductBilling.getBillingMethod() == 1
                || contractProductBilling.getBillingMethod() == 2
                || needsRentPriceForBM3(contractProductBilling)
                || contractProductBilling.getBillingMethod() == 6)
                && rentPricesList.isEmpty()) {
            return res.getString("msgMissingRentPrice");
        }
        return null;
    }

    private boolean needsRentPriceForBM3(ContractProductBilling contractProductBilling) {
        return contractProductBilling.getBillingMethod() == 3
                && (contractProductBilling.getPriceUsage() == 1
                || contractProductBilling.getPriceUsage() == 2);
    }

    /**
     * Validates replacement prices for releasing a contract product.
     * Checks if replacement prices list is not empty when required based on billing conditions.
     * 
     * @param contractProductBilling Contract product billing containing the billing method
     * @param res the resource bundle for error messages
     * 
     * @param replacePriceList the list of replacement prices
     * @return error message if replacement price is missing, null otherwise
     */
    public String validateReplacePriceForReleaseContractProduct(ContractProductBilling contractProductBilling,
            ABSResourceBundle res, List<GeneralReplacementPrice> replacePriceList) {
        // Billing method 4 never needs a replacement price; every other method needs at least one.
        if(contractProductBilling.getBillingMethod()==4)
            return null;
        else if((replacePriceList==null||replacePriceList.isEmpty()))
            return res.getString("msgMissingReplacementPrice");
        return null;
    }

    /**
     * Creates a dummy ProductListPerCustomer object for price validation purposes.
     * 
     * @param cp ContractProduct with product and date information
     * @param cpb ContractProductBilling with billing configuration
     * @return ProductListPerCustomer object populated with contract and billing data
     */
    public ProductListPerCustomer createDummyPLPC(final ContractProduct cp,
                                            final ContractProductBilling cpb) {
        // Without a product the PLPC is returned empty.
        final ProductListPerCustomer plpc = new ProductListPerCustomer();
        if (cp.getProduct() != null) {
            plpc.setProduct(cp.getProduct());
            plpc.setSizeDefinition(cp.getSizeDefinition());
            plpc.setFinishingMethod(cp.getFinishingMethod());
            plpc.setBillingMethod(cpb.getBillingMethod());
            plpc.setDateActive(cp.getStartDate());
            plpc.setDateInactive(cp.getEndDate());
            plpc.setChangesPerWeek(cpb.isChangesPerWeek());
            plpc.setPriceUsage(cpb.getPriceUsage());
            plpc.setInventoryBillingType(cpb.getInventoryBillingType());
            plpc.setRentPriceFrequency(cpb.isRentPricePerFrequency());
            plpc.setInvoiceFreqRelatedRentPrice(cpb.isInvoiceFreqRelatedRentPrice());
            plpc.setChargeWashesOnlyForCOG(cpb.getChargeWashesOnlyForCOG());
        }
        return plpc;
    }

    /**
     * Creates a dummy ProductListPerCustomer object for price validation.
     * 
     * @param c Contract with start/end date information
     * @param p Product information
     * @return ProductListPerCustomer object populated with contract dates and product
     */
    public ProductListPerCustomer createDummyPLPC(Contract c, Product p) {
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        // Without a product the PLPC is returned empty; the contract is only read when a product
        // is given.
        if (p != null) {
            plpc.setProduct(p);
            plpc.setDateActive(c.getStartDate());
            plpc.setDateInactive(c.getEndDate());
        }
        return plpc;
    }
/**
 * Adds all compliance group attributes to a contract.
 * Groups: 10, 11, 12 and 13.
 * @param contractID The ID of the contract to add attributes to
 * @throws ServerArchipelException if a database error occurs
 */
public void addAllGroupAttributesToContract(long contractID) throws ServerArchipelException
    {
        // Selects the contract attributes of groups 10 to 13 whose sequence number meets the
        // condition with 0, and links each one to the contract.
        List<Integer> groupNumbers = new ArrayList<Integer>();
        groupNumbers.add(Integer.valueOf(10));
        groupNumbers.add(Integer.valueOf(11));
        groupNumbers.add(Integer.valueOf(12));
        groupNumbers.add(Integer.valueOf(13));
    
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("groupNumber",17,groupNumbers, 9);
        sc.addCondition("sequenceNumber",3, Integer.valueOf(0), 9);
    
        ArrayList<ContractAttribute> contractAttributes = new ArrayList<ContractAttribute>();
        try
        {
            // A failed query is handled and leaves the list empty, so nothing is stored.
            contractAttributes = genericGetAll(sc, ContractAttribute.class);
        }
        catch (ServerArchipelException e)
        {
            ExceptionHandler.handle(e);
        }
    
        if (contractAttributes != null && !contractAttributes.isEmpty())
        {
            ArrayList<CompliancyGroupAttributes> groupAttributes = new ArrayList<CompliancyGroupAttributes>();
            for (ContractAttribute contractAttribute : contractAttributes)
            {
                CompliancyGroupAttributes compliancyAttribute = new CompliancyGroupAttributes(contractAttribute.getID());
                compliancyAttribute.setContract(new Contract(contractID));
                // Flag 'I' marks each entry for insertion when the list is stored for the
                // contract.
                compliancyAttribute.setDbFlag('I');
                groupAttributes.add(compliancyAttribute);
            }
            pdCompliancyGroupAttributes.storeAll(contractID,groupAttributes);
        }
    }
    /**
 * Validates that a contract product is ready for release.
 * 
 * Checks billing method, residual value scheme, sales person, and price configurations.
 * 
 * @param contractProductID The ID of the contract product to validate
 * @return Error message if validation fails, null if validation passes
 * @throws ServerArchipelException if database error occurs during validation
 */
public String validateContractProductForRelease(long contractProductID) throws ServerArchipelException {
    // Checks in this order, returning the first message: valid ID, billing row present, billing
    // method set, residual value scheme (except billing method 5), automatic sales for COG setting
    // 4, sales person when commission rules require one, then prices. Null means valid.
    ABSResourceBundle res = getResourceBundle("ContractComponents_Res");
    if (contractProductID <= 0) {
        return res.getString("msgInvalidContractProduct");
    }
    ContractProductBilling contractProductBilling = pdContractProductBilling.getMinimalInfo(contractProductID);
    ContractProductMiscellaneous cpm = pdContractProductMiscellaneous.getMinimalInfo(contractProductID);
    if (contractProductBilling == null) {
        return res.getString("msgMissingContractProductBilling");
    }
    if (contractProductBilling.getBillingMethod() == -1) {
        return res.getString("msgMissingBillingMethod");
    }
    if (contractProductBilling.getBillingMethod() != 5
            && !pdContractProductAddBilling.existsResidualValueScheme(contractProductID)) {
        return res.getString("msgMissingResValueScheme");
    }
    if (contractProductBilling.getChargeWashesOnlyForCOG() == 4
            && !pdContractProductOrderDelivery.isContractProductAutomaticSales(contractProductID)) {
        return res.getString("msgInvalidSalesProduct");
    }
    // A sales person is required with the commission module and extended commission, or without
    // the zip sales module when KEEPSALESPERSON is on.
    if (((hasModuleCommission() && isCommissionExtended())
            || (!hasModuleZipSalesEmployee() && isKeepSalesPersonEnabled()))
            && (cpm.getSalesEmployee() == null))
        return res.getString("msgMissingSalesPerson");
    return pricesValidationForReleaseProduct(contractProductBilling, res);
}
/**
 * Releases a contract product after validating all required fields.
 * @param contractproductID The ID of the contract product to release
 * @throws ServerArchipelException if a database error occurs
 * @throws ContractProductValidationException if validation fails
 */
public void releaseContractProduct(long contractproductID)throws ServerArchipelException, ContractProductValidationException {
    // Marks the contract product released only after validation passes; otherwise throws with the
    // first message.
    String msg = validateContractProductForRelease(contractproductID);
    if (msg != null)
        throw new ContractProductValidationException(msg);
    pdContractProduct.updateRelease(contractproductID);
}
    /**
 * Stores a list of persistent objects and validates them for contract product release.
 * 
 * @param <T> The type of persistent object
 * @param list The list of objects to store
 * @param contractProductID The ID of the contract product for release validation
 * @return The list of stored objects
 * @throws ServerArchipelException if a database error occurs
 * @throws ContractProductValidationException if validation fails
 */
    @SuppressWarnings("unchecked")
    public <T extends PersistentObject> ArrayList<T> genericStoreValidateContractProduct(ArrayList<T> list,
            long contractProductID) throws ServerArchipelException, ContractProductValidationException {

        // Each object is stored and reloaded through the delegate for its class, so the returned
        // list carries stored values such as new timestamps.
        for (final T d : list) {
            final IPersistenceDelegate<T> pdTable;
            pdTable = (IPersistenceDelegate<T>) PersistenceDelegate.getPersistenceDelegateByPO(d.getClass());
            pdTable.store(d);
            pdTable.load(d);
        }

        // A released contract product is validated again after the changes; a failure throws after
        // the objects were stored.
        if (contractProductID > 0 && pdContractProduct.isReleased(contractProductID)) 
        {
            String msg = validateContractProductForRelease(contractProductID);
            if (msg != null)
                throw new ContractProductValidationException(msg);
        }
        return list;
    }
    /**
 * Retrieves compliance rules for all contract attribute groups.
 * 
 * Returns a map of compliance rules for billing, pricing, logistic,
 * miscellaneous, budget protection, and image care.
 * 
 * @param contractID The ID of the contract
 * @param contractProductID The ID of the contract product
 * @return HashMap mapping group numbers to DTOCompliancyProductAttributes
 * @throws ServerArchipelException if a database error occurs
 */
public HashMap<Integer,DTOCompliancyProductAttributes> getComplianceRulesForContractAttribute(long contractID, long contractProductID) throws ServerArchipelException {
    // Groups 10 to 13 come from the contract with their rules replaced by the contract product's;
    // groups 14 and 15 are always added with one field each.
    HashMap<Integer,DTOCompliancyProductAttributes> map = pdCompliancyGroupAttributes.loadCompliancyAttributesForContract(contractID);
    DTOCompliancyProductAttributes dtoCompliancyProductAttributes = 
            map.get(10);
    if(dtoCompliancyProductAttributes!=null)
    {
        dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductBilling.getBillingCompliancyRuleForContractProduct(contractProductID));
    }
     dtoCompliancyProductAttributes =map.get(11);
    if(dtoCompliancyProductAttributes!=null)
    {
        dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductBilling.getPricingCompliancyRuleForContractProduct(contractProductID));
    }
     dtoCompliancyProductAttributes =map.get(12);
    if(dtoCompliancyProductAttributes!=null)
    {
        dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductOrderDelivery.getLogisticCompliancyRuleForContractProduct(contractProductID));
    }
     dtoCompliancyProductAttributes =map.get(13);
    if(dtoCompliancyProductAttributes!=null)
    {
        dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductMiscellaneous.getMiscellaneousCompliancyRuleForContractProduct(contractProductID));
    }
    dtoCompliancyProductAttributes = new DTOCompliancyProductAttributes();
    dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductBgProtection.getBgProtectionCompliancyRuleForContractProduct(
            contractProductID));
    String[] fieldName = new String[1];
    fieldName[0] = IContractFields.FIELDS.PLPC_BUDGET_PROTECTION_FIELD.getName();
    dtoCompliancyProductAttributes.setCompliancyAttributes(fieldName);
    map.put(14, dtoCompliancyProductAttributes);
    dtoCompliancyProductAttributes = new DTOCompliancyProductAttributes();
    dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductImageCare.getImageCareCompliancyRuleForContractProduct(contractProductID));
    fieldName = new String[1];
    fieldName[0] = IContractFields.FIELDS.PLPC_IMAGECARE_FIELD.getName();
    dtoCompliancyProductAttributes.setCompliancyAttributes(fieldName);
    map.put(15, dtoCompliancyProductAttributes);
    return map;
    
}
/**
 * Retrieves all applicable price types for a product list per customer on the current date.
 * 
 * Returns a Hashtable containing the prices found, keyed by price type.
 * 
 * @param plpc ProductListPerCustomer to get prices for
 * @return Hashtable mapping price type integers to GenericPrice objects
 * @throws ServerArchipelException if a database error occurs
 */
public Hashtable<Integer, GenericPrice> getAllProductListPerCustomerPrices(ProductListPerCustomer plpc) throws ServerArchipelException {
    // Collects the current prices for types 2, 1, 3, 4, 9, 104 and 105, leaving out types without
    // a price. The wash price is always stored under key 1, even when type 100 is used for COG
    // setting 3.
    Hashtable<Integer, GenericPrice> allPrices = new Hashtable<>(4);
    GenericPrice gp;
    Date currDate = Date.valueOf(LocalDate.now());
    PricesPDHelper pricesPDHelper = Main.getBean (PricesPDHelper.class);
    gp = pricesPDHelper.findPrice (2, plpc, currDate, true);
    if (gp != null)
        allPrices.put (2, gp);

    // Set before the wash lookup and left on for the remaining lookups on this helper.
    pricesPDHelper.setWashCOGPriceSeparate(true);
    if (plpc.getChargeWashesOnlyForCOG() == 3)
        gp = pricesPDHelper.findPrice (100, plpc, currDate, true);
    else
        gp = pricesPDHelper.findPrice (1, plpc, currDate, true);
    if (gp != null)
        allPrices.put (1, gp);
    gp = pricesPDHelper.findPrice (3, plpc, currDate, false);
    if (gp != null)
        allPrices.put (3, gp);
    gp = pricesPDHelper.findPrice (4, plpc, currDate, false);
    if (gp != null)
        allPrices.put (4, gp);
    gp = pricesPDHelper.findPrice (9, plpc, currDate, false);
    if (gp != null)
        allPrices.put (9, gp);
    gp = pricesPDHelper.findPrice (104, plpc, currDate, false);
    if (gp != null)
        allPrices.put (104, gp);
    gp = pricesPDHelper.findPrice (105, plpc, currDate, false);
    if (gp != null)
        allPrices.put (105, gp);
    return allPrices;
}


	/**
	 * Creates the contract customer with the contract's ID and data. Its end date is the
	 * termination date when CONTRACTCUSTOMERENDDATE is 0, else the end date. An existing row is
	 * kept.
	 */
	protected void createContractCustomer(Contract contract) throws ServerArchipelException {
		try {
			ContractCustomer cc = new ContractCustomer(contract.getID());

			cc.setContractID(contract.getID());
			cc.setCustomerID(contract.getCustomer().getID());
			cc.setCustomer(contract.getCustomer());
			cc.setCode(contract.getCode());
			cc.setDescription(contract.getDescription());
			cc.setStartDateCustomerContract(contract.getStartDate());

			cc.setEndDateCustomerContract(contractCustomerEndDate() == 0
					? contract.getTerminationDate()
					: contract.getEndDate());

			cc.setDbFlag('I');

			pdContractCustomer.create(cc);

		} catch (UniqueConstrainedException e) {
			// contract customer already exists...
		}
	}

	/**
	 * Method to copy the primary contract attributes to the secondary after creating them.
	 */
	protected void copyPrimaryContractAttributes (long secondaryContractID, long primaryContractID) throws ServerArchipelException {

		//copy all the attributes of the Primary Contract's Products to the Secondary Contract by its ID
		ContractComponentGrmCharges grmCharges = buildSecondaryGrmCharges(secondaryContractID, primaryContractID);
		ContractComponentNonGrmCharges nonGrmCharges = buildSecondaryNonGrmCharges(secondaryContractID, primaryContractID);
		ContractComponentGrmSettings grmSettings = buildSecondaryGrmSettings(secondaryContractID, primaryContractID);
		ContractComponentBilling billing = buildSecondaryBilling(secondaryContractID, primaryContractID);
		ContractComponentPayment payment = buildSecondaryPayment(secondaryContractID, primaryContractID);
		ContractComponentMisc misc = buildSecondaryMisc(secondaryContractID, primaryContractID);
		ContractComponentBgProtection bgProtection = buildSecondaryBgProtection(secondaryContractID, primaryContractID);
		ArrayList<ContractBillingComments> billingComments = buildSecondaryBillingComments(secondaryContractID, primaryContractID);

		// The garment charges also bring the primary's current contract price, re-pointed to the
		// secondary.
		if (grmCharges != null) {
			pdContractComponentGrmCharges.create(grmCharges);
			ContractPrice grmChargePrice = pdContractPrice.getActualPrice(primaryContractID, (Date.valueOf(LocalDate.now())), 0, 6);
			if (grmChargePrice != null) {
				grmChargePrice.setContract(new Contract(secondaryContractID));
				pdContractPrice.create(grmChargePrice);
			}
		}

		if (nonGrmCharges != null) {
			pdContractComponentNonGrmCharges.create(nonGrmCharges);
		}

		if (grmSettings != null) {
			pdContractComponentGrmSettings.create(grmSettings);
		}

		if (billing != null) {
			pdContractComponentBilling.create(billing);
		}

		if (payment != null) {
			pdContractComponentPayment.create(payment);
		}

		if (misc != null) {
			pdContractComponentMisc.create(misc);
		}

		if (bgProtection != null) {
			pdContractComponentBgProtection.create(bgProtection);
		}

		// Each billing comment is created on its own, so one failure does not stop the rest.
		if (billingComments != null) {
			for (ContractBillingComments b : billingComments) {
				try {
					pdContractBillingComments.create(b);
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			}
		}
	}

	/**
	 * Creates a {@linkplain ContractComponentBgProtection} for the secondary contract.
	 */
	protected ContractComponentBgProtection buildSecondaryBgProtection(long secondaryContractID, long primaryContractID)
			throws ServerArchipelException {
		// Loads the primary's component and switches its ID to the secondary so create inserts a
		// new row; any load failure returns null.
		ContractComponentBgProtection bgProtection = new ContractComponentBgProtection(primaryContractID);
		try {
			pdContractComponentBgProtection.loadInfo(bgProtection, false);
			bgProtection.setID(secondaryContractID);
		} catch (Exception ex) {
			bgProtection = null;
		}

		return bgProtection;
	}

	/**
	 * Creates a {@linkplain ContractComponentMisc} for the secondary contract.
	 */
	protected ContractComponentMisc buildSecondaryMisc(long secondaryContractID, long primaryContractID)
			throws ServerArchipelException {
		// Same load-and-switch pattern as the other builders.
		ContractComponentMisc misc = new ContractComponentMisc(primaryContractID);

		try {
			pdContractComponentMisc.loadInfo(misc, false);
			misc.setID(secondaryContractID);
		} catch (Exception ex) {
			misc = null;
		}

		return misc;
	}

	/**
	 * Creates a {@linkplain ContractComponentPayment} for the secondary contract.
	 */
	protected ContractComponentPayment buildSecondaryPayment(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		// Same load-and-switch pattern as the other builders.
		ContractComponentPayment payment = new ContractComponentPayment(primaryContractID);

		try {
			pdContractComponentPayment.loadInfo(payment, false);
			payment.setID(secondaryContractID);
		} catch (Exception ex) {
			payment = null;
		}

		return payment;
	}

	/**
	 * Creates a {@linkplain ContractComponentBilling} for the secondary contract.
	 */
	protected ContractComponentBilling buildSecondaryBilling(long secondaryContractID, long primaryContractID)
			throws ServerArchipelException {
		// Same load-and-switch pattern as the other builders.
		ContractComponentBilling billing = new ContractComponentBilling(primaryContractID);

		try {
			pdContractComponentBilling.loadInfo(billing, false);
			billing.setID(secondaryContractID);
		} catch (Exception ex) {
			billing = null;
		}
		return billing;
	}

	/**
	 * Creates a {@linkplain ContractComponentGrmSettings} for the secondary contract.
	 */
	protected ContractComponentGrmSettings buildSecondaryGrmSettings(long secondaryContractID, long primaryContractID)
			throws ServerArchipelException {
		// Same load-and-switch pattern as the other builders.
		ContractComponentGrmSettings grmSettings = new ContractComponentGrmSettings(primaryContractID);

		try {
			pdContractComponentGrmSettings.loadInfo(grmSettings, false);
			grmSettings.setID(secondaryContractID);
		} catch (Exception ex) {
			grmSettings = null;
		}

		return grmSettings;
	}

	/**
	 * Creates a {@linkplain ContractComponentGrmCharges} for the secondary contract.
	 */
	protected ContractComponentGrmCharges buildSecondaryGrmCharges(long secondaryContractID, long primaryContractID)
			throws ServerArchipelException {
		// The budget protection part is cleared so it is not copied along with the garment
		// charges.
		ContractComponentGrmCharges grmCharges = new ContractComponentGrmCharges(primaryContractID);
		try {
			pdContractComponentGrmCharges.loadInfo(grmCharges, false);
			grmCharges.setBudgetProtectionComponent(null);
			grmCharges.setID(secondaryContractID);
		} catch (Exception ex) {
			grmCharges = null;
		}

		return grmCharges;
	}

	/**
	 * Creates a {@linkplain ContractComponentNonGrmCharges} for the secondary contract.
	 */
	protected ContractComponentNonGrmCharges buildSecondaryNonGrmCharges(long secondaryContractID, long primaryContractID)
			throws ServerArchipelException {
		// Same load-and-switch pattern as the other builders.
		ContractComponentNonGrmCharges nonGarmentCharges = new ContractComponentNonGrmCharges(primaryContractID);
		try {
			pdContractComponentNonGrmCharges.loadInfo(nonGarmentCharges, false);
			nonGarmentCharges.setID(secondaryContractID);
		} catch (Exception ex) {
			nonGarmentCharges = null;
		}
		return nonGarmentCharges;
	}

	/**
	 * Creates a {@linkplain ContractBillingComments} for the secondary contract.
	 */
	 protected ArrayList<ContractBillingComments> buildSecondaryBillingComments (long secondaryContractID, long primaryContractID)
			throws ServerArchipelException {
		// Re-points each of the primary's billing comments to the secondary; any failure returns
		// null.
		ArrayList<ContractBillingComments> billingCommentsList = new ArrayList<>();

		try {
			billingCommentsList = pdContractBillingComments.getContractBillingCommentsForContractID(primaryContractID);
			billingCommentsList
					.stream()
					.forEach(b -> b.setContract(new Contract(secondaryContractID)));
		} catch (Exception ex) {
			billingCommentsList = null;
		}

		return billingCommentsList;
	}
	 
	/**
	 * Category 3 contracts get the primary-contract customer candidates (filtered by start date),
	 * category 1 the secondary ones; any other category returns null.
	 */
	public ArrayList<ContractCustomer> getAvailableCustomersForAddingToPrimaryContract(long contractID, long currencyID, long nationalAccountID, long chainID, String customerName, long customerNumber, Date fromStartDate) throws ServerArchipelException {
		int contractCategory = pdContract.getContractCategory(contractID);
		if (contractCategory == 3){
			return pdContractCustomer.getAvailableCustomersForAddingToPrimaryContract(contractID, currencyID, nationalAccountID, chainID, customerName, customerNumber, fromStartDate);
		}else if (contractCategory == 1){
			return pdContractCustomer.getAvailableCustomersForAddingToSecondaryContract(contractID, currencyID, nationalAccountID, chainID, customerName, customerNumber);
		}
		return null;
	}

	/**
	 * Creates the relation between the secondary contract and its primary.
	 */
	protected void linkSecondaryToPrimary(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		// The link row is keyed by the secondary contract's ID.
		ContractPrimaryToSecLink link = new ContractPrimaryToSecLink(secondaryContractID);
		link.setPrimaryContractID(primaryContractID);

		pdContractPrimaryToSecLink.create(link);
	}

	/**
	 * Ends the references of the contract and, for category 3, of every linked secondary contract.
	 */
	public void terminateContractReferences(Contract contract) throws ServerArchipelException {
		terminateOneContractReferences(contract);

		if (contract.getCategory() == 3) {
			List<Long> secondaryContractIdList = pdContractPrimaryToSecLink.getAllSecondaryContracts(contract.getID());

			for (long secondaryContractId : secondaryContractIdList) {
				Contract secondaryContract = genericLoadInfo(secondaryContractId, Contract.class);

				terminateOneContractReferences(secondaryContract);
			}
		}
	}

	/**
	 * Ends contract price lists, then updates the general price lists, then ends contract
	 * customers, amendments and price lists per customer.
	 */
	public void terminateOneContractReferences(Contract contract) throws ServerArchipelException {
		pdContract.endContractPriceList(contract);

		pdContract.updateGeneralPriceListWhenContractPriceListEnded(contract);

		pdContract.endContractCustomers(contract);

		pdContract.endContractAmendments(contract);

		pdContract.endPriceListPerCustomers(contract);
	}

	/**
	 * Stores contract changes with their side effects: address, status, user groups, extension of
	 * related tables when the end date changed, price list codes, termination, contract customer,
	 * plants and, for a secondary whose primary changed, a fresh copy of the new primary's
	 * components.
	 */
	public void updateContractAndBothPricelists(Contract contract) throws ServerArchipelException {

		if (contract.getAddress() != null) {
			if (contract.getAddress().getID() == -1) {
				pdAddress.create(contract.getAddress());
			} else {
				pdAddress.store(contract.getAddress());
			}
		}

		if (contract.getStatus() != null && contract.getStatus().getID() <= 0) {
			pdStatus.loadByUniqueIndex(contract.getStatus());
		}

		// All user group rows of the contract are removed here.
		genericRemoveAll(contract.getID(), ContractUserGroup.class);

		// The stored end date is read before the contract is stored, so a change can be detected.
		Timestamp oldContractDate = (Timestamp) HelperService.getObjectByCode("CONTRACT", "ENDDATE", 1,
				new String[]{"CONTRACT_ID"}, new Object[]{Long.valueOf(contract.getID())});

		if (ABSDateUtils.compareSQLDates(ABSDateUtils.fromTimestampToDate(oldContractDate), contract.getEndDate()) != 0) {
			contractService.updateTablesRelatedToExtendContract(contract, ABSDateUtils.fromTimestampToLong(oldContractDate) / 1_000_000, ABSDateUtils.fromDateToLong(contract.getEndDate()), null, null);
		}

		pdContract.store(contract);
		keepOldContractCode(contract);

		// A termination date other than the max date ends the contract's references.
		if (ABSDateUtils.compareSQLDates(contract.getTerminationDate(), ABSDateUtils.getABSMaxDate()) != 0) {
			terminateContractReferences(contract);
		}

		shouldCreateContractCustomer(contract);

		if (contract.getCategory() == 4) {
			pdPlantsPerRSContract.storeAll(contract.getID(), contract.getPlantsPerRSContractList());
		}

		if(contract.getCategory() == 1) {
			Contract primaryContract = pdContractPrimaryToSecLink.getPrimaryContract(contract.getID());
			// When a secondary now points to another primary, its copied components and garment
			// charge price are removed, the new primary's are copied, and the link is replaced.
			// Missing rows are ignored.
			if(primaryContract != null && primaryContract.getID() != contract.getPrimaryContractID()) {
				try {
					pdContractComponentGrmCharges.remove(contract.getID(), false); //remove garment product charges
				} catch (NoDataFoundException e) {
					//nothing to do
				}
				ContractPrice grmChargePrice = pdContractPrice.getActualPrice(contract.getID(), (Date.valueOf(LocalDate.now())), 0, 6);
				if(grmChargePrice != null) {
					try {
						pdContractPrice.remove(grmChargePrice.getID());
					} catch (NoDataFoundException e) {
						//nothing to do
					}
				}
				try{
					pdContractComponentGrmSettings.remove(contract.getID(), false);
				} catch (NoDataFoundException e) {
					//nothing to do
				}
				try{
					pdContractComponentBilling.remove(contract.getID(), false);
				} catch (NoDataFoundException e) {
					//nothing to do
				}
				try{
					pdContractComponentPayment.remove(contract.getID(), false);
				} catch (NoDataFoundException e) {
					//nothing to do
				}
				try{
					pdContractComponentMisc.remove(contract.getID(), false);
				} catch (NoDataFoundException e) {
					//nothing to do
				}
				try{
					pdContractComponentBgProtection.remove(contract.getID(), false);
				} catch (NoDataFoundException e) {
					//nothing to do
				}
				copyPrimaryContractAttributes(contract.getID(), contract.getPrimaryContractID());
				pdContractPrimaryToSecLink.remove(contract.getID());
				linkSecondaryToPrimary(contract.getID(), contract.getPrimaryContractID());
			}
		}
	}

	/**
	 * Only without the contract management module, and only when the contract customer does not
	 * exist yet.
	 */
	private void shouldCreateContractCustomer(Contract contract) throws ServerArchipelException {
		if (!hasModuleContractManagement() && contract.getCustomer() != null) {
			long contractCustomerID = pdContractCustomer.getContractCustomerID(contract.getCustomer().getID(), contract.getID());
			if (contractCustomerID <= 0) {
				createContractCustomer(contract);
			}
		}
	}

	/**
	 * Reads the contract code held in the database and gives usage-1 general price lists with that
	 * code the contract object's code.
	 */
	private void keepOldContractCode(Contract contract) throws ServerArchipelException {
		String oldContractCode = (String) HelperService.getObjectByCode("CONTRACT", "CODE", 1,
				new String[]{"CONTRACT_ID"}, new Object[]{Long.valueOf(contract.getID())});
		for (GeneralPriceList gpl : contract.getContractGeneralPricelist()) {
			if (oldContractCode.equals(gpl.getCode()) &&
					gpl.getUsage() == 1) {

				pdContract.updateColumn("GENERALPRICELIST",
						"GENERALPRICELIST_ID",
						Long.valueOf(gpl.getID()),
						"CODE",
						contract.getCode(),
						java.sql.Types.VARCHAR);
			}
		}
	}

	/**
	 * Stores a contract component and repeats it on every secondary of the contract. For garment
	 * charges the current contract price is copied too: updated when the secondary has one with
	 * the same start date, created otherwise.
	 */
	public void storeContractComponents(PersistentObject component) throws ServerArchipelException {
		genericStore(component);

		List<Long> secondaryIDList = pdContractPrimaryToSecLink.getAllSecondaryContracts(component.getID());

		for (long secondaryContractID : secondaryIDList) {
			if (component instanceof ContractComponentGrmCharges) {
				ContractPrice grmChargePricePrimary = pdContractPrice.getActualPrice(component.getID(), (Date.valueOf(LocalDate.now())), 0, 6);

				if (grmChargePricePrimary != null) {
					ContractPrice grmChargePriceSecondary = pdContractPrice.getActualPrice(secondaryContractID, grmChargePricePrimary.getStartDate(), 0, 6);
					if (grmChargePriceSecondary != null && ABSDateUtils.compareSQLDates(grmChargePricePrimary.getStartDate(), grmChargePriceSecondary.getStartDate()) == 0) {
						grmChargePriceSecondary.setPrice(grmChargePricePrimary.getPrice());
						Date priceStartDate = grmChargePricePrimary.getStartDate();
						try {
							priceStartDate = ABSDateUtils.getMaxDate(priceStartDate, grmChargePriceSecondary.getStartDate());
						} catch (Exception e) {
							// keep the primary start date
						}
						grmChargePriceSecondary.setStartDate(priceStartDate);
						pdContractPrice.store(grmChargePriceSecondary);
					} else {
						grmChargePricePrimary.setContract(new Contract(secondaryContractID));
						pdContractPrice.create(grmChargePricePrimary);
					}
				}
				// setID changes the caller's object; after the loop it carries the last
				// secondary's ID.
				component.setID(secondaryContractID);
				ContractComponentBgProtection cbg = ((ContractComponentGrmCharges) component).getBudgetProtectionComponent();
				if (cbg != null) {
					cbg.setID(secondaryContractID);

					try {
						// The budget protection row is locked to take its timestamp; when it does
						// not exist it is marked for insertion unless it is being deleted.
						POUpdateInfo poui = pdContractComponentBgProtection.lockAndGetUpdateInfo(cbg);

						if (poui != null) {
							cbg.setTimestamp(poui.getTimestamp());
							cbg.setSystemUserID(poui.getSystemUserID());
						}
					} catch (NoDataFoundException e) {
						if (cbg.getDbFlag() != 'D') {
							cbg.setDbFlag('I');
						}
					}
				}
			} else {
				component.setID(secondaryContractID);
			}

			// The secondary's stored timestamp is taken before the store, as the store requires
			// for that row.
			PersistentObject tempComponent = genericLoadInfo(component.getID(), component.getClass());

			component.setTimestamp(tempComponent.getTimestamp());

			genericStore(component);
		}

		// Payment type 2 with generate-payment 2 and a schedule creates the card charge schedule;
		// any other payment type drops the card payment and schedule compliancy entries and sets
		// GENERATEPAYMENT to 0.
		if (component instanceof ContractComponentPayment) {
			ContractComponentPayment paymentComponent = (ContractComponentPayment) component;
			if (paymentComponent.getCreditCardChargeSchedule() != null &&
					paymentComponent.getPaymentType() == 2 &&
					paymentComponent.getGeneratePayment() == 2) {
				billingService.createContractCreditCardChargeSchedule(paymentComponent.getID(), paymentComponent.getCreditCardChargeSchedule());
			}
			if (paymentComponent.getPaymentType() != 2) {
				pdContractCompliancy.deleteContractCompliancyForContractIDAndContractAttributeName(paymentComponent.getID(), IContractFields.FIELDS.RB_CREDIT_CARD_PAYMENT.getName());
				pdContractCompliancy.deleteContractCompliancyForContractIDAndContractAttributeName(paymentComponent.getID(), IContractFields.FIELDS.BTN_SCHEDULE.getName());
				pdContractComponentPayment.updateColumn("CONTRACTCOMPONENTPAYMENT", "CONTRACT_ID", Long.valueOf(paymentComponent.getID()), "GENERATEPAYMENT", Integer.valueOf(0), java.sql.Types.NUMERIC);
			}
		}

	}

	/**
	 * Stores garment then non-garment charges, each propagated to the secondaries.
	 */
	public void storeContractComponentCharges(ContractComponentProductSettingsChargesDTO contractComponentCharges) throws ServerArchipelException {
		storeContractComponents(contractComponentCharges.getGarmentCharges());
		storeContractComponents(contractComponentCharges.getNonGarmentCharges());
	}

	/**
	 * Creates a contract component and a copy for each secondary; garment charges bring the
	 * current contract price. The component's ID ends up as the last secondary's.
	 */
	public void createContractComponents(PersistentObject component) throws ServerArchipelException {
		genericCreate(component);

		List<Long> secondaryIDList = pdContractPrimaryToSecLink.getAllSecondaryContracts(component.getID());

		for (long secondaryContractID : secondaryIDList) {
			if (component instanceof ContractComponentGrmCharges) {
				ContractPrice grmChargePrice = pdContractPrice.getActualPrice(component.getID(), (Date.valueOf(LocalDate.now())), 0, 6);
				if (grmChargePrice != null) {
					grmChargePrice.setContract(new Contract(secondaryContractID));
					pdContractPrice.create(grmChargePrice);
				}
				component.setID(secondaryContractID);
				ContractComponentBgProtection cbg = ((ContractComponentGrmCharges) component).getBudgetProtectionComponent();
				if (cbg != null) {
					cbg.setID(secondaryContractID);
				}
			} else {
				component.setID(secondaryContractID);
			}
			genericCreate(component);

		}
		if (component instanceof ContractComponentPayment && ((ContractComponentPayment) component).getCreditCardChargeSchedule() != null) {
			billingService.createContractCreditCardChargeSchedule(component.getID(), ((ContractComponentPayment) component).getCreditCardChargeSchedule());
		}
	}

	/**
	 * Creates garment then non-garment charges, each propagated to the secondaries.
	 */
	public void createContractComponentCharges(ContractComponentProductSettingsChargesDTO contractComponentCharges) throws ServerArchipelException {
		createContractComponents(contractComponentCharges.getGarmentCharges());
		createContractComponents(contractComponentCharges.getNonGarmentCharges());
	}

	/**
	 * Reads the "contract" condition as the primary contract ID and removes it from the passed
	 * criteria. Returns minimal info for each secondary, or null when there are no conditions or
	 * no contract ID.
	 */
	public ArrayList<ContractDTO> getSecondaryContracts(SelectionCriteria sc) throws ServerArchipelException {
		if (sc != null && !sc.getConditions().isEmpty()) {
			SelectionCriteria.ConditionObject co = sc.getConditionForField("contract");
			long id = -1;
			if (co != null) {
				id = (long) co.getValue();
				sc.removeCondition(co);
			}
			if (id == -1) {
				return null;
			}
			ArrayList<ContractDTO> c = new ArrayList<>();
			ArrayList<Long> ids = pdContractPrimaryToSecLink.getAllSecondaryContracts(id);
			for(long id1 : ids) {
				c.add(pdContract.getContractMinimalInfo(id1));
			}
			return c;
		}
		return null;
	}
	
	/**
	 * Terminates the contract and, for category 3, each linked secondary with the same arguments.
	 */
	public void terminateContract(CallbackObject pl, Contract contract, long lostReasonCodeID, 
									long lostCompetitorID, long newTerminationDateLong, boolean shouldTerminateComponents) throws ServerArchipelException {
		terminateOneContract(pl, contract, lostReasonCodeID, lostCompetitorID, newTerminationDateLong, shouldTerminateComponents);

		// also terminate the linked secondary contracts
		if (contract.getCategory() == 3) {
			List<Long> secondaryContractIdList = pdContractPrimaryToSecLink.getAllSecondaryContracts(contract.getID());
			for (long secondaryContractId : secondaryContractIdList) {
				Contract secondaryContract = genericLoadInfo(secondaryContractId, Contract.class);
				terminateOneContract(pl, secondaryContract, lostReasonCodeID, lostCompetitorID, newTerminationDateLong, shouldTerminateComponents);
			}
		}
	}
	
	/**
	 * Updates contract customers, price lists, products with their miscellaneous data, discount
	 * lists and finally the contract itself, reporting each step. Errors go to the listener and
	 * the handler and are not rethrown; the process is always closed.
	 */
	public void terminateOneContract(CallbackObject pl, Contract contract, long lostReasonCodeID, long lostCompetitorID, long newTerminationDateLong, boolean shouldTerminateComponents) throws ServerArchipelException{
		 ProxyCallbackProgressListener proxyPL = null;
		 ABSResourceBundle res = ABSResourceBundle.getBundle("TerminateContract_Res");
		 if(pl != null) {
			 proxyPL = new ProxyCallbackProgressListener(pl);
		 }
		 try {
			 if(proxyPL != null) {
				 proxyPL.startProcess();
			 }
			 
			 proxyPL.setNoOfUnitsBar(3);

			 // update contract customers
			 proxyPL.setMessage(res.getString("msgStartUpdateCC"));
			 updateContractCustomersForTerminatedContract(contract.getID(), newTerminationDateLong, lostReasonCodeID, lostCompetitorID);
			 proxyPL.setMessage(res.getString("msgEndUpdateCC"));
			 proxyPL.incrementBar();
		
			 // update contract price lists
			 proxyPL.setMessage(res.getString("msgStartUpdateCPLC"));
			 pdContractPriceList.updateContractPriceListsForTerminatedContract(contract, ABSDateUtils.fromDateToLong(contract.getEndDate()), newTerminationDateLong, shouldTerminateComponents);
			 proxyPL.setMessage(res.getString("msgEndUpdateCPLC"));
			 proxyPL.incrementBar();
			 // update contract products & miscellaneous
			 proxyPL.setMessage(res.getString("msgStartUpdateCP"));
			 pdContractProduct.updateContractProductsForTerminatedContract(contract, newTerminationDateLong);
			 pdContractProductMiscellaneous.updateContractProductsMiscForTerminatedContract(contract, newTerminationDateLong, lostReasonCodeID, lostCompetitorID);
			 proxyPL.setMessage(res.getString("msgEndUpdateCP"));
			 proxyPL.incrementBar();
				
			 // update contract discount lists
			 proxyPL.setMessage(res.getString("msgStartUpdateCDL"));
			 pdContractDiscountList.updateContractDiscountListsForTerminatedContract(contract, newTerminationDateLong);
			 proxyPL.setMessage(res.getString("msgEndUpdateCDL"));
			 proxyPL.incrementBar();
		
			 // update contract
			 proxyPL.setMessage(res.getString("msgStartUpdateContract"));
			 pdContract.updateTerminatedContract(contract.getID(), ABSDateUtils.fromDateToLong(contract.getStartDate()), 
					 											lostReasonCodeID, lostCompetitorID, newTerminationDateLong);
			 proxyPL.setMessage(res.getString("msgEndUpdateContract"));
			 proxyPL.incrementBar();
		 }catch(Exception e) {
			 if(proxyPL != null) {
				 proxyPL.setErrorMessage(e.getMessage());
			 }
			ExceptionHandlerServer.handle(e);
		 }
		 finally {
			 if(proxyPL != null) {
				 proxyPL.endProcess(getSession());
			 }
		 }
	}
	
	/**
	 * End dates are updated first, then the lost reason and competitor.
	 */
	private void updateContractCustomersForTerminatedContract(long contractID, long newTerminationDateLong, 
																long lostReasonCodeID, long lostCompetitorID) throws ServerArchipelException {
		ArrayList<ContractCustomer> contractCustomers = pdContractCustomer.getActiveContractCustomersWithInfoForContractID(contractID);

		// update contract customer end date
		pdContractCustomer.updateContractCustomersForTerminatedContract(contractCustomers, newTerminationDateLong);

		// update contract customer gain loss info (lost reason + lost competitor)
		updateContractCustomerGainLossInfoForTerminatedContract(lostReasonCodeID, lostCompetitorID, contractCustomers);
	}
	
	/**
	 * Only missing reason or competitor values are filled; values already present are kept.
	 */
	private void updateContractCustomerGainLossInfoForTerminatedContract(long lostReasonCodeID, long lostCompetitorID, ArrayList<ContractCustomer> contractCustomers) 
																															throws ServerArchipelException {
		for (ContractCustomer cc : contractCustomers) {
			if (cc.getContractCustomerGainLoss() == null 
					|| (cc.getContractCustomerGainLoss() != null && 
								(cc.getContractCustomerGainLoss().getLostReason() == null 
																	|| cc.getContractCustomerGainLoss().getLostCompetitor() == null))) {
				if (cc.getContractCustomerGainLoss().getLostReason() == null) {
					cc.getContractCustomerGainLoss().setLostReason(new GainLostReason(lostReasonCodeID));
				}
				if (cc.getContractCustomerGainLoss().getLostCompetitor() == null) {
					cc.getContractCustomerGainLoss().setLostCompetitor(new Competitor(lostCompetitorID));
				}
				
				pdContractCustomerGainLoss.createOrStoreContractCustomerGainLoss(cc.getContractCustomerGainLoss());
			}
		}
	}
	
	/**
	 * Warning text naming the customer and the contract its new period would overlap.
	 */
	private String getMessage(ContractCustomerDTO contractCustomer) {
		ABSResourceBundle res = ABSResourceBundle.getBundle("ExtendContract_Res");
		return MessageFormat.format(res.getString("msgContractOverlapsWithOtherContract"),
											String.valueOf(contractCustomer.getCustomerNumber()), contractCustomer.getCustomerName(), contractCustomer.getContractCode());
	}
	
	/**
	 * Warning text for a customer whose contract cannot be reactivated.
	 */
	private String getMessageForCustomerThatCannotBeReactivated(ContractCustomerDTO contractCustomer) {
		ABSResourceBundle res = ABSResourceBundle.getBundle("TerminateContract_Res");
		return MessageFormat.format(res.getString("msgWarningContractCannotBeReactivatedForCustomer"),
											String.valueOf(contractCustomer.getCustomerNumber()), contractCustomer.getCustomerName());
	}
	
	
	/**
	 * Extends the contract's related tables and then the contract itself. Errors go to the
	 * listener and the handler and are not rethrown.
	 */
	public void extendContract(CallbackObject pl, ScheduledProcessLogFile processLog, final Contract contract, long contractEndDateLong, int newDuration,
											long newEndDateLong, long newRenegotiatedDateLong) throws ServerArchipelException {
		
		ProxyCallbackProgressListener proxyPL = null;
		ABSResourceBundle res = ABSResourceBundle.getBundle("ExtendContract_Res");
		if(pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		try {
			if(proxyPL != null) {
				proxyPL.startProcess();
				proxyPL.setNoOfUnitsBar(1);

				proxyPL.setMessage(res.getString("msgStartUpdateContract"));
			}
			
			// update contract customers + contract price lists + contract products + contract discount lists
			updateTablesRelatedToExtendContract(contract, contractEndDateLong, newEndDateLong, proxyPL, processLog);

			// update contract
			pdContract.updateExtendedContract(contract.getID(), ABSDateUtils.fromDateToLong(contract.getStartDate()), newDuration, 
																											newEndDateLong, newRenegotiatedDateLong);

			if(proxyPL != null) {
				proxyPL.setMessage(res.getString("msgEndUpdateContract"));
				proxyPL.incrementBar();
			}
		}catch(Exception e) {
			if(proxyPL != null) {
				proxyPL.setErrorMessage(e.getMessage());
			}
			ExceptionHandlerServer.handle(e);
		}
		finally {
			if(proxyPL != null) {
				proxyPL.endProcess(getSession());
			}
		}
	}
	
	/**
	 * Moves contract customers, price lists, products and, with a listener, discount lists from
	 * the old end date to the new one.
	 */
	public void updateTablesRelatedToExtendContract(Contract contract, long contractEndDateLong, long newEndDateLong, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile processLog)
			throws ServerArchipelException {

		// update contract customers
		updateContractCustomersForExtendedContract(contract, contractEndDateLong, newEndDateLong, proxyPL, processLog);

		// update contract price lists
		pdContractPriceList.updateContractPriceListsForExtendedContract(contract, contractEndDateLong, newEndDateLong);

		// update contract products
		pdContractProduct.updateContractProductsForExtendedContract(contract, contractEndDateLong, newEndDateLong);

		// update contract discount lists
		if (proxyPL != null) {
			// Discount lists are only updated when a progress listener is given; callers passing
			// null leave them unchanged.
			pdContractDiscountList.updateContractDiscountListsForExtendedContract(contract, contractEndDateLong, newEndDateLong);
		}
	}

	/**
	 * Only contract customers ending on the old end date are moved. Those whose new period would
	 * overlap another contract are left out and named in a warning, sent to the listener when
	 * there is one, otherwise to the log.
	 */
	private void updateContractCustomersForExtendedContract(Contract contract, long contractEndDateLong, long newEndDateLong, ProxyCallbackProgressListener proxyPL,
																														ScheduledProcessLogFile processLog) 
																																		throws ServerArchipelException {
		List<ContractCustomer> contractCustomers = pdContractCustomer.getContractCustomerForContractIDAndSameEndDate(contract.getID(), contractEndDateLong);

		if(contractCustomers == null || contractCustomers.isEmpty()) {
			return;
		}
		
		List<ContractCustomerDTO> overlappingContractCustomers = pdContractCustomer.getOverlappingContractCustomersByContract(contract.getID(), ABSDateUtils.fromLongToDate(newEndDateLong));
		if (overlappingContractCustomers != null && !overlappingContractCustomers.isEmpty()) {
			List<Long> overlappingContractCustomersIDs = overlappingContractCustomers.stream().map(cc -> cc.getID()).collect(Collectors.toList());
			contractCustomers.removeIf(contractCustomer -> overlappingContractCustomersIDs.contains(contractCustomer.getID()));

			// display warning message stating that certain customers have overlapping contracts
			if (proxyPL != null || processLog != null) {
				String message = overlappingContractCustomers.stream().map(contractCustomer -> getMessage(contractCustomer)).collect(Collectors.joining(",\r\n"));
				if (proxyPL != null) {
					proxyPL.setWarningMessage(message);
				} else {
					processLog.addMessageLinePlusNewLine(message);
				}
			}
		}

		// contractCustomers will actually contain only the ones that don't have overlapping contracts
		pdContractCustomer.updateContractCustomersForExtendedContract(contractCustomers, contractEndDateLong, newEndDateLong);
	}
	
	/**
	 * Stores the comment and writes the same text over each secondary's comment of the same type.
	 * The passed object is re-pointed to each secondary in turn; secondaries without such a
	 * comment are skipped.
	 */
	public void storeContractBillingComments(ContractBillingComments comp) throws ServerArchipelException {
		genericStore(comp);
		long id = comp.getContract() != null ? comp.getContract().getID() : -1;
		List<Long> secondaryIDList = pdContractPrimaryToSecLink.getAllSecondaryContracts(id);
		for (long secondaryContractID : secondaryIDList) {
			ContractBillingComments billingComments;

			try {
				billingComments = pdContractBillingComments.getContractBillingCommentsForIDAndType(secondaryContractID, comp.getType());
			} catch (Exception ex) {
				billingComments = null;
			}
			if (billingComments != null) {
				comp.setContract(new Contract(secondaryContractID));
				comp.setID(billingComments.getID());
				comp.setTimestamp(billingComments.getTimestamp());
				genericStore(comp);
			}
		}
	} 

	/**
	 * Creates a contract with its price lists, default special-size charge and replacement lists,
	 * amendments, purchase orders, contract customer, group attributes or plants, and the
	 * secondary link. Returns one line per price list whose code had to be changed.
	 */
	public String addContractAndBothPricelists(Contract contract) throws ServerArchipelException {
		ABSResourceBundle resContract = ABSResourceBundle.getBundle("Contract_Res");

		long id = 0;
		boolean hasSpecialSizeChargePriceList = false;

		if (contract.getAddress() != null && contract.getAddress().getID() == -1) {
			pdAddress.create(contract.getAddress());
		}
		if (contract.getStatus() != null && contract.getStatus().getID() <= 0) {
			pdStatus.loadByUniqueIndex(contract.getStatus());
		}

		id = pdContract.create(contract);
		String message = "";
		StringBuilder sb = new StringBuilder("");

		if (id > 0) {
			for (GeneralPriceList gpl : contract.getContractGeneralPricelist()) {

				boolean saved = false;
				ContractPriceList cpl = gpl.getContractPriceList();

				// Price lists flagged 'V' are existing lists and are only stored; others are
				// created.
				if (cpl.getDbFlag() != 'V') {
					String oldCode;
					oldCode = gpl.getCode();

					// retry with a new numeric code until the code is unique
					while (!saved) {
						try {
							id = pdGeneralPriceList.create(gpl);
							gpl.setID(id);
							createSpecialSizePrices(gpl);
							saved = true;
						} catch (UniqueConstrainedException ex) {
							gpl.setCode(pdGeneralPriceList.getMaxNumericCodeForType(gpl.getPriceType()));
						}
					}
					if (!oldCode.equals(gpl.getCode())) {
						sb = sb.append(oldCode + " " + resContract.getString("txtSavedAs") + " "
								+ gpl.getCode() + "\n");
					}
				} else {
					pdGeneralPriceList.store(gpl);
				}
				cpl.setGeneralPriceList(gpl);
				cpl.setContract(contract);
				pdContractPriceList.create(cpl);
				// Price type 12 lists count as special-size charge lists, which stops the defaults
				// below from being added.
				if(gpl.getPriceType()==12){
					hasSpecialSizeChargePriceList = true;
				}
			}
			if(!hasSpecialSizeChargePriceList && hasModuleOneOffSpecialSizeCharge()){
				ArrayList<GeneralPriceList> specialSizeChargePriceLists = loadDefaultSpecialSizeChargePriceLists(contract);
				if(!specialSizeChargePriceLists.isEmpty()){
					for(GeneralPriceList specialSizeChargePriceList : specialSizeChargePriceLists){
						createContractPriceList(contract, specialSizeChargePriceList);
					}
				}
		   }
			
			// With AUTOADDDEFREPLACEMENTPL above 0, only the first default replacement list is
			// attached.
			if(autoAddDefrePlacementpl() > 0) {
				ArrayList<GeneralPriceList> replacementPriceLists = loadDefaultReplacementPriceLists(contract);
				if(!replacementPriceLists.isEmpty()){
					GeneralPriceList replacementPriceList = replacementPriceLists.get(0);
					createContractPriceList(contract, replacementPriceList);
				}
		   }

			for (ContractAmendment ca : contract.getContractAmendments()) {
				ca.setContract(contract);
				pdContractAmendment.create(ca);
			}
			// Purchase orders are created only when SIMPLEINVOICEPO is 0.
			if (showSimpleInvoicePOContractLevel() == true) {
				for (ContractPurchaseOrder cpo : contract.getContractPurchaseOrderList()) {
					cpo.setContract(contract);
					pdContractPurchaseOrder.create(cpo);
				}
			}

		}

		// If Contract Management module is not active, create the contract customer
		if (!hasModuleContractManagement() && contract.getCustomer() != null) {
			long contractCustomerID = pdContractCustomer.getContractCustomerID(contract.getCustomer().getID(),
					contract.getID());
			if (contractCustomerID <= 0) {
				contractService.createContractCustomer(contract);
			}
		}

		// attach the group attributes that are connected with the new contract
		if (contract.getCategory() == 4) {
			// store plants per rs
			pdPlantsPerRSContract.storeAll(contract.getID(), contract.getPlantsPerRSContractList());
		} else {
			// add the group attributes
			contractService.addAllGroupAttributesToContract(contract.getID());
		}

		if(contract.getCategory() == 1 && hasModuleContractManagement() 
			&& contract.getPrimaryContractID() > 0) {
			contractService.copyPrimaryContractAttributes(contract.getID(), contract.getPrimaryContractID());
			contractService.linkSecondaryToPrimary(contract.getID(), contract.getPrimaryContractID());
		}
		
		message = String.valueOf(sb);
		return message;
	}

	/**
	 * Attaches a general price list to the contract from today to the contract end date, marked
	 * agreed, with the list's price type.
	 */
	private void createContractPriceList(Contract contract, GeneralPriceList specialSizeChargePriceList) throws ServerArchipelException {
		ContractPriceList contractPriceList = new ContractPriceList();
		contractPriceList.setContract(contract);
		contractPriceList.setGeneralPriceList(specialSizeChargePriceList);
		contractPriceList.setStartDate(Date.valueOf(LocalDate.now()));
		contractPriceList.setEndDate(contract.getEndDate());
		contractPriceList.setAgreed(true);
		contractPriceList.setPriceType((short) specialSizeChargePriceList.getPriceType());
		pdContractPriceList.create(contractPriceList);
	}
	
	/**
	 * Active default lists of price type 12 in the contract's currency.
	 */
	private ArrayList<GeneralPriceList> loadDefaultSpecialSizeChargePriceLists(Contract contract) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("pricetype", 1, Integer.valueOf(12), 9);
		sc.addCondition("defaultpricelist", 1, "Y", 9);
		sc.addCondition("active", 1, "Y", 9);
		sc.addCondition("currency", 1, Long.valueOf(contract.getCurrency().getID()), 9);
		return pdGeneralPriceList.getCollection(sc);
	}
	
	
	/**
	 * Active default lists of price type 3 in the contract's currency.
	 */
	private ArrayList<GeneralPriceList> loadDefaultReplacementPriceLists(Contract contract) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("pricetype", 1, Integer.valueOf(3), 9);
		sc.addCondition("defaultpricelist", 1, "Y", 9);
		sc.addCondition("active", 1, "Y", 9);
		sc.addCondition("currency", 1, Long.valueOf(contract.getCurrency().getID()), 9);
		return pdGeneralPriceList.getCollection(sc);
	}
	
	/**
	 * A missing setting is logged and counts as 0.
	 */
	private int autoAddDefrePlacementpl() {
		try {
			return systemSettingsAndModulesMgr.getIntSettingValue("AUTOADDDEFREPLACEMENTPL");
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLogOnly("System setting AUTOADDDEFREPLACEMENTPL not found !");
			return 0;
		}
	}
	

	
	/**
	 * Licence check for one-off special-size charges.
	 */
	private boolean hasModuleOneOffSpecialSizeCharge() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.ONEOFFSPECIALSIZECHARGE);
	}
	
	/**
	 * Licence check for merchandise buyout charges.
	 */
	private boolean hasModuleMerchandiseBuyoutCharge() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
	}
	
	/**
	 * Licence check for special-size charging.
	 */
	private boolean hasModuleChargeSpecialSize() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE);
	}
	
	/**
	 * Licence check for the contact manager module.
	 */
	public boolean hasModuleContactManager() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.CONTACTMANAGER);
	}
	
	/**
	 * Licence check for contract management.
	 */
	private boolean hasModuleContractManagement() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT);
	}

    /**
     * Licence check for commission.
     */
    private boolean hasModuleCommission() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.COMMISSION);
    }

    /**
     * Licence check for zip-based sales employees.
     */
    private boolean hasModuleZipSalesEmployee() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.ZIPSALESEMPLOYEE);
    }

    /**
     * Licence check for the unique item service.
     */
    private boolean hasModuleUniqueItemService() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
    }

    /**
     * Licence check for billing method 6.
     */
    private boolean hasModuleBillingMethod6() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
    }

    /**
     * KEEPSALESPERSON for the session plant; an error is logged and gives false.
     */
    private boolean isKeepSalesPersonEnabled() {
        try {
            return systemSettingsAndModulesMgr.getBooleanSettingValue(
                    getSession().getCurrentBusinessUnit().getPlant(), "KEEPSALESPERSON");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return false;
    }

    /**
     * True only when COMMISSIONEXTENSION is 1 for the session plant; an error gives false.
     */
    private boolean isCommissionExtended() {
        try {
            return systemSettingsAndModulesMgr.getIntSettingValue(
                    getSession().getCurrentBusinessUnit().getPlant(), "COMMISSIONEXTENSION") == 1;
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return false;
    }

    /**
     * Moves PLPCs to a new finishing method. The three lists are matched by index: old PLPC, new
     * PLPC and mode (0 creates a new PLPC, 1 re-dates an existing one). Every selected
     * distribution point's data is moved along. The old list must not be empty, since its first
     * entry gives the customer.
     */
    public void changeFinishingMethod(CallbackObject pl, String dialogCode, List<ProductListPerCustomer> oldProductListPerCustomers, List<ProductListPerCustomer> newProductListPerCustomers, List<Integer> plpcValues, long minDepID, long maxDepID, long minDepCode, long maxDepCode, long minDipID, long maxDipID, long minDipCode, long maxDipCode, long minFunctionID, long maxFunctionID, String minFunctionCode, String maxFunctionCode, long reasonCodeID, String reasonCode, boolean includeAlsoPrices) throws ServerArchipelException {
        final String LOG_DIRECTORY = "ChangeFinishingMethod";
        ABSResourceBundle resPLPC = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
        ScheduledProcessLogFile processingLog = null;

        //Check if all selected plpc have type of merchandise 2
        boolean showFunction = oldProductListPerCustomers.parallelStream()
                .allMatch(plpc -> plpc.getProduct().getTypeOfMerchandise() == 2);

        ProxyCallbackProgressListener proxyPL = null;
        try {
            processingLog = getChangeFMProcessLog(dialogCode, LOG_DIRECTORY);

            proxyPL = new ProxyCallbackProgressListener(pl);
            proxyPL.startProcess();

            Customer customer = oldProductListPerCustomers.get(0).getCustomer();
            ArrayList<DistributionPoint> distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(
                    customer.getID(), minDepID, maxDepID, minDepCode, maxDepCode, minDipID, maxDipID, minDipCode, maxDipCode);

            if (distributionPoints == null || distributionPoints.isEmpty()) {
                throw new ServerArchipelException(resPLPC.getString("msgChangeFinishingMethod_19") + " " + customer.getNumber());
            }

            // Progress bar: six units per PLPC and distribution point
            final int unitsPerPlpcAndDip = 6;
            // The bar total is set to six units per PLPC and distribution point pair.
            proxyPL.setNoOfUnitsBar(oldProductListPerCustomers.size() * distributionPoints.size() * unitsPerPlpcAndDip);

            for (int i = 0; i < oldProductListPerCustomers.size(); i++) {
                ProductListPerCustomer plpcNew = newProductListPerCustomers.get(i);
                ProductListPerCustomer plpcOld = oldProductListPerCustomers.get(i);
                int val = plpcValues.get(i);

                // The finishing method is reloaded when it carries no code, as the code is needed
                // in the messages and the PLPD update.
                if (plpcNew.getFinishingMethod().getCode() == null || "".equals(plpcNew.getFinishingMethod().getCode())) {
                    plpcNew.setFinishingMethod(genericLoadInfo(plpcNew.getFinishingMethod().getID(), FinishingMethod.class));
                }

                changeFMShowMessageInitial(plpcOld, plpcNew, minDepCode, maxDepCode, minDipCode, maxDipCode,
                        minFunctionCode, maxFunctionCode, reasonCode, resPLPC, processingLog, showFunction, proxyPL);

                long sizeStarID = pdSizeDefinition.getSizeStarID();
                if (val == 0) {// The old record is inactivated and a new record is entered
                    FinishingMethod destinationFinMeth = plpcNew.getFinishingMethod(); //ie: after load the destinationFinMeth is overwritten
                    plpcNew.setID(plpcOld.getID());

                    // Loading the old row into the new object copies all its settings; the ID is
                    // then reset to -1 so create inserts a new row.
                    pdProductListPerCustomer.load(plpcNew);

                    plpcNew.setID(-1);
                    plpcNew.setDateActive(Date.valueOf(LocalDate.now()));
                    plpcNew.setDateInactive(ABSDateUtils.getABSMaxDate());
                    plpcNew.setFinishingMethod(destinationFinMeth);
                    // A finishing method without chipping turns both chipping rates off on the new
                    // PLPC.
                    if (!plpcNew.getFinishingMethod().isChipped()) {
                        plpcNew.setUseChippingRateDEE(0);
                        plpcNew.setUseChippingRateExchangeCart(0);
                    }
                    if (plpcOld.getBudgetUsage() == 2 && plpcOld.getAllPLPCDistribPointNoBudget() != null && !plpcOld.getAllPLPCDistribPointNoBudget().isEmpty()) {
                        plpcNew.setAllPLPCDistribPointNoBudget(new ArrayList<>(plpcOld.getAllPLPCDistribPointNoBudget().size()));
                        for (Iterator it2 = plpcOld.getAllPLPCDistribPointNoBudget().iterator(); it2.hasNext(); ) {
                            PLPCDistribPointNoBudget noBudget = (PLPCDistribPointNoBudget) it2.next();
                            // The old PLPC's budget exclusions are flagged for insertion and
                            // attached to the new PLPC.
                            noBudget.setDbFlag('I');
                            plpcNew.getAllPLPCDistribPointNoBudget().add(noBudget);
                        }
                    }

                    pdProductListPerCustomer.create(plpcNew);
                    showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_5"));
                }

                if (val == 1) { // The new record takes the date of the inactivated record
                    pdProductListPerCustomer.updateDateActiveAndDateInactiveForPLPC(plpcNew.getID(), Date.valueOf(LocalDate.now()), ABSDateUtils.getABSMaxDate());
                    showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_6"));
                }

                // All filters = -1 means: Don't apply filters on Deps or Dips or Functions
                if (minDepID == -1 && maxDepID == -1 && minDipID == -1 && maxDipID == -1 && minFunctionID == -1 && maxFunctionID == -1) {
                    pdProductListPerCustomer.checkAndProcessForMBYO(plpcOld);
                    pdProductListPerCustomer.updateColumn("PRODUCTLISTPERCUSTOMER", "DATEINACTIVE", plpcOld.getID(), Date.valueOf(LocalDate.now()));
                    showMessage(proxyPL, processingLog, resPLPC.getString("msgDateInactiveOldPLPC") + " " + plpcOld.getDateInactive().toString());
                }

                if (val == 0) {// The old record is inactivated and a new record is entered
                    // If finishing method changed, revise product conversion info
                    List<ProductConversionLine> pclList = pdProductConversionLine.getProductLineToConvertTo(plpcOld.getID(), -1, -1, -1);
                    if (!pclList.isEmpty()) {
                        for (ProductConversionLine pcl : pclList) {
                            pcl.setSourcePLPC(new ProductListPerCustomer(plpcNew.getID()));
                        }
                    } else {
                        pclList = pdProductConversionLine.getProductLineToConvertTo(-1, plpcOld.getID(), -1, -1);
                        for (ProductConversionLine pcl : pclList) {
                            pcl.setDestinationPLPC(new ProductListPerCustomer(plpcNew.getID()));
                        }
                    }

                    // Without filters the lines are updated in place; with filters copies are
                    // inserted so the old lines stay for the rows outside the filter.
                    if (!pclList.isEmpty()) {
                        for (ProductConversionLine pcl : pclList) {
                            // Department - Distribution Point - Function Code filters are not used
                            if (minDepID == -1 && maxDepID == -1 && minDipID == -1 && maxDipID == -1 && minFunctionID == -1 && maxFunctionID == -1) {
                                pdProductConversionLine.store(pcl);
                                continue;
                            }
                            // With filters applied a new ProductConversionLine is created
                            pcl.setID(-1);
                            pdProductConversionLine.create(pcl);
                        }
                    }

                    int cnt = 0;
                    // Finishing method conversions are updated both where the product is the
                    // source and where it is the target; the counts only decide whether a message
                    // is shown.
                    for (ProductConversion pc : pdProductConversion.getProductConversion(plpcOld.getCustomer().getID(), plpcOld.getProduct().getID(), -1)) {
                        cnt += pdProductConversionFM.updateFinishingMethodID(pc.getID(), plpcOld.getFinishingMethod().getID(), -1, plpcNew.getFinishingMethod().getID());
                    }
                    for (ProductConversion pc : pdProductConversion.getProductConversion(plpcOld.getCustomer().getID(), -1, plpcOld.getProduct().getID())) {
                        cnt += pdProductConversionFM.updateFinishingMethodID(pc.getID(), -1, plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID());
                    }

                    if (!pclList.isEmpty() || cnt > 0) {
                        showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_ProductConversion"));
                    }
                }

                if (includeAlsoPrices) {
                    changeFMCopyCustomerPrices(plpcOld, plpcNew, resPLPC, processingLog, proxyPL);
                }

                // Loop over each distribution point for the customer and perform the required processing steps
                for (DistributionPoint dip : distributionPoints) {
                    showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_20") + " " + dip.getDistributionPointNumber() + " " + resPLPC.getString("msgChangeFinishingMethod_200") + " " + dip.getDepartment().getNumber());
                    // PLPD
                    changeFMPLPD(plpcOld, plpcNew, reasonCodeID, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                    // delivery variations
                    changeFMDeliveryVar(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                    // internet orders
                    changeFMInternetOrder(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                    // Wearer inventory unique item
                    changeFMWearerInvUniqueItem(plpcOld, plpcNew, minFunctionID, maxFunctionID, minFunctionCode, maxFunctionCode, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                    // work order
                    changeFMWorkOrder(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                    // pool items
                    changeFMPoolItems(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                    // soil ticket
                    changeFMSoilTicket(plpcOld, plpcNew, minDepID, maxDepID, minDipID, maxDipID, resPLPC, processingLog, proxyPL, sizeStarID);
                    // delivery note
                    changeFMDeliveryNote(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                } // for each dip
            } // for each old plpc row got from the selected list on screen
        } finally {
            // The log and the process are always closed, each in its own try so one failure does
            // not skip the other.
            try {
                if (processingLog != null) processingLog.end();
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Error_closing_log"));
            }
            try {
                if (proxyPL != null) proxyPL.endProcess(getSession());
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
    }

    /**
     * Moves pool items to the new finishing method for the customer-related group and, with
     * contract management, links the new PLPC to its active contract product.
     */
    private void changeFMPoolItems(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog, ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip) throws ServerArchipelException {
        Customer cust = pdCustomer.getCustomerRelatedInfo(plpcOld.getCustomer().getID(), false);
        if (cust != null) {
            long customerRelatedID = getCustomerRelatedID(cust);
            // Individual customers (related type 1) skip the distribution point check.
            boolean skipDistributionPointCheck = cust.getCustomerRelated() == 1;
            int countUpdatedUIPool = pdUniqueItem.updateFinishingMethodFoUniqueItemPool(dip.getID(),
                    plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(),
                    sizeStarID, plpcNew.getFinishingMethod().getID(), customerRelatedID, skipDistributionPointCheck);
            if (countUpdatedUIPool > 0) {
                showMessage(proxyPL, processingLog, "\t" + countUpdatedUIPool + " " + resPLPC.getString("msgChangeFinishingMethod_32") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
            }
            createContractProductPLPCByChangeFMPoolItems(plpcNew, cust);
        }
    }

    /**
     * Picks the ID of the customer-related entity; an unknown type throws
     * IllegalArgumentException.
     */
    private static long getCustomerRelatedID(Customer cust) {
        return switch (cust.getCustomerRelated()) {
            case 1 -> cust.getID();// Individual
            case 2 -> cust.getDebtor().getID();// Debtor
            case 3 -> cust.getMasterAccount().getID();// MasterAccount
            case 4 -> cust.getCommonCustomer().getID();// Common customer
            case 5 -> cust.getOtherCustomer().getID();// Other customer
            default -> throw new IllegalArgumentException("Unknown customer related type");
        };
    }

    /**
     * Create a contract PLPC rule related to the given plpc when the customer uses contract management
     * and an active contract product is found for it.
     */
    private void createContractProductPLPCByChangeFMPoolItems(ProductListPerCustomer plpc, Customer cust) throws ServerArchipelException {
        if (hasModuleContractManagement() && cust.getContractUsage() == 1) {
                long contractProductID = pdContractProduct.getContractProductActiveForChangeFinishingMethodPLPC(plpc);
                if (contractProductID > 0) {
                    ContractProductPLPC contractProductPLPC = new ContractProductPLPC(contractProductID);
                    contractProductPLPC.setPlpc(new ProductListPerCustomer(plpc.getID()));
                    pdContractProductPLPC.create(contractProductPLPC);
                }
        }
    }

    
    private void changeFMDeliveryNote(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog, ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip) throws ServerArchipelException {
        // PLPCFMCHANGE: 0 = no change, 1 = only packing note lines not processed, otherwise all packing note lines
        int plpcFmChange = systemSettingsAndModulesMgr.getIntSettingValue("PLPCFMCHANGE");
        if (plpcFmChange == 0) {
            return;
        }
        // A "*" size is passed as -1.
        long sizeID = (sizeStarID == plpcOld.getSizeDefinition().getID()) ? -1 : plpcOld.getSizeDefinition().getID();
        List<Integer> pnlCounted;
        if (plpcFmChange == 1) {
            pnlCounted = pdPackingNoteLine.changePNLFinishingMethodNotProcessed(dip.getID(),
                    plpcOld.getProduct().getID(), sizeID, plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID());
        } else {
            pnlCounted = pdPackingNoteLine.changePNLFinishingMethod(dip.getID(),
                    plpcOld.getProduct().getID(), sizeID, plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID());
        }
        // The delegate returns updated and not-updated counts; null counts as 0 and 0.
        int countUpdated = (pnlCounted != null) ? pnlCounted.get(0) : 0;
        int countNotUpdated = (pnlCounted != null) ? pnlCounted.get(1) : 0;
        showMessage(proxyPL, processingLog, "\t" + countUpdated + " "
                + resPLPC.getString("msgChangeFinishingMethod_77") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
        if (countNotUpdated > 0) {
            showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " "
                    + resPLPC.getString("msgChangeFinishingMethod_77") + " "
                    + resPLPC.getString("msgChangeFinishingMethod_22") + " "
                    + resPLPC.getString("msgChangeFinishingMethod_23"));
        }
        proxyPL.incrementBar();
    }

    private void changeFMSoilTicket(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, long minDepID, long maxDepID, long minDipID, long maxDipID, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog, ProxyCallbackProgressListener proxyPL, long sizeStarID) throws ServerArchipelException {
        // soil tickets are only changed when no department or distribution point filters are applied
        if (minDepID == -1 && maxDepID == -1 && minDipID == -1 && maxDipID == -1) {
            // The counts come back as a two-element list: updated, then not updated.
            ArrayList r = pdSoilTicketLine.changeFinishingMethod(plpcOld.getCustomer().getID(),
                    plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(),
                    plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);
            int countUpdated = (Integer) r.get(0);
            int countNotUpdated = (Integer) r.get(1);
            showMessage(proxyPL, processingLog, "\t" + countUpdated + " "
                    + resPLPC.getString("msgChangeFinishingMethod_26") + " "
                    + resPLPC.getString("msgChangeFinishingMethod_21"));
            if (countNotUpdated > 0) {
                showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " "
                        + resPLPC.getString("msgChangeFinishingMethod_26") + " "
                        + resPLPC.getString("msgChangeFinishingMethod_22") + " "
                        + resPLPC.getString("msgChangeFinishingMethod_23") );

            }
        }
        proxyPL.incrementBar();
    }

    private void changeFMWorkOrder(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog, ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip) throws ServerArchipelException {
        // The counts come back as a two-element list: updated, then not updated.
        ArrayList r = pdWorkOrderLine.changeFinishingMethod(dip.getID(), plpcOld.getCustomer().getID(),
                plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(),
                plpcNew.getFinishingMethod().getID(), sizeStarID);
        int countUpdated = (Integer) r.get(0);
        int countNotUpdated = (Integer) r.get(1);
        showMessage(proxyPL, processingLog, "\t" + countUpdated + " "
                + resPLPC.getString("msgChangeFinishingMethod_27") + " "
                + resPLPC.getString("msgChangeFinishingMethod_21"));
        if (countNotUpdated > 0) {
            showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " "
                    + resPLPC.getString("msgChangeFinishingMethod_27") + " "
                    + resPLPC.getString("msgChangeFinishingMethod_22") + " "
                    + resPLPC.getString("msgChangeFinishingMethod_23") );
        }
        proxyPL.incrementBar();
    }

    private void changeFMWearerInvUniqueItem(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew
            , long minFunctionID, long maxFunctionID, String minFunctionCode, String maxFunctionCode
            , ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog
            , ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip)
            throws ServerArchipelException {

        // The third count is the number of unique items updated, reported on a separate line.
        ArrayList<Integer> r = pdUniqueItem.changeFinishingMethod(dip.getID()
                , plpcOld.getProduct().getID()
                , plpcOld.getSizeDefinition().getID()
                , plpcOld.getFinishingMethod().getID()
                , plpcNew.getFinishingMethod().getID()
                , sizeStarID
                , minFunctionID
                , maxFunctionID
                , minFunctionCode
                , maxFunctionCode
                , plpcNew.getDateActive());

        int countUpdated = r.get(0);
        int countNotUpdated = r.get(1);
        int countUpdatedUI = r.get(2);

        showMessage(proxyPL, processingLog, "\t" + countUpdated + " "
                        + resPLPC.getString("msgChangeFinishingMethod_28")
                        + " " + resPLPC.getString("msgChangeFinishingMethod_21"));


        if (countNotUpdated > 0) {
            showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " "
                    + resPLPC.getString("msgChangeFinishingMethod_28") + " "
                    + resPLPC.getString("msgChangeFinishingMethod_22")
                    + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
        }

        showMessage(proxyPL, processingLog, "\t" + countUpdatedUI + " "
                + resPLPC.getString("msgChangeFinishingMethod_29")
                + " " + resPLPC.getString("msgChangeFinishingMethod_21"));

        // Increment process bar
        proxyPL.incrementBar();
    }

    private void changeFMInternetOrder(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew
            , ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog
            , ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip)
            throws ServerArchipelException {
        // The counts come back as a two-element list: updated, then not updated.
        ArrayList<Integer> r = pdInternetOrder.changeFinishingMethod(dip.getID()
            		, plpcOld.getProduct().getID()
            		, plpcOld.getSizeDefinition().getID()
            		, plpcOld.getFinishingMethod().getID()
            		, plpcNew.getFinishingMethod().getID()
            		, sizeStarID);

        int countUpdated = r.get(0);
        int countNotUpdated = r.get(1);

        showMessage(proxyPL, processingLog, "\t" + countUpdated + " "
                        + resPLPC.getString("msgChangeFinishingMethod_25")
                        + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
        if (countNotUpdated > 0) {
            showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " "
                    + resPLPC.getString("msgChangeFinishingMethod_25")  + " "
                    + resPLPC.getString("msgChangeFinishingMethod_22")
                    + " " + resPLPC.getString("msgChangeFinishingMethod_23")); 
        }

        // Increment process bar
        proxyPL.incrementBar();
    }

    private void changeFMDeliveryVar(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew
            , ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog
            , ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip)
            throws ServerArchipelException {

        // The counts come back as a two-element list: updated, then not updated.
        ArrayList<Integer> r = pdDeliveryVariations.changeFinishingMethod(dip.getID()
	               , plpcOld.getProduct().getID()
	               , plpcOld.getSizeDefinition().getID()
	               , plpcOld.getFinishingMethod().getID()
	               , plpcNew.getFinishingMethod().getID()
	               , sizeStarID);

        int countUpdated = r.get(0);
        int countNotUpdated = r.get(1);

        showMessage(proxyPL, processingLog, "\t" + countUpdated + " "
                        + resPLPC.getString("msgChangeFinishingMethod_24")
                        + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
        if (countNotUpdated > 0) {
            showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " "
                    + resPLPC.getString("msgChangeFinishingMethod_24") + " "
                    + resPLPC.getString("msgChangeFinishingMethod_22")
                    + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
        }

        // Increment process bar
        proxyPL.incrementBar();
    }

    private void changeFMPLPD(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, long reasonCodeID
            , ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog
            , ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip)
            throws ServerArchipelException {

        // Also passes both PLPC IDs and the reason code so the PLPD rows can be tied to the new
        // PLPC.
        ArrayList<Integer> r = pdProductListPerDistributionPoint.changeFinishingMethod(dip.getID()
	               , plpcOld.getProduct().getID()
	               , plpcOld.getSizeDefinition().getID()
	               , plpcOld.getFinishingMethod().getID()
	               , plpcNew.getFinishingMethod().getID()
	               , plpcNew.getFinishingMethod().getCode()
	               , sizeStarID
	               , plpcOld.getID()
	               , plpcNew.getID(), reasonCodeID);

        int countUpdated = r.get(0);
        int countNotUpdated = r.get(1);

        showMessage(proxyPL, processingLog, "\t" + countUpdated + " "
                + resPLPC.getString("lblConsumptionPoint_Text2")
                + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
        if (countNotUpdated > 0) {
            showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " "
                    + resPLPC.getString("lblConsumptionPoint_Text2") + " "
                    + resPLPC.getString("msgChangeFinishingMethod_22")
                    + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
        }

        // Increment process bar
        proxyPL.incrementBar();
    }

    /**
     * Copies customer rent and wash prices and discounts from the old PLPC to the new one.
     */
    private void changeFMCopyCustomerPrices(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew
            , ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog
            , ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {

        // Customer Rent Prices
        showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerRentPrice"));
        pdCustomerRentPrice.copyCustomerRentPrice(plpcOld.getID(), plpcNew.getID());

        // Customer Wash Prices
        showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerWashPrice"));
        pdCustomerWashPrice.copyCustomerWashPrice(plpcOld.getID(), plpcNew.getID());

        // Customer Rent Discount
        showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerRentDiscount"));
        pdCustomerRentDiscount.copyCustomerRentDiscount(plpcOld.getID(), plpcNew.getID());

        // Customer Wash Discount
        showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerWashDiscount"));
        pdCustomerWashDiscount.copyCustomerWashDiscount(plpcOld.getID(), plpcNew.getID());
    }

    /**
     * Log destinations above -1 other than 1 create a job record for the dialog; the log file goes
     * in the ChangeFinishingMethod folder under the log folder when one is configured.
     */
    private ScheduledProcessLogFile getChangeFMProcessLog(String dialogCode, final String LOG_DIRECTORY) throws ServerArchipelException {

        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
        AbsLogProcessJob absLogProcessJob = null;
        long absLogProcessJobID = -1;
        if(settingLogDestination > -1 && settingLogDestination != 1) {
            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);
            absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            absLogProcessJobID = absLogProcessJob != null ? absLogProcessJob.getID() : -1;
        }
        // Construct unique filename for the log file
        String logMask = ABSFileUtils.getUniqueMaskForLogFile();
        String folder = LOG_DIRECTORY;

        if (ABSFolders.getInstance().getLogFolder().length() > 0) {
            folder = ABSFolders.getInstance().getLogFolder()
                    + File.separatorChar
                    + LOG_DIRECTORY;
        }
        ScheduledProcessLogFile processingLog = new ScheduledProcessLogFile(
                "ChangeFinishingMethod", logMask, absLogProcessJobID, settingLogDestination, folder);
        return processingLog;
    }

    /**
     * Writes the header block: customer, product, size, old and new finishing method, filter
     * ranges and reason code, with labels padded to 32 characters.
     */
    private void changeFMShowMessageInitial(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew
            , long minDepCode, long maxDepCode, long minDipCode, long maxDipCode
            , String minFunctionCode, String maxFunctionCode, String reasonCode
            , ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog
            , boolean showFunction, ProxyCallbackProgressListener proxyPL) {

        DescriptionObject oldFMDescription = plpcOld.getFinishingMethod().getDescription(getSession().getCurrentLanguage());
        DescriptionObject newFMDescription = plpcNew.getFinishingMethod().getDescription(getSession().getCurrentLanguage());
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblCustomer_Text"), 32, ' ') + ": "
        		+ ABSStringUtils.rightPad(String.valueOf(plpcOld.getCustomer().getNumber()), 12,' ')
    			+ " " + plpcOld.getCustomer().getName());
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblProduct_Text2"), 32, ' ') + ": "
                + ABSStringUtils.rightPad(plpcOld.getProduct().getCode(), 12, ' ')
                + " " + String.valueOf(plpcOld.getProduct().getDescription(getSession().getCurrentLanguage())));
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblSizeDefinition_Text"), 32, ' ') + ": "
        		+ ABSStringUtils.rightPad(plpcOld.getSizeDefinition().getCode(), 12, ' ')
    			+ " " + String.valueOf(plpcOld.getSizeDefinition().getDescription(getSession().getCurrentLanguage())));
        showMessage(proxyPL, processingLog, "");
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("msgChangeFinishingMethod_17")
        		+ " " + resPLPC.getString("lblFinishingMethod_Text"), 32, ' ') + ": "
                + ABSStringUtils.rightPad(plpcOld.getFinishingMethod().getCode(), 12, ' ')
                + (oldFMDescription == null || oldFMDescription.getDescription() == null ? "" : " " + oldFMDescription));
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("msgChangeFinishingMethod_18")
        		+ " " + resPLPC.getString("lblFinishingMethod_Text"), 32, ' ') + ": "
                + ABSStringUtils.rightPad(plpcNew.getFinishingMethod().getCode(), 12, ' ')
                + (newFMDescription == null || newFMDescription.getDescription() == null ? "" : " " + newFMDescription));
        showMessage(proxyPL, processingLog, "");
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblFromDepartment_Text"), 32, ' ')+ ": "
                + minDepCode);
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblToDepartment_Text"), 32, ' ')+ ": "
                + maxDepCode);
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblFromDistributionPoint_Text"), 32, ' ') + ": "
                + minDipCode);
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblToDistributionPoint_Text"), 32, ' ') + ": "
                + maxDipCode);
        if (showFunction) {
		    showMessage(proxyPL, processingLog
		    		, ABSStringUtils.rightPad(resPLPC.getString("lblFromWearerFunction_Text"), 32, ' ') + ": " + minFunctionCode);
		    showMessage(proxyPL, processingLog
		    		, ABSStringUtils.rightPad(resPLPC.getString("lblToWearerFunction_Text"), 32, ' ') + ": " + maxFunctionCode);
        }
        showMessage(proxyPL, processingLog, "");
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblReasonCode_Text"), 32, ' ')
                + ": " + reasonCode);
        showMessage(proxyPL, processingLog, "");
    }

    /**
     * Removes a customer from a contract: price lists per customer for each given list, contract
     * product links, standard inventory, emblem templates and wearer functions, and the contract
     * customer row last.
     */
    public void removeContractCustomer(List<GeneralPriceList> generalPriceList, long contractID, long customerID,
            long contractCustomerID) throws ServerArchipelException {
        for (GeneralPriceList gpl : generalPriceList) {
            pdPriceListPerCustomer.removePriceListPerCustomerForContractCustomer(gpl, customerID);
        }
        pdContractProductPLPC.remove(contractID, customerID);
        pdContractStdInventory.removeContractCustomerStandardInventory(contractID, customerID);
        pdContractEmbTemp.removeContractCustomerEmblemTemplates(contractID, customerID);
        pdWearerFunction.removeContractCustomerWearerFunctions(contractID, customerID);
        pdContractCustomer.remove(contractCustomerID);
    }

    /**
     * Copy Wearer Function to the given Customers in Contract
     */
    public void copyContractWearerFunctionToCustomers(final CallbackObject pl,
                                                      final ContractWearerFunction contractWearerFunction,
                                                      final List<ContractCustomer> contractCustomers) throws ServerArchipelException {
        // Copies the wearer function to each given contract customer under a new progress process.
        copyContractComponentToCustomers(new ProxyCallbackProgressListener(pl), contractWearerFunction, contractCustomers,
                this::addContractWearerFunctionToCustomer);
    }

    /**
     * Copy Emblem Template to the given Customers in Contract
     */
    public void copyContractEmblemTemplateToCustomers(final CallbackObject pl,
                                                      final ContractEmbTemp contractEmbTemp,
                                                      final List<ContractCustomer> contractCustomers) throws ServerArchipelException {
        // Copies the emblem template to each given contract customer under a new progress process.
        copyContractComponentToCustomers(new ProxyCallbackProgressListener(pl), contractEmbTemp, contractCustomers,
                this::addContractEmblemTemplateToCustomer);
    }

    /**
     * Each customer gets its own copy, prepared and then inserted.
     */
    private void addContractWearerFunctionToCustomer(final ProcessAddCustomerToContract processAddCustomerToContract,
            final ContractWearerFunction contractWearerFunction,
            final ContractCustomer contractCustomer) throws ServerArchipelException {
        final ContractWearerFunction cwf = (ContractWearerFunction) contractWearerFunction.makeCopy();
        processAddCustomerToContract.prepareContractWearerFunctionForInsert(cwf);
        processAddCustomerToContract.createAndInsertToDBContractWearerFunction(cwf, contractCustomer);
    }

    /**
     * Each customer gets its own copy with lines and prices loaded; its price list is copied first
     * when needed.
     */
    private void addContractEmblemTemplateToCustomer(final ProcessAddCustomerToContract processAddCustomerToContract,
            final ContractEmbTemp contractEmbTemp,
            final ContractCustomer contractCustomer) throws ServerArchipelException {
        final ContractEmbTemp cet = (ContractEmbTemp) contractEmbTemp.makeCopy();
        pdContractEmbTemp.loadLines(cet);
        pdContractEmbTemp.loadPrices(cet);
        processAddCustomerToContract.copyPriceListForEmblemIfNecessary(cet, contractCustomer);
        processAddCustomerToContract.createAndInsertToDBContractEmblemTemplate(cet, contractCustomer);
    }

    /**
     * Applies one component to each contract customer through the consumer. Special charges run
     * inside the caller's process, so start and end are skipped for them. A cancel stops the loop
     * and is logged; a price list error is reported and rethrown.
     */
    private <T extends PersistentObject> void copyContractComponentToCustomers(final ProxyCallbackProgressListener proxyPL,
            final T contractComponent,
            final List<ContractCustomer> contractCustomers,
            final AddContractComponentToCustomerConsumer<ProcessAddCustomerToContract, T, ContractCustomer> consumer) throws ServerArchipelException {
        final ABSResourceBundle res = getResourceBundle("ContractComponents_Res");
        final ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
        processAddCustomerToContract.readSystemSettingsAndModules();
        processAddCustomerToContract.setProxyCallbackProgressListener(proxyPL);

        final boolean isComponentCSC = contractComponent instanceof ContractSpecialCharge;

        try {
            if (!isComponentCSC) {
                proxyPL.startProcess();
            }

            proxyPL.setNoOfUnitsBar(contractCustomers.size());

            if (ABSCollectionsUtils.isNotEmpty(contractCustomers) && isComponentCSC) {
                proxyPL.setMessage("Adding SpecialCharge " + ((ContractSpecialCharge) contractComponent).getCode() + " for following Customer(s):");
            }

            for (final ContractCustomer contractCustomer : contractCustomers) {
                proxyPL.setMessage(res.getString("msgCustomer") + " " + contractCustomer.getCustomer().getNumber() + " " + contractCustomer.getCustomer().getName());
                consumer.accept(processAddCustomerToContract, contractComponent, contractCustomer);
                proxyPL.incrementBar();
            }
        } catch (final ProcessCancelledException e) {
            proxyPL.setErrorMessage(e.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        } catch (final GeneralPriceListException e) {
            proxyPL.setErrorMessage(e.getMessage());
            throw e;
        } finally {
            if (!isComponentCSC) {
                proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
            }
        }
    }

    /**
     * Finds a free priority for the customer and price type, starting from the minimum the
     * add-customer process gives.
     */
    public short getAvailablePriorityForCustomerAndPriceType(final ContractCustomer contractCustomer, final ContractPriceList cpl) throws ServerArchipelException {
        final ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
        final int minValue = processAddCustomerToContract.getMinValue(cpl, contractCustomer);
        return pdPriceListPerCustomer.getAvailablePriorityForCustomerAndPriceType(contractCustomer.getCustomer().getID(),
                cpl.getPriceType(), cpl.getPriority(), minValue);
    }

	/**
	 * Reactivates the contract and, for category 3, each linked secondary.
	 */
	public void reactivateContract(CallbackObject pl, Contract contract, long newContractEndDate) throws ServerArchipelException {
		reactivateOneContract(pl, contract, newContractEndDate);
		if (contract.getCategory() == 3) {
			List<Long> secondaryContractIdList = pdContractPrimaryToSecLink.getAllSecondaryContracts(contract.getID());
			for (Long secondaryContractId : secondaryContractIdList) {
				Contract secondaryContract = genericLoadInfo(secondaryContractId, Contract.class);
				reactivateOneContract(pl, secondaryContract, newContractEndDate);
			}
		}
	}

	/**
	 * True when SIMPLEINVOICEPO is 0; an error is logged and gives false.
	 */
	private boolean showSimpleInvoicePOContractLevel() {
		final ABSResourceBundle res = ABSResourceBundle.getBundle("ContractCustomerAdd_Res");
		try {
			return systemSettingsAndModulesMgr.getIntSettingValue("SIMPLEINVOICEPO") == 0;
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgError"));
			return false;
		}
	}

	/**
	 * Reactivates a terminated contract. All updates run only when a callback is given; without
	 * one nothing changes.
	 */
	public void reactivateOneContract(CallbackObject pl, Contract contract, long newContractEndDate) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = null;
		final ABSResourceBundle res = ABSResourceBundle.getBundle("TerminateContract_Res");
		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		try {
			if (proxyPL != null) {
				proxyPL.startProcess();
				proxyPL.setNoOfUnitsBar(5);
				proxyPL.setMessage(res.getString("msgStartUpdateCC"));
				List<ContractCustomerDTO> contractCustomersOverlappingOtherContracts = pdContractCustomer.getOverlappingContractCustomersByContract(contract.getID(), ABSDateUtils.fromLongToDate(newContractEndDate));
				List<ContractCustomerDTO> contractCustomersNotHavingPredefinedContract = pdContractCustomer.getContractCustomersWithDifferentContractUsage(contract.getID(), 1);
				// Customers overlapping another contract or with contract usage other than 1 are
				// excluded; each customer ID is counted once.
				List<ContractCustomerDTO> contractCustomersToBeExcluded = Stream.of(contractCustomersOverlappingOtherContracts, contractCustomersNotHavingPredefinedContract)
						.flatMap(Collection::stream).collect(Collectors.toList());

				List<Long> idsToBeExcluded = contractCustomersToBeExcluded.stream().map(ContractCustomerDTO::getCustomerID).distinct().collect(Collectors.toList());
				pdContractCustomer.changeEndDateOnReactivatedContract(contract, newContractEndDate, idsToBeExcluded);
                
                if(!contractCustomersToBeExcluded.isEmpty()) {
                    String message = contractCustomersToBeExcluded.stream().map(this::getMessageForCustomerThatCannotBeReactivated).collect(Collectors.joining(",\r\n"));
					proxyPL.setWarningMessage(message);
                }
				
				proxyPL.setMessage(res.getString("msgEndUpdateCC"));
				proxyPL.incrementBar();

				proxyPL.setMessage(res.getString("msgStartUpdateCC"));
				pdContractProductMiscellaneous.updateContractProductsMiscForReactivatedContract(contract);
				pdContractProduct.updateContractProductsForReactivatedContract(contract, newContractEndDate);
				proxyPL.setMessage(res.getString("msgEndUpdateCP"));
				proxyPL.incrementBar();

				if (showSimpleInvoicePOContractLevel()) {
					proxyPL.setMessage(res.getString("msgStartUpdateCPO"));
					pdContractPurchaseOrder.updatePurchaseOrdersOnReactivatedContract(contract, newContractEndDate);
					pdContractPOCustomer.updateContractPOCustomersForReactivatedContract(contract, newContractEndDate);
					proxyPL.setMessage(res.getString("msgEndUpdateCPO"));
					proxyPL.incrementBar();
				}

				proxyPL.setMessage(res.getString("msgStartUpdateCPLC"));
				pdContractPriceList.updateEndDatesForReactivatedContract(contract, newContractEndDate);
				pdContractPriceList.updateEndDatesForPRPCForReactivatedContract(contract);
				proxyPL.setMessage(res.getString("msgEndUpdateCPLC"));
				proxyPL.incrementBar();

				proxyPL.setMessage(res.getString("msgStartUpdateContract"));
				pdContract.reactivateTerminatedContract(contract, newContractEndDate);
				proxyPL.setMessage(res.getString("msgEndUpdateContract"));
				proxyPL.incrementBar();
			}
		} catch (Exception e) {
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			if (proxyPL != null) {
				proxyPL.endProcess(getSession());
			}
		}
	}

	/**
	 * Loads a PLPC for display, with prices and discounts dropped unless asked, today's fixed rent
	 * quantity and the residual value scheme code and description.
	 */
	public ProductListPerCustomer getProductListPerCustomerForGrid(long productListPerCustomerID, boolean loadPrices) throws ServerArchipelException {
		ProductListPerCustomer plpc = genericLoad(productListPerCustomerID, ProductListPerCustomer.class);
		if (!loadPrices) {
			plpc.setCurrPrices(null);
			plpc.setAllPrices(null);
			plpc.setAllDiscounts(null);
			plpc.setCurrDiscounts(null);
		}
		plpc.setFixedQuantity(pdProductListPerCustomer.getFixedRentQuantity(Date.valueOf(LocalDate.now()), plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), true));
		if (plpc.getResidualValueScheme() != null) {
			plpc.setDTOResidualValueScheme(pdResidualValueScheme.getRVSCodeAndDescriptionFromRVSID(plpc.getResidualValueScheme().getID()));
		}
		return plpc;
	}

	/**
	 * A missing setting is logged and counts as 0.
	 */
	private int contractCustomerEndDate() {
		try {
			return systemSettingsAndModulesMgr.getIntSettingValue("CONTRACTCUSTOMERENDDATE");
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLogOnly("System setting CONTRACTCUSTOMERENDDATE not found !");
			return 0;
		}
	}

	/* Returns the calculated visit scheme for each of the given years */
	public Map<Integer, Map<Integer, List<Integer>>> calculateVisitScheme(List<Integer> years, Customer customer) {
		DeliverySchemeProcedures dsp = Main.getBean(DeliverySchemeProcedures.class);
		Map<Integer, Map<Integer, List<Integer>>> deliveryDays = new HashMap<>();
		for (Integer year : years) {
			Map<Integer, List<Integer>> deliveryDaysPerYear = dsp.calculateVisitScheme(year, customer, -1L, -1L, false, false);
			deliveryDays.put(year, deliveryDaysPerYear);
		}
		return deliveryDays;
	}

	/**
	 * Adds the special charge to each contract customer through the shared copy routine, within
	 * the caller's process.
	 */
	public void addContractSpecialChargeToCustomers(ProxyCallbackProgressListener proxyPL, ContractSpecialCharge contractSpecialCharge, List<ContractCustomer> contractCustomers) throws ServerArchipelException {
        copyContractComponentToCustomers(proxyPL, contractSpecialCharge, contractCustomers, this::addContractSpecialChargeToCustomers);
    }

	/**
	 * Each customer gets its own copy of the special charge.
	 */
	private void addContractSpecialChargeToCustomers(ProcessAddCustomerToContract processAddCustomerToContract, ContractSpecialCharge contractSpecialCharge, ContractCustomer contractCustomer) throws ServerArchipelException {
        ContractSpecialCharge csc = (ContractSpecialCharge) contractSpecialCharge.makeCopy();
        processAddCustomerToContract.createAndInsertToDBContractSpecialCharge(csc, contractCustomer);                    
    }

	/**
	 * Removes the special charge and its connected charges from each contract customer, reporting
	 * progress.
	 */
	public void removeContractSpecialChargesFromCustomer(ProxyCallbackProgressListener proxyPL, ContractSpecialCharge contractSpecialCharge, List<ContractCustomer> contractCustomers) throws  ServerArchipelException {
        final ABSResourceBundle res = getResourceBundle("ContractComponents_Res");

        proxyPL.setNoOfUnitsBar(contractCustomers.size());

        if (ABSCollectionsUtils.isNotEmpty(contractCustomers)) {
            proxyPL.setMessage("Removing SpecialCharge " + contractSpecialCharge.getCode() + " for following Customer(s):");
        }

        for (ContractCustomer contractCustomer: contractCustomers) {
            proxyPL.setMessage(res.getString("msgCustomer") + " " + contractCustomer.getCustomer().getNumber() + " " + contractCustomer.getCustomer().getName());
            pdCustomerSpecialCharge.removeRecordsAndConnectedCharges(contractCustomer.getCustomer().getID(), contractSpecialCharge.getID());
            proxyPL.incrementBar();
        }
    } 
	
	/**
	 * Stores the contract's special charges. With the BILLASSURE module, the first charge that
	 * enables it switches loss charge and residual value on when flagged 'I' and off when flagged
	 * 'D'.
	 */
	public List storeAllContractSpecialCharges(long contractID, List<SpecialCharge> specialCharges) throws ServerArchipelException {
		List contractSpecialChargeList= pdContractSpecialCharge.storeContractSpecialCharges(contractID,specialCharges);
		
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLASSURE)) {
			final Optional<SpecialCharge> optionalSpecialCharge = specialCharges.stream().filter(sc -> sc.isEnableBillAssure()).findFirst();
			if (optionalSpecialCharge.isPresent()) {
				if (optionalSpecialCharge.get().getDbFlag() == 'I') {
					updateChargeLossChargeAndResidualValueForBillAssure(true, contractID);
				} else if (optionalSpecialCharge.get().getDbFlag() == 'D') {
					updateChargeLossChargeAndResidualValueForBillAssure(false, contractID);
				}
			}

		}
		return contractSpecialChargeList;
	}

	/**
	 * Updates non-garment and garment charges of the contract alike.
	 */
	public void updateChargeLossChargeAndResidualValueForBillAssure(boolean isEnableBillAssure, long contractID) throws ServerArchipelException {
		pdContractComponentNonGrmCharges.updateChargeNonGarmentLossAndResidualValueForBillAssure(isEnableBillAssure,contractID);
		pdContractComponentGrmCharges.updateChargeLossChargeAndResidualValueForBillAssure(isEnableBillAssure,contractID);

	}
	
	/**
	 * Removes the charge's child rows; with BILLASSURE and a charge that enables it, turns it off
	 * for the contract and, when a customer is given (not -1), for that customer.
	 */
	public void deleteContractSpecialCharge(long contractID, long specialchargeID,long customerID) throws ServerArchipelException {
		pdContractSpecialCharge.removeContractSpecialChargeChilds(contractID, specialchargeID);
		
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLASSURE)) {
			final SpecialCharge deletedContractSpecialCharge = genericLoadInfo(specialchargeID, SpecialCharge.class);
			if (deletedContractSpecialCharge.isEnableBillAssure()) {
				contractService.updateChargeLossChargeAndResidualValueForBillAssure(false, contractID);
				/* a customer was given: update the customer level as well */
				if (customerID!= -1L) {
					customerService.updateChargeLossChargeAndResidualValueForBillAssure(false, customerID);
				}
			}

		}
	}

    /**
     * Tries the customer's active replacement price lists for the date in order until a price is
     * found; a list without a general price list uses the customer-specific price. Returns null
     * without active lists.
     */
    public GenericPrice findReplacementPriceForResidualValueDisplay(ProductListPerCustomer plpc, Date date) throws ServerArchipelException {
		PricesPDHelper pdPrices = getPricesPDHelper();
		GenericPrice price = null;
		List<PriceListPerCustomer> priceLists =  pdPrices.getAllActivePriceLists(plpc.getCustomer(), 3, date, PriceListPerCustomer.class);
		if (priceLists == null || priceLists.isEmpty()) {
			return null;
		}
		Iterator<PriceListPerCustomer> it = priceLists.iterator();
		while (it.hasNext() && price == null) {
			PriceListPerCustomer priceListPerCustomer = it.next();
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				price = pdPrices.findCustomerReplacementSalesPrice(plpc, date, true, true, true);
			} else {
				price = pdPrices.findGeneralReplacementSalesPrice(priceListPerCustomer.getGeneralPriceList(), plpc, date, true);
			}
		}
		return price;
    }

	/**
	 * An error is logged and null returned.
	 */
	public DTOContractPriceList getDTOContractPriceList(int priceType, long contractID) throws ServerArchipelException {
		DTOContractPriceList dtoCpl = null;
		try {
			dtoCpl = pdGeneralPriceList.getDTOContractPriceList(priceType, contractID);
		} catch (final Exception ex ) { 
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		return dtoCpl;
	}

	public boolean existSPChargeOnActiveContractCustomers(long contractID, long specialCharge) throws ServerArchipelException {
		 return pdContractSpecialCharge.existSPChargeOnActiveContractCustomers(contractID, specialCharge);
	 }

	public Double getMaxPriceFromActiveCostPriceListForAProduct(long currencyID, long productID, long sizeDefinitionID, long finishingMethodID, int priceType) throws ServerArchipelException{
		return pdCostPriceList.getMaxPriceFromActiveCostPriceListForAProduct(currencyID, productID, sizeDefinitionID, finishingMethodID, priceType);
    }
	
	public void deleteSPChargeAtCustomerLevel(long customerID, long specialChargeID) throws ServerArchipelException {
		pdCustomerSpecialCharge.remove(customerID, specialChargeID);
	}

	public ArrayList getActiveContractCustomersEligibleForSPChargeDeletion(long contractID, long specialChargeID) throws ServerArchipelException {
		return pdCustomerSpecialCharge.allActiveCustomersWithSpecialCharge(contractID, specialChargeID);
	}
	
	/**
	 * Adds the delivery line and reports whether the auto-soil state changed from several records
	 * all zero to any other state.
	 */
	public DTONumberBoolean addStandardDeliveryLineWithAutosoilCheck(StandardDeliveryLine sdl, long routeAssistantTransactionID, long plpcID) throws ServerArchipelException {
		boolean isAutoSoilBefore = pdAutoSoilQuantity.hasMultipleRecordsInAutoSoilQuantityAndAllValuesAreZero(plpcID);
		final long id = addStandardDeliveryLine(sdl, false, routeAssistantTransactionID);
		final boolean isAutoSoilAfter = pdAutoSoilQuantity.hasMultipleRecordsInAutoSoilQuantityAndAllValuesAreZero(plpcID);
		final boolean z = isAutoSoilBefore && !isAutoSoilAfter;
		return new DTONumberBoolean(id, z);
	}
	
	/**
	 * Rebuilds the auto-soil days of a PLPC. No days, or a positive PLPD whose rental adjustments
	 * total zero, turn auto-soil off; otherwise the days are recreated, and auto-soil is set on
	 * only when no PLPD is given.
	 */
	public void storeAutoSoilQuantities(long plpcID, long plpdID, List<Byte> dayList) throws ServerArchipelException {
		pdAutoSoilQuantity.removeAutoSoilQuantities(plpcID);
		if (ABSCollectionsUtils.isEmpty(dayList) || (plpdID > 0 && pdRentalQuantityAdjustment.isTotalRentalQtyAdjustmentsZero(plpdID))) {
			pdProductListPerCustomer.updateColumn("PRODUCTLISTPERCUSTOMER","AUTOSOIL", plpcID, "0");
		} else {
			if (plpdID < 0) {
				pdProductListPerCustomer.updateColumn("PRODUCTLISTPERCUSTOMER","AUTOSOIL", plpcID, "1");
			}
			pdAutoSoilQuantity.recreateAutoSoilQuantities(plpcID, dayList);
		}
	}
	
	/**
	 * Returns a message when the new start date is before the contract start or after its end;
	 * otherwise moves the start date on purchase orders, price lists, PLPCs and delivery lines
	 * from the old date to the new one and returns null.
	 */
	public String checkContractCustomerStartDate(ContractCustomer contractCustomer, long lnewStartDate, long loldStartDate) throws ServerArchipelException {
		final ABSResourceBundle res = ABSResourceBundle.getBundle("ContractCustomerAdd_Res");
		Date newStartDate = ABSDateUtils.fromLongToDate(lnewStartDate);
		Contract contract = contractCustomer.getContract();
		if (newStartDate.before(contract.getStartDate())) {
			return res.getString("msgStartDateLess");
		}
		if (newStartDate.after(contract.getEndDate())) {
			return res.getString("msgStartDateGreater");
		}
		Date oldStartDate = ABSDateUtils.fromLongToDate(loldStartDate);
		pdContractPOCustomer.updateContractPOCustomersStartDate(contractCustomer, newStartDate, oldStartDate);
		pdPriceListPerCustomer.updatePriceListsPerCustomersStartDate(contractCustomer, newStartDate, oldStartDate);
		pdProductListPerCustomer.updateDateActiveForPLPC(newStartDate, oldStartDate);
		pdStandardDeliveryLine.updateDateActiveForSDVL(newStartDate, oldStartDate);

		return null;
	}

	/**
	 * Only when price control applies to this price type is the standard size billing group
	 * checked; otherwise true.
	 */
	public boolean checkSizeBillingGroupStandard(int priceType, GenericPrice price) throws ServerArchipelException {
		if (PriceControlAccess.isEligibleForSizeBillingSurcharge(systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE), systemSettingsAndModulesMgr.getIntSettingValue("SIZEBILLINGGROUPPRICECTL"), priceType)) {
			return Main.getBean(PricesPDHelper.class).checkSizeBillingGroupStandard(priceType, price);
		}
		return true;
	}

	/**
	 * Only when price control applies to this price type are the prices of non-standard groups
	 * deleted.
	 */
	public void deleteNotStandardSizeBillingGroupPrice(int priceType, GenericPrice price) throws ServerArchipelException {
		if (PriceControlAccess.isEligibleForSizeBillingSurcharge(systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE), systemSettingsAndModulesMgr.getIntSettingValue("SIZEBILLINGGROUPPRICECTL"), priceType)) {
			Main.getBean(PricesPDHelper.class).deleteNotStandardSizeBillingGroupPrices(priceType, price);
		}
	}
	
	

}
