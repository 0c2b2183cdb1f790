package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements MethodObject {

    private PDProductSize pdProductSize;
    private PDSizeBillingGroup pdSizeBillingGroup;

    private boolean hasUnderUse;
    private boolean hasChargeSpecialSize;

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

}
