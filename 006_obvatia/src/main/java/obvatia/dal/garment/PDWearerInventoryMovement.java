/*
 * Maps rows of the WEARERINVENTORYMOVEMENT table to WearerInventoryMovement objects and runs
 * set-based SQL that records, bills and checks those movements. The inherited PDPOChild machinery
 * gets the insert, update and delete texts from the constructor and calls create, store, load and
 * loadAll, whose bind and read positions must track the column lists in the private SQL builders.
 * The remaining methods work on many rows at once. A merge snapshots wearer inventories into new
 * movements, and a monthly query plus two updates read and set BILLINGTYPE. The rent-stop methods
 * insert movements flagged by TEMPORARYRENTSTOP and check for ones that are missing. Each method
 * that prepares its own statement takes the connection from Transaction.getConnection() and closes
 * only the statement and result set, never the connection.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.rentbm1cpwmax.WearerInventoryMovementInfo;
import obvatia.bl.garment.WearerInventoryMovement;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Child repository whose parent is a wearer inventory: the parent ID given to create, store and
 * loadAll is what gets written to, and filtered on, WEARERINVENTORY_ID.
 */
@Repository
public class PDWearerInventoryMovement extends PDPOChild<WearerInventoryMovement>
{

    /**
     * Builds the SQL once and hands the insert, update and delete texts to PDPOChild; create and
     * store then receive a statement whose placeholders must follow those texts.
     */
    public PDWearerInventoryMovement()
    {
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());

        // LOAD is inherited; it gets the same single-row select that load prepares for itself.
        LOAD = getSQLSelectOneRecord();
    }

    /**
     * Reads every movement of one wearer inventory in database order, since the select has no
     * ORDER BY. Columns are read by position, so the reads below must follow getSQLSelectAll
     * column for column.
     */
    @Override
    public ArrayList<WearerInventoryMovement> loadAll(long parentID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList<WearerInventoryMovement> al = null;

        try
        {
            int index = 1;

            String loadAll = getSQLSelectAll();

            stmtLoadAll = con.prepareStatement(loadAll);
            // The only placeholder is the parent WEARERINVENTORY_ID.
            stmtLoadAll.setLong(index, parentID);

            rs = stmtLoadAll.executeQuery();

            al = new ArrayList<WearerInventoryMovement>();

            while (rs.next())
            {
                // index is reset for each row so reading starts at column 1. Column 1, the
                // movement ID, goes to the constructor and columns 2 to 15 go to the setters.
                index = 1;

                WearerInventoryMovement wearerInventoryMovement = new WearerInventoryMovement(rs.getLong(index++));
                wearerInventoryMovement.setWearerInventoryID(rs.getLong(index++));
                wearerInventoryMovement.setMovementDate(rs.getDate(index++));
                wearerInventoryMovement.setMaxInventory(rs.getInt(index++));
                wearerInventoryMovement.setCircInventory(rs.getInt(index++));
                wearerInventoryMovement.setChangesPerWeek(rs.getInt(index++));
                wearerInventoryMovement.setPrevMaxInventory(rs.getInt(index++));
                wearerInventoryMovement.setPrevCircInventory(rs.getInt(index++));
                wearerInventoryMovement.setPrevChangesPerWeek(rs.getInt(index++));
                wearerInventoryMovement.setCreationTimestamp(rs.getTimestamp(index++));
                wearerInventoryMovement.setCreationSystemUserID(rs.getLong(index++));
                wearerInventoryMovement.setBillingType(rs.getInt(index++));
                wearerInventoryMovement.setSystemUserID(rs.getLong(index++));
                wearerInventoryMovement.setTimestamp(rs.getTimestamp(index++));
                // Column 15, TEMPORARYRENTSTOP, is the last one, so index is not incremented.
                wearerInventoryMovement.setTemporaryRentStop(rs.getShort(index));

                al.add(wearerInventoryMovement);
            }
        }
        catch (Exception e)
        {
            // Any failure goes to the central handler; if it returns instead of throwing, al is
            // null when the failure came before the list was created.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmtLoadAll);
        }

        // An inventory with no movements yields an empty list rather than null.
        return al;
    }

    /**
     * Refreshes an object that already carries its ID from the row with that
     * WEARERINVENTORYMOVEMENT_ID; every field except the ID is overwritten.
     */
    @Override
    public void load(WearerInventoryMovement wearerInventoryMovement) throws ServerArchipelException
    {
        int index = 1;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            String sqlStatement = getSQLSelectOneRecord();

            stmt = con.prepareStatement(sqlStatement);
            // Binding the ID leaves index at 2, so reading starts at column 2 and skips the ID
            // column the object already holds; column 15 is read last without incrementing.
            stmt.setLong(index++, wearerInventoryMovement.getID());

            rs = stmt.executeQuery();

            if (!rs.next())
            {
                // A missing row becomes an SQLException with vendor code 1403 and goes to the same
                // handler as any other failure; the object is left unchanged in that case.
                throw new SQLException("", "", 1403);
            }

            wearerInventoryMovement.setWearerInventoryID(rs.getLong(index++));
            wearerInventoryMovement.setMovementDate(rs.getDate(index++));
            wearerInventoryMovement.setMaxInventory(rs.getInt(index++));
            wearerInventoryMovement.setCircInventory(rs.getInt(index++));
            wearerInventoryMovement.setChangesPerWeek(rs.getInt(index++));
            wearerInventoryMovement.setPrevMaxInventory(rs.getInt(index++));
            wearerInventoryMovement.setPrevCircInventory(rs.getInt(index++));
            wearerInventoryMovement.setPrevChangesPerWeek(rs.getInt(index++));
            wearerInventoryMovement.setCreationTimestamp(rs.getTimestamp(index++));
            wearerInventoryMovement.setCreationSystemUserID(rs.getLong(index++));
            wearerInventoryMovement.setBillingType(rs.getInt(index++));
            wearerInventoryMovement.setSystemUserID(rs.getLong(index++));
            wearerInventoryMovement.setTimestamp(rs.getTimestamp(index++));
            wearerInventoryMovement.setTemporaryRentStop(rs.getShort(index));
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Shared body of create and store. It binds one movement onto a statement whose text must be
     * getSQLInsert when createOperation is true and getSQLUpdate when false, then executes it. The
     * ID sits first in the insert and last in the update. The 14 data values therefore occupy
     * positions 2 to 15 on create, and positions 1 to 14 on store with the ID at 15. Returns the
     * new ID on create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, long parentID, WearerInventoryMovement wearerInventoryMovement, long sysUserID, boolean createOperation) throws SQLException
    {
        long id = 0;
        int index = 1;

        if (createOperation)
        {
            try
            {
                // The new key is written into the object before anything is bound, so if the
                // insert below fails the object still keeps that unused ID.
                id = getTableNextID("WEARERINVENTORYMOVEMENT");
            }
            catch (Exception ex)
            {
                // Any failure to get the ID is rethrown as SQLException with a localized message
                // from the resource bundle, which fits the method's declared exception.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }

            wearerInventoryMovement.setID(id);

            stmt.setLong(index++, wearerInventoryMovement.getID());
        }

        // The stored WEARERINVENTORY_ID comes from the parentID argument, not from the object's
        // own WearerInventoryID.
        stmt.setLong(index++, parentID);
        stmt.setDate(index++, wearerInventoryMovement.getMovementDate());
        stmt.setInt(index++, wearerInventoryMovement.getMaxInventory());
        stmt.setInt(index++, wearerInventoryMovement.getCircInventory());
        stmt.setInt(index++, wearerInventoryMovement.getChangesPerWeek());
        stmt.setInt(index++, wearerInventoryMovement.getPrevMaxInventory());
        stmt.setInt(index++, wearerInventoryMovement.getPrevCircInventory());
        stmt.setInt(index++, wearerInventoryMovement.getPrevChangesPerWeek());
        // CREATIONTIMESTAMP and CREATIONSYSTEMUSER_ID are bound on both paths, so a store also
        // rewrites them with the current time and sysUserID; the object's own creation values are
        // never used.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index++, sysUserID);
        stmt.setInt(index++, wearerInventoryMovement.getBillingType());
        // SYSTEMUSER_ID gets the same sysUserID. TIMESTAMP gets a second call to
        // LocalDateTime.now(), which may differ slightly from the creation timestamp bound above.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setShort(index++, wearerInventoryMovement.getTemporaryRentStop());

        // Only the update text has the trailing WHERE placeholder; on this path index has reached
        // 15.
        if (!createOperation)
        {
            stmt.setLong(index, wearerInventoryMovement.getID());
        }

        int rows = stmt.executeUpdate();

        // On update, zero affected rows means no row had that ID, and it is reported with the same
        // vendor code 1403 that load uses; the row count is not checked on create.
        if (!createOperation && rows == 0)
        {
            throw new SQLException("", "", 1403);
        }

        return id;
    }

    @Override
    public long create(PreparedStatement stmt, long parentID, WearerInventoryMovement wearerInventoryMovement, long sysUserID) throws SQLException
    {
        // Delegates with createOperation true, so the statement must come from the insert text and
        // the return value is the new ID.
        return createOrStore(stmt, parentID, wearerInventoryMovement, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, WearerInventoryMovement wearerInventoryMovement, long sysUserID) throws SQLException
    {
        // Delegates with createOperation false and discards the returned 0; an absent row surfaces
        // as SQLException.
        createOrStore(stmt, parentID, wearerInventoryMovement, sysUserID, false);
    }

    @Override
    public long getParentID(PersistentObject po)
    {
        // The cast throws ClassCastException for any other PersistentObject type.
        WearerInventoryMovement wearerinventorymovement = (WearerInventoryMovement) po;

        return wearerinventorymovement.getWearerInventoryID();
    }

    @Override
    public String getErrorMessage(PersistentObject po)
    {
        WearerInventoryMovement wearerinventorymovement = (WearerInventoryMovement) po;

        // The error text is simply the movement's toString output.
        return wearerinventorymovement.toString();
    }

    private static String getSQLSelectAll()
    {
        // This column order is the read order in loadAll, so adding a column means changing both
        // together.
        return " select WEARERINVENTORYMOVEMENT_ID, WEARERINVENTORY_ID, MOVEMENTDATE, MAXINVENTORY," + " CIRCINVENTORY, CHANGESPERWEEK, PREVMAXINVENTORY, PREVCIRCINVENTORY, PREVCHANGESPERWEEK, CREATIONTIMESTAMP," + " CREATIONSYSTEMUSER_ID, BILLINGTYPE, SYSTEMUSER_ID, TIMESTAMP, TEMPORARYRENTSTOP " + " from WEARERINVENTORYMOVEMENT " + " where WEARERINVENTORYMOVEMENT.WEARERINVENTORY_ID = ? ";
    }

    private static String getSQLSelectOneRecord()
    {
        // Same 15 columns as getSQLSelectAll but keyed by movement ID; load reads columns 2 to 15
        // and relies on this order.
        return " select WEARERINVENTORYMOVEMENT_ID, WEARERINVENTORY_ID, MOVEMENTDATE, MAXINVENTORY," + " CIRCINVENTORY, CHANGESPERWEEK, PREVMAXINVENTORY, PREVCIRCINVENTORY, " + " PREVCHANGESPERWEEK, CREATIONTIMESTAMP, CREATIONSYSTEMUSER_ID, BILLINGTYPE," + " SYSTEMUSER_ID, TIMESTAMP, TEMPORARYRENTSTOP " + " from WEARERINVENTORYMOVEMENT " + " where WEARERINVENTORYMOVEMENT_ID = ? ";
    }

    private static String getSQLInsert()
    {
        // This column order fixes the bind order of createOrStore's create path, with 15
        // placeholders for 15 columns and the ID first.
        return " insert into WEARERINVENTORYMOVEMENT " + " (WEARERINVENTORYMOVEMENT_ID, WEARERINVENTORY_ID, MOVEMENTDATE, MAXINVENTORY, CIRCINVENTORY," + " CHANGESPERWEEK, PREVMAXINVENTORY, PREVCIRCINVENTORY, PREVCHANGESPERWEEK, CREATIONTIMESTAMP," + " CREATIONSYSTEMUSER_ID, BILLINGTYPE, SYSTEMUSER_ID, TIMESTAMP, TEMPORARYRENTSTOP ) " + " values ( " + getParams(15) + " )";
    }

    private static String getSQLUpdate()
    {
        // Sets the 14 non-key columns in the insert's order without the ID, then takes the ID as
        // the 15th placeholder, matching createOrStore's store path.
        return " update WEARERINVENTORYMOVEMENT " + " set  WEARERINVENTORY_ID = ?, MOVEMENTDATE = ?, MAXINVENTORY = ?, CIRCINVENTORY = ?, CHANGESPERWEEK = ?," + " PREVMAXINVENTORY = ?,  PREVCIRCINVENTORY = ?, PREVCHANGESPERWEEK = ?, CREATIONTIMESTAMP = ?," + " CREATIONSYSTEMUSER_ID = ?, BILLINGTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, TEMPORARYRENTSTOP = ? " + " where WEARERINVENTORYMOVEMENT_ID = ? ";
    }

    private static String getSQLDelete()
    {
        // Single placeholder for the movement ID; no method in this class binds it.
        return " delete from WEARERINVENTORYMOVEMENT where WEARERINVENTORYMOVEMENT_ID = ? ";
    }

    /**
     * Runs the history merge for the business units in buList and returns the row count from
     * executeUpdate. The merge has only an insert branch, so that count is the number of new
     * movements.
     */
    public int createWearerInventoryMovementHistory(List<Long> buList) throws ServerArchipelException
    {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        int rows = 0;
        // The SQL is built before the try, so a failure while building it does not pass through
        // ExceptionHandlerServer.
        String sql = getSQLCreateWIMHistory(buList);

        try
        {
            stmt = con.prepareStatement(sql);
            int index = 1;

            // Binding fills the five placeholders in text order. First comes today's date, used as
            // MOVEMENTDATE only for inventories that already have a movement. Then come
            // CREATIONTIMESTAMP, CREATIONSYSTEMUSER_ID, SYSTEMUSER_ID and TIMESTAMP. Because
            // binding starts at 1 here, the business-unit condition from getEquivalentINStatement
            // must add no placeholders.
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, getSysUserID());
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));

            // For this merge the reported rows are the inserted movements.
            rows = stmt.executeUpdate();
        }
        catch (SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
        return rows;
    }

    /**
     * Builds a MERGE that adds a movement for each qualifying wearer inventory whose current
     * figures differ from its newest movement, or that has none yet. The USING subquery WIFO takes
     * inventories of customers whose default business unit passes the buList condition. It keeps
     * only those with max and changes-per-week both positive or both zero. It pairs each with its
     * non-rent-stop movement whose creation timestamp equals the newest among all that inventory's
     * movements; an inventory with no non-rent-stop movement passes through the null branch.
     */
    private String getSQLCreateWIMHistory(List<Long> buList)
    {

        // WIFO's CIRCINVENTORY is the inventory's value minus, when MAXINVENTORY exceeds 0, the
        // count of the wearer's non-pool unique items of the same product and size carrying the
        // flag of AUTOMATICFLAG 4 from a start date on or before sysdate. ON matches a newest
        // movement with equal max, changes and circulation, and nothing is inserted then. Example:
        // max 10, circ 8, two flagged items gives circ 6. A newest movement at 10/6 skips; one at
        // 10/8 inserts prev 10/8, circ 6, dated today. Without any movement the date is DATEACTIVE
        // and the previous values are 0.
        return " merge into WEARERINVENTORYMOVEMENT WIM\n" +
                "  using (select WI.WEARERINVENTORY_ID, WI.CHANGESPERWEEK, WI.MAXINVENTORY,\n" +
                "\t\t\t\t\t\t\t\t WI.CIRCINVENTORY -  \t\t\t\t(case when WI.MAXINVENTORY > 0 then (select count(UIF.UNIQUEITEM_ID)\n" +
                "                   from UNIQUEITEMFLAG UIF\n" +
                "                   join UNIQUEITEM UI on UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n" +
                "\t\t\t\t\t\t\t\t\t\tjoin UNIQUEITEMNONPOOL UIP on UIF.UNIQUEITEM_ID = UIP.UNIQUEITEM_ID\n" +
                "                  where UIF.FLAG_ID = (select AF.FLAG_ID from AUTOMATICFLAG AF where AF.AUTOMATICFLAG_ID = 4)\n" +
                "                    and UIF.STARTDATE <= sysdate\n" +
                "                    and UIP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\n" +
                "                    and UI.PRODUCT_ID = WI.PRODUCT_ID\n" +
                "                    and UI.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID)\n" +
                " \t\t\t\telse 0\n" +
                " \t\t\t\tend) as CIRCINVENTORY,\n" +
                "                WIMM.MAXINVENTORY     AS PREVMAXINVENTORY,\n" +
                "                WIMM.CHANGESPERWEEK   AS PREVCHANGESPERWEEK,\n" +
                "                WIMM.CIRCINVENTORY    AS PREVCIRCINVENTORY,\n" +
                "                WI.DATEACTIVE\n" +
                "           from WEARERINVENTORY WI\n" +
                "           left join WEARERINVENTORYMOVEMENT WIMM on WIMM.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID and WIMM.TEMPORARYRENTSTOP = 0\n" +
                "           join WEAREREMPLOYMENT WE \t\t\t\ton WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\n" +
                "           join WEARER W \t\t\t\t\t\t\t\t\ton W.WEARER_ID = WE.WEARER_ID\n" +
                "           join CUSTOMER CST \t\t\t\t\t\t\ton W.CUSTOMER_ID = CST.CUSTOMER_ID\n" +
                "          where (WI.MAXINVENTORY > 0 and WI.CHANGESPERWEEK > 0 or WI.MAXINVENTORY = 0 and WI.CHANGESPERWEEK = 0) and\n" +
                getEquivalentINStatement("CST.DEFAULTBUSINESSUNIT_ID", buList, false) +
                "            and (WIMM.CREATIONTIMESTAMP =\n" +
                "                (select max(CREATIONTIMESTAMP)\n" +
                "                    from WEARERINVENTORYMOVEMENT\n" +
                "                   where WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID) OR\n" +
                "                WIMM.WEARERINVENTORY_ID is null)) WIFO\n" +
                "  on (WIM.WEARERINVENTORY_ID = WIFO.WEARERINVENTORY_ID and WIM.MAXINVENTORY = WIFO.MAXINVENTORY and WIM.CHANGESPERWEEK = WIFO.CHANGESPERWEEK and WIM.CIRCINVENTORY = WIFO.CIRCINVENTORY \t\t\t" +
                "and WIM.CREATIONTIMESTAMP = (select max(CREATIONTIMESTAMP)\n" +
                " \t\tfrom WEARERINVENTORYMOVEMENT where WEARERINVENTORY_ID = WIFO.WEARERINVENTORY_ID)\t )\n" +
                "  when not matched then\n" +
                "    insert\n" +
                "      (WIM.WEARERINVENTORYMOVEMENT_ID,\n" +
                "       WIM.WEARERINVENTORY_ID,\n" +
                "       WIM.MOVEMENTDATE,\n" +
                "       WIM.MAXINVENTORY,\n" +
                "       WIM.CIRCINVENTORY,\n" +
                "       WIM.CHANGESPERWEEK,\n" +
                "       WIM.PREVMAXINVENTORY,\n" +
                "       WIM.PREVCIRCINVENTORY,\n" +
                "       WIM.PREVCHANGESPERWEEK,\n" +
                "       WIM.CREATIONTIMESTAMP,\n" +
                "       WIM.CREATIONSYSTEMUSER_ID,\n" +
                "       WIM.BILLINGTYPE,\n" +
                "       WIM.SYSTEMUSER_ID,\n" +
                "       WIM.TIMESTAMP)\n" +
                "    values\n" +
                "      (GET_TABLE_NEXT_ID_FOR_MERGE_CASE('SEQ_WEARERINVENTORYMOVEMENT'),\n" +
                "       WIFO.WEARERINVENTORY_ID,\n" +
                "       case when WIFO.PREVMAXINVENTORY is not null then ?\n" +
                "       else WIFO.DATEACTIVE\n" +
                "       end,\n" +
                "       WIFO.MAXINVENTORY,\n" +
                "       WIFO.CIRCINVENTORY,\n" +
                "       WIFO.CHANGESPERWEEK,\n" +
                "       case when WIFO.PREVMAXINVENTORY is not null then WIFO.PREVMAXINVENTORY\n" +
                "       else 0\n" +
                "       end,\n" +
                "       case when WIFO.PREVCIRCINVENTORY is not null then WIFO.PREVCIRCINVENTORY\n" +
                "       else 0\n" +
                "       end,\n" +
                "       case when WIFO.PREVCHANGESPERWEEK is not null then WIFO.PREVCHANGESPERWEEK\n" +
                "       else 0\n" +
                "       end,\n" +
                "       ?,\n" +
                "       ?,\n" +
                "       0,\n" +
                "       ?,\n" +
                "       ?)\n";
    }

    /**
     * Lists the unbilled movements (BILLINGTYPE 0) dated within invoiceDate's calendar month for
     * one customer. It keeps only directions the customer's garment charges bill: a rise in max or
     * circulating inventory needs RENTCALCMETHODPOSITIVEMOVE above 0, and a fall needs
     * RENTCALCMETHODNEGATIVEMOVE above 0. Example: prev max 5, max 7 qualifies only with the
     * positive method set. Max 5 to 7 while circ drops 6 to 4 qualifies under either.
     */
    public List<WearerInventoryMovementInfo> getMovementsInMonthForCustomer(Date invoiceDate, long customerID) throws ServerArchipelException
    {

        // When nothing qualifies, the returned list is empty rather than null.
        List<WearerInventoryMovementInfo> wearerInventoryMovementList = new ArrayList<>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // WIDS gathers the customer's inventories with product, size, finishing method, employment
        // and the cost center of the employment's distribution point. The outer select adds the
        // size code and a language-specific size description. Its column order differs from the
        // table, with CHANGESPERWEEK before CIRCINVENTORY.
        String sqlStatement = "with WIDS as\n" +
                " (select WI.WEARERINVENTORY_ID,\n" +
                "       WI.PRODUCT_ID,\n" +
                "       WI.SIZEDEFINITION_ID,\n" +
                "       WI.FINISHINGMETHOD_ID,\n" +
                "\t\t\t\tWE.WEAREREMPLOYMENT_ID,\n" +
                "\t\t\t\tCG.RENTCALCMETHODPOSITIVEMOVE,\n" +
                "\t\t\t\tCG.RENTCALCMETHODNEGATIVEMOVE,\n" +
                "\t\t\t\t(select DP.COSTCENTER_ID from DISTRIBUTIONPOINT DP where DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID) as COSTCENTERID\n" +
                "  from WEARERINVENTORY WI\n" +
                "  join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID\n" +
                "  join WEARER W on W.WEARER_ID = WE.WEARER_ID\n" +
                "  join CUSTOMERGARMENTCHARGES CG on W.CUSTOMER_ID = CG.CUSTOMER_ID\n" +
                " where CG.CUSTOMER_ID = ?\n" +
                "   and (CG.RENTCALCMETHODPOSITIVEMOVE > 0 or CG.RENTCALCMETHODNEGATIVEMOVE > 0))\n" +
                "select WM.WEARERINVENTORYMOVEMENT_ID,\n" +
                "       WM.WEARERINVENTORY_ID,\n" +
                "       WM.MOVEMENTDATE,\n" +
                "       WM.MAXINVENTORY,\n" +
                "       WM.CHANGESPERWEEK,\n" +
                "       WM.CIRCINVENTORY,\n" +
                "       WM.PREVMAXINVENTORY,\n" +
                "       WM.PREVCHANGESPERWEEK,\n" +
                "       WM.PREVCIRCINVENTORY,\n" +
                "       WM.CREATIONTIMESTAMP,\n" +
                "\t\t\t\tWM.TEMPORARYRENTSTOP,\n" +
                "       WIDS.PRODUCT_ID,\n" +
                "       WIDS.SIZEDEFINITION_ID,\n" +
                "       WIDS.FINISHINGMETHOD_ID,\n" +
                "       WIDS.WEAREREMPLOYMENT_ID,\n" +
                "       WIDS.COSTCENTERID\n" +
                "," +
                "       (select SZ.CODE from SIZEDEFINITION SZ where SZ.SIZEDEFINITION_ID = WIDS.SIZEDEFINITION_ID) as SZCODE,\n" +
                getCFsDescriptionSubSelect("WIDS.SIZEDEFINITION_ID", "SIZEDEFINITION", " ? ") + "\n" +
                "  from WEARERINVENTORYMOVEMENT WM\n" +
                "  join WIDS on WM.WEARERINVENTORY_ID = WIDS.WEARERINVENTORY_ID\n" +
                " where WM.MOVEMENTDATE >= ?\n" +
                " \tand WM.MOVEMENTDATE <= ?\n" +
                "\t\tand WM.BILLINGTYPE = 0 \n" +
                "   and ((WIDS.RENTCALCMETHODPOSITIVEMOVE > 0 and\n" +
                "       (WM.PREVMAXINVENTORY < WM.MAXINVENTORY or\n" +
                "       WM.PREVCIRCINVENTORY < WM.CIRCINVENTORY)) or\n" +
                "       (WIDS.RENTCALCMETHODNEGATIVEMOVE > 0 and\n" +
                "       (WM.PREVMAXINVENTORY > WM.MAXINVENTORY or\n" +
                "       WM.PREVCIRCINVENTORY > WM.CIRCINVENTORY)))";

        try
        {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            // Placeholders in text order: the customer in WIDS, the language inside the
            // description sub-select, then the first and last day of the month, both inclusive.
            stmt.setLong(index++, customerID);
            // The session's current language decides which size description text comes back.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            // Both bounds are derived from invoiceDate, so any day of a month selects that whole
            // month.
            stmt.setDate(index++, ABSDateUtils.getDateFirstDayOfMonth(invoiceDate));
            stmt.setDate(index, ABSDateUtils.getDateLastDayOfMonth(invoiceDate));

            rs = stmt.executeQuery();

            // The fetch size is set on the result set after execution and affects the rows fetched
            // from here on.
            rs.setFetchSize(100);

            while (rs.next())
            {
                index = 1;

                // The 18 reads follow the select list by position, including CHANGESPERWEEK before
                // CIRCINVENTORY and PREVCHANGESPERWEEK before PREVCIRCINVENTORY.
                WearerInventoryMovementInfo wi = new WearerInventoryMovementInfo(rs.getLong(index++));
                wi.setWearerInventoryID(rs.getLong(index++));
                wi.setMovementDate(rs.getDate(index++));
                wi.setMaxInventory(rs.getInt(index++));
                wi.setChangesPerWeek(rs.getInt(index++));
                wi.setCircInventory(rs.getInt(index++));
                wi.setPrevMaxInventory(rs.getInt(index++));
                wi.setPrevChangesPerWeek(rs.getInt(index++));
                wi.setPrevCircInventory(rs.getInt(index++));
                wi.setCreationTimestamp(rs.getTimestamp(index++));
                wi.setTemporaryRentStop(rs.getShort(index++));
                wi.setProductID(rs.getLong(index++));
                wi.setSizeDefinitionID(rs.getLong(index++));
                wi.setFinishingMethodID(rs.getLong(index++));
                wi.setWearerEmploymentID(rs.getLong(index++));
                wi.setCostCenterID(rs.getLong(index++));
                wi.setSizeCode(rs.getString(index++));
                wi.setSizeDescription(rs.getString(index));

                wearerInventoryMovementList.add(wi);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return wearerInventoryMovementList;
    }

    /**
     * Marks the given movements as billed. Each row's BILLINGTYPE becomes rentCalcPositiveMovement
     * when max or circulating inventory rose. Otherwise it becomes rentCalcNegativeMovement, even
     * when nothing changed. A nonzero value keeps the row out of getMovementsInMonthForCustomer,
     * which selects BILLINGTYPE 0 only. Example: prev max 5, max 7 gives positive. Max 7 to 7 with
     * circ 6 to 4 gives negative.
     */
    public void updateWearerInventoryMovementBillType(List<Long> wearerInventoryMovementIds, int rentCalcPositiveMovement, int rentCalcNegativeMovement) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        // The loop below binds one ID per list entry after the four leading values, so the
        // condition from prepareConditionsForSqlInSplitted must supply that many placeholders.
        String sqlUpdate = "update WEARERINVENTORYMOVEMENT WM\n" +
                "   set WM.BILLINGTYPE = case\n" +
                "                          when WM.PREVMAXINVENTORY < WM.MAXINVENTORY or\n" +
                "                               WM.PREVCIRCINVENTORY < WM.CIRCINVENTORY then\n" +
                "                           ?\n" +
                "                          else\n" +
                "                           ?\n" +
                "                        end,\n" +
                "       WM.SYSTEMUSER_ID = ?,\n" +
                "       WM.TIMESTAMP     = ?\n" +
                " where " + prepareConditionsForSqlInSplitted("WM.WEARERINVENTORYMOVEMENT_ID", wearerInventoryMovementIds.size());
        try
        {
            stmt = con.prepareStatement(sqlUpdate);
            int index = 1;

            // The two CASE outcomes are bound first, positive then negative, matching their order
            // in the text.
            stmt.setInt(index++, rentCalcPositiveMovement);
            stmt.setInt(index++, rentCalcNegativeMovement);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

            for (int i = 0; i < wearerInventoryMovementIds.size(); i++)
            {
                stmt.setLong(index++, wearerInventoryMovementIds.get(i).longValue());
            }

            // The row count is not checked, so IDs without a row are passed over silently.
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    /**
     * Resets BILLINGTYPE to 0 for every movement of the customer dated in invoiceDate's month,
     * whatever its value was. That makes those movements eligible again for
     * getMovementsInMonthForCustomer. Customer membership is resolved through inventory,
     * employment and wearer.
     */
    public void updateWearerInventoryMovementBillTypeWhenDeletingOrCreditingInvoice(Date invoiceDate, long customerID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlUpdate = "update WEARERINVENTORYMOVEMENT WM\n" +
                "   set WM.BILLINGTYPE = 0,\n" +
                "       WM.SYSTEMUSER_ID = ?,\n" +
                "       WM.TIMESTAMP     = ?\n" +
                " where WM.MOVEMENTDATE >= ?\n" +
                " \tand WM.MOVEMENTDATE <= ?\n" +
                "   and WM.WEARERINVENTORY_ID in\n" +
                "       (select WI.WEARERINVENTORY_ID\n" +
                "          from WEARERINVENTORY WI\n" +
                "          join WEAREREMPLOYMENT WE\n" +
                "            on WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\n" +
                "          join WEARER W\n" +
                "            on WE.WEARER_ID = W.WEARER_ID\n" +
                "           and W.CUSTOMER_ID = ?)\n ";

        try
        {
            stmt = con.prepareStatement(sqlUpdate);
            int index = 1;

            // Placeholders in order: user, timestamp, month start, month end (inclusive),
            // customer.
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setDate(index++, ABSDateUtils.getDateFirstDayOfMonth(invoiceDate));
            stmt.setDate(index++, ABSDateUtils.getDateLastDayOfMonth(invoiceDate));
            stmt.setLong(index, customerID);

            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    /**
     * Inserts one rent-stop movement per customer inventory whose DATEINACTIVE is after today and
     * whose rent-stop start date (startRentStop true) or end date (false) lies in the invoice
     * range. A start row records the drop to zero: current max, circ and changes are 0 and the
     * previous values are the inventory's. An end row is the reverse. TEMPORARYRENTSTOP is 1 or 2
     * accordingly and BILLINGTYPE is 0. NOT EXISTS skips inventories already holding any rent-stop
     * movement on that date, so repeated calls add no duplicates.
     */
    public void insertMovementsForTemporayRentStops(long customerID, Date invoiceStartDate, Date invoiceEndDate, boolean startRentStop) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        // startRentStop is spliced in three places: the date column, the order of current and
        // previous values, and the NOT EXISTS date. The text differs per mode while the nine
        // placeholders stay the same. IDs come from SEQ_WEARERINVENTORYMOVEMENT.NEXTVAL rather
        // than getTableNextID.
        String sqlInsert = "insert into WEARERINVENTORYMOVEMENT WIM\n" +
                "  (WIM.WEARERINVENTORYMOVEMENT_ID,\n" +
                "   WIM.WEARERINVENTORY_ID,\n" +
                "   WIM.MOVEMENTDATE,\n" +
                "   WIM.MAXINVENTORY,\n" +
                "   WIM.CIRCINVENTORY,\n" +
                "   WIM.CHANGESPERWEEK,\n" +
                "   WIM.PREVMAXINVENTORY,\n" +
                "   WIM.PREVCIRCINVENTORY,\n" +
                "   WIM.PREVCHANGESPERWEEK,\n" +
                "   WIM.BILLINGTYPE,\n" +
                "   WIM.CREATIONTIMESTAMP,\n" +
                "   WIM.CREATIONSYSTEMUSER_ID,\n" +
                "   WIM.TEMPORARYRENTSTOP,\n" +
                "   WIM.SYSTEMUSER_ID,\n" +
                "   WIM.TIMESTAMP)\n" +
                "  (select SEQ_WEARERINVENTORYMOVEMENT.NEXTVAL,\n" +
                "          WI.WEARERINVENTORY_ID,\n" +
                (startRentStop ?
                        "WI.TEMPORARYRENTSTOPSTARTDATE,\n" :
                        "WI.TEMPORARYRENTSTOPENDDATE,\n") +
                (startRentStop ?
                        "0, 0, 0, WI.MAXINVENTORY, WI.CIRCINVENTORY, WI.CHANGESPERWEEK,\n" :
                        "WI.MAXINVENTORY, WI.CIRCINVENTORY, WI.CHANGESPERWEEK, 0, 0, 0,\n") +
                "          0,\n" +
                "          ?,\n" +
                "          ?,\n" +
                "          ?,\n" +
                "          ?,\n" +
                "          ?\n" +
                "     from WEARERINVENTORY WI join WEAREREMPLOYMENT WE on WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\n" +
                "     join WEARER W on W.WEARER_ID = WE.WEARER_ID\n" +
                "    where W.CUSTOMER_ID = ?\n" +
                "      and WI.DATEINACTIVE > ?\n" +
                (startRentStop ?
                        "and WI.TEMPORARYRENTSTOPSTARTDATE " :
                        "and WI.TEMPORARYRENTSTOPENDDATE") +
                " between ? and ?" +
                "and not exists (select 1 from WEARERINVENTORYMOVEMENT WM\t\t\t\t\t\t\t\t\t where WM.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID \t\t\t\t\t\t\t\t\t  and WM.MOVEMENTDATE = " +
                (startRentStop ?
                        "WI.TEMPORARYRENTSTOPSTARTDATE\n" :
                        "WI.TEMPORARYRENTSTOPENDDATE\n") +
                "\t\t\t\t\t\t\t\t\t\tand WM.TEMPORARYRENTSTOP > 0)\t)";

        try
        {
            stmt = con.prepareStatement(sqlInsert);
            int index = 1;

            // Binding order: CREATIONTIMESTAMP, bound as today's date without time of day;
            // CREATIONSYSTEMUSER_ID; TEMPORARYRENTSTOP; SYSTEMUSER_ID; TIMESTAMP; then the
            // customer, today for DATEINACTIVE, and the invoice range.
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setLong(index++, getSysUserID());
            // 1 = movement generated for the start of a rent stop, 2 = for its end
            stmt.setShort(index++, startRentStop ? (short) 1
                    : (short) 2);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, customerID);
            // Inventories whose DATEINACTIVE is today or earlier are left out.
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            // BETWEEN makes both ends of the invoice range inclusive.
            stmt.setDate(index++, invoiceStartDate);
            stmt.setDate(index, invoiceEndDate);

            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    /**
     * Reports whether any listed inventory lacks the rent-stop movement it should have by now.
     * Only inventories whose rent stop has an end date and began before today are considered. An
     * empty list returns false without querying.
     */
    public boolean existMissingRentStopMovementsForWearerInventoryList(List<Long> wearerInventoryIDs) throws ServerArchipelException
    {
        if (wearerInventoryIDs.isEmpty())
        {
            return false;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // The CTE keeps listed inventories with an end date set and a start date strictly before
        // today; the shared tail then decides which movement is due.
        String sqlStatement = "with WEARERINVENTORYINFO as\n" +
                " (select WI.WEARERINVENTORY_ID,\n" +
                "         WI.TEMPORARYRENTSTOPSTARTDATE,\n" +
                "         WI.TEMPORARYRENTSTOPENDDATE\n" +
                "   from WEARERINVENTORY WI\n" +
                "   where " + prepareConditionsForSqlInSplitted("WI.WEARERINVENTORY_ID", wearerInventoryIDs.size()) + "\n" +
                "     and WI.TEMPORARYRENTSTOPENDDATE is not null\n" +
                "     and WI.TEMPORARYRENTSTOPSTARTDATE < ?)\n" +
                getSqlExistMissingRentStopMovements();

        try
        {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            // IDs are bound first in list order, one per IN placeholder. Today is then bound
            // twice: for the CTE's start-date test and for the tail's end-date test.
            for (long wiId : wearerInventoryIDs)
            {
                stmt.setLong(index++, wiId);
            }

            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setDate(index, Date.valueOf(LocalDate.now()));

            rs = stmt.executeQuery();

            // Any row means at least one movement is missing; the tail returns at most one.
            return rs.next();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        // Reached only when the handler returns after a failure, in which case the answer is
        // false.
        return false;
    }

    /**
     * Same check for inventories matching one product-list-per-customer entry. These share the
     * entry's customer, product and finishing method, and either its size or any size when the
     * entry's size is the SIZEDEFINITION with code '*'. Unlike the list variant, a rent stop
     * starting today is included, since the test is <= rather than <.
     */
    public boolean existMissingRentStopMovementsForWearerInventoryPLPC(long productListPerCustomerID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "with WEARERINVENTORYINFO as\n" +
                " (select WI.WEARERINVENTORY_ID,\n" +
                "         WI.TEMPORARYRENTSTOPSTARTDATE,\n" +
                "         WI.TEMPORARYRENTSTOPENDDATE\n" +
                "    from WEARERINVENTORY WI\n" +
                "    join WEAREREMPLOYMENT WE\n" +
                "      on WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\n" +
                "    join WEARER W\n" +
                "      on WE.WEARER_ID = W.WEARER_ID\n" +
                "    join PRODUCTLISTPERCUSTOMER PLPC\n" +
                "      on W.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" +
                "   where WI.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                "     and WI.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" +
                "     and (WI.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID or PLPC.SIZEDEFINITION_ID = (select SZ.SIZEDEFINITION_ID from SIZEDEFINITION SZ WHERE SZ.CODE = '*'))\n" +
                "     and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?\n" +
                "     and WI.TEMPORARYRENTSTOPENDDATE is not null\n" +
                "     and WI.TEMPORARYRENTSTOPSTARTDATE <= ?)" +
                getSqlExistMissingRentStopMovements();

        try
        {
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // Placeholders: the entry ID, today for the CTE's start-date test, then today for the
            // tail's end-date test.
            stmt.setLong(index++, productListPerCustomerID);
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setDate(index, Date.valueOf(LocalDate.now()));

            rs = stmt.executeQuery();

            return rs.next();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    /**
     * Use this select after getting WEARERINVENTORYINFO as a subquery
     */
    private String getSqlExistMissingRentStopMovements()
    {
        // MISSING is 1 when the end date is on or before the bound date and no TEMPORARYRENTSTOP 2
        // movement exists on the end date. It is 2 when the end date is later and no
        // TEMPORARYRENTSTOP 1 movement exists on the start date, and 0 otherwise. ROWNUM = 1 caps
        // output at one row. The tail adds one placeholder after the CTE's own. Example: a stop
        // that began three days ago, ends tomorrow and has no type-1 row on its start date gives
        // MISSING 2 and a result row.
        return "select 1\n" +
                "  from (select case\n" +
                "                 when WI.TEMPORARYRENTSTOPENDDATE <= ? then\n" +
                "                  case\n" +
                "                    when not exists\n" +
                "                     (select 1\n" +
                "                            from WEARERINVENTORYMOVEMENT WIM\n" +
                "                           where WIM.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID\n" +
                "                             and WIM.MOVEMENTDATE = WI.TEMPORARYRENTSTOPENDDATE\n" +
                "                             and WIM.TEMPORARYRENTSTOP = 2) then\n" +
                "                     1\n" +
                "                    else\n" +
                "                     0\n" +
                "                  end\n" +
                "                 else\n" +
                "                  case\n" +
                "                    when not exists\n" +
                "                     (select 1\n" +
                "                            from WEARERINVENTORYMOVEMENT WIM\n" +
                "                           where WIM.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID\n" +
                "                             and WIM.MOVEMENTDATE = WI.TEMPORARYRENTSTOPSTARTDATE\n" +
                "                             and WIM.TEMPORARYRENTSTOP = 1) then\n" +
                "                     2\n" +
                "                    else\n" +
                "                     0\n" +
                "                  end\n" +
                "               end MISSING\n" +
                "          from WEARERINVENTORYINFO WI) MISSINGRENTSTOPMOVEMENT\n" +
                " where MISSINGRENTSTOPMOVEMENT.MISSING > 0\n" +
                "  and ROWNUM = 1";
    }

}
