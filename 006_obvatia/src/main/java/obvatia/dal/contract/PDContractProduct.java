package obvatia.dal.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.bm6.ContractProductBM6;
import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.ContractProductAddBilling;
import obvatia.bl.contract.ContractProductBilling;
import obvatia.bl.contract.ContractProductImageCare;
import obvatia.bl.contract.ContractProductOrderDelivery;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.billing.bm6.PDProductGroupBM6;
import obvatia.dal.product.PDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;
import obvatia.bl.HelperService;
import obvatia.bl.contract.ContractComponentBgProtection;
import obvatia.bl.contract.ContractComponentMisc;
import obvatia.bl.contract.ContractProductBgProtection;
import obvatia.bl.contract.ContractProductDelFreqCompl;
import obvatia.bl.contract.ContractProductMiscellaneous;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.dto.DTONumber;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.HashMap;
import obvatia.bl.DescriptionObject;
import obvatia.dto.contract.DTOContractForContractProduct;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import obvatia.bl.Main;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractProductPricing;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.plant.Employee;
import obvatia.dal.billing.bm6.PDContractProductBM6;
import java.util.Collections;
import java.util.Map;
import obvatia.dto.ra.RSContractProdDTO;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.dto.ra.RSContractProdChngDTO;
import obvatia.dto.ra.RSContractProdDelFDTO;
import obvatia.dto.ra.RSContractProdInsPDTO;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.bl.contract.IContractBgProtectionGroupFields;
import obvatia.bl.contract.IContractBillingGroupFields;
import obvatia.bl.contract.IContractLogisticsGroupFields;
import obvatia.bl.contract.IContractMiscellaneousGroupFields;
import obvatia.dto.contract.DTOProductAttributeCompliancyStatus;
import obvatia.bl.contract.IContractImageCareGroupFields;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.webservices.ra.RAMobileContractHelper;
import obvatia.dto.contract.DTODeliveryCompliancyStatus;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Persistence delegate for ContractProduct. The SQL strings set in the constructor and the bind
 * code in create, store and loadInfo depend on each other by position, so a column added to one
 * must be added to the other in the same place.
 */
@Repository
public class PDContractProduct extends PersistenceDelegate<ContractProduct> {
	/**
	 * Supplies the contract-level compliancy rule for each group number, which
	 * actionsAfterCreatePO copies onto every new component row of a contract product.
	 */
	private PDContractCompliancy pdContractCompliancy;
	/**
	 * Asked whether contract customers remain to which a released product, not yet defined for
	 * every current customer, could still be added.
	 */
	private PDContractCustomer pdContractCustomer;
	/**
	 * Reads a single column value by table, column and key columns;
	 * setDefaultBudgetProtectionForGarments uses it for the return-to-stock and buy-out charge
	 * settings.
	 */
	private PDApplicationServer pdApplicationServer;
	/**
	 * Supplies the contract's budget protection component, which holds the defaults a new
	 * product-level budget protection row starts from.
	 */
	private PDContractComponentBgProtection pdContractComponentBgProtection;
	/**
	 * Loads product extras on demand: billing method 6 info, unique item service info, material
	 * budget protection flags, and the exchange method with merchandise type used for order
	 * delivery defaults.
	 */
	private PDProduct pdProduct;
	/**
	 * Supplies product-level billing method 6 factors, used when a billing-method-6 contract
	 * product has no inventory maintenance percentage of its own.
	 */
	private PDProductGroupBM6 pdProductGroupBM6;
	/**
	 * Reads back the billing row of a contract product, so that the order delivery defaults can
	 * take its billing method and changes-per-week flag into account.
	 */
	private PDContractProductBilling pdContractProductBilling;
	/**
	 * Answers module checks and system setting reads. These decide which optional columns, joins,
	 * filters and component rows the methods below include.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Fills the inherited statement fields with this table's SQL. The base class prepares these
	 * statements and passes them to create, store and loadInfo, so their placeholder order fixes
	 * the bind order in those methods.
	 */
	public PDContractProduct() { 
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Loads the contract products that match the selection criteria, or only their count when the
	 * criteria ask for one. The select list built inline must keep the column order that
	 * buildContractProductFromResultSet reads. The NOT_USED and PRODUCTNOTDEFINED columns appear
	 * only when a contract_id condition is present.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// Read once per call and passed to every row build, where it decides whether brand limits
		// apply when checking for customers to whom a product can still be added.
		boolean hasContractManagementBrand = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENTBRAND);
		try {
			// A contract_id condition switches on the two status columns and their three
			// placeholders, and -1 marks its absence. The condition value is cast to Long, so it
			// must be stored as a Long.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("contract_id");
			long contractId = (co != null ? ((Long) co.getValue()).longValue() : -1L);
			// A count select replaces the whole column list with a single count, so none of the
			// description or status placeholders is present in that case.
			String sqlStatement = "select \n";
			if (isCountSelect(sc))
				sqlStatement = sqlStatement + "count(cp.contractproduct_ID)\n";
			else
				sqlStatement = sqlStatement
						+ "CP.CONTRACTPRODUCT_ID,        CP.CONTRACT_ID,        CP.PRODUCT_ID,        P.CODE, "
						+ getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", "?")
						+ ",        P.TYPEOFMERCHANDISE,        P.PACKTYPE,        SD.SIZEDEFINITION_ID,        SD.CODE, "
						+ getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", "?")
						+ ",        FM.FINISHINGMETHOD_ID,        FM.CODE, "
						+ getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", "?")
						+ ",        PG.CODE, "
						+ getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP", "?")
						+ ",        CP.STARTDATE,        CP.ENDDATE,        CP.SYSTEMUSER_ID,        CP.TIMESTAMP,        CP.RELEASED, "
						+ addNotUsedAndNotDefinedSqlColumns(contractId)
						+ "       P.SALESONLY,        CPM.BRANDLESS,         CPB.BILLINGMETHOD,        CPOD.DELAYEDEVENEXCHANGE,        CPOD.SOILCOUNTMETHOD,        CPIC.IMAGECARE,        CPB.MINIMUMTURNAROUND,        CPAB.SRCMETHOD,        CPAB.SRCPERCENTAGESOILCOUNT,        CPAB.SRCPERCENTAGEINVENTORY,        CPAB.SRCPERCENTAGEBILLEDQTY,        CPBM6.INVENTORYMAINTPERC";
			// The shared FROM clause ends in "where 0 = 0", so the criteria SQL can always be
			// appended with " AND " whether or not other conditions exist.
			sqlStatement = sqlStatement + getFromClauseForGetCollection();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			// The language id fills the four description subselects. Those come first in the
			// statement text, so their placeholders are bound before anything else.
			long languageID = getSession().getCurrentLanguage().getID();
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			// Placeholders are bound in the order they occur in the text: four language ids, then
			// the contract id and two copies of today's date from the status columns, then the
			// criteria values. A count select has no select-list placeholders, so the criteria
			// binding starts at index 1.
			if (!isCountSelect(sc)) {
				stmt.setLong(index++, languageID);
				stmt.setLong(index++, languageID);
				stmt.setLong(index++, languageID);
				stmt.setLong(index++, languageID);
				if (contractId > -1L) {
					stmt.setLong(index++, contractId);
					// Today's date chooses the contract customers counted for PRODUCTNOTDEFINED:
					// those starting on or before today and ending after today.
					java.sql.Date currentDate = java.sql.Date.valueOf(LocalDate.now());
					stmt.setDate(index++, currentDate);
					stmt.setDate(index++, currentDate);
				}
			}
			// doBindVariables continues from the index left by the select-list binds. Example:
			// with a contract id given, the criteria start at index 8 (four languages, one
			// contract id, two dates).
			if (sqlWhere != null)
				doBindVariables(index, stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList<>(rs.getFetchSize());
			// A count select adds one Long and returns at once. If no row came back, the loop
			// below finds none and an empty list is returned.
			if (isCountSelect(sc))
				if (rs.next()) {
					al.add(Long.valueOf(rs.getLong(1)));
					return al;
				}  
			while (rs.next()) {
				// Building a row can run further queries: the customer availability check for
				// released products and the billing method 6 default lookup.
				ContractProduct contractproduct = buildContractProductFromResultSet(rs, hasContractManagementBrand);
				al.add(contractproduct);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	// Adds the NOT_USED and PRODUCTNOTDEFINED columns, only when a contract is selected
	private static String addNotUsedAndNotDefinedSqlColumns(long contractId) {
		// NOT_USED is 'Y' when no CONTRACTPRODUCTPLPC row links this contract product.
		// PRODUCTNOTDEFINED is 'Y' when at least one contract customer current on the bound date
		// (start <= ?, end > ?) has no linked product list entry with the same product, size and
		// finishing method. ROWNUM = 1 caps that count at 1. The fragment adds three placeholders:
		// the contract id, then the date twice.
		return contractId > -1L
				? "case (select 1 from DUAL           where not exists          (select 1             from CONTRACTPRODUCTPLPC CPLPC             where CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID))          when 1 then 'Y'          else  'N'    end as NOT_USED,    case (select count(*)        from (select CC.CUSTOMER_LINK_ID                from CONTRACTCUSTOMER CC               where CC.CONTRACT_ID = ?                and CC.STARTDATE <= ?                and CC.ENDDATE > ?) CCV       where not exists (select 1                from CONTRACTPRODUCTPLPC CPLPC               where CPLPC.CONTRACTPRODUCT_ID =                     CP.CONTRACTPRODUCT_ID                 and CPLPC.PRODUCTLISTPERCUSTOMER_ID = any               (select PLPC.PRODUCTLISTPERCUSTOMER_ID                        from PRODUCTLISTPERCUSTOMER PLPC                       where PLPC.CUSTOMER_ID =                             CCV.CUSTOMER_LINK_ID                         and PLPC.PRODUCT_ID =                             CP.PRODUCT_ID                         and PLPC.SIZEDEFINITION_ID =                             CP.SIZEDEFINITION_ID                         and PLPC.FINISHINGMETHOD_ID =                             CP.FINISHINGMETHOD_ID))         and ROWNUM = 1)      when 1 then 'Y'      else 'N'    end as PRODUCTNOTDEFINED, "
				: "";
	}
 
	/**
	 * Returns the same rows as getCollection, but prepareDynamicSql builds the statement actually
	 * run from the criteria, the FROM/WHERE part, the key column and the full select. Select-list
	 * placeholders are bound first, then the criteria values, then whatever doBindRowLoadVariables
	 * adds for the helper's own placeholders.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// Read once and passed to every row build, as in getCollection.
		boolean hasContractManagementBrand = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENTBRAND);
		try {
			SelectionCriteria.ConditionObject co = sc.getConditionForField("contract_id");
			long contractId = (co != null ? ((Long) co.getValue()).longValue() : -1L);
			String sqlStatement = "";

			sqlStatement = sqlStatement + getSelectColsForGetCollection(contractId);
			String fromAndWhereClause = getFromClauseForGetCollection();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				fromAndWhereClause = fromAndWhereClause.concat(" AND " + sqlWhere);

			// The helper receives the FROM/WHERE part on its own as well as the complete select,
			// so the SQL it returns may differ from sqlStatement. The bind code below assumes the
			// select-list placeholders come first unless the criteria ask for a count.
			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, fromAndWhereClause, "",
					"CP.CONTRACTPRODUCT_ID", this,
					sqlStatement.concat(fromAndWhereClause));
			stmt = con.prepareStatement(sqlToExecute);
			int index = 1;
			// As in getCollection, the four language ids and the contract status placeholders
			// exist only in a non-count query, and only in that order.
			if (!isCountSelect(sc)) {
				long languageID = getSession().getCurrentLanguage().getID();
				stmt.setLong(index++, languageID);
				stmt.setLong(index++, languageID);
				stmt.setLong(index++, languageID);
				stmt.setLong(index++, languageID);
				if (contractId > -1L) {
					stmt.setLong(index++, contractId);
					java.sql.Date currentDate = java.sql.Date.valueOf(LocalDate.now());
					stmt.setDate(index++, currentDate);
					stmt.setDate(index++, currentDate);
				}
			}
			if (sqlWhere != null)
				doBindVariables(index, stmt, sc);
			// Binds the helper's extra placeholders after the criteria values; it works from the
			// criteria, so no index is passed.
			doBindRowLoadVariables(stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList<>(rs.getFetchSize());
			// A count query returns a single Long; if no row came back, the loop below finds none
			// and the empty list is returned.
			if (isCountSelect(sc))
				if (rs.next()) {
					al.add(Long.valueOf(rs.getLong(1)));
					return al;
				}  

			List<Long> contractProductIdList = new ArrayList<Long>();
			while (rs.next()) {
				ContractProduct contractproduct = buildContractProductFromResultSet(rs, hasContractManagementBrand);
				contractProductIdList.add(Long.valueOf(contractproduct.getID()));
				al.add(contractproduct);
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Select list for dynamicGetCollection. It has the same columns in the same order as
	 * getCollection's inline list, with aliases on the code columns so their names stay distinct.
	 * The order matters because the row reader reads by position.
	 */
	private static String getSelectColsForGetCollection(long contractId) {
		return " SELECT\tCP.CONTRACTPRODUCT_ID,  CP.CONTRACT_ID, \tCP.PRODUCT_ID, \tP.CODE AS PRODUCTCODE, "
				+ getCFsDescriptionSubSelect(
				"P.PRODUCT_ID", "PRODUCT",
				"?")
				+ ", \tP.TYPEOFMERCHANDISE, \tP.PACKTYPE, \tSD.SIZEDEFINITION_ID, \tSD.CODE AS SDCODE, "
				+ getCFsDescriptionSubSelect(
				"SD.SIZEDEFINITION_ID", "SIZEDEFINITION",
				"?")
				+ ", \tFM.FINISHINGMETHOD_ID, \tFM.CODE AS FMCODE, "
				+ getCFsDescriptionSubSelect(
				"FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD",
				"?")
				+ ", \tPG.CODE AS PGCODE, "
				+ getCFsDescriptionSubSelect(
				"PG.PRODUCTGROUP_ID", "PRODUCTGROUP",
				"?")
				+ ", \tCP.STARTDATE, \tCP.ENDDATE, \tCP.SYSTEMUSER_ID, \tCP.TIMESTAMP, \tCP.RELEASED, "
				+ addNotUsedAndNotDefinedSqlColumns(contractId)
				+ "\tP.SALESONLY, \tCPM.BRANDLESS,  \tCPB.BILLINGMETHOD, \tCPOD.DELAYEDEVENEXCHANGE, \tCPOD.SOILCOUNTMETHOD, \tCPIC.IMAGECARE, \tCPB.MINIMUMTURNAROUND, \tCPAB.SRCMETHOD, \tCPAB.SRCPERCENTAGESOILCOUNT, \tCPAB.SRCPERCENTAGEINVENTORY, \tCPAB.SRCPERCENTAGEBILLEDQTY,  CPBM6.INVENTORYMAINTPERC ";
	}

	/**
	 * FROM clause shared by both collection loads. Product, size, finishing method and product
	 * group are inner joins, so a contract product missing any of them is not returned. The
	 * component tables are outer joins, so missing component rows read as zero or null.
	 */
	private static String getFromClauseForGetCollection() {
		return "  from CONTRACTPRODUCT CP \r\n"
				+ "  join PRODUCT P on P.PRODUCT_ID = CP.PRODUCT_ID \r\n"
				+ "\t join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID \r\n"
				+ "\t join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID \r\n" 
				+ "\t join PRODUCTGROUP PG on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID \r\n"
				+ "\t left outer join CONTRACTPRODUCTMISCELLANEOUS CPM on CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \r\n"
				+ "  left outer join CONTRACTPRODUCTBILLING CPB on CPB.CONTRACTPRODUCT_ID =  CP.CONTRACTPRODUCT_ID "
				+ " left outer join CONTRACTPRODUCTADDBILLING CPAB on CPAB.CONTRACTPRODUCT_ID =  CP.CONTRACTPRODUCT_ID  "
				+ " left outer join CONTRACTPRODUCTORDERDELIVERY CPOD on CPOD.CONTRACTPRODUCT_ID =  CP.CONTRACTPRODUCT_ID  "
				+ " left outer join CONTRACTPRODUCTIMAGECARE CPIC on CPIC.CONTRACTPRODUCT_ID =  CP.CONTRACTPRODUCT_ID  "
				+ " left outer join CONTRACTPRODUCTBM6 CPBM6 on CPBM6.CONTRACTPRODUCT_ID =  CP.CONTRACTPRODUCT_ID "
				+ "\twhere\t 0 = 0 ";
	}

	/**
	 * Reads one row, column by column, into a ContractProduct with its product, size, finishing
	 * method, product group, billing, order delivery, image care, additional billing and BM6
	 * parts. The running index is the only link between columns and fields, so a column added to
	 * either select list must be read here at the same position.
	 */
	private ContractProduct buildContractProductFromResultSet(ResultSet rs, boolean hasContractManagementBrand)
			throws SQLException, ServerArchipelException {
		int index = 1;
		ContractProduct contractproduct = new ContractProduct(rs.getLong(index++));
		contractproduct.setContract(new Contract(rs.getLong(index++)));
		contractproduct.setProduct(new Product(rs.getLong(index++)));
		contractproduct.getProduct().setCode(rs.getString(index++));
		contractproduct.getProduct().setDescription(rs.getString(index++));
		contractproduct.getProduct().setTypeOfMerchandise(rs.getInt(index++));
		contractproduct.getProduct().setPackType(rs.getInt(index++));
		contractproduct.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
		contractproduct.getSizeDefinition().setCode(rs.getString(index++));
		contractproduct.getSizeDefinition().setDescription(rs.getString(index++));
		contractproduct.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
		contractproduct.getFinishingMethod().setCode(rs.getString(index++));
		contractproduct.getFinishingMethod().setDescription(rs.getString(index++));
		ProductGroup pg = new ProductGroup();
		pg.setCode(rs.getString(index++));
		pg.setDescription(rs.getString(index++));
		contractproduct.getProduct().setProductGroup(pg);
		contractproduct.setStartDate(rs.getDate(index++));
		contractproduct.setEndDate(rs.getDate(index++));
		contractproduct.setSystemUserID(rs.getLong(index++));
		contractproduct.setTimestamp(rs.getTimestamp(index++));
		// RELEASED is stored as 'Y' or 'N'; NULL or any other value reads as not released.
		contractproduct.setReleased("Y".equals(rs.getString(index++)));
		// The NOT_USED and PRODUCTNOTDEFINED columns are selected only when a contract id was
		// given, so they are read only when present; otherwise both flags keep their defaults.
		if ("NOT_USED".equalsIgnoreCase(rs.getMetaData().getColumnLabel(index))) {
			contractproduct.setNotUsed("Y".equals(rs.getString(index++)));
			contractproduct.setNotDefinedForAllCustomers("Y".equals(rs.getString(index++)));
		}
		// SALESONLY and BRANDLESS follow directly, whether or not the two status columns were
		// present.
		contractproduct.getProduct().setSalesOnly("Y".equals(rs.getString(index++)));
		contractproduct.setBrandless("Y".equals(rs.getString(index++)));
		// Only a released product that some current customer lacks needs the follow-up query.
		// Brand limits apply only when the brand module is on and the product is not brandless.
		// Without the status columns the not-defined flag keeps its default and the query is
		// skipped.
		if (contractproduct.isReleased() && contractproduct.isNotDefinedForAllCustomers())
			contractproduct
					.setExistsAvailableCustomers(pdContractCustomer
							.existsAvailableContractCustomersForAddingProduct(
									contractproduct.getContract().getID(), contractproduct.getID(),
									hasContractManagementBrand && !contractproduct.isBrandless()));
		// The component objects are always created, even when the outer join found no row. Their
		// fields then hold the 0 that getInt returns for NULL.
		contractproduct.setContractProductBilling(new ContractProductBilling(contractproduct.getID()));
		contractproduct.getContractProductBilling().setBillingMethod(rs.getInt(index++));
		contractproduct.setContractProductOrderDelivery(new ContractProductOrderDelivery(contractproduct.getID()));
		contractproduct.getContractProductOrderDelivery().setDelayedEvenExchange(rs.getInt(index++));
		contractproduct.getContractProductOrderDelivery().setSoilCountMethod(rs.getInt(index++));
		contractproduct.setContractProductImageCare(new ContractProductImageCare(contractproduct.getID()));
		contractproduct.getContractProductImageCare().setImageCare(rs.getInt(index++));
		// MINIMUMTURNAROUND follows IMAGECARE in the select list, so it is read at this point even
		// though it belongs to the billing part.
		contractproduct.getContractProductBilling().setMinimumTurnAround(rs.getInt(index++));
		contractproduct.setContractProductAddBilling(new ContractProductAddBilling(contractproduct.getID()));
		contractproduct.getContractProductAddBilling().setSrcMethod(rs.getInt(index++));
		contractproduct.getContractProductAddBilling().setSrcPercentageSoilCount(rs.getInt(index++));
		contractproduct.getContractProductAddBilling().setSrcPercentageInventory(rs.getInt(index++));
		contractproduct.getContractProductAddBilling().setSrcPercentageBilledQty(rs.getInt(index++));
		// For billing method 6, a stored non-zero percentage is used as it is; zero or NULL (both
		// read as 0) falls back to the product default. Example: method 6 with a CPBM6 value of
		// 12.5 keeps 12.5; method 6 with NULL takes the product-level factor. For other billing
		// methods the BM6 percentage is never set.
		contractproduct.setContractProductBM6(new ContractProductBM6(contractproduct.getID()));
		if (rs.getDouble(index) != 0 && contractproduct.getContractProductBilling().
				getBillingMethod() == 6)
			contractproduct.getContractProductBM6().setInventoryMaintPerc(rs.getDouble(index));
		else 
			if (contractproduct.getContractProductBilling().
					getBillingMethod() == 6) {
				// The factors are looked up at the plant product settings level with only the
				// product id as key, -1 in the other two key positions, and the final flag set to
				// true.
				FactorsBM6 defaultProductBM6 = pdProductGroupBM6.getFactorsBM6Levels(
					FactorsBM6.BM6Levels.PLANTPRODSETTINGSBM6, Long.valueOf(-1L) , 
					Long.valueOf(contractproduct.getProduct().getID()),
					Long.valueOf(-1L), true);
			contractproduct.getContractProductBM6().setInventoryMaintPerc(
				defaultProductBM6.getLevelBM6().getInventoryMaintPerc());
			}
		return contractproduct;
	}

  /**
   * Fills an existing ContractProduct from the LOAD statement, which the base class prepares. Four
   * language ids are bound first for the description subselects, then the contract product id. No
   * matching row throws an SQLException with vendor code 1403. LOAD inner joins the billing and
   * miscellaneous rows, so a product lacking either of them also ends in that exception.
   */
  @Override
  public void loadInfo(PreparedStatement stmt, ContractProduct contractproduct) throws Exception {
    int index = 1;
    ResultSet rs = null;
    try {
      long languageID = getSession().getCurrentLanguage().getID();
      stmt.setLong(index++, languageID);
      stmt.setLong(index++, languageID);
      stmt.setLong(index++, languageID);
      stmt.setLong(index++, languageID);
      // The id goes last, matching "CP.CONTRACTPRODUCT_ID = ?" at the end of the LOAD text.
      stmt.setLong(index++, contractproduct.getID());

      rs = stmt.executeQuery();
      if (!rs.next()) {
        // 1403: no record found
        throw new SQLException("", "", 1403);
      }

      // Column 1 is the id the object already holds, so reading starts at column 2.
      index = 2;
      // CONTRACT_ID
      contractproduct.setContract(new Contract(rs.getLong(index++)));
      // PRODUCT_ID
      contractproduct.setProduct(new Product(rs.getLong(index++)));
      // PRODUCTCODE
      contractproduct.getProduct().setCode(rs.getString(index++));
      // PRODUCTDESCRIPTION
      contractproduct.getProduct().setDescription(rs.getString(index++));
      // TYPEOFMERCHANDISE
      contractproduct.getProduct().setTypeOfMerchandise(rs.getInt(index++));
      // PACK
      contractproduct.getProduct().setPack("Y".equals(rs.getString(index++)));
      // PACKTYPE
      contractproduct.getProduct().setPackType(rs.getInt(index++));
      // CHARGELOSSFORPOOL
      contractproduct.getProduct().setChargeLossForPool("Y".equals(rs.getString(index++)));

      // SIZEDEFINITION_ID
      contractproduct.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
      // SIZEDEFINITIONCODE
      contractproduct.getSizeDefinition().setCode(rs.getString(index++));
      // SIZEDEFINITIONDESCRIPTION
      contractproduct.getSizeDefinition().setDescription(rs.getString(index++));

      // FINISHINGMETHOD_ID
      contractproduct.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
      // FINISHINGMETHODCODE
      contractproduct.getFinishingMethod().setCode(rs.getString(index++));
      // FINISHINGMETHODDESCRIPTION
      contractproduct.getFinishingMethod().setDescription(rs.getString(index++));

      // PRODUCTGROUP_ID
      ProductGroup pg = new ProductGroup(rs.getLong(index++));
      // PRODUCTGROUPCODE
      pg.setCode(rs.getString(index++));
      // PRODUCTGROUPPRICECHECK
      pg.setPriceCheck(rs.getInt(index++));
      // PRODUCTGROUPDESCRIPTION
      pg.setDescription(rs.getString(index++));
      // The product group is attached before loadBillingMethod6Info runs, so that lookup sees the
      // complete product.
      contractproduct.getProduct().setProductGroup(pg);

      // loadBillingMethod6Info runs its own lookup and reads nothing from this result set, so the
      // column index is not moved.
      pdProduct.loadBillingMethod6Info(contractproduct.getProduct());
      // CONTRACTPRODUCTSTARTDATE
      contractproduct.setStartDate(rs.getDate(index++));
      // CONTRACTPRODUCTENDDATE
      contractproduct.setEndDate(rs.getDate(index++));
      // SYSTEMUSER_ID
      contractproduct.setSystemUserID(rs.getLong(index++));
      // TIMESTAMP
      contractproduct.setTimestamp(rs.getTimestamp(index++));
      // RELEASED
      contractproduct.setReleased("Y".equals(rs.getString(index++)));
      // MATERIALMAINTENANCEPROTECTION
      contractproduct.getProduct().setMaterialMaintenanceProtection(rs.getInt(index++));
      // NOTDEFINEDFORALLCUSTOMERS
      contractproduct.setNotDefinedForAllCustomers(isProductNotDefinedForAllCustomers(contractproduct));
      // NOTUSED
      contractproduct.setNotUsed(isContractProductNotUsed(contractproduct));
      // SALESONLY
      contractproduct.getProduct().setSalesOnly("Y".equals(rs.getString(index++)));
      // BRANDLESS
      contractproduct.setBrandless("Y".equals(rs.getString(index++)));
      // MMPDEFAULTPERCENTAGE
      contractproduct.getProduct().setMMPDefaultPercentage(rs.getDouble(index++));
      // AUTOSOIL
      contractproduct.getProduct().setAutoSoil("Y".equals(rs.getString(index++)));
      // MATERIALLOSSPROTECTION
      contractproduct.getProduct().setMaterialLossProtection(rs.getInt(index++));
      // AUTOREPLACEMENT
      contractproduct.getProduct().setAutoReplacement(rs.getDouble(index++));
      // billing method
      contractproduct.setContractProductBilling(new ContractProductBilling(contractproduct.getID()));
      // BILLINGMETHOD is the last LOAD column, so the index is not advanced. The not-defined and
      // not-used flags set just above come from separate queries, not from LOAD columns, which is
      // why they do not consume an index.
      contractproduct.getContractProductBilling().setBillingMethod(rs.getInt(index));

      // LOAD IF THERE EXISTS AVAILABLE CUSTOMERS TO ADD PRODUCT
      if (contractproduct.isReleased() && contractproduct.isNotDefinedForAllCustomers()) {
        // The same follow-up check as in the collection reader: it runs only for released products
        // that some current customer lacks. The module check decides whether brand limits apply.
        boolean hasContractManagementBrand = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENTBRAND);
        contractproduct.setExistsAvailableCustomers(pdContractCustomer.existsAvailableContractCustomersForAddingProduct(contractproduct.getContract().getID(), contractproduct.getID(),
              hasContractManagementBrand && !contractproduct.isBrandless()));
      }

    } finally {
      // Only the result set is closed here; the statement belongs to the base class that prepared
      // it.
      DbUtils.close(rs);
    }
  }

  /**
   * Adds the contract-level settings and the product's unique item service info. It needs the
   * contract and product objects that loadInfo sets on the contract product.
   */
  @Override
  public void loadDetails(ContractProduct contractproduct) throws ServerArchipelException {
    // LOAD CONTRACT INFO
    contractproduct.setDtoContractForContractProduct(getAllContractInfoForContractProduct(contractproduct.getContract().getID()));
    pdProduct.loadUniqueItemServiceInfo(contractproduct.getProduct());
  }

  /**
   * Binds and runs either the insert (createOperation true) or the update statement. Example of
   * the index trace: a create binds id 1, contract 2, product 3, size 4, finishing method 5, start
   * 6, end 7, user 8, timestamp 9, released 10. A store binds contract 1 through released 9, then
   * id 10.
   */
  public long createOrStore(PreparedStatement stmt, ContractProduct contractproduct, long sysUserID,
                               boolean createOperation) throws Exception {
    long id = 0;
    int index = 1;
    if (createOperation) {
      try {
        // A new id is taken from the table's next-id source before any binding. A failure is
        // rethrown as an SQLException with a localized message.
        id = getTableNextID(Transaction.getConnection(), "CONTRACTPRODUCT");
      } catch (Exception ex) {
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
      }
      // The id is written back to the object, so the component rows that actionsAfterCreatePO
      // creates next can use it as their key.
      contractproduct.setID(id);
      stmt.setLong(index++, contractproduct.getID());
    }
    stmt.setLong(index++, contractproduct.getContract().getID());
    stmt.setLong(index++, contractproduct.getProduct().getID());
    stmt.setLong(index++, contractproduct.getSizeDefinition().getID());
    stmt.setLong(index++, contractproduct.getFinishingMethod().getID());
    stmt.setDate(index++, contractproduct.getStartDate());
    stmt.setDate(index++, contractproduct.getEndDate());
    // The user id and the current time are passed in here rather than taken from the object, so a
    // stored row always shows who wrote it and when.
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
    stmt.setString(index++, contractproduct.isReleased() ? "Y" : "N");

    // For an update the id is bound last, matching "where CONTRACTPRODUCT_ID = ?".
    if (!createOperation) {
      stmt.setLong(index++, contractproduct.getID());
    }
    int rows = stmt.executeUpdate();
    // An update that changes no row means the id no longer exists; this is reported with vendor
    // code 1403, as in loadInfo. A create returns the new id, a store returns 0.
    if (!createOperation && rows == 0) {
      // 1403: no record found
      throw new SQLException("", "", 1403);
    }
    return id;
  }

  @Override
  public long create(PreparedStatement stmt, ContractProduct contractproduct, long sysUserID) throws Exception {
    // Delegates to createOrStore in create mode; the returned value is the new id.
    return createOrStore(stmt, contractproduct, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, ContractProduct contractproduct, long sysUserID) throws Exception {
    // Delegates to createOrStore in update mode; the 0 it returns is not used.
    createOrStore(stmt, contractproduct, sysUserID, false);
  }

  @Override
  protected void actionsAfterCreatePO(ContractProduct obj) throws ServerArchipelException {
    boolean hasIMAGECARE = false;
    boolean hasBUDGETPROTECTION = false;
    boolean hasUNFCUSTOM = false;
    boolean hasUNIQUEITEMSERVICE = false;
    float ssAUTOSOILPERC = 0;
    try {
      // If AUTOSOILPERC cannot be read, the error is only logged and the value stays 0, so
      // creation continues with no auto soil percentage.
      ssAUTOSOILPERC = systemSettingsAndModulesMgr.getFloatSettingValue("AUTOSOILPERC");
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, " can not read system setting AUTOSOILPERC");
    }

    // The four module flags decide which rows and defaults are created: image care and budget
    // protection rows, the budget protection defaults (skipped when UNFCUSTOM is on), and unique
    // coding.
    hasIMAGECARE = systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE);
    hasBUDGETPROTECTION = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
    hasUNFCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
    hasUNIQUEITEMSERVICE = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);

    // first load contract compliancies for product groups
    HashMap<Integer, Integer> compliancyRules = pdContractCompliancy.getCompliancyRulesForContractProductGroups(obj.getContract().getID());
    // Product Billing
    ContractProductBilling cpb = new ContractProductBilling(obj.getID());
    // Compliancy rules are keyed by group number: 10 billing, 11 pricing, 12 order delivery, 13
    // miscellaneous, 14 budget protection, 15 image care, 18 delivery frequency. A group without a
    // rule on the contract gets 999.
    Integer ruleInteger = compliancyRules.get(10);
    int rule = (ruleInteger != null) ? ruleInteger.intValue() : 999;
    cpb.setCompliancyRule(rule);
    // copy Pricing compliancy rule
    ruleInteger = compliancyRules.get(11);
    rule = (ruleInteger != null) ? ruleInteger.intValue() : 999;
    cpb.setCompliancyRulePricing(rule);
    // set product and size definition
    cpb.setProduct(obj.getProduct());
    // The size is passed through unchanged; null stays null.
    cpb.setSizeDefinition((obj.getSizeDefinition() != null) ? obj.getSizeDefinition() : null);
    // A sales-only product is forced to billing method 4 before the billing row is written.
    if (cpb.getProduct().isSalesOnly()) {
      cpb.setBillingMethod(4);
    }

    // The billing row must exist in the database before the order delivery defaults are computed,
    // because setExchangeMethodOnCPOD reads it back by contract product id.
    genericCreate(cpb, ContractProductBilling.class);
    // Additional Info Billing
    // initialize residual value scheme when only one is available
    ContractProductAddBilling cpab = new ContractProductAddBilling(obj.getID());
    // The residual value scheme is preset only when exactly one scheme exists. With none, several,
    // or a null result, it stays unset.
    List<ResidualValueScheme> possibleResidualValueSchemes = (List<ResidualValueScheme>) genericGetAll(null, ResidualValueScheme.class);
    if (possibleResidualValueSchemes != null && possibleResidualValueSchemes.size() == 1) {
      cpab.setResidualValueScheme(possibleResidualValueSchemes.get(0));
    }
    genericCreate(cpab, ContractProductAddBilling.class);

    // order delivery
    ContractProductOrderDelivery cpod = new ContractProductOrderDelivery(obj.getID());
    // copy from contract level
    ruleInteger = compliancyRules.get(12);
    rule = (ruleInteger != null) ? ruleInteger.intValue() : 999;
    // The contract's miscellaneous component is loaded; if loading fails, one is created with
    // defaults. Either way its soil count and internet ordering flags are available for the lines
    // below.
    ContractComponentMisc cm = new ContractComponentMisc(obj.getContract().getID());
    try {
      genericLoad(cm, ContractComponentMisc.class);
    } catch (Exception e) {
      genericCreate(cm, ContractComponentMisc.class);
    }
    // The soil count method is copied from the product only when the contract uses soil counting
    // and the product is not a type 1 unique item service item; otherwise it is 0.
    cpod.setSoilCountMethod((cm.isSoilCount() && !isProductUniqueItemServiceTypeItem(obj, hasUNIQUEITEMSERVICE)) ? obj.getProduct().getSoilCountMethod() : 0);
    // Auto-soil products take the AUTOSOILPERC system setting; other products get 0.
    cpod.setAutoSoilPercentage(obj.getProduct().isAutoSoil() ? ssAUTOSOILPERC : 0);
    cpod.setCompliancyRule(rule);
    // Uniquely coded when the unique item service module is on or the product has merchandise type
    // 2. Automatic sales is set only for type 3. Web ordering is set for type 2 only when the
    // contract allows internet ordering.
    cpod.setCodeUniquely(hasUNIQUEITEMSERVICE || obj.getProduct().getTypeOfMerchandise() == 2);
    cpod.setAutomaticSales(obj.getProduct().getTypeOfMerchandise() == 3);
    cpod.setOrderViaWeb(obj.getProduct().getTypeOfMerchandise() == 2 && cm.isInternetOrdering());
    // set Exchange Method for Order Delivery
    setExchangeMethodOnCPOD(cpod);

    // Written after the exchange method is set and before the budget protection row, whose garment
    // defaults read this row's ALLOWRETURNTOSTOCK back from the database.
    genericCreate(cpod, ContractProductOrderDelivery.class);

    // miscellaneous
    ContractProductMiscellaneous cpm = new ContractProductMiscellaneous(obj.getID());
    // copy from contract level
    ruleInteger = compliancyRules.get(13);
    rule = (ruleInteger != null) ? ruleInteger.intValue() : 999;
    cpm.setCompliancyRule(rule);
    // Brandless flag
    // initialized from contract.brand
    Contract contract = obj.getContract();
    // Brandless starts as the opposite of the contract's branded flag, taken from the contract
    // object held by the new contract product.
    cpm.setBrandless(!contract.isBranded());

    genericCreate(cpm, ContractProductMiscellaneous.class);

    // A budget protection row is created only with the module. Its defaults are skipped when
    // UNFCUSTOM is on, which leaves the row with only its compliancy rule.
    if (hasBUDGETPROTECTION) {
      // budget protection billing
      ContractProductBgProtection cpbg = new ContractProductBgProtection(obj.getID());
      // copy from contract level
      ruleInteger = compliancyRules.get(14);
      rule = (ruleInteger != null) ? ruleInteger.intValue() : 999;
      cpbg.setCompliancyRule(rule);
      if (!hasUNFCUSTOM) {
        setDefaultBudgetProtection(obj, cpbg, cpb);
      }

      genericCreate(cpbg, ContractProductBgProtection.class);
    }
    // An image care row is created only with the module, and carries only the group 15 rule.
    if (hasIMAGECARE) {
      // image care
      ContractProductImageCare cpim = new ContractProductImageCare(obj.getID());
      // copy from contract level
      ruleInteger = compliancyRules.get(15);
      rule = (ruleInteger != null) ? ruleInteger.intValue() : 999;
      cpim.setCompliancyRule(rule);

      genericCreate(cpim, ContractProductImageCare.class);
    }

    // delivery freq & compliancies
    ContractProductDelFreqCompl cpdfc = new ContractProductDelFreqCompl(obj.getID());
    // copy from contract level
    ruleInteger = compliancyRules.get(18);
    // The delivery frequency row is always created, with group 18's rule or 999.
    rule = (ruleInteger != null) ? ruleInteger.intValue() : 999;
    cpdfc.setCompliancyRule(rule);

    genericCreate(cpdfc, ContractProductDelFreqCompl.class);
  }

  /**
   * Returns true only when the module is on and the product's PRODUCTUNIQUEITEMSERVICE TYPE is 1.
   * Any exception from the lookup counts as false.
   */
  private boolean isProductUniqueItemServiceTypeItem(ContractProduct obj, boolean hasUNIQUEITEMSERVICE) throws ServerArchipelException {
    if (!hasUNIQUEITEMSERVICE) return false;
    try {
      return ((int) HelperService.getIDByCode("PRODUCTUNIQUEITEMSERVICE", "PRODUCT_ID", "TYPE", obj.getProduct().getID())
              == 1);
    } catch (Exception ex) {
      return false;
    }
  }

  private void setExchangeMethodOnCPOD(ContractProductOrderDelivery contractProductOrderDelivery) throws ServerArchipelException {
    // The DTONumber carries the product's exchange method in its id and the merchandise type in
    // its number, and is looked up by the contract product id.
    DTONumber dtoExchangeTom = pdProduct.getProductExchangeMethodAndTomForContractProduct(contractProductOrderDelivery.getID());
    // Reads the billing row written just before; the order delivery object's id is the contract
    // product id, which is also the billing row's key.
    ContractProductBilling cpb = pdContractProductBilling.getMinimalInfo(contractProductOrderDelivery.getID());
    // Without exchange data nothing changes. Otherwise the rules run in order and a later one
    // overrides an earlier one. Example: type 1 with method 2 first sets straight exchange, but a
    // billing row with method 1 and changes per week then sets delayed = 1 and straight = false.
    // Type 3 clears both before that last check.
    if (dtoExchangeTom != null) {
      int exchangeMethod = (int) dtoExchangeTom.getID();
      int typeOfMerch = (int) dtoExchangeTom.getNumber();
      // merchandise type 1 or 2 with exchange method 1 or 3: delayed even exchange
      if (((typeOfMerch == 1) || (typeOfMerch == 2))
              && ((exchangeMethod == 1) || (exchangeMethod == 3))) {
        contractProductOrderDelivery.setDelayedEvenExchange(1);
        contractProductOrderDelivery.setStraightEvenExchange(false);
      }
      // merchandise type 1 or 2 with exchange method 2: straight even exchange
      if (((typeOfMerch == 1) || (typeOfMerch == 2))
              && (exchangeMethod == 2)) {
        contractProductOrderDelivery.setStraightEvenExchange(true);
        contractProductOrderDelivery.setDelayedEvenExchange(0);
      }
      // merchandise type 3: no even exchange
      if (typeOfMerch == 3) {
        contractProductOrderDelivery.setDelayedEvenExchange(0);
        contractProductOrderDelivery.setStraightEvenExchange(false);
      }
      if((cpb != null) && (cpb.getBillingMethod()== 1) && cpb.isChangesPerWeek()){
            contractProductOrderDelivery.setDelayedEvenExchange(1);
            contractProductOrderDelivery.setStraightEvenExchange(false);
      }

    }
  }

  /**
   * The defaults come from the contract's budget protection component; without one, nothing is
   * set. Merchandise type 1 takes the linen rules, type 2 the garment rules, and other types get
   * no defaults.
   */
  private void setDefaultBudgetProtection(ContractProduct contractProduct, ContractProductBgProtection cpbg, ContractProductBilling cpb) throws ServerArchipelException {
    ContractComponentBgProtection ccbp = pdContractComponentBgProtection.getContractComponentBgProtectionByContractID(contractProduct.getContract().getID());
    if (ccbp != null) {
      if (contractProduct.getProduct().getTypeOfMerchandise() == 1) {
        setDefaultBudgetProtectionForLinen(contractProduct, cpbg, ccbp);
      } else if (contractProduct.getProduct().getTypeOfMerchandise() == 2) {
        setDefaultBudgetProtectionForGarments(contractProduct, cpbg, cpb, ccbp);
      }
    }

  }

  /**
   * Example for MMP: contract percentage 5.0 with the enhanced module and product default 3.0
   * gives 3.0; without the module it gives 5.0; a contract percentage of 0 gives 0; a product
   * without MMP (value not 1) always gets 0.
   */
  private void setDefaultBudgetProtectionForLinen(ContractProduct contractProduct, ContractProductBgProtection cpbg, ContractComponentBgProtection ccbp) throws ServerArchipelException {
    boolean hasBPMMPEnhanced = systemSettingsAndModulesMgr.hasModule(ABSModules.BPMMPENHANCED);
    // Loads the product's material protection flags and default percentage onto the product before
    // the checks below read them.
    pdProduct.loadMaterialBudgetProtectionInfo(contractProduct.getProduct());
    if (contractProduct.getProduct().getMaterialMaintenanceProtection() == 1) {
      cpbg.setMmpSpecificPercentage((ccbp.getMaterialMaintenancePercentage() > 0.0) && (hasBPMMPEnhanced) ? contractProduct.getProduct().getMMPDefaultPercentage() :
              ccbp.getMaterialMaintenancePercentage());
    } else {
      cpbg.setMmpSpecificPercentage(0.0);
    }
    // MLP takes the contract's loss percentage only when it is positive and the product has
    // material loss protection set to 1; otherwise 0.
    cpbg.setMLPSpecificPercentage(((ccbp.getMaterialLossPercentage() > 0.0) && (contractProduct.getProduct().getMaterialLossProtection() == 1))
            ? ccbp.getMaterialLossPercentage() : 0.0);
  }

  private void setDefaultBudgetProtectionForGarments(ContractProduct contractProduct, ContractProductBgProtection cpbg, ContractProductBilling cpb, ContractComponentBgProtection ccbp) throws ServerArchipelException {
    // Reads ALLOWRETURNTOSTOCK from the order delivery row that actionsAfterCreatePO has just
    // written for this contract product.
    int allowedReturnToStock = pdApplicationServer.getObjectByCode("CONTRACTPRODUCTORDERDELIVERY",
            "ALLOWRETURNTOSTOCK",
            1, new String[]{"CONTRACTPRODUCT_ID"},
            new Object[]{contractProduct.getID()},
            Integer.class);
    // ALLOWRETURNTOSTOCK 4 marks no-charge buy-out. In that case maintenance and loss cover are
    // switched off and the loss percentage is set to 100.
    boolean isNoChargeMBYO = (allowedReturnToStock == 4) ? true : false;
    boolean merchandiseBuyOutCharge = "Y".equals(pdApplicationServer.getObjectByCode("CONTRACTCOMPONENTGRMCHARGES",
            "MERCHANDISEBUYOUTCHARGE",
            1,
            new String[]{"CONTRACT_ID"},
            new Object[]{contractProduct.getContract().getID()},
            String.class));
    // True for billing method 4 combined with a COG setting of 3 or 4; in that case the buy-out
    // percentage is not copied.
    boolean isSelectedBillMethod4ForCogOrSales = ((cpb.getBillingMethod() == 4)
            && ((cpb.getChargeWashesOnlyForCOG() == 3) || (cpb.getChargeWashesOnlyForCOG() == 4)));

    cpbg.setGarmentSetup(ccbp.isGarmentSetup());
    cpbg.setGarmentMaintenance(isNoChargeMBYO ? false : ccbp.isGarmentMaintenance());
    cpbg.setGarmentLoss(isNoChargeMBYO ? false : ccbp.isGarmentLoss());
    cpbg.setGarmentRepair(ccbp.isGarmentRepair());
    cpbg.setGarmentEmblem(ccbp.isGarmentEmblem());
    // Loss percentage: 100 for no-charge buy-out or when the contract has no garment loss,
    // otherwise the contract's percentage. Example: contract loss on at 80 with ALLOWRETURNTOSTOCK
    // 2 gives 80; the same contract with ALLOWRETURNTOSTOCK 4 gives 100.
    cpbg.setGarmentLossPercentage((isNoChargeMBYO ? 100.0 : (ccbp.isGarmentLoss() ? ccbp.getGarmentLossPercentage() : 100.0)));
    // No-charge buy-out has already cleared loss and maintenance, so this comes down to three
    // conditions: no-charge buy-out, a contract buy-out charge of 'Y', and not billing method 4
    // with COG setting 3 or 4.
    if (!cpbg.isGarmentLoss() && !cpbg.isGarmentMaintenance() && isNoChargeMBYO && merchandiseBuyOutCharge && !isSelectedBillMethod4ForCogOrSales) {
      cpbg.setMBYOPercentage(ccbp.getMBYOPercentage());
    }
  }
	
	/**
	 * Statement used by loadInfo. Its column order matches loadInfo's reads, which begin at column
	 * 2. It has five placeholders: four language ids, then the contract product id. Billing and
	 * miscellaneous rows are inner joined, so both must exist for a row to be found.
	 */
	private static String getSQLSelectOneRecord() {
		return " select CP.CONTRACTPRODUCT_ID, CP.CONTRACT_ID, CP.PRODUCT_ID, P.CODE, " + 
					getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf("?")) + 
					", P.TYPEOFMERCHANDISE, P.PACK, P.PACKTYPE, P.CHARGELOSSFORPOOL, "+
					"\t\t\t\tSD.SIZEDEFINITION_ID, SD.CODE, " + 
					getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf("?")) + ", "+ 
					"\t\t\t\tFM.FINISHINGMETHOD_ID, FM.CODE, "  + 
					getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf("?")) + ", "+
					"PG.PRODUCTGROUP_ID, PG.CODE, PG.PRICECHECK, " + 
					getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf("?")) + ","+
					"  CP.STARTDATE," + 
					"  CP.ENDDATE," + 
					"  CP.SYSTEMUSER_ID," + 
					"  CP.TIMESTAMP," + 
					"  CP.RELEASED," + 
					"  P.MATERIALMAINTENANCEPROTECTION," + 
					"  P.SALESONLY," + 
					"  CPM.BRANDLESS," + 
					"  P.MMPDEFAULTPERCENTAGE," + 
					"  P.AUTOSOIL," + 
					"  P.MATERIALLOSSPROTECTION," + 
					" P.AUTOREPLACEMENT," + 
					"  CPB.BILLINGMETHOD \r\n" +
					" from CONTRACTPRODUCT CP  "+
					" join CONTRACTPRODUCTBILLING CPB on CPB.CONTRACTPRODUCT_ID =  CP.CONTRACTPRODUCT_ID,"+
					"       PRODUCT P,"+
					"       SIZEDEFINITION SD,"+
					"      FINISHINGMETHOD FM,"+
					"      PRODUCTGROUP PG,"+
					"      CONTRACTPRODUCTMISCELLANEOUS CPM \r\n"+
					" \twhere\tP.PRODUCT_ID = CP.PRODUCT_ID "+
					" and SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID " +
					" and FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID " +
					" and P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID " +
					" and CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
					" and CP.CONTRACTPRODUCT_ID = ? " ;

	}
	

	
	/**
	 * Ten placeholders in the order createOrStore binds them for a create, with the id first.
	 */
	private static String getSQLInsert() {
		return " insert into CONTRACTPRODUCT "+
					" (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,"+
					" STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP, RELEASED ) "+
					" values ( " + 
					getParams(10) + " )" ;
	}
	
	/**
	 * Nine SET placeholders followed by the id in the WHERE, matching createOrStore in update
	 * mode.
	 */
	private static String getSQLUpdate() {
		return " update CONTRACTPRODUCT  set " +
					" CONTRACT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?," +
					" STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, RELEASED = ? " +
					" where CONTRACTPRODUCT_ID = ? ";
	}

	/**
	 * Deletes a single row by id; the id is the only placeholder.
	 */
	private static String getSQLDelete() {
		return " delete from CONTRACTPRODUCT where CONTRACTPRODUCT_ID = ? ";
	}
	
	/**
	 * Returns the stored user and timestamp of one row, and the FOR UPDATE keeps that row locked
	 * until the transaction ends.
	 */
	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCT where CONTRACTPRODUCT_ID = ? for update ";
	}	
	
	/**
	 * Moves products that ran to, or past, the old contract end onto the new end date, but never
	 * before a product's own start. Products ending on the application's maximum date are left
	 * alone. Example: old end day 100, new end day 200. A product ending day 100 moves to 200, one
	 * ending day 90 is untouched, and one starting day 250 gets 250.
	 */
	public void updateContractProductsForExtendedContract(Contract contract, long contractEndDateLong, long newEndDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try {
			// Both dates come in as longs and are converted before binding.
			Date newEndDate = ABSDateUtils.fromLongToDate(newEndDateLong);
			Date contractEndDate = ABSDateUtils.fromLongToDate(contractEndDateLong);
			
			sqlStatement = " update CONTRACTPRODUCT CPR " + 
						   "   set CPR.ENDDATE = greatest(?, CPR.STARTDATE), CPR.SYSTEMUSER_ID = ?, CPR.TIMESTAMP = ? " + 
						   " where CPR.CONTRACT_ID = ? " + 
						   "   and CPR.ENDDATE >= ? " + 
						   "   and CPR.ENDDATE != ?";			

			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			// The bind order follows the text: new end date, user, timestamp, contract, old end
			// date, maximum date.
			stmt.setDate(index++, newEndDate);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, contract.getID());
			stmt.setDate(index++, contractEndDate);
			stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
			stmt.executeUpdate();

		}catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Pulls products ending on or after the new termination date back to that date, but not before
	 * their start. Products already ending earlier are untouched. Unlike the other end-date
	 * updates, this one leaves user and timestamp unchanged.
	 */
	public void updateContractProductsForTerminatedContract(Contract contract, long newTerminationDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try {
			Date newTerminationDate = ABSDateUtils.fromLongToDate(newTerminationDateLong);
					
			sqlStatement = " update CONTRACTPRODUCT CPR "+ 
						   "   set CPR.ENDDATE = greatest(?, CPR.STARTDATE) " +
						   " where CPR.CONTRACT_ID = ? " +
						   "   and CPR.ENDDATE >= ? " ;			

			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			// The same termination date is used both as the new end date and as the lower bound of
			// the ends that are affected.
			stmt.setDate(index++, newTerminationDate);
			stmt.setLong(index++, contract.getID());
			stmt.setDate(index++, newTerminationDate);
			stmt.executeUpdate();

		}catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(stmt);
		}
	}
	
	
	/**
	 * Ends one contract product today and stamps the user and the time. The start date is not
	 * compared, so the end can fall before the start.
	 */
	public void updateEndDate(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try {
			
			Date terminationDate = Date.valueOf(LocalDate.now()); 
					
			sqlStatement = " update CONTRACTPRODUCT CPR "+ 
						   "   set CPR.ENDDATE = ?, CPR.SYSTEMUSER_ID = ?, CPR.TIMESTAMP = ? " +
						   " where CPR.CONTRACTPRODUCT_ID = ? " ;			

			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(index++, terminationDate);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, contractProductID);
			stmt.executeUpdate();

		}catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(stmt);
		}
	}
	
	
	@Override
	public String getDBColumnByProperty(String property) {
		// Only contract_id maps to a column; any other property raises IllegalArgumentException,
		// so selection criteria on other fields cannot be used with this delegate.
		if (property.equals("contract_id")) {
			return "CONTRACT_ID";
		}
		else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}
	
	/**
	 * Reads the contract-level flags a contract product needs. The component tables are outer
	 * joined, so missing components read as false or 0, and an unknown contract id returns a DTO
	 * that holds only its id.
	 */
	public DTOContractForContractProduct getAllContractInfoForContractProduct(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTOContractForContractProduct dto = new DTOContractForContractProduct(contractID);

		try {
			String sqlStatement = "\t select CCM.SOILCOUNT," + 
				      " CCB.CHARGELOSSFORPOOLITEMS," + 
				      " CCB.SPLITINVOICESPERACTIVITY," + 
				      " CCB.CHARGELOSSFORUNIQUEPOOLDAYS," + 
				      "        \tCCM.INTERNETORDERING," + 
				      " CCM.CUSTOMERRELATED," + 
				      " CCGS.ALLOWAUTOMATICSALES," + 
				      " CCGC.MERCHANDISEBUYOUTCHARGE " + 
				      "  from CONTRACT C " + 
				      "  \t\t\tleft outer join CONTRACTCOMPONENTBILLING CCB on CCB.CONTRACT_ID = C.CONTRACT_ID " + 
				      "  \t\t\tleft outer join CONTRACTCOMPONENTMISC CCM on CCM.CONTRACT_ID = C.CONTRACT_ID " + 
				      "  \t\t\tleft outer join CONTRACTCOMPONENTPAYMENT CCP on CCP.CONTRACT_ID = C.CONTRACT_ID " + 
				      "  \t\t\tleft outer join CONTRACTCOMPONENTGRMSETTINGS CCGS on CCGS.CONTRACT_ID = C.CONTRACT_ID " + 
				      "  \t\t\tleft outer join CONTRACTCOMPONENTGRMCHARGES CCGC on CCGC.CONTRACT_ID = C.CONTRACT_ID " + 
				      "\t where C.CONTRACT_ID = ?";
		
		
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, contractID);

			rs = stmt.executeQuery();

			// At most one row is expected per contract. Flags stored as 'Y'/'N' become booleans,
			// and NULL reads as false.
			if (rs.next()) {
				int idx = 1;
				dto.setSoilCount("Y".equals(rs.getString(idx++)));
				dto.setChargeLossForPoolItems(rs.getInt(idx++));
				dto.setSplitInvoicesPerActivity("Y".equals(rs.getString(idx++)));
				dto.setChargeLossForUniquePoolDays(rs.getInt(idx++));
				dto.setInternetOrdering("Y".equals(rs.getString(idx++)));
				dto.setCustomerRelated(rs.getInt(idx++));
				dto.setAllowAutomaticSales("Y".equals(rs.getString(idx++)));
				dto.setMerchandiseBuyoutCharge("Y".equals(rs.getString(idx++)));
			}

			return dto;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Reached only if the handler returns; callers then receive null instead of a DTO.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	
	/**
	 * Returns released products of the contract whose end date is today or later, including those
	 * that start in the future. Each carries the billing method from its inner-joined billing row,
	 * so products without a billing row are left out.
	 */
	public ArrayList<ContractProduct> getAvailableContractProducts(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractProduct> contractProducts = new ArrayList<ContractProduct>();

		try {
			String sqlStatement = " select CP.CONTRACTPRODUCT_ID, P.PRODUCT_ID, P.CODE, "+ 
						  getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + 
						  ", \t\t\t\tSD.SIZEDEFINITION_ID, SD.CODE, FM.FINISHINGMETHOD_ID, FM.CODE, " + 
						  "CP.STARTDATE, " + 
						  "CPB.BILLINGMETHOD \r\n" + 
						  "  from CONTRACTPRODUCT CP" + 
						  " join CONTRACTPRODUCTBILLING CPB on CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \r\n" + 
						  ", " + 
						  " PRODUCT P, "+
						  "SIZEDEFINITION SD, "+
						  "FINISHINGMETHOD FM "+ 
						  "\r\n" + 
						  " where CP.PRODUCT_ID = P.PRODUCT_ID \r\n" + 
						  "   and CP.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID \r\n" + 
						  "   and CP.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID \r\n" + 
						  "   and CP.CONTRACT_ID = ?" + 
						  "    and CP.ENDDATE >= ? \r\n" + 
						  "   and CP.RELEASED = ? " ;
			
			stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The single description subselect takes the language as its placeholder; it appears
            // in the select list before the WHERE placeholders, so it is bound first.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, contractID);
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setString(index++, "Y"); // released = yes
			rs = stmt.executeQuery();

			while (rs.next()) {
				int tar_col = 1;
				ContractProduct cp = new ContractProduct(rs.getLong(tar_col++));
				cp.setProduct(new Product(rs.getLong(tar_col++)));
				cp.getProduct().setCode(rs.getString(tar_col++));
				// The description is attached as a DescriptionObject for the session language
				// rather than set as a plain text value.
				DescriptionObject descObj = new DescriptionObject();
				descObj.setLanguage(getSession().getCurrentLanguage());
				descObj.setDescription(rs.getString(tar_col++));
				cp.getProduct().addDescription(descObj);
				cp.setSizeDefinition(new SizeDefinition(rs.getLong(tar_col++)));
				cp.getSizeDefinition().setCode(rs.getString(tar_col++));
				cp.setFinishingMethod(new FinishingMethod(rs.getLong(tar_col++)));
				cp.getFinishingMethod().setCode(rs.getString(tar_col++));
				cp.setStartDate(rs.getDate(tar_col++));
				
				// create ContractProductBilling holding only the billing method
				cp.setContractProductBilling(new ContractProductBilling(cp.getID()));
				// BILLINGMETHOD is the last column, so the index is not advanced.
				cp.getContractProductBilling().setBillingMethod(rs.getInt(tar_col));
				
				contractProducts.add(cp);
			}

			return contractProducts;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On failure an empty list is returned, if the handler returns.
			return new ArrayList<ContractProduct>();
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Loads contract products with all their component rows, for copying onto customer product
	 * lists. By default it returns released products ending today or later; a non-empty id list
	 * replaces the released filter. With brandRestriction, only brandless products or products
	 * sharing a brand with the given contract customer are returned.
	 */
	public Map<ContractProduct, List<ContractProduct>> getContractProductsForCopyPLPC(long contractID, //
			List<Long> selectedContractProductIDs, boolean brandRestriction, long contractCustomerID) //
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		HashMap<ContractProduct, List<ContractProduct>> contractProducts = new HashMap<>();

		// The two charge percentage modules decide whether the pricing columns and join are added.
		final boolean hasLossChargePercentage = systemSettingsAndModulesMgr.hasModule(ABSModules.LOSSCHARGEPERCENTAGE);
		final boolean hasSRChargepercentage = systemSettingsAndModulesMgr.hasModule(ABSModules.SRCHARGEPERCENTAGE);
		boolean hasBillingMethod6 = systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
		// The BM6 delegate is taken from the bean container only when the module is on; its only
		// use is guarded by the same flag.
		PDContractProductBM6 pdContractProductBM6 = hasBillingMethod6 //
				? Main.getBean(PDContractProductBM6.class) //
				: null;

		try {
			// A non-empty selection replaces "CP.RELEASED = ?" with an IN condition on those ids,
			// so explicitly chosen products are returned even when unreleased.
			boolean usingSelectProducts = ((selectedContractProductIDs != null) && !selectedContractProductIDs.isEmpty());
			// When either module is on, the pricing id and its two percentages become the last
			// three columns; absent, no column follows image care.
			boolean usingChargePercentage = (hasLossChargePercentage || hasSRChargepercentage);
			String sqlStatement = //
					"select CP.CONTRACTPRODUCT_ID, "
							// Product
							+ "       P.PRODUCT_ID, "
							+ "\t\t\t\tP.CODE, "
							+ "       SD.SIZEDEFINITION_ID, "
							+ "       FM.FINISHINGMETHOD_ID, "
							+ "       CP.STARTDATE, "
							+ "       CP.ENDDATE, "
							// Billing
							+ "\t\t\t\tCPB.CONTRACTPRODUCT_ID, "
							+ "       CPB.BILLINGMETHOD, "
							+ "       CPB.CHANGESPERWEEK, "
							+ "       CPB.CHARGEOVERUSE, "
							+ "       CPB.RENTPRICEPERFREQUENCY, "
							+ "       CPB.CHARGEWASHESONLYFORCOG, "
							+ "       CPB.INVENTORYBILLINGTYPE, "
							+ "       CPB.MINIMUMTURNAROUND, "
							+ "       CPB.MINIMUMQUANTITY, "
							+ "       CPB.MINIMUMFREQUENCY, "
							+ "       CPB.CHARGELOSSFORPOOL_YN, "
							+ "       CPB.CHARGELOSSUNIQUEPOOLDAYS, "
							+ "       CPB.PRICEUSAGE, "
							+ "       CPB.CHARGERENTNORETURNPOOLAFTERWKS, "
							+ "       CPB.CHARGERENTNOTRETURNED, "
							+ "       CPB.PERCENTAGEAFTERDEPRECIATION, "
							+ "       CPB.INVOICEFREQRELATEDRENTPRICE, "
							+ "       CPB.INVWASHBASEDONSOILCOUNT, "
							+ "       CPB.CHARGEWASHESPACK, "
							+ "       CPB.RETURNSTOCKALLOWED, "
							// ContractProductAddBilling
							+ "\t\t\t\tCPAB.CONTRACTPRODUCT_ID, "
							+ "       CPAB.SEASONTYPE_ID, "
							+ "       CPAB.SEASONALRENT, "
							+ "       CPAB.CHARGEWASHINACTIVESEASON, "
							+ "       CPAB.RESIDUALVALUESCHEME_ID, "
							+ "       CPAB.SRCMETHOD, "
							+ "       CPAB.SRCPERCENTAGESOILCOUNT, "
							+ "       CPAB.SRCPERCENTAGEINVENTORY, "
							+ "       CPAB.SRCPERCENTAGEBILLEDQTY, "
							+ "\t\t\t\tCPAB.DELIVERREPLACEMENTQTY, "
							+ "       CPAB.SRCFREQUENCY, "
							+ "       CPAB.SRCCHARGERENT, "
							+ "       CPAB.SHOWFOCRENTONINVOICE, "
							+ "       CPAB.RESETRVUPONREISSUE, "
							// ContractProductOrderDelivery
							+ "\t\t\t\tCPOD.CONTRACTPRODUCT_ID, "
							+ "       CPOD.DELAYEDEVENEXCHANGE, "
							+ "       CPOD.DEEDELIVERYSCHEME, "
							+ "       CPOD.STRAIGHTEVENEXCHANGE, "
							+ "       CPOD.ORDERVIAWEB, "
							+ "       CPOD.SOILCOUNTMETHOD, "
							+ "       CPOD.CLEANCOUNT, "
							+ "       CPOD.CODEUNIQUELY, "
							+ "       CPOD.ONSITEINVENTORYCOUNT, "
							+ "       CPOD.AUTOMATICSALES, "
							+ "       CPOD.CUSTOMERRELATED, "
							+ "       CPOD.AUTOREPLAFTERLIFETIME, "
							+ "       CPOD.ALLOWRETURNTOSTOCK, "
							+ "       CPOD.RAGGEDITEMACTION, "
							+ "       CPOD.AUTOSOILPERCENTAGE, "

							// ContractProductMiscellaneous
							+ "\t\t\t\tCPM.CONTRACTPRODUCT_ID, "
							+ "       CPM.CUSTOMCODE, "
							+ "       CPM.CUSTOMDESCRIPTION, "
							+ "       CPM.EANNUMBER, "
							+ "       CPM.NANNUMBER, "
							+ "       CPM.SALESEMPLOYEE_ID, "
							+ "       CPM.COMMISSIONPAYABLE, "
							+ "       CPM.SALESEMPLOYEE2_ID, "
							+ "       CPM.CONTRACTPURCHASEORDER_ID, "
							+ "       CPM.CONTRACTPURCHASEORDERLINE_ID, "
							+ "       CPM.GAINREASON_ID, "
							+ "       CPM.GAINCOMPETITOR_ID, "
							+ "       CPM.LOSTREASON_ID, "
							+ "       CPM.LOSTCOMPETITOR_ID, "
							+ "       CPM.REMARK, "

							// ContractProductBgProtection
							+ "       CPBGP.CONTRACTPRODUCT_ID, "
							+ "       CPBGP.GARMENTSETUP, "
							+ "       CPBGP.GARMENTMAINTENANCE, "
							+ "       CPBGP.GARMENTLOSS, "
							+ "       CPBGP.GARMENTREPAIR, "
							+ "       CPBGP.MMPSPECIFICPERCENTAGE, "
							+ "       CPBGP.MBYOPPERCENTAGE, "
							+ "       CPBGP.GARMENTLOSSPERCENTAGE, "
							+ "       CPBGP.GARMENTEMBLEM, "
							+ "       CPBGP.MLPSPECIFICPERCENTAGE, "
							// ContractProductImageCare
							+ "\t\t\t\tCPIM.CONTRACTPRODUCT_ID, "
							+ "\t\t\t\tCPIM.IMAGECARE "
							// ContractProductPricing
							+ ((usingChargePercentage) ? "\t\t\t\t, CPP.CONTRACTPRODUCT_ID, " : "")
							+ ((usingChargePercentage) ? "\t\t\t\tCPP.LOSSCHARGEPERCENTAGE, " : "")
							+ ((usingChargePercentage) ? "\t\t\t\tCPP.SRCHARGEPERCENTAGE " : "")
							// from
							+ "  from CONTRACTPRODUCT CP "
							+ "  left outer join CONTRACTPRODUCTBILLING CPB on CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
							+ "  left outer join CONTRACTPRODUCTADDBILLING CPAB on CPAB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
							+ "  left outer join CONTRACTPRODUCTORDERDELIVERY CPOD on CPOD.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
							+ "  left outer join CONTRACTPRODUCTMISCELLANEOUS CPM on CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
							+ "  left outer join CONTRACTPRODUCTBGPROTECTION CPBGP ON CPBGP.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
							+ "  left outer join CONTRACTPRODUCTIMAGECARE CPIM ON CPIM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
							+ ((usingChargePercentage) ? "  left outer join CONTRACTPRODUCTPRICING CPP " + "ON CPP.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " : "")
							// end from
							+ "  , PRODUCT P, SIZEDEFINITION SD, FINISHINGMETHOD FM "
							+ " where CP.PRODUCT_ID = P.PRODUCT_ID "
							+ "   and CP.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
							+ "   and CP.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "
							+ "   and CP.CONTRACT_ID = ? "
							+ "   and CP.ENDDATE >= ? "
							+ ((usingSelectProducts) //
									? " and " + prepareConditionsForSqlInSplitted("CP.CONTRACTPRODUCT_ID", selectedContractProductIDs.size())
									: " and CP.RELEASED = ? ")
							+ ((!brandRestriction) ? "" : //
									" and (CPM.BRANDLESS = 'Y' or exists\n" + //
											"        (select 1\n" + //
											"           from CONTRACTPRODUCTBRAND CPBRAND\n" + //
											"           join CONTRACTCUSTOMERBRAND CCBRAND\n" + //
											"             on CPBRAND.CONTRACTBRAND_ID = CCBRAND.CONTRACTBRAND_ID\n" + //
											"          where CPBRAND.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" + //
											"            and CCBRAND.CONTRACTCUSTOMER_ID = ?))");

			stmt = con.prepareStatement(sqlStatement);
			int i = 1, index = i;
			// The bind order follows the text: contract, today for the end-date check, then either
			// 'Y' for released or one placeholder per selected id, then the contract customer for
			// the brand subquery.
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));

			if (!usingSelectProducts) {
				stmt.setString(index++, "Y");
			} else {
				// prepareConditionsForSqlInSplitted was given the list size, so exactly one id is
				// bound per element, in list order.
				for (i = 0; i < selectedContractProductIDs.size(); i++) {
					stmt.setLong(index++, selectedContractProductIDs.get(i));
				}
			}

			if (brandRestriction) {
				stmt.setLong(index++, contractCustomerID);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				// Product
				ContractProduct cp = new ContractProduct(rs.getLong(index++));
				// Columns 2 and 3 give the product its id and code; size and finishing method get
				// only their ids.
				cp.setProduct(new Product(rs.getLong(index++), rs.getString(index++)));
				cp.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				cp.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				cp.setStartDate(rs.getDate(index++));
				cp.setEndDate(rs.getDate(index++));

				// ContractProductBilling
				ContractProductBilling cpb = null;
				// Each component block starts with that table's CONTRACTPRODUCT_ID. NULL there
				// means the outer join found no row: the part stays null and the index jumps over
				// the rest of the block.
				long billingId = rs.getLong(index++);
				if (!rs.wasNull()) {
					cpb = new ContractProductBilling(billingId);
					cpb.setBillingMethod(rs.getInt(index++));
					cpb.setChangesPerWeek("Y".equals(rs.getString(index++)));
					cpb.setChargeOverUse("Y".equals(rs.getString(index++)));
					cpb.setRentPricePerFrequency("Y".equals(rs.getString(index++)));
					cpb.setChargeWashesOnlyForCOG(rs.getInt(index++));
					cpb.setInventoryBillingType(rs.getInt(index++));
					cpb.setMinimumTurnAround(rs.getInt(index++));
					cpb.setMinimumQuantity(rs.getInt(index++));
					cpb.setMinimumFrequency(rs.getInt(index++));
					cpb.setChargeLossForPool("Y".equals(rs.getString(index++)));
					cpb.setChargeLossUniquePoolDays(rs.getInt(index++));
					cpb.setPriceUsage(rs.getInt(index++));
					cpb.setChargeRentNoReturnPoolAfterWks(rs.getInt(index++));
					cpb.setChargeRentNotReturned(rs.getInt(index++));
					cpb.setPercentageAfterDepreciation(rs.getFloat(index++));
					cpb.setInvoiceFreqRelatedRentPrice("Y".equals(rs.getString(index++)));
					cpb.setInvWashBasedOnSoilCount("Y".equals(rs.getString(index++)));
					cpb.setChargeWashesPack(rs.getInt(index++));
					cpb.setReturnStockAllowed("Y".equals(rs.getString(index++)));
					// For billing method 6 the BM6 settings are loaded by a separate call, keyed
					// by the billing id.
					if (hasBillingMethod6 && (cpb.getBillingMethod() == 6)) {
						cpb.setContractProductBM6(new ContractProductBM6(billingId));
						pdContractProductBM6.load(cpb.getContractProductBM6());
					}
				} else {
					// Skips the 19 billing columns that follow the billing id.
					index += 19; // skip class values
				}
				// ContractProductAddBilling
				ContractProductAddBilling cpab = null;
				long addBillingId = rs.getLong(index++);
				if (!rs.wasNull()) {
					cpab = new ContractProductAddBilling(addBillingId);
					// A NULL season type or residual value scheme leaves the reference null
					// instead of creating an object with id 0.
					long seasonTypeId = rs.getLong(index++);
					if (rs.wasNull()) {
						cpab.setSeasonType(null);
					} else {
						cpab.setSeasonType(new SeasonType(seasonTypeId));
					}
					cpab.setSeasonalRent(rs.getInt(index++));
					cpab.setChargeWashInactiveSeason("Y".equals(rs.getString(index++)));
					long residualValueSchemeId = rs.getLong(index++);
					if (rs.wasNull()) {
						cpab.setResidualValueScheme(null);
					} else {
						cpab.setResidualValueScheme(new ResidualValueScheme(residualValueSchemeId));
					}
					cpab.setSrcMethod(rs.getInt(index++));
					cpab.setSrcPercentageSoilCount(rs.getFloat(index++));
					cpab.setSrcPercentageInventory(rs.getFloat(index++));
					cpab.setSrcPercentageBilledQty(rs.getFloat(index++));
					cpab.setDeliverReplacementQty("Y".equals(rs.getString(index++)));
					cpab.setSrcFrequency(rs.getInt(index++));
					cpab.setSrcChargeRent(rs.getInt(index++));
					cpab.setShowFOCRentOnInvoice("Y".equals(rs.getString(index++)));
					cpab.setResetRVUponReissue(rs.getInt(index++));
				} else {
					// Skips the 13 additional billing columns that follow its id.
					index += 13; // skip class values
				}
				// ContractProductOrderDelivery
				ContractProductOrderDelivery cpod = null;
				long orderDeliveryId = rs.getLong(index++);
				if (!rs.wasNull()) {
					cpod = new ContractProductOrderDelivery(orderDeliveryId);
					cpod.setDelayedEvenExchange(rs.getInt(index++));
					cpod.setDeeDeliveryFrequency(rs.getInt(index++));
					cpod.setStraightEvenExchange("Y".equals(rs.getString(index++)));
					// ORDERVIAWEB is numeric here; only the value 1 counts as true.
					cpod.setOrderViaWeb(rs.getInt(index++) == 1);
					cpod.setSoilCountMethod(rs.getInt(index++));
					cpod.setCleanCount("Y".equals(rs.getString(index++)));
					cpod.setCodeUniquely("Y".equals(rs.getString(index++)));
					cpod.setOnsiteInventoryCount("Y".equals(rs.getString(index++)));
					cpod.setAutomaticSales("Y".equals(rs.getString(index++)));
					cpod.setCustomerRelated("Y".equals(rs.getString(index++)));
					cpod.setAutoReplAfterLifeTime("Y".equals(rs.getString(index++)));
					cpod.setAllowReturnToStock(rs.getInt(index++));
					cpod.setRaggedItemAction(rs.getInt(index++));
					cpod.setAutoSoilPercentage(rs.getDouble(index++));
				} else {
					// Skips the 14 order delivery columns that follow its id.
					index += 14; // skip class values
				}
				// ContractProductMiscellaneous
				ContractProductMiscellaneous cpm = null;
				long miscId = rs.getLong(index++);
				if (!rs.wasNull()) {
					cpm = new ContractProductMiscellaneous(miscId);
					cpm.setCustomCode(rs.getString(index++));
					cpm.setCustomDescription(rs.getString(index++));
					// A NULL EAN number is stored as -999, which keeps it distinct from a real 0.
					long eanNumber = rs.getLong(index++);
					if (rs.wasNull()) {
						cpm.setEanNumber(-999L);
					} else {
						cpm.setEanNumber(eanNumber);
					}
					cpm.setNanNumber(rs.getLong(index++));
					// Each optional reference (sales employees, purchase order and line, gain and
					// lost reasons and competitors) stays null when its column is NULL.
					long salesEmployeeId = rs.getLong(index++);
					if (rs.wasNull()) {
						cpm.setSalesEmployee(null);
					} else {
						cpm.setSalesEmployee(new Employee(salesEmployeeId));
					}
					cpm.setCommissionPayable("Y".equals(rs.getString(index++)));
					long salesEmployee2Id = rs.getLong(index++);
					if (rs.wasNull()) {
						cpm.setSalesEmployee2(null);
					} else {
						cpm.setSalesEmployee2(new Employee(salesEmployee2Id));
					}
					long purchaseOrderId = rs.getLong(index++);
					if (rs.wasNull()) {
						cpm.setContractPurchaseOrder(null);
					} else {
						cpm.setContractPurchaseOrder(new ContractPurchaseOrder(purchaseOrderId));
					}
					long purchaseOrderLineId = rs.getLong(index++);
					if (rs.wasNull()) {
						cpm.setContractPurchaseOrderLine(null);
					} else {
						cpm.setContractPurchaseOrderLine(new ContractPurchaseOrderLine(purchaseOrderLineId));
					}
					long gainReasonId = rs.getLong(index++);
					if (rs.wasNull()) {
						cpm.setGainReason(null);
					} else {
						cpm.setGainReason(new GainLostReason(gainReasonId));
					}
					long gainCompetitorId = rs.getLong(index++);
					if (rs.wasNull()) {
						cpm.setGainCompetitor(null);
					} else {
						cpm.setGainCompetitor(new Competitor(gainCompetitorId));
					}
					long lostReasonId = rs.getLong(index++);
					if (rs.wasNull()) {
						cpm.setLostReason(null);
					} else {
						cpm.setLostReason(new GainLostReason(lostReasonId));
					}
					long lostCompetitorId = rs.getLong(index++);
					if (rs.wasNull()) {
						cpm.setLostCompetitor(null);
					} else {
						cpm.setLostCompetitor(new Competitor(lostCompetitorId));
					}
					cpm.setRemark(rs.getString(index++));
				} else {
					// Skips the 14 miscellaneous columns that follow its id.
					index += 14; // skip class values
				}
				// ContractProductBgProtection
				ContractProductBgProtection cpbgp = null;
				long bgProtectionId = rs.getLong(index++);
				if (!rs.wasNull()) {
					cpbgp = new ContractProductBgProtection(bgProtectionId);
					cpbgp.setGarmentSetup("Y".equals(rs.getString(index++)));
					cpbgp.setGarmentMaintenance("Y".equals(rs.getString(index++)));
					cpbgp.setGarmentLoss("Y".equals(rs.getString(index++)));
					cpbgp.setGarmentRepair("Y".equals(rs.getString(index++)));
					cpbgp.setMmpSpecificPercentage(rs.getDouble(index++));
					cpbgp.setMBYOPercentage(rs.getDouble(index++));
					cpbgp.setGarmentLossPercentage(rs.getDouble(index++));
					cpbgp.setGarmentEmblem("Y".equals(rs.getString(index++)));
					cpbgp.setMLPSpecificPercentage(rs.getDouble(index++));
				} else {
					// Skips the 9 budget protection columns that follow its id.
					index += 9; // skip class values
				}
				// ContractProductImageCare
				ContractProductImageCare cpim = null;
				long imageCareId = rs.getLong(index++);
				if (!rs.wasNull()) {
					cpim = new ContractProductImageCare(imageCareId);
					cpim.setImageCare(rs.getInt(index++));
				} else {
					// Skips the image care value that follows its id.
					index += 1; // skip class values
				}
				// ContractProductPricing
				ContractProductPricing cpp = null;
				// Pricing is the last block, so when its row is missing nothing needs to be
				// skipped.
				if (usingChargePercentage) {
					long pricingId = rs.getLong(index++);
					if (!rs.wasNull()) {
						cpp = new ContractProductPricing(pricingId);
						cpp.setLossChargePercentage(rs.getDouble(index++));
						cpp.setSrChargePercentage(rs.getDouble(index++));
					}
				}
				// the parts are kept in a fixed order in a raw list
				List<ContractProduct> productParts = new ArrayList<>();
				((List) productParts).add(cpb);
				((List) productParts).add(cpab);
				((List) productParts).add(cpod);
				((List) productParts).add(cpm);
				((List) productParts).add(cpbgp);
				((List) productParts).add(cpim);
				((List) productParts).add(cpp);
				// The map is a HashMap keyed by the ContractProduct objects, so its iteration
				// order is not the query order. Each value holds seven entries in a fixed order:
				// billing, additional billing, order delivery, miscellaneous, budget protection,
				// image care, pricing, with null for missing parts. Callers read by position and
				// cast, since the entries are not of the list's declared element type.
				contractProducts.put(cp, productParts);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On failure an empty immutable map is returned, if the handler returns.
			return Collections.emptyMap();
		} finally {
			DbUtils.close(rs, stmt);
		}

		return contractProducts;
	}

	/**
	 * Loads the released products of the given contracts that are valid on the route date,
	 * together with their current rent, wash, sales and replacement prices.
	 * Products without any price are skipped.
	 */
	public List<RSContractProdDTO> getAllRSContractProductsForRA(List<Long> contractIDs, Date routeDate, long plantID) throws ServerArchipelException {
		// An empty or null id list returns at once, so the IN condition below always has at least
		// one placeholder.
		if (contractIDs == null || contractIDs.isEmpty()) {
			return new ArrayList<>();
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RSContractProdDTO> rsContractProdDTOs = new ArrayList<>();
		// The module adds the unique item service type as a last column; the setting adds the
		// plant product settings join and its filter.
		boolean hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
		boolean isOnlyPlantActiveProductsRA = systemSettingsAndModulesMgr.getBooleanSettingValue("ONLYPLANTACTIVEPRODUCTSRA");
		// The SQL text has placeholders for: contract ids, route dates in the four price views,
		// the description language, contract category and plant filters, the product validity
		// window, released, and optionally active and plant.
		try {

			// One CTE per price type picks the price with the latest start date on or before the
			// route date, from a price list whose contract validity covers that date. ROW_NUMBER
			// with NRCRT = 1 keeps a single row per key, so each left join adds at most one price
			// per contract product. Sales and replacement prices are matched
			// without the finishing method, so one such price applies to every finishing method of
			// a product and size.
			String sqlStatement = " with CONTRACTPRODUCTINFO as\r\n"
					+ " (select CP.CONTRACTPRODUCT_ID,\r\n"
					+ "         CP.CONTRACT_ID,\r\n"
					+ "         CP.FINISHINGMETHOD_ID,\r\n"
					+ "         CP.SIZEDEFINITION_ID,\r\n"
					+ "         CP.PRODUCT_ID\r\n"
					+ "    from CONTRACTPRODUCT CP\r\n"
					+ "   where " + prepareConditionsForSqlInSplitted("CP.CONTRACT_ID", contractIDs.size()) + "),\r\n"
					+ "VIEWRENTPRICE as\r\n"
					+ " (select CONTRACT_ID,\r\n"
					+ "         PRODUCT_ID,\r\n"
					+ "         FINISHINGMETHOD_ID,\r\n"
					+ "         SIZEDEFINITION_ID,\r\n"
					+ "         PRICERENT\r\n"
					+ "    from (select CPINFO.CONTRACT_ID,\r\n"
					+ "                 CPINFO.PRODUCT_ID,\r\n"
					+ "                 CPINFO.FINISHINGMETHOD_ID,\r\n"
					+ "                 CPINFO.SIZEDEFINITION_ID,\r\n"
					+ "                 GRP.STARTDATE,\r\n"
					+ "                 FIRST_VALUE(GRP.PRICE) OVER(partition by CTPRL.CONTRACT_ID, GRP.PRODUCT_ID, GRP.FINISHINGMETHOD_ID, GRP.SIZEDEFINITION_ID order by GRP.STARTDATE desc) PRICERENT,\r\n"
					+ "                 ROW_NUMBER() OVER(partition by CTPRL.CONTRACT_ID, GRP.PRODUCT_ID, GRP.FINISHINGMETHOD_ID, GRP.SIZEDEFINITION_ID order by GRP.STARTDATE desc) NRCRT\r\n"
					+ "            from GENERALRENTPRICE    GRP,\r\n"
					+ "                 CONTRACTPRICELIST   CTPRL,\r\n"
					+ "                 CONTRACTPRODUCTINFO CPINFO\r\n"
					+ "           where GRP.GENERALPRICELIST_ID = CTPRL.GENERALPRICELIST_ID\r\n"
					+ "             and CTPRL.CONTRACT_ID = CPINFO.CONTRACT_ID\r\n"
					+ "             and GRP.PRODUCT_ID = CPINFO.PRODUCT_ID\r\n"
					+ "             and GRP.FINISHINGMETHOD_ID = CPINFO.FINISHINGMETHOD_ID\r\n"
					+ "             and GRP.SIZEDEFINITION_ID = CPINFO.SIZEDEFINITION_ID\r\n"
					+ "             and GRP.STARTDATE <= ?\r\n"
					+ "             and CTPRL.STARTDATE <= ?\r\n"
					+ "             and CTPRL.ENDDATE >= ?\r\n"
					+ "           order by GRP.STARTDATE desc)\r\n"
					+ "   where NRCRT = 1),\r\n"
					+ "VIEWWASHPRICE as\r\n"
					+ " (select CONTRACT_ID,\r\n"
					+ "         PRODUCT_ID,\r\n"
					+ "         FINISHINGMETHOD_ID,\r\n"
					+ "         SIZEDEFINITION_ID,\r\n"
					+ "         PRICEWASH\r\n"
					+ "    from (select CPINFO.CONTRACT_ID,\r\n"
					+ "                 CPINFO.PRODUCT_ID,\r\n"
					+ "                 CPINFO.FINISHINGMETHOD_ID,\r\n"
					+ "                 CPINFO.SIZEDEFINITION_ID,\r\n"
					+ "                 GWP.STARTDATE,\r\n"
					+ "                 FIRST_VALUE(GWP.PRICE) OVER(partition by CTPRL.CONTRACT_ID, GWP.PRODUCT_ID, GWP.FINISHINGMETHOD_ID, GWP.SIZEDEFINITION_ID order by GWP.STARTDATE desc) PRICEWASH,\r\n"
					+ "                 ROW_NUMBER() OVER(partition by CTPRL.CONTRACT_ID, GWP.PRODUCT_ID, GWP.FINISHINGMETHOD_ID, GWP.SIZEDEFINITION_ID order by GWP.STARTDATE desc) NRCRT\r\n"
					+ "            from GENERALWASHPRICE    GWP,\r\n"
					+ "                 CONTRACTPRICELIST   CTPRL,\r\n"
					+ "                 CONTRACTPRODUCTINFO CPINFO\r\n"
					+ "           where GWP.GENERALPRICELIST_ID = CTPRL.GENERALPRICELIST_ID\r\n"
					+ "             and CTPRL.CONTRACT_ID = CPINFO.CONTRACT_ID\r\n"
					+ "             and GWP.PRODUCT_ID = CPINFO.PRODUCT_ID\r\n"
					+ "             and GWP.FINISHINGMETHOD_ID = CPINFO.FINISHINGMETHOD_ID\r\n"
					+ "             and GWP.SIZEDEFINITION_ID = CPINFO.SIZEDEFINITION_ID\r\n"
					+ "             and GWP.STARTDATE <= ?\r\n"
					+ "             and CTPRL.STARTDATE <= ?\r\n"
					+ "             and CTPRL.ENDDATE >= ?\r\n"
					+ "           order by GWP.STARTDATE desc)\r\n"
					+ "   where NRCRT = 1),\r\n"
					+ "VIEWSALESPRICE as\r\n"
					+ " (select CONTRACT_ID,\r\n"
					+ "         PRODUCT_ID,\r\n"
					+ "         FINISHINGMETHOD_ID,\r\n"
					+ "         SIZEDEFINITION_ID,\r\n"
					+ "         PRICESALES\r\n"
					+ "    from (select CPINFO.CONTRACT_ID,\r\n"
					+ "                 CPINFO.PRODUCT_ID,\r\n"
					+ "                 CPINFO.FINISHINGMETHOD_ID,\r\n"
					+ "                 CPINFO.SIZEDEFINITION_ID,\r\n"
					+ "                 GSP.STARTDATE,\r\n"
					+ "                 FIRST_VALUE(GSP.PRICE) OVER(partition by CTPRL.CONTRACT_ID, GSP.PRODUCT_ID, CPINFO.FINISHINGMETHOD_ID, GSP.SIZEDEFINITION_ID order by GSP.STARTDATE desc) PRICESALES,\r\n"
					+ "                 ROW_NUMBER() OVER(partition by CTPRL.CONTRACT_ID, GSP.PRODUCT_ID, CPINFO.FINISHINGMETHOD_ID, GSP.SIZEDEFINITION_ID order by GSP.STARTDATE desc) NRCRT\r\n"
					+ "            from GENERALSALESPRICE   GSP,\r\n"
					+ "                 CONTRACTPRICELIST   CTPRL,\r\n"
					+ "                 CONTRACTPRODUCTINFO CPINFO\r\n"
					+ "           where GSP.GENERALPRICELIST_ID = CTPRL.GENERALPRICELIST_ID\r\n"
					+ "             and CTPRL.CONTRACT_ID = CPINFO.CONTRACT_ID\r\n"
					+ "             and GSP.PRODUCT_ID = CPINFO.PRODUCT_ID\r\n"
					+ "             and GSP.SIZEDEFINITION_ID = CPINFO.SIZEDEFINITION_ID\r\n"
					+ "             and GSP.STARTDATE <= ?\r\n"
					+ "             and CTPRL.STARTDATE <= ?\r\n"
					+ "             and CTPRL.ENDDATE >= ?\r\n"
					+ "           order by GSP.STARTDATE desc)\r\n"
					+ "   where NRCRT = 1),\r\n"
					+ "VIEWREPLACEMENTPRICE as\r\n"
					+ " (select CONTRACT_ID,\r\n"
					+ "         PRODUCT_ID,\r\n"
					+ "         FINISHINGMETHOD_ID,\r\n"
					+ "         SIZEDEFINITION_ID,\r\n"
					+ "         PRICEREPLACEMENT\r\n"
					+ "    from (select CPINFO.CONTRACT_ID,\r\n"
					+ "                 CPINFO.PRODUCT_ID,\r\n"
					+ "                 CPINFO.FINISHINGMETHOD_ID,\r\n"
					+ "                 CPINFO.SIZEDEFINITION_ID,\r\n"
					+ "                 RP.STARTDATE,\r\n"
					+ "                 FIRST_VALUE(RP.PRICE) OVER(partition by CTPRL.CONTRACT_ID, RP.PRODUCT_ID, CPINFO.FINISHINGMETHOD_ID, RP.SIZEDEFINITION_ID order by RP.STARTDATE desc) PRICEREPLACEMENT,\r\n"
					+ "                 ROW_NUMBER() OVER(partition by CTPRL.CONTRACT_ID, RP.PRODUCT_ID, CPINFO.FINISHINGMETHOD_ID, RP.SIZEDEFINITION_ID order by RP.STARTDATE desc) NRCRT\r\n"
					+ "            from GENERALREPLACEMENTPRICE RP,\r\n"
					+ "                 CONTRACTPRICELIST       CTPRL,\r\n"
					+ "                 CONTRACTPRODUCTINFO     CPINFO\r\n"
					+ "           where RP.GENERALPRICELIST_ID = CTPRL.GENERALPRICELIST_ID\r\n"
					+ "             and CTPRL.CONTRACT_ID = CPINFO.CONTRACT_ID\r\n"
					+ "             and RP.PRODUCT_ID = CPINFO.PRODUCT_ID\r\n"
					+ "             and RP.SIZEDEFINITION_ID = CPINFO.SIZEDEFINITION_ID\r\n"
					+ "             and RP.STARTDATE <= ?\r\n"
					+ "             and CTPRL.STARTDATE <= ?\r\n"
					+ "             and CTPRL.ENDDATE >= ?\r\n"
					+ "           order by RP.STARTDATE desc)\r\n"
					+ "   where NRCRT = 1)\r\n"
					+ "select CP.CONTRACTPRODUCT_ID,\r\n"
					+ "       CP.PRODUCT_ID,\r\n"
					+ "       CP.FINISHINGMETHOD_ID,\r\n"
					+ "       CP.SIZEDEFINITION_ID,\r\n"
					+ "       (case\r\n"
					+ "         when CPM.CUSTOMDESCRIPTION is not null then\r\n"
					+ "          CPM.CUSTOMDESCRIPTION\r\n"
					+ "         else\r\n"
					+ "          NVL((select PD.DESCRIPTION\r\n"
					+ "                from PRODUCT_DESC PD\r\n"
					+ "               where PD.PRODUCT_ID = P.PRODUCT_ID\r\n"
					+ "                 and PD.LANGUAGE_ID = ?),\r\n"
					+ "              P.CODE)\r\n"
					+ "       end) as DESCRIPTION,\r\n"
					+ "       C.CONTRACT_ID,\r\n"
					+ "       CPB.MINIMUMTURNAROUND,\r\n"
					+ "       (case\r\n"
					+ "         when CPAB.SRCPERCENTAGESOILCOUNT > 0 then\r\n"
					+ "          CPAB.SRCPERCENTAGESOILCOUNT\r\n"
					+ "         when CPAB.SRCPERCENTAGEINVENTORY > 0 then\r\n"
					+ "          CPAB.SRCPERCENTAGEINVENTORY\r\n"
					+ "         when CPAB.SRCPERCENTAGEBILLEDQTY > 0 then\r\n"
					+ "          CPAB.SRCPERCENTAGEBILLEDQTY\r\n"
					+ "         else\r\n"
					+ "          null\r\n"
					+ "       end) as SRC,\r\n"
					+ "       VVRENT.PRICERENT RENTPRICE,\r\n"
					+ "       VVWASH.PRICEWASH WASHPRICE,\r\n"
					+ "       VVSALES.PRICESALES SALESPRICE,\r\n"
					+ "       VVREPLACEMNT.PRICEREPLACEMENT REPLACEMENTPRICE,\r\n"
					+ "       (case\r\n"
					+ "         when exists (select *\r\n"
					+ "                 from PRODUCTSIZE PS, SIZEBILLINGGROUP SBG\r\n"
					+ "                where PS.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID\r\n"
					+ "                  and CP.PRODUCT_ID = PS.PRODUCT_ID\r\n"
					+ "                  and CP.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID\r\n"
					+ "                  and SBG.STANDARD = 'N') then\r\n"
					+ "          'Y'\r\n"
					+ "         else\r\n"
					+ "          'N'\r\n"
					+ "       end) as SIZEBILLINGGROUP,\r\n"
					+ "       P.MOUNTINGPRODUCT,\r\n"
					+ "       CPOD.STRAIGHTEVENEXCHANGE,\r\n"
					+ "       CPOD.DELAYEDEVENEXCHANGE,\r\n"
					+ "       P.TYPEOFMERCHANDISE,\r\n"
					+ "       CPB.BILLINGMETHOD,\r\n"
					+ "       CPB.INVENTORYBILLINGTYPE,\r\n"
					+ "       CPB.CHANGESPERWEEK,\r\n"
					+ "       CPB.RENTPRICEPERFREQUENCY,\r\n"
					+ "       CPB.PRICEUSAGE,\r\n"
					+ "       CPB.CHARGEWASHESONLYFORCOG,\r\n"
					+ "       CPOD.CODEUNIQUELY,\r\n"
					+ "        CPAB.SEASONTYPE_ID\r\n"
					+ " " + (hasUniqueItemServiceModule ? "\t\t\t\t, PUIS.TYPE\n " : "")
					+ "  from PRODUCT P\r\n"
					+ "  join CONTRACTPRODUCT CP\r\n"
					+ "  join CONTRACTPRODUCTINFO CPI\r\n"
					+ "    on CPI.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\r\n"
					+ "   and CPI.CONTRACT_ID = CP.CONTRACT_ID\r\n"
					+ "   and CPI.PRODUCT_ID = CP.PRODUCT_ID\r\n"
					+ "   and CPI.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\r\n"
					+ "   and CPI.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\r\n"
					+ "     on P.PRODUCT_ID = CP.PRODUCT_ID\n"
					+ "   left join CONTRACTPRODUCTADDBILLING CPAB\n"
					+ "     on CPAB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
					+ "   join CONTRACT C\n"
					+ "     on C.CONTRACT_ID = CP.CONTRACT_ID\n"
					+ "   left join CONTRACTPRODUCTBILLING CPB\n"
					+ "     on CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
					+ "   left join CONTRACTPRODUCTMISCELLANEOUS CPM\n"
					+ "     on CP.CONTRACTPRODUCT_ID = CPM.CONTRACTPRODUCT_ID\n"
					+ "   left join CONTRACTPRODUCTORDERDELIVERY CPOD\n"
					+ "     on CP.CONTRACTPRODUCT_ID = CPOD.CONTRACTPRODUCT_ID\n"
					+ (hasUniqueItemServiceModule ? "   left join PRODUCTUNIQUEITEMSERVICE PUIS on P.PRODUCT_ID = PUIS.PRODUCT_ID\r\n" :"")
					+ (isOnlyPlantActiveProductsRA ? "   left join PLANTPRODUCTSETTINGS PPS on PPS.PRODUCT_ID = P.PRODUCT_ID\r\n" :"")
					+ "   left join VIEWRENTPRICE VVRENT\r\n"
					+ "     on VVRENT.CONTRACT_ID = CP.CONTRACT_ID\r\n"
					+ "    and VVRENT.PRODUCT_ID = CP.PRODUCT_ID\r\n"
					+ "    and VVRENT.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\r\n"
					+ "    and VVRENT.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\r\n"
					+ "   left join VIEWWASHPRICE VVWASH\r\n"
					+ "     on VVWASH.CONTRACT_ID = CP.CONTRACT_ID\r\n"
					+ "    and VVWASH.PRODUCT_ID = CP.PRODUCT_ID\r\n"
					+ "    and VVWASH.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\r\n"
					+ "    and VVWASH.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\r\n"
					+ "   left join VIEWSALESPRICE VVSALES\r\n"
					+ "     on VVSALES.CONTRACT_ID = CP.CONTRACT_ID\r\n"
					+ "    and VVSALES.PRODUCT_ID = CP.PRODUCT_ID\r\n"
					+ "    and VVSALES.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\r\n"
					+ "    and VVSALES.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\r\n"
					+ "   left join VIEWREPLACEMENTPRICE VVREPLACEMNT\r\n"
					+ "     on VVREPLACEMNT.CONTRACT_ID = CP.CONTRACT_ID\r\n"
					+ "    and VVREPLACEMNT.PRODUCT_ID = CP.PRODUCT_ID\r\n"
					+ "    and VVREPLACEMNT.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\r\n"
					+ "    and VVREPLACEMNT.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID " 
					+ " where ((C.CATEGORY = ? and\r\n"
					+ "       (exists\r\n"
					+ "        (select 1\r\n"
					+ "             from PLANTPRODUCT PP\r\n"
					+ "            where PP.PLANT_ID = ?\r\n"
					+ "              and PP.PRODUCT_ID = P.PRODUCT_ID) or not exists\r\n"
					+ "        (select 1 from PLANTPRODUCT PP where PP.PLANT_ID = ?))) or\r\n"
					+ "       C.CATEGORY != ?)\r\n"
					+ "    and exists (select 1\n"
					+ "           from PRODUCTGROUP PG\n"
					+ "          where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\n"
					+ "            and PG.ACTIVITY_ID in\n"
					+ "                (select distinct ACT.ACTIVITY_ID\n"
					+ "                   from ACTIVITY ACT, CUSTOMERACTIVITIES CA, PLANT PL, BUSINESSUNIT BU\n"
					+ "                  where ACT.ACTIVITY_ID = CA.ACTIVITY_ID\n"
					+ "                    and CA.INVOICEBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n"
					+ "                    and PL.PLANT_ID = BU.PLANT_ID\n"
					+ "                    and PL.PLANT_ID = ?))\n"
					+ "    and CP.STARTDATE <= ?\n"
					+ "    and CP.ENDDATE >= ?\n"
					+ "    and CP.FINISHINGMETHOD_ID is not null\n"
					+ "    and CP.SIZEDEFINITION_ID is not null\n"
					+ "    and CPB.BILLINGMETHOD is not null\n"
					+ "    and CP.RELEASED = ?\n"
					+ (isOnlyPlantActiveProductsRA ? "\tand PPS.PRODUCT_ID is not null and PPS.ACTIVE = ? and PPS.PLANT_ID = ?\n" :"");


			// The description picks the custom description, else the product's description in the
			// session language, else the product code. SRC is the first positive of the three
			// replacement percentages. SIZEBILLINGGROUP is 'Y' when the product size belongs to a
			// non-standard size billing group.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The contract ids come first because the CONTRACTPRODUCTINFO view opens the
			// statement.
			for (int i = 0; i < contractIDs.size(); i++) {
				stmt.setLong(index++, contractIDs.get(i).longValue());	
			}

			// three dates for each of the four price views
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);

			// The twelfth route date, which completes the three per view for the four price views.
			stmt.setDate(index++, routeDate);
			// The language of the description subselect in the final select list.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// contract category 4 is limited to the plant's products, if the plant has any
			stmt.setInt(index++, 4);
			// The plant is bound twice: for "the plant has this product" and for "the plant has
			// any product at all". Contracts of a category other than 4 skip both checks.
			stmt.setLong(index++, plantID);
			stmt.setLong(index++, plantID);
			stmt.setInt(index++, 4);

			// The plant whose business units' customer activities must include the product group's
			// activity.
			stmt.setLong(index++, plantID);

			// The contract product must be valid on the route date: it starts on or before it and
			// ends on or after it.
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);

			stmt.setString(index++, "Y");
			// With the setting on, a plant product settings row must exist, be active, and belong
			// to this plant.
			if(isOnlyPlantActiveProductsRA) {
				stmt.setString(index++, "Y");
				stmt.setLong(index++, plantID);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;				
				RSContractProdDTO rsContractProd = new RSContractProdDTO();
				rsContractProd.setContractProduct_id(rs.getLong(index++));
				rsContractProd.setProduct_id(rs.getLong(index++));
				rsContractProd.setFinishingMethod_id(rs.getLong(index++));
				rsContractProd.setSizeDefinition_id(rs.getLong(index++));
				rsContractProd.setProductDescription(rs.getString(index++));
				rsContractProd.setRsContract_id(rs.getLong(index++));
				rsContractProd.setMinimumTurnararound(rs.getInt(index++));
				// A NULL SRC reads as 0.
				rsContractProd.setSrc(rs.getDouble(index++));
				rsContractProd.setRentPrice(rs.getDouble(index++));
				// After each price, wasNull turns a missing price into null instead of 0, so the
				// skip check below can tell "no price" from "price 0".
				if (rs.wasNull())
					rsContractProd.setRentPrice(null);
				rsContractProd.setWashPrice(rs.getDouble(index++));
				if(rs.wasNull())
					rsContractProd.setWashPrice(null);

				rsContractProd.setSalesPrice(rs.getDouble(index++));
				if(rs.wasNull())
					rsContractProd.setSalesPrice(null);

				rsContractProd.setReplacementPrice(rs.getDouble(index++));

				if(rs.wasNull())
					rsContractProd.setReplacementPrice(null);

				// A product with none of the four prices is dropped. The check runs before the
				// remaining columns are read, which is fine because the index restarts at 1 for
				// every row.
				if (rsContractProd.getRentPrice() == null && 
						rsContractProd.getWashPrice() == null && 
						rsContractProd.getSalesPrice() == null &&
						rsContractProd.getReplacementPrice() == null) {
					continue;
				}
				rsContractProd.setSizeBillingGroup("Y".equals(rs.getString(index++)));
				rsContractProd.setMountedProduct("Y".equals(rs.getString(index++)));
				rsContractProd.setStraightEvenReturnYN("Y".equals(rs.getString(index++)));
				rsContractProd.setDelayedEvenExchange(rs.getInt(index++));
				rsContractProd.setTypeOfMerchandise(rs.getInt(index++));
				int billingMethod = rs.getInt(index++);
				rsContractProd.setBillingMethod(billingMethod);
				rsContractProd.setInventoryBillingType(rs.getInt(index++));
				rsContractProd.setChangesPerWeek("Y".equals(rs.getString(index++)));
				rsContractProd.setRentPriceFrequency("Y".equals(rs.getString(index++)));

				int priceUsage = rs.getInt(index++);
				rsContractProd.setPriceUsage(priceUsage);
	
				rsContractProd.setChargeWashesOnlyForCOG(rs.getInt(index++));
				// for billing method 3 the price usage decides whether the wash or the rent price is dropped
				if(billingMethod == 3 && priceUsage == 2) {
					// Example: billing method 3 with price usage 2 keeps the rent price and drops
					// the wash price; with usage 3 it keeps wash and drops rent; other usages keep
					// both.
					rsContractProd.setWashPrice(null);
				}else if(billingMethod == 3 && priceUsage == 3) {
					rsContractProd.setRentPrice(null);
				}
				
				rsContractProd.setUniquelyCoded("Y".equals(rs.getString(index++)));

				// A season type id is set only when the column is not NULL.
				long seasonTypeID = rs.getLong(index++);
				if(!rs.wasNull()) {
					rsContractProd.setSeasonTypeID(seasonTypeID);
				}
				// The unique item service type is the last column, so the index is not advanced.
				if(hasUniqueItemServiceModule) {
					rsContractProd.setUniqueItemServiceType(rs.getInt(index));					
				}
				
				rsContractProdDTOs.add(rsContractProd);

			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On failure, the DTOs built so far are returned, if the handler returns.
			return rsContractProdDTOs;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return rsContractProdDTOs;
	}
	
	
	/**
	 * Returns the latest regular rent price (type 2), per changes-per-week value, for each given
	 * contract product. Prices come from any price list of its contract, match product and size,
	 * and have either no size billing group or a standard one. RANK keeps every row tied on the
	 * latest start date, so one product can yield several prices for the same changes value.
	 */
	public List<RSContractProdChngDTO> getAllRSContractProdChngForRA(List<Long> rsContractProdIDs, Date routeDate) throws ServerArchipelException {
		if (rsContractProdIDs == null || rsContractProdIDs.isEmpty()) return new ArrayList<>();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RSContractProdChngDTO> rsContractProdChngDTOs = new ArrayList<RSContractProdChngDTO>();
		try {
			String sqlStatement = "select CONTRACTPRODUCT_ID, CHANGESPERWEEK, PRICE\n" +
					"  from (select CP.CONTRACTPRODUCT_ID,\n" +
					"               GRP.CHANGESPERWEEK,\n" +
					"               GRP.PRICE,\n" +
					"               RANK() OVER(partition by GRP.CHANGESPERWEEK, CP.CONTRACTPRODUCT_ID order by GRP.STARTDATE desc) ROWNUMBER\n" +
					"          from CONTRACTPRODUCT CP\n" +
					"          join CONTRACTPRICELIST CPL\n" +
					"            on CP.CONTRACT_ID = CPL.CONTRACT_ID\n" +
					"          join GENERALRENTPRICE GRP\n" +
					"            on CPL.GENERALPRICELIST_ID = GRP.GENERALPRICELIST_ID\n" +
					"          left outer join SIZEBILLINGGROUP SB\n" +
					"            on SB.SIZEBILLINGGROUP_ID = GRP.SIZEBILLINGGROUP_ID\n" +
					"         where CP.PRODUCT_ID = GRP.PRODUCT_ID\n" +
					"           and GRP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n" +
					"           and GRP.TYPEOFRENT = ?\n" +
					"           and GRP.STARTDATE <= ?\n" +
					"           and ((GRP.SIZEBILLINGGROUP_ID is not null and SB.STANDARD = 'Y') or\n" +
					"               GRP.SIZEBILLINGGROUP_ID is null)\n" +
					" \t \t\t\t\tand " +
					prepareConditionsForSqlInSplitted("CP.CONTRACTPRODUCT_ID", rsContractProdIDs.size()) + ") where ROWNUMBER = 1";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			final int TOR_REGULAR = 2;

			// The rent type goes first, then the route date, then one placeholder per id,
			// following the text order.
			stmt.setInt(index++, TOR_REGULAR);
			stmt.setDate(index++, routeDate);
			for (int i = 0;i < rsContractProdIDs.size(); i++){
				stmt.setLong(index++, rsContractProdIDs.get(i));
			}


			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				RSContractProdChngDTO rsContractProdChng = new RSContractProdChngDTO();
				rsContractProdChng.setRsContractProdDto_id(rs.getLong(index++));
				rsContractProdChng.setChanges(rs.getInt(index++));
				rsContractProdChng.setRentPrice(rs.getDouble(index++));
				// A NULL price becomes null rather than 0.
				if (rs.wasNull()) rsContractProdChng.setRentPrice(null);

				rsContractProdChngDTOs.add(rsContractProdChng);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rsContractProdChngDTOs;
	}

	/**
	 * Like getAllRSContractProdChngForRA, but for rent type 4, and it also matches the finishing
	 * method. The changes-per-week value of each price row is returned as the delivery frequency.
	 */
	public List<RSContractProdDelFDTO> getAllRSContractProdDelForRA(List<Long> rsContractProdIDs, Date routeDate) throws ServerArchipelException {
		if (rsContractProdIDs == null || rsContractProdIDs.isEmpty()) return new ArrayList<>();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RSContractProdDelFDTO> rsContractProdDelFDTOs = new ArrayList<RSContractProdDelFDTO>();
		try {
			String sqlStatement = "  select CONTRACTPRODUCT_ID, CHANGESPERWEEK, PRICE\n" +
					"   from (select CP.CONTRACTPRODUCT_ID,\n" +
					"                GRP.CHANGESPERWEEK,\n" +
					"                GRP.PRICE,\n" +
					"                RANK() OVER(partition by GRP.CHANGESPERWEEK, CP.CONTRACTPRODUCT_ID order by GRP.STARTDATE desc) ROWNUMBER\n" +
					"           from CONTRACTPRODUCT CP\n" +
					"           join CONTRACTPRICELIST CPL\n" +
					"             on CP.CONTRACT_ID = CPL.CONTRACT_ID\n" +
					"           join GENERALRENTPRICE GRP\n" +
					"             on CPL.GENERALPRICELIST_ID = GRP.GENERALPRICELIST_ID\n" +
					"           and GRP.PRODUCT_ID = CP.PRODUCT_ID\n" +
					"           and GRP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n" +
					"           and GRP.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\n" +
					"          where CP.PRODUCT_ID = GRP.PRODUCT_ID\n" +
					"            and GRP.TYPEOFRENT = ?\n" +
					"            and GRP.STARTDATE <= ?\n" +
					" \t \t\t\t\t and " +
					prepareConditionsForSqlInSplitted("CP.CONTRACTPRODUCT_ID", rsContractProdIDs.size()) + ")  where ROWNUMBER = 1";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			final int TOR_FREQ_CHANGE = 4;

			// The rent type goes first, then the route date, then the ids, following the text
			// order.
			stmt.setInt(index++, TOR_FREQ_CHANGE);
			stmt.setDate(index++, routeDate);
			for (int i = 0;i < rsContractProdIDs.size(); i++){
				stmt.setLong(index++, rsContractProdIDs.get(i));
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				RSContractProdDelFDTO rsContractProdDel = new RSContractProdDelFDTO();
				rsContractProdDel.setRsContractProdDto_id(rs.getLong(index++));
				rsContractProdDel.setDeliveryFrequency(rs.getInt(index++));
				rsContractProdDel.setRentPrice(rs.getDouble(index++));
				if (rs.wasNull()) rsContractProdDel.setRentPrice(null);

				rsContractProdDelFDTOs.add(rsContractProdDel);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rsContractProdDelFDTOs;
	}

	public List<RSContractProdInsPDTO> getRSContractProdInsuranceForImageCareOrBudgetProtection(List<Long> rsContractProdIDs, List<Long> garmentIDs, List<Long> linenIDs, Date routeDate, boolean hasBudgetProtection, boolean hasImageCare, boolean hasBudgetProtectionMLP) throws ServerArchipelException {
		// Image care is used whenever hasImageCare is true; otherwise budget protection insurance
		// is built from the separate garment and linen id lists.
		return hasImageCare ? getRSContractProdInsuranceForImageCare(rsContractProdIDs, routeDate) :
				getRSContractProdInsuranceForBudgetProtectionList(garmentIDs, linenIDs, routeDate, hasBudgetProtectionMLP);

	}

	/**
	 * Returns, per contract product linked to an active product list entry of the customer, the
	 * billing attributes as "plpc/contract" pairs. For each billing-group attribute assigned to
	 * the contract, DECODE yields a pair only on the row whose internal name matches, and '' (NULL
	 * in Oracle) elsewhere. max() then collapses the group to one value per column. Attributes not
	 * in the contract's group come out NULL.
	 */
	public List<DTOProductCompliancyStatus> getProductBillingCompliancyStatus(long contractID, long customerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOProductCompliancyStatus> list = new ArrayList<DTOProductCompliancyStatus>();
		try {
			String sqlStatement =
											getProductCompliancyStatusSelectFields() +
											"\t\t\t\t  CPB.BILLINGMETHOD, \n" +
											"          max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cmbBillingMethod',\n" +
											"                    PLPC.BILLINGMETHOD || '/' || CPB.BILLINGMETHOD, '')) cmbBillingMethod,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'rbChangesPerWeek',\n" +
											"                    PLPC.CHANGESPERWEEK || '/' || CPB.CHANGESPERWEEK,'')) rbChangesPerWeek,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbChargeOveruse1',\n" +
											"                    PLPC.CHARGEOVERUSE || '/' || CPB.CHARGEOVERUSE, '')) cbChargeOveruse1,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbDelFreqRelatedPricing',\n" +
											"                    PLPC.RENTPRICEPERFREQUENCY || '/' || CPB.RENTPRICEPERFREQUENCY, '')) cbDelFreqRelatedPricing,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbChargeWashesOnlyCOG',\n" +
											"                    PLPC.CHARGEWASHESONLYFORCOG || '/' || CPB.CHARGEWASHESONLYFORCOG, '')) cbChargeWashesOnlyCOG,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'btnGroupInvBillingType',\n" +
											"                    PLPC.INVENTORYBILLINGTYPE || '/' || nvl(CPB.INVENTORYBILLINGTYPE, 0), '')) btnGroupInvBillingType,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'rbMinTurnArround',\n" +
											"                    PLPC.MINIMUMTURNAROUND || '/' || CPB.MINIMUMTURNAROUND, '')) rbMinTurnArround,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cmbCalcRentEvery',\n" +
											"                    PLPC.MINIMUMFREQUENCY || '/' || CPB.MINIMUMFREQUENCY, '')) cmbCalcRentEvery,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbChargeLossForPool',\n" +
											"                    PLPC.CHARGELOSSFORPOOL || '/' || CPB.CHARGELOSSFORPOOL_YN, '')) cbChargeLossForPool,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'spAfterDays',\n" +
											"                    PLPC.CHARGELOSSUNIQUEPOOLDAYS || '/' || CPB.CHARGELOSSUNIQUEPOOLDAYS, '')) spAfterDays,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'rbPriceUsage',\n" +
											"                    PLPC.PRICEUSAGE || '/' || CPB.PRICEUSAGE, '')) rbPriceUsage,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'spAfterWeeks',\n" +
											"                    PLPC.CHARGERENTNORETURNPOOLAFTERWKS || '/' || CPB.CHARGERENTNORETURNPOOLAFTERWKS, '')) spAfterWeeks,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cmbChargeRentNotReturned',\n" +
											"                    PLPC.CHARGERENTNOTRETURNED || '/' || CPB.CHARGERENTNOTRETURNED, '')) cmbChargeRentNotReturned,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'spAfterDeprecCharge',\n" +
											"                    PLPC.PERCENTAGEAFTERDEPRECIATION || '/' || CPB.PERCENTAGEAFTERDEPRECIATION, '')) spAfterDeprecCharge,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbInvoiceFrequencyRelatedRentPrice',\n" +
											"                    PLPC.INVOICEFREQRELATEDRENTPRICE || '/' || CPB.INVOICEFREQRELATEDRENTPRICE, '')) cbInvoiceFreqRelatedRentPrice,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbInvWashBasedOnSoil',\n" +
											"                    PLPC.INVWASHBASEDONSOIL || '/' || CPB.INVWASHBASEDONSOILCOUNT, '')) cbInvWashBasedOnSoil,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cmbChargeWashesFor4',\n" +
											"                    PLPC.CHARGEWASHESPACK || '/' || CPB.CHARGEWASHESPACK, '')) cmbChargeWashesFor4,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbReturnStockAllowed5',\n" +
											"                    PLPC.RETURNSTOCKALLOWED || '/' || CPB.RETURNSTOCKALLOWED, '')) cbReturnStockAllowed5,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cmbSeasonType',\n" +
											"                    PLPC.SEASONTYPE_ID || '/' || CPBA.SEASONTYPE_ID, '')) cmbSeasonType,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cmbSeasonalRent',\n" +
											"                    PLPC.SEASONALRENT || '/' || CPBA.SEASONALRENT, '')) cmbSeasonalRent,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbrbSystematicReplacement',\n" +
											"                    PLPC.SRCMETHOD || '/' || CPBA.SRCMETHOD, '')) cbrbSystematicReplacement,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'dfPercOfSoilCount',\n" +
											"                    PLPC.SRCPERCENTAGESOILCOUNT || '/' || CPBA.SRCPERCENTAGESOILCOUNT, '')) dfPercOfSoilCount,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'dfPercOfCircInv',\n" +
											"                    PLPC.SRCPERCENTAGEINVENTORY || '/' || CPBA.SRCPERCENTAGEINVENTORY, '')) dfPercOfCircInv,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'dfPercOfBilledQty',\n" +
											"                    PLPC.SRCPERCENTAGEBILLEDQTY || '/' || CPBA.SRCPERCENTAGEBILLEDQTY, '')) dfPercOfBilledQty,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cmbCalculateEvery',\n" +
											"                    PLPC.SRCFREQUENCY || '/' || CPBA.SRCFREQUENCY, '')) cmbCalculateEvery,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbSRCChargeRent',\n" +
											"                    PLPC.SRCCHARGERENT || '/' || CPBA.SRCCHARGERENT, '')) cbSRCChargeRent,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbShowFOCInv',\n" +
											"                    PLPC.SHOWFOCRENTONINVOICE || '/' || CPBA.SHOWFOCRENTONINVOICE, '')) cbShowFOCInv,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbResetRvUponReissue',\n" +
											"                    PLPC.RESETRVUPONREISSUE || '/' || CPBA.RESETRVUPONREISSUE, '')) cbResetRvUponReissue,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbDeliverReplaceQty',\n" +
											"                    PLPC.DELIVERREPLACEMENTQTY || '/' || CPBA.DELIVERREPLACEMENTQTY, '')) cbDeliverReplaceQty,\n" +
											"          max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbChargeRentInactive',\n" +
											"\t\t\t\t\t\t\t\t\t\t\tPLPC.CHARGERENTINACTIVESEASON || '/' || CPBA.CHARGEWASHINACTIVESEASON, '')) cbChargeRentInactive,\n" +
											"\t\t\t\t\tmax(DECODE(CA.INTERNALNAME,\n" +
											"\t\t\t\t\t\t\t\t\t\t'cmbResidualValueScheme',\n" +
											"             \t\t  NVL(PLPC.RESIDUALVALUESCHEME_ID, 0)|| '/' || NVL(CPBA.RESIDUALVALUESCHEME_ID, 0), '')) cmbResidualValueScheme\n" +
											"     from CONTRACTCUSTOMER          CC,\n" +
											"         COMPLIANCYGROUPATTRIBUTES CGA,\n" +
											"         CONTRACTATTRIBUTE         CA,\n" +
											"         CONTRACTPRODUCT           CP\n" +
											"    left outer join CONTRACTPRODUCTBILLING CPB\n" +
											"      on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID\n" +
											"    left outer join CONTRACTPRODUCTADDBILLING CPBA\n" +
											"      on CP.CONTRACTPRODUCT_ID = CPBA.CONTRACTPRODUCT_ID,\n" +
											"   PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC\n" +
											"   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n" +
											"     and CGA.CONTRACT_ID = CC.CONTRACT_ID\n" +
											"     and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n" +
											"     and CP.CONTRACT_ID = CC.CONTRACT_ID\n" +
											"     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
											"     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" +
											"     and PLPC.DATEINACTIVE >= ?\n" +
											"     and CA.GROUPNUMBER = ?\n" +
											"     and CC.CONTRACT_ID = ?\n" +
											"     and CC.CUSTOMER_LINK_ID = ?\n"  +
											"   group by CP.CONTRACTPRODUCT_ID, \n" +
											"            CP.PRODUCT_ID,\n" +
											"            CP.SIZEDEFINITION_ID,\n" +
											"            CP.FINISHINGMETHOD_ID,\n" +
											"            PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
											"            PLPC.DATEACTIVE,\n" +
											"            PLPC.DATEINACTIVE,\n" +
											"            PLPC.SYSTEMUSER_ID,\n" +
											"            PLPC.TIMESTAMP,\n" +
											"            CP.STARTDATE,\n" +
											"            CP.ENDDATE,\n" +
											"            CP.SYSTEMUSER_ID,\n" +
											"            CP.TIMESTAMP,\n" +
											"             CPB.BILLINGMETHOD ";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			long languageID = getSession().getCurrentLanguage().getID();
			// Three language ids go first, one for each description subselect in the common select
			// fields.
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			// Only product list entries inactive on or after today are compared.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			// compliancy group number of the billing attributes
			stmt.setInt(index++, 10);
			// The contract and customer pick the contract customer whose product list entries are
			// compared.
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;

				DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();
				dto.setContractProductID(rs.getLong(index++));
				dto.setProductID(rs.getLong(index++));
				dto.setSizeID(rs.getLong(index++));
				dto.setFmID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setFmCode(rs.getString(index++));
				dto.setFmDescription(rs.getString(index++));
				dto.setID(rs.getLong(index++));
				dto.setPlpcStartDate(rs.getDate(index++));
				dto.setPlpcEndDate(rs.getDate(index++));
				dto.setPlpcSystemUser(rs.getLong(index++));
				dto.setPlpcTimestamp(rs.getTimestamp(index++));
				dto.setContractProductStartDate(rs.getDate(index++));
				dto.setContractProductEndDate(rs.getDate(index++));
				dto.setSystemUserID(rs.getLong(index++));
				dto.setTimestamp(rs.getTimestamp(index++));
				// The contract product's billing method is a plain column; the attribute pairs
				// start at the column after it.
				dto.setContractProductBillingMethod(rs.getInt(index++));

				StringBuilder nonCompliantAttributes = new StringBuilder("");
				// Every remaining column is an attribute pair, so processing runs from the current
				// index to the last column.
				processProductAttributesCompliancyStatus(rs, index, dto, nonCompliantAttributes, 10);
				// Drops the leading comma of the first label. Example: ",Billing method,Minimum
				// turnaround" becomes "Billing method,Minimum turnaround".
				dto.setNonCompliantAttributes(nonCompliantAttributes.length() > 1 ? nonCompliantAttributes.substring(1) : nonCompliantAttributes.toString());
				list.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return list;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Returns the contract customers ending today or later that have at least one active product
	 * list entry linked to this contract's products. Optional columns tell whether every contract
	 * price or discount list of the given types is also assigned to the customer. The pricing
	 * group flag is true only when both hold, or when the corresponding type list is empty.
	 */
	public List<DTOCustomerContractCompliancy> getAllCustomersWithContractProducts(final long contractID, final List<Integer> priceTypeContractAttributes, final List<Integer> discountTypeContractAttributes) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> contractCustomersWithProducts = new ArrayList<DTOCustomerContractCompliancy>();
		try {
			int i = 1;
			String sqlStatement = 
				  " select CC.CUSTOMER_LINK_ID, "
				+ " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,"
				+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME"
				+ sqlCustomerAllPriceListsFromContract(priceTypeContractAttributes)
				+ sqlCustomerAllDiscountListsFromContract(discountTypeContractAttributes)
				+ " from CONTRACTCUSTOMER CC,"
				+ "      CONTRACTPRODUCT        CP,"
				+ "      CONTRACTPRODUCTPLPC    CPLPC,"
				+ "      PRODUCTLISTPERCUSTOMER PLPC "
				+ " where CP.CONTRACT_ID = CC.CONTRACT_ID "
				+ "   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
				+ "   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID "
				+ "   and PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID "
				+ "   and PLPC.DATEINACTIVE >= ? "
				+ "   and CC.ENDDATE >= ? "
				+ "   and CC.CONTRACT_ID = ? "
				+ " group by CC.CUSTOMER_LINK_ID";
	
			stmt = con.prepareStatement(sqlStatement);
			// The two CASE fragments sit in the select list, so their placeholders come first:
			// contract, date and price types for price lists, then contract and discount types for
			// discount lists. The WHERE's two dates and the contract follow.
			if (!priceTypeContractAttributes.isEmpty()) {
				stmt.setLong(i++, contractID);
				stmt.setDate(i++, java.sql.Date.valueOf(LocalDate.now()));
				for (Integer priceType : priceTypeContractAttributes) {
					stmt.setInt(i++, priceType);
				}
			}
			if (!discountTypeContractAttributes.isEmpty()) {
				stmt.setLong(i++, contractID);
				for (Integer discountType : discountTypeContractAttributes) {
					stmt.setInt(i++, discountType);
				}
			}
			stmt.setDate(i++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setDate(i++, java.sql.Date.valueOf(LocalDate.now()));
			// The last placeholder, so the index is not advanced.
			stmt.setLong(i, contractID);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				i = 1;
				DTOCustomerContractCompliancy contractCustomer = new DTOCustomerContractCompliancy(rs.getLong(i++));
				contractCustomer.setNumber(rs.getLong(i++));
				contractCustomer.setName(rs.getString(i++));
				// Each column exists only when its type list is non-empty. An empty list counts as
				// 'Y' without reading a column, which keeps the indices aligned.
				boolean hasCustomerAllPriceListsFromContract = priceTypeContractAttributes.isEmpty() || "Y".equals(rs.getString(i++));
				boolean hasCustomerAllDiscountListsFromContract = discountTypeContractAttributes.isEmpty() || "Y".equals(rs.getString(i++));
				contractCustomer.setPricingGroup(hasCustomerAllPriceListsFromContract && hasCustomerAllDiscountListsFromContract);
				contractCustomersWithProducts.add(contractCustomer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractCustomersWithProducts;
	}
	
	/**
	 * Builds a column that is 'Y' when no contract price list of the given types, whose general
	 * list code equals the contract code and which ends after the bound date, is missing from the
	 * customer's price lists. An empty type list adds nothing.
	 */
	private static String sqlCustomerAllPriceListsFromContract(final List<Integer> priceTypeContractAttributes) {
		String sqlCustomerAllPriceListsFromContract = "";
		if (!priceTypeContractAttributes.isEmpty()) { 
			sqlCustomerAllPriceListsFromContract = 
				  ",        case ( "
				+ "         select count(*) "
				+ "           from CONTRACTPRICELIST cpl "
				+ "          join GENERALPRICELIST gpl on gpl.generalpricelist_id = cpl.GENERALPRICELIST_ID "
				+ "          join CONTRACT co on co.CONTRACT_ID = cpl.CONTRACT_ID "
				+ "         where not exists (select 1 "
				+ "                              from PRICELISTPERCUSTOMER "
				+ "                            where GENERALPRICELIST_ID = cpl.GENERALPRICELIST_ID "
				+ "                              and CUSTOMER_ID = cc.CUSTOMER_LINK_ID) "
				+ "           and cpl.CONTRACT_ID = ? "
				+ "           and gpl.CODE = co.CODE "
				+ "           and CPL.ENDDATE > ? "
				+ "           and " + prepareConditionsForSqlInSplitted("cpl.PRICETYPE", priceTypeContractAttributes.size())
				+ ")"
				+ "         when 0 then 'Y' "
				+ "         else 'N' "
				+ "       end as HASCUSTOMERALLPRICELISTSFROMCONTRACT ";
		}
		return sqlCustomerAllPriceListsFromContract;
	}
	
	/**
	 * Builds a column that is 'Y' when no contract discount list of the given types is missing
	 * from the customer's discount lists. An empty type list adds nothing.
	 */
	private static String sqlCustomerAllDiscountListsFromContract(final List<Integer> discountTypeContractAttributes) {
		String sqlCustomerAllDiscountListsFromContract = "";
		if (!discountTypeContractAttributes.isEmpty()) { 
			sqlCustomerAllDiscountListsFromContract = 
				  ", case (select count(*) "
				+ "           from CONTRACTDISCOUNTLIST CDL "
				+ "          where not exists (select 1 "
				+ "                   from DISCOUNTLISTPERCUSTOMER DL "
				+ "                  where DL.GENERALDISCOUNTLIST_ID = CDL.GENERALDISCOUNTLIST_ID "
				+ "                    and DL.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) "
				+ "            and CDL.CONTRACT_ID = ? "
				+ "            and " + prepareConditionsForSqlInSplitted("CDL.PRICETYPE", discountTypeContractAttributes.size())
				+ ")" 
				+ "          when 0 then 'Y' " 
				+ "        else 'N' " 
				+ "       end as HASCUSTOMERALLDISCOUNTLISTSFROMCONTRACT ";
		}
		return sqlCustomerAllDiscountListsFromContract;
	}
	
	/**
	 * Same pivot as the billing report, for the logistics attributes against the contract
	 * product's order delivery row. Attributes not assigned to the contract's group 12 come out
	 * NULL and are skipped.
	 */
	public List<DTOProductCompliancyStatus> getProductLogisticsCompliancyStatus(final long contractID, final long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOProductCompliancyStatus> list = new ArrayList<DTOProductCompliancyStatus>();
		try {
			int index = 1;
			String sqlStatement = getProductCompliancyStatusSelectFields() +    
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'rbDelayedEvenExchange'," + "\n" +
			  "                    PLPC.DELAYEDEVENEXCHANGE || '/' || CPOL.DELAYEDEVENEXCHANGE, '')) rbDelayedEvenExchange," + 	"\n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'cbDeeDeliveryFrequency'," + "\n" +
			  "                    PLPC.DEEDELIVERYFREQUENCY || '/' || CPOL.DEEDELIVERYSCHEME, '')) cbDeeDeliveryFrequency," + "\n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'cbStraightEvenExchange'," + "\n" +
			  "                    PLPC.STRAIGHTEVENEXCHANGE || '/' || CPOL.STRAIGHTEVENEXCHANGE, '')) cbStraightEvenExchange," + "\n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'cbOrderViaWeb'," + "\n" +
			  "                    PLPC.ORDERVIAWEB || '/' || CPOL.ORDERVIAWEB, '')) cbOrderViaWeb, " + "          \n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'cmbSoilCountMethod'," + "\n" +
			  "                    PLPC.SOILCOUNTMETHOD || '/' || CPOL.SOILCOUNTMETHOD, '')) cmbSoilCountMethod," + "\n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'cbCleanCounted'," + "\n" +
			  "                    PLPC.CLEANCOUNT || '/' || CPOL.CLEANCOUNT, '')) cbCleanCounted," + "\n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'cbCodeUniquely'," + "\n" +
			  "                    PLPC.CODEUNIQUELY || '/' || CPOL.CODEUNIQUELY, '')) cbCodeUniquely," + "\n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'cbOnSiteInventoryCount'," + "\n" +
			  "                    PLPC.ONSITEINVENTORYCOUNT || '/' || CPOL.ONSITEINVENTORYCOUNT, '')) cbOnSiteInventoryCount," + "\n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'cbAutomaticSales'," + "\n" +
			  "                    PLPC.AUTOMATICSALES || '/' || CPOL.AUTOMATICSALES, '')) cbAutomaticSales," + "\n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'cbCustomerRelated'," + "\n" +
			  "                    PLPC.CUSTOMERRELATED || '/' || CPOL.CUSTOMERRELATED, '')) cbCustomerRelated," + "\n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'cbAutoReplAfterLifeTime'," + "\n" +
			  "                    PLPC.AUTOREPLAFTERLIFETIME || '/' || CPOL.AUTOREPLAFTERLIFETIME, '')) cbAutoReplAfterLifeTime," + "\n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'cmbAllowReturnToStock'," + "\n" +
			  "                    PLPC.ALLOWRETURNTOSTOCK || '/' || CPOL.ALLOWRETURNTOSTOCK, '')) cmbAllowReturnToStock," + "\n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'cmbRaggedItemAction'," + "\n" +
			  "                    PLPC.RAGGEDITEMACTION || '/' || CPOL.RAGGEDITEMACTION, '')) cmbRaggedItemAction," + "\n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'dfAutoSoilPercentage'," + "\n" +
			  "                    PLPC.AUTOSOILPERCENTAGE || '/' || CPOL.AUTOSOILPERCENTAGE, '')) dfAutoSoilPercentage" + "\n" +
			  "    from CONTRACTCUSTOMER          CC," + "\n" +
			  "         COMPLIANCYGROUPATTRIBUTES CGA," + "\n" +
			  "         CONTRACTATTRIBUTE         CA," + "\n" +
			  "         CONTRACTPRODUCT           CP" + "\n" +
			  "   left outer join CONTRACTPRODUCTORDERDELIVERY CPOL" + "\n" +
			  "      on CP.CONTRACTPRODUCT_ID = CPOL.CONTRACTPRODUCT_ID, " + 
			  "   PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC" + "\n" +
			  "   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID" + "\n" +
			  "     and CGA.CONTRACT_ID = CC.CONTRACT_ID" + "\n" +
			  "     and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID" + "\n" +
			  "     and CP.CONTRACT_ID = CC.CONTRACT_ID" + "\n" +
			  "     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID" + "\n" +
			  "     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID" + "\n" +
			  "     and PLPC.DATEINACTIVE >= ?" + "\n" +
			  "     and CA.GROUPNUMBER = ?" + "\n" +
			  "     and CC.CONTRACT_ID = ?" + "\n" +
			  "     and CC.CUSTOMER_LINK_ID = ?" + "\n" +
			  "   group by CP.CONTRACTPRODUCT_ID, " + "\n" +
			  "            CP.PRODUCT_ID," + "\n" +
			  "            CP.SIZEDEFINITION_ID," + "\n" +
			  "            CP.FINISHINGMETHOD_ID," + "\n" +
			  "            PLPC.PRODUCTLISTPERCUSTOMER_ID," + "\n" +
			  "            PLPC.DATEACTIVE," + "\n" +
			  "            PLPC.DATEINACTIVE," + "\n" +
			  "            PLPC.SYSTEMUSER_ID," + "\n" +
			  "            PLPC.TIMESTAMP," + "\n" +
			  "            CP.STARTDATE," + "\n" +
			  "            CP.ENDDATE," + "\n" +
			  "            CP.SYSTEMUSER_ID," + "\n" +
			  "            CP.TIMESTAMP ";	
			stmt = con.prepareStatement(sqlStatement);
			long languageID = getSession().getCurrentLanguage().getID();
			// Three language ids go first, one for each description subselect in the common select
			// fields.
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			// 12: group number of the logistics contract attributes
			stmt.setInt(index++, 12);
			// The contract and customer pick the contract customer whose product list entries are
			// compared.
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			while(rs.next()) {
				index = 1;
				DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();
				dto.setContractProductID(rs.getLong(index++));
				dto.setProductID(rs.getLong(index++));
				dto.setSizeID(rs.getLong(index++));
				dto.setFmID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setFmCode(rs.getString(index++));
				dto.setFmDescription(rs.getString(index++));	
				//plpc
				dto.setID(rs.getLong(index++)); 
				dto.setPlpcStartDate(rs.getDate(index++));
				dto.setPlpcEndDate(rs.getDate(index++));
				dto.setPlpcSystemUser(rs.getLong(index++));
				dto.setPlpcTimestamp(rs.getTimestamp(index++));
				//contract product
				dto.setContractProductStartDate(rs.getDate(index++));
				dto.setContractProductEndDate(rs.getDate(index++));
				dto.setSystemUserID(rs.getLong(index++));
				dto.setTimestamp(rs.getTimestamp(index++));
				//get all non-compliant product attributes and set them into the dto property
				StringBuilder nonCompliantAttributes = new StringBuilder("");
				// The logistics pairs start right after the nineteen common columns.
				processProductAttributesCompliancyStatus(rs, index, dto, nonCompliantAttributes, 12);
				dto.setNonCompliantAttributes(nonCompliantAttributes.length() > 1 ? nonCompliantAttributes.substring(1) : nonCompliantAttributes.toString());
				list.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

  /**
   * Same pivot as the billing report, for group 13 miscellaneous attributes against
   * CONTRACTPRODUCTMISCELLANEOUS. EAN and NAN numbers are wrapped in nvl(…, 0) on both sides, so
   * NULL and 0 compare as equal.
   */
  public List<DTOProductCompliancyStatus> getProductMiscellaneousCompliancyStatus(
      long contractID,
      long customerID) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<DTOProductCompliancyStatus> list = new ArrayList<>();

    try {
      String sqlStatement =
          getProductCompliancyStatusSelectFields() +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'txtCode',\n" +
              "                    PLPC.CUSTOMCODE || '/' || CPM.CUSTOMCODE, '')) txtCode,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'txtDescription',\n" +
              "                    PLPC.CUSTOMDESCRIPTION || '/' || CPM.CUSTOMDESCRIPTION, '')) txtDescription,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'dfEANNumber',\n" +
              "                    nvl(PLPC.EANNUMBER, 0) || '/' || nvl(CPM.EANNUMBER, 0), '')) dfEANNumber,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'txtNANNumber',\n" +
              "                    nvl(PLPC.NANNUMBER, 0) || '/' || nvl(CPM.NANNUMBER, 0), '')) txtNANNumber,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'srfSalesPerson',\n" +
              "                    PLPC.SALESEMPLOYEE_ID || '/' || CPM.SALESEMPLOYEE_ID, '')) srfSalesPerson,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'srfSalesEmployee2',\n" +
              "                    PLPC.SALESEMPLOYEE2_ID || '/' || CPM.SALESEMPLOYEE2_ID, '')) srfSalesEmployee2,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'cbCommissionPayable',\n" +
              "                    PLPC.COMMISSIONPAYABLE || '/' || CPM.COMMISSIONPAYABLE, '')) cbCommissionPayable,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'cmbPurchaseOrderNumber',\n" +
              "                    PLPC.CONTRACTPURCHASEORDER_ID || '/' || CPM.CONTRACTPURCHASEORDER_ID, '')) cmbPurchaseOrderNumber,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'cmbPurchaseOrderLine',\n" +
              "                    PLPC.CONTRACTPURCHASEORDERLINE_ID || '/' || CPM.CONTRACTPURCHASEORDERLINE_ID, '')) cmbPurchaseOrderLine,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'cmbGainReason',\n" +
              "                    PLPC.GAINREASON_ID || '/' || CPM.GAINREASON_ID, '')) cmbGainReason,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'cmbGainCompetitor',\n" +
              "                    PLPC.GAINCOMPETITOR_ID || '/' || CPM.GAINCOMPETITOR_ID, '')) cmbGainCompetitor,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'cmbLostReason',\n" +
              "                    PLPC.LOSTREASON_ID || '/' || CPM.LOSTREASON_ID, '')) cmbLostReason,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'cmbLostCompetitor',\n" +
              "                    PLPC.LOSTCOMPETITOR_ID || '/' || CPM.LOSTCOMPETITOR_ID, '')) cmbLostCompetitor,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'txtRemark',\n" +
              "                    PLPC.REMARK || '/' || CPM.REMARK, '')) txtRemark" +
              "      from CONTRACTCUSTOMER          CC,\n" +
              "         COMPLIANCYGROUPATTRIBUTES CGA,\n" +
              "         CONTRACTATTRIBUTE         CA,\n" +
              "         CONTRACTPRODUCT           CP\n" +
              "    left outer join CONTRACTPRODUCTMISCELLANEOUS CPM\n" +
              "      on CP.CONTRACTPRODUCT_ID = CPM.CONTRACTPRODUCT_ID,\n" +
              "   PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC\n" +
              "   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n" +
              "     and CGA.CONTRACT_ID = CC.CONTRACT_ID\n" +
              "     and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n" +
              "     and CP.CONTRACT_ID = CC.CONTRACT_ID\n" +
              "     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
              "     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" +
              "     and PLPC.DATEINACTIVE >= ?\n" +
              "     and CA.GROUPNUMBER = ?\n" +
              "     and CC.CONTRACT_ID = ?\n" +
              "     and CC.CUSTOMER_LINK_ID = ?\n" +
              "   group by CP.CONTRACTPRODUCT_ID, \n" +
              "            CP.PRODUCT_ID,\n" +
              "            CP.SIZEDEFINITION_ID,\n" +
              "            CP.FINISHINGMETHOD_ID,\n" +
              "            PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
              "            PLPC.DATEACTIVE,\n" +
              "            PLPC.DATEINACTIVE,\n" +
              "            PLPC.SYSTEMUSER_ID,\n" +
              "            PLPC.TIMESTAMP,\n" +
              "            CP.STARTDATE,\n" +
              "            CP.ENDDATE,\n" +
              "            CP.SYSTEMUSER_ID,\n" +
              "            CP.TIMESTAMP ";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;

      long languageID = getSession().getCurrentLanguage().getID();
      // Three language ids go first, one for each description subselect in the common select
      // fields.
      stmt.setLong(index++, languageID);
      stmt.setLong(index++, languageID);
      stmt.setLong(index++, languageID);
      stmt.setDate(index++, Date.valueOf(LocalDate.now()));
      // 13 is the miscellaneous group, the same number processProductAttributesCompliancyStatus
      // uses to choose its labels.
      stmt.setInt(index++, 13);
      stmt.setLong(index++, contractID);
      stmt.setLong(index++, customerID);

      rs = stmt.executeQuery();

      while (rs.next()) {
        index = 1;

        DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();
        dto.setContractProductID(rs.getLong(index++));
        dto.setProductID(rs.getLong(index++));
        dto.setSizeID(rs.getLong(index++));
        dto.setFmID(rs.getLong(index++));

        dto.setProductCode(rs.getString(index++));
        dto.setProductDescription(rs.getString(index++));
        dto.setSizeCode(rs.getString(index++));
        dto.setSizeDescription(rs.getString(index++));
        dto.setFmCode(rs.getString(index++));
        dto.setFmDescription(rs.getString(index++));
        dto.setID(rs.getLong(index++));
        dto.setPlpcStartDate(rs.getDate(index++));
        dto.setPlpcEndDate(rs.getDate(index++));
        dto.setPlpcSystemUser(rs.getLong(index++));
        dto.setPlpcTimestamp(rs.getTimestamp(index++));
        dto.setContractProductStartDate(rs.getDate(index++));
        dto.setContractProductEndDate(rs.getDate(index++));
        dto.setSystemUserID(rs.getLong(index++));
        dto.setTimestamp(rs.getTimestamp(index++));

        StringBuilder nonCompliantAttributes = new StringBuilder("");
        // The miscellaneous pairs start right after the nineteen common columns.
        processProductAttributesCompliancyStatus(rs, index, dto, nonCompliantAttributes, 13);

        dto.setNonCompliantAttributes(nonCompliantAttributes.length() > 1 ?
            nonCompliantAttributes.substring(1) : nonCompliantAttributes.toString());

        list.add(dto);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return list;
  }

  private void processProductAttributesCompliancyStatus(
      ResultSet rs,
      int index,
      DTOProductCompliancyStatus dto,
      StringBuilder nonCompliantAttributes,
      int groupNumber) throws SQLException {

    // Reads every column from the given index to the last one. Each column's alias is the
    // attribute name, and its value is a "plpc/contract" pair or NULL.
    for (; index <= rs.getMetaData().getColumnCount(); index++) {
      String attributeValues = rs.getString(index);
      String attributeName = rs.getMetaData().getColumnName(index);
      String attributeDescription = "";

      // The group number decides which field-label table supplies the description; groups other
      // than 10, 12, 13 and 14 leave the description empty.
      switch (groupNumber) {
        case 10: // Group Billing
          // The billing alias is a shortened form of the internal name. The label is looked up
          // under the full name, and the attribute is reported under the full name in upper case.
          if ("cbInvoiceFreqRelatedRentPrice".equalsIgnoreCase(attributeName)) {
            attributeName = "CBINVOICEFREQUENCYRELATEDRENTPRICE";
            attributeDescription = IContractBillingGroupFields
                .getFieldLabel("cbInvoiceFrequencyRelatedRentPrice");
          } else {
            attributeDescription = IContractBillingGroupFields
                .getFieldLabel(attributeName);
          }

          break;
        case 12: // Group Logistics
          attributeDescription = IContractLogisticsGroupFields
              .getFieldLabel(attributeName);
          break;
        case 13: // Group Miscellaneous
          attributeDescription = IContractMiscellaneousGroupFields
              .getFieldLabel(attributeName);
          break;
        case 14: // Group BG Protection
          attributeDescription = IContractBgProtectionGroupFields
              .getFieldLabel(attributeName);
          break;
      }

      // NULL or empty means the attribute is not in the contract's compliancy group, so no
      // attribute entry is added and nothing counts against compliancy.
      if (attributeValues != null && !"".equals(attributeValues)) {
        // Java's split drops trailing empty parts. Example: "2/3" gives plpc "2", contract "3";
        // "2/" gives plpc "2", contract ""; "/3" gives plpc "", contract "3".
        String[] values = attributeValues.split("/");
        String plpcValue = values.length == 0 ? "" : values[0];
        String contractValue = values.length <= 1 ? "" : values[1];

        DTOProductAttributeCompliancyStatus attributeCompliancyStatus =
            new DTOProductAttributeCompliancyStatus();
        attributeCompliancyStatus.setAttribute(attributeName);
        attributeCompliancyStatus.setAttributeDescription(attributeDescription);
        attributeCompliancyStatus.setPlpcValue(plpcValue);
        attributeCompliancyStatus.setContractValue(contractValue);

        dto.getAttributes()
            .add(attributeCompliancyStatus);

        // Non-compliant only when the contract side has a value that differs from the product list
        // side. "2/3" and "/3" fail, while "2/2" and "2/" pass. Once set to false, compliance is
        // never set back to true here.
        if (!contractValue.isEmpty() && !plpcValue.equals(contractValue)) {
          nonCompliantAttributes.append("," + attributeDescription);
          dto.setCompliant(false);
        }
      }
    }
  }

  /**
   * Checks a standard delivery line value against the contract's comma-separated list. An empty
   * contract list accepts any value. Example: "2" against "1,2,4" is true, "3" against "1,2" is
   * false.
   */
  public boolean isSDLValueInContractValueList(String plpcValue,
      String contractValue) {
    if ("".equals(contractValue)) {
      return true;
    }

    String[] contractValues = contractValue.split(",");
    for (String cv : contractValues) {
      if (cv.equals(plpcValue)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns the contract of a contract product, or -1 when the id is not found or the query fails
   * and the handler returns.
   */
  public long getContractIDForContractProduct(
      long contractProductID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long contractID = -1;

    try {
      String sqlStatement =
          " select CP.CONTRACT_ID" +
              "   from CONTRACTPRODUCT CP" +
              "  where CP.CONTRACTPRODUCT_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, contractProductID);

      rs = stmt.executeQuery();

      if (rs.next()) {
        contractID = rs.getLong(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return contractID;
  }

  /**
   * Lists the contract's products linked to the customer's product list entries that are inactive
   * today or later, without any attribute comparison. Its column order differs from the common
   * compliancy fields: codes and descriptions follow each id.
   */
  public List<DTOProductCompliancyStatus> getAllContractProductsForCompliancyStatus(
      long contractID,
      long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<DTOProductCompliancyStatus> list = new ArrayList<>();

    try {
      String sqlStatement =
          "  select CP.CONTRACTPRODUCT_ID,\n" +
              "         CP.PRODUCT_ID,\n" +
              "         (select P.CODE from PRODUCT P where P.PRODUCT_ID = CP.PRODUCT_ID),\n" +
              "         (select PD.DESCRIPTION from PRODUCT_DESC PD\n" +
              "           where PD.PRODUCT_ID = CP.PRODUCT_ID and PD.LANGUAGE_ID = ?),\n" +
              "         CP.SIZEDEFINITION_ID,\n" +
              "         (select SD.CODE from SIZEDEFINITION SD\n" +
              "           where SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID),\n" +
              "         (select SDD.DESCRIPTION from SIZEDEFINITION_DESC SDD\n" +
              "           where SDD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID and SDD.LANGUAGE_ID = ?),\n" +
              "         CP.FINISHINGMETHOD_ID,\n" +
              "         (select FM.CODE from FINISHINGMETHOD FM\n" +
              "           where FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID),\n" +
              "         (select FMD.DESCRIPTION from FINISHINGMETHOD_DESC FMD\n" +
              "           where FMD.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID and FMD.LANGUAGE_ID = ?),\n" +
              "         PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
              "         PLPC.DATEACTIVE,\n" +
              "         PLPC.DATEINACTIVE,\n" +
              "         PLPC.SYSTEMUSER_ID,\n" +
              "         PLPC.TIMESTAMP,\n" +
              "         CP.STARTDATE,\n" +
              "         CP.ENDDATE,\n" +
              "         CP.SYSTEMUSER_ID,\n" +
              "         CP.TIMESTAMP \n" +
              " from CONTRACTPRODUCT CP, PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPPLPC\n" +
              " where  CPPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" +
              "   and CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
              "   and PLPC.DATEINACTIVE >= ?\n" +
              "   and CP.CONTRACT_ID = ? \n" +
              "   and PLPC.CUSTOMER_ID = ?\n";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;

      long languageID = getSession().getCurrentLanguage().getID();
      // Three language ids for the product, size and finishing method descriptions, then today,
      // the contract and the customer.
      stmt.setLong(index++, languageID);
      stmt.setLong(index++, languageID);
      stmt.setLong(index++, languageID);
      stmt.setDate(index++, Date.valueOf(LocalDate.now()));
      stmt.setLong(index++, contractID);
      stmt.setLong(index++, customerID);

      rs = stmt.executeQuery();

      while (rs.next()) {
        index = 1;

        DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();

        dto.setContractProductID(rs.getLong(index++));
        dto.setProductID(rs.getLong(index++));
        dto.setProductCode(rs.getString(index++));
        dto.setProductDescription(rs.getString(index++));
        dto.setSizeID(rs.getLong(index++));
        dto.setSizeCode(rs.getString(index++));
        dto.setSizeDescription(rs.getString(index++));
        dto.setFmID(rs.getLong(index++));
        dto.setFmCode(rs.getString(index++));
        dto.setFmDescription(rs.getString(index++));
        dto.setID(rs.getLong(index++));
        dto.setPlpcStartDate(rs.getDate(index++));
        dto.setPlpcEndDate(rs.getDate(index++));
        dto.setPlpcSystemUser(rs.getLong(index++));
        dto.setPlpcTimestamp(rs.getTimestamp(index++));
        dto.setContractProductStartDate(rs.getDate(index++));
        dto.setContractProductEndDate(rs.getDate(index++));
        dto.setSystemUserID(rs.getLong(index++));
        dto.setTimestamp(rs.getTimestamp(index++));

        list.add(dto);

      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return list;
  }

  /**
   * Returns the category of the contract that owns the contract product, or -1 when none is found
   * or the query fails.
   */
  public int getContractCategory(long contractProductID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement =
          " select C.CATEGORY" +
              "  from CONTRACT C, CONTRACTPRODUCT CP" +
              "  where C.CONTRACT_ID = CP.CONTRACT_ID" +
              "  and CP.CONTRACTPRODUCT_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, contractProductID);

      rs = stmt.executeQuery();

      if (!rs.next()) {
        return -1;
      } else {
        return rs.getInt(1);
      }

    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
      return -1;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }


  /**
   * Returns false for an unknown id, or on failure if the handler returns; otherwise true only for
   * 'Y'.
   */
  public boolean isReleased(long contractProductID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement =
          " select CP.RELEASED" +
              "  from CONTRACTPRODUCT CP" +
              "  where CP.CONTRACTPRODUCT_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, contractProductID);

      rs = stmt.executeQuery();

      if (!rs.next()) {
        return false;
      } else {
        return "Y".equals(rs.getString(1));
      }

    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }

  }

    /**
     * Cette méthode retourne les infos permettant de vérifier pour un contract et un client, s'il existe des produits actifs pour les listes de produits du client
     * qui ont des prix prévus, par le contract, pour produire des informations de synthèses de détection des non compliances sur la table PRODUCTLISTPERCUSTOMER
     *
     * @param contractID : l'id du contract
     * @param customerID : l'id du customer
     * @return :la liste des infos permettant de vérifier la complience des listes depuis la table PLPC.
     * @throws ServerArchipelException
     */
    public java.util.List<DTOProductCompliancyStatus> getProductBgProtectionComponentCompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
        // Compares budget protection settings of the customer's product list entries with the
        // contract product's. The inner join on CONTRACTPRODUCTBGPROTECTION means only products
        // with such a row appear. Missing contract values compare as 'N' or 0.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOProductCompliancyStatus> list = new ArrayList<>();

        // Read outside the try. When the setting is positive, one more attribute pair, the garment
        // loss percentage, is added after the garment loss flag.
        int ssBUDGETPROTECTIONGLPPERC = systemSettingsAndModulesMgr.getIntSettingValue("BUDGETPROTECTIONGLPPERC");

        try {
            // After the nineteen common columns come two numbers, then the attribute pairs. The
            // first is the summed id of the customer's top-priority price list of the bound price
            // type (ROWNR 1 by PRIORITY). The second is the sum of the customer's budget
            // protection prices for the product and size.
            String sqlStatement = getProductCompliancyStatusSelectFields() +
                                "\t\t\t\tsum((select X.GENERALPRICELIST_ID\r\n" +
                                "          from (select ROW_NUMBER() OVER(partition by PLC.PRICETYPE order by PLC.PRIORITY) as ROWNR,\r\n" +
                                "                       PLC.GENERALPRICELIST_ID\r\n" +
                                "                  from PRICELISTPERCUSTOMER PLC\r\n" +
                                "                 where PLC.PRICETYPE = ? \r\n" +
                                "                   and PLC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) X\r\n" +
                                "         where X.ROWNR = 1)),"                                                                                                                              +

                                "        sum(CBPP.PRICE),\r\n" +
                                "        max(nvl(PLPCBP.MMPSPECIFICPERCENTAGE, 0) || '/' || nvl(CPBP.MMPSPECIFICPERCENTAGE, 0)) MMP,\n" +
                                "        max(PLPCBP.GARMENTSETUP || '/' || nvl(CPBP.GARMENTSETUP,'N')) GSP,\n" +
                                "        max(PLPCBP.GARMENTMAINTENANCE || '/' || nvl(CPBP.GARMENTMAINTENANCE, 'N')) GMP,\n" +
                                "        max(PLPCBP.GARMENTLOSS || '/' || nvl(CPBP.GARMENTLOSS, 'N')) GLP,\n"+
                                (ssBUDGETPROTECTIONGLPPERC > 0 ? "max(PLPCBP.GARMENTLOSSPERCENTAGE || '/' || CPBP.GARMENTLOSSPERCENTAGE) GLP, " : "") +
                                "        max(PLPCBP.GARMENTREPAIR || '/' || nvl(CPBP.GARMENTREPAIR, 'N')) GRP,\n" +
                                "        max(PLPCBP.GARMENTEMBLEM || '/' || nvl(CPBP.GARMENTEMBLEM, 'N')) GEP,\n" +
                                "        max(nvl(PLPCBP.MLPSPECIFICPERCENTAGE, 0) || '/' || nvl(CPBP.MLPSPECIFICPERCENTAGE, 0)) MLP\n" +
                                "   from CONTRACTCUSTOMER            CC,\n" +
                                "        CONTRACTPRODUCT             CP,\n" +
                                "        CONTRACTPRODUCTPLPC         CPLPC,\n" +
                                "        CONTRACTPRODUCTBGPROTECTION CPBP,\n" +
                                "        PRODUCTLISTPERCUSTOMER      PLPC\n" +
                                "   left outer join CUSTOMERBGPROTECTIONPRICE CBPP\n" +
                                "     on CBPP.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" +
                                "    and CBPP.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                                "    and CBPP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
                                "   left outer join PLPCBUDGETPROTECTION PLPCBP\n" +
                                "     on PLPCBP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                                "  where CP.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID\n" +
                                "    and CPLPC.CONTRACTPRODUCT_ID = CPBP.CONTRACTPRODUCT_ID\n" +
                                "    and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                                "    and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n" +
                                "    and PLPC.DATEINACTIVE >= ?\n" +
                                "    and CC.CONTRACT_ID = ?\n" +
                                "    and CC.CUSTOMER_LINK_ID = ?\n" +
                                "  group by CP.CONTRACTPRODUCT_ID,\n" +
                                "           CP.PRODUCT_ID,\n" +
                                "           CP.SIZEDEFINITION_ID,\n" +
                                "           CP.FINISHINGMETHOD_ID,\n" +
                                "           PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
                                "           PLPC.DATEACTIVE,\n" +
                                "           PLPC.DATEINACTIVE,\n" +
                                "           PLPC.SYSTEMUSER_ID,\n" +
                                "           PLPC.TIMESTAMP,\n" +
                                "           CP.STARTDATE,\n" +
                                "           CP.ENDDATE,\n" +
                                "           CP.SYSTEMUSER_ID,\n" +
                                "           CP.TIMESTAMP ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            long languageID = getSession().getCurrentLanguage().getID();
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            // Price type 9 belongs to the price list subselect in the select list, so it is bound
            // right after the three language ids and before the WHERE placeholders.
            stmt.setInt(index++, 9);

            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, customerID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();
                dto.setContractProductID(rs.getLong(index++));
                dto.setProductID(rs.getLong(index++));
                dto.setSizeID(rs.getLong(index++));
                dto.setFmID(rs.getLong(index++));
                dto.setProductCode(rs.getString(index++));
                dto.setProductDescription(rs.getString(index++));
                dto.setSizeCode(rs.getString(index++));
                dto.setSizeDescription(rs.getString(index++));
                dto.setFmCode(rs.getString(index++));
                dto.setFmDescription(rs.getString(index++));
                dto.setID(rs.getLong(index++));
                dto.setPlpcStartDate(rs.getDate(index++));
                dto.setPlpcEndDate(rs.getDate(index++));
                dto.setPlpcSystemUser(rs.getLong(index++));
                dto.setPlpcTimestamp(rs.getTimestamp(index++));
                dto.setContractProductStartDate(rs.getDate(index++));
                dto.setContractProductEndDate(rs.getDate(index++));
                dto.setSystemUserID(rs.getLong(index++));
                dto.setTimestamp(rs.getTimestamp(index++));

                // A NULL sum reads as 0, so "no price list" and "no prices" both appear as 0
                // below.
                long generalPriceListID = rs.getLong(index++);
                long customerBGPrices = rs.getLong(index++);

                StringBuilder nonCompliantAttributes = new StringBuilder("");
                // 14 chooses the budget protection labels for the attribute pairs that follow the
                // two numbers.
                processProductAttributesCompliancyStatus(rs, index, dto, nonCompliantAttributes, 14);
                dto.setNonCompliantAttributes(nonCompliantAttributes.length()> 1 ?  nonCompliantAttributes.substring(1): nonCompliantAttributes.toString());

                //sans liste de prix générale mais avec des prix de BG Protection pour le customer -> ajouter PRICE
                if (generalPriceListID <= 0 && customerBGPrices > 0) {
                    // A customer with budget protection prices but no general price list of that
                    // type is reported as not compliant. "PRICE" is appended, with a comma only
                    // when the list already has entries.
                    if (dto.getNonCompliantAttributes().length() > 0)
                        dto.setNonCompliantAttributes(dto.getNonCompliantAttributes() + ",");
                    dto.setNonCompliantAttributes(dto.getNonCompliantAttributes() + "PRICE");
                    if (dto.isCompliant())
                        dto.setCompliant(false);
                }

                list.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    /**
     * retourne les champs de la partie select d'une requete qui calcule la conformité d'un report de produits à partir de la table productlistpercustomer
     * @return la partie select de la requete qui calcule la conformité d'une liste de produits par un report de page d'un contract
     */
    private String getProductCompliancyStatusSelectFields()
    {
        // Nineteen leading columns in the order every compliancy reader expects, with three
        // language placeholders that callers bind first. The trailing comma means the caller's own
        // columns must follow directly in the text.
        return "  select CP.CONTRACTPRODUCT_ID,\n" +
                "        CP.PRODUCT_ID,\n" +
                "        CP.SIZEDEFINITION_ID,\n" +
                "        CP.FINISHINGMETHOD_ID,\n" +
                "        (select P.CODE from PRODUCT P where P.PRODUCT_ID = CP.PRODUCT_ID),\n" +
                "        (select PD.DESCRIPTION\n" +
                "           from PRODUCT_DESC PD\n" +
                "          where PD.PRODUCT_ID = CP.PRODUCT_ID\n" +
                "            and PD.LANGUAGE_ID = ?),\n" +
                "        (select SD.CODE\n" +
                "           from SIZEDEFINITION SD\n" +
                "          where SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID),\n" +
                "        (select SDD.DESCRIPTION\n" +
                "           from SIZEDEFINITION_DESC SDD\n" +
                "          where SDD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n" +
                "            and SDD.LANGUAGE_ID = ?),\n" +
                "        (select FM.CODE\n" +
                "           from FINISHINGMETHOD FM\n" +
                "          where FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID),\n" +
                "        (select FMD.DESCRIPTION\n" +
                "           from FINISHINGMETHOD_DESC FMD\n" +
                "          where FMD.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\n" +
                "            and FMD.LANGUAGE_ID = ?),\n" +
                "        PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
                "        PLPC.DATEACTIVE,\n" +
                "        PLPC.DATEINACTIVE,\n" +
                "        PLPC.SYSTEMUSER_ID,\n" +
                "        PLPC.TIMESTAMP,\n" +
                "        CP.STARTDATE,\n" +
                "        CP.ENDDATE,\n" +
                "        CP.SYSTEMUSER_ID,\n" +
                "        CP.TIMESTAMP,\n";
    }

    /**
     * Cette méthode retourne les infos permettant de vérifier pour un contract et un client, s'il existe des produits actifs pour les listes de produits du client
     * qui ont un ImageCare au contract, pour produire des informations de détections des non compliances sur la table PRODUCTLISTPERCUSTOMER
     *
     * @param contractID
     * @param customerID
     * @return :les infos permettant d'effectuer les vérifications de la compliance depuis la table PLPC.
     * @throws ServerArchipelException
     */
    public java.util.List<DTOProductCompliancyStatus> getProductImageCareCompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
        // Compares image care between the customer's active product list entries and the contract
        // product. The inner join on CONTRACTPRODUCTIMAGECARE limits the report to products that
        // have an image care row.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOProductCompliancyStatus> result = new ArrayList<DTOProductCompliancyStatus>();
        try {
            // Both image care values are grouped on, so each row carries one pair. COMPLIANT is 0
            // only when the two differ; a NULL on either side makes the comparison unknown, which
            // the CASE treats as compliant.
            String sqlStatement = getProductCompliancyStatusSelectFields() +
                                "        PLPC.IMAGECARE PLPC_IC,\n" +
                                "        CPIC.IMAGECARE CONTRACT_IC,\n" +
                                "        min(case\n" +
                                "         when CPIC.IMAGECARE <> PLPC.IMAGECARE then\n" +
                                "          0\n" +
                                "         else\n" +
                                "          1\n" +
                                "       end) COMPLIANT\n" +
                                "  from CONTRACTPRODUCT          CP,\n" +
                                "       CONTRACTPRODUCTPLPC      CPPLPC,\n" +
                                "       PRODUCTLISTPERCUSTOMER   PLPC,\n" +
                                "       CONTRACTPRODUCTIMAGECARE CPIC\n" +
                                " where CP.CONTRACTPRODUCT_ID = CPPLPC.CONTRACTPRODUCT_ID\n" +
                                "   and CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                                "   and CPPLPC.CONTRACTPRODUCT_ID = CPIC.CONTRACTPRODUCT_ID\n" +
                                "   and PLPC.DATEINACTIVE >= ?\n" +
                                "   and CP.CONTRACT_ID = ?\n" +
                                "   and PLPC.CUSTOMER_ID = ?\n" +

                                "  group by CP.CONTRACTPRODUCT_ID,\n" +
                                "           CP.PRODUCT_ID,\n" +
                                "           CP.SIZEDEFINITION_ID,\n" +
                                "           CP.FINISHINGMETHOD_ID,\n" +
                                "           PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
                                "           PLPC.DATEACTIVE,\n" +
                                "           PLPC.DATEINACTIVE,\n" +
                                "           PLPC.SYSTEMUSER_ID,\n" +
                                "           PLPC.TIMESTAMP,\n" +
                                "           CP.STARTDATE,\n" +
                                "           CP.ENDDATE,\n" +
                                "           CP.SYSTEMUSER_ID,\n" +
                                "           CP.TIMESTAMP,\n" +
                                "           CPIC.IMAGECARE,\n" +
                                "           PLPC.IMAGECARE\n";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            long languageID = getSession().getCurrentLanguage().getID();
            // Three language ids, then today, the contract and the customer.
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);

            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, customerID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();
                dto.setContractProductID(rs.getLong(index++));
                dto.setProductID(rs.getLong(index++));
                dto.setSizeID(rs.getLong(index++));
                dto.setFmID(rs.getLong(index++));
                dto.setProductCode(rs.getString(index++));
                dto.setProductDescription(rs.getString(index++));
                dto.setSizeCode(rs.getString(index++));
                dto.setSizeDescription(rs.getString(index++));
                dto.setFmCode(rs.getString(index++));
                dto.setFmDescription(rs.getString(index++));
                dto.setID(rs.getLong(index++));
                dto.setPlpcStartDate(rs.getDate(index++));
                dto.setPlpcEndDate(rs.getDate(index++));
                dto.setPlpcSystemUser(rs.getLong(index++));
                dto.setPlpcTimestamp(rs.getTimestamp(index++));
                dto.setContractProductStartDate(rs.getDate(index++));
                dto.setContractProductEndDate(rs.getDate(index++));
                dto.setSystemUserID(rs.getLong(index++));
                dto.setTimestamp(rs.getTimestamp(index++));


                // NULL image care values read as 0.
                int plpcValue = rs.getInt(index++);
                int contractValue = rs.getInt(index++);
                boolean isCompliant = rs.getInt(index++) == 1;

                StringBuilder nonCompliantAttributes = processProductImageCareCompliancyStatus(dto, plpcValue, contractValue, isCompliant);
                // Drops the leading comma of the first label.
                dto.setNonCompliantAttributes(nonCompliantAttributes.length()> 1 ?  nonCompliantAttributes.substring(1): nonCompliantAttributes.toString());

                result.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * retourne dans le nonCompliantAttributes les champs de ImageCare non compliants, en faisant entre la comparaison de ceux de la productlistpercustomer et du contrat
     * @param dto : l'instance object qui sera mis à jour de ses informations sur les imagecares, et qui sera extrait de la requete sql
     * @param plpcValue : la valeur numérique des imagecares sur la productlistpercustomer du produit
     * @param contractValue : la valeur numérique des imagecares sur le contract du produit
     * @param isCompliant : la valeur boolean indiqué si l'imagecare est compliant ou non
     * @return les libellés des champs ImageCare non compliants, chacun précédé d'une virgule.
     */
    private StringBuilder processProductImageCareCompliancyStatus(DTOProductCompliancyStatus dto, int plpcValue, int contractValue, boolean isCompliant) {

        // Each whole image care value is split into per-component 'Y'/'N' values. A component
        // counts as differing only when one side is 'Y' and the other 'N', so a missing value on
        // either side is not listed.
        Map<IContractImageCareGroupFields.FIELDS,String> plpcComponentValues = IContractImageCareGroupFields.getComponentValues(plpcValue);
        Map<IContractImageCareGroupFields.FIELDS,String> contractComponentValues = IContractImageCareGroupFields.getComponentValues(contractValue);
        StringBuilder nonCompliantAttributes = new StringBuilder("");

        for (IContractImageCareGroupFields.FIELDS component : IContractImageCareGroupFields.FIELDS.values())
        {
            String attributeName = component.getName();
            String attributeDescription = IContractImageCareGroupFields.getFieldLabel(component.getName());

            DTOProductAttributeCompliancyStatus componentCompliancyStatus = new DTOProductAttributeCompliancyStatus();
            componentCompliancyStatus.setAttribute(attributeName);
            componentCompliancyStatus.setAttributeDescription(attributeDescription);
            componentCompliancyStatus.setPlpcValue(plpcComponentValues.get(component));
            componentCompliancyStatus.setContractValue(contractComponentValues.get(component));
            // Every component is added to the DTO's attributes, whether or not it differs.
            dto.getAttributes().add(componentCompliancyStatus);
            if ("Y".equals(componentCompliancyStatus.getPlpcValue()) && "N".equals(componentCompliancyStatus.getContractValue())
                || "N".equals(componentCompliancyStatus.getPlpcValue()) && "Y".equals(componentCompliancyStatus.getContractValue()))
                nonCompliantAttributes.append("," + attributeDescription);
        }
        // The overall flag comes from the SQL comparison of the whole values, not from the
        // component loop, which only builds the label list.
        if (!isCompliant && dto.isCompliant())
            dto.setCompliant(false);
        return nonCompliantAttributes;
    }


    /**
     * Cette méthode reourne le contractproductID s'il existe, associé à un productID-size-FM valides, et, disponible (prévus) au contract du customerID donné
     * @param customerID
     * @param productID
     * @param sizeDefinitionID
     * @param finishingMethodID
     * @return le contractproductID trouvé.
     * @throws ServerArchipelException
     */
    public long getContractProductForPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        // Returns -1 when nothing is found, or when the query fails and the handler returns.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long contractProductID = -1;
        try {
            //en priorité les produits avec une même size que la size donnée sinon, un produit avec un SizeDefinition = '*' peut etre recup
            // 1 c'est pour une taille identique sur l'ancien et nouveau produit
            // 2, c'est pour une taille sur un SizeDefinition = '*' sur le contract.
            String sqlStatement = " select CP.CONTRACTPRODUCT_ID, 1\n" +
                                "  from CONTRACT C, CONTRACTPRODUCT CP, CONTRACTCUSTOMER CC\n" +
                                " where CC.CONTRACT_ID = C.CONTRACT_ID\n" +
                                "   and C.CONTRACT_ID = CP.CONTRACT_ID\n" +
                                "   and CC.CUSTOMER_LINK_ID = ?\n" +
                                "   and CP.PRODUCT_ID = ?\n" +
                                "   and CP.SIZEDEFINITION_ID = ?\n" +
                                "   and CP.FINISHINGMETHOD_ID = ?\n" +
                                "   and CP.RELEASED = ?\n" +
                                 "union all\n" +
                                 "select CP.CONTRACTPRODUCT_ID, 2\n"+
                                 "  from CONTRACT C, CONTRACTPRODUCT CP, CONTRACTCUSTOMER CC,  SIZEDEFINITION SD\n"+
                                 " where CC.CONTRACT_ID = C.CONTRACT_ID\n"+
                                 "   and C.CONTRACT_ID = CP.CONTRACT_ID\n"+
                                 "   and CP.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n"+
                                 "   and CC.CUSTOMER_LINK_ID = ?\n"+
                                 "   and CP.PRODUCT_ID = ?\n"+
                                 "   and SD.CODE = '*'\n"+
                                 "   and CP.FINISHINGMETHOD_ID = ?\n"+
                                 "   and CP.RELEASED = ?\n" +
                                " order by 2 asc\n" ;

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The first branch takes customer, product, size, finishing method and 'Y'; the second
            // takes the same values without the size.
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index++, finishingMethodID);
            stmt.setString(index++, "Y");

            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, finishingMethodID);
            stmt.setString(index, "Y");
            rs = stmt.executeQuery();
            // Only the first row is used.
            if (rs.next()) {
                contractProductID = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractProductID;
    }

    /**
     * Cette méthode reourne le contractproduct s'il existe, associé à un productID-size-FM valides, et, disponible (prévus) au contract du customerID donné
     * et actif à la date de référence
     * @param customerID
     * @param productID
     * @param sizeDefinitionID
     * @param finishingMethodID
     * @param referenceDate
     * @return le contractproduct trouvé, ou null.
     * @throws ServerArchipelException
     */
    public ContractProduct getContractProductActiveForPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date referenceDate) throws ServerArchipelException {
        // Same ranking as getContractProductForPLPC, but only released products active on the
        // reference date (start <= date < end) count. Returns null when none is found.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ContractProduct contractProduct = null;

        try {
            //en priorité les produits avec une même size que la size donnée sinon, un produit avec un SizeDefinition = '*' peut etre recup
            // 1 c'est pour une taille identique sur l'ancien et nouveau produit
            // 2, c'est pour une taille sur un SizeDefinition = '*' sur le contract.
            String sqlStatement = " select CP.CONTRACTPRODUCT_ID, CP.CONTRACT_ID, 1"+
                                  " from CONTRACTPRODUCT CP, CONTRACTCUSTOMER CC"+
                                  " where CC.CONTRACT_ID = CP.CONTRACT_ID"+
                                  " and CC.CUSTOMER_LINK_ID = ?"+
                                  " and CP.PRODUCT_ID = ?"+
                                  " and CP.SIZEDEFINITION_ID = ?"+
                                  " and CP.FINISHINGMETHOD_ID = ?"+
                                  " and CP.RELEASED = 'Y'"+
                                  " and CP.STARTDATE <= ?"+
                                  " and CP.ENDDATE > ?"+
                                  " union all"+
                                  " select CP.CONTRACTPRODUCT_ID, CP.CONTRACT_ID, 2"+
                                  " from CONTRACTPRODUCT CP, CONTRACTCUSTOMER CC, SIZEDEFINITION SD"+
                                  " where CC.CONTRACT_ID = CP.CONTRACT_ID"+
                                  " and CP.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID"+
                                  " and CC.CUSTOMER_LINK_ID = ?"+
                                  " and CP.PRODUCT_ID = ?"+
                                  " and SD.CODE = '*'"+
                                  " and CP.FINISHINGMETHOD_ID = ?"+
                                  " and CP.RELEASED = 'Y'"+
                                  " and CP.STARTDATE <= ?"+
                                  " and CP.ENDDATE > ?"+
                                  " order by 3 asc" ;

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index++, finishingMethodID);
            // The reference date is bound twice in each branch, for the start and the end
            // comparison.
            stmt.setDate(index++, referenceDate);
            stmt.setDate(index++, referenceDate);

            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, finishingMethodID);
            stmt.setDate(index++, referenceDate);
            stmt.setDate(index, referenceDate);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Only the contract product id and its contract id are filled in.
                index=1;
                contractProduct = new ContractProduct(rs.getLong(index++));
                contractProduct.setContract(new Contract(rs.getLong(index)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractProduct;
    }
	
	
	/**
	 * Finds a released contract product for the entry's customer, product, size and finishing
	 * method. Both the contract product and the contract customer link must be current today, and
	 * the product must not already be linked to this product list entry. Returns -1 when none is
	 * found.
	 */
	public long getContractProductActiveForChangeFinishingMethodPLPC(ProductListPerCustomer plpc) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long contractProductID = -1;
		// One date serves all four date comparisons.
		Date currentDate = Date.valueOf(LocalDate.now());
		
		try {
			
			String sqlStatement = 
					" select CP.CONTRACTPRODUCT_ID "
					+ "from CONTRACTPRODUCT CP, CONTRACTCUSTOMER CC "+
					"where CC.CONTRACT_ID = CP.CONTRACT_ID "+
					"and CC.CUSTOMER_LINK_ID = ? "+ //1
					"and CP.PRODUCT_ID = ? "+ // 2
					"and CP.SIZEDEFINITION_ID = ? "+ // 3
					"and CP.FINISHINGMETHOD_ID = ? "+ // 4
					"and CP.RELEASED = 'Y' "+
					"and CP.STARTDATE <= ? "+ // 5
					"and CP.ENDDATE > ? "+ // 6
					"and CC.STARTDATE <= ? "+ // 7
					"and CC.ENDDATE > ? "+ // 8
					"and not exists (select 1 "+
							"         from CONTRACTPRODUCTPLPC CPP "+
							"        where CPP.PRODUCTLISTPERCUSTOMER_ID = ? "+ // 9
							"          and CPP.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID)";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, plpc.getCustomer().getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			stmt.setLong(index++, plpc.getFinishingMethod().getID());
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index, plpc.getID());
			
			rs = stmt.executeQuery();
				
			if (rs.next()) {
				contractProductID = rs.getLong(1);
			}
			
		}  catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return contractProductID;
		
	}
	

	/**
	 * Returns the contract's price list of the given type whose general list has a sales price for
	 * the product and size starting on or before the date. Customer-specific general lists, those
	 * found in PRICELISTPERCUSTOMER, are excluded. Returns null when none is found.
	 */
	public ContractPriceList getContractPriceListForContractAndPriceType(ContractProduct contractProduct, Date startDate, long priceType) throws ServerArchipelException {

		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			
			String sqlStatement = 
					" select CPL.CONTRACTPRICELIST_ID "+
					" from GENERALSALESPRICE GSP, CONTRACTPRICELIST CPL "+
					" where CPL.CONTRACT_ID = ? "+ // 1
					" and CPL.PRICETYPE = ? "+ // 2
					" and CPL.GENERALPRICELIST_ID = GSP.GENERALPRICELIST_ID "+
					" and GSP.PRODUCT_ID = ? "+ // 3
					" and GSP.SIZEDEFINITION_ID = ? "+ // 4
					" and GSP.STARTDATE <= ? "+ // 5
					" and not exists " +
					" (select 1 " +
					" from PRICELISTPERCUSTOMER PLPC " +
					" where PLPC.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID) ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractProduct.getContract().getID()); //1
			stmt.setLong(index++, priceType); //2
			stmt.setLong(index++, contractProduct.getProduct().getID());//3
			stmt.setLong(index++, contractProduct.getSizeDefinition().getID());//4
			stmt.setDate(index++, startDate);//5
			
			rs = stmt.executeQuery();
				
			if (rs.next()) {
				
				ContractPriceList contractPriceList = new ContractPriceList (rs.getLong(1));
				// Only the id comes from the query; genericLoadInfo fills in the rest of the price
				// list.
				genericLoadInfo(contractPriceList);
				return contractPriceList;
				
			} else {
				
				return null;
				
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
		
	}
	
	
	/**
	 * Returns the general sales price of the contract's type 4 price lists for the product and
	 * size starting on or before the date. Only prices with no size billing group, or with the
	 * product size's standard group, qualify. No ORDER BY is given, so the first row the database
	 * returns is used.
	 */
	public GeneralSalesPrice getGeneralSalesPriceForContractProduct(ContractProduct contractProduct, Date startDate) throws ServerArchipelException {

		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			
			String sqlStatement = 
					" select GSP.GENERALSALESPRICE_ID " +
					" from GENERALSALESPRICE GSP, CONTRACTPRICELIST CPL " +
					" where CPL.CONTRACT_ID = ? " +  // 1
					" and CPL.PRICETYPE = ? " +   // 2
					" and CPL.GENERALPRICELIST_ID = GSP.GENERALPRICELIST_ID " +
					" and GSP.PRODUCT_ID = ? " +   // 3
					" and GSP.SIZEDEFINITION_ID = ? " +  // 4
					" and GSP.STARTDATE <= ? " +   // 5
					" and (GSP.SIZEBILLINGGROUP_ID is null " +
					"or      GSP.SIZEBILLINGGROUP_ID = " +
					"     (select SBG.SIZEBILLINGGROUP_ID "+
					"        from PRODUCTSIZE PS, SIZEBILLINGGROUP SBG "+
					"       where PS.PRODUCT_ID = GSP.PRODUCT_ID "+
					"        and PS.SIZEDEFINITION_ID = GSP.SIZEDEFINITION_ID "+
					"        and PS.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID "+
					"        and SBG.STANDARD = ?))"; // 6

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractProduct.getContract().getID());//1 contractID
			stmt.setLong(index++, 4L);//2 priceType
			stmt.setLong(index++, contractProduct.getProduct().getID());//3 productID
			stmt.setLong(index++, contractProduct.getSizeDefinition().getID());//4 sizeDefinitionID
			stmt.setDate(index++, startDate);//5 startDate
			// 'Y' selects the standard size billing group in the subquery.
			stmt.setString(index++, "Y");//6 sizeBillingGroupStandard
			
			rs = stmt.executeQuery();
				
			if (rs.next()) {
				
				GeneralSalesPrice generalSalesPrice = new GeneralSalesPrice (rs.getLong(1));
				// Only the id comes from the query; genericLoadInfo fills in the rest of the
				// price.
				genericLoadInfo(generalSalesPrice);
				return generalSalesPrice;
				
			} else {
				
				return null;
				
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
		
	}
	
	
	/**
	 * Marks one contract product as released and stamps the user and the time.
	 */
	public void updateRelease (long contractproductID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {

			sqlStatement =	" update CONTRACTPRODUCT CPR "
			  	    	+	"   set CPR.RELEASED = ? , "
			  	    	+   "CPR.SYSTEMUSER_ID = ?," 
			  	    	+	" CPR.TIMESTAMP = ? "
			  	    	+	" where CPR.CONTRACTPRODUCT_ID = ? ";
			
			int index = 1; 
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(index++,"Y");
			stmt.setLong(index++,getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++,Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++,contractproductID);
			stmt.executeUpdate();
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		
	}


	/**
	 * True when at least one contract customer current today has no linked product list entry with
	 * this product's product, size and finishing method. ROWNUM = 1 stops at the first such
	 * customer. False is also returned when the query fails and the handler returns.
	 */
	public boolean isProductNotDefinedForAllCustomers(ContractProduct contractProduct) throws ServerArchipelException {

		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		Date currentDate = Date.valueOf(LocalDate.now());

		try {

			String sqlStatement = 
					" select 1 "+
					" from CONTRACTCUSTOMER CC" +
					" where CC.CONTRACT_ID = ?  " +  //1
					" and CC.STARTDATE <= ?"+ //2
					" and CC.ENDDATE > ?   " + //3
					" and not exists (" +
					"              select 1 " +
					"              from CONTRACTPRODUCTPLPC CPLPC" +
					"              where CPLPC.CONTRACTPRODUCT_ID = ?" + //4
					"                and CPLPC.PRODUCTLISTPERCUSTOMER_ID = any (" +
					"                       select PLPC.PRODUCTLISTPERCUSTOMER_ID" +
					"                        from PRODUCTLISTPERCUSTOMER PLPC" +
					"                       where PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID" +
					"                         and PLPC.PRODUCT_ID = ?" + //5
					"                         and PLPC.SIZEDEFINITION_ID = ?" + //6
					"                         and PLPC.FINISHINGMETHOD_ID = ?))" + //7
					"and rownum = 1";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The bind order follows the text: contract, today twice, contract product, then
			// product, size and finishing method.
			stmt.setLong(idx++, contractProduct.getContract().getID());
			stmt.setDate(idx++, currentDate);
			stmt.setDate(idx++, currentDate);
			stmt.setLong(idx++, contractProduct.getID());
			stmt.setLong(idx++, contractProduct.getProduct().getID());
			stmt.setLong(idx++, contractProduct.getSizeDefinition().getID());
			stmt.setLong(idx++, contractProduct.getFinishingMethod().getID());
			
			rs = stmt.executeQuery();
			result = (rs.next());

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
        
		return result;
		
	}

	
	/**
	 * Returns the contract product linked to the given product list entry through a current
	 * contract customer, with the contract's id, code and description, or null.
	 */
	public ContractProduct getActiveContractForPLPC(long productListPerCustomerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ContractProduct contractProduct = null;

		try {

			String sqlStatement = "select CP.CONTRACTPRODUCT_ID, C.CONTRACT_ID, C.CODE, C.DESCRIPTION\n" + 
					"  from CONTRACT               C,\n" + 
					"       CONTRACTCUSTOMER       CC,\n" + 
					"       PRODUCTLISTPERCUSTOMER PLPC,\n" + 
					"       CONTRACTPRODUCT        CP,\n" + 
					"       CONTRACTPRODUCTPLPC    CPL\n" + 
					" where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n" + 
					"   and CC.STARTDATE <= (select GREATEST(?, C2.DATEACTIVE)\n" + 
					"          from CUSTOMER C2\n" + 
					"         where C2.CUSTOMER_ID = PLPC.CUSTOMER_ID)\n" + //1
					"   and CC.ENDDATE > ?\n" + //2
					"   and CC.CONTRACT_ID = C.CONTRACT_ID\n" + 
					"   and CP.CONTRACTPRODUCT_ID = CPL.CONTRACTPRODUCT_ID\n" + 
					"   and CP.CONTRACT_ID = C.CONTRACT_ID\n" + 
					"   and CPL.PRODUCTLISTPERCUSTOMER_ID = ?\n" + //3
					"   and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?\n"; //4
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The first date goes through GREATEST with the customer's activation date. Example: a
			// customer activated on day 50 and today is day 40: contract customer links starting
			// up to day 50 qualify.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			// The product list entry id is bound twice: once for the link table and once for the
			// entry itself.
			stmt.setLong(index++, productListPerCustomerID);
			stmt.setLong(index++, productListPerCustomerID);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				index = 1;
				contractProduct = new ContractProduct(rs.getLong(index++));
				contractProduct.setContract(new Contract(rs.getLong(index++)));
				contractProduct.getContract().setCode(rs.getString(index++));
				contractProduct.getContract().setDescription(rs.getString(index));
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return contractProduct;

	}

	
	/**
	 * Returns the ID of the contract product of the given contract for the product, size and
	 * finishing method, preferring an exact size over the wildcard size "*"; -1 if none is found.
	 */
	public long getContractProductForContractAndPLPC(long contractID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {

		// Returns -1 when nothing is found. Neither branch checks release or dates.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long contractProductID = -1L;

		try {		

			String sqlStatement = " select CP.CONTRACTPRODUCT_ID, 1\n" + 
								  "  from CONTRACTPRODUCT CP\n" + 
								  " where CP.CONTRACT_ID = ?\n" + // 1
 								  "   and CP.PRODUCT_ID = ?\n" + // 2   
 								  "   and CP.SIZEDEFINITION_ID = ?\n" + // 3
 								  "   and CP.FINISHINGMETHOD_ID = ?\n" + // 4 
 								  "union all\n" + 
 								  "select CP.CONTRACTPRODUCT_ID, 2\n" + 
 								  "  from CONTRACTPRODUCT CP, SIZEDEFINITION SD\n" + 
 								  " where CP.CONTRACT_ID = ?\n" + // 5
 								  "   and CP.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" + 
 								  "   and CP.PRODUCT_ID = ?\n" + // 6
 								  "   and SD.CODE = ?\n" + // 7
 								  "   and CP.FINISHINGMETHOD_ID = ?\n" + // 8
 								  " order by 2 asc\n";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, productID);
			// The wildcard size code is bound as a value here; the other wildcard lookups write it
			// into the SQL.
			stmt.setString(index++, "*");
			stmt.setLong(index++, finishingMethodID);

			rs = stmt.executeQuery();
			
			if (rs.next()) {
				contractProductID = rs.getLong(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return contractProductID;

	}


	/**
	 * True when no CONTRACTPRODUCTPLPC row references the id. The outer select on CONTRACTPRODUCT
	 * with ROWNUM = 1 only supplies a single row to carry that answer.
	 */
	public boolean isContractProductNotUsed (ContractProduct contractProduct)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {

			String sqlStatement = 
				" select 1\n" + 
				"  from CONTRACTPRODUCT CP\n" + 
				"  where not exists\n" + 
				" (select 1\n" + 
				"          from CONTRACTPRODUCTPLPC CPLPC\n" + 
				"         where CPLPC.CONTRACTPRODUCT_ID = ?)\n" + 
				" and rownum = 1";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractProduct.getID());
			rs = stmt.executeQuery();
						
			result = (rs.next());

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
        
		return result;

	}


	/**
	 * Gives every product of the contract that still ends on the contract's stored end date a new
	 * end date. That date is computed from the first invoice date and the contract duration.
	 * Products with a manually set end date are left unchanged.
	 */
	public void updateContractProductsEndDates (ContractDTO contract, long firstInvoiceDateLong, boolean updateEndDates) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {

			sqlStatement =		
				" update CONTRACTPRODUCT CP\n" + 
				"   set CP.ENDDATE = ?, CP.SYSTEMUSER_ID = ?, CP.TIMESTAMP = ?\n" + //1,2,3
				" where CP.CONTRACT_ID = ?\n" + // 4 contractID
				"   and CP.ENDDATE = ?\n"; // 5 contractEndDate
			
			stmt = con.prepareStatement(sqlStatement);	
			int index = 1;
			
			// The new end date is derived from the first invoice date plus the contract duration
			// in months.
			stmt.setDate (index++, ABSDateUtils.getDatePlusMonths(ABSDateUtils.fromLongToDate(firstInvoiceDateLong), contract.getDuration()));
			stmt.setLong (index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp (index++, Timestamp.valueOf(LocalDateTime.now()));								
			stmt.setLong(index++, contract.getID());
			// The contract object must still hold the old end date, since it selects which
			// products move.
			stmt.setDate(index++, contract.getEndDate()); // Contract old end date
						
			stmt.executeUpdate();
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close (stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

	}


	/**
	 * Moves products that still end on the contract's stored end date to the new end date. The
	 * contract object must still carry the old end date when this runs.
	 */
	public void updateContractProductsForReactivatedContract(Contract contract, long newContractEndDate) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {

			sqlStatement =		
				" update CONTRACTPRODUCT CPR\r\n" + 
				"   set CPR.ENDDATE = ?, \tCPR.SYSTEMUSER_ID = ?, \tCPR.TIMESTAMP = ?\r\n" + 
				" where CPR.CONTRACT_ID = ?\r\n" + // contractID
				"   and CPR.ENDDATE = ?\r\n"; // For not updating products with manual endDates
			
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);	
			
			stmt.setDate (index++, ABSDateUtils.fromLongToDate(newContractEndDate));
			stmt.setLong (index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp (index++, Timestamp.valueOf(LocalDateTime.now()));	
			stmt.setLong(index++, contract.getID());
			stmt.setDate(index++, contract.getEndDate());
						
			stmt.executeUpdate();
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

	}
	/**
	 * Returns, per standard delivery line inactive today or later on the customer's product list
	 * entries for this contract, the line's delivery scheme frequency. That frequency is compared
	 * with the contract product's sorted, comma-separated delivery frequencies.
	 */
	public List<DTODeliveryCompliancyStatus> getProductDeliveryFrequencyCompliancyStatus (long contractID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTODeliveryCompliancyStatus> result = new ArrayList<DTODeliveryCompliancyStatus> ();
		try {
			String sqlStatement = "select CP.CONTRACTPRODUCT_ID,\r\n" + 
					"       PLPD.DISTRIBUTIONPOINT_ID,\r\n" + 
					"       (select DP.DESCRIPTION\r\n" + 
					"          from DISTRIBUTIONPOINT DP\r\n" + 
					"         where DP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID),\r\n" + 
					"       CP.PRODUCT_ID,\r\n" + 
					"       (select P.CODE from PRODUCT P where P.PRODUCT_ID = CP.PRODUCT_ID),\r\n" + 
					"       (select PD.DESCRIPTION\r\n" + 
					"          from PRODUCT_DESC PD\r\n" + 
					"         where PD.PRODUCT_ID = CP.PRODUCT_ID\r\n" + 
					"           and PD.LANGUAGE_ID = ?),\r\n" + 
					"       CP.SIZEDEFINITION_ID,\r\n" + 
					"       (select SD.CODE\r\n" + 
					"          from SIZEDEFINITION SD\r\n" + 
					"         where SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID),\r\n" + 
					"       (select SDD.DESCRIPTION\r\n" + 
					"          from SIZEDEFINITION_DESC SDD\r\n" + 
					"         where SDD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\r\n" + 
					"           and SDD.LANGUAGE_ID = ?),\r\n" + 
					"       CP.FINISHINGMETHOD_ID,\r\n" + 
					"       (select FM.CODE\r\n" + 
					"          from FINISHINGMETHOD FM\r\n" + 
					"         where FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID),\r\n" + 
					"       (select FMD.DESCRIPTION\r\n" + 
					"          from FINISHINGMETHOD_DESC FMD\r\n" + 
					"         where FMD.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\r\n" + 
					"           and FMD.LANGUAGE_ID = ?),\r\n" + 
					"       DS.DELIVERYSCHEME_ID,\r\n" + 
					"       DS.CODE,\r\n" + 
					"       (select DSD.DESCRIPTION\r\n" + 
					"          from DELIVERYSCHEME_DESC DSD\r\n" + 
					"         where DSD.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n" + 
					"           and DSD.LANGUAGE_ID = ?),\r\n" + 
					"       DS.FREQUENCY,\r\n" + 
					"       S.SEASON_ID,\r\n" + 
					"       S.CODE,\r\n" + 
					"       ST.SEASONTYPE_ID,\r\n" + 
					"       ST.CODE,\r\n" + 
					"       (select STD.DESCRIPTION\r\n" + 
					"          from SEASONTYPE_DESC STD\r\n" + 
					"         where STD.SEASONTYPE_ID = ST.SEASONTYPE_ID\r\n" + 
					"           and STD.LANGUAGE_ID = ?),\r\n" + 
					"       SDL.STANDARDDELIVERYLINE_ID,\r\n" + 
					"       SDL.SYSTEMUSER_ID,\r\n" + 
					"       SDL.TIMESTAMP,\r\n" + 
					"       SDL.DATEACTIVE,\r\n" + 
					"       SDL.DATEINACTIVE,\r\n" + 
					"       CP.SYSTEMUSER_ID,\r\n" + 
					"       CP.TIMESTAMP,\r\n" + 
					"       CP.STARTDATE,\r\n" + 
					"       CP.ENDDATE,\r\n" + 
					"       PLPC.BILLINGMETHOD, \r\n" + 
					"       PLPC.PRODUCTLISTPERCUSTOMER_ID, \r\n" + 
					"       (DS.FREQUENCY || '/' ||\r\n" + 
					"       (select LISTAGG(CPDF.DELIVERYFREQUENCY, ',') WITHIN group(order by CPDF.DELIVERYFREQUENCY)\r\n" + 
					"           from CONTRACTPRODUCTDELFREQ CPDF\r\n" + 
					"          where CPDF.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID)) DELIVERY_FREQUENCY\r\n" + 
					"  from CONTRACTCUSTOMER   CC,\r\n" + 
					"       CONTRACTPRODUCT    CP\r\n" + 
					"  left outer join CONTRACTPRODUCTDELFREQ CPDF\r\n" + 
					"    on CP.CONTRACTPRODUCT_ID = CPDF.CONTRACTPRODUCT_ID,\r\n" +
					" PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC,\r\n" + 
					" STANDARDDELIVERYLINE SDL\r\n" + 
					"  left outer join SEASON S\r\n" + 
					"    on SDL.SEASON_ID = S.SEASON_ID\r\n" + 
					"  left outer join SEASONTYPE ST\r\n" + 
					"    on S.SEASONTYPE_ID = ST.SEASONTYPE_ID\r\n" + 
					"  left outer join DELIVERYSCHEME DS\r\n" + 
					"    on SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n" + 
					"  left outer join PRODUCTLISTPERDISTRIBPOINT PLPD\r\n" + 
					"    on PLPD.PRODUCTLISTPERDISTRIBPOINT_ID =\r\n" + 
					"       SDL.PRODUCTLISTPERDISTRIBPOINT_ID\r\n" + 
					" where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\r\n" + 
					"   and CP.CONTRACT_ID = CC.CONTRACT_ID\r\n" +
					"   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
					"   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\r\n" +
					"   and SDL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
					"   and CC.CONTRACT_ID = ?\r\n" + 
					"   and CC.CUSTOMER_LINK_ID = ?\r\n" + 
					"   and SDL.DATEINACTIVE >= ?\r\n" + 
					" group by CP.CONTRACTPRODUCT_ID,\r\n" + 
					"          CP.CONTRACTPRODUCT_ID,\r\n" + 
					"          PLPD.DISTRIBUTIONPOINT_ID,\r\n" + 
					"          CP.PRODUCT_ID,\r\n" + 
					"          CP.SIZEDEFINITION_ID,\r\n" + 
					"          CP.FINISHINGMETHOD_ID,\r\n" + 
					"          DS.DELIVERYSCHEME_ID,\r\n" + 
					"          DS.CODE,\r\n" + 
					"          DS.FREQUENCY,\r\n" + 
					"          S.SEASON_ID,\r\n" + 
					"          S.CODE,\r\n" + 
					"          ST.SEASONTYPE_ID,\r\n" + 
					"          ST.CODE,\r\n" + 
					"          SDL.STANDARDDELIVERYLINE_ID,\r\n" + 
					"          SDL.SYSTEMUSER_ID,\r\n" + 
					"          SDL.TIMESTAMP,\r\n" + 
					"          SDL.DATEACTIVE,\r\n" + 
					"          SDL.DATEINACTIVE,\r\n" + 
					"          CP.SYSTEMUSER_ID,\r\n" + 
					"          CP.TIMESTAMP,\r\n" + 
					"          CP.STARTDATE,\r\n" + 
					"          CP.ENDDATE,\r\n" + 
					"          PLPC.BILLINGMETHOD,\r\n" + 
					"          PLPC.PRODUCTLISTPERCUSTOMER_ID \r\n";
			// Five language ids for the description subselects, then the contract, the customer
			// and today.
			stmt = con.prepareStatement (sqlStatement);
			int index = 1;
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong (index++, languageID);//1
			stmt.setLong (index++, languageID);//2
			stmt.setLong (index++, languageID);//3
			stmt.setLong (index++, languageID);//4
			stmt.setLong (index++, languageID);//5
			stmt.setLong (index++, contractID);//6
			stmt.setLong (index++, customerID);//7
			stmt.setDate (index, Date.valueOf(LocalDate.now ()));//8
			rs = stmt.executeQuery ();
			while (rs.next ()) {
				index = 1;
				DTODeliveryCompliancyStatus dto = new DTODeliveryCompliancyStatus ();
				dto.setContractProductID(rs.getLong(index++));
				dto.setDistributionPointID(rs.getLong(index++));
				dto.setDistributionPointDesc(rs.getString(index++));
				dto.setProductID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeID(rs.getLong(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setFmID(rs.getLong(index++));
				dto.setFmCode(rs.getString(index++));
				dto.setFmDescription(rs.getString(index++));
				dto.setDeliverySchemeID(rs.getLong(index++));
				dto.setDeliverySchemeCode(rs.getString(index++));
				dto.setDeliverySchemeDesc(rs.getString(index++));
				dto.setDeliverySchemeFrequency(rs.getInt(index++));
				dto.setSeasonID(rs.getLong(index++));
				dto.setSeasonCode(rs.getString(index++));
				dto.setSeasonTypeID(rs.getLong(index++));
				dto.setSeasonTypeCode(rs.getString(index++));
				dto.setSeasonTypeDesc(rs.getString(index++));
				dto.setSdlID(rs.getLong(index++));
				dto.setSdlSystemUser(rs.getLong(index++));
				dto.setSdlTimestamp(rs.getTimestamp(index++));
				dto.setSdlStartDate(rs.getDate(index++));
				dto.setSdlEndDate(rs.getDate(index++));
				dto.setContractProductSystemUser(rs.getLong(index++));
				dto.setContractProductTimestamp(rs.getTimestamp(index++));
				dto.setContractProductStartDate(rs.getDate(index++));
				dto.setContractProductEndDate(rs.getDate(index++));
				dto.setBillingMethod(rs.getInt(index++));
				dto.setProductListPerCustomerId(rs.getLong(index++));
				// Oracle concatenation treats NULL as empty, so the value is never NULL. It looks
				// like "2/1,2", "2/" or "/"; "/" splits into no parts, so both sides become empty.
				String attributeValues =  rs.getString(index);
				String [] values = attributeValues.split("/");
				String plpcValue = (values.length == 0 ? "" :values[0]);
				String contractValue = (values.length <= 1 ? "" :values[1]);
				// Example: "2/1,2" is compliant, "3/1,2" is not, and "2/" is compliant because the
				// contract lists no frequencies.
				dto.setCompliant(isSDLValueInContractValueList(plpcValue, contractValue));
				// The DTO is identified by the standard delivery line id.
				dto.setID(dto.getSdlID());
				result.add(dto);
			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close (rs, stmt);
		}
		return result;
	}

	/**
	 * get Insurance Info for ImageCare
	 * 
	 * @param rsContractProdIDs - the rent service contract product IDs
	 * @param routeDate - route date
	 * 
	 * @return List<RSContractProdInsPDTO> - the rent service contract product insurance
	 * 
	 * @throws ServerArchipelException
	 */
	private List<RSContractProdInsPDTO> getRSContractProdInsuranceForImageCare (List<Long> rsContractProdIDs, Date routeDate) throws ServerArchipelException {
		// An empty id list returns at once, so the IN condition always has placeholders.
		if (rsContractProdIDs == null || rsContractProdIDs.isEmpty ()) {
			return new ArrayList<RSContractProdInsPDTO> ();
		}

		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<RSContractProdInsPDTO> rsContractProdInsPDTOs = new ArrayList<RSContractProdInsPDTO> ();

		try {
			// Returns every matching insurance price started on or before the route date, newest
			// first. Nothing limits the result to one price per product, so older prices follow
			// the newest. PERCENTAGE is always NULL here.
			String sqlStatement = "select CONTRACTPRODUCT_ID,\n" +
							"       IMAGECARE as INSURANCETYPE,\n" +
							"       PRICE,\n" +
							"       null as PERCENTAGE\n" +
							"  from (select CP.CONTRACTPRODUCT_ID, GIP.PRICE, CPIC.IMAGECARE\n" +
							"          from GENERALINSURANCEPRICE GIP,\n" +
							"               CONTRACTPRODUCT CP,\n" +
							"               CONTRACTPRODUCTIMAGECARE CPIC,\n" + 
							"               CONTRACTPRICELIST        CPL\r\n" + 
							"         where CP.PRODUCT_ID = GIP.PRODUCT_ID\n" +
							"           and CP.SIZEDEFINITION_ID = GIP.SIZEDEFINITION_ID\n" +
							"           and CP.FINISHINGMETHOD_ID = GIP.FINISHINGMETHOD_ID\n" +
							"           and CPIC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" +
							"           and CPL.GENERALPRICELIST_ID = GIP.GENERALPRICELIST_ID\r\n" + 
							"           and CPL.CONTRACT_ID = CP.CONTRACT_ID\r\n" +
							"\t\t\t\t\t  and " + prepareConditionsForSqlInSplitted ("CP.CONTRACTPRODUCT_ID", rsContractProdIDs.size()) + "\n" +
							"           and GIP.STARTDATE <= ?\n" +
							"         order by GIP.STARTDATE desc)\n";

			stmt = con.prepareStatement (sqlStatement);

			int index = 1;
			// The IN list comes before the date in the text, so the ids are bound first.
			for (int i = 0; i < rsContractProdIDs.size(); i++) {
				stmt.setLong (index++, rsContractProdIDs.get(i));
			}		
			stmt.setDate (index, routeDate);
			
			rs = stmt.executeQuery ();

			parsingDataForInsurance (rs, rsContractProdInsPDTOs, false);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close (rs, stmt);
		}

		return rsContractProdInsPDTOs;
	}

	/**
	 * Extract data get for insurance
	 * 
	 * @param rs
	 * @param rsContractProdInsPDTOs
	 * @param hasBudgetProtection
	 * @throws SQLException 
	 */
	private static void parsingDataForInsurance (ResultSet rs, List<RSContractProdInsPDTO> rsContractProdInsPDTOs, boolean hasBudgetProtection) throws SQLException {
		// Maps each row's numeric insurance type through the budget protection or the image care
		// table, depending on the flag.
		while (rs.next()) {
			int index = 1;
			RSContractProdInsPDTO rsContractProdInsPDTO = new RSContractProdInsPDTO ();
			rsContractProdInsPDTO.setId (rs.getLong(index++));
			int insuranceTypeCode = rs.getInt(index++);
			if (hasBudgetProtection) {
				rsContractProdInsPDTO.setInsuranceTypeCode (RAMobileContractHelper.getInsuranceTypeCodeForBudgetProtection(insuranceTypeCode));
			} else {
				rsContractProdInsPDTO.setInsuranceTypeCode (RAMobileContractHelper.getInsuranceTypeCodeForImageCare(insuranceTypeCode));
			}
			rsContractProdInsPDTO.setPrice (rs.getDouble (index++));
			// A NULL price becomes null instead of 0.
			if(rs.wasNull()) {
				rsContractProdInsPDTO.setPrice (null);
			}
			// The percentage is read as a double without a NULL check, so NULL becomes 0.
			rsContractProdInsPDTO.setPercentage (rs.getDouble (index));

			rsContractProdInsPDTOs.add (rsContractProdInsPDTO);
		}
	}

	/**
	 * Get insurances 
	 * @param garmentIDs - garment is from CONTRACTPRODUCT,
	 * @param linenIDs - is from CONTRACTPRODUCTBGPROTECTION,
	 * @param routeDate
	 * @param hasBudgetProtectionMLP
	 * @return
	 * @throws ServerArchipelException
	 */
	private List<RSContractProdInsPDTO> getRSContractProdInsuranceForBudgetProtectionList (List<Long> garmentIDs, List<Long> linenIDs, Date routeDate, boolean hasBudgetProtectionMLP) throws ServerArchipelException {
		// Garment rows come first, then linen rows. An empty or null list on either side
		// contributes nothing.
		List <RSContractProdInsPDTO> rsContractProdInsPDTOs = null;
		List <RSContractProdInsPDTO> insuranceListGarments = getBudgetProtectionInsuranceForGarments (garmentIDs, routeDate);
		List <RSContractProdInsPDTO> insuranceListLinen = getBudgetProtectionInsuranceForLinen (linenIDs, routeDate, hasBudgetProtectionMLP);
		rsContractProdInsPDTOs = Stream.concat(insuranceListGarments.stream(), insuranceListLinen.stream())
				.collect(Collectors.toList());
		return rsContractProdInsPDTOs;
	}

	/**
	 * Returns the latest budget protection price per component for each garment contract product,
	 * counting only the components switched on in its budget protection row. RANK keeps rows tied
	 * on the latest start date.
	 */
	private List<RSContractProdInsPDTO> getBudgetProtectionInsuranceForGarments (List<Long>garmentIDs, Date routeDate) throws ServerArchipelException {
		if (garmentIDs == null || garmentIDs.isEmpty ()) {
			return new ArrayList<RSContractProdInsPDTO> ();
		}

		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<RSContractProdInsPDTO> rsContractProdInsPDTOs = new ArrayList<RSContractProdInsPDTO> ();

		try {
			String sqlStatement = "select CONTRACTPRODUCT_ID,\n" + 
					"       PRICECOMPONENT     as INSURANCETYPE,\n" + 
					"       PRICE,\n" + 
					"       null               as PRICEPERCENTAGE\n" + 
					"  from (select CP.CONTRACTPRODUCT_ID,\n" + 
					"               GBP.PRICECOMPONENT,\n" + 
					"               GBP.PRICE,\n" + 
					"               RANK() OVER(partition by GBP.PRICECOMPONENT, CP.CONTRACTPRODUCT_ID order by GBP.STARTDATE desc) ROWNUMBER\n" + 
					"          from GENERALBGPROTECTIONPRICE    GBP,\n" + 
					"               CONTRACTPRODUCT             CP,\n" + 
					"               CONTRACTPRODUCTBGPROTECTION CPBP,\n" + 
					"               CONTRACTPRICELIST           CPL\n" + 
					"         where GBP.PRODUCT_ID = CP.PRODUCT_ID\n" + 
					"           and GBP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n" + 
					"           and CPBP.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" + 
					"           and CPL.CONTRACT_ID = CP.CONTRACT_ID\n" + 
					"           and CPL.GENERALPRICELIST_ID = GBP.GENERALPRICELIST_ID\n" + 
					"           and ((GBP.PRICECOMPONENT = ? and CPBP.GARMENTMAINTENANCE = ?) or\n" + 
					"               (GBP.PRICECOMPONENT = ? and CPBP.GARMENTSETUP = ?) or\n" + 
					"               (GBP.PRICECOMPONENT = ? and CPBP.GARMENTLOSS = ?) or\n" + 
					"               (GBP.PRICECOMPONENT = ? and CPBP.GARMENTREPAIR = ?))\n" + 
					"           and GBP.STARTDATE <= ?\n" + 
					"\t\t\t\t\t and " + prepareConditionsForSqlInSplitted ("CP.CONTRACTPRODUCT_ID", garmentIDs.size()) + ")\n" +
					" where ROWNUMBER = 1";

			stmt = con.prepareStatement (sqlStatement);

			int index = 1;

			// Component codes pair with the flags as written in the SQL: 1 maintenance, 2 setup, 3
			// loss, 4 repair. The date and then the ids follow.
			stmt.setInt (index++, 1);
			stmt.setString(index++, "Y");
			stmt.setInt (index++, 2);
			stmt.setString(index++, "Y");
			stmt.setInt (index++, 3);
			stmt.setString(index++, "Y");
			stmt.setInt (index++, 4);
			stmt.setString(index++, "Y");
			stmt.setDate (index++, routeDate);

			for (int i = 0; i < garmentIDs.size(); i++) {
				stmt.setLong (index++, garmentIDs.get(i));
			}		

			rs = stmt.executeQuery ();

			parsingDataForInsurance (rs, rsContractProdInsPDTOs, true);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close (rs, stmt);
		}
		return rsContractProdInsPDTOs;
	}

	/**
	 * Returns the MMP percentage as insurance type 0 for each linen product with a positive value.
	 * With the MLP module, it also returns the MLP percentage as type 7.
	 */
	private List<RSContractProdInsPDTO> getBudgetProtectionInsuranceForLinen (List<Long>linenIDs, Date routeDate, boolean hasBudgetProtectionMLP) throws ServerArchipelException {
		if (linenIDs == null || linenIDs.isEmpty ()) {
			return new ArrayList<RSContractProdInsPDTO> ();
		}

		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<RSContractProdInsPDTO> rsContractProdInsPDTOs = new ArrayList<RSContractProdInsPDTO> ();

		try {
			String sqlStatement = "select CPBG.CONTRACTPRODUCT_ID,\n" + 
					"       ?                          as INSURANCETYPE,\n" + 
					"       null                       as PRICE,\n" + 
					"       CPBG.MMPSPECIFICPERCENTAGE as PRICEPERCENTAGE\n" + 
					"  from CONTRACTPRODUCTBGPROTECTION CPBG\n" + 
					" where " + prepareConditionsForSqlInSplitted ("CPBG.CONTRACTPRODUCT_ID", linenIDs.size()) + "\n" +
					"   and CPBG.MMPSPECIFICPERCENTAGE > 0";
			if(hasBudgetProtectionMLP){
				sqlStatement += " union all \n" +
					" select CPBG.CONTRACTPRODUCT_ID,\r\n" + 
					"      ?                          as INSURANCETYPE,\n" + 
					"      null                       as PRICE,\n" + 
					"      CPBG.MLPSPECIFICPERCENTAGE as PRICEPERCENTAGE\n" + 
					"  from CONTRACTPRODUCTBGPROTECTION CPBG\n" + 
					" where " + prepareConditionsForSqlInSplitted ("CPBG.CONTRACTPRODUCT_ID", linenIDs.size()) + "\n" +
					"  and CPBG.MLPSPECIFICPERCENTAGE > 0";
			}
			stmt = con.prepareStatement (sqlStatement);

			int index = 1;
			// Each branch's type placeholder sits in its select list, before its IN list, so the
			// type is bound before that branch's ids.
			stmt.setInt (index++, 0);

			for (int i = 0; i < linenIDs.size(); i++) {
				stmt.setLong (index++, linenIDs.get(i));
			}		
			if(hasBudgetProtectionMLP){
				stmt.setInt (index++, 7);
	
				for (int i = 0; i < linenIDs.size(); i++) {
					stmt.setLong (index++, linenIDs.get(i));
				}
			}

			rs = stmt.executeQuery ();

			parsingDataForInsurance (rs, rsContractProdInsPDTOs, true);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close (rs, stmt);
		}

		return rsContractProdInsPDTOs;
	}

	/**
	 * Get ProductID for contractProduct ID.
	 * 
	 * @param contractProductID
	 * @return productID
	 * @throws ServerArchipelException
	 */
	public long getProductIDForContractProduct(long contractProductID) throws ServerArchipelException {
		// Returns -1 when the id is not found, or when the query fails and the handler returns.
		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long productID = -1;


		try {
			String sqlStatement = " select CP.PRODUCT_ID" +
							"   from CONTRACTPRODUCT CP" +
							"  where CP.CONTRACTPRODUCT_ID = ? ";

			stmt = con.prepareStatement (sqlStatement);
			stmt.setLong (1, contractProductID);

			rs = stmt.executeQuery ();

			if (rs.next ()) {
				productID = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close (rs, stmt);
		}

		return productID;
	}
 
	
}
