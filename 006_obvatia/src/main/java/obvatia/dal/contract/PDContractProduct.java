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

@Repository
public class PDContractProduct extends PersistenceDelegate<ContractProduct> {
	private PDContractCompliancy pdContractCompliancy;
	private PDContractCustomer pdContractCustomer;
	private PDApplicationServer pdApplicationServer;
	private PDContractComponentBgProtection pdContractComponentBgProtection;
	private PDProduct pdProduct;
	private PDProductGroupBM6 pdProductGroupBM6;
	private PDContractProductBilling pdContractProductBilling;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public PDContractProduct() { 
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@SuppressWarnings("unchecked")
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		boolean hasContractManagementBrand = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENTBRAND);
		try {
			SelectionCriteria.ConditionObject co = sc.getConditionForField("contract_id");
			// -1 means no contract_id condition was given, and the contract-specific flag columns
			// are then left out of the select.
			long contractId = (co != null ? ((Long) co.getValue()).longValue() : -1L);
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
			sqlStatement = sqlStatement + getFromClauseForGetCollection();
			String sqlWhere = getSQLWhere(sc);
			// The from clause always ends in "where 0 = 0", so any further condition can be
			// appended with a leading AND.
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			long languageID = getSession().getCurrentLanguage().getID();
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			// A count select has no description subselects, so none of the language or contract
			// placeholders exist and the where-clause binds start at index 1.
			if (!isCountSelect(sc)) {
				// Four language ids, one per description subselect (product, size definition,
				// finishing method, product group), in select-list order.
				stmt.setLong(index++, languageID);
				stmt.setLong(index++, languageID);
				stmt.setLong(index++, languageID);
				stmt.setLong(index++, languageID);
				// Binds the three placeholders inside the NOT_USED/PRODUCTNOTDEFINED subselect:
				// contract id, then today for STARTDATE <= ? and again for ENDDATE > ?. They come
				// after the four language ids because that column follows the four description
				// subselects in the select list.
				if (contractId > -1L) {
					stmt.setLong(index++, contractId);
					java.sql.Date currentDate = java.sql.Date.valueOf(LocalDate.now());
					stmt.setDate(index++, currentDate);
					stmt.setDate(index++, currentDate);
				}
			}
			if (sqlWhere != null)
				doBindVariables(index, stmt, sc);
			rs = stmt.executeQuery();
			// getFetchSize is only a capacity hint; the list still grows as rows are added.
			al = new ArrayList<>(rs.getFetchSize());
			// A count select returns a one-element list holding the count as a Long; if no row
			// comes back it falls through and returns an empty list.
			if (isCountSelect(sc))
				if (rs.next()) {
					al.add(Long.valueOf(rs.getLong(1)));
					return al;
				}  
			while (rs.next()) {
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
		// Returns "" when no contract is selected, so both flags drop out of the select list and
		// the three bind parameters they use (contract id, then the current date twice) must not
		// be set either. Callers pass -1 for "no contract".
		return contractId > -1L
				? "case (select 1 from DUAL           where not exists          (select 1             from CONTRACTPRODUCTPLPC CPLPC             where CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID))          when 1 then 'Y'          else  'N'    end as NOT_USED,    case (select count(*)        from (select CC.CUSTOMER_LINK_ID                from CONTRACTCUSTOMER CC               where CC.CONTRACT_ID = ?                and CC.STARTDATE <= ?                and CC.ENDDATE > ?) CCV       where not exists (select 1                from CONTRACTPRODUCTPLPC CPLPC               where CPLPC.CONTRACTPRODUCT_ID =                     CP.CONTRACTPRODUCT_ID                 and CPLPC.PRODUCTLISTPERCUSTOMER_ID = any               (select PLPC.PRODUCTLISTPERCUSTOMER_ID                        from PRODUCTLISTPERCUSTOMER PLPC                       where PLPC.CUSTOMER_ID =                             CCV.CUSTOMER_LINK_ID                         and PLPC.PRODUCT_ID =                             CP.PRODUCT_ID                         and PLPC.SIZEDEFINITION_ID =                             CP.SIZEDEFINITION_ID                         and PLPC.FINISHINGMETHOD_ID =                             CP.FINISHINGMETHOD_ID))         and ROWNUM = 1)      when 1 then 'Y'      else 'N'    end as PRODUCTNOTDEFINED, "
				: "";
	}
 
	@SuppressWarnings("unchecked")
	@Override
	public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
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

			// The dynamic SQL wrapper takes the full statement plus the from/where part
			// separately, and row-load parameters are bound after all other binds, so their
			// placeholders must come last in the generated text.
			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, fromAndWhereClause, "",
					"CP.CONTRACTPRODUCT_ID", this,
					sqlStatement.concat(fromAndWhereClause));
			stmt = con.prepareStatement(sqlToExecute);
			int index = 1;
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
			// Binds the row-load placeholders added by prepareDynamicSql, after the select and
			// where binds.
			doBindRowLoadVariables(stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList<>(rs.getFetchSize());
			// Same count handling as getCollection: one Long, or an empty list when no row is
			// returned.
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
	 * The column order and count here must match getCollection's select list exactly, because
	 * buildContractProductFromResultSet reads by position. Only the aliases differ.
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
	 * Contract product, product, size definition, finishing method and product group are inner
	 * joins, so a row is dropped if any of them is missing. The per-product detail tables are
	 * outer joins, so their columns may be null.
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
	 * Reads the columns strictly by position in the order produced by the select lists above;
	 * adding or moving a column there shifts every later index.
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
		contractproduct.setReleased("Y".equals(rs.getString(index++)));
		// These two indexes assume the NOT_USED and PRODUCTNOTDEFINED columns were selected, which
		// happens only when a contract id was given. Without them, every read from here on lands
		// one or two columns off.
		contractproduct.setNotUsed("Y".equals(rs.getString(index++)));
		contractproduct.setNotDefinedForAllCustomers("Y".equals(rs.getString(index++)));
		contractproduct.getProduct().setSalesOnly("Y".equals(rs.getString(index++)));
		contractproduct.setBrandless("Y".equals(rs.getString(index++)));
		// Only released products that are missing for some customer trigger the extra lookup. This
		// runs once per row, so it can cost one query per result row.
		if (contractproduct.isReleased() && contractproduct.isNotDefinedForAllCustomers())
			contractproduct
					.setExistsAvailableCustomers(pdContractCustomer
							.existsAvailableContractCustomersForAddingProduct(
									contractproduct.getContract().getID(), contractproduct.getID(),
									hasContractManagementBrand && !contractproduct.isBrandless()));
		contractproduct.setContractProductBilling(new ContractProductBilling(contractproduct.getID()));
		// getInt returns 0 for a null from an outer-joined table, so a missing detail row reads as
		// 0 rather than as absent.
		contractproduct.getContractProductBilling().setBillingMethod(rs.getInt(index++));
		contractproduct.setContractProductOrderDelivery(new ContractProductOrderDelivery(contractproduct.getID()));
		contractproduct.getContractProductOrderDelivery().setDelayedEvenExchange(rs.getInt(index++));
		contractproduct.getContractProductOrderDelivery().setSoilCountMethod(rs.getInt(index++));
		contractproduct.setContractProductImageCare(new ContractProductImageCare(contractproduct.getID()));
		contractproduct.getContractProductImageCare().setImageCare(rs.getInt(index++));
		contractproduct.getContractProductBilling().setMinimumTurnAround(rs.getInt(index++));
		contractproduct.setContractProductAddBilling(new ContractProductAddBilling(contractproduct.getID()));
		contractproduct.getContractProductAddBilling().setSrcMethod(rs.getInt(index++));
		contractproduct.getContractProductAddBilling().setSrcPercentageSoilCount(rs.getInt(index++));
		contractproduct.getContractProductAddBilling().setSrcPercentageInventory(rs.getInt(index++));
		contractproduct.getContractProductAddBilling().setSrcPercentageBilledQty(rs.getInt(index++));
		contractproduct.setContractProductBM6(new ContractProductBM6(contractproduct.getID()));
		// For billing method 6, a stored non-zero percentage is used as is. A zero or null value
		// (getDouble gives 0 for null) is replaced by the plant product default. For other billing
		// methods the percentage is left unset.
		if (rs.getDouble(index) != 0 && contractproduct.getContractProductBilling().
				getBillingMethod() == 6)
			contractproduct.getContractProductBM6().setInventoryMaintPerc(rs.getDouble(index));
		else 
			if (contractproduct.getContractProductBilling().
					getBillingMethod() == 6) {
				// The -1 arguments leave those levels unrestricted and look up by product id only;
				// the result is dereferenced without a null check.
				FactorsBM6 defaultProductBM6 = pdProductGroupBM6.getFactorsBM6Levels(
					FactorsBM6.BM6Levels.PLANTPRODSETTINGSBM6, Long.valueOf(-1L) , 
					Long.valueOf(contractproduct.getProduct().getID()),
					Long.valueOf(-1L), true);
			contractproduct.getContractProductBM6().setInventoryMaintPerc(
				defaultProductBM6.getLevelBM6().getInventoryMaintPerc());
			}
		return contractproduct;
	}
 
	
}
