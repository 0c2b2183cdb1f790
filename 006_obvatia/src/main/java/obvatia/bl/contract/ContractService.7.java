package obvatia.bl.contract;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductService;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductConversion;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.pwb.PDClientProdFinishingMethod;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService 
{
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDCustomer pdCustomer;
	private PDProduct pdProduct;
	private PDSizeDefinition pdSizeDefinition;
	private PDProductSize pdProductSize;
	private PDUniqueItem pdUniqueItem;
	private PDProductConversion pdProductConversion;
	private PDCustomerResidentialSettings pdCustomerResidentialSettings;
	private PDClientProdFinishingMethod pdClientProdFinishingMethod;
	private PDSizeBillingGroup pdSizeBillingGroup;
	private ProductService productService;

	/**
	 * Does nothing unless the charge options include sales prices. Special sales prices are then
	 * created from every "*"-size sales line of the price list.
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
	 * Each returned price is the same object as in the input, not a copy. Its price list is set on
	 * the original entry, so the input list changes too. Only entries whose size code is exactly
	 * "*" are kept.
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
	 * Every dependency check runs before anything is removed, so a refused delete leaves data
	 * unchanged. The checks cover product conversions, wearer inventories, delivery variations,
	 * standard deliveries and, with the module on, unique items. Residential filter handling also
	 * runs before remove(), so its exceptions abort the delete as well.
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
		// Up to one standard-delivery record is tolerated, since only a count above one blocks the
		// delete; the single remaining one goes with this record.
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
		
		// The existence check runs after remove(), so bExists reports whether another record for
		// the same customer and product still exists once this one is gone.
		boolean bExists = pdProductListPerCustomer.extstsProductListPerCustomer(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID());
		boolean sizeStar = false;
		
		pdCustomer.loadInfo(productListPerCustomer.getCustomer());
		
		// sizeStar starts false here; the garment-dispenser handler sets it itself when the
		// record's size code is "*".
		processRemovingPLPCForGarmentDispenser(productListPerCustomer, bExists, sizeStar);
	}
	
	private void checkDeletePLPCForUniqueItemService(ProductListPerCustomer plpc) throws ServerArchipelException
	{
		// Only unique-item services of type 1 are checked; a product with no service, or another
		// type, is never blocked here.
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
	 * For garment-dispenser customers and textile products (type 2), this emits dispenser
	 * transactions for sizes and for the product that no longer have any record. A "*" size
	 * expands to every concrete size of the product; otherwise only the record's own size is
	 * checked. Type 32 + 2 is sent per size, and plain 32 for the product only when bExists is
	 * false.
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
					// Setting sizeStar stops the single-size check below, so a "*" record never
					// sends a size transaction for the "*" size itself.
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
	 * Runs only when the customer's residential client filter is 2. Removing the standard
	 * finishing-method record requires exactly one non-standard record:
	 * getSingleNotStandardProductFinishingMethod returning 0 aborts with an error naming delete or
	 * inactivate. A positive ID becomes the new standard, and its client filters are removed.
	 * Other records only drop their own filters.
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
				
				// A negative result neither throws nor promotes; nothing further happens in that
				// case.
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
	 * Client filters pointing at nonStandardFMID are first redirected to the customer's standard
	 * finishing method for the product, then all filters for that finishing method are removed.
	 * The standard ID is read before the loop, so when this runs after updateStandardForProduct it
	 * already returns the promoted method.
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
	 * Codes outside 1 to 8 give an empty string rather than an error.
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
	 * Only 10, 40 and 110 are mapped; other values give an empty string.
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
	 * Codes 3 and any other unlisted value give an empty string.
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
	 * With the special-size charge module and product size surcharge pricing both on, each price
	 * first gets a size billing group. The special prices built from them are then appended to the
	 * same list, so the caller's list grows and the saved set includes them.
	 */
	public ContractPriceList saveAllGeneralContractPrices(int priceType, Contract contract, List prices) throws ServerArchipelException
	{
		if(hasModuleChargeSpecialSize() && contract.isUseProdSizeSurchargePricing() && prices != null)
		{
			// Billing groups are filled before building special prices, so the builders see a
			// group on every price. Only prices whose group is null are touched; a "*" size gets
			// the standard group, other sizes get the product-size default.
			setSizeBillingGroup(prices);

			List<GenericPrice> specialPrices = buildSpecialGeneralPrices(prices);
			prices.addAll(specialPrices);
		}

		PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
		return pricesPDHelper.saveAllGeneralContractPrices(priceType, contract, prices);
	}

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

	private List<GenericPrice> buildSpecialGeneralPrices(List prices) throws ServerArchipelException
	{
		List<GenericPrice> specialPrices = new ArrayList<>();
		// This cast needs the list to be an ArrayList, although the caller only guarantees a List.
		// Entries that are not rent, sales or replacement prices add nothing.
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
}
