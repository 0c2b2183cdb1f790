package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerResidentialRentPrice;
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.customer.serviceevent.CustomerServiceEventPrice;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.RepairType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each caller its own instance, so the session read by getSession() belongs
 * to the current request.
 */
@Service
@Scope("prototype")
public class PricesPDHelper implements MethodObject {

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

}
