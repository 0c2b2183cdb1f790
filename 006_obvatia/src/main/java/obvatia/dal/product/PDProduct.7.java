package obvatia.dal.product;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.issueworkordersinbatch.DTOWorkOrderProductSelectionFilter;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct
  extends PersistenceDelegate<Product>
{
  @Override
  public List getCollectionForSearchField(SelectionCriteria sc)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    PreparedStatement stmt1 = null;
    PreparedStatement stmt2 = null;
    ResultSet rs = null;
    ResultSet rs1 = null;
    ResultSet rs2 = null;
    ArrayList al = null;
    Product product = new Product();
    boolean oneRecordFound = false;
    Date today = Date.valueOf(LocalDate.now());
    long currentBuID = getSession().getCurrentBusinessUnit().getID();
    long languageID = getSession().getCurrentLanguage().getID();
    long filterForProductSupplierID = -1L;
    boolean searchForActiveOnStockProduct = false;
    Date filterForCustomerDateActive = null;
    Date filterForCustomerDateInactive = null;
    boolean searchForRecordPassiveStock = false;
    int filterForPackType = -1;
    boolean filterForORSCleanRoom = false;
    int filterForSterileOnORPacks = -1;
    boolean filterForMultiPlantSettings = false;
    boolean searchWithoutProductGroups = false;
    long filterForPLPCustomerID = -1L;
    long filterForPriceListPerCustomer_CustomerID = -1L;
    boolean filterForUniqueBundle = false;
    String productGroups = null;
    long excludeConversionOfCustomerID = -1L;
    long filterForProductPrefferedSupplierID = -1L;
    long SDISupplierID = -1L;
    long stockroomID = -1L;
    boolean filterInternalProcessingCurrentBU = false;
    long filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = -1L;
    long filterForDefaultOrProcessingOrInvoiceingBusinessUnitId = -1L;
    long filterForInternalBusinessUnitId = -1L;
    long filterForProcessingBusinessUnitId = -1L;
    boolean filterForProdSizeAggSupplProdSize = false;
    long filterForBusinessUnitSpecialScan = -1L;
    boolean excludeBusinessUnitSpecialScans = false;
    long filterForSupplierForAggSupplierProduct = -1L;
    long filterForSupplierProductForAggSupplierProduct = -1L;
    long filterForContractProduct = -1L;
    long filterForSalesOnly = -1L;
    long filterForActiveContractsProductsForCustomerID = -1L;
    long filterForActiveBrandedContractsProductsForCustomerID = -1L;
    boolean filterForProcessingOrAllowedBUs = false;
    boolean filterForProductsLinkedToWorkOrder = false;
    boolean filterForWorkOrderProcessedByCurrentBU = false;
    boolean filterForPersonalizedGarmentWorkOrderType = false;
    long filterForWorkOrderProcessingStockroom = -1L;
    long filterForCustomer = -1L;
    long filterForDeliveryPoint = -1L;
    long filterForDepartment = -1L;
    long filterForWearer = -1L;
    String filterForWorkOrderReference = "";

    long processedBUID = -1L;
    // Each condition taken out here is removed from sc so that getSQLWhere does not turn it into a
    // plain column test. It is turned into the custom clauses below instead. A missing condition
    // leaves the -1 sentinel, which means "no filter".
    SelectionCriteria.ConditionObject cond = sc.getConditionForField("businessUnitID");
    if (cond != null) {
      processedBUID = ((Long)cond.getValue()).longValue();
      sc.removeCondition(cond);
    }

    long customerID = -1L;
    cond = sc.getConditionForField("customerID");
    if (cond != null) {
      customerID = ((Long)cond.getValue()).longValue();
      sc.removeCondition(cond);
    }

    long invoicedBUID = -1L;
    cond = sc.getConditionForField("invoiceBuID");
    if (cond != null) {
      invoicedBUID = ((Long)cond.getValue()).longValue();
      sc.removeCondition(cond);
    }

    long productGroupID = -1L;
    cond = sc.getConditionForField("productGroupID");
    if (cond != null) {
      productGroupID = ((Long)cond.getValue()).longValue();
      sc.removeCondition(cond);
    }

    // 'B' means both products and models. 'P' keeps rows with MODEL = 'N', and 'M' keeps rows with
    // MODEL = 'Y'.
    char productType = 'B';
    cond = sc.getConditionForField("SelectedType");
    if (cond != null) {
      productType = ((Character)cond.getValue()).charValue();
      sc.removeCondition(cond);
    }

    int orderByCondition = -1;
    cond = sc.getConditionForField("orderByCond");
    if (cond != null) {
      orderByCondition = ((Integer)cond.getValue()).intValue();
      sc.removeCondition(cond);
    }

    List<Object> allowedTypesOfMerchandize = sc.getValuesForFieldAndDelete("allowedTypes");
    List<Object> allowedSoilMethods = sc.getValuesForFieldAndDelete("allowedMethods");

    boolean alsoNotExisting = false;
    cond = sc.getConditionForField("searchNotExisting");
    if (cond != null) {
      alsoNotExisting = ((Boolean)cond.getValue()).booleanValue();
      sc.removeCondition(cond);
    }
    try
    {
      Object filter = null;
      // calculateFilterValue returns null when the filter is absent, and each variable then keeps
      // its default. A value of the wrong type fails the cast and ends in the general catch.
      filter = calculateFilterValue(sc, "filterForProductSupplierID");
      filterForProductSupplierID = filter != null ? ((Long)filter).longValue() : 
        filterForProductSupplierID;
      filter = calculateFilterValue(sc, "searchForActiveOnStockProduct");
      searchForActiveOnStockProduct = filter != null ? "Y".equals(filter) : 
        searchForActiveOnStockProduct;
      filter = calculateFilterValue(sc, "dateactive");
      filterForCustomerDateActive = filter != null ? (Date)filter : filterForCustomerDateActive;
      filter = calculateFilterValue(sc, "dateinactive");
      filterForCustomerDateInactive = filter != null ? (Date)filter : filterForCustomerDateInactive;
      filter = calculateFilterValue(sc, "filterForPLPCustomerID");
      filterForPLPCustomerID = filter != null ? ((Long)filter).longValue() : filterForPLPCustomerID;
      filter = calculateFilterValue(sc, "uniquebundle");
      filterForUniqueBundle = filter != null ? "Y".equals(filter) : filterForUniqueBundle;
      filter = calculateFilterValue(sc, "filterForPriceListPerCustomer");
      filterForPriceListPerCustomer_CustomerID = filter != null ? ((Long)filter).longValue() : 
        filterForPriceListPerCustomer_CustomerID;
      filter = calculateFilterValue(sc, "searchForRecordPassiveStock");
      searchForRecordPassiveStock = filter != null ? "Y".equals(filter) : searchForRecordPassiveStock;
      filter = calculateFilterValue(sc, "filterForPackType");
      filterForPackType = filter != null ? ((Integer)filter).intValue() : filterForPackType;
      filter = calculateFilterValue(sc, "filterForORSCleanRoom");
      filterForORSCleanRoom = filter != null ? ((Boolean)filter).booleanValue() : 
        filterForORSCleanRoom;
      filter = calculateFilterValue(sc, "filterForSterileOnORPacks");
      filterForSterileOnORPacks = filter != null ? ((Integer)filter).intValue() : 
        filterForSterileOnORPacks;
      filter = calculateFilterValue(sc, "filterForMultiPlantSettings");
      filterForMultiPlantSettings = filter != null ? "Y".equals(filter) : filterForMultiPlantSettings;
      filter = calculateFilterValue(sc, "excludeConversionOfCustomerID");
      excludeConversionOfCustomerID = filter != null ? ((Long)filter).longValue() : 
        excludeConversionOfCustomerID;
      filter = calculateFilterValue(sc, "filterForProductGroupMultiple");
      productGroups = filter != null ? (String)filter : productGroups;
      filter = calculateFilterValue(sc, "filterForProductPrefferedSupplierID");
      filterForProductPrefferedSupplierID = filter != null ? ((Long)filter).longValue() : 
        filterForProductPrefferedSupplierID;

      // expected as [supplier id, stockroom id]
      filter = calculateFilterValue(sc, "filterForStockDefinitionPerItemSupplierID");
      ArrayList filterForStockDefinitionPerItemSupplierID = filter != null ? (ArrayList)filter : null;
      // The list must hold exactly two Longs: the supplier id, then the stockroom id. Any other
      // size leaves both at -1, and the stock definition join and filter are then skipped.
      if ((filterForStockDefinitionPerItemSupplierID != null) && 
        (filterForStockDefinitionPerItemSupplierID.size() == 2)) {
        SDISupplierID = ((Long)filterForStockDefinitionPerItemSupplierID.get(0)).longValue();
        stockroomID = ((Long)filterForStockDefinitionPerItemSupplierID.get(1)).longValue();
      }
      filter = calculateFilterValue(sc, "searchWithoutProductGroups");
      searchWithoutProductGroups = filter != null ? "Y".equals(filter) : searchWithoutProductGroups;
      filter = calculateFilterValue(sc, "filterInternalProcessingCurrentBU");
      filterInternalProcessingCurrentBU = filter != null ? "Y".equals(filter) : 
        filterInternalProcessingCurrentBU;
      filter = calculateFilterValue(sc, "BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv_or_Intern");
      filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = filter != null ? 
        ((Long)filter).longValue() : 
        filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId;
      filter = calculateFilterValue(sc, "BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv");
      filterForDefaultOrProcessingOrInvoiceingBusinessUnitId = filter != null ? 
        ((Long)filter).longValue() : filterForDefaultOrProcessingOrInvoiceingBusinessUnitId;
      filter = calculateFilterValue(sc, "filterForInternalBusinessUnitId");
      filterForInternalBusinessUnitId = filter != null ? ((Long)filter).longValue() : 
        filterForInternalBusinessUnitId;
      filter = calculateFilterValue(sc, "filterForProcessingBusinessUnitId");
      filterForProcessingBusinessUnitId = filter != null ? ((Long)filter).longValue() : 
        filterForProcessingBusinessUnitId;
      filter = calculateFilterValue(sc, "filterForProdSizeAggSupplProdSize");
      filterForProdSizeAggSupplProdSize = filter != null ? ((Boolean)filter).booleanValue() : 
        filterForProdSizeAggSupplProdSize;
      filter = calculateFilterValue(sc, "filterForSupplierForAggSupplierProduct");
      filterForSupplierForAggSupplierProduct = filter != null ? ((Long)filter).longValue() : 
        filterForSupplierForAggSupplierProduct;
      filter = calculateFilterValue(sc, "filterForSupplierProductForAggSupplierProduct");
      filterForSupplierProductForAggSupplierProduct = filter != null ? ((Long)filter).longValue() : 
        filterForSupplierProductForAggSupplierProduct;
      filter = calculateFilterValue(sc, "filterForBusinessUnitSpecialScan");
      filterForBusinessUnitSpecialScan = filter != null ? ((Long)filter).longValue() : 
        filterForBusinessUnitSpecialScan;
      filter = calculateFilterValue(sc, "excludeBusinessUnitSpecialScans");
      excludeBusinessUnitSpecialScans = filter != null ? ((Boolean)filter).booleanValue() : 
        excludeBusinessUnitSpecialScans;
      filter = calculateFilterValue(sc, "filterForContractProduct");
      filterForContractProduct = filter != null ? ((Long)filter).longValue() : 
        filterForContractProduct;
      filter = calculateFilterValue(sc, "filterForSalesOnly");
      filterForSalesOnly = filter != null ? ((Long)filter).longValue() : filterForSalesOnly;
      filter = calculateFilterValue(sc, "filterForActiveContractsProductsForCustomerID");
      filterForActiveContractsProductsForCustomerID = filter != null ? ((Long)filter).longValue() : 
        filterForActiveContractsProductsForCustomerID;
      filter = calculateFilterValue(sc, "filterForActiveBrandedContractProductsForCustomerID");
      filterForActiveBrandedContractsProductsForCustomerID = filter != null ? 
        ((Long)filter).longValue() : filterForActiveBrandedContractsProductsForCustomerID;
      filter = calculateFilterValue(sc, "filterForProductsLinkedToWorkOrder");
      filterForProductsLinkedToWorkOrder = filter != null ? ((Boolean)filter).booleanValue() : 
        filterForProductsLinkedToWorkOrder;
      filter = calculateFilterValue(sc, "filterForWorkOrderProcessedByCurrentBU");
      filterForWorkOrderProcessedByCurrentBU = filter != null ? ((Boolean)filter).booleanValue() : 
        filterForWorkOrderProcessedByCurrentBU;
      filter = calculateFilterValue(sc, "filterForPersonalizedGarments");
      filterForPersonalizedGarmentWorkOrderType = filter != null ? ((Boolean)filter).booleanValue() : 
        filterForPersonalizedGarmentWorkOrderType;
      filter = calculateFilterValue(sc, "filterForWorkOrderReference");
      filterForWorkOrderReference = filter != null ? (String)filter : filterForWorkOrderReference;
      filter = calculateFilterValue(sc, "filterForWorkOrderProcessingStockroom");
      filterForWorkOrderProcessingStockroom = filter != null ? ((Long)filter).longValue() : 
        filterForWorkOrderProcessingStockroom;
      filter = calculateFilterValue(sc, "filterForCustomer");
      filterForCustomer = filter != null ? ((Long)filter).longValue() : filterForCustomer;
      filter = calculateFilterValue(sc, "filterForDeliveryPoint");
      filterForDeliveryPoint = filter != null ? ((Long)filter).longValue() : filterForDeliveryPoint;
      filter = calculateFilterValue(sc, "filterForDepartment");
      filterForDepartment = filter != null ? ((Long)filter).longValue() : filterForDepartment;
      filter = calculateFilterValue(sc, "filterForWearer");
      filterForWearer = filter != null ? ((Long)filter).longValue() : filterForWearer;
      // Only the presence of this filter matters. Its value is ignored.
      filterForProcessingOrAllowedBUs = calculateFilterValue(sc, "filterForProcessingOrAllowedBUs") != null;

      // The status IDs for the contract codes "20" and "30" are bound into both contract filters
      // as the allowed CO.STATUS_ID values.
      long statusIDContractApproved = appServerCache.getStatusID("CO", "20", getSession().getLocale());
      long statusIDContractExtended = appServerCache.getStatusID("CO", "30", getSession().getLocale());

      String sqlColumns = " select distinct PRODUCT.PRODUCT_ID, PRODUCT.PACKTYPE, PRODUCT.CODE,  PRODUCT.TYPEOFMERCHANDISE, " + 
        getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR", String.valueOf(languageID)) + ", " + 
        getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC", String.valueOf(languageID)) + 
        ",  PRODUCT.MODEL, " + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + 
        ", " + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + 
        ",  PRODUCT.SIZETYPE_ID, (SELECT SIZETYPE.CODE FROM SIZETYPE WHERE SIZETYPE.SIZETYPE_ID = PRODUCT.SIZETYPE_ID), " + 
        getCFsDescriptionSubSelect("PRODUCT.SIZETYPE_ID", "SIZETYPE", String.valueOf(languageID)) + 
        ",  PRODUCT.SOILCOUNTMETHOD, PRODUCT.WASHINGPROCESS_ID, PRODUCT.PUTUPTYPE,  PRODUCT.RECORDPASSIVESTOCK, PRODUCT.ACTIVE, PRODUCT.STOREACTIVESTOCKLOCATION, PRODUCT.BENCHMARKRELEVANT, PRODUCT.EXPORTDATE, PRODUCT.SQUAREMETERS , UPPER(PRODUCT.CODE) codex ";
      // orderByCondition 2 sorts by the upper-cased long description (alias longdescr). 0 sorts by
      // the upper-cased description (alias DESCR). Any other value uses an empty DESCR and sorts
      // by code only. The column must still be present so that column positions stay the same.
      if (orderByCondition == 2) {
        sqlColumns = sqlColumns + ", UPPER(" + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + " ) longdescr ";
      } else if (orderByCondition == 0) {
        sqlColumns = sqlColumns + ", UPPER(" + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ") DESCR ";
      } else {
        sqlColumns = sqlColumns + ", '' as DESCR ";
      }
      sqlColumns = sqlColumns + 
        ", PRODUCT.MOUNTINGPRODUCT, PRODUCT.SHOWONMOUNTINGORDER, PRODUCT.SHOWONDISMOUNTINGORDER, PRODUCT.SHOWONPICKLISTRSC, PRODUCT.USEGRADECATEGORYDEFECT, PRODUCT.DEFAULTRETURNGRADE_ID , PRODUCT.PERCENTAGEFIRSTDELIVERY, PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID, PRODUCT.DEFAULTSALESGRADE_ID, PRODUCT.DEFAULTMOUNTINGGRADE_ID, PRODUCT.ACTIVE, POP.STERILE, PRODUCT.LOTNUMBERREQUIRED , PRODUCT.UNIQUEPOOLITEM, PRODUCT.ORPACKCONTENTSALLOWED, PRODUCT.MINQTYTODELIVER, PRODUCT.MAXQTYTODELIVER, PRODUCT.MRPCODE_ID , PG.PRODUCTGROUP_ID, PG.CODE, PG.FIXEDSTOCKROOM,  UPPER(" + 
        getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(languageID)) + " ) pgdesc,  A.ACTIVITY_ID, A.CODE,  UPPER(" + 
        getCFsDescriptionSubSelect("A.ACTIVITY_ID", "ACTIVITY", String.valueOf(languageID)) + 
        " ) actdesc,  PRODUCT.DEFAULTSTOCKROOM_ID, S.CODE, S.NAME,  PRODUCT.CHARGELOSSFORPOOL, PRODUCT.ALLOWPREWASH, PRODUCT.SALESONLY ";

      String sqlTables = " from PRODUCT left outer join PRODUCTORPACK POP on POP.PRODUCT_ID = PRODUCT.PRODUCT_ID  left outer join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID  left outer join ACTIVITY A on PG.ACTIVITY_ID = A.ACTIVITY_ID  left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID";
      // STOCKDEFINITIONPERITEM is added as a comma join with no ON clause. The matching join
      // condition is supplied later in the WHERE clause, under the same supplier and stockroom
      // test.
      if ((SDISupplierID > 0L) && (stockroomID > 0L)) {
        sqlTables = sqlTables.concat(", STOCKDEFINITIONPERITEM");
      }

      String whereClause = getSQLWhere(sc);
      // The clause "0=0" lets every later clause begin with "and", whether or not criteria
      // conditions exist.
      String sqlWhere = " WHERE 0=0 ";
      if (whereClause != null) {
        sqlWhere = sqlWhere + " and " + whereClause;
      }
      // Pack type 1 keeps PACKTYPE 0. Pack type 2 keeps 0 or 2. Pack type 3 keeps 2. Pack type 5
      // excludes 2. Any other value adds no filter.
      if (filterForPackType == 1) {
        sqlWhere = sqlWhere + " and PRODUCT.PACKTYPE = 0 ";
      } else if (filterForPackType == 2) {
        sqlWhere = sqlWhere + " and (PRODUCT.PACKTYPE = 0 or PRODUCT.PACKTYPE = 2) ";
      } else if (filterForPackType == 3) {
        sqlWhere = sqlWhere + " and PRODUCT.PACKTYPE = 2 ";
      } else if (filterForPackType == 5) {
        sqlWhere = sqlWhere + " and PRODUCT.PACKTYPE <> 2 ";
      }
      if (filterForORSCleanRoom) {
        sqlWhere = sqlWhere + " and PRODUCT.PACKTYPE = 3 ";
      }
      // Sterile filter 1 keeps contents values 2 or 3. Sterile filter 2 keeps 1 or 3. So value 3
      // passes both.
      if (filterForSterileOnORPacks == 1) {
        sqlWhere = sqlWhere + 
          " and (PRODUCT.ORPACKCONTENTSALLOWED = 2 or PRODUCT.ORPACKCONTENTSALLOWED = 3) ";
      } else if (filterForSterileOnORPacks == 2) {
        sqlWhere = sqlWhere + 
          " and (PRODUCT.ORPACKCONTENTSALLOWED = 1 or PRODUCT.ORPACKCONTENTSALLOWED = 3) ";
      }
      if (productType == 'P') {
        sqlWhere = sqlWhere + " and PRODUCT.MODEL = 'N' ";
      } else if (productType == 'M') {
        sqlWhere = sqlWhere + " and PRODUCT.MODEL = 'Y' ";
      }
      if (productGroupID != -1L) {
        sqlWhere = sqlWhere + " and PRODUCT.PRODUCTGROUP_ID = ? ";
      }

      // With five or more allowed types no merchandise filter is added at all, so every type
      // passes. An empty list takes the IN branch and produces "IN (?)". In that case the binding
      // loop binds nothing for it.
      if ((allowedTypesOfMerchandize != null) && (allowedTypesOfMerchandize.size() < 5))
      {
        // One type uses an equality test. Four types use one inequality against the single missing
        // value. Two or three types use an IN list with one placeholder per value.
        if (allowedTypesOfMerchandize.size() == 1) {
          sqlWhere = sqlWhere + " and PRODUCT.TYPEOFMERCHANDISE = ? ";
        } else if (allowedTypesOfMerchandize.size() == 4) {
          sqlWhere = sqlWhere + " and PRODUCT.TYPEOFMERCHANDISE <> ? ";
        }
        else {
          sqlWhere = sqlWhere + " and PRODUCT.TYPEOFMERCHANDISE IN (";
          StringBuilder result = new StringBuilder(sqlWhere);
          // The loop appends size-1 "?, " pieces and the closing "?) " supplies the last one. For
          // example, three types give "IN (?, ?, ?) ".
          for (int i = 0; i < allowedTypesOfMerchandize.size() - 1; i++) {
            ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] { "?, " });
          }
          sqlWhere = result.toString();
          sqlWhere = sqlWhere + "?) ";
        }
      }
      if ((allowedSoilMethods != null) && (!allowedSoilMethods.isEmpty())) {
        sqlWhere = sqlWhere + " and PRODUCT.SOILCOUNTMETHOD IN(";
        StringBuilder result = new StringBuilder(sqlWhere);
        // This builds the placeholder list the same way as the merchandise types. For example, two
        // methods give "IN(?, ?) ".
        for (int i = 0; i < allowedSoilMethods.size() - 1; i++) {
          ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] { "?, " });
        }
        sqlWhere = result.toString();
        sqlWhere = sqlWhere + "?) ";
      }

      // business unit filters are grouped in one block that can be or-ed with the customer type check
      String sqlBUFilters = " and (\n (\n 0 = 0 ";
      boolean buFilterActive = false;
      if (processedBUID != -1L) {
        buFilterActive = true;
        sqlBUFilters = sqlBUFilters + 
          " and exists (select 1 from BUSINESSUNITACTIVITIES BA, PRODUCTGROUP PG  where BA.BUSINESSUNIT_ID = ? and  BA.ACTIVITY_ID = PG.ACTIVITY_ID and  PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
      }
      if (filterInternalProcessingCurrentBU) {
        buFilterActive = true;
        sqlBUFilters = sqlBUFilters + ProductTablePDHelper.getInternalCalcFilterSql(false, false);
      }
      if ((filterForInternalBusinessUnitId != -1L) && (filterForProcessingBusinessUnitId != -1L)) {
        buFilterActive = true;
        sqlBUFilters = sqlBUFilters + ProductTablePDHelper.getInternalCalcFilterSql(true, true);
      }
      if (filterForProcessingOrAllowedBUs) {
        buFilterActive = true;
        sqlBUFilters = sqlBUFilters + ProductTablePDHelper.getInternalCalcFilterSql(true, false);
      }
      if (filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId > 0L) {
        buFilterActive = true;
        sqlBUFilters = sqlBUFilters + 
          " AND EXISTS (SELECT 1 \n                  FROM CUSTOMERACTIVITIES, PRODUCTGROUP PG \n                 WHERE CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID \n                   AND PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID \n                   AND (PROCESSBUSINESSUNIT_ID = ? OR INVOICEBUSINESSUNIT_ID = ? OR INTERNALPROCESSINGBU_ID = ?) \n                   AND CUSTOMERACTIVITIES.CUSTOMER_ID = ?)\n";
      }
      if (filterForDefaultOrProcessingOrInvoiceingBusinessUnitId > 0L) {
        buFilterActive = true;
        sqlBUFilters = sqlBUFilters + 
          " AND EXISTS (SELECT 1 \n                  FROM CUSTOMERACTIVITIES, PRODUCTGROUP PG \n                 WHERE CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID \n                   AND PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID \n                   AND (PROCESSBUSINESSUNIT_ID = ? OR INVOICEBUSINESSUNIT_ID = ?) \n                   AND CUSTOMERACTIVITIES.CUSTOMER_ID = ?)\n";
      }
      // This closes the inner group of ANDed BU filters. The customer-type EXISTS that may follow
      // is then ORed against the whole group.
      sqlWhere = sqlWhere + (buFilterActive ? sqlBUFilters + " ) " : "");
      // A customer whose customertype is above 0 passes regardless of the BU filters. Its single
      // placeholder is bound after all the BU filter values.
      if ((processedBUID != -1L) && (customerID > 0L)) {
        sqlWhere = sqlWhere + 
          " or EXISTS (SELECT 1\n   FROM customer c\n   WHERE c.customer_id = ?\n   AND c.customertype > 0)";
      }
      // This closes the outer parenthesis that was opened at the start of sqlBUFilters. It is
      // emitted only when that opening was emitted.
      sqlWhere = sqlWhere + (buFilterActive ? " ) " : "");

      // When an invoicing BU is given, the customer's active product groups are not required.
      // Instead, the customer's activities for that invoicing BU are checked.
      if ((!searchWithoutProductGroups) && (customerID != -1L) && (invoicedBUID == -1L)) {
        sqlWhere = sqlWhere + 
          " and exists (select 1 from PRODUCTGROUPPERCUSTOMER  where PRODUCTGROUPPERCUSTOMER.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID and  PRODUCTGROUPPERCUSTOMER.CUSTOMER_ID = ? and PRODUCTGROUPPERCUSTOMER.ACTIVE = 'Y' ) ";
      }
      if ((customerID != -1L) && (invoicedBUID != -1L)) {
        sqlWhere = sqlWhere + 
          " and exists (select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG  where CA.INVOICEBUSINESSUNIT_ID = ? and  CA.CUSTOMER_ID = ? and  CA.ACTIVITY_ID = PG.ACTIVITY_ID and  PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
      }
      // Several IDs are concatenated into the SQL text rather than bound. Because of that, they
      // take no position in the bind counter.
      if (filterForProductSupplierID > -1L) {
        sqlWhere = sqlWhere + 
          " and exists (select 1 from SUPPLIERPRODUCT,PRODUCTSIZEPERSUPPRODUCT WHERE SUPPLIERPRODUCT.SUPPLIER_ID = " + 
          filterForProductSupplierID + 
          " and SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID = PRODUCTSIZEPERSUPPRODUCT.SUPPLIERPRODUCT_ID  and PRODUCTSIZEPERSUPPRODUCT.PRODUCT_ID = PRODUCT.PRODUCT_ID  and SUPPLIERPRODUCT.ACTIVE = 'Y' ) ";
      }
      if (searchForActiveOnStockProduct) {
        sqlWhere = sqlWhere + " and PRODUCT.ACTIVE = 'Y' ";
      }
      if (searchForRecordPassiveStock) {
        sqlWhere = sqlWhere + " and PRODUCT.RECORDPASSIVESTOCK = 'Y' ";
      }
      // The active and inactive dates add placeholders only when they are set. Their binding block
      // checks the same nulls.
      if (filterForPLPCustomerID > -1L) {
        sqlWhere = sqlWhere + 
          " and exists (select 1 from  PRODUCTLISTPERCUSTOMER WHERE PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = " + 
          filterForPLPCustomerID + 
          " and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID ";
        if (filterForCustomerDateActive != null) {
          sqlWhere = sqlWhere + " AND  PRODUCTLISTPERCUSTOMER.DATEACTIVE >= ? ";
        }
        if (filterForCustomerDateInactive != null) {
          sqlWhere = sqlWhere + " AND  PRODUCTLISTPERCUSTOMER.DATEINACTIVE <= ? ";
        }
        sqlWhere = sqlWhere + " ) ";
      }
      if (filterForUniqueBundle) {
        sqlWhere = sqlWhere + 
          "and (PRODUCT.PACK = 'Y' or exists (SELECT 1 FROM PRODUCTSIZE WHERE PRODUCTSIZE.PRODUCT_ID = PRODUCT.PRODUCT_ID AND PRODUCTSIZE.PACKINGAMOUNT > 1))";
      }
      // This clause has three union parts, each with a date and a customer placeholder. It is
      // bound as the date, customer pair three times. A price list counts only if today is before
      // its inactive date.
      if (filterForPriceListPerCustomer_CustomerID > -1L) {
        sqlWhere = sqlWhere + 
          " and exists (select 1\n              from pricelistpercustomer plc, generalpricelist gp, generalwashprice w\n              where plc.generalpricelist_id = gp.generalpricelist_id and\n                    gp.generalpricelist_id = w.generalpricelist_id and\n                    gp.active = 'Y' and \n                    ? < plc.dateinactive and\n                    plc.customer_id = ? and\n                    w.product_id = PRODUCT.PRODUCT_ID\n             union all\n             select 1\n              from pricelistpercustomer plc, generalpricelist gp, generalrentprice r\n              where plc.generalpricelist_id = gp.generalpricelist_id and\n                    gp.generalpricelist_id = r.generalpricelist_id and\n                    gp.active = 'Y' and \n                    ? < plc.dateinactive and\n                    plc.customer_id = ? and\n                    r.product_id = PRODUCT.PRODUCT_ID\n             union all\n             select 1\n              from pricelistpercustomer plc, generalpricelist gp, generalsalesprice s\n              where plc.generalpricelist_id = gp.generalpricelist_id and\n                    gp.generalpricelist_id = s.generalpricelist_id and\n                    gp.active = 'Y' and \n                    ? < plc.dateinactive and\n                    plc.customer_id = ? and\n                    s.product_id = PRODUCT.PRODUCT_ID)           \n ";
      }
      if (filterForMultiPlantSettings) {
        sqlWhere = sqlWhere + 
          " and exists (  select pps.product_id from plantproductsettings pps where pps.product_id = product.product_id and  pps.plant_id = " + 
          getSession().getCurrentBusinessUnit().getPlant().getID() + 
          " and pps.active = 'Y' )";
      }
      if (excludeConversionOfCustomerID > -1L) {
        sqlWhere = sqlWhere + 
          "      and not exists(          select 1            from productconversion pc           where pc.startdate <= sysdate             and pc.sourceproduct_id = product.product_id             and pc.status <> 2            and pc.customer_link_id = " + 
          excludeConversionOfCustomerID + "            )";
      }
      List<Long> productGroupIDs = new ArrayList<>();
      // Blank entries are skipped, so for example "4, ,7" yields [4, 7]. A non-numeric entry
      // throws NumberFormatException, which the general catch handles. If only blanks are given,
      // this produces "in ()".
      if ((productGroups != null) && (productGroups.length() > 0)) {
        for (String groupID : productGroups.split(",")) {
          if (!groupID.trim().isEmpty()) {
            productGroupIDs.add(Long.valueOf(groupID.trim()));
          }
        }
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < productGroupIDs.size(); i++) {
          placeholders.append(i == 0 ? "?" : ", ?");
        }
        sqlWhere = sqlWhere + " and product.productgroup_id in (" + placeholders.toString() + ") ";
      }
      // When a preferred supplier is also given, the product passes either through its stock
      // definition row or through PRODUCT.SUPPLIER_ID. The OR is bracketed so it cannot leak into
      // the surrounding AND chain.
      if ((SDISupplierID > 0L) && (stockroomID > 0L)) {
        if (filterForProductPrefferedSupplierID > 0L) {
          sqlWhere = sqlWhere + 
            " and ((PRODUCT.PRODUCT_ID = STOCKDEFINITIONPERITEM.PRODUCT_ID  and STOCKDEFINITIONPERITEM.DEFAULTSUPPLIER_ID = " + 
            SDISupplierID + " and STOCKDEFINITIONPERITEM.STOCKROOM_ID = " + stockroomID + 
            ")  OR PRODUCT.SUPPLIER_ID = " + filterForProductPrefferedSupplierID + ")";
        } else {
          sqlWhere = sqlWhere + 
            " and (PRODUCT.PRODUCT_ID = STOCKDEFINITIONPERITEM.PRODUCT_ID and  STOCKDEFINITIONPERITEM.DEFAULTSUPPLIER_ID = " + 
            SDISupplierID + " and STOCKDEFINITIONPERITEM.STOCKROOM_ID = " + stockroomID + 
            ") ";
        }
      } else if (filterForProductPrefferedSupplierID > 0L) {
        sqlWhere = sqlWhere + " and PRODUCT.SUPPLIER_ID = " + filterForProductPrefferedSupplierID;
      }
      if (filterForProdSizeAggSupplProdSize) {
        sqlWhere = sqlWhere + 
          " AND EXISTS (SELECT 1\r\n  FROM PRODSIZEAGGSUPPLPRODSIZE PSASPS\r\n WHERE PSASPS.PRODUCT_ID = PRODUCT.PRODUCT_ID )";
      }
      if (filterForSupplierForAggSupplierProduct > 0L) {
        sqlWhere = sqlWhere + 
          "AND EXISTS( SELECT 1\r\n  FROM AGGSUPPLIERPRODUCT ASP\r\n WHERE ASP.SUPPLIER_ID = \r\n" + 
          filterForSupplierForAggSupplierProduct + 
          "   AND ASP.DATEACTIVE <= SYSDATE\r\n   AND ASP.DATEINACTIVE > SYSDATE\r\n   AND EXISTS\r\n (SELECT 1\r\n          FROM AGGSUPPLIERPRODUCTSIZE ASPS\r\n         WHERE ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\r\n           AND EXISTS\r\n         (SELECT 1\r\n                  FROM PRODSIZEAGGSUPPLPRODSIZE PSAS\r\n                 WHERE PSAS.AGGSUPPLIERPRODUCTSIZE_ID =\r\n                       ASPS.AGGSUPPLIERPRODUCTSIZE_ID\r\n                   AND PSAS.PRODUCT_ID = PRODUCT.PRODUCT_ID)))";
      }
      if (filterForSupplierProductForAggSupplierProduct > 0L) {
        sqlWhere = sqlWhere + 
          "AND EXISTS( SELECT 1\r\n  FROM AGGSUPPLIERPRODUCT ASP\r\n WHERE ASP.AGGSUPPLIERPRODUCT_ID = \r\n" + 
          filterForSupplierProductForAggSupplierProduct + 
          "   AND ASP.DATEACTIVE <= SYSDATE\r\n   AND ASP.DATEINACTIVE > SYSDATE\r\n   AND EXISTS\r\n (SELECT 1\r\n          FROM AGGSUPPLIERPRODUCTSIZE ASPS\r\n         WHERE ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\r\n           AND EXISTS\r\n         (SELECT 1\r\n                  FROM PRODSIZEAGGSUPPLPRODSIZE PSAS\r\n                 WHERE PSAS.AGGSUPPLIERPRODUCTSIZE_ID =\r\n                       ASPS.AGGSUPPLIERPRODUCTSIZE_ID\r\n                   AND PSAS.PRODUCT_ID = PRODUCT.PRODUCT_ID)))";
      }
      if (filterForBusinessUnitSpecialScan != -1L) {
        sqlWhere = sqlWhere + 
          " and exists (select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg  where BUSINESSUNIT_ID = ? and  BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and  pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
      }
      if (excludeBusinessUnitSpecialScans) {
        sqlWhere = sqlWhere + 
          " and not exists  (select 1           from BUSINESSUNITSPECIALSCAN BUSS,                PRODUCTGROUP            PG,                CUSTOMERACTIVITIES      CA          where BUSS.PRODUCT_ID = PRODUCT.PRODUCT_ID            and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID            and CA.ACTIVITY_ID = PG.ACTIVITY_ID            and CA.CUSTOMER_ID = ?            and BUSS.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID) ";
      }
      if (filterForContractProduct > 0L) {
        sqlWhere = sqlWhere + 
          " and exists (select 1           from CONTRACTPRODUCT CP          join CONTRACT CO ON CO.CONTRACT_ID = CP.CONTRACT_ID          where CP.PRODUCT_ID = PRODUCT.PRODUCT_ID          and CO.CONTRACT_ID = ? )";
      }
      if (filterForActiveContractsProductsForCustomerID > 0L) {
        sqlWhere = sqlWhere + 
          " and exists (select 1           from CONTRACTPRODUCT CP          join CONTRACT CO ON CO.CONTRACT_ID = CP.CONTRACT_ID          join CONTRACTCUSTOMER CC ON CC.CONTRACT_ID = CO.CONTRACT_ID          where CP.PRODUCT_ID = PRODUCT.PRODUCT_ID  \t\t\t\t\tand sysdate between CC.STARTDATE and CC.ENDDATE            and sysdate between CO.STARTDATE and CO.ENDDATE            and sysdate < CO.TERMINATIONDATE \t\t\t\t\t\tand CP.ENDDATE > sysdate            and CO.STATUS_ID in (?, ?) \t\t\t\t\t\tand CP.RELEASED = ?          \tand CC.CUSTOMER_LINK_ID = ? )";
      }
      if (filterForActiveBrandedContractsProductsForCustomerID > 0L) {
        sqlWhere = sqlWhere + 
          "and exists (select 1                           from CONTRACTPRODUCT CP                           join CONTRACT CO                             on CO.CONTRACT_ID = CP.CONTRACT_ID                           join CONTRACTPRODUCTMISCELLANEOUS CPM                             on CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID                           join CONTRACTCUSTOMER CC                             on CC.CONTRACT_ID = CO.CONTRACT_ID                          where CP.PRODUCT_ID = PRODUCT.PRODUCT_ID                            and sysdate between CC.STARTDATE and CC.ENDDATE                            and sysdate between CO.STARTDATE and CO.ENDDATE                            and sysdate < CO.TERMINATIONDATE \t\t\t\t\t\t\t\t\t\t\t\t\t\tand CP.ENDDATE > sysdate            \t\t\t\t\t\t\t\tand CO.STATUS_ID in (?, ?)                            and CO.BRANDED = ?                            and CC.CUSTOMER_LINK_ID = ? \t\t\t\t\t\t\t\t\t\t\t\t\t\tand CP.RELEASED = ?                            and (CPM.BRANDLESS = ? OR exists (select 1                                                                from CONTRACTCUSTOMERBRAND CCB                                                                join CONTRACTPRODUCTBRAND CPB                                                                  on CPB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID                                                               where CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID                                                                 and CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID)))";
      }
      // The work order clause's placeholders are bound last, in the order the helper emits them.
      // Optional values are bound only when positive or non-empty.
      if (filterForProductsLinkedToWorkOrder) {
        DTOWorkOrderProductSelectionFilter selectionFilter = new DTOWorkOrderProductSelectionFilter();
        selectionFilter.setFilterForWorkOrderProcessedByCurrentBU(filterForWorkOrderProcessedByCurrentBU)
          .setFilterForWorkOrderProcessedByCurrentBU(filterForWorkOrderProcessedByCurrentBU)
          .setFilterForPersonalizedGarments(filterForPersonalizedGarmentWorkOrderType)
          .setFilterForWorkOrderReference(filterForWorkOrderReference)
          .setFilterForWorkOrderProcessingStockroom(filterForWorkOrderProcessingStockroom)
          .setFilterForCustomer(filterForCustomer)
          .setFilterForDeliveryPoint(filterForDeliveryPoint)
          .setFilterForDepartment(filterForDepartment).setFilterForWearer(filterForWearer);
        sqlWhere = sqlWhere + 
          ProductTablePDHelper.getSQLStatementForProductsLinkedToWorkOrder(selectionFilter);
      }
      // Only the value 0 filters out sales-only products. -1 and any other value keep them.
      if (filterForSalesOnly == 0L) {
        sqlWhere = sqlWhere + " and PRODUCT.SALESONLY = 'N' ";
      }

      String sqlStatement = sqlColumns + sqlTables + sqlWhere;
      // Products that do not yet exist are only added when both models and products are searched,
      // that is when productType is 'B'.
      if (productType != 'B') {
        alsoNotExisting = false;
      }

      // also list product links whose code does not exist as a product yet
      if (alsoNotExisting)
      {
        // This UNION ALL branch must produce the same number of columns, in the same order, as
        // sqlColumns. Literal placeholders stand in for the PRODUCT columns that PRODUCT_LINK
        // lacks, and setProductFields reads both branches by the same positions. A column added to
        // the main select needs a matching literal here.
        sqlStatement = sqlStatement + 
          " UNION ALL select distinct 0, 0, PRODUCT_LINK.CODE,  1,  '',  '',  'N', " + 
          getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ", " + 
          getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + 
          ",  0,  '', '',  0, 0, 0,  'N', 'N', 'N', 'N', null, 0  ,UPPER(PRODUCT_LINK.CODE) codex ";
        // The sort column is chosen with the same rule as the main select, so that the ORDER BY
        // alias resolves for both branches of the union.
        if (orderByCondition == 2) {
          sqlStatement = sqlStatement + ", UPPER(" + 
            getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ") longdescr ";
        } else if (orderByCondition == 0) {
          sqlStatement = sqlStatement + ", UPPER(" + 
            getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ") DESCR ";
        } else {
          sqlStatement = sqlStatement + ", '' as DESCR ";
        }
        sqlStatement = sqlStatement + 
          ",'N', 'N', 'N', 'N', 'N', null , 100, null, null, null, 'Y', null, 'N', null, 0, 0, 0, null, null, null, 'N', null, null, null, null, null, null, null, 'N', 1, 'N'";
        if ((filterInternalProcessingCurrentBU) || ((filterForInternalBusinessUnitId != -1L) && 
          (filterForProcessingBusinessUnitId != -1L))) {
          sqlColumns = sqlColumns + ", null ";
        }
        sqlStatement = sqlStatement + " from PRODUCT_LINK ";
        if (productGroupID != -1L) {
          sqlStatement = sqlStatement + ", PRODUCTGROUP ";
        }
        // Only link codes with no PRODUCT row under the same code are listed. This keeps a code
        // from appearing twice.
        sqlStatement = sqlStatement + 
          " where PRODUCT_LINK.CODE NOT IN (SELECT PRODUCT.CODE from PRODUCT)";
        if (productGroupID != -1L) {
          sqlStatement = sqlStatement + 
            " AND PRODUCTGROUP.CODE = PRODUCT_LINK.PRODUCTGROUPCODE  AND PRODUCTGROUP.PRODUCTGROUP_ID = ? ";
        }
        // Code and description conditions from the criteria are repeated against PRODUCT_LINK, but
        // only when the generated main WHERE clause actually contains the matching column. The
        // binding loop further down applies the same test, so the repeated conditions get their
        // values.
        if ((sc != null) && (whereClause != null)) {
          for (int i = 0; i < sc.getNoConditions(); i++) {
            if ((sc.getField(i).equals("code")) && (whereClause.indexOf("PRODUCT.CODE") != -1)) {
              sqlStatement = sqlStatement + " AND " + 
                getOneWhereClause("code", "PRODUCT_LINK.CODE", sc.getRelOperator(i));
            }
            if ((sc.getField(i).equals("description")) && 
              (whereClause.indexOf("PRODUCT_DESC.PRODUCT_ID") != -1)) {
              sqlStatement = sqlStatement + " AND " + getOneWhereClause("description", 
                "    " + getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", 
                String.valueOf(getSession().getCurrentLanguage().getID())), 
                sc.getRelOperator(i));
            }
            if ((sc.getField(i).equals("longDescription")) && 
              (whereClause.indexOf("PRODUCT_DESC.LONGDESCRIPTION") != -1)) {
              sqlStatement = sqlStatement + " AND " + getOneWhereClause("longDescription", 
                getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", 
                String.valueOf(getSession().getCurrentLanguage().getID())), 
                sc.getRelOperator(i));
            }
          }
        }
        // This lookup resolves the real PRODUCT_LINK_ID for union rows, which carry ID 0.
        stmt1 = con.prepareStatement("select PRODUCT_LINK_ID from PRODUCT_LINK where CODE = ?");
      }

      // The sort always ends on the upper-cased code alias codex, which gives a stable order when
      // descriptions are equal.
      String orderBy = "";
      if (orderByCondition == 2) {
        orderBy = " ORDER BY longdescr, codex ";
      } else if (orderByCondition == 0) {
        orderBy = " ORDER BY descr, codex ";
      } else {
        orderBy = " ORDER BY codex";
      }
      sqlStatement = sqlStatement.concat(orderBy);

      // The result set is scroll-insensitive and read-only.
      stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

      // Bind positions are handed out by one running counter, so the binding blocks below must
      // follow exactly the order in which their placeholders were appended to the SQL text. Moving
      // a filter in the SQL without moving its binding block shifts every later parameter.
      int numberOfConditions = 0;
      if ((sqlWhere != null) && (sc != null)) {
        numberOfConditions++;
        // The criteria's own conditions come first in the statement, so they are bound starting at
        // position 1.
        doBindVariables(numberOfConditions, stmt, sc);
      }
      if (sc != null) {
        numberOfConditions--;
        // After this line the counter holds the number of positions used by the criteria
        // conditions. The next block increments before it binds, so it writes to the following
        // position. For example, if three criteria values are bound, the product group ID goes to
        // position 4.
        numberOfConditions += sc.getNoOfConditionsUsedToBindVariables();
      }
      if (productGroupID != -1L) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, productGroupID);
      }

      if ((allowedTypesOfMerchandize != null) && (allowedTypesOfMerchandize.size() < 5))
      {
        // with four allowed types the one missing type is excluded
        if (allowedTypesOfMerchandize.size() == 4) {
          if (!allowedTypesOfMerchandize.contains(Integer.valueOf(3))) {
            numberOfConditions++;
            stmt.setInt(numberOfConditions, 3);
          } else if (!allowedTypesOfMerchandize.contains(Integer.valueOf(1))) {
            numberOfConditions++;
            stmt.setInt(numberOfConditions, 1);
          } else if (!allowedTypesOfMerchandize.contains(Integer.valueOf(2))) {
            numberOfConditions++;
            stmt.setInt(numberOfConditions, 2);
          } else if (!allowedTypesOfMerchandize.contains(Integer.valueOf(4))) {
            numberOfConditions++;
            stmt.setInt(numberOfConditions, 4);
          } else if (!allowedTypesOfMerchandize.contains(Integer.valueOf(5))) {
            numberOfConditions++;
            stmt.setInt(numberOfConditions, 5);
          }
        } else {
          // Each value is bound in list order, which must be the same order the placeholders were
          // generated in. The values must be Integers or the cast fails.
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
      // The values for the processing BU, internal BU, and default-BU clauses are bound in the
      // same order those clauses were appended to sqlBUFilters.
      if (processedBUID != -1L) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, processedBUID);
      }
      if (filterInternalProcessingCurrentBU) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, customerID);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, currentBuID);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, currentBuID);
      }
      if ((filterForInternalBusinessUnitId != -1L) && (filterForProcessingBusinessUnitId != -1L)) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, customerID);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, filterForProcessingBusinessUnitId);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, filterForInternalBusinessUnitId);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, filterForInternalBusinessUnitId);
      }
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
      if (filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId > 0L) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, 
          filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, 
          filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, 
          filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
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
      if ((processedBUID != -1L) && (customerID > 0L)) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, customerID);
      }
      if (customerID != -1L) {
        if (invoicedBUID != -1L) {
          numberOfConditions++;
          stmt.setLong(numberOfConditions, invoicedBUID);
        }
        if (!searchWithoutProductGroups) {
          numberOfConditions++;
          stmt.setLong(numberOfConditions, customerID);
        }
      }
      if (filterForPLPCustomerID > -1L) {
        if (filterForCustomerDateActive != null) {
          numberOfConditions++;
          stmt.setDate(numberOfConditions, filterForCustomerDateActive);
        }
        if (filterForCustomerDateInactive != null) {
          numberOfConditions++;
          stmt.setDate(numberOfConditions, filterForCustomerDateInactive);
        }
      }
      if (filterForPriceListPerCustomer_CustomerID > -1L) {
        // The three date, customer pairs match the three union parts of the price list clause.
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
      // The product group IDs are bound in the same order they were parsed from the
      // comma-separated string.
      for (Long groupID : productGroupIDs) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, groupID.longValue());
      }
      if (filterForBusinessUnitSpecialScan != -1L) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, filterForBusinessUnitSpecialScan);
      }
      if (excludeBusinessUnitSpecialScans) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, customerID);
      }
      // The union branch's placeholders come after all the filters above in the bind order.
      // Binding them here therefore assumes that no later-built main filter placeholders were
      // appended ahead of them in the SQL text.
      if ((alsoNotExisting) && (productGroupID != -1L)) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, productGroupID);
      }
      // The conditions that pass the same tests used when building the union WHERE clause are
      // re-bound, in criteria order, with the values the criteria supplied.
      if ((alsoNotExisting) && (whereClause != null) && (sc != null)) {
        for (int i = 0; i < sc.getNoConditions(); i++) {
          if (((sc.getField(i).equals("code")) && (whereClause.indexOf("PRODUCT.CODE") != -1)) || 
            ((sc.getField(i).equals("description")) && 
            (whereClause.indexOf("PRODUCT_DESC.PRODUCT_ID") != -1)) || ((sc.getField(i)
            .equals("longDescription")) && 
            (whereClause.indexOf("PRODUCT_DESC.LONGDESCRIPTION") != -1))) {
            numberOfConditions++;
            stmt.setObject(numberOfConditions, getBinding(i, sc));
          }
        }
      }
      if (filterForContractProduct > 0L) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, filterForContractProduct);
      }
      if (filterForActiveContractsProductsForCustomerID > 0L) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, statusIDContractApproved);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, statusIDContractExtended);
        numberOfConditions++;
        stmt.setString(numberOfConditions, "Y");
        numberOfConditions++;
        stmt.setLong(numberOfConditions, filterForActiveContractsProductsForCustomerID);
      }
      if (filterForActiveBrandedContractsProductsForCustomerID > 0L) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, statusIDContractApproved);
        numberOfConditions++;
        stmt.setLong(numberOfConditions, statusIDContractExtended);
        numberOfConditions++;
        stmt.setString(numberOfConditions, "Y");
        numberOfConditions++;
        stmt.setLong(numberOfConditions, filterForActiveBrandedContractsProductsForCustomerID);
        numberOfConditions++;
        stmt.setString(numberOfConditions, "Y");
        numberOfConditions++;
        stmt.setString(numberOfConditions, "Y");
      }
      if (filterForProductsLinkedToWorkOrder) {
        numberOfConditions++;
        stmt.setLong(numberOfConditions, 
          appServerCache.getStatusID("WO", "10", getSession().getLocale()));
        numberOfConditions++;
        stmt.setLong(numberOfConditions, 
          appServerCache.getStatusID("WO", "20", getSession().getLocale()));
        numberOfConditions++;
        stmt.setLong(numberOfConditions, 
          appServerCache.getStatusID("WO", "25", getSession().getLocale()));
        numberOfConditions++;
        stmt.setLong(numberOfConditions, getSession().getCurrentBusinessUnit().getID());
        if (filterForWorkOrderProcessingStockroom > 0L) {
          numberOfConditions++;
          stmt.setLong(numberOfConditions, filterForWorkOrderProcessingStockroom);
        }
        if (!filterForWorkOrderReference.isEmpty()) {
          numberOfConditions++;
          stmt.setString(numberOfConditions, filterForWorkOrderReference);
        }
        if (filterForCustomer > 0L) {
          numberOfConditions++;
          stmt.setLong(numberOfConditions, filterForCustomer);
        }
        if (filterForDeliveryPoint > 0L) {
          numberOfConditions++;
          stmt.setLong(numberOfConditions, filterForDeliveryPoint);
        }
        if (filterForDepartment > 0L) {
          numberOfConditions++;
          stmt.setLong(numberOfConditions, filterForDepartment);
        }
        if (filterForWearer > 0L) {
          numberOfConditions++;
          stmt.setLong(numberOfConditions, filterForWearer);
        }
      }

      rs = stmt.executeQuery();
      // getFetchSize is only a capacity hint, and the list grows as needed.
      al = new ArrayList<>(rs.getFetchSize());
      while (rs.next()) {
        oneRecordFound = true;
        long id = rs.getLong(1);
        product = setProductFields(orderByCondition, rs, filterForInternalBusinessUnitId, 
          filterForProcessingBusinessUnitId, invoicedBUID, id);
        // rows from PRODUCT_LINK carry id 0: take the link id instead
        if ((alsoNotExisting) && (id == 0L)) {
          stmt1.setString(1, product.getCode());
          rs1 = stmt1.executeQuery();
          // This assumes each union row's code exists in PRODUCT_LINK. It reads the first matching
          // link.
          rs1.next();
          product.setID(rs1.getLong(1));
        }
        al.add(product);
      }

      // nothing found for an exact code: collect the reasons why that product was filtered out
      if ((!oneRecordFound) && (sqlWhere.indexOf("PRODUCT.CODE = ?") >= 0)) {
        String errorMsg = "";
        try {
          String newSql = "SELECT distinct PRODUCT.PRODUCT_ID, PRODUCT.MODEL, PRODUCT.PRODUCTGROUP_ID, PRODUCT.TYPEOFMERCHANDISE  ,PRODUCTGROUP.CODE, PRODUCT.PACKTYPE, PRODUCT.ORPACKCONTENTSALLOWED ";
          if (filterForProductPrefferedSupplierID > 0L) {
            newSql = newSql + ", PRODUCT.SUPPLIER_ID";
          }
          // The column for every non-code condition is appended to the diagnostic select, and the
          // position of the code condition is remembered for binding. If several code conditions
          // exist, the last one wins.
          int noOfCond = sc.getNoConditions();
          int saveIndexProductCode = 0;
          StringBuilder result = new StringBuilder(newSql);
          for (int i = 0; i < noOfCond; i++) {
            if (sc.getField(i).equals("code")) {
              saveIndexProductCode = i;
            } else {
              ABSStringUtils.concatenateStringsToStringBuilder(result, 
                new String[] { ", ", getDBColumnByProperty(sc.getField(i)) });
            }
          }
          newSql = result.toString();
          String newSqlTables = " FROM PRODUCT  ";
          newSqlTables = newSqlTables + 
            " left outer join PRODUCTGROUP on PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID";
          String newSqlWhere = " where " + getDBColumnByProperty("code") + " = ? ";
          newSql = newSql + newSqlTables + newSqlWhere;
          // The failed main statement is closed before it is replaced, so the finally block closes
          // only the diagnostic statement.
          DbUtils.close(rs, stmt);
          stmt = con.prepareStatement(newSql);
          stmt.setObject(1, sc.getValue(saveIndexProductCode));
          rs = stmt.executeQuery();
          if (rs.next()) {
            long realProductID = rs.getLong(1);
            int realMerchandizeType = rs.getInt(4);
            long realProductGroupID = rs.getLong(3);
            String realProductGroupCode = rs.getString(5);
            // Pack type and OR-pack contents are at positions 6 and 7. posToTakeObject then points
            // at the next column, which is where the optional supplier and criteria columns begin.
            int posToTakeObject = 6;
            int realPackType = rs.getInt(posToTakeObject++);
            int realOrPackContentsAllowed = rs.getInt(posToTakeObject++);
            errorMsg = buildErrorMsg_Part1(sc, productGroupID, productType, 
              allowedTypesOfMerchandize, rs, productGroups, 
              filterForProductPrefferedSupplierID, errorMsg, noOfCond, 
              saveIndexProductCode, realMerchandizeType, realProductGroupID, 
              posToTakeObject);
            if (processedBUID != -1L) {
              DbUtils.close(stmt2);
              stmt2 = con.prepareStatement("select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg  where BUSINESSUNIT_ID = ? and  BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and  pg.PRODUCTGROUP_ID = ?  ");
              stmt2.setLong(1, processedBUID);
              stmt2.setLong(2, realProductGroupID);
              rs2 = stmt2.executeQuery();
              if (!rs2.next()) {
                errorMsg = errorMsg + "\n - " + 
                  getResourceBundle().getString("msgPDProduct14");
              }
            }
            if ((!searchWithoutProductGroups) && (customerID != -1L) && (invoicedBUID == -1L)) {
              DbUtils.close(rs2, stmt2);
              stmt2 = con.prepareStatement("select 1 from PRODUCTGROUPPERCUSTOMER  where PRODUCTGROUPPERCUSTOMER.PRODUCTGROUP_ID = ? and  PRODUCTGROUPPERCUSTOMER.CUSTOMER_ID = ? ");
              stmt2.setLong(1, realProductGroupID);
              stmt2.setLong(2, customerID);
              rs2 = stmt2.executeQuery();
              if (!rs2.next()) {
                errorMsg = errorMsg + "\n -  " + 
                  getResourceBundle().getString("msgPDProduct15") + " " + 
                  realProductGroupCode + " " + 
                  getResourceBundle().getString("msgPDProduct15_1");
              }
            }
            if ((customerID != -1L) && (invoicedBUID != -1L)) {
              DbUtils.close(rs2, stmt2);
              stmt2 = con.prepareStatement("select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP pg  where INVOICEBUSINESSUNIT_ID = ? and  CUSTOMERACTIVITIES.CUSTOMER_ID = ? and  CUSTOMERACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and  pg.PRODUCTGROUP_ID = ? ");
              stmt2.setLong(1, invoicedBUID);
              stmt2.setLong(2, customerID);
              stmt2.setLong(3, realProductGroupID);
              rs2 = stmt2.executeQuery();
              if (!rs2.next()) {
                errorMsg = errorMsg + "\n -  " + 
                  getResourceBundle().getString("msgPDProduct16");
              }
            }
            if (filterForProductSupplierID > -1L) {
              DbUtils.close(rs2, stmt2);
              stmt2 = con.prepareStatement("select 1 from SUPPLIERPRODUCT,PRODUCTSIZEPERSUPPRODUCT WHERE SUPPLIERPRODUCT.SUPPLIER_ID = " + 
                filterForProductSupplierID + 
                " and SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID = PRODUCTSIZEPERSUPPRODUCT.SUPPLIERPRODUCT_ID  and PRODUCTSIZEPERSUPPRODUCT.PRODUCT_ID = ?  and SUPPLIERPRODUCT.ACTIVE = 'Y' ");
              stmt2.setLong(1, realProductID);
              rs2 = stmt2.executeQuery();
              if (!rs2.next()) {
                errorMsg = errorMsg + "\n -  " + 
                  getResourceBundle().getString("msgPDProduct23");
              } else if ("N".equals(rs2.getString(1))) {
                errorMsg = errorMsg + "\n -  " + 
                  getResourceBundle().getString("msgPDProduct24");
              }
            }
            if (filterForUniqueBundle) {
              errorMsg = errorMsg + "\n - " + 
                getResourceBundle().getString("msgNoProductUniqueBundle");
            }
            if (excludeConversionOfCustomerID > -1L) {
              DbUtils.close(rs2, stmt2);
              stmt2 = con.prepareStatement("select PC.SOURCEPRODUCT_ID from PRODUCTCONVERSION PC WHERE PC.STARTDATE <= SYSDATE AND PC.SOURCEPRODUCT_ID = ? AND PC.STATUS <> 2 AND pc.customer_link_id = " + 
                excludeConversionOfCustomerID + " ");
              stmt2.setLong(1, realProductID);
              rs2 = stmt2.executeQuery();
              if (rs2.next()) {
                errorMsg = errorMsg + "\n -  " + 
                  getResourceBundle().getString("msgAlreadyConverted");
              }
            }
            if ((searchForActiveOnStockProduct) || (searchForRecordPassiveStock)) {
              DbUtils.close(rs2, stmt2);
              stmt2 = con.prepareStatement("select ACTIVE, RECORDPASSIVESTOCK from PRODUCT  WHERE PRODUCT_ID = ? ");
              stmt2.setLong(1, realProductID);
              rs2 = stmt2.executeQuery();
              if (rs2.next()) {
                boolean isActive = "Y".equals(rs2.getString(1));
                boolean isRecordPassiveStock = "Y".equals(rs2.getString(2));
                if ((!isActive) && (searchForActiveOnStockProduct)) {
                  errorMsg = errorMsg + "\n -  " + 
                    getResourceBundle().getString("msgPDProduct28");
                }
                if ((!isRecordPassiveStock) && (searchForRecordPassiveStock)) {
                  errorMsg = errorMsg + "\n -  " + 
                    getResourceBundle().getString("msgPDProduct29");
                }
              }
            }
            if (filterForPriceListPerCustomer_CustomerID > -1L) {
              DbUtils.close(rs2, stmt2);
              stmt2 = con.prepareStatement(" select 1\n              from pricelistpercustomer plc, generalpricelist gp, generalwashprice w\n              where plc.generalpricelist_id = gp.generalpricelist_id and\n                    gp.generalpricelist_id = w.generalpricelist_id and\n                    gp.active = 'Y' and \n                    ? < plc.dateinactive and\n                    plc.customer_id = ? and\n                    w.product_id = ?\n             union all\n             select 1\n              from pricelistpercustomer plc, generalpricelist gp, generalrentprice r\n              where plc.generalpricelist_id = gp.generalpricelist_id and\n                    gp.generalpricelist_id = r.generalpricelist_id and\n                    gp.active = 'Y' and \n                    ? < plc.dateinactive and\n                    plc.customer_id = ? and\n                    r.product_id = ?\n             union all\n             select 1\n              from pricelistpercustomer plc, generalpricelist gp, generalsalesprice s\n              where plc.generalpricelist_id = gp.generalpricelist_id and\n                    gp.generalpricelist_id = s.generalpricelist_id and\n                    gp.active = 'Y' and \n                    ? < plc.dateinactive and\n                    plc.customer_id = ? and\n                    s.product_id = ? ");
              stmt2.setDate(1, today);
              stmt2.setLong(2, filterForPriceListPerCustomer_CustomerID);
              stmt2.setLong(3, realProductID);
              stmt2.setDate(4, today);
              stmt2.setLong(5, filterForPriceListPerCustomer_CustomerID);
              stmt2.setLong(6, realProductID);
              stmt2.setDate(7, today);
              stmt2.setLong(8, filterForPriceListPerCustomer_CustomerID);
              stmt2.setLong(9, realProductID);
              rs2 = stmt2.executeQuery();
              if (!rs2.next()) {
                errorMsg = errorMsg + "\n -  " + 
                  getResourceBundle().getString("msgPDProduct27");
              }
            }
            if ((filterForPackType == 1) && (realPackType != 0)) {
              errorMsg = errorMsg + "\n -  " + 
                getResourceBundle().getString("msgSrfProductShouldBeNoPack");
            }
            if ((filterForORSCleanRoom) && (realPackType != 3)) {
              errorMsg = errorMsg + "\n -  " + 
                getResourceBundle().getString("msgSrfProductShouldBeCleanroomProduct");
            }
            if ((filterForPackType == 2) && (realPackType != 0) && (realPackType != 2)) {
              errorMsg = errorMsg + "\n -  " + getResourceBundle()
                .getString("msgSrfProductShouldBeNoPackAndNoORPack");
            }
            if ((filterForPackType == 3) && (realPackType != 2)) {
              errorMsg = errorMsg + "\n -  " + 
                getResourceBundle().getString("msgSrfProductShouldBeORPack");
            }
            if ((filterForSterileOnORPacks == 2) && (realOrPackContentsAllowed != 1) && 
              (realOrPackContentsAllowed != 3)) {
              errorMsg = errorMsg + "\n -  " + 
                getResourceBundle().getString("msgSrfProductShouldBeNonSterileOrBoth");
            }
            if ((filterForSterileOnORPacks == 1) && (realOrPackContentsAllowed != 2) && 
              (realOrPackContentsAllowed != 3)) {
              errorMsg = errorMsg + "\n -  " + 
                getResourceBundle().getString("msgSrfProductShouldBeSterileOrBoth");
            }
            if (filterForMultiPlantSettings) {
              DbUtils.close(rs2, stmt2);
              stmt2 = con.prepareStatement("select pps.product_id from plantproductsettings pps where pps.product_id =? and  pps.plant_id = " + 
                getSession().getCurrentBusinessUnit().getPlant().getID() + 
                " and pps.active = 'Y'");
              stmt2.setLong(1, realProductID);
              rs2 = stmt2.executeQuery();
              if (!rs2.next()) {
                errorMsg = errorMsg + "\n -  " + getResourceBundle()
                  .getString("msgPDProduct_FilterForMultiPlantSettings");
              }
            }
            if ((SDISupplierID > 0L) && (stockroomID > 0L)) {
              DbUtils.close(rs2, stmt2);
              stmt2 = con.prepareStatement("select 1 from stockdefinitionperitem sdi where sdi.product_id = ? and sdi.defaultsupplier_id = ? and sdi.stockroom_id = ?");
              stmt2.setLong(1, realProductID);
              stmt2.setLong(2, SDISupplierID);
              stmt2.setLong(3, stockroomID);
              rs2 = stmt2.executeQuery();
              if (!rs2.next()) {
                errorMsg = errorMsg + "\n -  " + 
                  getResourceBundle().getString("msgPDProductSDISupplier");
              }
            }
            if (excludeBusinessUnitSpecialScans) {
              DbUtils.close(rs2, stmt2);
              stmt2 = con.prepareStatement(" select 1           from BUSINESSUNITSPECIALSCAN BUSS,                PRODUCTGROUP            PG,                CUSTOMERACTIVITIES      CA          where BUSS.PRODUCT_ID = ?            and PG.PRODUCTGROUP_ID = ?            and CA.ACTIVITY_ID = PG.ACTIVITY_ID            and CA.CUSTOMER_ID = ?            and BUSS.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID ");
              stmt2.setLong(1, realProductID);
              stmt2.setLong(2, realProductGroupID);
              stmt2.setLong(3, customerID);
              rs2 = stmt2.executeQuery();
              if (rs2.next()) {
                errorMsg = errorMsg + "\n -  " + 
                  getResourceBundle().getString("msgPDProductNoSpecialScans");
              }
            }
            if (filterForContractProduct > 0L) {
              DbUtils.close(rs2, stmt2);
              stmt2 = con.prepareStatement("SELECT CP.PRODUCT_ID  FROM CONTRACTPRODUCT CP  JOIN CONTRACT CO    ON CO.CONTRACT_ID = CP.CONTRACT_ID WHERE CO.CONTRACT_ID = ?   AND CP.PRODUCT_ID = ?");
              stmt2.setLong(1, filterForContractProduct);
              stmt2.setLong(2, realProductID);
              rs2 = stmt2.executeQuery();
              if (!rs2.next()) {
                errorMsg = errorMsg + "\n -  " + 
                  getResourceBundle().getString("msgPDNoContractProduct");
              }
            }
            if (filterForActiveContractsProductsForCustomerID > 0L) {
              DbUtils.close(rs2, stmt2);
              // This diagnostic query resolves the contract status IDs from the status codes "20"
              // and "30" inside SQL. The main query instead binds IDs already resolved from the
              // cache.
              stmt2 = con.prepareStatement("select CP.PRODUCT_ID          from CONTRACTPRODUCT CP          join CONTRACT CO ON CO.CONTRACT_ID = CP.CONTRACT_ID          join CONTRACTCUSTOMER CC ON CC.CONTRACT_ID = CO.CONTRACT_ID          where CP.PRODUCT_ID = ?  \t\t\t\t\tand sysdate between CC.STARTDATE and CC.ENDDATE            and sysdate between CO.STARTDATE and CO.ENDDATE            and sysdate < CO.TERMINATIONDATE \t\t\t\t\t\tand CP.ENDDATE > sysdate            and CO.STATUS_ID in \t\t\t\t\t\t\t\t (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (?, ?))          and CC.CUSTOMER_LINK_ID = ?");
              stmt2.setLong(1, realProductID);
              stmt2.setString(2, "20");
              stmt2.setString(3, "30");
              stmt2.setLong(4, filterForActiveContractsProductsForCustomerID);
              rs2 = stmt2.executeQuery();
              if (!rs2.next()) {
                errorMsg = errorMsg + "\n -  " + getResourceBundle()
                  .getString("msgPDNoContractProductOnAllContractsForCustomer");
              }
            }
            if (filterForActiveBrandedContractsProductsForCustomerID > 0L) {
              DbUtils.close(rs2, stmt2);
              stmt2 = con.prepareStatement("select CP.PRODUCT_ID                           from CONTRACTPRODUCT CP                           join CONTRACT CO                             on CO.CONTRACT_ID = CP.CONTRACT_ID                           join CONTRACTPRODUCTMISCELLANEOUS CPM                             on CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID                           join CONTRACTCUSTOMER CC                             on CC.CONTRACT_ID = CO.CONTRACT_ID                          where CP.PRODUCT_ID = ?                            and sysdate between CC.STARTDATE and CC.ENDDATE                            and sysdate between CO.STARTDATE and CO.ENDDATE                            and sysdate < CO.TERMINATIONDATE \t\t\t\t\t\t\t\t\t\t\t\t\t\tand CP.ENDDATE > sysdate            \t\t\t\t\t\t\t\tand CO.STATUS_ID in \t\t\t\t\t\t\t\t \t\t\t\t\t\t\t\t\t(SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (?, ?))                            and CO.BRANDED = ?                            and CC.CUSTOMER_LINK_ID = ?                            and (CPM.BRANDLESS = ? OR exists (select 1                                                                from CONTRACTCUSTOMERBRAND CCB                                                                join CONTRACTPRODUCTBRAND CPB                                                                  on CPB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID                                                               where CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID                                                                 and CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID))");
              stmt2.setLong(1, realProductID);
              stmt2.setString(2, "20");
              stmt2.setString(3, "30");
              stmt2.setString(4, "Y");
              stmt2.setLong(5, filterForActiveBrandedContractsProductsForCustomerID);
              stmt2.setString(6, "Y");
              rs2 = stmt2.executeQuery();
              if (!rs2.next()) {
                errorMsg = errorMsg + "\n -  " + 
                  getResourceBundle().getString("msgPDProductNotBrandless");
              }
            }
            if (filterForSalesOnly == 0L) {
              DbUtils.close(rs2, stmt2);
              stmt2 = con.prepareStatement("select SALESONLY from PRODUCT where PRODUCT_ID = ? ");
              stmt2.setLong(1, realProductID);
              rs2 = stmt2.executeQuery();
              if ((rs2.next()) && ("Y".equals(rs2.getString(1)))) {
                errorMsg = errorMsg + "\n -  " + 
                  getResourceBundle().getString("msgProductIsSalesOnly");
              }
            }
          } else {
            // The code matches no product at all.
            errorMsg = "\n - " + getResourceBundle().getString("msgPDProduct17");
          }
        } catch (Exception exx) {
          ExceptionHandlerServer.handleWithLogOnly(exx, "");
        }
        // This warning is thrown inside the outer try, so the general catch below handles it and
        // the method then returns null.
        throw new WarningException(errorMsg, "");
      }
    } catch (ProcessCancelledException pce) {
      // a cancelled search returns the rows collected so far
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // On any other failure the method returns null, not a partial list.
      al = null;
    }
    finally
    {
      // All three statement pairs are closed, whichever branches opened them. A close failure is
      // reported but does not replace the return value.
      try {
        DbUtils.close(rs, stmt);
        DbUtils.close(rs1, stmt1);
        DbUtils.close(rs2, stmt2);
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
    return al;
  }
}
