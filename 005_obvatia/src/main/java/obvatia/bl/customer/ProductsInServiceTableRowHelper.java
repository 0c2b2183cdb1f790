/*
 * Turns one ProductListPerCustomer record into a flat row of cell values for a table, and tracks
 * which column id each value has. A row is built in three steps. First, getValueAtColumn fills the
 * fixed columns, ids -1 through 69, in id order. Next, addVariableColumns appends price, discount,
 * net price and on-site inventory cells, chosen by the display flags given to the constructor.
 * Last, the customer ID is appended. The variable column ids are not constants: the constructor
 * computes them once by mapping an empty record with calculateIndexes set, and the getters report
 * them.
 */
package obvatia.bl.customer;

import obvatia.bl.session.IAppServerCache;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.IGenericPriceColors;
import obvatia.util.ITableRowHelper;
import obvatia.util.StringAsNumber;
import obvatia.util.TableRowHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps object ProductListPerCustomer to rows in the table
 */
public class ProductsInServiceTableRowHelper extends TableRowHelper implements ITableRowHelper {

	/**
	 * Id of the last fixed column; it equals IDXPRODACTIVE. The mapping loop stops here, and
	 * variable column ids are counted up from it, so adding a fixed column means raising this
	 * value too.
	 */
	public final static int FIXED_LAST_COLUMN_ID = 69;

	//columns ids
	public final static int idxPLPC_ID = -1;
	/**
	 * Fixed ids start at -1 with idxPLPC_ID, so in a mapped row the value of column id k sits at
	 * list position k + 1; idxProductCode is at position 1.
	 */
	public final static int idxProductCode = 0;
	public final static int idxProductDescription = 1;
	public final static int idxSizeCode = 2;
	public final static int idxSizeDescription = 3;
	public final static int idxFinishingMethodCode = 4;
	public final static int idxFinishingMethodDescription = 5;
	public final static int idxDateActive = 6;
	public final static int idxDateInactive = 7;
	public final static int idxBillingMethod = 8;
	public final static int idxIsCodeUniquely = 9;
	public final static int idxSoilWeight = 10;
	public final static int idxOnSiteInventoryCount = 11;
	public final static int idxChangesPerWeek = 12;
	public final static int idxRentPriceFrequency = 13;
	public final static int idxPercentageAfterDepreciation = 14;
	public final static int idxCleanCount = 15;
	public final static int idxSoilCountMethod = 16;
	public final static int idxSoilBasedDelivery = 17;
	public final static int idxSrcMethod = 18;
	public final static int idxSrcPercentageSoilCount = 19;
	public final static int idxSrcPercentageInventory = 20;
	public final static int idxSrcQuantity = 21;
	public final static int idxSrcFrequency = 22;
	public final static int idxInventoryMinDelivery = 23;
	public final static int idxChargeOverUse = 24;
	public final static int idxMinimumTurnAround = 25;
	public final static int idxMinimumQuantity = 26;
	public final static int idxQtyFreeOfCharge = 27;
	public final static int idxChargeStockRoomInventory = 28;
	public final static int idxCustomCode = 29;
	public final static int idxCustomDescription = 30;
	public final static int idxCustomBundleSize = 31;
	public final static int idxDelayedEvenExchange = 32;
	public final static int idxResidualValueSchemeCode = 33;
	public final static int idxResidualValueSchemeDescription = 34;
	public final static int idxTypeOfMerchandise = 35;
	public final static int idxProductModel = 36;
	public final static int idxProductPack = 37;
	public final static int idxSysUserName =	38;
	public final static int idxTimestamp    =   39;
	public final static int idxInventoryBillingType =   40;
	// WASH PROCESS
	public final static int idxWashProcessCode = 41;
	public final static int idxWashProcessDescription = 42;
	// AUTOMATIC SALES
	public final static int idxAuctomaticSales = 43;
	public final static int idxCustomerRelated = 44;
	public final static int idxAutoReplacementAfterLifetime = 45;
	// SEASON
	public final static int idxSeasonTypeCode = 46;
	public final static int idxSeasonTypeDescription = 47;
	// SPEC PUTUP TYPE
	public final static int idxSpecificPutUpType = 48;
	// Customer
	public final static int idxCustomerNumber = 49;
	public final static int idxCustomerName = 50;
	// Customer currency
	public final static int idxCustomerCurrencyCode = 51;
	public final static int idxCustomerCurrencyNoOfDecimals = 52;
	public final static int idxInventoryInCirculation = 53;
	public final static int idxFixedQuantity = 54;
	public final static int idxStreightEvenExchange = 55;
	public final static int idxDefaultLocation = 56;
	public final static int idxDefaultBusinessUnitCode = 57;
	public final static int IDXCOLOR = 58;
	public final static int IDXFREQUENCY = 59;
	public final static int IDXROUTESTOPCODE = 60;
	public final static int IDXWEEKLYAVG = 61;
	public final static int IDXWEEKLYAVGTYPE = 62;
	public final static int IDXTOTALINCIRCULATION = 63;
	public final static int IDXROUTENUMBER = 64;
	public final static int IDXROUTEDESC = 65;
	public static final int IDXDEPOTCODE = 66;
	public static final int IDXDEPOTDESC = 67;
	
	/**
	 * These last two fixed ids close the range that mapObjectToRow walks; any id above 69 here
	 * would fall into the variable columns' numbering.
	 */
	public final static int IDXSERVICEQUANTITY = 68;
	public final static int IDXPRODACTIVE = 69;
	
	/**
	 * Starts at FIXED_LAST_COLUMN_ID and is raised by one for each variable column added while
	 * indexes are being calculated, so after construction it holds the highest column id in a row,
	 * excluding the trailing customer ID.
	 */
	private int lastColumnID;//last column ID, grows while the variable columns are indexed

	//dynamic column ids defined based on the list of price periods of the product in service
	private int idxCurrentPriceRent;
	/**
	 * Only the ids of columns enabled by the display flags are assigned; the rest keep the int
	 * default 0.
	 */
	private int idxCurrentPriceWash;
	private int idxCurrentPriceReplacement;
	private int idxCurrentPriceSales;
	private int idxCurrentPriceDiscountRent;
	private int idxCurrentPriceDiscountWash;
	private int idxNetPriceRent;
	private int idxNetPriceWash;
	private int idxNetPriceReplacement;
	private int idxNetPriceSales;
	private int idxOnSiteInventory;

	/**
	 * Language passed to the getDescription calls for product, size, finishing method, wash
	 * process and season type.
	 */
	private Language crtLanguage;
	private boolean recordOnSiteInventory;
	private boolean ssCOGEnabled;
	/**
	 * Passed with a price type code to isPriceApplicable, which decides whether a price or
	 * discount cell holds a value or the not-applicable marker.
	 */
	private boolean hasUnderUse;
	private boolean displayPrices;
	private boolean displayDiscounts;
	private IAppServerCache appServerCache;
	
	/**
	 * All flags are fixed for the life of the helper, so every row it builds has the same column
	 * layout.
	 */
	public ProductsInServiceTableRowHelper(IAppServerCache appServerCache, Language crtLanguage, boolean hasUnderUse, boolean recordOnSiteInventory, boolean ssCOGEnabled, boolean displayPrices, boolean displayDiscounts) {
		this.crtLanguage = crtLanguage;
		this.hasUnderUse = hasUnderUse;
		this.ssCOGEnabled = ssCOGEnabled;
		this.displayPrices = displayPrices;
		this.displayDiscounts = displayDiscounts;
		this.recordOnSiteInventory = recordOnSiteInventory;
		this.appServerCache = appServerCache;
		// The fields must be set before initIdexes runs, because index calculation reads the
		// display flags. Mapping the empty record also reaches the system user lookup, which may
		// go through appServerCache.
		this.lastColumnID = FIXED_LAST_COLUMN_ID;
		initIdexes();
	}

	/**
	 * Maps a fresh, empty ProductListPerCustomer only for its side effect of assigning the
	 * variable column ids; the row produced is discarded.
	 */
	private void initIdexes(){
		mapObjectToRow(new ProductListPerCustomer(), true);
	}

	/**
	 * Builds a display row without touching the stored column ids.
	 */
	@Override
	public ArrayList mapObjectToRow(Object obj) {
		return mapObjectToRow(obj, false);
	}
	
	/**
	 * Expects a ProductListPerCustomer; any other type fails the cast with ClassCastException.
	 * With calculateIndexes set, it also reassigns lastColumnID and the variable ids.
	 */
	public ArrayList mapObjectToRow(Object obj, boolean calculateIndexes) {
		ProductListPerCustomer prodListPerCustomer = (ProductListPerCustomer) obj;
		// Capacity is only a starting size. A row holds 71 fixed cells, up to 11 variable cells
		// and the customer ID, and the list grows as needed.
		ArrayList row = new ArrayList(82);
		//fixed part of the columns
		for (int i = idxPLPC_ID; i <= FIXED_LAST_COLUMN_ID; i++){
			// Cells must be added in ascending id order, since a cell's list position is derived
			// from its id.
			row.add(getValueAtColumn(prodListPerCustomer, i));
		}
		//variable part of the columns
		addVariableColumns(row, prodListPerCustomer, calculateIndexes);

		// Appended after the variable columns, so its position depends on the flags. It sits at
		// list position lastColumnID + 2: with no variable columns that is 69 + 2 = 71. It has no
		// column id of its own.
		addCustomerID(row, prodListPerCustomer);
		return row;
	}

	/**
	 * Boxes the customer ID as a Long, so the last cell of every row is a Long.
	 */
	private void addCustomerID(ArrayList row, ProductListPerCustomer prodListPerCustomer){
		row.add(Long.valueOf(prodListPerCustomer.getCustomerID()));
	}
	
	/**
	 * Maps the object ProductListPerCustomer to an
	 * object from the given column index
	 */
	public Object getValueAtColumn(ProductListPerCustomer prodListPerCustomer, int columnIndex) {
		// Any id outside -1..69 reaches the default branch and yields null.
		switch(columnIndex) {
			case idxPLPC_ID:
				return prodListPerCustomer.getID();
			case idxProductCode:
				// Code cells are wrapped in StringAsNumber, while the matching description cells
				// stay plain strings from getDescription in the current language; a missing
				// product gives null for both.
				return prodListPerCustomer.getDTOProduct() == null ? null : 
					new StringAsNumber(prodListPerCustomer.getDTOProduct().getCode());
			case idxProductDescription: 
				return prodListPerCustomer.getDTOProduct() == null ? null : 
					prodListPerCustomer.getDTOProduct().getDescription(crtLanguage);
			case idxSizeCode: 
				return prodListPerCustomer.getDTOSizeDefinition()  == null ? null : 
					new StringAsNumber(prodListPerCustomer.getDTOSizeDefinition().getCode());
			case idxSizeDescription: 
				return prodListPerCustomer.getDTOSizeDefinition() == null ? null : 
					prodListPerCustomer.getDTOSizeDefinition().getDescription(crtLanguage);
			case idxFinishingMethodCode: 
				return prodListPerCustomer.getDTOFinMethod() == null ? null : 
					new StringAsNumber(prodListPerCustomer.getDTOFinMethod().getCode());
			case idxFinishingMethodDescription: 
				return prodListPerCustomer.getDTOFinMethod() == null ? null : 
					prodListPerCustomer.getDTOFinMethod().getDescription(crtLanguage);
			case idxDateActive: 
				return prodListPerCustomer.getDateActive(); 
			case idxDateInactive: 
				return prodListPerCustomer.getDateInactive();
			case idxBillingMethod: 
				return prodListPerCustomer.getBillingMethod(); 
			case idxIsCodeUniquely: 
				return prodListPerCustomer.isCodeUniquely(); 
			case idxSoilWeight: 
				return prodListPerCustomer.getSoilWeight(); 
			case idxOnSiteInventoryCount: 
				return prodListPerCustomer.isOnSiteInventoryCount(); 
			case idxChangesPerWeek:
				return prodListPerCustomer.isChangesPerWeek(); 
			case idxRentPriceFrequency: 
				return prodListPerCustomer.isRentPriceFrequency();
			case idxPercentageAfterDepreciation: 
				return Double.valueOf(prodListPerCustomer.getPercentageAfterDepreciation());
			case idxCleanCount: 
				return prodListPerCustomer.isCleanCount(); 
			case idxSoilCountMethod: 
				return prodListPerCustomer.getSoilCountMethod(); 
			case idxSoilBasedDelivery: 
				return prodListPerCustomer.isSoilBasedDelivery(); 
			case idxSrcMethod:
				return prodListPerCustomer.getSrcMethod(); 
			case idxSrcPercentageSoilCount: 
				return prodListPerCustomer.getSrcPercentageSoilCount(); 
			case idxSrcPercentageInventory: 
				return prodListPerCustomer.getSrcPercentageInventory();
			case idxSrcQuantity: 
				return prodListPerCustomer.getSrcQuantity();
			case idxSrcFrequency: 
				return prodListPerCustomer.getSrcFrequency();
			case idxInventoryMinDelivery: 
				return prodListPerCustomer.getInventoryMinDelivery(); 
			case idxChargeOverUse: 
				return prodListPerCustomer.isChargeOverUse(); 
			case idxMinimumTurnAround: 
				return prodListPerCustomer.getMinimumTurnAround(); 
			case idxMinimumQuantity: 
				return prodListPerCustomer.getMinimumQuantity();
			case idxQtyFreeOfCharge: 
				return prodListPerCustomer.getQtyFreeOfCharge(); 
			case idxChargeStockRoomInventory:
				return prodListPerCustomer.isChargeStockRoomInventory(); 
			case idxCustomCode: 
				// Unlike the other code columns, the custom code is wrapped without a null test on
				// the record value.
				return new StringAsNumber(prodListPerCustomer.getCustomCode());
			case idxCustomDescription: 
				return prodListPerCustomer.getCustomDescription();
			case idxCustomBundleSize: 
				return prodListPerCustomer.getCustomBundleSize(); 
			case idxDelayedEvenExchange: 
				return prodListPerCustomer.getDelayedEvenExchange();
			case idxResidualValueSchemeCode: 
				return prodListPerCustomer.getDTOResidualValueScheme() == null ? null : 
					new StringAsNumber(prodListPerCustomer.getDTOResidualValueScheme().getCode());
			case idxResidualValueSchemeDescription: 
				return prodListPerCustomer.getDTOResidualValueScheme() == null ? null : 
					prodListPerCustomer.getDTOResidualValueScheme().getDescription();
			case idxTypeOfMerchandise:
				// With no product, this column reports 1, model and pack report FALSE, and the
				// code and description columns above report null.
				return prodListPerCustomer.getDTOProduct() == null ? Integer.valueOf(1) :
					Integer.valueOf(prodListPerCustomer.getDTOProduct().getTypeOfMerchandise()); 
			case idxProductModel:
				return prodListPerCustomer.getDTOProduct() == null ? Boolean.FALSE : // Default as no-model
					Boolean.valueOf(prodListPerCustomer.getDTOProduct().isModel()); 
			case idxProductPack:
				return prodListPerCustomer.getDTOProduct() == null ? Boolean.FALSE : // Default as no-pack
					Boolean.valueOf(prodListPerCustomer.getDTOProduct().isPack());
			case idxSysUserName:
				//Attention: system user ID may not be initialized! (when adding a new product in service!)
				if (ProxyAppServer.isFromClient()) {
					// On the client side the name is fetched through the ProxyAppServer singleton;
					// elsewhere the server cache given to the constructor answers. The system user
					// ID may not yet be set for a product being added.
					return ProxyAppServer.getInstance().getSysUserName(prodListPerCustomer.getSystemUserID());
				} else {
					return appServerCache.getSysUserName(prodListPerCustomer.getSystemUserID());
				}
			case idxTimestamp:
				return prodListPerCustomer.getTimestamp();
			case idxInventoryBillingType:
				return prodListPerCustomer.getInventoryBillingType();
			case idxWashProcessCode:
				return prodListPerCustomer.getWashProcess() == null ? null : prodListPerCustomer.getWashProcess().getCode();
			case idxWashProcessDescription:
				return prodListPerCustomer.getWashProcess() == null ? null : prodListPerCustomer.getWashProcess().getDescription(crtLanguage);
			case idxAuctomaticSales: 
				return Boolean.valueOf(prodListPerCustomer.isAutomaticSales());
			case idxCustomerRelated: 				
				return Boolean.valueOf(prodListPerCustomer.isCustomerRelated());
			case idxAutoReplacementAfterLifetime: 
				return Boolean.valueOf(prodListPerCustomer.isAutoReplAfterLifeTime());
			case idxSeasonTypeCode:
				return prodListPerCustomer.getSeasonType() == null ? null : prodListPerCustomer.getSeasonType().getCode();
			case idxSeasonTypeDescription:
				return prodListPerCustomer.getSeasonType() == null ? null : prodListPerCustomer.getSeasonType().getDescription(crtLanguage);
			case idxSpecificPutUpType: 
				return prodListPerCustomer.getSpecificPutUpType();
			case idxCustomerNumber: 
				// A missing customer gives number 0 rather than null, while name and currency
				// columns give null.
				return prodListPerCustomer.getDTOCustomer() == null ? Long.valueOf(0) :
					Long.valueOf(prodListPerCustomer.getDTOCustomer().getNumber()); 
			case idxCustomerName: 
				return prodListPerCustomer.getDTOCustomer() == null ? null : 
					prodListPerCustomer.getDTOCustomer().getName(); 
			case idxCustomerCurrencyCode: 
				return prodListPerCustomer.getDTOCustomer() == null ? null : 
					prodListPerCustomer.getDTOCustomer().getCurrency().getCode(); 
			case idxCustomerCurrencyNoOfDecimals: 
				return prodListPerCustomer.getDTOCustomer() == null ? null : 
					Integer.valueOf(prodListPerCustomer.getDTOCustomer().getCurrency().getDecimals());
			case idxInventoryInCirculation:
				return prodListPerCustomer.getInventoryInCirc(); 
			case idxFixedQuantity:
				// A fixed quantity of -999 is shown as an empty cell (null); any other value is
				// boxed as an Integer.
				return prodListPerCustomer.getFixedQuantity() == -999 ? null : 
					Integer.valueOf(prodListPerCustomer.getFixedQuantity());
			case idxStreightEvenExchange: 
				return prodListPerCustomer.isStraightEvenExchange();	
			case idxDefaultLocation: 
				return prodListPerCustomer.getLocation();	
			case idxDefaultBusinessUnitCode:
				// A missing customer gives an empty string here, and the next two columns likewise
				// fall back to empty text when product color or service data is absent.
				return prodListPerCustomer.getDTOCustomer() == null ? "" : prodListPerCustomer.getDTOCustomer().getDefaultBUcode(); 
			case IDXCOLOR:
				return prodListPerCustomer.getDTOProduct() != null && prodListPerCustomer.getDTOProduct().getDTOColor() != null ? prodListPerCustomer.getDTOProduct().getDTOColor().getDescription() : "";
			case IDXFREQUENCY:
				// Falls back to the string "1" when there is no products-in-service data or it has
				// no delivery scheme frequency.
				return prodListPerCustomer.getDtoProductsInService() != null && prodListPerCustomer.getDtoProductsInService().getDeliverySchemeFrequency() != null ? prodListPerCustomer.getDtoProductsInService().getDeliverySchemeFrequency() : "1";
			case IDXROUTESTOPCODE:
				return prodListPerCustomer.getDtoProductsInService() != null ? prodListPerCustomer.getDtoProductsInService().getStopCodeDesc() : "";
			case IDXWEEKLYAVG:
				return prodListPerCustomer.getDtoProductsInService() != null ? prodListPerCustomer.getDtoProductsInService().getWeeklyRevenue() : "";
			case IDXWEEKLYAVGTYPE:
				return prodListPerCustomer.getDtoProductsInService() != null ? prodListPerCustomer.getDtoProductsInService().getWeeklyRevenueTypeDesc() : "";
			case IDXTOTALINCIRCULATION:
				return prodListPerCustomer.getTotalInCirculation();
			case IDXROUTENUMBER: 
				return prodListPerCustomer.getRouteNumber();
			case IDXROUTEDESC:
				return prodListPerCustomer.getRouteDesc();
			case IDXDEPOTCODE:
				return prodListPerCustomer.getDepotCode();
			case IDXDEPOTDESC:
				return prodListPerCustomer.getDepotDesc();
			case IDXSERVICEQUANTITY:
				// A service quantity of -1 is shown as an empty cell; any other value is boxed.
				return prodListPerCustomer.getServiceQty() == -1 ? null : Integer.valueOf(prodListPerCustomer.getServiceQty());
			case IDXPRODACTIVE:
				return prodListPerCustomer.isProductActive();
			// Leaves the switch so the method ends with the null return below.
			default:
				break;
		}
		return null;	
	}

	/**
	 * Adds the values of the variable columns: current prices, discounts,
	 * net prices and on site inventory, depending on the display settings.
	 * When calculateIndexes is set, the column indexes are computed as well.
	 *
	 * @param row
	 * @param prodListPerCustomer
	 * @param calculateIndexes
	 */
	private void addVariableColumns(ArrayList row, ProductListPerCustomer prodListPerCustomer, boolean calculateIndexes) {
		//current price related columns
		if (calculateIndexes) {
			// Restarting from the fixed last id each time makes repeated index calculation give
			// the same ids instead of counting on from the previous run.
			lastColumnID = FIXED_LAST_COLUMN_ID;
		}

		if(displayPrices){
	
			//rent
			boolean isOK = false;
			// Price type 2 is the rent price, per the comment above; the codes 1, 3 and 4 below
			// are wash, replacement and sales.
			if(prodListPerCustomer.isPriceApplicable(2, hasUnderUse, ssCOGEnabled))
				isOK = true;
			if(isOK){
				// For billing method 1 with changes-per-week or rent-price-frequency set, or
				// billing method 3 with an invoice-frequency-related rent price, the cell comes
				// from the list of change-per-week current prices; otherwise the single current
				// rent price is used.
				if (( prodListPerCustomer.getBillingMethod() == 1
						&&
						(prodListPerCustomer.isChangesPerWeek()
						||
						prodListPerCustomer.isRentPriceFrequency()
						))
						||
						(prodListPerCustomer.getBillingMethod() == 3
								&&
								prodListPerCustomer.isInvoiceFreqRelatedRentPrice()
								)
						)    {
					List allPrices = prodListPerCustomer.getAllChangePerWeekCurrentPrices();
					if(allPrices != null && !allPrices.isEmpty()){
						// One price in the list is shown as is, two or more collapse into the
						// MULTIPLE_PRICE marker, and a null or empty list leaves the cell null.
						row.add(allPrices.size() == 1 ? allPrices.get(0) : IGenericPriceColors.MULTIPLE_PRICE);
					}else{
						row.add(null);
					}
				}else{
					row.add(prodListPerCustomer.getCurrentPrice(2));
				}
			}else{
				// An inapplicable price still adds a cell, holding the NOT_APPLICABLE_PPRICE
				// marker, so the column count never depends on the record.
				row.add(IGenericPriceColors.NOT_APPLICABLE_PPRICE);
			}
			// Each id is taken right after its cell is added. With all flags on, the ids run rent
			// 70, wash 71, replacement 72, sales 73, discount rent 74, discount wash 75, net rent
			// 76, net wash 77, net replacement 78, net sales 79, on-site inventory 80.
			if(calculateIndexes)
				idxCurrentPriceRent = ++lastColumnID;

			//wash
			if(prodListPerCustomer.isPriceApplicable(1, hasUnderUse, ssCOGEnabled))
				row.add(prodListPerCustomer.getCurrentPrice(1));
			else
				row.add(IGenericPriceColors.NOT_APPLICABLE_PPRICE);
			// The wash cell follows rent, so its id is one above idxCurrentPriceRent whenever
			// prices are displayed.
			if(calculateIndexes)
				idxCurrentPriceWash = ++lastColumnID;

			//replacement
			if(prodListPerCustomer.isPriceApplicable(3, hasUnderUse, ssCOGEnabled))
				row.add(prodListPerCustomer.getCurrentPrice(3));
			else
				row.add(IGenericPriceColors.NOT_APPLICABLE_PPRICE);
			if(calculateIndexes)
				idxCurrentPriceReplacement = ++lastColumnID;

			//sales
			if(prodListPerCustomer.isPriceApplicable(4, hasUnderUse, ssCOGEnabled))
				row.add(prodListPerCustomer.getCurrentPrice(4));
			else
				row.add(IGenericPriceColors.NOT_APPLICABLE_PPRICE);
			if(calculateIndexes)
				idxCurrentPriceSales = ++lastColumnID;
		}
			
		//discounts
		if(displayDiscounts){
			//discount rent
			if(prodListPerCustomer.isPriceApplicable(2, hasUnderUse, ssCOGEnabled))
				row.add(prodListPerCustomer.getCurrentDiscount(2));
			else
				row.add(IGenericPriceColors.NOT_APPLICABLE_PPRICE);
			if(calculateIndexes)
				idxCurrentPriceDiscountRent = ++lastColumnID;

			//discount wash
			if(prodListPerCustomer.isPriceApplicable(1, hasUnderUse, ssCOGEnabled))
				row.add(prodListPerCustomer.getCurrentDiscount(1));
			else
				row.add(IGenericPriceColors.NOT_APPLICABLE_PPRICE);
			if(calculateIndexes)
				idxCurrentPriceDiscountWash = ++lastColumnID;
		}
		
		//net price = price - discount		
		if(displayDiscounts && displayPrices){
			// Net price columns exist only when both prices and discounts are displayed, and each
			// is computed from the current price and discount of one price type.
			row.add(GenericPrice.calculateNetPrice(
					prodListPerCustomer.getCurrentPrice(2), 
					prodListPerCustomer.getCurrentDiscount(2)));
			if(calculateIndexes)
				idxNetPriceRent = ++lastColumnID;
	
			row.add(GenericPrice.calculateNetPrice(
					prodListPerCustomer.getCurrentPrice(1), 
					prodListPerCustomer.getCurrentDiscount(1)));
			if(calculateIndexes)
				idxNetPriceWash = ++lastColumnID;
	
			// Replacement and sales have no discount column, so null is passed as their discount.
			row.add(GenericPrice.calculateNetPrice(
					prodListPerCustomer.getCurrentPrice(3),
					null));
			if(calculateIndexes)
				idxNetPriceReplacement = ++lastColumnID;
	
			row.add(GenericPrice.calculateNetPrice(
					prodListPerCustomer.getCurrentPrice(4),
					null));
			if(calculateIndexes)
				idxNetPriceSales = ++lastColumnID;
		}
		
		// Adds the on-site inventory count as an Integer. It is the last variable column, so when
		// enabled its id equals lastColumnID.
		if(recordOnSiteInventory){
			row.add(Integer.valueOf(prodListPerCustomer.getOnSiteInventory()));
			if(calculateIndexes)
				idxOnSiteInventory = ++lastColumnID;
		}
	}

	/**
	 * @return the idxCurrentPriceRent
	 */
	public int getIdxCurrentPriceRent() {
		// Like the other variable id getters, returns 0 if the matching column was not enabled at
		// construction.
		return idxCurrentPriceRent;
	}

	/**
	 * @return the idxCurrentPriceWash
	 */
	public int getIdxCurrentPriceWash() {
		return idxCurrentPriceWash;
	}

	/**
	 * @return the idxCurrentPriceReplacement
	 */
	public int getIdxCurrentPriceReplacement() {
		return idxCurrentPriceReplacement;
	}

	/**
	 * @return the idxCurrentPriceSales
	 */
	public int getIdxCurrentPriceSales() {
		return idxCurrentPriceSales;
	}

	/**
	 * @return the idxCurrentPriceDiscountRent
	 */
	public int getIdxCurrentPriceDiscountRent() {
		return idxCurrentPriceDiscountRent;
	}

	/**
	 * @return the idxCurrentPriceDiscountWash
	 */
	public int getIdxCurrentPriceDiscountWash() {
		return idxCurrentPriceDiscountWash;
	}

	/**
	 * @return the idxNetPriceRent
	 */
	public int getIdxNetPriceRent() {
		return idxNetPriceRent;
	}

	/**
	 * @return the idxNetPriceWash
	 */
	public int getIdxNetPriceWash() {
		return idxNetPriceWash;
	}

	/**
	 * @return the idxNetPriceReplacement
	 */
	public int getIdxNetPriceReplacement() {
		return idxNetPriceReplacement;
	}

	/**
	 * @return the idxNetPriceSales
	 */
	public int getIdxNetPriceSales() {
		return idxNetPriceSales;
	}

	/**
	 * @return the idxOnSiteInventory
	 */
	public int getIdxOnSiteInventory() {
		return idxOnSiteInventory;
	}

	/**
	 * Highest column id in a row after the variable columns were indexed: 69 with no optional
	 * columns, 80 with all enabled.
	 */
	public int getLAST_COLUMN_ID() {
		return lastColumnID;
	}

	/**
	 * Together with isDisplayDiscounts, tells which of the variable id getters hold assigned ids.
	 */
	public boolean isDisplayPrices() {
		return displayPrices;
	}

	public boolean isDisplayDiscounts() {
		return displayDiscounts;
	}

	

	
}
