package obvatia.dal.customer;
import obvatia.bl.customer.CustomerService;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.scan.ScanService;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.dal.billing.bm6.PDPLPCBM6;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.garment.PDPhaseOutWearerInventory;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDStockRoom;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {

	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

     /**
      * Rows join DAY on DAY_ID, so a delivery day whose DAY_ID has no DAY row is not returned.
      * DAYNUMBER comes from DAY, not from PRODUCTDELIVERYDAY.
      */
     private static final String LOAD_DELIVERYDAYS = "select "+
                                                     "PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID,"+
                                                     "PRODUCTDELIVERYDAY.DAY_ID,"+
 	                                                  "DAY.DAYNUMBER,"+
 	                                                  "PRODUCTDELIVERYDAY.DELIVERYTYPE,"+
                                                     "PRODUCTDELIVERYDAY.SYSTEMUSER_ID,"+
                                                     "PRODUCTDELIVERYDAY.TIMESTAMP "+
                                                     " from PRODUCTDELIVERYDAY, DAY " +
                                                     "where PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID = ? and PRODUCTDELIVERYDAY.DAY_ID = DAY.DAY_ID";

     /**
      * getParams(5) must match the five listed columns. Adding or removing a column without
      * changing the count breaks the insert.
      */
     private static final String ADD_DELIVERYDAY    = "insert into PRODUCTDELIVERYDAY( " +
     			                                             "PRODUCTLISTPERCUSTOMER_ID, " +
                                                       	 "DAY_ID, " +
                                                       	 "DELIVERYTYPE, " +
                                                       	 "SYSTEMUSER_ID, " +
                                                       	 "TIMESTAMP) " +
                                                       	 "values ("+ getParams(5) +")";

     /**
      * Clears every delivery day of one product list entry, whatever the day or delivery type.
      */
     private static final String REMOVEALL_DELIVERYDAYS = "delete from PRODUCTDELIVERYDAY  " +
     		                                               "where PRODUCTLISTPERCUSTOMER_ID = ? ";

     /**
      * Removes one delivery day only when day and delivery type both match, so the same day with
      * another type stays.
      */
     private static final String REMOVE_DELIVERYDAYS    = "delete from PRODUCTDELIVERYDAY  " +
     	                                                   "where PRODUCTLISTPERCUSTOMER_ID = ? and DAY_ID = ? and DELIVERYTYPE = ?";


	/**
	 * Expected column count for this entity. It must change whenever a mapped column is added or
	 * dropped.
	 */
	private static final int    NO_OF_COLUMNS                                         = 149;
	private static final String EMPTY_STRING                                          = "";
	private static final String NEW_LINE                                              = "\n";
	private static final String MAX                                                   = "Max";


    public static final String CREATE_WEEKLY_USAGE = "createWeeklyUsage";
    public static final String STORE_WEEKLY_USAGE  = "storeWeeklyUsage";



	private ScanService scanService;
	private PDProduct pdProduct;
	private PDProductGroup pdProductGroup;
	private PDSizeDefinition pdSizeDefinition;
	private PDFinishingMethod pdFinishingMethod;
	private PDCustomer pdCustomer;
	/**
	 * Shares the PDStandardDeliveryLine type with pdStandardDeliveryLine, so both fields hold the
	 * same kind of delegate.
	 */
	private PDStandardDeliveryLine pdStandardDeliveryHistory;
	private PDRentalQuantityAdjustment pdRentQtyAdj;
	private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	private PDProductConversionLine pdProductConversionLine;
	private PDProductSize pdProductSize;
	private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private PDStockRoom pdStockRoom;
	private PDCustomerReissuePrice pdCustomerReissuePrice;
	private PDCustomerCostReportPrice pdCustomerReportPrice;
	private PDAutoSoilQuantity pdAutoSoilQuantity;
	private PDDeliveryVariations pdDeliveryVariations;
	private PDStandardDeliveryLine pdStandardDeliveryLine;
	private PDPLPCBudgetProtection pdPLPCBudgetProtection;
	private PDSeason pdSeason;
	private PDPLPCExtraInfo pdPLPCExtraInfo;
	private CustomerService customerService;
	private PDLabelLayout pdLabelLayout;
	private PDPLPCBM6 pdPLPCbm6;
	private PDPhaseOutWearerInventory pdPhaseOutWearerInventory;
	private PDQualityGrade pdQualityGrade;

     private PDDialogFlexFieldHelper<ProductListPerCustomer> dialogFlexFieldPDHelper;

	private PDUniqueItem pdUniqueItem;

	/**
	 * Result codes of a BM6 recalculation. Zero is success, and each other code names the step
	 * that failed.
	 */
	public enum BM6RecalculationMessage{

		SUCCESS_BM6RECALC(0),
		ERRBM6_RECALCFIXEDBILLINGQTY(1),
		ERRBM6_RECALCCIRCINV(2),
		ERRBM6_RECALCSTDDELIVERYQTY(3),
		ERRBM6_CREATEDELIVERYVARIATION(4);

		private int value;
		private BM6RecalculationMessage(int value) {
			this.value=value;
		}

		/**
		 * Maps the code to a text. An unknown code falls to the default and reads as success, so a
		 * new constant needs its own case here.
		 */
		public String returnedMessage(){

			String retMessage = EMPTY_STRING;

			switch (value) {
			case 0: retMessage="Success BM6Recalculate"; break;
			case 1: retMessage="Error BM6RecalculateFixedBillingQty"; break;
			case 2: retMessage="Error BM6RecalculateCircInv"; break;
			case 3: retMessage="Error BM6RecalculateStdDeliveryQty"; break;
			case 4: retMessage="Error BM6CreateDeliveryVariation"; break;
			default:retMessage="Success BM6Recalculate"; break;
			}

			return retMessage;
		}
	}

}
