package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.customer.GeneralEmblemPrice;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralRepairPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GeneralSpecialChargePrice;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.GeneralWeightPrice;
import obvatia.bl.customer.serviceevent.GeneralServiceEventPrice;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.RepairType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Builds the price-list rows offered for a general price update. The SQL text and the parameter
 * binding are assembled separately, so both must follow the same order.
 */
@SuppressWarnings("unchecked")
@Service
@Scope(value = "prototype")
public class PricesPDHelper implements MethodObject {

    /**
     * Only read for users who are not sysadmin. A sysadmin therefore never gets the user-group
     * filter.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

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

}
