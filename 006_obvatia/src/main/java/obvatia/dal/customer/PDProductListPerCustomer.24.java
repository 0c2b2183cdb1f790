package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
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

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {
    private PDSizeDefinition pdSizeDefinition;
    private PDPLPCBudgetProtection pdPLPCBudgetProtection;

    /**
     * Returns the first valid <code>PLPC</code> corresponding to the <code>searchCriteria</code> specified
     * by the <code>customerID</code>
     * @param customerID
     * @param productID
     * @param billingMethod
     * @param invoiceDate
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public ProductListPerCustomer getFirstActiveProductListPerCustomer(long customerID, long productID, int billingMethod,
            long sizeDefinitonID, long fmID, Date invoiceDate,
            boolean isPLPCEndDatedAsCustomerInactive) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select A.PRODUCTLISTPERCUSTOMER_ID,A.SIZEDEFINITION_ID,A.FINISHINGMETHOD_ID,A.BILLINGMETHOD, "
                    + "A.CODEUNIQUELY, A.CUSTOMERRELATED, A.CHANGESPERWEEK, A.INVENTORYBILLINGTYPE, "
                    + "A.ALLOWRETURNTOSTOCK, A.IMAGECARE "
                    + "from PRODUCTLISTPERCUSTOMER A";

            // A negative size means the caller wants the '*' size row. SIZEDEFINITION is joined
            // only in that case, so the match can be made on B.CODE instead of on an ID.
            if (sizeDefinitonID < 0) {
                sqlStatement = sqlStatement + ",SIZEDEFINITION B ";
            }

            sqlStatement = sqlStatement
                    + " where A.CUSTOMER_ID = ? "
                    + " and A.PRODUCT_ID = ? ";
            if (sizeDefinitonID < 0) {
                sqlStatement = sqlStatement
                        + " and A.SIZEDEFINITION_ID = B.SIZEDEFINITION_ID "
                        + " and B.CODE = '*' ";
            } else {
                sqlStatement = sqlStatement
                        + "and A.SIZEDEFINITION_ID = ? ";
            }

            if (fmID > 0) {
                // Cutting the first 7 characters removes the leading "select " so the optimizer
                // hint can be placed right after the keyword. This is only correct while the
                // statement still starts with exactly "select ". The finishing-method filter is
                // appended here, so its placeholder comes after the size placeholder and before
                // the date placeholders.
                sqlStatement = "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ " + sqlStatement.substring(7) + " and A.FINISHINGMETHOD_ID = ? ";
            }

            // When isPLPCEndDatedAsCustomerInactive is true, the upper date bound is dropped. Rows
            // are then accepted whatever their DATEINACTIVE, and only one date placeholder is
            // bound below.
            sqlStatement = sqlStatement + " and A.DATEACTIVE <= ? "
                    + (isPLPCEndDatedAsCustomerInactive ? "" : " and A.DATEINACTIVE >= ? ");

            if (billingMethod > 0) {
                sqlStatement = sqlStatement + " and A.BILLINGMETHOD = ? ";
            }
            // Newest DATEACTIVE first, so reading a single row yields the most recently activated
            // match.
            sqlStatement = sqlStatement + " ORDER BY A.DATEACTIVE desc";
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, customerID);
            stmt.setLong(i++, productID);
            // Placeholders are bound in the order the clauses were appended: customer, product,
            // size, finishing method, active date, optional inactive date, billing method. Any
            // change to the order in which the SQL is built must be mirrored here.
            if (sizeDefinitonID > 0) {
                stmt.setLong(i++, sizeDefinitonID);
            }
            if (fmID > 0) {
                stmt.setLong(i++, fmID);
            }
            // Both date bounds use today's date, not invoiceDate. invoiceDate only affects which
            // delivery days and budget protection data are loaded.
            stmt.setDate(i++, Date.valueOf(LocalDate.now()));
            if (!isPLPCEndDatedAsCustomerInactive) {
                stmt.setDate(i++, Date.valueOf(LocalDate.now()));
            }
            if (billingMethod > 0) {
                stmt.setInt(i++, billingMethod);
            }

            rs = stmt.executeQuery();
            if (rs.next()) {
                // Columns are read by position and must follow the select list exactly. Y/N flags
                // become true only for "Y", so null or any other value reads as false.
                i = 1;
                ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(i++));
                plpc.setCustomer(new Customer(customerID));
                plpc.setProduct(new Product(productID));
                plpc.setSizeDefinition(new SizeDefinition(rs.getLong(i++)));
                plpc.setFinishingMethod(new FinishingMethod(rs.getLong(i++)));
                plpc.setBillingMethod(rs.getInt(i++));
                plpc.setCodeUniquely("Y".equals(rs.getString(i++)));
                plpc.setCustomerRelated("Y".equals(rs.getString(i++)));
                plpc.setChangesPerWeek("Y".equals(rs.getString(i++)));
                plpc.setInventoryBillingType(rs.getInt(i++));
                plpc.setAllowReturnToStock(rs.getInt(i++));
                plpc.setImageCare(rs.getInt(i));

                //load active plpcdeliverydays for plpc
                if (plpc != null && invoiceDate != null) {
                    // Delivery days are loaded only when an invoice date is given, and they are
                    // keyed by the size and finishing method of the found row, not by the
                    // arguments passed in.
                    plpc.setDeliveryDays(loadActiveDeliveryDays(Transaction.getConnection(), plpc.getID(), invoiceDate,
                            customerID, productID, plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID()));
                }

                // Budget protection is attached only when an invoice date is given and
                // hasBudgetProtection() returns true.
                if (invoiceDate != null && hasBudgetProtection()) {
                    plpc.setPlpcBudgetProtection(pdPLPCBudgetProtection.getPLPCBudgetProtection(plpc.getID()));
                }

                return plpc;
            } else if (sizeDefinitonID > 0) {
                // cauta PLPC cu marime *
                DbUtils.close(stmt);
                DbUtils.close(rs);

                // This select list has no ALLOWRETURNTOSTOCK column. The reading code below
                // therefore skips that setter, and positions shift by one compared with the first
                // query.
                sqlStatement = "select A.PRODUCTLISTPERCUSTOMER_ID,A.SIZEDEFINITION_ID,A.FINISHINGMETHOD_ID,A.BILLINGMETHOD, "
                        + "A.CODEUNIQUELY, A.CUSTOMERRELATED, A.CHANGESPERWEEK, A.INVENTORYBILLINGTYPE, "
                        + "A.IMAGECARE "
                        + "from PRODUCTLISTPERCUSTOMER A ";
                sqlStatement = sqlStatement
                        + " where A.CUSTOMER_ID = ? "
                        + " and A.PRODUCT_ID = ? ";
                sqlStatement = sqlStatement
                        + " and A.SIZEDEFINITION_ID = ? ";

                if (fmID > 0) {
                    // The same 7-character cut as in the first query applies here. The statement
                    // must still begin with "select " for the hint to land in the right place.
                    sqlStatement = "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ " + sqlStatement.substring(7) + " and A.FINISHINGMETHOD_ID = ? ";
                }

                sqlStatement = sqlStatement
                        + " and A.DATEACTIVE <= ? "
                        + (isPLPCEndDatedAsCustomerInactive ? "" : " and A.DATEINACTIVE >= ? ");

                if (billingMethod > 0) {
                    sqlStatement = sqlStatement + " and A.BILLINGMETHOD = ? ";
                }
                sqlStatement = sqlStatement + " ORDER BY A.DATEACTIVE desc";
                stmt = con.prepareStatement(sqlStatement);
                i = 1;
                stmt.setLong(i++, customerID);
                stmt.setLong(i++, productID);
                // The special size ID replaces the caller's size here. It is the only difference
                // in binding from the first query.
                stmt.setLong(i++, getSpecialSizeID());
                if (fmID > 0) {
                    stmt.setLong(i++, fmID);
                }
                stmt.setDate(i++, Date.valueOf(LocalDate.now()));
                if (!isPLPCEndDatedAsCustomerInactive) {
                    stmt.setDate(i++, Date.valueOf(LocalDate.now()));
                }
                if (billingMethod > 0) {
                    stmt.setInt(i++, billingMethod);
                }

                rs = stmt.executeQuery();
                if (rs.next()) {
                    i = 1;
                    ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(i++));
                    plpc.setCustomer(new Customer(customerID));
                    plpc.setProduct(new Product(productID));
                    plpc.setSizeDefinition(new SizeDefinition(rs.getLong(i++)));
                    plpc.setFinishingMethod(new FinishingMethod(rs.getLong(i++)));
                    plpc.setBillingMethod(rs.getInt(i++));
                    plpc.setCodeUniquely("Y".equals(rs.getString(i++)));
                    plpc.setCustomerRelated("Y".equals(rs.getString(i++)));
                    plpc.setChangesPerWeek("Y".equals(rs.getString(i++)));
                    plpc.setInventoryBillingType(rs.getInt(i++));
                    plpc.setImageCare(rs.getInt(i));

                    //load active plpcdeliverydays for plpc
                    if (plpc != null && invoiceDate != null) {
                        plpc.setDeliveryDays(loadActiveDeliveryDays(Transaction.getConnection(), plpc.getID(), invoiceDate,
                                customerID, productID, plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID()));
                    }

                    if (invoiceDate != null && hasBudgetProtection()) {
                        plpc.setPlpcBudgetProtection(pdPLPCBudgetProtection.getPLPCBudgetProtection(plpc.getID()));
                    }

                    return plpc;
                }
            }
            // Reached when no row matched, or when the size was not positive and the '*' lookup
            // found nothing.
            return null;

        } catch (SQLException sqle) {
            // SQL errors are passed to the handler and turned into a null result, so callers
            // cannot tell a failure from "no PLPC".
            ExceptionHandlerServer.handle(sqle);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Verifies whether the given <code>eanNumber</code> is unique for this customer or not.
     * Returns <code>true</code> if there is no other <code>PLPC</code> record in the database which would violate
     * the uniqueness of the EAN number.
     * @param customerID
     * @param productListPerCustomerID
     * @param eanNumber
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public boolean isEANNumberUnique(long customerID, long productListPerCustomerID, long eanNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {
            // The record being edited is excluded by its own ID. When checking a new record,
            // passing an ID that no row has checks against all of the customer's records.
            sqlStatement = "select count(*) from PRODUCTLISTPERCUSTOMER "
                    + "where CUSTOMER_ID = ? "
                    + "and PRODUCTLISTPERCUSTOMER_ID != ? "
                    + "and EANNUMBER = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, productListPerCustomerID);
            stmt.setLong(3, eanNumber);

            rs = stmt.executeQuery();
            if (rs.next()) {
                // count(*) always returns one row. Unique means no other record of this customer
                // carries the same EAN number.
                return rs.getInt(1) == 0;
            } else {
                // The thrown exception is caught just below, so the method returns false rather
                // than propagating it.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            // Any failure, including this one, is reported as "not unique".
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Verifies whether there is a PLPC with the special size for <code>productID</code> in the product_list_per_customer table,
     * for customer with ID = <code>customerID<code>
     * using the <code>billingMethod</code>, the <code>date</code> and the inventory billing type
     * If exists such a record returns the finishing method associated with the record in the PLPC table
     * @param customerID - ID of customer
     * @param productID  - ID of product
     * @param date - date
     * @param billingMethod - billing method
     * @param maxInventory - true for inventory billing type 2, false for any other type
     * @return the ID of the finishing method or -1 if for the product there is no entry in the
     * PRODUCTLISTPERCUSTOMER table
     * @throws obvatia.exceptions.ServerArchipelException exception handler
     */
    public long getFirstFinishingMethodForProduct(long customerID, long productID,
            Date date, int billingMethod, boolean maxInventory) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select PLPC.FINISHINGMETHOD_ID "
                    + "from PRODUCTLISTPERCUSTOMER PLPC, FINISHINGMETHOD FM "
                    + "where PLPC.CUSTOMER_ID = ? "
                    + "and PLPC.PRODUCT_ID = ? "
                    + "and PLPC.SIZEDEFINITION_ID = ? "
                    + "and PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "
                    + "and PLPC.DATEACTIVE <= ? "
                    + "and PLPC.DATEINACTIVE >= ? "
                    + "and PLPC.BILLINGMETHOD = ? "
                    + "and ";
            // maxInventory chooses between inventory billing type 2 and every other type. The two
            // filters are complementary.
            if (maxInventory) {
                sqlStatement = sqlStatement + "PLPC.INVENTORYBILLINGTYPE = 2 ";
            } else {
                sqlStatement = sqlStatement + "PLPC.INVENTORYBILLINGTYPE <> 2 ";
            }
            // Ordering by finishing method code makes "first" mean the lowest code, not the latest
            // activation.
            sqlStatement = sqlStatement + "order by FM.CODE";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, getSpecialSizeID());
            // The same date is bound to both bounds, so the PLPC must be active on that date, with
            // both ends inclusive.
            stmt.setDate(4, date);
            stmt.setDate(5, date);
            stmt.setInt(6, billingMethod);

            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                return -1;
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Verifies whether there exists a product list per customer for the combination in specified by the received parameters.
     * If does not exist return -1, otherwise the finishing method specified in PLPC.
     * @param customerID
     * @param productID
     * @param sizeId
     * @param finishingMethodId
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public long getFinishingMethodForProductSizeFM(long customerID, long productID, long sizeId, long finishingMethodId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            ProductListPerCustomer plpc = new ProductListPerCustomer(0);
            plpc.setCustomer(new Customer(customerID));
            plpc.setProduct(new Product(productID));
            plpc.setSizeDefinition(new SizeDefinition(sizeId));
            plpc.setFinishingMethod(new FinishingMethod(finishingMethodId));

            // When this check returns 2, the caller's finishing method is returned as is, without
            // querying. Other results fall through to the size-based lookup.
            int isPLPC = existsProductListPerCustomer(plpc, false, true);
            if (isPLPC == 2) {
                return finishingMethodId;
            }

            // The finishing method table is joined only when a finishing method was given, and
            // then only to order by its code. With -1, no particular order is applied, and the
            // finishing method itself is never filtered on.
            String sqlStatement = "select plpc.PRODUCTLISTPERCUSTOMER_ID, plpc.FINISHINGMETHOD_ID "
                    + "from PRODUCTLISTPERCUSTOMER plpc " + (finishingMethodId != -1 ? ", FINISHINGMETHOD fm " : "")
                    + "where plpc.CUSTOMER_ID = ? "
                    + "and plpc.PRODUCT_ID = ? "
                    + "and plpc.SIZEDEFINITION_ID = ? "
                    + (finishingMethodId != -1 ? "and plpc.FINISHINGMETHOD_ID = fm.FINISHINGMETHOD_ID " : "")
                    + "and ? between plpc.DATEACTIVE and plpc.DATEINACTIVE "
                    + (finishingMethodId != -1 ? "order by fm.CODE " : "");
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeId);
            // A full timestamp is compared against the date columns, so a row whose DATEINACTIVE
            // is today may fall outside the range depending on how the database compares them.
            stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));

            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(2);
            } else {
                // retry with the special size
                stmt.setLong(1, customerID);
                stmt.setLong(2, productID);
                stmt.setLong(3, getSpecialSizeID());
                stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
                rs = stmt.executeQuery();

                if (rs.next()) {
                    return rs.getLong(2);
                } else {
                    // -1 means no active PLPC for either the given size or the special size.
                    return -1;
                }
            }

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Gets the most recent inactive PLPC entry on a given customer for
     * the specified product, size and finishing method. An inactive PLPC is a
     * PLPC entry that has no concurrent valid entries.
     * @param customerID - The customer
     * @param productID - The product
     * @param sizeID - The size of the product
     * @param finMethID - The finishing method
     * @param date - The reference date
     * @return The PLPC ID if one is found, -1 otherwise
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public long getMostRecentInactivePLPC(long customerID, long productID, long sizeID, long finMethID, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // A row qualifies only if it ended before the date and no row with the same customer,
            // product and finishing method, with the same size or the special size, is active on
            // that date. The newest DATEINACTIVE wins.
            String sqlStatement = "select p.productlistpercustomer_id "
                    + "\tfrom productlistpercustomer p "
                    + "\twhere p.customer_id = ? and "
                    + "\t\t\t\tp.product_id = ? and "
                    + "\t\t\t\tp.sizedefinition_id = ? and "
                    + "\t\t\t\tp.finishingmethod_id = ? and "
                    + "\t\t\t\tp.dateinactive < ? and "
                    + "       not exists (select pp.productlistpercustomer_id from productlistpercustomer pp "
                    + "\t\t\t\t\t\t\t\t\t\twhere pp.customer_id = p.customer_id and "
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\tpp.product_id = p.product_id and "
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\t(pp.sizedefinition_id = p.sizedefinition_id or pp.sizedefinition_id = ?) and "
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\tpp.finishingmethod_id = p.finishingmethod_id and "
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\t? between pp.dateactive and pp.dateinactive ) "
                    + "\torder by p.dateinactive desc";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setLong(4, finMethID);
            // The date is bound twice: at parameter 5 as the strict end limit, and at parameter 7
            // as the inclusive activity check of the subquery.
            stmt.setDate(5, date);
            // The special size is placed between the two dates because parameter 6 belongs to the
            // subquery's size alternative.
            stmt.setLong(6, getSpecialSizeID());
            stmt.setDate(7, date);

            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                return -1;
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Verifies whether a product list per customer exists for a certain product and a certain customer
     * @param customerID
     * @param productID
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public boolean extstsProductListPerCustomer(long customerID, long productID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Any row counts, whatever its size, finishing method or dates.
            String sqlStatement = "select "
                    + "PRODUCTLISTPERCUSTOMER_ID "
                    + "from "
                    + "PRODUCTLISTPERCUSTOMER "
                    + "where "
                    + "CUSTOMER_ID = ? and "
                    + "PRODUCT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            rs = stmt.executeQuery();
            return rs.next();
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Verifies whether exists a PLPC for a specified <code>customer</code>
     * and a <code>product</code> having the specified <code>size</code> or the special size
     * @param customerID
     * @param productID
     * @param sizeDefinitionID
     * @param activePLPC - True if only active PLPCs should be returned
     * @return true/false if exist or not an appropriate PLPC
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public boolean exitstsProductListPerCustomerForCustomerProductSize(long customerID, long productID, long sizeDefinitionID, boolean activePLPC) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The size is matched either as given or as the special size. The date filter and its
            // placeholder exist only when activePLPC is true.
            String sqlStatement = "select 1 from PRODUCTLISTPERCUSTOMER\n"
                    + "where CUSTOMER_ID = ?\n"
                    + "and PRODUCT_ID = ?\n"
                    + "and SIZEDEFINITION_ID in ( ?, ? )\n"
                    + (activePLPC ? "and ? between DATEACTIVE and DATEINACTIVE" : "");
            int idx = 1;

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeDefinitionID);
            stmt.setLong(idx++, getSpecialSizeID());
            if (activePLPC) {
                // idx is not advanced because this is the last placeholder.
                stmt.setDate(idx, Date.valueOf(LocalDate.now()));
            }
            rs = stmt.executeQuery();
            return rs.next();
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Verifies whether exists a PLPC for a specified <code>customer</code>
     * and a <code>product</code> having the specified <code>size</code> and finishing method
     * @param customerID
     * @param productID
     * @param sizeDefinitionID
     * @param finishingMethodID
     * @return true/false if exist or not an appropriate PLPC
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public boolean extstsProductListPerCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Exact match on all four keys with no date filter, so inactive rows also count.
            String sqlStatement = "select PRODUCTLISTPERCUSTOMER_ID "
                    + "  from PRODUCTLISTPERCUSTOMER "
                    + " where CUSTOMER_ID = ? and "
                    + "       PRODUCT_ID = ? and "
                    + "       SIZEDEFINITION_ID = ? and "
                    + "       FINISHINGMETHOD_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            stmt.setLong(4, finishingMethodID);
            rs = stmt.executeQuery();
            return rs.next();
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Looks up a product list per customer by its ID, or else by (customer, product, size, finishing method)
     * active at the given date. Returns it with its activity dates, or null if none is found.
     * @param customerID
     * @param productID
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public ProductListPerCustomer isInProductListPerCustomer(long plpcID, long customerID, long productID, long sizeDefinitionID,
            long finishingmethod_id, Date dateActive, boolean alsoSizeStar) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            ProductListPerCustomer plpc = new ProductListPerCustomer(plpcID);
            String sqlStatement;

            // A positive plpcID takes priority: the lookup is by ID alone, and all other
            // arguments, including the date, are ignored.
            if (plpcID > 0) {
                sqlStatement = "select PRODUCTLISTPERCUSTOMER_ID, DATEACTIVE, DATEINACTIVE "
                        + "from PRODUCTLISTPERCUSTOMER "
                        + " where PRODUCTLISTPERCUSTOMER_ID = ? "
                        + " ";
            } else {
                // Without an ID, the row must be active on dateActive, inclusive at both ends.
                // When alsoSizeStar is true, the '*' size row also qualifies.
                sqlStatement = "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ PRODUCTLISTPERCUSTOMER_ID, DATEACTIVE, DATEINACTIVE "
                        + "from PRODUCTLISTPERCUSTOMER "
                        + " where CUSTOMER_ID = ? and PRODUCT_ID = ? and (SIZEDEFINITION_ID = ? "
                        + (alsoSizeStar ? "or SIZEDEFINITION_ID = ?)" : " )")
                        + " AND (DATEACTIVE <= ?  and  DateInactive >= ? )"
                        + " AND FINISHINGMETHOD_ID = ?";
            }

            stmt = con.prepareStatement(sqlStatement);

            // The '*' size ID is fetched even on the ID path, where it is not used.
            long sizeStarID = pdSizeDefinition.getSizeStarID();
            int idx = 1;
            if (plpcID > 0) {
                stmt.setLong(idx++, plpcID);
            } else {
                stmt.setLong(idx++, customerID);
                stmt.setLong(idx++, productID);
                stmt.setLong(idx++, sizeDefinitionID);
                if (alsoSizeStar) {
                    stmt.setLong(idx++, sizeStarID);
                }
                stmt.setDate(idx++, dateActive);
                stmt.setDate(idx++, dateActive);
                stmt.setLong(idx++, finishingmethod_id);
            }

            rs = stmt.executeQuery();
            // With several matching rows, which one is returned is not defined, because the query
            // has no order.
            if (!rs.next()) {
                return null;
            }
            // The ID is overwritten from the row, so a lookup by keys returns the real ID rather
            // than the non-positive one passed in.
            plpc.setID(rs.getLong(1));
            plpc.setDateActive(rs.getDate(2));
            plpc.setDateInactive(rs.getDate(3));
            return plpc;
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
