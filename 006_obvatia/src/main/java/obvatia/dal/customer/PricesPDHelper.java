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

}
