package obvatia.dal.customer;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerMinResValueAmount;
import obvatia.bl.billing.PLPCInsurancePrice;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractEmbTemp;
import obvatia.bl.contract.ContractEmbTempLine;
import obvatia.bl.contract.ContractEmbTempLinePrice;
import obvatia.bl.contract.ContractEmbTempPrice;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralSpecSizeChargePrice;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.EmblemTemplateLinePrice;
import obvatia.bl.garment.EmblemTemplatePrice;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductService;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.pwb.ResidentialRent;
import obvatia.bl.scan.IssueHistory;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractEmbTempLinePrice;
import obvatia.dal.contract.PDContractEmbTempPrice;
import obvatia.dal.contract.PDContractPriceList;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements MethodObject {

    private PDGeneralPriceList pdGeneralPriceList;
    private PDContract pdContract;
    private PDCustomer pdCustomer;
    private PDSizeBillingGroup pdSizeBillingGroup;
    private boolean washCOGPriceSeparate = false;
    private boolean washCOGPrice = false;
    private PDContractEmbTempPrice pdContractEmbTempPrice;
    private PDContractEmbTempLinePrice pdContractEmbTempLinePrice;
    private boolean hasChargeSpecialSize;
    protected ProductService productService;
    private PDContractPriceList pdContractPriceList;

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
            DiscountListPerCustomer discountListPerCustomer = (DiscountListPerCustomer) it.next();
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
}
