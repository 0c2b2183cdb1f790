/*
 * Builds and runs the product search behind a dynamic search field. Selection criteria and method
 * arguments become one SQL statement over PRODUCT with optional joins, and its rows become Product
 * objects, or a single row count when the criteria ask for one. dynamicGetCollectionForSearchField
 * first pulls the named filter conditions out of the SelectionCriteria with calculateFilterValue.
 * It then lets PersistenceDelegateHelper build a where clause from the conditions that are left,
 * passing itself as the IDynamicSqlHelper whose getDBColumnByProperty and getDBColumnNameByIndex
 * map property names and column positions to SQL. Each optional condition is appended to the SQL
 * text and later bound in the same order, so the text-building and binding sections must change
 * together. System settings and modules decide whether the supplier-product, sales-only and
 * lot-number columns appear, and the row reader checks the same switches to keep its column index
 * in step.
 */
package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductRanking;
import obvatia.bl.product.SizeType;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.IDynamicSqlHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.PersistenceDelegateHelper;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dto.issueworkordersinbatch.DTOWorkOrderProductSelectionFilter;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each requester its own instance, so the PersistenceDelegateHelper state
 * set during a search, such as the additional-column overrides, belongs to that instance alone.
 */
@Service
@Scope("prototype")
public class ProductTablePDHelper implements IDynamicSqlHelper, MethodObject{

	  /* DBColumnName by index column. Index column should correspond to the column index returned from dynamicGetCollectionForSearchField. */
	  @Override
	  public String getDBColumnNameByIndex(int columnPos)
	  {
		// Positions follow the 13-entry visible-column array used in
		// dynamicGetCollectionForSearchField. Position 10 has no column and, like any unknown
		// position, falls through to the empty string.
		switch(columnPos) {
		case 0: return "PRODUCT.CODE";
		// Description columns are language-dependent subselects built with the session language's
		// ID, so the same index gives different SQL for different session languages.
		case 1: return PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()));
		case 2: return "PRODUCT.MODEL";
		case 3: return PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR", String.valueOf(getSession().getCurrentLanguage().getID()));
		case 4: return PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC", String.valueOf(getSession().getCurrentLanguage().getID()));
		case 5: return "PRODUCT.TYPEOFMERCHANDISE";
		case 6: return "PG.CODE";
		// This subselect carries a placeholder for the customer. When column 7 is visible,
		// customerID is bound at position 1, ahead of every where-clause value, because the column
		// list comes before FROM. The subselect refers to the PG alias joined in the main query
		// and keeps only the first matching row.
		case 7: return "(select BU.CODE from CUSTOMERACTIVITIES, BUSINESSUNIT BU where CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID and  PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID"
				+" and  CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID and  CUSTOMERACTIVITIES.CUSTOMER_ID = ? and ROWNUM = 1)"; 
		// Supplier-product columns exist only when ALLOWSUPPLPRODUCTSEARCH is 1, because only then
		// are the PSP and SP joins added. Otherwise the position gives an empty string.
		case 8: return getSSAllowSupplProductSearch() == 1 ? "SP.SUPPLIERPRODUCTCODE" : "";
		case 9: return getSSAllowSupplProductSearch() == 1 ? "SP.SUPPLIERPRODUCTDESCRIPTION" : "";
		// Ranking and priority come from the left-joined PRODUCTRANKING alias PR, so products
		// without a ranking give nulls here.
		case 11: return "PR.RANKING";
		case 12: return "PR.PRIORITY";
		default: return "";
		}
	  }
	  
	  /**
	   * Reads the ALLOWSUPPLPRODUCTSEARCH integer setting again on every call. If the read throws,
	   * the error is only logged and -1 is returned. Callers treat -1 like any value other than 1,
	   * so the supplier joins, columns and grouping are all left out.
	   */
	  private int getSSAllowSupplProductSearch(){
		  int ssAllowSupplProductSearch = -1;
		  try {
			  ssAllowSupplProductSearch = systemSettingsAndModulesMgr.getIntSettingValue("ALLOWSUPPLPRODUCTSEARCH");
		  } catch (Exception e) {
			  ExceptionHandlerServer.handleWithLogOnly(e, "");
		  }
		  return ssAllowSupplProductSearch;
	  }
	  /**
	   * Handles the dynamic-SQL work for this class: the generic where clause, the visible-column
	   * flags, binding of criteria values and the additional-column overrides.
	   */
	  PersistenceDelegateHelper persistenceDelegateHelper;

	  public ProductTablePDHelper()
	  {
	    // The helper is keyed by this class, the same value passed later when the
	    // additional-column overrides are set.
	    persistenceDelegateHelper = new PersistenceDelegateHelper(getClass());
	  }

	  /**
	   * Source of the integer settings and of the ORS and catalogue-sales module checks that shape
	   * the SELECT list, the grouping and the row reader.
	   */
	  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	  /**
	   * Fetched from the application context when the instance is created. It is used only to turn
	   * work-order status codes into status IDs for binding.
	   */
	  private AppServerCache appServerCache = Main.getBean(AppServerCache.class);

	  /**
	   * Returns Product objects for one page of matches, or a one-element list holding the match
	   * count. A value of -1 switches off the productGroupID, processedBUID and invoicedBUID
	   * filters and most customerID tests. productType 80 or 77 restricts PRODUCT.MODEL.
	   * orderByCondition 2 sorts by long description, 0 by description and anything else by code.
	   * alsoNotExisting adds PRODUCT_LINK codes that have no PRODUCT row.
	   */
	  public ArrayList dynamicGetCollectionForSearchField(SelectionCriteria sc, long processedBUID, long customerID, long invoicedBUID, long productGroupID, int productType, int orderByCondition, ArrayList allowedTypesOfMerchandize, ArrayList allowedSoilMethods, boolean alsoNotExisting) throws ServerArchipelException
	  {
	    // The connection belongs to the current transaction and is not closed here. The finally
	    // block closes only statements and result sets.
	    Connection con = Transaction.getConnection();

	    PreparedStatement stmt = null;
	    PreparedStatement stmt1 = null;
	    ResultSet rs = null;
	    ResultSet rs1 = null;
	    ArrayList al = null;
	    // Today's date without a time part. It is bound for residential rent periods, active
	    // customer product lists and price list end dates.
	    Date today = Date.valueOf(LocalDate.now());
	    Object filter = null;

	    // Current business unit of the session. It is bound in several business-unit filters and
	    // in the internally processed customer-number filter.
	    long currentBuID = getSession().getCurrentBusinessUnit().getID();

	    long languageID = getSession().getCurrentLanguage().getID();
	    // Every filter starts at a value that means "not requested" (-1, false, null or an empty
	    // string) and keeps it unless the criteria carry a condition with that name.
	    long filterForProductSupplierID = -1L;
	    boolean searchForActiveOnStockProduct = false;
	    Date filterForCustomerDateActive = null;
	    Date filterForCustomerDateInactive = null;
	    boolean searchForRecordPassiveStock = false;
	    long filterForResidentialRent = -1L;
	    int filterForPackType = -1;

	    int filterForSterileOnORPacks = -1;
	    boolean filterForORSCleanRoom = false;

	    boolean filterForMultiPlantSettings = false;
	    boolean searchWithoutProductGroups = false;
	    boolean filterInternalProcessingCurrentBU = false;
	    boolean filterProcessedOrInternallyProcessedByBU = false;
	    boolean searchForUniquePoolItems = false;
	    long filterForSalesOnly = -1L;
	    boolean searchForActivePLPC = false;

	    long filterForInternalBusinessUnitId = -1L;
	    long filterForProcessingBusinessUnitId = -1L;

	    long SDISupplierID = -1L;
	    long stockroomID = -1L;

	    long filterForPLPCustomerID = -1L;
	    boolean filterForUniqueBundle = false;
	    long excludeConversionOfCustomerID = -1L;
	    String productGroups = null;
	    List<Long> productGroupIDs = null;

	    long filterForProductPrefferedSupplierID = -1L;
	    long filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = -1L;
	    long filterForDefaultOrProcessingOrInvoiceingBusinessUnitId = -1L;

	    boolean filterForProdSizeAggSupplProdSize = false;
	    long filterForSupplierForAggSupplierProduct = -1L;
	    long filterForSupplierProductForAggSupplierProduct = -1L;
	    long filterForBusinessUnitSpecialScan = -1L;
	    boolean excludeBusinessUnitSpecialScans = false;

	    long filterForActivity = -1L;

	    long filterForTypeOfMerchandise = -1L;
	    long filterForPriceListPerCustomer_CustomerID = -1L;

	    long filterForContractProduct = -1L;
	    long filterForActiveContractsProductsForCustomerID = -1L;
	    long filterForActiveBrandedContractProductsForCustomerID = -1L;

	    // This empty list is replaced by the value of the minMaxCustomerNumbersInternallyProcessed
	    // condition, which is null when that condition is absent. A non-empty list must hold the
	    // lowest and highest customer number as Long values at positions 0 and 1.
	    List minMaxCustomerNumberList = new ArrayList();

	    long filterForSelectedProcessingBusinessUnitID = -1L;
	    long filterForProcessingBusinessUnitOfServicedPlantID = -1L;
	    boolean filterForProcessingOrAllowedBUs = false;

	    boolean filterForServiceItems = false;

	    boolean filterForProductsLinkedToWorkOrder = false;
	    boolean filterForWorkOrderProcessedByCurrentBU = false;
	    boolean filterForPersonalizedGarmentWorkOrderType = false;

	    long filterForWorkOrderProcessingStockroom = -1L;
	    long filterForCustomer = -1L;
	    long filterForDeliveryPoint = -1L;
	    long filterForDepartment = -1L;
	    long filterForWearer = -1L;
	    // An empty reference means no reference filter. The work-order SQL builder and the binding
	    // both test isEmpty on it.
	    String filterForWorkOrderReference = "";

	    try
	    {
	      // Each named filter is read and removed from the criteria before getSQLWhere runs, so
	      // the helper builds its where clause only from the column conditions that remain. Flags
	      // read as strings count as set only for "Y". Numeric values must arrive as Long or
	      // Integer as cast here, or the cast throws and the search goes to the exception handler.
	      filter = null;
	      filter = calculateFilterValue(sc, "filterForProductSupplierID");
	      filterForProductSupplierID = filter != null ? ((Long)filter).longValue() : filterForProductSupplierID;

	      filter = calculateFilterValue(sc, "searchForActiveOnStockProduct");
	      searchForActiveOnStockProduct = filter != null ? "Y".equals(filter) : searchForActiveOnStockProduct;

	      // dateactive and dateinactive take effect only together with filterForPLPCustomerID,
	      // where they limit the product-list dates.
	      filter = calculateFilterValue(sc, "dateactive");
	      filterForCustomerDateActive = filter != null ? (Date)filter : filterForCustomerDateActive;

	      filter = calculateFilterValue(sc, "dateinactive");
	      filterForCustomerDateInactive = filter != null ? (Date)filter : filterForCustomerDateInactive;

	      filter = calculateFilterValue(sc, "filterForPLPCustomerID");
	      filterForPLPCustomerID = filter != null ? ((Long)filter).longValue() : filterForPLPCustomerID;

	      filter = calculateFilterValue(sc, "uniquebundle");
	      filterForUniqueBundle = filter != null ? "Y".equals(filter) : filterForUniqueBundle;

	      filter = calculateFilterValue(sc, "filterForPriceListPerCustomer");
	      filterForPriceListPerCustomer_CustomerID = filter != null ? ((Long)filter).longValue() : filterForPriceListPerCustomer_CustomerID;

	      filter = calculateFilterValue(sc, "searchForRecordPassiveStock");
	      searchForRecordPassiveStock = filter != null ? "Y".equals(filter) : searchForRecordPassiveStock;

	      // Pack type and the sterile-contents filter arrive as Integer and the clean-room flag as
	      // Boolean, unlike the "Y"-string flags around them.
	      filter = calculateFilterValue(sc, "filterForPackType");
	      filterForPackType = filter != null ? ((Integer)filter).intValue() : filterForPackType;

	      filter = calculateFilterValue(sc, "filterForORSCleanRoom");
	      filterForORSCleanRoom = filter != null ? ((Boolean)filter).booleanValue() : filterForORSCleanRoom;

	      filter = calculateFilterValue(sc, "filterForSterileOnORPacks");
	      filterForSterileOnORPacks = filter != null ? ((Integer)filter).intValue() : filterForSterileOnORPacks;

	      filter = calculateFilterValue(sc, "filterForMultiPlantSettings");
	      filterForMultiPlantSettings = filter != null ? "Y".equals(filter) : filterForMultiPlantSettings;

	      filter = calculateFilterValue(sc, "excludeConversionOfCustomerID");
	      excludeConversionOfCustomerID = filter != null ? ((Long)filter).longValue() : excludeConversionOfCustomerID;

	      filter = calculateFilterValue(sc, "filterForProductGroupMultiple");
	      productGroups = filter != null ? (String)filter : productGroups;

	      filter = calculateFilterValue(sc, "filterForProductPrefferedSupplierID");
	      filterForProductPrefferedSupplierID = filter != null ? ((Long)filter).longValue() : filterForProductPrefferedSupplierID;

	      // Expected as a two-element list of Long values, supplier first and stockroom second. A
	      // list of any other size is ignored, and both IDs stay -1.
	      filter = calculateFilterValue(sc, "filterForStockDefinitionPerItemSupplierID");
	      ArrayList filterForStockDefinitionPerItemSupplierID = filter != null ? (ArrayList)filter : null;
	      if ((filterForStockDefinitionPerItemSupplierID != null) && (filterForStockDefinitionPerItemSupplierID.size() == 2))
	      {
	        SDISupplierID = ((Long)filterForStockDefinitionPerItemSupplierID.get(0)).longValue();
	        stockroomID = ((Long)filterForStockDefinitionPerItemSupplierID.get(1)).longValue();
	      }

	      // When set, this flag drops the requirement that the product group be active for the
	      // customer.
	      filter = calculateFilterValue(sc, "searchWithoutProductGroups");
	      searchWithoutProductGroups = filter != null ? "Y".equals(filter) : searchWithoutProductGroups;

	      filter = calculateFilterValue(sc, "filterInternalProcessingCurrentBU");
	      filterInternalProcessingCurrentBU = filter != null ? "Y".equals(filter) : filterInternalProcessingCurrentBU;

	      filter = calculateFilterValue(sc, "BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv_or_Intern");
	      filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = filter != null ? ((Long)filter).longValue() : filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId;

	      filter = calculateFilterValue(sc, "BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv");
	      filterForDefaultOrProcessingOrInvoiceingBusinessUnitId = filter != null ? ((Long)filter).longValue() : filterForDefaultOrProcessingOrInvoiceingBusinessUnitId;

	      filter = calculateFilterValue(sc, "filterForInternalBusinessUnitId");
	      filterForInternalBusinessUnitId = filter != null ? ((Long)filter).longValue() : filterForInternalBusinessUnitId;

	      filter = calculateFilterValue(sc, "filterForProcessingBusinessUnitId");
	      filterForProcessingBusinessUnitId = filter != null ? ((Long)filter).longValue() : filterForProcessingBusinessUnitId;

	      filter = calculateFilterValue(sc, "filterForProdSizeAggSupplProdSize");
	      filterForProdSizeAggSupplProdSize = filter != null ? ((Boolean)filter).booleanValue() : filterForProdSizeAggSupplProdSize;

	      filter = calculateFilterValue(sc, "filterForSupplierForAggSupplierProduct");
	      filterForSupplierForAggSupplierProduct = filter != null ? ((Long)filter).longValue() : filterForSupplierForAggSupplierProduct;

	      filter = calculateFilterValue(sc, "filterForSupplierProductForAggSupplierProduct");
	      filterForSupplierProductForAggSupplierProduct = filter != null ? ((Long)filter).longValue() : filterForSupplierProductForAggSupplierProduct;

	      filter = calculateFilterValue(sc, "filterForBusinessUnitSpecialScan");
	      filterForBusinessUnitSpecialScan = filter != null ? ((Long)filter).longValue() : filterForBusinessUnitSpecialScan;

	      filter = calculateFilterValue(sc, "excludeBusinessUnitSpecialScans");
	      excludeBusinessUnitSpecialScans = filter != null ? ((Boolean)filter).booleanValue() : excludeBusinessUnitSpecialScans;

	      // The first read of uniquebundle already removed that condition, so this read finds
	      // nothing and keeps the value found earlier.
	      filter = calculateFilterValue(sc, "uniquebundle");
	      filterForUniqueBundle = filter != null ? "Y".equals(filter) : filterForUniqueBundle;

	      filter = calculateFilterValue(sc, "filterForResidentialRent");
	      filterForResidentialRent = filter != null ? ((Long)filter).longValue() : filterForResidentialRent;

	      filter = calculateFilterValue(sc, ("filterProcessedOrInternallyProcessedByBU"));
	      filterProcessedOrInternallyProcessedByBU = filter != null ? "Y".equals(filter) : filterProcessedOrInternallyProcessedByBU;

	      filter = calculateFilterValue(sc, "searchForUniquePoolItems");
	      searchForUniquePoolItems = filter != null ? "Y".equals(filter) : searchForUniquePoolItems;

	      filter = calculateFilterValue(sc, "filterForSalesOnly");
	      filterForSalesOnly = filter != null ? ((Long)filter).longValue() : filterForSalesOnly;

	      filter = calculateFilterValue(sc, "searchForActivePLPC");
	      searchForActivePLPC = filter != null ? "Y".equals(filter) : searchForActivePLPC;

	      filter = calculateFilterValue(sc, "filterForActivity");
	      filterForActivity = filter != null ? ((Long)filter).longValue() : filterForActivity;

	      filter = calculateFilterValue(sc, "filterForTypeOfMerchandise");
	      filterForTypeOfMerchandise = filter != null ? ((Long)filter).longValue() : filterForTypeOfMerchandise;

	      filter = calculateFilterValue(sc, "filterForContractProduct");
	      filterForContractProduct = filter != null ? ((Long)filter).longValue() : filterForContractProduct;

	      filter = calculateFilterValue(sc, "filterForActiveContractsProductsForCustomerID");
	      filterForActiveContractsProductsForCustomerID = filter != null ? ((Long)filter).longValue() : filterForActiveContractsProductsForCustomerID;

	      filter = calculateFilterValue(sc, "filterForActiveBrandedContractProductsForCustomerID");
	      filterForActiveBrandedContractProductsForCustomerID = filter != null ? ((Long)filter).longValue() : filterForActiveBrandedContractProductsForCustomerID;

	      filter = calculateFilterValue(sc, "filterForProductsLinkedToWorkOrder");
	      filterForProductsLinkedToWorkOrder = filter != null ? ((Boolean)filter).booleanValue() : filterForProductsLinkedToWorkOrder;

	      filter = calculateFilterValue(sc, "filterForWorkOrderProcessedByCurrentBU");
	      filterForWorkOrderProcessedByCurrentBU = filter != null ? ((Boolean)filter).booleanValue() : filterForWorkOrderProcessedByCurrentBU;

	      filter = calculateFilterValue(sc, "filterForPersonalizedGarments");
	      filterForPersonalizedGarmentWorkOrderType = filter != null ? ((Boolean)filter).booleanValue() : filterForPersonalizedGarmentWorkOrderType;

	      filter = calculateFilterValue(sc, "filterForWorkOrderReference");
	      filterForWorkOrderReference = filter != null ? (String)filter : filterForWorkOrderReference;

	      filter = calculateFilterValue(sc, "filterForWorkOrderProcessingStockroom");
	      filterForWorkOrderProcessingStockroom = filter != null ? ((Long)filter).longValue() : filterForWorkOrderProcessingStockroom;

	      filter = calculateFilterValue(sc, "filterForCustomer");
	      filterForCustomer = filter != null ? ((Long)filter).longValue() : filterForCustomer;

	      filter = calculateFilterValue(sc, "filterForDeliveryPoint");
	      filterForDeliveryPoint = filter != null ? ((Long)filter).longValue() : filterForDeliveryPoint;

	      filter = calculateFilterValue(sc, "filterForDepartment");
	      filterForDepartment = filter != null ? ((Long)filter).longValue() : filterForDepartment;

	      filter = calculateFilterValue(sc, "filterForWearer");
	      filterForWearer = filter != null ? ((Long)filter).longValue() : filterForWearer;

	      // These two IDs only narrow the internally processed customer-number filter, to one
	      // processing business unit or to the units of one plant.
	      filter = calculateFilterValue(sc, "processingBusinessUnitID");
	      filterForSelectedProcessingBusinessUnitID = filter != null ? ((Long)filter).longValue() : filterForSelectedProcessingBusinessUnitID;
	      filter = calculateFilterValue(sc, "processingPlantID");
	      filterForProcessingBusinessUnitOfServicedPlantID = filter != null ? ((Long)filter).longValue() : filterForProcessingBusinessUnitOfServicedPlantID;

	      // Only the presence of this condition counts; its value is ignored.
	      filterForProcessingOrAllowedBUs = calculateFilterValue(sc, "filterForProcessingOrAllowedBUs") != null;

	      minMaxCustomerNumberList = (List)calculateFilterValue(sc, "minMaxCustomerNumbersInternallyProcessed");

	      filter = calculateFilterValue(sc, "filterForServiceItems");
	      filterForServiceItems = filter != null ? ((Boolean)filter).booleanValue() : filterForServiceItems;

	      // PRODUCTGROUP and PRODUCTRANKING are outer-joined so products without a group or
	      // ranking still appear. The PG and PR aliases are used by column expressions and by the
	      // customer-number subquery.
	      String sqlTables = " from PRODUCT left outer join PRODUCTORPACK POP on POP.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
	        " left outer join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID " +
	        " left outer join PRODUCTRANKING PR on PR.PRODUCTRANKING_ID = PRODUCT.PRODUCTRANKING_ID ";

	      // These joins can give one row per supplier product of a product. That is why the GROUP
	      // BY further down is added under the same setting.
	      if(getSSAllowSupplProductSearch() == 1)
	       {
	    	  sqlTables = sqlTables.concat(" left outer join PRODUCTSIZEPERSUPPRODUCT PSP on PSP.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
			        " left outer join SUPPLIERPRODUCT SP on SP.SUPPLIERPRODUCT_ID = PSP.SUPPLIERPRODUCT_ID ");
	       }

	      // Added as a comma join. Its join condition to PRODUCT is appended to the where clause
	      // under the same test further down.
	      if ((SDISupplierID > 0L) && (stockroomID > 0L)) sqlTables = sqlTables.concat(", STOCKDEFINITIONPERITEM");

	      // Builds the where clause from the conditions left in the criteria, passing this class
	      // so property names can be mapped to columns. A null result means there are no such
	      // conditions.
	      String whereClause = persistenceDelegateHelper.getSQLWhere(sc, this);

	      // 0=0 lets every later condition start with "and", whatever was or was not added before
	      // it.
	      String sqlWhere = " WHERE 0=0 ";
	      if (whereClause != null) {
	        sqlWhere = sqlWhere + " and " + whereClause;
	      }

	      // Pack type 1 keeps PACKTYPE 0, 2 keeps 0 or 2 and 3 keeps 2. Any other value adds
	      // nothing.
	      if (filterForPackType == 1) {
	        sqlWhere = sqlWhere + " and PRODUCT.PACKTYPE = 0 ";
	      }
	      else if (filterForPackType == 2) {
	        sqlWhere = sqlWhere + " and (PRODUCT.PACKTYPE = 0 or PRODUCT.PACKTYPE = 2) ";
	      }
	      else if (filterForPackType == 3) {
	        sqlWhere = sqlWhere + " and PRODUCT.PACKTYPE = 2 ";
	      }

	      // This is applied independently of the pack-type filter. Combined with pack type 1, 2 or
	      // 3 it matches no product, since those allow only PACKTYPE 0 or 2.
	      if (filterForORSCleanRoom) {
	        sqlWhere = sqlWhere + " and PRODUCT.PACKTYPE = 3 ";
	      }

	      // Value 1 allows ORPACKCONTENTSALLOWED 2 or 3, value 2 allows 1 or 3, and other values
	      // leave it open.
	      if (filterForSterileOnORPacks == 1) {
	        sqlWhere = sqlWhere + " and (PRODUCT.ORPACKCONTENTSALLOWED = 2 or PRODUCT.ORPACKCONTENTSALLOWED = 3) ";
	      }
	      else if (filterForSterileOnORPacks == 2) {
	        sqlWhere = sqlWhere + " and (PRODUCT.ORPACKCONTENTSALLOWED = 1 or PRODUCT.ORPACKCONTENTSALLOWED = 3) ";
	      }

	      // Only 80 and 77 filter on MODEL; other product types add nothing.
	      switch (productType)
	      {
	      case 80:
	        sqlWhere = sqlWhere + " and PRODUCT.MODEL = 'N' ";
	        break;
	      case 77:
	        sqlWhere = sqlWhere + " and PRODUCT.MODEL = 'Y' ";
	      }

	      // This is the first placeholder after the criteria values, so productGroupID is also the
	      // first value bound after doBindVariables.
	      if (productGroupID != -1L) sqlWhere = sqlWhere + " and PRODUCT.PRODUCTGROUP_ID = ? ";

	      // An empty list and lists of 5 or more entries add no condition at all. A single entry
	      // uses "=". Four entries are written as "<>" the one missing value, and the missing value
	      // is found when binding. Two or three entries produce an IN list.
	      if ((allowedTypesOfMerchandize != null) && (!allowedTypesOfMerchandize.isEmpty()) && (allowedTypesOfMerchandize.size() < 5))
	        if (allowedTypesOfMerchandize.size() == 1)
	          sqlWhere = sqlWhere + " and PRODUCT.TYPEOFMERCHANDISE = ? ";
	        else if (allowedTypesOfMerchandize.size() == 4) {
	          sqlWhere = sqlWhere + " and PRODUCT.TYPEOFMERCHANDISE <> ? ";
	        }
	        else {
	          sqlWhere = sqlWhere + " and PRODUCT.TYPEOFMERCHANDISE IN (";
	          // One "?, " per entry except the last, then a closing "?"; for example, three types
	          // give IN (?, ?, ?).
	          StringBuilder sb = new StringBuilder();
	          for (int i = 0; i < allowedTypesOfMerchandize.size() - 1; i++) {
	            ABSStringUtils.concatenateStringsToStringBuilder(sb, new String[] {"?, "});
	          }
	          sqlWhere = sqlWhere + sb.toString() + "?) ";
	        }

	      // One placeholder per soil count method, built the same way as the merchandise IN list.
	      if ((allowedSoilMethods != null) && (!allowedSoilMethods.isEmpty())) {
	        sqlWhere = sqlWhere + " and PRODUCT.SOILCOUNTMETHOD IN (";
	        StringBuilder sb = new StringBuilder();
	        for (int i = 0; i < allowedSoilMethods.size() - 1; i++) {
	          sb.append("?, ");
	        }
	        sqlWhere = sqlWhere + sb.toString() + "?) ";
	      }

	      // The business-unit filters are gathered separately inside a nested group opened here
	      // with 0 = 0. The group joins the where clause only if at least one of these filters is
	      // active.
	      String sqlBUFilters = " and (\n" +
	        " (\n 0 = 0 ";
	      boolean buFilterActive = false;
	      if (processedBUID != -1L) {
	        buFilterActive = true;
	        // Keeps products whose group's activity is linked to the processed business unit. The
	        // test applies for any processedBUID other than -1.
	        sqlBUFilters = sqlBUFilters + " and exists (select 1 from BUSINESSUNITACTIVITIES BA, PRODUCTGROUP PG  where BA.BUSINESSUNIT_ID = ? and  BA.ACTIVITY_ID = PG.ACTIVITY_ID and  PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
	      }
	      if (filterInternalProcessingCurrentBU) {
	        buFilterActive = true;
	        // Customer-activity test without a processing-unit check. It is bound later with
	        // customerID and then the current business unit twice.
	        sqlBUFilters = sqlBUFilters + getInternalCalcFilterSql(false, false);
	      }
	      if (filterProcessedOrInternallyProcessedByBU) {
	        buFilterActive = true;
	        // Bound with the current business unit for both the processing and internal-processing
	        // columns, then with customerID.
	        sqlBUFilters = sqlBUFilters + " and   exists (select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG where CA.ACTIVITY_ID = PG.ACTIVITY_ID and  PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID and  (CA.PROCESSBUSINESSUNIT_ID = ? or CA.INTERNALPROCESSINGBU_ID = ?) and  CA.CUSTOMER_ID = ? ) ";
	      }

	      // Applied only when both IDs are given. The processing business unit is then required
	      // together with the allowed-BU test.
	      if ((filterForInternalBusinessUnitId != -1L) && (filterForProcessingBusinessUnitId != -1L)) {
	        buFilterActive = true;
	        sqlBUFilters = sqlBUFilters + getInternalCalcFilterSql(true, true);
	      }
	      // Here the processing business unit is an alternative to the allowed-BU test rather than
	      // a requirement.
	      if (filterForProcessingOrAllowedBUs) {
	        buFilterActive = true;
	        sqlBUFilters = sqlBUFilters + getInternalCalcFilterSql(true, false);
	      }

	      // Appended directly to sqlWhere, not to the business-unit group, which joins sqlWhere
	      // only further down. Its four placeholders therefore come before the group's, and the
	      // binding follows that order.
	      if (filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId > 0L) {
	        sqlWhere = sqlWhere + " and (exists (select 1 \n" +
	          "                  from CUSTOMERACTIVITIES, PRODUCTGROUP PG \n" +
	          "                  where CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID \n" +
	          "                  and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID \n" +
	          "                  and (PROCESSBUSINESSUNIT_ID = ? or INVOICEBUSINESSUNIT_ID = ? or INTERNALPROCESSINGBU_ID = ?) \n" +
	          "                  and CUSTOMERACTIVITIES.CUSTOMER_ID = ?) ) \n";
	      }
	      // Same pattern without internal processing. Its three placeholders are bound right after
	      // the four of the previous filter.
	      if (filterForDefaultOrProcessingOrInvoiceingBusinessUnitId > 0L) {
	        sqlWhere = sqlWhere + " and (exists (select 1 \n" +
	          "                  from CUSTOMERACTIVITIES, PRODUCTGROUP PG \n" +
	          "                  where CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID \n" +
	          "                  and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID \n" +
	          "                  and (PROCESSBUSINESSUNIT_ID = ? or INVOICEBUSINESSUNIT_ID = ?) \n" +
	          "                  and CUSTOMERACTIVITIES.CUSTOMER_ID = ?) ) \n";
	      }

	      // Closes the inner group. For example, with only processedBUID set the text so far is "
	      // and ( ( 0 = 0 and exists(...) ) ".
	      sqlWhere = sqlWhere + (buFilterActive ? sqlBUFilters + " ) " : "");

	      // With an active business-unit filter, a customer whose CUSTOMERTYPE is above 0 passes
	      // regardless of those filters, through an "or". Without one, the customer test is simply
	      // and-ed. This needs processedBUID and customerID both positive, while the group above
	      // only needs processedBUID other than -1.
	      if ((processedBUID > 0L) && (customerID > 0L))
	      {
	        sqlWhere = sqlWhere + (buFilterActive ? " or " : " and ");
	        sqlWhere = sqlWhere + "exists (select 1\r\n          from CUSTOMER C\r\n         where C.CUSTOMER_ID = ?\r\n           and C.CUSTOMERTYPE > 0) ";
	      }

	      // Closes the outer group opened in sqlBUFilters. If no business-unit filter was active,
	      // nothing was opened and nothing is closed.
	      sqlWhere = sqlWhere + (buFilterActive ? " ) " : "");

	      // The product group must be active for the customer unless an invoicing business unit is
	      // given. In that case the test below on that unit's customer activities applies instead.
	      if ((!searchWithoutProductGroups) && (customerID != -1L) && (invoicedBUID == -1L))
	      {
	        sqlWhere = sqlWhere + " and exists (select 1 from PRODUCTGROUPPERCUSTOMER  where PRODUCTGROUPPERCUSTOMER.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID and  PRODUCTGROUPPERCUSTOMER.CUSTOMER_ID = ? and PRODUCTGROUPPERCUSTOMER.ACTIVE = 'Y' ) ";
	      }

	      if ((customerID != -1L) && (invoicedBUID != -1L))
	        sqlWhere = sqlWhere + " and exists (select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP pg  where INVOICEBUSINESSUNIT_ID = ? and  CUSTOMERACTIVITIES.CUSTOMER_ID = ? and  CUSTOMERACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and  pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
	      // The supplier ID is written into the SQL as a literal, so it takes no bind position.
	      if (filterForProductSupplierID > -1L) {
	        sqlWhere = sqlWhere + " and exists (select 1 from SUPPLIERPRODUCT,PRODUCTSIZEPERSUPPRODUCT WHERE SUPPLIERPRODUCT.SUPPLIER_ID = " + filterForProductSupplierID + " and SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID = PRODUCTSIZEPERSUPPRODUCT.SUPPLIERPRODUCT_ID " + " and PRODUCTSIZEPERSUPPRODUCT.PRODUCT_ID = PRODUCT.PRODUCT_ID " + " and SUPPLIERPRODUCT.ACTIVE = 'Y' ) ";
	      }

	      if (searchForActiveOnStockProduct) {
	        sqlWhere = sqlWhere + " and PRODUCT.ACTIVE = 'Y' ";
	      }

	      if (searchForRecordPassiveStock) {
	        sqlWhere = sqlWhere + " and PRODUCT.RECORDPASSIVESTOCK = 'Y' ";
	      }

	      // Rent periods include the start day and exclude the end day, both compared with today.
	      // The customer and today twice are bound later in that order.
	      if (filterForResidentialRent > -1L) {
	        sqlWhere = sqlWhere + " and PRODUCT.PRODUCT_ID in (select rr.product_id " + "         from residentialrent rr " + "        where rr.customer_id = ? " + "          and rr.startdate <= ? " + "          and rr.enddate > ?) ";
	      }

	      // The customer ID is a literal. The optional date limits inside the subquery are
	      // placeholders, bound in the same order: date active, date inactive, then today for the
	      // active check.
	      if (filterForPLPCustomerID > -1L) {
	        sqlWhere = sqlWhere + " and exists (select 1 from  PRODUCTLISTPERCUSTOMER WHERE PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = " + filterForPLPCustomerID + " and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID ";

	        if (filterForCustomerDateActive != null) {
	          sqlWhere = sqlWhere + " and  PRODUCTLISTPERCUSTOMER.DATEACTIVE >= ? ";
	        }
	        if (filterForCustomerDateInactive != null) {
	          sqlWhere = sqlWhere + " and  PRODUCTLISTPERCUSTOMER.DATEINACTIVE <= ? ";
	        }
	        if (searchForActivePLPC)
	        {
	          sqlWhere = sqlWhere + " and  PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? ";
	        }

	        sqlWhere = sqlWhere + " ) ";
	      }

	      // A product counts as a bundle when it is a pack or has a size whose packing amount is
	      // above 1.
	      if (filterForUniqueBundle)
	      {
	        sqlWhere = sqlWhere + "and (PRODUCT.PACK = 'Y' or exists (SELECT 1 FROM PRODUCTSIZE WHERE PRODUCTSIZE.PRODUCT_ID = PRODUCT.PRODUCT_ID AND PRODUCTSIZE.PACKINGAMOUNT > 1))";
	      }

	      // Matches when an active general price list of the customer, not yet inactive today, has
	      // a wash, rent or sales price for the product. Each of the three branches takes today
	      // and the customer ID, hence six bindings in pairs.
	      if (filterForPriceListPerCustomer_CustomerID > -1L)
	      {
	        sqlWhere = sqlWhere + " and exists (select 1\n" + 
	          "              from pricelistpercustomer plc, generalpricelist gp, generalwashprice w\n" + 
	          "              where plc.generalpricelist_id = gp.generalpricelist_id and\n" + 
	          "                    gp.generalpricelist_id = w.generalpricelist_id and\n" + 
	          "                    gp.active = 'Y' and \n" + 
	          "                    ? < plc.dateinactive and\n" + 
	          "                    plc.customer_id = ? and\n" + 
	          "                    w.product_id = PRODUCT.PRODUCT_ID\n" + 
	          "             union all\n" + 
	          "             select 1\n" + 
	          "              from pricelistpercustomer plc, generalpricelist gp, generalrentprice r\n" + 
	          "              where plc.generalpricelist_id = gp.generalpricelist_id and\n" + 
	          "                    gp.generalpricelist_id = r.generalpricelist_id and\n" + 
	          "                    gp.active = 'Y' and \n" + 
	          "                    ? < plc.dateinactive and\n" + 
	          "                    plc.customer_id = ? and\n" + 
	          "                    r.product_id = PRODUCT.PRODUCT_ID\n" + 
	          "             union all\n" + 
	          "             select 1\n" + 
	          "              from pricelistpercustomer plc, generalpricelist gp, generalsalesprice s\n" + 
	          "              where plc.generalpricelist_id = gp.generalpricelist_id and\n" + 
	          "                    gp.generalpricelist_id = s.generalpricelist_id and\n" + 
	          "                    gp.active = 'Y' and \n" + 
	          "                    ? < plc.dateinactive and\n" + 
	          "                    plc.customer_id = ? and\n" + 
	          "                    s.product_id = PRODUCT.PRODUCT_ID)           \n" + 
	          " ";
	      }

	      // The plant of the session's business unit is inlined. The product needs an active
	      // setting for that plant.
	      if (filterForMultiPlantSettings) {
	        sqlWhere = sqlWhere + " and exists (  select pps.product_id from plantproductsettings pps where pps.product_id = product.product_id and " + " pps.plant_id = " + getSession().getCurrentBusinessUnit().getPlant().getID() + " and pps.active = 'Y' ) ";
	      }

	      // Excludes products that are the source of a started conversion for this customer whose
	      // status is not 2. The customer ID is inlined, so nothing is bound.
	      if (excludeConversionOfCustomerID > -1L)
	      {
	        sqlWhere = sqlWhere + "      and not exists(" + 
	          "          select 1 " + 
	          "           from productconversion pc " + 
	          "          where pc.startdate <= sysdate " + 
	          "            and pc.sourceproduct_id = product.product_id " + 
	          "            and pc.status <> 2" + 
	          "           and pc.customer_link_id = " + excludeConversionOfCustomerID + 
	          "           ) ";
	      }

	      // A comma-separated list such as "12, 7" becomes [12, 7] and the clause IN (?, ?). The
	      // IDs are bound one by one later.
	      if ((productGroups != null) && (productGroups.length() > 0)) {
	        productGroupIDs = parseIdList(productGroups);
	        StringBuilder sb = new StringBuilder();
	        for (int i = 0; i < productGroupIDs.size() - 1; i++) {
	          sb.append("?, ");
	        }
	        sqlWhere = sqlWhere + " and product.productgroup_id in (" + sb.toString() + "?) ";
	      }

	      // With a preferred supplier, a product passes if its stock definition in the given
	      // stockroom names the given default supplier, or if its own supplier is the preferred
	      // one. Without a preferred supplier only the stock-definition test applies. All IDs here
	      // are literals.
	      if ((SDISupplierID > 0L) && (stockroomID > 0L)) {
	        if (filterForProductPrefferedSupplierID > 0L) sqlWhere = sqlWhere + " and ((PRODUCT.PRODUCT_ID = STOCKDEFINITIONPERITEM.PRODUCT_ID " + " and STOCKDEFINITIONPERITEM.DEFAULTSUPPLIER_ID = " + SDISupplierID + " and STOCKDEFINITIONPERITEM.STOCKROOM_ID = " + stockroomID + ") " + " OR PRODUCT.SUPPLIER_ID = " + filterForProductPrefferedSupplierID + ") "; else {
	          sqlWhere = sqlWhere + " and (PRODUCT.PRODUCT_ID = STOCKDEFINITIONPERITEM.PRODUCT_ID " + "and STOCKDEFINITIONPERITEM.DEFAULTSUPPLIER_ID = " + SDISupplierID + " and STOCKDEFINITIONPERITEM.STOCKROOM_ID = " + stockroomID + ") ";
	        }
	      }
	      else if (filterForProductPrefferedSupplierID > 0L) {
	        // Without a stock-definition filter, the preferred supplier alone restricts
	        // PRODUCT.SUPPLIER_ID.
	        sqlWhere = sqlWhere + " and PRODUCT.SUPPLIER_ID = " + filterForProductPrefferedSupplierID;
	      }

	      if (searchForUniquePoolItems) sqlWhere = sqlWhere + " and PRODUCT.UNIQUEPOOLITEM = 'Y' ";

	      // Only 0 adds a condition, keeping products not marked sales-only; -1 and any other
	      // value leave it open.
	      if (filterForSalesOnly == 0L) sqlWhere = sqlWhere + " and PRODUCT.SALESONLY = 'N' ";

	      if (filterForProdSizeAggSupplProdSize)
	      {
	        sqlWhere = sqlWhere + "and exists (select 1\r\n          from PRODSIZEAGGSUPPLPRODSIZE PSASPS\r\n         where PSASPS.PRODUCT_ID = PRODUCT.PRODUCT_ID) ";
	      }

	      // Requires an aggregated supplier product of this supplier that is active now (start on
	      // or before, end after) and has a size linked to one of the product's sizes. The
	      // supplier ID is a literal.
	      if (filterForSupplierForAggSupplierProduct > 0L)
	      {
	        sqlWhere = sqlWhere + "and exists\r\n (select 1\r\n          from AGGSUPPLIERPRODUCT ASP\r\n         where ASP.SUPPLIER_ID = " + filterForSupplierForAggSupplierProduct + "           and ASP.DATEACTIVE <= sysdate\r\n" + "           and ASP.DATEINACTIVE > sysdate\r\n" + "           and exists\r\n" + "         (select 1\r\n" + "                  from AGGSUPPLIERPRODUCTSIZE ASPS\r\n" + "                 where ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\r\n" + "                   and exists\r\n" + "                 (select 1\r\n" + "                          from PRODSIZEAGGSUPPLPRODSIZE PSAS\r\n" + "                         where PSAS.AGGSUPPLIERPRODUCTSIZE_ID =\r\n" + "                               ASPS.AGGSUPPLIERPRODUCTSIZE_ID\r\n" + "                           and PSAS.PRODUCT_ID = PRODUCT.PRODUCT_ID))) ";
	      }

	      // Same chain as the filter above, but fixed to one aggregated supplier product ID
	      // instead of a supplier.
	      if (filterForSupplierProductForAggSupplierProduct > 0L)
	      {
	        sqlWhere = sqlWhere + "and exists\r\n (select 1\r\n          from AGGSUPPLIERPRODUCT ASP\r\n         where ASP.AGGSUPPLIERPRODUCT_ID =\r\n               " + filterForSupplierProductForAggSupplierProduct + "           and ASP.DATEACTIVE <= sysdate\r\n" + "           and ASP.DATEINACTIVE > sysdate\r\n" + "           and exists\r\n" + "         (select 1\r\n" + "                  from AGGSUPPLIERPRODUCTSIZE ASPS\r\n" + "                 where ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\r\n" + "                   and exists\r\n" + "                 (select 1\r\n" + "                          from PRODSIZEAGGSUPPLPRODSIZE PSAS\r\n" + "                         where PSAS.AGGSUPPLIERPRODUCTSIZE_ID =\r\n" + "                               ASPS.AGGSUPPLIERPRODUCTSIZE_ID\r\n" + "                           and PSAS.PRODUCT_ID = PRODUCT.PRODUCT_ID))) ";
	      }

	      // Uses the same business-unit activity test as the processedBUID filter, but outside the
	      // business-unit group, so it is always and-ed.
	      if (filterForBusinessUnitSpecialScan != -1L)
	        sqlWhere = sqlWhere + " and exists (select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg  where BUSINESSUNIT_ID = ? and  BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and  pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
	      // Drops products that have a special scan at the processing business unit of any of the
	      // customer's activities for the product's group. It is bound with customerID.
	      if (excludeBusinessUnitSpecialScans)
	      {
	        sqlWhere = sqlWhere + " and not exists " + " (select 1" + "           from BUSINESSUNITSPECIALSCAN BUSS," + "                PRODUCTGROUP            PG," + "                CUSTOMERACTIVITIES      CA" + "          where BUSS.PRODUCT_ID = PRODUCT.PRODUCT_ID " + "           and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID" + "           and CA.ACTIVITY_ID = PG.ACTIVITY_ID" + "           and CA.CUSTOMER_ID = ?" + "           and BUSS.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID) ";
	      }

	      // Requires the product's group to belong to the given activity, bound as one value.
	      if (filterForActivity > 0L) {
	        sqlWhere = sqlWhere + "and exists (select 1 " + "      from PRODUCTGROUP PG" + "     where PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID " + "       and PG.ACTIVITY_ID = ?) ";
	      }

	      if (filterForTypeOfMerchandise > 0L)
	      {
	        sqlWhere = sqlWhere + " and PRODUCT.TYPEOFMERCHANDISE = ? ";
	      }

	      // Matches products listed on the contract whose ID is bound here.
	      if (filterForContractProduct > 0L)
	      {
	        sqlWhere = sqlWhere + " and exists (select 1 " + 
	          "          from CONTRACTPRODUCT CP" + 
	          "         join CONTRACT CO ON CO.CONTRACT_ID = CP.CONTRACT_ID" + 
	          "         where CP.PRODUCT_ID = PRODUCT.PRODUCT_ID " + 
	          "         and CO.CONTRACT_ID = ? )";
	      }

	      // A contract product counts when today falls within both the contract-customer and
	      // contract periods, before termination and before the product's end date, with one of
	      // two status codes, released and linked to the customer. The codes 20 and 30, the flag Y
	      // and the customer ID are bound later in that order.
	      if (filterForActiveContractsProductsForCustomerID > 0L) {
	        sqlWhere = sqlWhere + " and exists (select 1 " + 
	          "          from CONTRACTPRODUCT CP" + 
	          "         join CONTRACT CO ON CO.CONTRACT_ID = CP.CONTRACT_ID" + 
	          "         join CONTRACTCUSTOMER CC ON CC.CONTRACT_ID = CO.CONTRACT_ID" + 
	          "         where CP.PRODUCT_ID = PRODUCT.PRODUCT_ID " + 
	          "  \t\t\t\t\tand sysdate between CC.STARTDATE and CC.ENDDATE" + 
	          "           and sysdate between CO.STARTDATE and CO.ENDDATE" + 
	          "           and sysdate < CO.TERMINATIONDATE \t\t\t\t\t\t" + 
	          "and CP.ENDDATE > sysdate " + 
	          "           and CO.STATUS_ID in " + 
	          " \t\t\t\t\t\t\t\t (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (?, ?))" + 
	          "\t\t\t\t\t\tand CP.RELEASED = ?         " + 
	          " \tand CC.CUSTOMER_LINK_ID = ? )";
	      }

	      // Like the active-contract filter, but the contract must also be branded, and the
	      // contract product must be brandless or share a brand with the customer's contract.
	      // Bound in order: the two status codes, Y for branded, the customer, Y for released and
	      // Y for brandless.
	      if (filterForActiveBrandedContractProductsForCustomerID > 0L)
	      {
	        sqlWhere = sqlWhere + "and exists (select 1 " + 
	          "                          from CONTRACTPRODUCT CP " + 
	          "                          join CONTRACT CO " + 
	          "                            on CO.CONTRACT_ID = CP.CONTRACT_ID " + 
	          "                          join CONTRACTPRODUCTMISCELLANEOUS CPM " + 
	          "                            on CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " + 
	          "                          join CONTRACTCUSTOMER CC " + 
	          "                            on CC.CONTRACT_ID = CO.CONTRACT_ID " + 
	          "                         where CP.PRODUCT_ID = PRODUCT.PRODUCT_ID " + 
	          "                           and sysdate between CC.STARTDATE and CC.ENDDATE " + 
	          "                           and sysdate between CO.STARTDATE and CO.ENDDATE " + 
	          "                           and sysdate < CO.TERMINATIONDATE " + 
	          "\t\t\t\t\t\t\t\t\t\t\t\t\t\tand CP.ENDDATE > sysdate           " + 
	          " \t\t\t\t\t\t\t\tand CO.STATUS_ID in " + 
	          " \t\t\t\t\t\t\t\t \t\t\t\t\t\t\t\t\t(SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (?, ?))" + 
	          "                           and CO.BRANDED = ? " + 
	          "                           and CC.CUSTOMER_LINK_ID = ? " + 
	          " \t\t\t\t\t\t\t\t\t\t\t\t\t\tand CP.RELEASED = ? " + 
	          "                           and (CPM.BRANDLESS = ? OR " + 
	          "exists (select 1 " + 
	          "                                                               from CONTRACTCUSTOMERBRAND CCB " + 
	          "                                                               join CONTRACTPRODUCTBRAND CPB " + 
	          "                                                                 on CPB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID " + 
	          "                                                              where CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID " + 
	          "                                                                and CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID)))";
	      }

	      // Requires an activity of the product's group, reached through the outer PG alias, that
	      // the current business unit processes internally for a customer whose number lies
	      // between the two list values, inclusive.
	      if ((minMaxCustomerNumberList != null) && (!minMaxCustomerNumberList.isEmpty())) {
	        sqlWhere = sqlWhere + "  and exists (select 1 \n" + 
	          "          from CUSTOMERACTIVITIES CA, CUSTOMER C \n" + 
	          "         where CA.CUSTOMER_ID = C.CUSTOMER_ID \n" + 
	          "           and PG.ACTIVITY_ID = CA.ACTIVITY_ID \n" + 
	          "           and CA.INTERNALPROCESSINGBU_ID = ?  \n" + 
	          "           and C.CUSTOMERNUMBER between ? and ? ";

	        // The processing business unit wins over the plant when both are given; with neither,
	        // nothing extra is added or bound.
	        if (filterForSelectedProcessingBusinessUnitID > 0L) {
	          sqlWhere = sqlWhere + " and CA.PROCESSBUSINESSUNIT_ID = ? \n";
	        } else if (filterForProcessingBusinessUnitOfServicedPlantID > 0L) {
	          sqlWhere = sqlWhere + " and CA.PROCESSBUSINESSUNIT_ID in \n" + 
	            "                               (select BU.BUSINESSUNIT_ID \n" + 
	            "                                  from BUSINESSUNIT BU \n" + 
	            "                                 where BU.PLANT_ID = ?) \n";
	        }
	        sqlWhere = sqlWhere + ")";
	      }

	      // The work-order filters go into a DTO so the static SQL builder can decide which joins
	      // and placeholders to add. The bindings further down repeat the same tests.
	      if (filterForProductsLinkedToWorkOrder) {
	        DTOWorkOrderProductSelectionFilter selectionFilter = new DTOWorkOrderProductSelectionFilter();
	        selectionFilter.setFilterForWorkOrderProcessedByCurrentBU(filterForWorkOrderProcessedByCurrentBU).
	        		setFilterForWorkOrderProcessedByCurrentBU(filterForWorkOrderProcessedByCurrentBU).
	        		setFilterForPersonalizedGarments(filterForPersonalizedGarmentWorkOrderType).
	        		setFilterForWorkOrderReference(filterForWorkOrderReference).
	        		setFilterForWorkOrderProcessingStockroom(filterForWorkOrderProcessingStockroom).
	        		setFilterForCustomer(filterForCustomer).setFilterForDeliveryPoint(filterForDeliveryPoint).
	        		setFilterForDepartment(filterForDepartment).setFilterForWearer(filterForWearer);
	        
	        sqlWhere = sqlWhere + getSQLStatementForProductsLinkedToWorkOrder(selectionFilter);
	      }

	      if (filterForServiceItems)
	      {
	        // A unique-item service record of type 1 marks a product as a service item.
	        sqlWhere = sqlWhere + " and exists (select 1 from PRODUCTUNIQUEITEMSERVICE PUIS where  PRODUCT.PRODUCT_ID = PUIS.PRODUCT_ID and PUIS.TYPE = 1)\n";
	      }

	      // Used by the main select only; the PRODUCT_LINK branch of the union builds its own from
	      // and where.
	      String fromAndWhereClause = sqlTables + sqlWhere;

	      // One flag per column position 0 to 12, as mapped in getDBColumnNameByIndex.
	      boolean[] columns = persistenceDelegateHelper.getVisibleColumns(sc, 13);

	      // Asks the helper to add raw ID columns when columns 6, 4 and 3 are shown. The row
	      // reader treats the resulting flags 0, 1 and 2 as the group, fabric and color IDs.
	      persistenceDelegateHelper.setAdditionalColumnsByRowNumOverride(new Object[][] { 
	        { Integer.valueOf(6), "PRODUCT.PRODUCTGROUP_ID" }, 
	        { Integer.valueOf(4), "PRODUCT.FABRIC_ID" }, 
	        { Integer.valueOf(3), "PRODUCT.COLOR_ID" } }, getClass());
	      boolean[] extraColumns = persistenceDelegateHelper.getVisibleAdditionalColumns(sc, this);

	      ArrayList visibleColumns = sc.getVisibleColumns();

	      // Sorting puts the visible columns in ascending position order before their names are
	      // requested.
	      if (visibleColumns != null) Collections.sort(visibleColumns);

	      // The column order is fixed: ID, code, optional SALESONLY, helper columns, upper-cased
	      // code as codex, the sort description, UNIQUEPOOLITEM, optional LOTNUMBERREQUIRED and
	      // three size-type columns. The PRODUCT_LINK branch and the row reader must follow the
	      // same order and count.
	      String sqlColumns = "SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, ";
	      sqlColumns = sqlColumns + (hasCatalogueSales() ? " PRODUCT.SALESONLY,  " : " ");
	      sqlColumns = sqlColumns + persistenceDelegateHelper.getNeededColumnNames(visibleColumns, true, this) + ", UPPER(PRODUCT.CODE) codex";
	      // Only one description is selected, long or short, and it is upper-cased. That
	      // upper-cased text is what the reader stores as the product description.
	      if (orderByCondition == 2) {
	        sqlColumns = sqlColumns + ", UPPER(" + PersistenceDelegate.getCFsLongDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + " ) longdescr ";
	      }
	      else {
	        sqlColumns = sqlColumns + ", UPPER(" + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ") DESCR ";
	      }

	      sqlColumns = sqlColumns + ", PRODUCT.UNIQUEPOOLITEM ";
	      if (hasOrs()) {
	        sqlColumns = sqlColumns + ", PRODUCT.LOTNUMBERREQUIRED ";
	      }

	      sqlColumns = sqlColumns + ", PRODUCT.SIZETYPE_ID, " + 
	        "(SELECT SIZETYPE.CODE FROM SIZETYPE WHERE SIZETYPE.SIZETYPE_ID = PRODUCT.SIZETYPE_ID), " + 
	        PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.SIZETYPE_ID", "SIZETYPE", String.valueOf(languageID));

	      String sqlToExecute = sqlColumns + fromAndWhereClause;

	      String groupBy = "";
	      // Grouping collapses rows repeated by the supplier-product joins into one per product
	      // and supplier code and description. Optional columns are added under the same
	      // conditions that put them in the select.
	      if(getSSAllowSupplProductSearch() == 1)
	      {
	    	  groupBy = " GROUP BY SP.SUPPLIERPRODUCTCODE,\n" + 
	  	        "                          SP.SUPPLIERPRODUCTDESCRIPTION,\n" + 
	  	        "                          PRODUCT.PRODUCT_ID,\n" + 
	  	        "                          PRODUCT.CODE,\n" + 
	  	        "                          PRODUCT.PRODUCTGROUP_ID,\n" + 
	  	        "                          PRODUCT.FABRIC_ID,\n" + 
	  	        "                          PRODUCT.COLOR_ID,\n" + 
	  	        "                          PRODUCT.CODE,\n" + 
	  	        "                          PRODUCT.MODEL,\n" + 
	  	        "                          PRODUCT.TYPEOFMERCHANDISE,\n" + 
	  	        "                          PG.CODE,\n" + 
	  	        "                          PG.ACTIVITY_ID,\n" + 
	  	        "                          PG.PRODUCTGROUP_ID,\n" + 
	  	        "                          PRODUCT.UNIQUEPOOLITEM";
	    	  groupBy = groupBy + (hasCatalogueSales() ? " ,  PRODUCT.SALESONLY  " : " ");
	  	       	        
		        if(hasOrs())
		        {
		        	groupBy = groupBy + ", PRODUCT.LOTNUMBERREQUIRED ";
		        }
		        
		        if(columns[11])
		        {
		        	groupBy = groupBy + ", PR.RANKING ";
		        }
		        
		        if(columns[12])
		        {
		        	groupBy = groupBy + ", PR.PRIORITY ";
		        }
		        
		        groupBy = groupBy + ", PRODUCT.SIZETYPE_ID ";
	      }
	        
	      sqlToExecute = sqlToExecute + groupBy;
	      // Adds PRODUCT_LINK codes with no PRODUCT row, each with ID 0 and a fixed filler in
	      // every position the main select fills, so both branches have the same columns. Any
	      // column added to the main select needs a filler here.
	      if (alsoNotExisting)
	      {
	        sqlToExecute = sqlToExecute + " UNION ALL select distinct 0, PRODUCT_LINK.CODE ";

	        sqlToExecute = sqlToExecute + (hasCatalogueSales() ? " , 'N' " : " ");

	        // Fillers for the group, fabric and color ID columns.
	        if (extraColumns[0]) {
	          sqlToExecute = sqlToExecute + ", -1";
	        }
	        if (extraColumns[1]) {
	          sqlToExecute = sqlToExecute + ", -1";
	        }
	        if (extraColumns[2]) {
	          sqlToExecute = sqlToExecute + ", -1";
	        }

	        // Fillers for the visible columns, with numbers where the main column is numeric (type
	        // of merchandise, priority). Column 10 has no filler because it has no column.
	        if (columns[0]) {
	          sqlToExecute = sqlToExecute + ", ''";
	        }
	        if (columns[1]) {
	          sqlToExecute = sqlToExecute + ", ''";
	        }
	        if (columns[2]) {
	          sqlToExecute = sqlToExecute + ", ''";
	        }
	        if (columns[3]) {
	          sqlToExecute = sqlToExecute + ", ''";
	        }
	        if (columns[4]) {
	          sqlToExecute = sqlToExecute + ", ''";
	        }
	        if (columns[5]) {
	          sqlToExecute = sqlToExecute + ", 0";
	        }
	        if (columns[6]) {
	          sqlToExecute = sqlToExecute + ", ''";
	        }
	        if (columns[7]) {
	          sqlToExecute = sqlToExecute + ", ''";
	        }
	        if (columns[8]) {
	          sqlToExecute = sqlToExecute + ", ''";
	        }
	        if (columns[9]) {
	          sqlToExecute = sqlToExecute + ", ''";
	        }
	        if (columns[11]) {
	          sqlToExecute = sqlToExecute + ", ''";
	        }
	        if (columns[12]) {
	          sqlToExecute = sqlToExecute + ", -1";
	        }
	        sqlToExecute = sqlToExecute + ", UPPER(PRODUCT_LINK.CODE) codex ";

	        if (orderByCondition == 2) {
	          sqlToExecute = sqlToExecute + ", UPPER(" + PersistenceDelegate.getCFsLongDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ") longdescr ";
	        }
	        else
	        {
	          sqlToExecute = sqlToExecute + ", UPPER(" + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ") DESCR ";
	        }

	        // Filler for UNIQUEPOOLITEM.
	        sqlToExecute = sqlToExecute + ", ''";

	        // Filler for LOTNUMBERREQUIRED, present only when the main select has it.
	        if (hasOrs()) {
	          sqlToExecute = sqlToExecute + ", ''";
	        }

	        // Fillers for size type ID, code and description.
	        sqlToExecute = sqlToExecute + ", -1, '', ''";

	        sqlToExecute = sqlToExecute + " from PRODUCT_LINK ";

	        // PRODUCTGROUP is joined only when a group is requested, matched through the group
	        // code stored on PRODUCT_LINK.
	        if (productGroupID != -1L) sqlToExecute = sqlToExecute + ", PRODUCTGROUP ";

	        sqlToExecute = sqlToExecute + " where PRODUCT_LINK.CODE NOT IN (SELECT PRODUCT.CODE from PRODUCT)";

	        if (productGroupID != -1L) sqlToExecute = sqlToExecute + " AND PRODUCTGROUP.CODE = PRODUCT_LINK.PRODUCTGROUPCODE  AND PRODUCTGROUP.PRODUCTGROUP_ID = ? ";

	        // Repeats only the code, description and long-description criteria against
	        // PRODUCT_LINK, and only when the main where clause used them. Each added clause has
	        // one placeholder, bound at the end in the same loop order.
	        if ((sc != null) && (whereClause != null)) {
	          for (int i = 0; i < sc.getNoConditions(); i++) {
	            if ((sc.getField(i).equals("code")) && (whereClause.indexOf("PRODUCT.CODE") != -1)) {
	              sqlToExecute = sqlToExecute + " AND " + persistenceDelegateHelper.getOneWhereClause("code", "PRODUCT_LINK.CODE", sc.getRelOperator(i));
	            }

	            if ((sc.getField(i).equals("description")) && (whereClause.indexOf("PRODUCT_DESC.PRODUCT_ID") != -1)) {
	              sqlToExecute = sqlToExecute + " AND " + persistenceDelegateHelper.getOneWhereClause("description", "    " + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(getSession().getCurrentLanguage().getID())), sc.getRelOperator(i));
	            }

	            if ((sc.getField(i).equals("longDescription")) && (whereClause.indexOf("PRODUCT_DESC.LONGDESCRIPTION") != -1)) {
	              sqlToExecute = sqlToExecute + " AND " + persistenceDelegateHelper.getOneWhereClause("longDescription", PersistenceDelegate.getCFsLongDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(getSession().getCurrentLanguage().getID())), sc.getRelOperator(i));
	            }
	          }
	        }

	        // Prepared once and reused for each row to find the PRODUCT_LINK ID of every union row
	        // that has ID 0.
	        stmt1 = con.prepareStatement("select PRODUCT_LINK_ID from PRODUCT_LINK where CODE = ?");
	      }

	      // The ORDER BY applies to the whole union and uses aliases both branches share:
	      // longdescr for condition 2, descr for 0 and codex otherwise.
	      String orderBy = "";
	      if (orderByCondition == 2) {
	        orderBy = " ORDER BY longdescr, codex ";
	      } else {
	        if (orderByCondition == 0) {
	          orderBy = " ORDER BY descr, codex ";
	        }
	        else orderBy = " ORDER BY codex";
	      }
	      sqlToExecute = sqlToExecute + orderBy;

	      // A begin row of 0 turns the query into a count of all matches. Any other value wraps it
	      // in a ROWNUM window whose limits are bound after every other value.
	      long beginRow = sc.getBeginRow();
	      if (beginRow == 0L) {
	        sqlToExecute = "select count(1) " + "  from (" + "select dynamicsql.* " + "          from ( " + sqlToExecute + "              ) dynamicsql " + "        ) ";
	      }
	      else
	      {
	        // For example, rows 21 to 40 would need 40 bound for rownum and 21 for rnum. These two
	        // limits are the last placeholders.
	        sqlToExecute = "select * " + "  from (" + "select dynamicsql.*, rownum rnum " + "          from ( " + sqlToExecute + "              ) dynamicsql " + "         where rownum <= ? " + ")  where rnum >= ? ";
	      }

			stmt = con.prepareStatement(sqlToExecute, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);

	      // Binding-position counter. Every later block increments it before each set call, so it
	      // must track the placeholders in the SQL text exactly.
	      int numberOfConditions = 1;

	      // Column 7's placeholder sits in the select list, before every where placeholder.
	      if (columns[7]) {
	        stmt.setLong(numberOfConditions++, customerID);
	      }
	      if (sqlWhere != null) {
	        // The helper binds the criteria values starting at the current position.
	        persistenceDelegateHelper.doBindVariables(numberOfConditions, stmt, sc);
	      }
	      if (sc != null) {
	        numberOfConditions += sc.getNoOfConditionsUsedToBindVariables();
	      }
	      // Turns the next free position into the last used one, because later blocks increment
	      // before binding. Example: with column 7 shown and two criteria values, 1 becomes 2,
	      // then 4 after the criteria, then 3, and the next value goes to 4.
	      numberOfConditions--;

	      if (productGroupID != -1L) {
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, productGroupID);
	      }

	      if ((allowedTypesOfMerchandize != null) && (allowedTypesOfMerchandize.size() < 5)) {
	        // For four types, the one value absent from 3, 1, 2, 4, 5 (checked in that order) is
	        // bound; for example [1, 2, 4, 5] binds 3. Lists of one to three values bind each
	        // value in list order, and an empty list binds nothing.
	        if (allowedTypesOfMerchandize.size() == 4) {
	          if (allowedTypesOfMerchandize.contains(Integer.valueOf(3)) == false) {
	            numberOfConditions++;
	            stmt.setInt(numberOfConditions, 3);
	          }
	          else if (allowedTypesOfMerchandize.contains(Integer.valueOf(1)) == false) {
	            numberOfConditions++;
	            stmt.setInt(numberOfConditions, 1);
	          }
	          else if (allowedTypesOfMerchandize.contains(Integer.valueOf(2)) == false) {
	            numberOfConditions++;
	            stmt.setInt(numberOfConditions, 2);
	          }
	          else if (allowedTypesOfMerchandize.contains(Integer.valueOf(4)) == false) {
	            numberOfConditions++;
	            stmt.setInt(numberOfConditions, 4);
	          }
	          else if (allowedTypesOfMerchandize.contains(Integer.valueOf(5)) == false) {
	            numberOfConditions++;
	            stmt.setInt(numberOfConditions, 5);
	          }
	        }
	        else {
	          Iterator it = allowedTypesOfMerchandize.iterator();
	          while (it.hasNext()) {
	            Object obj = it.next();
	            numberOfConditions++;
	            stmt.setInt(numberOfConditions, ((Integer)obj).intValue());
	          }
	        }
	      }

	      if ((allowedSoilMethods != null) && (!allowedSoilMethods.isEmpty())) {
	        for (int i = 0; i < allowedSoilMethods.size(); i++) {
	          Object obj = allowedSoilMethods.get(i);
	          numberOfConditions++;
	          stmt.setInt(numberOfConditions, ((Integer)obj).intValue());
	        }
	      }

	      // The business unit three times, for processing, invoicing and internal processing, then
	      // the customer.
	      if (filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId > 0L) {
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, customerID);
	      }
	      if (filterForDefaultOrProcessingOrInvoiceingBusinessUnitId > 0L) {
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, filterForDefaultOrProcessingOrInvoiceingBusinessUnitId);
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, filterForDefaultOrProcessingOrInvoiceingBusinessUnitId);
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, customerID);
	      }

	      // The group's values follow the order its fragments were appended: processed unit,
	      // internal processing of the current unit, processed-or-internal, internal with
	      // processing, processing-or-allowed.
	      if (buFilterActive) {
	        if (processedBUID != -1L) {
	          numberOfConditions++;
	          stmt.setLong(numberOfConditions, processedBUID);
	        }
	        // Customer for CA.CUSTOMER_ID, then the current business unit twice for the allowed-BU
	        // fragment. Counts here must match the placeholders from getInternalCalcFilterSql.
	        if (filterInternalProcessingCurrentBU) {
	          numberOfConditions++;
	          stmt.setLong(numberOfConditions, customerID);
	          numberOfConditions++;
	          stmt.setLong(numberOfConditions, currentBuID);
	          numberOfConditions++;
	          stmt.setLong(numberOfConditions, currentBuID);
	        }

	        if (filterProcessedOrInternallyProcessedByBU) {
	          numberOfConditions++;
	          stmt.setLong(numberOfConditions, currentBuID);
	          numberOfConditions++;
	          stmt.setLong(numberOfConditions, currentBuID);
	          numberOfConditions++;
	          stmt.setLong(numberOfConditions, customerID);
	        }

	        // Customer, the processing business unit, then the internal business unit twice for
	        // the allowed-BU fragment.
	        if ((filterForInternalBusinessUnitId != -1L) && (filterForProcessingBusinessUnitId != -1L))
	        {
	          numberOfConditions++;
	          stmt.setLong(numberOfConditions, customerID);
	          numberOfConditions++;
	          stmt.setLong(numberOfConditions, filterForProcessingBusinessUnitId);
	          numberOfConditions++;
	          stmt.setLong(numberOfConditions, filterForInternalBusinessUnitId);
	          numberOfConditions++;
	          stmt.setLong(numberOfConditions, filterForInternalBusinessUnitId);
	        }
	        // Customer, the current unit for the processing test, then the current unit twice more
	        // for the allowed-BU fragment.
	        if (filterForProcessingOrAllowedBUs) {
	          numberOfConditions++;
	          stmt.setLong(numberOfConditions, customerID);
	          numberOfConditions++;
	          stmt.setLong(numberOfConditions, currentBuID);
	          numberOfConditions++;
	          stmt.setLong(numberOfConditions, currentBuID);
	          numberOfConditions++;
	          stmt.setLong(numberOfConditions, currentBuID);
	        }
	      }

	      // Customer ID for the CUSTOMERTYPE test, which sits after the business-unit group in the
	      // SQL.
	      if ((processedBUID > 0L) && (customerID > 0L)) {
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, customerID);
	      }

	      // Mirrors the product-group-per-customer condition and binds its single customer
	      // placeholder.
	      if ((!searchWithoutProductGroups) && (customerID != -1L) && (invoicedBUID == -1L))
	      {
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, customerID);
	      }
	      // Invoicing business unit first, then the customer, as they appear in the subquery.
	      if ((customerID != -1L) && (invoicedBUID != -1L)) {
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, invoicedBUID);
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, customerID);
	      }
	      if (filterForResidentialRent > -1L) {
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, filterForResidentialRent);
	        numberOfConditions++;
	        stmt.setDate(numberOfConditions, today);
	        numberOfConditions++;
	        stmt.setDate(numberOfConditions, today);
	      }

	      // Each optional date is bound only if its placeholder was written, in the same order.
	      if (filterForPLPCustomerID > -1L) {
	        if (filterForCustomerDateActive != null) {
	          numberOfConditions++;
	          stmt.setDate(numberOfConditions, filterForCustomerDateActive);
	        }
	        if (filterForCustomerDateInactive != null) {
	          numberOfConditions++;
	          stmt.setDate(numberOfConditions, filterForCustomerDateInactive);
	        }
	        if (searchForActivePLPC) {
	          numberOfConditions++;
	          stmt.setDate(numberOfConditions, today);
	        }

	      }

	      if (filterForPriceListPerCustomer_CustomerID > -1L) {
	        numberOfConditions++;
	        stmt.setDate(numberOfConditions, today);
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, filterForPriceListPerCustomer_CustomerID);
	        numberOfConditions++;
	        stmt.setDate(numberOfConditions, today);
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, filterForPriceListPerCustomer_CustomerID);
	        numberOfConditions++;
	        stmt.setDate(numberOfConditions, today);
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, filterForPriceListPerCustomer_CustomerID);
	      }

	      // Product group IDs follow the price-list values because the multi-plant and conversion
	      // conditions between them in the SQL are literals and take no placeholders.
	      if (productGroupIDs != null) {
	        for (Long productGroupIdValue : productGroupIDs) {
	          numberOfConditions++;
	          stmt.setLong(numberOfConditions, productGroupIdValue.longValue());
	        }
	      }

	      // Special-scan values follow the product groups; the stock-definition, supplier and
	      // aggregated-product conditions in between take no placeholders.
	      if (filterForBusinessUnitSpecialScan != -1L) {
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, filterForBusinessUnitSpecialScan);
	      }
	      if (excludeBusinessUnitSpecialScans) {
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, customerID);
	      }

	      if (filterForActivity > 0L) {
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, filterForActivity);
	      }

	      if (filterForTypeOfMerchandise > 0L) {
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, filterForTypeOfMerchandise);
	      }

	      if (filterForContractProduct > 0L) {
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, filterForContractProduct);
	      }

	      if (filterForActiveContractsProductsForCustomerID > 0L)
	      {
	        numberOfConditions++;
	        stmt.setString(numberOfConditions, "20");
	        numberOfConditions++;
	        stmt.setString(numberOfConditions, "30");
	        numberOfConditions++;
	        stmt.setString(numberOfConditions, "Y");
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, filterForActiveContractsProductsForCustomerID);
	      }

	      if (filterForActiveBrandedContractProductsForCustomerID > 0L) {
	        numberOfConditions++;
	        stmt.setString(numberOfConditions, "20");
	        numberOfConditions++;
	        stmt.setString(numberOfConditions, "30");
	        numberOfConditions++;
	        stmt.setString(numberOfConditions, "Y");
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, filterForActiveBrandedContractProductsForCustomerID);
	        numberOfConditions++;
	        stmt.setString(numberOfConditions, "Y");
	        numberOfConditions++;
	        stmt.setString(numberOfConditions, "Y");
	      }

	      // The current unit for internal processing, then the lower and upper customer numbers,
	      // then at most one of the processing unit or the plant.
	      if ((minMaxCustomerNumberList != null) && (!minMaxCustomerNumberList.isEmpty()))
	      {
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, currentBuID);
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, ((Long)minMaxCustomerNumberList.get(0)).longValue());
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, ((Long)minMaxCustomerNumberList.get(1)).longValue());
	        if (filterForSelectedProcessingBusinessUnitID > 0L) {
	          numberOfConditions++;
	          stmt.setLong(numberOfConditions, filterForSelectedProcessingBusinessUnitID);
	        }
	        else if (filterForProcessingBusinessUnitOfServicedPlantID > 0L) {
	          numberOfConditions++;
	          stmt.setLong(numberOfConditions, filterForProcessingBusinessUnitOfServicedPlantID);
	        }

	      }

	      // Status IDs for work-order codes 10, 20 and 25 in the session locale, then the current
	      // business unit for SR.MANAGEDBYBU_ID or WO.BUSINESSUNIT_ID. After that come the
	      // optional values, in the order getSQLStatementForProductsLinkedToWorkOrder adds their
	      // placeholders.
	      if (filterForProductsLinkedToWorkOrder) {
	          numberOfConditions++;
	          stmt.setLong(numberOfConditions, appServerCache.getStatusID("WO", "10", getSession().getLocale()));
	          numberOfConditions++;
	          stmt.setLong(numberOfConditions, appServerCache.getStatusID("WO", "20", getSession().getLocale()));
	          numberOfConditions++;
	          stmt.setLong(numberOfConditions, appServerCache.getStatusID("WO", "25", getSession().getLocale()));
	          numberOfConditions++;
	          stmt.setLong(numberOfConditions, getSession().getCurrentBusinessUnit().getID());

	          if(filterForWorkOrderProcessingStockroom > 0)
	          {
	        	  numberOfConditions++;
		          stmt.setLong(numberOfConditions, filterForWorkOrderProcessingStockroom);
	          }
	          
	          if(!filterForWorkOrderReference.isEmpty())
	          {
	        	  numberOfConditions++;
		          stmt.setString(numberOfConditions, filterForWorkOrderReference);
	          }

	          if(filterForCustomer > 0)
	          {
	        	  numberOfConditions++;
	        	  stmt.setLong(numberOfConditions, filterForCustomer);
	          }
	          if(filterForDeliveryPoint > 0)
	          {
	        	  numberOfConditions++;
	        	  stmt.setLong(numberOfConditions, filterForDeliveryPoint);
	          }
	          if(filterForDepartment > 0)
	          {
	        	  numberOfConditions++;
	        	  stmt.setLong(numberOfConditions, filterForDepartment);
	          }
	          if(filterForWearer > 0)
	          {
	        	  numberOfConditions++;
	        	  stmt.setLong(numberOfConditions, filterForWearer);
	          }
	      }

	      // The union branch's placeholders come after every main where value. The group ID comes
	      // first, matching its place in the PRODUCT_LINK where clause.
	      if ((alsoNotExisting) && (productGroupID != -1L)) {
	        numberOfConditions++;
	        stmt.setLong(numberOfConditions, productGroupID);
	      }

	      // Skips every condition that the earlier PRODUCT_LINK loop did not turn into a clause,
	      // so exactly one value, taken from the criteria by index, is bound per added clause.
	      if ((alsoNotExisting) && (whereClause != null) && (sc != null)) {
	        for (int i = 0; i < sc.getNoConditions(); i++) {
	          if (((!sc.getField(i).equals("code")) || (whereClause.indexOf("PRODUCT.CODE") == -1)) && ((!sc.getField(i).equals("description")) || (whereClause.indexOf("PRODUCT_DESC.PRODUCT_ID") == -1)) && ((!sc.getField(i).equals("longDescription")) || (whereClause.indexOf("PRODUCT_DESC.LONGDESCRIPTION") == -1))) continue;
	          numberOfConditions++;
	          stmt.setObject(numberOfConditions, persistenceDelegateHelper.getBinding(i, sc));
	        }

	      }

	      // Binds the row-window limits, if any, into the final positions.
	      PersistenceDelegate.doBindRowLoadVariables(stmt, sc);

	      rs = stmt.executeQuery();

	      // The fetch size serves only as the initial capacity of the list.
	      al = new ArrayList(rs.getFetchSize());

	      // For a count request, the single count row is returned as a one-element list; the
	      // finally block still closes the statement.
	      if ((PersistenceDelegate.isCountSelect(sc)) && (rs.next())) {
	        al.add(Long.valueOf(rs.getLong(1)));

	        return al;
	      }
	      // Columns are read in the exact order they were selected. idx must advance for every
	      // selected column, even those whose value is not kept.
	      while (rs.next()) {
	        int idx = 1;
	        long id = rs.getLong(idx++);
	        Product product = new Product(id);
	        product.setCode(rs.getString(idx++));
	        // Read only when the module puts SALESONLY into the select; "Y" means sales-only.
	        if (hasCatalogueSales()) {
	          product.setSalesOnly("Y".equals(rs.getString(idx++)));
	        }

	        // The ID columns from the additional-column override create bare ProductGroup, Fabric
	        // and Color objects, which later description and code columns are attached to.
	        if (extraColumns[0]) {
	          product.setProductGroup(new ProductGroup(rs.getLong(idx++)));
	        }
	        if (extraColumns[1]) {
	          product.setFabric(new Fabric(rs.getLong(idx++)));
	        }

	        if (extraColumns[2]) {
	          product.setColor(new Color(rs.getLong(idx++)));
	        }

	        // Code and description come from fixed columns, so the copies in visible columns 0 and
	        // 1 are skipped.
	        if (columns[0]) {
	          idx++;
	        }

	        if (columns[1]) {
	          idx++;
	        }

	        if (columns[2]) {
	          // A null MODEL counts as not a model; only "Y" makes the product a model.
	          String model = rs.getString(idx++);
	          if (rs.wasNull()) product.setModel(false); else {
	            product.setModel("Y".equals(model));
	          }
	        }

	        // The color description is kept only if the color ID column was selected; otherwise
	        // the column is skipped to keep idx aligned. Fabric below works the same way.
	        if (columns[3]) {
	          if (product.getColor() != null)
	            product.getColor().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
	          else {
	            idx++;
	          }
	        }

	        if (columns[4]) {
	          if (product.getFabric() != null)
	            product.getFabric().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
	          else {
	            idx++;
	          }
	        }

	        if (columns[5]) {
	          product.setTypeOfMerchandise(rs.getInt(idx++));
	        }

	        if (columns[6]) {
	          if (product.getProductGroup() != null)
	            product.getProductGroup().setCode(rs.getString(idx++));
	          else {
	            idx++;
	          }
	        }

	        // Column 7 holds the business-unit code from the customer-activities subselect. It is
	        // stored on the product group as its legacy code, and only when a group object exists.
	        if (columns[7]) {
	          if (product.getProductGroup() != null)
	            product.getProductGroup().setLegacyProductGroupCode(rs.getString(idx++));
	          else {
	            idx++;
	          }
	        }

	        if(columns[8])
	        {
	        	product.setSupplierProductCode(rs.getString(idx++));
	        }
	        
	        if(columns[9])
	        {
	        	product.setSupplierProductDesc(rs.getString(idx++));
	        }
	        
	        // Whichever of ranking or priority is read first creates the ProductRanking object.
	        if (columns[11])
	        {
	          product.setProductRanking(new ProductRanking());
	          product.getProductRanking().setRanking(rs.getString(idx++));
	        }
	        if (columns[12])
	        {
	          if (product.getProductRanking() == null) {
	            product.setProductRanking(new ProductRanking());
	          }
	          product.getProductRanking().setPriority(rs.getShort(idx++));
	        }

	        // skip the upper-cased code column used for sorting
	        idx++;
	        // The single description is the upper-cased DESCR or longdescr value, tagged with the
	        // session language.
	        ArrayList descr = new ArrayList(1);
	        DescriptionObject dob = new DescriptionObject();
	        dob.setLanguage(getSession().getCurrentLanguage());
	        dob.setDescription(rs.getString(idx++));
	        descr.add(dob);
	        product.setAllDescriptions(descr);

	        // A null unique-pool value reads as false, as does a null lot-number value below.
	        String uniquePool = rs.getString(idx++);
	        if (rs.wasNull()) product.setUniquePoolItem(false); else {
	          product.setUniquePoolItem("Y".equals(uniquePool));
	        }
	        if (hasOrs()) {
	          String lotNumber = rs.getString(idx++);
	          if (rs.wasNull()) product.setLotNumberRequired(false); else {
	            product.setLotNumberRequired("Y".equals(lotNumber));
	          }
	        }

	        // The size-type description is the last column, so idx does not advance after it.
	        product.setSizeType(new SizeType(rs.getLong(idx++)));
	        product.getSizeType().setCode(rs.getString(idx++));
	        product.getSizeType().setDescription(rs.getString(idx));
	        // Rows from the PRODUCT_LINK branch arrive with ID 0. Their PRODUCT_LINK ID is looked
	        // up by code and set as the product's ID.
	        if ((alsoNotExisting) && (id == 0L)) {
	          stmt1.setString(1, product.getCode());
	          rs1 = stmt1.executeQuery();
	          rs1.next();
	          product.setID(rs1.getLong(1));
	        }

	        al.add(product);
	      }
	    }
	    catch (Exception e)
	    {
	      // Any failure, including a bad cast of a filter value, goes to the server exception
	      // handler. If the handler returns, the list built so far is returned, or null if the
	      // failure came before the list was created.
	      ExceptionHandlerServer.handle(e);
	    } finally {
	      // Closes the main result set and statement, then the last link lookup and its statement.
	      try {
	        DbUtils.close(rs, stmt);
	        if (rs1 != null) rs1.close();
	        if (stmt1 != null) stmt1.close();
	      } catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
	      }
	    }
	    return al;
	  }

	  /**
	   * Builds an exists subquery over work-order lines whose product link is the product, for
	   * orders with ORIGIN below 6. Joins are added only when a filter needs them, and a delivery
	   * point is taken from the employment, then its locker, then its dispenser. Lines must be
	   * open: 10 ordered, 2 cancelled and 7 filled passes, but 8 filled does not. The reference
	   * matches anywhere in REFERENCENUMBER. Placeholders: three statuses and the business unit,
	   * then stockroom, reference, customer, delivery point, department and wearer when set.
	   */
	  protected static String getSQLStatementForProductsLinkedToWorkOrder(DTOWorkOrderProductSelectionFilter selectionFilter) {

	    return " and exists (select 1 from WORKORDERLINE WOL join WORKORDER WO on WOL.WORKORDER_ID = WO.WORKORDER_ID\n" + (selectionFilter.isFilterForWorkOrderProcessedByCurrentBU() || selectionFilter.getFilterForWorkOrderProcessingStockroom() > 0L ? "join STOCKROOM SR on WO.PROCESSINGSTOCKROOM_ID = SR.STOCKROOM_ID\n" : "") + (selectionFilter.getFilterForDeliveryPoint() <= 0L && selectionFilter.getFilterForDepartment() <= 0L && selectionFilter.getFilterForWearer() <= 0L ? "" : "join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID\n") + (selectionFilter.getFilterForDeliveryPoint() > 0L ? "left outer join GARMENTDISPENSER GD on GD.GARMENTDISPENSER_ID = WE.GARMENTDISPENSER_ID\nleft outer join LOCKER L on L.LOCKER_ID = WE.LOCKER_ID\njoin DELIVERYPOINT DP on DP.DELIVERYPOINT_ID = COALESCE(WE.DELIVERYPOINT_ID, L.DELIVERYPOINT_ID, GD.DELIVERYPOINT_ID)\n" : "") + (selectionFilter.getFilterForDepartment() > 0L ? "join DISTRIBUTIONPOINT_LINK DISTRP on DISTRP.DISTRIBUTIONPOINT_LINK_ID = WE.DISTRIBUTIONPOINT_ID\n" : "") + "where WOL.PRODUCT_LINK_ID = PRODUCT.PRODUCT_ID\nand WO.ORIGIN < 6\nand WO.STATUS_ID in (?, ?, ?)\nand WOL.QUANTITYORDERED > WOL.QUANTITYCANCELLED + WOL.QUANTITYFILLED\n" + (selectionFilter.isFilterForWorkOrderProcessedByCurrentBU() ? "and SR.MANAGEDBYBU_ID = ?\n" : "and WO.BUSINESSUNIT_ID = ?\n") + (selectionFilter.getFilterForWorkOrderProcessingStockroom() > 0L ? "and SR.STOCKROOM_ID = ?\n" : "") + (selectionFilter.isFilterForPersonalizedGarments() ? "and WO.WEAREREMPLOYMENT_LINK_ID is not null\n" : "and WO.WEAREREMPLOYMENT_LINK_ID is null\n") + (!selectionFilter.getFilterForWorkOrderReference().isEmpty() ? "and WO.REFERENCENUMBER like '%'|| ? ||'%'\n" : "") + (selectionFilter.getFilterForCustomer() > 0L ? "and WO.CUSTOMER_LINK_ID = ?\n" : "") + (selectionFilter.getFilterForDeliveryPoint() > 0L ? "and DP.DELIVERYPOINT_ID = ?\n" : "") + (selectionFilter.getFilterForDepartment() > 0L ? "and DISTRP.DEPARTMENT_LINK_ID = ?\n" : "") + (selectionFilter.getFilterForWearer() > 0L ? "and WE.WEARER_ID = ?\n" : "") + ")";
	  }

	  /**
	   * True when the ORS module is active, which adds LOTNUMBERREQUIRED to the select, the
	   * grouping, the union fillers and the reader.
	   */
	  private boolean hasOrs() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.ORS);
	}

	/**
	 * Splits on commas and trims each part, so "5, 9" gives [5, 9]. An empty or non-numeric part
	 * throws NumberFormatException.
	 */
	private static List<Long> parseIdList(String ids) {
		List<Long> result = new ArrayList<Long>();
		for (String part : ids.split(",")) {
			result.add(Long.valueOf(part.trim()));
		}
		return result;
	}
	
	/**
	 * True when the catalogue-sales module is active, which adds SALESONLY after the code in the
	 * select, the grouping, the union fillers and the reader.
	 */
	private boolean hasCatalogueSales() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.CATALOGUESALES);
	}

	@Override
	public String getDBColumnByProperty(String property)
	  {
	    // Properties of related objects are passed to those objects' own mappers with the prefix
	    // removed; for example, productGroup.code reaches PDProductGroup as code. Prefixes color.
	    // and fabric. map to the code column whatever follows them. Anything else is looked up on
	    // PRODUCT.
	    if (property.startsWith("supplier."))
	      return PDSupplier.getDBColumnByPropertyName(property.substring(property.indexOf("supplier.") + "supplier.".length()));
	    if (property.startsWith("color.")) {
	      return "COLOR.CODE";
	    }
	    if (property.startsWith("fabric.")) {
	      return "FABRIC.CODE";
	    }
	    if (property.startsWith("productGroup."))
	      return PDProductGroup.getDBColumnByPropertyName(property.substring(property.indexOf("productGroup.") + "productGroup.".length()));
	    if (property.startsWith("sizeType."))
	      return PDSizeType.getDBColumnByPropertyName(property.substring(property.indexOf("sizeType.") + "sizeType.".length()));
	    if (property.startsWith("washingProcess."))
	      return PDWashingProcess.getDBColumnByPropertyName(property.substring(property.indexOf("washingProcess.") + "washingProcess.".length()));
	    if (property.startsWith("weighingCategory."))
	      return PDWeighingCategory.getDBColumnByPropertyName(property.substring(property.indexOf("weighingCategory.") + "weighingCategory.".length()));
	    if (property.startsWith("taxgroup."))
	      return PDTaxGroup.getDBColumnByPropertyName(property.substring(property.indexOf("taxgroup.") + "taxgroup.".length()));
	    return getDBColumnByPropertyName(property);
	  }

	  /**
	   * Maps a product property to a column or to a scalar subselect; description lookups inline
	   * the session language ID as a number. Several names use aliases such as a, pdm,
	   * PRODUCT_DESC or MISPRODUCT that the search in this class does not join, so any query using
	   * them must supply those aliases.
	   */
	  public String getDBColumnByPropertyName(String property)
	  {
	    if (property.equals("description"))
	      return PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()));
	    if (property.equals("code"))
	      return "PRODUCT.CODE";
	    if (property.equals("longDescription"))
	      return PersistenceDelegate.getCFsLongDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()));
	    if (property.equals("shortDescription"))
	      return "PRODUCT.SHORTDESCRIPTION";
	    if (property.equals("autoReplacement"))
	      return "PRODUCT.AUTOREPLACEMENT";
	    if (property.equals("garmentSet"))
	      return "PRODUCT.GARMENTSET";
	    if (property.equals("active"))
	      return "PRODUCT.ACTIVE";
	    if (property.equals("legacyProductCode"))
	      return "PRODUCT.LEGACYPRODUCTCODE";
	    if (property.equals("minimumTurnAround"))
	      return "PRODUCT.MINIMUMTURNAROUND";
	    if (property.equals("model"))
	      return "PRODUCT.MODEL";
	    if (property.equals("occupancyRelated"))
	      return "PRODUCT.OCCUPANCYRELATED";
	    if (property.equals("pack"))
	      return "PRODUCT.PACK";
	    if (property.equals("packingAmount"))
	      return "PRODUCT.PACKINGAMOUNT";
	    if (property.equals("packingSequence"))
	      return "PRODUCT.PACKINGSEQUENCE";
	    if (property.equals("recordPassiveStock"))
	      return "PRODUCT.RECORDPASSIVESTOCK";
	    if (property.equals("soilCountMethod"))
	      return "PRODUCT.SOILCOUNTMETHOD";
	    if (property.equals("specialSize"))
	      return "PRODUCT.SPECIALSIZE";
	    if (property.equals("theoreticalWeight"))
	      return "PRODUCT.THEORETICALWEIGHT";
	    if (property.equals("typeOfMerchandise"))
	      return "PRODUCT.TYPEOFMERCHANDISE";
	    if (property.equals("volumeUnits"))
	      return "PRODUCT.VOLUMEUNITS";
	    if (property.equals("parentProduct.code")) return "a.CODE";
	    if (property.equals("parentProduct")) return "PRODUCT.PARENTPRODUCT_ID";
	    if (property.equals("invoiceColumn")) return "PRODUCT.INVOICECOLUMN";
	    if (property.equals("maxWashes")) return "PRODUCT.MAXWASHES";
	    if (property.equals("exchangeMethod")) return "PRODUCT.EXCHANGEMETHOD";
	    if (property.equals("squareMeters")) return "PRODUCT.SQUAREMETERS";
	    if ("language_id".equals(property)) return "PRODUCT_DESC.LANGUAGE_ID";
	    if ("businessunit_id".equals(property)) return "BUSINESSUNITACTIVITIES.BUSINESSUNIT_ID";
	    if (property.equals("productGroup")) return "PRODUCT.PRODUCTGROUP_ID";
	    if ("parentproductgroup_id".equals(property)) return "PARENTPRODUCT.PRODUCTGROUP_ID";
	    if ("product_id".equals(property)) return "PRODUCT.PRODUCT_ID";
	    if (property.equals("uniquePoolItem")) return "PRODUCT.UNIQUEPOOLITEM";
	    if (property.equals("putUpType")) return "PRODUCT.PUTUPTYPE";
	    if (property.equals("finishingcode")) return "FINISHINGCODE.FINISHINGCODE";
	    if (property.equals("fulfillmentgroup")) return "PRODUCT.FULFILLMENTGROUP";
	    if (property.equals("misproduct")) return "MISPRODUCT.CODE";
	    if (property.equals("benchmarkrelevant")) return "PRODUCT.BENCHMARKRELEVANT";
	    if (property.equals("storageLine")) return "pdm.STORAGELINE";
	    if (property.equals("overFlowLine")) return "pdm.OVERFLOWLINE";
	    if (property.equals("overFlowLine2")) return "pdm.OVERFLOWLINE2";
	    if (property.equals("cleanLine")) return "pdm.CLEANLINE";
	    if (property.equals("amberWeight")) return "pdm.AMBERWEIGHT";
	    if (property.equals("redWeight")) return "pdm.REDWEIGHT";
	    if (property.equals("overWeight")) return "pdm.OVERWEIGHT";
	    if (property.equals("dryProgram")) return "pdm.DRYPROGRAM";
	    if (property.equals("maxcartqty")) return "PRODUCT.MAXCARTQTY";
	    if (property.equals("optimafactor")) return "PRODUCT.OPTIMAFACTOR";
	    if (property.equals("packType")) return "PRODUCT.PACKTYPE";

	    // These code, description and supplier lookups are scalar subselects correlated on the
	    // product row, so they need no join.
	    if (property.equals("productGroupCode")) return "       (select pg.code\n          from productgroup pg\n         where pg.productgroup_id = product.productgroup_id)";
	    if (property.equals("fabricCode")) return "(select f.code from fabric f where f.fabric_id = product.fabric_id)";
	    if (property.equals("washingProcessCode")) return "       (select wp.code\n          from washingprocess wp\n         where wp.washingprocess_id = product.washingprocess_id)";
	    if (property.equals("productGroupDesc")) return "       (select pgd.description\n          from productgroup_desc pgd\n         where pgd.productgroup_id =\n               (select pg.productgroup_id\n                  from productgroup pg\n                 where pg.productgroup_id = product.productgroup_id)\n           and pgd.language_id = " + getSession().getCurrentLanguage().getID() + ")";

	    if (property.equals("fabricDesc")) return "       (select fd.description\n          from fabric_desc fd\n         where fd.fabric_id =\n               (select f.fabric_id\n                  from fabric f\n                 where f.fabric_id = product.fabric_id)\n           and fd.language_id = " + getSession().getCurrentLanguage().getID() + ")";

	    if (property.equals("washingProcessDesc")) return "       (select wpd.description\n          from washingprocess_desc wpd\n         where wpd.washingprocess_id =\n               (select wp.washingprocess_id\n                  from washingprocess wp\n                 where wp.washingprocess_id = product.washingprocess_id)\n           and wpd.language_id = " + getSession().getCurrentLanguage().getID() + ")";

	    if (property.equals("supplierNumber")) return "       (select s.suppliernumber\n          from supplier s\n         where s.supplier_id = product.supplier_id)";

	    if (property.equals("supplierName")) return "(select s.name from supplier s where s.supplier_id = product.supplier_id)";

	    if (property.equals("productranking_id")) return "PRODUCT.PRODUCTRANKING_ID";
	    if (property.equals("lotnumberrequired")) return "PRODUCT.LOTNUMBERREQUIRED";

	    if ("description".equals(property)) {
	      return PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(getSession().getCurrentLanguage().getID()));
	    }
	    if(property.equals("supplierProductCode"))
	    {
	    	return "SP.SUPPLIERPRODUCTCODE";
	    }
	    
	    if(property.equals("bulkPackingActiveStockType"))
	    {
	    	return "PRODUCT.BULKPACKINGACTIVESTOCKTYPE";
	    }
	    
	    // An unknown property name throws instead of producing an empty column.
	    throw new IllegalArgumentException("Wrong column property " + property);
	  }

	  /**
	   * Reads the session of the current server request on every call.
	   */
	  private Session getSession()
	  {
	    return ServerSessionMgr.getCurrentSession();
	  }

	  /**
	   * Returns the overrides set during the last search run by this instance.
	   */
	  @Override
	  public Object[][] getAdditionalColumnsByRowNumOverride() {
	    return persistenceDelegateHelper.getAdditionalColumnsByRowNumOverride();
	  }

	  /**
	   * Delegates to the helper; this class never sets duplicate-column overrides itself.
	   */
	  @Override
	  public int[][] getDuplicateColumnsByRowNumOverride() {
	    return persistenceDelegateHelper.getDuplicateColumnsByRowNumOverride();
	  }

	  /**
	   * Returns the value of the condition on filterName and removes that condition from the
	   * criteria, so the helper does not turn it into SQL and a second read returns null. Null
	   * criteria or no such condition give null.
	   */
	  protected Object calculateFilterValue(SelectionCriteria sc, String filterName)
	  {
	    SelectionCriteria.ConditionObject co = null;
	    Object filterValue = null;
	    if (sc != null) {
	      co = sc.getConditionForField(filterName);
	    }
	    if (co != null) {
	      filterValue = co.getValue();
	      sc.removeCondition(co);
	    }
	    return filterValue;
	  }

	  /**
	   * Builds the customer-activity exists test used by three business-unit filters.
	   * checkProcessingBU adds a processing-unit test, and processingBuMandatory picks "and" or
	   * "or" between it and the allowed-BU fragment. For example, (true, false) gives "...
	   * CA.CUSTOMER_ID = ? and ( CA.PROCESSBUSINESSUNIT_ID = ? or <allowed> ) )", where the last
	   * two parentheses close the group and the exists.
	   */
	  protected static String getInternalCalcFilterSql(boolean checkProcessingBU, boolean processingBuMandatory)
	  {
	    String sqlStatement = " and exists (select 1\r\n" + 
	      "  from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n" + 
	      " where CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" + 
	      "   and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID\r\n" + 
	      "   and CA.CUSTOMER_ID = ?\r\n";

	    sqlStatement = sqlStatement + " and ( ";
	    if (checkProcessingBU) {
	      sqlStatement = sqlStatement + " CA.PROCESSBUSINESSUNIT_ID = ? " + (processingBuMandatory ? " and " : " or ");
	    }
	    sqlStatement = sqlStatement + PDCustomerActivities.getInternalCalcFilterForAllowedSql() + " ) )";

	    return sqlStatement;
	  }
}
