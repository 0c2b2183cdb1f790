package obvatia.dal.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.contract.ContractEmbTemp;
import obvatia.bl.contract.ContractEmbTempLine;
import obvatia.bl.contract.ContractEmbTempLinePrice;
import obvatia.bl.contract.ContractEmbTempPrice;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerSpecialChargePrice;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.GeneralEmblemPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeBillGroupPerProdGroup;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ResidentialRent;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDCustomerImageCarePrice;
import obvatia.dal.billing.PDCustomerMinResValueAmount;
import obvatia.dal.billing.PDPLPCInsurancePrice;
import obvatia.dal.contract.PDContractEmbTempLinePrice;
import obvatia.dal.contract.PDContractEmbTempPrice;
import obvatia.dal.garment.PDEmblemTemplateLinePrice;
import obvatia.dal.garment.PDEmblemTemplatePrice;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.product.PDSizeBillGroupPerProdGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements MethodObject {
    private PDGeneralPriceList pdGeneralPriceList;
    private PDCustomerWashPrice pdCustomerWashPrice;
    private PDCustomerRentPrice pdCustomerRentPrice;
    private PDCustomerReplacementPrice pdCustomerReplacementPrice;
    private PDCustomerSalesPrice pdCustomerSalesPrice;
    private PDCustomerWeightPrice pdCustomerWeightPrice;
    private PDCustomerWashDiscount pdCustomerWashDiscount;
    private PDCustomerRentDiscount pdCustomerRentDiscount;
    private PDCustomerWeightDiscount pdCustomerWeightDiscount;
    private PDEmblemTemplateLinePrice pdEmblemTemplateLinePrice;
    private PDEmblemTemplatePrice pdEmblemTemplatePrice;
    private PDCustomerImageCarePrice pdCustomerImageCarePrice;
    private PDPLPCInsurancePrice pdPLPCInsurancePrice;
    private PDCustomerBgProtectionPrice pdCustomerBgProtectionPrice;
    private PDCustomerSpecialChargePrice pdCustomerSpecialChargePrice;
    private PDCustomerResidentialRentPrice pdCustomerResidentialRentPrice;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDCustomerMinResValueAmount pdCustomerMinResValueAmount;
    private PDCustomer pdCustomer;
    private boolean hasUnderUse;
    private PDGeneralSalesPrice pdGeneralSalesPrice;
    private PDProductGroup pdProductGroup;
    private PDSizeBillGroupPerProdGroup pdSizeBillGroupPerProdGroup;
    private PDContractEmbTempPrice pdContractEmbTempPrice;
    private PDContractEmbTempLinePrice pdContractEmbTempLinePrice;
    private PDGeneralSpecialChargePrice pdGeneralSpecialChargePrice;
    private boolean hasChargeSpecialSize;
    private PDGeneralEmblemPrice pdGeneralEmblemPrice;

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
}
