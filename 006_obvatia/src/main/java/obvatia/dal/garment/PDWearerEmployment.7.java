package obvatia.dal.garment;

import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearerEmployment extends PDPOChild<WearerEmployment> {

    private PDCustomerActivities pdCustomerActivities;

    private PDGarmentDispenser pdGarmentDispenser;

    private PDWEBUser pdWebUser;

    private PDBusinessUnit pdBusinessUnit;

    /**
     * Loads the wearer function of the weareremployment and its wearerinventories
     * for the given product, including their special grade
     *
     * @param wearerEmployment
     * @param product_id
     */
    public WearerEmployment loadReplacementInfo(WearerEmployment wearerEmployment, long product_id)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select WE.WEARERFUNCTION_ID, WI.WEARERINVENTORY_ID, WI.SPECIALGRADE_ID"
                    + " from WEAREREMPLOYMENT WE, WEARERINVENTORY WI"
                    + " where WE.WEAREREMPLOYMENT_ID = ?"
                    + " and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID"
                    + " and WI.PRODUCT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, wearerEmployment.getID());
            stmt.setLong(2, product_id);

            rs = stmt.executeQuery();
            ArrayList wearerInventories = new ArrayList<>();
            boolean firsttime = true;
            // With no matching rows the wearer function is left untouched and the employment gets
            // an empty inventory list.
            while (rs.next()) {
                // the wearer function is the same on every row
                if (firsttime) {
                    long functionID = rs.getLong(1);
                    // getLong returns 0 for SQL NULL, so wasNull tells a missing function apart
                    // from id 0.
                    if (rs.wasNull()) {
                        wearerEmployment.setWearerFunction(null);
                    } else {
                        wearerEmployment.setWearerFunction(new WearerFunction(functionID));
                        genericLoadInfo(wearerEmployment.getWearerFunction());
                    }
                    firsttime = false;
                }
                long inventoryID = rs.getLong(2);
                WearerInventory wi = new WearerInventory(inventoryID);
                // Every inventory gets the requested product, since the query is filtered on it.
                wi.setProduct(new Product(product_id));
                long specialGradeID = rs.getLong(3);
                // The same NULL check applies here. An inventory without a special grade keeps
                // null and nothing is loaded for it.
                if (rs.wasNull()) {
                    wi.setSpecialGrade(null);
                } else {
                    wi.setSpecialGrade(new QualityGrade(specialGradeID));
                    genericLoadInfo(wi.getSpecialGrade());
                }
                wearerInventories.add(wi);
            }
            wearerEmployment.setWearerInventories(wearerInventories);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // After a handled exception the caller gets the employment as far as it was filled.
            // The inventory list may then be unset or stale.
            return wearerEmployment;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return wearerEmployment;
    }

    /**
     * Stored under the key "wearer"; the GD transaction builders read it from there.
     */
    public void setWearer(Wearer w) {
        setSessionVariable("wearer", w);
    }

    public Wearer getWearer() {
        return (Wearer) getSessionVariable("wearer");
    }

    @Override
    protected void actionsBeforeRemove(long parentID, WearerEmployment po) throws ServerArchipelException {
        actionsBeforeRemovePO(po.getID());
    }

    /**
     * Before the employment is removed, dispenser transactions are created so the dispenser learns
     * of the delete. The link rows are then detached. removeLink runs whether or not a dispenser
     * is set.
     */
    @Override
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
        WearerEmployment we = new WearerEmployment(id);
        try {
            loadJustInfo(we);
        } catch (SQLException ndfex) {
            // A SQLException while loading is rethrown as NoDataFoundException, carrying the
            // database error code in the message. The removal stops before any transaction is
            // written.
            throw new NoDataFoundException(
                    "\n" + getResourceBundle().getString("msgDatabaseError") + " " + ndfex.getErrorCode() + ".",
                    ndfex.getMessage(), ndfex);
        }
        // Dispenser transactions are written only when a garment dispenser is linked. The loads
        // below fill the distribution point, department, function, cost center and wearer that the
        // transaction builders read.
        if (we.getGarmentDispenser() != null) {
            genericLoadInfo(we.getDistributionPoint());
            genericLoadInfo(we.getDistributionPoint().getDepartment());
            if (we.getWearerFunction() != null) {
                genericLoadInfo(we.getWearerFunction());
            }
            genericLoadInfo(we.getDistributionPoint().getDepartment().getCostCenter());
            genericLoadInfo(we.getWearer());
            // Must come before createGDTransactionsForDeleteOrDisconnect, which reads the wearer
            // only from the session variable.
            setWearer(we.getWearer());
            createGDTransactionsForDeleteOrDisconnect(we, true);
            createGDTransactionsProductWearerInventory(we, true);
        }

        removeLink(id);
    }

    /**
     * removes the link records that point to this weareremployment
     *
     * @param id
     * @throws ServerArchipelException
     */
    public void removeLink(long id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Link rows are kept and only detached from this employment, and they are stamped with
            // the current system user and time. Zero matching rows is not an error.
            String sqlStatement = "update weareremployment_link" + " set weareremployment_id = null"
                    + ", SYSTEMUSER_ID = ? , TIMESTAMP = ?" + " where weareremployment_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, id);

            stmt.executeUpdate();

            // The statement is closed here and again in the finally block. The second close covers
            // the exception path.
            stmt.close();

        } catch (Exception e) {
            // Errors are passed to the handler and not rethrown, so a failed unlink does not abort
            // the caller's removal.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Create the necessary record GarmentDispenserTransaction for each uniqueitem
     * that is assigned to the weareremployment
     *
     * @param we
     * @param rag true for a rag transaction, false for a disconnect transaction
     */
    public void createGDTransactionsRagOrDisconnectUniqueItems(WearerEmployment we, boolean rag)
            throws ServerArchipelException {

        createGDTransactionsRagOrDisconnectUniqueItems(we, null, rag);

    }

    /**
     * Create the necessary record GarmentDispenserTransaction for each uniqueitem
     * that is assigned to a wearerinventory
     *
     * @param we
     * @param wi
     * @param rag true for a rag transaction, false for a disconnect transaction
     */
    public void createGDTransactionsRagOrDisconnectUniqueItems(WearerEmployment we, WearerInventory wi, boolean rag)
            throws ServerArchipelException {
        createGDTransactionsRagOrDisconnectUniqueItems(we, wi, rag, null);
    }

    /**
     * Create the necessary record GarmentDispenserTransaction for each
     * uniqueitemnonpool that is assigned to a wearerinventory or to a
     * weareremployment (as there is a unique id this will result in creating only
     * one transaction)
     *
     *
     * @param we
     * @param wi
     * @param rag true for a rag transaction, false for a disconnect transaction
     * @param ui
     */
    public void createGDTransactionsRagOrDisconnectUniqueItems(WearerEmployment we, WearerInventory wi, boolean rag,
            UniqueItemNonPool ui) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select a.primaryid," + "       c.lastissuedate," + "       p.code,"
                    + "       nvl(s.legacysizecode, s.code),"
                    + "       (select q.code" + "          from qualitygrade q"
                    + "         where c.qualitygrade_id = q.qualitygrade_id)," + "       a.washestotal,"
                    + "       (select su.secondaryid" + "          from secondaryuniqueitem su"
                    + "         where a.uniqueitem_id = su.uniqueitem_id)," + " a.customerowned,"
                    + " a.product_id"
                    + "   from uniqueitem          a,"
                    + "       uniqueitemnonpool   b," + "       uniqueitemfixedinfo c," + "       product             p,"
                    + "       sizedefinition      s" + " where b.uniqueitem_id = a.uniqueitem_id"
                    + "   and c.uniqueitem_id = a.uniqueitem_id"
                    + "   and a.status_id in (select status.status_id" + "                        from status"
                    + "                       where status.code in (?, ?)" + "                         and status.statustype = ?)"
                    + "   and a.product_id = p.product_id"
                    + "   and a.sizedefinition_id = s.sizedefinition_id"
                    + (wi == null ? "   and b.weareremployment_id = ?" : " and b.wearerinventory_id = ? ")
                    + (ui == null ? "" : " and b.uniqueitem_id = ?");

            stmt = con.prepareStatement(sqlStatement);

            int i = 1;
            // Parameters must follow the placeholder order in the SQL: the two status codes, then
            // the status type, then the employment or inventory id, then the unique item id only
            // when ui is given.
            stmt.setString(i++, "30");
            stmt.setString(i++, "20");
            stmt.setString(i++, "UI");
            stmt.setLong(i++, wi == null ? we.getID() : wi.getID());
            if (ui != null) {
                stmt.setLong(i++, ui.getID());
            }

            rs = stmt.executeQuery();
            // Reads the session wearer with we.getWearer() as the fallback, so this works even
            // when setWearer was not called first. Every row uses this wearer's customer and
            // numbers.
            Wearer wearer = getSessionVariable("wearer", we.getWearer());
            while (rs.next()) {
                GDTransaction gdt = new GDTransaction();
                long buID = pdCustomerActivities.getProcessBUForProduct(wearer.getCustomer().getID(), rs.getLong(9));
                gdt.setBusinessUnit(new BusinessUnit(buID));
                gdt.setCustomer(wearer.getCustomer());
                gdt.setGdTransactionType(rag ? 22 : 23);
                gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
                gdt.setStatus(getStatusNewGD());
                // The code comes from the previous dispenser, which the items are being taken
                // from.
                gdt.setGarmentDispenserCode(we.getPrevGarmentDispenser().getCode());
                gdt.setWearerNumber(wearer.getWearerNumber());

                gdt.setPrimaryID(rs.getString(1));
                gdt.setLastIssueDate(rs.getDate(2));
                gdt.setProductCode(rs.getString(3));
                gdt.setSizeCode(rs.getString(4));
                gdt.setGradeCode(rs.getString(5));
                gdt.setNumberOfWashings(rs.getLong(6));
                gdt.setDummyForPool(wearer.isDummyForPool());
                gdt.setSecondaryID(rs.getString(7));
                // Only the exact value "Y" counts as customer owned; null or any other value gives
                // false.
                gdt.setCustomerOwned("Y".equals(rs.getString(8)));
                gdt.setAdminNr(wearer.getCustomerEmployeeNumber());

                genericCreate(gdt);

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Create the necessary record GarmentDispenserTransaction for a delete or a
     * disconnect of the weareremployment
     *
     * @param we
     * @param delete
     */
    public void createGDTransactionsForDeleteOrDisconnect(WearerEmployment we, boolean delete)
            throws ServerArchipelException {
        // The previous dispenser is loaded first so its code is available. The caller must have
        // stored the wearer in the session beforehand, because it is read without a fallback.
        genericLoadInfo(we.getPrevGarmentDispenser());
        GDTransaction gdt = new GDTransaction();
        Wearer wearer = (Wearer) getSessionVariable("wearer");
        gdt.setCustomer(wearer.getCustomer());
        // Uses the customer's default business unit when it has one, else the session's current
        // business unit.
        gdt.setBusinessUnit(wearer.getCustomer().getDefaultBU() != null ? wearer.getCustomer().getDefaultBU()
                : getSession().getCurrentBusinessUnit());
        gdt.setGdTransactionType(delete ? 12 : 13);
        gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
        gdt.setStatus(getStatusNewGD());
        gdt.setGarmentDispenserCode(we.getPrevGarmentDispenser().getCode());
        gdt.setWearerNumber(wearer.getWearerNumber());
        gdt.setWearerName(wearer.getFullName());
        gdt.setWearerDateActive(wearer.getDateActive());
        gdt.setDepartmentNumber(we.getDistributionPoint().getDepartment().getNumber());
        // A delete or disconnect reports the previous card number and previous credit, not the
        // current ones.
        gdt.setCardNumber(we.getPrevCardNumber());
        gdt.setSex(String.valueOf(wearer.getSex()));
        gdt.setMyGender(wearer.getMyGender());
        if (we.getWearerFunction() != null) {
            // A non-empty export code takes precedence over the function code. An empty string
            // counts as absent. With no function, the function code stays unset.
            if (we.getWearerFunction().getExportGDCode() != null && !"".equals(we.getWearerFunction().getExportGDCode())) {
                gdt.setFunctionCode(we.getWearerFunction().getExportGDCode());
            } else {
                gdt.setFunctionCode(we.getWearerFunction().getCode());
            }
        }
        gdt.setWearerDateInactive(wearer.getDateInactive());
        gdt.setCredit(we.getPrevDispenseCredit());
        gdt.setWearerFirstName(wearer.getFirstName());
        gdt.setDummyForPool(wearer.isDummyForPool());
        // The current dispenser, if any, is reported as the old GD code.
        if (we.getGarmentDispenser() != null) {
            gdt.setOldGDCode(we.getGarmentDispenser().getCode());
        }
        if (wearer.getCustomerEmployeeNumber() != null) {
            gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
        }
        // The cost center code is set only when both the department and its cost center exist;
        // otherwise it stays unset.
        if (we.getDistributionPoint().getDepartment() != null
                && we.getDistributionPoint().getDepartment().getCostCenter() != null) {
            gdt.setCostCenterCode(we.getDistributionPoint().getDepartment().getCostCenter().getCode());
        }
        genericCreate(gdt);
    }

    /**
     * Create the necessary record GarmentDispenserTransaction for an insert or a
     * connect of the weareremployment
     *
     * @param we
     * @param insert
     */
    public void createGDTransactionsForInsert(WearerEmployment we, boolean insert) throws ServerArchipelException {
        GDTransaction gdt = new GDTransaction();
        long webUserId = 0L;
        long webUserPlantId = 0L;
        BusinessUnit webUserBu = null;
        Wearer wearer = getSessionVariable("wearer", we.getWearer());
        // The business unit is resolved in a chain: web user, then the user's plant, then the
        // plant's first business unit. Any step yielding 0 or null falls back to the customer's
        // default business unit, which is loaded before use.
        if (we.getWebUserID() > 0) {
            webUserId = we.getWebUserID();

        }
        if (webUserId > 0) {
            webUserPlantId = pdWebUser.getWEBUserPlantID(webUserId);
        }
        if (webUserPlantId > 0) {
            webUserBu = pdBusinessUnit.getFirstBusinessUnitOfPlant(webUserPlantId);
        }
        if (webUserBu != null) {
            gdt.setBusinessUnit(webUserBu);
        } else {
            BusinessUnit customerDefaultBU = wearer.getCustomer().getDefaultBU();
            pdBusinessUnit.loadInfo(customerDefaultBU);
            gdt.setBusinessUnit(customerDefaultBU);
        }
        GarmentDispenser gd = we.getGarmentDispenser();
        // The dispenser is loaded so that its code is filled before it is copied.
        pdGarmentDispenser.loadInfo(gd);

        gdt.setCustomer(wearer.getCustomer());
        gdt.setGarmentDispenserCode(we.getGarmentDispenser().getCode());
        gdt.setGdTransactionType(insert ? 10 : 14);
        gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
        gdt.setStatus(getStatusNewGD());
        gdt.setGarmentDispenserCode(gd.getCode());
        gdt.setWearerNumber(wearer.getWearerNumber());
        gdt.setWearerName(wearer.getFullName());
        gdt.setWearerDateActive(wearer.getDateActive());
        gdt.setDepartmentNumber(we.getDistributionPoint().getDepartment().getNumber());
        gdt.setCardNumber(we.getCardNumber());
        gdt.setSex(String.valueOf(wearer.getSex()));
        gdt.setMyGender(wearer.getMyGender());
        // Same rule as for delete: a non-empty export code wins over the function code.
        if (we.getWearerFunction() != null) {
            if (we.getWearerFunction().getExportGDCode() != null && !"".equals(we.getWearerFunction().getExportGDCode())) {
                gdt.setFunctionCode(we.getWearerFunction().getExportGDCode());
            } else {
                gdt.setFunctionCode(we.getWearerFunction().getCode());
            }
        }
        gdt.setWearerDateInactive(wearer.getDateInactive());
        gdt.setCredit(we.getDispenseCredit());
        gdt.setWearerFirstName(wearer.getFirstName());
        gdt.setDummyForPool(wearer.isDummyForPool());
        if (wearer.getCustomerEmployeeNumber() != null) {
            gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
        }
        // The cost center is loaded here because only its id may be present.
        if (we.getDistributionPoint().getDepartment() != null
                && we.getDistributionPoint().getDepartment().getCostCenter() != null) {
            genericLoadInfo(we.getDistributionPoint().getDepartment().getCostCenter());
            gdt.setCostCenterCode(we.getDistributionPoint().getDepartment().getCostCenter().getCode());
        }

        genericCreate(gdt);
    }

    /**
     * Create the necessary record GarmentDispenserTransaction for each uniqueitem
     * that is assigned to the weareremployment
     *
     * @param we
     */
    public void createGDTransactionsIssueUniqueItems(WearerEmployment we) throws ServerArchipelException {
        createGDTransactionsIssueUniqueItems(we, null);
    }

    /**
     * Create the necessary record GarmentDispenserTransaction for each uniqueitem
     * that is assigned to a wearerinventory
     *
     * @param we
     * @param wi
     */
    public void createGDTransactionsIssueUniqueItems(WearerEmployment we, WearerInventory wi)
            throws ServerArchipelException {
        createGDTransactionsIssueUniqueItems(we, wi, null);
    }

    /**
     * Create the necessary record GarmentDispenserTransaction for each
     * uniqueitemnonpool that is assigned to a wearerinventory or to a
     * weareremployment (as there is a unique id this will result in creating only
     * one transaction)
     *
     * @param we
     * @param wi
     * @param ui
     */
    public void createGDTransactionsIssueUniqueItems(WearerEmployment we, WearerInventory wi, UniqueItemNonPool ui)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select a.primaryid, "
                    + "c.lastissuedate, "
                    + "p.code, "
                    + "nvl(s.legacysizecode, s.code), "
                    + "q.code, "
                    + "a.washestotal, "
                    + "su.secondaryid, "
                    + "a.customerowned, "
                    + "a.product_id "
                    + (wi != null ? ", wi.personalizedgarment " : "")
                    + "from uniqueitem a "
                    + "left outer join secondaryuniqueitem su on a.uniqueitem_id = su.uniqueitem_id "
                    + ",uniqueitemnonpool b, "
                    + "uniqueitemfixedinfo c, "
                    + "status, "
                    + "product p,"
                    + "sizedefinition s, "
                    + "qualitygrade q "
                    + (wi != null ? ", wearerinventory wi " : "")
                    + "where b.uniqueitem_id = a.uniqueitem_id "
                    + "and c.uniqueitem_id = a.uniqueitem_id "
                    + "and a.status_id = status.status_id "
                    + "and a.product_id = p.product_id "
                    + "and a.sizedefinition_id = s.sizedefinition_id "
                    + "and c.qualitygrade_id = q.qualitygrade_id "
                    + (wi != null ? "and b.wearerinventory_id = wi.wearerinventory_id " : "")
                    + "and " + (wi == null ? " b.weareremployment_id = ? " : " b.wearerinventory_id = ? ")
                    + "and status.code in (?, ?) " + (ui == null ? "" : " and b.uniqueitem_id = ?");

            stmt = con.prepareStatement(sqlStatement);

            // The id placeholder comes before the status codes in this query, unlike the
            // rag/disconnect query. The unique item id is at position 4 and is bound only when ui
            // is non-null, which matches the optional clause.
            stmt.setLong(1, wi == null ? we.getID() : wi.getID());
            stmt.setString(2, "30");
            stmt.setString(3, "20");
            if (ui != null) {
                stmt.setLong(4, ui.getID());
            }

            rs = stmt.executeQuery();
            // No fallback here: the wearer must already be in the session, and it is dereferenced
            // per row.
            Wearer wearer = (Wearer) getSessionVariable("wearer");
            while (rs.next()) {
                // Column index runs sequentially. The setter order below must match the select
                // list order.
                int idx = 1;
                GDTransaction gdt = new GDTransaction();
                gdt.setCustomer(wearer.getCustomer());

                gdt.setGdTransactionType(20);
                gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
                gdt.setStatus(getStatusNewGD());
                gdt.setGarmentDispenserCode(we.getGarmentDispenser().getCode());
                gdt.setWearerNumber(wearer.getWearerNumber());
                gdt.setWearerName(wearer.getFullName());

                gdt.setPrimaryID(rs.getString(idx++));
                gdt.setLastIssueDate(rs.getDate(idx++));
                gdt.setProductCode(rs.getString(idx++));
                gdt.setSizeCode(rs.getString(idx++));
                gdt.setGradeCode(rs.getString(idx++));
                gdt.setNumberOfWashings(rs.getLong(idx++));
                gdt.setDummyForPool(wearer.isDummyForPool());
                gdt.setSecondaryID(rs.getString(idx++));
                gdt.setCustomerOwned("Y".equals(rs.getString(idx++)));
                // Column 9 is the product id. The processing business unit is looked up per item
                // and per product, so items of one wearer can get different business units.
                long buID = pdCustomerActivities.getProcessBUForProduct(wearer.getCustomer().getID(), rs.getLong(idx++));
                gdt.setBusinessUnit(new BusinessUnit(buID));
                // Column 10 (personalizedgarment) is selected only when wi is non-null. The wi
                // check is evaluated first so the column is never read when it is absent. Without
                // an inventory the item is never marked personalized.
                gdt.setPersonalizedItem(wi != null && "Y".equals(rs.getString(idx)));
                gdt.setAdminNr(wearer.getCustomerEmployeeNumber());

                genericCreate(gdt);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    public void createGDTransactionsForChangeWearer(WearerEmployment we) throws ServerArchipelException {
        GDTransaction gdt = new GDTransaction();
        Wearer wearer = (Wearer) getSessionVariable("wearer");
        gdt.setCustomer(wearer.getCustomer());
        gdt.setBusinessUnit(wearer.getCustomer().getDefaultBU() != null ? wearer.getCustomer().getDefaultBU()
                : getSession().getCurrentBusinessUnit());
        gdt.setGdTransactionType(11);
        // The creation time is the current local time, the same clock as the other builders.
        gdt.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
        gdt.setStatus(getStatusNewGD());
        gdt.setGarmentDispenserCode(we.getGarmentDispenser().getCode());
        gdt.setWearerNumber(wearer.getWearerNumber());
        gdt.setWearerName(wearer.getFullName());
        gdt.setWearerDateActive(wearer.getDateActive());
        gdt.setDepartmentNumber(we.getDistributionPoint().getDepartment().getNumber());
        gdt.setCardNumber(we.getCardNumber());
        gdt.setSex(String.valueOf(wearer.getSex()));
        gdt.setMyGender(wearer.getMyGender());
        if (we.getWearerFunction() != null) {
            if (we.getWearerFunction().getExportGDCode() != null && !"".equals(we.getWearerFunction().getExportGDCode())) {
                gdt.setFunctionCode(we.getWearerFunction().getExportGDCode());
            } else {
                gdt.setFunctionCode(we.getWearerFunction().getCode());
            }
        }
        gdt.setWearerDateInactive(wearer.getDateInactive());
        gdt.setCredit(we.getDispenseCredit());
        gdt.setWearerFirstName(wearer.getFirstName());
        gdt.setDummyForPool(wearer.isDummyForPool());
        // The old admin number is sent only when a previous number exists and differs from the
        // current one. This also covers a current number that is null.
        if (wearer.getPrevCustomerEmployeeNumber() != null
                && !wearer.getPrevCustomerEmployeeNumber().equals(wearer.getCustomerEmployeeNumber())) {
            gdt.setOldAdminNumber(wearer.getPrevCustomerEmployeeNumber());
        }
        if (wearer.getCustomerEmployeeNumber() != null) {
            gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
        }
        // The previous dispenser, if any, is sent as the old GD code so the change is traced from
        // it.
        if (we.getPrevGarmentDispenser() != null) {
            gdt.setOldGDCode(we.getPrevGarmentDispenser().getCode());
        }

        // The cost center is loaded only when its code is empty or null. The department and cost
        // center must be non-null here, since both are dereferenced without a check.
        if (we.getDistributionPoint().getDepartment().getCostCenter().getCode() == null
                || "".equals(we.getDistributionPoint().getDepartment().getCostCenter().getCode())) {
            genericLoadInfo(we.getDistributionPoint().getDepartment().getCostCenter());
        }
        gdt.setCostCenterCode(we.getDistributionPoint().getDepartment().getCostCenter().getCode());

        genericCreate(gdt);
    }

}
