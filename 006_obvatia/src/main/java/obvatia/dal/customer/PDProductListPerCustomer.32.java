package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {

    /**
     * Fills prices on the given object in place and returns that same instance; price and discount
     * lists are both loaded for the plpc's customer as of a_date.
     */
    public ProductListPerCustomer getAllPricesForPlpc(ProductListPerCustomer a_plpc, Date a_date, int a_delSchemeFrequency)
    throws ServerArchipelException {
        ProductListPerCustomer plpc = a_plpc;
        HashMap allPricelists = getAllPricelists(plpc.getCustomer(), a_date);
        HashMap allDiscountlists = getAllDiscountlists(plpc.getCustomer(), a_date);
        this.fillPrices(plpc, allPricelists, allDiscountlists, a_date, true, a_delSchemeFrequency);
        return plpc;
    }

    /**
     * Builds the product overview query for a customer number. With select true it returns the
     * overview columns; with select false only an existence check. Returns null if building fails,
     * after the exception handler has run. The caller closes the statement.
     */
    public PreparedStatement prepProductOverviewStmt(long a_custNumber, int a_custType, boolean select)
    throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        long languageID = getSession().getCurrentLanguage().getID();
        // Both date placeholders use today, so only plpc rows active today (inclusive at both
        // ends) are listed.
        Date currentDate = Date.valueOf(LocalDate.now());

        try {
            String sqlStatement = " ";
            // The exists variant wraps the whole query in "select 1 from dual where exists (",
            // which the closing bracket appended below completes.
            if(! select)
                sqlStatement = "select 1 from dual where exists ( ";
            // A customer type other than 1, 2 or 3 adds no query, leaving only the outer wrapper
            // or a bare order by, so preparing or running it fails and goes to the exception
            // handler.
            if(a_custType == 2)
                sqlStatement += "select " +
                                 (select ? " distinct p.code, " + this.getCFsDescriptionSubSelect("plpc.PRODUCT_ID", "PRODUCT") + ", b.code, plpc.product_id, c1.customer_id, b.businessunit_id, p.active, c1.customernumber, b.description " : " 1 ") +
                                 "  from productlistpercustomer plpc, customer c, customer debt, customer c1" + (select ? ", businessunit b, product p, productgroup pg, customeractivities ca " : "" ) +
                                 " where c.debtor_id = debt.customer_id " +
                                 "   and debt.customer_id = c1.debtor_id " +
                                 "   and c1.customer_id = plpc.customer_id " +
                                 "   and c.customernumber = ? " +
                                 (select ? "   and p.productgroup_id = pg.productgroup_id " +
                                            "   and pg.activity_id = ca.activity_id " +
                                            "   and ca.customer_id = c1.customer_id " +
                                            "   and ca.processbusinessunit_id = b.businessunit_id " +
                                            "   and plpc.product_id = p.product_id "
                                          : "") +
                                 "   and plpc.dateactive <= ? " +
                                 "   and plpc.dateinactive >= ? " ;
            if(a_custType == 3)
                sqlStatement += "select " +
                                 (select ? " distinct p.code, " + this.getCFsDescriptionSubSelect("plpc.PRODUCT_ID", "PRODUCT") + ", b.code, plpc.product_id, c1.customer_id, b.businessunit_id, p.active, c1.customernumber, b.description " : " 1 ") +
                                 "  from productlistpercustomer plpc, customer c, customer ma, customer c1" + (select ? ", businessunit b, product p, productgroup pg, customeractivities ca " : "" ) +
                                 " where c.masteraccount_id = ma.customer_id " +
                                 "   and c1.masteraccount_id = ma.customer_id " +
                                 "   and c1.customer_id = plpc.customer_id " +
                                 "   and c.customernumber = ? " +
                                 (select ? "   and p.productgroup_id = pg.productgroup_id " +
                                            "   and pg.activity_id = ca.activity_id " +
                                            "   and ca.customer_id = c1.customer_id " +
                                            "   and ca.processbusinessunit_id = b.businessunit_id " +
                                            "   and plpc.product_id = p.product_id "
                                          : ""
                                          ) +
                                 "   and plpc.dateactive <= ? " +
                                 "   and plpc.dateinactive >= ? " ;
            if(a_custType == 1)
            {
                sqlStatement += " select " +
                                 (select ? " distinct p.code, " + this.getCFsDescriptionSubSelect("plpc.PRODUCT_ID", "PRODUCT") + ", b.code, plpc.product_id, coc.customer_id, b.businessunit_id, p.active, coc.customernumber, b.description " : " 1 ")  +
                                 "  from productlistpercustomer plpc, customer c, customer coc" + (select ? ", businessunit b, product p, productgroup pg, customeractivities ca " : "" ) +
                                 " where c.commoncustomer_id = coc.customer_id " +
                                 " and coc.customer_id = plpc.customer_id " +
                                 "   and c.customernumber = ? " +
                                 " and (nvl(coc.commoncustomer_id, 0) = 0 or coc.commoncustomer_id <> coc.customer_id) " +
                                 (select ? "   and p.productgroup_id = pg.productgroup_id " +
                                            "   and pg.activity_id = ca.activity_id " +
                                            "   and ca.customer_id = coc.customer_id " +
                                            "   and ca.processbusinessunit_id = b.businessunit_id " +
                                            "   and plpc.product_id = p.product_id "
                                          : ""
                                          ) +
                                 "   and plpc.dateactive <= ? " +
                                 "   and plpc.dateinactive >= ?" +
                                 " union all " +
                                 "select " +
                                 (select ? " distinct p.code, " + this.getCFsDescriptionSubSelect("plpc.PRODUCT_ID", "PRODUCT") + ", b.code, plpc.product_id, c1.customer_id, b.businessunit_id, p.active, c1.customernumber, b.description "
                                       : " 1 ") +
                                 "  from productlistpercustomer plpc, customer c, customer coc, customer c1" + (select ? ", businessunit b, product p, productgroup pg, customeractivities ca " : "" ) +
                                 " where c.commoncustomer_id = coc.customer_id " +
                                 "   and c1.commoncustomer_id = coc.customer_id " +
                                 "   and c1.customer_id = plpc.customer_id " +
                                 "   and c.customernumber = ? " +
                                 (select ? "   and p.productgroup_id = pg.productgroup_id " +
                                            "   and pg.activity_id = ca.activity_id " +
                                            "   and ca.customer_id = c1.customer_id " +
                                            "   and ca.processbusinessunit_id = b.businessunit_id " +
                                            "   and plpc.product_id = p.product_id "
                                          : "") +
                                 "   and plpc.dateactive <= ? " +
                                 "   and plpc.dateinactive >= ? " ;
            }
            // The select variant sorts by the second and eighth columns (product description, then
            // customer number); the exists variant instead closes the "where exists (" bracket
            // opened at the start.
            sqlStatement += (select ? " order by 2, 8  " : " ) ");

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Binding order must match the text built above: in the select variant the description
            // subselect holds the first placeholder (language ID), then customer number, then the
            // date twice. The exists variant has no language placeholder.
            if(a_custType == 2)
            {
                if(select) {
                    stmt.setLong(idx++, languageID);
                }
                stmt.setLong(idx++, a_custNumber);
                stmt.setDate(idx++, currentDate);
                stmt.setDate(idx++, currentDate);
            }
            if(a_custType == 3)
            {
                if(select) {
                    stmt.setLong(idx++, languageID);
                }
                stmt.setLong(idx++, a_custNumber);
                stmt.setDate(idx++, currentDate);
                stmt.setDate(idx++, currentDate);
            }
            if(a_custType == 1)
            {
                if(select) {
                    stmt.setLong(idx++, languageID);
                }
                stmt.setLong(idx++, a_custNumber);
                stmt.setDate(idx++, currentDate);
                stmt.setDate(idx++, currentDate);

                // Type 1 is a union of two branches, each with its own placeholders, so the full
                // bind sequence is repeated for the second branch.
                if(select) {
                    stmt.setLong(idx++, languageID);
                }
                stmt.setLong(idx++, a_custNumber);
                stmt.setDate(idx++, currentDate);
                stmt.setDate(idx++, currentDate);
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        return stmt;
    }

    /**
     * Column positions read below follow the select list: 1 code, 2 description, 3 business unit
     * code, 4 product ID, 5 customer ID, 6 business unit ID, 7 active flag, 8 customer number, 9
     * business unit description.
     */
    public ArrayList getProductOverview(long a_custNumber, int a_custType)
    throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList overview = new ArrayList();

        try {
            stmt = this.prepProductOverviewStmt(a_custNumber, a_custType, true);
            // A failed build yields an empty list rather than an exception.
            if(stmt == null)
                return overview;
            rs = stmt.executeQuery();
            ProductListPerCustomer plpc = null;
            while(rs.next()) {
                plpc = new ProductListPerCustomer();
                plpc.setProduct(new Product(rs.getLong(4)));
                plpc.getProduct().setCode(rs.getString(1));
                plpc.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(2)));
                plpc.setCustomer(new Customer(rs.getLong(5)));
                plpc.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(6)));
                plpc.getCustomer().getDefaultBU().setCode(rs.getString(3));
                plpc.getCustomer().getDefaultBU().setDescription(rs.getString(9));
                plpc.getProduct().setActive("Y".equals(rs.getString(7)));
                plpc.getCustomer().setNumber(rs.getLong(8));
                overview.add(plpc);
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return overview;
    }

    /**
     * True as soon as the query returns one row; false when it returns no row, when the statement
     * could not be built, or when an error occurs.
     */
    public boolean existsProductOverview(long a_custNumber, int a_custType)
    throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = this.prepProductOverviewStmt(a_custNumber, a_custType, true);
            if(stmt == null)
                return false;
            rs = stmt.executeQuery();
            if(rs.next())
                return true;
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Automatic sales on the plpc wins; only when it is not "Y" (or the row is missing) does the
     * reason code decide, through inventorytrigger equal to 9.
     */
    public boolean isSales(long a_reasonCodeID, long a_plpcID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        boolean resultOk = false;
        try {
            //Look in the plpc first
            sqlStatement = "select plpc.automaticsales from productlistpercustomer plpc " +
                    "where plpc.productlistpercustomer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, a_plpcID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                resultOk = rs.getString(1) != null && "Y".equals(rs.getString(1));
            }

            if (resultOk == false) {
                // The first statement is closed before the variables are reused, since the finally
                // block only closes whatever they hold last.
                DbUtils.close(rs, stmt);

                //Now look in the reason code
                stmt = con.prepareStatement(" select rc.inventorytrigger from reasoncode rc where rc.reasoncode_id = ? ");
                stmt.setLong(1, a_reasonCodeID);
                rs = stmt.executeQuery();
                if (rs.next())
                    resultOk = (rs.getInt(1) == 9);
            }

            return resultOk;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Looks for another plpc (a_plpcID is excluded) in the same business unit with the same
     * location and the same unique flag. The a_cpl flag picks which view is searched.
     */
    public boolean existsPlpcLocation(long a_plpcID, long a_buID, String a_location, boolean a_unique, boolean a_cpl, Date a_dtActive, Date a_dtInactive) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        boolean found = false;
        try {
            String viewName = (a_cpl ? " V_CPLLocation " : " V_PLPCLocation ");
            sqlStatement = "select v.Productlistpercustomer_Id from " + viewName + " v " +
                        "\n where v.Productlistpercustomer_Id <> ? and v.Processbusinessunit_Id = ? " +
                        "\n       and v.Location = ? and v.UniqueLocation = ? ";

            if (a_unique) {
                // Overlap test for the period: an existing row covers a_dtActive, or it starts
                // within [a_dtActive, a_dtInactive]. The four binds below follow that order.
                sqlStatement += " and ((v.dateactive <= ? and v.dateinactive >= ?) " +
                        "       or       (v.dateactive >= ? and v.dateactive <= ?)) ";
            }
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, a_plpcID);
            stmt.setLong(idx++, a_buID);
            stmt.setString(idx++, a_location);
            stmt.setString(idx++, a_unique ? "Y" : "N");

            //Dates
            if (a_unique) {
                stmt.setDate(idx++, a_dtActive);
                stmt.setDate(idx++, a_dtActive);
                stmt.setDate(idx++, a_dtActive);
                stmt.setDate(idx++, a_dtInactive);
            }

            rs = stmt.executeQuery();
            if (rs.next()) {
                found = true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return found;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return found;
    }

    /**
     * Does nothing for a null or unsaved plpc, or a blank location.
     */
    private void updateForDefaultLocation(ProductListPerCustomer a_plpc) throws ServerArchipelException
    {
        if (a_plpc == null || a_plpc.getID() <= 0 ||  a_plpc.getLocation() == null || "".equalsIgnoreCase(a_plpc.getLocation().trim()))
        {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            // Copies the plpc location into standard delivery lines that have no location, but
            // only while the stored plpc row itself still has a blank location. Blank means null
            // or a single space, through nvl.
            sqlStatement =
                "update standarddeliveryline sdl set sdl.location = ? " +
                "\nwhere nvl(sdl.location, ' ') = ' ' " +
                "\n       and sdl.productlistpercustomer_id = (select plpc.productlistpercustomer_id from productlistpercustomer plpc " +
                "\n                                            where plpc.productlistpercustomer_id = ?" +
                "                                            and nvl(plpc.location, ' ') = ' ') ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, a_plpc.getLocation());
            stmt.setLong(2, a_plpc.getID());
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns null when no sort address exists for the plant and plpc pair, or when an error
     * occurs.
     */
    public String getSortAddressForPlpcIdAndPlantId(long a_plpcID, long a_plantID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        String ret = null;
        try {
            sqlStatement = "select sapc.SORTADDRESS from SORTADDRESSPERPRODPERCUST sapc " +
                "\n where sapc.PLANT_ID = ? and sapc.PRODUCTLISTPERCUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, a_plantID);
            stmt.setLong(2, a_plpcID);
            rs = stmt.executeQuery();
            if (rs.next())
                ret = rs.getString(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return ret;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }

    /**
     * Shorthand that never looks up the fixed rent quantity.
     */
    public int getCirculatingInventory(long a_custID, long a_dipID, Date a_date, long a_prodID,
            long a_sizeID, long a_fmID) throws ServerArchipelException {
        return this.getCirculatingInventory(a_custID, a_dipID, a_date, a_prodID, a_sizeID,
                a_fmID, false);
    }

    /**
     * When a_custID is not positive, the customer is taken from the distribution point's
     * department. If no plpc is found for the date, product, size and finishing method, the result
     * is -999, not 0.
     */
    public int getCirculatingInventory(long a_custID, long a_dipID, Date a_date, long a_prodID,
            long a_sizeID, long a_fmID, boolean a_getFixedQty) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int qty = -999;
        try {
            String sqlStatement = null;
            long custID = -1;

            if(a_custID <= 0) {
                sqlStatement = "select dep.customer_id from DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " +
                        "where DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                        "and DIP.DISTRIBUTIONPOINT_ID = ? ";
                
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, a_dipID);

                rs = stmt.executeQuery();
                if (rs.next()) {
                    custID = rs.getLong(1);
                }
                // Closed here so the statement and result set are not left open; the finally block
                // then only closes what the variables still hold.
                DbUtils.close(rs, stmt);
            } else {
                custID = a_custID;
            }
            
            ProductListPerCustomer plpc = getProductListPerCustomer(a_date, custID, a_prodID, a_sizeID, a_fmID, -1, false);
            if(plpc == null)
                return -999;
            
            return getCirculatingInventory(a_dipID, a_date, a_prodID, a_sizeID, a_fmID, a_getFixedQty, plpc.getID());
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // On an error the sentinel -999 is returned.
        return qty;
    }

    /**
     * Sums rental quantity adjustments up to and including a_date for the plpc. A_dipID of -1
     * drops the distribution point filter and sums over all of the customer's points. With no
     * adjustment rows the join yields no row, and the result is 0.
     */
    public int getCirculatingInventory(long a_dipID, Date a_date, long a_prodID,
            long a_sizeID, long a_fmID, boolean a_getFixedQty, long a_plpcID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int qty = -999;
        try {
            String sqlStatement = null;

            // Grouping by the plpc's own columns gives at most one row, since a single plpc ID is
            // bound.
            sqlStatement = "select PLPC.Billingmethod, PLPC.Inventorybillingtype, coalesce(sum(RQA.QUANTITY), 0) \n" +
                           "  from PRODUCTLISTPERCUSTOMER PLPC, \n" +
                           "       RENTALQTYADJUSTMENT RQA, \n" +
                           "       PRODUCTLISTPERDISTRIBPOINT PLPDP, \n" +
                           "       DISTRIBUTIONPOINT DIP, \n" +
                           "       DEPARTMENT DEP \n" +
                           " where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID \n" +
                           "   and PLPC.Productlistpercustomer_Id = ? \n" +
                           (a_dipID != -1 ? "   and PLPDP.DISTRIBUTIONPOINT_ID = ? \n" : "" ) +
                           "   and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n" +
                           "   and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID \n" +
                           "   and DEP.CUSTOMER_ID = PLPC.CUSTOMER_ID \n" +
                           "   and PLPDP.PRODUCT_ID = PLPC.PRODUCT_ID \n" +
                           "   and PLPDP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID \n" +
                           "   and PLPDP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
                           "   and RQA.ADJUSTMENTDATE <= ? \n" +
                           " group by PLPC.Billingmethod, PLPC.Inventorybillingtype ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, a_plpcID);
            if(a_dipID != -1)
                stmt.setLong(idx++, a_dipID);
            stmt.setDate(idx++, a_date);
            rs = stmt.executeQuery();

            int bMeth = -1, invType = -1;
            if(rs.next()) {
                bMeth = rs.getInt(1);
                invType = rs.getInt(2);
                // This reduces to: take the summed quantity when billing method is 3 and inventory
                // billing type is 0, or always when no distribution point filter was given
                // (a_dipID == -1). Any other row leaves qty at -999, which becomes 0 on return.
                if(((bMeth == 3) && ((bMeth != 3) || (invType == 0))) || (a_dipID == -1))
                    qty = rs.getInt(3);
                else
                    qty = -999;
            }
            // For billing method 1, when asked, the fixed rent quantity of the active standard
            // delivery line replaces the adjusted sum. A null value counts as 0, and no matching
            // line keeps the previous value.
            if(a_getFixedQty && bMeth == 1) {
                DbUtils.close(rs, stmt);

                sqlStatement = "select sdl.fixedrentquantity \n" +
                        "from standarddeliveryline sdl, productlistperdistribpoint pd \n" +
                        "where sdl.dateactive <= ? and sdl.dateinactive > ? \n" +
                        "      and sdl.productlistperdistribpoint_id = pd.productlistperdistribpoint_id \n" +
                        "      and pd.product_id = ? and pd.sizedefinition_id = ? and pd.finishingmethod_id = ? \n" +
                        "      and pd.distributionpoint_id = ? ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setDate(1, a_date);
                stmt.setDate(2, a_date);
                stmt.setLong(3, a_prodID);
                stmt.setLong(4, a_sizeID);
                stmt.setLong(5, a_fmID);
                stmt.setLong(6, a_dipID);
                rs = stmt.executeQuery();
                if(rs.next()) {
                    qty = rs.getInt(1);
                    if(rs.wasNull())
                        qty = 0;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // The -999 sentinel is never returned from this method; not applicable and error both come
        // back as 0.
        if(qty == -999)
            qty = 0;
        return qty;
    }
}
