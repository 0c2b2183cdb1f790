/*
 * Reads and writes the links between customers and special charges stored in
 * CUSTOMERSPECIALCHARGE, on top of a generic parent-child persistence base that receives the
 * insert, update and delete SQL in the constructor. The loadAll chain builds a query that joins
 * each link to SPECIALCHARGE and, by flag, to plant, invoice-language and contract data, then maps
 * every row to a CustomerSpecialCharge whose ID is the special charge ID and whose customer is the
 * parent. When prices are requested, the customer's active price lists are fetched once and each
 * charge takes the price, percentage and bounds effective on the given date. Writes bind the same
 * six columns for insert and update through createOrStore. Each method takes its connection from
 * Transaction.getConnection and passes caught exceptions to ExceptionHandlerServer.handle, after
 * which it returns its default value if the handler returns normally.
 */
package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerSpecialChargeTogDef;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dto.DTOActiveDesc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Spring repository for customer special charge links; rows are keyed by the pair of customer ID
 * and special charge ID.
 */
@Repository
public class PDCustomerSpecialCharge extends PDPOChild<CustomerSpecialCharge> {

    /**
     * Used only when taxes are loaded, to fetch the special charge tax group for a customer and
     * charge.
     */
    private PDSpecialCharge pdSpecialCharge;
    /**
     * Loads the turnover group definitions of one customer and charge when taxes are requested.
     */
    private PDCustomerSpecialChargeTogDef pdCustomerSpecialChargeTogDef;
    /**
     * Loads the invoice line types linked to a special charge, with one extra query per row read
     * in readFromRS.
     */
    private PDInvoiceLineType pdInvoiceLineType;

    /**
     * Loads the full customer once in getCustomerSpecialCharges, and that customer is then shared
     * by all the charges returned.
     */
    private PDCustomer pdCustomer;

    /**
     * The insert and update statements list their columns in the same order, so createOrStore can
     * bind positions 1 to 6 for both; the update then adds the two key placeholders at positions 7
     * and 8, and the delete takes only the key.
     */
    public PDCustomerSpecialCharge() {
        super("insert into CUSTOMERSPECIALCHARGE (customer_id, specialcharge_id, systemuser_id, timestamp, taxgroup_id, businessunit_id ) values (?, ?, ?, ?, ?, ?)",
                "update CUSTOMERSPECIALCHARGE set customer_id = ?, specialcharge_id = ?, systemuser_id = ?, timestamp = ?, taxgroup_id = ?, businessunit_id = ? where customer_id = ? and specialcharge_id = ?",
                "delete from CUSTOMERSPECIALCHARGE where customer_id = ? and specialcharge_id = ?");

        // Column positions are read by number in loadCustomerSpecialCharge: 1 customer, 2 charge,
        // 3 system user, 4 timestamp, 5 tax group, 6 business unit, then the business unit code
        // and description from scalar subselects as 7 and 8.
        LOAD = "select CSC.customer_id, CSC.specialcharge_id, CSC.systemuser_id, CSC.timestamp, CSC.taxgroup_id, CSC.businessunit_id, "
                + " (SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = CSC.BUSINESSUNIT_ID), "
                + " (SELECT BU.DESCRIPTION FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = CSC.BUSINESSUNIT_ID) "
                + "from CUSTOMERSPECIALCHARGE CSC "
                + "where CSC.customer_id = ?  and \tCSC.specialcharge_id = ? ";
    }

    /**
     * Loads every charge of the customer given as parent, with no taxes, descriptions in the
     * session language and no prices.
     */
    @Override
	public ArrayList loadAll(long parentID) throws ServerArchipelException {
        return loadAll(parentID, false);
    }

    /**
     * Each of these overloads forwards to the next and sets the added flag to false.
     */
    public ArrayList loadAll(long parentID, boolean loadTaxes) throws ServerArchipelException {
        return loadAll(parentID, loadTaxes, false);
    }

    public ArrayList loadAll(long parentID, boolean loadTaxes, boolean onlyPerWeight) throws ServerArchipelException {
        return loadAll(parentID, loadTaxes, onlyPerWeight, false);
    }

    /**
     * With currentDate null, readFromRS uses today, although prices are not loaded on this path.
     */
    public ArrayList loadAll(long parentID, boolean loadTaxes, boolean onlyPerWeight, boolean loadDescriptionForInvoice) throws ServerArchipelException {
        return loadAll(parentID, loadTaxes, onlyPerWeight, loadDescriptionForInvoice, false, false, null);
    }

    /**
     * Placeholders are bound in the order they appear in getSQLForLoadAll. With every flag false
     * three are bound: session language, plant, customer. With the invoice description on, the
     * single language parameter is replaced by customer, customer, plant, plant, giving six before
     * the optional frequency.
     */
    public ArrayList loadAll(long parentID, boolean loadTaxes, boolean onlyPerWeight, boolean loadDescriptionForInvoice,
            boolean loadPrices, boolean loadContract, Date currentDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            final String sqlStatement = getSQLForLoadAll(onlyPerWeight, loadDescriptionForInvoice, loadContract);

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // The plant comes from the session's current business unit, and otherwise from the
            // customer's default business unit. If that lookup also finds nothing, -1 is bound and
            // the plant outer join finds no row unless one carries that ID.
            long plantID = -1;
            if (getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null) {
                plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
            } else {
                plantID = getPlantForCustomer(parentID);
            }
            // The first four values fill the subselects for the customer's language description
            // and ID, then the plant's language description and ID.
            if (loadDescriptionForInvoice) {
                stmt.setLong(idx++, parentID);
                stmt.setLong(idx++, parentID);
                stmt.setLong(idx++, plantID);
                stmt.setLong(idx++, plantID);
            } else {
                stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            }
            // This fills PLANTSPECIALCHARGE.PLANT_ID in the outer join clause, and the next line
            // fills the CUSTOMER_ID filter in WHERE.
            stmt.setLong(idx++, plantID);
            stmt.setLong(idx++, parentID);
            if (onlyPerWeight) {
                // This value is bound only when onlyPerWeight added the FREQUENCY condition to the
                // SQL, so the placeholder count stays in step with the SQL text.
                stmt.setInt(idx++, 10);
            }
            rs = stmt.executeQuery();

            // readFromRS walks the columns in the same order getSQLForLoadAll emits them, so the
            // two methods must change together.
            al = readFromRS(parentID, loadTaxes, loadDescriptionForInvoice, loadPrices, loadContract, rs, currentDate);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Emits eight fixed columns (link fields and business unit code and description), then the
     * generic SpecialCharge columns, then either four invoice description columns or one
     * description subselect, then two contract columns when loadContract is set.
     */
    private String getSQLForLoadAll(boolean onlyPerWeight, boolean loadDescriptionForInvoice, boolean loadContract) {
        String sqlStatement =
                "select CSC.SPECIALCHARGE_ID, "
                + "       CSC.CUSTOMER_ID, "
                + "       CSC.SYSTEMUSER_ID, "
                + "       CSC.TIMESTAMP, "
                + "       CSC.TAXGROUP_ID, "
                + "       CSC.BUSINESSUNIT_ID, "
                + "       (select BU.CODE from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = CSC.BUSINESSUNIT_ID), "
                + "       (select BU.DESCRIPTION from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = CSC.BUSINESSUNIT_ID), "
                + getGenericTableFields(SpecialCharge.class) + ", ";
        // These four columns are the description in the customer's language and that language ID,
        // followed by the description in the plant's language and its ID.
        // loadDescriptionForInvoice uses the plant pair only when the customer description is
        // null.
        if (loadDescriptionForInvoice) {
            sqlStatement = sqlStatement
                    + "(select DESCRIPTION "
                    + "          from SPECIALCHARGE_DESC "
                    + "         where SPECIALCHARGE_DESC.SPECIALCHARGE_ID = "
                    + "               SPECIALCHARGE.SPECIALCHARGE_ID "
                    + "           and SPECIALCHARGE_DESC.LANGUAGE_ID = "
                    + "               (select LANGUAGE_ID from CUSTOMER where CUSTOMER_ID = ?)), "
                    + "       (select LANGUAGE_ID from CUSTOMER where CUSTOMER_ID = ?), "
                    + "       (select DESCRIPTION "
                    + "          from SPECIALCHARGE_DESC "
                    + "         where SPECIALCHARGE_DESC.SPECIALCHARGE_ID = "
                    + "               SPECIALCHARGE.SPECIALCHARGE_ID "
                    + "           and SPECIALCHARGE_DESC.LANGUAGE_ID = "
                    + "               (select LANGUAGE_ID from PLANT where PLANT_ID = ?)), "
                    + "       (select LANGUAGE_ID from PLANT where PLANT_ID = ?) ";
        } else {
            // A single subselect whose one placeholder loadAll binds to the session's current
            // language ID.
            sqlStatement = sqlStatement + getCFsDescriptionSubSelect("SPECIALCHARGE.SPECIALCHARGE_ID", "SPECIALCHARGE", "?");
        }
        // Contract code and description come from the outer joins added further down, so both are
        // NULL when the link has no contract row.
        if (loadContract) {
            sqlStatement = sqlStatement + ", C.CODE, C.DESCRIPTION ";
        }
        // The inner join keeps only links whose special charge exists. The plant join is outer, so
        // charges without a row for this plant are still returned.
        sqlStatement = sqlStatement
                + "  from CUSTOMERSPECIALCHARGE CSC "
                + "  join SPECIALCHARGE "
                + "    on CSC.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID "
                + "  left outer join PLANTSPECIALCHARGE "
                + "    on SPECIALCHARGE.SPECIALCHARGE_ID = PLANTSPECIALCHARGE.SPECIALCHARGE_ID "
                + "   and PLANTSPECIALCHARGE.PLANT_ID = ? ";
        // The outer joins produce one result row per matching CONTRACTSPECIALCHARGECUST row, so a
        // link tied to two contracts appears twice.
        if (loadContract) {
            sqlStatement = sqlStatement
                    + "  left outer join CONTRACTSPECIALCHARGECUST CSCC "
                    + "    on CSCC.CUSTOMER_ID = CSC.CUSTOMER_ID "
                    + "   and CSCC.SPECIALCHARGE_ID = CSC.SPECIALCHARGE_ID "
                    + "  left outer join CONTRACT C "
                    + "    on C.CONTRACT_ID = CSCC.CONTRACT_ID ";
        }
        // The frequency condition and its placeholder are added together, and rows come back
        // sorted by special charge code.
        sqlStatement = sqlStatement
                + " where CSC.CUSTOMER_ID = ? " + (onlyPerWeight ? "and SPECIALCHARGE.FREQUENCY = ? " : "") + " order by SPECIALCHARGE.CODE ";
        return sqlStatement;
    }

    /**
     * Builds one CustomerSpecialCharge per row, reading columns by a running index. Every branch
     * must advance idx by exactly as many columns as the SQL produced for it.
     */
    private ArrayList readFromRS(long parentID, boolean loadTaxes, boolean loadDescriptionForInvoice, boolean loadPrices, boolean loadContract, ResultSet rs, Date currentDate) throws SQLException, ServerArchipelException {
        ArrayList al = new ArrayList();

        // Price lists are fetched once, on the first row, using that row's customer. This is valid
        // for every row because the query filters on a single CUSTOMER_ID.
        List<PriceListPerCustomer> priceLists = null;
        PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);

        boolean firstRec = true;

        // A null date means today, taken from ABSCalendar, for the price list and price lookups.
        if (currentDate == null) {
            currentDate = new Date(ABSCalendar.getInstance().getTime().getTime());
        }

        while (rs.next()) {
            int idx = 1;
            // Column 1 is the special charge ID, which becomes the object's own ID. Column 2 gives
            // a Customer holding only its ID.
            CustomerSpecialCharge customerspecialcharge = new CustomerSpecialCharge(rs.getLong(idx++));
            customerspecialcharge.setCustomer(new Customer(rs.getLong(idx++)));
            customerspecialcharge.setInvoiceLineTypes(pdInvoiceLineType.loadRelatedChildren("select SPECIALCHARGE_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP from INVOICELINETYPECHARGE where SPECIALCHARGE_ID = ? ", customerspecialcharge.getID(), "obvatia.bl.billing.InvoiceLineType"));
            long systemUserID = rs.getLong(idx++);
            Timestamp timestamp = rs.getTimestamp(idx++);
            // A NULL tax group leaves the object's tax group as it was constructed, not explicitly
            // null.
            long id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                customerspecialcharge.setTaxGroup(new TaxGroup(id));
            }
            id = rs.getLong(idx++);
            // With no business unit, the two subselect columns are skipped so later columns stay
            // aligned. Either way idx reaches 9 here.
            if (rs.wasNull()) {
                customerspecialcharge.setBusinessUnit(null);
                idx += 2;
            } else {
                customerspecialcharge.setBusinessUnit(new BusinessUnit(id));
                customerspecialcharge.getBusinessUnit().setCode(rs.getString(idx++));
                customerspecialcharge.getBusinessUnit().setDescription(rs.getString(idx++));
            }

            // Moves from 9 to 10, so genericReadDataIntoObject starts one column past the first
            // generic SpecialCharge column. It returns the next unread position.
            idx++;
            idx = genericReadDataIntoObject(rs, customerspecialcharge, idx, SpecialCharge.class);

            // Advances idx by 4 in invoice mode and by 1 otherwise, leaving it on the first
            // contract column when that is present.
            idx = loadDescriptionForInvoice(rs, idx, customerspecialcharge, loadDescriptionForInvoice);
            if (loadContract) {
                // A NULL contract code means no contract row, so no ContractDTO is created. The
                // description is the last column, so idx is not advanced past it.
                String contractCode = rs.getString(idx++);
                if (!rs.wasNull()) {
                    customerspecialcharge.setContractDTO(new ContractDTO());
                    customerspecialcharge.getContractDTO().setCode(contractCode);
                    customerspecialcharge.getContractDTO().setDescription(rs.getString(idx));
                }
            }
            // Loads the tax group's details when it is set, plus the turnover group definitions
            // for this customer and charge.
            if (loadTaxes) {
                if (customerspecialcharge.getTaxGroup() != null) {
                    genericLoadInfo(customerspecialcharge.getTaxGroup());
                }
                customerspecialcharge.setAllTurnoverGroups(pdCustomerSpecialChargeTogDef.loadAll(parentID, customerspecialcharge.getID()));
            }
            if (loadPrices) {
                if (firstRec) {
                    // The price list query uses price type 10 and the chosen date, and is run once
                    // per call.
                    priceLists = pdPrices.getAllActivePriceLists(customerspecialcharge.getCustomer(), 10, currentDate, PriceListPerCustomer.class);
                    firstRec = false;
                }
                loadPrices(priceLists, pdPrices, currentDate, customerspecialcharge);
            }

            // Set after the generic SpecialCharge read, so the link row's own system user and
            // timestamp are the final values on the object.
            customerspecialcharge.setSystemUserID(systemUserID);
            customerspecialcharge.setTimestamp(timestamp);
            al.add(customerspecialcharge);
        }
        return al;
    }

    /**
     * In invoice mode it reads four columns and adds at most one description, using the customer's
     * language first and the plant's language second. If both descriptions are null, nothing is
     * added. Starting at idx 20 it returns 24 in invoice mode and 21 otherwise. Outside invoice
     * mode the description is added in the session language even when it is null.
     */
    private int loadDescriptionForInvoice(ResultSet rs, int idx, CustomerSpecialCharge customerspecialcharge, boolean loadDescriptionForInvoice) throws SQLException {
        if (loadDescriptionForInvoice) {
            String description = rs.getString(idx++);
            long languageID = rs.getLong(idx++);
            if (description != null) {
                customerspecialcharge.addDescription(new DescriptionObject('U', new Language(languageID), description));
                // The customer description was found, so the plant description and language
                // columns are skipped to keep the index aligned.
                idx++;
                idx++;
            } else {
                description = rs.getString(idx++);
                languageID = rs.getLong(idx++);
                if (description != null) {
                    customerspecialcharge.addDescription(new DescriptionObject('U', new Language(languageID), description));
                }
            }
        } else {
            customerspecialcharge.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
        }
        return idx;
    }

    /**
     * Overlays the price effective on currentDate onto a charge already filled from SPECIALCHARGE.
     * When no price is found, the master values stay in place.
     */
    private void loadPrices(List<PriceListPerCustomer> priceLists, PricesPDHelper pdPrices, Date currentDate, CustomerSpecialCharge customerspecialcharge) throws ServerArchipelException {
        GenericSpecialChargePrice gp = pdPrices.findSpecialChargePrice(priceLists, customerspecialcharge, customerspecialcharge.getCustomer(), currentDate);
        if (gp == null) {
            gp = pdPrices.findSpecialChargePrice(priceLists, customerspecialcharge, customerspecialcharge.getCustomer(), currentDate);
        }
        if (gp != null) {
            // Fixed-amount charges take only the price. Other charges take the percentage and both
            // bounds, and a bound equal to -999 clears its has-flag, while any other value sets
            // it.
            if (customerspecialcharge.isFixedAmount()) {
                customerspecialcharge.setNewAmount(gp.getPrice());
            } else {
                customerspecialcharge.setNewPercentage(gp.getPercentage());
                customerspecialcharge.setMinimumAmount(gp.getMinimumAmount());
                customerspecialcharge.setMaximumAmount(gp.getMaximumAmount());
                customerspecialcharge.setHasMinim(gp.getMinimumAmount() != -999);
                customerspecialcharge.setHasMaxim(gp.getMaximumAmount() != -999);
            }
        }
    }

    /**
     * Loads without tax data. The object must already hold its customer and special charge ID.
     */
    @Override
	public void load(CustomerSpecialCharge po) throws ServerArchipelException {
        loadCustomerSpecialCharge(po, false);
    }

    /**
     * Reads the link row with LOAD, copies the SpecialCharge master fields onto po, overlays
     * today's price from the customer's active price lists, then applies the link columns. The
     * order matters: later steps overwrite amounts and bounds set by earlier ones.
     */
    public void loadCustomerSpecialCharge(CustomerSpecialCharge po, boolean loadTaxes) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);

        try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(LOAD);
            CustomerSpecialCharge customerspecialcharge = po;
            stmt.setLong(1, customerspecialcharge.getCustomer().getID());
            stmt.setLong(2, customerspecialcharge.getID());
            rs = stmt.executeQuery();
            // When no link row exists, an SQLException with error code 1403 is raised and passed
            // by the catch below to ExceptionHandlerServer.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }

            // The customer charge shares its ID with the special charge, so this loads the master
            // record of the same charge.
            SpecialCharge sc = new SpecialCharge(customerspecialcharge.getID());
            genericLoadInfo(sc);

            customerspecialcharge.setCode(sc.getCode());
            customerspecialcharge.setFixedAmount(sc.isFixedAmount());
            customerspecialcharge.setFrequency(sc.getFrequency());
            customerspecialcharge.setAllDescriptions(sc.getAllDescriptions());
            customerspecialcharge.setStartDate(sc.getStartDate());
            customerspecialcharge.setNewPercentage(sc.getNewPercentage());
            customerspecialcharge.setNewAmount(sc.getNewAmount());
            customerspecialcharge.setOldAmount(sc.getOldAmount());
            customerspecialcharge.setHasMinim(sc.isHasMinim());
            customerspecialcharge.setMinimumAmount(sc.getMinimumAmount());
            customerspecialcharge.setHasMaxim(sc.isHasMaxim());
            customerspecialcharge.setMaximumAmount(sc.getMaximumAmount());
            customerspecialcharge.setEnableBillAssure(sc.isEnableBillAssure());

            Date currentDate = new Date(ABSCalendar.getInstance().getTime().getTime());
            List<PriceListPerCustomer> priceLists = pdPrices.getAllActivePriceLists(customerspecialcharge.getCustomer(), 10, currentDate, PriceListPerCustomer.class);

            GenericSpecialChargePrice gp = pdPrices.findSpecialChargePrice(priceLists, customerspecialcharge, customerspecialcharge.getCustomer(), currentDate);
            if (gp != null) {
                // Unlike loadPrices, a bound of -999 does not clear the has-flag here. It only
                // sets the flag when the bound differs from -999, so otherwise the flag copied
                // from the SpecialCharge remains.
                if (customerspecialcharge.isFixedAmount()) {
                    customerspecialcharge.setNewAmount(gp.getPrice());
                } else {
                    customerspecialcharge.setNewPercentage(gp.getPercentage());
                    customerspecialcharge.setMinimumAmount(gp.getMinimumAmount());
                    if (gp.getMinimumAmount() != -999) {
                        customerspecialcharge.setHasMinim(true);
                    }
                    customerspecialcharge.setMaximumAmount(gp.getMaximumAmount());
                    if (gp.getMaximumAmount() != -999) {
                        customerspecialcharge.setHasMaxim(true);
                    }
                }
            }

            // Positions 3 to 8 follow the column order of LOAD.
            customerspecialcharge.setSystemUserID(rs.getLong(3));
            customerspecialcharge.setTimestamp(rs.getTimestamp(4));
            long id = rs.getLong(5);
            if (rs.wasNull()) {
                customerspecialcharge.setTaxGroup(null);
            } else {
                customerspecialcharge.setTaxGroup(new TaxGroup(id));
            }
            id = rs.getLong(6);
            if (rs.wasNull()) {
                customerspecialcharge.setBusinessUnit(null);
            } else {
                customerspecialcharge.setBusinessUnit(new BusinessUnit(id));
                customerspecialcharge.getBusinessUnit().setCode(rs.getString(7));
                customerspecialcharge.getBusinessUnit().setDescription(rs.getString(8));
            }

            // Besides the tax group details and turnover groups, this path also loads the special
            // charge tax group for the customer and charge.
            if (loadTaxes) {
                if (customerspecialcharge.getTaxGroup() != null) {
                    genericLoadInfo(customerspecialcharge.getTaxGroup());
                }
                customerspecialcharge.setAllTurnoverGroups(pdCustomerSpecialChargeTogDef.loadAll(customerspecialcharge.getCustomer().getID(), customerspecialcharge.getID()));
                customerspecialcharge.setSpecialChargeTaxGroup(pdSpecialCharge.getSpecialChargeTaxGroup(customerspecialcharge.getCustomer().getID(), customerspecialcharge.getID()));
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Binds the customer (parentID), the charge, the system user, the current time, then the tax
     * group and business unit, each as a NUMERIC NULL when absent. For an update it adds the key
     * at positions 7 and 8. The stored timestamp is always now, not the object's timestamp.
     */
    public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {
        CustomerSpecialCharge customerspecialcharge = (CustomerSpecialCharge) po;
        stmt.setLong(1, parentID);
        stmt.setLong(2, customerspecialcharge.getID());
        int index = 3;
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        if (customerspecialcharge.getTaxGroup() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, customerspecialcharge.getTaxGroup().getID());
        }
        if (customerspecialcharge.getBusinessUnit() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, customerspecialcharge.getBusinessUnit().getID());
        }
        // The update sets the key columns to the same values it matches on, so a store never moves
        // a row to another customer or charge.
        if (!createOperation) {
            stmt.setLong(index++, parentID);
            stmt.setLong(index++, customerspecialcharge.getID());
        }
        final int rows = stmt.executeUpdate();
        // An update that matched no row raises an SQLException with code 1403. An insert's row
        // count is not checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }

        // No generated key is involved, so the returned ID is the special charge ID taken from the
        // object.
        return customerspecialcharge.getID();
    }

    @Override
	public long create(PreparedStatement stmt, long parentID, CustomerSpecialCharge po, long sysUserID) throws SQLException {
        return createOrStore(stmt, parentID, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, CustomerSpecialCharge po, long sysUserID) throws SQLException {
        createOrStore(stmt, parentID, po, sysUserID, false);
    }

    /**
     * Deletes one link row. If no row matched, an SQLException with code 1403 goes to
     * ExceptionHandlerServer.
     */
    public void remove(long customer_id, long specialcharge_id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(REMOVE);
            stmt.setLong(1, customer_id);
            stmt.setLong(2, specialcharge_id);
            final int rows = stmt.executeUpdate();
            if (rows == 0) {
                throw new SQLException("", "", 1403);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Deletes the link, then its turnover group definitions and prices, then its weighing category
     * charges. If remove reports a missing row, the later deletes run only if
     * ExceptionHandlerServer.handle returns normally.
     */
    public void removeRecordsAndConnectedCharges(long customer_id, long specialcharge_id) throws ServerArchipelException {
        this.remove(customer_id, specialcharge_id);
        // Columns and values are parallel lists, so the column at each position is matched with
        // the value at the same position in removeRecords.
        ArrayList columns = new ArrayList();
        columns.add("CUSTOMER_ID");
        columns.add("SPECIALCHARGE_ID");
        ArrayList values = new ArrayList();
        values.add(Long.valueOf(customer_id));
        values.add(Long.valueOf(specialcharge_id));
        removeRecords("CUSTOMERSPECIALCHARGETOGDEF", columns, values);
        removeRecords("CUSTOMERSPECIALCHARGEPRICE", columns, values);
        removeConnectedCharges(customer_id, specialcharge_id);
    }

    /**
     * Delete binding used by the base class. Unlike the public remove, it does not check how many
     * rows were deleted.
     */
    @Override
    protected void remove(PreparedStatement stmt, long parentID, CustomerSpecialCharge po) throws SQLException {
        CustomerSpecialCharge csc = po;
        stmt.setLong(1, parentID);
        stmt.setLong(2, csc.getID());
        stmt.execute();
    }

    /**
     * After a store, saves the object's turnover groups through genericStoreAll, keyed by the
     * special charge ID.
     */
    @Override
    protected void actionsAfterStore(CustomerSpecialCharge po) throws ServerArchipelException {
        CustomerSpecialCharge customerspecialcharge = po;
        genericStoreAll(customerspecialcharge.getID(), customerspecialcharge.getAllTurnoverGroups());
    }

    /**
     * The customer is the parent key, so po must have its customer set before it is created,
     * stored or removed.
     */
    @Override
	public long getParentID(PersistentObject po) {
        CustomerSpecialCharge customerspecialcharge = (CustomerSpecialCharge) po;
        return customerspecialcharge.getCustomer().getID();
    }

    @Override
	public String getErrorMessage(PersistentObject po) {
        CustomerSpecialCharge customerspecialcharge = (CustomerSpecialCharge) po;
        return getResourceBundle().getString("Customerspecialcharge") + " " + customerspecialcharge.getID();
    }

    /**
     * Finds the customer's link to the charge with this code and fills in only the ID, the
     * SPECIALCHARGE minimum and maximum and the fixed flag. Price lists are not read. The result
     * has no customer, and null is returned when there is no match.
     */
    public CustomerSpecialCharge getCustomerSpecialCharge(long customerID, String code) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement
                    = "select A.SPECIALCHARGE_ID, B.MINIMUMAMOUNT, B.MAXIMUMAMOUNT, B.FIXEDAMOUNT FROM CUSTOMERSPECIALCHARGE A,SPECIALCHARGE B WHERE A.CUSTOMER_ID = ? AND A.SPECIALCHARGE_ID = B.SPECIALCHARGE_ID AND B.CODE = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setString(2, code);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            CustomerSpecialCharge customerspecialcharge = new CustomerSpecialCharge(rs.getLong(1));
            double min = rs.getDouble(2);
            // A SQL NULL bound becomes has-flag false with amount 0, so a stored 0 and a missing
            // bound can be told apart by the flag.
            if (rs.wasNull()) {
                customerspecialcharge.setHasMinim(false);
                customerspecialcharge.setMinimumAmount(0);
            } else {
                customerspecialcharge.setHasMinim(true);
                customerspecialcharge.setMinimumAmount(min);
            }
            double max = rs.getDouble(3);
            if (rs.wasNull()) {
                customerspecialcharge.setHasMaxim(false);
                customerspecialcharge.setMaximumAmount(0);
            } else {
                customerspecialcharge.setHasMaxim(true);
                customerspecialcharge.setMaximumAmount(max);
            }
            // Only the exact value "Y" marks the charge as fixed. NULL or any other value gives
            // false.
            customerspecialcharge.setFixedAmount("Y".equals(rs.getString(4)));
            return customerspecialcharge;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Checks only whether the customer has a charge with this code. It also returns false after an
     * error that the handler does not rethrow.
     */
    public boolean isCustomerSpecialCharge(long customerID, String code) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement
                    = "select A.SPECIALCHARGE_ID FROM CUSTOMERSPECIALCHARGE A,SPECIALCHARGE B WHERE A.CUSTOMER_ID = ? AND A.SPECIALCHARGE_ID = B.SPECIALCHARGE_ID AND B.CODE = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setString(2, code);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Deletes the charge's rows in wcpcspecialcharge that belong to weighing categories of this
     * customer. The charge is bound first, matching the placeholder order.
     */
    public void removeConnectedCharges(long customerID, long specialChargeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement
                    = "  delete "
                    + "    from wcpcspecialcharge wcsp "
                    + "   where wcsp.specialcharge_id = ? "
                    + "     and wcsp.weighingcategpercustomer_id in "
                    + "         (select wcpc.weighingcategpercustomer_id "
                    + "            from weighingcategpercustomer wcpc "
                    + "           where wcpc.customer_id = ?) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, specialChargeID);
            stmt.setLong(2, customerID);
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Applies a list of pending changes: flag 'D' removes the link with all its dependents, flag
     * 'I' inserts a link, and any other flag is ignored. It then reloads the customer's links with
     * prices. A null list returns an empty list without touching the database.
     */
    public List storeCustomerSpecialCharge(long customerID, List specialCharges) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        List<SpecialCharge> custSpecialCharges = new ArrayList<SpecialCharge>();
        try {
            if (specialCharges == null) {
                return Collections.emptyList();
            }
            stmt = con.prepareStatement(CREATE);
            Iterator it = specialCharges.iterator();
            while (it.hasNext()) {
                SpecialCharge specialcharge = (SpecialCharge) it.next();
                if (specialcharge.getDbFlag() == 'D') {
                    removeRecordsAndConnectedCharges(customerID, specialcharge.getID());
                } else if (specialcharge.getDbFlag() == 'I') {
                    // Uses the same binding as createOrStore for an insert. The business unit is
                    // written only when the element is a CustomerSpecialCharge that has one, and a
                    // plain SpecialCharge gets NULL.
                    stmt.setLong(1, customerID);
                    stmt.setLong(2, specialcharge.getID());
                    int index = 3;
                    stmt.setLong(index++, getSysUserID());
                    stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
                    if (specialcharge.getTaxGroup() == null) {
                        stmt.setNull(index++, Types.NUMERIC);
                    } else {
                        stmt.setLong(index++, specialcharge.getTaxGroup().getID());
                    }
                    if (specialcharge instanceof CustomerSpecialCharge && (((CustomerSpecialCharge) specialcharge).getBusinessUnit() != null)) {
                        stmt.setLong(index++, ((CustomerSpecialCharge) specialcharge).getBusinessUnit().getID());
                    } else {
                        stmt.setNull(index++, Types.NUMERIC);
                    }
                    stmt.execute();
                }
            }
            // Reloads with loadPrices on, no taxes, session-language descriptions and today's
            // date. If an SQLException occurs first, the list stays empty.
            custSpecialCharges = loadAll(customerID, false, false, false, true, false, null);
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
        return custSpecialCharges;
    }

    /**
     * Returns the customer's charge with this code, carrying the master fixed flag and bounds. For
     * percentage charges, the bounds of the price effective today replace them, with -999 clearing
     * the matching flag. Returns null when the customer has no such charge.
     */
    public CustomerSpecialCharge getCustomerSpecialChargeMinMaxSpecificOrDefault(long customerID, String code) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        try {
            String sqlStatement
                    = "select A.SPECIALCHARGE_ID FROM CUSTOMERSPECIALCHARGE A, SPECIALCHARGE B WHERE A.CUSTOMER_ID = ? AND A.SPECIALCHARGE_ID = B.SPECIALCHARGE_ID AND B.CODE = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setString(2, code);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            CustomerSpecialCharge customerspecialcharge = new CustomerSpecialCharge(rs.getLong(1));
            customerspecialcharge.setCustomer(new Customer(customerID));

            SpecialCharge sc = new SpecialCharge(customerspecialcharge.getID());
            genericLoadInfo(sc);
            customerspecialcharge.setFixedAmount(sc.isFixedAmount());
            customerspecialcharge.setHasMinim(sc.isHasMinim());
            customerspecialcharge.setMinimumAmount(sc.getMinimumAmount());
            customerspecialcharge.setHasMaxim(sc.isHasMaxim());
            customerspecialcharge.setMaximumAmount(sc.getMaximumAmount());

            Date currentDate = new Date(ABSCalendar.getInstance().getTime().getTime());
            List<PriceListPerCustomer> priceLists = pdPrices.getAllActivePriceLists(customerspecialcharge.getCustomer(), 10, currentDate, PriceListPerCustomer.class);
            GenericSpecialChargePrice gp = pdPrices.findSpecialChargePrice(priceLists, customerspecialcharge, customerspecialcharge.getCustomer(), currentDate);
            // Fixed-amount charges keep the master bounds even when a price is found.
            if (gp != null && (!customerspecialcharge.isFixedAmount())) {
                customerspecialcharge.setHasMinim(gp.getMinimumAmount() != -999);
                customerspecialcharge.setHasMaxim(gp.getMaximumAmount() != -999);
                customerspecialcharge.setMinimumAmount(gp.getMinimumAmount());
                customerspecialcharge.setMaximumAmount(gp.getMaximumAmount());
            }

            return customerspecialcharge;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Counts invoice line types of type 16 linked to the charge. A customer ID above -1 also
     * requires that the customer has the charge, and -1 or lower drops that condition.
     */
    public boolean hasSpecialInvoiceLineType(long customerID, long SpecialChargeID) throws ServerArchipelException {
        boolean hasSpecialInvoiceLineType = false;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement;
            if (customerID > -1) {
                sqlStatement
                        = "select count(1) "
                        + "  from customerspecialcharge cs, "
                        + "       invoicelinetypecharge ic, "
                        + "       invoicelinetype       ilt "
                        + " where cs.customer_id = ? "
                        + "   and ic.specialcharge_id = ? "
                        + "   and ic.specialcharge_id = cs.specialcharge_id "
                        + "   and ilt.invoicelinetype_id = ic.invoicelinetype_id "
                        + "   and ilt.type = ? ";
            } else {
                sqlStatement
                        = "select count(1) "
                        + "  from invoicelinetypecharge ic, "
                        + "       invoicelinetype       ilt "
                        + " where ic.specialcharge_id = ? "
                        + "   and ilt.invoicelinetype_id = ic.invoicelinetype_id "
                        + "   and ilt.type = ? ";
            }
            // The customer placeholder exists only in the first query. For example, customer -1
            // binds two values (charge, 16) and customer 42 binds three.
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            if (customerID > -1) {
                stmt.setLong(index++, customerID);
            }
            stmt.setLong(index++, SpecialChargeID);
            stmt.setInt(index++, 16);
            rs = stmt.executeQuery();

            // A count without GROUP BY returns exactly one row, so rows > 0 decides the result. It
            // stays false after a handled error.
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
            long rows = rs.getLong(1);
            hasSpecialInvoiceLineType = rows > 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return hasSpecialInvoiceLineType;
    }

    /**
     * Deletes the customer's links to every charge priced in the given general price list. Only
     * CUSTOMERSPECIALCHARGE rows are deleted, not the dependent rows that
     * removeRecordsAndConnectedCharges handles.
     */
    public void removeCustomerSpecialChargeForProcessing(long customerID, long generalPriceListID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            sqlStatement
                    = "delete from customerspecialcharge csc "
                    + " where csc.customer_id = ? "
                    + "   and csc.specialcharge_id in "
                    + "       (select gscp.specialcharge_id "
                    + "          from generalspecialchargeprice gscp "
                    + "        where gscp.generalpricelist_id = ?)";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, generalPriceListID);
            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Returns the plant of the customer's default business unit. The selection criteria add the
     * customer condition after "where 1 = 1", and -1 is returned when no value comes back.
     */
    public long getPlantForCustomer(long customerID) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        String sql
                = "select bu.plant_id "
                + " from customer c "
                + "   join businessunit bu on c.defaultbusinessunit_id=bu.businessunit_id"
                + "   where 1 = 1 ";
        sc.addCondition("C.CUSTOMER_ID", 1, Long.valueOf(customerID), 9);
        final long plantID = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sql, sc), -1);
        return plantID;
    }

    /**
     * A null code means every charge of the customer is returned.
     */
    public ArrayList getCustomerSpecialCharges(long customerID) throws ServerArchipelException {
        return getCustomerSpecialCharges(customerID, null);
    }

    /**
     * Each matching row is fully loaded through load, one extra query per charge, and also gets
     * its SPECIALCHARGE turnover group. The customer is loaded only on the first row and then
     * shared, so an empty result never loads it.
     */
    public ArrayList getCustomerSpecialCharges(long customerID, String specialChargeCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        try {
            String sqlStatement
                    = "select SC.SPECIALCHARGE_ID, SC.TURNOVERGROUP_ID \r\n"
                    + "  from SPECIALCHARGE SC, CUSTOMERSPECIALCHARGE CSC\r\n"
                    + " where CSC.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID\r\n"
                    + "  and CSC.CUSTOMER_ID = ? " + (specialChargeCode == null ? "" : "and SC.CODE = ? ");
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            if (specialChargeCode != null) {
                stmt.setString(index++, specialChargeCode);
            }
            rs = stmt.executeQuery();
            boolean customerLoaded = false;
            Customer customer = new Customer(customerID);
            while (rs.next()) {
                CustomerSpecialCharge customerspecialcharge = new CustomerSpecialCharge(rs.getLong(1));
                if (!customerLoaded) {
                    pdCustomer.load(customer);
                    customerLoaded = true;
                }
                customerspecialcharge.setCustomer(customer);
                load(customerspecialcharge);
                long idTurnoverGroup = rs.getLong(2);
                if (rs.wasNull()) {
                    customerspecialcharge.setTurnoverGroup(null);
                } else {
                    customerspecialcharge.setTurnoverGroup(new TurnoverGroup(idTurnoverGroup));
                    genericLoadInfo(customerspecialcharge.getTurnoverGroup());
                }
                al.add(customerspecialcharge);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * For each customer, lists the codes of charges tied to the contract that have a customer
     * price with a start date reached, under a customer-specific price list of price type 10 that
     * is active now and not outranked by a higher-priority active general price list carrying the
     * contract's code.
     */
    public Map<Long, DTOActiveDesc> hasCustomerSpecialChargePrice(List<Long> customerIds, long contractID) throws ServerArchipelException {
        // An empty or null list returns an empty map without a query.
        if (ABSCollectionsUtils.isEmpty(customerIds)) {
            return new HashMap<>();
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Long, DTOActiveDesc> result = new HashMap<>();

        Map<Long, StringBuilder> descriptionByCustIdMap = new HashMap<>();
        try {
            String sqlStatement
                    = "select CSC.CUSTOMER_ID, SC.CODE "
                    + "  from CUSTOMERSPECIALCHARGE CSC "
                    + "  join CUSTOMERSPECIALCHARGEPRICE CSCP on CSCP.CUSTOMER_ID = CSC.CUSTOMER_ID "
                    + "   and CSCP.SPECIALCHARGE_ID = CSC.SPECIALCHARGE_ID "
                    + "  join CONTRACTSPECIALCHARGECUST CSCC on CSCC.CUSTOMER_ID = CSC.CUSTOMER_ID "
                    + "   and CSCC.SPECIALCHARGE_ID = CSC.SPECIALCHARGE_ID "
                    + "   and CSCC.CONTRACT_ID = ? "
                    + "  join SPECIALCHARGE SC on SC.SPECIALCHARGE_ID = CSC.SPECIALCHARGE_ID "
                    + "  join PRICELISTPERCUSTOMER PLPC on PLPC.CUSTOMER_ID = CSC.CUSTOMER_ID "
                    + "where " + prepareConditionsForSqlInSplitted("CSC.CUSTOMER_ID", customerIds.size())
                    + "   and PLPC.PRICETYPE = 10 "
                    + "   and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? "
                    + "   and CSCP.STARTDATE <= ? "
                    + "   and PLPC.GENERALPRICELIST_ID is null "
                    + "   and not exists (select 1 "
                    + "                  from PRICELISTPERCUSTOMER P, GENERALPRICELIST GPL "
                    + "                 where P.CUSTOMER_ID = CSC.CUSTOMER_ID "
                    + "                   and GPL.GENERALPRICELIST_ID = P.GENERALPRICELIST_ID "
                    + "                   and GPL.CODE = (select C.CODE from CONTRACT C where C.CONTRACT_ID = ?)"
                    + "                   and P.GENERALPRICELIST_ID is not null "
                    + "                   and P.PRICETYPE = 10 "
                    + "                   and P.DATEACTIVE <= ? "
                    + "                   and P.DATEINACTIVE >= ? "
                    + "                   and P.PRIORITY < PLPC.PRIORITY) "
                    + " order by PLPC.PRIORITY asc";

            stmt = con.prepareStatement(sqlStatement);
            Timestamp currentDate = Timestamp.valueOf(LocalDateTime.now());
            // The contract ID comes first because its placeholder sits in a join clause before
            // WHERE. For two customers nine values are bound: contract, two IDs, three timestamps,
            // contract, two timestamps.
            int index = 1;
            stmt.setLong(index++, contractID);
            for (Long id : customerIds) {
                stmt.setLong(index++, id);
            }
            stmt.setTimestamp(index++, currentDate);
            stmt.setTimestamp(index++, currentDate);
            stmt.setTimestamp(index++, currentDate);
            stmt.setLong(index++, contractID);
            stmt.setTimestamp(index++, currentDate);
            stmt.setTimestamp(index, currentDate);
            rs = stmt.executeQuery();
            // Codes are appended per customer with a trailing space, in ascending PRIORITY order,
            // giving for example "A B ".
            while (rs.next()) {
                final long custId = rs.getLong(1);
                StringBuilder description = descriptionByCustIdMap.get(custId);
                if (description == null) {
                    description = new StringBuilder();
                    descriptionByCustIdMap.put(custId, description);
                }
                description.append(rs.getString(2)).append(" ");
            }
            // If any row matched, only customers with rows get an entry, marked active. If none
            // matched, every customer gets an inactive entry with no description.
            if (!descriptionByCustIdMap.entrySet().isEmpty()) {
                for (Map.Entry<Long, StringBuilder> entry : descriptionByCustIdMap.entrySet()) {
                    DTOActiveDesc specialChargesCodes = new DTOActiveDesc();
                    specialChargesCodes.setActive(true);
                    specialChargesCodes.setDescription(entry.getValue().toString());
                    result.put(entry.getKey(), specialChargesCodes);
                }
            } else {
                for (Long id : customerIds) {
                    DTOActiveDesc specialChargesCodes = new DTOActiveDesc();
                    specialChargesCodes.setActive(false);
                    result.put(id, specialChargesCodes);
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Reloads the customer's charges with prices and contract data as of today, without taxes.
     */
    public List<SpecialCharge> refreshAllSpecialCharges(long customerID) throws ServerArchipelException {
    	return loadAll(customerID,false,false,false,true,true,null);
    }

    /**
     * ROWNUM = 1 stops the scan at the first link, so this only tests whether any customer uses
     * the charge.
     */
    public boolean existsCustomerUsingSpecialCharge(long specialChargeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try {
            String sqlStatement
                    = "select 1\n"
                    + "  from CUSTOMERSPECIALCHARGE CSC\n"
                    + " where CSC.SPECIALCHARGE_ID = ?\n"
                    + "   and ROWNUM = 1\n";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, specialChargeID);

            rs = stmt.executeQuery();
            result = rs.next();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
    
    /**
     * True when the customer has any charge whose DELIVERYDAYS is greater than 1. It returns false
     * after a handled error.
     */
    public boolean existsCustomerSpecialChargeForBM6(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
       
        try {
            String sqlStatement
                    = "select 1\n"
                    + "  from CUSTOMERSPECIALCHARGE CSC\n"
                    + "  join SPECIALCHARGE SC\n"
                    + "    on SC.SPECIALCHARGE_ID = CSC.SPECIALCHARGE_ID\n"
                    + " where CSC.CUSTOMER_ID = ?\n"
                    + "   and SC.DELIVERYDAYS > 1";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();
            return rs.next();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }
    /**
     * Returns the IDs, as Long values, of customers tied to the contract and charge whose
     * CONTRACTCUSTOMER period includes today, with the start date inclusive and the end date
     * exclusive.
     */
    public ArrayList allActiveCustomersWithSpecialCharge(long contractID, long specialChargeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList customersID = new ArrayList();
		try {
			String sqlStatement
				= "select CU.CUSTOMER_ID\n"
				+ "		from CONTRACTSPECIALCHARGECUST CSCC\n"
				+ "		join CUSTOMER CU\n"
				+ "			on CSCC.CUSTOMER_ID = CU.CUSTOMER_ID\n"
				+ "		join CUSTOMER_LINK CL\n"
				+ "			on CL.CUSTOMER_ID = CU.CUSTOMER_ID\n"
				+ "		join CONTRACTCUSTOMER CC\n"
				+ "			on CC.CUSTOMER_LINK_ID = CL.CUSTOMER_LINK_ID\n"
				+ "		where CC.STARTDATE <= ?\n"
				+ "		and CC.ENDDATE > ?\n"
				+ "		and CSCC.CONTRACT_ID = ?\n"
				+ "		and CSCC.SPECIALCHARGE_ID = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			java.sql.Date currentDate = java.sql.Date.valueOf(LocalDate.now());
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index++, contractID);
			stmt.setLong(index, specialChargeID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				customersID.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return customersID;
	}
}
