/*
 * Turns one ProductListPerCustomer entry into the cell values of a table row, one value per column
 * number. mapObjectToRow asks getValueAtColumn for every column in turn. Most columns read a
 * getter straight from the entry, and feature flags passed to the constructor blank out or reshape
 * some of them. Price columns go through helper methods that pick a rent price, mark lists holding
 * more than one price with a shared marker, apply a contract coefficient, or add several priced
 * parts into one reporting total. For weight-based parts, that total may fetch data from the
 * application server.
 */
package obvatia.bl.customer;

import obvatia.bl.applicationaccess.DTODialogInfo;
import obvatia.bl.contract.IContractMgr;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.IAppServerCache;
import obvatia.dto.product.DTOProduct;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSDouble;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.IGenericPriceColors;
import obvatia.util.ITableRowHelper;
import obvatia.util.StringAsNumber;
import obvatia.util.TableRowHelper;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProductListPerCustomerTableRowHelper extends TableRowHelper implements ITableRowHelper
{
	public static final int LAST_COLUMN=84;

	/**
	 * Passed to isPriceApplicable along with ssCOGEnabled, so it affects whether each price and
	 * discount column shows a value or the not-applicable marker.
	 */
	private boolean hasUnderUse;
	private boolean useWearerGarmentsBudget;
	Language crtLanguage;
	boolean ssCOGEnabled =false;
	private boolean hasCentralStock;
	/**
	 * Only the value 4 matters here: column 26 returns the minimum turnaround unchanged for it and
	 * as an int for any other value.
	 */
	private int underuseMethod;
	/**
	 * May be null; getTheorethicalPrice then gets a contract manager from ProxyAppServer.
	 */
	private IContractMgr contractMgr;
	private boolean hasRelatedLoansBilling;
	private boolean hasTextileControlling;
	private boolean hasSelfPayingClients;
	private boolean hasCommission;
	private boolean hasBudgetMGMInvoiceing;

	private boolean shouldConsiderMinResidualValueAmount;
	/**
	 * Set only from the constructor as budget control AND web portal BI, so both must be on for
	 * the BI budget columns 167 to 170 to show data.
	 */
	private boolean hasBudgetBI;
	private boolean hasChargeSpecialSize;
	private boolean hasContractManagement;
	private boolean hasContractManagementBrand;
	private boolean hasMasterAccountManagement;
	private boolean hasBM6;
	/**
	 * True when either contract management or master account management is on; it gates the
	 * contract columns 184, 197 and 198.
	 */
	private boolean includeContractColumns;
	/**
	 * Used only on the server side, for column 47, when the row is not built from a client.
	 */
	private IAppServerCache appServerCache;
	/**
	 * Passed to the application server managers that calculateTotalReportingPrice and
	 * getTheorethicalPrice fetch.
	 */
	private DTODialogInfo dialogInfo;

	/**
	 * Holds the labels for the default stockroom level that column 81 shows.
	 */
	ABSResourceBundle resStockRoom= ABSResourceBundle.getBundle("StockRoom_Res");
	/**
	 * Holds the budget usage labels that column 138 shows.
	 */
	ABSResourceBundle res=ABSResourceBundle.getBundle("ProductListPerCustomer_Res");


	public ProductListPerCustomerTableRowHelper(
			DTODialogInfo dialogInfo,
			IAppServerCache appServerCache,
			Language crtLanguage,
	        boolean hasUnderUse,
	        boolean useWearerGarmentsBudget,
			boolean hasCentralStock,
			boolean hasBudgetControl,
			int underuseMethod,
			boolean hasRelatedLoansBilling,
			boolean hasTextileControlling,
	        boolean hasSelfPayingClients,
			boolean hasCommission,
			IContractMgr contractMgr,
			boolean hasBudgetMGMInvoiceing,
			boolean hasWebPortalBI,
			boolean ssCOGEnabled,
			boolean shouldConsiderMinResidualValueAmount, boolean hasChargeSpecialSize,
			boolean hasContractManagement,
			boolean hasContractManagementBrand,
			boolean hasBM6,
			boolean hasMasterAccountManagement)
	{
		super();
		this.dialogInfo = dialogInfo;
		this.crtLanguage=crtLanguage;
		this.hasUnderUse=hasUnderUse;
		this.useWearerGarmentsBudget = useWearerGarmentsBudget;
		this.hasCentralStock=hasCentralStock;
		this.underuseMethod=underuseMethod;
		this.hasRelatedLoansBilling=hasRelatedLoansBilling;
		this.contractMgr=contractMgr;
		this.hasTextileControlling=hasTextileControlling;
		this.hasSelfPayingClients=hasSelfPayingClients;
		this.hasCommission=hasCommission;
		this.hasBudgetMGMInvoiceing = hasBudgetMGMInvoiceing;
		this.ssCOGEnabled=ssCOGEnabled;
		this.shouldConsiderMinResidualValueAmount=shouldConsiderMinResidualValueAmount;
		// The two separate flags are not stored, only their conjunction.
		this.hasBudgetBI=hasBudgetControl&&hasWebPortalBI;
		this.hasChargeSpecialSize=hasChargeSpecialSize;
		this.hasContractManagement = hasContractManagement;
		this.hasContractManagementBrand=hasContractManagementBrand;
		this.hasMasterAccountManagement =hasMasterAccountManagement;
		this.hasBM6=hasBM6;
		// Derived once here, so changing either source flag later has no effect on the contract
		// columns.
		this.includeContractColumns=hasContractManagement || hasMasterAccountManagement;
		this.appServerCache = appServerCache;
	}

/**
 * Builds the table row for a product list entry.
 * @param obj ProductListPerCustomer
  */
@Override
public java.util.ArrayList mapObjectToRow(java.lang.Object obj)
{
	ProductListPerCustomer productlistpercustomer = (ProductListPerCustomer) obj;
	ArrayList row = new ArrayList(199);

	// The loop covers columns 0 through 199 in order, so each value's index in the row equals its
	// column number. Numbers with no case, such as 93 or 199, fall to the default branch and add
	// null.
	for (int i = 0; i <= 199; i++)
	{
		row.add(getValueAtColumn(productlistpercustomer, i));
	}
	return row;
}

/**
 * All three conditions must hold, so a true result also guarantees getPlpcBM6() is non-null;
 * columns 194 and 195 rely on this before they dereference it.
 */
private boolean isBM6Product(ProductListPerCustomer productlistpercustomer) {
	return hasBM6 && productlistpercustomer.getBillingMethod()==6 && productlistpercustomer.getPlpcBM6()!=null;
}

/**
 * Returns the value shown in the given column for a product list entry.
 * @return Object
 * @param obj ProductListPerCustomer
 * @param col int
 */
public java.lang.Object getValueAtColumn(Object obj, int col)
{
	// The caller must pass a ProductListPerCustomer; any other type fails this cast. Columns that
	// read dtoProduct check it for null first.
	ProductListPerCustomer productlistpercustomer = (ProductListPerCustomer) obj;
	DTOProduct dtoProduct = productlistpercustomer.getDTOProduct();
	switch (col)
	{
		case 0 :
			return productlistpercustomer.getID();
		case 1 :
			// Codes are wrapped in StringAsNumber here and in several columns below, while other
			// code columns return the raw code.
			return dtoProduct == null ? null : new obvatia.util.StringAsNumber(dtoProduct.getCode());
		case 2 :
			return dtoProduct == null ? null : dtoProduct.getDescription(crtLanguage);
		case 3 :
			return productlistpercustomer.getDTOSizeDefinition() == null ? null : new StringAsNumber(productlistpercustomer.getDTOSizeDefinition().getCode());
		case 4 :
			return productlistpercustomer.getDTOSizeDefinition() == null ? null : productlistpercustomer.getDTOSizeDefinition().getDescription(crtLanguage);
		case 5 :
			return productlistpercustomer.getDTOFinMethod() == null ? null : productlistpercustomer.getDTOFinMethod();
		case 6 :
			return productlistpercustomer.getDTOFinMethod() == null ? null : productlistpercustomer.getDTOFinMethod().getDescription(crtLanguage);
		case 7 :
			return productlistpercustomer.getDateActive();
		case 8 :
			return productlistpercustomer.getDateInactive();
		case 9 :
			return productlistpercustomer.getBillingMethod();
		case 10 :
			return productlistpercustomer.isCodeUniquely();
		case 11 :
			return productlistpercustomer.getSoilWeight();
		case 12 :
			return productlistpercustomer.isOnSiteInventoryCount();
		case 13 :
			return productlistpercustomer.isChangesPerWeek();
		case 14 :
			return productlistpercustomer.isRentPriceFrequency();
		case 15 :
			// The percentage is widened to double, whatever numeric type the getter returns.
			return (double) productlistpercustomer.getPercentageAfterDepreciation();
		case 16 :
			return productlistpercustomer.isCleanCount();
		case 17 :
			return productlistpercustomer.getSoilCountMethod();
		case 18 :
			return productlistpercustomer.isSoilBasedDelivery();
		case 19 :
			// Columns 19 to 23 (and 147, 187) are blanked for BM6 products, because BM6 items
			// carry their own data in columns 194 and 195.
			return isBM6Product(productlistpercustomer) ? null : productlistpercustomer.getSrcMethod();
		case 20 :
			return isBM6Product(productlistpercustomer) ? null : productlistpercustomer.getSrcPercentageSoilCount();
		case 21 :
			return isBM6Product(productlistpercustomer) ? null : productlistpercustomer.getSrcPercentageInventory();
		case 22 :
			return isBM6Product(productlistpercustomer) ? null : productlistpercustomer.getSrcQuantity();
		case 23 :
			return isBM6Product(productlistpercustomer) ? null : productlistpercustomer.getSrcFrequency();
		case 24 :
			return productlistpercustomer.getInventoryMinDelivery();
		case 25 :
			return productlistpercustomer.isChargeOverUse();
		case 26 :
		    // With underuse method 4 the value keeps its original type; otherwise it is cast to
		    // int, so any fractional part is dropped.
		    if (underuseMethod == 4) return productlistpercustomer.getMinimumTurnAround();
			else return (int) productlistpercustomer.getMinimumTurnAround();
		case 27 :
			return productlistpercustomer.getMinimumQuantity();
		case 28 :
			return productlistpercustomer.getQtyFreeOfCharge();
		case 29 :
			return productlistpercustomer.isChargeStockRoomInventory();
		case 30:
			// No null check here, unlike most code columns; the custom code goes straight into
			// StringAsNumber.
			return new obvatia.util.StringAsNumber(productlistpercustomer.getCustomCode());
		case 31:
			return productlistpercustomer.getCustomDescription();
		case 32:
			return productlistpercustomer.getCustomBundleSize();
		case 33:
			return productlistpercustomer.getDelayedEvenExchange();
	    case 34: return productlistpercustomer.getGainReason() ==null? null : new StringAsNumber(productlistpercustomer.getGainReason().getCode());
	    case 35: return productlistpercustomer.getGainReason() ==null? null : productlistpercustomer.getGainReason().getDescription(crtLanguage);

	    case 36: return productlistpercustomer.getLostReason() == null? null : new StringAsNumber(productlistpercustomer.getLostReason().getCode());
	    case 37: return productlistpercustomer.getLostReason() == null? null : productlistpercustomer.getLostReason().getDescription(crtLanguage);

	    case 38: return productlistpercustomer.getLostTo()== null? null : new StringAsNumber(productlistpercustomer.getLostTo().getCode());
	    case 39: return productlistpercustomer.getLostTo()== null? null : productlistpercustomer.getLostTo().getDescription();

	    case 40: return productlistpercustomer.getGainedFrom()== null? null : new StringAsNumber(productlistpercustomer.getGainedFrom().getCode());
	    case 41: return productlistpercustomer.getGainedFrom()== null? null : productlistpercustomer.getGainedFrom().getDescription();
 		case 42 :
	 	    return productlistpercustomer.getDTOResidualValueScheme() == null ? null : new StringAsNumber(productlistpercustomer.getDTOResidualValueScheme().getCode());
 		case 43 :
	 	    return productlistpercustomer.getDTOResidualValueScheme() == null ? null : productlistpercustomer.getDTOResidualValueScheme().getDescription(crtLanguage);
		case 44:
			// With no product DTO, the type of merchandise defaults to 1 and the model and pack
			// flags below default to false rather than null.
			return dtoProduct == null ? new Integer(1) : new Integer(dtoProduct.getTypeOfMerchandise());
		case 45:
			return dtoProduct == null ? new Boolean(false) : new Boolean((dtoProduct.isModel()));
		case 46:
			return dtoProduct == null ? new Boolean(false) : new Boolean((dtoProduct.isPack()));
		case 47:
			// On a client the user name comes from the application server proxy; otherwise it
			// comes from the cache passed to the constructor, which must then be non-null.
			if(ProxyAppServer.isFromClient()){
				return ProxyAppServer.getInstance().getSysUserName(productlistpercustomer.getSystemUserID());
			}
			else{
				return appServerCache.getSysUserName(productlistpercustomer.getSystemUserID());
			}
		case 48:
			return productlistpercustomer.getTimestamp();
		case 49 :
			return productlistpercustomer.getInventoryBillingType();
		case 50:
			return productlistpercustomer.getDTOEmblemTemplate() == null ? null : productlistpercustomer.getDTOEmblemTemplate().getCode();
		case 51:
			return productlistpercustomer.getDTOEmblemTemplate() == null ? null : productlistpercustomer.getDTOEmblemTemplate().getDescription();
		case 52:
	 	    return productlistpercustomer.getWashProcess() == null ? null : productlistpercustomer.getWashProcess().getCode();
 		case 53:
	 	    return productlistpercustomer.getWashProcess() == null ? null : productlistpercustomer.getWashProcess().getDescription(crtLanguage);
		case 54 :
			return productlistpercustomer.isAutomaticSales();
		case 55 :
			return productlistpercustomer.isCustomerRelated();
		case 56 :
			return productlistpercustomer.isAutoReplAfterLifeTime();
	 	case 57:
	 	    return productlistpercustomer.getSeasonType() == null ? null : productlistpercustomer.getSeasonType().getCode();
 		case 58:
	 	    return productlistpercustomer.getSeasonType() == null ? null : productlistpercustomer.getSeasonType().getDescription(crtLanguage);
		case 59 :
			return productlistpercustomer.getSpecificPutUpType();
		case 60:
		    return productlistpercustomer.getInventoryInCirc();
		case 61:
		    return productlistpercustomer.isStraightEvenExchange();
		case 62: {
			// Unlike most optional codes, a missing finishing code gives an empty string, not
			// null.
			if(productlistpercustomer.getFinishingCode() != null)
				return productlistpercustomer.getFinishingCode().getCode();
			else return "";
		}

		case 63: return dtoProduct == null || dtoProduct.getDTOColor() == null ? null : new StringAsNumber(dtoProduct.getDTOColor().getCode());
		case 64: return dtoProduct == null || dtoProduct.getDTOColor() == null ? null : dtoProduct.getDTOColor().getDescription(crtLanguage);

		// Columns 65 and 66 share one branch and both show the sales person's name.
		case 65:
		case 66: return productlistpercustomer.getDTOSalesPerson() == null ? null : productlistpercustomer.getDTOSalesPerson().getName();
		case 67: return productlistpercustomer.getMaxWashes();
		case 68: return productlistpercustomer.getTreatmentCheckScheme()==null ? null : productlistpercustomer.getTreatmentCheckScheme().getCode();
		// -999 marks "no fixed quantity" and shows as an empty (null) cell.
		case 69: return productlistpercustomer.getFixedQuantity()==-999 ? null : new Integer(productlistpercustomer.getFixedQuantity());
		case 70: return productlistpercustomer.getNumberWashesSpecialTreatment();
		case 71: return productlistpercustomer.getTreatmentCheckScheme()==null ? null : productlistpercustomer.getTreatmentCheckScheme().getDescription();
		case 72: return productlistpercustomer.getRemark();
		case 73: return productlistpercustomer.getLocation();
		case 74: return productlistpercustomer.getPriceUsage();
		case 75: return productlistpercustomer.getTotalInCirculation();
		case 76: return productlistpercustomer.getTotalInCirculationCharged();
		case 77: return productlistpercustomer.getAllowReturnToStock();
		case 78: return productlistpercustomer.getDefaultStockroom()==null?null:productlistpercustomer.getDefaultStockroom().getCode();
		case 79: return productlistpercustomer.getDefaultStockroom()==null?null:productlistpercustomer.getDefaultStockroom().getName();
		// Shown only with central stock on and a default stockroom set; otherwise null. When shown
		// it is a boxed Boolean.
		case 80: return hasCentralStock && productlistpercustomer.getDefaultStockroom()!=null?
		(productlistpercustomer.getDefaultStockroom().isFixedStockroom() ? Boolean.TRUE:Boolean.FALSE):null;
		// The resource key is built from the stockroom's level, so level 2 reads the key
		// "defaultstockroomlevel2".
		case 81: return hasCentralStock && productlistpercustomer.getDefaultStockroom()!=null?resStockRoom.getString("defaultstockroomlevel"+productlistpercustomer.getDefaultStockroom().getStockroomDefinedAtLevel()):null;
		case 82: {
		    // Rent price column (price type 2). Since && binds tighter than ||, the condition is
		    // (method 1 with changes per week or rent price frequency) OR (method 3 with
		    // invoice-frequency related rent price); those items show the per-week price chosen by
		    // getRentPriceChPerWeek, and all others show their single current rent price.
		    if( productlistpercustomer.isPriceApplicable(2, hasUnderUse, this.ssCOGEnabled))
		        if ( productlistpercustomer.getBillingMethod() == 1 && (  productlistpercustomer.isChangesPerWeek() ||
	            productlistpercustomer.isRentPriceFrequency()) || (productlistpercustomer.getBillingMethod() == 3 &&
		        productlistpercustomer.isInvoiceFreqRelatedRentPrice())){
		        	return getRentPriceChPerWeek(productlistpercustomer);
	        }
		        else return  productlistpercustomer.getCurrentPrice(2);
		    else
		        return IGenericPriceColors.NOT_APPLICABLE_PPRICE;
		}
		case 83 : {
		    // Wash price column (price type 1). For billing method 3 or 4 items that charge washes
		    // only for COG, a non-empty wash price list shows the multiple-price marker; otherwise
		    // the single current price shows.
		    if( productlistpercustomer.isPriceApplicable(1, hasUnderUse, this.ssCOGEnabled))
		    {
		        if ( (productlistpercustomer.getBillingMethod() == 4 ||
		        productlistpercustomer.getBillingMethod() == 3) && productlistpercustomer.getChargeWashesOnlyForCOG() == 1) {
				    ArrayList prices = productlistpercustomer.getAllWashCurrentPrices();
		            if(prices != null && ! prices.isEmpty()) return IGenericPriceColors.MULTIPLE_PRICE;
				    else
				        return productlistpercustomer.getCurrentPrice(1);
		        }
		        else
				    return  productlistpercustomer.getCurrentPrice(1);
		    }
		    else
		        return IGenericPriceColors.NOT_APPLICABLE_PPRICE;
		}
		case 84 :
		    // Columns 84 and 85 show price types 3 and 4, each guarded by the same applicability
		    // check as the columns above.
		    if (productlistpercustomer.isPriceApplicable(3, this.hasUnderUse, this.ssCOGEnabled))
		        return productlistpercustomer.getCurrentPrice(3);
		    else
		        return IGenericPriceColors.NOT_APPLICABLE_PPRICE;
		case 85 :
		    if (productlistpercustomer.isPriceApplicable(4, this.hasUnderUse, this.ssCOGEnabled))
		        return productlistpercustomer.getCurrentPrice(4);
		    else
		        return IGenericPriceColors.NOT_APPLICABLE_PPRICE;
	    case 86:
        	// Discount columns 86 and 87 pair with the rent (2) and wash (1) price columns and
        	// share their applicability rules.
        	if(productlistpercustomer.isPriceApplicable(2, this.hasUnderUse, this.ssCOGEnabled))
		        return productlistpercustomer.getCurrentDiscount(2);
        	else
        		return IGenericPriceColors.NOT_APPLICABLE_PPRICE;
	    case 87:
        	if(productlistpercustomer.isPriceApplicable(1, this.hasUnderUse, this.ssCOGEnabled))
        		return productlistpercustomer.getCurrentDiscount(1);
        	else
        		return IGenericPriceColors.NOT_APPLICABLE_PPRICE;
        case 88:
		    // Net rent price. Per-week priced items, selected by the same condition as column 82,
		    // never get a net value: they show the multiple marker when the per-week list has
		    // entries and null otherwise. Every other item gets price type 2 net of discount type
		    // 2.
		    if (( ( productlistpercustomer.getBillingMethod() == 1 && (productlistpercustomer.isChangesPerWeek()
		    || productlistpercustomer.isRentPriceFrequency())) || (productlistpercustomer.getBillingMethod() == 3 && productlistpercustomer.isInvoiceFreqRelatedRentPrice())))
			{
			    List l = productlistpercustomer.getAllChangePerWeekCurrentPrices();
				if(l != null && ! l.isEmpty()) return IGenericPriceColors.MULTIPLE_PRICE;
				else
				    return null;
			}
	        return GenericPrice.calculateNetPrice(productlistpercustomer.getCurrentPrice(2), productlistpercustomer.getCurrentDiscount(2));
        case 89:
	        return GenericPrice.calculateNetPrice(productlistpercustomer.getCurrentPrice(1), productlistpercustomer.getCurrentDiscount(1));
        case 90:
	        // Price types 3 and 4 have no discount, so null is passed as the discount.
	        return GenericPrice.calculateNetPrice(productlistpercustomer.getCurrentPrice(3), null);
        case 91:
	        return GenericPrice.calculateNetPrice(productlistpercustomer.getCurrentPrice(4), null);
	    case 92: return productlistpercustomer.isChargeRentOnStock();
	    case 94: return productlistpercustomer.getRentOnStockChargePercentage();
	    case 95: return productlistpercustomer.isDepositStockAllowed();
	    case 96: return productlistpercustomer.getDepositStockLocation();
	    case 97: return productlistpercustomer.getDepositStockChargePercentage();
	    // Shown as a Boolean, true for any non-zero value.
	    case 98: return productlistpercustomer.getSrcChargeRent() != 0;
	    // A missing fill percentage shows as an empty string; otherwise its toString() is shown.
	    case 99: return productlistpercustomer.getSpecificFillPercentage() == null ? "" : productlistpercustomer.getSpecificFillPercentage().toString();
	    case 100: return productlistpercustomer.getDTOSalesEmployee2() == null ? null : productlistpercustomer.getDTOSalesEmployee2().getName();
        case 101: return productlistpercustomer.getImageCare();
		case 102: return productlistpercustomer.getCurrentPrice(9);
	    case 103:
		    return  productlistpercustomer.getProductConversion() == null ? null : productlistpercustomer.getProductConversion().getStartDate();
	    case 104:
		    return productlistpercustomer.getProductConversion() == null ? null : productlistpercustomer.getProductConversion().getDestinationProduct().getCode();
	    case 105:
		    // No conversion sizes gives null, exactly one gives that size's destination size code,
		    // and two or more give the literal "<multiple>".
		    return productlistpercustomer.getProductConversion() == null ?
				    null : !(productlistpercustomer.getProductConversion().getAllProductConversionSizes().size() >= 1) ? null :
				    	productlistpercustomer.getProductConversion().getAllProductConversionSizes().size() == 1 ?
				    	        productlistpercustomer.getProductConversion().getAllProductConversionSizes().get(0).getDestinationSizeDefinition().getCode()
						:
							   "<multiple>" ;
	    case 106:
		    return productlistpercustomer.getDeliveryLabelLayout() == null? "" : productlistpercustomer.getDeliveryLabelLayout().getCode();
	    case 107:
		    return productlistpercustomer.getDeliveryLabelLayout() == null? "" : productlistpercustomer.getDeliveryLabelLayout().getDescription();
		case 108:
			return productlistpercustomer.getCustomerCostSpecification() != null? productlistpercustomer.getCustomerCostSpecification().getCode() : "";
		case 109:
			return productlistpercustomer.getCustomerCostSpecification() != null? productlistpercustomer.getCustomerCostSpecification().getDescription(): "";
		case 110: return productlistpercustomer.getChargeServiceCosts();
		case 111: return productlistpercustomer.getChargeServiceCostsFor();
        // Code and description are joined with one space, for example code 12 and description
        // "Heavy" give "12 Heavy"; no specific category gives "".
        case 112: return productlistpercustomer.getSpecificWeighingCategory() != null?
		        String.valueOf(productlistpercustomer.getSpecificWeighingCategory().getCode()+ " " +
				        productlistpercustomer.getSpecificWeighingCategory().getDescription(crtLanguage)):"";
		// Columns 113 to 116 show true only when the stored flag is exactly 1. The same flags
		// decide which parts calculateTotalReportingPrice adds into column 132.
		case 113: return new Boolean(productlistpercustomer.getCostPriceInclWashSalesPrice() == 1);
		case 114: return new Boolean(productlistpercustomer.getCostPriceInclRentPrice() == 1);
		case 115: return new Boolean(productlistpercustomer.getCostPriceInclWeightPrice() == 1);
		case 116: return new Boolean(productlistpercustomer.getCostPriceInclCostReportPrice() == 1);
		case 117: return productlistpercustomer.getActualCostReportPrice();
		// -999.0 marks "not set" and gives null; other values are wrapped in ABSDouble with the
		// arguments 1 and false.
		case 118: return (productlistpercustomer.getInternalCalcPercentageLog()== -999.0? null : new ABSDouble(productlistpercustomer.getInternalCalcPercentageLog(), 1, false));
		case 119: return (productlistpercustomer.getInternalCalcPercentageCog() == -999.0 ? null : new ABSDouble(productlistpercustomer.getInternalCalcPercentageCog(), 1, false));
		// -999L marks "no EAN" here, but for the NAN column below the empty value is 0L. The fixed
		// lengths passed are 5 and 13.
		case 120 : return (productlistpercustomer.getEANNumber() == -999L ? null : ABSStringUtils.getFixLengthLong(productlistpercustomer.getEANNumber(), 5, true));
		case 121 : return (productlistpercustomer.getNANNumber() == 0L ? null : ABSStringUtils.getFixLengthLong(productlistpercustomer.getNANNumber(), 13, true));
		case 122: return productlistpercustomer.getWearerGarmentsBudgetValue();
		case 123: return productlistpercustomer.isInvoicePeriodClosed();
		case 124: return productlistpercustomer.isProductActive();
		case 125: return productlistpercustomer.isFinishingMethodActive();
		case 126: return productlistpercustomer.getOnSiteInventory();
		case 127 : return dtoProduct == null || dtoProduct.getDTOActivity() == null? null : new StringAsNumber(dtoProduct.getDTOActivity().getCode());
		case 128 : return dtoProduct == null || dtoProduct.getDTOActivity() == null? null : dtoProduct.getDTOActivity().getDescription(crtLanguage);
		// The product group is read from the DTO first. Only if the DTO or its group is missing
		// does it fall back to the loaded Product's group.
		case 129:
			if (dtoProduct != null  && dtoProduct.getDTOProductGroup()!= null)
				return  new StringAsNumber(dtoProduct.getDTOProductGroup().getCode());
			else if(productlistpercustomer.getProduct() != null && productlistpercustomer.getProduct().getProductGroup() != null)
				return  new StringAsNumber(productlistpercustomer.getProduct().getProductGroup().getCode());
			else return null;
		case 130:
			if (dtoProduct != null  && dtoProduct.getDTOProductGroup()!= null)
			{
			    // In the DTO branch a missing language description gives null. The Product branch
			    // below instead falls back to the group's plain description.
			    if (dtoProduct.getDTOProductGroup().getDescription(crtLanguage)!= null)
			        return dtoProduct.getDTOProductGroup().getDescription(crtLanguage).getDescription();
			    else return null;
		    }
			else if(productlistpercustomer.getProduct() != null && productlistpercustomer.getProduct().getProductGroup() != null)
			{
			    if(productlistpercustomer.getProduct().getProductGroup().getDescription(crtLanguage)!= null)
			        return productlistpercustomer.getProduct().getProductGroup().getDescription(crtLanguage).getDescription();
			    else
			        return productlistpercustomer.getProduct().getProductGroup().getDescription();
		    }
			else return null;
		case 131:
		    // The outstanding loan shows only when related loans billing is on.
		    if( hasRelatedLoansBilling )
		        return productlistpercustomer.getOutstandingLoan();
		    else
		        return null;
		case 132: {
		    // A total of exactly 0 shows as an empty cell, so a product with no included cost
		    // parts and one whose parts add up to zero look the same.
		    double price = calculateTotalReportingPrice(productlistpercustomer);
		    return price == 0 ? null : new Double(price);
		}
		case 133: return productlistpercustomer.getMinimumTurnAroundValue();
		case 134: return productlistpercustomer.getWeeklyCharge();
		case 135: return productlistpercustomer.getChargeRentNoReturnPoolAfterWeeks();
		case 136: return this.useWearerGarmentsBudget ? productlistpercustomer.isAllowModificationsForSales() : null;
		case 137: return this.useWearerGarmentsBudget ? productlistpercustomer.isAllowModificationsForRent() : null;
		// Budget usage 0 shows "Not_In_Budget", 1 shows "Self_Paid", and any other value shows
		// "In_Budget". Columns 138 to 140 are empty strings unless textile controlling, budget MGM
		// invoicing or BI budgets is on.
		case 138: if( (hasTextileControlling || hasBudgetMGMInvoiceing || hasBudgetBI) )
		            return productlistpercustomer.getBudgetUsage() == 0? res.getString("Not_In_Budget") :
		            		(productlistpercustomer.getBudgetUsage() == 1?res.getString("Self_Paid"):res.getString("In_Budget"));
		        else
		            return "";
		case 139: if( (hasTextileControlling || hasBudgetMGMInvoiceing || hasBudgetBI) )
		            return productlistpercustomer.getCustomerBudegetDef()==null? "" : productlistpercustomer.getCustomerBudegetDef().getCode();
		        else
		            return "";
		case 140: if( (hasTextileControlling || hasBudgetMGMInvoiceing || hasBudgetBI))
		            return productlistpercustomer.getCustomerBudegetDef()==null? "" : productlistpercustomer.getCustomerBudegetDef().getDescription();
		        else
		            return "";
		case 141: return productlistpercustomer.getAllowSales() == 1;
		case 142 :
			return productlistpercustomer.getCurrentPrice(104);
		case 143: return productlistpercustomer.isNotChargeOutstandingLoans();
		case 144: return productlistpercustomer.getChargeWashesPack();
		case 145: return productlistpercustomer.getRentBusinessUnit()!=null? productlistpercustomer.getRentBusinessUnit().getCode() : "";
		case 146: return productlistpercustomer.getRentBusinessUnit()!=null? productlistpercustomer.getRentBusinessUnit().getDescription() : "";
		case 147: return isBM6Product(productlistpercustomer) ? null : productlistpercustomer.getSrcPercentageBilledQty();
		case 148: return hasSelfPayingClients ? Integer.valueOf(productlistpercustomer.getSelfPayment()) : null;
		// With commission off this gives false rather than null, unlike the end date column next
		// to it.
		case 149: return hasCommission ? Boolean.valueOf(productlistpercustomer.isCommissionPayable()).booleanValue() : false;
		case 150: return hasCommission ? productlistpercustomer.getCommissionEndDate() : null;
		case 151: return productlistpercustomer.getDTOSalesPerson() != null ? productlistpercustomer.getDTOSalesPerson().getNumber() : "";
		case 152: return productlistpercustomer.getDefaultSupplier() != null ? productlistpercustomer.getDefaultSupplier().getName() : "";
		case 153: return productlistpercustomer.getDefaultSupplier() != null ? productlistpercustomer.getDefaultSupplier().getSupplierNumber() : null;
		case 154: return productlistpercustomer.isBudgetRelevant();
		case 155: return productlistpercustomer.getResetRvUponReissue() == 1;
		case 156: return productlistpercustomer.getActualCustomerReissuePrice() == null ? null :
				productlistpercustomer.getActualCustomerReissuePrice().getPrice();
		case 157: return productlistpercustomer.getEndRentDateMethod();
		case 158: return productlistpercustomer.getSeasonalRent( );
	    case 159: return productlistpercustomer.getContractPurchaseOrder()==null? null:
			    productlistpercustomer.getContractPurchaseOrder().getPurchaseOrderNumber();
		case 160: return productlistpercustomer.getContractPurchaseOrder()==null? null:
			    productlistpercustomer.getContractPurchaseOrder().getExpirationDate();
		case 161: return productlistpercustomer.getContractPurchaseOrderLine()==null? null:
			    new Integer(productlistpercustomer.getContractPurchaseOrderLine().getLineNumber());
		case 162: return productlistpercustomer.isShowFOCRentOnInvoice( );
		case 163: return productlistpercustomer.getAllowPreWash()==1;
		case 164: return productlistpercustomer.isGdImportRelevant();
		case 165:
			return productlistpercustomer.isMinResidualValueAmount();
		case 166:
			// Price type 108 shows only when the global setting and the item's own minimum
			// residual value flag are both true.
			return (shouldConsiderMinResidualValueAmount && productlistpercustomer.isMinResidualValueAmount())
					?productlistpercustomer.getCurrentPrice(108):
					IGenericPriceColors.NOT_APPLICABLE_PPRICE;
		// BI Budgets
		case 167: if (hasBudgetBI && productlistpercustomer.getRentCustBudgetDefinition()!=null)
		return productlistpercustomer.getRentCustBudgetDefinition().getCode(); else return "";
		case 168: if (hasBudgetBI && productlistpercustomer.getRentCustBudgetDefinition()!=null)
		return productlistpercustomer.getRentCustBudgetDefinition().getDescription(); else return "";
		case 169: if (hasBudgetBI && productlistpercustomer.getSalesCustBudgetDefinition()!=null)
		return productlistpercustomer.getSalesCustBudgetDefinition().getCode(); else return "";
		case 170: if (hasBudgetBI && productlistpercustomer.getSalesCustBudgetDefinition()!=null)
		return productlistpercustomer.getSalesCustBudgetDefinition().getDescription(); else return "";
		// Rent price multiplied by the contract coefficient; see getCalculatedRentPrice.
		case 171: return getCalculatedRentPrice(productlistpercustomer);
		// Price types 200 to 203 pass through getSpecialPrice, so a multi-valued price shows as
		// the marker. Types 204 to 211 below are returned as they are.
		case 172: return getSpecialPrice(productlistpercustomer.getCurrentPrice(200));
		case 173: return getSpecialPrice(productlistpercustomer.getCurrentPrice(201));
		case 174: return getSpecialPrice(productlistpercustomer.getCurrentPrice(202));
		case 175: return getSpecialPrice(productlistpercustomer.getCurrentPrice(203));
		case 176: return productlistpercustomer.getCurrentPrice(204);
		case 177: return productlistpercustomer.getCurrentPrice(205);
		case 178: return productlistpercustomer.getCurrentPrice(206);
		case 179: return productlistpercustomer.getCurrentPrice(207);
		case 180: return productlistpercustomer.getCurrentPrice(208);
		case 181: return productlistpercustomer.getCurrentPrice(209);
		case 182: return productlistpercustomer.getCurrentPrice(210);
		case 183: return productlistpercustomer.getCurrentPrice(211);
		case 184: if (includeContractColumns)
		return productlistpercustomer.getContractCode(); else return null;
		case 185: return hasContractManagementBrand ? Boolean.valueOf(productlistpercustomer.isBrandless()) : null;
		case 186: return dtoProduct != null && dtoProduct.getDtoProductRanking() != null ? dtoProduct.getDtoProductRanking().getCode() : "";
		case 187: return isBM6Product(productlistpercustomer) ? null : productlistpercustomer.getSrcPercentageDeliveredQty();
		// Any billing method other than 1 gives -1 instead of the rent-per-week maximum.
		case 188: return productlistpercustomer.getBillingMethod() == 1 ? productlistpercustomer.getBM1RentCPWMax() : -1;
		case 189: return productlistpercustomer.getNominalCircInv();
		case 190: return productlistpercustomer.getChargeableCircInv();
		case 191: return productlistpercustomer.getFreeOfChargeCircInv();
		// -1 marks "not set" for the minimum and maximum delivery quantities (and the service
		// quantity below) and shows as null.
		case 192: return productlistpercustomer.getMinQtyToDeliver() != -1 ? Integer.valueOf(productlistpercustomer.getMinQtyToDeliver()) : null;
		case 193: return productlistpercustomer.getMaxQtyToDeliver() != -1 ? Integer.valueOf(productlistpercustomer.getMaxQtyToDeliver()) : null;
		// Weekly usage and inventory maintenance percentage come from the BM6 record, which
		// isBM6Product has already checked for null.
		case 194: return isBM6Product(productlistpercustomer) ? Integer.valueOf(productlistpercustomer.getPlpcBM6().getWeeklyUsage()) : null;
		case 195: return isBM6Product(productlistpercustomer) ? productlistpercustomer.getPlpcBM6().getInventoryMaintPerc() : null;
		case 196: return productlistpercustomer.getServiceQty() == -1 ? null : Integer.valueOf(productlistpercustomer.getServiceQty());
		case 197: if (includeContractColumns)
		return productlistpercustomer.getContractCustomerStartDate(); else return null;
		case 198: if (includeContractColumns)
		return productlistpercustomer.getContractCustomerEndDate(); else return null;
		default :
			return null;
	}
}

protected Object getRentPriceChPerWeek (ProductListPerCustomer productlistpercustomer)
{
	// Stays null when the per-week price list is null or empty.
	Object price=null;

	List l = productlistpercustomer.getAllChangePerWeekCurrentPrices();
	if(l != null)
	{
	    // Two or more per-week prices normally collapse to the multiple-price marker. The
	    // exception is a "*" size with special-size charging on: there the loop looks for prices
	    // whose size billing group is standard.
	    if(l.size() > 1) {
		 	price=IGenericPriceColors.MULTIPLE_PRICE;
		 	if( hasChargeSpecialSize
		 			&& productlistpercustomer.getDTOSizeDefinition()!=null
		 			&& "*".equals(productlistpercustomer.getDTOSizeDefinition().getCode())) {
		 		// Counts standard-group prices. Exactly one replaces the marker with that price.
		 		// None leaves the marker in place. A second one puts the marker back and stops the
		 		// loop; for example, three prices with two standard groups end as MULTIPLE_PRICE.
		 		int count=0;
		 		GenericRentPrice rentPrice;
		 		SizeBillingGroup sizeBG;
		 		for(Iterator i= l.iterator();i.hasNext();) {
		 			// Each list element must be a GenericRentPrice, or this cast fails.
		 			rentPrice = (GenericRentPrice) i.next();
		 			sizeBG = rentPrice.getSizeBillingGroup();
		 			if( sizeBG!=null && sizeBG.isStandard()) {
		 				price= rentPrice;
		 				count++;
		 				if(count>1) {
					 		price=IGenericPriceColors.MULTIPLE_PRICE;
					 		break;
		 				}
		 			}
		 		}
		 	}//end special size
	    }//end size> 1
	    else
	    	if(l.size() == 1)
	    		price= l.get(0);
	}//end l != null

	return price;
}

protected Object getSpecialPrice(GenericPrice price) {
	// GenericPriceMultiple prices become the shared multiple-price marker; null and single prices
	// are returned unchanged.
	if(price!=null && price instanceof GenericPriceMultiple) {
		return IGenericPriceColors.MULTIPLE_PRICE;
	}else{
		return price;
	}
}

protected Object getCalculatedRentPrice (ProductListPerCustomer productlistpercustomer)
{
	// Both start at 0, so every path that finds no price ends in the null return at the bottom.
	double contractCoefficient = 0;
	double rentprice = 0;
	boolean isCustomerSpecificPrice = false;
	GenericPrice gp;
	GenericRentPrice gpr;

	// If rent price type 2 is not applicable, nothing is calculated and the method returns null.
	if(productlistpercustomer.isPriceApplicable(2, this.hasUnderUse, this.ssCOGEnabled))
	{

		// Per-week priced items are chosen by the same billing-method condition used for columns
		// 82 and 88.
		if ( productlistpercustomer.getBillingMethod() == 1 && (  productlistpercustomer.isChangesPerWeek() ||
			productlistpercustomer.isRentPriceFrequency()) || (productlistpercustomer.getBillingMethod() == 3 &&
			productlistpercustomer.isInvoiceFreqRelatedRentPrice()))
		{

			List l = productlistpercustomer.getAllChangePerWeekCurrentPrices();

			if(l != null)
			{
				// Two or more per-week prices cannot be reduced to one figure, so the marker is
				// returned before any multiplication.
				if(l.size() > 1) {
					return IGenericPriceColors.MULTIPLE_PRICE;
				}
				else
				{
					if(l.size() == 1)
					{
						gp = (GenericPrice) l.get(0);
						// The price must be a GenericRentPrice for the cast to succeed; the
						// instanceof test then tells whether it is customer specific.
						gpr = (GenericRentPrice) gp;

						isCustomerSpecificPrice = gp instanceof CustomerRentPrice ? true : false;

						rentprice = gpr.getPrice();
						// A customer rent price carries its own coefficient; any other rent price
						// uses the customer's contract coefficient.
						if(isCustomerSpecificPrice){
							contractCoefficient = gpr.getCoefficient();
						}
						else{
							contractCoefficient = productlistpercustomer.getCustomer().getContractCoefficient();
						}
					}
				}
			}
		}
		else
		{
			gp = null;
			gp = productlistpercustomer.getCurrentPrice(2);

			// The cast is done before the null check; a null price casts to null and is skipped by
			// the check below.
			gpr = (GenericRentPrice)gp;
			if (gp != null)
			{
				isCustomerSpecificPrice = gp instanceof CustomerRentPrice ? true : false;
				rentprice = gpr.getPrice();
				if(isCustomerSpecificPrice){
					contractCoefficient = gpr.getCoefficient();
				}
				else{
					contractCoefficient = productlistpercustomer.getCustomer().getContractCoefficient();
				}
			}
		}
	}

	// A rent price of 0 gives null. Otherwise, for example, a price of 2.50 with a coefficient of
	// 1.2 gives 3.0. A coefficient of 0 gives 0.0, not null.
	if (rentprice == 0) {
		return null;
	}
	else {
		return Double.valueOf(rentprice * contractCoefficient);
	}
}


/**
 * Adds up to four cost parts, each only when its flag is exactly 1: wash or sales price, rent
 * price, weight price and cost report price. Each part is net of its discount where it has one.
 */
private double calculateTotalReportingPrice(ProductListPerCustomer prodList) {
	double price = 0;

	 if(prodList.getCostPriceInclWashSalesPrice() == 1) {
	 	price += getSalesWashPrice(prodList);
	 }

	 if(prodList.getCostPriceInclRentPrice() == 1) {
		price += getRentPrice(prodList);
 	}

 	if(prodList.getCostPriceInclWeightPrice() == 1) {
 		// A missing product at this point makes the whole total 0, dropping any wash and rent
 		// amounts already added above.
 		if(prodList.getProduct() == null) return 0;

 		WeighingCategory wc = null;
 		double theoreticalWeightProduct = 0;

 		// The weighing category is taken from the entry's specific category, then from the
 		// product. Only when both are missing is it loaded from the server together with the
 		// theoretical weight.
 		if(prodList.getSpecificWeighingCategory() != null){
 			wc = prodList.getSpecificWeighingCategory();
 		} else if(prodList.getProduct().getWeighingCategory() != null) {
 			wc = prodList.getProduct().getWeighingCategory();
 		} else {
			Product product = ProxyAppServer.getInstance().getProductMgr(dialogInfo).loadWeighingCategoryTheoreticalWeightByProductId(prodList.getProduct().getID());
	 		// The loaded weight is kept separately, because it is used only when the product's own
	 		// theoretical weight is not positive.
	 		wc = product.getWeighingCategory();
	 		theoreticalWeightProduct = product.getTheoreticalWeight();
 		}

 		double thPrice = getTheorethicalPrice(prodList, wc);

		// The price per weighing category is scaled by the product's theoretical weight when
		// positive, otherwise by the loaded weight. That weight stays 0 unless the server path
		// ran, in which case the weight part adds nothing. For example, 1.20 × 0.5 adds 0.60.
		if(prodList.getProduct().getTheoreticalWeight() > 0) thPrice *= prodList.getProduct().getTheoreticalWeight();
		else thPrice *= theoreticalWeightProduct;

		price += thPrice;
 	}

 	// The cost report price is added only when it is present, with no discount.
 	if(prodList != null)
		if(prodList.getCostPriceInclCostReportPrice() == 1)
	 		if(prodList.getActualCostReportPrice() != null)
	 			price +=  prodList.getActualCostReportPrice().getPrice();


	return price;
}

/**
 * Static and stateless. -999.0 means "no price" and gives 0.
 */
private static double getSalesWashPrice(ProductListPerCustomer plpc) {
	if(plpc.getProduct() == null) return 0;
	// Type-of-merchandise 3 uses price type 4 with no discount subtracted.
	if(plpc.getProduct().getTypeOfMerchandise() == 3)
	{
		double price = plpc.getCurrentPriceValue(4);

		if(price == -999.0) return 0;

		// no discount is subtracted here
		return price;
	}

	// Every other type uses wash price type 1 minus discount type 1; for example, 10.0 with a
	// discount of 1.5 gives 8.5.
	double price = plpc.getCurrentPriceValue(1);
	if(price == -999.0) return 0;

	price -= plpc.getCurrentDiscountValue(1);
	return price;
}

private double getRentPrice(ProductListPerCustomer plpc) {
	// Rent price type 2 minus discount type 2. A missing price (-999.0) gives 0 and skips the
	// discount.
	double price = plpc.getCurrentPriceValue(2);
	if(price == -999.0) return 0;

	price -= plpc.getCurrentDiscountValue(2);
	return price;
}

private double getTheorethicalPrice(ProductListPerCustomer plpc, WeighingCategory wc)
{
	// A null weighing category gives 0 without any server call.
	if(wc != null)		{
		WeighingCategoryPerCustomer wcpc = null;

		try	{
				// The customer's category price is looked up for today's date, through the
				// injected contract manager when one is set, or else through one fetched from
				// ProxyAppServer.
				if(contractMgr != null)	{
					wcpc = contractMgr.getWeighingCategoryPerCustomerAndActivePrice(plpc.getCustomer().getID(), wc.getID(), ABSDateUtils.fromDateToLong(new Date(System.currentTimeMillis())));
				} else {
					wcpc = ProxyAppServer.getInstance().getContractMgr(dialogInfo).getWeighingCategoryPerCustomerAndActivePrice(plpc.getCustomer().getID(), wc.getID(), ABSDateUtils.fromDateToLong(new Date(System.currentTimeMillis())));
				}
		}
		catch (Exception ex)
		{
			// Any exception is only logged. wcpc then stays null and the method returns 0, so a
			// failed lookup shows as no weight price.
			ExceptionHandler.handleWithLogOnly(ex, "");
		}
		// An ID of -1L is treated as "no record found", the same as null.
		if(wcpc == null || wcpc.getID() == -1L) return 0;
		// Price type 5 minus discount type 5 gives the net price for the weighing category.
		double price = wcpc.getCurrentPriceValue(5);
		if(price == -999.0) return 0;
		price -= wcpc.getCurrentDiscountValue(5);
		return price;
    }
	return 0;
}
}
