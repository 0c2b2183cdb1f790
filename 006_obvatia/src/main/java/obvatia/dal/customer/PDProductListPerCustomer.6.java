package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.Color;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> 
{
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Builds the optional fixed quantity column (CASE0) for the collection statement.
	 * @param loadFixedQuantity - if false an empty string is returned
	 * @param checkFixedQuantityForDate - if true, temporary delivery stops for a date range are excluded as well
	 * @return the SQL fragment
	 */
	private String getSQLLoadFixedQtyForPLPCCollection(boolean loadFixedQuantity, boolean checkFixedQuantityForDate)
	{
		// With loadFixedQuantity false the empty string keeps the select list without this column,
		// and the reader must then skip it as well.
		String sqlStatement = "";
		
		// The fixed quantity column is only computed for billing method 1 without changes per
		// week; every other row gets null.
		if(loadFixedQuantity)
		{
			// Bind order of the placeholders: reference date, week number, then year, week, year
			// for the start check and year, week, year for the end check, then week three times
			// for the week stop, and two dates when checkFixedQuantityForDate is set.
			sqlStatement = ", case when PRODUCTLISTPERCUSTOMER.Billingmethod = 1"
								+ " and PRODUCTLISTPERCUSTOMER.Changesperweek = 'N' then "
								+ " ( select coalesce(sum(SDL.FIXEDRENTQUANTITY), 0) "
									+ "\t\t\tfrom STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPDP,  "
									+ "\t\t\t\t\t\tSTANDARDDELIVERY SD, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP  "
									+ "\t\t\twhere SDL.STANDARDDELIVERY_ID = SD.STANDARDDELIVERY_ID and  "
									+ "\t\t\t\t\t\tSD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and  "
									+ "\t\t\t\t\t\tDIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and  "
									+ "\t\t\t\t\t\tSDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and  "
									+ "\t\t\t\t\t\tDEP.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.Customer_Id and  "
									+ "\t\t\t\t\t\tPLPDP.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.Product_Id and  "
									+ "\t\t\t\t\t\tPLPDP.SIZEDEFINITION_ID = PRODUCTLISTPERCUSTOMER.Sizedefinition_Id and  "
									+ "\t\t\t\t\t\tPLPDP.FINISHINGMETHOD_ID = PRODUCTLISTPERCUSTOMER.Finishingmethod_Id and  "
									+ "\t\t\t\t\t\t? between SDL.DATEACTIVE and SDL.DATEINACTIVE and "
									+ "\t\t\t\t\t\t(nvl(SDL.SEASON_ID, 0) = 0 or  "
									+ "\t\t\t\t\t\t\texists (select 1 from SEASONWEEK SW where SW.SEASON_ID = SDL.SEASON_ID and SW.WEEKNUMBER = ?)) and  "
									+ "not exists (select 1 from TEMPORARYDELIVERYSTOP YWS "
									+ "            where YWS.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID and "
									+ "                  YWS.TEMPSTOPRENTFORYEARWEEK = 'Y' and YWS.TEMPORARYSTOPSTARTYEAR != 0 and "
									+ "                  ((? = YWS.TEMPORARYSTOPSTARTYEAR and ? >= YWS.TEMPSTOPSTARTWEEKFORYEAR) or ? > YWS.TEMPORARYSTOPSTARTYEAR) and "
									+ "                  ((? = YWS.TEMPORARYSTOPENDYEAR and ? <= YWS.TEMPSTOPENDWEEKFORYEAR) or ? < YWS.TEMPORARYSTOPENDYEAR)) and "
									+ " not exists (select 1 from TEMPORARYDELIVERYSTOP WS "
									+ "            where WS.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID and "
									+ "                  WS.TEMPSTOPRENTFORWEEK = 'Y' and WS.TEMPORARYSTOPSTARTWEEK != 0 and "
									+ "                  ((WS.TEMPORARYSTOPSTARTWEEK <= WS.TEMPORARYSTOPENDWEEK and "
									+ "                    ? between WS.TEMPORARYSTOPSTARTWEEK and WS.TEMPORARYSTOPENDWEEK) or "
									+ "                  (WS.TEMPORARYSTOPSTARTWEEK > WS.TEMPORARYSTOPENDWEEK and "
									+ "                   (? > WS.TEMPORARYSTOPSTARTWEEK or ? < WS.TEMPORARYSTOPENDWEEK)))) ";

			// The date range check is appended inside the subquery, before it is closed, so it
			// adds one more condition on the same delivery lines.
			if(checkFixedQuantityForDate)
				sqlStatement += " and not exists (select 1 from TEMPORARYDELIVERYSTOP WS "
								+ "            where WS.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID "
								+ "              and WS.TEMPSTOPRENTFORDATE = 'Y' "
								+ "              and WS.STARTDATE <= ? "
								+ "              and WS.ENDDATE >= ? ) ";
			
			// The alias CASE0 names the column; the reader takes it by position after the
			// SUPPRESSONPACKINGREPORTS value.
			sqlStatement += "\t) else null end CASE0 ";
		}
		
		return sqlStatement;
	}
	
	
	/**
	 * 
	 * @param loadFixedQuantity - if false the fixed quantity column is not read
	 * @param loadRentalQuantity - if false the inventory in circulation column is not read
	 * @param rs - the result set
	 * @throws SQLException 
	 */
	private ProductListPerCustomer getPLPCFromResultSetForCollection(long customerID, boolean loadRentalQuantity, boolean loadFixedQuantity, ResultSet rs) throws SQLException 
	{
		boolean recordOnSiteInventory = false;
		
		try 
		{			
			// The setting decides whether the on-site inventory column exists in the row; if
			// reading it fails, the flag stays false and that column is not read.
			recordOnSiteInventory = systemSettingsAndModulesMgr.getBooleanSettingValue("RECORDONSITEINVENTORY");
		}
		catch(Exception ex) 
		{
			// The failure is only logged when a business unit is set on the session; otherwise it
			// is ignored silently and loading continues.
			if(getSession().getCurrentBusinessUnit() != null)
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error systemsetting RECORDONSITEINVENTORY !");
		}
		
		int idx = 1;
		// Columns are read strictly by position, so the order of every read below must match the
		// select list of the collection statement exactly; adding, removing or reordering a column
		// on one side only shifts every later value.
		ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(idx++));
		plpc.setCustomerID(customerID);
		plpc.setDateActive(rs.getDate(idx++));
		plpc.setDateInactive(rs.getDate(idx++));
		plpc.setCodeUniquely(( "Y".equals( rs.getString( idx++)))); 
		plpc.setSoilWeight(rs.getDouble(idx++));
		plpc.setOnSiteInventoryCount(( "Y".equals( rs.getString( idx++)))); 
		plpc.setRentPriceFrequency(( "Y".equals( rs.getString( idx++)))); 
		plpc.setChangesPerWeek(( "Y".equals( rs.getString( idx++)))); 
		plpc.setPercentageAfterDepreciation(rs.getFloat(idx++));
		plpc.setBillingMethod(rs.getInt(idx++));
		plpc.setSoilCountMethod(rs.getInt(idx++));
		plpc.setSrcMethod(rs.getInt(idx++));
		plpc.setCleanCount(( "Y".equals( rs.getString( idx++))));
		plpc.setSrcPercentageSoilCount(rs.getFloat(idx++));
		plpc.setSrcPercentageInventory(rs.getFloat(idx++));
		plpc.setSrcQuantity(rs.getInt(idx++));
		plpc.setSrcFrequency(rs.getInt(idx++));
		plpc.setChargeOverUse(( "Y".equals( rs.getString( idx++))));
		plpc.setChargeStockRoomInventory(( "Y".equals( rs.getString( idx++))));
		plpc.setMinimumTurnAround(rs.getDouble(idx++));
		plpc.setMinimumQuantity(rs.getInt(idx++));
		plpc.setQtyFreeOfCharge(rs.getInt(idx++));
		plpc.setCustomCode(rs.getString(idx++));
		plpc.setCustomDescription(rs.getString(idx++));
		plpc.setCustomBundleSize(rs.getInt(idx++));
		plpc.setDelayedEvenExchange(rs.getInt(idx++));
		plpc.setSystemUserID(rs.getLong(idx++));
		// set time stamp from ResultSet
		plpc.setTimestamp(rs.getTimestamp(idx++));
		
		// related objects:
		plpc.setProduct(new Product(rs.getLong(idx++)));
		// Descriptions are added with type 'X' in the session's current language only; other
		// languages are not loaded here.
		plpc.getProduct().setCode(rs.getString(idx++));
		plpc.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
		
		plpc.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
		plpc.getFinishingMethod().setCode(rs.getString(idx++));
		plpc.getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
		plpc.getFinishingMethod().setColor(rs.getString(idx++));
		 
		plpc.setSizeDefinition( new SizeDefinition(rs.getLong(idx++)));
		plpc.getSizeDefinition().setCode(rs.getString(idx++));
		plpc.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
		
		// Each optional reference is a key followed by its own code and description columns; when
		// the key is null those two columns are skipped with idx += 2 so the following reads stay
		// aligned.
		long id = rs.getLong(idx++);
		if (rs.wasNull())
		{
			idx += 2;
		}
		else
		{
			plpc.setGainReason(new GainLostReason(id));
			plpc.getGainReason().setCode(rs.getString(idx++));
			plpc.getGainReason().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));			
		}
		
		id = rs.getLong(idx++);
		if (rs.wasNull())
		{
			idx += 2;
		}
		else
		{
			plpc.setLostReason(new GainLostReason(id));
			plpc.getLostReason().setCode(rs.getString(idx++));
			plpc.getLostReason().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
		}
		
		id = rs.getLong(idx++);
		if (rs.wasNull())
		{
			idx += 2;
		}
		else
		{
			plpc.setGainedFrom(new Competitor(id));
			plpc.getGainedFrom().setCode(rs.getString(idx++));
			plpc.getGainedFrom().setDescription(rs.getString(idx++));
		}
		
		id = rs.getLong(idx++);
		if (rs.wasNull())
		{
			idx += 2;
		}
		else
		{
			plpc.setLostTo(new Competitor(id));
			plpc.getLostTo().setCode(rs.getString(idx++));
			plpc.getLostTo().setDescription(rs.getString(idx++));
		}
		
		id = rs.getLong(idx++);
		if (rs.wasNull())
		{
			idx += 2;
		}
		else
		{
			plpc.setResidualValueScheme(new ResidualValueScheme(id));
			plpc.getResidualValueScheme().setCode(rs.getString(idx++));
			plpc.getResidualValueScheme().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
		}
		
        plpc.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
		plpc.getProduct().setPack(("Y".equals(rs.getString(idx++))));
		plpc.getProduct().setModel(("Y".equals(rs.getString(idx++))));

		plpc.setInventoryBillingType(rs.getInt(idx++));
			
		//load EmblemTemplate from PLPC
		id = rs.getLong(idx++);
		if(rs.wasNull())
		{
			idx += 2;
		}
		else
		{
			plpc.setEmblemTemplate(new EmblemTemplate(id));
			plpc.getEmblemTemplate().setCode(rs.getString(idx++));
			plpc.getEmblemTemplate().setDescription(rs.getString(idx++));
		}
		
		plpc.setAutomaticSales(( "Y".equals(rs.getString(idx++))));
		plpc.setCustomerRelated(( "Y".equals(rs.getString(idx++))));
		plpc.setAutoReplAfterLifeTime(( "Y".equals(rs.getString(idx++))));
		
		//load wash process
		id = rs.getLong(idx++);
		if(rs.wasNull())
		{
			idx +=2;
		}else{
			plpc.setWashProcess(new WashingProcess(id));
			plpc.getWashProcess().setCode(rs.getString(idx++));
			plpc.getWashProcess().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),rs.getString(idx++)));
		}

		//Load seasonType in plpc
		id = rs.getLong(idx++);
		if(rs.wasNull())
		{
			idx +=2;
		}else{
			plpc.setSeasonType(new SeasonType(id));
			plpc.getSeasonType().setCode(rs.getString(idx++));
			plpc.getSeasonType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
		}
		
		plpc.setSpecificPutUpType(rs.getInt(idx++));
		
		// load customer together with its currency
		long customerId = rs.getLong(idx++);
		// The customer and its currency are taken from the row itself and are separate from the
		// customerID argument set above.
		plpc.setCustomer(new Customer(customerId));
		plpc.getCustomer().setNumber(rs.getLong(idx++));
		plpc.getCustomer().setName(rs.getString(idx++));

		plpc.getCustomer().setCurrency(new Currency(rs.getLong(idx++)));
		plpc.getCustomer().getCurrency().setCode(rs.getString(idx++));
		plpc.getCustomer().getCurrency().setDecimals(rs.getInt(idx++));

		plpc.setStraightEvenExchange(("Y".equals( rs.getString( idx++))));

		// A null EAN number is stored as -999 so it can be told apart from a real value, since
		// getLong returns 0 for SQL null.
		plpc.setEANNumber(rs.getLong(idx++));
		if(rs.wasNull())
			plpc.setEANNumber(-999);  

		// The finishing code has only one trailing column (its code), so a null key skips one
		// position instead of two.
		long finishingCodeId = rs.getLong(idx++);
		if(rs.wasNull())
		{
			idx++;
		}else{
			plpc.setFinishingCode(new FinishingCode(finishingCodeId));
			plpc.getFinishingCode().setCode(rs.getString(idx++));
		}
		
		// color of the product
		plpc.getProduct().setColor(new Color(rs.getLong(idx++)));
		plpc.getProduct().getColor().setCode(rs.getString(idx++));
		plpc.getProduct().getColor().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
		
		long salesPersonId = rs.getLong(idx++);
		if (rs.wasNull()) 
		{
			idx += 2;
		}
		else
		{
			plpc.setSalesPerson(new Employee(salesPersonId));
			plpc.getSalesPerson().setEmployeeNumber(rs.getLong(idx++));
			plpc.getSalesPerson().setName(rs.getString(idx++));
		}
		
		plpc.setChargeWashesOnlyForCOG(rs.getInt(idx++));
		plpc.setReturnStockAllowed(( "Y".equals( rs.getString( idx++))));

		plpc.setMaxWashes(rs.getInt(idx++));
		plpc.setNumberWashesSpecialTreatment(rs.getInt(idx++));	
		
		// These four columns are only present in the result set when the DEPOSITSTOCK module is
		// active; the statement and this check must agree or every later column is read from the
		// wrong position.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.DEPOSITSTOCK))
		{
			plpc.setDepositStockAllowed( ("Y".equals(rs.getString(idx++))) ); 			
			plpc.setDepositStockLocation(rs.getString(idx++));   
			plpc.setDepositStockChargePercentage(rs.getDouble(idx++));
			plpc.getCustomer().setDepositStockAllowed( ("Y".equals(rs.getString(idx++))) );  	
		}
		
		plpc.setAllowToReplace(( "Y".equals( rs.getString( idx++))));
		plpc.setRemark(rs.getString(idx++));
				
		plpc.setWearerGarmentsBudgetValue(rs.getInt(idx++));
				
		plpc.setLocation(rs.getString(idx++));
		plpc.setChargeResValueNewOnly(("Y".equals( rs.getString( idx++))));
		plpc.setUniqueLocation(( "Y".equals( rs.getString( idx++))));
		plpc.setAutoReplacementDifference(( "Y".equals( rs.getString( idx++))));

		plpc.setPriceUsage(rs.getInt(idx++));   
		plpc.setSrcChargeRent(rs.getInt(idx++));
			
		// specific fill percentage, only set when present:
		int specificFillPercentage = rs.getInt(idx++);
		if(!rs.wasNull())
		{
			plpc.setSpecificFillPercentage(specificFillPercentage);
		}
		
		plpc.setImageCare(rs.getInt(idx++));
				
		plpc.setNANNumber(rs.getLong(idx++));
		if(rs.wasNull())
			plpc.setNANNumber(-999);
		
		long sweighCateg = rs.getLong(idx++);
		if(!rs.wasNull())
			plpc.setSpecificWeighingCategory(new WeighingCategory(sweighCateg));
		
		plpc.setCostPriceInclWashSalesPrice(rs.getInt(idx++));
		plpc.setCostPriceInclRentPrice(rs.getInt(idx++));
		plpc.setCostPriceInclWeightPrice(rs.getInt(idx++));

		plpc.setCostPriceInclCostReportPrice(rs.getInt(idx++));
		
		// Null internal calculation percentages become -999 rather than the 0 that getDouble would
		// return.
		double intCalc = rs.getDouble(idx++);
		if (rs.wasNull())
			plpc.setInternalCalcPercentageLog(-999);
		else
			plpc.setInternalCalcPercentageLog(intCalc);
		
		intCalc = rs.getDouble(idx++);
		if (rs.wasNull())
			plpc.setInternalCalcPercentageCog(-999);
		else
			plpc.setInternalCalcPercentageCog(intCalc);
			  
		plpc.setDeeDeliveryFrequency(rs.getInt(idx++));
		
		plpc.setChargeExcess(rs.getInt(idx++));
		plpc.setChargeRentNoReturnPoolAfterWeeks(rs.getInt(idx++));
		
		plpc.setAllowModificationsForSales(("Y".equalsIgnoreCase(rs.getString(idx++))));
		plpc.setAllowModificationsForRent(("Y".equalsIgnoreCase(rs.getString(idx++))));
		
		// rent on stock columns only exist with the RENTONSTOCK module
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.RENTONSTOCK))
		{
		plpc.setChargeRentOnStock(("Y".equalsIgnoreCase(rs.getString(idx++))));
		plpc.setRentOnStockChargePercentage(rs.getDouble(idx++));
		}
		plpc.setBM1RentCPWMax(rs.getInt(idx++));
		plpc.setSuppressOnPackingReports(rs.getInt(idx++)); 		
		
		// the fixed quantity column is only in the result set when requested
		if (loadFixedQuantity)
		{
			// A null fixed quantity, which the CASE yields whenever the billing condition does not
			// hold, is stored as -999.
			int val = rs.getInt(idx++);
			
			if(rs.wasNull())
				plpc.setFixedQuantity(-999);
			else
				plpc.setFixedQuantity(val);
		}
		
		// the rental quantity column is only in the result set when requested
		if (loadRentalQuantity)
		{
			plpc.setInventoryInCirc(rs.getInt(idx++));
		}
		
		// on-site inventory column only exists when setting RECORDONSITEINVENTORY is on
		if (recordOnSiteInventory) 
		{
			plpc.setOnSiteInventory(rs.getInt(idx++));
		}
		
		plpc.setInvoicePeriodClosed(("Y".equalsIgnoreCase(rs.getString(idx++))));
		plpc.setInvoiceFreqRelatedRentPrice(("Y".equalsIgnoreCase(rs.getString(idx++))));
		plpc.setProductActive("Y".equalsIgnoreCase(rs.getString(idx++)));
		plpc.setFinishingMethodActive("Y".equalsIgnoreCase(rs.getString(idx++)));
	
		//Load second sales person
		long emplId = rs.getLong(idx++);
			
		// The second sales person is null when the key column is null; the number and name columns
		// are then skipped with idx += 2.
		plpc.setSalesEmployee2(rs.wasNull() ? null : new Employee(emplId));
		if(plpc.getSalesEmployee2() != null) 
		{
			plpc.getSalesEmployee2().setEmployeeNumber(rs.getLong(idx++));	
			plpc.getSalesEmployee2().setName(rs.getString(idx++));
		} else idx += 2;
		
		plpc.setAllowReturnToStock(rs.getInt(idx++));
		
		
		// The min and max quantity columns are read only when showMinMaxQtyToDeliver() is true,
		// which must give the same answer as when the statement was built.
		if (showMinMaxQtyToDeliver())
		{
			plpc.setMinQtyToDeliver(rs.getInt(idx++));
			plpc.setMaxQtyToDeliver(rs.getInt(idx++));
		}
		
		//allowed only if module ContractPurchaseOrder is permitted
		 if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO))
		{
			 long idContractPo = rs.getLong(idx++);
			if(rs.wasNull())
			{
				idx += 2;
			}
			else
			{
				plpc.setContractPurchaseOrder(new ContractPurchaseOrder(idContractPo));
				plpc.getContractPurchaseOrder().setPurchaseOrderNumber(rs.getString(idx++));
				plpc.getContractPurchaseOrder().setExpirationDate(rs.getDate(idx++));
			}
			
			long idContractPoLine = rs.getLong(idx++);
			// The purchase order line has one trailing column, the line number, so a null key
			// skips exactly one position.
			if(rs.wasNull())
			{
				idx += 1;
			}
			else
			{
				plpc.setContractPurchaseOrderLine(new ContractPurchaseOrderLine(idContractPoLine));
				plpc.getContractPurchaseOrderLine().setLineNumber(rs.getInt(idx++));
				
			}
		}
		
		// Budget usage and the three budget definitions are read when either textile controlling
		// or budget BI is active, giving 1 + 3 × 5 = 16 columns in this block.
		if(hasTextileControlling() || hasBudgetBI())  
		{
		  plpc.setBudgetUsage(rs.getInt(idx++));
		   
		  long idBudget = rs.getLong(idx++);
		  // Each budget definition carries four columns after its key (code, description, start
		  // date, end date), so a null key advances idx by four.
		  if(rs.wasNull())
		  {
			  idx += 4;
		  }
		  else
		  {
			  plpc.setCustomerBudegetDef(new CustomerBudgetDefinition(idBudget));
			  plpc.getCustomerBudegetDef().setCode(rs.getString(idx++));
			  plpc.getCustomerBudegetDef().setDescription(rs.getString(idx++));
			  plpc.getCustomerBudegetDef().setStartDate(rs.getDate(idx++));
			  plpc.getCustomerBudegetDef().setEndDate(rs.getDate(idx++));
		  }
			  
		  long idBudgetRent = rs.getLong(idx++);
		  if(rs.wasNull())
		  {
			  idx += 4;
		  }
		  else
		  {
			  plpc.setRentCustBudgetDefinition(new CustomerBudgetDefinition(idBudgetRent));
			  plpc.getRentCustBudgetDefinition().setCode(rs.getString(idx++));
			  plpc.getRentCustBudgetDefinition().setDescription(rs.getString(idx++));
			  plpc.getRentCustBudgetDefinition().setStartDate(rs.getDate(idx++));
			  plpc.getRentCustBudgetDefinition().setEndDate(rs.getDate(idx++));
		  }
		  long idBudgetSales = rs.getLong(idx++);
		  if(rs.wasNull())
		  {
			  idx += 4;
		  }
		  else
		  {
			  plpc.setSalesCustBudgetDefinition(new CustomerBudgetDefinition(idBudgetSales));
			  plpc.getSalesCustBudgetDefinition().setCode(rs.getString(idx++));
			  plpc.getSalesCustBudgetDefinition().setDescription(rs.getString(idx++));
			  plpc.getSalesCustBudgetDefinition().setStartDate(rs.getDate(idx++));
			  plpc.getSalesCustBudgetDefinition().setEndDate(rs.getDate(idx++));
		  } 
		}
		
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.SELFPAYINGCLIENTS))
		{
			 plpc.setSelfPayment(rs.getInt(idx++));
		}
		
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.COMMISSION))
		{
			 plpc.setCommissionPayable(("Y".equalsIgnoreCase(rs.getString(idx++))));
			 plpc.setCommissionEndDate(rs.getDate(idx++));
		}

		  plpc.setAllowSales(rs.getInt(idx++));
		  plpc.setNotChargeOutstandingLoans(("Y".equals(rs.getString(idx++))));
		  plpc.setBudgetRelevant(("Y".equals(rs.getString(idx++))));
		  plpc.setClientFilterStandardProductFm((rs.getInt(idx++)));
		  // Last column of the row; idx is not incremented because nothing is read after it.
		  plpc.setAllowPreWash(rs.getInt(idx));
				
		return plpc;
	}

}
