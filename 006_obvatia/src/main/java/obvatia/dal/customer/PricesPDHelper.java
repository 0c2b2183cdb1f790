package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.contract.ContractEmbTemp;
import obvatia.bl.contract.ContractEmbTempLine;
import obvatia.bl.contract.ContractEmbTempLinePrice;
import obvatia.bl.contract.ContractEmbTempPrice;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ProductService;
import obvatia.bl.pwb.ResidentialRent;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDCustomerImageCarePrice;
import obvatia.dal.billing.PDCustomerMinResValueAmount;
import obvatia.dal.billing.PDInvoiceFrequency;
import obvatia.dal.billing.PDPLPCInsurancePrice;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractComponentGrmCharges;
import obvatia.dal.contract.PDContractEmbTempLinePrice;
import obvatia.dal.contract.PDContractEmbTempPrice;
import obvatia.dal.contract.PDContractPriceList;
import obvatia.dal.garment.PDEmblemTemplateLinePrice;
import obvatia.dal.garment.PDEmblemTemplatePrice;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeBillGroupPerProdGroup;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;

import jakarta.annotation.PostConstruct;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.scan.RepairType;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.HelperService;
import obvatia.bl.billing.CustomerMinResValueAmount;
import obvatia.bl.billing.PLPCInsurancePrice;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralSpecSizeChargePrice;
import obvatia.bl.garment.EmblemTemplateLinePrice;
import obvatia.bl.garment.EmblemTemplatePrice;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.UniqueConstrainedException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerSpecialChargePrice;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.GeneralEmblemPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeBillGroupPerProdGroup;
import obvatia.bl.product.SizeDefinition;
import java.util.Hashtable;
import obvatia.bl.customer.CustomerWeightDiscount;
import obvatia.bl.customer.CustomerWeightPrice;
import obvatia.bl.customer.GeneralSpecialChargePrice;
import obvatia.bl.customer.GeneralWeightDiscount;
import obvatia.bl.customer.GeneralWeightPrice;
import obvatia.bl.customer.PriceDiscountListPerCustomer;
import obvatia.util.ABSDateUtils;
import java.sql.SQLException;
import java.time.LocalDate;
import obvatia.bl.customer.GeneralWashDiscount;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.billing.CustomerImageCarePrice;
import java.util.HashSet;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.CustomerRepairPrice;
import obvatia.bl.customer.GeneralRepairPrice;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.customer.serviceevent.GeneralServiceEventPrice;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.PersistenceDelegate;
import obvatia.bl.customer.CustomerResidentialRentPrice;
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.bl.customer.serviceevent.CustomerServiceEventPrice;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.contract.ContractSpecialCharge;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.customer.CustomerBgProtectionPrice;
import obvatia.util.SelectionCriteria;
import obvatia.bl.customer.GenericPriceMultiple;
import obvatia.util.ABSStringUtils;

@Service
@Scope("prototype")
public class PricesPDHelper implements MethodObject {

	private static final String PRICE = "PRICE";
	private static final String DISCOUNT = "DISCOUNT";


	public static final int NO_PRICE_FOUND = 1;
	public static final int PRICE_FOUND = 2;

	ABSResourceBundle resServer;
	ABSResourceBundle resPrice;

	// Prices
	private PDGeneralPriceList pdGeneralPriceList;
	private PDGeneralDiscountList pdGeneralDiscountList;

	private PDCustomerWashPrice pdCustomerWashPrice;
	private PDCustomerRentPrice pdCustomerRentPrice;
	private PDCustomerReplacementPrice pdCustomerReplacementPrice;
	private PDCustomerSalesPrice pdCustomerSalesPrice;
	private PDCustomerWeightPrice pdCustomerWeightPrice;

	private PDCustomerWashDiscount pdCustomerWashDiscount;
	private PDCustomerRentDiscount pdCustomerRentDiscount;
	private PDCustomerWeightDiscount pdCustomerWeightDiscount;

	private PDSizeDefinition pdSizeDefinition;
	private PDEmblemTemplateLinePrice pdEmblemTemplateLinePrice;
	private PDEmblemTemplatePrice pdEmblemTemplatePrice;

	private PDCustomerImageCarePrice pdCustomerImageCarePrice;
	private PDPLPCInsurancePrice pdPLPCInsurancePrice;
	private PDCustomerBgProtectionPrice pdCustomerBgProtectionPrice;

	private PDCustomerSpecialChargePrice pdCustomerSpecialChargePrice;

	private PDCustomerResidentialRentPrice pdCustomerResidentialRentPrice;
	
	private PDProductListPerCustomer pdProductListPerCustomer;

	private PDInvoiceFrequency pdInvoiceFrequency;

	// Finishing Method
	private PDFinishingMethod pdFinishingMethod;

	private PDContract pdContract;

	private Session session;
	private PlantProcess plantProcess;

	private PDCustomerMinResValueAmount pdCustomerMinResValueAmount;
	
	private PDCustomer pdCustomer;

	private PDProductSize pdProductSize;
	
	private PDSizeBillingGroup pdSizeBillingGroup;

	private boolean hasUnderUse;
	private String previousPlantCode = null;

	private boolean ssCogEnabled;
	private boolean ssCogEnabledRead = false;

	private boolean washCOGPriceSeparate = false;
	private boolean washCOGPrice = false;

	private boolean ssSetPricePerChange;
	private boolean ssSetPricePerChangeRead = false;
	
	private boolean hasPriceRatification;
	private String previousPlantCodeRatification = null;

	private PDGeneralWashPrice pdGeneralWashPrice;
	private PDGeneralRentPrice pdGeneralRentPrice;
	private PDGeneralReplacementPrice pdGeneralReplacementPrice;
	private PDGeneralSalesPrice pdGeneralSalesPrice;

	private PDGeneralInsurancePrice pdGeneralInsurancePrice;
	private PDGeneralBgProtectionPrice pdGeneralBgProtectionPrice;

	private PDGeneralWashDiscount pdGeneralWashDiscount;
	private PDGeneralRentDiscount pdGeneralRentDiscount;

	private PDPLPCBudgetProtection pdPLPCBudgetProtection;
	
	private PDProductGroup pdProductGroup;
	private PDSizeBillGroupPerProdGroup pdSizeBillGroupPerProdGroup;

	private PDContractEmbTempPrice pdContractEmbTempPrice;
	private PDContractEmbTempLinePrice pdContractEmbTempLinePrice;

	private PDGeneralSpecialChargePrice pdGeneralSpecialChargePrice;

	private boolean hasChargeSpecialSize;
	private String previousPlantCodeForChargeSpecialSize = null;

	protected ProductService productService;

	private PDContractComponentGrmCharges pdContractComponentGrmCharges;
	private PDContractPriceList pdContractPriceList;
	private PDGeneralEmblemPrice pdGeneralEmblemPrice;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@PostConstruct
	public void postConstruct() {
		this.session = ServerSessionMgr.getCurrentSession();
		resServer = ABSResourceBundle.getBundle("ServerMessages_Res", session.getLocale());
		resPrice = ABSResourceBundle.getBundle("PriceUpdateMessages_Res", session.getLocale());
	}

	public void setPlantProcess(PlantProcess plantProcess) {
		this.plantProcess = plantProcess;
	}

	public boolean hasChargeSpecialSize() {
		String plantCode = (plantProcess == null) ? 
				getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode();
				// The cached module flag is reused only while the plant code matches the one last
				// looked up; a null plant code always forces a fresh lookup.
				if(plantCode != null && plantCode.equals(previousPlantCodeForChargeSpecialSize))
					return hasChargeSpecialSize;
				hasChargeSpecialSize = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.CHARGESPECIALSIZE);
				previousPlantCodeForChargeSpecialSize = plantCode;
				return hasChargeSpecialSize;
	}

	/**
	 * Returns 0 when the setting cannot be read; the failure is only logged.
	 */
	private int getSSSizeSpecialChargeOptions() {
		Plant plant = (plantProcess == null) ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant();
		try {
			return systemSettingsAndModulesMgr.getIntSettingValue(plant, "SIZESPECIALCHARGEOPTIONS");
		} catch (Exception ex) {								  
			ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
		}
		return 0;
	}

	private boolean hasUnderUse() {
		String plantCode = (plantProcess == null) ? 
				getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode();
				// Same per-plant cache as hasChargeSpecialSize, kept in separate fields so the two
				// module flags never mix.
				if(plantCode != null && plantCode.equals(previousPlantCode))
					return hasUnderUse;
				hasUnderUse = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.UNDERUSE);
				previousPlantCode = plantCode;
				return hasUnderUse;
	}

	private boolean hasSsCogEnabled() {
		// Cached once per helper instance, not per plant: after the first read the value is reused
		// even if plantProcess later points to another plant. A failure inside the inner try still
		// marks it as read, with ssCogEnabled keeping its previous value.
		if(ssCogEnabledRead) 
			return ssCogEnabled;
		try {
			Plant plant = (plantProcess == null) ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant();
			try {

				boolean s1 = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "CHARGEWASHCOGCHG/WEEK");

				// COG is enabled only when the boolean setting is true and the int setting equals
				// exactly 2; any other value, including a failed read, leaves it off.
				boolean s2 = systemSettingsAndModulesMgr.getIntSettingValue(plant, "CHANGESWEEKRELATEDTOMAX") == 2;

				ssCogEnabled = s1 && s2;

			} catch (Exception ex) {								  
				ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
			}
			ssCogEnabledRead = true;

		} catch(Exception ex) {
			ssCogEnabled = false;
			ssCogEnabledRead = false;
		}
		return ssCogEnabled;
	}

	protected String getSSCogPriceTableCode() {
		// Without a business unit or plant process there is no plant to read from, so an empty
		// table code is returned instead of failing on a null plant.
		if(this.session.getCurrentBusinessUnit() == null && plantProcess == null)
			return ""; 
		Plant plant = (plantProcess == null) ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant();
		try {
			return systemSettingsAndModulesMgr.getStringSettingValue(plant, "COGPRICETABLECODE");
		} catch (Exception ex) {								  
			ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices") + " COGPRICETABLECODE");
		}
		return "";
	}

	protected boolean getSSCogSelectSizeFM() {
		// Same guard as getSSCogPriceTableCode; no plant means the option counts as off.
		if(this.getSession().getCurrentBusinessUnit() == null && plantProcess == null)
			return false; 
		Plant plant = (plantProcess == null) ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant();
		try {
			return systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "COGSELECTSIZEFM");
		} catch (Exception ex) {								  
			ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices") + " COGSELECTSIZEFM");
		}
		return false;
	}	

	/**
	 * Only price type 4 is supported here; any other type returns null without querying. po must
	 * be a ProductListPerCustomer, or the cast fails.
	 */
	public GenericPrice findPriceWithVolume(int priceType, PersistentObject po, Date date, int qty) throws ServerArchipelException {
		if (priceType != 4) 
			return null;

		Customer customer = new Customer(((ProductListPerCustomer) po).getCustomerID());
		List<PriceListPerCustomer> priceLists = getAllActivePriceLists(customer, priceType, date, PriceListPerCustomer.class);
		if (priceLists == null || priceLists.isEmpty())
			return null;
		// Price lists are tried in the order returned, and the first list that yields a price
		// wins; its priority is copied onto the result.
		Iterator<PriceListPerCustomer> it = priceLists.iterator();

		while (it.hasNext()) {
			PriceListPerCustomer priceListPerCustomer = it.next();
			GenericPrice price = null;
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				price = findCustomerSalesPriceWithVolume((ProductListPerCustomer) po, date, qty);
			} else {
				price = findGeneralSalesPriceWithVolume(priceListPerCustomer.getGeneralPriceList(), (ProductListPerCustomer) po, date, qty);
			}
			if (price != null) {
				price.setPriority(priceListPerCustomer.getPriority());
				return price;
			}

		}

		return null;
	}

	/**
	 * Works out the customer from the concrete type of po, which has to match priceType, because
	 * each branch casts without checking. Emblem and contract cases return directly and never
	 * reach the generic price-list lookup.
	 */
	public GenericPrice findPrice(int priceType, PersistentObject po, Date date, boolean exactMatchPLPC) throws ServerArchipelException {
		if(!isPriceApplicable(priceType, po))
			return null;

		Customer customer = null;
		// Determine the customer for the specific price
		if(priceType == 5)
			customer = ((WeighingCategoryPerCustomer) po).getCustomer();

		else if(priceType == 10)
			customer =  ((CustomerSpecialCharge) po).getCustomer();
		
		else if(priceType == 7) { 
			// Contract emblem lines with a product are priced from the general price lists tied to
			// the contract; without a product, the contract line price table is used.
			if(po instanceof ContractEmbTempLine) {
				if(((ContractEmbTempLine) po).getProduct() != null) {
					long contractID = ((ContractEmbTempLine) po).getContractEmbTemp().getContractID(); 
					ArrayList<GeneralPriceList> generalpriceLists  = pdGeneralPriceList.getAllGeneralPriceListForCombo(contractID, 7);

					// The first general price list that gives a price wins; if none does, null is
					// returned rather than falling back to the contract line price.
					for(GeneralPriceList generalpriceList : generalpriceLists) {
						GenericPrice price = findGeneralPrice(priceType, generalpriceList, po, date, true,  false);
						if(price != null) 
							return price;
					}
					return null;

				} else
					return  findContractEmblemTemplateLinePrice ((ContractEmbTempLine) po, date);
			} else {
				// A customer emblem line without a product is priced from the emblem tables; with
				// a product it falls through to the customer's active price lists.
				customer = ((EmblemTemplateLine) po).getEmblemTemplate().getCustomer();	
				if(((EmblemTemplateLine) po).getProduct() == null) return (GenericPrice) findCustomerEmblemPrice((EmblemTemplateLine) po, date);
			}
		}
		else if(priceType == 8) {
			if(po instanceof ContractEmbTemp)
				return  findContractEmblemTemplatePrice ((ContractEmbTemp) po, date);
			
			customer =  ((EmblemTemplate) po).getCustomer();
			return  (GenericPrice) findCustomerEmblemTemplatePrice ((EmblemTemplate) po, date);
		} 

		else if( priceType ==  4  && po instanceof EmblemTemplateLine) {
			// Contract lines under type 4 use only the first general price list of the contract.
			// If there are none, customer stays null and the method returns null.
			if(po instanceof ContractEmbTempLine) {
				long contractID = ((ContractEmbTempLine) po).getContractEmbTemp().getContractID();
				ArrayList<GeneralPriceList> generalpriceLists  = pdGeneralPriceList.getAllGeneralPriceListForCombo(contractID, 4);

				if(generalpriceLists != null && !generalpriceLists.isEmpty())
					return findGeneralPrice(priceType, generalpriceLists.get(0), po, date, true,  false);
			}  else
				customer = ((EmblemTemplateLine) po).getEmblemTemplate().getCustomer();	
		}
		
		
		else if(priceType == 106)
			customer =  ((ResidentialRent) po).getCustomer();
		else if(po instanceof ProductListPerCustomer)
			customer = new Customer(((ProductListPerCustomer) po).getCustomerID());
		else if(po instanceof CustomerProdSizeFM)
			customer = ((CustomerProdSizeFM) po).getCustomer();
		// Any combination not mapped above leaves the customer unset and yields no price.
		if(customer == null) return null;

		// Types 104 and 106 search the customer's type-2 price lists and 105 the type-1 lists, but
		// they pass their own type on to the per-list lookup.
		if(priceType == 104 && po instanceof ProductListPerCustomer) {
			List<PriceListPerCustomer> priceLists = getAllActivePriceLists(customer, 2, date, PriceListPerCustomer.class);
			return findPriceForPriceLists(priceType, priceLists, po, date, exactMatchPLPC);
		} else if(priceType == 105 && po instanceof ProductListPerCustomer) {
			List<PriceListPerCustomer> priceLists = getAllActivePriceLists(customer, 1, date, PriceListPerCustomer.class);
			return findPriceForPriceLists(priceType, priceLists,  po, date, exactMatchPLPC);
		} else if (priceType == 106 && po instanceof ResidentialRent) {
			List<PriceListPerCustomer> priceLists = getAllActivePriceLists(customer, 2, date, PriceListPerCustomer.class);
			return findPriceForPriceLists(priceType, priceLists, po, date, exactMatchPLPC);
		} else if(priceType == 108) {
			customer = ((ProductListPerCustomer) po).getCustomer();
			return findCustomerMinResValueAmount ((ProductListPerCustomer) po, date, true);
		} 
		List<PriceListPerCustomer> priceLists = getAllActivePriceLists(customer, priceType, date, PriceListPerCustomer.class);
		return findPriceForPriceLists(priceType, priceLists, po, date, exactMatchPLPC);
	}

	/**
	 * Returns the newest line price whose start date falls on or before the given date, or null if
	 * there is none or the query fails.
	 */
	private GenericPrice findContractEmblemTemplateLinePrice(ContractEmbTempLine contractEmbTempLine, Date date) throws ServerArchipelException{
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			// The helper returns null after handling its own error, so null here means failure,
			// not an empty result.
			stmt = selectContractEmblemTemplatePrice(contractEmbTempLine, date);
			if(stmt == null)
				return null;

			// Ordering by STARTDATE descending makes the first row the one in force on the given
			// date.
			rs = stmt.executeQuery();

			if(!rs.next())
				return null;

			ContractEmbTempLinePrice po = new ContractEmbTempLinePrice(rs.getLong(1));
			po.setPrice(rs.getDouble(2));
			po.setStartDate(rs.getDate(3));
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));

			po.setContractEmbTempLine(contractEmbTempLine);

			return  po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			// Closes the statement built by the helper; the connection belongs to the transaction
			// and is left open.
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * trunc drops the time of day so a price starting later on the same date still counts. The
	 * caller owns the returned statement and has to close it.
	 */
	private PreparedStatement selectContractEmblemTemplatePrice(ContractEmbTempLine contractEmbTempLine, Date date) throws ServerArchipelException{
		PreparedStatement stmt = null;	
		Connection con = Transaction.getConnection();
		try {
			String sqlStatement = "select CONTRACTEMBTEMPLINEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
					" from CONTRACTEMBTEMPLINEPRICE where CONTRACTEMBTEMPLINE_ID = ? " +
					"  and trunc(STARTDATE) <= ? order by STARTDATE desc";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractEmbTempLine.getID());
			stmt.setDate(2, date);

			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// The statement is closed here only on failure; on success, closing is left to the
			// caller.
			DbUtils.close(stmt);
			return null;
		}
	}

	/**
	 * Same newest-on-or-before-date rule as the line variant, applied to the template price table.
	 */
	private GenericPrice findContractEmblemTemplatePrice(ContractEmbTemp contractEmbTemp, Date date) throws ServerArchipelException{
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = selectContractEmblemTemplatePrice(contractEmbTemp, date);
			if(stmt == null)
				return null;

			rs = stmt.executeQuery();

			if(!rs.next())
				return null;

			ContractEmbTempPrice po = new ContractEmbTempPrice(rs.getLong(1));
			po.setPrice(rs.getDouble(2));
			po.setStartDate(rs.getDate(3));
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));

			po.setContractEmbTemp(contractEmbTemp);

			return  po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Overload of the line version for whole templates; the same ownership rule applies to the
	 * returned statement.
	 */
	private PreparedStatement selectContractEmblemTemplatePrice(ContractEmbTemp contractEmbTemp, Date date) throws ServerArchipelException{
		PreparedStatement stmt = null;	
		Connection con = Transaction.getConnection();
		try {
			String sqlStatement = "select CONTRACTEMBTEMPPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP \r\n" + 
					"from CONTRACTEMBTEMPPRICE  \n" + 
					"where CONTRACTEMBTEMP_ID = ? \n" + 
					"and trunc(STARTDATE) <= ? \n" + 
					"order by STARTDATE desc";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractEmbTemp.getID());
			stmt.setDate(2, date);

			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			DbUtils.close(stmt);
			return null;
		}
	}


	@SuppressWarnings("rawtypes")
	public ArrayList findAllPrices(int priceType, ArrayList priceLists, PersistentObject po, Date date, Date endDate, boolean findAllOfThem) throws ServerArchipelException {
		if(priceLists == null || priceLists.isEmpty())
			return null;
		if(!isPriceApplicable(priceType, po))
			return null;
		Iterator it = priceLists.iterator();
		GenericPrice p = null;
		ArrayList allPricesForAllPriceLists = null;
		while(it.hasNext()) {
			PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer) it.next();
			ArrayList price = null;
			if(priceListPerCustomer.getGeneralPriceList() == null) {
				price = findAllCustomerPrices(priceType, po, date, true, endDate);
			} else {
				price = findAllGeneralPrices(priceType, priceListPerCustomer.getGeneralPriceList(), po, date, endDate, true, false);
			}
			if(price == null || price.isEmpty())
				continue;
			if(allPricesForAllPriceLists == null)
				allPricesForAllPriceLists = new ArrayList();
			// Each price takes the list's priority, and the list's inactive date as its end date,
			// so callers can tell which list it came from and how long it applies.
			Iterator itp = price.iterator();
			while(itp.hasNext()) {
				p = (GenericPrice) itp.next();
				p.setPriority(priceListPerCustomer.getPriority());
				p.setEndDate(priceListPerCustomer.getDateInactive());
			}

			if(!findAllOfThem)
				return price;

			allPricesForAllPriceLists.addAll(price);
		}
		if(findAllOfThem)
			return allPricesForAllPriceLists;
		else
			return null;
	}

	/**
	 * Lists are assumed to be in precedence order; a list with no general price list means the
	 * customer's own prices. The first hit wins.
	 */
	public GenericPrice findPriceForPriceLists(int priceType, List<PriceListPerCustomer> priceLists, PersistentObject po, Date date, boolean exactMatchPLPC) throws ServerArchipelException {
		if(priceLists == null || priceLists.isEmpty())
			return null;
		if(!isPriceApplicable(priceType, po))
			return null;

		Iterator<PriceListPerCustomer> it = priceLists.iterator();

		while(it.hasNext()) {
			PriceListPerCustomer priceListPerCustomer = it.next();
			GenericPrice price = null;
			if(priceListPerCustomer.getGeneralPriceList() == null) {
				price = findCustomerPrice(priceType, po, date, exactMatchPLPC,true, false);
			} else {
				price = findGeneralPrice(priceType, priceListPerCustomer.getGeneralPriceList(), po, date, true, false);
			}
			if(price != null) {
				price.setPriority(priceListPerCustomer.getPriority());
				return price;
			}

		}

		return null;

	}

    public GenericPrice findFuturePrice(int priceType, List<PriceListPerCustomer> priceLists, PersistentObject po, Date dateNext, boolean exactMatchPLPC, Date date) 
            throws ServerArchipelException
    {
        // With no current date, the next-date search requires an exact start date match.
        boolean exactMatchStartDate = (date==null);
                
        // Price lists are tried in list order and the first one that yields a price wins, so
        // callers must pass them sorted by the priority they want.
        if((priceLists == null) || (priceLists.isEmpty())) return null;
                
        if(!isPriceApplicable(priceType, po)){
            return null;
        }
        
        Iterator<PriceListPerCustomer> it = priceLists.iterator();
        while(it.hasNext()){
            PriceListPerCustomer priceListPerCustomer = it.next();
            GenericPrice price = null;
            // A list without a general price list stands for the customer's own prices.
            if(priceListPerCustomer.getGeneralPriceList() == null){
                if(date!=null){
                    // The current date is tried first, searching prices in effect at that date;
                    // dateNext is tried only if that finds nothing.
                    price = findCustomerPrice(priceType, po, date, exactMatchPLPC, true, false);
                }
                
                if(price==null) {
                    price = findCustomerPrice(priceType, po, dateNext, exactMatchPLPC, false, exactMatchStartDate);
                }
            }else{
                if(date!=null){
                    price = findGeneralPrice(priceType, priceListPerCustomer.getGeneralPriceList(), po, date, true, false);
                }
                
                if(price == null){
                    price = findGeneralPrice(priceType, priceListPerCustomer.getGeneralPriceList(), po, dateNext, false, exactMatchStartDate);
                }
            }
            if(price != null){
                // The price takes the priority of the price list it came from, so callers can tell
                // which list supplied it.
                price.setPriority(priceListPerCustomer.getPriority());
                return price;
            }
        }
        
        return null;
    }
    
    public GenericRepairPrice findRepairPrice(List<PriceListPerCustomer> priceLists, RepairType repairType, Customer customer, Date date) 
            throws ServerArchipelException
    {
        if((priceLists == null) || (priceLists.isEmpty())) return null;
        
        Iterator<PriceListPerCustomer> it = priceLists.iterator();
        while(it.hasNext()){
            PriceListPerCustomer priceListPerCustomer = it.next();

            GenericRepairPrice price = null;        	
            // A list without a general price list stands for the customer's own repair prices.
            if(priceListPerCustomer.getGeneralPriceList() == null)
                price = findCustomerRepairPrice(repairType, customer, date);
            else
                price = findGeneralRepairPrice(priceListPerCustomer.getGeneralPriceList(), repairType, date);
            
            if(price != null){
                price.setPriority(priceListPerCustomer.getPriority());
                return price;
            }
        }
        
        return null;
    }
    
    /**
     * Searches the Changes Per Week Prices of the product in the price lists
     * attached to the customer and active at the date.
     */
    public ArrayList findChangesPerWeekPrices(ProductListPerCustomer po, Date date, boolean checkFreq, boolean matchExactCustomerFrequency) throws ServerArchipelException
    {
        if(!isPriceApplicable(2, po)){
            return null;
        }
        Customer customer = new Customer(po.getCustomerID());
        // Price type 2 selects the changes-per-week rent prices for the checks and the price list
        // lookup.
        List<PriceListPerCustomer> priceLists = getAllActivePriceLists(customer, 2, date, PriceListPerCustomer.class);
        return findChangesPerWeekPricesForPriceLists(priceLists, po, date, checkFreq, matchExactCustomerFrequency);
    }
    
    public GenericRentPrice findChangesPerWeekPrice(int typeOfRent, 
                                                    int noOfChanges, 
                                                    long customerID, 
                                                    long productID, 
                                                    long sizeDefinitionID, 
                                                    long finishingMethodID, 
                                                    Date date, 
                                                    boolean findBestFitPriceForGivenNoOfChanges, 
                                                    boolean sSettingSetPricePerChange,
                                                    boolean fromWearerInv) 
    throws ServerArchipelException {
        // This lookup never requires an exact start date match.
        boolean exactMatchStartDate = false;
        GenericRentPrice previousPrice = null;
        List<PriceListPerCustomer> priceLists = getAllActivePriceLists(new Customer(customerID), 2, date, PriceListPerCustomer.class);

        // Returns null when the customer has no active price lists.
        if((priceLists == null) || (priceLists.isEmpty())) return previousPrice;

        for(PriceListPerCustomer priceListPerCustomer : priceLists){
            GenericRentPrice price = null;

            if(priceListPerCustomer.getGeneralPriceList() == null){
                DTOCustomerChangesPerWeekPriceBySizeBillingGroupParameter dtoParameter = new DTOCustomerChangesPerWeekPriceBySizeBillingGroupParameter();
                dtoParameter.setTypeOfRent(typeOfRent);
                dtoParameter.setNoOfChanges(noOfChanges);
                dtoParameter.setCustomerID(customerID);
                dtoParameter.setProductID(productID);
                dtoParameter.setSizeDefinitionID(sizeDefinitionID);
                dtoParameter.setFinishingMethodID(finishingMethodID);
                dtoParameter.setDate(date);
                dtoParameter.setUseSysSettingSetPricePerChange(sSettingSetPricePerChange && isSetPricePerChange());
                // The customer search starts without best fit;
                // calculateChangePerWeekPriceWithSSChangesPerWeekPricing may switch it on for a
                // second attempt.
                dtoParameter.setFindBestFitPriceForGivenNoOfChanges(false);
                dtoParameter.setSearchPriorTo(true);
                dtoParameter.setOrderStartDateDesc(true);
                dtoParameter.setExactMatchStartDate(exactMatchStartDate);
                dtoParameter.setSearchAny(true);
                
                price = calculateChangePerWeekPriceWithSSChangesPerWeekPricing(fromWearerInv, dtoParameter);
            }
            else {
                DTOGeneralChangesPerWeekRentPriceBySizeBillingGroupParameter dtoGeneralParam = new DTOGeneralChangesPerWeekRentPriceBySizeBillingGroupParameter();
                dtoGeneralParam.setTypeOfRent(typeOfRent);
                dtoGeneralParam.setNoOfChanges(noOfChanges);
                dtoGeneralParam.setPriceList(priceListPerCustomer.getGeneralPriceList());
                dtoGeneralParam.setProductID(productID);
                dtoGeneralParam.setSizeDefinitionID(sizeDefinitionID);
                dtoGeneralParam.setFinishingMethodID(finishingMethodID);
                dtoGeneralParam.setDate(date);
                dtoGeneralParam.setOrderStartDateDesc(true);
                dtoGeneralParam.setUseSysSettingSetPricePerChange(sSettingSetPricePerChange && isSetPricePerChange());
                dtoGeneralParam.setExactMatchStartDate(exactMatchStartDate);
                // For general price lists, best fit is requested only when the
                // CHANGESPERWEEKPRICING setting is 0.
                dtoGeneralParam.setFindBestFitPriceForGivenNoOfChanges(getSSChangesPerWeekPricing() == 0);
                
                price = calculateGeneralChangesPerWeekRentPrice(customerID, dtoGeneralParam);
            }

            if(!findBestFitPriceForGivenNoOfChanges){
                if(price != null){
                    price.setPriority(priceListPerCustomer.getPriority());
                    return price;
                }
            } else {
                if(price != null){
                    // A price whose changes per week equals the requested count, or is -1, is
                    // taken at once; otherwise the price with the highest changes per week seen so
                    // far is kept as the fallback.
                    if((price.getChangesPerWeek() == noOfChanges) || (price.getChangesPerWeek() == -1)) {
                        price.setPriority(priceListPerCustomer.getPriority());
                        return price;
                    } 
                    else if(previousPrice == null || (price.getChangesPerWeek() > previousPrice.getChangesPerWeek())){
                        previousPrice = price;
                    }
                }
            }
        }

        // Without best-fit search, reaching here means no price list yielded a price; with it, the
        // highest partial match is returned, or null if none was found.
        return findBestFitPriceForGivenNoOfChanges ? previousPrice : null;
    }
    /**
     * Find Changes Per Week Price considering the setting ChangesPerWeekPricing.
     * 1. Find the customer Changes Per Week Price with the given parameters.
     * 2. If the price was not found, the type of rent is changes per week and the setting
     * ChangesPerWeekPricing is 0 (normal), then, when the call comes from wearer invoicing
     * or the product size is the size star, search the price again.
     */
    private GenericRentPrice calculateChangePerWeekPriceWithSSChangesPerWeekPricing(boolean fromWearerInv, DTOCustomerChangesPerWeekPriceBySizeBillingGroupParameter dtoParameter) throws ServerArchipelException {
        GenericRentPrice price = calculateCustomerChangesPerWeekRentPrice(dtoParameter);
        // The retry happens only for type of rent 2 with the setting at 0, and only from wearer
        // invoicing or for the size star; in every other case the first result, possibly null, is
        // returned.
        if(price == null && dtoParameter.getTypeOfRent() == 2 && getSSChangesPerWeekPricing() == 0) {
        	if(fromWearerInv || dtoParameter.getSizeDefinitionID() == pdSizeDefinition.getSizeStarID()){
	        	if(!fromWearerInv) {
	            // called from allocate-Changes per week popup for the size star:
	            // search the best fit price for the given no of changes
	        		dtoParameter.setFindBestFitPriceForGivenNoOfChanges(true);
	        	}
	        
	        	price = calculateCustomerChangesPerWeekRentPrice(dtoParameter);
        	}
        }
        return price;
    }
    
    private int getSSChangesPerWeekPricing() {
        int changesPerWeekPricing = 0;
        try {
            // Any failure reading the setting, including a missing session or business unit, falls
            // back to 0, which the callers treat as the normal pricing mode that allows best-fit
            // retries.
            changesPerWeekPricing = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "CHANGESPERWEEKPRICING");
        } catch (Exception e) {
            changesPerWeekPricing = 0;
        }
        return changesPerWeekPricing;
    }
    
    //-------------------------------------------
    // Input : typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID
    // finishingMethodID, dateNext, priceLists, date
    // -------------------------------------------
    public GenericRentPrice findChangesPerWeekFuturePrice(int typeOfRent, 
            int noOfChanges, 
            long customerID, 
            long productID, 
            long sizeDefinitionID, 
            long finishingMethodID, 
            Date dateNext, 
            List<PriceListPerCustomer> priceLists, 
            Date date ) 
    throws ServerArchipelException {
        Iterator<PriceListPerCustomer> it = priceLists.iterator();
        // A null date means there is no current-date lookup, so the next-date lookup is made to
        // match the start date exactly.
        boolean exactMatchStartDate = (date==null);
        int changesPerWeekPricing = 0;
        try {
            changesPerWeekPricing = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "CHANGESPERWEEKPRICING");
        } catch (Exception e) {
            changesPerWeekPricing = 0;
        }

        while(it.hasNext()){
            PriceListPerCustomer priceListPerCustomer = it.next();

            GenericRentPrice price = null;

            if(priceListPerCustomer.getGeneralPriceList() == null) {
                DTOCustomerChangesPerWeekPriceBySizeBillingGroupParameter dtoParameter = new DTOCustomerChangesPerWeekPriceBySizeBillingGroupParameter();
                dtoParameter.setTypeOfRent(typeOfRent);
                dtoParameter.setNoOfChanges(noOfChanges);
                dtoParameter.setCustomerID(customerID);
                dtoParameter.setProductID(productID);
                dtoParameter.setSizeDefinitionID(sizeDefinitionID);
                dtoParameter.setFinishingMethodID(finishingMethodID);
                dtoParameter.setDate(date);
                dtoParameter.setFindBestFitPriceForGivenNoOfChanges(false);
                dtoParameter.setUseSysSettingSetPricePerChange(false);
                dtoParameter.setSearchPriorTo(true);
                dtoParameter.setOrderStartDateDesc(true);
                dtoParameter.setExactMatchStartDate(false);
                dtoParameter.setSearchAny(true);
                
                // The current date is tried first; the next date is used only when no price is
                // active at the current date or no current date was given.
                if(date!=null){
                    price = calculateCustomerChangesPerWeekRentPrice(dtoParameter);
                }
                
                if(price==null) {
                    dtoParameter.setDate(dateNext);
                    // The second attempt orders start dates ascending, so the earliest price from
                    // dateNext onward is preferred.
                    dtoParameter.setFindBestFitPriceForGivenNoOfChanges(changesPerWeekPricing == 0);
                    dtoParameter.setOrderStartDateDesc(false);
                    // For customer prices the exact start date match is kept only for type of rent
                    // 4; other types accept any later start.
                    dtoParameter.setExactMatchStartDate(exactMatchStartDate && typeOfRent==4);
                    
                    price = calculateCustomerChangesPerWeekRentPrice(dtoParameter);
                }
            } else {
                DTOGeneralChangesPerWeekRentPriceBySizeBillingGroupParameter dtoGeneralParam = new DTOGeneralChangesPerWeekRentPriceBySizeBillingGroupParameter();
                dtoGeneralParam.setTypeOfRent(typeOfRent);
                dtoGeneralParam.setNoOfChanges(noOfChanges);
                dtoGeneralParam.setPriceList(priceListPerCustomer.getGeneralPriceList());
                dtoGeneralParam.setProductID(productID);
                dtoGeneralParam.setSizeDefinitionID(sizeDefinitionID);
                dtoGeneralParam.setFinishingMethodID(finishingMethodID);
                dtoGeneralParam.setDate(date);
                dtoGeneralParam.setOrderStartDateDesc(true);
                dtoGeneralParam.setFindBestFitPriceForGivenNoOfChanges(false);
                dtoGeneralParam.setUseSysSettingSetPricePerChange(false);
                dtoGeneralParam.setExactMatchStartDate(exactMatchStartDate);
                
                if(date!=null){
                    price = calculateGeneralChangesPerWeekRentPrice(customerID, dtoGeneralParam);
                }
                
                if(price==null){
                    dtoGeneralParam.setDate(dateNext);
                    dtoGeneralParam.setExactMatchStartDate(exactMatchStartDate);
                    
                    price = calculateGeneralChangesPerWeekRentPrice(customerID, dtoGeneralParam);
                }
                
                // A third attempt, with best fit and ascending start dates, is made for general
                // price lists only when the setting is 0.
                if(price==null && changesPerWeekPricing==0){
                    dtoGeneralParam.setDate(dateNext);
                    dtoGeneralParam.setOrderStartDateDesc(false);
                    dtoGeneralParam.setFindBestFitPriceForGivenNoOfChanges(true);
                    dtoGeneralParam.setExactMatchStartDate(exactMatchStartDate);
                    
                    price = calculateGeneralChangesPerWeekRentPrice(customerID, dtoGeneralParam);
                }
            }

            if(price != null){
                price.setPriority(priceListPerCustomer.getPriority());
                return price;
            }
        }

        return null;
    }

    private GenericRentPrice calculateGeneralChangesPerWeekRentPrice(
            long customerID,
            DTOGeneralChangesPerWeekRentPriceBySizeBillingGroupParameter dtoGeneralParam
            ) throws ServerArchipelException {
        GenericRentPrice price;
        long sizeDefinitionID = dtoGeneralParam.getSizeDefinitionID();
        long finishingMethodID = dtoGeneralParam.getFinishingMethodID();

        // With special-size charging for this customer, the search tries the product size's
        // billing group, then the standard billing group, then no billing group (-1), and stops at
        // the first price found.
        if(hasChargeSpecialSize() && shouldChargeSpecialRentPrice(customerID)){
            long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(dtoGeneralParam.getProductID(), dtoGeneralParam.getSizeDefinitionID());
            long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
            
            dtoGeneralParam.setSizeBillingGroupID(sizeBillingGroupID);
            price = findGeneralChangesPerWeekRentPriceBySizeBillingGroup(dtoGeneralParam);
            
            if(price==null){
                // The standard group is retried only when it differs from the size's own group and
                // has a positive ID; -1 means no standard group exists.
                if(sizeBillingGroupID != standardSizeBillingGroupID && standardSizeBillingGroupID>0) {
                    dtoGeneralParam.setSizeBillingGroupID(standardSizeBillingGroupID);
                    // The size definition and finishing method are set again from the values saved
                    // before the first search, so each attempt starts from the caller's inputs
                    // even if the search changed them in the parameter.
                    dtoGeneralParam.setSizeDefinitionID(sizeDefinitionID);
                    dtoGeneralParam.setFinishingMethodID(finishingMethodID);
                    
                    price = findGeneralChangesPerWeekRentPriceBySizeBillingGroup(dtoGeneralParam);
                }
                if(price==null){
                    dtoGeneralParam.setSizeBillingGroupID(-1);
                    dtoGeneralParam.setSizeDefinitionID(sizeDefinitionID);
                    dtoGeneralParam.setFinishingMethodID(finishingMethodID);
                    
                    price = findGeneralChangesPerWeekRentPriceBySizeBillingGroup(dtoGeneralParam);
                }
            }
        } else {
            // Without special-size charging, the search first ignores billing groups and only then
            // tries the standard billing group, if one exists.
            dtoGeneralParam.setSizeBillingGroupID(-1);

            price = findGeneralChangesPerWeekRentPriceBySizeBillingGroup(dtoGeneralParam);

            if(price==null && (pdSizeBillingGroup.getStandardSizeBillingGroup() != null)){
                dtoGeneralParam.setSizeDefinitionID(sizeDefinitionID);
                dtoGeneralParam.setFinishingMethodID(finishingMethodID);
                dtoGeneralParam.setSizeBillingGroupID(pdSizeBillingGroup.getStandardSizeBillingGroup().getID());
                
                price = findGeneralChangesPerWeekRentPriceBySizeBillingGroup(dtoGeneralParam);
            }
        }
        return price;
    }
    public ArrayList findChangesPerWeekPriceByStartDate(int typeOfRent, 
                                                        int noOfChanges, 
                                                        long customerID, 
                                                        long productID, 
                                                        long sizeDefinitionID, 
                                                        long finishingMethodID, 
                                                        Date date, 
                                                        Date endDate, 
                                                        boolean useSysSettingSetPricePerChange) 
    throws ServerArchipelException {    	
        Customer customer = new Customer(customerID);

        // Active price lists are looked up at endDate, while date is passed to the per-list search
        // as the lower bound of start dates.
        List<PriceListPerCustomer> priceLists = getAllActivePriceLists(customer, 2, endDate, PriceListPerCustomer.class);

        if((priceLists == null) || (priceLists.isEmpty())){
            return null;
        }
        ArrayList allPrices = new ArrayList();
        
        ArrayList prices = null;
        Iterator itp;
        GenericRentPrice gp = null;
        for (PriceListPerCustomer priceListPerCustomer : priceLists) {
            if (priceListPerCustomer.getGeneralPriceList() == null) {
                DTOCustomerChangesPerWeekPriceBySizeBillingGroupParameter dtoParameter = new DTOCustomerChangesPerWeekPriceBySizeBillingGroupParameter();
                dtoParameter.setTypeOfRent(typeOfRent);
                dtoParameter.setNoOfChanges(noOfChanges);
                dtoParameter.setCustomerID(customerID);
                dtoParameter.setProductID(productID);
                dtoParameter.setSizeDefinitionID(sizeDefinitionID);
                dtoParameter.setFinishingMethodID(finishingMethodID);
                dtoParameter.setDate(endDate);
                dtoParameter.setUseSysSettingSetPricePerChange(useSysSettingSetPricePerChange && isSetPricePerChange());
                dtoParameter.setSearchPriorTo(true);
                // Customer prices are ordered by ascending start date here, while general prices
                // use descending order.
                dtoParameter.setOrderStartDateDesc(false);
                dtoParameter.setExactMatchStartDate(false);
                dtoParameter.setFindBestFitPriceForGivenNoOfChanges(false);
                dtoParameter.setSearchAny(true);
                
                prices = findAllCustomerChangesPerWeekWPriceByStartDate(dtoParameter, 
                                                                        date, 
                                                                        priceListPerCustomer.getPriority());
            } else {
                DTOGeneralChangesPerWeekRentPriceBySizeBillingGroupParameter dtoParameter = new DTOGeneralChangesPerWeekRentPriceBySizeBillingGroupParameter();
                dtoParameter.setTypeOfRent(typeOfRent);
                dtoParameter.setNoOfChanges(noOfChanges);
                dtoParameter.setPriceList(priceListPerCustomer.getGeneralPriceList());
                dtoParameter.setProductID(productID);
                dtoParameter.setSizeDefinitionID(sizeDefinitionID);
                dtoParameter.setFinishingMethodID(finishingMethodID);
                dtoParameter.setDate(endDate);
                dtoParameter.setUseSysSettingSetPricePerChange(useSysSettingSetPricePerChange && isSetPricePerChange());
                dtoParameter.setExactMatchStartDate(false);
                dtoParameter.setFindBestFitPriceForGivenNoOfChanges(false);
                dtoParameter.setOrderStartDateDesc(true);

                prices = findAllGeneralChangesPerWeekWPriceByStartDate(dtoParameter, 
                                                                       date, 
                                                                       priceListPerCustomer.getPriority(), 
                                                                       customerID);
            }
            
            // merge the prices
            if((prices != null) && (!prices.isEmpty())){
                itp = prices.iterator();
                while(itp.hasNext()){
                    gp = (GenericRentPrice)itp.next();
                    if(!allPrices.contains(gp)){
                        allPrices.add(gp);
                    }
                }            
            }
        }
                
        // Unlike the single-price lookups, this returns every matching price across all lists, and
        // null only when the customer has no active price list.
        return allPrices;        
    }
    private ArrayList findChangesPerWeekPricesForPriceLists(List<PriceListPerCustomer> priceLists, ProductListPerCustomer po, Date date, boolean checkFreq, boolean matchExactCustomerFrequency)
    throws ServerArchipelException {    	
        ArrayList result = new ArrayList();
        
        if((priceLists == null) || (priceLists.isEmpty())){
            return result;
        }
        
        // An empty list is returned, not null, when the price type is not applicable or the
        // product is billed neither per change, nor by rent price frequency, nor by
        // invoice-frequency-related rent price.
        if(!isPriceApplicable(2, po) || 
		!(po.isChangesPerWeek() || po.isRentPriceFrequency() || po.isInvoiceFreqRelatedRentPrice())){
            return result;
        }

        ArrayList crtResult;
        Iterator itGrp;
        GenericRentPrice grp;
        int customerInvoiceFreq;

        Iterator<PriceListPerCustomer> it = priceLists.iterator();

        while(it.hasNext()){
            PriceListPerCustomer priceListPerCustomer = it.next();

            if(priceListPerCustomer.getGeneralPriceList() == null){
                crtResult = calculateAllCustomerChangesPerWeekPrices(po, date, checkFreq, priceListPerCustomer);                    
            }
            else{
                customerInvoiceFreq = pdInvoiceFrequency.getInvoiceFrequencyForProduct(po.getCustomerID(), po.getProduct().getID(), true);
                // The exact customer frequency check is applied only when the caller asks for it
                // and the general price list actually holds a price for the customer's invoice
                // frequency.
                boolean checkExactCustomerFrequency = matchExactCustomerFrequency && existsExactCustomerFrequency(priceListPerCustomer.getGeneralPriceList(), po, date, matchExactCustomerFrequency, customerInvoiceFreq);
                crtResult = calculateAllGeneralChangesPerWeekPrices(po, date, priceListPerCustomer, customerInvoiceFreq, checkExactCustomerFrequency);
            }
            
            if((crtResult != null) && (!crtResult.isEmpty())){
                itGrp = crtResult.iterator();
                while(itGrp.hasNext()){
                    grp = (GenericRentPrice) itGrp.next();
                    // The frequency is compared when filtering duplicates only for customer price
                    // lists and only when checkFreq is set.
                    if(!isChangesPerWeekPriceFound(grp, result, (priceListPerCustomer.getGeneralPriceList() == null) && checkFreq)){
                        result.add(grp);
                    }
                }            
            }            
        }

        return result;
    }

	/*
	 * Looks up the general changes-per-week prices: first by the size billing group of the product size,
	 * then by the standard size billing group, then without a size billing group.
	 */
	private ArrayList calculateAllGeneralChangesPerWeekPrices(ProductListPerCustomer po, Date date, PriceListPerCustomer priceListPerCustomer, int customerInvoiceFreq, boolean checkExactCustomerFrequency)
		throws ServerArchipelException {
		// -1 turns off the invoice frequency filter; the customer's own frequency is passed
		// through only when an exact frequency match is asked for.
		int calculatedCustomerInvoiceFreq = checkExactCustomerFrequency ? customerInvoiceFreq : -1;
		ArrayList result;
		// With special size charging on for this customer, the search order is product size group,
		// then standard group, then no group. Otherwise it starts with no group and tries only the
		// standard group after that.
		if(hasChargeSpecialSize() && shouldChargeSpecialRentPrice(po.getCustomer().getID())){
			long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(po.getProduct().getID(), po.getSizeDefinition().getID());
			result = findGeneralChangesPerWeekRentPricesBySizeBillingGroupForPLPC(priceListPerCustomer.getGeneralPriceList(), po, date, priceListPerCustomer.getPriority(), calculatedCustomerInvoiceFreq, sizeBillingGroupID);
			long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1L;
			// Fall back to the standard size billing group only when one exists (ID above 0) and
			// it differs from the product size's own group, so the same lookup is not repeated.
			if(result.isEmpty() && standardSizeBillingGroupID > 0L && standardSizeBillingGroupID != sizeBillingGroupID)
				result = findGeneralChangesPerWeekRentPricesBySizeBillingGroupForPLPC(priceListPerCustomer.getGeneralPriceList(), po, date, priceListPerCustomer.getPriority(), calculatedCustomerInvoiceFreq, standardSizeBillingGroupID);
			// Last resort: search with -1, meaning no size billing group filter, so a price is
			// still found when neither the product size's group nor the standard group has one.
			if(result.isEmpty())
				result = findGeneralChangesPerWeekRentPricesBySizeBillingGroupForPLPC(priceListPerCustomer.getGeneralPriceList(), po, date, priceListPerCustomer.getPriority(), calculatedCustomerInvoiceFreq, -1L);
		} else {
			result = findGeneralChangesPerWeekRentPricesBySizeBillingGroupForPLPC(priceListPerCustomer.getGeneralPriceList(), po, date, priceListPerCustomer.getPriority(), calculatedCustomerInvoiceFreq, -1L);
			// In this branch the standard group is tried only after the ungrouped search comes
			// back empty, so an ungrouped price wins over a standard group price.
			if(result.isEmpty() && pdSizeBillingGroup.getStandardSizeBillingGroup() != null){
				long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup().getID();
				result = findGeneralChangesPerWeekRentPricesBySizeBillingGroupForPLPC(priceListPerCustomer.getGeneralPriceList(), po, date, priceListPerCustomer.getPriority(), calculatedCustomerInvoiceFreq, standardSizeBillingGroupID);
			}
		}
		return result;
	}

	/*
	 * Looks up the customer changes-per-week prices: first by the size billing group of the product size,
	 * then by the standard size billing group, then without a size billing group.
	 */
	private ArrayList calculateAllCustomerChangesPerWeekPrices(ProductListPerCustomer po, Date date, boolean checkFreq, PriceListPerCustomer priceListPerCustomer)
		throws ServerArchipelException {
		ArrayList result;
		if(hasChargeSpecialSize() && shouldChargeSpecialRentPrice(po.getCustomer().getID())){
			long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(po.getProduct().getID(), po.getSizeDefinition().getID());
			result = findCustomerChangesPerWeekPricesBySizeBillingGroupForPLPC(po, date, priceListPerCustomer.getPriority(), checkFreq, sizeBillingGroupID);
			long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1L;
			// Same order as the general lookup: try the standard group only if it exists and
			// differs from the group already searched.
			if(result.isEmpty() && standardSizeBillingGroupID > 0L && standardSizeBillingGroupID != sizeBillingGroupID)
				result = findCustomerChangesPerWeekPricesBySizeBillingGroupForPLPC(po, date, priceListPerCustomer.getPriority(), checkFreq, standardSizeBillingGroupID);
			if(result.isEmpty())
				result = findCustomerChangesPerWeekPricesBySizeBillingGroupForPLPC(po, date, priceListPerCustomer.getPriority(), checkFreq, -1L);
		} else {
			// Without special size charging, the ungrouped customer price is tried first and the
			// standard group is the only fallback.
			result = findCustomerChangesPerWeekPricesBySizeBillingGroupForPLPC(po, date, priceListPerCustomer.getPriority(), checkFreq, -1L);
			if(result.isEmpty() && pdSizeBillingGroup.getStandardSizeBillingGroup() != null){
				long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup().getID();
				result = findCustomerChangesPerWeekPricesBySizeBillingGroupForPLPC(po, date, priceListPerCustomer.getPriority(), checkFreq, standardSizeBillingGroupID);
			}
		}
		return result;
	}
	
	/**
	 * First it finds the price list for the date
	 */
	public GenericWashPrice findWashPrice(int priceType, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, long plpcID)
		throws ServerArchipelException {
		
		return findWashPrice(priceType, customerID, productID, sizeDefinitionID, finishingMethodID, date, false, plpcID);
	}
	
	/**
	 * Price lists come back from getAllActivePriceLists in the order they are walked here. The
	 * first list that gives a non-null price wins, and that price is stamped with the list's
	 * priority. Returns null when no active list exists or none has a price.
	 */
	public GenericWashPrice findWashPrice(int priceType, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean priceCOG, long plpcID)
		throws ServerArchipelException {
		Customer customer = new Customer(customerID);
		List<PriceListPerCustomer> priceLists = getAllActivePriceLists(customer, 1, date, PriceListPerCustomer.class);
		if(priceLists == null || priceLists.isEmpty())
			return null;
		Iterator<PriceListPerCustomer> it = priceLists.iterator();
		while(it.hasNext()){
			PriceListPerCustomer priceListPerCustomer = it.next();
			GenericWashPrice price = null;
			// A price list with no general price list holds customer-specific prices; otherwise
			// the linked general price list is searched.
			if (priceListPerCustomer.getGeneralPriceList() == null){
				price = findCustomerWashPrice(priceType, customerID, productID, sizeDefinitionID, finishingMethodID, date, true, true, priceCOG, plpcID);
			} else {
				price = findGeneralWashPrice(priceType, priceListPerCustomer.getGeneralPriceList(), productID, sizeDefinitionID, finishingMethodID, date);
			}
			if(price == null)
				continue;
			price.setPriority(priceListPerCustomer.getPriority());
			return price;
		}
		return null;
	}
	
	public ArrayList findWashPrices(ProductListPerCustomer po, Date date) throws ServerArchipelException {
		if(!isPriceApplicable(1, po))
			return null;
		Customer customer = new Customer(po.getCustomerID());
		List<PriceListPerCustomer> priceLists = getAllActivePriceLists(customer, 1, date, PriceListPerCustomer.class);
		
		return findWashPrices(priceLists, po, date);
	}
	
	/**
	 * Returns null, not an empty list, when there are no price lists, the wash price does not
	 * apply, or COG is off for this product line.
	 */
	public ArrayList findWashPrices(List<PriceListPerCustomer> priceLists, ProductListPerCustomer po, Date date) throws ServerArchipelException {
		if(priceLists == null || priceLists.isEmpty())
			return null;
		if(!isPriceApplicable(1, po))
			return null;
		if(!po.isCOGEnabled(hasSsCogEnabled()))
			return null;
		Iterator<PriceListPerCustomer> it = priceLists.iterator();
		ArrayList result = new ArrayList<GenericWashPrice>();
		while(it.hasNext()){
			PriceListPerCustomer priceListPerCustomer = it.next();
			// Each pass replaces result. A customer list's prices are not merged with earlier
			// ones, while a general list receives the current result to build on, so the order of
			// priceLists decides what is kept.
			if (priceListPerCustomer.getGeneralPriceList() == null){
				result = findCustomerWashPrices(po, date, priceListPerCustomer.getPriority());
			} else {
				result = findGeneralWashPrices(priceListPerCustomer.getGeneralPriceList(), po, date, priceListPerCustomer.getPriority(), result);
			}
		}
		return result;
	}

	/**
	 * Price type 9 lists are shared by insurance and image care. For customer lists, hasImageCare
	 * chooses between them. Every lookup retries with the special "star" size when the exact size
	 * finds nothing.
	 */
	public GenericPrice findInsurancePrice(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean hasImageCare)
		throws ServerArchipelException {

		Customer customer = new Customer(customerID);
		List<PriceListPerCustomer> priceLists = getAllActivePriceLists(customer, 9, date, PriceListPerCustomer.class);
		if(priceLists == null || priceLists.isEmpty())
			return null;
		Iterator<PriceListPerCustomer> it = priceLists.iterator();
		while(it.hasNext()){
			PriceListPerCustomer priceListPerCustomer = it.next();
			GenericPrice price = null;
			if (priceListPerCustomer.getGeneralPriceList() == null){
				if(hasImageCare){
					price = findImageCarePrice(customerID, productID, sizeDefinitionID, date);
					if(price == null)
						price = findImageCarePrice(customerID, productID, getSpecialSizeStarID(), date);
				} else {
					// Customer insurance prices are looked up only when that feature is on;
					// otherwise a customer list yields null and the next list is tried.
					if(hasCustomerInsurancePriceProduct()){
						price = findPLPCInsurancePrice(customerID, productID, sizeDefinitionID, finishingMethodID, date);
						if(price == null)
							price = findPLPCInsurancePrice(customerID, productID, getSpecialSizeStarID(), finishingMethodID, date);
					}
				}
			} else {
				price = findGeneralInsurancePrice(customerID, productID, sizeDefinitionID, finishingMethodID, date);
				if(price == null)
					price = findGeneralInsurancePrice(customerID, productID, getSpecialSizeStarID(), finishingMethodID, date);
			}
			if(price == null)
				continue;
			price.setPriority(priceListPerCustomer.getPriority());
			return price;
		}
		return null;
	}
	
	/**
	 * Uses the same type 9 price lists as insurance. Only general lists get the "star" size
	 * fallback; customer lists are searched by the exact size only.
	 */
	public GenericPrice findBudgetProtectionPrice(long customerID, long productID, long sizeDefinitionID, int priceComponent, Date date)
		throws ServerArchipelException {
		Customer customer = new Customer(customerID);
		List<PriceListPerCustomer> priceLists = getAllActivePriceLists(customer, 9, date, PriceListPerCustomer.class);
		if(priceLists == null || priceLists.isEmpty())
			return null;
		Iterator<PriceListPerCustomer> it = priceLists.iterator();
		while(it.hasNext()){
			PriceListPerCustomer priceListPerCustomer = it.next();
			GenericPrice price = null;
			if (priceListPerCustomer.getGeneralPriceList() == null){
				price = findCustomerBudgetProtectionPrice(customerID, productID, sizeDefinitionID, priceComponent, date);
			} else {
				price = findGeneralBudgetProtectionPrice(customerID, productID, sizeDefinitionID, priceComponent, date);
				if(price == null)
					price = findGeneralBudgetProtectionPrice(customerID, productID, getSpecialSizeStarID(), priceComponent, date);
			}
			if(price == null)
				continue;
			price.setPriority(priceListPerCustomer.getPriority());
			return price;
		}
		return null;
	}
	
	/**
	 * A failure reading the CHARGEWASHCHG/WEEK setting is only logged and the setting is treated
	 * as false, so price applicability is still decided.
	 */
	private boolean isPriceApplicable(int priceType, PersistentObject po){
		boolean ssChargeWashChgWeek = false;
		try{
			// Uses the plant of the injected plant process when there is one, otherwise the plant
			// of the current session's business unit.
			Plant plant = plantProcess == null?
				getSession().getCurrentBusinessUnit().getPlant(): plantProcess.getPlant();
			ssChargeWashChgWeek = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "CHARGEWASHCHG/WEEK");
		}catch(Exception ex){
    		ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
    	}
		// Weighing categories only ever take price type 5; every other type is refused before the
		// object is asked.
		if (po instanceof WeighingCategoryPerCustomer) {
			if (priceType != 5)
				return false;
			WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer) po;
			return wcpc.isPriceApplicable(priceType, hasUnderUse(), hasSsCogEnabled());
		} else if (po instanceof ProductListPerCustomer) {
			ProductListPerCustomer plpc = (ProductListPerCustomer) po;
			// Product lines count the wash-change-per-week setting as equal to COG enabled when
			// deciding whether a price applies.
			return plpc.isPriceApplicable(priceType, hasUnderUse(), hasSsCogEnabled() || ssChargeWashChgWeek);
		} else if (po instanceof EmblemTemplateLine) {
			EmblemTemplateLine etl = (EmblemTemplateLine) po;
			return etl.isPriceApplicable(priceType, hasUnderUse(), hasSsCogEnabled());
		} else if (po instanceof EmblemTemplate) {
			EmblemTemplate etl = (EmblemTemplate) po;
			return etl.isPriceApplicable(priceType, hasUnderUse(), hasSsCogEnabled());
		} else if (po instanceof CustomerProdSizeFM) {
			return priceType == 9;
		} else if (po instanceof CustomerSpecialCharge) {
			return priceType == 10;
		} else if (po instanceof ResidentialRent) {
			return priceType == 106;
		} else if (po instanceof IssueHistory) {
			return priceType == 12;
		} 
		return false;
	}

	private Session getSession(){
		return ServerSessionMgr.getCurrentSession();
	}
	
	/**
	 * The cast for each price type assumes po is the matching class, so a mismatched object causes
	 * a ClassCastException. Unlisted price types return null.
	 */
	public ArrayList findAllCustomerPrices(int priceType, PersistentObject po, Date date, boolean searchAny, Date endDate)
		throws ServerArchipelException {
		switch(priceType){
			case 1 :
				// For type 1, a product line with COG enabled but LOG disabled is priced with wash
				// price type 2 instead of 1.
				ProductListPerCustomer plpc = (ProductListPerCustomer) po;
				int priceType1 = 1;
				if(plpc.isCOGEnabled(hasSsCogEnabled()) && !plpc.isLOGEnabled())
					priceType1 = 2;					
				return findCustomerWashPriceDiscount((ProductListPerCustomer) po, date, true, true, searchAny, priceType1, endDate);
			case 2 : 
				return findAllCustomerRentPriceDiscount((ProductListPerCustomer) po, date, true, true, searchAny, endDate);
			case 3 : 
				return findAllCustomerReplacementSalesPrice((ProductListPerCustomer) po, date, true, true, searchAny, endDate);
			case 4 : 
				return findAllCustomerReplacementSalesPrice((ProductListPerCustomer) po, date, false, true, searchAny, endDate);
			case 5 : 
				return findCustomerWeightPriceDiscount((WeighingCategoryPerCustomer) po, date, true, endDate);
			case 7 : 
				return findCustomerEmblemPrice((EmblemTemplateLine) po, date, endDate);
			case 8 : 
				return findCustomerEmblemTemplatePrice((EmblemTemplate) po, date, endDate);
			case 9 : 
				return findCustomerImageCarePrice((ProductListPerCustomer) po, date, true, true, endDate);		
		}
		return null;
	}	

	public GenericPrice findCustomerPrice(int priceType, PersistentObject po, Date date, boolean exactMatchPLPC, boolean orderStartDateDesc, boolean exactMatchStartDate)
		throws ServerArchipelException {
		GenericPrice gp;
		long customerID;
		long productID;
		long sizeDefinitionID;
		long finishingMethodID;
		switch(priceType){
			case 1:
				ProductListPerCustomer plpc = (ProductListPerCustomer) po;
				int priceType1 = 1;
				// First try: type 2 only when COG is on and LOG is off. If that finds nothing,
				// retry with type 2 whenever COG is on, and with type 1 otherwise.
				if(plpc.isCOGEnabled(hasSsCogEnabled()) && !plpc.isLOGEnabled())
					priceType1 = 2;
				gp= (GenericPrice) findCustomerWashPriceDiscount((ProductListPerCustomer) po, date, true, true, true, priceType1, exactMatchPLPC);
				if(gp!= null)
					return gp;
				// When COG and LOG are both enabled, the second search differs from the first one
				// by switching from type 1 to type 2.
				if(plpc.isCOGEnabled(hasSsCogEnabled()))
					priceType1 = 2;
				else
					priceType1 = 1;
				return (GenericPrice) findCustomerWashPriceDiscount((ProductListPerCustomer) po, date, true, true, true, priceType1, exactMatchPLPC);
			case 2 : 
				return findCustomerRentPrice((ProductListPerCustomer) po, date, exactMatchPLPC, orderStartDateDesc, exactMatchStartDate);
			case 3 : 
				return findCustomerReplacementSalesPrice((ProductListPerCustomer) po, date, true, true, true);
			case 4 : 
				// Type 4 is also used for emblem lines. These are priced only when both product
				// and size are set, and return null otherwise.
				if(po instanceof ProductListPerCustomer)
					return findCustomerReplacementSalesPrice((ProductListPerCustomer) po, date, false, true, true);
				else {
					if (((EmblemTemplateLine)po).getProduct() != null && ((EmblemTemplateLine)po).getSizeDefinition() != null)
						return (GenericPrice) findCustomerEmblemSalesPrice((EmblemTemplateLine)po, date);
					else
						return null;
				}
			case 5 : 
				return (GenericPrice) findCustomerWeightPriceDiscount((WeighingCategoryPerCustomer) po, date, true);
			case 7 : 
				return (GenericPrice) findCustomerEmblemPrice((EmblemTemplateLine) po, date);
			case 8 : 
				return (GenericPrice) findCustomerEmblemTemplatePrice((EmblemTemplate) po, date);
			case 9 : 
				// With image care on, type 9 always means the image care price and insurance is
				// never looked up.
				if(hasImageCare())
					return findCustomerImageCarePrice((ProductListPerCustomer) po, date, true, true);

				if(po instanceof ProductListPerCustomer){
					// find the insurance price from the fields of the existing PLPC
					customerID = ((ProductListPerCustomer) po).getCustomer() != null ? ((ProductListPerCustomer) po).getCustomer().getID() : -1;
					productID = ((ProductListPerCustomer) po).getProduct() != null ? ((ProductListPerCustomer) po).getProduct().getID() : -1;
					sizeDefinitionID = ((ProductListPerCustomer) po).getSizeDefinition() != null ? ((ProductListPerCustomer) po).getSizeDefinition().getID() : -1;
					finishingMethodID = ((ProductListPerCustomer) po).getFinishingMethod() != null ? ((ProductListPerCustomer) po).getFinishingMethod().getID() : -1;

					// Without the customer insurance feature, a product line falls through to the
					// CustomerProdSizeFM check and then returns null.
					if(hasCustomerInsurancePriceProduct())
						return findPLPCInsurancePrice(customerID, productID, sizeDefinitionID, finishingMethodID, date);
				}
				if(po instanceof CustomerProdSizeFM){
					if(hasCustomerInsurancePriceProduct()){
						// Unlike the product line path, this path dereferences customer, product,
						// size and finishing method directly, so all four must be set.
						CustomerProdSizeFM customerProdSizeFM= (CustomerProdSizeFM) po;
						/*
						 * 1. 	Try to find insurance price
						 * 2.	if not successfull, try to find price for size with "star" 
						 */
						GenericPrice price = findPLPCInsurancePrice(customerProdSizeFM.getCustomer().getID(), customerProdSizeFM.getProduct().getID(), customerProdSizeFM.getSizeDefinition().getID(), customerProdSizeFM.getFinishingMethod().getID(), date);
						if(price==null)
							price = findPLPCInsurancePrice(customerProdSizeFM.getCustomer().getID(), customerProdSizeFM.getProduct().getID(), getSpecialSizeStarID(), customerProdSizeFM.getFinishingMethod().getID(), date);
						return price;
					}
				}
				return null;
			case 10 : 
				return findCustomerSpecialChargePrice((CustomerSpecialCharge) po, ((CustomerSpecialCharge)po).getCustomer(), date);
			// Price types 100, 105 and 1000 are fixed wash price types 2, 5 and 3, with no COG or
			// LOG logic.
			case 100 : 
				return (GenericPrice) findCustomerWashPriceDiscount((ProductListPerCustomer) po, date, true, true, true, 2, exactMatchPLPC);
			case 104 : 
				return findCustomerLoanPrice((ProductListPerCustomer) po, date);

			case 105 : 
				return (GenericPrice) findCustomerWashPriceDiscount((ProductListPerCustomer) po, date, true, true, true, 5, exactMatchPLPC);
			case 106:
				return findCustomerResidentialRentPrice((ResidentialRent) po, date);
			case 108:
				return findCustomerMinResValueAmount((ProductListPerCustomer) po, date, true);
			case 1000:
				return (GenericPrice) findCustomerWashPriceDiscount((ProductListPerCustomer) po, date, true, true, true, 3, exactMatchPLPC);
		}
		return null;
	}		

	/**
	 * Only types 1, 2 and 5 have discounts; any other type returns null.
	 */
	public GenericDiscount findCustomerDiscount(int priceType, PersistentObject po, Date date)
		throws ServerArchipelException {
		GenericDiscount gd;
		switch(priceType){
			case 1:
				gd = (GenericDiscount) findCustomerWashPriceDiscount((ProductListPerCustomer) po, date, false, 0);
				break;
			case 2 : 
				gd = (GenericDiscount) findCustomerRentPriceDiscount((ProductListPerCustomer) po, date, false,true,true,false,true, false);
				break;
			case 5 : 
				gd = (GenericDiscount) findCustomerWeightPriceDiscount((WeighingCategoryPerCustomer) po, date, false);
				break;
			default:
				gd = null;
		}
		return gd;
	}

    public ArrayList findAllGeneralPrices(int priceType, PersistentObject priceList, PersistentObject po, Date date, Date endDate, boolean price, boolean forContractProduct)
            throws ServerArchipelException {
        switch (priceType) {
            case 1: {
                ProductListPerCustomer plpc = (ProductListPerCustomer) po;
                ArrayList findGeneralWashPriceDiscount = findGeneralWashPriceDiscount(priceList, plpc, date, price, endDate, forContractProduct);
                // contract product prices: also add the prices found with charge-washes setting 3, then restore setting 1
                if (price && forContractProduct && plpc.getChargeWashesOnlyForCOG() == 1) {
                    // Setting 3 is set on the caller's object only for the second lookup; the
                    // value must go back to 1 afterwards, or later code reading this plpc would
                    // see 3. If the second lookup throws, setting 3 stays on the object.
                    plpc.setChargeWashesOnlyForCOG(3);
                    ArrayList findGeneralWashPriceDiscountForCog = findGeneralWashPriceDiscount(priceList, plpc, date, price, endDate, forContractProduct);
                    // The two result lists are merged into one. When the first lookup found
                    // nothing, a new list is created so the setting-3 results still come back.
                    if (findGeneralWashPriceDiscountForCog != null) {
                        if (findGeneralWashPriceDiscount == null) {
                            findGeneralWashPriceDiscount = new ArrayList();
                        }
                        findGeneralWashPriceDiscount.addAll(findGeneralWashPriceDiscountForCog);
                    }
                    plpc.setChargeWashesOnlyForCOG(1);
                }
                return findGeneralWashPriceDiscount;
            }
            case 2:
                return findGeneralRentPriceDiscount(priceList, (ProductListPerCustomer) po, date, price, endDate, forContractProduct);
            case 3:
                return findAllGeneralReplacementSalesPrice((GeneralPriceList) priceList, (ProductListPerCustomer) po, date, price, endDate, forContractProduct);
            case 4:
                // Case 4 shares the replacement/sales lookup with case 3 but always passes
                // price=false, whatever the caller supplied.
                return findAllGeneralReplacementSalesPrice((GeneralPriceList) priceList, (ProductListPerCustomer) po, date, false, endDate, forContractProduct);
            case 5:
                return findGeneralWeightPriceDiscount(priceList, (WeighingCategoryPerCustomer) po, date, price, endDate);
            case 7:
                return findGeneralEmblemPrice((GeneralPriceList) priceList, (EmblemTemplateLine) po, date, endDate);
            case 9:
                // Case 9 returns null when the list is null or po is of another type. It falls
                // through the break to the final return null.
                if (priceList != null) {
                    if (po instanceof ProductListPerCustomer) {
                        // A ProductListPerCustomer is converted to a CustomerProdSizeFM key with 0
                        // as the last argument, so both input types use the same insurance lookup.
                        CustomerProdSizeFM custProdFM = new CustomerProdSizeFM(((ProductListPerCustomer) po).getCustomer(),
                                ((ProductListPerCustomer) po).getProduct(),
                                ((ProductListPerCustomer) po).getSizeDefinition(),
                                ((ProductListPerCustomer) po).getFinishingMethod(), 0);
                        return findGeneralInsurancePriceForGPL((GeneralPriceList) priceList, custProdFM, date, endDate);
                    } else if (po instanceof CustomerProdSizeFM) {
                        return findGeneralInsurancePriceForGPL((GeneralPriceList) priceList, (CustomerProdSizeFM) po, date, endDate);
                    }
                }
                break;
        }
        return null;
    }

    public GenericPrice findGeneralPrice(int priceType, GeneralPriceList priceList, PersistentObject po, Date date, boolean orderStartDateDesc, boolean exactMatchStartDate)
            throws ServerArchipelException {
        switch (priceType) {
            case 1: {
                ProductListPerCustomer plpc = (ProductListPerCustomer) po;
                // washCOGPrice is an instance field read by the wash lookup. It is raised only for
                // the duration of the call and cleared afterwards, which relies on this
                // prototype-scoped helper not being shared between threads.
                if (plpc.isCOGEnabled(hasSsCogEnabled()) && !plpc.isLOGEnabled() && washCOGPriceSeparate) {
                    washCOGPrice = true;
                }
                GenericPrice gp2 = (GenericPrice) findGeneralWashPriceDiscount(priceList, (ProductListPerCustomer) po, date, true);
                // The same condition is re-evaluated instead of being remembered. If the flag is
                // cleared on a path where it was never set, that is harmless, but the condition
                // must match the one above exactly.
                if (plpc.isCOGEnabled(hasSsCogEnabled()) && !plpc.isLOGEnabled() && washCOGPriceSeparate) {
                    washCOGPrice = false;
                }
                return gp2;
            }
            case 2:
                return findGeneralRentPrice(priceList, (ProductListPerCustomer) po, date, orderStartDateDesc, exactMatchStartDate);

            case 3:
                return findGeneralReplacementSalesPrice(priceList, (ProductListPerCustomer) po, date, true);

            case 4:
                if (po instanceof ProductListPerCustomer) {
                    return findGeneralReplacementSalesPrice(priceList, (ProductListPerCustomer) po, date, false);
                } else if (((EmblemTemplateLine) po).getProduct() != null && ((EmblemTemplateLine) po).getSizeDefinition() != null) {
                    return findGeneralEmblemSalesPrice(priceList, (EmblemTemplateLine) po, date);
                }
                return null;
            case 5:
                return (GenericPrice) findGeneralWeightPriceDiscount(priceList, (WeighingCategoryPerCustomer) po, date, true);

            case 7:
                return findGeneralEmblemPrice(priceList, (EmblemTemplateLine) po, date);

            case 9:
                if (po instanceof ProductListPerCustomer) {
                    CustomerProdSizeFM custProdFM = new CustomerProdSizeFM(((ProductListPerCustomer) po).getCustomer(),
                            ((ProductListPerCustomer) po).getProduct(),
                            ((ProductListPerCustomer) po).getSizeDefinition(),
                            ((ProductListPerCustomer) po).getFinishingMethod(), 0);
                    return findGeneralInsurancePriceForGPL(priceList, custProdFM, date);
                } else if (po instanceof CustomerProdSizeFM) {
                    return findGeneralInsurancePriceForGPL(priceList, (CustomerProdSizeFM) po, date);
                }
                return null;
            case 10: {
                return findGeneralSpecialChargePrice(priceList, (SpecialCharge) po, date);
            }
            case 12: {
                return findGeneralSpecialSizeChargeRentPrice(priceList, (IssueHistory) po, date);
            }
            case 100: {
                // Case 100 raises the wash-COG flag whenever separate COG wash pricing is on,
                // without the COG/LOG checks used by case 1.
                if (washCOGPriceSeparate) {
                    washCOGPrice = true;
                }
                GenericPrice gp = (GenericPrice) findGeneralWashPriceDiscount(priceList, (ProductListPerCustomer) po, date, true);
                if (washCOGPriceSeparate) {
                    washCOGPrice = false;
                }
                return gp;
            }
            case 104: {
                return findGeneralLoanRentPrice(priceList, (ProductListPerCustomer) po, date);
            }
            case 105: {
                // Case 105 uses the wash lookup overload with an extra argument of 5.
                return (GenericPrice) findGeneralWashPriceDiscount(priceList, (ProductListPerCustomer) po, date, true, 5);
            }
            case 106: {
                return findGeneralResidentialRentPrice(priceList, (ResidentialRent) po, date);
            }
        }
        return null;
    }

    private GenericPrice findGeneralSpecialSizeChargeRentPrice(GeneralPriceList generalPriceList, IssueHistory ih, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            {
                String sqlStatement
                        = " select GENERALSPECSIZECHARGEPRICE_ID, GENERALPRICELIST_ID, TIMESTAMP, SYSTEMUSER_ID, PRICE, STARTDATE "
                        + " from GENERALSPECSIZECHARGEPRICE "
                        + " where GENERALPRICELIST_ID = ? "
                        + " and PRODUCT_ID = ? and SIZEDEFINITION_ID =? "
                        + " and STARTDATE <= ? order by STARTDATE desc";
                stmt = con.prepareStatement(sqlStatement);
                int idx = 1;
                stmt.setLong(idx++, generalPriceList.getID());
                stmt.setLong(idx++, ih.getProduct().getID());
                stmt.setLong(idx++, ih.getSizeDefinition().getID());
                stmt.setDate(idx++, date);

                rs = stmt.executeQuery();
            }
            if (!rs.next()) {
                return null;
            }
            GeneralSpecSizeChargePrice grp = new GeneralSpecSizeChargePrice(rs.getLong(1));
            grp.setGeneralPriceList(generalPriceList);
            grp.setProduct(ih.getProduct());
            grp.setSizeDefinition(ih.getSizeDefinition());
            grp.setTimestamp(rs.getTimestamp(3));
            grp.setSystemUserID(rs.getLong(4));
            grp.setPrice(rs.getDouble(5));
            grp.setStartDate(rs.getDate(6));
            // The double cast is there because GeneralSpecSizeChargePrice is not statically known
            // to be a GenericPrice.
            return (GenericPrice) (Object) grp;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    public GenericDiscount findGeneralDiscount(int priceType, GeneralDiscountList priceList, PersistentObject po, Date date) throws ServerArchipelException {

        switch (priceType) {
            case 1:
                return (GenericDiscount) findGeneralWashPriceDiscount(priceList, (ProductListPerCustomer) po, date, false);

            case 2:
                return (GenericDiscount) findGeneralRentDiscount(priceList, (ProductListPerCustomer) po, date, true, false);

            case 5:
                return (GenericDiscount) findGeneralWeightPriceDiscount(priceList, (WeighingCategoryPerCustomer) po, date, false);

        }
        return null;
    }

    /*
     * Finds the discount that applies to the given object on the given date,
     * or null when the price type does not apply to it.
     */
    public GenericDiscount findDiscount(int priceType, PersistentObject po, Date date) throws ServerArchipelException {
        //check is valid price
        if (!isPriceApplicable(priceType, po)) {
            return null;
        }

        Customer customer = null;

        // Price type 5 works on weighing categories and takes their customer directly. Every other
        // type is cast to ProductListPerCustomer, and a Customer is built from its customer ID
        // alone.
        if (priceType == 5) {
            customer = ((WeighingCategoryPerCustomer) po).getCustomer();
        } else {
            customer = new Customer(((ProductListPerCustomer) po).getCustomerID());
        }
        if (customer == null) {
            return null;
        }

        List<DiscountListPerCustomer> discountLists = getAllActivePriceLists(customer, priceType, date, DiscountListPerCustomer.class);
        return findDiscount(priceType, discountLists, po, date);
    }

    public GenericDiscount findDiscount(int priceType, List<DiscountListPerCustomer> discountLists, PersistentObject po, Date date) throws ServerArchipelException {
        return findDiscount(priceType, discountLists, po, date, true);
    }

    public GenericDiscount findDiscount(int priceType, List<DiscountListPerCustomer> discountLists, PersistentObject po, Date date, boolean checkPriceApplicable) throws ServerArchipelException {
        if (checkPriceApplicable && !isPriceApplicable(priceType, po)) {
            return null;
        }

        if (discountLists == null || discountLists.isEmpty()) {
            return null;
        }

        // Lists are tried in the order given, so the first list that yields a discount wins. That
        // discount is stamped with the list's priority before it is returned.
        Iterator<DiscountListPerCustomer> it = discountLists.iterator();
        while (it.hasNext()) {
            DiscountListPerCustomer discountListPerCustomer = it.next();
            GenericDiscount discount = null;
            // An entry with no general discount list stands for the customer's own discounts. Any
            // other entry is resolved against its general list.
            if (discountListPerCustomer.getGeneralDiscountList() == null) {
                discount = findCustomerDiscount(priceType, po, date);
            } else {
                discount = findGeneralDiscount(priceType, discountListPerCustomer.getGeneralDiscountList(), po, date);
            }
            if (discount != null) {
                discount.setPriority(discountListPerCustomer.getPriority());
                return discount;
            }
        }
        return null;
    }

    public void saveAllCustomerPrices(int priceType, PersistentObject parent, List prices) throws ServerArchipelException {

        saveAllCustomerPrices(priceType, parent, prices, false);
    }

    public void saveAllCustomerPrices(int priceType, PersistentObject parent, List prices, boolean contractPrices) throws ServerArchipelException {

        // Null or empty input is a no-op. The price delegate is not even resolved.
        if (prices == null || prices.isEmpty()) {
            return;
        }

        IPersistenceDelegate pd = getPricePDForType(priceType);

        // For contract prices an emblem template uses the contract template delegate. A template
        // line with price type 7 and no product uses the line delegate. Every other template line
        // is saved as a general price list attached to its contract, and the method returns early,
        // skipping the per-row loop.
        if (contractPrices) {
            if (parent instanceof ContractEmbTemp) {
                pd = pdContractEmbTempPrice;
            }
            if (parent instanceof ContractEmbTempLine) {
                if (priceType == 7 && ((ContractEmbTempLine) parent).getProduct() == null) {
                    pd = pdContractEmbTempLinePrice;
                } else {
                    long contractID = ((ContractEmbTempLine) parent).getContractEmbTemp().getContractID();
                    Contract contract = new Contract(contractID);
                    pdContract.loadInfo(contract);
                    saveAllGeneralContractPrices(priceType, contract, prices);
                    return;
                }
            }
        }

        Iterator it = prices.iterator();
        while (it.hasNext()) {
            GenericPrice gp = (GenericPrice) it.next();

            // Each row is attached to the parent according to the row's own class. The cast of
            // parent fails if a row type is paired with the wrong parent type.
            if (gp instanceof CustomerRentPrice) {
                ((CustomerRentPrice) gp).setProductListPerCustomer((ProductListPerCustomer) parent);
            }
            if (gp instanceof CustomerWashPrice) {
                ((CustomerWashPrice) gp).setProductListPerCustomer((ProductListPerCustomer) parent);
            }
            if (gp instanceof PLPCInsurancePrice) {
                ((PLPCInsurancePrice) gp).setProductListPerCustomer((ProductListPerCustomer) parent);
            }
            if (gp instanceof EmblemTemplateLinePrice) {
                ((EmblemTemplateLinePrice) gp).setEmblemTemplateLine((EmblemTemplateLine) parent);
            }
            if (gp instanceof EmblemTemplatePrice) {
                ((EmblemTemplatePrice) gp).setEmblemTemplate((EmblemTemplate) parent);
            }
            if (gp instanceof CustomerMinResValueAmount) {
                ((CustomerMinResValueAmount) gp).setProductListPerCustomer((ProductListPerCustomer) parent);
            }
            if (gp instanceof ContractEmbTempPrice) {
                ((ContractEmbTempPrice) gp).setContractEmbTemp((ContractEmbTemp) parent);
            }
            if (gp instanceof ContractEmbTempLinePrice) {
                ((ContractEmbTempLinePrice) gp).setContractEmbTempLine((ContractEmbTempLine) parent);
            }

            if (pd != null) {
                switch (gp.getDbFlag()) {
                    case 'I':
                        if (parent instanceof ProductListPerCustomer) {
                            // The size billing group is set before create, so it is saved with the
                            // row. The special rent/sales/replacement prices are derived only
                            // after the base row exists.
                            setSizeBillingGroup(parent, gp);
                            pd.create(gp, false);
                            if (gp instanceof CustomerRentPrice) {
                                createSpecialCustomerRentPrices((ProductListPerCustomer) parent, (CustomerRentPrice) gp);
                            } else if (gp instanceof CustomerSalesPrice) {
                                createSpecialCustomerSalesPrices((ProductListPerCustomer) parent, (CustomerSalesPrice) gp);
                            } else if (gp instanceof CustomerReplacementPrice) {
                                createSpecialCustomerReplacementPrices((ProductListPerCustomer) parent, (CustomerReplacementPrice) gp);
                            }
                        } else {
                            pd.create(gp, false);
                        }
                        break;
                    case 'U':
                        pd.store(gp);
                        break;
                    case 'D':
                        pd.remove(gp.getID());
                        break;
                }
            }
        }
    }

    public ContractPriceList saveAllGeneralContractPrices(int priceType, Contract contract, List prices) throws ServerArchipelException {

        ContractPriceList cpl = pdContractPriceList.getGeneralPriceListForContract(priceType, contract, true);
        // If the contract already has a general list for this type, its lines are replaced and the
        // post-store actions run. Otherwise a list and its contract link are created.
        if (cpl != null) {
            cpl.getGeneralPriceList().setPriceLines(prices);
            pdGeneralPriceList.actionsAfterStorePO(cpl.getGeneralPriceList());
        } else {
            // A new list takes its code, description and currency from the contract. It is active
            // and auto-updated, has usage 1, and is not the default list.
            GeneralPriceList generalpricelist = new GeneralPriceList();
            try {
                generalpricelist.setPriceType(priceType);
                generalpricelist.setCode(contract.getCode());
                generalpricelist.setDescription(contract.getDescription());
                generalpricelist.setActive(true);
                generalpricelist.setAutoPriceUpdate(true);
                generalpricelist.setPriceIndexCode(null);

                generalpricelist.setCurrency(contract.getCurrency());
                generalpricelist.setSystemUserID(getSession().getSysUserProfile().getID());
                generalpricelist.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
                generalpricelist.setUsage(1);
                generalpricelist.setUserGroup(null);
                generalpricelist.setDefaultPriceList(false);

                generalpricelist.setPriceLines(prices);
                pdGeneralPriceList.create(generalpricelist);
            } catch (UniqueConstrainedException ucEx) {
                ArrayList priceLists = getAllActiveGeneralPriceLists(contract.getCode(), priceType);
                generalpricelist.setID(((GeneralPriceList) priceLists.get(0)).getID());
            }

            cpl = new ContractPriceList();
            try {
                cpl.setContract(contract);
                cpl.setGeneralPriceList(generalpricelist);
                // The contract link is valid for the contract's own start and end dates and is
                // marked agreed.
                cpl.setStartDate(contract.getStartDate());
                cpl.setEndDate(contract.getEndDate());
                cpl.setAgreed(true);
                cpl.setSystemUserID(getSession().getSysUserProfile().getID());
                cpl.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
                cpl.setPriceType((short) priceType);

                pdContractPriceList.create(cpl);
            } catch (UniqueConstrainedException ucEx) {
                long cplID = ((BigDecimal) HelperService.getObjectByCode("CONTRACTPRICELIST", "CONTRACTPRICELIST_ID", 3, new String[]{"CONTRACT_ID", "GENERALPRICELIST_ID", "PRICETYPE"}, new Object[]{Long.valueOf(contract.getID()), Long.valueOf(generalpricelist.getID()), Long.valueOf(priceType)})).longValue();
                cpl.setID(cplID);
            }
        }
        return cpl;
    }

    /**
     * Only rent, sales and replacement prices on products with merchandise type 2 get a billing
     * group. It is only assigned when special-size charging is on and the customer uses size
     * surcharge pricing.
     */
    public void setSizeBillingGroup(PersistentObject parent, GenericPrice gp) throws ServerArchipelException {
        if ((gp instanceof CustomerRentPrice) || (gp instanceof CustomerSalesPrice) || (gp instanceof CustomerReplacementPrice)) {
            Product product = ((ProductListPerCustomer) parent).getProduct();
            // check for special size charge

            if (product != null && product.getTypeOfMerchandise() == 2) {

                boolean customerUsesSPecialPrices = pdCustomer.getUseProdSizeSurchargePricing(((ProductListPerCustomer) parent).getCustomer().getID());
                boolean standardSBG = false;

                if (hasChargeSpecialSize() && customerUsesSPecialPrices) {
                    // Only the "*" size can use the standard billing group, and only for price
                    // kinds that the special-size charge options enable. Every other case uses the
                    // product/size default group.
                    if ("*".equals(((ProductListPerCustomer) parent).getSizeDefinition().getCode())) {
                        // The three checks are combined with OR. At most one can be true for a
                        // given price, because each one tests a different price class.
                        standardSBG = gp instanceof CustomerRentPrice && PriceTypeBySSChargeSpecialSize.isForRentPrice(getSSSizeSpecialChargeOptions());
                        standardSBG = standardSBG || ((gp instanceof CustomerSalesPrice) && PriceTypeBySSChargeSpecialSize.isForSalesPrice(getSSSizeSpecialChargeOptions()));
                        standardSBG = standardSBG || ((gp instanceof CustomerReplacementPrice) && PriceTypeBySSChargeSpecialSize.isForReplacementPrice(getSSSizeSpecialChargeOptions()));
                    }

                    if (standardSBG) {
                        SizeBillingGroup standardSizeBillingGroup = pdSizeBillingGroup.getStandardSizeBillingGroup();
                        setBillingGroupsForSpecialPrices(gp, standardSizeBillingGroup);
                    } else {
                        setBillingGroupsForSpecialPrices(gp, productService.getDefaultSizeBillingGroupForProductSize(((ProductListPerCustomer) parent).getProduct().getID(), ((ProductListPerCustomer) parent).getSizeDefinition().getID()));
                    }
                }
            }
        }
    }

    /**
     * Sets the billing group of a price when it is a rent, sales or
     * replacement price.
     *
     * @param gp The "generic" price to update.
     * @param sbg The new billing group.
     */
	private void setBillingGroupsForSpecialPrices(GenericPrice gp, SizeBillingGroup sbg) {
		if (gp instanceof CustomerRentPrice) {
			((CustomerRentPrice) gp).setSizeBillingGroup(sbg);
		}
		if (gp instanceof CustomerSalesPrice) {
			((CustomerSalesPrice) gp).setSizeBillingGroup(sbg);
		}

		if (gp instanceof CustomerReplacementPrice) {
			((CustomerReplacementPrice) gp).setSizeBillingGroup(sbg);
		}
	}

    /**
     * Based on the main rent price for the '*' / Regular size combination,
     * creates specific prices for every size billing group using the percentage
     * surcharge that is defined in the product group it belongs to.
     * <br><br><b>Pre-condition:</b>
     * The price must have been saved during the transaction (this method
     * will not save it, it will base the added prices on it, and updating
     * the price's information won't update the added prices either).
     *
     * @param plpc The product list entry the price belongs to.
     * @param crp The main rent price.
     */
    public void createSpecialCustomerRentPrices(ProductListPerCustomer plpc,
                                                CustomerRentPrice crp) throws ServerArchipelException {

        // The customer flag is read even when the size is not "*", because it is evaluated before
        // the condition.
        boolean customerUsesSPecialPrices = pdCustomer.getUseProdSizeSurchargePricing(plpc.getCustomer().getID());

        // Copies are only made for the "*" size, and only when the special-size option, the
        // customer flag and the rent price type all allow it; otherwise nothing is created.
        if (hasChargeSpecialSize()
				&& "*".equals(plpc.getSizeDefinition().getCode())
                && customerUsesSPecialPrices
				&& PriceTypeBySSChargeSpecialSize.isForRentPrice(getSSSizeSpecialChargeOptions())) {
            ProductGroup pg = pdProductGroup.getProductGroupForProduct(plpc.getProduct().getID());
            // An empty list of billing groups creates no extra prices.
            List<SizeBillGroupPerProdGroup> sbgpg = pdSizeBillGroupPerProdGroup.loadAll(pg.getID());

			for (SizeBillGroupPerProdGroup sbgPerPg : sbgpg) {
                // Each billing group gets its own copy, so the main price object keeps its billing
                // group and price unchanged.
                CustomerRentPrice copyCRP = (CustomerRentPrice) crp.makeCopy();
                copyCRP.setSizeBillingGroup(sbgPerPg.getSizeBillingGroup());
                double rentPrice = copyCRP.getPrice();
                // Worked example: a base price of 10.00 with a 15 percent surcharge gives 10.00 *
                // 115 / 100.0 = 11.50. A negative percentage lowers the price, and 0 creates a
                // copy at the same price.
                copyCRP.setPrice(rentPrice * (100 + sbgPerPg.getSurchargePercentage()) / 100.0);
                pdCustomerRentPrice.create(copyCRP);
            }
        }
    }

    /**
     * Based on the main sales price for the '*' / Regular size combination,
     * creates specific prices for every size billing group using the percentage
     * surcharge that is defined in the product group it belongs to.
     * <br><br><b>Pre-condition:</b>
     * The price must have been saved during the transaction (this method
     * will not save it, and changes to it are supposed to have been saved
     * as well).
     *
     * @param plpc The product list entry the price belongs to.
     * @param csp The main sales price
     */
    public void createSpecialCustomerSalesPrices(ProductListPerCustomer plpc,
                                                 CustomerSalesPrice csp) throws ServerArchipelException {
        boolean customerUsesSPecialPrices = pdCustomer.getUseProdSizeSurchargePricing(plpc.getCustomer().getID());
        if (hasChargeSpecialSize()
				&& "*".equals(plpc.getSizeDefinition().getCode())
                && customerUsesSPecialPrices
                && PriceTypeBySSChargeSpecialSize.isForSalesPrice(getSSSizeSpecialChargeOptions())) {
            ProductGroup pg = pdProductGroup.getProductGroupForProduct(plpc.getProduct().getID());
            List<SizeBillGroupPerProdGroup> sbgpg = pdSizeBillGroupPerProdGroup.loadAll(pg.getID());
			for (SizeBillGroupPerProdGroup sbgPerPg : sbgpg) {
                CustomerSalesPrice copyCSP = (CustomerSalesPrice) csp.makeCopy();
                copyCSP.setSizeBillingGroup(sbgPerPg.getSizeBillingGroup());
                double price = copyCSP.getPrice();
                // Same surcharge rule as for rent prices, e.g. 20.00 at 10 percent becomes 22.00.
                copyCSP.setPrice(price * (100 + sbgPerPg.getSurchargePercentage()) / 100.0);
                pdCustomerSalesPrice.create(copyCSP);
            }
        }

    }

    /**
     * Based on the main replacement price for the '*' / Regular size
     * combination, creates specific prices for every size billing group using
     * the percentage surcharge that is defined in the product group it belongs
     * to.
     * <br><br><b>Pre-condition:</b>
     * The price must have been saved during the transaction (this method
     * will not save it, and changes to it are supposed to have been saved
     * as well).
     *
     * @param plpc The product list entry the price belongs to.
     * @param crp The main replacement price
     */
    public void createSpecialCustomerReplacementPrices(ProductListPerCustomer plpc,
                                                CustomerReplacementPrice crp) throws ServerArchipelException {

        boolean customerUsesSPecialPrices = pdCustomer.getUseProdSizeSurchargePricing(plpc.getCustomer().getID());
        if (hasChargeSpecialSize()
				&& "*".equals(plpc.getSizeDefinition().getCode())
                && customerUsesSPecialPrices
                && PriceTypeBySSChargeSpecialSize.isForReplacementPrice(getSSSizeSpecialChargeOptions())) {
            ProductGroup pg = pdProductGroup.getProductGroupForProduct(plpc.getProduct().getID());
            List<SizeBillGroupPerProdGroup> sbgpg = pdSizeBillGroupPerProdGroup.loadAll(pg.getID());
			for (SizeBillGroupPerProdGroup sbgPerPg: sbgpg) {
                CustomerReplacementPrice copyCRP = (CustomerReplacementPrice) crp.makeCopy();
                copyCRP.setSizeBillingGroup(sbgPerPg.getSizeBillingGroup());
                double price = copyCRP.getPrice();
                // Same surcharge rule as for rent prices, e.g. 8.00 at 25 percent becomes 10.00.
                copyCRP.setPrice(price * (100 + sbgPerPg.getSurchargePercentage()) / 100.0);
                pdCustomerReplacementPrice.create(copyCRP);
            }
        }
    }

    /**
     * Deletes, creates or updates all the given discounts.<br><br>
     *
     * Discounts don't depend on billing groups, that's why there is only one
     * saveAll method for all the discounts.
     *
     * @param priceType The type of the discounts.
     * @param parent The customer to which the discounts belong.
     * @param lstDiscounts All the discounts that have changed, with the
     * needed dbflag for their state.
     */
    public void saveAllCustomerDiscounts(int priceType, PersistentObject parent, List lstDiscounts) throws ServerArchipelException {

        // A null or empty list does nothing, so getDiscountPDForType is not reached and cannot
        // throw for an unknown type.
        if (lstDiscounts == null || lstDiscounts.isEmpty()) {
            ;
		} else {
            GenericDiscount gp;
            IPersistenceDelegate pd;
            Iterator it;
            // Throws ServerArchipelException for any type other than 1, 2 or 5, before any
            // discount is touched.
            pd = getDiscountPDForType(priceType);

            it = lstDiscounts.iterator();

            while (it.hasNext()) {
                gp = (GenericDiscount) it.next();

                // Rent and wash discounts are re-linked to the parent before saving, so for those
                // types parent must be a ProductListPerCustomer or the cast fails.
                if (gp instanceof CustomerRentDiscount) {
                    ((CustomerRentDiscount) gp).setProductListPerCustomer((ProductListPerCustomer) parent);
                }

                if (gp instanceof CustomerWashDiscount) {
                    ((CustomerWashDiscount) gp).setProductListPerCustomer((ProductListPerCustomer) parent);
                }

				switch (gp.getDbFlag()) {
					case 'D':
						pd.remove(gp.getID());
						break;
					case 'I':
						pd.create(gp);
						break;
					case 'U':
						pd.store(gp);
						break;
				}
            }
        }
    }

    /**
     * Returns all the prices of a certain type for a parent object.
     *
     * @param priceListType The type of the prices.
     * @param parent The PersistentObject to which the prices belong. Its type
     * depends on the priceListType.
     * @return The prices, or null if the type does not apply.
     */
    public ArrayList getAllCustomerPrices(int priceListType, PersistentObject parent) throws ServerArchipelException {

        // Returns null when isPriceApplicable rejects the type for this parent, before any cast is
        // tried.
        if (!isPriceApplicable(priceListType, parent)) {
            return null;
        }

        switch (priceListType) {
			case 1:
                return getAllCustomerWashPriceDiscounts((ProductListPerCustomer) parent, true);
			case 2:
				ProductListPerCustomer plpcForChangePrices = (ProductListPerCustomer) parent;
				// Rent types 2, 4 and 11 return changes-per-week prices, type 8 returns
				// invoice-frequency prices, and every other rent type returns ordinary rent
				// prices.
				if (plpcForChangePrices.getRentType(hasUnderUse()) == 2
                        || plpcForChangePrices.getRentType(hasUnderUse()) == 4
                        || plpcForChangePrices.getRentType(hasUnderUse()) == 11) {
                    return getAllCustomerChangesPerWeekPrices((ProductListPerCustomer) parent);
				} else if (plpcForChangePrices.getRentType(hasUnderUse()) == 8) {
                    return getAllCustomerInvoiceFrequencyPrices((ProductListPerCustomer) parent);
				} else {
                    return getAllCustomerRentPriceDiscounts((ProductListPerCustomer) parent, true);
                }
			case 3:
                return getAllCustomerReplacementSalesPrice((ProductListPerCustomer) parent, true);
			case 4:
				// A contract emblem line with a product and a general list for type 4 returns
				// general emblem sales prices. Otherwise it falls through to the next check, and a
				// ContractEmbTempLine that is not an EmblemTemplateLine reaches the
				// ProductListPerCustomer cast.
				if (parent instanceof ContractEmbTempLine) {
                    long contractId = ((ContractEmbTempLine) parent).getContractEmbTemp().getContractID();
                    // Only the first general price list found for the contract is used.
                    ArrayList<GeneralPriceList> gpLst = pdGeneralPriceList.getAllGeneralPriceListForCombo(contractId, 4);
                    if (gpLst != null && !gpLst.isEmpty()) {
                        if (((ContractEmbTempLine) parent).getProduct() != null) {
                            return getAllGeneralEmblemSalesPrices(gpLst.get(0), (ContractEmbTempLine) parent, null);
                        }
                    }
                }
				if (parent instanceof EmblemTemplateLine) {
                    return getAllCustomerSalesPriceForEmblemTemplate((EmblemTemplateLine) parent);
				} else {
                    return getAllCustomerReplacementSalesPrice((ProductListPerCustomer) parent, false);
                }
			case 5:
                return getAllCustomerWeighPriceDiscounts((WeighingCategoryPerCustomer) parent, true);
			case 7:
				// A contract line with a product uses the contract's general emblem prices, or
				// null if there are none. A line without a product uses its own contract line
				// prices.
				if (parent instanceof ContractEmbTempLine) {
                    if (((ContractEmbTempLine) parent).getProduct() != null) {
                        long contractId = ((ContractEmbTempLine) parent).getContractEmbTemp().getContractID();
                        ArrayList<GeneralPriceList> gpLst = pdGeneralPriceList.getAllGeneralPriceListForCombo(contractId, 7);
                        if (gpLst != null && !gpLst.isEmpty()) {
                            return getAllGeneralEmblemPrices(gpLst.get(0), (ContractEmbTempLine) parent, null);
                        }
                        return null;
					} else {
                        return getAllContractEmbTempLinePrices((ContractEmbTempLine) parent);
                    }
                } else {
                    return getAllCustomerEmblemPrices((EmblemTemplateLine) parent);
                }
			case 8:
				if (parent instanceof ContractEmbTemp) {
                    return getAllContractEmbTempPrices((ContractEmbTemp) parent);
                } else {
                    return getAllCustomerEmblemTemplatePrices((EmblemTemplate) parent);
                }
			case 9:
                return getAllInsurancePrices(parent);
			case 10:
                return getAllCustomerSpecialChargePrices((CustomerSpecialCharge) parent);
			case 104:
                return getAllCustomerLoanPrices((ProductListPerCustomer) parent);
			case 105:
                return getAllCustomerWashPricesType((ProductListPerCustomer) parent, 5);
			case 106:
                return getAllCustomerResidentialRentPrices((ResidentialRent) parent);
			case 108:
                return getAllCustomerMinResValueAmounts((ProductListPerCustomer) parent);
			case 1000:
                return getAllCustomerWashPricesType((ProductListPerCustomer) parent, 3);
        }

        // Unknown list types return null.
        return null;
    }

    public ArrayList getAllBudgetProtectionCustomerPrices(PersistentObject parent, int typeToRetrieve) throws ServerArchipelException {
        return pdCustomerBgProtectionPrice.getAllCustomerBgProtectionPrices((ProductListPerCustomer) parent, typeToRetrieve);
    }

    private ArrayList getAllInsurancePrices(PersistentObject parent) throws ServerArchipelException {
        // Image care takes precedence over customer insurance prices. Null is returned when
        // neither is enabled.
        if (hasImageCare()) {
            return pdCustomerImageCarePrice.getAllCustomerImageCarePrices((ProductListPerCustomer) parent);
		} else if (hasCustomerInsurancePriceProduct()) {
            return pdPLPCInsurancePrice.getAllPLPCInsurancePrices((ProductListPerCustomer) parent);
        } else {
            return null;
        }
    }

    /**
     * Returns all the discounts of a certain type for a parent object.
     *
     * @param priceListType The type of the discounts.
     * @param parent The PersistentObject to which the discounts belong. Its
     * type depends on the priceListType.
     */
    public ArrayList getAllCustomerDiscounts(int priceListType, PersistentObject parent) throws ServerArchipelException {
        if (!isPriceApplicable(priceListType, parent)) {
            return null;
        }

        switch (priceListType) {
			case 1:
                return getAllCustomerWashPriceDiscounts((ProductListPerCustomer) parent, false);
			case 2:
                return getAllCustomerRentPriceDiscounts((ProductListPerCustomer) parent, false);
			case 5:
                return getAllCustomerWeighPriceDiscounts((WeighingCategoryPerCustomer) parent, false);
        }

        return null;
    }

    public void deleteCustomerPrice(int priceType, GenericPrice gp) throws ServerArchipelException {
        IPersistenceDelegate<? extends GenericPrice> pd = getPricePDForType(priceType);

		// These overrides are checked in order, so the last matching type decides the delegate. A
		// special charge price uses the general delegate only when it belongs to a general price
		// list.
		if (gp instanceof GeneralEmblemPrice) {
			pd = pdGeneralEmblemPrice;
		}

		if (gp instanceof GeneralSalesPrice) {
			pd = pdGeneralSalesPrice;
		}

		if (gp instanceof ContractEmbTempPrice) {
			pd = pdContractEmbTempPrice;
		}

		if (gp instanceof ContractEmbTempLinePrice) {
			pd = pdContractEmbTempLinePrice;
		}
        
		if (gp instanceof CustomerSpecialChargePrice && gp.getGeneralPriceList() != null) {
			pd = pdGeneralSpecialChargePrice;
		}

        // For a type with no delegate, such as 9 with none of its options enabled, the delete
        // silently does nothing.
        if (pd != null) {
            pd.remove(gp.getID());
        }
    }

    public void deleteCustomerDiscount(int priceType, GenericDiscount gd) throws ServerArchipelException {

        // Unlike price deletes, an unknown discount type throws instead of being ignored.
        IPersistenceDelegate pd = getDiscountPDForType(priceType);
        pd.remove(gd.getID());
    }

    /**
     * Obtains all ther PriceTypes (as they are set in the DB), and their
     * corresponding priorities, for the given customer, but only for prices
     * that are not part of a General Price List.
     *
     * @param customerID The customer to return the types for.
     * @param dateActive Obtains all priceTypes that are active at this date.
     * @return A hashtable mapping each price type to its priority.
     */
    public Hashtable getSpecificPriceListPriorities(long customerID, Date dateActive) throws ServerArchipelException {
        return getSpecificListPriorities(customerID, dateActive, true);
    }

    /**
     * Obtains all ther PriceTypes (as they are set in the DB), and their
     * corresponding priorities, for the given customer, but only for
     * discounts that are not part of a General Price List.
     *
     * This is just like getSpecificPriceListPriorities(),
     * For the detailed documentation see the documentation for that method.
     *
     * @param customerID The customer to return the types for.
     * @param dateActive Obtains all priceTypes that are active at this date.
     * @return A hashtable mapping each price type to its priority.
     */
    public Hashtable getSpecificDiscountListPriorities(long customerID, Date dateActive) throws ServerArchipelException {
        return getSpecificListPriorities(customerID, dateActive, false);
    }

    /**
     * Returns the best price for a customer, product and date.
     * Returns -999 if product is not to be served for the customer
     *
     * First finds a finishingMethod: goes threough the prices of the customer
     * and finds the first active finishing method for it on the given date.
     *
     * Then, based on it, gets the rentprice for the product
     * (gets the first one for no changes per day).
     *
     * @param customerID The customer to search for.
     * @param productID The product to search for.
     * @param date The date to search for.
     * @return The best price for the date.
     */
    public double findCustomerProductPrice(long customerID, long productID, Date date) throws ServerArchipelException {

        // -1 means no finishing method was found on that date, and -999 is then returned as the
        // "not served" marker.
        long finishingMethodID = pdProductListPerCustomer.getFirstFinishingMethodForProduct(customerID, productID, date, 3, true);
        if (finishingMethodID == -1) {
            return -999;
        }

        // Builds a transient lookup key rather than a stored entry: the "*" special size, billing
        // method 1 and no changes per week. It is used only for findPrice type 2.
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        plpc.setCustomer(new Customer(customerID));
        plpc.setProduct(new Product(productID));
        plpc.setSizeDefinition(new SizeDefinition(getSpecialSizeStarID()));
        plpc.setFinishingMethod(new FinishingMethod(finishingMethodID));
        plpc.setBillingMethod(1);
        plpc.setChangesPerWeek(false);

        GenericPrice gp = findPrice(2, plpc, date, false);
        // -999 is also returned when there is no rent price, so callers cannot tell this case
        // apart from having no finishing method.
        if (gp == null) {
            return -999;
        }
        return gp.getPrice();
    }

    /**
     * The actual implementation of getSpecificPriceListPriorities() and
     * getSpecificDiscountListPriorities(). For more information see those
     * two functions' documentation.
     *
     * @param customerID The customer to return the types for.
     * @param dateActive Obtains all priceTypes that are active at this date.
     * @param price true to use the price table, false to use the discount one.
     * @return A hashtable mapping each price type to its priority.
     */
    private Hashtable getSpecificListPriorities(long customerID, Date dateActive, boolean price) throws ServerArchipelException {
        // The connection comes from the current transaction and is not closed here; only the
        // result set and statement are released in the finally block.
        Connection con = Transaction.getConnection();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Hashtable ht = null;

        String tableType = price ? "PRICE" : "DISCOUNT";
        try {
            // The table names are built from tableType, so price=true reads PRICELISTPERCUSTOMER
            // and false reads DISCOUNTLISTPERCUSTOMER. Rows with a general list ID (null counts as
            // 0) are excluded, and both date bounds are inclusive.
            String tmpSQL = "select distinct PRICETYPE, PRIORITY from " + tableType + "LISTPERCUSTOMER" +
					" where CUSTOMER_ID = ? and nvl(GENERAL" + tableType + "LIST_ID, 0) = 0 and DATEACTIVE <= ? and DATEINACTIVE >= ? ";

            pstmt = con.prepareStatement(tmpSQL);
            pstmt.setLong(1, customerID);
            pstmt.setDate(2, dateActive);
            pstmt.setDate(3, dateActive);
            rs = pstmt.executeQuery();
            ht = new Hashtable();
            while (rs.next()) {
                // Keys are price types and values are priorities. With "distinct", a price type
                // listed with two priorities keeps only the last one read, since put overwrites.
                ht.put(Integer.valueOf(rs.getInt(1)), rs.getInt(2));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, pstmt);
        }
        return ht;
    }

    private IPersistenceDelegate<? extends GenericPrice> getPricePDForType(int priceType) {

        // Wash types 1, 100 and 105 share one delegate, as do rent types 2 and 104.
        switch (priceType) {
			case 1:
			case 100:
			case 105:
                return pdCustomerWashPrice;
			case 2:
			case 104:
                return pdCustomerRentPrice;
			case 3:
                return pdCustomerReplacementPrice;
			case 4:
                return pdCustomerSalesPrice;
			case 5:
                return pdCustomerWeightPrice;
			case 7:
                return pdEmblemTemplateLinePrice;
			case 8:
                return pdEmblemTemplatePrice;
			case 9:
				// Type 9 chooses image care first, then insurance, then budget protection. If none
				// is enabled it breaks out and null is returned.
				if (hasImageCare()) {
					return pdCustomerImageCarePrice;
				} else if (hasCustomerInsurancePriceProduct()) {
					return pdPLPCInsurancePrice;
				} else {
					if (hasBudgetProtection()) {
						return pdCustomerBgProtectionPrice;
					}
                }
                break;
			case 10:
                return pdCustomerSpecialChargePrice;
			case 106:
                return pdCustomerResidentialRentPrice;
			case 108:
                return pdCustomerMinResValueAmount;
        }

        return null;
    }

    /**
     * Only wash (1), rent (2) and weight (5) have discounts.
     */
    private IPersistenceDelegate getDiscountPDForType(int priceType) throws ServerArchipelException {

        switch (priceType) {
			case 1:
                return pdCustomerWashDiscount;
			case 2:
                return pdCustomerRentDiscount;
			case 5:
                return pdCustomerWeightDiscount;
        }

        throw new ServerArchipelException("No PD found for priceType=" + priceType);
    }

	public <T extends PriceDiscountListPerCustomer> List<T> getAllActivePriceLists(Customer customer, int priceType, Date date, Class<T> classToBeReturned) 
	throws ServerArchipelException {
		if (customer == null){
			return null;
		}
		// Only price or discount list classes are accepted; any other class returns null instead
		// of an empty list.
		if (!PriceListPerCustomer.class.isAssignableFrom(classToBeReturned) && !DiscountListPerCustomer.class.isAssignableFrom(classToBeReturned)) {
			return null;
		}
		// Price type 100 is queried as type 1, because the search by date needs a concrete
		// PRICETYPE.
		if (priceType == 100){
			priceType = 1; //need to specify a priceType in order to search for dates
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null; 
		List<T> resultArrayList = null;
		String sqlStatement = null;
		// One method serves both tables: "PRICE" or "DISCOUNT" is spliced into the table and
		// column names, e.g. PRICELISTPERCUSTOMER with GENERALPRICELIST_ID.
		boolean price = PriceListPerCustomer.class.isAssignableFrom(classToBeReturned);		
		String text = price ? "PRICE":"DISCOUNT"; 
		try {
			//lean queries - do not load customers
			sqlStatement = "select "+text+"LISTPERCUSTOMER_ID, PRIORITY, DATEACTIVE, DATEINACTIVE, GENERAL"+text+"LIST_ID from "+text+"LISTPERCUSTOMER "+
			"where CUSTOMER_ID = ? and PRICETYPE = ? and DATEACTIVE <= ? and DATEINACTIVE >= ? order by PRIORITY asc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			stmt.setInt(2, priceType);
			stmt.setDate(3, date);
			stmt.setDate(4, date);				
			rs = stmt.executeQuery();
			resultArrayList = new ArrayList<T>(rs.getFetchSize());
			while (rs.next()) {
				if (price){					
					addPriceToResultList(customer, priceType, rs, resultArrayList);
				} else {
					addDiscountToResultList(customer, priceType, rs, resultArrayList);
				}
			} // end of while				
		} catch (Exception e) {
			// On an exception the handler is called and the list built so far is returned, which
			// stays null if the failure came before it was created.
			ExceptionHandlerServer.handle(e);
		} // end of catch
		finally {
			DbUtils.close(rs, stmt);
		} // end of finally		
		return resultArrayList;
	} // end of getAllActivePriceLists

	@SuppressWarnings("unchecked")
	private <T extends PriceDiscountListPerCustomer> void addDiscountToResultList(Customer customer, int priceType, ResultSet rs, List<T> resultArrayList) 
	throws SQLException, ServerArchipelException {
		DiscountListPerCustomer discountList = new DiscountListPerCustomer(rs.getLong(1), (short)priceType, rs.getShort(2), rs.getDate(3), rs.getDate(4), customer);
		long generalListID = rs.getLong(5);
		// wasNull() must follow getLong(5) directly; a null general list id reads as 0 and adds
		// the customer list without a general list.
		if (!rs.wasNull()){				
			discountList.setGeneralDiscountList(new GeneralDiscountList(generalListID));
			// A customer list linked to a general list is kept only if that general list is active
			// after loading it.
			pdGeneralDiscountList.loadInfo(discountList.getGeneralDiscountList());
			if (discountList.getGeneralDiscountList().isActive()){
				resultArrayList.add((T)discountList);
			}
		} else {
			resultArrayList.add((T)discountList);
		}
	}	

	@SuppressWarnings("unchecked")
	private <T extends PriceDiscountListPerCustomer> void addPriceToResultList(Customer customer, int priceType, ResultSet rs, List<T> resultArrayList)
	throws SQLException, ServerArchipelException {
		PriceListPerCustomer priceList = new PriceListPerCustomer(rs.getLong(1), (short)priceType, rs.getShort(2), rs.getDate(3), rs.getDate(4), customer);
		long generalListID = rs.getLong(5);
		// Unlike discounts, an id of 0 or less is also treated as no general list.
		if (!rs.wasNull() && generalListID > 0){				
			priceList.setGeneralPriceList(new GeneralPriceList(generalListID));
			pdGeneralPriceList.loadInfo(priceList.getGeneralPriceList());
			if (priceList.getGeneralPriceList().isActive()){
				resultArrayList.add((T)priceList);
			}
		} else {
			resultArrayList.add((T)priceList);
		}									
	}

	public ArrayList getAllActiveGeneralPriceLists(String code, int priceType) 
	throws ServerArchipelException {
		if (code == null){
			// A null code gives an empty list rather than null.
			return new ArrayList();
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null; 
		ArrayList resultArrayList = null;
		GeneralPriceList generalpriceList = null;
		String sqlStatement = null;
		try {
			// Only lists flagged ACTIVE = 'Y' are returned, each loaded in full before being
			// added.
			sqlStatement = "select GENERALPRICELIST_ID from GENERALPRICELIST where CODE = ? and PRICETYPE = ? and ACTIVE = 'Y' ";
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(index++, code);
			stmt.setInt(index, priceType);
			rs = stmt.executeQuery();
			resultArrayList = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				generalpriceList = new GeneralPriceList(rs.getLong(1));
				pdGeneralPriceList.loadInfo(generalpriceList);
				resultArrayList.add(generalpriceList);
			} // end of while				
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} // end of catch
		finally {
			DbUtils.close(rs, stmt);
		} // end of finally		
		return resultArrayList;
	} // end of getAllActiveGeneralPriceLists

	//searches general price lists of a contract
	public GeneralSpecialChargePrice getContractGeneralSpecialChargelPrice(String contractCode, SpecialCharge specialCharge, boolean addToCustomer) 
	throws ServerArchipelException {
		GeneralSpecialChargePrice gp = null;
		Date currentDate = Date.valueOf(LocalDate.now());
		// Price type 10 is used for contract general price lists.
		ArrayList priceLists = getAllActiveGeneralPriceLists(contractCode, 10);
		// The first list holding a price for the charge wins. With addToCustomer, a miss leaves an
		// empty price bound to the list just checked, so after a full miss it points at the last
		// list, or stays null if there are no lists.
		for (GeneralPriceList generalPriceList : (ArrayList<GeneralPriceList>) priceLists) {
			gp = findGeneralSpecialChargePrice(generalPriceList, specialCharge, currentDate);
			if (gp != null) {
				break;
			}
			if (addToCustomer){
				gp = new GeneralSpecialChargePrice();
				gp.setGeneralPriceList(generalPriceList);
			}
		}// end of for
		return gp;
	}

	private ArrayList findCustomerWeightPriceDiscount(WeighingCategoryPerCustomer weighCategPerCustomer, Date date, boolean price, Date endDate) throws ServerArchipelException {
		return findCustomerWeightPriceDiscount(weighCategPerCustomer, date, price, true, endDate);
	}	

	@SuppressWarnings("unused")
	private PersistentObject findCustomerWeightPriceDiscount(WeighingCategoryPerCustomer weighCategPerCustomer, Date date, boolean price) throws ServerArchipelException {
		return findCustomerWeightPriceDiscount(weighCategPerCustomer, date, price, true);
	}
	
	private PreparedStatement selectCustomerWeightPriceDiscount(WeighingCategoryPerCustomer weighCategPerCustomer, Date date, boolean price, boolean searchPriorTo, boolean soil) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		String text = price?"PRICE":"DISCOUNT";		
		try {
			// The ratification columns are appended only when hasPriceRatification() is true; the
			// readers below must test the same flag, or getDate(8) to getTimestamp(10) would fail
			// on a missing column.
			String sqlStatement = "select CUSTOMERWEIGHT"+text+"_ID, "+text+", STARTDATE, SYSTEMUSER_ID, TIMESTAMP  , CREATIONUSER_ID \n , CREATIONTIMESTAMP \n" +
					(hasPriceRatification()?
							" , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP ":"")+
			"from CUSTOMERWEIGHT"+text+" where WEIGHINGCATEGPERCUSTOMER_ID = ? ";
			// The STARTDATE placeholder is added before SOIL, so the bind order below must follow
			// the same condition.
			if (searchPriorTo){
				sqlStatement += "and STARTDATE <= ? ";	
			}
			sqlStatement += "and SOIL = ? ";
			sqlStatement += "order by STARTDATE desc ";
			stmt = con.prepareStatement(sqlStatement);
			int i=1;
			stmt.setLong(i++, weighCategPerCustomer.getID());
			if (searchPriorTo){
				stmt.setDate(i++, date);
			}
			stmt.setString(i++, soil?"Y":"N");
		}// end of try
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} // end of catch
		return stmt;		
	}

	public PersistentObject findCustomerWeightPriceDiscount(WeighingCategoryPerCustomer weighCategPerCustomer, Date date, boolean price, boolean searchPriorTo) 
	throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		// Invoice methods 2 and 4 select the SOIL = 'Y' rows; every other method reads the 'N'
		// rows, so both kinds never mix in one result.
		boolean soil = weighCategPerCustomer.getInvoiceMethod() == 2 || weighCategPerCustomer.getInvoiceMethod() == 4;
		try {
			stmt = selectCustomerWeightPriceDiscount(weighCategPerCustomer, date, price, searchPriorTo, soil);
			if (stmt == null){
				return null;
			}
			rs = stmt.executeQuery();
			// Only the first row is read; ordered by STARTDATE desc it is the newest entry, and
			// with searchPriorTo the newest one starting on or before date.
			if (!rs.next()){ //one-row select expected
				return null;
			}
			PersistentObject po = null;
			if (price){
				if (hasPriceRatification()){					
					po = new CustomerWeightPrice(rs.getLong(1) ,rs.getDouble(2), rs.getDate(3), weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp(7), rs.getDate(8), rs.getLong(9), rs.getTimestamp(10));					
				} else {
					po = new CustomerWeightPrice(rs.getLong(1) ,rs.getDouble(2), rs.getDate(3), weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp(7));
				}
			} else {				
				if (hasPriceRatification()){
					po = new CustomerWeightDiscount(rs.getLong(1) ,rs.getDouble(2), rs.getDate(3), weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp(7), rs.getDate(8), rs.getLong(9), rs.getTimestamp(10));					
				} else {
					po = new CustomerWeightDiscount(rs.getLong(1) ,rs.getDouble(2), rs.getDate(3), weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp(7));
				}
			}
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
			return po;
		}// end of try
		catch (Exception e) { ExceptionHandlerServer.handle(e);		} // end of catch
		finally {DbUtils.close(rs, stmt);} // end of try-catch
		return null;
	}
	
	public ArrayList findCustomerWeightPriceDiscount(WeighingCategoryPerCustomer weighCategPerCustomer, Date date, boolean price, boolean searchPriorTo, Date endDate)
	throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		boolean soil = weighCategPerCustomer.getInvoiceMethod() == 2 || weighCategPerCustomer.getInvoiceMethod() == 4;
		try {
			// The statement is bound with endDate, not date, so the STARTDATE cut-off is the end
			// of the period; date is used only to stop the loop.
			stmt = selectCustomerWeightPriceDiscount(weighCategPerCustomer, endDate, price, searchPriorTo, soil);
			if (stmt == null){
				return new ArrayList();
			}
			rs = stmt.executeQuery();
			PersistentObject po = null;
			ArrayList al = new ArrayList();
			boolean found = false;
			Date dt = null;
			// Rows come newest first; every row is added until one starting strictly before date
			// is reached, and that row is kept too. For prices this yields all entries in effect
			// between date and endDate plus the one in force at date; for discounts only the
			// newest row is returned.
			while (rs.next() && !found){
				dt = rs.getDate(3);
				if (price){
					if (hasPriceRatification()){
						po = new CustomerWeightPrice(rs.getLong(1) ,rs.getDouble(2), dt, weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp(7), rs.getDate(8), rs.getLong(9), rs.getTimestamp(10));					
					} else {
						po = new CustomerWeightPrice(rs.getLong(1) ,rs.getDouble(2), dt, weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp(7));
					}
					//date reached
					if (ABSDateUtils.compareSQLDates(dt, date) < 0){
						found = true;
					}
					
				} else {				
					found = true;
					if (hasPriceRatification()){						
						po = new CustomerWeightDiscount(rs.getLong(1) ,rs.getDouble(2), dt, weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp(7), rs.getDate(8), rs.getLong(9), rs.getTimestamp(10));
					} else {
						po = new CustomerWeightDiscount(rs.getLong(1) ,rs.getDouble(2), dt, weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp(7));
					}					
				}
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				al.add(po);
			}// end of while			
			return al;
		}// end of try
		catch (Exception e) { ExceptionHandlerServer.handle(e);		} // end of catch
		finally {DbUtils.close(rs, stmt);} // end of try-catch
		// Reached only after an exception, so callers get null here but an empty list when the
		// statement could not be prepared.
		return null;
	}	

	private PersistentObject findGeneralWeightPriceDiscount(PersistentObject priceDiscountList, WeighingCategoryPerCustomer weighCategPerCust, Date date, boolean price) throws ServerArchipelException {
		return findGeneralWeightPriceDiscount(priceDiscountList, weighCategPerCust, date, price, true);
	}
	
	private ArrayList findGeneralWeightPriceDiscount(PersistentObject priceDiscountList, WeighingCategoryPerCustomer weighCategPerCust, Date date, boolean price, Date endDate) 
	throws ServerArchipelException {
		// Passes searchPriorTo as false, unlike the single-result overloads, so all rows up to the
		// loop stop are read without a STARTDATE bound.
		return findGeneralWeightPriceDiscount(priceDiscountList, weighCategPerCust, date, price, false, endDate);
	}
	
	private PreparedStatement selectGeneralWeightPriceDiscount(PersistentObject priceDiscountList, WeighingCategoryPerCustomer weighCategPerCust, 
			Date date, boolean price, boolean searchPriorTo, boolean soil) throws ServerArchipelException {		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String text = price?"PRICE":"DISCOUNT";		
		try {
			// Here SOIL is bound before the optional STARTDATE, the reverse of the customer
			// statement, so the bind order must match this text.
			String sqlStatement = "select GENERALWEIGHT"+text+"_ID, "+text+", STARTDATE, SYSTEMUSER_ID, TIMESTAMP from GENERALWEIGHT"+text+" where GENERAL"+
			text+"LIST_ID = ? and WEIGHINGCATEGORY_ID = ? and SOIL = ? ";
			if (searchPriorTo){
				sqlStatement += "and STARTDATE <= ? ";
			}			
			sqlStatement += "order by STARTDATE desc";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, priceDiscountList.getID());
			stmt.setLong(index++, weighCategPerCust.getWeighingCategory().getID());
			stmt.setString(index++, soil?"Y":"N");			
			if (searchPriorTo){
				stmt.setDate(index++, date);
			}
		}// end of try
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} // end of catch
		return stmt;
	}
		
	public PersistentObject findGeneralWeightPriceDiscount(PersistentObject priceDiscountList, WeighingCategoryPerCustomer weighCategPerCust, Date date, boolean price, boolean searchPriorTo) 
	throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		boolean soil = weighCategPerCust.getInvoiceMethod() == 2 || weighCategPerCust.getInvoiceMethod() == 4;
		try {
			stmt = selectGeneralWeightPriceDiscount(priceDiscountList, weighCategPerCust, date, price, searchPriorTo, soil);
			if (stmt == null){
				return null;
			}
			rs = stmt.executeQuery();
			// Only the first row is read; ordered by STARTDATE desc it is the newest entry, and
			// with searchPriorTo the newest one starting on or before date.
			if (!rs.next()){ //one-row select expected
				return null;
			}
			PersistentObject po = null;
			if (price){
				po = new GeneralWeightPrice(rs.getLong(1) ,rs.getDouble(2), rs.getDate(3), weighCategPerCust.getWeighingCategory(), soil, (GeneralPriceList)priceDiscountList);
			} else {
				po = new GeneralWeightDiscount(rs.getLong(1) ,rs.getDouble(2), rs.getDate(3), weighCategPerCust.getWeighingCategory(), soil, (GeneralDiscountList)priceDiscountList);	
			}
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
			return po;
		}// end of try
		catch (Exception e) { ExceptionHandlerServer.handle(e);		} // end of catch
		finally {DbUtils.close(rs, stmt);} // end of try-catch
		return null;
	}
	
	public ArrayList findGeneralWeightPriceDiscount(PersistentObject priceDiscountList, WeighingCategoryPerCustomer weighCategPerCust, Date date, boolean price, boolean searchPriorTo, Date endDate) 
	throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		boolean soil = weighCategPerCust.getInvoiceMethod() == 2 || weighCategPerCust.getInvoiceMethod() == 4;
		try {
			// The statement is bound with endDate, not date, so the STARTDATE cut-off is the end
			// of the period; date is used only to stop the loop.
			stmt = selectGeneralWeightPriceDiscount(priceDiscountList, weighCategPerCust, endDate, price, searchPriorTo, soil);
			if (stmt == null){
				return new ArrayList();
			}
			rs = stmt.executeQuery();
			PersistentObject po = null;		
			ArrayList al = new ArrayList();
			boolean found = false;
			Date dt = null;
			// Same walk as the customer variant: price rows are collected newest first up to and
			// including the first one starting before date; discounts stop after the first row.
			while (rs.next() && !found){
				dt = rs.getDate(3);
				if (price){
					po = new GeneralWeightPrice(rs.getLong(1) ,rs.getDouble(2), dt, weighCategPerCust.getWeighingCategory(), soil, (GeneralPriceList)priceDiscountList);
					//date reached
					if (ABSDateUtils.compareSQLDates(dt, date) < 0){
						found = true;
					}					
				} else {
					found = true;
					po = new GeneralWeightDiscount(rs.getLong(1) ,rs.getDouble(2), dt, weighCategPerCust.getWeighingCategory(), soil, (GeneralDiscountList)priceDiscountList);	
				}
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				al.add(po);
			}// end of while			
			return al;
		}// end of try
		catch (Exception e) { ExceptionHandlerServer.handle(e);		} // end of catch
		finally {DbUtils.close(rs, stmt);} // end of try-catch
		return null;
	}
	
	private ArrayList getAllCustomerWeighPriceDiscounts(WeighingCategoryPerCustomer wCatPerCust, boolean price) 
	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		String text = price?"PRICE":"DISCOUNT";
		// Rows of the other SOIL value are left out; the order of rows is whatever the database
		// returns.
		boolean soil = wCatPerCust.getInvoiceMethod() == 2 || wCatPerCust.getInvoiceMethod() == 4;
		try {
			String sqlStatement = "select CUSTOMERWEIGHT"+text+"_ID, "+text+", STARTDATE, SYSTEMUSER_ID, TIMESTAMP  , CREATIONUSER_ID \n , CREATIONTIMESTAMP \n" +
					(hasPriceRatification()?
							" , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP ":"") +					
			"from CUSTOMERWEIGHT"+text+" where WEIGHINGCATEGPERCUSTOMER_ID = ? and SOIL = ? ";			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wCatPerCust.getID());
			stmt.setString(2, soil?"Y":"N");
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()){
				PersistentObject po = null;
				if (price){
					if (hasPriceRatification()){
						po = new CustomerWeightPrice(rs.getLong(1) ,rs.getDouble(2), rs.getDate(3), wCatPerCust, soil, rs.getLong(6), rs.getTimestamp(7), rs.getDate(8), rs.getLong(9), rs.getTimestamp(10));
					} else {
						po = new CustomerWeightPrice(rs.getLong(1) ,rs.getDouble(2), rs.getDate(3), wCatPerCust, soil, rs.getLong(6), rs.getTimestamp(7));
					}
				} else {
					if (hasPriceRatification()){
						po = new CustomerWeightDiscount(rs.getLong(1) ,rs.getDouble(2), rs.getDate(3), wCatPerCust, soil, rs.getLong(6), rs.getTimestamp(7), rs.getDate(8), rs.getLong(9), rs.getTimestamp(10));	
					} else {
						po = new CustomerWeightDiscount(rs.getLong(1) ,rs.getDouble(2), rs.getDate(3), wCatPerCust, soil, rs.getLong(6), rs.getTimestamp(7));
					}

				}
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				al.add(po);
			}// end of while		
		}// end of try
		catch (Exception e) { ExceptionHandlerServer.handle(e);		} // end of catch
		finally {DbUtils.close(rs, stmt);} // end of try-catch
		// Null if the connection failed before the list was made; otherwise the rows read before
		// any error.
		return al;
	}

	private PersistentObject findCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price, int priceType) 
	throws ServerArchipelException  {
		return findCustomerWashPriceDiscount(plpc, date, price, true, true, priceType);	
	}
	
	public ArrayList findCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price, int priceType, Date endDate) 
	throws ServerArchipelException {
		return findCustomerWashPriceDiscount(plpc, date, price, true, true, priceType, endDate);
	}

    private PreparedStatement selectCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, int priceType) throws ServerArchipelException {
        PreparedStatement stmt = null;
        Connection con = Transaction.getConnection();
        String text = price ? "PRICE" : "DISCOUNT";
        try {
            String sqlStatement = "select CWP.CUSTOMERWASH" + text + "_ID, CWP." + text + ", CWP.STARTDATE, CWP.SYSTEMUSER_ID, " +
                    "CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEINACTIVE, 1 " +//1 is for the priority
                    " , (select plc.priority from pricelistpercustomer plc where plc.customer_id = ? and plc.pricetype = 1 and plc.generalpricelist_id is null) prio" +
                    " from CUSTOMERWASH" + text + " CWP, PRODUCTLISTPERCUSTOMER PLPC" +
                    " where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID" +
                    " and PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.SIZEDEFINITION_ID = ? and PLPC.FINISHINGMETHOD_ID = ? " +
                    (plpc.getID() > 0 ? "and plpc.productlistpercustomer_id = ? " : " ");

            if (searchPriorTo) {
                sqlStatement += "and CWP.STARTDATE <= ? ";
            }

            if (price) {
                sqlStatement += "and CWP.PRICETYPE = ? ";
            }

            // With searchAny the query becomes four branches: exact size and finishing method
            // (priority 1), special size star (2), special finishing method (3), and both special
            // (4). The literal in column 8 carries that priority.
            if (searchAny) {
                sqlStatement += " UNION ALL ";
                sqlStatement += "select CWP.CUSTOMERWASH" + text + "_ID, CWP." + text + ", CWP.STARTDATE, CWP.SYSTEMUSER_ID, " +
                        "CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEINACTIVE, 2 " +//2 is for the priority
                        " , (select plc.priority from pricelistpercustomer plc where plc.customer_id = ? and plc.pricetype = 1 and plc.generalpricelist_id is null) prio" +
                        " from CUSTOMERWASH" + text + " CWP, PRODUCTLISTPERCUSTOMER PLPC" +
                        " where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID" +
                        " and PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.SIZEDEFINITION_ID = ? and PLPC.FINISHINGMETHOD_ID = ? " +
                        (plpc.getID() > 0 ? "and plpc.productlistpercustomer_id = ? " : " ");

                if (searchPriorTo) {
                    sqlStatement += "and CWP.STARTDATE <= ? ";
                }

                if (price) {
                    sqlStatement += "and CWP.PRICETYPE = ? ";
                }

                sqlStatement += " UNION ALL ";
                sqlStatement += "select CWP.CUSTOMERWASH" + text + "_ID, CWP." + text + ", CWP.STARTDATE, CWP.SYSTEMUSER_ID, " +
                        "CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEINACTIVE, 3 " +//3 is for the priority
                        " , (select plc.priority from pricelistpercustomer plc where plc.customer_id = ? and plc.pricetype = 1 and plc.generalpricelist_id is null) prio" +
                        " from CUSTOMERWASH" + text + " CWP, PRODUCTLISTPERCUSTOMER PLPC" +
                        " where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID" +
                        " and PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.SIZEDEFINITION_ID = ? and PLPC.FINISHINGMETHOD_ID = ? " +
                        (plpc.getID() > 0 ? "and plpc.productlistpercustomer_id = ? " : " ");

                if (searchPriorTo) {
                    sqlStatement += "and CWP.STARTDATE <= ? ";
                }

                if (price) {
                    sqlStatement += "and CWP.PRICETYPE = ? ";
                }

                sqlStatement += " UNION ALL ";
                sqlStatement += "select CWP.CUSTOMERWASH" + text + "_ID, CWP." + text + ", CWP.STARTDATE, CWP.SYSTEMUSER_ID, " +
                        "CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEINACTIVE, 4 " +//4 is for the priority
                        " , (select plc.priority from pricelistpercustomer plc where plc.customer_id = ? and plc.pricetype = 1 and plc.generalpricelist_id is null) prio" +
                        " from CUSTOMERWASH" + text + " CWP, PRODUCTLISTPERCUSTOMER PLPC" +
                        " where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID" +
                        " and PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.SIZEDEFINITION_ID = ? and PLPC.FINISHINGMETHOD_ID = ? " +
                        (plpc.getID() > 0 ? "and plpc.productlistpercustomer_id = ? " : " ");

                if (searchPriorTo) {
                    sqlStatement += "and CWP.STARTDATE <= ? ";
                }

                if (price) {
                    sqlStatement += "and CWP.PRICETYPE = ? ";
                }

                // Column 8 is the branch priority and column 3 is STARTDATE, so rows come out most
                // specific first and, within one branch, newest first. Callers that take the first
                // row rely on this order.
                sqlStatement += " order by 8 asc, 3 desc";
            } else {
                sqlStatement += " order by CWP.STARTDATE desc";
            }

            // Bind order must follow the SQL text exactly: per branch, customer ID twice (priority
            // subselect, then PLPC.CUSTOMER_ID), product, size, finishing method, optional PLPC
            // ID, optional date, optional price type. Adding a condition to one side without the
            // other shifts every later parameter.
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, plpc.getCustomerID());
            stmt.setLong(index++, plpc.getCustomerID());
            stmt.setLong(index++, plpc.getProduct().getID());
            stmt.setLong(index++, plpc.getSizeDefinition().getID());
            stmt.setLong(index++, plpc.getFinishingMethod().getID());
            if (plpc.getID() > 0) {
                stmt.setLong(index++, plpc.getID());
            }
            if (searchPriorTo) {
                stmt.setDate(index++, date);
            }
            if (price) {
                stmt.setInt(index++, priceType);
            }
            // These three blocks bind the branches 2, 3 and 4 in the same order they were appended
            // above, swapping in the special size star ID, the special finishing method ID, or
            // both.
            if (searchAny) {
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getProduct().getID());
                stmt.setLong(index++, this.getSpecialSizeStarID());
                stmt.setLong(index++, plpc.getFinishingMethod().getID());
                if (plpc.getID() > 0) {
                    stmt.setLong(index++, plpc.getID());
                }
                if (searchPriorTo) {
                    stmt.setDate(index++, date);
                }
                if (price) {
                    stmt.setInt(index++, priceType);
                }
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getProduct().getID());
                stmt.setLong(index++, plpc.getSizeDefinition().getID());
                stmt.setLong(index++, this.getSpecialFinishingMethodID());
                if (plpc.getID() > 0) {
                    stmt.setLong(index++, plpc.getID());
                }
                if (searchPriorTo) {
                    stmt.setDate(index++, date);
                }
                if (price) {
                    stmt.setInt(index++, priceType);
                }
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getProduct().getID());
                stmt.setLong(index++, this.getSpecialSizeStarID());
                stmt.setLong(index++, this.getSpecialFinishingMethodID());
                if (plpc.getID() > 0) {
                    stmt.setLong(index++, plpc.getID());
                }
                if (searchPriorTo) {
                    stmt.setDate(index++, date);
                }
                if (price) {
                    stmt.setInt(index++, priceType);
                }
            }
            return stmt;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return null;
    }

    public PersistentObject findCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, int priceType) throws ServerArchipelException {
        return findCustomerWashPriceDiscount(plpc, date, price, searchPriorTo, searchAny, priceType, false);
    }

    public PersistentObject findCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, int priceType, boolean exactMatchPLPC) throws ServerArchipelException {
        // Price type 5 always goes through. Otherwise, when wash COG prices are not kept separate,
        // a plpc charging washes only for COG with a billing method other than 1 has no customer
        // wash price, so null is returned before any query runs.
        if (priceType != 5 && !washCOGPriceSeparate && price && plpc.getChargeWashesOnlyForCOG() == 1 && plpc.getBillingMethod() != 1) {
            return null;
        }
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            stmt = selectCustomerWashPriceDiscount(plpc, date, price, searchPriorTo, searchAny, priceType);
            rs = stmt.executeQuery();
            PersistentObject po = null;
            // Only the first row that passes the exact-match filter is used, so the query ordering
            // decides the winner. When exactMatchPLPC is set, rows for other product lists are
            // skipped.
            while (rs.next()) {
                long plpcID = rs.getLong(6);
                if (exactMatchPLPC && plpcID != plpc.getID()) {
                    continue;
                }
                if (price) {
                    // Reuse the caller's plpc when the row belongs to it. Otherwise build a
                    // product list object holding only the row's ID.
                    po = new CustomerWashPrice(rs.getLong(1), rs.getDouble(2), rs.getDate(3), plpcID == plpc.getID() ? plpc : new ProductListPerCustomer(plpcID));
                    ((CustomerWashPrice) po).setPriceType(priceType);
                    ((CustomerWashPrice) po).setPriority(rs.getInt(9));
                } else {
                    po = new CustomerWashDiscount(rs.getLong(1), rs.getDouble(2), rs.getDate(3), plpcID == plpc.getID() ? plpc : new ProductListPerCustomer(plpcID));
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                return po;
            }
            return null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public ArrayList findCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, int priceType, Date endDate) throws ServerArchipelException {
        if ((price) && (plpc.isCOGEnabled(hasSsCogEnabled()))) {
            if (plpc.getBillingMethod() != 1) {
                return null;
            }
        }

        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            // The query is filtered up to endDate, not date. Rows are then collected newest first
            // until one starts before date, so the list covers the whole period from date to
            // endDate.
            stmt = selectCustomerWashPriceDiscount(plpc, endDate, price, searchPriorTo, searchAny, priceType);
            rs = stmt.executeQuery();
            PersistentObject po = null;
            long plpcID = 0;
            ArrayList result = new ArrayList();

            boolean found = false;
            Date dt = null;
            Date inactivateDateOfThePlpc = null;
            // For prices, collection stops after the first row whose start date is earlier than
            // date. That row is still added, because it is the price in force at the start of the
            // period. A discount stops after its first row. With no rows the result is an empty
            // list, not null.
            while (rs.next() && !found) {
                plpcID = rs.getLong(6);
                dt = rs.getDate(3);
                inactivateDateOfThePlpc = rs.getDate(7);
                if (price) {
                    po = new CustomerWashPrice(rs.getLong(1), rs.getDouble(2), dt, plpcID == plpc.getID() ? plpc : new ProductListPerCustomer(plpcID));
                    ((CustomerWashPrice) po).setPriceType(priceType);
                    // Example: date 2020-03-01 with rows starting 2020-05-01, 2020-02-01 and
                    // 2019-01-01 gives the first two rows. The 2020-02-01 row ends the loop.
                    if (ABSDateUtils.compareSQLDates(dt, date) < 0) {
                        found = true;
                    }
                    ((CustomerWashPrice) po).setEndDate(inactivateDateOfThePlpc);
                } else {
                    found = true;
                    po = new CustomerWashDiscount(rs.getLong(1), rs.getDouble(2), dt, plpcID == plpc.getID() ? plpc : new ProductListPerCustomer(plpcID));
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                result.add(po);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    private PreparedStatement selectGeneralWashPriceDiscount(
            PersistentObject priceDiscountList,
            ProductListPerCustomer plpc, Date date, boolean price, int priceType)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        String text = price ? "PRICE" : "DISCOUNT";

        int bill3PriceType = 0;

        long specialFinishingMethodID = this.getSpecialFinishingMethodID();

        try {
            bill3PriceType = systemSettingsAndModulesMgr.getIntSettingValue("BILL3PRICETYPE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
        }

        // A split price is only searched when the BILL3PRICETYPE setting is non-zero, the plpc
        // price usage is 1 and price type 4 was requested.
        boolean findSplitPrice = bill3PriceType != 0 && plpc.getPriceUsage() == 1 && priceType == 4;

        String addWhere = " ";
        if (price) {
            // Price type 1 without a split price matches every type except 4. Any other type,
            // including 4 on a split price, must match exactly. Discounts have no price type
            // filter.
            if (priceType == 1 && !findSplitPrice) {
                addWhere = "and PRICETYPE != 4";
            } else {
                // The price type is placed into the SQL text itself, not bound, so it does not add
                // a bind index.
                addWhere = "and PRICETYPE = " + priceType;
            }
        }
        try {
            String sqlStatement = getGeneralWashSqlStatement(date, price, text, specialFinishingMethodID, addWhere);
            stmt = con.prepareStatement(sqlStatement);
            // This binds in the same order as getGeneralWashSqlStatement builds its branches. The
            // date is bound only when it is not null, matching getStartDateCondition, and branches
            // 3 and 4 are bound only when a special finishing method ID exists.
            int index = 1;
            stmt.setLong(index++, priceDiscountList.getID());
            stmt.setLong(index++, plpc.getProduct().getID());
            stmt.setLong(index++, plpc.getSizeDefinition().getID());
            stmt.setLong(index++, plpc.getFinishingMethod().getID());
            if (date != null) {
                stmt.setDate(index++, date);
            }
            stmt.setLong(index++, priceDiscountList.getID());
            stmt.setLong(index++, plpc.getProduct().getID());
            stmt.setLong(index++, this.getSpecialSizeStarID());
            stmt.setLong(index++, plpc.getFinishingMethod().getID());
            if (date != null) {
                stmt.setDate(index++, date);
            }

            if (specialFinishingMethodID > 0) {
                stmt.setLong(index++, priceDiscountList.getID());
                stmt.setLong(index++, plpc.getProduct().getID());
                stmt.setLong(index++, plpc.getSizeDefinition().getID());
                stmt.setLong(index++, specialFinishingMethodID);
                if (date != null) {
                    stmt.setDate(index++, date);
                }

                stmt.setLong(index++, priceDiscountList.getID());
                stmt.setLong(index++, plpc.getProduct().getID());
                stmt.setLong(index++, this.getSpecialSizeStarID());
                stmt.setLong(index++, specialFinishingMethodID);
                if (date != null) {
                    // The last bind does not increment index, since no parameter follows.
                    stmt.setDate(index, date);
                }
            }
            return stmt;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    private static String getGeneralWashSqlStatement(Date date, boolean price, String text, long specialFinishingMethodID, String addWhere) {
        // Column 8 is the branch priority: 1 is exact, 2 is size star, 3 is special finishing
        // method and 4 is both. PRICETYPE is appended as column 11 only for prices, which is why
        // the discount reader never reads column 11.
        return "select GENERALWASH" + text + "_ID, " + text + ", STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, " +
                "FINISHINGMETHOD_ID, 1, CREATIONTIMESTAMP, CREATIONUSER_ID " + isPriceType(price) + "from GENERALWASH" + text +
                " where GENERAL" + text + "LIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? " +
                getStartDateCondition(date) +
                addWhere +
                " UNION ALL " +
                "select GENERALWASH" + text + "_ID, " + text + ", STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, " +
                "FINISHINGMETHOD_ID, 2, CREATIONTIMESTAMP, CREATIONUSER_ID " + isPriceType(price) + "from GENERALWASH" + text +
                " where GENERAL" + text + "LIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? " +
                getStartDateCondition(date) +
                addWhere +
                (specialFinishingMethodID > 0 ? (
                        " UNION ALL " +
                                "select GENERALWASH" + text + "_ID, " + text + ", STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, " +
                                "FINISHINGMETHOD_ID, 3, CREATIONTIMESTAMP, CREATIONUSER_ID " + isPriceType(price) + "from GENERALWASH" + text +
                                " where GENERAL" + text + "LIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? " +
                                getStartDateCondition(date) +
                                addWhere +
                                " UNION ALL " +
                                "select GENERALWASH" + text + "_ID, " + text + ", STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, " +
                                "FINISHINGMETHOD_ID, 4, CREATIONTIMESTAMP, CREATIONUSER_ID " + isPriceType(price) + "from GENERALWASH" + text +
                                " where GENERAL" + text + "LIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? " +
                                getStartDateCondition(date) +
                                addWhere) : "") +
                " order by 8 asc, 3 desc";
    }

    private static String isPriceType(boolean price) {
        return price ? ",PRICETYPE " : "";
    }

    private static String getStartDateCondition(Date date) {
        return date != null ? " and STARTDATE <= ? " : "";
    }

    private PersistentObject findGeneralWashPriceDiscount(PersistentObject priceDiscountList, ProductListPerCustomer plpc, Date date, boolean price)
            throws ServerArchipelException {
        return findGeneralWashPriceDiscount(priceDiscountList, plpc, date, price, -1);

    }

    private PersistentObject findGeneralWashPriceDiscount(PersistentObject priceDiscountList, ProductListPerCustomer plpc, Date date, boolean price, int priceType)
            throws ServerArchipelException {
        // When COG prices are not separate, a COG-enabled plpc only gets a general wash price for
        // billing methods 1 or 4, or for 3 with price usage 1.
        if (!washCOGPriceSeparate && price && plpc.isCOGEnabled(hasSsCogEnabled())) {
            if (plpc.getBillingMethod() != 1 && plpc.getBillingMethod() != 4 && (plpc.getBillingMethod() != 3 || plpc.getPriceUsage() != 1)) {
                return null;
            }
        }

        ResultSet rs = null;
        PreparedStatement stmt = null;
        // a negative price type means: derive it from the product list settings
        if (priceType < 0) {
            // Derivation order matters: price usage 1 overrides the COG-based type 2. Example: COG
            // on, LOG off and price usage 1 gives 4.
            priceType = 1;
            if (plpc.isCOGEnabled(hasSsCogEnabled()) && !plpc.isLOGEnabled()) {
                priceType = 2;
            }
            if (plpc.getPriceUsage() == 1) {
                priceType = 4;
            }
        }

        try {
            // The key includes the derived price type, so different types are cached separately.
            // date.toString() means date must not be null here, even though the SQL builder
            // accepts null.
            Object cacheKey = "#GeneralWashPriceDiscount#" + priceDiscountList.getID() + "#" + plpc.getID() + "#" + date.toString() + "#" + price + "#" + priceType;
            // Only saved product lists (ID > 0) use the cache, because unsaved ones could collide
            // on ID 0. Cache errors are logged and the lookup falls through to the database.
            if (plpc.getID() > 0) {
                try {
                    if (Transaction.isCaching() && ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).isCached(cacheKey)) {
                        return (PersistentObject) ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).get(cacheKey);
                    }
                } catch (Exception ex) {
                    ExceptionHandlerServer.writeExceptionToLog(ex, "");
                }
            }

            stmt = selectGeneralWashPriceDiscount(priceDiscountList, plpc, date, price, priceType);
            rs = stmt.executeQuery();
            // Only the first row is used: the most specific branch, then the latest start date.
            if (!rs.next()) {
                return null;
            }

            PersistentObject po = null;
            if (price) {
                // Size and finishing method come from the matched row, so they may be the special
                // star or special finishing method instead of the plpc's own. The discount branch
                // uses the plpc's values instead.
                po = new GeneralWashPrice(rs.getLong(1), rs.getDouble(2), rs.getDate(3), plpc.getProduct(),
                        new SizeDefinition(rs.getLong(6)), new FinishingMethod(rs.getLong(7)), (GeneralPriceList) priceDiscountList);

                ((GeneralWashPrice) po).setCreationTimestamp(rs.getTimestamp(9));
                ((GeneralWashPrice) po).setCreationUserID(rs.getLong(10));
                ((GeneralWashPrice) po).setPriceType(rs.getInt(11));
            } else {
                po = new GeneralWashDiscount(rs.getLong(1), rs.getDouble(2), rs.getDate(3), plpc.getProduct(), plpc.getSizeDefinition(),
                        plpc.getFinishingMethod(), (GeneralDiscountList) priceDiscountList);
                ((GeneralWashDiscount) po).setCreationTimestamp(rs.getTimestamp(9));
                ((GeneralWashDiscount) po).setCreationUserID(rs.getLong(10));
            }
            po.setSystemUserID(rs.getLong(4));
            po.setTimestamp(rs.getTimestamp(5));
            try {
                if (Transaction.isCaching() && plpc.getID() > 0) {
                    ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).addToCache(cacheKey, po);
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.writeExceptionToLog(ex, "");
            }
            return po;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

	/**
	 * @return an ArrayList of GeneralWashPrice or GeneralWashDiscount objects
	 */
	private ArrayList findGeneralWashPriceDiscount(PersistentObject priceDiscountList, ProductListPerCustomer plpc, Date date, boolean createList, Date endDate, boolean forContractProduct) throws ServerArchipelException {
		// for COG products no general price is retrieved, except for billing methods 1 and 4 and for billing method 3 with price usage 1
		if (createList && plpc.isCOGEnabled(hasSsCogEnabled()) && plpc.getBillingMethod() != 1 && plpc.getBillingMethod() != 4) {
			if (plpc.getBillingMethod() != 3 || plpc.getPriceUsage() != 1) {
				return null;
			} 
		}

		ResultSet rs = null;
		PreparedStatement stmt = null;
		int priceType = 1;
		// Price type 2 is for COG-only products. Price usage 1 overrides this with type 4, so the
		// order of these two checks matters.
		if (plpc.isCOGEnabled(hasSsCogEnabled()) && !plpc.isLOGEnabled()) {
			priceType = 2;
		}
		if (plpc.getPriceUsage() == 1) {
			priceType = 4;
		}
		try {
			stmt = selectGeneralWashPriceDiscount(priceDiscountList, plpc, endDate, createList, priceType);
			rs = stmt.executeQuery();
			PersistentObject po = null;
			HashSet result = new HashSet();
			boolean found = false;
			Date dt = null;
			// Rows are read until found is set. The row that sets found is still added, so the
			// result holds every later-dated row plus the first one dated before date.
			while (rs.next() && !found) {
				dt = rs.getDate(3);
				if (createList) {
					GeneralWashPrice gwp = new GeneralWashPrice(
						rs.getLong(1), 
						rs.getDouble(2), 
						dt, 
						plpc.getProduct(), 
						new SizeDefinition(rs.getLong(6)),
						new FinishingMethod(rs.getLong(7)),
						(GeneralPriceList) priceDiscountList
					);
					gwp.setCreationTimestamp(rs.getTimestamp(9));
					gwp.setCreationUserID(rs.getLong(10));
					gwp.setPriceType(rs.getInt(11));
					//retrieve single value instead of date range
					if (ABSDateUtils.compareSQLDates(dt, date) < 0 && !forContractProduct) found = true;
					gwp.setEditable(!forContractProduct || checkIsSameSizeAndFinishingMethod(plpc, gwp.getSizeDefinition().getID(), gwp.getFinishingMethod().getID()));
					po = gwp;
				} else {
					// Without a contract product only the first discount row is kept.
					if (!forContractProduct) found = true;
					po = new GeneralWashDiscount(
						rs.getLong(1), 
						rs.getDouble(2), 
						dt, 
						plpc.getProduct(), 
						plpc.getSizeDefinition(),
						plpc.getFinishingMethod(),
						(GeneralDiscountList) priceDiscountList
					);
					((GeneralWashDiscount)po).setCreationTimestamp(rs.getTimestamp(9));
					((GeneralWashDiscount)po).setCreationUserID(rs.getLong(10));
				}
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				result.add(po);
			}
			// A HashSet removes duplicate objects before the list is built, which means the row
			// order from the query is not kept.
			return new ArrayList(result);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	public boolean existsGeneralWashPriceForReleaseContractProduct(PersistentObject priceList, ProductListPerCustomer plpc) throws ServerArchipelException {
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = selectGeneralWashPriceDiscount(priceList, plpc, null, true, getWashPriceType(plpc) );
			rs = stmt.executeQuery();			
			
			// A single matching row is enough. A handled exception is reported as false.
			if (rs.next()) return true;
			return false;
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}finally{
			DbUtils.close(rs, stmt);
		}
	}

	
	public int getWashPriceType(ProductListPerCustomer plpc){
		// Type 2 applies when COG washes are charged through the plpc setting (value 3) and not
		// separately, or when washCOGPrice is set. Otherwise price usage 1 gives type 4 and
		// anything else gives type 1.
		if(((!washCOGPriceSeparate && (plpc.getChargeWashesOnlyForCOG() == 3)) || washCOGPrice)){
			return 2;
		}
		if (plpc.getPriceUsage() == 1) {
			return 4;
		} else {
			return 1;
		}		
	}
	
	private ArrayList getAllCustomerWashPriceDiscounts(ProductListPerCustomer plpc, boolean createList) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// The same table naming scheme serves both prices and discounts. Only the price table has
		// a PRICETYPE column, so it is selected only for prices.
		final String text = (createList ? "PRICE" : "DISCOUNT");
		final String textPriceType = createList ? ", PRICETYPE " : "";
		try {
			String sqlStatement =
			"select CUSTOMERWASH" + text + "_ID, " + text + ", STARTDATE, SYSTEMUSER_ID, TIMESTAMP " + textPriceType
			+ " , CREATIONUSER_ID \n"
			+ " , CREATIONTIMESTAMP \n"
			+ (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
			+ "from CUSTOMERWASH"+ text + " where PRODUCTLISTPERCUSTOMER_ID = ? ";
			// Price type stays 0, meaning no filter, when washes are charged only for COG (value
			// 1) and the product is not COG-only.
			int priceType = 0;
			if(plpc.isCOGEnabled(hasSsCogEnabled()) && !plpc.isLOGEnabled()){
				priceType = 2;
			} else if (plpc.getChargeWashesOnlyForCOG() != 1) {
				priceType = 1;
			}
			if(priceType != 0 && createList){
				sqlStatement = sqlStatement +" and PRICETYPE = " + priceType ;
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpc.getID());
			rs = stmt.executeQuery();
			// getFetchSize is only a capacity hint, and the list grows as needed.
			al = new ArrayList(rs.getFetchSize());
			PersistentObject po = null;
			while (rs.next()) {
				if (createList) {
					if (hasPriceRatification()) {
						// Column positions shift by one between prices and discounts because of
						// the extra PRICETYPE column. Prices read the creation fields at 7–8 and
						// ratification at 9–11; discounts read creation at 6–7 and ratification at
						// 8–10.
						po = new CustomerWashPrice(
							rs.getLong(1), 
							rs.getDouble(2), 
							rs.getDate(3), 
							plpc,
							rs.getLong(7),
							rs.getTimestamp(8),
							rs.getDate(9),
							rs.getLong(10),
							rs.getTimestamp(11)
						);
					} else {
						po = new CustomerWashPrice(
								rs.getLong(1), 
								rs.getDouble(2), 
								rs.getDate(3), 
								plpc,
								rs.getLong(7),
								rs.getTimestamp(8)
							);
					}
					((CustomerWashPrice)po).setPriceType(rs.getInt(6));
				} else {
					if (hasPriceRatification()) {
						po = new CustomerWashDiscount(
								rs.getLong(1), 
								rs.getDouble(2), 
								rs.getDate(3), 
								plpc,
								rs.getLong(6),
								rs.getTimestamp(7),
								rs.getDate(8),
								rs.getLong(9),
								rs.getTimestamp(10)
							);
					} else {
						po = new CustomerWashDiscount(
								rs.getLong(1), 
								rs.getDouble(2), 
								rs.getDate(3), 
								plpc,
								rs.getLong(6),
								rs.getTimestamp(7)
							);
					}
				}
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				al.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Returns null, not an empty list, when an exception was handled before the list was
		// created.
		return al;
	}
		
	private ArrayList findCustomerImageCarePrice(ProductListPerCustomer plpc, Date date, boolean createList, boolean regular, Date endDate) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList result = new ArrayList();
		try {
			stmt = selectCustomerImageCarePrice(plpc, endDate, createList, regular);
			// A null statement means the query could not be built, and it is treated as no prices.
			if(stmt == null) return result;
			rs = stmt.executeQuery();
			GenericPrice po = null;
			boolean found = false;
			Date dt = null;
			while (rs.next() && !found) {
				dt = rs.getDate(3);
				CustomerImageCarePrice cip = new CustomerImageCarePrice(rs.getLong(1));
				cip.setPrice(rs.getDouble(2));
				cip.setStartDate(dt);
				cip.setCustomer(plpc.getCustomer());
				cip.setProduct(plpc.getProduct());
				cip.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
				po = cip;
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				result.add(po);
				// The row valid on date ends the scan after it is added. Later rows from the
				// special-size union part are then never read.
				if (ABSDateUtils.compareSQLDates(dt, date) < 0) found = true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Returns null on error, while an unbuildable statement returns an empty list.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	private PreparedStatement selectCustomerImageCarePrice(ProductListPerCustomer plpc, Date date, boolean createList, boolean regular) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		final String text = "IMAGECARE" ;
		try {
			String sqlStatement =
				"select CUSTOMER"+ text +"PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 1 "
				+ " from CUSTOMER"+ text +"PRICE where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? ";
				 
			if(createList){
				sqlStatement += "and STARTDATE <= ? ";
			}
			
			// additionally fetch the prices of the special size
			if (regular) {
				sqlStatement += " UNION ALL select CUSTOMER"+ text +"PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 2 "
					+ " from CUSTOMER"+ text +"PRICE where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? ";
				if (createList) {
					sqlStatement += "and STARTDATE <= ? ";
				}
				// Sorting by the literal in column 7 puts regular-size rows (1) before
				// special-size rows (2), and STARTDATE desc puts the newest first within each.
				sqlStatement += "order by 7 asc, 3 desc";
			} else {
				sqlStatement += "order by STARTDATE desc"; 
			}
	
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, plpc.getCustomerID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			// The date is bound only when the STARTDATE filter was appended, so the placeholder
			// count matches the SQL.
			if(createList ) stmt.setDate(index++, date);
			if (regular) {
				stmt.setLong(index++, plpc.getCustomerID());
				stmt.setLong(index++, plpc.getProduct().getID());
				// The second branch queries the special size instead of the product list's own
				// size.
				stmt.setLong(index++, getSpecialSizeStarID());
				if(createList ) stmt.setDate(index++, date);
			}
			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		// Returns null after a handled exception. Callers check for null before executing.
		return null;
	}

	/**
	 * Fetches the image care price for a customer/product/size combination of a ProductListPerCustomer object.
	 * 
	 * @param plpc
	 * @param createList
	 * @return CustomerImageCarePrice object, or null if none is found
	 */
	public GenericPrice findCustomerImageCarePrice(ProductListPerCustomer plpc, Date date, boolean createList, boolean regular) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = selectCustomerImageCarePrice(plpc, date, createList, regular);
			if(stmt == null) return null;
			rs = stmt.executeQuery();			
			// Only the first row of the ordered result is used. With regular set, the regular size
			// wins over the special size.
			if (!rs.next()) return null;
			GenericPrice po = null;
			CustomerImageCarePrice cicp = new CustomerImageCarePrice(rs.getLong(1));
			cicp.setPrice(rs.getDouble(2));
			cicp.setStartDate(rs.getDate(3));
			cicp.setCustomer(plpc.getCustomer());
			cicp.setProduct(plpc.getProduct());
			cicp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
			po = cicp;
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	
	/**
	 * Builds the replacement or sales price query for one size billing group. Placeholder order
	 * must match the SQL text: customer, product, size, the start date only when createList is
	 * set, then the group only when sizeBillingGroupID > 0; the special-size branch repeats that
	 * pattern. A value of zero or below filters on a null SIZEBILLINGGROUP_ID and binds nothing.
	 */
	private PreparedStatement selectCustomerReplacementSalesPrice(ProductListPerCustomer plpc, Date date, boolean replacement, boolean createList, boolean regular, long sizeBillingGroupID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		final String text = (replacement ? "REPLACEMENT" : "SALES");

		try {

			String sqlStatement =
			"select CUSTOMER"+ text +"PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 1 "
			+ "from CUSTOMER"+ text +"PRICE where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? ";

			if(createList) {
				sqlStatement += "and STARTDATE <= ? ";
			}

			if (sizeBillingGroupID > 0) {
				sqlStatement += "and SIZEBILLINGGROUP_ID = ? ";
			} else{
				sqlStatement += "and SIZEBILLINGGROUP_ID is null ";
			}

			if (regular) {
				sqlStatement += " UNION ALL select CUSTOMER"+ text +"PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 2 "
				+ "from CUSTOMER"+ text +"PRICE where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? ";

				if (createList) {
					sqlStatement += "and STARTDATE <= ? ";
				}

				if (sizeBillingGroupID > 0) {
					sqlStatement += " and SIZEBILLINGGROUP_ID = ? ";
				} else {
					sqlStatement += " and SIZEBILLINGGROUP_ID is null ";
				}
			}
			// ATTENTION: The order by clause must be here!
			sqlStatement += "order by 7 asc, 3 desc ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, plpc.getCustomerID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());

			if(createList ) {
				stmt.setDate(index++, date);
			}
			if (sizeBillingGroupID > 0) {
				stmt.setLong(index++, sizeBillingGroupID);
			}
			if (regular) {
				stmt.setLong(index++, plpc.getCustomerID());
				stmt.setLong(index++, plpc.getProduct().getID());
				stmt.setLong(index++, getSpecialSizeStarID());

				if(createList) {
					stmt.setDate(index++, date);
				}
				if (sizeBillingGroupID > 0) {
				stmt.setLong(index++, sizeBillingGroupID);
				}
			}
			
			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}

	
	/**
	 * Tries size billing groups in a fixed order and returns the first price found, or null. With
	 * special-size charging on for this customer the order is: the group of the product size, then
	 * the standard group, then no group. Otherwise it tries no group first and the standard group
	 * second. A missing standard group is passed as -1, which selects the no-group rows.
	 */
	public GenericPrice findCustomerReplacementSalesPrice(ProductListPerCustomer plpc, Date date, boolean replacement, boolean createList, boolean regular) throws ServerArchipelException {
		GenericPrice price = null;
		long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;

		// First try the size billing group of the product size, then the standard size billing group and then the price without size billing group.
		if (hasChargeSpecialSize() && shouldChargeSpecialReplacementPrice(plpc.getCustomer().getID())) {
			long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), plpc.getSizeDefinition().getID());
			price = findCustomerReplacementSalesPriceBySizeBillingGroup(plpc, date, replacement, createList, regular, sizeBillingGroupID);
			if (price == null) {
				price = findCustomerReplacementSalesPriceBySizeBillingGroup(plpc, date, replacement, createList, regular, standardSizeBillingGroupID);
			}
			if (price == null) {
				price = findCustomerReplacementSalesPriceBySizeBillingGroup(plpc, date, replacement, createList, regular, -1);
			}
			return price;
		} else {
			price = findCustomerReplacementSalesPriceBySizeBillingGroup(plpc, date, replacement, createList, regular, -1);
			if (price == null) {
				price = findCustomerReplacementSalesPriceBySizeBillingGroup(plpc, date, replacement, createList, regular, standardSizeBillingGroupID);
			}
			return price;
		}
	}

	private GenericPrice findCustomerReplacementSalesPriceBySizeBillingGroup(ProductListPerCustomer plpc, Date date, boolean replacement, boolean createList, boolean regular, long sizeBillingGroupID) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = selectCustomerReplacementSalesPrice(plpc, date, replacement, createList, regular, sizeBillingGroupID);
			rs = stmt.executeQuery();			
			// Only the first row is read: the regular-size price with the latest start date,
			// falling back to the special size only when no regular row exists.
			if (!rs.next()) return null;
			GenericPrice po = null;
			if (replacement) {
				CustomerReplacementPrice crp = new CustomerReplacementPrice(rs.getLong(1));
				crp.setPrice(rs.getDouble(2));
				crp.setStartDate(rs.getDate(3));
				crp.setCustomerID(plpc.getCustomerID());
				crp.setProduct(plpc.getProduct());
				crp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
				if (sizeBillingGroupID > 0) {
					crp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
				}
				po = crp;
			} else {
				CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(1));
				csp.setPrice(rs.getDouble(2));
				csp.setStartDate(rs.getDate(3));
				csp.setCustomerID(plpc.getCustomerID());
				csp.setProduct(plpc.getProduct());
				csp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
				if (sizeBillingGroupID > 0) {
					csp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
				}
				po = csp;
			}
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

    /**
     * Finds the customer sales price for the product and size of the given
     * ProductListPerCustomer that applies on the given date for the given
     * quantity. If no price exists for the size, the price of the special
     * size "*" is used.
     */
    public GenericPrice findCustomerSalesPriceWithVolume(
                                                  ProductListPerCustomer plpc, Date date, int qty)
    throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String sqlStatement = "";
        CustomerSalesPrice csp = null;

        try
        {
            // The constant column 8 is 1 for the exact size and 2 for the "*" size. Ordering by it
            // first makes an exact-size row win over any "*" row. Within a branch, the highest
            // volume threshold not above qty wins, then the latest start date.
            sqlStatement = "select CUSTOMERSALESPRICE_ID,\n" +
                    "       PRICE,\n" +
                    "       STARTDATE,\n" +
                    "       SYSTEMUSER_ID,\n" +
                    "       TIMESTAMP,\n" +
                    "       SIZEDEFINITION_ID,\n" +
                    "       VOLUMEPRICE,\n" +
                    "       1\n" +
                    "  from CUSTOMERSALESPRICE\n" +
                    " where CUSTOMER_ID = ?\n" +
                    "   and PRODUCT_ID = ?\n" +
                    "   and SIZEDEFINITION_ID = ?\n" +
                    "   and STARTDATE <= ?\n" +
                    "   and VOLUMEPRICE <= ?\n" +
                    "UNION ALL\n" +
                    "select CUSTOMERSALESPRICE_ID,\n" +
                    "       PRICE,\n" +
                    "       STARTDATE,\n" +
                    "       SYSTEMUSER_ID,\n" +
                    "       TIMESTAMP,\n" +
                    "       SIZEDEFINITION_ID,\n" +
                    "       VOLUMEPRICE,\n" +
                    "       2\n" +
                    "  from CUSTOMERSALESPRICE\n" +
                    " where CUSTOMER_ID = ?\n" +
                    "   and PRODUCT_ID = ?\n" +
                    "   and SIZEDEFINITION_ID = ?\n" +
                    "   and STARTDATE <= ?\n" +
                    "   and VOLUMEPRICE <= ?\n" +
                    " order by 8 asc, VOLUMEPRICE desc, 3 desc";

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            //Primarily we search for the price on the given size

            stmt.setLong(i++, plpc.getCustomerID());
            stmt.setLong(i++, plpc.getProduct().getID());
            stmt.setLong(i++, plpc.getSizeDefinition().getID());
            stmt.setDate(i++, date);
            // qty is compared as VOLUMEPRICE <= qty. For example, with thresholds 0, 10 and 50 and
            // qty 30, the row with threshold 10 is chosen.
            stmt.setInt(i++, qty);

            //If not found search in the general *
            stmt.setLong(i++, plpc.getCustomerID());
            stmt.setLong(i++, plpc.getProduct().getID());
            stmt.setLong(i++, this.getSpecialSizeStarID());
            stmt.setDate(i++, date);
            stmt.setInt(i++, qty);

            rs = stmt.executeQuery();

            // Only the first row is used. It is the best match by size, then volume, then start
            // date.
            if (rs.next())
            {
                int rsIndex = 1;
                csp = new CustomerSalesPrice(rs.getLong(rsIndex++));
                csp.setPrice(rs.getDouble(rsIndex++));
                csp.setStartDate(rs.getDate(rsIndex++));
                // The customer and product are taken from plpc, not read from the row, since both
                // are fixed by the WHERE clause.
                csp.setCustomerID(plpc.getCustomerID());
                csp.setProduct(plpc.getProduct());
                csp.setSystemUserID(rs.getLong(rsIndex++));
                csp.setTimestamp(rs.getTimestamp(rsIndex++));
                csp.setSizeDefinition(new SizeDefinition(rs.getLong(rsIndex++)));
                csp.setVolume(rs.getInt(rsIndex++));
                return csp;
            } else
            {
                return null;
            }

        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        // Reached only after an exception has been handed to ExceptionHandlerServer.
        return null;
    }

    /**
     * Finds the customer's replacement or sales prices up to the given end date,
     * going back until the first price that starts before the given date.
     */
    public ArrayList findAllCustomerReplacementSalesPrice(ProductListPerCustomer plpc, Date date, boolean replacement, boolean searchPriorTo, boolean searchAny, Date endDate)
    throws ServerArchipelException
    {
        ArrayList allPrices = null;

        // Uses the replacement-price flag even when replacement is false, unlike
        // findGeneralReplacementSalesPrice, which checks the sales flag for sales.
        if (this.hasChargeSpecialSize() && shouldChargeSpecialReplacementPrice(plpc.getCustomer().getID()))
        {
            long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), plpc.getSizeDefinition().getID());
            //Αν έχει μέγεθος τιμολόγησης
            allPrices = this.findAllCustomerReplacementSalesPriceBySizeBilling(plpc, date, replacement, searchPriorTo, searchAny, endDate, sizeBillingGroupID);
            // A null result only comes from an exception inside the lookup. An empty list is not
            // null, so a lookup that finds no rows ends the fallback chain.
            if (allPrices == null)
            {
                long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
                //Αν δεν βρέθηκε τιμή με το συγκεκριμμένο μέγεθος τιμολόγησης
                //ψάχνουμε με το τυπικό μέγεθος τιμολόγησης
                allPrices = this.findAllCustomerReplacementSalesPriceBySizeBilling(plpc, date, replacement, searchPriorTo, searchAny, endDate, standardSizeBillingGroupID);
            }
            if (allPrices == null)
            {
                //Αν πάλι δεν βρέθηκε τιμή, ψάχνουμε τη γενική τιμή
                allPrices = this.findAllCustomerReplacementSalesPriceBySizeBilling(plpc, date, replacement, searchPriorTo, searchAny, endDate, -1);
            }
            return allPrices;
        }
        else //Δεν έχει μέγεθος τιμολόγησης
        {
            //Ψάχνουμε τη γενική τιμή
            allPrices = this.findAllCustomerReplacementSalesPriceBySizeBilling(plpc, date, replacement, searchPriorTo, searchAny, endDate, -1);
            if (allPrices == null)
            {
                long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
                //Αν δεν βρέθηκε γενική τιμή
                //ψάχνουμε με το τυπικό μέγεθος τιμολόγησης
                allPrices = this.findAllCustomerReplacementSalesPriceBySizeBilling(plpc, date, replacement, searchPriorTo, searchAny, endDate, standardSizeBillingGroupID);
            }
        }
        return allPrices;
    }

    private ArrayList findAllCustomerReplacementSalesPriceBySizeBilling(ProductListPerCustomer plpc, Date date,
                                                                        boolean replacement, boolean searchPriorTo, boolean searchAny, Date endDate, long sizeBillingGroupID) throws ServerArchipelException
    {
        ResultSet rs = null;
        PreparedStatement stmt = null;

        try
        {
            stmt = this.selectCustomerReplacementSalesPrice(plpc, endDate, replacement, searchPriorTo, searchAny, sizeBillingGroupID);
            // A missing statement yields an empty list, not null, so the caller does not fall back
            // to the next billing group.
            if (stmt == null)
                return new ArrayList();
            rs = stmt.executeQuery();

            GenericPrice po = null;
            ArrayList result = new ArrayList();
            Date dt = null;

            boolean found = false;

            // Rows arrive newest start date first within each branch. Collection stops after the
            // first row whose start date is before date, so the result holds every price in the
            // window plus the one in force at date.
            while (rs.next() && !found)
            {
                dt = rs.getDate(3);
                if (replacement)
                {
                    CustomerReplacementPrice crp = new CustomerReplacementPrice(rs.getLong(1));
                    crp.setPrice(rs.getDouble(2));
                    crp.setStartDate(dt);
                    crp.setCustomerID(plpc.getCustomerID());
                    crp.setProduct(plpc.getProduct());
                    crp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
                    if (sizeBillingGroupID > 0)
                        crp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
                    po = crp;
                }
                else
                {
                    CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(1));
                    csp.setPrice(rs.getDouble(2));
                    csp.setStartDate(dt);
                    csp.setCustomerID(plpc.getCustomerID());
                    csp.setProduct(plpc.getProduct());
                    csp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
                    if (sizeBillingGroupID > 0)
                        csp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
                    po = csp;
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                result.add(po);
                // compareSQLDates(dt, date) < 0 means this row starts strictly before date. A row
                // starting exactly on date does not stop the loop.
                found = ABSDateUtils.compareSQLDates(dt, date) < 0;
            }
            return result;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        // Reached only after an exception has been handed to ExceptionHandlerServer.
        return null;
    }

    private PreparedStatement selectGeneralReplacementSalesPrice(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date, boolean replacement, long sizeBillingGroupID, boolean forContractProduct)
    throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String text = replacement ? "REPLACEMENT" : "SALES";
        // The coefficient multiply and its left join to PRICELISTPERCUSTOMER apply only to
        // replacement prices with the KLHCUSTOM module. Each branch then gains an extra leading
        // customer ID parameter.
        boolean shouldMultiplyByCoefficient = systemSettingsAndModulesMgr.hasModule(ABSModules.KLHCUSTOM) && replacement;
        // A positive billing group ID filters on that group and adds one parameter per branch.
        // Zero or -1 matches only rows with a null group and adds no parameter.
        String textSizeBilling = sizeBillingGroupID > 0 ? " and GP.SIZEBILLINGGROUP_ID = ? \n" : " and GP.SIZEBILLINGGROUP_ID is null \n";
        try
        {
            // The final constant column is 1 for the exact-size branch and 2 for the "*" branch.
            // "order by 9" sorts on it only when forContractProduct is false. When true, the extra
            // SIZEBILLINGGROUP_ID column makes column 9 the billing group instead.
            String sqlStatement = "select GP.GENERAL" + text + "PRICE_ID, " + (shouldMultiplyByCoefficient ? "nvl(PLPC.PRICECOEFFICIENT, 1) *" : "") + " GP.PRICE,\n" +
                    "GP.STARTDATE, GP.SYSTEMUSER_ID, GP.TIMESTAMP, GP.SIZEDEFINITION_ID, GP.CREATIONTIMESTAMP, GP.CREATIONUSER_ID " + (forContractProduct ? ",GP.SIZEBILLINGGROUP_ID" : "") + ",1\n" +
                    "from GENERAL" + text + "PRICE GP\n " + (shouldMultiplyByCoefficient ? "left outer join PRICELISTPERCUSTOMER PLPC on PLPC.GENERALPRICELIST_ID = GP.GENERALPRICELIST_ID and PLPC.CUSTOMER_ID = ?\n" : "") +
                    "where GP.GENERALPRICELIST_ID = ? and\n" +
                    " GP.PRODUCT_ID = ? and \n" +
                    "GP.SIZEDEFINITION_ID = ? \n" +
                    PricesPDHelper.getGPStartDateCondition(date) +
                    (forContractProduct ? "" : textSizeBilling) +
                    " union all \n" +
                    "select GP.GENERAL" + text + "PRICE_ID, " + (shouldMultiplyByCoefficient ? "nvl(PLPC.PRICECOEFFICIENT, 1) *" : "") + " GP.PRICE,\n" +
                    "GP.STARTDATE, GP.SYSTEMUSER_ID, GP.TIMESTAMP, GP.SIZEDEFINITION_ID, GP.CREATIONTIMESTAMP, GP.CREATIONUSER_ID " + (forContractProduct ? ",GP.SIZEBILLINGGROUP_ID" : "") + ",2\n" +
                    "from GENERAL" + text + "PRICE GP\n" + (shouldMultiplyByCoefficient ? "left outer join PRICELISTPERCUSTOMER PLPC on PLPC.GENERALPRICELIST_ID = GP.GENERALPRICELIST_ID and PLPC.CUSTOMER_ID = ?\n" : "") +
                    "where GP.GENERALPRICELIST_ID = ? and GP.PRODUCT_ID = ? and \n" +
                    "GP.SIZEDEFINITION_ID = ? \n" +
                    PricesPDHelper.getGPStartDateCondition(date) +
                    (forContractProduct ? "" : textSizeBilling) +
                    "order by 9 asc, 3 desc";
            stmt = con.prepareStatement(sqlStatement);
            // The parameters must be bound in the same order as the placeholders. Each optional
            // placeholder (customer ID, date, billing group) is bound only under the same
            // condition that added it to the SQL.
            int i = 1;
            //Primarily we search for the price on the given size
            if (shouldMultiplyByCoefficient)
                stmt.setLong(i++, plpc.getCustomerID());

            stmt.setLong(i++, generalPriceList.getID());
            stmt.setLong(i++, plpc.getProduct().getID());
            stmt.setLong(i++, plpc.getSizeDefinition().getID());
            if (date != null)
                stmt.setDate(i++, date);
            if (!forContractProduct && sizeBillingGroupID > 0)
                stmt.setLong(i++, sizeBillingGroupID);

            //If not found search in the general *
            if (shouldMultiplyByCoefficient)
                stmt.setLong(i++, plpc.getCustomerID());

            stmt.setLong(i++, generalPriceList.getID());
            stmt.setLong(i++, plpc.getProduct().getID());
            stmt.setLong(i++, this.getSpecialSizeStarID());
            if (date != null)
                stmt.setDate(i++, date);
            if (!forContractProduct && sizeBillingGroupID > 0)
                stmt.setLong(i++, sizeBillingGroupID);
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        // On an exception the statement may already be prepared. It is returned, and the caller
        // runs it.
        return stmt;
    }

    /**
     * Returns the start-date filter, or only a newline when date is null. Callers must bind a date
     * parameter only when date is non-null, or the parameter count will not match the
     * placeholders.
     */
    private static String getGPStartDateCondition(Date date)
    {
        return date != null ? " and GP.STARTDATE <= ? \n" : "\n";
    }

    /**
     * Finds the sales price of the general price list for the product and size
     * of the given ProductListPerCustomer that applies on the given date for the
     * given quantity. If no price exists for the size, the price of the special
     * size "*" is used.
     */

    private GenericPrice findGeneralSalesPriceWithVolume(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date, int qty)
    throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;

        GeneralSalesPrice gsp = null;
        String sqlStatement = "";

        try
        {
            // Same ranking as the customer query. Exact size beats "*", then the highest
            // VOLUMEPRICE not above qty, then the latest STARTDATE.
            sqlStatement = "select GENERALSALESPRICE_ID,\n" +
                    "       PRICE,\n" +
                    "       STARTDATE,\n" +
                    "       SYSTEMUSER_ID,\n" +
                    "       TIMESTAMP,\n" +
                    "       SIZEDEFINITION_ID,\n" +
                    "       VOLUMEPRICE,\n" +
                    "       1\n" +
                    "  from GENERALSALESPRICE\n" +
                    " where GENERALPRICELIST_ID = ?\n" +
                    "   and PRODUCT_ID = ?\n" +
                    "   and SIZEDEFINITION_ID = ?\n" +
                    "   and STARTDATE <= ?\n" +
                    "   AND VOLUMEPRICE <= ?\n" +
                    "UNION ALL\n" +
                    "select GENERALSALESPRICE_ID,\n" +
                    "       PRICE,\n" +
                    "       STARTDATE,\n" +
                    "       SYSTEMUSER_ID,\n" +
                    "       TIMESTAMP,\n" +
                    "       SIZEDEFINITION_ID,\n" +
                    "       VOLUMEPRICE,\n" +
                    "       2\n" +
                    "  from GENERALSALESPRICE\n" +
                    " where GENERALPRICELIST_ID = ?\n" +
                    "   and PRODUCT_ID = ?\n" +
                    "   and SIZEDEFINITION_ID = ?\n" +
                    "   and STARTDATE <= ?\n" +
                    "   AND VOLUMEPRICE <= ?\n" +
                    " order by 8 asc, VOLUMEPRICE desc, 3 desc";

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            //Primarily we search for the price on the given size
            stmt.setLong(i++, generalPriceList.getID());
            stmt.setLong(i++, plpc.getProduct().getID());
            stmt.setLong(i++, plpc.getSizeDefinition().getID());
            stmt.setDate(i++, date);
            stmt.setInt(i++, qty);

            //If not found search in the general *
            stmt.setLong(i++, generalPriceList.getID());
            stmt.setLong(i++, plpc.getProduct().getID());
            stmt.setLong(i++, this.getSpecialSizeStarID());
            stmt.setDate(i++, date);
            stmt.setInt(i++, qty);

            rs = stmt.executeQuery();
            //If we found a registered price for the selected size then return this
            if (rs.next())
            {
                int rsIndex = 1;
                gsp = new GeneralSalesPrice(rs.getLong(rsIndex++));
                gsp.setPrice(rs.getDouble(rsIndex++));
                gsp.setStartDate(rs.getDate(rsIndex++));
                gsp.setGeneralPriceList(generalPriceList);
                gsp.setProduct(plpc.getProduct());
                gsp.setSystemUserID(rs.getLong(rsIndex++));
                gsp.setTimestamp(rs.getTimestamp(rsIndex++));
                gsp.setSizeDefinition(new SizeDefinition(rs.getLong(rsIndex++)));
                gsp.setVolume(rs.getInt(rsIndex++));
                return gsp;
            } else
            //else return null cause is not defined
            {
                return null;
            }

        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    public GenericPrice findGeneralReplacementSalesPrice(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date, boolean replacement)
    throws ServerArchipelException
    {
        boolean shouldChargeSpecialPrice;
        // The cache key joins price list ID, plpc ID, date and replacement flag. Two calls that
        // differ only in one of these never share an entry. date must be non-null here, because
        // date.toString() is called.
        Object cacheKey = "#" + GenericPrice.class + "#" + generalPriceList.getID() + "#" + plpc.getID() + "#" + date.toString() + "#" + replacement + "#";
        // The cache is read and written only for a plpc with a positive ID. For an unsaved plpc
        // both cache steps are skipped and the lookup always runs.
        if(plpc.getID() > 0)
            try
            {
                if(Transaction.isCaching())
                    if(ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).isCached(cacheKey))
                        return (GenericPrice)ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).get(cacheKey);
            } catch (Exception ex)
            {
                // A failed cache lookup is only logged, and the lookup falls through to the
                // database.
                ExceptionHandlerServer.writeExceptionToLog(ex, "");
            }
        GenericPrice genericPrice = null;
        if(replacement)
            shouldChargeSpecialPrice = shouldChargeSpecialReplacementPrice(plpc.getCustomer().getID());
        else
            shouldChargeSpecialPrice = shouldChargeSpecialSalesPrice(plpc.getCustomer().getID());
        // With special-size charging on, the order is the product size's own billing group, then
        // the standard billing group, then rows with no billing group (-1). With it off, rows with
        // no billing group are tried first, then the standard group.
        if (this.hasChargeSpecialSize() && shouldChargeSpecialPrice)
        {
            long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), plpc.getSizeDefinition().getID());
            //Αν έχει μέγεθος τιμολόγησης
            genericPrice = this.findGeneralReplacementSalesPriceBySizeBillingGroup(generalPriceList, plpc, date, replacement, sizeBillingGroupID);
            if (genericPrice == null)
            {
                long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
                //Αν δεν βρέθηκε τιμή με το συγκεκριμμένο μέγεθος τιμολόγησης
                //ψάχνουμε με το τυπικό μέγεθος τιμολόγησης
                genericPrice = this.findGeneralReplacementSalesPriceBySizeBillingGroup(generalPriceList, plpc, date, replacement, standardSizeBillingGroupID);
            }
            if (genericPrice == null)
            {
                //Αν πάλι δεν βρέθηκε τιμή, ψάχνουμε τη γενική τιμή
                genericPrice = this.findGeneralReplacementSalesPriceBySizeBillingGroup(generalPriceList, plpc, date, replacement, -1);
            }
        }
        else //Δεν έχει μέγεθος τιμολόγησης
        {
            //Ψάχνουμε τη γενική τιμή
            genericPrice = this.findGeneralReplacementSalesPriceBySizeBillingGroup(generalPriceList, plpc, date, replacement, -1);
            if (genericPrice == null)
            {
                long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
                //Αν δεν βρέθηκε γενική τιμή
                //ψάχνουμε με το τυπικό μέγεθος τιμολόγησης
                genericPrice = this.findGeneralReplacementSalesPriceBySizeBillingGroup(generalPriceList, plpc, date, replacement, standardSizeBillingGroupID);
            }
        }
        try
        {
            // A null result is cached too, so a later call with the same key returns null from the
            // cache without querying again.
            if(Transaction.isCaching() && plpc.getID() > 0)
                ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).addToCache(cacheKey, genericPrice);
        } catch (Exception ex)
        {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }
        return genericPrice;
    }

    private GenericPrice findGeneralReplacementSalesPriceBySizeBillingGroup(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date, boolean replacement, long sizeBillingGroupID)
    throws ServerArchipelException
    {
        ResultSet rs = null;
        PreparedStatement stmt = null;

        GenericPrice po = null;

        try
        {
            // forContractProduct is false, so the billing group filter is always applied and the
            // result is ordered by the size rank.
            stmt = this.selectGeneralReplacementSalesPrice(generalPriceList, plpc, date, replacement, sizeBillingGroupID, false);
            if (stmt == null)
                return null;
            rs = stmt.executeQuery();
            // Only the top row is read. It is the exact size over "*", then the latest start date.
            if (!rs.next())
                return null;

            if (replacement)
            {
                GeneralReplacementPrice grp = new GeneralReplacementPrice(rs.getLong(1));
                grp.setPrice(rs.getDouble(2));
                grp.setStartDate(rs.getDate(3));
                grp.setGeneralPriceList(generalPriceList);
                grp.setProduct(plpc.getProduct());
                grp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
                grp.setCreationTimestamp(rs.getTimestamp(7));
                grp.setCreationUserID(rs.getLong(8));
                if (sizeBillingGroupID > 0)
                {
                    grp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
                    // The billing group is loaded only for a positive ID. With -1 the price
                    // carries no billing group.
                    pdSizeBillingGroup.load(grp.getSizeBillingGroup());
                }
                po = grp;
            }
            else
            {
                GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(1));
                gsp.setPrice(rs.getDouble(2));
                gsp.setStartDate(rs.getDate(3));
                gsp.setGeneralPriceList(generalPriceList);
                gsp.setProduct(plpc.getProduct());
                gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
                gsp.setCreationTimestamp(rs.getTimestamp(7));
                gsp.setCreationUserID(rs.getLong(8));
                if (sizeBillingGroupID > 0)
                {
                    gsp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
                    pdSizeBillingGroup.load(gsp.getSizeBillingGroup());
                }
                po = gsp;
            }
            po.setSystemUserID(rs.getLong(4));
            po.setTimestamp(rs.getTimestamp(5));
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        // Stays null when no row matches or an exception occurs. The caller treats null as a cue
        // to try the next billing group.
        return po;
    }

    public boolean existsAndNotZeroGeneralSalesPriceForReleasedContractProduct(GeneralPriceList generalPriceList, ProductListPerCustomer plpc) throws ServerArchipelException
    {
	// The fallback order is specific group, then the standard group, then no group; only customers
	// charged special sizes try their own group first.
	if (hasChargeSpecialSize() && shouldChargeSpecialReplacementPrice(plpc.getCustomer().getID())) {
	    // --------------------------------------------
	    // 1. Match SizeDefinition and SizeBillingGroup
	    long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), plpc.getSizeDefinition().getID());
	    boolean result = existsAndNotZeroGeneralSalesPriceForReleasedContractProductBySizeBillingGroup(generalPriceList, plpc, sizeBillingGroupID);
	    // --------------------------
	    // 2. Match Standard
	    if (!result) {
		// With no standard group defined, -1 is passed, which repeats the query with no group.
		long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
		result = existsAndNotZeroGeneralSalesPriceForReleasedContractProductBySizeBillingGroup(generalPriceList, plpc, standardSizeBillingGroupID);
	    }
	    // ----------------------------
	    // 3. Ignore the SizeBillingGroup
	    if (!result) {
		result = existsAndNotZeroGeneralSalesPriceForReleasedContractProductBySizeBillingGroup(generalPriceList, plpc, -1L);
	    }
	    return result;
	} else {
	    // 1. Match the SizeDefinition ignoring the SizeBillingGroup
	    boolean result = existsAndNotZeroGeneralSalesPriceForReleasedContractProductBySizeBillingGroup(generalPriceList, plpc, -1L);
	    // --------------------------
	    // 2. Match Standard
	    if (!result) {
		long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
		result = existsAndNotZeroGeneralSalesPriceForReleasedContractProductBySizeBillingGroup(generalPriceList, plpc, standardSizeBillingGroupID);
	    }
	    return result;
	}
    }

    /**
     * True only when the first row has a price above zero; no statement, no row or any error all
     * give false.
     */
    private boolean existsAndNotZeroGeneralSalesPriceForReleasedContractProductBySizeBillingGroup(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, long sizeBillingGroup) throws ServerArchipelException
    {
	ResultSet rs = null;
	PreparedStatement stmt = null;
	try {

	    stmt = selectGeneralReplacementSalesPrice(generalPriceList, plpc, null, false, sizeBillingGroup, false);
	    if (stmt == null) {
		return false;
	    }
	    rs = stmt.executeQuery();
	    if (!rs.next()) {
		return false;
	    }
	    // Only the first row counts, so the statement's ordering decides which price is checked.
	    return rs.getDouble(2) > 0;
	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	    return false;
	} finally {
	    DbUtils.close(rs, stmt);
	}
    }

    /**
     * Each step runs only when the one before returned nothing, so a match at a narrower group
     * hides wider ones.
     */
    private ArrayList findAllGeneralReplacementSalesPrice(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date, boolean replacement, Date endDate, boolean forContractProduct) throws ServerArchipelException
    {

	ArrayList allPrices = null;

	if (hasChargeSpecialSize() && shouldChargeSpecialReplacementPrice(plpc.getCustomer().getID())) {
	    // --------------------------------------------
	    // 1. Match SizeDefinition and SizeBillingGroup
	    long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), plpc.getSizeDefinition().getID());
	    allPrices = findAllGeneralReplacementSalesPriceBySizeBillingGroup(generalPriceList, plpc, date, replacement, endDate, sizeBillingGroupID, forContractProduct);
	    // --------------------------
	    // 2. Match Standard
	    if (allPrices.isEmpty()) {
		// A missing standard group falls back to -1, the same as ignoring the group.
		long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
		allPrices = findAllGeneralReplacementSalesPriceBySizeBillingGroup(generalPriceList, plpc, date, replacement, endDate, standardSizeBillingGroupID, forContractProduct);
	    }
	    // ----------------------------
	    // 3. Ignore the SizeBillingGroup
	    if (allPrices.isEmpty()) {
		allPrices = findAllGeneralReplacementSalesPriceBySizeBillingGroup(generalPriceList, plpc, date, replacement, endDate, -1, forContractProduct);
	    }
	} else {
	    // 1. Match the SizeDefinition ignoring the SizeBillingGroup
	    allPrices = findAllGeneralReplacementSalesPriceBySizeBillingGroup(generalPriceList, plpc, date, replacement, endDate, -1, forContractProduct);
	    // --------------------------
	    // 2. Match Standard
	    if (allPrices.isEmpty()) {
		long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
		allPrices = findAllGeneralReplacementSalesPriceBySizeBillingGroup(generalPriceList, plpc, date, replacement, endDate, standardSizeBillingGroupID, forContractProduct);
	    }
	}

	return allPrices;
    }

    private ArrayList findAllGeneralReplacementSalesPriceBySizeBillingGroup(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date, boolean replacement, Date endDate, long sizeBillingGroupID, boolean forContractProduct) throws ServerArchipelException
    {

	ResultSet rs = null;
	PreparedStatement stmt = null;
	try {

	    // This statement is not checked for null here, unlike in the exists check.
	    stmt = selectGeneralReplacementSalesPrice(generalPriceList, plpc, endDate, replacement, sizeBillingGroupID, forContractProduct);
	    rs = stmt.executeQuery();
	    GenericPrice po = null;

	    HashSet<GenericPrice> result = new HashSet<>();
	    boolean found = false;
	    Date dt = null;
	    // In the plain path the loop stops after the first row dated before the given date, so the
	    // result holds every newer row plus one earlier price; this relies on the statement
	    // returning rows newest first.
	    while (rs.next() && !found) {
		dt = rs.getDate(3);

		if (replacement) {
		    GeneralReplacementPrice grp = new GeneralReplacementPrice(rs.getLong(1));
		    grp.setPrice(rs.getDouble(2));
		    grp.setStartDate(dt);
		    grp.setGeneralPriceList(generalPriceList);
		    grp.setProduct(plpc.getProduct());
		    grp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
		    grp.setCreationTimestamp(rs.getTimestamp(7));
		    grp.setCreationUserID(rs.getLong(8));
		    if (forContractProduct) {
			// For contract products each row carries its own group in column 9, which replaces the
			// parameter for this and all later rows.
			sizeBillingGroupID = rs.getLong(9);
		    }
		    if (sizeBillingGroupID > 0) {
			grp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
			pdSizeBillingGroup.load(grp.getSizeBillingGroup());
		    }
		    // Outside contract products every price is editable; for contract products only those
		    // on the product's own size definition are.
		    grp.setEditable(!forContractProduct || isSameSizeDefinitionID(plpc, grp.getSizeDefinition().getID()));
		    po = grp;
		} else {
		    GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(1));
		    gsp.setPrice(rs.getDouble(2));
		    gsp.setStartDate(dt);
		    gsp.setGeneralPriceList(generalPriceList);
		    gsp.setProduct(plpc.getProduct());
		    gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
		    gsp.setCreationTimestamp(rs.getTimestamp(7));
		    gsp.setCreationUserID(rs.getLong(8));
		    if (forContractProduct) {
			sizeBillingGroupID = rs.getLong(9);
		    }
		    if (sizeBillingGroupID > 0) {
			gsp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
			pdSizeBillingGroup.load(gsp.getSizeBillingGroup());
		    }
		    gsp.setEditable(!forContractProduct || isSameSizeDefinitionID(plpc, gsp.getSizeDefinition().getID()));
		    po = gsp;
		}
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));

		// With size surcharge pricing or a contract product, every row is kept and only duplicate
		// ids are dropped, so no date cut-off applies.
		if (hasChargeSpecialSize() && (plpc.getCustomer().isUseProdSizeSurchargePricing() || forContractProduct)) {
		    boolean priceAlreadyAdded = false;
		    for (GenericPrice gp : result) {
			priceAlreadyAdded = priceAlreadyAdded || (gp.getID() == po.getID());
		    }
		    if (!priceAlreadyAdded) {
			result.add(po);
		    }
		} else {
		    found = ABSDateUtils.compareSQLDates(dt, date) < 0;
		    result.add(po);
		}
	    }

	    // Order from the query is not kept, because rows pass through a HashSet.
	    return new ArrayList(result);

	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	    // Callers test isEmpty on the result, so this null surfaces there as an exception.
	    return null;
	} finally {
	    DbUtils.close(rs, stmt);
	}
    }

    // TODO: GESTIRE IL RUOLO DELLA VOLUMEPRICE
    public ArrayList<GenericPrice> getAllCustomerReplacementSalesPrice(ProductListPerCustomer plpc, boolean replacement) throws ServerArchipelException
    {
	final Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ArrayList al = null;
	final String text = (replacement ? "REPLACEMENT" : "SALES");

	// Without a product and size there is nothing to bind for the query, so an empty list is
	// returned rather than null.
	if (plpc.getProduct() == null || plpc.getSizeDefinition() == null) {
	    return new ArrayList();
	}

	try {

	    String sqlStatement = "select CUSTOMER" + text + "PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP ";

	    if (!replacement) {
		sqlStatement += " , VOLUMEPRICE ";
	    }

	    sqlStatement += " , CREATIONUSER_ID \n"
		    + " , CREATIONTIMESTAMP \n"
		    + (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP\n " : "")
		    + " , SIZEBILLINGGROUP_ID \n"
		    + "from CUSTOMER" + text + "PRICE where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? ";

	    stmt = con.prepareStatement(sqlStatement);

	    stmt.setLong(1, plpc.getCustomerID());
	    stmt.setLong(2, plpc.getProduct().getID());
	    stmt.setLong(3, plpc.getSizeDefinition().getID());

	    rs = stmt.executeQuery();
	    // The fetch size is only a capacity hint for the list; the row count is not known before
	    // iterating.
	    al = new ArrayList(rs.getFetchSize());

	    while (rs.next()) {
		PersistentObject po = null;
		int index = 1;
		if (replacement) {
		    CustomerReplacementPrice crp = new CustomerReplacementPrice(rs.getLong(index++));
		    crp.setPrice(rs.getDouble(index++));
		    crp.setStartDate(rs.getDate(index++));
		    crp.setCustomerID(plpc.getCustomerID());
		    crp.setProduct(plpc.getProduct());
		    crp.setSizeDefinition(plpc.getSizeDefinition());
                    // SYSTEMUSER_ID and TIMESTAMP are read after the branch
                    ++index;
                    ++index;
		    crp.setCreationUserID(rs.getLong(index++));
		    crp.setCreationTimestamp(rs.getTimestamp(index++));
		    if (hasPriceRatification()) {
			crp.setRatificationStartDate(rs.getDate(index++));
			crp.setRatificationUserID(rs.getLong(index++));
			crp.setRatificationTimestamp(rs.getTimestamp(index++));
		    }
		    long sizeBillingGroupId = rs.getLong(index++);
		    // A null SIZEBILLINGGROUP_ID reads as 0 from getLong, so wasNull is what separates "no
		    // group" from a real id.
		    if (!rs.wasNull()) {
			crp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupId));
			pdSizeBillingGroup.load(crp.getSizeBillingGroup());
		    }
		    po = crp;
		} else {
		    CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(index++));
		    csp.setPrice(rs.getDouble(index++));
		    csp.setStartDate(rs.getDate(index++));
		    csp.setCustomerID(plpc.getCustomerID());
                    // SYSTEMUSER_ID and TIMESTAMP are read after the branch
                    ++index;
		    csp.setProduct(plpc.getProduct());
                    ++index;
		    csp.setSizeDefinition(plpc.getSizeDefinition());
		    // VOLUMEPRICE is selected only for sales prices, so it sits at index 6 here and the
		    // replacement branch skips straight to CREATIONUSER_ID.
		    csp.setVolume(rs.getInt(index++));
		    csp.setCreationUserID(rs.getLong(index++));
		    csp.setCreationTimestamp(rs.getTimestamp(index++));
		    // The optional ratification columns shift every later index by three, so
		    // SIZEBILLINGGROUP_ID is read last whatever the flags are; any column added to the
		    // select must keep this read order.
		    if (hasPriceRatification()) {
			csp.setRatificationStartDate(rs.getDate(index++));
			csp.setRatificationUserID(rs.getLong(index++));
			csp.setRatificationTimestamp(rs.getTimestamp(index++));
		    }
		    long sizeBillingGroupId = rs.getLong(index++);
		    if (!rs.wasNull()) {
			csp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupId));
			pdSizeBillingGroup.load(csp.getSizeBillingGroup());
		    }
		    po = csp;
		}
		// Columns 4 and 5 are SYSTEMUSER_ID and TIMESTAMP in both select forms, which is why the
		// branches only step the index over them.
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));

		al.add(po);

	    }

	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	    // On failure the rows read so far are returned, or null if the query never ran.
	    return al;
	} finally {
	    DbUtils.close(rs, stmt);
	}

	return al;

    }

    private GenericRepairPrice findCustomerRepairPrice(RepairType repairType, Customer customer, Date date) throws ServerArchipelException
    {
	return findCustomerRepairPrice(repairType, customer, date, true);
    }

    /**
     * Rows come newest first, so this returns the latest price starting on or before the date, or
     * when searchPriorTo is false the latest price of any date. Null means none was found or the
     * query failed.
     */
    public GenericRepairPrice findCustomerRepairPrice(RepairType repairType, Customer customer, Date date, boolean searchPriorTo)
	    throws ServerArchipelException
    {
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try {
	    Connection con = Transaction.getConnection();
	    String sqlStatement = "select CUSTOMERREPAIRPRICE_ID, PRICE, PRICEPERMINUTE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
		    + " from CUSTOMERREPAIRPRICE where CUSTOMER_ID = ? and REPAIRTYPE_ID = ? ";

	    if (searchPriorTo) {
		// This parameter is bound only when the clause is added, so both conditions must stay in
		// step.
		sqlStatement += "and STARTDATE <= ? ";
	    }

	    sqlStatement += "order by STARTDATE desc";

	    stmt = con.prepareStatement(sqlStatement);

	    stmt.setLong(1, customer.getID());
	    stmt.setLong(2, repairType.getID());
	    if (searchPriorTo) {
		stmt.setDate(3, date);
	    }

	    rs = stmt.executeQuery();
	    if (!rs.next()) {
		return null;
	    }
	    CustomerRepairPrice crp = new CustomerRepairPrice(rs.getLong(1));
	    crp.setPrice(rs.getDouble(2));
	    crp.setPricePerMinute(rs.getDouble(3));
	    crp.setStartDate(rs.getDate(4));
	    crp.setCustomer(customer);
	    crp.setRepairType(repairType);
	    crp.setSystemUserID(rs.getLong(5));
	    crp.setTimestamp(rs.getTimestamp(6));

	    return crp;

	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	    return null;
	} finally {
	    DbUtils.close(rs, stmt);
	}

    }

    private GenericRepairPrice findGeneralRepairPrice(GeneralPriceList generalPriceList, RepairType repairType, Date date) throws ServerArchipelException
    {
	final Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;

	try {

	    // Only the latest price starting on or before the date is used.
	    String sqlStatement = "select GENERALREPAIRPRICE_ID, PRICE, PRICEPERMINUTE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
		    + "from GENERALREPAIRPRICE where GENERALPRICELIST_ID = ? and REPAIRTYPE_ID = ? and STARTDATE <= ? order by STARTDATE desc";

	    stmt = con.prepareStatement(sqlStatement);

	    stmt.setLong(1, generalPriceList.getID());
	    stmt.setLong(2, repairType.getID());
	    stmt.setDate(3, date);

	    rs = stmt.executeQuery();
	    if (!rs.next()) {
		return null;
	    }
	    GeneralRepairPrice grp = new GeneralRepairPrice(rs.getLong(1));
	    grp.setPrice(rs.getDouble(2));
	    grp.setPricePerMinute(rs.getDouble(3));
	    grp.setStartDate(rs.getDate(4));
	    grp.setGeneralPriceList(generalPriceList);
	    grp.setRepairType(repairType);
	    grp.setSystemUserID(rs.getLong(5));
	    grp.setTimestamp(rs.getTimestamp(6));
	    return grp;

	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	    return null;
	} finally {
	    DbUtils.close(rs, stmt);
	}
    }

    private ArrayList<CustomerRentPrice> findCustomerChangesPerWeekPricesBySizeBillingGroupForPLPC(ProductListPerCustomer plpc, Date date, int priority, boolean checkFreq, long sizeBillingGroupID) throws ServerArchipelException
    {
	ArrayList<CustomerRentPrice> result = new ArrayList<>();
	// Billing method 1 with changes per week or rent frequency, or method 3 with invoice-frequency
	// rent prices, are the only cases priced here; anything else gets an empty list.
	if (((plpc.getBillingMethod() == 1) && (plpc.isChangesPerWeek() || plpc.isRentPriceFrequency())) || ((plpc.getBillingMethod() == 3) && plpc.isInvoiceFreqRelatedRentPrice())) {
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    try {
		Connection con = Transaction.getConnection();

		String sqlStatement = "select CUSTOMERRENTPRICE_ID, CHANGESPERWEEK, PRICE, STARTDATE, SYSTEMUSER_ID,\n"
			+ "TIMESTAMP, INVOICEFREQUENCYNUMBER, CONTRACTCOEFFICIENT, MAXINVENTORY\n"
			+ "from CUSTOMERRENTPRICE\n"
			+ "where PRODUCTLISTPERCUSTOMER_ID = ? and \n"
			+ "TYPEOFRENT = ? and \n"
			+ "STARTDATE <= ? \n"
			+ (sizeBillingGroupID > 0 ? "and SIZEBILLINGGROUP_ID = ?\n" : "and SIZEBILLINGGROUP_ID is null\n")
			+ (isSetPricePerChange()
				&& plpc.getBillingMethod() == 1
				&& plpc.isChangesPerWeek()
				? ""
				: " and CHANGESPERWEEK <> -1 ")
			+ "order by STARTDATE desc ";

		stmt = con.prepareStatement(sqlStatement);

		int idx = 1;
		stmt.setLong(idx++, plpc.getID());
		stmt.setInt(idx++, plpc.getRentType(hasUnderUse()));
		stmt.setDate(idx++, date);

		if (sizeBillingGroupID > 0) {
		    // The optional group id is the fourth and last parameter, so idx is not stepped
		    // further.
		    stmt.setLong(idx, sizeBillingGroupID);
		}

		rs = stmt.executeQuery();

		while (rs.next()) {
		    idx = 1;
		    CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(idx++));
		    crp.setChangesPerWeek(rs.getInt(idx++));
		    crp.setPrice(rs.getDouble(idx++));
		    crp.setStartDate(rs.getDate(idx++));
		    crp.setProductListPerCustomer(plpc);
		    crp.setTypeOfRent(plpc.getRentType(hasUnderUse()));
		    crp.setSystemUserID(rs.getLong(idx++));
		    crp.setTimestamp(rs.getTimestamp(idx++));
		    crp.setInvoiceFrequencyNumber(rs.getInt(idx++));
		    crp.setCoefficient(rs.getDouble(idx++));
		    if (sizeBillingGroupID > 0) {
			crp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
			pdSizeBillingGroup.load(crp.getSizeBillingGroup());
		    }
		    // MAXINVENTORY is the ninth and last column, so idx is not stepped further here.
		    crp.setMaxInventory(rs.getInt(idx));
		    // Rows come newest first, so a price already held for the same key wins over older
		    // ones; the priority is set only on rows that are kept.
		    if (!isChangesPerWeekPriceFound(crp, result, checkFreq)) {
			crp.setPriority(priority);
			result.add(crp);
		    }
		}
	    } catch (Exception e) {
		ExceptionHandlerServer.handle(e);
		// On failure the prices collected so far are returned, not null.
		return result;
	    } finally {
		DbUtils.close(rs, stmt);
	    }
	}

	return result;
    }


	/**
	 * Resolves weekly change prices by trying size billing groups in turn and returning the first
	 * non-empty result. With special-size charging it tries the product size's group, then the
	 * standard group, then rows with no group. Otherwise it tries no group, then the standard
	 * group. The sizeBillingGroupID set on dtoParameter by the last try stays on the caller's
	 * object.
	 */
	private ArrayList<CustomerRentPrice> findAllCustomerChangesPerWeekWPriceByStartDate(DTOCustomerChangesPerWeekPriceBySizeBillingGroupParameter dtoParameter, Date date, int priority) throws ServerArchipelException {

		if (hasChargeSpecialSize() && shouldChargeSpecialRentPrice(dtoParameter.getCustomerID())) {

			long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(dtoParameter.getProductID(), dtoParameter.getSizeDefinitionID());

			dtoParameter.setSizeBillingGroupID(sizeBillingGroupID);
			ArrayList<CustomerRentPrice> customerRentPrices = findAllCustomerChangePerWeekPriceByStartDateAndSizeBillingGroup(dtoParameter, date, priority);
			if (!customerRentPrices.isEmpty()) {
				return customerRentPrices;
			}

			// A missing standard group becomes -1, which the "> 0" check below treats as absent.
			long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;

			// Skips the standard-group query when it would repeat the one just run for the same
			// group.
			if (sizeBillingGroupID != standardSizeBillingGroupID && standardSizeBillingGroupID > 0) {
				dtoParameter.setSizeBillingGroupID(standardSizeBillingGroupID);
				customerRentPrices = findAllCustomerChangePerWeekPriceByStartDateAndSizeBillingGroup(dtoParameter, date, priority);
				if (!customerRentPrices.isEmpty()) {
					return customerRentPrices;
				}
			}

			// -1 makes the query match rows whose SIZEBILLINGGROUP_ID is null.
			dtoParameter.setSizeBillingGroupID(-1);
			return findAllCustomerChangePerWeekPriceByStartDateAndSizeBillingGroup(dtoParameter, date, priority);
		} else {
			dtoParameter.setSizeBillingGroupID(-1);
			ArrayList<CustomerRentPrice> customerRentPrices = findAllCustomerChangePerWeekPriceByStartDateAndSizeBillingGroup(dtoParameter, date, priority);
			if (!customerRentPrices.isEmpty()) {
				return customerRentPrices;
			}

			long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
			if (standardSizeBillingGroupID > 0) {
				dtoParameter.setSizeBillingGroupID(standardSizeBillingGroupID);
				return findAllCustomerChangePerWeekPriceByStartDateAndSizeBillingGroup(dtoParameter, date, priority);
			} else {
				return new ArrayList<CustomerRentPrice>();
			}

		}

	}

	/**
	 * Collects rows in query order up to and including the first one whose start date is before
	 * date. Later, older rows are never read. If an exception is handled, the rows gathered so far
	 * are returned.
	 */
	private ArrayList findAllCustomerChangePerWeekPriceByStartDateAndSizeBillingGroup(DTOCustomerChangesPerWeekPriceBySizeBillingGroupParameter dtoParameter, Date date, int priority) throws ServerArchipelException {

		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList result = new ArrayList();
		try {
			stmt = selectCustomerChangesPerWeekPriceBySizeBillingGroup(dtoParameter);
			rs = stmt.executeQuery();
			CustomerRentPrice crp = null;
			boolean found = false;
			while (rs.next() && !found) {
				crp = new CustomerRentPrice(rs.getLong(1));
				crp.setPrice(rs.getDouble(2));
				crp.setStartDate(rs.getDate(3));
				crp.setTypeOfRent(dtoParameter.getTypeOfRent());
				crp.setSystemUserID(rs.getLong(4));
				crp.setTimestamp(rs.getTimestamp(5));
				crp.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(6)));
				crp.setPriority(priority);
				crp.setCoefficient(rs.getDouble(8));
				result.add(crp);
				// Setting found only after the add keeps the earliest qualifying row in the
				// result.
				if (ABSDateUtils.compareSQLDates(crp.getStartDate(), date) < 0) {
					found = true;
				}

			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}


	/**
	 * Builds up to four union branches, from most to least specific. Branch 1 uses the plpc's own
	 * size and finishing method. Branch 2 uses the special size star. Branch 3 uses the special
	 * finishing method. Branch 4 uses both. Placeholders are bound in the same branch order below,
	 * so both sequences must stay in step.
	 */
	private PreparedStatement selectCustomerRentPriceDiscount(DTOSelectCustomerRentPriceDiscountParameter dtoParameter, Date date, boolean searchAny, int typeOfRent, boolean orderStartDateDesc) throws ServerArchipelException {

		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();

		// Rent types 7 and 1 share discounts. The SQL then uses a literal IN list, and setParam
		// leaves out the typeOfRent parameter, so both must compute this flag the same way.
		boolean specialDiscount = !dtoParameter.isPrice() && (typeOfRent == 7 || typeOfRent == 1);

		try {
			String sqlStatement = getSelectCustomerRentPriceDiscount(dtoParameter, specialDiscount, (dtoParameter.getPlpc().getSizeDefinition() != null || dtoParameter.getPlpc().getDTOSizeDefinition() != null), 1);

			if (searchAny) {
				// Branch 2 always filters on size, because it binds the special size star ID.
				sqlStatement += " union all " + getSelectCustomerRentPriceDiscount(dtoParameter, specialDiscount, true, 2);

				if ((dtoParameter.getPlpc().getFinishingMethod() != null || dtoParameter.getPlpc().getDTOFinMethod() != null)) {

					sqlStatement = sqlStatement + " union all " + getSelectCustomerRentPriceDiscount(dtoParameter, specialDiscount, (dtoParameter.getPlpc().getSizeDefinition() != null || dtoParameter.getPlpc().getDTOSizeDefinition() != null), 3);
					sqlStatement = sqlStatement + " union all " + getSelectCustomerRentPriceDiscount(dtoParameter, specialDiscount, true, 4);
				}
			}
			// column 7 is the query position, so the most specific match comes first
			sqlStatement = sqlStatement + "order by 7 asc, 3 " + (orderStartDateDesc ? "desc " : "asc ");

			stmt = con.prepareStatement(sqlStatement);

			ProductListPerCustomer plpc = dtoParameter.getPlpc();

			long sizeDefinitionID = getSizeFromPlpcOrDto(plpc);

			// -999 means no finishing method, so no finishing-method placeholder is bound. It must
			// match the FINISHINGMETHOD_ID filter that getSelect adds only when a method is
			// present.
			long finishingMethodID = -999;
			if ((dtoParameter.getPlpc().getFinishingMethod() != null)) {
				finishingMethodID = dtoParameter.getPlpc().getFinishingMethod().getID();
			} else if ((dtoParameter.getPlpc().getDTOFinMethod() != null)) {
				finishingMethodID = dtoParameter.getPlpc().getDTOFinMethod().getID();
			}

			int index = setParamForSelectCustomerRentPriceDiscount(stmt, 1, dtoParameter, date, typeOfRent, sizeDefinitionID, finishingMethodID);

			if (searchAny) {
				index = setParamForSelectCustomerRentPriceDiscount(stmt, index, dtoParameter, date, typeOfRent, getSpecialSizeStarID(), finishingMethodID);
				if ((dtoParameter.getPlpc().getFinishingMethod() != null || dtoParameter.getPlpc().getDTOFinMethod() != null)) {
					index = setParamForSelectCustomerRentPriceDiscount(stmt, index, dtoParameter, date, typeOfRent, sizeDefinitionID, getSpecialFinishingMethodID());
					setParamForSelectCustomerRentPriceDiscount(stmt, index, dtoParameter, date, typeOfRent, getSpecialSizeStarID(), getSpecialFinishingMethodID());
				}
			}

			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		return null;
	}

	/**
	 * The entity size definition wins over the DTO one. -999 means neither is set.
	 */
	private long getSizeFromPlpcOrDto(ProductListPerCustomer plpc) {

		long sizeDefinitionID = -999;
		if (plpc.getSizeDefinition() != null) {
			sizeDefinitionID = plpc.getSizeDefinition().getID();
		} else if (plpc.getDTOSizeDefinition() != null) {
			sizeDefinitionID = plpc.getDTOSizeDefinition().getID();
		}
		return sizeDefinitionID;
	}


	/**
	 * Binds one branch's placeholders in exactly the order getSelectCustomerRentPriceDiscount
	 * writes them. Each condition here must match the one that adds the placeholder. It returns
	 * the next free index so the following branch continues from it. For example, with a customer,
	 * product, size, a non-special rent type and a search-prior-to date, it binds indexes 1 to 5
	 * and returns 6.
	 */
	private int setParamForSelectCustomerRentPriceDiscount(PreparedStatement stmt, int index, DTOSelectCustomerRentPriceDiscountParameter dtoParameter, Date date, int typeOfRent, long sizeDefintionID, long finishingMethodID) throws SQLException {

		stmt.setLong(index++, dtoParameter.getPlpc().getCustomerID());
		// Falls back to the DTO product when no product entity is set.
		stmt.setLong(index++, dtoParameter.getPlpc().getProduct() != null ? dtoParameter.getPlpc().getProduct().getID() : dtoParameter.getPlpc().getDTOProduct().getID());
		if (sizeDefintionID != -999) {
			stmt.setLong(index++, sizeDefintionID);
		}
		if (finishingMethodID != -999) {
			stmt.setLong(index++, finishingMethodID);
		}


		boolean specialDiscount = !dtoParameter.isPrice() && (typeOfRent == 7 || typeOfRent == 1);
		if (!specialDiscount) {
			stmt.setInt(index++, typeOfRent);
		}

		// -999 means no invoice frequency filter, the same test getSelect uses.
		if (dtoParameter.isPrice() && dtoParameter.getInvoiceFrequencyNumber() != -999) {
			stmt.setInt(index++, InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(dtoParameter.getInvoiceFrequencyNumber()));
		}

		if (dtoParameter.isSearchPriorTo()) {
			stmt.setDate(index++, date);
		}

		if (dtoParameter.isPrice() && dtoParameter.getPlpc().getID() > 0) {
			stmt.setLong(index++, dtoParameter.getPlpc().getID());
		}

		// A size billing group of 0 or less binds nothing, because the SQL uses "is null" instead.
		if (dtoParameter.isPrice() && dtoParameter.getSizeBillingGroupID() > 0) {
			stmt.setLong(index++, dtoParameter.getSizeBillingGroupID());
		}

		return index;
	}


	/**
	 * Every fragment ends in a space or newline, so appended " union all" and "order by" text
	 * joins cleanly. Column 7 is the literal position number. Price queries add columns 8 (invoice
	 * frequency) and 9 (contract coefficient).
	 */
	private String getSelectCustomerRentPriceDiscount(DTOSelectCustomerRentPriceDiscountParameter parameterObject, boolean specialDiscount, boolean checkSizeDefintion, int position) {

		String text = parameterObject.isPrice() ? "PRICE" : "DISCOUNT";

		String sqlStatement = "select CRP.CUSTOMERRENT" + text + "_ID, CRP." + text + ", CRP.STARTDATE, CRP.SYSTEMUSER_ID, CRP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, "
				+ (position) + (parameterObject.isPrice() ? ",CRP.INVOICEFREQUENCYNUMBER, CRP.CONTRACTCOEFFICIENT " : " ") +
				"from CUSTOMERRENT" + text + " CRP, PRODUCTLISTPERCUSTOMER PLPC where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and "
				+ (checkSizeDefintion ? "PLPC.SIZEDEFINITION_ID = ? and " : "")
				+ (parameterObject.getPlpc().getFinishingMethod() != null || parameterObject.getPlpc().getDTOFinMethod() != null ? "PLPC.FINISHINGMETHOD_ID = ? and " : "") +
				(specialDiscount ? " CRP.TYPEOFRENT in ( 7, 1) "
						: " CRP.TYPEOFRENT = ? ") +
				(parameterObject.isPrice() && parameterObject.getInvoiceFrequencyNumber() != -999 ? " and CRP.INVOICEFREQUENCYNUMBER = ? " : " ");


		if (parameterObject.isSearchPriorTo()) {
			// An exact match fixes the start date. Otherwise any row starting on or before date
			// qualifies.
			sqlStatement += "and CRP.STARTDATE " + (parameterObject.isExactMatchStartDate() ? "=" : "<=") + " ? ";
		}

		if (parameterObject.getPlpc().getID() > 0 && parameterObject.isPrice()) {
			sqlStatement += " and PLPC.PRODUCTLISTPERCUSTOMER_ID = ? ";
		}

		if (parameterObject.isPrice()) {
			sqlStatement += (parameterObject.getSizeBillingGroupID() > 0 ? " and CRP.SIZEBILLINGGROUP_ID = ?\n" : " and CRP.SIZEBILLINGGROUP_ID is null\n");
		}

		return sqlStatement;
	}


	/**
	 * Returns a single price or discount row, or null. Price lookups use the same size billing
	 * group fallback order as findAllCustomerChangesPerWeekWPriceByStartDate. Discounts ignore
	 * size billing groups, and the -999 invoice frequency disables that filter.
	 */
	public PersistentObject findCustomerRentPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, boolean exactMatchPLPC, boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException {

		DTOSelectCustomerRentPriceDiscountParameter dtoParameters = new DTOSelectCustomerRentPriceDiscountParameter();

		dtoParameters.setPlpc(plpc);
		dtoParameters.setPrice(price);
		dtoParameters.setSearchPriorTo(searchPriorTo);
		dtoParameters.setInvoiceFrequencyNumber(-999);
		dtoParameters.setExactMatchStartDate(exactMatchStartDate);

		if (price) {

			CustomerRentPrice customerRentPrice = null;

			long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;

			if (hasChargeSpecialSize() && shouldChargeSpecialRentPrice(plpc.getCustomerID())) {

				long sizeDefinitionID = getSizeFromPlpcOrDto(plpc);

				// This uses getProduct() directly, unlike the binding code, which can fall back to
				// the DTO product.
				long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), sizeDefinitionID);

				dtoParameters.setSizeBillingGroupID(sizeBillingGroupID);

				customerRentPrice = (CustomerRentPrice) findCustomerRentPriceDiscountBySizeBillingGroup(dtoParameters, date, searchAny, exactMatchPLPC, orderStartDateDesc);

				if (customerRentPrice == null) {
					if (sizeBillingGroupID != standardSizeBillingGroupID && standardSizeBillingGroupID > 0) {
						dtoParameters.setSizeBillingGroupID(standardSizeBillingGroupID);
						customerRentPrice = (CustomerRentPrice) findCustomerRentPriceDiscountBySizeBillingGroup(dtoParameters, date, searchAny, exactMatchPLPC, orderStartDateDesc);
					}
				}

				if (customerRentPrice == null) {
					dtoParameters.setSizeBillingGroupID(-1);
					customerRentPrice = (CustomerRentPrice) findCustomerRentPriceDiscountBySizeBillingGroup(dtoParameters, date, searchAny, exactMatchPLPC, orderStartDateDesc);
				}
				return customerRentPrice;
			} else {
				dtoParameters.setSizeBillingGroupID(-1);
				customerRentPrice = (CustomerRentPrice) findCustomerRentPriceDiscountBySizeBillingGroup(dtoParameters, date, searchAny, exactMatchPLPC, orderStartDateDesc);
				if (customerRentPrice == null && standardSizeBillingGroupID > 0) {
					dtoParameters.setSizeBillingGroupID(standardSizeBillingGroupID);
					customerRentPrice = (CustomerRentPrice) findCustomerRentPriceDiscountBySizeBillingGroup(dtoParameters, date, searchAny, exactMatchPLPC, orderStartDateDesc);
				}
				return customerRentPrice;
			}
		} else {
			return findCustomerRentPriceDiscountBySizeBillingGroup(dtoParameters, date, searchAny, exactMatchPLPC, orderStartDateDesc);
		}
	}


	/**
	 * Returns the first row that passes the exactMatchPLPC filter. Because rows are ordered by
	 * branch position and then start date, this is the most specific match, and the latest one
	 * when orderStartDateDesc is set.
	 */
	private PersistentObject findCustomerRentPriceDiscountBySizeBillingGroup(DTOSelectCustomerRentPriceDiscountParameter dtoParameters, Date date, boolean searchAny, boolean exactMatchPLPC, boolean orderStartDateDesc) throws ServerArchipelException {

		ResultSet rs = null;
		PreparedStatement stmt = null;
		int typeOfRent = dtoParameters.getPlpc().getRentType(hasUnderUse());
		try {
			stmt = selectCustomerRentPriceDiscount(dtoParameters, date, searchAny, typeOfRent, orderStartDateDesc);
			rs = stmt.executeQuery();
			PersistentObject po = null;
			while (rs.next()) {

				long plpcID = rs.getLong(6);

				// With exactMatchPLPC, rows from other plpc records are skipped rather than taken
				// as a less specific match.
				if (exactMatchPLPC && plpcID != dtoParameters.getPlpc().getID())
					continue;

				if (dtoParameters.isPrice()) {
					CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
					crp.setPrice(rs.getDouble(2));
					crp.setStartDate(rs.getDate(3));
					// The caller's plpc object is reused only when the row belongs to it.
					// Otherwise a plpc holding just the ID is attached.
					if (plpcID != dtoParameters.getPlpc().getID()) {
						crp.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
					} else {
						crp.setProductListPerCustomer(dtoParameters.getPlpc());
					}
					// Records the rent type the query used, not a value read from the row. The
					// type-7/1 shared discount therefore reports the plpc's own type.
					crp.setTypeOfRent((byte) typeOfRent);

					crp.setInvoiceFrequencyNumber(rs.getInt(8));
					crp.setCoefficient(rs.getDouble(9));

					// -1 or 0 means the row was matched with a null group, so no group is
					// attached.
					if (dtoParameters.getSizeBillingGroupID() > 0) {
						crp.setSizeBillingGroup(new SizeBillingGroup(dtoParameters.getSizeBillingGroupID()));
					}
					po = crp;
				} else {
					CustomerRentDiscount crd = new CustomerRentDiscount(rs.getLong(1));
					crd.setDiscount(rs.getDouble(2));
					crd.setStartDate(rs.getDate(3));
					if (plpcID != dtoParameters.getPlpc().getID()) {
						crd.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
					} else {
						crd.setProductListPerCustomer(dtoParameters.getPlpc());
					}
					crd.setTypeOfRent((byte) typeOfRent);
					po = crd;
				}

				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				return po;
			}


		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	/**
	 * List version of findCustomerRentPriceDiscount with the same fallback order. Each group is
	 * passed explicitly, and -1L selects rows with no size billing group. An empty list, never
	 * null, is returned when nothing matches at any level.
	 */
	public ArrayList findAllCustomerRentPriceDiscount( ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, Date  endDate ) throws ServerArchipelException {

		if (price) {

			long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;

			if (hasChargeSpecialSize() && shouldChargeSpecialRentPrice(plpc.getCustomerID())) {

				long sizeDefinitionID = getSizeFromPlpcOrDto(plpc);

				long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), sizeDefinitionID);

				ArrayList customerRentPriceList = findAllCustomerRentPriceDiscountBySizeBillingGroup(plpc, date, price, searchPriorTo, searchAny, endDate, sizeBillingGroupID);

				if (customerRentPriceList.isEmpty()) {

					// Avoids repeating the query when the product's group is already the standard
					// group.
					if (sizeBillingGroupID != standardSizeBillingGroupID && standardSizeBillingGroupID > 0) {
						customerRentPriceList = findAllCustomerRentPriceDiscountBySizeBillingGroup(plpc, date, price, searchPriorTo, searchAny, endDate, standardSizeBillingGroupID);
					}
				}

				if (customerRentPriceList.isEmpty()) {
					customerRentPriceList = findAllCustomerRentPriceDiscountBySizeBillingGroup(plpc, date, price, searchPriorTo, searchAny, endDate, -1L);
				}
				return customerRentPriceList;
			} else {

				ArrayList customerRentPriceList = findAllCustomerRentPriceDiscountBySizeBillingGroup(plpc, date, price, searchPriorTo, searchAny, endDate,  -1L);

				if (customerRentPriceList.isEmpty() && standardSizeBillingGroupID > 0) {
					customerRentPriceList = findAllCustomerRentPriceDiscountBySizeBillingGroup(plpc, date, price, searchPriorTo, searchAny, endDate, standardSizeBillingGroupID);
				}
				return customerRentPriceList;
			}
		} else {
			return findAllCustomerRentPriceDiscountBySizeBillingGroup(plpc, date, price, searchPriorTo, searchAny, endDate, -1L);
		}
	}

    /**
     * Reads customer-specific prices or discounts newest first. Prices are collected until the
     * first one that starts before date, so the list ends with the one in force. Discounts keep
     * only the first row. Any exception is handed to ExceptionHandlerServer and null is returned.
     */
    private ArrayList findAllCustomerRentPriceDiscountBySizeBillingGroup(ProductListPerCustomer plpc,
                                                                  Date date, boolean price, boolean searchPriorTo, boolean searchAny, Date endDate, long sizeBillingGroupID) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        int typeOfRent = plpc.getRentType(hasUnderUse());
        try {

            DTOSelectCustomerRentPriceDiscountParameter dtoParameters = new DTOSelectCustomerRentPriceDiscountParameter();
            dtoParameters.setPlpc(plpc);
            dtoParameters.setPrice(price);
            dtoParameters.setSearchPriorTo(searchPriorTo);
            // -999 turns off filtering by invoice frequency.
            dtoParameters.setInvoiceFrequencyNumber(-999);
            dtoParameters.setExactMatchStartDate(false);
            dtoParameters.setSizeBillingGroupID(sizeBillingGroupID);
            stmt = selectCustomerRentPriceDiscount(dtoParameters, endDate, searchAny, typeOfRent, true);
            rs = stmt.executeQuery();
            PersistentObject po = null;
            ArrayList result = new ArrayList();
            boolean found = false;
            while (rs.next() && !found) {
                if (price) {
                    CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
                    crp.setPrice(rs.getDouble(2));
                    crp.setStartDate(rs.getDate(3));
                    long plpcID = rs.getLong(6);
                    // A row can belong to another product list entry; only the caller's own entry
                    // is reused, any other gets a new object holding just its id.
                    if (plpcID != plpc.getID()) {
                        crp.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
                    } else {
                        crp.setProductListPerCustomer(plpc);
                    }
                    crp.setTypeOfRent((byte) typeOfRent);
                    crp.setInvoiceFrequencyNumber(rs.getInt(8));
                    crp.setCoefficient(rs.getDouble(9));
                    if (sizeBillingGroupID > 0) {
                        crp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
                    }
                    found = ABSDateUtils.compareSQLDates(crp.getStartDate(), date) < 0;
                    po = crp;
                } else {
                    found = true;
                    CustomerRentDiscount crd = new CustomerRentDiscount(rs.getLong(1));
                    crd.setDiscount(rs.getDouble(2));
                    crd.setStartDate(rs.getDate(3));
                    long plpcID = rs.getLong(6);
                    if (plpcID != plpc.getID()) {
                        crd.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
                    } else {
                        crd.setProductListPerCustomer(plpc);
                    }
                    crd.setTypeOfRent((byte) typeOfRent);
                    po = crd;
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                result.add(po);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * With exactMatchStartDate the start date must equal date; otherwise any start on or before
     * date matches.
     */
    private PreparedStatement selectGeneralReplacePrice(PersistentObject priceDiscountList, ProductListPerCustomer plpc,
                                                      Date date, boolean exactMatchStartDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "select GENERALREPLACEMENTPRICE_ID, STARTDATE, SYSTEMUSER_ID, " +
                    "TIMESTAMP, 1, CREATIONTIMESTAMP, CREATIONUSER_ID " +
                    "from GENERALREPLACEMENTPRICE where GENERALPRICELIST_ID = ? " +
                    "and PRODUCT_ID = ? and STARTDATE " + (exactMatchStartDate ? "=" : "<=") + " ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, priceDiscountList.getID());
            // The product id comes from the entity when set, else from its DTO; one of the two
            // must be present.
            stmt.setLong(index++, plpc.getProduct() != null ? plpc.getProduct().getID() : plpc.getDTOProduct().getID());
            stmt.setDate(index++, date);

            return stmt;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    private PreparedStatement selectGeneralRentPriceDiscount(PersistentObject priceDiscountList,
                                                             ProductListPerCustomer plpc, Date date, boolean price, int typeOfRent, boolean orderStartDateDesc,
                                                             int invoiceFrequencyNumber, boolean exactMatchStartDate, long sizeBillingMethodID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {

            // The size id comes from the entity or else from the DTO; one of them must be non-null
            // or this throws, and the exception is handled and null returned.
            long sizeID = plpc.getSizeDefinition() != null ? plpc.getSizeDefinition().getID() : plpc.getDTOSizeDefinition().getID();
            String sqlStatement = getSQLGeneralRentPriceDiscount(1, typeOfRent, price, invoiceFrequencyNumber, exactMatchStartDate,
                    sizeID > 0, plpc.getFinishingMethod() != null || plpc.getDTOFinMethod() != null, sizeBillingMethodID, date);
            // Branch 2 always filters on size, because the special "star" size id is bound for it
            // even when the product has no size of its own.
            sqlStatement += " union all ";
            sqlStatement += getSQLGeneralRentPriceDiscount(2, typeOfRent, price, invoiceFrequencyNumber, exactMatchStartDate,
                    true, plpc.getFinishingMethod() != null || plpc.getDTOFinMethod() != null, sizeBillingMethodID, date);
            // Branches 3 and 4, which match the special finishing method, are added only when the
            // product has a finishing method; the parameter binding below checks the same
            // condition, so the two must change together.
            if (plpc.getFinishingMethod() != null || plpc.getDTOFinMethod() != null) {
                sqlStatement += " union all ";
                sqlStatement += getSQLGeneralRentPriceDiscount(3, typeOfRent, price, invoiceFrequencyNumber, exactMatchStartDate,
                        sizeID > 0, true, sizeBillingMethodID, date);
                sqlStatement += " union all ";
                sqlStatement += getSQLGeneralRentPriceDiscount(4, typeOfRent, price, invoiceFrequencyNumber, exactMatchStartDate,
                        true, true, sizeBillingMethodID, date);
            }

            // Sorting by the branch number first puts rows from the most specific branch (1, the
            // product's own size and finishing method) ahead of the wildcard branches, so a caller
            // that stops at the first usable row prefers the most specific match; inside a branch,
            // the start date (column 4) orders the rows.
            sqlStatement += "order by 1 asc, 4 " + (orderStartDateDesc ? "desc " : "asc ");

            stmt = con.prepareStatement(sqlStatement);
            // -999 marks no finishing method, so setParamForStmtGeneralRentPriceDiscount binds
            // none.
            long finishingMethodID = -999;
            if (plpc.getFinishingMethod() != null || plpc.getDTOFinMethod() != null) {
                finishingMethodID = plpc.getFinishingMethod() != null ? plpc.getFinishingMethod().getID() : plpc.getDTOFinMethod().getID();
            }
            // Parameters are bound in the same order the union branches were appended, and each
            // call returns the next free index, so the SQL text and these calls must add or skip
            // the same placeholders under the same conditions.
            int index = setParamForStmtGeneralRentPriceDiscount(stmt, 1, priceDiscountList, plpc, date, price,
                    typeOfRent, invoiceFrequencyNumber, sizeID, finishingMethodID, sizeBillingMethodID);

            index = setParamForStmtGeneralRentPriceDiscount(stmt, index, priceDiscountList, plpc, date, price,
                    typeOfRent, invoiceFrequencyNumber, getSpecialSizeStarID(), finishingMethodID, sizeBillingMethodID);

            if (plpc.getFinishingMethod() != null || plpc.getDTOFinMethod() != null) {
                index = setParamForStmtGeneralRentPriceDiscount(stmt, index, priceDiscountList, plpc, date, price,
                        typeOfRent, invoiceFrequencyNumber, sizeID, getSpecialFinishingMethodID(), sizeBillingMethodID);

                setParamForStmtGeneralRentPriceDiscount(stmt, index, priceDiscountList, plpc, date, price,
                        typeOfRent, invoiceFrequencyNumber, getSpecialSizeStarID(), getSpecialFinishingMethodID(), sizeBillingMethodID);
            }

            return stmt;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    /**
     * Mirrors the placeholder order of getSQLGeneralRentPriceDiscount: list id, product id, the
     * optional size, the optional finishing method, rent type, then the optional invoice
     * frequency, start date and size billing group. Example: a size, no finishing method, a price
     * with frequency -999, a date and group 7 uses placeholders 1 to 6 and returns 7.
     */
    private int setParamForStmtGeneralRentPriceDiscount(PreparedStatement stmt, int index,
                                                        PersistentObject priceDiscountList, ProductListPerCustomer plpc,
                                                        Date date, boolean price, int typeOfRent, int invoiceFrequencyNumber, long sizeID,
                                                        long finishingMethodID, long sizeBillingGroupID) throws SQLException {
        stmt.setLong(index++, priceDiscountList.getID());
        stmt.setLong(index++, plpc.getProduct() != null ? plpc.getProduct().getID() : plpc.getDTOProduct().getID());
        // A size id of 0 or less binds no placeholder; this matches only the branches whose
        // checkSize flag is sizeID > 0.
        if (sizeID > 0) {
            stmt.setLong(index++, sizeID);
        }
        // -999 means no finishing method and binds nothing, just as checkFM false leaves the
        // column out of the SQL.
        if (finishingMethodID != -999) {
            stmt.setLong(index++, finishingMethodID);
        }
        stmt.setInt(index++, typeOfRent);

        // -999 means any invoice frequency, so neither the condition nor the parameter is added.
        if (price && invoiceFrequencyNumber != -999) {
            stmt.setInt(index++, InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
        }
        if (date != null) {
            stmt.setDate(index++, date);
        }
        if (sizeBillingGroupID > 0) {
            stmt.setLong(index++, sizeBillingGroupID);
        }
        return index;
    }

    /**
     * sizeBillingGroupID follows a three-way rule for prices: -999 means no group filter, and the
     * group column is selected instead; a positive id filters on that group; any other value, such
     * as -1, keeps only rows with no group.
     */
    private String getSQLGeneralRentPriceDiscount(int position, int typeOfRent, boolean price, int invoiceFrequencyNumber,
                                                  boolean exactMatchStartDate, boolean checkSize, boolean checkFM,
                                                  long sizeBillingGroupID, Date date) {
        String text = price ? "PRICE" : "DISCOUNT";
        // Rent types 2 and 4 add a CHANGESPERWEEK column, which shifts the column positions after
        // it.
        String textChangesPerWeek = (typeOfRent == 2 || typeOfRent == 4) ? ", CHANGESPERWEEK " :  "";
        String textSizeBillingGroup = "";
        if (price && sizeBillingGroupID != -999) {
            textSizeBillingGroup = sizeBillingGroupID > 0 ? "and SIZEBILLINGGROUP_ID = ?\n " : " and SIZEBILLINGGROUP_ID is null\n";
        }
        return "select " + position
                + ", GENERALRENT" + text + "_ID,\n" + text
                + ",STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CREATIONTIMESTAMP, CREATIONUSER_ID "
                + textChangesPerWeek + "\n"
                + (price && sizeBillingGroupID == -999 ?  ",SIZEBILLINGGROUP_ID\n" : "")
                + "from GENERALRENT" + text + "\n"
                + "where GENERAL" + text + "LIST_ID = ? and \n"
                + "PRODUCT_ID = ? and \n" + (checkSize ? "SIZEDEFINITION_ID = ? and \n" : "")
                + (checkFM ? "FINISHINGMETHOD_ID = ? and \n" : "")
                + "TYPEOFRENT = ? " + (price && invoiceFrequencyNumber != -999
                ? ( " and INVOICEFREQUENCYNUMBER = ? \n") : "")
                + retrieveStartDateQuerryCondition(exactMatchStartDate, date)
                + textSizeBillingGroup;
    }

    /**
     * With a null date no start date condition is added, and
     * setParamForStmtGeneralRentPriceDiscount binds no date either.
     */
    private String retrieveStartDateQuerryCondition(boolean exactMatchStartDate, Date date) {

        return (date != null ? ("and STARTDATE " + (exactMatchStartDate ? "=" : "<=") + " ? \n") : "");
    }

    /**
     * Returns only the first row, so orderStartDateDesc decides whether the newest or oldest
     * discount is used; branch ordering still comes first. The group argument -1 adds "is null"
     * only for prices, so it has no effect on discounts.
     */
    private PersistentObject findGeneralRentDiscount(PersistentObject priceDiscountList,
                                                     ProductListPerCustomer plpc, Date date, boolean orderStartDateDesc,
                                                     boolean exactMatchStartDate) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            stmt = selectGeneralRentPriceDiscount(priceDiscountList, plpc, date, false, 1, orderStartDateDesc,
                    -999, exactMatchStartDate, -1);
            rs = stmt.executeQuery();

            if (!rs.next()) return null;

            // Column 1 is the branch number, so mapping starts at column 2.
            int index = 2;
            GeneralRentDiscount grd = new GeneralRentDiscount(rs.getLong(index++));
            grd.setDiscount(rs.getDouble(index++));
            grd.setStartDate(rs.getDate(index++));
            grd.setSystemUserID(rs.getLong(index++));
            grd.setTimestamp(rs.getTimestamp(index++));
            grd.setProduct(plpc.getProduct());
            grd.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
            grd.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
            grd.setCreationTimestamp(rs.getTimestamp(index++));
            grd.setCreationUserID(rs.getLong(index++));
            grd.setGeneralDiscountList((GeneralDiscountList) priceDiscountList);
            grd.setTypeOfRent((byte) 1);
            return grd;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Reports whether a replacement price row exists. Any failure, including a statement that
     * could not be built, gives false rather than an error.
     */
    public boolean existsGeneralReplacePriceForReleaseProduct(PersistentObject priceList, ProductListPerCustomer plpc,
                                                            Date date, boolean exactMatchStartDate) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {

            stmt = selectGeneralReplacePrice(priceList, plpc, date, exactMatchStartDate);
            if (stmt == null) {
                return false;
            }
            rs = stmt.executeQuery();

            if (!rs.next()) return false;

            //need only to check if this query returns a row

            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Prices with special size charging look up the size's own billing group first, then the
     * standard group, then rows with no group. Without special size charging, rows with no group
     * come first and the standard group is the fallback. Discounts never filter by group.
     */
    private ArrayList findGeneralRentPriceDiscount(PersistentObject priceDiscountList,
                                                   ProductListPerCustomer plpc, Date date, boolean price, Date endDate, boolean forContractProduct) throws ServerArchipelException {
        if(price) {
            long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ?
                    pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
            // Contract products take every group at once (-999), so each row keeps its own group.
            if (hasChargeSpecialSize() && shouldChargeSpecialRentPrice(plpc.getCustomerID())) {
                if(forContractProduct) {
                    return findGeneralRentPriceDiscountBySizeBillingGroup(priceDiscountList, plpc, date, price, endDate, forContractProduct, -999);
                }
                long sizeDefinitionID = getSizeFromPlpcOrDto(plpc);
                long sizeBillingGroupID = sizeDefinitionID > 0 ?
                        pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), sizeDefinitionID) : -1;
                ArrayList generalRentPriceList = findGeneralRentPriceDiscountBySizeBillingGroup(priceDiscountList, plpc, date, price, endDate, forContractProduct, sizeBillingGroupID);
                // The standard group is retried only if it exists and differs from the group
                // already searched.
                if(generalRentPriceList.isEmpty() && sizeBillingGroupID != standardSizeBillingGroupID && standardSizeBillingGroupID > 0) {
                    generalRentPriceList = findGeneralRentPriceDiscountBySizeBillingGroup(priceDiscountList, plpc, date, price, endDate, forContractProduct, standardSizeBillingGroupID);
                }
                if(generalRentPriceList.isEmpty()) {
                    generalRentPriceList = findGeneralRentPriceDiscountBySizeBillingGroup(priceDiscountList, plpc, date, price, endDate, forContractProduct, -1);
                }
                return  generalRentPriceList;
            }
            ArrayList generalRentPriceList = findGeneralRentPriceDiscountBySizeBillingGroup(priceDiscountList, plpc, date, price, endDate, forContractProduct, -1);
            if(generalRentPriceList.isEmpty() && standardSizeBillingGroupID > 0) {
                generalRentPriceList = findGeneralRentPriceDiscountBySizeBillingGroup(priceDiscountList, plpc, date, price, endDate, forContractProduct, standardSizeBillingGroupID);
            }
            return generalRentPriceList;
        }
        return findGeneralRentPriceDiscountBySizeBillingGroup(priceDiscountList, plpc, date, price, endDate, forContractProduct, -1);
    }

    private ArrayList findGeneralRentPriceDiscountBySizeBillingGroup(PersistentObject priceDiscountList, ProductListPerCustomer plpc,
                                                                     Date date, boolean price, Date endDate, boolean forContractProduct, long sizeBillingGroupID) throws ServerArchipelException {
        // Rent types 2 and 4 have no general rent price, so an empty list is returned without a
        // query.
        if (price && (plpc.getRentType(hasUnderUse()) == 2 || plpc.getRentType(hasUnderUse()) == 4)) return new ArrayList();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        int typeOfRent = plpc.getRentType(hasUnderUse());
        // Discounts are always looked up under rent type 1.
        if (!price) typeOfRent = 1;
        try {
            // The start date bound is endDate, not date; date is used only below to decide when to
            // stop reading.
            stmt = selectGeneralRentPriceDiscount(priceDiscountList, plpc, endDate, price, typeOfRent, true,
                    -999, false, sizeBillingGroupID);
            rs = stmt.executeQuery();
            PersistentObject po = null;
            // A set removes repeated objects; whether equal rows collapse depends on the entity
            // equality, and the resulting list order is not kept.
            HashSet result = new HashSet();
            boolean found = false;
            // Rows come newest first per branch. For non-contract products, reading stops after
            // the first price starting before date, so every later-starting price plus the one in
            // force is returned. A discount stops after its first row.
            while (rs.next() && !found) {
                int index = 2;
                if (price) {
                    GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(index++));
                    grp.setPrice(rs.getDouble(index++));
                    grp.setStartDate(rs.getDate(index++));
                    grp.setSystemUserID(rs.getLong(index++));
                    grp.setTimestamp(rs.getTimestamp(index++));
                    grp.setProduct(plpc.getProduct());
                    grp.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                    grp.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                    grp.setCreationTimestamp(rs.getTimestamp(index++));
                    grp.setCreationUserID(rs.getLong(index++));
                    long selectedSizeBillingGroup;
                    if (sizeBillingGroupID == -999) {
                        // Only when all groups were queried does the row carry its group column,
                        // right after CREATIONUSER_ID.
                        selectedSizeBillingGroup = rs.getLong(index++);
                    } else {
                        selectedSizeBillingGroup = sizeBillingGroupID;
                    }
                    if (selectedSizeBillingGroup > 0) {
                        grp.setSizeBillingGroup(new SizeBillingGroup(selectedSizeBillingGroup));
                        // fill the billing info of the size billing group
                        pdSizeBillingGroup.load(grp.getSizeBillingGroup());
                    }
                    grp.setGeneralPriceList((GeneralPriceList) priceDiscountList);
                    grp.setTypeOfRent(typeOfRent);
                    // Contract product prices are editable only when the row matches the product's
                    // own size and finishing method, not a wildcard branch.
                    grp.setEditable(!forContractProduct || checkIsSameSizeAndFinishingMethod(plpc, grp.getSizeDefinition().getID(), grp.getFinishingMethod().getID()));
                    found = !forContractProduct && ABSDateUtils.compareSQLDates(grp.getStartDate(), date) < 0;
                    po = grp;
                } else {
                    found = !forContractProduct;
                    GeneralRentDiscount grd = new GeneralRentDiscount(rs.getLong(index++));
                    grd.setDiscount(rs.getDouble(index++));
                    grd.setStartDate(rs.getDate(index++));
                    grd.setSystemUserID(rs.getLong(index++));
                    grd.setTimestamp(rs.getTimestamp(index++));
                    grd.setProduct(plpc.getProduct());
                    grd.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                    grd.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                    grd.setCreationTimestamp(rs.getTimestamp(index++));
                    grd.setCreationUserID(rs.getLong(index++));
                    grd.setGeneralDiscountList((GeneralDiscountList) priceDiscountList);
                    grd.setTypeOfRent((byte) typeOfRent);
                    po = grd;
                }
                result.add(po);
            }
            return new ArrayList(result);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    private boolean checkIsSameSizeAndFinishingMethod(ProductListPerCustomer plpc, long sizeID, long finishingMethodID) {
        return isSameFinishingMethodID(plpc, finishingMethodID) && isSameSizeDefinitionID(plpc, sizeID);
    }

    private boolean isSameFinishingMethodID(ProductListPerCustomer plpc, long finishingMethodID) {
        long plpcFinishingMethodID = plpc.getFinishingMethod() != null ?
                plpc.getFinishingMethod().getID() : plpc.getDTOFinMethod().getID();
        return finishingMethodID == plpcFinishingMethodID;
    }

    private boolean isSameSizeDefinitionID(ProductListPerCustomer plpc, long sizeID) {
        long plpcSizeID = plpc.getSizeDefinition() != null ?
                 plpc.getSizeDefinition().getID() : plpc.getDTOSizeDefinition().getID();
        return sizeID == plpcSizeID;
    }


	/**
	* Loads the changes-per-week prices of the rent type of the given product list
	* as CustomerRentPrice objects, or returns null when the list uses none of them.
	*/
	public ArrayList getAllCustomerChangesPerWeekPrices(ProductListPerCustomer plpc
	) throws ServerArchipelException
	{
		if ( !plpc.isChangesPerWeek() &&
			!plpc.isRentPriceFrequency() &&
			!plpc.isInvoiceFreqRelatedRentPrice() )
			return null;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try
		{
			String sqlStatement =
				"select " +
					"CUSTOMERRENTPRICE_ID, " +
					"PRICE, " +
					"STARTDATE, " +
					"CHANGESPERWEEK, " +
					"SYSTEMUSER_ID, " +
					"TIMESTAMP, " +
					"INVOICEFREQUENCYNUMBER, " +
					"CONTRACTCOEFFICIENT "+
					" , CREATIONUSER_ID \n"+
					" , CREATIONTIMESTAMP \n" +
					(hasPriceRatification() ? ", RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "" ) +
					" , SIZEBILLINGGROUP_ID"+
					", MAXINVENTORY \n"+
				"from CUSTOMERRENTPRICE " +
				"where " +
					"PRODUCTLISTPERCUSTOMER_ID = ? and " +
					"TYPEOFRENT = ?" +
				(isSetPricePerChange() ? "" : " and CHANGESPERWEEK <> -1 ");

			stmt = con.prepareStatement( sqlStatement );

			stmt.setLong( 1, plpc.getID() );
			stmt.setInt( 2, plpc.getRentType( hasUnderUse() ) );

			rs = stmt.executeQuery();

			// getFetchSize is only a driver hint, used here as the initial capacity; the list
			// still grows to hold every row.
			al = new ArrayList( rs.getFetchSize() );

			while ( rs.next() )
			{
				byte column = 1;

				CustomerRentPrice crp =
					new CustomerRentPrice( rs.getLong( column++ ) );

				crp.setPrice( rs.getDouble( column++ ) );
				crp.setStartDate( rs.getDate( column++ ) );
				crp.setProductListPerCustomer( plpc );
				crp.setChangesPerWeek( rs.getShort( column++ ) );
				// The rent type is not selected; it is copied from the product list because the
				// query already filters on it.
				crp.setTypeOfRent( (byte) plpc.getRentType( hasUnderUse() ) );
				crp.setSystemUserID( rs.getLong( column++ ) );
				crp.setTimestamp( rs.getTimestamp( column++ ) );
				crp.setInvoiceFrequencyNumber( rs.getInt( column++ ) );
				crp.setCoefficient( rs.getDouble( column++ ) );

				crp.setCreationUserID( rs.getLong( column++ ) );
				crp.setCreationTimestamp( rs.getTimestamp( column++ ) );
				
				// Ratification columns sit between CREATIONTIMESTAMP and SIZEBILLINGGROUP_ID in
				// the select, so they must be read here, before the size billing group, or every
				// later column shifts by three.
				if ( hasPriceRatification() )
				{
					crp.setRatificationStartDate( rs.getDate( column++ ) );
					crp.setRatificationUserID( rs.getLong( column++ ) );
					crp.setRatificationTimestamp( rs.getTimestamp( column++ ) );
				}
				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing size billing
				// group apart from an ID; without a group the field stays unset and no load
				// happens.
				long sizeBillingGroupID = rs.getLong(column++);
				if ( !rs.wasNull() )
				{
					crp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
					pdSizeBillingGroup.load(crp.getSizeBillingGroup());
				}
				crp.setMaxInventory(rs.getInt(column++));

				al.add( crp );
			}
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle( e );
		}
		finally
		{
			DbUtils.close( rs, stmt );
		}
		// Returns null when the query fails and ExceptionHandlerServer.handle does not rethrow,
		// and an empty list when no rows match.
		return al;
	}

	private ArrayList getAllCustomerRentPriceDiscounts(
		ProductListPerCustomer plpc, boolean price
	) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		String text = price ? "PRICE" : "DISCOUNT";
		int typeOfRent = plpc.getRentType( hasUnderUse() );
		// For rent types 7 and 1 the discount is looked up across both types at once, so the query
		// uses a fixed IN list and the type parameter is not bound.
		boolean specialDiscount = !price && (
							typeOfRent==7 ||
							typeOfRent==1
					  		);

		try
		{
			String sqlStatement =
			"select CUSTOMERRENT"+text+"_ID, "+text+", STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
			" , CREATIONUSER_ID \n"+
			" , CREATIONTIMESTAMP \n" +
			(price ? " , CONTRACTCOEFFICIENT, SIZEBILLINGGROUP_ID \n" : "" ) +
			(hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "" ) +
 			"from CUSTOMERRENT"+text+" "+
 			"where PRODUCTLISTPERCUSTOMER_ID = ? and "+(specialDiscount ? " TYPEOFRENT in (7, 1) " : " TYPEOFRENT = ? ");

 			if ( price )
			{
				// Only rows with zero changes per week are plain rent prices; the other rows
				// belong to the changes-per-week list.
				sqlStatement += " and CHANGESPERWEEK = 0";
			}

			stmt = con.prepareStatement( sqlStatement );

			int idx = 1;
			stmt.setLong( idx++, plpc.getID() );

			// The type parameter exists in the SQL only when the special discount IN list is not
			// used; binding it otherwise would reference a nonexistent placeholder.
			if ( !specialDiscount )
				stmt.setInt( idx++, typeOfRent );

			rs = stmt.executeQuery();

			al = new ArrayList( rs.getFetchSize() );

			while ( rs.next() )
			{
				int index = 1;
				PersistentObject po = null;
				if ( price )
				{
					CustomerRentPrice crp =
						new CustomerRentPrice( rs.getLong( index++ ) );

					crp.setPrice( rs.getDouble( index++ ) );
					crp.setStartDate( rs.getDate( index++ ) );
					crp.setProductListPerCustomer( plpc );
					crp.setTypeOfRent( (byte) typeOfRent );
					// Price rows carry CONTRACTCOEFFICIENT and SIZEBILLINGGROUP_ID after the
					// creation columns, so the index skips 4 and 5 here and continues at 6; the
					// shared columns 4 and 5 are read by fixed position after the branch.
					index+=2;	// SYSTEMUSER_ID and TIMESTAMP are read below for both kinds
					crp.setCreationUserID(rs.getLong(index++));
					crp.setCreationTimestamp(rs.getTimestamp(index++));
					crp.setCoefficient(rs.getDouble(index++));
					long sizeBillingGroupID = rs.getLong(index++);
					if ( !rs.wasNull() )
					{
						crp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
						pdSizeBillingGroup.load(crp.getSizeBillingGroup());
					}
					// In the price branch the ratification columns follow SIZEBILLINGGROUP_ID,
					// matching the select order where they come after the price-only columns;
					// moving either block in the SQL requires moving it here too.
					if ( hasPriceRatification() )
					{
						crp.setRatificationStartDate( rs.getDate( index++ ) );
						crp.setRatificationUserID( rs.getLong( index++ ) );
						crp.setRatificationTimestamp( rs.getTimestamp( index++ ) );
					}

					po=crp;
				}
				else
				{
					// Discount rows have no coefficient or size billing group columns, so
					// ratification fields start at column 8 rather than after them.
					CustomerRentDiscount crd =
						new CustomerRentDiscount( rs.getLong( 1 ) );

					crd.setDiscount( rs.getDouble( 2 ) );
					crd.setStartDate( rs.getDate( 3 ) );
					crd.setProductListPerCustomer( plpc );
					crd.setTypeOfRent( (byte) typeOfRent );
					crd.setCreationUserID(rs.getLong(6));
					crd.setCreationTimestamp(rs.getTimestamp(7));

					if ( hasPriceRatification() )
					{
						crd.setRatificationStartDate( rs.getDate( 8 ) );
						crd.setRatificationUserID( rs.getLong( 9 ) );
						crd.setRatificationTimestamp( rs.getTimestamp( 10) );
					}

					po=crd;
				}

				// Columns 4 and 5 are SYSTEMUSER_ID and TIMESTAMP in both query shapes, so they
				// are read by fixed position for prices and discounts alike.
				po.setSystemUserID( rs.getLong( 4 ) );
				po.setTimestamp( rs.getTimestamp( 5 ) );

				al.add( po );
			}
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle( e );
		}
		finally
		{
			DbUtils.close( rs, stmt );
		}
		return al;
	}

	/**
	 * Two prices count as the same slot when changes per week, max inventory and size billing
	 * group all match; both groups null also counts as a match. The invoice frequency number is
	 * compared only when checkFreq is set and the stored entry has rent type 8.
	 */
	private boolean isChangesPerWeekPriceFound( GenericRentPrice grp, ArrayList result, boolean checkFreq )
	{
		Iterator it = result.iterator();
		while ( it.hasNext() )
		{
			GenericRentPrice grp1 = (GenericRentPrice) it.next();
			if (
				grp1.getChangesPerWeek() == grp.getChangesPerWeek()
				&& grp1.getMaxInventory() == grp.getMaxInventory()
			        && (
				!checkFreq || grp1.getTypeOfRent() != 8 || grp1.getInvoiceFrequencyNumber() == grp.getInvoiceFrequencyNumber()
			    	)
				&&
			    	(
				(grp1.getSizeBillingGroup() != null) && (grp.getSizeBillingGroup() != null) && (grp1.getSizeBillingGroup().getID() == (grp.getSizeBillingGroup().getID()))
				||
				(grp1.getSizeBillingGroup() == null) && (grp.getSizeBillingGroup() == null)
			    	)
			  )
			  return true;
		}
		return false;
	}

	/**
	 * Builds the statement for general emblem prices, newest start date first; with a date only
	 * prices starting on or before that day qualify, because trunc drops the time part. Returns
	 * null if preparing fails and the handler does not rethrow, and the caller owns closing it.
	 */
	private PreparedStatement selectGeneralEmblemPrice(GeneralPriceList generalPriceList, EmblemTemplateLine emblem, Date date) 
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt= null;
		
		try
		{
			String sqlStatement =
				"select "+
				"GENERALEMBLEMPRICE_ID, "+
				"PRICE, "+
				"STARTDATE, "+
				"SYSTEMUSER_ID, "+
				"TIMESTAMP "+
				"from "+
				"  GENERALEMBLEMPRICE "+
				"where "+
				" GENERALPRICELIST_ID = ? and "+
				"   PRODUCT_ID = ? and "+
				"   SIZEDEFINITION_ID = ? "+
				(date != null ? " and trunc(STARTDATE) <= ? " : "")+
				"order by STARTDATE desc";
			stmt= con.prepareStatement(sqlStatement);
			
			int index= 1;
			
			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, emblem.getProduct().getID());
			stmt.setLong(index++, emblem.getSizeDefinition().getID());
			if ( date != null )
				stmt.setDate(index++, date);
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		return stmt;
	}

	private GenericPrice findGeneralEmblemPrice(GeneralPriceList generalPriceList, EmblemTemplateLine emblem, Date date
	) throws ServerArchipelException
	{	
		// An emblem line without a product cannot be priced from the general list, so null is
		// returned before any query.
		if ( emblem.getProduct() == null )
			return null;

		ResultSet rs   = null;
		PreparedStatement stmt = null;
		try
		{
			stmt = selectGeneralEmblemPrice( generalPriceList, emblem, date );
			if ( stmt == null )
				return null;
			// Because rows are ordered by STARTDATE descending, the first row is the price in
			// force on the given date.
			rs = stmt.executeQuery();			
			if ( !rs.next() )
				return null;
		
			GeneralEmblemPrice gep;
			GenericPrice po = null;

			gep = new GeneralEmblemPrice(rs.getLong(1));
			gep.setPrice(rs.getDouble(2));
			gep.setStartDate(rs.getDate(3));
			gep.setGeneralPriceList(generalPriceList);
			gep.setProduct(emblem.getProduct());
			gep.setSizeDefinition(emblem.getSizeDefinition());
			po=gep;

			po.setSystemUserID( rs.getLong( 4 ) );
			po.setTimestamp( rs.getTimestamp( 5 ) );
			
			return po;
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Collects all prices starting on or before endDate, newest first, up to and including the
	 * first one that starts before date; that last row is the price already in force when the
	 * period begins. Example: with starts on 1 Mar, 1 Feb and 1 Jan and a period of 15 Feb to 31
	 * Mar, the 1 Mar and 1 Feb rows are returned and the 1 Jan row is never read.
	 */
	private ArrayList findGeneralEmblemPrice(GeneralPriceList generalPriceList, EmblemTemplateLine emblem, 
		                                       Date date, Date endDate) 
	throws ServerArchipelException
	{	
		if ( emblem.getProduct() == null )
			return null;

		ResultSet rs   = null;
		PreparedStatement stmt = null;
		try
		{
			stmt = selectGeneralEmblemPrice( generalPriceList, emblem, endDate );
			// An empty list here means the statement could not be prepared, while null below means
			// the query itself failed.
			if ( stmt == null )
				return new ArrayList();
			rs = stmt.executeQuery();			
		
			GeneralEmblemPrice gep;
			GenericPrice po = null;

			ArrayList result = new ArrayList();
			boolean found = false;
			// The found test comes after rs.next, so one extra row may be fetched but is never
			// added.
			while (rs.next() && !found) 
			{
				gep = new GeneralEmblemPrice(rs.getLong(1));
				gep.setPrice(rs.getDouble(2));
				gep.setStartDate(rs.getDate(3));
				gep.setGeneralPriceList(generalPriceList);
				gep.setProduct(emblem.getProduct());
				gep.setSizeDefinition(emblem.getSizeDefinition());
				po=gep;

				po.setSystemUserID( rs.getLong( 4 ) );
				po.setTimestamp( rs.getTimestamp( 5 ) );
				
				result.add(po);
				if ( ABSDateUtils.compareSQLDates(gep.getStartDate(), date) < 0 )
					found = true;
			}
			return result;
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	private PersistentObject findCustomerEmblemTemplatePrice(EmblemTemplate emblem, Date date)
	throws ServerArchipelException
	{
		return findCustomerEmblemTemplatePrice( emblem, date, true );
	}

	private ArrayList findCustomerEmblemTemplatePrice(EmblemTemplate emblem, Date date, Date endDate)
	throws ServerArchipelException
	{
		return findCustomerEmblemTemplatePrice( emblem, date, true, endDate );
	}
	/**
	 * The caller owns the returned statement and must close it. Without searchPriorTo no date is
	 * bound and all template prices are returned, newest first.
	 */
	private PreparedStatement selectCustomerEmblemTemplatePrice(EmblemTemplate emblem, Date date, boolean searchPriorTo) 
	throws ServerArchipelException
	{
      PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		
		try
		{
			String sqlStatement =
			       "select EMBLEMTEMPLATEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "+
			       "from EMBLEMTEMPLATEPRICE "+
			       "where EMBLEMTEMPLATE_ID = ? ";
			if ( searchPriorTo )
					sqlStatement += "and trunc(STARTDATE) <= ? ";
			sqlStatement += "order by STARTDATE desc ";

			stmt= con.prepareStatement(sqlStatement);

			int index= 1;
			
			stmt.setLong(index++, emblem.getID());
			if ( searchPriorTo )
				stmt.setDate(index++, date);
			return stmt;
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	public PersistentObject findCustomerEmblemTemplatePrice(EmblemTemplate emblem, Date date, boolean searchPriorTo) 
	throws ServerArchipelException
	{
		ResultSet rs= null;
		PreparedStatement stmt= null;
		try
		{
			stmt = selectCustomerEmblemTemplatePrice(emblem, date, searchPriorTo);
			if ( stmt == null )
				return null;
         rs = stmt.executeQuery();
			if ( !rs.next() )
				return null;
			EmblemTemplatePrice po= new EmblemTemplatePrice( rs.getLong(1) );
			po.setPrice(rs.getDouble(2));
			po.setStartDate(rs.getDate(3));
			po.setSystemUserID( rs.getLong( 4 ) );
			po.setTimestamp( rs.getTimestamp( 5 ) );
			return po;
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	public ArrayList findCustomerEmblemTemplatePrice(EmblemTemplate emblem, Date date, 
                                                    boolean searchPriorTo, Date endDate) 
	throws ServerArchipelException
	{
		ResultSet rs= null;
		PreparedStatement stmt= null;
		ArrayList result = new ArrayList();
		try
		{
			// endDate bounds the query and date only stops the scan, so the rows span the whole
			// period plus the price in force at its start.
			stmt = selectCustomerEmblemTemplatePrice(emblem, endDate, searchPriorTo);
			if ( stmt == null )
				return result;
			rs = stmt.executeQuery();
		
			EmblemTemplatePrice po = null;
			boolean found = false;
			while (rs.next() && !found) {
				po= new EmblemTemplatePrice( rs.getLong(1) );
				po.setPrice(rs.getDouble(2));
				po.setStartDate(rs.getDate(3));
				po.setSystemUserID( rs.getLong( 4 ) );
				po.setTimestamp( rs.getTimestamp( 5 ) );

				result.add(po);
				if ( ABSDateUtils.compareSQLDates(po.getStartDate(), date) < 0 )
					found = true;
			}
			return result;
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Loads every price of the template regardless of start date, linking each to the template;
	 * the order follows the database, since the query has no order by.
	 */
	private ArrayList getAllCustomerEmblemTemplatePrices(EmblemTemplate emblem)
	throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt= null;
		ResultSet rs= null;
		ArrayList al= null;

		try
		{
			String sqlStatement =
				"select EMBLEMTEMPLATEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "+
				"from EMBLEMTEMPLATEPRICE "+
				"where EMBLEMTEMPLATE_ID = ? "
				;

			stmt= con.prepareStatement(sqlStatement);
		
			stmt.setLong(1, emblem.getID());
			rs= stmt.executeQuery();

			al= new ArrayList( rs.getFetchSize() );

			while ( rs.next() )
			{
				PersistentObject po = null;
				EmblemTemplatePrice tep = new EmblemTemplatePrice( rs.getLong(1) );
				tep.setPrice(rs.getDouble(2));
				tep.setStartDate(rs.getDate(3));
				tep.setEmblemTemplate(emblem);
				po=tep;
				po.setSystemUserID( rs.getLong( 4 ) );
				po.setTimestamp( rs.getTimestamp( 5 ) );

				al.add(po);
			}
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	private PersistentObject findCustomerEmblemPrice(EmblemTemplateLine emblem, Date date)
	throws ServerArchipelException
	{
		return findCustomerEmblemPrice( emblem, date, true );
	}

	private ArrayList findCustomerEmblemPrice(EmblemTemplateLine emblem, Date date, Date endDate)
	throws ServerArchipelException
	{
		return findCustomerEmblemPrice( emblem, date, true, endDate );
	}
	/**
	 * This matches the template statement but reads per-line prices from EMBLEMTEMPLATELINEPRICE.
	 */
	private PreparedStatement selectCustomerEmblemPrice(EmblemTemplateLine emblem, Date date, boolean searchPriorTo) 
	throws ServerArchipelException
	{
      PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		
		try
		{
			String sqlStatement =
			       "select EMBLEMTEMPLATELINEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "+
			       "from EMBLEMTEMPLATELINEPRICE "+
			       "where EMBLEMTEMPLATELINE_ID = ? ";
			if ( searchPriorTo )
					sqlStatement += "and trunc(STARTDATE) <= ? ";
			sqlStatement += "order by STARTDATE desc ";

			stmt= con.prepareStatement(sqlStatement);

			int index= 1;
			
			stmt.setLong(index++, emblem.getID());
			if ( searchPriorTo )
				stmt.setDate(index++, date);
			return stmt;
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	public PersistentObject findCustomerEmblemPrice(EmblemTemplateLine emblem, Date date, boolean searchPriorTo) 
	throws ServerArchipelException
	{
		ResultSet rs= null;
		PreparedStatement stmt= null;
		try
		{
			stmt = selectCustomerEmblemPrice(emblem, date, searchPriorTo);
			if ( stmt == null )
				return null;
         rs = stmt.executeQuery();
			if ( !rs.next() )
				return null;
			EmblemTemplateLinePrice po= new EmblemTemplateLinePrice( rs.getLong(1) );
			po.setPrice(rs.getDouble(2));
			po.setStartDate(rs.getDate(3));
			po.setSystemUserID( rs.getLong( 4 ) );
			po.setTimestamp( rs.getTimestamp( 5 ) );
			return po;
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	public ArrayList findCustomerEmblemPrice(EmblemTemplateLine emblem, Date date, 
                                                    boolean searchPriorTo, Date endDate) 
	throws ServerArchipelException
	{
		ResultSet rs= null;
		PreparedStatement stmt= null;
		ArrayList result = new ArrayList();
		try
		{
			// It uses the same cut-off as the template variant: all rows up to endDate, stopping
			// after the first one that starts before date.
			stmt = selectCustomerEmblemPrice(emblem, endDate, searchPriorTo);
			if ( stmt == null )
				return result;
			rs = stmt.executeQuery();
		
			EmblemTemplateLinePrice po = null;
			boolean found = false;
			while (rs.next() && !found) {
				po= new EmblemTemplateLinePrice( rs.getLong(1) );
				po.setPrice(rs.getDouble(2));
				po.setStartDate(rs.getDate(3));
				po.setSystemUserID( rs.getLong( 4 ) );
				po.setTimestamp( rs.getTimestamp( 5 ) );

				result.add(po);
				if ( ABSDateUtils.compareSQLDates(po.getStartDate(), date) < 0 )
					found = true;
			}
			return result;
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	private ArrayList getAllCustomerEmblemPrices(EmblemTemplateLine emblem) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlStatement = "select EMBLEMTEMPLATELINEPRICE_ID, PRICE, STARTDATE," 
				+ " SYSTEMUSER_ID, TIMESTAMP from EMBLEMTEMPLATELINEPRICE where EMBLEMTEMPLATELINE_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, emblem.getID());
			rs = stmt.executeQuery();			
			// Fetch size is only an initial capacity hint. The list stays null if the handler
			// returns after an error.
			al = new ArrayList(rs.getFetchSize());			

			while (rs.next())
			{
				PersistentObject po = null;				
				
				EmblemTemplateLinePrice tep = new EmblemTemplateLinePrice(rs.getLong(1));
				tep.setPrice(rs.getDouble(2));				
				tep.setStartDate(rs.getDate(3));
				tep.setEmblemTemplateLine(emblem);
				po = tep;
				po.setSystemUserID(rs.getLong(4));				
				po.setTimestamp(rs.getTimestamp(5));				
				al.add(po);
			}
		} 
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Looks up the priority of the customer's own price list.
	 */
	public int getSpecificPriceListPriority(long customerID, int priceType,
			Date date) throws ServerArchipelException {
		String text = "PRICE";
		return getSpecificPriceListPriority(customerID, priceType, date, text);
	}
	
	public int getSpecificPriceListPriority(long customerID, int priceType,
			Date date, String text) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// The text prefix forms the table and column names. With "PRICE" these are
			// PRICELISTPERCUSTOMER and GENERALPRICELIST_ID. Only customer-specific lists are
			// matched, meaning no general list or an id of 0, and only those active on the date,
			// bounds included.
			String sqlStatement = "select PRIORITY from " + text + 
			"LISTPERCUSTOMER where CUSTOMER_ID = ? and nvl(GENERAL" + text
					+ "LIST_ID, 0) = 0 and DATEACTIVE <= ? and DATEINACTIVE >= ? and PRICETYPE = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, date);
			stmt.setDate(3, date);
			stmt.setInt(4, priceType);
			rs = stmt.executeQuery();

			// -1 means no active list. It is also returned after a handled error. Only the first
			// row is read.
			if (!rs.next())
				return -1;

			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return -1;
	}
	
	/**
	 * Exactly one of employment or inventory must be given. The result is the newest price,
	 * optionally one starting on or before the date. Null means no price or a handled error.
	 */
	public PersistentObject findWearerPrice(WearerEmployment wearerEmp, WearerInventory wearerInv, Date date, boolean searchPriorTo) throws ServerArchipelException{
		if(wearerEmp == null && wearerInv == null)
			throw new IllegalArgumentException("Wearer employment and wearer inventory must not be both null.");
		
		if(wearerEmp != null && wearerInv != null)
			throw new IllegalArgumentException("Wearer employment and wearer inventory must not be both NOT null.");
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PersistentObject po = null;
		
		String sqlStatement = "";
		long id = 0;
		try{
			if(wearerEmp != null){
				sqlStatement = "select wearerempprice_id, startdate, price from wearerempprice p " +
						"\twhere p.weareremployment_id = ? ";
				id = wearerEmp.getID();
				po = new WearerEmpPrice();
				((WearerEmpPrice)po).setWearerEmployment(wearerEmp);
			}
			
			if(wearerInv != null){
				sqlStatement = "select wearerinvprice_id, startdate, price from wearerinvprice p " +
						"\twhere p.wearerinventory_id = ? ";
				id = wearerInv.getID();
				po = new WearerInvPrice();
				((WearerInvPrice)po).setWearerInventory(wearerInv);
			}
			
			// With a date filter the date becomes parameter 2, and the binding below must stay in
			// step with this.
			if(searchPriorTo)
				sqlStatement += "and p.startdate <= ? ";

			// newest price first, only the first row is used
			sqlStatement += "order by p.startdate desc ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			
			if(searchPriorTo)
				stmt.setDate(2, date);

			rs = stmt.executeQuery();
			
			if(!rs.next()){
				return null;
			}
			
			po.setID(rs.getLong(1));
			if (wearerEmp != null){
			((WearerEmpPrice)po).setStartDate(rs.getDate(2));
			((WearerEmpPrice)po).setPrice(rs.getDouble(3));}
			if(wearerInv != null){
			((WearerInvPrice)po).setStartDate(rs.getDate(2));
			((WearerInvPrice)po).setPrice(rs.getDouble(3));}

		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		
		return po;
	}
	
	/**
	 * The caller owns the returned statement and must close it. Null is returned when preparation
	 * fails after the handler.
	 */
	private PreparedStatement selectGeneralInsurancePrice(GeneralPriceList generalPriceList, CustomerProdSizeFM prodSizeFM, Date date) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// get the general insurance price, from the exact match then for * * to the closest one
			String sqlStatement = "select GENERALINSURANCEPRICE_ID, PRICE, STARTDATE," +
					" SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 1, CREATIONTIMESTAMP, CREATIONUSER_ID from GENERALINSURANCEPRICE" +
					" where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and" +
					" SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and STARTDATE <= ? " +
					" UNION ALL select GENERALINSURANCEPRICE_ID, PRICE, STARTDATE," +
					" SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 2, CREATIONTIMESTAMP, CREATIONUSER_ID from GENERALINSURANCEPRICE" +
					" where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and" +
					" SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and STARTDATE <= ? " +
					" UNION ALL select GENERALINSURANCEPRICE_ID, PRICE, STARTDATE," +
					" SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 3, CREATIONTIMESTAMP, CREATIONUSER_ID from GENERALINSURANCEPRICE" +
					" where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and" +
					" SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and STARTDATE <= ? " +
					" UNION ALL select GENERALINSURANCEPRICE_ID, PRICE, STARTDATE," +
					" SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 4, CREATIONTIMESTAMP, CREATIONUSER_ID from GENERALINSURANCEPRICE" +
					" where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and" +
					" SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and STARTDATE <= ? " +
					"order by 8 asc, 3 desc";
			// Parameters are bound in placeholder order: five per branch, twenty in all. The
			// branch sequence below must match the tiers 1 to 4 in the SQL.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			
			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, prodSizeFM.getProduct().getID());
			stmt.setLong(index++, prodSizeFM.getSizeDefinition().getID());
			stmt.setLong(index++, prodSizeFM.getFinishingMethod().getID());
			stmt.setDate(index++, date);

			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, prodSizeFM.getProduct().getID());
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setLong(index++, prodSizeFM.getFinishingMethod().getID());
			stmt.setDate(index++, date);
			
			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, prodSizeFM.getProduct().getID());
			stmt.setLong(index++, prodSizeFM.getSizeDefinition().getID());
			stmt.setLong(index++, getSpecialFinishingMethodID());
			stmt.setDate(index++, date);
			
			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, prodSizeFM.getProduct().getID());
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setLong(index++, getSpecialFinishingMethodID());
			stmt.setDate(index++, date);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		}

		return stmt;
	}

	private GenericPrice findGeneralInsurancePriceForGPL(GeneralPriceList generalPriceList, CustomerProdSizeFM prodSizeFM, Date date) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		GenericPrice po = null;
		GeneralInsurancePrice gip = new GeneralInsurancePrice();
		gip.setGeneralPriceList(generalPriceList);
		gip.setProduct(prodSizeFM.getProduct());
		gip.setSizeDefinition(prodSizeFM.getSizeDefinition());
		gip.setFinishingMethod(prodSizeFM.getFinishingMethod());
		
		try
		{
			stmt = selectGeneralInsurancePrice(generalPriceList, prodSizeFM, date);
			
			if (stmt == null)
				return null;
			
			rs = stmt.executeQuery();

			if (!rs.next())
				return null;
			
			// The first row is the best match. Its size and finishing method can be the special
			// ones, so they replace the requested values.
			gip.setID(rs.getLong(1));
			gip.setPrice(rs.getDouble(2));				
			gip.setStartDate(rs.getDate(3));
			gip.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
			gip.setFinishingMethod(new FinishingMethod(rs.getLong(7)));
			gip.setCreationTimestamp(rs.getTimestamp(9));
			gip.setCreationUserID(rs.getLong(10));

			po = gip;
			po.setSystemUserID(rs.getLong(4));				
			po.setTimestamp(rs.getTimestamp(5));				
		}
		catch(Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return po; 		
	}
	
	private ArrayList<GenericPrice> findGeneralInsurancePriceForGPL(GeneralPriceList generalPriceList, CustomerProdSizeFM prodSizeFM, Date date, Date endDate) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		GenericPrice po = null;
		GeneralInsurancePrice gip = null;
		
		try
		{
			// Prices are selected up to the end date so that changes within the range are
			// included.
			stmt = selectGeneralInsurancePrice(generalPriceList, prodSizeFM, endDate);
			
			// An empty list means the statement could not be prepared. Null below means the query
			// itself failed.
			if (stmt == null)
				return new ArrayList<GenericPrice>();
			
			rs = stmt.executeQuery();
			
			// A set drops duplicate rows but loses the query order, so callers must not rely on
			// the list order.
			HashSet result = new HashSet();
			boolean found = false;
			
			// collect prices until the first one starting before the given date
			while (rs.next()&& !found) 
			{
				gip = new GeneralInsurancePrice();
				gip.setGeneralPriceList(generalPriceList);
				gip.setProduct(prodSizeFM.getProduct());
				gip.setSizeDefinition(prodSizeFM.getSizeDefinition());
				gip.setFinishingMethod(prodSizeFM.getFinishingMethod());
				
				gip.setID(rs.getLong(1));
				gip.setPrice(rs.getDouble(2));				
				gip.setStartDate(rs.getDate(3));
				gip.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
				gip.setFinishingMethod(new FinishingMethod(rs.getLong(7)));
				gip.setCreationTimestamp(rs.getTimestamp(9));
				gip.setCreationUserID(rs.getLong(10));
				
				// Only a price stored for the exact size and finishing method is editable. Rows
				// from the special size or method tiers are shown but not editable.
				if (prodSizeFM.getSizeDefinition() != null && prodSizeFM.getFinishingMethod() != null)
					gip.setEditable(prodSizeFM.getSizeDefinition().getID() == gip.getSizeDefinition().getID() && prodSizeFM.getFinishingMethod().getID() == gip.getFinishingMethod().getID());
				
				po = gip;
				po.setSystemUserID(rs.getLong(4));				
				po.setTimestamp(rs.getTimestamp(5));
				result.add(po);
				
				// The first row starting strictly before the date is the price already in effect
				// at the date. It is kept, and collection stops after it. Rows are ordered by tier
				// first, so the stop can come inside a less specific tier once the earlier tiers
				// had only later prices.
				if (ABSDateUtils.compareSQLDates(gip.getStartDate(), date) < 0 )
					found = true;
			}

			return new ArrayList<GenericPrice>(result); 		
		}
		catch(Exception e) 
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return null;
	}

    /**
     * Returns one item per matching price row, typed by priceUpdateListType. On a chain update
     * (isChainUpdate), price lists with no matching price rows also come back, carrying only the
     * price-list part. On any exception the handler is called and the return value is whatever was
     * built so far, possibly null.
     */
    public ArrayList getProductsForPriceUpdateGPL(int priceType, int priceUpdateListType,
            boolean allPriceIndexCodes, String fromPriceIndexCode, String toPriceIndexCode,
            boolean allPriceList, String fromPriceCode, String toPriceCode,
            boolean allProductGroups, boolean allProducts, boolean allSizes,
            boolean allFinishingMethods, boolean allWeighingCategories,
            boolean allRepairTypes, boolean allChanges, boolean allSpecialCharges,
            String fromProductGroupCode, String toProductGroupCode,
            String fromProductCode, String toProductCode, String fromSizeCode,
            String toSizeCode, String fromFinishingMethodCode,
            String toFinishingMethodCode, String fromWeighingCategoryCode,
            String toWeighingCategoryCode, long fromChanges, long toChanges,
            long fromFrequency, long toFrequency, String fromRepairTypeCode,
            String toRepairTypeCode, String fromSpecialChargeCode,
            String toSpecialChargeCode, boolean applyCurrency, long currencyID,
            boolean allChains, String fromChainCode, String toChainCode,
            Date startDate, Date undoPriceUpdateDate, boolean allBudgetProtectionComponents, int fromBudgetProtectionComponent, int toBudgetProtectionComponent, boolean isChainUpdate)
            throws ServerArchipelException {

        // Stays null if the query fails before the list is created.
        ArrayList al = null;
        // priceTypeName is pasted into the table name, e.g. "WASH" gives GENERALWASHPRICE.
        // orderby2 adds the detail columns after l.CODE in the sort.
        String sqlStatement = "", priceTypeName = "err", orderby2 = "";
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long languageID = getSession().getCurrentLanguage().getID();

        con = Transaction.getConnection();

        // The CHAIN join is needed only when chain codes are filtered. That filter, "ch.CODE>=?
        // and ch.CODE<=?", is appended further down.
        String sqlJoinChain = (allChains ? ""
                : "left outer join CHAIN ch on l.chain_id = ch.chain_id ");

        boolean hasModulePRICELISTUSERGROUPACCESS = false;
        int ssPRICELISTMAINTBYUSERGROUP = 0;

        // Both values keep their defaults for a sysadmin, which turns filterOnUserGroup off.
        if (!getSession().getSysUserProfile().isSysadmin()) {
            hasModulePRICELISTUSERGROUPACCESS = systemSettingsAndModulesMgr.hasModule(ABSModules.PRICELISTUSERGROUPACCESS);
            ssPRICELISTMAINTBYUSERGROUP = systemSettingsAndModulesMgr.getIntSettingValue("PRICELISTMAINTBYUSERGROUP");
        }

        // The filter needs both the module and the setting equal to 1. Either one alone does
        // nothing.
        boolean filterOnUserGroup = (hasModulePRICELISTUSERGROUPACCESS && ssPRICELISTMAINTBYUSERGROUP == 1);
        String sqlJoinPriceListUserGroup = (filterOnUserGroup ? " join PRICELISTUSERGROUP ug on l.generalpricelist_id = ug.generalpricelist_id "
                : "");
        String sqlFilterOnUserGroup = (filterOnUserGroup ? " and ug.usergroup_id = ? "
                : "");
        // This fragment holds the l.PRICETYPE placeholder. It comes after every join-clause
        // placeholder in the text, so its value is bound after them. A chain update also includes
        // lists that are not flagged for automatic price update.
        String sqlWhereClause = " where l.ACTIVE = 'Y' and L.USAGE = 0 and l.PRICETYPE = ?"
                + (!isChainUpdate ? " and l.AUTOPRICEUPDATE = 'Y'" : "");

        // Every branch uses the same pattern. With isChainUpdate, a left outer join keeps price
        // lists that have no matching price rows, and the reader then sees a null detail id. The
        // code-range filters sit inside the join conditions, not in the WHERE clause, so with a
        // left outer join they narrow the detail rows but never drop the list. An unknown
        // priceType leaves sqlStatement empty, and the prepare then fails into the exception
        // handler.
        switch (priceType) {
            case 1:
                priceTypeName = "WASH";
                // Column order here is what the reader reads for list types 1, 13, 15 and 24:
                // seven list columns, then product, size, finishing method and description.
                sqlStatement = "select distinct l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, "
                        + "l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE, l.CHAIN_ID "
                        + ",x.PRODUCT_ID, p.CODE "
                        + ",x.SIZEDEFINITION_ID, s.CODE "
                        + ",x.FINISHINGMETHOD_ID, f.CODE, "
                        + PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID",
                                "PRODUCT", String.valueOf(languageID))
                        + " from GENERALPRICELIST l "
                        + sqlJoinChain
                        + sqlJoinPriceListUserGroup
                        + (isChainUpdate ? "left outer join" : "join")
                        + "(GENERAL"
                        + priceTypeName
                        + "PRICE x join PRODUCT p on  (x.PRODUCT_ID = p.PRODUCT_ID "
                        + (!allProducts ? " and p.CODE >=? and p.CODE <=? " : " ")
                        + ") join PRODUCTGROUP g on  (p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID "
                        + (!allProductGroups ? " and g.CODE >= ? and g.CODE <= ? "
                                : " ")
                        + ") join SIZEDEFINITION s on  (x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "
                        + (!allSizes ? " and s.CODE >= ? and s.CODE <= ? " : " ")
                        + ") join FINISHINGMETHOD f on  (x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID "
                        + (!allFinishingMethods ? " and f.CODE >= ? and f.CODE <= ? "
                                : " ")
                        + ") ) on (x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
                        + (priceUpdateListType == 1 ? " and x.PRICETYPE = 1"
                                : " ") + getUndoPriceDateSQL(undoPriceUpdateDate)
                        + ")" + sqlWhereClause;
                orderby2 = ",p.CODE, s.CODE, f.CODE";
                break;
            case 2:
                priceTypeName = "RENT";
                // Column order here is what the rent reader expects. After finishing method come
                // changes per week, invoice frequency and max inventory, then the description, and
                // the size billing group comes last.
                sqlStatement = "select distinct l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, "
                        + "l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE, l.CHAIN_ID "
                        + ",x.PRODUCT_ID, p.CODE "
                        + ",x.SIZEDEFINITION_ID, s.CODE "
                        + ",x.FINISHINGMETHOD_ID, f.CODE "
                        + ",x.CHANGESPERWEEK, x.INVOICEFREQUENCYNUMBER, x.MAXINVENTORY, "
                        + PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID",
                                "PRODUCT", String.valueOf(languageID))
                        + ", X.SIZEBILLINGGROUP_ID " + " from GENERALPRICELIST l "
                        + sqlJoinChain
                        + sqlJoinPriceListUserGroup
                        + (isChainUpdate ? "left outer join" : "join")
                        + " (GENERAL"
                        + priceTypeName
                        + "PRICE x"
                        + " join PRODUCT p on  (x.PRODUCT_ID = p.PRODUCT_ID"
                        + (!allProducts ? " and p.CODE >=? and p.CODE <=? " : " ")
                        + ") join PRODUCTGROUP g on  (p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID "
                        + (!allProductGroups ? " and g.CODE >= ? and g.CODE <= ? "
                                : " ")
                        + ") join SIZEDEFINITION s on  (x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "
                        + (!allSizes ? " and s.CODE >= ? and s.CODE <= ? " : " ")
                        + ") join FINISHINGMETHOD f on  (x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID "
                        + (!allFinishingMethods ? " and f.CODE >= ? and f.CODE <= ? "
                                : " ")
                        + ") ) on  (x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
                        + (priceUpdateListType == 2 ? " and x.TYPEOFRENT = 1"
                                : " ") + getUndoPriceDateSQL(undoPriceUpdateDate)
                        + ") " + sqlWhereClause;
                orderby2 = ",p.CODE, s.CODE, f.CODE ";
                break;
            case 3:
                priceTypeName = "REPLACEMENT";
                // Replacement and sales have no finishing method. Their readers (list types 8 and
                // 7) read product, size, description and size billing group.
                sqlStatement = "select distinct l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, "
                        + "l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE, l.CHAIN_ID "
                        + ",x.PRODUCT_ID, p.CODE "
                        + ",x.SIZEDEFINITION_ID, s.CODE, "
                        + PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID",
                                "PRODUCT", String.valueOf(languageID))
                        + ",X.SIZEBILLINGGROUP_ID " + " from GENERALPRICELIST l "
                        + sqlJoinChain
                        + sqlJoinPriceListUserGroup
                        + (isChainUpdate ? "left outer join" : "join")
                        + " (GENERAL"
                        + priceTypeName
                        + "PRICE x"
                        + " join PRODUCT p on  (x.PRODUCT_ID = p.PRODUCT_ID"
                        + (!allProducts ? " and p.CODE >=? and p.CODE <=? " : " ")
                        + ") join PRODUCTGROUP g on  (p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID "
                        + (!allProductGroups ? " and g.CODE >= ? and g.CODE <= ? "
                                : " ")
                        + ") join SIZEDEFINITION s on  (x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "
                        + (!allSizes ? " and s.CODE >= ? and s.CODE <= ? " : " ")
                        + ") ) on  (x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
                        + getUndoPriceDateSQL(undoPriceUpdateDate) + ") "
                        + sqlWhereClause;
                orderby2 = ",p.CODE, s.CODE ";
                break;
            case 4:
                priceTypeName = "SALES";
                sqlStatement = "select distinct l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, "
                        + "l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE, l.CHAIN_ID "
                        + ",x.PRODUCT_ID, p.CODE "
                        + ",x.SIZEDEFINITION_ID, s.CODE, "
                        + PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID",
                                "PRODUCT", String.valueOf(languageID)) + ", X.SIZEBILLINGGROUP_ID " + " from GENERALPRICELIST l "
                        + sqlJoinChain
                        + sqlJoinPriceListUserGroup
                        + (isChainUpdate ? "left outer join" : "join")
                        + " (GENERAL"
                        + priceTypeName
                        + "PRICE x "
                        + "join PRODUCT p on  (x.PRODUCT_ID = p.PRODUCT_ID "
                        + (!allProducts ? " and p.CODE >=? and p.CODE <=? " : " ")
                        + ") join PRODUCTGROUP g on  (p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID "
                        + (!allProductGroups ? " and g.CODE >= ? and g.CODE <= ? "
                                : " ")
                        + ") join SIZEDEFINITION s on  (x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "
                        + (!allSizes ? " and s.CODE >= ? and s.CODE <= ? " : " ")
                        + ") ) on  (x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
                        + getUndoPriceDateSQL(undoPriceUpdateDate) + ") "
                        + sqlWhereClause;
                orderby2 = ",p.CODE, s.CODE ";
                break;
            case 5:
                priceTypeName = "WEIGHT";
                // The soil flag is taken from the list type. 5 selects soiled-weight rows and
                // every other value selects clean-weight rows. The reader sets setSoil the same
                // way.
                String soil = (priceUpdateListType == 5 ? "'Y'"
                        : "'N'");
                sqlStatement = "select distinct l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, "
                        + "l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE, l.CHAIN_ID "
                        + ",x.WEIGHINGCATEGORY_ID, w.CODE "
                        + " from GENERALPRICELIST l "
                        + sqlJoinChain
                        + sqlJoinPriceListUserGroup
                        + (isChainUpdate ? "left outer join" : "join")
                        + " (GENERAL"
                        + priceTypeName
                        + "PRICE x "
                        + "join WEIGHINGCATEGORY w on "
                        + "(x.WEIGHINGCATEGORY_ID = w.WEIGHINGCATEGORY_ID and w.ACTIVE='Y'"
                        + (!allWeighingCategories ? " and w.CODE>=? and w.CODE<=? "
                                : " ")
                        + ") ) on  "
                        + "(x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID and x.SOIL="
                        + soil + getUndoPriceDateSQL(undoPriceUpdateDate) + ") "
                        + sqlWhereClause;
                orderby2 = ",w.CODE ";
                break;
            case 6:
                priceTypeName = "REPAIR";
                sqlStatement = "select distinct l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, "
                        + "l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE, l.CHAIN_ID "
                        + ",x.REPAIRTYPE_ID, t.CODE "
                        + " from GENERALPRICELIST l "
                        + sqlJoinChain
                        + sqlJoinPriceListUserGroup
                        + (isChainUpdate ? "left outer join" : "join")
                        + " (GENERAL"
                        + priceTypeName
                        + "PRICE x "
                        + "join REPAIRTYPE t on "
                        + "(x.REPAIRTYPE_ID = t.REPAIRTYPE_ID "
                        + (!allRepairTypes ? " and t.CODE>=? and t.CODE<=? " : "")
                        + ") ) on  "
                        + "(x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
                        + getUndoPriceDateSQL(undoPriceUpdateDate) + ") "
                        + sqlWhereClause;
                orderby2 = ",t.CODE ";
                break;
            case 7:
                priceTypeName = "EMBLEM";
                sqlStatement = "select distinct l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, "
                        + "l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE, l.CHAIN_ID "
                        + ",x.PRODUCT_ID, p.CODE "
                        + ",x.SIZEDEFINITION_ID, s.CODE, "
                        + PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID",
                                "PRODUCT", String.valueOf(languageID))
                        + " from GENERALPRICELIST l "
                        + sqlJoinChain
                        + sqlJoinPriceListUserGroup
                        + (isChainUpdate ? "left outer join" : "join")
                        + " (GENERAL"
                        + priceTypeName
                        + "PRICE x "
                        + "join PRODUCT p on  (x.PRODUCT_ID = p.PRODUCT_ID"
                        + (!allProducts ? " and p.CODE >=? and p.CODE <=? " : " ")
                        + ") join PRODUCTGROUP g on  (p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID "
                        + (!allProductGroups ? " and g.CODE >= ? and g.CODE <= ? "
                                : " ")
                        + ") join SIZEDEFINITION s on  (x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "
                        + (!allSizes ? " and s.CODE >= ? and s.CODE <= ? " : " ")
                        + ") ) on  "
                        + "(x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
                        + getUndoPriceDateSQL(undoPriceUpdateDate) + ") "
                        + sqlWhereClause;
                orderby2 = ",p.CODE, s.CODE ";
                break;
            // Only with budget protection does this branch build the BGPROTECTION query and break.
            // Without it, control falls out of the block into the insurance query below, so price
            // type 9 means insurance prices in that setup.
            case 9: {
                if (hasBudgetProtection()) {
                    priceTypeName = "BGPROTECTION";
                    sqlStatement = "select distinct " +
                            "l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE, l.CHAIN_ID " +
                            ", x.PRODUCT_ID, p.CODE " +
                            ", x.SIZEDEFINITION_ID, s.CODE " +
                            ", x.PRICECOMPONENT " +
                            ", "
                            + PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID",
                            "PRODUCT", String.valueOf(languageID))
                            + " from GENERALPRICELIST l "
                            + sqlJoinChain
                            + sqlJoinPriceListUserGroup
                            + (isChainUpdate ? "left outer join" : "join")
                            + " (GENERAL"
                            + priceTypeName
                            + "PRICE x "
                            + "join PRODUCT p on  (x.PRODUCT_ID = p.PRODUCT_ID"
                            + (!allProducts ? " and p.CODE >=? and p.CODE <=? " : " ")
                            + ") join PRODUCTGROUP g on  (p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID "
                            + (!allProductGroups ? " and g.CODE >= ? and g.CODE <= ? "
                            : " ")
                            + ") join SIZEDEFINITION s on  (x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "
                            + (!allSizes ? " and s.CODE >= ? and s.CODE <= ? " : " ")
                            + ") ) on  "
                            + "(x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
                            + (hasBudgetProtection() && !allBudgetProtectionComponents ? " and x.pricecomponent >= ? and x.pricecomponent <= ? "
                            : " ") + getUndoPriceDateSQL(undoPriceUpdateDate) + ") "
                            + sqlWhereClause;
                    orderby2 = ",p.CODE, s.CODE ";
                    break;
                }
            }
                // without budget protection this price type is read as insurance prices
                priceTypeName = "INSURANCE";
                // Insurance rows include a finishing method. The reader for list types 18, 19 and
                // 27 expects it before the description.
                sqlStatement = "select distinct " +
                        "l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE, l.CHAIN_ID " +
                        ", x.PRODUCT_ID, p.CODE " +
                        ", x.SIZEDEFINITION_ID, s.CODE " +
                        ", x.FINISHINGMETHOD_ID, f.CODE " +
                        ", "
                        + PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID",
                        "PRODUCT", String.valueOf(languageID))
                        + " from GENERALPRICELIST l "
                        + sqlJoinChain
                        + sqlJoinPriceListUserGroup
                        + (isChainUpdate ? "left outer join" : "join")
                        + " (GENERAL"
                        + priceTypeName
                        + "PRICE x "
                        + "join PRODUCT p on  (x.PRODUCT_ID = p.PRODUCT_ID"
                        + (!allProducts ? " and p.CODE >=? and p.CODE <=? " : " ")
                        + ") join PRODUCTGROUP g on  (p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID "
                        + (!allProductGroups ? " and g.CODE >= ? and g.CODE <= ? "
                        : " ")
                        + ") join SIZEDEFINITION s on  (x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "
                        + (!allSizes ? " and s.CODE >= ? and s.CODE <= ? " : " ")
                        + ") join FINISHINGMETHOD f on  (x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID "
                        + (!allFinishingMethods ? " and f.CODE >= ? and f.CODE <= ? "
                        : " ")
                        + ") ) on  "
                        + "(x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
                        + getUndoPriceDateSQL(undoPriceUpdateDate) + ") "
                        + sqlWhereClause;
                orderby2 = ",p.CODE, s.CODE, f.CODE ";
                break;
            case 10:
                priceTypeName = "SPECIALCHARGE";
                // Only special charges with a fixed amount can take a general price update.
                sqlStatement = "select distinct l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, "
                        + "l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE, l.CHAIN_ID "
                        + ",x.Specialcharge_Id, s.CODE "
                        + " from GENERALPRICELIST l "
                        + sqlJoinChain
                        + sqlJoinPriceListUserGroup
                        + (isChainUpdate ? "left outer join" : "join")
                        + " (GENERAL"
                        + priceTypeName
                        + "PRICE x "
                        + "join SPECIALCHARGE s on "
                        + " (x.Specialcharge_Id = s.Specialcharge_Id and s.fixedamount = 'Y' "
                        + getUndoPriceDateSQL(undoPriceUpdateDate)
                        + (!allSpecialCharges ? " and s.CODE >= ? and s.CODE <= ? "
                                : " ") + ") ) on "
                        + "x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID "
                        + sqlWhereClause;
                orderby2 = ",s.CODE ";
                break;
            case 16: {
                // The first placeholder is the reference date for the ACTIVE column. ACTIVE is 1
                // when a row's start date is the latest one on or before that date for its type
                // and price list. Binding supplies it only when priceUpdateListType is 30, so this
                // query must be used with list type 30.
                sqlStatement = "select distinct L.GENERALPRICELIST_ID, L.CODE, L.DESCRIPTION, L.PRICEINDEXCODE, "
                        + "L.CURRENCY_ID, L.PRICEUPDATELOCKDATE, L.CHAIN_ID,  "
                        + "GSEP.GENERALSERVICEEVENTPRICE_ID, GSEP.PRICE, GSEP.TYPE, GSEP.STARTDATE,\n"
                        + "       case GSEP.STARTDATE\n"
                        + "         when (select max(GPS.STARTDATE)\n"
                        + "             from GENERALSERVICEEVENTPRICE GPS\n"
                        + "            where GPS.STARTDATE <= ?\n"
                        + "              and GPS.TYPE = GSEP.TYPE\n"
                        + "              and GPS.GENERALPRICELIST_ID = GSEP.GENERALPRICELIST_ID) then\n"
                        + "          1\n"
                        + "         else\n"
                        + "          0\n"
                        + "       end as ACTIVE\n"
                        + " from GENERALPRICELIST L "
                        + sqlJoinChain
                        + sqlJoinPriceListUserGroup
                        + (isChainUpdate ? "left outer join" : "join")
                        + "  GENERALSERVICEEVENTPRICE GSEP\n"
                        + "    on GSEP.GENERALPRICELIST_ID = L.GENERALPRICELIST_ID "
                        + sqlWhereClause;
                break;
            }
            default:
                break;
        }

        // Chain, index code, currency and price-list code filters all follow the WHERE clause.
        // They are bound in this same order after the price type.
        if (!allChains) {
            sqlStatement += " and ch.CODE>=? and ch.CODE<=? ";
        }

        // If both index-code bounds are null, only lists without an index code match and nothing
        // is bound. If only one is null, the range SQL is used but binding skips both values.
        if (!allPriceIndexCodes) {
            sqlStatement += (fromPriceIndexCode == null && toPriceIndexCode == null ? " and l.PRICEINDEXCODE is NULL "
                    : " and l.priceindexcode>=? and l.priceindexcode<=? and l.PRICEINDEXCODE is NOT NULL ");
        }

        // A currencyID of 0 or less means no currency filter even when applyCurrency is set. The
        // binding below uses the same test.
        if (applyCurrency && currencyID > 0) {
            sqlStatement += " and l.CURRENCY_ID=? ";
        }

        if (!allPriceList) {
            sqlStatement += "and l.CODE>=? and l.CODE<=? ";
        }

        // Both helpers may append conditions with their own placeholders. List type 3 without
        // allChanges binds fromChanges/toChanges, and list type 4 binds the frequency range, after
        // the price-list codes.
        sqlStatement = setWashPriceTypeSql(priceUpdateListType, sqlStatement);

        sqlStatement = getRentPriceTypeSql(priceType, priceUpdateListType,
                allChanges, sqlStatement);
        // For service-event prices, the undo date filters on the start date here. Other types get
        // it inside the join through getUndoPriceDateSQL, which is why the binding takes two
        // different paths.
        if (undoPriceUpdateDate != null && priceUpdateListType == 30) {
                sqlStatement += " and GSEP.STARTDATE = ? ";
        }
        // The user-group placeholder sits after every other WHERE condition except the
        // service-event undo date, which is appended before it in the text but bound after it.
        sqlStatement += sqlFilterOnUserGroup;

        String orderby = " order by l.CODE" + orderby2;

        sqlStatement = sqlStatement + orderby;

        try {
            stmt = con.prepareStatement(sqlStatement);
            // Binding order follows where each placeholder appears in the text: the service-event
            // reference date first, then join-clause ranges, then the undo date inside the join,
            // then WHERE-clause values. Any change to the SQL layout must be mirrored here.
            int next = 1;
            if (priceUpdateListType == 30) {
                stmt.setDate(next++, startDate);
            }
            // These range bindings assume the matching placeholders exist for this priceType. For
            // example, clearing allRepairTypes for a wash query binds two values that have no
            // placeholders.
            if (!allRepairTypes) {
                stmt.setString(next++, fromRepairTypeCode);
                stmt.setString(next++, toRepairTypeCode);
            }
            if (!allWeighingCategories) {
                stmt.setString(next++, fromWeighingCategoryCode);
                stmt.setString(next++, toWeighingCategoryCode);
            }
            if (!allProducts) {
                stmt.setString(next++, fromProductCode);
                stmt.setString(next++, toProductCode);
            }
            if (!allProductGroups) {
                stmt.setString(next++, fromProductGroupCode);
                stmt.setString(next++, toProductGroupCode);
            }
            if (!allSizes) {
                stmt.setString(next++, fromSizeCode);
                stmt.setString(next++, toSizeCode);
            }

            if (!allFinishingMethods) {
                stmt.setString(next++, fromFinishingMethodCode);
                stmt.setString(next++, toFinishingMethodCode);
            }
            if (!allSpecialCharges) {
                stmt.setString(next++, fromSpecialChargeCode);
                stmt.setString(next++, toSpecialChargeCode);
            }

            // List type 30 binds the undo date last instead, matching its placement at the end of
            // the WHERE clause.
            if (undoPriceUpdateDate != null && priceUpdateListType != 30) {
                stmt.setDate(next++, undoPriceUpdateDate);
            }

            if (priceType == 9 && hasBudgetProtection() && !allBudgetProtectionComponents) {
                stmt.setInt(next++, fromBudgetProtectionComponent);
                stmt.setInt(next++, toBudgetProtectionComponent);
            }

            // The price type goes in the l.PRICETYPE placeholder at the start of the WHERE clause.
            stmt.setLong(next++, priceType);
            if (!allChains) {
                stmt.setString(next++, fromChainCode);
                stmt.setString(next++, toChainCode);
            }

            // Both bounds must be non-null for binding. This mirrors the IS NULL branch chosen
            // when building the SQL.
            if (!allPriceIndexCodes && fromPriceIndexCode != null
                    && toPriceIndexCode != null) {
                stmt.setString(next++, fromPriceIndexCode);
                stmt.setString(next++, toPriceIndexCode);
            }
            if (applyCurrency && currencyID > 0) {
                stmt.setLong(next++, currencyID);
            }
            if (!allPriceList) {
                stmt.setString(next++, fromPriceCode);
                stmt.setString(next++, toPriceCode);
            }
            if (priceUpdateListType == 3
                    && !allChanges) {
                stmt.setLong(next++, fromChanges);
                stmt.setLong(next++, toChanges);
            }
            if (priceUpdateListType == 4) {
                stmt.setLong(next++, fromFrequency);
                stmt.setLong(next++, toFrequency);
            }
            if (filterOnUserGroup) {
                stmt.setLong(next++, getSession().getSysUserProfile().getUserGroup().getID());
            }
            if (undoPriceUpdateDate != null && priceUpdateListType == 30) {
                stmt.setDate(next++, undoPriceUpdateDate);
            }

            rs = stmt.executeQuery();
            // The fetch size is used only as the starting capacity. A value of 0 is valid and the
            // list grows as rows are added.
            al = new ArrayList(rs.getFetchSize());
            long idChain;
            while (rs.next()) {

                // Reset per row. The first seven columns are always the price-list columns shared
                // by every query.
                next = 1;
                GeneralPriceList generalPriceList = new GeneralPriceList(
                        rs.getLong(next++));
                generalPriceList.setCode(rs.getString(next++));
                generalPriceList.setDescription(rs.getString(next++));
                generalPriceList.setPriceIndexCode(rs.getString(next++));
                generalPriceList.setCurrency(new Currency(rs.getLong(next++)));
                generalPriceList.setPriceUpdateLockDate(rs.getDate(next++));
                // A null CHAIN_ID reads as 0. wasNull keeps such lists without a chain rather than
                // pointing them at chain 0.
                idChain = rs.getLong(next++);
                if (!rs.wasNull()) {
                    generalPriceList.setChain(new Chain(idChain));
                }

                // The reader is chosen by priceUpdateListType, not priceType, so the two must
                // agree on the column layout. A wash list type over a rent query, for example,
                // would read the wrong columns.
                switch (priceUpdateListType) {
                    case 1:
                    case 13:
                    case 15:
                    case 24:
                        GeneralWashPrice gp = new GeneralWashPrice();
                        gp.setGeneralPriceList(generalPriceList);
                        gp.setProduct(new Product(rs.getLong(next++)));
                        // A null product id means a list kept by the outer join with no price
                        // rows. That item still goes into the result with only the price list set.
                        if (!rs.wasNull()) {
                            gp.getProduct().setCode(rs.getString(next++));
                            gp.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
                            gp.getSizeDefinition().setCode(rs.getString(next++));
                            gp.setFinishingMethod(new FinishingMethod(rs.getLong(next++)));
                            gp.getFinishingMethod().setCode(rs.getString(next++));
                            String desc = rs.getString(next++);
                            gp.getProduct().addDescription(new DescriptionObject('X',
                                    getSession().getCurrentLanguage(), desc));
                            
                            if (priceUpdateListType == 1) {
                                gp.setPriceType(1);
                            } else if (priceUpdateListType == 13) {
                                gp.setPriceType(2);
                            } else if (priceUpdateListType == 15) {
                                gp.setPriceType(4);
                            } else if (priceUpdateListType == 24) {
                                gp.setPriceType(5);
                            }
                        }
                        al.add(gp);
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 14:
                    case 16:
                    case 17:
                    case 21:
                    case 22:
                    case 23:
                    case 29:
                        GeneralRentPrice grp = new GeneralRentPrice();
                        grp.setGeneralPriceList(generalPriceList);
                        grp.setProduct(new Product(rs.getLong(next++)));
                        if (!rs.wasNull()) {
                            grp.getProduct().setCode(rs.getString(next++));
                            grp.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
                            grp.getSizeDefinition().setCode(rs.getString(next++));
                            grp.setFinishingMethod(new FinishingMethod(rs.getLong(next++)));
                            grp.getFinishingMethod().setCode(rs.getString(next++));
                            int rentType = 0;
                            // Maps the list type onto the stored type of rent. For example, list
                            // type 17 gives rentType 5. Any rent list type not listed keeps 0.
                            if (priceUpdateListType == 2) {
                                rentType = 1;
                            } else if (priceUpdateListType == 3) {
                                rentType = 2;
                            } else if (priceUpdateListType == 4) {
                                rentType = 4;
                            } else if (priceUpdateListType == 17) {
                                rentType = 5;
                            } else if (priceUpdateListType == 14) {
                                rentType = 6;
                            } else if (priceUpdateListType == 16) {
                                rentType = 7;
                            } else if (priceUpdateListType == 21) {
                                rentType = 8;
                            } else if (priceUpdateListType == 22) {
                                rentType = 9;
                            } else if (priceUpdateListType == 23) {
                                rentType = 10;
                            } else if (priceUpdateListType == 29) {
                                rentType = 11;
                            }
                            grp.setTypeOfRent(rentType);
                            grp.setChangesPerWeek(rs.getInt(next++));
                            grp.setInvoiceFrequencyNumber(rs.getInt(next++));
                            grp.setMaxInventory(rs.getInt(next++));
                            String desc = rs.getString(next++);
                            grp.getProduct().addDescription(new DescriptionObject('X',
                                    getSession().getCurrentLanguage(), desc));
                            // The last column is read without advancing next. A null reads as 0,
                            // which leaves the size billing group unset.
                            long sizeBillingGroupID = rs.getLong(next);
                            if (sizeBillingGroupID > 0) {
                                grp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
                            }
                        }
                        al.add(grp);
                        break;

                    case 5:
                    case 6:
                        GeneralWeightPrice wp = new GeneralWeightPrice();
                        wp.setGeneralPriceList(generalPriceList);
                        wp.setWeighingCategory(new WeighingCategory(rs.getLong(next++)));
                        if (!rs.wasNull()) {
                            wp.getWeighingCategory().setCode(rs.getString(next++));
                            // Mirrors the soil flag used in the query: list type 5 is soiled and 6
                            // is clean.
                            wp.setSoil(priceUpdateListType == 5);
                        }
                        al.add(wp);
                        break;
                    case 7:
                        GeneralSalesPrice sp = new GeneralSalesPrice();
                        sp.setGeneralPriceList(generalPriceList);
                        sp.setProduct(new Product(rs.getLong(next++)));
                        if (!rs.wasNull()) {
                            sp.getProduct().setCode(rs.getString(next++));
                            sp.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
                            sp.getSizeDefinition().setCode(rs.getString(next++));
                            String desc = rs.getString(next++);
                            sp.getProduct().addDescription(new DescriptionObject('X',
                                    getSession().getCurrentLanguage(), desc));
                            long sizeBillingGroupID = rs.getLong(next);
                            if (sizeBillingGroupID > 0) {
                                sp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
                            }
                        }
                        al.add(sp);
                        break;
                    case 8:
                        GeneralReplacementPrice rp = new GeneralReplacementPrice();
                        rp.setGeneralPriceList(generalPriceList);
                        rp.setProduct(new Product(rs.getLong(next++)));
                        if (!rs.wasNull()) {
                            rp.getProduct().setCode(rs.getString(next++));
                            rp.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
                            rp.getSizeDefinition().setCode(rs.getString(next++));
                            String desc = rs.getString(next++);
                            rp.getProduct().addDescription(new DescriptionObject('X',
                                    getSession().getCurrentLanguage(), desc));
                            long sizeBillingGroupID = rs.getLong(next);
                            if (sizeBillingGroupID > 0) {
                                rp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
                            }
                        }
                        al.add(rp);
                        break;

                    case 9:
                        GeneralRepairPrice rpr = new GeneralRepairPrice();
                        rpr.setGeneralPriceList(generalPriceList);
                        rpr.setRepairType(new RepairType(rs.getLong(next++)));
                        if (!rs.wasNull()) {
                            rpr.getRepairType().setCode(rs.getString(next++));
                        }
                        al.add(rpr);
                        break;

                    case 10:
                        GeneralEmblemPrice ep = new GeneralEmblemPrice();
                        ep.setGeneralPriceList(generalPriceList);
                        ep.setProduct(new Product(rs.getLong(next++)));
                        if (!rs.wasNull()) {
                            ep.getProduct().setCode(rs.getString(next++));
                            ep.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
                            ep.getSizeDefinition().setCode(rs.getString(next++));
                            String desc = rs.getString(next++);
                            ep.getProduct().addDescription(new DescriptionObject('X',
                                    getSession().getCurrentLanguage(), desc));
                        }
                        al.add(ep);
                        break;

                    case 18:
                    case 19:
                    case 27:
                        GeneralInsurancePrice ip = new GeneralInsurancePrice();
                        ip.setGeneralPriceList(generalPriceList);
                        ip.setProduct(new Product(rs.getLong(next++)));
                        if (!rs.wasNull()) {
                            ip.getProduct().setCode(rs.getString(next++));
                            ip.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
                            ip.getSizeDefinition().setCode(rs.getString(next++));
                            ip.setFinishingMethod(new FinishingMethod(rs.getLong(next++)));
                            ip.getFinishingMethod().setCode(rs.getString(next++));
                            ip.getProduct().addDescription(new DescriptionObject('X',
                                    getSession().getCurrentLanguage(), rs.getString(next++)));
                        }
                        al.add(ip);
                        break;
                    case 20:
                        GeneralSpecialChargePrice sc = new GeneralSpecialChargePrice();
                        sc.setGeneralPriceList(generalPriceList);
                        sc.setSpecialCharge(new SpecialCharge(rs.getLong(next++)));
                        if (!rs.wasNull()) {
                            sc.getSpecialCharge().setCode(rs.getString(next++));
                        }
                        al.add(sc);
                        break;
                    case 28:
                        GeneralBgProtectionPrice bp = new GeneralBgProtectionPrice();
                        bp.setGeneralPriceList(generalPriceList);
                        bp.setProduct(new Product(rs.getLong(next++)));
                        if (!rs.wasNull()) {
                            bp.getProduct().setCode(rs.getString(next++));
                            bp.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
                            bp.getSizeDefinition().setCode(rs.getString(next++));
                            bp.setPriceComponent(rs.getInt(next++));
                            bp.getProduct().addDescription(new DescriptionObject('X',
                                getSession().getCurrentLanguage(), rs.getString(next++)));
                        }
                        al.add(bp);
                        break;
                    case 30:
                        GeneralServiceEventPrice generalServiceEventPrice = new GeneralServiceEventPrice(rs.getLong(next++));
                        generalServiceEventPrice.setPrice(rs.getDouble(next++));
                        generalServiceEventPrice.setType(rs.getInt(next++));
                        generalServiceEventPrice.setStartDate(rs.getDate(next++));
                        // The ACTIVE column computed in the service-event query.
                        generalServiceEventPrice.setLastActiveDefinedPrice(rs.getInt(next) == 1);
                        generalServiceEventPrice.setGeneralPriceList(generalPriceList);
                        // skip older prices that are no longer the active one
                        if (generalServiceEventPrice.isLastActiveDefinedPrice()
                                || ABSDateUtils.compareSQLDates(generalServiceEventPrice.getStartDate(), startDate) > 0) {
                            al.add(generalServiceEventPrice);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Only the result set and statement are closed here. The connection comes from
            // Transaction and is left open.
            DbUtils.close(rs, stmt);
        }
        return al;

    }

    /**
     * Adds the STARTDATE placeholder only when a date is given. An empty string means there is no
     * extra parameter to bind.
     */
    private String getUndoPriceDateSQL(Date undoPriceUpdateDate) {
        return undoPriceUpdateDate != null ? " and x.STARTDATE=? " : "";
    }

    /**
     * Builds the TYPEOFRENT filter for rent prices (priceType 2). Non-rent types and list types 2
     * and 28 get the statement back unchanged apart from a trailing space. Example: list type 14
     * appends " and x.TYPEOFRENT = 6". A list type not listed leaves "= " with no value.
     */
    private String getRentPriceTypeSql(int priceType, int priceUpdateListType, boolean allChanges, String sqlStatement) {
        if (priceType != 2 || priceUpdateListType == 28 || priceUpdateListType == 2) {
            return sqlStatement + " ";
        }
        sqlStatement += " and x.TYPEOFRENT = ";
        switch (priceUpdateListType) {
            case 3:
                // When allChanges is set, the CHANGESPERWEEK range and its two placeholders are
                // dropped. Callers must bind parameters to match.
                sqlStatement += "2" + (allChanges ? "" : " and x.CHANGESPERWEEK>=? and x.CHANGESPERWEEK<=? ");
                break;
            case 4:
                sqlStatement += "4 and x.CHANGESPERWEEK>=? and x.CHANGESPERWEEK<=? ";
                break;
            case 14:
                sqlStatement += "6";
                break;
            case 16:
                sqlStatement += "7";
                break;
            case 17:
                sqlStatement += "5";
                break;
            case 21:
                sqlStatement += "8";
                break;
            case 22:
                sqlStatement += "9";
                break;
            case 23:
                sqlStatement += "10";
                break;
            case 29:
                sqlStatement += "11";
                break;
        }
        return sqlStatement + " ";
    }

    /**
     * List types other than 13, 15 and 24 add no PRICETYPE filter. The fragment starts with "and"
     * and no leading space, so the incoming statement must end in whitespace.
     */
    private String setWashPriceTypeSql(int priceUpdateListType, String sqlStatement) {
        switch (priceUpdateListType) {
            case 13:
                sqlStatement += "and x.PRICETYPE = 2";
                break;
            case 15:
                sqlStatement += "and x.PRICETYPE = 4";
                break;
            case 24:
                sqlStatement += "and x.PRICETYPE = 5";
                break;
        }
        return sqlStatement + " ";
    }


    /**
     * Overload without a price component. It passes -1, which is bound only for type 9 when budget
     * protection is on.
     */
    public int getLastPriceForUpdateGPL(long gplID, long productID, long sizeID, long finishingMethodID, boolean bPriorTo,
                                        GenericPrice genericPrice, int priceType, int priceUpdateListType,
                                        boolean applyCurrency, long currencyID, Date startDate)
            throws ServerArchipelException {
        return this.getLastPriceForUpdateGPL(gplID, productID, sizeID, finishingMethodID, bPriorTo, genericPrice,
                priceType, priceUpdateListType, applyCurrency, currencyID, startDate, -1);
    }

    /**
     * Loads the latest general price for one key into genericPrice. With bPriorTo set, only prices
     * starting on or before startDate count. For types 2, 3 and 4, genericPrice must be the
     * matching subclass, because it is cast without a check.
     */
    public int getLastPriceForUpdateGPL(long gplID, long productID, long sizeID, long finishingMethodID, boolean bPriorTo,
                                        GenericPrice genericPrice, int priceType, int priceUpdateListType,
                                        boolean applyCurrency, long currencyID, Date startDate,
                                        int priceComponent)
            throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rsPrice = null;
        String sqlStatement = "";
        String sqlStatement2 = "";
        String priorTo = null;
        String priceTypeName = "err";
        // A priceType outside 1, 2, 3, 4, 6, 7 and 9 leaves both SQL strings empty. Preparing the
        // statement then fails, and the catch block returns 1.
        switch (priceType) {
            case 1:
                priceTypeName = "WASH";
                sqlStatement =
                        "select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL" + priceTypeName + "PRICE x " +
                                ", GENERALPRICELIST l" +
                                ", PRODUCT p" +
                                ", SIZEDEFINITION s " +
                                ", FINISHINGMETHOD f " +
                                "where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID and x.GENERALPRICELIST_ID=? " +
                                "and x.PRODUCT_ID=? and x.PRODUCT_ID=p.PRODUCT_ID and x.SIZEDEFINITION_ID=? and " +
                                "x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID and x.FINISHINGMETHOD_ID=? and x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID ";
                // Only list types 1, 13 and 15 restrict PRICETYPE here. Any other list type
                // matches wash prices of every PRICETYPE.
                if (priceUpdateListType == 1) {
                    sqlStatement += "and x.PRICETYPE = 1 ";
                }
                if (priceUpdateListType == 13) {
                    sqlStatement += "and x.PRICETYPE = 2 ";
                }
                if (priceUpdateListType == 15) {
                    sqlStatement += "and x.PRICETYPE = 4 ";
                }
                // The subquery selects the newest STARTDATE that has the same key as the outer
                // row. Only the most recent price (or the most recent one up to startDate) is
                // returned.
                sqlStatement2 = "and x.STARTDATE = (select max(STARTDATE) from GENERAL" + priceTypeName + "PRICE " +
                        "where GENERALPRICELIST_ID=? and PRODUCT_ID=? and SIZEDEFINITION_ID=? and FINISHINGMETHOD_ID=? ";
                if (priceUpdateListType == 1) {
                    sqlStatement2 += "and PRICETYPE = 1 ";
                }
                if (priceUpdateListType == 13) {
                    sqlStatement2 += "and PRICETYPE = 2 ";
                }
                if (priceUpdateListType == 15) {
                    sqlStatement2 += "and PRICETYPE = 4 ";
                }
                break;

            case 2:
                priceTypeName = "RENT";
                // rent
                GeneralRentPrice grp = (GeneralRentPrice) genericPrice;
                sqlStatement =
                        "select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL" + priceTypeName + "PRICE x " +
                                ", GENERALPRICELIST l" +
                                ", PRODUCT p" +
                                ", SIZEDEFINITION s " +
                                ", FINISHINGMETHOD f " +
                                "where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID and x.GENERALPRICELIST_ID=? " +
                                "and x.PRODUCT_ID=? and x.PRODUCT_ID=p.PRODUCT_ID and x.SIZEDEFINITION_ID=? and " +
                                "x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID and x.FINISHINGMETHOD_ID=? and x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID and x.TYPEOFRENT=? " +
                                (grp.getSizeBillingGroup() != null && grp.getSizeBillingGroup().getID() > 0
                                        ? " and X.SIZEBILLINGGROUP_ID = " + grp.getSizeBillingGroup().getID() + " "
                                        : " and X.SIZEBILLINGGROUP_ID is null ");
                // Types 3 and 4 add one CHANGESPERWEEK placeholder and type 29 adds two. The
                // binding below follows the same split. Type 29's text ends without a trailing
                // space, but the next fragment starts with "and x.STARTDATE", so nothing runs
                // together.
                if((priceUpdateListType == 3 || priceUpdateListType == 4)) {
                    sqlStatement +=  "and x.CHANGESPERWEEK=? ";
                } else if(priceUpdateListType == 29){
                    sqlStatement += "and x.CHANGESPERWEEK= ? and x.MAXINVENTORY = ?";
                }
                sqlStatement2 = "and x.STARTDATE = (select max(STARTDATE) from GENERAL" + priceTypeName + "PRICE " +
                        "where GENERALPRICELIST_ID=? and PRODUCT_ID=? and SIZEDEFINITION_ID=?" +
                        " and FINISHINGMETHOD_ID=? and TYPEOFRENT=? " +
                        (grp.getSizeBillingGroup() != null && grp.getSizeBillingGroup().getID() > 0
                                ? " and SIZEBILLINGGROUP_ID = " + grp.getSizeBillingGroup().getID() + " "
                                : " and SIZEBILLINGGROUP_ID is null ");

                if((priceUpdateListType == 3 || priceUpdateListType == 4)) {
                    sqlStatement2 +=  "and CHANGESPERWEEK=? ";
                } else if(priceUpdateListType == 29) {
                    sqlStatement2 += "and CHANGESPERWEEK=? and MAXINVENTORY = ? ";
                }
                break;

            case 3:
                priceTypeName = "REPLACEMENT";
                GeneralReplacementPrice grlp = (GeneralReplacementPrice) genericPrice;
                sqlStatement =
                        "select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL" + priceTypeName + "PRICE x " +
                                ", GENERALPRICELIST l" +
                                ", PRODUCT p" +
                                ", SIZEDEFINITION s " +
                                "where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID and x.GENERALPRICELIST_ID=? " +
                                "and x.PRODUCT_ID=? and x.PRODUCT_ID=p.PRODUCT_ID and x.SIZEDEFINITION_ID=? and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID " +
                                (grlp.getSizeBillingGroup() != null && grlp.getSizeBillingGroup().getID() > 0
                                        ? " and X.SIZEBILLINGGROUP_ID = " + grlp.getSizeBillingGroup().getID() + " "
                                        : " and X.SIZEBILLINGGROUP_ID is null ");
                sqlStatement2 = "and x.STARTDATE = (select max(STARTDATE) from GENERAL" + priceTypeName + "PRICE " +
                        "where GENERALPRICELIST_ID=? and PRODUCT_ID=? and SIZEDEFINITION_ID=? " +
                        (grlp.getSizeBillingGroup() != null && grlp.getSizeBillingGroup().getID() > 0
                                ? " and SIZEBILLINGGROUP_ID = " + grlp.getSizeBillingGroup().getID() + " "
                                : " and SIZEBILLINGGROUP_ID is null ");
                break;

            case 4:
                priceTypeName = "SALES";
                GeneralSalesPrice gsp = (GeneralSalesPrice) genericPrice;
                sqlStatement =
                        "select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL" + priceTypeName + "PRICE x " +
                                ", GENERALPRICELIST l" +
                                ", PRODUCT p" +
                                ", SIZEDEFINITION s " +
                                "where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID and x.GENERALPRICELIST_ID=? " +
                                "and x.PRODUCT_ID=? and x.PRODUCT_ID=p.PRODUCT_ID and x.SIZEDEFINITION_ID=? and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID " +
                                (gsp.getSizeBillingGroup() != null && gsp.getSizeBillingGroup().getID() > 0
                                        ? " and X.SIZEBILLINGGROUP_ID = " + gsp.getSizeBillingGroup().getID() + " "
                                        : " and X.SIZEBILLINGGROUP_ID is null ");
                sqlStatement2 = "and x.STARTDATE = (select max(STARTDATE) from GENERAL" + priceTypeName + "PRICE " +
                        "where GENERALPRICELIST_ID=? and PRODUCT_ID=? and SIZEDEFINITION_ID=? " +
                        (gsp.getSizeBillingGroup() != null && gsp.getSizeBillingGroup().getID() > 0
                                ? " and SIZEBILLINGGROUP_ID = " + gsp.getSizeBillingGroup().getID() + " "
                                : " and SIZEBILLINGGROUP_ID is null ");
                break;
            case 6:
                priceTypeName = "REPAIR";
                // repair
                sqlStatement =
                        "select x.price, x.STARTDATE, l.CURRENCY_ID, x.PRICEPERMINUTE from GENERAL" + priceTypeName + "PRICE x " +
                                ", GENERALPRICELIST l ," +
                                " REPAIRTYPE t " +
                                "where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID and x.GENERALPRICELIST_ID=? " +
                                "and x.REPAIRTYPE_ID=? and t.REPAIRTYPE_ID=x.REPAIRTYPE_ID ";
                sqlStatement2 = "and x.STARTDATE = (select max(STARTDATE) from GENERAL" + priceTypeName + "PRICE " +
                        "where GENERALPRICELIST_ID=? and REPAIRTYPE_ID=? ";
                break;

            case 7:
                priceTypeName = "EMBLEM";
                sqlStatement =
                        "select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL" + priceTypeName + "PRICE x " +
                                ", GENERALPRICELIST l" +
                                ", PRODUCT p" +
                                ", SIZEDEFINITION s " +
                                "where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID and x.GENERALPRICELIST_ID=? " +
                                "and x.PRODUCT_ID=? and x.PRODUCT_ID=p.PRODUCT_ID and x.SIZEDEFINITION_ID=? and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ";
                sqlStatement2 = "and x.STARTDATE = (select max(STARTDATE) from GENERAL" + priceTypeName + "PRICE " +
                        "where GENERALPRICELIST_ID=? and PRODUCT_ID=? and SIZEDEFINITION_ID=? ";
                break;

            case 9:
                if (hasBudgetProtection()) {
                    priceTypeName = "BGPROTECTION";
                    sqlStatement =
                            "select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL" + priceTypeName
                                    + "PRICE x      , GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID       and x.GENERALPRICELIST_ID = ?       and x.PRODUCT_ID = ?       and x.PRODUCT_ID = p.PRODUCT_ID       and x.SIZEDEFINITION_ID = ?       and x.SIZEDEFINITION_ID = s.SIZEDEFINITION_ID       and x.PRICECOMPONENT = ? ";
                    sqlStatement2 = "and x.STARTDATE = (select max(STARTDATE) from GENERAL" + priceTypeName
                            + "PRICE                    where GENERALPRICELIST_ID = ?                    and PRODUCT_ID = ?                    and SIZEDEFINITION_ID = ? \t\t\t\t\t\t\t\t\t\tand PRICECOMPONENT = ? ";
                } else {
                    priceTypeName = "INSURANCE";
                    sqlStatement =
                            "select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL" + priceTypeName
                                    + "PRICE x      , GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s, FINISHINGMETHOD f where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID       and x.GENERALPRICELIST_ID = ?       and x.PRODUCT_ID = ?       and x.PRODUCT_ID = p.PRODUCT_ID       and x.SIZEDEFINITION_ID = ?       and x.SIZEDEFINITION_ID = s.SIZEDEFINITION_ID       and x.FINISHINGMETHOD_ID = ? and x.FINISHINGMETHOD_ID = f.FINISHINGMETHOD_ID ";
                    sqlStatement2 = "and x.STARTDATE = (select max(STARTDATE) from GENERAL" + priceTypeName
                            + "PRICE                    where GENERALPRICELIST_ID = ?                    and PRODUCT_ID = ?                    and SIZEDEFINITION_ID = ?                    and FINISHINGMETHOD_ID = ? ";
                }
                break;
        }
        // This filter goes on the outer query only, before the subquery text is appended. Its
        // parameter is therefore bound right after the outer filters and before the second gplID.
        if (applyCurrency && currencyID > 0) {
            sqlStatement = sqlStatement + " and l.CURRENCY_ID=? ";
        }
        // sqlStatement2 opens a subquery that is still unclosed here. The code below must add the
        // closing ")" whether or not the prior-to filter is used.
        sqlStatement += sqlStatement2;
        priorTo = " and STARTDATE <= ?";
        try {
            int next = 1;
            // get last price
            if (bPriorTo) {
                sqlStatement += priorTo + ")";
            } else {
                sqlStatement += ")";
            }
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlStatement);
            next = 1;
            // Parameters are bound in the exact order their placeholders appear: first the outer
            // query's filters, then the currency filter, then the max(STARTDATE) subquery's
            // filters. Changing any clause in the switch above means changing the binding order
            // here too.
            stmt.setLong(next++, gplID);
            if (priceType == 1 || priceType == 2 ||
                    priceType == 4 || priceType == 3
                    || priceType == 7 || priceType == 9
            ) {
                stmt.setLong(next++, productID);
                stmt.setLong(next++, sizeID);
            }
            if (priceType == 1 || priceType == 2) {
                stmt.setLong(next++, finishingMethodID);
            }
            // Type 9 uses PRICECOMPONENT when budget protection is on and FINISHINGMETHOD_ID
            // otherwise. Both the SQL text and this binding call hasBudgetProtection(), so it must
            // give the same answer each time.
            if (priceType == 9) {
                if (hasBudgetProtection()) {
                    stmt.setInt(next++, priceComponent);
                } else {
                    stmt.setLong(next++, finishingMethodID);
                }
            }
            // For rent, TYPEOFRENT and the optional CHANGESPERWEEK / MAXINVENTORY are bound after
            // finishingMethodID, matching where those placeholders appear in the rent SQL. If
            // genericPrice is not a GeneralRentPrice, these placeholders stay unbound and the
            // query fails. The cast in the switch above would already have thrown in that case.
            if (priceType == 2 && genericPrice instanceof GeneralRentPrice grp) {
                stmt.setLong(next++, grp.getTypeOfRent());
                if((priceUpdateListType == 3 || priceUpdateListType == 4)) {
                    stmt.setLong(next++, grp.getChangesPerWeek());
                } else if(priceUpdateListType == 29){
                    stmt.setLong(next++, grp.getChangesPerWeek());
                    stmt.setLong(next++, grp.getMaxInventory());
                }
            }
            // For repair (type 6), productID fills the REPAIRTYPE_ID placeholder. Product and size
            // are not bound for this type.
            if (priceType == 6) {
                stmt.setLong(next++, productID);
            }
            if (applyCurrency && currencyID > 0) {
                stmt.setLong(next++, currencyID);
            }
            // The subquery repeats the outer filters, so the same values are bound a second time.
            // The currency filter is outer-only and is not repeated.
            stmt.setLong(next++, gplID);
            if (priceType == 1 || priceType == 2 ||
                    priceType == 4 || priceType == 3
                    || priceType == 7 || priceType == 9) {
                stmt.setLong(next++, productID);
                stmt.setLong(next++, sizeID);
            }
            if (priceType == 1 || priceType == 2) {
                stmt.setLong(next++, finishingMethodID);
            }
            if (priceType == 9) {
                if (hasBudgetProtection()) {
                    stmt.setInt(next++, priceComponent);
                } else {
                    stmt.setLong(next++, finishingMethodID);
                }
            }
            if (priceType == 2 && genericPrice instanceof GeneralRentPrice grp) {
                stmt.setLong(next++, grp.getTypeOfRent());
                if((priceUpdateListType == 3 || priceUpdateListType == 4)) {
                    stmt.setLong(next++, grp.getChangesPerWeek());
                } else if(priceUpdateListType == 29){
                    stmt.setLong(next++, grp.getChangesPerWeek());
                    stmt.setLong(next++, grp.getMaxInventory());
                }
            }
            if (priceType == 6) {
                stmt.setLong(next++, productID);
            }
            // The start date is the last placeholder, because " and STARTDATE <= ?" is added
            // inside the subquery just before its closing parenthesis.
            if (bPriorTo) {
                stmt.setDate(next++, startDate);
            }
            // When several rows share the latest STARTDATE, only the first returned row is read.
            rsPrice = stmt.executeQuery();
            // no lastPrice
            if (!rsPrice.next()) {
                return 1;
            }

            // The column order follows the SELECT list: price, STARTDATE, CURRENCY_ID, and, for
            // repair only, PRICEPERMINUTE.
            next = 1;
            genericPrice.setPrice(rsPrice.getDouble(next++));
            genericPrice.setStartDate(rsPrice.getDate(next++));
            // A new Currency holding only the ID replaces the price list's currency. The caller
            // must supply a genericPrice whose getGeneralPriceList() is not null.
            genericPrice.getGeneralPriceList().setCurrency(new Currency(rsPrice.getLong(next++)));
            if (priceType == 6 && genericPrice instanceof GeneralRepairPrice grp) {
                grp.setPricePerMinute(rsPrice.getDouble(next++));
            }
            return 2;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 1;
        } finally {
            // Only the result set and statement are closed here. The connection comes from
            // Transaction and is not closed in this method.
            try {
                if (rsPrice != null) {
                    rsPrice.close();
                }
                rsPrice = null;
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }


  /**
   * Builds and runs a query to list the customers eligible for a price update,
   * filtered by business unit, market segment, chain, customer number, currency,
   * and price list settings.
   */
  public ArrayList getCustomersForPriceUpdate ( long businessUnitID,
                                                boolean allMarketSegments,
                                                String fromMarketSegmentCode,
                                                String toMarketSegmentCode,
                                                boolean allChains,
                                                String fromChainCode,
                                                String toChainCode,
                                                boolean allCustomers,
                                                long minCustomerNumber,
                                                long maxCustomerNumber,
                                                boolean applyCurrency,
                                                long currencyID,
                                                Date startDate,
                                                boolean updateMoreCustomerPriceListType,
                                                boolean allPriceIndexCodes,
                                                String  priceIndexCode,
                                                int  priceType ) throws ServerArchipelException
  {
    ArrayList                                 al              = null;
    Connection                                con             = null;
    PreparedStatement                         stmt            = null;
    ResultSet                                 rs              = null;
    String                                    sqlStatement    = null;

    con = Transaction.getConnection();

        // The same flag switches the joined table between PRICELISTPERCUSTOMER and MARKETSEGMENT,
        // so the market-segment range and the active-date check apply only when it is false.
        sqlStatement = "select distinct c.CUSTOMER_ID, c.CUSTOMERNUMBER, c.NAME, c.CURRENCY_ID, c.CHAIN_ID "  +
                                       ( updateMoreCustomerPriceListType ? ", plc.PRICEUPDATELOCKDATE, plc.PRICELISTPERCUSTOMER_ID, plc.PRICETYPE, plc.PRICEINDEXCODE, plc.GENERALPRICELIST_ID " : "" ) +
                          " from CUSTOMER c left outer join CHAIN ch on c.chain_id = ch.chain_id,  V_CUSTOMERSPERBUSINESSUNITDI cb, " + 
                               ( updateMoreCustomerPriceListType ? "PRICELISTPERCUSTOMER plc " : "MARKETSEGMENT m " ) +                                                                                               
                         "where c.CUSTOMER_ID=cb.CUSTOMER_ID " +
                            "and c.ACTIVE='Y' " + 
                            ( !updateMoreCustomerPriceListType ? " and c.DATEACTIVE <= ? and c.DATEINACTIVE >= ? " : "" ) +
                            "and cb.BUSINESSUNIT_ID = ? " +
                               ( updateMoreCustomerPriceListType ? 
                                     " and plc.CUSTOMER_ID=c.CUSTOMER_ID and plc.PRICETYPE=? " + 
                                     ( priceIndexCode != null ? " and plc.PRICEINDEXCODE=? " : ( !allPriceIndexCodes ? " and plc.PRICEINDEXCODE is null " : "" ) )  :
                                     " and c.MARKETSEGMENT_ID=m.MARKETSEGMENT_ID " );

    // Segment codes are compared as strings, so the range is inclusive and follows the database
    // collation.
    if ( ! allMarketSegments && ! updateMoreCustomerPriceListType)
      sqlStatement += "and m.CODE>=? and m.CODE<=? ";
    // A currency ID of zero or less disables the filter even when applyCurrency is true; the
    // binding below repeats this test so the placeholders stay aligned.
    if ( applyCurrency && currencyID > 0L)
      sqlStatement += "and c.CURRENCY_ID = ? ";
    if ( ! allCustomers)
      sqlStatement += "and c.CUSTOMERNUMBER>=? and c.CUSTOMERNUMBER<=? ";
    // Customers without a chain have a null ch.CODE, so restricting chains excludes them.
    if ( ! allChains )
      sqlStatement += " and ch.CODE>=? and ch.CODE<=? ";
    // Only customer price lists not linked to a general price list are returned.
    sqlStatement += ( updateMoreCustomerPriceListType ? " and PLC.GENERALPRICELIST_ID is null " : "" );

     
    String orderby = " order by c.CUSTOMERNUMBER, c.NAME ";

    sqlStatement += orderby;

    try
    {
      /* Opsomming van de te behandelen klanten ======================================================================*/

      stmt = con.prepareStatement( sqlStatement);


      int next = 1;
      // The placeholder order here must match the order the SQL fragments were appended: two date
      // bounds (only in market-segment mode), business unit, then price type and optional index
      // code, then segment, currency, customer-number and chain ranges.
      if ( ! updateMoreCustomerPriceListType ) {//prepared statement parameters don't look the same
	stmt.setDate(next++, startDate);
	stmt.setDate(next++, startDate);
      }

      stmt.setLong(next++, businessUnitID);
      if ( updateMoreCustomerPriceListType) {
        stmt.setInt(next++,priceType);
        if ( priceIndexCode != null)
          stmt.setString(next++, priceIndexCode);
      }
      if ( ! allMarketSegments && ! updateMoreCustomerPriceListType) {       
        stmt.setString(next++, fromMarketSegmentCode);
        stmt.setString(next++, toMarketSegmentCode);
      }
      if ( applyCurrency && currencyID > 0L)
        stmt.setLong(next++, currencyID);
      if ( ! allCustomers) {
        stmt.setLong(next++, minCustomerNumber);
        stmt.setLong(next++, maxCustomerNumber);
      }
      if ( ! allChains) {
        stmt.setString(next++, fromChainCode);
        stmt.setString(next++, toChainCode);
      }

      rs = stmt.executeQuery();
      // The fetch size is used only as an initial capacity hint.
      al = new ArrayList( rs.getFetchSize() );

      while( rs.next() )
      {
        Customer c = new Customer();
        int idx = 1;

        c.setID( rs.getLong(idx++) );
        c.setNumber( rs.getLong(idx++) );
        c.setName( rs.getString(idx++) );
        c.setCurrency( new Currency( rs.getLong(idx++) ) );

        // CHAIN_ID may be null because of the left outer join on CHAIN; getLong returns 0 then, so
        // wasNull decides whether a Chain is attached.
        long chainID = rs.getLong( idx++ );
        if( ! rs.wasNull() )
        {
          c.setChain( new Chain( chainID ) );
        }
	// In price-list mode the five extra plc columns follow CHAIN_ID in the select list, so they
	// are read in that order into these setters.
	if ( updateMoreCustomerPriceListType ) {//extra data
          c.setLostDate( rs.getDate(idx++) );
	  c.setTransferId( rs.getLong(idx++) );
          c.setAssociationType( rs.getInt(idx++) );
          c.setLoadingProgram( rs.getString(idx++) );
          c.setSicCodeId( rs.getLong(idx++) );
        }

        al.add( c );
      }
    }
    catch( Exception ex )
    {
      // When an exception is handled here without rethrowing, al may still be null or partly
      // filled when returned.
      ExceptionHandlerServer.handle( ex );
    }
    finally
    {
      // The connection belongs to the Transaction, so only the result set and statement are closed
      // here.
      DbUtils.close(rs, stmt);
    }

    return al;
  }

    /**
     * Returns the price lines that a customer price update should cover, for one
     * priceUpdateListType. Each type builds its own query and result object: product lines, rent
     * prices, weighing categories, repair types, emblem lines, wearer rows, insurance, special
     * charges, residential rent, wearer functions, budget protection or service event prices. The
     * "all..." flags switch off the matching from/to code range. When a flag is false, both its
     * codes are bound as inclusive string bounds, so "A" to "C" keeps codes that sort between
     * them. startDate marks the day that counts as active. undoPriceUpdateDate, when set, keeps
     * only prices starting on that date. The parameters are bound by position, so every
     * placeholder added to the SQL needs a setter call in the same order further down.
     */
    public ArrayList getProductsForPriceUpdatePLPC
            (long customerID, int priceType,
                    int priceUpdateListType, boolean allProductGroups, boolean allProducts,
                    boolean allSizes, boolean allFinishingMethods, boolean allWeighingCategories,
                    boolean allRepairTypes, boolean allSpecialCharges, boolean allWearerFunction,
                    String fromProductGroupCode, String toProductGroupCode,
                    String fromProductCode, String toProductCode,
                    String fromSizeCode, String toSizeCode,
                    String fromFinishingMethodCode, String toFinishingMethodCode,
                    String fromWeighingCategoryCode, String toWeighingCategoryCode,
                    long fromChanges, long toChanges,
                    long fromFrequency, long toFrequency,
                    String fromRepairTypeCode, String toRepairTypeCode,
                    String fromSpecialChargeCode, String toSpecialChargeCode,
                    String fromWearerFunctionCode, String toWearerFunctionCode,
                    Date startDate, boolean includeInactive, Date undoPriceUpdateDate,
                    boolean allBudgetComponents, int fromBudgetComponent, int toBudgetComponent)
            throws ServerArchipelException {

        ArrayList al = null;
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String sqlStatement = "", orderby = "", orderby2 = "";
        String priceTypeName = "";

        // The language ID is written into each description subselect as text rather than bound, so
        // it adds no placeholder to the binding order.
        long languageID = getSession().getCurrentLanguage().getID();

        switch (priceUpdateListType) {
            //Products per customer
            case 1:
            case 13:
            case 15:
            case 24:
                // Types 1, 13, 15 and 24 read the customer's product list directly. The finishing
                // method and PRODUCTLISTPERCUSTOMER_ID columns are read back only for some of
                // these types, so the column order here must match the reader below.
                sqlStatement = "select distinct " +
                        "  p.PRODUCT_ID, p.CODE , s.SIZEDEFINITION_ID, s.CODE , f.FINISHINGMETHOD_ID, f.CODE, " +
                        PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ", " +
                        "x.PRODUCTLISTPERCUSTOMER_ID " +
                        " from PRODUCTLISTPERCUSTOMER x , PRODUCT p , PRODUCTGROUP g , SIZEDEFINITION s , FINISHINGMETHOD f " +
                        "where " + (includeInactive ? "" : "x.DATEACTIVE <= ? and x.DATEINACTIVE >= ? and ") +
                        "x.CUSTOMER_ID=? and x.PRODUCT_ID=p.PRODUCT_ID and p.PRODUCTGROUP_ID=g.PRODUCTGROUP_ID " +
                        "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID and x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID " +
                        (undoPriceUpdateDate != null ? "and exists (select 1 \n  from customerwashprice cwp \n" +
                                " where cwp.productlistpercustomer_id = x.productlistpercustomer_id\n" +
                                "   and cwp.startdate = ?) " : "");
                orderby2 = "p.CODE, s.CODE, f.CODE";
                break;
            //When the caller wants RENT PRICES
            case 2:
            case 3:
            case 4:
            case 14:
            case 16:
            case 17:
            case 21:
            case 23:
            case 29:
                // x is CUSTOMERRENTPRICE here. The generic CHANGESPERWEEK and STARTDATE filters
                // therefore refer to the rent price, while the active dates refer to plpc.
                sqlStatement = "select distinct " +
                        "  p.PRODUCT_ID, p.CODE , s.SIZEDEFINITION_ID, s.CODE , f.FINISHINGMETHOD_ID, f.CODE , x.CHANGESPERWEEK , x.INVOICEFREQUENCYNUMBER, " +
                        "x.MAXINVENTORY, x.CONTRACTCOEFFICIENT, " +
                        PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ", " +
                        "plpc.PRODUCTLISTPERCUSTOMER_ID " +
                        " from PRODUCTLISTPERCUSTOMER plpc , CUSTOMERRENTPRICE x , PRODUCT p , PRODUCTGROUP g , SIZEDEFINITION s , FINISHINGMETHOD f " +
                        "where plpc.PRODUCTLISTPERCUSTOMER_ID = x.PRODUCTLISTPERCUSTOMER_ID " +
                        (includeInactive ? "" : " and plpc.DATEACTIVE <= ? and plpc.DATEINACTIVE >= ? ") +
                        "and plpc.CUSTOMER_ID=? and plpc.PRODUCT_ID=p.PRODUCT_ID and p.PRODUCTGROUP_ID=g.PRODUCTGROUP_ID " +
                        "and plpc.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID and plpc.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID " +
                        "and x.TYPEOFRENT=? ";
                orderby2 = "p.CODE, s.CODE, f.CODE, x.CHANGESPERWEEK";
                break;
            //Weighing categories per customer
            case 5:
                //Drop through
            case 6:
                priceTypeName = "WEIGHT";
                // The table name is built from priceTypeName, giving CUSTOMERWEIGHTPRICE. Type 6
                // selects SOIL='N' and type 5 selects SOIL='Y'. The reader later maps these to
                // invoice methods 3 and 2.
                sqlStatement = "select distinct " +
                        "t.WEIGHINGCATEGPERCUSTOMER_ID, w.WEIGHINGCATEGORY_ID, w.CODE " +
                        "from CUSTOMER" + priceTypeName + "PRICE x " +
                        ", WEIGHINGCATEGPERCUSTOMER t , WEIGHINGCATEGORY w " +
                        "where t.CUSTOMER_ID=? and " +
                        "x.WEIGHINGCATEGPERCUSTOMER_ID = t.WEIGHINGCATEGPERCUSTOMER_ID and " +
                        "t.WEIGHINGCATEGORY_ID=w.WEIGHINGCATEGORY_ID and " +
                        "w.ACTIVE='Y' and x.SOIL=" + (priceUpdateListType == 6 ?
                        "'N'" : "'Y'") + " ";
                orderby2 = "w.CODE ";
                break;
            case 7:
            case 8:
            case 18:
                switch (priceUpdateListType) {
                    case 7:
                        priceTypeName = "SALES";
                        break;
                    case 8:
                        priceTypeName = "REPLACEMENT";
                        break;
                    case 18:
                        priceTypeName = "IMAGECARE";
                        break;
                }
                // The table is CUSTOMERSALESPRICE, CUSTOMERREPLACEMENTPRICE or
                // CUSTOMERIMAGECAREPRICE. The active-date check sits inside the exists subquery
                // after the customer placeholder, so its dates are bound after customerID.
                sqlStatement = "select distinct " +
                        "  p.PRODUCT_ID, p.CODE , s.SIZEDEFINITION_ID, s.CODE, " +
                        PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + "" +
                        "from CUSTOMER" + priceTypeName + "PRICE x " +
                        ", PRODUCT p , PRODUCTGROUP g , SIZEDEFINITION s " +
                        "where x.CUSTOMER_ID=? and " +
                        "x.PRODUCT_ID=p.PRODUCT_ID and p.PRODUCTGROUP_ID=g.PRODUCTGROUP_ID and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID " +
                        " and exists (select 1 from productlistpercustomer plpc \n" +
                        "                  where plpc.customer_id = x.customer_id \n" +
                        "                        and plpc.product_id = x.product_id \n" +
                        "                        and plpc.sizedefinition_id = x.sizedefinition_id \n" +
                        (includeInactive ? "" :
                                " and plpc.dateactive <= ? and plpc.dateinactive >= ? \n") +
                        "                 )";
                orderby2 = "p.CODE, s.CODE";
                break;
            case 9:
                priceTypeName = "REPAIR";
                sqlStatement = "select distinct " +
                        "x.REPAIRTYPE_ID, t.CODE " +
                        "from CUSTOMER" + priceTypeName + "PRICE x " +
                        ", REPAIRTYPE t " +
                        "where x.CUSTOMER_ID=? and " +
                        "x.REPAIRTYPE_ID = t.REPAIRTYPE_ID and t.ACTIVE='Y' ";
                orderby2 = "t.CODE ";
                break;
            case 10:
                // The first column is the emblem line ID, which the reader reads before the
                // product columns.
                sqlStatement = "select distinct " +
                        "x.EMBLEMTEMPLATELINE_ID " +
                        ", p.PRODUCT_ID, p.CODE , s.SIZEDEFINITION_ID, s.CODE, " +
                        PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) +
                        " from EMBLEMTEMPLATELINE x " +
                        ", EMBLEMTEMPLATE t " +
                        ", PRODUCT p , PRODUCTGROUP g , SIZEDEFINITION s " +
                        "where t.CUSTOMER_ID=? and " +
                        "x.EMBLEMTEMPLATE_ID=t.EMBLEMTEMPLATE_ID and " +
                        "x.PRODUCT_ID=p.PRODUCT_ID and p.PRODUCTGROUP_ID=g.PRODUCTGROUP_ID and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID " +
                        (undoPriceUpdateDate != null ? "and exists (select 1 \n  from emblemtemplatelineprice etlp \n" +
                                " where etlp.emblemtemplateline_id = x.emblemtemplateline_id\n" +
                                "   and etlp.startdate = ?) " : "");
                orderby2 = "p.CODE, s.CODE";
                break;
            case 11:
                // Only customers with garmentrentspecification 3 or 5 carry prices per wearer
                // employment. Type 12 takes the opposite set. The wearer dates come before the
                // customer placeholder here.
                sqlStatement = "select distinct we.weareremployment_id, w.wearer_id, w.wearernumber, w.fullname, we.sequencenumber " +
                        "\tfrom customer c, wearer w, weareremployment we, wearerempprice x " +
                        "\twhere c.customer_id = w.customer_id and " +
                        "\t\t\t\tw.wearer_id = we.wearer_id and " +
                        "\t\t\t\twe.weareremployment_id = x.weareremployment_id and " +
                        "\t\t\t\tw.dateactive <= ? and ? <= w.dateinactive and " +
                        "\t\t\t\tc.customer_id = ? and " +
                        "\t\t\t\t(c.garmentrentspecification = 3 or c.garmentrentspecification = 5)";
                orderby2 = "w.wearernumber, we.sequencenumber";
                break;
            case 12:
                // Four date placeholders, two for the wearer and two for the inventory line,
                // precede the customer placeholder. That is why type 12 binds startDate in two
                // separate blocks.
                sqlStatement = "select distinct wi.wearerinventory_id, we.weareremployment_id, w.wearer_id, w.wearernumber, w.fullname, " +
                        "\t\t\t\tp.product_id, p.code, s.sizedefinition_id, s.code, f.finishingmethod_id, f.code, " +
                        PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) +
                        "\tfrom customer c, wearer w, weareremployment we, wearerinventory wi, wearerinvprice x, " +
                        "\t\t\t\tproduct p, sizedefinition s, finishingmethod f " +
                        "\twhere c.customer_id = w.customer_id and " +
                        "\t\t\t\tw.wearer_id = we.wearer_id and " +
                        "\t\t\t\twe.weareremployment_id = wi.weareremployment_id and " +
                        "\t\t\t\twi.wearerinventory_id = x.wearerinventory_id and " +
                        "\t\t\t\twi.product_id = p.product_id and " +
                        "\t\t\t\twi.sizedefinition_id = s.sizedefinition_id and " +
                        "\t\t\t\twi.finishingmethod_id = f.finishingmethod_id and " +
                        "\t\t\t\tw.dateactive <= ? and ? <= w.dateinactive and " +
                        "\t\t\t\twi.dateactive <= ? and ? <= wi.dateinactive and " +
                        "\t\t\t\tc.customer_id = ? and " +
                        "\t\t\t\t(c.garmentrentspecification != 3 and c.garmentrentspecification != 5)";
                orderby2 = "w.wearernumber, p.CODE, s.CODE, f.CODE";
                break;
            case 19:
            case 27:
                // The insurance query is built only when hasCustomerInsurancePriceProduct() is
                // true. The same check guards the date binding and the row mapping, so all three
                // must agree.
                if (hasCustomerInsurancePriceProduct()) {
                    sqlStatement = "select distinct pro.product_id,\n" +
                            "                pro.code,\n" +
                            "                sd.sizedefinition_id,\n" +
                            "                sd.code,\n" +
                            "                fm.finishingmethod_id,\n" +
                            "                fm.code, \n" +
                            PersistenceDelegate.getCFsDescriptionSubSelect(" pro.product_id",
                                    "product",
                                    String.valueOf(languageID)) +
                            "  from productlistpercustomer plpc,\n" +
                            "       plpcinsuranceprice  x,\n" +
                            "       product                pro,\n" +
                            "       sizedefinition         sd,\n" +
                            "       finishingmethod        fm\n" +
                            " where plpc.productlistpercustomer_id = x.productlistpercustomer_id\n" +
                            "   and plpc.customer_id = ?\n" +
                            "   and plpc.product_id = pro.product_id\n" +
                            "   and plpc.sizedefinition_id = sd.sizedefinition_id\n" +
                            "   and plpc.finishingmethod_id = fm.finishingmethod_id" +
                            (includeInactive ? "" : " and plpc.dateactive <= ? and plpc.dateinactive >= ? ");
                    orderby2 = "pro.code, sd.code, fm.code";
                }
                break;
            case 20:
                priceTypeName = "SPECIALCHARGE";
                sqlStatement = "select distinct " +
                        "x.SPECIALCHARGE_ID, t.CODE " +
                        "from CUSTOMER" + priceTypeName + "PRICE x " +
                        ", SPECIALCHARGE t " +
                        "where x.CUSTOMER_ID= ? and " +
                        "x.SPECIALCHARGE_ID = t.SPECIALCHARGE_ID and t.fixedamount = 'Y' ";
                orderby2 = "t.CODE ";
                break;
            case 22:
                // Residential rent is active by STARTDATE/ENDDATE rather than
                // DATEACTIVE/DATEINACTIVE. Its date placeholders still come before the customer
                // placeholder.
                sqlStatement =
                        "select distinct " +
                                "P.PRODUCT_ID, " +
                                "               P.CODE, " +
                                "               S.SIZEDEFINITION_ID, " +
                                "               S.CODE, " +
                                "               F.FINISHINGMETHOD_ID, " +
                                "               F.CODE," +
                                PersistenceDelegate.getCFsDescriptionSubSelect(" p.product_id", "product", String.valueOf(languageID)) +
                                "  from RESIDENTIALRENT              RR, " +
                                "      CUSTOMERRESIDENTIALRENTPRICE CRP, " +
                                "      PRODUCT                      P, " +
                                "      PRODUCTGROUP                 G, " +
                                "      SIZEDEFINITION               S, " +
                                "      FINISHINGMETHOD              F " +
                                "where RR.CUSTOMER_ID = CRP.CUSTOMER_ID " +
                                "  and RR.PRODUCT_ID = CRP.PRODUCT_ID " +
                                "  and RR.SIZEDEFINITION_ID = CRP.SIZEDEFINITION_ID " +
                                "  and RR.FINISHINGMETHOD_ID = CRP.FINISHINGMETHOD_ID " +
                                "  and RR.PRODUCT_ID = P.PRODUCT_ID " +
                                "  and P.PRODUCTGROUP_ID = G.PRODUCTGROUP_ID " +
                                "  and RR.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID " +
                                "  and RR.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID " +
                                (includeInactive ? "" : " and RR.STARTDATE <= ? and RR.ENDDATE >= ? ") +
                                "   and RR.CUSTOMER_ID = ? ";

                orderby2 = "P.CODE, S.CODE, F.CODE ";
                break;
            case 25:
                // The alias t is the wearer function here. Repair type and special charge queries
                // also use t, so their code range filters all compare t.CODE.
                sqlStatement = "select distinct t.wearerfunction_id, t.code\n" +
                        "from defaultwearerprice x, wearerfunction t\n" +
                        "where x.wearerfunction_id = t.wearerfunction_id\n" +
                        "and t.customer_id = ? \n";
                orderby2 = "t.CODE ";
                break;
            case 28:
                // The price component column is read after the description and turned into a
                // PLPCBudgetProtection flag.
                sqlStatement = "select distinct P.PRODUCT_ID, \n" +
                        "                P.CODE, \n" +
                        "                SD.SIZEDEFINITION_ID, \n" +
                        "                SD.CODE, \n" +
                        PersistenceDelegate.getCFsDescriptionSubSelect(" p.product_id", "product", String.valueOf(languageID)) +
                        "                , CBP.PRICECOMPONENT \n" +
                        "  from CUSTOMERBGPROTECTIONPRICE CBP, \n" +
                        "       PRODUCTLISTPERCUSTOMER    PLPC, \n" +
                        "       PRODUCT                   P, \n" +
                        "       SIZEDEFINITION            SD \n" +
                        " where CBP.CUSTOMER_ID = PLPC.CUSTOMER_ID \n" +
                        "   and CBP.PRODUCT_ID = PLPC.PRODUCT_ID \n" +
                        "   and CBP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID \n" +
                        "   and CBP.CUSTOMER_ID = ? \n" +
                        "   and PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID \n" +
                        "   and PLPC.PRODUCT_ID = P.PRODUCT_ID \n" +
                        (!allBudgetComponents ? "and cbp.pricecomponent >= ? and cbp.pricecomponent <= ? " : "") +
                        (includeInactive ? "" : " and plpc.dateactive <= ? and plpc.dateinactive >= ? ");
                orderby2 = "p.code, sd.code ";
                break;
            case 30:
                // ACTIVE is 1 when a row's start date equals the latest start date on or before
                // the bound date for the same customer and type. The placeholder inside this
                // subselect comes first in the statement, so startDate is bound before customerID.
                sqlStatement = "select CSEP.CUSTOMERSERVICEEVENTPRICE_ID,\n" +
                        "       CSEP.PRICE,\n" +
                        "       CSEP.TYPE,\n" +
                        "       CSEP.STARTDATE,\n" +
                        "       case CSEP.STARTDATE\n" +
                        "         when (select max(CSP.STARTDATE)\n" +
                        "             from CUSTOMERSERVICEEVENTPRICE CSP\n" +
                        "            where CSP.STARTDATE <= ?\n" +
                        "              and CSP.TYPE = CSEP.TYPE\n" +
                        "              and CSP.CUSTOMER_ID = CSEP.CUSTOMER_ID) then\n" +
                        "          1\n" +
                        "         else\n" +
                        "          0\n" +
                        "       end as ACTIVE\n" +
                        "  from CUSTOMERSERVICEEVENTPRICE CSEP\n" +
                        " where CSEP.CUSTOMER_ID = ?\n";
                // The undo filter for service event prices is written here, so type 30 is excluded
                // from the generic undo clause below.
                sqlStatement += undoPriceUpdateDate != null ? " and CSEP.STARTDATE = ?\n" : "";
                orderby2 = "CSEP.CUSTOMERSERVICEEVENTPRICE_ID";
                break;
        }

        //When undoing a price update, only the prices starting on the undo date are selected
        if (undoPriceUpdateDate != null && priceUpdateListType != 1 &&
                priceUpdateListType != 13
                && priceUpdateListType != 24 &&
                priceUpdateListType != 15
                && priceUpdateListType != 10
                && priceUpdateListType != 30) {
            // For types whose undo filter is not built into their own SQL, x must be the price
            // table that holds STARTDATE. The single undoPriceUpdateDate binding below serves
            // whichever clause was added.
            sqlStatement = sqlStatement + "and x.STARTDATE = ? ";
        }

        // These range filters expect the aliases g, p, s, f, t and w to exist in the chosen query.
        // A flag should be false only for list types that join the matching table.
        if (!allProductGroups) {
            sqlStatement = sqlStatement + "and g.CODE>=? and g.CODE<=? ";
        }
        if (!allProducts) {
            sqlStatement = sqlStatement + "and p.CODE>=? and p.CODE<=? ";
        }
        if (!allSizes) {
            sqlStatement = sqlStatement + "and s.CODE>=? and s.CODE<=? ";
        }
        if (!allFinishingMethods) {
            sqlStatement = sqlStatement + "and f.CODE>=? and f.CODE<=? ";
        }
        // Types 3 and 4 both add this clause. Type 3 binds fromChanges/toChanges and type 4 binds
        // fromFrequency/toFrequency into it.
        if ((priceUpdateListType == 3) ||
                (priceUpdateListType == 4)) {
            sqlStatement = sqlStatement + "and x.CHANGESPERWEEK>=? and x.CHANGESPERWEEK<=? ";
        }
        if (!allRepairTypes) {
            sqlStatement = sqlStatement + "and t.CODE>=? and t.CODE<=? ";
        }
        if (!allWeighingCategories) {
            sqlStatement = sqlStatement + "and w.CODE>=? and w.CODE<=? ";
        }
        if (!allSpecialCharges) {
            sqlStatement = sqlStatement + "and t.CODE>= ? and t.CODE<= ? ";
        }
        if (!allWearerFunction) {
            sqlStatement = sqlStatement + "and t.CODE>= ? and t.CODE<= ? ";
        }

        // Every built query sets orderby2, so the order by clause is never left empty for those
        // types.
        orderby = " order by " + orderby2;
        sqlStatement = sqlStatement + orderby;

        try {
            con = Transaction.getConnection();
            pstmt = con.prepareStatement(sqlStatement);

            // next tracks the placeholder position. The blocks below must run in the same order as
            // the placeholders appear in the SQL text.
            int next = 1;
            // These types have their two active-date placeholders before the customer placeholder.
            // With includeInactive set, the clause was not added, so nothing is bound.
            if (!includeInactive && (priceUpdateListType == 1 ||
                    priceUpdateListType == 2 ||
                    priceUpdateListType == 3 ||
                    priceUpdateListType == 4 ||
                    priceUpdateListType == 21 ||
                    priceUpdateListType == 16 ||
                    priceUpdateListType == 13 ||
                    priceUpdateListType == 14 ||
                    priceUpdateListType == 17 ||
                    priceUpdateListType == 22 ||
                    priceUpdateListType == 23 ||
                    priceUpdateListType == 24 ||
                    priceUpdateListType == 15 ||
                    priceUpdateListType == 29)) {
                pstmt.setDate(next++, startDate);
                pstmt.setDate(next++, startDate);
            }
            // Wearer-based types always filter on wearer dates, whatever includeInactive is.
            if (priceUpdateListType == 11
                    || priceUpdateListType == 12) {
                pstmt.setDate(next++, startDate);
                pstmt.setDate(next++, startDate);
            }
            if (priceUpdateListType == 12) {
                pstmt.setDate(next++, startDate);
                pstmt.setDate(next++, startDate);
            }
            // Fills the as-of date used in the ACTIVE subselect of the service event query.
            if (priceUpdateListType == 30) {
                pstmt.setDate(next++, startDate);
            }
            pstmt.setLong(next++, customerID);
            // Bound only when the budget component clause was added to the SQL.
            if (priceUpdateListType == 28 && !allBudgetComponents) {
                pstmt.setInt(next++, fromBudgetComponent);
                pstmt.setInt(next++, toBudgetComponent);
            }
            // These types put their active-date clause after the customer (and budget component)
            // placeholders, so they are bound here rather than with the earlier group.
            if (!includeInactive &&
                    (priceUpdateListType == 7 ||
                            priceUpdateListType == 8 ||
                            priceUpdateListType == 18 ||
                            priceUpdateListType == 27 ||
                            priceUpdateListType == 28 ||
                            (priceUpdateListType == 19 &&
                                    hasCustomerInsurancePriceProduct()))) {
                pstmt.setDate(next++, startDate);
                pstmt.setDate(next++, startDate);
            }
            // The list type encodes the rent type; for example list type 2 binds TYPEOFRENT 1 and
            // list type 23 binds 10. Types with no rent query keep 0 and bind nothing.
            int rentType = 0;
            if (priceUpdateListType == 2) {
                rentType = 1;
            } else if (priceUpdateListType == 3) {
                rentType = 2;
            } else if (priceUpdateListType == 4) {
                rentType = 4;
            } else if (priceUpdateListType == 16) {
                rentType = 7;
            } else if (priceUpdateListType == 21) {
                rentType = 8;
            } else if (priceUpdateListType == 17) {
                rentType = 5;
            } else if (priceUpdateListType == 14) {
                rentType = 6;
            } else if (priceUpdateListType == 23) {
                rentType = 10;
            } else if (priceUpdateListType == 29) {
                rentType = 11;
            }
            if (rentType > 0) {
                pstmt.setLong(next++, rentType);
            }
            // One binding serves both kinds of undo clause, either the subquery date or the
            // appended x.STARTDATE.
            if (undoPriceUpdateDate != null) {
                pstmt.setDate(next++, undoPriceUpdateDate);
            }

            if (!allProductGroups) {
                pstmt.setString(next++, fromProductGroupCode);
                pstmt.setString(next++, toProductGroupCode);
            }

            if (!allProducts) {
                pstmt.setString(next++, fromProductCode);
                pstmt.setString(next++, toProductCode);
            }

            if (!allSizes) {
                pstmt.setString(next++, fromSizeCode);
                pstmt.setString(next++, toSizeCode);
            }

            if (!allFinishingMethods) {
                pstmt.setString(next++, fromFinishingMethodCode);
                pstmt.setString(next++, toFinishingMethodCode);
            }

            if (priceUpdateListType == 3) {
                pstmt.setLong(next++, fromChanges);
                pstmt.setLong(next++, toChanges);
            }
            if (priceUpdateListType == 4) {
                pstmt.setLong(next++, fromFrequency);
                pstmt.setLong(next++, toFrequency);
            }

            if (!allRepairTypes) {
                pstmt.setString(next++, fromRepairTypeCode);
                pstmt.setString(next++, toRepairTypeCode);
            }

            if (!allWeighingCategories) {
                pstmt.setString(next++, fromWeighingCategoryCode);
                pstmt.setString(next++, toWeighingCategoryCode);
            }

            if (!allSpecialCharges) {
                pstmt.setString(next++, fromSpecialChargeCode);
                pstmt.setString(next++, toSpecialChargeCode);
            }

            if (!allWearerFunction) {
                pstmt.setString(next++, fromWearerFunctionCode);
                pstmt.setString(next++, toWearerFunctionCode);
            }

            // The string range values are bound in the same order the filter clauses were appended
            // above.
            rs = pstmt.executeQuery();
            //initial capacity taken from the fetch size
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                // Column reading restarts at 1 for each row. Branches that read by next depend on
                // the select list order of their case.
                next = 1;
                if ((priceUpdateListType == 1) ||
                        (priceUpdateListType == 7) ||
                        (priceUpdateListType == 8) ||
                        (priceUpdateListType == 13) ||
                        (priceUpdateListType == 18) ||
                        (priceUpdateListType == 24) ||
                        (priceUpdateListType == 15) ||
                        (priceUpdateListType == 27) ||
                        (priceUpdateListType == 28) ||
                        (priceUpdateListType == 19 &&
                                hasCustomerInsurancePriceProduct())) {
                    ProductListPerCustomer plpc = new ProductListPerCustomer();
                    plpc.setProduct(new Product(rs.getLong(next++)));
                    plpc.getProduct().setCode(rs.getString(next++));
                    plpc.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
                    plpc.getSizeDefinition().setCode(rs.getString(next++));
                    // Only the product list types 1, 13, 15 and 24 select finishing method
                    // columns. The other types in this branch have no such columns, so reading
                    // them would shift the following indexes.
                    if (priceUpdateListType == 1 ||
                            priceUpdateListType == 13 ||
                            priceUpdateListType == 24 ||
                            priceUpdateListType == 15) {
                        plpc.setFinishingMethod(new FinishingMethod(rs.getLong(next++)));
                        plpc.getFinishingMethod().setCode(rs.getString(next++));
                    }
                    String desc = rs.getString(next++);
                    plpc.getProduct().addDescription(new DescriptionObject('X',
                            getSession().getCurrentLanguage(), desc));

                    // Type 13 selects PRODUCTLISTPERCUSTOMER_ID but does not read it, so its
                    // object keeps no ID.
                    if (priceUpdateListType == 1 ||
                            priceUpdateListType == 24 ||
                            priceUpdateListType == 15) {
                        plpc.setID(rs.getLong(next++));
                    }

                    if (priceUpdateListType == 28) {
                        int priceComponent = rs.getInt(next++);
                        PLPCBudgetProtection plpcBudgetProtection = new PLPCBudgetProtection();
                        // Component numbers 1 to 6 each set one flag. Any other value leaves all
                        // flags false.
                        switch (priceComponent) {
                            case 1:
                                plpcBudgetProtection.setGarmentMaintenance(true);
                                break;
                            case 2:
                                plpcBudgetProtection.setGarmentSetup(true);
                                break;
                            case 3:
                                plpcBudgetProtection.setGarmentLoss(true);
                                break;
                            case 4:
                                plpcBudgetProtection.setGarmentRepair(true);
                                break;
                            case 5:
                                plpcBudgetProtection.setMerchandiseBuyout(true);
                                break;
                            case 6:
                                plpcBudgetProtection.setGarmentEmblem(true);
                                break;
                        }
                        plpc.setPlpcBudgetProtection(plpcBudgetProtection);
                    }
                    al.add(plpc);

                } else if ((priceUpdateListType == 2) ||
                        (priceUpdateListType == 3) ||
                        (priceUpdateListType == 4) ||
                        (priceUpdateListType == 21) ||
                        (priceUpdateListType == 16) ||
                        (priceUpdateListType == 14) ||
                        (priceUpdateListType == 17) ||
                        (priceUpdateListType == 23) ||
                        (priceUpdateListType == 29)) {
                    CustomerRentPrice rentPrice = new CustomerRentPrice();
                    ProductListPerCustomer plpc = new ProductListPerCustomer();
                    plpc.setProduct(new Product(rs.getLong(next++)));
                    plpc.getProduct().setCode(rs.getString(next++));
                    plpc.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
                    plpc.getSizeDefinition().setCode(rs.getString(next++));
                    plpc.setFinishingMethod(new FinishingMethod(rs.getLong(next++)));
                    plpc.getFinishingMethod().setCode(rs.getString(next++));
                    // The rent type comes from the list type rather than from the row, since the
                    // query filtered on it.
                    rentPrice.setTypeOfRent(rentType);
                    rentPrice.setChangesPerWeek(rs.getInt(next++));
                    rentPrice.setInvoiceFrequencyNumber(rs.getInt(next++));
                    rentPrice.setMaxInventory(rs.getInt(next++));
                    rentPrice.setCoefficient(rs.getDouble(next++));
                    String desc = rs.getString(next++);
                    plpc.getProduct().addDescription(new DescriptionObject('X',
                            getSession().getCurrentLanguage(), desc));
                    plpc.setID(rs.getLong(next++));
                    rentPrice.setProductListPerCustomer(plpc);
                    al.add(rentPrice);
                } else if ((priceUpdateListType == 5) ||
                        (priceUpdateListType == 6)) {
                    WeighingCategoryPerCustomer w = new WeighingCategoryPerCustomer(rs.getLong(next++));
                    w.setWeighingCategory(new WeighingCategory(rs.getLong(next++)));
                    w.getWeighingCategory().setCode(rs.getString(next++));
                    // Type 5 (soiled weight) maps to invoice method 2 and type 6 maps to 3.
                    w.setInvoiceMethod((priceUpdateListType == 5) ? 2 : 3);
                    al.add(w);
                } else if (priceUpdateListType == 9) {
                    RepairType repairType = new RepairType();
                    repairType.setID(rs.getLong(next++));
                    repairType.setCode(rs.getString(next++));
                    al.add(repairType);
                } else if (priceUpdateListType == 10) {
                    EmblemTemplateLine emblem = new EmblemTemplateLine();
                    emblem.setID(rs.getLong(next++));
                    emblem.setProduct(new Product(rs.getLong(next++)));
                    emblem.getProduct().setCode(rs.getString(next++));
                    emblem.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
                    emblem.getSizeDefinition().setCode(rs.getString(next++));
                    String desc = rs.getString(next++);
                    emblem.getProduct().addDescription(new DescriptionObject('X',
                            getSession().getCurrentLanguage(), desc));
                    al.add(emblem);
                } else if (priceUpdateListType == 20) {
                    // Types 20, 25, 11 and 12 read fixed column positions, so their select lists
                    // must keep this order.
                    SpecialCharge specialCharge = new SpecialCharge(rs.getLong(1));
                    specialCharge.setCode(rs.getString(2));
                    al.add(specialCharge);
                } else if (priceUpdateListType == 25) {
                    WearerFunction wearerFunction = new WearerFunction(rs.getLong(1));
                    wearerFunction.setCode(rs.getString(2));
                    al.add(wearerFunction);
                } else if (priceUpdateListType == 11) {
                    WearerEmployment we = new WearerEmployment(rs.getLong(1));
                    Wearer w = new Wearer(rs.getLong(2));
                    we.setWearer(w);
                    w.setWearerNumber(rs.getLong(3));
                    w.setFullName(rs.getString(4));
                    we.setSequenceNumber(rs.getShort(5));
                    al.add(we);
                } else if (priceUpdateListType == 12) {
                    WearerInventory wi = new WearerInventory(rs.getLong(1));
                    WearerEmployment we = new WearerEmployment(rs.getLong(2));
                    Wearer w = new Wearer(rs.getLong(3));
                    wi.setWearerEmployment(we);
                    we.setWearer(w);
                    w.setWearerNumber(rs.getLong(4));
                    w.setFullName(rs.getString(5));
                    Product p = new Product(rs.getLong(6));
                    p.setCode(rs.getString(7));
                    SizeDefinition s = new SizeDefinition(rs.getLong(8));
                    s.setCode(rs.getString(9));
                    FinishingMethod f = new FinishingMethod(rs.getLong(10));
                    f.setCode(rs.getString(11));
                    wi.setProduct(p);
                    wi.setSizeDefinition(s);
                    wi.setFinishingMethod(f);
                    // the description is the column after the finishing method code
                    String desc = rs.getString(12);
                    p.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), desc));
                    al.add(wi);
                } else if (priceUpdateListType == 22) {

                    CustomerResidentialRentPrice rrPrice = new CustomerResidentialRentPrice();
                    rrPrice.setProduct(new Product(rs.getLong(next++)));
                    rrPrice.getProduct().setCode(rs.getString(next++));
                    rrPrice.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
                    rrPrice.getSizeDefinition().setCode(rs.getString(next++));
                    rrPrice.setFinishingMethod(new FinishingMethod(rs.getLong(next++)));
                    rrPrice.getFinishingMethod().setCode(rs.getString(next++));
                    String desc = rs.getString(next++);
                    rrPrice.getProduct().addDescription(new DescriptionObject('X',
                            getSession().getCurrentLanguage(), desc));
                    al.add(rrPrice);
                } else if (priceUpdateListType == 30) {
                    CustomerServiceEventPrice customerServiceEventPrice = new CustomerServiceEventPrice(rs.getLong(next++));
                    customerServiceEventPrice.setPrice(rs.getDouble(next++));
                    customerServiceEventPrice.setType(rs.getInt(next++));
                    customerServiceEventPrice.setStartDate(rs.getDate(next++));
                    customerServiceEventPrice.setCustomerID(customerID);

                    // Inactive service event prices are still kept when they start after
                    // startDate, so future prices remain in the list alongside the current one.
                    boolean isPriceActive = rs.getInt(next) == 1;
                    if (isPriceActive ||
                            ABSDateUtils.compareSQLDates(customerServiceEventPrice.getStartDate(), startDate) > 0) {
                        al.add(customerServiceEventPrice);
                    }
                }
            }

        } catch (Exception ex) {
            // If the exception handler returns normally, al is whatever was built so far, and null
            // if the failure came before the query ran.
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Only the result set and statement are closed here. The connection comes from
            // Transaction and is not closed in this method.
            DbUtils.close(rs, pstmt);
        }
        return al;
    }
            


        private ArrayList<CustomerWashPrice> findCustomerWashPrices(ProductListPerCustomer plpc, java.sql.Date date, int priority) throws ServerArchipelException {
            // Returns null, not an empty list, when COG is not enabled for this product line or
            // its billing method is 1, so callers must check for null.
            if (!plpc.isCOGEnabled(hasSsCogEnabled()) || plpc.getBillingMethod() == 1)
                return null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            ArrayList<CustomerWashPrice> result = new ArrayList<CustomerWashPrice>();
            try {
                Connection con = Transaction.getConnection();
                String sqlStatement = "select CUSTOMERWASHPRICE_ID, PRICETYPE, PRICE, STARTDATE, " +
                     "SYSTEMUSER_ID, TIMESTAMP from CUSTOMERWASHPRICE " +
                     "where PRODUCTLISTPERCUSTOMER_ID = ? " +
                     "and STARTDATE <= ? order by STARTDATE desc ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, plpc.getID());
                stmt.setDate(2, date);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    CustomerWashPrice crp = new CustomerWashPrice(rs.getLong(1));
                    crp.setPriceType(rs.getInt(2));
                    crp.setPrice(rs.getDouble(3));
                    crp.setStartDate(rs.getDate(4));
                    crp.setProductListPerCustomer(plpc);
                    crp.setSystemUserID(rs.getLong(5));
                    crp.setTimestamp(rs.getTimestamp(6));
                    
                    // Rows arrive newest start date first, so only the most recent price of each
                    // price type is kept; older rows of the same type are skipped.
                    if (!isWashPriceFound(crp, result)) {
                        crp.setPriority(priority);
                        result.add(crp);
                    }
                }
                return result;
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                // A failure is passed to the exception handler and null is returned, so null means
                // either "not applicable" or "failed".
                return null;
            }
            finally {
                DbUtils.close(rs, stmt);
            }

        }
  
        
        /**
         * Adds general price list wash prices to result (a new list is made when result is null)
         * and returns it; returns null when COG is not enabled or a query fails.
         */
        private ArrayList findGeneralWashPrices(PersistentObject priceDiscountList, ProductListPerCustomer plpc, java.sql.Date date, int priority, ArrayList result) throws ServerArchipelException {
            if (!plpc.isCOGEnabled(hasSsCogEnabled()))
                return null;
            // Uses the plant of the injected plant process when one is set, otherwise the plant of
            // the session's current business unit.
            Plant plant = plantProcess == null ? 
                getSession().getCurrentBusinessUnit().getPlant() : 
                    plantProcess.getPlant();
            int bill3PriceType = 0;
            try {
                // If the setting cannot be read the failure is only logged and bill3PriceType
                // stays 0, which turns split-price lookup off.
                bill3PriceType = systemSettingsAndModulesMgr.getIntSettingValue(plant, "BILL3PRICETYPE"); 
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
            }
            // With split prices the query keeps only rows whose price type equals the bound value,
            // otherwise it keeps every type except it.
            boolean findSplitPrice = bill3PriceType != 0 && plpc.getPriceUsage() == 1;
            
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            if (result == null)
                result = new ArrayList();
            try {
                String sqlStatement = "select GENERALWASHPRICE_ID, PRICE, PRICETYPE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
                     "from GENERALWASHPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? " +
                     "and FINISHINGMETHOD_ID = ? and STARTDATE <= ? and PRICETYPE " + (findSplitPrice ? "=": " != ")  +
                     " ? order by STARTDATE desc";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, priceDiscountList.getID());
                stmt.setLong(2, plpc.getProduct().getID());
                stmt.setLong(3, plpc.getSizeDefinition().getID());
                stmt.setLong(4, plpc.getFinishingMethod().getID());
                stmt.setDate(5, date);
                // The bound price type 4 is the one selected or excluded by the operator chosen
                // above.
                stmt.setInt(6, 4);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    GeneralWashPrice grp = new GeneralWashPrice(rs.getLong(1));
                    grp.setPrice(rs.getDouble(2));
                    grp.setPriceType(rs.getInt(3));
                    grp.setStartDate(rs.getDate(4));
                    grp.setProduct(plpc.getProduct());
                    grp.setSizeDefinition(plpc.getSizeDefinition());
                    grp.setFinishingMethod(plpc.getFinishingMethod());
                    grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
                    grp.setSystemUserID(rs.getLong(5));
                    grp.setTimestamp(rs.getTimestamp(6));
                    // A type already present in result, including one passed in by the caller, is
                    // never replaced, so prices added earlier take precedence.
                    if (!isWashPriceFound(grp, result)) {
                        grp.setPriority(priority);
                        result.add(grp);
                    }
                    
                }
                // The statement is reused for three more lookups; parameters 6 and the SQL text
                // stay the same, only the size and finishing method change.
                rs.close();
                
                // Fall back to the wildcard size, the wildcard finishing method and both;
                // a price type found earlier is not replaced.
                stmt.setLong(1, priceDiscountList.getID());
                stmt.setLong(2, plpc.getProduct().getID());
                stmt.setLong(3, getSpecialSizeStarID());
                stmt.setLong(4, plpc.getFinishingMethod().getID());
                stmt.setDate(5, date);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    GeneralWashPrice grp = new GeneralWashPrice(rs.getLong(1));
                    grp.setPrice(rs.getDouble(2));
                    grp.setPriceType(rs.getInt(3));
                    grp.setStartDate(rs.getDate(4));
                    grp.setProduct(plpc.getProduct());
                    grp.setSizeDefinition(plpc.getSizeDefinition());
                    grp.setFinishingMethod(plpc.getFinishingMethod());
                    grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
                    grp.setSystemUserID(rs.getLong(5));
                    grp.setTimestamp(rs.getTimestamp(6));
                    if (!isWashPriceFound(grp, result)) {
                        grp.setPriority(priority);
                        result.add(grp);
                    }
                    
                }
                rs.close();
                
                
                // Third pass: exact size with the wildcard finishing method.
                stmt.setLong(1, priceDiscountList.getID());
                stmt.setLong(2, plpc.getProduct().getID());
                stmt.setLong(3, plpc.getSizeDefinition().getID());
                stmt.setLong(4, getSpecialFinishingMethodID());
                stmt.setDate(5, date);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    GeneralWashPrice grp = new GeneralWashPrice(rs.getLong(1));
                    grp.setPrice(rs.getDouble(2));
                    grp.setPriceType(rs.getInt(3));
                    grp.setStartDate(rs.getDate(4));
                    grp.setProduct(plpc.getProduct());
                    grp.setSizeDefinition(plpc.getSizeDefinition());
                    grp.setFinishingMethod(plpc.getFinishingMethod());
                    grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
                    grp.setSystemUserID(rs.getLong(5));
                    grp.setTimestamp(rs.getTimestamp(6));
                    if (!isWashPriceFound(grp, result) ) {
                        grp.setPriority(priority);
                        result.add(grp);
                    }
                    
                }
                rs.close();
                
                // Last pass: wildcard size and wildcard finishing method, so the most generic
                // price only fills types still missing.
                stmt.setLong(1, priceDiscountList.getID());
                stmt.setLong(2, plpc.getProduct().getID());
                stmt.setLong(3, getSpecialSizeStarID());
                stmt.setLong(4, getSpecialFinishingMethodID());
                stmt.setDate(5, date);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    GeneralWashPrice grp = new GeneralWashPrice(rs.getLong(1));
                    grp.setPrice(rs.getDouble(2));
                    grp.setPriceType(rs.getInt(3));
                    grp.setStartDate(rs.getDate(4));
                    grp.setProduct(plpc.getProduct());
                    grp.setSizeDefinition(plpc.getSizeDefinition());
                    grp.setFinishingMethod(plpc.getFinishingMethod());
                    grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
                    grp.setSystemUserID(rs.getLong(5));
                    grp.setTimestamp(rs.getTimestamp(6));
                    if (!isWashPriceFound(grp, result)) {
                        grp.setPriority(priority);
                        result.add(grp);
                    }
                    
                }
                return result;
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return null;
            }
            finally {
                DbUtils.close(rs, stmt);
            }
        }
        
        /**
         * Two wash prices count as the same when their price types are equal; start date and id
         * are ignored. A null list holds nothing.
         */
        private boolean isWashPriceFound(GenericWashPrice gwp, ArrayList result) {
            if (result == null)
                return false;
            Iterator it = result.iterator();
            while (it.hasNext()) {
                GenericWashPrice gwp1 = (GenericWashPrice)it.next();
                if (gwp1.getPriceType() == gwp.getPriceType()) {
                    return true;
                }
            }
            return false;
        }
        
        // A requested price type 4 is resolved to type 2 when priceCOG is true, otherwise to type 1.
        public GenericWashPrice findCustomerWashPrice(int priceType, long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
                java.sql.Date date, boolean searchPriorTo, boolean searchAny, boolean priceCOG, long plpcID) throws ServerArchipelException {
            
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                // For example, priceType 4 with priceCOG true searches and reports type 2.
                if (priceType == 4) {
                    priceType = priceCOG ? 2 : 1;
                }
                Connection con = Transaction.getConnection();
                String sqlStatement = "select CWP.CUSTOMERWASHPRICE_ID, CWP.PRICE, CWP.STARTDATE, " +
                    "CWP.SYSTEMUSER_ID, CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID " +
                    "from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERWASHPRICE CWP where PLPC.CUSTOMER_ID = ? " +
                     "and PLPC.PRODUCT_ID = ? " + 
                     "and PLPC.SIZEDEFINITION_ID = ? " + 
                    "and PLPC.FINISHINGMETHOD_ID = ? "+  
                    "and PLPC.PRODUCTLISTPERCUSTOMER_ID = CWP.PRODUCTLISTPERCUSTOMER_ID and " +
                    (plpcID > -1 ? "PLPC.PRODUCTLISTPERCUSTOMER_ID = ? and " : " \n") +
                    "CWP.PRICETYPE = ? ";
                // Without searchPriorTo the date is ignored and the newest price of any start
                // date, including future ones, comes first.
                if (searchPriorTo)
                    sqlStatement += "and CWP.STARTDATE <= ? ";
                sqlStatement += "order by CWP.STARTDATE desc "; 
                stmt = con.prepareStatement(sqlStatement);
                int index = 1;
                stmt.setLong(index++, customerID);
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
                stmt.setLong(index++, finishingMethodID);
                if (plpcID > -1) {
                    stmt.setLong(index++, plpcID);
                }
                stmt.setInt(index++, priceType);
                if (searchPriorTo)
                    stmt.setDate(index++, date);
                
                rs = stmt.executeQuery();
                // Only the first row is used, which is the latest start date matching the
                // criteria.
                if (!rs.next()) {
                    rs.close();
                    // With searchAny the same query is rerun with the wildcard size before giving
                    // up; the finishing method stays exact.
                    if (searchAny)  {
                       // Parameters must be rebound in the same order, since the SQL text and its
                       // placeholder count are unchanged.
                       stmt.clearParameters();
                       index = 1;
                       stmt.setLong(index++, customerID);
                       stmt.setLong(index++, productID);
                       stmt.setLong(index++, getSpecialSizeStarID());
                       stmt.setLong(index++, finishingMethodID);
                       if (plpcID > -1) {
                           stmt.setLong(index++, plpcID);
                       }
                       stmt.setInt(index++, priceType);
                       if (searchPriorTo)
                            stmt.setDate(index++, date);
                       rs = stmt.executeQuery();
                       if (!rs.next()) {
                           return null;
                       }
                       
                    } else {
                        return null;
                    }
                }
                
                CustomerWashPrice cwp = new CustomerWashPrice(rs.getLong(1));
                cwp.setPrice(rs.getDouble(2));
                cwp.setStartDate(rs.getDate(3));
                // The stored type is the resolved one, so a request for 4 yields a price of type 1
                // or 2.
                cwp.setPriceType(priceType);
                cwp.setSystemUserID(rs.getLong(4));
                cwp.setTimestamp(rs.getTimestamp(5));
                // Only the id of the product line is set on the returned price; its other fields
                // are not loaded.
                cwp.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(6)));
                
                return cwp;
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return null;
            }
            finally {
                DbUtils.close(rs, stmt);
            }

        }

        
        /**
         * Finds one general wash price of the given type, trying exact size and finishing method
         * first, then wildcard size, then wildcard finishing method, then both.
         */
        private GeneralWashPrice findGeneralWashPrice(int priceType, GeneralPriceList priceList, long productID, long sizeDefinitionID, long finishingMethodID,
                java.sql.Date date) throws ServerArchipelException {
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                String sqlStatement = "select GENERALWASHPRICE_ID, PRICE, STARTDATE, " +
                    "SYSTEMUSER_ID, TIMESTAMP, 1 from GENERALWASHPRICE where GENERALPRICELIST_ID = ? " + 
                    "and PRODUCT_ID = ? " +
                     "and SIZEDEFINITION_ID = ? " + 
                     "and FINISHINGMETHOD_ID = ? " +
                    "and PRICETYPE = ? " + 
                    "and STARTDATE <= ?  UNION ALL " +
                    "select GENERALWASHPRICE_ID, PRICE, STARTDATE, " +
                    "SYSTEMUSER_ID, TIMESTAMP, 2 from GENERALWASHPRICE where GENERALPRICELIST_ID = ? " + 
                    "and PRODUCT_ID = ? " +
                     "and SIZEDEFINITION_ID = ? " + 
                     "and FINISHINGMETHOD_ID = ? " +
                    "and PRICETYPE = ? " + 
                    "and STARTDATE <= ?  UNION ALL " +
                    "select GENERALWASHPRICE_ID, PRICE, STARTDATE, " +
                    "SYSTEMUSER_ID, TIMESTAMP, 3 from GENERALWASHPRICE where GENERALPRICELIST_ID = ? " + 
                    "and PRODUCT_ID = ? " +
                     "and SIZEDEFINITION_ID = ? " + 
                     "and FINISHINGMETHOD_ID = ? " +
                    "and PRICETYPE = ? " + 
                    "and STARTDATE <= ?  UNION ALL " +
                    "select GENERALWASHPRICE_ID, PRICE, STARTDATE, " +
                    "SYSTEMUSER_ID, TIMESTAMP, 4 from GENERALWASHPRICE where GENERALPRICELIST_ID = ? " + 
                    "and PRODUCT_ID = ? " +
                     "and SIZEDEFINITION_ID = ? " + 
                     "and FINISHINGMETHOD_ID = ? " +
                    "and PRICETYPE = ? " + 
                    "and STARTDATE <= ? ";
                // Column 6 holds the branch number 1 to 4, so sorting by it ranks the more
                // specific match first and, within it, the latest start date; only the first row
                // is read.
                sqlStatement += "order by 6 asc, 3 desc "; 
                stmt = con.prepareStatement(sqlStatement);
                int index = 1;
                
                // Each of the four branches takes six parameters in the same order: list, product,
                // size, finishing method, price type, date.
                stmt.setLong(index++, priceList.getID());
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
                stmt.setLong(index++, finishingMethodID);
                stmt.setInt(index++, priceType);
                stmt.setDate(index++, date);

                stmt.setLong(index++, priceList.getID());
                stmt.setLong(index++, productID);
                stmt.setLong(index++, getSpecialSizeStarID());
                stmt.setLong(index++, finishingMethodID);
                stmt.setInt(index++, priceType);
                stmt.setDate(index++, date);

                stmt.setLong(index++, priceList.getID());
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
                stmt.setLong(index++, getSpecialFinishingMethodID());
                stmt.setInt(index++, priceType);
                stmt.setDate(index++, date);

                stmt.setLong(index++, priceList.getID());
                stmt.setLong(index++, productID);
                stmt.setLong(index++, getSpecialSizeStarID());
                stmt.setLong(index++, getSpecialFinishingMethodID());
                stmt.setInt(index++, priceType);
                stmt.setDate(index++, date);

                rs = stmt.executeQuery();
                if (!rs.next()) {
                    return null;
                }
                    
                GeneralWashPrice gwp = new GeneralWashPrice(rs.getLong(1));
                gwp.setPrice(rs.getDouble(2));
                gwp.setStartDate(rs.getDate(3));
                // The returned price carries the requested ids even when a wildcard row was
                // matched, and the requested price type.
                gwp.setProduct(new Product(productID));
                gwp.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
                gwp.setFinishingMethod(new FinishingMethod(finishingMethodID));
                gwp.setGeneralPriceList(priceList);
                gwp.setPriceType(priceType);
                gwp.setSystemUserID(rs.getLong(4));
                gwp.setTimestamp(rs.getTimestamp(5));
                
                return gwp;
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return null;
            }
            finally {
                DbUtils.close(rs, stmt);
            }

        }
        
              
        
        /** 
         *  CUSTOMER IMAGE CARE PRICE 
         * @param customerID 
         * @param productID 
         * @param sizeDefinitionID 
         * @param date Date of price evaluation 
         * @return Price of Image Care for given Customer,Product,Size Definition for the given date 
         * @throws obvatia.exceptions.ServerArchipelException 
         */
        public GenericPrice findImageCarePrice(long customerID, long productID, long sizeDefinitionID, java.sql.Date date) throws ServerArchipelException{
            
            PreparedStatement stmt = null;
            ResultSet rs = null;
            
            try{
                Connection con = Transaction.getConnection();
                
                // Returns the customer's image care price with the latest start date on or before
                // date, or null when none exists or the query fails.
                String sqlStatement = "select  CP.PRICE \n" + 
                                      "from CUSTOMERIMAGECAREPRICE CP\n" + 
                                      "where CP.CUSTOMER_ID = ?\n" + 
                                      "AND CP.PRODUCT_ID = ?\n" + 
                                      "AND CP.SIZEDEFINITION_ID = ?\n" + 
                                      "AND CP.STARTDATE <= ? \n" + 
                                      "ORDER BY CP.STARTDATE DESC" ; 
                stmt = con.prepareStatement(sqlStatement);
                
                int index = 1;
                
                stmt.setLong(index++, customerID);
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
                stmt.setDate(index++, date);
                
                rs = stmt.executeQuery();
                if (!rs.next()) {
                    return null;
                }
                
                // The result is not a stored entity, so it gets id -1 and only its price is set.
                GenericPrice cp = new GenericPrice(-1L);
                
                cp.setPrice(rs.getDouble(1));
                
                return cp;
            }
            
            catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                    return null;
            }finally {
                DbUtils.close(rs, stmt);
            }
            
        }
        
        
        
        /**
         * Looks up an insurance price from the general price lists assigned to the customer whose
         * list price type is 9.
         */
        private GenericPrice findGeneralInsurancePrice(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, java.sql.Date date) throws ServerArchipelException{
        
            PreparedStatement stmt = null;
            ResultSet rs = null;
            
            try{
                Connection con = Transaction.getConnection();
                
                String sqlStatement = "SELECT GIP.PRICE, GIP.GENERALPRICELIST_ID, GPL.USAGE \n" + 
                                      "    FROM GENERALINSURANCEPRICE GIP, GENERALPRICELIST GPL\n" + 
                                      "    JOIN PRICELISTPERCUSTOMER PRLPC ON PRLPC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" + 
                                      "    WHERE GPL.PRICETYPE = ? \n" + 
                                      "    AND GIP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" + 
                                      "    AND PRLPC.CUSTOMER_ID = ? \n" + 
                                      "    AND GIP.PRODUCT_ID = ? \n" + 
                                      "    AND GIP.SIZEDEFINITION_ID = ? \n" + 
                                      "    AND GIP.FINISHINGMETHOD_ID = ? \n" + 
                                      "    AND GIP.STARTDATE <= ? \n" + 
                                      "    AND PRLPC.DATEINACTIVE >= ? \n" + 
                                      "    order by PRLPC.PRIORITY asc, GIP.STARTDATE desc ";
                
                stmt = con.prepareStatement(sqlStatement);
                
                int index = 1;
                
                // 9 is bound as the price list type filter for this lookup.
                stmt.setLong(index++, 9L);
                stmt.setLong(index++, customerID);
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
                stmt.setLong(index++, finishingMethodID);
                stmt.setDate(index++, date);
                // The same date is bound both as the upper limit for the start date and as the
                // lower limit for the inactive date.
                stmt.setDate(index, date);
                
                rs = stmt.executeQuery();
                
                int idx = 1;
               
                
                if (!rs.next()) {
                    return null;
                }
                
                GenericPrice cp = new GenericPrice(-1L);
                
                cp.setPrice(rs.getDouble(idx++));
                
                // The returned price holds a new price list object with only its id and usage set.
                cp.setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
                
                cp.getGeneralPriceList().setUsage(rs.getInt(idx));
                
                return cp;
                
            }          
            catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                    return null;
            }finally {
                DbUtils.close(rs, stmt);
            }
        
        }
        
         /**
          * Looks up a budget protection price for one price component from the customer's price
          * lists, preferring the lowest priority value and then the latest start date.
          */
         private GenericPrice findGeneralBudgetProtectionPrice(long customerID, long productID, long sizeDefinitionID, int priceComponent, java.sql.Date date) throws ServerArchipelException{
            
            PreparedStatement stmt = null;
            ResultSet rs = null;

            try{
                Connection con = Transaction.getConnection();

                String sqlStatement = " select GIP.PRICE, GIP.GENERALPRICELIST_ID, GIP.STARTDATE  \n" + 
                                      "  from GENERALBGPROTECTIONPRICE GIP \n" + 
                                      "  join PRICELISTPERCUSTOMER PRLPC \n" + 
                                      "    on PRLPC.GENERALPRICELIST_ID = GIP.GENERALPRICELIST_ID \n" + 
                                      " where PRLPC.CUSTOMER_ID = ? \n" + 
                                      "   and GIP.PRODUCT_ID = ? \n" + 
                                      "   and GIP.SIZEDEFINITION_ID = ? \n" + 
                                      "   and GIP.PRICECOMPONENT = ? \n" + 
                                      "   and GIP.STARTDATE <= ? \n" + 
                                      "   and PRLPC.DATEINACTIVE > ? \n" + 
                                      " order by PRLPC.PRIORITY asc, GIP.STARTDATE desc";

                stmt = con.prepareStatement(sqlStatement);

                int index = 1;

                stmt.setLong(index++, customerID);
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
                // The int price component is bound as a long.
                stmt.setLong(index++, priceComponent);
                stmt.setDate(index++, date);
                stmt.setDate(index, date);

                rs = stmt.executeQuery();


                if (!rs.next()) {
                    return null;
                }

                // The result is a budget protection price with id -1, carrying price, price list
                // id and start date only.
                GenericPrice cp = new GeneralBgProtectionPrice(-1L);

                cp.setPrice(rs.getDouble(1));

                cp.setGeneralPriceList(new GeneralPriceList(rs.getLong(2)));

                cp.setStartDate(rs.getDate(3));

                return cp;

            }          
            catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                    return null;
            }finally {
                DbUtils.close(rs, stmt);
            }
        
        }
    
    /**
     * Checks if the price for the washing of COG list for the current company is set
     * @return true if the price for the washing list is set, else false
     */

    public boolean isWashCOGPriceDefined() throws ServerArchipelException {
        
        // Counts the price lists with the COG price table code and price type 1. Any count above
        // zero means the price is defined.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = " select count(*) from  GENERALPRICELIST GPL  WHERE GPL.CODE = ? AND GPL.PRICETYPE = ? ";
        
        try {
            Connection con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, getSSCogPriceTableCode());
            stmt.setLong(index++, 1L);
            rs = stmt.executeQuery();
            
            // A count query always returns one row. The else branch only covers a driver that
            // returns none.
            if (rs.next()) {
                return (rs.getInt(1) > 0);
            } else {
                return false;
            }
            
        } catch (final Exception e) {
            // If the handler returns instead of throwing, the method falls through and reports
            // false.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }
    
    /**
     * Returns COG-priced products of merchandise type 2, ordered by code. With the filter set, it
     * keeps only products whose product group activity is linked to this customer, plant
     * department and business unit.
     */
    public List<Product> getAllProductsWithCOGPrice(long customerID, boolean filterForInternalCalcAndBatchJob) throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Product> resultArrayList = null;
        String sqlStatement = null;
        // The VEN company additionally excludes products whose passive stock flag is not "N". This
        // adds one bind parameter, so the binding below depends on the same flag.
        boolean isVEN  = CustomerCode.VEN.getCode().equalsIgnoreCase(
                getCompanyShortName());
        
        try {
            sqlStatement = "select distinct P.PRODUCT_ID , P.CODE, "
                + PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT",
                    String.valueOf(getSession().getCurrentLanguage().getID())) +
                " from PRODUCT P, GENERALWASHPRICE GWP, GENERALPRICELIST GPL  ";
            // PRODUCTGROUP is joined only when the activity filter is used. Otherwise PG would be
            // an unconstrained cross join.
            if (filterForInternalCalcAndBatchJob) {
                sqlStatement = sqlStatement + ", PRODUCTGROUP PG ";
            }
            sqlStatement = sqlStatement + "where  P.TYPEOFMERCHANDISE = 2 " +
                "and GWP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID  " +
                "and GWP.PRODUCT_ID = P.PRODUCT_ID  " +
                "and GPL.CODE = ?  " + 
                "and GPL.PRICETYPE = ? " + (isVEN ?" and P.RECORDPASSIVESTOCK = ? " : "");
            // The union covers activities set per customer and per customer department. Each
            // branch takes the same three values, in the order business unit, customer, plant
            // department.
            if (filterForInternalCalcAndBatchJob) {
                sqlStatement = sqlStatement +
                    " and P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n" +
                    "   and PG.ACTIVITY_ID in\r\n" +
                    "       ((select ACTIVITY_ID\r\n" +
                    "           from PLANTDEPTPERCUSTACT\r\n" +
                    "          where INTERNALPROCESSINGBU_ID = ?\r\n" +
                    "            and CUSTOMER_ID = ?\r\n" +
                    "            and PLANTDEPARTMENT_ID = ?)\r\n" +
                    "        \r\n" +
                    "        union all\r\n" +
                    "        \r\n" +
                    "        (select ACTIVITY_ID\r\n" +
                    "           from PLANTDEPTPERCUSTACTDEPT\r\n" +
                    "          where INTERNALPROCESSINGBU_ID = ?\r\n" +
                    "            and CUSTOMER_ID = ?\r\n" +
                    "            and PLANTDEPARTMENT_ID = ?)) ";
            }
            sqlStatement = sqlStatement + " order by P.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            // Bind order must follow the placeholders exactly. These are code, price type, the
            // optional VEN flag, then the six filter values. Example: VEN with the filter binds 3
            // + 6 = 9 parameters, and without either it binds 2.
            int index = 1;
            stmt.setString(index++, getSSCogPriceTableCode());
            stmt.setLong(index++, 1L);
            if (isVEN) {
                stmt.setString(index++, "N");
            }
            if (filterForInternalCalcAndBatchJob) {
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(index++, customerID);
                stmt.setLong(index++, getSession().getCurrentPlantDepartmentID());
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(index++, customerID);
                stmt.setLong(index++, getSession().getCurrentPlantDepartmentID());
            }
            rs = stmt.executeQuery();
            // The fetch size is only an initial capacity hint for the list. A value of 0 is valid
            // here.
            resultArrayList = new ArrayList<Product>(rs.getFetchSize());
            while (rs.next()) {
                Product product = new Product(rs.getLong(1));
                product.setCode(rs.getString(2));
                product.addDescription(new DescriptionObject('X',
                    getSession().getCurrentLanguage(), rs.getString(3)));
                resultArrayList.add(product);
            }
            return resultArrayList;
            
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        // Reached only when an exception was handled without being rethrown.
        return null;
    }
    
    /**
     * Resolves which sizes of a product carry a COG price, with special treatment of the special
     * "star" size. When the size/FM selection setting is off, the result has at most one entry, or
     * null if nothing is priced.
     */
    public ArrayList getAllSizesWithCOGPrice(long productID) throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = new ArrayList();
        String sqlStatement = null;
        long languageID = getSession().getCurrentLanguage().getID();
        SizeDefinition sizeStar = null;

        try {
            sqlStatement = "select distinct SD.SIZEDEFINITION_ID, SD.CODE, "
                + PersistenceDelegate.getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION",
                    String.valueOf(languageID)) +
                " from SIZEDEFINITION SD, GENERALWASHPRICE GWP, GENERALPRICELIST GPL  "
                + "where  GWP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID  "
                + "and GWP.PRODUCT_ID = ? " + "and SD.SIZEDEFINITION_ID = GWP.SIZEDEFINITION_ID  "
                + "and GPL.CODE = ?  " + "and GPL.PRICETYPE = ? ";
            
            // First query checks only whether the star size itself has a COG price for this
            // product. It binds four parameters, the last being the star size ID.
            stmt = con.prepareStatement(sqlStatement + " AND SD.SIZEDEFINITION_ID = ? order by SD.CODE ");
            int index = 1;
            stmt.setLong(index++, productID);
            stmt.setString(index++, getSSCogPriceTableCode());
            stmt.setLong(index++, 1L);
            stmt.setLong(index++, getSpecialSizeStarID());
            
            rs = stmt.executeQuery();
            if (rs.next()) {
                sizeStar = new SizeDefinition(rs.getLong(1));
                sizeStar.setCode(rs.getString(2));
                sizeStar.addDescription(new DescriptionObject('X',
                    getSession().getCurrentLanguage(), rs.getString(3)));
            }
            // The statement is closed before reuse. The finally block only closes the last
            // statement and result set assigned.
            stmt.close();
            // Without size selection, a priced star size wins outright. Otherwise the first priced
            // size by code is used.
            if (!getSSCogSelectSizeFM()) {
                if (sizeStar != null) {
                    resultArrayList.add(sizeStar);
                    return resultArrayList;
                } else {
                    stmt = con.prepareStatement(sqlStatement + " order by SD.CODE ");
                    index = 1;
                    stmt.setLong(index++, productID);
                    stmt.setString(index++, getSSCogPriceTableCode());
                    stmt.setLong(index++, 1L);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        SizeDefinition sd = new SizeDefinition(rs.getLong(1));
                        sd.setCode(rs.getString(2));
                        sd.addDescription(new DescriptionObject('X',
                            getSession().getCurrentLanguage(), rs.getString(3)));
                        resultArrayList.add(sd);
                        return resultArrayList;
                    } else {
                        return null;
                    }
                }
            } else {
                // With selection on, all priced sizes are listed first, ordered by code.
                stmt = con.prepareStatement(sqlStatement + " order by SD.CODE ");
                index = 1;
                stmt.setLong(index++, productID);
                stmt.setString(index++, getSSCogPriceTableCode());
                stmt.setLong(index++, 1L);
                rs = stmt.executeQuery();
                resultArrayList = new ArrayList(rs.getFetchSize());
                while (rs.next()) {
                    SizeDefinition sd = new SizeDefinition(rs.getLong(1));
                    sd.setCode(rs.getString(2));
                    sd.addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(), rs.getString(3)));
                    resultArrayList.add(sd);
                }
                // If the star size is priced, the priced list is replaced by every size defined
                // for the product. The star then stands for all of them.
                if (sizeStar != null) {
                    stmt.close();
                    sqlStatement = "select distinct PS.SIZEDEFINITION_ID, SD.CODE, "
                        + PersistenceDelegate.getCFsDescriptionSubSelect("PS.SIZEDEFINITION_ID", "SIZEDEFINITION",
                            String.valueOf(languageID)) +
                        " from PRODUCTSIZE PS, SIZEDEFINITION SD "
                        + "where  PS.PRODUCT_ID = ? " + "and PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
                        + "order by SD.CODE ";
                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, productID);
                    rs = stmt.executeQuery();
                    resultArrayList = new ArrayList(rs.getFetchSize());
                    while (rs.next()) {
                        SizeDefinition sd = new SizeDefinition(rs.getLong(1));
                        sd.setCode(rs.getString(2));
                        sd.addDescription(new DescriptionObject('X',
                            getSession().getCurrentLanguage(), rs.getString(3)));
                        // contains relies on SizeDefinition equality. Rows are also already
                        // distinct in SQL.
                        if (!resultArrayList.contains(sd)) {
                            resultArrayList.add(sd);
                        }
                    }
                }
                return resultArrayList;
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }
    
    /**
     * Like the size lookup, but for finishing methods. A price on the given size or on the star
     * size both count.
     */
    public ArrayList getAllFinMethodsWithCOGPrice(long productID, long sizeDefinitionID)
        throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = new ArrayList();
        String sqlStatement = null;
        long languageID = getSession().getCurrentLanguage().getID();
        FinishingMethod finMethStar = null;
        
        try {
            sqlStatement = "select distinct FM.FINISHINGMETHOD_ID, FM.CODE, "
                + PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD",
                    String.valueOf(languageID)) +
                " from FINISHINGMETHOD FM, GENERALWASHPRICE GWP, GENERALPRICELIST GPL   "
                + "where  GWP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID  "
                + "and GWP.PRODUCT_ID = ?   " + "and (GWP.SIZEDEFINITION_ID = ? or GWP.SIZEDEFINITION_ID = ?)  "
                + "and FM.FINISHINGMETHOD_ID = GWP.FINISHINGMETHOD_ID  "
                + "and GPL.CODE = ?  " + "and GPL.PRICETYPE = ? ";
            // Checks whether the special finishing method is priced for this product and size, or
            // for the star size.
            stmt = con.prepareStatement(sqlStatement + " AND FM.FINISHINGMETHOD_ID = ? order by FM.CODE ");
            int index = 1;
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index++, getSpecialSizeStarID()); // ssID
            stmt.setString(index++, getSSCogPriceTableCode());
            stmt.setLong(index++, 1L);
            stmt.setLong(index++, getSpecialFinishingMethodID());
            
            rs = stmt.executeQuery();
            if (rs.next()) {
                finMethStar = new FinishingMethod(rs.getLong(1));
                finMethStar.setCode(rs.getString(2));
                finMethStar.addDescription(new DescriptionObject('X',
                    getSession().getCurrentLanguage(), rs.getString(3)));
            }
            stmt.close();
            // The second query lists priced finishing methods that are assigned to the product,
            // excluding the special one. This is why productID is bound twice.
            sqlStatement = "select distinct FM.FINISHINGMETHOD_ID, FM.CODE, "
                + PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD",
                    String.valueOf(languageID)) +
                " from FINISHINGMETHOD FM, GENERALWASHPRICE GWP, GENERALPRICELIST GPL, PRODUCTFINISHINGMETHOD PFM  " +
                "where GWP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID  " +
                "and GWP.PRODUCT_ID = ? and  (GWP.SIZEDEFINITION_ID = ? or GWP.SIZEDEFINITION_ID = ?)  " +
                "and PFM.PRODUCT_ID = ? and PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID  " +
                "and FM.FINISHINGMETHOD_ID = GWP.FINISHINGMETHOD_ID  and GPL.CODE = ? " +
                "and GPL.PRICETYPE = ? and FM.FINISHINGMETHOD_ID <> ?  order by FM.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index++, getSpecialSizeStarID());
            stmt.setLong(index++, productID);
            stmt.setString(index++, getSSCogPriceTableCode());
            stmt.setLong(index++, 1L);
            stmt.setLong(index++, getSpecialFinishingMethodID());
            rs = stmt.executeQuery();
            // Without selection, the first explicitly priced method is returned. If there is none,
            // a priced special method falls back to the first method assigned to the product. If
            // neither exists, the result is null.
            if (!getSSCogSelectSizeFM()) {
                if (rs.next()) {
                    FinishingMethod fm = new FinishingMethod(rs.getLong(1));
                    fm.setCode(rs.getString(2));
                    fm.addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(), rs.getString(3)));
                    resultArrayList.add(fm);
                    return resultArrayList;
                } else {
                    if (finMethStar != null) {
                        stmt.close();
                        sqlStatement = "select distinct FM.FINISHINGMETHOD_ID, FM.CODE, " +
                            PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD",
                                String.valueOf(languageID)) +
                            " from FINISHINGMETHOD FM, PRODUCTFINISHINGMETHOD PFM   "
                            + "where PFM.PRODUCT_ID = ? " + "and PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID  " +
                            "order by FM.CODE ";
                        stmt = con.prepareStatement(sqlStatement);
                        index = 1;
                        stmt.setLong(index++, productID);
                        rs = stmt.executeQuery();
                        if (rs.next()) {
                            FinishingMethod fm = new FinishingMethod(rs.getLong(1));
                            fm.setCode(rs.getString(2));
                            fm.addDescription(new DescriptionObject('X',
                                getSession().getCurrentLanguage(), rs.getString(3)));
                            resultArrayList.add(fm);
                            return resultArrayList;
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            } else {
                // With selection on, all explicitly priced methods are listed.
                resultArrayList = new ArrayList(rs.getFetchSize());
                while (rs.next()) {
                    FinishingMethod fm = new FinishingMethod(rs.getLong(1));
                    fm.setCode(rs.getString(2));
                    fm.addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(), rs.getString(3)));
                    resultArrayList.add(fm);
                }
                // A priced special method makes every method assigned to the product eligible, so
                // the list is replaced rather than merged.
                if (finMethStar != null) {
                    stmt.close();
                    sqlStatement = "select distinct FM.FINISHINGMETHOD_ID, FM.CODE, "
                        + PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD",
                            String.valueOf(languageID)) +
                        " from FINISHINGMETHOD FM, PRODUCTFINISHINGMETHOD PFM   " + "where PFM.PRODUCT_ID = ? "
                        + "and PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID  " +
                        "order by FM.CODE ";
                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, productID);
                    rs = stmt.executeQuery();
                    resultArrayList = new ArrayList(rs.getFetchSize());
                    while (rs.next()) {
                        FinishingMethod fm = new FinishingMethod(rs.getLong(1));
                        fm.setCode(rs.getString(2));
                        fm.addDescription(new DescriptionObject('X',
                            getSession().getCurrentLanguage(), rs.getString(3)));
                        resultArrayList.add(fm);
                    }
                }
                return resultArrayList;
            }
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }
    
    public void setWashCOGPriceSeparate(boolean b) {
        washCOGPriceSeparate = b;
    }
    
    /**
     * Returns null when the plpc's rent price does not depend on invoice frequency. Otherwise it
     * returns the rent prices for its current rent type, which may be an empty list.
     */
    public ArrayList getAllCustomerInvoiceFrequencyPrices(ProductListPerCustomer plpc)
        throws ServerArchipelException {
        if (!plpc.isInvoiceFreqRelatedRentPrice()) {
            return null;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // The column order fixes the read indexes below. The three ratification columns appear
            // only when price ratification is on, and SIZEBILLINGGROUP_ID is always last.
            String sqlStatement = "select CUSTOMERRENTPRICE_ID, PRICE, STARTDATE, INVOICEFREQUENCYNUMBER, SYSTEMUSER_ID, TIMESTAMP "
                + " , CREATIONUSER_ID \n , CREATIONTIMESTAMP \n"
                + (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP "
                    : "") +
                " , SIZEBILLINGGROUP_ID from CUSTOMERRENTPRICE " + "where PRODUCTLISTPERCUSTOMER_ID = ? "
                + "and TYPEOFRENT = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpc.getID());
            // The rent type is derived from the under-use setting. The same value is stored on
            // each price so that it matches the filter.
            stmt.setInt(2, plpc.getRentType(hasUnderUse()));
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // A fresh index for each row. For example, it ends at 9 without ratification and
                // at 12 with it.
                byte index = 1;
                CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(index++));
                crp.setPrice(rs.getDouble(index++));
                crp.setStartDate(rs.getDate(index++));
                crp.setProductListPerCustomer(plpc);
                crp.setInvoiceFrequencyNumber(rs.getInt(index++));
                crp.setTypeOfRent((byte) plpc.getRentType(hasUnderUse()));
                crp.setSystemUserID(rs.getLong(index++));
                crp.setTimestamp(rs.getTimestamp(index++));
                crp.setCreationUserID(rs.getLong(index++));
                crp.setCreationTimestamp(rs.getTimestamp(index++));
                if (hasPriceRatification()) {
                    crp.setRatificationStartDate(rs.getDate(index++));
                    crp.setRatificationUserID(rs.getLong(index++));
                    crp.setRatificationTimestamp(rs.getTimestamp(index++));
                }
                // getLong returns 0 for SQL NULL, so wasNull distinguishes "no billing group" from
                // ID 0.
                long sizeBillingGroupID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    crp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
                    // Loads the group details immediately, once per row that has a group.
                    pdSizeBillingGroup.load(crp.getSizeBillingGroup());
                }
                al.add(crp);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Returns null if an exception was handled before the list was created.
        return al;
    }

    /**
     * Collects the dates within the period on which a customer's price or discount list becomes
     * active or inactive. The price flag picks between PRICELISTPERCUSTOMER and
     * DISCOUNTLISTPERCUSTOMER.
     */
    public ArrayList getAllChangingDaysForPriceLists(Customer customer, Date startDate, Date endDate,
        boolean price) throws ServerArchipelException {
        if (customer == null) {
            return null;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        String text = price ? "PRICE" : "DISCOUNT";
        
        try {
            // Both bounds are exclusive, so changes on the start or end date themselves are not
            // returned. UNION removes dates that appear as both an activation and a deactivation.
            sqlStatement = "select DATEACTIVE changingDay from " + text  + "LISTPERCUSTOMER "
                + "where CUSTOMER_ID = ? and PRICETYPE = ? "
                + "and DATEACTIVE > ? and DATEACTIVE < ? " + "union select DATEINACTIVE changingDay from " + text
                + "LISTPERCUSTOMER " + "where CUSTOMER_ID = ? and PRICETYPE = ? "
                + "and DATEINACTIVE > ? and DATEINACTIVE < ? " + "order by 1 asc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customer.getID());
            // Price type 2 is bound for both halves of the union. The eight parameters repeat the
            // same four values in the same order.
            stmt.setInt(2, 2);
            stmt.setDate(3, startDate);
            stmt.setDate(4, endDate);
            stmt.setLong(5, customer.getID());
            stmt.setInt(6, 2);
            stmt.setDate(7, startDate);
            stmt.setDate(8, endDate);
            rs = stmt.executeQuery();
            resultArrayList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // Each entry is a java.sql.Date, in ascending order, with no duplicates.
                resultArrayList.add(rs.getDate(1));
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }

    /**
     * The size billing group id is set on the shared parameter object before each lookup, so the
     * lookups must run one after another.
     */
    public ArrayList findCustomerInvFreqRelatedPrice(ProductListPerCustomer plpc, Date date, Date endDate, boolean price, boolean searchPriorTo, boolean searchAny, boolean orderStartDateDesc,
            int invoiceFrequencyNumber, boolean correction, Date startDate) throws ServerArchipelException {

        DTOSelectCustomerRentPriceDiscountParameter dtoParameters = new DTOSelectCustomerRentPriceDiscountParameter();

        dtoParameters.setPlpc(plpc);
        dtoParameters.setPrice(price);
        dtoParameters.setSearchPriorTo(searchPriorTo);
        dtoParameters.setInvoiceFrequencyNumber(invoiceFrequencyNumber);

        if (price) {

            long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null
                    ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;

            // This is the plain path, used when charging by special size is off or does not apply
            // to this customer. It first looks for prices with no size billing group and falls
            // back to the standard group only if none are found and a standard group exists.
            if (!hasChargeSpecialSize() || !shouldChargeSpecialRentPrice(plpc.getCustomerID())) {

                dtoParameters.setSizeBillingGroupID(-1);
                ArrayList customerRentPriceList = findCustomerInvFreqRelatedPriceBySizeBillingGroup(dtoParameters, date, endDate, searchAny, orderStartDateDesc, correction, startDate);
                if (customerRentPriceList.isEmpty() && standardSizeBillingGroupID > 0) {
                    dtoParameters.setSizeBillingGroupID(standardSizeBillingGroupID);
                    customerRentPriceList = findCustomerInvFreqRelatedPriceBySizeBillingGroup(dtoParameters, date, endDate, searchAny, orderStartDateDesc, correction, startDate);
                }
                return customerRentPriceList;
            } else {
                // This is the special size path. The order of lookups is the product size's own
                // billing group, then the standard group, then prices with no group. The standard
                // group is skipped when it is the same as the own group, which avoids a repeated
                // query.
                long sizeDefinitionID = getSizeFromPlpcOrDto(plpc);
                long sizeBillingGroupID = sizeDefinitionID > 0
                        ? pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), sizeDefinitionID) : -1;
                dtoParameters.setSizeBillingGroupID(sizeBillingGroupID);
                ArrayList customerRentPriceList = findCustomerInvFreqRelatedPriceBySizeBillingGroup(dtoParameters, date, endDate, searchAny, orderStartDateDesc, correction, startDate);
                if (customerRentPriceList.isEmpty() && sizeBillingGroupID != standardSizeBillingGroupID && standardSizeBillingGroupID > 0) {
                    dtoParameters.setSizeBillingGroupID(standardSizeBillingGroupID);
                    customerRentPriceList = findCustomerInvFreqRelatedPriceBySizeBillingGroup(dtoParameters, date, endDate, searchAny, orderStartDateDesc, correction, startDate);
                }
                if (customerRentPriceList.isEmpty()) {
                    dtoParameters.setSizeBillingGroupID(-1);
                    customerRentPriceList = findCustomerInvFreqRelatedPriceBySizeBillingGroup(dtoParameters, date, endDate, searchAny, orderStartDateDesc, correction, startDate);
                }
                return customerRentPriceList;
            }
        } else {
            // Discounts are never split by size billing group.
            dtoParameters.setSizeBillingGroupID(-1);
            return findCustomerInvFreqRelatedPriceBySizeBillingGroup(dtoParameters, date, endDate, searchAny, orderStartDateDesc, correction, startDate);
        }
    }

    private ArrayList findCustomerInvFreqRelatedPriceBySizeBillingGroup(DTOSelectCustomerRentPriceDiscountParameter dtoParameters, Date date, Date endDate, boolean searchAny, boolean orderStartDateDesc, boolean correction,
            Date startDate) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        boolean startDateInInvoicePeriod = false;
        // The exact start date match is switched off on every call, so a value left on a reused
        // parameter object has no effect here.
        dtoParameters.setExactMatchStartDate(false);
        try {
            // The 8 passed here is fixed for both prices and discounts. In the general lookup,
            // discounts pass 1 instead.
            stmt = selectCustomerRentPriceDiscount(dtoParameters, date, searchAny, 8, orderStartDateDesc);
            rs = stmt.executeQuery();
            ArrayList result = new ArrayList();
            while (rs.next()) {

                PersistentObject po = null;
                if (dtoParameters.isPrice()) {
                    CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
                    crp.setPrice(rs.getDouble(2));
                    crp.setStartDate(rs.getDate(3));
                    crp.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(6)));
                    // Only a positive group id marks the price as group specific. With -1 the
                    // price carries no size billing group.
                    if (dtoParameters.getSizeBillingGroupID() > 0) {
                        SizeBillingGroup sizeBillingGroup = new SizeBillingGroup(dtoParameters.getSizeBillingGroupID());
                        crp.setSizeBillingGroup(sizeBillingGroup);
                    }
                    po = crp;

                    // True only when startDate <= the row's start date <= date. Any null startDate
                    // makes it false, so the loop below stops after the first row.
                    startDateInInvoicePeriod = (startDate != null && ABSDateUtils.compareSQLDates(startDate, crp.getStartDate()) <= 0 && ABSDateUtils.compareSQLDates(crp.getStartDate(), date) <= 0);

                } else {
                    CustomerRentDiscount crd = new CustomerRentDiscount(rs.getLong(1));
                    crd.setDiscount(rs.getDouble(2));
                    crd.setStartDate(rs.getDate(3));
                    crd.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(6)));
                    po = crd;

                    startDateInInvoicePeriod = (startDate != null && ABSDateUtils.compareSQLDates(startDate, crd.getStartDate()) <= 0 && ABSDateUtils.compareSQLDates(crd.getStartDate(), date) <= 0);
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));

                result.add(po);

                // Without correction, rows come newest first when orderStartDateDesc is set or the
                // period is a single day. Only rows whose start date lies between startDate and
                // date are collected, and the first row outside that window is the last one kept.
                // For example, with startDate 1 March, date 31 March and rows starting 20 March, 5
                // March and 10 February, the first two are in the window and the 10 February row
                // ends the loop after it is added. A null startDate keeps exactly one row.
                if (!correction && (orderStartDateDesc || date.equals(endDate))) {
                    if (!startDateInInvoicePeriod) {
                        break;
                    }
                }
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // This is reached only when the handler returns instead of throwing. Callers then get null
        // rather than an empty list, and the callers in this class call isEmpty on the result.
        return null;
    }

    public List findInvFreqRelatedPrice(List priceLists, ProductListPerCustomer plpc, Date date, Date endDate, int invoiceFrequencyNumber, boolean orderStartDateDesc,
            boolean price, boolean correction, boolean inAdvance, Date startDate) throws ServerArchipelException {
        // A null or empty list gives null, not an empty result. Lists are tried in the given
        // order, and the first list that yields any rows wins. Customer specific entries are those
        // with no general list behind them.
        if (priceLists != null && priceLists.isEmpty() == false) {
            Iterator it = priceLists.iterator();
            ArrayList result = new ArrayList();
            while (it.hasNext()) {
                PersistentObject priceList = (PersistentObject) it.next();

                PersistentObject generalPriceOrDiscountList = price ? ((PriceListPerCustomer) priceList).getGeneralPriceList() : ((DiscountListPerCustomer) priceList).getGeneralDiscountList();

                ArrayList invFreqRelatedPrices = null;
                if (generalPriceOrDiscountList == null) {
                    // The customer lookup is run with searchPriorTo and searchAny both set to
                    // true.
                    invFreqRelatedPrices = findCustomerInvFreqRelatedPrice(plpc, date, endDate, price, true, true, orderStartDateDesc, invoiceFrequencyNumber, correction, startDate);
                    if (invFreqRelatedPrices != null && invFreqRelatedPrices.isEmpty() == false) {
                        result.addAll(invFreqRelatedPrices);
                        return result;
                    }
                } else {
                    invFreqRelatedPrices = findGeneralInvFreqRelatedPrice(generalPriceOrDiscountList, plpc, invoiceFrequencyNumber, date, endDate, price, orderStartDateDesc, correction, startDate);
                    if (invFreqRelatedPrices != null && invFreqRelatedPrices.isEmpty() == false) {
                        result.addAll(invFreqRelatedPrices);
                        return result;
                    }

                }

            }
            // This is an empty list when no price list produced a row.
            return result;
        }
        return null;
    }

    private ArrayList findGeneralInvFreqRelatedPrice(PersistentObject priceDiscountList, ProductListPerCustomer plpc, int invoiceFrequencyNumber, Date date, Date endDate, boolean price, boolean orderStartDateDesc, boolean correction,
            Date startDate) throws ServerArchipelException {

        if (price) {

            long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null
                    ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;

            // This uses the same fallback order as findCustomerInvFreqRelatedPrice, but against
            // the general list.
            if (!hasChargeSpecialSize() || !shouldChargeSpecialRentPrice(plpc.getCustomerID())) {
                ArrayList generalRentPriceList = findGeneralInvFreqRelatedPriceBySizeBillingGroup(priceDiscountList, plpc, invoiceFrequencyNumber,
                        date, endDate, price, orderStartDateDesc, correction, startDate, -1);
                if (generalRentPriceList.isEmpty() && standardSizeBillingGroupID > 0) {
                    generalRentPriceList = findGeneralInvFreqRelatedPriceBySizeBillingGroup(priceDiscountList, plpc, invoiceFrequencyNumber,
                            date, endDate, price, orderStartDateDesc, correction, startDate, standardSizeBillingGroupID);
                }
                return generalRentPriceList;
            } else {
                long sizeDefinitionID = getSizeFromPlpcOrDto(plpc);
                long sizeBillingGroupID = sizeDefinitionID > 0
                        ? pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), sizeDefinitionID) : -1;
                ArrayList generalRentPriceList = findGeneralInvFreqRelatedPriceBySizeBillingGroup(priceDiscountList, plpc, invoiceFrequencyNumber,
                        date, endDate, price, orderStartDateDesc, correction, startDate, sizeBillingGroupID);
                if (generalRentPriceList.isEmpty() && sizeBillingGroupID != standardSizeBillingGroupID && standardSizeBillingGroupID > 0) {
                    generalRentPriceList = findGeneralInvFreqRelatedPriceBySizeBillingGroup(priceDiscountList, plpc, invoiceFrequencyNumber,
                            date, endDate, price, orderStartDateDesc, correction, startDate, standardSizeBillingGroupID);
                }
                if (generalRentPriceList.isEmpty()) {
                    generalRentPriceList = findGeneralInvFreqRelatedPriceBySizeBillingGroup(priceDiscountList, plpc, invoiceFrequencyNumber,
                            date, endDate, price, orderStartDateDesc, correction, startDate, -1);
                }
                return generalRentPriceList;
            }
        } else {
            return findGeneralInvFreqRelatedPriceBySizeBillingGroup(priceDiscountList, plpc, invoiceFrequencyNumber,
                    date, endDate, price, orderStartDateDesc, correction, startDate, -1);
        }
    }

    private ArrayList findGeneralInvFreqRelatedPriceBySizeBillingGroup(PersistentObject priceDiscountList, ProductListPerCustomer plpc, int invoiceFrequencyNumber, Date date, Date endDate, boolean price, boolean orderStartDateDesc,
            boolean correction, Date startDate, long sizeBillingGroupID) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        boolean startDateInInvoicePeriod = false;
        try {
            stmt = selectGeneralRentPriceDiscount(priceDiscountList, plpc, date, price,
                    price ? 8 : 1, orderStartDateDesc, invoiceFrequencyNumber, false, sizeBillingGroupID);
            rs = stmt.executeQuery();
            ArrayList result = new ArrayList();
            while (rs.next()) {
                // Column 1 is skipped. Mapping starts at column 2, so the select's column order
                // must match the reads below.
                int index = 2;

                PersistentObject po = null;
                if (price) {
                    GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(index++));
                    grp.setPrice(rs.getDouble(index++));
                    grp.setStartDate(rs.getDate(index++));
                    grp.setSystemUserID(rs.getLong(index++));
                    grp.setTimestamp(rs.getTimestamp(index++));
                    grp.setProduct(plpc.getProduct());
                    grp.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                    grp.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                    grp.setCreationTimestamp(rs.getTimestamp(index++));
                    grp.setCreationUserID(rs.getLong(index++));
                    grp.setGeneralPriceList((GeneralPriceList) priceDiscountList);
                    if (sizeBillingGroupID > 0) {
                        SizeBillingGroup sizeBillingGroup = new SizeBillingGroup(sizeBillingGroupID);
                        grp.setSizeBillingGroup(sizeBillingGroup);
                    }
                    po = grp;

                    startDateInInvoicePeriod = (startDate != null && ABSDateUtils.compareSQLDates(startDate, grp.getStartDate()) <= 0 && ABSDateUtils.compareSQLDates(grp.getStartDate(), date) <= 0);
                } else {
                    GeneralRentDiscount grd = new GeneralRentDiscount(rs.getLong(index++));
                    grd.setDiscount(rs.getDouble(index++));
                    grd.setStartDate(rs.getDate(index++));
                    grd.setSystemUserID(rs.getLong(index++));
                    grd.setTimestamp(rs.getTimestamp(index++));
                    grd.setProduct(plpc.getProduct());
                    grd.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                    grd.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                    grd.setCreationTimestamp(rs.getTimestamp(index++));
                    grd.setCreationUserID(rs.getLong(index++));
                    grd.setGeneralDiscountList((GeneralDiscountList) priceDiscountList);
                    po = grd;

                    startDateInInvoicePeriod = (startDate != null && ABSDateUtils.compareSQLDates(startDate, grd.getStartDate()) <= 0 && ABSDateUtils.compareSQLDates(grd.getStartDate(), date) <= 0);
                }
                result.add(po);
                if (!correction && (orderStartDateDesc || date.equals(endDate))) {
                    if (!startDateInInvoicePeriod) {
                        break;
                    }
                }
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }

    public CustomerRentPrice findCustomerChangesPerWeekFrequency(ProductListPerCustomer plpc, Date date) throws ServerArchipelException {

        // The order here is the same as for invoice frequency prices, but each lookup returns a
        // single price or null.
        if (!hasChargeSpecialSize() || !shouldChargeSpecialRentPrice(plpc.getCustomerID())) {
            CustomerRentPrice price = findCustomerChangesPerWeekFrequencyBySizeBillingGroup(plpc, date, -1);
            if (price != null) {
                return price;
            } else {
                // When there is no standard group, -1 is passed, which repeats the lookup for
                // prices with no group and again yields null.
                long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null
                        ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
                return findCustomerChangesPerWeekFrequencyBySizeBillingGroup(plpc, date, standardSizeBillingGroupID);
            }
        } else {
            // Unlike the list lookups, there is no check here that the size definition id is
            // positive.
            long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), plpc.getSizeDefinition().getID());
            CustomerRentPrice price = findCustomerChangesPerWeekFrequencyBySizeBillingGroup(plpc, date, sizeBillingGroupID);
            if (price != null) {
                return price;
            } else {
                long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null
                        ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
                if (sizeBillingGroupID != standardSizeBillingGroupID) {
                    price = findCustomerChangesPerWeekFrequencyBySizeBillingGroup(plpc, date, standardSizeBillingGroupID);
                }
                if (price != null) {
                    return price;
                } else {
                    return findCustomerChangesPerWeekFrequencyBySizeBillingGroup(plpc, date, -1);
                }
            }
        }
    }

    private CustomerRentPrice findCustomerChangesPerWeekFrequencyBySizeBillingGroup(ProductListPerCustomer plpc, Date date, long sizeBillingGroupID) throws ServerArchipelException {

        // Only billing method 1 with changes per week or rent price frequency is priced here.
        // Anything else returns null without a query.
        if (plpc.getBillingMethod() == 1) {
            if (plpc.isChangesPerWeek() || plpc.isRentPriceFrequency()) {

                PreparedStatement stmt = null;
                ResultSet rs = null;
                CustomerRentPrice crp = null;

                try {
                    Connection con = Transaction.getConnection();

                    String sqlStatement = "select CUSTOMERRENTPRICE_ID, CHANGESPERWEEK, "
                            + "PRICE, STARTDATE, SYSTEMUSER_ID, "
                            + "TIMESTAMP, INVOICEFREQUENCYNUMBER "
                            + "from CUSTOMERRENTPRICE where PRODUCTLISTPERCUSTOMER_ID = ? and TYPEOFRENT = ? and STARTDATE <= ? "
                            + (sizeBillingGroupID > 0 ? " and SIZEBILLINGGROUP_ID = ? " : " and SIZEBILLINGGROUP_ID is null ")
                            + "order by CHANGESPERWEEK asc , STARTDATE desc";

                    stmt = con.prepareStatement(sqlStatement);
                    int idx = 1;

                    stmt.setLong(idx++, plpc.getID());
                    // The query filters with getRentType(false), while the returned price is
                    // stamped with getRentType(hasUnderUse()). The two can differ.
                    stmt.setInt(idx++, plpc.getRentType(false));
                    stmt.setDate(idx++, date);
                    if (sizeBillingGroupID > 0) {
                        stmt.setLong(idx++, sizeBillingGroupID);
                    }
                    rs = stmt.executeQuery();

                    while (rs.next()) {
                        idx = 1;
                        crp = new CustomerRentPrice(rs.getLong(idx++));
                        crp.setChangesPerWeek(rs.getInt(idx++));
                        crp.setPrice(rs.getDouble(idx++));
                        crp.setStartDate(rs.getDate(idx++));
                        crp.setProductListPerCustomer(plpc);
                        crp.setTypeOfRent(plpc.getRentType(hasUnderUse()));
                        crp.setSystemUserID(rs.getLong(idx++));
                        crp.setTimestamp(rs.getTimestamp(idx++));
                        crp.setInvoiceFrequencyNumber(rs.getInt(idx));
                        if (sizeBillingGroupID > 0) {
                            SizeBillingGroup sbg = new SizeBillingGroup(sizeBillingGroupID);
                            crp.setSizeBillingGroup(sbg);
                        }
                        break;
                    }
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                } finally {
                    DbUtils.close(rs, stmt);
                }
                // This is also null when the handler swallows an exception.
                return crp; // CustomerRentPrice or null
            }
        }
        return null;
    }

    /**
     * When matching is off, this returns false without a query. Otherwise it is true when a
     * general rent price with the customer's exact invoice frequency exists for this product,
     * size, finishing method and rent type, starting on or before date.
     */
    private boolean existsExactCustomerFrequency(PersistentObject priceDiscountList, ProductListPerCustomer plpc, Date date, boolean matchExactCustomerFrequency, int customerInvoiceFreq) throws ServerArchipelException {
        if (!matchExactCustomerFrequency) {
            return matchExactCustomerFrequency;
        } else {
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;

            try {
                String sqlStatement = "select GENERALRENTPRICE_ID from GENERALRENTPRICE where GENERALPRICELIST_ID = ? " + "and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and TYPEOFRENT = ? and STARTDATE <= ? AND INVOICEFREQUENCYNUMBER = ?  order by STARTDATE desc";
                stmt = con.prepareStatement(sqlStatement);

                stmt.setLong(1, priceDiscountList.getID());
                stmt.setLong(2, plpc.getProduct().getID());
                stmt.setLong(3, plpc.getSizeDefinition().getID());
                stmt.setLong(4, plpc.getFinishingMethod().getID());
                // The rent type is bound with setLong although it is compared against the same
                // column that setInt fills elsewhere.
                stmt.setLong(5, plpc.getRentType(hasUnderUse()));

                stmt.setDate(6, date);
                stmt.setInt(7, customerInvoiceFreq);

                rs = stmt.executeQuery();

                if (rs.next()) {

                    return true;
                }

            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                DbUtils.close(rs, stmt);
            }

            return false;
        }
    }

    /**
     * The setting is read once per instance, and this bean is prototype scoped. The plant comes
     * from plantProcess when it is set and from the session's business unit otherwise.
     */
    protected boolean isSetPricePerChange() {
        if (ssSetPricePerChangeRead) {
            return ssSetPricePerChange;
        }

        try {
            Plant plant = plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant();
            // set price per change
            try {
                // When only this read fails, the error is logged and the flag stays at its
                // previous value, false on first use. It is still marked as read, so the read is
                // not retried.
                ssSetPricePerChange = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "SETPRICEPERCHANGE");
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices") + " SETPRICEPERCHANGE");
            }
            ssSetPricePerChangeRead = true;
        } catch (Exception ex) {
            // When resolving the plant fails, the flag is false and stays unread, so the next call
            // tries again.
            ssSetPricePerChange = false;
            ssSetPricePerChangeRead = false;
        }
        return ssSetPricePerChange;
    }

	// -------------[ SALES PRICE
	// ]------------------------------------------------------------------------------------------------------------
	public GenericPrice findSalesPrice(long customerID, ProductListPerCustomer po, Date date, Date endDate) throws ServerArchipelException {

		Customer customer = new Customer(customerID);
		// The 4 passed here selects which kind of active price lists is fetched for the date.
		List<PriceListPerCustomer> priceLists = getAllActivePriceLists(customer, 4, date,
				PriceListPerCustomer.class);

		if (priceLists == null || priceLists.isEmpty()) {
			return null;
		}

		// Price lists are tried in the order getAllActivePriceLists returns them; the first list
		// that yields a price wins, and its priority is copied onto that price.
		Iterator it = priceLists.iterator();

		while (it.hasNext()) {
			PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer) it.next();

			GenericPrice price = null;

			// A price list entry with no general price list stands for the customer's own prices;
			// otherwise the prices come from the linked general list.
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				price = findCustomerReplacementSalesPrice(po, date, false, true, true);
			} else {
				price = findGeneralReplacementSalesPrice(priceListPerCustomer.getGeneralPriceList(), po, date, false);
			}

			if (price != null) {
				price.setPriority(priceListPerCustomer.getPriority());
				return price;
			}
		}
		return null;
	}

	public ArrayList<GenericPrice> findAllSalesPrices(ProductListPerCustomer plpc, Date date) throws ServerArchipelException {
		Customer customer = new Customer(plpc.getCustomerID());
		List<PriceListPerCustomer> priceLists = getAllActivePriceLists(customer, 4, date,
				PriceListPerCustomer.class);

		if (priceLists == null || priceLists.isEmpty()) {
			return null;
		}

		Iterator it = priceLists.iterator();

		// This list is replaced on each pass, so only the prices from the first list that has any
		// are returned.
		ArrayList prices = new ArrayList();

		while (it.hasNext()) {
			PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer) it.next();

			if (priceListPerCustomer.getGeneralPriceList() == null) {
				prices = findCustomerSalesPrices(plpc, priceListPerCustomer.getPriority());
			} else {
				prices = findAllGeneralSalesPrices(priceListPerCustomer.getGeneralPriceList(), plpc, date,
						priceListPerCustomer.getPriority());
			}

			// Only a non-empty result stops the search; if every list gives nothing, the empty
			// list from the last one is returned, not null.
			if (!prices.isEmpty()) {
				return prices;
			}
		}
		return prices;
	}

	private ArrayList findCustomerSalesPrices(ProductListPerCustomer plpc, int priority) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// A missing product or size definition cannot be bound to the query, so an empty list is
		// returned and the caller moves on to the next price list.
		if (plpc.getProduct() == null || plpc.getSizeDefinition() == null) {
			return new ArrayList();
		}
		try {
			// The ratification columns sit between CREATIONTIMESTAMP and SIZEBILLINGGROUP_ID only
			// when hasPriceRatification() is true; the reads below use the same flag, so the query
			// and the reads must stay in step or every later column index shifts.
			String sqlStatement = " select CUSTOMERSALESPRICE_ID, PRICE, STARTDATE,  VOLUMEPRICE, SYSTEMUSER_ID, TIMESTAMP  , CREATIONUSER_ID \n"
					+ " , CREATIONTIMESTAMP \n" + (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
					+ " , SIZEBILLINGGROUP_ID \n" + " from CUSTOMERSALESPRICE "
					+ " where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? " + " order by STARTDATE desc, VOLUMEPRICE desc, nvl(SIZEBILLINGGROUP_ID, 0) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpc.getCustomerID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());

			rs = stmt.executeQuery();

			// getFetchSize is used only as an initial capacity hint; it may be 0, which ArrayList
			// accepts.
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				int i = 1;
				CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(i++));
				csp.setPrice(rs.getDouble(i++));
				csp.setStartDate(rs.getDate(i++));
				csp.setCustomerID(plpc.getCustomerID());
				csp.setProduct(plpc.getProduct());
				csp.setSizeDefinition(plpc.getSizeDefinition());
				csp.setVolume(rs.getInt(i++)); // volumeprice
				csp.setSystemUserID(rs.getLong(i++));
				csp.setTimestamp(rs.getTimestamp(i++));
				csp.setPriority(priority);
				csp.setCreationUserID(rs.getLong(i++));
				csp.setCreationTimestamp(rs.getTimestamp(i++));
				// Three extra columns are read only under the same flag that added them to the
				// select list, so with the flag on SIZEBILLINGGROUP_ID is column 12, and with it
				// off it is column 9.
				if (hasPriceRatification()) {
					csp.setRatificationStartDate(rs.getDate(i++));
					csp.setRatificationUserID(rs.getLong(i++));
					csp.setRatificationTimestamp(rs.getTimestamp(i++));
				}

				// getLong returns 0 for a NULL column, so wasNull separates "no size billing
				// group" from an id of 0; only a non-NULL id builds and loads a SizeBillingGroup.
				long sizeBillingGroupId = rs.getLong(i++);
				if (!rs.wasNull()) {
					csp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupId));
					// pdSizeBillingGroup is never assigned in this class, so it must be injected
					// before any row with a size billing group is read.
					pdSizeBillingGroup.load(csp.getSizeBillingGroup());
				}

				csp.setProduct(plpc.getProduct());
				csp.setSizeDefinition(plpc.getSizeDefinition());
				al.add(csp);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// al stays null if the query fails before it is created, so callers may receive null
		// rather than an empty list.
		return al;
	}

	private ArrayList<GeneralSalesPrice> findAllGeneralSalesPrices(GeneralPriceList gpl, ProductListPerCustomer plpc, Date date, int priority)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GeneralSalesPrice> al = new ArrayList<>();
		try {
			Connection con = Transaction.getConnection();
			// Rows come back newest start date first, and within one start date the highest volume
			// first; unlike the customer query, this one keeps only rows that start on or before
			// the requested date.
			String sqlStatement = "SELECT gsp.generalsalesprice_id, gsp.startdate, gsp.price, gsp.volumeprice, gsp.systemuser_id, gsp.timestamp, gsp.creationuser_id, gsp.creationtimestamp "
					+ (hasPriceRatification() ? ", gsp.ratificationstartdate, gsp.ratificationuser_id, gsp.ratificationtimestamp " : "") + ", gsp.sizebillinggroup_id"
					+ " FROM generalsalesprice gsp" + " WHERE gsp.generalpricelist_id = ?"
					+ " AND gsp.product_id = ? AND gsp.sizedefinition_id = ? and trunc(gsp.startdate) <= trunc(?)"
					+ " ORDER BY gsp.startdate desc, gsp.volumeprice desc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, gpl.getID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			stmt.setDate(4, date);

			rs = stmt.executeQuery();
			int index = 1;
			while (rs.next()) {
				index = 1;
				GeneralSalesPrice gsp = new GeneralSalesPrice();
				gsp.setID(rs.getLong(index++));
				gsp.setStartDate(rs.getDate(index++));
				gsp.setPrice(rs.getDouble(index++));
				gsp.setVolume(rs.getInt(index++));
				gsp.setSystemUserID(rs.getLong(index++));
				gsp.setTimestamp(rs.getTimestamp(index++));
				gsp.setCreationUserID(rs.getLong(index++));
				gsp.setCreationTimestamp(rs.getTimestamp(index++));
				if (hasPriceRatification()) {
					gsp.setRatificationStartDate(rs.getDate(index++));
					gsp.setRatificationUserID(rs.getLong(index++));
					gsp.setRatificationTimestamp(rs.getTimestamp(index++));
				}

				long sizeBillingGroupID = rs.getLong(index++);
				if (!rs.wasNull()) {
					gsp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
					pdSizeBillingGroup.load(gsp.getSizeBillingGroup());
				}

				gsp.setPriority(priority);
				gsp.setGeneralPriceList(gpl);
				gsp.setProduct(plpc.getProduct());
				gsp.setSizeDefinition(plpc.getSizeDefinition());

				al.add(gsp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On failure this returns null where other lookups return an empty or partial list;
			// findAllSalesPrices calls isEmpty on the result without a null check.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	public GenericSpecialChargePrice findSpecialChargePrice(List<PriceListPerCustomer> priceLists, SpecialCharge specialCharge, Customer customer, Date date)
			throws ServerArchipelException {
		if (priceLists == null || priceLists.isEmpty()) {
			return null;
		}

		Iterator<PriceListPerCustomer> it = priceLists.iterator();

		while (it.hasNext()) {
			PriceListPerCustomer priceListPerCustomer = it.next();
			GenericSpecialChargePrice price = null;

			if (priceListPerCustomer.getGeneralPriceList() == null) {
				price = findCustomerSpecialChargePrice(specialCharge, customer, date);
			} else {
				price = findGeneralSpecialChargePrice(priceListPerCustomer.getGeneralPriceList(), specialCharge, date);
			}

			if (price != null) {
				price.setPriority(priceListPerCustomer.getPriority());
				return price;
			}
		}
		return null;

	}

	private GenericSpecialChargePrice findCustomerSpecialChargePrice(SpecialCharge specialCharge, Customer customer, Date date)
			throws ServerArchipelException {
		return findCustomerSpecialChargePrice(specialCharge, customer, date, true);
	}

	public GenericSpecialChargePrice findCustomerSpecialChargePrice(SpecialCharge specialCharge, Customer customer, Date date, boolean searchPriorTo)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement = "select CUSTOMERSPECIALCHARGEPRICE_ID, PRICE, STARTDATE, PERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT, SYSTEMUSER_ID, TIMESTAMP " + " from CUSTOMERSPECIALCHARGEPRICE"
					+ " where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ? ";
			// With searchPriorTo false every start date is allowed, the date argument is ignored
			// and there is no third parameter to bind, so the newest price overall is returned.
			if (searchPriorTo) {
				sqlStatement += "and STARTDATE <= ? ";
			}

			sqlStatement += "order by STARTDATE desc";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			stmt.setLong(2, specialCharge.getID());
			if (searchPriorTo) {
				stmt.setDate(3, date);
			}

			rs = stmt.executeQuery();

			// Only the first row is used; given the descending STARTDATE order, it is the latest
			// price that starts on or before the date.
			if (!rs.next()) {
				return null;
			}

			CustomerSpecialChargePrice cscp = new CustomerSpecialChargePrice(rs.getLong(1));
			cscp.setPrice(rs.getDouble(2));
			cscp.setStartDate(rs.getDate(3));
			cscp.setPercentage(rs.getDouble(4));
			// -999 marks an amount that is not set
			double minimumAmount = rs.getDouble(5);
			if (!rs.wasNull()) {
				cscp.setMinimumAmount(minimumAmount);
			} else {
				// A NULL amount is stored as -999.0, the same marker used for the maximum amount
				// and in the other special charge lookups.
				cscp.setMinimumAmount(-999.0);
			}
			// wasNull refers to the last column read, so it must be checked right after this
			// getDouble and before any other read.
			double maximumAmount = rs.getDouble(6);
			if (!rs.wasNull()) {
				cscp.setMaximumAmount(maximumAmount);
			} else {
				cscp.setMaximumAmount(-999.0);
			}
			cscp.setCustomer(customer);
			cscp.setSpecialCharge(specialCharge);
			cscp.setSystemUserID(rs.getLong(7));
			cscp.setTimestamp(rs.getTimestamp(8));
			return cscp;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	public GeneralSpecialChargePrice findGeneralSpecialChargePrice(GeneralPriceList generalPriceList, SpecialCharge specialCharge, Date date)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Unlike the customer query, this one always limits results to prices starting on or
			// before the date, so the date must not be null.
			String sqlStatement = "select GENERALSPECIALCHARGEPRICE_ID, PRICE, STARTDATE, PERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT, SYSTEMUSER_ID, TIMESTAMP"
					+ " from GENERALSPECIALCHARGEPRICE" + " where GENERALPRICELIST_ID = ? and SPECIALCHARGE_ID = ?" + " and STARTDATE <= ?"
					+ " order by STARTDATE desc";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, generalPriceList.getID());
			stmt.setLong(2, specialCharge.getID());
			stmt.setDate(3, date);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			GeneralSpecialChargePrice gscp = new GeneralSpecialChargePrice(rs.getLong(1));
			gscp.setPrice(rs.getDouble(2));
			gscp.setStartDate(rs.getDate(3));
			gscp.setPercentage(rs.getDouble(4));

			double minAmount = rs.getDouble(5);
			if (rs.wasNull()) {
				gscp.setMinimumAmount(-999.0);
			} else {
				gscp.setMinimumAmount(minAmount);
			}
			double maxAmount = rs.getDouble(6);
			if (rs.wasNull()) {
				gscp.setMaximumAmount(-999.0);
			} else {
				gscp.setMaximumAmount(maxAmount);
			}

			gscp.setSystemUserID(rs.getLong(7));
			gscp.setTimestamp(rs.getTimestamp(8));

			gscp.setGeneralPriceList(generalPriceList);
			gscp.setSpecialCharge(specialCharge);

			return gscp;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/* ========================================== SPECIAL CHARGE PRICES ========================================== */
	/**
	 * Gets all the special charge prices that are linked to the given special
	 * charge.
	 */
	public ArrayList getAllCustomerSpecialChargePrices(CustomerSpecialCharge csc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select CUSTOMERSPECIALCHARGEPRICE_ID, STARTDATE, PRICE, PERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT, SYSTEMUSER_ID, TIMESTAMP " + " from CUSTOMERSPECIALCHARGEPRICE"
					+ " where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, csc.getCustomer().getID());
			stmt.setLong(2, csc.getID());

			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				long id = rs.getLong(1);
				// Column 1 is read into id before the loop counter is set, so index starts at 2
				// and the remaining reads follow the select list from STARTDATE on.
				int index = 1;
				index++;
				CustomerSpecialChargePrice customerspecialchargeprice = new CustomerSpecialChargePrice(id);
				customerspecialchargeprice.setCustomer(new Customer(csc.getCustomer().getID()));
				customerspecialchargeprice.setSpecialCharge(new SpecialCharge(csc.getID()));
				customerspecialchargeprice.setStartDate(rs.getDate(index++));
				customerspecialchargeprice.setPrice(rs.getDouble(index++));
				customerspecialchargeprice.setPercentage(rs.getDouble(index++));
				double minimumAmount = rs.getDouble(index++);
				if (!rs.wasNull()) {
					customerspecialchargeprice.setMinimumAmount(minimumAmount);
				} else {
					customerspecialchargeprice.setMinimumAmount(-999.0);
				}
				double maximumAmount = rs.getDouble(index++);
				if (!rs.wasNull()) {
					customerspecialchargeprice.setMaximumAmount(maximumAmount);
				} else {
					customerspecialchargeprice.setMaximumAmount(-999.0);
				}
				customerspecialchargeprice.setSystemUserID(rs.getLong(index++));
				customerspecialchargeprice.setTimestamp(rs.getTimestamp(index++));

				al.add(customerspecialchargeprice);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	public ArrayList getAllContractSpecialChargePrices(ContractSpecialCharge csc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			// The contract id is joined into the SQL text, while the special charge id is a bound
			// parameter; only active general lists with price type 10 whose code matches the
			// contract are read.
			String sqlStatement = "select gscp.GENERALSPECIALCHARGEPRICE_ID, gscp.GENERALPRICELIST_ID, gscp.STARTDATE, gscp.PRICE, gscp.PERCENTAGE, gscp.MINIMUMAMOUNT, gscp.MAXIMUMAMOUNT, gscp.SYSTEMUSER_ID, gscp.TIMESTAMP"
					+ " from GENERALSPECIALCHARGEPRICE gscp" + " join GENERALPRICELIST gpl on gpl.GENERALPRICELIST_ID = gscp.GENERALPRICELIST_ID"
					+ " where gpl.CODE = (select CODE from CONTRACT where CONTRACT_ID = "
					+ csc.getContractID() + ") and gpl.PRICETYPE = 10 and gpl.ACTIVE = 'Y' and SPECIALCHARGE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, csc.getID());

			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				int index = 1;
				// These are general price list rows, yet they are returned as
				// CustomerSpecialChargePrice objects with the general price list set instead of a
				// customer.
				CustomerSpecialChargePrice customerspecialchargeprice = new CustomerSpecialChargePrice(rs.getLong(index++));
				customerspecialchargeprice.setGeneralPriceList(new GeneralPriceList(rs.getLong(index++)));
				customerspecialchargeprice.setSpecialCharge(new SpecialCharge(csc.getID()));
				customerspecialchargeprice.setStartDate(rs.getDate(index++));
				customerspecialchargeprice.setPrice(rs.getDouble(index++));
				customerspecialchargeprice.setPercentage(rs.getDouble(index++));
				double minimumAmount = rs.getDouble(index++);
				if (!rs.wasNull()) {
					customerspecialchargeprice.setMinimumAmount(minimumAmount);
				} else {
					customerspecialchargeprice.setMinimumAmount(-999.0);
				}
				double maximumAmount = rs.getDouble(index++);
				if (!rs.wasNull()) {
					customerspecialchargeprice.setMaximumAmount(maximumAmount);
				} else {
					customerspecialchargeprice.setMaximumAmount(-999.0);
				}
				customerspecialchargeprice.setSystemUserID(rs.getLong(index++));
				customerspecialchargeprice.setTimestamp(rs.getTimestamp(index++));

				al.add(customerspecialchargeprice);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	private PreparedStatement selectCustomerEmblemSalesPrice(EmblemTemplateLine etl, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			int index = 1;
			// There is no ORDER BY, so when several prices start on or before the date, the row
			// findCustomerEmblemSalesPrice takes first is the database's choice.
			String sqlStatement = "select CUSTOMERSALESPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID" + " from CUSTOMERSALESPRICE"
					+ " where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and trunc(STARTDATE) <= ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(index++, etl.getCustomerID());
			stmt.setLong(index++, etl.getProduct().getID());
			stmt.setLong(index++, etl.getSizeDefinition().getID());
			stmt.setDate(index++, date);

			// The statement is handed to the caller still open and is closed by the caller's
			// finally block; on failure null is returned and nothing is left to close.
			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		return null;
	}

	public PersistentObject findCustomerEmblemSalesPrice(EmblemTemplateLine etl, Date date) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = selectCustomerEmblemSalesPrice(etl, date);
			// A null statement means preparing it already failed and the error has been passed to
			// the handler.
			if (stmt == null) {
				return null;
			}

			rs = stmt.executeQuery();

			GenericPrice po = null;

			if (!rs.next()) {
				return null;
			}

			CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(1));
			csp.setPrice(rs.getDouble(2));
			csp.setStartDate(rs.getDate(3));
			// The customer id here comes from the emblem template, while the query used
			// etl.getCustomerID(); the two are expected to match.
			csp.setCustomerID(etl.getEmblemTemplate().getCustomer().getID());
			csp.setProduct(etl.getProduct());
			csp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
			csp.setSystemUserID(rs.getLong(4));
			csp.setTimestamp(rs.getTimestamp(5));

			po = csp;

			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}
    
   
     private ArrayList getAllCustomerSalesPriceForEmblemTemplate(EmblemTemplateLine etl)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // Both IDs are bound as query parameters below. A line without a product or size
        // definition gets an empty list, not null, and no query is run.
        if (etl.getProduct() == null || etl.getSizeDefinition() == null) {
            return new ArrayList();
        }
        try {


            // hasPriceRatification() is called here and again inside the row loop. Both calls must
            // return the same value, or the reads shift onto the wrong columns.
            String sqlStatement = "select CUSTOMERSALESPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
                    + " , CREATIONUSER_ID \n , CREATIONTIMESTAMP \n"
                    + (hasPriceRatification() ? ", RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
                    + " , SIZEBILLINGGROUP_ID \n"
                    + "from CUSTOMERSALESPRICE where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? ";
            // Every column index below depends on this SELECT order. The three ratification
            // columns come before SIZEBILLINGGROUP_ID, so the group id is column 8 without
            // ratification and column 11 with it. Keep the reads in the same order as the columns.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, etl.getCustomerID());
            stmt.setLong(2, etl.getProduct().getID());
            stmt.setLong(3, etl.getSizeDefinition().getID());
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {

                byte index = 1;

                byte idColumn = index++;
                CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(idColumn));

                byte priceColumn = index++;
                csp.setPrice(rs.getDouble(priceColumn));

                byte startDateColumn = index++;
                csp.setStartDate(rs.getDate(startDateColumn));

                csp.setCustomerID(etl.getCustomerID());
                
                csp.setProduct(etl.getProduct());
                csp.setSizeDefinition(etl.getSizeDefinition());

                byte systemUserColumn = index++;
                csp.setSystemUserID(rs.getLong(systemUserColumn));

                byte timestampColumn = index++;
                csp.setTimestamp(rs.getTimestamp(timestampColumn));

                byte creationUserColumn = index++;
                csp.setCreationUserID(rs.getLong(creationUserColumn));

                byte creationTimestampColumn = index++;
                csp.setCreationTimestamp(rs.getTimestamp(creationTimestampColumn));

                if (hasPriceRatification()) {
                    byte ratificationStartDateColumn = index++;
                    csp.setRatificationStartDate(rs.getDate(ratificationStartDateColumn));

                    byte ratificationUserColumn = index++;
                    csp.setRatificationUserID(rs.getLong(ratificationUserColumn));

                    byte ratificationTimestampColumn = index++;
                    csp.setRatificationTimestamp(rs.getTimestamp(ratificationTimestampColumn));
                }

                byte sizeBillingGroupColumn = index++;
                long sizeBillingGroupId = rs.getLong(sizeBillingGroupColumn);
                // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
                // group from id 0. A size billing group is attached and loaded only when the
                // column holds a value.
                if (!rs.wasNull())  {
                    csp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupId));
                    // This runs one extra load per row that has a group, while the outer result
                    // set is still open on the same transaction connection.
                    pdSizeBillingGroup.load(csp.getSizeBillingGroup());
                }

                al.add(csp);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // The result may be null if the failure happened before the list was created.
            // Otherwise it holds only the rows read before the error.
            return al;
        } finally {
            // Only the result set and statement are closed here. The connection comes from
            // Transaction and stays open for the rest of the transaction.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    private GenericPrice findGeneralEmblemSalesPrice(GeneralPriceList generalPriceList, EmblemTemplateLine etl, java.sql.Date date)
            throws ServerArchipelException {

        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            stmt = selectGeneralEmblemSalesPrice(generalPriceList, etl, date);
            // A null statement means the statement could not be prepared, and this is reported the
            // same way as "no price found".
            if (stmt == null) {
                return null;
            }
            rs = stmt.executeQuery();

            // Rows are ordered by STARTDATE desc, so the first row is the price in effect on the
            // date. For example, with start dates in January and March and a June date, the March
            // row is used.
            if (!rs.next()) {
                return null;
            }
            GenericPrice po = null;
            GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(1));
            gsp.setPrice(rs.getDouble(2));
            gsp.setStartDate(rs.getDate(3));
            gsp.setGeneralPriceList(generalPriceList);
            gsp.setProduct(etl.getProduct());
           // Only the id from column 6 is set here. The rest of the size definition is not loaded.
           gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
            gsp.setSystemUserID(rs.getLong(4));
            gsp.setTimestamp(rs.getTimestamp(5));
            po = gsp;
            return po;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    private PreparedStatement selectGeneralEmblemSalesPrice(GeneralPriceList generalPriceList, EmblemTemplateLine etl, java.sql.Date date)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement
                    = "select GENERALSALESPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID "
                    + "from GENERALSALESPRICE "
                    + "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? "
                    + " " + (date != null ? " and trunc(STARTDATE) <= ? " : "") + " order by STARTDATE desc";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, generalPriceList.getID());
            stmt.setLong(index++, etl.getProduct().getID());
            stmt.setLong(index++, etl.getSizeDefinition().getID());
            // The date is bound only when the SQL above has its placeholder. The two conditions
            // must stay the same, or the parameter count will not match.
            if (date != null) {
                stmt.setDate(index++, date);
            }
        } catch (Exception e) {
            // Errors are passed to the handler instead of being thrown. The caller gets null when
            // prepareStatement itself failed.
            ExceptionHandlerServer.handle(e);
        }
        return stmt;
    }
   
    public ArrayList getAllCustomerLoanPrices(ProductListPerCustomer plpc)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {

            String sqlStatement = "select CUSTOMERRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
                    + " , CREATIONUSER_ID \n , CREATIONTIMESTAMP \n"
                    + (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
                    + "from CUSTOMERRENTPRICE where PRODUCTLISTPERCUSTOMER_ID = ? and TYPEOFRENT = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpc.getID());
            // Only TYPEOFRENT 10 rows are read. The same 10 is set on each object at line 216 so
            // it matches the filter.
            stmt.setInt(2, 10);
            rs = stmt.executeQuery();
            // The fetch size is used only as a starting capacity. The list still grows to hold
            // every row.
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {

                byte index = 1;

                byte idColumn = index++;
                CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(idColumn));

                byte priceColumn = index++;
                crp.setPrice(rs.getDouble(priceColumn));

                byte startDateColumn = index++;
                crp.setStartDate(rs.getDate(startDateColumn));

                crp.setProductListPerCustomer(plpc);

                crp.setTypeOfRent(10);

                byte systemUserColumn = index++;
                crp.setSystemUserID(rs.getLong(systemUserColumn));

                byte timestampColumn = index++;
                crp.setTimestamp(rs.getTimestamp(timestampColumn));

                byte creationUserColumn = index++;
                crp.setCreationUserID(rs.getLong(creationUserColumn));

                byte creationTimestampColumn = index++;
                crp.setCreationTimestamp(rs.getTimestamp(creationTimestampColumn));

                if (hasPriceRatification()) {
                    byte ratificationStartDateColumn = index++;
                    crp.setRatificationStartDate(rs.getDate(ratificationStartDateColumn));

                    byte ratificationUserColumn = index++;
                    crp.setRatificationUserID(rs.getLong(ratificationUserColumn));

                    byte ratificationTimestampColumn = index++;
                    crp.setRatificationTimestamp(rs.getTimestamp(ratificationTimestampColumn));
                }

                al.add(crp);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public ArrayList getAllCustomerWashPricesType(ProductListPerCustomer plpc, int washType)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {

            String sqlStatement = "select CUSTOMERWASHPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
                    + " , CREATIONUSER_ID \n , CREATIONTIMESTAMP \n"
                    + (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
                    + "from CUSTOMERWASHPRICE where PRODUCTLISTPERCUSTOMER_ID = ? and PRICETYPE = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpc.getID());
            // washType filters the rows and is also copied into each object as its price type.
            stmt.setInt(2, washType);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());

            // The same column layout applies as in the other list readers: five base columns, two
            // creation columns, then the three optional ratification columns.
            while (rs.next()) {

                byte index = 1;

                byte idColumn = index++;
                CustomerWashPrice crp = new CustomerWashPrice(rs.getLong(idColumn));

                byte priceColumn = index++;
                crp.setPrice(rs.getDouble(priceColumn));

                byte startDateColumn = index++;
                crp.setStartDate(rs.getDate(startDateColumn));

                crp.setProductListPerCustomer(plpc);

                crp.setPriceType(washType);

                byte systemUserColumn = index++;
                crp.setSystemUserID(rs.getLong(systemUserColumn));

                byte timestampColumn = index++;
                crp.setTimestamp(rs.getTimestamp(timestampColumn));

                byte creationUserColumn = index++;
                crp.setCreationUserID(rs.getLong(creationUserColumn));

                byte creationTimestampColumn = index++;
                crp.setCreationTimestamp(rs.getTimestamp(creationTimestampColumn));

                if (hasPriceRatification()) {
                    byte ratificationStartDateColumn = index++;
                    crp.setRatificationStartDate(rs.getDate(ratificationStartDateColumn));

                    byte ratificationUserColumn = index++;
                    crp.setRatificationUserID(rs.getLong(ratificationUserColumn));

                    byte ratificationTimestampColumn = index++;
                    crp.setRatificationTimestamp(rs.getTimestamp(ratificationTimestampColumn));
                 
                }

                al.add(crp);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    private GenericPrice findCustomerLoanPrice(ProductListPerCustomer plpc,
            java.sql.Date startDate)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        GenericPrice po = null;
        try {
            // Only the five base columns are selected, so this single-price lookup never fills
            // creation or ratification data.
            String sqlStatement = "select CUSTOMERRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
                    + "from CUSTOMERRENTPRICE where PRODUCTLISTPERCUSTOMER_ID = ? and STARTDATE <= ? and TYPEOFRENT = ? order by STARTDATE desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpc.getID());
            stmt.setDate(2, startDate);
            stmt.setInt(3, 10);
            rs = stmt.executeQuery();
            // Without a row, null means there is no customer rent price starting on or before
            // startDate. The first row in descending order is the one currently in force.
            if (!rs.next()) {
                return null;
            }
            CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
            crp.setPrice(rs.getDouble(2));
            crp.setStartDate(rs.getDate(3));
            crp.setProductListPerCustomer(plpc);
            crp.setTypeOfRent(10);
            crp.setSystemUserID(rs.getLong(4));
            crp.setTimestamp(rs.getTimestamp(5));
            po = crp;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return po;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return po;
    }

    private GenericPrice findGeneralLoanRentPrice(GeneralPriceList pl, ProductListPerCustomer plpc,
            java.sql.Date date)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        GenericPrice po;
        try {
            // The column order differs from the customer queries: TIMESTAMP is 3, SYSTEMUSER_ID is
            // 4, PRICE is 5 and STARTDATE is 6. The reads below follow this order.
            String sqlStatement = "select GENERALRENTPRICE_ID, GENERALPRICELIST_ID, TIMESTAMP, SYSTEMUSER_ID, PRICE, STARTDATE "
                    + "from GENERALRENTPRICE "
                    + "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID =? and FINISHINGMETHOD_ID = ? and STARTDATE <= ? "
                    + "and TYPEOFRENT = ? order by STARTDATE desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pl.getID());
            // The product, size definition and finishing method of plpc are dereferenced with no
            // null check. A missing one ends in the handler, and the method returns null.
            stmt.setLong(2, plpc.getProduct().getID());
            stmt.setLong(3, plpc.getSizeDefinition().getID());
            stmt.setLong(4, plpc.getFinishingMethod().getID());
            stmt.setDate(5, date);
            // The same GENERALRENTPRICE table serves both lookups. Type 10 is used here, and type
            // 9 in findGeneralResidentialRentPrice.
            stmt.setInt(6, 10);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
            grp.setGeneralPriceList(pl);
            grp.setProduct(plpc.getProduct());
            grp.setSizeDefinition(plpc.getSizeDefinition());
            grp.setFinishingMethod(plpc.getFinishingMethod());
            grp.setTimestamp(rs.getTimestamp(3));
            grp.setSystemUserID(rs.getLong(4));
            grp.setPrice(rs.getDouble(5));
            grp.setStartDate(rs.getDate(6));
            grp.setTypeOfRent(10);
            po = grp;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return po;
    }

    public ArrayList<CustomerResidentialRentPrice> getAllCustomerResidentialRentPrices(
            ResidentialRent rentParent)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<CustomerResidentialRentPrice> al = null;
        try {

            String sqlStatement = "select CUSTOMERRESIDENTALRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
                    + " , CREATIONUSER_ID \n , CREATIONTIMESTAMP \n"
                    + (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
                    + "from CUSTOMERRESIDENTIALRENTPRICE where CUSTOMER_ID = ? AND PRODUCT_ID = ? AND SIZEDEFINITION_ID = ? AND FINISHINGMETHOD_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rentParent.getCustomer().getID());
            stmt.setLong(2, rentParent.getProduct().getID());
            stmt.setLong(3, rentParent.getSizedefinition().getID());
            stmt.setLong(4, rentParent.getFinishingMethod().getID());
            rs = stmt.executeQuery();
            // The list stays null if the query fails before this point, and the catch block
            // returns that null.
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {

                byte index = 1;

                byte idColumn = index++;
                CustomerResidentialRentPrice crp = new CustomerResidentialRentPrice(rs.getLong(idColumn));

                byte priceColumn = index++;
                crp.setPrice(rs.getDouble(priceColumn));

                byte startDateColumn = index++;
                crp.setStartDate(rs.getDate(startDateColumn));

                // Residential rent prices are always given type 9 here, and that value is not read
                // from the row.
                crp.setTypeOfRent(9);

                byte systemUserColumn = index++;
                crp.setSystemUserID(rs.getLong(systemUserColumn));

                byte timestampColumn = index++;
                crp.setTimestamp(rs.getTimestamp(timestampColumn));

                // Product, size definition, finishing method and customer come from rentParent,
                // the same objects that were bound as filters, and are not reread from the row.
                crp.setProduct(rentParent.getProduct());

                crp.setSizeDefinition(rentParent.getSizedefinition());

                crp.setFinishingMethod(rentParent.getFinishingMethod());

                crp.setCustomer(rentParent.getCustomer());

                byte creationUserColumn = index++;
                crp.setCreationUserID(rs.getLong(creationUserColumn));

                byte creationTimestampColumn = index++;
                crp.setCreationTimestamp(rs.getTimestamp(creationTimestampColumn));

                if (hasPriceRatification()) {
                    byte ratificationStartDateColumn = index++;
                    crp.setRatificationStartDate(rs.getDate(ratificationStartDateColumn));

                    byte ratificationUserColumn = index++;
                    crp.setRatificationUserID(rs.getLong(ratificationUserColumn));

                    byte ratificationTimestampColumn = index++;
                    crp.setRatificationTimestamp(rs.getTimestamp(ratificationTimestampColumn));
                }

                al.add(crp);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public GenericPrice findCustomerResidentialRentPrice(ResidentialRent rentParent,
            java.sql.Date startDate)
            throws ServerArchipelException {


        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        CustomerResidentialRentPrice price = null;

        try {
            String sqlStatement = "select CUSTOMERRESIDENTALRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERRESIDENTIALRENTPRICE where CUSTOMER_ID = ? AND PRODUCT_ID = ? AND SIZEDEFINITION_ID = ? AND FINISHINGMETHOD_ID = ? and STARTDATE <= ? order by STARTDATE desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rentParent.getCustomer().getID());
            stmt.setLong(2, rentParent.getProduct().getID());
            stmt.setLong(3, rentParent.getSizedefinition().getID());
            stmt.setLong(4, rentParent.getFinishingMethod().getID());
            stmt.setDate(5, startDate);
            rs = stmt.executeQuery();
            // The newest row with STARTDATE on or before startDate is taken. With no row, null is
            // returned.
            if (!rs.next()) {
                return null;
            }
            CustomerResidentialRentPrice crp = new CustomerResidentialRentPrice(rs.getLong(1));
            crp.setPrice(rs.getDouble(2));
            crp.setStartDate(rs.getDate(3));
            crp.setSystemUserID(rs.getLong(4));
            crp.setTimestamp(rs.getTimestamp(5));
            crp.setProduct(rentParent.getProduct());
            crp.setSizeDefinition(rentParent.getSizedefinition());
            crp.setFinishingMethod(rentParent.getFinishingMethod());
            crp.setCustomer(rentParent.getCustomer());
            return (GenericPrice) (Object) crp;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // price is never assigned, so a failure always returns null after the handler runs.
            return (GenericPrice) (Object) price;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    private GenericPrice findGeneralResidentialRentPrice(GeneralPriceList pl, ResidentialRent rentParent,
            java.sql.Date date)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        GenericPrice po;
        try {
            String sqlStatement = "select GENERALRENTPRICE_ID, GENERALPRICELIST_ID, TIMESTAMP, SYSTEMUSER_ID, PRICE, STARTDATE "
                    + "from GENERALRENTPRICE "
                    + "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID =? and FINISHINGMETHOD_ID = ? and STARTDATE <= ? "
                    + "and TYPEOFRENT = ? order by STARTDATE desc";
            // This is the general-list fallback for residential rent, with the same column layout
            // as findGeneralLoanRentPrice but filtered on type 9.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pl.getID());
            stmt.setLong(2, rentParent.getProduct().getID());
            stmt.setLong(3, rentParent.getSizedefinition().getID());
            stmt.setLong(4, rentParent.getFinishingMethod().getID());
            stmt.setDate(5, date);
            stmt.setInt(6, 9);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
            grp.setGeneralPriceList(pl);
            grp.setProduct(rentParent.getProduct());
            grp.setSizeDefinition(rentParent.getSizedefinition());
            grp.setFinishingMethod(rentParent.getFinishingMethod());
            grp.setTimestamp(rs.getTimestamp(3));
            grp.setSystemUserID(rs.getLong(4));
            grp.setPrice(rs.getDouble(5));
            grp.setStartDate(rs.getDate(6));
            grp.setTypeOfRent(9);
            po = grp;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return po;
    }

	/**
	 * Loads the price lists linked to a contract that are also assigned to the customer and valid
	 * on the given date. Rows come back ordered by the customer's price list priority (lowest
	 * value first), then by the newest contract start date, so callers can take the first entry as
	 * the preferred list. A pricetype of -1 or below loads every price type. Returns an empty list
	 * when nothing matches or when the query fails after the exception handler returns.
	 */
	public ArrayList loadBothPricelists(long contractID, int pricetype, long custID, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList all = new ArrayList();

		GeneralPriceList gpl = null;
		long id;
		try {
			// The pricetype filter is appended only for non-negative values, and the matching
			// parameter is bound only under the same condition. The two checks must stay in step
			// or the parameter count will not match the placeholders.
			String sqlStatement = "select cpl.generalpricelist_id,\n" +
					"       gpl.pricetype,\n" +
					"       gpl.code,\n" +
					"       gpl.description,\n" +
					"       gpl.active,\n" +
					"       gpl.autopriceupdate,\n" +
					"       gpl.priceindexcode,\n" +
					"       gpl.currency_id,\n" +
					"       gpl.systemuser_id,\n" +
					"       gpl.timestamp,\n" +
					"       gpl.USAGE,\n" +
					"       gpl.USERGROUP_ID,\n" +
					"       gpl.AUTHORISED_ID,\n" +
					"       gpl.AUTHORISEDTIMESTAMP \n" +
					"  from contractpricelist cpl, GENERALPRICELIST gpl, pricelistpercustomer pricelpc\n" +
					" where cpl.contract_id = ?\n" +
					"   and gpl.generalpricelist_id = cpl.generalpricelist_id\n" +
					"   and pricelpc.generalpricelist_id = gpl.generalpricelist_id\n" +
					"   and pricelpc.customer_id = ?\n" +
					"   and cpl.startdate <= ?" +
					"   and cpl.enddate >= ?" +
					(pricetype > -1 ? " and gpl.pricetype = ? " : "") +
					"   order by pricelpc.priority asc, cpl.startdate desc";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, contractID);
			stmt.setLong(idx++, custID);
			// The same date is bound twice so that it falls within the contract's start and end
			// dates, both inclusive.
			stmt.setDate(idx++, date);
			stmt.setDate(idx++, date);
			if (pricetype > -1) {
				stmt.setInt(idx++, pricetype);
			}
			rs = stmt.executeQuery();

			while (rs.next()) {
				// Column reads depend on the select list order. Any column added to or moved in
				// the query must be mirrored here.
				idx = 1;
				gpl = new GeneralPriceList(rs.getLong(idx++), false);

				gpl.setPriceType(rs.getShort(idx++));
				gpl.setCode(rs.getString(idx++));
				gpl.setDescription(rs.getString(idx++));
				gpl.setActive("Y".equals(rs.getString(idx++)));
				gpl.setAutoPriceUpdate("Y".equals(rs.getString(idx++)));
				gpl.setPriceIndexCode(rs.getString(idx++));
				gpl.setCurrency(new Currency(rs.getLong(idx++)));
				gpl.setSystemUserID(rs.getLong(idx++));
				gpl.setTimestamp(rs.getTimestamp(idx++));

				gpl.setUsage(rs.getInt(idx++));
				// getLong returns 0 for a SQL NULL, so wasNull is what tells a missing user group
				// apart from a real id. The authorised user below follows the same rule.
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					gpl.setUserGroup(new UserGroup(id));
				}
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					gpl.setAuthorisedUser(new SysUserProfile(id));
				}
				gpl.setAuthorisedTimestamp(rs.getTimestamp(idx++));

				// Marks each loaded list with the 'X' database flag before it is handed out.
				gpl.setDbFlag('X');

				all.add(gpl);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return all;
	}

	/**
	 * Returns the customer-specific insurance price, or null when none applies. The product list
	 * entry must be active on the date, where dateactive is inclusive and dateinactive is
	 * exclusive. The price must have started on or before that date; when several qualify, the one
	 * with the latest start date wins. The returned price has id -1, so it is not tied to a stored
	 * row.
	 */
	public GenericPrice findPLPCInsurancePrice(long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
			Date date) throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			Connection con = Transaction.getConnection();

			// The subquery has to yield at most one product list entry for this key and date,
			// otherwise the "=" comparison fails at run time.
			String sqlStatement =
					"  select price\n" +
							"  from plpcinsuranceprice\n" +
							"  where productlistpercustomer_id =\n" +
							"                   (select plpc.productlistpercustomer_id\n" +
							"                    from productlistpercustomer plpc \n" +
							"                    where plpc.customer_id = ? and " +
							"                          plpc.product_id = ? and \n" +
							"                          plpc.sizedefinition_id = ? and \n" +
							"                          plpc.finishingmethod_id = ? and \n" +
							"                          ? >= plpc.dateactive and \n" +
							"                          ? < plpc.dateinactive)\n" +
							"  and startdate <= ?\n" +
							"  order by startdate desc\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setDate(index++, date); // check if the PLPC is active
			stmt.setDate(index++, date);
			stmt.setDate(index++, date); // check the start date for the search price
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			GenericPrice cp = new GenericPrice(-1L);
			cp.setPrice(rs.getDouble(1));
			return cp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public GenericPrice findPLPCInsurancePriceForInvoiceLines(long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, Date date) throws ServerArchipelException {
		return pdPLPCInsurancePrice.findPLPCInsurancePriceForInvoiceLines(customerID, productID, sizeDefinitionID, finishingMethodID,
				date);
	}

	/**
	 * check if ImageCare is for the relevant plant (Define the plant from User
	 * System)
	 */
	protected boolean hasImageCare() {
		// Takes the plant from plantProcess when that is set, otherwise from the session's
		// business unit. The result is false when neither is available.
		boolean hasImageCare = false;
		if (getSession().getCurrentBusinessUnit() != null || plantProcess != null) {
			Plant plant = (plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant());
			hasImageCare = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.IMAGECARE);
		}
		return hasImageCare;
	}

	/**
	 * Checks whether the 'Customer Insurance Price (Product)' module is active for the relevant plant.
	 * (Define the plant from User System).
	 * By default <code>false</code> is returned.
	 *
	 * @return <code>boolean</code>
	 */
	protected boolean hasCustomerInsurancePriceProduct() {
		boolean hasCustomerInsurancePriceProduct = false;
		if (getSession().getCurrentBusinessUnit() != null || plantProcess != null) {
			Plant plant = (plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant());
			hasCustomerInsurancePriceProduct = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
					ABSModules.CUSTOMERINSURANCEPRICEPRODUCT);
		}
		return hasCustomerInsurancePriceProduct;
	}

	/**
	 * Checks whether the 'Budget Protection' module is active for the
	 * relevant plant. (Define the plant from User System). By default
	 * <code>false</code> is returned.
	 *
	 * @return <code>boolean</code>
	 */
	protected boolean hasBudgetProtection() {
		boolean hasBudgetProtection = false;
		if (getSession().getCurrentBusinessUnit() != null || plantProcess != null) {
			Plant plant = (plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant());
			hasBudgetProtection = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.BUDGETPROTECTION);
		}
		return hasBudgetProtection;
	}

	/**
	 * Find the currently set size star id
	 */
	private long getSpecialSizeStarID() throws ServerArchipelException {
		// Returns -1 when the lookup fails. The error is only logged, not rethrown.
		long specialSizeID = -1;
		try {
			specialSizeID = pdSizeDefinition.getSizeStarID();
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
		}
		return specialSizeID;
	}

	/**
	 * Find the currently set finishing method star id
	 */
	private long getSpecialFinishingMethodID() throws ServerArchipelException {
		long specialFinMethodID = -1;
		try {
			specialFinMethodID = pdFinishingMethod.getFinishingMethodStarID();
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
		}
		return specialFinMethodID;
	}

	public GenericPrice findCustomerMinResValueAmount(ProductListPerCustomer plpc, Date date, boolean searchPriorTo)
			throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			// A null statement means preparing it failed and the error has already been handled,
			// so the result is null.
			stmt = selectCustomerMinResValueAmount(plpc, date, searchPriorTo);
			if (stmt == null) {
				return null;
			}
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			// Column 6 of the select, the literal 1, is never read.
			CustomerMinResValueAmount po = new CustomerMinResValueAmount(rs.getLong(1));
			po.setProductListPerCustomer(plpc);
			po.setPrice(rs.getDouble(2));
			po.setStartDate(rs.getDate(3));
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * When searchPriorTo is false, the date is ignored and the newest amount overall comes first.
	 * Closing the returned statement is the caller's job.
	 */
	private PreparedStatement selectCustomerMinResValueAmount(ProductListPerCustomer plpc, java.sql.Date date, boolean searchPriorTo)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "SELECT cmrva.customerminresvalueamount_id, " +
					"      cmrva.amount, " +
					"      cmrva.startdate, " +
					"      cmrva.systemuser_id, " +
					"      cmrva.timestamp, 1 " + " FROM customerminresvalueamount cmrva where cmrva.productlistpercustomer_id = ? ";
			if (searchPriorTo) {
				sqlStatement += "and cmrva.startdate <= ? ";
			}
			sqlStatement += "order by cmrva.startdate desc";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, plpc.getID());
			if (searchPriorTo) {
				stmt.setDate(index++, date);
			}
			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	public ArrayList getAllCustomerMinResValueAmounts(ProductListPerCustomer plpc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlStatement = "SELECT cmrva.customerminresvalueamount_id, " +
					"      cmrva.amount, " +
					"      cmrva.startdate, " +
					"      cmrva.systemuser_id, " +
					"      cmrva.timestamp " + " FROM customerminresvalueamount cmrva where cmrva.productlistpercustomer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpc.getID());
			rs = stmt.executeQuery();
			// The fetch size is only a hint to the driver and serves here as an initial capacity.
			// The list stays null if the query fails before this line.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				CustomerMinResValueAmount cmrva = new CustomerMinResValueAmount(rs.getLong(1));
				cmrva.setPrice(rs.getDouble(2));
				cmrva.setStartDate(rs.getDate(3));
				cmrva.setSystemUserID(rs.getLong(4));
				cmrva.setTimestamp(rs.getTimestamp(5));
				cmrva.setProductListPerCustomer(plpc);
				al.add(cmrva);

			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Caches the module check for the last plant code that was looked up. Repeated calls for the
	 * same plant therefore skip the settings lookup. If the lookup fails, the cache is cleared and
	 * false is returned. Unlike the other module checks, this one needs a business unit whenever
	 * plantProcess is null.
	 */
	private boolean hasPriceRatification() {
		String plantCode = plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant().getCode()
				: plantProcess.getPlant().getCode();
		if (plantCode != null && plantCode.equals(previousPlantCodeRatification)) {
			return hasPriceRatification;
		}
		try {
			hasPriceRatification = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.PRICERATIFICATION);
			previousPlantCodeRatification = plantCode;
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
			hasPriceRatification = false;
			previousPlantCodeRatification = null;
		}
		return hasPriceRatification;
	}

	public void deleteGeneralPriceDiscount(int priceType, PersistentObject genericPriceDiscount, boolean price)
			throws ServerArchipelException {
		// Selects the general price delegate by default and switches to the discount delegate when
		// price is false. Price types with no mapped delegate are skipped silently.
		IPersistenceDelegate<? extends GenericPrice> pd = getGeneralPricePDForType(priceType);
		if (!price) {
			pd = getGeneralDiscountPDForType(priceType);
		}

		if (pd != null) {
			pd.remove(genericPriceDiscount.getID());
		}
	}

	/**
	 * Maps price type codes to their general price delegates. Codes that are not listed yield
	 * null.
	 */
	private IPersistenceDelegate<? extends GenericPrice> getGeneralPricePDForType(int priceType) {
		switch (priceType) {
		case 1:
			return pdGeneralWashPrice;
		case 2:
			return pdGeneralRentPrice;
		case 3:
			return pdGeneralReplacementPrice;
		case 4:
			return pdGeneralSalesPrice;
		case 9:
			return pdGeneralInsurancePrice;
		default:
			return null;
		}
	}

	private IPersistenceDelegate getGeneralDiscountPDForType(int priceType) {
		switch (priceType) {
		case 1:
			return pdGeneralWashDiscount;
		case 2:
			return pdGeneralRentDiscount;
		default:
			return null;
		}
	}

	public GenericPrice findCustomerBudgetProtectionPrice(long customerID, long productID, long sizeDefinitionID, int priceComponent,
			Date date) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays null when no price has started by the date or when the query fails. Only the
		// latest price that has already started is returned.
		GenericPrice cp = null;
		try {
			Connection con = Transaction.getConnection();

			String sqlStatement = "select CBGP.PRICE, CBGP.STARTDATE " +
					"  from CUSTOMERBGPROTECTIONPRICE CBGP " +
					" where CBGP.CUSTOMER_ID = ? " +
					"   and CBGP.PRODUCT_ID = ? " +
					"   and CBGP.SIZEDEFINITION_ID = ? " +
					"   and CBGP.PRICECOMPONENT = ? " +
					"   and CBGP.STARTDATE <= ? " +
					" order by CBGP.STARTDATE desc";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setInt(index++, priceComponent);
			stmt.setDate(index++, date);
			rs = stmt.executeQuery();
			if (rs.next()) {
				cp = new CustomerBgProtectionPrice(-1L);
				cp.setPrice(rs.getDouble(1));
				cp.setStartDate(rs.getDate(2));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cp;
	}

	public List<GenericPrice> getAllBudgetProtectionPriceForCustomer(SelectionCriteria sc) throws ServerArchipelException {
		List<GenericPrice> prices = new ArrayList<GenericPrice>();

		// When the criteria carry no CUSTOMER_ID, -1 is used for the product list percentage
		// lookup. That same value is then added as a condition before querying the general prices,
		// so the criteria object passed in is modified.
		long customerID = -1;
		SelectionCriteria.ConditionObject co = sc.getConditionForField("CUSTOMER_ID");
		if (co != null) {
			customerID = ((Long) co.getValue()).longValue();
		}

		prices.addAll(pdCustomerBgProtectionPrice.getCollectionExtended(sc));
		prices.addAll(pdPLPCBudgetProtection.getPLPCMaterialProtectionPercentage(customerID));

		co = sc.getConditionForField("CUSTOMER_ID");
		if (co == null) {
			sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customerID), 9);
		}
		prices.addAll(pdGeneralBgProtectionPrice.getCollectionExtended(sc));

		return prices;
	}

	public boolean shouldChargeSpecialRentPrice(long customerID) {
		try {
			// A customer id of 0 or below counts as using surcharge pricing, so only the system
			// setting decides.
			boolean customerUsesSurchargePricing = customerID <= 0 || pdCustomer.getUseProdSizeSurchargePricing(customerID);
			return PriceTypeBySSChargeSpecialSize.isForRentPrice(getSSSizeSpecialChargeOptions()) && customerUsesSurchargePricing;
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
		}
		return false;
	}

	/**
	 * If customer is disabled for product/size pricing, then do not try
	 * linking size billing group with the general rent price.
	 */
	private GeneralRentPrice findGeneralRentPrice(GeneralPriceList priceList, ProductListPerCustomer plpc, java.sql.Date date,
			boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException {

		GeneralRentPrice generalRentPrice;

		// With special-size charging on, the search goes from the most specific match to the
		// least: the product size's own billing group, then the standard group, then no group at
		// all. With it off, the no-group price is tried first and the standard group second.
		if (hasChargeSpecialSize() && (plpc.getCustomer().getID() <= 0 || shouldChargeSpecialRentPrice(plpc.getCustomer().getID()))) {
			// try with size billing group
			long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), plpc
					.getSizeDefinition().getID());
			generalRentPrice = findGeneralRentPriceBySizeBillingGroup(priceList, plpc, date, orderStartDateDesc, exactMatchStartDate,
					sizeBillingGroupID);
			if (generalRentPrice != null) {
				return generalRentPrice;
			}
			// if not found, try with standard size billing group
			long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup
					.getStandardSizeBillingGroup().getID() : -1;
			// The standard group is searched only if it differs from the group already tried,
			// which avoids running the same query twice.
			if (sizeBillingGroupID != standardSizeBillingGroupID) {
				generalRentPrice = findGeneralRentPriceBySizeBillingGroup(priceList, plpc, date, orderStartDateDesc,
						exactMatchStartDate, standardSizeBillingGroupID);
				if (generalRentPrice != null) {
					return generalRentPrice;
				}
			}
			// if not found, try with NULL value
			return findGeneralRentPriceBySizeBillingGroup(priceList, plpc, date, orderStartDateDesc, exactMatchStartDate, -1);
		}
		// if charge special size functionality is not valid
		// find with null value first
		generalRentPrice = findGeneralRentPriceBySizeBillingGroup(priceList, plpc, date, orderStartDateDesc, exactMatchStartDate, -1);
		if (generalRentPrice != null) {
			return generalRentPrice;
		}
		// then try with standard size billing group
		long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup
				.getStandardSizeBillingGroup().getID() : -1;
		return findGeneralRentPriceBySizeBillingGroup(priceList, plpc, date, orderStartDateDesc, exactMatchStartDate,
				standardSizeBillingGroupID);

	}

	/**
	 * Find the general rent price for the specified pricelist where the
	 * {@link SizeBillingGroup} is also taken into account. <br>
	 *
	 * @param sizeBillingGroupID
	 *            if <code>-1</code>, no filtering with size billing group is
	 *            needed
	 */
	private GeneralRentPrice findGeneralRentPriceBySizeBillingGroup(GeneralPriceList priceDiscountList,
			ProductListPerCustomer plpc, Date date, boolean orderStartDateDesc, boolean exactMatchStartDate, long sizeBillingGroupID)
					throws ServerArchipelException {

		// rent types 2 and 4 get no general rent price
		if (plpc.getRentType(hasUnderUse()) == 2 || plpc.getRentType(hasUnderUse()) == 4) {
			return null;
		} else {
			ResultSet rs = null;
			PreparedStatement stmt = null;
			GeneralRentPrice grp = null;
			int index;
			try {
				int typeOfRent = plpc.getRentType(hasUnderUse());
				stmt = selectGeneralRentPriceBySizeBillingGroup(priceDiscountList.getID(), plpc, date, typeOfRent, orderStartDateDesc,
						exactMatchStartDate, sizeBillingGroupID);
				if (stmt == null) {
					return null;
				}
				rs = stmt.executeQuery();

				if (rs.next()) {
					index = 1;
					// Only the first row is used, so which price is picked depends on the ordering
					// chosen by orderStartDateDesc in the select.
					grp = new GeneralRentPrice(rs.getLong(index++));
					grp.setPrice(rs.getDouble(index++));
					grp.setStartDate(rs.getDate(index++));
					grp.setSystemUserID(rs.getLong(index++));
					grp.setTimestamp(rs.getTimestamp(index++));
					grp.setProduct(plpc.getProduct());
					grp.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
					grp.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
					grp.setGeneralPriceList(priceDiscountList);
					grp.setTypeOfRent(typeOfRent);
					// Group ids of 0 or below, including -1 for "no group", leave the price
					// without a size billing group.
					if (sizeBillingGroupID > 0) {
						grp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
					}
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
			} finally {
				DbUtils.close(rs, stmt);
			}
			return grp;
		}
	}
	
	/**
	 * Prepares the select of the general rent prices by size billing group, including the
	 * star size and star finishing method variants.
	 * @return the prepared statement, or null if an error occurred
	 * @throws ServerArchipelException
	 */
	private PreparedStatement selectGeneralRentPriceBySizeBillingGroup(long priceListID, ProductListPerCustomer plpc, 
			Date date, int typeOfRent, boolean orderStartDateDesc,
			boolean exactMatchStartDate, long sizeBillingGroupID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			long specialFinishingMethodID = getSpecialFinishingMethodID();
			// The star finishing method variants (3 and 4) are only added when a special finishing
			// method ID exists. The parameter binding below must follow the same condition, or the
			// placeholder count will not match.
			String sqlStatement = getSqlStatementGeneralRentPrice(1, exactMatchStartDate, sizeBillingGroupID) +
					"union all \n" + getSqlStatementGeneralRentPrice(2, exactMatchStartDate, sizeBillingGroupID) +
					(specialFinishingMethodID > 0 ?
					 "union all \n" + getSqlStatementGeneralRentPrice(3, exactMatchStartDate, sizeBillingGroupID) +
					 "union all \n" + getSqlStatementGeneralRentPrice(4, exactMatchStartDate, sizeBillingGroupID) :
					 "") + 
					" order by 8 asc, 3 " + (orderStartDateDesc ? "desc " : "asc ");
			// columns = GENERALRENTPRICE_ID, price, startdate, systemUser_id, timestamp, sizedefinition_id,
			// finishingmethod_id, query number
			stmt = con.prepareStatement(sqlStatement);
			long productID = plpc.getProduct() != null ? plpc.getProduct().getID() :
										   plpc.getDTOProduct().getID();
			long sizeDefinitionID = getSizeFromPlpcOrDto(plpc);
			long finishingMethodID = plpc.getFinishingMethod() != null ? plpc.getFinishingMethod().getID() :
				 										  			  plpc.getDTOFinMethod().getID();
			// -1 as the invoice frequency leaves that parameter unbound, matching these
			// sub-selects, which have no invoice frequency condition.
			int index = setGeneralRentPriceSqlStatementParams(stmt, 1, priceListID, productID, sizeDefinitionID, 
					finishingMethodID, typeOfRent, date, -1, sizeBillingGroupID);
			index = setGeneralRentPriceSqlStatementParams(stmt, index, priceListID, productID, getSpecialSizeStarID(), 
					finishingMethodID, typeOfRent, date, -1, sizeBillingGroupID);
			if (specialFinishingMethodID > 0) {
				index = setGeneralRentPriceSqlStatementParams(stmt, index, priceListID, productID, sizeDefinitionID, 
						specialFinishingMethodID, typeOfRent, date, -1, sizeBillingGroupID);
				index = setGeneralRentPriceSqlStatementParams(stmt, index, priceListID, productID, getSpecialSizeStarID(), 
						specialFinishingMethodID, typeOfRent, date, -1, sizeBillingGroupID);
			}
			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Callers get null after any failure and must check for it before executing.
			return null;
		}
	}
	
	/**
	 * @param index After 4 iterations: <br>
	 *  1. product +	size +	fin.met +    - 1 <br>
	 *  2. product +	*Size +	fin.met +   - 2<br>
	 *  3. product +	size +	*Fin.Met +   - 3<br>
	 *  4. product +	*Size +	*Fin.Met +   - 4<br>
	 */
	private String getSqlStatementGeneralRentPrice(int index, boolean exactMatchStartDate, 
											   long sizeBillingGroupID) {
		String sqlStatement = " select GENERALRENTPRICE_ID, \n" + 
				  "       PRICE, \n" +
				  "       STARTDATE, \n" +
	 			  "       SYSTEMUSER_ID, \n" +
				  "       TIMESTAMP, \n" +
				  "       SIZEDEFINITION_ID, \n" +
  				  "       FINISHINGMETHOD_ID, \n" +
				  index + " \n" +
				  "  from GENERALRENTPRICE GRP \n" +
				  " where GRP.GENERALPRICELIST_ID = ? \n" +
				  "   and GRP.PRODUCT_ID = ? \n" +
				  "   and GRP.SIZEDEFINITION_ID = ? \n" +
				  "   and GRP.FINISHINGMETHOD_ID = ? \n" +
				  "   and GRP.TYPEOFRENT = ? \n" +
				  "   and STARTDATE "+ (exactMatchStartDate ? "=" : "<=") +" ? \n";
		
		// A size billing group ID of zero or less means prices without a group; the binding method
		// skips the ID under the same condition, so both must stay in step.
		if (sizeBillingGroupID > 0) {
			sqlStatement += " and GRP.SIZEBILLINGGROUP_ID = ?\n";
		} else {
			sqlStatement += " and GRP.SIZEBILLINGGROUP_ID is null\n";
		}
		
		return sqlStatement;
	}
	
	/*
	 * Tries exact match, star size, star finishing method and star size + star finishing method in this order
	 * and returns the first non-empty result.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<GeneralRentPrice> findGeneralChangesPerWeekRentPricesBySizeBillingGroupForPLPC(GeneralPriceList priceList, ProductListPerCustomer plpc, Date date, 
			int priority, int customerInvoiceFrequency, long sizeBillingGroupID) throws ServerArchipelException {
		// Each step runs only if the one before it found nothing, so a more specific price always
		// hides a less specific one.
		ArrayList<GeneralRentPrice> result = findGeneralChangesPerWeekRentPricesExactMatch(priceList, plpc, date,
				priority, customerInvoiceFrequency, sizeBillingGroupID);
		if (!result.isEmpty()) {
			return result;
		}
		result = findGeneralChangesPerWeekRentPricesSizeStar(priceList, plpc, date,
				priority, customerInvoiceFrequency, sizeBillingGroupID);
		if (!result.isEmpty()) {
			return result;
		}
		result = findGeneralChangesPerWeekRentPricesFinishingMethodStar(priceList, plpc, date,
				priority, customerInvoiceFrequency, sizeBillingGroupID);
		if (!result.isEmpty()) {
			return result;
		}
		result = findGeneralChangesPerWeekRentPricesNotExactMatch(priceList, plpc, date,
				priority, customerInvoiceFrequency, sizeBillingGroupID);

		return result;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<GeneralRentPrice> findGeneralChangesPerWeekRentPricesExactMatch(GeneralPriceList priceList, ProductListPerCustomer plpc, Date date, 
			int priority, int customerInvoiceFrequency, long sizeBillingGroupID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GeneralRentPrice> result = new ArrayList<GeneralRentPrice>();
		try {
			// irregular prices (changes per week = -1) are only included when prices are set per change
			// for a changes-per-week billing
			boolean definedChangesPerWeek = (!isSetPricePerChange() || plpc.getBillingMethod() != 1 || 
											!plpc.isChangesPerWeek());
			String sqlStatement = getSqlStatementGeneralChangesPerWeekRentPrice(definedChangesPerWeek, 
					customerInvoiceFrequency, sizeBillingGroupID);
			// columns = GENERALRENTPRICE_ID, price, changes_per_week, maxinventory, date, systemUser_id, timestamp,
			// typeofrent, invoicefrequencynumber
			stmt = con.prepareStatement(sqlStatement);
			// The exact match requires the product, size definition and finishing method objects
			// on plpc. Unlike the union select above, there is no fallback to the DTO variants
			// here.
			setGeneralRentPriceSqlStatementParams(stmt, 1, priceList.getID(), plpc.getProduct().getID(), 
					plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), 
					plpc.getRentType(hasUnderUse()), date, customerInvoiceFrequency, sizeBillingGroupID);
			rs = stmt.executeQuery();
			// After an exception the handler is called and an empty list is returned, so the
			// caller moves on to the next fallback.
			result = processFromResultSetGeneralRentPrices(priceList, plpc, priority, rs, sizeBillingGroupID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/** 
	 * Finds the prices defined for the product with star size and the given finishing method.
	 * @param priceList
	 * @param plpc
	 * @param date
	 * @param priority
	 * @param customerInvoiceFrequency
	 * @param sizeBillingGroupID
	 * @return the found prices, empty if none
	 * @throws ServerArchipelException
	 */
	private ArrayList<GeneralRentPrice> findGeneralChangesPerWeekRentPricesSizeStar(GeneralPriceList priceList, ProductListPerCustomer plpc, Date date, 
			int priority, int customerInvoiceFrequency, long sizeBillingGroupID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GeneralRentPrice> result = new ArrayList<GeneralRentPrice>();
		try {
			// irregular prices (changes per week = -1) are only included when prices are set per change
			// for a changes-per-week billing
			boolean definedChangesPerWeek = (!isSetPricePerChange() || plpc.getBillingMethod() != 1 || 
											!plpc.isChangesPerWeek());
			String sqlStatement = getSqlStatementGeneralChangesPerWeekRentPrice(definedChangesPerWeek, 
					customerInvoiceFrequency, sizeBillingGroupID);
			// columns = GENERALRENTPRICE_ID, price, changes_per_week, maxinventory, date, systemUser_id, timestamp,
			// typeofrent, invoicefrequencynumber
			stmt = con.prepareStatement(sqlStatement);
			setGeneralRentPriceSqlStatementParams(stmt, 1, priceList.getID(), plpc.getProduct().getID(), 
					getSpecialSizeStarID(), plpc.getFinishingMethod().getID(), 
					plpc.getRentType(hasUnderUse()), date, customerInvoiceFrequency, sizeBillingGroupID);
			rs = stmt.executeQuery();
			result = processFromResultSetGeneralRentPrices(priceList, plpc, priority, rs, sizeBillingGroupID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private ArrayList<GeneralRentPrice> findGeneralChangesPerWeekRentPricesFinishingMethodStar(GeneralPriceList priceList, ProductListPerCustomer plpc, Date date, int priority, 
			int customerInvoiceFrequency, long sizeBillingGroupID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GeneralRentPrice> result = new ArrayList<GeneralRentPrice>();
		try {
		// irregular prices (changes per week = -1) are only included when prices are set per change
		// for a changes-per-week billing
		boolean definedChangesPerWeek = (!isSetPricePerChange() || plpc.getBillingMethod() != 1 || 
										!plpc.isChangesPerWeek());
		String sqlStatement = getSqlStatementGeneralChangesPerWeekRentPrice(definedChangesPerWeek, 
				customerInvoiceFrequency, sizeBillingGroupID);
		// columns = GENERALRENTPRICE_ID, price, changes_per_week, maxinventory, date, systemUser_id, timestamp,
		// typeofrent, invoicefrequencynumber
		stmt = con.prepareStatement(sqlStatement);
		setGeneralRentPriceSqlStatementParams(stmt, 1, priceList.getID(), plpc.getProduct().getID(), 
				plpc.getSizeDefinition().getID(), getSpecialFinishingMethodID(), 
				plpc.getRentType(hasUnderUse()), date, customerInvoiceFrequency, sizeBillingGroupID);
		rs = stmt.executeQuery();
		result = processFromResultSetGeneralRentPrices(priceList, plpc, priority, rs, sizeBillingGroupID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	private ArrayList<GeneralRentPrice> findGeneralChangesPerWeekRentPricesNotExactMatch(GeneralPriceList priceList, ProductListPerCustomer plpc, Date date, int priority, int customerInvoiceFrequency, long sizeBillingGroupID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GeneralRentPrice> result = new ArrayList<GeneralRentPrice>();
		try {
		// irregular prices (changes per week = -1) are only included when prices are set per change
		// for a changes-per-week billing
		boolean definedChangesPerWeek = (!isSetPricePerChange() || plpc.getBillingMethod() != 1 || 
										!plpc.isChangesPerWeek());
		String sqlStatement = getSqlStatementGeneralChangesPerWeekRentPrice(definedChangesPerWeek, 
				customerInvoiceFrequency, sizeBillingGroupID);
		// columns = GENERALRENTPRICE_ID, price, changes_per_week, maxinventory, date, systemUser_id, timestamp,
		// typeofrent, invoicefrequencynumber
		stmt = con.prepareStatement(sqlStatement);
		setGeneralRentPriceSqlStatementParams(stmt, 1, priceList.getID(), plpc.getProduct().getID(), 
				getSpecialSizeStarID(), getSpecialFinishingMethodID(), 
				plpc.getRentType(hasUnderUse()), date, customerInvoiceFrequency, sizeBillingGroupID);
		rs = stmt.executeQuery();
		result = processFromResultSetGeneralRentPrices(priceList, plpc, priority, rs, sizeBillingGroupID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	private String getSqlStatementGeneralChangesPerWeekRentPrice(boolean definedChangesPerWeek, int customerInvoiceFrequency, 
			   long sizeBillingGroupID) {
		return "select GENERALRENTPRICE_ID, \n" + 
		     "       PRICE, \n" +
		     "       CHANGESPERWEEK, \n" +
			 "       MAXINVENTORY, \n" +
		     "       STARTDATE, \n" +
		     "       SYSTEMUSER_ID, \n" +
		     "       TIMESTAMP, \n" +
		     "\t\t\t\tTYPEOFRENT, \n" +
		     "\t\t\t\tINVOICEFREQUENCYNUMBER\n" +
		     "  from GENERALRENTPRICE \n" +
		     " where GENERALPRICELIST_ID = ? \n" +
		     "   and PRODUCT_ID = ? \n" +
		     "   and SIZEDEFINITION_ID = ? \n" +
		     "   and FINISHINGMETHOD_ID = ? \n" +
		     "   and TYPEOFRENT = ? \n" +
		     "   and STARTDATE <= ? \n" +
		     // if the invoice frequency number is larger than zero, it is considered, otherwise
		     // it is ignored.
		     (customerInvoiceFrequency > 0 ? "  and INVOICEFREQUENCYNUMBER = ? " : " ") +
		     (sizeBillingGroupID > 0 ? " and SIZEBILLINGGROUP_ID = ? \n"  :
		    	                       " and SIZEBILLINGGROUP_ID is null\n") +
		     // prices with irregular changes per week (-1) are excluded when definedChangesPerWeek is set
		     (definedChangesPerWeek ? " and CHANGESPERWEEK <> -1 " : "") +
		     " order by STARTDATE desc \n";
	}
	
	/**
	 * 
	 * @param stmt
	 * @param index from where the statement should set the data (prior to invoking this method, it is assumed that the index points
	 * to the first value that should be set).
	 * @param priceListID
	 * @param productID
	 * @param sizeDefinitionID
	 * @param finishingMethodID
	 * @param typeOfRent
	 * @param date
	 * @param customerInvoiceFrequency only set if larger than zero
	 * @param sizeBillingGroupID only set if larger than zero
	 * @return an int, which is the next index to be used in the SqlStatement
	 * @throws SQLException
	 */
	private int setGeneralRentPriceSqlStatementParams(PreparedStatement stmt, int index, 
			  long priceListID, long productID, long sizeDefinitionID,
			  long finishingMethodID, int typeOfRent,
			  Date date, int customerInvoiceFrequency,
			  long sizeBillingGroupID) throws SQLException {
		// The binding order must follow the placeholder order of the select builders: the six
		// fixed values, then the optional invoice frequency, then the optional size billing group.
		stmt.setLong(index++, priceListID);
		stmt.setLong(index++, productID);
		stmt.setLong(index++, sizeDefinitionID);
		stmt.setLong(index++, finishingMethodID);
		stmt.setInt(index++, typeOfRent);
		stmt.setDate(index++, date);
		if (customerInvoiceFrequency > 0) {
			stmt.setInt(index++, customerInvoiceFrequency);
		}
		if (sizeBillingGroupID > 0) {
			stmt.setLong(index++, sizeBillingGroupID);
		}
		return index;
	}
	
	/**
	 * 
	 * @param stmt
	 * @param index
	 * @param parameterObject holds the price list, product, size definition, finishing method, type of rent,
	 * date, size billing group and number of changes
	 * @return An int, which is the next index to be used for the Prepared Statement (prior to the Invokation of this method, it
	 * is assumed that the index points to the value from wich the statement has to pick up the statement (the first
	 * value that is set).
	 * @throws SQLException
	 */
	private int setGeneralChangePerWeekRentPriceSqlStatementParams(PreparedStatement stmt, int index, 
			DTOGeneralChangesPerWeekRentPriceBySizeBillingGroupParameter parameterObject) throws SQLException {
		// The invoice frequency is passed as -1 so it is never bound here; the number of changes
		// then takes the placeholder right after the size billing group, matching the
		// CHANGESPERWEEK condition that follows it in each sub-select.
		int newIndex = setGeneralRentPriceSqlStatementParams(stmt, index, parameterObject.getPriceList().getID(),
				parameterObject.getProductID(), parameterObject.getSizeDefinitionID(), parameterObject.getFinishingMethodID(),
				parameterObject.getTypeOfRent(), parameterObject.getDate(), -1, parameterObject.getSizeBillingGroupID());
		stmt.setInt(newIndex++, parameterObject.getNoOfChanges());
		return newIndex;
	}
	
	@SuppressWarnings("unchecked")
	private ArrayList<GeneralRentPrice> processFromResultSetGeneralRentPrices(GeneralPriceList priceList, ProductListPerCustomer plpc, int priority, 
																 ResultSet rs, long sizeBillingGroupID) throws Exception {
		ArrayList<GeneralRentPrice> rentPrices = new ArrayList<GeneralRentPrice>();
		while (rs.next()) {
			int index = 1;
			GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(index++));
			grp.setPrice(rs.getDouble(index++));
			grp.setChangesPerWeek(rs.getInt(index++));
			grp.setMaxInventory(rs.getInt(index++));
			grp.setStartDate(rs.getDate(index++));
			grp.setProduct(plpc.getProduct());
			grp.setSizeDefinition(plpc.getSizeDefinition());
			grp.setFinishingMethod(plpc.getFinishingMethod());
			grp.setGeneralPriceList(priceList);
			grp.setSystemUserID(rs.getLong(index++));
			grp.setTimestamp(rs.getTimestamp(index++));
			grp.setTypeOfRent(rs.getInt(index++));
			grp.setInvoiceFrequencyNumber(rs.getInt(index));
			if (sizeBillingGroupID > 0) {
				setGRPSizeBillingGroup(sizeBillingGroupID, grp);
			}
			// A row is only added if no equal changes-per-week price is already in the list. With
			// rows ordered by start date descending, the newest price per changes per week wins.
			if (!isChangesPerWeekPriceFound(grp, rentPrices, false)) {
				grp.setPriority(priority);
				rentPrices.add(grp);
			}
		}
		return rentPrices;
	}
	
	/**
	 * Loads the group details for each row, which means one extra lookup per result row.
	 */
	private void setGRPSizeBillingGroup(long sizeBillingGroupID, GeneralRentPrice grp) throws ServerArchipelException {
		grp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
		pdSizeBillingGroup.loadInfo(grp.getSizeBillingGroup());
	}
	
	private GeneralRentPrice findGeneralChangesPerWeekRentPriceBySizeBillingGroup(
			DTOGeneralChangesPerWeekRentPriceBySizeBillingGroupParameter parameterObject) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		GeneralRentPrice price = null;
		GeneralRentPrice firstFoundPrice = null;
		
		try {
			String sqlStatement = getSqlStatementGeneralChargesPerWeekRentPrice(parameterObject.isFindBestFitPriceForGivenNoOfChanges(),
					parameterObject.isUseSysSettingSetPricePerChange(), 1, parameterObject.getSizeBillingGroupID())//specific size + specific fin. method
					+ "union all \n" +
					getSqlStatementGeneralChargesPerWeekRentPrice(parameterObject.isFindBestFitPriceForGivenNoOfChanges(),
							parameterObject.isUseSysSettingSetPricePerChange(), 2, parameterObject.getSizeBillingGroupID())//star size + specific fin. method
					+ "union all \n" +
					getSqlStatementGeneralChargesPerWeekRentPrice(parameterObject.isFindBestFitPriceForGivenNoOfChanges(),
							parameterObject.isUseSysSettingSetPricePerChange(), 3, parameterObject.getSizeBillingGroupID())//specific size + star fin. method
					+ "union all \n" +
					getSqlStatementGeneralChargesPerWeekRentPrice(parameterObject.isFindBestFitPriceForGivenNoOfChanges(),
							parameterObject.isUseSysSettingSetPricePerChange(), 4, parameterObject.getSizeBillingGroupID());//star size + star fin. method
			if (!parameterObject.isFindBestFitPriceForGivenNoOfChanges()) {
				// Column 7 is the query number, so the more specific variants sort first; column 3
				// is the start date and column 6 the changes per week.
				sqlStatement += " order by 7 asc, 3 " + (parameterObject.isOrderStartDateDesc() ? "desc " : "asc ") +
				(parameterObject.isUseSysSettingSetPricePerChange() ? ", 6 desc" : "");
			} else {
				// Best fit orders by query number, then changes per week descending, so the
				// highest CHANGESPERWEEK not above the requested number comes first within each
				// variant.
				sqlStatement += "order by 7 asc, 6 desc,  3 " + (parameterObject.isOrderStartDateDesc() ? "desc " : "asc ");
			}
			// columns = 
			// GENERALRENTPRICE_ID,
			// price,
			// start_date,
			// systemUser_id,
			// timestamp,
			// changes_per_week,
			// query number
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// if the boolean parameter orderStartDateDesc is false, theoretically there cannot
			// be another record with exactly the same start date (because the start date is part
			// of the pk)
			long sizeDefinitionID = parameterObject.getSizeDefinitionID();
			// When the start date is neither ordered descending nor matched exactly, the date is
			// cleared to null, so STARTDATE <= ? compares against null and the sub-selects return
			// no rows.
			parameterObject.setDate(parameterObject.isOrderStartDateDesc() || 
	                				       parameterObject.isExactMatchStartDate() ? 
	                				       parameterObject.getDate() : null);
			// The parameter object is mutated between the four bindings; the order must match the
			// four sub-selects (1 specific/specific, 2 star size, 3 star finishing method, 4 both
			// star), and the size definition is restored before the third binding.
			index = setGeneralChangePerWeekRentPriceSqlStatementParams(
					stmt, index, parameterObject);//by product + specific size + specific fin. method
			parameterObject.setSizeDefinitionID(getSpecialSizeStarID());
			index = setGeneralChangePerWeekRentPriceSqlStatementParams(
					stmt, index, parameterObject);// by product + star size + specific fin. method
			// Restores the real size definition before binding the third sub-select. The object is
			// left holding the star size and star finishing method when the query runs.
			parameterObject.setSizeDefinitionID(sizeDefinitionID);
			parameterObject.setFinishingMethodID(getSpecialFinishingMethodID());
			index = setGeneralChangePerWeekRentPriceSqlStatementParams(
					stmt, index, parameterObject);//by product + specific size + star fin. method
			parameterObject.setSizeDefinitionID(getSpecialSizeStarID());
			index = setGeneralChangePerWeekRentPriceSqlStatementParams(
					stmt, index, parameterObject);//by product + star size + star fin. method
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(index++));//generalRentPrice_id
				grp.setPrice(rs.getDouble(index++));									 //price	
				grp.setStartDate(rs.getDate(index++));									 //start date
				grp.setProduct(new Product(parameterObject.getProductID()));
				// The size definition and finishing method come from the parameter object after
				// the bindings, so every row gets the star size and star finishing method IDs,
				// whichever sub-select it came from.
				grp.setSizeDefinition(new SizeDefinition(parameterObject.getSizeDefinitionID()));
				grp.setFinishingMethod(new FinishingMethod(parameterObject.getFinishingMethodID()));
				grp.setGeneralPriceList(parameterObject.getPriceList());
				grp.setSystemUserID(rs.getLong(index++));
				grp.setTimestamp(rs.getTimestamp(index++));
				grp.setChangesPerWeek(rs.getInt(index++));
				if (parameterObject.getSizeBillingGroupID() > 0) {
					grp.setSizeBillingGroup(new SizeBillingGroup(parameterObject.getSizeBillingGroupID()));
				}
				// The first row in sort order is kept as the fallback when no row has the
				// requested number of changes or -1.
				if (firstFoundPrice == null) {
					firstFoundPrice = grp;
					if (!parameterObject.isFindBestFitPriceForGivenNoOfChanges() &&
							parameterObject.isUseSysSettingSetPricePerChange()) {
						// the first record found is used
						break;
					}
				}
				// A price defined for -1 changes per week counts as a match for any requested
				// number of changes.
				if (parameterObject.getNoOfChanges() == grp.getChangesPerWeek() ||
					grp.getChangesPerWeek() == -1) {
					price = grp;
					break;
				}
			}
			if (price == null) {
				price = firstFoundPrice;
			}
			return price;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after an exception was handled.
		return null;
	}
	
	private String getSqlStatementGeneralChargesPerWeekRentPrice(boolean findBestFitPriceForGivenNoOfChanges, 
									 boolean useSysSettingSetPricePerChange, int index, long sizeBillingGroupID) {
		String sqlStatement = "select GENERALRENTPRICE_ID, \n" +
				"       PRICE, \n" +
				"       STARTDATE, \n" +
				"       SYSTEMUSER_ID, \n" +
				"       TIMESTAMP, \n" +
				"       CHANGESPERWEEK, \n" +
				index + " \n" +
				"  from GENERALRENTPRICE \n" +
				" where GENERALPRICELIST_ID = ? \n" +
				"   and PRODUCT_ID = ? \n" +
				"   and SIZEDEFINITION_ID = ? \n" +
				"   and FINISHINGMETHOD_ID = ? \n" +
				"   and TYPEOFRENT = ? \n" +
				"   and STARTDATE <= ? \n" +
				(sizeBillingGroupID > 0 ? " and SIZEBILLINGGROUP_ID = ? \n" : " and SIZEBILLINGGROUP_ID is null\n");
		if (!findBestFitPriceForGivenNoOfChanges) {
			// prices defined with -1 also match
			if (useSysSettingSetPricePerChange) {
				// With the system setting for prices per change, a -1 price is accepted next to
				// the exact number of changes.
				sqlStatement += "   and (CHANGESPERWEEK = ? or CHANGESPERWEEK = -1)\n";
			} else {
				sqlStatement += "   and CHANGESPERWEEK = ?\n";
			}
		} else {
			// For best fit, every price up to the requested number of changes is returned, and the
			// ordering picks the nearest one.
			sqlStatement += "   and CHANGESPERWEEK <= ?\n";
		}
		return sqlStatement;
	}

   /**
    * The method is used to find the rent special size prices for the
    * ProductListPerCustomer object passed.In case that the object already has
    * a price with the same or a better priority, that price is kept.
    * 
    * @param priceLists
    *           ArrayList collection of PriceListPerCustomer.
    * @param plpc
    *           the ProductListPerCustomer object to find the price for.
    * @throws ServerArchipelException .
    */
   public void fillRentSpecialSizePrices(ArrayList priceLists,
         ProductListPerCustomer plpc, Date date, boolean exactMatchPLPC) throws ServerArchipelException {
      if (priceLists == null || priceLists.isEmpty()) return;
      if (!shouldChargeSpecialRentPrice(plpc.getCustomer().getID())) return;

      SelectionCriteria sc = new SelectionCriteria();
      // Only billing groups whose STANDARD column is "N" are used, so rent prices for the standard
      // group are never placed in slots 200 to 203.
      sc.addCondition("STANDARD", 1, "N", 9);
      List<SizeBillingGroup> specialSizeBillingGroupList = 
         pdSizeBillingGroup.getCollection(sc);
      if (specialSizeBillingGroupList == null || specialSizeBillingGroupList.isEmpty()) return;

      PriceListPerCustomer priceListPerCustomer = null;
      for (Iterator it = priceLists.iterator(); it.hasNext();) {
         int noSizeBillingGroup = 1;
         priceListPerCustomer = (PriceListPerCustomer) it.next();
         for (SizeBillingGroup sizeBillingGroup: specialSizeBillingGroupList) {
            GenericPrice o = null;
            // PERSONALIZED PRICE LIST
            if (priceListPerCustomer.getGeneralPriceList() == null) {
               if (plpc.getBillingMethod() == 1 &&
                     plpc.isChangesPerWeek()) {
                  double calculatedPrice = getCustomerChangesPerWeekRentPricesBySizeBillingGroup(
                        plpc.getID(), date, sizeBillingGroup.getID());
                  // A result of -1 means several changes per week prices matched and is stored as
                  // a GenericPriceMultiple; 0 means no price, and any other negative value also
                  // leaves no price.
                  if (calculatedPrice == -1)  o = new GenericPriceMultiple();
                  if (calculatedPrice == 0) o = null;
                  if (calculatedPrice > 0) {
                     o = new GenericPrice();
                     o.setPrice(calculatedPrice);
                  }
               } else {
                  o = findCustomerRentPriceBySizeBillingGroup(plpc, date, true, true, false, 
                        sizeBillingGroup.getID());
               }
            }
            // GENERAL PRICELIST
            else {
               if (plpc.getBillingMethod() == 1 &&
                     plpc.isChangesPerWeek()) {
                  o = calculateGeneralRentChangesPerWeekPriceBySizeBillingGroup(
                        plpc, date, priceListPerCustomer, sizeBillingGroup, o);
               } else { 
                  o = findGeneralRentPriceBySizeBillingGroup(
                        priceListPerCustomer.getGeneralPriceList(), plpc, 
                        date, true, false, sizeBillingGroup.getID());
               }
            }
            if (o != null) {
               o.setPriority(priceListPerCustomer.getPriority());
               // noSizeBillingGroup counts groups in list order and maps the first four to current
               // price slots 200 to 203; a fifth or later group is dropped. The same slot may be
               // written by several price lists, and the lower priority number wins.
               switch (noSizeBillingGroup) {
               case 1:
                  GenericPrice currentPrice = 
                     plpc.getCurrentPrice(200);
                  // A price already stored with an equal or lower priority number is kept, so on a
                  // tie the earlier price list wins.
                  if (currentPrice != null && 
                        currentPrice.getPriority() <= o.getPriority()) break;
                  plpc.setCurrentPrice(200, o);
                  break;
               case 2:
                  GenericPrice currentPrice1 = 
                     plpc.getCurrentPrice(201);
                  if (currentPrice1 != null && 
                        currentPrice1.getPriority() <= o.getPriority()) break;
                  plpc.setCurrentPrice(201, o);
                  break;
               case 3:
                  GenericPrice currentPrice2 = 
                     plpc.getCurrentPrice(202);
                  if (currentPrice2 != null && 
                        currentPrice2.getPriority() <= o.getPriority()) break;
                  plpc.setCurrentPrice(202, o);
                  break;
               case 4:
                  GenericPrice currentPrice3 = 
                     plpc.getCurrentPrice(203);
                  if (currentPrice3 != null && 
                        currentPrice3.getPriority() <= o.getPriority()) break;
                  plpc.setCurrentPrice(203, o);
                  break;
               default:
                  break;
               }
            }
            // In the rent loop the counter moves on for every group, even one that found no price,
            // so a group always keeps the same slot.
            noSizeBillingGroup ++;
         }
      }
   }   

   protected GenericPrice calculateGeneralRentChangesPerWeekPriceBySizeBillingGroup(
         ProductListPerCustomer plpc, Date date,
         PriceListPerCustomer priceListPerCustomer, SizeBillingGroup sizeBillingGroup,
         GenericPrice price) throws ServerArchipelException {
      ArrayList changesPerWeekPrices = findGeneralChangesPerWeekRentPricesBySizeBillingGroupForPLPC(
            priceListPerCustomer.getGeneralPriceList(), plpc, date, 
            priceListPerCustomer.getPriority(), -1, sizeBillingGroup.getID());
      // Several matching prices yield a GenericPriceMultiple, one yields that price, and none
      // returns the price passed in unchanged.
      if (changesPerWeekPrices.size() > 1)  price = new GenericPriceMultiple();
      if (changesPerWeekPrices.size() == 1) price = (GenericPrice) changesPerWeekPrices.get(0);
      return price;
   }

   /**
    * Method used to find the sales special size prices for the
    * ProductListPerCustomer object passed.In case that the object already has
    * a price with the same or a better priority, that price is kept.
    * 
    * @param priceLists
    *           ArrayList collection of PriceListPerCustomer.
    * @param plpc
    *           the ProductListPerCustomer object to find the price for.
    * @throws ServerArchipelException .
    */
   public void fillSalesSpecialSizePrices(ArrayList priceLists,
         ProductListPerCustomer plpc, Date date)
         throws ServerArchipelException {
      if (priceLists == null || priceLists.isEmpty()) return;
      if (!shouldChargeSpecialSalesPrice(plpc.getCustomer().getID())) return;

      List<SizeBillingGroup> specialSizeBillingGroupList = 
         pdSizeBillingGroup.getNonStandardSpecialSizeBillingGroupsForProduct(
               plpc.getProduct().getID());
      if (specialSizeBillingGroupList == null || specialSizeBillingGroupList.isEmpty()) return;      

      for (Iterator it = priceLists.iterator(); it.hasNext();) {
         int noSizeBillingGroup = 1;
         PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer) it.next();
         for (SizeBillingGroup sizeBillingGroup: specialSizeBillingGroupList) {
            GenericPrice price = null;
            // PERSONALIZED PRICE LIST
            if (priceListPerCustomer.getGeneralPriceList() == null) {
               price = findCustomerReplacementSalesPriceBySizeBillingGroup(
                     plpc, date, false, false, true, sizeBillingGroup.getID());
            }
            // GENERAL PRICELIST
            else {
               price = findSpecificGeneralReplacementSalesPriceForSizeBillingGroup(
                     priceListPerCustomer.getGeneralPriceList(), plpc, date, false,
                     sizeBillingGroup.getID());
            }
            if (price != null) {
               price.setPriority(priceListPerCustomer.getPriority());
               switch (noSizeBillingGroup) {
               case 1:
                  GenericPrice currentPrice1 = 
                     plpc.getCurrentPrice(204);
                  if (currentPrice1 != null && 
                        currentPrice1.getPriority() <= price.getPriority()) break;
                  plpc.setCurrentPrice(204, price);
                  break;
               case 2:
                  GenericPrice currentPrice2 = 
                     plpc.getCurrentPrice(205);
                  if (currentPrice2 != null && 
                        currentPrice2.getPriority() <= price.getPriority()) break;
                  plpc.setCurrentPrice(205, price);
                  break;               
               case 3:
                  GenericPrice currentPrice3 = 
                     plpc.getCurrentPrice(206);
                  if (currentPrice3 != null && 
                        currentPrice3.getPriority() <= price.getPriority()) break;
                  plpc.setCurrentPrice(206, price);
                  break;
               case 4:
                  GenericPrice currentPrice4 = 
                     plpc.getCurrentPrice(207);
                  if (currentPrice4 != null && 
                        currentPrice4.getPriority() <= price.getPriority()) break;
                  plpc.setCurrentPrice(207, price);
                  break;
               default:
                  break;
               }
               // Here the counter only moves on when a price was found, so the slot a group fills
               // depends on how many earlier groups had a price.
               noSizeBillingGroup ++;
            }
         }
      }
   }

   /**
    * The method is used to find the replacement special size prices for the ProductListPerCustomer 
    * object passed.In case that the object already has a price with the same or a better 
    * priority, that price is kept.
    * 
    * @param priceLists ArrayList collection of PriceListPerCustomer.
    * @param plpc the ProductListPerCustomer object to find the price for.
    * @throws ServerArchipelException .
    */
   public void fillReplacementSpecialSizePrices(ArrayList priceLists,
         ProductListPerCustomer plpc, Date date)
         throws ServerArchipelException {
      if (priceLists == null || priceLists.isEmpty()) return;
      if (!shouldChargeSpecialReplacementPrice(plpc.getCustomer().getID())) return;      

      List<SizeBillingGroup> specialSizeBillingGroupList = 
         pdSizeBillingGroup.getNonStandardSpecialSizeBillingGroupsForProduct(
               plpc.getProduct().getID());
      if (specialSizeBillingGroupList == null || specialSizeBillingGroupList.isEmpty()) return;      

      for (Iterator it = priceLists.iterator(); it.hasNext();) {
         int noSizeBillingGroup = 1;
         PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer) it.next();
         for (SizeBillingGroup sizeBillingGroup: specialSizeBillingGroupList) {
            GenericPrice price = null;
            // PERSONALIZED PRICE LIST
            if (priceListPerCustomer.getGeneralPriceList() == null) {
               price = findCustomerReplacementSalesPriceBySizeBillingGroup(
                     plpc, date, true, false, true, sizeBillingGroup.getID());
            }
            // GENERAL PRICELIST
            else {
               price = findSpecificGeneralReplacementSalesPriceForSizeBillingGroup(
                     priceListPerCustomer.getGeneralPriceList(), plpc, date, true,
                     sizeBillingGroup.getID());
            }
            if (price != null) {
               price.setPriority(priceListPerCustomer.getPriority());
               switch (noSizeBillingGroup) {
               case 1:
                  GenericPrice currentPrice1 = 
                     plpc.getCurrentPrice(208);
                  if (currentPrice1 != null && 
                        currentPrice1.getPriority() <= price.getPriority()) break;
                  plpc.setCurrentPrice(208, price);
                  break;
               case 2:
                  GenericPrice currentPrice2 = 
                     plpc.getCurrentPrice(209);
                  if (currentPrice2 != null && 
                        currentPrice2.getPriority() <= price.getPriority()) break;
                  plpc.setCurrentPrice(209, price);
                  break;               
               case 3:
                  GenericPrice currentPrice3 = 
                     plpc.getCurrentPrice(210);
                  if (currentPrice3 != null && 
                        currentPrice3.getPriority() <= price.getPriority()) break;
                  plpc.setCurrentPrice(210, price);
                  break;
               case 4:
                  GenericPrice currentPrice4 = 
                     plpc.getCurrentPrice(211);
                  if (currentPrice4 != null && 
                        currentPrice4.getPriority() <= price.getPriority()) break;
                  plpc.setCurrentPrice(211, price);
                  break;
               default:
                  break;
               }
               // As in the sales method, a group with no price does not use up a slot, so the
               // slots 208 to 211 are filled in order of the groups that had one.
               noSizeBillingGroup ++;
            }
         }
      }
   }

   public boolean shouldChargeSpecialSalesPrice(long customerID) {
      try {
         // A customer id of zero or below skips the customer lookup and counts as using surcharge
         // pricing, so the result then depends only on the special charge options.
         boolean customerUsesSurchargePricing = customerID <= 0 ||
            pdCustomer.getUseProdSizeSurchargePricing(customerID);
         return PriceTypeBySSChargeSpecialSize.isForSalesPrice(
               getSSSizeSpecialChargeOptions()) && customerUsesSurchargePricing;
      } catch (Exception ex) {
         ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
         return false;
      }
   }

   public boolean shouldChargeSpecialReplacementPrice(long customerID) {
      try {
         boolean customerUsesSurchargePricing = customerID <= 0 ||
            pdCustomer.getUseProdSizeSurchargePricing(customerID);
         return PriceTypeBySSChargeSpecialSize.isForReplacementPrice(
               getSSSizeSpecialChargeOptions()) && customerUsesSurchargePricing;
      } catch (Exception ex) {
         ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
         return false;
      }
   }

   /**
    * Finds the customerRentPrice object for the ProductListPerCustomer passed,
    * with the type of rent of the ProductListPerCustomer object.
    * 
    * @param plpc
    *           ProductListPerCustomer object to find a CustomerRentPrice
    *           object for.
    * @param date
    *           when the price should be searched.
    * @param exactMatchPLPC true - if the ProductListPerCustomer_ID should be used in the search of the prices
    * @return CustomerRentPrice that matches the ProductListPerCustomer passed.
    * @throws ServerArchipelException 
    */
   private CustomerRentPrice findCustomerRentPrice(ProductListPerCustomer plpc,
         Date date, boolean exactMatchPLPC, boolean orderStartDateDesc,
         boolean exactMatchStartDate) throws ServerArchipelException {
      CustomerRentPrice customerRentPrice = null;
      
      // With special size charging on, the search goes from the product size's own billing group,
      // to the standard group, to prices without a group, keeping the caller's ordering and start
      // date options at each step.
      if (hasChargeSpecialSize() && shouldChargeSpecialRentPrice(plpc.getCustomerID())) {
         long sizeBillingGroupID = 
            pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), 
                  plpc.getSizeDefinition().getID());
         
         customerRentPrice = findCustomerRentPriceBySizeBillingGroup(plpc, date,
                  exactMatchPLPC, orderStartDateDesc, exactMatchStartDate, sizeBillingGroupID);
         if (customerRentPrice != null) return customerRentPrice;

         long standardSizeBillingGroupID = 
            pdSizeBillingGroup.getStandardSizeBillingGroup() != null? 
                  pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
         // The standard group search is skipped when the product size already belongs to the
         // standard group, since it would repeat the query just run.
         if (sizeBillingGroupID != standardSizeBillingGroupID) {
            customerRentPrice = findCustomerRentPriceBySizeBillingGroup(plpc, date,
                  exactMatchPLPC, orderStartDateDesc, exactMatchStartDate, standardSizeBillingGroupID);
            if (customerRentPrice != null) return customerRentPrice;
         }
         
         return findCustomerRentPriceBySizeBillingGroup(plpc, date,
               exactMatchPLPC, orderStartDateDesc, exactMatchStartDate, -1);
      } else {
         // Without special size charging, prices without a group are tried first and the standard
         // group second, always with newest start date first and a start date on or before the
         // date given.
         customerRentPrice = findCustomerRentPriceBySizeBillingGroup(plpc, date,
               exactMatchPLPC, true, false, -1);
         if (customerRentPrice == null) {
            long standardSizeBillingGroupID = 
               pdSizeBillingGroup.getStandardSizeBillingGroup() != null? 
                     pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
            customerRentPrice = findCustomerRentPriceBySizeBillingGroup(plpc, date,
                  exactMatchPLPC, true, false, standardSizeBillingGroupID);
         }
            
         return customerRentPrice;
      }
   }

   /**
    * Finds the customerRentPrice object for the ProductListPerCustomer passed,
    * with the type of rent of the ProductListPerCustomer object.
    * 
    * @param plpc
    *           ProductListPerCustomer object to find a CustomerRentPrice
    *           object for.
    * @param date
    *           date when to search the price for.
    * @param exactMatchPLPC if the ProductListPerCustomer_ID should be used in the matching of the prices.
    * @param sizeBillingGroupID the size billing group of the price, or -1 for prices without one.
    * @return CustomerRentPrice that matches the ProductListPerCustomer passed.
    * @throws ServerArchipelException 
    */
   public CustomerRentPrice findCustomerRentPriceBySizeBillingGroup(ProductListPerCustomer plpc,
         Date date, boolean exactMatchPLPC, boolean orderStartDateDesc, 
         boolean exactMatchStartDate, long sizeBillingGroupID) 
      throws ServerArchipelException {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      CustomerRentPrice crp = null;
      int typeOfRent = plpc.getRentType(hasUnderUse());

      try {
         stmt = selectCustomerRentPriceBySizeBillingGroup(plpc, date, typeOfRent,
               orderStartDateDesc, exactMatchStartDate, sizeBillingGroupID);
         rs = stmt.executeQuery();

         // Rows arrive ordered by part and then by start date, so the first row that passes the
         // PLPC filter is the one returned and later rows are ignored.
         while (rs.next()) {
            long plpcID = rs.getLong(6);
            // With exactMatchPLPC, rows for other PLPC records of the same customer, product and
            // size are skipped instead of being returned.
            if (exactMatchPLPC && plpcID != plpc.getID()) continue;
            crp = new CustomerRentPrice(rs.getLong(1));
            crp.setPrice(rs.getDouble(2));
            crp.setStartDate(rs.getDate(3));
            // A row from another PLPC gets a new object holding only that id, so the caller's plpc
            // is attached only when the ids are equal.
            if (plpcID != plpc.getID())
               crp.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
            else
               crp.setProductListPerCustomer(plpc);
            crp.setTypeOfRent((byte) typeOfRent);
            crp.setCoefficient(rs.getDouble(8));
            crp.setSystemUserID(rs.getLong(4));
            crp.setTimestamp(rs.getTimestamp(5));
            if (sizeBillingGroupID > 0) 
               crp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
            return crp;
         }
         return null;
      } catch (Exception e) {
         // Any failure is handed to the exception handler and reported as "no price" by returning
         // null; the finally block still closes the result set and statement.
         ExceptionHandlerServer.handle(e);
         return null;
      } finally {
         DbUtils.close(rs, stmt);
      }
   }

   private PreparedStatement selectCustomerRentPriceBySizeBillingGroup(ProductListPerCustomer plpc,
         Date date, int typeOfRent, boolean orderStartDateDesc, 
         boolean exactMatchStartDate, long sizeBillingGroupID) throws ServerArchipelException {
      PreparedStatement stmt = null;
      Connection con = Transaction.getConnection();
      
      try {
         long specialFMID = getSpecialFinishingMethodID();
         
         long sizeDefinitionID = -1;
         if (plpc.getSizeDefinition() != null)
            sizeDefinitionID = plpc.getSizeDefinition().getID();
         else if(plpc.getDTOSizeDefinition() != null)
            sizeDefinitionID = plpc.getDTOSizeDefinition().getID();
         
         long finishingMethodID = -1;
         if (plpc.getFinishingMethod() != null)
            finishingMethodID = plpc.getFinishingMethod().getID();
         else if(plpc.getDTOFinMethod() != null)
            finishingMethodID = plpc.getDTOFinMethod().getID();
               
         String sqlStatement = getSqlStatementCustomerRentPrice(1, 
               finishingMethodID, exactMatchStartDate, plpc.getID(), sizeBillingGroupID) +
            " UNION ALL \n" + getSqlStatementCustomerRentPrice(2, 
                  finishingMethodID, exactMatchStartDate, plpc.getID(), sizeBillingGroupID);
         if (specialFMID > 0) {
            sqlStatement += " UNION ALL \n" +
               getSqlStatementCustomerRentPrice(3, specialFMID, exactMatchStartDate, 
                     plpc.getID(), sizeBillingGroupID);
            sqlStatement += " UNION ALL \n" +
               getSqlStatementCustomerRentPrice(4, specialFMID, exactMatchStartDate,
                     plpc.getID(), sizeBillingGroupID);
         }
         // The leading space each part ends with a newline, so "order by" joins cleanly; sorting
         // by column 7 puts part 1 rows before part 2, 3 and 4, and only then by start date, so
         // the first row returned always comes from the most specific part that matched.
         sqlStatement +=  "order by 7 asc, 3 " + 
            (orderStartDateDesc? " desc " : " asc ");
                  
         stmt = con.prepareStatement(sqlStatement);

         long customerID = plpc.getCustomerID();
         long productID = plpc.getProduct() != null?
               plpc.getProduct().getID() : plpc.getDTOProduct().getID();

         // Parameters must be bound in the same order and with the same optional slots as the SQL
         // parts were built; each call returns the next free index so the following part continues
         // from it.
         int index = setCustomerRentPriceSqlStatementParams(stmt, 1, plpc.getID(), 
               customerID, productID, sizeDefinitionID, finishingMethodID, 
               typeOfRent, date, sizeBillingGroupID);
         // Part 2 differs from part 1 only in the size definition, which is replaced by
         // getSpecialSizeStarID(), so a price stored for that size definition is still found when
         // none exists for the exact size.
         index = setCustomerRentPriceSqlStatementParams(stmt, index, plpc.getID(), 
               customerID, productID, getSpecialSizeStarID(), finishingMethodID, 
               typeOfRent, date, sizeBillingGroupID);
         // Parts 3 and 4 are appended only when specialFMID > 0, and their parameters are bound
         // under the same condition; changing one test without the other leaves placeholders
         // unbound or too many bound.
         if (specialFMID > 0) {
            index = setCustomerRentPriceSqlStatementParams(stmt, index, plpc.getID(), 
                  customerID, productID, sizeDefinitionID, specialFMID, 
                  typeOfRent, date, sizeBillingGroupID);
            setCustomerRentPriceSqlStatementParams(stmt, index, plpc.getID(), 
                  customerID, productID, getSpecialSizeStarID(), specialFMID, 
                  typeOfRent, date, sizeBillingGroupID);
         }
         return stmt;
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
         return null;
      }
   }

   // index is selected as column 7 so that the parts of the union can be ordered by it
   private String getSqlStatementCustomerRentPrice(int index, long finishingMethodID, 
         boolean exactMatchStartDate, long plpcID, long sizeBillindGroupID) {
      // The literal index is selected as column 7 so the outer "order by 7" can rank the union
      // parts; column 6 is the PLPC id and column 8 the coefficient, positions that
      // findCustomerRentPriceBySizeBillingGroup reads by number.
      String sqlStatement = "select CRP.CUSTOMERRENTPRICE_ID, \n" +
            "       CRP.PRICE, \n" +
            "       CRP.STARTDATE, \n" +
            "       CRP.SYSTEMUSER_ID, \n" +
            "       CRP.TIMESTAMP, \n" +
            "       PLPC.PRODUCTLISTPERCUSTOMER_ID, \n" +
            index + ", \n" +
            "       CRP.CONTRACTCOEFFICIENT \n" +
            "  from CUSTOMERRENTPRICE CRP, PRODUCTLISTPERCUSTOMER PLPC \n" +
            " where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n" +
            "   and PLPC.CUSTOMER_ID = ? \n" +
            "   and PLPC.PRODUCT_ID = ? \n" +
            "   and PLPC.SIZEDEFINITION_ID = ? \n" +
            (finishingMethodID > 0? 
                  "   and PLPC.FINISHINGMETHOD_ID = ? \n" : "") +
                  "   and CRP.TYPEOFRENT = ? \n" +
                  "   and CRP.STARTDATE " + 
                  (exactMatchStartDate? " = " : " <= ") + " ? \n";
      if (plpcID > 0) sqlStatement += " and PLPC.PRODUCTLISTPERCUSTOMER_ID = ? \n";
      // A group id of zero or below selects rows with no size billing group, so -1 means "prices
      // without a group" and never matches a stored group id.
      if (sizeBillindGroupID > 0)
         sqlStatement += " and CRP.SIZEBILLINGGROUP_ID = ? \n";
      else sqlStatement += " and CRP.SIZEBILLINGGROUP_ID is null \n";
      return sqlStatement;
   }

   private int setCustomerRentPriceSqlStatementParams(PreparedStatement stmt, 
         int index, long plpcID, long customerID, long productID, long sizeDefinitionID, 
         long finishingMethodID, int typeOfRent, Date date, long sizeBillingGroupID)
      throws SQLException {
      stmt.setLong(index++, customerID);
      stmt.setLong(index++, productID);
      stmt.setLong(index++, sizeDefinitionID);
      // Each optional binding here mirrors an optional "?" in getSqlStatementCustomerRentPrice:
      // finishing method only when > 0, PLPC id only when > 0, size billing group only when > 0.
      // For example, with finishingMethodID 0, plpcID 5 and group -1, the part takes five
      // parameters, not seven.
      if (finishingMethodID > 0) stmt.setLong(index++, finishingMethodID);
      stmt.setInt(index++, typeOfRent);
      stmt.setDate(index++, date);
      if (plpcID > 0) stmt.setLong(index++, plpcID);
      if (sizeBillingGroupID > 0) stmt.setLong(index++, sizeBillingGroupID);
      return index;
   }
	
//B. Outgoing Rent Price
	
	public CustomerRentPrice calculateCustomerChangesPerWeekRentPrice(DTOCustomerChangesPerWeekPriceBySizeBillingGroupParameter dtoParameter) throws ServerArchipelException {
		
		CustomerRentPrice customerRentPrice = null;
		
		// Lookup order when special sizes are charged: the product size's own billing group first,
		// then the standard group, then rows with no billing group. Otherwise the order is rows
		// with no billing group first, then the standard group. The DTO is changed in place, so
		// afterwards the caller sees the last billing group that was tried.
		if (hasChargeSpecialSize() && shouldChargeSpecialRentPrice(dtoParameter.getCustomerID())) {
			
			long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(dtoParameter.getProductID(), dtoParameter.getSizeDefinitionID());
			dtoParameter.setSizeBillingGroupID(sizeBillingGroupID);
			
			customerRentPrice = findCustomerChangesPerWeekRentPriceBySizeBillingGroup(dtoParameter);
			if (customerRentPrice != null) return customerRentPrice;
			
			long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
			
			// The standard group is queried again only if it differs from the group just tried and
			// actually exists (ID > 0).
			if (sizeBillingGroupID != standardSizeBillingGroupID && standardSizeBillingGroupID > 0) {
				
				dtoParameter.setSizeBillingGroupID(standardSizeBillingGroupID);
				customerRentPrice = findCustomerChangesPerWeekRentPriceBySizeBillingGroup(dtoParameter);
			}
			if (customerRentPrice != null) return customerRentPrice;
			
			dtoParameter.setSizeBillingGroupID(-1);
			
			return findCustomerChangesPerWeekRentPriceBySizeBillingGroup(dtoParameter);
		}
		else {
			dtoParameter.setSizeBillingGroupID(-1);
			customerRentPrice = findCustomerChangesPerWeekRentPriceBySizeBillingGroup(dtoParameter);
			if (customerRentPrice != null) return customerRentPrice;
			
			long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
			
			// If no standard group exists this passes -1, which repeats the billing-group-null
			// query just run.
			dtoParameter.setSizeBillingGroupID(standardSizeBillingGroupID);
			return findCustomerChangesPerWeekRentPriceBySizeBillingGroup(dtoParameter);
		}
	}
	
	private CustomerRentPrice findCustomerChangesPerWeekRentPriceBySizeBillingGroup(DTOCustomerChangesPerWeekPriceBySizeBillingGroupParameter dtoParameter) throws ServerArchipelException {
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		
		try {
			stmt = selectCustomerChangesPerWeekPriceBySizeBillingGroup(dtoParameter);
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				
				int idx = 1;
			
				CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(idx++));
				crp.setPrice(rs.getDouble(idx++));
				crp.setStartDate(rs.getDate(idx++));
				crp.setTypeOfRent(dtoParameter.getTypeOfRent());
				crp.setSystemUserID(rs.getLong(idx++));
				crp.setTimestamp(rs.getTimestamp(idx++));
				crp.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(idx++)));
				crp.setChangesPerWeek(rs.getInt(idx++));
				crp.setCoefficient(rs.getDouble(idx));
				// The billing group is only attached when the query filtered on one. A value of -1
				// or 0 means the row was matched on SIZEBILLINGGROUP_ID is null.
				if (dtoParameter.getSizeBillingGroupID() > 0)
					crp.setSizeBillingGroup(new SizeBillingGroup(dtoParameter.getSizeBillingGroupID()));
				
				return crp;
			}
		} catch (Exception e) {	
			// Errors are handed to ExceptionHandlerServer. If that returns without throwing, this
			// method falls through and reports "no price" as null.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return null;
	}
	
	private PreparedStatement selectCustomerChangesPerWeekPriceBySizeBillingGroup(DTOCustomerChangesPerWeekPriceBySizeBillingGroupParameter parameterDTO) throws ServerArchipelException {
		
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		
		try {			
			// Every branch is built with the same flags, so every branch has the same number of
			// placeholders. Only the branch number and the bound size or rent values differ.
			String sqlStatement = getSqlStatementCustomerChangesPerWeekPrice(1, parameterDTO.getDate(), 
					parameterDTO.isFindBestFitPriceForGivenNoOfChanges(), parameterDTO.getSizeBillingGroupID() > 0, parameterDTO.isSearchPriorTo(), parameterDTO.isExactMatchStartDate());
			
			if (parameterDTO.isUseSysSettingSetPricePerChange()) {
				
				sqlStatement +=  " union all \n" +
					getSqlStatementCustomerChangesPerWeekPrice(2, parameterDTO.getDate(), 
							parameterDTO.isFindBestFitPriceForGivenNoOfChanges(), parameterDTO.getSizeBillingGroupID() > 0, parameterDTO.isSearchPriorTo(), parameterDTO.isExactMatchStartDate());
			}
			
			if (parameterDTO.isSearchAny()) {
				
				sqlStatement += " union all \n" + 
					getSqlStatementCustomerChangesPerWeekPrice(3, parameterDTO.getDate(), 
							parameterDTO.isFindBestFitPriceForGivenNoOfChanges(), parameterDTO.getSizeBillingGroupID() > 0, parameterDTO.isSearchPriorTo(), parameterDTO.isExactMatchStartDate());
				
				if (parameterDTO.isUseSysSettingSetPricePerChange()) {
					sqlStatement += " union all \n" + 
						getSqlStatementCustomerChangesPerWeekPrice(4, parameterDTO.getDate(), 
								parameterDTO.isFindBestFitPriceForGivenNoOfChanges(), parameterDTO.getSizeBillingGroupID() > 0, parameterDTO.isSearchPriorTo(), parameterDTO.isExactMatchStartDate());
				}
			}

			if (parameterDTO.isFindBestFitPriceForGivenNoOfChanges()) {
				
				// Column 9 is the literal branch number (1 to 4) each select emits, so rows from
				// the first branch sort first and the first row read wins. Column 7 descending
				// then picks the highest CHANGESPERWEEK that is still within the requested count,
				// and column 3 (STARTDATE) breaks ties.
				sqlStatement += "order by 9 asc, 7 desc, 3 " + (parameterDTO.isOrderStartDateDesc() ? " desc " : " asc ");
			}
			else {
				sqlStatement += "order by 9 asc, 3 " + (parameterDTO.isOrderStartDateDesc() ? " desc " : " asc ");
			}
			
			stmt = con.prepareStatement(sqlStatement);
			
			// Bind order must follow the SQL text exactly. Each union branch is bound in the same
			// order it was appended, and the returned index carries on into the next branch, so
			// adding or reordering a branch means changing both blocks together.
			int index = setCustomerChangesPerWeekRentPriceSqlStatementParams(stmt, 1,
					parameterDTO.getCustomerID(), 
					parameterDTO.getProductID(), 
					parameterDTO.getSizeDefinitionID(), 
					parameterDTO.getFinishingMethodID(), 
					parameterDTO.getTypeOfRent(), 
					parameterDTO.getNoOfChanges(), 
					parameterDTO.getDate(), 
					parameterDTO.getSizeBillingGroupID(), 
					parameterDTO.isSearchPriorTo());

			if (parameterDTO.isUseSysSettingSetPricePerChange()) {
				
				// The second branch always binds typeOfRent 2 and noOfChanges -1, whatever the
				// request holds. With best fit, -1 turns the filter into CHANGESPERWEEK <= -1;
				// without it, the filter becomes CHANGESPERWEEK = -1.
				index = setCustomerChangesPerWeekRentPriceSqlStatementParams(stmt, index, 
						parameterDTO.getCustomerID(), 
						parameterDTO.getProductID(), 
						parameterDTO.getSizeDefinitionID(), 
						parameterDTO.getFinishingMethodID(), 
						2, 
						-1, 
						parameterDTO.getDate(), 
						parameterDTO.getSizeBillingGroupID(), 
						parameterDTO.isSearchPriorTo());
			}
			
			if (parameterDTO.isSearchAny()) {
				
				index = setCustomerChangesPerWeekRentPriceSqlStatementParams(stmt, index, 
						parameterDTO.getCustomerID(), 
						parameterDTO.getProductID(), 
						getSpecialSizeStarID(), 
						parameterDTO.getFinishingMethodID(), 
						parameterDTO.getTypeOfRent(), 
						parameterDTO.getNoOfChanges(), 
						parameterDTO.getDate(), 
						parameterDTO.getSizeBillingGroupID(), 
						parameterDTO.isSearchPriorTo());
				
				if (parameterDTO.isUseSysSettingSetPricePerChange()) {
					
					index = setCustomerChangesPerWeekRentPriceSqlStatementParams(stmt, index, 
							parameterDTO.getCustomerID(), 
							parameterDTO.getProductID(), 
							getSpecialSizeStarID(), 
							parameterDTO.getFinishingMethodID(), 
							2, 
							-1, 
							parameterDTO.getDate(), 
							parameterDTO.getSizeBillingGroupID(), 
							parameterDTO.isSearchPriorTo());
//TODO - THINK OF CLOSING THE DB RESOURCES IN CASE OF EXCEPTION!!!
				}
			}
			return stmt;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}
	
	private String getSqlStatementCustomerChangesPerWeekPrice(int index,  
														  Date date, boolean findBestFitPriceForGivenNoOfChanges, boolean withSizeBillingGroup, boolean searchPriorTo, boolean exactMatchStartDate) {
		
		String sqlStatement = " select CRP.CUSTOMERRENTPRICE_ID, \n" + 
							       "       CRP.PRICE, \n" + 
							       "       CRP.STARTDATE, \n" + 
							       "       CRP.SYSTEMUSER_ID, \n" + 
							       "       CRP.TIMESTAMP,\r\n" + 
							       "       PLPC.PRODUCTLISTPERCUSTOMER_ID, \n" + 
							       "       CRP.CHANGESPERWEEK, \n" + 
							       "       CRP.CONTRACTCOEFFICIENT, \n" + 
							       index + " \n" + 
							 "  from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERRENTPRICE CRP \n" +
							 " where PLPC.CUSTOMER_ID = ? \n" +
							   "   and PLPC.PRODUCT_ID = ? \n" +
							   "   and PLPC.SIZEDEFINITION_ID = ? \n" +
							   "   and PLPC.FINISHINGMETHOD_ID = ? \n";
		
		// When date is null, both DATEACTIVE and DATEINACTIVE are left out. The binder skips their
		// two parameters under the same condition.
		if (date != null)
			
			sqlStatement += " and PLPC.DATEACTIVE <= ? \n" +
							   "  and PLPC.DATEINACTIVE >= ? \n";
		
		sqlStatement += " and PLPC.PRODUCTLISTPERCUSTOMER_ID = CRP.PRODUCTLISTPERCUSTOMER_ID \n" +
							   " and CRP.TYPEOFRENT = ? \n";
		
		if (findBestFitPriceForGivenNoOfChanges)
			sqlStatement += " and CRP.CHANGESPERWEEK <= ? ";
		
		else
			sqlStatement += " and CRP.CHANGESPERWEEK = ? ";
		
		// A billing group ID > 0 adds a placeholder. Anything else matches rows whose group is
		// null, and no value is bound for it.
		sqlStatement +=	(withSizeBillingGroup ? (" and CRP.SIZEBILLINGGROUP_ID = ? \n") :
								   				" and CRP.SIZEBILLINGGROUP_ID is null\n");
		// The flag for this filter must agree with the one the binder uses. Note that a null date
		// together with searchPriorTo binds null here.
		if (searchPriorTo) {
			
			// exactMatchStartDate only matters when searchPriorTo is set.
			sqlStatement += "and CRP.STARTDATE " + (exactMatchStartDate ? "=" : "<=") + " ? ";
		}
		
		return sqlStatement;
	}
	
	private int setCustomerChangesPerWeekRentPriceSqlStatementParams(PreparedStatement stmt, int index,  
															 	 long customerID,
															 	 long productID,
															 	 long sizeDefinitionID,
															 	 long finishingMethodID,
															 	 int typeOfRent,
															 	 int noOfChanges, 
															 	 Date date,
															 	 long sizeBillingGroupID
															 	 ,boolean searchPriorTo) throws SQLException {
		
		stmt.setLong(index++, customerID);
		stmt.setLong(index++, productID);
		stmt.setLong(index++, sizeDefinitionID);
		stmt.setLong(index++, finishingMethodID);
		
		if (date != null) {
			stmt.setDate(index++, date);
			stmt.setDate(index++, date);
		}
		
		stmt.setInt(index++, typeOfRent);
		
		stmt.setInt(index++, noOfChanges);
		
		if (sizeBillingGroupID > 0)
			stmt.setLong(index++, sizeBillingGroupID);
		
		if (searchPriorTo)
			stmt.setDate(index++, date);
		
		return index;
	}

	
	/**
	 * Returns the single latest price for the given billing group as of date, -1 when more than
	 * one matching row exists, or 0.0 when none does.
	 */
	private double getCustomerChangesPerWeekRentPricesBySizeBillingGroup(long plpcID, Date date,
			long sizeBillingGroupID) throws ServerArchipelException {
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		
		double price = 0.0;
		int count = 0;
		
		String sqlStatement = "select count(1), max(CRP.PRICE)\n" +
							   "  from CUSTOMERRENTPRICE CRP, PRODUCTLISTPERCUSTOMER PLPC\n" +
							   " where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
							   "   and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?\n" +
							   "   and CRP.SIZEBILLINGGROUP_ID = ?\n" +
							   "   and CRP.STARTDATE =\n" +
							   "       (select max(C.STARTDATE)\n" +
							   "          from CUSTOMERRENTPRICE C\n" +
							   "         where C.PRODUCTLISTPERCUSTOMER_ID = CRP.PRODUCTLISTPERCUSTOMER_ID\n" +
							   "           and C.SIZEBILLINGGROUP_ID = CRP.SIZEBILLINGGROUP_ID\n" +
							   "           and C.TYPEOFRENT = CRP.TYPEOFRENT\n" +
								   "\t\t\t\t\t\tand C.CHANGESPERWEEK = CRP.CHANGESPERWEEK\n" +
							   "           and C.INVOICEFREQUENCYNUMBER = CRP.INVOICEFREQUENCYNUMBER\n" +
							   "           and C.STARTDATE < = ?)\n" +
							   " group by CRP.TYPEOFRENT, CRP.CHANGESPERWEEK, CRP.INVOICEFREQUENCYNUMBER";
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, plpcID);
			stmt.setLong(index++, sizeBillingGroupID);
			stmt.setDate(index++, date);
			
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				
				count += rs.getInt(1);
				// Counts are summed across groups. For example, one group with count 1 plus a
				// second group with count 1 gives 2, which returns -1 because there is no unique
				// price.
				if (count > 1) return -1;
				price = rs.getDouble(2);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return price;
	}
	
	public boolean isSpecialPrice(final ProductListPerCustomer plpc, final Date date, final double price, final int priceType) throws ServerArchipelException {
		return isSpecialPrice(plpc, date, price, priceType, null);
	}
	
	public boolean isSpecialPrice(final ProductListPerCustomer plpc, final Date date, final double price, final int priceType, List<PriceListPerCustomer> priceLists) throws ServerArchipelException {
		
		if (plpc == null) return false;
		
		// A null size definition skips the size lookup. Any -1 result, whether from that skip or
		// from the lookup itself, then falls back to the standard billing group.
		long sizeBillingGroupID = plpc.getSizeDefinition() != null ? pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), plpc.getSizeDefinition().getID()) : -1;
		long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
		
		sizeBillingGroupID = sizeBillingGroupID != -1 ? sizeBillingGroupID : standardSizeBillingGroupID;
		
		boolean isSpecialPrice = false;
		
		if (priceLists == null) {
			
			// When no price lists are given, all active lists for the customer, price type and
			// date are fetched.
			priceLists = getAllActivePriceLists(plpc.getCustomer(), priceType, date, PriceListPerCustomer.class);
		}
		
		// The first list that reports a special price ends the loop. If no list matches, or the
		// list is empty, the result is false.
		for (PriceListPerCustomer priceList : priceLists) {
			
			if (priceList.getGeneralPriceList() == null) { //it's customer specific price
				
				// Price type 2 is rent and uses the billing-group-aware rent check. Every other
				// type goes to the sales/replacement check, which uses the sales table only for 4.
				if (priceType == 2)
					isSpecialPrice = isSpecialPriceForCustomerRent(plpc.getID(), date, price, sizeBillingGroupID);
				else {
					isSpecialPrice = isSpecialPriceForCustomerSalesOrReplacement(plpc, date, price, priceType);
				}
			}
			else { //the price list per customer is assigned to a general price list - we need to check if the price equals one of the prices in the general pricing list
				
				isSpecialPrice = isSpecialPriceForGeneralList(priceList.getGeneralPriceList().getID(), plpc, date, price, priceType, sizeBillingGroupID);
			}
			
			if (isSpecialPrice) {
				return isSpecialPrice;
			}
		}
		
		return isSpecialPrice;
	}
	
	private boolean isSpecialPriceForCustomerRent(long plpcID, Date date, double price, long sizeBillingGroupID) throws ServerArchipelException {
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		
		String sqlStatement = " select SBG.STANDARD" + 
						"    from CUSTOMERRENTPRICE CRP," + 
						" SIZEBILLINGGROUP SBG" + 
						"  " +
						" where CRP.PRODUCTLISTPERCUSTOMER_ID = ?" + 
						"     and CRP.PRICE = ?" + 
						"     and CRP.STARTDATE <= ?" + 
						"     and CRP.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID " + 
						(sizeBillingGroupID > 0 ? " and SBG.SIZEBILLINGGROUP_ID = ? " : "") +
						"  order by CRP.STARTDATE desc";
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, plpcID);
			stmt.setDouble(index++, price);
			stmt.setDate(index++, date);
			
			if (sizeBillingGroupID > 0)
				stmt.setLong(index++, sizeBillingGroupID);
			
			rs = stmt.executeQuery();
			
			if (!rs.next()) return false;
			// A price counts as special when the most recent matching row belongs to a billing
			// group whose STANDARD flag is "N".
			return "N".equals(rs.getString(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
	}
	
	private boolean isSpecialPriceForCustomerSalesOrReplacement(ProductListPerCustomer plpc, Date date,
			double price, int priceType) throws ServerArchipelException {
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		
		String sqlStatement = priceType == 4 ? getSQLStatementForCustomerSales(plpc.getSizeDefinition()) :
										  								    getSQLStatementForCustomerReplacement(plpc.getSizeDefinition());
									   
		try {
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, plpc.getProduct().getID());
			
			// Passing the same size definition here decides whether the "in (?, ?)" clause exists.
			// The pair binds the row's own size and the special-size star ID.
			if (plpc.getSizeDefinition() != null) {
				stmt.setLong(index++, plpc.getSizeDefinition().getID());
				stmt.setLong(index++, getSpecialSizeStarID());
			}
			
			stmt.setLong(index++, plpc.getCustomer().getID());
			stmt.setDouble(index++, price);
			stmt.setDate(index++, date);
			
			rs = stmt.executeQuery();
			
			if (!rs.next()) return false;
			return "N".equals(rs.getString(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
	}
	
	private String getSQLStatementForCustomerReplacement(SizeDefinition sizeDefinition) {
		
		return "  select SBG.STANDARD" + 
		"   from CUSTOMERREPLACEMENTPRICE CRP," + 
		"       SIZEBILLINGGROUP SBG" + 
		" " +
		" where CRP.PRODUCT_ID = ?" +
		(sizeDefinition != null ? " and CRP.SIZEDEFINITION_ID in (?, ?)" : "") +
		"       and CRP.CUSTOMER_ID = ? " +
					"\t\t\tand CRP.PRICE = ?" + 
		"       and CRP.STARTDATE <= ?" + 
		"       and CRP.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID" + 
		"    \t order by CRP.STARTDATE desc";

	}
	
	private String getSQLStatementForCustomerSales(SizeDefinition sizeDefinition) {
		
		return "  select SBG.STANDARD" + 
		"   from CUSTOMERSALESPRICE CSP," + 
		"       SIZEBILLINGGROUP   SBG" + 
		" " +
		" where CSP.PRODUCT_ID = ?" +
		(sizeDefinition != null ? " and CSP.SIZEDEFINITION_ID in (?, ?)" : "") +
		"       and CSP.CUSTOMER_ID = ?" + 
		"       and CSP.PRICE = ?" + 
		"       and CSP.STARTDATE <= ?" + 
		"       and CSP.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID" + 
		"    \t order by CSP.STARTDATE desc";
	}
	
	/**
	 * Any other price type returns null, and that null would be concatenated into the table name.
	 */
	private String getGeneralTableNameForPriceType(int priceType) {
		
		switch (priceType) {
		case 4: return "GENERALSALESPRICE";
		case 3: return "GENERALREPLACEMENTPRICE";
		case 2: return "GENERALRENTPRICE";
		}
		
		return null;
	}
	
	private boolean isSpecialPriceForGeneralList(long generalPriceListID, ProductListPerCustomer plpc, Date date, double priceToCheck, 
			int priceType, long sizeBillingGroupID) throws ServerArchipelException {
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		
		String sqlStatement = " select SBG.STANDARD" +
						    " from " + getGeneralTableNameForPriceType(priceType) + " GP," +
						    " SIZEBILLINGGROUP SBG" +
						    " where GP.GENERALPRICELIST_ID = ?" +
						    " and GP.PRODUCT_ID = ?" +
						    (sizeBillingGroupID > 0 ? " and SBG.SIZEBILLINGGROUP_ID = ? " : "") + 
						    (plpc.getSizeDefinition() != null ? " and GP.SIZEDEFINITION_ID in (?, ?)" : "") +
						    " and GP.PRICE = ?" +
						    " and GP.STARTDATE <= ?" +
						    " and GP.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID" +
						    " order by GP.STARTDATE desc";
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, generalPriceListID);
			stmt.setLong(index++, plpc.getProduct().getID());
			
			if (sizeBillingGroupID > 0)
				stmt.setLong(index++, sizeBillingGroupID);
			
			if (plpc.getSizeDefinition() != null) {
			
				stmt.setLong(index++, plpc.getSizeDefinition().getID());
				stmt.setLong(index++, getSpecialSizeStarID());
			}
			
			stmt.setDouble(index++, priceToCheck);
			stmt.setDate(index++, date);
			
			rs = stmt.executeQuery();
			
			if (!rs.next()) return false; //cannot find a price list where one of the prices equals the priceToCheck
			return "N".equals(rs.getString(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
	}
    
    
    /**
     * Find the general replacement or sales price based on the specified
     * general priceList, productListPerCustomer, date and size billing group
     * 
     * @param generalPriceList
     *            the general price list
     * @param productListPerCustomer
     *            the prodlistpercustomer
     * @param date
     *            the date
     * @param replacement -
     *            if (replacement=true , price is replacement) else price is
     *            sales
     * @param sizeBillingGroupID
     *            the size billing group
     * @return GenericPrice{GeneralReplacementPrice, GeneralSalesPrice}
     * @throws ServerArchipelException 
     */
    protected GenericPrice findSpecificGeneralReplacementSalesPriceForSizeBillingGroup(
	    GeneralPriceList generalPriceList,
	    ProductListPerCustomer productListPerCustomer, Date date,
	    boolean replacement, long sizeBillingGroupID) throws ServerArchipelException {
	ResultSet rs = null;
	PreparedStatement stmt = null;
	GenericPrice po = null;

	try {
	    stmt = selectGeneralReplacementSalesPrice(generalPriceList,
		    productListPerCustomer, date, replacement, sizeBillingGroupID, false);
	    if (stmt == null)
		return null;
	    rs = stmt.executeQuery();
	    // Only the first row is used, so the ordering built by selectGeneralReplacementSalesPrice
	    // decides which price is returned.
	    if (rs.next()){
		
                if (replacement) {
        		GeneralReplacementPrice grp = new GeneralReplacementPrice(rs.getLong(1));
        		grp.setPrice(rs.getDouble(2));
        		grp.setStartDate(rs.getDate(3));
        		grp.setGeneralPriceList(generalPriceList);
        		grp.setProduct(productListPerCustomer.getProduct());
        		grp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
        		po = grp;
        	    } else {
        		GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(1));
        		gsp.setPrice(rs.getDouble(2));
        		gsp.setStartDate(rs.getDate(3));
        		gsp.setGeneralPriceList(generalPriceList);
        		gsp.setProduct(productListPerCustomer.getProduct());
        		gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
        		po = gsp;
        	    } 
			
			// The user ID and timestamp are common to both subtypes, so they are set once after
			// the branch. Columns 4 and 5 are read here, and column 6 holds the size definition.
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
	    }
	} catch (Exception e) {
	    // Errors are passed to the handler, and unless it rethrows, the caller gets null just as
	    // when no price exists.
	    ExceptionHandlerServer.handle(e);
	} finally {
	    DbUtils.close(rs, stmt);
	
	}
	return po;

    }
    
    /**
     * 
     * Find Rent Prices for a product based on productListPerCustomer and
     * date see findCustomerRentPrice() and findGeneralRentPrice()
     * 
     * @param productListPerCustomer
     * @param date
     * @return GenericRentPrice
     * @throws ServerArchipelException 
     */
    public GenericRentPrice findRentPrice(
	    ProductListPerCustomer productListPerCustomer, Date date) throws ServerArchipelException {
	
	// Only the customer's ID is copied into a fresh Customer, so the price-list lookup does not
	// depend on any other state of the customer held by productListPerCustomer.
	Customer customer = new Customer(productListPerCustomer.getCustomer().getID());
	// Price type 2 selects rent price lists, the same code the tooltip switch uses for rent.
	List<PriceListPerCustomer> priceLists = getAllActivePriceLists(
		customer, 2, date,
		PriceListPerCustomer.class);
	if (priceLists == null || priceLists.isEmpty())
	    return null;
	GenericRentPrice price = null;
	// Lists are tried in the order getAllActivePriceLists returns them, and the first list that
	// yields a price wins.
	for (PriceListPerCustomer priceListPerCustomer : priceLists) {
	    // A price list with no general price list behind it means the customer has its own rent
	    // prices, so those are searched instead of a general list.
	    if (priceListPerCustomer.getGeneralPriceList() == null)
		price = findCustomerRentPrice(productListPerCustomer, date, true, true, false);
	    else
		price = findGeneralRentPrice(priceListPerCustomer
			.getGeneralPriceList(), productListPerCustomer, date, true, false);
	    if (price != null)
		break;
	}
	return price;

    }

    
    /**
     * Find all size special prices and puts all to a list for the tootip
     * 
     * @param priceType - GeneralPricelist priceType
     * @param parentPrice
     * @return list of sizeSpecialRentPricesForToolTip,
     *         sizeSpecialReplacementPricesForToolTip or
     *         sizeSpecialSalesPricesForToolTip
     * @throws ServerArchipelException 
     */
    public ArrayList getGeneralSizeSpecialPricesForToolTip(int priceType,
	    GenericPrice parentPrice)throws ServerArchipelException{
	// Price types 2, 3 and 4 are rent, replacement and sales. parentPrice must be of the matching
	// class, or the cast throws. Any other type gives null.
	switch (priceType) {
	case 2:
	    return pdGeneralRentPrice
		    .getSizeSpecialRentPricesForToolTip((GeneralRentPrice) parentPrice);
	case 3:
	    return pdGeneralReplacementPrice
		    .getSizeSpecialReplacementPricesForToolTip((GeneralReplacementPrice) parentPrice);
	case 4:
	    return pdGeneralSalesPrice
		    .getSizeSpecialSalesPricesForToolTip((GeneralSalesPrice) parentPrice);
	default:
	    return null;
	}
    }
    
    /**
     * Find the changes per week rent prices of the first price list that has any
     * 
     * @param priceLists
     * @param po
     * @param date
     * @return the prices found, or null
     * @throws ServerArchipelException 
     */
    public ArrayList findContractChangesPerWeekPrices(ArrayList priceLists,
	    ProductListPerCustomer po, Date date)throws ServerArchipelException {

	if (priceLists == null || priceLists.isEmpty())
	    return null;
			
	if (isPriceApplicable(2, po)==false)
	    return null;
	
	// A product with none of the three rent frequency options has no changes-per-week prices to
	// look up.
	if(po.isChangesPerWeek()==false && po.isRentPriceFrequency()==false && po.isInvoiceFreqRelatedRentPrice()==false)
	    return null;
	
	Iterator it = priceLists.iterator();
	ArrayList result = new ArrayList();
	// The loop stops at the first price list that yields a non-empty result. It also stops when a
	// lookup returns null, which happens when the rent type is not 2 or 4 or when the query
	// failed, and that null is then returned to the caller.
	while (it.hasNext() && result!=null &&  result.isEmpty()){
	    GeneralPriceList priceList = (GeneralPriceList)it.next();
	    
	    PriceListPerCustomer dummyPriceListPerCustmer =new PriceListPerCustomer();
	    dummyPriceListPerCustmer.setCustomer(po.getCustomer());
	    dummyPriceListPerCustmer.setGeneralPriceList(priceList);
	    dummyPriceListPerCustmer.setPriceType((short) 2);
	    dummyPriceListPerCustmer.setPriority((short) 1);
	    
	    // Price mode (true) is used here, so a product whose rent type is not 2 or 4 gets null
	    // straight away.
	    result = findContractChangesPerWeekPriceDiscount(priceList, po, true, date);
	    
	}
	return result;
	
    }

    /**
     * Check if the contract uses product size surcharge pricing for rent prices
     * 
     * @param contractID
     * @return true if surcharge pricing applies
     */
    public boolean isContractProdSizeSurchargePricing(long contractID) {
	boolean contractUsesSurchargePricing = false;
	try {
	    contractUsesSurchargePricing = pdContractComponentGrmCharges
		    .isContractProdSizeSurchargePricing(contractID);
	    // Surcharge pricing applies only when both the special-size charge options cover rent and
	    // the contract itself uses surcharge pricing.
	    return PriceTypeBySSChargeSpecialSize
		    .isForRentPrice(getSSSizeSpecialChargeOptions())
		    && contractUsesSurchargePricing;
	} catch (Exception ex) {
	    ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
	    // On failure the contract flag read so far is returned. If the contract lookup itself
	    // threw, this is false.
	    return contractUsesSurchargePricing;
	}

    }
    
    /**
     * Find all the rent Price Discounts based on a priceDiscountList,
     * productListPerCustomer and Date
     * 
     * @param priceDiscountList
     * @param productListPerCustomer
     * @param price
     * @param endDate
     * @return All(GeneralRentPrice) or All(GeneralRentDiscount) found
     * @throws ServerArchipelException 
     */
    public ArrayList findContractChangesPerWeekPriceDiscount(PersistentObject priceDiscountList,
	    ProductListPerCustomer productListPerCustomer, boolean price, Date endDate)throws ServerArchipelException {

	//If the rent price is not changes per week or frequency then no point to look for Changes Per Week prices, but when price=false the considering is for the Rent Price DISCOUNT and in this case if invoiceFreq changes rent too, so Changes Per Week Prices should always be searched 
	if(price && (productListPerCustomer.getRentType(hasUnderUse()) != 2 && productListPerCustomer.getRentType(hasUnderUse()) != 4))
	    return null;
	
	ResultSet rs = null;
	PreparedStatement stmt = null;

	// Discounts are always searched with rent type 1, whatever the product's own rent type. This
	// is why the early return above applies only when price is true.
	int typeOfRent=productListPerCustomer.getRentType(hasUnderUse());
	if (!price) //(price=false) looking for Discount
	    typeOfRent=1;
	
	try {
	    stmt = selectGeneralRentPriceDiscount(priceDiscountList,
		    productListPerCustomer, endDate, price, typeOfRent,
		    true/*orderStartDateDesc*/, -999, false/*exactMatchStartDate*/, -999L);
	    rs = stmt.executeQuery();

	    PersistentObject po = null;
	    // The HashSet drops rows that compare equal under the price objects' equals. The list
	    // built from it does not keep the query's start-date order.
	    HashSet result = new HashSet();
	    while (rs.next()) {
		// Column 1 of the result is skipped, and reading starts at column 2 with the price or
		// discount ID.
		int index = 2;
		if (price) {
		    GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(index++));
		    grp.setPrice(rs.getDouble(index++));
		    grp.setStartDate(rs.getDate(index++));
		    grp.setSystemUserID(rs.getLong(index++));
		    grp.setTimestamp(rs.getTimestamp(index++));
		    grp.setProduct(productListPerCustomer.getProduct());
		    grp.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
		    grp.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
		    grp.setCreationTimestamp(rs.getTimestamp(index++));
		    grp.setCreationUserID(rs.getLong(index++));
		    // The changes-per-week column is read only for rent types 2 and 4. For other types
		    // every later column, such as the size billing group, moves one place to the left.
		    if (typeOfRent == 2 || typeOfRent == 4)
			grp.setChangesPerWeek(rs.getInt(index++));
		    long sizeBillingGroupID = rs.getLong(index++);
		    // A size billing group ID of 0 or less means the price has no group, so nothing is
		    // attached or loaded.
		    if (sizeBillingGroupID > 0) {
			grp.setSizeBillingGroup(new SizeBillingGroup(
				sizeBillingGroupID));
			pdSizeBillingGroup.load(grp.getSizeBillingGroup());
		    }
		 
		    grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
		    grp.setTypeOfRent(typeOfRent);
		    po = grp;
		} else {
		    GeneralRentDiscount grd = new GeneralRentDiscount(rs
			    .getLong(index++));
		    grd.setDiscount(rs.getDouble(index++));
		    grd.setStartDate(rs.getDate(index++));
		    grd.setSystemUserID(rs.getLong(index++));
		    grd.setTimestamp(rs.getTimestamp(index++));
		    grd.setProduct(productListPerCustomer.getProduct());
		    grd.setSizeDefinition(new SizeDefinition(rs
			    .getLong(index++)));
		    grd.setFinishingMethod(new FinishingMethod(rs
			    .getLong(index++)));
		    grd.setCreationTimestamp(rs.getTimestamp(index++));
		    grd.setCreationUserID(rs.getLong(index++));
		    grd.setGeneralDiscountList((GeneralDiscountList)priceDiscountList);
		    grd.setTypeOfRent((byte) typeOfRent);
		    po = grd;

		}
		result.add(po);
	    }
	    // An empty list means no rows were found. Null means the query failed and
	    // ExceptionHandlerServer.handle did not rethrow.
	    return new ArrayList(result);
	} catch (Exception e) {
	    // SQLException or ArchipelExection
	    ExceptionHandlerServer.handle(e);
	    return null;
	} finally {
	    DbUtils.close(rs, stmt);
	}
	
	
    }
    
    
    public boolean existsGeneralReplacePriceForReleaseProduct(GeneralPriceList priceList,
	    ProductListPerCustomer plpc) throws ServerArchipelException{
	// With special-size replacement charging, the search order is the product size's own billing
	// group, then the standard group, then the price for all sizes (-1). Without it, the order is
	// all sizes first, then the standard group.
	if (hasChargeSpecialSize() && shouldChargeSpecialReplacementPrice(plpc.getCustomer().getID())){
	    
	    //SpecificSizeBillingGroup price
	    long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), plpc.getSizeDefinition().getID());
	    boolean result = existsGeneralReplacePriceForReleaseProductBySizeBillingGroup(priceList, plpc, sizeBillingGroupID);
	    
	    //serch standard billing group too!
	    if (result==false){
	        // When no standard group exists, -1 is used, so this second lookup repeats the
	        // all-sizes search.
	        long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup()!=null?pdSizeBillingGroup.getStandardSizeBillingGroup().getID():-1;
		result = existsGeneralReplacePriceForReleaseProductBySizeBillingGroup(priceList, plpc, standardSizeBillingGroupID);
	    }
	    
	    if (result==false){
		 result = existsGeneralReplacePriceForReleaseProductBySizeBillingGroup(priceList, plpc, -1);
	    }
	    
	    return result;
	}
	//normal price for all sizes
	boolean result = existsGeneralReplacePriceForReleaseProductBySizeBillingGroup(priceList, plpc, -1);
	
	//serch standard billing group too!
	if (result==false){
	    long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup()!=null?pdSizeBillingGroup.getStandardSizeBillingGroup().getID():-1;
	    result = existsGeneralReplacePriceForReleaseProductBySizeBillingGroup(priceList, plpc, standardSizeBillingGroupID);
	}
	
	return result;
	
    }
    
   
    /**
     * The date is passed as null, so any price row for the group counts, whatever its start date.
     */
    private boolean existsGeneralReplacePriceForReleaseProductBySizeBillingGroup(GeneralPriceList priceList,
	    ProductListPerCustomer plpc, long sizeBillingGroupID) throws ServerArchipelException{
	
	ResultSet rs = null;
	PreparedStatement stmt = null;
	try {
	    stmt = selectGeneralReplacementSalesPrice(priceList,
		    plpc, null, true, sizeBillingGroupID, false);

	    if (stmt == null)
		return false;
	    rs = stmt.executeQuery();
	    if (rs.next()) {
		return true;
	    }
	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	} finally {
	    DbUtils.close(rs, stmt);
	}
	return false;
    }
    
    private ArrayList getAllContractEmbTempPrices(
	    ContractEmbTemp contractEmblTemp) throws ServerArchipelException {
	// The connection belongs to the current Transaction, and only the result set and statement are
	// closed here.
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ArrayList al = null;
	try {
	    String sqlStatement = "select CONTRACTEMBTEMPPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTEMBTEMPPRICE where CONTRACTEMBTEMP_ID = ? ";
	    stmt = con.prepareStatement(sqlStatement);
	    stmt.setLong(1, contractEmblTemp.getID());
	    rs = stmt.executeQuery();
	    // getFetchSize is only a capacity hint and may be 0. The list still grows as rows are
	    // added.
	    al = new ArrayList(rs.getFetchSize());
	    while (rs.next()) {
		PersistentObject po = null;

		ContractEmbTempPrice tep = new ContractEmbTempPrice(rs.getLong(1));
		tep.setPrice(rs.getDouble(2));
		tep.setStartDate(rs.getDate(3));
		tep.setContractEmbTemp(contractEmblTemp);
		po = tep;

		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
		al.add(po);
	    }
	} catch (Exception e) {
	    // After a handled error the list may hold only some of the rows, or be null if the query
	    // never ran.
	    ExceptionHandlerServer.handle(e);
	} finally {
	    DbUtils.close(rs, stmt);
	}
	return al;
    }


    private ArrayList getAllContractEmbTempLinePrices(
	    ContractEmbTempLine contractEmblTempLine) throws ServerArchipelException {
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ArrayList al = null;
	try {
	    String sqlStatement = "select CONTRACTEMBTEMPLINEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CONTRACTEMBTEMPLINEPRICE where CONTRACTEMBTEMPLINE_ID = ? ";
	    stmt = con.prepareStatement(sqlStatement);
	    stmt.setLong(1, contractEmblTempLine.getID());
	    rs = stmt.executeQuery();
	    al = new ArrayList(rs.getFetchSize());
	    while (rs.next()) {
		ContractEmbTempLinePrice tep = new ContractEmbTempLinePrice(rs.getLong(1));
		tep.setPrice(rs.getDouble(2));
		tep.setStartDate(rs.getDate(3));
		tep.setContractEmbTempLine(contractEmblTempLine);
		tep.setSystemUserID(rs.getLong(4));
		tep.setTimestamp(rs.getTimestamp(5));
		al.add(tep);
	    }
	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	} finally {
	    DbUtils.close(rs, stmt);
	}
	return al;
    }


    private ArrayList<GenericPrice> getAllGeneralEmblemSalesPrices(
	    GeneralPriceList generalPriceList, EmblemTemplateLine etl, Date date) throws ServerArchipelException {

	ResultSet rs = null;
	PreparedStatement stmt = null;
	ArrayList<GenericPrice> prices = null;

	try {
	    stmt = selectGeneralEmblemSalesPrice(generalPriceList, etl, date);
	    // A null statement gives an empty list, while a failed query gives null, so callers can
	    // tell "nothing to search" from an error.
	    if (stmt == null)
		return new ArrayList<GenericPrice>();
	    rs = stmt.executeQuery();
	    prices = new ArrayList<GenericPrice>(rs.getFetchSize());
	    while (rs.next()) {
		GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(1));
		gsp.setPrice(rs.getDouble(2));
		gsp.setStartDate(rs.getDate(3));
		gsp.setGeneralPriceList(generalPriceList);
		gsp.setProduct(etl.getProduct());
		// The size definition comes from column 6 of the row, unlike emblem prices, which take it
		// from the template line.
		gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
		gsp.setSystemUserID(rs.getLong(4));
		gsp.setTimestamp(rs.getTimestamp(5));
		prices.add(gsp);
	    }
	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	    return null;
	} finally {
	    DbUtils.close(rs, stmt);
	}
	return prices;
    }


    private ArrayList<GenericPrice> getAllGeneralEmblemPrices(
	    GeneralPriceList generalPriceList, EmblemTemplateLine etl, Date date) throws ServerArchipelException {

	ResultSet rs = null;
	PreparedStatement stmt = null;
	ArrayList<GenericPrice> prices = null;

	try {
	    stmt = selectGeneralEmblemPrice(generalPriceList, etl, date);
	    if (stmt == null)
		return new ArrayList<GenericPrice>();
	    rs = stmt.executeQuery();
	    prices = new ArrayList<GenericPrice>(rs.getFetchSize());
	    while (rs.next()) {
		GeneralEmblemPrice gsp = new GeneralEmblemPrice(rs.getLong(1));
		gsp.setPrice(rs.getDouble(2));
		gsp.setStartDate(rs.getDate(3));
		gsp.setGeneralPriceList(generalPriceList);
		gsp.setProduct(etl.getProduct());
		// Emblem prices take their size from the template line rather than from the result row.
		gsp.setSizeDefinition(etl.getSizeDefinition());
		gsp.setSystemUserID(rs.getLong(4));
		gsp.setTimestamp(rs.getTimestamp(5));
		prices.add(gsp);
	    }
	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	    return null;
	} finally {
	    DbUtils.close(rs, stmt);
	}
	return prices;
    }

    
    
    /**
     * Get the general rent price for a product to be released based on
     * priceList, productlistpercustomer and date, falling back to the
     * standard size billing group and to the price for all sizes
     * 
     * 
     * @param priceList
     *            the pricelist
     * @param plpc
     *            the prodlistpercustomer
     * @param date
     *            the date
     * @param orderStartDateDesc
     * @param exactMatchStartDate
     * @return the rent price value, -999 if none found
     * @throws ServerArchipelException 
     */
    public double getGeneralRentPriceForReleaseProduct(
	    PersistentObject priceList, ProductListPerCustomer plpc, Date date,
	    boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException {
	
	  
	if (hasChargeSpecialSize() && shouldChargeSpecialRentPrice(plpc.getCustomerID())){
	  
	    long sizeDefinitionID = -999;
	    if (plpc.getSizeDefinition()!= null)
		sizeDefinitionID = plpc.getSizeDefinition().getID();
	    else if (plpc.getDTOSizeDefinition() != null)
		sizeDefinitionID = plpc.getDTOSizeDefinition().getID();
	    
	    long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup()!=null?pdSizeBillingGroup.getStandardSizeBillingGroup().getID():-1;
	    // A size definition ID of 0 or less, or a missing size definition, skips the group lookup
	    // and searches the all-sizes price (-1) directly.
	    long sizeBillingGroupID = sizeDefinitionID > 0 ? 
		    pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), sizeDefinitionID): -1;
		    
	    
		    //serch specific size billing group
		    double generalRentPrice = getGeneralRentPriceForReleaseProductBySizeBillingGroup(priceList, plpc, date, orderStartDateDesc, exactMatchStartDate, sizeBillingGroupID);
		    
		    //serch standard billing group too!
		    if (generalRentPrice == -999 && sizeBillingGroupID != standardSizeBillingGroupID && standardSizeBillingGroupID > 0){
			    // This is skipped when the product's group already is the standard group, which
			    // avoids querying the same group twice.
			    generalRentPrice = getGeneralRentPriceForReleaseProductBySizeBillingGroup(priceList, plpc, date, orderStartDateDesc, exactMatchStartDate, standardSizeBillingGroupID);
		    }
		    
		  //no price found, even for standard billing group
		    if (generalRentPrice==-999){
		    	// -1 asks for the price that applies to all sizes of the product.
		    	generalRentPrice = getGeneralRentPriceForReleaseProductBySizeBillingGroup(priceList, plpc, date, orderStartDateDesc, exactMatchStartDate, -1);
		    }
		    
		    return generalRentPrice;
		
	}
	
	//standard price for all product sizes
	double generalRentPrice = getGeneralRentPriceForReleaseProductBySizeBillingGroup(priceList, plpc, date, orderStartDateDesc, exactMatchStartDate, -1);
	
	//serch standard billing group too!
	long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup()!=null?pdSizeBillingGroup.getStandardSizeBillingGroup().getID():-1;
	// Only a real standard group (ID > 0) is tried. Otherwise -999 is returned unchanged.
	if (generalRentPrice == -999 && standardSizeBillingGroupID > 0){
		    generalRentPrice = getGeneralRentPriceForReleaseProductBySizeBillingGroup(priceList, plpc, date, orderStartDateDesc, exactMatchStartDate, standardSizeBillingGroupID);
	}
	
	return generalRentPrice;

    }
    
/**
     * Get the general rent price for a product to be released based on
     * priceList, productlistpercustomer, date and size billing group
     * 
     * 
     * @param priceList
     *            the pricelist
     * @param plpc
     *            the prodlistpercustomer
     * @param date
     *            the date
     * @param orderStartDateDesc
     * @param exactMatchStartDate
     * @param sizeBillingGroupID
     *            the size billing group
     * @return the rent price value, -999 if none found
     * @throws ServerArchipelException 
     */
    private double getGeneralRentPriceForReleaseProductBySizeBillingGroup(
	    PersistentObject priceList, ProductListPerCustomer plpc, Date date,
	    boolean orderStartDateDesc, boolean exactMatchStartDate, long sizeBillingGroupID) throws ServerArchipelException {

	ResultSet rs = null;
	PreparedStatement stmt = null;
	try {
	    stmt = selectGeneralRentPriceDiscount(priceList, plpc, date, true,
		    plpc.getRentType(hasUnderUse()), orderStartDateDesc, -999, exactMatchStartDate, sizeBillingGroupID);
	    rs = stmt.executeQuery();
	    if (rs.next()) {
		// Column 3 holds the price, because column 2 is the price ID, as in
		// findContractChangesPerWeekPriceDiscount. Only the first row counts, so
		// orderStartDateDesc decides which start date wins.
		return rs.getDouble(3); // 3 = price column
	    }
	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	} finally {
	    DbUtils.close(rs, stmt);
	}
	// -999 means both "no price found" and "query failed", so callers cannot tell the two apart.
	return -999;
    }

    /**
     * Check if there is General Emblem Price for a given
     * generalPriceList/date/emblemTemplateline generalPriceList
     * 
     * @return true if there is general emblem price corresponding to given
     *         generalPricelist/date: date restrice equal/lower with startdate
     * @throws ServerArchipelException 
     */
    public boolean existsGeneralEmblemPriceForEmblemTemplateLine(
	    GeneralPriceList generalPriceList, EmblemTemplateLine emblem,
	    Date date) throws ServerArchipelException {
	ResultSet rs = null;
	PreparedStatement stmt = null;
	try {
	    // The same statement as getAllGeneralEmblemPrices is used, so the two agree on which rows
	    // count. A handled error gives false.
	    stmt = selectGeneralEmblemPrice(generalPriceList, emblem, date);
	    if (stmt == null)
		return false;
	    rs = stmt.executeQuery();
	    if (rs.next()) {
		return true;
	    }
	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	} finally {
	    DbUtils.close(rs, stmt);
	}
	return false;

    }
	
	
	/**
	 * Asserts if a general emblem sales price exists for a particular {@link EmblemTemplateLine}
	 * and a particular {@link GeneralPriceList} and from a particular {@link Date}
	 * 
	 * @param generalPriceList The {@link GeneralPriceList}
	 * @param etl The {@link EmblemTemplateLine}
	 * @param date The date
	 * @return <li> <code>false</code> If nothing was found 
	 * <li> <code>true</code> If something was found
	 * @throws ServerArchipelException
	 */
	public boolean existsGeneralEmblemSalesPrice(GeneralPriceList generalPriceList, EmblemTemplateLine etl, Date date) throws ServerArchipelException{
		ResultSet rs = null;
		PreparedStatement stmt = null;
		
		try {
			stmt = selectGeneralEmblemSalesPrice(generalPriceList, etl, date);
			if(stmt == null)
				return false;
			
			rs = stmt.executeQuery();
			
			return rs.next();
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}finally{
			DbUtils.close(rs, stmt);
		}	
	}
	
	/**
	 * Picks rent prices by size billing group in a fixed fallback order and returns the first
	 * non-empty result. When special sizes are charged for this customer: the product size's own
	 * group, then the standard group if it differs and is positive, then no group (-1). Otherwise:
	 * no group first, then the standard group if positive. An empty list means nothing matched at
	 * any step.
	 */
	private ArrayList<GeneralRentPrice> findAllGeneralChangesPerWeekWPriceByStartDate(DTOGeneralChangesPerWeekRentPriceBySizeBillingGroupParameter dtoParameter, Date date, int priority, long customerID) throws ServerArchipelException {
		// -1 stands for no standard size billing group; any id not above 0 skips the
		// standard-group attempts.
		long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup()!=null? pdSizeBillingGroup.getStandardSizeBillingGroup().getID():-1;
		long sizeDefinitionID =  dtoParameter.getSizeDefinitionID();
		long finishingMethodID = dtoParameter.getFinishingMethodID();
		
		// special sizes are charged: try the size billing group of the product size first,
		// then the standard size billing group, then prices without a size billing group
		if (hasChargeSpecialSize() && shouldChargeSpecialRentPrice(customerID)) {
		    long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(dtoParameter.getProductID(),
                    dtoParameter.getSizeDefinitionID());
			dtoParameter.setSizeBillingGroupID(sizeBillingGroupID);
			ArrayList<GeneralRentPrice> generalRentPrices = findAllGeneralChangesPerWeekRentPriceByStartDateAndSizeBillingGroup(dtoParameter, date, priority);
			if(!generalRentPrices.isEmpty()){
				return generalRentPrices;
			}
			if ((sizeBillingGroupID != standardSizeBillingGroupID) && (standardSizeBillingGroupID>0)) {
				// Size definition and finishing method are reset before each retry because the
				// lookup changes them on the DTO.
				dtoParameter.setSizeDefinitionID(sizeDefinitionID);
				dtoParameter.setFinishingMethodID(finishingMethodID);
				dtoParameter.setSizeBillingGroupID(standardSizeBillingGroupID);
				generalRentPrices = findAllGeneralChangesPerWeekRentPriceByStartDateAndSizeBillingGroup(dtoParameter, date, priority);
				if(!generalRentPrices.isEmpty()){
					return generalRentPrices;
				}
			}
			dtoParameter.setSizeBillingGroupID(-1);
			dtoParameter.setSizeDefinitionID(sizeDefinitionID);
			dtoParameter.setFinishingMethodID(finishingMethodID);
			return findAllGeneralChangesPerWeekRentPriceByStartDateAndSizeBillingGroup(dtoParameter, date, priority);
		}
		// first try prices without a size billing group, then the standard size billing group
		dtoParameter.setSizeBillingGroupID(-1);
		ArrayList<GeneralRentPrice> generalRentPrices = findAllGeneralChangesPerWeekRentPriceByStartDateAndSizeBillingGroup(dtoParameter, date, priority);
		if(!generalRentPrices.isEmpty()){
			return generalRentPrices;
		}
		if (standardSizeBillingGroupID > 0) {
			dtoParameter.setSizeDefinitionID(sizeDefinitionID);
			dtoParameter.setFinishingMethodID(finishingMethodID);
			dtoParameter.setSizeBillingGroupID(standardSizeBillingGroupID);
			return findAllGeneralChangesPerWeekRentPriceByStartDateAndSizeBillingGroup(dtoParameter, date, priority);
		}
		return generalRentPrices;
	}
	
	
	
	/**
	 * Builds four union-all branches with slots 1 to 4 and binds the same parameter block four
	 * times: exact size and finishing method, special size with the given finishing method, given
	 * size with the special finishing method, then special size and special finishing method. The
	 * bind order below must match the branch order, or parameters shift into the wrong branch.
	 */
	private ArrayList<GeneralRentPrice> findAllGeneralChangesPerWeekRentPriceByStartDateAndSizeBillingGroup(DTOGeneralChangesPerWeekRentPriceBySizeBillingGroupParameter parameterObject, Date date, int priority) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList<GeneralRentPrice> prices = new ArrayList<>();
		
		try {
			sqlStatement = getSqlStatementGeneralChargesPerWeekRentPrice(parameterObject.isFindBestFitPriceForGivenNoOfChanges(), parameterObject.isUseSysSettingSetPricePerChange(), 1, parameterObject.getSizeBillingGroupID()) 
					    + "union all \n"
						+ getSqlStatementGeneralChargesPerWeekRentPrice(parameterObject.isFindBestFitPriceForGivenNoOfChanges(), parameterObject.isUseSysSettingSetPricePerChange(), 2, parameterObject.getSizeBillingGroupID())					   	  
					    + "union all \n"
						+ getSqlStatementGeneralChargesPerWeekRentPrice(parameterObject.isFindBestFitPriceForGivenNoOfChanges(), parameterObject.isUseSysSettingSetPricePerChange(), 3, parameterObject.getSizeBillingGroupID()) 
					    + "union all \n"
						+ getSqlStatementGeneralChargesPerWeekRentPrice(parameterObject.isFindBestFitPriceForGivenNoOfChanges(), parameterObject.isUseSysSettingSetPricePerChange(), 4, parameterObject.getSizeBillingGroupID());

			
					// Order by column 7, then start date (column 3) and column 6; when neither
					// flag holds, no order is appended and row order is whatever the union yields,
					// which also affects where the loop below stops.
					if(!parameterObject.isFindBestFitPriceForGivenNoOfChanges()){
						if(parameterObject.isUseSysSettingSetPricePerChange()){
							sqlStatement += " order by 7 asc, 3 " + (parameterObject.isOrderStartDateDesc() ? "desc " : "asc ") 
												 + ", 6 desc";
						}
					}else{
						sqlStatement += "order by 7 asc, 6 desc,  3 " + (parameterObject.isOrderStartDateDesc() ? "desc " : "asc ");
					}

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			long sizeDefinitionID = parameterObject.getSizeDefinitionID();
			// The date filter is kept only when ordering by start date descending or matching the
			// start date exactly; otherwise it is cleared to null before binding, so the date is
			// no longer passed as a bound parameter.
			parameterObject.setDate(parameterObject.isOrderStartDateDesc() || parameterObject.isExactMatchStartDate() ? parameterObject.getDate() : null);
			index = setGeneralChangePerWeekRentPriceSqlStatementParams(stmt, index, parameterObject);
			// The size definition and finishing method are overwritten per branch and only the
			// size is restored afterwards, so the caller's DTO leaves this method with the special
			// finishing method set. Callers that retry must reset the finishing method themselves.
			parameterObject.setSizeDefinitionID(getSpecialSizeStarID());
			index = setGeneralChangePerWeekRentPriceSqlStatementParams(stmt, index, parameterObject);
			parameterObject.setSizeDefinitionID(sizeDefinitionID);
			parameterObject.setFinishingMethodID(getSpecialFinishingMethodID());
			index = setGeneralChangePerWeekRentPriceSqlStatementParams(stmt, index, parameterObject);
			parameterObject.setSizeDefinitionID(getSpecialSizeStarID());
			index = setGeneralChangePerWeekRentPriceSqlStatementParams(stmt, index, parameterObject);
			rs = stmt.executeQuery();
			GeneralRentPrice grp;
			boolean found = false;
			
			// Rows arrive in the requested order; every row is kept until the first one whose
			// start date lies before the given date, which is added and ends the loop. With no
			// such row, every row is returned.
			while(rs.next() && !found){
			    index = 1;
				grp = new GeneralRentPrice(rs.getLong(index++));
				
				grp.setPrice(rs.getDouble(index++));
				grp.setStartDate(rs.getDate(index++));
				
				grp.setProduct(new Product(parameterObject.getProductID()));
				// Product, size and finishing method come from the DTO, not from the row, so after
				// the rebinding above a price found through a special size or special finishing
				// method still carries the special values last set on the DTO.
				grp.setSizeDefinition(new SizeDefinition(parameterObject.getSizeDefinitionID()));
				grp.setFinishingMethod(new FinishingMethod(parameterObject.getFinishingMethodID()));
				
				grp.setGeneralPriceList(parameterObject.getPriceList());
				
				grp.setSystemUserID(rs.getLong(index++));				
				grp.setTimestamp(rs.getTimestamp(index++));
				grp.setChangesPerWeek(rs.getInt(index++));
				if (parameterObject.getSizeBillingGroupID()>0) {
					grp.setSizeBillingGroup(new SizeBillingGroup(parameterObject.getSizeBillingGroupID()));
				}
				
				grp.setPriority(priority);
				prices.add(grp);
				// stop after the first price starting before the given date
				if(ABSDateUtils.compareSQLDates(grp.getStartDate(), date) < 0){
					found = true;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return prices;
		}finally{
			DbUtils.close(rs, stmt);
		}
		
		return prices;
	}
	
	/**
	 * Finds a {@link GeneralServiceEventPrice}
	 * 
	 * @param serviceEvent The {@link GeneralServiceEventPrice}
	 * @param date The date
	 * @return The {@link GeneralServiceEventPrice}
	 * @throws ServerArchipelException
	 */
	public GeneralServiceEventPrice findGeneralServiceEventPrice(GeneralServiceEventPrice serviceEvent, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		int index;
		
		// Takes the latest price starting on or before the date; null when none exists or the
		// query fails.
		sqlStatement = "select GENERALSERVICEEVENTPRICE_ID," + '\n'  
			   		 + "       PRICE," + '\n'
			   		 + "       STARTDATE," + '\n'
			   		 + "       SYSTEMUSER_ID," + '\n'
			   		 + "       TIMESTAMP" + '\n'
			   		 + "  from GENERALSERVICEEVENTPRICE" + '\n'
			   		 + " where GENERALPRICELIST_ID = ?" + '\n'
			   		 + "   and TYPE = ?" + '\n'
			   		 + "   and STARTDATE <= ?" + '\n'
			   		 + " order by STARTDATE desc" + '\n'
			   		 + " fetch first row only";
			
		try{
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, serviceEvent.getGeneralPriceList().getID());
			stmt.setInt(index++, serviceEvent.getType());
			stmt.setDate(index, date);
			rs = stmt.executeQuery();
			
			if(!rs.next()) {
				return null;
			}
			index = 1;
			GeneralServiceEventPrice generalServiceEventPrice = new GeneralServiceEventPrice(rs.getLong(index++));
			generalServiceEventPrice.setPrice(rs.getDouble(index++));
			generalServiceEventPrice.setStartDate(rs.getDate(index++));
			generalServiceEventPrice.setSystemUserID(rs.getLong(index++));
			generalServiceEventPrice.setTimestamp(rs.getTimestamp(index));
			generalServiceEventPrice.setType(serviceEvent.getType());
			generalServiceEventPrice.setGeneralPriceList(serviceEvent.getGeneralPriceList());
			
			return generalServiceEventPrice;
			
		}catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(rs, stmt);
		}
		
		return null;
	}
	
	/**
	 * Finds a {@link CustomerServiceEventPrice}
	 * 
	 * @param serviceEvent The {@link CustomerServiceEventPrice}
	 * @param customer The {@link Customer}
	 * @param date The date
	 * @return The {@link CustomerServiceEventPrice}
	 * @throws ServerArchipelException
	 */
	public CustomerServiceEventPrice findCustomerServiceEventPrice(CustomerServiceEventPrice serviceEvent, Customer customer, Date date) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try{
			Connection con = Transaction.getConnection();
			sqlStatement = "select CUSTOMERSERVICEEVENTPRICE_ID," + '\n' 
					     + "       PRICE," + '\n'
					     + "       STARTDATE," + '\n'
					     + "       SYSTEMUSER_ID," + '\n'
					     + "       TIMESTAMP" + '\n'
					     + "  from CUSTOMERSERVICEEVENTPRICE" + '\n'
					     + " where CUSTOMER_ID = ?" + '\n'
					     + "   and TYPE = ?" + '\n'
					     + "   and STARTDATE <= ?" + '\n'
					     + " order by STARTDATE desc" + '\n'
					     + " fetch first row only";
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, customer.getID());
			stmt.setInt(index++, serviceEvent.getType());
			stmt.setDate(index, date);
			rs = stmt.executeQuery();
			
			
			if(!rs.next()) {
				return null;
			}
			index = 1;
			CustomerServiceEventPrice customerServiceEventPrice = new CustomerServiceEventPrice(rs.getLong(index++));
			customerServiceEventPrice.setPrice(rs.getDouble(index++));
			customerServiceEventPrice.setStartDate(rs.getDate(index++));
			customerServiceEventPrice.setSystemUserID(rs.getLong(index++));
			customerServiceEventPrice.setTimestamp(rs.getTimestamp(index));
			customerServiceEventPrice.setType(serviceEvent.getType());
			customerServiceEventPrice.setCustomerID(customer.getID());
			
			return customerServiceEventPrice;
			
		}catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(rs, stmt);
		}
		
		return null;
	}
	
	/**
	 * Finds the discounts of price types 2 and 1
	 * for the given {@link ProductListPerCustomer} at the current date
	 * 
	 * @param plpc The {@link ProductListPerCustomer}
	 * @return The {@link Hashtable} with the discounts, keyed by price type
	 * @throws ServerArchipelException
	 */
	public Hashtable getAllProductListPerCustomerDiscounts(ProductListPerCustomer plpc) throws ServerArchipelException {
		// Discounts are keyed by price type; a type without a discount on today's date is absent
		// rather than null.
		Hashtable allDiscounts = new Hashtable<Integer, GenericDiscount>(2);
		Date currDate = Date.valueOf(LocalDate.now());
		
		GenericDiscount gd = findDiscount(2, plpc, currDate);
		
		if (gd != null)
			allDiscounts.put(2, gd);
		
		gd = findDiscount(1, plpc, currDate);
		if (gd != null)
			allDiscounts.put(1, gd);
		
		return allDiscounts;
	}
	
	/**
	 * Asserts if the {@link SizeBillingGroup} is standard
	 * 
	 * @param priceType The type of the price: 2 rent, 3 replacement, 4 sales
	 * 
	 * @param price The {@link GenericPrice}
	 * @return <li><code>true</code> If the {@link SizeBillingGroup} is standard
	 * <li><code>false</code> If the {@link SizeBillingGroup} is not standard
	 * @throws ServerArchipelException
	 */
	public boolean checkSizeBillingGroupStandard(int priceType, GenericPrice price) throws ServerArchipelException {
		// Defaults to true, so an unknown price type counts as standard. A missing size billing
		// group on the row also reads as standard through nvl. If the price row itself does not
		// exist, rs.getString fails and the SQLException path returns false.
		boolean result = true;
		String priceEntity = getPriceEntity(priceType, price);
		
		if(ABSStringUtils.isEmpty(priceEntity))  {
			return result;
		}
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// The table name is concatenated from getPriceEntity, which returns only fixed names,
			// and the id column is that table name plus _ID, such as GENERALRENTPRICE_ID.
			String sqlStatement = "select nvl(sbg.STANDARD, 'Y') isSbgStandard" 
								+ "  from " + priceEntity + " gp"
				                + "  left outer join SIZEBILLINGGROUP sbg on sbg.SIZEBILLINGGROUP_ID = gp.SIZEBILLINGGROUP_ID"
                 				+ " where gp." + priceEntity + "_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, price.getID());
			rs = stmt.executeQuery();
			rs.next();
		    result = "Y".equals(rs.getString(1));
				
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			result = false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}
	
	/**
	 * Delete all prices with not-standard {@link SizeBillingGroup}
	 * for the same owner, {@link Product}, {@link SizeDefinition} and start date as the given price
	 * 
	 * @param priceType The type of the price: 2 rent, 3 replacement, 4 sales
	 * 
	 * @param price The {@link GenericPrice}
	 * @throws ServerArchipelException
	 */
	public void deleteNotStandardSizeBillingGroupPrices(int priceType, GenericPrice price) throws ServerArchipelException {
		String priceEntity = getPriceEntity(priceType, price);
		
		if(ABSStringUtils.isEmpty(priceEntity))  {
			return;
		}

		boolean isCustomerRentPrice = (price instanceof CustomerRentPrice);
		// Only general rent prices are keyed by finishing method; customer rent prices are keyed
		// by the product list per customer alone, so product and size conditions are left out for
		// them.
		String sqlCondGeneralRentPriceFinishingMethod 
			= (!isCustomerRentPrice && priceType == 2  
			? " and FINISHINGMETHOD_ID = ?"
			: "");
		String idColumn = "";
		long idValue = -1;
		
		if (isCustomerRentPrice) {
			idColumn = "PRODUCTLISTPERCUSTOMER_ID";
			idValue = ((CustomerRentPrice)price).getProductListPerCustomer().getID();
		} else if(price instanceof CustomerReplacementPrice) {
			idColumn = "CUSTOMER_ID";
			idValue = ((CustomerReplacementPrice)price).getCustomerID();
		} else if(price instanceof CustomerSalesPrice) {
			idColumn = "CUSTOMER_ID";
			idValue = ((CustomerSalesPrice)price).getCustomerID();
		} else {
			idColumn = "GENERALPRICELIST_ID";
			idValue = price.getGeneralPriceList().getID();
		}
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			// Removes only rows whose group is marked STANDARD = 'N'; rows with no size billing
			// group do not match the IN subquery and are kept. The placeholders are owner id, then
			// product, size and finishing method when present, then start date, bound in that
			// order below.
			String sqlStatement = "    delete from " + priceEntity
			                    + "                       where " + idColumn + " = ?"
			                    + (!isCustomerRentPrice
			                    ? " and PRODUCT_ID = ?"
			                    + "                         and SIZEDEFINITION_ID = ?"
			                    + sqlCondGeneralRentPriceFinishingMethod
			                    : "")
			                    + "                         and STARTDATE = ?"
			                    + "                         and (SIZEBILLINGGROUP_ID in"
			                    + " (select SIZEBILLINGGROUP_ID"
			                    + "                                                         from SIZEBILLINGGROUP"
			                    + "                                                        where STANDARD = 'N'))";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, idValue);
			if (!isCustomerRentPrice) {
				idx = doBindPriceEntityStatement(priceType, price, stmt, idx);
			}
			stmt.setDate(idx, price.getStartDate());// insert the start date
			stmt.executeUpdate();
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Maps the price type to its table: 2 rent, 3 replacement, 4 sales, with a CUSTOMER or GENERAL
	 * prefix by class, e.g. type 3 with a GeneralReplacementPrice gives GENERALREPLACEMENTPRICE.
	 * Any other type gives an empty string, which callers treat as nothing to do.
	 */
	private static String getPriceEntity(int priceType, GenericPrice price) {
		switch (priceType) {
		case 2 :	
			return (price instanceof CustomerRentPrice ? "CUSTOMER" : "GENERAL") + "RENTPRICE";
		case 3 :
			return (price instanceof CustomerReplacementPrice ? "CUSTOMER" : "GENERAL") + "REPLACEMENTPRICE";
		case 4 :
			return (price instanceof CustomerSalesPrice ? "CUSTOMER" : "GENERAL") + "SALESPRICE";	
		}
		return "";
	}
	
	/**
	 * Binds product and size, plus finishing method for type 2, and returns the next free index.
	 * Type 2 casts to GeneralRentPrice, so it must not be reached with a customer rent price; the
	 * caller skips this method for those.
	 */
	private static int doBindPriceEntityStatement(int priceType, GenericPrice price, PreparedStatement stmt, int idx) throws SQLException {	
		if(priceType == 2) {
			GeneralRentPrice grp = (GeneralRentPrice) price;
			stmt.setLong(idx++, grp.getProduct().getID());
			stmt.setLong(idx++, grp.getSizeDefinition().getID());
			stmt.setLong(idx++, grp.getFinishingMethod().getID());
			
		} else {	
			stmt.setLong(idx++, getProduct(priceType, price).getID());
			stmt.setLong(idx++, getSizeDefinition(priceType, price).getID());
		}
		return idx;
	}
	
	private static Product getProduct(int priceType, GenericPrice price) {
		switch (priceType) {
		case 3 :
			return price instanceof CustomerReplacementPrice ? ((CustomerReplacementPrice)price).getProduct() : ((GeneralReplacementPrice)price).getProduct();
		case 4 :
			return price instanceof CustomerSalesPrice ? ((CustomerSalesPrice)price).getProduct() : ((GeneralSalesPrice)price).getProduct();
		}
		// Types other than 3 and 4 give a placeholder with id -1.
		return new Product(-1);
	}
	
	private static SizeDefinition getSizeDefinition(int priceType, GenericPrice price) {
		switch (priceType) {
		case 3 :
			return price instanceof CustomerReplacementPrice ? ((CustomerReplacementPrice)price).getSizeDefinition() : ((GeneralReplacementPrice)price).getSizeDefinition();
		case 4 :
			return price instanceof CustomerSalesPrice ? ((CustomerSalesPrice)price).getSizeDefinition() : ((GeneralSalesPrice)price).getSizeDefinition();
		}
		return new SizeDefinition(-1);
	}

}
