package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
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

    //--- service attributes
    ABSResourceBundle resServer;

    //--- dependent objects
    private PlantProcess plantProcess;
    private PDProductSize pdProductSize;
    private PDSizeBillingGroup pdSizeBillingGroup;
    
    private boolean hasUnderUse;
    private boolean ssSetPricePerChange;
    private boolean ssSetPricePerChangeRead = false;
    private boolean hasChargeSpecialSize;
    

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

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

}
