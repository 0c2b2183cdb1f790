package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public ArrayList getCollectionForSoilCount(long dipID, long customerID, Date date, long soilCountID,
                                               boolean alsoLoanProducts, long processingBUID, boolean calledFromCleanroomBatch, long washingProcessID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        // The washing process filter applies only to cleanroom batches. Every later
        // "washingProcessID > 0" test, in both the SQL and the binding, relies on this reset to
        // -1.
        if (!calledFromCleanroomBatch) {
            washingProcessID = -1;
        }
        try {
            // DEFAULTSOILPRODUCTS: 1 and 3 take the standard delivery lines of the
            // distribution point (3 adds the wearer inventory), 2 takes the customer's product list
            int setting = systemSettingsAndModulesMgr
                    .getIntSettingValue("DEFAULTSOILPRODUCTS");
            if (setting == 1 || setting == 3) {
                sqlStatement = "select DISTINCT "
                        + "PLPDP.PRODUCT_ID, "
                        + "PLPDP.SIZEDEFINITION_ID, "
                        + "PLPDP.FINISHINGMETHOD_ID, "
                        + "PLPC.DELAYEDEVENEXCHANGE, "
                        + "PLPC.SOILCOUNTMETHOD, 0 "
                        + ((calledFromCleanroomBatch) ? ", P.PARENTPRODUCT_ID, "
                        + "(select PARENT_PROD.CODE from PRODUCT PARENT_PROD where PARENT_PROD.PRODUCT_ID = P.PARENTPRODUCT_ID), "
                        + getCFsDescriptionSubSelect(
                        "P.PARENTPRODUCT_ID", "PRODUCT")
                        + ", "
                        + " PLPC.SOILWEIGHT,"
                        + "   (select PS.THEORETICALWEIGHT"
                        + "      from PRODUCTSIZE PS"
                        + "     where PS.PRODUCT_ID = P.PRODUCT_ID"
                        + "       and PS.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID"
                        + "),  P.THEORETICALWEIGHT "

                        : "")
                        + "from PRODUCTLISTPERDISTRIBPOINT PLPDP, PRODUCTLISTPERCUSTOMER PLPC, STANDARDDELIVERYLINE SDL "
                        + ((calledFromCleanroomBatch) ? " ,PRODUCT P " : "")
                        + " where PLPDP.DISTRIBUTIONPOINT_ID = ? "
                        + "and PLPC.CUSTOMER_ID = ? "
                        + "and PLPDP.PRODUCT_ID = PLPC.PRODUCT_ID "
                        + "and SDL.productlistperdistribpoint_id= PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID "
                        + "and SDL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID "
                        + "and  PLPDP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID "
                        + "and PLPC.DATEACTIVE <= ? "
                        + "and PLPC.DATEINACTIVE >= ? "
                        + "and PLPC.SOILCOUNTMETHOD in (1, 3) and PLPC.straightevenexchange ='N'";

                // A soil count ID of 0 or less means there is no existing count. Otherwise,
                // products already counted on that soil count, excluding unrelated loan lines, are
                // left out. The same test decides whether the SOILCOUNT_ID placeholder is bound.
                if (soilCountID > 0) {
                    sqlStatement += " and not exists "
                            + "(select SOILCOUNTLINE_ID "
                            + "FROM SOILCOUNTLINE "
                            + "WHERE SOILCOUNT_ID = ? AND "
                            + " PLPDP.PRODUCT_ID = SOILCOUNTLINE.PRODUCT_LINK_ID AND "
                            + " PLPDP.SIZEDEFINITION_ID = SOILCOUNTLINE.SIZEDEFINITION_LINK_ID AND "
                            + " PLPDP.FINISHINGMETHOD_ID = SOILCOUNTLINE.FINISHINGMETHOD_ID AND "
                            + "  SOILCOUNTLINE.UNRELATEDLOAN = 'N' )";
                }

                // The processing business unit is concatenated into the text rather than bound, so
                // it uses no placeholder and must not be counted in the binding order below. A
                // product only qualifies if the customer has an activity in that business unit for
                // the product's group.
                sqlStatement += " and ( exists "
                        + "(select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P "
                        + " where CA.ACTIVITY_ID = PG.ACTIVITY_ID and "
                        + " PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and "
                        + " P.PRODUCT_ID = PLPC.PRODUCT_ID and "
                        + " CA.CUSTOMER_ID = PLPC.CUSTOMER_ID and "
                        + " CA.PROCESSBUSINESSUNIT_ID = "
                        + processingBUID
                        + ")) ";
                // Product P exists in the outer query only in cleanroom mode, where it is joined
                // here. Outside cleanroom mode the washing filter never runs, so its reference to
                // P is never added.
                if (calledFromCleanroomBatch) {
                    sqlStatement += " and PLPC.PRODUCT_ID = P.PRODUCT_ID ";
                }

                // The customer line's own washing process wins. The product's washing process is
                // used only when the line's is null. The ID is bound twice, once for the direct
                // match and once for the alternatives lookup.
                if (washingProcessID > 0) {
                    sqlStatement +=
                            // the washing process may also be matched through its alternatives
                            " and (NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) = ? " +
                                    "\t\t\tor exists " +
                                    "       (select 1 " +
                                    "          from WASHINGPROCESSALTERNATIVE WPA " +
                                    "         where WPA.WASHINGPROCESS_ID = ? " +
                                    "           and WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID)) ) ";
                }
            } else if (setting == 2) {
                // Setting 2 reads the customer product list directly, without distribution point
                // delivery lines, so the distribution point ID is not bound in this branch.
                sqlStatement = "select DISTINCT "
                        + "PLPC.PRODUCT_ID,"
                        + "PLPC.SIZEDEFINITION_ID,"
                        + "PLPC.FINISHINGMETHOD_ID,"
                        + "PLPC.DELAYEDEVENEXCHANGE, "
                        + "PLPC.SOILCOUNTMETHOD, 0 "
                        + ((calledFromCleanroomBatch) ? ", P.PARENTPRODUCT_ID, "
                        + "(select PARENT_PROD.CODE from PRODUCT PARENT_PROD where PARENT_PROD.PRODUCT_ID = P.PARENTPRODUCT_ID), "
                        + getCFsDescriptionSubSelect(
                        "P.PARENTPRODUCT_ID", "PRODUCT")
                        + ", "
                        + " PLPC.SOILWEIGHT,"
                        + "   (select PS.THEORETICALWEIGHT"
                        + "      from PRODUCTSIZE PS"
                        + "     where PS.PRODUCT_ID = P.PRODUCT_ID"
                        + "       and PS.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID"
                        + "),  P.THEORETICALWEIGHT "
                        : "")
                        + "from PRODUCTLISTPERCUSTOMER PLPC "
                        + ((calledFromCleanroomBatch) ? " ,PRODUCT P " : "")
                        + "where PLPC.CUSTOMER_ID = ? and "
                        + " PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? and PLPC.SIZEDEFINITION_ID <> ? and PLPC.SOILCOUNTMETHOD in (1, 3) and PLPC.straightevenexchange ='N' ";
                if (soilCountID > 0) {
                    sqlStatement += " and not exists "
                            + "(select SOILCOUNTLINE_ID   FROM SOILCOUNTLINE   WHERE SOILCOUNT_ID = ? AND        PLPC.PRODUCT_ID = SOILCOUNTLINE.PRODUCT_LINK_ID "
                            + "AND        PLPC.SIZEDEFINITION_ID = "
                            + "       SOILCOUNTLINE.SIZEDEFINITION_LINK_ID AND        PLPC.FINISHINGMETHOD_ID = SOILCOUNTLINE.FINISHINGMETHOD_ID AND        SOILCOUNTLINE.UNRELATEDLOAN = 'N')";
                }
                sqlStatement += " and ( exists "
                        + "(select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P "
                        + " where CA.ACTIVITY_ID = PG.ACTIVITY_ID and "
                        + " PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and "
                        + " P.PRODUCT_ID = PLPC.PRODUCT_ID and "
                        + " CA.CUSTOMER_ID = PLPC.CUSTOMER_ID and "
                        + " CA.PROCESSBUSINESSUNIT_ID = "
                        + processingBUID
                        + ")) ";
                if (calledFromCleanroomBatch) {
                    sqlStatement += " and PLPC.PRODUCT_ID = P.PRODUCT_ID ";
                }
                if (washingProcessID > 0) {
                    sqlStatement +=
                            // the washing process may also be matched through its alternatives
                            " and (NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) = ? " +
                                    "\t\t\tor exists " +
                                    "       (select 1 " +
                                    "          from WASHINGPROCESSALTERNATIVE WPA " +
                                    "         where WPA.WASHINGPROCESS_ID = ? " +
                                    "           and WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID)) ) ";
                }

                // lines defined for the special size stand for every other size of the product
                sqlStatement += "union all "
                        + "select DISTINCT "
                        + "PLPC.PRODUCT_ID,"
                        + "B.SIZEDEFINITION_ID,"
                        + "PLPC.FINISHINGMETHOD_ID,"
                        + "PLPC.DELAYEDEVENEXCHANGE, "
                        + "PLPC.SOILCOUNTMETHOD, 0 "
                        + ((calledFromCleanroomBatch) ? ", P.PARENTPRODUCT_ID, "
                        + "(select PARENT_PROD.CODE from PRODUCT PARENT_PROD where PARENT_PROD.PRODUCT_ID = P.PARENTPRODUCT_ID), "
                        + getCFsDescriptionSubSelect(
                        "P.PARENTPRODUCT_ID", "PRODUCT")
                        + ", "
                        + " PLPC.SOILWEIGHT,"
                        + "   (select PS.THEORETICALWEIGHT"
                        + "      from PRODUCTSIZE PS"
                        + "     where PS.PRODUCT_ID = P.PRODUCT_ID"
                        + "       and PS.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID"
                        + "),  P.THEORETICALWEIGHT "
                        : "")
                        + "from PRODUCTLISTPERCUSTOMER PLPC, PRODUCTSIZE B "
                        + ((calledFromCleanroomBatch) ? " ,PRODUCT P " : "")
                        + "where PLPC.CUSTOMER_ID = ? and "
                        + "      PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? and "
                        + "      PLPC.SOILCOUNTMETHOD in (1, 3) and PLPC.straightevenexchange ='N' "
                        + "      AND PLPC.SIZEDEFINITION_ID = ? "
                        + "      AND PLPC.PRODUCT_ID = B.PRODUCT_ID "
                        + "      AND B.SIZEDEFINITION_ID <> ? ";

                if (soilCountID > 0) {
                    sqlStatement += "and not exists (select SOILCOUNTLINE_ID "
                            + "FROM SOILCOUNTLINE "
                            + "WHERE SOILCOUNT_ID = ? AND "
                            + "PLPC.PRODUCT_ID = SOILCOUNTLINE.PRODUCT_LINK_ID "
                            + "AND "
                            + "B.SIZEDEFINITION_ID = "
                            + "SOILCOUNTLINE.SIZEDEFINITION_LINK_ID AND "
                            + "PLPC.FINISHINGMETHOD_ID = SOILCOUNTLINE.FINISHINGMETHOD_ID AND "
                            + "SOILCOUNTLINE.UNRELATEDLOAN = 'N')";
                }
                sqlStatement += " and ( exists "
                        + "(select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P "
                        + " where CA.ACTIVITY_ID = PG.ACTIVITY_ID and "
                        + " PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and "
                        + " P.PRODUCT_ID = PLPC.PRODUCT_ID and "
                        + " CA.CUSTOMER_ID = PLPC.CUSTOMER_ID and "
                        + " CA.PROCESSBUSINESSUNIT_ID = "
                        + processingBUID
                        + ")) ";
                if (calledFromCleanroomBatch) {
                    sqlStatement += " and PLPC.PRODUCT_ID = P.PRODUCT_ID ";
                }
                if (washingProcessID > 0) {
                    sqlStatement += " and (NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) " +
                            "= ? " +
                            "\t\t\tor exists " +
                            "       (select 1 " +
                            "          from WASHINGPROCESSALTERNATIVE WPA " +
                            "         where WPA.WASHINGPROCESS_ID = ? " +
                            "           and WPA.ALTERNATIVEWASHINGPROCESS_ID " +
                            "= NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID)) )"
                            +
                            " ";
                }
            }


            // Setting 3 extends the setting 1 query with a UNION, so duplicate rows across the two
            // parts collapse in the database. A line covered by a standard delivery line for the
            // same size at this distribution point is excluded here, and so is a wildcard ('*')
            // size line when the customer also has an explicit line for that size and finishing
            // method.
            if (setting == 3) {

                // adds the products from the wearer inventory of the distribution point
                sqlStatement += " UNION "
                        + "select  DISTINCT wi.product_id, \n"
                        + "                WI.Sizedefinition_Id, \n"
                        + "                wi.FINISHINGMETHOD_ID, \n"
                        + "                PLPC.DELAYEDEVENEXCHANGE, \n"
                        + "                PLPC.SOILCOUNTMETHOD,  \n"
                        + "                0 \n"
                        + ((calledFromCleanroomBatch) ? ", P.PARENTPRODUCT_ID, "
                        + "(select PARENT_PROD.CODE from PRODUCT PARENT_PROD where PARENT_PROD.PRODUCT_ID = P.PARENTPRODUCT_ID), "
                        + getCFsDescriptionSubSelect(
                        "P.PARENTPRODUCT_ID", "PRODUCT")
                        + ", "
                        + " PLPC.SOILWEIGHT,"
                        + "   (select PS.THEORETICALWEIGHT"
                        + "      from PRODUCTSIZE PS"
                        + "     where PS.PRODUCT_ID = P.PRODUCT_ID"
                        + "       and PS.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID"
                        + "),  P.THEORETICALWEIGHT "
                        : "")
                        + " from    customer a \n"
                        + ",        department b \n"
                        + ",        distributionpoint c \n"
                        + ",        productlistpercustomer PLPC \n"
                        + ",        product p \n"
                        + ",        wearerinventory wi \n"
                        + ",        weareremployment we \n"
                        + ",        sizedefinition sd \n"
                        + " where    a.customer_id = b.customer_id \n"
                        + "     and b.department_id = c.department_id \n"
                        + "     and PLPC.customer_id = a.customer_id \n"
                        + "     and plpc.product_id=p.product_id \n"
                        + "     and we.distributionpoint_id = c.distributionpoint_id \n"
                        + "     and    wi.weareremployment_id=we.weareremployment_id \n"
                        + "               and wi.product_id = p.product_id \n"
                        + "               and wi.sizedefinition_id=sd.sizedefinition_id \n"
                        + "               and wi.dateactive <= ? \n"
                        + "               and wi.dateinactive >= ? \n"
                        + "               and wi.circinventory+wi.freeofchargeqty > 0 \n"
                        + "     and PLPC.dateactive <= ? \n"
                        + "     and PLPC.dateinactive > ? \n"
                        + "     and not exists ( select 1 "
                        + " from   productlistperdistribpoint plpd,"
                        + "  standarddeliveryline sdl \n"
                        + "             where  plpd.distributionpoint_id = c.distributionpoint_id \n"
                        + "                and plpd.productlistperdistribpoint_id=sdl.productlistperdistribpoint_id \n"
                        + "                and sdl.productlistpercustomer_id=plpc.productlistpercustomer_id \n"
                        + "                and plpd.sizedefinition_id=sd.sizedefinition_id \n"
                        + "                and plpd.product_id = p.product_id \n"
                        + "                and sdl.dateactive <= ? and sdl.dateinactive >= ? ) \n"
                        + "      and PLPC.soilcountmethod  in (1,3) \n"
                        + "      and PLPC.straightevenexchange = 'N'     \n"
                        + "      and ((PLPC.sizedefinition_id = sd.sizedefinition_id) or \n"
                        + "       (PLPC.sizedefinition_id =  (select sdef.sizedefinition_id \n"
                        + "             from sizedefinition sdef" +
                        "  where sdef.code = '*') and not exists ( select 1 from productlistpercustomer plpcs where \n"
                        + "       plpcs.customer_id=a.customer_id and plpcs.product_id=p.product_id and plpcs.sizedefinition_id=sd.sizedefinition_id \n"
                        + "       and plpcs.finishingmethod_id=wi.finishingmethod_id\r\n"
                        + "       and plpcs.dateactive <= ? \n"
                        + "   and plpcs.dateinactive > ? \n"
                        + "       )))"
                        + "      and c.distributionpoint_id = ? \n ";

                sqlStatement += " and ( exists "
                        + "(select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P "
                        + " where CA.ACTIVITY_ID = PG.ACTIVITY_ID and "
                        + " PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and "
                        + " P.PRODUCT_ID = PLPC.PRODUCT_ID and "
                        + " CA.CUSTOMER_ID = PLPC.CUSTOMER_ID and "
                        + " CA.PROCESSBUSINESSUNIT_ID = "
                        + processingBUID
                        + ")) ";
                if (calledFromCleanroomBatch) {
                    sqlStatement += " and PLPC.PRODUCT_ID = P.PRODUCT_ID ";
                }

                if (washingProcessID > 0) {
                    sqlStatement +=
                            // the washing process may also be matched through its alternatives
                            " and (NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) = ? " +
                                    "\t\t\tor exists " +
                                    "       (select 1 " +
                                    "          from WASHINGPROCESSALTERNATIVE WPA " +
                                    "         where WPA.WASHINGPROCESS_ID = ? " +
                                    "           and WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID)) ) ";
                }
            }


            // The loan part is also joined with union all, and its rows are never checked for
            // duplicates except under setting 2 through containsPLPC.
            if (alsoLoanProducts) {
                sqlStatement += " union all "
                        + getLoanProductsSql(soilCountID > 0, -1,
                        calledFromCleanroomBatch, washingProcessID,
                        false);
            }
            stmt = con.prepareStatement(sqlStatement);
            // Parameters must be bound in exactly the order their placeholders appear in the
            // assembled text. That order is the setting 1/3 block, then setting 2, then the
            // setting 3 wearer-inventory part, then the loan part, and within each block the same
            // conditional order as when the SQL was built. Adding a placeholder to any fragment
            // requires a matching bind here in the same position.
            int i = 1;
            if (setting == 1 || setting==3) {

                // The cleanroom columns sit in the select list before the where clause, so their
                // language parameter comes first in each branch. This is bound per branch because
                // each branch repeats the description sub-select.
                if (calledFromCleanroomBatch) {
                    stmt.setLong(i++, getSession().getCurrentLanguage()
                            .getID());
                }

                stmt.setLong(i++, dipID);
                stmt.setLong(i++, customerID);
                stmt.setDate(i++, date);
                stmt.setDate(i++, date);

                if (soilCountID > 0) {
                    stmt.setLong(i++, soilCountID);
                }

                if (washingProcessID > 0) {
                    stmt.setLong(i++, washingProcessID);
                    stmt.setLong(i++, washingProcessID);
                }
            }
            if (setting == 2) {

                if (calledFromCleanroomBatch) {
                    stmt.setLong(i++, getSession().getCurrentLanguage()
                            .getID());
                }

                stmt.setLong(i++, customerID);
                stmt.setDate(i++, date);
                stmt.setDate(i++, date);
                // The first branch excludes the special size. The second branch turns each
                // special-size line into one row per other size defined in PRODUCTSIZE for that
                // product, which is why that branch binds the special size twice.
                stmt.setLong(i++, getSpecialSizeID());

                if (soilCountID > 0) {
                    stmt.setLong(i++, soilCountID);
                }

                if (washingProcessID > 0) {
                    stmt.setLong(i++, washingProcessID);
                    stmt.setLong(i++, washingProcessID);
                }

                if (calledFromCleanroomBatch) {
                    stmt.setLong(i++, getSession().getCurrentLanguage()
                            .getID());
                }

                stmt.setLong(i++, customerID);
                stmt.setDate(i++, date);
                stmt.setDate(i++, date);
                stmt.setLong(i++, getSpecialSizeID());
                stmt.setLong(i++, getSpecialSizeID());

                if (soilCountID > 0) {
                    stmt.setLong(i++, soilCountID);
                }

                if (washingProcessID > 0) {
                    stmt.setLong(i++, washingProcessID);
                    stmt.setLong(i++, washingProcessID);
                }
            }

            if (setting == 3) {

                if (calledFromCleanroomBatch) {
                    stmt.setLong(i++, getSession().getCurrentLanguage()
                            .getID());
                }

                // Eight dates in text order: wearer inventory active and inactive, customer line
                // active and inactive, delivery line active and inactive, and the explicit-size
                // check active and inactive. The distribution point comes last.
                stmt.setDate(i++, date);
                stmt.setDate(i++, date);
                stmt.setDate(i++, date);
                stmt.setDate(i++, date);

                stmt.setDate(i++, date);
                stmt.setDate(i++, date);
                stmt.setDate(i++, date);
                stmt.setDate(i++, date);


                stmt.setLong(i++, dipID);

                if (washingProcessID > 0) {
                    stmt.setLong(i++, washingProcessID);
                    stmt.setLong(i++, washingProcessID);
                }
            }

            if (alsoLoanProducts) {
                if (calledFromCleanroomBatch) {
                    stmt.setLong(i++, getSession().getCurrentLanguage()
                            .getID());
                }

                // The order matches the fixed placeholders of the loan SQL: distribution point,
                // customer, special size, five dates, special size again and the literal 3. The
                // optional soil count and washing process follow under the same conditions used
                // when the SQL was built.
                stmt.setLong(i++, dipID);
                stmt.setLong(i++, customerID);
                stmt.setLong(i++, getSpecialSizeID());
                stmt.setDate(i++, date);
                stmt.setDate(i++, date);
                stmt.setDate(i++, date);
                stmt.setDate(i++, date);
                stmt.setDate(i++, date);
                stmt.setLong(i++, getSpecialSizeID());
                stmt.setLong(i++, 3);

                if (soilCountID > 0) {
                    stmt.setLong(i++, soilCountID);
                }

                if (washingProcessID > 0) {
                    stmt.setLong(i++, washingProcessID);
                    stmt.setLong(i++, washingProcessID);
                }

            }

            rs = stmt.executeQuery();
            // The fetch size serves only as an initial capacity hint. The list grows as rows are
            // read, and an empty result gives an empty list. Any exception goes to
            // ExceptionHandlerServer, so the returned value can be null if the handler returns
            // instead of rethrowing.
            resultArrayList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                int index = 1;
                ProductListPerCustomer plpc = new ProductListPerCustomer();
                plpc.setProduct(new Product(rs.getLong(index++)));
                plpc.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                plpc.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                plpc.setDelayedEvenExchange(rs.getInt(index++));
                plpc.setSoilCountMethod(rs.getInt(index++));
                // The sixth column is always the constant 0 in the queries built here, so the
                // source charge rent is 0 for those rows.
                plpc.setSrcChargeRent(rs.getInt(index++));

                if (calledFromCleanroomBatch) {
                    plpc.getProduct().setParentProduct(new Product(rs.getLong(index++)));
                    plpc.getProduct().getParentProduct().setCode(rs.getString(index++));
                    plpc.getProduct().getParentProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));

                    double plpcSoilWeight = rs.getDouble(index++);
                    double productSizeWeight = rs.getDouble(index++);
                    double productWeight = rs.getDouble(index++);

                    double itemWeight = 0;

                    // Weight precedence: the customer soil weight, then the theoretical weight of
                    // that product size, then the product theoretical weight. A value of 0 counts
                    // as not set, and rs.getDouble also returns 0 for SQL NULL. For example, 0,
                    // 1.2 and 0.9 give 1.2, while 0, 0 and 0.9 give 0.9.
                    if (plpcSoilWeight != 0) {
                        itemWeight = plpcSoilWeight;
                    } else if (productSizeWeight != 0) {
                        itemWeight = productSizeWeight;
                    } else {
                        itemWeight = productWeight;
                    }

                    plpc.setSoilWeight(itemWeight);

                }


                if (setting == 2) {
                    // With setting 2 the two branches are joined by union all. A product whose
                    // list holds both an explicit size line and a special-size line can therefore
                    // return the same product, size and finishing method twice, and only the first
                    // row read is kept. The other settings add every row.
                    if (!containsPLPC(resultArrayList, plpc)) {
                        resultArrayList.add(plpc);
                    }
                } else {
                    resultArrayList.add(plpc);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }

    /**
     * Two lines count as equal when product, size definition and finishing method IDs all match. A
     * null list is treated as empty. Each call scans the whole list, so the deduplication takes
     * time proportional to the square of the row count.
     */
    private boolean containsPLPC(ArrayList data, ProductListPerCustomer plpc) {
        if (data == null) {
            return false;
        }
        Iterator it = data.iterator();
        while (it.hasNext()) {
            ProductListPerCustomer plpc2 = (ProductListPerCustomer) it.next();
            if (plpc.getProduct().getID() == plpc2.getProduct().getID()
                    && plpc.getSizeDefinition().getID() == plpc2
                    .getSizeDefinition().getID()
                    && plpc.getFinishingMethod().getID() == plpc2
                    .getFinishingMethod().getID()) {
                return true;
            }
        }
        return false;
    }
}
