/*
 * Reads and writes customer-specific special-charge prices in the CUSTOMERSPECIALCHARGEPRICE table
 * and, on request, merges them with general price-list prices for the same special charges. The
 * constructor hands the base delegate its insert, update, delete, load and lock statements, and
 * create, store and loadInfo bind or read their columns in matching order. getCollection checks
 * flag conditions in the selection criteria and either runs its own joined query or delegates to
 * getCollectionExtended, which builds a two-part UNION. After a create or store, and before a
 * remove, the matching CUSTOMERSPECIALCHARGE row gets the current user and timestamp.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerSpecialChargePrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralSpecialChargePrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerSpecialChargePrice extends PersistenceDelegate<CustomerSpecialChargePrice> {
    /**
     * Fills the inherited SQL fields once per instance; the column order of each statement is what
     * createOrStore and loadInfo rely on when binding and reading by position.
     */
    public PDCustomerSpecialChargePrice() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // The flag conditions are read and removed from the criteria before getSQLWhere runs, so
        // they never become SQL predicates. useGeneralPriceListOnly goes straight to the UNION
        // with only the general part; useSpecificPriceListOnly forces the plain query below even
        // if useExtendedCollection is also present.
        boolean useGeneralOnly = false;
        boolean useSpecificOnly = false;
        SelectionCriteria.ConditionObject co = null;
        co = sc.getConditionForField("useGeneralPriceListOnly");
        if (co != null) {
            useGeneralOnly = true;
            sc.removeCondition(co);
            return getCollectionExtended(sc, useGeneralOnly);
        } else {
            co = sc.getConditionForField("useSpecificPriceListOnly");
            if (co != null) {
                useSpecificOnly = true;
                sc.removeCondition(co);
            }
        }
        // Without the specific-only flag, useExtendedCollection selects the full UNION; otherwise
        // a leftover useExtendedCollection condition is dropped here so the plain query does not
        // filter on it.
        if (!useSpecificOnly && sc != null && sc.getConditionForField("useExtendedCollection") != null) {
            return getCollectionExtended(sc, false);
        } else {
            co = sc.getConditionForField("useExtendedCollection");
            if (co != null) {
                sc.removeCondition(co);
            }
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        int idx = 1;
        long languageID = getSession().getCurrentLanguage().getID();
        try {
            // Besides the price columns, the query returns the special charge's code, its
            // description in the session language, the lowest PRICELISTPERCUSTOMER priority for
            // the customer where PRICETYPE is 10 and no general price list is set, and the
            // fixed-amount flag; the read loop depends on exactly this column order.
            String sqlStatement = " select CUSTOMERSPECIALCHARGEPRICE.CUSTOMERSPECIALCHARGEPRICE_ID, CUSTOMERSPECIALCHARGEPRICE.CUSTOMER_ID," +
                    "          CUSTOMERSPECIALCHARGEPRICE.SPECIALCHARGE_ID, CUSTOMERSPECIALCHARGEPRICE.STARTDATE, CUSTOMERSPECIALCHARGEPRICE.PRICE," +
                    "          CUSTOMERSPECIALCHARGEPRICE.PERCENTAGE, CUSTOMERSPECIALCHARGEPRICE.MINIMUMAMOUNT, CUSTOMERSPECIALCHARGEPRICE.MAXIMUMAMOUNT," +
                    "         SPECIALCHARGE.SPECIALCHARGE_ID, SPECIALCHARGE.CODE," + getCFsDescriptionSubSelect("SPECIALCHARGE.SPECIALCHARGE_ID", "SPECIALCHARGE") +
                    "\t\t\t\t, (SELECT MIN(PLC.PRIORITY) FROM PRICELISTPERCUSTOMER PLC " +
                    "           WHERE PLC.CUSTOMER_ID = CUSTOMERSPECIALCHARGEPRICE.CUSTOMER_ID " +
                    "             AND PLC.PRICETYPE = 10 AND nvl(PLC.GENERALPRICELIST_ID, 0) = 0) SPECIALCHARGEPRICE" +
                    "        ," + "CUSTOMERSPECIALCHARGEPRICE.SYSTEMUSER_ID, CUSTOMERSPECIALCHARGEPRICE.TIMESTAMP, SPECIALCHARGE.FIXEDAMOUNT" +
                    " from CUSTOMERSPECIALCHARGEPRICE, SPECIALCHARGE   where CUSTOMERSPECIALCHARGEPRICE.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            // Newest start date comes first, so the first row for a special charge is the most
            // recent price.
            sqlStatement += "order by CUSTOMERSPECIALCHARGEPRICE.STARTDATE desc";

            stmt = con.prepareStatement(sqlStatement);
            // The language ID goes to the first placeholder, ahead of the where clause; the
            // criteria binds then start at index 2, e.g. two conditions fill placeholders 2 and 3.
            stmt.setLong(idx++, languageID);
            if (sqlWhere != null) {
                doBindVariables(idx, stmt, sc);
                idx += sc.getNoConditions();
            }
            rs = stmt.executeQuery();
            if (rs == null) {
                return null;
            }
            // The driver's fetch size serves only as the list's starting capacity; the list grows
            // as rows are added.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                idx = 1;
                long id = rs.getLong(idx++);
                CustomerSpecialChargePrice customerspecialchargeprice = new CustomerSpecialChargePrice(id);
                customerspecialchargeprice.setCustomer(new Customer(rs.getLong(idx++)));
                customerspecialchargeprice.setSpecialCharge(new SpecialCharge(rs.getLong(idx++)));
                customerspecialchargeprice.setStartDate(rs.getDate(idx++));
                customerspecialchargeprice.setPrice(rs.getDouble(idx++));
                customerspecialchargeprice.setPercentage(rs.getDouble(idx++));
                double minimumAmount = rs.getDouble(idx++);
                // A NULL minimum or maximum amount is stored as -999, the same value createOrStore
                // turns back into a NULL column on write.
                customerspecialchargeprice.setMinimumAmount(rs.wasNull() ? -999 : minimumAmount);
                double maximumAmount = rs.getDouble(idx++);
                customerspecialchargeprice.setMaximumAmount(rs.wasNull() ? -999 : maximumAmount);
                // The joined SPECIALCHARGE columns replace the special charge set above with a new
                // instance that then receives the code, description and fixed-amount flag.
                customerspecialchargeprice.setSpecialCharge(new SpecialCharge(rs.getLong(idx++)));
                customerspecialchargeprice.getSpecialCharge().setCode(rs.getString(idx++));
                // Only one description is attached, for the session language, marked with the 'U'
                // flag.
                DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++));
                ArrayList descr = new ArrayList();
                descr.add(dob);
                customerspecialchargeprice.getSpecialCharge().setAllDescriptions(descr);
                // The priority is the MIN sub-select value; when it is NULL, getInt yields 0.
                customerspecialchargeprice.setPriority(rs.getInt(idx++));
                customerspecialchargeprice.setSystemUserID(rs.getLong(idx++));
                customerspecialchargeprice.setTimestamp(rs.getTimestamp(idx++));
                // Only the exact string "Y" counts as a fixed amount; NULL or any other value
                // gives false.
                customerspecialchargeprice.getSpecialCharge().setFixedAmount("Y".equals(rs.getString(idx++)));
                al.add(customerspecialchargeprice);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    /**
     * Returns a mixed list of CustomerSpecialChargePrice and GeneralSpecialChargePrice objects,
     * both read through the GenericPrice type. When useGeneralOnly is false the customer part and
     * the general part are joined by UNION; otherwise only the general part runs. Each part
     * repeats the same where clause from the remaining criteria.
     */
    public ArrayList getCollectionExtended(SelectionCriteria sc, boolean useGeneralOnly) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        int idx = 1;
        long languageID = getSession().getCurrentLanguage().getID();
        try {
            SelectionCriteria.ConditionObject co = null;
            long customerID = -999;
            co = sc.getConditionForField("useExtendedCollection");
            if (sc != null && co != null) {
                sc.removeCondition(co);
            }
            // The customer condition is taken out of the criteria and written straight into the
            // SQL of each part, since the customer column sits on a different table in each part:
            // A.CUSTOMER_ID in the customer part, PRICELISTPERCUSTOMER.CUSTOMER_ID in the general
            // part. -999 means no customer filter.
            co = sc.getConditionForField("customer");
            if (co != null) {
                customerID = (Long) co.getValue();
                sc.removeCondition(co);
            }
            String sqlWhere = getSQLWhere(sc);
            String sqlStatement = "";
            if (!useGeneralOnly) {
                // la prima colonna della union indica il tipo di prezzo (1 = cliente, 2 = listino generale)
                sqlStatement = "SELECT  1, A.CUSTOMERSPECIALCHARGEPRICE_ID, A.PRICE, A.STARTDATE, A.SYSTEMUSER_ID, A.TIMESTAMP, " +
                        "        SPECIALCHARGE.SPECIALCHARGE_ID, SPECIALCHARGE.CODE, " + getCFsDescriptionSubSelect("SPECIALCHARGE.SPECIALCHARGE_ID", "SPECIALCHARGE") + ", " +
                        "        -1, null, null " +
                        "        , (SELECT MIN(PLC.PRIORITY) FROM PRICELISTPERCUSTOMER PLC " +
                        "           WHERE PLC.CUSTOMER_ID = A.CUSTOMER_ID " +
                        "             AND PLC.PRICETYPE = 10 AND nvl(PLC.GENERALPRICELIST_ID, 0) = 0) " +
                        ", SPECIALCHARGE.FIXEDAMOUNT, A.PERCENTAGE" +
                        " FROM CUSTOMERSPECIALCHARGEPRICE A, CUSTOMERSPECIALCHARGE B, SPECIALCHARGE " +
                        "WHERE A.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID " +
                        "AND A.SPECIALCHARGE_ID = B.SPECIALCHARGE_ID " +
                        "AND A.CUSTOMER_ID = B.CUSTOMER_ID";
                if (customerID != -999) {
                    sqlStatement = sqlStatement + "      AND A.CUSTOMER_ID = " + customerID + " ";
                }
                if (sqlWhere != null) {
                    sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
                }
                sqlStatement += " UNION \n";
            }
            // Both parts return 15 columns in the same order: type, price ID, price, start date,
            // user, timestamp, special charge ID, code, description, price-list ID, code and
            // description (-1 and NULLs in the customer part), priority, fixed-amount flag,
            // percentage. The general part takes its priority from PRICELISTPERCUSTOMER.PRIORITY.
            sqlStatement += "SELECT 2,  A.GENERALSPECIALCHARGEPRICE_ID, A.PRICE,A.STARTDATE,  A.SYSTEMUSER_ID, A.TIMESTAMP, \n" +
                    "       SPECIALCHARGE.SPECIALCHARGE_ID, SPECIALCHARGE.CODE, \n" + getCFsDescriptionSubSelect("SPECIALCHARGE.SPECIALCHARGE_ID", "SPECIALCHARGE") +
                    ",        GENERALPRICELIST.GENERALPRICELIST_ID, GENERALPRICELIST.CODE, GENERALPRICELIST.DESCRIPTION, PRICELISTPERCUSTOMER.PRIORITY " +
                    ", SPECIALCHARGE.FIXEDAMOUNT, A.PERCENTAGE " + "\n" + "FROM GENERALSPECIALCHARGEPRICE A, CUSTOMERSPECIALCHARGE B, GENERALPRICELIST, PRICELISTPERCUSTOMER, SPECIALCHARGE " +
                    "\n" + "WHERE PRICELISTPERCUSTOMER.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID " +
                    "\nAND A.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID " +
                    "\nAND A.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID " +
                    "\nAND B.CUSTOMER_ID = PRICELISTPERCUSTOMER.CUSTOMER_ID \nAND B.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID \n";
            if (customerID != -999) {
                sqlStatement = sqlStatement + "      AND PRICELISTPERCUSTOMER.CUSTOMER_ID = " + customerID + " ";
            }
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            // Sorts by column 8 (special charge code), then 13 (priority), then 4 (start date,
            // newest first), so for each special charge the entry with the lowest priority value
            // and the latest date comes first.
            sqlStatement += " ORDER BY 8 ASC, 13 ASC, 4 DESC ";  // per codice specialcharge, priorita', data inizio decrescente

            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            // Placeholders are bound in text order: with two criteria conditions and both parts,
            // the language goes to 1, the conditions to 2 and 3, the language again to 4 and the
            // conditions again to 5 and 6. With useGeneralOnly only the second group, at 1 to 3,
            // exists.
            if (!useGeneralOnly) {
                stmt.setLong(idx++, languageID);
                if (sqlWhere != null) {
                    doBindVariables(idx, stmt, sc);
                    idx += sc.getNoConditions();
                }
            }
            stmt.setLong(idx++, languageID);
            if (sqlWhere != null) {
                doBindVariables(idx, stmt, sc);
                idx += sc.getNoConditions();
            }
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());

            GenericPrice gwp = null;
            SpecialCharge specialCharge = null;
            DescriptionObject dob = null;
            ArrayList descr = null;

            while (rs.next()) {
                idx = 1;
                int type = rs.getInt(idx++);
                // Column 1 tells the two parts apart. General prices get a negated ID, e.g.
                // GENERALSPECIALCHARGEPRICE_ID 42 becomes -42, so they do not clash with customer
                // price IDs in the same list.
                if (type == 1) {
                    gwp = new CustomerSpecialChargePrice();
                    gwp.setID(rs.getLong(idx++));
                } else {
                    gwp = new GeneralSpecialChargePrice();
                    gwp.setID(-1 * rs.getLong(idx++));
                }
                gwp.setPrice(rs.getDouble(idx++));
                gwp.setStartDate(rs.getDate(idx++));
                gwp.setSystemUserID(rs.getLong(idx++));
                gwp.setTimestamp(rs.getTimestamp(idx++));
                specialCharge = new SpecialCharge(rs.getLong(idx++));
                specialCharge.setCode(rs.getString(idx++));
                dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++));
                descr = new ArrayList();
                descr.add(dob);
                specialCharge.setAllDescriptions(descr);
                if (gwp instanceof CustomerSpecialChargePrice) {
                    ((CustomerSpecialChargePrice) gwp).setSpecialCharge(specialCharge);
                } else {
                    ((GeneralSpecialChargePrice) gwp).setSpecialCharge(specialCharge);
                }
                // Only general prices carry the price-list ID, code and description; for customer
                // rows those three positions are skipped so the priority is still read from column
                // 13.
                if (gwp instanceof GeneralSpecialChargePrice) {
                    ((GeneralSpecialChargePrice) gwp).setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
                    ((GeneralSpecialChargePrice) gwp).getGeneralPriceList().setCode(rs.getString(idx++));
                    ((GeneralSpecialChargePrice) gwp).getGeneralPriceList().setDescription(rs.getString(idx++));
                } else {
                    // skippo tre valori
                    idx++;
                    idx++;
                    idx++;
                }
                gwp.setPriority(rs.getInt(idx++));
                if (gwp instanceof CustomerSpecialChargePrice) {
                    ((CustomerSpecialChargePrice) gwp).getSpecialCharge().setFixedAmount("Y".equals(rs.getString(idx++)));
                } else {
                    ((GeneralSpecialChargePrice) gwp).getSpecialCharge().setFixedAmount("Y".equals(rs
                            .getString(idx++)));
                }

                // For fixed-amount charges the percentage column is skipped and the price stays as
                // read. Otherwise the percentage is stored and the price is set to 0, e.g. a
                // non-fixed row with price 50 and percentage 3 ends up with price 0 and percentage
                // 3.
                if (gwp instanceof CustomerSpecialChargePrice) {
                    if (((CustomerSpecialChargePrice) gwp).getSpecialCharge().isFixedAmount()) {
                        idx++;
                    } else {
                        ((CustomerSpecialChargePrice) gwp).setPercentage(rs.getDouble(idx++));
                        gwp.setPrice(0);
                    }

                } else {
                    if (((GeneralSpecialChargePrice) gwp).getSpecialCharge().isFixedAmount()) {
                        idx++;
                    } else {
                        ((GeneralSpecialChargePrice) gwp).setPercentage(rs.getDouble(idx++));
                        gwp.setPrice(0);
                    }
                }

                al.add(gwp);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerSpecialChargePrice po) throws Exception {
        int index = 1;
        CustomerSpecialChargePrice customerspecialchargeprice = po;
        ResultSet rs = null;
        try {
            stmt.setLong(1, customerspecialchargeprice.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            index = 2;
            customerspecialchargeprice.setCustomer(new Customer(rs.getLong(index++)));
            customerspecialchargeprice.setSpecialCharge(new SpecialCharge(rs.getLong(index++)));
            customerspecialchargeprice.setStartDate(rs.getDate(index++));
            customerspecialchargeprice.setPrice(rs.getDouble(index++));
            customerspecialchargeprice.setPercentage(rs.getDouble(index++));
            double minimumAmount = rs.getDouble(index++);
            // As in getCollection, a NULL amount becomes -999 so that a later store writes NULL
            // again.
            if (!rs.wasNull()) {
                customerspecialchargeprice.setMinimumAmount(minimumAmount);
            } else {
                customerspecialchargeprice.setMinimumAmount(-999);
            }
            double maximumAmount = rs.getDouble(index++);
            if (!rs.wasNull()) {
                customerspecialchargeprice.setMaximumAmount(maximumAmount);
            } else {
                customerspecialchargeprice.setMaximumAmount(-999);
            }
            customerspecialchargeprice.setSystemUserID(rs.getLong(index++));
            customerspecialchargeprice.setTimestamp(rs.getTimestamp(index++));
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    protected void actionsAfterCreatePO(CustomerSpecialChargePrice cscp) throws ServerArchipelException {
        // Touches the parent CUSTOMERSPECIALCHARGE row only when both the customer and the special
        // charge are set, because the update needs both IDs.
        if (cscp.getCustomer() != null && cscp.getSpecialCharge() != null) {
            updateCustomerSpecialChargeSysuserAndTimestamp(cscp);
        }
    }

    @Override
    protected void actionsAfterStorePO(CustomerSpecialChargePrice cscp) throws ServerArchipelException {
        if (cscp.getCustomer() != null && cscp.getSpecialCharge() != null) {
            updateCustomerSpecialChargeSysuserAndTimestamp(cscp);
        }
    }

    @Override
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
        // Only the ID is passed in, so the row is loaded first to learn its customer and special
        // charge before they are used to find the parent row.
        CustomerSpecialChargePrice cscp = new CustomerSpecialChargePrice(id);
        load(cscp);
        if (cscp.getCustomer() != null && cscp.getSpecialCharge() != null) {
            updateCustomerSpecialChargeSysuserAndTimestamp(cscp);
        }
    }

    private void updateCustomerSpecialChargeSysuserAndTimestamp(CustomerSpecialChargePrice cscp) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        // Sets the session user's profile ID and the current local time on every
        // CUSTOMERSPECIALCHARGE row matching the customer and special charge; if no row matches,
        // nothing changes and no error is raised.
        String sql = "UPDATE customerspecialcharge csp SET csp.systemuser_id = ?, csp.timestamp = ? WHERE csp.customer_id = ? AND csp.specialcharge_id = ?";
        try {
            stmt = con.prepareStatement(sql);
            int idx = 1;
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, cscp.getCustomer().getID());
            stmt.setLong(idx++, cscp.getSpecialCharge().getID());
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Serves both the insert and the update statement, whose placeholders differ only in where the
     * ID goes: first for insert, last (10th) for update. On create a new ID is taken from
     * getTableNextID, stored on the object and bound at 1, so the shared fields start at index 2;
     * on store they start at 1. Returns the new ID on create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        CustomerSpecialChargePrice customerspecialchargeprice = (CustomerSpecialChargePrice) po;
        if (createOperation) {
            try {
                id = getTableNextID(Transaction.getConnection(), "CUSTOMERSPECIALCHARGEPRICE");
            } catch (Exception ex) {
                // A failure to obtain the next ID is rethrown as an SQLException with a localized
                // message and the original exception as cause.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            customerspecialchargeprice.setID(id);
            stmt.setLong(1, customerspecialchargeprice.getID());
            index++;
        }
        stmt.setLong(index++, customerspecialchargeprice.getCustomer().getID());
        stmt.setLong(index++, customerspecialchargeprice.getSpecialCharge().getID());
        stmt.setDate(index++, customerspecialchargeprice.getStartDate());
        stmt.setDouble(index++, customerspecialchargeprice.getPrice());
        stmt.setDouble(index++, customerspecialchargeprice.getPercentage());
        // -999 in the minimum or maximum amount is written as a NULL NUMERIC column; any other
        // value, including 0, is written as is.
        if (customerspecialchargeprice.getMinimumAmount() == -999) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setDouble(index++, customerspecialchargeprice.getMinimumAmount());
        }
        if (customerspecialchargeprice.getMaximumAmount() == -999) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setDouble(index++, customerspecialchargeprice.getMaximumAmount());
        }
        stmt.setLong(index++, sysUserID);
        // The timestamp is always the current local time, not the value held by the object.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that touches no row raises the same vendor code 1403 used by loadInfo when no
        // record is found.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, CustomerSpecialChargePrice po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, CustomerSpecialChargePrice po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    private static String getSQLSelectAll() {
        // Selects all columns joined to SPECIALCHARGE with no filter.
        return " select CUSTOMERSPECIALCHARGEPRICE_ID, CUSTOMER_ID, SPECIALCHARGE_ID, STARTDATE, PRICE, PERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT, " +
                "        SPECIALCHARGE.SPECIALCHARGE_ID, SPECIALCHARGE.CODE," +
                "        SYSTEMUSER_ID, TIMESTAMP " +
                " from CUSTOMERSPECIALCHARGEPRICE, SPECIALCHARGE   where CUSTOMERSPECIALCHARGEPRICE.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID ";
    }

    private static String getSQLSelectOneRecord() {
        // Column order must match loadInfo, which reads from column 2 on: customer, special
        // charge, start date, price, percentage, minimum, maximum, user, timestamp.
        return " select CUSTOMERSPECIALCHARGEPRICE_ID, CUSTOMER_ID, SPECIALCHARGE_ID, STARTDATE, PRICE, PERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT, SYSTEMUSER_ID, TIMESTAMP " +
                " from CUSTOMERSPECIALCHARGEPRICE " +
                " where CUSTOMERSPECIALCHARGEPRICE_ID = ? ";

    }

    private static String getSQLInsert() {
        // Ten placeholders, in the order createOrStore binds them with createOperation true.
        return " insert into CUSTOMERSPECIALCHARGEPRICE " +
                " (CUSTOMERSPECIALCHARGEPRICE_ID, CUSTOMER_ID, SPECIALCHARGE_ID, STARTDATE, PRICE, PERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT, SYSTEMUSER_ID, TIMESTAMP ) " +
                " values ( " + getParams(10) +
                " )";

    }

    private static String getSQLUpdate() {
        // Nine SET placeholders followed by the ID in the WHERE clause, matching createOrStore
        // with createOperation false.
        return " update CUSTOMERSPECIALCHARGEPRICE " +
                " set  CUSTOMER_ID = ?, SPECIALCHARGE_ID = ?, STARTDATE = ?, PRICE = ?, PERCENTAGE = ?, MINIMUMAMOUNT = ?, MAXIMUMAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                " where CUSTOMERSPECIALCHARGEPRICE_ID = ? ";
    }


    private static String getSQLDelete() {
        return " delete from CUSTOMERSPECIALCHARGEPRICE where CUSTOMERSPECIALCHARGEPRICE_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        // Locks the row with FOR UPDATE while returning the user and timestamp of the last change.
        return " select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERSPECIALCHARGEPRICE where CUSTOMERSPECIALCHARGEPRICE_ID = ? for update ";
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Only the customer property maps to a column; any other property name throws
        // IllegalArgumentException, so criteria on other fields cannot be turned into SQL here.
        if ("customer".equals(property)) {
            return "CUSTOMERSPECIALCHARGEPRICE.CUSTOMER_ID ";
        } else {
            throw new IllegalArgumentException("Wrong column property " + property);
        }
    }

    /**
     * True when at least one PRICELISTPERCUSTOMER row exists for the customer with PRICETYPE 10
     * and no general price list, i.e. the customer has its own price entry of that type. The
     * result stays false when no count row is returned or an exception is handled.
     */
    public boolean existsCustomerSpecialChargePrice(long customerID) throws ServerArchipelException {
        boolean exists = false;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            int idx = 1;
            String sqlStatement = " select count(1) " +
                    "  from PRICELISTPERCUSTOMER PLPC " +
                    " where PLPC.CUSTOMER_ID = ? " +
                    "   and PLPC.PRICETYPE = ? " +
                    "    and GENERALPRICELIST_ID is null";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, customerID);
            stmt.setInt(idx, 10);
            rs = stmt.executeQuery();
            if (rs.next()) {
                exists = rs.getInt(1) > 0;

            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return exists;
    }

    /**
     * Looks up the general price list by code and price type and returns true only when a row is
     * found and ACTIVE is not "Y"; a NULL flag counts as not active, and no matching row gives
     * false. When several rows match, only the first is checked.
     */
    public boolean existsGeneralPriceListAndNotActive(String code, int priceType) throws ServerArchipelException {
        boolean result = false;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = " select ACTIVE" +
                    "                     from GENERALPRICELIST" +
                    "                    where CODE = ? and PRICETYPE = ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setString(idx++, code);
            stmt.setInt(idx, priceType);

            rs = stmt.executeQuery();

            if (rs.next()) {
                result = !"Y".equals(rs.getString(1));
            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

        return result;
    }
}
