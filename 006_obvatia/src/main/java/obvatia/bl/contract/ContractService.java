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

@Service
public class ContractService extends GenericService
{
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


	private AppServerCache appServerCache;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDContractStdInventory pdContractStdInventory;
	private PDWearerFunction pdWearerFunction;
	private PDNonUniqueItem pdNonUniqueItem;
	private PDCostPriceList pdCostPriceList;
	private PDAutoSoilQuantity pdAutoSoilQuantity;
	private PDContractPriceList pdContractPriceList;
	private PDResidualValueScheme pdResidualValueScheme;

	public long addStandardDeliveryLine(StandardDeliveryLine sdl) throws ServerArchipelException
	{
		// This is the same as the three-argument form with unique-constraint logging enabled and
		// no route assistant transaction.
		return addStandardDeliveryLine(sdl, true, -1);
	}
	
	
	public long addStandardDeliveryLine(StandardDeliveryLine sdl, boolean logUniqueConstrainedException) throws ServerArchipelException
	{
		// No route assistant transaction is linked; -1 skips the update at the end.
		return addStandardDeliveryLine(sdl, logUniqueConstrainedException, -1);
	}
	
	/**
	 * This adds a standard delivery line and its related lines. It first reuses or creates the
	 * distribution point list entry they belong to. It then adds order lines to matching
	 * unprocessed orders and, when a positive ID is given, updates the route assistant
	 * transaction.
	 */
	public long addStandardDeliveryLine(StandardDeliveryLine sdl, boolean logUniqueConstrainedException, long routeAssistantTransaction_ID) throws ServerArchipelException
	{
		//First check if the same ProductListPerDistrPoint already exists (you can have multiple StandardDeliveryLines per ProductListPerDistrPoint)
		long plpdpID = pdProductListPerDistributionPoint.getPLPDPID(sdl.getProductListPerDistrPoint().getDistributionPoint().getID(), sdl.getProductListPerDistrPoint().getProduct().getID(), sdl.getProductListPerDistrPoint().getSizeDefinition().getID(), sdl.getProductListPerDistrPoint().getFinishingMethod().getID());
		// A positive ID means an entry already exists for this distribution point, product, size
		// definition and finishing method. Several delivery lines may share one entry, so it is
		// reused rather than duplicated.
		if ( plpdpID > 0 )
		{
			//if so, use the existing PLPDP.ID to create the StandardDeliveryLine
			sdl.getProductListPerDistrPoint().setID(plpdpID);
			ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint( plpdpID );
			pdProductListPerDistributionPoint.loadInfo(plpdp);
			// The existing list entry keeps its own AdjustCircInventory flag, so adding another
			// delivery line never resets it to the incoming value.
			sdl.getProductListPerDistrPoint().setAdjustCircInventory(plpdp.getAdjustCircInventory()); //retain original setting of AdjustCircInventory
			// The existing count sequence is kept so that the entry's position among the
			// distribution point's items does not move when a further delivery line is attached.
			sdl.getProductListPerDistrPoint().setCountSequence(plpdp.getCountSequence()); //retain original sequence number
			// This is store rather than create because the entry already has a database ID; rental
			// quantity and on-site inventory adjustments are only written for new entries.
			pdProductListPerDistributionPoint.store( sdl.getProductListPerDistrPoint() );
		}
		else
		{
			//set max sequence number + 1 on new ProductListPerDistributionPoint instance
			int seq = pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(sdl.getProductListPerDistrPoint().getDistributionPoint().getID()) + 1;
			// New entries are placed after the last one at this distribution point. For example,
			// with a current highest sequence of 7, the new entry gets 8. The value is narrowed to
			// short to match the setter.
			sdl.getProductListPerDistrPoint().setCountSequence((short)seq);
			// The entry must be created before its adjustments are stored, because those rows are
			// keyed by the ID assigned here.
			pdProductListPerDistributionPoint.create( sdl.getProductListPerDistrPoint() );
			pdRentalQuantityAdjustment.storeAllForProductListPerDistribPoint( sdl.getProductListPerDistrPoint().getAllRentalQuantitiesAdjustment(), sdl.getProductListPerDistrPoint().getID() );
			pdOnSiteInventoryAdjustment.storeAllForProductListPerDistribPoint( sdl.getProductListPerDistrPoint().getAllOnSiteInventories(), sdl.getProductListPerDistrPoint().getID() );
		}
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
		
		if ( sdl.getAllRelatedLines() != null )
		{
			Iterator<StandardDeliveryLine> it = sdl.getAllRelatedLines().iterator();
			while ( it.hasNext() )
			{
				StandardDeliveryLine sdl1 = it.next();								
				// Related lines take the parent's list entry, customer list ID, standard delivery
				// and active period, so they always match the line just created whatever values
				// they arrived with.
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
		// Adding a delivery line can affect orders that were already entered for this distribution
		// point but not yet processed. Each such order that falls on a day when the line is active
		// and the item is counted gets a matching order line.
		ArrayList<InternetOrder> internetOrders = pdInternetOrder.getNotProcessedForDistrPoint( sdl.getProductListPerDistrPoint().getDistributionPoint().getID() );
		if ( internetOrders!=null && !internetOrders.isEmpty() )
		{
			Iterator<InternetOrder> it = internetOrders.iterator();
			// The value -1 marks the customer language as not yet loaded. It is resolved once,
			// from the first matching order, and then reused for the rest of the loop.
			long languageID1 = -1;
			// The plant of the session's current business unit supplies the fallback language. It
			// is loaded once here, before the loop.
			Plant plant = new Plant( getSession().getCurrentBusinessUnit().getPlant().getID() );
			pdPlant.loadInfo(plant);
			long languageID2 = plant.getLanguage().getID(); 
			while ( it.hasNext() )
			{
				InternetOrder io = it.next();
				// Both conditions are checked against the order's date. Orders outside the line's
				// active period, or on days when the item is not counted, get no line.
				if ( sdl.isActive( io.getDate() ) && sdl.getProductListPerDistrPoint().isCounted( io.getDate() ) )
				{
					//we've found an active internet order for the given day --> create an InternetOrderLine
					ProductListPerCustomer plpc = new ProductListPerCustomer( sdl.getProductListPerCustomerID() );
					pdProductListPerCustomer.loadInfo( plpc );
					
					// The customer is loaded only when the language is still unknown, which avoids
					// repeating the lookup for every matching order.
					if ( languageID1 == -1 )
					{
						pdCustomer.loadInfo( plpc.getCustomer() );
						languageID1 = plpc.getCustomer().getLanguage().getID();
					}
					
					// The product, size definition, finishing method and ordering type all come
					// from the distribution point list entry. The product object is shared with
					// that entry, so the code and description set below are applied to it as well.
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
							// This picks the amount whose day number equals the order date's
							// weekday as given by ABSDateUtils. If no day matches, the standard
							// delivery amount stays unset, and if several match, the last one
							// wins.
							if ( amount.getDayNumber() == ABSDateUtils.getABSDayOfWeek( io.getDate() ) )
								iol.setStandardDeliveryAmount( amount.getAmount() );
						}
					}
					
					//custom code and description ?
					if ( plpc.getCustomCode() != null ) 
						iol.getProduct().setCode( plpc.getCustomCode() );
					// A custom description takes priority. Otherwise the description is looked up
					// in the customer's language first and then in the plant's language; if both
					// lookups return null, a null description is added.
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
					int stdAmount = 0;
					// When no amount was found for the order's weekday, 0 is passed in its place,
					// so the lookup always receives a number.
					if ( iol.getStandardDeliveryAmount() != null )
						stdAmount = pdInternetOrder.returnStdAmount( sdl.getID(), io.getDate(), plpc.getCustomer().getID(), sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getID(), iol.getStandardDeliveryAmount() );
					else
						stdAmount = pdInternetOrder.returnStdAmount( sdl.getID(), io.getDate(), plpc.getCustomer().getID(), sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getID(), 0 );
					if ( stdAmount == 0 )
						iol.setStandardDeliveryAmount( stdAmount );
					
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
		// The route assistant transaction is only updated when a positive ID is given. The shorter
		// overloads pass -1, so they never update one.
		if ( routeAssistantTransaction_ID>0 )
			pdRouteAssistantTransaction.updateRouteAssistantTransaction( routeAssistantTransaction_ID, sdl );
		// This returns the ID of the main delivery line. The IDs of related lines are not
		// returned.
		return sdl.getID();
	}
	
	

}
