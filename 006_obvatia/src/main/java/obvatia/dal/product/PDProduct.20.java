package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductDetailMicross;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate<Product> {

    public ArrayList getAllSubstituteProducts(long productGroupID, long sizeID, boolean onlyStock) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = null;
        String sqlStatement = null;

        try {
            // Two inner selects are joined with UNION ALL: the first sums non-unique stock, the
            // second sums unique stock (including unique stock with modifications) minus
            // reservations. The outer select adds both per product. Without onlyStock no stock
            // tables are joined, each branch yields 0, and every active product in the group is
            // listed with quantity 0.
            sqlStatement =
                " select prodid, prodcode, proddescr, sum(a)  " +
                "from (select prodid, prodcode, proddescr, sum(NUN) a  " +
                "from (SELECT p.product_id prodid,  p.code prodcode, " +
                getCFsDescriptionSubSelect("p.product_id", "product", "" + getSession().getCurrentLanguage().getID()) + " proddescr, " +
                (onlyStock ? " SRPG.STOCKRESERVATIONPERGRADE_ID id,  (" +
                             " (select sum(SQ.QTYNONUNIQUE) " +
                             "  from STOCKQUANTITY SQ " +
                             "  where SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID) " +
                             " + SRPG.QTYNONUNIQUE - srpg.qtynonuniquereserved) NUN " :
                             " -1, 0 NUN ") +
                "FROM " + (onlyStock ? " STOCKROOMSSERVICINGBU    SRBU,   STOCKDEFINITIONPERITEM   SDPI,   STOCKRESERVATIONPERGRADE SRPG, " :" ") +
                "  Product                  p " +
                " WHERE  p.productgroup_id = ? AND p.active = 'Y' " +
                (onlyStock ? " AND SRBU.BUSINESSUNIT_ID = ? AND  SDPI.STOCKROOM_ID = SRBU.STOCKROOM_ID AND  SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID AND  SDPI.PRODUCT_ID = p.product_id  " + (sizeID > 0l ?
                        " AND SDPI.SIZEDEFINITION_ID = ?  " : "") + " ) where NUN > 0 " : " ) ") +
                                  " group by prodid, prodcode, proddescr " +
                                  " UNION ALL " +
                                  " select prodid, prodcode, proddescr, sum(UN) a " +
                                  " from (SELECT p.product_id prodid,  p.code prodcode,  " + getCFsDescriptionSubSelect("p.product_id", "product",
                                          "" + getSession().getCurrentLanguage().getID()) + " proddescr, " +
                                            (onlyStock ? " SRPG.STOCKRESERVATIONPERGRADE_ID id,  (" +
                                             "select sum(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS)" +
                                             "    from STOCKQUANTITY SQ" +
                                             "    where SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID) -" +
                                             "        (srpg.qtyuniquereserved +srpg.qtyuniquewiithmodifreserved) UN " : " -1, 0 UN") +
                                            " FROM " + (onlyStock ? " STOCKROOMSSERVICINGBU    SRBU,  STOCKDEFINITIONPERITEM   SDPI,  STOCKRESERVATIONPERGRADE SRPG, ":" ") + " Product                  p " +
                                            " WHERE  p.productgroup_id = ? AND p.active = 'Y'  " + (onlyStock ? " AND SRBU.BUSINESSUNIT_ID = ? AND  SDPI.STOCKROOM_ID = SRBU.STOCKROOM_ID AND  SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID AND  SDPI.PRODUCT_ID = p.product_id  " + (sizeID > 0l ? " AND SDPI.SIZEDEFINITION_ID = ?  " : "") + " ) where UN > 0 " : " ) ") +
                                            " group by prodid, prodcode, proddescr " +
                                            " order by 2)  group by prodid, prodcode, proddescr " +
                                            " order by prodcode ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            // Placeholders must be bound in the order they appear in the SQL text. The first
            // branch of the UNION ALL takes group, then business unit and size only when onlyStock
            // (and size only when sizeID > 0), and the second branch repeats the same sequence.
            // Adding or removing a condition in one branch without matching this binding order
            // shifts every later parameter.
            stmt.setLong(index++, productGroupID);

            if (onlyStock) {
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                if (sizeID > 0l) {
                    stmt.setLong(index++, sizeID);
                }
            }
            stmt.setLong(index++, productGroupID);
            if (onlyStock) {
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                if (sizeID > 0l) {
                    stmt.setLong(index++, sizeID);
                }
            }
            rs = stmt.executeQuery();
            // getFetchSize is only a driver hint and may be 0. It does not affect how many rows
            // are read, only the list's starting capacity.
            all = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                SubstituteProduct sp = new SubstituteProduct();
                Product product = new Product(rs.getLong(1));
                product.setCode(rs.getString(2));
                product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
                sp.setProduct(product);

                // A null sum leaves the quantity unset, so getQtyOnStock() may return null and
                // must be null-checked before unboxing.
                long qtyOnStock = rs.getLong(4);
                if (!rs.wasNull()) {
                    sp.setQtyOnStock(qtyOnStock);
                }

                // With onlyStock, products whose summed quantity is null or not positive are
                // dropped. Without onlyStock, every row is kept, including those with quantity 0.
                // The inner "where NUN > 0" / "where UN > 0" filters each branch separately, so
                // the summed total can still be checked here.
                if(onlyStock &&
                        !(onlyStock &&
                            sp.getQtyOnStock() != null &&
                            sp.getQtyOnStock() > 0 )){
                    continue;
                }
                    all.add(sp);
            }
        } catch (Exception e) {
            // On failure the handler is called and the method returns null if the exception got no
            // further, so callers must allow a null list.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    public ArrayList getAllSubstituteSizes(long productID, long sizeID, boolean onlyAvailableStock) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = null;
        String sqlStatement = null;

        try {
            // One row is produced per size and quality grade. Column 5 is available non-unique
            // stock (stock-quantity sum plus the grade row's own quantity minus reserved). Columns
            // 6 and 7 are the unique stock sum and the negated unique reservations, and they are
            // added in Java. Example: 10 unique on stock and 3 reserved give 10 + (-3) = 7.
            sqlStatement =
                "select d.sizedefinition_id,d.code,e.qualitygrade_id,e.code, \n" +
                "      sum((select sum(SQ.QTYNONUNIQUE)               from STOCKQUANTITY SQ              where SQ.STOCKRESERVATIONPERGRADE_ID =  c.STOCKRESERVATIONPERGRADE_ID)" +
                "         + c.qtynonunique - c.qtynonuniquereserved),  \n" +
                "      sum((select sum(f.qtyunique+f.qtyuniquewithmodifications) \n" +
                "\t\t\t  \t\tfrom stockquantity f where f.stockreservationpergrade_id = c.stockreservationpergrade_id)), \n" +
                "\t\t\t -sum(c.qtyuniquereserved+c.qtyuniquewiithmodifreserved), e.priority  \n" +
                "from stockdefinitionperitem a, stockroomsservicingbu b, stockreservationpergrade c, sizedefinition d, qualitygrade e  \n" +
                "where b.businessunit_id = ? and  \n" +
                "\t\t\ta.stockroom_id = b.stockroom_id and \n" +
                "\t\t\ta.product_id = ? and  \n" +
                "\t\t\t" + (sizeID > 0l ? "a.sizedefinition_id = ? and " : "") + "\n" +
                "\t\t\ta.stockdefinitionperitem_id = c.stockdefinitionperitem_id and \n" +
                "\t\t\ta.sizedefinition_id = d.sizedefinition_id and  \n" +
                "\t\t\tc.qualitygrade_id = e.qualitygrade_id  \n" +
                "group by d.sizedefinition_id,d.code,e.qualitygrade_id,e.code, e.priority";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(2, productID);
            // The size placeholder exists in the SQL only when sizeID > 0, so index 3 is bound
            // only in that case, matching the conditional SQL fragment.
            if (sizeID > 0l) {
                stmt.setLong(3, sizeID);
            }
            rs = stmt.executeQuery();
            all = new ArrayList(rs.getFetchSize());
            ArrayList sizes = new ArrayList();
            while (rs.next()) {
                SubstituteSize ss = new SubstituteSize();
                SizeDefinition size = new SizeDefinition(rs.getLong(1));
                size.setCode(rs.getString(2));
                QualityGrade qg = new QualityGrade(rs.getLong(3));
                qg.setCode(rs.getString(4));
                qg.setPriority(rs.getInt(8));
                ss.setSize(size);
                ss.setQualityGrade(qg);
                ss.setQtyNonUnique(rs.getLong(5));
                ss.setQtyUnique(rs.getLong(6) + rs.getLong(7));
                // Reservations can exceed stock, so negative results are clamped to 0 before
                // filtering and display.
                if (ss.getQtyNonUnique() < 0) {
                    ss.setQtyNonUnique(0l);
                }
                if (ss.getQtyUnique() < 0) {
                    ss.setQtyUnique(0l);
                }
                // With onlyAvailableStock, a size and grade row is skipped only when both unique
                // and non-unique quantities are zero after clamping. Without the flag, every row
                // is kept.
                if(onlyAvailableStock &&
                        (!onlyAvailableStock ||
                        (ss.getQtyNonUnique() <= 0 &&
                        ss.getQtyUnique() <= 0))){
                    continue;
                }
                all.add(ss);
                // This records sizes already returned with stock. The check below relies on
                // SizeDefinition equality by ID to avoid listing a size twice.
                sizes.add(size);
            }
            // without the stock filter, also list the product's sizes that have no stock rows
            if (!onlyAvailableStock) {
                List productSizes = genericLoadAll(productID, ProductSize.class);
                if (productSizes != null) {
                    Iterator it = productSizes.iterator();
                    while (it.hasNext()) {
                        ProductSize ps = (ProductSize) it.next();
                        // The "*" size code is never offered as a substitute. The added entries
                        // have no quality grade, and their quantities are left at SubstituteSize
                        // defaults.
                        if ("*".equals(ps.getCode()) || sizes.contains(new SizeDefinition(ps.getID()))) {
                            continue;
                        } else {
                            SubstituteSize ss = new SubstituteSize();
                            ss.setSize(new SizeDefinition(ps.getID()));
                            ss.getSize().setCode(ps.getCode());
                            ss.setQualityGrade(null);
                            all.add(ss);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    public ArrayList getAllStockRoomProducts(long locationID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = null;
        String sqlStatement = null;

        try {
            // "distinct" is needed because a product has one row per stock quantity record at the
            // location, but should be listed once.
            sqlStatement = "select distinct a.product_id , a.code , " + getCFsDescriptionSubSelect("a.product_id", "product", "" + getSession().getCurrentLanguage().getID()) +
                " , A.USEGRADECATEGORYDEFECT  from product a , stockreservationpergrade srg, stockdefinitionperitem sdi, stockquantity sq  " +
                " where a.active = 'Y' and srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and  sq.stockreservationpergrade_id = srg.stockreservationpergrade_id and   sdi.product_id = a.product_id and sq.stockroomlocation_id = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, locationID);

            rs = stmt.executeQuery();
            all = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                Product product = new Product(rs.getLong(1));
                product.setCode(rs.getString(2));
                product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
                product.setUseGradeCategoryDefect("Y".equals(rs.getString(4)));
                all.add(product);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }
    /**
     * product detail micross
     **/
    public void createOrStoreProductDetailMicross(Connection conn, PersistentObject obj, long sysUserID, boolean createOrStore) throws Exception {
        ProductDetailMicross productDetailMicross = (ProductDetailMicross) obj;
        PreparedStatement stmt = null;
        try {
            // createOrStore true means insert, and false means update. PRODUCT_ID comes first in
            // the insert but last, in the where clause, of the update. That is why the ID is bound
            // before or after the shared columns depending on the mode.
            stmt = conn.prepareStatement(createOrStore
                                         ? "insert into PRODUCTDETAILMICROSS(PRODUCT_ID, STORAGELINE, OVERFLOWLINE, OVERFLOWLINE2, CLEANLINE, AMBERWEIGHT, REDWEIGHT, OVERWEIGHT, DRYPROGRAM, SYSTEMUSER_ID, TIMESTAMP) "
                                         + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"

                                         : "update PRODUCTDETAILMICROSS "
                                         + " set STORAGELINE = ?, OVERFLOWLINE = ?, OVERFLOWLINE2 = ?, "
                                         + "     CLEANLINE = ?, AMBERWEIGHT = ?, REDWEIGHT = ?, OVERWEIGHT = ?, DRYPROGRAM = ?, "
                                         + "     SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                                         + " where PRODUCT_ID = ? "
                                        );
            // The shared columns must stay in the same order in both statements, because one index
            // sequence binds both.
            int index = 1;

            if (createOrStore) {
                stmt.setLong(index++, productDetailMicross.getID());
            }

            stmt.setInt(index++, productDetailMicross.getStorageLine());
            stmt.setInt(index++, productDetailMicross.getOverFlowLine());
            stmt.setInt(index++, productDetailMicross.getOverFlowLine2());
            stmt.setInt(index++, productDetailMicross.getCleanLine());
            stmt.setDouble(index++, productDetailMicross.getAmberWeight());
            stmt.setDouble(index++, productDetailMicross.getRedWeight());
            stmt.setDouble(index++, productDetailMicross.getOverWeight());
            stmt.setInt(index++, productDetailMicross.getDryProgram());
            stmt.setLong(index++, sysUserID);
            // The timestamp is taken from the application server clock at write time, not from the
            // object.
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

            if (!createOrStore) {
                stmt.setLong(index++, productDetailMicross.getID());
            }
            stmt.executeUpdate();
        } finally {
            DbUtils.close(stmt);
        }
    }

    public void loadProductDetailMicross(Connection conn, PersistentObject obj) throws ServerArchipelException, SQLException {
        ProductDetailMicross productDetailMicross = (ProductDetailMicross) obj;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = conn.prepareStatement("select PRODUCT_ID, STORAGELINE, OVERFLOWLINE, OVERFLOWLINE2, CLEANLINE, "
                                         + "       AMBERWEIGHT, REDWEIGHT, OVERWEIGHT, DRYPROGRAM, SYSTEMUSER_ID, TIMESTAMP "
                                         + " from PRODUCTDETAILMICROSS where PRODUCT_ID = ?");
            int index = 1;
            stmt.setLong(index++, productDetailMicross.getID());
            rs = stmt.executeQuery();
            // A missing row raises an exception, which the handler below reports with the product
            // ID. Depending on the handler flags it may not reach the caller, and then the object
            // keeps its previous values.
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
            // Reading starts at column 2 because column 1 is PRODUCT_ID, which the object already
            // holds.
            readDataIntoObjectMicross(rs, productDetailMicross, 2);
            } catch (Exception ex) {
                    ExceptionHandlerServer.handle(ex, "", getResourceBundle().getString("msgPDProduct25") + " ID = " + productDetailMicross.getID() + " "
                                                                                                             + getResourceBundle().getString("msgPDProduct19"), false, true);
            } finally {
            if (rs != null) {
                rs.close();
            }
            DbUtils.close(stmt);
        }
    }

    /**
     * This reads ten consecutive columns starting at index, in the same order as the select list.
     * It returns the next unread column index, so callers can continue reading the same row.
     * Example: a start of 2 returns 12.
     */
    public int readDataIntoObjectMicross(ResultSet rs, ProductDetailMicross productDetailMicross, int index) throws Exception {
        productDetailMicross.setStorageLine(rs.getInt(index++));
        productDetailMicross.setOverFlowLine(rs.getInt(index++));
        productDetailMicross.setOverFlowLine2(rs.getInt(index++));
        productDetailMicross.setCleanLine(rs.getInt(index++));
        productDetailMicross.setAmberWeight(rs.getDouble(index++));
        productDetailMicross.setRedWeight(rs.getDouble(index++));
        productDetailMicross.setOverWeight(rs.getDouble(index++));
        productDetailMicross.setDryProgram(rs.getInt(index++));
        productDetailMicross.setSystemUserID(rs.getLong(index++));
        productDetailMicross.setTimestamp(rs.getTimestamp(index++));
        return index;
    }

    public void loadProductDefined(Product prod, long customerID) throws ServerArchipelException {
            PreparedStatement stmt = null;
            ResultSet rs = null;

            // Inactive products are never treated as defined, and no query is run for them.
            if (!prod.isActive()) {
                prod.setProductDefined(false);
                return;
            }

            try {
                String LOAD_PRODUCT_DEFINED =
                    " select "
                    + PDWearerInventory.getExistPLPCForWearerInventory("PRODUCT", false, false) +
                    "   from PRODUCT where product_id = ? ";

                stmt = Transaction.getConnection().prepareStatement(LOAD_PRODUCT_DEFINED);
                int index = 1;
                Date now = Date.valueOf(LocalDate.now());
                // The bind order is customer, the same date twice, then product ID. It must match
                // the placeholders produced by the shared subselect followed by "product_id = ?".
                // Changing that subselect's parameters requires changing these bindings.
                stmt.setLong(index++, customerID);
                stmt.setDate(index++, now);
                stmt.setDate(index++, now);
                stmt.setLong(index++, prod.getID());

                rs = stmt.executeQuery();

                if (!rs.next()) {
                    throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
                }

                // Any value other than "Y" (case-insensitive), including null, counts as not
                // defined.
                prod.setProductDefined("Y".equalsIgnoreCase(rs.getString(1)));

            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, "");
            } finally {
                try {
                    DbUtils.close(rs, stmt);
                } catch (Exception ex) {
                    ExceptionHandlerServer.handle(ex, "");
                }
            }
        }

    public boolean existsProductDetailMicross(Connection conn, long productID) throws ServerArchipelException, SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = conn.prepareStatement("SELECT PRODUCT_ID FROM PRODUCTDETAILMICROSS WHERE PRODUCT_ID = ? ");
            stmt.setLong(1, productID);
            rs = stmt.executeQuery();

            // Any error or an absent row gives false, so a database failure reads the same as
            // "does not exist".
            if (!rs.next() || rs.getLong(1) != productID) {
                return false;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, "");
            return false;
        } finally {
            if (rs != null) {
                rs.close();
            }
            DbUtils.close(stmt);
        }
        return true;
    }

    public void removeProductDetailMicross(Connection conn, PersistentObject obj) throws Exception {
            ProductDetailMicross productDetailMicross = (ProductDetailMicross) obj;
            PreparedStatement stmt = null;
            try {
                stmt = conn.prepareStatement("delete from PRODUCTDETAILMICROSS where PRODUCT_ID = ?");
                stmt.setLong(1, productDetailMicross.getID());
                stmt.executeUpdate();
            } finally {
                DbUtils.close(stmt);
            }
        }

   /*
    *  Counts the Customers whose TaxDefinition will be changed after saving the new TaxGroup for Product
    */
    public long getNoOfCustGDefTaxChangedForProduct(long productID, long newTaxID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long customerRecords = 0;
        try {

            // This counts distinct customers whose turnover group for the product points to a tax
            // group other than the new one, excluding customers with their own product tax
            // definition, since those keep their explicit tax. The product ID is bound twice, at
            // positions 1 and 3.
            String sqlStatement= "SELECT COUNT (DISTINCT CPTOGDEF.CUSTOMER_ID) " +
                                 "FROM CUSTOMERPRODUCTTOGDEF CPTOGDEF, TURNOVERGROUP TG " +
                                 "WHERE CPTOGDEF.PRODUCT_ID = ? " +
                                 "AND CPTOGDEF.TURNOVERGROUP_ID = TG.TURNOVERGROUP_ID " +
                                 "AND TG.TAXGROUP_ID <> ? " +
                                 "AND NOT EXISTS (SELECT 1 FROM CUSTOMERPRODUCTTAXDEF CPTAXDEF " +
                                                 "     WHERE CPTAXDEF.CUSTOMER_ID = CPTOGDEF.CUSTOMER_ID and CPTAXDEF.PRODUCT_ID = ?) ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            stmt.setLong(2, newTaxID);
            stmt.setLong(3, productID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }
            customerRecords = rs.getLong(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
             // On failure this returns 0, which callers cannot tell apart from "no customers
             // affected".
             return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customerRecords;
    }

    /**
     * This delegates with the extra boolean set to false and passes the remaining arguments
     * through unchanged.
     */
    public ArrayList getGarmentsAndNonGarmentsForWorkOrder(long customerID, long distributionPointID, int filterForSalesOnly) throws ServerArchipelException {
        return getGarmentsAndNonGarmentsForWorkOrder(customerID, distributionPointID, false, filterForSalesOnly);
    }

}
