package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.billing.CustomerMinResValueAmount;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerBgProtectionPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDPLPCInsurancePrice;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements MethodObject {

	ABSResourceBundle resServer;

	private PDSizeDefinition pdSizeDefinition;

	private PDPLPCInsurancePrice pdPLPCInsurancePrice;

	private PDCustomerBgProtectionPrice pdCustomerBgProtectionPrice;

	private PDFinishingMethod pdFinishingMethod;

	private PlantProcess plantProcess;

	private PDCustomer pdCustomer;

	private PDProductSize pdProductSize;

	private PDSizeBillingGroup pdSizeBillingGroup;

	private boolean hasUnderUse;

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

	private boolean hasChargeSpecialSize;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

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

}
