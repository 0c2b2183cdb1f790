package obvatia.dal.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralRepairPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements MethodObject {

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

}
